/*
 * Shows a screen for renaming the current device's Wi-Fi network name (SSID). The activity hosts a
 * preference fragment whose name field starts from the device's SSID, which onCreate reads into
 * mName. When OK is pressed, an unchanged name just closes the screen. A changed name goes to
 * saveName, which validates it and may first ask for a password through a dialog whose submit
 * callback returns here. doSaveName then calls changeSSID with a handler that reports back on the
 * UI thread. mName and mPassword carry the chosen name and password between these steps, and each
 * dialog uses a fixed tag so that an older copy is removed before a new one is shown.
 */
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
import com.valtalix.connect.data.type.ConnectDeviceConnectionMode;
import com.valtalix.connect.localytics.LocalyticsConstants;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.widget.AbstractConnectDevicePasswordDialogFragment;
import com.valtalix.connect.ui.widget.ConnectAlertDialogFragment;
import com.valtalix.connect.ui.widget.ConnectAlertDialogTypes;
import com.valtalix.connect.ui.widget.ConnectDeviceHomeNetworkPasswordDialogFragment;
import com.valtalix.connect.ui.widget.ConnectNamePreference;
import com.valtalix.connect.ui.widget.ConnectProgressDialogFragment;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.settings.ISSIDChangedHandler;
import com.lorberia.sdk.settings.ISecurityChangedHandler;

