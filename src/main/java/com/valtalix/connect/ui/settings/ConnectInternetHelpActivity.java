/*
 * Shows the first internet-help screen: it hides the navigation bar, fades four images in one
 * after another, and sets up a custom action bar whose left button goes back. The Next button
 * opens ConnectInternetHelpActivity2 and finishes this activity, so Back from the next screen does
 * not return here.
 */
package com.valtalix.connect.ui.settings;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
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

public class ConnectInternetHelpActivity extends AbstractConnectActivity {

    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wfd_internet_helpscreen_one);


        //Hide the navigation bar
        View decorView = getWindow().getDecorView();
        // IMMERSIVE_STICKY lets a swipe bring the navigation bar back briefly before it hides
        // again on its own.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);

        ImageView arrow_right = (ImageView) findViewById(R.id.arrow_right);
        // ofFloat with a single value reads the current alpha as its start, so zeroing alpha first
        // makes each fade run from 0 to 1 and keeps the image hidden until its turn.
        arrow_right.setAlpha(0f);
        ObjectAnimator arrow_right_anim = ObjectAnimator.ofFloat(arrow_right, "alpha", 1);
        arrow_right_anim.setDuration(1000);


        ImageView wifi_router = (ImageView) findViewById(R.id.wifi_router);
        wifi_router.setAlpha(0f);


        ObjectAnimator wifi_router_anim = ObjectAnimator.ofFloat(wifi_router, "alpha", 1);
        wifi_router_anim.setDuration(1000);


        ImageView arrow_left = (ImageView) findViewById(R.id.arrow_left);
        arrow_left.setAlpha(0f);

        ObjectAnimator arrow_left_anim = ObjectAnimator.ofFloat(arrow_left, "alpha", 1);
        arrow_left_anim.setDuration(1000);

        ImageView drive_icon = (ImageView) findViewById(R.id.drive_icon);
        drive_icon.setAlpha(0f);

        ObjectAnimator drive_icon_anim = ObjectAnimator.ofFloat(drive_icon, "alpha", 1);
        drive_icon_anim.setDuration(1000);

        AnimatorSet animatorSet = new AnimatorSet();
        // Played one after another at 1000 ms each, the four fades finish about 4000 ms after
        // start, in the order right arrow, router, left arrow, drive icon.
        animatorSet.playSequentially(arrow_right_anim, wifi_router_anim, arrow_left_anim, drive_icon_anim);
        animatorSet.start();

        TextView text2 = (TextView) findViewById(R.id.internet_one_text2);
        text2.setTypeface(ConnectUIFactory.getRegularTypeface());

        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);




        //Toolbar setup
        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(
                R.layout.wfd_actionbar_left_right_title_custom_view, null);

        ActionBar actionBar = getActionBar();
        assert actionBar != null;
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionBarLayout);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
                .getColor(R.color.wfd_actionbar_background)));

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            actionBar.setElevation(0);

        mActionBarButton = (Button) actionBarLayout.findViewById(
                R.id.btn_action_bar_back);

        mActionBarButton.setTypeface(ConnectUIFactory.getRegularTypeface());
        mActionBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // onBackPressed goes through the activity's normal back handling instead of
                // calling finish directly.
                onBackPressed();
            }
        });

        mActionBarButton.setBackground(new ColorDrawable(getResources().getColor(android.R.color
                .transparent)));

        TextView rightText = (TextView) actionBarLayout.findViewById(
                R.id.txt_action_bar_right_title);

        rightText.setTypeface(ConnectUIFactory.getRegularTypeface());
        rightText.setText(R.string.emptyContentDescription);

        // The left button is labeled from the benefit_sidelink resource, set after the right
        // title.
        mActionBarButton.setText(R.string.benefit_sidelink);

        //Button to advance to next screen
        Button nextButton = (Button) findViewById(R.id.internet_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConnectInternetHelpActivity.this, ConnectInternetHelpActivity2.class);
                startActivity(intent);
                finish();
            }
        });


    }

    /**
     * Left action-bar button, assigned and wired only in onCreate.
     */
    private Button mActionBarButton;
}
