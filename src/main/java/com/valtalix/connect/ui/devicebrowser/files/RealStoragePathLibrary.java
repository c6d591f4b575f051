/*
 * Works out storage paths from two platform sources: Environment for the primary shared storage,
 * and Context.getExternalFilesDirs for the other volumes. Whether the primary storage is reported
 * removable decides whether it counts as built-in or as the microSD card, so at most one of the
 * two kinds of getter answers from the primary. When the primary is not the card, the card is
 * taken from the first usable secondary app folder, and its root is cut out of that folder's path.
 */
package com.valtalix.connect.ui.devicebrowser.files;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Finds the phone's storage volumes: the built-in shared storage and a removable microSD card,
 * each as its root folder and as this app's own folder on it (Android/data/<package>/files).
 * Every getter returns null when that volume is absent or not mounted.
 */
public class RealStoragePathLibrary {
	/**
	 * The part of an app-specific folder's path that follows the volume root.
	 */
	private static final String APP_SPECIFIC_DIRECTORY_MARKER = "/Android/data/";

	private final Context mContext;

	public RealStoragePathLibrary(Context context) {
		mContext = context;
	}

	/**
	 * The root of the primary shared storage, when it is built in (not removable) and mounted,
	 * read-only included.
	 */
	public String getInbuiltStoragePath() {
		if (isPrimaryStorageReadable() && !Environment.isExternalStorageRemovable()) {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		return null;
	}

	/**
	 * The root of the microSD card: the primary storage when that one is removable, otherwise the
	 * first mounted secondary volume.
	 */
	public String getMicroSDStoragePath() {
		if (isPrimaryStorageReadable() && Environment.isExternalStorageRemovable()) {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		// Read-only volumes are accepted here (writable false), as the read-only primary is in the
		// branch above.
		File appDirectory = getSecondaryAppSpecificDirectory(false);
		// getExternalFilesDirs gives app folders, not volume roots, so the root is cut out of the
		// folder's path.
		return appDirectory != null ? getVolumeRoot(appDirectory) : null;
	}

	/**
	 * This app's folder on the built-in storage, when that storage is mounted writable. The folder
	 * is created if needed; no storage permission is needed to write there.
	 */
	public String getInbuiltStorageAppSpecificDirectoryPath() {
		// Unlike the root getters, read-only storage is refused here, because the app folder must
		// be writable.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& !Environment.isExternalStorageRemovable()) {
			// getExternalFilesDir can return null; that null is passed on to the caller.
			File directory = mContext.getExternalFilesDir(null);
			return directory != null ? directory.getAbsolutePath() : null;
		}
		return null;
	}

	/**
	 * This app's folder on the microSD card, when the card is mounted writable.
	 */
	public String getMicroSDStorageAppSpecificDirectoryPath() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& Environment.isExternalStorageRemovable()) {
			File directory = mContext.getExternalFilesDir(null);
			return directory != null ? directory.getAbsolutePath() : null;
		}
		// Reached when the primary is built in or not writable. Only a writable secondary volume
		// is accepted then.
		File directory = getSecondaryAppSpecificDirectory(true);
		return directory != null ? directory.getAbsolutePath() : null;
	}

	private static boolean isPrimaryStorageReadable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * The first entry of getExternalFilesDirs is the primary storage; later entries are the
	 * secondary volumes, null while a volume is unavailable.
	 */
	private File getSecondaryAppSpecificDirectory(boolean writable) {
		File[] directories = mContext.getExternalFilesDirs(null);
		if (directories == null) {
			return null;
		}
		// Starts at 1 to skip the primary entry. The first mounted volume wins, so with two
		// secondary volumes the later one is never returned.
		for (int i = 1; i < directories.length; i++) {
			File directory = directories[i];
			if (directory == null) {
				continue;
			}
			String state = Environment.getExternalStorageState(directory);
			if (Environment.MEDIA_MOUNTED.equals(state)
					|| (!writable && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))) {
				return directory;
			}
		}
		return null;
	}

	/**
	 * "/storage/1A2B-3C4D/Android/data/com.valtalix.connect/files" gives "/storage/1A2B-3C4D".
	 */
	private static String getVolumeRoot(File appDirectory) {
		String path = appDirectory.getAbsolutePath();
		int index = path.indexOf(APP_SPECIFIC_DIRECTORY_MARKER);
		// index > 0 also rejects a path that starts with the marker, which would give an empty
		// root. A path without the marker gives null.
		return index > 0 ? path.substring(0, index) : null;
	}
}
