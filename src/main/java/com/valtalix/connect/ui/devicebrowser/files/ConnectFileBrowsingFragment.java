/*
 * Shows the entries of one folder, either on the connected device or in the local downloads
 * directory, in a sticky-header grid or list backed by FilesAdapter, and runs file actions on the
 * checked entries. onCreate fixes the base directory from the arguments or a default, onCreateView
 * builds the grid and adapter, and getFileList then fills it, either by a local scan or through an
 * asynchronous FileListTask. Checking entries opens a multi-choice action mode handled by
 * SelectionActionModeCallback, which shows menu actions according to what is checked and drives
 * download, upload, copy, move, rename, delete, open and share. Multi-step operations share
 * itemsLeftToProcess, the progress counters and taskCancelled, which each operation resets before
 * it starts, and task callbacks post their results back to the UI thread.
 */
package com.valtalix.connect.ui.devicebrowser.files;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import com.lorberia.sdk.impl.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtalix.connect.AbstractConnectActivity;
import com.valtalix.connect.AbstractConnectNavDrawerActivity;
import com.valtalix.connect.ConnectFileProvider;
import com.valtalix.connect.R;
import com.valtalix.connect.data.type.ConnectDeviceBrowserLayoutMode;
import com.valtalix.connect.localytics.LocalyticsConstants;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.Rotate3dAnimation;
import com.valtalix.connect.ui.devicebrowser.ConnectDeviceBrowserActivity;
import com.valtalix.connect.ui.devicebrowser.photos.PhotoSortOptions;
import com.valtalix.connect.ui.devicebrowser.transfer.ConnectTransferFileTransferActivity;
import com.valtalix.connect.ui.settings.downloads.AbstractFileSystemBrowsingFragment;
import com.valtalix.connect.ui.settings.downloads.ConnectMyDownloadsActivity;
import com.valtalix.connect.ui.settings.downloads.ConnectSelectDestinationActivity;
import com.valtalix.connect.ui.widget.ConnectAlertDialogFragment;
import com.valtalix.connect.ui.widget.ConnectAlertDialogTypes;
import com.valtalix.connect.ui.widget.ConnectDownloadDialogFragment;
import com.valtalix.connect.ui.widget.ConnectProgressDialogFragment;
import com.valtalix.connect.ui.widget.ConnectQuestionDialogFragment;
import com.valtalix.connect.ui.widget.ConnectRenameDialogFragment;
import com.valtalix.connect.ui.widget.ConnectTransparentProgressDialogFragment;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.tasks.DeleteTask;
import com.lorberia.sdk.tasks.DownloadTask;
import com.lorberia.sdk.tasks.FileListTask;
import com.lorberia.sdk.tasks.IDeleteTaskHandler;
import com.lorberia.sdk.tasks.IDownloadTaskHandler;
import com.lorberia.sdk.tasks.IFileListTaskHandler;
import com.lorberia.sdk.tasks.IMoveRenameTaskHandler;
import com.lorberia.sdk.tasks.MoveRenameTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A browsing fragment whose items are FileEntry objects, local or remote depending on isLocal,
 * with the base directory held by the superclass through setBaseDirectory and getBaseDirectory.
 */
public class ConnectFileBrowsingFragment extends AbstractFileSystemBrowsingFragment<FileEntry> {

	/**
	 * Arguments key under which newInstance stores the folder entry to show; onCreate reads it to
	 * pick the base directory, and onCreateView reads its display name to choose the empty-view
	 * text.
	 */
	public static final String BASE_DIR = "com.valtalix.connect.base_directory";
	public static final String FRAG_TAG = "fragment-"+ConnectFileBrowsingFragment.class.getName();

	/**
	 * Placeholder tokens that are swapped with String.replace inside localized strings; for
	 * example, with three entries checked, {count} in the selection label becomes 3.
	 */
	private static final String DRIVE_TYPE_FORMAT = "{drive-type}";
	private static final String SELECTED_FORMAT = "{count}";
	/**
	 * Package name left out of every chooser built by generateCustomChooserIntent, so the app
	 * never offers itself as a target for its own open or share.
	 */
	private static final String CONNECT_PKG_STR = "com.valtalix.connect";
	/**
	 * Authority passed to ConnectFileProvider.getUriForFile when a local file has to be handed to
	 * another app as a content URI.
	 */
	private static final String CONNECT_FILE_PROVIDER = "com.valtalix.connect.fileprovider";
	private static final String BACK_PATH_FORMAT = "{back-path}";

	/**
	 * One callback instance serves the grid's modal multi-choice mode, the Select menu item and
	 * the public openItem, so all of them share the same selection and progress state.
	 */
	private SelectionActionModeCallback mSelectionActionModeCallback = new SelectionActionModeCallback();
	private StickyGridHeadersGridView mGridView = null;
	private ActionMode mActionMode = null;	
	/**
	 * Queue for the running multi-step operation: the head entry is worked on and removed when its
	 * task succeeds, and the queue is set to null when a remote delete chain finishes.
	 */
	private ArrayList<FileEntry> itemsLeftToProcess = null;
	/**
	 * Chooses between singular and plural messages (1 against any other value) and is the
	 * denominator of the delete progress percentage.
	 */
	private int totalToProcess = 0;	
	private int processedCount = 0;	
	/**
	 * Sum of the content lengths of the queued entries, compared with free space before a transfer
	 * and used as the denominator of download progress.
	 */
	private long bytesToTransfer = 0;	
	private long bytesTransferred = 0;	
	/**
	 * The download in flight, kept so that cancelDownload can cancel it; it is cleared on cancel
	 * and when the space check fails.
	 */
	private DownloadTask downloadTask = null;
	/**
	 * Set by cancelDownload and reset when an operation starts; task callbacks that arrive while
	 * it is true return without touching the UI or continuing the chain.
	 */
	private boolean taskCancelled = false;

	private FilesAdapter adapter;

	/**
	 * Static, so every instance shares the last lock created in onCreate; it keeps the screen
	 * bright while a remote delete chain runs and is released on completion, on delete or card
	 * errors, in onPause and in onDestroy.
	 */
	private static PowerManager.WakeLock mDeletemWakelock = null;

	/**
	 * Progress dialogs for long operations and for the first listing; hideAnyProgressDialog
	 * dismisses both and sets them to null, so it is safe to call when neither is showing.
	 */
	private ConnectProgressDialogFragment progressDialog;
	private ConnectTransparentProgressDialogFragment transparentProgressDialog;

	private RelativeLayout emptyView;

	/**
	 * Set only by newInstance and not stored in the arguments bundle, so an instance created any
	 * other way keeps the default false and browses the device.
	 */
	private boolean isLocal;

	/**
	 * When true, the view is forced to a single-column list sorted by title, entry animations are
	 * skipped, and local folders get an extra up-one-level entry.
	 */
	private boolean isSelecting = false;

	/**
	 * Totals reported to the hosting activity; the search pair holds the counts for the filtered
	 * results.
	 */
	int totalItemsCount = 0;
	int folderCount = 0;
	int searchTotalItemsCount = 0;
	int searchFolderCount = 0;
	/**
	 * Auto-backup target path on the current device, read in onCreateView; null when no device is
	 * connected, in which case scrollToEndIfBackupFolder does nothing.
	 */
	private String backupPath = null;
	




	
	/**
	 * The flags are written straight into the fields while the folder travels in the arguments, so
	 * only the folder survives the arguments-based restore that Android performs.
	 */
	public static final ConnectFileBrowsingFragment newInstance(FileEntry entry, boolean islocal, boolean isSelecting) {
	    final ConnectFileBrowsingFragment f = new ConnectFileBrowsingFragment();
	    f.isLocal = islocal;
	    f.isSelecting = isSelecting;

	    final Bundle args = new Bundle();
	    args.putParcelable(BASE_DIR, entry);
	    f.setArguments(args);

	    return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The listener is set only when the activity implements FileBrowsingListener; otherwise
		// the item-click handler finds it null and plain taps outside action mode do nothing.
		if (activity instanceof FileBrowsingListener) {
			setFileBrowsingListener((FileBrowsingListener) activity);
		}
	}

  	/**
  	 * Leaving the screen stops thumbnail work, closes progress dialogs, cancels a running download
  	 * without restarting thumbnails, and drops the delete wake lock so the screen is not kept on.
  	 */
  	@Override
    public void onPause() {
    	stopThumbnailing();
    	hideAnyProgressDialog();
    	if (mSelectionActionModeCallback != null) {
    		// cancelDownload also sets taskCancelled, which makes later delete callbacks stop the
    		// delete chain as well.
    		mSelectionActionModeCallback.cancelDownload(false);
    	}
		if (mDeletemWakelock.isHeld()) {
    		mDeletemWakelock.release();
		}

        super.onPause();
    }
  	
  	
    @Override
  	public void onDestroyView(){
        stopThumbnailing();
        super.onDestroyView();
  	}
    
    @Override
  	public void onDestroy(){
    	if (mDeletemWakelock.isHeld()) {
    		mDeletemWakelock.release();
		}
        super.onDestroy();
  	}

	@Override
	public void onStart() {
    	super.onStart();
	}
	
	@Override
	public void onStop(){
		super.onStop();
	}
  	
