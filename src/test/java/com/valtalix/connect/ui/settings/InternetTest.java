/*
 * Exercises the Internet settings flow under Robolectric against a drive reached on a local port.
 * It covers the help pages, the networks the drive reports, joining with and without a password, a
 * refused password, forgetting a saved network and adding a hidden one. Setup starts the drive,
 * connects the SDK to it and makes it the current device. Tests seed the drive with drive.set,
 * open screens, tap rows or buttons, then poll until the screen, a started activity or the drive's
 * replies show the result. The drive's state is checked by reading /api/networks and /api/settings
 * directly.
 */
package com.valtalix.connect.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.valtalix.connect.DriveTestSupport.runUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.HomeNetworkInfo;
import com.lorberia.sdk.impl.ConnectivityProxy;
import com.lorberia.sdk.impl.DriveClient;
import com.lorberia.sdk.impl.WearableSDK;
import com.valtalix.connect.DriveTestSupport;
import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.devicebrowser.ConnectDeviceBrowserActivity;
import com.valtalix.connect.ui.devicebrowser.music.service.MusicService;
import com.valtalix.connect.ui.widget.ConnectAlertDialogFragment;
import com.valtalix.connect.ui.widget.ConnectHomeNetworkAddedDialogFragment;
import com.valtalix.connect.ui.widget.ConnectQuestionDialogFragment;

import drive.StandInDrive;

