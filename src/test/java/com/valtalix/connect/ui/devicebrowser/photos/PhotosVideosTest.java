/*
 * Runs the device browser end to end under Robolectric against a local drive that serves a
 * temporary folder holding three solid-colour PNGs and two MP4 files of zero bytes. connectDrive
 * writes the files with staggered modification times, connects the drive and records the screen
 * width, and stopDrive leaves the drive. Each test opens the file grid or the WMD section browser
 * and taps an entry through the adapter. It captures the Intent the app starts and builds that
 * activity from it with an ActivityController. Waits either poll with runUntil or advance the main
 * looper's clock, so every interval here is simulated time. Playback and video frames come from
 * ShadowMediaPlayer and ShadowMediaMetadataRetriever entries keyed by each file's URL.
 */
package com.valtalix.connect.ui.devicebrowser.photos;

import static com.valtalix.connect.DriveTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.ThumbnailScaleType;
import com.lorberia.sdk.impl.WearableSDK;
import com.valtalix.connect.DriveTestSupport;
import com.valtalix.connect.R;
import com.valtalix.connect.ui.devicebrowser.ConnectDeviceBrowserActivity;
import com.valtalix.connect.ui.devicebrowser.ConnectDeviceBrowserLandingFragment;
import com.valtalix.connect.ui.devicebrowser.files.ConnectDeviceBrowserFilesFragment;
import com.valtalix.connect.ui.devicebrowser.files.ConnectFileBrowsingFragment;
import com.valtalix.connect.ui.devicebrowser.files.FileEntryCollection;
import com.valtalix.connect.ui.devicebrowser.photos.slideshow.ConnectPhotoSlideShowActivity;
import com.valtalix.connect.ui.devicebrowser.photos.slideshow.ConnectPhotosSlideshowSettingsActivity;
import com.valtalix.connect.ui.devicebrowser.photos.slideshow.SlideShowSettings;
import com.valtalix.connect.ui.devicebrowser.music.service.MusicService;
import com.valtalix.connect.ui.devicebrowser.music.songs.ConnectMusicSongDetailActivity;
import com.valtalix.connect.ui.devicebrowser.videos.ConnectDeviceBrowserVideosFragment;
import com.valtalix.connect.ui.devicebrowser.videos.ConnectVideoViewerActivity;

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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The README start's drive holding three images and two videos: grid thumbnails, photo viewer (zoom, full screen), slideshow, video player (controls; music paused). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosVideosTest {

    /**
     * IMAGES and COLOURS are parallel arrays: entry i names a file and gives its fill colour, and
     * colourOf depends on that pairing. The names run alphabetically, and the times set in
     * connectDrive run in the same order.
     */
    private static final String[] IMAGES = { "a-red.png", "b-green.png", "c-blue.png" };
    /**
     * Opaque ARGB fills. Each image is a single colour, so the centre pixel tells which image a
     * view holds whatever scaling the viewer applies.
     */
    private static final int[] COLOURS = { 0xffcc2222, 0xff22cc22, 0xff2222cc };
    /**
     * Each video is 4096 zero bytes, so nothing can decode it. Durations, playback and frames all
     * come from shadow registrations made in the tests.
     */
    private static final String[] VIDEOS = { "d-first.mp4", "e-second.mp4" };

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so every test starts
     * from a fresh card directory.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The served drive. It is started through connectDrive and stopped in stopDrive, and openWMD
     * changes its model.
     */
    private StandInDrive drive;
    /**
     * host:port of the drive, used by url(). The URLs must equal the data sources the media
     * shadows are keyed by.
     */
    private String address;
    private Application app;
    /**
     * Bound in setup. It sees the service intents the app started only when deliverToMusic hands
     * them over.
     */
    private MusicService music;
    /**
     * The served directory. openGrid counts its non-hidden names to know when the listing is
     * complete, so any extra file must be written before openGrid runs.
     */
    private File card;
    /** The viewer's and the slideshow's photo size: the screen's width, at 16:9. */
    private int width;

    @Before
    public void connectDrive() throws Exception {
        app = DriveTestSupport.returningPhone();
        // A static flag that outlives a single test in the same JVM. It is reset so no test starts
        // with a video already marked as playing.
        ConnectVideoViewerActivity.isPlayingVideo = false;
        music = DriveTestSupport.bindMusic(app);
        card = folder.newFolder("card");
        // A base time one minute in the past. File k gets base + k seconds, so a..c are the oldest
        // and d-first and e-second get base+3000 ms and base+4000 ms.
        long time = System.currentTimeMillis() - 60000;
        for (int i = 0; i < IMAGES.length; i++) {
            // 400x300 bitmaps. PNG is lossless and ignores the quality argument.
            Bitmap image = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            image.eraseColor(COLOURS[i]);
            File file = new File(card, IMAGES[i]);
            try (FileOutputStream out = new FileOutputStream(file)) {
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // The time is set after try-with-resources has closed the stream. Writing after this
            // call would move the time again.
            file.setLastModified(time + i * 1000);
        }
        for (int i = 0; i < VIDEOS.length; i++) {
            File file = new File(card, VIDEOS[i]);
            Files.write(file.toPath(), new byte[4096]);
            // Index offset by IMAGES.length, so the videos come after all the images in time
            // order.
            file.setLastModified(time + (IMAGES.length + i) * 1000);
        }
        drive = DriveTestSupport.connectDrive(card);
        address = "127.0.0.1:" + drive.port();
        // The viewer's thumbnail size derives from this width, for example 1080 wide gives 1080 *
        // 9 / 16 = 607 high under integer division.
        width = app.getResources().getDisplayMetrics().widthPixels;
    }

    @After
    public void stopDrive() {
        DriveTestSupport.leave(drive);
    }

    private String url(String name) {
        // playing() compares this URL with the player's data source by equality, so scheme, host,
        // port and path must all match what the app requests.
        return "http://" + address + "/card/" + name;
    }

    /** The browser on the drive's root, its listing loaded. */
    private ConnectFileBrowsingFragment openGrid() throws Exception {
        // setup() runs create, start, resume and visible, so the fragment can begin loading the
        // listing at once.
        ConnectDeviceBrowserActivity browser = Robolectric.buildActivity(ConnectDeviceBrowserActivity.class).setup().get();
        ConnectFileBrowsingFragment[] files = new ConnectFileBrowsingFragment[1];
        // The fragment and its items arrive asynchronously. The poll ends only when every
        // non-hidden file is listed: 5 entries normally, 6 once openGridPlayingASong adds a song.
        runUntil(() -> {
            // A one-element array holds the result, because the lambda cannot assign to a local
            // variable.
            files[0] = (ConnectFileBrowsingFragment) browser.getFragmentManager().findFragmentByTag(ConnectFileBrowsingFragment.FRAG_TAG);
            return files[0] != null && files[0].getItems() != null && files[0].getItems().size() == card.list((dir, name) -> !name.startsWith(".")).length;
        });
        return files[0];
    }

    /** Taps the grid cell of this entry, as the user does; the screen the app starts. */
    private Intent tap(ConnectFileBrowsingFragment files, FileEntry entry) {
        // Adapter items are compared by identity, so entry must come from this same fragment's
        // getItems().
        GridView grid = files.getView().findViewById(R.id.grid_file_browser_files_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItem(i) == entry) {
                // No break follows. Entries are distinct objects, so at most one cell is clicked.
                grid.performItemClick(null, i, i);
            }
        }
        // Pops the next recorded started Intent, or null if the click started nothing.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Keeps the grid's order, so index 1 is the second entry of that kind as listed.
     */
    private static List<FileEntry> ofKind(List<FileEntry> items, boolean video) {
        List<FileEntry> kind = new ArrayList<>();
        for (FileEntry item : items) {
            if (video ? item.isSupportedVideo() : item.isImage()) {
                kind.add(item);
            }
        }
        return kind;
    }

    private static int colourOf(FileEntry image) {
        // Rebuilds the file name to find its index. If the name is not in IMAGES, indexOf returns
        // -1 and the array access throws.
        return COLOURS[Arrays.asList(IMAGES).indexOf(image.getDisplayName() + image.getExtension())];
    }

    private static int centre(ImageView view) {
        // A missing view, a non-bitmap drawable or no drawable all give 0. Transparent black
        // matches no entry in COLOURS, so such a case never equals colourOf.
        Bitmap bitmap = view != null && view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
        return bitmap == null ? 0 : bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** The photo viewer opened by tapping the second image of the grid, once it has loaded all the images. */
    private ActivityController<ConnectPhotosViewerActivity> openSecondImage(List<FileEntry> images) throws Exception {
        // images is an output parameter: it is filled here with the grid's images in order, and
        // callers read it afterwards.
        ConnectFileBrowsingFragment files = openGrid();
        images.addAll(ofKind(files.getItems(), false));
        Intent intent = tap(files, images.get(1));
        assertEquals(ConnectPhotosViewerActivity.class.getName(), intent.getComponent().getClassName());
        // setup() on the captured Intent delivers the tapped entry exactly as the app sent it.
        ActivityController<ConnectPhotosViewerActivity> viewer = Robolectric.buildActivity(ConnectPhotosViewerActivity.class, intent).setup();
        // Waits until every image has a thumbnail at the viewer's size. After this, no late load
        // can replace what a test inspects.
        runUntil(() -> images.stream().allMatch(image -> image.hasThumbnail(width, width * 9 / 16)));
        return viewer;
    }

    @Test
    public void tappingTheSecondImageOpensItAndSwipingShowsTheThird() throws Exception {
        List<FileEntry> images = new ArrayList<>();
        ConnectPhotosViewerActivity viewer = openSecondImage(images).get();
        ViewPager pager = viewer.findViewById(R.id.photosViewer_viewPager);
        Button title = viewer.getActionBar().getCustomView().findViewById(R.id.btn_action_bar_back);
        // Page 1 is the tapped second image.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(images.get(1).getDisplayName() + images.get(1).getExtension(), title.getText().toString());
        // The viewer loads the tapped image and its neighbours.
        runUntil(() -> centre(pager.findViewWithTag(1)) == colourOf(images.get(1))
                && centre(pager.findViewWithTag(2)) == colourOf(images.get(2)));

        // The assertions right after require the page and the title to follow this call without
        // any clock advance.
        pager.setCurrentItem(2);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(images.get(2).getDisplayName() + images.get(2).getExtension(), title.getText().toString());
        assertEquals(colourOf(images.get(2)), centre(pager.findViewWithTag(2)));
    }

    /** One event of one or two fingers at view coordinates {x0, y0, x1, y1}, sent to the view as the screen would. */
    private static void touch(View view, int action, long down, float... xy) {
        // Pointer count is half the number of coordinates; an odd trailing value is ignored.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids 0 and 1 stay the same on every event of a gesture, so the view can track
            // each finger across moves.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Every event of a gesture shares the same down time, while the event time is now. The
        // rest are metaState and buttonState 0, precisions 1, deviceId 0, edgeFlags 0, the
        // touchscreen source and flags 0.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, properties.length, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        // Advancing 20 ms between events spaces them in time and runs any main-looper work they
        // posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** A tap in the middle of the view, and the wait that tells it from a double tap. */
    private static void tapMiddle(View view) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, view.getWidth() / 2f, view.getHeight() / 2f);
        touch(view, MotionEvent.ACTION_UP, down, view.getWidth() / 2f, view.getHeight() / 2f);
        // 500 ms is longer than the platform's double-tap timeout, so the view confirms a single
        // tap instead of waiting for a second one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static float scale(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        // Reads only the X scale, enough to compare zoom levels under uniform scaling.
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void pinchingZoomsThePhotoAndTheTapToFullScreenFitsItAgain() throws Exception {
        List<FileEntry> images = new ArrayList<>();
        ConnectPhotosViewerActivity viewer = openSecondImage(images).get();
        ViewPager pager = viewer.findViewById(R.id.photosViewer_viewPager);
        // openSecondImage waits for all the images: none comes later to replace the zoomed one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        ImageView photo = pager.findViewWithTag(1);
        // The fitted scale is the baseline for both assertions below.
        float fitted = scale(photo);

        // Two fingers spread apart from the middle of the pager.
        float x = pager.getWidth() / 2f, y = pager.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(pager, MotionEvent.ACTION_DOWN, down, x - 40, y);
        // The pointer index is encoded in the action bits, so this is the second finger going
        // down.
        touch(pager, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), down, x - 40, y, x + 40, y);
        for (int step = 1; step <= 10; step++) {
            touch(pager, MotionEvent.ACTION_MOVE, down, x - 40 - 16 * step, y, x + 40 + 16 * step, y);
        }
        touch(pager, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), down, x - 200, y, x + 200, y);
        touch(pager, MotionEvent.ACTION_UP, down, x - 200, y);
        // A two-finger spread must not turn the page.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(scale(photo) > 2 * fitted);

        tapMiddle(pager);
        // A tap that shows the photo full screen also resets the zoom to the fitted scale, within
        // a small float tolerance.
        assertEquals(fitted, scale(photo), 0.001f);
    }

    @Test
    public void aTapShowsThePhotoFullScreenAndAnotherBringsTheBarsBack() throws Exception {
        ConnectFileBrowsingFragment files = openGridPlayingASong();
        Intent intent = tap(files, ofKind(files.getItems(), false).get(1));
        ConnectPhotosViewerActivity viewer = Robolectric.buildActivity(ConnectPhotosViewerActivity.class, intent).setup().get();
        ViewPager pager = viewer.findViewById(R.id.photosViewer_viewPager);
        View musicBar = viewer.findViewById(R.id.music_player);
        // Waits both for the music bar, which appears once the song plays, and for page 1 to have
        // a drawable. Before that a tap could land on an empty page.
        runUntil(() -> musicBar.getVisibility() == View.VISIBLE && pager.findViewWithTag(1) != null
                && ((ImageView) pager.findViewWithTag(1)).getDrawable() != null);
        assertTrue(viewer.getActionBar().isShowing());

        tapMiddle(pager);
        // The first tap hides the action bar and the music bar together; the second restores both.
        assertTrue(!viewer.getActionBar().isShowing());
        assertEquals(View.GONE, musicBar.getVisibility());
        tapMiddle(pager);
        assertTrue(viewer.getActionBar().isShowing());
        assertEquals(View.VISIBLE, musicBar.getVisibility());
    }

    @Test
    public void theSlideshowAdvancesAtTheIntervalItsSettingsGive() throws Exception {
        List<FileEntry> images = new ArrayList<>();
        ActivityController<ConnectPhotosViewerActivity> viewer = openSecondImage(images);
        // The menu click goes through the shadow, and the started Intent is then read back from
        // the application.
        shadowOf(viewer.get()).clickMenuItem(R.id.menu_photosViewer_slideshow);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ConnectPhotoSlideShowActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ConnectPhotoSlideShowActivity> show = Robolectric.buildActivity(ConnectPhotoSlideShowActivity.class, intent).setup();

        // Its settings button, and 3 seconds chosen there.
        show.get().findViewById(R.id.settings_button).performClick();
        intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ConnectPhotosSlideshowSettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Mirrors the system lifecycle: the slideshow is paused while the settings screen is in
        // front and resumed once that screen finishes.
        show.pause();
        ConnectPhotosSlideshowSettingsActivity settings = Robolectric.buildActivity(ConnectPhotosSlideshowSettingsActivity.class, intent).setup().get();
        GridView list = settings.findViewById(R.id.grid_photos_slideshow_settings);
        // Picks the entry by its displayed name. Other items in the grid may not be settings at
        // all, hence the instanceof check.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof SlideShowSettings.SlideShowSetting && ((SlideShowSettings.SlideShowSetting) item).getName().equals("3 seconds")) {
                list.performItemClick(null, i, i);
            }
        }
        settings.findViewById(R.id.btn_slideshow_settings_done).performClick();
        assertTrue(settings.isFinishing());
        show.resume();

        ImageView first = show.get().findViewById(R.id.img_photos_slideshow_first);
        ImageView second = show.get().findViewById(R.id.img_photos_slideshow_second);
        // The show starts on image 1, so image 2 comes next.
        int next = colourOf(images.get(2));
        // Nothing changes at 2900 ms, and the next image is shown by 3100 ms. This brackets the 3
        // s interval within 100 ms on each side.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertTrue(centre(first) != next && centre(second) != next);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(centre(first) == next || centre(second) == next);
    }

    @Test
    public void theSlideshowShowsEachPhotoInTurnForItsInterval() throws Exception {
        List<FileEntry> images = new ArrayList<>();
        ActivityController<ConnectPhotosViewerActivity> viewer = openSecondImage(images);
        // The next photo as the viewer left it when the slideshow was pressed early: not loaded yet.
        images.get(2).setThumbnail(null, width, width * 9 / 16);
        shadowOf(viewer.get()).clickMenuItem(R.id.menu_photosViewer_slideshow);
        ConnectPhotoSlideShowActivity show = Robolectric.buildActivity(ConnectPhotoSlideShowActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        runUntil(() -> images.get(2).hasThumbnail(width, width * 9 / 16));

        // The photo on top every 100 ms for 20 s, each new one and when it came (5 s each by default).
        ImageView first = show.findViewById(R.id.img_photos_slideshow_first);
        ImageView second = show.findViewById(R.id.img_photos_slideshow_second);
        List<Integer> order = new ArrayList<>();
        List<Integer> since = new ArrayList<>();
        // 200 samples 100 ms apart. The more opaque view counts as on top, and a colour is
        // recorded only when it changes, together with the sample time.
        for (int ms = 0; ms < 20000; ms += 100) {
            int colour = centre(first.getAlpha() >= second.getAlpha() ? first : second);
            // colour is an int, so the Integer from the list is unboxed and compared by value.
            if (order.isEmpty() || order.get(order.size() - 1) != colour) {
                order.add(colour);
                since.add(ms);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Starting at image 1, the show runs through 2 and 0, wrapping around, then back to 1.
        // Four changes in 20 s at 5 s each.
        assertEquals(Arrays.asList(colourOf(images.get(1)), colourOf(images.get(2)), colourOf(images.get(0)), colourOf(images.get(1))), order);
        // Only the gaps after the first change are checked, since the first one can be delayed by
        // loading. The 100 ms tolerance is one sample step.
        assertEquals(5000, since.get(2) - since.get(1), 100);
        assertEquals(5000, since.get(3) - since.get(2), 100);
    }

    @Test
    public void tappingTheFirstVideoPlaysItAndCompletionMovesToTheSecond() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records each MediaPlayer's shadow in creation order, so the last entry is the newest
        // player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        for (String video : VIDEOS) {
            // 5000 ms duration and no preparation delay, keyed to the exact URL of each video.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(video)), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        ConnectFileBrowsingFragment files = openGrid();
        List<FileEntry> videos = ofKind(files.getItems(), true);
        Intent intent = tap(files, videos.get(0));
        assertEquals(ConnectVideoViewerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ConnectVideoViewerActivity> controller = Robolectric.buildActivity(ConnectVideoViewerActivity.class, intent).setup();

        DataSource first = DataSource.toDataSource(url(videos.get(0).getDisplayName() + videos.get(0).getExtension()));
        DataSource second = DataSource.toDataSource(url(videos.get(1).getDisplayName() + videos.get(1).getExtension()));
        // First waits for the first video to play, then for a newer player holding the second URL.
        runUntil(() -> playing(players, first));
        ShadowMediaPlayer playedFirst = players.get(players.size() - 1);
        runUntil(() -> playing(players, second));
        // END is the state a MediaPlayer reaches after release(), so the first player was released
        // and not merely stopped.
        assertEquals(ShadowMediaPlayer.State.END, playedFirst.getState());
        assertTrue(!controller.get().isFinishing());
        // The activity is torn down so its player does not carry into the next test.
        controller.pause().stop().destroy();
    }

    @Test
    public void theControlsPauseAndSeekTheVideo() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Answers any data source with 5 s, so no URL needs to be registered.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ConnectFileBrowsingFragment files = openGrid();
        FileEntry video = ofKind(files.getItems(), true).get(0);
        ActivityController<ConnectVideoViewerActivity> controller = Robolectric.buildActivity(ConnectVideoViewerActivity.class, tap(files, video)).setup();
        runUntil(() -> playing(players, DataSource.toDataSource(url(video.getDisplayName() + video.getExtension()))));
        ShadowMediaPlayer player = players.get(players.size() - 1);
        // The video plays for 1 s before the controls are used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        // A tap on the video shows its controls; their button pauses.
        controller.get().findViewById(R.id.activity_content).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The controls live in a popup window, so they are found through the application shadow
        // and not in the activity.
        View controls = shadowOf(app).getLatestPopupWindow().getContentView();
        controls.findViewById(R.id.media_controller_play_pause).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());

        // Dragging the seek bar to 80% of its track goes to 4 s of the 5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        SeekBar bar = controls.findViewById(R.id.media_controller_seekbar);
        // The track excludes the padding, so start + track * f maps to fraction f of the bar. At
        // 80% of 5000 ms that gives 4000 ms, with a 50 ms tolerance.
        float start = bar.getPaddingLeft(), track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        long down = SystemClock.uptimeMillis();
        // Down at 50%, then a move to 80%, so the seek comes from the drag and not from the press
        // alone.
        touch(bar, MotionEvent.ACTION_DOWN, down, start + track * 0.5f, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_MOVE, down, start + track * 0.8f, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, down, start + track * 0.8f, bar.getHeight() / 2f);
        assertEquals(4000, player.getCurrentPositionRaw(), 50);

        controls.findViewById(R.id.media_controller_play_pause).performClick();
        // The same button resumes playback.
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        controller.pause().stop().destroy();
    }

    /** Hands the services the app started to the music service, as Android does. */
    private void deliverToMusic() {
        DriveTestSupport.deliverToMusic(app, music);
        // 100 ms lets the service handle the intents it was handed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The grid, with a song on the drive too, and that song tapped and playing. */
    private ConnectFileBrowsingFragment openGridPlayingASong() throws Exception {
        // 64 zero bytes, written before openGrid so the listing count includes it.
        Files.write(new File(card, "f-song.mp3").toPath(), new byte[64]);
        // Every source gets 60 s, including any video played later in the same test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ConnectFileBrowsingFragment files = openGrid();
        // get() throws if the song is missing from the listing.
        FileEntry song = files.getItems().stream().filter(item -> item.getDisplayName().equals("f-song")).findFirst().get();
        // The song screen is only created here. Playback starts only once deliverToMusic hands its
        // service intent to the music service.
        Robolectric.buildActivity(ConnectMusicSongDetailActivity.class, tap(files, song)).setup();
        deliverToMusic();
        assertTrue(music.isPlaying());
        return files;
    }

    @Test
    public void musicStopsWhileAVideoPlays() throws Exception {
        ConnectFileBrowsingFragment files = openGridPlayingASong();
        ActivityController<ConnectVideoViewerActivity> video = Robolectric.buildActivity(ConnectVideoViewerActivity.class,
                tap(files, ofKind(files.getItems(), true).get(0))).setup();
        // Hands over whatever the video screen started, after which the music must have stopped.
        deliverToMusic();
        assertTrue(!music.isPlaying());
        // Play, from the music's notification or bar, is refused while the video plays.
        music.onStartCommand(new Intent(MusicService.ACTION_TOGGLE_PLAYBACK), 0, 1);
        assertTrue(!music.isPlaying());
        assertEquals(app.getString(R.string.error_video_playing), ShadowToast.getTextOfLatestToast());
        video.pause().stop().destroy();
    }

    private static boolean playing(List<ShadowMediaPlayer> players, DataSource source) {
        // Only the newest player is checked, so a source counts as playing only while the latest
        // player holds it in the STARTED state.
        ShadowMediaPlayer last = players.isEmpty() ? null : players.get(players.size() - 1);
        return last != null && source.equals(last.getDataSource()) && last.getState() == ShadowMediaPlayer.State.STARTED;
    }

    @Test
    public void theGridShowsAThumbnailForEachImageAndVideo() throws Exception {
        // Frames of the videos, as the platform's retriever would decode them (10% of 10 s: 1 s).
        for (String video : VIDEOS) {
            // The empty header map must give a DataSource equal to the one the app's retriever
            // uses, or the metadata below is never found.
            DataSource source = DataSource.toDataSource(url(video), new HashMap<String, String>());
            // The duration is in milliseconds, as a string, like the platform's metadata values.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
            Bitmap frame = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
            for (int x = 0; x < 320; x++) {
                for (int y = 0; y < 180; y++) {
                    // Opaque pixels whose other bits vary with x and y, so the frame is not one
                    // uniform colour.
                    frame.setPixel(x, y, 0xff000000 | (x << 10) | (y << 1));
                }
            }
            // The frame time is in microseconds: 1,000,000 µs is the 1 s point.
            ShadowMediaMetadataRetriever.addFrame(source, 1000000, frame);
        }
        List<FileEntry> items = openGrid().getItems();
        runUntil(() -> {
            for (FileEntry item : items) {
                // Every entry, image and video alike, must reach a 192x192 thumbnail.
                if (!item.hasThumbnail(192, 192)) {
                    return false;
                }
            }
            return true;
        });
        for (FileEntry item : items) {
            Bitmap thumbnail = item.getThumbnail(192, 192, ThumbnailScaleType.TST_CenterCrop);
            assertNotNull(thumbnail);
            // A recycled bitmap would fail when drawn, so each thumbnail must still be usable
            // after loading.
            assertTrue(!thumbnail.isRecycled());
        }
    }

    private static Fragment shown(Activity browser) {
        // The fragment currently in the content container decides which section the browser is
        // showing.
        return browser.getFragmentManager().findFragmentById(R.id.activity_content);
    }

    /** The browser on a WMD stand-in drive. */
    private ConnectDeviceBrowserActivity openWMD() throws Exception {
        // With this model the browser switches to list navigation, which the following tests
        // check.
        drive.set("model", "WMD");
        // Sets the SDK's current device before the activity is built, so the browser connects to
        // this drive.
        WearableSDK.getInstance().setCurrentDevice(DriveTestSupport.connect(address));
        ConnectDeviceBrowserActivity browser = Robolectric.buildActivity(ConnectDeviceBrowserActivity.class).setup().get();
        runUntil(() -> shown(browser) instanceof ConnectDeviceBrowserFilesFragment);
        return browser;
    }

    @Test
    public void onAWMDDriveTheSpinnerSwitchesSectionsAndBackGoesHome() throws Exception {
        ConnectDeviceBrowserActivity browser = openWMD();
        ActionBar bar = browser.getActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
        // Six navigation entries. The tests use 0 for the landing page, 1 for photos and 2 for
        // videos.
        assertEquals(6, bar.getNavigationItemCount());

        bar.setSelectedNavigationItem(0);
        runUntil(() -> shown(browser) instanceof ConnectDeviceBrowserLandingFragment);
        browser.findViewById(R.id.deviceLanding_photoStatus_container).performClick();
        runUntil(() -> shown(browser) instanceof ConnectDeviceBrowserPhotosFragment);
        // Back from a section returns to the landing page, and back on the landing page finishes
        // the browser.
        browser.onBackPressed();
        runUntil(() -> shown(browser) instanceof ConnectDeviceBrowserLandingFragment);
        bar.setSelectedNavigationItem(2);
        runUntil(() -> shown(browser) instanceof ConnectDeviceBrowserVideosFragment);
        browser.onBackPressed();
        runUntil(() -> shown(browser) instanceof ConnectDeviceBrowserLandingFragment);
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
    }

    /**
     * Taps a tab's first loose item, or else its first collection that holds any (the tabs' own data is random);
     * the screen the app starts and the item it should show.
     */
    private Object[] tapItem(Activity browser, int gridId) {
        GridView grid = browser.findViewById(gridId);
        int collection = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof FileEntryCollection) {
                // Remembers only the first collection that has files; later ones leave the index
                // unchanged.
                collection = (collection < 0 && !((FileEntryCollection) item).getFiles().isEmpty()) ? i : collection;
            } else if (item instanceof FileEntry) {
                // A loose entry wins at once: it is clicked and returned together with the Intent
                // it started.
                grid.performItemClick(null, i, i);
                return new Object[] { shadowOf(app).getNextStartedActivity(), item };
            }
        }
        // Reached only when there is no loose entry. With no non-empty collection either, the
        // index stays -1 and is passed on unchanged.
        grid.performItemClick(null, collection, collection);
        // For a collection, the item the viewer should show is the collection's first file.
        return new Object[] { shadowOf(app).getNextStartedActivity(), ((FileEntryCollection) grid.getAdapter().getItem(collection)).getFiles().get(0) };
    }

    @Test
    public void thePhotosAndVideosTabsOpenTheTappedItem() throws Exception {
        ConnectDeviceBrowserActivity browser = openWMD();
        // A stale list from another screen must not be what the viewers show.
        ConnectPhotosViewerActivity.photos = null;
        ConnectVideoViewerActivity.videos = null;

        browser.getActionBar().setSelectedNavigationItem(1);
        runUntil(() -> shown(browser) instanceof ConnectDeviceBrowserPhotosFragment);
        Object[] tapped = tapItem(browser, R.id.grid_photo_browser_photos_grid);
        FileEntry photo = (FileEntry) tapped[1];
        Activity viewer = Robolectric.buildActivity(ConnectPhotosViewerActivity.class, (Intent) tapped[0]).setup().get();
        Button title = viewer.getActionBar().getCustomView().findViewById(R.id.btn_action_bar_back);
        assertEquals(photo.getDisplayName() + photo.getExtension(), title.getText().toString());

        browser.getActionBar().setSelectedNavigationItem(2);
        runUntil(() -> shown(browser) instanceof ConnectDeviceBrowserVideosFragment);
        tapped = tapItem(browser, R.id.grid_video_browser_videos_grid);
        FileEntry video = (FileEntry) tapped[1];
        // create() only: the title is already set, and playback never starts, so destroy() has
        // nothing running to stop.
        ActivityController<ConnectVideoViewerActivity> player = Robolectric.buildActivity(ConnectVideoViewerActivity.class, (Intent) tapped[0]).create();
        title = player.get().getActionBar().getCustomView().findViewById(R.id.btn_action_bar_back);
        assertEquals(video.getDisplayName() + video.getExtension(), title.getText().toString());
        player.destroy();
    }
}
