/*
 * Tests casting from the drive's video and photo viewers to two receivers named through system
 * properties: one reached through the Fling controller API, one through VideoCastManager. The
 * setup writes four small files to a drive card, makes that drive current, and registers the
 * video's 60-second length with the media shadows. The helpers follow the user's path: viewer,
 * then cast button, then a row in CastHomeActivity, then VideoCastActivity. Each test then reads
 * the receiver's own state to check what it holds. Cast state lives in static fields of CastHelper
 * and of the activities, so stop() resets them after every test, and each test assumes it starts
 * from that reset state.
 */
package com.valtalix.connect.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amazon.whisperplay.fling.media.controller.DiscoveryController;
import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;
import com.amazon.whisperplay.fling.media.service.MediaPlayerInfo;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus.MediaState;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;
import com.valtalix.connect.DriveTestSupport;
import com.valtalix.connect.R;
import com.valtalix.connect.ui.devicebrowser.ConnectDeviceBrowserActivity;
import com.valtalix.connect.ui.devicebrowser.files.ConnectDeviceBrowserFilesFragment;
import com.valtalix.connect.ui.devicebrowser.files.FileEntryCollection;
import com.valtalix.connect.ui.devicebrowser.music.songs.ConnectMusicSongDetailActivity;
import com.valtalix.connect.ui.devicebrowser.photos.ConnectPhotosViewerActivity;
import com.valtalix.connect.ui.devicebrowser.photos.slideshow.ConnectPhotoSlideShowActivity;
import com.valtalix.connect.ui.devicebrowser.videos.ConnectVideoViewerActivity;
import com.valtalix.connect.ui.devicebrowser.videos.VideoCastActivity;
import com.valtalix.connect.ui.widget.AmazonTVDialogFragment;
import com.valtalix.connect.ui.widget.ConnectBadFoldernameDialogFragment;
import com.valtalix.connect.ui.widget.ConnectStopCastingDialogFragment;
import com.valtalix.connect.ui.widget.video.VideoView;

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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

/**
 * Casting a drive's photos and videos to the stand-in TVs: one Fling receiver and one Chromecast, named in the
 * settings as the start's --fling and --cast options name them.
 */
@RunWith(RobolectricTestRunner.class)
public class CastTest {

    /**
     * These strings must match the receiver properties set in the setup, because pickTv finds its
     * row by exact name.
     */
    private static final String FLING_TV = "FireTV";
    private static final String CAST_TV = "LivingRoom";
    /**
     * The video's length in milliseconds. The casting screen's seek bar is expected to reach
     * exactly this maximum.
     */
    private static final long LENGTH_MS = 60000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private StandInDrive drive;
    private Device device;

