/*
 * Shows the usage-data question with Yes and No buttons. Yes stores the choice and starts a
 * usage-data session through ConnectApplication.initializeLocalytics. No only stores the refusal.
 * Both close the screen.
 */
package com.valtalix.connect;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.valtalix.connect.ui.ConnectUIFactory;

/**
 * Asks once (on the second start of the home screen) whether the app may send anonymous usage
 * data. The answer is stored as the Settings switch stores it; a yes also starts the usage-data
 * session. Back leaves the setting as it is.
 */
public class ConnectOptinActivity extends AbstractConnectActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_optin_activity);

		((TextView) findViewById(R.id.app_optin_title)).setTypeface(ConnectUIFactory.getBoldTypeface());
		((TextView) findViewById(R.id.app_optin_message)).setTypeface(ConnectUIFactory.getRegularTypeface());

		Button yes = (Button) findViewById(R.id.app_optin_yes);
		yes.setTypeface(ConnectUIFactory.getRegularTypeface());
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The choice is stored before the session starts, so the stored setting and the
				// running session agree even if the start fails.
				ConnectUIFactory.setCollectUsageData(true);
				ConnectApplication.initializeLocalytics();
				finish();
			}
		});

		Button no = (Button) findViewById(R.id.app_optin_no);
		no.setTypeface(ConnectUIFactory.getRegularTypeface());
		no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No session is opened or closed here. A session that is already running is left
				// as it is.
				ConnectUIFactory.setCollectUsageData(false);
				finish();
			}
		});
	}
}
