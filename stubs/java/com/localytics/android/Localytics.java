// Stand-in for the Localytics analytics service (no registry serves it): it logs what it is told and sends nothing.
package com.localytics.android;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.Map;

public final class Localytics {
    private static final String TAG = "Localytics";

    private Localytics() {
    }

    public static void openSession() {
        Log.d(TAG, "openSession");
    }

    public static void tagScreen(String screen) {
        Log.d(TAG, "tagScreen " + screen);
    }

    public static void upload() {
        Log.d(TAG, "upload");
    }

    public static void tagEvent(String event, Map<String, String> attributes) {
        Log.d(TAG, "tagEvent " + event + " " + attributes);
    }

    public static void setCustomDimension(int dimension, String value) {
        Log.d(TAG, "setCustomDimension " + dimension + "=" + value);
    }

    /**
     * Only logs; the real Localytics registers the device for push messages under this sender id.
     */
    public static void registerPush(String senderId) {
        Log.d(TAG, "registerPush " + senderId);
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        Log.d(TAG, "onNewIntent " + intent);
    }
}
