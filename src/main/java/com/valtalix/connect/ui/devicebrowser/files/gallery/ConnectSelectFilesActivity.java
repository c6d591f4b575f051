/*
 * Hosts one files-browsing fragment, kept under a fixed tag, and builds a custom action bar with a
 * close button and a spinner of source categories. Back presses and the listener's directory and
 * file requests all go through findOrCreateFilesFragment to reach that fragment. A result with
 * request and result code 1 builds a directory entry for the local downloads folder and sends it
 * down the same directory-change path. Pausing clears the SDK's new-local-files state, and
 * updateNotificationForItems shows a delayed notification counting those files while any exist.
 */
package com.valtalix.connect.ui.devicebrowser.files.gallery;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import com.lorberia.sdk.impl.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.valtalix.connect.AbstractConnectActivity;
import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectNotification;
import com.valtalix.connect.ui.ConnectNotificationFactory;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.devicebrowser.AbstractConnectDeviceBrowserFragment;
import com.valtalix.connect.ui.devicebrowser.files.ConnectDeviceBrowserFilesFragment;
import com.valtalix.connect.ui.settings.downloads.AbstractFileSystemBrowsingFragment;
import com.lorberia.sdk.data.FileEntry;

public class ConnectSelectFilesActivity extends AbstractConnectActivity implements AbstractFileSystemBrowsingFragment.FileBrowsingListener<FileEntry>
{

