/*
 * Runs the signing screen that shows a PDF work order and exchanges it with a PC, either as a
 * server over USB or as a client over WiFi, depending on the app's configured mode. processLogic
 * picks and starts the I/O manager, and its event callbacks feed handlerData and sent. Those
 * callbacks swap in received PDFs, show the wait page and reset the UI. The bottom arrows and top
 * tabs step the shared state field through annotation, sign, photo and submit; doAction runs the
 * step. Submission is gated by flags that the PC's packets and send results set. Every outgoing
 * packet uses one session key.
 */
package com.evledex.dzfs.ui.fragment;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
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
import com.evledex.dzfs.broadcastReceiver.USBDetectReceiver;
import com.evledex.dzfs.common.AppInitializer;
import com.evledex.dzfs.common.Constant;
import com.evledex.dzfs.common.WorkDirHelper;
import com.evledex.dzfs.common.utils.BitmapUtil;
import com.evledex.dzfs.common.utils.CommonUtil;
import com.evledex.dzfs.common.utils.PictureUtils;
import com.evledex.dzfs.common.utils.SystemTool;
import com.evledex.dzfs.communication.io.client.CIoManagerImpl;
import com.evledex.dzfs.communication.io.client.event.ClientIoEvent;
import com.evledex.dzfs.communication.io.client.session.ClientSession;
import com.evledex.dzfs.communication.io.server.AbsIoManager;
import com.evledex.dzfs.communication.io.server.DecoderImpl;
import com.evledex.dzfs.communication.io.server.EncoderImpl;
import com.evledex.dzfs.communication.io.server.IoManagerImpl;
import com.evledex.dzfs.communication.io.server.event.IoEvent;
import com.evledex.dzfs.communication.io.server.session.Session;
import com.evledex.dzfs.communication.protocol.DataBody;
import com.evledex.dzfs.communication.protocol.EmailPacket;
import com.evledex.dzfs.communication.protocol.ExtPdfPacket;
import com.evledex.dzfs.communication.protocol.Head;
import com.evledex.dzfs.communication.protocol.ImageBody;
import com.evledex.dzfs.communication.protocol.Packet;
import com.evledex.dzfs.communication.protocol.PdfBody;
import com.evledex.dzfs.communication.protocol.PdfPacket;
import com.evledex.dzfs.communication.protocol.PhotoPacket;
import com.evledex.dzfs.communication.protocol.RemarkPacket;
import com.evledex.dzfs.communication.protocol.ResponsePdfPacket;
import com.evledex.dzfs.communication.protocol.SavePacket;
import com.evledex.dzfs.communication.protocol.SignPacket;
import com.evledex.dzfs.communication.utils.ParseHelper;
import com.evledex.dzfs.entity.PDFFileData;
import com.evledex.dzfs.entity.USBState;
import com.evledex.dzfs.ui.activity.ModeActivity;
import com.evledex.dzfs.ui.activity.PDFActivity;
import com.evledex.dzfs.ui.activity.PictureActivity;
import com.evledex.dzfs.ui.view.BaseDialogFragment;
import com.evledex.dzfs.ui.view.EditEmailDialog;
import com.evledex.dzfs.ui.view.PainterDialog;
import com.evledex.dzfs.ui.view.RemarkDialog;
import com.evledex.dzfs.ui.view.UniversalDialog2;
import com.socks.library.KLog;
import com.socks.library.L;
import com.tencent.bugly.beta.Beta;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Back presses arrive through doBack, which asks before leaving rather than closing at once.
 */
public class LocalPdfFragment extends BaseFragment implements BaseFragment.OnBackPressedListener {
    private static final String TAG = "LocalPdfFragment";
    /**
     * Every send uses this key, and in WiFi mode connect2Server opens the session under it, so the
     * sends and the connection must agree on it.
     */
    private static final String sessionKey = "PC_session";
    /**
     * Static, so it outlives this fragment; a new instance compares the mode read in onCreate
     * against the one kept from an earlier instance to notice a mode change.
     */
    private static Integer previousMode = null;
    /**
     * The ordinal is saved in onSaveInstanceState and restored by int2State, so reordering these
     * constants would restore the wrong step after recreation.
     */
    private enum State {
        none, annotation, sign, takePhoto, submit
    }

    private PDFFileData pdfFileData;

    private WorkDirHelper workDirHelper;

    private TextView tvPost;
    private TextView tvAnnotation;
    private TextView tvSign;
    private TextView tvTakePhoto;
    private TextView tvSetup;
    private View mActionToolbar;
    private View mActionBottomBar;
    private ImageView ivPrevious;
    private ImageView ivNext;
    /**
     * Current workflow step; refreshUIWithState and doAction both read it, so change it before
     * calling them.
     */
    private State state = State.none;
    /**
     * True while no step has been taken on the current document; it keeps the next arrow visible
     * in state none, and the first next press treats the state as annotation.
     */
    private boolean isFirst = true;
    private Button btnRemark;
    private Button btnEmail;
    private MuPDFCore core;
    /**
     * Marks that a signature was drawn in the current sign step, so checkShowSign does not reopen
     * the signing dialog after rotation; it is saved across recreation.
     */
    private boolean isTempSign = false;
    private FrameLayout mPdfReaderViewContainer;
    private MuPDFReaderView mDocView;
    private TextView tvPageNumber;
    /**
     * Path of the document on screen; refreshPDFView reopens whatever it holds, so set it before
     * calling that method.
     */
    private String pdfDocPath;
    /**
     * 连接模式
     */
    private int mode;
    /**
     * Bound to the looper of the thread that builds the fragment; I/O and worker threads post back
     * through it to touch views.
     */
    private Handler handler = new Handler(Looper.myLooper());
    /**
     * needPhoto and needSign come from the PC's extended PDF packet, while isSign and isTakePhoto
     * record what was done; gongdanSaveAndExit compares them before saving.
     */
    private boolean needPhoto = false;
    private boolean needSign = true;
    private boolean isSign = false;
    private boolean isTakePhoto = false;


    /**
     * Stays null when no mode is configured, since processLogic returns before creating it.
     */
    private AbsIoManager<Packet> absIoManager;
    /**
     * Counts WiFi reconnect attempts since the last success; onConnectSuccess and the retry button
     * set it back to zero.
     */
    private int reConnectCount = 0;
    private USBDetectReceiver usbDetectReceiver;
    private ImageButton ivbReturn;
    private View waitView;
    private TextView tvConnectTip;
    private TextView tvWait;
    private String email;
    private View mAnnotationView;
    private TextView tvLine;
    private TextView tvRectangle;
    private TextView tvDelete;
    private TextView tvUndo;
    private TextView tvSave;
    /**
     * Last remark typed, offered again in the remark dialog; resetUI clears it for a new document.
     */
    private String remarkContent = "";
    /**
     * Page to show after refreshPDFView rebuilds the reader; onMoveToChild and
     * onConfigurationChanged keep it current, and resetUI sets it to 0.
     */
    private int index = 0;
    /**
     * Guards forceExit so a second call while the first is saving and finishing does nothing.
     */
    private boolean exiting;
    /**
     * Set when the PC rejects service; reconnectionCondition then shows the failure dialog instead
     * of retrying, until the retry button clears it.
     */
    private boolean isReject;
    /**
     * Held from a rotation until one second later, when the reader settles.
     */
    private Lock changeLock = new ReentrantLock();

