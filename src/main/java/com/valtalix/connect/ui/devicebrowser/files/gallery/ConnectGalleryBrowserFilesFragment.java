/*
 * Places a ConnectGalleryBrowsingFragment into this fragment's own layout container each time the
 * view is created, handing it a selection-notification handler, and passes upload requests on to
 * it. The handler comes from newInstance or, failing that, from the hosting activity. The
 * file-browsing listener callbacks do nothing here.
 */
package com.valtalix.connect.ui.devicebrowser.files.gallery;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valtalix.connect.R;
import com.valtalix.connect.ui.devicebrowser.AbstractConnectDeviceBrowserFragment;
import com.valtalix.connect.ui.settings.downloads.AbstractFileSystemBrowsingFragment;
import com.lorberia.sdk.data.FileEntry;

public class ConnectGalleryBrowserFilesFragment extends AbstractConnectDeviceBrowserFragment implements AbstractFileSystemBrowsingFragment.FileBrowsingListener<FileEntry> { 
    
    public static final String FRAG_TAG = "fragment-" + ConnectGalleryBrowserFilesFragment.class.getName();    

    public ConnectGalleryBrowsingFragment browsingFragment;
    
    private ISelectNotificationHandler mHandler;
    
    @Override
    public String getFragmentTag() {
        return FRAG_TAG;
    }

    public static final ConnectGalleryBrowserFilesFragment newInstance(ISelectNotificationHandler n) {
        ConnectGalleryBrowserFilesFragment retval = new ConnectGalleryBrowserFilesFragment();
        // The handler is kept only in this field, not in the arguments bundle; an instance rebuilt
        // after a turn takes its activity as the handler in onCreateView.
        retval.mHandler = n;
        return retval;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wfd_gallery_browser_files_fragment, container, false);
        
        Fragment frag = getFragmentManager().findFragmentByTag(ConnectGalleryBrowsingFragment.FRAG_TAG);
        // If the activity does not implement ISelectNotificationHandler either, mHandler stays
        // null and the child is created with a null handler.
        if (mHandler == null && getActivity() instanceof ISelectNotificationHandler) {
            mHandler = (ISelectNotificationHandler) getActivity();
        }

        browsingFragment = ConnectGalleryBrowsingFragment.newInstance(mHandler);
        // A child under the same tag may survive from an earlier view; replacing it rather than
        // adding keeps only one browsing fragment in the container, bound to the current handler.
        // Both paths use getFragmentManager, so the child sits in the same manager as this
        // fragment.
        if (frag == null){
            getFragmentManager().beginTransaction()
                .add(R.id.gallery_files_fragmentContainer, 
                        browsingFragment,
                        ConnectGalleryBrowsingFragment.FRAG_TAG)
                        .commit();
        } else {
            getFragmentManager().beginTransaction()
                .replace(R.id.gallery_files_fragmentContainer, 
                        browsingFragment, 
                        ConnectGalleryBrowsingFragment.FRAG_TAG)
                        .commit();
        }
        
        setHasOptionsMenu(false);
        
        return view;
    }

    /**
     * This callback and the two below are empty, so directory changes, file access and sort
     * choices are ignored.
     */
    @Override
    public void onRequestDirectoryChange(FileEntry folder) {
        return;
    }

    @Override
    public void onRequestAccessFile(FileEntry file) {
        return;
    }

    @Override
    public void sortOptionSelected(int sortOption) {
        return;
    }
    
    /**
     * browsingFragment is only assigned in onCreateView, so this must not be called before the
     * view has been created.
     */
    public void uploadItems() {
    	browsingFragment.uploadItems();
    }

    public static interface ISelectNotificationHandler {
        public void selectionStarted();
        public void selectionEnded();
    }
}
