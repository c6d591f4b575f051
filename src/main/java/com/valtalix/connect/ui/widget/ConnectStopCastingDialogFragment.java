/*
 * Yes/no dialog that asks whether to stop casting and reports the answer through a callback. Yes
 * calls onStopCasting and no calls onDismiss. Each button first closes the dialog and then calls
 * the callback at most once, clearing it afterwards. Back and outside touches are blocked, so the
 * dialog closes only through one of the two buttons.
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

public class ConnectStopCastingDialogFragment extends DialogFragment {
    public interface ConnectStopCastingDialogFragmentCallback {
        public void onStopCasting();
        public void onDismiss();
    }

    public static final String FRAG_TAG = "fragment-" + ConnectStopCastingDialogFragment.class.getName();

    /**
     * Set only through newInstance, and null after the first answer.
     */
    private ConnectStopCastingDialogFragmentCallback mCallback = null;

    public static final ConnectStopCastingDialogFragment newInstance(ConnectStopCastingDialogFragmentCallback callback) {
        ConnectStopCastingDialogFragment retval = new ConnectStopCastingDialogFragment();
        retval.mCallback = callback;

        return retval;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.wfd_ui_cast_stop_dialog, null);

        TextView headerView = (TextView) view.findViewById(R.id.disconnectAlertTextView);
        Button noButton = (Button) view.findViewById(R.id.disconnectNoButton);
        Button yesButton = (Button) view.findViewById(R.id.disconnectYesButton);

        headerView.setTypeface(ConnectUIFactory.getRegularTypeface());
        yesButton.setTypeface(ConnectUIFactory.getBoldTypeface());
        noButton.setTypeface(ConnectUIFactory.getBoldTypeface());

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissal is requested before the callback runs. The cleared field stops a
                // second tap from reporting again.
                dismiss();
                if (mCallback != null) {
                    mCallback.onStopCasting();
                    mCallback = null;
                }
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                if (mCallback != null) {
                    mCallback.onDismiss();
                    mCallback = null;
                }
            }
        });

        Dialog retval = new AlertDialog.Builder(getActivity()).setView(view).create();
        retval.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Blocks back and outside touches on both the dialog and the fragment.
        retval.setCancelable(false);
        setCancelable(false);
        retval.setCanceledOnTouchOutside(false);

        return retval;
    }
}
