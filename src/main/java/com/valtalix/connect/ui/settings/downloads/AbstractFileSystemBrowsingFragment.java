/*
 * Provides a generic base fragment for browsing a directory tree, plus shared helpers for plain
 * java.io.File listings. The static filter keeps only existing directories. The comparator orders
 * directories before files and then by name. The abstract adapter routes each row to a directory,
 * file or fallback view. The fragment holds the base directory and current list under one lock,
 * and the listener under another. It forwards directory-change and file-access requests to
 * whichever listener is set, which is the host activity when that activity implements the listener
 * interface.
 */
package com.valtalix.connect.ui.settings.downloads;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valtalix.connect.AbstractConnectFragment;

import java.io.File;
import java.io.FileFilter;
import java.util.Comparator;
import java.util.List;

public class AbstractFileSystemBrowsingFragment<T> extends AbstractConnectFragment {

    protected static final FileFilter FILE_SYSTEM_DIRECTORY_FILTER = 
            new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // Null paths, paths that no longer exist and plain files are all rejected, so
                    // only live directories pass.
                    return (pathname != null && pathname.exists() && pathname.isDirectory());
                }
            };

    /**
     * Sorts missing files to one end, directories before files, and same-kind entries by name with
     * String.compareTo, which is case-sensitive. For example, directory "b" against file "a.txt"
     * stays -1, so the directory sorts first.
     */
    protected static final class FileSystemAlphaComparator implements Comparator<File> {
        @Override
        public int compare(File lhs, File rhs) {
            // Starting at -1 also covers the case where lhs is a directory and rhs is a file,
            // since no branch below overrides it.
            int retval = -1;

            // A null or missing rhs is checked first, so when both sides are missing the result is
            // still -1.
            if (rhs == null || !rhs.exists()) {
                retval = -1;
            }
            else if (lhs == null || !lhs.exists()) {
                retval = 1;
            }
            else {
                boolean lhsIsDirectory = lhs.isDirectory();
                boolean rhsIsDirectory = rhs.isDirectory();

                if (lhsIsDirectory && rhsIsDirectory) {
                    // alpha order directories.
                    String lhsFileName = lhs.getName();
                    String rhsFileName = rhs.getName();

                    retval = lhsFileName.compareTo(rhsFileName);
                }
                else if (!lhsIsDirectory) {
                    // put directories before files.
                    if (rhsIsDirectory) {
                        retval = 1;
                    }
                    else {
                        // They're both files, so do alpha order.
                        String lhsFileName = lhs.getName();
                        String rhsFileName = rhs.getName();

                        retval = lhsFileName.compareTo(rhsFileName);
                    }  
                }
            }

            return retval;
        }
    }

    /**
     * A single shared stateless instance serves all sorts, because the comparator holds no fields.
     */
    protected static FileSystemAlphaComparator FILE_SYSTEM_ALPHA_COMPARATOR = 
            new FileSystemAlphaComparator();

    public static abstract class AbstractFileSystemBrowsingAdapter 
    extends BaseAdapter {

	    /**
	     * Android requires getItemViewType to return values from 0 to getViewTypeCount() - 1, so
	     * the three constants below must stay within 0..2.
	     */
	    private static final int NUM_VIEW_TYPES = 3;
        private static final int VIEW_TYPE_UNKNOWN = 0;

		private static final int VIEW_TYPE_DIRECTORY = 1;

        private static final int VIEW_TYPE_FILE = 2;

        /**
         * Null is allowed and means an empty list; getCount and getItem both guard for it.
         */
        private List<File> files;

        protected LayoutInflater inflater = null;

	    public AbstractFileSystemBrowsingAdapter(Activity activity) {
	        super();
	        this.inflater = LayoutInflater.from(activity);
	    }

        /**
         * The list is stored as given, and notifyDataSetChanged makes the attached list view
         * re-query the count and rows.
         */
        public void setFiles(List<File> files) {
            this.files = files;
            notifyDataSetChanged();
        }

		@Override
	    public int getCount() {
	        return (files == null ? 0 : files.size());
	    }

	    @Override
	    public File getItem(int position) {
	        // Out-of-range positions return null instead of throwing, which getItemViewType maps
	        // to the unknown view type.
	        return (position >= 0 && position < getCount() ? 
	                files.get(position) : null);
	    }

	    @Override
	    public long getItemId(int position) {
	        // Every row reports id 0, so stable row ids are not available from this adapter.
	        return 0;
	    }

	    @Override
	    public int getItemViewType(int position) {
	        File f = getItem(position);
	        // The type is chosen by a live isDirectory() call at draw time, so an entry deleted
	        // after listing renders as a file row.
	        return (f == null ? 
	                VIEW_TYPE_UNKNOWN : 
	                    (f.isDirectory() ? 
	                            VIEW_TYPE_DIRECTORY : VIEW_TYPE_FILE));
	    }

	    @Override
	    public int getViewTypeCount() {
	        return NUM_VIEW_TYPES;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View retval = null;

	        switch (getItemViewType(position)) {
	        case VIEW_TYPE_DIRECTORY:
	            retval = getDirectoryView(position, convertView, parent);
	            break;
	        case VIEW_TYPE_FILE:
	            retval = getFileView(position, convertView, parent);
	            break;
	        case VIEW_TYPE_UNKNOWN:
	        default:
	            retval = getUnknownView(position, convertView, parent);
	            break;
	        }

	        return retval;
	    }

	    protected View getUnknownView(int position, View convertView, ViewGroup parent) {
	        // A new TextView is built on every call and convertView is ignored.
	        TextView retval = new TextView(parent.getContext());
	        retval.setText("N/A");
	        return retval;
	    }

	    protected abstract View getDirectoryView(int position, View convertView, ViewGroup parent);

	    protected abstract View getFileView(int position, View convertView, ViewGroup parent);
	}

	public static interface FileBrowsingListener<T> {
	    void onRequestDirectoryChange(T directory);

	    void onRequestAccessFile(T file);
	}

	/**
	 * The listener has its own lock, separate from FILE_LOCK, so listener swaps never block reads
	 * of the directory state.
	 */
	private final Object FILE_BROWSING_LISTENER_LOCK = new Object();
    private Object FILE_LOCK = new Object();

    private T mBaseDirectory = null;

    private List<T> mFileList = null;

    private FileBrowsingListener<T> mFileBrowsingListener = null;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Any host activity that implements the listener interface becomes the listener
        // automatically; other hosts must call setFileBrowsingListener themselves.
        if (activity instanceof FileBrowsingListener) {
            setFileBrowsingListener(
                    ((FileBrowsingListener)activity)
                    );
        }
    }

    @Override
    public void onDetach() {
        // The listener is cleared before super.onDetach so that no callback reaches an activity
        // the fragment has left.
        clearFileBrowsingListener();
        super.onDetach();
    }

    public T getBaseDirectory() {
        synchronized (FILE_LOCK) {
            return mBaseDirectory;
        }
    }

    protected void setBaseDirectory(T baseDirectory) {
        synchronized (FILE_LOCK) {
            mBaseDirectory = baseDirectory;
        }
    }

    protected void setFileList(List<T> fileList) {
        synchronized (FILE_LOCK) {
            mFileList = fileList;
        }
    }

    protected FileBrowsingListener<T> getFileBrowsingListener() {
        synchronized (FILE_BROWSING_LISTENER_LOCK) {
            return mFileBrowsingListener;
        }
    }

    protected void setFileBrowsingListener(
            FileBrowsingListener<T> fileBrowsingListener) {

        synchronized (FILE_BROWSING_LISTENER_LOCK) {
            mFileBrowsingListener = fileBrowsingListener;
        }
    }

    protected void clearFileBrowsingListener() {
        synchronized (FILE_BROWSING_LISTENER_LOCK) {
            mFileBrowsingListener = null;
        }
    }

    protected void notifyOnRequestDirectoryChange(T directory) {
        // The callback runs while the listener lock is held, so a concurrent set or clear waits
        // until the listener returns.
        synchronized (FILE_BROWSING_LISTENER_LOCK) {
            if (mFileBrowsingListener != null) {
                mFileBrowsingListener.onRequestDirectoryChange(directory);
            }
        }
    }

    protected void notifyOnRequestAccessFile(T file) {
        synchronized (FILE_BROWSING_LISTENER_LOCK) {
            if (mFileBrowsingListener != null) {
                mFileBrowsingListener.onRequestAccessFile(file);
            }
        }
    }
}
