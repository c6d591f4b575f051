package com.valtalix.connect.ui.devicebrowser.transfer;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Thumbnails;
import com.lorberia.sdk.impl.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.localytics.android.Localytics;
import com.valtalix.connect.AbstractConnectActivity;
import com.valtalix.connect.R;
import com.valtalix.connect.localytics.LocalyticsConstants;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.devicebrowser.files.ConnectDeviceBrowserFilesFragment;
import com.valtalix.connect.ui.settings.downloads.ConnectMyDownloadsActivity;
import com.valtalix.connect.ui.settings.downloads.ConnectSelectDestinationActivity;
import com.valtalix.connect.ui.widget.ConnectAlertDialogFragment;
import com.valtalix.connect.ui.widget.ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback;
import com.valtalix.connect.ui.widget.ConnectAlertDialogTypes;
import com.valtalix.connect.ui.widget.ConnectDownloadDialogFragment;
import com.valtalix.connect.ui.widget.ConnectDownloadDialogFragment.ConnectDownloadDialogFragmentCallback;
import com.valtalix.connect.ui.widget.ConnectFileExistsDialogFragment;
import com.valtalix.connect.ui.widget.ConnectFileExistsDialogFragment.ConnectFileExistsDialogFragmentCallback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.ThumbnailScaleType;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.tasks.CopyTask;
import com.lorberia.sdk.tasks.DownloadTask;
import com.lorberia.sdk.tasks.FileListTask;
import com.lorberia.sdk.tasks.ICopyTaskHandler;
import com.lorberia.sdk.tasks.IDownloadTaskHandler;
import com.lorberia.sdk.tasks.IFileListTaskHandler;
import com.lorberia.sdk.tasks.IMoveRenameTaskHandler;
import com.lorberia.sdk.tasks.IUploadTaskHandler;
import com.lorberia.sdk.tasks.MoveRenameTask;
import com.lorberia.sdk.tasks.UploadTask;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The six entry lists (to process, in progress, completed, failed, duplicate, paused) record where
 * each entry stands. The adapter reads them to label each row, and every next-item method judges
 * completion by comparing mCompletedItems.size() with mItems.size().
 */
public class ConnectTransferFileTransferActivity extends AbstractConnectActivity {

	/**
	 * Hand-off slot for the launching screen, which fills it before starting this activity.
	 * onCreate copies the reference into mItems and sets the slot back to null, so each launch
	 * uses it once. If it is null at launch, mItems stays null.
	 */
	public static ArrayList<FileEntry> entriesToTransfer = null;

