/*
 * Turns the drive's battery JSON into a presence flag, a charging flag and a charge fraction
 * clamped to 0..1, and maps them to a BatteryState. A null object leaves the battery absent, empty
 * and not charging, which getBatteryState reports as BS_Critical.
 */
package com.lorberia.sdk.data;

import org.json.JSONObject;

/**
 * The drive's battery, from the "battery" object of the settings snapshot.
 */
public class BatterySettings {

	private boolean _present 	= false;
	private float _percent 		= 0f;
	private boolean _charging 	= false;

	/**
	 * Reads "present", "percent" (0..1) and "charging"; missing fields leave the defaults.
	 */
	public BatterySettings(JSONObject json) {
		if(json == null)
			return;

		_present = json.optBoolean("present", false);
		_charging = json.optBoolean("charging", false);
		double percent = json.optDouble("percent", 0);
		// Negative values and NaN are cleared first, so the 0..100 check below only sees real
		// non-negative numbers.
		if(Double.isNaN(percent) || percent < 0)
			percent = 0;
		// Tolerate a percentage given as 0..100.
		if(percent > 1.0)
			percent = percent / 100.0;
		// A value such as 150 becomes 1.5 above, so it is capped again here; 85 becomes .85, while
		// 1 stays 1.0 and reads as full.
		if(percent > 1.0)
			percent = 1.0;
		_percent = (float) percent;
	}

	public boolean hasBatteryState() {
		return _present;
	}

	/**
	 * Full at 1.0, else charging, else by level: high above .6, medium above .3, low above .1,
	 * critical below.
	 */
	public BatteryState getBatteryState() {
		// Full wins over charging, so a charging drive at 1.0 shows BS_Charged; exactly .6 is
		// medium and exactly .1 is critical.
		if(_percent >= 1.0f)
			return BatteryState.BS_Charged;
		if(_charging)
			return BatteryState.BS_Charging;
		if(_percent > .6f)
			return BatteryState.BS_High;
		if(_percent > .3f)
			return BatteryState.BS_Medium;
		if(_percent > .1f)
			return BatteryState.BS_Low;
		return BatteryState.BS_Critical;
	}

	/**
	 * Charge level from 0 to 1.
	 */
	public float batteryAsPercent() {
		return _percent;
	}
}
