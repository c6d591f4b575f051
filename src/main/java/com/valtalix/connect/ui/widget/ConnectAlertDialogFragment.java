/*
 * Shows a one-button alert whose header is either a title with a divider line or an icon, chosen
 * by a ConnectAlertDialogTypes value. A newInstance factory stores the type, title, message,
 * callback and an optional force-title flag on a fresh fragment. onCreateDialog later builds the
 * view from those fields, and onSaveInstanceState writes every one of them except the callback
 * into the bundle that onCreateDialog reads back when the fragment is recreated. Pressing OK
 * dismisses the dialog and then fires the callback once, clearing it so a later tap cannot fire it
 * again. Back presses and outside touches are both turned off, so the user closes the dialog with
 * OK.
 */
package com.valtalix.connect.ui.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;

public class ConnectAlertDialogFragment extends DialogFragment
{
   /*********************************************************************************************************************
     * Constants
     ********************************************************************************************************************/
    public static final String FRAG_TAG = "fragment-" + ConnectAlertDialogFragment.class.getName();

    /*********************************************************************************************************************
     * Variables
     ********************************************************************************************************************/
    private String  mTitle = null;
    private String  mMessage = null;
    /**
     * When true, onCreateDialog shows the title text whatever the type is, but it still hides the
     * divider line.
     */
    private boolean showTitle = false;
    /**
     * Defaults to AlertTitle, so a fragment built without a factory shows the title header.
     */
    private ConnectAlertDialogTypes mType = ConnectAlertDialogTypes.AlertTitle;
    /**
     * Not written to the saved bundle, so only the instance made by newInstance carries it.
     */
    private ConnectAlertDialogFragmentCallback mCallback = null;


    //Interfaces
    public interface ConnectAlertDialogFragmentCallback
    {
        /**
         * Invoked from the OK button after dismiss() has been requested.
         */
        public abstract void onAlertDismissed();
    }

    /********************************************************************************************************************
     * Functions
     ********************************************************************************************************************/
    public static final ConnectAlertDialogFragment newInstance(ConnectAlertDialogTypes type, String message)
    {
        // No title and no callback; when the type shows the title view, it falls back to the app
        // name.
        return newInstance(type, null, message, null);
    }
    public static final ConnectAlertDialogFragment newInstance(ConnectAlertDialogTypes type, String title, String message)
    {
        return newInstance(type, title, message, null);
    }
    public static final ConnectAlertDialogFragment newInstance(ConnectAlertDialogTypes type, String message, ConnectAlertDialogFragmentCallback callback)
    {
        // No title, so R.string.app_name is shown whenever the type or flag makes the title view
        // visible.
        return newInstance(type, null, message, callback);
    }

    /**
     * Main factory that the shorter overloads forward to; it leaves showTitle false, so the type
     * alone decides the header.
     */
    public static final ConnectAlertDialogFragment newInstance(ConnectAlertDialogTypes type, String title, String message, ConnectAlertDialogFragmentCallback callback)
    {
        ConnectAlertDialogFragment retval = new ConnectAlertDialogFragment();
        retval.mType = type;
        retval.mTitle   = title;
        retval.mMessage = message;
        retval.mCallback = callback;
        return retval;
    }

