/*
 * Shows a progress dialog for uploading one named file and closes it when an upload event reports
 * that file as finished or failed. Setters put the title, main message, file name, button text and
 * callback into the arguments Bundle, getExtraParams copies them into fields, and initComponents
 * fills the views and wires the single OK button. While the view exists the dialog listens on the
 * default EventBus for UploadModel events, which drive the progress bar and the main message. The
 * OK button dismisses the dialog and passes uploadFlag to the callback.
 */
package com.evledex.dzfs.ui.view;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evledex.dzfs.R;
import com.evledex.dzfs.entity.UploadModel;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

/**************************************************************
 * 上传进度Dialog
 * 包含显示字符串的标题TitleMessage、主要信息MainMessage和上传进度条
 * 包含用户选择的回调CallbackAdapter
 **************************************************************/

public class UploadDialog extends BaseDialogFragment {

    private String mTitle;
    private String mMainMsg;

    /**
     * Matched against event file names with contains(); the empty default matches every name.
     */
    private String fileName = "";

    private String mConfirmText;

    private CallbackAdapter mCallback;

    private TextView mTvTitle;
    private TextView mTvMainMsg;

    private ProgressBar progressBar;

    private Button mBtnOK;        // 确定按钮

    /**
     * Passed unchanged to the callback on OK; no code here changes it.
     */
    private int uploadFlag = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paired with the unregister in onDestroyView, so upload events reach this dialog only
        // while its view exists.
        EventBus.getDefault().register(this);
        mContentView = inflater.inflate(R.layout.upload_dialog, container, false);
        return mContentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 不允许点击空白部位取消Dialog
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);

            // 设置背景透明度
            Window window = dialog.getWindow();
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.3f;
            window.setAttributes(params);
        }
    }


    @Override
    protected void getExtraParams() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            mTitle = bundle.getString("title");
            mMainMsg = bundle.getString("mainMsg");
            // Falls back to "" when no file name was set, so the dialog reacts to every upload.
            fileName = bundle.getString("fileName","");
            if (bundle.getString("ConfirmText") != null) {
                mConfirmText = bundle.getString("ConfirmText");
            }

            try {
                Parcelable callbackParcelable = bundle.getParcelable("callback");
                if (callbackParcelable != null && callbackParcelable instanceof CallbackAdapter) {
                    mCallback = (CallbackAdapter) callbackParcelable;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The callback is stored only in the arguments, so a recreated dialog gets it back through
     * getExtraParams.
     */
    @Override
    protected void initComponents(View view) {
        mTvTitle = view.findViewById(R.id.universal_dialog_tvTitle);
        if (!TextUtils.isEmpty(mTitle)) {
            mTvTitle.setText(mTitle);
        }

        mTvMainMsg = view.findViewById(R.id.universal_dialog_tvMainMsg);
        if (!TextUtils.isEmpty(mMainMsg)) {
            mTvMainMsg.setText(mMainMsg);
        }


        mBtnOK = view.findViewById(R.id.universal_dialog_btnOK);

        // Dismisses first, then calls the callback if one was set.
        mBtnOK.setOnClickListener(new View.OnClickListener() {     //确定
            @Override
            public void onClick(View v) {
                UploadDialog.this.dismiss();
                if (mCallback != null) {
                    mCallback.onOKClick(uploadFlag);
                }
            }
        });

        // Without a confirm text the button keeps its layout text and stays visible.
        if (!TextUtils.isEmpty(mConfirmText)) {
            mBtnOK.setText(mConfirmText);
        }

        progressBar = view.findViewById(R.id.upload_progressBar);

    }


    /**
     * Reuses the existing arguments Bundle so that each setter keeps the values stored by earlier
     * setters.
     */
    private Bundle buildBundle() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }
        return bundle;
    }

    /**
     * Each setter writes into the arguments, which take effect only when getExtraParams reads
     * them.
     */
    public void setCallback(CallbackAdapter callback) {
        Bundle bundle = buildBundle();
        bundle.putParcelable("callback", callback);
        setArguments(bundle);
    }

    public void setTitle(String title) {
        Bundle bundle = buildBundle();
        bundle.putString("title", title);
        setArguments(bundle);
    }

    public void setMainMessage(String mainMsg) {
        Bundle bundle = buildBundle();
        bundle.putString("mainMsg", mainMsg);
        setArguments(bundle);
    }

    public void setFileName(String fileName){
        Bundle bundle = buildBundle();
        bundle.putString("fileName", fileName);
        setArguments(bundle);
    }

    public void setConfirmText(String confirmText) {
        Bundle bundle = buildBundle();
        bundle.putString("ConfirmText", confirmText);
        setArguments(bundle);
    }

    //    文件上传时 监听
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onEventMainThread(UploadModel event) {
        // Any exception, such as one from a null name in the event, is printed and the event is
        // ignored. The dialog closes even after the activity saved its state.
        try {

            UploadModel.State flag = event.getState();
            String uploadName = event.getFileName();
            // With fileName "a.txt", a SUCCESS or FAIL event for "a.txt" closes the dialog, while
            // a SUCCESS event for "b.txt" falls through to the progress update below.
            if (flag == UploadModel.State.SUCCESS && (uploadName.contains(fileName))) {
                dismissAllowingStateLoss();
            } else if ((flag == UploadModel.State.FAIL && (uploadName.contains(fileName)))) {
                dismissAllowingStateLoss();
            } else {

                // Any other event, including one for a different file, sets the bar to that
                // event's progress.
                progressBar.setProgress(event.getProgress());
            }

            // Runs even after a dismiss above and chooses the message by whether the event is
            // about this file.
            if (uploadName.contains(""+fileName)) {
                mTvMainMsg.setText("正在上传当前工单");
            }else {
                mTvMainMsg.setText("请稍候，即将上传当前工单");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        // Not wrapped, so an exception from unregistering propagates to the caller.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }


    /**
     * Empty default callback that can be put in a Bundle; writeToParcel writes nothing, so a
     * parcelled copy is a plain CallbackAdapter.
     */
    public static class CallbackAdapter implements Callback, Parcelable {

        public static final Creator<CallbackAdapter> CREATOR = new Creator<CallbackAdapter>() {

            @Override
            public CallbackAdapter createFromParcel(Parcel source) {
                return new CallbackAdapter();
            }

            @Override
            public CallbackAdapter[] newArray(int size) {
                return new CallbackAdapter[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }

        @Override
        public void onOKClick(int uploadFlag) {

        }

    }


    /**
     * Single action, receiving the dialog's uploadFlag when OK is pressed.
     */
    public interface Callback {
        void onOKClick(int uploadFlag);
    }
}
