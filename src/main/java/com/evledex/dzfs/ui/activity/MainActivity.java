/*
 * Runs a step-by-step work-order signing screen. On start it initializes app resources, queries
 * templates by the order's area code, mobile, brand and business types, and downloads any template
 * PDF not already on disk. It then fills each template with the order data, merges them into one
 * PDF in the temp directory and shows it in a MuPDF reader view. The State value moves through
 * none, annotation, sign, takePhoto and submit: refreshUIWithState redraws the bars and doAction
 * runs that step's work. Download results reach PdfDownCountDown as Handler messages. Submitting
 * stamps, zips, records a bill row, and exits through forceExit once an upload event arrives or
 * the upload dialog is confirmed.
 */
package com.evledex.dzfs.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.evledex.dzfs.base.BaseActivity;
import com.evledex.dzfs.common.AppInitializer;
import com.evledex.dzfs.common.Constant;
import com.evledex.dzfs.common.StampHelper;
import com.evledex.dzfs.common.WorkDirHelper;
import com.evledex.dzfs.common.ZipHelper;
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
import com.evledex.dzfs.db.BillInfo;
import com.evledex.dzfs.db.BillTable;
import com.evledex.dzfs.entity.GongDanBean;
import com.evledex.dzfs.entity.NotifyUpload;
import com.evledex.dzfs.entity.PDFFileData;
import com.evledex.dzfs.entity.TemplateJsonEntity;
import com.evledex.dzfs.entity.UploadModel;
import com.evledex.dzfs.service.FileUploadSystemService;
import com.evledex.dzfs.ui.view.EditEmailDialog;
import com.evledex.dzfs.ui.view.PainterDialog;
import com.evledex.dzfs.ui.view.RemarkDialog;
import com.evledex.dzfs.ui.view.UniversalDialog2;
import com.evledex.dzfs.ui.view.UploadDialog;
import com.socks.library.KLog;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 阅读界面
 *
 */
@Deprecated
public class MainActivity extends BaseActivity {
    /**
     * Log tag shared by the android Log calls in this class.
     */
    private static final String TAG = "MainActivity";


    /**
     * Native document for pdfDocPath; refreshPDFView destroys and reopens it each time, and
     * onDestroy and forceExit release it.
     */
    private MuPDFCore core;
    /**
     * Rebuilt by initReadView on every refreshPDFView, so any mode set on it is lost when the PDF
     * is reopened.
     */
    private MuPDFReaderView mDocView;
    /**
     * Guard that lets only one forceExit call proceed at a time; it is set under a lock and
     * cleared after finish() is posted.
     */
    private boolean exiting;
    /**
     * Current workflow step; it is saved as an ordinal in onSaveInstanceState and restored in
     * onCreate.
     */
    private State state = State.none;
    /**
     * Stays true until the first tap on next or a state restore. While true, state none still
     * shows the next arrow, and that first tap forces the state to annotation before advancing.
     */
    private boolean isFirst = true;
    private FrameLayout mPdfReaderViewContainer;
    private View mActionView;
    private View mAnnotationView;
    private TextView tvAnnotation;
    private TextView tvSign;
    private TextView tvTakePhoto;
    private TextView tvPost;
    private ImageView ivPrevious;
    private ImageView ivNext;
    private Button btnRemark;
    private Button btnEmail;
    /**
     * Path of the PDF that openFile reopens; mergePdf, photo results and remarks each point it at
     * a new file.
     */
    private String pdfDocPath;
    private ImageButton ivbReturn;
    private PDFFileData pdfFileData;
    /**
     * Set while StampHelper.stamp runs on its worker thread and cleared when that call returns.
     */
    private boolean isStamping = false;
    private TextView tvLine;
    private TextView tvRectangle;
    private TextView tvDelete;
    private TextView tvUndo;
    private TextView tvSave;

    /**
     * Handler on the creating thread's looper, the main thread for an activity; worker threads
     * post their results through it so views are touched only on the UI thread.
     */
    private Handler handler = new Handler(Looper.myLooper());

    //获取扩展参数
    private boolean isMissArg = false;

    /**
     * Launch intent, kept so initData can rebuild gongDanBean from the same extras after app
     * initialization.
     */
    private Intent businessIntent;

    /**
     * Templates from the last successful query, in server order; fill, merge and the page limit in
     * compZip all use this list.
     */
    private List<TemplateJsonEntity.Pdf> pdfs = new ArrayList<>();

    /**
     * Number of templates queued for download; PdfDownCountDown compares its counters against it.
     * It is reset to 0 before each download pass.
     */
    private int pdfCount;

    /**
     * Built during field initialization, so it binds to the main looper; it also schedules the
     * delayed upload notifications.
     */
    private PdfDownCountDown pdfDownCountDown = new PdfDownCountDown(this);
    private WorkDirHelper workDirHelper;
    /**
     * Page count cached at the first display with at least one page; compZip falls back to
     * core.countPages while it is still 0.
     */
    private int pages = 0;

    /**
     * Query arguments kept so the failure dialog can retry templateQueryAndDown with the same
     * values.
     */
    private String areaCode;
    private String mobile;
    private String brand;
    private String bussinessTypes;
    /**
     * Kept so a repeated compZip can dismiss the previous upload dialog before showing a new one.
     */
    private UploadDialog uploadDialog;

    @Override
    protected int initContentView() {
        return R.layout.activity_main;
    }

