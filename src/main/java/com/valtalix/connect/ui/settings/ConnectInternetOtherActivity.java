/*
 * Collects a hidden Wi-Fi network's name and security type and asks the current device to add and
 * join it. The Connect button validates the name through the device. It then either adds an open
 * network directly or opens a password dialog whose submit callback resumes the add. The fields
 * mNetworkBeingAdded and mSecurity carry the pending network across that dialog, and a non-null
 * mProgressFragment marks an add in progress, during which back presses are ignored. The add chain
 * runs add, then connect. Each outcome returns to the UI thread to drop the progress dialog and
 * then either leaves the screen or shows an alert and re-enables the button.
 */
package com.valtalix.connect.ui.settings;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.localytics.android.Localytics;
import com.valtalix.connect.AbstractConnectActivity;
import com.valtalix.connect.R;
import com.valtalix.connect.data.type.ConnectDeviceConnectionMode;
import com.valtalix.connect.localytics.LocalyticsConstants;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.widget.AbstractConnectDevicePasswordDialogFragment;
import com.valtalix.connect.ui.widget.ConnectAlertDialogFragment;
import com.valtalix.connect.ui.widget.ConnectAlertDialogTypes;
import com.valtalix.connect.ui.widget.ConnectDeviceApPasswordDialogFragment;
import com.valtalix.connect.ui.widget.ConnectProgressDialogFragment;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.HomeNetworkInfo;
import com.lorberia.sdk.data.WiFiSecurityModel;
import com.lorberia.sdk.settings.IHomeNetworkAddHandler;
import com.lorberia.sdk.settings.IHomeNetworkConnectHandler;
import com.lorberia.sdk.settings.ISSIDChangedHandler;

