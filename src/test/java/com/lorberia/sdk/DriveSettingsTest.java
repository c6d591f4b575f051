/*
 * Drives the SDK's Device settings calls against a StandInDrive server that serves a temporary
 * card folder, and checks each result twice: once through its callback and once through a fresh
 * settings read from the drive. Each test starts a new drive and points ConnectivityProxy at its
 * loopback port through a system property. It then waits for the device list to settle and makes
 * the first device current; teardown undoes these steps in reverse. Asynchronous callbacks land in
 * small recorders such as Results, one-slot arrays and lists, and waitFor polls them while
 * draining the Robolectric main looper so that callbacks posted there actually run.
 */
package com.lorberia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.HomeNetworkInfo;
import com.lorberia.sdk.data.HomeNetworkSecurityModel;
import com.lorberia.sdk.data.SmartDeviceList;
import com.lorberia.sdk.data.WiFiSecurityModel;
import com.lorberia.sdk.impl.ConnectivityProxy;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.settings.IHomeNetworkAddHandler;
import com.lorberia.sdk.settings.IHomeNetworkChangedHandler;
import com.lorberia.sdk.settings.IHomeNetworkConnectHandler;
import com.lorberia.sdk.settings.IHomeNetworkListHandler;
import com.lorberia.sdk.settings.IHomeNetworkRemoveHandler;
import com.lorberia.sdk.settings.IHomeNetworkScanHandler;
import com.lorberia.sdk.settings.IPowerSaveTimerChangedHandler;
import com.lorberia.sdk.settings.ISSIDChangedHandler;
import com.lorberia.sdk.settings.ISecurityChangedHandler;
import com.lorberia.sdk.settings.ISettingsRefreshHandler;
import com.lorberia.sdk.tasks.FirmwareUpdateTask;
import com.lorberia.sdk.tasks.IFirmwareTaskHandler;
import com.lorberia.sdk.tasks.ILicenseTaskHandler;
import com.lorberia.sdk.tasks.LicenseTask;