    // Lets the caller force the title to be shown
    public static final ConnectAlertDialogFragment newInstance(ConnectAlertDialogTypes type, boolean showTitle, String title, String message, ConnectAlertDialogFragmentCallback callback)
    {
        // Same steps as the four-argument factory, plus the showTitle flag. For example, AlertWarn
        // with showTitle true shows the warning icon together with the title, but no divider line.
        ConnectAlertDialogFragment retval = new ConnectAlertDialogFragment();
        retval.mType = type;
        retval.mTitle   = title;
        retval.mMessage = message;
        retval.mCallback = callback;
        retval.showTitle = showTitle;
        return retval;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // A recreated fragment takes its header and texts back from the saved state.
        if(savedInstanceState != null)
        {
            // Keys must match those written in onSaveInstanceState; the cast expects "type" to
            // hold a ConnectAlertDialogTypes.
            mType     = (ConnectAlertDialogTypes)savedInstanceState.getSerializable("type");
            mTitle    = savedInstanceState.getString("title");
            mMessage  = savedInstanceState.getString("message");
            showTitle = savedInstanceState.getBoolean("showTitle");
        }
        // Create a View to use in our dialog.  Note we are inflating this to the activity...
        View view = getActivity().getLayoutInflater().inflate(R.layout.wfd_ui_alert_dialog,
                null);

        // The layout must provide these ids; the type switch below only toggles their visibility.
        TextView  titleView  = (TextView)view.findViewById(R.id.alertDialog_title);
        View      titleLine  = view.findViewById(R.id.alertDialog_titleLine);
        ImageView image      = (ImageView)view.findViewById(R.id.alertDialog_image);

        titleView.setTypeface(ConnectUIFactory.getRegularTypeface());

        // A null title falls back to the app name, so a visible title view is not left blank.
        if(mTitle != null)
        {
            titleView.setText(mTitle);
        }
        else
        {
            titleView.setText(R.string.app_name);
        }


        // AlertComplete and AlertWarn swap the title and divider for an icon; AlertTitle, and any
        // value not listed, show the title and divider and hide the image.
        switch(mType)
        {
            case AlertComplete:

                titleView.setVisibility(View.GONE);
                titleLine.setVisibility(View.GONE);
                image.setVisibility(View.VISIBLE);
                image.setImageResource(R.drawable.wfd_complete_icon);
                break;
            case AlertWarn:
                titleView.setVisibility(View.GONE);
                titleLine.setVisibility(View.GONE);
                image.setVisibility(View.VISIBLE);
                image.setImageResource(R.drawable.wfd_alert_icon);
                break;
            case AlertTitle:
            default:
                titleView.setVisibility(View.VISIBLE);
                titleLine.setVisibility(View.VISIBLE);
                image.setVisibility(View.GONE);
                break;
        }

        // Force the title on, without its divider line
        if(showTitle)
        {
            // Runs after the switch, so it overrides the type's choice for the title view while
            // keeping the divider hidden.
            titleView.setVisibility(View.VISIBLE);
            titleLine.setVisibility(View.GONE);
            TextView tv1 = (TextView)view.findViewById(R.id.alertDialog_message);
            tv1.setTypeface(ConnectUIFactory.getRegularTypeface());
        }

        TextView tv = (TextView)view.findViewById(R.id.alertDialog_message);
        tv.setTypeface(ConnectUIFactory.getRegularTypeface());

        // A null message shows as empty text.
        if(mMessage != null)
        {
            ((TextView)view.findViewById(R.id.alertDialog_message)).setText(mMessage);
        }
        else
        {
            ((TextView)view.findViewById(R.id.alertDialog_message)).setText("");
        }

        // Set up the button...
        Button okButton = (Button)view.findViewById(R.id.alertDialog_okButton);
        okButton.setTypeface(ConnectUIFactory.getBoldTypeface());
        okButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // The dialog is dismissed before the callback runs; clearing mCallback afterwards
                // means a repeated tap does not call it twice.
                ConnectAlertDialogFragment.this.dismiss();
                if(mCallback != null)
                {
                    mCallback.onAlertDismissed();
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
        // DialogFragment applies its own cancelable setting to the dialog when it shows it, so
        // setCancelable(false) is needed on the fragment as well as on the dialog.
        retval.setCanceledOnTouchOutside(false);
        retval.setCancelable(false);
        setCancelable(false);

        // Return the dialog...
        return retval;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Stores every field except the callback under the keys onCreateDialog reads; the enum
        // goes in as a Serializable.
        super.onSaveInstanceState(outState);
        outState.putSerializable("type", mType);
        outState.putString("title", mTitle);
        outState.putString("message", mMessage);
        outState.putBoolean("showTitle", showTitle);
    }
}
