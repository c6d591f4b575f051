/*
 * Fetches a folder listing as a JSON array through DriveClient.getArray and turns each element
 * into a FileEntry, whose URL joins the folder path and the child's name. A static CACHE is shared
 * by all instances and guarded by synchronizing on itself. It can replay an earlier listing first
 * through progress updates, and it can store the new one. The handler hears on the main thread of
 * the cached entries, then the fresh list, or of a failure with the card flag.
 */
package com.lorberia.sdk.tasks;

import android.os.AsyncTask;
import com.lorberia.sdk.impl.Log;

import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.impl.DriveClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists one folder on the drive (GET /card/<path>). The entries are the folder's direct children,
 * folders included, with their full drive paths.
 */
public class FileListTask extends AsyncTask<Device, FileEntry, List<FileEntry>> {

	/** The last listing of each folder, keyed by drive address and folder path. */
	private static final Map<String, List<FileEntry>> CACHE = new HashMap<String, List<FileEntry>>();

	private final IFileListTaskHandler _handler;
	private final String _path;
	private final boolean _sendCached;
	private final boolean _keepInCache;
	/**
	 * Set only when an IOException ends the listing.
	 */
	private boolean _cardError = false;

	/**
	 * path is an absolute drive path ("" or "/" for the root). With sendCached the listing kept
	 * from an earlier run goes to fileListCachedEntries before the fresh one; with keepInCache the
	 * fresh listing is kept for later runs.
	 */
	public FileListTask(IFileListTaskHandler handler, String path, boolean sendCached, boolean keepInCache) {
		if(handler == null)
			throw new IllegalArgumentException("handler");

		_handler = handler;
		// A null path means the root.
		_path = (path == null) ? "" : path;
		_sendCached = sendCached;
		_keepInCache = keepInCache;
	}

	@Override
	protected List<FileEntry> doInBackground(Device... params) {
		Device device = params.length > 0 ? params[0] : null;
		try {
			String address = DriveFiles.address(device);
			// join(path, "") gives "" and "/" one key, and "/Music" and "/Music/" another.
			// Example: address "host:80" and path "/Music/" give "host:80/Music/".
			String key = address + DriveFiles.join(_path, "");
			if(_sendCached) {
				List<FileEntry> cached;
				// The map is only touched while its own lock is held, since tasks may run on
				// several threads.
				synchronized(CACHE) {
					cached = CACHE.get(key);
				}
				// The cached list goes out as one progress batch before the network request, so
				// the handler can show the old entries at once.
				if(cached != null)
					publishProgress(cached.toArray(new FileEntry[0]));
			}

			JSONArray listing = DriveClient.getArray(address, DriveFiles.cardPath(_path));
			List<FileEntry> entries = new ArrayList<FileEntry>();
			for(int i = 0; i < listing.length(); i++) {
				// An element that is not a JSON object throws JSONException, which the second
				// catch treats as an unreadable listing.
				entries.add(entryFor(address, listing.getJSONObject(i)));
			}

			if(_keepInCache) {
				synchronized(CACHE) {
					// A copy is stored, so changes to the returned list do not alter the cache.
					CACHE.put(key, new ArrayList<FileEntry>(entries));
				}
			}
			return entries;
		}
		catch(IOException e) {
			Log.e("WearableSDK", "Listing " + _path + " failed: " + e.getMessage());
			_cardError = DriveFiles.isCardError(device, e);
			return null;
		}
		catch(Exception e) {
			Log.e("WearableSDK", "Listing " + _path + " unreadable: " + e);
			return null;
		}
	}

	@Override
	protected void onProgressUpdate(FileEntry... cached) {
		// Cached entries are delivered with false; fresh results get true in onPostExecute.
		_handler.fileListCachedEntries(new ArrayList<FileEntry>(Arrays.asList(cached)), false);
	}

	@Override
	protected void onPostExecute(List<FileEntry> entries) {
		// A null result covers both I/O and parse failures; an empty folder still succeeds with an
		// empty list.
		if(entries != null)
			_handler.fileListSuccessful(entries, true);
		else
			_handler.fileListFailed(_cardError);
	}

	/** One child from the drive's listing: {"name","dir","size","created","modified"}. */
	private FileEntry entryFor(String address, JSONObject child) {
		String name = child.optString("name");
		boolean directory = child.optBoolean("dir");
		FileEntry entry = new FileEntry();
		// Folders get the type text/directory, and files get a type from their name.
		entry.setContentType(directory ? "text/directory" : FileEntry.getMimeType(name));
		// The full path is the folder path joined to the name, so "/Music" and "a.mp3" give
		// "/Music/a.mp3".
		entry.setFullUrl(address, DriveFiles.join(_path, name), false, false);
		// Missing fields read as false, 0 or "" through the opt accessors, so a partial child
		// still becomes an entry.
		entry.setContentLength(directory ? 0 : child.optLong("size"));
		entry.setCreationDate(child.optLong("created"));
		entry.setLastModifiedDate(child.optLong("modified"));
		return entry;
	}
}
