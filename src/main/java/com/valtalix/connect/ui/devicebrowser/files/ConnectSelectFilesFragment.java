package com.valtalix.connect.ui.devicebrowser.files;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.valtalix.connect.AbstractConnectActivity;
import com.valtalix.connect.AbstractConnectNavDrawerActivity;
import com.valtalix.connect.ConnectApplication;
import com.valtalix.connect.R;
import com.valtalix.connect.data.type.ConnectDeviceBrowserLayoutMode;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.devicebrowser.AbstractConnectDeviceBrowserFragment;
import com.valtalix.connect.ui.devicebrowser.files.gallery.ConnectSelectGalleryActivity;
import com.valtalix.connect.ui.devicebrowser.music.songs.ConnectMusicSongDetailActivity;
import com.valtalix.connect.ui.devicebrowser.photos.ConnectPhotosViewerActivity;
import com.valtalix.connect.ui.devicebrowser.videos.ConnectVideoViewerActivity;
import com.valtalix.connect.ui.settings.downloads.AbstractFileSystemBrowsingFragment;
import com.valtalix.connect.ui.settings.downloads.ConnectMyDownloadsActivity;
import com.valtalix.connect.ui.settings.downloads.ConnectMyDownloadsSelectDirectoryActivity;
import com.valtalix.connect.ui.settings.downloads.ConnectSelectDestinationActivity;
import com.valtalix.connect.ui.widget.ConnectAlertDialogFragment;
import com.valtalix.connect.ui.widget.ConnectAlertDialogTypes;
import com.valtalix.connect.ui.widget.ConnectCreateFolderDialogFragment;
import com.valtalix.connect.ui.widget.ConnectProgressDialogFragment;
import com.valtalix.connect.ui.widget.ConnectSortDialogFragment;
import com.lorberia.sdk.ILocalFileChangedHandler;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.tasks.CreateDirectoryTask;
import com.lorberia.sdk.tasks.ICreateDirectoryTaskHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Browses a folder tree on the connected device, or the local download storage when isLocal is
 * set. It handles back navigation, folder creation and opening files in viewers.
 */
