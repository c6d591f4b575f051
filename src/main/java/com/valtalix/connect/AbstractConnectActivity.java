/*
 * Base activity that ties the app's screens to the wearable SDK, watching the attached device and
 * surfacing its state as banners and dialogs. onCreate attaches a permissions fragment and a
 * battery receiver. onResume asks that fragment to check permissions, and onMainPermissionsGranted
 * then initialises the static SDK reference, subscribes to connectivity changes and starts device
 * monitoring; onPause tears that down again. The monitoring callback and connectionStatusChanged
 * share the reported* flags, so a condition's banner is not repeated while its flag is set.
 * Firmware work runs doFirmwareUpdate, then doFirmwareUpdateInternal, then the task callbacks,
 * which drive a progress dialog and a chain of completion alerts, while battery broadcasts stop or
 * start the device's auto backup.
 */
package com.valtalix.connect;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import com.lorberia.sdk.impl.Log;
import android.view.MenuItem;

import com.valtalix.connect.permissions.MainPermissionsCheckFragment;
import com.valtalix.connect.ui.ConnectFirstRunActivity;
import com.valtalix.connect.ui.ConnectNotification;
import com.valtalix.connect.ui.ConnectNotificationFactory;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.devicebrowser.videos.ConnectVideoViewerActivity;
import com.valtalix.connect.ui.widget.ConnectAlertDialogFragment;
import com.valtalix.connect.ui.widget.ConnectAlertDialogTypes;
import com.valtalix.connect.ui.widget.ConnectFirmwareUpgradeDialogFragment;
import com.valtalix.connect.ui.widget.ConnectProgressDialogFragment;
import com.valtalix.connect.ui.widget.ConnectQuestionDialogFragment;
import com.lorberia.sdk.IAutoBackupCompleteHandler;
import com.lorberia.sdk.IAutoBackupManager;
import com.lorberia.sdk.IConnectionNotificationHandler;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.IWearableSDK;
import com.lorberia.sdk.data.CardInfo;
import com.lorberia.sdk.data.CardStatus;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.DeviceTypes;
import com.lorberia.sdk.data.LocalizedStrings;
import com.lorberia.sdk.data.StoredError;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.settings.IDeviceMonitorHandler;
import com.lorberia.sdk.settings.ISettingsRefreshHandler;
import com.lorberia.sdk.tasks.FirmwareUpdateTask;
import com.lorberia.sdk.tasks.IFirmwareTaskHandler;

import java.util.List;

/**
 * Subclasses inherit the SDK wiring. The class itself is the handler passed for firmware task
 * events, connectivity changes, permission results and backup completion. Callbacks that touch
 * fragments or banners move to the UI thread with runOnUiThread first.
 */
