/*
 * Hosts the settings screen for the current wearable device: the activity builds a custom action
 * bar and adds one preference fragment, and the fragment fills in enabled states and summaries
 * from the SDK's current device. The activity owns a ContactManager that the fragment reads
 * directly through getActivity() to build the contact backup and restore summaries. Backup and
 * restore clicks go to a headless permission helper fragment, and the activity's
 * ContactsPermissionCallback methods then launch the backup or restore screen with the manager
 * passed as an intent extra. When contact backups finish loading, the activity posts a summary
 * refresh to the fragment on the UI thread. Choosing to change device detaches the current device
 * and restarts the device picker as a fresh task.
 */
package com.valtalix.connect.ui.settings;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.localytics.android.Localytics;
import com.valtalix.connect.AbstractConnectActivity;
import com.valtalix.connect.ConnectApplication;
import com.valtalix.connect.R;
import com.valtalix.connect.localytics.LocalyticsConstants;
import com.valtalix.connect.permissions.ContactsPermissionCheckFragment;
import com.valtalix.connect.ui.ConnectDevicePickerActivity;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.settings.contacts.ConnectContactBackupActivity;
import com.valtalix.connect.ui.settings.contacts.ConnectContactRestoreActivity;
import com.valtalix.connect.ui.widget.ConnectAlertDialogFragment;
import com.valtalix.connect.ui.widget.ConnectAlertDialogTypes;
import com.valtalix.connect.ui.widget.ConnectPreference;
import com.valtalix.connect.ui.widget.ConnectSwitchPreference;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.contacts.ContactBackup;
import com.lorberia.sdk.contacts.ContactManager;
import com.lorberia.sdk.contacts.IContactBackupsLoadedHandler;
import com.lorberia.sdk.data.Device;

