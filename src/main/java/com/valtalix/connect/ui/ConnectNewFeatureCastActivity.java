/*
 * Shows a one-page introduction to casting: a pager whose single page plays a one-time fade
 * sequence of images and sets the regular typeface on its texts. Skip and finish buttons record
 * the feature as seen and close the screen. onCreate wires the pager, indicator dots and buttons.
 * The adapter builds the page and starts the animation when ViewPager asks for page 0. Both
 * buttons leave through launchApp. While resumed, the activity registers itself as a device-list
 * handler after 500 ms and unregisters 2000 ms after pausing, and deviceListChanged is left empty.
 */
package com.valtalix.connect.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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

public class ConnectNewFeatureCastActivity extends AbstractConnectActivity
    implements IDeviceNotificationHandler {
  /**
   * Holds only the delayed unregister posted in onPause, so onResume's removeCallbacksAndMessages
   * cancels just that.
   */
  private final Handler mHandler = new Handler();
  private NewFeaturesViewPagerAdapter mViewPagerAdapter = null;
  private ViewGroup mPageIndicatorContainer = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.wfd_new_feature_cast_activity);

    LayoutInflater inflater = getLayoutInflater();
    ViewPager viewPager = (ViewPager) findViewById(R.id.newFeature_viewPager);
    mViewPagerAdapter = new NewFeaturesViewPagerAdapter(inflater);

    viewPager.setAdapter(mViewPagerAdapter);
    mPageIndicatorContainer = (ViewGroup) findViewById(R.id.newFeature_viewPager_pageIndicatorContainer);
    final TextView skip = (TextView)findViewById(R.id.skip_button);
    final TextView finish = (TextView)findViewById(R.id.finish_button);
    final View next = findViewById(R.id.next_feature);

    // The adapter holds one layout, so this branch always runs. The dots become INVISIBLE but keep
    // their space, only finish is shown, and the red mark is cleared on entry.
    if (mViewPagerAdapter.getCount() == 1) {
      ConnectUIFactory.setShowNewRedMark(false);
      mPageIndicatorContainer.setVisibility(View.INVISIBLE);
      skip.setVisibility(View.GONE);
      next.setVisibility(View.GONE);
      finish.setVisibility(View.VISIBLE);
    } else {
      skip.setVisibility(View.VISIBLE);
      next.setVisibility(View.VISIBLE);
      finish.setVisibility(View.GONE);
    }

    skip.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Skip does not clear the red mark; the finish handler clears it before calling
            // launchApp.
            launchApp();
          }
        });

    finish.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            ConnectUIFactory.setShowNewRedMark(false);
            launchApp();
          }
        });


    // One dot is attached per page, so container child i lines up with page i in onPageSelected.
    for (int i = 0; i < mViewPagerAdapter.getCount(); i++) {
      inflater.inflate(R.layout.wfd_first_run_page_indicator_view, mPageIndicatorContainer, true);
    }

    viewPager.setOnPageChangeListener(
        new ViewPager.OnPageChangeListener() {

          @Override
          public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

          @Override
          public void onPageSelected(int position) {
            for (int i = 0; i < mViewPagerAdapter.getCount(); i++) {
              // Only the dot of the selected page is marked selected.
              mPageIndicatorContainer.getChildAt(i).setSelected(i == position);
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
          public void onPageScrollStateChanged(int state) {}
        });

    // The first page's dot is selected directly here. This relies on at least one dot having been
    // inflated above.
    mPageIndicatorContainer.getChildAt(0).setSelected(true);
  }


  private void launchApp() {
    PackageInfo pInfo;
    // Remains 0 when the package lookup throws, and that 0 is then passed to setNewFeatureShown.
    int version = 0;
    try {
      pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      version = pInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    ConnectUIFactory.setNewFeatureShown(version);

    // ConnectUIFactory.restart() is called only when the SDK reports no current device; either way
    // the activity then finishes.
    if(WearableSDK.getInstance().getCurrentDevice() == null)
      ConnectUIFactory.restart();

    finish();
    // Must follow finish() so the slide animations replace the default exit transition.
    overridePendingTransition(R.anim.right_slide_in_left, R.anim.right_slide_out_left);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Drops a removeDeviceListHandler posted by an onPause less than 2000 ms ago, so pausing and
    // resuming quickly keeps the handler registered.
    mHandler.removeCallbacksAndMessages(null);
    // Posting on a fresh Handler keeps this 500 ms registration out of mHandler, so a later
    // onResume cannot cancel it.
    Handler h = new Handler();
    h.postDelayed(
        new Runnable() {

          @Override
          public void run() {
            mWearableSdk.getConnectivityProxy().addDeviceListHandler(ConnectNewFeatureCastActivity.this);
          }
        },
        500);
  }

  @Override
  protected void onPause() {
    // Removal is delayed 2000 ms and is cancelled if onResume runs before it fires.
    mHandler.postDelayed(
        new Runnable() {

          @Override
          public void run() {
            mWearableSdk.getConnectivityProxy().removeDeviceListHandler(ConnectNewFeatureCastActivity.this);
          }
        },
        2000);
    super.onPause();
  }

  /**
   * Updates arrive while registered but are ignored.
   */
  @Override
  public void deviceListChanged(SmartDeviceList smartDeviceList) {}

  private class NewFeaturesViewPagerAdapter extends PagerAdapter {
    /**
     * A single layout, so getCount() is 1.
     */
    private int[] mNewFeaturesScreensWFD = 
        new int[] {R.layout.new_feature_cast};
    private LayoutInflater mLayoutInflater = null;

    public NewFeaturesViewPagerAdapter(LayoutInflater inflater) {
      mLayoutInflater = inflater;
    }

    @Override
    public int getCount() {
      return mNewFeaturesScreensWFD.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // Inflated without attaching, then added to the container below. The view itself is the page
      // key compared by identity in isViewFromObject.
      View retval = mLayoutInflater.inflate(mNewFeaturesScreensWFD[position], container, false);
      if (position == 0) {
        // First page: fade-in sequence showing the cast flow
        View select = retval.findViewById(R.id.cast_select_image);
        // Each animated view starts at alpha 0. Single-value ofFloat animators read their start
        // value from the view when they begin, so each fade-in starts from invisible.
        select.setAlpha(0);
        ObjectAnimator select_anim = ObjectAnimator.ofFloat(select, "alpha", 1);
        select_anim.setDuration(1000);
        // With playSequentially, this delay makes the sequence wait 2500 ms, then fade the select
        // image in from 2500 to 3500 ms and out again from 3500 to 4500 ms.
        select_anim.setStartDelay(2500);
        ObjectAnimator select_anim2 = ObjectAnimator.ofFloat(select, "alpha", 0);
        select_anim2.setDuration(1000);
        View big_image = retval.findViewById(R.id.big_photo_view);
        big_image.setAlpha(0);
        ObjectAnimator big_image_anim = ObjectAnimator.ofFloat(big_image, "alpha", 1);
        big_image_anim.setDuration(1000);
        ImageView select_tv = (ImageView)retval.findViewById(R.id.cast_to_tv_selected_icon);
        select_tv.setAlpha(0.0F);
        ObjectAnimator select_tv_anim = ObjectAnimator.ofFloat(select_tv, "alpha", 1);
        select_tv_anim.setDuration(1000);
        // Starts after the big image's fade-in ends at 5500 ms. It waits 2000 ms more, fades in
        // from 7500 to 8500 ms and out from 8500 to 9500 ms.
        select_tv_anim.setStartDelay(2000);
        ObjectAnimator select_tv_anim2 = ObjectAnimator.ofFloat(select_tv, "alpha", 0);
        select_tv_anim2.setDuration(1000);
        View castV = retval.findViewById(R.id.cast_view);
        castV.setAlpha(0);
        ObjectAnimator castV_anim = ObjectAnimator.ofFloat(castV, "alpha", 1);
        castV_anim.setDuration(1000);
        View select_tv_br = retval.findViewById(R.id.cast_option_selected);
        select_tv_br.setAlpha(0);
        ObjectAnimator select_tv_br_anim = ObjectAnimator.ofFloat(select_tv_br, "alpha", 1);
        select_tv_br_anim.setDuration(1000);
        ObjectAnimator select_tv_br_anim2 = ObjectAnimator.ofFloat(select_tv_br, "alpha", 0);
        select_tv_br_anim2.setDuration(1000);
        View castS = retval.findViewById(R.id.cast_screen2);
        castS.setAlpha(0);
        ObjectAnimator castS_anim = ObjectAnimator.ofFloat(castS, "alpha", 1);
        castS_anim.setDuration(1000);
        ImageView mob_wifi = (ImageView)retval.findViewById(R.id.mob_wifi);
        mob_wifi.setAlpha(0.0F);
        // mob_wifi is already at alpha 0, so this 1000 ms animator changes nothing visible and
        // acts as a pause before mob_wifi_anim2 fades it in.
        ObjectAnimator mob_wifi_anim = ObjectAnimator.ofFloat(mob_wifi, "alpha", 0);
        mob_wifi_anim.setDuration(1000);
        ObjectAnimator mob_wifi_anim2 = ObjectAnimator.ofFloat(mob_wifi, "alpha", 1);
        mob_wifi_anim2.setDuration(1000);
        ImageView tv_wifi = (ImageView)retval.findViewById(R.id.tv_wifi);
        tv_wifi.setAlpha(0.0F);
        ObjectAnimator tv_wifi_anim = ObjectAnimator.ofFloat(tv_wifi, "alpha", 1);
        tv_wifi_anim.setDuration(1000);
        View tv_video = retval.findViewById(R.id.tv_video);
        tv_video.setAlpha(0);
        ObjectAnimator tv_video_anim = ObjectAnimator.ofFloat(tv_video, "alpha", 1);
        // The last step is only 100 ms, so the TV video appears almost at once at the end of the
        // sequence.
        tv_video_anim.setDuration(100);
        AnimatorSet animSet = new AnimatorSet( );
        // Runs each animator after the previous one ends, once with no repeat. The timeline is
        // castV 9500–10500 ms, the option highlight in and out until 12500, castS until 13500, a
        // pause until 14500, mob_wifi until 15500, tv_wifi until 16500 and tv_video by 16600 ms.
        animSet.playSequentially(select_anim, select_anim2, big_image_anim, 
            select_tv_anim, select_tv_anim2, castV_anim, select_tv_br_anim, select_tv_br_anim2, 
            castS_anim, mob_wifi_anim, mob_wifi_anim2, tv_wifi_anim, tv_video_anim);
        animSet.start();
        // The four text views on this page get the shared regular typeface from ConnectUIFactory.
        Typeface typeFace = ConnectUIFactory.getRegularTypeface();
        TextView txt2 = (TextView)retval.findViewById(R.id.cast_text2);
        txt2.setTypeface(typeFace);
        TextView txt7 = (TextView)retval.findViewById(R.id.cast_desc2);
        txt7.setTypeface(typeFace);
        TextView txt1 = (TextView)retval.findViewById(R.id.cast_text1);
        txt1.setTypeface(typeFace);
        TextView txt6 = (TextView)retval.findViewById(R.id.cast_desc1);
        txt6.setTypeface(typeFace);
      }
      container.addView(retval);
      return retval;
    }

    /**
     * Removes the view added in instantiateItem; the container is cast to ViewPager.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
      ((ViewPager) container).removeView((View) view);
    }
  }
}
