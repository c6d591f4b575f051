/*
 * Adapts SongData for the browsing base class, with section headers when sorted by title.
 * generateHeaders derives distinct upper-case first letters from mItems, ordered in the same
 * direction as the title sort. getCountForHeader counts the songs under each letter, and sortItems
 * reorders mItems from the shared currentSort index. Grid and list rows bind title, artist and
 * length through a view holder cached in the view's tag.
 */
package com.valtalix.connect.ui.devicebrowser.music.songs;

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
import java.util.Locale;

public class SongAdapter extends AbstractConnectBrowsingAdapter<SongData> {

	protected static class SongViewHolder extends AbstractConnectBrowsingAdapter.ViewHolder {
		public TextView songNameTextView;
		public TextView artistNameTextView;
		public TextView lengthTextView;
	}

	/**
	 * Only its text view is filled in by getHeaderView.
	 */
	protected static class PlaylistHeaderViewHolder {
		ViewSwitcher switcher;
		public TextView textView;
	}

	public SongAdapter(Activity context, List<SongData> objects, int currentSort, ConnectDeviceBrowserLayoutMode layoutMode, boolean isLocal) {
		super(context, objects, currentSort, layoutMode, isLocal, null);
	}

	@Override
	protected List<String> generateHeaders() {
		// currentSort must be a valid SongSortOptions ordinal, 0 to 3.
		final SongSortOptions sortBy = SongSortOptions.values()[currentSort];
		List<String> headers = new ArrayList<String>();

		switch(sortBy) {

		case TITLE_ASC:
		case TITLE_DES:

			String header;
			for (SongData item : mItems) {
				// Every song name must be non-empty, since substring(0, 1) throws on "".
				// Upper-casing with Locale.US keeps the letters the same whatever the device
				// locale.
				header = item.getSongName().substring(0, 1).toUpperCase(Locale.US);

				// Duplicates are skipped so each letter appears once. For "B Song 1", "a Song 2"
				// and "B Song 3", the list is [B, A] before sorting.
				if (!headers.contains(header)) {
					headers.add(header);
				}
			}

			// Sorted to match the item order: [A, B] for TITLE_ASC and [B, A] for TITLE_DES.
			Collections.sort(headers, new Comparator<String>() {

				@Override
				public int compare(String lhs, String rhs) {
					return sortBy == SongSortOptions.TITLE_ASC ? lhs.compareTo(rhs) : rhs.compareTo(lhs); 
				}
			});

			break;
		// Length sorts have no sections, so an empty list is returned.
		default:

			break;
		}


		return headers;
	}

	@Override
	protected ArrayList<SongData> filterItemsForSearch() {
		return null;
	}

	@Override
	protected void sortItems(int sort) {
		// The order comes from the currentSort field, the same index generateHeaders uses.
		final SongSortOptions sortOption = SongSortOptions.values()[currentSort];

		Comparator<SongData> comparator = new Comparator<SongData>() {

			@Override
			public int compare(SongData lhs, SongData rhs) {
				int retval = 0;

				switch(sortOption) {

				case TITLE_ASC:
					retval = lhs.getSongName().compareTo(rhs.getSongName());
					break;
				case TITLE_DES:
					retval = rhs.getSongName().compareTo(lhs.getSongName());
					break;
				case LENGTH_ASC:
					// Lengths are compared as strings, so character order decides. With the
					// "%d:%2d" format, "2: 7" sorts before "2:12" because a space precedes every
					// digit.
					retval = lhs.getLength().compareTo(rhs.getLength());
					break;
				case LENGTH_DES:
					retval = rhs.getLength().compareTo(lhs.getLength());
					break;
				default:
					retval = 0;
					break;
				}

				return retval;
			}
		};

		Collections.sort(mItems, comparator);
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		PlaylistHeaderViewHolder holder;

		if (convertView == null) {
			// Headers use the video browser's header layout, which must contain
			// txt_video_header_text.
			convertView = mInflater.inflate(R.layout.video_browser_grid_header, parent, false);

			holder = new PlaylistHeaderViewHolder();
			holder.textView = (TextView) convertView.findViewById(R.id.txt_video_header_text);

			convertView.setTag(holder);
		}
		else {
			holder = (PlaylistHeaderViewHolder) convertView.getTag();
		}

		holder.textView.setText(getHeaderItem(position));

		return convertView;
	}

	@Override
	protected View getGridView(int position, View convertView, ViewGroup parent) {
		SongViewHolder viewHolder;

		// Grid and list rows differ only in the inflated layout; both must hold the three song
		// text view ids.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.music_songs_grid_item, parent, false);

			viewHolder = new SongViewHolder();
			viewHolder.songNameTextView = (TextView) convertView.findViewById(R.id.txt_music_song_name);
			viewHolder.artistNameTextView = (TextView) convertView.findViewById(R.id.txt_music_song_artist_name);
			viewHolder.lengthTextView = (TextView) convertView.findViewById(R.id.txt_music_song_length);

			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (SongViewHolder) convertView.getTag();
		}

		SongData data = getItem(position);

		viewHolder.songNameTextView.setText(data.getSongName());
		viewHolder.artistNameTextView.setText(data.getArtistName());
		viewHolder.lengthTextView.setText(data.getLength());

		return convertView;
	}

	@Override
	protected View getListView(int position, View convertView, ViewGroup parent) {
		SongViewHolder viewHolder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.music_songs_list_item, parent, false);

			viewHolder = new SongViewHolder();
			viewHolder.songNameTextView = (TextView) convertView.findViewById(R.id.txt_music_song_name);
			viewHolder.artistNameTextView = (TextView) convertView.findViewById(R.id.txt_music_song_artist_name);
			viewHolder.lengthTextView = (TextView) convertView.findViewById(R.id.txt_music_song_length);

			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (SongViewHolder) convertView.getTag();
		}

		SongData data = getItem(position);

		viewHolder.songNameTextView.setText(data.getSongName());
		viewHolder.artistNameTextView.setText(data.getArtistName());
		viewHolder.lengthTextView.setText(data.getLength());

		return convertView;
	}

	@Override
	public int getCountForHeader(int header) {
		String headerText = getHeaderItem(header);
		int count = 0;
		
		for (SongData item : mItems) {
			// Uses the same Locale.US upper-casing as the headers, so "b Song 4" counts under
			// header "B".
			if (item.getSongName().toUpperCase(Locale.US).startsWith(headerText)) {
				count++;
			}
		}
		
		return count;
	}

	@Override
	public int getNumHeaders() {
		// Zero when no header list exists.
		return mHeaders != null ? mHeaders.size() : 0;
	}
}
