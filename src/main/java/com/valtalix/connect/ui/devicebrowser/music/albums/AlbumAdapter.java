/*
 * Adapter that shows AlbumData items as grid cells or list rows through the shared browsing
 * adapter base. sortItems reorders mItems in place using the AlbumSortOptions constant whose
 * ordinal equals the mode. There are no section headers: getNumHeaders returns 0, getHeaderView
 * returns null, and getCountForHeader reports every item. Both row builders reuse recycled views
 * through a view holder kept in the view's tag, and both bind only the album name.
 */
package com.valtalix.connect.ui.devicebrowser.music.albums;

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

public class AlbumAdapter extends AbstractConnectBrowsingAdapter<AlbumData> {

	public AlbumAdapter(Activity activity, List<AlbumData> items, int sortIndex,
						ConnectDeviceBrowserLayoutMode layoutMode,
						boolean enableMultiSelect) {

		// The final base argument is passed as null.
		super(activity, items, sortIndex, layoutMode, enableMultiSelect, null);
	}

	@Override
	protected ArrayList<AlbumData> filterItemsForSearch() {
		return null;
	}

	@Override
	protected List<String> generateHeaders() {
		return null;
	}

	@Override
	protected void sortItems(final int mode) {
		// The mode is an ordinal index: 0 is TITLE_ASC and 3 is SONGS_DES. A value outside 0..3
		// throws ArrayIndexOutOfBoundsException before any sorting happens.
		final AlbumSortOptions sort = AlbumSortOptions.values()[mode];
		Collections.sort(mItems, new Comparator<AlbumData>() {

			@Override
			public int compare(AlbumData lhs, AlbumData rhs) {

				// The initial -1 is overwritten by every branch of the switch.
				int order = -1;
				switch (sort) {
					case TITLE_ASC:
						// String.compareTo compares UTF-16 code units and is case sensitive, so
						// "album" sorts after "Zed". Album names are never null because AlbumData
						// sets one in its constructor and has no setter.
						order = lhs.getAlbumName().compareTo(rhs.getAlbumName());
						break;
					case TITLE_DES:
						order = rhs.getAlbumName().compareTo(lhs.getAlbumName());
						break;
					case SONGS_ASC:
						// An explicit three-way comparison. For example, 3 songs against 7 songs
						// gives -1, so smaller albums come first.
						order = lhs.getNumSongs() < rhs.getNumSongs() ? -1
								: lhs.getNumSongs() > rhs.getNumSongs() ? 1 : 0;
						break;
					case SONGS_DES:
						// The signs are flipped. For example, 3 songs against 7 songs gives 1, so
						// larger albums come first.
						order = lhs.getNumSongs() < rhs.getNumSongs() ? 1
								: lhs.getNumSongs() > rhs.getNumSongs() ? -1 : 0;
						break;
					default:
						// None of the four current constants reaches this; an unmatched mode would
						// make every pair compare as equal.
						order = 0;
						break;
				}

				return order;
			}
		});
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	@Override
	protected View getGridView(int position, View convertView, ViewGroup parent) {
		AlbumViewHolder viewHolder;
		// A layout is inflated and its views looked up only when there is no recycled view;
		// otherwise the holder stored in the tag is reused.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.music_albums_grid_item, parent, false);

			viewHolder = new AlbumViewHolder();
			viewHolder.albumNameTextView = (TextView) convertView.findViewById(R.id.txt_music_album_name);
			viewHolder.artistNameTextView = (TextView) convertView.findViewById(R.id.txt_music_album_artist_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (AlbumViewHolder) convertView.getTag();
		}

		AlbumData item = getItem(position);
		viewHolder.albumNameTextView.setText(item.getAlbumName());
		return convertView;
	}

	@Override
	protected View getListView(int position, View convertView, ViewGroup parent) {
		// Same recycling pattern as the grid path, but it inflates the list item layout.
		AlbumViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.music_albums_list_item, parent, false);

			viewHolder = new AlbumViewHolder();
			viewHolder.albumNameTextView = (TextView) convertView.findViewById(R.id.txt_music_album_name);
			viewHolder.artistNameTextView = (TextView) convertView.findViewById(R.id.txt_music_album_artist_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (AlbumViewHolder) convertView.getTag();
		}

		AlbumData item = getItem(position);
		viewHolder.albumNameTextView.setText(item.getAlbumName());
		return convertView;
	}

	@Override
	public int getCountForHeader(int header) {
		// The header index is ignored, so this returns the full item count.
		return mItems.size();
	}

	@Override
	public int getNumHeaders() {
		return 0;
	}

	/**
	 * Caches the looked-up text views so recycled rows avoid repeated findViewById calls.
	 */
	protected static class AlbumViewHolder extends ViewHolder {
		public TextView albumNameTextView;
		public TextView artistNameTextView;
	}
}
