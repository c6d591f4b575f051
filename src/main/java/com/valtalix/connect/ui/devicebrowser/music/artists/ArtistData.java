package com.valtalix.connect.ui.devicebrowser.music.artists;

import com.valtalix.connect.ui.devicebrowser.music.songs.SongData;

import java.util.ArrayList;

public class ArtistData implements Comparable<ArtistData> {
	/**
	 * This counter is shared by all instances and never reset, so each newly generated list
	 * continues the numbering where the last one stopped.
	 */
	private static int artists = 0;	//FIXME REMOVE
	
	private String artistName;
	private ArrayList<SongData> songs;
	
	public ArtistData(ArrayList<SongData> songs) {
		artistName = "Artist " + (artists++);	//FIXME for now we make up an artist name - eventually we implement something smarter than this
		setSongs(songs);
	}
	
	@Override
	public int compareTo(ArtistData another) {
		int retval = -1;
		
		// A null argument makes this artist compare as greater, so null sorts first.
		if(another == null)
			retval = 1;
		else{
			retval = this.artistName.compareTo(another.artistName);
			if(retval == 0)
				retval = this.artistName.compareTo(another.artistName);	//TODO if the titles are the same then sort by run-time
		}
		return retval;
	}
	
	public String getArtistName() {
		return artistName;
	}
	
	public ArrayList<SongData> getSongs() {
		return songs;
	}
	
	public void setSongs(ArrayList<SongData> songs) {
		this.songs = songs;
	}
	
	public int getNumSongs() {
		// A null song list counts as zero songs.
		return songs != null ? songs.size() : 0;
	}
}
