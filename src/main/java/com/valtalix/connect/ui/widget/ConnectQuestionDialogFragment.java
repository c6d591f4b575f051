/*
 * A two-button question dialog that reports whether the OK or the cancel button was pressed. The
 * newInstance overloads store title, message, button labels and callback in fields, and
 * onCreateDialog applies them to the inflated layout. A null label keeps the layout's own text,
 * and a null title hides the title view. Each button dismisses the dialog and then passes true for
 * OK or false for cancel, clearing the shared callback so only the first press is reported. No
 * cancel settings are changed, so closing the dialog by the back key does not call the callback.
 */
package com.valtalix.connect.ui.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;

public class ConnectQuestionDialogFragment extends DialogFragment {
    
    public static final String FRAG_TAG = "fragment-" + ConnectQuestionDialogFragment.class.getName();
    private String mTitle = null;
    private String mMessage = null;  
    private String mOKButton = null;
    private String mCancelButton = null;
    private ConnectQuestionDialogFragmentCallback mCallback = null;

    public interface ConnectQuestionDialogFragmentCallback {
        void onAlertDismissed(boolean ok);
    }
    
    /**
     * Short form: the title view is hidden and both buttons keep the labels from the layout.
     */
    public static final ConnectQuestionDialogFragment newInstance(String message,
    															  ConnectQuestionDialogFragmentCallback callback) {
        return newInstance(null, message, null, callback);
    }
    
    /**
     * This overload leaves the cancel button's label at the layout default.
     */
    public static final ConnectQuestionDialogFragment newInstance(String title,
								    							  String message,
								    							  String okButton,
								    							  ConnectQuestionDialogFragmentCallback callback) {
    	ConnectQuestionDialogFragment retval = new ConnectQuestionDialogFragment();
        retval.mTitle = title;
        retval.mMessage = message;
        retval.mOKButton = okButton;
        retval.mCallback = callback;
        return retval;
    }

    public static final ConnectQuestionDialogFragment newInstance(String title,
	                                                              String message,
	                                                              String okButton,
	                                                              String cancelButton,
	                                                              ConnectQuestionDialogFragmentCallback callback) {
    	ConnectQuestionDialogFragment retval = new ConnectQuestionDialogFragment();
        retval.mTitle = title;
        retval.mMessage = message;
        retval.mOKButton = okButton;
        retval.mCancelButton = cancelButton;
        retval.mCallback = callback;
        return retval;
    }

    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.wfd_ui_question_dialog, null);
        ((TextView) view.findViewById(R.id.questionDialog_title)).setTypeface(ConnectUIFactory.getRegularTypeface());
        // A null title removes the title view entirely.
        if(mTitle != null) {
            ((TextView) view.findViewById(R.id.questionDialog_title)).setText(mTitle);
        } else {
            ((TextView) view.findViewById(R.id.questionDialog_title)).setVisibility(View.GONE);
        }
        ((TextView) view.findViewById(R.id.questionDialog_message)).setTypeface(ConnectUIFactory.getRegularTypeface());
        // A null message leaves the message view visible with empty text rather than hiding it.
        if(mMessage != null) {
            ((TextView) view.findViewById(R.id.questionDialog_message)).setText(mMessage);    
        } else {
            ((TextView) view.findViewById(R.id.questionDialog_message)).setText("");    
        }
        Button okButton = (Button) view.findViewById(R.id.questionDialog_okButton);
        okButton.setTypeface(ConnectUIFactory.getBoldTypeface());
        // With no custom label, the button keeps the text set in the layout.
        if(mOKButton != null) {
        	okButton.setText(mOKButton);
        } 
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons share mCallback. Clearing it here means a tap on the other button
                // before the dismissal completes reports nothing.
                dismiss();
                if(mCallback != null) {
                    mCallback.onAlertDismissed(true);
                    mCallback = null; 
                }   
            }
        });
        Button cancelButton = (Button) view.findViewById(R.id.questionDialog_cancelButton);
        cancelButton.setTypeface(ConnectUIFactory.getBoldTypeface());
        if(mCancelButton != null) {
        	cancelButton.setText(mCancelButton);
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same order as the OK button, but reports false.
                dismiss();
                if(mCallback != null) {
                    mCallback.onAlertDismissed(false);
                    mCallback = null; 
                }   
            }
        });
        Dialog retval = new AlertDialog.Builder(this.getActivity()).setView(view).create();
        // The layout supplies its own title view, so the dialog's built-in title is removed before
        // it is shown.
        retval.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return retval;
    }
}
