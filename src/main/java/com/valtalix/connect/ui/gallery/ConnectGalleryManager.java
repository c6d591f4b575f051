package com.valtalix.connect.ui.gallery;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.VideoMetadataTag;
import com.lorberia.sdk.impl.WearableSDK;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A manager for the images and videos of the local gallery, grouped into albums
 * 
 */
public class ConnectGalleryManager {
	private ArrayList<ConnectGalleryAlbum> _galleryItems;

	public ConnectGalleryManager() {
		_galleryItems = new ArrayList<ConnectGalleryAlbum>();
	}

	/**************** Main Methods ****************/

	/**
	 * The number of gallerys available
	 * 
	 * @return numberOfGallerys int
	 */
	public int numberOfGalleries() {
		return _galleryItems.size();
	}

	public List<ConnectGalleryAlbum> getGalleries() {
		// Returns the live list, so callers' changes affect this manager directly.
		return _galleryItems;
	}

	/**
	 * The number of galleries that are selected
	 * 
	 * @return galleryCount int
	 */
	public int numberOfGalleriesSelected() {
		int count = 0;

		for (ConnectGalleryAlbum gallery : _galleryItems) {
			if (gallery.isSelected()) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Get a count on the total number of selected gallery items
	 * 
	 * @return itemCount int
	 */
	public int numberOfItemsSelected() {
		int count = 0;

		for (ConnectGalleryAlbum gallery : _galleryItems) {
			count += gallery.numberOfItemsSelected();
		}

		return count;
	}

	/**
	 * Select all items
	 */
	public void selectAll() {
		for (ConnectGalleryAlbum gallery : _galleryItems) {
			// Selects both the album itself and every item in it.
			gallery.select();
			gallery.selectAll();
		}
	}

	/**
	 * De-select all items
	 */
	public void deselectAll() {
		for (ConnectGalleryAlbum gallery : _galleryItems) {
			gallery.deselect();
			gallery.deselectAll();
		}
	}

	/**
	 * Query the media store for images and videos and group them into albums
	 */
	public void processGalleryData() {
		// Cleared first so that repeated calls rebuild the albums instead of appending duplicates.
		_galleryItems.clear();

		// Images
		{
			String[] proj = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME };
			// An empty selection with null arguments returns every image row. Sorting by bucket
			// name does not affect grouping, since addItem searches all albums.
			Cursor cursor = WearableSDK.getInstance().getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, "", null, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
			if (cursor != null) {
				int row = 0;
				if (cursor.moveToFirst())
					do {
						// Albums are keyed by bucket display name, so buckets with equal names
						// merge into one album.
						String galleryId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
						int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
						String imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
						String orientationString = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
						// A null or non-numeric orientation makes Integer.valueOf throw
						// NumberFormatException, so 0 is kept.
						int orientation = 0;
						try {
							orientation = Integer.valueOf(orientationString);
						} catch (NumberFormatException nfe) {
							// Int parse error, use 0
						}

						addItem(ConnectGalleryItemTypes.GIT_Image, galleryId, id, imagePath, orientation);

						row++;
						// Pauses 2 ms after every 10 rows, giving other threads CPU time. 1,000
						// rows add about 100 pauses, roughly 200 ms.
						if ((row % 10) == 0)
							try {
								Thread.sleep(2);

							} catch (Exception ex) {

							}
					} while (cursor.moveToNext());
				cursor.close();
			}

		}
		// Videos
		{
			String[] proj = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME, };

			Cursor cursor = WearableSDK.getInstance().getApplication().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, "", null, MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME);
			if (cursor != null) {
				int row = 0;
				if (cursor.moveToFirst())
					do {
						String galleryId = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME));
						int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
						String videoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));

						// Videos carry no orientation and always use 0.
						addItem(ConnectGalleryItemTypes.GIT_Movie, galleryId, id, videoPath, 0);

						row++;
						if ((row % 10) == 0)
							try {
								Thread.sleep(2);

							} catch (Exception ex) {

							}
					} while (cursor.moveToNext());
				cursor.close();
			}
		}

	}

	/**
	 * Transform all selected items to an array of FileEntry items
	 * 
	 * @return fileEntryArray ArrayList
	 */
	public ArrayList<FileEntry> selectedItemsToFileEntries() {
		ArrayList<FileEntry> fileEntries = new ArrayList<FileEntry>();

		for (ConnectGalleryAlbum gallery : _galleryItems) {
			for (ConnectGalleryItem item : gallery.selectedItems()) {
				fileEntries.add(item.toFileEntry());
			}
		}

		return fileEntries;
	}

	/**
	 * Transform all the items to an arrayList of FileEntry items
	 * 
	 * @return fileEntryArray ArrayList
	 */
	public ArrayList<FileEntry> itemsToFileEntries() {
		ArrayList<FileEntry> fileEntries = new ArrayList<FileEntry>();

		for (ConnectGalleryAlbum gallery : _galleryItems) {
			for (ConnectGalleryItem item : gallery.getItems()) {
				fileEntries.add(item.toFileEntry());
			}
		}

		return fileEntries;
	}

	/**
	 * Find the gallery with the supplied gallery name
	 * 
	 * @param galleryName
	 *            String
	 * @return gallery ConnectGalleryAlbum
	 */
	public ConnectGalleryAlbum findGalleryWithName(String galleryName) {
		// Returns the first album with this name, or null if none matches.
		for (ConnectGalleryAlbum gallery : _galleryItems) {
			if (gallery.getName().equals(galleryName)) {
				return gallery;
			}
		}

		return null;
	}

	/**************** Helper Methods ****************/

	/**
	 * Add an item to the gallery with the given name, creating the gallery if needed
	 * 
	 * @param itemType
	 *            ConnectGalleryItemTypes
	 * @param galleryName
	 *            String
	 * @param id
	 *            int
	 * @param path
	 *            String
	 * @param orientation
	 *            int
	 */
	private void addItem(ConnectGalleryItemTypes itemType, String galleryName, int id, String path, int orientation) {
		// Find the gallery that this item is a part of
		ConnectGalleryAlbum matchingGallery = null;
		// Linear search over the albums, so loading costs about items × albums comparisons.
		for (ConnectGalleryAlbum gallery : _galleryItems) {
			if (gallery.getName().equals(galleryName)) {
				matchingGallery = gallery;
				break;
			}
		}

		// Create a new gallery if needed
		if (matchingGallery == null) {
			matchingGallery = new ConnectGalleryAlbum(galleryName);
			_galleryItems.add(matchingGallery);
		}

		if (itemType == ConnectGalleryItemTypes.GIT_Movie) {
			// The two -1L values are overwritten by setMovieBitrate and setMovieDuration only when
			// metadata could be read.
			ConnectGalleryItem item = new ConnectGalleryItem(itemType, id, path, orientation, -1L, -1L);
			// The FileEntry supplies the content length and path used for the bitrate estimate and
			// for the returned tag.
			VideoMetadataTag meta = getVideoMetadataTag(path, item.toFileEntry());
			if (meta != null) {
				item.setMovieBitrate(meta.getBitrate());
				item.setMovieDuration(meta.getDuration());
			}
			// Add the item to the gallery
			matchingGallery.addItemToGallery(item);
		} else {
			// Add the item to the gallery
			matchingGallery.addItemToGallery(new ConnectGalleryItem(itemType, id, path, orientation, -1L, -1L));
		}
	}

	@SuppressLint("NewApi")
	private VideoMetadataTag getVideoMetadataTag(String filePath, FileEntry file) {
		VideoMetadataTag meta = null;
		// MediaMetadataRetriever needs API 10, and METADATA_KEY_BITRATE needs API 14. On older
		// levels the bitrate stays 0 and is estimated from the file size.
		if (Build.VERSION.SDK_INT >= 10) {
			// Any failure, such as an unreadable file or a non-numeric metadata string, is
			// swallowed and the method returns null.
			MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
			try {
				File f = new File(filePath);

				if (!f.exists()) {
					return null;
				}

				FileInputStream inputStream = new FileInputStream(f);
				FileDescriptor fd = inputStream.getFD();

				mediaMetadataRetriever.setDataSource(fd);
				String duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

				long bitRate = 0;
				if (Build.VERSION.SDK_INT >= 14) {
					String bitrateStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
					if (bitrateStr != null) {
						bitRate = Long.parseLong(bitrateStr);
					}
				}

				inputStream.close();

				long mediaDuration = 0;

				if (duration != null) {
					mediaDuration = Long.parseLong(duration);
				}

				if (mediaDuration != 0 && bitRate == 0) {
					// estimate from the file size and duration
					long fileSize = file.getContentLength();
					// Duration is in milliseconds, so scale by 1000 to get bits per second. For
					// example, 10,000,000 bytes over 20,000 ms gives 80,000,000,000 / 20,000 = 4,000,000.
					// The mediaDuration != 0 check above prevents division by zero.
					bitRate = fileSize * 8 * 1000 / mediaDuration;
				}

				// Metadata is returned only when both values are non-zero. Otherwise the method
				// returns null and the caller leaves the item's -1L values in place.
				if (bitRate != 0 && mediaDuration != 0) {
					meta = new VideoMetadataTag(file.getPath(), bitRate, mediaDuration);
				}

			} catch (Exception ex) {

			} finally {
				try {
					mediaMetadataRetriever.release();
				} catch (Exception ex) {

				}
			}
		}

		return meta;

	}
}
