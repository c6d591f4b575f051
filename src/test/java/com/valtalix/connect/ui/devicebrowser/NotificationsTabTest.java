/*
 * Robolectric tests of the device browser's Notifications section with a drive connected on a
 * temporary card folder. Setup prepares the application through the DriveTestSupport helpers and
 * connects the drive. Teardown destroys any browser a test built before it leaves the drive. The
 * first test switches the section spinner, lets the main looper run so the fragment attaches, then
 * presses each demo button and checks that its banner appears and is later removed. The second
 * test clears the SDK's current device around a press of the backup row's button, and it passes as
 * long as nothing throws.
 */
package com.valtalix.connect.ui.devicebrowser;

import static com.valtalix.connect.DriveTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.impl.WearableSDK;
import com.valtalix.connect.DriveTestSupport;
import com.valtalix.connect.R;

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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The browser's Notifications section raises each in-app banner and its buttons do what the section says. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTabTest {

    /**
     * Each test gets a new directory, which is deleted afterwards, so no card content carries over
     * between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInDrive drive;
    /**
     * This stays null until a test builds the browser, and stopDrive checks it so teardown still
     * works when a test built nothing.
     */
    private ActivityController<ConnectDeviceBrowserActivity> screen;

    @Before
    public void connectDrive() throws Exception {
        // The application is prepared before any drive connects, in the same order FilesTest uses.
        Application app = DriveTestSupport.returningPhone();
        DriveTestSupport.noRestart(app);
        DriveTestSupport.bindMusic(app);

        // The connected drive is kept so stopDrive can leave it after the screen is gone.
        drive = DriveTestSupport.connectDrive(folder.newFolder("card"));
    }

    @After
    public void stopDrive() {
        // The screen is wound down through pause, stop and destroy, Android's own order, before
        // the drive is left, so the activity never outlives its drive.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        DriveTestSupport.leave(drive);
    }

    @Test
    public void theNotificationsSectionRaisesEachBanner() throws Exception {
        screen = Robolectric.buildActivity(ConnectDeviceBrowserActivity.class).setup();
        final ConnectDeviceBrowserActivity browser = screen.get();
        // Index 1 picks the second entry of the spinner. The 100 ms idle lets the fragment
        // transaction commit before the lookup by tag below.
        browser.getActionBar().setSelectedNavigationItem(1); // the section spinner: Files, Notifications
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNotNull(browser.getFragmentManager().findFragmentByTag(ConnectNotificationsFragment.FRAG_TAG));

        // The card-inserted banner must show exactly the string resource, not a copy typed here.
        browser.findViewById(R.id.btn_notifications_card_inserted).performClick();
        assertEquals(browser.getString(R.string.layout_note_card_inserted),
                ((TextView) browser.findViewById(R.id.txt_notification_text)).getText().toString());
        browser.findViewById(R.id.btn_notification_view).performClick();
        // The toast text is compared character for character with what the View button shows.
        assertEquals("View Notificiation", ShadowToast.getTextOfLatestToast());
        // runUntil keeps polling until the banner view has left the window, which proves that View
        // also takes the banner away.
        runUntil(() -> browser.findViewById(R.id.txt_notification_text) == null);

        // The connected banner goes by itself after two seconds.
        browser.findViewById(R.id.btn_notifications_drive_connected).performClick();
        // The banner is checked right after the click, so it must be added synchronously, before
        // its timer runs out.
        assertNotNull(browser.findViewById(R.id.txt_notification_connected_text));
        runUntil(() -> browser.findViewById(R.id.txt_notification_connected_text) == null);

        // Not connected: Refresh only tells; Dismiss takes it away.
        browser.findViewById(R.id.btn_notifications_drive_not_connected).performClick();
        // Refresh is pressed before the checks below, which then prove it only toasts and leaves
        // the banner in place.
        browser.findViewById(R.id.btn_notification_refresh).performClick();
        assertEquals("Refresh Notification", ShadowToast.getTextOfLatestToast());
        assertNotNull(browser.findViewById(R.id.txt_notification_not_connected_text));
        browser.findViewById(R.id.btn_notification_cancel).performClick();
        runUntil(() -> browser.findViewById(R.id.txt_notification_not_connected_text) == null);

        // New items stays until Clear.
        browser.findViewById(R.id.btn_notifications_new_items).performClick();
        // The new-items banner carries a fixed count of 3 in its text.
        assertEquals("3 new downloads",
                ((TextView) browser.findViewById(R.id.txt_notification_new_downloads_text)).getText().toString());
        browser.findViewById(R.id.btn_notifications_clear_notification).performClick();
        runUntil(() -> browser.findViewById(R.id.txt_notification_new_downloads_text) == null);
    }

    @Test
    public void theMenusBackupButtonDoesNothingOnceTheDriveIsGone() throws Exception {
        screen = Robolectric.buildActivity(ConnectDeviceBrowserActivity.class).setup();
        // The current device is saved here so the finally block can put it back even if the click
        // throws, leaving the SDK as setup made it for teardown.
        Device device = WearableSDK.getInstance().getCurrentDevice();
        WearableSDK.getInstance().setCurrentDevice(null);
        try {
            // The right button is looked up inside the backup container because other rows may
            // reuse the same rightButton id.
            screen.get().findViewById(R.id.navigation_deviceBackupContainer).findViewById(R.id.rightButton).performClick();
        } finally {
            WearableSDK.getInstance().setCurrentDevice(device);
        }
    }
}
