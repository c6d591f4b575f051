/*
 * Builds the playlist tab of the music browser from generated sample playlists instead of the
 * loaded music list. newInstance stores an animate-layout flag in the arguments bundle. onCreate
 * creates the PlaylistAdapter once, filled with random PlaylistData. onMusicListLoaded ignores
 * later loads. Selecting a playlist opens ConnectMusicPlaylistDetailActivity in VIEW mode with
 * that playlist. Selecting a group item opens it with no extra, which puts the activity in CREATE
 * mode.
 */
package com.valtalix.connect.ui.devicebrowser.music.playlist;

import android.content.Intent;
import android.os.Bundle;

import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.devicebrowser.music.AbstractConnectMusicFragment;
import com.valtalix.connect.ui.devicebrowser.music.HackMusicFileGenerator;
import com.valtalix.connect.ui.devicebrowser.music.songs.SongData;
import com.lorberia.sdk.data.AudioMetadataTag;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class ConnectMusicPlaylistFragment extends
		AbstractConnectMusicFragment<PlaylistData>
{
	// Constants

	public static final String FRAG_TAG = "fragment-"
			+ ConnectMusicPlaylistFragment.class.getName();

	// Static Methods

	public static final ConnectMusicPlaylistFragment newInstance()
	{
		// The no-argument form animates the layout.
		return newInstance(true);
	}

	public static final ConnectMusicPlaylistFragment newInstance(
			boolean animateLayout)
	{
		ConnectMusicPlaylistFragment retval = new ConnectMusicPlaylistFragment();

		Bundle args = new Bundle();
		// Arguments survive fragment re-creation, unlike constructor parameters.
		args.putBoolean("com.valtalix.connect.ui.devicebrowser.music.ANIMATE_LAYOUT",
				animateLayout);
		retval.setArguments(args);

		return retval;
	}

	// Instance Overrides

	@Override
	public String getFragmentTag()
	{
		return FRAG_TAG;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Built only when the adapter is missing, so an existing adapter keeps its generated
		// playlists.
		if (adapter == null)
		{
			musicItems = hack_processMusicList(HackMusicFileGenerator
					.getInstance().getMusicList());
			adapter = new PlaylistAdapter(getActivity(), musicItems, 0,
					ConnectUIFactory.getFilesLayoutMode(), false);
		}
	}

	@Override
	protected void onMusicListLoaded(List<AudioMetadataTag> musicList)
	{
	}

	@Override
	protected void onItemSelected(PlaylistData item)
	{
		Intent playlistIntent = new Intent(getActivity(),
				ConnectMusicPlaylistDetailActivity.class);
		// The detail activity reads this back with getSerializableExtra and opens in VIEW mode.
		playlistIntent.putExtra(ConnectMusicPlaylistDetailActivity.PLAYLIST,
				item);
		startActivity(playlistIntent);
	}
	
	@Override
	protected void onGroupItemSelected(int position)
	{
		// Without the PLAYLIST extra the detail activity starts with a new empty playlist in
		// CREATE mode.
		Intent playlistIntent = new Intent(getActivity(),
				ConnectMusicPlaylistDetailActivity.class);
		startActivity(playlistIntent);
	}

	// Utility Methods

	private ArrayList<PlaylistData> hack_processMusicList(
			List<AudioMetadataTag> musicList)
	{
		// Uses only the size of musicList: the result has 0 to 19 playlists, each with 0 to size-2
		// placeholder songs, so 10 tags give at most 8.
		ArrayList<PlaylistData> retval = new ArrayList<PlaylistData>();

		// Seeded with the current time, so each call gives different playlists.
		Random random = new Random(new Date().getTime());

		if (musicList != null && musicList.size() > 0)
		{
			int numPlaylists = random.nextInt(20);

			for (int i = 0; i < numPlaylists; i++)
			{
				ArrayList<SongData> songs = new ArrayList<SongData>();
				int numSongs = random.nextInt(musicList.size() - 1);
				for (int j = 0; j < numSongs; j++)
				{
					// Unlike the genre fragment, "%d:%d" does not pad, so 1 and 5 give "1:5".
					songs.add(new SongData(String.format("%d:%d", random.nextInt(4),
							random.nextInt(59))));
				}
				PlaylistData playlist = new PlaylistData(songs);
				retval.add(playlist);
			}
		}

		return retval;
	}
}
