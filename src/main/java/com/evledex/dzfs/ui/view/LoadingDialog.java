/*
 * A dialog fragment that keeps its two settings in its arguments Bundle rather than in fields. The
 * framework restores arguments along with the fragment, and onCreateDialog reads them every time
 * it builds the Dialog.
 */
package com.evledex.dzfs.ui.view;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.MyDialogFragment;
import android.view.View;
import android.widget.TextView;

import com.evledex.dzfs.R;

/**
 * 加载对话框: a spinner and a message. setMessage and setCanceledOnTouchOutside are called before
 * show; both are kept in the arguments so a re-created dialog keeps them.
 */
public class LoadingDialog extends MyDialogFragment {
    private static final String MESSAGE = "message";
    private static final String CANCELED_ON_TOUCH_OUTSIDE = "canceledOnTouchOutside";

    /**
     * Creates and attaches a Bundle on first use; later calls return that same Bundle, so both
     * setters write into one shared Bundle.
     */
    private Bundle args() {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            // setArguments is refused once the fragment's state has been saved, which is one
            // reason the setters must run before show.
            setArguments(args);
        }
        return args;
    }

    public void setMessage(String message) {
        args().putString(MESSAGE, message);
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        args().putBoolean(CANCELED_ON_TOUCH_OUTSIDE, cancel);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.loadingDialog);
        // Inflated without a parent; setContentView then gives the view its place in the Dialog.
        View view = getActivity().getLayoutInflater().inflate(R.layout.loading_dialog, null);
        TextView tvMessage = view.findViewById(R.id.tvLoadingMessage);
        // Defaults apply when a setter was never called: an empty message, and touches outside the
        // dialog do not cancel it.
        tvMessage.setText(args().getString(MESSAGE, ""));
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(args().getBoolean(CANCELED_ON_TOUCH_OUTSIDE, false));
        return dialog;
    }
}
