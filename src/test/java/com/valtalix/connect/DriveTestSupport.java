package com.valtalix.connect;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorberia.sdk.IDeviceConnectionCompleteHandler;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.impl.ConnectivityProxy;
import com.lorberia.sdk.impl.DriveClient;
import com.lorberia.sdk.impl.WearableSDK;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.devicebrowser.music.service.MusicService;

import drive.StandInDrive;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the screen tests share: waiting on the app, and a drive connected as the pickers connect it. */
public final class DriveTestSupport {

    /**
     * Only static helpers; never instantiated.
     */
    private DriveTestSupport() {
    }

    /** Runs the main looper and the drive's real threads until done; counted in rounds, as Robolectric's clock moves with the looper. */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds, each moving the looper clock 100 ms and sleeping 50 ms of real time:
        // about 40 seconds of looper time and at least 20 seconds of wall time before giving up.
        for (int round = 0; round < 400 && !done.getAsBoolean(); round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // Checked once more after the loop, so running out of rounds fails the test instead of
        // returning.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The drive at this address with its session open over the home network. */
    public static Device connect(String address) throws Exception {
        // The identity is fetched from the drive first, then the session is opened over the home
        // network.
        return connect(new Device(address, DriveClient.getObject(address, "/api/identity")), true);
    }

    /** The device with its session open, over the home network or the drive's access point. */
    public static Device connect(Device device, boolean homeNetwork) throws Exception {
        // An array so the anonymous handler can set the flag runUntil watches.
        final boolean[] done = new boolean[1];
        device.connect(homeNetwork, new IDeviceConnectionCompleteHandler() {
            @Override
            public void connectionSuccess() {
                done[0] = true;
            }

            // Nothing is recorded on failure, so a failed connection ends in runUntil's timeout
            // assertion.
            @Override
            public void connectionFailed() {
            }
        });
        runUntil(() -> done[0]);
        return device;
    }

    /**
     * Robolectric's native graphics cache the JNI classes they use (FileDescriptor, the nio buffers) on their first
     * use, through the JNIEnv of the last thread that asked: two threads coming first together (Picasso's, decoding the
     * gallery's photos) each get the other's JNIEnv and abort the JVM. A decode of nothing on the main thread fills the
     * cache before the app's threads come; under legacy graphics it does nothing.
     */
    public static void fillNativeGraphicsCache() {
        // Reading /dev/null yields no image; the decode is called only for its effect on the
        // native cache.
        try (FileInputStream nothing = new FileInputStream("/dev/null")) {
            BitmapFactory.decodeFileDescriptor(nothing.getFD());
        } catch (IOException e) {
            // Rethrown unchecked so callers need not declare IOException.
            throw new UncheckedIOException(e);
        }
    }

    /** The app with frames paused (endless spinners would hold idle()) and location and storage granted. */
    public static Application grantedApp() {
        // Paused before anything else, and the cache filled before any app thread can start
        // decoding.
        ShadowChoreographer.setPaused(true);
        fillNativeGraphicsCache();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return app;
    }

    /** grantedApp() with the EULA accepted and the battery's sticky broadcast at 80%. */
    public static Application phone() {
        Application app = grantedApp();
        ConnectUIFactory.setEULAAccepted();
        // Level 80 of scale 100 reads as 80%.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        return app;
    }

    /** phone() of a user past the first launch and the privacy pop-up. */
    public static Application returningPhone() {
        Application app = phone();
        ConnectUIFactory.setFirstLaunchComplete();
        ConnectUIFactory.setPrivacyUpdatePopupShown(true);
        return app;
    }

    /** Removes the launcher entry, so ConnectUIFactory.restart() (which relaunches and ends the process) does nothing. */
    public static void noRestart(Application app) {
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, ConnectLaunchActivity.class));
    }

    /** The music service, handed to Robolectric as the binder the screens bind to. */
    public static MusicService bindMusic(Application app) {
        // The service is created through Robolectric, and the binder from its own onBind is what
        // bindService hands back for this component.
        MusicService music = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                music.onBind(new Intent(app, MusicService.class)));
        return music;
    }

    /**
     * Hands the music service what the app started for it, as Android does: each intent as a copy made through a
     * parcel. Robolectric lists bindings among started services too: those carry no action.
     */
    public static void deliverToMusic(Application app, MusicService music) {
        Intent started;
        // Drains every started-service intent recorded so far, so each is delivered once.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // Entries with no action (the bindings) and intents for other services are skipped.
            if (started.getAction() != null && MusicService.class.getName().equals(started.getComponent().getClassName())) {
                Parcel parcel = Parcel.obtain();
                started.writeToParcel(parcel, 0);
                // Rewound to the start so createFromParcel reads what writeToParcel wrote.
                parcel.setDataPosition(0);
                Intent copy = Intent.CREATOR.createFromParcel(parcel);
                parcel.recycle();
                // The service's class loader lets extras of the app's own Parcelable types be read
                // back from the copy.
                copy.setExtrasClassLoader(MusicService.class.getClassLoader());
                // Flags 0 and start id 1 for every intent delivered.
                music.onStartCommand(copy, 0, 1);
            }
        }
    }

    /** A stand-in drive over card, the one the app finds. */
    public static StandInDrive startDrive(File card) throws Exception {
        StandInDrive drive = StandInDrive.start(card, 0);
        // The app finds drives through this property, so it now sees this one.
        System.setProperty(ConnectivityProxy.DRIVES_PROPERTY, "127.0.0.1:" + drive.port());
        return drive;
    }

    /** The SDK started and this drive, connected, its current device. */
    public static Device makeCurrent(StandInDrive drive) throws Exception {
        // The SDK is initialised before connecting, since connect builds the Device through
        // DriveClient.
        WearableSDK.getInstance().init(RuntimeEnvironment.getApplication(), 0);
        Device device = connect("127.0.0.1:" + drive.port());
        WearableSDK.getInstance().setCurrentDevice(device);
        return device;
    }

    /** startDrive(card), connected and current. */
    public static StandInDrive connectDrive(File card) throws Exception {
        StandInDrive drive = startDrive(card);
        makeCurrent(drive);
        return drive;
    }

    /** Pauses, stops and destroys the screens; one the app already finished is passed over. */
    public static void destroy(List<ActivityController<? extends Activity>> screens) {
        // Each screen in turn is paused, stopped and destroyed.
        for (ActivityController<? extends Activity> screen : screens) {
            try {
                // A RuntimeException here is taken as a screen the app already finished, and the
                // loop moves on to the next one.
                screen.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // finished by the app itself
            }
        }
    }

    /** Ends the current device's monitoring and clears it, stops the drive and forgets its address. */
    public static void leave(StandInDrive drive) {
        Device device = WearableSDK.getInstance().getCurrentDevice();
        // No current device means nothing to stop monitoring; the rest still runs.
        if (device != null) {
            device.endDeviceMonitoring();
        }
        WearableSDK.getInstance().setCurrentDevice(null);
        drive.stop();
        System.clearProperty(ConnectivityProxy.DRIVES_PROPERTY);
    }

    /** The texts of the view and all it holds, a line each. */
    public static String allText(View view) {
        // Depth-first: a group holding TextViews "A" and "B" gives "A\nB\n", and a TextView that
        // is also a ViewGroup gives its own text before its children's.
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(allText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
