/*
 * Loads a list of AudioMetadataTag on a background thread through the platform LoaderManager and
 * hands it to a subclass. onCreate registers the loader under a fixed id, onCreateLoader builds a
 * ConnectMusicLoader and starts it at once, and onLoadFinished passes the list to
 * onMusicListLoaded.
 */
package com.valtalix.connect.ui.devicebrowser.music;

import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;

import com.valtalix.connect.AbstractConnectActivity;
import com.lorberia.sdk.data.AudioMetadataTag;
import com.valtalix.connect.util.ConnectLoaderConstants;

import java.util.List;

public abstract class AbstractConnectMusicDetailActivity extends AbstractConnectActivity
	implements LoaderManager.LoaderCallbacks<List<AudioMetadataTag>>{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LoaderManager loaderManager = getLoaderManager();
		// initLoader reuses a loader that already has this id, so a configuration change
		// reconnects to it instead of loading again; no arguments are needed.
		loaderManager.initLoader(ConnectLoaderConstants.LOADER_ID_MUSIC_DETAIL_ACTIVITY, null, this);
	}
	
	@Override
	public Loader<List<AudioMetadataTag>> onCreateLoader(int id, Bundle args) {
		Loader<List<AudioMetadataTag>> retval = null;
		
		switch (id) {
			case ConnectLoaderConstants.LOADER_ID_MUSIC_DETAIL_ACTIVITY:
				retval = new ConnectMusicLoader(this);
				// ConnectMusicLoader does not override onStartLoading, so without forceLoad no
				// background load would begin.
				retval.forceLoad();
				break;
			default:
				// Any other id yields null, so no loader is created for it.
				break;
		}
		
		return retval;
	}
	
	@Override
	public void onLoadFinished(Loader<List<AudioMetadataTag>> loader,
			List<AudioMetadataTag> data) {
		onMusicListLoaded(data);
	}
	
	@Override
	public void onLoaderReset(Loader<List<AudioMetadataTag>> loader) {
	}
	
	/**
	 * Receives the loaded list on the main thread, once for each result the loader delivers.
	 */
	protected abstract void onMusicListLoaded(List<AudioMetadataTag> data);
	
	protected static class ConnectMusicLoader extends AsyncTaskLoader<List<AudioMetadataTag>> {

		public ConnectMusicLoader(Context context) {
			super(context);
		}
		
		@Override
		public List<AudioMetadataTag> loadInBackground() {
			// Runs on the loader's worker thread and returns the list from the
			// HackMusicFileGenerator instance.
			List<AudioMetadataTag> retval = HackMusicFileGenerator.getInstance().getMusicList();
			
			return retval;
		}
		
	}

}
