package com.lorberia.sdk.impl;

import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.BatterySettings;
import com.lorberia.sdk.data.CardInfo;
import com.lorberia.sdk.data.DeviceFeatures;
import com.lorberia.sdk.data.DeviceTypes;
import com.lorberia.sdk.data.HomeNetworkStatus;
import com.lorberia.sdk.data.SecurityModel;
import com.lorberia.sdk.data.StoredError;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The settings snapshot a drive sent (GET /api/settings), read once so its getters do no I/O.
 */
public class DriveSettings implements ISettingsManager {

	private final JSONObject json;
	private final BatterySettings battery;
	private final CardInfo[] cards;
	private final DeviceFeatures features;
	private final SecurityModel security;
	private final HomeNetworkStatus homeNetworkStatus;
	private final StoredError lastError;

	public DriveSettings(JSONObject json) {
		this.json = json;
		JSONObject batteryJson = json.optJSONObject("battery");
		battery = batteryJson == null ? null : new BatterySettings(batteryJson);
		JSONArray cardsJson = json.optJSONArray("cards");
		cards = new CardInfo[cardsJson == null ? 0 : cardsJson.length()];
		for (int i = 0; i < cards.length; i++) {
			cards[i] = new CardInfo(cardsJson.optJSONObject(i));
		}
		JSONObject featuresJson = json.optJSONObject("features");
		features = new DeviceFeatures(featuresJson == null ? new JSONObject() : featuresJson);
		JSONObject securityJson = json.optJSONObject("security");
		security = securityJson == null ? null : new SecurityModel(securityJson);
		JSONObject statusJson = json.optJSONObject("homeNetworkStatus");
		homeNetworkStatus = statusJson == null ? null : new HomeNetworkStatus(statusJson);
		JSONObject errorJson = json.optJSONObject("lastError");
		lastError = errorJson == null ? null : new StoredError(errorJson);
	}

	/** Model names as drives report them. */
	public static DeviceTypes modelOf(String name) {
		if ("WMD".equals(name)) {
			return DeviceTypes.DT_WMD;
		}
		return "WFD1".equals(name) ? DeviceTypes.DT_WFD_V1 : DeviceTypes.DT_WFD_V2;
	}

	/** The version of the firmware image waiting on the drive for its restart, or null. */
	public String getFirmwareWaiting() {
		return json.optString("firmwareWaiting", null);
	}

	@Override
	public BatterySettings getBattery() {
		return battery;
	}

	@Override
	public int getNumberOfCards() {
		return cards.length;
	}

	@Override
	public CardInfo getCard(int index) {
		return index >= 0 && index < cards.length ? cards[index] : null;
	}

	@Override
	public DeviceFeatures getFeatures() {
		return features;
	}

	@Override
	public boolean getHomeNetworkMode() {
		return json.optBoolean("homeNetworkMode");
	}

	@Override
	public HomeNetworkStatus getHomeNetworkStatus() {
		return homeNetworkStatus;
	}

	@Override
	public StoredError getLastError() {
		return lastError;
	}

	@Override
	public String getMACAddress() {
		return json.optString("mac", null);
	}

	@Override
	public DeviceTypes getModel() {
		return modelOf(json.optString("model"));
	}

	@Override
	public String getSSID() {
		return json.optString("name", null);
	}

	@Override
	public SecurityModel getSecurity() {
		return security;
	}

	@Override
	public int getTimeout() {
		return json.optInt("timeout");
	}

	@Override
	public boolean getUSBMode() {
		return json.optBoolean("usb");
	}

	@Override
	public int getVersionCode() {
		return json.optInt("versionCode");
	}

	@Override
	public String getVersionName() {
		return json.optString("versionName", null);
	}

	@Override
	public int getConnectedClients() {
		return json.optInt("clients", -1);
	}
}