    @Override
    public void doBack() {
        // Confirming calls forceExit with no data, so the activity result carries an empty
        // business id and isSucceed "0".
        UniversalDialog2 dialog2 = new UniversalDialog2();
        dialog2.setMainMessage("退出电签吗?");
        dialog2.setNegativeText("取消");
        dialog2.setConfirmText("确定");
        dialog2.setCallback(new UniversalDialog2.CallbackAdapter() {
            @Override
            public void onOKClick() {
                super.onOKClick();
                //退出
                forceExit(null);
            }
        });
        dialog2.show(getFragmentManager(), "退出");

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Subscribes to the event bus before anything else so USB state events reach
        // onEventMainThread; onDestroy unsubscribes.
        workDirHelper = WorkDirHelper.init(MyApp.getInstance());
        EventBus.getDefault().register(this);
        mode = MyApp.getInstance().getMode();
        // Set only when no earlier instance stored a mode, so later instances keep the old value
        // for checkChangeMode to compare.
        if (previousMode == null)
            previousMode = mode;
        // After recreation the step and the signature mark are restored, and isFirst is cleared so
        // the next arrow follows the restored step.
        if (null != savedInstanceState) {
            int code = savedInstanceState.getInt("state");
            isTempSign = savedInstanceState.getBoolean("isTempSign", false);
            int2State(code);
            isFirst = false;
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only runs once a document is open; the reader view itself exists from initUIComponent
        // onward.
        if (pdfDocPath != null) {
            changeLock.lock();
            // The page is read before refreshPDFView, which rebuilds the reader and jumps back to
            // index.
            index = mDocView.getDisplayedViewIndex();
            boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
            refreshPDFView();
            mDocView.setIsLandscape(isLandscape);
            mDocView.refresh(false);
            hideOptionsUi(isLandscape, false);
            setPageNumberMargin(isLandscape);
            // Both the settle call and the unlock run on the handler's thread one second later,
            // after the new layout is in place.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mDocView!=null)
                    mDocView.postSettle();
                    changeLock.unlock();
                }
            },1000);
            // If the user was on the sign step, the signing dialog is dismissed and reopened in
            // the new orientation, unless a signature was already drawn.
            checkShowSign();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The app-wide isLocal flag is set on every resume, not only the first.
        MyApp.getInstance().isLocal = true;
        // Developer-option checks and the mode-change check run on each resume so changes made in
        // system settings or the mode screen show up on return.
        checkDevOptions();

