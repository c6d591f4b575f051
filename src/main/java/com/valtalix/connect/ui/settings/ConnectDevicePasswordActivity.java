package com.valtalix.connect.ui.settings;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.valtalix.connect.ui.widget.ConnectPasswordPreference;
import com.valtalix.connect.ui.widget.ConnectProgressDialogFragment;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.HomeNetworkSecurityModel;
import com.lorberia.sdk.data.WiFiSecurityModel;
import com.lorberia.sdk.settings.ISecurityChangedHandler;

/**
 * Activity to set the device password
 *
 */
public class ConnectDevicePasswordActivity extends AbstractConnectActivity {

    /**
     * Fragment holding the password preferences
     */
    public static class ConnectPasswordFragment extends AbstractConnectSettingsFragment {

        /**
         * Fragment tag
         */
        public final static String FRAG_TAG = "fragment-" + ConnectPasswordFragment.class.getName();

        /**
         * Password preference
         */
        private ConnectPasswordPreference mPasswordPref = null;

        @Override
        public boolean overrideAnimations() {
            // Returning false leaves this fragment's default transitions in place; the activity
            // does its own slide animation only when it finishes.
            return false;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The preference looked up below must be declared in this XML, or findPreference
            // returns null and the next lines throw.
            addPreferencesFromResource(R.xml.wfd_settings_password);

            mPasswordPref = (ConnectPasswordPreference) findPreference(getString(R.string.settings_device_setPassword_prefKey));

            // Only on API 23 and above does the window pan to keep the focused password field
            // visible above the soft keyboard.
            if (Build.VERSION.SDK_INT >= 23) {
                // Pan the window when the soft keyboard is shown
                getActivity().getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            // Retrieve and initialize the values
            ConnectDevicePasswordActivity activity = (ConnectDevicePasswordActivity) getActivity();
            // Copies the device name and security flag that the activity read in its onCreate,
            // which has run by now, also for a fragment restored inside it.
            mPasswordPref.setName(activity.mName);
            mPasswordPref.setSecurity(activity.mSecurity);
            super.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onResume() {
            super.onResume();

            // Analytics are sent only while the user has data sharing turned on.
            if (LocalyticsConstants.isDataSharingOn){
                Localytics.openSession();
                Localytics.tagScreen("Set Password to Drive");
                Localytics.upload();
            }
        }

        /**
         * Retrieve the password data
         * @return Password
         */
        public String getPassword() {
            // Converted to String so callers can compare the two entries with equals().
            return mPasswordPref.getPassword().toString();
        }

        /**
         * Retrieve the confirmed password
         * @return Confirmed password
         */
        public String getPasswordConfirm() {
            return mPasswordPref.getPasswordConfirm().toString();
        }

        /**
         * Retrieve the security-enabled flag
         * @return TRUE if security is enabled
         */
        public boolean getSecurity() {
            // This is the switch state the user chose, which can differ from the device's current
            // state until OK is pressed.
            return mPasswordPref.getSecurity();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Make sure we initialize our parent class
            View rtn = super.onCreateView(inflater, container, savedInstanceState);

            // Adjust the list layout so it has no dividers, scroll bar or padding
            ListView list = (ListView) rtn.findViewById(android.R.id.list);
            // A divider drawable is set but given zero height on the next line, so no separator
            // line shows between rows.
            list.setDivider(getResources().getDrawable(R.drawable.wfd_perference_separator));
            list.setDividerHeight(0);
            list.setVerticalScrollBarEnabled(false);
            list.setPadding(0, 0, 0, 0);

            // Return our updated view
            return rtn;
        }
    }

    /**
     * Device type placeholder in string resources
     */
    private static final String DEVICE_FORMAT_TAG = "{device-type}";

    /**
     * Parent container for the password preferences
     */
    private ViewGroup mPasswordSettingsFragmentContainer = null;

    /**
     * The new network password
     */
    private String mPassword = null;

    /**
     * The confirmed network password
     */
    private String mPasswordConfirm = null;

    /**
     * The security-enabled value
     */
    private boolean mSecurity = false;

    /**
     * Our fragment
     */
    private ConnectPasswordFragment mPasswordFragment = null;

    /**
     * The device name
     */
    private String mName = null;

    /**
     * Reads the device's current name and security state into fields that the fragment copies in
     * its own onActivityCreated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize our view
        setContentView(R.layout.wfd_device_settings_password_activity);
        // This container's id is where the password fragment is placed.
        mPasswordSettingsFragmentContainer = (ViewGroup) this.findViewById(R.id.activity_content);

        // Use the fragment manager to check for an existing instance of the fragment
        FragmentManager fm = this.getFragmentManager();
        // After a configuration change the fragment manager restores the fragment itself. Reusing
        // it by tag avoids stacking a second copy in the container.
        mPasswordFragment = (ConnectPasswordFragment) fm.findFragmentByTag(ConnectPasswordFragment.FRAG_TAG);

        // Only a first launch creates the fragment. It is not put on the back stack, so Back never
        // removes it and leaves an empty activity.
        if (mPasswordFragment == null) {
            // Create the fragment
            mPasswordFragment = new ConnectPasswordFragment();

            // Add the fragment to the "main" layout and disable adding it to the back-stack
            fm.beginTransaction().add(mPasswordSettingsFragmentContainer.getId(), mPasswordFragment,
                    ConnectPasswordFragment.FRAG_TAG).disallowAddToBackStack().commit();
        }
        // A progress dialog restored with the screen has no save behind it, as the drive answers
        // only the screen that asked, and it cannot be closed; it is dropped.
        Fragment restoredProgress = fm.findFragmentByTag(ConnectProgressDialogFragment.FRAG_TAG);
        if (restoredProgress != null) {
            fm.beginTransaction().remove(restoredProgress).commit();
        }

        // Configure the action bar with the custom view
        LayoutInflater inflater = this.getLayoutInflater();
        // Inflated without a parent because the action bar takes it as its custom view.
        ViewGroup actionBarLayout = (ViewGroup) inflater.inflate(R.layout.wfd_actionbar_left_right_title_custom_view, null);
        ActionBar actionBar = this.getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionBarLayout);
        actionBar.setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.wfd_actionbar_background)));
        // Elevation exists only from Lollipop. Zero removes the shadow under the action bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0f);
        }

        // Configure the back button
        final Button backButton = (Button)actionBarLayout.findViewById(R.id.btn_action_bar_back);
        backButton.setTypeface(ConnectUIFactory.getRegularTypeface());
        backButton.setText(R.string.settings_device_password_title);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close the activity and do our own activity animation
                finish();
                // Must follow finish() to replace the default exit transition.
                ConnectDevicePasswordActivity.this.overridePendingTransition(R.anim.right_slide_in_left, R.anim.right_slide_out_left);
            }
        });
        backButton.setBackground(new ColorDrawable(this.getResources().getColor(android.R.color.transparent)));

        // Set-up the right (empty) text field for consistency
        TextView rightText = (TextView)actionBarLayout.findViewById(R.id.txt_action_bar_right_title);
        rightText.setTypeface(ConnectUIFactory.getRegularTypeface());
        // The right slot stays empty but is styled like the left one so the title layout stays
        // balanced.
        rightText.setText(R.string.emptyContentDescription);

        // Get the device and its current settings
        Device device = mWearableSdk.getCurrentDevice();;
        // With no current device or settings, mName stays null and mSecurity stays false, so the
        // fragment starts with security off.
        if (device != null) {
            ISettingsManager settings = device.getDeviceSettings();
            if (settings != null) {
                // Save the network alias (device name) and security state
                mName = settings.getSSID();
                // Any model other than WFS_None counts as security enabled.
                mSecurity = settings.getSecurity().getWiFiSecurityModel() == WiFiSecurityModel.WFS_None ? false : true;
            }
        }

        // Configure the OK button
        final Button okButton = (Button)this.findViewById(R.id.ok_button);
        // The OK button is looked up in the activity layout. If the layout has none, the screen
        // only offers Back.
        if (okButton != null) {
            okButton.setTypeface(ConnectUIFactory.getBoldTypeface());
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Get the device and its current settings
                    Device device = mWearableSdk.getCurrentDevice();;
                    if (device != null) {
                        ISettingsManager settings = device.getDeviceSettings();
                        if (settings != null) {
                            // Retrieve new values from the fragment
                            mSecurity = mPasswordFragment.getSecurity();
                            mPassword = mPasswordFragment.getPassword();
                            mPasswordConfirm = mPasswordFragment.getPasswordConfirm();

                            // If nothing would change, the activity closes without touching the
                            // drive, so no progress dialog and no restart.
                            if (!hasSecurityChanged()) {
                                // Nothing has changed, so just close the activity
                                finish();
                                ConnectDevicePasswordActivity.this.overridePendingTransition(R.anim.right_slide_in_left, R.anim.right_slide_out_left);
                            } else {
                                // Update the drive's settings
                                saveSecurityModel();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Does not call super, so Back always finishes the activity. Entries pushed onto the fragment
     * back stack by the dialog transactions are never popped here.
     */
    @Override
    public void onBackPressed() {
        finish();
        // Do our own activity animation when closing
        ConnectDevicePasswordActivity.this.overridePendingTransition(R.anim.right_slide_in_left, R.anim.right_slide_out_left);
    }

    /**
     * Check if the security settings have changed
     * @return TRUE if the settings have changed
     */
    private boolean hasSecurityChanged() {
        // Starts as true, so a missing device or settings counts as changed and the save path
        // runs.
        boolean rtn = true;

        // Get the device and its current settings
        Device device = mWearableSdk.getCurrentDevice();;
        if (device != null) {
            ISettingsManager settings = device.getDeviceSettings();
            if (settings != null) {
                // Check if the old and new security states are the same
                if (mSecurity) {
                    // Check if security is correctly enabled for the device
                    if (settings.getSecurity().getWiFiSecurityModel() == WiFiSecurityModel.WFS_WPA2 &&
                        settings.getSecurity().getHomeNetworkSecuritySettings() == HomeNetworkSecurityModel.SLS_All &&
                        mPassword != null && mPasswordConfirm != null && mPassword.equals(mPasswordConfirm) &&
                        // This call can be used to verify that the password is correct for the currently
                        // enabled security model
                        settings.getSecurity().isHomeNetworkSecurityCorrectForDevice(settings.getSSID(), mPassword)) {
                        // It's the same
                        rtn = false;
                    }
                } else {
                    // Check if security is disabled
                    if (settings.getSecurity().getWiFiSecurityModel() == WiFiSecurityModel.WFS_None &&
                        settings.getSecurity().getHomeNetworkSecuritySettings() == HomeNetworkSecurityModel.SLS_None) {
                        // It's the same
                        rtn = false;
                    }
                }
            }
        }

        // Example: security on, WPA2 with SLS_All, the same correct password typed twice, gives
        // false and the screen just closes. If the confirmation differs, it gives true, and
        // saveSecurityModel() then reports the mismatch.
        return rtn;
    }

    /**
     * Save changes made to the device's security settings
     */
    private void saveSecurityModel() {
        // Get the device and its current settings
        Device device = mWearableSdk.getCurrentDevice();;
        // Only called from the OK handler after it has checked the device and its settings for
        // null. The password is validated for WPA2 before the confirmation is compared. An invalid
        // password therefore reports "bad password" even when the two entries also differ.
        if (mSecurity) {
            // Check if the password is valid
            if (device.validateSecurityPassword(mPassword,
                    WiFiSecurityModel.WFS_WPA2) != ISecurityChangedHandler.SecurityPasswordValidationResults.WDS_PW_Okay) {
                // Validation error
                complainAboutBadPassword();
            }
            else if (!mPassword.equals(mPasswordConfirm)) {
                // Confirmation doesn't match
                complainAboutBadPasswordNotMatch();
            } else {
                // Enable security with the new password
                enableSecurity();
            }
        }
        else {
            // Disable security
            disableSecurity();
        }
   }

    /**
     * Disable all security settings for the device
     */
    private void disableSecurity() {

        // Get the device
        final Device device = mWearableSdk.getCurrentDevice();

        // Retrieve the fragment manager and initiate a transaction
        final FragmentManager fm = this.getFragmentManager();
        // Replacing any existing progress dialog and showing the new one happen in this single
        // transaction, so only one dialog with this tag exists.
        FragmentTransaction xact = fm.beginTransaction();

        // Remove the progress dialog if it exists
        Fragment oldFrag = fm.findFragmentByTag(ConnectProgressDialogFragment.FRAG_TAG);
        // A removed old dialog makes the transaction reversible by putting it on the back stack.
        if (oldFrag != null) {
            // Remove it from the transaction
            xact.remove(oldFrag);

            // Force the add for this progress dialog onto the back-stack
            xact.addToBackStack(null);
        }

        // Create the progress dialog and add it to our fragment transaction
        String message = this.getResources().getString(R.string.settings_device_setPassword_saving_disable);
        final ConnectProgressDialogFragment progress = ConnectProgressDialogFragment.newInstance(message);
        // show() commits the transaction.
        progress.show(xact, ConnectProgressDialogFragment.FRAG_TAG);

        // Immediately execute the transaction
        fm.executePendingTransactions();

        // Disable all security for the device
        device.disableAllSecurity(new ISecurityChangedHandler() {

            // The SDK may call back off the UI thread, so all dialog and navigation work is posted
            // with runOnUiThread.
            @Override
            public void securityChanged(Device device, final boolean needsRestart) {
                // Update the UI from the event thread
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Dismiss the progress dialog, unless a turn has destroyed this screen
                        // and the dialog with it
                        if (!isDestroyed()) {
                            progress.dismissAllowingStateLoss();
                        }

                        // Did the drive indicate a restart is required?
                        if (needsRestart) {
                            // Restart the drive from here if it supports a settings restart
                            if (device.getDeviceSettings().getFeatures().hasSettingsRestart()) {
                                // Return to the previous activity through the back-stack
                                onBackPressed();
                                // Restart the drive
                                ConnectUIFactory.restart();
                            } else {
                                // Notify the user that they are required to restart the device
                                complainAboutRestart();
                            }

                        } else {
                            // Return to the previous activity through the back-stack
                            onBackPressed();
                        }
                    }
                });

            }

            // On failure the activity stays open after the warning so the user can try again.
            @Override
            public void securityChangeError(Device device, final SecurityChangedErrors code) {
                // Update the UI from the event thread
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // Dismiss the progress dialog, unless a turn has destroyed this screen
                        // and the dialog with it
                        if (!isDestroyed()) {
                            progress.dismissAllowingStateLoss();
                        }

                        // Notify the user there was an error
                        complainAboutSaveError();
                    }
                });
            }});
    }

    /**
     * Enable all security for the device
     */
    private void enableSecurity() {

        // Get the device
        final Device device = mWearableSdk.getCurrentDevice();

        // Retrieve the fragment manager and initiate a transaction
        final FragmentManager fm = this.getFragmentManager();
        // Same dialog replacement as in disableSecurity(), with the "enabling" message.
        FragmentTransaction xact = fm.beginTransaction();

        // Remove the progress dialog if it exists
        Fragment oldFrag = fm.findFragmentByTag(ConnectProgressDialogFragment.FRAG_TAG);
        if (oldFrag != null) {
            // Remove it from the transaction
            xact.remove(oldFrag);

            // Force the add for this progress dialog onto the back-stack
            xact.addToBackStack(null);
        }

        // Create the progress dialog and add it to our fragment transaction
        String message = this.getResources().getString(R.string.settings_device_setPassword_saving_enable);
        final ConnectProgressDialogFragment progress = ConnectProgressDialogFragment.newInstance(message);
        // The dialog must be attached before the SDK call, so that a fast callback has an attached
        // dialog to dismiss.
        progress.show(xact, ConnectProgressDialogFragment.FRAG_TAG);

        // Immediately execute the transaction
        fm.executePendingTransactions();

        // Enable all security for the device and include the password
        device.enableAllSecurity(mPassword, new ISecurityChangedHandler() {

            // The enable path differs from disable: with restart support, a confirmation is shown
            // first and the restart waits until it is dismissed.
            @Override
            public void securityChanged(Device device, final boolean needsRestart) {
                // Update the UI from the event thread
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Dismiss the progress dialog, unless a turn has destroyed this screen
                        // and the dialog with it
                        if (!isDestroyed()) {
                            progress.dismissAllowingStateLoss();
                        }

                        // Did we get a restart request?
                        if (needsRestart) {
                            // Confirm and restart the drive if it supports a settings restart
                            if (device.getDeviceSettings().getFeatures().hasSettingsRestart()) {
                                // The restart happens in the alert's dismiss callback, not here.
                                complainSecurityEnabled();
                            } else {
                                // Notify the user that they are required to restart the device
                                complainAboutRestart();
                            }
                        } else {
                            // Return to the previous activity through the back-stack
                            onBackPressed();
                        }
                    }
                });
            }

            // No drive state is changed here. The user only sees a warning and stays on this
            // screen.
            @Override
            public void securityChangeError(Device device, final SecurityChangedErrors code) {
                // Update the UI from the event thread
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Dismiss the progress dialog, unless a turn has destroyed this screen
                        // and the dialog with it
                        if (!isDestroyed()) {
                            progress.dismissAllowingStateLoss();
                        }

                        // Notify the user there was an error
                        complainAboutSaveError();
                    }
                });
            }});
    }

    /**
     * Notify the user that security was enabled; the drive is restarted when the alert is dismissed
     */
    private void complainSecurityEnabled() {
        // The drive may answer a screen that a turn has destroyed; the new screen shows the form.
        if (isDestroyed()) {
            return;
        }
        // Retrieve the fragment manager and initiate a transaction
        final FragmentManager fm = this.getFragmentManager();
        // Any existing alert is replaced in this transaction so that only one alert with this tag
        // is shown.
        FragmentTransaction xact = fm.beginTransaction();

        // Remove the alert dialog if it exists
        Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
        if (oldFrag != null) {
            // Remove it from the transaction
            xact.remove(oldFrag);

            // Force the add for this alert dialog onto the back-stack
            xact.addToBackStack(null);
        }

        // Create the new alert dialog
        String message = this.getResources().getString(R.string.settings_device_setPassword_confirm);
        // Closing comes before restarting so the activity is already finishing when the drive
        // restart begins.
        ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertComplete, message, new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback() {
            @Override
            public void onAlertDismissed() {
                // Return to the previous activity through the back-stack
                onBackPressed();
                // Restart the drive
                ConnectUIFactory.restart();
            }
        });
        // Allowing state loss: the drive may answer after the user has left the app.
        xact.add(alert, ConnectAlertDialogFragment.FRAG_TAG).commitAllowingStateLoss();

        // Immediately execute the dialog transaction
        fm.executePendingTransactions();
    }

    /**
     * Notify the user that the drive needs to be restarted for the settings to take effect
     */
    private void complainAboutRestart() {
        // The drive may answer a screen that a turn has destroyed; the new screen shows the form.
        if (isDestroyed()) {
            return;
        }
        // Retrieve the fragment manager and initiate a transaction
        final FragmentManager fm = this.getFragmentManager();
        FragmentTransaction xact = fm.beginTransaction();

        // Remove the alert dialog if it exists
        Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
        if (oldFrag != null) {
            // Remove it from the transaction
            xact.remove(oldFrag);

            // Force the add for this alert dialog onto the back-stack
            xact.addToBackStack(null);
        }

        // Create the new alert dialog
        String message = this.getResources().getString(R.string.settings_device_setPassword_restart);
        // Every occurrence of the placeholder in the message is replaced with the drive type
        // string. Without the placeholder, the message is shown unchanged.
        message = message.replace(DEVICE_FORMAT_TAG, ConnectUIFactory.getDriveTypeString());
        // Dismissing this alert only closes the screen. The app does not restart the drive.
        ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertComplete, message, new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback() {
            @Override
            public void onAlertDismissed() {
                // Return to the previous activity through the back-stack
                onBackPressed();
            }
        });
        // Allowing state loss: the drive may answer after the user has left the app.
        xact.add(alert, ConnectAlertDialogFragment.FRAG_TAG).commitAllowingStateLoss();

        // Immediately execute the dialog transaction
        fm.executePendingTransactions();
    }

    /**
     * Notify the user there was an error saving the security settings to the drive
     */
    private void complainAboutSaveError() {
        // The drive may answer a screen that a turn has destroyed; the new screen shows the form.
        if (isDestroyed()) {
            return;
        }
        // Retrieve the fragment manager and initiate a transaction
        final FragmentManager fm = this.getFragmentManager();
        FragmentTransaction xact = fm.beginTransaction();

        // Remove the alert dialog if it exists
        Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
        if (oldFrag != null) {
            // Remove it from the transaction
            xact.remove(oldFrag);

            // Force the add for this alert dialog onto the back-stack
            xact.addToBackStack(null);
        }

        // Create the new alert dialog
        String message = this.getResources().getString(R.string.settings_device_setPassword_save_error);
        // No dismiss callback, so the activity stays open after a save error.
        ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertWarn, message);
        // Allowing state loss: the drive may answer after the user has left the app.
        xact.add(alert, ConnectAlertDialogFragment.FRAG_TAG).commitAllowingStateLoss();

        // Immediately execute the dialog transaction
        fm.executePendingTransactions();
    }

    /**
     * Notify the user the confirm password does not match the new password
     */
    private void complainAboutBadPasswordNotMatch() {
        // Retrieve the fragment manager and initiate a transaction
        final FragmentManager fm = this.getFragmentManager();
        FragmentTransaction xact = fm.beginTransaction();

        // Remove the alert dialog if it exists
        Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
        if (oldFrag != null) {
            // Remove it from the transaction
            xact.remove(oldFrag);

            // Force the add for this alert dialog onto the back-stack
            xact.addToBackStack(null);
        }

        // Create the new alert dialog
        String message = this.getResources().getString(R.string.settings_device_setPassword_password_not_equal);
        // Warning only. The screen stays open so the user can retype the confirmation.
        ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertWarn, message);
        alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);

        // Immediately execute the dialog transaction
        fm.executePendingTransactions();
    }

    /**
     * Notify the user the password is invalid
     */
    private void complainAboutBadPassword() {
        // Retrieve the fragment manager and initiate a transaction
        final FragmentManager fm = this.getFragmentManager();
        FragmentTransaction xact = fm.beginTransaction();

        // Remove the alert dialog if it exists
        Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
        if (oldFrag != null) {
            // Remove it from the transaction
            xact.remove(oldFrag);

            // Force the add for this alert dialog onto the back-stack
            xact.addToBackStack(null);
        }

        // Create the new alert dialog
        String message = this.getResources().getString(R.string.settings_device_setPassword_bad_password);
        // Shown when the SDK's WPA2 validation returns anything other than WDS_PW_Okay. No change
        // is sent to the drive.
        ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertWarn, message);
        alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);

        // Immediately execute the dialog transaction
        fm.executePendingTransactions();
    }
}
