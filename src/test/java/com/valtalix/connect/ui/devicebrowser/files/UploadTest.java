package com.valtalix.connect.ui.devicebrowser.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.valtalix.connect.ConnectLaunchActivity;
import com.valtalix.connect.DriveTestSupport;
import com.valtalix.connect.R;
import com.valtalix.connect.Screens;
import com.valtalix.connect.ui.devicebrowser.ConnectDeviceBrowserActivity;
import com.valtalix.connect.ui.devicebrowser.files.gallery.ConnectSelectGalleryActivity;
import com.valtalix.connect.ui.devicebrowser.transfer.ConnectTransferFileTransferActivity;
import com.valtalix.connect.ui.settings.downloads.ConnectSelectDestinationActivity;
import com.valtalix.connect.ui.widget.ConnectDownloadDialogFragment;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/** Upload from the phone to the drive: the browser's "+" (gallery tabs and the phone's storage) and files shared into the app. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /**
     * Fresh for each test; the phone and card folders both live under it, so nothing written to
     * them outlasts the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Tracks the activities reached through open, next and back, so stop() can close them in one
     * call.
     */
    private final Screens screens = new Screens();
    private StandInDrive drive;
    private File card;
    private File phone;
    private Application app;

    @Before
    public void start() throws Exception {
        app = DriveTestSupport.returningPhone();
        DriveTestSupport.bindMusic(app);
        DriveTestSupport.noRestart(app);

        // The folder is given to the provider before the provider is set up under the "media"
        // authority, so the gallery's queries read the files the tests write under phone.
        phone = folder.newFolder("phone");
        MediaStoreProvider.setFolder(phone);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        card = folder.newFolder("card");
        // Uploads land in card or its subfolders, which is where uploadTo looks for each file's
        // copy.
        drive = DriveTestSupport.startDrive(card);
    }

    @After
    public void stop() {
        // Screens close before the drive is left, and the provider's static folder is reset to
        // null so it does not carry this test's folder into the next test.
        screens.close();
        DriveTestSupport.leave(drive);
        MediaStoreProvider.setFolder(null);
    }

    private static File write(File file, String text) throws Exception {
        // Missing parent folders are created first, so nested paths such as Movies/clip.mp4 can be
        // written into an empty temporary folder; the same File is returned for later byte
        // comparison.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** A screen's first use shows a coach mark over it; the user taps it away. */
    private static void tapCoachMark() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog that holds the coach-mark view is tapped; with no dialog, or with
        // some other dialog latest, nothing happens, so this may be called on any screen.
        if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.coach_mark_master_view) != null) {
            dialog.findViewById(R.id.coach_mark_master_view).performClick();
            // Idling lets the dismissal finish before the caller reads the screen beneath.
            Screens.idle();
        }
    }

    private Activity destination() throws Exception {
        // next picks up the activity started by the preceding OK click, and the picker's own coach
        // mark is cleared before its buttons are read.
        Activity destination = screens.open(screens.next(ConnectSelectDestinationActivity.class));
        tapCoachMark();
        return destination;
    }

    /** The browser's "+" with the gallery on the given tab (0 photos, 1 videos, 2 music, 3 files). */
    private Activity gallery(Activity browser, int tab) throws Exception {
        browser.findViewById(R.id.uploadBtn).performClick();
        Activity gallery = screens.open(screens.next(ConnectSelectGalleryActivity.class));
        tapCoachMark();
        tab(gallery, tab);
        return gallery;
    }

    /** Chooses the gallery's tab in its action bar's list. */
    private static void tab(Activity gallery, int tab) {
        // The tab list is a Spinner in the action bar's custom view rather than the content view;
        // idling lets the selection take effect before the caller reads the grid.
        Spinner tabs = gallery.getActionBar().getCustomView().findViewById(R.id.selection_spinner);
        tabs.setSelection(tab);
        Screens.idle();
    }

    /** The gallery opened, with these tabs chosen in turn, then the screen turned to landscape. */
    private ActivityController<ConnectSelectGalleryActivity> turnedAfterTabs(int... tabs) throws Exception {
        // Built directly rather than through the browser's button, so the test holds the
        // controller that configurationChange needs.
        ActivityController<ConnectSelectGalleryActivity> gallery = Robolectric.buildActivity(ConnectSelectGalleryActivity.class).setup();
        tapCoachMark();
        for (int tab : tabs) {
            tab(gallery.get(), tab);
        }
        // The current configuration is copied and only its orientation changed, so the change is a
        // rotation and nothing else.
        Configuration turned = new Configuration(gallery.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        gallery.configurationChange(turned);
        return gallery;
    }

    /** The phone's media on the gallery's current tab: taps the rows, OK, then the destination picker. */
    private Activity pickMedia(Activity gallery, int count) throws Exception {
        GridView grid = gallery.findViewById(R.id.grid_gallery_browser_files_grid);
        // The media load finishes after the tab shows, so this waits until the grid holds exactly
        // count rows; rows 0 to count-1 are then clicked, with each position also used as its id.
        DriveTestSupport.runUntil(() -> grid.getAdapter().getCount() == count);
        for (int i = 0; i < count; i++) {
            grid.performItemClick(null, i, i);
        }
        gallery.findViewById(R.id.ok_button).performClick();
        return destination();
    }

    /** From the destination picker's OK to the transfer's end: the files are in the drive's folder, the browser lists them. */
    private void uploadTo(Activity destination, File target, File... files) throws Exception {
        destination.findViewById(R.id.ok_button).performClick();
        Activity transfer = screens.open(screens.next(ConnectTransferFileTransferActivity.class));
        // The transfer screen is told it has window focus, as it would be once shown on a device;
        // the wait then ends when the done dialog's fragment has been added.
        transfer.onWindowFocusChanged(true);
        DriveTestSupport.runUntil(() -> transfer.getFragmentManager().findFragmentByTag(ConnectDownloadDialogFragment.FRAG_TAG) != null);
        // A bar at 100 shows the whole transfer ran, not just that the dialog appeared.
        assertEquals(100, ((ProgressBar) transfer.findViewById(R.id.progress_transfer_file_progress)).getProgress());
        for (File file : files) {
            // Each file must sit directly in target under its own name with identical bytes; the
            // file name serves as the failure message.
            assertArrayEquals(file.getName(), Files.readAllBytes(file.toPath()),
                    Files.readAllBytes(new File(target, file.getName()).toPath()));
        }
        DialogFragment done = (DialogFragment) transfer.getFragmentManager().findFragmentByTag(ConnectDownloadDialogFragment.FRAG_TAG);
        // The done dialog's view button leaves the transfer, and back must land on the browser.
        done.getDialog().findViewById(R.id.downloadDialog_viewButton).performClick();
        Activity shown = screens.back();
        assertTrue(shown instanceof ConnectDeviceBrowserActivity);
        GridView listing = shown.findViewById(R.id.grid_file_browser_files_grid);
        for (File file : files) {
            // Each uploaded name must eventually appear in the browser's grid, showing that the
            // listing reflects the new files.
            DriveTestSupport.runUntil(() -> Screens.position(listing, file.getName()) >= 0);
        }
    }

    /** A real JPEG photo of one colour, as a camera leaves it. */
    private static File photo(File file, int width, int height, int colour) throws Exception {
        file.getParentFile().mkdirs();
        // A solid-colour bitmap is encoded as JPEG at quality 90, so the gallery gets a real image
        // to decode; try-with-resources closes the stream before the file is returned.
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The row shows its photo's thumbnail: the photo decoded and cropped to 200x200. */
    private static boolean thumbnail(GridView grid, int row) {
        Drawable shown = ((ImageView) grid.getChildAt(row).findViewById(R.id.img_files_grid_item_thumb)).getDrawable();
        // True only when the row shows a bitmap exactly 200 wide; a placeholder drawable fails,
        // and so does a bitmap at the photo's own width, such as 240 for the 240x160 photo.
        return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getWidth() == 200;
    }

    /**
     * Native graphics make Bitmap really encode and decode, so thumbnail() measures real decoded
     * bitmaps.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photosChosenInTheGalleryLandOnTheDrive() throws Exception {
        File one = photo(new File(phone, "DCIM/Camera/IMG_0001.jpg"), 200, 200, 0xffcc2222);
        // The second photo is 240x160, so a thumbnail 200 wide shows it was cropped rather than
        // copied at its own size.
        File two = photo(new File(phone, "DCIM/Camera/IMG_0002.jpg"), 240, 160, 0xff2222cc);
        Activity gallery = gallery(screens.startToBrowser(), 0);
        // Each photo's thumbnail shows in its row.
        GridView grid = gallery.findViewById(R.id.grid_gallery_browser_files_grid);
        // Both rows must be laid out and both thumbnails decoded before any row is picked.
        DriveTestSupport.runUntil(() -> grid.getChildCount() == 2 && thumbnail(grid, 0) && thumbnail(grid, 1));
        Activity destination = pickMedia(gallery, 2);
        // With no folder chosen, the picker's OK names the drive itself.
        assertTrue(Screens.showsText(destination.findViewById(R.id.ok_button), "Upload to Flash Drive"));
        uploadTo(destination, card, one, two);
    }

    @Test
    public void theVideosAndMusicTabsUploadTheirFiles() throws Exception {
        File video = write(new File(phone, "Movies/clip.mp4"), "video bytes");
        File song = write(new File(phone, "Music/song.mp3"), "music bytes");
        Activity browser = screens.startToBrowser();
        // Tab 1 holds videos and tab 2 music; the same browser is reused for the second round,
        // after the first upload's back has returned to it.
        uploadTo(pickMedia(gallery(browser, 1), 1), card, video);
        uploadTo(pickMedia(gallery(browser, 2), 1), card, song);
    }

    @Test
    public void filesAndAFolderFromThePhonesStorageLandInTheChosenFolder() throws Exception {
        // The files tab reads the phone's external storage root, not the media folder, so these
        // files are written there.
        File storage = Environment.getExternalStorageDirectory();
        File report = write(new File(storage, "Documents/report.txt"), "report bytes");
        File notes = write(new File(storage, "Documents/Old/notes.txt"), "old notes");
        // Docs exists on the card before the picker opens, so the picker can list it for the test
        // to tap.
        File docs = new File(card, "Docs");
        docs.mkdir();
        Activity gallery = gallery(screens.startToBrowser(), 3);
        GridView roots = gallery.findViewById(R.id.grid_file_browser_files_grid);
        // Row 0 of the roots grid is taken as the storage root here, while a later test finds it
        // by its label.
        roots.performItemClick(null, 0, 0);
        Screens.idle();
        Screens.tap(gallery, "Documents");
        // Tapping a file here selects it rather than opening it, which switches the selection on.
        Screens.tap(gallery, "report.txt");
        // While a selection is on, tapping a folder selects it too.
        Screens.tap(gallery, "Old");
        gallery.findViewById(R.id.ok_button).performClick();

        Activity destination = destination();
        // Tapping Docs makes it the target; notes.txt sits in Old on the phone, yet uploadTo
        // expects it directly at Docs/notes.txt, next to report.txt.
        Screens.tap(destination, "Docs");
        assertTrue(Screens.showsText(destination.findViewById(R.id.ok_button), "Upload to Docs"));
        uploadTo(destination, docs, report, notes);
    }

    @Test
    public void theFilesTabChosenAgainAfterTheScreenTurnsListsThePhonesStorage() throws Exception {
        screens.startToBrowser();
        // Tab 3 is chosen and the screen then turned; choosing tab 3 again must still list the
        // storage roots.
        ActivityController<ConnectSelectGalleryActivity> gallery = turnedAfterTabs(3);
        tab(gallery.get(), 3);
        GridView roots = gallery.get().findViewById(R.id.grid_file_browser_files_grid);
        DriveTestSupport.runUntil(() -> Screens.position(roots, "Internal Storage") >= 0);
        // This hand-built controller is not tracked by screens, so it is torn down here.
        gallery.pause().stop().destroy();
    }

    @Test
    public void afterTheScreenTurnsChoosingAVideoOrAFileStillOffersOK() throws Exception {
        write(new File(phone, "Movies/clip.mp4"), "video bytes");
        write(new File(Environment.getExternalStorageDirectory(), "Documents/report.txt"), "report bytes");
        screens.startToBrowser();
        // Files, then videos, are chosen before the turn, and videos are chosen again afterwards.
        ActivityController<ConnectSelectGalleryActivity> gallery = turnedAfterTabs(3, 1);
        tab(gallery.get(), 1);
        View ok = gallery.get().findViewById(R.id.ok_button);

        GridView videos = gallery.get().findViewById(R.id.grid_gallery_browser_files_grid);
        DriveTestSupport.runUntil(() -> videos.getAdapter().getCount() == 1);
        // The first tap selects the video and shows OK; the same row tapped again deselects it,
        // and OK is hidden with nothing chosen.
        videos.performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, ok.getVisibility());
        videos.performItemClick(null, 0, 0);
        assertEquals(View.GONE, ok.getVisibility());

        tab(gallery.get(), 3);
        GridView roots = gallery.get().findViewById(R.id.grid_file_browser_files_grid);
        DriveTestSupport.runUntil(() -> Screens.position(roots, "Internal Storage") >= 0);
        // The root is opened by its label's position; selecting report.txt after the rotation must
        // bring OK back.
        roots.performItemClick(null, Screens.position(roots, "Internal Storage"), 0);
        Screens.idle();
        Screens.tap(gallery.get(), "Documents");
        Screens.tap(gallery.get(), "report.txt");
        assertEquals(View.VISIBLE, ok.getVisibility());
        gallery.pause().stop().destroy();
    }

    @Test
    public void filesSharedIntoTheAppWithADriveConnectedAreUploaded() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        File one = write(new File(storage, "Download/a.txt"), "shared one");
        File two = write(new File(storage, "Download/b.pdf"), "shared two");
        screens.startToBrowser();
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.fromFile(one));
        uris.add(Uri.fromFile(two));
        screens.open(new Intent(Intent.ACTION_SEND_MULTIPLE).setClass(app, ConnectLaunchActivity.class).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        // With a drive connected, the share leads to the browser and then to the destination
        // picker, from which the files must upload to the card's top folder.
        screens.open(screens.next(ConnectDeviceBrowserActivity.class));
        uploadTo(destination(), card, one, two);
    }
}
