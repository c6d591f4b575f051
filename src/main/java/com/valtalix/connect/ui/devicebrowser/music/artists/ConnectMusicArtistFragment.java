/*
 * Supplies the artist list for the music browser: on first creation it builds random ArtistData
 * from the shared music list and wraps it in an ArtistAdapter. Tapping an artist opens
 * ConnectMusicArtistDetailActivity with that artist's name.
 */
package com.valtalix.connect.ui.devicebrowser.music.artists;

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

public class ConnectMusicArtistFragment extends AbstractConnectMusicFragment<ArtistData> {
	public static final String FRAG_TAG = "fragment-" + ConnectMusicArtistFragment.class.getName();

	public static final ConnectMusicArtistFragment newInstance() {
		return newInstance(true);
	}

	/**
	 * Creates a new instance of this Fragment.
	 * @param animateLoadingState whether to animate the layout
	 */
	public static final ConnectMusicArtistFragment newInstance(boolean animateLoadingState) {
		ConnectMusicArtistFragment retval = new ConnectMusicArtistFragment();
		Bundle args = new Bundle();
		args.putBoolean("com.valtalix.connect.ui.devicebrowser.music.ANIMATE_LAYOUT", animateLoadingState);
		retval.setArguments(args);
		return retval;
	}

	@Override
	public String getFragmentTag() {
		return FRAG_TAG;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// adapter and musicItems are fields of the base fragment; an existing adapter is kept, so
		// the list is generated only when none is set.
		if(adapter == null) {
			musicItems = hack_processMusicList(HackMusicFileGenerator.getInstance().getMusicList());

			adapter = new ArtistAdapter(getActivity(), musicItems, 0, ConnectUIFactory.getFilesLayoutMode(), false);
		}
	}

	@Override
	protected void onMusicListLoaded(List<AudioMetadataTag> tmp) {
	}

	private ArrayList<ArtistData> hack_processMusicList(List<AudioMetadataTag> tags) {
		ArrayList<ArtistData> retval = new ArrayList<ArtistData>();

		//randomly generate some artists
		Random rgen = new Random(new Date().getTime());
		// A null or empty tag list yields an empty result; the seed is the current time, so each
		// run differs.
		if(tags != null && tags.size() > 0) {
			// nextInt(20) gives 0 to 19 artists, so even a non-empty list can produce none.
			int numPlaylists = rgen.nextInt(20);

			for(int i = 0; i < numPlaylists; i++) {
				//randomly generate the songs in this artist
				ArrayList<SongData> songs = new ArrayList<SongData>();
				// The song count stays below tags.size() - 1: with 5 tags it is 0 to 3, and with
				// one tag it is 0, which avoids nextInt(0), since that throws.
				int numSongs =  tags.size() > 1 ? rgen.nextInt(tags.size() - 1) : 0;
				for(int j = 0; j < numSongs; j++) {
					// Minutes run 0 to 3 and seconds 0 to 58, and %2d space-pads single digits, so
					// 2 and 7 give "2: 7".
					songs.add(new SongData(String.format("%d:%2d", rgen.nextInt(4), rgen.nextInt(59)))); //FIXME make this more super-duper-real, but for now this is good enough
				}
				
				//generate the artist
				ArtistData artist = new ArtistData(songs);
				// ArtistData names itself from a static counter, so names keep counting up across
				// calls.
				retval.add(artist);
			}
		}

		return retval;
	}

	@Override
	protected void onItemSelected(ArtistData item) {
		Intent artistDetailIntent = new Intent(getActivity(), ConnectMusicArtistDetailActivity.class);
		// Only the name string is sent, under the key the detail activity reads for its title.
		artistDetailIntent.putExtra(ConnectMusicArtistDetailActivity.INTENT_ARTIST_DETAIL_ARTIST_NAME, item.getArtistName());
		startActivity(artistDetailIntent);
	}
}
