/*
 * Builds a small dialog from a privacy layout with one button. Tapping the button dismisses the
 * dialog and opens the privacy policy page through a view intent, so any app that handles web
 * links can show it. The layout is wrapped in an AlertDialog with the title feature removed.
 */
package com.valtalix.connect.ui.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;

public class ConnectPrivacyDialogFragment extends DialogFragment {

    /**
     * The tag is derived from the class name, giving callers a fixed key to find or replace this
     * dialog through the fragment manager.
     */
    public static final String FRAG_TAG = "fragment-" + ConnectPrivacyDialogFragment.class.getName();
    
    public static ConnectPrivacyDialogFragment newInstance() {
        ConnectPrivacyDialogFragment retval = new ConnectPrivacyDialogFragment();
        return retval;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        
        // Inflated with no parent because the AlertDialog supplies the container through setView.
        View view = inflater.inflate(R.layout.wfd_ui_privacy_dialog, null);
        Button viewButton = (Button) view.findViewById(R.id.viewButton);
        viewButton.setTypeface(ConnectUIFactory.getBoldTypeface());
        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses the dialog before handing off to the browser, so it does not stay over
                // the app when the user comes back.
                ConnectPrivacyDialogFragment.this.dismiss(); 
                Uri uri = Uri.parse("https://www.vendor.example/about/legal/privacy");
                Intent browser = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(browser);
            }
        });
     
        Dialog retval = new AlertDialog.Builder(this.getActivity()).setView(view).create();
        // The title feature must be requested before the dialog's content is installed, which
        // happens when it is first shown, after create.
        retval.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return retval;
    }
}
