package com.valtalix.connect.ui.devicebrowser;

import static com.valtalix.connect.DriveTestSupport.runUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.valtalix.connect.DriveTestSupport;
import com.valtalix.connect.R;
import com.valtalix.connect.Screens;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.devicebrowser.music.service.MusicService;
import com.valtalix.connect.ui.devicebrowser.music.songs.ConnectMusicSongDetailActivity;
import com.valtalix.connect.ui.devicebrowser.photos.ConnectPhotosViewerActivity;
import com.valtalix.connect.ui.devicebrowser.transfer.ConnectTransferFileTransferActivity;
import com.valtalix.connect.ui.devicebrowser.videos.ConnectVideoViewerActivity;
import com.valtalix.connect.ui.settings.downloads.ConnectMyDownloadsActivity;
import com.valtalix.connect.ui.settings.downloads.ConnectSelectDestinationActivity;
import com.valtalix.connect.ui.widget.ConnectDownloadDialogFragment;
import com.valtalix.connect.ui.widget.ConnectQuestionDialogFragment;
import com.valtalix.connect.ui.widget.ConnectRenameDialogFragment;

import drive.StandInDrive;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The item actions of the viewers' menus (download, share, delete, rename, move, upload) and what each viewer shows after. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ItemActionsTest {

    /**
     * Each test gets a fresh card folder that is deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The drive's a.jpg, b.jpg and c.jpg: pictures of one colour each. */
    private static final int[] COLOURS = { 0xffcc2222, 0xff22cc22, 0xff2222cc };

    /**
     * Tracks the screens a test opened; all of them are closed in the teardown before the drive
     * stops.
     */
    private final Screens screens = new Screens();
    /**
     * b.jpg's bytes as written; downloads, shares and moves are compared with them byte for byte.
     */
    private byte[] photoB;
    private StandInDrive drive;
    private File card;
    private Application app;
    /**
     * The bound music service; run() hands it the intents the app started.
     */
    private MusicService music;

    @Before
    public void start() throws Exception {
        app = DriveTestSupport.returningPhone();
        ConnectUIFactory.setAmazonPhotoPromoShown();
        music = DriveTestSupport.bindMusic(app);
        DriveTestSupport.noRestart(app);
        // Every data source reports a 5000 ms duration and a 10 ms preparation delay, so players
        // prepare even though the media files only hold text.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 10));
        // The phone's storage has room for downloads.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);

        card = folder.newFolder("card");
        // Char arithmetic names the files: i = 0 gives a.jpg, 1 gives b.jpg, 2 gives c.jpg.
        for (int i = 0; i < COLOURS.length; i++) {
            Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            image.eraseColor(COLOURS[i]);
            try (FileOutputStream out = new FileOutputStream(new File(card, (char) ('a' + i) + ".jpg"))) {
                // PNG is lossless, so the centre pixel read back in shown() equals the colour
                // exactly.
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        photoB = Files.readAllBytes(new File(card, "b.jpg").toPath());
        // These files hold only text; playback never decodes them because of the media info
        // provider above.
        for (String name : new String[] {"v1.mp4", "v2.mp4", "s1.mp3", "s2.mp3", "s3.mp3"}) {
            write(new File(card, name), "bytes of " + name);
        }
        // The empty Album folder is the destination for the move and upload tests.
        new File(card, "Album").mkdir();
        // The drive starts only after the card is filled, so it serves all of these files.
        drive = DriveTestSupport.startDrive(card);
    }

    @After
    public void stop() {
        screens.close();
        DriveTestSupport.leave(drive);
    }

    private static File write(File file, String text) throws Exception {
        // Creates missing parent folders, for example the phone's downloads directory on first
        // use.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    /** From the app's start, the browser on the drive's root, the file tapped: the viewer it opens. */
    private <T extends Activity> T open(String name, Class<T> viewer) throws Exception {
        Activity browser = screens.startToBrowser();
        Screens.tap(browser, name);
        // next waits for the viewer's start intent and open builds that activity, so the returned
        // viewer is live.
        return screens.open(screens.next(viewer));
    }

    /** Chooses this entry of the viewer's menu, built and prepared as the action bar does; it must be offered. */
    private static void choose(Activity viewer, int item) {
        // The PopupMenu only supplies an empty Menu. Creating and then preparing it applies the
        // viewer's visibility rules, and an id missing from the menu fails on the null item.
        Menu menu = new PopupMenu(viewer, viewer.getWindow().getDecorView()).getMenu();
        viewer.onCreateOptionsMenu(menu);
        viewer.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(item).isVisible());
        viewer.onOptionsItemSelected(menu.findItem(item));
        // Runs the work the selection posted before the caller looks for a dialog.
        Screens.idle();
    }

    private static DialogFragment dialog(Activity screen, String tag) throws Exception {
        // Waits until the fragment is attached and has created its dialog; both happen after the
        // fragment transaction runs.
        runUntil(() -> screen.getFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) screen.getFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        return (DialogFragment) screen.getFragmentManager().findFragmentByTag(tag);
    }

    private static void press(DialogFragment dialog, int button) {
        dialog.getDialog().findViewById(button).performClick();
        Screens.idle();
    }

    private static String title(Activity viewer) {
        // The viewers show the item's name as the text of the action bar's back button, so this
        // reads the current title.
        return ((Button) viewer.getActionBar().getCustomView().findViewById(R.id.btn_action_bar_back)).getText().toString();
    }

    private static void delete(Activity viewer) throws Exception {
        // The photo viewer's delete id is used for every viewer in these tests; choose asserts
        // that each viewer offers it.
        choose(viewer, R.id.menu_photosViewer_delete);
        press(dialog(viewer, ConnectQuestionDialogFragment.FRAG_TAG), R.id.questionDialog_okButton);
    }

    private static void rename(Activity viewer, String name) throws Exception {
        choose(viewer, R.id.menu_photosViewer_rename);
        DialogFragment ask = dialog(viewer, ConnectRenameDialogFragment.FRAG_TAG);
        ((EditText) ask.getDialog().findViewById(R.id.renameDialog_name)).setText(name);
        press(ask, R.id.renameDialog_okButton);
    }

    @Test
    public void downloadPutsThePhotoInThePhonesPhotosFolder() throws Exception {
        ConnectPhotosViewerActivity viewer = open("b.jpg", ConnectPhotosViewerActivity.class);
        choose(viewer, R.id.menu_photosViewer_download);
        DialogFragment done = dialog(viewer, ConnectDownloadDialogFragment.FRAG_TAG);
        // The completion message is the single-photo text.
        assertEquals(app.getString(R.string.device_download_complete_photo_single),
                ((TextView) done.getDialog().findViewById(R.id.downloadDialog_message)).getText().toString());
        // The download lands under the downloads directory's Photos folder with its original name
        // and bytes.
        assertArrayEquals(photoB, read(new File(ConnectUIFactory.getDownloadsDirectory(), "Photos/b.jpg")));
        press(done, R.id.downloadDialog_viewButton);
        // The downloaded photo opens from My Downloads in the photo viewer.
        Activity downloads = screens.open(screens.next(ConnectMyDownloadsActivity.class));
        Screens.tap(downloads, "Photos");
        Screens.tap(downloads, "b.jpg");
        ConnectPhotosViewerActivity local = screens.open(screens.next(ConnectPhotosViewerActivity.class));
        // b.jpg is the only photo there, so it sits at position 0; runUntil waits until its bitmap
        // has loaded.
        runUntil(() -> shown(local, 0) == COLOURS[1]);
    }

    @Test
    public void shareHandsThePhotoToAnotherAppThroughTheFileProvider() throws Exception {
        // Another app registered for image/jpeg sends gives the share something to target; the
        // send intent inside the chooser names that package.
        ComponentName other = new ComponentName("org.example.gallery", "org.example.gallery.ShareActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("image/jpeg");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, filter);

        ConnectPhotosViewerActivity viewer = open("b.jpg", ConnectPhotosViewerActivity.class);
        choose(viewer, R.id.menu_photosViewer_share);
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // The array carries the result out of the lambda. Once it is set, the short-circuit stops
        // polling, which would otherwise consume further starts.
        runUntil(() -> started[0] != null || (started[0] = shadowOf(app).getNextStartedActivityForResult()) != null);
        Intent chooser = started[0].intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("org.example.gallery", send.getPackage());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.valtalix.connect.fileprovider", stream.getAuthority());
        // Reading the content URI through the resolver returns the drive photo's exact bytes.
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(photoB, in.readAllBytes());
        }
    }

    /** The colour at the middle of the viewer's page for this position. */
    private static int shown(Activity viewer, int position) {
        // Each page of the pager is tagged with its position.
        ImageView page = viewer.findViewById(R.id.photosViewer_viewPager).findViewWithTag(position);
        Bitmap bitmap = page != null && page.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) page.getDrawable()).getBitmap() : null;
        // A missing page or a non-bitmap drawable yields 0. No COLOURS entry is 0, since each has
        // a full alpha byte, so runUntil keeps waiting.
        return bitmap == null ? 0 : bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void deleteRemovesThePhotoFromTheDriveAndShowsTheNext() throws Exception {
        ConnectPhotosViewerActivity viewer = open("b.jpg", ConnectPhotosViewerActivity.class);
        // b.jpg opens at position 1; the test waits until c.jpg has also loaded at position 2
        // before deleting.
        runUntil(() -> shown(viewer, 1) == COLOURS[1] && shown(viewer, 2) == COLOURS[2]);
        delete(viewer);
        runUntil(() -> !new File(card, "b.jpg").exists());
        // After the delete, c.jpg moves up to position 1 and the viewer stays open on it.
        runUntil(() -> "c.jpg".equals(title(viewer)));
        assertEquals(COLOURS[2], shown(viewer, 1));
        assertFalse(viewer.isFinishing());
    }

    @Test
    public void leavingThePhotoViewerWhileItsDeleteRunsEndsCleanly() throws Exception {
        ConnectPhotosViewerActivity viewer = open("b.jpg", ConnectPhotosViewerActivity.class);
        choose(viewer, R.id.menu_photosViewer_delete);
        // Confirmed, and My Downloads opened over the viewer before the drive answers.
        dialog(viewer, ConnectQuestionDialogFragment.FRAG_TAG).getDialog().findViewById(R.id.questionDialog_okButton).performClick();
        screens.open(new Intent(app, ConnectMyDownloadsActivity.class));
        runUntil(() -> !new File(card, "b.jpg").exists());
        // The drive's late answer is then handled while the viewer sits behind My Downloads; the
        // test passes if that raises nothing.
        Screens.idle();
    }

    @Test
    public void renameRenamesThePhotoOnTheDriveAndTitlesItAnew() throws Exception {
        ConnectPhotosViewerActivity viewer = open("b.jpg", ConnectPhotosViewerActivity.class);
        rename(viewer, "beach.jpg");
        // The title follows once the drive's answer reaches the screen.
        runUntil(() -> "beach.jpg".equals(title(viewer)));
        // The rename is checked on the card: the old name is gone and the new file holds the same
        // bytes.
        assertFalse(new File(card, "b.jpg").exists());
        assertArrayEquals(photoB, read(new File(card, "beach.jpg")));
    }

    /** In the destination picker the viewer opened, the drive's Album chosen; the transfer run to its end. */
    private void transferToAlbum() throws Exception {
        Activity destination = screens.open(screens.next(ConnectSelectDestinationActivity.class));
        Screens.tap(destination, "Album");
        destination.findViewById(R.id.ok_button).performClick();
        Activity transfer = screens.open(screens.next(ConnectTransferFileTransferActivity.class));
        // The transfer screen is given window focus by hand before the test waits for its
        // completion dialog.
        transfer.onWindowFocusChanged(true);
        press(dialog(transfer, ConnectDownloadDialogFragment.FRAG_TAG), R.id.downloadDialog_okButton);
    }

    @Test
    public void moveTakesThePhotoIntoTheChosenFolder() throws Exception {
        // Move opens the destination picker handled in transferToAlbum.
        choose(open("b.jpg", ConnectPhotosViewerActivity.class), R.id.menu_photosViewer_move);
        transferToAlbum();
        assertArrayEquals(photoB, read(new File(card, "Album/b.jpg")));
        assertFalse(new File(card, "b.jpg").exists());
        // The transfer's end closes the viewer too: the browser is shown again.
        Activity browser = screens.back();
        assertTrue(browser instanceof ConnectDeviceBrowserActivity);
        GridView grid = browser.findViewById(R.id.grid_file_browser_files_grid);
        // The grid refreshes from the drive: a.jpg is still listed and b.jpg is gone.
        runUntil(() -> Screens.position(grid, "a.jpg") >= 0 && Screens.position(grid, "b.jpg") < 0);
    }

    @Test
    public void deletingTheLastPhotoShowsTheOneBefore() throws Exception {
        // c.jpg is the last photo, so after its delete the viewer shows the one before it and
        // stays open.
        ConnectPhotosViewerActivity viewer = open("c.jpg", ConnectPhotosViewerActivity.class);
        delete(viewer);
        runUntil(() -> "b.jpg".equals(title(viewer)));
        assertFalse(viewer.isFinishing());
    }

    /** A photo of the phone, p.jpg in My Downloads, opened from there. */
    private ConnectPhotosViewerActivity openPhonePhoto() throws Exception {
        // p.jpg holds only text, yet the viewer still opens it from My Downloads.
        write(new File(ConnectUIFactory.getDownloadsDirectory(), "p.jpg"), "phone photo");
        screens.startToBrowser();
        Screens.tap(screens.open(new Intent(app, ConnectMyDownloadsActivity.class)), "p.jpg");
        return screens.open(screens.next(ConnectPhotosViewerActivity.class));
    }

    @Test
    public void uploadTakesAPhotoOfThePhoneToTheChosenFolder() throws Exception {
        choose(openPhonePhoto(), R.id.menu_photosViewer_upload);
        transferToAlbum();
        // The upload copies the phone file's contents into the drive's Album folder.
        assertEquals("phone photo", new String(read(new File(card, "Album/p.jpg")), StandardCharsets.UTF_8));
        // After an upload the screen below is My Downloads, where the photo was opened.
        assertTrue(screens.back() instanceof ConnectMyDownloadsActivity);
    }

    /** Hands what the app started to the music service, as Android does, and lets the player's events come. */
    private void run() {
        DriveTestSupport.deliverToMusic(app, music);
        Screens.idle();
    }

    @Test
    public void deletingThePlayingSongPlaysTheNext() throws Exception {
        ConnectMusicSongDetailActivity player = open("s2.mp3", ConnectMusicSongDetailActivity.class);
        run();
        // Playing paths are relative to the card root, with a leading slash.
        assertEquals("/s2.mp3", music.getNowPlaying().getPath());
        delete(player);
        // Each poll hands on any new start, since after the delete the app starts the next song
        // through the service.
        runUntil(() -> {
            run();
            return "/s3.mp3".equals(music.getNowPlaying().getPath()) && music.isPlaying();
        });
        assertFalse(new File(card, "s2.mp3").exists());
        // The music player's title drops the file extension, so s3.mp3 shows as "s3".
        assertEquals("s3", title(player));
    }

    @Test
    public void renamingThePlayingSongRetitlesThePlayer() throws Exception {
        ConnectMusicSongDetailActivity player = open("s2.mp3", ConnectMusicSongDetailActivity.class);
        run();
        rename(player, "tune.mp3");
        runUntil(() -> "tune".equals(title(player)));
        assertTrue(new File(card, "tune.mp3").exists());
    }

    @Test
    public void renamingTheVideoPlaysItOnUnderItsNewName() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every player created is recorded; the last one is the one the viewer uses now.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ConnectVideoViewerActivity viewer = open("v1.mp4", ConnectVideoViewerActivity.class);
        rename(viewer, "clip.mp4");
        runUntil(() -> "clip.mp4".equals(title(viewer)));
        assertTrue(new File(card, "clip.mp4").exists());
        // After a rename the video replays from the drive's URL for the new name under /card/.
        DataSource renamed = DataSource.toDataSource("http://127.0.0.1:" + drive.port() + "/card/clip.mp4");
        // The newest player must both use the renamed source and have reached STARTED.
        runUntil(() -> renamed.equals(players.get(players.size() - 1).getDataSource())
                && players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED);
    }

    @Test
    public void renamingAPhoneVideoPlaysItOnFromItsNewFile() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        File downloads = ConnectUIFactory.getDownloadsDirectory();
        write(new File(downloads, "v.mp4"), "phone video");
        screens.startToBrowser();
        Screens.tap(screens.open(new Intent(app, ConnectMyDownloadsActivity.class)), "v.mp4");
        ConnectVideoViewerActivity viewer = screens.open(screens.next(ConnectVideoViewerActivity.class));
        rename(viewer, "my clip.mp4");
        // For a phone video the new player reads the renamed local file's path directly, space
        // included.
        assertEquals(DataSource.toDataSource(new File(downloads, "my clip.mp4").getPath()),
                players.get(players.size() - 1).getDataSource());
    }

    @Test
    public void deletingTheVideoClosesThePlayer() throws Exception {
        ConnectVideoViewerActivity viewer = open("v1.mp4", ConnectVideoViewerActivity.class);
        delete(viewer);
        // Unlike the photo viewer, the video viewer closes when its file is deleted.
        runUntil(() -> viewer.isFinishing());
        assertFalse(new File(card, "v1.mp4").exists());
    }

    @Test
    public void onAPhotoOfThePhoneRenameAndDeleteActOnThePhonesFile() throws Exception {
        ConnectPhotosViewerActivity viewer = openPhonePhoto();
        File downloads = ConnectUIFactory.getDownloadsDirectory();
        rename(viewer, "q.jpg");
        // A phone-side rename retitles the viewer at once, without waiting on the drive.
        assertEquals("q.jpg", title(viewer));
        assertEquals("phone photo", new String(read(new File(downloads, "q.jpg")), StandardCharsets.UTF_8));
        delete(viewer);
        assertFalse(new File(downloads, "q.jpg").exists());
        // It was the only photo there: the viewer closes.
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void thePlayerReachedFromItsNotificationDeletesItsOwnSong() throws Exception {
        Activity player = open("s2.mp3", ConnectMusicSongDetailActivity.class);
        // Starts the song, then leaves the player and views b.jpg, so another item was opened
        // after the song.
        run();
        player.onBackPressed();
        Activity browser = screens.back();
        // A photo looked at meanwhile.
        Screens.tap(browser, "b.jpg");
        screens.open(screens.next(ConnectPhotosViewerActivity.class)).onBackPressed();
        screens.back();

        // The service's foreground notification holds a PendingIntent; its saved intent is opened
        // as a tap on the notification would.
        screens.open(shadowOf(shadowOf(music).getLastForegroundNotification().contentIntent).getSavedIntent());
        // That intent goes through the browser before the song's player opens.
        screens.open(screens.next(ConnectDeviceBrowserActivity.class));
        Activity landed = screens.open(screens.next(ConnectMusicSongDetailActivity.class));
        run();
        delete(landed);
        runUntil(() -> !new File(card, "s2.mp3").exists());
        // The delete removed the song the player was reached for, not the photo viewed last.
        assertTrue(new File(card, "b.jpg").exists());
    }
}
