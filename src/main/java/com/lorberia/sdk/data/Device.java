/*
 * Represents one drive and carries out every exchange with it over HTTP through DriveClient,
 * keeping in the volatile settings field the latest settings snapshot the drive returned. Each
 * network call runs on a thread of its own. Handlers are called on the main thread, except by
 * refresh and monitoring. Every request answered with settings replaces the snapshot, so getters
 * such as getFreeSpace and hasFirmwareUpdate read whatever came last. The address is found lazily,
 * and cached passwords and seen firmware versions live in the SDK's shared preferences under keys
 * ending in the MAC.
 */
package com.lorberia.sdk.data;

import android.content.SharedPreferences;
import com.lorberia.sdk.impl.Log;

import com.lorberia.sdk.IAutoBackupManager;
import com.lorberia.sdk.IDeviceConnectionCompleteHandler;
import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.impl.ConnectivityProxy;
import com.lorberia.sdk.impl.DriveClient;
import com.lorberia.sdk.impl.DriveSettings;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.settings.IDeviceMonitorHandler;
import com.lorberia.sdk.settings.IHomeNetworkAddHandler;
import com.lorberia.sdk.settings.IHomeNetworkChangedHandler;
import com.lorberia.sdk.settings.IHomeNetworkConnectHandler;
import com.lorberia.sdk.settings.IHomeNetworkListHandler;
import com.lorberia.sdk.settings.IHomeNetworkRemoveHandler;
import com.lorberia.sdk.settings.IHomeNetworkScanHandler;
import com.lorberia.sdk.settings.IPowerSaveTimerChangedHandler;
import com.lorberia.sdk.settings.ISSIDChangedHandler;
import com.lorberia.sdk.settings.ISecurityChangedHandler;
import com.lorberia.sdk.settings.ISettingsRefreshHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One storage drive: found by discovery on the network, or built from the drive's access point.
 */
public class Device {

	/** How often monitoring asks the drive for its settings. */
	public static final long MONITOR_PERIOD_MS = 3000;

	/**
	 * Prefix of the preference key for the cached access-point password; the MAC is appended,
	 * giving each drive its own entry.
	 */
	private static final String AP_PASSWORD_KEY = "ap.password.";

	/** How often a home-network scan asks the drive for the networks it sees. */
	public static final long SCAN_PERIOD_MS = 5000;

	/** The firmware image the SDK carries, and its version, in the app's assets. */
	private static final String FIRMWARE_IMAGE_ASSET = "firmware/firmware.bin";
	private static final String FIRMWARE_VERSION_ASSET = "firmware/version.txt";
	/**
	 * Prefix of the per-drive key, MAC appended, under which hasNewFirmwareSinceLastConnection
	 * stores the last firmware version seen.
	 */
	private static final String FIRMWARE_SEEN_KEY = "firmware.seen.";

	/**
	 * Volatile rather than final: set by the discovery constructor, or filled in later by
	 * getAddress for a drive built from its access point.
	 */
	private volatile String address;
	private final String name;
	private final String mac;
	private final DeviceTypes model;
	private final APModeDevice apModeDevice;
	private final boolean homeNetworkSupported;
	private final boolean identitySecure;

	/**
	 * Replaced whole by every request that returns settings; readers copy it to a local first, so
	 * that one check and its later use see the same snapshot.
	 */
	private volatile DriveSettings settings;
	/**
	 * Written by connect on its worker thread and by disconnect; volatile so that other threads
	 * see the change.
	 */
	private volatile boolean connected;
	private volatile boolean connectedViaHomeNetwork;
	/**
	 * Loop threads owned by the synchronized begin/end pairs, null when no loop runs; end only
	 * interrupts and does not join, so a loop may finish its current request after end returns.
	 */
	private Thread monitor;
	private Thread scanner;

	/** A drive known only from its access point: classified from the SSID, reached through the phone's gateway. */
	public Device(APModeDevice ap, boolean b) {
		this.apModeDevice = ap;
		this.name = ap.getSSID();
		// Upper-cased like the MAC of a discovered drive, so the same drive builds the same
		// preference keys either way.
		this.mac = ap.getBSSID() == null ? null : ap.getBSSID().toUpperCase(Locale.US);
		// Any SSID containing "WMD" in any case picks the "WMD" model; everything else, a null
		// SSID included, is treated as "WFD".
		this.model = DriveSettings.modelOf(name != null && name.toUpperCase(Locale.US).contains("WMD") ? "WMD" : "WFD");
		this.homeNetworkSupported = false;
		// A null or WFS_None security counts as open; this flag is the last fallback of
		// getSecurityType.
		this.identitySecure = ap.getSecurity() != null && ap.getSecurity() != WiFiSecurityModel.WFS_None;
	}

