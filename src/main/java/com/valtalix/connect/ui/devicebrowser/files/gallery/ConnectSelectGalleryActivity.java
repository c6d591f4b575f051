/*
 * Lets the user pick photos, videos, music or arbitrary files, using two fragments that share the
 * activity_content container and are switched by a spinner in the custom action bar. The gallery
 * fragment is added in onCreate. The files fragment is added the first time the spinner selects
 * position 3; after that the two are shown and hidden rather than replaced. Each fragment reports
 * the start and end of a selection through the handler interfaces, which show or hide the OK
 * button. OK, back and directory requests go to whichever fragment getCurrentFragment reports as
 * visible.
 */
package com.valtalix.connect.ui.devicebrowser.files.gallery;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import com.lorberia.sdk.impl.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.localytics.android.Localytics;
import com.valtalix.connect.AbstractConnectActivity;
import com.valtalix.connect.R;
import com.valtalix.connect.localytics.LocalyticsConstants;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.devicebrowser.AbstractConnectDeviceBrowserFragment;
import com.valtalix.connect.ui.devicebrowser.files.ConnectSelectFilesFragment;
import com.valtalix.connect.ui.settings.downloads.AbstractFileSystemBrowsingFragment;
import com.lorberia.sdk.data.FileEntry;

public class ConnectSelectGalleryActivity  extends AbstractConnectActivity implements AbstractFileSystemBrowsingFragment.FileBrowsingListener<FileEntry>,
        ConnectGalleryBrowserFilesFragment.ISelectNotificationHandler, ConnectSelectFilesFragment.ISelectNotificationHandler  {
    /**
     * Assigned in onCreate; the find-or-create helpers dereference it, so they only work after
     * onCreate has run.
     */
    private FragmentManager mFragmentManager = null;
    private Spinner mActionBarSpinner;
    private ConnectGalleryBrowserFilesFragment mGalleryBrowsingFragment = null;
    private ConnectSelectFilesFragment mFilesBrowsingFragment;
    /**
     * Indexed by spinner position, so this array, spinnerArrayIconsRed and the label array built
     * in onCreate must keep the same length and order.
     */
    private int[] spinnerArrayIcons = {
            R.drawable.photos_icon_inactive,
            R.drawable.videos_icon_inactive,
            R.drawable.music_icon_inactive,
            R.drawable.files_icon_inactive,
    };           
    private int[] spinnerArrayIconsRed = {
            R.drawable.photos_icon_active,
            R.drawable.videos_icon_active,
            R.drawable.music_icon_active,
            R.drawable.files_icon_active,
    };                
    /**
     * The spinner position last selected; the adapter reads it to decide which row to draw
     * highlighted.
     */
    private int currentFileType = 0;
    /**
     * Stays false until the adapter has built its first row, so the very first row built is never
     * drawn highlighted.
     */
    private boolean isInitialSpinnerSet = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.WFDAppThemeSelectGallery);
        setContentView(R.layout.wfd_gallery_activity);

        mFragmentManager = getFragmentManager();
        // Looking up by tag first reuses fragments the FragmentManager restored when the activity
        // was recreated, so a second copy is not added to activity_content.
        mGalleryBrowsingFragment = (ConnectGalleryBrowserFilesFragment)mFragmentManager.findFragmentByTag(ConnectGalleryBrowserFilesFragment.FRAG_TAG);
        mFilesBrowsingFragment = (ConnectSelectFilesFragment)mFragmentManager.findFragmentByTag(ConnectSelectFilesFragment.FRAG_TAG);

        if (null == mGalleryBrowsingFragment) {
            mGalleryBrowsingFragment = ConnectGalleryBrowserFilesFragment.newInstance(this);

            // Kept off the back stack, so the back key never pops this fragment; onBackPressed
            // decides what back does.
            mFragmentManager.beginTransaction()
                    .add(R.id.activity_content, mGalleryBrowsingFragment, ConnectGalleryBrowserFilesFragment.FRAG_TAG)
                    .disallowAddToBackStack()
                    .commit();
        }

        // Setup the custom ActionBar.
        ViewGroup actionBarLayout = (ViewGroup)getLayoutInflater().inflate(R.layout.wfd_actionbar_select_gallery, null);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionBarLayout);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.wfd_actionbar_background)));
        // setElevation is only called on Lollipop and later; older releases skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
             actionBar.setElevation(0f);
        }

        RelativeLayout barLayout = (RelativeLayout)actionBarLayout.findViewById(R.id.action_bar_layout);
        barLayout.setBackgroundColor(getResources().getColor(R.color.wfd_actionbar_background));
        // Setup Back button.
        Button back = (Button)actionBarLayout.findViewById(R.id.btn_action_bar_back);
        back.setBackgroundColor(getResources().getColor(R.color.wfd_actionbar_background));	
        back.setTypeface(ConnectUIFactory.getRegularTypeface());
        back.setTextColor(getResources().getColor(R.color.wfd_actionbar_text));
        back.setText("");
        back.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wfd_close_icon, 0, 0, 0);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        back.setWidth(50);
        back.setBackground(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
 
        TextView rightTitle = (TextView)actionBarLayout.findViewById(R.id.txt_action_bar_right_title);
        rightTitle.setTypeface(ConnectUIFactory.getRegularTypeface());
        rightTitle.setText(R.string.emptyContentDescription);

        // The OK button is looked up in the activity layout, not the custom action bar, and this
        // block runs only when that layout contains it.
        Button OKButton = (Button)findViewById(R.id.ok_button);
        if (OKButton != null) {
            OKButton.setTypeface(ConnectUIFactory.getRegularTypeface());
            OKButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Just forward the uploadItems() to the
                    // appropriate child fragment.
                    AbstractConnectDeviceBrowserFragment currentFragment = getCurrentFragment();
                    if (currentFragment instanceof ConnectGalleryBrowserFilesFragment) {
                        mGalleryBrowsingFragment.uploadItems();
                    }
                    else if (currentFragment instanceof ConnectSelectFilesFragment) {
                        mFilesBrowsingFragment.uploadItems();
                    }
                }
            });

            // Hidden until a fragment reports selectionStarted.
            OKButton.setVisibility(View.GONE);
        }

        // Setup the dropdown menu ("mActionBarSpinner").
        Resources res = getResources();  
        // The order here fixes the positions onItemSelected relies on: 0 photos, 1 videos, 2
        // music, 3 files.
        String[] spinnerArrayItems = {res.getString(R.string.wfd_select_photos),
                res.getString(R.string.wfd_select_videos),
                res.getString(R.string.wfd_select_music),
                res.getString(R.string.wfd_select_files)};
        SpinnerAdapter spinnerAdapter = new MySpinnerAdapter(this, R.layout.wfd_select_gallery_spinner_item, spinnerArrayItems, spinnerArrayIcons, spinnerArrayIconsRed);
        AdapterView.OnItemSelectedListener spinnerCallback = new AdapterView.OnItemSelectedListener() {
            
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                Log.e("SDIN", "onItemSelected = " + position);
                // Stored before any branch so the adapter highlights the new position the next
                // time it builds rows.
                currentFileType = position;
                if ((position == 3)) {
                    // First time we click "Files", instantiate the mFilesBrowsingFragment.
                    if (mFilesBrowsingFragment == null) {
                        // May return a fragment restored under the tag; only a newly created one
                        // gets the anonymous handler built in findOrCreateSelectFilesFragment.
                        mFilesBrowsingFragment = findOrCreateSelectFilesFragment();                      
                        mFragmentManager.beginTransaction()
                                .add(R.id.activity_content, mFilesBrowsingFragment, ConnectSelectFilesFragment.FRAG_TAG)
                                .disallowAddToBackStack()
                                .commit();    
                    }
                    // Make the mFilesBrowsingFragment visible and hide the mGalleryBrowsingFragment.
                    if (mFilesBrowsingFragment != null) {
                        // Show and hide are committed as separate transactions, and each commit is
                        // applied asynchronously by the FragmentManager.
                        mFragmentManager.beginTransaction().show(mFilesBrowsingFragment).commit();
                    }
                    mFragmentManager.beginTransaction().hide(mGalleryBrowsingFragment).commit();
                }
                else {
                    // Make the mGalleryBrowsingFragment visible and hide the mFilesBrowsingFragment. 
                    mFragmentManager.beginTransaction().show(mGalleryBrowsingFragment).commit();
                    // Null until "Files" has been chosen once, so there is nothing to hide before
                    // then.
                    if (mFilesBrowsingFragment != null) {
                        mFragmentManager.beginTransaction().hide(mFilesBrowsingFragment).commit();
                    }
                    // Switch the view to Photos, Videos or Music. 
                    if (mGalleryBrowsingFragment.browsingFragment != null) {
                        mGalleryBrowsingFragment.browsingFragment.changeCursor(position);
                    }
                }
                // Send a Localytics event based on the dropdown selection.
                if(LocalyticsConstants.isDataSharingOn){              
                                                if(position == 0){
                                                                Localytics.openSession();
                                                Localytics.tagScreen("Select Photos");
                                                Localytics.upload();
                                                }else if(position == 1){
                                                                Localytics.openSession();
                                                Localytics.tagScreen("Select Videos");
                                                Localytics.upload();
                                                }else if(position == 2){
                                                                Localytics.openSession();
                                                Localytics.tagScreen("Select Music");
                                                Localytics.upload();
                                                }else if(position == 3){
                                                                Localytics.openSession();
                                                Localytics.tagScreen("Select Files");
                                                Localytics.upload();
                                                }
                                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        };

        mActionBarSpinner = (Spinner)actionBarLayout.findViewById(R.id.selection_spinner);
        mActionBarSpinner.setVisibility(View.VISIBLE);
        mActionBarSpinner.setAdapter(spinnerAdapter);
        mActionBarSpinner.setOnItemSelectedListener(spinnerCallback);  
        
        // Check if coach-marks need to be shown.
        int launchCount = ConnectUIFactory.getSelectGallleryLaunchCount();
        if(launchCount < 1){
            launchCount++;
            ConnectUIFactory.setSelectGallleryLaunchCount(launchCount);
        }else{
            // This return ends onCreate early, so any setup added after this if/else would be
            // skipped on every launch but the first.
            return;
        }
        showCoachMark();
    }
    
    /**
     * The gallery fragment's selection handler; also the files fragment's when it is rebuilt after
     * a turn and has lost the one it was built with.
     */
    @Override
    public void selectionStarted() {
        // Shared with the gallery fragment, so its selections show and hide the same OK button.
        updateOKButton(true);
    }

    @Override
    public void selectionEnded() {
        updateOKButton(false);
    }

    /**
     * GONE rather than INVISIBLE, so the button takes no space while hidden. findViewById is
     * repeated on each call instead of caching the button.
     */
    private void updateOKButton(boolean enabled) {
        Button OKButton = (Button)findViewById(R.id.ok_button);
        int visibility = (enabled ? View.VISIBLE : View.GONE);
        OKButton.setVisibility(visibility);
    }
    
    /**
     * Full-screen, untitled dialog with a transparent background over the gallery. The content
     * view is drawn at 60% opacity so the fragment underneath stays visible.
     */
    public void showCoachMark(){
        // Show only on first launch.
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.setContentView(R.layout.wfd_select_gallery_coach_marks);
                
                final TextView tv1 = (TextView)dialog.getWindow().findViewById(R.id.coachText1);     
                tv1.setTypeface(ConnectUIFactory.getRegularTypeface());
                // A cancel by an outside touch does not go through the click listener below, so
                // doFirmwareUpdate is not called on that path.
                dialog.setCanceledOnTouchOutside(true);
                
                // Adjust the transparency so that the Content on the lower fragment can be seen
                View viewTV = dialog.findViewById(R.id.coach_mark_master_view);                
                viewTV.setAlpha(0.6f);  
                // Tapping the overlay both dismisses it and calls doFirmwareUpdate, in that order.
                viewTV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                dialog.dismiss();
                                doFirmwareUpdate();
                        }
                });
                dialog.show();
                // Force the dialog to be exactly as wide and tall as the parent view
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }
 
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
   
    	// requestCode is not checked: any result with code 2 closes this activity too, and every
    	// other result code is ignored.
    	if (resultCode == 2) {
    		finish();
    	}
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Tags "Select Photos" on every resume, whatever the spinner currently shows.
        if(LocalyticsConstants.isDataSharingOn){
                        Localytics.openSession();
            Localytics.tagScreen("Select Photos");
            Localytics.upload();
        }
    }
    
    @Override
    public void onBackPressed() {
        AbstractConnectDeviceBrowserFragment currentFragment = getCurrentFragment();
        
        // Give the fragment a chance to handle the "back" key.
        if (currentFragment != null && currentFragment.goBack() == true) {
            return;
        }
        
        finish();
    }
    
    private AbstractConnectDeviceBrowserFragment getCurrentFragment() {
        // Both helpers run on every call, so whenever a tag is absent a new, unattached instance
        // is created just for this check.
        ConnectGalleryBrowserFilesFragment galleryFragment = findOrCreateGalleryBrowserFilesFragment();
        ConnectSelectFilesFragment filesFragment = findOrCreateSelectFilesFragment();
        
        // Any state in which the gallery fragment is not visible, including hidden or not yet
        // added, routes to the files fragment, which may be a new instance that is not in the
        // FragmentManager.
        if (galleryFragment.isVisible() == false) {
            return filesFragment;
        }
        return galleryFragment;
    }

    private ConnectSelectFilesFragment findOrCreateSelectFilesFragment() {
        ConnectSelectFilesFragment retval =
                (ConnectSelectFilesFragment) mFragmentManager.findFragmentByTag(ConnectSelectFilesFragment.FRAG_TAG);
        // No fragment is registered under the tag, so a new one is built. It is not added here;
        // the caller decides whether to add it.
        if (retval == null) {
            retval = ConnectSelectFilesFragment.newInstance(true, false, "SHOW_ROOT_STORAGE_DEVICES",
                    new ConnectSelectFilesFragment.ISelectNotificationHandler() {
                @Override
                public void selectionStarted() {
                    // Logs the event, then makes the OK button visible through the same helper the
                    // activity's own handler uses.
                    Log.e("SDIN", "selectionStarted");
                    updateOKButton(true);
                }
                @Override
                public void selectionEnded() {
                    Log.e("SDIN", "selectionEnded");
                    updateOKButton(false);
                }
            });
        }
        return retval;
    }
    
    private ConnectGalleryBrowserFilesFragment findOrCreateGalleryBrowserFilesFragment() {
        ConnectGalleryBrowserFilesFragment retval =
                (ConnectGalleryBrowserFilesFragment) mFragmentManager.findFragmentByTag(ConnectGalleryBrowserFilesFragment.FRAG_TAG);
        if (retval == null) {
            retval = ConnectGalleryBrowserFilesFragment.newInstance(this);
        }
        return retval;
    }

    @Override
    public void onRequestDirectoryChange(FileEntry directory) {
        AbstractConnectDeviceBrowserFragment current = getCurrentFragment();
        Log.e("SDIN", "onRequestDirectoryChange = current = " + current.getClass().getSimpleName());
        // Forwarded only when the visible fragment itself implements the listener; otherwise the
        // request is dropped.
        if (current instanceof AbstractFileSystemBrowsingFragment.FileBrowsingListener) {
            ((AbstractFileSystemBrowsingFragment.FileBrowsingListener)current).onRequestDirectoryChange(directory);
        }
    }

    @Override
    public void onRequestAccessFile(FileEntry file) {
        // Only logs which fragment is current; no file is opened here.
        AbstractConnectDeviceBrowserFragment current = getCurrentFragment();
        Log.e("SDIN", "onRequestAccessFile current = " + current.getClass().getSimpleName());
    }
    
    /**
     * Both the closed spinner and its dropdown rows are built by getCustomView, using item labels
     * and two icon sets indexed by position.
     */
    public class MySpinnerAdapter extends ArrayAdapter<String> {
        String[] mItems;
        int[] mIcons;
        int[] mIconsRed;
        
        public MySpinnerAdapter(Context ctx, int txtViewResourceId, String[] items, int[] icons, int[] iconsRed) {
            super(ctx, txtViewResourceId, items);
            mItems = items;
            mIcons = icons;
            mIconsRed = iconsRed;
        }
        
        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return getCustomView(position, cnvtView, prnt);
        }
        
        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return getCustomView(pos, cnvtView, prnt);
        }
        
        public View getCustomView(int position, View convertView,
                ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            // A new row is inflated on every call and convertView is ignored, so no row view is
            // reused.
            View mySpinner = inflater.inflate(R.layout.wfd_select_gallery_spinner_item,
                    parent, false);
            
            TextView main_text = (TextView) mySpinner
                    .findViewById(R.id.itemName);
            main_text.setText(mItems[position]);
            
            ImageView left_icon = (ImageView) mySpinner.findViewById(R.id.itemIcon);
            // A row is drawn red, with the active icon, only when it matches currentFileType and
            // at least one row has already been built. For example, the first row ever built for
            // position 0 uses the inactive icon, and later rows for the selected position turn
            // red.
            if(isInitialSpinnerSet == true && currentFileType == position){
                        main_text.setTextColor(Color.RED);
                        left_icon.setImageResource(mIconsRed[position]);
            }else{
                        left_icon.setImageResource(mIcons[position]);
            }
            
            // Set after every call and never reset, so the grace for the first row applies once
            // per activity instance.
            isInitialSpinnerSet = true;
            return mySpinner;
        }
    }
}
