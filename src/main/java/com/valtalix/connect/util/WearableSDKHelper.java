package com.valtalix.connect.util;

import com.valtalix.connect.data.type.ConnectDeviceConnectionMode;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.DeviceFeatures;
import com.lorberia.sdk.data.SecurityModel;
import com.lorberia.sdk.impl.WearableSDK;

/**
 * Static helpers over Device; most return false rather than throwing when the device is null.
 */
public class WearableSDKHelper {
	/**
	 * Returns true if the device supports both connection modes.
	 */
	public static boolean doesDeviceSupportBothConnectionModes(Device device){
		return doesDeviceSupportApConnectionMode(device) && doesDeviceSupportHomeNetworkConnectionMode(device);
	}
	
	/**
	 * Returns true if the device supports ap mode.
	 */
	public static boolean doesDeviceSupportApConnectionMode(Device device){
		return (device == null) ? false : device.isApModeSupported();
	}
	
	/**
	 * Returns true if the device supports home network connection mode.
	 */
	public static boolean doesDeviceSupportHomeNetworkConnectionMode(Device device){
		return (device == null) ? false : device.isHomeNetworkSupported();
	}
	
	/**
	 * Returns a {@link ConnectDeviceConnectionMode} based on the connection mode supported by this device.
	 * If both connection modes are supported, then {@link ConnectDeviceConnectionMode#HOME_NETWORK} is returned.
	 * If only AP mode is supported, then {@link ConnectDeviceConnectionMode#AP} is returned.
	 */
	public static ConnectDeviceConnectionMode getDefaultDeviceConectionMode(Device device){
		// UNKNOWN is kept for a null device or one that supports neither mode.
		ConnectDeviceConnectionMode retval = ConnectDeviceConnectionMode.UNKNOWN;
		
		// This check must come before the AP-only check, or a device with both modes would default
		// to AP instead of home network.
		if(doesDeviceSupportBothConnectionModes(device)){
			retval = ConnectDeviceConnectionMode.HOME_NETWORK;
		}else if(doesDeviceSupportApConnectionMode(device)){
			retval = ConnectDeviceConnectionMode.AP;
		}else if(doesDeviceSupportHomeNetworkConnectionMode(device)){
			retval = ConnectDeviceConnectionMode.HOME_NETWORK;
		}
		
		return retval;
	}
	
	
	
	/*
	 * SECURITY HELPER METHODS
	 */
	/**
	 * Returns true if either AP or home network security is enabled, based on the supported connection modes.
	 */
	public static boolean isDeviceSecurityEnabled(Device device){
		boolean retval = false;
		
		// This null guard matters because isDeviceHomeNetworkSecurityEnabled calls the device
		// without checking for null.
		if(device != null){
			if(doesDeviceSupportBothConnectionModes(device)){
				retval = isDeviceApSecurityEnabled(device) || isDeviceHomeNetworkSecurityEnabled(device);
			}else if(doesDeviceSupportApConnectionMode(device)){
				retval = isDeviceApSecurityEnabled(device);
			}else if(doesDeviceSupportHomeNetworkConnectionMode(device)){
				retval = isDeviceHomeNetworkSecurityEnabled(device);
			}
		}
		
		return retval;
	}
	
	private static boolean isDeviceApSecurityEnabled(Device device){
		return (device == null) ? false : device.isAPSecure();
	}
	
	/**
	 * The device must be non-null. The result is false if settings, features or the security model
	 * are missing, or if the features report no security.
	 */
	public static boolean isDeviceHomeNetworkSecurityEnabled(Device device){
		boolean retval = false;
		
		ISettingsManager deviceSettings = device.getDeviceSettings();
		if(deviceSettings != null){
			DeviceFeatures deviceFeatures = deviceSettings.getFeatures();
			if(deviceFeatures != null && deviceFeatures.hasSecurity()){
				SecurityModel securityModel = deviceSettings.getSecurity();
				if(securityModel != null){
					retval = securityModel.homeNetworkMayRequirePassword();
				}
			}
		}
		
		return retval;
	}
	
	
	/**
	 * This is true only when AP security is on and no AP password is cached. A null device
	 * short-circuits to false before the cache check.
	 */
	public static boolean isPasswordRequiredForApDevice(Device device){
		return isDeviceApSecurityEnabled(device) && !isPasswordCachedForApDevice(device);
	}
	
	/**
	 * The device must be non-null; it is not checked here.
	 */
	private static boolean isPasswordCachedForApDevice(Device device){
		return device.hasCachedPasswordForAPMode();
	}
	
	/**
	 * The device must be non-null. A password is needed only when home-network security applies
	 * and nothing is cached for this SSID and device.
	 */
	public static boolean isPasswordRequiredForHomeNetworkDevice(Device device){
		return isDeviceHomeNetworkSecurityEnabled(device) && !isPasswordCachedForHomeNetworkDevice(device);
	}
	
	public static boolean isPasswordCachedForHomeNetworkDevice(Device device){
		boolean retval = false;
		
		ISettingsManager deviceSettings = device.getDeviceSettings();
		if(deviceSettings != null){
			DeviceFeatures deviceFeatures = deviceSettings.getFeatures();
			if(deviceFeatures != null && deviceFeatures.hasSecurity()){
				SecurityModel securityModel = deviceSettings.getSecurity();
				if(securityModel != null){
					String ssid = deviceSettings.getSSID();
					// The device MAC is the key passed as the serial in the cached-credential
					// lookup.
					String serial = device.getMAC();
					
					retval = securityModel.hasHomeNetworkSecurityForDevice(ssid, serial);
				}
			}
		}
		
		return retval;
	}
	
	
	public static boolean validateApPasswordFormat(String apPassword){
		return SecurityModel.validateWPAPassword(apPassword);
	}
	
	/**
	 * A null device yields false; which passwords are valid depends on the device's security type.
	 */
	public static boolean validateHomeNetworkPasswordFormat(Device device, String homeNetworkPassword){
		boolean retval = false;
		
		if(device != null){
			retval = SecurityModel.validateWiFiSecurity(device.getSecurityType(), homeNetworkPassword);
		}
		
		return retval;
	}
	
	
	
	
	
	/*
	 *WEARABLE SDK HELPER METHODS
	 */
	/**
	 * Helper method for {@link WearableSDK#formatSize(long)}.
	 * 
	 * @param numBytes The number of bytes you wish to represent in a human-readable format.
	 * @return {@link String} The byte number in a human-readable format.
	 */
	public static String convertByteCountToReadableString(long numBytes){
		return WearableSDK.formatSize(numBytes);
	}
}
