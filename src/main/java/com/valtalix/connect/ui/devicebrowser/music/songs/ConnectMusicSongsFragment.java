/*
 * Shows a browsable list of songs through a SongAdapter and opens a detail screen for the song the
 * user picks. On creation, it builds SongData items from the generator's music list and hands them
 * to the adapter. Picking a song sends that item to the detail activity as a Serializable Intent
 * extra.
 */
package com.valtalix.connect.ui.devicebrowser.music.songs;

import android.content.Intent;
import android.os.Bundle;

import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.devicebrowser.music.AbstractConnectMusicFragment;
import com.valtalix.connect.ui.devicebrowser.music.HackMusicFileGenerator;
import com.lorberia.sdk.data.AudioMetadataTag;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class ConnectMusicSongsFragment extends AbstractConnectMusicFragment<SongData> {

	public static final String FRAG_TAG = "fragment-" + ConnectMusicSongsFragment.class.getName();

	public static final ConnectMusicSongsFragment newInstance() {
		return newInstance(true);
	}

	/**
	 * The animate flag travels in the arguments Bundle rather than in a field.
	 */
	public static final ConnectMusicSongsFragment newInstance(boolean animateLayout) {
		ConnectMusicSongsFragment retval = new ConnectMusicSongsFragment();

		Bundle args = new Bundle();
		args.putBoolean("com.valtalix.connect.ui.devicebrowser.music.ANIMATE_LAYOUT", animateLayout);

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

		// The list and adapter are built only when no adapter exists yet; the adapter starts at
		// sort index 0, TITLE_ASC.
		if (adapter == null) {
			musicItems = hack_processMusicList(HackMusicFileGenerator.getInstance().getMusicList());

			adapter = new SongAdapter(getActivity(), musicItems, 0, ConnectUIFactory.getFilesLayoutMode(), false);
		}
	}

	@Override
	protected void onMusicListLoaded(List<AudioMetadataTag> musicList) {
	}

	private ArrayList<SongData> hack_processMusicList(List<AudioMetadataTag> musicList) {
		ArrayList<SongData> retval = new ArrayList<SongData>();
		// Seeded from the current time, so counts and lengths differ between runs.
		Random random = new Random(new Date().getTime());

		// The input list only gates generation: a null or empty list yields no items, and
		// otherwise none of its entries are read.
		if (musicList != null && musicList.size() > 0) {
			SongData songData;

			// nextInt(20) gives 0 to 19 items, so the result can be empty even for a non-empty
			// input.
			int numPlaylists = random.nextInt(20);
			for (int i = 0; i < numPlaylists; i++) {
				// Minutes are 0 to 3 and seconds 0 to 58, with seconds space-padded to width 2, so
				// 2 and 7 give "2: 7".
				songData = new SongData(String.format("%d:%2d", random.nextInt(4), random.nextInt(59)));

				retval.add(songData);
			}
		}

		return retval;
	}

	@Override
	protected void onItemSelected(SongData item) {
		Intent songDetailIntent = new Intent(getActivity(), 
											 ConnectMusicSongDetailActivity.class);
		
		// The item goes in as a Serializable extra, which SongData supports.
		songDetailIntent.putExtra("com.valtalix.connect.ui.devicebrowser.music.songs.SONG", item);
		startActivity(songDetailIntent);
	}
}
