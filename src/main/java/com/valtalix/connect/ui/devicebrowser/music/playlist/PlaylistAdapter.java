/*
 * Adapts a list of PlaylistData for the browsing base class, which calls back for sorting, headers
 * and row views in grid or list layout. Sorting reads the shared currentSort index and reorders
 * mItems in place with a comparator chosen from PlaylistSortOptions. One header covers every item.
 * Grid and list rows both show the playlist name and song count. Each row keeps its view holder in
 * the view's tag, so a recycled view skips inflation and id lookups.
 */
package com.valtalix.connect.ui.devicebrowser.music.playlist;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.valtalix.connect.R;
import com.valtalix.connect.data.type.ConnectDeviceBrowserLayoutMode;
import com.valtalix.connect.ui.devicebrowser.AbstractConnectBrowsingAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PlaylistAdapter extends AbstractConnectBrowsingAdapter<PlaylistData> {

	protected static class PlaylistViewHolder extends AbstractConnectBrowsingAdapter.ViewHolder {
		public TextView nameTextView;
		public TextView numSongsTextView;
	}

	/**
	 * Holds the header's ViewSwitcher and the text view inside it, cached in the header view's
	 * tag.
	 */
	protected static class PlaylistHeaderViewHolder {
		ViewSwitcher switcher;
		public TextView textView;
	}

	public PlaylistAdapter(Activity context, List<PlaylistData> objects, int currentSort, ConnectDeviceBrowserLayoutMode layoutMode, boolean isLocal) {
		super(context, objects, currentSort, layoutMode, isLocal, null);
	}

	@Override
	protected List<String> generateHeaders() {
		// No header strings are produced, yet getNumHeaders still reports one header.
		return null;
	}

	@Override
	protected void sortItems(int sort) {
		// currentSort is used as an ordinal into PlaylistSortOptions, so it must be 0 to 3 or
		// values() throws ArrayIndexOutOfBoundsException. Reordering the enum constants changes
		// which order a stored index selects.
		final PlaylistSortOptions sortOption = PlaylistSortOptions.values()[currentSort];
		
		Comparator<PlaylistData> comparator = new Comparator<PlaylistData>() {

			@Override
			public int compare(PlaylistData lhs, PlaylistData rhs) {
				int retval = 0;
				switch(sortOption) {
				case TITLE_ASC:
					retval = lhs.getPlaylistName().compareTo(rhs.getPlaylistName());
					break;
				case TITLE_DES:
					retval = rhs.getPlaylistName().compareTo(lhs.getPlaylistName());
					break;
				case SONGS_ASC:
					// Counts are compared explicitly rather than subtracted; for 3 against 7 this
					// yields -1, so the smaller playlist comes first.
					retval = lhs.getNumSongs() > rhs.getNumSongs() ? 1 : (lhs.getNumSongs() < rhs.getNumSongs() ? -1 : 0);
					break;
				case SONGS_DES:
					// Same test with the signs swapped, so a playlist of 7 songs sorts ahead of
					// one with 3.
					retval = lhs.getNumSongs() > rhs.getNumSongs() ? -1 : (lhs.getNumSongs() < rhs.getNumSongs() ? 1 : 0);
					break;
				default:
					retval = 0;
					break;
				}

				return retval;
			}
		};

		// Collections.sort is stable, so playlists that compare equal keep their previous relative
		// order.
		Collections.sort(mItems, comparator);                
	}

	@Override
	protected ArrayList<PlaylistData> filterItemsForSearch() {
		return null;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		PlaylistHeaderViewHolder holder;

		// A null convertView means no recycled view is available, so the layout is inflated and
		// its holder stored in the tag. Otherwise the stored holder is reused and only the content
		// is rebound.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.music_playlist_header, parent, false);

			holder = new PlaylistHeaderViewHolder();
			// This cast requires the header layout's root element to be a ViewSwitcher.
			holder.switcher = (ViewSwitcher) convertView;
			holder.textView = (TextView) convertView.findViewById(R.id.txt_music_playlist_header_text);

			convertView.setTag(holder);
		}
		else {
			holder = (PlaylistHeaderViewHolder) convertView.getTag();
		}

		String text = getHeaderItem(position);

		// A null header text shows the switcher's first child; a real text shows the second child
		// with the text filled in.
		if (text == null) {
			holder.switcher.setDisplayedChild(0);
		}
		else {
			holder.switcher.setDisplayedChild(1);
			holder.textView.setText(text);
		}

		// The view id is reset to the header position on every bind, including for recycled views.
		convertView.setId(position);

		return convertView;
	}

	@Override
	protected View getGridView(int position, View convertView, ViewGroup parent) {
		PlaylistViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.music_playlist_grid_item, parent, false);

			holder = new PlaylistViewHolder();
			holder.nameTextView = (TextView) convertView.findViewById(R.id.txt_music_playlist_name_text);
			holder.numSongsTextView = (TextView) convertView.findViewById(R.id.txt_music_playlist_num_songs_text);

			convertView.setTag(holder);
		}
		else {
			holder = (PlaylistViewHolder) convertView.getTag();
		}

		PlaylistData data = getItem(position);

		holder.nameTextView.setText(data.getPlaylistName());
		// getNumSongs returns 0 for a playlist with no song list, so this shows "0 songs" rather
		// than failing.
		holder.numSongsTextView.setText(data.getNumSongs() + " songs");

		return convertView;
	}

	@Override
	protected View getListView(int position, View convertView, ViewGroup parent) {
		PlaylistViewHolder holder;

		if (convertView == null) {
			// Same binding as getGridView but inflated from the list-item layout; both layouts
			// must contain the same two text view ids.
			convertView = mInflater.inflate(R.layout.music_playlist_list_item, parent, false);

			holder = new PlaylistViewHolder();
			holder.nameTextView = (TextView) convertView.findViewById(R.id.txt_music_playlist_name_text);
			holder.numSongsTextView = (TextView) convertView.findViewById(R.id.txt_music_playlist_num_songs_text);

			convertView.setTag(holder);
		}
		else {
			holder = (PlaylistViewHolder) convertView.getTag();
		}

		PlaylistData data = getItem(position);

		holder.nameTextView.setText(data.getPlaylistName());
		holder.numSongsTextView.setText(data.getNumSongs() + " songs");

		return convertView;
	}

	@Override
	public int getCountForHeader(int header) {
		// The single header spans every item, so its count is the whole list size whatever index
		// is passed.
		return mItems.size();
	}

	@Override
	public int getNumHeaders() {
		return 1;
	}
}
