/*
 * Controls the drive's photo and video auto-backup through settings, job control and counters. The
 * settings are the target path with its video and photo subfolders, and which media to include.
 * Job control covers start, one-off start, stop, pause and resume. The counters give the progress
 * of the running job and the photo, video, size and time figures of the last completed run. Calls
 * that change settings, stop or pause report their outcome to the IAutoBackupCompleteHandler
 * passed in. Ongoing changes go to the state-changed and completion handlers registered here.
 */
package com.lorberia.sdk;

import com.lorberia.sdk.data.AutoBackupErrorState;
import com.lorberia.sdk.data.AutoBackupState;

import java.util.Date;

/**
 * Backs up the phone's photos and videos to a folder on one drive.
 */
public interface IAutoBackupManager {
	AutoBackupState getBackupState();
	AutoBackupErrorState getBackupErrorState();
	boolean isAutoSyncEnabled();
	boolean isEnabled();
	void enableAutoBackup(String targetPath, String videoSubfolder, String photoSubfolder, IAutoBackupCompleteHandler handler);
	void disableAutoBackup(IAutoBackupCompleteHandler handler);
	void updateBackupOptions(boolean includePhotos, boolean includeVideos, IAutoBackupCompleteHandler handler);
	boolean getOptionIncludePhotos();
	boolean getOptionIncludeVideos();
	void updateTargetPath(String targetPath, String videoSubfolder, String photoSubfolder, IAutoBackupCompleteHandler handler);
	String getTargetPath();
	void startBackup();
	void startBackupOnce();
	void stopBackup(IAutoBackupCompleteHandler handler);
	void pauseBackup(IAutoBackupCompleteHandler handler);
	void resumeBackup();
	int getTotalItems();
	int getCompletedItems();
	void getCurrentItemStatus(IAutoBackupItemStatusHandler handler);
	int getLastCompletedPhotos();
	int getLastCompletedVideos();
	long getLastCompletedSize();
	Date getLastCompletedTime();
	void addBackupStateChangedHandler(IAutoBackupStateChangedHandler handler);
	void removeBackupStateChangedHandler(IAutoBackupStateChangedHandler handler);
	void addCompletionHandler(IAutoBackupCompleteHandler handler);
	void removeCompletionHandler(IAutoBackupCompleteHandler handler);
	void removeAllCompletionHandlers();
}
