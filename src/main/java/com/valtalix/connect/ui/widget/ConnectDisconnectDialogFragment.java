/*
 * Shows a modal yes/no dialog asking whether to disconnect. "Yes" dismisses the dialog and fires
 * onDisconnectDevice at most once, while "No" only dismisses it. Back presses and outside touches
 * are disabled, so one of the two buttons must be used.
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

public class ConnectDisconnectDialogFragment extends
		DialogFragment {

	/**
	 * The tag uses the fully qualified class name, for example
	 * "fragment-com.valtalix.connect.ui.widget.ConnectDisconnectDialogFragment".
	 */
	public static final String FRAG_TAG = "fragment-"
			+ ConnectDisconnectDialogFragment.class.getName();

	private ConnectDisconnectDeviceDialogFragmentCallback mCallback = null;

	/**
	 * The callback is kept only in a field. If it is null, "yes" just closes the dialog.
	 */
	public static final ConnectDisconnectDialogFragment newInstance(
			ConnectDisconnectDeviceDialogFragmentCallback callback) {
		final ConnectDisconnectDialogFragment retval = new ConnectDisconnectDialogFragment();
		retval.mCallback = callback;

		return retval;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		View view = getActivity().getLayoutInflater().inflate(
				R.layout.wfd_ui_disconnect_dialog, null);

		TextView headerView = (TextView) view
				.findViewById(R.id.disconnectAlertTextView);

		Button noButton = (Button) view.findViewById(R.id.disconnectNoButton);
		Button yesButton = (Button) view
				.findViewById(R.id.disconnectYesButton);

		// apply font styles
		headerView.setTypeface(ConnectUIFactory.getRegularTypeface());
		yesButton.setTypeface(ConnectUIFactory.getBoldTypeface());
		noButton.setTypeface(ConnectUIFactory.getBoldTypeface());

		// set listeners
		yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The callback is cleared after use, so repeated clicks cannot disconnect twice.
				dismiss();
				if (mCallback != null) {
					mCallback.onDisconnectDevice();
					mCallback = null;
				}
			}
		});

		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// "No" sends no callback and, unlike the copy dialog, leaves the hosting activity
				// running.
				dismiss();
			}

		});

		// build the dialog
		Dialog retval = new AlertDialog.Builder(getActivity()).setView(view)
				.create();

		// The title is removed before the dialog is shown, since window features cannot be
		// requested after content is added.
		retval.getWindow()
				.requestFeature(Window.FEATURE_NO_TITLE);
		// Both the dialog and the fragment are marked non-cancelable, so only the buttons can
		// close it.
		retval.setCancelable(false);
		setCancelable(false);
		retval.setCanceledOnTouchOutside(false);


		return retval;
	}

	public interface ConnectDisconnectDeviceDialogFragmentCallback {
		void onDisconnectDevice();
	}

}
