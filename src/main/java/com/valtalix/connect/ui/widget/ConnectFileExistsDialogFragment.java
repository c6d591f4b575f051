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
 * A dialog which shows up when a file exists at the destination.
 *
 *
 */
public class ConnectFileExistsDialogFragment extends DialogFragment {

    /**
     * Fragment Tag.
     */
    public static final String FRAG_TAG = "fragment-" + ConnectFileExistsDialogFragment.class
            .getName();

    /**
     * Placeholder in the file_exists_alert string. For a file named photo.jpg, "{file-name}
     * exists" becomes "'photo.jpg' exists".
     */
    private static final String FILE_NAME = "{file-name}";
    /**
     * Callback which is invoked when user closes the dialog.
     */
    private ConnectFileExistsDialogFragmentCallback mCallback = null;

    private String mFileName = null;

    /**
     * Returns new instance of the dialog.
     *
     * @param fileName name of the existing file
     * @param callback Callback
     * @return ConnectFileExistsDialogFragment
     */
    public static ConnectFileExistsDialogFragment newInstance(String fileName, final ConnectFileExistsDialogFragmentCallback callback) {
        ConnectFileExistsDialogFragment retval = new ConnectFileExistsDialogFragment();
        retval.mCallback = callback;
        retval.mFileName = fileName;
        return retval;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final View view = getActivity().getLayoutInflater().inflate(
                R.layout.wfd_ui_file_exists_dialog, null);

        TextView fileExistsTextView = (TextView) view.findViewById(R.id.fileExistsDialog_message);

        // replace swaps every occurrence. A string without the placeholder is shown unchanged.
        String fileExistsString = getString(R.string.file_exists_alert);

        //now replace file name in actual string
        fileExistsString = fileExistsString.replace(FILE_NAME, "\'" + mFileName + "\'");
        fileExistsTextView.setText(fileExistsString);


        // Each of the three buttons dismisses, calls exactly one callback method, then clears the
        // callback. At most one of onReplace, onKeepBoth and onSkip is delivered per dialog.
        Button b = (Button) view.findViewById(R.id.fileExistsDialog_replaceButton);
        b.setTypeface(ConnectUIFactory.getBoldTypeface());
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                dismiss();

                // Inform the callback of button press.
                if (mCallback != null) {
                    mCallback.onReplace();
                    mCallback = null;
                }
            }

        });

        b = (Button) view.findViewById(R.id.fileExistsDialog_keepbothButton);
        b.setTypeface(ConnectUIFactory.getBoldTypeface());
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                dismiss();

                // Inform the callback of button press.
                if (mCallback != null) {
                    mCallback.onKeepBoth();
                    mCallback = null;
                }
            }

        });

        b = (Button) view.findViewById(R.id.fileExistsDialog_skipButton);
        b.setTypeface(ConnectUIFactory.getBoldTypeface());
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                dismiss();

                // Inform the callback of button press.
                if (mCallback != null) {
                    mCallback.onSkip();
                    mCallback = null;
                }
            }

        });

        // Create the alert dialog and return it.
        Dialog retval = new AlertDialog.Builder(getActivity()).setView(view).create();
        // Must happen before the dialog is shown, since window features can't be requested after
        // its content is set.
        retval.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // With no cancel path, the caller hears back through one of the three buttons rather than
        // through a silent close.
        retval.setCanceledOnTouchOutside(false);
        retval.setCancelable(false);
        setCancelable(false);
        return retval;
    }

    /**
     * The callback for file exists dialog to notify caller of alert completion.
     */
    public interface ConnectFileExistsDialogFragmentCallback {

        /**
         * Invoked when replace button clicked.
         */
        void onReplace();

        /**
         * Invoked when keep both button clicked.
         */
        void onKeepBoth();

        /**
         * Invoked when skip button clicked.
         */
        void onSkip();

    }

}
