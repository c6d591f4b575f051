/*
 * Runs the drive picker against two local StandInDrive servers, each serving its own temporary
 * card folder. Their addresses reach the SDK through the ConnectivityProxy drives property.
 * Screens are opened through open(), which records each controller so stopDrives can destroy it,
 * clear the SDK's current device and stop the servers. Helpers find list rows by their shown name,
 * tap or long-press them, and wait through runUntil for a dialog or a started activity. Most tests
 * end by checking which activity is started next and what WearableSDK reports as the current
 * device.
 */
package com.valtalix.connect.ui;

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
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorberia.sdk.impl.ConnectivityProxy;
import com.lorberia.sdk.impl.DriveClient;
import com.lorberia.sdk.impl.WearableSDK;
import com.valtalix.connect.ConnectWiFiLaunchActivity;
import com.valtalix.connect.DriveTestSupport;
import com.valtalix.connect.R;
import com.valtalix.connect.ui.devicebrowser.ConnectDeviceBrowserActivity;
import com.valtalix.connect.ui.settings.ConnectDeviceSettingsActivity;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The drive picker: list, passwords, connect-mode dialog, forget password, no home-network drives. */
@RunWith(RobolectricTestRunner.class)
public class DevicePickerTest {

    /**
     * Each drive's card folder is made here, so JUnit deletes it after every test, along with any
     * file a test writes into it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * drives and cards stay index-aligned: drives.get(i) serves cards.get(i). This lets a test
     * write onto Beta's card through cards.get(1).
     */
    private final List<StandInDrive> drives = new ArrayList<>();
    private final List<File> cards = new ArrayList<>();
    /**
     * Every activity built by open() lands here so stopDrives can destroy it. A test that builds a
     * controller itself must add it by hand, as the last test does.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private Application app;

    @Before
    public void phone() throws Exception {
        app = DriveTestSupport.phone();
        // The launch screen initialises the SDK before it hands over to the picker.
        WearableSDK.getInstance().init(app, 0);
        for (String name : new String[] {"Alpha Drive", "Beta Drive"}) {
            cards.add(folder.newFolder());
            // The folder just added is the last in cards. The server's port is read back later
            // with port(), not fixed here.
            StandInDrive drive = StandInDrive.start(cards.get(cards.size() - 1), 0);
            drive.set("name", name);
            drives.add(drive);
        }
        System.setProperty(ConnectivityProxy.DRIVES_PROPERTY,
                "127.0.0.1:" + drives.get(0).port() + ",127.0.0.1:" + drives.get(1).port());
    }

    @After
    public void stopDrives() {
        // Pausing the pickers stops their drive discovery.
        DriveTestSupport.destroy(screens);
        // WearableSDK is a shared instance, so clearing its current device keeps a connection made
        // in one test from being seen by the next.
        WearableSDK.getInstance().setCurrentDevice(null);
        for (StandInDrive drive : drives) {
            drive.stop();
        }
        System.clearProperty(ConnectivityProxy.DRIVES_PROPERTY);
    }

    // ---- helpers ----


    /** The picker as ConnectLaunchActivity starts it (flag "1"), once it lists both drives. */
    private Activity pickerWithTwoDrives() throws InterruptedException {
        Activity picker = open(ConnectDevicePickerActivity.class,
                new Intent(app, ConnectDevicePickerActivity.class).putExtra("flag", "1"));
        ListView list = picker.findViewById(R.id.devicePicker_listView);
        // The wait lasts until discovery has put both drives in the adapter. Layout follows so the
        // rows exist as child views for row() to search.
        runUntil(() -> list.getAdapter().getCount() == 2);
        layOut(list);
        return picker;
    }

    private static void layOut(ListView list) {
        // A ListView only has child views after a measure and layout pass. An exact 1080 by 1920
        // pixel box gives it room to lay out both rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    private static View row(Activity picker, String name) {
        ListView list = picker.findViewById(R.id.devicePicker_listView);
        // Laying out again on each lookup keeps the child views in step with what the adapter
        // holds now.
        layOut(list);
        // Matching is on the exact shown name, and only laid-out children are searched. If no row
        // matches, the test fails with an AssertionError naming the drive.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.devicePicker_listItem_deviceName);
            if (name.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + name);
    }