	/** A drive that answered discovery at this "host:port" (GET /api/identity). */
	public Device(String address, JSONObject identity) {
		this.address = address;
		this.apModeDevice = null;
		this.name = identity.optString("name");
		// optString gives "" for a missing key, so mac is never null on this path.
		this.mac = identity.optString("mac").toUpperCase(Locale.US);
		this.model = DriveSettings.modelOf(identity.optString("model"));
		// Home-network support is assumed when the identity does not mention it, while "secure"
		// defaults to false.
		this.homeNetworkSupported = identity.optBoolean("homeNetwork", true);
		this.identitySecure = identity.optBoolean("secure");
	}

	/** The drive's "host:port"; for a drive known only by its access point, where the proxy finds it. */
	public String getAddress() {
		// When the proxy cannot find the MAC the field stays null and the next call asks again;
		// once an address is found it is kept.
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
		// Sources in order: the last settings snapshot, then the scanned access point, then the
		// discovery "secure" flag, which can only give WPA2 or none.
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
		return com.lorberia.sdk.impl.AutoBackupManager.forDevice(this);
	}

	public IHardwareManager getHardwareManager() {
		// The returned manager only reports this address as its device name; null while the drive
		// can't be located.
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
		// Only the first card counts; with no snapshot or no card the result is -1, so callers can
		// tell an unknown size from a full card at 0.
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
		// Reads false after disconnect even though connectedViaHomeNetwork keeps its last value.
		return connected && connectedViaHomeNetwork;
	}

	/**
	 * Opens the session with the drive and loads its settings. On the access point (false) the drive checks the
	 * cached access-point password; on the home network (true) the app has checked the password already.
	 */
	public void connect(final boolean viaHomeNetwork, final IDeviceConnectionCompleteHandler handler) {
		// Each call starts a new thread; when the request ends with success or an IOException, the
		// handler hears one outcome, on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean success = false;
				try {
					String where = getAddress();
					if (where == null) {
						throw new IOException("drive not found");
					}
					// Only on the access point is a session opened with the cached password,
					// passing whatever is cached, null when nothing is.
					if (!viaHomeNetwork) {
						DriveClient.post(where, "/api/session", "password", getCachedPasswordForAPMode());
					}
					// Settings are stored before connected is set, so a caller that sees
					// isConnected() true also finds getDeviceSettings() non-null.
					settings = settingsFrom(where, DriveClient.getObject(where, "/api/settings"));
					connected = true;
					connectedViaHomeNetwork = viaHomeNetwork;
					success = true;
				} catch (IOException e) {
					Log.e("WearableSDK", "connect to " + name + " failed: " + e.getMessage());
				}
				// Copied into a final local so the main-thread Runnable can read it.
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
		// Read from the SDK's shared preferences, so a password saved by
		// saveCachedPasswordForAPMode outlives the app process.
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
		// apply writes in the background, but the in-memory preferences change at once, so an
		// immediate getCachedPasswordForAPMode already sees the new value.
		editor.apply();
	}

	/** Forgets every password the phone keeps for this drive. */
	public void clearAllCachedSecurityInfo() {
		SharedPreferences prefs = WearableSDK.getInstance().getPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		// Removes every key that ends in the MAC, so the firmware-seen entry goes as well as the
		// access-point password.
		for (String key : prefs.getAll().keySet()) {
			if (key.endsWith(mac)) {
				editor.remove(key);
			}
		}
		editor.apply();
	}

