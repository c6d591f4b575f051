package com.valtalix.connect.ui.devicebrowser.music;

import static com.valtalix.connect.DriveTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.app.Notification;
import android.media.MediaMetadataRetriever;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.impl.WearableSDK;
import com.valtalix.connect.DriveTestSupport;
import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.devicebrowser.AbstractConnectItemActivity;
import com.valtalix.connect.ui.devicebrowser.ConnectDeviceBrowserActivity;
import com.valtalix.connect.ui.devicebrowser.ConnectDeviceBrowserLandingFragment;
import com.valtalix.connect.ui.devicebrowser.music.albums.AlbumData;
import com.valtalix.connect.ui.devicebrowser.music.albums.ConnectMusicAlbumDetailActivity;
import com.valtalix.connect.ui.devicebrowser.music.playlist.ConnectMusicPlaylistDetailActivity;
import com.valtalix.connect.ui.devicebrowser.music.playlist.PlaylistData;
import com.valtalix.connect.ui.devicebrowser.music.service.MusicService;
import com.valtalix.connect.ui.devicebrowser.music.songs.SongData;
import com.valtalix.connect.ui.settings.downloads.ConnectMyDownloadsActivity;
import com.valtalix.connect.ui.devicebrowser.music.songs.ConnectMusicSongDetailActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Music: songs tapped in the drive's Files list or in My Downloads play through the player and the music service;
 * its notification, the mini-bar and media buttons; the music library's songs, playlists and albums.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    /**
     * A fresh card folder per test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInDrive drive;
    private String address;
    private Application app;
    /**
     * The service instance bound in connectDrive; tests read its state directly, and run hands it
     * the intents the app sent it.
     */
    private MusicService music;
    /**
     * Set by playTheSecondSong and left paused and stopped there; tests that check the mini-bar
     * call start().resume() on it. It stays null in tests that never call playTheSecondSong.
     */
    private ActivityController<ConnectDeviceBrowserActivity> browser;

    @Before
    public void connectDrive() throws Exception {
        app = DriveTestSupport.returningPhone();
        File card = folder.newFolder("card");
        File songs = new File(card, "Songs");
        songs.mkdirs();
        for (String name : new String[] {"song1.mp3", "song2.mp3", "song3.mp3"}) {
            // 64 zero bytes each; the content never matters, because the shadow player gives every
            // source its length.
            Files.write(new File(songs, name).toPath(), new byte[64]);
        }
        drive = DriveTestSupport.connectDrive(card);
        // Used to build both the metadata keys below and the URLs the tests expect, so the two
        // must agree.
        address = "127.0.0.1:" + drive.port();
        // Robolectric's MediaPlayer plays what it is told about: each song lasts 5 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 10));
        // The songs' tags, as the phone's metadata reader finds them in the files.
        String[] titles = {"First Song", "Second Song", "Third Song"};
        String[] files = {"song1.mp3", "song2.mp3", "song3.mp3"};
        for (int i = 0; i < 3; i++) {
            DataSource source = DataSource.toDataSource("http://" + address + "/card/Songs/" + files[i], new HashMap<String, String>());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, titles[i]);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        }
        // Bound last, after the drive and the shadows are ready.
        music = DriveTestSupport.bindMusic(app);
    }

    @After
    public void stopDrive() {
        DriveTestSupport.leave(drive);
    }

    /** Hands what the app started to the music service, as Android does, and lets the player's events come. */
    private void run(long millis) {
        DriveTestSupport.deliverToMusic(app, music);
        // In steps, as the player's own events are timed from the step they come in.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Taps the named file or folder in the browser's Files list, once the list shows it. */
    private void tap(Activity browser, String name) throws Exception {
        // One-element arrays, because the lambda can capture only effectively final locals;
        // position stays -1 until the name is found.
        final GridView[] grid = new GridView[1];
        final int[] position = {-1};
        runUntil(() -> {
            // Each folder gets a new list fragment, so the grid is looked up again.
            grid[0] = browser.findViewById(R.id.grid_file_browser_files_grid);
            // The null check covers the moment between folders when no list fragment, and so no
            // grid, is in place yet.
            for (int p = 0; grid[0] != null && p < grid[0].getAdapter().getCount(); p++) {
                Object item = grid[0].getAdapter().getItem(p);
                // Only FileEntry items count, matched exactly on their display name; callers pass
                // names such as "song2" with no extension.
                if (item instanceof FileEntry && name.equals(((FileEntry) item).getDisplayName())) {
                    position[0] = p;
                    return true;
                }
            }
            return false;
        });
        // The click passes the adapter's own id for the row, not the position.
        grid[0].performItemClick(null, position[0], grid[0].getAdapter().getItemId(position[0]));
    }

    /** From the browser's Files list, into the folder, taps the second song; the player it opens, with the service playing. */
    private ActivityController<ConnectMusicSongDetailActivity> playTheSecondSong() throws Exception {
        browser = Robolectric.buildActivity(ConnectDeviceBrowserActivity.class).setup();
        tap(browser.get(), "Songs");
        tap(browser.get(), "song2");
        // The intent the browser started is taken from the application and built into the player
        // by hand.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ConnectMusicSongDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The browser is paused and stopped, as it would be once the player covers it.
        browser.pause().stop();
        ActivityController<ConnectMusicSongDetailActivity> player =
                Robolectric.buildActivity(ConnectMusicSongDetailActivity.class, opened).setup();
        // The player reads the song's tags as it opens; the service gets its copy of the song once they are in.
        FileEntry song = AbstractConnectItemActivity.collection.getFiles().get(1);
        runUntil(() -> song.getAudioMetadata(false) != null);
        // Hands the service the song the player sent once the tags were in.
        run(100);
        return player;
    }

    private String playingPath() {
        // A path from the card's root, such as /Songs/song2.mp3, not the full URL.
        return music.getNowPlaying().getPath();
    }

    @Test
    public void tappingTheSecondSongStreamsItsDriveUrl() throws Exception {
        playTheSecondSong();
        assertTrue(music.isPlaying());
        assertEquals("http://" + address + "/card/Songs/song2.mp3", music.getNowPlaying().getFullUrl(true, true));
        assertEquals("Second Song", music.getCurrentTitle());
        assertEquals("The Band", music.getCurrentArtist());
    }

    @Test
    public void aSongInMyDownloadsPlaysFromThePhone() throws Exception {
        // A file in the phone's downloads directory; it is expected to play from its absolute
        // path, not from a drive URL.
        File tune = new File(ConnectUIFactory.getDownloadsDirectory(), "tune.mp3");
        Files.write(tune.toPath(), new byte[64]);
        // Reached from the browser's drawer.
        Robolectric.buildActivity(ConnectDeviceBrowserActivity.class).setup();
        Activity downloads = Robolectric.buildActivity(ConnectMyDownloadsActivity.class).setup().get();
        tap(downloads, "tune");
        Robolectric.buildActivity(ConnectMusicSongDetailActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        run(100);
        assertTrue(music.isPlaying());
        assertEquals(tune.getAbsolutePath(), playingPath());
    }

    @Test
    public void nextGoesToTheThirdAndPreviousBack() throws Exception {
        ConnectMusicSongDetailActivity player = playTheSecondSong().get();
        // Next moves song2 to song3; previous then goes back to song2.
        player.findViewById(R.id.btn_music_song_detail_fast_forward).performClick();
        run(100);
        assertEquals("/Songs/song3.mp3", playingPath());
        assertTrue(music.isPlaying());
        player.findViewById(R.id.btn_music_song_detail_rewind).performClick();
        run(100);
        assertEquals("/Songs/song2.mp3", playingPath());
    }

    @Test
    public void playPauseTogglesThePlayer() throws Exception {
        ConnectMusicSongDetailActivity player = playTheSecondSong().get();
        player.findViewById(R.id.btn_music_song_detail_play_pause).performClick();
        run(100);
        assertFalse(music.isPlaying());
        player.findViewById(R.id.btn_music_song_detail_play_pause).performClick();
        run(100);
        assertTrue(music.isPlaying());
    }

    @Test
    public void repeatSongReplaysItAtCompletion() throws Exception {
        ConnectMusicSongDetailActivity player = playTheSecondSong().get();
        shadowOf(player).clickMenuItem(R.id.menu_music_songDetail_repeatSong);
        // 6000 ms passes the song's 5000 ms end once, so the repeat must have started song2 again.
        run(6000);
        assertEquals("/Songs/song2.mp3", playingPath());
        assertTrue(music.isPlaying());
    }

    @Test
    public void seekShuffleAndRepeatFolderReachTheService() throws Exception {
        ConnectMusicSongDetailActivity player = playTheSecondSong().get();
        SeekBar seek = player.findViewById(R.id.seek_music_song_detail);
        // The listener is called directly, as a user drag to 3000 ms would; playback goes on
        // during run, so progress is at least 3000.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 3000, true);
        run(100);
        assertTrue(music.getCurrentProgress() >= 3000);
        shadowOf(player).clickMenuItem(R.id.menu_music_songDetail_shuffle);
        run(100);
        assertTrue(music.isShuffle());
        // The second tap turns shuffle off, so the next song after this is certain.
        shadowOf(player).clickMenuItem(R.id.menu_music_songDetail_shuffle);
        shadowOf(player).clickMenuItem(R.id.menu_music_songDetail_repeatArtist);
        player.findViewById(R.id.btn_music_song_detail_fast_forward).performClick();
        // Next moves to song3, the folder's last; 6000 ms passes its 5000 ms end, and the repeat
        // wraps to song1.
        run(6000);
        // The folder starts again after its last song.
        assertEquals("/Songs/song1.mp3", playingPath());
    }

    @Test
    public void shuffleReachingTheServiceBeforeAnySongIsQueuedIsKept() throws Exception {
        // As the player's menu sends it while the first song's tags are still loading.
        app.startService(new Intent(app, MusicService.class).setAction(MusicService.ACTION_SHUFFLE_ON));
        // No song is queued yet, so the flag has to be kept on its own until one is.
        run(100);
        assertTrue(music.isShuffle());
    }

    @Test
    public void theNotificationAndTheMiniBarShowTheTitle() throws Exception {
        // With the player paused and stopped, the service's foreground notification still names
        // the song.
        playTheSecondSong().pause().stop();
        Notification notification = shadowOf(music).getLastForegroundNotification();
        assertEquals("Second Song", notification.extras.getString(Notification.EXTRA_TITLE));
        // Resuming the browser shows its mini-bar, which is then read for the same title.
        browser.start().resume();
        run(100);
        View bar = browser.get().findViewById(R.id.music_player);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Second Song", ((TextView) bar.findViewById(R.id.txt_music_player_content_song_name)).getText().toString());
    }

    @Test
    public void aMediaButtonPausePausesIt() throws Exception {
        playTheSecondSong();
        // As Android delivers a headset's pause: to the app's media-button receiver, made from the manifest.
        Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        // Exactly one receiver must resolve from the manifest; it is made from its class name with
        // its no-argument constructor and given the press, as a broadcast would.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(press, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getDeclaredConstructor().newInstance())
                .onReceive(app, press);
        run(100);
        assertFalse(music.isPlaying());
    }

    @Test
    public void theMiniBarDrivesTheServiceAndFollowsItsStateBroadcasts() throws Exception {
        playTheSecondSong().pause().stop();
        browser.start().resume();
        run(100);
        View bar = browser.get().findViewById(R.id.music_player);
        // The mini-bar's next button moves song2 to song3 in the service.
        bar.findViewById(R.id.btn_music_player_content_fast_forward).performClick();
        run(100);
        assertEquals("/Songs/song3.mp3", playingPath());
        // The service's MUSIC_STATE_CHANGE broadcast brings the new song to the bar.
        assertEquals(music.getCurrentTitle(), ((TextView) bar.findViewById(R.id.txt_music_player_content_song_name)).getText().toString());
    }

    @Test
    public void tappingTheNotificationLandsBackInThePlayer() throws Exception {
        playTheSecondSong().pause().stop();
        // The intent saved in the notification's PendingIntent opens the landing activity; that
        // starts the browser, and the browser starts the player.
        Intent tapped = shadowOf(shadowOf(music).getLastForegroundNotification().contentIntent).getSavedIntent();
        Robolectric.buildActivity(MusicNotificationLandingActivity.class, tapped).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ConnectDeviceBrowserActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(ConnectDeviceBrowserActivity.class, next).setup();
        assertEquals(ConnectMusicSongDetailActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theNotificationsButtonsPauseResumeAndClose() throws Exception {
        playTheSecondSong();
        // The notification's own view, as the phone's shade shows it, and its buttons tapped.
        View shade = shadowOf(music).getLastForegroundNotification().contentView.apply(app, null);
        shade.findViewById(R.id.btn_music_player_notification_play_pause).performClick();
        run(100);
        assertFalse(music.isPlaying());
        shade.findViewById(R.id.btn_music_player_notification_play_pause).performClick();
        run(100);
        assertTrue(music.isPlaying());
        // Stop clears what is playing, not just the playback.
        shade.findViewById(R.id.btn_music_player_notification_stop).performClick();
        run(100);
        assertFalse(music.hasNowPlaying());
    }

    @Test
    public void aSongRenamedWhileItPlaysPlaysOnAndComesRoundUnderItsNewName() throws Exception {
        ConnectMusicSongDetailActivity player = playTheSecondSong().get();
        // The rename dialog is found by its fragment tag once it is shown, then given song9.mp3
        // and confirmed.
        shadowOf(player).clickMenuItem(R.id.menu_photosViewer_rename);
        runUntil(() -> player.getFragmentManager().findFragmentByTag(ConnectRenameDialogFragment.FRAG_TAG) != null);
        Dialog ask = ((DialogFragment) player.getFragmentManager().findFragmentByTag(ConnectRenameDialogFragment.FRAG_TAG)).getDialog();
        ((EditText) ask.findViewById(R.id.renameDialog_name)).setText("song9.mp3");
        ask.findViewById(R.id.renameDialog_okButton).performClick();
        // Each check runs the looper for another 100 ms, so the rename's round trips can finish;
        // it waits until the service's path carries the new name and the song still plays.
        runUntil(() -> {
            run(100);
            return "/Songs/song9.mp3".equals(playingPath()) && music.isPlaying();
        });
        // Next then previous brings the renamed song round again; its URL must now use song9.mp3.
        player.findViewById(R.id.btn_music_song_detail_fast_forward).performClick();
        run(100);
        player.findViewById(R.id.btn_music_song_detail_rewind).performClick();
        run(100);
        assertEquals("http://" + address + "/card/Songs/song9.mp3", music.getNowPlaying().getFullUrl(true, true));
    }

    @Test
    public void theLastSongsEndLeavesThePlayerAndTheMiniBarShowingPlay() throws Exception {
        ConnectMusicSongDetailActivity player = playTheSecondSong().get();
        // Next moves song2 to song3, the last song; with no repeat, 6000 ms passes its end and
        // playback stops.
        player.findViewById(R.id.btn_music_song_detail_fast_forward).performClick();
        run(6000);
        assertFalse(music.isPlaying());
        ImageButton playPause = player.findViewById(R.id.btn_music_song_detail_play_pause);
        // Both the player's button and the mini-bar's button must be showing the play drawable,
        // checked by the resource it was made from.
        assertEquals(R.drawable.wfd_music_play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        browser.start().resume();
        run(100);
        ImageButton bar = browser.get().findViewById(R.id.music_player).findViewById(R.id.btn_music_player_content_play_pause);
        assertEquals(R.drawable.wfd_music_play, shadowOf(bar.getDrawable()).getCreatedFromResId());
    }

    private static ArrayList<SongData> threeLibrarySongs() {
        ArrayList<SongData> songs = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Each song is built from a length string only; the tests compare against whatever
            // name and artist SongData gives it.
            songs.add(new SongData("3:00"));
        }
        return songs;
    }

    @Test
    public void aSongOfTheMusicLibraryPlays() throws Exception {
        SongData song = threeLibrarySongs().get(1);
        // As the songs list and the album's song list hand a song to the player.
        Robolectric.buildActivity(ConnectMusicSongDetailActivity.class, new Intent(app, ConnectMusicSongDetailActivity.class)
                .putExtra("com.valtalix.connect.ui.devicebrowser.music.songs.SONG", song)).setup();
        run(100);
        assertTrue(music.isPlaying());
        assertEquals(song.getSongName(), music.getCurrentTitle());
        assertEquals(song.getArtistName(), music.getCurrentArtist());
    }

    @Test
    public void aPlaylistPlaysFromTheTappedSongAndAnAlbumFromItsFirst() throws Exception {
        PlaylistData playlist = new PlaylistData(threeLibrarySongs());
        Activity playlistScreen = Robolectric.buildActivity(ConnectMusicPlaylistDetailActivity.class,
                new Intent(app, ConnectMusicPlaylistDetailActivity.class).putExtra(ConnectMusicPlaylistDetailActivity.PLAYLIST, playlist)).setup().get();
        ListView list = playlistScreen.findViewById(R.id.list_music_playlist_songs);
        SongData tapped = (SongData) list.getAdapter().getItem(1);
        // Row 1 is tapped; the service must start there while still holding all three songs in its
        // collection.
        list.performItemClick(null, 1, 1);
        Robolectric.buildActivity(ConnectMusicSongDetailActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        run(100);
        assertEquals(tapped.getSongName(), music.getCurrentTitle());
        assertEquals(3, music.getCollection().getFiles().size());

        AlbumData album = new AlbumData(threeLibrarySongs(), "Artist 1");
        Activity albumScreen = Robolectric.buildActivity(ConnectMusicAlbumDetailActivity.class,
                new Intent(app, ConnectMusicAlbumDetailActivity.class).putExtra(ConnectMusicAlbumDetailActivity.ALBUM, album)).setup().get();
        // The album's play button starts the album from its first song.
        albumScreen.findViewById(R.id.btn_music_album_play).performClick();
        Robolectric.buildActivity(ConnectMusicSongDetailActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        run(100);
        assertEquals(album.getSongs().get(0).getSongName(), music.getCurrentTitle());
        assertTrue(music.isPlaying());
    }

    @Test
    public void onAWMDDriveTheMusicTabsShowTheirListsAndAnAlbumPlays() throws Exception {
        Activity screen = wmdBrowserOnMusic();
        ViewPager pager = screen.findViewById(R.id.deviceBrowser_music_viewPager);
        // The music pager has five tabs; each is shown in turn and its fragment read back.
        AbstractConnectMusicFragment<?>[] tabs = new AbstractConnectMusicFragment<?>[5];
        for (int i = 0; i < 5; i++) {
            pager.setCurrentItem(i);
            run(100);
            // Each page fragment is found in the content fragment's child manager under the tag
            // "android:switcher:<pager id>:<position>".
            tabs[i] = (AbstractConnectMusicFragment<?>) screen.getFragmentManager().findFragmentById(R.id.activity_content)
                    .getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.deviceBrowser_music_viewPager + ":" + i);
            // The tab's grid shows the items the code made for it.
            GridView grid = tabs[i].getView().findViewById(R.id.grid_music_grid_view);
            List<Object> shown = new ArrayList<>();
            for (int p = 0; p < grid.getAdapter().getCount(); p++) {
                // Null entries in the grid are skipped; the remaining items must be the same in
                // number as the fragment's musicItems and include all of them.
                if (grid.getAdapter().getItem(p) != null) {
                    shown.add(grid.getAdapter().getItem(p));
                }
            }
            assertEquals(tabs[i].musicItems.size(), shown.size());
            assertTrue(shown.containsAll(tabs[i].musicItems));
        }
        // Every generated album holds songs: the first the grid shows is tapped, then its play button.
        pager.setCurrentItem(1);
        run(100);
        GridView albums = tabs[1].getView().findViewById(R.id.grid_music_grid_view);
        // The first non-null entry of the albums grid is tapped.
        int first = 0;
        while (albums.getAdapter().getItem(first) == null) {
            first++;
        }
        AlbumData album = (AlbumData) albums.getAdapter().getItem(first);
        albums.performItemClick(null, first, first);
        Activity albumScreen = Robolectric.buildActivity(ConnectMusicAlbumDetailActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        albumScreen.findViewById(R.id.btn_music_album_play).performClick();
        Robolectric.buildActivity(ConnectMusicSongDetailActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        run(100);
        assertTrue(music.isPlaying());
        assertEquals(album.getSongs().get(0).getSongName(), music.getCurrentTitle());
    }

    @Test
    public void onAWMDDriveTheMusicTabShowsItsPagesAgainAfterAnotherTab() throws Exception {
        Activity screen = wmdBrowserOnMusic();
        ActionBar bar = screen.getActionBar();
        // Waits for the music pages to show before leaving the tab.
        runUntil(() -> screen.findViewById(R.id.grid_music_grid_view) != null);
        bar.setSelectedNavigationItem(0);
        // Tab 0 brings back the landing fragment, which replaces the music fragment.
        runUntil(() -> screen.getFragmentManager().findFragmentById(R.id.activity_content) instanceof ConnectDeviceBrowserLandingFragment);
        bar.setSelectedNavigationItem(3);
        runUntil(() -> screen.getFragmentManager().findFragmentById(R.id.activity_content) instanceof ConnectDeviceBrowserMusicFragment);
        run(100);
        // The new pager holds the music pages again: the first one's grid shows.
        ViewPager pager = screen.findViewById(R.id.deviceBrowser_music_viewPager);
        // The music fragment that comes back has a new pager, and it must hold a grid again.
        assertNotNull(pager.findViewById(R.id.grid_music_grid_view));
    }

    /** A browser connected to a WMD drive, on its Music tab. */
    private Activity wmdBrowserOnMusic() throws Exception {
        // The model is set before the connection is made and handed to WearableSDK.
        drive.set("model", "WMD");
        WearableSDK.getInstance().setCurrentDevice(DriveTestSupport.connect(address));
        Activity screen = Robolectric.buildActivity(ConnectDeviceBrowserActivity.class).setup().get();
        ActionBar bar = screen.getActionBar();
        // A WMD drive's browser shows six tabs; index 3 is Music.
        runUntil(() -> bar.getNavigationItemCount() == 6);
        bar.setSelectedNavigationItem(3);
        runUntil(() -> screen.getFragmentManager().findFragmentById(R.id.activity_content) instanceof ConnectDeviceBrowserMusicFragment);
        return screen;
    }
}
