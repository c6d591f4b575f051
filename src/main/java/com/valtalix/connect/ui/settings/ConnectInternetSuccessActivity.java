/*
 * Shows the final success screen after the device has joined a Wi-Fi network. It styles the action
 * bar, hides the navigation bar, fades a row of diagram images in one after another, and puts the
 * network name into the on-screen text. All setup runs once in onCreate. After that, the only
 * entry points are the back button, which goes through onBackPressed, and the connect button,
 * which opens the system Wi-Fi settings, raises the application-wide restart flag and closes this
 * screen.
 */
package com.valtalix.connect.ui.settings;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Activity;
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

import com.valtalix.connect.ConnectApplication;
import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;

public class ConnectInternetSuccessActivity extends Activity
{
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Set view attributes
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wfd_internet_screen_six);

        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.wfd_actionbar_left_right_title_custom_view, null);
        ActionBar actionBar = getActionBar();
        assert actionBar != null;
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionBarLayout);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.wfd_actionbar_background)));
        // setElevation exists only from API 21, so the guard keeps older devices from calling it;
        // a zero elevation removes the shadow under the bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            actionBar.setElevation(0);
        }

        Button actionBarButton = (Button) actionBarLayout.findViewById(R.id.btn_action_bar_back);
        actionBarButton.setTypeface(ConnectUIFactory.getRegularTypeface());
        // The back button defers to onBackPressed, so it behaves the same as the hardware back
        // key.
        actionBarButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        actionBarButton.setBackground(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        TextView rightText = (TextView) actionBarLayout.findViewById(R.id.txt_action_bar_right_title);
        rightText.setTypeface(ConnectUIFactory.getRegularTypeface());
        rightText.setText(R.string.emptyContentDescription);
        actionBarButton.setText(R.string.access_dni);

        View decorView = getWindow().getDecorView();
        // With SYSTEM_UI_FLAG_IMMERSIVE the navigation bar stays hidden while the user touches the
        // screen; with HIDE_NAVIGATION alone the first touch anywhere would bring it back.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE; // hide nav bar
        decorView.setSystemUiVisibility(uiOptions);


        // Animation
        final ImageView mobile_screen, drive_icon, wifi_router, arrow_right, arrow_right_tick, middle_arrow, middle_arrow_tick, dotted_line, tic_color;
        ObjectAnimator mobile_screen_anim, drive_icon_anim, wifi_router_anim, arrow_right_anim, arrow_right_tick_anim, middle_arrow_anim, middle_arrow_tick_anim, dotted_line_anim, tic_color_anim;

        mobile_screen = (ImageView) findViewById(R.id.mobile_screen);
        // Alpha is forced to 0 before each animator is built because ofFloat with a single value
        // animates from the view's current alpha; without this, every image would show at full
        // opacity before its turn and then animate from 1 to 1 with no visible fade.
        mobile_screen.setAlpha(0f);
        mobile_screen_anim = ObjectAnimator.ofFloat(mobile_screen, "alpha", 1f);
        mobile_screen_anim.setDuration(1000);
        // Only the first animator has a start delay, and in a sequential set that delay holds back
        // the whole chain; each later animator starts as soon as the previous one ends.
        mobile_screen_anim.setStartDelay(500);

        drive_icon = (ImageView) findViewById(R.id.drive_icon);
        drive_icon.setAlpha(0f);
        drive_icon_anim = ObjectAnimator.ofFloat(drive_icon, "alpha", 1f);
        drive_icon_anim.setDuration(1000);

        wifi_router = (ImageView) findViewById(R.id.wifi_router);
        wifi_router.setAlpha(0f);
        wifi_router_anim = ObjectAnimator.ofFloat(wifi_router, "alpha", 1f);
        wifi_router_anim.setDuration(1000);

        arrow_right = (ImageView) findViewById(R.id.arrow_right);
        arrow_right.setAlpha(0f);
        arrow_right_anim = ObjectAnimator.ofFloat(arrow_right, "alpha", 1f);
        arrow_right_anim.setDuration(1000);

        arrow_right_tick = (ImageView) findViewById(R.id.arrow_right_tick);
        arrow_right_tick.setAlpha(0f);
        arrow_right_tick_anim = ObjectAnimator.ofFloat(arrow_right_tick, "alpha", 1f);
        arrow_right_tick_anim.setDuration(500);

        middle_arrow = (ImageView) findViewById(R.id.middle_arrow);
        middle_arrow.setAlpha(0f);
        middle_arrow_anim = ObjectAnimator.ofFloat(middle_arrow, "alpha", 1f);
        middle_arrow_anim.setDuration(1000);

        middle_arrow_tick = (ImageView) findViewById(R.id.middle_arrow_tick);
        middle_arrow_tick.setAlpha(0f);
        middle_arrow_tick_anim = ObjectAnimator.ofFloat(middle_arrow_tick, "alpha", 1f);
        middle_arrow_tick_anim.setDuration(500);

        dotted_line = (ImageView) findViewById(R.id.dotted_line);
        dotted_line.setAlpha(0f);
        dotted_line_anim = ObjectAnimator.ofFloat(dotted_line, "alpha", 1f);
        dotted_line_anim.setDuration(1000);

        tic_color = (ImageView) findViewById(R.id.tic_color);
        tic_color.setAlpha(0f);
        tic_color_anim = ObjectAnimator.ofFloat(tic_color, "alpha", 1f);
        tic_color_anim.setDuration(500);

        AnimatorSet animatorSet = new AnimatorSet();
        // Each image fades in only after the one before it finishes, so this argument order is the
        // on-screen order. The full run is the 500 ms delay plus six 1000 ms fades and three 500
        // ms fades: 500 + 6000 + 1500 = 8000 ms.
        animatorSet.playSequentially(mobile_screen_anim, drive_icon_anim, wifi_router_anim,
                arrow_right_anim, arrow_right_tick_anim,
                middle_arrow_anim, middle_arrow_tick_anim,
                dotted_line_anim, tic_color_anim);

        animatorSet.addListener(new AnimatorListenerAdapter() {
            // Records whether the set was cancelled, because the framework calls onAnimationEnd
            // after onAnimationCancel too; it is reset in onAnimationStart so that a restarted set
            // is not still treated as cancelled.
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
                // Only after a complete run are the two plain arrows hidden again, leaving their
                // tick images shown; a cancelled run leaves every image at whatever alpha it had
                // reached.
                if (!mCanceled) {
                    arrow_right.setAlpha(0f);
                    middle_arrow.setAlpha(0f);
                }
            }
        });
        animatorSet.start();

        Button connect_button = (Button) findViewById(R.id.open_wifi);
        connect_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Open Wi-Fi Settings
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                // Restart the app from the initialization screen on return
                ConnectApplication.shouldRestart = true;
                // finish runs after startActivity, so the settings screen opens over a closing
                // activity and backing out of settings does not return here.
                finish();
            }
        });

        // Format next steps text
        TextView successtext = (TextView) findViewById(R.id.internet_six_text1);
        successtext.setTypeface(ConnectUIFactory.getRegularTypeface());
        // The layout text must contain the literal {wifi-name} token for the name to appear, and
        // the launching intent must carry a "wifi-name" string extra, since String.replace throws
        // NullPointerException when the replacement is null.
        successtext.setText(successtext.getText().toString().replace("{wifi-name}", getIntent().getStringExtra("wifi-name")));
    }
}
