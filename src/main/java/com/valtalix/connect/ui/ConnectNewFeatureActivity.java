/*
 * Shows a paged introduction of new features, then records that it was shown and closes. onCreate
 * builds a ViewPager backed by the inner adapter, adds one page indicator per page and picks which
 * of the skip, next and finish controls are visible. Skip and finish both end in launchApp, which
 * stores the app's version code through ConnectUIFactory and finishes the activity. onResume and
 * onPause register and unregister the activity as a device list handler after delays, and share
 * mHandler so that a quick resume can cancel a pending unregistration.
 */
package com.valtalix.connect.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtalix.connect.AbstractConnectActivity;
import com.valtalix.connect.R;
import com.lorberia.sdk.IDeviceNotificationHandler;
import com.lorberia.sdk.data.SmartDeviceList;
import com.lorberia.sdk.impl.WearableSDK;

public class ConnectNewFeatureActivity extends AbstractConnectActivity implements
		IDeviceNotificationHandler {
	
	/**
	 * Carries only the delayed unregistration posted in onPause, so that onResume can cancel it
	 * with removeCallbacksAndMessages.
	 */
	private final Handler mHandler = new Handler();
	private NewFeaturesViewPagerAdapter mViewPagerAdapter = null;
	/**
	 * Holds one inflated indicator child per adapter page, in the same order as the pages.
	 */
	private ViewGroup mPageIndicatorContainer = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// set content view
		setContentView(R.layout.wfd_new_feature_activity);

		// read inflater
		LayoutInflater inflater = this.getLayoutInflater();

		// find view pager
		ViewPager viewPager = (ViewPager) this
				.findViewById(R.id.newFeature_viewPager);
		mViewPagerAdapter = new NewFeaturesViewPagerAdapter(inflater);

		// set view pager adapter
		viewPager.setAdapter(mViewPagerAdapter);

		// find page indicator container
		mPageIndicatorContainer = (ViewGroup) this
				.findViewById(R.id.newFeature_viewPager_pageIndicatorContainer);

		TextView skip = (TextView) findViewById(R.id.skip_button);
		TextView finish = (TextView) findViewById(R.id.finish_button);
		View next = findViewById(R.id.next_feature);
		
		// The adapter's array holds one layout, so this branch is the one taken. With a single
		// page there is nothing to swipe to, so only finish is shown and the red mark is cleared
		// at once.
		if (mViewPagerAdapter.getCount() == 1) {
			ConnectUIFactory.setShowNewRedMark(false);
			mPageIndicatorContainer.setVisibility(View.INVISIBLE);
			skip.setVisibility(View.GONE);
			next.setVisibility(View.GONE);
			finish.setVisibility(View.VISIBLE);
		} else {
			// set skip or finish based on screen count
			skip.setVisibility(View.VISIBLE);
			next.setVisibility(View.VISIBLE);
			finish.setVisibility(View.GONE);
		}


		// Skip leaves the red mark as it is; only finish clears it before launching.
		skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchApp();				
			}
		});

		finish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConnectUIFactory.setShowNewRedMark(false);
				launchApp();
			}

		});

		// add page indicators based on view pager count
		for (int i = 0; i < mViewPagerAdapter.getCount(); i++) {
			inflater.inflate(R.layout.wfd_first_run_page_indicator_view,
					mPageIndicatorContainer, true);
		}

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Marks only the indicator whose index equals the selected position as selected.
				for (int i = 0; i < mViewPagerAdapter.getCount(); i++) {
					mPageIndicatorContainer.getChildAt(i).setSelected(
							i == position);
					if (i == mViewPagerAdapter.getCount() - 1) {
						skip.setVisibility(View.GONE);
						next.setVisibility(View.GONE);
						finish.setVisibility(View.VISIBLE);
					} else {
						skip.setVisibility(View.VISIBLE);
						next.setVisibility(View.VISIBLE);
						finish.setVisibility(View.GONE);
					}
				}

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

		});

		// For the first page the current item must be manually set
		mPageIndicatorContainer.getChildAt(0).setSelected(true);

	}

	/**
	 * Records the current version code so the feature screen counts as shown. It restarts the UI
	 * through ConnectUIFactory when the SDK reports no current device, then closes with a slide
	 * transition. If the package lookup fails, the stored version is 0.
	 */
	private void launchApp() {
		
		int version = 0;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		ConnectUIFactory.setNewFeatureShown(version);
		
		if(WearableSDK.getInstance().getCurrentDevice()==null){
			ConnectUIFactory.restart();
		}
		this.finish();
		overridePendingTransition(R.anim.right_slide_in_left, R.anim.right_slide_out_left);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cancels an unregistration still pending from onPause. Without this, a pause followed by
		// a resume within 2 seconds would remove the handler after it had been added again.
		mHandler.removeCallbacksAndMessages(null);
		Handler handler = new Handler();
		// Registration waits 500 ms and is posted on a separate Handler, so the
		// removeCallbacksAndMessages call above never cancels it.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mWearableSdk.getConnectivityProxy().addDeviceListHandler(ConnectNewFeatureActivity.this);
			}
		}, 500);

	}

	@Override
	protected void onPause() {
		// Unregistration is delayed 2000 ms so that a resume inside that window can cancel it,
		// which keeps the handler registered across short pauses.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mWearableSdk.getConnectivityProxy().removeDeviceListHandler(ConnectNewFeatureActivity.this);
			}
		}, 2000);

		super.onPause();
	}

	@Override
	public void deviceListChanged(SmartDeviceList smartDeviceList) {

	}

	private class NewFeaturesViewPagerAdapter extends PagerAdapter {

		/**
		 * Holds one layout per page. getCount and instantiateItem both index this array, so adding
		 * a layout adds a page and, through onCreate, an indicator.
		 */
		private int[] mNewFeaturesScreensWFD = {
				R.layout.new_feature_cast
		};
		private LayoutInflater mLayoutInflater = null;


		public NewFeaturesViewPagerAdapter(LayoutInflater layoutInflater) {
			super();
			mLayoutInflater = layoutInflater;

		}

		@Override
		public int getCount() {

			return mNewFeaturesScreensWFD.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key object, so an identity
			// comparison is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View retval;
			retval = mLayoutInflater.inflate(
					mNewFeaturesScreensWFD[position], container, false);
			
			// Only the first page runs the cast demonstration. Each view is set to alpha 0 first,
			// and each single-value ofFloat animates from the current alpha, so every piece stays
			// hidden until its step runs.
			if(position == 0 ){
				View selected = retval.findViewById(R.id.cast_select_image);
				selected.setAlpha(0);
				ObjectAnimator selected_view_anim = ObjectAnimator.ofFloat(selected, "alpha",
				        1f);
				selected_view_anim.setDuration(1000);
				selected_view_anim.setStartDelay(2500);
				ObjectAnimator selected_view_anim1 = ObjectAnimator.ofFloat(selected, "alpha",
				        0f);
				selected_view_anim1.setDuration(1000);
				View big_photo_view = retval.findViewById(R.id.big_photo_view);
				big_photo_view.setAlpha(0);
				ObjectAnimator big_photo_view_anim = ObjectAnimator.ofFloat(big_photo_view, "alpha",
				        1f);
				big_photo_view_anim.setDuration(1000);
				ImageView cast_selected = (ImageView)retval.findViewById(R.id.cast_to_tv_selected_icon);
				cast_selected.setAlpha(0);
				ObjectAnimator cast_selected_anim = ObjectAnimator.ofFloat(cast_selected, "alpha",
				        1f);
				cast_selected_anim.setStartDelay(2000);
				cast_selected_anim.setDuration(1000);
				ObjectAnimator cast_selected_anim1 = ObjectAnimator.ofFloat(cast_selected, "alpha",
				        0f);
				cast_selected_anim1.setDuration(1000);
				View cast_view = retval.findViewById(R.id.cast_view);
				cast_view.setAlpha(0);
				ObjectAnimator cast_view_anim = ObjectAnimator.ofFloat(cast_view, "alpha",
				        1f);
				cast_view_anim.setDuration(1000);
				View cast_option_selected = retval.findViewById(R.id.cast_option_selected);
				cast_option_selected.setAlpha(0);
				ObjectAnimator cast_option_selected_anim = ObjectAnimator.ofFloat(cast_option_selected, "alpha",
				        1f);
				cast_option_selected_anim.setDuration(1000);
				ObjectAnimator cast_option_selected_anim1 = ObjectAnimator.ofFloat(cast_option_selected, "alpha",
				        0f);
				cast_option_selected_anim1.setDuration(1000);
				View cast_screen2 = retval.findViewById(R.id.cast_screen2);
				cast_screen2.setAlpha(0);
				ObjectAnimator cast_screen2_anim = ObjectAnimator.ofFloat(cast_screen2, "alpha",
				        1f);
				cast_screen2_anim.setDuration(1000);
				final ImageView mob_wifi = (ImageView)retval.findViewById(R.id.mob_wifi);
				mob_wifi.setAlpha(0);
				ObjectAnimator mob_wifi_anim = ObjectAnimator.ofFloat(mob_wifi, "alpha",
				        0f);
				mob_wifi_anim.setDuration(1000);
				ObjectAnimator mob_wifi_anim1 = ObjectAnimator.ofFloat(mob_wifi, "alpha",
				        1f);
				mob_wifi_anim1.setDuration(1000);
				ImageView tv_wifi = (ImageView)retval.findViewById(R.id.tv_wifi);
				tv_wifi.setAlpha(0);
				ObjectAnimator tv_wifi_anim = ObjectAnimator.ofFloat(tv_wifi, "alpha",
				        1f);
				tv_wifi_anim.setDuration(1000);	
				View tv_video = retval.findViewById(R.id.tv_video);
				tv_video.setAlpha(0);
				ObjectAnimator tv_video_anim = ObjectAnimator.ofFloat(tv_video, "alpha",
				        1f);
				tv_video_anim.setDuration(100);	
				AnimatorSet animatorSet = new AnimatorSet();
				// playSequentially starts each animator after the previous one ends and honours
				// each start delay. The steps are 2500+1000, 1000, 1000, 2000+1000, eight steps of
				// 1000 and a final 100, about 16600 ms in all. The mob_wifi_anim step goes from 0
				// to 0, so it acts as a one-second pause before the Wi-Fi icon fades in.
				animatorSet.playSequentially(selected_view_anim, selected_view_anim1,big_photo_view_anim,cast_selected_anim,cast_selected_anim1,cast_view_anim,cast_option_selected_anim,cast_option_selected_anim1,cast_screen2_anim,mob_wifi_anim,mob_wifi_anim1,tv_wifi_anim,tv_video_anim);
				animatorSet.start();
				// Applies the same regular typeface to the first page's two headline texts and two
				// description texts.
				Typeface typeFace = ConnectUIFactory.getRegularTypeface();
				
				TextView tv;
				tv= (TextView) retval.findViewById(R.id.cast_text2);
				tv.setTypeface(typeFace);
				tv= (TextView) retval.findViewById(R.id.cast_desc2);
				tv.setTypeface(typeFace);
				
				tv= (TextView) retval.findViewById(R.id.cast_text1);
				tv.setTypeface(typeFace);
				tv= (TextView) retval.findViewById(R.id.cast_desc1);
				tv.setTypeface(typeFace);
			}

			container.addView(retval);

			return retval;
		}

		/**
		 * Removes the page view that instantiateItem added; the container is cast to ViewPager for
		 * the call.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			((ViewPager) container).removeView((View) view);

		}

	}

}
