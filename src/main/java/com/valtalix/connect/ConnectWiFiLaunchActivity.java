/*
 * Offers two ways to reach a drive and starts ConnectDevicePickerActivity with the extra "direct"
 * set to match the choice. The direct choice also passes on the "flag" extra this screen was
 * started with. Both buttons finish this screen after starting the picker, so Back from the picker
 * does not return here.
 */
package com.valtalix.connect;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.valtalix.connect.ui.ConnectDevicePickerActivity;
import com.valtalix.connect.ui.ConnectUIFactory;

/**
 * Shown when a drive is around while the phone is on a Wi-Fi network (ConnectLaunchActivity and
 * ConnectNotConnectedHelpActivity, extra "flag"="1"). The user picks how to reach the drive: its
 * own Wi-Fi (the device picker in direct mode) or the home network (the picker in home-network
 * mode, extra "direct"=false).
 */
public class ConnectWiFiLaunchActivity extends AbstractConnectActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_wifi_launch_activity);

		((TextView) findViewById(R.id.app_wifi_launch_title)).setTypeface(ConnectUIFactory.getBoldTypeface());
		((TextView) findViewById(R.id.app_wifi_launch_message)).setTypeface(ConnectUIFactory.getRegularTypeface());

		Button direct = (Button) findViewById(R.id.app_wifi_launch_direct);
		direct.setTypeface(ConnectUIFactory.getRegularTypeface());
		direct.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent pickerIntent = new Intent(ConnectWiFiLaunchActivity.this, ConnectDevicePickerActivity.class);
				// The picker reads "direct" to choose between the drive's own Wi-Fi and the home
				// network.
				pickerIntent.putExtra("direct", true);
				// The launch flag goes on: with it the picker connects at once when the phone is
				// already on a drive's Wi-Fi.
				String flag = getIntent().getStringExtra("flag");
				// The extra is forwarded only when this screen got one. Without it, the picker
				// starts without the immediate-connect behaviour.
				if (flag != null) {
					pickerIntent.putExtra("flag", flag);
				}
				startActivity(pickerIntent);
				finish();
			}
		});

		Button home = (Button) findViewById(R.id.app_wifi_launch_home);
		home.setTypeface(ConnectUIFactory.getRegularTypeface());
		home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent pickerIntent = new Intent(ConnectWiFiLaunchActivity.this, ConnectDevicePickerActivity.class);
				// No "flag" is passed here, so the home-network picker never connects at once from
				// the launch flag.
				pickerIntent.putExtra("direct", false);
				startActivity(pickerIntent);
				finish();
			}
		});
	}
}
