package com.valtalix.connect.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.valtalix.connect.DriveTestSupport.runUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.impl.DriveClient;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.settings.ISettingsRefreshHandler;
import com.valtalix.connect.DriveTestSupport;
import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;

import drive.StandInDrive;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The settings list and the screens it opens, with a connected current drive; the drive status banners. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every controller opened through open() or savingPassword; stopDrive hands them all to
     * DriveTestSupport.destroy before the drive is left.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private StandInDrive drive;
    private File card;
    /**
     * Loopback host and port of the drive, used for DriveClient reads that go around the app's
     * screens.
     */
    private String address;
    private Application app;

    @Before
    public void connectDrive() throws Exception {
        app = DriveTestSupport.phone();
        // A drive restart calls ConnectUIFactory.restart(), which then does nothing, so the test JVM lives on.
        DriveTestSupport.noRestart(app);

        card = folder.newFolder("card");
        drive = DriveTestSupport.startDrive(card);
        // The starting name for every test; aTooLongDriveNameIsRefused checks that it is
        // unchanged.
        drive.set("name", "Kitchen Drive");
        address = "127.0.0.1:" + drive.port();
        DriveTestSupport.makeCurrent(drive);
    }

    @After
    public void stopDrive() {
        // Screens are destroyed before the drive goes away.
        DriveTestSupport.destroy(screens);
        DriveTestSupport.leave(drive);
    }

    // ---- helpers ----


    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs the activity through create, start and resume; 100 ms of main-looper time
        // then lets posted work run before the caller reads views.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return screen.get();
    }

    private <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(app, type));
    }

    private static ListView list(Activity screen) {
        ListView list = screen.findViewById(android.R.id.list);
        // A ListView creates no child views until it is measured and laid out, so it is sized at
        // an exact 1080x4000; the tall height gives every row a child that getChildAt and
        // findViewById can reach.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** Taps the settings row with this title, as the user does. */
    private static void tapRow(Activity screen, String title) {
        ListView list = list(screen);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Only Preference items are matched, by title; the first match is clicked with its
            // laid-out child view, and when no row matches an AssertionError names the title.
            if (item instanceof Preference && title.contentEquals(((Preference) item).getTitle())) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Opens the settings list and taps a row; returns the screen the app starts. */
    private Intent fromSettings(int titleRes) throws InterruptedException {
        Activity settings = open(ConnectDeviceSettingsActivity.class);
        // Cleared first, so the intent read afterwards is the one this tap started, not one left
        // over from opening settings.
        shadowOf(app).clearNextStartedActivities();
        tapRow(settings, app.getString(titleRes));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    private JSONObject driveSettings() throws Exception {
        return DriveClient.getObject(address, "/api/settings");
    }

    private boolean secure() {
        try {
            // Any exception is rethrown as AssertionError, so this check can sit inside a runUntil
            // condition.
            return DriveClient.getObject(address, "/api/identity").getBoolean("secure");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private String alertText() throws InterruptedException {
        // The wait ends only once a showing dialog holds the alert message view, so a different
        // dialog being the latest does not count.
        runUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.alertDialog_message) != null;
        });
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertDialog_message)).getText().toString();
    }

    private void refreshDrive() throws InterruptedException {
        // A one-element array lets the anonymous handler set the flag, since inner classes may
        // only capture effectively final locals.
        final boolean[] done = new boolean[1];
        WearableSDK.getInstance().getCurrentDevice().refreshDeviceSettings(new ISettingsRefreshHandler() {
            @Override
            public void settingsRefreshed(Device device, ISettingsManager settings) {
                done[0] = true;
            }

            @Override
            public void settingsRefreshError(Device device, SettingsRefreshErrors code) {
            }
        });
        runUntil(() -> done[0]);
    }

    // ---- jobs ----

    @Test
    public void theDriveNameIsChangedOnTheDriveAndShownAfterARefresh() throws Exception {
        Intent started = fromSettings(R.string.settings_device_changeWifiName_title);
        assertEquals(ConnectDeviceNameActivity.class.getName(), started.getComponent().getClassName());

        ConnectDeviceNameActivity name = open(ConnectDeviceNameActivity.class, started);
        // The name field sits inside the list, so list() lays the rows out before the field is
        // looked up.
        EditText field = list(name).findViewById(R.id.settings_device_name);
        assertEquals("Kitchen Drive", field.getText().toString());
        field.setText("Garage Drive");
        name.findViewById(R.id.ok_button).performClick();
        // The screen finishing marks the save as complete, and only then is the drive's stored
        // name read.
        runUntil(name::isFinishing);
        assertEquals("Garage Drive", driveSettings().getString("name"));

        // After the refresh, a newly opened name screen must read the new name from the app's
        // settings.
        refreshDrive();
        ConnectDeviceNameActivity again = open(ConnectDeviceNameActivity.class);
        assertEquals("Garage Drive", ((EditText) list(again).findViewById(R.id.settings_device_name)).getText().toString());
    }

    @Test
    public void aTooLongDriveNameIsRefused() throws Exception {
        ConnectDeviceNameActivity name = open(ConnectDeviceNameActivity.class,
                fromSettings(R.string.settings_device_changeWifiName_title));
        ((EditText) list(name).findViewById(R.id.settings_device_name)).setText("A name far longer than thirty-two bytes");
        // The entry is longer than 32 bytes, so OK must show the not-valid alert, keep the screen
        // open and leave the drive's name as it was.
        name.findViewById(R.id.ok_button).performClick();
        assertEquals(app.getString(R.string.settings_device_name_not_valid), alertText());
        assertFalse(name.isFinishing());
        assertEquals("Kitchen Drive", driveSettings().getString("name"));
    }

    @Test
    public void theDrivePasswordIsTurnedOnAndOff() throws Exception {
        Intent started = fromSettings(R.string.settings_device_password_title);
        assertEquals(ConnectDevicePasswordActivity.class.getName(), started.getComponent().getClassName());

        ConnectDevicePasswordActivity on = open(ConnectDevicePasswordActivity.class, started);
        ListView rows = list(on);
        CheckBox security = rows.findViewById(R.id.securitySwitch);
        // The drive starts with no password, so the switch is off; matching entries in both fields
        // are sent, and runUntil waits until /api/identity reports secure.
        assertFalse(security.isChecked());
        security.setChecked(true);
        ((EditText) rows.findViewById(R.id.settings_device_password1)).setText("secret123");
        ((EditText) rows.findViewById(R.id.settings_device_password2)).setText("secret123");
        on.findViewById(R.id.ok_button).performClick();
        runUntil(() -> secure());

        // After the refresh, a new screen must show the switch on; unchecking it and pressing OK
        // must make the drive insecure again.
        refreshDrive();
        ConnectDevicePasswordActivity off = open(ConnectDevicePasswordActivity.class);
        CheckBox again = list(off).findViewById(R.id.securitySwitch);
        assertTrue(again.isChecked());
        again.setChecked(false);
        off.findViewById(R.id.ok_button).performClick();
        runUntil(() -> !secure());
    }

    @Test
    public void aPasswordSavedWhileTheScreenIsLeftOrTurnedEndsCleanly() throws Exception {
        Intent started = fromSettings(R.string.settings_device_password_title);
        // The user leaves the app before the drive answers, and finds the answer on coming back.
        ActivityController<ConnectDevicePasswordActivity> left = savingPassword(started);
        // State is saved and the screen stopped while the request is still in flight.
        left.pause().saveInstanceState(new Bundle()).stop();
        runUntil(() -> secure());
        // A second of main-looper time lets the reply's callbacks run while the screen is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Coming back must show the confirmation alert that arrived while the screen was stopped.
        left.restart().start().resume();
        assertEquals(app.getString(R.string.settings_device_setPassword_confirm), alertText());

        // The screen turns before the drive answers: the new screen shows the form, with no dialog.
        drive.set("password", "");
        // The password is cleared on the drive and re-read, so the second round starts from an
        // insecure drive again.
        refreshDrive();
        Bundle state = new Bundle();
        // The first screen is destroyed with its request pending, and its saved bundle restores a
        // new screen, which is added for teardown.
        savingPassword(started).pause().saveInstanceState(state).stop().destroy();
        screens.add(Robolectric.buildActivity(ConnectDevicePasswordActivity.class, started).setup(state));
        runUntil(() -> secure());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Once the answer lands on the recreated screen, the latest dialog must not be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A password screen whose OK has just sent a new password to the drive. */
    private ActivityController<ConnectDevicePasswordActivity> savingPassword(Intent started) {
        ActivityController<ConnectDevicePasswordActivity> screen =
                Robolectric.buildActivity(ConnectDevicePasswordActivity.class, started).setup();
        screens.add(screen);
        ListView rows = list(screen.get());
        ((CheckBox) rows.findViewById(R.id.securitySwitch)).setChecked(true);
        ((EditText) rows.findViewById(R.id.settings_device_password1)).setText("secret123");
        ((EditText) rows.findViewById(R.id.settings_device_password2)).setText("secret123");
        // OK is clicked and the controller returned without waiting, so the caller can act while
        // the drive has not yet answered.
        screen.get().findViewById(R.id.ok_button).performClick();
        return screen;
    }

    @Test
    public void aSecuredDrivesPasswordScreenStillShowsSecurityOnAfterRotation() throws Exception {
        drive.set("password", "secret123");
        // The drive is secured and re-read before the screen opens, so the switch starts checked.
        refreshDrive();
        Intent started = fromSettings(R.string.settings_device_password_title);
        // A rotation: the screen saves its state and is destroyed; a new one restores its fragment.
        Bundle state = new Bundle();
        // This first screen is not added to screens, because it is destroyed right here.
        Robolectric.buildActivity(ConnectDevicePasswordActivity.class, started).setup()
                .pause().saveInstanceState(state).stop().destroy();
        ActivityController<ConnectDevicePasswordActivity> rotated =
                Robolectric.buildActivity(ConnectDevicePasswordActivity.class, started).setup(state);
        screens.add(rotated);
        assertTrue(((CheckBox) list(rotated.get()).findViewById(R.id.securitySwitch)).isChecked());
    }

    @Test
    public void thePowerSaveTimerIsSetOnTheDrive() throws Exception {
        Intent started = fromSettings(R.string.settings_device_powerSaveTimer_title);
        assertEquals(ConnectDeviceTimerActivity.class.getName(), started.getComponent().getClassName());

        ConnectDeviceTimerActivity timer = open(ConnectDeviceTimerActivity.class, started);
        tapRow(timer, app.getString(R.string.settings_device_timeout_set_30_title));
        // The tapped row alone shows its tick.
        ListView rows = list(timer);
        // Only laid-out children are checked; the row titled with the _30 string must be VISIBLE,
        // and every other row INVISIBLE rather than GONE.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            boolean tapped = app.getString(R.string.settings_device_timeout_set_30_title)
                    .contentEquals(((TextView) row.findViewById(android.R.id.title)).getText());
            assertEquals(tapped ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.rightCheck).getVisibility());
        }
        timer.findViewById(R.id.ok_button).performClick();
        runUntil(timer::isFinishing);
        // Finishing the screen marks the save as complete, after which the drive must hold the
        // number 30 as its timeout.
        assertEquals(30, driveSettings().getInt("timeout"));
    }

    @Test
    public void aboutShowsTheDrivesFirmwareMacAndCapacity() throws Exception {
        // The About text must join version name and code as "3.4.5 (Build 345)" and show the card
        // size of 8000000000 as "8 GB".
        drive.set("versionName", "3.4.5");
        drive.set("versionCode", "345");
        drive.set("cardSize", "8000000000");
        refreshDrive();
        // The MAC is read from the drive rather than fixed, and compared ignoring case.
        String mac = driveSettings().getString("mac");

        Intent started = fromSettings(R.string.menu_about);
        assertEquals(ConnectAboutActivity.class.getName(), started.getComponent().getClassName());
        ConnectAboutActivity about = open(ConnectAboutActivity.class, started);
        String shown = DriveTestSupport.allText(list(about));
        assertTrue(shown, shown.contains("3.4.5 (Build 345)"));
        assertTrue(shown, shown.toUpperCase().contains(mac.toUpperCase()));
        assertTrue(shown, shown.contains("8 GB"));
    }

    @Test
    public void aboutOpensForADriveBeingJoinedWhoseSettingsAreNotReadYet() throws Exception {
        // As the picker leaves it while a join runs: current, with no settings read yet.
        WearableSDK.getInstance().setCurrentDevice(new Device(new com.lorberia.sdk.data.APModeDevice(
                "Hall Drive", "00:11:22:33:44:55", -40, com.lorberia.sdk.data.WiFiSecurityModel.WFS_None), false));
        // With no settings read yet, About must still open and list its licence row.
        ConnectAboutActivity about = open(ConnectAboutActivity.class);
        String shown = DriveTestSupport.allText(list(about));
        assertTrue(shown, shown.contains(app.getString(R.string.settings_about_license_title)));
    }

    @Test
    public void sendLogsAttachesTheLinesOfThisRun() throws Exception {
        ConnectAboutActivity about = open(ConnectAboutActivity.class);
        shadowOf(app).clearNextStartedActivities();
        tapRow(about, app.getString(R.string.settings_about_sendLog_title));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The log goes out through a chooser wrapping an intent whose stream is a URI under the
        // app's file provider authority.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri log = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.valtalix.connect.fileprovider", log.getAuthority());
        // Left open: closing a provider's stream needs java.io opened to Robolectric on Java 17.
        String text = new String(app.getContentResolver().openInputStream(log).readAllBytes(), StandardCharsets.UTF_8);
        // A line that About's settings fragment logged as it opened.
        assertTrue(text, text.contains("D/animation: in onCreateAnimator()"));
    }

    @Test
    public void licencesShowTheDrivesLicenceText() throws Exception {
        // The licence is written into the card's .drive folder; the licence screen must come to
        // show that text, so runUntil waits for it.
        Files.write(card.toPath().resolve(".drive/license.txt"),
                "Kitchen drive licence: use it kindly.".getBytes(StandardCharsets.UTF_8));
        ConnectAboutActivity about = open(ConnectAboutActivity.class);
        shadowOf(app).clearNextStartedActivities();
        tapRow(about, app.getString(R.string.settings_about_license_title));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ConnectLicenseActivity.class.getName(), started.getComponent().getClassName());

        Activity licence = open(ConnectLicenseActivity.class, started);
        TextView text = licence.findViewById(R.id.license_text);
        runUntil(() -> text.getText().toString().contains("Kitchen drive licence: use it kindly."));
    }

    @Test
    public void stoppingTheDriveShowsTheDisconnectedBannerWhoseRefreshRefreshes() throws Exception {
        Activity settings = open(ConnectDeviceSettingsActivity.class);
        // The port is kept so the drive can be brought back on the same address.
        int port = drive.port();
        drive.stop();
        // Stopping the drive must bring up the not-connected banner with both refresh and cancel
        // buttons.
        runUntil(() -> settings.findViewById(R.id.txt_notification_not_connected_text) != null);
        View refresh = settings.findViewById(R.id.btn_notification_refresh);
        assertNotNull(refresh);
        assertNotNull(settings.findViewById(R.id.btn_notification_cancel));

        // Monitoring is stopped and the drive comes back: only refresh re-reads the drive and
        // re-arms the monitoring, which then reports it connected again.
        WearableSDK.getInstance().getCurrentDevice().endDeviceMonitoring();
        drive = StandInDrive.start(card, port);
        // Five seconds of looper time, a real 3.5-second sleep, then five more: time enough for
        // any poll to fire, yet the connected banner must still be absent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(settings.findViewById(R.id.txt_notification_connected_text));
        // Only the refresh click may bring the connected banner back, and the settings screen must
        // stay open.
        refresh.performClick();
        runUntil(() -> settings.findViewById(R.id.txt_notification_connected_text) != null);
        assertFalse(settings.isFinishing());
    }

    @Test
    public void theUsageDataSwitchOnTheSettingsListTurnsCollectionOnAndOff() throws Exception {
        Activity settings = open(ConnectDeviceSettingsActivity.class);
        // Usage collection starts off; after each click the switch is looked up again, and it must
        // change together with ConnectUIFactory's flag.
        CheckBox usage = list(settings).findViewById(R.id.rightSwitch);
        assertNotNull(usage);
        assertFalse(usage.isChecked());
        usage.performClick();
        assertTrue(ConnectUIFactory.shouldCollectUsageData());
        usage = list(settings).findViewById(R.id.rightSwitch);
        assertTrue(usage.isChecked());
        usage.performClick();
        assertFalse(ConnectUIFactory.shouldCollectUsageData());
    }

    @Test
    public void takingTheCardOutShowsTheNoCardBannerAtTheNextPoll() throws Exception {
        Activity settings = open(ConnectDeviceSettingsActivity.class);
        assertNull(settings.findViewById(R.id.txt_notification_sd_none_text));
        drive.set("card", "none");
        // Setting card to none on the drive must bring up the no-card banner at a later poll, with
        // its refresh button.
        runUntil(() -> settings.findViewById(R.id.txt_notification_sd_none_text) != null);
        assertNotNull(settings.findViewById(R.id.btn_notification_refresh));
    }

    @Test
    public void theOfferedFirmwareUpdateIsUploadedAndTheRestartedDriveRuns220() throws Exception {
        assertEquals("2.1.0", driveSettings().getString("versionName"));
        Activity gallery = open(com.valtalix.connect.ui.devicebrowser.files.gallery.ConnectSelectGalleryActivity.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.coach_mark_master_view).performClick();
        android.app.FragmentManager fm = gallery.getFragmentManager();
        runUntil(() -> fm.findFragmentByTag(com.valtalix.connect.ui.widget.ConnectQuestionDialogFragment.FRAG_TAG) != null);
        android.app.DialogFragment offer = (android.app.DialogFragment)
                fm.findFragmentByTag(com.valtalix.connect.ui.widget.ConnectQuestionDialogFragment.FRAG_TAG);
        String message = DriveTestSupport.allText(offer.getDialog().getWindow().getDecorView());
        assertTrue(message, message.contains("2.1.0") && message.contains("2.2.0"));
        offer.getDialog().findViewById(R.id.questionDialog_okButton).performClick();

        // Pending transactions are run so that the progress fragment added by OK can be found at
        // once.
        fm.executePendingTransactions();
        android.app.DialogFragment upload = (android.app.DialogFragment)
                fm.findFragmentByTag(com.valtalix.connect.ui.widget.ConnectProgressDialogFragment.FRAG_TAG);
        android.widget.ProgressBar bar = upload.getDialog().findViewById(R.id.progressDialog_bar);
        // The alert appearing marks the end of the upload, and the bar must then read 100.
        runUntil(() -> fm.findFragmentByTag(com.valtalix.connect.ui.widget.ConnectAlertDialogFragment.FRAG_TAG) != null);
        assertEquals(100, bar.getProgress());
        android.app.DialogFragment done = (android.app.DialogFragment)
                fm.findFragmentByTag(com.valtalix.connect.ui.widget.ConnectAlertDialogFragment.FRAG_TAG);
        String doneText = DriveTestSupport.allText(done.getDialog().getWindow().getDecorView());
        assertTrue(doneText, doneText.contains("is restarting; reconnect to it when it is ready."));
        // Until the restart, the drive holds 2.2.0 as waiting rather than running.
        assertEquals("2.2.0", driveSettings().getString("firmwareWaiting"));

        drive.stop();
        // Restarted over the same card on port 0, with the real port read back, the drive must
        // report versionName 2.2.0.
        drive = StandInDrive.start(card, 0);
        assertEquals("2.2.0", DriveClient.getObject("127.0.0.1:" + drive.port(), "/api/settings").getString("versionName"));
    }

    @Test
    public void aCriticalBatteryAndAReadOnlyCardShowTheirBannersAtTheNextPoll() throws Exception {
        Activity settings = open(ConnectDeviceSettingsActivity.class);
        assertNull(settings.findViewById(R.id.txt_notification_battery_text));
        // A battery of 0.05 must raise the battery banner; battery returns to 0.8 before readOnly
        // is set, so the banner waited on next is the read-only one.
        drive.set("battery", "0.05");
        runUntil(() -> settings.findViewById(R.id.txt_notification_battery_text) != null);

        drive.set("battery", "0.8");
        drive.set("readOnly", "true");
        runUntil(() -> settings.findViewById(R.id.txt_notification_sd_readonly_text) != null);
    }

    @Test
    public void whatsNewCarriesTheRedMarkAndItsEntriesOpenTheFeatureScreens() throws Exception {
        // The red mark is on at the start, and the settings row is tapped under its new title.
        assertTrue(ConnectUIFactory.shouldShowNewRedMark());
        Intent started = fromSettings(R.string.settings_device_whatnew_new_title);
        assertEquals(ConnectWhatsNewActivity.class.getName(), started.getComponent().getClassName());

        ConnectWhatsNewActivity whatsNew = open(ConnectWhatsNewActivity.class, started);
        // Cleared once; each getNextStartedActivity takes one intent off the queue, so the two
        // taps are read in turn.
        shadowOf(app).clearNextStartedActivities();
        tapRow(whatsNew, app.getString(R.string.settings_whatsnew1_title));
        Intent backup = shadowOf(app).getNextStartedActivity();
        assertEquals(com.valtalix.connect.ui.ConnectNewFeatureBackupActivity.class.getName(),
                backup.getComponent().getClassName());
        tapRow(whatsNew, app.getString(R.string.settings_whatsnew2_title));
        assertEquals(com.valtalix.connect.ui.ConnectNewFeatureCastActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        Activity feature = open(com.valtalix.connect.ui.ConnectNewFeatureBackupActivity.class, backup);
        feature.findViewById(R.id.finish_button).performClick();
        assertTrue(feature.isFinishing());
        // Finishing a feature screen clears the red mark, after which the settings row must be
        // found under its plain title.
        assertFalse(ConnectUIFactory.shouldShowNewRedMark());
        Activity settings = open(ConnectDeviceSettingsActivity.class);
        tapRow(settings, app.getString(R.string.settings_device_whatnew_title));
    }

    @Test
    public void helpOpensTheWalkthroughTipsAndMoreInfo() throws Exception {
        ConnectHelpActivity help = open(ConnectHelpActivity.class);
        shadowOf(app).clearNextStartedActivities();
        tapRow(help, app.getString(R.string.settings_help_openingWalkthough_title));
        assertEquals(com.valtalix.connect.ui.ConnectFirstRunActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        tapRow(help, app.getString(R.string.settings_help_tips3_title));
        Intent tip = shadowOf(app).getNextStartedActivity();
        assertEquals(ConnectTipsActivity.class.getName(), tip.getComponent().getClassName());
        // The third tip's row must pass INDEX 3; the default of 0 makes a missing extra fail.
        assertEquals(3, tip.getIntExtra("INDEX", 0));
        tapRow(help, app.getString(R.string.settings_help_moreinfo_title));
        assertEquals(ConnectMoreInfoActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void theGettingStartedGuideIsTheOneForTheRegionsLanguage() throws Exception {
        // External storage is marked mounted so the guide can be copied out to a file for the
        // viewer.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        ConnectHelpActivity help = open(ConnectHelpActivity.class);
        shadowOf(app).clearNextStartedActivities();
        tapRow(help, app.getString(R.string.settings_help_gettingStarted_title));
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals("application/pdf", viewer.getType());
        byte[] guide;
        try (java.io.InputStream asset = app.getAssets().open("gsg_ch_tr.pdf")) {
            guide = asset.readAllBytes();
        }
        // The PDF the viewer receives must equal this region's bundled asset byte for byte.
        assertTrue(java.util.Arrays.equals(guide, Files.readAllBytes(new File(viewer.getData().getPath()).toPath())));
    }

    @Test
    public void changeDriveDropsTheDriveAndGoesBackToThePicker() throws Exception {
        Activity settings = open(ConnectDeviceSettingsActivity.class);
        shadowOf(app).clearNextStartedActivities();
        tapRow(settings, app.getString(R.string.settings_device_changeDeviceSettings_title));
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(com.valtalix.connect.ui.ConnectDevicePickerActivity.class.getName(),
                picker.getComponent().getClassName());
        // The extra's default is true, so the assertion fails if NO_CHANGE_DRIVE is missing; the
        // picker must also clear the task, the current device must be gone, and settings must
        // finish.
        assertFalse(picker.getBooleanExtra(ConnectDeviceSettingsActivity.NO_CHANGE_DRIVE, true));
        assertTrue((picker.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(WearableSDK.getInstance().getCurrentDevice());
        assertTrue(settings.isFinishing());
    }
}
