/*
 * Runs the actions a viewer offers on the entry it shows from the shared static collection: share,
 * download, upload, move, rename and delete, all started from the options menu. Each action loads
 * the current entry into itemsLeftToProcess, resets the counters, then either works on local files
 * directly or chains device tasks. Task callbacks move UI work onto the main thread and start the
 * next step from there, while one progress dialog follows bytes or item counts. isLocal judges the
 * whole collection by its first entry. Most flows end in the subclass's actionComplete, and
 * subclasses also supply the message string resources.
 */
package com.valtalix.connect.ui.devicebrowser;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;

import com.valtalix.connect.AbstractConnectActivity;
import com.valtalix.connect.ConnectFileProvider;
import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.devicebrowser.files.FileEntryCollection;
import com.valtalix.connect.ui.settings.downloads.ConnectMyDownloadsActivity;
import com.valtalix.connect.ui.settings.downloads.ConnectSelectDestinationActivity;
import com.valtalix.connect.ui.widget.ConnectAlertDialogFragment;
import com.valtalix.connect.ui.widget.ConnectAlertDialogTypes;
import com.valtalix.connect.ui.widget.ConnectDownloadDialogFragment;
import com.valtalix.connect.ui.widget.ConnectProgressDialogFragment;
import com.valtalix.connect.ui.widget.ConnectQuestionDialogFragment;
import com.valtalix.connect.ui.widget.ConnectRenameDialogFragment;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.tasks.DeleteTask;
import com.lorberia.sdk.tasks.DownloadTask;
import com.lorberia.sdk.tasks.IDeleteTaskHandler;
import com.lorberia.sdk.tasks.IDownloadTaskHandler;
import com.lorberia.sdk.tasks.IMoveRenameTaskHandler;
import com.lorberia.sdk.tasks.MoveRenameTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public abstract class AbstractConnectItemActivity extends AbstractConnectActivity {
	/**
	 * Placeholder token inside resource strings, replaced with the drive type text before a
	 * message is shown.
	 */
	protected static final String DRIVE_TYPE_FORMAT = "{drive-type}";
	/**
	 * Placeholder token inside resource strings, replaced with the number of items being
	 * processed.
	 */
	protected static final String SELECTED_FORMAT = "{count}";
	
	/**
	 * Shared list of entries the viewer works on; getCurrentItemIndex indexes into its file list,
	 * and every action reads the entry at that index.
	 */
	public static FileEntryCollection collection;

	/**
	 * Work queue for the running action: the head is removed as each item finishes, the chain
	 * stops when it is empty, and the delete chain sets it to null once done.
	 */
	private ArrayList<FileEntry> itemsLeftToProcess = null;

	/**
	 * Item count for the running action; a value other than 1 selects the plural message
	 * resources, and the delete progress divides by it.
	 */
	private int totalToProcess = 0;
	private int processedCount = 0;
	
	/**
	 * Byte totals for download progress, read as (bytesTransferred plus the current item's bytes
	 * so far) divided by bytesToTransfer.
	 */
	private long bytesToTransfer = 0;
	private long bytesTransferred = 0;
	
	/**
	 * Download currently running, kept so cancelDownload can cancel it; null when none is active.
	 */
	private DownloadTask downloadTask = null;
	/**
	 * Set by cancelDownload; downloadNextItem and downloadFailed check it so a cancelled chain
	 * starts nothing further and shows no failure alert.
	 */
	private boolean taskCancelled = false;
	/**
	 * Folder the current download writes into; each finished download hands it to the next step as
	 * its base path.
	 */
	private String downloadsBasePath;
	/**
	 * Recorded before the destination picker opens so onActivityResult can report a move as
	 * changed data.
	 */
	private boolean wasMove = false;

	/**
	 * The one progress dialog this activity tracks; null whenever none is shown, which the
	 * progress callbacks check before updating it.
	 */
	private ConnectProgressDialogFragment progressDialog;

	@Override
	protected void onPause() {
		super.onPause();

		this.cancelDownload(false);
		hideAnyProgressDialog();
	}

	/**
	 * Only the first entry is examined, so a mixed list takes the first entry's location; a null
	 * or empty collection counts as remote.
	 */
	protected boolean isLocal() {
		boolean local = false;
		if (collection != null && collection.getFiles() != null && collection.getFiles().size() > 0) {
			FileEntry f = collection.getFiles().get(0);
			local = f.isLocal();
		}

		return local;
	}

	/**
	 * Index into collection.getFiles() of the entry on screen; every menu action uses it to choose
	 * its single item.
	 */
	protected abstract int getCurrentItemIndex();

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shareItem = menu.findItem(R.id.menu_photosViewer_share);
		MenuItem downloadItem = menu.findItem(R.id.menu_photosViewer_download);
		MenuItem uploadItem = menu.findItem(R.id.menu_photosViewer_upload);
		MenuItem moveItem = menu.findItem(R.id.menu_photosViewer_move);
		MenuItem renameItem = menu.findItem(R.id.menu_photosViewer_rename);
		MenuItem deleteItem = menu.findItem(R.id.menu_photosViewer_delete);

		ConnectUIFactory.applyFontToMenuItem(shareItem);
		ConnectUIFactory.applyFontToMenuItem(downloadItem);
		ConnectUIFactory.applyFontToMenuItem(uploadItem);
		ConnectUIFactory.applyFontToMenuItem(moveItem);
		ConnectUIFactory.applyFontToMenuItem(renameItem);
		ConnectUIFactory.applyFontToMenuItem(deleteItem);

		// If we are dealing with files on the container, we show download
		// rather than upload. And vice versa.
		if (isLocal()) {
			downloadItem.setVisible(false);
			if (mWearableSdk.getCurrentDevice() == null) {
				uploadItem.setVisible(false);
			} else {
				String title = this.getString(R.string.device_select_menu_upload);
				title = title.replace(DRIVE_TYPE_FORMAT, ConnectUIFactory.getDriveTypeString());
				uploadItem.setTitle(title);
				uploadItem.setVisible(true);
			}

			// findItem returns null when the menu has no such item, so the move item is checked
			// while the other items are used directly.
			if (moveItem != null) {
				moveItem.setVisible(false);
			}
		} else {
			downloadItem.setVisible(true);
			uploadItem.setVisible(false);

			if (moveItem != null) {
				moveItem.setVisible(true);
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (this.isLocal()) {
			mWearableSdk.getLocalFileManager().clearNewLocalFiles();
		}

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		case R.id.menu_photosViewer_delete:
			this.deleteItems();
			break;

		case R.id.menu_photosViewer_download:
			this.downloadItem(false);
			break;

		case R.id.menu_photosViewer_move:
			this.moveItemsRemote();
			break;

		case R.id.menu_photosViewer_rename:
			this.renameItems();
			break;

		case R.id.menu_photosViewer_share:
			this.shareItem();
			break;

		case R.id.menu_photosViewer_upload:
			this.uploadItems();
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Asks for confirmation before deleting. The queue holds just the current entry, so
	 * totalToProcess is 1 and the singular message is used. Confirming runs doDeleteInternal;
	 * declining reports actionComplete(false, null) with nothing removed.
	 */
	private void deleteItems() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// Any dialog already under the same tag is removed in the same transaction, so only one
		// question dialog is ever present.
		Fragment oldFrag = fm.findFragmentByTag(ConnectQuestionDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			transaction.remove(oldFrag);
			transaction.addToBackStack(null);
		}

		itemsLeftToProcess = new ArrayList<FileEntry>();
		itemsLeftToProcess.add(collection.getFiles().get(this.getCurrentItemIndex()));

		this.totalToProcess = this.itemsLeftToProcess.size();

		String title = this.getResources().getString(R.string.device_delete_title);
		String message = this.getResources().getString(this.getDeleteMessageStringResource(totalToProcess != 1));
		if (isLocal()) {
			title.replace(DRIVE_TYPE_FORMAT, this.getResources().getString(R.string.android_device));
		} else {
			title.replace(DRIVE_TYPE_FORMAT, ConnectUIFactory.getDriveTypeString());
		}
		// With one item the count placeholder becomes "1".
		message = message.replace(SELECTED_FORMAT, "" + this.totalToProcess);
		String ok = this.getResources().getString(R.string.device_select_menu_delete);

		title = null; // The question dialog is shown without a title.
		ConnectQuestionDialogFragment alert = ConnectQuestionDialogFragment.newInstance(title, message, ok,
				new ConnectQuestionDialogFragment.ConnectQuestionDialogFragmentCallback() {

					@Override
					public void onAlertDismissed(boolean ok) {
						if (ok) {
							doDeleteInternal();
						} else {
							AbstractConnectItemActivity.this.actionComplete(false, null);
						}
					}
				});
		alert.show(transaction, ConnectQuestionDialogFragment.FRAG_TAG);
		// Runs the transaction now, so the dialog is attached before this method returns.
		fm.executePendingTransactions();
	}

	/**
	 * Local entries are deleted straight from storage; remote ones go through device delete tasks.
	 */
	private void doDeleteInternal() {
		if (isLocal()) {
			this.doDeleteLocal();
		} else {
			this.doDeleteRemote();
		}
	}

	/**
	 * Each file's media store record is removed through the content provider before the file
	 * itself is deleted. actionComplete(true, null) follows the loop whatever each delete
	 * returned.
	 */
	private void doDeleteLocal() {
		for (FileEntry f : itemsLeftToProcess) {
			File fileToDelete = new File(f.getFullUrl(false, false));
			ConnectUIFactory.deleteViaContentProvider(getApplicationContext(), fileToDelete.getAbsolutePath());
			fileToDelete.delete();
		}

		this.actionComplete(true, null);
	}

	/**
	 * Resets the counters, shows the delete progress dialog and starts the chain with
	 * jumpToDownloadsAfter false, so a finished chain reports actionComplete(true, null).
	 */
	private void doDeleteRemote() {
		processedCount = 0;
		totalToProcess = itemsLeftToProcess.size();
		showDeleteProgressDialog();
		doDeleteNextItem(false);
	}

	/**
	 * The rename dialog receives the full file list, the local flag and whether the entry is a
	 * directory. A cancel, or a new name equal to the old one, reports actionComplete(false, null)
	 * without touching the file. Any other name goes to the local or remote rename.
	 */
	private void renameItems() {
		final FileEntry itemToRename = collection.getFiles().get(this.getCurrentItemIndex());

		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		Fragment oldFrag = fm.findFragmentByTag(ConnectRenameDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			transaction.remove(oldFrag);
			transaction.addToBackStack(null);
		}

		// The name shown and compared is display name plus extension, for example "photo" and
		// ".jpg" giving "photo.jpg".
		final String oldName = itemToRename.getDisplayName() + itemToRename.getExtension();

		ConnectRenameDialogFragment alert = ConnectRenameDialogFragment.newInstance(oldName,
				new ConnectRenameDialogFragment.ConnectRenameDialogFragmentCallback() {

					@Override
					public void onRenameCancelled() {
						AbstractConnectItemActivity.this.actionComplete(false, null);
					}

					@Override
					public void onRenameDismissed(String newName) {
						if (newName.equals(oldName)) {
							// Nothing to do - refresh list.
							AbstractConnectItemActivity.this.actionComplete(false, null);
						} else {
							if (isLocal()) {
								doRenameLocal(itemToRename, newName);
							} else {
								doRenameRemote(itemToRename, newName);
							}
						}
					}

				}, isLocal(), itemToRename.isDirectory(), collection.getFiles());
		alert.show(transaction, ConnectRenameDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}

	/**
	 * Builds the new path from the parent folder, adding a "/" when missing:
	 * "/sdcard/Download/a.jpg" renamed to "b.jpg" becomes "/sdcard/Download/b.jpg". The entry is
	 * updated and actionComplete(false, newName) is reported whatever renameTo returned.
	 */
	private void doRenameLocal(FileEntry item, String newName) {
		File f = new File(item.getFullUrl(false, false));
		String newPath = f.getParent();
		if (!newPath.endsWith("/")) {
			newPath = newPath + "/";
		}

		newPath = newPath + newName;
		f.renameTo(new File(newPath));
		// The entry now names the renamed file, for the subclass and any later action.
		item.setFullUrl(item.getDeviceName(), newPath, false, true);

		this.actionComplete(false, newName);
	}

	/**
	 * Shows a progress dialog, then runs a MoveRenameTask on the current device. Both callbacks
	 * move their work onto the UI thread because they touch the dialog and the subclass.
	 */
	private void doRenameRemote(final FileEntry item, final String newName) {
		this.showRenameDialog();

		MoveRenameTask task = new MoveRenameTask(new IMoveRenameTaskHandler() {

			@Override
			public void moveRenameSuccessful(FileEntry entry, boolean wasMove) {
				AbstractConnectItemActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						hideAnyProgressDialog();
						// Keeps the folder part of the path up to and including the last "/" and
						// appends the new name, so "/DCIM/a.jpg" becomes "/DCIM/b.jpg". With no
						// "/" at all, lastIndexOf gives -1, the substring is empty and the path
						// becomes just the new name.
						item.setFullUrl(item.getDeviceName(), item.getPath().substring(0, item.getPath().lastIndexOf('/') + 1) + newName, false, false);
						AbstractConnectItemActivity.this.actionComplete(false, newName);
					}
				});
			}

			@Override
			public void moveRenameFailed(final boolean cardIssue, FileEntry entry, boolean wasMove) {
				AbstractConnectItemActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						hideAnyProgressDialog();
						// A card problem gets the card alert, which may name a read-only card; any
						// other failure gets the rename alert. Both then report
						// actionComplete(false, null).
						if (cardIssue) {
							complainAboutCardError();
						} else {
							complainAboutRenameFail();
						}

						AbstractConnectItemActivity.this.actionComplete(false, null);
					}
				});
			}
		}, item, newName, false);
		task.execute(mWearableSdk.getCurrentDevice());
	}

	/**
	 * Sums the queued sizes and refuses the upload when the sum reaches the device's free space.
	 * An equal value also counts as too large, so 500 bytes against 500 free is refused. Otherwise
	 * the destination picker opens in upload mode. The menu offers upload only while a device is
	 * connected.
	 */
	private void uploadItems() {
		itemsLeftToProcess = new ArrayList<FileEntry>();
		itemsLeftToProcess.add(collection.getFiles().get(this.getCurrentItemIndex()));

		this.totalToProcess = this.itemsLeftToProcess.size();
		processedCount = 0;
		bytesToTransfer = 0;
		bytesTransferred = 0;
		taskCancelled = false;

		for (FileEntry f : itemsLeftToProcess) {
			bytesToTransfer += f.getContentLength();
		}

		if (bytesToTransfer >= mWearableSdk.getCurrentDevice().getFreeSpace()) {
			this.complainAboutSpaceOnDevice(true);
			this.actionComplete(false, null);
		} else {
			launchSelectDestination(ConnectSelectDestinationActivity.DEST_UPLOAD);
		}
	}

	/**
	 * Resets the counters and opens the destination picker in move mode; unlike upload and copy,
	 * no space check is made first.
	 */
	private void moveItemsRemote() {
		itemsLeftToProcess = new ArrayList<FileEntry>();
		itemsLeftToProcess.add(collection.getFiles().get(this.getCurrentItemIndex()));

		this.totalToProcess = this.itemsLeftToProcess.size();
		processedCount = 0;
		bytesToTransfer = 0;
		bytesTransferred = 0;
		taskCancelled = false;

		launchSelectDestination(ConnectSelectDestinationActivity.DEST_MOVE);
	}

	/**
	 * Same steps as uploadItems, but a shortage shows the copy space message and the picker opens
	 * in copy mode.
	 */
	private void copyItemsRemote() {
		// We should never get in here!

		itemsLeftToProcess = new ArrayList<FileEntry>();
		itemsLeftToProcess.add(collection.getFiles().get(this.getCurrentItemIndex()));

		this.totalToProcess = this.itemsLeftToProcess.size();
		processedCount = 0;
		bytesToTransfer = 0;
		bytesTransferred = 0;
		taskCancelled = false;

		for (FileEntry f : itemsLeftToProcess) {
			bytesToTransfer += f.getContentLength();
		}

		if (bytesToTransfer >= mWearableSdk.getCurrentDevice().getFreeSpace()) {
			this.complainAboutSpaceOnDevice(false);
			this.actionComplete(false, null);
		} else {
			launchSelectDestination(ConnectSelectDestinationActivity.DEST_COPY);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 2) {
			// Back out of this view fully as well.
			this.finish();
		} else {
			this.actionComplete(wasMove, null);
		}
	}

	/**
	 * Hands the queue to the picker through its static entriesToTransfer field, so both sides hold
	 * the same list. wasMove is set before launch because onActivityResult reads it.
	 */
	private void launchSelectDestination(int type) {
		if (type == ConnectSelectDestinationActivity.DEST_MOVE) {
			wasMove = true;
		} else {
			wasMove = false;
		}

		ConnectSelectDestinationActivity.entriesToTransfer = itemsLeftToProcess;

		Intent selectIntent = new Intent(this, ConnectSelectDestinationActivity.class);
		selectIntent.putExtra(ConnectSelectDestinationActivity.DEST_TYPE, type);

		startActivityForResult(selectIntent, 2);
	}

	/**
	 * Downloads the current entry into the downloads folder, or into a share cache under it when
	 * forShare is true. The sum of sizes is checked against free space in downloads first, with an
	 * equal value refused. On success the progress dialog opens and the listing of the target
	 * folder is taken for name collision checks.
	 */
	private void downloadItem(boolean forShare) {
		itemsLeftToProcess = new ArrayList<FileEntry>();
		itemsLeftToProcess.add(collection.getFiles().get(this.getCurrentItemIndex()));

		this.totalToProcess = this.itemsLeftToProcess.size();
		processedCount = 0;
		bytesToTransfer = 0;
		bytesTransferred = 0;
		taskCancelled = false;

		for (FileEntry f : itemsLeftToProcess) {
			bytesToTransfer += f.getContentLength();
		}

		if (bytesToTransfer >= ConnectUIFactory.getFreeSpaceInDownloads()) {
			this.complainAboutSpaceInDownloads(forShare);
			this.actionComplete(false, null);
		} else {
			showDownloadDialog();

			// Get the local file manager and determine if the target item
			// already exists.
			// Note, we get the new local files here to ensure we pick up files
			// that have perhaps
			// been downloaded since we last looked.

			String downloadsPath = ConnectUIFactory.getDownloadsDirectory().getAbsolutePath();
			if (!downloadsPath.endsWith("/")) {
				downloadsPath = downloadsPath + "/";
			}

			if (forShare) {
				// If we are downloading to a share cache, we must ensure we
				// always have the latest copy.
				// Kill everything in it.
				downloadsPath = downloadsPath + "__sharecache__/";
				// The share cache is created if missing. If it already exists, the files directly
				// inside it are deleted.
				File target = new File(downloadsPath);
				if (!target.exists()) {
					if (!target.mkdir()) {
						// Could not create the share cache, give up.
						complainAboutDownloadFailed();
						this.actionComplete(false, null);
						return;
					}
				} else {
					// Kill existing files here, just to make sure we get the
					// latest
					// version each time.
					for (File f : target.listFiles()) {
						f.delete();
					}
				}
			}

			// A placeholder entry pointing at the folder lets the local file manager list the
			// files already in it.
			FileEntry downloadsRoot = new FileEntry();
			downloadsRoot.setFullUrl("__LOCAL__", downloadsPath, false, true);

			// This listing is passed unchanged through the whole chain, so each target name is
			// checked against the folder as it was when the download began.
			ArrayList<FileEntry> localFiles = mWearableSdk.getLocalFileManager().getLocalFiles(downloadsRoot);

			// We should always add a trailing "/" to these directory names
			// we create here.
			String basePath = downloadsRoot.getPath();
			if (!basePath.endsWith("/")) {
				basePath = basePath + "/";
			}

			downloadNextItem(basePath, localFiles, forShare);
		}
	}

	/**
	 * Compares display name plus extension exactly and case-sensitively; an empty list always
	 * gives true.
	 */
	private boolean isNameOK(String targetName, List<FileEntry> existingFiles) {
		boolean ok = true;
		for (FileEntry existing : existingFiles) {
			String existingName = existing.getDisplayName() + existing.getExtension();
			if (targetName.equals(existingName)) {
				ok = false;
				break;
			}
		}

		return ok;
	}

	/**
	 * Adds "_" and a counter before the extension until no existing file matches. With "clip.mp4"
	 * and "clip_1.mp4" present, the result is "clip_2.mp4".
	 */
	private String findSafeTargetName(FileEntry entry, List<FileEntry> existingLocalFiles) {
		String targetName = entry.getDisplayName() + entry.getExtension();
		int count = 0;
		while (!isNameOK(targetName, existingLocalFiles)) {
			count++;
			targetName = entry.getDisplayName() + "_" + count + entry.getExtension();
		}

		return targetName;
	}

	/**
	 * One step of the download chain, started again from each success callback. It does nothing
	 * once cancelled. When the queue is empty it closes the dialog and either shares what sits in
	 * basePath or shows the completion dialog. Otherwise it downloads the head item into a folder
	 * chosen by type.
	 */
	private void downloadNextItem(String basePath, final List<FileEntry> existingLocalFiles, final boolean forShare) {
		if (!taskCancelled) {
			if (itemsLeftToProcess.size() == 0) {
				this.hideAnyProgressDialog();
				if (forShare) {
					FileEntry downloadsRoot = new FileEntry();
					downloadsRoot.setFullUrl("__LOCAL__", basePath, false, true);
					ArrayList<FileEntry> localFiles = mWearableSdk.getLocalFileManager()
							.getLocalFiles(downloadsRoot);
					// Exactly one file in the share folder is sent with a single-item share; any
					// other count uses the multiple-item share.
					if (localFiles.size() == 1) {
						shareLocalItem(localFiles.get(0), true);
					} else {
						shareLocalItems(localFiles, true);
					}
				} else {
					complainAboutDownloadCompleted();
				}
			} else {
				final FileEntry item = itemsLeftToProcess.get(0);
				final String targetName = findSafeTargetName(item, existingLocalFiles);

				// We always create the local structure we need in the regular
				// Downloads folder,
				// we can then optionally use elsewhere for the share data.
				String downloadsPath = ConnectUIFactory.getDownloadsDirectory().getAbsolutePath();
				if (!downloadsPath.endsWith("/")) {
					downloadsPath = downloadsPath + "/";
				}

				FileEntry downloadsRoot = new FileEntry();
				downloadsRoot.setFullUrl("__LOCAL__", downloadsPath, false, true);

				// We should always add a trailing "/" to these directory names.
				String baseLocalPath = downloadsRoot.getPath();
				if (!baseLocalPath.endsWith("/")) {
					baseLocalPath = baseLocalPath + "/";
				}

				// Images, supported videos and audio go into their own subfolders of downloads;
				// any other type lands directly in downloads.
				if (item.isImage()) {
					baseLocalPath = baseLocalPath + this.getString(R.string.downloads_folder_photos) + "/";
				}

				else if (item.isSupportedVideo()) {
					baseLocalPath = baseLocalPath + this.getString(R.string.downloads_folder_videos) + "/";
				}

				else if (item.isAudio()) {
					baseLocalPath = baseLocalPath + this.getString(R.string.downloads_folder_music) + "/";
				}

				File downloadsDir = new File(baseLocalPath);
				if (!downloadsDir.exists()) {
					downloadsDir.mkdirs();
				}

				// For non-share operations (i.e. expected downloads) we use the
				// local-specific targets.
				// For share-operations, we use the base share folder for the
				// 'localPath' variables.
				if (forShare) {
					// downloadsBasePath is also the basePath of the next step, so the empty-queue
					// branch lists the folder the last file went to.
					downloadsBasePath = basePath;
				} else {
					downloadsBasePath = baseLocalPath;
				}

				// For example, the photos subfolder of downloads plus "a.jpg", or the share cache
				// plus "a.jpg" when sharing.
				String localPath = downloadsBasePath + targetName;

				downloadTask = new DownloadTask(new IDownloadTaskHandler() {

					@Override
					public void downloadSuccess(String localPath) {
						// Scan the downloaded item so it shows up in other
						// media apps straight away.

						AbstractConnectItemActivity.this.sendBroadcast(new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(localPath))));

						bytesTransferred += item.getContentLength();
						itemsLeftToProcess.remove(item);
						processedCount += 1;

						AbstractConnectItemActivity.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {

								if (!forShare) {
									mWearableSdk.getLocalFileManager().addNewLocalFile(new File(localPath));

									if (item.isImage()) {
									} else if (item.isSupportedVideo()) {
									}
								}

								downloadNextItem(downloadsBasePath, existingLocalFiles, forShare);
							}
						});
					}

					@Override
					public void downloadFailed(String localPath) {
						if (!taskCancelled) {
							AbstractConnectItemActivity.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									hideAnyProgressDialog();
									complainAboutDownloadFailed();
									AbstractConnectItemActivity.this.actionComplete(false, null);
								}
							});
						}
					}

					@Override
					public void downloadUpdate(final long bytesTransferredForItem) {
						AbstractConnectItemActivity.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (progressDialog != null) {
									double totalProgress = (double) (bytesTransferred + bytesTransferredForItem) / (double) bytesToTransfer;
									progressDialog.setProgress((int) (totalProgress * 100f));
								}
							}
						});
					}
				}, localPath, item.getFullUrl(false, true), item.getPath(), item.getLastModifiedDate().getTime(),
						item.getContentLength());

				// The task's own space check runs before it starts. On failure the dialog closes,
				// the task is dropped, the shortage alert appears and actionComplete(false, null)
				// is reported.
				if (!downloadTask.hasEnoughSpace()) {
					hideAnyProgressDialog();
					downloadTask = null;
					complainAboutSpaceInDownloads(forShare);
					AbstractConnectItemActivity.this.actionComplete(false, null);
				} else {
					downloadTask.execute(mWearableSdk.getCurrentDevice());
				}
			}
		}
	}

	/**
	 * The flag is set before the task is cancelled, so callbacks already in flight see it and
	 * start nothing further. onPause passes false; the progress dialog's cancel passes true, which
	 * also reports actionComplete(false, null).
	 */
	private void cancelDownload(boolean goBackAfterCancel) {
		this.taskCancelled = true;

		if (downloadTask != null) {
			downloadTask.cancel(true);
			downloadTask = null;
		}

		if (goBackAfterCancel) {
			this.actionComplete(false, null);
		}
	}

	/**
	 * Moves the entry's local file with renameTo into a drive-type folder under the public
	 * Pictures directory, then asks the media scanner to index it. Names already on disk get the
	 * same counter suffix as downloads, so with "img.jpg" taken the target is "img_1.jpg".
	 */
	public void saveToGallery(FileEntry file) {
		// Ensure a drive-type directory exists in the public Pictures
		// directory.
		File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/"
				+ ConnectUIFactory.getDriveTypeStringLong());
		f.mkdirs();

		// Put it in the public directory.
		String targetName = f + "/" + file.getDisplayName() + file.getExtension();
		File targetFile = new File(targetName);
		int count = 0;
		while (targetFile.exists()) {
			++count;
			targetName = f + "/" + file.getDisplayName() + "_" + count + file.getExtension();
			targetFile = new File(targetName);
		}

		File sourceFile = new File(file.getFullUrl(false, false));

		sourceFile.renameTo(targetFile);
		MediaScannerConnection.scanFile(this, new String[] { targetFile.getAbsolutePath() }, null, null);
	}

	/**
	 * Local entries are shared as they are and kept if sharing fails; remote entries are first
	 * downloaded to the share cache.
	 */
	private void shareItem() {
		FileEntry item = collection.getFiles().get(this.getCurrentItemIndex());

		if (isLocal()) {
			this.shareLocalItem(item, false);
		} else {
			this.shareRemoteItem(item);
		}
	}

	private void shareRemoteItem(FileEntry item) {
		// Download the item to the share cache, then share the local copy
		// once the download has completed.

		downloadItem(true);
	}

	/**
	 * Wraps each file in a file provider content URI and sends them all with ACTION_SEND_MULTIPLE,
	 * using the first item's content type for the whole set. If no app accepts, an alert appears
	 * and, when asked, the local copies are deleted along with their media store records.
	 */
	private void shareLocalItems(List<FileEntry> items, boolean deleteLocalItemsOnFail) {
		ArrayList<Uri> filesToSend = new ArrayList<Uri>();

		for (FileEntry entry : items) {

			File fileInDownloadDir = new File(entry.getFullUrl(false, false));

			Uri uriForFile = ConnectFileProvider.getUriForFile(getApplicationContext(),
					"com.valtalix.connect.fileprovider", fileInDownloadDir);

			filesToSend.add(uriForFile);

		}
		FileEntry itemToOpen = items.get(0);
		String mime = itemToOpen.getContentType();

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND_MULTIPLE);
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, filesToSend);
		intent.setType(mime);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		// This app's own package is excluded, so it never offers itself as a share target.
		String[] forbiddenChoices = { "com.valtalix.connect" };
		intent = generateCustomChooserIntent(intent, filesToSend, forbiddenChoices, true);

		try {
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			// Share failed, no app handled it!
			// We complain and continue on.
			complainAboutShareNoApp();
			if (deleteLocalItemsOnFail) {
				for (FileEntry entry : items) {
					File fileToDelete = new File(entry.getFullUrl(false, false));
					ConnectUIFactory.deleteViaContentProvider(getApplicationContext(), fileToDelete.getAbsolutePath());
					fileToDelete.delete();
				}
			}
		}

	}

	/**
	 * Sends one file with ACTION_SEND through the custom chooser. actionComplete(false, null) is
	 * reported whether the start succeeds or no app accepts. The copy is deleted on failure only
	 * when deleteLocalItemOnFail is set.
	 */
	private void shareLocalItem(FileEntry item, boolean deleteLocalItemOnFail) {
		File fileInDownloadDir = new File(item.getFullUrl(false, false));

		Uri uriForFile = ConnectFileProvider.getUriForFile(getApplicationContext(), "com.valtalix.connect.fileprovider", fileInDownloadDir);

		ArrayList<Uri> filesToSend = new ArrayList<Uri>();
		filesToSend.add(uriForFile);

		String mime = item.getContentType();

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(mime);
		intent.putExtra(Intent.EXTRA_STREAM, uriForFile);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		String[] forbiddenChoices = { "com.valtalix.connect" };
		intent = generateCustomChooserIntent(intent, filesToSend, forbiddenChoices, true);
		try {
			startActivity(intent);
			this.actionComplete(false, null);
		} catch (ActivityNotFoundException ex) {
			// Share failed, no app handled it!
			// We complain and continue on.
			complainAboutShareNoApp();
			if (deleteLocalItemOnFail) {
				ConnectUIFactory.deleteViaContentProvider(getApplicationContext(), fileInDownloadDir.getAbsolutePath());
				fileInDownloadDir.delete();
			}

			this.actionComplete(false, null);
		}
	}

	/**
	 * Builds a chooser over explicit intents for each matching activity. Forbidden packages and
	 * entries without activity info are skipped. Each remaining package gets read permission on
	 * every URI so it can open the content URIs. Targets are sorted by label. When no target
	 * remains, a plain chooser over the prototype is returned.
	 */
	private Intent generateCustomChooserIntent(Intent prototype, ArrayList<Uri> uris, String[] forbiddenChoices,
			boolean shareIntent) {
		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		List<HashMap<String, String>> intentMetaInfo = new ArrayList<HashMap<String, String>>();
		Intent chooserIntent;

		// The query intent carries only the action and type, so activities are matched on those
		// alone, without the extras.
		Intent dummy = new Intent(prototype.getAction());
		dummy.setType(prototype.getType());
		List<ResolveInfo> resInfo = this.getPackageManager().queryIntentActivities(dummy, 0);

		if (!resInfo.isEmpty()) {
			for (ResolveInfo resolveInfo : resInfo) {

				if (resolveInfo.activityInfo == null)
					continue;

				if (Arrays.asList(forbiddenChoices).contains(resolveInfo.activityInfo.packageName))
					continue;

				HashMap<String, String> info = new HashMap<String, String>();

				info.put("packageName", resolveInfo.activityInfo.packageName);

				for (Uri uri : uris) {
					this.grantUriPermission(resolveInfo.activityInfo.packageName, uri,
							Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}

				info.put("className", resolveInfo.activityInfo.name);

				// String.valueOf turns a null label into the text "null", so the sort comparator
				// never receives null.
				String appName = String.valueOf(resolveInfo.activityInfo.loadLabel(this.getPackageManager()));
				info.put("simpleName", appName);
				intentMetaInfo.add(info);
			}

			if (!intentMetaInfo.isEmpty()) {

				Collections.sort(intentMetaInfo, new Comparator<HashMap<String, String>>() {
					@Override
					public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
						return lhs.get("simpleName").compareTo(rhs.get("simpleName"));
					}
				});

				for (HashMap<String, String> metaInfo : intentMetaInfo) {
					Intent targetedShareIntent = (Intent) prototype.clone();
					targetedShareIntent.setPackage(metaInfo.get("packageName"));
					targetedShareIntent.setClassName(metaInfo.get("packageName"), metaInfo.get("className"));
					targetedShareIntents.add(targetedShareIntent);
				}

				if (shareIntent) {
					// The last sorted intent becomes the chooser's main target and the rest go in
					// as initial intents: with apps labelled A, B and C, C is the main target and
					// A and B are listed before it.
					chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1),
							getString(R.string.device_share_title));

				} else {
					chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1),
							getString(R.string.device_open_title));
				}

				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
				return chooserIntent;
			}
		}

		if (shareIntent) {
			chooserIntent = Intent.createChooser(prototype, getString(R.string.device_share_title));

		} else {
			chooserIntent = Intent.createChooser(prototype, getString(R.string.device_open_title));
		}

		return chooserIntent;
	}

	/**
	 * Removes the head before its task starts and tells the task whether it is the last item. Each
	 * success raises processedCount and the percentage, so 1 of 2 gives 50, then starts the next
	 * step. A failure closes the dialog, alerts and reports actionComplete(false, null) without
	 * trying the remaining items.
	 */
	private void doDeleteNextItem(final boolean jumpToDownloadsAfter) {
		if (itemsLeftToProcess.size() == 0) {
			// With jumpToDownloadsAfter set, the finished chain opens the downloads screen instead
			// of reporting actionComplete.
			itemsLeftToProcess = null;

			if (jumpToDownloadsAfter) {
				this.hideAnyProgressDialog();

				Intent launchMyDownloadsIntent = new Intent(AbstractConnectItemActivity.this,
						ConnectMyDownloadsActivity.class);
				startActivity(launchMyDownloadsIntent);
			} else {
				this.actionComplete(true, null);
			}
		} else {
			final FileEntry entry = itemsLeftToProcess.get(0);
			itemsLeftToProcess.remove(entry);
			boolean isLastItem = (itemsLeftToProcess.size() == 0);

			// Fire off the task.
			DeleteTask task = new DeleteTask(new IDeleteTaskHandler() {

				@Override
				public void deleteSuccessful(FileEntry entry) {
					AbstractConnectItemActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							processedCount++;
							double progressAsPercent = ((double) processedCount / (double) totalToProcess) * 100f;
							if (progressDialog != null) {
								progressDialog.setProgress((int) progressAsPercent);
							}
							doDeleteNextItem(jumpToDownloadsAfter);
						}
					});

				}

				@Override
				public void deleteFailed(final boolean cardIssue, FileEntry entry) {
					AbstractConnectItemActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							hideAnyProgressDialog();
							if (cardIssue) {
								complainAboutCardError();
							} else {
								complainAboutDeleteFail();
							}

							AbstractConnectItemActivity.this.actionComplete(false, null);
						}
					});
				}

			}, entry, isLastItem);
			task.execute(mWearableSdk.getCurrentDevice());
		}
	}

	/**
	 * Safe to call repeatedly; the field is cleared so progress callbacks stop updating a
	 * dismissed dialog.
	 */
	private void hideAnyProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * The dialog's cancel runs cancelDownload(true) on the UI thread. Unlike the alerts, this
	 * method does not call executePendingTransactions, so the dialog attaches once the transaction
	 * is run.
	 */
	private void showDownloadDialog() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		Fragment oldFrag = fm.findFragmentByTag(ConnectProgressDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			transaction.remove(oldFrag);
			transaction.addToBackStack(null);
		}

		String message = getString(this.getDownloadProgressStringResource(totalToProcess != 1));

		progressDialog = ConnectProgressDialogFragment.newInstance(message,
				new ConnectProgressDialogFragment.ConnectProgressDialogFragmentCallback() {

					@Override
					public void onAlertCanceled() {
						AbstractConnectItemActivity.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								cancelDownload(true);
							}
						});
					}
				});

		progressDialog.setProgress(0);
		progressDialog.show(transaction, ConnectProgressDialogFragment.FRAG_TAG);
	}

	/**
	 * Starts at processedCount, which is 0 when a delete chain begins. No cancel callback is
	 * given, so a delete cannot be stopped from this dialog.
	 */
	private void showDeleteProgressDialog() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		Fragment oldFrag = fm.findFragmentByTag(ConnectProgressDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			transaction.remove(oldFrag);
			transaction.addToBackStack(null);
		}

		progressDialog = ConnectProgressDialogFragment.newInstance(this.getResources().getString(
				this.getDeleteProgressStringResource(totalToProcess != 1)));

		progressDialog.setProgress(processedCount);
		progressDialog.show(transaction, ConnectProgressDialogFragment.FRAG_TAG);
	}

	/**
	 * Shown with no progress value and no cancel callback; the rename callbacks close it.
	 */
	private void showRenameDialog() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		Fragment oldFrag = fm.findFragmentByTag(ConnectProgressDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			transaction.remove(oldFrag);
			transaction.addToBackStack(null);
		}

		progressDialog = ConnectProgressDialogFragment.newInstance(this.getResources().getString(
				this.getRenameProgressStringResource()));

		progressDialog.show(transaction, ConnectProgressDialogFragment.FRAG_TAG);
	}

	/**
	 * Warning shown when no app accepts a share; dismissing it does nothing further.
	 */
	private void complainAboutShareNoApp() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			transaction.remove(oldFrag);
			transaction.addToBackStack(null);
		}

		String message = getResources().getString(this.getShareErrorStringResource());

		ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertWarn,
				message, new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback() {

					@Override
					public void onAlertDismissed() {
						// Nothing to do.
					}
				});
		alert.show(transaction, ConnectAlertDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}

	/**
	 * The share variant of the message is used when the download was meant for sharing; a count
	 * other than 1 selects the plural form.
	 */
	private void complainAboutSpaceInDownloads(boolean forShare) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			transaction.remove(oldFrag);
			transaction.addToBackStack(null);
		}

		String message;
		if (!forShare) {
			message = getResources().getString(this.getDownloadSpaceErrorStringResource(totalToProcess != 1));
		} else {
			message = getResources().getString(this.getDownloadShareSpaceErrorStringResource(totalToProcess != 1));
		}

		ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertWarn,
				message, new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback() {

					@Override
					public void onAlertDismissed() {
						// Nothing we care to do.
					}
				});
		alert.show(transaction, ConnectAlertDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}

	/**
	 * Warning for a failed download or an uncreatable share cache; the plural form follows
	 * totalToProcess.
	 */
	private void complainAboutDownloadFailed() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			transaction.remove(oldFrag);
			transaction.addToBackStack(null);
		}

		String message = getResources().getString(this.getDownloadFailedStringResource(totalToProcess != 1));

		ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertWarn,
				message, new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback() {

					@Override
					public void onAlertDismissed() {
						// Nothing we care to do.
					}
				});
		alert.show(transaction, ConnectAlertDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}

	/**
	 * The count is inserted only for the plural message, and the check text names the drive type.
	 * After dismissal the queue is rebuilt with the current entry. Choosing to delete from the
	 * drive runs the remote delete chain, with viewFiles deciding whether the downloads screen
	 * opens at the end. Otherwise viewFiles opens the downloads screen or actionComplete(false,
	 * null) is reported.
	 */
	private void complainAboutDownloadCompleted() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		Fragment oldFrag = fm.findFragmentByTag(ConnectDownloadDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			transaction.remove(oldFrag);
			transaction.addToBackStack(null);
		}

		String message = getResources().getString(this.getDownloadCompleteStringResource(totalToProcess != 1));
		String checkText = getResources().getString(this.getDownloadCompleteCheckStringResource(totalToProcess != 1));
		String buttonText = getResources().getString(R.string.device_download_view_downloads);

		if (totalToProcess != 1) {
			message = message.replace(SELECTED_FORMAT, "" + totalToProcess);
		}
		checkText = checkText.replace(DRIVE_TYPE_FORMAT, ConnectUIFactory.getDriveTypeString());

		ConnectDownloadDialogFragment alert = ConnectDownloadDialogFragment.newInstance(message, buttonText, checkText,
				new ConnectDownloadDialogFragment.ConnectDownloadDialogFragmentCallback() {

					@Override
					public void onAlertDismissed(boolean viewFiles, boolean deleteFromDrive) {
						itemsLeftToProcess = new ArrayList<FileEntry>();
						itemsLeftToProcess.add(collection.getFiles().get(AbstractConnectItemActivity.this
								.getCurrentItemIndex()));

						if (deleteFromDrive) {
							processedCount = 0;
							totalToProcess = itemsLeftToProcess.size();
							showDeleteProgressDialog();
							doDeleteNextItem(viewFiles);

						} else {
							if (viewFiles) {
								Intent launchMyDownloadsIntent = new Intent(AbstractConnectItemActivity.this,
										ConnectMyDownloadsActivity.class);
								startActivity(launchMyDownloadsIntent);
							} else {
								AbstractConnectItemActivity.this.actionComplete(false, null);
							}
						}
					}
				});
		alert.show(transaction, ConnectDownloadDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}

	/**
	 * Warning for a failed remote delete, with the drive type placed in the message.
	 */
	private void complainAboutDeleteFail() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			transaction.remove(oldFrag);
			transaction.addToBackStack(null);
		}

		String message = getResources().getString(this.getDeleteFailedStringResources(totalToProcess != 1));
		message = message.replace(DRIVE_TYPE_FORMAT, ConnectUIFactory.getDriveTypeString());

		ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertWarn,
				message, new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback() {

					@Override
					public void onAlertDismissed() {
						AbstractConnectItemActivity.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Nothing to do!
							}
						});
					}
				});
		alert.show(transaction, ConnectAlertDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}

	/**
	 * forUpload selects the upload message; otherwise the copy message is used, both with the
	 * drive type filled in.
	 */
	private void complainAboutSpaceOnDevice(boolean forUpload) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			transaction.remove(oldFrag);
			transaction.addToBackStack(null);
		}

		String message;

		if (forUpload) {
			message = getString(this.getUploadSpaceErrorStringResource(totalToProcess != 1));
		} else {
			message = getString(this.getCopySpaceErrorStringResource(totalToProcess != 1));
		}
		message = message.replace(DRIVE_TYPE_FORMAT, ConnectUIFactory.getDriveTypeString());

		ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertWarn,
				message, new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback() {

					@Override
					public void onAlertDismissed() {
						// Nothing to do.
					}
				});
		alert.show(transaction, ConnectAlertDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}

	/**
	 * The generic card message is replaced by the read-only one only when the current device
	 * reports at least one card and its first card is read-only.
	 */
	private void complainAboutCardError() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			transaction.remove(oldFrag);
			transaction.addToBackStack(null);
		}

		String message = getResources().getString(R.string.device_sd_card_error);

		// See if we can get the card status from the device.
		Device dev = mWearableSdk.getCurrentDevice();
		if (dev != null && dev.getDeviceSettings() != null && dev.getDeviceSettings().getNumberOfCards() > 0
				&& dev.getDeviceSettings().getCard(0).isReadOnly()) {
			message = getResources().getString(R.string.device_sd_card_read_only_error);
		}

		ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertWarn,
				message);
		alert.show(transaction, ConnectAlertDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}

	/**
	 * Warning for a failed remote rename, with the drive type placed in the message.
	 */
	private void complainAboutRenameFail() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			transaction.remove(oldFrag);
			transaction.addToBackStack(null);
		}

		String message = getResources().getString(this.getRenameFailedStringResource());
		message = message.replace(DRIVE_TYPE_FORMAT, ConnectUIFactory.getDriveTypeString());

		ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertWarn,
				message, new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback() {

					@Override
					public void onAlertDismissed() {
						AbstractConnectItemActivity.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Nothing to do!
							}
						});
					}
				});
		alert.show(transaction, ConnectAlertDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}

	/**
	 * Each resource getter returns a string id; manyItems is true whenever the processed count is
	 * not 1, which selects the plural text.
	 */
	protected abstract int getDeleteMessageStringResource(boolean manyItems);

	protected abstract int getDeleteProgressStringResource(boolean manyItems);

	protected abstract int getDeleteFailedStringResources(boolean manyItems);

	protected abstract int getDownloadProgressStringResource(boolean manyItems);

	protected abstract int getRenameProgressStringResource();

	protected abstract int getRenameFailedStringResource();

	protected abstract int getShareErrorStringResource();

	protected abstract int getDownloadSpaceErrorStringResource(boolean manyItems);

	protected abstract int getDownloadFailedStringResource(boolean manyItems);

	protected abstract int getDownloadCompleteStringResource(boolean manyItems);

	protected abstract int getDownloadShareSpaceErrorStringResource(boolean manyItems);

	protected abstract int getDownloadCompleteCheckStringResource(boolean manyItems);

	protected abstract int getUploadSpaceErrorStringResource(boolean manyItems);

	protected abstract int getCopySpaceErrorStringResource(boolean manyItems);

	/**
	 * Called when an action ends: dataChanged is true after deletes and after a move through the
	 * picker, and newName is set only after a successful rename.
	 */
	protected abstract void actionComplete(boolean dataChanged, String newName);
}
