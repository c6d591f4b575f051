// Stand-in for the Google Cast SDK's CastDevice: a TV receiver named by the connect.cast.receivers
// setting, read back from the extras of a MediaRouter route. Not the real library.
package com.google.android.gms.cast;

import android.os.Bundle;

public class CastDevice {
    private final String mDeviceId;
    private final String mFriendlyName;

    private CastDevice(String deviceId, String friendlyName) {
        mDeviceId = deviceId;
        mFriendlyName = friendlyName;
    }

    /** Returns the receiver described by a route's extras, or null if they describe none. */
    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null) {
            return null;
        }
        // Two string extras are read here, while the library's getFromBundle reads a whole
        // parcelled CastDevice from the bundle.
        String id = extras.getString("com.google.android.gms.cast.EXTRA_DEVICE_ID");
        if (id == null) {
            return null;
        }
        return new CastDevice(id, extras.getString("com.google.android.gms.cast.EXTRA_FRIENDLY_NAME"));
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CastDevice && ((CastDevice) o).mDeviceId.equals(mDeviceId);
    }

    @Override
    public int hashCode() {
        return mDeviceId.hashCode();
    }

    @Override
    public String toString() {
        return "\"" + mFriendlyName + "\" (" + mDeviceId + ")";
    }
}
