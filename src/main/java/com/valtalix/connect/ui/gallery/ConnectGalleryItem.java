/*
 * Describes one local media-store image or movie by id and path, with its orientation, movie
 * duration and bitrate and a selection flag, and can be passed between Android components as a
 * Parcelable. getThumbnail asks MediaStore for a mini thumbnail by id and rotates it to the stored
 * orientation. toFileEntry wraps the path in a FileEntry that points back at this item.
 * getDateName builds a file name from the EXIF date, the file's modification time, or the display
 * name, in that order of preference.
 */
package com.valtalix.connect.ui.gallery;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.valtalix.connect.ConnectApplication;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.gallery.IGalleryItemThumbnailHandler;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ConnectGalleryItem implements Parcelable, IGalleryItemThumbnailHandler {
    /**
     * Rebuilds items through the Parcel constructor, which reads the fields in the order
     * writeToParcel wrote them.
     */
    public static final Parcelable.Creator<ConnectGalleryItem> CREATOR = new Parcelable.Creator<ConnectGalleryItem>() {
        public ConnectGalleryItem createFromParcel(Parcel in) {
            return new ConnectGalleryItem(in);
        }

        public ConnectGalleryItem[] newArray(int size) {
            return new ConnectGalleryItem[size];
        }
    };
    
	private int _id;
	private String _path;
	private ConnectGalleryItemTypes _type = ConnectGalleryItemTypes.GIT_Unknown;
	private boolean _selected = false;
	private int _orientation = 0;
	private long _duration;
	private long _bitrate;

	public ConnectGalleryItem(Parcel in) {
		readFromParcel(in);
	}
	
	public ConnectGalleryItem(ConnectGalleryItemTypes type, int id, String path, int orientation, long duration, long bitrate) {
		super();
		
		_id = id;
		_path = path;
		_type = type;
		_orientation = orientation;
		_duration = duration;
		_bitrate = bitrate;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(_id);
		dest.writeString(_path);
		// The type travels as its enum name and is read back with valueOf, so the written name
		// must match an existing constant.
		dest.writeString(_type.name());
		dest.writeInt(_selected ? 1 : 0);
		dest.writeInt(_orientation);
		dest.writeLong(_duration);
		dest.writeLong(_bitrate);
	}
	
	private void readFromParcel(Parcel in) {
		// Fields must be read in exactly the order writeToParcel wrote them, so any change to one
		// side must be mirrored on the other.
		_id = in.readInt();
		_path = in.readString();
		_type = ConnectGalleryItemTypes.valueOf(in.readString());
		_selected = (in.readInt() == 1);
		_orientation = in.readInt();
		_duration = in.readLong();
		_bitrate = in.readLong();
	}
	
	@Override
	public int getID() {
		return _id;
	}
	
	public String getPath() {
		return _path;
	}
	
	public boolean isImage() {
		return (_type == ConnectGalleryItemTypes.GIT_Image);
	}
	
	public boolean isMovie() {
		return (_type == ConnectGalleryItemTypes.GIT_Movie);
	}
	
	public long getMovieDuration() {
		return _duration;
	}

	public void setMovieDuration(long duration) {
		_duration = duration;
	}

	public long getMovieBitrate() {
		return _bitrate;
	}

	public void setMovieBitrate(long bitrate) {
		_bitrate = bitrate;
	}

	@Override
	public Bitmap getThumbnail() {
		Application app = ConnectApplication.getInstance();
		Bitmap bmp = null;
		
		try {
			if (this.isMovie()) {
				// The id is used as a MediaStore row id, and movies and images are looked up
				// through separate thumbnail providers.
				bmp = MediaStore.Video.Thumbnails.getThumbnail(app.getContentResolver(), this.getID(), MediaStore.Video.Thumbnails.MINI_KIND, null);
			} else {		
				bmp = MediaStore.Images.Thumbnails.getThumbnail(app.getContentResolver(), this.getID(), MediaStore.Images.Thumbnails.MINI_KIND, null);		
			}
			if (bmp != null && _orientation != 0) {
				// The orientation is applied as degrees, and values 0 and 1 leave the thumbnail
				// unrotated. At 90, a thumbnail w wide and h high comes back h wide and w high.
				if(_orientation > 1) {
					// rotate the thumbnail to match the stored orientation
					Matrix matrix = new Matrix();
		            matrix.postRotate(_orientation);
		            if (matrix.isIdentity()) {
		                return bmp;
		            } else {
		                Bitmap newImage = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		                // createBitmap can return the source itself, so the old bitmap is recycled
		                // only when a new one was actually made.
		                if (bmp != newImage) {
		                	bmp.recycle();
		                	bmp = newImage;
		                }
		            }
				}
				System.gc();
			}
		}
		catch (Exception e) {
			// Any exception while loading or rotating yields null instead of propagating.
			bmp = null;
		}
		return bmp;		
	}

	public boolean isSelected() {
		return _selected;
	}
	
	public void select() {
		_selected = true;
	}
	
	public void deselect() {
		_selected = false;
	}
	
	public String getDateName() {
		FileEntry entry = this.toFileEntry();
		String name = null;
		Date dateTime = null;
		
		try {
			ExifInterface exif = new ExifInterface(entry.getFullUrl(false,false));
			String datetime = exif.getAttribute(ExifInterface.TAG_DATETIME);
			if (datetime != null) {
				// EXIF stores its date with colon-separated fields. A parse failure or any other
				// error leaves dateTime null and falls through to the file-time fallback.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
				dateTime = formatter.parse(datetime);				
			}
		}
		catch (IOException | ParseException ioException) {
		}
		catch (Exception e) {
		}		
		
		if (dateTime == null) {
			// Used only when EXIF gave no usable date; if the file does not exist either, the
			// display name is returned.
			File file = new File(entry.getFullUrl(false,false));
			if  (file.exists()) {
				dateTime = new Date(file.lastModified());
			}
		}
		
		if (dateTime == null) {
			name = entry.getDisplayName();					
		}
		else {
			// Produces names in the form yyyy-MM-dd_HH-mm-ss followed by whatever getExtension
			// returns for the entry.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
			name = formatter.format(dateTime);
			name = name + entry.getExtension();
		}
		
		return name;
	}

	public FileEntry toFileEntry() {
		// Creation and last-modified dates are both set from lastModified, since java.io.File
		// exposes no creation time.
		File file = new File(_path);
        String url = file.getAbsolutePath();
        
        FileEntry entry = new FileEntry();
        
        entry.setFullUrl("__LOCAL__", url, false, true);
        entry.setLastModifiedDate(file.lastModified());
        entry.setCreationDate(file.lastModified());    
        entry.setContentLength(file.length());
        entry.setContentType(getMimeType(url));
        // The entry keeps a reference back to this item, together with the movie bitrate and
        // duration.
        entry.setBackingGalleryItem(this);
        entry.setVideoBitrate(_bitrate);
        entry.setVideoDuration(_duration);
        return entry;
	}
	
	 private String getMimeType(String url){
	    String type = null;
	    // The type comes from the lowercased extension. m4a becomes audio/m4a only when the
	    // platform map knows no type for it, while m4v always becomes video/mp4. A URL with no
	    // recognised extension gives null.
	    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
	    if (extension != null) {
	      extension = extension.toLowerCase(Locale.US);
	      MimeTypeMap mime = MimeTypeMap.getSingleton();
	      type = mime.getMimeTypeFromExtension(extension);
	      // fix up certain things that getMimeTypeFromExtension does not fix
	      if(type == null && extension.equals("m4a")) {
	          type = "audio/m4a"; 
	      }
	      if(extension.equals("m4v")) {
	          type = "video/mp4";
	      }
	    }
	    return type;
	}	
}
