/*
 * Shows a one-button promotional dialog and tells its creator, through the callback given to
 * newInstance, when the user presses OK.
 */
package com.valtalix.connect.ui.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;

public class AmazonPromoDialogFragment extends DialogFragment
{
    private String mFileName = null;
    
    public static final String FRAG_TAG = "fragment-" + AmazonPromoDialogFragment.class.getName();
    
    private AmazonPromoDialogFragmentCallback mCallback = null;
    
    /***
     * constructs an instance of the AmazonPromoDialogFragment
     * @param callback notified when the dialog is dismissed
     * @return the new fragment
     */
    public static AmazonPromoDialogFragment newInstance(AmazonPromoDialogFragmentCallback callback)
    {
        AmazonPromoDialogFragment promoDialog = new AmazonPromoDialogFragment();
        // The callback lives only in this field, not in the fragment's arguments, so an instance
        // the framework rebuilds has no callback and OK only dismisses.
        promoDialog.mCallback = callback; 
        return promoDialog;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        View view = getActivity().getLayoutInflater().inflate(R.layout.wfd_ui_amazon_promo_dialog, null);
        
        Button okButton = ((Button)view.findViewById(R.id.amazonTVDialog_OKButton));
        okButton.setTypeface(ConnectUIFactory.getBoldTypeface());
        okButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses first, then notifies and drops the callback, so it fires at most
                    // once per instance.
                    dismiss(); 
                    if (mCallback != null) {
                        mCallback.onDismiss();
                        mCallback = null;
                    }
                }
            }
        );
        
        Dialog retval = new AlertDialog.Builder(getActivity()).setView(view).create();
        // The title feature is requested on the created dialog's window before it is shown, so no
        // title bar appears.
        retval.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        
        return retval;
    }

    
    public interface AmazonPromoDialogFragmentCallback
    {
        public void onDismiss();    
    }
    
}
