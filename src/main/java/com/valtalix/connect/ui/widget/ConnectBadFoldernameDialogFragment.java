/*
 * Shows a message passed to newInstance with a single OK button, which dismisses the dialog and
 * calls the callback once. The message is held in a static field, so it is shared by every
 * instance: a dialog shows the text from the latest newInstance call made before its
 * onCreateDialog ran. The window title feature is turned off, so only the inflated layout is
 * shown.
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

public class ConnectBadFoldernameDialogFragment extends DialogFragment
{
   /*********************************************************************************************************************
     * Constants
     ********************************************************************************************************************/
    public static final String FRAG_TAG = "fragment-" + ConnectBadFoldernameDialogFragment.class.getName();

    /*********************************************************************************************************************
     * Variables
     ********************************************************************************************************************/
    private String mFileName = null;
    private static String mTextMessage = null;

    //Interfaces
    public interface ConnectBadFoldernameDialogFragmentCallback
    {
        /**
         * Separate from DialogFragment's onDismiss(DialogInterface); it is called only from the OK
         * button.
         */
        public abstract void onDismiss();
    }
    private ConnectBadFoldernameDialogFragmentCallback mCallback = null;

    public static ConnectBadFoldernameDialogFragment newInstance(ConnectBadFoldernameDialogFragmentCallback callback, String message)
    {
        // Set before the fragment is built; no arguments bundle is used, so the text lives only in
        // this static field.
        mTextMessage = message;
        ConnectBadFoldernameDialogFragment retval = new ConnectBadFoldernameDialogFragment();
        retval.mCallback = callback;
        return retval;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Create a Dialog to use.  Note we are inflating this to the activity...
        View view = getActivity().getLayoutInflater().inflate(R.layout.wfd_ui_bad_foldername_dialog,
                null);

        TextView messageView = (TextView)view.findViewById(R.id.badFoldernameDialog_message);
        // A null message shows as empty text.
        messageView.setText(mTextMessage);

        Button okButton = (Button)view.findViewById(R.id.badFoldername_OKButton);
        okButton.setTypeface(ConnectUIFactory.getBoldTypeface());
        okButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Dismiss, then call onDismiss once and clear the callback so that another tap
                // does not repeat it.
                ConnectBadFoldernameDialogFragment.this.dismiss();
                if(mCallback != null)
                {
                    mCallback.onDismiss();
                    mCallback = null;
                }
            }
        });

        // Create the dialog...
        Dialog retval = new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();
        // Remove the title
        retval.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Return the dialog...
        return retval;
    }
}
