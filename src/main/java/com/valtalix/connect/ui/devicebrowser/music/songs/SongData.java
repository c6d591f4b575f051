/*
 * Holds one song's title, artist and length text. Titles are a random capital letter plus a
 * running static counter, such as "Q Song 0".
 */
package com.valtalix.connect.ui.devicebrowser.music.songs;

import java.io.Serializable;
import java.util.Random;

public class SongData implements Serializable {

	private static final long serialVersionUID = 7067475123276787849L;

	/**
	 * These static counters are shared by every instance and are not serialized.
	 */
	private static int songs = 0;
	private static int artists = 1;
	
	private String songName;
	private String artistName;
	private String length;
	
	final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	
	public SongData(String length) {
		artistName = "Artist " + artists;
		
		if (artists % 5 == 0) {
			artists++;
		}

		Random r = new Random();
		songName = alphabet.charAt(r.nextInt(alphabet.length())) + " Song " + songs++;

		// The length string is kept exactly as the caller formatted it.
		this.length = length;
	}

	public String getSongName() {
		return songName;
	}

	public String getArtistName() {
		return artistName;
	}

	public String getLength() {
		return length;
	}
}
