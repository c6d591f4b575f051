/*
 * Hosts the "My Downloads" screen: a single files-browser fragment inside a custom action bar,
 * with a footer showing file and folder counts. Directory-change and file-access requests arrive
 * through the listener interface and are passed on to that fragment. The back key first lets the
 * fragment step up a level, and only finishes the activity when the fragment reports nothing left.
 * A result code of 1, the value the select-directory activity sets on success, makes the browser
 * jump to the current downloads directory. A delayed toast-style notification announces newly
 * downloaded files once per activity instance, and the new-file marks are cleared on pause.
 */
package com.valtalix.connect.ui.settings.downloads;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.localytics.android.Localytics;
import com.valtalix.connect.AbstractConnectActivity;
import com.valtalix.connect.R;
import com.valtalix.connect.localytics.LocalyticsConstants;
import com.valtalix.connect.ui.ConnectNotification;
import com.valtalix.connect.ui.ConnectNotificationFactory;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.devicebrowser.AbstractConnectDeviceBrowserFragment;
import com.valtalix.connect.ui.devicebrowser.files.ConnectDeviceBrowserFilesFragment;
import com.valtalix.connect.ui.settings.downloads.AbstractFileSystemBrowsingFragment.FileBrowsingListener;
import com.lorberia.sdk.data.FileEntry;

