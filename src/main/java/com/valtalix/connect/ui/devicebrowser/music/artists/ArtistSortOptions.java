/*
 * Lists the artist sort choices, each with a left and a right label; the adapter picks an entry by
 * its position in values(), so the order of the constants matters.
 */
package com.valtalix.connect.ui.devicebrowser.music.artists;

/**
 * Sort criteria that are specific to music artists
 */
public enum ArtistSortOptions {
	TITLE_ASC("Title", "A to Z"),
	TITLE_DES("Title", "Z to A"),
	SONGS_ASC("Song Count", "Least to Most"),
	SONGS_DES("Song Count", "Most to Least");
	
	private String leftTitle;
	private String rightTitle;
	
	private ArtistSortOptions(String leftTitle) {
		this(leftTitle, "");
	}
	
	private ArtistSortOptions(String leftTitle, String rightTitle) {
		// Null labels become empty strings, so the getters never return null.
		this.leftTitle = leftTitle != null ? leftTitle : "";
		this.rightTitle = rightTitle != null ? rightTitle : "";
	}
	
	public String getLeftTitle() { return leftTitle; }
	public String getRightTitle() { return rightTitle; }
}
