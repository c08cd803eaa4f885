/*
 * Shows a bottom-anchored dialog with one text field for a remark, prefilled from the arguments,
 * and returns the trimmed text to a callback when OK is pressed. setCallback and setContent store
 * their values in the arguments bundle, and getExtraParams reads them back into fields.
 * initComponents then fills the field from those fields and wires the buttons. onActivityCreated
 * sizes the window to the full screen width and 45% of the height.
 */
package com.evledex.dzfs.ui.view;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.evledex.dzfs.R;

public class RemarkDialog extends BaseDialogFragment {
    /**
     * Keys into the arguments bundle, shared by the setters and getExtraParams.
     */
    private final static String CALLBACK = "callback", CONTENT = "content";

    /**
     * While null, OK only dismisses the dialog.
     */
    private IRemark iRemark;
    private String content;
    private EditText edtRemark;
    private Button btnClose, btnOk;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the callback from saved state, if it was saved there.
            iRemark = savedInstanceState.getParcelable(CALLBACK);
        }

        setStyle(BaseDialogFragment.STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.remark_dialog, container, false);
        return mContentView;
    }

    @Override
    protected void getExtraParams() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            try {
                Parcelable para = bundle.getParcelable(CALLBACK);
                // Other Parcelable types under this key are ignored.
                if (para != null && para instanceof CallbackAdapter) {
                    iRemark = (CallbackAdapter) para;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Null when no content was set; the field then starts empty.
            content = bundle.getString(CONTENT);
        }
    }

    /**
     * Keeps any earlier keys so that the two setters can be called in either order.
     */
    private Bundle buildBundle() {
        Bundle bundle = getArguments();
        if (bundle == null) bundle = new Bundle();

        return bundle;
    }

    public void setCallback(CallbackAdapter iRemark) {
        Bundle bundle = buildBundle();
        bundle.putParcelable(CALLBACK, iRemark);
        setArguments(bundle);
    }

    public void setContent(String content) {
        Bundle bundle = buildBundle();
        bundle.putString(CONTENT, content);
        setArguments(bundle);
    }

    @Override
    protected void initComponents(View view) {
        edtRemark = view.findViewById(R.id.edtRemark);
        // Uses the value read by getExtraParams, so that must have run first.
        edtRemark.setText(content);

        btnClose = view.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RemarkDialog.this.dismiss();
            }
        });

        btnOk = view.findViewById(R.id.btnOK);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iRemark != null) {
                    // The text is trimmed, so "  note " becomes "note", and whitespace-only input
                    // yields an empty string. Here the callback runs before dismiss.
                    iRemark.onFinish(edtRemark.getText().toString().trim());
                }

                RemarkDialog.this.dismiss();
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // For example, a 1920-pixel-high screen gives a height of 864.
        lp.height = (int) (dm.heightPixels * 0.45);
        lp.width = dm.widthPixels;
        lp.gravity = Gravity.BOTTOM;
        lp.dimAmount = 0;
        window.setAttributes(lp);
        // A transparent window background lets only the layout draw.
        window.setBackgroundDrawableResource(android.R.color.transparent);
    }

    public interface IRemark {
        public void onFinish(String remark);
    }

    /**
     * Empty default for the callback; its parcel holds no state, so unparcelling yields a plain
     * CallbackAdapter.
     */
    public static class CallbackAdapter implements IRemark, Parcelable {

        @Override
        public void onFinish(String remark) {

        }

        public CallbackAdapter() {
        }

        protected CallbackAdapter(Parcel in) {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }

        public static final Parcelable.Creator<CallbackAdapter> CREATOR = new Parcelable.Creator<CallbackAdapter>() {
            @Override
            public CallbackAdapter createFromParcel(Parcel source) {
                return new CallbackAdapter(source);
            }

            @Override
            public CallbackAdapter[] newArray(int size) {
                return new CallbackAdapter[size];
            }
        };
    }
}