import drive.StandInDrive;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The drive-side settings, home networks, firmware update and licence, called as the settings, Internet,
 * About and licence screens call them, read back from the stand-in drive.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveSettingsTest {

    /**
     * Gives each test its own directory, deleted afterwards, so card contents and uploaded
     * firmware never carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Kept so the firmware test can restart a drive on the same files and the licence test can
     * write into them.
     */
    private File card;
    /**
     * Reassigned by the firmware test when it restarts the drive, so stopDrive always stops
     * whichever instance is current.
     */
    private StandInDrive drive;
    /**
     * The discovered drive; every settings call in the tests goes to it.
     */
    private Device device;

    @Before
    public void startDrive() throws Exception {
        card = folder.newFolder("card");
        // The port is read back with drive.port() instead of being fixed here; the firmware test
        // passes that value to restart on the same address.
        drive = StandInDrive.start(card, 0);
        // Gives the drive a known starting name, which renamesTheDrive then changes.
        drive.set("name", "Kitchen Drive");
        // Set before init and discovery so the SDK looks for drives at this drive's loopback
        // address.
        System.setProperty(ConnectivityProxy.DRIVES_PROPERTY, "127.0.0.1:" + drive.port());
        IWearableSDK sdk = WearableSDK.getInstance();
        sdk.init(RuntimeEnvironment.getApplication(), 0);
        // One-slot array because a lambda can only capture effectively final locals; the handler
        // writes the slot and the test thread reads it.
        final SmartDeviceList[] stable = new SmartDeviceList[1];
        IDeviceNotificationHandler handler = list -> {
            // Only a list whose hasChanged() is false is taken as settled; null notifications and
            // lists still changing are ignored.
            if (list != null && !list.hasChanged()) {
                stable[0] = list;
            }
        };
        sdk.getConnectivityProxy().addDeviceListHandler(handler);
        waitFor(() -> stable[0] != null);
        // Removed once a settled list is captured, so later device-list notifications do not reach
        // this handler during the test.
        sdk.getConnectivityProxy().removeDeviceListHandler(handler);
        // The filter accepts every device, and only one drive address is configured, so the first
        // result is this drive.
        device = stable[0].getDeviceResults(false, d -> true).get(0);
        sdk.setCurrentDevice(device);
    }

    @After
    public void stopDrive() {
        // Clears the current device before stopping the drive, and clears the property so the next
        // test does not look for drives at this test's address.
        WearableSDK.getInstance().setCurrentDevice(null);
        drive.stop();
        System.clearProperty(ConnectivityProxy.DRIVES_PROPERTY);
    }

    /**
     * Polls for up to 15000 ms and fails with "timed out" once the deadline passes while the
     * condition is still false. Each pass idles the Robolectric main looper so callbacks posted to
     * the main thread run, then sleeps 20 ms so background work can progress. Without the idle,
     * main-looper callbacks would never run and every wait would time out.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The "Refresh" of AbstractConnectActivity: the drive's settings as it reports them now. */
    private ISettingsManager refresh() throws InterruptedException {
        // Only settingsRefreshed fills the slot; an error leaves it null, so a failed refresh ends
        // the test through the waitFor timeout.
        final ISettingsManager[] fresh = new ISettingsManager[1];
        device.refreshDeviceSettings(new ISettingsRefreshHandler() {
            @Override
            public void settingsRefreshed(Device d, ISettingsManager settings) {
                fresh[0] = settings;
            }

            @Override
            public void settingsRefreshError(Device d, SettingsRefreshErrors code) {
            }
        });
        waitFor(() -> fresh[0] != null);
        return fresh[0];
    }

    /** Records each callback of a change as "name:argument". */
    private static final class Results {
        final List<Object> calls = new ArrayList<>();

        synchronized void add(Object call) {
            calls.add(call);
        }

        /**
         * Waits through waitFor, which also drives the main looper, until an entry exists, then
         * removes the oldest one; each call consumes exactly one callback.
         */
        Object next() throws InterruptedException {
            waitFor(() -> size() > 0);
            synchronized (this) {
                return calls.remove(0);
            }
        }

        synchronized int size() {
            return calls.size();
        }
    }

    /**
     * Success is recorded as a string carrying the new name and the restart flag, and an error as
     * the enum value itself, so a single assertEquals tells them apart.
     */
    private static ISSIDChangedHandler ssidHandler(final Results results) {
        return new ISSIDChangedHandler() {
            @Override
            public void SSIDChanged(Device d, String newSSID, boolean needsRestart) {
                results.add("changed:" + newSSID + ":" + needsRestart);
            }

            @Override
            public void SSIDChangeError(Device d, SSIDChangedErrors code) {
                results.add(code);
            }
        };
    }

    /**
     * Same scheme as ssidHandler: success becomes "changed:<needsRestart>" and an error is stored
     * as its enum value.
     */
    private static ISecurityChangedHandler securityHandler(final Results results) {
        return new ISecurityChangedHandler() {
            @Override
            public void securityChanged(Device d, boolean needsRestart) {
                results.add("changed:" + needsRestart);
            }

            @Override
            public void securityChangeError(Device d, SecurityChangedErrors code) {
                results.add(code);
            }
        };
    }

    @Test
    public void renamesTheDrive() throws Exception {
        // ConnectDeviceNameActivity.saveName
        assertEquals(ISSIDChangedHandler.SSIDValidationResults.WDS_SSID_Okay, device.validateSSID("Office Drive"));
        assertFalse(device.requiresPasswordToChangeSSID());
        Results results = new Results();
        device.changeSSID("Office Drive", ssidHandler(results));
        // The trailing true is needsRestart, which the success callback reports for this rename.
        assertEquals("changed:Office Drive:true", results.next());
        // The refresh shows the drive itself holds the new SSID, not just the callback.
        assertEquals("Office Drive", refresh().getSSID());
    }

    @Test
    public void aSecuredDriveKeepsItsNameWithoutItsPassword() throws Exception {
        // The password is set on the drive directly, so the SDK only sees it after this refresh;
        // requiresPasswordToChangeSSID is checked after it for that reason.
        drive.set("password", "secret123");
        refresh();
        assertTrue(device.requiresPasswordToChangeSSID());
        Results results = new Results();
        // A wrong password gives SCE_BadPassword and the name is not changed; the same Results
        // then takes the retry's callback.
        device.changeSSID("Office Drive", "wrong-password", ssidHandler(results));
        assertEquals(ISSIDChangedHandler.SSIDChangedErrors.SCE_BadPassword, results.next());
        device.changeSSID("Office Drive", "secret123", ssidHandler(results));
        assertEquals("changed:Office Drive:true", results.next());
        assertEquals("Office Drive", refresh().getSSID());
    }

    @Test
    public void badNamesAreRefusedByTheValidation() {
        // A single space is refused as empty rather than as an invalid character.
        assertEquals(ISSIDChangedHandler.SSIDValidationResults.WDS_SSID_Empty, device.validateSSID(" "));
        // 11 three-byte characters: 33 bytes in UTF-8
        assertEquals(ISSIDChangedHandler.SSIDValidationResults.WDS_SSID_TooLong, device.validateSSID("\u20ac".repeat(11)));
        // A newline inside the name is refused as an invalid character.
        assertEquals(ISSIDChangedHandler.SSIDValidationResults.WDS_SSID_InvalidCharacters, device.validateSSID("a\nb"));
    }

    @Test
    public void turnsThePasswordOnAndOff() throws Exception {
        // ConnectDevicePasswordActivity.enableSecurity / disableSecurity
        Results results = new Results();
        // One password switches on both WiFi and home-network security; the refresh below checks
        // both models.
        device.enableAllSecurity("secret123", securityHandler(results));
        assertEquals("changed:true", results.next());
        ISettingsManager settings = refresh();
        assertEquals(WiFiSecurityModel.WFS_WPA2, settings.getSecurity().getWiFiSecurityModel());
        assertEquals(HomeNetworkSecurityModel.SLS_All, settings.getSecurity().getHomeNetworkSecuritySettings());
        // The same password matches the drive's SSID through the security settings, and the SDK
        // keeps it cached for AP mode.
        assertTrue(settings.getSecurity().isHomeNetworkSecurityCorrectForDevice(settings.getSSID(), "secret123"));
        assertTrue(device.hasCachedPasswordForAPMode());

        // Disabling needs no password and resets both models to none.
        device.disableAllSecurity(securityHandler(results));
        assertEquals("changed:true", results.next());
        settings = refresh();
        assertEquals(WiFiSecurityModel.WFS_None, settings.getSecurity().getWiFiSecurityModel());
        assertEquals(HomeNetworkSecurityModel.SLS_None, settings.getSecurity().getHomeNetworkSecuritySettings());
    }

    @Test
    public void aBadPasswordFormatIsRefusedByTheValidation() throws Exception {
        // ConnectDevicePasswordActivity.saveSecurityModel and ConnectDeviceNameActivity.onPasswordDialogSubmit
        assertEquals(ISecurityChangedHandler.SecurityPasswordValidationResults.WDS_PW_TooShort,
                device.validateSecurityPassword("short", WiFiSecurityModel.WFS_WPA2));
        // This overload takes no security model; a password with an accented letter is refused as
        // invalid characters.
        assertEquals(ISecurityChangedHandler.SecurityPasswordValidationResults.WDS_PW_InvalidCharacters,
                device.validateSecurityPassword("caf\u00e9-latte"));
        Results results = new Results();
        // Sending a too-short password without validating first still fails, through the callback
        // as SECE_InvalidPassword, and the refresh shows security is still off.
        device.enableAllSecurity("short", securityHandler(results));
        assertEquals(ISecurityChangedHandler.SecurityChangedErrors.SECE_InvalidPassword, results.next());
        assertEquals(WiFiSecurityModel.WFS_None, refresh().getSecurity().getWiFiSecurityModel());
    }

    @Test
    public void changesThePowerSaveTimeout() throws Exception {
        // ConnectDeviceTimerActivity
        final Results results = new Results();
        // Success records the new value as a boxed Integer, so results.next() compares equal to
        // the int 60 below.
        IPowerSaveTimerChangedHandler handler = new IPowerSaveTimerChangedHandler() {
            @Override
            public void powerSaveTimerChanged(Device d, int newValue) {
                results.add(newValue);
            }

            @Override
            public void powerSaveTimerChangeError(Device d, PowerSaveTimerChangedErrors code) {
                results.add(code);
            }
        };
        device.changePowerSaveTimeout(60, handler);
        assertEquals(60, results.next());
        // The refresh shows the drive stores the accepted timeout.
        assertEquals(60, refresh().getTimeout());
        device.changePowerSaveTimeout(45, handler);
        // 45 is refused with PSTE_InvalidValue through the same handler.
        assertEquals(IPowerSaveTimerChangedHandler.PowerSaveTimerChangedErrors.PSTE_InvalidValue, results.next());
    }

    @Test
    public void aScanListsTheNetworksTheDriveSees() throws Exception {
        // ConnectInternetActivity.startHomeNetworkScan: results on the main thread, repeated until the end
        final List<List<HomeNetworkInfo>> scans = new ArrayList<>();
        // The scan may report several batches until endHomeNetworkScan; only the first is kept and
        // checked.
        device.beginHomeNetworkScan(new IHomeNetworkScanHandler() {
            @Override
            public void homeNetworkScanResults(Device d, List<HomeNetworkInfo> networks) {
                // Every batch must arrive on the main looper, which is why waitFor has to idle it.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                scans.add(networks);
            }

            @Override
            public void homeNetworkScanError(Device d, HomeNetworkScanErrors code) {
            }
        });
        waitFor(() -> scans.size() > 0);
        // The scan is ended before the asserts so no further batches are delivered while the test
        // continues.
        device.endHomeNetworkScan();
        List<HomeNetworkInfo> networks = scans.get(0);
        // The drive's scan gives two networks in this order: a WPA2 network first, then an open
        // one.
        assertEquals(2, networks.size());
        assertEquals("HomeWiFi", networks.get(0).getName());
        assertEquals(WiFiSecurityModel.WFS_WPA2, networks.get(0).getSecurity());
        assertEquals("CoffeeShop", networks.get(1).getName());
        assertEquals(WiFiSecurityModel.WFS_None, networks.get(1).getSecurity());
    }

    /** ConnectInternetActivity.loadHomeNetworks */
    private List<HomeNetworkInfo> savedNetworks() throws InterruptedException {
        final List<List<HomeNetworkInfo>> lists = new ArrayList<>();
        // Like refresh, a list error leaves lists empty, so the wait ends by timeout.
        device.requestHomeNetworkList(new IHomeNetworkListHandler() {
            @Override
            public void homeNetworkListResults(Device d, List<HomeNetworkInfo> networks) {
                // Saved-network lists must also arrive on the main looper.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                lists.add(networks);
            }

            @Override
            public void homeNetworkListError(Device d, HomeNetworkListErrors code) {
            }
        });
        waitFor(() -> lists.size() > 0);
        return lists.get(0);
    }

    @Test
    public void addsConnectsAndRemovesAHomeNetwork() throws Exception {
        // ConnectInternetActivity: enable, add with the password, connect with what the drive saved, then forget
        final Results results = new Results();
        // Home network mode is switched on first; its callback reports enabled as true.
        device.enableHomeNetworkMode(new IHomeNetworkChangedHandler() {
            @Override
            public void homeNetworkChanged(Device d, boolean enabled) {
                results.add(enabled);
            }

            @Override
            public void homeNetworkChangeError(Device d, HomeNetworkChangedErrors code) {
                results.add(code);
            }
        });
        assertEquals(true, results.next());
        // Built by hand with the name and security the scan reports for HomeWiFi, so this test
        // needs no scan.
        HomeNetworkInfo scanned = new HomeNetworkInfo("HomeWiFi", null, -50, false, WiFiSecurityModel.WFS_WPA2);
        IHomeNetworkAddHandler addHandler = new IHomeNetworkAddHandler() {
            @Override
            public void homeNetworkAdded(Device d, HomeNetworkInfo network) {
                results.add(network);
            }

            @Override
            public void homeNetworkAddError(Device d, HomeNetworkAddErrors code) {
                results.add(code);
            }
        };
        // homepass1 is accepted for HomeWiFi; the object returned by the callback equals the one
        // passed and is used for connect and remove.
        device.addHomeNetwork(scanned, "homepass1", addHandler);
        HomeNetworkInfo saved = (HomeNetworkInfo) results.next();
        assertEquals(scanned, saved);
        device.connectToHomeNetwork(saved, new IHomeNetworkConnectHandler() {
            @Override
            public void homeNetworkConnected(Device d) {
                results.add("connected");
            }

            @Override
            public void homeNetworkConnectError(Device d, HomeNetworkConnectErrors code) {
                results.add(code);
            }
        });
        assertEquals("connected", results.next());
        // After connecting, the drive's status names HomeWiFi; contains on the saved list relies
        // on HomeNetworkInfo equality.
        assertEquals("HomeWiFi", refresh().getHomeNetworkStatus().getSSID());
        assertTrue(savedNetworks().contains(scanned));

        device.removeHomeNetwork(saved, new IHomeNetworkRemoveHandler() {
            @Override
            public void homeNetworkRemoved(Device d, HomeNetworkInfo network) {
                results.add("removed:" + network.getName());
            }

            @Override
            public void homeNetworkRemoveError(Device d, HomeNetworkRemoveErrors code) {
                results.add(code);
            }
        });
        assertEquals("removed:HomeWiFi", results.next());
        // Once the network is removed, the status is null rather than an empty status, and the
        // saved list is empty.
        assertNull(refresh().getHomeNetworkStatus());
        assertTrue(savedNetworks().isEmpty());

        // a wrong network password is the drive's refusal
        device.addHomeNetwork(scanned, "wrong-pass", addHandler);
        // The refusal arrives through the same add handler as HNAE_BadPassword.
        assertEquals(IHomeNetworkAddHandler.HomeNetworkAddErrors.HNAE_BadPassword, results.next());
    }

    @Test
    public void addsAHiddenNetwork() throws Exception {
        // ConnectInternetOtherActivity.addHomeNetworkInternal
        final Results results = new Results();
        // A hidden network is added from its name, security and password alone, without a scan
        // result.
        device.addHiddenHomeNetwork("Attic", WiFiSecurityModel.WFS_WPA2, "atticpass", new IHomeNetworkAddHandler() {
            @Override
            public void homeNetworkAdded(Device d, HomeNetworkInfo network) {
                results.add(network.getName() + ":" + network.getSecurity());
            }

            @Override
            public void homeNetworkAddError(Device d, HomeNetworkAddErrors code) {
                results.add(code);
            }
        });
        assertEquals("Attic:WFS_WPA2", results.next());
        // get(0) assumes this network is the first entry in the saved list.
        assertEquals("Attic", savedNetworks().get(0).getName());
    }

    /** AbstractConnectActivity.doFirmwareUpdateInternal and its IFirmwareTaskHandler. */
    private Object uploadFirmware(final List<Long> progress) throws InterruptedException {
        // Returns the first final outcome: "success", "failed:<cardIssue>" or "disk full".
        // Progress reports are not queued in results; they go into the caller's list, and each
        // must report firmwareSize() as the total.
        final Results results = new Results();
        FirmwareUpdateTask task = new FirmwareUpdateTask(device.firmwareSize(), new IFirmwareTaskHandler() {
            @Override
            public void firmwareUpdateSuccess() {
                results.add("success");
            }

            @Override
            public void firmwareUpdateFailed(boolean cardIssue) {
                results.add("failed:" + cardIssue);
            }

            @Override
            public void firmwareUpdateProgress(long bytes, long totalBytes) {
                assertEquals(device.firmwareSize(), totalBytes);
                progress.add(bytes);
            }

            @Override
            public void firmwareUpdateDiskFull() {
                results.add("disk full");
            }
        });
        // The stream is set before execute so the task has the image when it starts.
        task.setFirmwareStream(device.firmwareStream());
        task.execute(device);
        // execute runs asynchronously, so next() waits for the outcome callback.
        return results.next();
    }

    @Test
    public void aFirmwareUploadBecomesTheDrivesVersionAfterARestart() throws Exception {
        // Before the upload, an update is on offer, auto update is off, and the offered version
        // differs from the drive's current version.
        assertFalse(device.hasNewFirmwareSinceLastConnection());
        assertTrue(device.hasFirmwareUpdate());
        assertFalse(device.firmwareSupportsAutoUpdate());
        String version = device.firmwareUpdateVersion();
        assertNotEquals(version, device.getDeviceSettings().getVersionName());

        List<Long> progress = new ArrayList<>();
        assertEquals("success", uploadFirmware(progress));
        // The last progress report equals the full size, so the whole image was sent.
        assertEquals(device.firmwareSize(), (long) progress.get(progress.size() - 1));
        // After the upload the image is waiting and no update is offered any more, but the version
        // only changes once the drive restarts.
        assertTrue(device.hasNewFirmwareWaitingForUpdate());
        assertFalse(device.hasFirmwareUpdate());

        // Restarting on the same port and card lets the SDK reach the same address and the drive
        // find the uploaded image.
        int port = drive.port();
        drive.stop();
        drive = StandInDrive.start(card, port);
        assertEquals(version, refresh().getVersionName());
        assertFalse(device.hasNewFirmwareWaitingForUpdate());
        assertFalse(device.hasFirmwareUpdate());
        // The first read after the restart is true and the second is false, so reading the flag
        // clears it.
        assertTrue(device.hasNewFirmwareSinceLastConnection());
        assertFalse(device.hasNewFirmwareSinceLastConnection());
    }

    @Test
    public void aFirmwareThatDoesNotFitIsDiskFull() throws Exception {
        // With a card size of 100 the image does not fit, and the task ends through
        // firmwareUpdateDiskFull.
        drive.set("cardSize", "100");
        assertEquals("disk full", uploadFirmware(new ArrayList<Long>()));
        // The drive keeps its old version and nothing is left waiting to install.
        assertFalse(refresh().getVersionName().equals(device.firmwareUpdateVersion()));
        assertFalse(device.hasNewFirmwareWaitingForUpdate());
    }

    @Test
    public void acknowledgingTheStoredErrorTellsTheDrive() throws Exception {
        // AbstractConnectActivity.doReportFirmwareError
        drive.set("lastError.description", "watchdog reset");
        // Puts a stored error on the drive; the refresh then reports it as new.
        drive.set("lastError.version", "2.1.0");
        assertTrue(refresh().getLastError().hasNewError());
        // Acknowledges the error through the device's cached settings; the drive clears its
        // new-error flag asynchronously.
        device.getDeviceSettings().getLastError().applyError();
        // A loop of its own rather than waitFor, because each check is a full refresh; it still
        // fails after 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (refresh().getLastError().hasNewError()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        // The description stays readable after acknowledgement; only the new-error flag clears.
        assertEquals("watchdog reset", device.getDeviceSettings().getLastError().getDescription());
    }

    @Test
    public void theLicenceIsTheDrivesTextWithTheApps() throws Exception {
        // ConnectLicenseActivity
        Files.write(new File(card, ".drive/license.txt").toPath(), "Drive licence 2.1\n".getBytes(StandardCharsets.UTF_8));
        // Filled by either callback, and failure writes "failed", so the wait always ends and the
        // text asserts fail if needed.
        final String[] license = new String[1];
        LicenseTask task = new LicenseTask(new ILicenseTaskHandler() {
            @Override
            public void licenseSuccess(String text) {
                license[0] = text;
            }

            @Override
            public void licenseFailed() {
                license[0] = "failed";
            }
        }, "App notices\n");
        task.execute(new Device[] { device });
        waitFor(() -> license[0] != null);
        // The text from the card's .drive/license.txt comes first and the app notices come last.
        assertTrue(license[0].startsWith("Drive licence 2.1\n"));
        assertTrue(license[0].endsWith("App notices\n"));
    }
}