import org.json.JSONArray;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Internet through a home network: help pages, the drive's networks, join, wrong password, forget, hidden network. */
@RunWith(RobolectricTestRunner.class)
public class InternetTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInDrive drive;
    private String address;
    private Application app;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void connectDrive() throws Exception {
        app = DriveTestSupport.phone();

        drive = DriveTestSupport.startDrive(folder.newFolder("card"));
        drive.set("name", "Kitchen Drive");
        // The address is host:port, the form that DriveClient calls and the Device constructor
        // take.
        address = "127.0.0.1:" + drive.port();
        // The SDK is initialised before a Device is built and connected, and the connected device
        // is made current so the screens find it.
        WearableSDK.getInstance().init(app, 0);
        // Over the drive's access point.
        Device device = DriveTestSupport.connect(new Device(address, DriveClient.getObject(address, "/api/identity")), false);
        WearableSDK.getInstance().setCurrentDevice(device);
    }

    @After
    public void stopDrive() {
        // Pausing the Internet screens ends their network scans.
        DriveTestSupport.destroy(screens);
        // After the screens are gone, the connectivity proxy's Wi-Fi is reverted, since some tests
        // join the drive through the proxy or move the phone onto the drive's home network.
        WearableSDK.getInstance().getConnectivityProxy().revertWifi();
        DriveTestSupport.leave(drive);
    }

    // ---- helpers ----


    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // Unlike the backup tests' helper, this returns the activity itself and does not idle the
        // looper; callers poll with runUntil instead.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    private Intent nextStarted() throws InterruptedException {
        final Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the condition keeps the first
        // one found and short-circuits on later polls instead of fetching again and losing it.
        runUntil(() -> started[0] != null || (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Lays the list out at 1080 by 4000 pixels so its rows exist as child views, which tap()
     * searches.
     */
    private static void layOut(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    /** The network rows' names, headers and the last row left out. */
    private static List<String> networkNames(ListView list) {
        // Skips null items, which the adapter uses for its last row, and headers, whose names
        // start with HEADER_; every other item is cast to HomeNetworkInfo.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item != null && !((HomeNetworkInfo) item).getName().startsWith("HEADER_")) {
                names.add(((HomeNetworkInfo) item).getName());
            }
        }
        return names;
    }

    /** The Internet screen once it lists the drive's networks (and, if asked, the saved one as known). */
    private ConnectInternetActivity networkScreen(String known) throws InterruptedException {
        ConnectInternetActivity screen = open(ConnectInternetActivity.class, new Intent(app, ConnectInternetActivity.class));
        ListView list = screen.findViewById(R.id.internet_listView);
        // Waits until both in-range networks the drive reports are listed; when a known name is
        // given, it also waits until the screen counts it as saved and the known-networks header
        // sits at position 0.
        runUntil(() -> {
            List<String> names = networkNames(list);
            return names.contains("HomeWiFi") && names.contains("CoffeeShop")
                    && (known == null || (screen.isSaved(new HomeNetworkInfo(known, null, 0, false, null))
                            && headerAt(list, 0, "HEADER_KNOWN_NETWORKS")));
        });
        layOut(list);
        return screen;
    }

    private static boolean headerAt(ListView list, int position, String header) {
        Object item = list.getAdapter().getItem(position);
        // A header is an item whose name equals the header marker; a null item is never one.
        return item != null && header.equals(((HomeNetworkInfo) item).getName());
    }

    private static void tap(ListView list, String name) {
        layOut(list);
        // Only laid-out children are searched, and each child's position is mapped back through
        // getPositionForView before the click; with no matching row the test fails.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.internet_listItem_name);
            if (name.equals(text.getText().toString())) {
                View row = list.getChildAt(i);
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("no row for " + name);
    }

    private Dialog dialogWith(int viewId) throws InterruptedException {
        runUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(viewId) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    private void typePassword(String password) throws InterruptedException {
        // Waits for the password dialog, types into it and presses its ok button.
        Dialog dialog = dialogWith(R.id.devicePasswordDialog_password);
        ((EditText) dialog.findViewById(R.id.devicePasswordDialog_password)).setText(password);
        dialog.findViewById(R.id.devicePasswordDialog_okButton).performClick();
    }

    private List<String> savedOnDrive() throws Exception {
        // Names of the networks saved on the drive, as listed by its /api/networks array.
        JSONArray saved = DriveClient.getArray(address, "/api/networks");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < saved.length(); i++) {
            names.add(saved.getJSONObject(i).getString("name"));
        }
        return names;
    }

    private String driveNetwork() throws Exception {
        JSONObject settings = DriveClient.getObject(address, "/api/settings");
        // The network the drive has joined, or null when its settings carry no home-network
        // status.
        return settings.isNull("homeNetworkStatus") ? null : settings.getJSONObject("homeNetworkStatus").getString("ssid");
    }

    // ---- jobs ----

    @Test
    public void theDrawersInternetRowOpensTheHelpFirstThenTheList() throws Exception {
        // Joined the way the picker joins: through the SDK's connectivity proxy.
        final boolean[] joined = new boolean[1];
        // The cast gives access to selectDevice and connect; the test waits until the proxy
        // reports a connection to the drive.
        ConnectivityProxy proxy = (ConnectivityProxy) WearableSDK.getInstance().getConnectivityProxy();
        proxy.selectDevice(WearableSDK.getInstance().getCurrentDevice(), null);
        proxy.connect(true);
        runUntil(proxy::isConnectedToDevice);
        ConnectUIFactory.setFirstLaunchComplete();
        ConnectUIFactory.setPrivacyUpdatePopupShown(true);
        // bindService for MusicService is answered with this service's binder, so the browser gets
        // a bound music service.
        MusicService music = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                music.onBind(new Intent(app, MusicService.class)));

        Activity browser = open(ConnectDeviceBrowserActivity.class, new Intent(app, ConnectDeviceBrowserActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Clears launches from startup so nextStarted() returns the activity opened by the drawer
        // row.
        shadowOf(app).clearNextStartedActivities();
        View internet = browser.findViewById(R.id.navigation_internet);
        assertEquals(View.VISIBLE, internet.getVisibility());
        internet.performClick();
        // While the benefit screen is not marked as shown, the row opens the first help page.
        assertEquals(ConnectInternetHelpActivity.class.getName(), nextStarted().getComponent().getClassName());

        ConnectUIFactory.setInternetBenefitScreenShown(true);
        internet.performClick();
        // Once it is marked as shown, the same row goes straight to the network list.
        assertEquals(ConnectInternetActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void theHelpPagesLeadToTheNetworkList() throws Exception {
        // The flag starts unset and is set once the second help page has opened.
        assertFalse(ConnectUIFactory.isInternetBenefitScreenShown());
        Activity first = open(ConnectInternetHelpActivity.class, new Intent(app, ConnectInternetHelpActivity.class));
        first.findViewById(R.id.internet_next).performClick();
        // Next closes the first page as it starts the second.
        assertTrue(first.isFinishing());
        Intent second = nextStarted();
        assertEquals(ConnectInternetHelpActivity2.class.getName(), second.getComponent().getClassName());

        Activity page2 = open(ConnectInternetHelpActivity2.class, second);
        assertTrue(ConnectUIFactory.isInternetBenefitScreenShown());
        page2.findViewById(R.id.internet2_next).performClick();
        assertTrue(page2.isFinishing());
        assertEquals(ConnectInternetActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void theListShowsTheSavedAndTheInRangeNetworks() throws Exception {
        // Seeds one saved network on the drive as a pipe-separated entry; the screen should list
        // it under the known header.
        drive.set("networks.saved", "Office|WFS_WPA2|officepass|-60");
        ConnectInternetActivity screen = networkScreen("Office");
        ListView list = screen.findViewById(R.id.internet_listView);
        // Known networks come first, then those in range; HomeWiFi and CoffeeShop come from the
        // drive's scan.
        assertEquals(List.of("Office", "HomeWiFi", "CoffeeShop"), networkNames(list));
        assertTrue(headerAt(list, 0, "HEADER_KNOWN_NETWORKS"));
        // Position 0 is the known header and 1 is Office, so the unknown header is at 2, followed
        // by HomeWiFi and CoffeeShop, with the null row last.
        assertTrue(headerAt(list, 2, "HEADER_UNKNOWN_NETWORKS"));
        // The last row is "other…".
        assertEquals(null, list.getAdapter().getItem(list.getAdapter().getCount() - 1));
        // Opening the screen turns the drive's home-network mode on.
        runUntil(() -> {
            // A failed read counts as not yet, so polling continues until the mode is on.
            try {
                return DriveClient.getObject(address, "/api/settings").getBoolean("homeNetworkMode");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void aSecuredNetworkJoinsWithItsPassword() throws Exception {
        ConnectInternetActivity screen = networkScreen(null);
        tap(screen.findViewById(R.id.internet_listView), "HomeWiFi");
        typePassword("homepass1");
        // Right after the password is sent, the joining dialog fragment is attached, before the
        // outcome is known.
        DialogFragment joining = (DialogFragment) screen.getFragmentManager()
                .findFragmentByTag(ConnectHomeNetworkAddedDialogFragment.FRAG_TAG);
        assertNotNull(joining);

        Intent success = nextStarted();
        assertEquals(ConnectInternetSuccessActivity.class.getName(), success.getComponent().getClassName());
        assertEquals("HomeWiFi", success.getStringExtra("wifi-name"));
        // On success the list screen closes and starts the success screen with the name as
        // wifi-name; the drive then reports HomeWiFi as both joined and saved.
        assertTrue(screen.isFinishing());
        assertEquals("HomeWiFi", driveNetwork());
        assertTrue(savedOnDrive().contains("HomeWiFi"));

        Activity done = open(ConnectInternetSuccessActivity.class, success);
        // The success screen's text names the network passed in the intent.
        assertTrue(((TextView) done.findViewById(R.id.internet_six_text1)).getText().toString().contains("HomeWiFi"));
    }

    @Test
    public void anOpenNetworkJoinsWithoutAPassword() throws Exception {
        ConnectInternetActivity screen = networkScreen(null);
        // CoffeeShop needs no password: the tap alone joins it and opens the success screen.
        tap(screen.findViewById(R.id.internet_listView), "CoffeeShop");
        Intent success = nextStarted();
        assertEquals(ConnectInternetSuccessActivity.class.getName(), success.getComponent().getClassName());
        assertEquals("CoffeeShop", driveNetwork());
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        ConnectInternetActivity screen = networkScreen(null);
        tap(screen.findViewById(R.id.internet_listView), "HomeWiFi");
        // A wrong password leaves an alert with the add-error text; nothing is saved or joined on
        // the drive, and the screen stays open.
        typePassword("wrongpass1");
        Dialog alert = dialogWith(R.id.alertDialog_message);
        assertEquals(app.getString(R.string.settings_internet_add_error),
                ((TextView) alert.findViewById(R.id.alertDialog_message)).getText().toString());
        assertNotNull(screen.getFragmentManager().findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG));
        assertFalse(savedOnDrive().contains("HomeWiFi"));
        assertEquals(null, driveNetwork());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void forgettingANetworkRemovesItFromTheDrive() throws Exception {
        drive.set("networks.saved", "HomeWiFi|WFS_WPA2|homepass1|-50");
        ConnectInternetActivity screen = networkScreen("HomeWiFi");
        // Tapping a saved network asks whether to forget it instead of joining.
        tap(screen.findViewById(R.id.internet_listView), "HomeWiFi");
        assertNotNull(screen.getFragmentManager().findFragmentByTag(ConnectQuestionDialogFragment.FRAG_TAG));
        Dialog question = dialogWith(R.id.questionDialog_okButton);
        question.findViewById(R.id.questionDialog_okButton).performClick();
        // Polls the drive, treating read errors as not yet removed; afterwards the screen must no
        // longer count HomeWiFi as saved.
        runUntil(() -> {
            try {
                return !savedOnDrive().contains("HomeWiFi");
            } catch (Exception e) {
                return false;
            }
        });
        assertFalse(screen.isSaved(new HomeNetworkInfo("HomeWiFi", null, 0, false, null)));
    }

    @Test
    public void aHiddenNetworkIsSavedOnTheDrive() throws Exception {
        Activity other = open(ConnectInternetOtherActivity.class, new Intent(app, ConnectInternetOtherActivity.class));
        ((EditText) other.findViewById(R.id.internet_name)).setText("Attic");
        // Checking WPA2 makes connect ask for a password, and the saved entry then carries
        // WFS_WPA2 as its security.
        other.findViewById(R.id.internet_wpa2_check).performClick();
        other.findViewById(R.id.connect_button).performClick();
        typePassword("atticpass1");
        // The screen closes once the drive has taken the hidden network.
        runUntil(other::isFinishing);

        JSONArray saved = DriveClient.getArray(address, "/api/networks");
        // Exactly one saved network, so nothing else was added alongside Attic.
        assertEquals(1, saved.length());
        assertEquals("Attic", saved.getJSONObject(0).getString("name"));
        assertEquals("WFS_WPA2", saved.getJSONObject(0).getString("security"));
        assertEquals("Attic", driveNetwork());
    }

    @Test
    public void theJoinedNetworkShowsInTheDrawerAndAbout() throws Exception {
        ConnectUIFactory.setFirstLaunchComplete();
        ConnectUIFactory.setPrivacyUpdatePopupShown(true);
        MusicService music = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                music.onBind(new Intent(app, MusicService.class)));
        ActivityController<ConnectDeviceBrowserActivity> browser =
                Robolectric.buildActivity(ConnectDeviceBrowserActivity.class).setup();
        screens.add(browser);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TextView internet = browser.get().findViewById(R.id.navigation_internet);
        assertEquals(app.getString(R.string.menu_internet), internet.getText().toString());

        // The drive joins HomeWiFi through the Internet screen; the phone reaches it over that network.
        browser.pause();
        // With the browser paused, the join runs in the Internet screen; resuming the browser
        // afterwards makes its drawer show the new network.
        ConnectInternetActivity screen = networkScreen(null);
        tap(screen.findViewById(R.id.internet_listView), "HomeWiFi");
        typePassword("homepass1");
        assertEquals(ConnectInternetSuccessActivity.class.getName(), nextStarted().getComponent().getClassName());
        // After the join, the proxy no longer reports a connection to the drive's own network.
        assertFalse(WearableSDK.getInstance().getConnectivityProxy().isConnectedToDevice());

        browser.resume();
        // The connected label's {network-name} placeholder is filled with the joined network's
        // name.
        assertEquals(app.getString(R.string.menu_internet_connected).replace("{network-name}", "HomeWiFi"),
                internet.getText().toString());

        Activity about = open(ConnectAboutActivity.class, new Intent(app, ConnectAboutActivity.class));
        android.preference.PreferenceFragment fragment = (android.preference.PreferenceFragment) about
                .getFragmentManager().findFragmentByTag(ConnectAboutActivity.ConnectAboutFragment.FRAG_TAG);
        android.preference.Preference ip = fragment.findPreference(app.getString(R.string.settings_about_ipAddress_prefKey));
        assertNotNull(ip);
        assertEquals("127.0.0.1", String.valueOf(ip.getSummary()));
    }
}