	/**
	 * Builds names for gallery-backed entries from their creation date, as
	 * year-month-day_hour-minute-second. The US locale keeps the digits and separators the same
	 * whatever the device language.
	 */
	private static final SimpleDateFormat defaultFormatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);

	/**
	 * Placeholder tokens found inside localized strings. They are swapped in with String.replace,
	 * a literal replacement, so a string that lacks a token is left as it is.
	 */
	private static String COUNT_FORMAT = "{count}";
	private static String PART_FORMAT = "{part}";
	private static String TOTAL_FORMAT = "{total}";
	private static String DEVICE_FORMAT = "{drive-type}";
	private static String TARGET_FORMAT = "{target}";

	/**
	 * One of the DEST_* constants from ConnectSelectDestinationActivity, and copy when the intent
	 * carries none. startTransferAction treats any value other than copy, move or download as an
	 * upload.
	 */
	private int mMode = ConnectSelectDestinationActivity.DEST_COPY;

	/**
	 * Set when a task is started and set back to null in that task's result callbacks. Only
	 * mUploadTask is cancelled, by the pause button and by the close button.
	 */
	private UploadTask mUploadTask = null;
	private DownloadTask mDownloadTask = null;

	/**
	 * Entries whose task reported failure; the refresh action or the row button puts them back in
	 * the queue.
	 */
	private ArrayList<FileEntry> mFailedItems = new ArrayList<FileEntry>();
	/**
	 * Filled only by copyNextItem and moveNextItem, when an entry's name already exists in the
	 * destination listing.
	 */
	private ArrayList<FileEntry> mDuplicateItems = new ArrayList<FileEntry>();	

	private TransferFileListAdapter mAdapter;
	/**
	 * The whole batch in its original order. It is never shrunk, so its size is the completion
	 * target and the adapter always shows every row.
	 */
	private ArrayList<FileEntry> mItems;

	private ListView mListView;
	private ProgressBar mProgress;

	/**
	 * Destination folder on the device; null means the device root, so "" is listed and "/" is
	 * used as the destination path.
	 */
	private FileEntry mTarget;

	/**
	 * mTargetItems is the destination listing from FileListTask, used to detect clashing names.
	 * mUsedNames holds names already given to entries in this run, and is reset each time the
	 * listing succeeds.
	 */
	private List<FileEntry> mTargetItems;
	private List<String> mUsedNames;

	private ArrayList<FileEntry> mCompletedItems = new ArrayList<FileEntry>();
	private ArrayList<FileEntry> mPausedItems 	= new ArrayList<FileEntry>();
	private ArrayList<FileEntry> mInProgressItems = new ArrayList<FileEntry>();	
	private ArrayList<FileEntry> mItemsToProcess = new ArrayList<FileEntry>();

	/**
	 * Used only for uploads and downloads: progress is (mDoneBytes + mCurrentItemBytes) /
	 * mTotalBytes. mDoneBytes grows by an entry's full length when it succeeds, and
	 * mCurrentItemBytes is the running count that the active task reports.
	 */
	private long mTotalBytes 	= 0;
	private long mDoneBytes 	= 0;
	private long mCurrentItemBytes 	= 0;

	/**
	 * True while a next-item chain is active. startTransferAction starts a chain only while this
	 * is false, and every next-item method does nothing once it is false.
	 */
	private boolean isRunning = false;
	/**
	 * Static, so one lock is shared by all instances; each onCreate replaces it with a new lock,
	 * which is acquired only in startTransferAction.
	 */
	private static PowerManager.WakeLock mWakelock;

	private Button mActionBarButton = null;
	/**
	 * Updated in onWindowFocusChanged. Completion and error callbacks show their dialogs at once
	 * only while the window has focus.
	 */
	private boolean isWindowFocused = false;
	/**
	 * Set when a download or upload chain reaches completion, so that onResume can show the
	 * completion dialog if it was held back for lack of focus.
	 */
	private boolean isDownloadComplete = false;
	private boolean isUploadComplete = false;

	/**
	 * Counters for the Localytics transfer summary, raised when an upload or download entry
	 * starts. A retried entry is counted again when it restarts.
	 */
	private int noOfPhotos = 0;
	private int noOfVideos = 0;
	private int noOfMusic  = 0;
	private int noOfDocuments  = 0;
	private long totalTransferSize = 0;
	/**
	 * Counts "skip" answers in the file-exists dialog during downloads. complainDownloadComplete
	 * uses it to tell an all-skipped batch from a real one.
	 */
	private int noOfSkippedItems = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wfd_file_transfer_activity);


		PowerManager powerManage = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// Created here but not acquired; startTransferAction acquires it once a chain begins.
		mWakelock = powerManage.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");

		Intent intent = getIntent();
		if (null != intent) {
			if (intent.hasExtra(ConnectSelectDestinationActivity.DEST_TYPE)) {
				// See if we have data to stage...
				mMode = intent.getIntExtra(ConnectSelectDestinationActivity.DEST_TYPE, ConnectSelectDestinationActivity.DEST_COPY);
			}
			// Take the hand-off list before anything reads mItems: the adapter and the queue below
			// both depend on it.
			mItems = entriesToTransfer;
			entriesToTransfer = null;  // Do not keep a reference...
			if (intent.hasExtra(ConnectSelectDestinationActivity.DEST_VALUE)) {
				mTarget = intent.getParcelableExtra(ConnectSelectDestinationActivity.DEST_VALUE);
			}
		}

		// Custom action bar: the left button carries the status title and a close icon and cancels
		// the transfer; the right title is cleared.
		ViewGroup v = (ViewGroup) getLayoutInflater().inflate(
				R.layout.wfd_actionbar_left_right_title_custom_view, null);
		ActionBar bar = getActionBar();
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayShowTitleEnabled(false);
		bar.setDisplayShowCustomEnabled(true);
		bar.setCustomView(v);
		bar.setBackgroundDrawable(new ColorDrawable(getResources()
				.getColor(R.color.wfd_actionbar_background)));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			bar.setElevation(0);
		}

		mActionBarButton = (Button) v.findViewById(R.id.btn_action_bar_back);
		mActionBarButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wfd_close_icon, 0, 0, 0);
		mActionBarButton.setTypeface(ConnectUIFactory.getRegularTypeface());
		mActionBarButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onCancelTransfer();
			}
		});
		mActionBarButton.setBackground(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		// Runs before any transfer starts, so isRunning is false. With an empty batch, 0 completed
		// equals 0 items and the "complete" title shows; with a null batch the "starting" title
		// shows.
		updateActionBar();

		TextView rightText = (TextView)v.findViewById(R.id.txt_action_bar_right_title);
		rightText.setTypeface(ConnectUIFactory.getRegularTypeface());
		rightText.setText(R.string.emptyContentDescription);	// Make sure we clear it...


		mListView = (ListView) findViewById(R.id.list_transfer_files_list);
		// The adapter gets the same list object as mItems, so its rows match the batch.
		mAdapter = new TransferFileListAdapter(this, mItems);
		mListView.setAdapter(mAdapter);

		mProgress = (ProgressBar)findViewById(R.id.progress_transfer_file_progress);
		mProgress.setProgress(0);

		if (mItems != null) {
			// The queue is a copy, so taking entries off it leaves mItems whole.
			mItemsToProcess.addAll(mItems);
		}
		// Byte totals are summed only for uploads and downloads, because copy and move progress is
		// counted by entries.
		if (mMode == ConnectSelectDestinationActivity.DEST_UPLOAD) {
			for (FileEntry entry : mItemsToProcess) {
				mTotalBytes += entry.getContentLength();
			}

			if (LocalyticsConstants.isDataSharingOn) {
				Localytics.openSession();
				Localytics.tagScreen("Transfer - Upload");
				Localytics.upload();
			}
		} else if(mMode == ConnectSelectDestinationActivity.DEST_DOWNLOAD){
			for (FileEntry entry : mItemsToProcess) {
				mTotalBytes += entry.getContentLength();
			}

			if (LocalyticsConstants.isDataSharingOn) {
				Localytics.openSession();
				Localytics.tagScreen("Transfer - Download");
				Localytics.upload();
			}
		}

		// Get the list
		FileListTask task = new FileListTask(new IFileListTaskHandler() {

			// A listing failure shows the error dialog only while the window has focus; otherwise
			// nothing happens and the transfer never starts.
			@Override
			public void fileListFailed(final boolean isCurrentDir) {
				ConnectTransferFileTransferActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isWindowFocused) {
							ConnectTransferFileTransferActivity.this.complainTargetListError();
						}
					}
				});
			}

			// The only place that starts the first chain, so no transfer begins until the
			// destination listing is known. The used-name list and skip counter are reset first,
			// so a repeat listing starts clean.
			@Override
			public void fileListSuccessful(final List<FileEntry> entries,
					final boolean isCurrentDir) {
				ConnectTransferFileTransferActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ConnectTransferFileTransferActivity.this.mTargetItems = entries;
						ConnectTransferFileTransferActivity.this.mUsedNames = new ArrayList<String>();
						noOfSkippedItems = 0;
						ConnectTransferFileTransferActivity.this.startTransferAction();
					}
				});
			}

			// Cached listings are ignored; only a fresh listing can start the transfer.
			@Override
			public void fileListCachedEntries(List<FileEntry> entries,
					boolean isCurrentDir) {

			}
		}, mTarget == null ? "" : mTarget.getPath(), true, false);
		// Lists the destination on the device the SDK currently holds.
		task.execute(mWearableSdk.getCurrentDevice());        


	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * If a chain completed while the window lacked focus, its dialog is shown on return. An upload
	 * is checked first, then a download.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (isUploadComplete) {
			complainUploadComplete();
		} else if (isDownloadComplete) {
			complainDownloadComplete();
		}		
	}

	/**
	 * Releases the shared wake lock and clears the screen flag so neither outlives the activity,
	 * whichever way it ends.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mWakelock.isHeld()) {
			mWakelock.release();
		}
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		this.isWindowFocused = hasFocus;
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Replaces any alert already showing under the same tag with a warning naming the drive type.
	 * Dismissing it ends the activity with result code 2, the same code every exit dialog here
	 * uses. executePendingTransactions makes the dialog appear at once.
	 */
	private void complainTargetListError() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction xact = fm.beginTransaction();
		Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			xact.remove(oldFrag);
			xact.addToBackStack(null);
		}

		String message = getResources().getString(R.string.device_transfer_target_error);
		message = message.replace(DEVICE_FORMAT, ConnectUIFactory.getDriveTypeString());
		ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertWarn, message,
				new ConnectAlertDialogFragmentCallback() {
			@Override
			public void onAlertDismissed() {
				ConnectTransferFileTransferActivity.this.setResult(2);
				ConnectTransferFileTransferActivity.this.finish();
			}

		});
		alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}

	/**
	 * Picks the title in priority order: running (by mode, with the batch count), all completed
	 * (by mode and count), then paused, duplicate, failed, and finally "starting". Download mode
	 * falls into the same else-branches as upload, so it shows the upload strings.
	 */
	private void updateActionBar() {
		if (isRunning) {
			String title;
			if (mMode == ConnectSelectDestinationActivity.DEST_COPY) {
				if (mItems.size() == 1) {
					title = getString(R.string.device_copy_title_single);
				} else {
					title = getString(R.string.device_copy_title_plural);
				}

			} else if (mMode == ConnectSelectDestinationActivity.DEST_MOVE) {
				if (mItems.size() == 1) {
					title = getString(R.string.device_move_title_single);
				} else {
					title = getString(R.string.device_move_title_plural);
				}
			} else {
				if (mItems.size() == 1) {
					title = getString(R.string.device_upload_title_single);
				} else {
					title = getString(R.string.device_upload_title_plural);
				}
			}
			// For example, a running copy of 3 entries takes device_copy_title_plural with {count}
			// replaced by "3".
			title = title.replace(COUNT_FORMAT, "" + mItems.size());
			mActionBarButton.setText(title);
		} else if (mCompletedItems != null && mItems != null && (mCompletedItems.size() == mItems.size())) {
			String title;
			if (mMode == ConnectSelectDestinationActivity.DEST_COPY) {
				if (mItems.size() == 1) {
					title = getString(R.string.device_copy_complete_title_single);
				} else {
					title = getString(R.string.device_copy_complete_title_plural);
				}

			} else if (mMode == ConnectSelectDestinationActivity.DEST_MOVE) {
				if (mItems.size() == 1) {
					title = getString(R.string.device_move_complete_title_single);
				} else {
					title = getString(R.string.device_move_complete_title_plural);
				}
			} else {
				if (mItems.size() == 1) {
					title = getString(R.string.device_upload_complete_title_single);
				} else {
					title = getString(R.string.device_upload_complete_title_plural);
				}
			}
			title = title.replace(COUNT_FORMAT, "" + mItems.size());
			mActionBarButton.setText(title);
		} else {
			// Reached when stopped but not finished. Paused entries outrank duplicates, which
			// outrank failures, so the title names only one cause even when several apply.
			if (mPausedItems.size() > 0) {
				if (mMode == ConnectSelectDestinationActivity.DEST_COPY) {
					mActionBarButton.setText(getString(R.string.device_copy_paused_title));

				} else if (mMode == ConnectSelectDestinationActivity.DEST_MOVE) {
					mActionBarButton.setText(getString(R.string.device_move_paused_title));
				} else {
					mActionBarButton.setText(getString(R.string.device_transfer_paused_title));
				}
			} else if (mDuplicateItems.size() > 0){
				if (mDuplicateItems.size() == 1) {
					mActionBarButton.setText(getString(R.string.device_duplicate_title_single));
				} else {
					mActionBarButton.setText(getString(R.string.device_duplicate_title_plural));
				}
			} else if (mFailedItems.size() > 0) {
				if (mFailedItems.size() == 1) {
					mActionBarButton.setText(getString(R.string.device_failed_title_single));
				} else {
					mActionBarButton.setText(getString(R.string.device_failed_title_plural));
				}
			} else {
				mActionBarButton.setText(getString(R.string.device_transfer_starting_title));
			}
		}
	}

	/**
	 * Copy and move count finished entries: 2 of 5 done gives 0.4, shown as 40. Uploads and
	 * downloads use bytes: 30 MB done plus 5 MB of the current entry out of 70 MB gives 0.5, shown
	 * as 50. A zero total makes 0/0, which is NaN and casts to 0.
	 */
	private void updateProgressBar() {

		if(mMode == ConnectSelectDestinationActivity.DEST_MOVE 
				|| mMode == ConnectSelectDestinationActivity.DEST_COPY) {
			int total = mItems.size();
			int done = mCompletedItems.size();
			double percent = (double)done/(double)total;
			int percentInt = (int) (percent * 100);
			mProgress.setProgress(percentInt);
		}else{
			long current = mDoneBytes + mCurrentItemBytes;
			double percent = (double)current/(double)mTotalBytes;
			int percentInt = (int) (percent * 100);
			mProgress.setProgress(percentInt);			
		}


	}

	/**
	 * Rebuilt whenever invalidateOptionsMenu is called after a state change. Refresh appears only
	 * when no chain is running and at least one entry is paused, failed or duplicate.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.wfd_transfer_menu, menu);

		// If not running, then we may show the refresh icon.
		// Only if, however, we have things that are paused/failed/possible duplicates
		MenuItem item = menu.findItem(R.id.menu_transfer_refresh);
		if (isRunning == false && (mPausedItems.size() > 0 || mFailedItems.size() > 0 || mDuplicateItems.size() > 0)) {
			item.setVisible(true);
		} else {
			item.setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// Refresh re-queues every paused, failed and duplicate entry at once.
		case R.id.menu_transfer_refresh:
			onRefreshAll();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Tag and string data transfer event to localytics
	 * @param transferType - Upload or Download
	 * @param fileOrigin - origin location where file is being imported
	 * @param fileDestination - destination location where the file is being exported
	 */
	private void tagLocalyticsTransferEvent(String transferType, String fileOrigin, String fileDestination) {

		// Every started entry adds to exactly one of the four type counters, so their sum is the
		// number of entries started, retries included.
		int totalNoOfFiles = noOfPhotos+noOfVideos+noOfMusic+noOfDocuments;
		// The float literal makes this floating-point division, so fractions survive: 1610612736
		// bytes gives 1.5.
		float totalSizeInGB = totalTransferSize/(1024*1024*1024f);
		// Sizes and counts are sent as bucket labels from LocalyticsConstants, not as raw numbers.
		String transferSizeBucket = LocalyticsConstants.getSizeBucketGB(totalSizeInGB);
		// String for no. of file transferred for each type.
		String totalFilesString = LocalyticsConstants.getNoOfFilesBucket(totalNoOfFiles);
		String noOfPhotosString = LocalyticsConstants.getNoOfFilesBucket(noOfPhotos);
		String noOfVideosString = LocalyticsConstants.getNoOfFilesBucket(noOfVideos);
		String noOfMusicString = LocalyticsConstants.getNoOfFilesBucket(noOfMusic);
		String noOfDocumentsString = LocalyticsConstants.getNoOfFilesBucket(noOfDocuments);

		// Attributes of the transfer summary event
		HashMap<String, String> hashMap = new HashMap<String, String>();

		hashMap.put("Transfer Type", transferType);
		hashMap.put("Total Transfer Size [GB]", transferSizeBucket);
		hashMap.put("# of Files Transferred", totalFilesString);
		hashMap.put("# of Photos Transferred", noOfPhotosString);
		hashMap.put("# of Videos Transferred ", noOfVideosString);
		hashMap.put("# of Music Transferred", noOfMusicString);
		hashMap.put("# of Documents Transferred", noOfDocumentsString);
		hashMap.put("File Origin", fileOrigin);
		hashMap.put("File Destination", fileDestination);

		Localytics.tagEvent("Transfer Summary", hashMap);
	}

	/**
	 * Adds the paused, failed and duplicate entries to the end of the queue, in that order. If a
	 * chain is already running, startTransferAction starts nothing new and the running chain
	 * reaches them in turn.
	 */
	private void onRefreshAll() {
		mItemsToProcess.addAll(mPausedItems);
		mPausedItems.clear();
		mItemsToProcess.addAll(mFailedItems);
		mFailedItems.clear();
		mItemsToProcess.addAll(mDuplicateItems);
		mDuplicateItems.clear();
		ConnectTransferFileTransferActivity.this.startTransferAction();
		this.updateActionBar();
		this.invalidateOptionsMenu();
	}

	/**
	 * Clears isRunning so that callbacks from a task still in flight stop the chain instead of
	 * starting the next entry. Only an upload task is cancelled here. Leaving through back
	 * navigation ends the screen.
	 */
	private void onCancelTransfer() {
		if (mWakelock.isHeld()) {
			mWakelock.release(); 
		}
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.isRunning = false;
		if (mUploadTask != null) {
			mUploadTask.cancel(true);
			mUploadTask = null;
		}
		this.onBackPressed();
	}


	/**
	 * The wake lock and screen flag are applied on every call, but a chain starts only when none
	 * is running. That guard keeps a second task from starting beside the first.
	 */
	private void startTransferAction() {
		if (!mWakelock.isHeld()) {
			mWakelock.acquire();
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (this.isRunning == false) {
			this.isRunning = true;
			this.updateActionBar();
			if (mMode == ConnectSelectDestinationActivity.DEST_COPY) {
				this.copyNextItem();
			} else if (mMode == ConnectSelectDestinationActivity.DEST_MOVE) {
				this.moveNextItem();
			} else if(mMode == ConnectSelectDestinationActivity.DEST_DOWNLOAD){
				this.downloadNextItem();
			}else {
				this.uploadNextItem();
			}
		}
	}

	// Can instantiate once, then check for uniqueness when we accept a file
	private boolean isNameOK(String path) {
		// A name clashes if it equals display name plus extension of any entry in the destination
		// listing. Only then is the run's own reservations checked, so a successful result has
		// also reserved the name.
		if (mTargetItems != null) {
			for (FileEntry entry : mTargetItems) {
				String checkName = entry.getDisplayName() + entry.getExtension();
				if (path.equals(checkName)) {
					return false;
				}
			}
		}
		return isUsedNameOK(path);
	}

	/**
	 * A linear scan over names already handed out in this run. On success the name is added, so a
	 * second request for the same name fails; this is how two queued entries with one name get
	 * different suffixes.
	 */
	private boolean isUsedNameOK(String name) {
		if (mUsedNames == null) {
			mUsedNames = new ArrayList<String>();	
		}
		for (String usedName : mUsedNames) {
			if (usedName.equals(name)) {
				return false;
			}
		}
		mUsedNames.add(name);	// Reserve the name...
		return true;			
	}

	// Can instantiate once, then check for uniqueness when we accept a file for view
	private boolean isNameOKForView(String path) {
		// Checks only the destination listing and reserves nothing. The adapter calls it on every
		// row redraw, and without reservations the same row shows the same name each time.
		if (mTargetItems != null) {
			for (FileEntry entry : mTargetItems) {
				String checkName = entry.getDisplayName() + entry.getExtension();
				if (path.equals(checkName)) {
					return false;
				}
			}
		}
		return true;		
	}

	private boolean isUsedNameOKForView(String name) {
		if (mUsedNames == null) {
			mUsedNames = new ArrayList<String>();	
		}
		for (String usedName : mUsedNames) {
			if (usedName.equals(name)) {
				return false;
			}
		}
		mUsedNames.add(name);	// Reserve the name...
		return true;			
	}

	/**
	 * Scan the filenames in the target, to create a unique filename.
	 * Gallery items are named after their creation date; a numeric suffix
	 * is appended until the name is neither in the target nor already used.
	 */
	private String findSafeTargetName(FileEntry entry) {
		String nameWithExt;

		if (entry.isBackedByGalleryItem()) {
			nameWithExt = defaultFormatter.format(entry.getCreationDate()) + entry.getExtension();
		} else {
			nameWithExt = entry.getDisplayName() + entry.getExtension();
		}
		// The suffix grows until isNameOK accepts a name: for display name N and extension E it
		// tries N+E, then N_1+E, N_2+E and so on. Gallery entries use the formatted creation date
		// in place of N. The accepted name is already reserved when the loop ends.
		int i = 0;
		while (!this.isNameOK(nameWithExt)) {
			// already exists...
			i++;
			if (entry.isBackedByGalleryItem()) {
				nameWithExt = defaultFormatter.format(entry.getCreationDate())  + "_" + i + entry.getExtension();				
			} else {
				nameWithExt = entry.getDisplayName() + "_" + i + entry.getExtension();
			}
		}
		return nameWithExt;
	}

	/**
	 * for views
	 */
	private String findSafeTargetNameForView(FileEntry entry) {
		String nameWithExt;

		if (entry.isBackedByGalleryItem()) {
			nameWithExt = defaultFormatter.format(entry.getCreationDate()) + entry.getExtension();
		} else {
			nameWithExt = entry.getDisplayName() + entry.getExtension();
		}
		int i = 0;
		// Same suffix search as findSafeTargetName, but against the destination listing only, so
		// drawing a row never reserves a name.
		while (!this.isNameOKForView(nameWithExt)) {
			// already exists...
			i++;
			if (entry.isBackedByGalleryItem()) {
				nameWithExt = defaultFormatter.format(entry.getCreationDate())  + "_" + i + entry.getExtension();				
			} else {
				nameWithExt = entry.getDisplayName() + "_" + i + entry.getExtension();
			}
		}
		return nameWithExt;
	}

	/**
	 * Check if the proposed item will replace an existing filename.
	 * @param entry
	 * @return
	 */
	private boolean willCreateDuplicate(FileEntry entry) {
		String nameWithExt;

		// Builds the name the same way as findSafeTargetName but never adds a suffix.
		if (entry.isBackedByGalleryItem()) {
			nameWithExt = defaultFormatter.format(entry.getCreationDate()) + entry.getExtension();
		} else {
			nameWithExt = entry.getDisplayName() + entry.getExtension();
		}

		// The check, here, is only about the target items, not the running queue!
		for (FileEntry checkEntry : mTargetItems) {
			String checkName = checkEntry.getDisplayName() + checkEntry.getExtension();
			if (nameWithExt.equals(checkName)) {
				return true;
			}
		}
		return false;
	}

	private void uploadNextItem() {
		if (this.isRunning == true) {
			// Completion is checked before the queue, so it wins when both lists are done. Paused
			// or failed entries keep the completed count below the batch size, so the chain stops
			// in the next branch instead.
			if (mCompletedItems.size() == mItems.size()) {
				mProgress.setProgress(100);
				isUploadComplete = true;
				updateActionBar();
				if (mWakelock.isHeld()) {
					mWakelock.release(); 
				}
				this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				// Without focus the dialog waits; isUploadComplete lets onResume show it later.
				if (isWindowFocused) {
					complainUploadComplete();
				}
			} else if (mItemsToProcess.size() == 0) {
				// We already started, so clear the flag and update.
				this.isRunning = false;
				// The chain ends here with entries left paused, failed or duplicate; refreshing
				// the menu shows the refresh item.
				this.updateProgressBar();
				this.updateActionBar();
				this.invalidateOptionsMenu();
				// Either paused, failed, or there are duplicates to start...
			} else {
				// Normal handling
				FileEntry item = mItemsToProcess.get(0);
				// Type counters for the Localytics summary, raised as the entry starts, not when
				// it succeeds.
				if (item.isImage()) {
					noOfPhotos++;
				} else if(item.isSupportedVideo()) {
					noOfVideos++;
				} else if(item.isAudio()) {
					noOfMusic++;
				} else {
					noOfDocuments++;
				}
				
				totalTransferSize += item.getContentLength();

				// The entry moves to in-progress before its task starts, so its row shows progress
				// text and the result callbacks find it at the head of that list.
				mItemsToProcess.remove(item);
				mInProgressItems.add(item);
				mAdapter.notifyDataSetChanged();

				// Chosen and reserved before the upload, so later entries in the batch cannot take
				// the same name.
				String name = findSafeTargetName(item);		// Gallery items are named after their creation date

				// Reset so the byte progress does not carry the previous entry's count.
				mCurrentItemBytes = 0;

				mUploadTask = new UploadTask(new IUploadTaskHandler() {

					@Override
					public void uploadFailed(boolean fullStorage, String path) {
						ConnectTransferFileTransferActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (mInProgressItems.size() > 0) {
									// Pull the first in the list
									final FileEntry item = mInProgressItems.get(0);
									mCurrentItemBytes = 0;
									mInProgressItems.remove(item);
									mFailedItems.add(item);
									updateProgressBar();
									updateActionBar();
									mAdapter.notifyDataSetChanged();
									mUploadTask = null;
									uploadNextItem();
								}
							}
						});
					}

					@Override
					public void uploadFailedDiskFull(String path) {
						// A full disk goes through the ordinary failure path; uploadFailed does
						// not use its flag.
						this.uploadFailed(false, path);
					}

					// Reports the running byte count for the current entry. The overall bar is
					// updated, then only the in-progress row is redrawn if it is on screen.
					@Override
					public void uploadUpdate(final long bytes) {

						ConnectTransferFileTransferActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mCurrentItemBytes = bytes;
								updateProgressBar();

								if (mInProgressItems.size() > 0) {
									// Pull the first in the list
									FileEntry item = mInProgressItems.get(0);

									int mFirstPosition = mListView.getFirstVisiblePosition(); 
									int mLastPostion = mListView.getLastVisiblePosition();

									// Searches only the visible positions. getChildAt counts from
									// the first visible row, so position 7 with row 5 at the top
									// is child 2. Calling getView with that existing child rebinds
									// it in place, updating the row's progress text without
									// redrawing the whole list.
									for (int i = mFirstPosition; i <= mLastPostion; i++) {
										if (item == mListView.getItemAtPosition(i)) {
											final View mView = mListView.getChildAt(i - mFirstPosition);
											mListView.getAdapter().getView(i, mView, mListView);
											break;   
										}   
									}
								}
								Log.e("SDIN", "runOnUiThread end");
							}
						});


					}

					@Override
					public void uploadSuccess(String path) {
						ConnectTransferFileTransferActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (mInProgressItems.size() > 0) {
									// Pull the first in the list
									final FileEntry item = mInProgressItems.get(0);

									mDoneBytes += item.getContentLength();
									mInProgressItems.remove(item);
									mCompletedItems.add(item);

									updateProgressBar();
									updateActionBar();
									mAdapter.notifyDataSetChanged();
									mUploadTask = null;
									uploadNextItem();
								}
							}
						});
					}
				}, item.getFullUrl(false, false), 
				mTarget == null ? "/" : mTarget.getPath() + "/", mItemsToProcess.size() == 0, name);
				mUploadTask.execute(mWearableSdk.getCurrentDevice());

			}
		}
	}

	// This completes only when all the items are completed.
	private void complainUploadComplete() {
		// Engagement is always recorded; the detailed summary event is sent only when data sharing
		// is on.
		LocalyticsConstants.engage(this, "upload_completed");
		if (LocalyticsConstants.isDataSharingOn) {
			tagLocalyticsTransferEvent("Upload", "Phone", "Drive");
		}

		FragmentManager fm = getFragmentManager();
		FragmentTransaction xact = fm.beginTransaction();
		Fragment oldFrag = fm.findFragmentByTag(ConnectDownloadDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			xact.remove(oldFrag);
			xact.addToBackStack(null);
		}

		String message;
		String action1;
		String action2;

		// Root and named-folder transfers use different strings. Only the named-folder message has
		// {target} filled with the folder's display name and extension.
		if (mTarget == null) {
			if (mCompletedItems.size() == 1) {
				message = getString(R.string.device_transfer_complete_root_single);
				action1 = getString(R.string.device_download_view_single);
				action2 = getString(R.string.device_transfer_complete_delete_single);
			} else {
				message = getString(R.string.device_transfer_complete_root_plural);
				action1 = getString(R.string.device_download_view_plural);
				action2 =  getString(R.string.device_transfer_complete_delete_plural);
			}

		} else {

			// has a specific target
			if (mCompletedItems.size() == 1) {
				message = getString(R.string.device_transfer_complete_single);
				action1 = getString(R.string.device_download_view_single);
				action2 =getString(R.string.device_transfer_complete_delete_single);
			} else {
				message = getString(R.string.device_transfer_complete_plural);
				action1 = getString(R.string.device_download_view_plural);
				action2 =getString(R.string.device_transfer_complete_delete_plural);
			}
			message = message.replace(TARGET_FORMAT, mTarget.getDisplayName() + mTarget.getExtension());
		}
		message = message.replace(COUNT_FORMAT, "" + mCompletedItems.size());
		message = message.replace(DEVICE_FORMAT, ConnectUIFactory.getDriveTypeString());
		
		ConnectDownloadDialogFragment alert = ConnectDownloadDialogFragment.newInstance(message, action1, action2,
				new ConnectDownloadDialogFragmentCallback() {

			@Override
			public void onAlertDismissed(boolean viewResult, boolean deleteResult) {

				// Delete removes every completed entry's local source: first its media-store
				// record through ConnectUIFactory, then the file. Gallery-backed files are also
				// rescanned by path so the media store sees them gone.
				if (deleteResult) {

					for(FileEntry entry:mCompletedItems){
						File file = new File(entry.getFullUrl(false, false));
						if (entry.isBackedByGalleryItem()) {
							String filepath = file.getAbsolutePath();
							// Delete the file in media store
							ConnectUIFactory.deleteViaContentProvider(getApplicationContext(), filepath);
							// Now delete the actual file
							file.delete();
							// Notify the media scanner that the file has been deleted
							MediaScannerConnection.scanFile(getApplicationContext(), new String[]{filepath}, null, null);
						}
						else{
							// Delete the file in media store
							ConnectUIFactory.deleteViaContentProvider(getApplicationContext(), file.getAbsolutePath());
							// Now delete the actual file
							file.delete();
						}
					}
				}
				// View sets the device browser's starting folder to the upload destination. Either
				// way the activity then finishes with result code 2.
				if (viewResult) {

					if (mTarget == null) {
						ConnectDeviceBrowserFilesFragment.OverrideStartingDir = "/";
					} else {
						ConnectDeviceBrowserFilesFragment.OverrideStartingDir = mTarget.getPath();
					}
				}
				// Finish...
				ConnectTransferFileTransferActivity.this.setResult(2);
				ConnectTransferFileTransferActivity.this.finish();
			}

		});
		alert.show(xact, ConnectDownloadDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}

	private void downloadNextItem() {
		if (this.isRunning == true) {
			// Same completion test as uploads. Here the wake lock and screen flag are cleared
			// before the title is updated.
			if (mCompletedItems.size() == mItems.size()) {
				mProgress.setProgress(100);
				isDownloadComplete = true;
				
				if (mWakelock.isHeld()) {
					mWakelock.release(); 
				}
				this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
				updateActionBar();
				if (isWindowFocused) {
					complainDownloadComplete();
				}
			} else if (mItemsToProcess.size() == 0) {
				// We already started, so clear the flag and update.
				this.isRunning = false;
				this.updateProgressBar();
				this.updateActionBar();
				this.invalidateOptionsMenu();
				// Either paused, failed, or there are duplicates to start...
			} else {
				// Normal handling
				FileEntry item = mItemsToProcess.get(0);
				mItemsToProcess.remove(item);
				mInProgressItems.add(item);
				mAdapter.notifyDataSetChanged();

				// Downloads keep the remote name; clashes are checked against local files below,
				// not against the destination listing.
				String itemName = item.getDisplayName() + item.getExtension();				
				mCurrentItemBytes = 0;
				/* preparing the path relative to download folder*/
				String filePath = ConnectUIFactory.getDownloadsDirectory().getAbsolutePath();
				if(!filePath.endsWith("/")){
					filePath += "/";
				}
				FileEntry parentEntry = new FileEntry();
				parentEntry.setFullUrl("__LOCAL__", filePath, false, true);
				String parentPath = parentEntry.getPath();
				if(!parentPath.endsWith("/")){
					parentPath += "/";
				}

				// Update counts for localytics
				if(item.isImage()) {
					parentPath += getString(R.string.downloads_folder_photos) + "/";
					noOfPhotos++;
				} else if(item.isSupportedVideo()) {
					parentPath += getString(R.string.downloads_folder_videos) + "/";
					noOfVideos++;
				} else if(item.isAudio()) {
					parentPath += getString(R.string.downloads_folder_music) + "/";
					noOfMusic++;
				} else {
					noOfDocuments++;
				}

				// Update total file size localytics
				totalTransferSize += item.getContentLength();

				Log.e("SDIN", "item getContentType = " + item.getContentType());

				File downloadFolder = new File(parentPath);
				// Creates the type subfolder on first use so the download has somewhere to write.
				if(!downloadFolder.exists()) {
					downloadFolder.mkdirs();
				}
				String fileName = itemName;
				itemName = parentPath + itemName;

				File file = new File(itemName);
				// An existing local file pauses the chain until the user answers the file-exists
				// dialog; otherwise the download starts straight away.
				if(file.exists()) {
					complainFileExists(parentPath,fileName,item);
				}else {
					downloadFile(itemName,item);
				}
			}
		}
	}

	/**
	 * Starts one download to the local path itemName. The remote URL, remote path, last-modified
	 * time and length come from the entry. The callbacks advance the chain the same way the upload
	 * callbacks do.
	 */
	private void downloadFile(String itemName , FileEntry item) {
		/* 
		 * Download file to downloads directory. 
		 */
		mDownloadTask = new DownloadTask(new IDownloadTaskHandler() {

			@Override
			public void downloadSuccess(final String absolutePath) {
				// The media-scan broadcast lets gallery and music apps pick up the new file. It is
				// sent from the callback thread before the UI work is posted.
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(absolutePath))));
				ConnectTransferFileTransferActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mInProgressItems.size() > 0) {
							// Pull the first in the list
							final FileEntry item = mInProgressItems.get(0);

							mDoneBytes += item.getContentLength();
							mInProgressItems.remove(item);
							mCompletedItems.add(item);

							updateProgressBar();
							updateActionBar();
							mAdapter.notifyDataSetChanged();
							mDownloadTask = null;
							// Registers the new file with the SDK's local file manager before the
							// chain moves on.
							mWearableSdk.getLocalFileManager().addNewLocalFile(new File(absolutePath));
							downloadNextItem();	
						}
					}
				});
			}

			@Override
			public void downloadFailed(String path) {
				ConnectTransferFileTransferActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mInProgressItems.size() > 0) {
							// Pull the first in the list
							final FileEntry item = mInProgressItems.get(0);
							mCurrentItemBytes = 0;
							mInProgressItems.remove(item);
							mFailedItems.add(item);
							updateProgressBar();
							updateActionBar();
							mAdapter.notifyDataSetChanged();
							mDownloadTask = null;
							downloadNextItem();
						}
					}
				});
			}

			@Override
			public void downloadUpdate(final long bytes) {
				ConnectTransferFileTransferActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mCurrentItemBytes = bytes;
						updateProgressBar();

						if (mInProgressItems.size() > 0) {
							// Pull the first in the list
							FileEntry item = mInProgressItems.get(0);

							int mFirstPosition = mListView.getFirstVisiblePosition(); 
							int mLastPostion = mListView.getLastVisiblePosition();

							for (int i = mFirstPosition; i <= mLastPostion; i++) {
								if (item == mListView.getItemAtPosition(i)) {
									final View mView = mListView.getChildAt(i - mFirstPosition);
									mListView.getAdapter().getView(i, mView, mListView);
									break;
								}
							}
						}
					}
				});
			}
		}, itemName, item.getFullUrl(false, true), item.getPath(),
		item.getLastModifiedDate().getTime(), item.getContentLength());
		mDownloadTask.execute(mWearableSdk.getCurrentDevice());
	}

	/**
	 * Asks what to do when the download's local path already exists. Each of the three answers
	 * either starts a download or files the entry as done, so the chain continues after any
	 * choice.
	 */
	private void complainFileExists(final String parentPath, final String fileName, final FileEntry item) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction xact = fm.beginTransaction();
		Fragment oldFrag = fm.findFragmentByTag(ConnectDownloadDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			xact.remove(oldFrag);
			xact.addToBackStack(null);
		}
		ConnectFileExistsDialogFragment alert = ConnectFileExistsDialogFragment.newInstance(fileName,
				new ConnectFileExistsDialogFragmentCallback() {

			/*
			 * Replace existing file
			 */
			@Override
			public void onReplace() {
				// Downloads to the same path as the existing file.
				downloadFile(String.format("%s%s", parentPath, fileName),item);
			}

			/*
			 * Keep both files
			 */
			@Override
			public void onKeepBoth() {
				// Splits at the last dot: for "clip.mp4" the base is parentPath + "clip" and the
				// extension ".mp4"; a name without a dot keeps all of it as the base and uses an
				// empty extension.
				int dot = fileName.lastIndexOf(".");
				final String ext = dot >= 0 ? fileName.substring(dot) : "";
				String tempFileName = String.format("%s%s", parentPath, dot >= 0 ? fileName.substring(0, dot) : fileName);
				tempFileName = getNextFileName(tempFileName,ext);
				downloadFile(tempFileName,item);
			}

			/*
			 * Skip download of existing file
			 */
			@Override
			public void onSkip() {
				if (mWakelock.isHeld()) {
					mWakelock.release(); 
				}
				ConnectTransferFileTransferActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				ConnectTransferFileTransferActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mInProgressItems.size() > 0) {
							// Pull the first in the list
							final FileEntry item = mInProgressItems.get(0);
							mCurrentItemBytes = 0;
							mInProgressItems.remove(item);
							mCompletedItems.add(item);
							noOfSkippedItems++;
							updateProgressBar();
							isWindowFocused = true;
							updateActionBar();
							mAdapter.notifyDataSetChanged();
							mDownloadTask = null;
							downloadNextItem();
						}
					}
				});
			}
		});
		alert.show(xact, ConnectFileExistsDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}

	/**
	 * Start index for "keep both" names. It is never reset, so once a clash raises it, later calls
	 * in the same activity start probing from the raised value.
	 */
	int copyIndex = 1;

	/*
	 * get next available file name
	 */
	private String getNextFileName(String tempFileName,String ext) {
		String tempFileName2;
		File file2 = new File(String.format("%s(%d)%s", tempFileName,copyIndex,ext));

		if(file2.exists()){
			copyIndex++;
			tempFileName2 = getNextFileName(tempFileName,ext);
		}else{
			tempFileName2 = String.format("%s(%d)%s", tempFileName,copyIndex,ext);
		}
		return tempFileName2;
	}

	// This completes only when all the items are completed.
	private void complainDownloadComplete() {
		LocalyticsConstants.engage(this, "download_completed");

		if (LocalyticsConstants.isDataSharingOn) {
			tagLocalyticsTransferEvent("Download","Drive","Phone");
		}

		FragmentManager fm = getFragmentManager();
		FragmentTransaction xact = fm.beginTransaction();
		Fragment oldFrag = fm.findFragmentByTag(ConnectDownloadDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			xact.remove(oldFrag);
			xact.addToBackStack(null);
		}

		String message;
		String action1;
		String action2;

		if (mTarget == null) {
			if (mCompletedItems.size() == 1) {
				message = getString(R.string.device_download_complete_single);
				action1  = getString(R.string.device_download_view_single);
				action2 = getString(R.string.device_transfer_complete_delete_single);
			} else {
				message = getString(R.string.device_download_complete_plural);
				action1 = getString(R.string.device_download_view_plural);
				action2 =  getString(R.string.device_transfer_complete_delete_plural);
			}
		} else {
			if (mCompletedItems.size() == 1) {
				message = getString(R.string.device_download_complete_single);
				action1 =  getString(R.string.device_download_view_single);
				action2 = getString(R.string.device_transfer_complete_delete_single);
			} else {
				message = getString(R.string.device_download_complete_plural);
				action1 = getString(R.string.device_download_view_plural);
				action2 =  getString(R.string.device_transfer_complete_delete_plural);
			}
			message = message.replace(TARGET_FORMAT, mTarget.getDisplayName() + mTarget.getExtension());
		}
		
		// When every completed entry was skipped, a skip message replaces the count message: 3
		// completed with 3 skipped gives the all-skipped text, while 3 completed with 1 skipped
		// gives the normal message with {count} set to 3.
		if(noOfSkippedItems == mCompletedItems.size()) {
			if(noOfSkippedItems == 1) {
				message = getString(R.string.device_download_single_skipped);
			} else {
				message = getString(R.string.device_download_all_skipped);
			}			
		} else {
			message = message.replace(COUNT_FORMAT, "" + mCompletedItems.size());
			message = message.replace(DEVICE_FORMAT, ConnectUIFactory.getDriveTypeString());
		}
		
		ConnectDownloadDialogFragment alert = ConnectDownloadDialogFragment.newInstance(message, action1, null,
				new ConnectDownloadDialogFragmentCallback() {

			@Override
			public void onAlertDismissed(boolean action1, boolean flag) {
				// View opens the My Downloads screen; either way this activity then finishes with
				// result code 2.
				if (action1) {

					// Go to the Downloads activity...
					Intent launchMyDownloadsIntent = new Intent(ConnectTransferFileTransferActivity.this, ConnectMyDownloadsActivity.class);
					startActivity(launchMyDownloadsIntent);
				}
				// Finish...
				ConnectTransferFileTransferActivity.this.setResult(2);
				ConnectTransferFileTransferActivity.this.finish();
			}

		});
		alert.show(xact, ConnectDownloadDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}


	private void moveNextItem() {
		if (this.isRunning == true) {
			// Completion shows the dialog at once, whatever the window focus.
			if (mCompletedItems.size() == mItems.size()) {
				// We are done!
				mProgress.setProgress(100);
				this.updateActionBar();
				this.complainMoveComplete();
			} else if (mItemsToProcess.size() == 0) {
				// We already started, so clear the flag and update.
				this.isRunning = false;
				this.updateProgressBar();
				this.updateActionBar();
				this.invalidateOptionsMenu();
				// Either paused, failed, or there are duplicates to start...
			} else {
				// Normal handling
				FileEntry item = mItemsToProcess.get(0);
				mItemsToProcess.remove(item);
				mInProgressItems.add(item);
				mAdapter.notifyDataSetChanged();

				// Check for duplicate... and avoid for moves.
				if (this.willCreateDuplicate(item)) {
					mInProgressItems.remove(item);
					mDuplicateItems.add(item);
					mAdapter.notifyDataSetChanged();
					this.moveNextItem();
				} else {
					// No duplicate, send the MoveRenameTask
					MoveRenameTask task = new MoveRenameTask(new IMoveRenameTaskHandler() {

						// Unlike the upload and download callbacks, this one removes the exact
						// entry the task returns instead of the list head.
						@Override
						public void moveRenameSuccessful(final FileEntry item, boolean isMove) {
							ConnectTransferFileTransferActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ConnectTransferFileTransferActivity.this.mInProgressItems.remove(item);
									ConnectTransferFileTransferActivity.this.mCompletedItems.add(item);
									ConnectTransferFileTransferActivity.this.updateProgressBar();
									ConnectTransferFileTransferActivity.this.mAdapter.notifyDataSetChanged();
									ConnectTransferFileTransferActivity.this.moveNextItem();
								}
							});

						}

						@Override
						public void moveRenameFailed(boolean fullStorage, final FileEntry item, boolean isMove) {
							ConnectTransferFileTransferActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ConnectTransferFileTransferActivity.this.mInProgressItems.remove(item);
									ConnectTransferFileTransferActivity.this.mFailedItems.add(item);
									ConnectTransferFileTransferActivity.this.mAdapter.notifyDataSetChanged();
									ConnectTransferFileTransferActivity.this.moveNextItem();
								}
							});

						}			

					}, item, mTarget == null ? "/" : mTarget.getPath() + "/", true);
					task.execute(mWearableSdk.getCurrentDevice());
				}
			}

		}
	}

	/**
	 * Builds the move summary with the count and drive type. View makes the device browser open at
	 * the destination; either way the activity finishes with result code 2.
	 */
	private void complainMoveComplete() {

		FragmentManager fm = getFragmentManager();
		FragmentTransaction xact = fm.beginTransaction();
		Fragment oldFrag = fm.findFragmentByTag(ConnectDownloadDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			xact.remove(oldFrag);
			xact.addToBackStack(null);
		}

		String message;
		String action1;

		if (mCompletedItems.size() == 1) {
			message = getString(R.string.device_move_complete_single);
			action1  = getString(R.string.device_download_view_single);
		} else {
			message = getString(R.string.device_move_complete_plural);
			action1 = getString(R.string.device_download_view_plural);
		}

		message = message.replace(COUNT_FORMAT, "" + mCompletedItems.size());
		message = message.replace(DEVICE_FORMAT, ConnectUIFactory.getDriveTypeString());
		
		ConnectDownloadDialogFragment alert = ConnectDownloadDialogFragment.newInstance(message, action1, null,
				new ConnectDownloadDialogFragmentCallback() {

			@Override
			public void onAlertDismissed(boolean action1, boolean flag) {
				if (action1) {
					if (mTarget == null) {
						ConnectDeviceBrowserFilesFragment.OverrideStartingDir = "/";
					} else {
						ConnectDeviceBrowserFilesFragment.OverrideStartingDir = mTarget.getPath();
					}
				}
				// Finish...
				ConnectTransferFileTransferActivity.this.setResult(2);
				ConnectTransferFileTransferActivity.this.finish();
			}

		});
		alert.show(xact, ConnectDownloadDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}

	private void copyNextItem() {

		if (this.isRunning == true) {
			// Same three-way structure as moveNextItem: completion, queue run dry, or take the
			// head entry.
			if (mCompletedItems.size() == mItems.size()) {
				// We are done!
				mProgress.setProgress(100);
				this.updateActionBar();
				this.complainCopyComplete();
			} else if (mItemsToProcess.size() == 0) {
				// We already started, so clear the flag and update.
				this.isRunning = false;
				this.updateProgressBar();
				this.updateActionBar();
				this.invalidateOptionsMenu();
				// Either paused, failed, or there are duplicates to start...
			} else {
				// Normal handling
				FileEntry item = mItemsToProcess.get(0);
				mItemsToProcess.remove(item);
				mInProgressItems.add(item);
				mAdapter.notifyDataSetChanged();

				// Check for duplicate... and avoid for copies.
				if (this.willCreateDuplicate(item)) {
					mInProgressItems.remove(item);
					mDuplicateItems.add(item);
					mAdapter.notifyDataSetChanged();
					this.copyNextItem();
				} else {
					// No duplicate, send the CopyTask
					CopyTask task = new CopyTask(new ICopyTaskHandler() {

						@Override
						public void copySuccessful(final FileEntry item) {
							ConnectTransferFileTransferActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ConnectTransferFileTransferActivity.this.mInProgressItems.remove(item);
									ConnectTransferFileTransferActivity.this.mCompletedItems.add(item);
									ConnectTransferFileTransferActivity.this.updateProgressBar();
									ConnectTransferFileTransferActivity.this.mAdapter.notifyDataSetChanged();
									ConnectTransferFileTransferActivity.this.copyNextItem();
								}
							});

						}

						@Override
						public void copyFailed(boolean cardError, final FileEntry item) {
							ConnectTransferFileTransferActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ConnectTransferFileTransferActivity.this.mInProgressItems.remove(item);
									ConnectTransferFileTransferActivity.this.mFailedItems.add(item);
									ConnectTransferFileTransferActivity.this.mAdapter.notifyDataSetChanged();
									ConnectTransferFileTransferActivity.this.copyNextItem();
								}
							});
						}

					}, item, mTarget == null ? "/" : mTarget.getPath() + "/");
					task.execute(mWearableSdk.getCurrentDevice());
				}
			}

		}
	}

	/**
	 * Copy counterpart of complainMoveComplete, with the same view behaviour and result code.
	 */
	private void complainCopyComplete() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction xact = fm.beginTransaction();
		Fragment oldFrag = fm.findFragmentByTag(ConnectDownloadDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			xact.remove(oldFrag);
			xact.addToBackStack(null);
		}
		String message;
		String action1;

		if (mCompletedItems.size() == 1) {
			message = getString(R.string.device_copy_complete_single);
			action1 = getString(R.string.device_download_view_single);
		} else {
			message = getString(R.string.device_copy_complete_plural);
			action1 = getString(R.string.device_download_view_plural);
		}
		message = message.replace(COUNT_FORMAT, "" + mCompletedItems.size());
		message = message.replace(DEVICE_FORMAT, ConnectUIFactory.getDriveTypeString());
		
		ConnectDownloadDialogFragment alert = ConnectDownloadDialogFragment.newInstance(message, action1, null,
				new ConnectDownloadDialogFragmentCallback() {

			@Override
			public void onAlertDismissed(boolean action1, boolean flag) {
				if (action1) {
					if (mTarget == null) {
						ConnectDeviceBrowserFilesFragment.OverrideStartingDir = "/";
					} else {
						ConnectDeviceBrowserFilesFragment.OverrideStartingDir = mTarget.getPath();
					}
				}
				// Finish...
				ConnectTransferFileTransferActivity.this.setResult(2);
				ConnectTransferFileTransferActivity.this.finish();
			}

		});
		alert.show(xact, ConnectDownloadDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}

	/**
	 * Row views cached in the row's tag, plus the entry the row shows right now. The click
	 * listener reads that entry at click time, so a recycled row acts on its current entry.
	 */
	private static class ViewHolder {
		ImageView fileTypeImage;
		TextView fileName;
		TextView failedText;
		ImageButton actionButton;
		FileEntry entry;
	}

	// For photos...
	public Bitmap getThumbnail(String filePath) {
		Log.e("SDIN", "getThumbnail");
		ContentResolver cr = getContentResolver();
		String[] projection = new String[] { ImageColumns._ID };
		Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				projection, ImageColumns.DATA + "=?", new String[] { filePath },
				null);
		Bitmap bitmap = null;
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));

			// Only the ID is needed, so the cursor is closed before the thumbnail is fetched.
			cursor.close();
			cursor = null;
			// MINI_KIND: 512 x 384
			// MICRO_KIND: 96 x 96
			bitmap = Thumbnails.getThumbnail(cr, id, Thumbnails.MINI_KIND, null);

			ExifInterface exif = null;
			try {
				exif = new ExifInterface(filePath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			int rotate = 0;
			// The cases fall through on purpose: ROTATE_270 adds 90 three times (270), ROTATE_180
			// twice (180), ROTATE_90 once. Any other orientation leaves 0, and the bitmap is kept
			// as it is.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate += 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate += 90;
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate += 90;
			}

			if (rotate != 0) {
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();

				// Setting pre rotate
				Matrix mtx = new Matrix();
				// The rotation is applied while copying the whole bitmap; the final true asks for
				// filtering, so a rotated image is smoothed.
				mtx.postRotate(rotate);
				// Rotating Bitmap
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
			}
		} else {
			cursor.close();
			cursor = null;
			bitmap = null;
		}

		return bitmap;
	}


	/**
	 * Builds a local FileEntry from a path so its type can be tested. java.io.File gives no
	 * creation time, so the last-modified time stands in for both dates.
	 */
	public FileEntry toFileEntry(String path) {
		File file = new File(path);
		String pathUrl = file.getAbsolutePath();
		FileEntry fileEntry = new FileEntry();
		fileEntry.setFullUrl("__LOCAL__", pathUrl, false, true);
		fileEntry.setLastModifiedDate(file.lastModified());
		fileEntry.setCreationDate(file.lastModified());
		fileEntry.setContentLength(file.length());

		String mime = getMimeType(pathUrl);
		fileEntry.setContentType(mime);
		return fileEntry;
	}

	/**
	 * Looks up the MIME type from the lowercased extension. m4a gets "audio/m4a" only when the
	 * platform map has no entry, while m4v is always mapped to "video/mp4", so "Clip.M4V" yields
	 * video/mp4.
	 */
	private String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (null != extension) {
			// This force to lowercase just makes display prettier 
			// since all our types are lowercase...
			extension = extension.toLowerCase(Locale.US);
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
			if (type == null)  {
				if (extension.equals("m4a")) {
					type = "audio/m4a";
				}
			}
			if (extension.equals("m4v")) {
				type = "video/mp4";
			}
		}
		return type;
	}

	/**
	 * Decodes the cover art embedded in an audio file at the given URI; returns null when the file
	 * has none.
	 */
	public Bitmap getMusicThumb(Uri uri) {


		MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
		byte[] rawArt;
		Bitmap art = null;
		BitmapFactory.Options bfo=new BitmapFactory.Options();

		mediaMetadataRetriever.setDataSource(getApplicationContext(), uri);
		rawArt = mediaMetadataRetriever.getEmbeddedPicture();
		if (null != rawArt) {
			art = BitmapFactory.decodeByteArray(rawArt, 0, rawArt.length, bfo);
		}
		return  art;	}


	/**
	 * Draws one row per batch entry. Each row's status text and action button are chosen from the
	 * activity's state lists, and a tap on the button goes to handleItemClick.
	 */
	private class TransferFileListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<FileEntry> mItems;
		private Context mContext;

		private TransferFileListAdapter(Context context, ArrayList<FileEntry> items) {
			super();
			mContext = context;
			if (items == null) {
				mItems = new ArrayList<FileEntry>();
			}
			// mItems ends up as the list passed in, even when that is null; getCount then reports
			// zero rows.
			mItems = items;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mItems != null ? mItems.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Not needed...
			return 0;
		}

		private class CellOnClickListener implements View.OnClickListener {

			private ViewHolder holder = null;

			public CellOnClickListener(ViewHolder holder) {
				this.holder = holder;
			}

			@Override
			public void onClick(View view) {
				handleItemClick(holder.entry);	
			}
		}

		/**
		 * Built once per adapter on first need, with MyRequestHandler added, so every thumbnail
		 * request in the upload list goes through that handler.
		 */
		private Picasso picasso;
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.wfd_tranfer_list_cell, parent, false);

				viewHolder.fileName = (TextView) convertView.findViewById(R.id.txt_transfer_file_list_cell_file_name);
				viewHolder.fileName.setTypeface(ConnectUIFactory.getRegularTypeface());
				viewHolder.failedText = (TextView) convertView.findViewById(R.id.txt_transfer_file_list_cell_failed_text);
				viewHolder.failedText.setTypeface(ConnectUIFactory.getRegularTypeface());
				viewHolder.fileTypeImage = (ImageView) convertView.findViewById(R.id.img_transfer_file_list_cell_file_type);
				viewHolder.actionButton = (ImageButton) convertView.findViewById(R.id.btn_transfer_file_list_cell_action_btn);
				viewHolder.actionButton.setOnClickListener(new CellOnClickListener(viewHolder));
				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			FileEntry entry = (FileEntry) getItem(position);
			viewHolder.entry = entry;

			// Folders show the folder icon. Upload rows load thumbnails of local media through
			// Picasso at 200x200. Other modes ask the device entry for a 192x192 centre-cropped
			// thumbnail and fall back to the type icon when none is returned.
			if (entry.isDirectory()) {
				viewHolder.fileName.setText(ConnectTransferFileTransferActivity.this.findSafeTargetNameForView(entry));
				viewHolder.fileTypeImage.setPaddingRelative(0, 0, 0, 0);
				viewHolder.fileTypeImage.setImageResource(R.drawable.wfd_folder_list);
				viewHolder.fileTypeImage.setScaleType(ScaleType.CENTER);
			} else if (mMode == ConnectSelectDestinationActivity.DEST_UPLOAD) {
				viewHolder.fileName.setText(ConnectTransferFileTransferActivity.this.findSafeTargetNameForView(entry));
				if(entry.isImage() || entry.isSupportedVideo() || entry.isAudio()) {
					if(picasso == null) {
						picasso = new Picasso.Builder(mContext).addRequestHandler(new MyRequestHandler()).build();
					}
					if(entry.isAudio()) {
						picasso.load(entry.getPath())
						.placeholder(R.drawable.wxd_music_icon_padding)
						.resize(200, 200)
						.centerCrop()
						.into(viewHolder.fileTypeImage);
					} else {
						picasso.load(entry.getPath()).resize(200, 200).centerCrop().into(viewHolder.fileTypeImage);
					}
				} else {
					viewHolder.fileTypeImage.setScaleType(ScaleType.FIT_CENTER);
					// Type icons are padded by 50 on each side and fitted, so the small icon sits
					// centred in the thumbnail frame.
					viewHolder.fileTypeImage.setPaddingRelative(50, 50, 50, 50);
					viewHolder.fileTypeImage.setImageResource(ConnectUIFactory.getResourceForFileType(entry));
				}
			} else {
				viewHolder.fileName.setText(ConnectTransferFileTransferActivity.this.findSafeTargetNameForView(entry));
				Bitmap thumbnail = entry.getThumbnail(192, 192, ThumbnailScaleType.TST_CenterCrop);
				if (null == thumbnail) {
					viewHolder.fileTypeImage.setScaleType(ScaleType.FIT_CENTER);
					viewHolder.fileTypeImage.setPaddingRelative(50, 50, 50, 50);
					viewHolder.fileTypeImage.setImageResource(ConnectUIFactory.getResourceForFileType(entry));

				} else {
					viewHolder.fileTypeImage.setScaleType(ScaleType.CENTER_CROP);
					viewHolder.fileTypeImage.setPaddingRelative(0, 0, 0, 0);
					viewHolder.fileTypeImage.setImageBitmap(thumbnail);
				}
				viewHolder.fileTypeImage.setVisibility(View.VISIBLE);
			}

			// Now see if we failed...
			if (mFailedItems.contains(entry)) {
				viewHolder.failedText.setTextColor(getResources().getColor(R.color.wfd_file_list_failed_text));
				viewHolder.failedText.setText(getString(R.string.device_upload_failed));
				viewHolder.failedText.setVisibility(View.VISIBLE);
				viewHolder.actionButton.setImageResource(R.drawable.wfd_refresh_icon);
				viewHolder.actionButton.setVisibility(View.VISIBLE);
			} else if (mDuplicateItems.contains(entry)) {
				viewHolder.failedText.setTextColor(getResources().getColor(R.color.wfd_file_list_failed_text));
				viewHolder.failedText.setText(getString(R.string.device_move_duplicate));
				viewHolder.failedText.setVisibility(View.VISIBLE);
				viewHolder.actionButton.setImageResource(R.drawable.wfd_refresh_icon);
				viewHolder.actionButton.setVisibility(View.VISIBLE);
			} else if (mCompletedItems.contains(entry)) {
				viewHolder.failedText.setVisibility(View.INVISIBLE);
				viewHolder.actionButton.setImageResource(R.drawable.wfd_completex_icon);
				viewHolder.actionButton.setVisibility(View.VISIBLE);
			} else if (mInProgressItems.contains(entry)) {
				String text = createProgressText(entry);
				viewHolder.failedText.setTextColor(getResources().getColor(R.color.wfd_setting_light_text));
				viewHolder.failedText.setText(text);
				viewHolder.failedText.setVisibility(View.VISIBLE);
				// Only uploads offer a pause button while running; other modes hide the button
				// during progress.
				if (mMode == ConnectSelectDestinationActivity.DEST_UPLOAD) {
					viewHolder.actionButton.setImageResource(R.drawable.wfd_pause_icon);
					viewHolder.actionButton.setVisibility(View.VISIBLE);
				} else {
					viewHolder.actionButton.setVisibility(View.INVISIBLE);
				}
			} else if (mPausedItems.contains(entry)) {
				viewHolder.failedText.setVisibility(View.INVISIBLE);
				viewHolder.actionButton.setImageResource(R.drawable.wfd_refresh_icon);
				viewHolder.actionButton.setVisibility(View.VISIBLE);
			} else {
				viewHolder.failedText.setTextColor(getResources().getColor(R.color.wfd_setting_light_text));
				viewHolder.failedText.setText(getString(R.string.device_transfer_waiting));
				viewHolder.failedText.setVisibility(View.VISIBLE);
				viewHolder.actionButton.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

		/**
		 * Copy and move show fixed text. Upload and download fill {part} with the current byte
		 * count and {total} with the entry's length, each formatted by WearableSDK.formatSizeMB.
		 */
		private String createProgressText(FileEntry entry) {
			String text;
			if (mMode == ConnectSelectDestinationActivity.DEST_COPY) {
				text = getString(R.string.device_copy_cell);
			} else if (mMode == ConnectSelectDestinationActivity.DEST_MOVE) {
				text = getString(R.string.device_move_cell);
			} else {
				text = getString(R.string.device_upload_cell);

				String part = WearableSDK.formatSizeMB(mCurrentItemBytes, false);
				text = text.replace(PART_FORMAT, part);
				String total = WearableSDK.formatSizeMB(entry.getContentLength(), true);
				text = text.replace(TOTAL_FORMAT, total);
			}
			return text;
		}

		/**
		 * A tap on an in-progress row pauses it: the entry moves to paused, an upload task is
		 * cancelled, and the chain is stopped. A tap on a failed, duplicate or paused row puts it
		 * back at the end of the queue and starts a chain if none is running. Tapping a completed
		 * row changes nothing but the menu.
		 */
		private void handleItemClick(FileEntry entry) {
			// If my item is in THIS list, then it must be running, so this click means pause...
			if (mInProgressItems.contains(entry)) {
				mInProgressItems.remove(entry);
				mPausedItems.add(entry);		
				mCurrentItemBytes = 0;
				if (mUploadTask != null) {
					mUploadTask.cancel(true);
					mUploadTask = null;
				}
				ConnectTransferFileTransferActivity.this.isRunning = false;
				notifyDataSetChanged();
				ConnectTransferFileTransferActivity.this.updateActionBar();
				updateProgressBar();
			} else if (mFailedItems.contains(entry)) {
				// Yes, so add to the running task list and start!
				mFailedItems.remove(entry);
				mItemsToProcess.add(entry);
				this.notifyDataSetChanged();
				ConnectTransferFileTransferActivity.this.startTransferAction();
			} else if (mDuplicateItems.contains(entry)) {
				// Yes, so add to the running task list and start!
				mDuplicateItems.remove(entry);
				mItemsToProcess.add(entry);
				this.notifyDataSetChanged();
				ConnectTransferFileTransferActivity.this.startTransferAction();
			} else if (mPausedItems.contains(entry)) {
				// Yes, so add to the running task list and start!
				mPausedItems.remove(entry);
				mItemsToProcess.add(entry);
				this.notifyDataSetChanged();
				ConnectTransferFileTransferActivity.this.startTransferAction();
			}
			// Runs for every tap so the refresh item follows the new state.
			ConnectTransferFileTransferActivity.this.invalidateOptionsMenu();
		}

	}
	/**
	 * Serves thumbnails to the adapter's Picasso instance. canHandleRequest accepts every request,
	 * and load picks image, video or audio thumbnail code by the file's MIME type.
	 */
	public class MyRequestHandler extends RequestHandler {
		private static final String PONY_SCHEME = "pony";

		@Override
		public boolean canHandleRequest(Request data) {
			return true;
		}

		@Override
		public Result load(Request data, int networkPolicy) {
			String absolutePath = (""+ data.uri).replace("file://", "");
			FileEntry entry = toFileEntry(absolutePath);
			Bitmap bitmap = null;
			if(entry.isImage()) {
				bitmap = getThumbnail(absolutePath);
			} else if(entry.isSupportedVideo()) {
				bitmap = ThumbnailUtils.createVideoThumbnail(absolutePath, MediaStore.Images.Thumbnails.MINI_KIND);
			} else if(entry.isAudio()) {
				bitmap = getMusicThumb(data.uri);
			}

			// The result may hold a null bitmap when the type matches none of the three kinds or
			// no thumbnail could be made.
			return new Result(bitmap, Picasso.LoadedFrom.DISK);
		}


	}
}
