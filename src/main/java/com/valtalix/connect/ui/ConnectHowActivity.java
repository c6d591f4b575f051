/*
 * Runs a paged walkthrough in which each page fades its images in, one after another, when the
 * page is selected, and ends on a page whose button opens the device picker. onCreate reads a
 * stored flag to pick a pager adapter: all five screens, or only the last three once the second
 * screen has been seen. The page-change listener maps each position to the matching animation
 * method. Page 0 is animated by the adapter when it is inflated, and the per-page methods find
 * views through the activity and retitle the shared action bar button. threeAnim's set loops until
 * onDestroy cancels it, and the activity registers as a device-list handler between onResume and
 * onPause.
 */
package com.valtalix.connect.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.localytics.android.Localytics;
import com.valtalix.connect.AbstractConnectActivity;
import com.valtalix.connect.ConnectApplication;
import com.valtalix.connect.R;
import com.valtalix.connect.localytics.LocalyticsConstants;
import com.lorberia.sdk.IDeviceNotificationHandler;
import com.lorberia.sdk.data.SmartDeviceList;

/**
 * Walkthrough activity that shows, as a series of animated pages, how the device connects.
 */
public class ConnectHowActivity extends AbstractConnectActivity implements IDeviceNotificationHandler
{	
	/**
	 * Holds only the delayed handler removal posted by onPause, so onResume can cancel it with
	 * removeCallbacksAndMessages(null).
	 */
	private final Handler mHandler = new Handler();
	private PagerAdapter mViewPagerAdapter = null;
	private ViewGroup mPageIndicatorContainer = null;
    /**
     * Regular typeface fetched once in onCreate and applied to page text by the animation methods
     * and adapters.
     */
    private Typeface mTypeFace;
    private Button mActionBarButton;
    /**
     * Counts threeAnim sets that have started and not yet ended. It is shared by every set
     * threeAnim creates, and it decides whether an ending set restarts itself.
     */
    private int page2anim_started = 0;
    /**
     * True when the three-page adapter is in use. It changes which animation method each pager
     * position triggers.
     */
    private boolean mIsFeatureScreenShown = false;
    /** The most recently started threeAnim set, or null once the activity is destroyed. */
    private AnimatorSet mThreeAnimSet = null;
	    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        

        // The layout must be set before any findViewById call below, or the lookups return
        // nothing.
        setContentView(R.layout.wfd_how_activity);
        mTypeFace = ConnectUIFactory.getRegularTypeface();

        //Hide the navigation bar using sticky immersive mode.
        View decorView = getWindow().getDecorView();
        // In sticky immersive mode the navigation bar stays hidden, and an edge swipe shows it
        // only for a short time.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);

        //Retrieve various resources.
        LayoutInflater inflater = getLayoutInflater();
        ViewPager viewPager = (ViewPager) findViewById(R.id.firstRun_viewPager);
        
        // oneAnim sets this flag, so from the next launch on the walkthrough starts at screen
        // three with three pages instead of five.
        mIsFeatureScreenShown = ConnectUIFactory.isInternetBenefitScreenShown();
        
        if(mIsFeatureScreenShown)
        	mViewPagerAdapter = new HowViewPagerAdapter2(inflater);
        else
        	mViewPagerAdapter = new HowViewPagerAdapter(inflater);       
        	
        viewPager.setAdapter(mViewPagerAdapter);

        //Adds horizontal "..........." indicators indicating which page the user is currently viewing.
        mPageIndicatorContainer = (ViewGroup) findViewById(R.id.firstRun_viewPager_pageIndicatorContainer);

        // Inflates one indicator per page and attaches it to the container, so child i stands for
        // page i and onPageSelected can index children by position.
        for(int i = 0; i < mViewPagerAdapter.getCount(); i ++)
        {
		    inflater.inflate(R.layout.wfd_first_run_page_indicator_view, mPageIndicatorContainer, true);
        }

