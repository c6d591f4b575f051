/*
 * Holds a playlist's name and its list of SongData. New instances get sequential default names
 * from a shared static counter, and compareTo orders them by name.
 */
package com.valtalix.connect.ui.devicebrowser.music.playlist;

import com.valtalix.connect.ui.devicebrowser.music.songs.SongData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PlaylistData implements Comparable<PlaylistData>, Serializable {

	private static final long serialVersionUID = 5040016478357739733L;

	/**
	 * Static, so it is shared by every instance and not serialized; names run "Playlist 0",
	 * "Playlist 1" and so on in construction order.
	 */
	private static int playlists = 0;
	
	private String playlistName;
	private ArrayList<SongData> songs;
	
	public PlaylistData(ArrayList<SongData> songs) {
		playlistName = "Playlist " + playlists++;
		setSongs(songs);
	}

	@Override
	public int compareTo(PlaylistData that) {
		int retval = 0;

		// A null argument sorts before this instance, giving a positive result.
		if (that == null) {
			retval = 1;
		}
		else {
			retval = this.playlistName.compareTo(that.playlistName);
			if (0 == retval) {
				retval = this.playlistName.compareTo(that.playlistName);
			}
		}

		return retval;
	}

	public String getPlaylistName() {
		return playlistName;
	}


	public void setPlaylistName(String playlistName) {
		this.playlistName = playlistName;
	}


	public ArrayList<SongData> getSongs() {
		return songs;
	}


	public void setSongs(ArrayList<SongData> songs) {
		// Stores the caller's list itself, so later changes to that list show up here.
		this.songs = songs;
	}
	
	/**
	 * Null input is ignored; a missing list is created before the songs are appended.
	 */
	public void addSongs(List<SongData> songs) {
		if (songs != null) {
			if (this.songs == null) {
				this.songs = new ArrayList<SongData>();
			}
			this.songs.addAll(songs);
		}
	}
	
	public int getNumSongs() {
		return songs != null ? songs.size() : 0;
	}
}