    /**
     * The share cache is cleared each time the screen comes back, and thumbnailing restarts 250 ms
     * later through a Handler on the main thread, so the first layout pass is not competing with
     * it.
     */
    @Override
    public void onResume() {
	    super.onResume();
		ConnectUIFactory.clearShareCache();
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				startThumbnailing();				
			}
		}, 250);
    }
    
    /**
     * Public entry point used from outside the action mode; local entries open directly, remote
     * ones are downloaded into the share cache first and then opened.
     */
    public void openItem(FileEntry entry) {
    	mSelectionActionModeCallback.openItem(entry);
    }
  	
	/**
	 * FilesAdapter.stopThumbnailing is static, but it is only called once an adapter exists, which
	 * is after onCreateView.
	 */
	public void stopThumbnailing() {
	    if (adapter != null) {
    		FilesAdapter.stopThumbnailing();
	    }
	}

	public void startThumbnailing() {
		if (adapter != null) {
			adapter.startThumbnailing(isLocal);
		}
	}
	
	
	/**
	 * Applies the filter and then recounts: a null result from getSearchItems means no filter is
	 * active, so the full-folder totals are reported again; otherwise the filtered entries are
	 * counted, for example 5 matches including 2 folders gives setFileCount(5, 2).
	 */
	public void searchFilterChanged(String searchText) {
		adapter.updateSearchFilter(searchText);
		List<FileEntry> entrys = adapter.getSearchItems();
		// Only ConnectDeviceBrowserActivity receives the counts; the update is posted with
		// runOnUiThread so it can be called from any thread.
		if (entrys == null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					Activity act = getActivity();
					if(act instanceof ConnectDeviceBrowserActivity)
					{
						ConnectDeviceBrowserActivity  myAct = (ConnectDeviceBrowserActivity) act;
						myAct.setFileCount(totalItemsCount, folderCount);
					}
				}
			});
		}else{
			searchTotalItemsCount = entrys.size();
			searchFolderCount = 0;
			for (FileEntry fe: entrys) {
				if (fe.isDirectory()) {
    				searchFolderCount++;
				}
			}
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					Activity act = getActivity();
					if(act instanceof ConnectDeviceBrowserActivity)
					{
						ConnectDeviceBrowserActivity  myAct = (ConnectDeviceBrowserActivity) act;
						myAct.setFileCount(searchTotalItemsCount, searchFolderCount);
					}
				
				}
			});
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		
		// A SCREEN_BRIGHT wake lock is created on each onCreate and replaces the static reference;
		// it is acquired only by doDeleteRemote.
		mDeletemWakelock = ((PowerManager)getActivity().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "DeletelockTag");
		// A folder passed in the arguments takes priority; without one, the default is the local
		// downloads directory or the root "/" of the current device.
		if (args != null && args.containsKey(BASE_DIR)) {
			FileEntry dir = (FileEntry)args.getParcelable(BASE_DIR);
			setBaseDirectory(dir);
		} else {
			FileEntry dir = new FileEntry();
			// Local entries use the host name "__LOCAL__", the same form built for the up entry,
			// the share cache and the downloaded-file lookups further down.
			if (isLocal) {
				dir.setFullUrl("__LOCAL__", ConnectUIFactory.getDownloadsDirectory().getAbsolutePath(), false, true);
			} else {
				dir.setFullUrl(WearableSDK.getInstance().getCurrentDevice().getHardwareManager().getDeviceName(), "/", false, false);
			}
			setBaseDirectory(dir);
		}
	}  
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Builds the grid, the adapter and the optional empty view, then starts the first listing;
		// the order matters because getFileList and updateLayoutViews both use adapter and
		// mGridView.
		View rootView = inflater.inflate(R.layout.wfd_device_browser_files_file_browser_fragment, container, false);
		final Activity activity = getActivity();

		// While the action mode is active a tap toggles the checked state of the entry; outside
		// it, a folder tap clears the drawer search and asks the listener to change directory, and
		// a file tap asks it to open the file.
		AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				if (mActionMode != null) {
					mSelectionActionModeCallback.onItemCheckedStateChanged(mActionMode, position, id, !adapter.isItemChecked(position));
				} else {					
					if (getFileBrowsingListener() != null) {
						FileEntry dir = adapter.getItem(position);
						if (dir.isDirectory()) {
							if (activity instanceof AbstractConnectNavDrawerActivity) {
								((AbstractConnectNavDrawerActivity) activity).setSearchFilter("");
							}
							getFileBrowsingListener().onRequestDirectoryChange(dir);
						} else {
							getFileBrowsingListener().onRequestAccessFile(dir);
						}
					}
				} 
			}
		};
		
		mGridView = (StickyGridHeadersGridView)rootView.findViewById(R.id.grid_file_browser_files_grid);
		
		mGridView.setMultiChoiceModeListener(mSelectionActionModeCallback);
		mGridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		// When scrolling settles, the adapter is told the first visible position so that thumbnail
		// work can start from what is on screen.
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					adapter.updateThumbnailPos(mGridView.getFirstVisiblePosition());
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
        
        // An empty AnimationSet is installed when selecting or while music plays, so the layout
        // animation still runs its listener but shows no fade or rotation.
        AnimationSet set = new AnimationSet(false);

		if (!isSelecting && !isPlayingMusic()) {
	        AlphaAnimation animation1 = new AlphaAnimation(0, 1);
	        animation1.setDuration(300);
	        Rotate3dAnimation rot = new Rotate3dAnimation(90, 0, 0, 0, 1.0f, false);
	        rot.setDuration(300);
	        set.addAnimation(animation1);
	        set.addAnimation(rot);
        }
        // The animation set replaces the animation of the layout controller that the grid already
        // has.
        mGridView.getLayoutAnimation().setAnimation(set);
        // The grid is disabled for the length of the layout animation, so taps cannot land on
        // items that are still animating in.
        mGridView.setLayoutAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
            	mGridView.setEnabled(true);				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
            	mGridView.setEnabled(false);				
			}
        	
        });
        
        // A search typed in the nav-drawer activity before this fragment was created is handed to
        // the adapter, so the first listing is already filtered.
        String initialSearch = null;
        if (activity instanceof AbstractConnectNavDrawerActivity) {
        	initialSearch = ((AbstractConnectNavDrawerActivity)activity).getSearchFilter();
        }
        
		// This dialog stays up until the listing arrives: local listings close it straight after
		// the scan, remote ones close it in each FileListTask callback.
		showTransparentProgressDialog();
		// Local folders always sort by title ascending, and remote ones use the saved preference;
		// selecting mode always uses the list layout.
		adapter = new FilesAdapter(getActivity(), new ArrayList<FileEntry>(), 
				isLocal ? PhotoSortOptions.TITLE_ASC.ordinal(): ConnectUIFactory.getFileSortMode().ordinal(), 
				isSelecting ? ConnectDeviceBrowserLayoutMode.LIST: ConnectUIFactory.getFilesLayoutMode(), 
				false,  
				isLocal,
				initialSearch);
		mGridView.setAdapter(adapter);
		mGridView.setOnItemClickListener(onItemClickListener);	
		

		// The empty view is set up only in the downloads activity; the first text line is chosen
		// by comparing the folder's display name with the localized videos, music and photos
		// folder names, and any other folder keeps the layout's text.
		if (activity instanceof ConnectMyDownloadsActivity) {
			emptyView = (RelativeLayout) rootView.findViewById(R.id.emptyView);
			TextView  emptyTextView1 = (TextView) rootView.findViewById(R.id.emptyTextView1);
			String folderName = ((FileEntry)getArguments().getParcelable(BASE_DIR)).getDisplayName();
			
			if(folderName.equals(getResources().getString(R.string.downloads_folder_videos)))
					emptyTextView1.setText(getResources().getString(R.string.empty_view_videos));
			else if(folderName.equals(getResources().getString(R.string.downloads_folder_music)))
				emptyTextView1.setText(getResources().getString(R.string.empty_view_music));
			else if(folderName.equals(getResources().getString(R.string.downloads_folder_photos)))
				emptyTextView1.setText(getResources().getString(R.string.empty_view_photos));
			
			TextView  emptyTextView2 = (TextView) rootView.findViewById(R.id.emptyTextView2);
			emptyTextView1.setTypeface(ConnectUIFactory.getRegularTypeface());
			emptyTextView2.setTypeface(ConnectUIFactory.getRegularTypeface());
			mGridView.setEmptyView(emptyView);
		}
		
		// Listing starts before the layout is applied; for a remote folder the results arrive
		// later through the task callbacks.
		getFileList();
		updateLayoutViews();
		setHasOptionsMenu(true);	



		// The backup path is read here so that scrollToEndIfBackupFolder, called when a remote
		// listing succeeds, can compare it with the current folder.
		Device d = WearableSDK.getInstance().getCurrentDevice();

		if(d != null)
			backupPath = d.getAutoBackupManager().getTargetPath();
		
		
		
		
		
		return rootView;
	}	
	
	/**
	 * When the current folder is the device's auto-backup folder, the sort is switched to
	 * newest-added first; nothing is scrolled here.
	 */
	public void scrollToEndIfBackupFolder() {
		
        if(getBaseDirectory()!= null) {
        		String currentDir = getBaseDirectory().getPath();
        		
				
				if(mGridView != null && backupPath != null && currentDir != null) {
					// An exact string match is required, so the two paths must be formatted the
					// same way; for example, a trailing slash on only one side means no match.
					if (backupPath.equals(currentDir)) {
						adapter.setSortMode(PhotoSortOptions.ADDED_DES.ordinal());
					}
				}
			
		}
		
	}
	
	private boolean isPlayingMusic() {
		Activity a = getActivity();
		if (a instanceof AbstractConnectActivity) {
			return ((AbstractConnectActivity)a).isPlayingMusic();
		}
		return false;
	}
	
	/**
	 * Only request 4, started from this fragment by downloadItemsCore, is handled; requests
	 * started through getActivity().startActivityForResult, such as code 2 in
	 * launchSelectDestination, are delivered to the activity instead.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The download transfer (request 4) has ended: list the folder again.
		if (requestCode == 4) {
			getFileList();
		}
	}

	public List<FileEntry> getItems() {
		return adapter.getAllItems();
	}
	
	/**
	 * A local listing is synchronous, so the dialog can be closed straight away; a remote listing
	 * is asynchronous and its callbacks close the dialog themselves.
	 */
	private void getFileList () {
		if (isLocal) {
			getLocalFileList();
			hideAnyProgressDialog();
		} else {
			getRemoteFileList();
		}
	}
	
	/**
	 * Scans the base directory, adds an up entry when selecting, applies the sort for the mode,
	 * hands the results to the adapter, and posts the counts to the downloads activity.
	 */
	private void getLocalFileList () {
        ArrayList<FileEntry> results = mWearableSdk.getLocalFileManager().getLocalFiles(getBaseDirectory());
        
        // When selecting, every folder except "/" gets an entry that leads to its parent, drawn as
        // a folder whose label fills {back-path} with the parent path.
        if (isSelecting) {
            String currentDir = getBaseDirectory().getFullUrl(false, false);
            if (!currentDir.equals("/")) { 
            	FileEntry backItem = new FileEntry();
            	String backPath = getString(R.string.downloads_change_directory_up);
            	// For example, "/a/b/c" gives the prefix "/a/b/", which is trimmed to "/a/b"; "/a"
            	// gives "/", which is kept because its length is 1.
            	String newDir = currentDir.substring(0,currentDir.lastIndexOf("/")+1);
            	if (newDir.length() > 1 && newDir.endsWith("/")) {
            		newDir = newDir.substring(0, newDir.length()-1);
            	}
            	backPath = backPath.replace(BACK_PATH_FORMAT, newDir);
            	   
            	backItem.setFullUrl("__LOCAL__", newDir, false, true);
            	backItem.setDisplayName(backPath);
            	backItem.setContentType("text/directory");
            	backItem.setContentLength(-1);

            	results.add(backItem);
            }
            // Title order is used while selecting; otherwise newest added comes first and the
            // downloads activity refreshes its notification for the items.
            adapter.setSortMode(PhotoSortOptions.TITLE_ASC.ordinal());
        } else {
        	adapter.setSortMode(PhotoSortOptions.ADDED_DES.ordinal());
        	
        	Activity a = getActivity();
        	if (a instanceof ConnectMyDownloadsActivity) {
        		ConnectMyDownloadsActivity act = (ConnectMyDownloadsActivity)a;
        		act.updateNotificationForItems();
        	}
        }
		// The up entry has already been added, so it goes through the same sorting as the real
		// entries.
		adapter.setItems(results,false);

		// Folder totals include the up entry, which is marked as a directory.
		totalItemsCount = results.size();
		folderCount = 0;
		for (FileEntry fe: results) {
			if (fe.isDirectory()) {
				folderCount++;
			}
		}
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				Activity act = getActivity();
				if(act instanceof ConnectMyDownloadsActivity)
				{
					ConnectMyDownloadsActivity  myAct = (ConnectMyDownloadsActivity) act;
					myAct.setFileCount(totalItemsCount, folderCount);
				}
				
			}
		});
		
	}
	
	
	/**
	 * Lists the base directory on the current device; both result callbacks replace the adapter
	 * items and update the counts, but only the successful one reapplies the backup-folder sort.
	 */
	private void getRemoteFileList() {
        FileListTask task = new FileListTask(new IFileListTaskHandler(){

			// Adapter updates and dialog dismissal are posted to the UI thread, while the counting
			// runs on the callback's own thread before its result is posted as well.
			@Override
			public void fileListCachedEntries(final List<FileEntry> entries, boolean successful) {
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						public void run(){
							if(adapter != null)
								adapter.setItems(entries,true);			
							hideAnyProgressDialog();
						}
					});
					// The counting writes the shared fields, which are then read inside the posted
					// Runnable, so the activity gets the numbers from the latest callback to
					// finish counting.
					totalItemsCount = entries.size();
					folderCount = 0;
					int filesCount =  entries.size();
					for (FileEntry fe: entries) {
						if (fe.isDirectory()) {
							folderCount++;
						} 
					}
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							Activity act = getActivity();
							if(act instanceof ConnectDeviceBrowserActivity)
							{
								ConnectDeviceBrowserActivity  myAct = (ConnectDeviceBrowserActivity) act;
								myAct.setFileCount(totalItemsCount, folderCount);
							}
						}
					});
				}
			}
			
			// Same as the cached callback except that setItems gets false and
			// scrollToEndIfBackupFolder runs after the new items are in place.
			@Override
			public void fileListSuccessful(final List<FileEntry> entries, boolean successful) {
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						public void run(){
							
							if(adapter != null){
								adapter.setItems(entries,false);
								// The sort switch must come after setItems so that it applies to
								// the fresh list.
								scrollToEndIfBackupFolder();
							}
							hideAnyProgressDialog();
						}
					});
					totalItemsCount = entries.size();
					folderCount = 0;
					int filesCount =  entries.size();
					for (FileEntry fe: entries) {
						if (fe.isDirectory()) {
							folderCount++;
						} 
					}
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							Activity act = getActivity();
							if(act instanceof ConnectDeviceBrowserActivity)
							{
								ConnectDeviceBrowserActivity  myAct = (ConnectDeviceBrowserActivity) act;
								myAct.setFileCount(totalItemsCount, folderCount);
							}
						}
					});
				}
			}
	
			// A failed listing only closes the progress dialog; the adapter keeps whatever it
			// showed before.
			@Override
			public void fileListFailed(boolean hasModP) {
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						public void run(){
							hideAnyProgressDialog();			
						}
					});
				}
			}
	    	
	    }, getBaseDirectory().getPath(), true, true);
	
	    // The listing always targets the current device at the moment of the call, not necessarily
	    // the device the base directory came from.
	    task.execute(new Device[]{WearableSDK.getInstance().getCurrentDevice()});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = false;
		// The Select menu item opens the same action mode that a long press would, with the same
		// callback.
		if (item.getItemId() == R.id.menu_device_browser_files_select) {
			mGridView.startActionMode(mSelectionActionModeCallback);
			retval = true;
		}
		return retval;
	}
	
	public void sortOptionSelected(int sortMode) {
		adapter.setSortMode(sortMode);
	}

	/**
	 * Selecting mode always uses one column; otherwise the saved layout preference gives 3 columns
	 * for GRID and 1 for anything else, and the adapter is given the same mode.
	 */
	void updateLayoutViews(){
		if (!isSelecting) {
			mGridView.setNumColumns(ConnectUIFactory.getFilesLayoutMode() == ConnectDeviceBrowserLayoutMode.GRID ? 3: 1);
			adapter.setLayoutMode(ConnectUIFactory.getFilesLayoutMode());
		} else {
			mGridView.setNumColumns(1);
			adapter.setLayoutMode(ConnectDeviceBrowserLayoutMode.LIST);
		}
	}
	
	/**
	 * Both dialogs are dismissed and forgotten, so a later callback that calls this again does
	 * nothing.
	 */
	private void hideAnyProgressDialog() {
		if (progressDialog != null) {
    		progressDialog.dismiss();
    		progressDialog = null;
		}
		if (transparentProgressDialog != null) {
    		transparentProgressDialog.dismiss();
    		transparentProgressDialog = null;
		}
	}

	/**
	 * Any dialog already registered under the shared progress tag is removed in the same
	 * transaction, so showing this dialog replaces an earlier progress dialog.
	 */
	private void showTransparentProgressDialog(){
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag(ConnectProgressDialogFragment.FRAG_TAG);
		if (prev != null) {
			ft.remove(prev);
			ft.addToBackStack(null);
		}
		transparentProgressDialog = ConnectTransparentProgressDialogFragment.newInstance(getResources().getString(R.string.gallery_progress));
		transparentProgressDialog.setProgressMessage(getResources().getString(R.string.progress_message_please_wait));
		transparentProgressDialog.setCancelable(true);
		transparentProgressDialog.show(ft, ConnectProgressDialogFragment.FRAG_TAG);	
	}
	private void showProgressDialog(){
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag(ConnectProgressDialogFragment.FRAG_TAG);
		if (prev != null) {
			ft.remove(prev);
			ft.addToBackStack(null);
		}
		progressDialog = ConnectProgressDialogFragment.newInstance(getResources().getString(R.string.gallery_progress));
		progressDialog.setProgressMessage(getResources().getString(R.string.progress_message_please_wait));
		progressDialog.setCancelable(true);
		progressDialog.show(ft, ConnectProgressDialogFragment.FRAG_TAG);	
	}
	
	/**
	 * Owns the action mode: it sets which menu entries are visible for the current selection and
	 * runs every file operation through shared outer-fragment state.
	 */
	private class SelectionActionModeCallback implements AbsListView.MultiChoiceModeListener {
		/**
		 * The custom view of the action mode shows the selection label, and a tap opens a popup
		 * whose single text toggles between select all and deselect all.
		 */
		private Button selectAllButton;
		private TextView selectAllView;

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// mActionMode is stored first, because selectAllItems, deselectAllItems and every
			// operation finish the mode through this field.
			mActionMode = mode;
			
			MenuInflater menuInflater = mode.getMenuInflater();
			menuInflater.inflate(R.menu.wfd_device_browser_selection_menu, menu);

			ConnectUIFactory.applyFontToMenuItem(mode.getMenu().findItem(R.id.menu_deviceBrowser_downloadItems));
			ConnectUIFactory.applyFontToMenuItem(mode.getMenu().findItem(R.id.menu_deviceBrowser_uploadItems));
			ConnectUIFactory.applyFontToMenuItem(mode.getMenu().findItem(R.id.menu_deviceBrowser_moveItems));
			ConnectUIFactory.applyFontToMenuItem(mode.getMenu().findItem(R.id.menu_deviceBrowser_renameItems));
			ConnectUIFactory.applyFontToMenuItem(mode.getMenu().findItem(R.id.menu_deviceBrowser_openItems));
			
			// The button's background is set twice; the drawable resource set second replaces the
			// plain color.
			selectAllButton = new Button(getActivity());
			selectAllButton.setTypeface(ConnectUIFactory.getRegularTypeface());
			selectAllButton.setBackgroundColor(getResources().getColor(R.color.wfd_select_bar_background));
			selectAllButton.setBackgroundResource(R.drawable.wmd_spinner_arrow);
			selectAllButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.menu_selection_text_size));
			selectAllButton.setTextColor(getResources().getColor(R.color.wfd_select_color_text));
			selectAllButton.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ));
			selectAllButton.setAllCaps(false);
			
			selectAllView = new TextView(getActivity());
			selectAllView.setTypeface(ConnectUIFactory.getRegularTypeface());
			
			selectAllView.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ));
			selectAllView.setGravity(Gravity.CENTER);
			String language = Locale.getDefault().getLanguage();
			// For German the popup text uses the smaller dimension; every other language uses the
			// normal selection text size.
			if(language.equalsIgnoreCase("de")){
				selectAllView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.menu_selection_text_size_small));
			}
			else
				selectAllView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.menu_selection_text_size));
			
			selectAllView.setText(getResources().getString(R.string.global_select_all));
			selectAllView.setTextColor(getResources().getColor(R.color.wfd_select_color_text));
			selectAllView.setBackgroundColor(getResources().getColor(R.color.wfd_select_bar_background));

			// The popup holds just the select-all text; it is focusable so that it takes the next
			// touch.
			final PopupWindow window = new PopupWindow(selectAllView);
			window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
			window.setFocusable(true);
			window.setTouchInterceptor(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Lifting a finger on the popup toggles the selection: if every entry is
					// checked, all are unchecked; otherwise all are checked, for example 4 of 10
					// checked becomes 10 of 10.
					if(event.getAction() == MotionEvent.ACTION_UP){
						final int selectedItemCount = adapter.getNumCheckedItems();
						if (selectedItemCount == adapter.getCount()) {
							deselectAllItems();
						} else {
							selectAllItems();
						}
						window.dismiss();
						return true;
					}
					else 
						return false;
				}
			});
			
			// The popup is sized to match the button and dropped directly below it.
			selectAllButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					window.setHeight(v.getHeight());
					window.setWidth(v.getWidth());
					window.showAsDropDown(v);
				}
			});			
			
			mode.setCustomView(selectAllButton);
			// The select theme applies while the mode is active, and onDestroyActionMode restores
			// the normal theme.
			getActivity().setTheme(R.style.WFDAppThemeSelect);
			
			updateSelectedItemCount(mode);

			Activity act = getActivity();
			if (act instanceof ConnectDeviceBrowserActivity)
			{
				ConnectDeviceBrowserActivity myAct = (ConnectDeviceBrowserActivity) act;
				myAct.showOrHideUploadBtn(false);
			}
			
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework that nothing changed; menu visibility is changed
			// directly in updateSelectedItemCount instead.
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Ending the mode clears all checks, so any code that needs the checked entries must
			// read them before finishing the mode.
			adapter.clearCheckedItems();
			
			mActionMode = null;
			getActivity().setTheme(R.style.WFDAppTheme);			

			Activity act = getActivity();
			if (act instanceof ConnectDeviceBrowserActivity)
			{
				ConnectDeviceBrowserActivity myAct = (ConnectDeviceBrowserActivity) act;
				myAct.showOrHideUploadBtn(true);
			}
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    		// This method always returns false, so the mode is never finished here; each action
    		// finishes it itself when appropriate.
    		boolean retval = false;
    		
        	// Thumbnail work is halted before every action so that it does not compete with
        	// transfers or deletes.
        	FilesAdapter.stopThumbnailing();
	        
	        switch (item.getItemId()) {
	        case R.id.menu_deviceBrowser_moveItems:
	        	moveItemsRemote();
	        	break;

	        case R.id.menu_deviceBrowser_copyItems:
	        	copyItemsRemote();
	        	break;

	        case R.id.menu_deviceBrowser_downloadItems:
	        	downloadItems(false);
	        	break;

	        case R.id.menu_deviceBrowser_uploadItems:
	        	uploadItems();
	        	break;

	        case R.id.menu_deviceBrowser_deleteItems:
	        	deleteItems();
	        	break;

	        case R.id.menu_deviceBrowser_openItems:
	        	openItem();
	        	break;
	        	
	        case R.id.menu_deviceBrowser_shareItems:
	        	// A single checked entry is shared with ACTION_SEND, and several entries with
	        	// ACTION_SEND_MULTIPLE.
	        	final int selectedItemCount = adapter.getNumCheckedItems();
	        	if (selectedItemCount == 1) {
		        	shareItem();
	        	} else {
		        	shareItems();
	        	}
	        	break;

	        case R.id.menu_deviceBrowser_renameItems:
	        	renameItems();
	        	break;

	        default:
	        	break;
	        }
	        
	        if (retval) {
	        	mode.finish();
	        }

	        return retval;

		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
			// When the grid wraps the adapter to add headers, positions include header rows, so
			// the entry is looked up through the wrapper and checked as an entry; otherwise the
			// position maps directly.
			if (mGridView.getAdapter() instanceof StickyGridHeadersBaseAdapterWrapper) {
				adapter.setItemChecked(((StickyGridHeadersBaseAdapterWrapper)mGridView.getAdapter()).getItem(position), checked);
			} else {
    			adapter.setItemChecked(position, checked);
			}
			updateSelectedItemCount(mode);
		}
		
		public void updateSelectedItemCount(ActionMode mode) {

			// Makes one pass over the checked entries to note whether any is a folder and whether
			// all share the first entry's content type; for example, two JPEG images give
			// hasDirSelected false and isAllSame true.
			final int selectedItemCount = adapter.getNumCheckedItems();
			boolean hasDirSelected = false;
			boolean isAllSame = true;
			if (selectedItemCount > 0) {
				List<FileEntry> selectedItems = adapter.getCheckedItems();
				String mime = null;
				Iterator<FileEntry> itor = selectedItems.iterator();
				while (itor.hasNext()) {
					FileEntry selected = itor.next();
					if (selected.isDirectory()) {
						hasDirSelected = true;
					}
					if(mime==null) {
						mime = selected.getContentType();
					} else {
						if (!mime.equals(selected.getContentType())) {
							isAllSame = false;
						}
					}
				}
			}
			// The label reads none selected, all selected, or the localized count with {count}
			// filled in, and the popup text offers deselect only when everything is checked.
			if (selectedItemCount == 0) {
				selectAllButton.setText(getResources().getString(R.string.global_none_selected));
				selectAllView.setText(getResources().getString(R.string.global_select_all));
			} else if (selectedItemCount == adapter.getCount()) {
				selectAllButton.setText(getResources().getString(R.string.global_all_selected));
				selectAllView.setText(getResources().getString(R.string.global_deselect_all));
			} else {
				String format = getResources().getString(R.string.global_selected);
				
				format = format.replace(SELECTED_FORMAT, ""+selectedItemCount);
				selectAllButton.setText(format);
				selectAllView.setText(getResources().getString(R.string.global_select_all));
			}
			
			MenuItem renameItem = mode.getMenu().findItem(R.id.menu_deviceBrowser_renameItems);
			MenuItem openItem = mode.getMenu().findItem(R.id.menu_deviceBrowser_openItems);
			MenuItem deleteItem = mode.getMenu().findItem(R.id.menu_deviceBrowser_deleteItems);
			MenuItem shareItem = mode.getMenu().findItem(R.id.menu_deviceBrowser_shareItems);
			MenuItem moveItem = mode.getMenu().findItem(R.id.menu_deviceBrowser_moveItems);
			MenuItem downloadItem = mode.getMenu().findItem(R.id.menu_deviceBrowser_downloadItems);
			MenuItem uploadItem = mode.getMenu().findItem(R.id.menu_deviceBrowser_uploadItems);

			// Rename needs exactly one entry checked.
			if (selectedItemCount != 1) {
				renameItem.setVisible(false);
			} else {
				renameItem.setVisible(true);
			}
			// Open and share need files only, all of one content type; open also needs exactly one
			// entry, so two same-type images show share but not open.
			if (hasDirSelected || !isAllSame) {
				openItem.setVisible(false);
				shareItem.setVisible(false);
			} else {
				openItem.setVisible(selectedItemCount == 1);
				shareItem.setVisible(true);
			}
			// With nothing checked, every action except rename is hidden, and rename is already
			// hidden since the count is not 1.
			if (selectedItemCount == 0) {
				deleteItem.setVisible(false);
				shareItem.setVisible(false);
				moveItem.setVisible(false);
				downloadItem.setVisible(false);
			} else {
				deleteItem.setVisible(true);
				moveItem.setVisible(true);
				if (hasDirSelected) {
					downloadItem.setVisible(false);
				} else {
					downloadItem.setVisible(true);
				}
			}
			// Local browsing never shows move or download; upload appears only when a device is
			// connected and no folder is checked, with {drive-type} filled in its title.
			if (isLocal) {
				moveItem.setVisible(false);
				downloadItem.setVisible(false);
				if (mWearableSdk.getCurrentDevice() != null && !hasDirSelected) {
					String menu = getString(R.string.device_select_menu_upload);
					menu = menu.replace(DRIVE_TYPE_FORMAT, ConnectUIFactory.getDriveTypeString());
					uploadItem.setTitle(menu);
					uploadItem.setVisible(true);
				} else {
					uploadItem.setVisible(false);
				}
			} else {
				uploadItem.setVisible(false);
			}
			// Copy is offered where move is: on the drive, with something selected.
			mode.getMenu().findItem(R.id.menu_deviceBrowser_copyItems).setVisible(moveItem.isVisible());
		}
		
		/**
		 * Goes over every adapter position and then refreshes the label and menu through the
		 * stored action mode.
		 */
		private void selectAllItems() {
			for (int i=0; i<adapter.getCount(); i++) {
				adapter.setItemChecked(i, true);
			}
			updateSelectedItemCount(mActionMode);
		}
		
		private void deselectAllItems() {
			for (int i=0; i<adapter.getCount(); i++) {
				adapter.setItemChecked(i, false);
			}
			updateSelectedItemCount(mActionMode);
		}

		private void uploadItems() {
			// The sizes of the checked files are summed and compared with the device's free space
			// before the destination picker opens.
			final int selectedItemCount = adapter.getNumCheckedItems();
			if (selectedItemCount != 0) {
				itemsLeftToProcess = adapter.getCheckedItems();
				totalToProcess = itemsLeftToProcess.size();
				processedCount = 0;
				bytesToTransfer = 0;
				bytesTransferred = 0;
				taskCancelled = false;
				for (FileEntry fx: itemsLeftToProcess) {
					bytesToTransfer += fx.getContentLength();
				}
				// A total equal to the free space counts as too big; for example, 100 + 200 + 300
				// bytes against 600 free bytes leads to the space warning.
				if (bytesToTransfer >= mWearableSdk.getCurrentDevice().getFreeSpace()) {
					if (mActionMode != null) {
						mActionMode.finish();
					}
					startThumbnailing();
					complainAboutSpaceOnDevice(true);
				} else {
					// destination type: upload
    	    		launchSelectDestination(ConnectSelectDestinationActivity.DEST_UPLOAD);
				}
			}
		}

		private void copyItemsRemote() {
			final int selectedItemCount = adapter.getNumCheckedItems();
			if (selectedItemCount != 0) {
				itemsLeftToProcess = adapter.getCheckedItems();
				totalToProcess = itemsLeftToProcess.size();
				processedCount = 0;
				bytesToTransfer = 0;
				bytesTransferred = 0;
				taskCancelled = false;
				for (FileEntry fx: itemsLeftToProcess) {
					bytesToTransfer += fx.getContentLength();
				}
				if (bytesToTransfer >= mWearableSdk.getCurrentDevice().getFreeSpace()) {
					if (mActionMode != null) {
						mActionMode.finish();
					}
					startThumbnailing();
					complainAboutSpaceOnDevice(false);
				} else {
					// destination type: copy
    	    		launchSelectDestination(ConnectSelectDestinationActivity.DEST_COPY);
				}
			}
		}

		/**
		 * Hands the queue to the picker through a static field, starts it with request code 2 from
		 * the activity, and ends the action mode one second later.
		 */
		private void launchSelectDestination(int destType) {
    		// The picker reads the entries from this static field, so the queue must be filled
    		// before the call.
    		ConnectSelectDestinationActivity.entriesToTransfer = itemsLeftToProcess;
    		Intent selectIntent = new Intent(getActivity(),ConnectSelectDestinationActivity.class);
    		selectIntent.putExtra(ConnectSelectDestinationActivity.DEST_TYPE, destType);
    		getActivity().startActivityForResult(selectIntent, 2);
			
			// The action mode is finished only after a delay, since finishing it clears the
			// checks; the delay lets the picker start first.
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mActionMode != null) {
								mActionMode.finish();
							}
						}
					});
				}
			}, 1000);
		}

		/**
		 * The message depends on whether this is an upload or a copy and on whether totalToProcess
		 * is 1, with {drive-type} filled in.
		 */
		private void complainAboutSpaceOnDevice(boolean isUpload) {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment prev = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);

			if (prev != null) {
				ft.remove(prev);
				ft.addToBackStack(null);
			}

			String message;
			if (isUpload) {
				if (totalToProcess == 1) {
					message = getResources().getString(R.string.device_upload_space_error_single);
				} else {
					message = getResources().getString(R.string.device_upload_space_error_plural);
				}
			} else {
				if (totalToProcess == 1) {
					message = getResources().getString(R.string.device_copy_space_error_single);
				} else {
					message = getResources().getString(R.string.device_copy_space_error_plural);
				}
			}
			message = message.replace(DRIVE_TYPE_FORMAT, ConnectUIFactory.getDriveTypeString());
			ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(
					ConnectAlertDialogTypes.AlertWarn, 
					message, 
					new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback() {
						@Override
						public void onAlertDismissed() {	
						}
					});
			alert.show(ft, ConnectAlertDialogFragment.FRAG_TAG);
			fm.executePendingTransactions();
		}
		
		private void moveItemsRemote() {
			// Unlike copy and upload, move does no free-space check before the destination picker
			// opens.
			final int selectedItemCount = adapter.getNumCheckedItems();
			if (selectedItemCount != 0) {
				itemsLeftToProcess = adapter.getCheckedItems();
				totalToProcess = itemsLeftToProcess.size();
				processedCount = 0;
				bytesToTransfer = 0;
				bytesTransferred = 0;
				taskCancelled = false;
				// destination type: move
	    		launchSelectDestination(ConnectSelectDestinationActivity.DEST_MOVE);
			}
		}

		/**
		 * Queues the checked entries; with forShare true, the finished files are shared instead of
		 * being handed to the transfer screen.
		 */
		private void downloadItems(boolean forShare) {
			final int selectedItemCount = adapter.getNumCheckedItems();
			if (selectedItemCount != 0) {
				itemsLeftToProcess = adapter.getCheckedItems();
				totalToProcess = itemsLeftToProcess.size();
				downloadItemsCore(forShare, false);

			}
		}
		
		private void downloadItemsCore (boolean forShare, boolean forOpen) {
            // Resets the progress counters, checks the total size against free space in downloads,
            // and then either hands the queue to the transfer screen or downloads it entry by
            // entry into the share cache.
            stopThumbnailing();
			processedCount = 0;
			bytesToTransfer = 0;
			bytesTransferred = 0;
			taskCancelled = false;
			for (FileEntry fx: itemsLeftToProcess) {
				bytesToTransfer += fx.getContentLength();
			}
			// As with the device check, a total that exactly fills the remaining space is refused.
			if (bytesToTransfer >= ConnectUIFactory.getFreeSpaceInDownloads()) {
				if (mActionMode != null) {
					mActionMode.finish();
				}
				startThumbnailing();
				complainAboutSpaceInDownloads(forShare);
			} else {
				showDownloadDialog();
				String downloadsPath = ConnectUIFactory.getDownloadsDirectory().getAbsolutePath();
				if (!downloadsPath.endsWith("/")) {
					downloadsPath += "/";
				}
				// Files fetched for share or open go into the __sharecache__ folder under
				// downloads; an existing folder is emptied first, and a failure to create it ends
				// with the download-failed alert.
				if (forShare || forOpen) {
					downloadsPath += "__sharecache__/";
                	File shareCacheDir = new File(downloadsPath);
                	if (!shareCacheDir.exists()) {
                		if (!shareCacheDir.mkdir()) {
        					if (mActionMode != null) {
        						mActionMode.finish();
        					}
        					startThumbnailing();
    						complainAboutDownloadFailed();
    						return;
            			}
                	} else {
                		// Removing the earlier files means that listing this folder after the run
                		// returns only what this run downloaded.
                		File files[] = shareCacheDir.listFiles();
                		for (File f: files) {
                			f.delete();
                		}
                	}
				}
        		// A snapshot of the target folder's files is taken once and used for every
        		// name-collision check in the run.
        		FileEntry rootDir = new FileEntry();
        		rootDir.setFullUrl("__LOCAL__", downloadsPath, false, true);
        		final ArrayList<FileEntry> localItems = mWearableSdk.getLocalFileManager().getLocalFiles(rootDir);
        		
        		String basePath = rootDir.getPath();
        		if (!basePath.endsWith("/")) {
        			basePath += "/";
        		}
        		// A plain download is handed to the transfer screen through a static field, with
        		// the download destination type.
        		if (!forShare && !forOpen) {
        			FilesAdapter.stopThumbnailing();
        			ConnectTransferFileTransferActivity.entriesToTransfer = itemsLeftToProcess;
        			Intent selectIntent = new Intent(getActivity(),ConnectTransferFileTransferActivity.class);
        			// destination type: download
        			selectIntent.putExtra(ConnectSelectDestinationActivity.DEST_TYPE, ConnectSelectDestinationActivity.DEST_DOWNLOAD);
        			// Started from the fragment with request 4, so onActivityResult here lists the
        			// folder again when the transfer screen returns.
        			startActivityForResult(selectIntent, 4);
        		} else {
        			// Share and open download one entry at a time; each success triggers the next
        			// call until the queue is empty.
        			downloadNextItem(basePath, localItems,forShare, forOpen);
        		}
			}

		}
		
		/**
		 * Compares the candidate with each local entry's display name plus extension; exact,
		 * case-sensitive matches only.
		 */
		private boolean isNameOK(String targetName, List<FileEntry> localItems) {
			for (FileEntry fe: localItems) {
				String name = fe.getDisplayName() + fe.getExtension();
				if (targetName.equals(name)) {
					return false;
				}
			}
			return true;
		}
		
		
		/**
		 * Appends _1, _2 and so on before the extension until no snapshot entry matches; for
		 * example, if report plus its extension and report_1 both exist, report_2 is chosen.
		 */
		private String findSafeTargetName(FileEntry item, List<FileEntry> localItems) {
			String targetName = item.getDisplayName() + item.getExtension();
			int counter = 0;
			
			// Only the snapshot is checked, not files written during the current run.
			while (!isNameOK(targetName, localItems)) {
				counter++;
				targetName = item.getDisplayName() + "_" + counter + item.getExtension();
				
			}
			return targetName;
		}
		
		/**
		 * Handles one step of the download chain; when the queue is empty it shares or opens what
		 * was fetched, otherwise it downloads the head entry and its success callback calls this
		 * method again.
		 */
		private void downloadNextItem(final String basePath, final List<FileEntry> localItems, final boolean forShare , final boolean forOpen) {
			if (!taskCancelled) {
				// Every chain step starts by closing the progress dialog when the queue has
				// emptied.
				if (itemsLeftToProcess.size() == 0) {
					hideAnyProgressDialog();
					// For sharing, the whole share-cache folder is listed, and one file or several
					// are shared with deleteAfter true.
					if (forShare) {
						FileEntry rootDir = new FileEntry();
						rootDir.setFullUrl("__LOCAL__", basePath, false, true);
						final ArrayList<FileEntry> downloadedItems = mWearableSdk.getLocalFileManager().getLocalFiles(rootDir);
						if (downloadedItems.size() == 1) {
							shareLocalItem(downloadedItems.get(0), true);
						} else {
							shareLocalItems(downloadedItems, true);
						}
					} else if (forOpen) {
						FileEntry rootDir = new FileEntry();
						rootDir.setFullUrl("__LOCAL__", basePath, false, true);
						final ArrayList<FileEntry> downloadedItems = mWearableSdk.getLocalFileManager().getLocalFiles(rootDir);
						// Opening needs exactly one file in the share-cache folder; with any other
						// number nothing is opened.
						if (downloadedItems.size() == 1) {
							openLocalItem(downloadedItems.get(0), true);
						}
					} else {
						complainAboutDownloadCompleted();
					}
				} else {
					// The head entry stays in the queue until its download succeeds.
					final FileEntry item = itemsLeftToProcess.get(0);
    				String targetName = findSafeTargetName(item, localItems);
    				
    				targetName  = basePath + targetName;
					// The task gets the local target path, the entry's remote URL and path, its
					// modification time in milliseconds and its size.
					downloadTask = new DownloadTask(new IDownloadTaskHandler() {
		
						// Completed bytes advance by the entry's listed size rather than by the
						// bytes received, and the entry is removed from the queue before the next
						// step is posted.
						@Override
						public void downloadSuccess(final String localPath) {
							if (!taskCancelled) {
								bytesTransferred += item.getContentLength();
								itemsLeftToProcess.remove(item);
								processedCount++;
								getActivity().runOnUiThread(new Runnable() {
									public void run() {
										if (!forShare && !forOpen) {
											// Unless sharing or opening, downloaded images and supported
											// videos are moved into the public pictures folder.
											// Other files are registered with the local file
											// manager unless they were fetched only to be opened.
											if (item.isImage() || item.isSupportedVideo()) {
    											FileEntry fe = new FileEntry();
    											fe.setFullUrl("__LOCAL__", localPath, false, true);
		    									saveToGallery(fe);
											} else if(!forOpen) {
                                                mWearableSdk.getLocalFileManager().addNewLocalFile(new File(localPath));
                                            }
										}
	
										downloadNextItem(basePath, localItems, forShare, forOpen);
									}
								});
							}
						}
		
						// A failure stops the chain, and the remaining entries stay in the queue;
						// after a cancel, failures are ignored.
						@Override
						public void downloadFailed(String localPath) {
							if (!taskCancelled) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										hideAnyProgressDialog();
										if (mActionMode != null) {
											mActionMode.finish();
										}
										startThumbnailing();
										complainAboutDownloadFailed();
									}
								});
							}
						}
						
						// The percentage counts completed entries plus the bytes reported for the
						// current one; for example, 400 done + 100 reported out of 1000 gives 50.
						@Override
						public void downloadUpdate(final long incrementalBytes) {
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									if (progressDialog != null) {
										double percent =  (double)(bytesTransferred + incrementalBytes) / (double)bytesToTransfer;
										progressDialog.setProgress((int)(percent * 100.0));
									}
								}
							});
						}
					}, targetName, item.getFullUrl(false, true), item.getPath(), item.getLastModifiedDate().getTime(), item.getContentLength());
					// The task's own free-space check runs before each entry, because the earlier
					// check was done against the combined total.
					if (!downloadTask.hasEnoughSpace()) {
						hideAnyProgressDialog();
						downloadTask = null;
	        			if (mActionMode != null) {
	        				mActionMode.finish();
	        			}
	        			startThumbnailing();
        				complainAboutSpaceInDownloads(forShare);
					} else {
    					downloadTask.execute(new Device[]{mWearableSdk.getCurrentDevice()});
					}
				}
			}
		}
		
		/**
		 * Marks the run as cancelled so that late callbacks are ignored, interrupts the running
		 * task, ends the action mode, and optionally restarts thumbnails.
		 */
		private void cancelDownload(boolean allowThumbnailing) {
			taskCancelled = true;
			if (downloadTask != null) {
				downloadTask.cancel(true);
				downloadTask = null;
			}
			if (mActionMode != null) {
				mActionMode.finish();
			}
			if (allowThumbnailing) {
			    startThumbnailing();
			}
		}
		
		/**
		 * Moves a downloaded file into a subfolder of the public Pictures directory named after
		 * the long drive-type string, then asks the media scanner to index it.
		 */
		public void saveToGallery(FileEntry fileEntryItem) {
	        
	        File newDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/" + ConnectUIFactory.getDriveTypeStringLong());
	        newDir.mkdirs();
	        
	        String newName = newDir + "/" + fileEntryItem.getDisplayName() + fileEntryItem.getExtension();
	        File newFile = new File(newName);
	        int counter = 0;
	        // Picks a free name with _1, _2 and so on before the extension, checking the real
	        // directory rather than a snapshot.
	        while (newFile.exists()) {
	        	counter++;
		        newName = newDir + "/" + fileEntryItem.getDisplayName() + "_"+ counter + fileEntryItem.getExtension();
		        newFile = new File(newName);
	        }
	        
			// The file is moved with renameTo, so source and target must be on the same filesystem
			// for the move to succeed.
			File srcFile = new File(fileEntryItem.getFullUrl(false, false));
	        srcFile.renameTo(newFile);
	        
	        MediaScannerConnection.scanFile(getActivity(), new String[] { newFile.getAbsolutePath() }, null, null);
		}
		
		/**
		 * The message depends on whether the space ran out for a download or for a share and on
		 * whether totalToProcess is 1.
		 */
		private void complainAboutSpaceInDownloads(boolean forShare) {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment prev = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);

			if (prev != null) {
				ft.remove(prev);
				ft.addToBackStack(null);
			}

			String message;
			if (!forShare) {
				if (totalToProcess == 1) {
					message = getResources().getString(R.string.device_download_space_error_single);
				} else {
					message = getResources().getString(R.string.device_download_space_error_plural);
				}
			} else {
				if (totalToProcess == 1) {
					message = getResources().getString(R.string.device_share_space_error_single);
				} else {
					message = getResources().getString(R.string.device_share_space_error_plural);
				}
			}

			ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(
					ConnectAlertDialogTypes.AlertWarn, 
					message, 
					new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback() {
						@Override
						public void onAlertDismissed() {	
						}
					});
			alert.show(ft, ConnectAlertDialogFragment.FRAG_TAG);
			fm.executePendingTransactions();
		}
		
		/**
		 * Shows one of two messages, chosen by whether totalToProcess is 1.
		 */
		private void complainAboutDownloadFailed() {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment prev = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);

			if (prev != null) {
				ft.remove(prev);
				ft.addToBackStack(null);
			}
			String message;
			if (totalToProcess == 1) {
				message = getResources().getString(R.string.device_download_error_single);
			} else {
				message = getResources().getString(R.string.device_download_error_plural);
			}

			ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(
					ConnectAlertDialogTypes.AlertWarn, 
					message, 
					new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback() {
						@Override
						public void onAlertDismissed() {	
						}
					});
			alert.show(ft, ConnectAlertDialogFragment.FRAG_TAG);
			fm.executePendingTransactions();
		}
		
		private void complainAboutDownloadCompleted() {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment prev = fm.findFragmentByTag(ConnectDownloadDialogFragment.FRAG_TAG);

			if (prev != null) {
				ft.remove(prev);
				ft.addToBackStack(null);
			}
			String message;
			String checkText;
			String buttonText;
			if (totalToProcess == 1) {
				message = getResources().getString(R.string.device_download_complete_single);
				checkText = getResources().getString(R.string.device_download_delete_single);
				buttonText = getResources().getString(R.string.device_download_view_downloads);
			} else {
				message = getResources().getString(R.string.device_download_complete_plural);
				message = message.replace(SELECTED_FORMAT, ""+totalToProcess);
				checkText = getResources().getString(R.string.device_download_delete_plural);
				buttonText = getResources().getString(R.string.device_download_view_downloads);
			}
			checkText = checkText.replace(DRIVE_TYPE_FORMAT, ConnectUIFactory.getDriveTypeString());

			ConnectDownloadDialogFragment alert = ConnectDownloadDialogFragment.newInstance(
					message, 
					buttonText,
					checkText,
					new ConnectDownloadDialogFragment.ConnectDownloadDialogFragmentCallback() {
						@Override
						public void onAlertDismissed(boolean viewFiles, boolean deleteFiles) {	
							itemsLeftToProcess = adapter.getCheckedItems();
							if (mActionMode != null) {
								mActionMode.finish();
							}
							if (deleteFiles) {
								processedCount = 0;
								totalToProcess = itemsLeftToProcess.size();
								showDeleteProgressDialog();
								doDeleteNextItem(viewFiles);
							} else {
								if (viewFiles) {
									Intent launchMyDownloadsIntent = new Intent(getActivity(),ConnectMyDownloadsActivity.class);
									getActivity().startActivity(launchMyDownloadsIntent);
								} else {
									startThumbnailing();
								}
							}
						}
						});
			alert.show(ft, ConnectDownloadDialogFragment.FRAG_TAG);
			fm.executePendingTransactions();
		}
		
		
		
		/**
		 * Local entries open at once; a remote entry becomes a one-item queue downloaded into the
		 * share cache and is then opened with deleteAfter true.
		 */
		public void openItem(FileEntry item) {
			if (item.isLocal()) {
				openLocalItem(item, false);
			} else {
    			itemsLeftToProcess = new ArrayList<FileEntry>();
    			itemsLeftToProcess.add(item);
    			totalToProcess = 1;
    			downloadItemsCore(false, true);
			}
		}

		/**
		 * Menu variant: a remote entry is not downloaded here but opened through its URL by
		 * openRemoteItem.
		 */
		private void openItem() {
			final int selectedItemCount = adapter.getNumCheckedItems();
			if (selectedItemCount == 1) {
				FileEntry itemToOpen = adapter.getCheckedItems().get(0);
				if (isLocal) {
					openLocalItem(itemToOpen,false);
				} else {
					openRemoteItem(itemToOpen);
				}
			}
		}

		/**
		 * Opens a local file through a content URI and the custom chooser; when no app can take
		 * it, the alert is shown and, for a temporary copy, the file is removed.
		 */
		private void openLocalItem(FileEntry itemToOpen,boolean deleteAfter) {
		    if (mActionMode != null) {
	            mActionMode.finish();
	        }
			
			// A path without any dot is treated as having no type at all, so no app is offered.
			if (itemToOpen.getPath().lastIndexOf(".") == -1) {
				complainAboutOpenNoApp();
			} else {
				String ext = itemToOpen.getExtension();
				// The extension is uppercased with Locale.US so that the check does not depend on
				// the device locale; document types count a view in the analytics counter.
				ext = ext.toUpperCase(Locale.US);
				if(ext.endsWith("PDF") || ext.endsWith("TXT") || ext.endsWith("RTF")|| ext.endsWith("DOC") ||
					ext.endsWith("DOCX") || ext.endsWith("PPT")|| ext.endsWith("PPTX")|| ext.endsWith("XLS") ||
					ext.endsWith("XLSX")){
					LocalyticsConstants.engage((getActivity()), "view_document");
					LocalyticsConstants.DOCUMENTS_SUMMARY_VALUE.NO_OF_DOCUMENTS_VIEWED_RAW++;
				}
				File toOpen = new File(itemToOpen.getFullUrl(false, false));
				// The content URI is later granted read access for each chooser target in
				// generateCustomChooserIntent.
				Uri uri = ConnectFileProvider.getUriForFile(getActivity(), CONNECT_FILE_PROVIDER, toOpen);
				ArrayList<Uri> uris = new ArrayList<Uri>();
				
				uris.add(uri);
				String contentType = itemToOpen.getContentType();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, contentType);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				
				// The chooser is built first in every case, so its read-permission grants also
				// apply to the plain intent used on the special-case manufacturer.
				Intent intent2 = generateCustomChooserIntent(intent, uris , new String[]{CONNECT_PKG_STR}, false);
				try {
					// On devices reporting this manufacturer, the plain view intent is started
					// without the custom chooser.
					if(Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")){
						startActivity(intent);
					}else if (intent2 != null) {
						getActivity().startActivity(intent2);
					}
				} catch (Exception e) {
					Log.e("SDIN", "openLocalItem Exception: "+e.getMessage());
					complainAboutOpenNoApp();
					startThumbnailing();
					if (deleteAfter) {
    					File f = new File(itemToOpen.getFullUrl(false, false));
    					ConnectUIFactory.deleteViaContentProvider(getActivity().getApplicationContext(), f.getAbsolutePath());
    					f.delete();
					}
				}
			}
		}

		/**
		 * Local entries are shared directly; remote ones are downloaded first, from whatever is
		 * checked.
		 */
		private void shareItems() {
			List<FileEntry> items = adapter.getCheckedItems();
			if (isLocal) {
				shareLocalItems(items, false);
			} else {
    			shareRemoteItems(items);
			}
		}
		
		private void shareItem() {
			final int selectedItemCount = adapter.getNumCheckedItems();
			if (selectedItemCount == 1) {
				FileEntry itemToOpen = adapter.getCheckedItems().get(0);
				if (isLocal) {
					shareLocalItem(itemToOpen,false);
				} else {
					shareRemoteItem(itemToOpen);
				}
			}
		}
		
		/**
		 * Builds a content URI for each entry and sends them all in one multiple-send intent.
		 */
		private void shareLocalItems(List<FileEntry> items, boolean deleteAfter) {
		    if (mActionMode != null) {
	            mActionMode.finish();
	        }
			ArrayList<Uri> uris = new ArrayList<Uri>();
			Iterator<FileEntry> items2 = items.iterator();
			while (items2.hasNext()) {
				FileEntry itemToOpen = items2.next();
				final Uri uri = ConnectFileProvider.getUriForFile(getActivity(), CONNECT_FILE_PROVIDER, new File(itemToOpen.getFullUrl(false, false)));
				uris.add(uri);
			}
			// The first entry's content type is used for the whole batch; the menu only offers
			// share when all checked types match.
			FileEntry itemToOpen = items.get(0);
			String contentType = itemToOpen.getContentType();
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			shareIntent.setType(contentType);
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			// Only ActivityNotFoundException is caught, and files are removed on that failure only
			// when they are temporary copies.
			shareIntent = generateCustomChooserIntent(shareIntent, uris , new String[]{CONNECT_PKG_STR}, true);
			if (shareIntent != null) {
				try {
					startActivity(shareIntent);
				} catch (ActivityNotFoundException exception) {
					complainAboutShareNoApp();
					if (deleteAfter) {
						Iterator<FileEntry> iterator = items.iterator();
						while (iterator.hasNext()) {
							FileEntry fe = iterator.next();
							File f = new File(fe.getFullUrl(false, false));
	    					ConnectUIFactory.deleteViaContentProvider(getActivity().getApplicationContext(), f.getAbsolutePath());
	    					f.delete();
						}
					}
				}
			}
		}
		
		/**
		 * Single-file variant of the multiple share; thumbnails are restarted on failure.
		 */
		private void shareLocalItem(FileEntry itemToOpen, boolean deleteAfter) {
		    if (mActionMode != null) {
	            mActionMode.finish();
	        }
			File toOpen = new File(itemToOpen.getFullUrl(false, false));
			final Uri uri = ConnectFileProvider.getUriForFile(getActivity(), CONNECT_FILE_PROVIDER, toOpen);
			
			ArrayList<Uri> uris = new ArrayList<Uri>();
			uris.add(uri);
			String contentType = itemToOpen.getContentType();
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType(contentType);
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

			Intent shareIntent2 = generateCustomChooserIntent(shareIntent, uris, new String[]{CONNECT_PKG_STR}, true);
			
			if (shareIntent2 != null) {
				try {
					startActivity(shareIntent2);
				} catch (ActivityNotFoundException exception) {
					complainAboutShareNoApp();
					startThumbnailing();
					if (deleteAfter) {
    					ConnectUIFactory.deleteViaContentProvider(getActivity().getApplicationContext(), toOpen.getAbsolutePath());
    					toOpen.delete();
					}
				}
			}
		}
		
		/**
		 * Builds a chooser listing every app that handles the prototype, except the forbidden
		 * packages, sorted by label; it returns null after showing the no-app alert when no app is
		 * left.
		 */
		private Intent generateCustomChooserIntent(Intent prototype, ArrayList<Uri> uris, String[] forbiddenChoices, boolean isShare) {
	        List<Intent> targetedShareIntents = new ArrayList<Intent>();
	        List<HashMap<String, String>> intentMetaInfo = new ArrayList<HashMap<String, String>>();
	        Intent chooserIntent = null;

	        // Flags 0 means that only the prototype's own action, type and data decide the match.
	        List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(prototype, 0);
	        
	        if(!resInfo.isEmpty()){
	            for (ResolveInfo resolveInfo : resInfo){
	                // Entries without activity info and entries from forbidden packages are
	                // skipped.
	                if (resolveInfo.activityInfo == null
	                    || Arrays.asList(forbiddenChoices).contains(resolveInfo.activityInfo.packageName))
	                    continue;

	                HashMap<String, String> info = new HashMap<String, String>();
	                info.put("packageName", resolveInfo.activityInfo.packageName);

	                final Iterator<Uri> iterator = uris.iterator();
	                while (iterator.hasNext()) {
		                // Each remaining package gets read permission on every URI, because the
		                // chooser targets are started with explicit components.
		                getActivity().grantUriPermission(resolveInfo.activityInfo.packageName, iterator.next(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
	                }
	                info.put("className", resolveInfo.activityInfo.name);
	                String appName = String.valueOf(resolveInfo.activityInfo.loadLabel(getActivity().getPackageManager()));
	                info.put("simpleName", appName);
	                intentMetaInfo.add(info);
	            }
	            
	            if (!intentMetaInfo.isEmpty()) {
	                // Sorted by app label with String.compareTo, so the order is case-sensitive.
	                Collections.sort(intentMetaInfo, new Comparator<Map<String, String>>() {
	                    @Override
	                    public int compare(Map<String, String> map, Map<String, String> map2) {
	                        return map.get("simpleName").compareTo(map2.get("simpleName"));
	                    }
	                });

	                for (Map<String, String> metaInfo : intentMetaInfo) {
	                	// Each target is a copy of the prototype bound to one component, with the
	                	// prototype's data and type set again.
	                	Intent targetedShareIntent = (Intent) prototype.clone();
	                    targetedShareIntent.setPackage(metaInfo.get("packageName"));
	                    targetedShareIntent.setClassName(metaInfo.get("packageName"), metaInfo.get("className"));

	    				targetedShareIntent.setDataAndType(prototype.getData(), prototype.getType());
	                    targetedShareIntents.add(targetedShareIntent);
	                }

	                // The first sorted target becomes the chooser's main intent and the rest are
	                // added as initial intents; for example, labels A, B, C give a chooser around
	                // A with B and C as extras.
	                if (isShare) {
    	                chooserIntent = Intent.createChooser(targetedShareIntents.get(0), getString(R.string.device_share_title));
	                } else {
    	                chooserIntent = Intent.createChooser(targetedShareIntents.get(0), getString(R.string.device_open_title));
	                }
	                targetedShareIntents.remove(0);
	                Intent[] extraIntents = targetedShareIntents.toArray(new Intent[targetedShareIntents.size()]);
	                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
	            } else {
	            	complainAboutOpenNoApp();
	            }
	    	} else {
            	complainAboutOpenNoApp();
	    	}
	        // Callers check for null before starting anything.
	        return chooserIntent;
	    }
		
		private void complainAboutOpenNoApp() {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment prev = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);

			if (prev != null) {
				ft.remove(prev);
				ft.addToBackStack(null);
			}

			String message = getResources().getString(R.string.device_open_error);
            ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(
                    ConnectAlertDialogTypes.AlertWarn, 
                    message, 
                    new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback() {
						@Override
						public void onAlertDismissed() {	
						}
					});
            alert.show(ft, ConnectAlertDialogFragment.FRAG_TAG);
			fm.executePendingTransactions();
		}
		
		private void complainAboutShareNoApp() {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment prev = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);

			if (prev != null) {
				ft.remove(prev);
				ft.addToBackStack(null);
			}

			String message = getResources().getString(R.string.device_share_error);
            ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(
                    ConnectAlertDialogTypes.AlertWarn, 
                    message, 
                    new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback() {
						@Override
						public void onAlertDismissed() {	
						}
					});
            alert.show(ft, ConnectAlertDialogFragment.FRAG_TAG);
			fm.executePendingTransactions();
		}
		
		
		/**
		 * Opens a remote file by URL without downloading; the last path segment is fully encoded,
		 * and spaces and '#' in the rest of the URL are escaped as well.
		 */
		private void openRemoteItem(FileEntry itemToOpen) {
		    if (mActionMode != null) {
	            mActionMode.finish();
	        }
			String url = itemToOpen.getFullUrl(false, true);
			// For example, a last segment of "a b#1.txt" becomes "a%20b%231.txt", while the folder
			// part keeps its slashes.
			int index = url.lastIndexOf("/");
			String name = url.substring(index + 1);
			name = Uri.encode(name);
			url = url.substring(0,index + 1) + name;
			// These replacements only change the folder part, because the last segment no longer
			// contains spaces or '#'.
			url = url.replace(" ", "%20");
			url = url.replace("#", "%23");
			ArrayList<Uri> uris = new ArrayList<Uri>();
			final Uri uri = Uri.parse(url);
			uris.add(uri);
			String contentType = itemToOpen.getContentType();
			Intent openIntent = new Intent(Intent.ACTION_VIEW);
			openIntent.setDataAndType(uri, contentType);
			openIntent.putExtra(Intent.EXTRA_STREAM, uri);
			openIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			Intent openIntent2 = generateCustomChooserIntent(openIntent, uris, new String[]{CONNECT_PKG_STR}, false);
			if (openIntent2 != null) {
				startActivity(openIntent2);
			}
		}

		/**
		 * Builds a one-entry queue and downloads it into the share cache with forShare, so the
		 * finished file is shared.
		 */
		private void shareRemoteItem(FileEntry itemToOpen) {
			itemsLeftToProcess = new ArrayList<FileEntry>();
			itemsLeftToProcess.add(itemToOpen);
			totalToProcess = 1;
			downloadItemsCore(true, false);
		}
		
		/**
		 * The argument is not used; downloadItems re-reads the checked entries.
		 */
		private void shareRemoteItems(List<FileEntry> items) {
			downloadItems(true);
		}
		
		/**
		 * Shows the rename dialog for the single checked entry, together with its type and the
		 * full list of entries.
		 */
		private void renameItems() {
			final int selectedItemCount = adapter.getNumCheckedItems();
			if (selectedItemCount == 1) {
				final FileEntry itemToRename = adapter.getCheckedItems().get(0);
				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				Fragment prev = fm.findFragmentByTag(ConnectRenameDialogFragment.FRAG_TAG);
	
				if (prev != null) {
					ft.remove(prev);
					ft.addToBackStack(null);
				}
				// The old name includes the extension, so keeping the extension unchanged in the
				// dialog keeps the file type.
				final String oldName = itemToRename.getDisplayName() + itemToRename.getExtension();
	            ConnectRenameDialogFragment alert = ConnectRenameDialogFragment.newInstance(
	            		oldName, 
	            		new ConnectRenameDialogFragment.ConnectRenameDialogFragmentCallback() {
							@Override
							public void onRenameCancelled() {	
							}

							@Override
							public void onRenameDismissed(String newName) {
								// An unchanged name only ends the action mode, with no filesystem
								// or device call.
								if (newName.equals(oldName)) {
									if (mActionMode != null) {
									     mActionMode.finish();
									}
									startThumbnailing();
								} else {
									if (isLocal) {
										doRenameLocal(itemToRename,newName);
									} else {
										doRenameRemote(itemToRename,newName);
									}
								}
							}
						}, isLocal, itemToRename.isDirectory(), adapter.getAllItems());
	            alert.show(ft, ConnectRenameDialogFragment.FRAG_TAG);
				fm.executePendingTransactions();
			}
		}
		
		/**
		 * Renames within the same parent folder; for example, "/x/a.txt" renamed to "b.txt"
		 * becomes "/x/b.txt".
		 */
		private void doRenameLocal(FileEntry itemToRename, String newName) {
			File f = new File(itemToRename.getFullUrl(false, false));
			// The parent path is given a trailing slash before the new name is added, in case it
			// lacks one.
			String newPath = f.getParent();
			if (!newPath.endsWith("/")) {
				newPath += "/";
			}
			newPath += newName;
    		f.renameTo(new File(newPath));
    		if (mActionMode != null) {
			     mActionMode.finish();
			}
    		getFileList();
			startThumbnailing();
		}
		
		/**
		 * Renames on the device with a MoveRenameTask while a progress dialog is shown.
		 */
		private void doRenameRemote(final FileEntry itemToRename, String newName) {
			showRenameDialog();
			MoveRenameTask task = new MoveRenameTask(new IMoveRenameTaskHandler() {

				@Override
				public void moveRenameSuccessful(FileEntry entry, boolean isMove) {
					// On success the dialog is not closed here; getFileList starts a remote
					// listing whose callbacks close it.
					getActivity().runOnUiThread(new Runnable() {
						public void run(){
							if (mActionMode != null) {
							     mActionMode.finish();
							}
				    		getFileList();
							startThumbnailing();
						}
					});
				}

				// cardIssue chooses between the memory-card alert and the plain rename alert; both
				// end the action mode when dismissed.
				@Override
				public void moveRenameFailed(final boolean cardIssue, FileEntry entry, boolean isMove) {
					getActivity().runOnUiThread(new Runnable() {
						public void run(){
							hideAnyProgressDialog();
							if (cardIssue) {
								complainAboutCardError();
							} else {
								complainAboutRenameFail();
							}
						}
					});
				}
			}, itemToRename, newName, false);
			task.execute(new Device[] { mWearableSdk.getCurrentDevice() });
		}
		
		private void complainAboutRenameFail() {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment prev = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);

			if (prev != null) {
				ft.remove(prev);
				ft.addToBackStack(null);
			}

			String message = getResources().getString(R.string.device_rename_error);
			message = message.replace(DRIVE_TYPE_FORMAT, ConnectUIFactory.getDriveTypeString());
            ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(
                    ConnectAlertDialogTypes.AlertWarn, 
                    message, 
                    new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback() {
						@Override
						public void onAlertDismissed() {
							getActivity().runOnUiThread(new Runnable() {
								public void run(){
									if (mActionMode != null) {
									     mActionMode.finish();
									}
									startThumbnailing();
								}
							});
						}
					});
            alert.show(ft, ConnectAlertDialogFragment.FRAG_TAG);
			fm.executePendingTransactions();
		}
		
		/**
		 * Releases the delete wake lock first, since this alert also ends a failed remote delete
		 * chain.
		 */
		private void complainAboutCardError () {
			if (mDeletemWakelock.isHeld()) {
				mDeletemWakelock.release();
			}
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment prev = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);

			if (prev != null) {
				ft.remove(prev);
				ft.addToBackStack(null);
			}

			String message = getResources().getString(R.string.device_sd_card_error);
			Device currentDevice = WearableSDK.getInstance().getCurrentDevice();
			// The read-only message replaces the generic one only when the current device reports
			// at least one card and its first card is read-only.
			if (currentDevice != null && currentDevice.getDeviceSettings() != null && currentDevice.getDeviceSettings().getNumberOfCards() > 0) {
				if (currentDevice.getDeviceSettings().getCard(0).isReadOnly()) {
					message = getResources().getString(R.string.device_sd_card_read_only_error);
				}
			}
            ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(
                    ConnectAlertDialogTypes.AlertWarn, 
                    message, 
                    new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback() {
						@Override
						public void onAlertDismissed() {
							getActivity().runOnUiThread(new Runnable() {
								public void run(){
									if (mActionMode != null) {
									     mActionMode.finish();
									}
									startThumbnailing();
								}
							});
						}
					});
            alert.show(ft, ConnectAlertDialogFragment.FRAG_TAG);
			fm.executePendingTransactions();
		}

		
		/**
		 * Asks for confirmation, with {count} filled in the message, and deletes only when the
		 * dialog reports a yes.
		 */
		private void deleteItems() {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment prev = fm.findFragmentByTag(ConnectQuestionDialogFragment.FRAG_TAG);

			if (prev != null) {
				ft.remove(prev);
				ft.addToBackStack(null);
			}
			final int selectItemsCount = adapter.getNumCheckedItems();
			String title = getResources().getString(R.string.device_delete_title);
			// The singular message is used only when exactly one entry is checked.
			String message = getResources().getString(selectItemsCount == 1 ? R.string.device_delete_message_single: R.string.device_delete_message_plural);
			if (isLocal) {
				title.replace(DRIVE_TYPE_FORMAT, getResources().getString(R.string.android_device));
			} else {
				title.replace(DRIVE_TYPE_FORMAT, ConnectUIFactory.getDriveTypeString());
			}
			message = message.replace(SELECTED_FORMAT, ""+selectItemsCount);
			String ok = getResources().getString(R.string.device_select_menu_delete);
			ConnectQuestionDialogFragment alert = ConnectQuestionDialogFragment.newInstance(
					null, 
					message, 
					ok,
					new ConnectQuestionDialogFragment.ConnectQuestionDialogFragmentCallback() {
						@Override
						public void onAlertDismissed(boolean shouldDelete) {	
							// The delete runs after the dialog closes, while the action mode and
							// its checks are still active.
							if (shouldDelete) {
    							doDeleteInternal();
							}
						}
					});
            alert.show(ft, ConnectQuestionDialogFragment.FRAG_TAG);
			fm.executePendingTransactions();
		}
		
		/**
		 * Local entries are deleted at once; device entries are deleted one at a time.
		 */
		private void doDeleteInternal () {
			if (isLocal) {
				doDeleteLocal();
			} else {
    			doDeleteRemote();
			}
		}
		
		/**
		 * Each checked file is removed through the content provider and then from disk, and the
		 * folder is listed again.
		 */
		private void doDeleteLocal() {
			List<FileEntry> items = adapter.getCheckedItems();
			Iterator<FileEntry> items2 = items.iterator();
			
			while (items2.hasNext()) {
				FileEntry fe = items2.next();
				File f = new File(fe.getFullUrl(false, false));
				// Going through the content provider first lets media listings drop the file along
				// with the disk copy.
				ConnectUIFactory.deleteViaContentProvider(getActivity().getApplicationContext(), f.getAbsolutePath());
				f.delete();
			}
    		if (mActionMode != null) {
			     mActionMode.finish();
			}
    		getFileList();
			startThumbnailing();
		}

		
		/**
		 * Resets the counters, queues the checked entries, shows the progress dialog and holds the
		 * screen on while the chain runs.
		 */
		private void doDeleteRemote() {
			processedCount = 0;
			taskCancelled = false;
			itemsLeftToProcess = adapter.getCheckedItems();
			totalToProcess = itemsLeftToProcess.size();
			showDeleteProgressDialog();
			// Every path that ends the chain releases this lock: completion, either failure alert,
			// onPause and onDestroy.
			mDeletemWakelock.acquire();
			doDeleteNextItem(false);
		}
		
		/**
		 * Handles one step of the delete chain: the head entry is removed from the queue before
		 * its task runs, and each success calls this again until the queue is empty.
		 */
		private void doDeleteNextItem(final boolean jumpToDownloads) {
			// When empty, the queue is set to null, the mode ends and the folder is listed again;
			// the progress dialog is closed by that listing, or directly when jumping to the
			// downloads screen.
			if (itemsLeftToProcess.size() == 0) {
				if (mDeletemWakelock.isHeld()) {
    				mDeletemWakelock.release();
				}
				itemsLeftToProcess = null;
				if (mActionMode != null) {
					mActionMode.finish();
				}
                getFileList();
                if (jumpToDownloads) {
                	hideAnyProgressDialog();
					Intent launchMyDownloadsIntent = new Intent(getActivity(),ConnectMyDownloadsActivity.class);
					getActivity().startActivity(launchMyDownloadsIntent);
                } else {
                    startThumbnailing();
                }
			} else {
				FileEntry entry = itemsLeftToProcess.get(0);
				itemsLeftToProcess.remove(entry);
				
				// The last constructor flag is true only for the final entry, because the queue
				// has already been shortened.
				DeleteTask task = new DeleteTask(new IDeleteTaskHandler() {

					// Progress is counted on the UI thread; for example, three entries show 33, 66
					// and then 100.
					@Override
					public void deleteSuccessful(FileEntry deletedEntry) {
    					if (!taskCancelled) {
    						Activity act = getActivity();
    						if (act != null) {
	    						act.runOnUiThread(new Runnable() {
									public void run(){
										processedCount++;
										double percentage = (double)processedCount / (double)totalToProcess * 100.0;
										if (progressDialog != null) {
											progressDialog.setProgress((int)percentage);
										}
										doDeleteNextItem(jumpToDownloads);
									}
								});
    						}
    					}
					}

					// A failure stops the chain, refreshes the listing and shows either the card
					// alert or the delete alert.
					@Override
					public void deleteFailed(final boolean cardIssue, FileEntry deletedEntry) {
    					if (!taskCancelled) {
    						Activity act = getActivity();
    						if (act != null) {
	    						act.runOnUiThread(new Runnable() {
									public void run(){
										hideAnyProgressDialog();
										getFileList();
										if (cardIssue) {
											complainAboutCardError();
										} else {
    										complainAboutDeleteFail();
										}
									}
								});
    						}
    					}
					}
				}, entry, itemsLeftToProcess.size() == 0);
				task.execute(new Device[]{mWearableSdk.getCurrentDevice()});
			}
		}
		
		/**
		 * The singular or plural text is chosen from the checked count at the time the alert is
		 * shown.
		 */
		private void complainAboutDeleteFail() {
			if (mDeletemWakelock.isHeld()) {
				mDeletemWakelock.release();
			}
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment prev = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);

			if (prev != null) {
				ft.remove(prev);
				ft.addToBackStack(null);
			}

			String message = getResources().getString(adapter.getNumCheckedItems() == 1 ? R.string.device_delete_error_single: R.string.device_delete_error_plural);
			message = message.replace(DRIVE_TYPE_FORMAT, ConnectUIFactory.getDriveTypeString());
            ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(
                    ConnectAlertDialogTypes.AlertWarn, 
                    message, 
                    new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback() {
						@Override
						public void onAlertDismissed() {
							getActivity().runOnUiThread(new Runnable() {
								public void run(){
									if (mActionMode != null) {
									     mActionMode.finish();
									}
									startThumbnailing();
								}
							});
						}
					});
            alert.show(ft, ConnectAlertDialogFragment.FRAG_TAG);
			fm.executePendingTransactions();
		}
		
		/**
		 * Title depends on the checked count; progress starts at processedCount, which both
		 * callers have just reset to 0.
		 */
		private void showDeleteProgressDialog(){
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment prev = fm.findFragmentByTag(ConnectProgressDialogFragment.FRAG_TAG);
			if (prev != null) {
				ft.remove(prev);
				ft.addToBackStack(null);
			}
			progressDialog = ConnectProgressDialogFragment.newInstance(getResources().getString(adapter.getNumCheckedItems() == 1 ? R.string.device_delete_progress_single: R.string.device_delete_progress_plural));
			progressDialog.setProgress(processedCount);
			progressDialog.show(ft, ConnectProgressDialogFragment.FRAG_TAG);
		}
		
		/**
		 * Shown while a remote rename runs; it carries no cancel callback.
		 */
		private void showRenameDialog(){
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment prev = fm.findFragmentByTag(ConnectProgressDialogFragment.FRAG_TAG);
			if (prev != null) {
				ft.remove(prev);
				ft.addToBackStack(null);
			}
			progressDialog = ConnectProgressDialogFragment.newInstance(getResources().getString(R.string.device_rename_progress));
			progressDialog.show(ft, ConnectProgressDialogFragment.FRAG_TAG);
		}
		
		/**
		 * Singular or plural by totalToProcess; cancelling the dialog cancels the download on the
		 * UI thread and restarts thumbnails.
		 */
		private void showDownloadDialog(){
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment prev = fm.findFragmentByTag(ConnectProgressDialogFragment.FRAG_TAG);
			if (prev != null) {
				ft.remove(prev);
				ft.addToBackStack(null);
			}
			String message;
			if (totalToProcess == 1) {
				message = getString(R.string.device_download_progress_single);
			} else {
				message = getString(R.string.device_download_progress_plural);
			}
			progressDialog = ConnectProgressDialogFragment.newInstance(
					message, 
					new ConnectProgressDialogFragment.ConnectProgressDialogFragmentCallback() {
						// Cancel is routed through cancelDownload, which sets taskCancelled so
						// that late download callbacks do nothing.
						@Override
						public void onAlertCanceled() {
							getActivity().runOnUiThread(new Runnable() {
								public void run(){
									cancelDownload(true);
								}
							});
						}
					});
			progressDialog.setProgress(0);
			progressDialog.show(ft, ConnectProgressDialogFragment.FRAG_TAG);
		}	
	}
}