    @Before
    public void driveAndTvs() throws Exception {
        app = DriveTestSupport.returningPhone();
        DriveTestSupport.noRestart(app);
        DriveTestSupport.bindMusic(app);
        File card = folder.newFolder("card");
        for (String name : new String[] {"clip.mp4", "photo.jpg", "photo2.jpg", "song.mp3"}) {
            // Each file holds four placeholder bytes; the length the tests check comes from the
            // shadow registrations below, not from the files.
            Files.write(new File(card, name).toPath(), new byte[] {1, 2, 3, 4});
        }
        drive = DriveTestSupport.startDrive(card);
        // device has to be set before drivePath is called, because drivePath builds URLs from its
        // address.
        device = DriveTestSupport.makeCurrent(drive);
        // The video's length, as the phone's player and the TVs read it from the stream.
        String video = drivePath("/clip.mp4").getFullUrl(false, true);
        // Both registrations are keyed by the same full URL the players load, so a different form
        // of the URL would get no length. The MediaInfo has a 60000 ms duration and no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo((int) LENGTH_MS, 0));
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + LENGTH_MS);
        // These are the receivers the app can discover. Tests that want no TV clear them before
        // opening a viewer.
        System.setProperty("connect.fling.receivers", FLING_TV);
        System.setProperty("connect.cast.receivers", CAST_TV);
    }

    @After
    public void stop() {
        // The position timer is a static field, so it would keep running into the next test unless
        // cancelled here.
        if (VideoCastActivity.mCurrentPositionTimer != null) {
            VideoCastActivity.mCurrentPositionTimer.cancel();
        }
        if (CastHelper.mCastManager != null) {
            // Disconnects before the fields below are cleared, while the manager reference is
            // still reachable.
            CastHelper.mCastManager.disconnect();
        }
        // The cast state is the process's, as on a phone; each test starts as a new process would.
        CastHelper.mDeviceList.clear();
        CastHelper.mCurrentDevice = null;
        CastHelper.mDeviceSelected = null;
        CastHelper.isCastingInProgress = false;
        CastHelper.backToLsView = false;
        CastHelper.mAmazonTvAlertShown.set(false);
        DriveTestSupport.leave(drive);
        System.clearProperty("connect.fling.receivers");
        System.clearProperty("connect.cast.receivers");
    }

    private FileEntry drivePath(String path) {
        // Builds an entry without any listing: the content type comes from the path's extension
        // and the URL from the current device's address.
        FileEntry entry = new FileEntry();
        entry.setContentType(FileEntry.getMimeType(path));
        entry.setFullUrl(device.getAddress(), path, false, false);
        return entry;
    }

    private static FileEntryCollection collection(FileEntry... entries) {
        ArrayList<FileEntry> files = new ArrayList<>();
        for (FileEntry entry : entries) {
            files.add(entry);
        }
        // Wraps the entries in a collection with an empty name, the shape the viewers' static
        // fields take.
        return new FileEntryCollection("", files);
    }

    private Intent nextStarted() {
        // Removes the intent it returns. Tests clear the queue first so the intent read here is
        // the one their own click caused.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("no screen started", next);
        return next;
    }

    /** The video viewer on the drive's video, as the file browser opens it. */
    private Activity openVideo() throws Exception {
        // The viewer reads its list from a static field, so the field is set before the build, and
        // INDEX 0 opens the first entry.
        ConnectVideoViewerActivity.videos = collection(drivePath("/clip.mp4"));
        Activity viewer = Robolectric.buildActivity(ConnectVideoViewerActivity.class,
                new Intent(app, ConnectVideoViewerActivity.class).putExtra(ConnectVideoViewerActivity.INDEX, 0)).setup().get();
        // Half a second of looper time lets the viewer start loading the video before the test
        // goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return viewer;
    }

    /** Presses the viewer's cast button and picks the TV in CastHomeActivity, which lists both TVs. */
    private void pickTv(Activity viewer, String tv) throws Exception {
        View button = viewer.findViewById(R.id.devices_available);
        // The cast button becomes visible only once receivers are found, so the click waits for
        // it.
        DriveTestSupport.runUntil(() -> button.getVisibility() == View.VISIBLE);
        // Clears earlier intents so that nextStarted() returns the intent for CastHomeActivity.
        shadowOf(app).clearNextStartedActivities();
        button.performClick();
        CastHomeActivity home = Robolectric.buildActivity(CastHomeActivity.class, nextStarted()).setup().get();
        ListView rows = home.getListView();
        ArrayList<Object> names = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            names.add(rows.getItemAtPosition(i));
        }
        // The row list is the assertion message, so a failure shows which TVs were actually
        // listed.
        assertTrue(names.toString(), names.contains(FLING_TV) && names.contains(CAST_TV));
        int row = names.indexOf(tv);
        // The row's position is also passed as its id, as the list's item listener would receive
        // from a tap.
        rows.performItemClick(null, row, row);
    }

    /** The casting screen as the video viewer's cast button leads to it, once the TV plays. */
    private ActivityController<VideoCastActivity> castVideoTo(String tv) throws Exception {
        pickTv(openVideo(), tv);
        Intent play = nextStarted();
        assertEquals(VideoCastActivity.class.getName(), play.getComponent().getClassName());
        // The controller is returned instead of the activity so that a test can later pause, stop
        // and destroy the screen.
        ActivityController<VideoCastActivity> screen = Robolectric.buildActivity(VideoCastActivity.class, play).setup();
        // The app marks casting in progress once playback starts on the TV, so tests begin only
        // after that point.
        DriveTestSupport.runUntil(() -> CastHelper.isCastingInProgress);
        return screen;
    }

    /** The Fling receiver itself, as discovery reports it. */
    private RemoteMediaPlayer flingTv() throws Exception {
        final RemoteMediaPlayer[] found = new RemoteMediaPlayer[1];
        // A separate discovery on the player id string. found[0] keeps the last player reported,
        // and loss and failure reports are ignored.
        new DiscoveryController(app).start("amzn.thin.pl", new DiscoveryController.IDiscoveryListener() {
            @Override
            public void playerDiscovered(RemoteMediaPlayer player) {
                found[0] = player;
            }

            @Override
            public void playerLost(RemoteMediaPlayer player) {
            }

            @Override
            public void discoveryFailure() {
            }
        });
        DriveTestSupport.runUntil(() -> found[0] != null);
        return found[0];
    }

    /** What the app's own code waits on, read from a TV without the checked exceptions. */
    private interface Reading<V> {
        V get() throws Exception;
    }

    /**
     * Checked exceptions become an AssertionError that carries the cause, so these reads can be
     * used inside lambdas and runUntil conditions.
     */
    private static <V> V read(Reading<V> reading) {
        try {
            return reading.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String source(RemoteMediaPlayer tv) {
        MediaPlayerInfo info = read(() -> tv.getMediaInfo().get());
        // No media info reads as a null source, which the tests use to check that the TV has let
        // go of the video.
        return info == null ? null : info.getSource();
    }

    private static MediaState state(RemoteMediaPlayer tv) {
        return read(() -> tv.getStatus().get().getState());
    }

    /** Moves the casting screen's seek bar as a user's drag ends. */
    private static void seek(VideoCastActivity screen, int position) throws Exception {
        SeekBar bar = screen.findViewById(R.id.seekBar);
        // Waits until the bar's maximum equals the length, so the new progress is not clamped to
        // an earlier, smaller maximum.
        DriveTestSupport.runUntil(() -> bar.getMax() == LENGTH_MS);
        bar.setProgress(position);
        // setProgress alone is not a user change. Calling the listener's onStopTrackingTouch is
        // what makes the screen send the seek, just as the end of a drag does.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /** The casting screen's "disconnect TV" item: the video goes back to the phone; returns where the viewer resumes. */
    private long backToPhone(VideoCastActivity screen) throws Exception {
        shadowOf(app).clearNextStartedActivities();
        // A bare RoboMenuItem carries no particular item id. The test relies on the screen
        // treating it as the disconnect item, which the check that the video viewer starts next
        // confirms.
        screen.onOptionsItemSelected(new RoboMenuItem());
        Intent viewerIntent = nextStarted();
        assertEquals(ConnectVideoViewerActivity.class.getName(), viewerIntent.getComponent().getClassName());
        Activity viewer = Robolectric.buildActivity(ConnectVideoViewerActivity.class, viewerIntent).setup().get();
        VideoView video = viewer.findViewById(R.id.video_view);
        // The position where the viewer picks the video back up, for example 20000 after a seek to
        // 20 s.
        return video.getCurrentPosition();
    }

    @Test
    public void aVideoCastToTheFlingTvPlaysPausesSeeksAndComesBackToThePhoneThere() throws Exception {
        String url = drivePath("/clip.mp4").getFullUrl(false, true);
        VideoCastActivity screen = castVideoTo(FLING_TV).get();
        RemoteMediaPlayer tv = flingTv();
        // The TV must have loaded exactly the drive URL the viewer plays.
        assertEquals(url, source(tv));
        assertEquals(MediaState.Playing, state(tv));

        screen.findViewById(R.id.playPauseBtn).performClick();
        DriveTestSupport.runUntil(() -> state(tv) == MediaState.Paused);
        // The seek happens while paused, and the TV's own position must then read exactly 20000
        // ms.
        seek(screen, 20000);
        DriveTestSupport.runUntil(() -> read(() -> tv.getPosition().get()) == 20000);

        assertEquals(20000, backToPhone(screen));
        assertNull("the TV still holds the video", source(tv));
        // Coming back to the phone also clears the selected TV from the shared cast state.
        assertNull(CastHelper.mCurrentDevice);
    }

    @Test
    public void aVideoCastToTheChromecastPlaysPausesSeeksAndComesBackToThePhoneThere() throws Exception {
        String url = drivePath("/clip.mp4").getFullUrl(false, true);
        VideoCastActivity screen = castVideoTo(CAST_TV).get();
        VideoCastManager tv = CastHelper.mCastManager;
        assertEquals(url, tv.getRemoteMediaInformation().getContentId());
        assertEquals(2, tv.getPlaybackStatus()); // playing

        screen.findViewById(R.id.playPauseBtn).performClick();
        DriveTestSupport.runUntil(() -> tv.getPlaybackStatus() == 3); // paused
        seek(screen, 20000);
        // The cast receiver's position is read through the manager and must reach exactly 20000
        // ms.
        DriveTestSupport.runUntil(() -> read(tv::getCurrentMediaPosition) == 20000);

        assertEquals(20000, backToPhone(screen));
        assertFalse("still connected to the TV", tv.isConnected());
    }

    @Test
    public void theCastingScreensStopButtonStopsTheChromecastAndShowsItCancelled() throws Exception {
        VideoCastActivity screen = castVideoTo(CAST_TV).get();
        VideoCastManager tv = CastHelper.mCastManager;
        SeekBar bar = screen.findViewById(R.id.seekBar);
        // Waits for the media to load, shown by the seek bar reaching its length, before pressing
        // stop.
        DriveTestSupport.runUntil(() -> bar.getMax() == LENGTH_MS);

        screen.findViewById(R.id.stop).performClick();
        TextView status = screen.findViewById(R.id.castingStatusTextView);
        // The status must equal the media_canceled string formatted with a single space argument.
        DriveTestSupport.runUntil(() -> screen.getString(R.string.media_canceled, " ").equals(status.getText().toString()));
        assertNull("the TV still holds the video", tv.getRemoteMediaInformation());
        assertEquals(1, tv.getPlaybackStatus()); // idle
        assertEquals(2, tv.getIdleReason()); // canceled
        // After a stop the seek bar's maximum drops back to 0.
        assertEquals(0, bar.getMax());
        assertFalse(CastHelper.isCastingInProgress);
        // The casting screen stays open after a stop instead of finishing.
        assertFalse("the screen left", screen.isFinishing());
    }

    @Test
    public void aVideoCastToTheChromecastAfterAFlingTvSessionPlaysThere() throws Exception {
        ActivityController<VideoCastActivity> fling = castVideoTo(FLING_TV);
        // Fling session ended the way the user ends it, before the second cast starts.
        backToPhone(fling.get());
        fling.pause().stop().destroy(); // the finished screen, as Android ends it

        castVideoTo(CAST_TV);
        VideoCastManager tv = CastHelper.mCastManager;
        // Waits until the cast manager holds remote media, because this connection comes after a
        // Fling session instead of a fresh start.
        DriveTestSupport.runUntil(() -> read(tv::getRemoteMediaInformation) != null);
        assertEquals(drivePath("/clip.mp4").getFullUrl(false, true), tv.getRemoteMediaInformation().getContentId());
        assertEquals(2, tv.getPlaybackStatus()); // playing
    }

    @Test
    public void theFlingTvPickedAfterAStoppedChromecastPlaysTheVideo() throws Exception {
        castVideoTo(CAST_TV).get().findViewById(R.id.stop).performClick();
        // Waits until the stop has cleared the in-progress flag, before picking the other TV.
        DriveTestSupport.runUntil(() -> !CastHelper.isCastingInProgress);

        castVideoTo(FLING_TV);
        RemoteMediaPlayer tv = flingTv();
        assertEquals(drivePath("/clip.mp4").getFullUrl(false, true), source(tv));
        assertEquals(MediaState.Playing, state(tv));
    }

    @Test
    public void aPhotoCastToTheFlingTvFollowsTheSwipes() throws Exception {
        ConnectPhotosViewerActivity.photos = collection(drivePath("/photo.jpg"), drivePath("/photo2.jpg"));
        Activity viewer = Robolectric.buildActivity(ConnectPhotosViewerActivity.class, new Intent(app, ConnectPhotosViewerActivity.class)
                .putExtra(ConnectPhotoSlideShowActivity.INDEX, 0)).setup().get();
        pickTv(viewer, FLING_TV);
        RemoteMediaPlayer tv = flingTv();
        // Waits until the TV shows the first photo's URL before swiping.
        DriveTestSupport.runUntil(() -> drivePath("/photo.jpg").getFullUrl(false, true).equals(source(tv)));

        ((ViewPager) viewer.findViewById(R.id.photosViewer_viewPager)).setCurrentItem(1);
        // Checked without waiting, so the new photo must reach the TV before setCurrentItem
        // returns.
        assertEquals(drivePath("/photo2.jpg").getFullUrl(false, true), source(tv));
    }

    @Test
    public void aPhotoCastToTheChromecastHoldsItsDriveUrl() throws Exception {
        ConnectPhotosViewerActivity.photos = collection(drivePath("/photo.jpg"));
        Activity viewer = Robolectric.buildActivity(ConnectPhotosViewerActivity.class, new Intent(app, ConnectPhotosViewerActivity.class)
                .putExtra(ConnectPhotoSlideShowActivity.INDEX, 0)).setup().get();
        pickTv(viewer, CAST_TV);
        VideoCastManager tv = CastHelper.mCastManager;
        // Waits for both the connection and the remote media, because a photo cast loads without
        // the casting screen.
        DriveTestSupport.runUntil(() -> tv.isConnected() && read(tv::getRemoteMediaInformation) != null);
        assertEquals(drivePath("/photo.jpg").getFullUrl(false, true), tv.getRemoteMediaInformation().getContentId());
    }

    @Test
    public void withNoTvTheCastButtonStaysHidden() throws Exception {
        // Cleared before the viewer opens, so discovery has no receiver to find.
        System.clearProperty("connect.fling.receivers");
        System.clearProperty("connect.cast.receivers");
        Activity viewer = openVideo();
        // Two seconds of looper time give discovery a chance; the button must still be GONE and no
        // TV notice shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, viewer.findViewById(R.id.devices_available).getVisibility());
        assertNull(viewer.getFragmentManager().findFragmentByTag(AmazonTVDialogFragment.FRAG_TAG));
    }

    @Test
    public void theTvFoundNoticeAndTheAmazonPromoShowOnce() throws Exception {
        Activity first = openVideo();
        // Waits for the TV-found notice under AmazonTVDialogFragment.FRAG_TAG.
        DriveTestSupport.runUntil(() -> first.getFragmentManager().findFragmentByTag(AmazonTVDialogFragment.FRAG_TAG) != null);
        // The promo is looked up under ConnectBadFoldernameDialogFragment.FRAG_TAG, and the test
        // requires it to be present.
        DialogFragment promo = (DialogFragment) first.getFragmentManager().findFragmentByTag(ConnectBadFoldernameDialogFragment.FRAG_TAG);
        assertNotNull("no Amazon promo", promo);
        promo.getDialog().findViewById(R.id.amazonTVDialog_OKButton).performClick();

        // A second viewer in the same test: the button shows because the TVs are still known, but
        // neither dialog comes back. This holds only because the shown flags are not reset until
        // stop().
        Activity second = openVideo();
        assertEquals(View.VISIBLE, second.findViewById(R.id.devices_available).getVisibility());
        assertNull(second.getFragmentManager().findFragmentByTag(AmazonTVDialogFragment.FRAG_TAG));
        assertNull(second.getFragmentManager().findFragmentByTag(ConnectBadFoldernameDialogFragment.FRAG_TAG));
    }

    @Test
    public void aTvNoticeRestoredWithNoTvLeftShowsNothing() throws Exception {
        ConnectVideoViewerActivity.videos = collection(drivePath("/clip.mp4"));
        Intent open = new Intent(app, ConnectVideoViewerActivity.class).putExtra(ConnectVideoViewerActivity.INDEX, 0);
        ActivityController<ConnectVideoViewerActivity> viewer = Robolectric.buildActivity(ConnectVideoViewerActivity.class, open).setup();
        DriveTestSupport.runUntil(() -> viewer.get().getFragmentManager().findFragmentByTag(AmazonTVDialogFragment.FRAG_TAG) != null);
        Bundle saved = new Bundle();
        // The state is saved after stop and before destroy, so it captures the notice fragment as
        // Android would before ending the process.
        viewer.pause().stop().saveInstanceState(saved).destroy();
        // As after the process ended: the TVs found are forgotten, and none is there any more.
        CastHelper.mDeviceList.clear();
        System.clearProperty("connect.fling.receivers");
        System.clearProperty("connect.cast.receivers");
        // setup(saved) restores the fragments, and the restored notice must come back without a
        // dialog because there is no TV left.
        Activity restored = Robolectric.buildActivity(ConnectVideoViewerActivity.class, open).setup(saved).get();
        DialogFragment notice = (DialogFragment) restored.getFragmentManager().findFragmentByTag(AmazonTVDialogFragment.FRAG_TAG);
        assertNull(notice.getDialog());
    }

    @Test
    public void theBrowserShowsTheCastAndStopsItBeforeLocalMusic() throws Exception {
        castVideoTo(FLING_TV);
        RemoteMediaPlayer tv = flingTv();
        // Opened while the Fling cast plays; the mini casting bar must be visible.
        Activity browser = Robolectric.buildActivity(ConnectDeviceBrowserActivity.class).setup().get();
        assertEquals(View.VISIBLE, browser.findViewById(R.id.casting_mini).getVisibility());

        ConnectDeviceBrowserFilesFragment files = (ConnectDeviceBrowserFilesFragment)
                browser.getFragmentManager().findFragmentByTag(ConnectDeviceBrowserFilesFragment.FRAG_TAG);
        shadowOf(app).clearNextStartedActivities();
        // Asks to open a song on the phone the way the file browser does, which prompts the
        // question about stopping the cast.
        files.onRequestAccessFile(drivePath("/song.mp3"));
        DriveTestSupport.runUntil(() -> browser.getFragmentManager().findFragmentByTag(ConnectStopCastingDialogFragment.FRAG_TAG) != null);
        DialogFragment ask = (DialogFragment) browser.getFragmentManager().findFragmentByTag(ConnectStopCastingDialogFragment.FRAG_TAG);
        assertNotNull("no stop-casting question", ask);
        // Yes stops the cast. The song detail screen opens and the TV releases the video.
        ask.getDialog().findViewById(R.id.disconnectYesButton).performClick();

        assertEquals(ConnectMusicSongDetailActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNull("the TV still holds the video", source(tv));
        assertFalse(CastHelper.isCastingInProgress);
    }
}
