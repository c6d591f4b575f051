/*
 * Keeps the running application in a static field for getInstance and holds static fields that
 * screens read and change while the process lives. On create it copies the stored usage-data
 * choice into LocalyticsConstants.isDataSharingOn and starts a usage-data session only when that
 * choice is on.
 */
package com.valtalix.connect;

import android.app.Application;

import com.localytics.android.Localytics;
import com.valtalix.connect.localytics.LocalyticsConstants;
import com.valtalix.connect.ui.ConnectUIFactory;

/**
 * The application: keeps the instance for the app's static helpers and the process-wide flags
 * that screens share.
 */
public class ConnectApplication extends Application {

	private static ConnectApplication instance;

	public static int mMainPermsDeniedCount = 0;
	public static int mContactsPermDeniedCount = 0;
	public static boolean disableBackup = false;
	public static boolean shouldRestart = false;
	public static boolean askForInternet = false;
	public static String currentDirPath = null;

	public static ConnectApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before the usage-data setup below, so getInstance returns null only until the
		// application has been created.
		instance = this;
		LocalyticsConstants.isDataSharingOn = ConnectUIFactory.shouldCollectUsageData();
		if (LocalyticsConstants.isDataSharingOn) initializeLocalytics();
	}

	/**
	 * Starts the usage-data session; called at start when the user shares usage data, and when
	 * the user turns sharing on.
	 */
	public static void initializeLocalytics() {
		// The session is opened first, then the custom dimensions are set, then the upload is
		// asked for.
		Localytics.openSession();
		LocalyticsConstants.initializeCustomDimensions();
		Localytics.upload();
	}
}
