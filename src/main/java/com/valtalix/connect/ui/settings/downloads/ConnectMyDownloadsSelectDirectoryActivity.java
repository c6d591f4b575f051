/*
 * Lets the user browse folders and confirm one as the new downloads directory. It hosts the same
 * files-browser fragment as the downloads screen, created with a different second flag. Each
 * directory-change request updates the remembered current directory and the OK button label before
 * being forwarded to the fragment. Pressing OK passes that directory to
 * ConnectUIFactory.setDownloadsDirectory. On success it finishes with result 1, which the
 * downloads screen handles by reopening at the new location. Back, whether from the action bar or
 * the key, finishes with a slide animation and no result.
 */
package com.valtalix.connect.ui.settings.downloads;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valtalix.connect.AbstractConnectActivity;
import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.devicebrowser.AbstractConnectDeviceBrowserFragment;
import com.valtalix.connect.ui.devicebrowser.files.ConnectDeviceBrowserFilesFragment;
import com.valtalix.connect.ui.settings.downloads.AbstractFileSystemBrowsingFragment.FileBrowsingListener;
import com.valtalix.connect.ui.widget.WXDTypefaceSpan;
import com.lorberia.sdk.data.FileEntry;

import java.io.File;

public class ConnectMyDownloadsSelectDirectoryActivity 
    extends AbstractConnectActivity 
    implements FileBrowsingListener<FileEntry> {
    

    private Button okButton;
    private FragmentManager mFragmentManager = null;

    private ConnectDeviceBrowserFilesFragment mFileBrowsingFragment = null;

    private ViewGroup mFileBrowsingFragmentContainer = null;
    
    private FileEntry mCurrentDirectory = null;
   
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        
        setContentView(R.layout.wfd_downloads_select_directory_activity);

        mFragmentManager = getFragmentManager();

        mFileBrowsingFragmentContainer = (ViewGroup)findViewById(R.id.activity_content);

        // A fragment restored by FRAG_TAG is reused so recreation does not add a second browser.
        mFileBrowsingFragment = (ConnectDeviceBrowserFilesFragment)
                mFragmentManager.findFragmentByTag(ConnectDeviceBrowserFilesFragment.FRAG_TAG);
        if (mFileBrowsingFragment == null) {
            mFileBrowsingFragment = ConnectDeviceBrowserFilesFragment.newInstance(true, true);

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

        Button actionBarBackButton = (Button) actionBarLayout.findViewById(R.id.btn_action_bar_back);

        actionBarBackButton.setTypeface(ConnectUIFactory.getRegularTypeface());
        actionBarBackButton.setText(R.string.downloads_change_directory_title);
        actionBarBackButton.setOnClickListener(
                new View.OnClickListener() 	{
                    @Override
                    public void onClick(View arg0) {
                    	// overridePendingTransition is called right after finish so the closing
                    	// animation applies to this exit.
                    	ConnectMyDownloadsSelectDirectoryActivity.this.finish();
                        ConnectMyDownloadsSelectDirectoryActivity.this.overridePendingTransition(R.anim.right_slide_in_left, R.anim.right_slide_out_left);
                    }
                }
                );
        actionBarBackButton.setBackground(
                new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        
        final TextView actionBarRightTitle = (TextView) actionBarLayout.findViewById(R.id.txt_action_bar_right_title);
        actionBarRightTitle.setTypeface(ConnectUIFactory.getRegularTypeface());
        actionBarRightTitle.setText(getString(R.string.emptyContentDescription));
    
        
        okButton = (Button)findViewById(R.id.ok_button);
        if (okButton != null) {
            
        	String title = getString(R.string.downloads_change_directory_button);
        	File file = ConnectUIFactory.getDownloadsDirectory();
        	String path = file.getPath();
        	// The label is the prompt followed directly by the path, for example "title" + "/x/y".
        	// The centre alignment span covers the whole text, one typeface span covers the
        	// prompt, and the second covers the path, from title.length() up to s.length().
        	SpannableString s = new SpannableString(title+path);
        	s.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, s.length(), 0);
        	s.setSpan(new WXDTypefaceSpan(), 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        	s.setSpan(new WXDTypefaceSpan(true, false), title.length(), (title.length()+path.length()), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        	okButton.setText(s);
        
            okButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    setDownloadDirectory();                    
                }
            });
        }
    }
    
    @Override
    public void onBackPressed() {
		// Back skips the fragment's folder history entirely and closes the picker; no result is
		// set, so the caller receives the default cancelled result.
		ConnectMyDownloadsSelectDirectoryActivity.this.finish();
        ConnectMyDownloadsSelectDirectoryActivity.this.overridePendingTransition(R.anim.right_slide_in_left, R.anim.right_slide_out_left);
    }
    
    private void setDownloadDirectory(){
    	// With no folder visited yet, OK simply closes the picker and leaves the downloads
    	// directory unchanged.
    	if (mCurrentDirectory == null) {      		
    		finish();
    	} else {
    		// The FileEntry's full URL is turned into a File path; both boolean flags passed here
    		// are false.
    		File newDownloadDir = new File(mCurrentDirectory.getFullUrl(false, false)); 
    		
        	boolean worked = ConnectUIFactory.setDownloadsDirectory(newDownloadDir, false);
        	// If the factory rejects the directory, the activity stays open with no message, so
        	// the user can pick another folder.
        	if (worked) {
        		setResult(1);
        		finish();
    		} 
    		
    	}
    }

    private AbstractConnectDeviceBrowserFragment getCurrentFragment() {
        return findOrCreateFilesFragment();
    }

    private ConnectDeviceBrowserFilesFragment findOrCreateFilesFragment() {
        ConnectDeviceBrowserFilesFragment retval = (ConnectDeviceBrowserFilesFragment)
                mFragmentManager.findFragmentByTag(
                        ConnectDeviceBrowserFilesFragment.FRAG_TAG);

        if (retval == null) {
            retval = ConnectDeviceBrowserFilesFragment.newInstance(true, true);
        }

        return retval;
    }

    @Override
    public void onRequestDirectoryChange(FileEntry directory) {
    	// The button label is rebuilt with the same span layout as in onCreate, but using the
    	// entry's path in place of the current downloads directory.
    	String currentFolderName = directory.getPath();
    	if (okButton != null) {
        	String title = getString(R.string.downloads_change_directory_button);
        	String title2 = currentFolderName;
        	SpannableString s = new SpannableString(title+title2);
        	s.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, s.length(), 0); 
        	s.setSpan(new WXDTypefaceSpan(), 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        	s.setSpan(new WXDTypefaceSpan(true, false), title.length(), (title.length()+title2.length()), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        	okButton.setText(s);
    	}
    	// The entry is stored before forwarding, so OK always uses the most recently requested
    	// folder even if the fragment then ignores the request.
    	mCurrentDirectory = directory;
        AbstractConnectDeviceBrowserFragment currentFragment = 
                getCurrentFragment();

        if (currentFragment instanceof FileBrowsingListener<?>) {
            FileBrowsingListener<FileEntry> listener = 
                    (FileBrowsingListener<FileEntry>)currentFragment;

            listener.onRequestDirectoryChange(directory);
            
        }
    }

    @Override
    public void onRequestAccessFile(FileEntry file) {
    	
    }
    
}
