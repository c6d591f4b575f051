/*
 * Lists the four playlist orders. Each has a left label naming the sort field and a right label
 * naming the direction.
 */
package com.valtalix.connect.ui.devicebrowser.music.playlist;

public enum PlaylistSortOptions {
	TITLE_ASC("Title", "A to Z"),
	TITLE_DES("Title", "Z to A"),
	SONGS_ASC("Song Count", "Least to Most"),
	SONGS_DES("Song Count", "Most to Least");

	private String leftTitle, rightTitle;

	PlaylistSortOptions(String title) {
		this(title, "");
	}

	PlaylistSortOptions(String leftTitle, String rightTitle) {
		// Null labels become empty strings, so the getters never return null.
		this.leftTitle = leftTitle != null ? leftTitle : "";
		this.rightTitle = rightTitle != null ? rightTitle : "";
	}

	public String getLeftTitle() {
		return leftTitle;
	}

	public String getRightTitle() {
		return rightTitle;
	}
}
