package com.lorberia.sdk.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;

import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.ThumbnailScaleType;
import com.lorberia.sdk.impl.DriveClient;
import com.lorberia.sdk.impl.WearableSDK;

import drive.StandInDrive;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * The file tasks, run as the files fragment, the transfer screen and the item activities run them,
 * against the stand-in drive.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTasksTest {

    /**
     * A fresh temporary folder per test, removed afterwards, so files a test creates or moves on
     * the card never reach the next test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File card;
    private File phone;
    private StandInDrive drive;
    private WearableSDK sdk;

    @Before
    public void startDrive() throws Exception {
        // The card starts with an empty Photos folder and notes.txt holding the 13 bytes of
        // "shopping list"; the listing and move tests count on exactly these two root entries.
        card = folder.newFolder("card");
        phone = folder.newFolder("phone");
        new File(card, "Photos").mkdir();
        Files.write(new File(card, "notes.txt").toPath(), "shopping list".getBytes());
        drive = StandInDrive.start(card, 0);
        sdk = WearableSDK.getInstance();
        sdk.init(RuntimeEnvironment.getApplication(), 0);
        // The address comes from drive.port() after start, so the test never assumes a fixed port.
        String address = "127.0.0.1:" + drive.port();
        // The identity is fetched from the running drive, so this must follow both
        // StandInDrive.start and sdk.init.
        sdk.setCurrentDevice(new Device(address, DriveClient.getObject(address, "/api/identity")));
    }

    @After
    public void stopDrive() {
        // Cleared before the drive stops, so no test begins with a current device pointing at a
        // stopped drive.
        sdk.setCurrentDevice(null);
        drive.stop();
    }

    /**
     * Polls the condition, idling the main looper each round so callbacks the tasks posted there
     * get run, then sleeps 10 ms to let the tasks' background threads progress.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // Fails the test once 15 seconds have passed rather than letting it hang.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Seeded with the size, so a given size always yields the same bytes, which keeps the
     * byte-for-byte comparisons repeatable.
     */
    private static byte[] randomBytes(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    /** What a handler was told: the callback's name and its arguments. */
    private static final class Outcome {
        /**
         * set writes args before name, and both are volatile, so a reader that sees a non-null
         * name also sees that callback's arguments.
         */
        volatile String name;
        volatile Object[] args;
        /**
         * Progress values in arrival order; tests read the last one as the final byte count.
         */
        final List<Long> progress = new ArrayList<>();

        void set(String name, Object... args) {
            // Every handler callback must arrive on the main looper.
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            this.args = args;
            this.name = name;
        }
    }

    /** ConnectFileBrowsingFragment.getRemoteFileList: the task's entries by name. */
    private Map<String, FileEntry> list(String path) throws InterruptedException {
        // Runs a FileListTask for path and waits for its final callback; returns null on failure,
        // otherwise the entries keyed so that notes.txt and Photos read as their card names.
        Outcome outcome = new Outcome();
        new FileListTask(new IFileListTaskHandler() {
            @Override
            public void fileListSuccessful(List<FileEntry> entries, boolean done) {
                outcome.set("successful", entries);
            }

            @Override
            public void fileListCachedEntries(List<FileEntry> entries, boolean isCurrent) {
                // Cached entries may arrive only before the final callback; any that come after it
                // fail the test.
                assertNull("cached entries come before the fresh ones", outcome.name);
            }

            @Override
            public void fileListFailed(boolean cardError) {
                outcome.set("failed", cardError);
            }
        }, path, true, true).execute(new Device[] { sdk.getCurrentDevice() });
        waitFor(() -> outcome.name != null);
        // A failed listing, such as a missing folder, yields null rather than an empty map.
        if (!outcome.name.equals("successful")) {
            return null;
        }
        Map<String, FileEntry> byName = new HashMap<>();
        @SuppressWarnings("unchecked")
        List<FileEntry> entries = (List<FileEntry>) outcome.args[0];
        for (FileEntry e : entries) {
            byName.put(e.getDisplayName() + e.getExtension(), e);
        }
        return byName;
    }

    private Outcome download(FileEntry item, File target, long length) {
        // Builds the DownloadTask without running it and parks the task in args[0], so the caller
        // can check hasEnoughSpace, execute or cancel it; the handler's set later replaces args
        // with the callback's own arguments.
        Outcome outcome = new Outcome();
        DownloadTask task = new DownloadTask(new IDownloadTaskHandler() {
            @Override
            public void downloadSuccess(String localPath) {
                outcome.set("success", localPath);
            }

            @Override
            public void downloadFailed(String localPath) {
                outcome.set("failed", localPath);
            }

            @Override
            public void downloadUpdate(long bytes) {
                outcome.progress.add(bytes);
            }
        }, target.getAbsolutePath(), item.getFullUrl(false, true), item.getPath(), item.getLastModifiedDate().getTime(), length);
        outcome.args = new Object[] { task };
        return outcome;
    }

    /**
     * A null name picks the four-argument constructor, which keeps the phone file's name;
     * otherwise the five-argument form names the card file. Unlike download, the task starts at
     * once.
     */
    private Outcome upload(File local, String targetDir, String name) {
        Outcome outcome = new Outcome();
        IUploadTaskHandler handler = new IUploadTaskHandler() {
            @Override
            public void uploadSuccess(String path) {
                outcome.set("success", path);
            }

            @Override
            public void uploadFailed(boolean cardError, String path) {
                // Only cardError is kept, so a read-only card shows up as args[0] == true; a full
                // card goes to uploadFailedDiskFull instead.
                outcome.set("failed", cardError);
            }

            @Override
            public void uploadFailedDiskFull(String path) {
                outcome.set("diskFull", path);
            }

            @Override
            public void uploadUpdate(long totalBytesSent) {
                outcome.progress.add(totalBytesSent);
            }
        };
        UploadTask task = name == null ? new UploadTask(handler, local.getAbsolutePath(), targetDir, true)
                : new UploadTask(handler, local.getAbsolutePath(), targetDir, false, name);
        task.execute(sdk.getCurrentDevice());
        return outcome;
    }

    @Test
    public void listsAFolderWithNamesSizesAndTypesAndFailsForAMissingOne() throws Exception {
        Files.write(new File(card, "Photos/beach.jpg").toPath(), randomBytes(1234));

        Map<String, FileEntry> root = list("/");
        // Only Photos and notes.txt; beach.jpg sits inside Photos and must not appear at the root.
        assertEquals(2, root.size());
        assertTrue(root.get("Photos").isDirectory());
        assertEquals("/Photos", root.get("Photos").getPath());
        assertFalse(root.get("notes.txt").isDirectory());
        // The 13 bytes of "shopping list" written in setup.
        assertEquals(13, root.get("notes.txt").getContentLength());

        // the transfer screen lists the root as ""
        assertEquals(root.keySet(), list("").keySet());
        Map<String, FileEntry> photos = list("/Photos");
        assertEquals(1234, photos.get("beach.jpg").getContentLength());
        assertTrue(photos.get("beach.jpg").isImage());
        assertEquals("/Photos/beach.jpg", photos.get("beach.jpg").getPath());

        // A missing folder ends in fileListFailed, which list turns into null.
        assertNull(list("/Missing"));
    }

    @Test
    public void createsRenamesMovesCopiesAndDeletesOnTheDrive() throws Exception {
        Outcome created = new Outcome();
        ICreateDirectoryTaskHandler mkdirHandler = new ICreateDirectoryTaskHandler() {
            @Override
            public void createDirectorySuccessful(String path) {
                created.set("successful", path);
            }

            @Override
            public void createDirectoryFailed(boolean cardError, String path) {
                created.set("failed", cardError);
            }
        };
        new CreateDirectoryTask(mkdirHandler, "/Docs").execute(sdk.getCurrentDevice());
        waitFor(() -> created.name != null);
        assertEquals("/Docs", created.args[0]);
        assertTrue(new File(card, "Docs").isDirectory());
        // Resetting name makes the next waitFor wait for the second task's callback instead of
        // seeing the first.
        created.name = null;
        new CreateDirectoryTask(mkdirHandler, "/Docs").execute(sdk.getCurrentDevice());
        waitFor(() -> created.name != null);
        // Creating a folder that already exists fails with cardError false.
        assertEquals("failed", created.name);
        assertEquals(false, created.args[0]);

        Outcome moved = new Outcome();
        IMoveRenameTaskHandler moveHandler = new IMoveRenameTaskHandler() {
            @Override
            public void moveRenameSuccessful(FileEntry entry, boolean isMove) {
                moved.set("successful", entry, isMove);
            }

            @Override
            public void moveRenameFailed(boolean cardIssue, FileEntry entry, boolean isMove) {
                moved.set("failed", entry, cardIssue);
            }
        };
        FileEntry notes = list("/").get("notes.txt");
        new MoveRenameTask(moveHandler, notes, "todo.txt", false).execute(sdk.getCurrentDevice());
        waitFor(() -> moved.name != null);
        assertEquals("successful", moved.name);
        // The handler gets back the same FileEntry instance it was given, compared by identity.
        assertTrue(moved.args[0] == notes);
        assertTrue(new File(card, "todo.txt").isFile());
        assertFalse(new File(card, "notes.txt").exists());

        moved.name = null;
        // A fresh listing supplies the entry under its new name for the move.
        FileEntry todo = list("/").get("todo.txt");
        // With the true flag the string is a destination folder; the file keeps its name and
        // content and leaves the root.
        new MoveRenameTask(moveHandler, todo, "/Docs/", true).execute(sdk.getCurrentDevice());
        waitFor(() -> moved.name != null);
        assertEquals("successful", moved.name);
        assertEquals("shopping list", Files.readString(new File(card, "Docs/todo.txt").toPath()));
        assertFalse(new File(card, "todo.txt").exists());

        Outcome copied = new Outcome();
        FileEntry docsTodo = list("/Docs").get("todo.txt");
        // A copy into /Photos/ leaves the source in /Docs, as the checks after it show.
        new CopyTask(new ICopyTaskHandler() {
            @Override
            public void copySuccessful(FileEntry item) {
                copied.set("successful", item);
            }

            @Override
            public void copyFailed(boolean cardError, FileEntry item) {
                copied.set("failed", item);
            }
        }, docsTodo, "/Photos/").execute(sdk.getCurrentDevice());
        waitFor(() -> copied.name != null);
        assertEquals("successful", copied.name);
        assertEquals("shopping list", Files.readString(new File(card, "Photos/todo.txt").toPath()));
        assertTrue(new File(card, "Docs/todo.txt").isFile());

        Outcome deleted = new Outcome();
        new DeleteTask(new IDeleteTaskHandler() {
            @Override
            public void deleteSuccessful(FileEntry entry) {
                deleted.set("successful", entry);
            }

            @Override
            public void deleteFailed(boolean cardIssue, FileEntry entry) {
                deleted.set("failed", entry);
            }
        }, list("/").get("Docs"), true).execute(sdk.getCurrentDevice());
        waitFor(() -> deleted.name != null);
        assertEquals("successful", deleted.name);
        assertFalse(new File(card, "Docs").exists());
    }

    @Test
    public void downloadsToThePhoneAndUploadsFromItByteForByteWithProgress() throws Exception {
        // 700,000 random bytes, so progress is reported over a transfer of real length.
        byte[] song = randomBytes(700_000);
        Files.write(new File(card, "Photos/song.mp3").toPath(), song);
        FileEntry item = list("/Photos").get("song.mp3");

        File target = new File(phone, "Music/song.mp3");
        // The expected length comes from the listing, so the task is told the size the drive
        // reports.
        Outcome down = download(item, target, item.getContentLength());
        DownloadTask task = (DownloadTask) down.args[0];
        // The room check runs before execute, as the item activities run it.
        assertTrue(task.hasEnoughSpace());
        task.execute(sdk.getCurrentDevice());
        waitFor(() -> down.name != null);
        assertEquals("success", down.name);
        assertEquals(target.getAbsolutePath(), down.args[0]);
        assertArrayEquals(song, Files.readAllBytes(target.toPath()));
        // The last progress value equals the whole length, 700,000.
        assertEquals(Long.valueOf(song.length), down.progress.get(down.progress.size() - 1));
        // Compared in whole seconds: dividing by 1000 drops milliseconds, so 1400000000123 and
        // 1400000000999 both give 1400000000.
        assertEquals(item.getLastModifiedDate().getTime() / 1000, target.lastModified() / 1000);

        byte[] photo = randomBytes(500_000);
        File local = new File(phone, "photo.jpg");
        Files.write(local.toPath(), photo);
        // The five-argument form stores the file on the card under the given name instead of
        // photo.jpg.
        Outcome up = upload(local, "/Photos/", "2014-05-06 10.00.00.jpg");
        waitFor(() -> up.name != null);
        assertEquals("success", up.name);
        assertArrayEquals(photo, Files.readAllBytes(new File(card, "Photos/2014-05-06 10.00.00.jpg").toPath()));
        assertEquals(Long.valueOf(photo.length), up.progress.get(up.progress.size() - 1));

        // the contacts screen's four-argument form keeps the phone file's name
        Outcome upAgain = upload(local, "/", null);
        waitFor(() -> upAgain.name != null);
        assertEquals("success", upAgain.name);
        assertArrayEquals(photo, Files.readAllBytes(new File(card, "photo.jpg").toPath()));
    }

    @Test
    public void uploadsToAFullOrReadOnlyCardReportWhy() throws Exception {
        File local = new File(phone, "contacts.vcf");
        Files.write(local.toPath(), randomBytes(300_000));

        // A 100,000-byte card cannot take the 300,000-byte file, so the upload must end in
        // uploadFailedDiskFull and leave nothing behind.
        drive.set("cardSize", "100000");
        Outcome full = upload(local, "/", null);
        waitFor(() -> full.name != null);
        assertEquals("diskFull", full.name);
        assertFalse(new File(card, "contacts.vcf").exists());

        // Room is restored (1L << 30 is 1,073,741,824 bytes), so read-only is the only cause; it
        // is reported through uploadFailed with cardError true.
        drive.set("cardSize", Long.toString(1L << 30));
        drive.set("readOnly", "true");
        Outcome readOnly = upload(local, "/", null);
        waitFor(() -> readOnly.name != null);
        assertEquals("failed", readOnly.name);
        assertEquals(true, readOnly.args[0]);
        assertFalse(new File(card, "contacts.vcf").exists());
    }

    @Test
    public void aCancelledDownloadLeavesNoPartialFile() throws Exception {
        // a sparse gigabyte: far longer to send than it takes to cancel
        try (RandomAccessFile big = new RandomAccessFile(new File(card, "movie.mp4"), "rw")) {
            // setLength grows the new file without writing its contents.
            big.setLength(1L << 30);
        }
        FileEntry item = list("/").get("movie.mp4");

        File target = new File(phone, "movie.mp4");
        Outcome down = download(item, target, item.getContentLength());
        DownloadTask task = (DownloadTask) down.args[0];
        task.execute(sdk.getCurrentDevice());
        // Waiting for the first progress update makes the cancel land mid-transfer rather than
        // before it starts.
        waitFor(() -> !down.progress.isEmpty());
        task.cancel(true);
        waitFor(() -> down.name != null);
        assertEquals("failed", down.name);
        assertFalse(target.exists());
        // The phone folder is empty, so neither the target nor any other file the download wrote
        // is left.
        assertEquals(0, phone.list().length);

        // the item activities check the room first
        assertFalse(((DownloadTask) download(item, target, Long.MAX_VALUE / 2).args[0]).hasEnoughSpace());
    }

    /** AbstractConnectBrowsingAdapter.startThumbnailing over a drive folder: 192x192 centre-cropped thumbnails. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void makesThumbnailsOfDriveImages() throws Exception {
        // A solid 800x600 image: any centre crop of it has the same colour, so the centre pixel
        // (96, 96) of the thumbnail must match.
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(new File(card, "Photos/beach.png"))) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Root and Photos entries together: a folder, notes.txt and beach.png, of which only the
        // image gets a thumbnail.
        List<FileEntry> items = new ArrayList<>(list("/").values());
        items.addAll(list("/Photos").values());

        List<FileEntry> loaded = new ArrayList<>();
        // An array so the anonymous handler can flag the end; thumbnailTaskCancelComplete is the
        // callback the test treats as the task's end.
        boolean[] ended = { false };
        DeviceThumbnailTask task = new DeviceThumbnailTask(new IThumbnailHandler() {
            @Override
            public void thumbnailLoaded(FileEntry entry) {
                loaded.add(entry);
            }

            @Override
            public void thumbnailTaskCancelComplete() {
                ended[0] = true;
            }

            @Override
            public Bitmap getDefaultMusicImage() {
                return null;
            }
        }, ThumbnailScaleType.TST_CenterCrop, false, 192, 192);
        task.setEntries(items);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sdk.getCurrentDevice());
        waitFor(() -> ended[0]);

        assertTrue(task.isDone());
        assertEquals(1, loaded.size());
        FileEntry beach = loaded.get(0);
        // The entry reported is the very instance from items, so the thumbnail is stored on the
        // caller's own FileEntry.
        assertTrue(items.get(items.indexOf(beach)) == beach);
        Bitmap thumbnail = beach.getThumbnail(192, 192, ThumbnailScaleType.TST_CenterCrop);
        assertEquals(192, thumbnail.getWidth());
        assertEquals(192, thumbnail.getHeight());
        assertEquals(0xff336699, thumbnail.getPixel(96, 96));
    }
}
