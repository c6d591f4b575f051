// Stand-in for the support-v7 MediaRouter: discovery reports the Google Cast receivers named
// (comma-separated) in the connect.cast.receivers system property, none when it is unset.
// Not the real library.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;

    private static MediaRouter sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Set<Callback> mCallbacks = new HashSet<>();

    private MediaRouter() {
    }

    public static synchronized MediaRouter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MediaRouter();
        }
        return sInstance;
    }

    /**
     * Reports every receiver named in connect.cast.receivers to the callback, on the main looper.
     */
    public void addCallback(MediaRouteSelector selector, final Callback callback, int flags) {
        // The selector and flags are ignored and nothing is checked, while the library throws
        // IllegalArgumentException on a null selector or callback and requires calls from the main
        // thread.
        mCallbacks.add(callback);
        String names = System.getProperty("connect.cast.receivers");
        if (names == null) {
            return;
        }
        for (String name : names.split(",")) {
            name = name.trim();
            if (name.isEmpty()) {
                continue;
            }
            // The keys are the ones CastDevice.getFromBundle reads. The id is derived from the
            // name, so a receiver keeps its id across discoveries.
            Bundle extras = new Bundle();
            extras.putString("com.google.android.gms.cast.EXTRA_DEVICE_ID",
                    UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString());
            extras.putString("com.google.android.gms.cast.EXTRA_FRIENDLY_NAME", name);
            final RouteInfo route = new RouteInfo(extras);
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCallbacks.contains(callback))
                        callback.onRouteAdded(MediaRouter.this, route);
                }
            });
        }
    }

    /** Stops reporting to the callback, also for reports already posted. */
    public void removeCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    public static abstract class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }
    }

    public static final class RouteInfo {
        private final Bundle mExtras;

        RouteInfo(Bundle extras) {
            mExtras = extras;
        }

        public Bundle getExtras() {
            return mExtras;
        }
    }
}
