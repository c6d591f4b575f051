package com.lorberia.sdk.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorberia.sdk.ILocalFileChangedHandler;
import com.lorberia.sdk.ILocalFileManager;
import com.lorberia.sdk.data.FileEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Lists the phone's files and remembers which were added since the user last looked; that set survives restarts.
 */
public class LocalFileManager implements ILocalFileManager {

	public static final String LOCAL_DEVICE_NAME = "__LOCAL__";
	private static final String NEW_FILES_KEY = "newLocalFiles";

	private final SharedPreferences preferences;
	private final CopyOnWriteArraySet<ILocalFileChangedHandler> handlers = new CopyOnWriteArraySet<ILocalFileChangedHandler>();

	public LocalFileManager(Context context) {
		preferences = context.getSharedPreferences("WearableSDK", Context.MODE_PRIVATE);
	}

	@Override
	public ArrayList<FileEntry> getLocalFiles(FileEntry dir) {
		ArrayList<FileEntry> entries = new ArrayList<FileEntry>();
		File[] files = new File(dir.getPath()).listFiles();
		if (files != null) {
			for (File file : files) {
				entries.add(entryFor(file));
			}
		}
		return entries;
	}

	/** A FileEntry for a file on the phone. */
	public static FileEntry entryFor(File file) {
		FileEntry entry = new FileEntry();
		entry.setFullUrl(LOCAL_DEVICE_NAME, file.getAbsolutePath(), false, true);
		entry.setContentType(file.isDirectory() ? "text/directory" : FileEntry.getMimeType(file.getName()));
		entry.setContentLength(file.isDirectory() ? 0 : file.length());
		entry.setCreationDate(file.lastModified());
		entry.setLastModifiedDate(file.lastModified());
		return entry;
	}

	private synchronized Set<String> newFiles() {
		return new HashSet<String>(preferences.getStringSet(NEW_FILES_KEY, new HashSet<String>()));
	}

	private void saveNewFiles(Set<String> paths) {
		synchronized (this) {
			preferences.edit().putStringSet(NEW_FILES_KEY, paths).apply();
		}
		for (ILocalFileChangedHandler handler : handlers) {
			handler.numberOfNewLocalFilesChanged(paths.size());
		}
	}

	@Override
	public void addNewLocalFile(File file) {
		Set<String> paths = newFiles();
		paths.add(file.getAbsolutePath());
		saveNewFiles(paths);
	}

	@Override
	public boolean isNewLocalFile(FileEntry file) {
		return newFiles().contains(new File(file.getPath()).getAbsolutePath());
	}

	@Override
	public boolean hasNewLocalFiles() {
		return numberOfNewLocalFiles() > 0;
	}

	@Override
	public int numberOfNewLocalFiles() {
		return newFiles().size();
	}

	@Override
	public void clearNewLocalFiles() {
		saveNewFiles(new HashSet<String>());
	}

	@Override
	public void addChangedHandler(ILocalFileChangedHandler handler) {
		handlers.add(handler);
	}

	@Override
	public void removeChangedHandler(ILocalFileChangedHandler handler) {
		handlers.remove(handler);
	}
}
