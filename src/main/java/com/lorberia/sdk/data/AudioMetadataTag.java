/*
 * Carries the tags of one audio file together with its path. The path, artist, album and year are
 * fixed at construction, while the title and album art can be set later. Any getter returns null
 * when the constructor was given null for that tag, and getImage returns null until setImage is
 * called.
 */
package com.lorberia.sdk.data;

import android.graphics.Bitmap;

/**
 * Tags of one audio file (title, artist, album, year) and its album art, if any.
 */
public class AudioMetadataTag {

	private String _filePath 	= null;
	private String _title 		= null;
	private String _artist 		= null;
	private String _album 		= null;
	private String _year 		= null;
	private Bitmap _image 		= null;

	public AudioMetadataTag(String filePath, String title, String artist, String album, String year) {
		_filePath = filePath;
		_title = title;
		_artist = artist;
		_album = album;
		_year = year;
	}

	public String getFilePath() {
		return _filePath;
	}

	public String getTitle() {
		return _title;
	}

	public void setTitle(String title) {
		_title = title;
	}

	public String getArtist() {
		return _artist;
	}

	public String getAlbum() {
		return _album;
	}

	public String getYear() {
		return _year;
	}

	/**
	 * Album art, or null.
	 */
	public Bitmap getImage() {
		return _image;
	}

	public void setImage(Bitmap image) {
		_image = image;
	}
}
