/*
 * Lists files either from local storage or from the connected device, and lets the user
 * multi-select them through a modal action mode. onCreate fixes the base directory from the
 * arguments before onCreateView builds the adapter and calls getFileList. The local listing runs
 * synchronously, while the remote listing arrives through task callbacks that hop to the UI
 * thread. The adapter holds all check state, and the static checkedItemsPosition carries positions
 * between listings. uploadItems gathers the checked files on a background thread, expanding
 * directories recursively, compares their total size with the device's free space, and then either
 * warns or opens the destination picker.
 */
package com.valtalix.connect.ui.devicebrowser.files;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import com.lorberia.sdk.impl.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AbsListView.MultiChoiceModeListener;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.valtalix.connect.AbstractConnectActivity;
import com.valtalix.connect.AbstractConnectNavDrawerActivity;
import com.valtalix.connect.R;
import com.valtalix.connect.data.type.ConnectDeviceBrowserLayoutMode;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.Rotate3dAnimation;
import com.valtalix.connect.ui.devicebrowser.photos.PhotoSortOptions;
import com.valtalix.connect.ui.settings.downloads.AbstractFileSystemBrowsingFragment;
import com.valtalix.connect.ui.settings.downloads.ConnectMyDownloadsActivity;
import com.valtalix.connect.ui.settings.downloads.ConnectSelectDestinationActivity;
import com.valtalix.connect.ui.widget.ConnectAlertDialogFragment;
import com.valtalix.connect.ui.widget.ConnectAlertDialogTypes;
import com.valtalix.connect.ui.widget.ConnectProgressDialogFragment;
import com.valtalix.connect.ui.widget.ConnectTransparentProgressDialogFragment;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.tasks.DownloadTask;
import com.lorberia.sdk.tasks.FileListTask;
import com.lorberia.sdk.tasks.IFileListTaskHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ConnectSelectFileBrowsingFragment extends AbstractFileSystemBrowsingFragment<FileEntry> {

	/**
	 * Built from the class name, so one tag identifies this fragment type in a fragment manager.
	 */
	public static final String FRAG_TAG = "fragment-" + ConnectSelectFileBrowsingFragment.class.getName();
	public static final String BASE_DIR = "com.valtalix.connect.base_directory";
	/**
	 * These three placeholders are swapped into resource strings with String.replace, not with
	 * format specifiers.
	 */
	private static final String SELECTED_FORMAT = "{count}";
	private static final String BACK_PATH_FORMAT = "{back-path}";
	private static final String DRIVE_TYPE_FORMAT = "{drive-type}";
	/**
	 * Holds adapter positions rather than entries, so they are reapplied by index to whatever
	 * local list loads next. It is static, so every instance shares it. uploadItems fills it,
	 * getLocalFileList reapplies it, and it is cleared on a directory change and when the action
	 * mode ends.
	 */
	public static ArrayList<Integer> checkedItemsPosition = new ArrayList<Integer>();

	/**
	 * Argument keys written by newInstance and read back in onCreate.
	 */
	private static final String IS_LOCAL = "com.valtalix.connect.is_local";
	private static final String IS_SELECTING = "com.valtalix.connect.is_selecting";

	/**
	 * The base directory, isLocal and isSelecting go into the arguments bundle. The handler lives
	 * in a field, so a fragment the system recreates from its arguments comes back without it.
	 */
	public static final ConnectSelectFileBrowsingFragment newInstance(FileEntry baseDirectory, boolean local, boolean selecting, ConnectSelectFilesFragment.ISelectNotificationHandler mHandler) {
		Log.e("SDIN", "ConnectSelectFileBrowsingFragment newInstance");
		ConnectSelectFileBrowsingFragment retval = new ConnectSelectFileBrowsingFragment();
		// Setting the fields here matters because onCreate reads the bundle using these same field
		// values as defaults.
		retval.isLocal = local;
		retval.isSelecting = selecting;
		Bundle args = new Bundle();
		args.putParcelable(BASE_DIR, baseDirectory);
		args.putBoolean(IS_LOCAL, local);
		args.putBoolean(IS_SELECTING, selecting);
		retval.setArguments(args);
		retval.mHandler = mHandler;
		return retval;
	}

	private SelectionActionModeCallback mSelectionActionModeCallback = new SelectionActionModeCallback();
	/**
	 * Told when selection starts and ends; every use checks it for null first.
	 */
	private ConnectSelectFilesFragment.ISelectNotificationHandler mHandler;
	private FilesAdapter adapter;
	private boolean isLocal;
	private boolean isSelecting;
	private ArrayList<FileEntry> items = new ArrayList<FileEntry>();
	private StickyGridHeadersGridView mGridView = null;
	private ActionMode mActionMode = null;
	private ArrayList<FileEntry> itemsLeftToProcess = null;
	private int totalToProcess = 0;
	private int processedCount = 0;
	/**
	 * Summed on the upload background thread and then read on the UI thread for the free-space
	 * check.
	 */
	private long bytesToTransfer = 0;
	private long bytesTransferred = 0;
	private ConnectProgressDialogFragment progressDialog;
	private ConnectTransparentProgressDialogFragment transparentProgressDialog;
	private DownloadTask downloadTask = null;
	private boolean taskCancelled = false;
	/**
	 * Starts true and is cleared only by getLocalFileList when it lists an actual directory. While
	 * it is true, onCreateActionMode refuses to start selection.
	 */
	private boolean isAtRootFolder = true;

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

		// The listener is set only when the activity implements it. Otherwise a click outside the
		// action mode does nothing, because onItemClick requires a listener.
		if (activity instanceof AbstractFileSystemBrowsingFragment.FileBrowsingListener) {
			setFileBrowsingListener((AbstractFileSystemBrowsingFragment.FileBrowsingListener)activity);
		}

	}

	@Override
	public void onPause() {
		// Thumbnailing stops and any progress dialog is dismissed, so neither keeps running or
		// stays shown while the fragment is paused.
		stopThumbnailing();
		hideAnyProgressDialog();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		stopThumbnailing();
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();

		ConnectUIFactory.clearShareCache();
		
		// The Handler is created on the main thread in onResume, so the delayed startThumbnailing
		// also runs on the main thread, 250 ms later.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startThumbnailing();
			}
		}, 250);

	}

	public void stopThumbnailing() {
		if (adapter != null) {
			// The call goes through the class name, so only the null check ties it to this
			// fragment's adapter.
			FilesAdapter.stopThumbnailing();
		}
	}

	public void startThumbnailing() {
		if (adapter != null) {
			adapter.startThumbnailing(isLocal);
		}
	}

	public void searchFilterChanged(String searchFilter) {
		// Requires onCreateView to have run, because adapter is null before then.
		adapter.updateSearchFilter(searchFilter);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("SDIN", "onCreate");
		Bundle args = getArguments();
		if (args != null) {
			// Bundle values win; the defaults are whatever newInstance stored in the fields.
			isLocal = args.getBoolean(IS_LOCAL, isLocal);
			isSelecting = args.getBoolean(IS_SELECTING, isSelecting);
		}
		// Without a base directory, a local fragment opens the downloads directory and a remote
		// one opens "/" on the current device's name.
		if ((args == null) || !args.containsKey(BASE_DIR)) {
			FileEntry entry = new FileEntry();
			if (isLocal) {
				String downloadsDir = ConnectUIFactory.getDownloadsDirectory().getAbsolutePath();
				entry.setFullUrl("__LOCAL__", downloadsDir, false, true);
			} else {
				// This branch needs a current device to be set in the SDK singleton.
				entry.setFullUrl(WearableSDK.getInstance().getCurrentDevice().getHardwareManager().getDeviceName(), "/", false, false);
			}
			setBaseDirectory(entry);
		} else {
			FileEntry entry = (FileEntry)args.getParcelable(BASE_DIR);
			Log.e("SDIN", "entry = " + entry.getDisplayName());
			setBaseDirectory(entry);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Builds the grid, its listeners and the adapter, then starts the listing. Click handling
		// relies on mActionMode being set by the action mode callback.
		View retval = inflater.inflate(R.layout.wfd_device_browser_files_file_browser_fragment, container, false);
		Log.e("SDIN", "onCreateView");
		final Activity activity = getActivity();

		OnItemClickListener clickListener = new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// When a directory is clicked, launch to it. Otherwise just select the file.
				if (mActionMode != null) {
					// The new state is the opposite of what the adapter currently holds, so each
					// tap toggles the item.
					boolean newCheckState = true;
					if (adapter.isItemChecked(position)) {
						newCheckState = false;
					}
					// The callback is driven by hand here, so the adapter, not the grid's own
					// choice state, keeps the checks.
					mSelectionActionModeCallback.onItemCheckedStateChanged(mActionMode, position, id, newCheckState);
				} else if (getFileBrowsingListener() != null) {
					// Navigate into directories
					FileEntry file = adapter.getItem(position);
					if (file.isDirectory()) {
						// Clears the search text so the directory being opened isn't filtered by
						// the old query.
						if (activity instanceof AbstractConnectNavDrawerActivity) {
							((AbstractConnectNavDrawerActivity)activity).setSearchFilter("");
						}
						// Since the directory will change, invalidate the old list of selected items.
						checkedItemsPosition.clear();
						// The listener, usually the activity, performs the actual directory
						// change.
						getFileBrowsingListener().onRequestDirectoryChange(file);
					} else {
						// Start action mode
						mGridView.startActionMode(mSelectionActionModeCallback);
						boolean newCheckState = true;
						if (adapter.isItemChecked(position)) {
							newCheckState = false;
						}
						// startActionMode above calls onCreateActionMode synchronously, and that
						// call stores the mode in mActionMode before this line passes it on.
						mSelectionActionModeCallback.onItemCheckedStateChanged(mActionMode, position, id, newCheckState);
						mSelectionActionModeCallback.updateSelectedItemCount(mActionMode);
					}
				}
			}
		};

		mGridView = (StickyGridHeadersGridView) retval.findViewById(R.id.grid_file_browser_files_grid);
		// With modal multiple choice, a long press starts the same callback that clicks start by
		// hand.
		mGridView.setMultiChoiceModeListener(mSelectionActionModeCallback);
		mGridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

		mGridView.setOnScrollListener(new OnScrollListener() {

	        @Override
	        public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Thumbnail loading moves only once scrolling stops, starting from the first
				// visible position.
				if (scrollState == SCROLL_STATE_IDLE) {
					int firstVisible = mGridView.getFirstVisiblePosition();
					adapter.updateThumbnailPos(firstVisible);
				}
	        }

	        @Override
	        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	        }
		});

        AnimationSet aSet = new AnimationSet(false);
        // The fade and 3D rotate entry animation plays only when not selecting and no music is
        // playing. Otherwise the set stays empty, so items appear with no visible effect.
        if(!isSelecting && !isPlayingMusic()){
        	AlphaAnimation aa = new AlphaAnimation( 0f , 1f );
            aa.setDuration(300);

        	Rotate3dAnimation ra = new Rotate3dAnimation(90.0f, 0.0f, 0f, 0f, 1f, false);
            ra.setDuration(300);
            aSet.addAnimation(aa);
            aSet.addAnimation(ra);
        }
        // The layout animation controller comes from the inflated layout, which must declare one.
        mGridView.getLayoutAnimation().setAnimation(aSet);
        mGridView.setLayoutAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
				// The grid is disabled for the length of the entry animation, so taps on items
				// that are still moving are ignored.
				mGridView.setEnabled(false);
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {}
			@Override
			public void onAnimationEnd(Animation arg0) {
				mGridView.setEnabled(true);
			}
        });

		String filter = null;
		if (activity instanceof AbstractConnectNavDrawerActivity) {
			filter = ((AbstractConnectNavDrawerActivity)activity).getSearchFilter();
		}
        // Shown before listing. hideAnyProgressDialog removes it right after a local listing, or
        // from the remote callbacks.
        showTransparentProgressDialog();
		// Local lists start sorted by title ascending, and remote lists use the saved file sort
		// mode. Selecting mode always uses the list layout, and the activity's current search text
		// is applied from the start.
		adapter = new FilesAdapter(getActivity(), new ArrayList<FileEntry>(), isLocal ? PhotoSortOptions.TITLE_ASC.ordinal() : ConnectUIFactory.getFileSortMode().ordinal(), (isSelecting ? ConnectDeviceBrowserLayoutMode.LIST : ConnectUIFactory.getFilesLayoutMode()), false, isLocal, filter);

		mGridView.setAdapter(adapter);
		mGridView.setOnItemClickListener(clickListener);

		// The list is loaded before updateLayoutViews sets the column count and the adapter layout
		// mode.
		getFileList();
		updateLayoutViews();
		setHasOptionsMenu(true);
		
		return retval;
	}
	
	private boolean isPlayingMusic(){
		Activity act = getActivity();
		if (act instanceof AbstractConnectActivity) {
			// Any activity that isn't an AbstractConnectActivity counts as not playing music.
			return ((AbstractConnectActivity) act).isPlayingMusic();
		}
		return false;
	}

	public List<FileEntry> getItems() {
		return adapter.getAllItems();
	}

	private void getFileList() {
		// A local listing finishes within this call, so its dialog can be hidden right away. A
		// remote listing hides its dialog in the task callbacks instead.
		if (isLocal) {
			getLocalFileList();
			hideAnyProgressDialog();
		} else {
			getRemoteFileList();
		}
	}

	/**
	 * Lists up to two storage roots, internal and micro SD. When neither path is found, it falls
	 * back to the external storage directory, so the list never comes out empty.
	 */
	public void setRootStorageDevices(){
		isAtRootFolder = true;
		ArrayList<FileEntry> results = new ArrayList<FileEntry>();
		RealStoragePathLibrary realPath = new RealStoragePathLibrary(getActivity());
		String internalStoragePath = realPath.getInbuiltStoragePath();
		if(internalStoragePath != null){
			FileEntry internalFileEntry = toFileEntry(internalStoragePath);
			internalFileEntry.setDisplayName("Internal Storage");
			// Marked as a directory with unknown length, the same way as the synthetic up entry in
			// getLocalFileList.
			internalFileEntry.setContentType("text/directory");
			internalFileEntry.setContentLength(-1);
			results.add(internalFileEntry);
		}

		String microSDPath = realPath.getMicroSDStoragePath();
		if(microSDPath != null){
			FileEntry microSDFileEntry = toFileEntry(microSDPath);
			microSDFileEntry.setDisplayName("Micro SD card Storage");
			microSDFileEntry.setContentType("text/directory");
			microSDFileEntry.setContentLength(-1);
			results.add(microSDFileEntry);
		}
		if(internalStoragePath == null && microSDPath == null){
			FileEntry generalFileEntry = toFileEntry(Environment.getExternalStorageDirectory().getAbsolutePath());
			generalFileEntry.setDisplayName("Internal Storage");
			generalFileEntry.setContentType("text/directory");
			generalFileEntry.setContentLength(-1);
			results.add(generalFileEntry);
		}
		// The false flag matches the one used for a finished remote listing; cached remote entries
		// pass true.
		adapter.setItems(results, false);
	}

	private void getLocalFileList() {
		FileEntry baseDir = getBaseDirectory();
		// A base directory with this display name stands for the storage-root view rather than a
		// real folder.
		if(baseDir.getDisplayName().equals("SHOW_ROOT_STORAGE_DEVICES")){
			setRootStorageDevices();
			isAtRootFolder = true;
		}
		else{
			isAtRootFolder = false;
			ArrayList<FileEntry> results = mWearableSdk.getLocalFileManager().getLocalFiles(getBaseDirectory());
			// Uses the iterator so entries can be removed while looping. Names that are blank or
			// start with a dot after trimming are dropped, and entries with a null name are kept.
			for (Iterator<FileEntry> iter = results.iterator(); iter.hasNext();) {
				FileEntry fileEntry = iter.next();
				String fileName = fileEntry.getDisplayName();

				if (fileName != null) {
					fileName = fileName.trim();

					if (fileName.startsWith(".") || fileName.equals("")) {
						iter.remove();
					}
				}
			}

			// In selecting mode an up entry points to the parent. For /sdcard/Download,
			// lastIndexOf gives 7, the substring is "/sdcard/", and stripping the slash gives
			// "/sdcard". For /sdcard the substring is "/", which is kept because its length is 1.
			// The root itself gets no up entry.
			if (isSelecting) {
				String currentDir = getBaseDirectory().getFullUrl(false, false);
				if (!currentDir.equals("/")) {
					FileEntry upEntry = new FileEntry();
					String backPath = getString(R.string.downloads_change_directory_up);
					String newDir = currentDir.substring(0, currentDir.lastIndexOf("/") + 1);
					if ((newDir.length() > 1) && newDir.endsWith("/")) {
						newDir = newDir.substring(0, newDir.length() - 1);
					}
					// Puts the parent path into the localized label.
					backPath = backPath.replace(BACK_PATH_FORMAT, newDir);
					upEntry.setFullUrl("__LOCAL__", newDir, false, true);
					upEntry.setDisplayName(backPath);
					upEntry.setContentType("text/directory");
					upEntry.setContentLength(-1);
					results.add(upEntry);
				}
				// The sort mode is set before setItems, so the new list is sorted once: title
				// ascending when selecting, newest added first otherwise.
				adapter.setSortMode(PhotoSortOptions.TITLE_ASC.ordinal());
			} else {
				adapter.setSortMode(PhotoSortOptions.ADDED_DES.ordinal());

				Activity activity = getActivity();
				if (activity instanceof ConnectMyDownloadsActivity) {
					ConnectMyDownloadsActivity act = (ConnectMyDownloadsActivity)activity;
					// Lets the downloads screen refresh its notification for the items now on
					// disk.
					act.updateNotificationForItems();
				}
			}
			adapter.setItems(results, false);

			// Re-select the files previously checked if accessed earlier.
			adapter.setItemCheckedBulk(checkedItemsPosition, true);
		}
		
	}

	private void getRemoteFileList() {
		// The task's callbacks may arrive off the UI thread, so each one posts to the UI thread.
		// Each also skips its work if the fragment is detached or the adapter is not yet built.
		// Cached entries appear first and the successful result then replaces them. A failure only
		// hides the dialog, which leaves the previous list in place.
		new FileListTask(new IFileListTaskHandler() {
			@Override
			public void fileListCachedEntries(final List<FileEntry> entries, boolean isCurrent) {
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (adapter != null) {
								adapter.setItems(entries, true);
							}
							hideAnyProgressDialog();
						}
					});
				}
			}

			@Override
			public void fileListSuccessful(final List<FileEntry> entries, boolean isCurrent) {
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (adapter != null) {
								adapter.setItems(entries, false);
							}
							hideAnyProgressDialog();
						}
					});
				}
			}

			@Override
			public void fileListFailed(boolean isCurrent) {
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hideAnyProgressDialog();
						}
					});
				}
			}
		}, getBaseDirectory().getPath(), true, true).execute(WearableSDK.getInstance().getCurrentDevice());
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		boolean retval = true;
		// Only the select item is handled here; returning false lets other handlers see the rest.
		if (item.getItemId() == R.id.menu_device_browser_files_select) {
			mGridView.startActionMode(mSelectionActionModeCallback);
		} else {
			retval = false;
		}
		return retval;
	}

	public void sortOptionSelected(int sortOption) {
		// Forwarded unchanged to the adapter, which takes the ordinal of a sort option.
		adapter.setSortMode(sortOption);
	}


	void updateLayoutViews() {
		if (!isSelecting) {
			// A grid layout gets three columns and a list layout one. Selecting mode forces a
			// single-column list whatever the saved setting is.
			mGridView.setNumColumns(ConnectUIFactory.getFilesLayoutMode() == ConnectDeviceBrowserLayoutMode.GRID ? 3 : 1);
			adapter.setLayoutMode(ConnectUIFactory.getFilesLayoutMode());
		} else {
			mGridView.setNumColumns(1);
			adapter.setLayoutMode(ConnectDeviceBrowserLayoutMode.LIST);
		}
	}

    /**
     * Each dialog reference is nulled after dismissal, so repeated calls from callbacks and
     * onPause dismiss each dialog at most once.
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
    

    private void showTransparentProgressDialog() {
        // Both dialog kinds share ConnectProgressDialogFragment.FRAG_TAG. Any existing one is
        // therefore removed in the same transaction that shows the new dialog, with the removal
        // added to the back stack.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction xact = fm.beginTransaction();
        Fragment oldFrag = fm.findFragmentByTag(ConnectProgressDialogFragment.FRAG_TAG);

        if (oldFrag != null) {
            xact.remove(oldFrag);
            xact.addToBackStack(null);
        }

        transparentProgressDialog = ConnectTransparentProgressDialogFragment.newInstance(getResources().getString(R.string.gallery_progress));
        transparentProgressDialog.setProgressMessage(getResources().getString(R.string.progress_message_please_wait));
        transparentProgressDialog.setCancelable(true);
        transparentProgressDialog.show(xact, ConnectProgressDialogFragment.FRAG_TAG);
    }
    

	/**
	 * Same steps as the transparent variant, but with the regular dialog stored in progressDialog.
	 */
	private void showProgressDialog() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction xact = fm.beginTransaction();
		Fragment oldFrag = fm.findFragmentByTag(ConnectProgressDialogFragment.FRAG_TAG);

		if (oldFrag != null) {
			xact.remove(oldFrag);
			xact.addToBackStack(null);
		}

		progressDialog = ConnectProgressDialogFragment.newInstance(getResources().getString(R.string.gallery_progress));
		progressDialog.setProgressMessage(getResources().getString(R.string.progress_message_please_wait));
		progressDialog.setCancelable(true);
		progressDialog.show(xact, ConnectProgressDialogFragment.FRAG_TAG);
	}

	/**
	 * Dismisses only the regular dialog, which uploadItems shows.
	 */
	private void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Receives action mode events from the grid and is also called directly by the click listener.
	 * It keeps the custom title button and popup in step with the adapter's check count.
	 */
	private class SelectionActionModeCallback implements MultiChoiceModeListener {
		private Button selectAllButton;
		private TextView selectAllView;

		// Called when the action mode is created; startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			boolean result = false;
			// At the storage-root view it shows a toast and returns false, so the action mode
			// isn't created and mActionMode stays null.
			if (isAtRootFolder) {
				Toast.makeText(getActivity(), getResources().getString(R.string.wfd_cannot_select_root_folder),
                        Toast.LENGTH_LONG).show();
			} else {
				mActionMode = mode;

				// The custom title button shows the selection count. Tapping it opens a popup
				// whose text offers select all or deselect all.
				selectAllButton = new Button(getActivity());
				selectAllButton.setTypeface(ConnectUIFactory.getRegularTypeface());
				selectAllButton.setBackgroundColor(getResources().getColor(R.color.wfd_select_bar_background_gallery));
				selectAllButton.setBackgroundResource(R.drawable.wmd_spinner_arrow);
				selectAllButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.menu_selection_text_size));
				selectAllButton.setTextColor(getResources().getColor(R.color.wfd_select_color_text));
				selectAllButton.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				selectAllButton.setAllCaps(false);

				selectAllView = new TextView(getActivity());
				selectAllView.setTypeface(ConnectUIFactory.getRegularTypeface());
				selectAllView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				selectAllView.setGravity(Gravity.CENTER);
				// German uses the smaller text size.
				String currentLang = Locale.getDefault().getLanguage();
                if (currentLang.equalsIgnoreCase("de")) {
                    selectAllView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.menu_selection_text_size_small));
                } else {
                	selectAllView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.menu_selection_text_size));
                }

				selectAllView.setText(getResources().getString(R.string.global_select_all));
				selectAllView.setTextColor(getResources().getColor(R.color.wfd_select_color_text));
				selectAllView.setBackgroundColor(getResources().getColor(R.color.wfd_select_bar_background_gallery));

				// The popup holds only the text view. It is focusable, so it takes touches until
				// it is dismissed.
				final PopupWindow window = new PopupWindow(selectAllView);
				window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
				window.setFocusable(true);
				window.setTouchInterceptor(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        boolean result = true;
                        // Acts only on ACTION_UP and consumes it. If every item is checked it
                        // deselects all, otherwise it selects all, then it closes the popup. Other
                        // events return false and pass on.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            int selectedItemCount = adapter.getNumCheckedItems();
                            if (selectedItemCount == adapter.getCount()) {
                                // Deselect all.
                                deselectAllItems();
                            } else {
                                // Select all.
                                selectAllItems();
                            }
                            window.dismiss();
                        } else {
                            result = false;
                        }
                        return result;
                    }
				});
				
				selectAllButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The popup is sized to match the button and dropped directly below it.
                        window.setHeight(v.getHeight());
                        window.setWidth(v.getWidth());
                        window.showAsDropDown(v);
                    }
                });
				mode.setCustomView(selectAllButton);

				// Switches the activity theme while selecting; onDestroyActionMode restores the
				// normal theme.
				getActivity().setTheme(R.style.WFDAppThemeSelectGallery);
				// Sets the button label right away, before any further check change.
				updateSelectedItemCount(mode);

				if (mHandler != null) {
					mHandler.selectionStarted();
				}
				
				result = true;
			}
			
			return result;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Called each time the action mode is shown. Always called after onCreateActionMode, but
			// may be called multiple times if the mode is invalidated.
			return false; // Return false if nothing is done
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// The mode adds no menu items, so no click is handled.
			return false;
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clear out selected files when we exit action mode.
			checkedItemsPosition.clear();
			// The adapter's checks and the static positions are both cleared, so nothing stays
			// selected for the next mode.
			adapter.clearCheckedItems();
			mActionMode = null;
			
			if (mHandler != null) {
				mHandler.selectionEnded();
			}

			Activity act = getActivity();
			// The mode can end after the fragment has detached, in which case there is no activity
			// to re-theme.
			if (act != null) {
				act.setTheme(R.style.WFDAppTheme);
			}
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
			// The adapter stores the check, and the label is then recounted from it.
			adapter.setItemChecked(position, checked);
			updateSelectedItemCount(mode);
		}

		public void updateSelectedItemCount(ActionMode mode) {
			int selectedItemCount = adapter.getNumCheckedItems();
			// When nothing is left checked the mode finishes, which calls onDestroyActionMode. For
			// example, unchecking the only checked item ends selection.
			if (selectedItemCount == 0) {
				selectAllButton.setText(getResources().getString(R.string.global_none_selected));
				selectAllView.setText(getResources().getString(R.string.global_select_all));
				if (mActionMode != null) {
	                mActionMode.finish();
	            }
			} else if (selectedItemCount == adapter.getCount()) {
				selectAllButton.setText(getResources().getString(R.string.global_all_selected));
				selectAllView.setText(getResources().getString(R.string.global_deselect_all));
			} else {
				String format = getResources().getString(R.string.global_selected);
				// For three checked items, {count} becomes "3" in the localized text.
				format = format.replace(SELECTED_FORMAT, "" + selectedItemCount);
				selectAllButton.setText(format);
				selectAllView.setText(getResources().getString(R.string.global_select_all));
			}
		}

        private void selectAllItems() {
            // Checks every row one at a time and then updates the label once at the end.
            for (int i = 0; i < adapter.getCount(); i++) {
                adapter.setItemChecked(i, true);
            }
            updateSelectedItemCount(mActionMode);
        }

        private void deselectAllItems() {
            for (int i = 0; i < adapter.getCount(); i++) {
                adapter.setItemChecked(i, false);
            }
            // With zero items checked, updateSelectedItemCount finishes the action mode.
            updateSelectedItemCount(mActionMode);
        }
	}

	/**
	 * Builds a local entry from a path. The creation date reuses lastModified because java.io.File
	 * exposes no creation time, and callers replace the length for directories with -1.
	 */
	public FileEntry toFileEntry(String path) {
		File file = new File(path);
		String url = file.getAbsolutePath();

		FileEntry entry = new FileEntry();
		entry.setFullUrl("__LOCAL__", url, false, true);
		entry.setLastModifiedDate(file.lastModified());
		entry.setCreationDate(file.lastModified());
		entry.setContentLength(file.length());
		entry.setContentType(getMimeType(url));

		return entry;
	}

	private String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);

		if (extension != null) {
			// Lowercased with Locale.US, so the case conversion doesn't change with the device
			// language.
			extension = extension.toLowerCase(Locale.US);
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);

			// m4a gets a fallback type only when the platform map has none, whereas m4v is always
			// forced to video/mp4.
			if ((type == null) && extension.equals("m4a")) {
				type = "audio/m4a";
			}

			if (extension.equals("m4v")) {
				type = "video/mp4";
			}
		}

		return type;
	}

	/**
	 * Walks the folder depth first and adds only plain files to items, with no hidden-name filter.
	 * A folder whose listFiles returns null, such as an unreadable one, is skipped.
	 */
	private void recursiveScan(File folder) {
		if (folder != null) {
			File[] files = folder.listFiles();
			if (files != null) {
				for (File eachfile : files) {
					if (eachfile.isDirectory()) {
						recursiveScan(eachfile);
					} else {
						items.add(toFileEntry(eachfile.getAbsolutePath().toString()));
					}
				}
			}
		}
	}

	/**
	 * Does nothing when no item is checked. Otherwise it shows the progress dialog and does the
	 * file walk off the UI thread.
	 */
	public void uploadItems() {
		// check if any item is selected
		if(adapter.getNumCheckedItems() != 0) {
			showProgressDialog();
			// collect the selected items on a background thread
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Starts a new list, so files from an earlier upload are not carried over.
					items = new ArrayList<FileEntry>();
					// loop thru the selected items
					ArrayList<FileEntry> checkedItems = adapter.getCheckedItems();
					for (FileEntry entry : checkedItems) {
						// Each checked directory is expanded to all of the files beneath it, and
						// plain files are added as they are.
						if (entry.isDirectory()) {
							// it is a directory. look for items inside the
							// directory
							recursiveScan(new File(entry.getPath()));
						} else {
							items.add(entry);
						}
					}
					// Remember the checked positions so they can be re-selected when the list is reloaded.
					checkedItemsPosition.clear();
					// Records each checked index so that getLocalFileList can re-check the same
					// positions when the list reloads.
					for(int index = 0; index < adapter.getCount(); index++) {
						if(adapter.isItemChecked(index)) {
							checkedItemsPosition.add(index);
						}
					}
						
					for (FileEntry entry : items) {
						bytesToTransfer += entry.getContentLength();
					}

					bytesToTransfer = 0;
	
					// Total size in bytes of every gathered file, counted from zero after the
					// reset above. Two files of 1000 and 500 bytes give 1500.
					for (FileEntry entry : items) {
						bytesToTransfer += entry.getContentLength();
					}
	
					Activity activity = getActivity();
					// The fragment may have detached while the scan ran; in that case nothing
					// further is shown.
					if (activity == null) {
						return;
					}
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hideProgressDialog();
							// An upload whose total equals or exceeds the device's free space is
							// refused. The action mode is ended first, which clears the selection
							// before the warning appears.
							if (bytesToTransfer >= mWearableSdk.getCurrentDevice().getFreeSpace()) {
								if (mActionMode != null) {
									mActionMode.finish();
								}
								// The count is of files after directory expansion, and it picks
								// between the singular and plural message.
								complainAboutSpaceOnDevice(items.size());
							} else {
								launchSelectDestination(items, ConnectSelectDestinationActivity.DEST_UPLOAD);
							}
						}
					});
				}
			});
			thread.start();
		}
	}

	private void launchSelectDestination(ArrayList<FileEntry> items, int type) {
		// The list reaches the destination activity through a static field rather than intent
		// extras. Because the activity starts the destination screen, its result goes to the
		// activity.
		ConnectSelectDestinationActivity.entriesToTransfer = items;
		Intent selectIntent = new Intent(this.getActivity(), ConnectSelectDestinationActivity.class);

		selectIntent.putExtra(ConnectSelectDestinationActivity.DEST_TYPE, type);
		this.getActivity().startActivityForResult(selectIntent, 2);
	}

    private void complainAboutSpaceOnDevice(long totalToProcess) {
    	final FragmentManager fm = getFragmentManager();
    	final FragmentTransaction xact = fm.beginTransaction();
    	Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);

    	if (oldFrag != null) {
    		xact.remove(oldFrag);
    		xact.addToBackStack(null);
    	}

    	String message = null;
    	// Exactly one file selects the singular wording; any other count uses the plural.
    	if (totalToProcess == 1) {
    		message = getResources().getString(R.string.gallery_upload_space_error_single);
    	} else {
    		message = getResources().getString(R.string.gallery_upload_space_error_plural);
    	}
    	// Puts the drive type text into the {drive-type} placeholder.
    	message = message.replace(DRIVE_TYPE_FORMAT, ConnectUIFactory.getDriveTypeString());

    	ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertWarn, message, new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback() {
    		@Override
    		public void onAlertDismissed() {}
    	});
    	alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
    	// Runs the transaction at once, so the alert is shown before this method returns.
    	fm.executePendingTransactions();
    }

}
