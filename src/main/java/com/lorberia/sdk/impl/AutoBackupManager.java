/*
 * forDevice keeps one manager per MAC. Public calls write settings to preferences and move the
 * state under the manager's lock. startRun starts a single worker thread that runs backup(). That
 * run checks the drive, plans the missing files, then copies them one by one, with a checkpoint
 * before each file. pauseBackup, stopBackup and disableAutoBackup only set flags and wake the
 * worker through wait/notifyAll; the worker acts on them between files or between chunks. Every
 * run ends in finish(). It turns a pending stop into the requested end state, stores the last-run
 * figures on success and answers the waiting handlers.
 */
package com.lorberia.sdk.impl;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import com.lorberia.sdk.impl.Log;

import com.lorberia.sdk.IAutoBackupCompleteHandler;
import com.lorberia.sdk.IAutoBackupItemStatus;
import com.lorberia.sdk.IAutoBackupItemStatusHandler;
import com.lorberia.sdk.IAutoBackupManager;
import com.lorberia.sdk.IAutoBackupStateChangedHandler;
import com.lorberia.sdk.data.AutoBackupErrorState;
import com.lorberia.sdk.data.AutoBackupState;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.LocalizedStrings;
import com.lorberia.sdk.impl.DriveClient.DriveException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The auto backup of one drive: a run copies the phone's photos and videos (from the media store) that are not yet
 * on the drive into {@code <target>/<photo folder>} and {@code <target>/<video folder>}, making the folders when
 * missing. A file is on the drive when that folder holds a file of the same name and size. The settings and the
 * last run's figures are kept per drive (by MAC) in the SDK's preferences. Runs post the SDK's own notification
 * with the texts the app set through setLocalizedString. Handlers are called on the main thread.
 */
public class AutoBackupManager implements IAutoBackupManager {

	/**
	 * The notification channel used on Android O and later; it is created on first use.
	 */
	private static final String CHANNEL_ID = "WearableSDK.backup";
	/**
	 * Each read is 262144 bytes, and each chunk sends one detailed-progress event, so a 10 MB file
	 * gives about 40 events.
	 */
	private static final int BUFFER_SIZE = 256 * 1024;
	/** One manager per drive, by MAC. */
	private static final Map<String, AutoBackupManager> MANAGERS = new HashMap<String, AutoBackupManager>();

	/** One phone file of a run. */
	private static class Item implements IAutoBackupItemStatus {
		final String source;
		/**
		 * The drive folder the file goes to, as a plain path; cardUrl encodes it at upload time.
		 */
		final String folder;
		final boolean photo;
		/**
		 * Volatile because the worker writes these flags while getCurrentItemStatus hands the same
		 * Items to the main thread.
		 */
		volatile boolean completed;
		volatile boolean inProgress;

		Item(String source, String folder, boolean photo) {
			this.source = source;
			this.folder = folder;
			this.photo = photo;
		}

		@Override
		public String getSource() {
			return source;
		}

		@Override
		public boolean isCompleted() {
			return completed;
		}

		@Override
		public boolean isInProgress() {
			return inProgress;
		}
	}

	/** Ends a run in the given state. */
	private static class BackupFailure extends Exception {
		/**
		 * The end state and error that finish() receives when this is caught in backup().
		 */
		final AutoBackupState state;
		final AutoBackupErrorState error;

		BackupFailure(AutoBackupState state, AutoBackupErrorState error, String message) {
			super(message);
			this.state = state;
			this.error = error;
		}
	}

	/**
	 * Volatile because forDevice swaps in the newest Device for the same MAC while a worker may be
	 * reading it.
	 */
	private volatile Device device;
	/**
	 * The prefix "backup.<MAC>." for every preference key; its hash is also the notification id.
	 */
	private final String key;
	private final CopyOnWriteArraySet<IAutoBackupStateChangedHandler> stateHandlers = new CopyOnWriteArraySet<IAutoBackupStateChangedHandler>();
	private final CopyOnWriteArraySet<IAutoBackupCompleteHandler> completionHandlers = new CopyOnWriteArraySet<IAutoBackupCompleteHandler>();
	/**
	 * Guarded by this manager's lock; requestStop fills it and finish() empties it.
	 */
	private final List<IAutoBackupCompleteHandler> stopHandlers = new ArrayList<IAutoBackupCompleteHandler>();