	private FragmentManager mFragmentManager = null;
	private ConnectDeviceBrowserFilesFragment mFileBrowsingFragment = null;
	private Handler mHandler = new Handler();
	private Button mActionBarButton = null;
	private ViewGroup mFileBrowsingFragmentContainer = null;
	private Spinner mActionBarSpinner;
	/**
	 * Parallel to spinnerArrayIcons: getCustomView reads both arrays at the same position, so each
	 * label's icon sits at the same index and the two arrays must keep equal lengths (four each).
	 */
	private String[] spinnerArrayItems = {"Select from Photos", "Select from Videos", "Select from Music", "Select from Files"};
	private int[] spinnerArrayIcons = {R.drawable.photos_icon_inactive,R.drawable.videos_icon_inactive,R.drawable.music_icon_inactive,R.drawable.wfd_create_folder};
	private ImageButton uploadBtn;
	private ConnectNotification currentNotification;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wfd_device_browser_activity);

		mFragmentManager = getFragmentManager();

		mFileBrowsingFragmentContainer = (ViewGroup) findViewById(R.id.activity_content);
		
		// Looking the fragment up by tag first means that when the activity is recreated, the
		// fragment the FragmentManager restored is reused instead of a second copy being added.
		mFileBrowsingFragment = (ConnectDeviceBrowserFilesFragment) mFragmentManager.findFragmentByTag(ConnectDeviceBrowserFilesFragment.FRAG_TAG);

		// If the files fragment isn't attached yet, create and add it.
		if (mFileBrowsingFragment == null)
		{
			mFileBrowsingFragment = ConnectDeviceBrowserFilesFragment.newInstance(true, false);
			// The add is not put on the back stack, so a back press never pops the fragment off
			// and leaves the container empty; back handling goes through onBackPressed instead.
			mFragmentManager.beginTransaction().add(R.id.activity_content, mFileBrowsingFragment, ConnectDeviceBrowserFilesFragment.FRAG_TAG).disallowAddToBackStack().commit();
		}

		// Inflated with no parent because setCustomView below attaches it to the action bar.
		ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.wfd_actionbar_select_gallery, null);
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionBarLayout);
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.wfd_actionbar_background)));

		// ActionBar.setElevation exists only from API 21, so older devices keep their default
		// shadow.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			actionBar.setElevation(0.0f);
		}
		
		RelativeLayout barLayout = (RelativeLayout)actionBarLayout.findViewById(R.id.action_bar_layout);
		barLayout.setBackgroundColor(getResources().getColor(R.color.wfd_actionbar_background));
		
		Button backButton = (Button) actionBarLayout.findViewById(R.id.btn_action_bar_back);
		backButton.setBackgroundColor(getResources().getColor(R.color.wfd_actionbar_background));
		backButton.setTypeface(ConnectUIFactory.getRegularTypeface());
		backButton.setTextColor(getResources().getColor(R.color.wfd_actionbar_text));
		backButton.setText("");
		backButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wfd_close_icon, 0, 0, 0);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
				
			}
		});
		backButton.setWidth(50);
		// Replaces the solid background colour set a few lines above, so the close icon is drawn
		// on a transparent button.
		backButton.setBackground(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		
		TextView rightText = (TextView)actionBarLayout.findViewById(R.id.txt_action_bar_right_title);
		rightText.setTypeface(ConnectUIFactory.getRegularTypeface());
		rightText.setText(R.string.emptyContentDescription);
		
		
		// The adapter builds each row from the spinner item layout, with a text label and a
		// matching icon.
		SpinnerAdapter myAdapter = new MySpinnerAdapter(this, R.layout.wfd_select_gallery_spinner_item, spinnerArrayItems, spinnerArrayIcons);
		AdapterView.OnItemSelectedListener spinnerCallback = new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent,View view, int pos, long id)
			{
				Log.e("dev","onItemSelected = " + pos);		
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		};
		
		mActionBarSpinner = (Spinner) actionBarLayout.findViewById(R.id.selection_spinner);
		mActionBarSpinner.setVisibility(View.VISIBLE);
		mActionBarSpinner.setAdapter(myAdapter);
		mActionBarSpinner.setOnItemSelectedListener(spinnerCallback);
	}
	

	public void updateActionBar(final String text)
	{
		if (mActionBarButton != null)
		{	
			mActionBarButton.setText(text);
		}
	}

	@Override
	public void onBackPressed()
	{
		// The back press is offered to the fragment first. If the fragment is missing or its
		// goBack returns false, the activity's default back handling runs.
		AbstractConnectDeviceBrowserFragment currentFragment = getCurrentFragment();

		if (!(currentFragment != null && currentFragment.goBack()))
		{
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Show the local downloads directory
		if (requestCode == 1 && resultCode == 1)
		{
			FileEntry captureDir = new FileEntry();
			// Points the entry at the absolute path of the downloads directory under the local
			// marker, with length 0 and a directory content type so the fragment treats it as a
			// folder to open.
			captureDir.setFullUrl("__LOCAL__", ConnectUIFactory.getDownloadsDirectory().getAbsolutePath(), false, true); 
			captureDir.setContentType("text/directory");
			captureDir.setContentLength(0);
			onRequestDirectoryChange(captureDir);
		}
	}

	@Override
	protected void onPause()
	{
		// Clears the new-files state before the activity leaves the foreground, so a later
		// updateNotificationForItems only counts files added after this pause.
		mWearableSdk.getLocalFileManager().clearNewLocalFiles();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	private AbstractConnectDeviceBrowserFragment getCurrentFragment()
	{
		return findOrCreateFilesFragment();
	}

	

	private ConnectDeviceBrowserFilesFragment findOrCreateFilesFragment()
	{
		// Returns the fragment registered under FRAG_TAG. If none is registered, it returns a new
		// instance that is not added to the FragmentManager here.
		ConnectDeviceBrowserFilesFragment retval = (ConnectDeviceBrowserFilesFragment) mFragmentManager.findFragmentByTag(ConnectDeviceBrowserFilesFragment.FRAG_TAG);
		if (retval == null)
		{
			retval = ConnectDeviceBrowserFilesFragment.newInstance(true, false);
		}
		return retval;
	}

	@Override
	public void onRequestDirectoryChange(final FileEntry directory)
	{
		AbstractConnectDeviceBrowserFragment current = getCurrentFragment();
		// Forwards the request only when the fragment also implements the browsing listener.
		// Otherwise the call does nothing.
		if (current instanceof AbstractFileSystemBrowsingFragment.FileBrowsingListener)
		{
			((AbstractFileSystemBrowsingFragment.FileBrowsingListener) current).onRequestDirectoryChange(directory);
		}
	}

	@Override
	public void onRequestAccessFile(final FileEntry file)
	{
		AbstractConnectDeviceBrowserFragment current = getCurrentFragment();
		if (current instanceof AbstractFileSystemBrowsingFragment.FileBrowsingListener)
		{
			((AbstractFileSystemBrowsingFragment.FileBrowsingListener) current).onRequestAccessFile(file);
		}
	}

	/**
	 * The check runs now, but the count is read when the runnable fires one second later. If
	 * onPause clears the files in between, the notification uses whatever count the manager
	 * reports at that moment.
	 */
	public void updateNotificationForItems()
	{
		if (mWearableSdk.getLocalFileManager().hasNewLocalFiles())
		{
			final Runnable showNotification = new Runnable()
			{
				@Override
				public void run()
				{
					// The new notification is stored in currentNotification, replacing any earlier
					// one.
					currentNotification = ConnectNotificationFactory.createNewDownloads(ConnectSelectFilesActivity.this,
							mWearableSdk.getLocalFileManager().numberOfNewLocalFiles(), null);
					currentNotification.show(false, 3000, true);
				}
			};
			mHandler.postDelayed(showNotification, 1000);
		}
	}
	
	/**
	 * Shows a label and its icon both in the closed spinner and in the drop-down, because getView
	 * and getDropDownView share getCustomView.
	 */
	public class MySpinnerAdapter extends ArrayAdapter<String> {
	     String[] mItems;
	     int[] mIcons;

	     public MySpinnerAdapter(Context ctx, int txtViewResourceId, String[] items, int[] icons) {
	          super(ctx, txtViewResourceId, items);

	          this.mItems = items;
	          this.mIcons = icons;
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
	          // A new row is inflated on every call, and convertView is never reused. The position
	          // must lie within both arrays, or the lookups below throw an index error.
	          View mySpinner = getLayoutInflater().inflate(R.layout.wfd_select_gallery_spinner_item, parent, false);

	          TextView main_text = (TextView) mySpinner
	                    .findViewById(R.id.itemName);
	          main_text.setText(mItems[position]);

	          ImageView left_icon = (ImageView) mySpinner
	                    .findViewById(R.id.itemIcon);
	          left_icon.setImageResource(mIcons[position]);

	          return mySpinner;
	     }

}
}
