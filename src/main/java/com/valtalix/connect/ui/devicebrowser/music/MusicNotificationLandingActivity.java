/*
 * Sets the static music-notification flag on the device browser, starts that browser, then
 * finishes itself so it does not stay on the back stack.
 */
package com.valtalix.connect.ui.devicebrowser.music;

import android.content.Intent;
import android.os.Bundle;

import com.valtalix.connect.AbstractConnectActivity;
import com.valtalix.connect.ui.devicebrowser.ConnectDeviceBrowserActivity;

public class MusicNotificationLandingActivity extends AbstractConnectActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is set before the start call, so its value is already in place when the browser
        // is created.
        ConnectDeviceBrowserActivity.isMusicNotification = true;
        Intent myIntent = new Intent(this, ConnectDeviceBrowserActivity.class);
        startActivity(myIntent);
        finish();
    }

}