public class ConnectSelectFilesFragment extends AbstractConnectDeviceBrowserFragment
                                        implements AbstractFileSystemBrowsingFragment.FileBrowsingListener<FileEntry>, ILocalFileChangedHandler {

	
	// our tag
	public static final String FRAG_TAG = "fragment-" + ConnectSelectFilesFragment.class.getName();

	
	// instance state keys
	private static final String CURRENT_DIR = "com.valtalix.connect.CURRENT_DIR";
	private static final String IS_LOCAL = "com.valtalix.connect.IS_LOCAL";
	private static final String IS_SELECTING = "com.valtalix.connect.IS_SELECTING";
	private static final String IS_NAVIGATE_TO_CURRENT_DIR = "com.valtalix.connect.IS_NAVIGATE_TO_CURRENT_DIR";

	// the browsing fragment
	private ConnectSelectFileBrowsingFragment browsingFragment;

	/**
	 * Passed through to every browsing fragment created by navigateTo.
	 */
	public interface ISelectNotificationHandler {
		void selectionStarted();
		void selectionEnded();
	}

	/**
	 * Holds "/" at the remote root, or "SHOW_ROOT_STORAGE_DEVICES" while the local storage-roots
	 * list is shown.
	 */
	private String currentDir = null;
	
	// flag to determine whether the current directory should be the current working dir (from the app) 
	// or just the root directory of the connected device
    
	private boolean isNavigateToCurrentDir = false;
	
	
	private String currentDirToNavigate = null;

	// external storage manager
	private RealStoragePathLibrary realPath;
	/**
	 * Filled on the first back press; either may be null if the storage library does not report
	 * it.
	 */
	private String internalStoragePath;
	private String microSDPath;

	// flag indicating whether we should use the local file system
	private boolean isLocal;

	// flag indicating that we are picking files as opposed to browsing them
	private boolean isSelecting;

	// the current entry
	private FileEntry currentEntry;

	
	//
	// can be set externally to specify where we open to when started
	//
	public static String OverrideStartingDir = null;
	
	// progress dialog to show when creating a folder
	private ConnectProgressDialogFragment progressDialog;

	// interface to notify of this view's selection state 
	//
	private ISelectNotificationHandler mHandler;
	
	/**
	 * Android re-creates fragments through this public no-argument constructor.
	 */
	public ConnectSelectFilesFragment() {}

	//
	// factory methods
	//
	public static final ConnectSelectFilesFragment newInstance(boolean isLocal, boolean isSelecting) {
	    ConnectSelectFilesFragment result = new ConnectSelectFilesFragment();
	    result.isLocal = isLocal;
	    result.isSelecting = isSelecting;
	    result.isNavigateToCurrentDir = false;
	    return result;
	}
	
	public static final ConnectSelectFilesFragment newInstance(boolean isLocal, boolean isSelecting, boolean isNavigateToCurrentDir) {
		ConnectSelectFilesFragment result = new ConnectSelectFilesFragment();
		result.isLocal = isLocal;
		result.isSelecting = isSelecting;
		result.isNavigateToCurrentDir = isNavigateToCurrentDir;
		return result;
	}
	
	/**
	 * Presets currentDir so onCreateView opens at pathToNavigate instead of the default.
	 */
	public static final ConnectSelectFilesFragment newInstance(boolean isLocal, boolean isSelecting, String pathToNavigate, ISelectNotificationHandler handler) {
	    
	    ConnectSelectFilesFragment result = new ConnectSelectFilesFragment();
	    result.isLocal = isLocal;
	    result.isSelecting = isSelecting;
	    result.isNavigateToCurrentDir = false;
	    result.currentDir = pathToNavigate;
	    result.mHandler = handler;
	    return result;
	}
	
	//
	// onCreateView() - create our UI
	//
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// inflate the UI
		View result = inflater.inflate(R.layout.wfd_device_browser_files_fragment, container, false);

		// A fragment rebuilt after a turn has lost its handler; its activity stands in when it is one.
		if (mHandler == null && getActivity() instanceof ISelectNotificationHandler) {
			mHandler = (ISelectNotificationHandler) getActivity();
		}
		// restore the mode flags after re-creation
		if (savedInstanceState != null) {
			isLocal = savedInstanceState.getBoolean(IS_LOCAL, isLocal);
			isSelecting = savedInstanceState.getBoolean(IS_SELECTING, isSelecting);
			isNavigateToCurrentDir = savedInstanceState.getBoolean(IS_NAVIGATE_TO_CURRENT_DIR, isNavigateToCurrentDir);
		}

		// currentDir is already set when the third factory passed a path or onResume applied an
		// override; those win over saved state and defaults.
		if (currentDir == null) {
			if (savedInstanceState != null && savedInstanceState.containsKey(CURRENT_DIR)) {
				currentDir = savedInstanceState.getString(CURRENT_DIR);
				if (isLocal)
					navigateTo(currentDir);
			} else if (isLocal) {
				currentDir = ConnectUIFactory.getDownloadsDirectory().getAbsolutePath();
				// Only the local case navigates here. Remote navigation waits for onResume, which
				// first checks that a device is connected.
				navigateTo(currentDir);
			} else {
				currentDir = "/";
				if (isNavigateToCurrentDir) {
					// Reopen at the folder last shown for the device. The downloads directory is a
					// local path, so if it was stored there the root is used instead.
					currentDir = ConnectApplication.currentDirPath;
					if (currentDir != null && currentDir.equals(ConnectUIFactory.getDownloadsDirectory().getAbsolutePath()))
						currentDir = "/";
				}
			}
		}
		
		setHasOptionsMenu(true);

		return result;
	}

	//
	// onSaveInstanceState() - keep the directory and mode flags across re-creation
	//
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(IS_LOCAL, isLocal);
		outState.putBoolean(IS_SELECTING, isSelecting);
		outState.putBoolean(IS_NAVIGATE_TO_CURRENT_DIR, isNavigateToCurrentDir);
		if (currentDir != null)
			outState.putString(CURRENT_DIR, currentDir);
	}

	//
	// navigateTo() - show the contents of the given directory
	//
	private void navigateTo(String dir) {
		
		// form the file entry describing the current directory
		FileEntry file = new FileEntry();
		if (isLocal) {
			// "__LOCAL__" stands in for a device name so the entry is marked as local.
			file.setFullUrl("__LOCAL__", dir, false, true);
			
		} else {
			Device device = WearableSDK.getInstance().getCurrentDevice();
			// With no device, restart the UI and leave currentDir and the browsing fragment
			// unchanged.
			if (device == null) {
				ConnectUIFactory.restart();
				return;
			}
			file.setFullUrl(device.getHardwareManager().getDeviceName(), dir, false, false);
		}

		// A new browsing fragment is built on every navigation. It is added the first time and
		// replaces the old one afterwards, always under the same tag.
		Fragment frag = getFragmentManager().findFragmentByTag(ConnectSelectFileBrowsingFragment.FRAG_TAG);

		browsingFragment = ConnectSelectFileBrowsingFragment.newInstance(file, isLocal, isSelecting, mHandler);
		if (frag == null) {

			getFragmentManager().beginTransaction().add(R.id.deviceBrowser_files_fragmentContainer, browsingFragment, ConnectSelectFileBrowsingFragment.FRAG_TAG).commit();
			// currentDir is taken from the entry's path, not from the dir argument.
			currentDir = file.getPath();

		} else {

			getFragmentManager().beginTransaction().replace(R.id.deviceBrowser_files_fragmentContainer, browsingFragment, ConnectSelectFileBrowsingFragment.FRAG_TAG).commit();
			currentDir = file.getPath();
		}
		//
		if (!isLocal) {
			// Only remote paths are stored app-wide. A later instance created with
			// isNavigateToCurrentDir reopens from this value.
			ConnectApplication.currentDirPath = currentDir;
		}

		// update the action bar
		currentEntry = file;
		// currentEntry is kept so numberOfNewLocalFilesChanged can redraw the title for the same
		// folder.
		updateActionBar(file);
	}

	//
	// updateActionBar() - update the action bar state
	//
	public void updateActionBar(FileEntry file) {

		// get the activity
		//
		Activity activity = getActivity();
		AbstractConnectNavDrawerActivity navDrawerActivity = null;
		ConnectMyDownloadsActivity myDownloadsActivity = null;
		ConnectMyDownloadsSelectDirectoryActivity myDownloadsSelectDirectoryActivity = null;
		ConnectSelectDestinationActivity myDestActivity = null;

		if (activity instanceof AbstractConnectNavDrawerActivity)
			navDrawerActivity = (AbstractConnectNavDrawerActivity) activity;
		else if (activity instanceof ConnectMyDownloadsActivity)
			myDownloadsActivity = (ConnectMyDownloadsActivity) activity;
		else if (activity instanceof ConnectMyDownloadsSelectDirectoryActivity)
			myDownloadsSelectDirectoryActivity = (ConnectMyDownloadsSelectDirectoryActivity) activity;
		else if (activity instanceof ConnectSelectDestinationActivity)
			myDestActivity = (ConnectSelectDestinationActivity) activity;
		
		// Local titles are set only in the My Downloads activity: the downloads directory shows
		// the menu label, any other folder shows its own name. The select-directory activity keeps
		// its own title.
		if (isLocal) {

			if (myDownloadsSelectDirectoryActivity == null) {

				if (!currentDir.equals(ConnectUIFactory.getDownloadsDirectory().getAbsolutePath())) {
					// set title to current folder
					//
					if (myDownloadsActivity != null)
						myDownloadsActivity.updateActionBar(file.getDisplayName());
				} else {
					// set title to My Downloads
					//
					if (myDownloadsActivity != null)
						myDownloadsActivity.updateActionBar(getString(R.string.menu_downloads));
				}

			}

		} else {

			// if we are not at the root, then we need to set the title to the folder
			//
			if (!currentDir.equals("/")) {

				// update the title - folder name, and flag to indicate that we have a parent
				//
				if (navDrawerActivity != null)
					navDrawerActivity.updateActionBar(false, file.getDisplayName());

				if (myDestActivity != null)
					myDestActivity.updateActionBar(file);

			} else {

				// set title to device name
				//
				if (navDrawerActivity != null)
					navDrawerActivity.updateActionBar(true, WearableSDK.getInstance().getCurrentDevice().getName());
				
				if (myDestActivity != null)
					myDestActivity.updateActionBar(null);
			}
			
		}
	}

	//
	// forceRefresh() - force a refresh
	//
	public void forceRefresh() {
		navigateTo(currentDir);
	}


	//
	// onResume() - apply any override start directory and refresh if a device is connected
	//
	@Override
	public void onResume() {
		super.onResume();
		
		
        // The override is static and applies once. A remote instance consumes and clears it; a
        // local instance closes its activity and leaves the override set.
        if (OverrideStartingDir != null) {
            if (isLocal) {
                this.getActivity().finish();
                return;
            } else {
                // start at the override path
                //
                currentDir = OverrideStartingDir;
                OverrideStartingDir = null;
            }
        }
        
        // Without a device, return before registering as a change handler. onPause still
        // unregisters, whether or not this step ran.
        if (WearableSDK.getInstance().getCurrentDevice() == null) return;
        
        Activity act = this.getActivity();
        if (act instanceof AbstractConnectNavDrawerActivity) {
            AbstractConnectNavDrawerActivity naa = (AbstractConnectNavDrawerActivity)act;
            if (currentDir.equals("/") && naa != null) {
                naa.updateActionBar(true, WearableSDK.getInstance().getCurrentDevice().getName());
            }
        }
        
        // Registered here and removed in onPause, so local-file change callbacks arrive only while
        // this fragment is resumed.
        WearableSDK.getInstance().getLocalFileManager().addChangedHandler(this);
        
        // Every resume rebuilds the browsing fragment for currentDir, which also picks up sort or
        // layout changes.
        if (WearableSDK.getInstance().getCurrentDevice() != null && WearableSDK.getInstance().getCurrentDevice().getHardwareManager() != null)
            navigateTo(currentDir);
	}

	//
	// onPause() - on pause
	//
	@Override
	public void onPause() {
		super.onPause();
		
		// stop any thumbnailing
		if (browsingFragment != null) browsingFragment.stopThumbnailing();
		
		WearableSDK.getInstance().getLocalFileManager().removeChangedHandler(this);
	}

	//
	// process back button presses
	//
	@Override
	protected boolean onBackPressed() {

	    boolean consumed = true; // assume the back press is handled here
	    
		// The storage root paths are looked up lazily, on the first back press only, and then
		// reused.
		if(realPath == null) {
			realPath = new RealStoragePathLibrary(this.getActivity());
			internalStoragePath = realPath.getInbuiltStoragePath();
			microSDPath = realPath.getMicroSDStoragePath();
		}

		// On the local side, backing out of the top of internal storage or the microSD card shows
		// the list of storage roots instead of leaving. currentDir then holds the
		// "SHOW_ROOT_STORAGE_DEVICES" marker rather than a real path.
		if(currentDir != null && isLocal && internalStoragePath != null && currentDir.equals(internalStoragePath)) {

			browsingFragment.setRootStorageDevices();
			currentDir = "SHOW_ROOT_STORAGE_DEVICES";

		} else if(currentDir != null && isLocal && microSDPath != null && currentDir.equals(microSDPath)) {

			browsingFragment.setRootStorageDevices();
			currentDir = "SHOW_ROOT_STORAGE_DEVICES";

		} else if(currentDir.equals("SHOW_ROOT_STORAGE_DEVICES")) {
			consumed = false;// let Android handle the back button

		} else if (currentDir != null && !currentDir.equals("/")) {
			// Step up one level by string surgery. For example, "/a/b/" loses its trailing slash
			// to become "/a/b", is cut after the last slash to "/a/", then loses the slash again
			// to "/a". For "/a" the cut gives "/", which is kept because its length is 1.
			if (currentDir.endsWith("/"))
				currentDir = currentDir.substring(0, currentDir.length()-1);
			String newDir = currentDir.substring(0, currentDir.lastIndexOf("/")+1);
			if (newDir.length() > 1 && newDir.endsWith("/")) newDir = newDir.substring(0, newDir.length()-1);
			navigateTo(newDir);
		} else {
            Activity act = this.getActivity();
            if (act instanceof AbstractConnectNavDrawerActivity) {
                AbstractConnectNavDrawerActivity naa = (AbstractConnectNavDrawerActivity)act;
                // At the root while a search is active, back only ends the search and restores the
                // device-name title. It stays in this screen and does not disconnect.
                if (currentDir.equals("/") && naa != null && naa.isInSearchMode()) {
                    naa.endSearch();
                    naa.updateActionBar(true, WearableSDK.getInstance().getCurrentDevice().getName());
                    naa.invalidateOptionsMenu();
                    return consumed; // handled
                }
            }
			
			// Leaving the remote root while browsing, not selecting, drops the current device.
			// First a toast warns if auto-backup is running or paused, and music is stopped.
			if ((!isLocal) && (!isSelecting)) {

				// disconnect from the device
				//
				Device device=WearableSDK.getInstance().getCurrentDevice();
				// We're connected to this device, make sure that it's valid
				if (null != device) {
					// check if backup is running then throw up a message
					switch (device.getAutoBackupManager().getBackupState()) {
						case ABS_SDKPaused:
						case ABS_BatteryPaused:
						case ABS_Running:
							// the device is still backing up, alert the user
							Toast.makeText(getActivity(), R.string.backup_status_interrupted, Toast.LENGTH_LONG).show();
							break;
						default:
							break;
					}
					if (getActivity() instanceof AbstractConnectActivity) {
						AbstractConnectActivity act1 = (AbstractConnectActivity)getActivity();
						act1.stopMusic();
					}
					// After this, getCurrentDevice() is null, so the resume and navigate paths
					// treat the app as disconnected.
					WearableSDK.getInstance().setCurrentDevice(null);
				}
			}

			// let Android handle the back button
			//
		    consumed = false; 
		}
		return consumed;
	}

	@Override
	public String getFragmentTag() {
		return FRAG_TAG;
	}

	//
	// switchToGallery() - switch to gallery mode
	//
	private void switchToGallery() {
		// start the gallery
		//		
		Intent galleryIntent = new Intent(getActivity(), ConnectSelectGalleryActivity.class);
		getActivity().startActivity(galleryIntent);
	}

	
	// 
	// switchToSearchMode() - kick search mode
	//
	private void switchToSearchMode() {

	    Activity act = this.getActivity();
	    if (act instanceof AbstractConnectNavDrawerActivity) {
	        AbstractConnectNavDrawerActivity naa = (AbstractConnectNavDrawerActivity)act;
	        naa.doSearch(new AbstractConnectNavDrawerActivity.ISearchFilterChangedHandler () {

	            @Override
	            public void searchFilterChanged(String newFilter) {
	                browsingFragment.searchFilterChanged(newFilter);    
	            }});
	        
	        // revert the title back to the device name
	        //
            if (currentDir.equals("/")) {
                if (naa != null) {
                    naa.updateActionBar(true, WearableSDK.getInstance().getCurrentDevice().getName());
                }
	        } else {
	            naa.updateActionBar(true, WearableSDK.getInstance().getCurrentDevice().getName());
	        }
	    }
	}

	//
	// showSortOptions() - show sort options
	//
	private void showSortOptions() {

		// get the fragment manager
		//
		FragmentManager fm = getFragmentManager();
		// Same pattern for every dialog here: remove any dialog already shown under the tag, show
		// the new one in the same transaction, then run pending transactions so it appears
		// immediately.
		FragmentTransaction xact = fm.beginTransaction();

		// get rid of the existing sort dialog, if it exists
		//
		Fragment oldFrag = fm.findFragmentByTag(ConnectSortDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			xact.remove(oldFrag);
			xact.addToBackStack(null);
		}

		// show our sort dialog
		//
		ConnectSortDialogFragment alert = ConnectSortDialogFragment.newInstance(new ConnectSortDialogFragment.ConnectSortDialogFragmentCallback() {

			@Override
			public void onAlertDismissed() {

				// refresh the current directory
				// 
				navigateTo(currentDir);
			}
		});
		alert.show(xact, ConnectSortDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}

	//
	// createDirectory() - create a directory
	//
	private void createDirectory() {

		// get the fragment manager
		//
		FragmentManager fm = getFragmentManager();
		FragmentTransaction xact = fm.beginTransaction();

		// get rid of the existing create folder dialog, if it exists
		//
		Fragment oldFrag = fm.findFragmentByTag(ConnectCreateFolderDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			xact.remove(oldFrag);
			xact.addToBackStack(null);
		}

		// show our create folder dialog
		//
		ConnectCreateFolderDialogFragment alert = ConnectCreateFolderDialogFragment.newInstance(new ConnectCreateFolderDialogFragment.ConnectCreateFolderDialogFragmentCallback() {

			@Override
			public void onCreateFolderDismissed(String folderName) {

				// create the folder on the local filing system
				//
				doCreateFolder(folderName);
			}


			@Override
			public void onCreateFolderCancelled() {
			}

		}, browsingFragment.getItems(), isLocal);
		alert.show(xact, ConnectCreateFolderDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}

	//
	// createDirectoryRemote() - create a directory on the remote device
	//
	private void createDirectoryRemote() {
		// get the fragment manager
		//
		FragmentManager fm = getFragmentManager();
		FragmentTransaction xact = fm.beginTransaction();

		// get rid of the existing create folder dialog, if it exists
		//
		Fragment oldFrag = fm.findFragmentByTag(ConnectCreateFolderDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			xact.remove(oldFrag);
			xact.addToBackStack(null);
		}

		// show our create folder dialog
		//
		ConnectCreateFolderDialogFragment alert = ConnectCreateFolderDialogFragment.newInstance(new ConnectCreateFolderDialogFragment.ConnectCreateFolderDialogFragmentCallback() {

			@Override
			public void onCreateFolderDismissed(final String folderName) {

				// show progress and start the creation on the UI thread
				//
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {

						// show our progress dialog
						//
						showCreateFolderDialog();
						// initiate the create folder task on the remote device
						//
						doCreateFolderRemote(folderName);
					}
				});
			}

			@Override
			public void onCreateFolderCancelled() {
			}

		}, browsingFragment.getItems(), isLocal);
		alert.show(xact, ConnectCreateFolderDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}

	//
	// doCreateFolderRemote() - create a folder on the remote filing system
	//
	private void doCreateFolderRemote(String folderName) {
		// A null or empty name gets the bad-name alert. Otherwise the name is joined with exactly
		// one slash: "/DCIM" with "New" gives "/DCIM/New", and "/" gives "/New".
		if (folderName != null && folderName.length() != 0) {

			String newDir = currentDir;

			if (!newDir.endsWith("/"))
				newDir = newDir + "/";
			newDir = newDir + folderName;

			// create the task object
			//
			browsingFragment.stopThumbnailing();
			CreateDirectoryTask task = new CreateDirectoryTask(new ICreateDirectoryTaskHandler() {

				// Task callbacks may arrive off the UI thread, so the UI work is posted to it.
				@Override
				public void createDirectorySuccessful(final String path) {

					// refresh the folder (on the UI thread) and hide our progress dialog
					//
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							browsingFragment.startThumbnailing();
							hideCreateFolderDialog();
							// On success, the browser moves into the new folder.
							navigateTo(path);
						}
					});
				}

				@Override
				public void createDirectoryFailed(final boolean cardError, final String path) {

					// complain about the failure and hide our progress dialog
					//
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							browsingFragment.startThumbnailing();
							hideCreateFolderDialog();
							// A card error gets its own message; any other failure uses the remote
							// create-folder message.
							if (cardError)
								complainAboutCardError();
							else 
								complainDirCreate(true);
						}
					});
				}

			}, newDir);


			// start the task
			//
			task.execute(new Device[]{WearableSDK.getInstance().getCurrentDevice()});

		} else {

			// treat this as an invalid name
			//
			complainAboutFolderName();
		}
	}

	//
	// showCreateFolderDialog() - show a progress dialog when creating a folder on the remote filing system
	//
	private void showCreateFolderDialog() {
		// get the fragment manager
		//
		FragmentManager fm = getFragmentManager();
		FragmentTransaction xact = fm.beginTransaction();

		// get rid of the existing dialog, if it exists
		//
		Fragment oldFrag = fm.findFragmentByTag(ConnectProgressDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			xact.remove(oldFrag);
			xact.addToBackStack(null);
		}

		// show our progress dialog
		//
		progressDialog = ConnectProgressDialogFragment.newInstance(this.getResources().getString(R.string.create_folder_progress));
		// The dialog is kept in a field so hideCreateFolderDialog can dismiss it.
		progressDialog.show(xact, ConnectProgressDialogFragment.FRAG_TAG);
	}

	//
	// hideCreateFolderDialog() - hide the progress dialog
	//
	private void hideCreateFolderDialog() {
		// If no progress dialog is showing, hiding does nothing.
		if (progressDialog != null){
			progressDialog.dismiss();
			progressDialog=null;
		}
	}

	//
	// doCreateFolder() - perform a create folder
	//
	private void doCreateFolder(String folderName) {
		if (folderName != null && folderName.length() != 0) {

			String newDir = currentDir;

			if (!newDir.endsWith("/"))
				newDir = newDir + "/";
			newDir = newDir + folderName;

			File folder = new File(newDir);
			// The canonical path is computed only as a name check. An IOException counts as an
			// invalid folder name, and the result is not used.
			try {
				folder.getCanonicalPath();
			} catch (IOException ex) {

				this.complainAboutFolderName();
				return;
			}

			// test for the existence of the directory
			//
			if (folder.exists()) {

				this.complainAlreadyExists();

			} else {

				if (!folder.mkdirs()) {

					complainDirCreate(false);


				} else {

					navigateTo(folder.getAbsolutePath());
				}
			}

		} else {

			// treat this as an invalid name
			//
			complainAboutFolderName();
		}
	}

	//
	// complainAboutFolderName() - complain about the an invalid folder name
	//
	private void complainAboutFolderName() {
		// get the fragment manager
		//
		FragmentManager fm = getFragmentManager();
		FragmentTransaction xact = fm.beginTransaction();

		// get rid of the existing dialog, if it exists
		//
		Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			xact.remove(oldFrag);
			xact.addToBackStack(null);
		}

		// perform the show
		//
		String message = this.getResources().getString(R.string.create_folder_error_badName);
		ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertWarn, message);
		alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}

	//
	// complainAlreadyExists() - complain that the folder already exists
	//
	private void complainAlreadyExists() {
		// get the fragment manager
		//
		FragmentManager fm = getFragmentManager();
		FragmentTransaction xact = fm.beginTransaction();

		// get rid of the existing dialog, if it exists
		//
		Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			xact.remove(oldFrag);
			xact.addToBackStack(null);
		}

		// perform the show
		//
		String message = this.getResources().getString(R.string.create_folder_error_exists);
		ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertWarn, message);
		alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}

	// complainAboutCardError() - complain about an SD card error and the fact that we cannot
	// create directories as a result
	//
	private void complainAboutCardError() {
		// get the fragment manager
		//
		FragmentManager fm = getFragmentManager();
		FragmentTransaction xact = fm.beginTransaction();

		// get rid of the existing dialog, if it exists
		//
		Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			xact.remove(oldFrag);
			xact.addToBackStack(null);
		}

		// perform the show - we will check the status of the card target
		// to see if it's read only or not
		//
		String message = this.getResources().getString(R.string.device_sd_card_error);
		// When the device reports at least one card and card 0 is read-only, the read-only message
		// replaces the generic card error.
		Device device = WearableSDK.getInstance().getCurrentDevice();
		if (device != null && device.getDeviceSettings() != null && 
				device.getDeviceSettings().getNumberOfCards() > 0) {
			if (device.getDeviceSettings().getCard(0).isReadOnly())
				message = this.getResources().getString(R.string.device_sd_card_read_only_error);

		}

		ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertWarn, message);
		alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}


	// complainDirCreate() - complain about not being able to create the intended folder
	//
	private void complainDirCreate(boolean remote) {

		// get the fragment manager
		//
		FragmentManager fm = getFragmentManager();
		FragmentTransaction xact = fm.beginTransaction();

		// get rid of the existing dialog, if it exists
		//
		Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			xact.remove(oldFrag);
			xact.addToBackStack(null);
		}

		// perform the show - pick the message for a remote or local failure
		//
		String message;

		if (remote) {

			message = this.getResources().getString(R.string.create_folder_error_remote);
			// The message template has a {drive-type} placeholder, filled from the factory's drive
			// type string.
			message = message.replace("{drive-type}", ConnectUIFactory.getDriveTypeString()); 

		} else {

			message = this.getResources().getString(R.string.create_folder_error_create);
		}
		ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertWarn, message);
		alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();		
	}

	//
	// launchSelectDownloadDirectory() - let the user pick the downloads directory
	//
	private void launchSelectDownloadDirectory() {
		Intent selectDownloadIntent = new Intent(getActivity(), ConnectMyDownloadsSelectDirectoryActivity.class);
		// Request code 1 goes to the activity, so the activity receives the result rather than
		// this fragment.
		getActivity().startActivityForResult(selectDownloadIntent, 1);
		getActivity().overridePendingTransition(R.anim.right_slide_in_right, R.anim.right_slide_out_right);
	}

	//
	// onPrepareOptionsMenu - prepare the options menu before it enters view
	//
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The toggle item's title names the mode it would switch to, not the current one.
		ConnectDeviceBrowserLayoutMode layoutMode = ConnectUIFactory.getFilesLayoutMode();
		switch (layoutMode) {
		case LIST:
			MenuItem itemLayout = menu.findItem(R.id.menu_device_browser_files_toggle);
			if (itemLayout != null)
				itemLayout.setTitle(this.getResources().getString(R.string.grid_view_title));
			break;
		case GRID:
			itemLayout = menu.findItem(R.id.menu_device_browser_files_toggle);
			if (itemLayout != null)
				itemLayout.setTitle(this.getResources().getString(R.string.list_view_title));
			break;
		default:
			break;
		}

		ConnectUIFactory.applyFontToMenuItem(menu.findItem(R.id.menu_device_browser_files_toggle));
		ConnectUIFactory.applyFontToMenuItem(menu.findItem(R.id.menu_device_browser_files_sort));
		ConnectUIFactory.applyFontToMenuItem(menu.findItem(R.id.menu_device_browser_files_select));
		ConnectUIFactory.applyFontToMenuItem(menu.findItem(R.id.menu_select_createFolder));
	}

	//
	// onRequestDirectoryChange() - navigate to request directory
	//
	@Override
	public void onRequestDirectoryChange(FileEntry directory) {
		// check the drawer is not open, otherwise we will get spurious display calls
		if (this.getActivity() instanceof AbstractConnectNavDrawerActivity) {
			AbstractConnectNavDrawerActivity act = (AbstractConnectNavDrawerActivity)this.getActivity();
			if (act.isDrawerOpen())
				return;
		}

		navigateTo(directory.getPath());
	}



	//
	// onRequestAccessFile() - access the file in it's intended application
	//
	@Override
	public void onRequestAccessFile(FileEntry file) {
		// Directories are opened through onRequestDirectoryChange. In selection mode, tapping a
		// file only selects it.
		if (file.isDirectory() || isSelecting) return;
		
		// check the drawer is not open, otherwise we will get spurious display calls
		if (this.getActivity() instanceof AbstractConnectNavDrawerActivity) {
			AbstractConnectNavDrawerActivity act = (AbstractConnectNavDrawerActivity)this.getActivity();
			if (act.isDrawerOpen())
				return;
		}

		file.getContentType();
		
		if (file.isSupportedAudio()) {
		    this.browsingFragment.stopThumbnailing();
			
			Intent musicIntent = new Intent(this.getActivity(), ConnectMusicSongDetailActivity.class);
			// The viewer receives every file of this kind in the folder, plus the position of the
			// tapped file in that list.
			FileEntryCollection audio = allAudio();
			musicIntent.putExtra("com.valtalix.connect.ui.devicebrowser.music.songs.COLLECTION", audio);
			musicIntent.putExtra("com.valtalix.connect.ui.devicebrowser.music.songs.INDEX", audio.getFiles().indexOf(file));
			startActivity(musicIntent);
			
		} else if (file.isSupportedVideo()) {
	        this.browsingFragment.stopThumbnailing();
			
			Intent imageIntent = new Intent(this.getActivity(), ConnectVideoViewerActivity.class);
			FileEntryCollection videos = allVideos();
			imageIntent.putExtra("com.valtalix.connect.COLLECTION", videos);
			imageIntent.putExtra("com.valtalix.connect.INDEX", videos.getFiles().indexOf(file));
			startActivity(imageIntent);
			
		} else if (file.isImage()) {
            this.browsingFragment.stopThumbnailing();
            
            Intent imageIntent = new Intent(this.getActivity(), ConnectPhotosViewerActivity.class);
            FileEntryCollection photos = allPhotos();
            imageIntent.putExtra("com.valtalix.connect.COLLECTION", photos);
            imageIntent.putExtra("om.sandisk.connect.ui.devicebrowser.photos.INDEX", photos.getFiles().indexOf(file));
            startActivity(imageIntent);
		}
	}


	//
	// uploadItems() - upload the selected items
	//
	public void uploadItems() {
		browsingFragment.uploadItems();
	}

	//
	// allPhotos() - get a collection of all the photos in this directory
	//
	private FileEntryCollection allPhotos() {

		// get the list of photos
		ArrayList<FileEntry> result = new ArrayList<FileEntry>();
		List<FileEntry> items = browsingFragment.getItems();
		FileEntryCollection collection;
		
		if (items == null) {
			collection =  new FileEntryCollection("", result);

		} else {

			for (FileEntry item : items) {
				if (item.isImage())
					result.add(item);
			}

			// The collection is named after its first item's display name, or "" when the folder
			// has none.
			collection = (result.size() > 0) ? new FileEntryCollection(result.get(0).getDisplayName(), result) : new FileEntryCollection("", result);
		}
		return collection;
	}

	//
	// allVideos() - get a collection of all the videos in this directory
	//
	private FileEntryCollection allVideos() {

		// get the list of videos
		ArrayList<FileEntry> result = new ArrayList<FileEntry>();
		List<FileEntry> items = browsingFragment.getItems();
		FileEntryCollection collection;
		
		if (items == null) {
			collection = new FileEntryCollection("", result);
		} else {

			for (FileEntry item : items) {
				if (item.isSupportedVideo())
					result.add(item);
			}

			collection = (result.size() > 0) ? new FileEntryCollection(result.get(0).getDisplayName(), result) : new FileEntryCollection("", result);
		}
		return collection;
	}


	//
	// allAudio() - get a collection of all the audio in this directory
	//
	private FileEntryCollection allAudio() {

		// get the list of audio files
		ArrayList<FileEntry> result = new ArrayList<FileEntry>();
		List<FileEntry> items = browsingFragment.getItems();
		FileEntryCollection collection;
		
		if (items == null) {
			collection = new FileEntryCollection("", result);
			
		} else {

			for (FileEntry item : items) {
				if (item.isSupportedAudio())
					result.add(item);
			}

			collection = (result.size() > 0) ? new FileEntryCollection(result.get(0).getDisplayName(), result) : new FileEntryCollection("", result);
		}
		return collection;
	}

	//
	// playVideo() - play a video
	//
	private void playVideo(FileEntry video) {
		if (video != null) {
			Intent videoIntent = new Intent(Intent.ACTION_VIEW);

			String mimeType;
			if (video.getContentType() != null)
				mimeType = video.getContentType();
			else 
				mimeType = "video/*";

			// need to assure that the content type is of the video variety
			//
			if (!mimeType.startsWith("video"))
				mimeType = "video/*";
			// specify the video and content type
			//
			if (video.isLocal()) {
				// Local files are passed by path; remote files are passed by their full device
				// URL.
				videoIntent.setDataAndType(Uri.parse(video.getPath()), mimeType);
			} else {
				videoIntent.setDataAndType(Uri.parse(video.getFullUrl(true, true)), mimeType);
			}

			// If no installed app can handle the intent, an alert is shown instead of starting an
			// activity.
			if (videoIntent.resolveActivity(getActivity().getPackageManager()) != null)
				startActivity(videoIntent);
			else {
				complainAboutNoVideoPlayer();
			}
		}
	}

	//
	// complainAboutNoVideoPlayer() - complain about there being no video player to open the video with
	//
	private void complainAboutNoVideoPlayer() {

		// get the fragment manager
		//
		FragmentManager fm = getFragmentManager();
		FragmentTransaction xact = fm.beginTransaction();

		// get rid of the existing dialog, if it exists
		//
		Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			xact.remove(oldFrag);
			xact.addToBackStack(null);
		}

		// perform the show
		//
		String message = this.getResources().getString(R.string.device_open_video_error);
		ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertWarn, message);
		alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();

	}

	//
	// toggleLayoutMode() - toggle the layout mode
	//
	private void toggleLayoutMode() {

		// toggle the mode
		//
		ConnectDeviceBrowserLayoutMode newLayoutMode;
		// Any mode other than LIST, including an unexpected one, switches to LIST.
		switch (ConnectUIFactory.getFilesLayoutMode()) {
		case LIST:
			newLayoutMode = ConnectDeviceBrowserLayoutMode.GRID;
			break;
		default:
			newLayoutMode = ConnectDeviceBrowserLayoutMode.LIST;
			break;
		}
		setLayoutMode(newLayoutMode);
	}

	//
	// setLayoutMode() - set the layout mode
	//
	private void setLayoutMode(ConnectDeviceBrowserLayoutMode newLayoutMode) {

		// Setting the mode that is already active does nothing.
		if (!ConnectUIFactory.getFilesLayoutMode().equals(newLayoutMode)) {

			// update our idea of the current layout mode
			//
			ConnectUIFactory.setFilesLayoutMode(newLayoutMode);

			// reset the menu options
			//
			notifyOnRequestInvalidateMenuOptions();

			// toggle the view
			//
			browsingFragment.updateLayoutViews();
		}
	}

	//
	// sortOptionSelected() - the sort option was selected - update the browsing fragment
	//
	@Override
	public void sortOptionSelected(int sortOption) {
		this.browsingFragment.sortOptionSelected(sortOption);
	}

	@Override
	public void numberOfNewLocalFilesChanged(int newLocalFileCount) {
	    Activity act = this.getActivity();
	    // The callback can come while the fragment is detached, when there is no activity, and
	    // possibly off the UI thread.
	    if (act != null) {
	        act.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	                updateActionBar(currentEntry);
	            } 
	         });
        }
	}

}
