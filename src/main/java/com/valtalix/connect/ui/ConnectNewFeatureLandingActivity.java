/*
 * Shows a landing screen that keeps a splash view visible for 1500 ms and then hides it, leaving
 * two choices. Skip opens ConnectNewFeatureSkipActivity and yes opens
 * ConnectNewFeatureBackupActivity, and each finishes this activity. The activity registers as a
 * device-list handler 500 ms after resuming, unregisters 2000 ms after pausing, and ignores
 * device-list updates.
 */
package com.valtalix.connect.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.valtalix.connect.AbstractConnectActivity;
import com.valtalix.connect.R;
import com.lorberia.sdk.IDeviceNotificationHandler;
import com.lorberia.sdk.data.SmartDeviceList;

public class ConnectNewFeatureLandingActivity extends AbstractConnectActivity
    implements IDeviceNotificationHandler {
  private final Handler mHandler = new Handler();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.wfd_new_feature_landing_activity);
    final TextView skip = (TextView)findViewById(R.id.skip_button);
    final View yes = findViewById(R.id.yes);
    skip.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent startActivityScreen = new Intent(ConnectNewFeatureLandingActivity.this, ConnectNewFeatureSkipActivity.class);
            startActivity(startActivityScreen);
            // Finishing here means pressing back on the next screen does not return to this one.
            finish();
          }
        });
    yes.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                Intent startActivityScreen = new Intent(ConnectNewFeatureLandingActivity.this, ConnectNewFeatureBackupActivity.class);
                startActivity(startActivityScreen);
                finish();
              }
            });
    final View root = findViewById(R.id.splash);
    // Total time and tick interval are both 1500 ms and onTick is empty, so the only effect is
    // onFinish hiding the splash after 1500 ms.
    CountDownTimer launchTimer = new CountDownTimer(1500, 1500) {
          @Override
          public void onTick(long millisUntilFinished) {}

          @Override
          public void onFinish() {
            root.setVisibility(View.GONE);
          }
        };
    launchTimer.start();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Cancels an unregister still pending from an onPause under 2000 ms ago, so the registration
    // survives a quick pause and resume.
    mHandler.removeCallbacksAndMessages(null);
    // The 500 ms registration goes on its own Handler, so clearing mHandler never cancels it.
    Handler h = new Handler();
    h.postDelayed(
        new Runnable() {

          @Override
          public void run() {
            mWearableSdk.getConnectivityProxy().addDeviceListHandler(ConnectNewFeatureLandingActivity.this);
          }
        },
        500);
  }

  @Override
  protected void onPause() {
    // The handler is removed only after 2000 ms, and onResume cancels this removal if it runs
    // first.
    mHandler.postDelayed(
        new Runnable() {

          @Override
          public void run() {
            mWearableSdk.getConnectivityProxy().removeDeviceListHandler(ConnectNewFeatureLandingActivity.this);
          }
        },
        2000);
    super.onPause();
  }

  @Override
  public void deviceListChanged(SmartDeviceList smartDeviceList) {}
}
