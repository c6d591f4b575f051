package com.lorberia.sdk.impl;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.lorberia.sdk.IConnectionKilledHandler;
import com.lorberia.sdk.IConnectivityProxy;
import com.lorberia.sdk.ILocalFileManager;
import com.lorberia.sdk.IWearableSDK;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.LocalizedStrings;

import java.util.EnumMap;
import java.util.Locale;

/**
 * The SDK's singleton.
 */
public class WearableSDK implements IWearableSDK {

	private static final WearableSDK INSTANCE = new WearableSDK();
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private Application application;
	private ConnectivityProxy connectivityProxy;
	private LocalFileManager localFileManager;
	private volatile Device currentDevice;
	private IConnectionKilledHandler connectionKilledHandler;
	private final EnumMap<LocalizedStrings, String> localizedStrings = new EnumMap<LocalizedStrings, String>(LocalizedStrings.class);

	private WearableSDK() {
	}

	public static WearableSDK getInstance() {
		return INSTANCE;
	}

	@Override
	public synchronized void init(Application app, int flags) {
		if (application != app) {
			application = app;
			connectivityProxy = null;
			localFileManager = null;
		}
	}

	public Application getApplication() {
		return application;
	}

	public SharedPreferences getPreferences() {
		return application.getSharedPreferences("WearableSDK", Context.MODE_PRIVATE);
	}

	/** The drive's firmware is updated by the app (FirmwareUpdateTask), not by the SDK on its own. */
	public boolean automaticallyUpdateFirmware() {
		return false;
	}

	@Override
	public Device getCurrentDevice() {
		return currentDevice;
	}

	@Override
	public void setCurrentDevice(Device device) {
		Device previous = currentDevice;
		currentDevice = device;
		if (previous != null && previous != device) {
			previous.disconnect();
		}
	}

	@Override
	public synchronized IConnectivityProxy getConnectivityProxy() {
		if (connectivityProxy == null) {
			connectivityProxy = new ConnectivityProxy(application);
		}
		return connectivityProxy;
	}

	@Override
	public synchronized ILocalFileManager getLocalFileManager() {
		if (localFileManager == null) {
			localFileManager = new LocalFileManager(application);
		}
		return localFileManager;
	}

	@Override
	public void setConnectionKilledHandler(IConnectionKilledHandler handler) {
		connectionKilledHandler = handler;
	}

	@Override
	public void setLocalizedString(LocalizedStrings key, String text) {
		localizedStrings.put(key, text);
	}

	public String getLocalizedString(LocalizedStrings key) {
		return localizedStrings.get(key);
	}

	public static void runOnMainThread(Runnable runnable) {
		MAIN.post(runnable);
	}

	/** "512 B", "1.5 KB", "12.3 MB", "1.5 GB". */
	public static String formatSize(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		String[] units = { "KB", "MB", "GB", "TB" };
		double value = bytes / 1024.0;
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.1f %s", value, units[unit]);
	}

	/** The size in MB: "12.3", or "12.3 MB" with the unit. */
	public static String formatSizeMB(long bytes, boolean withUnit) {
		String value = String.format(Locale.US, "%.1f", bytes / (1024.0 * 1024.0));
		return withUnit ? value + " MB" : value;
	}
}
