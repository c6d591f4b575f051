/*
 * Lists the four song orders, each with a left label for the sort field and a right label for the
 * direction. SongAdapter uses currentSort as an ordinal of this enum.
 */
package com.valtalix.connect.ui.devicebrowser.music.songs;

public enum SongSortOptions {
	TITLE_ASC("Title", "A to Z"),
	TITLE_DES("Title", "Z to A"),
	LENGTH_ASC("Length", "Shortest to Longest"),
	LENGTH_DES("Length", "Longest to Shortest");

	private String leftTitle, rightTitle;

	SongSortOptions(String title) {
		this(title, "");
	}

	SongSortOptions(String leftTitle, String rightTitle) {
		// Null labels are replaced with empty strings.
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
