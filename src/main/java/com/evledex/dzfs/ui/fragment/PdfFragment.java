/*
 * Drives the work-order signing screen. On startup it initializes the app and queries the server
 * for PDF templates matching the order's area, mobile, brand and business types. It downloads any
 * missing templates, fills each one with order data, merges them into one PDF in the temp
 * directory and shows it in a MuPDF reader. The user moves through the steps none, annotation,
 * sign, takePhoto and submit using the top tabs and the previous/next arrows; each step refreshes
 * both bars and runs its action. Submission checks flags on the app-wide order bean, stamps, zips,
 * records a bill row and signals the upload service over EventBus. Worker threads post results
 * back through one Handler, and a ReentrantLock is held from each view rebuild until its delayed
 * settle step.
 */
package com.evledex.dzfs.ui.fragment;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdfdemo.Hit;
import com.artifex.mupdfdemo.MuPDFActivity;
import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFPagePruneAdapter;
import com.artifex.mupdfdemo.MuPDFReaderView;
import com.artifex.mupdfdemo.MuPDFView;
import com.artifex.mupdfdemo.PageView;
import com.artifex.mupdfdemo.ReaderView;
import com.evledex.dzfs.MyApp;
import com.evledex.dzfs.R;
import com.evledex.dzfs.base.BaseFragment;
import com.evledex.dzfs.common.AppInitializer;
import com.evledex.dzfs.common.Constant;
import com.evledex.dzfs.common.StampHelper;
import com.evledex.dzfs.common.WorkDirHelper;
import com.evledex.dzfs.common.ZipHelper;
import com.evledex.dzfs.common.exception.DownloadPdfException;
import com.evledex.dzfs.common.exception.FillPdfException;
import com.evledex.dzfs.common.exception.MergePdfException;
import com.evledex.dzfs.common.exception.OpenPdfException;
import com.evledex.dzfs.common.exception.QueryTemplateException;
import com.evledex.dzfs.common.http.AbsDataCallback;
import com.evledex.dzfs.common.http.OKHttpUtils;
import com.evledex.dzfs.common.http.ParamBuilder;
import com.evledex.dzfs.common.http.ProgressListener;
import com.evledex.dzfs.common.pdf.PDFFileMaker;
import com.evledex.dzfs.common.utils.CommonUtil;
import com.evledex.dzfs.common.utils.FileUtils;
import com.evledex.dzfs.common.utils.PictureUtils;
import com.evledex.dzfs.common.utils.StringUtils;
import com.evledex.dzfs.common.utils.SystemTool;
import com.evledex.dzfs.communication.utils.ParseHelper;
import com.evledex.dzfs.db.BillInfo;
import com.evledex.dzfs.db.BillTable;
import com.evledex.dzfs.entity.GongDanBean;
import com.evledex.dzfs.entity.NotifyUpload;
import com.evledex.dzfs.entity.PDFFileData;
import com.evledex.dzfs.entity.TemplateJsonEntity;
import com.evledex.dzfs.entity.UploadModel;
import com.evledex.dzfs.service.FileUploadSystemService;
import com.evledex.dzfs.ui.activity.PictureActivity;
import com.evledex.dzfs.ui.view.BaseDialogFragment;
import com.evledex.dzfs.ui.view.EditEmailDialog;
import com.evledex.dzfs.ui.view.PainterDialog;
import com.evledex.dzfs.ui.view.RemarkDialog;
import com.evledex.dzfs.ui.view.UniversalDialog2;
import com.evledex.dzfs.ui.view.UploadDialog;
import com.socks.library.KLog;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.crashreport.CrashReport;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Pdf操作界面.
 */
public class PdfFragment extends BaseFragment implements BaseFragment.OnBackPressedListener {
    private static final String TAG = "PdfFragment";
    /**
     * Current step of the flow. onSaveInstanceState stores it as its ordinal and int2State
     * restores it by ordinal, so reordering the State constants changes what a restored fragment
     * resumes in.
     */
    private State state = State.none;
    /**
     * True until the user first leaves the initial step. While it is true, the none state still
     * shows the next arrow, and the next-arrow handler jumps through annotation straight to sign.
     * A fragment restored from a saved bundle starts with it false.
     */
    private boolean isFirst = true;
    private WorkDirHelper workDirHelper;
    private PDFFileData pdfFileData;
    /**
     * True while StampHelper.stamp runs on its worker thread in gongdanSaveAndExit, and false
     * otherwise.
     */
    private boolean isStamping = false;
    /**
     * Set by getExtraParams when the intent lacks the business type or the area code.
     */
    private boolean isMissArg = false;
    //记录是否已经签署
    private boolean isTempSign = false;

    /**
     * Back press asks for confirmation first. Only the OK button exits, through forceExit(null),
     * which finishes with an empty result (isSucceed "0").
     */
    @Override
    public void doBack() {
        final UniversalDialog2 universalDialog2 = new UniversalDialog2();
        universalDialog2.setMainMessage("退出电签吗?");
        universalDialog2.setSubMessage("注意：操作将无法保存！");
        universalDialog2.setNegativeText("取消");
        universalDialog2.setConfirmText("确定");
        universalDialog2.setCallback(new UniversalDialog2.CallbackAdapter() {
            @Override
            public void onOKClick() {
                super.onOKClick();
                forceExit(null);
            }
        });
        universalDialog2.show(getFragmentManager(), "退出");
    }

    /**
     * Restores the step, page count, first-show flag and signing flag before calling super. Any
     * restored instance is marked as not first, so the none state hides its next arrow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        workDirHelper = WorkDirHelper.init(MyApp.getInstance());
        if (savedInstanceState != null) {
            int stateInt = savedInstanceState.getInt("state");
            int2State(stateInt);
            isFirst = false;
            pages = savedInstanceState.getInt("pages");
            firstShowPdf = savedInstanceState.getInt("first") > 0;
            isTempSign = savedInstanceState.getBoolean("isTempSign", false);
        }
        super.onCreate(savedInstanceState);
        //只竖屏
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Rebuilds the reader for the new orientation, but only once a document path exists. The
     * current page is saved in index so refreshPDFView can return to it. changeLock is taken here
     * and released only in the runnable posted one second later, after postSettle. ReentrantLock
     * rejects an unlock from a thread that does not hold the lock, so that runnable must run on
     * the thread that locked; the handler uses the looper of the thread that built this fragment.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (pdfDocPath != null) {
            changeLock.lock();
            changeCount++;
            Log.e(TAG, "change count:" + changeCount);
            index = mDocView.getDisplayedViewIndex();
            boolean isLandscape = checkOrientation();
            this.canRefresh = false;
            refreshPDFView();
            mDocView.setIsLandscape(isLandscape);
            mDocView.refresh(false);
            hideOptionsUi(isLandscape, false);
            setPageNumberMargin(isLandscape);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mDocView != null) {
                        mDocView.postSettle();
                    }
                    changeLock.unlock();
                }
            }, 1000);
            // After rotation, reopens the signature dialog if the user is in the sign step and has
            // not yet applied a signature.
            checkShowSign();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the app-wide isLocal flag each time this screen resumes.
        MyApp.getInstance().isLocal = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("state", state.ordinal());
        outState.putInt("pages", pages);
        // The boolean is stored as 1 or 0 and read back in onCreate with > 0.
        outState.putInt("first", firstShowPdf ? 1 : 0);
        outState.putBoolean("isTempSign", isTempSign);
    }

    @Override
    protected int initContentView() {
        return R.layout.pdf_fragment;
    }

    /**
     * Looks up every view this fragment drives. initReadView only creates the reader; it is added
     * to the container later, in refreshPDFView.
     */
    @Override
    protected void initUIComponent() {
        mPdfReaderViewContainer = findView(R.id.pdf_reader_view_container);
        mActionToolbar = findView(R.id.action_toolbar);
        mActionBottomBar = findView(R.id.bottom_bar);
        tvAnnotation = findView(R.id.tvAnnotation);
        tvSign = findView(R.id.tvSign);
        tvTakePhoto = findView(R.id.tvTakePhoto);
        tvPost = findView(R.id.tvSubmit);
        tvSettings = findView(R.id.tvSetup);
        //不显示设置选项卡
        tvSettings.setVisibility(View.GONE);
        ivPrevious = findView(R.id.ivPrevious);
        ivNext = findView(R.id.ivNext);
        btnRemark = findView(R.id.btnRemark);
        btnEmail = findView(R.id.btnEmail);
        tvPageNumber = findView(R.id.pageNumber);
        // Stays invisible until onMoveToChild reports a page, so the counter never shows before a
        // document is loaded.
        tvPageNumber.setVisibility(View.INVISIBLE);
        mAnnotationView = findView(R.id.item_annotation_view_root);
        tvLine = findView(R.id.tvLine);
        tvRectangle = findView(R.id.tvRectangle);
        tvDelete = findView(R.id.tvDelete);
        tvUndo = findView(R.id.tvUndo);
        tvSave = findView(R.id.tvSave);
        initReadView();
    }