public class ConnectMyDownloadsActivity 
    extends AbstractConnectActivity 
    implements FileBrowsingListener<FileEntry> {
    
    /**
     * The three placeholders below are substituted into the wfd_file_count string resource by
     * setFileCount.
     */
    private static final String TOTAL_FILES_COUNT_FORMAT = "{totalFiles}";
    private static final String TOTAL_FOLDERS_COUNT_FORMAT = "{totalFolders}";
    private static final String TOTAL_COUNT_FORMAT = "{totalCount}";
	
    private FragmentManager mFragmentManager = null;

    private ConnectDeviceBrowserFilesFragment mFileBrowsingFragment = null;
    private Handler mHandler = new Handler();

    private Button mActionBarButton = null;

    private ViewGroup mFileBrowsingFragmentContainer = null;
    
    private ImageButton uploadBtn;
    
    private LinearLayout mFileCountLayout = null;
    private TextView mFileCountTextView = null;
    
    private ConnectNotification currentNotification;
    private boolean isNewFileNotificationShown;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        
        setContentView(R.layout.wfd_device_browser_activity);

        mFragmentManager = getFragmentManager();

        mFileBrowsingFragmentContainer = (ViewGroup)findViewById(R.id.activity_content);

        // After recreation, the FragmentManager has already restored the fragment under FRAG_TAG,
        // so a new one is added only when none exists; this avoids stacking duplicates in
        // activity_content.
        mFileBrowsingFragment = (ConnectDeviceBrowserFilesFragment)
                mFragmentManager.findFragmentByTag(ConnectDeviceBrowserFilesFragment.FRAG_TAG);
        if (mFileBrowsingFragment == null) {
            mFileBrowsingFragment = ConnectDeviceBrowserFilesFragment.newInstance(true, false);

            mFragmentManager.beginTransaction()
            .add(R.id.activity_content, mFileBrowsingFragment, ConnectDeviceBrowserFilesFragment.FRAG_TAG)
            .disallowAddToBackStack()
            .commit();
        }

        final ViewGroup actionBarLayout = 
                (ViewGroup)getLayoutInflater().inflate(
                        R.layout.wfd_actionbar_left_right_title_custom_view, null);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionBarLayout);
        actionBar.setBackgroundDrawable(
                new ColorDrawable(getResources().getColor(R.color.wfd_actionbar_background)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0.0f);
        }

        mActionBarButton = (Button) actionBarLayout.findViewById(R.id.btn_action_bar_back);

        mActionBarButton.setTypeface(ConnectUIFactory.getRegularTypeface());
        // The leading spaces pad the label inside the back button; updateActionBar uses the same
        // prefix so folder names line up the same way.
        mActionBarButton.setText("      " + getString(R.string.wfd_my_dnloads));
        mActionBarButton.setOnClickListener(
                new View.OnClickListener() 	{
                    @Override
                    public void onClick(View arg0) {
                        onBackPressed();
                    }
                }
                );
        mActionBarButton.setBackground(
                new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        uploadBtn = (ImageButton) findViewById(R.id.uploadBtn);
        // The shared layout includes an upload button that this screen hides.
        uploadBtn.setVisibility(View.GONE);
        
        
        mFileCountLayout = (LinearLayout) findViewById(R.id.fileCountLayout);
        mFileCountTextView = (TextView) findViewById(R.id.fileCountTextView);
        mFileCountTextView.setTypeface(ConnectUIFactory.getRegularTypeface());
        
        final TextView actionBarRightTitle = (TextView) actionBarLayout.findViewById(R.id.txt_action_bar_right_title);
        actionBarRightTitle.setTypeface(ConnectUIFactory.getRegularTypeface());
        actionBarRightTitle.setText(getString(R.string.emptyContentDescription));
    }
    
    public void setFileCount(int totalFiles, int totalFolders){
    	mFileCountLayout.setVisibility(View.VISIBLE);
    	// totalFiles is treated as files and folders combined. For example, setFileCount(10, 3)
    	// fills {totalCount} with 10, {totalFolders} with 3 and {totalFiles} with 7.
    	int total = totalFiles - totalFolders;
    	String fileCountString = this.getString(R.string.wfd_file_count);
    	fileCountString = fileCountString.replace(TOTAL_COUNT_FORMAT, "" + totalFiles);
    	fileCountString = fileCountString.replace(TOTAL_FOLDERS_COUNT_FORMAT, "" + totalFolders);
    	fileCountString = fileCountString.replace(TOTAL_FILES_COUNT_FORMAT, "" + total);
        
    	mFileCountTextView.setText(fileCountString);
    	
    }
    
    public void updateActionBar(String folderName) {
        if (mActionBarButton != null) {
            mActionBarButton.setText("      " + folderName);
        }
    }

    @Override
    public void onBackPressed() {
        boolean hasMoreBack = false;

        AbstractConnectDeviceBrowserFragment currentFragment = 
                getCurrentFragment();

        if (currentFragment != null) {
            // goBack returns true when the fragment consumed the press, such as by moving to a
            // parent folder; only a false result lets the activity close.
            hasMoreBack = currentFragment.goBack();
        }

        if (!hasMoreBack) {
            super.onBackPressed();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
	    // Request and result codes are both the literal 1; the result matches setResult(1) in the
	    // select-directory activity after a successful change.
	    if (requestCode == 1) { 
	        if(resultCode == 1) { 
	        	// A directory entry for the downloads folder is built by hand, with directory
	        	// content type and zero length, so the browser reopens at the newly chosen
	        	// location.
	        	FileEntry directory = new FileEntry();
	        	directory.setFullUrl(
        				"__LOCAL__",
        				ConnectUIFactory.getDownloadsDirectory().getAbsolutePath(), 
        				false, 
        				true); 
	        	directory.setContentType("text/directory");
	        	directory.setContentLength(0L);
	            onRequestDirectoryChange(directory);
	        } 
	    } 
	}
    
    @Override
    public void onStart(){
    	super.onStart();
    	LocalyticsConstants.engage(this, "my_download_opened");
    }
    
	@Override
	public void onStop() {
	    super.onStop();
	}
	
	@Override
	protected void onPause() {
	    // New-file marks are cleared when the screen leaves the foreground, so a notification is
	    // shown only for files that arrived before this visit.
	    mWearableSdk.getLocalFileManager().clearNewLocalFiles();
        super.onPause();
    }
	
	@Override
    protected void onResume() {
        super.onResume();
        
        if(LocalyticsConstants.isDataSharingOn){
	        Localytics.openSession();
	        Localytics.tagScreen("My Downloads");
	        Localytics.upload();
        }
    }

    private AbstractConnectDeviceBrowserFragment getCurrentFragment() {
        // This is always the files fragment, found by tag or newly created.
        return findOrCreateFilesFragment();
    }

    private ConnectDeviceBrowserFilesFragment findOrCreateFilesFragment() {
        ConnectDeviceBrowserFilesFragment retval = (ConnectDeviceBrowserFilesFragment)
                mFragmentManager.findFragmentByTag(
                        ConnectDeviceBrowserFilesFragment.FRAG_TAG);

        // A newly created instance here is not added to the FragmentManager, so calls on it reach
        // a fragment that is not on screen.
        if (retval == null) {
            retval = ConnectDeviceBrowserFilesFragment.newInstance(true, false);
        }

        return retval;
    }

    @Override
    public void onRequestDirectoryChange(FileEntry directory) {
        AbstractConnectDeviceBrowserFragment currentFragment = 
                getCurrentFragment();

        // Both callbacks forward only when the fragment itself implements the listener, so the
        // request can continue to the fragment's own handling.
        if (currentFragment instanceof FileBrowsingListener<?>) {
            FileBrowsingListener<FileEntry> listener = 
                    (FileBrowsingListener<FileEntry>)currentFragment;

            listener.onRequestDirectoryChange(directory);
        }
    }

    @Override
    public void onRequestAccessFile(FileEntry file) {
        AbstractConnectDeviceBrowserFragment currentFragment = 
                getCurrentFragment();

        if (currentFragment instanceof FileBrowsingListener<?>) {
            FileBrowsingListener<FileEntry> listener = 
                    (FileBrowsingListener<FileEntry>)currentFragment;

            listener.onRequestAccessFile(file);
        }
    }
    
    public void updateNotificationForItems(){
    	// The flag is set before the new-files check, so only the first call per activity instance
    	// can ever post a notification, even if that call finds no new files.
    	if(!isNewFileNotificationShown){
    		isNewFileNotificationShown = true;
    		if(mWearableSdk.getLocalFileManager().hasNewLocalFiles()){
    			mHandler.postDelayed(new Runnable(){
	        		@Override
	        		public void run(){
			    		// The count is read when the runnable fires, one second after posting,
			    		// rather than when it is scheduled.
			    		currentNotification = ConnectNotificationFactory.createNewDownloads(
			    																ConnectMyDownloadsActivity.this,
			    																mWearableSdk.getLocalFileManager().numberOfNewLocalFiles(),
			    																null);
			    		currentNotification.show(
			    		        false,
			    		        3000L,
			    		        true);
	        		}
	        	}, 1000);
	    	}
    	}
    }
}
