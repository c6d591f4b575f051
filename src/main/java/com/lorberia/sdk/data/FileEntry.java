package com.lorberia.sdk.data;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import com.lorberia.sdk.impl.Log;

import com.lorberia.sdk.data.gallery.GalleryImageItem;
import com.lorberia.sdk.data.gallery.IGalleryItemThumbnailHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * A file or directory on the drive or on the phone. Entries are equal when device name, path and
 * the local flag are; thumbnails are cached per size and are not parcelled.
 */
public class FileEntry implements Parcelable {

	private static final String DIRECTORY_TYPE 	= "text/directory";
	private static final String DEFAULT_TYPE 	= "application/octet-stream";
	private static final String CARD_ROOT 		= "/card";

	private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();
	static {
		MIME_TYPES.put("jpg", "image/jpeg");
		MIME_TYPES.put("jpeg", "image/jpeg");
		MIME_TYPES.put("png", "image/png");
		MIME_TYPES.put("gif", "image/gif");
		MIME_TYPES.put("bmp", "image/bmp");
		MIME_TYPES.put("webp", "image/webp");
		MIME_TYPES.put("heic", "image/heic");
		MIME_TYPES.put("tif", "image/tiff");
		MIME_TYPES.put("tiff", "image/tiff");
		MIME_TYPES.put("mp4", "video/mp4");
		MIME_TYPES.put("m4v", "video/mp4");
		MIME_TYPES.put("3gp", "video/3gpp");
		MIME_TYPES.put("webm", "video/webm");
		MIME_TYPES.put("mkv", "video/x-matroska");
		MIME_TYPES.put("mov", "video/quicktime");
		MIME_TYPES.put("avi", "video/x-msvideo");
		MIME_TYPES.put("wmv", "video/x-ms-wmv");
		MIME_TYPES.put("mpg", "video/mpeg");
		MIME_TYPES.put("mpeg", "video/mpeg");
		MIME_TYPES.put("mp3", "audio/mpeg");
		MIME_TYPES.put("m4a", "audio/mp4");
		MIME_TYPES.put("aac", "audio/aac");
		MIME_TYPES.put("wav", "audio/wav");
		MIME_TYPES.put("ogg", "audio/ogg");
		MIME_TYPES.put("flac", "audio/flac");
		MIME_TYPES.put("wma", "audio/x-ms-wma");
		MIME_TYPES.put("txt", "text/plain");
		MIME_TYPES.put("htm", "text/html");
		MIME_TYPES.put("html", "text/html");
		MIME_TYPES.put("csv", "text/csv");
		MIME_TYPES.put("xml", "text/xml");
		MIME_TYPES.put("vcf", "text/x-vcard");
		MIME_TYPES.put("json", "application/json");
		MIME_TYPES.put("pdf", "application/pdf");
		MIME_TYPES.put("rtf", "application/rtf");
		MIME_TYPES.put("doc", "application/msword");
		MIME_TYPES.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		MIME_TYPES.put("xls", "application/vnd.ms-excel");
		MIME_TYPES.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		MIME_TYPES.put("ppt", "application/vnd.ms-powerpoint");
		MIME_TYPES.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
		MIME_TYPES.put("zip", "application/zip");
		MIME_TYPES.put("apk", "application/vnd.android.package-archive");
	}

	private static final String[] SUPPORTED_AUDIO = { "mp3", "m4a", "aac", "wav", "ogg", "flac" };
	private static final String[] SUPPORTED_VIDEO = { "mp4", "m4v", "3gp", "webm", "mkv" };

	private String _deviceName 					= null;
	private String _path 						= null;
	private boolean _local 						= false;
	private String _displayName 				= "";
	private String _extension 					= "";
	private String _contentType 				= null;
	private long _contentLength 				= 0;
	private long _creationDate 					= 0;
	private long _lastModifiedDate 				= 0;
	private long _videoDuration 				= 0;
	private long _videoBitrate 					= 0;
	private boolean _usingDefaultMusicImage 	= false;
	private String _cachent 					= null;
	private AudioMetadataTag _audioMetadata 	= null;
	private GalleryImageItem _galleryItem 		= null;
	private final Map<Long, Bitmap> _thumbnails = new HashMap<Long, Bitmap>();

	public FileEntry() {
	}

	/**
	 * Rebuilds an entry written by writeToParcel.
	 */
	@SuppressWarnings("deprecation")
	protected FileEntry(Parcel in) {
		_deviceName = in.readString();
		_path = in.readString();
		_local = in.readInt() != 0;
		_displayName = in.readString();
		_extension = in.readString();
		_contentType = in.readString();
		_contentLength = in.readLong();
		_creationDate = in.readLong();
		_lastModifiedDate = in.readLong();
		_videoDuration = in.readLong();
		_videoBitrate = in.readLong();
		_usingDefaultMusicImage = in.readInt() != 0;
		_cachent = in.readString();
		if(in.readInt() != 0) {
			_audioMetadata = new AudioMetadataTag(in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString());
		}
		Parcelable item = in.readParcelable(FileEntry.class.getClassLoader());
		if(item instanceof GalleryImageItem)
			_galleryItem = (GalleryImageItem) item;
	}

