/*
 * Album detail screen. onCreate sets up a custom action bar and a SongAdapter over the songs
 * field, then wires play and shuffle to open the song detail screen with the whole album and row
 * taps to open it with the tapped item. onResume and onMusicListLoaded both call updateAlbumData,
 * which re-reads the album from the intent's ALBUM extra and refreshes the title and song count.
 * onMusicListLoaded builds the songs list and pushes it into the adapter once one exists.
 */
package com.valtalix.connect.ui.devicebrowser.music.albums;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valtalix.connect.R;
import com.valtalix.connect.data.type.ConnectDeviceBrowserLayoutMode;
import com.valtalix.connect.ui.devicebrowser.music.AbstractConnectMusicDetailActivity;
import com.valtalix.connect.ui.devicebrowser.music.songs.ConnectMusicSongDetailActivity;
import com.valtalix.connect.ui.devicebrowser.music.songs.SongAdapter;
import com.valtalix.connect.ui.devicebrowser.music.songs.SongData;
import com.lorberia.sdk.data.AudioMetadataTag;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class ConnectMusicAlbumDetailActivity extends AbstractConnectMusicDetailActivity {
	/**
	 * Intent extra key under which callers must put the AlbumData for this screen.
	 */
	public static final String ALBUM = "com.valtalix.connect.ui.devicebrowser.music.albums.ALBUM";

	private ListView albumDetailListView = null;
	private SongAdapter adapter;
	private AlbumData album;

	private Button actionBarHomeButton;
	private TextView actionBarRightTitle;

	private Button playButton;
	private Button shuffleButton;

	/**
	 * Null until onMusicListLoaded assigns it.
	 */
	private List<SongData> songs;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_album_detail_activity);

		initActionBar();

		// songs may still be null here; the adapter receives its entries later through setItems in
		// onMusicListLoaded.
		if (adapter == null) {
			adapter = new SongAdapter(this, songs, 0, ConnectDeviceBrowserLayoutMode.LIST, false);
		}

		playButton = (Button) findViewById(R.id.btn_music_album_play);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent songDetailIntent = new Intent(ConnectMusicAlbumDetailActivity.this, ConnectMusicSongDetailActivity.class);
				// The cast selects the Serializable overload of putExtra. The album is assigned by
				// updateAlbumData, which onResume runs before the buttons can be pressed.
				songDetailIntent.putExtra("com.valtalix.connect.ui.devicebrowser.music.songs.ALBUM", (Serializable) album);
				startActivity(songDetailIntent);
			}
		});

		shuffleButton = (Button) findViewById(R.id.btn_music_album_shuffle);
		shuffleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent songDetailIntent = new Intent(ConnectMusicAlbumDetailActivity.this, ConnectMusicSongDetailActivity.class);
				songDetailIntent.putExtra("com.valtalix.connect.ui.devicebrowser.music.songs.ALBUM", (Serializable) album);
				startActivity(songDetailIntent);
			}
		});

		albumDetailListView = (ListView) findViewById(R.id.music_albumDetail_listView);
		albumDetailListView.setAdapter(adapter);
		albumDetailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Intent songDetailIntent = new Intent(ConnectMusicAlbumDetailActivity.this, ConnectMusicSongDetailActivity.class);
				// Row taps pass the tapped adapter item under the SONG key instead of the album.
				songDetailIntent.putExtra("com.valtalix.connect.ui.devicebrowser.music.songs.SONG", (Serializable) adapter.getItem(position));
				startActivity(songDetailIntent);
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		updateAlbumData();
	}

	private void initActionBar() {
		// The custom view must be set before the lookups below, since they search inside
		// getCustomView.
		getActionBar().setCustomView(R.layout.wfd_actionbar_left_right_title_custom_view);
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		actionBarHomeButton = (Button) getActionBar().getCustomView().findViewById(R.id.btn_action_bar_back);
		actionBarHomeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		// Replaces the button background with a transparent color.
		actionBarHomeButton.setBackground(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

		actionBarRightTitle = (TextView) getActionBar().getCustomView().findViewById(R.id.txt_action_bar_right_title);

	}

	private void updateAlbumData() {
		// Requires the launching intent to carry the ALBUM extra; without it album is null and the
		// next line throws.
		album = (AlbumData) getIntent().getSerializableExtra(ALBUM);
		actionBarHomeButton.setText(album.getArtistName() + " - " + album.getAlbumName());
		// The count comes from the songs field, not from the album: 12 entries show "12 Songs",
		// and a null list shows "0 Songs".
		actionBarRightTitle.setText(Integer.toString(songs != null ? songs.size() : 0) + " Songs");
	}

	@Override
	protected void onMusicListLoaded(List<AudioMetadataTag> musicList) {
		// This is a post-load of the data
		songs = hack_processMusicList(musicList);

		// Relies on initActionBar having run, because updateAlbumData writes to the action bar
		// views.
		updateAlbumData();

		// NOTE Check if the adapter has been created
		if (adapter != null) {
			adapter.setItems(songs, false);
		}

	}

	/**
	 * FIXME This is a hack method to parse the metadata tags to put them in our lame structures.
	 * FIXME This needs to be thrown out
	 *
	 * @param musicList
	 * @return the generated song entries
	 */
	private ArrayList<SongData> hack_processMusicList(List<AudioMetadataTag> musicList) {
		ArrayList<SongData> retval = new ArrayList<SongData>();
		// Seeded with the current time in milliseconds, so each call produces a different result.
		Random random = new Random(new Date().getTime());

		// Make sure we have a music list
		if ((musicList != null) && (musicList.size() > 0)) {
			// Create lots of random sub groups for playlists
			int numPlaylists = random.nextInt(20);
			// numPlaylists ranges from 0 to 19, so the result can be empty even when the input
			// list is not.
			for (int i = 0; i < numPlaylists; i++) {
				// Create a random music list
				List<AudioMetadataTag> songs = new ArrayList<AudioMetadataTag>();
				// numSongs ranges from 0 to size-1, which keeps subList's end bound within the
				// list.
				int numSongs = random.nextInt(musicList.size());
				songs.addAll(musicList.subList(0, numSongs));

				// Fake duration ^_^
				SongData playlist = new SongData(String.format("%d:%2d", random.nextInt(4), random.nextInt(59)));
				// Each entry holds only a duration string. "%2d" pads seconds to width 2 with a
				// space, so a minute of 2 and a second of 5 give "2: 5".
				retval.add(playlist);
			}
		}

		// Done
		return retval;
	}
}