	private volatile AutoBackupState state;
	private volatile AutoBackupErrorState errorState = AutoBackupErrorState.ABES_None;
	/**
	 * Replaced, not edited, by each run once planning ends, so readers take one reference and use
	 * that.
	 */
	private volatile List<Item> items;
	private volatile int completedItems;
	/**
	 * Not null exactly while a run is alive. startRun sets it and finish() clears it, both under
	 * the lock.
	 */
	private Thread worker;
	private boolean pauseRequested;
	/**
	 * Volatile because upload() reads it per chunk without the lock.
	 */
	private volatile boolean stopRequested;
	/**
	 * The state a stopped run ends in: Stopped, or Disabled when disableAutoBackup asked for the
	 * stop.
	 */
	private AutoBackupState stoppedState = AutoBackupState.ABS_Stopped;

	/** The manager of this device's drive. */
	public static synchronized AutoBackupManager forDevice(Device device) {
		// The method is synchronized on the class, so two calls for the same MAC always share one
		// manager.
		if (device == null) {
			throw new IllegalArgumentException("device");
		}
		AutoBackupManager manager = MANAGERS.get(device.getMAC());
		if (manager == null) {
			manager = new AutoBackupManager(device);
			MANAGERS.put(device.getMAC(), manager);
		}
		manager.device = device;
		return manager;
	}

	private AutoBackupManager(Device device) {
		this.device = device;
		this.key = "backup." + device.getMAC() + ".";
		// A new manager starts Disabled unless the auto sync setting is stored as true.
		this.state = isAutoSyncEnabled() ? AutoBackupState.ABS_Stopped : AutoBackupState.ABS_Disabled;
	}

	@Override
	public AutoBackupState getBackupState() {
		return state;
	}

	@Override
	public AutoBackupErrorState getBackupErrorState() {
		return errorState;
	}

	@Override
	public boolean isAutoSyncEnabled() {
		return prefs().getBoolean(key + "autoSync", false);
	}

	/** Auto sync is on, or a run has happened since it was turned off. */
	@Override
	public boolean isEnabled() {
		return state != AutoBackupState.ABS_Disabled;
	}

	@Override
	public void enableAutoBackup(String targetPath, String videoSubfolder, String photoSubfolder, IAutoBackupCompleteHandler handler) {
		// The target and the auto sync flag go in one commit. If the write fails, the state stays
		// as it was and the handler gets false.
		boolean success = editTarget(targetPath, videoSubfolder, photoSubfolder).putBoolean(key + "autoSync", true).commit();
		synchronized (this) {
			// Only a Disabled manager moves to Stopped; a running or failed manager keeps its
			// state.
			if (success && state == AutoBackupState.ABS_Disabled) {
				setState(AutoBackupState.ABS_Stopped);
			}
		}
		reply(handler, success);
	}

	/** Turns auto sync off; a run in progress is stopped, and the handler hears once it has. */
	@Override
	public void disableAutoBackup(IAutoBackupCompleteHandler handler) {
		// The setting is written before any stop, so a failed write leaves both the run and the
		// state untouched.
		if (!prefs().edit().putBoolean(key + "autoSync", false).commit()) {
			reply(handler, false);
			return;
		}
		synchronized (this) {
			// With a run alive, the handler is answered only when finish() runs, and the state
			// then ends as Disabled.
			if (worker != null) {
				requestStop(AutoBackupState.ABS_Disabled, handler);
				return;
			}
			setState(AutoBackupState.ABS_Disabled);
		}
		reply(handler, true);
	}