	public static final Parcelable.Creator<FileEntry> CREATOR = new Parcelable.Creator<FileEntry>() {
		@Override
		public FileEntry createFromParcel(Parcel in) {
			return new FileEntry(in);
		}

		@Override
		public FileEntry[] newArray(int size) {
			return new FileEntry[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes everything but the thumbnails and album art. The backing gallery item goes along
	 * when it is Parcelable.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_deviceName);
		dest.writeString(_path);
		dest.writeInt(_local ? 1 : 0);
		dest.writeString(_displayName);
		dest.writeString(_extension);
		dest.writeString(_contentType);
		dest.writeLong(_contentLength);
		dest.writeLong(_creationDate);
		dest.writeLong(_lastModifiedDate);
		dest.writeLong(_videoDuration);
		dest.writeLong(_videoBitrate);
		dest.writeInt(_usingDefaultMusicImage ? 1 : 0);
		dest.writeString(_cachent);
		AudioMetadataTag tag = _audioMetadata;
		if(tag != null) {
			dest.writeInt(1);
			dest.writeString(tag.getFilePath());
			dest.writeString(tag.getTitle());
			dest.writeString(tag.getArtist());
			dest.writeString(tag.getAlbum());
			dest.writeString(tag.getYear());
		}
		else {
			dest.writeInt(0);
		}
		dest.writeParcelable((_galleryItem instanceof Parcelable) ? (Parcelable) _galleryItem : null, flags);
	}

	/**
	 * MIME type from the extension of a file name, path or URL; "text/directory" for a path
	 * ending in "/", "application/octet-stream" when unknown.
	 */
	public static String getMimeType(String urlOrFileName) {
		if(urlOrFileName == null)
			return DEFAULT_TYPE;

		String name = urlOrFileName;
		if(name.contains("://")) {
			int end = name.length();
			int query = name.indexOf('?');
			int fragment = name.indexOf('#');
			if(query >= 0)
				end = Math.min(end, query);
			if(fragment >= 0)
				end = Math.min(end, fragment);
			name = name.substring(0, end);
		}

		if(name.endsWith("/"))
			return DIRECTORY_TYPE;

		name = name.substring(name.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		if(dot < 0)
			return DEFAULT_TYPE;

		String type = MIME_TYPES.get(name.substring(dot + 1).toLowerCase(Locale.US));
		return (type != null) ? type : DEFAULT_TYPE;
	}

	/**
	 * Sets where the entry lives and derives the display name and extension from the path.
	 * deviceName is "__LOCAL__" with isLocal for phone files (absolute path), else the drive's
	 * "host:port" with an absolute drive path. The third flag is not used.
	 */
	public void setFullUrl(String deviceName, String path, boolean b3, boolean isLocal) {
		String oldName = _displayName;
		_deviceName = deviceName;
		_path = path;
		_local = isLocal;

		String name = (path == null) ? "" : path;
		boolean trailingSlash = name.length() > 1 && name.endsWith("/");
		while(name.length() > 1 && name.endsWith("/"))
			name = name.substring(0, name.length() - 1);
		if(!name.equals("/"))
			name = name.substring(name.lastIndexOf('/') + 1);

		int dot = name.lastIndexOf('.');
		if(dot < 0 || trailingSlash || DIRECTORY_TYPE.equals(_contentType)) {
			_displayName = name;
			_extension = "";
		}
		else {
			_displayName = name.substring(0, dot);
			_extension = name.substring(dot);
		}
		// A song without a title tag is called by its name (AudioMetadataTask), the new one once renamed.
		if(_audioMetadata != null && oldName.equals(_audioMetadata.getTitle()))
			_audioMetadata.setTitle(_displayName);
	}

	public String getDeviceName() {
		return _deviceName;
	}

	/**
	 * The path given to setFullUrl.
	 */
	public String getPath() {
		return _path;
	}

	/**
	 * With asUrl false, the path as given. With asUrl true, for a phone file the URL-encoded path
	 * (the caller adds "file://"), for a drive file its http URL on the drive. The first flag
	 * (streaming) gives the same URL, as the drive serves files directly.
	 */
	public String getFullUrl(boolean streaming, boolean asUrl) {
		if(!asUrl || _path == null)
			return _path;

		String encoded = encodePath(_path);
		if(_local || _deviceName == null || _deviceName.length() == 0)
			return encoded;

		if(!encoded.startsWith("/"))
			encoded = "/" + encoded;
		return "http://" + _deviceName + CARD_ROOT + encoded;
	}

	public boolean isLocal() {
		return _local;
	}

	/**
	 * Base name without the extension; the full name for directories.
	 */
	public String getDisplayName() {
		return _displayName;
	}

	public void setDisplayName(String displayName) {
		_displayName = (displayName == null) ? "" : displayName;
	}

	/**
	 * Extension including the dot, "" when none.
	 */
	public String getExtension() {
		return _extension;
	}

	public void setExtension(String extension) {
		_extension = (extension == null) ? "" : extension;
	}

	/**
	 * The type set with setContentType, else the type from the extension; never null.
	 */
	public String getContentType() {
		if(_contentType != null && _contentType.length() > 0)
			return _contentType;
		return derivedType();
	}

	/**
	 * "text/directory" marks a directory; its extension is then folded into the display name.
	 */
	public void setContentType(String contentType) {
		_contentType = contentType;
		if(DIRECTORY_TYPE.equals(contentType) && _extension.length() > 0) {
			_displayName = _displayName + _extension;
			_extension = "";
		}
	}

	public boolean isDirectory() {
		return DIRECTORY_TYPE.equals(effectiveType());
	}

	public boolean isImage() {
		return effectiveType().startsWith("image/");
	}

	public boolean isImageJpeg() {
		String type = effectiveType();
		return type.equals("image/jpeg") || type.equals("image/jpg") || type.equals("image/pjpeg");
	}

	public boolean isVideo() {
		return effectiveType().startsWith("video/");
	}

	public boolean isAudio() {
		return effectiveType().startsWith("audio/");
	}

	/**
	 * A drive firmware image (".bin").
	 */
	public boolean isFirmware() {
		return _extension.equalsIgnoreCase(".bin");
	}

	/**
	 * Audio the phone can play: mp3, m4a, aac, wav, ogg, flac.
	 */
	public boolean isSupportedAudio() {
		return hasExtension(SUPPORTED_AUDIO);
	}

	/**
	 * Video the phone can play: mp4, m4v, 3gp, webm, mkv.
	 */
	public boolean isSupportedVideo() {
		return hasExtension(SUPPORTED_VIDEO);
	}

	/**
	 * Size in bytes.
	 */
	public long getContentLength() {
		return _contentLength;
	}

	public void setContentLength(long contentLength) {
		_contentLength = contentLength;
	}

	public Date getCreationDate() {
		return new Date(_creationDate);
	}

	public void setCreationDate(long ms) {
		_creationDate = ms;
	}

	/**
	 * ISO-8601 UTC, "yyyy-MM-dd'T'HH:mm:ss'Z'" (fractional seconds allowed). An unreadable date
	 * leaves the old value.
	 */
	public void setCreationDate(String iso8601) {
		if(iso8601 == null)
			return;

		String[] patterns = { "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" };
		for(String pattern : patterns) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			format.setLenient(false);
			try {
				_creationDate = format.parse(iso8601.trim()).getTime();
				return;
			}
			catch(ParseException e) {
				// try the next pattern
			}
		}
		Log.e("WearableSDK", "Unreadable creation date " + iso8601);
	}

	public Date getLastModifiedDate() {
		return new Date(_lastModifiedDate);
	}

	public void setLastModifiedDate(long ms) {
		_lastModifiedDate = ms;
	}

	/**
	 * Duration in ms, 0 when unknown.
	 */
	public long getVideoDuration() {
		return _videoDuration;
	}

	public void setVideoDuration(long duration) {
		_videoDuration = duration;
	}

	public long getVideoBitrate() {
		return _videoBitrate;
	}

	public void setVideoBitrate(long bitrate) {
		_videoBitrate = bitrate;
	}

	/**
	 * The tags read by the audio metadata task, or null. The flag is not used.
	 */
	public AudioMetadataTag getAudioMetadata(boolean b) {
		return _audioMetadata;
	}

	/**
	 * Set by the audio metadata task.
	 */
	public void setAudioMetadata(AudioMetadataTag tag) {
		_audioMetadata = tag;
	}

	/**
	 * A thumbnail of exactly this size is cached.
	 */
	public boolean hasThumbnail(int width, int height) {
		synchronized(_thumbnails) {
			Bitmap bitmap = _thumbnails.get(thumbnailKey(width, height));
			return bitmap != null && !bitmap.isRecycled();
		}
	}

	/**
	 * Caches a thumbnail of this size; null removes it. Used by the thumbnail task.
	 */
	public void setThumbnail(Bitmap bitmap, int width, int height) {
		synchronized(_thumbnails) {
			if(bitmap == null)
				_thumbnails.remove(thumbnailKey(width, height));
			else
				_thumbnails.put(thumbnailKey(width, height), bitmap);
		}
	}

	/**
	 * The cached thumbnail of this size. Otherwise one made from the backing gallery item's
	 * thumbnail (cached when that was large enough), else from the largest cached thumbnail (not
	 * cached); null when there is nothing to make it from. Does no network work.
	 */
	public Bitmap getThumbnail(int width, int height, ThumbnailScaleType scaleType) {
		Bitmap largest = null;
		synchronized(_thumbnails) {
			Long key = thumbnailKey(width, height);
			Bitmap bitmap = _thumbnails.get(key);
			if(bitmap != null) {
				if(!bitmap.isRecycled())
					return bitmap;
				_thumbnails.remove(key);
			}
			for(Bitmap candidate : _thumbnails.values()) {
				if(candidate.isRecycled())
					continue;
				if(largest == null || candidate.getWidth() * candidate.getHeight() > largest.getWidth() * largest.getHeight())
					largest = candidate;
			}
		}

		if(_galleryItem instanceof IGalleryItemThumbnailHandler) {
			Bitmap source = null;
			try {
				source = ((IGalleryItemThumbnailHandler) _galleryItem).getThumbnail();
			}
			catch(RuntimeException e) {
				Log.e("WearableSDK", "Gallery thumbnail failed for " + _path, e);
			}
			if(source != null) {
				boolean largeEnough = source.getWidth() >= width && source.getHeight() >= height;
				Bitmap result = ImageUtils.processAndRecycleImage(source, scaleType, width, height);
				if(largeEnough && width > 0 && height > 0)
					setThumbnail(result, width, height);
				return result;
			}
		}

		if(largest != null)
			return ImageUtils.processImage(largest, scaleType, width, height);

		return null;
	}

	/**
	 * The thumbnail is the handler's default music image.
	 */
	public boolean isUsingDefaultMusicImage() {
		return _usingDefaultMusicImage;
	}

	public void setUsingDefaultMusicImage(boolean value) {
		_usingDefaultMusicImage = value;
	}

	/**
	 * A cache key for the entry's content, kept for the SDK.
	 */
	public void setCachent(String cachent) {
		_cachent = cachent;
	}

	public String getCachent() {
		return _cachent;
	}

	public boolean isBackedByGalleryItem() {
		return _galleryItem != null;
	}

	public GalleryImageItem getBackingGalleryItem() {
		return _galleryItem;
	}

	public void setBackingGalleryItem(GalleryImageItem item) {
		_galleryItem = item;
	}

	@Override
	public boolean equals(Object o) {
		if(this == o)
			return true;
		if(!(o instanceof FileEntry))
			return false;

		FileEntry other = (FileEntry) o;
		return _local == other._local
				&& same(_deviceName, other._deviceName)
				&& same(_path, other._path);
	}

	@Override
	public int hashCode() {
		int hash = (_deviceName == null) ? 0 : _deviceName.hashCode();
		hash = 31 * hash + ((_path == null) ? 0 : _path.hashCode());
		return 31 * hash + (_local ? 1 : 0);
	}

	@Override
	public String toString() {
		return (_local ? "local:" : (_deviceName + ":")) + _path;
	}

	/**
	 * The explicit type, unless it is missing or generic, else the type from the name.
	 */
	private String effectiveType() {
		if(_contentType != null && _contentType.length() > 0 && !_contentType.equals(DEFAULT_TYPE))
			return _contentType;
		return derivedType();
	}

	private String derivedType() {
		if(_path != null && _path.endsWith("/"))
			return DIRECTORY_TYPE;
		return getMimeType(_displayName + _extension);
	}

	private boolean hasExtension(String[] extensions) {
		if(_extension.length() < 2)
			return false;

		String ext = _extension.substring(1).toLowerCase(Locale.US);
		for(String candidate : extensions) {
			if(candidate.equals(ext))
				return true;
		}
		return false;
	}

	private static Long thumbnailKey(int width, int height) {
		return Long.valueOf(((long) width << 32) | (height & 0xFFFFFFFFL));
	}

	private static boolean same(String a, String b) {
		return (a == null) ? (b == null) : a.equals(b);
	}

	/**
	 * URL-encodes each segment of the path (spaces as %20), keeping the slashes.
	 */
	private static String encodePath(String path) {
		String[] segments = path.split("/", -1);
		StringBuilder sb = new StringBuilder(path.length() + 16);
		for(int i = 0; i < segments.length; i++) {
			if(i > 0)
				sb.append('/');
			try {
				sb.append(URLEncoder.encode(segments[i], "UTF-8").replace("+", "%20"));
			}
			catch(UnsupportedEncodingException e) {
				Log.e("WearableSDK", "UTF-8 not supported", e);
				sb.append(segments[i]);
			}
		}
		return sb.toString();
	}
}
