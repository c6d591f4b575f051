package com.lorberia.sdk.data;

import android.content.SharedPreferences;
import android.util.Log;

import com.lorberia.sdk.IAutoBackupManager;
import com.lorberia.sdk.IDeviceConnectionCompleteHandler;
import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.impl.ConnectivityProxy;
import com.lorberia.sdk.impl.DriveClient;
import com.lorberia.sdk.impl.DriveSettings;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.settings.IDeviceMonitorHandler;
import com.lorberia.sdk.settings.ISettingsRefreshHandler;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Locale;

/**
 * One storage drive: found by discovery on the network, or built from the drive's access point.
 */
public class Device {

	/** How often monitoring asks the drive for its settings. */
	public static final long MONITOR_PERIOD_MS = 3000;

	private static final String AP_PASSWORD_KEY = "ap.password.";

	private volatile String address;
	private final String name;
	private final String mac;
	private final DeviceTypes model;
	private final APModeDevice apModeDevice;
	private final boolean homeNetworkSupported;
	private final boolean identitySecure;

	private volatile DriveSettings settings;
	private volatile boolean connected;
	private volatile boolean connectedViaHomeNetwork;
	private Thread monitor;

	/** A drive known only from its access point: classified from the SSID, reached through the phone's gateway. */
	public Device(APModeDevice ap, boolean b) {
		this.apModeDevice = ap;
		this.name = ap.getSSID();
		this.mac = ap.getBSSID() == null ? null : ap.getBSSID().toUpperCase(Locale.US);
		this.model = DriveSettings.modelOf(name != null && name.toUpperCase(Locale.US).contains("WMD") ? "WMD" : "WFD");
		this.homeNetworkSupported = false;
		this.identitySecure = ap.getSecurity() != null && ap.getSecurity() != WiFiSecurityModel.WFS_None;
	}

	/** A drive that answered discovery at this "host:port" (GET /api/identity). */
	public Device(String address, JSONObject identity) {
		this.address = address;
		this.apModeDevice = null;
		this.name = identity.optString("name");
		this.mac = identity.optString("mac").toUpperCase(Locale.US);
		this.model = DriveSettings.modelOf(identity.optString("model"));
		this.homeNetworkSupported = identity.optBoolean("homeNetwork", true);
		this.identitySecure = identity.optBoolean("secure");
	}

	/** The drive's "host:port"; for a drive known only by its access point, where the proxy finds it. */
	public String getAddress() {
		if (address == null) {
			address = ((ConnectivityProxy) WearableSDK.getInstance().getConnectivityProxy()).findAddress(mac);
		}
		return address;
	}

	public String getName() {
		return name;
	}

	public String getMAC() {
		return mac;
	}

	public APModeDevice getAPModeDevice() {
		return apModeDevice;
	}

	public WiFiSecurityModel getSecurityType() {
		DriveSettings current = settings;
		if (current != null && current.getSecurity() != null) {
			return current.getSecurity().getWiFiSecurityModel();
		}
		if (apModeDevice != null && apModeDevice.getSecurity() != null) {
			return apModeDevice.getSecurity();
		}
		return identitySecure ? WiFiSecurityModel.WFS_WPA2 : WiFiSecurityModel.WFS_None;
	}

	public ISettingsManager getDeviceSettings() {
		return settings;
	}

	public IAutoBackupManager getAutoBackupManager() {
		return null;
	}

	public IHardwareManager getHardwareManager() {
		final String where = getAddress();
		if (where == null) {
			return null;
		}
		return new IHardwareManager() {
			@Override
			public String getDeviceName() {
				return where;
			}
		};
	}

	/** Free bytes on the drive's card; -1 when unknown. */
	public long getFreeSpace() {
		DriveSettings current = settings;
		CardInfo card = current == null ? null : current.getCard(0);
		return card == null ? -1 : card.getFree();
	}

	public boolean isWFDDevice() {
		return model == DeviceTypes.DT_WFD_V1 || model == DeviceTypes.DT_WFD_V2;
	}

	public boolean isWFDV1Device() {
		return model == DeviceTypes.DT_WFD_V1;
	}

	/** True for every WFD generation, V1 included. */
	public boolean isWFDV2Device() {
		return isWFDDevice();
	}

