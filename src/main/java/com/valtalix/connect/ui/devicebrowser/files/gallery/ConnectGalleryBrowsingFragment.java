/*
 * Shows the phone's photos, videos or music from MediaStore in a sticky-header grid, lets the user
 * pick items in a modal multi-choice action mode, and starts an upload of the picked files.
 * changeCursor swaps between three lazily built cursor adapters held in the shared adapter field,
 * and every click, select-all and upload step reads its checked state from that field. Tapping an
 * item opens the action mode, whose callback keeps the count label current, offers a select all or
 * deselect all popup, and ends the mode when the count falls to zero. uploadItems turns the
 * checked paths into FileEntry objects on a worker thread and totals their sizes. Back on the UI
 * thread it either warns that the current device lacks space or hands the list to the
 * destination-picking activity.
 */
package com.valtalix.connect.ui.devicebrowser.files.gallery;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import com.lorberia.sdk.impl.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.settings.downloads.AbstractFileSystemBrowsingFragment;
import com.valtalix.connect.ui.settings.downloads.ConnectSelectDestinationActivity;
import com.valtalix.connect.ui.widget.ConnectAlertDialogFragment;
import com.valtalix.connect.ui.widget.ConnectAlertDialogTypes;
import com.valtalix.connect.ui.widget.ConnectProgressDialogFragment;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.impl.WearableSDK;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

public class ConnectGalleryBrowsingFragment extends AbstractFileSystemBrowsingFragment<FileEntry>
{
    /**
     * Tag built from the fully qualified class name, so it stays distinct from other fragments'
     * tags.
     */
    public static final String FRAG_TAG = "fragment-" + ConnectGalleryBrowsingFragment.class.getName();
    /**
     * Placeholder in the localized "selected" string that is replaced with the number of checked
     * items.
     */
    private static final String SELECTED_FORMAT = "{count}";
    /**
     * Placeholder in the space-error strings that is replaced with
     * ConnectUIFactory.getDriveTypeString().
     */
    private static final String DRIVE_TYPE_FORMAT = "{drive-type}";
    
    /**
     * File-type codes accepted by changeCursor; any other value leaves the current adapter in
     * place.
     */
    private static final int PHOTOS = 0;
    private static final int VIDEOS = 1;
    private static final int MUSIC = 2;



    private ConnectProgressDialogFragment progressDialog;
    private RelativeLayout emptyView;

    /**
     * Reused for each upload: the worker thread clears and refills it, then the UI-thread callback
     * reads it and may pass it on to the destination picker.
     */
    private ArrayList<FileEntry> items = new ArrayList<FileEntry>();
    /**
     * Sum of the content lengths of the selected files, written by the worker thread in
     * uploadItems and compared against device free space on the UI thread.
     */
    private long bytesToTransfer = 0;

    /**
     * One instance serves as both the grid's multi-choice listener and the target of the item
     * click listener, so both paths update the same labels and action mode.
     */
    private SelectionActionModeCallback mSelectionActionModeCallback = new SelectionActionModeCallback();

    private StickyGridHeadersGridView mGridView = null;
    private ActionMode mActionMode = null;

    private GalleryCursorAdapter photoAdapter;
    /**
     * The adapter currently shown in the grid; it holds the checked state that selection and
     * upload use, so switching file type also switches which selection is active.
     */
    private AbstractCursorAdapter adapter;
    private VideosCursorAdapter videosAdapter = null;
    private MusicListCursorAdapter musicListAdapter = null;
        
    /**
     * Set only through newInstance; the no-argument constructor leaves it null, and every use
     * checks for null first.
     */
    private ConnectGalleryBrowserFilesFragment.ISelectNotificationHandler mHandler;
    private int currentFileType = 0;

    /**
     * Factory method for this fragment class.
     */
    public static final ConnectGalleryBrowsingFragment newInstance(ConnectGalleryBrowserFilesFragment.ISelectNotificationHandler handler)
    {
    	// Keeps the handler directly on the new instance instead of in an arguments bundle.
    	Log.e("SDIN", "ConnectGalleryBrowsingFragment newInstance");
    	ConnectGalleryBrowsingFragment retval = new ConnectGalleryBrowsingFragment();
        retval.mHandler = handler;
        return retval;
    }

    /**
     * Constructor
     */
    public ConnectGalleryBrowsingFragment()
    {
    }