public class AbstractConnectActivity extends Activity implements IFirmwareTaskHandler,
	IConnectionNotificationHandler,
	MainPermissionsCheckFragment.MainPermissionsCallback,
	IAutoBackupCompleteHandler{

	/**
	 * Static, so these flags are shared by every instance of this class and its subclasses. That
	 * lets one activity's onStop and the next activity's onStart agree on whether the app as a
	 * whole left the foreground. isAppWentToBg is set by applicationDidEnterBackground and cleared
	 * by applicationWillEnterForeground.
	 */
	public static boolean isAppWentToBg = false;
	/**
	 * Set when the app leaves or returns while a device is current. The monitor callback then
	 * shows the disconnected banner on the first settings-less report instead of waiting for two,
	 * and clears the flag once settings arrive.
	 */
	public static boolean isFirstTimeBack = false;
	/**
	 * Mirrors onWindowFocusChanged. applicationDidEnterBackground treats the app as backgrounded
	 * only when this is false at onStop.
	 */
	public static boolean isWindowFocused = false;
	public static boolean isMenuOpened = false;
	/**
	 * Set by the back key outside the launch activity. The next focus loss consumes it and forces
	 * isWindowFocused back to true. Trace: back sets this true; focus is lost, so this becomes
	 * false and isWindowFocused true; onStop then calls applicationDidEnterBackground, which sees
	 * focus and does nothing.
	 */
	public static boolean isBackPressed = false;

	/**
	 * Placeholder tokens inside resource strings. String.replace swaps every literal occurrence,
	 * and a token absent from the translated text is simply skipped with no error.
	 */
	private static String FW_CURRENT_FORMAT = "{current-firmware-version}";
	private static String FW_NEW_FORMAT = "{new-firmware-version}";
	private static String FW_DEVICE_FORMAT = "{device-type}";
	private static String FW_SIZE_FORMAT = "{device-free}";
	private static String FW_ERR_DESCRIPTION_FORMAT = "{description}";
	private static String FW_ERR_FILE_FORMAT = "{file}";
	private static String FW_ERR_LINE_FORMAT = "{line}";
	private static String FW_ERR_BUILD_FORMAT = "{build}";
	private static String FW_ERR_ADDRESS_FORMAT = "{address}";
	private static String FW_ERR_PC_FORMAT = "{pc}";
	private static String FW_ERR_DATE_FORMAT = "{date}";

	/**
	 * Delays in milliseconds for postDelayed: 5000 before offering a firmware update, 4000 before
	 * the new-firmware notice and 3000 before reporting a stored firmware error.
	 */
	private static int FW_UPDATE_WAIT_TIME = 5 * 1000;
	private static int FW_NEW_WAIT_TIME = 4 * 1000;
	private static int ERROR_REPORT_WAIT_TIME = 3 * 1000;

	/**
	 * Alias to the Wearable SDK (since that class is a singleton).
	 */
	protected static IWearableSDK mWearableSdk = null;
	/**
	 * Created in onCreate and replaced in onStart when its activityRef no longer yields an
	 * activity. The activity forwards onStart, onResume, onPause and onDestroy to it.
	 */
	protected ConnectActivityMusicHandler musicHandler;

	/**
	 * Progress dialog for firmware updates.
	 */
	private ConnectProgressDialogFragment mProgressDialog = null;

	/**
	 * {@link AsyncTask} for performing asynchronous updates of the firmware.
	 */
	private FirmwareUpdateTask mFirmwareTask = null;

	/**
	 * The current notification, if any.
	 */
	private ConnectNotification currentNotification = null;

	/**
	 * Report flags shared by the device monitor callback and connectionStatusChanged. The card and
	 * battery flags are set when their banner is shown and cleared by the branches that detect
	 * recovery, so repeated callbacks reporting the same state stay silent. The two not-connected
	 * flags form a two-step counter. The first settings-less callback sets reportedNotConnected1
	 * only, the second sets reportedNotConnected2 and shows the banner, and the reconnection
	 * branch clears both.
	 */
	private boolean reportedLowBattery = false;
	private boolean reportedNotConnected1 = false;
	private boolean reportedNotConnected2 = false;
	private boolean reportedCorruptSDCard = false;
	private boolean reportedReadOnlySDCard = false;
	private boolean reportedNoSDCard = false;
	private boolean reportedUnsupportedSDCard = false;
	private boolean reportedUnformattedSDCard = false;
	/**
	 * Set true when showing a firmware update dialog throws, and false after a successful show.
	 * This class only writes it.
	 */
	public boolean retryToShowFirmwareUpdate = false;

	/**
	 * This is the mobile's permissions helper, leveraged by the main activity
	 * and all activities that are exposed to the user.
	 */
	private MainPermissionsCheckFragment mPermissionHelper = null;

	/**
	 * Reuses a permissions fragment already attached under the "WiFiPermCheckFragment" tag, as
	 * after the activity is recreated, and adds a new one only when none is found. The fragment is
	 * added without a container view. The battery receiver registered here is unregistered in
	 * onDestroy.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		musicHandler = new ConnectActivityMusicHandler(this);

		// Let's see if we already have a permissions fragment...
		mPermissionHelper = (MainPermissionsCheckFragment)getFragmentManager().findFragmentByTag("WiFiPermCheckFragment");
		if (mPermissionHelper == null) {
			// If we dont have a permission fragment, then lets create one and add it
			// to the activity...
			mPermissionHelper = MainPermissionsCheckFragment.newInstance();
			getFragmentManager().beginTransaction().add(mPermissionHelper, "WiFiPermCheckFragment").commit();
		}

		// Set the overall app theme...
		setTheme(R.style.WFDAppTheme);

		// ACTION_BATTERY_CHANGED is a sticky broadcast, so mBatInfoReceiver runs once right away
		// with the current state and then again on each change.
		registerReceiver(this.mBatInfoReceiver,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	/**
	 * Stops the backup only while the phone battery is low and the manager is running, waiting or
	 * preparing; in any other state the call does nothing. The completion callback given to
	 * stopBackup just logs.
	 */
	private void stopBackup(IAutoBackupManager mgr) {
		if (isBatteryLow()) {
			switch (mgr.getBackupState()) {
				case ABS_Running:
				case ABS_Waiting:
				case ABS_Prepare:
					mgr.stopBackup(new IAutoBackupCompleteHandler() {

						@Override
						public void autoBackupOperationComplete(final boolean successfull) {
							Log.e(AbstractConnectActivity.class.getSimpleName(), "Backup stopped due to low battery");
						}
					});
					break;
			}
		}
	}

	/**
	 * Starts the backup unless it is already running, paused or pausing. Any other state,
	 * including ones this switch does not name, reaches mgr.startBackup().
	 */
	private void startBackup(IAutoBackupManager mgr) {
		switch (mgr.getBackupState()) {
			case ABS_Running:
			case ABS_Paused:
			case ABS_Pausing:
				break;
			default:
				mgr.startBackup();
				break;
		}
	}

	/**
	 * The foreground check runs before the music handler and before this activity registers as a
	 * backup completion handler. onStop undoes that registration with removeCompletionHandler.
	 */
	@Override
	public void onStart() {
		super.onStart();
		applicationWillEnterForeground();
		// If the handler's activityRef no longer returns an activity, a fresh handler bound to
		// this activity replaces it before onStart is forwarded.
		if(musicHandler.activityRef.get()==null){
			musicHandler = null;
			musicHandler = new ConnectActivityMusicHandler(this);
		}
		musicHandler.onStart();
		setBackupCompletionHandler();
	}

	@Override
	protected void onStop() {

		super.onStop();
		applicationDidEnterBackground();
		removeCompletionHandler();
	}

	/**
	 * Called from onStop. It marks the app as backgrounded only when the window had lost focus,
	 * with no back press consumed, and the SDK is initialised. With a current device it also arms
	 * isFirstTimeBack.
	 */
	public void applicationDidEnterBackground() {
		// app moved to background

		if (!isWindowFocused) {
			if(mWearableSdk != null) {
				isAppWentToBg = true;
				Device currentDevice = mWearableSdk.getCurrentDevice();
				if(currentDevice!= null) {
					isFirstTimeBack = true;
				}

			}
		}
	}

	/**
	 * Runs from onStart and does work only after applicationDidEnterBackground marked the app as
	 * backgrounded. It clears that mark, arms isFirstTimeBack when a device is current, and stops
	 * an active backup if the phone battery is low.
	 */
	private void applicationWillEnterForeground() {
		if (isAppWentToBg && mWearableSdk != null) {
			isAppWentToBg = false;
			if(mWearableSdk != null) {
				Device currentDevice = mWearableSdk.getCurrentDevice();
				if(currentDevice != null) {
					isFirstTimeBack = true;
				}
				if (currentDevice != null && currentDevice.getAutoBackupManager() != null) {
					IAutoBackupManager mgr = currentDevice.getAutoBackupManager();
					if (isBatteryLow()) {
						stopBackup(mgr);
					}
				}
			}
		}
	}

	/**
	 * Reads the phone's own battery from the sticky ACTION_BATTERY_CHANGED intent.
	 * registerReceiver with a null receiver returns that intent without registering anything. The
	 * battery counts as low when it is neither charging nor full and below 20 percent.
	 */
	private boolean isBatteryLow() {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = registerReceiver(null, ifilter);

		// Are we charging / charged?
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
				status == BatteryManager.BATTERY_STATUS_FULL;

		// Get the battery percentage...
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// Example: a level of 15 with a scale of 100 gives 0.15, which is low when not charging.
		// If both extras are missing, -1 / -1 gives 1.0 and the battery counts as not low.
		float batteryPct = level / (float)scale;

		// Low means not charging and below 20%
		if (!isCharging && !(batteryPct >= .2f)) {
			// Because the test is the negated >= form, a NaN percentage, such as level 0 over
			// scale 0, also counts as low.
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Activities other than ConnectLaunchActivity record the back press, so the focus loss it
	 * causes is not taken as the app going to the background. From the launch screen the flag
	 * stays unset, and the resulting stop is handled as a normal background transition.
	 */
	@Override
	public void onBackPressed() {

		if (!(this instanceof ConnectLaunchActivity)) {
			isBackPressed = true;
		}
		super.onBackPressed();
	}

	/**
	 * Stores the focus state in the static flag. If the focus loss follows a recorded back press,
	 * the press is consumed and focus is kept as true.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		isWindowFocused = hasFocus;
		if (isBackPressed && !hasFocus) {
			isBackPressed = false;
			isWindowFocused = true;
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/*
	 * Does nothing here; subclasses may override it to refresh their content.
	 */
	protected void forceRefresh() {
	}

	/**
	 * Sets the device monitoring for the activity.  This will listen and handle
	 * device status changes, such as low battery, SD card removal, etc.
	 */
	protected void setupDeviceMonitoring() {
		// mWearableSdk must already have been set by onMainPermissionsGranted. Ending existing
		// monitoring before beginning again lets the banners' refresh buttons call this method to
		// restart monitoring with a new handler.
		if(mWearableSdk.getCurrentDevice()!=null){
			mWearableSdk.getCurrentDevice().endDeviceMonitoring();
			mWearableSdk.getCurrentDevice().beginDeviceMonitoring(new IDeviceMonitorHandler() {

				// Handles one condition per call. The if/else-if chain is checked in this order:
				// card format, reconnection, missing card, reinserted card, corrupt, unsupported,
				// unformatted, recovered, read-only, battery. An earlier match hides later ones
				// until it stops matching. Null settings mean no reading arrived and feed the
				// not-connected branches at the end.
				@Override
				public void deviceStateChanged(Device device, ISettingsManager settings) {

					// Settings arrived, so the one-shot isFirstTimeBack shortcut is no longer
					// needed.
					if (settings != null) {
						isFirstTimeBack =false;
						CardInfo cd = settings.getCard(0);
						// Expects an "EXFAT" card when the device features report exFAT support,
						// and "FAT32" otherwise. A mismatch raises an alert whose dismissal exits
						// the process. Being first in the chain, this branch matches on every
						// callback while the wrong format persists.
						if (settings.getFeatures().hasExFat() &&
								cd != null && cd.stringForFormat() != null &&
								!cd.stringForFormat().equals("EXFAT")  ) {
							complainReformat(AbstractConnectActivity.this.getResources().getString(R.string.format_drive_exfat));
						}
						else if (settings.getFeatures().hasExFat() == false &&
								cd != null && cd.stringForFormat() != null &&
								!cd.stringForFormat().equals("FAT32")) {
							complainReformat(AbstractConnectActivity.this.getResources().getString(R.string.format_drive_fat32));
						}
						else if (reportedNotConnected1 == true || reportedNotConnected2 == true) {
							// A banner was shown only at the second step of the not-connected
							// counter, so the connected banner follows only then. A single missed
							// reading is cleared silently.
							if (reportedNotConnected2) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										showConnectedNotification();
									}
								});
							}


							reportedNotConnected2 = false;
							reportedNotConnected1 = false;
						}
						else if (reportedNoSDCard == false && reportedCorruptSDCard == false && reportedUnsupportedSDCard == false && reportedUnformattedSDCard == false && settings.getNumberOfCards() == 0 ) {
							// A missing card is reported only when no corrupt, unsupported or
							// unformatted report is active. USB mode selects the USB banner
							// instead of the no-card one.
							reportedNoSDCard = true;
							if (settings.getUSBMode()) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										showSDCardUSBNotification();
									}
								});
							}
							else {
								runOnUiThread(new Runnable() { @Override public void run() { showNoSDCardNotification(); } });
							}
						}
						else if (reportedNoSDCard == true && settings.getNumberOfCards() > 0) {
							// A card appeared after the no-card report. Resetting all card flags
							// lets new faults be reported, and the UI thread refreshes subclass
							// content before showing the inserted banner.
							reportedNoSDCard = false;
							reportedCorruptSDCard = false;
							reportedReadOnlySDCard = false;
							reportedUnsupportedSDCard = false;
							reportedUnformattedSDCard = false;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									forceRefresh();
									showSDCardInsertedNotification();
								}
							});
						}
						else if (reportedCorruptSDCard == false && settings.getNumberOfCards() > 0 &&
								(settings.getCard(0).getStatus() == CardStatus.CS_Error ||
										settings.getCard(0).getStatus() == CardStatus.CS_FSError)) {
							// getCard(0) is reached only after getNumberOfCards() > 0 through
							// short-circuit evaluation. Only the first card's status is examined,
							// and both CS_Error and CS_FSError count as corrupt.
							reportedCorruptSDCard = true;
							runOnUiThread(new Runnable() { @Override public void run() { showSDCardCorruptNotification(); } });
						}
						else if (reportedUnsupportedSDCard == false && settings.getNumberOfCards() > 0 && settings.getCard(0).getStatus() == CardStatus.CS_Unsupported) {
							// Unsupported and then unformatted cards are each reported once
							// through their own flag.
							reportedUnsupportedSDCard = true;
							runOnUiThread(new Runnable() { @Override public void run() { showSDCardUnsupportedNotification(); } });
						}
						else if (reportedUnformattedSDCard == false && settings.getNumberOfCards() > 0 && settings.getCard(0).getStatus() == CardStatus.CS_Unformatted) {
							reportedUnformattedSDCard = true;
							runOnUiThread(new Runnable() { @Override public void run() { showSDCardUnformattedNotification(); } });
						}
						else if ((reportedCorruptSDCard == true || reportedUnformattedSDCard == true || reportedUnsupportedSDCard == true) && settings.getNumberOfCards() > 0 && settings.getCard(0).getStatus() == CardStatus.CS_Mounted) {
							// The first card is mounted again after a corrupt, unformatted or
							// unsupported report. The card flags reset and content refreshes as
							// for a reinserted card.
							reportedNoSDCard = false;
							reportedCorruptSDCard = false;
							reportedReadOnlySDCard = false;
							reportedUnsupportedSDCard = false;
							reportedUnformattedSDCard = false;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									forceRefresh();
									showSDCardInsertedNotification();
								}
							});
						}
						else if (reportedReadOnlySDCard == false && settings.getNumberOfCards() > 0 && settings.getCard(0).isReadOnly()) {
							// A read-only card is noted once. This flag is cleared only by the two
							// reset branches above.
							reportedReadOnlySDCard = true;
							runOnUiThread(new Runnable() { @Override public void run() { showSDCardReadOnlyNotification(); } });
						}
						else if (reportedLowBattery == false && settings.getBattery() != null && settings.getBattery().hasBatteryState()) {
							// The device battery reading is compared with 0.10. For example, a
							// reading of 0.08 sets the flag and shows the critical banner once.
							if (settings.getBattery().batteryAsPercent() <= .10f) {
								reportedLowBattery = true;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										showCriticalBatteryNotification();
									}
								});
							}
						}
						else if (reportedLowBattery == true && settings.getBattery() != null && settings.getBattery().hasBatteryState()) {
							// The flag clears only once the reading rises above 0.10. A reading of
							// exactly 0.10 keeps it set, so the banner is not shown again.
							if (settings.getBattery().batteryAsPercent() > .10f) {
								reportedLowBattery = false;
							}
						}
					}
					else if(AbstractConnectActivity.isFirstTimeBack){

						// No settings arrived, and the app has just returned or left with a device
						// current. The disconnected banner is shown at once instead of waiting for
						// a second settings-less callback.
						AbstractConnectActivity.isFirstTimeBack =false;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showDisconnectedNotification();
							}
						});

					}
					else if (reportedNotConnected1 == false) {
						// First settings-less callback: it is only remembered, so a single missing
						// reading shows no banner.
						reportedNotConnected1 = true;
					}

					else if (reportedNotConnected2 == false) {
						// Second settings-less callback: the disconnected banner is shown, and
						// isFirstTimeBack is cleared if it was set. Further settings-less
						// callbacks match no branch until the reconnection branch resets the
						// counter.
						reportedNotConnected2 = true;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(AbstractConnectActivity.isFirstTimeBack){
									AbstractConnectActivity.isFirstTimeBack =false;
									showDisconnectedNotification();
								}else{
									showDisconnectedNotification();
								}

							}
						});
					}

				}

			});
		}

	}


	/**
	 * Posts to the UI thread because the monitor callback calls it. The alert is shown under
	 * ConnectAlertDialogFragment.FRAG_TAG, and dismissing it ends the process with System.exit(0).
	 */
	private void complainReformat(final String message){
		AbstractConnectActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				FragmentManager fm = getFragmentManager();
				FragmentTransaction xact = fm.beginTransaction();

				// Removing any fragment already under the same tag in this transaction keeps one
				// such dialog on screen. A back-stack entry is added only when something was
				// removed. The other dialog methods below start with the same pattern.
				Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
				if (oldFrag != null) {
					xact.remove(oldFrag);
					xact.addToBackStack(null);
				}

				ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertComplete, message, new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback() {
					@Override
					public void onAlertDismissed() {
						System.exit(0);
					}
				});
				// executePendingTransactions makes the show happen now. If the activity can no
				// longer commit fragment transactions, the IllegalStateException is swallowed and
				// the alert is dropped.
				try {
					alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
					fm.executePendingTransactions();
				}
				catch (IllegalStateException ize) {
					// Attempting to commit after activity is gone...
				}

			}

		});
	}

	/**
	 * Runs the permission check on every resume unless main permissions were ever denied. The
	 * helper answers through onMainPermissionsGranted or onMainPermissionsDenied, and the grant
	 * path re-adds the monitoring that onPause removed.
	 */
	@Override
	protected void onResume() {
		// Notify our music handler
		super.onResume();
		musicHandler.onResume();

		// If the main permissions were never denied, check them.
		if (ConnectApplication.mMainPermsDeniedCount == 0)
			mPermissionHelper.checkMainPermissions();
	}

	/**
	 * Gives the SDK localized text for backup states and the connection line, keyed by
	 * LocalizedStrings values. The progress entry ends in a literal "%s/%s", which gives it two
	 * format slots.
	 */
	private void setLocalizedStringsToSDK(){
		IWearableSDK sdk =WearableSDK.getInstance();
		sdk.setLocalizedString(LocalizedStrings.LS_Backup_CompleteState, this.getString(R.string.backup_status_complete));
		sdk.setLocalizedString(LocalizedStrings.LS_Backup_PausedTransferState, this.getString(R.string.backup_status_paused));
		sdk.setLocalizedString(LocalizedStrings.LS_Backup_ErrorState, this.getString(R.string.backup_status_error));
		sdk.setLocalizedString(LocalizedStrings.LS_Backup_PausingTransferState, this.getString(R.string.backup_status_pausing));
		sdk.setLocalizedString(LocalizedStrings.LS_WiFi_ConnectLine1, this.getString(R.string.sdk_notification_connected_to));
		sdk.setLocalizedString(LocalizedStrings.LS_Backup_ProgressState, this.getString(R.string.sdk_notification_bakingup) + "%s/%s");
	}


	/**
	 * The static mWearableSdk is assigned and initialised before the connectivity handler is added
	 * and monitoring starts. setupDeviceMonitoring and most other methods dereference it. The
	 * launch activity also starts its progress animation here.
	 */
	@Override
	public void onMainPermissionsGranted() {

		// Lets get on with the application...
		if (this instanceof ConnectLaunchActivity)
			ConnectLaunchActivity.startProgressAnimation();
		mWearableSdk = WearableSDK.getInstance();
		
		mWearableSdk.init(getApplication(),0);
		// Register for connectivity notifications from the SDK. This will handle
		// the "connected/not-connected" case!
		mWearableSdk.getConnectivityProxy().addHandler(this);

		setupDeviceMonitoring();
		setLocalizedStringsToSDK();
	}

	/**
	 * Without main permissions, the activity finishes and the whole process exits.
	 */
	@Override
	public void onMainPermissionsDenied() {
		this.finish();
		System.exit(0);
	}

	/**
	 * Monitoring and the connectivity handler are removed on each pause. In this class,
	 * onMainPermissionsGranted is where they are added again.
	 */
	@Override
	protected void onPause() {
		// Notify our music handler
		musicHandler.onPause();

		// Stop device monitoring and connectivity notifications.
		super.onPause();
		if(mWearableSdk != null) {
			if (mWearableSdk.getCurrentDevice() != null)
				mWearableSdk.getCurrentDevice().endDeviceMonitoring();
			if (mWearableSdk != null)
			mWearableSdk.getConnectivityProxy().removeHandler(this);
		}
	}

	/**
	 * Removes the connectivity handler again and unregisters the battery receiver added in
	 * onCreate. unregisterReceiver throws IllegalArgumentException for a receiver that is not
	 * registered, so these two calls must stay paired.
	 */
	@Override
	protected void onDestroy() {
		musicHandler.onDestroy();
		if(mWearableSdk != null)
			mWearableSdk.getConnectivityProxy().removeHandler(this);

		unregisterReceiver(mBatInfoReceiver);
		super.onDestroy();
	}

	public boolean isPlayingMusic() {
		return musicHandler.isShowingMusicControls();
	}

	/**
	 * Needs mWearableSdk, which is set by onMainPermissionsGranted.
	 */
	protected boolean isCurrentDeviceSet() {
		return mWearableSdk.getCurrentDevice() != null;
	}

	/**
	 * Returns the same answer as isCurrentDeviceSet.
	 */
	protected boolean areCurrentDeviceSettingsAvailable() {
		return isCurrentDeviceSet();
	}

	/**
	 * The Handler binds to the calling thread's Looper. After 4000 ms the check runs on the UI
	 * thread and shows a titled notice if the device reports new firmware since its last
	 * connection.
	 */
	protected void doCheckForWhatsNew() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				AbstractConnectActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						Device device = mWearableSdk.getCurrentDevice();
						if (device != null && device.hasNewFirmwareSinceLastConnection()) {

							FragmentManager fm = getFragmentManager();
							FragmentTransaction xact = fm.beginTransaction();

							Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
							if (oldFrag != null) {
								xact.remove(oldFrag);
								xact.addToBackStack(null);
							}

							String title = getResources().getString(R.string.device_firmware_new_title);
							String message = getResources().getString(R.string.device_firmware_new_message);

							ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertTitle, title, message);
							try {
								alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
								fm.executePendingTransactions();
							}
							catch (IllegalStateException ize) {
								// Attempting to commit after activity is gone...
							}
						}

					}
				});
			}
		}, FW_NEW_WAIT_TIME);
	}

	/**
	 * After 3000 ms, shows the device's stored error when StoredError.hasNewError() is true,
	 * filling the message placeholders from the error. Answering OK calls applyError(); the other
	 * answer leaves the error untouched.
	 */
	protected void doReportFirmwareError() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				AbstractConnectActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						Device device = mWearableSdk.getCurrentDevice();
						if (device != null) {

							ISettingsManager settings = device.getDeviceSettings();
							if (settings != null && settings.getLastError() != null) {

								StoredError error = settings.getLastError();
								if (error.hasNewError()) {

									FragmentManager fm = getFragmentManager();
									FragmentTransaction xact = fm.beginTransaction();

									Fragment oldFrag = fm.findFragmentByTag(ConnectQuestionDialogFragment.FRAG_TAG);
									if (oldFrag != null) {
										xact.remove(oldFrag);
										xact.addToBackStack(null);
									}

									String title = getResources().getString(R.string.device_firmware_error_title);
									String message = getResources().getString(R.string.device_firmware_error_message);
									message = message.replace(FW_ERR_DESCRIPTION_FORMAT, error.getDescription());
									message = message.replace(FW_ERR_FILE_FORMAT, error.getFile());
									// Numeric fields are concatenated with "" to make them strings
									// for replace. For example, a line of 42 turns "{line}" into
									// "42".
									message = message.replace(FW_ERR_LINE_FORMAT, error.getLine() + "");
									message = message.replace(FW_ERR_BUILD_FORMAT, error.getVersion() + "");
									message = message.replace(FW_ERR_ADDRESS_FORMAT, error.getAddress());
									message = message.replace(FW_ERR_PC_FORMAT, error.getProgramCounter());
									message = message.replace(FW_ERR_DATE_FORMAT, error.getDateString());
									String ok = getResources().getString(R.string.device_firmware_error_ok);

									ConnectQuestionDialogFragment alert = ConnectQuestionDialogFragment.newInstance(title, message, ok, new ConnectQuestionDialogFragment.ConnectQuestionDialogFragmentCallback() {
										@Override
										public void onAlertDismissed(boolean ok) {
											if (ok)
												error.applyError();
										}
									});
									try {
										alert.show(xact, ConnectQuestionDialogFragment.FRAG_TAG);
										fm.executePendingTransactions();
									}
									catch (IllegalStateException ize) {
										// Attempting to commit after activity is gone...
									}

								}
							}

						}

					}
				});
			}
		}, ERROR_REPORT_WAIT_TIME);
	}




	/**
	 * Shows the update-ready dialog under the question dialog's tag, so it replaces a pending
	 * question dialog and the reverse. Its callback ignores the answer. Any exception from showing
	 * sets retryToShowFirmwareUpdate instead of propagating.
	 */
	public void showFirmwareUpdateWaitingForUpdate() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction xact = fm.beginTransaction();

		Fragment oldFrag = fm.findFragmentByTag(ConnectQuestionDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			xact.remove(oldFrag);
			xact.addToBackStack(null);
		}


		String title = getResources().getString(R.string.device_firmware_update_ready_title);
		String message = getResources().getString(R.string.device_firmware_update_ready_v2);
		String ok = getResources().getString(R.string.ok);
		ConnectFirmwareUpgradeDialogFragment alert = ConnectFirmwareUpgradeDialogFragment.newInstance(title, message, ok, new ConnectFirmwareUpgradeDialogFragment.ConnectFirmwareUpgradeDialogFragmentCallback() {
			@Override
			public void onAlertDismissed(boolean ok) {

			}
		});
		try{
			alert.show(xact, ConnectQuestionDialogFragment.FRAG_TAG);
			fm.executePendingTransactions();
			retryToShowFirmwareUpdate = false;
		}catch (Exception e){
			retryToShowFirmwareUpdate = true;
			Log.e("SDIN", "doFirmwareUpdate Exception");
		}
	}

	/**
	 * After 5000 ms, offers a manual update only when the device has one and its firmware does not
	 * support auto update. Accepting the question starts doFirmwareUpdateInternal, and a failure
	 * to show sets retryToShowFirmwareUpdate.
	 */
	protected void doFirmwareUpdate() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				AbstractConnectActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						Device device = mWearableSdk.getCurrentDevice();

						// No manual update is offered if the firmware supports auto update...
						if (device != null && device.firmwareSupportsAutoUpdate()) {
							// Nothing... leave...
						}
						else if (device != null && device.hasFirmwareUpdate()) {

							FragmentManager fm = getFragmentManager();
							FragmentTransaction xact = fm.beginTransaction();

							Fragment oldFrag = fm.findFragmentByTag(ConnectQuestionDialogFragment.FRAG_TAG);
							if (oldFrag != null) {
								xact.remove(oldFrag);
								xact.addToBackStack(null);
							}

							String title = getResources().getString(R.string.device_firmware_update_title);
							String message = getResources().getString(R.string.device_firmware_update_message);
							// The current version reads as the name followed by the code in
							// parentheses, such as "2.1 (210)". The new version is inserted
							// exactly as firmwareUpdateVersion() returns it.
							message = message.replace(FW_CURRENT_FORMAT, device.getDeviceSettings().getVersionName() + " (" + device.getDeviceSettings().getVersionCode() + ")");
							message = message.replace(FW_NEW_FORMAT, device.firmwareUpdateVersion());
							String ok = getResources().getString(R.string.device_firmware_update);
							ConnectQuestionDialogFragment alert = ConnectQuestionDialogFragment.newInstance(title, message, ok, new ConnectQuestionDialogFragment.ConnectQuestionDialogFragmentCallback() {
								@Override
								public void onAlertDismissed(boolean ok) {
									if (ok)
										doFirmwareUpdateInternal();
								}
							});
							try {
								alert.show(xact, ConnectQuestionDialogFragment.FRAG_TAG);
								fm.executePendingTransactions();
								retryToShowFirmwareUpdate = false;
							} catch (Exception e) {
								retryToShowFirmwareUpdate = true;
								Log.e("SDIN", "doFirmwareUpdate Exception");
							}
						}

					}
				});
			}
		}, FW_UPDATE_WAIT_TIME);
	}

	/**
	 * On cancel, cancel(true) is called and mFirmwareTask is cleared. Each later success, failure
	 * or disk-full callback checks mFirmwareTask first and so skips its alert, leaving the cancel
	 * alert as the user's message.
	 */
	private void showFirmwareProgressDialog() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction xact = fm.beginTransaction();

		Fragment oldFrag = fm.findFragmentByTag(ConnectProgressDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			xact.remove(oldFrag);
			xact.addToBackStack(null);
		}

		mProgressDialog = ConnectProgressDialogFragment.newInstance(getResources().getString(R.string.device_firmware_update_progress), new ConnectProgressDialogFragment.ConnectProgressDialogFragmentCallback() {
			@Override
			public void onAlertCanceled() {
				mProgressDialog = null;
				if (mFirmwareTask != null) {
					mFirmwareTask.cancel(true);
					mFirmwareTask = null;
					complainAboutFWUpdateCancel();
				}
			}
		});
		mProgressDialog.show(xact, ConnectProgressDialogFragment.FRAG_TAG);
	}

	/**
	 * Dismisses the progress dialog if one is showing. A second call does nothing because the
	 * field is cleared.
	 */
	private void hideFirmwareProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	// Last method called from the dialog stuff...
	private void doFirmwareUpdateInternal() {
		// The progress dialog is shown before the task starts, so progress callbacks find
		// mProgressDialog set. The task takes the firmware size and stream from the device and
		// reports back to this activity through IFirmwareTaskHandler.
		showFirmwareProgressDialog();
		Device device = mWearableSdk.getCurrentDevice();
		mFirmwareTask = new FirmwareUpdateTask(device.firmwareSize(), this);
		mFirmwareTask.setFirmwareStream(device.firmwareStream());
		mFirmwareTask.execute(device);
	};

	/**
	 * A non-null mFirmwareTask means the user did not cancel. Devices whose features report
	 * firmware update version 2 get the single V2 completion alert; others get the multi-step
	 * chain that starts at complainAboutFWUpdateComplete.
	 */
	@Override
	public void firmwareUpdateSuccess() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideFirmwareProgressDialog();
				if (mFirmwareTask != null) {
					Device device = mWearableSdk.getCurrentDevice();
					if (device != null) {
						ISettingsManager mgr = device.getDeviceSettings();
						if (mgr != null && mgr.getFeatures().getFWUpdateVersion() == 2) {
							complainAboutFWUpdateCompleteV2(mgr.getUSBMode());
							return;
						}
					}
					complainAboutFWUpdateComplete();
				}
				mFirmwareTask = null;
			}
		});
	}

	/**
	 * cardIssue selects the card error alert instead of the generic update error. A cancelled
	 * task, with mFirmwareTask null, shows neither.
	 */
	@Override
	public void firmwareUpdateFailed(final boolean cardIssue) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideFirmwareProgressDialog();
				if (mFirmwareTask != null) {
					if (cardIssue) {
						complainAboutCardError();
					}
					else {
						complainAboutFWUpdateError();
					}
				}
				mFirmwareTask = null;
			}
		});
	}

	/**
	 * Example: 3000 of 12000 bytes gives (3000/12000)*100 = 25. When bytes equals totalBytes the
	 * result is exactly 100, and the message switches to the second progress string. Updates after
	 * a cancel are dropped because mProgressDialog is null.
	 */
	@Override
	public void firmwareUpdateProgress(final long bytes, final long totalBytes) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog != null) {
					int progress = (int)(((double)bytes / (double)totalBytes) * 100);

					mProgressDialog.setProgress(progress);
					if (progress == 100) {
						mProgressDialog.setProgressMessage(getResources().getString(R.string.device_firmware_update_progress2));
					}

				}
			}
		});
	}

	/**
	 * The free space reported as required is the device's firmware size.
	 */
	@Override
	public void firmwareUpdateDiskFull() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideFirmwareProgressDialog();
				if (mFirmwareTask != null) {
					Device device = mWearableSdk.getCurrentDevice();
					complainAboutFreeSpace(device.firmwareSize());
				}
				mFirmwareTask = null;
			}
		});
	}

	/**
	 * Replaces {device-type} with the drive type string and {device-free} with the required size
	 * as formatted by WearableSDK.formatSize.
	 */
	private void complainAboutFreeSpace(long required) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction xact = fm.beginTransaction();

		Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			xact.remove(oldFrag);
			xact.addToBackStack(null);
		}

		String message =
				getResources().getString(R.string.settings_device_contacts_backup_space);
		message = message.replace(FW_DEVICE_FORMAT, ConnectUIFactory.getDriveTypeString());
		message = message.replace(FW_SIZE_FORMAT, WearableSDK.formatSize(required));
		ConnectAlertDialogFragment alert =
				ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertWarn,
						message);
		alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}


	/**
	 * Starts from the generic card error and switches to the read-only message when the device's
	 * first card is read-only. Every step of that check is guarded against null settings and a
	 * zero card count.
	 */
	private void complainAboutCardError() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction xact = fm.beginTransaction();

		Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			xact.remove(oldFrag);
			xact.addToBackStack(null);
		}

		String message = getResources().getString(R.string.device_sd_card_error);

		// A read-only card gets its own message.
		Device dx = mWearableSdk.getCurrentDevice();
		if (dx != null && dx.getDeviceSettings() != null &&
				dx.getDeviceSettings().getNumberOfCards() > 0 &&
				dx.getDeviceSettings().getCard(0).isReadOnly())
			message = getResources().getString(R.string.device_sd_card_read_only_error);

		ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertWarn, message);
		alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}



	private void complainAboutFWUpdateError() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction xact = fm.beginTransaction();

		Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			xact.remove(oldFrag);
			xact.addToBackStack(null);
		}

		String message = getResources().getString(R.string.device_firmware_update_error);

		ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertWarn, message);
		alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}


	private void complainAboutFWUpdateCancel() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction xact = fm.beginTransaction();

		Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			xact.remove(oldFrag);
			xact.addToBackStack(null);
		}

		String message = getResources().getString(R.string.device_firmware_update_cancel);

		ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertWarn, message);
		alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}

	/**
	 * First alert of the completion chain. It runs complete, then complete2b for DT_WFD_V2 models,
	 * then complete2, then complete3, whose dismissal restarts the UI through
	 * ConnectUIFactory.restart(). Each step opens from the previous alert's dismissal and replaces
	 * it under the same tag.
	 */
	private void complainAboutFWUpdateComplete() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction xact = fm.beginTransaction();

		Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			xact.remove(oldFrag);
			xact.addToBackStack(null);
		}

		String message = getResources().getString(R.string.device_firmware_update_complete);
		message = message.replace(FW_DEVICE_FORMAT, ConnectUIFactory.getDriveTypeString());
		ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertComplete, message, new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback() {
			@Override
			public void onAlertDismissed() {
				Device dx = WearableSDK.getInstance().getCurrentDevice();
				if (dx != null) {
					ISettingsManager mgr = dx.getDeviceSettings();
					// The model is looked up from the singleton when the alert is dismissed, not
					// when it is built.
					if (mgr != null && mgr.getModel() == DeviceTypes.DT_WFD_V2) {
						complainAboutFWUpdateComplete2b();
						return;
					}
				}

				complainAboutFWUpdateComplete2();
			}
		});
		alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}

	private void complainAboutFWUpdateComplete2b() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction xact = fm.beginTransaction();

		Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			xact.remove(oldFrag);
			xact.addToBackStack(null);
		}

		String message = getResources().getString(R.string.device_firmware_update_complete2b);
		message = message.replace(FW_DEVICE_FORMAT, ConnectUIFactory.getDriveTypeString());

		ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertComplete, message, new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback() {
			@Override
			public void onAlertDismissed() {
				complainAboutFWUpdateComplete2();
			}
		});
		alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}

	private void complainAboutFWUpdateComplete2() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction xact = fm.beginTransaction();

		Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			xact.remove(oldFrag);
			xact.addToBackStack(null);
		}

		String message = getResources().getString(R.string.device_firmware_update_complete2);
		message = message.replace(FW_DEVICE_FORMAT, ConnectUIFactory.getDriveTypeString());

		ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertComplete, message, new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback() {
			@Override
			public void onAlertDismissed() {
				complainAboutFWUpdateComplete3();
			}
		});
		alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}

	private void complainAboutFWUpdateComplete3() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction xact = fm.beginTransaction();

		Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			xact.remove(oldFrag);
			xact.addToBackStack(null);
		}

		String message = getResources().getString(R.string.device_firmware_update_complete3);
		message = message.replace(FW_DEVICE_FORMAT, ConnectUIFactory.getDriveTypeString());

		ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertComplete, message, new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback() {
			@Override
			public void onAlertDismissed() {
				ConnectUIFactory.restart();
			}
		});
		alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}

	/**
	 * The V2 completion is a single alert. USB mode picks its own message, and dismissal restarts
	 * the UI.
	 */
	private void complainAboutFWUpdateCompleteV2(boolean usb) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction xact = fm.beginTransaction();

		Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			xact.remove(oldFrag);
			xact.addToBackStack(null);
		}

		String message;
		if (usb) {
			message = getResources().getString(R.string.device_firmware_update_complete_v2_usb);
		}
		else {
			message = getResources().getString(R.string.device_firmware_update_complete_v2);
		}

		message = message.replace(FW_DEVICE_FORMAT, ConnectUIFactory.getDriveTypeString());
		ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertComplete, message, new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback() {
			@Override
			public void onAlertDismissed() {
				ConnectUIFactory.restart();
			}
		});
		alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}

	/**
	 * One banner is on screen at a time: currentNotification is dismissed before a new one
	 * replaces it. This banner needs a current device. Its refresh button re-reads device settings
	 * and, on success, restarts monitoring on the UI thread; any other button restarts the UI.
	 */
	private void showDisconnectedNotification() {
		Log.e("SDIN", "showDisconnectedNotification");
		if (currentNotification != null) {
			currentNotification.dismiss();
			currentNotification = null;
		}

		if(mWearableSdk.getCurrentDevice()!=null){

			currentNotification = ConnectNotificationFactory.createDriveNotConnected(this, new ConnectNotificationFactory.NotificationListener() {
				@Override
				public void buttonPressed(int resID) {
					Log.e("SDIN", "buttonPressed resID = " + resID);
					if (resID == R.id.btn_notification_refresh) {
						if (mWearableSdk.getCurrentDevice() != null) {
							mWearableSdk.getCurrentDevice().refreshDeviceSettings(new ISettingsRefreshHandler() {
								@Override
								public void settingsRefreshed(final Device device, final ISettingsManager settings) {
									AbstractConnectActivity.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											setupDeviceMonitoring(); // Reset
										}
									});
								}

								@Override
								public void settingsRefreshError(Device device, SettingsRefreshErrors code) {
									// Refresh errors are ignored.
								}
							});
						}
					} else {
						ConnectUIFactory.restart();
					}
				}
			});
			// The card and connection banners with buttons pass true, 0, true to show. The banners
			// without buttons further down pass false, 4000, true.
			currentNotification.show(true, 0, true);
		}
	}

	/**
	 * Same shape as the disconnected banner: it replaces the current one, needs a current device,
	 * refreshes settings and restarts monitoring, and restarts the UI for other buttons.
	 */
	private void showSDCardUnsupportedNotification() {
		if (currentNotification != null) {
			currentNotification.dismiss();
			currentNotification = null;
		}

		if(mWearableSdk.getCurrentDevice()!=null){
			currentNotification = ConnectNotificationFactory.createSDCardUnsupported(this, new ConnectNotificationFactory.NotificationListener() {
				@Override
				public void buttonPressed(int resID) {
					if (resID == R.id.btn_notification_refresh) {
						if (mWearableSdk.getCurrentDevice() != null) {
							mWearableSdk.getCurrentDevice().refreshDeviceSettings(new ISettingsRefreshHandler() {
								@Override
								public void settingsRefreshed(final Device device, final ISettingsManager settings) {
									AbstractConnectActivity.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											setupDeviceMonitoring(); // Reset
										}
									});
								}

								@Override
								public void settingsRefreshError(Device device, SettingsRefreshErrors code) {
									// Refresh errors are ignored.
								}
							});
						}
					} else {
						ConnectUIFactory.restart();
					}
				}
			});
			currentNotification.show(true, 0, true);
		}
	}

	/**
	 * Unformatted-card version of the banner above, with the same refresh and restart handling.
	 */
	private void showSDCardUnformattedNotification() {
		if (currentNotification != null) {
			currentNotification.dismiss();
			currentNotification = null;
		}

		if(mWearableSdk.getCurrentDevice()!=null){
			currentNotification = ConnectNotificationFactory.createSDCardUnformatted(this, new ConnectNotificationFactory.NotificationListener() {
				@Override
				public void buttonPressed(int resID) {
					if (resID == R.id.btn_notification_refresh) {
						if (mWearableSdk.getCurrentDevice() != null) {
							mWearableSdk.getCurrentDevice().refreshDeviceSettings(new ISettingsRefreshHandler() {
								@Override
								public void settingsRefreshed(final Device device, final ISettingsManager settings) {
									AbstractConnectActivity.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											setupDeviceMonitoring(); // Reset
										}
									});
								}

								@Override
								public void settingsRefreshError(Device device, SettingsRefreshErrors code) {
									// Refresh errors are ignored.
								}
							});
						}
					} else {
						ConnectUIFactory.restart();
					}
				}
			});
			currentNotification.show(true, 0, true);
		}
	}

	/**
	 * Corrupt-card version, reached when the first card reports CS_Error or CS_FSError.
	 */
	private void showSDCardCorruptNotification() {
		if (currentNotification != null) {
			currentNotification.dismiss();
			currentNotification = null;
		}

		if(mWearableSdk.getCurrentDevice()!=null){
			currentNotification = ConnectNotificationFactory.createSDCardCorrupted(this, new ConnectNotificationFactory.NotificationListener() {
				@Override
				public void buttonPressed(int resID) {
					if (resID == R.id.btn_notification_refresh) {
						if (mWearableSdk.getCurrentDevice() != null) {
							mWearableSdk.getCurrentDevice().refreshDeviceSettings(new ISettingsRefreshHandler() {
								@Override
								public void settingsRefreshed(final Device device, final ISettingsManager settings) {
									AbstractConnectActivity.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											setupDeviceMonitoring(); // Reset
										}
									});
								}

								@Override
								public void settingsRefreshError(Device device, SettingsRefreshErrors code) {
									// Refresh errors are ignored.
								}
							});
						}
					} else {
						ConnectUIFactory.restart();
					}
				}
			});
			currentNotification.show(true, 0, true);
		}
	}

	/**
	 * Shown instead of the no-card banner when the settings report USB mode.
	 */
	private void showSDCardUSBNotification() {
		if (currentNotification != null) {
			currentNotification.dismiss();
			currentNotification = null;
		}

		if(mWearableSdk.getCurrentDevice()!=null){
			currentNotification = ConnectNotificationFactory.createSDCardUSB(this, new ConnectNotificationFactory.NotificationListener() {
				@Override
				public void buttonPressed(int resID) {
					if (resID == R.id.btn_notification_refresh) {
						if (mWearableSdk.getCurrentDevice() != null) {
							mWearableSdk.getCurrentDevice().refreshDeviceSettings(new ISettingsRefreshHandler() {
								@Override
								public void settingsRefreshed(final Device device, final ISettingsManager settings) {
									AbstractConnectActivity.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											setupDeviceMonitoring(); // Reset
										}
									});
								}

								@Override
								public void settingsRefreshError(Device device, SettingsRefreshErrors code) {
									// Refresh errors are ignored.
								}
							});
						}
					} else {
						ConnectUIFactory.restart();
					}
				}
			});
			currentNotification.show(true, 0 , true);
		}
	}

	/**
	 * No-card version, shown when the settings list zero cards outside USB mode.
	 */
	private void showNoSDCardNotification() {
		if (currentNotification != null) {
			currentNotification.dismiss();
			currentNotification = null;
		}

		if(mWearableSdk.getCurrentDevice()!=null){
			currentNotification = ConnectNotificationFactory.createNoSDCard(this, new ConnectNotificationFactory.NotificationListener() {
				@Override
				public void buttonPressed(int resID) {
					if (resID == R.id.btn_notification_refresh) {
						if (mWearableSdk.getCurrentDevice() != null) {
							mWearableSdk.getCurrentDevice().refreshDeviceSettings(new ISettingsRefreshHandler() {
								@Override
								public void settingsRefreshed(final Device device, final ISettingsManager settings) {
									AbstractConnectActivity.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											setupDeviceMonitoring(); // Reset
										}
									});
								}

								@Override
								public void settingsRefreshError(Device device, SettingsRefreshErrors code) {
									// Refresh errors are ignored.
								}
							});
						}
					} else {
						ConnectUIFactory.restart();
					}
				}
			});
			currentNotification.show(true, 0 , true);
		}
	}

	/**
	 * Unlike the banners above, this one and the three below pass no listener and do not require a
	 * current device.
	 */
	private void showConnectedNotification() {
		if (currentNotification != null) {
			currentNotification.dismiss();
			currentNotification = null;
		}

		currentNotification = ConnectNotificationFactory.createDriveConnected(this, null);
		currentNotification.show(false, 4000, true);
	}

	private void showSDCardInsertedNotification() {
		if (currentNotification != null) {
			currentNotification.dismiss();
			currentNotification = null;
		}

		currentNotification = ConnectNotificationFactory.createSDCardInserted(this, null);
		currentNotification.show(false, 4000, true);
	}

	/**
	 * createSDCardReadOnly and createCriticalBattery take no listener argument at all.
	 */
	private void showSDCardReadOnlyNotification() {
		if (currentNotification != null) {
			currentNotification.dismiss();
			currentNotification = null;
		}

		currentNotification = ConnectNotificationFactory.createSDCardReadOnly(this);
		currentNotification.show(false, 4000, true);
	}

	private void showCriticalBatteryNotification() {
		if (currentNotification != null) {
			currentNotification.dismiss();
			currentNotification = null;
		}

		currentNotification = ConnectNotificationFactory.createCriticalBattery(this);
		currentNotification.show(false, 4000, true);
	}


	/**
	 * Handles connectivity changes from the SDK proxy; the launch and first-run activities ignore
	 * them. A disconnect sets both not-connected flags at once, so the monitor callback treats the
	 * banner as already shown. A reconnect is announced only if that disconnect banner was shown.
	 */
	@Override
	public void connectionStatusChanged(boolean isConnectedToDevice, boolean isTimeout, boolean isAuthError) {
		Log.e("connectionStatusChanged", "isConnectedToDevice : " + isConnectedToDevice + ", isTimeout : " +isTimeout + ", isAuthError" + isAuthError);
		if (!(this instanceof ConnectLaunchActivity) && !(this instanceof ConnectFirstRunActivity)) {
			if (!isConnectedToDevice && !reportedNotConnected2) {
				reportedNotConnected1 = true;
				reportedNotConnected2 = true;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						showDisconnectedNotification();
						Log.e("connectionStatusChanged", "showDisconnectedNotification() called");
					}
				});
			} else if (isConnectedToDevice && reportedNotConnected2) {
				// The monitor callback's reconnection branch checks the same flags, so whichever
				// path sees the device first shows the connected banner and clears them.
				reportedNotConnected1 = false;
				reportedNotConnected2 = false;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showConnectedNotification();
					}
				});
			}
		}
	}

	/**
	 * Turns an implicit service intent into an explicit one on Lollipop and later, where the
	 * platform rejects implicit intents for services. Exactly one matching service is required;
	 * zero or several yield null. Earlier releases get the original intent back.
	 */
	protected Intent createExplicitFromImplicitIntent(Intent implicitIntent) {

		Intent result = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			PackageManager pm = getPackageManager();
			List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
			if (resolveInfo == null || resolveInfo.size() != 1) {
				//Service not found
			}
			else {
				ResolveInfo serviceInfo = resolveInfo.get(0);
				String packageName = serviceInfo.serviceInfo.packageName;
				String className = serviceInfo.serviceInfo.name;
				ComponentName componentName = new ComponentName(packageName, className);

				// The copy leaves the caller's implicit intent unchanged.
				Intent componentIntent = new Intent(implicitIntent);
				componentIntent.setComponent(componentName);
				result = componentIntent;
			}
		}
		else { result = implicitIntent; }
		return result;
	}

	/**
	 * Final, so subclasses cannot override it. Below API 18, a non-null condensed title is
	 * replaced with its toString() copy, which turns a styled CharSequence into a plain String
	 * before the framework handles the item.
	 */
	@Override
	public final boolean onMenuItemSelected(int featureId, MenuItem item) {

		// Below API 18 the condensed title is replaced by a plain String copy.
		int version = android.os.Build.VERSION.SDK_INT;
		if (version < 18 && item.getTitleCondensed() != null) {
			String s = item.getTitleCondensed().toString();
			item.setTitleCondensed(s);
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Sends the STOP action to the music service, after createExplicitFromImplicitIntent has made
	 * the intent explicit.
	 */
	public void stopMusic() {

		Intent nowIntent = new Intent("com.valtalix.connect.ui.devicebrowser.music.service.action.STOP");
		nowIntent = createExplicitFromImplicitIntent(nowIntent);

		startService(nowIntent);
	}

	/**
	 * Registers this activity with the current device's backup manager so that
	 * autoBackupOperationComplete runs here. onStart calls it, and onStop undoes it through
	 * removeCompletionHandler.
	 */
	protected void setBackupCompletionHandler() {
		if(WearableSDK.getInstance()!=null && WearableSDK.getInstance().getCurrentDevice() != null){
			IAutoBackupManager mgr = 	WearableSDK.getInstance().getCurrentDevice().getAutoBackupManager();
			mgr.addCompletionHandler(this);
		}
	}

	/**
	 * Calls removeAllCompletionHandlers on the manager, unlike removeCompletionHandler, which
	 * removes only this activity.
	 */
	protected void removeAllCompletionHandlers() {
		if(WearableSDK.getInstance()!=null && WearableSDK.getInstance().getCurrentDevice() != null){
			IAutoBackupManager mgr = 	WearableSDK.getInstance().getCurrentDevice().getAutoBackupManager();
			mgr.removeAllCompletionHandlers();
		}
	}

	protected void removeCompletionHandler() {
		if(WearableSDK.getInstance()!=null && WearableSDK.getInstance().getCurrentDevice() != null){
			IAutoBackupManager mgr = 	WearableSDK.getInstance().getCurrentDevice().getAutoBackupManager();
			mgr.removeCompletionHandler(this);
		}
	}


	/**
	 * Clears the completion handlers first, then shows the completion alert on the UI thread.
	 * Dismissing the alert sets ConnectApplication.disableBackup, which stops mBatInfoReceiver
	 * from starting the backup again. A playing video in the viewer is paused once the alert is
	 * shown.
	 */
	@Override
	public void autoBackupOperationComplete(boolean successfull) {
		removeAllCompletionHandlers();

		AbstractConnectActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FragmentManager fm = getFragmentManager();
				FragmentTransaction xact = fm.beginTransaction();

				Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
				if (oldFrag != null) {
					xact.remove(oldFrag);
					xact.addToBackStack(null);
				}
				String message =
						getResources().getString(R.string.backup_status_complete);
				ConnectAlertDialogFragment alert =
						ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertComplete,
								message, new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback() {
									@Override
									public void onAlertDismissed() {
										ConnectApplication.disableBackup = true;
									}
								});
				try {
					alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
					fm.executePendingTransactions();
					if(ConnectVideoViewerActivity.mVideoView !=null &&ConnectVideoViewerActivity.mVideoView.isPlaying()){
						ConnectVideoViewerActivity.mVideoView.pause();
					}
				}
				catch (IllegalStateException ize) {
					// Attempting to commit after activity is gone...
				}
			}
		});
	}

	/**
	 * Listens for changes in the battery state. When the battery is low, a
	 * running backup is stopped; otherwise the auto backup is started if it
	 * is enabled.
	 */
	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {

		// Also runs immediately on registration because the battery broadcast is sticky. It does
		// nothing until onMainPermissionsGranted sets mWearableSdk.
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mWearableSdk != null) {
				Device currentDevice = mWearableSdk.getCurrentDevice();

				if (currentDevice != null) {
					if(currentDevice.getAutoBackupManager() != null) {
						IAutoBackupManager mgr = currentDevice.getAutoBackupManager();
						// A low battery stops an active backup. Otherwise the backup starts only
						// if the manager's auto sync is on and disableBackup is still false.
						if (isBatteryLow()) {
							stopBackup(mgr);
						} else {
							if (mgr.isAutoSyncEnabled() && !ConnectApplication.disableBackup) {
								startBackup(mgr);
							}
						}
					}
				}

			}
		}
	};
}
