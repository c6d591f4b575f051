/*
 * Builds the navigation menu, which lists settings, downloads, help, internet, gallery backup and
 * about entries, shows status rings for battery, drive and SD card, and reports auto-backup
 * progress. onCreateView inflates the layout, caches view references and wires click handlers.
 * Most entries build an Intent and pass it to the host activity through
 * NavigationActivityRequestCallback instead of starting it directly. onResume refreshes the
 * display and registers this fragment with the backup and local-file managers, and onPause
 * unregisters it, so SDK callbacks arrive only between those two calls and are re-posted to the UI
 * thread before any view is touched. The host calls animateDeviceStatusIconsOut and
 * animateDeviceStatusIconsIn to slide the status rings off and back on.
 */
package com.valtalix.connect.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import com.lorberia.sdk.impl.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valtalix.connect.AbstractConnectFragment;
import com.valtalix.connect.R;
import com.valtalix.connect.localytics.LocalyticsConstants;
import com.valtalix.connect.ui.settings.ConnectAboutActivity;
import com.valtalix.connect.ui.settings.ConnectDeviceBackupActivity;
import com.valtalix.connect.ui.settings.ConnectDeviceSettingsActivity;
import com.valtalix.connect.ui.settings.ConnectHelpActivity;
import com.valtalix.connect.ui.settings.ConnectInternetActivity;
import com.valtalix.connect.ui.settings.ConnectInternetHelpActivity;
import com.valtalix.connect.ui.settings.downloads.ConnectMyDownloadsActivity;
import com.valtalix.connect.ui.widget.ConnectAlertDialogFragment;
import com.valtalix.connect.ui.widget.ConnectAlertDialogTypes;
import com.valtalix.connect.ui.widget.PercentageBatteryRingView;
import com.valtalix.connect.ui.widget.PercentageRingView;
import com.lorberia.sdk.IAutoBackupManager;
import com.lorberia.sdk.IAutoBackupStateChangedHandler;
import com.lorberia.sdk.ILocalFileChangedHandler;
import com.lorberia.sdk.data.AutoBackupState;
import com.lorberia.sdk.data.BatterySettings;
import com.lorberia.sdk.data.CardInfo;
import com.lorberia.sdk.data.CardStatus;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.impl.WearableSDK;

import java.io.File;

/**
 * Implements both SDK handler interfaces so that one instance can be registered with the local
 * file manager and with the current device's auto-backup manager.
 */
public class ConnectNavigationFragment extends AbstractConnectFragment implements ILocalFileChangedHandler, IAutoBackupStateChangedHandler {
	/**
	 * Tag built from the fully qualified class name, so it is unique to this fragment type when
	 * the host looks it up in a FragmentManager.
	 */
	public static final String FRAG_TAG = "fragment-" + ConnectNavigationFragment.class.getName();

	private Handler handler = new Handler();
	
	/**
	 * Placeholder tokens that appear literally inside string resources. The code swaps them out
	 * with String.replace, so a resource whose token text differs from these constants is shown
	 * unchanged.
	 */
	public static final String DEVICE_TYPE_FORMAT = "{drive-type}";
	public static final String NETWORK_NAME_FORMAT = "{network-name}";
	private static final String SOFTWARE_VERSION_BUILD_VAR = "{software-build-string}";
	private static final String COUNT_FORMAT_TAG = "{count}";
	private static final String TOTAL_FORMAT_TAG = "{total}";
	
	/**
	 * Per-instance lock that guards mNavCallback, so onDestroy clearing the callback cannot
	 * interleave with notifyOnActivityRequested reading it.
	 */
	private Object NAVIGATION_LOCK = new Object();
	/**
	 * Set in onAttach only when the host implements the interface. While it is null, every click
	 * that requests an activity is silently dropped.
	 */
	private NavigationActivityRequestCallback mNavCallback = null;
	
	/**
	 * Menu entries and their separator lines; updateDeviceStatusDisplay always shows or hides an
	 * entry together with its line.
	 */
	private View mInternetView = null;
	private View mSettingsView = null;
	private View mMyDownloadsView = null;
	private TextView mMyDownloadsNotificationTextView = null;
	private View mHelpView = null;
	private View mAboutView = null;
	private View mGalleryBackupView = null;
	
	private View mInternetLineView = null;
	private View mSettingsLineView = null;
	private View mMyDownloadsLineView = null;
	private View mHelpLineView = null;
	private View mGalleryBackupLineView = null;
	private View mAboutLineView = null;

	/**
	 * Backup status row; updateBackupCore fills its two labels, its pause/resume button and its
	 * progress bar.
	 */
	private LinearLayout mBackupLayout = null;
	private TextView mBackupStatusTextView = null;
	private TextView mBackupProgressTextView = null;
	private ImageButton mBackupButton = null;
	private ProgressBar mBackupProgressBar = null;
			
	
	/**
	 * Status containers start 400 pixels below their layout position (set in onCreateView), and
	 * the ring views inside them receive the animated percentage values.
	 */
	private View mDeviceStatusDriveView = null;
	private PercentageRingView mDeviceStatusDrivePercentageView = null;
	
	private View mDeviceStatusSDCardView = null;
	private PercentageRingView mDeviceStatusSDCardPercentageView = null;
	
	private View mDeviceStatusBatteryView = null;
	private PercentageBatteryRingView mDeviceStatusBatteryPercentageView = null;
	
	private TextView mAppVersion;
	private TextView mBatteryTextView;

