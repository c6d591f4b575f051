/*
 * Defines the four album sort modes, each with a left and right label. AlbumAdapter picks a mode
 * by its ordinal position in this declaration order.
 */
package com.valtalix.connect.ui.devicebrowser.music.albums;

public enum AlbumSortOptions {
	TITLE_ASC("Title", "A to Z"),
	TITLE_DES("Title", "Z to A"),
	SONGS_ASC("Song Count", "Least to Most"),
	SONGS_DES("Song Count", "Most to Least");

	private String leftTitle;
	private String rightTitle;

	/**
	 * Leaves the right title empty; none of the four constants uses this constructor.
	 */
	AlbumSortOptions(String leftTitle) {
		this(leftTitle, "");
	}

	AlbumSortOptions(String leftTitle, String rightTitle) {
		// Null labels become empty strings, so the getters never return null.
		this.leftTitle = leftTitle == null ? "" : leftTitle;
		this.rightTitle = rightTitle == null ? "" : rightTitle;
	}

	public String getLeftTitle() {
		return leftTitle;
	}

	public String getRightTitle() {
		return rightTitle;
	}
}
