/*
 * Non-cancelable dialog fragment for editing an email address, built on BaseDialogFragment's
 * hooks. Setters store title, email, button labels and a CallbackAdapter in the arguments bundle.
 * getExtraParams reads them during onCreate, onCreateView inflates the layout into mContentView,
 * then initComponents fills the views and setListener wires the buttons. OK passes the trimmed
 * text to onOKClick, Cancel calls onCancelClick, and both dismiss. The callback is also kept in
 * saved instance state.
 */
package com.evledex.dzfs.ui.view;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evledex.dzfs.R;

public class EditEmailDialog extends BaseDialogFragment {

    /**
     * Key used both in the arguments bundle and in saved instance state.
     */
    private static final String CALLBACK = "callback";
    private String mTitle;
    private String mEmail;
    private String mConfirmText;
    private String mNegativeText;
    private TextView mTvTitle;
    private EditText mEdtEmail;
    private Button mBtnCancel;
    private Button mBtnOK;
    private CallbackAdapter mCallback;


    @Override
    protected void getExtraParams() {
        Bundle args = getArguments();
        if (args != null) {
            // A missing title falls back to a fixed heading, and a missing email to "", so setText
            // never receives null from here.
            mTitle = args.getString("title", "邮件提醒");
            mEmail = args.getString("email", "");

            // Labels stay null when absent, and initComponents then keeps the layout's own button
            // texts.
            if(args.getString("ConfirmText") != null)
                mConfirmText = args.getString("ConfirmText");
            if(args.getString("NegativeText") != null)
                mNegativeText = args.getString("NegativeText");

            // An unparcelling failure is only printed, leaving mCallback null.
            try {
                Parcelable p = args.getParcelable(CALLBACK);
                if (p != null && p instanceof CallbackAdapter) {
                    mCallback = (CallbackAdapter) p;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the existing arguments when present, so each setter adds its key without discarding
     * the others and setters may be called in any order.
     */
    private Bundle buildBundle() {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        return args;
    }


    public void setTitle(String title) {
        Bundle args = buildBundle();
        args.putString("title", title);
        setArguments(args);
    }

    public void setEmail(String message) {
        Bundle args = buildBundle();
        // Null or empty input is stored as "".
        args.putString("email", TextUtils.isEmpty(message) ? "" : message);
        setArguments(args);
    }


    public void setCallback(CallbackAdapter callbackAdapter) {
        Bundle args = buildBundle();
        args.putParcelable(CALLBACK, callbackAdapter);
        setArguments(args);
    }

    public void setConfirmText(String confirmText){
        Bundle args = buildBundle();
        args.putString("ConfirmText",confirmText);
        setArguments(args);
    }

    public void setNegativeText(String negativeText){
        Bundle args = buildBundle();
        args.putString("NegativeText",negativeText);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate has already set mCallback from the arguments through getExtraParams. On
        // restore the saved value replaces it, and it becomes null if none was saved.
        if (savedInstanceState != null) {
            mCallback = (CallbackAdapter) savedInstanceState.getParcelable(CALLBACK);
        }

        // Theme 0 keeps the default theme for this style; STYLE_NO_TITLE removes the dialog's
        // title area.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be assigned here, because BaseDialogFragment.onActivityCreated passes
        // getContentView() to initComponents.
        mContentView = inflater.inflate(R.layout.edit_email_dialog, container, false);
        return mContentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The super call runs initComponents and setListener before the window below is
        // configured.
        super.onActivityCreated(savedInstanceState);

        Dialog dialog = getDialog();
        if (dialog != null) {
            // With both set to false, only the two buttons can close the dialog.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            Window win = dialog.getWindow();
            win.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams params = win.getAttributes();
            params.dimAmount = 0.3f;
            win.setAttributes(params);
        }
    }

    @Override
    protected void initComponents(View root) {

        mTvTitle = root.findViewById(R.id.edit_email_tvTitle);
        // An empty or null title leaves the layout's default text.
        if (!TextUtils.isEmpty(mTitle)) {
            mTvTitle.setText(mTitle);
        }

        mEdtEmail = root.findViewById(R.id.edit_email_edtEmail);
        // Set before the watcher is added, so an initially empty email shows no toast.
        mEdtEmail.setText(mEmail);

        mEdtEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Uses the trimmed text, so spaces alone count as empty. Typing a space into an
                // empty field, or deleting the last character of "a", shows the toast, and it
                // shows again on every edit that leaves the field blank.
                int length = mEdtEmail.getText().toString().trim().length();
                if(length == 0){
                    Toast toast = Toast.makeText(getContext(), "按“确定”取消邮件提醒", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mBtnCancel = root.findViewById(R.id.edit_mail_btnCancel);
        mBtnOK = root.findViewById(R.id.edit_mail_btnOK);
        if(!TextUtils.isEmpty(mConfirmText))
            mBtnOK.setText(mConfirmText);
        if(!TextUtils.isEmpty(mNegativeText))
            mBtnCancel.setText(mNegativeText);
    }

    @Override
    protected void setListener() {

        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any non-null CallbackAdapter passes, because it implements Callback.
                if (mCallback != null && mCallback instanceof Callback) {
                    mCallback.onCancelClick();
                }
                dismiss();
            }
        });


        mBtnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null && mCallback instanceof Callback) {
                   String email =  mEdtEmail.getText().toString().trim();
                   mCallback.onOKClick(email);
                }
                dismiss();
            }
        });

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null callback is saved; otherwise onCreate reads null back on restore.
        if (mCallback != null) {
            outState.putParcelable(CALLBACK, mCallback);
        }
    }

    public interface Callback {
        void onCancelClick();
        void onOKClick(String email);
    }

    /**
     * No-op base to override. Nothing is written to the parcel, and CREATOR returns a plain
     * CallbackAdapter, so an instance rebuilt from a Parcel has empty callbacks.
     */
    public static class CallbackAdapter implements Callback, Parcelable {
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }

        @Override
        public void onOKClick(String email) {
            // default no implementation
        }

        @Override
        public void onCancelClick() {
            // default no implementation
        }


        public static final Parcelable.Creator<CallbackAdapter> CREATOR = new Parcelable.Creator<CallbackAdapter>() {

            @Override
            public CallbackAdapter createFromParcel(Parcel source) {
                return new CallbackAdapter();
            }

            @Override
            public CallbackAdapter[] newArray(int size) {
                return new CallbackAdapter[size];
            }
        };

    }

}