	private LinearLayout mMyDownloadsNotificationLayout;
	/**
	 * Free-space fractions in the range 0 to 1 (free divided by total, so 0.25 means a quarter
	 * free); animateDeviceStatusIconsIn uses them as the end values of the ring animations.
	 */
	private float batteryPct = 0;
	private float drivePct = 0;
	private float sdCardPct = 0;

	private boolean isAnimating = false;

	/**
	 * Takes no arguments and puts nothing into a Bundle, so the fragment carries no saved state of
	 * its own.
	 */
	public static final ConnectNavigationFragment newInstance() {
		ConnectNavigationFragment retval = new ConnectNavigationFragment();
		return retval;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof NavigationActivityRequestCallback) {
			mNavCallback = (NavigationActivityRequestCallback)activity;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View retval = inflater.inflate(R.layout.wfd_navigation_menu, container, false);
		
		// The backup row uses generic ids (leftSummary, rightSummary, rightButton, progressBar)
		// that are looked up from the root view, so they are expected to be unique within this
		// layout.
		mBackupLayout = (LinearLayout)retval.findViewById(R.id.navigation_deviceBackupContainer);
		mBackupStatusTextView = (TextView)retval.findViewById(R.id.leftSummary);
		mBackupProgressTextView = (TextView)retval.findViewById(R.id.rightSummary);
		mBackupButton = (ImageButton)retval.findViewById(R.id.rightButton);
		mBackupProgressBar = (ProgressBar)retval.findViewById(R.id.progressBar);
		
		mBackupStatusTextView.setTypeface(ConnectUIFactory.getRegularTypeface());
		mBackupProgressTextView.setTypeface(ConnectUIFactory.getRegularTypeface());
		
		// Acts as a toggle driven by the SDK state, not by the icon shown: Running or Prepare
		// pauses, Paused resumes, and every other state does nothing. updateBackupButton shows the
		// pause icon for code 1 and the refresh icon for code 2 to match.
		mBackupButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Get status of backup.
				Device device = mWearableSdk.getCurrentDevice();
				// Without a current device there is no backup manager to act on, so the click is
				// ignored.
				if (device == null) {
					return;
				}
				IAutoBackupManager backupManager = device.getAutoBackupManager();
				
				if(backupManager.getBackupState() == AutoBackupState.ABS_Running || backupManager.getBackupState() == AutoBackupState.ABS_Prepare){
					backupManager.pauseBackup(null);
				}else if(backupManager.getBackupState() == AutoBackupState.ABS_Paused){
					backupManager.resumeBackup();
				}
			}
		});
		

		// Each entry is cast to Button to set its typeface, so the layout must declare these ids
		// as Button subclasses or inflation will fail with a ClassCastException.
		mSettingsView = retval.findViewById(R.id.navigation_settings);
		mSettingsLineView = retval.findViewById(R.id.navigation_settings_line);
		((Button)mSettingsView).setTypeface(ConnectUIFactory.getRegularTypeface());
		mSettingsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent launchSettingsIntent = new Intent(ConnectNavigationFragment.this.getActivity(), ConnectDeviceSettingsActivity.class);
				notifyOnActivityRequested(launchSettingsIntent);
			}
		});
		
		mAboutView = retval.findViewById(R.id.navigation_about);
		mAboutLineView = retval.findViewById(R.id.navigation_about_line);
		((Button)mAboutView).setTypeface(ConnectUIFactory.getRegularTypeface());
		mAboutView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent launchAboutIntent = new Intent(ConnectNavigationFragment.this.getActivity(), ConnectAboutActivity.class);
				notifyOnActivityRequested(launchAboutIntent);
			}
		});
		// About is hidden by default. It is shown only when no device is present and the host is
		// ConnectNotConnectedHelpActivity.
		mAboutView.setVisibility(View.GONE);
		mAboutLineView.setVisibility(View.GONE);
		
		mGalleryBackupView = retval.findViewById(R.id.navigation_gallery_backup);
		mGalleryBackupLineView = retval.findViewById(R.id.navigation_gallery_backup_line);
		((Button)mGalleryBackupView).setTypeface(ConnectUIFactory.getRegularTypeface());
		mGalleryBackupView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent launchBackupActivity = new Intent(ConnectNavigationFragment.this.getActivity(), ConnectDeviceBackupActivity.class);
				notifyOnActivityRequested(launchBackupActivity);
			}
		});
		
		
		mHelpView = retval.findViewById(R.id.navigation_help);
		mHelpLineView = retval.findViewById(R.id.navigation_help_line);
		((Button)mHelpView).setTypeface(ConnectUIFactory.getRegularTypeface());
		mHelpView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent launchHelpIntent = new Intent(ConnectNavigationFragment.this.getActivity(), ConnectHelpActivity.class);
				notifyOnActivityRequested(launchHelpIntent);
			}
		});

		// Badge showing the number of new downloaded files; updateDeviceStatusDisplay and
		// animateDeviceStatusIconsIn set its text and visibility.
		mMyDownloadsNotificationTextView = (TextView) retval
				.findViewById(R.id.navigation_downloads_notification);
		mMyDownloadsNotificationLayout = (LinearLayout) retval
				.findViewById(R.id.navigation_downloads_notification_layout);
		mMyDownloadsNotificationTextView
				.setTypeface(ConnectUIFactory.getBoldTypeface());

		mMyDownloadsView = retval.findViewById(R.id.navigation_downloads);
		mMyDownloadsLineView = retval.findViewById(R.id.navigation_downloads_line);
		((Button) mMyDownloadsView).setTypeface(ConnectUIFactory.getRegularTypeface());
		mMyDownloadsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent launchMyDownloadsIntent = new Intent(ConnectNavigationFragment.this.getActivity(), ConnectMyDownloadsActivity.class);
				notifyOnActivityRequested(launchMyDownloadsIntent);
			}
		});
		
		// No click listener is attached here. updateDeviceStatusDisplay installs one of two
		// listeners depending on whether a device connection exists, and replaces it on each
		// refresh.
		mInternetView = retval.findViewById(R.id.navigation_internet);
		mInternetLineView = retval.findViewById(R.id.navigation_internet_line);
		((Button)mInternetView).setTypeface(ConnectUIFactory.getRegularTypeface());

		mBatteryTextView = (TextView) retval.findViewById(R.id.navigation_deviceStatus_battery_name);
		mBatteryTextView.setTypeface(ConnectUIFactory.getRegularTypeface());

		((TextView)retval.findViewById(R.id.navigation_deviceStatus_android_name)).setTypeface(ConnectUIFactory.getRegularTypeface());

		((TextView)retval.findViewById(R.id.navigation_deviceStatus_drive_name)).setTypeface(ConnectUIFactory.getRegularTypeface());

		mDeviceStatusDriveView = retval.findViewById(R.id.navigation_deviceStatus_drive);
		// Pushes each status view 400 pixels down so it starts off its resting position;
		// animateDeviceStatusIconsIn animates translationY from 400 back to 0.
		mDeviceStatusDriveView.setTranslationY(400f);
		mDeviceStatusDrivePercentageView = (PercentageRingView) retval
				.findViewById(R.id.navigation_deviceStatus_drive_percentageView);

		mDeviceStatusSDCardView = retval.findViewById(R.id.navigation_deviceStatus_sdCard);
		mDeviceStatusSDCardView.setTranslationY(400f);
		mDeviceStatusSDCardPercentageView = (PercentageRingView) retval
				.findViewById(R.id.navigation_deviceStatus_sdCard_percentageView);

		mDeviceStatusBatteryView = retval.findViewById(R.id.navigation_deviceStatus_battery);
		mDeviceStatusBatteryView.setTranslationY(400f);
		mDeviceStatusBatteryPercentageView = (PercentageBatteryRingView) retval
				.findViewById(R.id.navigation_deviceStatus_battery_percentageView);
		
		// The app version line is made visible only by the no-device branch of
		// updateDeviceStatusDisplay.
		mAppVersion = (TextView) retval.findViewById(R.id.navigation_app_version);
		mAppVersion.setTypeface(ConnectUIFactory.getRegularTypeface());
		return retval;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		updateDeviceStatusDisplay();
		Device device = mWearableSdk.getCurrentDevice();
		// The null checks match the ones in onPause, so registration and removal happen under the
		// same conditions.
		if (device != null && device.getAutoBackupManager() != null)
		{
			device.getAutoBackupManager().addBackupStateChangedHandler(this);
			updateBackupStatusForBackupManager(device.getAutoBackupManager());
		}

		mWearableSdk.getLocalFileManager().addChangedHandler(this);
	}
	
	@Override
	public void onPause() {
		Device device = mWearableSdk.getCurrentDevice();
		if (device != null && device.getAutoBackupManager() != null)
		{
			device.getAutoBackupManager().removeBackupStateChangedHandler(this);
		}
		mWearableSdk.getLocalFileManager().removeChangedHandler(this);
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		synchronized (NAVIGATION_LOCK) {
			mNavCallback = null;
		}

		super.onDestroy();
	}
	
	@SuppressWarnings("deprecation")
	@TargetApi(18)
	private float percentFreeAndroid() {
		// Get the percentage free on the Android file system.

		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());

		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? (float) stat
				.getAvailableBlocksLong() / stat.getBlockCountLong()
				: (float) stat.getAvailableBlocks() / stat.getBlockCount();
	}
	
	/**
	 * Recomputes the menu from SDK state. It runs from onResume and, through
	 * numberOfNewLocalFilesChanged, on the UI thread. It sets the internet entry label and
	 * listener, the download badge, which entries are visible, the status ring visibility and
	 * fractions, and either the backup row or the app version line.
	 */
	private void updateDeviceStatusDisplay() {
		// Update the drive status data.

		Device device = WearableSDK.getInstance().getCurrentDevice();

		// If connected to the device, show the default internet entry.
		if (mWearableSdk.getConnectivityProxy().isConnectedToDevice()) {
			String format = getResources().getString(R.string.menu_internet);
			((Button)mInternetView).setText(format);
			mInternetView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent launchInternetIntent;
					if (ConnectUIFactory.isInternetBenefitScreenShown()) {
						launchInternetIntent = new Intent(
								ConnectNavigationFragment.this.getActivity(),
								ConnectInternetActivity.class);
					} else {
						launchInternetIntent = new Intent(
								ConnectNavigationFragment.this.getActivity(),
								ConnectInternetHelpActivity.class);
					}
					notifyOnActivityRequested(launchInternetIntent);
				}
			});
		} else {
			// Otherwise show a network name if possible, or the default message.
			if (device != null) {
				// If getDeviceSettings or getHomeNetworkStatus fails, or the SSID is null
				// (String.replace throws NullPointerException on a null replacement), the catch
				// swallows it and the button keeps its previous label.
				try {
					String name = device.getDeviceSettings().getHomeNetworkStatus().getSSID();
					String format = getResources().getString(R.string.menu_internet_connected);
					format = format.replace(NETWORK_NAME_FORMAT, name);
					((Button)mInternetView).setText(format);
				} catch (Exception e) {
				}
			}
			mInternetView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes any alert already shown under the same tag in the same transaction
					// that shows the new one, so only one internet alert exists at a time.
					FragmentManager fm = getFragmentManager();
					FragmentTransaction xact = fm.beginTransaction();
					Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
					if (oldFrag != null) {
						xact.remove(oldFrag);
						xact.addToBackStack(null);
					}

					String message = ConnectNavigationFragment.this.getResources().getString(R.string.alert_internet_connected);
					// Fills the drive-type token in the alert message with the string
					// ConnectUIFactory supplies.
					message = message.replace(DEVICE_TYPE_FORMAT, ConnectUIFactory.getDriveTypeString());

					ConnectAlertDialogFragment alert = ConnectAlertDialogFragment
							.newInstance(ConnectAlertDialogTypes.AlertWarn, message);
					alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
				}
			});
		}

		// Resets all three fractions, so any value the branches below do not recompute stays at 0.
		batteryPct = 0;
		sdCardPct = 0;
		drivePct = 0;		
		
		if(!WearableSDK.getInstance().automaticallyUpdateFirmware()){
			Device currentDevice = WearableSDK.getInstance().getCurrentDevice();
			if(currentDevice != null && currentDevice.hasFirmwareUpdate() && currentDevice.firmwareSupportsAutoUpdate()){
			}
		}

		// Zero new files hides the badge. At 100 or more files the text drops to size 10 so three
		// digits fit; for example, 123 shows "123" at the smaller size.
		int newFiles = mWearableSdk.getLocalFileManager().numberOfNewLocalFiles();

		if (newFiles == 0) {
			mMyDownloadsNotificationLayout.setVisibility(View.GONE);
		} else {
			mMyDownloadsNotificationLayout.setVisibility(View.VISIBLE);
			if (newFiles >= 100) {
				mMyDownloadsNotificationTextView.setTextSize(10);
			}
			mMyDownloadsNotificationTextView.setText(""+newFiles);
		}
		// This branch requires both a device and its settings; otherwise the menu falls back to
		// the no-device layout below.
		if (device != null && device.getDeviceSettings() != null) {
			updateBackupStatusForBackupManager(device.getAutoBackupManager());
			mAppVersion.setVisibility(View.GONE);

			mInternetView.setVisibility(View.VISIBLE);
			mInternetLineView.setVisibility(View.VISIBLE);
			mSettingsView.setVisibility(View.VISIBLE);
			mSettingsLineView.setVisibility(View.VISIBLE);
			mGalleryBackupView.setVisibility(View.VISIBLE);
			mGalleryBackupLineView.setVisibility(View.VISIBLE);

			// The battery state is written to a static field of PercentageBatteryRingView, so
			// every instance of that view shares it.
			BatterySettings battery = device.getDeviceSettings().getBattery();
			if (battery.hasBatteryState()) {
				mDeviceStatusBatteryView.setVisibility(View.VISIBLE);
				mDeviceStatusBatteryPercentageView.setVisibility(View.VISIBLE);
				PercentageBatteryRingView.mBatteryState = battery.getBatteryState();
			} else {
				mDeviceStatusBatteryView.setVisibility(View.INVISIBLE);
				mDeviceStatusBatteryPercentageView.setVisibility(View.INVISIBLE);
			}
			
			// Only the card at index 0 is considered. On WFD, the drive ring shows the phone's
			// internal storage and the SD ring shows the card. Otherwise the card feeds the drive
			// ring and the SD ring is marked not applicable. Example: 8 GB free of 32 GB gives
			// 0.25.
			if (device.getDeviceSettings().getNumberOfCards() > 0) {
				CardInfo card = device.getDeviceSettings().getCard(0);
				if (card.getStatus() == CardStatus.CS_Mounted) {
					
					// Native or WFD drive?
					if (ConnectUIFactory.isWFD()) {
						drivePct = percentFreeAndroid();
						sdCardPct = (float) card.getFree() / card.getTotal();
					}
					else {
						drivePct = (float) card.getFree() / card.getTotal();
						sdCardPct = 0;
						mDeviceStatusSDCardPercentageView.setNA(true);
					}

					mDeviceStatusSDCardView.setVisibility(View.VISIBLE);
					mDeviceStatusSDCardPercentageView.setVisibility(View.VISIBLE);
				} else {
					mDeviceStatusSDCardView.setVisibility(View.INVISIBLE);
					mDeviceStatusSDCardPercentageView.setVisibility(View.INVISIBLE);
				}
			} else {
				mDeviceStatusSDCardView.setVisibility(View.INVISIBLE);
				mDeviceStatusSDCardPercentageView.setVisibility(View.INVISIBLE);
			}
		} else {
			// Without a device, hides every entry that needs one and shows the app version in
			// their place.
			mInternetView.setVisibility(View.GONE);
			mInternetLineView.setVisibility(View.GONE);
			mSettingsView.setVisibility(View.GONE);
			mSettingsLineView.setVisibility(View.GONE);
			mGalleryBackupView.setVisibility(View.GONE);
			mGalleryBackupLineView.setVisibility(View.GONE);
			// About is offered only from ConnectNotConnectedHelpActivity.
			if (getActivity() instanceof ConnectNotConnectedHelpActivity) {
				mAboutView.setVisibility(View.VISIBLE);
				mAboutLineView.setVisibility(View.VISIBLE);
			} else {
				mAboutView.setVisibility(View.GONE);
				mAboutLineView.setVisibility(View.GONE);
			}

			// The drive ring is hidden here too, although drivePct is still computed from local
			// storage.
			mDeviceStatusBatteryPercentageView.setVisibility(View.INVISIBLE);
			mDeviceStatusBatteryView.setVisibility(View.INVISIBLE);
			mDeviceStatusSDCardView.setVisibility(View.INVISIBLE);
			mDeviceStatusSDCardPercentageView.setVisibility(View.INVISIBLE);
			mDeviceStatusDriveView.setVisibility(View.INVISIBLE);

			drivePct = percentFreeAndroid();

			// If the package lookup throws, both values stay null and the label reads "null (Build
			// null)" through string concatenation.
			String versionName = null;
			String versionCode = null;
			
			try {
				PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
				versionName = packageInfo.versionName;
				versionCode = Integer.toString(packageInfo.versionCode);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			// Example: versionName "2.1" and versionCode 45 produce "2.1 (Build 45)", which
			// replaces the software-build token in the summary string.
			String softwareVersionString = versionName + " (Build " + versionCode + ")";
			String aboutVersionString = getResources().getString(R.string.settings_about_softwareVersion_summary);
			aboutVersionString = aboutVersionString.replace(SOFTWARE_VERSION_BUILD_VAR, softwareVersionString);
			mAppVersion.setText(aboutVersionString);
			mAppVersion.setVisibility(View.VISIBLE);

			// INVISIBLE rather than GONE, so the backup row still reserves its space in the
			// layout.
			mBackupLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Maps the backup state to arguments for updateBackupCore: main text, optional sub text, a
	 * button code (0 hidden, 1 pause, 2 refresh) and a progress code (0 hidden, 1 shown with
	 * value). A null manager, or one with neither backup nor auto-sync enabled, hides the row
	 * entirely.
	 */
	private void updateBackupStatusForBackupManager(IAutoBackupManager backupManager){
		
		if(backupManager == null){
			mBackupLayout.setVisibility(View.GONE);
		}
		else if(backupManager.isEnabled() || backupManager.isAutoSyncEnabled()){
			
			switch(backupManager.getBackupState()){
			case ABS_Disabled:
				updateBackupCore(getString(R.string.backup_status_disabled));
				break;
			case ABS_Stopping:
				updateBackupCore(getString(R.string.backup_status_stopping));
				break;
			case ABS_Stopped:
				updateBackupCore(getString(R.string.backup_status_stopped));
				break;
			case ABS_Waiting:
				updateBackupCore(getString(R.string.backup_status_waiting));
				break;
			case ABS_Prepare:
				// While preparing, the pause button is shown so the user can stop early, but the
				// progress bar stays hidden because there are no item counts yet.
				updateBackupCore(getString(R.string.backup_status_preparing), null, 1, 0, 0);
				break;
			case ABS_Running: {
				String runningMainText;
				
				// Exactly one item selects the singular string; every other count, including zero,
				// selects the plural string.
				if(backupManager.getTotalItems() == 1)
					runningMainText = getString(R.string.backup_status_running_single);
				else
					runningMainText = getString(R.string.backup_status_running_plural);
				
				String runningSubText = getString(R.string.backup_status_running_status);

				
				runningMainText = runningMainText.replace(COUNT_FORMAT_TAG, "" + backupManager.getTotalItems());
				// The sub text shows the item currently in progress, which is completed plus 1.
				// Example: 3 of 10 done gives count 4 and total 10.
				runningSubText = runningSubText.replace(COUNT_FORMAT_TAG, "" + (backupManager.getCompletedItems() + 1));
				runningSubText = runningSubText.replace(TOTAL_FORMAT_TAG, "" + backupManager.getTotalItems());
				
				// Divides in double and truncates after scaling. For 3 of 10 that is 0.3 × 100 =
				// 30. This state has no zero check on the total; 0 of 0 gives NaN, which the int
				// cast turns into 0.
				final int pct = (int)(((double)backupManager.getCompletedItems()) / backupManager.getTotalItems() * 100);
				updateBackupCore(runningMainText, runningSubText, 1,1,pct);
		
				break;
			}
			case ABS_Pausing:
				updateBackupCore(getString(R.string.backup_status_pausing));
				break;
			case ABS_Paused:
				String pausedMainText = getString(R.string.backup_status_paused);
				// Paused shows item counts and progress only when the total is non-zero. Button
				// code 2 shows the refresh icon, and a click on it resumes.
				if(backupManager.getTotalItems() != 0){
					String pauseSubText = getString(R.string.backup_status_running_status);
					pauseSubText = pauseSubText.replace(COUNT_FORMAT_TAG, "" + (backupManager.getCompletedItems() + 1));
					pauseSubText = pauseSubText.replace(TOTAL_FORMAT_TAG, "" + backupManager.getTotalItems());

					final int pct = (int)(((double)backupManager.getCompletedItems()) / backupManager.getTotalItems() * 100);
					
					
					updateBackupCore(pausedMainText, pauseSubText, 2,1,pct);

				}else{
					updateBackupCore(pausedMainText, null, 2,0,0);
				}
				break;
			// An SDK-initiated pause reuses the waiting text and hides the button (code 0), so the
			// user cannot resume it from this row.
			case ABS_SDKPaused:
				String sdkPausedMainText = getString(R.string.backup_status_waiting);
				if(backupManager.getTotalItems() != 0){
					String sdkPauseSubText = getString(R.string.backup_status_running_status);
					sdkPauseSubText = sdkPauseSubText.replace("{count}", "" + (backupManager.getCompletedItems() + 1));
					sdkPauseSubText = sdkPauseSubText.replace("{total}", "" + backupManager.getTotalItems());

					final int pct = (int)(((double)backupManager.getCompletedItems()) / backupManager.getTotalItems() * 100);
					updateBackupCore(sdkPausedMainText, sdkPauseSubText, 0, 1,pct);

				}else{
					updateBackupCore(sdkPausedMainText, null, 0,0,0);
					
				}
				break;
			// Same layout as the SDK pause, but with the battery text; the button stays hidden.
			case ABS_BatteryPaused:
				String batteryPausedMainText = getString(R.string.backup_status_battery);
				if(backupManager.getTotalItems() != 0){
					String sdkPauseSubText = getString(R.string.backup_status_running_status);
					sdkPauseSubText = sdkPauseSubText.replace("{count}", "" + (backupManager.getCompletedItems() + 1));
					sdkPauseSubText = sdkPauseSubText.replace("{total}", "" + backupManager.getTotalItems());

					final int pct = (int)(((double)backupManager.getCompletedItems()) / backupManager.getTotalItems() * 100);
					updateBackupCore(batteryPausedMainText, sdkPauseSubText, 0, 1,pct);

				}else{
					updateBackupCore(batteryPausedMainText, null, 0, 0,0);
				}
				break;
			case ABS_Complete:
				updateBackupCore(getString(R.string.backup_status_complete));
				// The engagement event fires on every call that sees Complete, including the call
				// made from each onResume while the state stays Complete.
				LocalyticsConstants.engage(getActivity(), "backup_completed");
				break;
			case ABS_NoSpace:
				updateBackupCore(getString(R.string.backup_status_no_space));
				break;
			// Both no-space states, card and Android storage, show the same message.
			case ABS_NoSpaceAndroid:
				updateBackupCore(getString(R.string.backup_status_no_space));
				break;
			case ABS_Error:
				// Error sub-states each map to their own message. An error state not listed here
				// leaves the row's previous content in place, yet the row is still made visible
				// below.
				switch(backupManager.getBackupErrorState()){
				case ABES_None:
					updateBackupCore(getString(R.string.backup_status_error_none));
					break;
				case ABES_NoDevice:
					updateBackupCore(getString(R.string.backup_status_error_no_device));
					break;
				case ABES_NoCard:
					updateBackupCore(getString(R.string.backup_status_error_no_card));
					break;
				case ABES_TransferNoCard:
					updateBackupCore(getString(R.string.backup_status_error_transfer_no_card));
					break;
				case ABES_TransferCardNotMounted:
					updateBackupCore(getString(R.string.backup_status_error_transfer_no_mount));
					break;
				case ABES_TransferCardNoSpace:
					updateBackupCore(getString(R.string.backup_status_error_transfer_no_space));
					break;
				case ABES_TransferCardReadOnly:
					updateBackupCore(getString(R.string.backup_status_error_transfer_readonly));
					break;
				case ABES_TransferError:
					updateBackupCore(getString(R.string.backup_status_error_transfer_error));
					break;
				case ABES_TransferWrongCard:
					updateBackupCore(getString(R.string.backup_status_error_transfer_wrong_card));
					break;
				case ABES_DeviceStateChanged:
					updateBackupCore(getString(R.string.backup_status_error_transfer_wrong_device));
					break;
				case ABES_NoTargetPath:
					updateBackupCore(getString(R.string.backup_status_error_no_target));
					break;
				case ABES_TargetPathReadError:
					updateBackupCore(getString(R.string.backup_status_error_target_read));
					break;
				}
				break;
			case ABS_Finishing:
				updateBackupCore(getString(R.string.backup_status_finishing));
				break;
			}
			// Reached for every state, so the row is visible whenever backup or auto-sync is
			// enabled.
			mBackupLayout.setVisibility(View.VISIBLE);
		}else{
			mBackupLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Text-only form: hides the sub text, the button and the progress bar.
	 */
	private void updateBackupCore(String mainText){
		updateBackupCore(mainText, null, 0, 0, 0);
	}
	
	/**
	 * Applies the text, then the button, then the progress bar. Codes other than those listed in
	 * updateBackupStatusForBackupManager leave the button or bar unchanged.
	 */
	private void updateBackupCore(String mainText, String subText, int pauseButtonStatus, int progressStatus,
			int progress)
	{	
		updateBackupText(mainText, subText);
		updateBackupButton(pauseButtonStatus);
		updateBackupProgress(progressStatus, progress);
	}
		
	/**
	 * Codes outside 0 to 2 fall through every branch and leave the button as it was.
	 */
	private void updateBackupButton(int status){
		if(status == 0){
			mBackupButton.setVisibility(View.INVISIBLE);
		}else if(status == 1){
			mBackupButton.setImageResource(R.drawable.wfd_pause_icon);
			mBackupButton.setVisibility(View.VISIBLE);
		}else if(status == 2){
			mBackupButton.setImageResource(R.drawable.wfd_refresh_icon);
			mBackupButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * A null string hides its label; a non-null string sets the text and shows the label.
	 */
	private void updateBackupText(String mainText, String subText){
		if(subText == null){
			mBackupProgressTextView.setVisibility(View.GONE);
		}
		else{
			mBackupProgressTextView.setText(subText);
			mBackupProgressTextView.setVisibility(View.VISIBLE);
		}
		
		if(mainText == null){
			mBackupStatusTextView.setVisibility(View.GONE);
		}else{
			mBackupStatusTextView.setText(mainText);
			mBackupStatusTextView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Status 1 sets the value, then shows the bar; any status other than 0 or 1 leaves the bar
	 * untouched.
	 */
	private void updateBackupProgress(int status, int value){
		
		if(status == 0){
			mBackupProgressBar.setVisibility(View.INVISIBLE);
		}
		else if(status == 1){
			mBackupProgressBar.setProgress(value);
			mBackupProgressBar.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Recomputes battery visibility and the drive and SD fractions much as
	 * updateDeviceStatusDisplay does, but zeroes them when no card is mounted. Then each status
	 * view slides from 400 to 0 over 1000 ms while its ring animates "percentage" from 0 to the
	 * captured value, starting 500 ms later and lasting 1000 ms. The property name is resolved by
	 * reflection to setPercentage(float), so renaming that setter breaks the animation at runtime.
	 */
	public void animateDeviceStatusIconsIn() {
		
		// Animate the device status icons onto the screen
		
		TimeInterpolator interpolator = new AccelerateDecelerateInterpolator();
		long slideInDuration = 1000;
		long percentageStartDelay = 500;
		long percentageDuration = 1000;
		
		// Calculate the status percentages
		Device device = WearableSDK.getInstance().getCurrentDevice();
		if (device != null && device.getDeviceSettings() != null) {
			BatterySettings battery = device.getDeviceSettings().getBattery();
			if (battery.hasBatteryState()) {
				mDeviceStatusBatteryView.setVisibility(View.VISIBLE);
				mDeviceStatusBatteryPercentageView.setVisibility(View.VISIBLE);
				PercentageBatteryRingView.mBatteryState = battery.getBatteryState();
			} else {
				batteryPct = 0;
				mDeviceStatusBatteryView.setVisibility(View.INVISIBLE);
				mDeviceStatusBatteryPercentageView.setVisibility(View.INVISIBLE);
			}
			if (device.getDeviceSettings().getNumberOfCards() > 0) {
				CardInfo card = device.getDeviceSettings().getCard(0);
				if (card.getStatus() == CardStatus.CS_Mounted) {

					// Native or WFD drive?
					if (ConnectUIFactory.isWFD()) {
						drivePct = percentFreeAndroid();
						sdCardPct = (float) card.getFree() / card.getTotal();
					} else {
						drivePct = (float) card.getFree() / card.getTotal();
						sdCardPct = 0;
						mDeviceStatusSDCardPercentageView.setNA(true);
					}

					mDeviceStatusSDCardView.setVisibility(View.VISIBLE);
					mDeviceStatusSDCardPercentageView.setVisibility(View.VISIBLE);
				} else {
					drivePct = 0;
					sdCardPct = 0;
					mDeviceStatusSDCardView.setVisibility(View.INVISIBLE);
					mDeviceStatusSDCardPercentageView.setVisibility(View.INVISIBLE);
				}
			} else {
				drivePct = 0;
				sdCardPct = 0;
				mDeviceStatusSDCardView.setVisibility(View.INVISIBLE);
				mDeviceStatusSDCardPercentageView.setVisibility(View.INVISIBLE);
			}
		}
		else {
			drivePct = sdCardPct = batteryPct = 0;
			mDeviceStatusBatteryView.setVisibility(View.INVISIBLE);
			mDeviceStatusBatteryPercentageView.setVisibility(View.INVISIBLE);
			mDeviceStatusSDCardView.setVisibility(View.INVISIBLE);
			mDeviceStatusSDCardPercentageView.setVisibility(View.INVISIBLE);
		}
		
		if(!WearableSDK.getInstance().automaticallyUpdateFirmware()){
			Device currentDevice = WearableSDK.getInstance().getCurrentDevice();
			if(currentDevice != null && currentDevice.hasFirmwareUpdate() && currentDevice.firmwareSupportsAutoUpdate()){
			}
		}
		
		int newFiles = mWearableSdk.getLocalFileManager().numberOfNewLocalFiles();
		
		if (newFiles == 0) {
			mMyDownloadsNotificationLayout.setVisibility(View.GONE);
		} else {
			mMyDownloadsNotificationLayout.setVisibility(View.VISIBLE);
			if (newFiles >= 100)
				mMyDownloadsNotificationTextView.setTextSize(10);
			mMyDownloadsNotificationTextView.setText(""+newFiles);
		}

		// Captured in final locals because the listener below needs them. The fields may be
		// rewritten by a later refresh before the animation ends.
		final float origBatteryPercentage = batteryPct;
		final float origDrivePercentage = drivePct;
		final float origSDCardPercentage = sdCardPct;
		
		Log.d("animation", "start animation icons in");
		AnimatorSet animatorSet = new AnimatorSet();
		ObjectAnimator batterySlideInAnimator = ObjectAnimator.ofFloat(mDeviceStatusBatteryView, View.TRANSLATION_Y, 400, 0);
		batterySlideInAnimator.setDuration(slideInDuration);
		ObjectAnimator batteryPercentageAnimator = ObjectAnimator.ofFloat(mDeviceStatusBatteryPercentageView, "percentage", 0f, origBatteryPercentage);
		batteryPercentageAnimator.setStartDelay(percentageStartDelay);
		batteryPercentageAnimator.setDuration(percentageDuration);
		AnimatorSet deviceBatteryAnimatorSet = new AnimatorSet();
		deviceBatteryAnimatorSet.playTogether(batterySlideInAnimator, batteryPercentageAnimator);
		// Each per-view group starts 10 ms after the outer set begins.
		deviceBatteryAnimatorSet.setStartDelay(10);
		
		ObjectAnimator driveSlideInAnimator = ObjectAnimator.ofFloat(mDeviceStatusDriveView, View.TRANSLATION_Y, 400, 0);
		driveSlideInAnimator.setDuration(slideInDuration);
		ObjectAnimator drivePercentageAnimator = ObjectAnimator.ofFloat(mDeviceStatusDrivePercentageView, "percentage", 0f, origDrivePercentage);
		drivePercentageAnimator.setStartDelay(percentageStartDelay);
		drivePercentageAnimator.setDuration(percentageDuration);
		AnimatorSet deviceDriveAnimatorSet = new AnimatorSet();
		deviceDriveAnimatorSet.playTogether(driveSlideInAnimator, drivePercentageAnimator);
		deviceDriveAnimatorSet.setStartDelay(10);
		
		ObjectAnimator sdCardSlideInAnimator = ObjectAnimator.ofFloat(mDeviceStatusSDCardView, View.TRANSLATION_Y, 400, 0);
		sdCardSlideInAnimator.setDuration(slideInDuration);
		ObjectAnimator sdCardPercentageAnimator = ObjectAnimator.ofFloat(mDeviceStatusSDCardPercentageView, "percentage", 0f, origSDCardPercentage);
		sdCardPercentageAnimator.setStartDelay(percentageStartDelay);
		sdCardPercentageAnimator.setDuration(percentageDuration);
		AnimatorSet deviceSDCardAnimatorSet = new AnimatorSet();
		deviceDriveAnimatorSet.playTogether(sdCardSlideInAnimator, sdCardPercentageAnimator);
		deviceSDCardAnimatorSet.setStartDelay(10);
		
		// The three groups run in parallel under one outer set, so a single listener and a single
		// interpolator cover all of them.
		animatorSet.playTogether(deviceBatteryAnimatorSet, deviceDriveAnimatorSet, deviceSDCardAnimatorSet);
		
		animatorSet.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {}
			
			@Override
			public void onAnimationRepeat(Animator animation) {}
			
			// Both end and cancel set the exact final values, so the rings show correct numbers
			// even when the animation is cut short.
			@Override
			public void onAnimationEnd(Animator animation) {
				mDeviceStatusBatteryPercentageView.setPercentage(origBatteryPercentage);
				mDeviceStatusDrivePercentageView.setPercentage(origDrivePercentage);
				mDeviceStatusSDCardPercentageView.setPercentage(origSDCardPercentage);
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				mDeviceStatusBatteryPercentageView.setPercentage(origBatteryPercentage);
				mDeviceStatusDrivePercentageView.setPercentage(origDrivePercentage);
				mDeviceStatusSDCardPercentageView.setPercentage(origSDCardPercentage);
			}
		});
		
		// An interpolator set on an AnimatorSet is applied to its child animators, overriding
		// their defaults.
		animatorSet.setInterpolator(interpolator);
		
		animatorSet.start();
	}
	
	/**
	 * Jumps without animation back to the 400-pixel offset used in onCreateView, so the next call
	 * to animateDeviceStatusIconsIn starts from the same position.
	 */
	public void animateDeviceStatusIconsOut() {
		// Move the device status icons off the screen
		
		mDeviceStatusBatteryView.setTranslationY(400);
		mDeviceStatusDriveView.setTranslationY(400);
		mDeviceStatusSDCardView.setTranslationY(400);
	}

	/**
	 * Notify the current nav callback, if any, that we need to start the supplied activity.
	 * @param intent The intent describing the activity to be started.
	 */
	private void notifyOnActivityRequested(Intent intent) {
		// The callback runs while NAVIGATION_LOCK is held, which blocks onDestroy from clearing it
		// mid-call.
		synchronized (NAVIGATION_LOCK) {
			if (this.mNavCallback != null) {
				this.mNavCallback.onActivityRequested(intent);
			}
		}
	}
	
	/**
	 * Hosts implement this to decide how and whether to start each activity the menu requests.
	 */
	public static interface NavigationActivityRequestCallback {
		public void onActivityRequested(Intent intent);
	}
	
	@Override
	public void autoBackupStateUpdated(final IAutoBackupManager backupManager) {
		Activity act = this.getActivity();
		if (act != null) {
			act.runOnUiThread(new Runnable() {
				public void run() {
					updateBackupStatusForBackupManager(backupManager);
				}
			});
		}
	}

	@Override
	public void autoBackupProgressChanged(int completedItems, int totalItems) {
		Activity act = this.getActivity();
		if (act != null) {
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Device device = mWearableSdk.getCurrentDevice();
					if (device == null) {
						return;
					}
					IAutoBackupManager backupManager = device.getAutoBackupManager();
					updateBackupStatusForBackupManager(backupManager);
				}
			});
		}
	}

	@Override
	public void autoBackupDetailedProgressChanged(String itemPath, float completedMb, long totalItems) {
	}

	@Override
	public void numberOfNewLocalFilesChanged(int newFiles) {
		Activity act = this.getActivity();
		if (act != null) {
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateDeviceStatusDisplay();
				}
			});
		}
	}
}
