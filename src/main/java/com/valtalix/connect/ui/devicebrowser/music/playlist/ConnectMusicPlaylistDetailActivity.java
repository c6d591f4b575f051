/*
 * Shows, edits or creates one playlist in a single list backed by a SongAdapter. onCreate finds
 * and wires the views, then chooses the mode: a PlaylistData passed under PLAYLIST opens in VIEW,
 * and otherwise an empty playlist opens in CREATE. setCurrentMode shows or hides the editing
 * controls and picks what the adapter lists. VIEW lists the playlist's songs, while EDIT and
 * CREATE list the generated candidates in musicItems, with EDIT checking the songs already in the
 * playlist. onMusicListLoaded rebuilds musicItems and reapplies the mode, and row taps open song
 * details in VIEW or toggle checks otherwise.
 */
package com.valtalix.connect.ui.devicebrowser.music.playlist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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

public class ConnectMusicPlaylistDetailActivity extends
		AbstractConnectMusicDetailActivity
{
	/**
	 * Extra key for the PlaylistData to show; ConnectMusicPlaylistFragment puts the tapped
	 * playlist under it.
	 */
	public static final String PLAYLIST = "com.valtalix.connect.ui.devicebrowser.music.playlist.PLAYLIST";

	private static enum PlaylistMode
	{
		VIEW, EDIT, CREATE;
	}

	private ArrayList<SongData> musicItems;
	private SongAdapter adapter;
	private PlaylistData currentPlaylist;
	/**
	 * Only a starting value; onCreate always sets the mode again through setCurrentMode.
	 */
	private PlaylistMode currentMode = PlaylistMode.CREATE;

	private EditText playlistNameEditText;
	private ListView songsList;
	private Button addSongsButton;
	private Button doneButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_playlist_activity);

		if (adapter == null)
		{
			// The adapter starts with no items; setCurrentMode fills it.
			adapter = new SongAdapter(this, null, 0,
					ConnectDeviceBrowserLayoutMode.LIST, false);
		}

		playlistNameEditText = (EditText) findViewById(R.id.edit_music_playlist_playlist_name);
		playlistNameEditText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				// Copies the name into the playlist on every change; currentPlaylist is assigned
				// further down in onCreate.
				currentPlaylist.setPlaylistName(playlistNameEditText.getText()
						.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
		playlistNameEditText
				.setOnEditorActionListener(new TextView.OnEditorActionListener()
				{
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event)
					{
						boolean handled = false;
						// IME_NULL comes with a key event for the Enter key; only the key-down is
						// handled, so the title updates once per press.
						if (actionId == EditorInfo.IME_NULL
								&& event.getAction() == KeyEvent.ACTION_DOWN)
						{
							// The title follows the name only when Enter is pressed, not on each
							// keystroke.
							getActionBar().setTitle(
									currentPlaylist.getPlaylistName());

							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									playlistNameEditText.getWindowToken(), 0);

							handled = true;
						}

						return handled;
					}
				});

		addSongsButton = (Button) findViewById(R.id.btn_music_playlist_add_songs);
		addSongsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Appends the rows the user checked; the mode stays the same.
				currentPlaylist.addSongs(adapter.getCheckedItems());
			}
		});

		doneButton = (Button) findViewById(R.id.btn_music_playlist_done);
		doneButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Leaving editing for VIEW makes the list show currentPlaylist's songs.
				setCurrentMode(PlaylistMode.VIEW);
			}
		});

		songsList = (ListView) findViewById(R.id.list_music_playlist_songs);
		songsList.setAdapter(adapter);
		songsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				if (currentMode == PlaylistMode.VIEW)
				{
					// When viewing, open the song detail page
					Intent intent = new Intent(
							ConnectMusicPlaylistDetailActivity.this,
							ConnectMusicSongDetailActivity.class);
					intent.putExtra("com.valtalix.connect.ui.devicebrowser.music.songs.SONG",
							(Serializable) adapter.getItem(position));
					// The player plays the playlist, from the tapped song on.
					intent.putExtra(ConnectMusicSongDetailActivity.PLAYLIST, currentPlaylist);
					intent.putExtra(ConnectMusicSongDetailActivity.INDEX,
							currentPlaylist.getSongs().indexOf(adapter.getItem(position)));
					startActivity(intent);
				} else
				{
					// In EDIT and CREATE a tap toggles the row's check instead of navigating.
					adapter.setItemChecked(position,
							!adapter.isItemChecked(position));
				}
			}
		});

		// Tell the activity about the current playlist
		if (getIntent() != null && getIntent().hasExtra(PLAYLIST))
		{
			currentPlaylist = (PlaylistData) getIntent().getSerializableExtra(
					PLAYLIST);
			// setCurrentMode touches the views found above, so it must run after them.
			setCurrentMode(PlaylistMode.VIEW);
			getActionBar().setTitle(currentPlaylist.getPlaylistName());
		} else
		{
			// This playlist starts with a null song list.
			currentPlaylist = new PlaylistData(null);
			setCurrentMode(PlaylistMode.CREATE);
			getActionBar().setTitle("Create Playlist");
		}

		// The up arrow is handled in onOptionsItemSelected, where it calls finish.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(false);
	}

	// Menu Handling

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_music_playlist, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Unknown items return false so other handlers can process them.
		boolean handled = true;
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Up simply closes this activity and returns to whatever started it.
				finish();
				break;

			case R.id.menu_music_playlist_edit:
				setCurrentMode(PlaylistMode.EDIT);
				break;

			case R.id.menu_music_playlist_delete:
				Toast.makeText(this, "Delete: Not Implemented",
						Toast.LENGTH_SHORT).show();
				break;
			case R.id.menu_music_playlist_download:
				Toast.makeText(this, "Download: Not Implemented",
						Toast.LENGTH_SHORT).show();
				break;
			case R.id.menu_music_playlist_share:
				Toast.makeText(this, "Share: Not Implemented",
						Toast.LENGTH_SHORT).show();
				break;
			case R.id.menu_music_playlist_shuffle:
				Toast.makeText(this, "Shuffle: Not Implemented",
						Toast.LENGTH_SHORT).show();
				break;

			default:
				handled = false;
				break;
		}

		return handled;
	}

	private void setCurrentMode(PlaylistMode mode)
	{
		// Each branch sets all three controls and the adapter's items, so calling this again with
		// the same mode refreshes the screen.
		currentMode = mode;

		switch (currentMode)
		{
			case CREATE:
				playlistNameEditText.setVisibility(View.VISIBLE);
				addSongsButton.setVisibility(View.VISIBLE);
				doneButton.setVisibility(View.VISIBLE);
				// musicItems stays null until onMusicListLoaded has run, and is passed on as it
				// is.
				adapter.setItems(musicItems, false);
				break;

			case EDIT:
				playlistNameEditText.setVisibility(View.VISIBLE);
				addSongsButton.setVisibility(View.VISIBLE);
				doneButton.setVisibility(View.VISIBLE);
				adapter.setItems(musicItems, false);
				// Checks are applied after setItems, item by item, for every song already in the
				// playlist.
				if (currentPlaylist.getSongs() != null)
				{
					for (SongData song : currentPlaylist.getSongs())
					{
						adapter.setItemChecked(song, true);
					}
				}
				break;

			case VIEW:
				playlistNameEditText.setVisibility(View.GONE);
				addSongsButton.setVisibility(View.GONE);
				doneButton.setVisibility(View.GONE);
				adapter.setItems(currentPlaylist.getSongs(), false);
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem editItem = menu
				.findItem(R.id.menu_music_playlist_edit);
		// The edit entry is shown only when a playlist is present.
		editItem.setVisible(currentPlaylist != null);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onMusicListLoaded(List<AudioMetadataTag> musicList)
	{
		// Rebuilt on each load and used only as candidates for adding to a playlist.
		musicItems = hack_processMusicList(musicList); // For creation

		// The adapter test covers a load that arrives before onCreate has created the adapter.
		if (adapter != null)
		{
			// Reapplying the current mode hands the new musicItems to the adapter in EDIT and
			// CREATE.
			setCurrentMode(currentMode);
		}
	}

	private ArrayList<SongData> hack_processMusicList(
			List<AudioMetadataTag> musicList)
	{
		// Yields 0 to 19 SongData, each built from a random "m:ss" string; musicList supplies only
		// its size and leading tags.
		ArrayList<SongData> retval = new ArrayList<SongData>();

		Random random = new Random(new Date().getTime());

		if (musicList != null && musicList.size() > 0)
		{
			int numPlaylists = random.nextInt(20);

			for (int i = 0; i < numPlaylists; i++)
			{
				ArrayList<AudioMetadataTag> songs = new ArrayList<AudioMetadataTag>();
				int numSongs = random.nextInt(musicList.size() - 1);
				// Copies the first numSongs tags into a local list.
				songs.addAll(musicList.subList(0, numSongs));
				SongData playlist = new SongData(String.format("%d:%2d",
						random.nextInt(4), random.nextInt(59)));
				retval.add(playlist);
			}
		}

		return retval;
	}
}
