package com.lorberia.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.lorberia.sdk.data.AutoBackupState;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.LocalizedStrings;
import com.lorberia.sdk.impl.DriveClient;
import com.lorberia.sdk.impl.WearableSDK;
import com.valtalix.stubs.MediaStoreProvider;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** The gallery backup, called as ConnectDeviceBackupActivity and PowerConnectionReceiver call it. */
@RunWith(RobolectricTestRunner.class)
public class AutoBackupTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInDrive drive;
    private File card;
    private File camera;
    private IAutoBackupManager mgr;
    private int completions;

    @Before
    public void setUp() throws Exception {
        card = folder.newFolder("card");
        File phone = folder.newFolder("phone");
        camera = new File(phone, "DCIM/Camera");
        camera.mkdirs();
        // Two photos and one video totalling 3000 + 5000 + 70000 = 78000 bytes, the size the first
        // test expects; the mp3 outside the camera folder checks that other media is skipped.
        write(new File(camera, "IMG_0001.jpg"), 3000);
        write(new File(camera, "IMG_0002.png"), 5000);
        write(new File(camera, "VID_0001.mp4"), 70000);
        write(new File(phone, "Music/song.mp3"), 4000);
        MediaStoreProvider.setFolder(phone);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");

        drive = StandInDrive.start(card, 0);
        WearableSDK.getInstance().init(RuntimeEnvironment.getApplication(), 0);
        String address = "127.0.0.1:" + drive.port();
        Device device = new Device(address, DriveClient.getObject(address, "/api/identity"));
        WearableSDK.getInstance().setCurrentDevice(device);
        mgr = WearableSDK.getInstance().getCurrentDevice().getAutoBackupManager();
        // AbstractConnectActivity.onStart
        mgr.addCompletionHandler(success -> completions++);
    }

    @After
    public void tearDown() {
        // Clearing the current device, stopping the drive and unsetting the store folder keep the
        // SDK singleton and the static stub from carrying state into the next test.
        WearableSDK.getInstance().setCurrentDevice(null);
        drive.stop();
        MediaStoreProvider.setFolder(null);
    }

    private static void write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // The byte values depend on both the index and the file size, so files of different
            // sizes differ and a shifted or truncated copy fails the byte comparison.
            bytes[i] = (byte) (i * 31 + size);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass runs everything queued on the main looper before checking again, since
            // answers arrive there; the test fails after 20 seconds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Runs one per-operation call and waits for its answer on the main thread. */
    private boolean call(java.util.function.Consumer<IAutoBackupCompleteHandler> operation) throws InterruptedException {
        // The one-slot array stays null until the handler answers, which is what waitFor watches
        // for.
        final Boolean[] result = new Boolean[1];
        operation.accept(success -> {
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            result[0] = success;
        });
        waitFor(() -> result[0] != null);
        return result[0];
    }

    /** ConnectDeviceBackupActivity.onCreate sets the target; the settings switch sets the options, then enables. */
    private void enable(boolean photos, boolean videos) throws InterruptedException {
        assertTrue(call(h -> mgr.updateTargetPath("/Backup", "Videos", "Photos", h)));
        assertTrue(call(h -> mgr.updateBackupOptions(photos, videos, h)));
        assertTrue(call(h -> mgr.enableAutoBackup(mgr.getTargetPath(), "Videos", "Photos", h)));
        assertTrue(mgr.isAutoSyncEnabled());
    }

    /** ConnectDeviceBackupActivity.doBackup, then waiting for the run's completion. */
    private void backUpNow() throws InterruptedException {
        // Comparing with the count taken before the start ignores completions from earlier runs.
        int before = completions;
        mgr.startBackupOnce();
        waitFor(() -> completions > before);
        assertEquals(AutoBackupState.ABS_Complete, mgr.getBackupState());
    }

    @Test
    public void copiesNewPhotosAndVideosOnceIntoTheirFolders() throws Exception {
        // AbstractConnectActivity.setLocalizedStringsToSDK
        WearableSDK.getInstance().setLocalizedString(LocalizedStrings.LS_Backup_CompleteState, "Backup complete");
        enable(true, true);
        backUpNow();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Backup complete", shadowOf(shown).getContentText());

        File photos = new File(card, "Backup/Photos");
        File videos = new File(card, "Backup/Videos");
        assertArrayEquals(Files.readAllBytes(new File(camera, "IMG_0001.jpg").toPath()),
                Files.readAllBytes(new File(photos, "IMG_0001.jpg").toPath()));
        assertTrue(new File(photos, "IMG_0002.png").isFile());
        assertEquals(70000, new File(videos, "VID_0001.mp4").length());
        assertFalse(new File(photos, "song.mp3").exists());
        // The counts and the 78000 byte size cover only the two photos and the video; the mp3 is
        // neither counted nor copied.
        assertEquals(2, mgr.getLastCompletedPhotos());
        assertEquals(1, mgr.getLastCompletedVideos());
        assertEquals(78000, mgr.getLastCompletedSize());
        assertEquals(3, mgr.getTotalItems());

        // PowerConnectionReceiver.startBackup, on a charging phone: nothing new to copy.
        long copied = new File(photos, "IMG_0001.jpg").lastModified();
        int before = completions;
        // Mirrors the charging receiver's guard: a new run starts only when none is running,
        // paused or pausing; here the first run is complete, so startBackup is called.
        switch (mgr.getBackupState()) {
            case ABS_Running:
            case ABS_Paused:
            case ABS_Pausing:
                break;
            default:
                mgr.startBackup();
        }
        waitFor(() -> completions > before);
        // A second run over the same files finds no new items, and the unchanged modification time
        // shows the copied photo was not written again.
        assertEquals(0, mgr.getTotalItems());
        assertEquals(0, mgr.getLastCompletedPhotos() + mgr.getLastCompletedVideos());
        assertEquals(copied, new File(photos, "IMG_0001.jpg").lastModified());
    }

    @Test
    public void leavesVideosOutWhenTheyAreOff() throws Exception {
        enable(true, false);
        backUpNow();
        assertEquals(2, new File(card, "Backup/Photos").list().length);
        assertFalse(new File(card, "Backup/Videos/VID_0001.mp4").exists());
        assertEquals(0, mgr.getLastCompletedVideos());
    }

    @Test
    public void stopMidRunLeavesTheBackupStopped() throws Exception {
        try (RandomAccessFile big = new RandomAccessFile(new File(camera, "VID_0002.mp4"), "rw")) {
            // setLength makes a 200 MiB (209715200 byte) file without writing its contents, large
            // enough that the run is still copying when stop arrives.
            big.setLength(200L << 20);
        }
        enable(false, true);
        mgr.startBackupOnce();
        long end = System.currentTimeMillis() + 20000;
        // This loop sleeps without idling the main looper, so the running state must be set off
        // the main thread.
        while (mgr.getBackupState() != AutoBackupState.ABS_Running) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(1);
        }
        // The OK button while it reads "cancel": ConnectDeviceBackupActivity stops with a handler of null; the
        // battery receivers pass one.
        assertTrue(call(h -> mgr.stopBackup(h)));
        // A stopped run fires no completion handler and records no completion time, and any
        // partial copy is shorter than the source.
        assertEquals(AutoBackupState.ABS_Stopped, mgr.getBackupState());
        assertEquals(0, completions);
        assertNull(mgr.getLastCompletedTime());
        File copy = new File(card, "Backup/Videos/VID_0002.mp4");
        assertTrue(!copy.exists() || copy.length() < (200L << 20));
    }

    /** A media store that refuses the query, as without the storage permission. */
    public static class RefusingStore extends MediaStoreProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            throw new SecurityException("no storage permission");
        }
    }

    @Test
    public void aRefusedMediaQueryEndsTheRunAndTheNextOneStarts() throws Exception {
        enable(true, true);
        Robolectric.setupContentProvider(RefusingStore.class, "media");
        mgr.startBackupOnce();
        // The SecurityException from the refusing store must end the run in ABS_Error rather than
        // leave it hanging; restoring the stub then lets the next run complete and copy the video.
        waitFor(() -> mgr.getBackupState() == AutoBackupState.ABS_Error);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        backUpNow();
        assertTrue(new File(card, "Backup/Videos/VID_0001.mp4").isFile());
    }
}