    @Override
    protected void initUIComponent() {
        // Binds the views first, then creates the reader; the reader is only added to the
        // container by refreshPDFView.
        mPdfReaderViewContainer = findView(R.id.pdf_reader_view_container);
        mActionView = findView(R.id.pdf_action_view);
        tvAnnotation = findView(R.id.tvAnnotation);
        tvSign = findView(R.id.tvSign);
        tvTakePhoto = findView(R.id.tvTakePhoto);
        tvPost = findView(R.id.tvSubmit);
        ivPrevious = findView(R.id.ivPrevious);
        ivNext = findView(R.id.ivNext);
        btnRemark = findView(R.id.btnRemark);
        btnEmail = findView(R.id.btnEmail);

        //标注相关按钮
        mAnnotationView = findView(R.id.item_annotation_view_root);

        tvLine = findView(R.id.tvLine);
        tvRectangle = findView(R.id.tvRectangle);

        tvDelete = findView(R.id.tvDelete);

        tvUndo = findView(R.id.tvUndo);

        tvSave = findView(R.id.tvSave);

        initReadView();
    }

    @Override
    protected void processLogic() {

        // Draws the bars for the initial state: none on a fresh start, or the restored value.
        refreshUIWithState();

        // Hides the drawing toolbar after the refresh, so a restored annotation state also starts
        // with the toolbar hidden.
        mAnnotationView.setVisibility(View.INVISIBLE);

        //启动文件上传服务
        startService(new Intent(this, FileUploadSystemService.class));

        //设置屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Starts the asynchronous chain: initialize, query templates, download, fill, merge,
        // display.
        initData();

        // The check keeps a second registration from happening if processLogic runs again;
        // greenrobot EventBus throws when a subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

    }