public class ConnectInternetOtherActivity extends AbstractConnectActivity
		implements AbstractConnectDevicePasswordDialogFragment.ConnectDevicePasswordDialogFragmentCallbacks {

	/**
	 * Placeholder inside the header's layout text; it is replaced with the device type string when
	 * the screen is created.
	 */
	private static final String DEVICE_FORMAT_TAG = "{device-type}";

	private ConnectProgressDialogFragment mProgressFragment;
	/**
	 * Security picked with the three checkboxes; it starts as none to match the box that is
	 * checked initially.
	 */
	private WiFiSecurityModel mSecurity = WiFiSecurityModel.WFS_None;
	/**
	 * Network name held while the password dialog is open; connectToNetwork sets it and
	 * addHomeNetworkInternal clears it.
	 */
	private String mNetworkBeingAdded = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wfd_internet_other_activity);

		// Customize the view
		TextView header = (TextView) findViewById(R.id.header);
		if (header != null) {
			header.setTypeface(ConnectUIFactory.getRegularTypeface());
			String newHeaderText = header.getText().toString()
					.replace(DEVICE_FORMAT_TAG, ConnectUIFactory.getDriveTypeString());
			header.setText(newHeaderText);
		}
		
		final EditText nameView = (EditText) findViewById(R.id.internet_name);
		if (nameView != null) {
			nameView.setTypeface(ConnectUIFactory.getRegularTypeface());
		}
		
		final TextView security = (TextView) findViewById(R.id.internet_security_label);
		if (security != null) {
			security.setTypeface(ConnectUIFactory.getRegularTypeface());
		}
		
		final CheckedTextView none = (CheckedTextView) findViewById(R.id.internet_none_check);
		final CheckedTextView wep = (CheckedTextView) findViewById(R.id.internet_wep_check); 
		final CheckedTextView wpa = (CheckedTextView) findViewById(R.id.internet_wpa2_check); 
		
		none.setTypeface(ConnectUIFactory.getRegularTypeface());
		wep.setTypeface(ConnectUIFactory.getRegularTypeface());
		wpa.setTypeface(ConnectUIFactory.getRegularTypeface());
		
		// The three checkboxes act as one radio group: each click listener checks its own box,
		// unchecks the other two and records the matching security model.
		none.setChecked(true);
		wep.setChecked(false);
		wpa.setChecked(false);
		
		none.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSecurity = WiFiSecurityModel.WFS_None;
				none.setChecked(true);
				wep.setChecked(false);
				wpa.setChecked(false);
			}
		});
		
		wep.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSecurity = WiFiSecurityModel.WFS_WEP;
				none.setChecked(false);
				wep.setChecked(true);
				wpa.setChecked(false);
			}
		});
		
		wpa.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSecurity = WiFiSecurityModel.WFS_WPA2;
				none.setChecked(false);
				wep.setChecked(false);
				wpa.setChecked(true);
			}
		});
		
		// Setup the connect button
		final Button okButton = (Button) findViewById(R.id.connect_button);
		if (okButton != null) {
			okButton.setTypeface(ConnectUIFactory.getBoldTypeface());
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Get current Device
					Device mWearableDevice = mWearableSdk.getCurrentDevice();
					// With no current device the click does nothing and the button stays enabled.
					if (mWearableDevice != null) {
						String networkName = nameView.getText().toString();
						ISSIDChangedHandler.SSIDValidationResults res = mWearableDevice.validateSSID(networkName);
						// Any validation result other than WDS_SSID_Okay shows the invalid-name
						// alert and leaves the button usable for another try.
						if (res != ISSIDChangedHandler.SSIDValidationResults.WDS_SSID_Okay) {
							complainAboutSSID();
						} else {
							// Disabling the button blocks double submits; it is restored by
							// complainAboutAddError or by the password dialog's cancel and
							// too-many-attempts callbacks.
							okButton.setEnabled(false);
							okButton.setText(R.string.settings_internet_other_connecting);
							connectToNetwork(networkName, mSecurity);
						}
					}
				}
			});
		}

		// Action bar
		ViewGroup actionbarView = (ViewGroup) getLayoutInflater().inflate(
				R.layout.wfd_actionbar_left_right_title_custom_view, null);
			
		// Style the action bar
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionbarView);
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.wfd_actionbar_background)));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			actionBar.setElevation(0f);
		}
		
		final Button backButton = (Button) actionbarView.findViewById(R.id.btn_action_bar_back);
		backButton.setTypeface(ConnectUIFactory.getRegularTypeface());
		backButton.setText(R.string.settings_internet_other_title);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the same slide transition as onBackPressed, but without its progress check.
				finish();
				overridePendingTransition(R.anim.right_slide_in_left, R.anim.right_slide_out_left);
			}
		});
		backButton.setBackground(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

		final TextView rightText = (TextView) actionbarView.findViewById(R.id.txt_action_bar_right_title);
		rightText.setTypeface(ConnectUIFactory.getRegularTypeface());
		rightText.setText(R.string.emptyContentDescription);
	}

	/**
	 * For handling the back press transition
	 */
	@Override
	public void onBackPressed() {
		// While an add is in progress the progress dialog is set, and back presses are swallowed
		// so the screen cannot close mid-operation.
		if(mProgressFragment == null){
			finish();
			overridePendingTransition(R.anim.right_slide_in_left, R.anim.right_slide_out_left);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Screen tagging is reported only when the data sharing flag is on.
		if(LocalyticsConstants.isDataSharingOn == true){
			Localytics.openSession();
			Localytics.tagScreen("Other Network");
			Localytics.upload();
		}
	}



	/**
	 * Show an error dialog complaining that the entered network name is not valid
	 */
	private void complainAboutSSID() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction xact = fm.beginTransaction();
		// Any alert already shown under the shared tag is removed in the same transaction that
		// shows the new one, so alerts don't stack.
		Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			xact.remove(oldFrag);
			xact.addToBackStack(null);
		}
		String message = getResources().getString(R.string.settings_internet_other_name_error);
		ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(
				ConnectAlertDialogTypes.AlertWarn, message);
		alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
		// Runs the committed transaction now, so the dialog is attached before this method
		// returns.
		fm.executePendingTransactions();
	}
	
	/**
	 * Shows the add or connect failure alert and resets the Connect button's text and enabled
	 * state so the user can retry.
	 */
	private void complainAboutAddError() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction xact = fm.beginTransaction();
		Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			xact.remove(oldFrag);
			xact.addToBackStack(null);
		}
		String message = getResources().getString(R.string.settings_internet_add_error);
		ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(
				ConnectAlertDialogTypes.AlertWarn, message);
		alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
		final Button okButton = (Button) findViewById(R.id.connect_button);
		if (okButton != null) {
			okButton.setText(R.string.settings_internet_other_connect);
			okButton.setEnabled(true);
		}
	}
	
	private void connectToNetwork(final String network, WiFiSecurityModel security) {
		// Open networks skip the password step and are added with a null password; WEP and WPA2 go
		// through the dialog, which resumes at onPasswordDialogSubmit.
		if (security == WiFiSecurityModel.WFS_None) {
			addHomeNetworkInternal(network, security, null);
		} else {
			// We need a password. Show the Password dialog
			mNetworkBeingAdded = network;
			mSecurity = security;
			showPasswordDialog();
		}		
	}

	/**
	 * Hide the previously shown progress dialog
	 */
	private void hideAddHomeNetworkProgress() {
		// Posted through runOnUiThread, which runs at once when already on the UI thread. So
		// mProgressFragment is null by the caller's next line, and that lets onBackPressed close
		// the screen after a successful connect.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mProgressFragment != null) {
					FragmentManager fm = getFragmentManager();
					FragmentTransaction xact = fm.beginTransaction();
					xact.remove(mProgressFragment);
					xact.commit();
					mProgressFragment = null;
				}
			}
		});
	}

	/**
	 * Show a 'Adding Network...' progress dialog modally.
	 */
	private void showAddHomeNetworkProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FragmentManager fm = getFragmentManager();
				FragmentTransaction xact = fm.beginTransaction();
				Fragment oldFrag = fm
						.findFragmentByTag(ConnectProgressDialogFragment.FRAG_TAG);
				// A leftover progress dialog is removed in its own committed transaction, and a
				// fresh transaction is opened to show the new one.
				if (oldFrag != null) {
					xact.remove(oldFrag);
					xact.commit();
					xact = fm.beginTransaction();
				}
				mProgressFragment = ConnectProgressDialogFragment
						.newInstance(getResources().getString(R.string.settings_internet_add));
				mProgressFragment.show(xact, ConnectProgressDialogFragment.FRAG_TAG);
				fm.executePendingTransactions();
			}
		});
	}

	/**
	 * Shows a Password Modal dialog
	 */
	private void showPasswordDialog() {
		// before we show the dialog, be sure to remove any current ones from a previous iteration
		FragmentManager fm = getFragmentManager();
		Fragment oldFrag = fm.findFragmentByTag(AbstractConnectDevicePasswordDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			// Removing a dialog from an earlier attempt keeps two password dialogs from sharing
			// the same tag.
			fm.beginTransaction().remove(oldFrag).commit();
		}

		// the network the password is being asked for
		HomeNetworkInfo network = new HomeNetworkInfo(mNetworkBeingAdded, mNetworkBeingAdded.getBytes(),
				-1, false, mSecurity);
		
		// The HomeNetworkInfo passed in needs mNetworkBeingAdded to be non-null, and its SSID
		// bytes come from String.getBytes with the platform default charset.
		AbstractConnectDevicePasswordDialogFragment passwordDialogFragment = ConnectDeviceApPasswordDialogFragment.newInstance(network);

		// Show the dialog
		passwordDialogFragment.show(fm, AbstractConnectDevicePasswordDialogFragment.FRAG_TAG);
	}

	@Override
	public void onPasswordDialogSubmit(ConnectDeviceConnectionMode connectionMode, String password) {
		// The connection mode from the dialog is not used; the network name and security come from
		// the fields stored by connectToNetwork.
		addHomeNetworkInternal(mNetworkBeingAdded, mSecurity, password);
	}

	@Override
	public void onPasswordDialogCancel() {
		// Cancel restores the Connect button so the user can edit and try again;
		// mNetworkBeingAdded stays set until the next attempt overwrites it.
		final Button okButton = (Button) findViewById(R.id.connect_button);
		if (okButton != null) {
			okButton.setText(R.string.settings_internet_other_connect);
			okButton.setEnabled(true);
		}
	}
	
	@Override
	public void onTooManyPasswordAttempts() {
		// Applies the same reset as onPasswordDialogCancel.
		final Button okButton = (Button) findViewById(R.id.connect_button);
		if (okButton != null) {
			okButton.setText(R.string.settings_internet_other_connect);
			okButton.setEnabled(true);
		}
	}

	private void addHomeNetworkInternal(String network, WiFiSecurityModel security, String password) {
		final Device device = mWearableSdk.getCurrentDevice();
		// Cleared as soon as it is consumed, since the name now arrives as the network parameter.
		mNetworkBeingAdded = null;

		if (device != null) {
			showAddHomeNetworkProgress();
			// Device monitoring is ended and this activity is removed as a connectivity handler
			// before the add starts.
			device.endDeviceMonitoring();
			mWearableSdk.getConnectivityProxy().removeHandler(this);
			// Two-stage chain: a successful add calls connectToHomeNetwork on the UI thread with
			// the returned network info. A successful connect hides progress and leaves through
			// onBackPressed, while an add or connect error hides progress and shows the retry
			// alert.
			device.addHiddenHomeNetwork(network, security, password, new IHomeNetworkAddHandler() {
				@Override
				public void homeNetworkAdded(Device d, final HomeNetworkInfo network) {
					// Each SDK callback switches to the UI thread before it touches fragments or
					// views.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							device.connectToHomeNetwork(network, new IHomeNetworkConnectHandler() {
								@Override
								public void homeNetworkConnected(Device d) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											hideAddHomeNetworkProgress();
											onBackPressed();
										}
									});
								}

								@Override
								public void homeNetworkConnectError(Device d, IHomeNetworkConnectHandler.HomeNetworkConnectErrors code) {
									// A connect error shows an alert and keeps the screen open
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											hideAddHomeNetworkProgress();
											complainAboutAddError();
										}
									});
								}
							});
						}
					});
				}

				@Override
				public void homeNetworkAddError(Device device, IHomeNetworkAddHandler.HomeNetworkAddErrors code) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hideAddHomeNetworkProgress();
							complainAboutAddError();
						}
					});
				}
			});
		}
	}
}