public class ConnectDeviceNameActivity extends AbstractConnectActivity implements AbstractConnectDevicePasswordDialogFragment.ConnectDevicePasswordDialogFragmentCallbacks
{
  /**
   * Placeholder token inside the restart and bad-password messages; String.replace swaps every
   * occurrence for ConnectUIFactory.getDriveTypeString() before the alert is built.
   */
  private static final String DEVICE_FORMAT_TAG = "{device-type}";
  private ViewGroup mNameSettingsFragmentContainer = null;
  /**
   * Starts as the device's current SSID read in onCreate, which the fragment uses to fill its
   * preference; before saving it is overwritten with the text taken from the fragment.
   */
  private String mName = null;
  /**
   * Set only after the password dialog submits a password that passes validateSecurityPassword;
   * when it is non-null, doSaveName uses the changeSSID overload that takes a password.
   */
  private String mPassword = null;
  private ConnectNameFragment mNameFragment = null;
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.wfd_device_settings_name_activity);
    mNameSettingsFragmentContainer = (ViewGroup) findViewById(R.id.activity_content);
    FragmentManager fm = getFragmentManager();
    // The fragment is looked up by tag first, so that when the activity is recreated and the
    // fragment manager restores it, a second copy is not added.
    mNameFragment = (ConnectNameFragment) fm.findFragmentByTag(ConnectNameFragment.FRAG_TAG);
    if (mNameFragment == null)
    {
      mNameFragment = new ConnectNameFragment();
      // The add is not put on the back stack; leaving the screen goes through finish() in
      // onBackPressed and the button listeners instead.
      fm.beginTransaction().add(mNameSettingsFragmentContainer.getId(), mNameFragment, ConnectNameFragment.FRAG_TAG)
        .disallowAddToBackStack().commit();
    }

    // The standard action bar is replaced by a custom view: the home icon and title are hidden,
    // and the back button and right-hand title come from this layout.
    ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(
      R.layout.wfd_actionbar_left_right_title_custom_view, null);
    ActionBar actionBar = getActionBar();
    actionBar.setDisplayShowHomeEnabled(false);
    actionBar.setDisplayShowTitleEnabled(false);
    actionBar.setDisplayShowCustomEnabled(true);
    actionBar.setCustomView(actionBarLayout);
    actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.wfd_actionbar_background)));
    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
    {
      // ActionBar.setElevation exists from API 21; a value of zero removes the shadow under the
      // bar.
      actionBar.setElevation(0);
    }
    Button backButton = (Button) actionBarLayout.findViewById(R.id.btn_action_bar_back);
    backButton.setTypeface(ConnectUIFactory.getRegularTypeface());
    backButton.setText(R.string.settings_device_changeWifiName_title);
    backButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        finish();
        overridePendingTransition(R.anim.right_slide_in_left,R.anim.right_slide_out_left);
      }
    });
    backButton.setBackground(new ColorDrawable(getResources().getColor(
      android.R.color.transparent)));
    TextView rightText = (TextView) actionBarLayout.findViewById(R.id.txt_action_bar_right_title);
    rightText.setTypeface(ConnectUIFactory.getRegularTypeface());
    rightText.setText(R.string.emptyContentDescription);

    // The SSID is read once here; if there is no device or no settings manager, mName stays null
    // and the fragment fills its preference with null.
    Device device = mWearableSdk.getCurrentDevice();
    if (device != null)
    {
      ISettingsManager settings = device.getDeviceSettings();
      if (settings != null)
      {
        mName = settings.getSSID();
      }
    }

    Button okButton = (Button) findViewById(R.id.ok_button);
    if (okButton != null)
    {
      okButton.setTypeface(ConnectUIFactory.getBoldTypeface());
      okButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          Device device = mWearableSdk.getCurrentDevice();
          if (device != null)
          {
            ISettingsManager settings = device.getDeviceSettings();
            if (settings != null)
            {
              // The edited name is compared with the live SSID; for example, if both are
              // "HomeNet", nothing is sent to the device and the screen just closes.
              mName = mNameFragment.getName();
              if (mName.equals(settings.getSSID()))
              {
                finish();
                overridePendingTransition(R.anim.right_slide_in_left,R.anim.right_slide_out_left);
              }
              else
              {
                saveName();
              }
            }
          }
        }
      });
    }
  }

  @Override
  public void onBackPressed()
  {
    // Finishes with the same slide animation as the back button; the other methods call this to
    // leave the screen, including after a successful save.
    finish();
    overridePendingTransition(R.anim.right_slide_in_left,R.anim.right_slide_out_left);
  }

  private void saveName()
  {
    mName = mNameFragment.getName();
    Device device = mWearableSdk.getCurrentDevice();

    if (device != null)
    {
      // Only WDS_SSID_Okay counts as valid; any other result shows the invalid-name warning and
      // leaves the user on the screen to edit the name.
      ISSIDChangedHandler.SSIDValidationResults validName = device.validateSSID(mName);
      if (validName == ISSIDChangedHandler.SSIDValidationResults.WDS_SSID_Okay)
      {
        if (device.requiresPasswordToChangeSSID())
        {
          getPasswordThenSave();
        }
        else
        {
          doSaveName();
        }
      }
      else
      {
        complainAboutBadName();
      }
    }
    else
    {
      // With no current device there is nothing to rename, so the screen closes.
      onBackPressed();
    }
  }

  private void getPasswordThenSave()
  {
    // Saving resumes later in onPasswordDialogSubmit, once the user submits a password.
    showPasswordDialog();
  }

  private void doSaveName()
  {
    // Changing the SSID is asynchronous: a progress dialog is shown first, and the handler's
    // callbacks dismiss it and react inside runOnUiThread, because they may arrive off the UI
    // thread.
    final Device device = mWearableSdk.getCurrentDevice();
    FragmentManager fm = getFragmentManager();
    FragmentTransaction xact = fm.beginTransaction();
    Fragment oldFrag = fm.findFragmentByTag(ConnectProgressDialogFragment.FRAG_TAG);
    if (oldFrag != null)
    {
      xact.remove(oldFrag);
      // When an old dialog is found, its removal is recorded on the back stack together with the
      // showing of the new one.
      xact.addToBackStack(null);
    }
    String message = getResources().getString(R.string.settings_device_name_saving);
    final ConnectProgressDialogFragment progress = ConnectProgressDialogFragment.newInstance(message);
    progress.show(xact, ConnectProgressDialogFragment.FRAG_TAG);
    // Running the pending transaction now attaches the progress dialog before changeSSID starts,
    // so a quick callback can dismiss it.
    fm.executePendingTransactions();
    ISSIDChangedHandler handler = new ISSIDChangedHandler()
    {
      @Override
      public void SSIDChanged(final Device device, String newSSID, final boolean needsRestart)
      {
        runOnUiThread(new Runnable(){
          public void run(){
            progress.dismiss();
            if (needsRestart)
            {

              // When a restart is needed and the device's features support a settings restart, the
              // screen closes and ConnectUIFactory.restart() is called; otherwise an alert
              // explains the restart, and dismissing it closes the screen.
              if( device.getDeviceSettings().getFeatures().hasSettingsRestart())
              {
                onBackPressed();
                ConnectUIFactory.restart();
              }
              else
              {
                complainAboutRestart();
              }
            }
            else
            {
              onBackPressed();
            }
          }
        });

      }

      @Override
      public void SSIDChangeError(Device device, ISSIDChangedHandler.SSIDChangedErrors code)
      {
        runOnUiThread(new Runnable(){
          public void run(){
            progress.dismiss();
            // The error code is not used; every change error shows the same save-error warning.
            complainAboutSaveError();
          }
        });
      }
    };
    // mPassword is non-null only on the password path, so devices that need no password use the
    // two-argument overload.
    if (mPassword != null)
    {
      device.changeSSID(mName, mPassword, handler);
    }
    else
    {
      device.changeSSID(mName, handler);
    }
  }

  /**
   * Uses a completion alert whose dismiss callback closes the screen. The warning alerts below
   * have no callback and leave the user on the screen to retry.
   */
  private void complainAboutRestart()
  {
    FragmentManager fm = getFragmentManager();
    FragmentTransaction xact = fm.beginTransaction();
    Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
    if (oldFrag != null)
    {
      xact.remove(oldFrag);
      xact.addToBackStack(null);
    }
    String message = getResources().getString(R.string.settings_device_name_restart);
    message = message.replace(DEVICE_FORMAT_TAG, ConnectUIFactory.getDriveTypeString());
    ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertComplete,
      message, new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback()
      {
        @Override
        public void onAlertDismissed()
        {
          onBackPressed();
        }
      });
    alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
    fm.executePendingTransactions();
  }

  /**
   * The warning for a name that fails validateSSID; mName already holds the rejected text, but
   * nothing has been sent to the device.
   */
  private void complainAboutBadName()
  {
    FragmentManager fm = getFragmentManager();
    FragmentTransaction xact = fm.beginTransaction();
    Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
    if (oldFrag != null)
    {
      xact.remove(oldFrag);
      xact.addToBackStack(null);
    }
    String message = getResources().getString(R.string.settings_device_name_not_valid);
    ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertWarn,
      message);
    alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
    fm.executePendingTransactions();
  }

  private void complainAboutSaveError()
  {
    FragmentManager fm = getFragmentManager();
    FragmentTransaction xact = fm.beginTransaction();
    Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
    if (oldFrag != null)
    {
      xact.remove(oldFrag);
      xact.addToBackStack(null);
    }
    String message = getResources().getString(R.string.settings_device_name_save_error);
    ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertWarn,
      message);
    alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
    fm.executePendingTransactions();
  }

  /**
   * Shown when the submitted password fails validation; mPassword keeps its previous value and no
   * save is attempted.
   */
  private void complainAboutBadPassword()
  {
    FragmentManager fm = getFragmentManager();
    FragmentTransaction xact = fm.beginTransaction();
    Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
    if (oldFrag != null)
    {
      xact.remove(oldFrag);
      xact.addToBackStack(null);
    }
    String message = getResources().getString(R.string.settings_device_name_bad_password);
    message = message.replace(DEVICE_FORMAT_TAG, ConnectUIFactory.getDriveTypeString());
    ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertWarn,
      message);
    alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
    fm.executePendingTransactions();
  }

  private void showPasswordDialog()
  {
    FragmentManager fm = getFragmentManager();
    Fragment oldFrag = fm.findFragmentByTag(AbstractConnectDevicePasswordDialogFragment.FRAG_TAG);
    if (oldFrag != null)
    {
      // Unlike the alerts, the old password dialog is removed in its own committed transaction,
      // and show(fm, tag) then commits the new one separately.
      fm.beginTransaction().remove(oldFrag).commit();
    }
    AbstractConnectDevicePasswordDialogFragment passwordDialogFragment = ConnectDeviceHomeNetworkPasswordDialogFragment
      .newInstance();
    passwordDialogFragment.show(fm, AbstractConnectDevicePasswordDialogFragment.FRAG_TAG);
  }

  //
  // AbstractConnectDevicePasswordDialogFragment.ConnectDevicePasswordDialogFragmentCallbacks
  //
  @Override
  public void onPasswordDialogSubmit(ConnectDeviceConnectionMode connectionMode, String password)
  {
    // The current device is fetched again when the password is submitted; with none, the screen
    // closes without saving.
    Device device = mWearableSdk.getCurrentDevice();
    if (device == null)
    {
      onBackPressed();
      return;
    }
    if (device.validateSecurityPassword(password) == ISecurityChangedHandler.SecurityPasswordValidationResults.WDS_PW_Okay)
    {
      mPassword = password;
      // Validation is done here, before the save, so that a rejected password never reaches
      // changeSSID.
      doSaveName();
    }
    else
    {
      complainAboutBadPassword();
    }
  }

  @Override
  public void onPasswordDialogCancel()
  {
    // Nothing to do here
  }

  @Override
  public void onTooManyPasswordAttempts()
  {

  }

  /**
   * Preference fragment holding the name field; the activity fills it from mName and reads it back
   * with getName when OK is pressed.
   */
  public static class ConnectNameFragment extends AbstractConnectSettingsFragment
  {
    /**
     * The tag is built from the class name, which lets the activity find an instance restored by
     * the fragment manager.
     */
    public static final String FRAG_TAG = "fragment-" + ConnectNameFragment.class.getName();

    private ConnectNamePreference mNamePref = null;

    @Override
    public boolean overrideAnimations()
    {
       return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.wfd_settings_name);
      mNamePref = (ConnectNamePreference) findPreference(getString(R.string.settings_device_name_prefKey));
	  // On API 23 and later, the host window pans instead of resizing when the soft keyboard opens
	  // over the name field.
	  if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
      {
		  getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	  }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
      // The host must be ConnectDeviceNameActivity. The initial name comes from its mName field,
      // which is set once the activity's onCreate has run.
      ConnectDeviceNameActivity activity = (ConnectDeviceNameActivity) getActivity();
      // Relies on the activity's onCreate having already read the SSID; the cast fails if another
      // activity hosts this fragment.
      mNamePref.setName(activity.mName);
      super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
      super.onResume();
      // Session opening, screen tagging and upload happen on every resume, but only while the
      // data-sharing flag is on.
      if(LocalyticsConstants.isDataSharingOn)
      {
        Localytics.openSession();
        Localytics.tagScreen("Change Drive Name");
        Localytics.upload();
      }
    }

    public String getName()
    {
      // Converts the preference's name to a String so that the activity can compare it with the
      // SSID using equals.
      return mNamePref.getName().toString();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
      // modifies list view
      View view = super.onCreateView(inflater, container, savedInstanceState);
      // android.R.id.list is the list that the preference fragment's view supplies; the divider
      // drawable is set, but its height is zero, and the padding and scrollbar are removed.
      ListView list = (ListView) view.findViewById(android.R.id.list);
      list.setDivider(getResources().getDrawable(R.drawable.wfd_perference_separator));
      list.setDividerHeight(0);
      list.setVerticalScrollBarEnabled(false);
      list.setPadding(0, 0, 0, 0);
      return view;
    }

  }
}
