package com.valtalix.connect.ui.devicebrowser.music;

import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;

import com.valtalix.connect.AbstractConnectActivity;
import com.lorberia.sdk.data.AudioMetadataTag;

import java.util.List;

public abstract class AbstractConnectMusicDetailActivity extends AbstractConnectActivity
	implements LoaderManager.LoaderCallbacks<List<AudioMetadataTag>>{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LoaderManager loaderManager = getLoaderManager();
		// Loader id 1005 must match the case in onCreateLoader; any other id produces a null
		// loader.
		loaderManager.initLoader(1005, null, this);
	}
	
	@Override
	public Loader<List<AudioMetadataTag>> onCreateLoader(int id, Bundle args) {
		Loader<List<AudioMetadataTag>> retval = null;
		
		switch (id) {
			case 1005:
				retval = new ConnectMusicLoader(this);
				// AsyncTaskLoader does not start work on its own when started, so without
				// forceLoad loadInBackground would never run.
				retval.forceLoad();
				break;
			default:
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
	 * Receives the list once the background load finishes, on the main thread.
	 */
	protected abstract void onMusicListLoaded(List<AudioMetadataTag> data);
	
	protected static class ConnectMusicLoader extends AsyncTaskLoader<List<AudioMetadataTag>> {

		public ConnectMusicLoader(Context context) {
			super(context);
		}
		
		@Override
		public List<AudioMetadataTag> loadInBackground() {
			List<AudioMetadataTag> retval = HackMusicFileGenerator.getInstance().getMusicList();
			
			return retval;
		}
		
	}

}
