/*
 * Supplies a browsable list or grid of items to a sticky-header grid view, with search filtering,
 * sorting, headers, multi-selection and background thumbnail loading. Subclasses provide the
 * per-mode views, the filtering, the sorting and the header list. Every data change (new items,
 * new filter, new sort) goes through updateData, which clears the selection, rebuilds the filtered
 * list, sorts, regenerates headers, restarts thumbnailing unless told the data is cached, and
 * refreshes the views. While a filter is set, positions refer to the filtered list rather than the
 * full one. A single thumbnail task is shared by every instance of the adapter.
 */
package com.valtalix.connect.ui.devicebrowser;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import com.lorberia.sdk.impl.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valtalix.connect.data.type.ConnectDeviceBrowserLayoutMode;
import com.valtalix.connect.video.thumbnails.ConnectThumbnailVideoOverride;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleArrayAdapter;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.ThumbnailScaleType;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.tasks.DeviceThumbnailTask;
import com.lorberia.sdk.tasks.IThumbnailHandler;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adapter to provide common functionality for Connect browsers.
 *
 * @param <T> type of Item that should be browsed
 */
public abstract class AbstractConnectBrowsingAdapter<T> extends BaseAdapter implements 
	StickyGridHeadersBaseAdapter, IThumbnailHandler {

	/**
	 * Shared date pattern for subclasses: abbreviated month, two-digit day and four-digit year,
	 * always formatted with US month names.
	 */
	protected static final SimpleDateFormat defaultFormatter = 
			new SimpleDateFormat("MMM dd, yyyy", Locale.US);
	
	protected static final String UNKNOWN_HEADER = "Unknown";
	
	protected final static String TAG =
			StickyGridHeadersSimpleArrayAdapter.class.getSimpleName();

	// Adapter members
	protected WeakReference<Activity> activityRef;
    protected boolean isLocal = false;
    protected LayoutInflater mInflater;
    protected ConnectDeviceBrowserLayoutMode mode;
    protected List<String> mHeaders;
    protected List<T> mItems;
    /**
     * Checked items keyed by their position in the list currently shown, so keys become stale
     * whenever the data is rebuilt.
     */
    protected SparseArray<T> checkedItems;
    protected SparseIntArray sectionCache;
    protected int currentSort;
    protected String mSearchFilter;
    /**
     * Null when no search filter is set; otherwise the filtered list that getCount, getItem and
     * the checking methods read instead of mItems.
     */
    protected List<T> mSearchItems;
    
    /**
     * Keeps a reference to all the items in the provided adapter and creates a new array-inflater 
     * to create views
     * 
     * @param activity The current activity. 
     * @param items The objects to represent in the ListView.
     * @param sort The sort mode to apply to the items
     * @param layoutMode The current display mode for this adapter
     * @param isLocal If this should grab thumbnails locally or remote
     * @param searchFilter The item to search by
     */
    public AbstractConnectBrowsingAdapter(Activity activity, List<T> items, int sort, 
    		ConnectDeviceBrowserLayoutMode layoutMode, boolean isLocal, 
    		String searchFilter) {
        mInflater = LayoutInflater.from(activity);
        this.mode = layoutMode;
        this.isLocal = isLocal;
        checkedItems = new SparseArray<T>();
        activityRef = new WeakReference<Activity>(activity);
        sectionCache = new SparseIntArray();
        currentSort = sort;
        mSearchFilter = searchFilter;
        // Runs last because updateData reads the sort, filter, cache and checked-item fields
        // assigned above.
        setItems(items, false);
    }

	public List<T> getAllItems() {
		return mItems;
	}
	
	public List<T> getSearchItems() {
		return mSearchItems;
	}
	
    public void setItems(List<T> items, boolean cached) {
		// A null list becomes an empty one, so later size and get calls never meet null; a
		// non-null list is kept as the same object.
		mItems = (items == null) ? new ArrayList<T>() : items;
		updateData(cached);
	}
    
    public void updateSearchFilter(String searchFilter) {
    	// A null filter always clears the search and rebuilds; an unchanged non-null filter
    	// returns without any work.
    	if (searchFilter == null) {
    		mSearchFilter = null;
    	}else if( searchFilter.equals(mSearchFilter)) {
        	return;
        } else {
        	mSearchFilter = searchFilter;
        }
    	// Stops the current thumbnail task before the rebuild; updateData(false) then starts a new
    	// one on the new list.
    	stopThumbnailing();
    	updateData(false);
    }
    
	/**
	 * Checks are cleared first because their position keys would point at the wrong items after
	 * filtering and sorting. Sorting runs after filtering and before headers are generated;
	 * cached=true skips restarting thumbnails.
	 */
	private void updateData(boolean cached) {
		clearCheckedItems();
		if(mSearchFilter != null) {
            mSearchItems = filterItemsForSearch();
        } else {
        	mSearchItems = null;
        }
        sectionCache.clear();
        sortItems(currentSort);
		mHeaders = generateHeaders();
		if(!cached) {
			startThumbnailing(isLocal);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Static, so one running task is shared across every adapter instance; starting thumbnails in
	 * one adapter cancels another's task.
	 */
	private static DeviceThumbnailTask currentThumbTask;

	/**
	 * Forwards the position to the running task; does nothing when no task is running.
	 */
	public void updateThumbnailPos(int searchPos) {
		if(currentThumbTask != null) {
			currentThumbTask.fastForward(searchPos);
		}
	}
	
	public void startThumbnailing(boolean isLocal) {
		// Cancels any earlier task so only one task is fed at a time.
		if(currentThumbTask != null) {
			currentThumbTask.cancel(true);
			currentThumbTask = null;
		}
        
        // An active search, even an empty one, decides the list: with zero matches thumbnailing
        // stops rather than falling back to the full list.
        if(mSearchItems!= null) {
			if(mSearchItems.size() > 0) {
				// Thumbnails are requested center-cropped at 192 by 192.
				currentThumbTask = new DeviceThumbnailTask(this, ThumbnailScaleType.TST_CenterCrop, false, 192, 192);
				currentThumbTask.overrideVideoThumbnailOperation(new ConnectThumbnailVideoOverride());
				currentThumbTask.setEntries((List) mSearchItems);
				if(isLocal) {
					// Local browsing passes a null device; remote browsing passes the SDK's
					// current device.
					currentThumbTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Device)null);
				} else	{
					currentThumbTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, WearableSDK.getInstance().getCurrentDevice());
				}
			} else {
				stopThumbnailing();
			}
        } else if(mItems.size() > 0) {
        	currentThumbTask = new DeviceThumbnailTask(this, ThumbnailScaleType.TST_CenterCrop, false, 192, 192);
        	currentThumbTask.overrideVideoThumbnailOperation(new ConnectThumbnailVideoOverride());
        	currentThumbTask.setEntries((List) mItems);
        	if(isLocal) {
        		currentThumbTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Device)null);
        	} else	{
        		currentThumbTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, WearableSDK.getInstance().getCurrentDevice());
        	}
		} else {
			stopThumbnailing();
		}
	}
    
    /**
     * Static so callers can stop the shared task without an adapter instance.
     */
    public static void stopThumbnailing() {
		if(currentThumbTask != null) {
			currentThumbTask.cancel(true);
			currentThumbTask = null;
		}
	}
    
    public void setLayoutMode(ConnectDeviceBrowserLayoutMode mode) {
    	this.mode = mode;
    	notifyDataSetChanged();
    }
    
    public void setSortMode(int mode) {
    	currentSort = mode;
    	updateData(false);
    }
    
    @Override
	public boolean areAllItemsEnabled() {
		return false;
	}
    
    @Override
    public int getCount() {
    	if(mSearchItems != null) {
        	return mSearchItems.size();
        }
        return mItems.size();
    }
    
    /**
     * Also notifies, so selection highlights vanish immediately.
     */
    public void clearCheckedItems() {
    	checkedItems.clear();
    	notifyDataSetChanged();
    }
    
    /**
     * The position is read against the filtered list while a search is active; unchecking only
     * removes the key.
     */
    public void setItemChecked(int position, boolean shouldCheck) {
    	if(shouldCheck) {
    		// add it to the list
    		if(mSearchItems != null) {
    			checkedItems.put(position, mSearchItems.get(position));
	        } else {
	        	checkedItems.put(position, mItems.get(position));
	        }
    	} else {
    		// remove it from the list
    		checkedItems.delete(position);
    	}
    	notifyDataSetChanged();
    }
    
    /**
     * Same rules as the single-position version, but notifies once after the whole batch.
     */
    public void setItemCheckedBulk(ArrayList<Integer> positionsToCheck, boolean shouldCheck) {
    	for(int checkedPos : positionsToCheck) {
    		if(shouldCheck) {
    			// add it to the list
    			if(mSearchItems != null) {
    				checkedItems.put(checkedPos, mSearchItems.get(checkedPos));
    			} else {
    				checkedItems.put(checkedPos, mItems.get(checkedPos));
    			}
    		} else {
    			// remove it from the list
    			checkedItems.delete(checkedPos);
    		}
    	}
    	notifyDataSetChanged();
    }
    
    /**
     * Looks the object up with indexOf in the shown list, so the first equal element wins; an
     * object not found there changes nothing.
     */
    public void setItemChecked(Object causingObj, boolean shouldCheck) {
    	int mainListPos = -1;
    	if(mSearchItems != null) {
    		mainListPos = mSearchItems.indexOf(causingObj);
        } else {
        	mainListPos = mItems.indexOf(causingObj);
        }
    	
    	if(mainListPos >= 0) {
    		setItemChecked(mainListPos, shouldCheck);
    	}
    }
    
    public boolean isItemChecked(int position) {
    	return (checkedItems.get(position) != null);
    }
    
    public int getNumCheckedItems() {
    	return checkedItems.size();
    }
    
    /**
     * SparseArray iterates keys in ascending order, so the result follows list position; null
     * values are skipped.
     */
    public ArrayList<T> getCheckedItems() {
    	ArrayList<T> checkedItemsList =  new ArrayList<T>();
    	for(int m = 0; m < checkedItems.size(); m++) {
    		if(checkedItems.valueAt(m) != null) {
    			checkedItemsList.add(checkedItems.valueAt(m));
    		}
    	}
    	return checkedItemsList;
    }

    @Override
    public T getItem(int position) {
    	if(mSearchItems != null) {
        	return mSearchItems.get(position);
        }
        return mItems.get(position);
    }
    
    /**
     * Returns null for a section index past the end of the headers or when none were generated.
     */
    public String getHeaderItem(int section) {
        return (mHeaders != null && mHeaders.size() > section) ? mHeaders.get(section) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every recycled view must carry a ViewHolder tag; a view built for the other layout mode
        // is dropped so the subclass inflates a fresh one.
        if (convertView != null) {
            final ViewHolder holder = (ViewHolder) convertView.getTag();
            if (holder.mode != mode) {
            	convertView = null;
            }
        }
        
        if (mode == ConnectDeviceBrowserLayoutMode.GRID) {
            convertView = getGridView(position, convertView, parent);
        } else {
            convertView = getListView(position, convertView, parent);
        }
        // Checked rows are shown through the view's selected state.
        convertView.setSelected(isItemChecked(position));
        return convertView;
    }
    
	// Needed for DeviceThumbnailTask 
	@Override
	public void thumbnailTaskCancelComplete() {
		Log.i("THUMBNAILTASK", "Task Cancel Complete");
	}

	@Override
	public void thumbnailLoaded(FileEntry f) {
		Log.i("THUMBNAILTASK", "Thumbnail loaded : " + f.getDisplayName());
		if (activityRef.get() != null) {
			activityRef.get().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AbstractConnectBrowsingAdapter.this.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public Bitmap getDefaultMusicImage() {
		return null;
	}
    
    protected abstract View getGridView(int position, View convertView, ViewGroup parent);
    
    protected abstract View getListView(int position, View convertView, ViewGroup parent);
	
    /**
     * Called only while a search filter is set; its result becomes mSearchItems.
     */
    protected abstract ArrayList<T> filterItemsForSearch();
	
	protected abstract List<String> generateHeaders();

	/**
	 * Receives the value stored by setSortMode or the constructor, after filtering has run.
	 */
	protected abstract void sortItems(int sortType);
	
    // Uses a ViewHolder Pattern to avoid the findViewById call for all views.
    public static class ViewHolder {
    	public ConnectDeviceBrowserLayoutMode mode;
    	
    	protected ViewHolder() {}
    }
}
