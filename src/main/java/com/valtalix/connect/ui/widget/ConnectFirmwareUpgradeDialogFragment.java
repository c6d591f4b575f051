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

/**
 * The class implementation of simple question dialog having "OK" button.
 *
 */
public class ConnectFirmwareUpgradeDialogFragment extends DialogFragment {

    /**
     * Fragment Tag.
     */
    public static final String FRAG_TAG = "fragment-" + ConnectFirmwareUpgradeDialogFragment.class
            .getName();

    /**
     * Optional title to display. If null, no title is displayed.
     */
    private String mTitle = null;
    /**
     * Message to display. If null, an empty message is displayed.
     */
    private String mMessage = null;
    /**
     * OK button label. Null keeps the text given in the layout.
     */
    private String mOKButton = null;

    /**
     * Callback which is invoked when user closes the dialog.
     */
    private ConnectFirmwareUpgradeDialogFragmentCallback mCallback = null;


    /**
     * Returns new instance of the dialog.
     *
     * @param message  Message to display
     * @param callback Callback
     * @return ConnectFirmwareUpgradeDialogFragment instance
     */
    public static final ConnectFirmwareUpgradeDialogFragment newInstance(final String message,
            final ConnectFirmwareUpgradeDialogFragmentCallback callback) {
        // No title and the layout's own button label.
        return newInstance(null, message, null, callback);
    }

    /**
     * Returns new instance of the dialog.
     *
     * @param title    Optional title to display. If null, no title is displayed.
     * @param message  Message to display
     * @param okButton Optional OK button text. If null, the default text is kept.
     * @param callback Callback
     * @return ConnectFirmwareUpgradeDialogFragment instance
     */
    public static final ConnectFirmwareUpgradeDialogFragment newInstance(final String title,
            final String message, final String okButton,
            final ConnectFirmwareUpgradeDialogFragmentCallback callback) {
        ConnectFirmwareUpgradeDialogFragment retval = new ConnectFirmwareUpgradeDialogFragment();
        retval.mTitle = title;
        retval.mMessage = message;
        retval.mOKButton = okButton;
        retval.mCallback = callback;
        return retval;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final View view = getActivity().getLayoutInflater().inflate(
                R.layout.wfd_ui_firmware_upgrade_dialog, null);
        ((TextView) view.findViewById(R.id.questionDialog_title))
                .setTypeface(ConnectUIFactory.getRegularTypeface());
        // A null title is removed with GONE, so it takes no space above the message.
        if (mTitle != null) {
            ((TextView) view.findViewById(R.id.questionDialog_title)).setText(mTitle);
        } else {
            ((TextView) view.findViewById(R.id.questionDialog_title)).setVisibility(View.GONE);
        }
        ((TextView) view.findViewById(R.id.questionDialog_message))
                .setTypeface(ConnectUIFactory.getRegularTypeface());
        // A null message is shown as an empty string.
        if (mMessage != null) {
            ((TextView) view.findViewById(R.id.questionDialog_message)).setText(mMessage);
        } else {
            ((TextView) view.findViewById(R.id.questionDialog_message)).setText("");
        }

        Button b = (Button) view.findViewById(R.id.questionDialog_okButton);
        b.setTypeface(ConnectUIFactory.getBoldTypeface());
        if (mOKButton != null) {
            b.setText(mOKButton);
        }
        // Only true is ever passed here. The callback is cleared after the first call so repeated
        // taps report once.
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismiss();
                // Inform the callback of button press.
                if (mCallback != null) {
                    mCallback.onAlertDismissed(true);
                    mCallback = null;
                }
            }
        });

        // Create the alert dialog and return it.
        Dialog retval = new AlertDialog.Builder(getActivity()).setView(view).create();
        // Must happen before the dialog is shown, since window features can't be requested after
        // its content is set.
        retval.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Cancelable is left at its default, so back or an outside tap can close the dialog
        // without the callback being called.
        return retval;
    }


    /**
     * The callback for question dialog to notify caller of alert completion.
     *
     */
    public interface ConnectFirmwareUpgradeDialogFragmentCallback {
        /**
         * Invoked when dialog is closed.
         *
         * @param okPressed true if ok was pressed, else false
         */
        void onAlertDismissed(boolean okPressed);

    }

}
