package com.lorberia.sdk.impl;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import com.lorberia.sdk.impl.Log;

import com.lorberia.sdk.IConnectionNotificationHandler;
import com.lorberia.sdk.IConnectivityProxy;
import com.lorberia.sdk.IDeviceNotificationHandler;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.SmartDeviceList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Finds drives and joins their access points. Drives are looked for at the addresses of the system property
 * {@code connect.drives} ("host:port,host:port"), or at the phone's Wi-Fi gateway when it is unset: a drive in
 * access-point mode is the phone's gateway.
 */
public class ConnectivityProxy implements IConnectivityProxy {

	public static final String DRIVES_PROPERTY = "connect.drives";
	/** Pause between two discovery passes. */
	public static final long SCAN_PERIOD_MS = 2000;

	private final WifiManager wifiManager;
	private final CopyOnWriteArraySet<IConnectionNotificationHandler> handlers = new CopyOnWriteArraySet<IConnectionNotificationHandler>();
	private final CopyOnWriteArraySet<IDeviceNotificationHandler> deviceListHandlers = new CopyOnWriteArraySet<IDeviceNotificationHandler>();
	/** Drives found so far, by MAC, so a drive keeps one Device object. */
	private final Map<String, Device> known = new LinkedHashMap<String, Device>();
	private Thread scanner;

	private Device selectedDevice;
	private String selectedPassword;
	private volatile String joinedMac;
	private int addedNetworkId = -1;
	private int previousNetworkId = -1;

