/*
 * Binds GenreData items to grid or list rows for the base browsing adapter, with no section
 * headers and no search filtering. sortItems turns a numeric mode into a GenreSortOptions constant
 * by ordinal and sorts mItems in place. getGridView and getListView inflate different layouts but
 * fill the same two text views, the name and the song count, through a GenreViewHolder cached on
 * each recycled view.
 */
package com.valtalix.connect.ui.devicebrowser.music.genres;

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

public class GenreAdapter extends AbstractConnectBrowsingAdapter<GenreData>
{
	public GenreAdapter(Activity activity, List<GenreData> items, int sort,
			ConnectDeviceBrowserLayoutMode layoutMode, boolean showExtensions)
	{
		super(activity, items, sort, layoutMode, showExtensions, null);
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent)
	{
		return null;
	}

	@Override
	public int getNumHeaders()
	{
		// With no headers, getCountForHeader returns the whole item count whatever header index it
		// is given.
		return 0;
	}

	@Override
	public int getCountForHeader(int header)
	{
		return mItems.size();
	}

	@Override
	protected void sortItems(int sortMode)
	{
		// The mode is an ordinal: 0 TITLE_ASC, 1 TITLE_DES, 2 SONGS_ASC, 3 SONGS_DES. Any other
		// value throws ArrayIndexOutOfBoundsException here.
		final GenreSortOptions sort = GenreSortOptions.values()[sortMode];
		// Collections.sort is stable, so genres that compare equal keep their current order.
		Collections.sort(mItems, new Comparator<GenreData>()
		{
			@Override
			public int compare(GenreData lhs, GenreData rhs)
			{
				int retval = -1;

				switch (sort)
				{
					case TITLE_ASC:
						// String.compareTo compares char by char, so "Genre 10" sorts before
						// "Genre 2".
						retval = lhs.getGenreName().compareTo(rhs.getGenreName());
						break;

					case TITLE_DES:
						retval = rhs.getGenreName().compareTo(lhs.getGenreName());
						break;

					case SONGS_ASC:
						// getNumSongs counts a null song list as 0, so such genres come first in
						// ascending order.
						if (lhs.getNumSongs() < rhs.getNumSongs())
						{
							retval = -1;
						} else if (lhs.getNumSongs() > rhs.getNumSongs())
						{
							retval = 1;
						} else
						{
							retval = 0;
						}
						break;

					case SONGS_DES:
						// The same test as SONGS_ASC with the signs swapped, giving the largest
						// counts first.
						if (lhs.getNumSongs() < rhs.getNumSongs())
						{
							retval = 1;
						} else if (lhs.getNumSongs() > rhs.getNumSongs())
						{
							retval = -1;
						} else
						{
							retval = 0;
						}
						break;

					default:
						// Every constant has a case above; this branch treats any constant added
						// later as all-equal.
						retval = 0;
						break;
				}

				return retval;
			}
		});
	}

	@Override
	protected View getGridView(int position, View convertView, ViewGroup parent)
	{
		GenreViewHolder genreHolder = null;
		// A new row gets a holder stored as its tag; a recycled row reuses that holder and skips
		// findViewById.
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.music_genre_grid_item,
					parent, false);
			genreHolder = new GenreViewHolder();
			genreHolder.nameTextView = (TextView) convertView
					.findViewById(R.id.txt_music_genre_name_text);
			genreHolder.numSongsTextView = (TextView) convertView
					.findViewById(R.id.txt_music_genre_num_songs_text);
			convertView.setTag(genreHolder);
		} else
		{
			genreHolder = (GenreViewHolder) convertView.getTag();
		}

		GenreData playlist = getItem(position);
		genreHolder.nameTextView.setText(playlist.getGenreName());
		// A null song list shows "0 songs".
		genreHolder.numSongsTextView.setText(""
				+ (playlist.getSongs() != null ? playlist.getSongs()
						.size() : 0) + " songs");

		return convertView;
	}

	@Override
	protected View getListView(int position, View convertView, ViewGroup parent)
	{
		GenreViewHolder genreHolder = null;
		if (convertView == null)
		{
			// Same binding as the grid view; both layouts must contain both text view ids.
			convertView = mInflater.inflate(R.layout.music_genre_list_item,
					parent, false);
			genreHolder = new GenreViewHolder();
			genreHolder.nameTextView = (TextView) convertView
					.findViewById(R.id.txt_music_genre_name_text);
			genreHolder.numSongsTextView = (TextView) convertView
					.findViewById(R.id.txt_music_genre_num_songs_text);
			convertView.setTag(genreHolder);
		} else
		{
			genreHolder = (GenreViewHolder) convertView.getTag();
		}

		GenreData playlist = getItem(position);
		genreHolder.nameTextView.setText(playlist.getGenreName());
		genreHolder.numSongsTextView.setText(""
				+ (playlist.getSongs() != null ? playlist.getSongs()
						.size() : 0) + " songs");

		return convertView;
	}

	@Override
	protected ArrayList<GenreData> filterItemsForSearch()
	{
		return null;
	}

	@Override
	protected List<String> generateHeaders()
	{
		return null;
	}

	/**
	 * Caches the two text views of one row between bindings.
	 */
	protected static class GenreViewHolder extends ViewHolder
	{
		public TextView nameTextView;
		public TextView numSongsTextView;
	}
}
