/*
 * Hosts the Tips & Tricks list. onCreate adds a preference-based fragment to the activity_content
 * container unless one with the same tag is already there, then replaces the standard action bar
 * with a custom one whose back button finishes the activity. In the fragment, three preferences
 * each start ConnectTipsActivity with an "INDEX" extra of 1, 2 or 3, and that activity uses the
 * number to choose its title, message and video. onStart records an engagement event each time the
 * screen becomes visible.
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

import com.valtalix.connect.AbstractConnectActivity;
import com.valtalix.connect.R;
import com.valtalix.connect.localytics.LocalyticsConstants;
import com.valtalix.connect.ui.ConnectUIFactory;

/**
 * Implements the Tips & Tricks screen.
 */
public class ConnectTipsMainActivity extends AbstractConnectActivity {
    
    private ViewGroup mHelpSettingsFragmentContainer = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wfd_tips_activity);
        
        // The container needs an id, since its getId() is the target the fragment is added to.
        mHelpSettingsFragmentContainer = (ViewGroup) findViewById(R.id.activity_content);
        
        // retrieve or create the fragment
        FragmentManager fm = getFragmentManager();
        // After a configuration change the FragmentManager restores the fragment under its tag, so
        // this lookup stops a second copy being stacked on the restored one. The cast assumes any
        // fragment under that tag is a ConnectHelpFragment.
        Fragment settingsFragment = (ConnectHelpFragment) fm.findFragmentByTag(ConnectHelpFragment.FRAG_TAG);
        if(settingsFragment == null) {
            // commit() only schedules the transaction, so the fragment is attached after onCreate
            // returns. Because nothing goes on the back stack, Back finishes the activity instead
            // of removing the fragment.
            fm.beginTransaction().add(mHelpSettingsFragmentContainer.getId(), new ConnectHelpFragment(), ConnectHelpFragment.FRAG_TAG).disallowAddToBackStack().commit();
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
        // Here the back button is labelled with the help menu title, the screen finish() returns
        // to.
        backButton.setText(R.string.menu_help);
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
    
   

    /* (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
        // onStart runs again whenever the activity comes back into view, for example when a tip
        // screen closes, so the event is logged once per return and not once per launch.
        LocalyticsConstants.engage(this, "tips_and_tricks_opened");  
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        // Nothing is added here beyond the superclass behaviour.
        super.onStop();
    }


    /**
     * Implementation of the Tips & Tricks list fragment.
     */
    public static class ConnectHelpFragment extends AbstractConnectSettingsFragment {
        
        /**
         * Fragment tag to retrieve this fragment instance from the fragment manager.
         */
        public static final String FRAG_TAG = "fragment-" + ConnectHelpFragment.class.getName();
        
        @Override
        public boolean overrideAnimations() {
            return false;
        }
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);  
            // The preferences must be added from XML before any findPreference call; a key missing
            // from wfd_settings_tips_main makes findPreference return null and the next line
            // throw.
            addPreferencesFromResource(R.xml.wfd_settings_tips_main);
           
            // The key comes from a string resource and has to match the key used in the preference
            // XML.
            Preference scanTips1 = findPreference(getString(R.string.settings_help_tips1_prefKey));
            scanTips1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
               
                @Override
                public boolean onPreferenceClick(Preference preference) {
                	
                	 Intent firstRunIntent = new Intent(getActivity(), ConnectTipsActivity.class);
                	 // INDEX 1 makes ConnectTipsActivity show the tips1 title and message with the
                	 // wfd_rotate video; 2 and 3 below select the connect and disconnect clips.
                	 firstRunIntent.putExtra("INDEX", 1);
                     startActivity(firstRunIntent);
                    // Returning true marks the click as handled.
                    return true;
                }
            });
            
            Preference scanTips2 = findPreference(getString(R.string.settings_help_tips2_prefKey));
            scanTips2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
               
                @Override
                public boolean onPreferenceClick(Preference preference) {
                	
                	 Intent firstRunIntent = new Intent(getActivity(), ConnectTipsActivity.class);
                	 firstRunIntent.putExtra("INDEX", 2);
                     startActivity(firstRunIntent);
                    return true;
                }
            });
            
            Preference scanTips3 = findPreference(getString(R.string.settings_help_tips3_prefKey));
            scanTips3.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
               
                @Override
                public boolean onPreferenceClick(Preference preference) {
                	
                	 Intent firstRunIntent = new Intent(getActivity(), ConnectTipsActivity.class);
                	 firstRunIntent.putExtra("INDEX", 3);
                     startActivity(firstRunIntent);
                    return true;
                }
            });
           
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The superclass builds the view; the cast below assumes its layout has a ListView
            // with android.R.id.list.
            View view = super.onCreateView(inflater, container, savedInstanceState);
            
            //use the ListView id to find the ListView for the fragment
            ListView list = (ListView) view.findViewById(android.R.id.list);
    
            list.setDivider(getResources().getDrawable(R.drawable.wfd_perference_separator));
            // setDividerHeight takes pixels, so dividers are 2 px thick on every screen density.
            list.setDividerHeight(2); 
            list.setVerticalScrollBarEnabled(false);
            // Clearing the padding removes the list's inset, so rows and dividers reach the
            // container's edges.
            list.setPadding(0, 0, 0, 0);
            
            return view;
        }
    }
}