        //Set the listener to update the view pager's page indicator.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            // Position meanings depend on the adapter. With five pages, 0 to 4 run zeroAnim,
            // oneAnim, twoAnim, threeAnim and fourAnim. With three pages, 0 to 2 run twoAnim,
            // threeAnim and fourAnim, which are the animations for screens three to five.
            @Override
            public void onPageSelected(int position)
            {
                //Command whichever element of the pageIndicatorContainer is represented by "position" to be selected.
                for(int i = 0; i < mViewPagerAdapter.getCount(); i++)
        		{
        			// Selects exactly one indicator and clears the others. For example, with three
        			// pages and position 1, only child 1 is selected.
        			mPageIndicatorContainer.getChildAt(i).setSelected(i == position);
        		}
         	    //Start the animation for the selected page.
        		if(position == 0)
        		{			        
        			// The three-page adapter puts screen three at position 0, so twoAnim, not
        			// zeroAnim, belongs here.
        			if(mIsFeatureScreenShown)
        				twoAnim();
        			else
        				zeroAnim();

        		}
        		 // This position is where page 1 should show.
                  if(position == 1)
                  {
                  	if(mIsFeatureScreenShown)
                  		threeAnim();
                  	else
                  		oneAnim();
                  }
                  // This position is where page 2 should show.
                  if(position == 2)
                  {
                  	if(mIsFeatureScreenShown)
                  		fourAnim();
                  	else
                  		twoAnim();
                  }
                  // This position is where page 3 should show.
                  if(position == 3)
                  {
                  	// Only reachable with the five-page adapter, which is the only one with
                  	// positions 3 and 4.
                  	threeAnim();
                  }
                  // This position is where page 4 should show.
                  if(position == 4)
                  {
                  	fourAnim();
                  }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            
            @Override
            public void onPageScrollStateChanged(int scrollState) {}
        });
        
        //Select the first page indicator.
        mPageIndicatorContainer.getChildAt(0).setSelected(true);
        
        //Retrieve the display metrics.
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
               
        //Set up the action bar with a custom layout.
        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.wfd_actionbar_left_right_title_custom_view, null);
        ActionBar actionBar = getActionBar();
        // Any setup of the actionBar depends on the activity's theme providing an action bar.
        assert actionBar != null;
        {   
        	actionBar.setDisplayShowHomeEnabled(false);
        	actionBar.setDisplayShowTitleEnabled(false);                
        	actionBar.setDisplayShowCustomEnabled(true);
        	
        	// The custom view replaces the hidden home and title areas, so its back button and
        	// right title are the only action bar controls.
        	actionBar.setCustomView(actionBarLayout);
        	
        	actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.wfd_actionbar_background)));
        	
        	//If this is 21 or above, set the action bar's elevation.
        	if(Build.VERSION.SDK_INT >= 21)
        	{
        	    // Zero elevation removes the shadow under the action bar on API 21 and above.
        	    // Older versions skip the call because the method does not exist there.
        	    actionBar.setElevation(0.0f);
        	}            
        }
        // The action bar back button.
        mActionBarButton = (Button) actionBarLayout.findViewById(R.id.btn_action_bar_back);
        mActionBarButton.setTypeface(ConnectUIFactory.getRegularTypeface());
        mActionBarButton.setOnClickListener(new View.OnClickListener()
        {            
            @Override
            public void onClick(View v)
            {
                // Routes the action bar button through the normal back handling, so it acts the
                // same as the system back key.
                ConnectHowActivity.this.onBackPressed();
            }
        });
        //Give the button a transparent background.
        mActionBarButton.setBackground(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
                
        TextView rightText = (TextView) actionBarLayout.findViewById(R.id.txt_action_bar_right_title);
        rightText.setTypeface(ConnectUIFactory.getRegularTypeface());
        // The right title is filled with an empty-description string, so the right side of the bar
        // shows no visible title.
        rightText.setText(R.string.emptyContentDescription);
        // The initial button label matches the first screen. The animation methods switch it to
        // how_it_works on screen three and later.
        mActionBarButton.setText(R.string.benefit_sidelink);

    }
           
    @Override
    public void onDestroy() 
    {
        // The field is cleared before cancelling. Any running set's end listener then sees null
        // and does not restart, even though cancel fires onAnimationEnd.
        AnimatorSet threeAnimSet = mThreeAnimSet;
        mThreeAnimSet = null;
        if (threeAnimSet != null)
            threeAnimSet.cancel();
        super.onDestroy();
    }

    
	 /**
	  * First-screen animation, run when returning to position 0 of the five-page adapter. All four
	  * images are set invisible first, then fade in one after another at 1000 ms each, so the
	  * sequence lasts 4000 ms.
	  */
	 private void zeroAnim()
	  {
			ImageView arrow_right = (ImageView) findViewById(R.id.arrow_right);
	    	arrow_right.setAlpha(0);
	    	ObjectAnimator arrow_right_anim = ObjectAnimator.ofFloat(arrow_right,"alpha",1);
	    	arrow_right_anim.setDuration(1000);
			
	    	ImageView wifi_router = (ImageView) findViewById(R.id.wifi_router);
	    	wifi_router.setAlpha(0);
	    	ObjectAnimator wifi_router_anim = ObjectAnimator.ofFloat(wifi_router,"alpha",1);
	    	wifi_router_anim.setDuration(1000);
			
	    	ImageView arrow_left = (ImageView) findViewById(R.id.arrow_left);
	    	arrow_left.setAlpha(0);
	    	ObjectAnimator arrow_left_anim = ObjectAnimator.ofFloat(arrow_left,"alpha",1);
	    	arrow_left_anim.setDuration(1000);
	    	
			ImageView drive_icon = (ImageView) findViewById(R.id.drive_icon);
			drive_icon.setAlpha(0);
	        ObjectAnimator drive_icon_anim = ObjectAnimator.ofFloat(drive_icon,"alpha",1);
	        drive_icon_anim.setDuration(1000);
	     		
	 		final AnimatorSet animatorSet = new AnimatorSet();
	 		// playSequentially starts each fade only after the previous one ends: the right arrow,
	 		// router, left arrow and drive icon appear at 0, 1000, 2000 and 3000 ms.
	 		animatorSet.playSequentially(arrow_right_anim,wifi_router_anim,arrow_left_anim,drive_icon_anim);
	 		animatorSet.start();
	 		
	 		//Apply custom Typeface to the text on this screen.
	        TextView introText = (TextView) findViewById(R.id.internet_one_text2);
	        introText.setTypeface(mTypeFace);
	        // The action bar back button.
	        mActionBarButton.setText(R.string.benefit_sidelink);
	  }
	 
	  /**
	   * Second-screen animation. Reaching it records that the benefit screen was shown, which
	   * switches later launches to the three-page adapter.
	   */
	  private void oneAnim()
	  {
		  ConnectUIFactory.setInternetBenefitScreenShown(true);
		  ImageView mob_wifi = (ImageView) findViewById(R.id.mob_wifi);    	
    	  mob_wifi.setAlpha(0);
    	  // Animating from alpha 0 to 0 keeps mob_wifi invisible for 1000 ms, delaying its real
    	  // fade-in in the sequence.
    	  ObjectAnimator mob_wifi_anim = ObjectAnimator.ofFloat(mob_wifi,"alpha",0);
    	  mob_wifi_anim.setDuration(1000);
    	  ObjectAnimator mob_wifi_anim1 = ObjectAnimator.ofFloat(mob_wifi,"alpha",1);
    	  mob_wifi_anim1.setDuration(1000);
    	 
       	  ImageView tv_wifi = (ImageView) findViewById(R.id.tv_wifi); 
    	  tv_wifi.setAlpha(0);
    	  ObjectAnimator tv_wifi_anim = ObjectAnimator.ofFloat(tv_wifi,"alpha",1);
    	  tv_wifi_anim.setDuration(1000);

       	  View tv_video = findViewById(R.id.tv_video); 
    	  tv_video.setAlpha(0);
    	  ObjectAnimator tv_video_anim = ObjectAnimator.ofFloat(tv_video,"alpha",1);
    	  // The video view appears in 100 ms, so the whole sequence takes 1000 + 1000 + 1000 + 100
    	  // = 3100 ms.
    	  tv_video_anim.setDuration(100);
    	 
	 	  final AnimatorSet animatorSet = new AnimatorSet();
	 	  animatorSet.playSequentially(mob_wifi_anim,mob_wifi_anim1,tv_wifi_anim,tv_video_anim);
	 	  animatorSet.start();
	 	  
	 	  //Apply custom Typeface to the text on this screen.
		  TextView introText = (TextView) findViewById(R.id.internet_two_text2);
		  introText.setTypeface(mTypeFace);
		  // The action bar back button.
	      mActionBarButton.setText(R.string.benefit_sidelink);
	  }
	  
	  /**
	   * Third-screen animation, used at position 2 with five pages and at position 0 with three.
	   * The phone, arrow and circle fade in one after another over 3000 ms.
	   */
	  private void twoAnim()
	  {		  
		  ImageView mob = (ImageView) findViewById(R.id.internet_three_mob);
    	  mob.setAlpha(0);
    	  ObjectAnimator mob_anim = ObjectAnimator.ofFloat(mob,"alpha",1);
    	  mob_anim.setDuration(1000);
    	  
    	  ImageView arrow_top = (ImageView) findViewById(R.id.internet_three_arrow);
    	  arrow_top.setAlpha(0);
    	  ObjectAnimator arrow_top_anim = ObjectAnimator.ofFloat(arrow_top,"alpha",1);
    	  arrow_top_anim.setDuration(1000);

	 	  ImageView drive_icon = (ImageView) findViewById(R.id.internet_three_circle);
	 	  drive_icon.setAlpha(0);
	 	  ObjectAnimator drive_icon_anim = ObjectAnimator.ofFloat(drive_icon,"alpha",1);
	 	  drive_icon_anim.setDuration(1000);
	 	    	  
	 	  final AnimatorSet animatorSet = new AnimatorSet();
	 	  animatorSet.playSequentially(mob_anim,arrow_top_anim,drive_icon_anim);
	 	  animatorSet.start();
	 	
	 	  //Apply custom Typeface to the text on this screen.
		  TextView introText = (TextView) findViewById(R.id.internet_three_text1);
		  introText.setTypeface(mTypeFace);
		  TextView introText1 = (TextView) findViewById(R.id.internet_three_text2);
		  introText1.setTypeface(mTypeFace);

		  // The action bar back button.
	      mActionBarButton.setText(R.string.how_it_works);
	  }
	  
	  /**
	   * Fourth-screen animation. It builds a looping timeline in which two devices and two red
	   * dots appear in turn. The built set is stored in mThreeAnimSet so onDestroy can cancel the
	   * latest one.
	   */
	  private void threeAnim()
	  {
		final TextView contentsText = (TextView) findViewById(R.id.contents_text);
		final TextView internetText = (TextView) findViewById(R.id.internet_text);
		final ImageView reddot = (ImageView) findViewById(R.id.reddot);
		final ImageView reddot2 = (ImageView) findViewById(R.id.reddot2);
		final ImageView mob_1 = (ImageView) findViewById(R.id.internet_four_mob);
		final ImageView mob_2 = (ImageView) findViewById(R.id.internet_four_mob_2);


		// Resetting just in case
  		mob_1.setAlpha(0);
  		// Only some views are reset to alpha 0 here. mob_2, internetText, reddot and reddot2 are
  		// reset further down, just before their own animators are built.
  		contentsText.setAlpha(0);
  		// Contents Text anim
  		ObjectAnimator contentsText_anim = ObjectAnimator.ofFloat(contentsText,"alpha",1);
  		contentsText_anim.setDuration(1000);
  		// First moving device into range
  		ObjectAnimator mob_1_anim = ObjectAnimator.ofFloat(mob_1,"alpha",1);
    	mob_1_anim.setDuration(1000);
    	// First red dot appears
  		reddot.setAlpha(0);
  		ObjectAnimator reddot_anim = ObjectAnimator.ofFloat(reddot,"alpha",1);
  		reddot_anim.setDuration(800);
  		// First red dot disappears
  		ObjectAnimator reddot_anim1 = ObjectAnimator.ofFloat(reddot,"alpha",0);
  		reddot_anim1.setDuration(600);

  		// Moving first device further away from range
  		ObjectAnimator mob_1_anim1 = ObjectAnimator.ofFloat(mob_1,"alpha",1);
    	mob_1_anim1.setDuration(1000);
    	// Moving second device into range
    	mob_2.setAlpha(0);
    	internetText.setAlpha(0);
    	ObjectAnimator mob_2_anim = ObjectAnimator.ofFloat(mob_2,"alpha",1);
    	mob_2_anim.setDuration(1500);
    	mob_2_anim.setDuration(1500);
    	// Text appears with the 2nd image
    	ObjectAnimator internet_text_anim = ObjectAnimator.ofFloat(internetText,"alpha",1);
    	internet_text_anim.setDuration(1500);
    	
    	// Second red dot appears
    	reddot2.setAlpha(0);
    	ObjectAnimator reddot2_anim = ObjectAnimator.ofFloat(reddot2,"alpha",1);
    	reddot2_anim.setDuration(800);
    	// 2nd red dot disappears
    	ObjectAnimator reddot2_anim1 = ObjectAnimator.ofFloat(reddot2,"alpha",0);
    	reddot2_anim1.setDuration(600);

    	// Moving second device further away from range
    	ObjectAnimator mob_22_anim1 = ObjectAnimator.ofFloat(mob_2,"alpha",1);
    	mob_22_anim1.setDuration(1000);

	 	final AnimatorSet animatorSet3 = new AnimatorSet();
	 	// Timeline per run: contentsText and mob_1 fade in over 0–1000 ms, the red dot shows
	 	// 1000–1800 and hides 1800–2400, mob_1 holds 2400–3400, then mob_2 and internetText fade
	 	// in 3400–4900.
	 	animatorSet3.play(contentsText_anim).with(mob_1_anim).before(reddot_anim);
	 	animatorSet3.play(reddot_anim).before(reddot_anim1);
	 	animatorSet3.play(reddot_anim1).before(mob_1_anim1);
	 	animatorSet3.play(mob_1_anim1).before(mob_2_anim);
	 	animatorSet3.play(mob_2_anim).with(internet_text_anim).before(reddot2_anim);
	 	// The second dot waits for mob_2_anim and for a 1000 ms delay that counts from the set's
	 	// start. That delay has already passed at 4900 ms, so the dot shows 4900–5700, hides
	 	// 5700–6300, and mob_2 holds until 7300 ms.
	 	animatorSet3.play(reddot2_anim).before(reddot2_anim1).after(1000);
	 	animatorSet3.play(reddot2_anim1).before(mob_22_anim1);

	 	  //Apply custom Typeface to the text on this screen.
		  TextView introText2 = (TextView) findViewById(R.id.internet_four_text1);
		  introText2.setTypeface(ConnectUIFactory.getRegularTypeface());
		  
		  // Restart the set when it ends, unless it was cancelled or another run is active.
		  animatorSet3.addListener(new AnimatorListenerAdapter() {

			  // Set per listener run, so a cancel seen in one run blocks only the restart at the
			  // end of that run.
			  private boolean mCanceled;

			  @Override
			  public void onAnimationStart(Animator animation) {
				  mCanceled = false;
				  // Counts this run as active until onAnimationEnd decrements it.
				  page2anim_started++;
				  
			  }

			  @Override
			  public void onAnimationCancel(Animator animation) {
				  mCanceled = true;
			  }

			  @Override
			  public void onAnimationEnd(Animator animation) {

                  // The check runs before the decrement. A single looping set sees a count of 1
                  // and restarts. If two sets from separate threeAnim calls overlap, the count is
                  // 2, and whichever ends first does not restart.
                  if (!mCanceled && page2anim_started < 2 && mThreeAnimSet != null) {
                      // Every animated view is reset to invisible, so the restarted run fades each
                      // one in again instead of starting from full alpha.
                      contentsText.setAlpha(0);
                      mob_1.setAlpha(0);
                      mob_2.setAlpha(0);
                      reddot.setAlpha(0);
                      reddot2.setAlpha(0);
                      internetText.setAlpha(0);
                      animatorSet3.start();
                  }

                  // Runs whether or not the set restarted, balancing the increment made in
                  // onAnimationStart.
                  page2anim_started--;
			  }
		  });
			  
	 	  // Stored before start, so the end listener's null check passes from the first run on.
	 	  mThreeAnimSet = animatorSet3;
	 	  animatorSet3.start();
		  // The action bar back button.
	      mActionBarButton.setText(R.string.how_it_works);
	  }
	  
	  /**
	   * Last-screen setup. It has no animation: it wires the connect button and retitles the
	   * action bar button.
	   */
	  private void fourAnim()
	  {
		Button connect_button = (Button) findViewById(R.id.direct);
		connect_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
					Intent devicePickerIntent = new Intent(ConnectHowActivity.this, ConnectDevicePickerActivity.class);
					// Starts the device picker with the "direct" extra set to true and sets the
					// application-wide askForInternet flag first, so the picker can read it when
					// it starts.
					devicePickerIntent.putExtra("direct", true);
					ConnectApplication.askForInternet = true;
					startActivity(devicePickerIntent);
					// Finishing removes the walkthrough from the back stack, so back from the
					// picker does not return here.
					finish();
				
			}
		});
		
		
		//Apply custom Typeface to the text on this screen.
		  TextView introText2 = (TextView) findViewById(R.id.internet5_middle);
		  introText2.setTypeface(ConnectUIFactory.getRegularTypeface());
		  		// The action bar back button.
			  mActionBarButton.setText(R.string.how_it_works);


	  }
	
	/** Inner Classes **/

	/** The adapter that lets the view pager display content in each page. */
    private class HowViewPagerAdapter extends PagerAdapter
    {
    	/**
    	 * Page order for the five-page walkthrough. The index into this array is the pager
    	 * position.
    	 */
    	private int[] mInternetScreensWFD = {R.layout.wfd_internet_screen_one, R.layout.wfd_internet_screen_two, R.layout.wfd_internet_screen_three, R.layout.wfd_internet_screen_four, R.layout.wfd_internet_screen_five};
    	private LayoutInflater mLayoutInflater = null;
    	
    	public HowViewPagerAdapter(LayoutInflater layoutInflater)
    	{
    		mLayoutInflater = layoutInflater;
    	}
    	
    	@Override
    	public int getCount()
    	{
    		return mInternetScreensWFD.length;
    	}
    	
    	@Override
    	public boolean isViewFromObject(View view, Object object)
    	{
    		// instantiateItem returns the inflated page view itself as the key, so identity
    		// comparison is enough.
    		return view == object;
    	}
    	
    	@Override
    	public Object instantiateItem(ViewGroup container, int position)
    	{
    		// The page is inflated without attaching, because container.addView below attaches it
    		// exactly once.
    		View retval = mLayoutInflater.inflate(mInternetScreensWFD[position], container, false);

 
    	    // ViewPager calls no onPageSelected for the page shown first, so page 0's animation
    	    // runs here at inflation instead of in the listener. It repeats the steps of zeroAnim
    	    // on the new view.
    	    if(position == 0)
    		{		    	
		    	ImageView arrow_right = (ImageView) retval.findViewById(R.id.arrow_right);
		    	arrow_right.setAlpha(0);
		    	ObjectAnimator arrow_right_anim = ObjectAnimator.ofFloat(arrow_right,"alpha",1);
		    	arrow_right_anim.setDuration(1000);
				
		    	ImageView wifi_router = (ImageView) retval.findViewById(R.id.wifi_router);
		    	wifi_router.setAlpha(0);
		    	ObjectAnimator wifi_router_anim = ObjectAnimator.ofFloat(wifi_router,"alpha",1);
		    	wifi_router_anim.setDuration(1000);
				
		    	ImageView arrow_left = (ImageView) retval.findViewById(R.id.arrow_left);
		    	arrow_left.setAlpha(0);
		    	ObjectAnimator arrow_left_anim = ObjectAnimator.ofFloat(arrow_left,"alpha",1);
		    	arrow_left_anim.setDuration(1000);
		    	
				ImageView drive_icon = (ImageView) retval.findViewById(R.id.drive_icon);
				drive_icon.setAlpha(0);
		        ObjectAnimator drive_icon_anim = ObjectAnimator.ofFloat(drive_icon,"alpha",1);
		        drive_icon_anim.setDuration(1000);
		     		
		 		final AnimatorSet animatorSet = new AnimatorSet();
		 		animatorSet.playSequentially(arrow_right_anim,wifi_router_anim,arrow_left_anim,drive_icon_anim);
		 		animatorSet.start();
		 		
		 		//Apply custom Typeface to the text on this screen.
		        TextView introText = (TextView) retval.findViewById(R.id.internet_one_text2);
		        introText.setTypeface(mTypeFace);
		        
		 		// The action bar back button.
			      mActionBarButton.setText(R.string.benefit_sidelink);
	    		
     		}
    		
    		// The view is added to the container before it is returned, so the pager can match it
    		// through isViewFromObject.
    		container.addView(retval);
    		return retval;
    	}
    	
    	@Override
    	public void destroyItem(ViewGroup container, int position, Object view) 
    	{
    		((ViewPager) container).removeView((View) view);
    	}
    }
 
    private class HowViewPagerAdapter2 extends PagerAdapter
    {
    	/**
    	 * The three-page variant: it starts at screen three, so position 0 here uses the same
    	 * layout as position 2 in HowViewPagerAdapter.
    	 */
    	private int[] mInternetScreensWFD = {R.layout.wfd_internet_screen_three, R.layout.wfd_internet_screen_four, R.layout.wfd_internet_screen_five};
    	private LayoutInflater mLayoutInflater = null;
    	
    	public HowViewPagerAdapter2(LayoutInflater layoutInflater)
    	{
    		mLayoutInflater = layoutInflater;
    	}
    	
    	@Override
    	public int getCount()
    	{
    		return mInternetScreensWFD.length;
    	}
    	
    	@Override
    	public boolean isViewFromObject(View view, Object object)
    	{
    		return view == object;
    	}
    	
    	@Override
    	public Object instantiateItem(ViewGroup container, int position)
    	{
    		View retval = mLayoutInflater.inflate(mInternetScreensWFD[position], container, false);
      	     // Same reason as the five-page adapter: the first page gets no selection callback, so
      	     // twoAnim's steps run here against the freshly inflated view.
      	     if(position == 0)
    		{	
    			ImageView mob = (ImageView) retval.findViewById(R.id.internet_three_mob);
    	    	mob.setAlpha(0);
    	    	ObjectAnimator mob_anim = ObjectAnimator.ofFloat(mob,"alpha",1);
    	    	mob_anim.setDuration(1000);
    	    	
    	    	ImageView arrow_top = (ImageView) retval.findViewById(R.id.internet_three_arrow);
    	    	arrow_top.setAlpha(0);
    	    	ObjectAnimator arrow_top_anim = ObjectAnimator.ofFloat(arrow_top,"alpha",1);
    	    	arrow_top_anim.setDuration(1000);

    		 	  ImageView drive_icon = (ImageView) retval.findViewById(R.id.internet_three_circle);
    		 	  drive_icon.setAlpha(0);
    		 	  ObjectAnimator drive_icon_anim = ObjectAnimator.ofFloat(drive_icon,"alpha",1);
    		 	  drive_icon_anim.setDuration(1000);
    		 	    	  
    		 	  final AnimatorSet animatorSet = new AnimatorSet();
    		 	  animatorSet.playSequentially(mob_anim,arrow_top_anim,drive_icon_anim);
    		 	  animatorSet.start();
    		 	
    		 	  //Apply custom Typeface to the text on this screen.
    			  TextView introText = (TextView) retval.findViewById(R.id.internet_three_text1);
    			  introText.setTypeface(mTypeFace);
    			  introText = (TextView) retval.findViewById(R.id.internet_three_text2);
    			  introText.setTypeface(mTypeFace);

    			  // The action bar back button.
    		      mActionBarButton.setText(R.string.how_it_works);
    			  }
    		// The page must be added to the container, matching the removal in destroyItem.
    		container.addView(retval);
    		return retval;
    	}
    	
    	@Override
    	public void destroyItem(ViewGroup container, int position, Object view) 
    	{
    		container.removeView((View) view);
    	}
    }
    
    @Override
    protected void onResume() {
      super.onResume();
      // Drops a handler removal still pending from onPause. For example, pausing and resuming
      // within 2000 ms keeps the registration instead of removing it after resume.
      mHandler.removeCallbacksAndMessages(null);

      Handler handler = new Handler();

      // Registration runs 500 ms after resume on a separate Handler, which
      // removeCallbacksAndMessages on mHandler does not touch.
      handler.postDelayed(new Runnable() {
         public void run() {
            mWearableSdk.getConnectivityProxy().addDeviceListHandler(ConnectHowActivity.this);
         }
      }, 500);     
      
      
      // The Localytics session is opened, the screen tagged and the data uploaded only when data
      // sharing is on.
      if(LocalyticsConstants.isDataSharingOn )
	    {
      //only open session if data sharing is on
	       Localytics.openSession();
	       Localytics.tagScreen("Walkthrough");
		   Localytics.upload();
	    }
    }
    
    @Override
    protected void onPause() {

       // Removal is postponed 2000 ms on mHandler, giving onResume the chance to cancel it when
       // the activity comes back quickly.
       mHandler.postDelayed(new Runnable() {
          public void run() {
             mWearableSdk.getConnectivityProxy().removeDeviceListHandler(ConnectHowActivity.this);
          }
       }, 2000);
       
	     

       super.onPause();
    }
    
    /**
     * Device list updates are received while registered but ignored on this screen.
     */
    @Override
    public void deviceListChanged(SmartDeviceList deviceList) 
    {}
}
