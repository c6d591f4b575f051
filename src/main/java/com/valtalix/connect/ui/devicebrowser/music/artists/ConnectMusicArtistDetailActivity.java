/*
 * Shows an artist detail screen whose action bar title is the artist name passed in by
 * ConnectMusicArtistFragment, with an up arrow that closes the screen.
 */
package com.valtalix.connect.ui.devicebrowser.music.artists;

import android.os.Bundle;
import android.view.MenuItem;

import com.valtalix.connect.R;
import com.valtalix.connect.ui.devicebrowser.music.AbstractConnectMusicDetailActivity;
import com.lorberia.sdk.data.AudioMetadataTag;

import java.util.List;

public class ConnectMusicArtistDetailActivity extends AbstractConnectMusicDetailActivity {
	public static final String INTENT_ARTIST_DETAIL_ARTIST_NAME = "intent-" + "artistDetail" + "_" + "artistName";
	private String artistName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_artist_detail_activity);
		
		// Without the name extra, the title is left as it was and artistName stays null.
		if(getIntent() != null && getIntent().hasExtra(ConnectMusicArtistDetailActivity.INTENT_ARTIST_DETAIL_ARTIST_NAME)) {
			artistName = getIntent().getStringExtra(ConnectMusicArtistDetailActivity.INTENT_ARTIST_DETAIL_ARTIST_NAME);
			getActionBar().setTitle(artistName);
		}
		
		// Shows the up affordance while hiding the home icon, so that control acts as the back
		// action handled below.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(false);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			// Returning false for any other item lets the framework pass it on for other handling.
			retval = false;
			break;
		}
		
		return retval;
	}

	@Override
	protected void onMusicListLoaded(List<AudioMetadataTag> tags) {
		//TODO feed the music list into an artist adapter and dynamically generate the list of albums as well as headers
	}
}
