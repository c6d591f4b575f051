package com.lorberia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.SmartDeviceList;
import com.lorberia.sdk.impl.ConnectivityProxy;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.settings.IDeviceMonitorHandler;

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
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Discovery, connection and monitoring, called as ConnectLaunchActivity and the device pickers call them. */
@RunWith(RobolectricTestRunner.class)
public class DriveConnectionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInDrive drive;
    private IWearableSDK sdk;

    /** What ConnectLaunchActivity and the pickers accept. */
    private static final IDeviceFilter FILTER = new IDeviceFilter() {
        @Override
        public boolean allowDevice(Device device) {
            return device.isWFDV2Device() || device.isWMDDevice();
        }
    };

    @Before
    public void startDrive() throws Exception {
        File card = folder.newFolder("card");
        // A 4096 byte file on the card gives a known used-space figure for the settings test.
        try (FileOutputStream out = new FileOutputStream(new File(card, "song.mp3"))) {
            out.write(new byte[4096]);
        }
        drive = StandInDrive.start(card, 0);
        drive.set("name", "Kitchen Drive");
        // Set before init and cleared in stopDrive, so each test's proxy sees only its own drive's
        // port.
        System.setProperty(ConnectivityProxy.DRIVES_PROPERTY, "127.0.0.1:" + drive.port());
        sdk = WearableSDK.getInstance();
        sdk.init(RuntimeEnvironment.getApplication(), 0);
    }

    @After
    public void stopDrive() {
        sdk.setCurrentDevice(null);
        drive.stop();
        System.clearProperty(ConnectivityProxy.DRIVES_PROPERTY);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private Device discover() throws InterruptedException {
        final SmartDeviceList[] stable = new SmartDeviceList[1];
        IDeviceNotificationHandler handler = new IDeviceNotificationHandler() {
            @Override
            public void deviceListChanged(SmartDeviceList list) {
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                // Null lists and lists still reporting changes are skipped; the first list
                // reporting no change is kept, and the handler is removed once one is seen.
                if (list != null && !list.hasChanged()) {
                    stable[0] = list;
                }
            }
        };
        sdk.getConnectivityProxy().addDeviceListHandler(handler);
        waitFor(() -> stable[0] != null);
        sdk.getConnectivityProxy().removeDeviceListHandler(handler);
        List<Device> devices = stable[0].getDeviceResults(false, FILTER);
        assertEquals(1, devices.size());
        return devices.get(0);
    }

    /** AbstractConnectDevicePickerActivity.makeApConnectionToCurrentDevice, then its connectionStatusChanged. */
    private boolean[] joinAccessPoint(Device device, String password) throws InterruptedException {
        final BlockingQueue<boolean[]> statuses = new LinkedBlockingQueue<>();
        // Each status is queued as connected, timeout and authError, in that order, which the
        // tests read by index.
        IConnectionNotificationHandler handler = (connected, timeout, authError) ->
                statuses.add(new boolean[] { connected, timeout, authError });
        // The handler is registered before connect, so the first status cannot be missed.
        sdk.getConnectivityProxy().addHandler(handler);
        sdk.setCurrentDevice(device);
        device.saveCachedPasswordForAPMode(password);
        device.setRevertWiFiOnDisconnect();
        sdk.getConnectivityProxy().selectDevice(device, password);
        sdk.getConnectivityProxy().connect(true);
        // Waits up to 15 seconds for the first status and returns null if none arrives.
        boolean[] status = statuses.poll(15, TimeUnit.SECONDS);
        sdk.getConnectivityProxy().removeHandler(handler);
        return status;
    }

    @Test
    public void discoversTheDriveAndListsItByName() throws Exception {
        Device device = discover();
        assertEquals("Kitchen Drive", device.getName());
        assertNotNull(device.getDeviceSettings());
    }

    @Test
    public void connectsWithTheRightPasswordAndReadsTheDrivesSettings() throws Exception {
        drive.set("password", "secret123");
        drive.set("battery", "0.5");
        Device device = discover();
        assertTrue(device.isAPSecure());

        boolean[] status = joinAccessPoint(device, "secret123");
        assertTrue(status[0]);
        assertTrue(sdk.getConnectivityProxy().isConnectedToDevice(device.getMAC()));

        final String[] result = new String[1];
        device.connect(false, new IDeviceConnectionCompleteHandler() {
            @Override
            public void connectionSuccess() {
                result[0] = "success";
            }

            @Override
            public void connectionFailed() {
                result[0] = "failed";
            }
        });
        // The connection handler may run on the main looper, so waitFor idles it until one of the
        // two answers is recorded.
        waitFor(() -> result[0] != null);
        assertEquals("success", result[0]);
        assertTrue(device.isConnected());
        ISettingsManager settings = sdk.getCurrentDevice().getDeviceSettings();
        assertEquals("Kitchen Drive", settings.getSSID());
        // The drive's battery value 0.5 comes back as 0.5; used space is the 4096 byte file, and
        // free space is total minus 4096 on both the card and the device.
        assertEquals(0.5f, settings.getBattery().batteryAsPercent(), 0.001f);
        assertEquals(4096, settings.getCard(0).getUsed());
        assertEquals(settings.getCard(0).getTotal() - 4096, settings.getCard(0).getFree());
        assertEquals(settings.getCard(0).getFree(), device.getFreeSpace());
        assertNotNull(settings.getVersionName());
        // The drive has a single card, so index 1 gives null.
        assertNull(settings.getCard(1));
    }

    @Test
    public void aWrongPasswordIsAnAuthError() throws Exception {
        drive.set("password", "secret123");
        Device device = discover();
        boolean[] status = joinAccessPoint(device, "wrong-password");
        // A wrong password reports not connected, no timeout and an authentication error.
        assertFalse(status[0]);
        assertFalse(status[1]);
        assertTrue(status[2]);
        assertFalse(sdk.getConnectivityProxy().isConnectedToDevice(device.getMAC()));
    }

    @Test
    public void monitoringReportsNoSettingsOnceTheDriveStops() throws Exception {
        Device device = discover();
        final BlockingQueue<Object> reports = new LinkedBlockingQueue<>();
        device.beginDeviceMonitoring(new IDeviceMonitorHandler() {
            @Override
            public void deviceStateChanged(Device d, ISettingsManager settings) {
                reports.add(settings == null ? "none" : settings);
            }
        });
        // The first report, within 10 seconds, carries settings while the drive is up.
        assertTrue(reports.poll(10, TimeUnit.SECONDS) instanceof ISettingsManager);
        drive.stop();
        Object report;
        do {
            report = reports.poll(10, TimeUnit.SECONDS);
            assertNotNull(report);
        } while (report != "none");
        device.endDeviceMonitoring();
    }
}
