package com.valtalix.connect.ui.settings.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.lorberia.sdk.impl.ConnectivityProxy;
import com.lorberia.sdk.impl.WearableSDK;
import com.valtalix.connect.AbstractConnectActivity;
import com.valtalix.connect.ConnectLaunchActivity;
import com.valtalix.connect.DriveTestSupport;
import com.valtalix.connect.R;
import com.valtalix.connect.Screens;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.devicebrowser.transfer.ConnectTransferFileTransferActivity;
import com.valtalix.connect.ui.widget.ConnectCopyToMyDownloadsDialogFragment;
import com.valtalix.connect.ui.widget.ConnectCreateFolderDialogFragment;
import com.valtalix.connect.ui.widget.ConnectDownloadDialogFragment;

import drive.StandInDrive;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Sharing files into the app without a drive (copied into My Downloads), the My Downloads screen, its drawer badge and its folder. */
@RunWith(RobolectricTestRunner.class)
public class MyDownloadsTest {

    private static final String AUTHORITY = "test.media";
    private Application app;
    private final Screens screens = new Screens();
    private StandInDrive standIn;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A gallery-like provider that answers the DATA column with the path in the URI. */
    public static class PathProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[] {uri.getPath()});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void phone() throws Exception {
        app = DriveTestSupport.grantedApp();
        ConnectUIFactory.setEULAAccepted();
        DriveTestSupport.noRestart(app);
        System.setProperty(ConnectivityProxy.DRIVES_PROPERTY, "");
    }

    /** The activities' shared SDK alias: null on a cold start, set once a screen has passed its permission check. */
    private static void sdkAlias(Object value) throws Exception {
        Field alias = AbstractConnectActivity.class.getDeclaredField("mWearableSdk");
        alias.setAccessible(true);
        alias.set(null, value);
    }

    /** The app started with a stand-in drive over card, up to its browser. */
    private Activity browserOver(File card) throws Exception {
        standIn = DriveTestSupport.startDrive(card);
        ConnectUIFactory.setFirstLaunchComplete();
        ConnectUIFactory.setPrivacyUpdatePopupShown(true);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        DriveTestSupport.bindMusic(app);
        return screens.startToBrowser();
    }

    @After
    public void clear() {
        screens.close();
        if (standIn != null) {
            standIn.stop();
        }
        WearableSDK.getInstance().setCurrentDevice(null);
        System.clearProperty(ConnectivityProxy.DRIVES_PROPERTY);
    }

    private File phoneFile(String name, String text) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Shared");
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int round = 0; round < 200 && !done.getAsBoolean(); round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Shares to the launcher with no drive, answers yes to the copy question, expects My Downloads. */
    private void shareAndCopy(Intent share) throws Exception {
        sdkAlias(null); // cold start: the share is the first screen of the process
        Activity launch = Robolectric.buildActivity(ConnectLaunchActivity.class, share).setup().get();
        DialogFragment ask = (DialogFragment) launch.getFragmentManager()
                .findFragmentByTag(ConnectCopyToMyDownloadsDialogFragment.FRAG_TAG);
        assertNotNull("copy-to-My-Downloads question not shown", ask);
        ask.getDialog().findViewById(R.id.disconnectYesButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ConnectMyDownloadsActivity.class.getName(), next.getComponent().getClassName());
    }

    private static File findIn(File dir, String name) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    File found = findIn(f, name);
                    if (found != null) return found;
                } else if (f.getName().equals(name)) {
                    return f;
                }
            }
        }
        return null;
    }

    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (showsText(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void aSharedFileIsCopiedIntoMyDownloadsOnAColdStart() throws Exception {
        File source = phoneFile("note.txt", "hello downloads");
        shareAndCopy(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(source)));
        File copy = findIn(ConnectUIFactory.getDownloadsDirectory(), "note.txt");
        assertNotNull(copy);
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void severalSharedFilesByFileAndContentUriAreCopied() throws Exception {
        Robolectric.buildContentProvider(PathProvider.class).create(AUTHORITY);
        File first = phoneFile("one.txt", "first file");
        File second = phoneFile("two.txt", "second file");
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.fromFile(first));
        uris.add(new Uri.Builder().scheme("content").authority(AUTHORITY).path(second.getAbsolutePath()).build());
        shareAndCopy(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        File downloads = ConnectUIFactory.getDownloadsDirectory();
        assertArrayEquals("first file".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(findIn(downloads, "one.txt").toPath()));
        assertArrayEquals("second file".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(findIn(downloads, "two.txt").toPath()));
    }

    @Test
    public void myDownloadsListsTheFolderAndAnnouncesTheNewFile() throws Exception {
        File downloads = ConnectUIFactory.getDownloadsDirectory();
        File added = new File(downloads, "fresh.txt");
        Files.write(added.toPath(), "new".getBytes(StandardCharsets.UTF_8));
        WearableSDK.getInstance().init(app, 0);
        // My Downloads is reached from other screens, which have set the alias by then.
        sdkAlias(WearableSDK.getInstance());
        WearableSDK.getInstance().getLocalFileManager().clearNewLocalFiles();
        WearableSDK.getInstance().getLocalFileManager().addNewLocalFile(added);

        Activity screen = Robolectric.buildActivity(ConnectMyDownloadsActivity.class).setup().get();
        View root = screen.getWindow().getDecorView();
        runUntil(() -> showsText(root, "fresh.txt") && showsText(root, "1 new download"));
        assertTrue("file not listed", showsText(root, "fresh.txt"));
        TextView count = screen.findViewById(R.id.fileCountTextView);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fileCountLayout).getVisibility());
        assertTrue(count.getText().toString(), count.getText().toString().contains("1 files"));
        assertTrue("new-download banner not shown", showsText(root, "1 new download"));
    }

    @Test
    public void aDownloadShowsTheDrawerBadgeUntilMyDownloadsIsSeen() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        File card = folder.newFolder("card");
        Files.write(new File(card, "manual.pdf").toPath(), "drive manual".getBytes(StandardCharsets.UTF_8));
        Activity browser = browserOver(card);
        GridView listing = browser.findViewById(R.id.grid_file_browser_files_grid);
        DriveTestSupport.runUntil(() -> Screens.position(listing, "manual.pdf") >= 0);
        // A long press selects the file; Download in the selection's menu.
        listing.setItemChecked(Screens.position(listing, "manual.pdf"), true);
        ActionMode selection = ReflectionHelpers.getField(listing, "mChoiceActionMode");
        selection.getMenu().performIdentifierAction(R.id.menu_deviceBrowser_downloadItems, 0);
        Activity transfer = screens.open(screens.next(ConnectTransferFileTransferActivity.class));
        transfer.onWindowFocusChanged(true);
        DriveTestSupport.runUntil(() -> transfer.getFragmentManager().findFragmentByTag(ConnectDownloadDialogFragment.FRAG_TAG) != null);
        DialogFragment done = (DialogFragment) transfer.getFragmentManager().findFragmentByTag(ConnectDownloadDialogFragment.FRAG_TAG);
        done.getDialog().findViewById(R.id.downloadDialog_okButton).performClick();
        assertArrayEquals("drive manual".getBytes(StandardCharsets.UTF_8),
                Files.readAllBytes(new File(ConnectUIFactory.getDownloadsDirectory(), "manual.pdf").toPath()));

        Activity shown = screens.back();
        assertEquals(View.VISIBLE, shown.findViewById(R.id.navigation_downloads_notification_layout).getVisibility());
        assertEquals("1", ((TextView) shown.findViewById(R.id.navigation_downloads_notification)).getText().toString());
        shown.findViewById(R.id.navigation_downloads).performClick();
        Activity downloads = screens.open(screens.next(ConnectMyDownloadsActivity.class));
        View root = downloads.getWindow().getDecorView();
        DriveTestSupport.runUntil(() -> showsText(root, "manual") && showsText(root, "1 new download"));
        downloads.onBackPressed();
        assertEquals(View.GONE, screens.back().findViewById(R.id.navigation_downloads_notification_layout).getVisibility());
    }

    @Test
    public void anotherDownloadsFolderIsChosenAndShown() throws Exception {
        File saved = new File(Environment.getExternalStorageDirectory(), "Saved");
        saved.mkdirs();
        Files.write(new File(saved, "kept.txt").toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        browserOver(folder.newFolder("card")).findViewById(R.id.navigation_downloads).performClick();
        Activity downloads = screens.open(screens.next(ConnectMyDownloadsActivity.class));
        shadowOf(downloads).clickMenuItem(R.id.menu_myDownloads_selectDirectory);
        Activity choose = screens.open(screens.next(ConnectMyDownloadsSelectDirectoryActivity.class));
        Screens.tap(choose, "Up to " + Environment.getExternalStorageDirectory().getAbsolutePath());
        Screens.tap(choose, "Saved");
        assertTrue(showsText(choose.findViewById(R.id.ok_button), "Save to " + saved.getAbsolutePath()));
        choose.findViewById(R.id.ok_button).performClick();

        assertEquals(downloads, screens.back());
        assertEquals(saved.getAbsolutePath(), ConnectUIFactory.getDownloadsDirectory().getAbsolutePath());
        View root = downloads.getWindow().getDecorView();
        DriveTestSupport.runUntil(() -> showsText(root, "kept"));
    }

    @Test
    public void aFolderCreatedInTheChooserIsTheOneSaved() throws Exception {
        File saved = new File(ConnectUIFactory.getDownloadsDirectory(), "Saved");
        browserOver(folder.newFolder("card")).findViewById(R.id.navigation_downloads).performClick();
        Activity downloads = screens.open(screens.next(ConnectMyDownloadsActivity.class));
        shadowOf(downloads).clickMenuItem(R.id.menu_myDownloads_selectDirectory);
        Activity choose = screens.open(screens.next(ConnectMyDownloadsSelectDirectoryActivity.class));
        shadowOf(choose).clickMenuItem(R.id.menu_myDownloads_saveDirectory);
        DialogFragment ask = (DialogFragment) choose.getFragmentManager().findFragmentByTag(ConnectCreateFolderDialogFragment.FRAG_TAG);
        ((EditText) ask.getDialog().findViewById(R.id.createFolderDialog_folder)).setText("Saved");
        ask.getDialog().findViewById(R.id.createFolderDialog_okButton).performClick();
        Screens.idle();
        assertTrue(showsText(choose.findViewById(R.id.ok_button), "Save to " + saved.getAbsolutePath()));
        choose.findViewById(R.id.ok_button).performClick();
        assertEquals(saved.getAbsolutePath(), ConnectUIFactory.getDownloadsDirectory().getAbsolutePath());
    }
}