	public ConnectivityProxy(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	@Override
	public void addHandler(IConnectionNotificationHandler handler) {
		handlers.add(handler);
	}

	@Override
	public void removeHandler(IConnectionNotificationHandler handler) {
		handlers.remove(handler);
	}

	@Override
	public synchronized void addDeviceListHandler(IDeviceNotificationHandler handler) {
		deviceListHandlers.add(handler);
		if (scanner == null) {
			scanner = new Thread(new Runnable() {
				@Override
				public void run() {
					scan();
				}
			}, "drive discovery");
			scanner.setDaemon(true);
			scanner.start();
		}
	}

	@Override
	public synchronized void removeDeviceListHandler(IDeviceNotificationHandler handler) {
		deviceListHandlers.remove(handler);
		if (deviceListHandlers.isEmpty() && scanner != null) {
			scanner.interrupt();
			scanner = null;
		}
	}

	/** Discovery passes until the last handler leaves: each change is sent with hasChanged() true, then the stable list. */
	private void scan() {
		List<String> previous = new ArrayList<String>();
		while (!Thread.currentThread().isInterrupted()) {
			List<Device> found = new ArrayList<Device>();
			for (String address : driveAddresses()) {
				Device device = probe(address);
				if (device != null) {
					found.add(device);
				}
			}
			List<String> macs = new ArrayList<String>();
			for (Device device : found) {
				macs.add(device.getMAC());
			}
			if (!macs.equals(previous)) {
				deliver(new SmartDeviceList(found, true));
				previous = macs;
			}
			deliver(new SmartDeviceList(found, false));
			try {
				Thread.sleep(SCAN_PERIOD_MS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Asks the address who it is; a drive that answers also gives its settings, read over the network. */
	private Device probe(String address) {
		try {
			org.json.JSONObject identity = DriveClient.getObject(address, "/api/identity");
			String mac = identity.optString("mac").toUpperCase(Locale.US);
			Device device;
			synchronized (known) {
				device = known.get(mac);
				if (device == null || !address.equals(device.getAddress())) {
					device = new Device(address, identity);
					known.put(mac, device);
				}
			}
			device.fetchSettings();
			return device;
		} catch (IOException e) {
			return null;
		}
	}

	private void deliver(final SmartDeviceList list) {
		WearableSDK.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				for (IDeviceNotificationHandler handler : deviceListHandlers) {
					handler.deviceListChanged(list);
				}
			}
		});
	}

	private List<String> driveAddresses() {
		List<String> addresses = new ArrayList<String>();
		String setting = System.getProperty(DRIVES_PROPERTY);
		if (setting != null) {
			for (String address : setting.split(",")) {
				if (!address.trim().isEmpty()) {
					addresses.add(address.trim());
				}
			}
		} else {
			String gateway = gatewayAddress();
			if (gateway != null) {
				addresses.add(gateway);
			}
		}
		return addresses;
	}

	private String gatewayAddress() {
		DhcpInfo dhcp = wifiManager == null ? null : wifiManager.getDhcpInfo();
		if (dhcp == null || dhcp.gateway == 0) {
			return null;
		}
		int ip = dhcp.gateway;
		return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff) + ":80";
	}

	/** Where the drive with this MAC answers: where discovery found it, else the phone's gateway. */
	public String findAddress(String mac) {
		synchronized (known) {
			Device device = known.get(mac);
			if (device != null) {
				return device.getAddress();
			}
		}
		for (String address : driveAddresses()) {
			Device device = probe(address);
			if (device != null && device.getMAC().equals(mac)) {
				return address;
			}
		}
		// On a drive's own access point the drive is the gateway, whatever MAC it reports.
		return System.getProperty(DRIVES_PROPERTY) == null ? gatewayAddress() : null;
	}

	@Override
	public boolean isConnectedToDevice() {
		if (joinedMac != null) {
			return true;
		}
		String bssid = currentBssid();
		synchronized (known) {
			return bssid != null && known.containsKey(bssid);
		}
	}

	@Override
	public boolean isConnectedToDevice(String mac) {
		return mac != null && (mac.equalsIgnoreCase(joinedMac) || mac.equalsIgnoreCase(currentBssid()));
	}

	private String currentBssid() {
		WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
		return info == null || info.getBSSID() == null ? null : info.getBSSID().toUpperCase(Locale.US);
	}

	@Override
	public synchronized void selectDevice(Device device, String password) {
		selectedDevice = device;
		selectedPassword = password != null ? password : device.getCachedPasswordForAPMode();
	}

	/** Remembers the phone's current network, for revertWifi(). */
	public void rememberCurrentWifi() {
		WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
		previousNetworkId = info == null ? -1 : info.getNetworkId();
	}

	/**
	 * Lets the drive check the password, then joins its access point, as a phone joins only an access point that
	 * takes its key: the answer is (true,false,false), or (false,false,true) for a wrong password, or
	 * (false,true,false) when the drive doesn't answer.
	 */
	@Override
	public void connect(boolean b) {
		final Device device;
		final String password;
		synchronized (this) {
			device = selectedDevice;
			password = selectedPassword;
		}
		if (device == null) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean connected = false;
				boolean timeout = false;
				boolean authError = false;
				try {
					String address = device.getAddress();
					if (address == null) {
						throw new IOException("no drive at the access point");
					}
					DriveClient.post(address, "/api/session", "password", password);
					joinAccessPoint(device, password);
					joinedMac = device.getMAC();
					connected = true;
				} catch (DriveClient.DriveException e) {
					authError = e.status == 401;
					timeout = !authError;
				} catch (IOException e) {
					Log.e("WearableSDK", "joining " + device.getName() + " failed: " + e.getMessage());
					timeout = true;
				}
				notifyHandlers(connected, timeout, authError);
			}
		}, "join " + device.getName()).start();
	}

	private void joinAccessPoint(Device device, String password) {
		if (wifiManager == null) {
			return;
		}
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + device.getName() + "\"";
		config.BSSID = device.getMAC();
		if (password != null) {
			config.preSharedKey = "\"" + password + "\"";
		} else {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		addedNetworkId = wifiManager.addNetwork(config);
		wifiManager.enableNetwork(addedNetworkId, true);
		wifiManager.reconnect();
	}

	private void notifyHandlers(boolean connected, boolean timeout, boolean authError) {
		for (IConnectionNotificationHandler handler : handlers) {
			handler.connectionStatusChanged(connected, timeout, authError);
		}
	}

	@Override
	public boolean revertWifi() {
		joinedMac = null;
		if (wifiManager == null || previousNetworkId == -1) {
			return false;
		}
		return wifiManager.enableNetwork(previousNetworkId, true) && wifiManager.reconnect();
	}

	@Override
	public void disableCurrentDeviceNetwork() {
		joinedMac = null;
		if (wifiManager != null && addedNetworkId != -1) {
			wifiManager.disableNetwork(addedNetworkId);
			wifiManager.removeNetwork(addedNetworkId);
			addedNetworkId = -1;
		}
	}
}
