/*
 * Shows music items of type T in a sticky-header grid, fed by a background loader of
 * AudioMetadataTag that subclasses turn into items through onMusicListLoaded. onActivityCreated
 * starts the loader, and onCreateView wires the grid's tap, long-press and header listeners to the
 * adapter and to a multi-choice action mode. onResume applies the grid or list layout mode, which
 * is held globally in ConnectUIFactory and switched from the options menu. Nothing here assigns
 * adapter, so a subclass must set it before onCreateView binds it to the grid and onResume uses
 * it. While actionMode is non-null, taps toggle checks instead of opening items.
 */
package com.valtalix.connect.ui.devicebrowser.music;

import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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
import android.widget.TextView;
import android.widget.Toast;

import com.valtalix.connect.R;
import com.valtalix.connect.data.type.ConnectDeviceBrowserLayoutMode;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.Rotate3dAnimation;
import com.valtalix.connect.ui.devicebrowser.AbstractConnectBrowsingAdapter;
import com.valtalix.connect.ui.devicebrowser.AbstractConnectDeviceBrowserFragment;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.lorberia.sdk.data.AudioMetadataTag;
import com.valtalix.connect.util.ConnectLoaderConstants;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractConnectMusicFragment<T> extends AbstractConnectDeviceBrowserFragment
	implements LoaderManager.LoaderCallbacks<List<AudioMetadataTag>> {
	
	/**
	 * Argument key for the animation flag; missing arguments or a missing key both mean animate.
	 */
	protected static final String ANIMATE_LAYOUT = "com.valtalix.connect.ui.devicebrowser.music.ANIMATE_LAYOUT";
	
	/**
	 * Filled by subclasses; onLoaderReset clears it, so it must be non-null by then.
	 */
	protected ArrayList<T> musicItems;
	
	protected StickyGridHeadersGridView gridView;
	protected AbstractConnectBrowsingAdapter<T> adapter;
	protected boolean animateLayout;
	/**
	 * Non-null only between onCreateActionMode and onDestroyActionMode; the tap listener checks it
	 * to choose between toggling a check and opening an item.
	 */
	protected ActionMode actionMode;
	/**
	 * One callback instance is used for long-press, the Select menu item and the grid's
	 * multi-choice listener, so the select-all button and count label live in one place.
	 */
	protected AbstractConnectMusicFragment<T>.SelectionActionModeCallback selectionActionModeCallback = new SelectionActionModeCallback();
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LoaderManager loaderManager = getLoaderManager();
		loaderManager.initLoader(ConnectLoaderConstants.LOADER_ID_MUSIC_FRAGMENT, null, this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View retval = inflater.inflate(R.layout.music_list_fragment, container, false);
		gridView = (StickyGridHeadersGridView) retval.findViewById(R.id.grid_music_grid_view);
		
		// Example: null arguments give true, and arguments without the key also give true; only an
		// explicit false turns the animation off.
		animateLayout = getArguments() != null ? getArguments().getBoolean(ANIMATE_LAYOUT, true): true;
		
		if (animateLayout) {
			// Fade in while rotating each item into view
			AnimationSet set = new AnimationSet(false);
			AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
			alpha.setDuration(200);
			Rotate3dAnimation animation = new Rotate3dAnimation(90, 0, 0, 0, 1, false);
	        // Both parts last 200 ms, so fading and rotating finish together.
	        animation.setDuration(200);
	        set.addAnimation(alpha);
	        set.addAnimation(animation);
	
			// Changes the layout animation the inflated grid already has rather than creating one,
			// so the layout must declare it.
			gridView.getLayoutAnimation().setAnimation(set);
			gridView.setLayoutAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					// Touches are blocked while items are still animating in and are allowed again
					// in onAnimationEnd.
					gridView.setEnabled(false);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					gridView.setEnabled(true);
				}
			});
		} else {
			// Without this, the animation declared in the layout would still play.
			gridView.setLayoutAnimation(null);
		}
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (actionMode != null) {
					// Flips the tapped item's checked state and refreshes the selection label
					// through the shared callback.
					selectionActionModeCallback.setItemChecked(actionMode, adapter.getItem(position), !adapter.isItemChecked(position));
				} else {
					onItemSelected(adapter.getItem(position));
				}
			}
		});
		
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Long-press opens selection mode and checks the pressed item, so selection starts
				// with one item.
				gridView.startActionMode(selectionActionModeCallback);
				adapter.setItemChecked(position, true);
				return true;
			}
		});
		
		gridView.setOnHeaderClickListener(new StickyGridHeadersGridView.OnHeaderClickListener() {
			
			@Override
			public void onHeaderClick(AdapterView<?> parent, View view, long id) {
				// The header id is cast to int and treated as a group position; the default
				// onGroupItemSelected ignores it.
				onGroupItemSelected((int)id);
			}
		});
		
		gridView.setAdapter(adapter);
		// Modal multi-choice makes the grid report check changes to selectionActionModeCallback
		// through onItemCheckedStateChanged.
		gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		gridView.setMultiChoiceModeListener(selectionActionModeCallback);
		// Needed so the framework calls onCreateOptionsMenu and onPrepareOptionsMenu for this
		// fragment.
		setHasOptionsMenu(true);
		
		return retval;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The layout mode is global, so it is applied again on every resume in case it changed
		// while this fragment was hidden.
		updateLayoutViews();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears entries added by the activity or other fragments before adding this menu.
		menu.clear();
		inflater.inflate(R.menu.menu_music_genre_list, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = false;

		switch (item.getItemId()) {
			case R.id.menu_music_genre_shuffle:
				Toast.makeText(getActivity(), "Shuffle - Not Implemented", Toast.LENGTH_LONG).show();
				retval = true;
				break;
			case R.id.menu_music_genre_upload:
				Toast.makeText(getActivity(), "Upload - Not Implemented", Toast.LENGTH_LONG).show();
				retval = true;
				break;
			case R.id.menu_music_genre_sort:
				// Marked as handled with no further action in this method.
				retval = true;
				break;
			case R.id.menu_music_genre_toggle:
				toggleLayoutMode();
				retval = true;
				break;
			case R.id.menu_music_genre_select:
				gridView.startActionMode(selectionActionModeCallback);
				retval = true;
				break;
			default:
				// Ids not handled here go to the superclass.
				retval = super.onOptionsItemSelected(item);
				break;
		}
		
		return retval;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem toggle = menu.findItem(R.id.menu_music_genre_toggle);
		
		if (toggle != null) {
			// The toggle is titled after the mode it will switch to: in LIST it offers the grid
			// view, and in GRID it offers the list view.
			switch (ConnectUIFactory.getFilesLayoutMode()) {
				case LIST:
					menu.findItem(R.id.menu_music_genre_toggle).setTitle(getResources().getString(R.string.grid_view_title));
					break;
				case GRID:
					menu.findItem(R.id.menu_music_genre_toggle).setTitle(getResources().getString(R.string.list_view_title));
					break;
				default:
					break;
			}
		}
	}
	
	private void toggleLayoutMode() {
		ConnectDeviceBrowserLayoutMode newLayoutMode;
		// Any mode other than LIST becomes LIST, so repeated toggles alternate between the two.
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
		// Does nothing if the mode is unchanged, which avoids rebuilding the menu and layout.
		if (! ConnectUIFactory.getFilesLayoutMode().equals(newLayoutMode)) {
			ConnectUIFactory.setFilesLayoutMode(newLayoutMode);
			// Invalidating the menu makes onPrepareOptionsMenu retitle the toggle for the new
			// mode.
			notifyOnRequestInvalidateMenuOptions();
			updateLayoutViews();
		}
	}
	
	private void updateLayoutViews() {
		// GRID uses the column count from the music_grid_columns resource and LIST uses one
		// column; for example, a resource value of 3 gives 3 columns in GRID and 1 in LIST.
		gridView.setNumColumns(ConnectUIFactory.getFilesLayoutMode() == ConnectDeviceBrowserLayoutMode.GRID 
				? getResources().getInteger(R.integer.music_grid_columns) : 1);
		adapter.setLayoutMode(ConnectUIFactory.getFilesLayoutMode());
	}
	
	@Override
	public void sortOptionSelected(int sortOption) {
		// Sorting is delegated to the adapter; the hosting pager forwards the choice here for the
		// visible page.
		adapter.setSortMode(sortOption);
	}
	
	/**
	 * Hook for header taps; the default does nothing.
	 */
	protected void onGroupItemSelected(int position) { }
	
	@Override
	public Loader<List<AudioMetadataTag>> onCreateLoader(int id, Bundle args) {
		Loader<List<AudioMetadataTag>> retval = null;
		
		switch (id) {
		case ConnectLoaderConstants.LOADER_ID_MUSIC_FRAGMENT:
			retval = new ConnectMusicLoader(getActivity());
			// Starts loading at once, because the loader does not start itself.
			retval.forceLoad();
				break;
			default:
				break;
		}
		
		return retval;
	}

	@Override
	public void onLoadFinished(Loader<List<AudioMetadataTag>> loader,
			List<AudioMetadataTag> data) {
		onMusicListLoaded(data);
	}

	@Override
	public void onLoaderReset(Loader<List<AudioMetadataTag>> loader) {
		// Clears the items directly, which requires musicItems to be non-null at reset.
		musicItems.clear();
	}
	
	protected abstract void onMusicListLoaded(List<AudioMetadataTag> data);
	protected abstract void onItemSelected(T item);
	
	/**
	 * Manages the selection action mode: it inflates the selection menu, keeps the adapter's
	 * checked items and a count label in step, and offers a Select All popup below the label.
	 */
	private class SelectionActionModeCallback implements AbsListView.MultiChoiceModeListener {
		
		private Button selectAllButton;
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Storing the mode switches taps to check-toggling and lets selectAllItems refresh the
			// label.
			actionMode = mode;
			mode.getMenuInflater().inflate(R.menu.wfd_device_browser_selection_menu, menu);
			// The button becomes the mode's custom view and shows the selection count; tapping it
			// opens the popup.
			selectAllButton = new Button(getActivity()); 
			selectAllButton.setBackgroundResource(R.drawable.btn_spinner_selector);
			selectAllButton.setTextSize(12.0f);
			
			TextView textView = new TextView(getActivity());
			textView.setLayoutParams(new ViewGroup.LayoutParams(
					            ViewGroup.LayoutParams.MATCH_PARENT,
					            ViewGroup.LayoutParams.MATCH_PARENT));
			textView.setGravity(Gravity.CENTER); 
			textView.setTextSize(12.0f);
			textView.setText("Select All");
			
			// The popup holds one TextView and is focusable, so it takes touches while shown.
			final PopupWindow window = new PopupWindow(textView);
			window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
			window.setFocusable(true);
			window.setTouchInterceptor(new View.OnTouchListener() {
			    @Override
			    public boolean onTouch(View v, MotionEvent event) {
			        // Only a finger lift selects everything and closes the popup; other touch
			        // events are passed on.
			        if (event.getAction() == MotionEvent.ACTION_UP) {
			        	selectAllItems();
			        	window.dismiss();
			            return true;
			        }
			        return false;
			    }
			});
			
			selectAllButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The popup is sized to match the button and shown directly below it.
					window.setHeight(v.getHeight());
					window.setWidth(v.getWidth());
					window.showAsDropDown(v);
				}
			});
			
			mode.setCustomView(selectAllButton);
			// Sets the first label; selectAllButton must be created before this call.
			updateSelectedItemCount(mode);
			
			return true;
		}
	
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed here.
			return false;
		}
	
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing checks and nulling actionMode returns taps to normal item opening.
			adapter.clearCheckedItems();
			actionMode = null;
		}
	
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean retval = false;
			
			switch (item.getItemId()) {
				case R.id.menu_deviceBrowser_deleteItems: {
					Toast.makeText(getActivity(), "Delete Items: Not Implemented", Toast.LENGTH_SHORT).show();
					retval = true;
					break;
				}
				case R.id.menu_deviceBrowser_shareItems: {
					Toast.makeText(getActivity(), "Share Items: Not Implemented", Toast.LENGTH_SHORT).show();
					retval = true;
					break;
				}
			}
			
			// A handled action ends the mode, which triggers onDestroyActionMode and clears the
			// checks.
			if (retval) {
				mode.finish();
			}
			
			return retval;
		}
	
		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,
				long id, boolean checked) {
			// The item is read from the grid's own adapter at the reported position.
			final Object item = gridView.getAdapter().getItem(position);
			setItemChecked(mode, item, checked);
		}
		
		public void setItemChecked(ActionMode mode, Object item, boolean checked) {
			// Here the adapter is updated by item object, while selectAllItems and long-press use
			// a position.
			adapter.setItemChecked(item, checked);
			updateSelectedItemCount(mode);
		}
		
		public void updateSelectedItemCount(ActionMode mode) {
			int selectedItemCount = adapter.getNumCheckedItems();
			// Example: 2 of 5 checked shows "2 selected" and 5 of 5 shows the all text; with no
			// items, 0 equals 0, so the all text is shown.
			if (selectedItemCount == adapter.getCount()) {
				selectAllButton.setText("All Selexcted");
			} else {
				selectAllButton.setText(selectedItemCount  + " selected");
			}
		}
		
		private void selectAllItems() {
			// Checks every position from 0 to count minus 1, then refreshes the label once.
			for (int i = 0; i < adapter.getCount(); i++) {
				adapter.setItemChecked(i, true);
			}
			
			updateSelectedItemCount(actionMode);
		}
		
		private void copyItems(int numToCopy) {
			
		}
	}
	
	protected static class ConnectMusicLoader extends AsyncTaskLoader<List<AudioMetadataTag>> {

		public ConnectMusicLoader(Context context) {
			super(context);
		}
		
		@Override
		public List<AudioMetadataTag> loadInBackground() {
			// Runs on the loader's worker thread.
			List<AudioMetadataTag> retval = HackMusicFileGenerator.getInstance().getMusicList();
			
			return retval;
		}
		
	}

}
