package com.valtalix.connect;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorberia.sdk.IDeviceConnectionCompleteHandler;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.impl.DriveClient;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the screen tests share: waiting on the app, and a drive connected as the pickers connect it. */
public final class DriveTestSupport {

    private DriveTestSupport() {
    }

    /** Runs the main looper and the drive's real threads until done; counted in rounds, as Robolectric's clock moves with the looper. */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int round = 0; round < 300 && !done.getAsBoolean(); round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The drive at this address with its session open over the home network. */
    public static Device connect(String address) throws Exception {
        Device device = new Device(address, DriveClient.getObject(address, "/api/identity"));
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
        runUntil(() -> done[0]);
        return device;
    }
}
