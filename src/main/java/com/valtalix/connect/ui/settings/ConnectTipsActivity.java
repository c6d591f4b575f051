/*
 * Shows one tip: a title, a message and a looping bundled video chosen by the integer "INDEX"
 * extra, under a custom action bar whose back button closes the screen. All the work is in
 * onCreate, which fills the texts and picks a raw video resource for indices 1 to 5, starts
 * playback, and hides a placeholder view once the player is prepared. The launching intent must
 * carry extras, because getExtras() is dereferenced without a check.
 */
package com.valtalix.connect.ui.settings;

import android.app.ActionBar;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.valtalix.connect.AbstractConnectActivity;
import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;

public class ConnectTipsActivity extends AbstractConnectActivity {
    
    private ViewGroup mHelpSettingsFragmentContainer = null;
    
    private VideoView videoView;
    private LinearLayout videoViewContainer;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wfd_tips);
        
        

        // The layout wfd_tips must contain videoView, title, message and placeholder ids, since
        // each lookup here and in the listener is used without a null check.
        videoView = (VideoView) findViewById(R.id.videoView);
        
        TextView title = (TextView) findViewById(R.id.title);
        TextView message = (TextView) findViewById(R.id.message);
        
        title.setTypeface(ConnectUIFactory.getRegularTypeface());
        message.setTypeface(ConnectUIFactory.getRegularTypeface());
        
        
        
        // Bundle.getInt returns 0 when "INDEX" is absent, and 0 matches none of the branches
        // below; an intent with no extras at all fails here.
        int index = getIntent().getExtras().getInt("INDEX");
        
        // uri stays null for any index outside 1 to 5, and title and message then keep whatever
        // text the layout gives them.
        Uri uri = null;
        if(index == 1) {
           title.setText(getResources().getString(R.string.settings_help_tips1_title));
           message.setText(getResources().getString(R.string.settings_help_tips1_message));
           uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.wfd_rotate);
        } else if(index == 2) {
           title.setText(getResources().getString(R.string.settings_help_tips2_title));
           message.setText(getResources().getString(R.string.settings_help_tips2_message));
           uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.wfd_connect_device);
        } else if(index == 3) {
           title.setText(getResources().getString(R.string.settings_help_tips3_title));
           message.setText(getResources().getString(R.string.settings_help_tips3_message));
           uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.wfd_disconnect_device);
        } else if(index == 4) {
           title.setText(getResources().getString(R.string.settings_help_tips4_title));
           message.setText(getResources().getString(R.string.settings_help_tips4_message));
           uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.wfd_listen_music);
        } else if(index == 5) {
           title.setText(getResources().getString(R.string.settings_help_tips5_title));
           message.setText(getResources().getString(R.string.settings_help_tips5_message));
           uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.wfd_stream_movie);
        }    
        
        videoView.setVideoURI(uri);

        videoView.requestFocus();
        videoView.start();
        
        // The callback runs once the media is prepared. Looping makes the clip repeat, and the
        // placeholder is removed only when there is a video to show.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
            	
            	mp.setLooping(true);
            	findViewById(R.id.placeholder).setVisibility(View.GONE);
            }
        });
        

  
        
        // The view is inflated with no parent because setCustomView below attaches it to the
        // action bar.
        ViewGroup actionBarLayout = 
                (ViewGroup) getLayoutInflater().inflate(R.layout.wfd_actionbar_left_right_title_custom_view, null);

        ActionBar actionBar = getActionBar();
        // The home icon and the standard title are hidden and custom display is turned on; without
        // setDisplayShowCustomEnabled(true) the inflated layout would not appear.
        actionBar.setDisplayShowHomeEnabled(false); //this removes the home/app icon from the actionbar
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionBarLayout);
        //Sets the background color for the action bar
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.wfd_actionbar_background)));
        // ActionBar.setElevation only exists from API 21, so older releases skip it; 0 removes the
        // shadow under the bar.
        if (Build.VERSION.SDK_INT >= 21) { 
            actionBar.setElevation(0);  
        }

        
        Button backButton = (Button) actionBarLayout.findViewById(R.id.btn_action_bar_back);
        backButton.setTypeface(ConnectUIFactory.getRegularTypeface());
        // The back button is labelled with the tips list title, the screen that starts this
        // activity in the code shown.
        backButton.setText(R.string.settings_help_tips_title);
        backButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	
                // finish() closes only this tip screen, which returns to the activity below it on
                // the stack.
                finish();
            }
        });
        // A transparent background leaves only the button text over the action bar colour.
        backButton.setBackground(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        TextView rightText = (TextView) actionBarLayout.findViewById(R.id.txt_action_bar_right_title);
        rightText.setTypeface(ConnectUIFactory.getRegularTypeface());
        rightText.setText(R.string.emptyContentDescription);
    }
}
