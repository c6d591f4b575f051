/*
 * Lets the user choose how to connect a device: AP mode, home network, forget saved passwords, or
 * cancel. Which buttons appear depends on what the device supports and whether passwords are
 * cached for it. The host activity gets the choice if it implements the callback interface; it is
 * attached in onAttach and cleared in onDetach under a lock that every notify method also takes.
 * Each button sets a flag before notifying and then dismisses, so onDismiss reports cancel only
 * for dismissals that did not come from a button.
 */
package com.valtalix.connect.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.util.WearableSDKHelper;
import com.lorberia.sdk.data.Device;

public class ConnectDeviceConnectModeDialogFragment extends DialogFragment {

	/**
	 * Unlike the other dialogs, this tag uses the simple class name, giving
	 * "fragment-ConnectDeviceConnectModeDialogFragment".
	 */
	public static final String FRAG_TAG = "fragment-"
			+ ConnectDeviceConnectModeDialogFragment.class.getSimpleName();

	/**
	 * Guards mConnectModeCallback so that clearing it in onDetach and reading it in the notify
	 * methods do not interleave.
	 */
	private Object CONNECT_MODE_CALLBACK_LOCK = new Object();
	private ConnectDeviceConnectModeDialogFragmentCallbacks mConnectModeCallback = null;
	private Device mDevice;
	/**
	 * Set by every button just before it notifies. onDismiss reads it to avoid sending a second,
	 * cancel notification.
	 */
	private boolean wasDialogExplictlyDismissed = false;