        checkChangeMode();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The step is saved as its ordinal; onCreate turns it back with int2State.
        outState.putInt("state", state.ordinal());
        outState.putBoolean("isTempSign", isTempSign);
    }

    @Override
    protected int initContentView() {
        return R.layout.local_pdf_fragment;
    }

    @Override
    protected void initUIComponent() {
        mPdfReaderViewContainer = findView(R.id.pdf_reader_view_container);
        mActionToolbar = findView(R.id.action_toolbar);
        mActionBottomBar = findView(R.id.bottom_bar);
        tvAnnotation = findView(R.id.tvAnnotation);
        tvSign = findView(R.id.tvSign);
        tvTakePhoto = findView(R.id.tvTakePhoto);
        tvPost = findView(R.id.tvSubmit);
        tvSetup = findView(R.id.tvSetup);

        ivPrevious = findView(R.id.ivPrevious);
        ivNext = findView(R.id.ivNext);
        btnRemark = findView(R.id.btnRemark);
        btnEmail = findView(R.id.btnEmail);
        tvPageNumber = findView(R.id.pageNumber);
        // The page counter stays hidden until the reader reports its first page in onMoveToChild.
        tvPageNumber.setVisibility(View.INVISIBLE);

        mAnnotationView = findView(R.id.item_annotation_view_root);
        tvLine = findView(R.id.tvLine);
        tvRectangle = findView(R.id.tvRectangle);
        tvDelete = findView(R.id.tvDelete);
        tvUndo = findView(R.id.tvUndo);
        tvSave = findView(R.id.tvSave);

        // The reader view built here is not yet attached; refreshPDFView replaces and attaches it
        // once a document opens.
        initReadView();
        // WiFi mode inflates its own wait layout; every other mode, including an unconfigured one,
        // uses the USB layout. Both must contain the tip and wait text views read below.
        if (mode == Constant.WIFI_MODE) {
            ViewStub viewStub = findView(R.id.wifiWaitViewStub);
            waitView = viewStub.inflate();
        } else {
            ViewStub viewStub = findView(R.id.usbWaitViewStub);
            waitView = viewStub.inflate();
        }
        tvConnectTip = waitView.findViewById(R.id.tvConnectTip);
        tvWait = waitView.findViewById(R.id.tvWaitTip);
        // The four action tabs stay hidden until a connection or USB event shows them.
        setupActionVisible(false);
    }

    @Override
    protected void processLogic() {
        // Asks the upgrade library to check for a new app version.
        Beta.checkUpgrade();
        if (mode == Constant.USB_MODE) {
            registerUSBReceiver();
        }
        refreshUIWithState();
        mAnnotationView.setVisibility(View.INVISIBLE);
        // Keeps the screen on while this fragment's activity is shown.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initData();
        // Received files are written under the work directory's receive folder; ParseHelper holds
        // this path statically.
        ParseHelper.receiveDir = workDirHelper.getRecDir().getAbsolutePath();
        //初始化协议处理
        L.f(TAG, "连接模式：" + mode);
        // In USB mode the device listens as a server for the PC; in WiFi mode it connects out to
        // the PC as a client.
        if (mode == Constant.USB_MODE) {
            //服务器工作
            absIoManager = IoManagerImpl.init();
            absIoManager.setIoSessionImpl(Session.class);
        } else if (mode == Constant.WIFI_MODE) {
            //客户端工作
            absIoManager = CIoManagerImpl.init();
            absIoManager.setIoSessionImpl(ClientSession.class);
        } else {
            // No mode chosen yet: checkChangeMode opens the configuration in onResume.
            return;
        }
        // The codec is set before work() starts the manager.
        absIoManager.setDecoder(new DecoderImpl());
        absIoManager.setEncoder(new EncoderImpl());
        absIoManager.work();
        // The first WiFi connection is made here; later ones come from reconnection().
        if (mode == Constant.WIFI_MODE) {
            String address = MyApp.getInstance().getServerAddress();
            absIoManager.connect2Server(sessionKey, address, Constant.SERVER_PORT);
        }
    }


    @Override
    protected void setListener() {
        tvSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visible wait view means no work order is loaded, so the tab only shows a hint.
                if (waitView.getVisibility() == View.VISIBLE) {
                    showToast("请先发工单");
                } else {
                    // A new sign step starts without a drawn signature, so a rotation during it
                    // reopens the dialog.
                    isTempSign = false;
                    state = State.sign;
                    refreshUIWithState();
                    doAction();
                }
            }
        });
        tvTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (waitView.getVisibility() == View.VISIBLE) {
                    showToast("请先发工单");
                } else {
                    state = State.takePhoto;
                    refreshUIWithState();
                    doAction();
                }
            }
        });
        tvAnnotation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (waitView.getVisibility() == View.VISIBLE) {
                    showToast("请先发工单");
                } else {
                    state = State.annotation;
                    refreshUIWithState();
                    doAction();
                }
            }
        });
        tvLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Line and rectangle both switch the reader to drawing mode; they differ only in
                // the shape type set on the view.
                tvLine.setSelected(true);
                tvRectangle.setSelected(false);
                mDocView.setDType(PageView.DrawType.LINE);
                mDocView.setMode(MuPDFReaderView.Mode.Drawing);
            }
        });
        tvRectangle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvRectangle.setSelected(true);
                tvLine.setSelected(false);
                mDocView.setDType(PageView.DrawType.RECTANGLE);
                mDocView.setMode(MuPDFReaderView.Mode.Drawing);
            }
        });
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes every annotation on the page shown, not just the selected one.
                tvLine.setSelected(false);
                tvRectangle.setSelected(false);
                MuPDFView pageView = (MuPDFView) mDocView.getDisplayedView();
                pageView.deleteAllAnnotation();
            }
        });
        tvUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undoes the last stroke on the displayed page only.
                MuPDFView pageView = (MuPDFView) mDocView.getDisplayedView();
                pageView.undoDraw();
            }
        });
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvLine.setSelected(false);
                tvRectangle.setSelected(false);
                MuPDFView pageView = (MuPDFView) mDocView.getDisplayedView();
                // Leaves drawing mode before saving so no new strokes land during the save.
                mDocView.setMode(MuPDFReaderView.Mode.Viewing);
                showLoading("正在保存", false, false);
                // saveDraw calls back when the page is written; the document is then reopened to
                // show the saved marks and sent to the PC.
                pageView.saveDraw(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        refreshPDFView();
                        sendPdf2Pc();
                    }
                });
            }
        });
        ivPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back one state; see change2PreviousState for the mapping.
                change2PreviousState(state);
                refreshUIWithState();
                doAction();
            }
        });
        ivNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the first press the state is forced to annotation and then advanced, so from
                // none the first press goes straight to sign and opens the signing dialog.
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
                if (waitView.getVisibility() == View.VISIBLE) {
                    showToast("请先发工单");
                } else {
                    // The submit tab runs the same checks as the submit step before sending the
                    // save command.
                    gongdanSaveAndExit();
                }
            }
        });
        tvSetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfig();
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
                showRemarkDialog();
            }
        });
        // Reads the mode from the app again; USB mode attaches the server listener, and other
        // modes attach the client listener only if processLogic created a manager.
        if (MyApp.getInstance().getMode() == Constant.USB_MODE) {
            //服务器监听
            absIoManager.addEventListener(ServerIoEvent);
        } else if (absIoManager != null) {
            //连接监听
            absIoManager.addEventListener(ClientIOEvent);
        }
    }

    @Override
    protected void getExtraParams() {
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the picture screen started by the photo step or by a take-photo command from the
        // PC.
        if (requestCode == Constant.EXTRA_ADD_IMAGE_TO_PDF_REQUEST) {
            switch (resultCode) {
                case Constant.EXTRA_ADD_IMAGE_TO_PDF:
                    // A non-empty output path replaces the shown document; it is reloaded by the
                    // result check below.
                    String path = data.getStringExtra("extra_pdf_output_path");
                    if (!TextUtils.isEmpty(path)) {
                        pdfDocPath = path;
                    } else {
                        Toast.makeText(getActivity(), "添加照片出错", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case Constant.EXTRA_SEND_IMAGE_TO_PC:
                    // Records whether the picture screen reports the photo as sent;
                    // gongdanSaveAndExit checks this when a photo is needed.
                    isTakePhoto = data.getBooleanExtra("extra_send_photo_success", false);
                    break;
                default:
                    break;
            }
            // The email button appears after a photo round only while a workflow step is active.
            if (state != State.none) {
                btnEmail.setVisibility(View.VISIBLE);
            }
        }
        // This check is separate from the request code, so any result with this code reloads the
        // document.
        if (resultCode == Constant.EXTRA_ADD_IMAGE_TO_PDF) {
            refreshPDFView();
        }
    }

    @Override
    public void onDestroy() {
        // The document core is released before the I/O manager shuts down, and both listeners are
        // removed so no late callback reaches a destroyed fragment.
        if (core != null)
            core.onDestroy();
        core = null;
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception ex) {
        }
        if (absIoManager != null) {
            absIoManager.removeEventListener(ServerIoEvent);
            absIoManager.removeEventListener(ClientIOEvent);
            absIoManager.shutdown();
        }
        // Drops any pending reconnect so it cannot fire after destruction.
        handler.removeCallbacks(ReconnectionTask);
        unregisterUSBReceiver();
        super.onDestroy();
    }

    /**
     * The bottom arrows and the top tabs are always refreshed together from the same state.
     */
    private void refreshUIWithState() {
        refreshBottomActionBarUI(state);
        refreshActionBar(state);
    }

    /**
     * Sets the arrow icons and the remark and email buttons for each step; the submit state hits
     * the default branch and leaves them as they were.
     */
    private void refreshBottomActionBarUI(State state) {
        switch (state) {
            case none:
                ivPrevious.setImageResource(0);
                ivNext.setImageResource(0);

                ivPrevious.setVisibility(View.INVISIBLE);
                ivNext.setVisibility(View.INVISIBLE);

                if (isFirst) {
                    // In state none only a first document shows the next arrow; otherwise both
                    // arrows stay hidden.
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
                ivNext.setImageResource(R.mipmap.done);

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
     * Tabs light up cumulatively: sign also marks annotation, and the photo step marks both
     * earlier tabs. The drawing toolbar shows only in the annotation step.
     */
    private void refreshActionBar(State state) {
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
                // Entering annotation clears the line and rectangle choice; drawing mode starts
                // only when one of them is tapped.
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
     * Back mapping: annotation or none goes to none, sign goes to annotation, and photo or submit
     * both return to sign.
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
     * Forward mapping: none, annotation, sign, photo, submit; submit has no next step and stays.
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
     * Each step first puts the reader back in viewing mode, ending any drawing; then sign opens
     * the pad, the photo step opens the picture screen, and submit runs the submit checks.
     */
    private void doAction() {
        switch (state) {
            case none:
                mDocView.setMode(MuPDFReaderView.Mode.Viewing);
                break;
            case annotation:
                mDocView.setMode(MuPDFReaderView.Mode.Viewing);
                break;
            case sign: {
                mDocView.setMode(MuPDFReaderView.Mode.Viewing);
                showSignDialog();
                break;
            }
            case takePhoto:
                mDocView.setMode(MuPDFReaderView.Mode.Viewing);
                Intent intent = new Intent(getActivity(), PictureActivity.class);
                intent.putExtra("is_show_tack_face", false);
                // The result comes back to onActivityResult under this request code.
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

    /**
     * The code must be a valid ordinal of State; anything else throws
     * ArrayIndexOutOfBoundsException.
     */
    private void int2State(int code) {
        state = State.values()[code];
    }

    private void initReadView() {
        // Each call builds a new reader, replacing the field; the old view must be removed from
        // the container first, as refreshPDFView does.
        mDocView = new MuPDFReaderView(getActivity()) {
            @Override
            protected void onMoveToChild(int i) {
                if (core == null)
                    return;
                tvPageNumber.setVisibility(View.VISIBLE);
                // Pages are shown from 1, so the first of 12 pages appears as 1 / 12, while index
                // keeps 0.
                tvPageNumber.setText(String.format("%d / %d", i + 1, core.countPages()));
                index = i;
                KLog.d(TAG,String.format("%d / %d", i + 1, core.countPages()));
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

            // Tapping anything that is not an annotation clears the selection on the page shown.
            @Override
            protected void onHit(Hit item) {
                switch (item) {
                    case Annotation:
                        break;
                    default:
                        MuPDFView pageView = (MuPDFView) mDocView.getDisplayedView();
                        if (pageView != null)
                            pageView.deselectAnnotation();
                        break;
                }
            }
        };
    }

    public MuPDFCore openFile(String path) {
        // A null path returns null without touching core or pdfDocPath.
        if (path == null) {
            return null;
        }
        // The path is stored even if opening fails, so a later refresh tries the same file again.
        pdfDocPath = path;
        KLog.d("Trying to open " + path);
        try {
            core = new MuPDFCore(getActivity(), path);
        } catch (Throwable e) {
            System.out.println(e);
            KLog.e("打开pdf失败 原因: " + e.getMessage());
            core = null;
        }

        return core;
    }

    /**
     * 把当前显示的PDF 取消绑定释放内存 重新打开并绑定到新的文档上
     */
    private void refreshPDFView() {
        // Page bitmaps of the old reader are released before the core that drew them is destroyed.
        if (mDocView != null) {
            mDocView.applyToChildren(new ReaderView.ViewMapper() {
                @Override
                public void applyToView(View view) {
                    ((MuPDFView) view).releaseBitmaps();
                }
            });
        }
        // An open core is destroyed before the file is reopened, so the old and new documents are
        // never held together.
        if (core == null) {
            core = openFile(pdfDocPath);
        } else {
            core.onDestroy();
            core = openFile(pdfDocPath);
        }
        // When the document cannot be opened, the only button on the dialog exits the screen.
        if (core == null) {
            UniversalDialog2 dialog2 = new UniversalDialog2();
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
            // The container holds just the reader; it is emptied and a new reader is added, which
            // resets its mode and scroll.
            mPdfReaderViewContainer.removeAllViews();
            initReadView();
            mPdfReaderViewContainer.addView(mDocView);
            if (core != null) {
                int width = CommonUtil.getScreenWidth(getContext());
                int height = CommonUtil.getScreenHeight(getContext());
                // Pages are laid out for the full screen size read at this moment, so a rotation
                // needs a fresh refresh.
                MuPDFPagePruneAdapter muPDFPageAdapter = new MuPDFPagePruneAdapter(getActivity(), core, width, height);
                mDocView.setAdapter(muPDFPageAdapter);
                mDocView.resetupChildren();
                // Returns to the page saved in index; resetUI sets it to 0 for a new document.
                mDocView.setDisplayedViewIndex(index);
                PictureUtils.encryptPdf(pdfDocPath);
            }
        }
    }

    private void initData() {
        //初始化数据
        showLoading("正在初始化数据，请稍候...", false, false);
        // The initializer runs with the app's assets; its callback may come on another thread, so
        // UI work is posted to the handler.
        AppInitializer appinitializer = new AppInitializer(MyApp.getInstance(), getResources().getAssets());
        appinitializer.initApp(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may be gone when initialization ends, so the loading view
                        // is touched only while the activity is alive.
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            dismissLoading();
                            // WiFi mode checks the network at this point and only warns; the
                            // connect attempt in processLogic runs regardless.
                            if (mode == Constant.WIFI_MODE && !SystemTool.checkNet(MyApp.getInstance())) {
                                showToast("网络错误,请检查你的网络");
                            }
                        }
                    }
                });
            }
        });
    }

    private void showSignDialog() {
        PainterDialog signDialog = new PainterDialog();
        signDialog.setBackgroundColorTransparent(false);
        // The pad opens in the current orientation and can ask for landscape through
        // change2Landscape.
        signDialog.setIsLandscape(checkOrientation());
        signDialog.setCallback(new PainterDialog.CallbackAdapter() {
            @Override
            public void onFinish(final Bitmap signatureBitmap) {
                super.onFinish(signatureBitmap);
                // A null bitmap means nothing was captured; the step stays on sign.
                if (null == signatureBitmap) {
                    showToast("签名图片无效");
                } else {
                    // isTempSign only marks that a signature was captured. isSign becomes true
                    // only when sent reports a successful SignPacket.
                    isTempSign = true;
                    showLoading("正在处理签名", false, false);
                    // The image is written and sent on a worker thread; its failure path posts
                    // back to the handler to update views.
                    new Thread() {
                        @Override
                        public void run() {
                            String signImage = workDirHelper.getTmpDir().getAbsolutePath() + File.separator + "sign.png";
                            File signImageFile = new File(signImage);
                            // An older sign.png is removed first, so the exists check below
                            // reflects this write only.
                            if (signImageFile.exists()) {
                                signImageFile.delete();
                            }
                            try {
                                BitmapUtil.bitmapToFile(signatureBitmap, signImage);
                            } catch (Exception e) {
                                Log.e(TAG, "保存签名图片文件失败", e);
                                // A failed write clears isTempSign, so a rotation will reopen the
                                // pad.
                                isTempSign = false;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissLoading();
                                        showToast("保存签名图片失败");
                                    }
                                });
                                return;
                            }
                            if (signImageFile.exists()) {
                                PhotoPacket photoPacket = new SignPacket();
                                ImageBody imageBody = new ImageBody();
                                imageBody.setFileType(DataBody.FileType.imageSign);
                                imageBody.setDataFile(signImageFile);
                                photoPacket.addFile(imageBody);
                                // The head holds the packet size, so it is built only after the
                                // image body is added.
                                photoPacket.setHead(PhotoPacket.genHead(PhotoPacket.getPacketSize(photoPacket)));
                                //发送给PC端
                                absIoManager.send(sessionKey, photoPacket);
                            }
                        }
                    }.start();
                }
            }

            @Override
            public void change2Landscape() {
                super.change2Landscape();
                //切换为横屏
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            @Override
            public void onDismiss() {
                super.onDismiss();
                // When the pad closes in landscape, orientation goes back to unspecified so the
                // device can rotate again.
                if (checkOrientation())
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        });
        signDialog.show(getFragmentManager(), "signDialog");
    }

    private void gongdanSaveAndExit() {
        // Signing is checked before photo. needSign starts true and needPhoto false, until a 1003
        // packet overrides both. Passing the checks only sends a SavePacket; the 301 reply does
        // the reset.
        if (needSign && !isSign) {
            UniversalDialog2 dialog2 = new UniversalDialog2();
            dialog2.setMainMessage("系统尚未签名，不允许提交!");
            dialog2.setConfirmText("确定");
            dialog2.show(getFragmentManager(), "检查签名");
            return;
        } else if (needPhoto && !isTakePhoto) {
            UniversalDialog2 dialog2 = new UniversalDialog2();
            dialog2.setMainMessage("系统尚未拍照，不允许提交!");
            dialog2.setConfirmText("确定");
            dialog2.show(getFragmentManager(), "检查拍照");
            return;
        }
        sendSave2Pc();
    }

    private void showEmailDialog() {
        // The dialog opens with the last value entered, kept in the email field.
        EditEmailDialog editEmailDialog = new EditEmailDialog();
        editEmailDialog.setEmail(email);
        editEmailDialog.setCallback(new EditEmailDialog.CallbackAdapter() {
            @Override
            public void onOKClick(String email) {
                super.onOKClick(email);
                // An empty entry clears the email on the PC by sending an empty string.
                if (TextUtils.isEmpty(email)) {
                    showToast("取消邮件提醒");
                }
                LocalPdfFragment.this.email = email;
                if (TextUtils.isEmpty(email)) {
                    sendEmail2Pc("");
                } else {
                    // A non-empty entry is sent with a fixed mail domain appended, so typing a
                    // name alone is enough.
                    sendEmail2Pc(email + "@139.com");
                }
            }
        });
        editEmailDialog.show(getFragmentManager(), "邮件提醒");
    }

    private void showRemarkDialog() {
        RemarkDialog remarkDialog = new RemarkDialog();
        // The dialog opens with the last remark, so editing it resends the whole text.
        remarkDialog.setContent(remarkContent);
        remarkDialog.setCallback(new RemarkDialog.CallbackAdapter() {
            @Override
            public void onFinish(String content) {
                super.onFinish(content);
                remarkContent = content;
                sendRemark2Pc(content);
            }
        });
        remarkDialog.show(getFragmentManager(), "备注");
    }

    /**
     * 退出文件
     * @param data
     * businessId String 业务工单号
     * isSucceed String 是否提交了
     * PdfUrl String 提交后的pdf或者图片路径
     */
    public void forceExit(final Bundle data) {
        // The check and set happen under one lock so two exit paths, such as the back dialog and
        // an open error, cannot both run the exit.
        synchronized (MuPDFActivity.class) {
            if (exiting)
                return;
            exiting = true;
        }
        showLoading("正在退出", false, false);
        // Bitmaps are released on the main thread before the worker thread destroys the core.
        if (mDocView != null) {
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
                    // Unsaved annotation changes are written into the file before the core is
                    // released.
                    if (core.hasChanges()) {
                        core.save();
                    }
                    core.onDestroy();
                }
                core = null;
                // Finishing the activity and setting its result must run on the handler's thread,
                // after the save completes.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();

                        Intent intent = new Intent();
                        getActivity().getIntent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // With a business id the supplied values are passed on; otherwise every
                        // field is empty and isSucceed is "0".
                        if (data != null && data.getString("businessId") != null) {
                            intent.putExtra("businessId", data.getString("businessId"));
                            intent.putExtra("isSucceed", data.getString("isSucceed") + "");
                            intent.putExtra("PdfUrl", data.getString("PdfUrl") + "");
                            intent.putExtra("ImageUrl", data.getString("PdfUrl") + "");
                        } else {
                            intent.putExtra("businessId", "");
                            intent.putExtra("isSucceed", "0");
                            intent.putExtra("PdfUrl", "");
                            intent.putExtra("ImageUrl", "");
                        }
                        // The caller receives result code 200 whichever branch ran.
                        getActivity().setResult(200, intent);
                        getActivity().finish();
                        // Cleared after finishing so a repeated exit in a reused fragment is not
                        // blocked.
                        exiting = false;
                    }
                });
            }
        }.start();
    }

    /**
     * 把改动后的PDF传给PC端
     */
    private void sendPdf2Pc() {
        // The loading view stays until sent() or a PC reply dismisses it.
        showLoading("发送PDF", true);
        PdfPacket pdfPacket = new PdfPacket();
        PdfBody pdfBody = new PdfBody();
        pdfBody.setFileType(DataBody.FileType.pdf);
        // The file at pdfDocPath is sent, so it must already hold the saved annotations.
        pdfBody.setDataFile(pdfDocPath);
        pdfPacket.setPdfFile(pdfBody);
        pdfPacket.setHead(PdfPacket.genHead(pdfPacket));
        absIoManager.send(sessionKey, pdfPacket);
    }

    /**
     * 把输入的邮件发送给PC端
     *
     * @param email
     */
    private void sendEmail2Pc(String email) {
        showLoading("Email", true);
        EmailPacket emailPacket = new EmailPacket();
        // An empty string is still sent as a packet.
        emailPacket.setEmail(email);
        emailPacket.setHead(EmailPacket.genHead(emailPacket));
        absIoManager.send(sessionKey, emailPacket);
    }

    /**
     * 把输入的备注发送给PC端
     *
     * @param remark
     */
    private void sendRemark2Pc(String remark) {
        showLoading("备注", true);
        // Line breaks become CRLF for the PC side, so a\nb is sent as a\r\nb.
        String newRemark = remark.replace("\n", "\r\n");
        RemarkPacket remarkPacket = new RemarkPacket();
        remarkPacket.setRemark(newRemark);
        remarkPacket.setHead(RemarkPacket.genHead(remarkPacket));
        absIoManager.send(sessionKey, remarkPacket);
    }

    /**
     * 发送保存命令给PC端
     */
    private void sendSave2Pc() {
        showLoading("保存", true);
        SavePacket savePacket = new SavePacket();
        // The save command has no body, so its head takes no packet.
        savePacket.setHead(SavePacket.genHead());
        absIoManager.send(sessionKey, savePacket);
    }

    /**
     * USB模式 需要监听USB的连接状态
     */
    private void registerUSBReceiver() {
        // A receiver this fragment registered before is dropped, so it is never registered twice.
        unregisterUSBReceiver();
        usbDetectReceiver = new USBDetectReceiver();
        IntentFilter filter = new IntentFilter();
        // Listens for the system broadcast of USB connection state; the receiver then reports it
        // on the event bus to onEventMainThread.
        filter.addAction("android.hardware.usb.action.USB_STATE");
        getContext().registerReceiver(usbDetectReceiver, filter);
    }

    private void unregisterUSBReceiver() {
        try {
            // The field is not cleared after unregistering, so a later call tries again and the
            // error is caught and logged here.
            if (usbDetectReceiver != null)
                getContext().unregisterReceiver(usbDetectReceiver);
        } catch (Throwable ex) {
            Log.e(TAG, "unregisterUSBReceiver error", ex);
        }

    }

    /**
     * Server-side callbacks used in USB mode; onSent and onReceiveData share the handlers used by
     * the client callbacks.
     */
    IoEvent ServerIoEvent = new IoEvent<Packet>() {
        @Override
        public void onAcceptClient() {
            Log.d(TAG, "接受了一个连接");
            // A new PC connection starts a fresh order: nothing signed or photographed, signature
            // required, photo not required. The reset runs even if the activity is gone.
            isSign = false;
            isTakePhoto = false;
            needPhoto = false;
            needSign = true;
            if (getActivity() == null || getActivity().isFinishing())
                return;
            showToast("已建立连接");
            // After resetUI hides the wait view, it is shown again with the connected tip and the
            // tabs enabled.
            resetUI();
            tvConnectTip.setText("USB已连接");
            tvWait.setVisibility(View.VISIBLE);
            setupActionVisible(true);
            waitView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onClientLostConnect() {
            Log.e(TAG, "客户端掉线了");
            if (getActivity() == null || getActivity().isFinishing())
                return;
            showToast("连接已断开，请重新发工单");
            // Losing the PC resets the step and hides the tabs, so nothing can be sent until it
            // reconnects.
            resetUI();
            setupActionVisible(false);
            waitView.setVisibility(View.VISIBLE);
            tvConnectTip.setText("PC端已掉线");
            tvWait.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onSent(Packet data, boolean success) {
            sent(data, success);
        }

        @Override
        public void onReceiveData(Packet data) {
            handlerData(data);
        }
    };

    /**
     * Client-side callbacks used in WiFi mode; the accept and client-lost callbacks only apply to
     * the server and do nothing here.
     */
    ClientIoEvent ClientIOEvent = new ClientIoEvent<Packet>() {
        @Override
        public void onConnectSuccess() {
            Log.e(TAG, "连接PC成功");
            if (getActivity() == null || getActivity().isFinishing())
                return;
            dismissLoading();
            // A successful connection zeroes the retry count and cancels a pending retry.
            reConnectCount = 0;
            handler.removeCallbacks(ReconnectionTask);
            showToast("已连接到PC");
            tvConnectTip.setText("已连接到PC");
            tvWait.setVisibility(View.VISIBLE);
            tvWait.setText("等待前台发送工单");
            setupActionVisible(true);
        }

        @Override
        public void onConnectFail(String reason) {
            Log.e(TAG, "连接PC失败 " + reason);
            if (getActivity() == null || getActivity().isFinishing())
                return;
            showToast("连接PC失败");
            tvConnectTip.setText("未连接到PC");
            tvWait.setVisibility(View.INVISIBLE);
            // A failed attempt either schedules another retry or shows the failure dialog.
            reconnectionCondition();
        }

        @Override
        public void onLostConnect() {
            Log.e(TAG, "与PC连接断开");
            if (getActivity() == null || getActivity().isFinishing())
                return;
            showToast("与PC连接断开");
            resetUI();
            setupActionVisible(false);
            waitView.setVisibility(View.VISIBLE);
            tvConnectTip.setText("未连接到PC");
            tvWait.setVisibility(View.INVISIBLE);
            // A dropped connection goes through the same retry rules as a failed connect.
            reconnectionCondition();
        }

        @Override
        public void onSent(Packet data, boolean success) {
            sent(data, success);
        }

        @Override
        public void onReceiveData(Packet data) {
            handlerData(data);
        }

        @Override
        public void onAcceptClient() {

        }

        @Override
        public void onClientLostConnect() {

        }
    };


    /**
     * Runs on the main thread. Events are ignored outside USB mode; either USB state resets the
     * step and shows the wait view, and only a connected state shows the tabs.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onEventMainThread(USBState usbState) {
        try {
            if (getActivity() == null || getActivity().isFinishing())
                return;
            if (mode == Constant.USB_MODE) {
                if (usbState.connected) {
                    resetUI();
                    tvConnectTip.setText("USB已连接");
                    tvWait.setVisibility(View.VISIBLE);
                    showToast("USB已连接");
                    setupActionVisible(true);
                    waitView.setVisibility(View.VISIBLE);
                } else {
                    resetUI();
                    tvConnectTip.setText("USB未连接");
                    tvWait.setVisibility(View.VISIBLE);
                    showToast("USB未连接");
                    setupActionVisible(false);
                    waitView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "onEventMainThread --->USBState error", ex);
        }

    }

    /**
     * Results arrive for every packet sent; the loading view is dismissed for all of them, but
     * state changes only for a sign packet.
     */
    private void sent(Packet data, boolean success) {
        Log.e(TAG, "发送数据：" + data + "成功:" + success);
        if (!success) {
            Log.e(TAG, "发送失败" + data);
        } else {
            Log.d(TAG, "发送成功" + data);
        }
        if (getActivity() == null || getActivity().isFinishing())
            return;
        dismissLoading();
        if (success) {
            if (data instanceof SignPacket) {
                showToast("发送签名成功");
                // Only a successful sign packet sets isSign; the PDF, email, remark and save
                // packets wait for the PC's reply packet instead.
                isSign = success;
            }
        } else {
            if (data instanceof SignPacket) {
                showToast("发送签名失败");
            } else if (data instanceof PdfPacket) {
                showToast("发送PDF失败");
            }
        }
    }

    private void handlerData(Packet data) {
        Log.d(TAG, "收到数据包" + data.toString());
        if (getActivity() == null || getActivity().isFinishing())
            return;
        // Type 1000 packets carry control codes. 1002 and 1003 carry a PDF to show, and only 1003
        // also changes needPhoto and needSign. Other types are ignored.
        Head head = data.getHead();
        if (head.type == Head.COMMAND_TYPE) {
            dismissLoading();
            switch (data.getControlType()) {
                // The PC announces a work order; the device answers with a ready reply before the
                // PDF arrives.
                case Packet.COMMAND_CONTROL_WAIT:
                    ResponsePdfPacket responsePdfPacket = new ResponsePdfPacket();
                    responsePdfPacket.setHead(ResponsePdfPacket.genHead());
                    absIoManager.send(sessionKey, responsePdfPacket);
                    showToast("准备接收工单");
                    break;
                case Packet.COMMAND_CONTROL_RESPONSE_EXT_PDF:
                    showToast("发送PDF成功");
                    break;
                case Packet.COMMAND_CONTROL_RESPONSE_REMARK:
                    showToast("处理备注信息成功");
                    break;
                case Packet.COMMAND_CONTROL_RESPONSE_EMAIL:
                    showToast("处理邮件信息成功");
                    break;
                // After the save reply the waiting template is shown and the wait view asks the
                // user to finish the order on the PC.
                case Packet.COMMAND_CONTROL_RESPONSE_SAVE_PDF: {
                    //显示提交成功
                    showToast("处理提交成功");
                    //重置一些状态
                    resetUI();
                    //电签页面显示待机页
                    pdfDocPath = workDirHelper.getTemplatesDir().getAbsolutePath() + File.separator + "wait.pdf";
                    refreshPDFView();
                    tvWait.setText("请在PC端完成业务工单保存并提交");
                    waitView.setVisibility(View.VISIBLE);
                }
                break;
                // The finish reply shows the waiting template and brings PDFActivity back to the
                // top, reusing an instance already on top.
                case Packet.COMMAND_CONTROL_RESPONSE_FINISH: {
                    resetUI();
                    //电签页面显示待机页
                    pdfDocPath = workDirHelper.getTemplatesDir().getAbsolutePath() + File.separator + "wait.pdf";
                    refreshPDFView();
                    tvWait.setText("等待前台发送工单");
                    waitView.setVisibility(View.VISIBLE);


                    Intent intent = new Intent(getActivity(), PDFActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    //FLAG_ACTIVITY_SINGLE_TOP: 如果activity已经位于任务栈的栈顶，就不再重新创建新的实例，并调用实例的 onNewIntent()方法
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
                break;
                // A rejection closes every connection and sets isReject, so the resulting
                // lost-connection callback shows the failure dialog rather than retrying.
                case Packet.COMMAND_CONTROL_RESPONSE_REJECT: {
                    //显示出错
                    showToast("收到404指令");
                    //重置一些状态
                    resetUI();
                    //电签页面显示待机页
                    pdfDocPath = workDirHelper.getTemplatesDir().getAbsolutePath() + File.separator + "wait.pdf";
                    refreshPDFView();
                    tvWait.setText("等待前台发送工单");
                    waitView.setVisibility(View.VISIBLE);
                    absIoManager.closeAllConnection();
                    isReject=true;

                    Intent intent = new Intent(getActivity(), PDFActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    //FLAG_ACTIVITY_SINGLE_TOP: 如果activity已经位于任务栈的栈顶，就不再重新创建新的实例，并调用实例的 onNewIntent()方法
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
                break;
                // The PC asks for a photo: the waiting template is shown and the picture screen
                // opens, returning to onActivityResult.
                case Packet.COMMAND_CONTROL_TAKE_PHOTO: {
                    resetUI();
                    setupActionVisible(true);
                    //电签页面显示待机页
                    pdfDocPath = workDirHelper.getTemplatesDir().getAbsolutePath() + File.separator + "wait.pdf";
                    refreshPDFView();
                    tvWait.setText("等待前台发送工单");
                    waitView.setVisibility(View.VISIBLE);
                    //跳转到拍照界面
                    Intent intent = new Intent(getActivity(), PictureActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(intent, Constant.EXTRA_ADD_IMAGE_TO_PDF_REQUEST);
                }
                break;
            }
        } else if (head.type == Head.PDF_TYPE) {
            // A plain PDF clears the signature mark but keeps the current needPhoto and needSign.
            isSign = false;
            PdfPacket pdfPacket = (PdfPacket) data;
            pdfDocPath = pdfPacket.getPdfFile().getDataFile().getAbsolutePath();
            resetUI();
            setupActionVisible(true);
            refreshPDFView();
            // isNew is true so the reader is told it is landscape when the document arrives
            // already rotated.
            hideOptionsUi(checkOrientation(),true);
            setPageNumberMargin(checkOrientation());
        } else if (head.type == Head.PDF_EXT_TYPE) {
            isSign = false;
            ExtPdfPacket pdfPacket = (ExtPdfPacket) data;
            ExtPdfPacket.Result result = ExtPdfPacket.getResult(pdfPacket);
            // The extended packet sets both requirements, for example a photo required and no
            // signature makes submit check only the photo.
            needPhoto = result.needPhoto;
            needSign = result.needSign;

            pdfDocPath = pdfPacket.getPdfFile().getDataFile().getAbsolutePath();
            resetUI();
            setupActionVisible(true);
            refreshPDFView();
            hideOptionsUi(checkOrientation(),true);
            setPageNumberMargin(checkOrientation());
        }
    }

    private void reconnectionCondition() {
        // Retries continue while the count differs from the maximum; for a maximum of 3, attempts
        // 1 to 3 run and the failure after the third opens the dialog.
        if (reConnectCount != Constant.RECONNECT_MAX && !isReject) {
            showToast("5秒后自动重连");
            handler.postDelayed(ReconnectionTask, 5 * 1000);
        } else {
            showUnable2Connect();
        }
    }

    /**
     * Runs on the handler five seconds after a failure; it does nothing once the activity is
     * finishing.
     */
    private Runnable ReconnectionTask = new Runnable() {
        @Override
        public void run() {
            if (getActivity() == null || getActivity().isFinishing())
                return;
            reconnection();
        }
    };

    private void reconnection() {
        // Each attempt raises the count before connecting; the result returns through
        // onConnectSuccess or onConnectFail.
        if (reConnectCount < Constant.RECONNECT_MAX) {
            ++reConnectCount;
            showLoading("正在重连\nIP:" + MyApp.getInstance().getServerAddress(), true, true);
            String address = MyApp.getInstance().getServerAddress();
            absIoManager.connect2Server(sessionKey, address, Constant.SERVER_PORT);
        } else {
            showUnable2Connect();
        }
    }

    private void showUnable2Connect() {
        dismissLoading();
        handler.removeCallbacks(ReconnectionTask);
        UniversalDialog2 dialog = new UniversalDialog2();
        // The dialog cannot be dismissed; the user must open settings or retry.
        dialog.setCancelable(false);
        if (isReject)
            dialog.setMainMessage("PC端拒绝服务");
        else
            dialog.setMainMessage("无法连连到PC");
        dialog.setSubMessage("IP:" + MyApp.getInstance().getServerAddress());
        dialog.setNegativeText("设置");
        dialog.setConfirmText("重试");
        dialog.setCallback(new UniversalDialog2.CallbackAdapter() {
            @Override
            public void onCancelClick() {
                super.onCancelClick();
                showConfig();
            }

            @Override
            public void onOKClick() {
                super.onOKClick();
                // Retry clears the rejection and the count, then connects at once without the
                // five-second delay.
                isReject = false;
                reConnectCount = 0;
                reconnection();
            }
        });
        dialog.show(getFragmentManager(), "无法连接");
    }

    private void resetUI() {
        // Resets the step for a new document but leaves needSign, needPhoto, isSign and
        // isTakePhoto to the packet handlers.
        index = 0;
        remarkContent = "";
        isFirst = true;
        state = State.none;
        refreshUIWithState();
        dismissDialog();
        waitView.setVisibility(View.GONE);
        // Releases any orientation lock left from signing in landscape.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    private void setupActionVisible(boolean isVisible) {
        if (isVisible) {
            tvAnnotation.setVisibility(View.VISIBLE);
            tvSign.setVisibility(View.VISIBLE);
            tvTakePhoto.setVisibility(View.VISIBLE);
            tvPost.setVisibility(View.VISIBLE);
        } else {
            tvAnnotation.setVisibility(View.INVISIBLE);
            tvSign.setVisibility(View.INVISIBLE);
            tvTakePhoto.setVisibility(View.INVISIBLE);
            tvPost.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Only the signing and remark dialogs are closed, looked up by their show tags, and only while
     * resumed.
     */
    private void dismissDialog() {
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

    private boolean checkOrientation() {
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            return true;
        else
            return false;
    }
    /**
     * @param isLandscape 是否是横屏了
     */
    private void hideOptionsUi(boolean isLandscape, boolean isNew) {
        if (isLandscape) {
            refreshUIWithState();
            mAnnotationView.setVisibility(View.INVISIBLE);
            mActionToolbar.setVisibility(View.GONE);
            mActionBottomBar.setVisibility(View.INVISIBLE);
            if (isNew && mDocView!=null)
            mDocView.setIsLandscape(true);
            dismissDialog();
            showLongToast("进入查看模式，旋转手机退出");
        } else {
            mAnnotationView.setVisibility(View.INVISIBLE);
            mActionToolbar.setVisibility(View.VISIBLE);
            mActionBottomBar.setVisibility(View.VISIBLE);
        }
    }

    private void setPageNumberMargin(boolean isLandscape) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tvPageNumber.getLayoutParams();
        if (isLandscape) {
            // The counter sits 10dp above the bottom in landscape, where the bottom bar is hidden,
            // and 38dp in portrait to clear the bar.
            lp.bottomMargin = CommonUtil.dip2px(getContext(),10);
        } else {
            lp.bottomMargin = CommonUtil.dip2px(getContext(),38);
        }
        tvPageNumber.setLayoutParams(lp);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void checkDevOptions() {
        if (mode == Constant.USB_MODE) {
            // From API 17 both the developer options switch and USB debugging are required; older
            // releases only check USB debugging.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                int selectedDebugMode = Settings.Secure.getInt(getContext().getContentResolver(),
                        Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
                int adbSetting = Settings.Secure.getInt(getContext().getContentResolver(),
                        Settings.Global.ADB_ENABLED, 0);
                boolean devIsOpen = selectedDebugMode != 0;
                boolean isEnableUSBMode = adbSetting != 0;
                // Developer options are checked first, so only one dialog appears per resume.
                if (!devIsOpen) {
                    UniversalDialog2 dialog = new UniversalDialog2();
                    dialog.setMainMessage("\"请开启\"开发者选项\"");
                    dialog.setSubMessage("目前无法使用USB传输模式");
                    dialog.setConfirmText("知道了");
                    dialog.show(getFragmentManager(), "开发选项");
                } else if (!isEnableUSBMode) {
                    UniversalDialog2 dialog = new UniversalDialog2();
                    dialog.setMainMessage("请开启\"开发者选项-USB调试\"");
                    dialog.setSubMessage("目前无法使用USB传输模式");
                    dialog.setConfirmText("知道了");
                    dialog.show(getFragmentManager(), "USB");
                }
            } else {
                int adbSetting = Settings.Secure.getInt(getContext().getContentResolver(),
                        Settings.Secure.ADB_ENABLED, 0);
                boolean isEnableUSBMode = adbSetting != 0;
                if (!isEnableUSBMode) {
                    UniversalDialog2 dialog = new UniversalDialog2();
                    dialog.setMainMessage("请开启\"开发者/开发人员选项-USB调试\"");
                    dialog.setSubMessage("目前无法使用USB传输模式");
                    dialog.setConfirmText("知道了");
                    dialog.show(getFragmentManager(), "USB");
                }
            }
        }
    }

    private void checkChangeMode() {
        // With no mode configured, the mode screen opens and this activity finishes.
        if (mode == Constant.UNCONFIG_MODE) {
            showConfig();
            getActivity().finish();
        } else if (previousMode != null && mode != previousMode) {
            if (previousMode == Constant.USB_MODE) {
                unregisterUSBReceiver();
            }
            if (mode == Constant.USB_MODE) {
                registerUSBReceiver();
            }
            previousMode = mode;
            UniversalDialog2 dialog2 = new UniversalDialog2();
            dialog2.setMainMessage("更改了连接方式");
            dialog2.setSubMessage("请到PC端设置对应的连接方式");
            dialog2.setConfirmText("知道了");
            dialog2.show(getFragmentManager(), "更改连接方式");
        }
    }

    private void showConfig() {
        Intent intent = new Intent(getActivity(), ModeActivity.class);
        startActivity(intent);
    }

    private void checkShowSign() {
        // Only the sign step reopens the pad, and only when no signature was drawn yet.
        if (state == State.sign) {
            dismissDialog();
            if (!isTempSign) {
                showSignDialog();
            }
        }
    }
}
