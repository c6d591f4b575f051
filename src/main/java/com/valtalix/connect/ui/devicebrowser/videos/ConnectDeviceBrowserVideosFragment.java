/*
 * Shows video entries in a grid with optional sticky headers and lets the user open them, select
 * several, or switch between grid and list layouts. onViewCreated fills the grid from randomly
 * generated entries and wires the click, multi-choice and layout-animation listeners. The nested
 * selection callback and the item-click listener share the fields adapter, gridView and
 * mActionMode. A non-null mActionMode means taps toggle selection instead of launching the viewer.
 * The layout mode lives in ConnectUIFactory, so the options menu, the column count and the adapter
 * all read that shared value. gridView and adapter are set only in onViewCreated, so every
 * listener here relies on that having run first.
 */
package com.valtalix.connect.ui.devicebrowser.videos;

import android.content.Intent;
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
import com.valtalix.connect.ui.devicebrowser.AbstractConnectDeviceBrowserFragment;
import com.valtalix.connect.ui.devicebrowser.files.FileEntryCollection;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.lorberia.sdk.data.FileEntry;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

/**
 * Browser page for videos; getFragmentTag returns FRAG_TAG, which is built from the fully
 * qualified class name.
 */
public class ConnectDeviceBrowserVideosFragment extends AbstractConnectDeviceBrowserFragment {
    public static final String FRAG_TAG = "fragment-" + ConnectDeviceBrowserVideosFragment.class.getName();

    /**
     * Drives the contextual action mode for multi-selection. It serves both the grid's modal
     * long-press selection and the Select menu item, which passes this same instance to
     * startActionMode.
     */
    private class SelectionActionModeCallback implements AbsListView.MultiChoiceModeListener {

        /**
         * Created in onCreateActionMode; updateSelectedItemCount writes to it, so that method may
         * run only after an action mode has been created.
         */
        private  Button selectAllButton;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Stored in the outer fragment so the item-click listener knows selection is active
            // and selectAllItems can refresh the label.
            mActionMode = mode;

            mode.getMenuInflater().inflate(
                    R.menu.wfd_device_browser_selection_menu, menu);

            // The button becomes the action mode's custom view and shows the selection count;
            // tapping it opens a one-line popup directly beneath it.
            selectAllButton = new Button(getActivity());
            selectAllButton.setBackgroundResource(R.drawable.btn_spinner_selector);
            selectAllButton.setTextSize(12);

            TextView anchor = new TextView(getActivity());
            anchor.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            anchor.setGravity(Gravity.CENTER);
            anchor.setTextSize(12);
            anchor.setText("Select All");