	/** Polls the drive's settings; the handler gets null settings when the drive doesn't answer. */
	public synchronized void beginDeviceMonitoring(final IDeviceMonitorHandler handler) {
		// Stopping the old loop first keeps at most one monitor thread per Device; synchronized so
		// begin and end don't interleave.
		endDeviceMonitoring();
		monitor = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!Thread.currentThread().isInterrupted()) {
					// Called on the monitor thread, not the main thread; fetchSettings also
					// replaces the stored snapshot on each successful round.
					handler.deviceStateChanged(Device.this, fetchSettings());
					try {
						// An interrupt during the sleep ends the loop here; one that arrives
						// during the fetch sets the flag the while condition checks.
						Thread.sleep(MONITOR_PERIOD_MS);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "monitor " + name);
		// A daemon thread, so a monitor left running does not keep the JVM alive.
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
				// Any failure to reach the drive, whatever its cause, is reported as
				// SRE_NotConnected; both handler calls run on this worker thread.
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
			// Writing the shared snapshot here means monitoring and refreshing also update what
			// getters such as getFreeSpace see; on failure the previous snapshot is kept.
			settings = settingsFrom(where, DriveClient.getObject(where, "/api/settings"));
			return settings;
		} catch (IOException e) {
			return null;
		}
	}

	/** The session ends when the app leaves the drive. */
	public void disconnect() {
		endDeviceMonitoring();
		// Only the local flag and the monitor change: no request reaches the drive, and a running
		// home-network scan goes on.
		connected = false;
	}

	// ---- name, security and power save of the drive (settings screens) -----------------------------------

	/** Checks a name for the drive's access point or for a hidden home network, without asking the drive. */
	public ISSIDChangedHandler.SSIDValidationResults validateSSID(String ssid) {
		// trim() makes a name of spaces only count as empty.
		if (ssid == null || ssid.trim().length() == 0) {
			return ISSIDChangedHandler.SSIDValidationResults.WDS_SSID_Empty;
		}
		// The 32 limit counts UTF-8 bytes, so multibyte names run out sooner: eleven 3-byte
		// characters make 33 bytes and are too long.
		if (ssid.getBytes(StandardCharsets.UTF_8).length > 32) {
			return ISSIDChangedHandler.SSIDValidationResults.WDS_SSID_TooLong;
		}
		for (int i = 0; i < ssid.length(); i++) {
			// isISOControl covers U+0000 to U+001F and U+007F to U+009F.
			if (Character.isISOControl(ssid.charAt(i))) {
				return ISSIDChangedHandler.SSIDValidationResults.WDS_SSID_InvalidCharacters;
			}
		}
		return ISSIDChangedHandler.SSIDValidationResults.WDS_SSID_Okay;
	}

	/** A drive with a password takes a new name only with that password. */
	public boolean requiresPasswordToChangeSSID() {
		return isAPSecure();
	}

	public void changeSSID(String ssid, ISSIDChangedHandler handler) {
		// Sends no current password, which suits a drive without one; requiresPasswordToChangeSSID
		// tells when the other overload is needed.
		changeSSID(ssid, null, handler);
	}

	/** Renames the drive; password is its current password (null when it has none). */
	public void changeSSID(final String ssid, final String password, final ISSIDChangedHandler handler) {
		new DriveRequest<DriveSettings>() {
			@Override
			DriveSettings call(String where) throws IOException {
				// Validation runs on the worker thread and fails as a 400, so failed() maps it to
				// SCE_InvalidSSID just like a 400 from the drive.
				if (validateSSID(ssid) != ISSIDChangedHandler.SSIDValidationResults.WDS_SSID_Okay) {
					throw new DriveClient.DriveException(400, "invalid name");
				}
				return postSettings(where, "name", ssid, "currentPassword", password);
			}

			@Override
			void done(DriveSettings changed) {
				// The new name comes from the drive's answer rather than from the requested ssid,
				// together with whether the settings need a restart.
				handler.SSIDChanged(Device.this, changed.getSSID(), changed.getFeatures().hasSettingsRestart());
			}

			@Override
			void failed(int status) {
				// 0 means no HTTP status at all, a missing address included; 400 covers both the
				// local check and the drive, 401 gives SCE_BadPassword, and any other status
				// SCE_Failed.
				handler.SSIDChangeError(Device.this, status == 0 ? ISSIDChangedHandler.SSIDChangedErrors.SCE_NotConnected
						: status == 400 ? ISSIDChangedHandler.SSIDChangedErrors.SCE_InvalidSSID
						: status == 401 ? ISSIDChangedHandler.SSIDChangedErrors.SCE_BadPassword
						: ISSIDChangedHandler.SSIDChangedErrors.SCE_Failed);
			}
		}.start("change name");
	}

	/** The drive's own password follows the WPA2 rules. */
	public ISecurityChangedHandler.SecurityPasswordValidationResults validateSecurityPassword(String password) {
		return validateSecurityPassword(password, WiFiSecurityModel.WFS_WPA2);
	}

	public ISecurityChangedHandler.SecurityPasswordValidationResults validateSecurityPassword(String password, WiFiSecurityModel model) {
		// The lengths below only explain a rejection: 5..26 for WEP, 8..64 otherwise. For WPA2,
		// "abc" or null gives TooShort, 70 chars gives TooLong, and a 10-char password that
		// validateWiFiSecurity still rejects gives InvalidCharacters.
		if (SecurityModel.validateWiFiSecurity(model, password)) {
			return ISecurityChangedHandler.SecurityPasswordValidationResults.WDS_PW_Okay;
		}
		int length = password == null ? 0 : password.length();
		if (length < (model == WiFiSecurityModel.WFS_WEP ? 5 : 8)) {
			return ISecurityChangedHandler.SecurityPasswordValidationResults.WDS_PW_TooShort;
		}
		if (length > (model == WiFiSecurityModel.WFS_WEP ? 26 : 64)) {
			return ISecurityChangedHandler.SecurityPasswordValidationResults.WDS_PW_TooLong;
		}
		return ISecurityChangedHandler.SecurityPasswordValidationResults.WDS_PW_InvalidCharacters;
	}

	/** Protects the drive's access point (WPA2) and its home-network access with this password. */
	public void enableAllSecurity(final String password, final ISecurityChangedHandler handler) {
		// The password is validated by the WPA2 rules whatever security the drive has now.
		changeSecurity(password, handler);
	}

	/** Opens the drive's access point and its home-network access. */
	public void disableAllSecurity(ISecurityChangedHandler handler) {
		// The empty string is the value changeSecurity takes as no password.
		changeSecurity("", handler);
	}

	/** "" removes the password. The phone's cached passwords for this drive follow the change. */
	private void changeSecurity(final String password, final ISecurityChangedHandler handler) {
		new DriveRequest<DriveSettings>() {
			@Override
			DriveSettings call(String where) throws IOException {
				// null is refused outright, "" skips validation and means no password, and every
				// non-empty password must pass the WPA2 rules.
				if (password == null || (password.length() > 0 && validateSecurityPassword(password)
						!= ISecurityChangedHandler.SecurityPasswordValidationResults.WDS_PW_Okay)) {
					throw new DriveClient.DriveException(400, "invalid password");
				}
				return postSettings(where, "password", password);
			}

			@Override
			void done(DriveSettings changed) {
				// An empty password clears the cache instead of storing "", so
				// hasCachedPasswordForAPMode turns false.
				String cached = password.length() == 0 ? null : password;
				saveCachedPasswordForAPMode(cached);
				if (changed.getSecurity() != null) {
					// The same value is handed to the answered snapshot's security for home
					// networks, keyed by the drive's SSID from that answer and its MAC.
					changed.getSecurity().setHomeNetworkSecurityForDevice(changed.getSSID(), mac, cached);
				}
				handler.securityChanged(Device.this, changed.getFeatures().hasSettingsRestart());
			}

			@Override
			void failed(int status) {
				handler.securityChangeError(Device.this, status == 0 ? ISecurityChangedHandler.SecurityChangedErrors.SECE_NotConnected
						: status == 400 ? ISecurityChangedHandler.SecurityChangedErrors.SECE_InvalidPassword
						: status == 401 ? ISecurityChangedHandler.SecurityChangedErrors.SECE_BadPassword
						: ISecurityChangedHandler.SecurityChangedErrors.SECE_Failed);
			}
		}.start("change security");
	}

	/** minutes: 0 (never), 15, 30 or 60. */
	public void changePowerSaveTimeout(final int minutes, final IPowerSaveTimerChangedHandler handler) {
		new DriveRequest<DriveSettings>() {
			@Override
			DriveSettings call(String where) throws IOException {
				// Checked locally and thrown as a 400, so any other value ends as
				// PSTE_InvalidValue without reaching the drive.
				if (minutes != 0 && minutes != 15 && minutes != 30 && minutes != 60) {
					throw new DriveClient.DriveException(400, "invalid timeout " + minutes);
				}
				// done() reports the timeout held in the drive's answer, not the minutes that were
				// requested.
				return postSettings(where, "timeout", Integer.toString(minutes));
			}

			@Override
			void done(DriveSettings changed) {
				handler.powerSaveTimerChanged(Device.this, changed.getTimeout());
			}

			@Override
			void failed(int status) {
				handler.powerSaveTimerChangeError(Device.this, status == 0 ? IPowerSaveTimerChangedHandler.PowerSaveTimerChangedErrors.PSTE_NotConnected
						: status == 400 ? IPowerSaveTimerChangedHandler.PowerSaveTimerChangedErrors.PSTE_InvalidValue
						: IPowerSaveTimerChangedHandler.PowerSaveTimerChangedErrors.PSTE_Failed);
			}
		}.start("change timeout");
	}

	// ---- the drive on a home network (Internet screens) ----------------------------------------------------

	public void enableHomeNetworkMode(final IHomeNetworkChangedHandler handler) {
		new DriveRequest<DriveSettings>() {
			@Override
			DriveSettings call(String where) throws IOException {
				// The mode goes as the text "true", like every other form value.
				return postSettings(where, "homeNetworkMode", "true");
			}

			@Override
			void done(DriveSettings changed) {
				// The mode reported comes from the drive's answer.
				handler.homeNetworkChanged(Device.this, changed.getHomeNetworkMode());
			}

			@Override
			void failed(int status) {
				handler.homeNetworkChangeError(Device.this, status == 0 ? IHomeNetworkChangedHandler.HomeNetworkChangedErrors.HNCHE_NotConnected
						: IHomeNetworkChangedHandler.HomeNetworkChangedErrors.HNCHE_Failed);
			}
		}.start("enable home network");
	}

	/** The networks saved on the drive, in a list the handler may change; on the main thread. */
	public void requestHomeNetworkList(final IHomeNetworkListHandler handler) {
		new DriveRequest<List<HomeNetworkInfo>>() {
			@Override
			List<HomeNetworkInfo> call(String where) throws IOException {
				return networks(where, "/api/networks");
			}

			@Override
			void done(List<HomeNetworkInfo> networks) {
				handler.homeNetworkListResults(Device.this, networks);
			}

			@Override
			void failed(int status) {
				handler.homeNetworkListError(Device.this, status == 0 ? IHomeNetworkListHandler.HomeNetworkListErrors.HNLE_NotConnected
						: IHomeNetworkListHandler.HomeNetworkListErrors.HNLE_Failed);
			}
		}.start("list home networks");
	}

	/**
	 * Asks the drive for the networks it sees every SCAN_PERIOD_MS, with results on the main thread, until
	 * endHomeNetworkScan or a new scan. A failed scan reports the error and ends the scan.
	 */
	public synchronized void beginHomeNetworkScan(final IHomeNetworkScanHandler handler) {
		// The previous scanner is interrupted and dropped first, so the isScanning check below
		// discards any results it still posts.
		endHomeNetworkScan();
		scanner = new Thread(new Runnable() {
			@Override
			public void run() {
				// Kept so the posted Runnable can later compare this thread with the scanner field
				// on the main thread.
				final Thread self = Thread.currentThread();
				while (!self.isInterrupted()) {
					List<HomeNetworkInfo> found = null;
					// 0 remains when the address can't be found or the failure carries no HTTP
					// status, which is reported as HNSE_NotConnected.
					int status = 0;
					try {
						String where = getAddress();
						if (where == null) {
							throw new IOException("drive not found");
						}
						found = networks(where, "/api/networks/scan");
					} catch (IOException e) {
						Log.e("WearableSDK", "home network scan of " + name + " failed: " + e.getMessage());
						status = statusOf(e);
					}
					final List<HomeNetworkInfo> networks = found;
					final int error = status;
					WearableSDK.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							// A result posted just before endHomeNetworkScan or a new scan is
							// dropped, since the field no longer points at this thread; isScanning
							// is synchronized to read the field the begin/end pair guards.
							if (!isScanning(self)) {
								return;
							}
							if (networks != null) {
								handler.homeNetworkScanResults(Device.this, networks);
							} else {
								handler.homeNetworkScanError(Device.this, error == 0 ? IHomeNetworkScanHandler.HomeNetworkScanErrors.HNSE_NotConnected
										: IHomeNetworkScanHandler.HomeNetworkScanErrors.HNSE_Failed);
							}
						}
					});
					// Checks the local copy, so the thread ends after a failed round even when the
					// main thread drops that error.
					if (networks == null) {
						return;
					}
					try {
						Thread.sleep(SCAN_PERIOD_MS);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "scan " + name);
		scanner.setDaemon(true);
		scanner.start();
	}

	public synchronized void endHomeNetworkScan() {
		if (scanner != null) {
			scanner.interrupt();
			scanner = null;
		}
	}

	private synchronized boolean isScanning(Thread thread) {
		return scanner == thread;
	}

	/** Saves a network on the drive; password is null for an open network. */
	public void addHomeNetwork(HomeNetworkInfo network, String password, IHomeNetworkAddHandler handler) {
		// The security comes from the listed network, so the caller supplies only the password.
		addNetwork(network.getName(), network.getSecurity(), password, handler);
	}

	public void addHiddenHomeNetwork(String ssid, WiFiSecurityModel security, String password, IHomeNetworkAddHandler handler) {
		addNetwork(ssid, security, password, handler);
	}

	private void addNetwork(final String ssid, final WiFiSecurityModel security, final String password, final IHomeNetworkAddHandler handler) {
		new DriveRequest<HomeNetworkInfo>() {
			@Override
			HomeNetworkInfo call(String where) throws IOException {
				if (validateSSID(ssid) != ISSIDChangedHandler.SSIDValidationResults.WDS_SSID_Okay) {
					throw new DriveClient.DriveException(400, "invalid network name");
				}
				// A null security is sent as WFS_None; the value goes by its constant name, for
				// example "WFS_None".
				WiFiSecurityModel model = security == null ? WiFiSecurityModel.WFS_None : security;
				// The drive's answer to the POST is parsed as the saved network the handler
				// receives.
				return new HomeNetworkInfo(DriveClient.post(where, "/api/networks", "name", ssid, "security", model.name(),
						"password", password));
			}

			@Override
			void done(HomeNetworkInfo network) {
				handler.homeNetworkAdded(Device.this, network);
			}

			@Override
			void failed(int status) {
				handler.homeNetworkAddError(Device.this, status == 0 ? IHomeNetworkAddHandler.HomeNetworkAddErrors.HNAE_NotConnected
						: status == 400 ? IHomeNetworkAddHandler.HomeNetworkAddErrors.HNAE_InvalidNetwork
						: status == 401 ? IHomeNetworkAddHandler.HomeNetworkAddErrors.HNAE_BadPassword
						: IHomeNetworkAddHandler.HomeNetworkAddErrors.HNAE_Failed);
			}
		}.start("add home network");
	}

	/** The drive joins a saved network; it may then leave the phone's network. */
	public void connectToHomeNetwork(final HomeNetworkInfo network, final IHomeNetworkConnectHandler handler) {
		new DriveRequest<DriveSettings>() {
			@Override
			DriveSettings call(String where) throws IOException {
				// The drive answers with its settings, which replace the stored snapshot as in
				// postSettings; done() does not use them.
				settings = settingsFrom(where, DriveClient.post(where, "/api/networks/connect", "name", network.getName()));
				return settings;
			}

			@Override
			void done(DriveSettings changed) {
				handler.homeNetworkConnected(Device.this);
			}

			@Override
			void failed(int status) {
				handler.homeNetworkConnectError(Device.this, status == 0 ? IHomeNetworkConnectHandler.HomeNetworkConnectErrors.HNCOE_NotConnected
						: status == 404 ? IHomeNetworkConnectHandler.HomeNetworkConnectErrors.HNCOE_NotSaved
						: IHomeNetworkConnectHandler.HomeNetworkConnectErrors.HNCOE_Failed);
			}
		}.start("connect home network");
	}

	public void removeHomeNetwork(final HomeNetworkInfo network, final IHomeNetworkRemoveHandler handler) {
		new DriveRequest<HomeNetworkInfo>() {
			@Override
			HomeNetworkInfo call(String where) throws IOException {
				// The drive's answer is ignored, and the handler gets back the same
				// HomeNetworkInfo it passed in.
				DriveClient.post(where, "/api/networks/remove", "name", network.getName());
				return network;
			}

			@Override
			void done(HomeNetworkInfo removed) {
				handler.homeNetworkRemoved(Device.this, removed);
			}

			@Override
			void failed(int status) {
				handler.homeNetworkRemoveError(Device.this, status == 0 ? IHomeNetworkRemoveHandler.HomeNetworkRemoveErrors.HNRE_NotConnected
						: status == 404 ? IHomeNetworkRemoveHandler.HomeNetworkRemoveErrors.HNRE_NotSaved
						: IHomeNetworkRemoveHandler.HomeNetworkRemoveErrors.HNRE_Failed);
			}
		}.start("remove home network");
	}

	/**
	 * Shared by the saved list and the scan, which differ only in the path.
	 */
	private static List<HomeNetworkInfo> networks(String where, String path) throws IOException {
		JSONArray array = DriveClient.getArray(where, path);
		List<HomeNetworkInfo> networks = new ArrayList<HomeNetworkInfo>();
		for (int i = 0; i < array.length(); i++) {
			// Entries that aren't JSON objects are skipped, so the list can be shorter than the
			// array; an empty array gives an empty, mutable list.
			JSONObject entry = array.optJSONObject(i);
			if (entry != null) {
				networks.add(new HomeNetworkInfo(entry));
			}
		}
		return networks;
	}

	// ---- firmware: the image the SDK carries (assets/firmware) -------------------------------------------

	/** The drive runs an older firmware than the SDK carries, and that image isn't waiting on it already. */
	public boolean hasFirmwareUpdate() {
		DriveSettings current = settings;
		String bundled = firmwareUpdateVersion();
		// Without a snapshot, a drive version or a bundled version there is nothing to compare, so
		// no update is offered.
		if (current == null || current.getVersionName() == null || bundled == null) {
			return false;
		}
		// Example: drive "2.9" and bundled "2.10" compare to -1, so an update is offered unless
		// "2.10" is already waiting; that check compares the strings exactly.
		return compareVersions(current.getVersionName(), bundled) < 0 && !bundled.equals(current.getFirmwareWaiting());
	}

	/** The drive does not fetch firmware by itself: the app uploads it (FirmwareUpdateTask). */
	public boolean firmwareSupportsAutoUpdate() {
		return false;
	}

	/** The version of the image the SDK carries; null when it has none. */
	public String firmwareUpdateVersion() {
		// Each call opens and reads the asset again; nothing is cached.
		InputStream in = openAsset(FIRMWARE_VERSION_ASSET);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buf = new byte[256];
			int n;
			while ((n = in.read(buf)) > 0) {
				text.write(buf, 0, n);
			}
			// trim drops surrounding whitespace such as a trailing newline in the file before the
			// version is compared.
			return new String(text.toByteArray(), StandardCharsets.UTF_8).trim();
		} catch (IOException e) {
			Log.e("WearableSDK", "reading the firmware version failed: " + e.getMessage());
			return null;
		} finally {
			closeQuietly(in);
		}
	}

	/** Bytes of the image; 0 when there is none. */
	public long firmwareSize() {
		InputStream in = openAsset(FIRMWARE_IMAGE_ASSET);
		if (in == null) {
			return 0;
		}
		// Found by reading the whole image through; a read error midway reports 0, the same as no
		// image.
		long size = 0;
		try {
			byte[] buf = new byte[16 * 1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				size += n;
			}
		} catch (IOException e) {
			Log.e("WearableSDK", "reading the firmware image failed: " + e.getMessage());
			size = 0;
		} finally {
			closeQuietly(in);
		}
		return size;
	}

	/** A new stream over the image, for FirmwareUpdateTask.setFirmwareStream; null when there is none. */
	public InputStream firmwareStream() {
		// The caller owns the stream and must close it; each call gives a fresh one starting at
		// the first byte.
		return openAsset(FIRMWARE_IMAGE_ASSET);
	}

	/** True once after the drive's firmware version changed since the phone last saw it. */
	public boolean hasNewFirmwareSinceLastConnection() {
		DriveSettings current = settings;
		String version = current == null ? null : current.getVersionName();
		if (version == null) {
			return false;
		}
		SharedPreferences prefs = WearableSDK.getInstance().getPreferences();
		// The first call for a drive stores its version and returns false. Later, only the call
		// that first sees a different version returns true, because it also stores that version:
		// seen "1.0" and drive "1.1" gives true once, then false.
		String seen = prefs.getString(FIRMWARE_SEEN_KEY + mac, null);
		if (!version.equals(seen)) {
			prefs.edit().putString(FIRMWARE_SEEN_KEY + mac, version).apply();
		}
		return seen != null && !version.equals(seen);
	}

	/** A firmware image is on the drive, to be installed when it restarts. */
	public boolean hasNewFirmwareWaitingForUpdate() {
		DriveSettings current = settings;
		return current != null && current.getFirmwareWaiting() != null;
	}

	private static InputStream openAsset(String path) {
		try {
			return WearableSDK.getInstance().getApplication().getAssets().open(path);
		} catch (IOException e) {
			// A missing asset is logged and becomes null, which every caller reads as no firmware.
			Log.e("WearableSDK", "no " + path + ": " + e.getMessage());
			return null;
		}
	}

	private static void closeQuietly(InputStream in) {
		try {
			in.close();
		} catch (IOException e) {
			Log.e("WearableSDK", "close failed: " + e.getMessage());
		}
	}

	/** Dotted versions compared number by number ("2.10" is newer than "2.9"); a missing part counts as 0. */
	private static int compareVersions(String a, String b) {
		// Surrounding spaces are dropped before splitting on dots.
		String[] x = a.trim().split("\\.");
		String[] y = b.trim().split("\\.");
		// Example: "2.10" against "2.9" compares 10 with 9 and returns 1; "2" against "2.0" pads
		// the missing part with 0 and returns 0.
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length ? leadingNumber(x[i]) : 0;
			long q = i < y.length ? leadingNumber(y[i]) : 0;
			if (p != q) {
				return p < q ? -1 : 1;
			}
		}
		return 0;
	}

	private static long leadingNumber(String part) {
		// Keeps the digits before the first non-digit, so "3rc1" counts as 3 and "beta" as 0.
		String digits = part.replaceAll("\\D.*", "");
		return digits.length() == 0 ? 0 : Long.parseLong(digits);
	}

	// ---- requests behind the settings operations ---------------------------------------------------------

	/** POSTs settings to the drive and keeps the snapshot it answers with. */
	private DriveSettings postSettings(String where, String... form) throws IOException {
		// form is passed straight on to DriveClient.post; the drive's answer becomes the new
		// snapshot, so done() sees the settings after the change.
		settings = settingsFrom(where, DriveClient.post(where, "/api/settings", form));
		return settings;
	}

	/** A snapshot of the drive; acknowledging its stored error tells the drive (POST /api/error/ack) on a worker thread. */
	private DriveSettings settingsFrom(final String where, JSONObject json) {
		DriveSettings snapshot = new DriveSettings(json);
		if (snapshot.getLastError() != null) {
			// The action keeps this address. When run, it starts its own thread, posts the
			// acknowledgement and replaces the snapshot with the answer, which may carry a new
			// error with its own action.
			snapshot.getLastError().setAcknowledgeAction(new Runnable() {
				@Override
				public void run() {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								settings = settingsFrom(where, DriveClient.post(where, "/api/error/ack"));
							} catch (IOException e) {
								Log.e("WearableSDK", "acknowledging the error of " + name + " failed: " + e.getMessage());
							}
						}
					}, "acknowledge error " + name).start();
				}
			});
		}
		return snapshot;
	}

	/** The drive's HTTP status in a failure; 0 when the drive did not answer. */
	private static int statusOf(IOException e) {
		// Any other IOException, a missing address included, counts as no answer.
		return e instanceof DriveClient.DriveException ? ((DriveClient.DriveException) e).status : 0;
	}

	/**
	 * One request behind a settings operation: call() runs on a worker thread, then done() or failed() on
	 * the main thread.
	 */
	private abstract class DriveRequest<T> implements Runnable {

		/**
		 * Runs on the worker thread with the located address; an IOException it throws, including
		 * a DriveException raised by local validation, leads to failed().
		 */
		abstract T call(String where) throws IOException;

		/**
		 * Called on the main thread only when call() returned without an exception.
		 */
		abstract void done(T result);

		/** status: the drive's HTTP status, 0 when it did not answer. */
		abstract void failed(int status);

		void start(String what) {
			// The thread is named after the operation and the drive, and the failure log uses that
			// name to say what failed.
			new Thread(this, what + " " + name).start();
		}

		@Override
		public void run() {
			T result = null;
			int status = -1; // stays -1 when the request succeeded
			try {
				String where = getAddress();
				if (where == null) {
					throw new IOException("drive not found");
				}
				result = call(where);
			} catch (IOException e) {
				Log.e("WearableSDK", Thread.currentThread().getName() + " failed: " + e.getMessage());
				status = statusOf(e);
			}
			final T answer = result;
			final int error = status;
			// Both outcomes are posted, so once call() returns or throws an IOException, exactly
			// one of done() or failed() runs, on the main thread.
			WearableSDK.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					if (error < 0) {
						done(answer);
					} else {
						failed(error);
					}
				}
			});
		}
	}
}
