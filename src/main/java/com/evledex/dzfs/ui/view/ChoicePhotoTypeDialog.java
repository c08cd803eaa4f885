/*
 * Bottom-anchored dialog fragment offering up to three photo buttons and a cancel button. Callers
 * put the listener and the face-button flag into the fragment's arguments through
 * setOnOkClickListener and isShowTakeFace. onCreate reads both back into fields, which is the only
 * place they are read, so the setters must run before the fragment is created. onCreateDialog then
 * builds the inner dialog, whose constructor reads those fields and wires each photo button to
 * dismiss and report type 1, 2 or 3.
 */
package com.evledex.dzfs.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.MyDialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.evledex.dzfs.R;

import java.io.Serializable;

public class ChoicePhotoTypeDialog extends MyDialogFragment {

    /**
     * Stays null when no CallbackAdapter argument was set; taps then only dismiss.
     */
    private CallbackAdapter onClickListener;

    /**
     * Defaults to true, so the face button shows unless the argument says otherwise.
     */
    private boolean isShowTakeFace=true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            Parcelable p = args.getParcelable("callback");
            // A parcelable of any other type is ignored, leaving the listener null.
            if (p != null && p instanceof CallbackAdapter) {
                onClickListener = (CallbackAdapter) p;
            }
            // A missing key falls back to true, matching the field default.
            isShowTakeFace = args.getBoolean("isShowTakeFace",true);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The inner class is non-static so its constructor and click handlers can read
        // isShowTakeFace and onClickListener, both already set by onCreate.
        Dialog dialog = new InternalChoicePhotoDialog(getActivity());
        // 设置是否可以按外部取消
        dialog.setCanceledOnTouchOutside(true);
        // 设置是否可以按返回键取消
        dialog.setCancelable(true);
        Window win = dialog.getWindow();
        // Removing the default window background leaves only the layout's own drawing visible.
        win.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams params = win.getAttributes();
        // Full width plus BOTTOM gravity pins the dialog across the screen's lower edge.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // 设置dialog显示在底部
        params.gravity = Gravity.BOTTOM;
        // 设置dialog的透明度
        params.dimAmount = 0.5f;
        // 设置window属性
        win.setAttributes(params);
        return dialog;
    }


    /**
     * Reuses any existing arguments bundle so the face flag, if already set, is kept.
     */
    public void setOnOkClickListener(CallbackAdapter confirmListener) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putParcelable("callback", confirmListener);
        setArguments(args);
    }

    /**
     * Same pattern as the listener setter; passing false hides the face button.
     */
    public void isShowTakeFace (boolean isShowTakeFace) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putBoolean("isShowTakeFace",isShowTakeFace);
        setArguments(args);
    }


    /**
     * type is 1, 2 or 3 for the first, second or third photo button of the inner dialog.
     */
    private interface Callback extends Serializable {
        void onTakeAPhotoClick(int type);
    }

    /**
     * Subclass and override onTakeAPhotoClick. writeToParcel writes nothing and CREATOR returns a
     * plain CallbackAdapter, so an instance rebuilt from a Parcel has the default empty
     * onTakeAPhotoClick.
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
        public void onTakeAPhotoClick(int type) {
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

    private class InternalChoicePhotoDialog extends Dialog {

        private Button btnTakeIdCardPhoto,btnTakeIdCardRPhoto,btnTakeFacePhoto;
        private Button btnCancel;

        /**
         * 最简单的构造函数
         * @param context
         */
        public InternalChoicePhotoDialog(Context context) {
            // Passes 0, which the two-argument constructor does not use.
            this(context, 0);
        }


        /**
         * @param context context this dialog is to run in
         * @param theme ignored; R.style.bottomDialogAnim is always used
         */
        public InternalChoicePhotoDialog(Context context, int theme) {
            // Inflates, finds the buttons and wires them all in the constructor, so isShowTakeFace
            // must already hold its final value here.
            super(context, R.style.bottomDialogAnim);
            setContentView(R.layout.chooice_photo_type);
            btnTakeIdCardPhoto = findViewById(R.id.btnTake_idCared_photo);
            btnTakeIdCardRPhoto = findViewById(R.id.btnTake_idCardR_photo);
            btnTakeFacePhoto = findViewById(R.id.btnTake_face_photo);
            btnCancel = findViewById(R.id.btnCancel);

            // GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
            if (!ChoicePhotoTypeDialog.this.isShowTakeFace) {
                btnTakeFacePhoto.setVisibility(View.GONE);
            }

            // Each photo handler dismisses first, then reports its type code only if a listener
            // exists.
            btnTakeIdCardPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InternalChoicePhotoDialog.this.dismiss();
                    if (onClickListener != null) {
                        onClickListener.onTakeAPhotoClick(1);
                    }
                }
            });

            btnTakeIdCardRPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InternalChoicePhotoDialog.this.dismiss();
                    if (onClickListener != null) {
                        onClickListener.onTakeAPhotoClick(2);
                    }
                }
            });

            btnTakeFacePhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InternalChoicePhotoDialog.this.dismiss();
                    if (onClickListener != null) {
                        onClickListener.onTakeAPhotoClick(3);
                    }
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel only dismisses; no callback method is invoked.
                    InternalChoicePhotoDialog.this.dismiss();
                }
            });

        }

    }



}
