/*
 * Tells the user that the home-network search found no drive. Both OK and Back run
 * showDirectPicker, which replaces the picker underneath with a fresh one in direct mode and
 * closes this screen.
 */
package com.valtalix.connect.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.valtalix.connect.AbstractConnectActivity;
import com.valtalix.connect.R;

/**
 * Shown by the device picker when its home-network search found no drive and it came back in
 * direct mode (extra "nosidelink"). It tells the user so and goes on to the direct picker.
 */
public class ConnectNoSidelinkDevicesActivity extends AbstractConnectActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_no_sidelink_devices_activity);

		((TextView) findViewById(R.id.app_no_sidelink_title)).setTypeface(ConnectUIFactory.getBoldTypeface());
		((TextView) findViewById(R.id.app_no_sidelink_message)).setTypeface(ConnectUIFactory.getRegularTypeface());
		Button ok = (Button) findViewById(R.id.app_no_sidelink_ok);
		ok.setTypeface(ConnectUIFactory.getRegularTypeface());
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDirectPicker();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back does the same as OK, so the old picker is never shown again with its "nosidelink"
		// extra.
		showDirectPicker();
	}

	/**
	 * The picker below was started with "nosidelink" and would open this screen again on its next
	 * device list, so it is replaced (CLEAR_TOP) by a plain picker in direct mode.
	 */
	private void showDirectPicker() {
		Intent pickerIntent = new Intent(this, ConnectDevicePickerActivity.class);
		pickerIntent.putExtra("direct", true);
		// CLEAR_TOP finishes the existing picker and everything above it, including this screen,
		// before the new one starts without "nosidelink".
		pickerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(pickerIntent);
		finish();
	}
}
