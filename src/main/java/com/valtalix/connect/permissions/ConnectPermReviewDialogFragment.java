/*
 * Shows a dialog with a message and two buttons that cannot be dismissed by back press or outside
 * touch, and passes the user's choice to a caller-supplied callback. The dialog is rebuilt from
 * the stored message in onCreateDialog. Each button dismisses the dialog, fires its callback
 * method and then drops the callback, so the caller hears at most one outcome.
 */
package com.valtalix.connect.permissions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;

public class ConnectPermReviewDialogFragment extends DialogFragment {

    public static final String FRAG_TAG = "fragment" + "-" + ConnectPermReviewDialogFragment.class.getName();

    /**
     * onReview goes with the review button and onCancel with the cancel button. What each one does
     * is left to the caller.
     */
    public interface ConnectPermReviewDialogFragmentCallback {
        void onReview();
        void onCancel();
    }

    private String mMessage = null;
    /**
     * Set to null after the first button press. A second tap that lands before the dialog closes
     * then does nothing.
     */
    private ConnectPermReviewDialogFragmentCallback mCallback = null;

    /**
     * Message and callback live only in fields, not in the arguments Bundle. The instance is
     * retained, as are the permission fragments whose callbacks it holds, so a turn keeps both.
     */
    public static ConnectPermReviewDialogFragment newInstance(String message, ConnectPermReviewDialogFragmentCallback callback) {
        ConnectPermReviewDialogFragment retval = new ConnectPermReviewDialogFragment();
        retval.mCallback = callback;
        retval.mMessage = message;
        retval.setRetainInstance(true);
        return retval;
    }

    @Override
    public void onDestroyView() {
        // The old dialog's dismiss message would otherwise arrive after the new dialog is shown
        // and remove this retained fragment.
        if (getDialog() != null) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.wfd_ui_permission_review_dialog, null);

        TextView fileExistsTextView = (TextView) view.findViewById(R.id.fileExistsDialog_message);
        fileExistsTextView.setText(mMessage);

        Button reviewButton = (Button) view.findViewById(R.id.permission_dialog_reviewButton);
        reviewButton.setTypeface(ConnectUIFactory.getBoldTypeface());
        reviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means the dialog is already on its way out when the callback
                // runs. This matters when the callback opens another screen or another dialog.
                dismiss();

                if (mCallback != null) {
                    mCallback.onReview();
                    mCallback = null;
                }
            }
        });

        Button cancelButton = (Button) view.findViewById(R.id.permission_dialog_cancelButton);
        cancelButton.setTypeface(ConnectUIFactory.getBoldTypeface());
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

                if (mCallback != null) {
                    mCallback.onCancel();
                    mCallback = null;
                }
            }
        });

        Dialog retval = new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();
        // Called after create() but before show(). A window feature has to be requested before the
        // window's content is installed.
        retval.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        retval.setCanceledOnTouchOutside(false);
        retval.setCancelable(false);
        // The dialog and the fragment are both made non-cancelable, so the dialog only closes
        // through one of its two buttons.
        setCancelable(false);

        return retval;
    }
}
