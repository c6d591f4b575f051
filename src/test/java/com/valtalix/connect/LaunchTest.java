/*
 * Launches ConnectLaunchActivity under Robolectric and checks which screen it starts next in each
 * launch case: licence not yet accepted, one drive, two drives, no drive, a connected Wi-Fi
 * network, and a wrong cached or badly formed password. Each test starts StandInDrive servers on
 * free loopback ports and publishes their addresses in the ConnectivityProxy.DRIVES_PROPERTY
 * system property, so that property has to be set before launch() runs. nextScreen reads started
 * intents from the shadow application while moving the main looper's clock and giving real threads
 * time. stopDrives resets the current device, stops every drive and clears the property, so no
 * test sees another test's drives.
 */
package com.valtalix.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lorberia.sdk.impl.ConnectivityProxy;
import com.lorberia.sdk.impl.DriveClient;
import com.lorberia.sdk.impl.WearableSDK;
import com.valtalix.connect.ui.ConnectDevicePickerActivity;
import com.valtalix.connect.ui.ConnectNotConnectedHelpActivity;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.devicebrowser.ConnectDeviceBrowserActivity;

import drive.StandInDrive;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The launch: licence, drive search and the route ConnectLaunchActivity takes. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Each test gets fresh folders to serve as its drives' cards, and JUnit deletes them after the
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every drive started by startDrives is kept here so that stopDrives can stop them all, even
     * when an assertion fails partway through a test.
     */
    private final List<StandInDrive> drives = new ArrayList<>();
    private Application app;

    @Before
    public void phone() {
        // app is stored before any test body runs, because nextScreen and several tests read
        // started intents and shared preferences from it.
        app = DriveTestSupport.grantedApp();
    }

    @After
    public void stopDrives() {
        // The current device lives in the WearableSDK singleton, so it would carry into the next
        // test unless it is reset here.
        WearableSDK.getInstance().setCurrentDevice(null);
        for (StandInDrive drive : drives) {
            drive.stop();
        }
        // Cleared after the drives stop, so that a later launch does not look for ports that are
        // no longer served.
        System.clearProperty(ConnectivityProxy.DRIVES_PROPERTY);
    }

    private void startDrives(int count) throws Exception {
        List<String> addresses = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Port 0 lets each drive pick a free port, which port() then reports, so several
            // drives started in one test never clash.
            StandInDrive drive = StandInDrive.start(folder.newFolder(), 0);
            drives.add(drive);
            // Each entry is host and port, and the drives are listed in start order, so
            // drives.get(0) is the first address.
            addresses.add("127.0.0.1:" + drive.port());
        }
        // The comma-joined list must be set before launch(). Tests that call startDrives only
        // after a screen is already up use this to model a drive that appears later.
        System.setProperty(ConnectivityProxy.DRIVES_PROPERTY, String.join(",", addresses));
    }

    private Activity launch() {
        // setup() runs create, start, resume and visible, so whatever the launch activity decides
        // during those steps is already queued when nextScreen looks.
        return Robolectric.buildActivity(ConnectLaunchActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /** The next screen the app starts, letting the app's timers and the drive's answers run. */
    private String nextScreen() throws InterruptedException {
        // This is a 20-second wall-clock limit. When nothing starts in time the method returns
        // null, so assertEquals fails instead of the test hanging.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Moving the looper clock by 100 ms fires the app's posted timers. The 50 ms sleep
            // gives the drive's server and the app's background threads real time, since they
            // don't follow the looper clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            Intent intent = shadowOf(app).getNextStartedActivity();
            // getNextStartedActivity removes the intent it returns. An intent with no component is
            // dropped and polling goes on, so only explicit screens count.
            if (intent != null && intent.getComponent() != null) {
                return intent.getComponent().getClassName();
            }
        }
        return null;
    }

    @Test
    public void aFreshInstallShowsTheLicenceUntilItIsAccepted() throws Exception {
        launch();
        assertEquals(ConnectEULALaunchActivity.class.getName(), nextScreen());
        // A second launch without pressing Accept still lands on the licence, which shows that
        // starting the licence screen alone records nothing.
        launch();
        assertEquals(ConnectEULALaunchActivity.class.getName(), nextScreen());

        // Built directly because nextScreen only reads the started intent and never creates the
        // activity.
        Activity eula = Robolectric.buildActivity(ConnectEULALaunchActivity.class).setup().get();
        eula.findViewById(R.id.app_eula_accept).performClick();
        assertTrue(ConnectUIFactory.isEULAAccepted());
        // After Accept, the licence screen hands control back to the launch activity, which then
        // goes on to the drive search.
        assertEquals(ConnectLaunchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void oneDriveConnectsAndOpensTheBrowser() throws Exception {
        // Marks the licence as accepted so the launch skips the licence screen and goes straight
        // to the drive search.
        ConnectUIFactory.setEULAAccepted();
        startDrives(1);
        // The name set on the drive has to travel through the connection to the SDK's current
        // device, which the second assertion checks.
        drives.get(0).set("name", "Kitchen Drive");
        launch();
        assertEquals(ConnectDeviceBrowserActivity.class.getName(), nextScreen());
        assertEquals("Kitchen Drive", WearableSDK.getInstance().getCurrentDevice().getName());
        assertTrue(WearableSDK.getInstance().getCurrentDevice().isConnected());
    }

    @Test
    public void aLaterStartOnTheDrivesWiFiGoesStraightToTheBrowser() throws Exception {
        ConnectUIFactory.setEULAAccepted();
        startDrives(1);
        launch();
        assertEquals(ConnectDeviceBrowserActivity.class.getName(), nextScreen());
        // The second launch reuses what the first one left behind, such as the current device, and
        // must still reach the browser.
        launch();
        assertEquals(ConnectDeviceBrowserActivity.class.getName(), nextScreen());
        assertTrue(WearableSDK.getInstance().getCurrentDevice().isConnected());
    }

    @Test
    public void noDriveShowsTheHelpWhichMovesOnWhenADriveAppears() throws Exception {
        ConnectUIFactory.setEULAAccepted();
        // An empty list means no drive is reachable at launch.
        System.setProperty(ConnectivityProxy.DRIVES_PROPERTY, "");
        launch();
        assertEquals(ConnectNotConnectedHelpActivity.class.getName(), nextScreen());

        // The help screen is created by hand, and the drive is started only after it is up. The
        // picker appearing then shows that the help screen keeps searching while it is showing.
        Robolectric.buildActivity(ConnectNotConnectedHelpActivity.class).setup();
        startDrives(1);
        assertEquals(ConnectDevicePickerActivity.class.getName(), nextScreen());
    }

    @Test
    public void theHelpStillMovesOnWhenADriveAppearsAfterAShortPause() throws Exception {
        ConnectUIFactory.setEULAAccepted();
        System.setProperty(ConnectivityProxy.DRIVES_PROPERTY, "");
        // Paused and back within the two seconds of the delayed removal the pause leaves behind.
        ActivityController<ConnectNotConnectedHelpActivity> help =
                Robolectric.buildActivity(ConnectNotConnectedHelpActivity.class).setup().pause().resume();
        // Three seconds of looper time let any delayed work queued by the pause run before the
        // drive appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        startDrives(1);
        assertEquals(ConnectDevicePickerActivity.class.getName(), nextScreen());
        help.pause(); // leaves the drive search, which would go on into the next test
    }

    @Test
    public void onHomeWiFiOneDriveOffersTheWayToConnect() throws Exception {
        ConnectUIFactory.setEULAAccepted();
        // A connected Wi-Fi network is reported to the app. With it, one drive leads to
        // ConnectWiFiLaunchActivity instead of the browser.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        startDrives(1);
        launch();
        assertEquals(ConnectWiFiLaunchActivity.class.getName(), nextScreen());
    }

    @Test
    public void twoDrivesOpenThePicker() throws Exception {
        ConnectUIFactory.setEULAAccepted();
        // With two drives found the app cannot choose for the user, so it opens the picker instead
        // of connecting.
        startDrives(2);
        launch();
        assertEquals(ConnectDevicePickerActivity.class.getName(), nextScreen());
    }

    @Test
    public void aWrongCachedPasswordShowsTheBadPasswordAlert() throws Exception {
        ConnectUIFactory.setEULAAccepted();
        startDrives(1);
        // The drive now requires a password, so connecting depends on what the phone sends.
        drives.get(0).set("password", "secret123");
        String address = "127.0.0.1:" + drives.get(0).port();
        // The MAC is read from the drive's identity endpoint and upper-cased with Locale.US, so
        // the preference key is the same whatever the default locale is.
        String mac = DriveClient.getObject(address, "/api/identity").getString("mac").toUpperCase(Locale.US);
        // commit() writes synchronously, so the wrong password is stored under "ap.password." plus
        // the MAC before the launch reads it.
        app.getSharedPreferences("WearableSDK", Context.MODE_PRIVATE).edit().putString("ap.password." + mac, "wrongpass1").commit();
        launch();
        TextView message = null;
        // Polls for up to 200 rounds, each with 100 ms of looper time and a 50 ms sleep, and stops
        // at the first showing dialog that has the alert message view.
        for (int round = 0; round < 200 && message == null; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            Dialog dialog = ShadowDialog.getLatestDialog();
            message = dialog != null && dialog.isShowing() ? dialog.findViewById(R.id.alertDialog_message) : null;
        }
        assertNotNull(message);
        // A loose check: the alert text only needs to mention the password.
        assertTrue(message.getText().toString().contains("password"));
    }

    @Test
    public void tooManyBadlyFormedPasswordsLeadToThePicker() throws Exception {
        ConnectUIFactory.setEULAAccepted();
        startDrives(1);
        // With a password required and none cached, the app asks for one through its password
        // dialog.
        drives.get(0).set("password", "secret123");
        launch();
        // Waits until a showing dialog holds the password dialog's OK button, because the dialog
        // appears only after the drive answers.
        DriveTestSupport.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.devicePasswordDialog_okButton) != null);
        View ok = ShadowDialog.getLatestDialog().findViewById(R.id.devicePasswordDialog_okButton);
        // Three presses on an empty field are what this test relies on to make the app stop asking
        // and open the picker.
        for (int press = 0; press < 3; press++) {
            ok.performClick(); // an empty password is never a valid format
        }
        assertEquals(ConnectDevicePickerActivity.class.getName(), nextScreen());
    }
}
