package com.lorberia.sdk.data.gallery;

/**
 * An item of the phone's gallery that can back a FileEntry.
 */
public interface GalleryImageItem {
}
