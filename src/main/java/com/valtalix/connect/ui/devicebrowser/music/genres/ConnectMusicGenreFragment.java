/*
 * Builds the genre tab of the music browser from generated sample data instead of the device's
 * loaded music list. newInstance stores an animate-layout flag in the arguments bundle. onCreate
 * creates the GenreAdapter once, filling it with random GenreData built from the size of
 * HackMusicFileGenerator's list. onMusicListLoaded does nothing, so later loads never change what
 * is shown. Tapping a genre starts the artist detail activity and passes the genre's name as the
 * artist name.
 */
package com.valtalix.connect.ui.devicebrowser.music.genres;

import android.content.Intent;
import android.os.Bundle;

import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.devicebrowser.music.AbstractConnectMusicFragment;
import com.valtalix.connect.ui.devicebrowser.music.HackMusicFileGenerator;
import com.valtalix.connect.ui.devicebrowser.music.artists.ConnectMusicArtistDetailActivity;
import com.valtalix.connect.ui.devicebrowser.music.songs.SongData;
import com.lorberia.sdk.data.AudioMetadataTag;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class ConnectMusicGenreFragment extends AbstractConnectMusicFragment<GenreData>
{
	// Constants

	public static final String FRAG_TAG = "fragment-"
			+ ConnectMusicGenreFragment.class.getName();

	// Static Methods

	public static final ConnectMusicGenreFragment newInstance()
	{
		// The no-argument form animates the layout.
		return newInstance(true);
	}

	public static final ConnectMusicGenreFragment newInstance(
			boolean animateLayout)
	{
		ConnectMusicGenreFragment retval = new ConnectMusicGenreFragment();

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

		// The list and adapter are built only when the adapter is missing, so an existing adapter
		// keeps its generated genres instead of drawing new random ones.
		if (adapter == null)
		{
			musicItems = hack_processMusicList(HackMusicFileGenerator
					.getInstance().getMusicList());
			adapter = new GenreAdapter(getActivity(), musicItems, 0,
					ConnectUIFactory.getFilesLayoutMode(), false);
		}
	}

	/**
	 * Left empty, so the genre list does not follow the loaded music list.
	 */
	@Override
	protected void onMusicListLoaded(List<AudioMetadataTag> musicList)
	{
	}

	@Override
	protected void onItemSelected(GenreData item)
	{
		Intent artistDetailIntent = new Intent(getActivity(),
				ConnectMusicArtistDetailActivity.class);
		// The genre name goes under the artist-name key, so the artist detail screen receives it
		// as an artist name.
		artistDetailIntent
				.putExtra(
						"intent-artistDetail_artistName",
						item.getGenreName());
		startActivity(artistDetailIntent);
	}

	// Utility Methods

	private ArrayList<GenreData> hack_processMusicList(
			List<AudioMetadataTag> musicList)
	{
		// Only the size of musicList is used, not its tags: the result has 0 to 19 genres, each
		// holding placeholder SongData built from a random time string.
		ArrayList<GenreData> retval = new ArrayList<GenreData>();

		// Seeded with the current time, so each call gives a different list.
		Random random = new Random(new Date().getTime());

		if (musicList != null && musicList.size() > 0)
		{
			// nextInt(20) returns 0 to 19, so the result can be empty even when music exists.
			int numPlaylists = random.nextInt(20);

			for (int i = 0; i < numPlaylists; i++)
			{
				ArrayList<SongData> songs = new ArrayList<SongData>();
				// The bound is exclusive: with 10 tags, a genre gets 0 to 8 songs.
				int numSongs = random.nextInt(musicList.size() - 1);
				for (int j = 0; j < numSongs; j++)
				{
					// Minutes are 0 to 3 and seconds 0 to 58; "%2d" pads the seconds with a space,
					// so 2 and 7 give "2: 7".
					songs.add(new SongData(String.format("%d:%2d", random.nextInt(4),
							random.nextInt(59))));
				}
				// GenreData names itself from a static counter, so the names carry on from earlier
				// calls.
				GenreData playlist = new GenreData(songs);
				retval.add(playlist);
			}
		}

		return retval;
	}
}
