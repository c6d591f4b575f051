/*
 * Kinds of gallery item; ConnectGalleryItem tests for image and movie.
 */
package com.valtalix.connect.ui.gallery;

public enum ConnectGalleryItemTypes {
	GIT_Unknown,
	GIT_Image,
	GIT_Movie,
	GIT_All
}
