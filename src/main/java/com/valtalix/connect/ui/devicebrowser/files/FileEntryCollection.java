/*
 * A FileEntry that stands for a named group of other entries and always reports itself as a
 * directory. Its media checks return false, its content type is the constant "Collection", and
 * setters for media data discard their input. To travel in a Parcel, writeToParcel writes the
 * device name, URL, content length, display name and child list, and readFromParcel reads them
 * back in that same order. CREATOR uses the Parcel constructor to rebuild it.
 */
package com.valtalix.connect.ui.devicebrowser.files;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.gallery.GalleryImageItem;

import java.util.ArrayList;

public class FileEntryCollection extends FileEntry implements Parcelable {

	/**
	 * Stored as passed in, not copied, so later changes made by the caller show up here.
	 */
	private ArrayList<FileEntry> files;
	public static final String FILE_TYPE = "Collection";

	public FileEntryCollection(String collectionName, ArrayList<FileEntry> collectionItems) {
		super();
		setFiles(collectionItems);
		setDisplayName(collectionName);
	}

	/**
	 * Reached through CREATOR. All state comes from the parcel, so its field order must match
	 * writeToParcel.
	 */
	public FileEntryCollection(Parcel in) {
		this.readFromParcel(in);
	}

	public ArrayList<FileEntry> getFiles() {
		return files;
	}

	public void setFiles(ArrayList<FileEntry> files) {
		this.files = files;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getDeviceName());
		dest.writeString(getFullUrl(false, false));
		dest.writeLong(getContentLength());
		dest.writeString(getDisplayName());
		dest.writeTypedList(files);
	}

	private void readFromParcel(Parcel in) {
		// The first two strings are the device name and URL, in the order they were written. The
		// two false flags are the same ones getFullUrl used on the write side.
		setFullUrl(in.readString(), in.readString(), false, false);
		setContentLength(in.readLong());
		setDisplayName(in.readString());
		// readTypedList fills an existing list, so a fresh one must be in place first. Children
		// come back through FileEntry.CREATOR.
		files = new ArrayList<FileEntry>();
		in.readTypedList(files, FileEntry.CREATOR);
	}

	public static final Parcelable.Creator<FileEntryCollection> CREATOR = new Parcelable.Creator<FileEntryCollection>() {
		@Override
		public FileEntryCollection createFromParcel(Parcel in) {
			return new FileEntryCollection(in);
		}

		@Override
		public FileEntryCollection[] newArray(int size) {
			return new FileEntryCollection[size];
		}
	};

	/**
	 * From here on, overrides fix collection behaviour: type checks answer false, media setters
	 * ignore their value, and getters return constant defaults.
	 */
	public boolean isBackedByGalleryItem() {
		return false;
	}

	public GalleryImageItem getBackingGalleryItem() {
		return null;
	}

	public void setBackingGalleryItem(GalleryImageItem item) {
		//Nothing
	}

	public void setCachent(String cachent) {
		//Nothing
	}

	public boolean isDirectory() {
		return true;
	}

	public boolean isImage() {
		return false;
	}

	public boolean isFirmware() {
		return false;
	}

	public boolean isImageJpeg() {
		return false;
	}

	public boolean isVideo() {
		return false;
	}

	public boolean isAudio() {
		return false;
	}

	public boolean isSupportedAudio() {
		return false;
	}

	public boolean isSupportedVideo() {
		return false;
	}
	
	/**
	 * Returns FILE_TYPE for any input. Being static, it is reached only through
	 * FileEntryCollection, not through a FileEntry reference.
	 */
	public static String getMimeType(String urlOrFileName) {
		return FILE_TYPE;
	}
	
	public String getExtension() {
		return null;
	}
	
	public String getContentType() {
		return FILE_TYPE;
	}
	
	/**
	 * Ignoring the value keeps getContentType always equal to FILE_TYPE.
	 */
	public void setContentType(String contentType) {
		//Nothing
	}
	
	/**
	 * Delegates unchanged, and equals is not overridden here.
	 */
	public int hashCode() {
		return super.hashCode();
	}
	
	public boolean isUsingDefaultMusicImage() {
		return true;
	}
	
	public void setUsingDefaultMusicImage(boolean val) {
		//Nothing
	}
	
	public long getVideoDuration() {
		return 0;
	}

	public void setVideoDuration(long duration) {
		//Nothing
	}
	
	public long getVideoBitrate() {
		return 0;
	}
	
	public void setVideoBitrate(long bitrate) {
		//Nothing
	}
	
}