    @Override
    protected void setListener() {

        // Tab taps set the step directly, skipping the previous/next order. The UI is refreshed
        // before doAction so the bars already match when a dialog or activity opens.
        tvSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                state = State.sign;
                refreshUIWithState();
                doAction();
            }
        });

        tvTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                state = State.takePhoto;
                refreshUIWithState();
                doAction();
            }
        });


        tvAnnotation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                state = State.annotation;
                refreshUIWithState();
                doAction();
            }
        });


        // 画直线/矩形 删除 撤销 保存

        tvLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selects line drawing and enters Drawing mode; the rectangle tab's selection is
                // not cleared here, only by delete, save or entering annotation.
                tvLine.setSelected(true);
                mDocView.setDType(PageView.DrawType.LINE);
                mDocView.setMode(MuPDFReaderView.Mode.Drawing);
            }
        });


        tvRectangle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvRectangle.setSelected(true);
                mDocView.setDType(PageView.DrawType.RECTANGLE);
                mDocView.setMode(MuPDFReaderView.Mode.Drawing);
            }
        });


        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears both tool selections and removes every annotation on the page currently
                // displayed only; the reader mode is left as it is.
                tvLine.setSelected(false);
                tvRectangle.setSelected(false);
                final MuPDFView pageView = (MuPDFView) mDocView.getDisplayedView();
                if (pageView != null)
                    pageView.deleteAllAnnotation();
            }
        });

        tvUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undoes the last stroke on the displayed page only; it does nothing when no page
                // view exists yet.
                MuPDFView pageView = (MuPDFView) mDocView.getDisplayedView();
                if (pageView != null)
                    pageView.undoDraw();
            }
        });


        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves Drawing mode before saving. saveDraw runs with a callback, which then
                // reopens the PDF so the saved drawing is rendered from the file. With no page
                // displayed, it returns after the mode switch without showing the loading dialog.
                tvLine.setSelected(false);
                tvRectangle.setSelected(false);
                final MuPDFView pageView = (MuPDFView) mDocView.getDisplayedView();
                mDocView.setMode(MuPDFReaderView.Mode.Viewing);
                if (pageView == null)
                    return;
                showLoading("正在保存", false, false);
                pageView.saveDraw(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        refreshPDFView();
                    }
                });
            }
        });


        ivPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back, then redraws and runs the new step; for example, from takePhoto it
                // returns to sign, which opens the signature dialog again.
                change2PreviousState(state);
                refreshUIWithState();

                doAction();
            }
        });

        ivNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // On the first tap the state is forced to annotation and change2NextState then
                // moves it to sign, so from none the first tap lands on sign rather than
                // annotation.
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
            public void onClick(View v) {

                // 点击提交按钮
                gongdanSaveAndExit();
            }
        });

        btnEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEmailDialog();
            }
        });


        btnRemark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 添加备注
                showRemarkDialog();
            }
        });
    }

    //有异步调用时数据及状态的保存(后台返回时的界面恢复操作)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The work directory helper is set up before the superclass runs, because the templates
        // and temp directories are used throughout the flow.
        workDirHelper = WorkDirHelper.init(getApplicationContext());

        // On restore, state and isFirst are set before super.onCreate runs; isFirst false hides
        // the next arrow in state none.
        if (savedInstanceState != null) {// status of current page should restored.
            int2State(savedInstanceState.getInt("state"));
            isFirst = false;
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as an ordinal; int2State indexes State.values() with it, so reordering the enum
        // would restore the wrong step.
        outState.putInt("state", state.ordinal());
    }

    @Override
    public void onBackPressed() {

        // Asks for confirmation before leaving; confirming calls forceExit(null), which returns
        // the empty result fields.
        UniversalDialog2 dialog2 = new UniversalDialog2();
        dialog2.setMainMessage("退出电签吗?");
        dialog2.setSubMessage("注意：操作将无法保存！");
        dialog2.setNegativeText("取消");
        dialog2.setConfirmText("确定");
        dialog2.setCallback(new UniversalDialog2.CallbackAdapter() {
            @Override
            public void onOKClick() {
                super.onOKClick();
                forceExit(null);
            }
        });
        dialog2.show(getSupportFragmentManager(), "退出");
    }

    //拍照页面返回
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A photo result with a non-empty output path switches pdfDocPath to the new file. An
        // empty path keeps the old file and shows a toast, and other result codes change nothing.
        if (requestCode == Constant.EXTRA_ADD_IMAGE_TO_PDF_REQUEST) {
            switch (resultCode) {
                case Constant.EXTRA_ADD_IMAGE_TO_PDF:
                    String path = data.getStringExtra("extra_pdf_output_path");
                    if (!TextUtils.isEmpty(path)) {
                        pdfDocPath = path;
                        break;
                    }
                    Toast.makeText(this, "添加照片出错", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
            // The email button is shown after any result for the photo request, including a
            // cancelled one.
            btnEmail.setVisibility(View.VISIBLE);
        }
        // Reopens pdfDocPath for every request code, so the reader reflects the photo PDF when one
        // was produced.
        refreshPDFView();
    }

    @Override
    public void onDestroy() {
        // Releases the native document before the activity is torn down; an exception from
        // unregistering is ignored.
        if (core != null) {
            core.onDestroy();
        }
        core = null;
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
        }
        super.onDestroy();
    }


    @Override
    protected void getExtraParams() {
        // Only businessType and areaCode are collected as missing arguments. The bean is stored in
        // MyApp whether or not any are missing.
        businessIntent = getIntent();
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

        // The dialog only informs the user; nothing stops the flow. With both arguments missing,
        // the message ends in businessType,areaCode once the trailing comma is removed.
        if (!missArg.isEmpty()) {

            isMissArg = true;
            StringBuilder sb = new StringBuilder();
            sb.append("缺少以下参数:");

            for (String arg : missArg) {
                sb.append(arg).append(",");
            }

            // missArg is non-empty here, so there is always a trailing comma to drop.
            sb.delete(sb.length() - 1, sb.length());

            UniversalDialog2 dialog = new UniversalDialog2();
            dialog.setMainMessage(sb.toString());
            dialog.setConfirmText("确定");

            dialog.show(getSupportFragmentManager(), "少参数");
        }

        // initData later replaces this with a fresh bean built from the same intent.
        MyApp.getInstance().gongDanBean = data;
    }

    /**
     * 根据状态刷新界面
     */
    private void refreshUIWithState() {

        refreshBottomActionBarUI(state);
        refreshActionBar(state);


    }

    /**
     * 刷新底部上一步/下一步按钮
     *
     * @param state
     */
    private void refreshBottomActionBarUI(State state) {
        // Sets the previous/next arrow icons and the remark and email buttons for each step.
        // submit falls to default, so the bottom bar keeps the look of the previous step.
        switch (state) {
            case none:
                ivPrevious.setImageResource(0);
                ivNext.setImageResource(0);
                ivPrevious.setVisibility(View.INVISIBLE);
                ivNext.setVisibility(View.INVISIBLE);
                // Only before the first next tap does state none offer a way forward.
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
            default:
                break;
        }
    }

    /**
     * 刷新AppBar
     *
     * @param state
     */
    private void refreshActionBar(State state) {
        // Top tab selection accumulates as steps progress; for example, takePhoto marks
        // annotation, sign and takePhoto. The drawing toolbar is visible only in annotation.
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
                // Entering annotation clears both drawing tool selections, so no tool appears
                // active until one is tapped again.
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
            default:
                break;
        }
    }

    /**
     * Backward mapping: annotation and none both go to none, sign goes to annotation, and
     * takePhoto and submit both go to sign.
     */
    private void change2PreviousState(State state) {
        switch (state) {
            case none:
            case annotation:
                this.state = State.none;
                break;
            case sign:
                this.state = State.annotation;
                break;
            case takePhoto:
            case submit:
                this.state = State.sign;
                break;
            default:
                break;
        }
    }

    /**
     * Forward mapping one step at a time; submit has no successor and stays unchanged.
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
            default:
                break;
        }
    }

    /**
     * Every step first forces Viewing mode, so Drawing mode never outlives the annotation toolbar.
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

                // The signature dialog's result updates isSign, which gongdanSaveAndExit requires.
                showSignDialog();
                break;
            case takePhoto:
                mDocView.setMode(MuPDFReaderView.Mode.Viewing);
                // The photo screen's result comes back in onActivityResult under
                // EXTRA_ADD_IMAGE_TO_PDF_REQUEST.
                Intent intent = new Intent(this, PictureActivity.class);
                startActivityForResult(intent, Constant.EXTRA_ADD_IMAGE_TO_PDF_REQUEST);
                break;
            case submit:
                mDocView.setMode(MuPDFReaderView.Mode.Viewing);
                gongdanSaveAndExit();
                break;
            default:
                break;
        }
    }

    private void int2State(int code) {
        // Maps a saved ordinal back to its enum constant.
        state = State.values()[code];
    }

    private void initReadView() {
        // Reader subclass that logs page moves as 1-based numbers, for example 1 / 3 for the first
        // of three pages.
        mDocView = new MuPDFReaderView(this) {
            @Override
            protected void onMoveToChild(int i) {
                // Without an open document there is no page count, so the move is not passed on.
                if (core == null)
                    return;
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
                // Any hit other than an annotation clears the annotation selection on the
                // displayed page.
                switch (item) {
                    case Annotation:
                        break;
                    default:
                        MuPDFView pageView = (MuPDFView) mDocView.getDisplayedView();
                        if (pageView != null) {
                            pageView.deselectAnnotation();
                        }

                }
            }
        };
    }

    /**
     * A null path returns null without touching core. Otherwise core is replaced, and any failure
     * is logged and leaves core null, which makes refreshPDFView show the error dialog.
     */
    public MuPDFCore openFile(String path) {
        if (path == null) {
            return null;
        }

        pdfDocPath = path;
        KLog.d("Trying to open " + path);
        try {
            core = new MuPDFCore(MainActivity.this, path);
        } catch (Throwable e) {
            System.out.println(e);
            KLog.e("打开pdf失败 原因: " + e.getMessage());
            core = null;
        }
        return core;
    }

    /**
     * Destroys the old native document before reopening pdfDocPath. If opening fails, a dialog
     * whose confirm calls forceExit is shown. On success the reader view is rebuilt and bound to a
     * screen-sized adapter, and display starts at page 0, so the previous scroll position is not
     * kept.
     */
    private void refreshPDFView() {
        if (core == null) {
            core = openFile(pdfDocPath);
        } else {
            core.onDestroy();
            core = openFile(pdfDocPath);
        }

        if (core == null) {

            UniversalDialog2 dialog2 = new UniversalDialog2();
            dialog2.setMainMessage(getString(R.string.open_failed));
            dialog2.setConfirmText("确定");
            dialog2.setCallback(new UniversalDialog2.CallbackAdapter() {
                @Override
                public void onOKClick() {
                    super.onOKClick();
                    MainActivity.this.forceExit(null);
                }
            });
            dialog2.show(getSupportFragmentManager(), "无法打开pdf");
            return;
        }

        mPdfReaderViewContainer.removeAllViews();
        initReadView();

        mPdfReaderViewContainer.addView(mDocView);

        if (core != null) {

            // The count is cached only once. With a 3-page merge, a later photo or remark refresh
            // leaves pages at 3, and compZip uses that original count.
            if (firstShowPdf) {
                pages = core.countPages();
                if (pages > 0) {
                    firstShowPdf = false;
                }
            }

            int width = CommonUtil.getScreenWidth(this);
            int height = CommonUtil.getScreenHeight(this);
            final MuPDFPagePruneAdapter muPDFAdapter = new MuPDFPagePruneAdapter(this, core, width, height);
            mDocView.setAdapter(muPDFAdapter);
            mDocView.resetupChildren();

            //  Now create the views for the first time
            int currentPage = 0;
            mDocView.setDisplayedViewIndex(currentPage);

            // Runs on every successful refresh after the view is bound, and records the current
            // path in MyApp.pdfTmpName.
            PictureUtils.encryptPdf(pdfDocPath);
            MyApp.getInstance().pdfTmpName = pdfDocPath;
        }
    }

    /**
     * Cleared by the first refresh whose document has at least one page.
     */
    private boolean firstShowPdf = true;

    private void initData() {

        // The loading dialog cannot be cancelled while the app initializes.
        showLoading("正在初始化数据，请稍候...", false, false);

        AppInitializer appinitializer = new AppInitializer(getApplicationContext(), getResources().getAssets());
        appinitializer.initApp(new Runnable() {
            @Override
            public void run() {
                // The initializer callback is re-posted to the main looper, and skipped if the
                // activity is finishing.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }

                        dismissLoading();

                        //初始化工单数据源
                        MyApp.getInstance().gongDanBean = new GongDanBean(businessIntent);

                        pdfFileData = new PDFFileData();
                        String today = StringUtils.dateToString(new Date(), "yyyy-MM-dd");
                        pdfFileData.setAcceptDate(today);
                        pdfFileData.setBusId(MyApp.getInstance().gongDanBean.bussinessIdArr);
                        pdfFileData.setBusinessContext(MyApp.getInstance().gongDanBean.bussinessContextArr);
                        pdfFileData.setCustomerName(MyApp.getInstance().gongDanBean.customerName);
                        pdfFileData.setMobile(MyApp.getInstance().gongDanBean.mobile);
                        pdfFileData.setImageId(MyApp.getInstance().gongDanBean.imageSystemIdArr);

                        // Without a network only a toast is shown; no template is loaded and
                        // nothing retries.
                        if (!SystemTool.checkNet(MyApp.getInstance())) {
                            showToast("网络错误,请检查你的网络");
                        } else {
                            //模板查询
                            areaCode = MyApp.getInstance().gongDanBean.areaCode;
                            mobile = MyApp.getInstance().gongDanBean.mobile;
                            brand = MyApp.getInstance().gongDanBean.brand;
                            bussinessTypes = MyApp.getInstance().gongDanBean.bussinessTypeArr;

                            if (isMissArg) {
                            }
                            templateQueryAndDown(areaCode, mobile, brand, bussinessTypes);

                        }


                    }
                });
            }
        });

    }

    //模板查询
    private void templateQueryAndDown(final String areaCode,
                                      final String mobile,
                                      final String brand,
                                      final String bussinessTypes) {
        // Issues a GET with action templateQuery and the four arguments as query parameters.
        showLoading("正在查询模板数据", true, true);

        String url = Constant.gongDanWebSite + "gongdanservice";
        ParamBuilder builder = new ParamBuilder();
        builder.addParam("action", "templateQuery")
                .addParam("areaCode", areaCode)
                .addParam("mobile", mobile)
                .addParam("brand", brand)
                .addParam("bussinessTypes", bussinessTypes);
        url = builder.buildGetUrl(url);

        OKHttpUtils.asyncGet(url, new AbsDataCallback<TemplateJsonEntity>() {

            @Override
            public void onSuccess(TemplateJsonEntity data) {

                // On a non-null reply it replaces pdfs and resets pdfCount. An empty template list
                // starts no download, so no PDF is shown.
                if (data != null) {

                    if (isFinishing()) {
                        return;
                    }

                    dismissLoading();

                    showToast("模板查询成功");

                    pdfs.clear();
                    pdfs.addAll(data.getPdf());

                    // Reset before downPdf so the counter does not carry over from a previous
                    // query.
                    pdfCount = 0;

                    if (!pdfs.isEmpty()) {
                        downPdf(pdfs);
                    }

                }
            }

            @Override
            public void onFailure(String reason, Throwable e) {

                if (isFinishing()) {
                    return;
                }

                dismissLoading();

                UniversalDialog2 universalDialog2 = new UniversalDialog2();
                universalDialog2.setNegativeText("取消");
                universalDialog2.setConfirmText("重试");
                universalDialog2.setMainMessage("模板查询失败");
                String subMsg = reason + " " + e.getCause();

                if (!TextUtils.isEmpty(subMsg)) {
                    universalDialog2.setSubMessage(subMsg);
                }

                // Retry reissues the query with the same captured arguments; cancel leaves through
                // forceExit.
                universalDialog2.setCallback(new UniversalDialog2.CallbackAdapter() {
                    @Override
                    public void onOKClick() {
                        //查询重试
                        templateQueryAndDown(areaCode, mobile, brand, bussinessTypes);
                    }

                    @Override
                    public void onCancelClick() {
                        forceExit(null);
                    }
                });
                universalDialog2.show(getSupportFragmentManager(), "模板查询失败");
            }
        });

    }


    /**
     * A zero-length template file is deleted, so an empty file left by a failed download is
     * fetched again. A template is queued only when its file is absent and both its id and name
     * are non-empty.
     */
    private void downPdf(List<TemplateJsonEntity.Pdf> pdfs) {

        String destFileDir = workDirHelper.getTemplatesDir().getAbsolutePath();

        List<TemplateJsonEntity.Pdf> needDownloadPdfs = new ArrayList<>();

        for (TemplateJsonEntity.Pdf pdf : pdfs) {
            String pdfId = pdf.getPdfId();
            String destFileName = pdf.getPdfName();

            File pdfTemplate = pdfExists(pdf);

            if (pdfTemplate.length() == 0) {
                pdfTemplate.delete();
            }

            Log.d(TAG, "原判断模板是否在: " + pdfTemplate.exists() + " 模板id: " + pdfId + "模板名称: " + destFileName + " 模板存放目录: " + destFileDir);
            //模板文件不存在时下载
            if (!pdfTemplate.exists() && !TextUtils.isEmpty(pdfId) && !TextUtils.isEmpty(destFileName)) {
                needDownloadPdfs.add(pdf);
            }
        }

        if (!needDownloadPdfs.isEmpty()) {
            // The total is set before any request starts, so the counter knows how many results to
            // wait for.
            pdfCount = needDownloadPdfs.size();
            dismissLoading();
            showLoading("正在下载模板", true, true);

            for (TemplateJsonEntity.Pdf pdf : needDownloadPdfs) {
                String pdfId = pdf.getPdfId();
                String destFileName = pdf.getPdfName();
                downloadPdf(pdfId, destFileName);
            }

        } else {
            // When nothing needs downloading, one success message is sent while pdfCount is 0;
            // successCount becomes 1, which is at least 0, so handleOfFinal(true) runs at once.
            Message message = new Message();
            message.what = Constant.DOWNLOAD_PDF_SUCCESS;
            pdfDownCountDown.sendMessage(message);
        }
    }

    /**
     * One GET with action templateDown per template, saved under its name in the templates
     * directory. Each completion becomes exactly one success or fail message, and progress is
     * ignored.
     */
    private void downloadPdf(String pdfId, final String saveName) {
        String url = Constant.gongDanWebSite + "gongdanservice";
        ParamBuilder build = new ParamBuilder();
        build.addParam("action", "templateDown").addParam("pdfId", pdfId);
        url = build.buildGetUrl(url);
        String destDir = workDirHelper.getTemplatesDir().getAbsolutePath();

        OKHttpUtils.download(url, saveName, destDir, new ProgressListener() {
            @Override
            public void onComplete(boolean success, String savePath) {
                Log.e(TAG, "下载pdf结束回调成功？" + success);

                // A new Message is sent through the handler, so counting happens on the main
                // looper even if the callback runs elsewhere.
                Message message = new Message();
                message.what = Constant.DOWNLOAD_PDF_SUCCESS;
                if (!success) {
                    message.what = Constant.DOWNLOAD_PDF_FAIL;
                }

                pdfDownCountDown.sendMessage(message);

            }

            @Override
            public void onPublishProgress(long total, long progress) {
            }
        });

    }

    /**
     * 判断PDF 模板文件是否存在
     *
     * @param pdf
     * @return
     */
    private File pdfExists(TemplateJsonEntity.Pdf pdf) {
        // Only builds the expected path in the templates directory; callers check exists() or
        // length() themselves.
        File pdfFile = new File(WorkDirHelper.getInstance().getTemplatesDir(), pdf.getPdfName());
        return pdfFile;
    }

    //下载PDf的记录
    private int getPdfCount() {
        return pdfCount;
    }

    //计数
    public static class PdfDownCountDown extends Handler {

        private int successCount = 0;

        private int downFinish = 0;

        WeakReference<MainActivity> weakReference;

        public PdfDownCountDown(MainActivity target) {
            weakReference = new WeakReference<MainActivity>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Both counters are reset after a decision, so the next download pass starts from
            // zero.
            synchronized (PdfDownCountDown.class) {
                switch (msg.what) {
                    case Constant.DOWNLOAD_PDF_SUCCESS:
                        successCount++;
                        break;
                }
                downFinish++;

                MainActivity target = weakReference.get();

                // If the activity is gone, the counters keep their increments and no final step
                // runs.
                if (target == null) {
                    return;
                }

                if (successCount >= target.getPdfCount()) {
                    successCount = 0;
                    downFinish = 0;
                    target.handleOfFinal(true);
                } else if (downFinish >= target.getPdfCount()) {
                    successCount = 0;
                    downFinish = 0;
                    target.handleOfFinal(false);
                }
            }

        }
    }

    //操作流程状态
    private static enum State {
        none,
        annotation,
        sign,
        takePhoto,
        submit
    }

    //下载结束的最终处理
    private void handleOfFinal(boolean isSuccess) {
        if (!isSuccess) {
            showToast("部份模板文件下载失败");
        }

        showLoading("正在处理pdf", false, false);

        // Fill and merge run off the main thread; the reopen is posted back. If merging produced
        // no file, pdfDocPath stays as it was, and on first load that is null, so the open-failed
        // dialog appears.
        new Thread() {

            @Override
            public void run() {

                mergePdf(fillData(pdfs));

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }

                        dismissLoading();

                        refreshPDFView();
                    }
                });
            }
        }.start();

    }

     /**
      * Fills each template with pdfFileData through PDFFileMaker.makeFile. Any exception logs and
      * drops that entry, so the output can be shorter than pdfs; on null or empty input it is
      * empty.
      */
     private List<File> fillData(List<TemplateJsonEntity.Pdf> pdfs) {
        List<File> output = new ArrayList<>();

        PDFFileMaker maker = new PDFFileMaker();
        if (pdfs == null || pdfs.isEmpty()) {
            return output;
        }

        for (TemplateJsonEntity.Pdf pdf : pdfs) {

            File pdfTemplate = pdfExists(pdf);

            try {
                File filledFile = maker.makeFile(pdfTemplate.getAbsolutePath(), pdf, pdfFileData);
                output.add(filledFile);
            } catch (Exception e) {
                Log.e(TAG, "模板填充数据异常", e);
                e.printStackTrace();
            }
        }

        return output;

    }


    //模板pdf文件合成
    private boolean mergePdf(List<File> templates) {
        boolean mergeIsSuccess = true;
        PDFFileMaker pdf = new PDFFileMaker();
        if (templates == null || templates.size() <= 0) {
            return mergeIsSuccess;
        }
        try {
            File pdfPath = new File(workDirHelper.getTmpDir(), "dzgd.pdf");
            String[] strings = new String[templates.size()];
            for (int i = 0; i < templates.size(); i++) {
                strings[i] = templates.get(i).getAbsolutePath();
            }

            pdf.templateMerge(strings, pdfPath.getAbsolutePath());
            Log.d(TAG, "合成PDF文件完成...," + pdfPath.getAbsolutePath());
            // Written on the worker thread; refreshPDFView reads it only after the handler post.
            pdfDocPath = pdfPath.getAbsolutePath();

            for (String string : strings) {
                FileUtils.deleteFile(string);
            }

        } catch (Exception e) {
            mergeIsSuccess = false;
            Log.e(MainActivity.class.getName(), "模板合并异常");
            e.printStackTrace();
        }

        return mergeIsSuccess;
    }

    private void showSignDialog() {

        // A null bitmap only shows a toast. Otherwise addSignature runs on a worker thread, and
        // its result is stored in gongDanBean.isSign, which submit requires; on success the PDF is
        // reopened to show the signature.
        PainterDialog signDialog = new PainterDialog();

        signDialog.setCallback(new PainterDialog.CallbackAdapter() {
            @Override
            public void onFinish(final Bitmap signatureBitmap) {
                super.onFinish(signatureBitmap);
                if (signatureBitmap == null) {
                    showToast("签名图片无效");
                    return;
                }
                showLoading("正在签名", false, false);
                new Thread() {
                    @Override
                    public void run() {
                        final boolean success = PDFFileMaker.addSignature(workDirHelper, signatureBitmap);
                        MyApp.getInstance().gongDanBean.isSign = success;

                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                if (isFinishing()) {
                                    return;
                                }

                                dismissLoading();

                                if (success) {
                                    showToast("签名成功");

                                    refreshPDFView();
                                } else {
                                    showToast("签名失败，请重试");
                                }

                            }
                        });
                    }
                }.start();
            }
        });

        signDialog.show(getSupportFragmentManager(), "signDialog");
    }


    private void gongdanSaveAndExit() {
        // Submitting needs both isSign and isPic. When a digital signature is required but
        // isDigitalSign is still false, only a dialog is shown and nothing is stamped.
        if (MyApp.getInstance().gongDanBean.isSign && MyApp.getInstance().gongDanBean.isPic) {
            //判断是否需要数字签名
            if (MyApp.getInstance().gongDanBean.isNeedDigital && !MyApp.getInstance().gongDanBean.isDigitalSign) {
                UniversalDialog2 dialog2 = new UniversalDialog2();
                dialog2.setMainMessage("系统尚未完成电子签名，请接入UKEY并点击[盖章]完成!");
                dialog2.setConfirmText("确定");
                dialog2.show(getSupportFragmentManager(), "检查数字签名");
                return;
            }

            isStamping = true;
            showLoading("正在盖章", true, true);
            // Stamps on a worker thread and stores the result in isStamp. On success the stamped
            // PDF is reopened and then packaged; a failure only shows a toast so the user can
            // submit again.
            new Thread() {

                @Override
                public void run() {
                    final boolean isStamped = StampHelper.stamp();
                    MyApp.getInstance().gongDanBean.isStamp = isStamped;

                    isStamping = false;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }

                            dismissLoading();

                            if (!isStamped) {
                                showToast("盖章失败，请重试");
                            } else {
                                refreshPDFView();
                                compZip();
                            }
                        }
                    });

                }
            }.start();
        } else {
            UniversalDialog2 dialog2 = new UniversalDialog2();
            dialog2.setMainMessage("系统尚未进行拍照或签名，不允许提交!");
            dialog2.setConfirmText("确定");
            dialog2.show(getSupportFragmentManager(), "检查拍照或签名");
        }
    }

    /**
     * 打包工单并上传
     */
    private void compZip() {
        showLoading("正在打包工单", false);

        new Thread() {

            @Override
            public void run() {
                // With pages still 0, the count is taken from the open document.
                if (pages <= 0) {
                    pages = core.countPages();
                }
                // The email copy covers at most one page per template; with 5 pages and 2
                // templates, only 2 pages are passed on.
                final int pageCount = Math.min(pages, pdfs.size());

                //邮箱提醒单独出来
                final List<String> retainFileNames = new ArrayList<>();

                final GongDanBean bean = MyApp.getInstance().gongDanBean;
                final boolean isSuccess;
                // When the bean has an email, a copy without photos is written to the temp
                // directory. Its file name is passed to saveZip as a file to retain.
                if (!TextUtils.isEmpty(bean.getEmail())) {
                    String emailPdfPath = workDirHelper.getTmpDir().getAbsolutePath() + File.separator + "email.pdf";
                    File file = new File(emailPdfPath);
                    PDFFileMaker.createNoPhotoPdf(MainActivity.this.pdfDocPath, pageCount, emailPdfPath);
                    retainFileNames.add(file.getName());
                }

                // The bill row is written only after the zip has been saved.
                isSuccess = ZipHelper.saveZip(MyApp.getInstance().gongDanBean, retainFileNames);
                if (isSuccess) {
                    insertBill();
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }

                        dismissLoading();

                        if (!isSuccess) {
                            showToast("打包数据失败,请重试");
                        } else {
                            // Re-entering after a failed upload replaces the previous dialog
                            // instead of stacking another.
                            if (uploadDialog != null && uploadDialog.getShowsDialog()) {
                                uploadDialog.dismiss();
                            }

                            uploadDialog = new UploadDialog();
                            uploadDialog.setMainMessage("正在上传");
                            uploadDialog.setFileName(MyApp.getInstance().gongDanBean.outZipName + "");
                            uploadDialog.setCancelable(false);
                            uploadDialog.setCallback(new UploadDialog.CallbackAdapter() {

                                @Override
                                public void onOKClick(int uploadFlag) {
                                    Bundle bundle = new Bundle();
                                    String id = StringUtils.trimToEmpty(MyApp.getInstance().gongDanBean.bussinessIdArr);
                                    bundle.putString("businessId", id);
                                    bundle.putString("isSucceed", "" + uploadFlag);
                                    bundle.putString("PdfUrl", MyApp.getInstance().gongDanBean.workorderurl + MyApp.getInstance().gongDanBean.gongdanname);

                                    // 1 表示上传成功
                                    if (uploadFlag != Constant.UPLOAD_ZIP_SUCCESS) {
                                        showToast("工单已转入离线发送！");
                                    }

                                    forceExit(bundle);
                                }
                            });
                            uploadDialog.show(MainActivity.this.getSupportFragmentManager(), "上传对话框");
                            //启动上传

                            NotifyUpload notifyUpload = new NotifyUpload();
                            notifyUpload.setFileName(MyApp.getInstance().gongDanBean.outZipName);
                            EventBus.getDefault().post(notifyUpload);

                            pdfDownCountDown.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    EventBus.getDefault().post(new NotifyUpload());
                                }
                            }, 2_000L);

                            pdfDownCountDown.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    EventBus.getDefault().post(new NotifyUpload());
                                }
                            }, 3_500L);

                        }
                    }
                });
            }
        }.start();

    }

    private void showEmailDialog() {
        EditEmailDialog editEmailDialog = new EditEmailDialog();

        // Prefilled with the current recipient. An empty entry still clears postto and shows a
        // cancel toast.
        editEmailDialog.setEmail(MyApp.getInstance().gongDanBean.postto);

        editEmailDialog.setCallback(new EditEmailDialog.CallbackAdapter() {
            @Override
            public void onOKClick(String email) {
                super.onOKClick(email);
                if (TextUtils.isEmpty(email)) {
                    showToast("取消邮件提醒");
                }

                MyApp.getInstance().gongDanBean.postto = email;
            }
        });
        editEmailDialog.show(getSupportFragmentManager(), "邮件提醒");
    }

    private void showRemarkDialog() {
        RemarkDialog remarkDialog = new RemarkDialog();

        // The last remark is kept in MyApp so reopening the dialog shows it.
        remarkDialog.setContent(MyApp.getInstance().remarkContent);

        remarkDialog.setCallback(new RemarkDialog.CallbackAdapter() {
            @Override
            public void onFinish(String content) {
                super.onFinish(content);
                addTextToPdf(content);
            }
        });
        remarkDialog.show(getSupportFragmentManager(), "备注");
    }

    /**
     * Records the packaged order with the fixed code 2, the current time and the zip name. A
     * database error is only logged and does not fail the packaging step.
     */
    private void insertBill() {
        try {
            GongDanBean bean = MyApp.getInstance().gongDanBean;
            int code = 2;
            BillInfo billRecord = new BillInfo(null, bean.bussinessIdArr, "" + bean.customerName, code, new Date(), bean.outZipName);
            BillTable.save(MyApp.getInstance().getContentResolver(), billRecord);
        } catch (Exception e) {
            Log.e(TAG, "写入数据库失败", e);
        }
    }

    /**
     * 添加备注
     *
     * @param remark
     */
    private void addTextToPdf(String remark) {
        // The remark is stored before the empty check, so even an empty remark replaces the saved
        // one. An empty remark only shows a toast and leaves the PDF untouched.
        MyApp.getInstance().remarkContent = remark;

        if (TextUtils.isEmpty(remark)) {
            Toast.makeText(MainActivity.this, "备注内容为空!", Toast.LENGTH_LONG).show();
            return;
        }

        PDFFileMaker pdf = new PDFFileMaker();
        // Works on dzgd.pdf in the temp directory, not on the current pdfDocPath. The file from
        // addRemarks is renamed over dzgd.pdf, pdfDocPath is pointed there, and the PDF is
        // reopened.
        File pdfPath = new File(workDirHelper.getTmpDir(), "dzgd.pdf");
        try {
            String content = "备注:" + remark;
            File file = pdf.addRemarks(pdfPath.getAbsolutePath(), content);
            Log.d(getClass().getName(), "追加备注完成! 内容为: " + content);

            pdfDocPath = workDirHelper.getTmpDir().getAbsolutePath() + File.separator + "dzgd.pdf";
            file.renameTo(new File(pdfDocPath));
            refreshPDFView();
        } catch (Exception e) {
            Log.e(getClass().getName(), "追加备注异常!");
            e.printStackTrace();
            Toast.makeText(MainActivity.this, "追加备注失败!", Toast.LENGTH_LONG).show();
        }


    }


    /**
     * Refuses edits once the order is read-only, showing a toast and returning false.
     */
    private boolean hasPermission() {
        if (MyApp.getInstance().gongDanBean.isReadonly) {
            Toast.makeText(this, "已经完成数字签章或电子签名，工单不允许修改", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public void forceExit(final Bundle data) {
        // The flag is tested and set under one lock, so of two near-simultaneous exits, such as
        // the upload dialog and the upload event, only the first proceeds.
        synchronized (MuPDFActivity.class) {
            if (exiting) {
                return;
            }
            exiting = true;
        }

        showLoading("正在退出", false, false);

        // Bitmaps are released on the main thread before the worker runs; pending document changes
        // are then saved and core is destroyed off the UI thread.
        if (mDocView != null)
            mDocView.applyToChildren(new ReaderView.ViewMapper() {
                public void applyToView(View view) {
                    ((MuPDFView) view).releaseBitmaps();
                }
            });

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
                        getIntent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        // With a bundle carrying businessId, its values are copied, and ImageUrl
                        // reuses the PdfUrl value. Otherwise every field is empty and isSucceed is
                        // 0. Both paths return result code 200.
                        if (data != null && data.getString("businessId") != null) {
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
                        setResult(200, intent);
                        finish();
                        exiting = false;
                    }
                });
            }
        }.start();
    }


    //事件

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onEventMainThread(UploadModel event) {

        // Ignores progress events. A finished event whose file name contains this order's zip name
        // maps SUCCESS to UPLOAD_ZIP_SUCCESS and anything else to UPLOAD_ZIP_CHANGE_TO_OFFLINE,
        // then exits. Any exception, such as a missing name, is swallowed.
        try {
            UploadModel.State uploadState = event.getState();

            if (uploadState == UploadModel.State.UPLOADING) {
                return;
            }

            if (event.getFileName().contains(MyApp.getInstance().gongDanBean.outZipName)) {
                int uploadFlag = Constant.UPLOAD_ZIP_CHANGE_TO_OFFLINE;
                if (uploadState == UploadModel.State.SUCCESS) {
                    uploadFlag = Constant.UPLOAD_ZIP_SUCCESS;
                }

                Bundle bundle = new Bundle();
                String id = StringUtils.trimToEmpty(MyApp.getInstance().gongDanBean.bussinessIdArr);
                bundle.putString("businessId", id);
                bundle.putString("isSucceed", "" + uploadFlag);
                bundle.putString("PdfUrl", MyApp.getInstance().gongDanBean.workorderurl + MyApp.getInstance().gongDanBean.gongdanname);

                // A non-success result means the order moved to offline sending, and the toast
                // says so before exit.
                if (uploadFlag != Constant.UPLOAD_ZIP_SUCCESS) {
                    showToast("工单已转入离线发送！");
                } else {
                    showToast("工单上传成功！");
                }
                forceExit(bundle);
            }
        } catch (Exception e) {
        }
    }
}
