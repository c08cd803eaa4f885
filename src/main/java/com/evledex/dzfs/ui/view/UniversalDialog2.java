/*
 * Shows a confirmation dialog with a title, a main message, an optional sub-message and up to two
 * buttons, configured through setters that write into the fragment's arguments Bundle.
 * getExtraParams copies those arguments into fields, initComponents reads the fields to fill or
 * hide the views, and setListener wires the buttons to the stored CallbackAdapter before
 * dismissing. The callback is also written to the saved-instance state and read back in onCreate.
 * While the view exists the dialog is registered on the default EventBus, and each MessageModel
 * posted there replaces the sub-message text.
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
import android.widget.TextView;

import com.evledex.dzfs.R;
import com.evledex.dzfs.entity.MessageModel;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

/**************************************************************
 * 通用Dialog
 * 包含显示字符串的标题TitleMessage、主要信息MainMessage和次要信息SubMessage
 * 包含用户选择的回调CallbackAdapter
 **************************************************************/

public class UniversalDialog2 extends BaseDialogFragment {

    /**
     * Shared key for the callback in both the arguments Bundle and the saved-instance Bundle.
     */
    private static final String CALLBACK = "callback";
    private String mTitle;
    private String mMainMsg;
    private String mSubMsg;
    private String mNegativeText;
    private String mConfirmText;

    /**
     * Null when no callback was supplied; the button handlers then only dismiss.
     */
    private CallbackAdapter mCallback;

    private TextView mTvTitle;
    private TextView mTvMainMsg;
    private TextView mTvSubMsg;

    private Button mBtnCancel;    // 取消按钮
    private Button mBtnOK;        // 确定按钮

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the callback written by onSaveInstanceState; getExtraParams can later replace
        // it with the one from the arguments.
        if (savedInstanceState != null) {
            mCallback = (CallbackAdapter) savedInstanceState.getParcelable(CALLBACK);
        }

        // Hides the platform title bar so that only the layout's own title view shows.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registration here is paired with the unregister in onDestroyView, so MessageModel events
        // reach this dialog only while its view exists.
        EventBus.getDefault().register(this);
        mContentView = inflater.inflate(R.layout.universal_dialog2, container, false);
        return mContentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 不允许点击空白部位取消Dialog
        Dialog dialog = getDialog();
        // The dialog window is transparent so the layout's own background shows, and the content
        // behind it is dimmed by 0.3.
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


    /**
     * Copies the setter values out of the arguments into fields; initComponents then uses these
     * fields to decide what to show.
     */
    @Override
    protected void getExtraParams() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            mTitle = bundle.getString("title");
            mMainMsg = bundle.getString("mainMsg");
            mSubMsg = bundle.getString("subMsg");
            // Button texts are copied only when present, so an unset text leaves the field null
            // and initComponents hides that button.
            if (bundle.getString("ConfirmText") != null) {
                mConfirmText = bundle.getString("ConfirmText");
            }
            if (bundle.getString("NegativeText") != null) {
                mNegativeText = bundle.getString("NegativeText");
            }
            // A failure while reading the Parcelable is printed and ignored, and the existing
            // callback is kept.
            try {
                Parcelable callbackParcelable = bundle.getParcelable(CALLBACK);
                if (callbackParcelable != null && callbackParcelable instanceof CallbackAdapter) {
                    mCallback = (CallbackAdapter) callbackParcelable;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reuses the existing arguments Bundle so that each setter adds its key without dropping
     * values stored by earlier setters.
     */
    private Bundle buildBundle() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }
        return bundle;
    }

    /**
     * Each setter stores its value in the arguments, not in a field, and nothing reaches the views
     * until getExtraParams and initComponents run.
     */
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

    public void setSubMessage(String subMsg) {
        Bundle bundle = buildBundle();
        bundle.putString("subMsg", subMsg);
        setArguments(bundle);
    }

    public void setCallback(CallbackAdapter callback) {
        Bundle bundle = buildBundle();
        bundle.putParcelable(CALLBACK, callback);
        setArguments(bundle);
    }

    public void setConfirmText(String confirmText) {
        Bundle bundle = buildBundle();
        bundle.putString("ConfirmText", confirmText);
        setArguments(bundle);
    }

    public void setNegativeText(String negativeText) {
        Bundle bundle = buildBundle();
        bundle.putString("NegativeText", negativeText);
        setArguments(bundle);
    }

    /**
     * Base for callers to override only the handlers they need; the Parcelable part lets it be
     * stored in a Bundle.
     */
    public static class CallbackAdapter implements Callback, Parcelable {

        public static final Creator<CallbackAdapter> CREATOR = new Creator<CallbackAdapter>() {

            // writeToParcel writes nothing, so a callback rebuilt from a parcel is always a plain
            // CallbackAdapter whose handlers do nothing.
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
        public void onOKClick() {

        }

        @Override
        public void onCancelClick() {

        }
    }

    /**
     * When the title or main message is empty, the text already in the layout is left in place.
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

        mTvSubMsg = view.findViewById(R.id.universal_dialog_tvSubMsg);
        // An empty sub-message removes its view from layout, but setText still runs on it.
        if (TextUtils.isEmpty(mSubMsg)) {
            mTvSubMsg.setVisibility(View.GONE);
        }
        mTvSubMsg.setText(mSubMsg);

        mBtnCancel = view.findViewById(R.id.universal_dialog_btnCancel);
        mBtnOK = view.findViewById(R.id.universal_dialog_btnOK);

        // Each button is shown only if its text was set. For example, setConfirmText("OK") with no
        // negative text leaves the OK button as the only one.
        if (!TextUtils.isEmpty(mConfirmText)) {
            mBtnOK.setText(mConfirmText);
        } else {
            mBtnOK.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(mNegativeText)) {
            mBtnCancel.setText(mNegativeText);
        } else {
            mBtnCancel.setVisibility(View.GONE);
        }

    }

    /**
     * Each handler calls the matching callback method first and then dismisses the dialog.
     */
    @Override
    protected void setListener() {
        mBtnCancel.setOnClickListener(new View.OnClickListener() {     //取消
            @Override
            public void onClick(View v) {
                if (mCallback != null && mCallback instanceof Callback) {
                    mCallback.onCancelClick();
                }
                dismiss();
            }
        });

        mBtnOK.setOnClickListener(new View.OnClickListener() {     //确定
            @Override
            public void onClick(View v) {
                if (mCallback != null && mCallback instanceof Callback) {
                    mCallback.onOKClick();
                }
                dismiss();
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Any exception from unregistering is ignored so that the view is still destroyed.
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when present; onCreate reads it back when the dialog is recreated.
        if (mCallback != null) {
            outState.putParcelable(CALLBACK, mCallback);
        }
    }

    /**
     * Updates the text on the main thread, but a sub-message view hidden in initComponents stays
     * hidden.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onEventMainThread(MessageModel event) {
        mTvSubMsg.setText(event.getMsg());
    }

    /**
     * The two choices a caller can react to; CallbackAdapter implements both.
     */
    public interface Callback {
        void onOKClick();

        void onCancelClick();
    }
}
