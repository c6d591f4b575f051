/*
 * Shows a file listing either for a local downloads folder or for the current remote device,
 * depending on isLocal. It does this by placing a fresh ConnectFileBrowsingFragment in its
 * container each time navigateTo runs. currentDir holds the shown path and drives the action bar,
 * the back-press logic that climbs to the parent directory, and folder creation. Local folders are
 * made with java.io.File, and remote folders with a CreateDirectoryTask. Tapped audio, video or
 * image files open viewer activities; the matching files of the listing reach them through static
 * fields, and the tapped file's position goes as an extra. A factory must set the flags before
 * onCreateView runs, and onResume then rebuilds the listing each time the fragment returns.
 */
package com.valtalix.connect.ui.devicebrowser.files;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import com.lorberia.sdk.impl.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;
import com.google.android.gms.cast.CastDevice;
import com.valtalix.connect.AbstractConnectActivity;
import com.valtalix.connect.AbstractConnectNavDrawerActivity;
import com.valtalix.connect.ConnectApplication;
import com.valtalix.connect.R;
import com.valtalix.connect.cast.CastHelper;
import com.valtalix.connect.data.type.ConnectDeviceBrowserLayoutMode;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.devicebrowser.AbstractConnectDeviceBrowserFragment;
import com.valtalix.connect.ui.devicebrowser.AbstractConnectItemActivity;
import com.valtalix.connect.ui.devicebrowser.files.gallery.ConnectSelectGalleryActivity;
import com.valtalix.connect.ui.devicebrowser.music.songs.ConnectMusicSongDetailActivity;
import com.valtalix.connect.ui.devicebrowser.photos.ConnectPhotosViewerActivity;
import com.valtalix.connect.ui.devicebrowser.videos.ConnectVideoViewerActivity;
import com.valtalix.connect.ui.devicebrowser.videos.VideoCastActivity;
import com.valtalix.connect.ui.settings.downloads.AbstractFileSystemBrowsingFragment;
import com.valtalix.connect.ui.settings.downloads.ConnectMyDownloadsActivity;
import com.valtalix.connect.ui.settings.downloads.ConnectMyDownloadsSelectDirectoryActivity;
import com.valtalix.connect.ui.settings.downloads.ConnectSelectDestinationActivity;
import com.valtalix.connect.ui.widget.ConnectAlertDialogFragment;
import com.valtalix.connect.ui.widget.ConnectAlertDialogTypes;
import com.valtalix.connect.ui.widget.ConnectCreateFolderDialogFragment;
import com.valtalix.connect.ui.widget.ConnectProgressDialogFragment;
import com.valtalix.connect.ui.widget.ConnectSortDialogFragment;
import com.valtalix.connect.ui.widget.ConnectStopCastingDialogFragment;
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
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class ConnectDeviceBrowserFilesFragment extends
		AbstractConnectDeviceBrowserFragment implements
		AbstractFileSystemBrowsingFragment.FileBrowsingListener<FileEntry>,
		ILocalFileChangedHandler {
    
    /**
     * True only during the three seconds after a first back press at the remote root. A second
     * press inside that window disconnects the device instead of showing the toast again.
     */
    private boolean isBackButtonPressedTwice = false;

    /**
     * Posts the delayed reset that reopens the double-press window; onDestroy drops any reset
     * still pending.
     */
    private Handler mBackButtonHandler = new Handler();

    /**
     * Clears the double-press flag, so a later back press shows the exit toast again instead of
     * disconnecting.
     */
    private final Runnable mBackButtonRunnable = new Runnable() {

		@Override
		public void run() {
			isBackButtonPressedTwice = false;			
		}
    	
    };
    
	/**
	 * Identifies this fragment to its host through getFragmentTag; the value is "fragment-"
	 * followed by the fully qualified class name.
	 */
	public final static String FRAG_TAG = "fragment-"
			+ ConnectDeviceBrowserFilesFragment.class.getName();

	/**
	 * Sets the mode flags straight into fields rather than into an arguments bundle. An instance
	 * made by the empty constructor therefore has isLocal, isSelecting and isNavigateToCurrentDir
	 * all false.
	 */
	public static final ConnectDeviceBrowserFilesFragment newInstance(
			boolean isLocal, boolean isSelecting) {
		ConnectDeviceBrowserFilesFragment retval = new ConnectDeviceBrowserFilesFragment();
		retval.isLocal = isLocal;
		retval.isSelecting = isSelecting;
		retval.isNavigateToCurrentDir = false;
		return retval;
	}
	
	/**
	 * Same as the two-flag factory, but with isNavigateToCurrentDir true a remote listing starts
	 * in the directory last recorded in ConnectApplication.currentDirPath instead of at "/".
	 */
	public static final ConnectDeviceBrowserFilesFragment newInstance(
			boolean isLocal, boolean isSelecting, boolean isNavigateToCurrentDir) {
		ConnectDeviceBrowserFilesFragment retval = new ConnectDeviceBrowserFilesFragment();
		retval.isLocal = isLocal;
		retval.isSelecting = isSelecting;
		retval.isNavigateToCurrentDir = isNavigateToCurrentDir;
		return retval;
	}

	/**
	 * Bundle key that onCreateView reads to restore the shown directory when nothing else has set
	 * it.
	 */
	private final static String CURRENT_DIR = "com.valtalix.connect.CURRENT_DIR";
	/**
	 * Path of the shown directory; "/" is the remote root, and the downloads directory's absolute
	 * path is the local root. navigateTo and onBackPressed rewrite it, and onResume reads it to
	 * rebuild the listing.
	 */
	private String currentDir = null;
	private boolean isLocal;
	private boolean isSelecting;
	private boolean isNavigateToCurrentDir = false;
	/**
	 * Replaced by a new instance on every navigation and null until the first one; every file
	 * action, sort and thumbnail call goes to whichever instance is current.
	 */
	private ConnectFileBrowsingFragment browsingFragment;
	/**
	 * Entry of the last navigation, kept so a local-file-count change can redraw the title without
	 * rebuilding the listing.
	 */
	private FileEntry currentEntry;
	/**
	 * Public static start path read by onResume. A remote instance adopts it as currentDir and
	 * clears it, while a local instance finishes its activity and leaves it set.
	 */
	public static String OverrideStartingDir = null;
    private String currentDirToNavigate = null;

	/**
	 * Progress dialog shown while a remote folder is being created; hideCreateFolderDialog
	 * dismisses it and sets the field to null.
	 */
	private ConnectProgressDialogFragment progressDialog;

	/**
	 * Public empty constructor, which the platform needs to recreate the fragment; instances built
	 * this way take their settings from field defaults.
	 */
	public ConnectDeviceBrowserFilesFragment() {
	}

	/**
	 * Presets currentDir to pathToNavigate, so onCreateView skips its own choice of starting
	 * directory and onResume opens this path.
	 */
	public final static ConnectDeviceBrowserFilesFragment newInstance(boolean isLocal, boolean isSelecting, String pathToNavigate) {
		ConnectDeviceBrowserFilesFragment retval = new ConnectDeviceBrowserFilesFragment();
        retval.isLocal = isLocal;
        retval.isSelecting = isSelecting;
        retval.isNavigateToCurrentDir = false;
        retval.currentDir = pathToNavigate;
        return retval;
	}	

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.wfd_device_browser_files_fragment,
				container, false);
		// Picks a start directory only when none is preset, in this order: saved state, then the
		// downloads root for local mode, then the remote root or the shared last remote path. Only
		// the local case navigates here; remote listings are first built in onResume once a device
		// with a hardware manager exists.
		if (currentDir == null) {
			if (savedInstanceState != null
					&& savedInstanceState.containsKey(CURRENT_DIR)) {
				currentDir = savedInstanceState.getString(CURRENT_DIR);
			} else {
				if (isLocal) {
					currentDir = ConnectUIFactory.getDownloadsDirectory()
							.getAbsolutePath();
					navigateTo(currentDir);
				} else {
					currentDir = "/"; // default to root directory
					if (isNavigateToCurrentDir) {
						currentDir = ConnectApplication.currentDirPath;
						// The shared path can hold the local downloads path, which means nothing
						// on the device, so in that case the remote listing falls back to "/".
						if (currentDir != null && currentDir.equals(ConnectUIFactory.getDownloadsDirectory().getAbsolutePath()))
							currentDir = "/";
					}
				}
			}
		}
		// Without this call the options-menu callbacks below would never run for this fragment.
		setHasOptionsMenu(true);
		return view;
	}

	/**
	 * Builds an entry for dir, addressed with host "__LOCAL__" for local files or the device name
	 * for remote ones, and shows a new listing for it. Because each call swaps in a fresh child
	 * without adding to the back stack, back navigation is done by onBackPressed trimming
	 * currentDir rather than by popping fragments.
	 */
	private void navigateTo(String dir) {
		FileEntry file = new FileEntry();
		if (isLocal) {
			file.setFullUrl("__LOCAL__", dir, false, true);
		} else {
			Device device = WearableSDK.getInstance().getCurrentDevice();
            // With no connected device no remote address can be built, so the UI restarts and
            // every field stays unchanged.
            if(device == null) {
                ConnectUIFactory.restart();
                return;
            }
			file.setFullUrl(device.getHardwareManager().getDeviceName(), dir,
					false, false);
		}
		Fragment frag = getFragmentManager().findFragmentByTag(
				ConnectFileBrowsingFragment.FRAG_TAG);
		browsingFragment = ConnectFileBrowsingFragment.newInstance(file,
				isLocal, isSelecting);
		// The first listing is added and later ones replace it, so at most one child exists under
		// the tag; either way currentDir takes the path as normalised by the entry.
		if (frag == null) {
			getFragmentManager()
					.beginTransaction()
					.add(R.id.deviceBrowser_files_fragmentContainer,
							browsingFragment,
							ConnectFileBrowsingFragment.FRAG_TAG).commit();
			currentDir = file.getPath();
		} else {
			getFragmentManager()
					.beginTransaction()
					.replace(R.id.deviceBrowser_files_fragmentContainer,
							browsingFragment,
							ConnectFileBrowsingFragment.FRAG_TAG).commit();
			currentDir = file.getPath();
		}
		// Only remote paths are shared through ConnectApplication, which is where the
		// isNavigateToCurrentDir start reads them back.
		if (!isLocal)
            ConnectApplication.currentDirPath = currentDir;
		currentEntry = file;
		updateActionBar(file);
	}

	/**
	 * Finds which of the four known host activities is present and updates only that one; other
	 * hosts get no title change. Local mode shows the downloads title at the downloads root and
	 * the folder name below it, except under the select-directory host, which is never updated.
	 * Remote mode passes true plus the device name at "/", and false plus the folder name
	 * elsewhere; the destination host receives the entry, or null at the root.
	 */
	public void updateActionBar(FileEntry file) {
		Activity activity = getActivity();
		AbstractConnectNavDrawerActivity navDrawerActivity = null;
		ConnectMyDownloadsActivity myDownloadsActivity = null;
		ConnectMyDownloadsSelectDirectoryActivity myDownloadsSelectDirectoryActivity = null;
		ConnectSelectDestinationActivity myDestActivity = null;
		if (activity instanceof AbstractConnectNavDrawerActivity) {
			navDrawerActivity = (AbstractConnectNavDrawerActivity) activity;
		} else if (activity instanceof ConnectMyDownloadsActivity) {
			myDownloadsActivity = (ConnectMyDownloadsActivity) activity;
		} else if (activity instanceof ConnectMyDownloadsSelectDirectoryActivity) {
			myDownloadsSelectDirectoryActivity = (ConnectMyDownloadsSelectDirectoryActivity) activity;
		} else if (activity instanceof ConnectSelectDestinationActivity) {
			myDestActivity = (ConnectSelectDestinationActivity) activity;
		}

		if (isLocal) {
			// download directory
			if (myDownloadsSelectDirectoryActivity == null) {
				if (!currentDir.equals(ConnectUIFactory.getDownloadsDirectory()
						.getAbsolutePath())) {
					if (myDownloadsActivity != null)
						myDownloadsActivity.updateActionBar(file
								.getDisplayName());
				} else {
					if (myDownloadsActivity != null) {
						myDownloadsActivity
								.updateActionBar(getString(R.string.menu_downloads));
					}
				}
			}
		} else {
			if (!currentDir.equals("/")) {
				if (navDrawerActivity != null)
					navDrawerActivity.updateActionBar(false,
							file.getDisplayName());
				if (myDestActivity != null)
					myDestActivity.updateActionBar(file);
			} else {
				if (navDrawerActivity != null)
					navDrawerActivity.updateActionBar(true, WearableSDK
							.getInstance().getCurrentDevice().getName());
				if (myDestActivity != null)
					myDestActivity.updateActionBar(null);
			}
		}
	}

	/**
	 * Rebuilds the listing of the same directory with a new child fragment, which rereads its
	 * contents.
	 */
	public void forceRefresh() {
		navigateTo(currentDir); // force refresh
	}

	@Override
	public void onResume() {
		super.onResume();
		// A pending start path aimed at a local screen closes that screen, and the path is kept
		// for a remote instance to use later.
		if (OverrideStartingDir != null) {
			if (isLocal) {
				// finish this activity
				getActivity().finish();
				return;
			} else {
				currentDir = OverrideStartingDir;
				OverrideStartingDir = null;
			}
		}
		// Everything below needs a connected device, so without one a resumed fragment keeps its
		// old listing and does not register for local file changes.
		if (WearableSDK.getInstance().getCurrentDevice() != null) {
			// update action bar
			Activity activity = getActivity();
			if (activity instanceof AbstractConnectNavDrawerActivity) {
				AbstractConnectNavDrawerActivity navDrawerActivity = (AbstractConnectNavDrawerActivity) activity;
                if (currentDir.equals("/") && navDrawerActivity != null) {
					navDrawerActivity.updateActionBar(true, WearableSDK
							.getInstance().getCurrentDevice().getName());
                }
			}
			
			// This registration is paired with the removal in onPause, so change callbacks arrive
			// only while the fragment is resumed.
			WearableSDK.getInstance().getLocalFileManager()
					.addChangedHandler(this);
			// The listing is rebuilt on every resume, which picks up a start path adopted above
			// and any change made while paused.
			if (WearableSDK.getInstance().getCurrentDevice() != null
					&& WearableSDK.getInstance().getCurrentDevice()
							.getHardwareManager() != null) {
				navigateTo(currentDir);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Thumbnail generation for the listing stops while the fragment is not visible;
		// onRequestAccessFile and folder creation also stop it before leaving the listing.
		if (browsingFragment != null)
			browsingFragment.stopThumbnailing();
		WearableSDK.getInstance().getLocalFileManager()
				.removeChangedHandler(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops a pending flag reset so the runnable does not run after the fragment is gone.
		if (mBackButtonHandler != null)
			mBackButtonHandler.removeCallbacks(mBackButtonRunnable);
	}
	
	private void showCloseAppToast() {
		// Opens the double-press window; onBackPressed schedules its close three seconds later.
		isBackButtonPressedTwice = true;
		Toast.makeText(getActivity(), "Please press back again to exit the app", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Returns true when the press was consumed here and false to let the host apply its default.
	 * At the downloads root nothing is consumed. At the root an active search is ended first, and
	 * a remote, non-selecting screen then runs the two-press exit. Below the root the parent
	 * directory is opened.
	 */
	@Override
	protected boolean onBackPressed() {
		// go to parent directory; at the root, leave search mode or require a second press to exit
		boolean handled = false;
		if (currentDir != null && isLocal && currentDir.equals(ConnectUIFactory.getDownloadsDirectory()
				.getAbsolutePath())) {
			// do nothing, not handled
		} else if ((currentDir == null) || (currentDir.equals("/"))) {
			// we are the root
			Activity activity = getActivity();
			if (activity instanceof AbstractConnectNavDrawerActivity) {
				AbstractConnectNavDrawerActivity navDrawerActivity = (AbstractConnectNavDrawerActivity) activity;
				if (currentDir.equals("/") && navDrawerActivity != null) {
					if (navDrawerActivity.isInSearchMode()) {
						navDrawerActivity.endSearch();
						navDrawerActivity.updateActionBar(true, WearableSDK
								.getInstance().getCurrentDevice().getName());
						navDrawerActivity.invalidateOptionsMenu();
						return true;
					}
				}
			}
	        // Local roots and selection screens fall through with handled false, so the host
	        // handles those presses.
	        if (!isLocal) {
	        	if (!isSelecting) {
	        		Log.e("SDIN", "onBackPressed 1");
	        		// On a second press within the window, a running or paused auto-backup
	        		// triggers a warning that it will be interrupted, music is stopped, and the
	        		// current device is cleared; handled stays false so the host also processes
	        		// the press.
	        		if (isBackButtonPressedTwice) {
	        			Device device = WearableSDK.getInstance().getCurrentDevice();
		        		if (device != null) {
		        			switch (device.getAutoBackupManager().getBackupState()) {
		        				case ABS_SDKPaused:
		        				case ABS_BatteryPaused:
		        				case ABS_Running:
                                    Toast.makeText(getActivity(), R.string.backup_status_interrupted,
                                            Toast.LENGTH_LONG).show();
		        					break;
		    					default:
		    						break;
		        			}
		        			if (getActivity() instanceof AbstractConnectActivity) {
		        				AbstractConnectActivity act = (AbstractConnectActivity) getActivity();
		        				act.stopMusic();
		        			}
		            		WearableSDK.getInstance().setCurrentDevice(null);
		            	}
	        		} else {
	        			// On a first press a toast is shown and the flag reset is scheduled for 3
	        			// * 1000 ms, so a second press must come within three seconds.
	        			showCloseAppToast();
	        			mBackButtonHandler.postDelayed(mBackButtonRunnable, 3 * 1000);
	        			handled = true;
	        		}
	        	}
	        }
		} else {
			// Computes the parent path. For "/DCIM/Camera/" the trailing slash is cut to give
			// "/DCIM/Camera"; the last "/" is at index 5, so the substring is "/DCIM/", and its
			// trailing slash is cut to give "/DCIM". For "/DCIM" the substring is "/", which is
			// kept because its length is 1.
			if (currentDir.endsWith("/"))
				currentDir = currentDir.substring(0, currentDir.length() - 1);
			String newDir = currentDir.substring(0,
					currentDir.lastIndexOf("/") + 1);
			if (newDir.length() > 1 && newDir.endsWith("/"))
				newDir = newDir.substring(0, newDir.length() - 1);
			navigateTo(newDir);
			handled = true;
		}
		return handled;
	}

	@Override
	public String getFragmentTag() {
		return FRAG_TAG;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first keeps items from an earlier inflation from piling up, since the menu
		// chosen depends on the host.
		menu.clear();
		// The local select-directory host gets its own menu and other local hosts get the
		// downloads menu. Remote destination pickers get the select-destination menu. A nav-drawer
		// host shows the search menu when asked to, nothing while a search is active, and the
		// files menu otherwise.
		if (isLocal) {
			if (getActivity() instanceof ConnectMyDownloadsSelectDirectoryActivity)
				inflater.inflate(R.menu.wfd_downloads_select_directory_menu,
						menu);
			else
				inflater.inflate(R.menu.wfd_downloads_menu, menu);
		} else {
			if (getActivity() instanceof ConnectSelectDestinationActivity)
				inflater.inflate(R.menu.wfd_select_destination_menu, menu);
			else if (getActivity() instanceof AbstractConnectNavDrawerActivity) {
				AbstractConnectNavDrawerActivity navAct = (AbstractConnectNavDrawerActivity) getActivity();
				if (navAct.shouldShowSearch()) {
					inflater.inflate(R.menu.wfd_search_menu, menu);
				} else {
					if (!navAct.isInSearchMode())
						inflater.inflate(R.menu.wfd_menu_device_browser_files,
								menu);
				}
			} else {
				inflater.inflate(R.menu.wfd_menu_device_browser_files, menu);

			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = false;
		// Each handled id returns true; unmatched ids go to the superclass so that host and
		// base-class items still work.
		switch (item.getItemId()) {
		case R.id.menu_device_browser_files_toggle:
			toggleLayoutMode();
			retval = true;
			break;
		case R.id.menu_device_browser_files_sort:
			showSortOptions();
			retval = true;
			break;
		case R.id.menu_myDownloads_saveDirectory:
			createDirectory();
			retval = true;
			break;
		case R.id.menu_device_browser_photos_upload:
			switchToGallery();
			retval = true;
			break;
		case R.id.menu_search_search:
			switchToSearchMode();
			retval = true;
			break;
		case R.id.menu_select_createFolder:
			createDirectoryRemote();
			retval = true;
			break;
		case R.id.menu_myDownloads_selectDirectory:
			launchSelectDownloadDirectory();
			retval = true;
			break;
		default:
			retval = super.onOptionsItemSelected(item);
		}
		return retval;
	}

	private void switchToGallery() {
		Intent galleryIntent = new Intent(getActivity(),
				ConnectSelectGalleryActivity.class);
		getActivity().startActivity(galleryIntent);
	}

	/**
	 * Hands the nav-drawer host a filter callback that reads browsingFragment when the text
	 * changes, so filtering follows whichever listing is current. Hosts of any other type ignore
	 * the request.
	 */
	private void switchToSearchMode() {
		Activity activity = getActivity();
		if (activity instanceof AbstractConnectNavDrawerActivity) {
			AbstractConnectNavDrawerActivity navDrawerActivity = (AbstractConnectNavDrawerActivity) activity;
			// contextual menu search mode
			navDrawerActivity
					.doSearch(new AbstractConnectNavDrawerActivity.ISearchFilterChangedHandler() {

						@Override
						public void searchFilterChanged(String filter) {
							if (browsingFragment != null) {
								browsingFragment.searchFilterChanged(filter);
							}
						}
					});
			// In both the root and non-root case the title becomes the device name with the root
			// flag set.
			if (WearableSDK.getInstance().getCurrentDevice() != null) {
				if (currentDir.equals("/")) {
					if (navDrawerActivity != null)
						navDrawerActivity.updateActionBar(true, WearableSDK
								.getInstance().getCurrentDevice().getName());
				} else {
					navDrawerActivity.updateActionBar(true, WearableSDK
							.getInstance().getCurrentDevice().getName());
				}
			}
		}
	}

	/**
	 * Removes any sort dialog still registered under the same tag in the same transaction before
	 * showing a new one, so only one exists. executePendingTransactions makes it appear at once.
	 * Dismissal rebuilds the listing, so a changed sort order takes effect.
	 */
	private void showSortOptions() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		Fragment oldFrag = fm
				.findFragmentByTag(ConnectSortDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			transaction.remove(oldFrag);
			transaction.addToBackStack(null);
		}
		ConnectSortDialogFragment alert = ConnectSortDialogFragment
				.newInstance(new ConnectSortDialogFragment.ConnectSortDialogFragmentCallback() {
					@Override
					public void onAlertDismissed() {
						navigateTo(currentDir);
					}
				});
		alert.show(transaction, ConnectSortDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}

	/**
	 * Local folder creation. The name dialog gets the current items and the mode, and on OK hands
	 * the name to doCreateFolder. browsingFragment must already be set, because its items are read
	 * here.
	 */
	private void createDirectory() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		Fragment oldFrag = fm
				.findFragmentByTag(ConnectCreateFolderDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			transaction.remove(oldFrag);
			transaction.addToBackStack(null);
		}
		ConnectCreateFolderDialogFragment alert = ConnectCreateFolderDialogFragment
				.newInstance(
						new ConnectCreateFolderDialogFragment.ConnectCreateFolderDialogFragmentCallback() {
							@Override
							public void onCreateFolderCancelled() {
								// do nothing
							}

							@Override
							public void onCreateFolderDismissed(
									String folderName) {
								// we pressed OK
								doCreateFolder(folderName);
							}
						}, browsingFragment.getItems(), isLocal);
		alert.show(transaction, ConnectCreateFolderDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}

	/**
	 * Remote variant that does nothing until a listing exists. OK is posted to the UI thread so
	 * the progress dialog is shown before the device task starts.
	 */
	private void createDirectoryRemote() {
		if (browsingFragment != null) {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			Fragment oldFrag = fm
					.findFragmentByTag(ConnectCreateFolderDialogFragment.FRAG_TAG);
			if (oldFrag != null) {
				transaction.remove(oldFrag);
				transaction.addToBackStack(null);
			}
			ConnectCreateFolderDialogFragment alert = ConnectCreateFolderDialogFragment
					.newInstance(
							new ConnectCreateFolderDialogFragment.ConnectCreateFolderDialogFragmentCallback() {
								@Override
								public void onCreateFolderCancelled() {
									// do nothing
								}

								@Override
								public void onCreateFolderDismissed(
										final String folderName) {
									// we pressed OK
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											showCreateFolderDialog();
											doCreateFolderRemote(folderName);
										}
									});
								}
							}, browsingFragment.getItems(), isLocal);
			alert.show(transaction, ConnectCreateFolderDialogFragment.FRAG_TAG);
			fm.executePendingTransactions();
		}
	}

	private void doCreateFolderRemote(String folderName) {
		// An empty or null name closes the progress dialog opened by the caller before warning, so
		// no spinner is left behind.
		if (folderName == null || folderName.length() == 0) {
			// complain
			hideCreateFolderDialog();
			complainAboutFolderName();
			return;
		}

		// Joins the name onto the current path with exactly one slash: "/Music" plus "Live" gives
		// "/Music/Live", and "/" plus "Live" gives "/Live".
		String newDir = currentDir;
		if (!newDir.endsWith("/"))
			newDir += "/";
		newDir += folderName;

		// Thumbnailing is paused while the device handles the request. Both outcomes restart it
		// and close the progress dialog on the UI thread, because the task may report from another
		// thread.
		browsingFragment.stopThumbnailing();

		CreateDirectoryTask task = new CreateDirectoryTask(
				new ICreateDirectoryTaskHandler() {
					@Override
					public void createDirectorySuccessful(final String path) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								browsingFragment.startThumbnailing();
								hideCreateFolderDialog();
								// On success the listing moves to the path reported by the task
								// rather than the one requested.
								navigateTo(path);
							}
						});
					}

					@Override
					public void createDirectoryFailed(final boolean cardError,
							String path) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								browsingFragment.startThumbnailing();
								hideCreateFolderDialog();
								// A card error gets its own message, and any other failure gets
								// the remote create-folder message.
								if (cardError) {
									complainAboutCardError();
								} else {
									complainDirCreate(true);
								}
							}
						});
					}
				}, newDir);
		// The task runs against whichever device is current at this moment.
		task.execute(WearableSDK.getInstance().getCurrentDevice());
	}

	private void showCreateFolderDialog() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		Fragment oldFrag = fm
				.findFragmentByTag(ConnectProgressDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			transaction.remove(oldFrag);
			transaction.addToBackStack(null);
		}
		// The dialog is kept in a field so the task callbacks can dismiss it later.
		progressDialog = ConnectProgressDialogFragment
				.newInstance(getResources().getString(R.string.create_folder_progress));
        progressDialog.show(transaction, ConnectProgressDialogFragment.FRAG_TAG);		
	}
	
	private void hideCreateFolderDialog() {
		// Calling this again is harmless, because the field is cleared after the first dismissal.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Creates a folder on local storage and reports each failure with its own warning: an empty
	 * name, a name that cannot be turned into a canonical path (getCanonicalPath throws
	 * IOException), an existing folder, or mkdirs returning false.
	 */
	private void doCreateFolder(String folderName) {
		if (folderName == null || folderName.length() == 0) {
			// complain
			complainAboutFolderName();
			return;
		}

		String newDir = currentDir;
		if (!newDir.endsWith("/"))
			newDir += "/";
		newDir += folderName;

		// Create the folder
		File folder = new File(newDir);

		// reject names that cannot be resolved to a canonical path
		try {
			folder.getCanonicalPath();
		} catch (IOException e) {
			// complain
			complainAboutFolderName();
			return;
		}

		if (folder.exists()) {
			// complain
			complainAlreadyExists();
		} else if (!folder.mkdirs()) {
			// complain
			complainDirCreate(false);
		} else {
			// After a successful create the listing moves into the new folder as a tap on it does,
			// through the host, which follows the folder it shows.
			FileEntry created = new FileEntry();
			// The host activity must implement FileBrowsingListener for FileEntry, or this cast
			// throws ClassCastException; the host decides how to show the new folder.
			created.setFullUrl("__LOCAL__", folder.getAbsolutePath(), false, true);
			((AbstractFileSystemBrowsingFragment.FileBrowsingListener<FileEntry>) getActivity()).onRequestDirectoryChange(created);
		}
	}

	/**
	 * Shows the bad-name warning, first replacing any alert already shown under the shared alert
	 * tag.
	 */
	private void complainAboutFolderName() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		Fragment oldFrag = fm
				.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			transaction.remove(oldFrag);
			transaction.addToBackStack(null);
		}
		String message = getResources().getString(
				R.string.create_folder_error_badName);

		ConnectAlertDialogFragment alert = ConnectAlertDialogFragment
				.newInstance(ConnectAlertDialogTypes.AlertWarn, message);
		alert.show(transaction, ConnectAlertDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}

	/**
	 * Same replace-then-show pattern as the other alerts, here warning that the folder already
	 * exists.
	 */
	private void complainAlreadyExists() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		Fragment oldFrag = fm
				.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			transaction.remove(oldFrag);
			transaction.addToBackStack(null);
		}
		String message = getResources().getString(
				R.string.create_folder_error_exists);
		ConnectAlertDialogFragment alert = ConnectAlertDialogFragment
				.newInstance(ConnectAlertDialogTypes.AlertWarn, message);
		alert.show(transaction, ConnectAlertDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}

	/**
	 * Starts from the generic card error and switches to the read-only message only when the
	 * device reports at least one card and the first card is read-only.
	 */
	private void complainAboutCardError() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		Fragment oldFrag = fm
				.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			transaction.remove(oldFrag);
			transaction.addToBackStack(null);
		}
		String message = getResources().getString(
				R.string.device_sd_card_error);
		Device device = WearableSDK.getInstance().getCurrentDevice();
		if (device != null && device.getDeviceSettings() != null) {
			if (device.getDeviceSettings().getNumberOfCards() > 0
					&& device.getDeviceSettings().getCard(0).isReadOnly()) {
				message = getResources().getString(
						R.string.device_sd_card_read_only_error);
			}
		}

		ConnectAlertDialogFragment alert = ConnectAlertDialogFragment
				.newInstance(ConnectAlertDialogTypes.AlertWarn, message);
		alert.show(transaction, ConnectAlertDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}

	/**
	 * The remote message has a "{drive-type}" placeholder, which is filled from ConnectUIFactory;
	 * the local message is used as it is.
	 */
	private void complainDirCreate(boolean remote) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		Fragment oldFrag = fm
				.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			transaction.remove(oldFrag);
			transaction.addToBackStack(null);
		}
		String message;
		if (remote) {
			message = getResources().getString(
					R.string.create_folder_error_remote);
			message = message.replace("{drive-type}",
					ConnectUIFactory.getDriveTypeString());
		} else {
			message = getResources().getString(
					R.string.create_folder_error_create);
		}
		ConnectAlertDialogFragment alert = ConnectAlertDialogFragment
				.newInstance(ConnectAlertDialogTypes.AlertWarn, message);
		alert.show(transaction, ConnectAlertDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}

	/**
	 * Starts the directory picker with request code 1 and a right-slide transition; the result
	 * goes back to the host activity.
	 */
	private void launchSelectDownloadDirectory() {
		Intent selectDownloadIntent = new Intent(getActivity(),
				ConnectMyDownloadsSelectDirectoryActivity.class);
		getActivity().startActivityForResult(selectDownloadIntent, 1);
		getActivity().overridePendingTransition(R.anim.right_slide_in_right,
				R.anim.right_slide_out_right);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		getActivity().invalidateOptionsMenu();
		// The toggle title names the mode a tap switches to: in LIST it reads as the grid title,
		// in GRID as the list title.
		switch (ConnectUIFactory.getFilesLayoutMode()) {
		case LIST:
			MenuItem item = menu
					.findItem(R.id.menu_device_browser_files_toggle);
			if (item != null)
				item.setTitle(getResources().getString(
						R.string.grid_view_title));
			break;
		case GRID:
			item = menu.findItem(R.id.menu_device_browser_files_toggle);
			if (item != null)
				item.setTitle(getResources().getString(R.string.list_view_title));
			break;
		}
		// Fonts are applied to the toggle, sort, select and create-folder items, whichever menu
		// was inflated.
		ConnectUIFactory.applyFontToMenuItem(menu
				.findItem(R.id.menu_device_browser_files_toggle));
		ConnectUIFactory.applyFontToMenuItem(menu
				.findItem(R.id.menu_device_browser_files_sort));
		ConnectUIFactory.applyFontToMenuItem(menu
				.findItem(R.id.menu_device_browser_files_select));
		ConnectUIFactory.applyFontToMenuItem(menu
				.findItem(R.id.menu_select_createFolder));
		// The select item is removed when the current directory has no entries. A listing whose
		// transaction has not run yet has no entries to count.
		if (browsingFragment != null && browsingFragment.isAdded()) {
			List<FileEntry> items = browsingFragment.getItems();
			if (items.size() <= 0) {
				if (menu.findItem(R.id.menu_device_browser_files_select) != null)
					menu.removeItem(R.id.menu_device_browser_files_select);
			}
		}
	}

	@Override
	public void onRequestDirectoryChange(FileEntry directory) {
		// Taps that reach the listing while the nav drawer is open are ignored, so a swipe over
		// the drawer does not change directories.
		if (getActivity() instanceof AbstractConnectNavDrawerActivity) {
			AbstractConnectNavDrawerActivity act = (AbstractConnectNavDrawerActivity) getActivity();
			if (act.isDrawerOpen())
				return;
		}
		navigateTo(directory.getPath());
	}

	/**
	 * Stops playback on the active cast target. For a CastDevice the cast manager is stopped and
	 * the video position timer cancelled; for a RemoteMediaPlayer an asynchronous stop is sent,
	 * and a failure is printed by ErrorResultHandler. Exceptions in either branch are printed and
	 * not rethrown.
	 */
	public void doStop() {
		if (CastHelper.mCurrentDevice != null) {
			if (CastHelper.mCurrentDevice instanceof CastDevice) {
				try {
					CastHelper.mCastManager.stop();

					if (VideoCastActivity.mCurrentPositionTimer != null) {
						VideoCastActivity.mCurrentPositionTimer.cancel();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (CastHelper.mCurrentDevice instanceof RemoteMediaPlayer) {
				try {
					if (CastHelper.mCurrentDevice != null) {
						((RemoteMediaPlayer) CastHelper.mCurrentDevice)
								.stop()
								.getAsync(new ErrorResultHandler("doStop",
										"Error Stopping"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Prints failures of asynchronous remote media player commands.
	 */
	private class ErrorResultHandler implements
			RemoteMediaPlayer.FutureListener<Void> {

		private String mCommand;
		private String mMsg;
		private boolean mExtend;

		ErrorResultHandler(String command, String msg) {
			this(command, msg, false);
		}

		ErrorResultHandler(String command, String msg, boolean extend) {
			mCommand = command;
			mMsg = msg;
			mExtend = extend;
		}

		@Override
		public void futureIsNow(Future<Void> result) {
			try {

				result.get();

			} catch (ExecutionException e) {

				e.printStackTrace();

			} catch (Exception e) {

				e.printStackTrace();
			}
		}
	}

	@Override
	public void onRequestAccessFile(final FileEntry file) {
		// Directories are opened through onRequestDirectoryChange, and selection screens never
		// open files, so both are ignored here, as are taps while the drawer is open.
		if (file.isDirectory() || isSelecting) {
			// do nothing
		} else {
			if (getActivity() instanceof AbstractConnectNavDrawerActivity) {
				AbstractConnectNavDrawerActivity act = (AbstractConnectNavDrawerActivity) getActivity();
				if (act.isDrawerOpen())
					return;
			}
			file.getContentType();
			if (file.isSupportedAudio()) {
				// While a cast session is active, audio waits for the user to confirm stopping the
				// cast. Confirming stops and detaches the cast target, clears it, and then opens
				// the player as in the direct path.
				if (CastHelper.isCastingInProgress) {
					{
						FragmentManager fm = getFragmentManager();
						FragmentTransaction transaction = fm.beginTransaction();
						Fragment oldFrag = fm
								.findFragmentByTag(ConnectStopCastingDialogFragment.FRAG_TAG);
						if (oldFrag != null) {
							transaction.remove(oldFrag);
							transaction.addToBackStack(null);
						}
						ConnectStopCastingDialogFragment alert = ConnectStopCastingDialogFragment
								.newInstance(new ConnectStopCastingDialogFragment.ConnectStopCastingDialogFragmentCallback() {

									@Override
									public void onStopCasting() {
										CastHelper.isCastingInProgress = false;
										if (CastHelper.mCurrentDevice instanceof RemoteMediaPlayer) {
											((RemoteMediaPlayer) CastHelper.mCurrentDevice)
											.removeStatusListener(VideoCastActivity.mListener);
											doStop();
										} else if (CastHelper.mCurrentDevice instanceof CastDevice) {
											doStop();
											CastHelper.mCastManager.disconnect();
										}
										CastHelper.mCurrentDevice = null;
										
										browsingFragment.stopThumbnailing();

										Intent musicIntent = new Intent(
												getActivity(),
												ConnectMusicSongDetailActivity.class);
										// The player gets all audio files of the current listing
										// through a static field. The extras carry only a
										// collection flag and the tapped file's position in that
										// list.
										FileEntryCollection audio = allAudio();
										ConnectMusicSongDetailActivity.collection = audio;
										musicIntent
												.putExtra(
														"com.valtalix.connect.ui.devicebrowser.music.songs.COLLECTION",
														true);
										musicIntent
												.putExtra(
														"com.valtalix.connect.ui.devicebrowser.music.songs.INDEX",
														audio.getFiles().indexOf(
																file));
										startActivity(musicIntent);

									}

									@Override
									public void onDismiss() {
									}
								});
						alert.show(transaction,
								ConnectStopCastingDialogFragment.FRAG_TAG);
					}
				} else {

					// Without casting, the song player opens at once with the same audio
					// collection, which is also stored in AbstractConnectItemActivity.collection.
					browsingFragment.stopThumbnailing();

					{

						Intent musicIntent = new Intent(getActivity(),
								ConnectMusicSongDetailActivity.class);
						FileEntryCollection audio = allAudio();
						ConnectMusicSongDetailActivity.collection = audio;
						AbstractConnectItemActivity.collection = audio;
						musicIntent.putExtra(
								"com.valtalix.connect.ui.devicebrowser.music.songs.COLLECTION",
								true);
						musicIntent.putExtra(
								"com.valtalix.connect.ui.devicebrowser.music.songs.INDEX", audio
										.getFiles().indexOf(file));
						startActivity(musicIntent);
					}
				}
			} else if (file.isSupportedVideo()) {
				
				browsingFragment.stopThumbnailing();
				
				Intent imageIntent = new Intent(getActivity(),
						ConnectVideoViewerActivity.class);
				// Videos and images follow the same pattern: the filtered collection goes through
				// the viewer's static field, and the position goes in an extra.
				ConnectVideoViewerActivity.videos = allVideos();
				imageIntent.putExtra("com.valtalix.connect.INDEX",
						ConnectVideoViewerActivity.videos.getFiles().indexOf(
								file));
				startActivity(imageIntent);
			} else if (file.isImage()) {

				browsingFragment.stopThumbnailing();
				
				Intent imageIntent = new Intent(getActivity(),
						ConnectPhotosViewerActivity.class);
				ConnectPhotosViewerActivity.photos = allPhotos();
				imageIntent.putExtra(
						"om.sandisk.connect.ui.devicebrowser.photos.INDEX",
						ConnectPhotosViewerActivity.photos.getFiles().indexOf(
								file));
				startActivity(imageIntent);
			} else {

				// open the file as usual
				browsingFragment.openItem(file);
			}
		}
	}

	/**
	 * Keeps only the image entries of the current listing, in listing order. The collection title
	 * is the first match's display name, or "" when the listing is null or has no images. For
	 * example, listing [a.txt, b.jpg, c.png] gives [b.jpg, c.png] titled with b.jpg's display
	 * name.
	 */
	private FileEntryCollection allPhotos() {
		ArrayList<FileEntry> result = new ArrayList<FileEntry>();
		List<FileEntry> items = browsingFragment.getItems();
		FileEntryCollection collection;
		if (items == null) {
			collection = new FileEntryCollection("", result);
		} else {
			for (FileEntry item : items) {
				if (item.isImage())
					result.add(item);
			}
			if (result.size() > 0)
				collection = new FileEntryCollection(result.get(0)
						.getDisplayName(), result);
			else
				collection = new FileEntryCollection("", result);
		}
		return collection;
	}

	/**
	 * Same filtering as allPhotos, but it keeps supported video entries.
	 */
	private FileEntryCollection allVideos() {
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
			if (result.size() > 0)
				collection = new FileEntryCollection(result.get(0)
						.getDisplayName(), result);
			else
				collection = new FileEntryCollection("", result);
		}
		return collection;
	}

	/**
	 * Same filtering as allPhotos, but it keeps supported audio entries; the song player's start
	 * position is an index into this list.
	 */
	private FileEntryCollection allAudio() {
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
			if (result.size() > 0)
				collection = new FileEntryCollection(result.get(0)
						.getDisplayName(), result);
			else
				collection = new FileEntryCollection("", result);
		}
		return collection;
	}

	private void playVideo(FileEntry video) {
		if (video != null) {
			Intent videoIntent = new Intent(Intent.ACTION_VIEW);
			String mimeType;
			if (video.getContentType() != null)
				mimeType = video.getContentType();
			else
				mimeType = "video/*";
			if (!mimeType.startsWith("video"))
				mimeType = "video/*";
			if (video.isLocal()) {
				videoIntent.setDataAndType(Uri.parse(video.getPath()), mimeType);
			} else {
				videoIntent.setDataAndType(
						Uri.parse(video.getFullUrl(true, true)), mimeType);
			}
			if (videoIntent.resolveActivity(getActivity().getPackageManager()) != null) {
				startActivity(videoIntent);
			} else {
				// complain
				complainAboutNoVideoPlayer();
			}
		}
	}

	private void complainAboutNoVideoPlayer() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		Fragment oldFrag = fm
				.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
		if (oldFrag != null) {
			transaction.remove(oldFrag);
			transaction.addToBackStack(null);
		}
		String message = getResources().getString(
				R.string.device_open_video_error);
		ConnectAlertDialogFragment alert = ConnectAlertDialogFragment
				.newInstance(ConnectAlertDialogTypes.AlertWarn, message);
		alert.show(transaction, ConnectAlertDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}

	private void toggleLayoutMode() {
		ConnectDeviceBrowserLayoutMode newLayoutMode;
		// LIST switches to GRID, and any other mode switches to LIST.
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

	private void setLayoutMode(ConnectDeviceBrowserLayoutMode newLayoutMode) {
		// Selecting the mode already in effect does nothing. Otherwise the new mode is saved
		// through ConnectUIFactory, the menu is invalidated so the toggle title updates, and the
		// current listing relays out its views.
		if (!ConnectUIFactory.getFilesLayoutMode().equals(newLayoutMode)) {
			ConnectUIFactory.setFilesLayoutMode(newLayoutMode);
			notifyOnRequestInvalidateMenuOptions();
			if (browsingFragment != null) {
				browsingFragment.updateLayoutViews();
			}
		}
	}

	@Override
	public void sortOptionSelected(int sortOption) {
		// Forwards the chosen order to the current listing; a listing must already exist.
		browsingFragment.sortOptionSelected(sortOption);
	}

	@Override
	public void numberOfNewLocalFilesChanged(int fileCount) {
		// This callback may arrive off the main thread, so the title is redrawn on the UI thread.
		// It is skipped once the fragment has no activity.
		Activity act = getActivity();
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
