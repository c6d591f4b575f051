package com.lorberia.sdk.data.gallery;

import android.graphics.Bitmap;

/**
 * A gallery item that can supply its own thumbnail from the MediaStore.
 */
public interface IGalleryItemThumbnailHandler extends GalleryImageItem {

	/**
	 * The MediaStore id.
	 */
	int getID();

	/**
	 * The MediaStore thumbnail, already rotated, or null.
	 */
	Bitmap getThumbnail();
}