	public boolean isWMDDevice() {
		return model == DeviceTypes.DT_WMD;
	}

	public boolean isApModeSupported() {
		return true;
	}

	public boolean isHomeNetworkSupported() {
		return homeNetworkSupported;
	}

	public boolean isAPSecure() {
		return getSecurityType() != WiFiSecurityModel.WFS_None;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnectedViaHomeNetwork() {
		return connected && connectedViaHomeNetwork;
	}

	/**
	 * Opens the session with the drive and loads its settings. On the access point (false) the drive checks the
	 * cached access-point password; on the home network (true) the app has checked the password already.
	 */
	public void connect(final boolean viaHomeNetwork, final IDeviceConnectionCompleteHandler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean success = false;
				try {
					String where = getAddress();
					if (where == null) {
						throw new IOException("drive not found");
					}
					if (!viaHomeNetwork) {
						DriveClient.post(where, "/api/session", "password", getCachedPasswordForAPMode());
					}
					settings = new DriveSettings(DriveClient.getObject(where, "/api/settings"));
					connected = true;
					connectedViaHomeNetwork = viaHomeNetwork;
					success = true;
				} catch (IOException e) {
					Log.e("WearableSDK", "connect to " + name + " failed: " + e.getMessage());
				}
				final boolean result = success;
				WearableSDK.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						if (result) {
							handler.connectionSuccess();
						} else {
							handler.connectionFailed();
						}
					}
				});
			}
		}, "connect " + name).start();
	}

	/** Remembers the phone's current Wi-Fi so that revertWifi() can go back to it. */
	public void setRevertWiFiOnDisconnect() {
		((ConnectivityProxy) WearableSDK.getInstance().getConnectivityProxy()).rememberCurrentWifi();
	}

	public boolean hasCachedPasswordForAPMode() {
		return getCachedPasswordForAPMode() != null;
	}

	public String getCachedPasswordForAPMode() {
		return WearableSDK.getInstance().getPreferences().getString(AP_PASSWORD_KEY + mac, null);
	}

	/** null forgets the password. */
	public void saveCachedPasswordForAPMode(String password) {
		SharedPreferences.Editor editor = WearableSDK.getInstance().getPreferences().edit();
		if (password == null) {
			editor.remove(AP_PASSWORD_KEY + mac);
		} else {
			editor.putString(AP_PASSWORD_KEY + mac, password);
		}
		editor.apply();
	}

	/** Forgets every password the phone keeps for this drive. */
	public void clearAllCachedSecurityInfo() {
		SharedPreferences prefs = WearableSDK.getInstance().getPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		for (String key : prefs.getAll().keySet()) {
			if (key.endsWith(mac)) {
				editor.remove(key);
			}
		}
		editor.apply();
	}

	/** Polls the drive's settings; the handler gets null settings when the drive doesn't answer. */
	public synchronized void beginDeviceMonitoring(final IDeviceMonitorHandler handler) {
		endDeviceMonitoring();
		monitor = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!Thread.currentThread().isInterrupted()) {
					handler.deviceStateChanged(Device.this, fetchSettings());
					try {
						Thread.sleep(MONITOR_PERIOD_MS);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "monitor " + name);
		monitor.setDaemon(true);
		monitor.start();
	}

	public synchronized void endDeviceMonitoring() {
		if (monitor != null) {
			monitor.interrupt();
			monitor = null;
		}
	}

	public void refreshDeviceSettings(final ISettingsRefreshHandler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ISettingsManager fresh = fetchSettings();
				if (fresh != null) {
					handler.settingsRefreshed(Device.this, fresh);
				} else {
					handler.settingsRefreshError(Device.this, ISettingsRefreshHandler.SettingsRefreshErrors.SRE_NotConnected);
				}
			}
		}, "refresh " + name).start();
	}

	/** Asks the drive for its settings and keeps them; null when it doesn't answer. */
	public DriveSettings fetchSettings() {
		try {
			String where = getAddress();
			if (where == null) {
				return null;
			}
			settings = new DriveSettings(DriveClient.getObject(where, "/api/settings"));
			return settings;
		} catch (IOException e) {
			return null;
		}
	}

	/** The session ends when the app leaves the drive. */
	public void disconnect() {
		endDeviceMonitoring();
		connected = false;
	}
}
