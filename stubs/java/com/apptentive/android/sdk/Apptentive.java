// Stand-in for the Apptentive feedback service (no registry serves it): it logs what it is told and shows nothing.
package com.apptentive.android.sdk;

import android.app.Activity;
import android.util.Log;

public final class Apptentive {
    private Apptentive() {
    }

    /** Returns whether an interaction was shown: never, here. */
    public static boolean engage(Activity activity, String event) {
        Log.d("Apptentive", "engage " + event);
        return false;
    }

    public static void showMessageCenter(Activity activity) {
        Log.d("Apptentive", "showMessageCenter");
    }
}
