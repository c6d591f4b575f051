/*
 * Lets the user pick a power-save timeout of 0, 15, 30 or 60 for the SDK's current device and send
 * it to that device. The activity holds the pending choice in mTimeout, which it loads from the
 * device settings in onCreate. The nested preference fragment writes that field from its row click
 * listeners and reads it once in onActivityCreated to check the matching row. OK compares mTimeout
 * with the device's current value and either just closes or calls saveTimeout. saveTimeout shows a
 * progress dialog, sends the value, and on the UI thread closes on success or shows a warning
 * dialog on error.
 */
package com.valtalix.connect.ui.settings;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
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
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.widget.ConnectAlertDialogFragment;
import com.valtalix.connect.ui.widget.ConnectAlertDialogTypes;
import com.valtalix.connect.ui.widget.ConnectCheckPreference;
import com.valtalix.connect.ui.widget.ConnectProgressDialogFragment;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.settings.IPowerSaveTimerChangedHandler;

public class ConnectDeviceTimerActivity extends AbstractConnectActivity {

    /**
     * Container whose id is the target when the timer fragment is added.
     */
    private ViewGroup mTimerSettingsFragmentContainer = null;
    /**
     * Pending timeout shared with ConnectTimerFragment, which reads and writes it directly. It
     * stays 0 when there is no device or no settings, so the fragment then checks the first row.
     */
    private int mTimeout = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.wfd_device_settings_timer_activity);
        mTimerSettingsFragmentContainer = (ViewGroup) findViewById(R.id.activity_content);

        FragmentManager fm = getFragmentManager();

        // Looking the fragment up by tag first avoids adding a second copy when a recreated
        // activity already has the restored fragment.
        Fragment settingsFragment = fm.findFragmentByTag(ConnectTimerFragment.FRAG_TAG);
        if (settingsFragment == null) {
            // commit() runs later, after onCreate returns. By the time the fragment's
            // onActivityCreated reads mTimeout, it already holds the device value loaded below.
            fm.beginTransaction()
              .add(mTimerSettingsFragmentContainer.getId(), new ConnectTimerFragment(), ConnectTimerFragment.FRAG_TAG)
              .disallowAddToBackStack()
              .commit();
        }

        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.wfd_actionbar_left_right_title_custom_view, null);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionBarLayout);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.wfd_actionbar_background)));
        // ActionBar.setElevation exists only from API 21, so the call is guarded.
        if (Build.VERSION.SDK_INT >= 21) {
            actionBar.setElevation(0);
        }

        Button backButton = (Button) actionBarLayout.findViewById(R.id.btn_action_bar_back);
        backButton.setTypeface(ConnectUIFactory.getRegularTypeface());
        backButton.setText(R.string.settings_device_powerSaveTimer_title);
        // Closes with the same slide animation that onBackPressed uses.
        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                ConnectDeviceTimerActivity.this.finish();
                ConnectDeviceTimerActivity.this.overridePendingTransition(R.anim.right_slide_in_left,
                                                                          R.anim.right_slide_out_left);
            }
        });
        backButton.setBackground(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        
        TextView rightText = (TextView) actionBarLayout.findViewById(R.id.txt_action_bar_right_title);
        rightText.setTypeface(ConnectUIFactory.getRegularTypeface());
        rightText.setText(R.string.emptyContentDescription);
        
        // Seeds the selection from the device so the fragment can check the value now in force.
        Device device = mWearableSdk.getCurrentDevice();
        if (device != null) {
            ISettingsManager settings = device.getDeviceSettings();
            if (settings != null) {
                mTimeout = settings.getTimeout();
            }
        }

        Button okButton = (Button) this.findViewById(R.id.ok_button);
        // findViewById returns null when the layout has no ok_button, and in that case no confirm
        // action is wired.
        if (okButton != null) {
            okButton.setTypeface(ConnectUIFactory.getBoldTypeface());
            okButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View arg0) {
                    // The device and settings are read again at click time rather than kept from
                    // onCreate. If either is null, the click does nothing.
                    Device device = mWearableSdk.getCurrentDevice();
                    if (device != null) {
                        ISettingsManager settings = device.getDeviceSettings();
                        if (settings != null) {
                            // Example: the device reports 30. Tapping the 30 row and OK just
                            // closes; tapping the 60 row and OK sends 60 through saveTimeout.
                            if (mTimeout == settings.getTimeout()) {
                                ConnectDeviceTimerActivity.this.finish();
                                ConnectDeviceTimerActivity.this.overridePendingTransition(R.anim.right_slide_in_left,
                                                                                          R.anim.right_slide_out_left);
                            } else {
                                saveTimeout();
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Screen tagging and upload happen only while the data-sharing flag is on.
        if (LocalyticsConstants.isDataSharingOn) {
            Localytics.openSession();
            Localytics.tagScreen("Power Saver Timer");
            Localytics.upload();
        }
    }

    @Override
    public void onBackPressed() {
        // Every normal close of this screen, including a successful save, comes through here and
        // gets the slide-out animation.
        this.finish();
        ConnectDeviceTimerActivity.this.overridePendingTransition(R.anim.right_slide_in_left,
                                                                  R.anim.right_slide_out_left);
    }

    /**
     * Sends mTimeout to the current device behind a modal progress dialog; with no device it
     * simply closes.
     */
    private void saveTimeout() {
        Device device = mWearableSdk.getCurrentDevice();
        if (device != null) {
            final FragmentManager fm = getFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();

            // Cleanup any left over progress dialog fragment
            Fragment oldFrag = fm.findFragmentByTag(ConnectProgressDialogFragment.FRAG_TAG);
            // An earlier progress dialog is removed in the same transaction that shows the new
            // one, so two never stack.
            if (oldFrag != null) {
                transaction.remove(oldFrag);
                transaction.addToBackStack(null);
            }

            // Add the new progress dialog fragment
            String message = getResources().getString(R.string.settings_device_timeout_saving);
            final ConnectProgressDialogFragment progress = ConnectProgressDialogFragment.newInstance(message);
            // show(transaction, tag) commits the transaction, and executePendingTransactions runs
            // it at once. The dialog therefore exists before the device call starts and before
            // either callback can dismiss it.
            progress.show(transaction, ConnectProgressDialogFragment.FRAG_TAG);
            fm.executePendingTransactions();

            // Both handler methods post their work with runOnUiThread, since dismissing dialogs
            // and finishing the activity belong on the UI thread.
            device.changePowerSaveTimeout(mTimeout,
                                          new IPowerSaveTimerChangedHandler() {
                @Override
                public void powerSaveTimerChanged(Device device, int newValue) {
                    runOnUiThread(new Runnable (){
                        @Override
                        public void run() {
                            progress.dismiss();
                            // Success closes the screen through onBackPressed, so the exit
                            // animation matches a manual back.
                            ConnectDeviceTimerActivity.this.onBackPressed();
                        }
                    });
                }

                @Override
                public void powerSaveTimerChangeError(Device device, PowerSaveTimerChangedErrors code) {
                    runOnUiThread(new Runnable (){
                        @Override
                        public void run() {
                            progress.dismiss();
                            // On error the activity stays open and mTimeout keeps the choice, so
                            // pressing OK again retries the same value.
                            complainAboutSaveError();
                        }
                    });
                }
            });
        } else {
        	// With no current device there is nothing to save, so the screen just closes.
        	ConnectDeviceTimerActivity.this.onBackPressed();
        }
    }

    /**
     * Shows a warning alert for a failed save. Any alert still present under the same tag is
     * removed first, so repeated failures leave only one dialog.
     */
    private void complainAboutSaveError() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // Cleanup any left over alert dialog fragment
        Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
        if (oldFrag != null) {
            transaction.remove(oldFrag);
            transaction.addToBackStack(null);
        }

        // Add the new alert dialog fragment
        String message = getResources().getString(R.string.settings_device_timeout_save_error);
        ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertWarn,
                                                                                  message);
        alert.show(transaction, ConnectAlertDialogFragment.FRAG_TAG);
        // Runs the commit made by show() at once rather than waiting for the next main-loop pass.
        fm.executePendingTransactions();
    }

    /**
     * Preference list with four check rows that act as a single choice for the activity's
     * mTimeout. It must be hosted by ConnectDeviceTimerActivity, because every listener and
     * onActivityCreated cast getActivity() to it.
     */
    public static class ConnectTimerFragment extends AbstractConnectSettingsFragment {

        /**
         * The class name makes the tag distinct, and the activity uses it to find an existing
         * instance.
         */
        public final static String FRAG_TAG = "fragment-" + ConnectTimerFragment.class.getName();

        private ConnectCheckPreference mNonePref = null;
        private ConnectCheckPreference m15Pref = null;
        private ConnectCheckPreference m30Pref = null;
        private ConnectCheckPreference m60Pref = null;

        @Override
        public boolean overrideAnimations() { return false; }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        	// The XML must define all four keys as ConnectCheckPreference rows, because each
        	// result is cast and then used without a null check.
        	addPreferencesFromResource(R.xml.wfd_settings_timer);
            mNonePref = (ConnectCheckPreference) findPreference(getString(R.string.settings_device_timeout_set_none_prefKey));
            m15Pref = (ConnectCheckPreference) findPreference(getString(R.string.settings_device_timeout_set_15_prefKey));
            m30Pref = (ConnectCheckPreference) findPreference(getString(R.string.settings_device_timeout_set_30_prefKey));
            m60Pref = (ConnectCheckPreference) findPreference(getString(R.string.settings_device_timeout_set_60_prefKey));
            
            // All checks start hidden. onActivityCreated then shows the one that matches the
            // activity's loaded value.
            mNonePref.hideCheck();
            m15Pref.hideCheck();
            m30Pref.hideCheck();
            m60Pref.hideCheck();
            
            // Each listener stores its value into the activity's mTimeout and shows only its own
            // check. Returning true reports the click as handled.
            mNonePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ((ConnectDeviceTimerActivity) getActivity()).mTimeout = 0;
                    mNonePref.showCheck();
                    m15Pref.hideCheck();
                    m30Pref.hideCheck();
                    m60Pref.hideCheck();
                    return true;
                }
            });

            m15Pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ((ConnectDeviceTimerActivity) getActivity()).mTimeout = 15;
                    mNonePref.hideCheck();
                    m15Pref.showCheck();
                    m30Pref.hideCheck();
                    m60Pref.hideCheck();
                    return true;
                }
            });

            m30Pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ((ConnectDeviceTimerActivity) getActivity()).mTimeout = 30;
                    mNonePref.hideCheck();
                    m15Pref.hideCheck();
                    m30Pref.showCheck();
                    m60Pref.hideCheck();
                    return true;
                }
            });

            m60Pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ((ConnectDeviceTimerActivity) getActivity()).mTimeout = 60;
                    mNonePref.hideCheck();
                    m15Pref.hideCheck();
                    m30Pref.hideCheck();
                    m60Pref.showCheck();
                    return true;
                }
            });
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            ConnectDeviceTimerActivity activity = (ConnectDeviceTimerActivity) getActivity();
            // By this point the activity's onCreate has run, so mTimeout holds the device value.
            // Any value other than 0, 15, 30 or 60 leaves no row checked, and OK then sees no
            // change and closes.
            if (activity.mTimeout == 0) {
                mNonePref.showCheck();
            } else if (activity.mTimeout == 15) {
                m15Pref.showCheck();
            } else if (activity.mTimeout == 30) {
                m30Pref.showCheck();
            } else if (activity.mTimeout == 60) {
                m60Pref.showCheck();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // super builds the preference list; android.R.id.list is the ListView inside that
            // view.
            View view = super.onCreateView(inflater, container, savedInstanceState);
            
            ListView list = (ListView) view.findViewById(android.R.id.list);
            list.setDivider(getResources().getDrawable(R.drawable.wfd_perference_separator));
            // setDividerHeight takes pixels, so the separator is 2 px on every screen density.
            list.setDividerHeight(2);
            list.setVerticalScrollBarEnabled(false);
            list.setPadding(0, 0, 0, 0);
            
            return view;
        }
    }
}