    @Override
    public void onAttach(Activity activity)
    {
        // Register the container activity as the browsing listener if it implements the callback interface
        super.onAttach(activity);

        if (activity instanceof FileBrowsingListener)
            setFileBrowsingListener((FileBrowsingListener) activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.e("SDIN", "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View retval = inflater.inflate(R.layout.wfd_gallery_browser_files_file_browser_fragment, container, false);
        Log.e("SDIN", "onCreateView");
        
        // Selection is kept in the adapter rather than in the grid's own check state, so each tap
        // toggles the adapter's flag for that position (checked becomes unchecked and the
        // reverse).
        AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				boolean checked = true;
                Log.e("SDIN", "OnItemClickListener position = " + position);
                // With a mode already open, the tap only toggles the item, and
                // onItemCheckedStateChanged updates the count label.
                if (mActionMode != null)
                {
                    mSelectionActionModeCallback.onItemCheckedStateChanged(mActionMode, position, id, adapter.isItemChecked(position) ? false : checked);
                }
                else
                {
                    // startActionMode makes the callback build the mode and store it in
                    // mActionMode, which the next two lines pass on; the first tap therefore both
                    // opens the mode and checks that item.
                    mGridView.startActionMode(mSelectionActionModeCallback);
                    mSelectionActionModeCallback.onItemCheckedStateChanged(mActionMode, position, id, adapter.isItemChecked(position) ? false : checked);
                    mSelectionActionModeCallback.updateSelectedItemCount(mActionMode);
                }
			}
		};        

        mGridView = (StickyGridHeadersGridView) retval.findViewById(R.id.grid_gallery_browser_files_grid);
        mGridView.setMultiChoiceModeListener(mSelectionActionModeCallback);
       	mGridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
       	// Both scroll callbacks are left empty.
       	mGridView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
			}
        });
        
		emptyView = (RelativeLayout) retval.findViewById(R.id.emptyView);
		TextView emptyTextView = (TextView)retval.findViewById(R.id.emptyTextView);
		emptyTextView.setTypeface(ConnectUIFactory.getRegularTypeface());
        
        // The grid shows the empty layout whenever the current adapter has no rows, for example
        // when a media type has no files.
        mGridView.setEmptyView(emptyView);
        
        // Replaces the layout animation with an empty non-shared set, but the listener below still
        // fires at its start and end.
        AnimationSet set = new AnimationSet(false);
        mGridView.getLayoutAnimation().setAnimation(set);
		
        // Disables the grid while the layout animation runs so taps cannot reach cells that are
        // still animating, then re-enables it when the animation ends.
        mGridView.setLayoutAnimationListener(new Animation.AnimationListener()
        {
			@Override
			public void onAnimationStart(Animation animation)
			{
				mGridView.setEnabled(false);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation)
			{
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				mGridView.setEnabled(true);
			}
		});
        
        // Photos are the initial view; the photo adapter built here is reused by
        // changeCursor(PHOTOS) and not rebuilt.
        photoAdapter = new GalleryCursorAdapter(getActivity(), getPhotosCursor());
        adapter = photoAdapter;

        mGridView.setAdapter(adapter);
       	mGridView.setOnItemClickListener(clickListener);
       	
       	setHasOptionsMenu(false);
        return retval;
    }

       
    /**
     * Each adapter and its cursor are built the first time its type is requested and cached
     * afterwards, so switching back to a type keeps its earlier cursor. Photos and videos use
     * three columns and music uses one list column. Setting the adapter again resets the grid to
     * the chosen adapter's own checked state.
     */
    public void changeCursor(int fileType)
    {
    	showProgressDialog();

    	if(fileType == PHOTOS)
        {
    		if(photoAdapter == null)
    		{
                photoAdapter = new GalleryCursorAdapter(getActivity(), getPhotosCursor());    
    		}
    		adapter = photoAdapter;
    		mGridView.setNumColumns(3);
        }        
        else if(fileType == VIDEOS)
        {
			if(videosAdapter == null)
			{
	            videosAdapter = new VideosCursorAdapter(getActivity(), getVideosCursor());		
			}
            adapter = videosAdapter;
            mGridView.setNumColumns(3);
        }
        else if(fileType == MUSIC)
        {
            if(musicListAdapter == null)
            {
                musicListAdapter = new MusicListCursorAdapter(getActivity(), getMusicCursor());      
            }
            adapter = musicListAdapter;
        	mGridView.setNumColumns(1);
        }
        
        mGridView.setAdapter(adapter);                               
    	hideProgressDialog();
    }
    
    /**
     * Queries external storage images, newest modified first, through the SDK application's
     * content resolver; the columns listed are the ones the cursor exposes to the photo adapter.
     */
    public Cursor getPhotosCursor()
    {
        String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_MODIFIED };        
      	Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;      
      	String orderBy = MediaStore.Images.Media.DATE_MODIFIED+" DESC";      
     	Cursor cursor = WearableSDK.getInstance().getApplication().getContentResolver().query(images, projection, "", null, orderBy);
     	return cursor;     
    }    

    /**
     * Same query shape as the photo cursor, with video columns plus DURATION, ordered by newest
     * modification first.
     */
    public Cursor getVideosCursor()
    {
        String[] projection = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Video.Media.DURATION };
       	Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;      
      	String orderBy = MediaStore.Video.Media.DATE_MODIFIED+" DESC";
     	Cursor cursor = WearableSDK.getInstance().getApplication().getContentResolver().query(videos, projection, "", null, orderBy);
     	return cursor;        
    }
    
	/**
	 * Audio query adding DURATION, ALBUM_ID and SIZE to the shared columns, newest modified first.
	 */
	public Cursor getMusicCursor()
    {
        String[] projection = 
        	{ 
        		MediaStore.Audio.Media._ID, 
        		MediaStore.Audio.Media.DATA, 
        		MediaStore.Audio.Media.DISPLAY_NAME,
        		MediaStore.Audio.Media.DATE_MODIFIED,
        		MediaStore.Audio.Media.DURATION,
        		MediaStore.Audio.Media.ALBUM_ID,
        		MediaStore.Audio.Media.SIZE
        	};
        
       	Uri music = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;      
      	String orderBy = MediaStore.Audio.Media.DATE_MODIFIED+" DESC";
     	Cursor cursor = WearableSDK.getInstance().getApplication().getContentResolver().query(music, projection, "", null, orderBy);
     	return cursor;        
    }
	
	/**
	 * Handles no menu items; together with setHasOptionsMenu(false) in onCreateView this fragment
	 * adds nothing to the options menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{		
		return false;
	}	
	
    /**
     * Builds the action-mode bar: a custom button showing the selection count and a popup offering
     * select all or deselect all. It also keeps the adapter's checked state and those labels in
     * step.
     */
    private class SelectionActionModeCallback implements AbsListView.MultiChoiceModeListener
    {
        private TextView selectAllView;
        private Button selectAllButton;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            // Stored first so the click listener and the popup's select and deselect loops can
            // reach the mode that is now open.
            mActionMode = mode;
            //creates the little Select All button
            selectAllButton = new Button(getActivity());
            selectAllButton.setTypeface(ConnectUIFactory.getRegularTypeface());
            selectAllButton.setBackgroundColor(getResources().getColor(R.color.wfd_select_bar_background_gallery));
            selectAllButton.setBackgroundResource(R.drawable.wmd_spinner_arrow);
            selectAllButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.menu_selection_text_size));
            selectAllButton.setTextColor(getResources().getColor(R.color.wfd_select_color_text));
            selectAllButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            selectAllButton.setAllCaps(false);

            //creates the little Select All TextView that appears when the Select All Button is clicked 
            selectAllView = new TextView(getActivity());
            selectAllView.setTypeface(ConnectUIFactory.getRegularTypeface());
            selectAllView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            selectAllView.setGravity(Gravity.CENTER);
            // German uses the smaller text size, assumed to fit the popup label, which takes the
            // width of the button.
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("de"))
            	selectAllView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.menu_selection_text_size_small));
            else
            	selectAllView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.menu_selection_text_size));
            selectAllView.setText(getResources().getString(R.string.global_select_all));            
            selectAllView.setTextColor(getResources().getColor(R.color.wfd_select_color_text));
            selectAllView.setBackgroundColor(getResources().getColor(R.color.wfd_select_bar_background_gallery));

            
            // The popup's only content is the label; focusable so that it receives the touch that
            // picks the option.
            final PopupWindow window = new PopupWindow(selectAllView);
            window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            window.setFocusable(true);
            window.setTouchInterceptor(new View.OnTouchListener() 
            {
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					boolean consumed = true;
					// On finger-up the popup acts on the current count: if every row is checked it
					// unchecks them all, otherwise it checks them all (for example 3 of 10 checked
					// becomes 10 of 10). Other touch events are not consumed.
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						int selectedItemCount = adapter.getNumCheckedItems();
						if (selectedItemCount == adapter.getCount())
							deselectAllItems();
						else
							selectAllItems();
						window.dismiss();
					}
					else
						consumed = false;
					return consumed;
				}            	
            });
            selectAllButton.setOnClickListener(new View.OnClickListener()
            {			
				@Override
				public void onClick(View v) 
				{		
					// The popup is sized to the button and drops directly below it.
					window.setHeight(v.getHeight());
					window.setWidth(v.getWidth());
					window.showAsDropDown(v);
				}
			});
			
            mode.setCustomView(selectAllButton);            
            // Switches the activity theme for the selection bar; onDestroyActionMode restores
            // WFDAppTheme.
            getActivity().setTheme(R.style.WFDAppThemeSelectGallery);
            updateSelectedItemCount(mode);
            if (mHandler != null)
            	mHandler.selectionStarted();
            
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // Returning false reports that the menu was not changed; the mode shows only the
            // custom view.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
        	// Clearing the checks here means that ending the mode by any route, including the
        	// count reaching zero, leaves no hidden selection for uploadItems to find.
        	adapter.clearCheckedItems();
            mActionMode = null;
            
            if (mHandler != null)
            	mHandler.selectionEnded();
            
            getActivity().setTheme(R.style.WFDAppTheme);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        { 
        	return false;
        }
        
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
        {
        	adapter.setItemChecked(position, checked);
            updateSelectedItemCount(mode);
        }
        
        /**
         * Picks the label from the checked count. With 0 the button says none selected and the
         * mode is finished. When all rows are checked it says all selected and the popup offers
         * deselect all. Otherwise the count fills the {count} placeholder, so 4 of 12 gives the
         * selected string with "4" in it.
         */
        public void updateSelectedItemCount(ActionMode mode)
        {
        	int selectedItemCount = adapter.getNumCheckedItems();
            if (selectedItemCount == 0)
            {
                selectAllButton.setText(getResources().getString(R.string.global_none_selected));
				selectAllView.setText(getResources().getString(R.string.global_select_all));     
				// Finishing the mode calls onDestroyActionMode, so unchecking the last item closes
				// the selection bar.
				if (mActionMode != null)
					mActionMode.finish();
            }
            else if (selectedItemCount == adapter.getCount()) 
            {
            	selectAllButton.setText(getResources().getString(R.string.global_all_selected));
				selectAllView.setText(getResources().getString(R.string.global_deselect_all));     
            }
            else
            {
            	String format = getResources().getString(R.string.global_selected);
				format = format.replace(SELECTED_FORMAT, "" + selectedItemCount);
            	selectAllButton.setText(format);
				selectAllView.setText(getResources().getString(R.string.global_select_all));   
            }
        }

        /**
         * Checks every row through the adapter, then refreshes the labels once after the loop
         * instead of once per row.
         */
        private void selectAllItems()
        {
            for (int i = 0; i < adapter.getCount(); i++)            
            {
            	adapter.setItemChecked(i, true);
            }               
            updateSelectedItemCount(mActionMode);
        }
        
        /**
         * Unchecks every row; the label refresh afterwards sees a count of zero and finishes the
         * action mode.
         */
        private void deselectAllItems()
		{
            for (int i = 0; i < adapter.getCount(); i++)            
            {
            	adapter.setItemChecked(i, false);
            }                               	
            updateSelectedItemCount(mActionMode);
		}
    }

    /**
     * Any progress dialog still registered under the shared tag is removed in the same transaction
     * that shows the new one. The back-stack entry is added only when an old dialog was found.
     */
    private void showProgressDialog()
	{
    	FragmentManager fm = getFragmentManager();
		FragmentTransaction xact = fm.beginTransaction();
		
        // Clear out old dialogs
		Fragment oldFrag = fm.findFragmentByTag(ConnectProgressDialogFragment.FRAG_TAG);
		if (oldFrag != null) 
		{
			xact.remove(oldFrag);
			xact.addToBackStack(null);			
		}

		progressDialog = ConnectProgressDialogFragment.newInstance(getResources().getString(R.string.gallery_progress));
        progressDialog.setProgressMessage(getResources().getString(R.string.progress_message_please_wait));
		// Cancelable, so the user can dismiss the dialog while a change or upload preparation is
		// in progress.
		progressDialog.setCancelable(true);
		progressDialog.show(xact, ConnectProgressDialogFragment.FRAG_TAG);	
	}
    
	/**
	 * Clears the field after dismissing, so a second call does nothing.
	 */
	private void hideProgressDialog()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
   
    /**
     * Looks up the MIME type from the lowercased file extension. "m4a" falls back to audio/m4a
     * only when the platform map has no entry, while "m4v" is always set to video/mp4, even when
     * the map returned something else. For example "clip.M4V" gives extension "m4v" and type
     * video/mp4.
     */
    private String getMimeType(String url)
    {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null)
        {
            extension = extension.toLowerCase(Locale.US);
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
            
            if ((type == null) && extension.equals("m4a"))
                type = "audio/m4a";

            if (extension.equals("m4v"))
                type = "video/mp4";
                                    
        }
        return type;
    }
	
	/**
	 * Builds a local FileEntry from a path taken from the adapter's checked set. java.io.File
	 * reports no creation time, so the modification time fills both dates; for a missing file,
	 * File returns 0 for both length and modification time.
	 */
	public FileEntry toFileEntry(String path)
	{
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
	    
    /**
     * Does nothing without a selection. Otherwise it shows the progress dialog and does the
     * file-system reads on a worker thread, because File.length and lastModified touch storage for
     * each file.
     */
    public void uploadItems()
    {
    	final int selectedItemCount = adapter.getNumCheckedItems();
    	if (selectedItemCount == 0)
    	{
    		return;
    	}
    	
    	showProgressDialog();
    	
        Thread thread = new Thread(new Runnable() 
        {                   
            public void run() 
            {            
            	HashSet<String> itemPaths = adapter.getCheckedItems();
            	items.clear();
            	
            	for(String path : itemPaths)
            	{
            		items.add(toFileEntry(path));
            	}
            		
                // For example, files of 2,000,000, 1,000,000 and 500,000 bytes give 3,500,000,
                // which is compared with the device's free space below.
                bytesToTransfer = 0;
                for(FileEntry item : items)
                {
                	bytesToTransfer += item.getContentLength();
                }
                Activity activity = getActivity();
                // If the fragment has been detached meanwhile, there is no activity to post back
                // to and the thread stops here.
                if (activity == null)
                	return;
                activity.runOnUiThread(new Runnable() 
                {                        
                    public void run()
                    {
                    	hideProgressDialog();
                        // A total equal to the free space already counts as too large. With no
                        // current device the space check is skipped and the destination picker
                        // opens.
                        if(mWearableSdk.getCurrentDevice() != null && bytesToTransfer >= mWearableSdk.getCurrentDevice().getFreeSpace())
                        {
                        	// Closes the selection bar before the warning; this also clears the
                        	// adapter's checks.
                        	if (mActionMode != null)
                        		mActionMode.finish();
                            complainAboutSpaceOnDevice(items.size());
                    	}
                    	else
                    		launchSelectDestination(items, ConnectSelectDestinationActivity.DEST_UPLOAD);
                	}
            	});
            }
        });
        thread.start();
    }
    
    /**
     * The list reaches the picker through its static entriesToTransfer field instead of intent
     * extras. The picker is started from the host activity, so request code 2 comes back to the
     * activity's onActivityResult and not to this fragment.
     */
    private void launchSelectDestination(ArrayList<FileEntry> items, int type)
    {        
    	ConnectSelectDestinationActivity.entriesToTransfer = items;

    	Intent selectIntent = new Intent(getActivity(), ConnectSelectDestinationActivity.class);
        selectIntent.putExtra(ConnectSelectDestinationActivity.DEST_TYPE, type);   
        getActivity().startActivityForResult(selectIntent, 2);
    }
    
    
    /**
     * Replaces any alert already shown under the shared tag. The message is singular for exactly
     * one file and plural otherwise, with the {drive-type} placeholder filled in.
     */
    private void complainAboutSpaceOnDevice(long totalToProcess)
    {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction xact = fm.beginTransaction();
        
        // Clear out old dialogs
        Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
        if (oldFrag != null)
        {
            xact.remove(oldFrag);
            xact.addToBackStack(null);
        }
        String message;
        if(totalToProcess == 1)
            message = getResources().getString(R.string.gallery_upload_space_error_single);
        else
            message = getResources().getString(R.string.gallery_upload_space_error_plural);
        
        message = message.replace(DRIVE_TYPE_FORMAT, ConnectUIFactory.getDriveTypeString());
        
        ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertWarn, message, new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback()
        {
            
            @Override
            public void onAlertDismissed()
            {                    

            }
        });
        alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
        // Runs the show transaction at once, so the alert is added before this method returns.
        fm.executePendingTransactions();

    }
}
