/*
 * Asks the user to confirm a backup, showing one of two texts depending on whether photos are
 * included, with OK and Cancel buttons. newInstance stores the callback and the photo flag on the
 * fragment, and onCreateDialog builds the view from them. Each button dismisses the dialog, calls
 * its matching callback method once and then clears the callback. Outside touches do not close the
 * dialog, while a back press is not blocked and calls neither callback method.
 */
package com.valtalix.connect.ui.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;

public class ConnectBackupConfirmDialogFragment extends DialogFragment
{
    /*********************************************************************************************************************
     * Constants
     ********************************************************************************************************************/
    public static final String FRAG_TAG = "fragment-" + ConnectBackupConfirmDialogFragment.class.getName();

    /*********************************************************************************************************************
     * Variables
     ********************************************************************************************************************/
    private boolean showPhotos;

    //Interfaces
    public interface ConnectBackupConfirmDialogFragmentCallback
    {
        void onOK();
        void onCancel();
    }
    /**
     * Set only by newInstance and cleared after the first button press, so at most one callback
     * method runs per fragment.
     */
    private ConnectBackupConfirmDialogFragmentCallback mCallback = null;

    /**
     * show_photos picks the main text: true gives the photos-and-videos wording, false the
     * videos-only wording.
     */
    public static ConnectBackupConfirmDialogFragment newInstance(ConnectBackupConfirmDialogFragmentCallback callback, boolean show_photos)
    {
        ConnectBackupConfirmDialogFragment retval = new ConnectBackupConfirmDialogFragment();
        retval.mCallback = callback;
        retval.showPhotos = show_photos;
        return retval;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Create a Dialog to use.  Note we are inflating this to the activity...
        View view = getActivity().getLayoutInflater().inflate(R.layout.wfd_ui_backup_confirm_dialog,
                null);

        // One regular typeface is shared by the three text views, while the buttons use the bold
        // one.
        Typeface typeface = ConnectUIFactory.getRegularTypeface();

        TextView textView = (TextView)view.findViewById(R.id.long_time_text);
        textView.setTypeface(typeface);

        if (showPhotos) {
            textView.setText(R.string.backup_confirm_photos_videos);
        } else {
            textView.setText(R.string.backup_confirm_videos);
        }

        // These two texts keep the strings from the layout; only their typeface changes.
        textView = (TextView)view.findViewById(R.id.phone_on_text);
        textView.setTypeface(typeface);

        textView = (TextView)view.findViewById(R.id.device_charge_text);
        textView.setTypeface(typeface);

        // Set up the button...
        Button okButton = (Button)view.findViewById(R.id.backupConfirmDialog_OKButton);
        okButton.setTypeface(ConnectUIFactory.getBoldTypeface());
        okButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Dismiss first, then call onOK, then clear the callback so that a second tap does
                // nothing.
                ConnectBackupConfirmDialogFragment.this.dismiss();
                if(mCallback != null)
                {
                    mCallback.onOK();
                    mCallback = null;
                }
            }
        });

        // Set up the button...
        Button cancelButton = (Button)view.findViewById(R.id.backupConfirmDialog_CancelButton);
        cancelButton.setTypeface(ConnectUIFactory.getBoldTypeface());
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Same order as OK, but it calls onCancel.
                ConnectBackupConfirmDialogFragment.this.dismiss();
                if(mCallback != null)
                {
                    mCallback.onCancel();
                    mCallback = null;
                }
            }
        });

        // Create the dialog...
        Dialog retval = new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();
        // Unlike the alert dialog, this one keeps a window title, taken from
        // R.string.backup_confirmation.
        retval.setTitle(R.string.backup_confirmation);
        retval.setCanceledOnTouchOutside(false);

        // Return the dialog...
        return retval;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
}
