/*
 * Shows the slideshow transition and timing choices as a grid with one header per setting group,
 * and saves a choice the moment its cell is tapped. onCreate builds a custom action bar, wires the
 * done button and the grid, and passes taps to the inner adapter. The adapter flattens the groups
 * from SlideShowSettings into one position range. selectItem writes the choice through the owning
 * group and refreshes the grid, so leaving by back, the action bar button or done needs no
 * separate save step.
 */
package com.valtalix.connect.ui.devicebrowser.photos.slideshow;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtalix.connect.AbstractConnectActivity;
import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

public class ConnectPhotosSlideshowSettingsActivity extends AbstractConnectActivity {

	private SlideShowSettingsAdapter adapter;
	private StickyGridHeadersGridView preferenceList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wfd_photos_slideshow_settings_activity);
		
		// Actionbar customization
		LayoutInflater inflater = getLayoutInflater();
		// Inflated without a parent because the action bar adopts it through setCustomView below.
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.wfd_actionbar_left_right_title_custom_view, null);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(v);
		actionBar.setBackgroundDrawable( new ColorDrawable(getResources().getColor(R.color.wfd_actionbar_background)));
        // setElevation exists only from API 21, hence the version check; zero elevation removes
        // the bar's shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	actionBar.setElevation(0);
        }
        
        // The back button doubles as the screen title: it carries the settings title text on a
        // transparent background and behaves like the system back key.
        Button actionBarBackBtn = (Button)v.findViewById(R.id.btn_action_bar_back);
		actionBarBackBtn.setTypeface(ConnectUIFactory.getRegularTypeface());
		actionBarBackBtn.setText(R.string.slideshow_settings_title);
		actionBarBackBtn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) { onBackPressed(); }
		});
		actionBarBackBtn.setBackground(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		
		TextView actionBarTitle = (TextView)v.findViewById(R.id.txt_action_bar_right_title);
		actionBarTitle.setTypeface(ConnectUIFactory.getRegularTypeface());
		actionBarTitle.setText(R.string.emptyContentDescription);
		
		// Done only closes the screen, because each choice is already stored when its cell is
		// tapped.
		Button doneBtn = (Button)findViewById(R.id.btn_slideshow_settings_done);
		doneBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		preferenceList = (StickyGridHeadersGridView)findViewById(R.id.grid_photos_slideshow_settings);
		// Headers scroll away with their rows instead of pinning to the top.
		preferenceList.setAreHeadersSticky(false);
		adapter = new SlideShowSettingsAdapter(this);
		preferenceList.setAdapter(adapter);
		// Grid positions run flat across all groups, and the adapter maps each one back to a group
		// and an entry.
		preferenceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.selectItem(position);
			}
		});
		
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Only the home item is consumed; any other item returns false without reaching the
    	// superclass.
    	boolean handled = false;
        if (item.getItemId()==android.R.id.home) { //app logo onclick - equivalent to back button
            finish();
            handled = true;
        }
        return handled;
    }
	
    /**
     * Adapts the setting groups to the sticky-header grid. getNumHeaders and getCountForHeader
     * describe the groups, while getCount, getItem and getView work on one flat index that runs
     * through every group in array order.
     */
    public class SlideShowSettingsAdapter extends BaseAdapter implements StickyGridHeadersBaseAdapter {
    
    	private LayoutInflater inflater;
    	private SlideShowSettings.SlideShowSettingType[] settingTypes;
    	
    	public SlideShowSettingsAdapter(Context ctx) {
    		inflater = LayoutInflater.from(ctx);
    		// The groups come from static caches in SlideShowSettings, so selection flags changed
    		// here stay in effect for later instances of this screen in the same process.
    		settingTypes = SlideShowSettings.getSlideShowSettings(ctx);
    	}
    	
		@Override
		public int getCount() {
			// Total of all group sizes; with five transitions and five durations this is 10.
			int count = 0;
			for (SlideShowSettings.SlideShowSettingType type : settingTypes) {
				count += type.getSettings().size();
			}
			return count;
		}

		@Override
		public SlideShowSettings.SlideShowSetting getItem(int position) {
			// Walks the groups, adding each skipped group's size to sum, until the remaining
			// offset fits. With two groups of five, position 7 skips the first group (sum becomes
			// 5) and returns entry 2 of the second. A position at or beyond getCount returns null.
			SlideShowSettings.SlideShowSetting retval = null;
			int sum = 0;
			for (SlideShowSettings.SlideShowSettingType type : settingTypes) {
				if (type.getSettings().size() > position - sum) {
					retval = type.getSettings().get(position - sum);
					break;
				} else {
					sum += type.getSettings().size();
				}
			}
			return retval;
		}
		
		/**
		 * Uses the same walk as getItem, then lets the owning group store the choice and reset the
		 * flags within that group only; notifyDataSetChanged redraws the check marks.
		 */
		public void selectItem(int position) {
			int sum = 0;
			for (SlideShowSettings.SlideShowSettingType type : settingTypes) {
				if (type.getSettings().size() > position - sum) {
					type.setSelectedSetting(inflater.getContext(), type.getSettings().get(position - sum));
					break;
				} else {
					sum += type.getSettings().size();
				}
			}
			notifyDataSetChanged();
		}
		
		/**
		 * The id is the setting's string resource id, not its position.
		 */
		@Override
		public long getItemId(int position) { return getItem(position).getId(); }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Cells are recycled: a view is inflated and its children cached in a ViewHolder tag
			// only when none is passed in, and later calls reuse that tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.wfd_photos_slideshow_settings_list_cell, parent, false);
				holder = new ViewHolder();
				holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.photos_slideshow_settings_layout);
				holder.settingName = (TextView) convertView.findViewById(R.id.txt_photos_slideshow_settings_name);
				holder.settingCheckBox = (ImageView) convertView.findViewById(R.id.check_photos_slideshow_settings_checkbox);
				holder.settingName.setTypeface(ConnectUIFactory.getRegularTypeface());
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			SlideShowSettings.SlideShowSetting setting = getItem(position);
			holder.settingName.setText(setting.getName());
			// INVISIBLE rather than GONE keeps the check mark's space, so the cell has the same
			// layout whether or not it is selected.
			if (setting.isSelected()) {
				holder.rootLayout.setBackgroundColor(getResources().getColor(R.color.wfd_setting_background_checked));
				holder.settingCheckBox.setVisibility(View.VISIBLE);
			} else {
				holder.rootLayout.setBackgroundColor(getResources().getColor(R.color.wfd_setting_background));
				holder.settingCheckBox.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
		
		@Override
		public int getCountForHeader(int headerPosition) {
			// headerPosition indexes settingTypes directly; these counts add up to getCount, so
			// headers line up with the flat positions.
			return settingTypes[headerPosition].getSettings().size();
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			HeaderHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.wfd_photos_slideshow_settings_header_view, parent, false);
				holder = new HeaderHolder();
				holder.headerTitle = (TextView) convertView.findViewById(R.id.txt_photos_slideshow_settings_header_title);
				convertView.setTag(holder);
			} else {
				holder = (HeaderHolder) convertView.getTag();
			}
			// The header position is the group index, so the title is that group's name.
			holder.headerTitle.setText(settingTypes[position].getName());
			return convertView;
		}
		
		@Override
		public int getNumHeaders() { return settingTypes.length; }
		
		class HeaderHolder {
			TextView headerTitle;
		}
		
		class ViewHolder {
			RelativeLayout rootLayout;
			TextView settingName;
			ImageView settingCheckBox;
		}
		
	}
	
}
