package com.valtalix.connect.ui.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;

/**
 * Blocking dialog with a rotating logo, no buttons and no callback. Nothing in it closes it, so
 * the host must call dismiss.
 */
public class ConnectHomeNetworkAddedDialogFragment extends DialogFragment {

    /**
     * Fragment Tag.
     */
    public static final String FRAG_TAG
            = "fragment-" + ConnectHomeNetworkAddedDialogFragment.class.getName();

    /**
     * Optional title to display. If null, the layout's default title is kept.
     */
    private String mTitle = null;
    /**
     * Message given at creation.
     */
    private String mMessage = null;

    /**
     * Returns new instance of the dialog.
     *
     * @param message Message
     * @return ConnectHomeNetworkAddedDialogFragment instance
     */
    public static final ConnectHomeNetworkAddedDialogFragment newInstance(final String message) {
        // Passing a null title keeps the layout's own title.
        return newInstance(null, message);
    }


    /**
     * Returns new instance of the dialog.
     *
     * @param title   Optional title to display. If null, the layout's default title is kept.
     * @param message Message
     * @return ConnectHomeNetworkAddedDialogFragment instance
     */
    public static final ConnectHomeNetworkAddedDialogFragment newInstance(final String title,
                                                                    final String message) {
        ConnectHomeNetworkAddedDialogFragment retval = new ConnectHomeNetworkAddedDialogFragment();
        retval.mTitle = title;
        retval.mMessage = message;
        return retval;
    }


    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final View view = getActivity().getLayoutInflater().inflate(
                R.layout.wfd_ui_home_network_added_dialog, null);
        ((TextView) view.findViewById(R.id.questionDialog_title))
                .setTypeface(ConnectUIFactory.getRegularTypeface());
        // With no else branch, a null title leaves the layout's default text in place.
        if (mTitle != null) {
            ((TextView) view.findViewById(R.id.questionDialog_title)).setText(mTitle);
        }

        Animation logoanimation = AnimationUtils
                .loadAnimation(getActivity(), R.anim.launch_rotate);
        // setAnimation schedules the loaded animation rather than starting it. It runs once the
        // view is first drawn.
        view.findViewById(R.id.uiProgressDialog_animation).setAnimation(logoanimation);

        // Create the alert dialog and return it.
        Dialog retval = new AlertDialog.Builder(getActivity()).setView(view).create();
        retval.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Back and outside taps can't close it. The key listener below also shows a hint instead.
        retval.setCancelable(false);
        retval.setCanceledOnTouchOutside(false);
        retval.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(final DialogInterface dialog, final int keyCode,
                    final KeyEvent event) {
                // The hint toast is shown for every key event the dialog receives, not only back.
                Activity act = getActivity();
                Toast.makeText(act,
                        act.getResources().getString(
                                R.string.settings_internet_back_button_hint),
                        Toast.LENGTH_SHORT).show();

                // Swallow the back key so the dialog stays open.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Returning true consumes back before default handling can close the dialog.
                    // Other keys are passed on.
                    return true;
                } else {
                    return false;
                }
            }
        });
        return retval;
    }

}
