/*
 * Lists the four genre sort orders in the ordinal order that GenreAdapter.sortItems relies on.
 * Each pairs a left label naming the field with a right label naming the direction.
 */
package com.valtalix.connect.ui.devicebrowser.music.genres;

public enum GenreSortOptions
{
	TITLE_ASC("Title", "A to Z"),
	TITLE_DES("Title", "Z to A"),
	SONGS_ASC("Song Count", "Least to Most"),
	SONGS_DES("Song Count", "Most to Least");

	private String leftTitle;
	private String rightTitle;

	/**
	 * Gives an empty right label; none of the constants use it.
	 */
	private GenreSortOptions(String left)
	{
		this(left, "");
	}

	private GenreSortOptions(String left, String right)
	{
		// Nulls become empty strings, so the getters never return null.
		this.leftTitle = (left != null ? left : "");
		this.rightTitle = (right != null ? right : "");
	}

	public String getLeftTitle()
	{
		return leftTitle;
	}

	public String getRightTitle()
	{
		return rightTitle;
	}
}
