// Stand-in for the Crashlytics crash-report service (no registry serves it): it logs the exception and sends nothing.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "logException", throwable);
    }
}
