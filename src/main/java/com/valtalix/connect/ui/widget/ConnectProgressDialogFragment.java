/*
 * A modal progress dialog with an optional message, a spinning animation, an optional progress bar
 * and an optional cancel button. newInstance stores the message and callback in fields, and
 * onCreateDialog builds the views from them. setProgressMessage and setProgress either update the
 * live views or just store values until the views exist. Touching outside does not close the
 * dialog and the back key is swallowed, so apart from dismissal from code, the cancel button is
 * the only way out, and it is shown only when a callback is supplied.
 */
package com.valtalix.connect.ui.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;

public class ConnectProgressDialogFragment extends DialogFragment {

    public static final String FRAG_TAG = "fragment-" + ConnectProgressDialogFragment.class.getName();
    
    private String mProgressMessage = null;
    private TextView mProgressMessageView = null;
    private ConnectProgressDialogFragmentCallback mCallback = null;
    /**
     * -1 hides the bar. Any other value is shown as the bar's progress.
     */
    private int mProgress = -1;
    private ProgressBar mProgressBar = null;
    
    public interface ConnectProgressDialogFragmentCallback {
        void onAlertCanceled();
    }
    
    /**
     * Passes no callback, so the dialog is created without a cancel button.
     */
    public static final ConnectProgressDialogFragment newInstance(String progressMessage) {
        return newInstance(progressMessage, null);
    }
    
    public static final ConnectProgressDialogFragment newInstance(String progressMessage,
                                                                 ConnectProgressDialogFragmentCallback cancelHandler) {
        ConnectProgressDialogFragment retval = new ConnectProgressDialogFragment();
        retval.mProgressMessage = progressMessage;
        retval.mCallback = cancelHandler;
        return retval;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = this.getActivity().getLayoutInflater(); 
        View view = inflater.inflate(R.layout.wfd_ui_progress_dialog_fragment, null);
        mProgressMessageView = (TextView) view.findViewById(R.id.uiProgressDialog_inProgessMessage);
        mProgressMessageView.setTypeface(ConnectUIFactory.getRegularTypeface());
        // A null message hides the text view instead of showing an empty line.
        if(mProgressMessage != null) {
            mProgressMessageView.setText(mProgressMessage);
        } else {
            mProgressMessageView.setVisibility(View.GONE);
        }
        Animation rotate = AnimationUtils.loadAnimation(this.getActivity(), R.anim.launch_rotate);
        view.findViewById(R.id.uiProgressDialog_animation).setAnimation(rotate);
        Button cancelButton = (Button) view.findViewById(R.id.progressDialog_cancelButton);
        cancelButton.setTypeface(ConnectUIFactory.getBoldTypeface());
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { 
                // Dismisses first, then notifies. Clearing the callback means repeated taps report
                // the cancel at most once.
                dismiss();
                if(mCallback != null) {
                    mCallback.onAlertCanceled();
                    mCallback = null; 
                }
            }
        });
        // Without a callback, the button, its surrounding layout and the divider line are all
        // hidden, so no empty cancel area remains.
        if(mCallback == null) {
            cancelButton.setVisibility(View.GONE);
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.progressDialog_cancelLayout);
            layout.setVisibility(View.GONE);
            View line = view.findViewById(R.id.progressDialog_cancelLine);
            line.setVisibility(View.GONE);
        }
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressDialog_bar);
        // Applies any progress value set before the dialog was created.
        updateProgressBar();
        Dialog retval = new AlertDialog.Builder(this.getActivity()).setView(view).create();
        retval.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        retval.setCancelable(false);
        retval.setCanceledOnTouchOutside(false);
        // Returns true for the back key to consume it. All other keys return false and get normal
        // handling.
        retval.setOnKeyListener(new DialogInterface.OnKeyListener(){
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean retval = false;
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    retval = true;
                }
                return retval;
            }});
        return retval;
    }
    
    /**
     * Works before or after creation. A null message hides the view, and a later non-null message
     * shows it again.
     */
    public void setProgressMessage(String msg) {
        mProgressMessage = msg;
        if(mProgressMessageView != null) {
            if(mProgressMessage == null) {
                mProgressMessageView.setVisibility(View.GONE);
            } else {
                mProgressMessageView.setVisibility(View.VISIBLE);
                mProgressMessageView.setText(mProgressMessage);
            }
        }
    }
    
    public void setProgress(int progress) {
        mProgress = progress;
        updateProgressBar();   
    }
    
    private void updateProgressBar() {
        if(mProgressBar != null) {
            // For example, setProgress(40) shows the bar at 40, and setProgress(-1) hides it
            // again.
            if(mProgress == -1) {
                mProgressBar.setVisibility(View.GONE);
            } else {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(mProgress);
            }
        }   
    }
}