    /**
     * The bars are drawn for the current state before data loading starts, and the annotation tool
     * row is hidden afterwards. isRegistered is checked first so the fragment is not registered
     * twice on EventBus.
     */
    @Override
    protected void processLogic() {
        //检查升级
        Beta.checkUpgrade();
        refreshUIWithState();
        mAnnotationView.setVisibility(View.INVISIBLE);
        //启动自动上传服务
        getActivity().startService(new Intent(getActivity(), FileUploadSystemService.class));
        //取消休眠
        getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Starts the async chain: init, template query, download, fill, merge, display.
        initData();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Points ParseHelper's static receive directory at this work directory's receive folder.
        ParseHelper.receiveDir = workDirHelper.getRecDir().getAbsolutePath();
    }

    @Override
    protected void setListener() {
        tvSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Entering sign clears isTempSign, so rotation reopens the signature dialog until
                // a new signature is actually applied in showSignDialog.
                state = State.sign;
                refreshUIWithState();
                doAction();
                isFirst = false;
                isTempSign = false;
            }
        });
        tvTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                state = State.takePhoto;
                refreshUIWithState();
                doAction();
                isFirst = false;
            }
        });
        tvAnnotation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike sign and takePhoto, choosing annotation leaves isFirst unchanged.
                state = State.annotation;
                refreshUIWithState();
                doAction();
            }
        });

        tvLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Line and rectangle are mutually exclusive tools; choosing one deselects the
                // other and puts the reader into drawing mode with that shape type.
                tvLine.setSelected(true);
                tvRectangle.setSelected(false);
                mDocView.setDType(PageView.DrawType.LINE);
                mDocView.setMode(MuPDFReaderView.Mode.Drawing);
            }
        });

        tvRectangle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvRectangle.setSelected(true);
                tvLine.setSelected(false);
                mDocView.setDType(PageView.DrawType.RECTANGLE);
                mDocView.setMode(MuPDFReaderView.Mode.Drawing);
            }
        });

        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears both tool selections but leaves the reader in whatever mode it was in.
                tvLine.setSelected(false);
                tvRectangle.setSelected(false);
                // Delete and undo act only on the page currently displayed, if any.
                MuPDFView child = (MuPDFView) mDocView.getDisplayedView();
                if (child != null)
                    child.deleteAllAnnotation();
            }
        });

        tvUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //撤销最后一步绘画操作
                MuPDFView child = (MuPDFView) mDocView.getDisplayedView();
                if (child != null)
                    child.undoDraw();
            }
        });

        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every path releases changeLock: straight away when no page is displayed,
                // otherwise in the saveDraw callback after the document is reloaded. The reader
                // returns to viewing mode before the save so no more strokes are taken while it
                // runs.
                changeLock.lock();
                tvLine.setSelected(false);
                tvRectangle.setSelected(false);
                MuPDFView child = (MuPDFView) mDocView.getDisplayedView();
                mDocView.setMode(MuPDFReaderView.Mode.Viewing);
                if (child == null) {
                    changeLock.unlock();
                    return;
                }
                showLoading("正在保存", false, false);
                // saveDraw calls back when the drawing is written; refreshPDFView then reopens the
                // file so the saved strokes appear as part of the page.
                child.saveDraw(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        refreshPDFView();
                        changeLock.unlock();
                    }
                });
            }
        });

        ivPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps back one state and runs that step's action, so going back from takePhoto
                // to sign opens the signature dialog again.
                change2PreviousState(state);
                refreshUIWithState();
                doAction();
            }
        });

        ivNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the very first press the state is forced to annotation before stepping, so
                // the first press lands on sign rather than annotation.
                if (isFirst) {
                    state = State.annotation;
                    isFirst = false;
                }
                change2NextState(state);
                refreshUIWithState();
                doAction();
            }
        });

        tvPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The submit tab calls submission directly, whatever the current step;
                // gongdanSaveAndExit itself checks the sign and photo flags.
                gongdanSaveAndExit();
            }
        });

        btnEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEmailDialog();
            }
        });

        btnRemark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRemarkDialog();
            }
        });
    }

    /**
     * Host activity intent, kept here because initData rebuilds the order bean from it after app
     * initialization.
     */
    private Intent businessIntent;
    // 地区码
    private String areaCode;
    private String mobile;
    private String brand;
    private String bussinessTypes;

    /**
     * Builds the order bean from the host intent. Only an empty business type or area code is
     * recorded as missing. The dialog lists the missing names joined by commas; when both are
     * missing it reads businessType,areaCode. The dialog has no callback, so the screen continues
     * loading.
     */
    @Override
    protected void getExtraParams() {
        businessIntent = getActivity().getIntent();
        GongDanBean data = new GongDanBean(businessIntent);
        List<String> missArg = new ArrayList<>();
        if (TextUtils.isEmpty(data.bussinessDate)) {
        }
        if (TextUtils.isEmpty(data.bussinessContextArr)) {
        }
        if (TextUtils.isEmpty(data.authTypeArr)) {
        }
        if (TextUtils.isEmpty(data.bussinessIdArr)) {
        }
        if (TextUtils.isEmpty(data.bussinessTypeArr)) {
            missArg.add("businessType");
        }
        if (TextUtils.isEmpty(data.optCode)) {
        }
        if (TextUtils.isEmpty(data.optName)) {
        }
        if (TextUtils.isEmpty(data.mobile)) {
        }
        if (TextUtils.isEmpty(data.customerName)) {
        }
        if (TextUtils.isEmpty(data.areaCode)) {
            missArg.add("areaCode");
        }
        if (TextUtils.isEmpty(data.brand)) {
        }
        if (TextUtils.isEmpty(data.ext2)) {
        }
        if (TextUtils.isEmpty(data.ext3)) {
        }
        if (TextUtils.isEmpty(data.systemCode)) {
        }
        if (!missArg.isEmpty()) {
            isMissArg = true;
            StringBuilder sb = new StringBuilder();
            sb.append("缺少以下参数:");
            for (String arg : missArg) {
                sb.append(arg).append(",");
            }
            // Removes the trailing comma; the list is non-empty here, so the builder always ends
            // with one.
            sb.delete(sb.length() - 1, sb.length());
            UniversalDialog2 dialog = new UniversalDialog2();
            dialog.setMainMessage(sb.toString());
            dialog.setConfirmText("确定");
            dialog.show(getFragmentManager(), "少参数");
        }
        // Published on the app object for other components; initData later replaces it with a
        // fresh bean built from the same intent.
        MyApp.getInstance().gongDanBean = data;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the photo request is handled. The returned output path replaces the shown document,
        // while an empty path leaves the old document and shows a toast.
        if (requestCode == Constant.EXTRA_ADD_IMAGE_TO_PDF_REQUEST) {
            switch (resultCode) {
                case Constant.EXTRA_ADD_IMAGE_TO_PDF:
                    String path = data.getStringExtra("extra_pdf_output_path");
                    if (!TextUtils.isEmpty(path)) {
                        this.pdfDocPath = path;
                        break;
                    } else {
                        Toast.makeText(getActivity(), "添加照片出错", Toast.LENGTH_SHORT).show();
                        break;
                    }
                default:
                    break;
            }
            // The email button appears after any result for the photo request, including a
            // cancelled one.
            btnEmail.setVisibility(View.VISIBLE);
        }
        // The reader is rebuilt after every activity result, not only the photo request, and the
        // bars are reset for the current orientation.
        refreshPDFView();
        hideOptionsUi(checkOrientation(), true);
        setPageNumberMargin(checkOrientation());
    }

    @Override
    public void onDestroy() {
        // Releases the native document before the fragment goes away. A failure to unregister from
        // EventBus is ignored.
        if (core != null)
            core.onDestroy();
        core = null;
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception ignore) {

        }
        super.onDestroy();
    }

    /**
     * 根据状态切换UI内容.
     */
    private void refreshUIWithState() {
        // Neither helper has a case for submit, so in that state both bars keep the look of the
        // previous step.
        refreshBottomActionBarUI(state);
        refreshActionBar(state);
    }

    /**
     * 根据状态更改底部导航栏的UI.
     *
     * @param state 状态
     */
    private void refreshBottomActionBarUI(State state) {
        // The arrow images show the neighbouring steps, and the remark button appears only in
        // annotation. In none, both arrows are hidden and only the next arrow is brought back, and
        // only while isFirst is true.
        switch (state) {
            case none:
                ivPrevious.setImageResource(0);
                ivNext.setImageResource(0);
                ivPrevious.setVisibility(View.INVISIBLE);
                ivNext.setVisibility(View.INVISIBLE);

                if (isFirst) {
                    ivNext.setImageResource(R.mipmap.sign2_right);
                    ivNext.setVisibility(View.VISIBLE);
                }
                btnRemark.setVisibility(View.INVISIBLE);
                btnEmail.setVisibility(View.INVISIBLE);
                break;
            case annotation:
                ivPrevious.setImageResource(0);
                ivNext.setImageResource(R.mipmap.sign2_right);
                ivPrevious.setVisibility(View.INVISIBLE);
                ivNext.setVisibility(View.VISIBLE);
                btnRemark.setVisibility(View.VISIBLE);
                btnEmail.setVisibility(View.INVISIBLE);
                break;
            case sign:
                ivPrevious.setImageResource(R.mipmap.mark2_left);
                ivNext.setImageResource(R.mipmap.photo2_right);
                ivPrevious.setVisibility(View.VISIBLE);
                ivNext.setVisibility(View.VISIBLE);
                btnRemark.setVisibility(View.INVISIBLE);
                btnEmail.setVisibility(View.INVISIBLE);
                break;
            case takePhoto:
                ivPrevious.setImageResource(R.mipmap.sign2_left);
                ivNext.setImageResource(R.mipmap.submit2);
                ivPrevious.setVisibility(View.VISIBLE);
                ivNext.setVisibility(View.VISIBLE);
                btnRemark.setVisibility(View.INVISIBLE);
                btnEmail.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * 根据状态更改顶部导航栏的UI.
     *
     * @param state 状态
     */
    private void refreshActionBar(State state) {
        // Tabs are selected cumulatively: each later step also marks the earlier tabs selected,
        // and the post tab is never selected. The annotation tool row is visible only in
        // annotation, and both drawing tools are deselected on entering it.
        switch (state) {
            case none:
                tvAnnotation.setSelected(false);
                tvSign.setSelected(false);
                tvTakePhoto.setSelected(false);
                tvPost.setSelected(false);
                mAnnotationView.setVisibility(View.INVISIBLE);
                break;
            case annotation:
                tvAnnotation.setSelected(true);
                tvSign.setSelected(false);
                tvTakePhoto.setSelected(false);
                tvPost.setSelected(false);
                tvLine.setSelected(false);
                tvRectangle.setSelected(false);
                mAnnotationView.setVisibility(View.VISIBLE);
                break;
            case sign:
                tvAnnotation.setSelected(true);
                tvSign.setSelected(true);
                tvTakePhoto.setSelected(false);
                tvPost.setSelected(false);
                mAnnotationView.setVisibility(View.INVISIBLE);
                break;
            case takePhoto:
                tvAnnotation.setSelected(true);
                tvSign.setSelected(true);
                tvTakePhoto.setSelected(true);
                tvPost.setSelected(false);
                
                mAnnotationView.setVisibility(View.INVISIBLE);
                break;
        }

    }

    /**
     * Maps each state to the one before it. none stays none, and submit returns to sign, not
     * takePhoto.
     */
    private void change2PreviousState(State state) {
        switch (state) {
            case none:
                this.state = State.none;
                break;
            case annotation:
                this.state = State.none;
                break;
            case sign:
                this.state = State.annotation;
                break;
            case takePhoto:
                this.state = State.sign;
                break;
            case submit:
                this.state = State.sign;
                break;
        }
    }

    /**
     * Maps each state to the one after it. submit has no case, so calling this in submit leaves
     * the state unchanged.
     */
    private void change2NextState(State state) {
        switch (state) {
            case none:
                this.state = State.annotation;
                break;
            case annotation:
                this.state = State.sign;
                break;
            case sign:
                this.state = State.takePhoto;
                break;
            case takePhoto:
                this.state = State.submit;
                break;
        }
    }

    /**
     * Every step first puts the reader back in viewing mode, which ends any drawing. sign opens
     * the signature dialog, takePhoto launches PictureActivity (its result arrives in
     * onActivityResult), and submit starts submission.
     */
    private void doAction() {
        switch (state) {
            case none:
                mDocView.setMode(MuPDFReaderView.Mode.Viewing);
                break;
            case annotation:
                mDocView.setMode(MuPDFReaderView.Mode.Viewing);
                break;
            case sign:
                mDocView.setMode(MuPDFReaderView.Mode.Viewing);
                showSignDialog();
                break;
            case takePhoto:
                //相机
                mDocView.setMode(MuPDFReaderView.Mode.Viewing);
                Intent intent = new Intent(getActivity(), PictureActivity.class);
                startActivityForResult(intent, Constant.EXTRA_ADD_IMAGE_TO_PDF_REQUEST);
                break;
            case submit:
                mDocView.setMode(MuPDFReaderView.Mode.Viewing);
                gongdanSaveAndExit();
                break;
        }
    }

    private void int2State(int state) {
        // Looks the constant up by ordinal; an out-of-range saved value throws
        // ArrayIndexOutOfBoundsException.
        this.state = State.values()[state];
    }


    /**
     * A null path returns null without touching core or pdfDocPath. Any other path becomes
     * pdfDocPath even if opening then fails. Throwable is caught so that errors as well as
     * exceptions from the MuPDF constructor are reported and turned into a null result.
     */
    public MuPDFCore openFile(String path) {
        if (null == path)
            return null;
        pdfDocPath = path;
        KLog.d("Trying to open " + path);
        try {
            core = new MuPDFCore(getActivity(), path);
        } catch (Throwable e) {
            System.out.println(e);
            KLog.e("打开pdf失败 原因: " + e.getMessage());
            CrashReport.postCatchedException(new OpenPdfException(buildLogMsg("打开pdf失败"), e));
            core = null;
        }
        return core;
    }

    private void initReadView() {
        // Each call creates a fresh anonymous reader; refreshPDFView calls this on every rebuild
        // and drops the previous reader with the container's old views.
        mDocView = new MuPDFReaderView(getActivity()) {

            @Override
            protected void onMoveToChild(int i) {
                // With no open document the counter stays hidden. Otherwise, for child index 2 of
                // a 10-page document it shows 3 / 10, and index records the page so rebuilds can
                // return to it.
                if (core == null)
                    return;
                tvPageNumber.setVisibility(View.VISIBLE);
                tvPageNumber.setText(String.format("%d / %d", i + 1, core.countPages()));
                index = i;
                KLog.d(String.format("%d / %d", i + 1, core.countPages()));
                super.onMoveToChild(i);
            }

            @Override
            protected void onTapMainDocArea() {
                KLog.d("onTapMainDocArea");
            }

            @Override
            protected void onDocMotion() {
                KLog.d("onDocMotion");
            }

            @Override
            protected void onHit(Hit item) {
                // Tapping anything other than an annotation deselects the annotation on the
                // displayed page; an annotation hit is left as it is.
                switch (item) {
                    case Annotation:

                        break;
                    default:
                        MuPDFView pageView = (MuPDFView) mDocView.getDisplayedView();
                        if (pageView != null) {
                            pageView.deselectAnnotation();
                        }
                        break;
                }
            }
        };
    }

    /**
     * Reopens pdfDocPath and puts a new reader over it. Bitmaps of the old page views are released
     * first. The old core is destroyed before the file is opened again. If the open fails, a
     * dialog offers only exit. Otherwise the reader is rebuilt, the page count is checked on first
     * show, and the adapter, page position and encryption are set up.
     */
    private void refreshPDFView() {
        if (mDocView != null) {
            //强制释放图片资源，尝试回收内存资源.
            mDocView.applyToChildren(new ReaderView.ViewMapper() {
                @Override
                public void applyToView(View view) {
                    ((MuPDFView) view).releaseBitmaps();
                }
            });
        }
        if (core == null) {
            this.core = openFile(pdfDocPath);
        } else {
            this.core.onDestroy();
            this.core = openFile(pdfDocPath);
        }

        if (core == null) {
            final UniversalDialog2 dialog2 = new UniversalDialog2();
            dialog2.setMainMessage(getString(R.string.open_failed));
            dialog2.setConfirmText("确定");
            dialog2.setCallback(new UniversalDialog2.CallbackAdapter() {
                @Override
                public void onOKClick() {
                    super.onOKClick();
                    forceExit(null);
                }
            });
            dialog2.show(getFragmentManager(), "无法打开pdf");
        } else {
            mPdfReaderViewContainer.removeAllViews();
            //重新初始化
            initReadView();
            mPdfReaderViewContainer.addView(mDocView);
            if (core != null) {
                // The page check runs only while firstShowPdf is true. It stays true after a zero
                // page count, so the check repeats on the next rebuild. Example: three templates
                // but a two-page merge gives 2 < 3, which is reported and logged, and the dialog
                // lets the user only exit. The return skips adapter setup.
                if (firstShowPdf) {
                    pages = core.countPages();
                    if (pages > 0) {
                        //第一次显示
                        firstShowPdf = false;
                    }
                    //如果获取的PDF文件页码为0或者比模板数小，进行提示
                    if (pages == 0 || (pages < MyApp.getInstance().pdfs.size() && pages > 0)) {
                        CrashReport.postCatchedException(new OpenPdfException(buildLogMsg("工单可能缺页.实际页数：" + pages + "预期页数：" + MyApp.getInstance().pdfs.size())));
                        MyApp.getInstance().postSysLog(false, "打开PDF", "0", "工单可能缺页.实际页数：" + pages + "预期页数：" + MyApp.getInstance().pdfs.size());
                        final UniversalDialog2 universalDialog2 = new UniversalDialog2();
                        universalDialog2.setMainMessage("工单可能缺页，请重试");
                        universalDialog2.setConfirmText("确定");
                        universalDialog2.setCallback(new UniversalDialog2.CallbackAdapter() {
                            @Override
                            public void onOKClick() {
                                forceExit(null);
                            }

                        });
                        universalDialog2.show(getFragmentManager(), "缺页");
                        return;
                    }
                }
                // The page adapter is sized to the screen in pixels.
                int width = CommonUtil.getScreenWidth(getContext());
                int height = CommonUtil.getScreenHeight(getContext());
                MuPDFPagePruneAdapter muPDFPageAdapter = new MuPDFPagePruneAdapter(getActivity(), core, width, height);
                mDocView.setAdapter(muPDFPageAdapter);
                mDocView.resetupChildren();
                //定位到当前页
                mDocView.setDisplayedViewIndex(index);
                // Encrypts the file on disk after it has been opened, and records its path on the
                // app object.
                PictureUtils.encryptPdf(pdfDocPath);
                MyApp.getInstance().pdfTmpName = pdfDocPath;
            }
        }
    }

    /**
     * Shows a blocking loader while AppInitializer runs. Its callback is re-posted to the main
     * handler, and the result is dropped if the activity is gone or finishing.
     */
    private void initData() {
        showLoading("正在初始化数据，请稍候...", false, false);
        AppInitializer appinitializer = new AppInitializer(MyApp.getInstance(), getResources().getAssets());
        appinitializer.initApp(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            dismissLoading();
                            // Rebuilds the order bean from the saved intent, replacing the one set
                            // in getExtraParams, then copies its fields and today's date in
                            // yyyy-MM-dd form into the data used to fill templates.
                            MyApp.getInstance().gongDanBean = new GongDanBean(businessIntent);
                            pdfFileData = new PDFFileData();
                            String today = StringUtils.dateToString(new Date(),
                                    "yyyy-MM-dd");
                            pdfFileData.setAcceptDate(today);
                            pdfFileData.setBusId(MyApp.getInstance().gongDanBean.bussinessIdArr);
                            pdfFileData.setBusinessContext(MyApp.getInstance().gongDanBean.bussinessContextArr);
                            pdfFileData.setCustomerName(MyApp.getInstance().gongDanBean.customerName);
                            pdfFileData.setMobile(MyApp.getInstance().gongDanBean.mobile);
                            pdfFileData.setImageId(MyApp.getInstance().gongDanBean.imageSystemIdArr);

                            // Without a network only a toast is shown. No query is sent and the
                            // loader is already dismissed, so nothing further loads until the
                            // screen is reopened.
                            if (!SystemTool.checkNet(MyApp.getInstance())) {
                                showToast("网络错误,请检查你的网络");
                            } else {
                                // The query arguments are kept in fields so showRetry can repeat
                                // the query with the same values.
                                areaCode = MyApp.getInstance().gongDanBean.areaCode;
                                mobile = MyApp.getInstance().gongDanBean.mobile;
                                brand = MyApp.getInstance().gongDanBean.brand;
                                bussinessTypes = MyApp.getInstance().gongDanBean.bussinessTypeArr;
                                if (isMissArg) {
                                }
                                templateQueryAndDown(areaCode, mobile, brand, bussinessTypes);
                            }
                        }
                    }

                });
            }
        });
    }

    /**
     * 查询模板数据
     */
    private void templateQueryAndDown(final String areaCode, final String mobile, final String brand, final String bussinessTypes) {
        showLoading("正在查询模板数据", true, true);
        MyApp.getInstance().pdfs.clear();
        String url = Constant.gongDanWebSite + "gongdanservice";
        ParamBuilder builder = new ParamBuilder();
        builder.addParam("action", "templateQuery")
                .addParam("areaCode", areaCode)
                .addParam("mobile", mobile)
                .addParam("brand", brand)
                .addParam("bussinessTypes", bussinessTypes)
                .addParam("version", "" + CommonUtil.getSelfVersionCode(MyApp.getInstance()));
        url = builder.buildGetUrl(url);
        OKHttpUtils.asyncGet(url, new AbsDataCallback<TemplateJsonEntity>() {
            @Override
            public void onSuccess(TemplateJsonEntity data) {
                // A null response, or a response that arrives after the activity has gone, is
                // ignored.
                if (data != null && getActivity() != null && !getActivity().isFinishing()) {
                    dismissLoading();
                    showToast("模板查询成功");
                    MyApp.getInstance().pdfs.addAll(data.getPdf());
                    // Reset before downPdf so that, when every template is already on disk, the
                    // single synthetic success message meets the zero target.
                    needDownPdfCount = 0;
                    if (!MyApp.getInstance().pdfs.isEmpty()) {
                        MyApp.getInstance().postSysLog(true, "templateQuery", "1", "模板查询成功");
                        downPdf(MyApp.getInstance().pdfs);
                    } else {
                        CrashReport.postCatchedException(new QueryTemplateException(buildLogMsg("服务端返回的模板数为0")));
                        MyApp.getInstance().postSysLog(false, "templateQuery", "1", "服务端返回的模板数为0");
                        final UniversalDialog2 dialog = new UniversalDialog2();
                        dialog.setMainMessage("服务端返回的模板数为0,请联系开发商");
                        dialog.setConfirmText("确定");
                        dialog.setCallback(new UniversalDialog2.CallbackAdapter() {
                            @Override
                            public void onOKClick() {
                                super.onOKClick();
                                forceExit(null);
                            }
                        });
                        dialog.show(getFragmentManager(), "服务端返回的模板数为0");
                    }
                }
            }

            @Override
            public void onFailure(String statusMessage, final Throwable throwable) {
                // After the activity is gone a failure is ignored. Otherwise it is reported and a
                // dialog offers retry with the same arguments or exit.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                CrashReport.postCatchedException(new QueryTemplateException(buildLogMsg("查询模板异常" + statusMessage), throwable));
                MyApp.getInstance().postSysLog(false, "templateQuery", "0", "模板查询失败：" + throwable.getMessage());
                dismissLoading();
                UniversalDialog2 universalDialog2 = new UniversalDialog2();
                universalDialog2.setNegativeText("取消");
                universalDialog2.setConfirmText("重试");
                universalDialog2.setMainMessage("模板查询失败");
                String subMsg = statusMessage + " " + throwable.getCause();
                if (!TextUtils.isEmpty(subMsg)) {
                    universalDialog2.setSubMessage(subMsg);
                }
                universalDialog2.setCallback(new UniversalDialog2.CallbackAdapter() {
                    @Override
                    public void onOKClick() {
                        templateQueryAndDown(areaCode, mobile, brand, bussinessTypes);
                    }

                    @Override
                    public void onCancelClick() {
                        forceExit(null);
                    }
                });
                universalDialog2.show(getFragmentManager(), "模板查询失败");
            }

        });
    }


    /**
     * Works out which templates need downloading and starts one download for each. Zero-length
     * files are deleted first, so an empty file left by a failed download is fetched again. A
     * template is queued only if its file is missing and both its id and its name are non-empty.
     */
    private void downPdf(List<TemplateJsonEntity.Pdf> pdfs) {
        final String destFileDir = workDirHelper.getTemplatesDir().getAbsolutePath();
        List<TemplateJsonEntity.Pdf> needDownloadPdfs = new ArrayList<>();
        for (TemplateJsonEntity.Pdf pdf : pdfs) {
            String pdfId = pdf.getPdfId();
            String destFileName = pdf.getPdfName();
            File pdfTemplate = pdfExists(pdf);
            if (pdfTemplate.length() == 0) {
                pdfTemplate.delete();
            }
            Log.d(TAG, "原判断模板是否在: " + pdfTemplate.exists() + " 模板id: " + pdfId + "模板名称: " + destFileName + " 模板存放目录: " + destFileDir);
            if (!pdfTemplate.exists() && !TextUtils.isEmpty(pdfId) && !TextUtils.isEmpty(destFileName)) {
                needDownloadPdfs.add(pdf);
            }
        }

        // needDownPdfCount becomes the target for PdfDownCountDown, and each downloadPdf call adds
        // exactly one message toward it.
        if (!needDownloadPdfs.isEmpty()) {
            needDownPdfCount = needDownloadPdfs.size();
            dismissLoading();
            showLoading("正在下载模板", true, true);
            for (final TemplateJsonEntity.Pdf pdf : needDownloadPdfs) {
                final String pdfId = pdf.getPdfId();
                final String destFileName = pdf.getPdfName();
                downloadPdf(pdfId, destFileName);
            }
        } else {
            //不需要进行下载
            Message message = new Message();
            message.what = Constant.DOWNLOAD_PDF_SUCCESS;
            pdfDownCountDown.sendMessage(message);
        }
    }

    /**
     * True until a document with a non-zero page count is shown; saved across recreation.
     */
    private boolean firstShowPdf = true;
    /**
     * Zero-based index of the page shown, restored after each rebuild.
     */
    private int index = 0;

    /**
     * Counts download results and decides when every download has finished. It holds the fragment
     * only through a WeakReference, so queued messages do not keep a destroyed fragment alive. The
     * no-argument Handler constructor binds it to the looper of the thread that creates the
     * fragment.
     */
    public static class PdfDownCountDown extends Handler {

        private int successCount = 0;
        private int downFinish = 0;

        WeakReference<PdfFragment> weakReference;

        public PdfDownCountDown(PdfFragment target) {
            this.weakReference = new WeakReference<PdfFragment>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            synchronized (PdfDownCountDown.class) {
                switch (msg.what) {
                    case Constant.DOWNLOAD_PDF_SUCCESS:
                        //实际去下载的模板文件成功数
                        successCount++;
                        break;
                }
                // Example with a target of 3 and results success, fail, success: the counts go
                // 1/1, 1/2, 2/3; the third message meets downFinish >= 3 and calls
                // handleOfFinal(false). If all three succeed, the third message gives successCount
                // 3 and handleOfFinal(true).
                downFinish++;
                PdfFragment target = weakReference.get();
                // If the fragment is gone the counters are not reset.
                if (target == null || target.getActivity() == null || target.getActivity().isFinishing()) {
                    return;
                }
                if (successCount >= target.getNeedDownPdfCount()) {
                    // Both counters are reset before the callback, so a retry from showRetry
                    // starts counting from zero.
                    successCount = 0;
                    downFinish = 0;
                    //合成工单
                    target.handleOfFinal(true);
                } else if (downFinish >= target.getNeedDownPdfCount()) {
                    successCount = 0;
                    downFinish = 0;
                    //下载未完成
                    target.handleOfFinal(false);
                }
            }

        }
    }

    /**
     * Also used in compZip to post the delayed upload notifications.
     */
    private PdfDownCountDown pdfDownCountDown = new PdfDownCountDown(this);
    /**
     * How many results PdfDownCountDown waits for; 0 when all templates were already present.
     */
    private int needDownPdfCount;

    private int getNeedDownPdfCount() {
        return needDownPdfCount;
    }


    /**
     * Downloads one template into the templates directory under its template name. Progress is
     * ignored. Each completion sends exactly one message, success or failure, which the handler
     * queues on its own looper whatever thread OKHttpUtils calls back on.
     */
    private void downloadPdf(String pdfId, final String saveName) {
        String url = Constant.gongDanWebSite + "gongdanservice";
        ParamBuilder build = new ParamBuilder();
        build.addParam("action", "templateDown").addParam("pdfId", pdfId);
        url = build.buildGetUrl(url);
        String destDir = workDirHelper.getTemplatesDir().getAbsolutePath();
        OKHttpUtils.download(url, saveName, destDir, new ProgressListener() {
            @Override
            public void onPublishProgress(long total, long current) {

            }

            @Override
            public void onComplete(boolean success, String message) {
                Log.e(TAG, "下载pdf结束回调成功？" + success);
                Message message1 = new Message();
                message1.what = Constant.DOWNLOAD_PDF_SUCCESS;
                if (!success) {
                    message1.what = Constant.DOWNLOAD_PDF_FAIL;
                }
                pdfDownCountDown.sendMessage(message1);
            }
        });
    }

    /**
     * Only builds the expected path in the templates directory from the template name; the file
     * may or may not exist.
     */
    private File pdfExists(TemplateJsonEntity.Pdf pdf) {
        File pdfFile = new File(WorkDirHelper.getInstance().getTemplatesDir(), pdf.getPdfName());
        return pdfFile;
    }

    /**
     * Called by PdfDownCountDown once every download has reported. On failure it reports and
     * offers a retry. On success it holds changeLock and shows a blocking loader, then fills and
     * merges on a worker thread. The result is posted back to the main handler.
     */
    private void handleOfFinal(boolean isSuccess) {
        if (!isSuccess) {
            Log.e(TAG, "部份模板文件下载失败");
            CrashReport.postCatchedException(new DownloadPdfException(buildLogMsg("部份模板文件下载失败")));
            MyApp.getInstance().postSysLog(false, "下载模板", "0", "部份模板文件下载失败");
            showRetry();
        } else {
            changeLock.lock();
            showLoading("正在处理pdf", false, false);
            new Thread() {
                @Override
                public void run() {
                    List<File> templateFiles = fillData(MyApp.getInstance().pdfs);
                    final boolean isSuccess = mergePdf(templateFiles);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null || getActivity().isFinishing()) {
                                return;
                            }
                            if (isSuccess) {
                                // Rotation is allowed only once a merged document exists; onCreate
                                // locked portrait until now.
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                dismissLoading();
                                refreshPDFView();
                                hideOptionsUi(checkOrientation(), true);
                                setPageNumberMargin(checkOrientation());
                                // changeLock taken at the start of this branch is released only
                                // after the delayed settle, one second after the reader is
                                // rebuilt.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mDocView != null) {
                                            mDocView.postSettle();
                                        }
                                        changeLock.unlock();
                                    }
                                }, 1000);
                            } else {
                                final UniversalDialog2 dialog = new UniversalDialog2();
                                dialog.setMainMessage("合成工单失败,请退出重试，或联系开发商");
                                dialog.setConfirmText("确定");
                                dialog.show(getFragmentManager(), "合成工单失败");
                                dialog.setCallback(new UniversalDialog2.CallbackAdapter() {
                                    @Override
                                    public void onOKClick() {
                                        super.onOKClick();
                                        forceExit(null);
                                    }
                                });
                            }
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * Fills each template in list order with pdfFileData and collects the filled files. A template
     * that throws is skipped, so the output can be shorter than the template list; the first-show
     * page check in refreshPDFView reports that case. A null or empty list gives an empty result.
     * Runs on a worker thread, so the toast is posted to the handler.
     */
    private List<File> fillData(List<TemplateJsonEntity.Pdf> pdfs) {
        List<File> output = new ArrayList<>();
        PDFFileMaker maker = new PDFFileMaker();
        if (pdfs != null && !pdfs.isEmpty()) {
            boolean hasError = false;
            for (final TemplateJsonEntity.Pdf pdf : pdfs) {
                File pdfTemplate = pdfExists(pdf);
                try {
                    File filledFile = maker.makeFile(pdfTemplate.getAbsolutePath(), pdf, pdfFileData);
                    output.add(filledFile);
                } catch (Exception e) {
                    Log.e(TAG, "模板填充数据异常", e);
                    e.printStackTrace();
                    hasError = true;
                    CrashReport.postCatchedException(new FillPdfException(buildLogMsg("模板填充数据异常"), e));
                }
            }
            if (hasError) {
                MyApp.getInstance().postSysLog(false, "填充模板数据", "0", "填充数据发生错误");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showToast("填充数据发生错误");
                    }
                });
            }
        }
        return output;
    }

    /**
     * 合成
     */
    private boolean mergePdf(List<File> templates) {
        PDFFileMaker maker = new PDFFileMaker();
        boolean success = true;
        if (templates != null && templates.size() > 0) {
            File pdfPath = new File(workDirHelper.getTmpDir(), "dzgd.pdf");
            try {
                String[] strings = new String[templates.size()];
                for (int i = 0; i < templates.size(); i++) {
                    strings[i] = templates.get(i).getAbsolutePath();
                }
                maker.templateMerge(strings, pdfPath.getAbsolutePath());
                Log.d(TAG, "合成PDF文件完成...," + pdfPath.getAbsolutePath());
                pdfDocPath = pdfPath.getAbsolutePath();
                for (String string : strings) {
                    FileUtils.deleteFile(string);
                }
            } catch (Exception e) {
                success = false;
                CrashReport.postCatchedException(new MergePdfException(buildLogMsg("模板合并失败"), e));
                MyApp.getInstance().postSysLog(false, "模板合并", "0", "模板合并失败" + e.getMessage());
                Log.e(getClass().getName(), "模板合并异常");
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * Cannot be dismissed by touching outside. Retry resets the download target and downloads from
     * the cached template list, or queries again if that list is empty; the other button exits.
     */
    private void showRetry() {
        UniversalDialog2 dialog = new UniversalDialog2();
        dialog.setCancelable(false);
        dialog.setMainMessage("部分模板下载失败");
        dialog.setNegativeText("退出");
        dialog.setConfirmText("重新下载");
        dialog.setCallback(new UniversalDialog2.CallbackAdapter() {
            @Override
            public void onOKClick() {
                super.onOKClick();
                needDownPdfCount = 0;
                if (!MyApp.getInstance().pdfs.isEmpty()) {
                    downPdf(MyApp.getInstance().pdfs);
                } else {
                    templateQueryAndDown(areaCode, mobile, brand, bussinessTypes);
                }
            }

            @Override
            public void onCancelClick() {
                super.onCancelClick();
                forceExit(null);
            }
        });
        dialog.show(getFragmentManager(), "下载失败");
    }

    /**
     * Opens the drawing pad for a signature. A null bitmap only shows a toast. isTempSign is set
     * before the worker starts, so a rotation during signing does not reopen the pad, and it is
     * cleared again if applying the signature fails. The result is stored on the order bean's
     * isSign flag, which submission checks.
     */
    private void showSignDialog() {
        final PainterDialog signDialog = new PainterDialog();
        signDialog.setCallback(new PainterDialog.CallbackAdapter() {
            @Override
            public void onFinish(final Bitmap signatureBitmap) {
                super.onFinish(signatureBitmap);

                if (signatureBitmap == null) {
                    showToast("签名图片无效");
                    return;
                }
                isTempSign = true;
                showLoading("正在签名", false, false);
                new Thread() {
                    @Override
                    public void run() {
                        final boolean success = PDFFileMaker.addSignature(workDirHelper, signatureBitmap);
                        MyApp.getInstance().gongDanBean.isSign = success;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() == null || getActivity().isFinishing()) {
                                    return;
                                }
                                dismissLoading();
                                if (success) {
                                    showToast("签名成功");
                                    refreshPDFView();
                                    hideOptionsUi(checkOrientation(), true);
                                    setPageNumberMargin(checkOrientation());
                                } else {
                                    showToast("签名失败，请重试");
                                    isTempSign = false;
                                }
                            }
                        });
                    }
                }.start();
            }

            @Override
            public void change2Landscape() {
                super.change2Landscape();
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            @Override
            public void onDismiss() {
                super.onDismiss();
                if (checkOrientation()) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
            }
        });
        // The dialog is told the current orientation so it lays out to match.
        signDialog.setIsLandscape(checkOrientation());
        signDialog.show(getFragmentManager(), "signDialog");
    }

    /**
     * Submission requires both the isSign and isPic flags on the order bean. If a digital
     * signature is required but not yet done, only a message is shown. Otherwise the stamp runs on
     * a worker thread and its result goes into isStamp. After a successful stamp the document is
     * reloaded and compZip packs and uploads the order.
     */
    private void gongdanSaveAndExit() {
        if (MyApp.getInstance().gongDanBean.isSign && MyApp.getInstance().gongDanBean.isPic) {
            if (MyApp.getInstance().gongDanBean.isNeedDigital && !MyApp.getInstance().gongDanBean.isDigitalSign) {
                UniversalDialog2 dialog2 = new UniversalDialog2();
                dialog2.setMainMessage("系统尚未完成电子签名，请接入UKEY并点击[盖章]完成!");
                dialog2.setConfirmText("确定");
                dialog2.show(getFragmentManager(), "检查数字签名");
            } else {
                isStamping = true;
                showLoading("正在盖章", true, true);
                new Thread() {
                    @Override
                    public void run() {
                        final boolean isStamped = StampHelper.stamp();
                        MyApp.getInstance().gongDanBean.isStamp = isStamped;
                        isStamping = false;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() == null || getActivity().isFinishing()) {
                                    return;
                                }
                                dismissLoading();
                                if (!isStamped) {
                                    showToast("盖章失败，请重试");
                                } else {
                                    refreshPDFView();
                                    hideOptionsUi(checkOrientation(), true);
                                    setPageNumberMargin(checkOrientation());
                                    compZip();
                                }
                            }
                        });
                    }
                }.start();
            }
        } else {
            UniversalDialog2 dialog2 = new UniversalDialog2();
            dialog2.setMainMessage("系统尚未进行拍照或签名，不允许提交!");
            dialog2.setConfirmText("确定");
            dialog2.show(getFragmentManager(), "检查拍照或签名");
        }
    }

    /**
     * Kept so that a dialog already showing is dismissed before a new one is shown.
     */
    private UploadDialog uploadDialog;
    /**
     * Page count of the shown document, taken on first show and saved across recreation; compZip
     * counts again from core when it is not positive.
     */
    private int pages;
    /**
     * Bound to the looper of the thread that builds the fragment; every worker thread posts its UI
     * work through it.
     */
    private Handler handler = new Handler(Looper.myLooper());
    /**
     * Open MuPDF document for pdfDocPath. It is replaced on every refresh and destroyed in
     * onDestroy and forceExit.
     */
    private MuPDFCore core;
    private FrameLayout mPdfReaderViewContainer;
    private MuPDFReaderView mDocView;
    /**
     * Path of the document shown. It is set by openFile, mergePdf, the photo result and
     * addTextToPdf.
     */
    private String pdfDocPath;
    private View mActionBottomBar;
    private View mActionToolbar;
    private TextView tvAnnotation;
    private TextView tvSign;
    private TextView tvTakePhoto;
    private TextView tvPost;
    private TextView tvSettings;
    private ImageView ivPrevious;
    private ImageView ivNext;
    private TextView tvPageNumber;

    /**
     * Packs the order and starts its upload. Runs on a worker thread, then posts the UI part to
     * the main handler.
     */
    private void compZip() {
        showLoading("正在打包工单", false);
        new Thread() {
            @Override
            public void run() {
                if (pages <= 0) {
                    pages = core.countPages();
                }
                // The email copy gets the smaller of the page count and the template count.
                // Example: a 5-page document built from 3 templates passes 3 to createNoPhotoPdf.
                final int pageCount = Math.min(pages, MyApp.getInstance().pdfs.size());
                List<String> retainFileNames = new ArrayList<>();
                GongDanBean bean = MyApp.getInstance().gongDanBean;
                // An email copy is made only when the bean has an email. Its file name is passed
                // to saveZip in the list of files to retain.
                if (!TextUtils.isEmpty(bean.getEmail())) {
                    //生成邮件使用的工单
                    String emailPdfPath = workDirHelper.getTmpDir().getAbsolutePath() + File.separator + "email.pdf";
                    File file = new File(emailPdfPath);
                    PDFFileMaker.createNoPhotoPdf(pdfDocPath, pageCount, emailPdfPath);
                    retainFileNames.add(file.getName());
                }
                // A bill row is written only after the zip was saved, still on the worker thread.
                final boolean isSuccess = ZipHelper.saveZip(MyApp.getInstance().gongDanBean, retainFileNames);
                if (isSuccess) {
                    insertBill();
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        dismissLoading();
                        if (isSuccess) {
                            if (uploadDialog != null && uploadDialog.getShowsDialog()) {
                                uploadDialog.dismiss();
                            }
                            uploadDialog = new UploadDialog();
                            uploadDialog.setMainMessage("正在上传");
                            uploadDialog.setFileName("" + MyApp.getInstance().gongDanBean.outZipName);
                            uploadDialog.setCancelable(false);
                            uploadDialog.setCallback(new UploadDialog.CallbackAdapter() {
                                @Override
                                public void onOKClick(int isSucceed) {
                                    // The result bundle has the same keys that forceExit reads and
                                    // that onEventMainThread builds.
                                    Bundle bundle = new Bundle();
                                    String id = StringUtils.trimToEmpty(MyApp.getInstance().gongDanBean.bussinessIdArr);

                                    bundle.putString("businessId", id);
                                    bundle.putString("isSucceed", "" + isSucceed);
                                    bundle.putString("PdfUrl", MyApp.getInstance().gongDanBean.workorderurl + MyApp.getInstance().gongDanBean.gongdanname);
                                    if (isSucceed != Constant.UPLOAD_ZIP_SUCCESS) {
                                        //isSucceed=1表示已经上传成功, 否则已经放入离线发送
                                        showToast("工单已转入离线发送！");
                                    }
                                    forceExit(bundle);
                                }
                            });
                            uploadDialog.show(getFragmentManager(), "上传对话框");
                            // Tells the upload service about the new zip by name, then sends two
                            // more unnamed notifications at 2 s and 3.5 s through
                            // pdfDownCountDown.
                            NotifyUpload notifyUpload = new NotifyUpload();
                            notifyUpload.setFileName(MyApp.getInstance().gongDanBean.outZipName);
                            EventBus.getDefault().post(notifyUpload);
                            //延时再次通知上传
                            pdfDownCountDown.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    EventBus.getDefault().post(new NotifyUpload());
                                }
                            }, 2000);
                            pdfDownCountDown.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    EventBus.getDefault().post(new NotifyUpload());
                                }
                            }, 3500);
                        } else {
                            showToast("打包数据失败,请重试");
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Prefilled with the bean's postto address. Whatever is entered, including an empty string,
     * replaces postto; an empty entry also shows a toast saying the email reminder is cancelled.
     */
    private void showEmailDialog() {
        final EditEmailDialog editEmailDialog = new EditEmailDialog();
        editEmailDialog.setEmail(MyApp.getInstance().gongDanBean.postto);
        editEmailDialog.setCallback(new EditEmailDialog.CallbackAdapter() {
            @Override
            public void onOKClick(String emailText) {
                super.onOKClick(emailText);
                if (TextUtils.isEmpty(emailText)) {
                    showToast("取消邮件提醒");
                }
                MyApp.getInstance().gongDanBean.postto = emailText;

            }
        });
        editEmailDialog.show(getFragmentManager(), "邮件提醒");
    }

    /**
     * 备注对话框提示
     */
    private void showRemarkDialog() {
        final RemarkDialog remarkDialog = new RemarkDialog();
        remarkDialog.setContent(MyApp.getInstance().remarkContent);
        remarkDialog.setCallback(new RemarkDialog.CallbackAdapter() {
            @Override
            public void onFinish(String content) {
                super.onFinish(content);
                addTextToPdf(content);
            }
        });
        remarkDialog.show(getFragmentManager(), "备注");
    }

    private TextView tvLine;
    private TextView tvRectangle;
    private TextView tvDelete;
    private TextView tvUndo;
    private TextView tvSave;

    /**
     * Remark is shown only in the annotation step, and email after a photo result.
     */
    private Button btnRemark;
    private Button btnEmail;
    private ImageButton ivbReturn;
    private View mAnnotationView;

    /**
     * Records the order locally with status 2, the current time and the zip name. Any failure is
     * only logged, so packing and upload continue.
     */
    private void insertBill() {
        try {
            GongDanBean bean = MyApp.getInstance().gongDanBean;
            String id = bean.bussinessIdArr;
            String name = "" + bean.customerName;
            int status = 2;
            Date date = new Date();
            BillInfo billRecord = new BillInfo(null, id, name, status, date,
                    bean.outZipName);
            BillTable.save(MyApp.getInstance().getContentResolver(), billRecord);
        } catch (Exception ex) {
            Log.e(TAG, "写入数据库失败", ex);
        }
    }

    /**
     * Runs on the calling thread. The remark is stored on the app object even when it is empty. A
     * non-empty remark is written into a new file built from dzgd.pdf, and that file is renamed
     * over dzgd.pdf. pdfDocPath is then set to that path and the reader is rebuilt. An empty
     * remark only shows a toast and leaves the PDF unchanged.
     */
    private void addTextToPdf(String remarkContent) {
        MyApp.getInstance().remarkContent = remarkContent;
        if (!TextUtils.isEmpty(remarkContent)) {
            PDFFileMaker maker = new PDFFileMaker();
            File pdfFile = new File(workDirHelper.getTmpDir(), "dzgd.pdf");
            try {
                String remarkText = "备注:" + remarkContent;
                File file = maker.addRemarks(pdfFile.getAbsolutePath(), remarkText);
                Log.d(getClass().getName(), "追加备注完成! 内容为: " + remarkText);
                pdfDocPath = workDirHelper.getTmpDir().getAbsolutePath() + File.separator + "dzgd.pdf";
                file.renameTo(new File(pdfDocPath));
                refreshPDFView();
                hideOptionsUi(checkOrientation(), true);
                setPageNumberMargin(checkOrientation());
            } catch (Exception e) {

                Log.e(getClass().getName(), "追加备注异常!");
                e.printStackTrace();
                Toast.makeText(getActivity(), "追加备注失败!", Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(getActivity(), "备注内容为空!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns false and shows a toast when the order bean is read-only; otherwise true.
     */
    private boolean hasPermission() {
        boolean result = true;
        if (MyApp.getInstance().gongDanBean.isReadonly) {
            Toast.makeText(getActivity(), "已经完成数字签章或电子签名，工单不允许修改", Toast.LENGTH_SHORT).show();
            result = false;
        }
        return result;
    }

    /**
     * Guards forceExit so that overlapping exit requests run only once; it is cleared when the
     * activity finishes.
     */
    private boolean exiting;

    /**
     * Exits once, even when the upload dialog and an upload event both ask. The flag is tested and
     * set under a lock on MuPDFActivity.class. Bitmaps are released on the calling thread. The
     * worker saves unsaved changes and destroys core before posting the finish to the main
     * handler.
     */
    public void forceExit(final Bundle data) {
        synchronized (MuPDFActivity.class) {
            if (exiting)
                return;
            exiting = true;
        }

        showLoading("正在退出", false, false);
        if (mDocView != null) {
            //强制释放图片资源，尝试回收内存资源.
            mDocView.applyToChildren(new ReaderView.ViewMapper() {
                @Override
                public void applyToView(View view) {
                    ((MuPDFView) view).releaseBitmaps();
                }
            });
        }
        new Thread() {
            @Override
            public void run() {
                super.run();
                if (core != null) {
                    if (core.hasChanges()) {
                        core.save();
                    }
                    core.onDestroy();
                }
                core = null;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        Intent intent = new Intent();
                        getActivity().getIntent().setFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // With a bundle carrying businessId, its values are copied and ImageUrl
                        // repeats PdfUrl. "" + concatenation turns a missing isSucceed or PdfUrl
                        // into the text null. Otherwise all fields are empty and isSucceed is "0".
                        // The result code is 200 either way.
                        if (data != null && data.getString("businessId") != null) {
                            //更新数据信息
                            intent.putExtra("businessId", data.getString("businessId"));
                            intent.putExtra("isSucceed", "" + data.getString("isSucceed"));
                            intent.putExtra("PdfUrl", "" + data.getString("PdfUrl"));
                            intent.putExtra("ImageUrl", "" + data.getString("PdfUrl"));
                        } else {
                            intent.putExtra("businessId", "");
                            intent.putExtra("isSucceed", "0");
                            intent.putExtra("PdfUrl", "");
                            intent.putExtra("ImageUrl", "");
                        }
                        getActivity().setResult(200, intent);
                        getActivity().finish();
                        exiting = false;
                    }
                });
            }
        }.start();


    }


    /**
     * 当前工单上传结束后提示结果并退出
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onEventMainThread(UploadModel uploadModel) {
        // Events still in UPLOADING state are ignored. Another event counts only if its file name
        // contains this order's zip name. SUCCESS maps to UPLOAD_ZIP_SUCCESS and any other final
        // state to the offline code. The exit bundle matches the one from the upload dialog, and
        // any exception is swallowed.
        try {
            if (uploadModel.getState() != UploadModel.State.UPLOADING) {
                if (uploadModel.getFileName().contains(MyApp.getInstance().gongDanBean.outZipName)) {
                    int isSucceed = uploadModel.getState() == UploadModel.State.SUCCESS ? Constant.UPLOAD_ZIP_SUCCESS : Constant.UPLOAD_ZIP_CHANGE_TO_OFFLINE;
                    final Bundle data = new Bundle();
                    String id = StringUtils.trimToEmpty(MyApp.getInstance().gongDanBean.bussinessIdArr);

                    data.putString("businessId", id);
                    data.putString("isSucceed", "" + isSucceed);
                    data.putString("PdfUrl", MyApp.getInstance().gongDanBean.workorderurl + MyApp.getInstance().gongDanBean.gongdanname);
                    if (isSucceed != Constant.UPLOAD_ZIP_SUCCESS) {
                        showToast("工单已转入离线发送！");
                    } else {
                        showToast("工单上传成功！");
                    }
                    forceExit(data);
                }

            }
        } catch (Exception e) {

        }
    }

    /**
     * True only for landscape; any other orientation counts as portrait.
     */
    private boolean checkOrientation() {
        int orientation = getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Landscape is a view-only mode: both bars and the tool row are hidden, open signature and
     * remark dialogs are closed, and a hint is shown except in the sign step. isNew tells the
     * reader it is in landscape after a document reload; onConfigurationChanged passes false
     * because it sets that itself.
     */
    private void hideOptionsUi(boolean isLandscape, boolean isNew) {
        if (isLandscape) {
            refreshUIWithState();
            mAnnotationView.setVisibility(View.INVISIBLE);
            mActionToolbar.setVisibility(View.GONE);
            mActionBottomBar.setVisibility(View.INVISIBLE);
            if (isNew && mDocView != null) {
                mDocView.setIsLandscape(true);
            }
            dismissDialog();
            // In the sign step the hint is skipped because checkShowSign reopens the signature pad
            // in landscape.
            if (state != State.sign) {
                showLongToast("进入查看模式，旋转手机退出");
            }
        } else {
            mAnnotationView.setVisibility(View.INVISIBLE);
            mActionToolbar.setVisibility(View.VISIBLE);
            mActionBottomBar.setVisibility(View.VISIBLE);
        }
    }

    private void checkShowSign() {
        if (state == State.sign) {
            dismissDialog();
            if (!isTempSign) {
                showSignDialog();
            }
        }
    }

    /**
     * The page counter sits 10dp from the bottom in landscape, where hideOptionsUi hides the
     * bottom bar, and 38dp in portrait.
     */
    private void setPageNumberMargin(boolean isLandscape) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tvPageNumber.getLayoutParams();
        if (isLandscape) {
            lp.bottomMargin = CommonUtil.dip2px(getContext(), 10);
        } else {
            lp.bottomMargin = CommonUtil.dip2px(getContext(), 38);
        }
        tvPageNumber.setLayoutParams(lp);
    }

    /**
     * Closes the signature and remark dialogs, found by the tags they were shown with. Only
     * resumed ones are dismissed, and each is assumed to be a BaseDialogFragment.
     */
    private void dismissDialog() {
        //检查关闭Dialog
        List<String> keys = new ArrayList<>();
        keys.add("signDialog");
        keys.add("备注");
        for (String key : keys) {
            Fragment target = getFragmentManager().findFragmentByTag(key);
            if (target != null && target.isResumed()) {
                ((BaseDialogFragment) target).dismiss();
            }
        }
    }

    /**
     * Held from a view rebuild until its delayed settle. Every lock must be released on the same
     * thread, which here is the handler's looper thread.
     */
    private Lock changeLock = new ReentrantLock();
    /**
     * Only incremented and logged on each rotation.
     */
    private int changeCount = 0;
    private boolean canRefresh = true;
    /**
     * Positional template: the message, then operator code, operator name and three ext fields.
     */
    private String logMsgTemplate = "msg:%1$s; optCode:%2$s optName:%3$s ext1:%4$s ext2:%5$s ext3:%6$s";

    /**
     * Builds a crash-report message from the current host intent. Each call builds a new bean, and
     * null fields become empty text. A null message returns a fixed text instead.
     */
    public String buildLogMsg(String message) {
        String result;
        if (message != null) {
            Intent businessIntent = getActivity().getIntent();
            GongDanBean data = new GongDanBean(businessIntent);

            String optCode = "";
            String optName = "";
            String ext1 = "";
            String ext2 = "";
            String ext3 = "";
            if (data != null) {
                optCode = (data.optCode == null ? "" : data.optCode);
                optName = (data.optName == null ? "" : data.optName);
                ext1 = (data.ext1 == null ? "" : data.ext1);
                ext2 = (data.ext2 == null ? "" : data.ext2);
                ext3 = (data.ext3 == null ? "" : data.ext3);

            }
            result = String.format(logMsgTemplate, message, optCode, optName, ext1, ext2, ext3);
        } else {
            result = "message is null";
        }
        return result;
    }

    /**
     * Order matters: the ordinal is what onSaveInstanceState stores and int2State reads back.
     */
    private enum State {
        none, annotation, sign, takePhoto, submit
    }
}
