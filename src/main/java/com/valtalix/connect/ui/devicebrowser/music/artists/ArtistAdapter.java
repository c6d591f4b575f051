/*
 * Binds a list of ArtistData to grid or list item views for the device browser, with one flat
 * section and no search filtering. The base adapter hands in the items, a starting sort index and
 * a layout mode. sortItems reorders mItems in place by the ArtistSortOptions entry at that index,
 * and getGridView or getListView fills a recycled row with the artist name and song count.
 */
package com.valtalix.connect.ui.devicebrowser.music.artists;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtalix.connect.R;
import com.valtalix.connect.data.type.ConnectDeviceBrowserLayoutMode;
import com.valtalix.connect.ui.devicebrowser.AbstractConnectBrowsingAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ArtistAdapter extends AbstractConnectBrowsingAdapter<ArtistData> {

	public ArtistAdapter(Activity activity, List<ArtistData> items, int initialSortIdx, ConnectDeviceBrowserLayoutMode initialLayout, boolean savePref) {
		super(activity, items, initialSortIdx, initialLayout, savePref, null);
	}

	@Override
	protected List<String> generateHeaders() {
		return null;
	}

	@Override
	protected void sortItems(int index) {
		// The int is an ordinal into ArtistSortOptions, so the enum's order must match whatever
		// produces the index; an index outside 0 to 3 throws ArrayIndexOutOfBoundsException here.
		final ArtistSortOptions sort = ArtistSortOptions.values()[index];
		// Sorts mItems in place; Collections.sort is stable, so artists with equal keys keep their
		// earlier relative order.
		Collections.sort(mItems, new Comparator<ArtistData>() {
			@Override
			public int compare(ArtistData lhs, ArtistData rhs) {
				int retval = -1;
				
				switch(sort) {
				case TITLE_ASC:
					retval = lhs.getArtistName().compareTo(rhs.getArtistName());
					break;
				case TITLE_DES:
					retval = rhs.getArtistName().compareTo(lhs.getArtistName());
					break;
				case SONGS_ASC:
					if(lhs.getNumSongs() < rhs.getNumSongs())
						retval = -1;
					else if(lhs.getNumSongs() > rhs.getNumSongs())
						retval = 1;
					else
						retval = 0;
					break;
				// Descending by count: with lhs at 3 songs and rhs at 5, lhs < rhs gives 1, so the
				// 5-song artist comes first.
				case SONGS_DES:
					if(lhs.getNumSongs() < rhs.getNumSongs())
						retval = 1;
					else if(lhs.getNumSongs() > rhs.getNumSongs())
						retval = -1;
					else
						retval = 0;
					break;
				default:
					retval = 0;
					break;
				}
				
				return retval;
			}
		});
	}

	@Override
	protected ArrayList<ArtistData> filterItemsForSearch() {
		return null;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	@Override
	protected View getGridView(int position, View convertView, ViewGroup parent) {
		ArtistViewHolder holder = null;

		// Only a new row is inflated and has its text views looked up into a holder; a recycled
		// row reuses the holder stored in its tag, which saves repeated findViewById calls.
		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.music_artists_grid_item, parent, false);
			holder = new ArtistViewHolder();
			holder.nameTextView = (TextView) convertView.findViewById(R.id.txt_music_artist_name);
			holder.numSongsTextView = (TextView) convertView.findViewById(R.id.txt_music_artist_num_songs);
			holder.numAlbumsTextView = (TextView) convertView.findViewById(R.id.txt_music_artist_num_albums);
			convertView.setTag(holder);
		} else {
			holder = (ArtistViewHolder) convertView.getTag();
		}
		
		// getNumSongs counts zero when the artist has no song list, so this shows "0 songs" rather
		// than failing.
		ArtistData item = getItem(position);
		holder.nameTextView.setText(item.getArtistName());
		holder.numSongsTextView.setText(item.getNumSongs() + " songs");	//FIXME this should be set by ArtistData and set when music data is loaded
		
		return convertView;
	}

	@Override
	protected View getListView(int position, View convertView, ViewGroup parent) {
		ArtistViewHolder holder = null;

		// Same holder pattern as getGridView, only with the list item layout.
		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.music_artists_list_item, parent, false);
			holder = new ArtistViewHolder();
			holder.nameTextView = (TextView) convertView.findViewById(R.id.txt_music_artist_name);
			holder.numSongsTextView = (TextView) convertView.findViewById(R.id.txt_music_artist_num_songs);
			holder.numAlbumsTextView = (TextView) convertView.findViewById(R.id.txt_music_artist_num_albums);
			convertView.setTag(holder);
		} else {
			holder = (ArtistViewHolder) convertView.getTag();
		}
		
		ArtistData item = getItem(position);
		holder.nameTextView.setText(item.getArtistName());
		holder.numSongsTextView.setText(item.getNumSongs() + " songs");	//FIXME this should be set by ArtistData and set when music data is loaded
		
		return convertView;
	}

	@Override
	public int getCountForHeader(int header) {
		return mItems.size();	//we don't have sub-sections for this list view
	}

	@Override
	public int getNumHeaders() {
		return 0;	//don't use this
	}

	/**
	 * Holds view references for this item.
	 */
	protected static class ArtistViewHolder extends AbstractConnectBrowsingAdapter.ViewHolder {
		/**
		 * Each field is filled once when its row is inflated and is read back from the row's tag
		 * on reuse.
		 */
		public TextView nameTextView;
		public TextView numSongsTextView;
		public TextView numAlbumsTextView;
	}
}
