/*
 * Shows a one-button notice that a casting device was found, naming its type from the first entry
 * of CastHelper.mDeviceList. When the user presses OK, it tells its creator through the callback
 * given to newInstance. The callback is cleared after its single use, so it fires at most once per
 * instance.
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

import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;
import com.valtalix.connect.R;
import com.valtalix.connect.cast.CastHelper;
import com.valtalix.connect.ui.ConnectUIFactory;

import java.util.ArrayList;

public class AmazonTVDialogFragment extends DialogFragment
{
    /**
     * Placeholder inside the detected-message string, replaced with the device-type label.
     */
    public static final String TV_TYPE_FORMAT = "{tv-type}";
    
    public static final String FRAG_TAG = "fragment-" + AmazonTVDialogFragment.class.getName();
    
    private AmazonTVDialogFragmentCallback mCallback = null;
    
    /***
     * constructs an instance of the AmazonTVDialogFragment
     * @param callback notified when the dialog is dismissed
     * @return the new fragment
     */
    public static AmazonTVDialogFragment newInstance(AmazonTVDialogFragmentCallback callback)
    {
        AmazonTVDialogFragment promoDialog = new AmazonTVDialogFragment();
        // Held only in this field and not in the fragment's arguments, so an instance rebuilt by
        // the framework has no callback.
        promoDialog.mCallback = callback; 
        return promoDialog;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog retval = null;
        
        // With an empty device list (e.g. restored after the process ended) no view is built and
        // the fragment shows no dialog.
        if ( CastHelper.mDeviceList.size()  > 0)
        {
            View view = getActivity().getLayoutInflater().inflate(R.layout.wfd_ui_amazon_tv_dialog, null);
            
            Button okButton = ((Button)view.findViewById(R.id.amazonTVDialog_OKButton));
            okButton.setTypeface(ConnectUIFactory.getBoldTypeface());
            okButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismisses first, then notifies; nulling the field afterwards keeps a
                        // second press from notifying again.
                        dismiss(); 
                        if (mCallback != null) {
                            mCallback.onDismiss();
                            mCallback = null;
                        }
                    }
                }
            );
            TextView deviceFoundText = (TextView) view.findViewById(R.id.amazonTVDialog_message);
            // The device list is copied into an ArrayList so its first entry can be read by index.
            // A RemoteMediaPlayer entry uses the amazon_tv string, and any other entry uses
            // chrome_cast.
            deviceFoundText.setText(getString(R.string.amazontv_detected_message).replace(AmazonTVDialogFragment.TV_TYPE_FORMAT, (new ArrayList<Object>(CastHelper.mDeviceList)).get(0) instanceof RemoteMediaPlayer ?
                 getString(R.string.amazon_tv) : getString(R.string.chrome_cast)));
            retval = new AlertDialog.Builder(getActivity()).setView(view).create();
            // No-title is requested on the built dialog's window before it is shown, so no title
            // bar appears.
            retval.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        else
        {
            // Turning off showsDialog pairs with the null return, so the fragment does not treat
            // that null as a dialog to show.
            setShowsDialog(false);
        }
        return retval;
    }

    
    public interface AmazonTVDialogFragmentCallback
    {
        public void onDismiss();    
    }
    
}
