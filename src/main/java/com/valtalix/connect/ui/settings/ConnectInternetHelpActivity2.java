/*
 * Shows the second internet help screen. It marks the benefit screen as shown, fades in the
 * illustration in a timed sequence, and fills the action bar with a custom view whose left button
 * acts as back. Its bottom Next button opens ConnectInternetActivity and finishes this screen.
 */
package com.valtalix.connect.ui.settings;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtalix.connect.AbstractConnectActivity;
import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;

public class ConnectInternetHelpActivity2 extends AbstractConnectActivity {

	private Button mActionBarButton;
	
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wfd_internet_helpscreen_two);

		
		final View decorView = getWindow().getDecorView();
		// Hides the navigation bar; with the sticky immersive flag, a swipe shows it only briefly
		// before it hides again.
		int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		decorView.setSystemUiVisibility(uiOptions);
		
		//here we set the boolean "mInternetBenefitScreenShown" to true, which as long as it's true
		//we won't show this helpscreen again
		ConnectUIFactory.setInternetBenefitScreenShown(true);
		
		ImageView mob_wifi = (ImageView) findViewById(R.id.mob_wifi);
		// Each animated view starts fully transparent, so the animator set decides when it
		// appears.
		mob_wifi.setAlpha(0.0f);
		// Animating alpha from 0 to 0 over one second acts as a pause that keeps the mob_wifi
		// image hidden before mob_wifi_anim1 fades it in.
		ObjectAnimator mob_wifi_anim = ObjectAnimator.ofFloat(mob_wifi, "alpha", 0.0f );
		mob_wifi_anim.setDuration(1000);
		ObjectAnimator mob_wifi_anim1 = ObjectAnimator.ofFloat(mob_wifi, "alpha", 1.0f );
		mob_wifi_anim1.setDuration(1000);
		ImageView tv_wifi = (ImageView) findViewById(R.id.tv_wifi);
		tv_wifi.setAlpha(0.0f);
		ObjectAnimator tv_wifi_anim = ObjectAnimator.ofFloat(tv_wifi, "alpha", 1.0f );
		tv_wifi_anim.setDuration(1000);
		View tv_video = findViewById(R.id.tv_video);
		tv_video.setAlpha(0.0f);
		ObjectAnimator tv_video_anim = ObjectAnimator.ofFloat(tv_video, "alpha", 1.0f );
		tv_video_anim.setDuration(100);
		AnimatorSet anim_set = new AnimatorSet();
		 //Creation of the animation set
		anim_set.playSequentially(mob_wifi_anim, mob_wifi_anim1, tv_wifi_anim,tv_video_anim);
		anim_set.start();
		// Customize the view
		TextView texttwo = (TextView) findViewById(R.id.internet_two_text2);
				
	    texttwo.setTypeface(ConnectUIFactory.getRegularTypeface());
	    
		DisplayMetrics displaymetrics = new DisplayMetrics(); // get the height and width of the screen
		this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		ViewGroup actionbarView = (ViewGroup) getLayoutInflater().inflate(
				R.layout.wfd_actionbar_left_right_title_custom_view, null);
		
		//The back button in the action bar 
		ActionBar actionBar = getActionBar();
		assert actionBar != null;
		// The stock home icon and title are turned off so the inflated custom view fills the
		// action bar.
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionbarView);
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.wfd_actionbar_background)));
		// setElevation exists only from Lollipop on; a zero elevation draws no shadow under the
		// bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			actionBar.setElevation(0f);
		}
		
		mActionBarButton = (Button) actionbarView.findViewById(R.id.btn_action_bar_back);
		mActionBarButton.setTypeface(ConnectUIFactory.getRegularTypeface());
		// The action bar button delegates to the normal back handling, so it behaves like the
		// system back key.
		mActionBarButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		mActionBarButton.setBackground(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		
		final TextView rightText = (TextView) actionbarView.findViewById(R.id.txt_action_bar_right_title);
		rightText.setTypeface(ConnectUIFactory.getRegularTypeface());
		rightText.setText(R.string.emptyContentDescription);
		
		mActionBarButton.setText(R.string.benefit_sidelink);	

		
		
		//Next button on the bottom
		Button next = (Button) findViewById(R.id.internet2_next);
		
		// Next replaces this screen with ConnectInternetActivity; finish() keeps the help screen
		// off the back stack, so going back from there does not return here.
		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mActionBarButton.setText(R.string.benefit_sidelink);
				Intent myIntent = new Intent(ConnectInternetHelpActivity2.this,ConnectInternetActivity.class);
				startActivity(myIntent);
				finish();
			}
		});
	}
}
