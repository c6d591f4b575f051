/*
 * Shows a help screen when no supported device is found. The screen has three collapsible tips:
 * Wi-Fi, battery and power. Tapping a tip's header opens it and closes the others, or closes it if
 * it is already open. onCreate builds the layout and starts the battery animations, which loop
 * until onDestroy. The power animation runs only while the third tip is open. While the activity
 * is resumed and its drawer is closed, it listens to the SDK connectivity proxy. When a changed
 * device list holds at least one matching device, it finishes and opens the Wi-Fi launch screen if
 * Wi-Fi is connected, or the device picker otherwise.
 */
package com.valtalix.connect.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.localytics.android.Localytics;
import com.valtalix.connect.AbstractConnectNavDrawerActivity;
import com.valtalix.connect.ConnectWiFiLaunchActivity;
import com.valtalix.connect.R;
import com.valtalix.connect.localytics.LocalyticsConstants;
import com.lorberia.sdk.IDeviceFilter;
import com.lorberia.sdk.IDeviceNotificationHandler;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.SmartDeviceList;

import java.util.ArrayList;
import java.util.List;

public class ConnectNotConnectedHelpActivity extends AbstractConnectNavDrawerActivity implements
		IDeviceNotificationHandler {

	/**
	 * Last list received in deviceListChanged. It stays null until the first changed list arrives,
	 * and getCurrentDevices treats null as an empty result.
	 */
	private SmartDeviceList mDevices = null;
	/**
	 * Created eagerly so that cancelPowerAnimation can run from a tip click or from onDestroy
	 * before animatePower has ever been called. Each animatePower call replaces it with a fresh
	 * set.
	 */
	private AnimatorSet powerAnimatorSet = new AnimatorSet();
	/**
	 * Endless alpha loop for power_state_3, assigned by animatePower. It runs outside
	 * powerAnimatorSet, so it has to be cancelled separately, and it is null until the power tip
	 * is first opened.
	 */
	private ObjectAnimator powerState3Anim;
	/**
	 * Assigned in animate(), which onCreate always calls, so onDestroy can cancel it without a
	 * null check.
	 */
	private AnimatorSet mBatteryAnimatorSet;
	private AnimatorSet mBatteryStatusAnimatorSet;
	/**
	 * Runs the delayed handler removal posted in onPause. onResume clears anything still pending
	 * on it.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Builds the screen, its animations and the Wi-Fi settings shortcut.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wfd_no_device);
		// Runs after setContentView because animate() looks up views from the inflated layout.
		animate();
		// Hides the navigation bar. With the sticky immersive flag, a swipe shows it briefly and
		// it hides again on its own.
		int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		View decorView = getWindow().getDecorView();
		decorView.setSystemUiVisibility(uiOptions);
		Button connect_button = (Button) findViewById(R.id.open_wifi);
		connect_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the system Wi-Fi settings and finishes this activity, so Back from
				// settings does not return to this help screen.
				Intent wifiSettings = new Intent(Settings.ACTION_WIFI_SETTINGS);
				startActivity(wifiSettings);
				finish();
			}
		});
	}

	/**
	 * Sets fonts and the initial tip state, wires the three header toggles, and starts the two
	 * looping battery animations. It must run once, after the layout is set, because onDestroy
	 * relies on the two battery set fields it assigns.
	 */
	private void animate() {

		((TextView)findViewById(R.id.not_connected_text0)).setTypeface(ConnectUIFactory.getBoldTypeface());
		((TextView)findViewById(R.id.not_connected_text1)).setTypeface(ConnectUIFactory.getBoldTypeface());
		((TextView)findViewById(R.id.not_connected_text2)).setTypeface(ConnectUIFactory.getBoldTypeface());
		((TextView)findViewById(R.id.no_drive)).setTypeface(ConnectUIFactory.getBoldTypeface());
		((TextView)findViewById(R.id.tips)).setTypeface(ConnectUIFactory.getRegularTypeface());
		((TextView)findViewById(R.id.connect_goto_wifi_text)).setTypeface(ConnectUIFactory.getRegularTypeface());

		final View not_connected_body0 = findViewById(R.id.not_connected_body0);
		final View not_connected_body1 = findViewById(R.id.not_connected_body1);
		final View not_connected_body2 = findViewById(R.id.not_connected_body2);
		final TextView not_connected_text0 = (TextView)findViewById(R.id.not_connected_text0);
		final TextView not_connected_text1 = (TextView)findViewById(R.id.not_connected_text1);
		final TextView not_connected_text2 = (TextView)findViewById(R.id.not_connected_text2);
		// Starts with only the Wi-Fi tip open, which matches the highlighted Wi-Fi icon and text
		// colour set below.
		not_connected_body0.setVisibility(View.VISIBLE);
		not_connected_body1.setVisibility(View.GONE);
		not_connected_body2.setVisibility(View.GONE);
		final ImageView wifi_icon = (ImageView)findViewById(R.id.wifi_icon);
		final ImageView battery_icon = (ImageView)findViewById(R.id.battery_icon);
		final ImageView power_icon = (ImageView)findViewById(R.id.power_icon);

		View not_connected_opt0 = findViewById(R.id.not_connected_opt0);
		View not_connected_opt1 = findViewById(R.id.not_connected_opt1);
		View not_connected_opt2 = findViewById(R.id.not_connected_opt2);

		// Set the default to the first option
		not_connected_text0.setTextColor(getResources().getColor(R.color.wfd_menu_text));
		not_connected_text1.setTextColor(getResources().getColor(R.color.wfd_first_launch_text));
		not_connected_text2.setTextColor(getResources().getColor(R.color.wfd_first_launch_text));

		// Set the default icons
		wifi_icon.setImageResource(R.drawable.wifi_icon_selected);
		battery_icon.setImageResource(R.drawable.battery_icon);
		power_icon.setImageResource(R.drawable.power_icon);
		// Each header acts as a toggle on its own body. If the body is GONE, the tip is
		// highlighted and opened, and the other two are dimmed and closed. Otherwise only this tip
		// is dimmed and closed, which can leave all three closed. For example, tapping the Wi-Fi
		// header right after launch takes the else branch, because body 0 starts visible, and
		// hides it.
		not_connected_opt0.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening this tip closes the power tip, so its animation is stopped first rather
				// than left looping behind a hidden view.
				if(not_connected_body0.getVisibility()==View.GONE){
					// Stop the power animation
					cancelPowerAnimation();

					wifi_icon.setImageResource(R.drawable.wifi_icon_selected);
					not_connected_text0.setTextColor(getResources().getColor(R.color.wfd_menu_text));
					battery_icon.setImageResource(R.drawable.battery_icon);
					power_icon.setImageResource(R.drawable.power_icon);
					not_connected_text1.setTextColor(getResources().getColor(R.color.wfd_first_launch_text));
					not_connected_text2.setTextColor(getResources().getColor(R.color.wfd_first_launch_text));
					not_connected_body0.setVisibility(View.VISIBLE);

					if(not_connected_body2.getVisibility()==View.VISIBLE)
						not_connected_body2.setVisibility(View.GONE);
					if(not_connected_body1.getVisibility()==View.VISIBLE)
						not_connected_body1.setVisibility(View.GONE);

				}else{
					// Only this tip's icon, text and body change; the other tips keep their state.
					wifi_icon.setImageResource(R.drawable.wifi_icon_normal);
					not_connected_text0.setTextColor(getResources().getColor(R.color.wfd_first_launch_text));
					if(not_connected_body0.getVisibility()==View.VISIBLE)
						not_connected_body0.setVisibility(View.GONE);
				}
			}
		});
		not_connected_opt1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same toggle pattern as the Wi-Fi header, with the battery icon and text
				// highlighted instead.
				if(not_connected_body1.getVisibility()==View.GONE){
					// Stop the power animation
					cancelPowerAnimation();

					battery_icon.setImageResource(R.drawable.battery_icon_selected);
					not_connected_text1.setTextColor(getResources().getColor(R.color.wfd_menu_text));
					power_icon.setImageResource(R.drawable.power_icon);
					wifi_icon.setImageResource(R.drawable.wifi_icon_normal);
					not_connected_text2.setTextColor(getResources().getColor(R.color.wfd_first_launch_text));
					not_connected_text0.setTextColor(getResources().getColor(R.color.wfd_first_launch_text));
					not_connected_body1.setVisibility(View.VISIBLE);

					if(not_connected_body2.getVisibility()==View.VISIBLE)
						not_connected_body2.setVisibility(View.GONE);
					if(not_connected_body0.getVisibility()==View.VISIBLE)
						not_connected_body0.setVisibility(View.GONE);

				}else{
					battery_icon.setImageResource(R.drawable.battery_icon);
					not_connected_text1.setTextColor(getResources().getColor(R.color.wfd_first_launch_text));
					if(not_connected_body1.getVisibility()==View.VISIBLE)
						not_connected_body1.setVisibility(View.GONE);
				}
			}
		});
		not_connected_opt2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the other two headers, this one starts animatePower when it opens its
				// body and cancels it when it closes. Body 2 is only ever hidden on a path that
				// calls cancelPowerAnimation, so the previous power set is already stopped when
				// animatePower replaces it.
				if(not_connected_body2.getVisibility()==View.GONE){
					battery_icon.setImageResource(R.drawable.battery_icon);
					wifi_icon.setImageResource(R.drawable.wifi_icon_normal);
					not_connected_text1.setTextColor(getResources().getColor(R.color.wfd_first_launch_text));
					not_connected_text0.setTextColor(getResources().getColor(R.color.wfd_first_launch_text));
					power_icon.setImageResource(R.drawable.power_icon_selected);
					not_connected_text2.setTextColor(getResources().getColor(R.color.wfd_menu_text));
					not_connected_body2.setVisibility(View.VISIBLE);
					animatePower();
					if(not_connected_body1.getVisibility()==View.VISIBLE)
						not_connected_body1.setVisibility(View.GONE);
					if(not_connected_body0.getVisibility()==View.VISIBLE)
						not_connected_body0.setVisibility(View.GONE);
				}else{
					// Stop the power animation
					cancelPowerAnimation();
					// Restores the unselected icon and text colour after the power loop has been
					// stopped.
					power_icon.setImageResource(R.drawable.power_icon);
					not_connected_text2.setTextColor(getResources().getColor(R.color.wfd_first_launch_text));
					if(not_connected_body2.getVisibility()==View.VISIBLE) {
						not_connected_body2.setVisibility(View.GONE);
					}
				}
			}
		});

		//---------------------------------------------------------------------------
		//----------------------------ANIMATIONS-------------------------------------
		//---------------------------------------------------------------------------

		final ImageView battery_circles = (ImageView)findViewById(R.id.battery_circles);
		// The battery circles pulse from 0.7x to 1.3x scale and from 0.4 to full alpha over 1500
		// ms. RESTART jumps back to the small, faint state at the start of every cycle.
		ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(battery_circles, "scaleX", 0.7f, 1.3f);
		ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(battery_circles, "scaleY", 0.7f, 1.3f);
		scaleDownX.setDuration(1500);
		scaleDownX.setRepeatCount(ObjectAnimator.INFINITE);
		scaleDownX.setRepeatMode(ObjectAnimator.RESTART);
		scaleDownY.setDuration(1500);
		scaleDownY.setRepeatCount(ObjectAnimator.INFINITE);
		scaleDownY.setRepeatMode(ObjectAnimator.RESTART);
		ObjectAnimator fade = ObjectAnimator.ofFloat(battery_circles, "alpha", 0.4f,1f);
		fade.setDuration(1500);
		fade.setRepeatCount(ObjectAnimator.INFINITE);
		fade.setRepeatMode(ObjectAnimator.RESTART);

		// Each ellipse, square and spark is given only an end value, so it animates from its
		// current translation (0 at first) to that offset. It then moves back, because of REVERSE.
		// One full out-and-back takes 2 × 750 = 1500 ms, which matches the period of the circle
		// pulse.
		ImageView el1 = (ImageView)findViewById(R.id.battery_ellipse1);
		ObjectAnimator moveEl1x = ObjectAnimator.ofFloat(el1, "translationX", 50f);
		moveEl1x.setDuration(750);
		moveEl1x.setRepeatCount(ObjectAnimator.INFINITE);
		moveEl1x.setRepeatMode(ObjectAnimator.REVERSE);
		ObjectAnimator moveEl1y = ObjectAnimator.ofFloat(el1, "translationY", 25f);
		moveEl1y.setDuration(750);
		moveEl1y.setRepeatCount(ObjectAnimator.INFINITE);
		moveEl1y.setRepeatMode(ObjectAnimator.REVERSE);
		ImageView el2 = (ImageView)findViewById(R.id.battery_ellipse2);
		ObjectAnimator moveEl2x = ObjectAnimator.ofFloat(el2, "translationX", 25f);
		moveEl2x.setDuration(750);
		moveEl2x.setRepeatCount(ObjectAnimator.INFINITE);
		moveEl2x.setRepeatMode(ObjectAnimator.REVERSE);
		ObjectAnimator moveEl2y = ObjectAnimator.ofFloat(el2, "translationY", 50f);
		moveEl2y.setDuration(750);
		moveEl2y.setRepeatCount(ObjectAnimator.INFINITE);
		moveEl2y.setRepeatMode(ObjectAnimator.REVERSE);
		ImageView el3 = (ImageView)findViewById(R.id.battery_ellipse3);
		ObjectAnimator moveEl3x = ObjectAnimator.ofFloat(el3, "translationX", 10f);
		moveEl3x.setDuration(750);
		moveEl3x.setRepeatCount(ObjectAnimator.INFINITE);
		moveEl3x.setRepeatMode(ObjectAnimator.REVERSE);
		ObjectAnimator moveEl3y = ObjectAnimator.ofFloat(el3, "translationY", 25f);
		moveEl3y.setDuration(750);
		moveEl3y.setRepeatCount(ObjectAnimator.INFINITE);
		moveEl3y.setRepeatMode(ObjectAnimator.REVERSE);
		ImageView el4 = (ImageView)findViewById(R.id.battery_ellipse4);
		ObjectAnimator moveEl4x = ObjectAnimator.ofFloat(el4, "translationX", -5f);
		moveEl4x.setDuration(750);
		moveEl4x.setRepeatCount(ObjectAnimator.INFINITE);
		moveEl4x.setRepeatMode(ObjectAnimator.REVERSE);
		ObjectAnimator moveEl4y = ObjectAnimator.ofFloat(el4, "translationY", -25f);
		moveEl4y.setDuration(750);
		moveEl4y.setRepeatCount(ObjectAnimator.INFINITE);
		moveEl4y.setRepeatMode(ObjectAnimator.REVERSE);
		ImageView el5 = (ImageView)findViewById(R.id.battery_ellipse5);
		ObjectAnimator moveEl5x = ObjectAnimator.ofFloat(el5, "translationX", -2f);
		moveEl5x.setDuration(750);
		moveEl5x.setRepeatCount(ObjectAnimator.INFINITE);
		moveEl5x.setRepeatMode(ObjectAnimator.REVERSE);
		ObjectAnimator moveEl5y = ObjectAnimator.ofFloat(el5, "translationY", -75f);
		moveEl5y.setDuration(750);
		moveEl5y.setRepeatCount(ObjectAnimator.INFINITE);
		moveEl5y.setRepeatMode(ObjectAnimator.REVERSE);
		// The squares reuse the ellipse offsets, except square 4 (-15, -25) and square 5 (-10,
		// -50).
		ImageView el11 = (ImageView)findViewById(R.id.battery_square1);
		ObjectAnimator moveEl1x1 = ObjectAnimator.ofFloat(el11, "translationX", 50f);
		moveEl1x1.setDuration(750);
		moveEl1x1.setRepeatCount(ObjectAnimator.INFINITE);
		moveEl1x1.setRepeatMode(ObjectAnimator.REVERSE);
		ObjectAnimator moveEl1y1 = ObjectAnimator.ofFloat(el11, "translationY", 25f);
		moveEl1y1.setDuration(750);
		moveEl1y1.setRepeatCount(ObjectAnimator.INFINITE);
		moveEl1y1.setRepeatMode(ObjectAnimator.REVERSE);
		ImageView el21 = (ImageView)findViewById(R.id.battery_square2);
		ObjectAnimator moveEl2x1 = ObjectAnimator.ofFloat(el21, "translationX", 25f);
		moveEl2x1.setDuration(750);
		moveEl2x1.setRepeatCount(ObjectAnimator.INFINITE);
		moveEl2x1.setRepeatMode(ObjectAnimator.REVERSE);
		ObjectAnimator moveEl2y1 = ObjectAnimator.ofFloat(el21, "translationY", 50f);
		moveEl2y1.setDuration(750);
		moveEl2y1.setRepeatCount(ObjectAnimator.INFINITE);
		moveEl2y1.setRepeatMode(ObjectAnimator.REVERSE);
		ImageView el31 = (ImageView)findViewById(R.id.battery_square3);
		ObjectAnimator moveEl3x1 = ObjectAnimator.ofFloat(el31, "translationX", 10f);
		moveEl3x1.setDuration(750);
		moveEl3x1.setRepeatCount(ObjectAnimator.INFINITE);
		moveEl3x1.setRepeatMode(ObjectAnimator.REVERSE);
		ObjectAnimator moveEl3y1 = ObjectAnimator.ofFloat(el31, "translationY", 25f);
		moveEl3y1.setDuration(750);
		moveEl3y1.setRepeatCount(ObjectAnimator.INFINITE);
		moveEl3y1.setRepeatMode(ObjectAnimator.REVERSE);
		ImageView el41 = (ImageView)findViewById(R.id.battery_square4);
		ObjectAnimator moveEl4x1 = ObjectAnimator.ofFloat(el41, "translationX", -15f);
		moveEl4x1.setDuration(750);
		moveEl4x1.setRepeatCount(ObjectAnimator.INFINITE);
		moveEl4x1.setRepeatMode(ObjectAnimator.REVERSE);
		ObjectAnimator moveEl4y1 = ObjectAnimator.ofFloat(el41, "translationY", -25f);
		moveEl4y1.setDuration(750);
		moveEl4y1.setRepeatCount(ObjectAnimator.INFINITE);
		moveEl4y1.setRepeatMode(ObjectAnimator.REVERSE);
		ImageView el51 = (ImageView)findViewById(R.id.battery_square5);
		ObjectAnimator moveEl5x1 = ObjectAnimator.ofFloat(el51, "translationX", -10f);
		moveEl5x1.setDuration(750);
		moveEl5x1.setRepeatCount(ObjectAnimator.INFINITE);
		moveEl5x1.setRepeatMode(ObjectAnimator.REVERSE);
		ObjectAnimator moveEl5y1 = ObjectAnimator.ofFloat(el51, "translationY", -50f);
		moveEl5y1.setDuration(750);
		moveEl5y1.setRepeatCount(ObjectAnimator.INFINITE);
		moveEl5y1.setRepeatMode(ObjectAnimator.REVERSE);

		// The sparks follow the same 750 ms back-and-forth pattern, with their own offsets.
		ImageView el111 = (ImageView)findViewById(R.id.battery_spark1);
		ObjectAnimator moveEl1x11 = ObjectAnimator.ofFloat(el111, "translationX", 40f);
		moveEl1x11.setDuration(750);
		moveEl1x11.setRepeatCount(ObjectAnimator.INFINITE);
		moveEl1x11.setRepeatMode(ObjectAnimator.REVERSE);
		ObjectAnimator moveEl1y11 = ObjectAnimator.ofFloat(el111, "translationY", 50f);
		moveEl1y11.setDuration(750);
		moveEl1y11.setRepeatCount(ObjectAnimator.INFINITE);
		moveEl1y11.setRepeatMode(ObjectAnimator.REVERSE);

		ImageView el211 = (ImageView)findViewById(R.id.battery_spark2);
		ObjectAnimator moveEl2x11 = ObjectAnimator.ofFloat(el211, "translationX", 25f);
		moveEl2x11.setDuration(750);
		moveEl2x11.setRepeatCount(ObjectAnimator.INFINITE);
		moveEl2x11.setRepeatMode(ObjectAnimator.REVERSE);
		ObjectAnimator moveEl2y11 = ObjectAnimator.ofFloat(el211, "translationY", 30f);
		moveEl2y11.setDuration(750);
		moveEl2y11.setRepeatCount(ObjectAnimator.INFINITE);
		moveEl2y11.setRepeatMode(ObjectAnimator.REVERSE);

		ImageView el311 = (ImageView)findViewById(R.id.battery_spark3);
		ObjectAnimator moveEl3x11 = ObjectAnimator.ofFloat(el311, "translationX", 10f);
		moveEl3x11.setDuration(750);
		moveEl3x11.setRepeatCount(ObjectAnimator.INFINITE);
		moveEl3x11.setRepeatMode(ObjectAnimator.REVERSE);
		ObjectAnimator moveEl3y11 = ObjectAnimator.ofFloat(el311, "translationY", 25f);
		moveEl3y11.setDuration(750);
		moveEl3y11.setRepeatCount(ObjectAnimator.INFINITE);
		moveEl3y11.setRepeatMode(ObjectAnimator.REVERSE);

		ImageView el411 = (ImageView)findViewById(R.id.battery_spark4);
		ObjectAnimator moveEl4x11 = ObjectAnimator.ofFloat(el411, "translationX", -20f);
		moveEl4x11.setDuration(750);
		moveEl4x11.setRepeatCount(ObjectAnimator.INFINITE);
		moveEl4x11.setRepeatMode(ObjectAnimator.REVERSE);
		ObjectAnimator moveEl4y11 = ObjectAnimator.ofFloat(el411, "translationY", -40f);
		moveEl4y11.setDuration(750);
		moveEl4y11.setRepeatCount(ObjectAnimator.INFINITE);
		moveEl4y11.setRepeatMode(ObjectAnimator.REVERSE);

		AnimatorSet animatorSet = new AnimatorSet();
		// Kept in a field so onDestroy can cancel it. All of its children repeat forever, so the
		// set never ends on its own.
		mBatteryAnimatorSet = animatorSet;
		animatorSet.playTogether(
				// Animation for the battery circles
				scaleDownX, scaleDownY, fade,

				// Animation for the little battery circles
				moveEl1x, moveEl1y,
				moveEl2x, moveEl2y,
				moveEl3x, moveEl3y,
				moveEl4x, moveEl4y,
				moveEl5x, moveEl5y,
				moveEl1x1, moveEl1y1,
				moveEl2x1, moveEl2y1,
				moveEl3x1, moveEl3y1,
				moveEl4x1, moveEl4y1,
				moveEl5x1, moveEl5y1,

				// Animation for the little battery spark
				moveEl1x11, moveEl1y11,
				moveEl2x11, moveEl2y11,
				moveEl3x11, moveEl3y11,
				moveEl4x11, moveEl4y11
		);
		animatorSet.start();

		// The status overlays form a sequence. Overlays 1 to 3 fade out and overlay 4 fades in,
		// one after another, for 1400 + 800 + 800 + 800 = 3800 ms in total.
		final ImageView battery_status1 = (ImageView)findViewById(R.id.battery_status1);
		ObjectAnimator go_battery1 = ObjectAnimator.ofFloat(battery_status1, "alpha", 0f);
		go_battery1.setDuration(1400);
		go_battery1.setRepeatMode(ObjectAnimator.RESTART);
		final ImageView battery_status2 = (ImageView)findViewById(R.id.battery_status2);
		ObjectAnimator go_battery2 = ObjectAnimator.ofFloat(battery_status2, "alpha", 0f);
		go_battery2.setDuration(800);
		go_battery2.setRepeatMode(ObjectAnimator.RESTART);
		final ImageView battery_status3 = (ImageView)findViewById(R.id.battery_status3);
		ObjectAnimator go_battery3 = ObjectAnimator.ofFloat(battery_status3, "alpha", 0f);
		go_battery3.setDuration(800);
		go_battery3.setRepeatMode(ObjectAnimator.RESTART);
		final ImageView battery_status4 = (ImageView)findViewById(R.id.battery_status4);
		ObjectAnimator go_battery4 = ObjectAnimator.ofFloat(battery_status4, "alpha", 1f);
		go_battery4.setDuration(800);
		go_battery4.setRepeatMode(ObjectAnimator.RESTART);
		AnimatorSet animatorSet1 = new AnimatorSet();
		mBatteryStatusAnimatorSet = animatorSet1;
		// playSequentially starts each animator only after the previous one ends.
		animatorSet1.playSequentially(
				go_battery1,
				go_battery2,
				go_battery3,
				go_battery4
		);
		// The sequence loops by restarting the whole set from onAnimationEnd. cancel() also
		// delivers onAnimationEnd, so mCanceled keeps the set from restarting after onDestroy
		// cancels it. onAnimationStart clears the flag for each new run.
		animatorSet1.addListener(new AnimatorListenerAdapter() {
			private boolean mCanceled;
			@Override
			public void onAnimationStart(Animator animation) {
				mCanceled = false;
			}
			@Override
			public void onAnimationCancel(Animator animation) {
				mCanceled = true;
			}
			@Override
			public void onAnimationEnd(Animator animation) {
				if (!mCanceled) {
					// Overlays 1 to 3 are made opaque again before the restart, so their fades to
					// 0 are visible on every cycle.
					battery_status1.setAlpha(1f);
					battery_status2.setAlpha(1f);
					battery_status3.setAlpha(1f);
					animation.start();
				}
			}
		});
		animatorSet1.start();
	}

	/**
	 * Hides both power overlays and fades power_state_2 in over 2000 ms. After that run ends
	 * normally, it hides both overlays again and loops a 1000 ms fade-in of power_state_3 forever.
	 * Each call builds a new set, so callers must cancel the previous run first, which the tip
	 * toggles do.
	 */
	private void animatePower(){
		powerAnimatorSet = new AnimatorSet();

		final ImageView power_state2 = (ImageView)findViewById(R.id.power_state_2);
		final ImageView power_state3 = (ImageView)findViewById(R.id.power_state_3);
		final ObjectAnimator power_state3_anim = ObjectAnimator.ofFloat(power_state3, "alpha", 1f);
		power_state3_anim.cancel();
		// Stored so that cancelPowerAnimation can reach the loop, which is not part of
		// powerAnimatorSet.
		powerState3Anim = power_state3_anim;
		// Both overlays start transparent, so each opening of the tip replays the same sequence,
		// whatever alpha an earlier run left behind.
		power_state2.setAlpha(0f);
		power_state3.setAlpha(0f);
		ObjectAnimator power_state2_anim = ObjectAnimator.ofFloat(power_state2, "alpha", 1f);
		power_state2_anim.setDuration(2000);
		powerAnimatorSet.playSequentially(
				power_state2_anim
		);
		// Guards the hand-off to the power_state_3 loop. A cancelled set still reaches
		// onAnimationEnd, and without the flag, closing the tip would start the endless loop.
		powerAnimatorSet.addListener(new AnimatorListenerAdapter() {
			private boolean mCanceled;
			@Override
			public void onAnimationStart(Animator animation) {
				mCanceled = false;
			}
			@Override
			public void onAnimationCancel(Animator animation) {
				mCanceled = true;
			}
			@Override
			public void onAnimationEnd(Animator animation) {
				if (!mCanceled) {
					// power_state_2 is hidden again, so only power_state_3 shows while it loops
					// from transparent to opaque each second.
					power_state2.setAlpha(0f);
					power_state3.setAlpha(0f);
					power_state3_anim.setDuration(1000);
					power_state3_anim.setRepeatMode(ObjectAnimator.RESTART);
					power_state3_anim.setRepeatCount(ObjectAnimator.INFINITE);
					power_state3_anim.start();
				}
			}
		});
		powerAnimatorSet.start();
	}

	/**
	 * Records an engagement event each time the screen becomes visible; onStop adds nothing beyond
	 * the superclass.
	 */
	@Override
	public void onStart() {
		super.onStart();
		LocalyticsConstants.engage(this, "drive_not_detected");
	}
	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Stops every animation before the activity is torn down. The battery sets and the power loop
	 * repeat forever, so nothing else would end them.
	 */
	@Override
	protected void onDestroy() {
		mBatteryAnimatorSet.cancel();
		mBatteryStatusAnimatorSet.cancel();
		cancelPowerAnimation();
		super.onDestroy();
	}

	/**
	 * The set and the state-3 loop are cancelled separately because the loop is started from the
	 * set's end callback rather than belonging to the set. Cancelling the set first sets the
	 * listener's flag, so the loop is not restarted.
	 */
	private void cancelPowerAnimation() {
		powerAnimatorSet.cancel();
		if (powerState3Anim != null) {
			powerState3Anim.cancel();
		}
	}

	/**
	 * Registers for device list updates while the activity is in the foreground, and optionally
	 * opens an analytics session.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Drops a removal still pending from an earlier onPause. Otherwise, resuming within 2 s
		// would let that runnable unregister the handler that is added on the next line.
		mHandler.removeCallbacksAndMessages(null);
		mWearableSdk.getConnectivityProxy().addDeviceListHandler(this);

		// Analytics calls are made only when data sharing is switched on.
		if(LocalyticsConstants.isDataSharingOn) {
			Localytics.openSession();
			Localytics.tagScreen("Drive Not Connected");
			Localytics.upload();
		}
	}

	/**
	 * Unregisters from device list updates, once immediately and again 2000 ms later.
	 */
	@Override
	protected void onPause() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				mWearableSdk.getConnectivityProxy().removeDeviceListHandler(ConnectNotConnectedHelpActivity.this);
			}
		};
		// Remove the device list handler once more after 2 seconds
		mHandler.postDelayed(runnable, 2000);
		// This immediate removal is what stops callbacks while paused. The delayed repeat catches
		// a re-registration within the next 2 s, such as one from onDrawerClosed, unless onResume
		// clears it first.
		mWearableSdk.getConnectivityProxy().removeDeviceListHandler(this);
		super.onPause();
	}
	/**
	 * No device list updates are handled while the drawer is open, so a newly found device cannot
	 * navigate away from under the drawer.
	 */
	@Override
	protected void onDrawerOpened() {
		mWearableSdk.getConnectivityProxy().removeDeviceListHandler(this);
		super.onDrawerOpened();
	}

	/**
	 * Re-registers once the drawer closes, mirroring onDrawerOpened.
	 */
	@Override
	protected void onDrawerClosed() {
		super.onDrawerClosed();
		mWearableSdk.getConnectivityProxy().addDeviceListHandler(this);
	}
	/**
	 * Returns the devices in mDevices that report WFD v2 or WMD support. The result is never null:
	 * a missing list or a null filter result both become an empty ArrayList, so callers can check
	 * size() directly.
	 */
	private List<Device> getCurrentDevices() {
		List<Device> devices = null;
		if (mDevices == null) {
			devices = new ArrayList<Device>();
		} else {
			devices = mDevices.getDeviceResults(false, new IDeviceFilter() {
				@Override
				public boolean allowDevice(final Device device) {
					return device.isWFDV2Device() || device.isWMDDevice();
				}
			});
			if (devices == null) {
				devices = new ArrayList<Device>();
			}
		}
		return devices;
	}
	/**
	 * Acts only on lists flagged as changed. It stores the list, filters it, and leaves this
	 * screen as soon as at least one matching device is present. For example, a changed list
	 * holding one device that is neither WFD v2 nor WMD filters to size 0, and the screen stays.
	 */
	@Override
	public void deviceListChanged(SmartDeviceList smartDeviceList) {
		if (smartDeviceList.hasChanged()) {
			mDevices = smartDeviceList;
			List<Device> devices = getCurrentDevices();
			if (devices.size() >= 1) {
				// If Wi-Fi is connected, go to the Wi-Fi launch screen
				if (isWiFiConnected()) {
					switchToWiFiLaunch();
				} else {
					switchToDevicePicker();
				}
			}
		}
	}
	/**
	 * Clears the SDK's current device, opens the picker with extra "flag" set to "1", and
	 * finishes. The help screen therefore does not stay on the back stack, and cannot navigate a
	 * second time from the same list.
	 */
	private void switchToDevicePicker() {
		mWearableSdk.setCurrentDevice(null);
		Intent devicePickerIntent = new Intent(this, ConnectDevicePickerActivity.class);
		devicePickerIntent.putExtra("flag", "1");
		startActivity(devicePickerIntent);
		finish();
	}
	/**
	 * Same hand-off as switchToDevicePicker, with the same current-device reset and "flag" extra,
	 * but it opens ConnectWiFiLaunchActivity.
	 */
	private void switchToWiFiLaunch() {
		mWearableSdk.setCurrentDevice(null);
		Intent devicePickerIntent = new Intent(this, ConnectWiFiLaunchActivity.class);
		devicePickerIntent.putExtra("flag", "1");
		startActivity(devicePickerIntent);
		finish();
	}
	/**
	 * Queries the system connectivity service for the Wi-Fi network entry, and is true only if
	 * that entry reports a connected state.
	 */
	private boolean isWiFiConnected() {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return (mWifi.isConnected());
	}
}
