/*
 * Shows a four-page swipeable walkthrough with a row of page dots that follow the selected page;
 * tapping the last page's get-started button finishes the activity. While resumed, it registers
 * for device-list updates on the SDK's connectivity proxy after a short delay, and it unregisters
 * a while after pausing. When data sharing is on, it tags the screen in analytics. Destroying the
 * activity marks first launch as complete.
 */
package com.valtalix.connect.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.localytics.android.Localytics;
import com.valtalix.connect.AbstractConnectActivity;
import com.valtalix.connect.R;
import com.valtalix.connect.localytics.LocalyticsConstants;
import com.lorberia.sdk.IDeviceNotificationHandler;
import com.lorberia.sdk.data.SmartDeviceList;

public class ConnectFirstRunActivity extends AbstractConnectActivity implements IDeviceNotificationHandler{
	
	/**
	 * Carries only the delayed unregister posted in onPause, which onResume clears.
	 */
	private final Handler mHandler = new Handler();
	public static final String LOG_TAG = ConnectFirstRunActivity.class.getName();
	
	private Typeface mTypeFace;
    private ViewPager mViewPager = null;
    private FirstRunViewPagerAdapter mViewPagerAdapter = null;
    private ViewGroup mPageIndicatorContainer = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wfd_first_run_activity);
		
		mTypeFace = ConnectUIFactory.getRegularTypeface();
        LayoutInflater inflater = getLayoutInflater();
        
        mViewPager = (ViewPager)findViewById(R.id.firstRun_viewPager);
        mViewPagerAdapter = new FirstRunViewPagerAdapter(inflater); 
        mViewPager.setAdapter(mViewPagerAdapter);
        
        mPageIndicatorContainer = (ViewGroup)findViewById(R.id.firstRun_viewPager_pageIndicatorContainer);
        // One indicator view is inflated per page, so the container's children line up with pager
        // positions 0 to 3.
        for (int i=0; i<mViewPagerAdapter.getCount(); i++)
        {
                inflater.inflate(R.layout.wfd_first_run_page_indicator_view, mPageIndicatorContainer, true);
        }
        
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                        for (int i=0; i<mViewPagerAdapter.getCount(); i++)
                        {
                                // Exactly one dot is selected: the one whose index equals the new
                                // position.
                                mPageIndicatorContainer.getChildAt(i).setSelected(i == position);
                        }
                }
               
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }
               
                @Override
                public void onPageScrollStateChanged(int scrollState) {
                }
        });
        
        // The pager starts on page 0 without firing onPageSelected, so the first dot is selected
        // by hand.
        mPageIndicatorContainer.getChildAt(0).setSelected(true);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Set whenever the activity is destroyed, not only when the get-started button finishes
		// it.
		ConnectUIFactory.setFirstLaunchComplete();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Cancels an unregister still pending from a recent onPause; for example, pausing and
		// resuming within 2000 ms keeps the handler registered.
		mHandler.removeCallbacksAndMessages(null);
		
		// Registration is posted on a separate handler 500 ms later, so the
		// removeCallbacksAndMessages call above never cancels it.
		Handler layoutHandler = new Handler();
		layoutHandler.postDelayed(new Runnable () {
			public void run() {
				mWearableSdk
					.getConnectivityProxy()
					.addDeviceListHandler(ConnectFirstRunActivity.this);
			}
		}, 500);
		if(LocalyticsConstants.isDataSharingOn){
			Localytics.openSession();
			Localytics.tagScreen("Walkthrough");
			Localytics.upload();
		}
	}
	
	@Override
	protected void onPause() {
		// Unregistering waits 2000 ms, so a quick return to onResume can cancel it.
		mHandler.postDelayed(new Runnable () {
			public void run() {
				mWearableSdk
					.getConnectivityProxy()
					.removeDeviceListHandler(ConnectFirstRunActivity.this); 
			}
		}, 2000); 
		super.onPause();
	}
	
	private class FirstRunViewPagerAdapter extends PagerAdapter {
		private int[] mFirstRunScreensWFD = {
				R.layout.wfd_first_run_screen_one,
				R.layout.wfd_first_run_screen_two,
				R.layout.wfd_first_run_screen_three,
				R.layout.wfd_first_run_screen_four
		};
		
		private LayoutInflater mLayoutInflater = null;
		
		public FirstRunViewPagerAdapter(LayoutInflater layoutInflater) {
	        mLayoutInflater = layoutInflater;
        }
		
		@Override
		public int getCount() {
			return mFirstRunScreensWFD.length;
		}
	
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are the inflated views themselves, so the key returned by instantiateItem is
			// compared by identity.
			return view == object;
		}
		
		@Override
		public Object instantiateItem(ViewGroup viewContainer, int viewPosition) {

			// attachToRoot is false so the view can be added explicitly below and returned as the
			// page key.
			View pager = mLayoutInflater.inflate(mFirstRunScreensWFD[viewPosition], viewContainer, false);
			TextView textView = (TextView)pager.findViewById(R.id.firstLaunch_text);
			textView.setTypeface(mTypeFace);
			
			// Index 3 is the last of the four layouts and the only page wired with a get-started
			// button; tapping it finishes the activity.
			if(viewPosition == 3){			// is this the last view in the pager?
				LinearLayout getStartedBtn = (LinearLayout)pager.findViewById(R.id.getStartedBtn);
	        	getStartedBtn.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	finish();
		            }
	        	});
			}
	        
			viewContainer.addView(pager);
	        
			return pager; 
		}
		
		@Override
		public void destroyItem(ViewGroup viewContainer, int viewPosition, Object view) {
			((ViewPager)viewContainer).removeView((View)view);
		}
	}

	@Override
	public void deviceListChanged(SmartDeviceList newSmartDeviceList) {
		
	}
}