            final PopupWindow window = new PopupWindow(anchor);
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.WHITE));
            window.setFocusable(true);

            // Every touch in the popup passes through here; only the finger release selects all
            // and closes the popup. Other actions return false so normal handling continues.
            window.setTouchInterceptor(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean retval = false;

                    if (event.getAction() == MotionEvent.ACTION_UP) {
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
                    // The popup is sized to the button's current size on each click, so it lines
                    // up exactly below the button.
                    window.setHeight(v.getHeight());
                    window.setWidth(v.getWidth());
                    window.showAsDropDown(v);
                }
            });

            mode.setCustomView(selectAllButton);
            // Sets the label right away, for example "0 selected" when the mode is started from
            // the menu with nothing checked.
            updateSelectedItemCount(mode);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu was not changed.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the adapter's own checked set and nulls mActionMode, so later taps open the
            // viewer again.
            adapter.clearCheckedItems();
            mActionMode = null;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Either known action shows a short toast and then closes the mode; unknown ids return
            // false and leave the mode open.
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

            if(retval){
                mode.finish();
            }

            return retval;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // When the grid wraps the adapter for headers, grid positions count header slots. The
            // wrapper's getItem maps the position to the real item, which is checked by object;
            // otherwise the position is used directly.
            if(gridView.getAdapter() instanceof StickyGridHeadersBaseAdapterWrapper){
                adapter.setItemChecked(((StickyGridHeadersBaseAdapterWrapper)gridView.getAdapter()).getItem(position), checked);
            } else {
                adapter.setItemChecked(position, checked);
            }
            updateSelectedItemCount(mode);
        }

        /**
         * Compares the checked count with the adapter size. For example, 3 of 10 gives "3
         * selected", and 10 of 10 gives "All Selected". An empty adapter with nothing checked also
         * gives "All Selected", since 0 equals 0.
         */
        public void updateSelectedItemCount(ActionMode mode){
            int selectedItemCount = adapter.getNumCheckedItems();
            if(selectedItemCount==adapter.getCount()){
                selectAllButton.setText("All Selected");
            } else {
                selectAllButton.setText(selectedItemCount + " selected");
            }
        }

        /**
         * Checks each position from 0 to getCount()-1 through the adapter only, then refreshes the
         * label.
         */
        private void selectAllItems(){
            for(int i=0; i < adapter.getCount(); i++){
                adapter.setItemChecked(i, true);
            }
            updateSelectedItemCount(mActionMode);
        }

        private void copyItems(int numToCopy) {

        }

    }
    /**
     * Set in onViewCreated and used by every listener and by updateLayoutViews.
     */
    private StickyGridHeadersGridView gridView;
    private VideoAdapter adapter;
    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode.
     */
    private ActionMode mActionMode;

    /**
     * One shared instance, so selectAllButton always belongs to the most recently created mode.
     */
    private SelectionActionModeCallback mSelectionActionModeCallback = new SelectionActionModeCallback();

    public static final ConnectDeviceBrowserVideosFragment newInstance() {
        ConnectDeviceBrowserVideosFragment retval = new ConnectDeviceBrowserVideosFragment();
        return retval;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View retval = inflater.inflate(
                R.layout.device_browser_videos_fragment, container, false);

        // Needed so the host calls this fragment's onCreateOptionsMenu, onPrepareOptionsMenu and
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
        return retval;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        gridView = (StickyGridHeadersGridView)view.findViewById(R.id.grid_video_browser_videos_grid);

        // Headers scroll away with their content instead of pinning to the top.
        gridView.setAreHeadersSticky(false);
        // The entries are random, so each time the view is created the grid shows different
        // contents.
        adapter = generateAdapterWithTempData();
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                if (mActionMode != null) {
                    // While an action mode is open, a tap flips the item's current checked state
                    // instead of opening the viewer, and the count label is updated too. The grid
                    // hands this listener the adapter's own position, not the header wrapper's.
                    adapter.setItemChecked(position, !adapter.isItemChecked(position));
                    mSelectionActionModeCallback.updateSelectedItemCount(mActionMode);
                } else {
                    Intent videoIntent =
                            new Intent(getActivity(), ConnectVideoViewerActivity.class);

                    // A tapped entry is sent to the viewer as a collection under a fixed extra
                    // key.
                    FileEntry file = adapter.getItem(position);
                    // The cast assumes any entry with content type "Collection" is a
                    // FileEntryCollection, as the generated data builds them. A plain video is
                    // passed as a one-item collection.
                    if ( file.getContentType().equals("Collection") ) {
                        FileEntryCollection collection = (FileEntryCollection) file;
                        videoIntent.putExtra( "com.valtalix.connect.COLLECTION", collection );
                    } else {
                        ArrayList<FileEntry> items = new ArrayList<FileEntry>();
                        items.add(file);
                        videoIntent.putExtra( "com.valtalix.connect.COLLECTION", new FileEntryCollection("", items) );
                    }

                    startActivity(videoIntent);
                }
            }
        });

        gridView.setMultiChoiceModeListener(mSelectionActionModeCallback);
        // Modal multiple choice makes a long press start the action mode through the callback
        // registered on the line before.
        gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        // Grid mode uses 3 columns and list mode uses 1; updateLayoutViews applies the same rule
        // after a toggle.
        gridView.setNumColumns(ConnectUIFactory.getFilesLayoutMode()==ConnectDeviceBrowserLayoutMode.GRID?3:1);

        // Each child fades from transparent to opaque while a Rotate3dAnimation runs, both lasting
        // 200 ms. The false argument lets each animation keep its own interpolator.
        // getLayoutAnimation requires the layout to define a layout animation for the grid.
        AnimationSet set = new AnimationSet(false);
        Animation alpha = new AlphaAnimation(0.0f, 1.0f);
        alpha.setDuration(200);
        Rotate3dAnimation rot3d = new Rotate3dAnimation(90.0F, 0.0F, 0.0F, 0.0F, 1.0F, false);
        rot3d.setDuration(200);
        set.addAnimation(alpha);
        set.addAnimation(rot3d);
        gridView.getLayoutAnimation().setAnimation(set);
        // The grid is disabled while the entrance animation runs, so taps are ignored until it
        // finishes.
        gridView.setLayoutAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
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
    }

    @Override
    public String getFragmentTag() {
        return FRAG_TAG;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears first so items already in the menu are not duplicated; the ids handled below come
        // from this resource.
        menu.clear();
        inflater.inflate(R.menu.menu_device_browser_photos, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = false;

        switch (item.getItemId()) {
        case R.id.menu_device_browser_photos_select:
            // Starts the same callback a long press would, but with no item checked yet.
            getActivity().startActionMode(mSelectionActionModeCallback);
            retval = true;
            break;

        case R.id.menu_device_browser_photos_toggle:
            toggleLayoutMode();
            retval = true;
            break;

        case R.id.menu_device_browser_photos_sort:
            retval = true;
            break;

        default:
            retval = super.onOptionsItemSelected(item);
            break;
        }

        return retval;
    }

    /**
     * The toggle's title names the layout it would switch to: in LIST it reads as the grid title,
     * and in GRID as the list title.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        switch (ConnectUIFactory.getFilesLayoutMode()) {
        case LIST:
            menu.findItem(R.id.menu_device_browser_photos_toggle).setTitle(
                    getResources().getString(R.string.grid_view_title));
            break;

        case GRID:
            menu.findItem(R.id.menu_device_browser_photos_toggle).setTitle(
                    getResources().getString(R.string.list_view_title));
            break;
        }
    }

    /**
     * Any mode other than LIST becomes LIST, so repeated toggles alternate between GRID and LIST.
     */
    private void toggleLayoutMode() {
        ConnectDeviceBrowserLayoutMode newLayoutMode;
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

    /**
     * Does nothing when the mode is unchanged. Otherwise it stores the new mode, asks the host to
     * rebuild the menu so the toggle title flips, and then updates the columns.
     */
    private void setLayoutMode(ConnectDeviceBrowserLayoutMode newLayoutMode) {
        if (!ConnectUIFactory.getFilesLayoutMode().equals(newLayoutMode)) {
            ConnectUIFactory.setFilesLayoutMode(newLayoutMode);
            notifyOnRequestInvalidateMenuOptions();
            updateLayoutViews();
        }
    }

    private void updateLayoutViews() {
        gridView.setNumColumns(ConnectUIFactory.getFilesLayoutMode()==ConnectDeviceBrowserLayoutMode.GRID?3:1);
        // Makes the grid redraw its rows after the column count changes.
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds 0 to 9 collections of 0 to 24 videos each, followed by 0 to 24 single videos, with
     * the collections first. If every draw is 0, the adapter is empty. Each entry gets a random
     * creation date from the list, a last-modified time 86400 past the creation time, and a random
     * length.
     */
    private VideoAdapter generateAdapterWithTempData() {

        String[] dates = { "2014-05-06T00:00:00Z", "2014-05-05T00:00:00Z",
                "2014-05-04T00:00:00Z", "2014-05-03T00:00:00Z",
                "2014-05-02T00:00:00Z", "2014-05-01T00:00:00Z",
                "2014-04-30T00:00:00Z", "2014-04-29T00:00:00Z",
                "2014-04-28T00:00:00Z" };

        ArrayList<FileEntry> items = new ArrayList<FileEntry>();
        FileEntry cur;
        ArrayList<FileEntry> files;
        int collections;
        int videos;
        // Seeding with the current time makes each call produce a different set of entries.
        Random generator = new Random(new Date().getTime());

        collections = generator.nextInt(10);
        for (int i = 0; i < collections; i++) {
            files = new ArrayList<FileEntry>();

            videos = generator.nextInt(25);
            for (int j = 0; j < videos; j++) {
                cur = new FileEntry();
                cur.setDisplayName("Collection Video " + j);
                cur.setFullUrl("", "collection video " + j + ".mp4", false,
                        false);

                cur.setCreationDate(dates[generator.nextInt(dates.length)]);
                cur.setLastModifiedDate((cur.getCreationDate().getTime() + 86400));

                cur.setContentLength(generator.nextLong());

                files.add(cur);
            }

            // cur is reused for the collection itself, which wraps the videos built just above.
            cur = new FileEntryCollection("Collection " + i, files );
            cur.setFullUrl("", "collection" + i, false, false);

            cur.setCreationDate(dates[generator.nextInt(dates.length)]);
            cur.setLastModifiedDate((cur.getCreationDate().getTime() + 86400));

            cur.setContentLength(generator.nextLong());

            items.add(cur);
        }

        videos = generator.nextInt(25);
        for (int i = 0; i < videos; i++) {
            cur = new FileEntry();
            cur.setDisplayName("Video " + i);
            cur.setFullUrl("", "video" + i + ".mp4", false, false);

            cur.setCreationDate(dates[generator.nextInt(dates.length)]);
            cur.setLastModifiedDate((cur.getCreationDate().getTime() + 86400));

            cur.setContentLength(generator.nextLong());

            items.add(cur);
        }

        return new VideoAdapter(getActivity(), items, 0,
                ConnectUIFactory.getFilesLayoutMode(), false);
    }

    /**
     * Passes the chosen sort option straight to the adapter.
     */
    @Override
    public void sortOptionSelected(int sortOption) {
        adapter.setSortMode(sortOption);
    }
}
