package com.valtalix.connect.ui.devicebrowser.music.albums;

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

public class ConnectMusicAlbumsFragment extends AbstractConnectMusicFragment<AlbumData> {
	public static final String FRAG_TAG = "fragment-" + ConnectMusicAlbumsFragment.class.getName();

	public static final ConnectMusicAlbumsFragment newInstance() {
		return newInstance(true);
	}

	/**
	 * Creates a new instance of this Fragment.
	 * @param animateLoadingState whether to animate the layout
	 */
	public static final ConnectMusicAlbumsFragment newInstance(boolean animateLoadingState) {
		ConnectMusicAlbumsFragment retval = new ConnectMusicAlbumsFragment();
		Bundle args = new Bundle();
		// This argument key is the same one ConnectMusicArtistFragment uses.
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

		// Items and adapter are built only when no adapter exists yet, so a repeated onCreate
		// keeps the existing list.
		if(adapter == null) {
			musicItems = hack_processMusicList(HackMusicFileGenerator.getInstance().getMusicList());	//FIXME do something more interesting

			adapter = new AlbumAdapter(getActivity(), musicItems, 0, ConnectUIFactory.getFilesLayoutMode(), false);
		}
	}

	@Override
	protected void onMusicListLoaded(List<AudioMetadataTag> tmp) {
		//FIXME do something interesting with this data...most likely some sort of post-load processing
	}

	private ArrayList<AlbumData> hack_processMusicList(List<AudioMetadataTag> tags) {
		ArrayList<AlbumData> retval = new ArrayList<AlbumData>();

		//randomly generate some albums
		Random rgen = new Random(new Date().getTime());
		// A null or empty tag list gives an empty album list. Otherwise there are 1 to 9 artist
		// names and 1 to 19 albums, because nextInt(n) + 1 covers 1..n.
		if(tags != null && tags.size() > 0) {
			int numArtists = rgen.nextInt(9) + 1;
			int numPlaylists = rgen.nextInt(19) + 1;

			for(int i = 0; i < numPlaylists; i++) {
				//randomly generate the songs in this album
				ArrayList<SongData> songs = new ArrayList<SongData>();
				int numSongs =  rgen.nextInt(19) + 1;
				for(int j = 0; j < numSongs; j++) {
					// The duration is 0 to 3 minutes and 0 to 58 seconds. "%2d" pads with a space
					// rather than a zero, so 3 minutes 7 seconds reads "3: 7".
					songs.add(new SongData(String.format("%d:%2d", rgen.nextInt(4), rgen.nextInt(59)))); //FIXME make this more super-duper-real, but for now this is good enough
				}
				
				//generate the album
				AlbumData artist = new AlbumData(songs, "Artist " + rgen.nextInt(numArtists));
				retval.add(artist);
			}
		}

		return retval;
	}

	@Override
	protected void onItemSelected(AlbumData item) {
		Intent albumDetailIntent = new Intent(getActivity(), ConnectMusicAlbumDetailActivity.class);
		albumDetailIntent.putExtra("com.valtalix.connect.ui.devicebrowser.music.albums.ALBUM", item);	//FIXME do this better - perhaps some sort of 'model' locator...sending a single album is gunna SUCK...
		startActivity(albumDetailIntent);
	}
}
