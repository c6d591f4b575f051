/*
 * Serves files from a fixed set of named folders through content URIs. getRoots builds the
 * name-to-folder map each time it is called. getUriForFile turns a file into
 * root-name/relative-path, and getFileForUri turns that back into a file, canonicalising both
 * sides and checking containment. query answers only the display name and size, getType guesses
 * the MIME type from the extension, and openFile opens the resolved file. Insert, update and
 * delete always throw.
 */
package com.valtalix.connect;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.valtalix.connect.ui.ConnectUIFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Hands the app's own files (My Downloads, the share cache inside it, the app's folders and the
 * phone's shared storage, where the debug log lives) to other apps as content URIs, so sharing and
 * opening work without file:// URIs. The manifest declares it, not exported, with
 * grantUriPermissions, so another app reads only the URIs it was granted.
 *
 * A URI reads content://authority/root-name/path-inside-root, where root-name is one of the keys
 * of getRoots().
 */
public class ConnectFileProvider extends ContentProvider {

	/**
	 * Used when the caller passes a null projection.
	 */
	private static final String[] DEFAULT_COLUMNS = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };

	/**
	 * Gives the content URI for a file inside one of the served folders. The most specific folder
	 * wins, so a file in My Downloads is named under "downloads" even when My Downloads lies in
	 * shared storage.
	 *
	 * @throws IllegalArgumentException when the file is in none of the served folders.
	 */
	public static Uri getUriForFile(Context context, String authority, File file) {
		// Canonical paths resolve symlinks and "..", so a file reached through a link is matched
		// against the folder it really lies in.
		String path = canonicalPath(file);
		String bestName = null;
		String bestRoot = null;
		for (Map.Entry<String, File> root : getRoots(context).entrySet()) {
			String rootPath = canonicalPath(root.getValue());
			// The longest containing root wins. For example, if shared storage is
			// /storage/emulated/0 and My Downloads is /storage/emulated/0/Connect, a file in
			// Connect gets the name "downloads". The strict > keeps the first of two equal roots.
			if (isInside(path, rootPath) && (bestRoot == null || rootPath.length() > bestRoot.length())) {
				bestName = root.getKey();
				bestRoot = rootPath;
			}
		}
		if (bestRoot == null) {
			throw new IllegalArgumentException("No served folder contains " + path);
		}

		// The relative part excludes the root and its separator. For example,
		// /data/x/files/a/b.txt under /data/x/files becomes "a/b.txt".
		String relative = path.substring(bestRoot.length());
		if (relative.startsWith("/")) {
			relative = relative.substring(1);
		}
		// "/" is allowed through the encoding, so folder separators stay as path segments while
		// spaces and other characters are percent-encoded.
		return new Uri.Builder().scheme("content").authority(authority)
				.encodedPath("/" + Uri.encode(bestName) + "/" + Uri.encode(relative, "/"))
				.build();
	}

	/**
	 * The served folders by name. A folder that cannot be found (no shared storage, no
	 * application yet) is left out.
	 */
	private static Map<String, File> getRoots(Context context) {
		// Insertion order sets which of two equal roots getUriForFile keeps. The map is rebuilt on
		// every call, so folder changes take effect at once.
		Map<String, File> roots = new LinkedHashMap<String, File>();
		try {
			roots.put("downloads", ConnectUIFactory.getDownloadsDirectory());
		} catch (Exception e) {
			// The downloads folder needs the application's preferences; without them it is skipped.
		}
		// Shared storage is served as a whole, so any file there can be named by a URI under
		// "external".
		File external = Environment.getExternalStorageDirectory();
		if (external != null) {
			roots.put("external", external);
		}
		File externalFiles = context.getExternalFilesDir(null);
		if (externalFiles != null) {
			roots.put("external_files", externalFiles);
		}
		roots.put("files", context.getFilesDir());
		roots.put("cache", context.getCacheDir());
		return roots;
	}

	/**
	 * Falls back to the absolute path when canonicalisation fails. Such a path is not resolved for
	 * links or "..".
	 */
	private static String canonicalPath(File file) {
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			return file.getAbsolutePath();
		}
	}

	private static boolean isInside(String path, String rootPath) {
		// The trailing "/" stops a sibling with a longer name from matching. For example,
		// /data/files2/a is not inside /data/files.
		return path.equals(rootPath) || path.startsWith(rootPath.endsWith("/") ? rootPath : rootPath + "/");
	}

	/**
	 * Maps a URI back to its file. A path that leaves its folder (for example with "..") is
	 * refused.
	 */
	private File getFileForUri(Uri uri) throws FileNotFoundException {
		// Segments come back decoded, and the first one is the root name.
		List<String> segments = uri.getPathSegments();
		if (segments.isEmpty()) {
			throw new FileNotFoundException("No file in " + uri);
		}
		File root = getRoots(getContext()).get(segments.get(0));
		if (root == null) {
			throw new FileNotFoundException("Unknown folder in " + uri);
		}
		String rootPath = canonicalPath(root);
		StringBuilder relative = new StringBuilder();
		for (int i = 1; i < segments.size(); i++) {
			if (relative.length() > 0) {
				relative.append('/');
			}
			relative.append(segments.get(i));
		}
		// The remaining segments are joined under the root's canonical path. Canonicalising the
		// result resolves ".." before the containment check. For example, files/../cache/x
		// resolves outside the files folder and is refused.
		File file = new File(rootPath, relative.toString());
		String path = canonicalPath(file);
		if (!isInside(path, rootPath)) {
			throw new SecurityException("Outside its folder: " + uri);
		}
		return new File(path);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * Answers the openable columns only (display name and size), as receiving apps ask for them.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file;
		try {
			file = getFileForUri(uri);
		} catch (FileNotFoundException e) {
			// An unknown root or an empty path gives no cursor rather than an exception. A path
			// outside its folder still throws SecurityException.
			return null;
		}
		if (projection == null) {
			projection = DEFAULT_COLUMNS;
		}

		String[] columns = new String[projection.length];
		Object[] values = new Object[projection.length];
		int count = 0;
		// Columns other than the two openable ones are dropped. For example, {"_data",
		// DISPLAY_NAME} gives a cursor with the single column DISPLAY_NAME.
		for (String column : projection) {
			if (OpenableColumns.DISPLAY_NAME.equals(column)) {
				columns[count] = OpenableColumns.DISPLAY_NAME;
				values[count++] = file.getName();
			} else if (OpenableColumns.SIZE.equals(column)) {
				columns[count] = OpenableColumns.SIZE;
				values[count++] = file.length();
			}
		}
		// The arrays are cut to the columns actually filled. When no asked column is known, the
		// cursor has zero columns but still one row.
		String[] usedColumns = new String[count];
		Object[] usedValues = new Object[count];
		System.arraycopy(columns, 0, usedColumns, 0, count);
		System.arraycopy(values, 0, usedValues, 0, count);

		MatrixCursor cursor = new MatrixCursor(usedColumns, 1);
		cursor.addRow(usedValues);
		return cursor;
	}

	/**
	 * The MIME type from the file's extension, or application/octet-stream when unknown.
	 */
	@Override
	public String getType(Uri uri) {
		String name = uri.getLastPathSegment();
		if (name != null) {
			// Only the text after the last dot counts. For example, "backup.tar.gz" is looked up
			// as "gz", and a name with no dot gets the default.
			int dot = name.lastIndexOf('.');
			if (dot >= 0) {
				String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
						name.substring(dot + 1).toLowerCase(Locale.US));
				if (mime != null) {
					return mime;
				}
			}
		}
		return "application/octet-stream";
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = getFileForUri(uri);
		// The caller's mode string is converted by parseMode, for example "r" to read-only. The
		// file is resolved and checked the same way as in query.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Files are only read through this provider");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Files are only read through this provider");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Files are only read through this provider");
	}
}
