package com.valtalix.connect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.lorberia.sdk.IDeviceConnectionCompleteHandler;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.impl.ConnectivityProxy;
import com.lorberia.sdk.impl.DriveClient;
import com.lorberia.sdk.impl.WearableSDK;
import com.valtalix.connect.ConnectLaunchActivity;
import com.valtalix.connect.ConnectOptinActivity;
import com.valtalix.connect.DriveTestSupport;
import com.valtalix.connect.R;
import com.valtalix.connect.ui.devicebrowser.ConnectDeviceBrowserActivity;
import com.valtalix.connect.ui.widget.ConnectDisconnectDialogFragment;
import com.valtalix.connect.ui.widget.ConnectPrivacyDialogFragment;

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
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;

/** First start of the browser, the privacy popup, the usage-data opt-in, the new-feature flow and the disconnect. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    /**
     * Each test gets a fresh folder that becomes the drive's card and is deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInDrive drive;
    private Application app;
    /**
     * The id addNetwork gave the home network; the disconnect test expects the app to re-enable
     * exactly this id.
     */
    private int homeNetwork;

    @Before
    public void connectDrive() throws Exception {
        app = DriveTestSupport.phone();
        DriveTestSupport.bindMusic(app);

        // The phone is on its home network before it joins the drive.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration home = new WifiConfiguration();
        // WifiConfiguration takes a plain-text SSID wrapped in double quotes, while the WifiInfo
        // below reports it without them.
        home.SSID = "\"HomeWiFi\"";
        homeNetwork = wifi.addNetwork(home);
        // The connection info names the home network id, so the device has a network to go back to
        // when it disconnects.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeWiFi");
        shadowOf(info).setNetworkId(homeNetwork);
        shadowOf(wifi).setConnectionInfo(info);

        drive = DriveTestSupport.startDrive(folder.newFolder("card"));
        drive.set("name", "Kitchen Drive");
        // The drive listens on the loopback host at its own port; this address also fetches the
        // identity the Device is built from.
        String address = "127.0.0.1:" + drive.port();
        // The SDK singleton is initialised with the app before the Device is built and connected.
        WearableSDK.getInstance().init(app, 0);
        Device device = new Device(address, DriveClient.getObject(address, "/api/identity"));
        // As the launch does before it joins the drive's access point.
        device.setRevertWiFiOnDisconnect();
        // A one-element array lets the anonymous handler set the flag, since a captured local must
        // be effectively final.
        final boolean[] done = new boolean[1];
        device.connect(true, new IDeviceConnectionCompleteHandler() {
            @Override
            public void connectionSuccess() {
                done[0] = true;
            }

            @Override
            public void connectionFailed() {
            }
        });
        // The wait is capped at 10 s of wall-clock time. Each pass runs what is queued on the main
        // looper, where the connect callback arrives, then sleeps 20 ms so background work can
        // progress.
        long end = System.currentTimeMillis() + 10000;
        while (!done[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done[0]);
        // The tests below start with this drive as the current device.
        WearableSDK.getInstance().setCurrentDevice(device);
    }

    @After
    public void stopDrive() {
        // Stops the drive after every test, including failed ones.
        DriveTestSupport.leave(drive);
    }

    /**
     * Moves the main looper's simulated clock forward and runs every task due within that time; no
     * real time passes.
     */
    private void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Polls for up to 20 s of wall-clock time, each pass advancing 100 ms of looper time and
     * sleeping 50 ms. It returns the class name of the first started activity that has a
     * component. Intents without one are consumed and skipped. It returns null on timeout, so a
     * test asserting that nothing starts waits the full 20 s.
     */
    private String nextScreen() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            run(100);
            Thread.sleep(50);
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null) {
                return intent.getComponent().getClassName();
            }
        }
        return null;
    }

    private ActivityController<ConnectDeviceBrowserActivity> openBrowser(Intent intent) {
        ActivityController<ConnectDeviceBrowserActivity> browser =
                Robolectric.buildActivity(ConnectDeviceBrowserActivity.class, intent).setup();
        run(100);
        return browser;
    }

    private ActivityController<ConnectDeviceBrowserActivity> openBrowser() {
        return openBrowser(new Intent(app, ConnectDeviceBrowserActivity.class));
    }

    /** Starts of the browser until the next one; clears the screens they started. */
    private void closeBrowser(ActivityController<ConnectDeviceBrowserActivity> browser) {
        // The full teardown lets the next openBrowser count as a fresh start, and the cleared
        // queue keeps this start's screens from being returned by nextScreen.
        browser.pause().stop().destroy();
        run(100);
        shadowOf(app).clearNextStartedActivities();
    }

    @Test
    public void theFirstBrowserStartShowsTheCoachMarkAndTheWalkthrough() throws Exception {
        // The first-launch flag starts out set, so this start takes the first-run path.
        assertTrue(ConnectUIFactory.isFirstLaunch());
        openBrowser();
        // The coach-mark overlay, among the dialogs the start showed.
        Dialog coachMark = null;
        // The last shown dialog holding the coach-mark view is kept; its overlay is clicked at the
        // end to dismiss it.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.findViewById(R.id.coach_mark_master_view) != null) {
                coachMark = shown;
            }
        }
        assertNotNull(coachMark);
        assertTrue(coachMark.isShowing());
        View overlay = coachMark.findViewById(R.id.coach_mark_master_view);
        // The same start also launched the walkthrough. Robolectric only records that intent, so
        // the walkthrough is built by hand below.
        assertEquals(ConnectFirstRunActivity.class.getName(), nextScreen());

        ActivityController<ConnectFirstRunActivity> walkthrough =
                Robolectric.buildActivity(ConnectFirstRunActivity.class).setup();
        ViewPager pager = walkthrough.get().findViewById(R.id.firstRun_viewPager);
        // The walkthrough has four pages; jumping to index 3 without animation reaches the page
        // with the get-started button.
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(3, false);
        run(100);
        View getStarted = pager.findViewById(R.id.getStartedBtn);
        assertNotNull(getStarted);
        getStarted.performClick();
        assertTrue(walkthrough.get().isFinishing());
        walkthrough.pause().stop().destroy();
        // Finishing the walkthrough clears the first-launch flag.
        assertFalse(ConnectUIFactory.isFirstLaunch());

        overlay.performClick();
        assertFalse(coachMark.isShowing());
    }

    @Test
    public void aLaterStartShowsThePrivacyPopupOnce() throws Exception {
        // With the first launch done, the browser shows the privacy popup and not the coach mark.
        ConnectUIFactory.setFirstLaunchComplete();
        ActivityController<ConnectDeviceBrowserActivity> browser = openBrowser();
        DialogFragment privacy = (DialogFragment) browser.get().getFragmentManager()
                .findFragmentByTag(ConnectPrivacyDialogFragment.FRAG_TAG);
        assertNotNull(privacy);
        assertTrue(privacy.getDialog().isShowing());
        assertTrue(ConnectUIFactory.isPrivacyUpdatePopupShown());
        closeBrowser(browser);

        // The popup was recorded as shown on the first start, so a second start has no fragment
        // under its tag.
        browser = openBrowser();
        assertNull(browser.get().getFragmentManager().findFragmentByTag(ConnectPrivacyDialogFragment.FRAG_TAG));
    }

    @Test
    public void theSecondHomeScreenStartAsksForUsageData() throws Exception {
        ConnectUIFactory.setFirstLaunchComplete();
        ConnectUIFactory.setPrivacyUpdatePopupShown(true);
        // With both earlier flags set, the first start asks nothing; the opt-in activity comes
        // from the second start.
        closeBrowser(openBrowser());
        openBrowser();
        assertEquals(ConnectOptinActivity.class.getName(), nextScreen());

        // Two separate opt-in screens write one flag: yes sets it, and no then clears it again.
        Activity yes = Robolectric.buildActivity(ConnectOptinActivity.class).setup().get();
        yes.findViewById(R.id.app_optin_yes).performClick();
        assertTrue(yes.isFinishing());
        assertTrue(ConnectUIFactory.shouldCollectUsageData());

        Activity no = Robolectric.buildActivity(ConnectOptinActivity.class).setup().get();
        no.findViewById(R.id.app_optin_no).performClick();
        assertTrue(no.isFinishing());
        assertFalse(ConnectUIFactory.shouldCollectUsageData());
    }

    @Test
    public void theNewFeatureLandingSkips() throws Exception {
        Activity landing = Robolectric.buildActivity(ConnectNewFeatureLandingActivity.class).setup().get();
        // After 1600 ms of looper time the landing's splash is gone.
        run(1600);
        assertEquals(View.GONE, landing.findViewById(R.id.splash).getVisibility());
        landing.findViewById(R.id.skip_button).performClick();
        assertTrue(landing.isFinishing());
        assertEquals(ConnectNewFeatureSkipActivity.class.getName(), nextScreen());

        // A drive is current, so going on does not restart the app.
        assertFalse(ConnectUIFactory.isNewFeatureShown(1));
        Activity skip = Robolectric.buildActivity(ConnectNewFeatureSkipActivity.class).setup().get();
        skip.findViewById(R.id.app_new_feature_skip_ok).performClick();
        assertTrue(skip.isFinishing());
        assertTrue(ConnectUIFactory.isNewFeatureShown(1));
    }

    @Test
    public void theNewFeatureLandingOpensTheBackupIntro() throws Exception {
        Activity landing = Robolectric.buildActivity(ConnectNewFeatureLandingActivity.class).setup().get();
        landing.findViewById(R.id.yes).performClick();
        assertTrue(landing.isFinishing());
        assertEquals(ConnectNewFeatureBackupActivity.class.getName(), nextScreen());

        Activity backup = Robolectric.buildActivity(ConnectNewFeatureBackupActivity.class).setup().get();
        run(100);
        // Opening the backup intro alone leaves the flag unset; its finish button sets it and
        // clears the red mark.
        assertFalse(ConnectUIFactory.isNewFeatureShown(1));
        backup.findViewById(R.id.finish_button).performClick();
        assertTrue(backup.isFinishing());
        assertTrue(ConnectUIFactory.isNewFeatureShown(1));
        assertFalse(ConnectUIFactory.shouldShowNewRedMark());
    }

    @Test
    public void flagTwoWhileConnectedDisconnectsThroughTheBrowser() throws Exception {
        ConnectUIFactory.setFirstLaunchComplete();
        ConnectUIFactory.setPrivacyUpdatePopupShown(true);
        Robolectric.buildActivity(ConnectLaunchActivity.class,
                new Intent(app, ConnectLaunchActivity.class).putExtra("flag", "2")).setup();
        Intent started = null;
        long end = System.currentTimeMillis() + 10000;
        // This wait only advances looper time, 100 ms per pass, with no real sleep, until the
        // launch has started something.
        while (started == null && System.currentTimeMillis() < end) {
            run(100);
            started = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(started);
        assertEquals(ConnectDeviceBrowserActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("100", started.getStringExtra("flag"));

        assertNotNull(WearableSDK.getInstance().getCurrentDevice());
        // Given the forwarded intent, the browser opens with the disconnect dialog already
        // showing.
        ConnectDeviceBrowserActivity browser = openBrowser(started).get();
        DialogFragment disconnect = (DialogFragment) browser.getFragmentManager()
                .findFragmentByTag(ConnectDisconnectDialogFragment.FRAG_TAG);
        assertNotNull(disconnect);
        Dialog dialog = disconnect.getDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.disconnectYesButton).performClick();
        run(100);

        // Yes clears the current device and closes the browser. Because of
        // setRevertWiFiOnDisconnect, it also re-enables the home network; the Pair's first element
        // is the network id.
        assertNull(WearableSDK.getInstance().getCurrentDevice());
        assertTrue(browser.isFinishing());
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        assertEquals(homeNetwork, (int) shadowOf(wifi).getLastEnabledNetwork().first);
    }

    @Test
    public void flagTwoOnTheDrivesWiFiWithNoCurrentDriveStaysDisconnected() throws Exception {
        // The proxy is joined to the drive's network, but no current device is left; a flag "2"
        // launch must then start nothing and drop that connection.
        ConnectivityProxy proxy = (ConnectivityProxy) WearableSDK.getInstance().getConnectivityProxy();
        proxy.selectDevice(WearableSDK.getInstance().getCurrentDevice(), null);
        proxy.connect(true);
        DriveTestSupport.runUntil(proxy::isConnectedToDevice);
        WearableSDK.getInstance().setCurrentDevice(null);
        ActivityController<ConnectLaunchActivity> launch = Robolectric.buildActivity(ConnectLaunchActivity.class,
                new Intent(app, ConnectLaunchActivity.class).putExtra("flag", "2")).setup();
        // nextScreen returns null only after its full 20 s wait.
        assertNull(nextScreen());
        assertTrue(launch.get().isFinishing());
        assertNull(WearableSDK.getInstance().getCurrentDevice());
        assertFalse(proxy.isConnectedToDevice());
    }

    @Test
    public void theDisconnectDialogsNoKeepsTheDrive() throws Exception {
        ConnectUIFactory.setFirstLaunchComplete();
        ConnectUIFactory.setPrivacyUpdatePopupShown(true);
        // Flag "100" is passed directly, so the browser shows the disconnect dialog without going
        // through the launch.
        ConnectDeviceBrowserActivity browser = openBrowser(
                new Intent(app, ConnectDeviceBrowserActivity.class).putExtra("flag", "100")).get();
        DialogFragment disconnect = (DialogFragment) browser.getFragmentManager()
                .findFragmentByTag(ConnectDisconnectDialogFragment.FRAG_TAG);
        Dialog dialog = disconnect.getDialog();
        dialog.findViewById(R.id.disconnectNoButton).performClick();
        run(100);
        // No closes the dialog and keeps both the current device and the browser.
        assertFalse(dialog.isShowing());
        assertNotNull(WearableSDK.getInstance().getCurrentDevice());
        assertFalse(browser.isFinishing());
    }
}
