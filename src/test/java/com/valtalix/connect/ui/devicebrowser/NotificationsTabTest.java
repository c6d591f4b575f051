package com.valtalix.connect.ui.devicebrowser;

import static com.valtalix.connect.DriveTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import com.lorberia.sdk.impl.ConnectivityProxy;
import com.lorberia.sdk.impl.WearableSDK;
import com.valtalix.connect.ConnectLaunchActivity;
import com.valtalix.connect.DriveTestSupport;
import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.devicebrowser.music.service.MusicService;

import drive.StandInDrive;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The browser's Notifications section raises each in-app banner and its buttons do what the section says. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTabTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInDrive drive;
    private ActivityController<ConnectDeviceBrowserActivity> screen;

    @Before
    public void connectDrive() throws Exception {
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ConnectUIFactory.setEULAAccepted();
        ConnectUIFactory.setFirstLaunchComplete();
        ConnectUIFactory.setPrivacyUpdatePopupShown(true);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, ConnectLaunchActivity.class));
        MusicService music = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                music.onBind(new Intent(app, MusicService.class)));

        drive = StandInDrive.start(folder.newFolder("card"), 0);
        String address = "127.0.0.1:" + drive.port();
        System.setProperty(ConnectivityProxy.DRIVES_PROPERTY, address);
        WearableSDK.getInstance().init(app, 0);
        WearableSDK.getInstance().setCurrentDevice(DriveTestSupport.connect(address));
    }

    @After
    public void stopDrive() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        if (WearableSDK.getInstance().getCurrentDevice() != null) {
            WearableSDK.getInstance().getCurrentDevice().endDeviceMonitoring();
        }
        WearableSDK.getInstance().setCurrentDevice(null);
        drive.stop();
        System.clearProperty(ConnectivityProxy.DRIVES_PROPERTY);
    }

    @Test
    public void theNotificationsSectionRaisesEachBanner() throws Exception {
        screen = Robolectric.buildActivity(ConnectDeviceBrowserActivity.class).setup();
        final ConnectDeviceBrowserActivity browser = screen.get();
        browser.getActionBar().setSelectedNavigationItem(1); // the section spinner: Files, Notifications
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNotNull(browser.getFragmentManager().findFragmentByTag(ConnectNotificationsFragment.FRAG_TAG));

        browser.findViewById(R.id.btn_notifications_card_inserted).performClick();
        assertEquals(browser.getString(R.string.layout_note_card_inserted),
                ((TextView) browser.findViewById(R.id.txt_notification_text)).getText().toString());
        browser.findViewById(R.id.btn_notification_view).performClick();
        assertEquals("View Notificiation", ShadowToast.getTextOfLatestToast());
        runUntil(() -> browser.findViewById(R.id.txt_notification_text) == null);

        // The connected banner goes by itself after two seconds.
        browser.findViewById(R.id.btn_notifications_drive_connected).performClick();
        assertNotNull(browser.findViewById(R.id.txt_notification_connected_text));
        runUntil(() -> browser.findViewById(R.id.txt_notification_connected_text) == null);

        // Not connected: Refresh only tells; Dismiss takes it away.
        browser.findViewById(R.id.btn_notifications_drive_not_connected).performClick();
        browser.findViewById(R.id.btn_notification_refresh).performClick();
        assertEquals("Refresh Notification", ShadowToast.getTextOfLatestToast());
        assertNotNull(browser.findViewById(R.id.txt_notification_not_connected_text));
        browser.findViewById(R.id.btn_notification_cancel).performClick();
        runUntil(() -> browser.findViewById(R.id.txt_notification_not_connected_text) == null);

        // New items stays until Clear.
        browser.findViewById(R.id.btn_notifications_new_items).performClick();
        assertEquals("3 new downloads",
                ((TextView) browser.findViewById(R.id.txt_notification_new_downloads_text)).getText().toString());
        browser.findViewById(R.id.btn_notifications_clear_notification).performClick();
        runUntil(() -> browser.findViewById(R.id.txt_notification_new_downloads_text) == null);
    }
}