public class ConnectDeviceSettingsActivity extends AbstractConnectActivity implements
        IContactBackupsLoadedHandler,
        ContactsPermissionCheckFragment.ContactsPermissionCallback {
    /**
     * Intent extra key that the change-device handler puts on the picker intent, with the value
     * false.
     */
    public static final String NO_CHANGE_DRIVE = "no_change_drive";

    private ViewGroup mDeviceSettingsFragmentContainer = null;

    /**
     * Either the instance the framework restored, found by tag, or a newly added one;
     * contactBackupsLoaded forwards to it, so it must be set before any backups-loaded callback.
     */
    private ConnectDeviceSettingsFragment mFragment = null;

    /**
     * Shared with the fragment, which reads it directly in lastBackupString and lastRestoreString.
     * It is null after a backup hand-off until onResume rebuilds it, and those readers treat null
     * the same as a device without contacts support.
     */
    private ContactManager mContacts = null;

    /**
     * Placeholders replaced with String.replace inside localized resource strings; a resource that
     * lacks the tag comes back unchanged.
     */
    private static final String BACKUP_FORMAT_TAG = "{last-backup}";
    private static final String VALUE_FORMAT_TAG = "{value}";
    private static final String RESTORE_FORMAT_TAG = "{last-restore}";
    /**
     * Replaced with the drive type string in the firmware-update-complete message.
     */
    private static String FW_DEVICE_FORMAT = "{device-type}";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wfd_device_settings_activity);

        mDeviceSettingsFragmentContainer = (ViewGroup) findViewById(R.id.activity_content);

        FragmentManager fm = getFragmentManager();
        // Looking up by tag first reuses the fragment the framework restored after a configuration
        // change, so a second copy is not stacked on top of it.
        mFragment = (ConnectDeviceSettingsFragment) fm.findFragmentByTag(ConnectDeviceSettingsFragment.FRAG_TAG);

        if (mFragment == null) {
            mFragment = new ConnectDeviceSettingsFragment();
            // Not on the back stack, so pressing back finishes the activity instead of popping the
            // fragment and leaving an empty container.
            fm.beginTransaction().
                    add(R.id.activity_content, mFragment, ConnectDeviceSettingsFragment.FRAG_TAG).
                    disallowAddToBackStack().
                    commit();
        }

        // Inflated with a null parent because the view is handed to the action bar as its custom
        // view below.
        ViewGroup actionBarLayout = (ViewGroup)getLayoutInflater().inflate(R.layout.wfd_actionbar_left_right_title_custom_view, null);

        ActionBar actionBar = getActionBar();
        // Java assertions are normally off at runtime on Android, so this states an expectation
        // rather than checking it.
        assert actionBar != null;

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionBarLayout);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.wfd_actionbar_background)));

        // setElevation exists only from API 21, so older releases skip it and keep the default
        // action bar shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0);
        }

        Button backButton = (Button)actionBarLayout.findViewById(R.id.btn_action_bar_back);
        backButton.setTypeface(ConnectUIFactory.getRegularTypeface());
        backButton.setText(R.string.menu_settings);
        // Labelled with the settings title; tapping it only finishes this activity, returning to
        // whatever screen started it.
        backButton.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        backButton.setBackground(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        TextView rightText = (TextView)actionBarLayout.findViewById(R.id.txt_action_bar_right_title);
        rightText.setTypeface(ConnectUIFactory.getRegularTypeface());
        rightText.setText(R.string.emptyContentDescription);

        // On a fresh instance mContacts is always null here; the same construction is repeated in
        // onResume to cover the backup hand-off.
        if (mContacts == null) {
            mContacts = new ContactManager(this, getResources().getString(R.string.settings_device_contacts_contacts));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sends the analytics event on every start, including each return from a sub-screen.
        LocalyticsConstants.engage(this, "settings_screen_opened");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilds the manager after onContactsPermissionGranted nulled it for a backup launch, so
        // the summaries have a source again when the user comes back.
        if (mContacts == null) {
            mContacts = new ContactManager(this, getResources().getString(R.string.settings_device_contacts_contacts));
        }
    }

    // ----------------------------------------------------------------------------------------------
    // IContactBackupsLoadedHandler methods
    // ----------------------------------------------------------------------------------------------
    @Override
    public void contactBackupsLoaded() {
        // The callback can arrive on any thread, while preference views may only be touched on the
        // main thread, so the refresh is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFragment.updateBackupInfo();
            }
        });
    }

    //----------------------------------------------------------------------------------
    // ContactsPermissionCheckFragment.ContactsPermissionCallback methods
    //----------------------------------------------------------------------------------
    @Override
    public void onContactsPermissionGranted(boolean forBackup) {
        // forBackup is true for a request from the backup preference and false for one from the
        // restore preference.
        if (forBackup) {
            // Backup needs only contacts support; restore also needs loaded backup info and at
            // least one backup, the same conditions under which lastRestoreString shows a date.
            if (mContacts.getSupportsContacts()) {
                Intent launchContactsActivity = new Intent(this, ConnectContactBackupActivity.class);
                // putExtra only accepts this object if ContactManager is Serializable or
                // Parcelable, so the receiving screen works on its own copy read from the intent.
                launchContactsActivity.putExtra("CONTACT_MANAGER_DATA", mContacts);
                startActivity(launchContactsActivity);
                overridePendingTransition(R.anim.right_slide_in_right, R.anim.right_slide_out_right);

                // mContacts now belongs to ConnectContactBackupActivity; onResume creates a fresh one
                mContacts = null;
            }
        } else {
            if (mContacts.getSupportsContacts() && mContacts.hasLastBackupInfo() && mContacts.hasAtLeastOneBackup()) {
                Intent launchContactsActivity = new Intent(this, ConnectContactRestoreActivity.class);
                launchContactsActivity.putExtra("CONTACT_MANAGER_DATA", mContacts);
                startActivity(launchContactsActivity);
                overridePendingTransition(R.anim.right_slide_in_right, R.anim.right_slide_out_right);
            }
        }
    }

    /**
     * A denial does nothing: no screen opens and the preferences stay as they were.
     */
    @Override
    public void onContactsPermissionDenied(boolean forBackup) {

    }

    // ----------------------------------------------------------------------------------------------
    // ConnectDeviceSettingsFragment
    // ----------------------------------------------------------------------------------------------
    public static class ConnectDeviceSettingsFragment extends AbstractConnectSettingsFragment {
        /**
         * Tag derived from the class name, e.g.
         * "fragment-com.valtalix.connect.ui.settings.ConnectDeviceSettingsActivity$ConnectDeviceSettingsFragment".
         */
        public static final String FRAG_TAG = "fragment-" + ConnectDeviceSettingsFragment.class.getName();

        private ConnectPreference mSetPasswordPref = null;

        private ConnectPreference mWifiNamePref = null;

        private ConnectSwitchPreference mAnonDataSharingPref = null;

        private ConnectPreference mAboutPref = null;

        private ConnectPreference mPowerSaveTimerPref = null;

        // "What's New" preference; only one of mNoNewPref / mNewPref is shown at a time
        private ConnectPreference mWhatsNewPref = null;
        /**
         * Two alternative What's New entries from the XML; setWhatsNewPreference keeps one of them
         * on screen and stores it in mWhatsNewPref.
         */
        private ConnectPreference mNoNewPref = null;
        private ConnectPreference mNewPref = null;

        private ConnectPreference mBackupContactsPref = null;

        private ConnectPreference mRestoreContactsPref = null;

        private ConnectPreference mChangeDevicePref = null;

        private boolean doingFwUpdate = false;

        /**
         * Headless fragment added by tag only, with no container; it runs the contacts permission
         * check for both backup and restore.
         */
        private ContactsPermissionCheckFragment mPermissionHelper = null;

        @Override
        public boolean overrideAnimations() {
            return true;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Must run before the findPreference calls below. The casts assume the XML declares
            // these keys with the ConnectPreference and ConnectSwitchPreference types; any other
            // type throws ClassCastException here.
            addPreferencesFromResource(R.xml.wfd_settings_device);

            mSetPasswordPref = (ConnectPreference)this.findPreference(getString(R.string.settings_device_password_prefKey));
            mWifiNamePref = (ConnectPreference)this.findPreference(getString(R.string.settings_device_changeWifiName_prefKey));
            mAnonDataSharingPref = (ConnectSwitchPreference)this.findPreference(getString(R.string.settings_device_anonymousDataSharing_prefKey));
            mAboutPref = (ConnectPreference)this.findPreference(getString(R.string.settings_device_about_prefKey));
            mPowerSaveTimerPref = (ConnectPreference)this.findPreference(getString(R.string.settings_device_powerSaveTimer_prefKey));
            mNewPref = (ConnectPreference)this.findPreference(getString(R.string.settings_device_whatnew_prefKey));
            mNoNewPref = (ConnectPreference)this.findPreference(getString(R.string.settings_device_nonew_prefKey));
            mChangeDevicePref = (ConnectPreference)this.findPreference(getString(R.string.settings_device_changeDeviceSettings_prefKey));
            mBackupContactsPref = (ConnectPreference)this.findPreference(getString(R.string.settings_device_backupContacts_prefKey));
            mRestoreContactsPref = (ConnectPreference)this.findPreference(getString(R.string.settings_device_restoreContacts_prefKey));

            // Also called from onResume, so the entry is chosen again each time the screen comes
            // back.
            setWhatsNewPreference();

            // Looking up the helper by tag reuses the one that survived recreation instead of
            // adding a duplicate.
            mPermissionHelper = (ContactsPermissionCheckFragment)getFragmentManager().findFragmentByTag("ContactsPermChkFragment");
            if (mPermissionHelper == null) {
                mPermissionHelper = ContactsPermissionCheckFragment.newInstance();
                getFragmentManager().beginTransaction()
                        .add(mPermissionHelper, "ContactsPermChkFragment")
                        .commit();
            }

            mSetPasswordPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent launchNameActivity = new Intent(getActivity(), ConnectDevicePasswordActivity.class);
                    startActivity(launchNameActivity);
                    getActivity().overridePendingTransition(R.anim.right_slide_in_right, R.anim.right_slide_out_right);
                    // Returning false leaves the click unconsumed, so the preference's default
                    // handling still runs after the launch.
                    return false;
                }
            });

            mWifiNamePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent launchNameActivity = new Intent(getActivity(), ConnectDeviceNameActivity.class);
                    startActivity(launchNameActivity);
                    getActivity().overridePendingTransition(R.anim.right_slide_in_right, R.anim.right_slide_out_right);
                    return false;
                }
            });

            mAboutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent launchNameActivity = new Intent(getActivity(), ConnectAboutActivity.class);
                    startActivity(launchNameActivity);
                    getActivity().overridePendingTransition(R.anim.right_slide_in_right, R.anim.right_slide_out_right);
                    return false;
                }
            });

            // No arrow, because this entry leaves the settings flow entirely instead of opening a
            // sub-screen.
            mChangeDevicePref.hideArrow();
            mChangeDevicePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Device device = mWearableSdk.getCurrentDevice();
                    if (device != null) {
                        // A running or paused auto backup is warned about, since switching device
                        // interrupts it; every other state shows nothing.
                        switch (device.getAutoBackupManager().getBackupState()) {
                            case ABS_SDKPaused:
                            case ABS_BatteryPaused:
                            case ABS_Running:
                                Toast.makeText(getActivity(),
                                               R.string.backup_status_interrupted,
                                               Toast.LENGTH_LONG).show();
                                break;
                            default:
                        }
                        if (getActivity() instanceof AbstractConnectActivity) {
                            AbstractConnectActivity act = (AbstractConnectActivity) getActivity();
                            act.stopMusic();
                        }
                        // The SDK's current device is cleared first, and monitoring is then ended
                        // on the local reference the handler still holds.
                        mWearableSdk.setCurrentDevice(null);
                        device.endDeviceMonitoring();
                    }

                    Intent in = new Intent(getActivity(), ConnectDevicePickerActivity.class);
                    // NEW_TASK together with CLEAR_TASK wipes the existing back stack, so the
                    // picker becomes the only screen; finishing this activity as well leaves
                    // nothing behind it.
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    in.putExtra(NO_CHANGE_DRIVE, false);
                    startActivity(in);
                    getActivity().finish();

                    // Returns true to mark the click handled, unlike the navigation handlers
                    // above.
                    return true;
                }
            });

            // The stored flag is toggled rather than set from isChecked. For example, if it is
            // stored as false, Localytics is initialized first and the flag then becomes true.
            mAnonDataSharingPref.setSwitchHandler(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (!ConnectUIFactory.shouldCollectUsageData()) {
                        // Turning on...update Localytics
                        ConnectApplication.initializeLocalytics();
                    }
                    ConnectUIFactory.setCollectUsageData(!ConnectUIFactory.shouldCollectUsageData());
                    // The refresh resets the switch to the stored flag, so the switch always shows
                    // the persisted value.
                    updatePreferencesWithDeviceSettings();
                }
            });

            mPowerSaveTimerPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent launchContactsActivity = new Intent(getActivity(), ConnectDeviceTimerActivity.class);
                    startActivity(launchContactsActivity);
                    getActivity().overridePendingTransition(R.anim.right_slide_in_right, R.anim.right_slide_out_right);
                    return false;
                }
            });

            mBackupContactsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // true marks this as a backup request; the activity's
                    // ContactsPermissionCallback methods receive the same flag as forBackup.
                    mPermissionHelper.checkContactsPermission(true);
                    return false;
                }
            });

            mRestoreContactsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // false marks this as a restore request, which the activity opens only when at
                    // least one backup exists.
                    mPermissionHelper.checkContactsPermission(false);
                    return false;
                }
            });
        }

        // ------------------------------------------------------------------------------------------
        // Utility methods
        // ------------------------------------------------------------------------------------------
        private void setWhatsNewPreference() {
            // Both entries are always removed before the chosen one is added back, so repeated
            // calls from onCreate and every onResume leave exactly one of them on the screen. The
            // null checks skip keys the XML does not define.
            if (ConnectUIFactory.shouldShowNewRedMark()) {
                if (mNewPref != null) {
                    getPreferenceScreen().removePreference(mNewPref);
                }
                if (mNoNewPref != null) {
                    getPreferenceScreen().removePreference(mNoNewPref);
                }
                mWhatsNewPref = mNewPref;
            } else {
                if (mNewPref != null) {
                    getPreferenceScreen().removePreference(mNewPref);
                }
                if (mNoNewPref != null) {
                    getPreferenceScreen().removePreference(mNoNewPref);
                }
                mWhatsNewPref = mNoNewPref;
            }
            getPreferenceScreen().addPreference(mWhatsNewPref);
            // The listener is attached again on every call, which replaces the previous one on
            // that preference.
            mWhatsNewPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent launchWhatsNewActivity = new Intent(getActivity(), ConnectWhatsNewActivity.class);
                    startActivity(launchWhatsNewActivity);
                    getActivity().overridePendingTransition(R.anim.right_slide_in_right, R.anim.right_slide_out_right);
                    return false;
                }
            });
        }

        // ------------------------------------------------------------------------------------------
        // ConnectDeviceSettingsFragment lifecycle events
        // ------------------------------------------------------------------------------------------
        @Override
        public void onResume() {
            super.onResume();
            // Runs on every resume, so changes made on sub-screens such as the timer or name
            // screens appear when the user comes back.
            updatePreferencesWithDeviceSettings();

            // A Localytics session is opened and uploaded only while data sharing is on.
            if (LocalyticsConstants.isDataSharingOn) {
                Localytics.openSession();
                Localytics.tagScreen("Settings");
                Localytics.upload();
            }

            setWhatsNewPreference();
        }

        // ----------------------------------------------------------------------------------------------
        // Called once the contact backups have been loaded
        // ----------------------------------------------------------------------------------------------
        public void updateBackupInfo() {
            // Reached through the activity's contactBackupsLoaded on the UI thread, so only the
            // two contact summaries are rebuilt and not the whole screen.
            mBackupContactsPref.setSummary(this.lastBackupString(), true);
            mRestoreContactsPref.setSummary(this.lastRestoreString(), true);
        }

        // ------------------------------------------------------------------------------------------
        // Fragment methods
        // ------------------------------------------------------------------------------------------
        @Override
        protected void updatePreferencesWithDeviceSettings() {
            // When settings are not available every entry is disabled except change device, which
            // stays enabled so the user can still pick another device.
            if (areCurrentDeviceSettingsAvailable()) {
                mSetPasswordPref.setEnabled(true);
                mWifiNamePref.setEnabled(true);
                mAnonDataSharingPref.setEnabled(true);
                mPowerSaveTimerPref.setEnabled(true);
                mAboutPref.setEnabled(true);
                mChangeDevicePref.setEnabled(true);
                mBackupContactsPref.setEnabled(true);
                mRestoreContactsPref.setEnabled(true);

                Device currentDevice = mWearableSdk.getCurrentDevice();
                // The available branch relies on getCurrentDevice being non-null here.
                ISettingsManager currentDeviceSettings = currentDevice.getDeviceSettings();

                String s = "";

                // The About summary is always set to an empty string.
                mAboutPref.setSummary(s);

                // The raw timeout value is turned into display text by timeoutString.
                mPowerSaveTimerPref.setSummary(timeoutString(currentDeviceSettings.getTimeout()));

                mAnonDataSharingPref.setSwitchChecked(ConnectUIFactory.shouldCollectUsageData());

                // The device name is shown under the change-device entry.
                mChangeDevicePref.setSummary(currentDevice.getName(), true);

                mBackupContactsPref.setSummary(lastBackupString(), true);
                mRestoreContactsPref.setSummary(lastRestoreString(), true);
            } else {
                mSetPasswordPref.setEnabled(false);
                mWifiNamePref.setEnabled(false);
                mAnonDataSharingPref.setEnabled(false);
                mPowerSaveTimerPref.setEnabled(false);
                mAboutPref.setEnabled(false);
                mChangeDevicePref.setEnabled(true);
                mBackupContactsPref.setEnabled(false);
                mRestoreContactsPref.setEnabled(false);
            }
        }

        /**
         * Returns the backup summary and shows or hides the backup arrow to match. With contacts
         * support it uses the text before the first '|' of the last-backup info: "abc|def" becomes
         * "abc", and null becomes the "never" string, each substituted into the last-backup
         * template.
         */
        private String lastBackupString() {
            ConnectDeviceSettingsActivity activity = (ConnectDeviceSettingsActivity)this.getActivity();
            String s;
            if (activity != null && activity.mContacts != null && activity.mContacts.getSupportsContacts() ) {
                String lastInfo = activity.mContacts.getLastBackupInfo();
                mBackupContactsPref.showArrow();
                String result = getResources().getString(R.string.settings_device_contacts_lastBackup);
                s = (lastInfo == null) ? result.replace(BACKUP_FORMAT_TAG, getResources().getString(R.string.never)) :
                                         result.replace(BACKUP_FORMAT_TAG, lastInfo.split("\\|")[0]);
            } else {
                mBackupContactsPref.hideArrow();
                // getResources fails on a fragment that is not attached, so a detached fragment
                // returns an empty string instead.
                s = (this.getActivity() != null) ? getResources().getString(R.string.settings_device_contacts_nocard) : "";
            }
            return s;
        }

        /**
         * Gives three outcomes when contacts are supported: "loading" while no backup info exists
         * yet, "never" when info exists but there are no backups, and otherwise the most recent
         * backup's short date substituted into the last-restore template. The arrow shown or
         * hidden in each branch is the one on the backup preference.
         */
        private String lastRestoreString() {
            ConnectDeviceSettingsActivity activity = (ConnectDeviceSettingsActivity)this.getActivity();
            String s;
            if (activity != null && activity.mContacts != null && activity.mContacts.getSupportsContacts() ) {
                if (activity.mContacts.hasLastBackupInfo()) {
                    if (activity.mContacts.hasAtLeastOneBackup()) {
                        ContactBackup lastBackup = activity.mContacts.getMostRecentContactBackup();
                        mBackupContactsPref.showArrow();
                        String result = getResources().getString(R.string.settings_device_contacts_lastRestore);
                        s = result.replace(RESTORE_FORMAT_TAG, lastBackup.getShortDate());
                    } else {
                        mBackupContactsPref.hideArrow();
                        s = getResources().getString(R.string.settings_device_contacts_never);
                    }
                } else {
                    mBackupContactsPref.hideArrow();
                    s = getResources().getString(R.string.settings_device_contacts_loading);
                }
            } else {
                mBackupContactsPref.hideArrow();
                // As in lastBackupString, an empty string avoids getResources on a detached
                // fragment.
                s = (this.getActivity() != null) ? getResources().getString(R.string.settings_device_contacts_nocard) : "";
            }
            return s;
        }

        /**
         * Maps a timeout value to text: 0 gives the "none" string, 15 and 30 fill the minutes
         * template with that number, 60 fills the hour template with 60 / 60 = 1, and any other
         * value, such as 45, gives the "unknown" string.
         */
        private String timeoutString(int timeout) {
            return  (timeout == 0) ? getResources().getString(R.string.settings_device_timeout_none) :
                    (timeout == 15) || (timeout == 30) ? getResources().getString(R.string.settings_device_timeout_min).replace(VALUE_FORMAT_TAG, "" + timeout) :
                    (timeout == 60) ? getResources().getString(R.string.settings_device_timeout_hour).replace(VALUE_FORMAT_TAG, "" + (timeout / 60)) :
                    getResources().getString(R.string.settings_device_timeout_unknown);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The base class builds the standard preference list; only its divider, scrollbar and
            // padding are changed here.
            View view = super.onCreateView(inflater, container, savedInstanceState);

            ListView list = (ListView)view.findViewById(android.R.id.list);

            list.setDivider(this.getResources().getDrawable(R.drawable.wfd_perference_separator));
            // setDividerHeight takes pixels, so the divider is 2 pixels at any screen density.
            list.setDividerHeight(2);
            list.setVerticalScrollBarEnabled(false);
            list.setPadding(0, 0, 0, 0);

            return view;
        }

        /**
         * Shows a warning alert. Any alert already shown under the shared tag is removed in the
         * same transaction, and that removal is put on the back stack.
         */
        private void complainAboutFWUpdateError() {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction xact = fm.beginTransaction();
            Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
            if (oldFrag != null) {
                xact.remove(oldFrag);
                xact.addToBackStack(null);
            }

            String message = getResources().getString(R.string.device_firmware_update_error);
            ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertWarn, message);
            alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);

            // Runs the transaction at once, so the dialog is attached before this method returns.
            fm.executePendingTransactions();
        }

        /**
         * Shows the update-complete alert with a USB or standard message, with the device-type
         * placeholder replaced by the drive type string. Dismissing the alert restarts through
         * ConnectUIFactory.restart, and any existing alert under the shared tag is removed first.
         */
        private void complainAboutFWUpdateComplete(boolean usbMode) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction xact = fm.beginTransaction();
            Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
            if (oldFrag != null) {
                xact.remove(oldFrag);
                xact.addToBackStack(null);
            }

            String message;
            if (usbMode) {
                message = getResources().getString(R.string.device_firmware_update_complete_v2_usb);
            } else {
                message = getResources().getString(R.string.device_firmware_update_complete_v2);
            }
            message = message.replace(ConnectDeviceSettingsActivity.FW_DEVICE_FORMAT, ConnectUIFactory.getDriveTypeString());
            ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertComplete, message,
                    new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback() {
                        @Override
                        public void onAlertDismissed() {
                            ConnectUIFactory.restart();
                        }
                    });
            alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);

            fm.executePendingTransactions();
        }
    }
}
