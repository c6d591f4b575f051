/*
 * Tells the user where the skipped features can be found later and finishes the new-feature flow.
 * Both OK and Back run launchApp, which marks the current version as shown, restarts the app when
 * no device is current, and closes this screen with a slide transition.
 */
package com.valtalix.connect.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.valtalix.connect.AbstractConnectActivity;
import com.valtalix.connect.R;
import com.lorberia.sdk.impl.WearableSDK;

/**
 * Shown after Skip on ConnectNewFeatureLandingActivity: says where the new features can be seen
 * later (Settings > What's New) and then goes on like the end of the new-feature tour.
 */
public class ConnectNewFeatureSkipActivity extends AbstractConnectActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_new_feature_skip_activity);

		((TextView) findViewById(R.id.app_new_feature_skip_message)).setTypeface(ConnectUIFactory.getRegularTypeface());
		Button ok = (Button) findViewById(R.id.app_new_feature_skip_ok);
		ok.setTypeface(ConnectUIFactory.getRegularTypeface());
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchApp();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back does the same as OK, so the tour cannot be left without the version being recorded.
		launchApp();
	}

	/**
	 * As at the end of the tour (ConnectNewFeatureBackupActivity): the installed version code is
	 * recorded as shown, and the app restarts when no drive is current.
	 */
	private void launchApp() {
		// Stays 0 when the package lookup fails, and 0 is then what gets recorded as shown.
		int version = 0;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		ConnectUIFactory.setNewFeatureShown(version);

		// With no current device, the app is restarted so the launch flow runs again. Otherwise,
		// finishing returns to the screen below.
		if (WearableSDK.getInstance().getCurrentDevice() == null)
			ConnectUIFactory.restart();

		finish();
		// Must come straight after finish so the slide replaces the default close transition.
		overridePendingTransition(R.anim.right_slide_in_left, R.anim.right_slide_out_left);
	}
}
