/*
 * Shows a help text screen. It applies the app's regular typeface to a title and four body text
 * views whose wording comes from the layout itself. It also replaces the action bar with the same
 * custom left/right title view used by the other settings screens; the left button there shows
 * this screen's title and closes the activity.
 */
package com.valtalix.connect.ui.settings;

import android.app.ActionBar;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valtalix.connect.AbstractConnectActivity;
import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;

/**
 * Activity that shows the "more info" help text
 *
 */
public class ConnectMoreInfoActivity extends AbstractConnectActivity
{
    /**
     * Container for the help settings fragment (currently unused)
     */
    private ViewGroup mHelpSettingsFragmentContainer = null;

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wfd_moreinfo_activity);

        // The five views are looked up only to set their typeface; their text is never changed
        // here, so any wording change belongs in the layout or string resources.
        TextView title = (TextView) findViewById(R.id.moreInfoTitleTV);
        TextView tv1 = (TextView) findViewById(R.id.moreInfoTV1);
        TextView tv2 = (TextView) findViewById(R.id.moreInfoTV2);
        TextView tv3 = (TextView) findViewById(R.id.moreInfoTV3);
        TextView tv4 = (TextView) findViewById(R.id.moreInfoTV4);

        title.setTypeface(ConnectUIFactory.getRegularTypeface());
        tv1.setTypeface(ConnectUIFactory.getRegularTypeface());
        tv2.setTypeface(ConnectUIFactory.getRegularTypeface());
        tv3.setTypeface(ConnectUIFactory.getRegularTypeface());
        tv4.setTypeface(ConnectUIFactory.getRegularTypeface());

        // Inflated with no parent because setCustomView below attaches it to the action bar.
        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.wfd_actionbar_left_right_title_custom_view, null);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionBarLayout);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.wfd_actionbar_background)));
        // setElevation exists only from API 21; a zero elevation removes the shadow under the bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            actionBar.setElevation(0);
        }

        Button backButton = (Button) actionBarLayout.findViewById(R.id.btn_action_bar_back);
        backButton.setTypeface(ConnectUIFactory.getRegularTypeface());
        backButton.setText(R.string.settings_help_moreinfo_title);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Closes with finish alone, with no overridePendingTransition call, so the
                // platform's default close transition runs.
                finish();
            }
        });
        backButton.setBackground(new ColorDrawable(getResources().getColor( android.R.color.transparent)));
        TextView rightText = (TextView) actionBarLayout.findViewById(R.id.txt_action_bar_right_title);
        rightText.setTypeface(ConnectUIFactory.getRegularTypeface());
        rightText.setText(R.string.emptyContentDescription);
    }
}