	/** Taken up by the next run. */
	@Override
	public void updateBackupOptions(boolean includePhotos, boolean includeVideos, IAutoBackupCompleteHandler handler) {
		// Nothing is checked; a run already going keeps the plan it made.
		reply(handler, prefs().edit().putBoolean(key + "photos", includePhotos).putBoolean(key + "videos", includeVideos).commit());
	}

	@Override
	public boolean getOptionIncludePhotos() {
		return prefs().getBoolean(key + "photos", true);
	}

	@Override
	public boolean getOptionIncludeVideos() {
		return prefs().getBoolean(key + "videos", true);
	}

	/** A null target is the card's root; taken up by the next run. */
	@Override
	public void updateTargetPath(String targetPath, String videoSubfolder, String photoSubfolder, IAutoBackupCompleteHandler handler) {
		reply(handler, editTarget(targetPath, videoSubfolder, photoSubfolder).commit());
	}

	@Override
	public String getTargetPath() {
		// Null until enableAutoBackup or updateTargetPath stores a path; startRun refuses to run
		// without one.
		return prefs().getString(key + "target", null);
	}

	/** An automatic run: only while auto sync is on. */
	@Override
	public void startBackup() {
		// Only this entry checks the setting; startBackupOnce runs even while auto sync is off.
		if (!isAutoSyncEnabled()) {
			Log.e("WearableSDK", "auto backup of " + device.getName() + " is off");
			return;
		}
		startRun();
	}

	@Override
	public void startBackupOnce() {
		startRun();
	}

	@Override
	public void stopBackup(IAutoBackupCompleteHandler handler) {
		synchronized (this) {
			// While a run is alive, the handler waits for finish(). An idle Disabled manager stays
			// Disabled; any other idle state, such as Error or Complete, becomes Stopped.
			if (worker != null) {
				requestStop(AutoBackupState.ABS_Stopped, handler);
				return;
			}
			if (state != AutoBackupState.ABS_Disabled) {
				setState(AutoBackupState.ABS_Stopped);
			}
		}
		reply(handler, true);
	}

	/** The run pauses once the current item is copied. */
	@Override
	public void pauseBackup(IAutoBackupCompleteHandler handler) {
		boolean accepted;
		synchronized (this) {
			// A pause is refused (false) with no run, with a stop pending, or when already Pausing
			// or Paused. Asked during Prepare, it takes effect only after planning, at the first
			// checkpoint.
			accepted = worker != null && !stopRequested
					&& (state == AutoBackupState.ABS_Running || state == AutoBackupState.ABS_Prepare);
			if (accepted) {
				pauseRequested = true;
				setState(AutoBackupState.ABS_Pausing);
			}
		}
		reply(handler, accepted);
	}

	@Override
	public synchronized void resumeBackup() {
		// This only undoes a pending pause. notifyAll wakes a worker waiting in checkpoint(). If
		// the worker had not reached a checkpoint yet, the run simply goes on.
		if (pauseRequested && !stopRequested) {
			pauseRequested = false;
			setState(AutoBackupState.ABS_Running);
			notifyAll();
		}
	}

	@Override
	public int getTotalItems() {
		// One read of the volatile field, so the null check and size() use the same list.
		List<Item> current = items;
		return current == null ? 0 : current.size();
	}

	@Override
	public int getCompletedItems() {
		// Only the worker writes this count, so it can be read without the lock.
		return completedItems;
	}

