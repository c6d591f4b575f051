package com.valtalix.connect;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorberia.sdk.impl.ConnectivityProxy;
import com.lorberia.sdk.impl.DriveClient;
import com.valtalix.connect.ui.devicebrowser.music.service.MusicService;
import com.valtalix.stubs.ContactsProvider;
import com.valtalix.stubs.MediaStoreProvider;

import drive.StandInDrive;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Starts the app as Android would, under Robolectric: a stand-in drive over a folder, the phone's stand-in
 * providers, the permissions a user grants, then ConnectLaunchActivity and every activity the app starts, with
 * the app's own timers running. Each screen's class and visible texts are printed and a PNG of it is saved
 * under target/screens/, until the app waits for the user.
 *
 *   mvn -q test-compile exec:java [-Dexec.args="--accept-eula --drive FOLDER [--drive FOLDER2] [--password PW] [--cast TV]"]
 *
 * Options: --phone FOLDER holds the phone's photos, videos and music (a new empty folder when not given);
 * --accept-eula presses Accept on the licence screen, as the user would; --drive FOLDER serves FOLDER as a drive's card (repeat for more drives; a new empty folder when
 * none is given); --no-drive starts no drive; --password PW gives the first drive a password; --cached PW makes
 * PW the password the phone has cached for it; --cast NAME and --fling NAME name TV receivers (comma-separated).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * This is the wall-clock wait per screen. Each polling round sleeps 100 ms and moves the
     * looper 100 ms, so at most 250 rounds, or 25 s of looper time, pass before the app is taken
     * to be waiting for the user.
     */
    private static final long QUIET_MS = 25000;
    /**
     * The screen last printed. nextStartedActivity prints the licence screen before pressing
     * Accept, and follow checks this field so that screen is not printed a second time.
     */
    private static Activity shown;

    public static void main(String[] args) throws Exception {
        List<String> drives = new ArrayList<>();
        // Options that take a value read the next argument by advancing i, so each value is
        // consumed and never parsed as an option.
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--drive": drives.add(args[++i]); break;
                case "--accept-eula": System.setProperty("start.acceptEula", "true"); break;
                case "--phone": System.setProperty("start.phone", args[++i]); break;
                case "--no-drive": System.setProperty("start.noDrive", "true"); break;
                case "--password": System.setProperty("start.password", args[++i]); break;
                case "--cached": System.setProperty("start.cached", args[++i]); break;
                case "--cast": System.setProperty("connect.cast.receivers", args[++i]); break;
                case "--fling": System.setProperty("connect.fling.receivers", args[++i]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        // Drive folders are joined with the platform's path separator. startDrives splits on the
        // same separator and skips empty parts, so passing no --drive gives an empty list.
        System.setProperty("start.drives", String.join(File.pathSeparator, drives));
        // Set before runClasses, so it is already in place when the Robolectric runner starts.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // The options travel to start() only through system properties, because JUnitCore builds
        // the test instance itself.
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit code 0 only when the single test passed; every failure's trace is printed to stderr
        // first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Frames come only as the clock moves on, so endless animations (progress spinners) don't hold the looper.
        ShadowChoreographer.setPaused(true);
        DriveTestSupport.fillNativeGraphicsCache();
        // Drives start before the app exists, so the drive list property is set by the time the
        // launch activity reads it.
        List<StandInDrive> running = startDrives();
        Application app = RuntimeEnvironment.getApplication();
        // The phone: its media store and contacts (stand-ins), its battery, and the binding of the app's music service.
        MediaStoreProvider.setFolder(new File(System.getProperty("start.phone", Files.createTempDirectory("phone").toString())));
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        // Sent as a sticky broadcast so that a receiver registered later still gets it; level 80
        // of scale 100 reads as 80 percent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // One service instance is created here, and its binder is returned for every bindService
        // call that names MusicService's component.
        MusicService music = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                music.onBind(new Intent(app, MusicService.class)));
        // The phone's storage, with the room of the disk under it (Robolectric's StatFs reports none, so no download would fit).
        File storage = Environment.getExternalStorageDirectory();
        // Byte counts are divided by BLOCK_SIZE to get block counts and cast to int, so a
        // remainder smaller than one block is dropped. For example, free space worth ten blocks
        // and a few bytes registers as 10 free blocks.
        ShadowStatFs.registerStats(storage, (int) (storage.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (storage.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (storage.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        // Granted up front, so the app finds these permissions already given.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        try {
            // The launcher activity is resolved from the manifest instead of named, so the run
            // starts where a launcher would. The resolved class is then set on the intent to make
            // it explicit.
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
            main.setClassName(app, launcher.activityInfo.name);
            // Returns once no screen starts within QUIET_MS after the last one.
            follow(main);
        } finally {
            // In a finally block, so the drive servers stop even when a screen throws.
            for (StandInDrive drive : running) {
                drive.stop();
            }
        }
    }

    private static List<StandInDrive> startDrives() throws Exception {
        List<StandInDrive> running = new ArrayList<>();
        // With --no-drive, an empty list is published and no server starts, so the app finds no
        // drive.
        if (Boolean.getBoolean("start.noDrive")) {
            System.setProperty(ConnectivityProxy.DRIVES_PROPERTY, "");
            return running;
        }
        List<String> folders = new ArrayList<>();
        for (String folder : System.getProperty("start.drives", "").split(File.pathSeparator)) {
            if (!folder.isEmpty()) {
                folders.add(folder);
            }
        }
        if (folders.isEmpty()) {
            // With no folders given, a new empty temporary folder serves as the card.
            folders.add(Files.createTempDirectory("drive").toString());
        }
        List<String> addresses = new ArrayList<>();
        for (String folder : folders) {
            // Port 0 lets each drive pick a free port, which is then printed and added to the
            // list.
            StandInDrive drive = StandInDrive.start(new File(folder), 0);
            running.add(drive);
            addresses.add("127.0.0.1:" + drive.port());
            System.out.println("Stand-in drive over " + folder + " at 127.0.0.1:" + drive.port());
        }
        String password = System.getProperty("start.password");
        if (password != null) {
            // --password applies only to the first drive.
            running.get(0).set("password", password);
        }
        String cached = System.getProperty("start.cached");
        if (cached != null) {
            // The key is built from the first drive's MAC, upper-cased with Locale.US, the same
            // form of key that LaunchTest writes.
            String mac = DriveClient.getObject(addresses.get(0), "/api/identity").getString("mac").toUpperCase(Locale.US);
            // commit() writes synchronously, so the cached password is stored before the app is
            // launched.
            RuntimeEnvironment.getApplication().getSharedPreferences("WearableSDK", Context.MODE_PRIVATE).edit()
                    .putString("ap.password." + mac, cached).commit();
        }
        // Published last, after the password and the cached password are in place.
        System.setProperty(ConnectivityProxy.DRIVES_PROPERTY, String.join(",", addresses));
        return running;
    }

    /** Runs each started activity in turn, letting timers and the drive's answers come, until nothing more starts. */
    private static void follow(Intent intent) throws Exception {
        // Numbers the screens from 1 in the printout and in the PNG file names.
        int screen = 0;
        ActivityController<? extends Activity> previous = null;
        while (intent != null) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if (previous != null) {
                // As Android does: the screen that started this one is paused and stopped, and destroyed if finished.
                previous.pause().stop();
                // A previous screen that has not finished stays stopped but is never resumed,
                // because follow keeps no stack to come back down.
                if (previous.get().isFinishing()) {
                    previous.destroy();
                }
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            // A screen that finishes in onCreate, such as one that only forwards to another, is
            // left created, and its next started screen is still followed.
            if (!controller.get().isFinishing()) {
                controller.start().postCreate(null).resume().visible();
            }
            Activity current = controller.get();
            previous = controller;
            screen++;
            // The wait comes before show(), so the printed screen already reflects its timers and
            // the drive's answers.
            intent = nextStartedActivity(current, screen);
            // When Accept was pressed, show() already ran inside nextStartedActivity for this
            // screen, so it is skipped here.
            if (shown != current) {
                show(current, screen);
            }
        }
    }

    /** Waits for the app to start another screen; presses the licence's Accept when --accept-eula says the user does. */
    private static Intent nextStartedActivity(Activity current, int screen) throws Exception {
        long end = System.currentTimeMillis() + QUIET_MS;
        boolean accepted = false;
        while (System.currentTimeMillis() < end) {
            // The app's timers run on the main looper's clock and on real threads: both move on together.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Intents that name a component are the app's own screens. Any other intent is printed
            // as leaving the app, and polling goes on.
            if (intent != null && intent.getComponent() != null) {
                return intent;
            }
            if (intent != null) {
                System.out.println("  (outside the app: " + intent + ")");
            }
            View accept = current.findViewById(R.id.app_eula_accept);
            // accepted limits the press to once per screen, and the press happens only when
            // --accept-eula was given.
            if (accept != null && !accepted && Boolean.getBoolean("start.acceptEula")) {
                // The licence screen is saved before the press, so the PNG shows it as the user
                // saw it.
                show(current, screen);
                System.out.println("  (the user presses Accept)");
                accept.performClick();
                accepted = true;
            }
        }
        return null;
    }

    private static void show(Activity activity, int screen) throws Exception {
        shown = activity;
        // "(finished)" marks a screen that had finished by the time it was shown.
        System.out.println("Screen " + screen + ": " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
        // The decor view is the whole window, so the printout and the PNG include everything the
        // window holds.
        View root = activity.getWindow().getDecorView();
        print(root);
        save(root, screen + "-" + activity.getClass().getSimpleName());
        // Only the most recent dialog is included, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  Dialog:");
            print(dialog.getWindow().getDecorView());
            save(dialog.getWindow().getDecorView(), screen + "-dialog");
        }
    }

    private static void print(View view) {
        // A hidden view is skipped along with everything under it.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // A view with an id prints its resource entry name, and one without an id prints "-".
            String id = view.getId() == View.NO_ID ? "-" : view.getResources().getResourceEntryName(view.getId());
            System.out.println("  " + view.getClass().getSimpleName() + " " + id + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void save(View root, String name) throws Exception {
        // A view that has not been laid out has zero size, and createBitmap rejects zero
        // dimensions, so nothing is saved for it.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // A first frame starts the screen's appear animations (the grid's flip-in); Robolectric runs them to their end.
        root.draw(new Canvas(bitmap));
        // Two seconds of looper time between the draws let the appear animations started by the
        // first draw run out. The second draw then paints their final frame over the first one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, for example
        // target/screens/3-ConnectDeviceBrowserActivity.png.
        File png = new File("target/screens/" + name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + png.getPath());
    }
}
