/*
 * Shows a one-page introduction to the backup feature: a pager whose single page plays a looping
 * video from the app's raw resources, with buttons that record the feature as seen and close the
 * screen. onCreate builds the pager, the page indicator and the buttons. The adapter stores the
 * page's VideoView in mVideoView when it builds page 0, so onResume can restart playback after a
 * pause. Both the skip and finish buttons leave through launchApp. While resumed, the activity
 * registers itself as a device-list handler after 500 ms and unregisters 2000 ms after pausing,
 * but its deviceListChanged callback does nothing.
 */
package com.valtalix.connect.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.VideoView;

import com.valtalix.connect.AbstractConnectActivity;
import com.valtalix.connect.R;
import com.lorberia.sdk.IDeviceNotificationHandler;
import com.lorberia.sdk.data.SmartDeviceList;
import com.lorberia.sdk.impl.WearableSDK;

public class ConnectNewFeatureBackupActivity extends AbstractConnectActivity
    implements IDeviceNotificationHandler {
  /**
   * Only the delayed unregister from onPause is posted on this handler, so clearing it in onResume
   * cancels just that pending removal.
   */
  private final Handler mHandler = new Handler();
  private NewFeaturesViewPagerAdapter mViewPagerAdapter = null;
  private ViewGroup mPageIndicatorContainer = null;
  /**
   * Set by the adapter when page 0 is built and null until then, which is why onResume checks it
   * before use.
   */
  private VideoView mVideoView = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.wfd_new_feature_backup_activity);

    LayoutInflater inflater = getLayoutInflater();
    ViewPager viewPager = (ViewPager) findViewById(R.id.newFeature_viewPager);
    mViewPagerAdapter = new NewFeaturesViewPagerAdapter(inflater);

    viewPager.setAdapter(mViewPagerAdapter);
    mPageIndicatorContainer = (ViewGroup) findViewById(R.id.newFeature_viewPager_pageIndicatorContainer);
    final TextView skip = (TextView)findViewById(R.id.skip_button);
    final TextView finish = (TextView)findViewById(R.id.finish_button);
    final View next = findViewById(R.id.next_feature);

    // The adapter holds one layout, so this branch is always taken. The indicator is hidden but
    // keeps its space (INVISIBLE), only the finish button shows, and the red mark is cleared as
    // soon as the screen opens.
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
            // Skip does not clear the red mark itself; only the finish handler does that before
            // leaving.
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


    // One indicator view is attached per page, so child index i in the container matches page
    // index i in onPageSelected.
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
              // Marks only the dot of the chosen page as selected and clears all the others.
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

    // Page 0 is shown first, so its dot is selected directly here. This needs at least one page,
    // or getChildAt(0) returns no view.
    mPageIndicatorContainer.getChildAt(0).setSelected(true);
  }


  private void launchApp() {
    PackageInfo pInfo;
    // Stays 0 if the package lookup fails, so 0 is what gets recorded in that case.
    int version = 0;
    try {
      pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      version = pInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    ConnectUIFactory.setNewFeatureShown(version);

    // When the SDK reports no current device, ConnectUIFactory.restart() is called before this
    // screen closes. When a device is present, finishing is the only step.
    if(WearableSDK.getInstance().getCurrentDevice() == null)
      ConnectUIFactory.restart();

    finish();
    // Called right after finish() so the slide pair replaces the default exit animation.
    overridePendingTransition(R.anim.right_slide_in_left, R.anim.right_slide_out_left);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Cancels a removeDeviceListHandler still pending from an onPause less than 2000 ms ago, so a
    // quick pause and resume keeps the registration.
    mHandler.removeCallbacksAndMessages(null);
    // The registration goes on a separate Handler, so clearing mHandler on a later resume does not
    // cancel it.
    Handler h = new Handler();
    h.postDelayed(
        new Runnable() {

          @Override
          public void run() {
            mWearableSdk.getConnectivityProxy().addDeviceListHandler(ConnectNewFeatureBackupActivity.this);
          }
        },
        500);
    // Null means the adapter has not built page 0 yet. Otherwise the video is reloaded and started
    // again, and it loops once prepared.
    if(mVideoView != null) {
      mVideoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.backup_video));
      mVideoView.requestFocus();
      mVideoView.start();
      mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
          mp.setLooping(true);
        }
      });
    }
  }

  @Override
  protected void onPause() {
    // Unregistering waits 2000 ms. If onResume runs first, it clears this callback and the handler
    // stays registered.
    mHandler.postDelayed(
        new Runnable() {

          @Override
          public void run() {
            mWearableSdk.getConnectivityProxy().removeDeviceListHandler(ConnectNewFeatureBackupActivity.this);
          }
        },
        2000);
    super.onPause();
  }

  /**
   * Device-list updates are received while registered but ignored.
   */
  @Override
  public void deviceListChanged(SmartDeviceList smartDeviceList) {}

  private class NewFeaturesViewPagerAdapter extends PagerAdapter {
    /**
     * One layout, so getCount() returns 1 and the pager has a single page.
     */
    private int[] mNewFeaturesScreensWFD = 
        new int[] {R.layout.new_feature_backup};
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
      // Inflated with attachToRoot false and then added to the container below. The view itself is
      // returned as the page key, which isViewFromObject matches by identity.
      View retval = mLayoutInflater.inflate(mNewFeaturesScreensWFD[position], container, false);
      if (position == 0) {
        // First page: looping tutorial video
        mVideoView = (VideoView)retval.findViewById(R.id.backup_video);
        mVideoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.backup_video));
        mVideoView.requestFocus();
        mVideoView.start();
        // Looping is set once the player is prepared, so the video repeats after its first play.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
          @Override
          public void onPrepared(MediaPlayer mp) {
            mp.setLooping(true);
          }
        });
        Typeface typeface = ConnectUIFactory.getRegularTypeface();
        TextView bkp_text = (TextView)retval.findViewById(R.id.bkp_text);
        bkp_text.setTypeface(typeface);
        TextView bkp_desc1 = (TextView)retval.findViewById(R.id.bkp_desc1);
        bkp_desc1.setTypeface(typeface);
        TextView bkp_desc2 = (TextView)retval.findViewById(R.id.bkp_desc2);
        bkp_desc2.setTypeface(typeface);
      }
      container.addView(retval);
      return retval;
    }

    /**
     * Removes the page view that instantiateItem added; the cast assumes the container is the
     * ViewPager.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
      ((ViewPager) container).removeView((View) view);
    }
  }
}