    private static void tap(Activity picker, String name) {
        ListView list = picker.findViewById(R.id.devicePicker_listView);
        View row = row(picker, name);
        // The position comes from the row found, not from list order, because discovery may list
        // the drives in either order.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    private static void longPress(Activity picker, String name) {
        ListView list = picker.findViewById(R.id.devicePicker_listView);
        View row = row(picker, name);
        int position = list.getPositionForView(row);
        // The picker's item long-click listener is called directly, with the same row, position
        // and id a long press would pass. If the picker set no such listener, this throws.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
    }

    /** The latest showing dialog that holds the given view. */
    private Dialog dialogWith(int viewId) throws InterruptedException {
        // The wait is for a showing dialog that holds the view, not just any dialog. This keeps an
        // earlier dialog, such as the password prompt, from being taken for the alert.
        runUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(viewId) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views and listeners are ready when it is returned.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    private String nextScreen() throws InterruptedException {
        // A one-element array lets the lambda keep the intent it found. Once that is set, the
        // check short-circuits, so later polls do not pop and lose further intents.
        final Intent[] started = new Intent[1];
        runUntil(() -> started[0] != null || (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        // Only the started class name is returned; any extras on the intent are dropped.
        return started[0].getComponent().getClassName();
    }

    private String mac(StandInDrive drive) throws Exception {
        // The MAC is upper-cased with Locale.US so the result does not depend on the JVM's default
        // locale; the forget-password test builds its preference key from it.
        return DriveClient.getObject("127.0.0.1:" + drive.port(), "/api/identity").getString("mac").toUpperCase(Locale.US);
    }

    private void typePassword(Dialog dialog, String password) {
        ((EditText) dialog.findViewById(R.id.devicePasswordDialog_password)).setText(password);
        dialog.findViewById(R.id.devicePasswordDialog_okButton).performClick();
    }

    // ---- jobs ----

    @Test
    public void listsBothDrivesWithCardFreeAndUsed() throws Exception {
        // 8L << 30 is 8589934592 bytes (8 GiB) and 16L << 30 is 17179869184 bytes (16 GiB), stored
        // on each drive as decimal strings.
        drives.get(0).set("cardSize", Long.toString(8L << 30));
        drives.get(1).set("cardSize", Long.toString(16L << 30));
        // 3 << 20 is 3145728 zero bytes. Writing them onto Beta's card gives the two drives
        // different used figures.
        Files.write(cards.get(1).toPath().resolve("song.mp3"),
                new byte[3 << 20]);
        Activity picker = pickerWithTwoDrives();
        for (StandInDrive drive : drives) {
            // The expected text is built from each drive's own /api/settings figures through
            // WearableSDK.formatSize. The test therefore checks how the picker formats and places
            // the figures, not particular byte counts.
            JSONObject card = DriveClient.getObject("127.0.0.1:" + drive.port(), "/api/settings")
                    .getJSONArray("cards").getJSONObject(0);
            String expected = WearableSDK.formatSize(card.getLong("used")) + " used, "
                    + WearableSDK.formatSize(card.getLong("free")) + " free";
            // Each row is found by the name the drive itself reports, which phone() set.
            String name = DriveClient.getObject("127.0.0.1:" + drive.port(), "/api/identity").getString("name");
            TextView status = row(picker, name).findViewById(R.id.devicePicker_listItem_deviceStatusText);
            assertEquals(View.VISIBLE, status.getVisibility());
            assertEquals(expected, status.getText().toString());
        }
        ListView list = picker.findViewById(R.id.devicePicker_listView);
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void securedDriveAsksForPasswordUntilItIsRight() throws Exception {
        drives.get(1).set("password", "secret123");
        Activity picker = pickerWithTwoDrives();

        tap(picker, "Beta Drive");
        // After the wrong password, dialogWith waits for a showing dialog that holds
        // alertDialog_message, so the password dialog is not mistaken for the alert.
        typePassword(dialogWith(R.id.devicePasswordDialog_password), "wrongpass1");

        Dialog alert = dialogWith(R.id.alertDialog_message);
        TextView message = alert.findViewById(R.id.alertDialog_message);
        assertTrue(message.getText().toString(), message.getText().toString().contains("Beta Drive"));
        // Dismissing the alert lets the second tap bring up a fresh password dialog for dialogWith
        // to find.
        alert.dismiss();

        tap(picker, "Beta Drive");
        typePassword(dialogWith(R.id.devicePasswordDialog_password), "secret123");
        // The current device is read only after nextScreen has seen the browser start, so it is
        // the drive that was just connected.
        assertEquals(ConnectDeviceBrowserActivity.class.getName(), nextScreen());
        assertEquals("Beta Drive", WearableSDK.getInstance().getCurrentDevice().getName());
        assertTrue(WearableSDK.getInstance().getCurrentDevice().isConnected());
    }

    @Test
    public void aDriveOnTheHomeNetworkConnectsThereWithItsPassword() throws Exception {
        drives.get(1).set("homeNetworkMode", "true");
        drives.get(1).set("password", "secret123");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow reports Wi-Fi as connected, which is the situation this home-network picker
        // is opened in.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // As ConnectWiFiLaunchActivity's home-network choice opens it, with the phone on the home Wi-Fi.
        Activity picker = open(ConnectDevicePickerActivity.class,
                new Intent(app, ConnectDevicePickerActivity.class).putExtra("direct", false));
        ListView list = picker.findViewById(R.id.devicePicker_listView);
        // Only Beta is set to homeNetworkMode, so exactly one row is expected. The adapter is
        // null-checked because polling may begin before the picker sets it.
        runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        tap(picker, "Beta Drive");
        typePassword(dialogWith(R.id.devicePasswordDialog_password), "secret123");
        assertEquals(ConnectDeviceBrowserActivity.class.getName(), nextScreen());
        assertTrue(WearableSDK.getInstance().getCurrentDevice().isConnectedViaHomeNetwork());
    }

    @Test
    public void longPressOffersConnectModesAndConnectsByAccessPoint() throws Exception {
        Activity picker = pickerWithTwoDrives();
        longPress(picker, "Alpha Drive");
        Dialog modes = dialogWith(R.id.deviceConnectModeDialog_apButton);
        assertEquals(View.VISIBLE, modes.findViewById(R.id.deviceConnectModeDialog_apButton).getVisibility());
        // The stand-in drives are not on a home network, so only the access point is offered.
        assertEquals(View.GONE, modes.findViewById(R.id.deviceConnectModeDialog_homeButton).getVisibility());
        modes.findViewById(R.id.deviceConnectModeDialog_apButton).performClick();
        assertEquals(ConnectDeviceBrowserActivity.class.getName(), nextScreen());
        assertEquals("Alpha Drive", WearableSDK.getInstance().getCurrentDevice().getName());
    }

    @Test
    public void changeDriveListsTheJoinedDriveAndConnectsItAgain() throws Exception {
        // Connecting Alpha first makes it the SDK's current device before the settings screen
        // opens.
        tap(pickerWithTwoDrives(), "Alpha Drive");
        assertEquals(ConnectDeviceBrowserActivity.class.getName(), nextScreen());
        // The settings fragment is found by its tag once setup() has run. Its change-device
        // preference is then clicked by calling the listener directly.
        PreferenceFragment settings = (PreferenceFragment) open(ConnectDeviceSettingsActivity.class,
                new Intent(app, ConnectDeviceSettingsActivity.class)).getFragmentManager()
                .findFragmentByTag(ConnectDeviceSettingsActivity.ConnectDeviceSettingsFragment.FRAG_TAG);
        Preference change = settings.findPreference(app.getString(R.string.settings_device_changeDeviceSettings_prefKey));
        // The click starts the picker, whose intent is taken next from the application's queue and
        // used to open it.
        change.getOnPreferenceClickListener().onPreferenceClick(change);

        // The phone is still on Alpha's access point: the picker lists it at once.
        Activity picker = open(ConnectDevicePickerActivity.class, shadowOf(app).getNextStartedActivity());
        tap(picker, "Alpha Drive");
        assertEquals(ConnectDeviceBrowserActivity.class.getName(), nextScreen());
        assertTrue(WearableSDK.getInstance().getCurrentDevice().isConnected());
    }

    @Test
    public void forgettingADrivesPasswordAsksForItAgain() throws Exception {
        drives.get(0).set("password", "secret123");
        // The password is saved under the key the forget button must remove. commit() writes it
        // synchronously, before the picker opens.
        String key = "ap.password." + mac(drives.get(0));
        app.getSharedPreferences("WearableSDK", Context.MODE_PRIVATE).edit().putString(key, "secret123").commit();
        Activity picker = pickerWithTwoDrives();

        longPress(picker, "Alpha Drive");
        Dialog modes = dialogWith(R.id.deviceConnectModeDialog_forgetButton);
        assertEquals(View.VISIBLE, modes.findViewById(R.id.deviceConnectModeDialog_forgetButton).getVisibility());
        modes.findViewById(R.id.deviceConnectModeDialog_forgetButton).performClick();
        // Idling the main looper lets any work the forget click posted run before the preference
        // is read back.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(app.getSharedPreferences("WearableSDK", Context.MODE_PRIVATE).getString(key, null));

        // With the saved password gone, tapping the drive must bring up the password dialog again.
        tap(picker, "Alpha Drive");
        assertNotNull(dialogWith(R.id.devicePasswordDialog_password));
    }

    @Test
    public void noDriveOnTheHomeNetworkShowsTheNoSidelinkScreen() throws Exception {
        // The phone is on a Wi-Fi network, the drives are only reachable directly.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        Activity wifiLaunch = open(ConnectWiFiLaunchActivity.class,
                new Intent(app, ConnectWiFiLaunchActivity.class).putExtra("flag", "1"));
        // getBooleanExtra defaults to true here, so the check fails if the home button starts the
        // picker without a "direct" extra.
        wifiLaunch.findViewById(R.id.app_wifi_launch_home).performClick();
        Intent homePicker = shadowOf(app).getNextStartedActivity();
        assertFalse(homePicker.getBooleanExtra("direct", true));

        open(ConnectDevicePickerActivity.class, homePicker);
        final Intent[] started = new Intent[1];
        // Each poll idles the looper for a simulated second, so the picker's search can run out;
        // the first started intent is kept once it is found.
        runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return started[0] != null || (started[0] = shadowOf(app).getNextStartedActivity()) != null;
        });
        assertEquals(ConnectDevicePickerActivity.class.getName(), started[0].getComponent().getClassName());
        // With no drive found on the home network, the picker starts itself again with
        // "nosidelink" set. Opening that second picker must lead to
        // ConnectNoSidelinkDevicesActivity.
        assertTrue(started[0].getBooleanExtra("nosidelink", false));

        open(ConnectDevicePickerActivity.class, started[0]);
        assertEquals(ConnectNoSidelinkDevicesActivity.class.getName(), nextScreen());
    }

    @Test
    public void aHomeNetworkPickerLeftDuringItsSearchDoesNotComeBackLater() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The controller is built here rather than through open() so the test can pause and stop
        // it itself. It is still added to screens so stopDrives destroys it.
        ActivityController<ConnectDevicePickerActivity> picker = Robolectric.buildActivity(ConnectDevicePickerActivity.class,
                new Intent(app, ConnectDevicePickerActivity.class).putExtra("direct", false)).setup();
        screens.add(picker);

        // The user leaves before the 15 s search ends; the picker must not pop up over the next screen.
        picker.pause().stop();
        // Sixteen simulated seconds take the looper past the 15 s search, so any delayed start it
        // posted has had time to run; none may be recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