	/** The items of the current (or last) run; null before the first run. */
	@Override
	public void getCurrentItemStatus(final IAutoBackupItemStatusHandler handler) {
		// The list is taken at call time but copied on the main thread. The Items in it are live,
		// so their flags may change after the handler gets them.
		final List<Item> current = items;
		WearableSDK.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				handler.autoBackupItemStatusComplete(current == null ? null : new ArrayList<IAutoBackupItemStatus>(current));
			}
		});
	}

	@Override
	public int getLastCompletedPhotos() {
		return prefs().getInt(key + "lastPhotos", 0);
	}

	@Override
	public int getLastCompletedVideos() {
		return prefs().getInt(key + "lastVideos", 0);
	}

	@Override
	public long getLastCompletedSize() {
		return prefs().getLong(key + "lastSize", 0);
	}

	@Override
	public Date getLastCompletedTime() {
		// -1 marks "no run has completed yet" and yields null.
		long time = prefs().getLong(key + "lastTime", -1);
		return time < 0 ? null : new Date(time);
	}

	@Override
	public void addBackupStateChangedHandler(IAutoBackupStateChangedHandler handler) {
		// A set, so adding the same handler twice has no effect. Its copy-on-write iteration lets
		// handlers be added or removed while the main thread notifies.
		stateHandlers.add(handler);
	}

	@Override
	public void removeBackupStateChangedHandler(IAutoBackupStateChangedHandler handler) {
		stateHandlers.remove(handler);
	}

	@Override
	public void addCompletionHandler(IAutoBackupCompleteHandler handler) {
		completionHandlers.add(handler);
	}

	@Override
	public void removeCompletionHandler(IAutoBackupCompleteHandler handler) {
		completionHandlers.remove(handler);
	}

	@Override
	public void removeAllCompletionHandlers() {
		completionHandlers.clear();
	}

	private SharedPreferences prefs() {
		return WearableSDK.getInstance().getPreferences();
	}

	private SharedPreferences.Editor editTarget(String targetPath, String videoSubfolder, String photoSubfolder) {
		// Normalizes the target path. Example: " Backup/Phone/ " becomes "Backup/Phone/", then
		// "Backup/Phone", then "/Backup/Phone". A null, "" or "/" target all become "/".
		String target = targetPath == null ? "" : targetPath.trim();
		while (target.endsWith("/")) {
			target = target.substring(0, target.length() - 1);
		}
		if (!target.startsWith("/")) {
			target = "/" + target;
		}
		// The subfolders are stored as given, null included, and child() then uses the target
		// itself. The editor is returned uncommitted, so callers can add more keys to the same
		// commit.
		return prefs().edit().putString(key + "target", target)
				.putString(key + "videoFolder", videoSubfolder)
				.putString(key + "photoFolder", photoSubfolder);
	}

	/**
	 * A null handler is skipped. A reply always goes through the main thread, even when the call
	 * came from it.
	 */
	private static void reply(final IAutoBackupCompleteHandler handler, final boolean success) {
		if (handler == null) {
			return;
		}
		WearableSDK.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				handler.autoBackupOperationComplete(success);
			}
		});
	}

	/**
	 * Handlers get the manager, not newState, and run later on the main thread. Because of that,
	 * getBackupState may already show a later state.
	 */
	private synchronized void setState(AutoBackupState newState) {
		state = newState;
		showNotification();
		WearableSDK.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				for (IAutoBackupStateChangedHandler handler : stateHandlers) {
					handler.autoBackupStateUpdated(AutoBackupManager.this);
				}
			}
		});
	}

	/**
	 * Called on the worker thread. The counts are captured as finals, so handlers get the figures
	 * from when the event was posted.
	 */
	private void fireProgress(final int completed, final int total) {
		showNotification();
		WearableSDK.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				for (IAutoBackupStateChangedHandler handler : stateHandlers) {
					handler.autoBackupProgressChanged(completed, total);
				}
			}
		});
	}

	/** progress: the part of the item sent (0..1); total: the item's size in bytes. */
	private void fireDetailedProgress(final String itemPath, final float progress, final long total) {
		// Posted once per buffer with no throttling.
		WearableSDK.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				for (IAutoBackupStateChangedHandler handler : stateHandlers) {
					handler.autoBackupDetailedProgressChanged(itemPath, progress, total);
				}
			}
		});
	}

	/**
	 * Callers hold the lock. Once a stop was asked for with Disabled, a later stopBackup cannot
	 * turn it back into Stopped. notifyAll wakes a paused worker, so checkpoint() returns false.
	 */
	private void requestStop(AutoBackupState after, IAutoBackupCompleteHandler handler) {
		stopRequested = true;
		if (stoppedState != AutoBackupState.ABS_Disabled) {
			stoppedState = after;
		}
		if (handler != null) {
			stopHandlers.add(handler);
		}
		setState(AutoBackupState.ABS_Stopping);
		notifyAll();
	}

	/**
	 * At most one worker; a call during a run is ignored with no reply.
	 */
	private synchronized void startRun() {
		if (worker != null) {
			return;
		}
		// With no target, the state is Error and the error is NoTargetPath, and no thread starts.
		if (getTargetPath() == null) {
			errorState = AutoBackupErrorState.ABES_NoTargetPath;
			setState(AutoBackupState.ABS_Error);
			return;
		}
		// All flags are reset before the worker starts, so a stop or pause left over from the last
		// run cannot reach this one.
		stopRequested = false;
		pauseRequested = false;
		stoppedState = AutoBackupState.ABS_Stopped;
		errorState = AutoBackupErrorState.ABES_None;
		setState(AutoBackupState.ABS_Prepare);
		worker = new Thread(new Runnable() {
			@Override
			public void run() {
				backup();
			}
		}, "backup " + device.getName());
		// A daemon thread, so a run never keeps the JVM alive.
		worker.setDaemon(true);
		worker.start();
	}

	/** One run, on the worker thread. */
	private void backup() {
		// Declared outside the try so every ending hands finish() the counts so far; finish()
		// stores them only for Complete.
		int photos = 0;
		int videos = 0;
		long size = 0;
		try {
			String address = device.getAddress();
			if (address == null) {
				throw new BackupFailure(AutoBackupState.ABS_Error, AutoBackupErrorState.ABES_NoDevice, "drive not found");
			}
			String target = getTargetPath();
			List<Item> plan = new ArrayList<Item>();
			try {
				// Lists the card root only as a probe. A failure maps through failure(), with
				// NoCard as the fallback error.
				DriveClient.getArray(address, cardUrl("/"));
			} catch (IOException e) {
				throw failure(e, AutoBackupErrorState.ABES_NoCard);
			}
			try {
				if (getOptionIncludePhotos()) {
					// Photos are planned before videos, and the plan's order is the copy order.
					plan(address, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, child(target, prefs().getString(key + "photoFolder", null)), true, plan);
				}
				if (getOptionIncludeVideos()) {
					plan(address, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, child(target, prefs().getString(key + "videoFolder", null)), false, plan);
				}
			} catch (IOException e) {
				throw failure(e, AutoBackupErrorState.ABES_TargetPathReadError);
			}
			// Published only once the whole plan is built. Until then, getTotalItems reports the
			// previous run's list, or 0.
			synchronized (this) {
				items = plan;
				completedItems = 0;
			}
			fireProgress(0, plan.size());
			for (Item item : plan) {
				// Pause and stop take effect here, before the next item. A stop during an item is
				// caught per chunk inside upload().
				if (!checkpoint()) {
					break;
				}
				File file = new File(item.source);
				// A file deleted since planning is skipped. It stays not completed and is left out
				// of the counts.
				if (!file.isFile()) {
					continue;
				}
				item.inProgress = true;
				try {
					upload(address, item, file);
				} catch (IOException e) {
					// upload() throws an InterruptedIOException on a stop, and this break sends
					// the run to finish(). finish() then uses stoppedState, so the stop is never
					// reported as a transfer error.
					if (stopRequested) {
						break;
					}
					throw failure(e, AutoBackupErrorState.ABES_TransferError);
				} finally {
					item.inProgress = false;
				}
				item.completed = true;
				if (item.photo) {
					photos++;
				} else {
					videos++;
				}
				// Example: two 3 MB photos and one 50 MB video give photos 2, videos 1 and a size
				// of about 56 MB.
				size += file.length();
				completedItems++;
				fireProgress(completedItems, plan.size());
			}
			// Also reached after a break. finish() swaps Complete for stoppedState when a stop was
			// requested.
			finish(AutoBackupState.ABS_Complete, AutoBackupErrorState.ABES_None, photos, videos, size);
		} catch (BackupFailure f) {
			Log.e("WearableSDK", "backup to " + device.getName() + " failed: " + f.getMessage());
			finish(f.state, f.error, photos, videos, size);
		} catch (InterruptedException e) {
			finish(AutoBackupState.ABS_Stopped, AutoBackupErrorState.ABES_None, photos, videos, size);
		} catch (RuntimeException e) {
			Log.e("WearableSDK", "backup to " + device.getName() + " failed: " + e);
			finish(AutoBackupState.ABS_Error, AutoBackupErrorState.ABES_TransferError, photos, videos, size);
		}
	}

	/** Adds the phone's files of this media table that the drive folder lacks; makes the folder when missing. */
	private void plan(String address, Uri table, String folder, boolean photo, List<Item> plan) throws IOException {
		// The drive folder is listed first, and made when missing, so planning can already write
		// to the drive.
		Map<String, Long> onDrive = listFolder(address, folder);
		Application app = WearableSDK.getInstance().getApplication();
		// Only the file path column is read. Rows with no path, or whose file no longer exists,
		// are skipped.
		Cursor cursor = app.getContentResolver().query(table, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor == null) {
			return;
		}
		try {
			while (cursor.moveToNext()) {
				String path = cursor.getString(0);
				File file = path == null ? null : new File(path);
				if (file == null || !file.isFile()) {
					continue;
				}
				Long there = onDrive.get(file.getName());
				// Matching is by name and size. Example: the drive has IMG_1.jpg at 2048 bytes. A
				// 2048-byte phone file of that name is skipped; a 4096-byte one is planned again
				// under the same name.
				if (there == null || there.longValue() != file.length()) {
					plan.add(new Item(path, folder, photo));
				}
			}
		} finally {
			cursor.close();
		}
	}

	/** Between two items: waits while paused; false once a stop was asked for. */
	private synchronized boolean checkpoint() throws InterruptedException {
		// A loop, not a single wait, because a wakeup may come from resume, stop or neither.
		// Paused is set only once per pause.
		while (pauseRequested && !stopRequested) {
			if (state != AutoBackupState.ABS_Paused) {
				setState(AutoBackupState.ABS_Paused);
			}
			wait();
		}
		// Moves Prepare, or a Pausing whose pause was resumed, to Running.
		if (!stopRequested && state != AutoBackupState.ABS_Running) {
			setState(AutoBackupState.ABS_Running);
		}
		return !stopRequested;
	}

	private void upload(String address, Item item, File file) throws IOException {
		// Read once, so the declared length, the progress figures and the size total all use the
		// same value.
		long length = file.length();
		HttpURLConnection conn = DriveClient.open("PUT", address, cardUrl(item.folder + "/" + file.getName()));
		try {
			conn.setDoOutput(true);
			// The body is streamed with a fixed Content-Length equal to the file size instead of
			// being buffered in memory.
			conn.setFixedLengthStreamingMode(length);
			InputStream in = new FileInputStream(file);
			try {
				OutputStream out = conn.getOutputStream();
				byte[] buffer = new byte[BUFFER_SIZE];
				long sent = 0;
				int n;
				while ((n = in.read(buffer)) > 0) {
					// A stop cuts the item short within one chunk. The thrown IOException is
					// treated as a stop by backup().
					if (stopRequested) {
						throw new InterruptedIOException("backup stopped");
					}
					out.write(buffer, 0, n);
					sent += n;
					// Example: a 1048576-byte file shows 0.25 after the first chunk. An empty file
					// reads nothing, so this line never divides by zero.
					fireDetailedProgress(item.source, (float) sent / length, length);
				}
				// Closing the output ends the request body before check() handles the response.
				out.close();
			} finally {
				in.close();
			}
			DriveClient.check(conn);
		} finally {
			// Always disconnects, whether the transfer finished or threw.
			conn.disconnect();
		}
	}

	private void finish(AutoBackupState end, AutoBackupErrorState error, int photos, int videos, long size) {
		List<IAutoBackupCompleteHandler> stopped;
		synchronized (this) {
			// A pending stop overrides any result, even Complete or an error. So a stop after the
			// last item still ends Stopped, with no figures stored.
			if (stopRequested) {
				end = stoppedState;
				error = AutoBackupErrorState.ABES_None;
			}
			// The state changes under the same lock as this clearing, so once the end state is
			// visible, startRun can begin a new run.
			worker = null;
			errorState = error;
			if (end == AutoBackupState.ABS_Complete) {
				// Only a complete run replaces the stored figures; stopped or failed runs keep the
				// earlier ones.
				prefs().edit().putInt(key + "lastPhotos", photos).putInt(key + "lastVideos", videos)
						.putLong(key + "lastSize", size).putLong(key + "lastTime", System.currentTimeMillis()).commit();
			}
			setState(end);
			// The list is copied and cleared under the lock; the replies go out after it.
			stopped = new ArrayList<IAutoBackupCompleteHandler>(stopHandlers);
			stopHandlers.clear();
		}
		for (IAutoBackupCompleteHandler handler : stopped) {
			// Stop waiters always get true, whatever state the run ended in.
			reply(handler, true);
		}
		// Completion handlers hear only of a complete run.
		if (end == AutoBackupState.ABS_Complete) {
			WearableSDK.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					// A copy: the app removes its handlers while they are called.
					for (IAutoBackupCompleteHandler handler : new ArrayList<IAutoBackupCompleteHandler>(completionHandlers)) {
						handler.autoBackupOperationComplete(true);
					}
				}
			});
		}
	}

	/** The state a drive's answer puts the run in. */
	private static BackupFailure failure(IOException e, AutoBackupErrorState otherwise) {
		// Any other IOException, such as a network failure, means the drive was not reached, which
		// gives NoDevice. Status 507 gives NoSpace, 403 gives read-only, and anything else gets
		// the caller's fallback: NoCard, TargetPathReadError or TransferError.
		if (!(e instanceof DriveException)) {
			return new BackupFailure(AutoBackupState.ABS_Error, AutoBackupErrorState.ABES_NoDevice, e.toString());
		}
		switch (((DriveException) e).status) {
			case 507:
				return new BackupFailure(AutoBackupState.ABS_NoSpace, AutoBackupErrorState.ABES_TransferCardNoSpace, e.getMessage());
			case 403:
				return new BackupFailure(AutoBackupState.ABS_Error, AutoBackupErrorState.ABES_TransferCardReadOnly, e.getMessage());
			default:
				return new BackupFailure(AutoBackupState.ABS_Error, otherwise, e.getMessage());
		}
	}

	/** Name -> size of the files in a drive folder; the folder (with its parents) is made when missing. */
	private static Map<String, Long> listFolder(String address, String folder) throws IOException {
		// Directory entries are skipped. An entry with no name is stored under "" and one with no
		// size as 0.
		Map<String, Long> files = new HashMap<String, Long>();
		JSONArray entries;
		try {
			entries = DriveClient.getArray(address, cardUrl(folder));
		} catch (DriveException e) {
			// On 404 the folder is made and an empty map returned, so every phone file is planned.
			// Other statuses are thrown.
			if (e.status != 404) {
				throw e;
			}
			makeFolder(address, folder);
			return files;
		}
		for (int i = 0; i < entries.length(); i++) {
			JSONObject entry = entries.optJSONObject(i);
			if (entry != null && !entry.optBoolean("dir")) {
				files.put(entry.optString("name"), entry.optLong("size"));
			}
		}
		return files;
	}

	private static void makeFolder(String address, String folder) throws IOException {
		try {
			DriveClient.post(address, cardUrl(folder), "op", "mkdir");
		} catch (DriveException e) {
			// A 404 means a parent is missing. The parent is made recursively and the mkdir
			// retried. Example: "/Backup/Photos" first makes "/Backup"; for "/Backup" itself slash
			// is 0, so its 404 is thrown. A 409 (Conflict) is ignored.
			int slash = folder.lastIndexOf('/');
			if (e.status == 404 && slash > 0) {
				makeFolder(address, folder.substring(0, slash));
				DriveClient.post(address, cardUrl(folder), "op", "mkdir");
			} else if (e.status != 409) {
				throw e;
			}
		}
	}

	private static String child(String folder, String name) {
		if (name == null || name.length() == 0) {
			return folder;
		}
		// Example: child("/", "Photos") gives "/Photos", and child("/Backup", "Photos") gives
		// "/Backup/Photos".
		return folder.endsWith("/") ? folder + name : folder + "/" + name;
	}

	/** "/card" + the drive path, each segment URL-encoded. */
	private static String cardUrl(String path) {
		StringBuilder url = new StringBuilder("/card");
		// Empty segments from leading or doubled slashes are dropped. Spaces become %20 because
		// URLEncoder writes "+". Example: "/My Photos/a+b.jpg" becomes
		// "/card/My%20Photos/a%2Bb.jpg".
		for (String segment : path.split("/")) {
			if (segment.length() == 0) {
				continue;
			}
			try {
				url.append('/').append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		// A length of 5 means only "/card" was written, for a root path, which becomes "/card/".
		return url.length() == 5 ? "/card/" : url.toString();
	}

	/** The SDK's notification for the current state, with the app's texts; none for states without a text. */
	private void showNotification() {
		Application app = WearableSDK.getInstance().getApplication();
		if (app == null) {
			return;
		}
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// One notification per drive, replaced in place by each update.
		int id = key.hashCode();
		String text = notificationText();
		// Prepare, Stopping, Stopped, Disabled, or a text the app never set, all remove the
		// notification.
		if (text == null) {
			manager.cancel(id);
			return;
		}
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel is created once, with low importance.
			if (manager.getNotificationChannel(CHANNEL_ID) == null) {
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Backup", NotificationManager.IMPORTANCE_LOW));
			}
			builder = new Notification.Builder(app, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(app);
		}
		AutoBackupState current = state;
		// Ongoing only while a transfer is active or paused, so the user cannot dismiss it then.
		boolean active = current == AutoBackupState.ABS_Running || current == AutoBackupState.ABS_Pausing
				|| current == AutoBackupState.ABS_Paused;
		builder.setSmallIcon(current == AutoBackupState.ABS_Complete ? android.R.drawable.stat_sys_upload_done
				: android.R.drawable.stat_sys_upload)
				.setContentTitle(device.getName())
				.setContentText(text)
				.setOngoing(active)
				.setOnlyAlertOnce(true);
		if (current == AutoBackupState.ABS_Running) {
			// A progress bar appears only while Running.
			builder.setProgress(getTotalItems(), completedItems, false);
		}
		manager.notify(id, builder.build());
	}

	private String notificationText() {
		WearableSDK sdk = WearableSDK.getInstance();
		switch (state) {
			case ABS_Running: {
				String format = sdk.getLocalizedString(LocalizedStrings.LS_Backup_ProgressState);
				int total = getTotalItems();
				// Shows the item being copied. Example: 3 of 10 done gives (4, 10), and 10 of 10
				// is capped at (10, 10). The format must take two integers; a null format means no
				// notification.
				return format == null ? null : String.format(format, Math.min(completedItems + 1, total), total);
			}
			case ABS_Pausing:
				return sdk.getLocalizedString(LocalizedStrings.LS_Backup_PausingTransferState);
			case ABS_Paused:
				return sdk.getLocalizedString(LocalizedStrings.LS_Backup_PausedTransferState);
			case ABS_Complete:
				return sdk.getLocalizedString(LocalizedStrings.LS_Backup_CompleteState);
			case ABS_Error:
			// NoSpace uses the same text as Error.
			case ABS_NoSpace:
				return sdk.getLocalizedString(LocalizedStrings.LS_Backup_ErrorState);
			default:
				return null;
		}
	}
}