	public static final ConnectDeviceConnectModeDialogFragment newInstance(
			Device device) {
		final ConnectDeviceConnectModeDialogFragment retval = new ConnectDeviceConnectModeDialogFragment();
		retval.mDevice = device;
		return retval;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// If the activity does not implement the interface, the callback stays null and every
		// notification is silently dropped.
		if (activity instanceof ConnectDeviceConnectModeDialogFragmentCallbacks) {
			mConnectModeCallback = (ConnectDeviceConnectModeDialogFragmentCallbacks) activity;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		View view = getActivity().getLayoutInflater().inflate(R.layout.wfd_ui_device_connect_mode_dialog, null);
		
		// Uses a plain Dialog with the platform light dialog theme. requestWindowFeature comes
		// before setContentView, as Android requires.
		final Dialog retval = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog);
		
		retval.requestWindowFeature(Window.FEATURE_NO_TITLE);
		retval.setContentView(view);

		// apply proper styles
		TextView title = (TextView) view.findViewById(R.id.deviceConnectModeDialog_title);
		title.setTypeface(ConnectUIFactory.getRegularTypeface());
		
		final boolean haveAPPassword;
		final boolean haveHomePassword;
		
		if( WearableSDKHelper.doesDeviceSupportApConnectionMode(mDevice) )
		{
			// An AP password counts only when one is cached and the AP is secure, so a cached
			// password for an open AP does not show Forget.
			haveAPPassword = mDevice.hasCachedPasswordForAPMode() && mDevice.isAPSecure(); 
			// set up the button
			TextView apButton = (TextView) view.findViewById(R.id.deviceConnectModeDialog_apButton);
			apButton.setTypeface(ConnectUIFactory.getBoldTypeface());
		}
		else
		{
			haveAPPassword = false;
			
			// hide both of these views
			view.findViewById(R.id.deviceConnectModeDialog_apButton).setVisibility(View.GONE);
			view.findViewById(R.id.deviceConnectModeDialog_apLine).setVisibility(View.GONE);
		}

		if( WearableSDKHelper.doesDeviceSupportHomeNetworkConnectionMode(mDevice) )
		{
			// A home password counts only when home-network security is enabled and a password is
			// cached for the device.
			haveHomePassword = WearableSDKHelper.isDeviceHomeNetworkSecurityEnabled(mDevice)
				&& WearableSDKHelper.isPasswordCachedForHomeNetworkDevice(mDevice);
			// set up the button
			TextView homeButton = (TextView) view.findViewById(R.id.deviceConnectModeDialog_homeButton);
			homeButton.setTypeface(ConnectUIFactory.getBoldTypeface());
		}
		else
		{
			haveHomePassword = false;
			
			// hide both of these views
			view.findViewById(R.id.deviceConnectModeDialog_homeButton).setVisibility(View.GONE);
			view.findViewById(R.id.deviceConnectModeDialog_apLine).setVisibility(View.GONE);
		}
		
		// set up the button
		
		if( haveAPPassword || haveHomePassword ) {
			// Forget is shown when at least one supported mode has a saved password. If neither
			// does, for example with AP unsupported and home security off, both Forget and its
			// divider are hidden.
			TextView forgetButton = (TextView) view.findViewById(R.id.deviceConnectModeDialog_forgetButton);
			forgetButton.setTypeface(ConnectUIFactory.getRegularTypeface());
		}
		else
		{
			// hide both of these views
			view.findViewById(R.id.deviceConnectModeDialog_forgetButton).setVisibility(View.GONE);
			view.findViewById(R.id.deviceConnectModeDialog_forgetLine).setVisibility(View.GONE);
		}
		
		// set up the button
		Button cancel = (Button) view.findViewById(R.id.deviceConnectModeDialog_cancelButton);
		cancel.setTypeface(ConnectUIFactory.getRegularTypeface());

		// set listeners
		cancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// flag that dialog was explicitly dismissed
						wasDialogExplictlyDismissed = true;
						notifyOnConnectModeCancel();
						dismiss();
					}
				});
		
		// Listeners are attached even to buttons hidden with GONE, but those buttons cannot be
		// clicked.
		Button apButton = (Button) view.findViewById(R.id.deviceConnectModeDialog_apButton);
		apButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// flag that dialog was explicitly dismissed
						wasDialogExplictlyDismissed = true;
						notifyOnConnectModeAP();
						dismiss();
					}
				});

		Button homeButton = (Button) view.findViewById(R.id.deviceConnectModeDialog_homeButton);
		homeButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// flag that dialog was explicitly dismissed
						wasDialogExplictlyDismissed = true;
						notifyOnConnectModeHome();
						dismiss();
					}
				});
		
		Button forgetButton = (Button) view.findViewById(R.id.deviceConnectModeDialog_forgetButton);
		forgetButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// flag that dialog was explicitly dismissed
						wasDialogExplictlyDismissed = true;
						notifyOnConnectModeForget();
						dismiss();
					}
				});
		
		return retval;
	}

	@Override
	public void onDetach() {
		// After this point, a notify call that takes the lock sees null and sends nothing to the
		// detached activity.
		synchronized (CONNECT_MODE_CALLBACK_LOCK) {
			mConnectModeCallback = null;
		}
		super.onDetach();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Covers dismissals such as a back press or a touch outside, which this dialog does not
		// disable, and reports them as a cancel.
		if (!wasDialogExplictlyDismissed) {
			notifyOnConnectModeCancel();
		}
	}

	/**
	 * Each notify method passes along the device given to newInstance and does nothing when no
	 * callback is attached.
	 */
	private void notifyOnConnectModeAP() {
		synchronized (CONNECT_MODE_CALLBACK_LOCK) {
			if (mConnectModeCallback != null) {
				mConnectModeCallback.onConnectModeAP(mDevice);
			}
		}
	}

	private void notifyOnConnectModeHome() {
		synchronized (CONNECT_MODE_CALLBACK_LOCK) {
			if (mConnectModeCallback != null) {
				mConnectModeCallback.onConnectModeHome(mDevice);
			}
		}
	}

	private void notifyOnConnectModeForget() {
		synchronized (CONNECT_MODE_CALLBACK_LOCK) {
			if (mConnectModeCallback != null) {
				mConnectModeCallback.onConnectModeForget(mDevice);
			}
		}
	}

	private void notifyOnConnectModeCancel() {
		synchronized (CONNECT_MODE_CALLBACK_LOCK) {
			if (mConnectModeCallback != null) {
				mConnectModeCallback.onConnectModeCancel(mDevice);
			}
		}
	}

	/**
	 * The host activity implements this interface to learn which option was chosen for the device.
	 */
	public interface ConnectDeviceConnectModeDialogFragmentCallbacks {
		void onConnectModeAP(Device device);
		void onConnectModeHome(Device device);
		void onConnectModeForget(Device device);
		void onConnectModeCancel(Device device);
	}
}
