/*
 * Shows photos and photo collections in a grid with section headers, opens a tapped entry in
 * ConnectPhotosViewerActivity, and supports multi-selection through an action mode. onViewCreated
 * wires the grid, its entry animation, the adapter and the listeners. The layout mode (3 columns
 * for GRID, 1 otherwise) is read from and stored in ConnectUIFactory, so the menu title, the
 * column count and the adapter all follow that shared value. mActionMode being non-null is the
 * signal, shared by the click listener and the selection callback, that taps should toggle checks
 * rather than open the viewer.
 */
package com.valtalix.connect.ui.devicebrowser.photos;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import com.lorberia.sdk.impl.Log;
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
import com.valtalix.connect.ui.devicebrowser.AbstractConnectDeviceBrowserFragment;
import com.valtalix.connect.ui.devicebrowser.files.FileEntryCollection;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.lorberia.sdk.data.FileEntry;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class ConnectDeviceBrowserPhotosFragment extends AbstractConnectDeviceBrowserFragment{

	/**
	 * Built from the class name and returned by getFragmentTag.
	 */
	public static final String FRAG_TAG = "fragment-" + ConnectDeviceBrowserPhotosFragment.class.getName();
	
	private ActionMode mActionMode = null;
	private StickyGridHeadersGridView gridView = null;
	private PhotosAdapter adapter = null;
	private SelectionActionModeCallback mSelectionActionModeCallback = new SelectionActionModeCallback();
	
	
	public ConnectDeviceBrowserPhotosFragment(){
		Log.e("toggle", "in ConnectDeviceBrowserPhotosFragment()");
	}
	
	/**
	 * Returns a new instance of this fragment.
	 */
	public static final ConnectDeviceBrowserPhotosFragment newInstance() {
		ConnectDeviceBrowserPhotosFragment retval = new ConnectDeviceBrowserPhotosFragment();
		return retval;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching, since the container adds the view itself; setHasOptionsMenu
		// is needed for the menu callbacks below to be called.
		View retval = inflater.inflate(R.layout.device_browser_photos_fragment, container, false);
		setHasOptionsMenu(true);
		return retval;
	}
	
	@Override
	public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		
		gridView = (StickyGridHeadersGridView) view.findViewById(R.id.grid_photo_browser_photos_grid);
		gridView.setAreHeadersSticky(false);

		// Each grid cell fades in from 0 to 1 while rotating from 90 to 0 degrees, both over 200
		// ms.
		AnimationSet set = new AnimationSet(false);
		AlphaAnimation anim = new AlphaAnimation(0.f, 1.f);
		anim.setDuration(200);
		set.addAnimation(anim);
		Rotate3dAnimation a = new Rotate3dAnimation(90, 0, 0, 0, 1.0f, false);
		a.setDuration(200);
		set.addAnimation(a);
		gridView.getLayoutAnimation().setAnimation(set);
		gridView.setLayoutAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// The grid is disabled while the layout animation runs so taps cannot land on
				// cells still moving, and is enabled again when it ends.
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
		
		//placeholder
		adapter = generateAdapterWithTempData();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// While the action mode is active, a tap toggles the item's checked state instead
				// of opening it, and the "selected" label is updated too. The grid hands this
				// listener the adapter's own position, not the header wrapper's.
				if (mActionMode != null){
					adapter.setItemChecked(position, !adapter.isItemChecked(position));
					mSelectionActionModeCallback.updateSelectedItemCount(mActionMode);
				}
				else{
					Intent lauchPhotosViewerIntent = new Intent(getActivity(), ConnectPhotosViewerActivity.class);
					FileEntry file = adapter.getItem(position);

					// The viewer always receives a FileEntryCollection under the same extra key: a
					// "Collection" entry is cast and passed as is.
					if (file.getContentType().equals("Collection")){
						FileEntryCollection collection = (FileEntryCollection) file;
						lauchPhotosViewerIntent.putExtra("com.valtalix.connect.COLLECTION", collection);
					}
					else {
					
						// A single photo is wrapped in a one-item collection with an empty name so
						// the viewer takes a single input type.
						ArrayList<FileEntry> items = new ArrayList<FileEntry>();
							items.add(file);
							lauchPhotosViewerIntent.putExtra("com.valtalix.connect.COLLECTION", 
								new FileEntryCollection("", items)); 
					}
					
					startActivity(lauchPhotosViewerIntent);
				}
			}
		});
		// Multiple-modal choice lets a long press start the selection action mode through
		// mSelectionActionModeCallback.
		gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

		gridView.setMultiChoiceModeListener(mSelectionActionModeCallback);
		
		
		gridView.setNumColumns(ConnectUIFactory.getFilesLayoutMode() == ConnectDeviceBrowserLayoutMode.GRID ? 3 : 1);
	}
	
	@Override
	public String getFragmentTag() {
		return FRAG_TAG;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Items already in the menu are removed first so only this fragment's menu is shown.
		menu.clear();
		inflater.inflate(R.menu.menu_device_browser_photos, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean retval;
		switch(item.getItemId()){
		case R.id.menu_device_browser_photos_select:
			// Starting the mode runs onCreateActionMode, which sets mActionMode and builds the
			// selection count button.
			gridView.startActionMode(mSelectionActionModeCallback);
			retval = true;
			break;
		case R.id.menu_device_browser_photos_sort:

			// Sort is consumed here without further action; the chosen sort reaches the adapter
			// through sortOptionSelected.
			retval = true;
			break;
		case R.id.menu_device_browser_photos_toggle:
			toggleLayoutMode();
			retval = true;
			break;
		default:
			retval = super.onOptionsItemSelected(item);
			break;
		}
		return retval;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu){
		// The toggle's title names the mode it would switch to, so LIST shows the grid title and
		// GRID shows the list title.
		switch(ConnectUIFactory.getFilesLayoutMode()){
		case LIST:
			menu.findItem(R.id.menu_device_browser_photos_toggle).setTitle(getResources().getString(R.string.grid_view_title));
			break;
		case GRID:
			menu.findItem(R.id.menu_device_browser_photos_toggle).setTitle(getResources().getString(R.string.list_view_title));
			break;
		default:
			break;
		}
	}

	@Override
	public void sortOptionSelected(int sortOption) {
		adapter.setSortMode(sortOption);
	}
	
	private void toggleLayoutMode(){
		ConnectDeviceBrowserLayoutMode newLayoutMode;
		switch(ConnectUIFactory.getFilesLayoutMode()){
		case LIST:
			newLayoutMode = ConnectDeviceBrowserLayoutMode.GRID;
			break;
		default:
			newLayoutMode = ConnectDeviceBrowserLayoutMode.LIST;
			break;
		}
		setLayoutMode(newLayoutMode);
	}
	
	private void setLayoutMode(ConnectDeviceBrowserLayoutMode newLayoutMode){
		// Nothing happens when the mode is unchanged. The new mode is stored before
		// updateLayoutViews because that method reads it back from ConnectUIFactory.
		if (!ConnectUIFactory.getFilesLayoutMode().equals(newLayoutMode)){
			ConnectUIFactory.setFilesLayoutMode(newLayoutMode);
			notifyOnRequestInvalidateMenuOptions();
			updateLayoutViews();
		}
	}
	
	private void updateLayoutViews(){
		gridView.setNumColumns(ConnectUIFactory.getFilesLayoutMode() == ConnectDeviceBrowserLayoutMode.GRID ? 3 : 1);
		adapter.setLayoutMode(ConnectUIFactory.getFilesLayoutMode());
	}
	
	
	
	
	//REMOVE: temporary
	private PhotosAdapter generateAdapterWithTempData(){
		// Each generated entry takes its creation date from this array at a random index.
		String[] dates = new String[]{"2014-05-06T00:00:00Z", "2014-05-05T00:00:00Z", "2014-05-04T00:00:00Z", "2014-05-03T00:00:00Z" , "2014-05-02T00:00:00Z", "2014-05-01T00:00:00Z", "2014-04-30T00:00:00Z", "2014-04-29T00:00:00Z", "2014-04-28T00:00:00Z"};
		
		ArrayList<FileEntry> items = new ArrayList<FileEntry>();
		
		// Seeded with the current time, so each view creation builds a different set.
		Random generator = new Random((new Date()).getTime());
		// 0 to 9 collections, each holding 0 to 24 photos.
		int numCollections = generator.nextInt(10);
		for (int i = 0; i < numCollections; i++){
			ArrayList<FileEntry> files = new ArrayList<FileEntry>();
			int numPhotos = generator.nextInt(25);
			for (int j = 0; j < numPhotos; j++){
				FileEntry photo = new FileEntry();
				photo.setDisplayName("Collection Photo " + j);
				photo.setFullUrl("", "collection photo " + j + ".png", false, false);
				photo.setCreationDate(dates[generator.nextInt(dates.length)]);
				// The modified date is the creation time value plus 60*60*24 = 86400.
				photo.setLastModifiedDate(photo.getCreationDate().getTime() + 60 * 60 * 24);
				photo.setContentLength(generator.nextLong());
				
				files.add(photo);
			}
			FileEntryCollection collection = new FileEntryCollection("Collection " + i, files);
			collection.setFullUrl("", "collection" + i + ".png", false, false);
			collection.setCreationDate(dates[generator.nextInt(dates.length)]);
			collection.setLastModifiedDate(collection.getCreationDate().getTime() + 60 * 60 * 24);
			collection.setContentLength(generator.nextLong());

			items.add(collection);
		}
		
		// 50 to 149 loose photos are appended after the collections.
		int numPhotos = generator.nextInt(100) + 50;
		for (int k = 0; k < numPhotos; k++){
			FileEntry photo = new FileEntry();
			photo.setFullUrl("", "photo" + k + ".png", false, false);
			photo.setCreationDate(dates[generator.nextInt(dates.length)]);
			photo.setLastModifiedDate(photo.getCreationDate().getTime() + 60 * 60 * 24);
			photo.setContentLength(generator.nextLong());
			items.add(photo);
		}
		return new PhotosAdapter(getActivity(), items, 0, ConnectUIFactory.getFilesLayoutMode(), false);
	}
	
	/**
	 * Handles the selection action mode: it publishes the mode through mActionMode, forwards check
	 * changes to the adapter and keeps the count label on the custom button current.
	 */
	private class SelectionActionModeCallback implements AbsListView.MultiChoiceModeListener{
		private Button selectAllButton;
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mActionMode = mode;
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.wfd_device_browser_selection_menu, menu);
			// The custom view is a button showing the count; tapping it drops down a popup, sized
			// to the button, whose release selects every item and closes the popup.
			selectAllButton = new Button(getActivity());
			selectAllButton.setBackgroundResource(R.drawable.btn_spinner_selector);
			selectAllButton.setTextSize(12.f);
			TextView textView = new TextView(getActivity());
			textView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			textView.setGravity(Gravity.CENTER);
			textView.setTextSize(12.f);
			textView.setText("Select All");
			final PopupWindow window = new PopupWindow(textView);
			window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
			window.setFocusable(true);
			window.setTouchInterceptor(new View.OnTouchListener(){

				public boolean onTouch(View v, MotionEvent event) {
					boolean retval = false;
					if (event.getAction()==MotionEvent.ACTION_UP) {
						selectAllItems();
						window.dismiss();
						
						retval = true;
					}
					return retval;
				}
			});
			
			selectAllButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					window.setHeight(v.getHeight());
					window.setWidth(v.getWidth());
					window.showAsDropDown(v);
				}
			});
			mode.setCustomView(selectAllButton);
			updateSelectedItemCount(mode);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false reports that the menu was not changed.
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Checks are cleared and mActionMode reset, so later taps open the viewer again.
			adapter.clearCheckedItems();
			mActionMode = null;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean retval = false;
			switch(item.getItemId()){
			case R.id.menu_deviceBrowser_shareItems:
				Toast.makeText(getActivity(), "Share Items: Not Implemented", Toast.LENGTH_SHORT).show();
				retval = true;
				break;
			case R.id.menu_deviceBrowser_deleteItems:
				Toast.makeText(getActivity(), "Delete Items: Not Implemented", Toast.LENGTH_SHORT).show();
				retval = true;
				break;
			default:
				break;
			}
			
			// Share and delete show only a short toast, then end the mode; unknown ids return
			// false and leave the mode open.
			if (retval){
				mode.finish();
			}
			
			return retval;
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,
				long id, boolean checked) {
			// When the grid holds the header wrapper, its position is resolved to the item through
			// the wrapper and checked by item; otherwise the position is used directly.
			if(gridView.getAdapter() instanceof StickyGridHeadersBaseAdapterWrapper){
				adapter.setItemChecked(
						((StickyGridHeadersBaseAdapterWrapper)gridView.getAdapter()).getItem(position), checked);
			}
			else{
				adapter.setItemChecked(position, checked);
			}
			updateSelectedItemCount(mode);
		}
		
		/**
		 * Reads selectAllButton, so it must run only after onCreateActionMode has built it. Equal
		 * counts show "All Selected": with 150 items and 150 checked that text shows, with 3
		 * checked it shows "3 selected"; an empty adapter also shows "All Selected".
		 */
		public void updateSelectedItemCount(ActionMode mode){
			int selectedItemCount = adapter.getNumCheckedItems();
			if(selectedItemCount == adapter.getCount()){
				selectAllButton.setText("All Selected");
			}
			else{
				selectAllButton.setText(selectedItemCount + " selected");
			}
		}
		
		private void selectAllItems(){
			// Every position in the adapter is checked in turn, then the label is refreshed once.
			for(int i = 0;i < adapter.getCount();i++){
				adapter.setItemChecked(i, true);
			}
			updateSelectedItemCount(mActionMode);
		}
		
		private void copyItems(int destId){
			//TODO: Not implemented
			
		}
	}
}
