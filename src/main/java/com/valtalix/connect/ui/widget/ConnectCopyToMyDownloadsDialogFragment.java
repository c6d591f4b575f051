/*
 * Shows a modal two-button confirmation dialog built from a layout, with both buttons in bold and
 * the header in regular type. The callback comes in through newInstance and is kept only in a
 * field. "Yes" closes the dialog and fires onDisconnectDevice at most once. "No" closes the dialog
 * and also finishes the hosting activity.
 */
package com.valtalix.connect.ui.widget;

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

public class ConnectCopyToMyDownloadsDialogFragment extends
        DialogFragment {

    /**
     * The tag is built from the fully qualified class name, for example
     * "fragment-com.valtalix.connect.ui.widget.ConnectCopyToMyDownloadsDialogFragment".
     */
    public static final String FRAG_TAG = "fragment-"
            + ConnectCopyToMyDownloadsDialogFragment.class.getName();
    private ConnectCopyToMyDownloadsDialogFragmentCallback mCallback = null;

    /**
     * The callback may be null, in which case "yes" only dismisses the dialog.
     */
    public static final ConnectCopyToMyDownloadsDialogFragment newInstance(
            ConnectCopyToMyDownloadsDialogFragmentCallback callback) {
        final ConnectCopyToMyDownloadsDialogFragment retval = new ConnectCopyToMyDownloadsDialogFragment();
        retval.mCallback = callback;

        return retval;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = getActivity().getLayoutInflater().inflate(
                R.layout.wfd_ui_copy_to_mydownloads_dialog, null);

        TextView headerView = (TextView) view
                .findViewById(R.id.disconnectAlertTextView);

        Button noButton = (Button) view.findViewById(R.id.disconnectNoButton);
        Button yesButton = (Button) view
                .findViewById(R.id.disconnectYesButton);


        // apply font styles
        headerView.setTypeface(ConnectUIFactory.getRegularTypeface());
        yesButton.setTypeface(ConnectUIFactory.getBoldTypeface());
        noButton.setTypeface(ConnectUIFactory.getBoldTypeface());

        // set listeners
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback runs, and the field is cleared
                // afterwards so a second click cannot notify twice.
                dismiss();
                if (mCallback != null) {
                    mCallback.onDisconnectDevice();
                    mCallback = null;
                }
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Unlike "yes", this path ends the host activity and sends no callback.
                getActivity().finish();
            }

        });

        // build the dialog
        Dialog retval = new AlertDialog.Builder(getActivity()).setView(view)
                .create();

        // The title area is removed before the dialog is shown, because window features cannot be
        // requested once content has been added.
        retval.getWindow()
                .requestFeature(Window.FEATURE_NO_TITLE);
        // Both the Dialog and the DialogFragment are made non-cancelable, so back presses and
        // outside touches do nothing and only the two buttons close it.
        retval.setCancelable(false);
        setCancelable(false);
        retval.setCanceledOnTouchOutside(false);


        return retval;
    }


    public interface ConnectCopyToMyDownloadsDialogFragmentCallback {
        void onDisconnectDevice();
    }

}
