/*
 * Holds a genre's song list and a name taken from a process-wide counter, so instances are named
 * "Genre 0", "Genre 1" and so on in creation order. compareTo orders genres by that name, and
 * getNumSongs counts a null list as empty.
 */
package com.valtalix.connect.ui.devicebrowser.music.genres;

import com.valtalix.connect.ui.devicebrowser.music.songs.SongData;

import java.util.ArrayList;

public class GenreData implements Comparable<GenreData>
{
	private String genreName;
	private ArrayList<SongData> songs;

	/**
	 * Static and never reset, so the numbering keeps rising across screens and re-creations.
	 */
	private static int genres = 0;

	public GenreData(ArrayList<SongData> songs)
	{
		super();
		genreName = "Genre " + genres++;
		setSongs(songs);
	}

	@Override
	public int compareTo(GenreData that)
	{
		int retval = 0;
		if (that == null)
		{
			// Any genre sorts after null.
			retval = 1;
		} else
		{
			retval = genreName.compareTo(that.genreName);

			if (retval == 0)
			{
				retval = genreName.compareTo(that.genreName);
			}
		}

		return retval;
	}

	public String getGenreName()
	{
		return genreName;
	}

	public ArrayList<SongData> getSongs()
	{
		return songs;
	}

	public void setSongs(ArrayList<SongData> songs)
	{
		this.songs = songs;
	}

	public int getNumSongs()
	{
		return (songs != null ? songs.size() : 0);
	}
}
