/*
 * Hosts the What's New list, built the same way as the tips screen: a tagged preference fragment
 * is added to activity_content only when no restored copy exists, and a custom action bar with a
 * back button that calls finish() replaces the standard one. The fragment's two entries each open
 * their own feature activity, with no extras. onStart records an engagement event every time,
 * while onResume opens a Localytics session, tags the screen and uploads only while
 * LocalyticsConstants.isDataSharingOn is set.
 */
package com.valtalix.connect.ui.settings;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.localytics.android.Localytics;
import com.valtalix.connect.AbstractConnectActivity;
import com.valtalix.connect.R;
import com.valtalix.connect.localytics.LocalyticsConstants;
import com.valtalix.connect.ui.ConnectNewFeatureBackupActivity;
import com.valtalix.connect.ui.ConnectNewFeatureCastActivity;
import com.valtalix.connect.ui.ConnectUIFactory;

public class ConnectWhatsNewActivity extends AbstractConnectActivity {

    private ViewGroup mWhatsnewSettingsFragmentContainer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This screen uses the wfd_help_activity layout, so that layout must provide the
        // activity_content container.
        setContentView(R.layout.wfd_help_activity);
        
        mWhatsnewSettingsFragmentContainer = (ViewGroup) findViewById(R.id.activity_content);
        
        // retrieve or create the fragment
        FragmentManager fm = getFragmentManager();
        // The tag lookup keeps a fragment restored after a configuration change from being added a
        // second time.
        Fragment settingsFragment = (ConnectWhatsnewFragment) fm.findFragmentByTag(ConnectWhatsnewFragment.FRAG_TAG);
        if(settingsFragment == null) {
            // Without a back-stack entry, Back closes the whole activity instead of removing the
            // fragment first.
            fm.beginTransaction().add(mWhatsnewSettingsFragmentContainer.getId(), new ConnectWhatsnewFragment(), ConnectWhatsnewFragment.FRAG_TAG).disallowAddToBackStack().commit();
        }
        

        ViewGroup actionBarLayout = 
                (ViewGroup) getLayoutInflater().inflate(R.layout.wfd_actionbar_left_right_title_custom_view, null);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false); //this removes the home/app icon from the actionbar
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionBarLayout);
        //Sets the background color for the action bar
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.wfd_actionbar_background)));
        if (Build.VERSION.SDK_INT >= 21) { 
            actionBar.setElevation(0);  
        }

        Button backButton = (Button) actionBarLayout.findViewById(R.id.btn_action_bar_back);
        backButton.setTypeface(ConnectUIFactory.getRegularTypeface());
        // The back button takes the What's New title as its label.
        backButton.setText(R.string.settings_device_whatnew_title);
        backButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        backButton.setBackground(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        TextView rightText = (TextView) actionBarLayout.findViewById(R.id.txt_action_bar_right_title);
        rightText.setTypeface(ConnectUIFactory.getRegularTypeface());
        rightText.setText(R.string.emptyContentDescription);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The static flag is read on each resume, so a change to it takes effect the next time the
        // screen resumes.
        if(LocalyticsConstants.isDataSharingOn)
        {
            // While sharing is on, each resume opens a session, tags the screen as "Help" and asks
            // for an upload, in that order.
            Localytics.openSession();
            Localytics.tagScreen("Help");
            Localytics.upload();
        	
        }
    }


    /* (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
        // Runs on every onStart, including a return from one of the feature screens opened below.
        LocalyticsConstants.engage(this, "help_screen_opened");  
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    public void onStop() {
        // Nothing is added here beyond the superclass behaviour.
        super.onStop();
    }
    
    /**
     * Implementation of the What's New list fragment.
     */
    public static class ConnectWhatsnewFragment extends AbstractConnectSettingsFragment {
        
        /**
         * Fragment tag to retrieve this fragment instance from the fragment manager.
         */
        public static final String FRAG_TAG = "fragment-" + ConnectWhatsnewFragment.class.getName();
        
        @Override
        public boolean overrideAnimations() {
            return false;
        }

        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);  
            // The XML must be loaded before findPreference; a key missing from
            // wfd_settings_whatsnew gives null and a crash on the next line.
            addPreferencesFromResource(R.xml.wfd_settings_whatsnew);
           

            // The first entry opens ConnectNewFeatureBackupActivity; unlike the tips list, no
            // extra is sent.
            Preference backupClick = findPreference(getString(R.string.settings_whatsnew1_prefKey));
            backupClick.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
     
               @Override
               public boolean onPreferenceClick(Preference preference) {
                    Intent firstRunIntent = new Intent(getActivity(), ConnectNewFeatureBackupActivity.class);
                    startActivity(firstRunIntent);
                     return true;
                  }
             });
                 
           

            // The second entry opens ConnectNewFeatureCastActivity, again with a plain intent.
            Preference castClick = findPreference(getString(R.string.settings_whatsnew2_prefKey));
            castClick.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

               @Override
               public boolean onPreferenceClick(Preference preference) {
                    Intent firstRunIntent = new Intent(getActivity(), ConnectNewFeatureCastActivity.class);
                    startActivity(firstRunIntent);
                     return true;
                  }
             });
            }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The cast below assumes the superclass layout holds a ListView with
            // android.R.id.list.
            View view = super.onCreateView(inflater, container, savedInstanceState);
            
            //use the ListView id to find the ListView for the fragment
            ListView list = (ListView) view.findViewById(android.R.id.list);
    
            // The divider drawable, its 2 px height, the hidden scroll bar and zero padding match
            // the tips list, so both lists look the same.
            list.setDivider(getResources().getDrawable(R.drawable.wfd_perference_separator));
            list.setDividerHeight(2); 
            list.setVerticalScrollBarEnabled(false);
            list.setPadding(0, 0, 0, 0);
            
            return view;
        }
    }
    
    
    
}
