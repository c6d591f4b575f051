/*
 * Lets the user pick contacts from a ContactManager and back them up as a VCF file uploaded to the
 * connected device. onResume runs ContactFetchTask, and its success callback hands grouped data to
 * ContactListAdapter, whose notifyDataSetChanged override calls updateBackupButton to refresh the
 * backup button and the select/deselect spinner in the action bar. Pressing backup starts a chain:
 * ContactBackupTask, a free-space check, CreateDirectoryTask, then UploadTask, each step launched
 * from the previous step's callback. One progress dialog spans the backup and upload phases. The
 * fields mCanceled, mVcfFile, mBackupTask, mUploadTask and mProgressDialog carry state between
 * these callbacks, and the chain ends by hiding the dialog and showing an alert fragment.
 */
package com.valtalix.connect.ui.settings.contacts;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import com.lorberia.sdk.impl.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.localytics.android.Localytics;
import com.valtalix.connect.AbstractConnectActivity;
import com.valtalix.connect.R;
import com.valtalix.connect.localytics.LocalyticsConstants;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.widget.ConnectAlertDialogFragment;
import com.valtalix.connect.ui.widget.ConnectAlertDialogTypes;
import com.valtalix.connect.ui.widget.ConnectProgressDialogFragment;
import com.lorberia.sdk.contacts.Contact;
import com.lorberia.sdk.contacts.ContactManager;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.tasks.ContactBackupTask;
import com.lorberia.sdk.tasks.ContactFetchTask;
import com.lorberia.sdk.tasks.CreateDirectoryTask;
import com.lorberia.sdk.tasks.IContactBackupTaskHandler;
import com.lorberia.sdk.tasks.IContactFetchTaskHandler;
import com.lorberia.sdk.tasks.ICreateDirectoryTaskHandler;
import com.lorberia.sdk.tasks.IUploadTaskHandler;
import com.lorberia.sdk.tasks.UploadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Contact backup activity.
 */
public class ConnectContactBackupActivity extends AbstractConnectActivity implements
    IContactFetchTaskHandler, IContactBackupTaskHandler, ICreateDirectoryTaskHandler,
    IUploadTaskHandler {
    
    /** Manager data key. */
    public static final String CONTACT_MANAGER_DATA = "CONTACT_MANAGER_DATA";
    
    /** Device free space format. */
    private static final String DEVICE_FREE_FORMAT = "{device-free}";
    
    /** Device type format. */
    private static final String DEVICE_TYPE_FORMAT = "{device-type}";
    
    /** Contact count format. */
    private static final String NUMBER_OF_CONTACTS_FORMAT = "{count}";
    
    /*************/

    /**
     * Container for the contact list and button container.
     */
    private LinearLayout mContactsContainer = null;
    
    /**
     * Display when we're still loading the contacts.
     */
    private LinearLayout mLoadingContainer = null;
    
    /**
     * Display when we have no contacts.
     */
    private LinearLayout mNoneContainer = null;
    
    /*************/
    
    /**
     * Listview so we can see the contacts from our data.
     */
    private ListView mContactListView = null;
    
    /*************/
    
    /**
     * Button so the user can initiate backup.
     */
    private Button mBackupButton = null;
    
    /*************/
    
    /**
     * Adapter for contact data.
     */
    private ContactListAdapter mContactAdapter = null;
    
    /*************/
    
    /**
     * Button to display back or cancel button on action bar.
     */
    private Button mActionBarButton = null;
    
    /**
     * Spinner used to display what type of action to take on contacts.
     */
    private Spinner mActionBarSpinner = null;
    
    /*************/
    
    /**
     * Contact manager we're working with.
     */
    private ContactManager mContacts = null;
    
    /**
     * Have we canceled during backup process?
     */
    private boolean mCanceled = false;
    
    /*************/
    
    /**
     * VCF file we're working with, initialized and set up during our task.
     */
    private File mVcfFile = null;
    
    /**
     * Handle to our backup task so we can cancel it.
     */
    private ContactBackupTask mBackupTask = null;
    
    /**
     * Handle to our upload task so we can cancel it.
     */
    private UploadTask mUploadTask = null;
    
    /**
     * Handle to our progress dialog.
     */
    private ConnectProgressDialogFragment mProgressDialog = null;
    
    /*************/
    
    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wfd_contact_backup_activity);
        
        // The launching intent must carry a parcelable ContactManager under CONTACT_MANAGER_DATA.
        // The fetch, the selection changes, the backup and the last-backup date all work on this
        // one instance.
        mContacts = getIntent().getExtras().getParcelable(CONTACT_MANAGER_DATA);
        
        mLoadingContainer = (LinearLayout) findViewById(R.id.backup_loadingContainer);
        TextView contactsLoading = (TextView) findViewById(R.id.backup_loading_label);
        contactsLoading.setTypeface(ConnectUIFactory.getRegularTypeface());
        
        mNoneContainer = (LinearLayout) findViewById(R.id.backup_noneContainer);
        TextView noContactsText = (TextView) findViewById(R.id.backup_none_label);
        noContactsText.setTypeface(ConnectUIFactory.getRegularTypeface());
        
        mContactsContainer = (LinearLayout) findViewById(R.id.backup_listViewContainer);
        mContactListView = (ListView) findViewById(R.id.backup_listView);
        // The adapter starts with no data, so getCount returns 0 until contactFetchSuccessful
        // hands it the headers and groups.
        mContactAdapter = new ContactListAdapter(this, getLayoutInflater());
        mContactListView.setAdapter(mContactAdapter);
        
        // Setup selection on list item click.
        mContactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view,
                final int position, final long id) {
                // Rows are a flat mix of header strings and Contact objects. Only Contact rows
                // toggle, so tapping a header letter changes nothing.
                Object selectedItem = mContactAdapter.getItem(position);
                
                if ((selectedItem != null) && (selectedItem instanceof Contact)) {
                    Contact selected = (Contact) selectedItem;
                    
                    boolean isCurrentlySelected = selected.isSelected();
                    selected.setSelected(!isCurrentlySelected);
                    // Redraws the check marks. Through the adapter's override, it also reruns
                    // updateBackupButton, so the button and spinner follow the new selection
                    // count.
                    mContactAdapter.notifyDataSetChanged();
                }
            }
        });
        
        // The rotating animation runs on the indicator inside the loading panel, which stays
        // visible until a fetch result arrives.
        Animation anim = AnimationUtils.loadAnimation(ConnectContactBackupActivity.this,
                                                      R.anim.launch_rotate);
        findViewById(R.id.loading_animation).setAnimation(anim);
        
        mBackupButton = (Button) findViewById(R.id.backup_button);
        // The backup button is set up only when the layout provides it; its click starts
        // backupSelectedContacts.
        if (mBackupButton != null) {
            mBackupButton.setTypeface(ConnectUIFactory.getBoldTypeface());
            mBackupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    backupSelectedContacts();
                }
            });
        }
        
        // Make the actionbar display a custom title view
        ViewGroup customView = (ViewGroup) getLayoutInflater().inflate(
            R.layout.wfd_actionbar_left_right_title_custom_view, null);
        
        // The custom view replaces the home icon and title. It holds a left button used as back, a
        // spinner used for select or deselect all, and a right title.
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(customView);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
            R.color.wfd_actionbar_background)));
        
        // ActionBar.setElevation exists only from API 21, so older platforms skip the call and
        // keep their default elevation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0);
        }
        
        mActionBarButton = (Button) customView.findViewById(R.id.btn_action_bar_back);
        mActionBarButton.setTypeface(ConnectUIFactory.getRegularTypeface());
        // This title text is later blanked, and the button narrowed to 40dp, by updateBackupButton
        // once contacts have loaded.
        mActionBarButton.setText(R.string.settings_device_contacts_backup_title);
        mActionBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Leaves the same way as onBackPressed, with the same slide-out transition.
                finish();
                overridePendingTransition(R.anim.right_slide_in_left, R.anim.right_slide_out_left);
            }
        });
        mActionBarButton.setBackground(new ColorDrawable(getResources().getColor(
            android.R.color.transparent)));
        
        // The spinner has no adapter and keeps its layout visibility until updateBackupButton
        // makes it visible and fills it.
        mActionBarSpinner = (Spinner) customView.findViewById(R.id.selection_spinner);
        
        // Setup the title string so the font gets set and such.
        TextView title = (TextView) customView.findViewById(R.id.txt_action_bar_right_title);
        title.setTypeface(ConnectUIFactory.getRegularTypeface());
        title.setText(R.string.emptyContentDescription);
        
        // Starts in the loading state. Only one of the three panels is visible at a time here, in
        // onResume and in contactFetchSuccessful.
        mLoadingContainer.setVisibility(View.VISIBLE);
        mNoneContainer.setVisibility(View.GONE);
        mContactsContainer.setVisibility(View.GONE);
    }
    
    @Override
    public void onBackPressed() {
        // The alert callbacks for completion, cancel and load error also call this to close the
        // screen after the user dismisses them.
        finish();
        overridePendingTransition(R.anim.right_slide_in_left, R.anim.right_slide_out_left);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Each resume returns to the loading state and fetches again, so coming back to the
        // activity rebuilds the list from mContacts.
        mLoadingContainer.setVisibility(View.VISIBLE);
        mNoneContainer.setVisibility(View.GONE);
        mContactsContainer.setVisibility(View.GONE);
        
        // The activity is both the context and the handler. Results come back through
        // contactFetchSuccessful or contactFetchFailed.
        new ContactFetchTask(this, this).execute(mContacts);
        // The analytics session, screen tag and upload run only while the data-sharing flag is on.
        if (LocalyticsConstants.isDataSharingOn) {
            Localytics.openSession();
            Localytics.tagScreen("Contacts - Backup");
            Localytics.upload();
        }
    }
    
    @Override
    public void contactFetchProgress(final int current, final int total) {
        // nothing to do here
    }
    
    @Override
    public void contactFetchSuccessful(final int totalContacts) {
        // Posted to the UI thread because it changes views. A total of zero shows the "none"
        // panel. Any other total shows the list and gives the adapter the sorted header keys and
        // the header-to-contacts map.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (totalContacts == 0) {
                    mLoadingContainer.setVisibility(View.GONE);
                    mNoneContainer.setVisibility(View.VISIBLE);
                    mContactsContainer.setVisibility(View.GONE);
                } else {
                    mLoadingContainer.setVisibility(View.GONE);
                    mNoneContainer.setVisibility(View.GONE);
                    mContactsContainer.setVisibility(View.VISIBLE);
                    
                    mContactAdapter.setContactData(mContacts.getContactKeys(),
                                                   mContacts.getContactData());
                }
            }
        });
    }
    
    @Override
    public void contactFetchFailed() {
        // A failed fetch shows a load-error alert, and dismissing that alert leaves the activity.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                complainAboutContactFetch();
            }
        });
    }
    
    /**
     * Called to update the backup button text and status based on contact selection.
     */
    public void updateBackupButton() {
        // Runs on every adapter refresh, including the first load. It reveals the spinner, blanks
        // the back button's text and narrows that button before rebuilding the spinner's options.
        mActionBarSpinner.setVisibility(View.VISIBLE);
        mActionBarButton.setText(R.string.blank);
        ViewGroup.LayoutParams params = mActionBarButton.getLayoutParams();
        // Converts 40dp to pixels using the system display density, adding 0.5 before truncating.
        // At density 2.0 this gives 80.5, which becomes 80 pixels.
        float scale = Resources.getSystem().getDisplayMetrics().density;
        int dpAsPixels = (int) ((40 * scale) + 0.5f);
        
        params.width = dpAsPixels;
        mActionBarButton.setLayoutParams(params);
        
        // The button is enabled and given the OK colour only when at least one contact is
        // selected. With zero selected it is disabled, so backupSelectedContacts cannot start on
        // an empty selection.
        int total = mContacts.getSelectedContacts().size();
        if (total > 0) {
            mBackupButton.setEnabled(true);
            mBackupButton.setBackgroundColor(getResources().getColor(
                R.color.wfd_ok_button_background));
        } else {
            mBackupButton.setEnabled(false);
            mBackupButton.setBackgroundColor(getResources().getColor(
                R.color.wfd_ok_button_background_disabled));
        }
        
        String description = null;
        // The singular string is used only when exactly one contact is selected. Zero and larger
        // counts use the plural string, and the {count} token is then replaced by the total.
        if (total == 1) {
            description = getResources().getString(
                R.string.settings_device_contacts_backup_selected_single);
        } else {
            description = getResources().getString(
                R.string.settings_device_contacts_backup_selected_plural);
        }
        
        int selectedTotal = mContacts.getSelectedContacts().size();
        
        // Chooses the spinner options from three cases. "All selected" compares the selection
        // against the row count minus the number of header keys: with headers A and B holding 2
        // and 1 contacts, getCount is 5, so 5 − 2 = 3 selected means all. All selected offers only
        // deselect, none offers only select, and anything else offers select then deselect.
        ActionBarSpinnerAdapter actionBarAdapter = null;
        description = description.replace(NUMBER_OF_CONTACTS_FORMAT, "" + total);
        
        // All contacts selected (count minus the header rows)
        if (selectedTotal == (mContactAdapter.getCount() - mContacts.getContactKeys().size())) {
            String[] actions = { getResources().getString(R.string.global_deselect_all) };
            actionBarAdapter = new ActionBarSpinnerAdapter(this, getLayoutInflater(), actions,
                description);
        }
        
        else if (selectedTotal == 0) {
            String[] actions = { getResources().getString(R.string.global_select_all) };
            actionBarAdapter = new ActionBarSpinnerAdapter(this, getLayoutInflater(), actions,
                description);
        }
        
        else {
            String[] actions = new String[] { getResources().getString(R.string.global_select_all),
                getResources().getString(R.string.global_deselect_all) };
            actionBarAdapter = new ActionBarSpinnerAdapter(this, getLayoutInflater(), actions,
                description);
        }
        
        // Dropdown rows use the same item layout. The closed spinner always shows the description,
        // because ActionBarSpinnerAdapter.getView ignores the option index.
        actionBarAdapter.setDropDownViewResource(R.layout.wfd_actionbar_spinner_item);
        mActionBarSpinner.setAdapter(actionBarAdapter);
    }
    
    /**
     * Repeats the three cases from updateBackupButton. When only one option was listed, the
     * position is ignored and that single action runs. In the mixed case, position 0 selects all
     * and position 1 deselects all, matching the order of the two-item actions array.
     */
    public void onActionBarNavMenuItemClicked(final int itemPosition) {
        int selectedTotal = mContacts.getSelectedContacts().size();
        if (mContactAdapter.getCount() - mContacts.getContactKeys().size() == selectedTotal) {
            mContacts.deselectAllContacts();
        } else if (selectedTotal == 0) {
            mContacts.selectAllContacts();
        }
        
        else {
            if (itemPosition == 0) {
                mContacts.selectAllContacts();
            }
            if (itemPosition == 1) {
                mContacts.deselectAllContacts();
            }
        }
        // notifyDataSetChanged redraws the check marks and rebuilds the spinner through
        // updateBackupButton. invalidateOptionsMenu asks the framework to recreate the options
        // menu.
        mContactAdapter.notifyDataSetChanged();
        invalidateOptionsMenu();
    }
    
    private void showProgressDialog() {
        // Any fragment already holding the progress tag is removed in the same transaction that
        // shows the new dialog, so an old dialog is replaced rather than stacked.
        FragmentManager manager = getFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();
        Fragment old = manager.findFragmentByTag(ConnectProgressDialogFragment.FRAG_TAG);
        if (old != null) {
            trans.remove(old);
            trans.addToBackStack(null);
        }
        
        // The cancel callback clears the dialog reference, sets mCanceled and interrupts whichever
        // task handle is still set. The failure callbacks that follow read mCanceled to show the
        // cancel alert instead of an error.
        mProgressDialog = ConnectProgressDialogFragment.newInstance(
            getResources().getString(R.string.settings_device_contacts_backup_progress),
            new ConnectProgressDialogFragment.ConnectProgressDialogFragmentCallback() {
                @Override
                public void onAlertCanceled() {
                    mProgressDialog = null;
                    mCanceled = true;
                    if (mBackupTask != null) {
                        mBackupTask.cancel(true);
                    }
                    if (mUploadTask != null) {
                        mUploadTask.cancel(true);
                    }
                }
            });
        // Starts at 0. contactBackupProgress and uploadUpdate push percentages later, and
        // contactBackupSuccessful resets the value to 0 for the upload phase.
        mProgressDialog.setProgress(0);
        mProgressDialog.show(trans, ConnectProgressDialogFragment.FRAG_TAG);
    }
    
    /**
     * Hide a progress dialog, if it's showing.
     */
    private void hideProgressDialog() {
        // DialogFragment.dismiss can throw IllegalStateException, for example once the activity
        // state has been saved. The exception is logged and the reference is still cleared.
        if (mProgressDialog != null) {
            try {
                mProgressDialog.dismiss();
            } catch (IllegalStateException ex) {
                Log.e("SDIN", "hideProgressDialog IllegalStateException");
            }
            mProgressDialog = null;
        }
        
        // Also clears both task handles, so after a finish or failure a cancel has no task left to
        // interrupt.
        mBackupTask = null;
        mUploadTask = null;
    }
    
    /**
     * We are backing up our selected contacts.
     */
    private void backupSelectedContacts() {
        // mCanceled is reset on each run, so an earlier cancel does not turn this run's failure
        // into a cancel alert. The task gets the selected contacts plus the manager, and answers
        // through contactBackupSuccessful or contactBackupFailed.
        mCanceled = false;
        showProgressDialog();
        mBackupTask = new ContactBackupTask(this, this, mContacts.getSelectedContacts());
        mBackupTask.execute(mContacts);
    }
    
    @Override
    public void contactBackupProgress(final int count, final int total) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Progress is ignored once the dialog reference is cleared. The percentage is
                // count over total as a float, times 100, truncated: 3 of 12 gives 25.
                if (mProgressDialog != null) {
                    int progress = (int) (((float) count / total) * 100.0);
                    mProgressDialog.setProgress(progress);
                }
            }
        });
    }
    
    @Override
    public void contactBackupSuccessful(final int total, final File file) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stores the VCF file for doUploadFile and doUploadVCFFile, and for the upload
                // callbacks that read its length and delete it. The dialog stays open and switches
                // to the upload message, restarting at 0.
                mVcfFile = file;
                
                // now we switch to upload and kick it off.
                if (mProgressDialog != null) {
                    mProgressDialog.setProgressMessage(getString(R.string.settings_device_contacts_backup_upload));
                    mProgressDialog.setProgress(0);
                }
                doUploadFile();
            }
        });
    }
    
    @Override
    public void contactBackupFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is hidden first. mCanceled then separates a user cancel from a real
                // backup failure.
                hideProgressDialog();
                if (mCanceled) {
                    complainAboutContactCancel();
                } else {
                    complainAboutContactBackupError();
                }
            }
        });
        
    }
    
    /**
     * The backup finished, alert the user.
     */
    private void complainBackupComplete() {
        FragmentManager manager = getFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();
        Fragment old = manager.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
        if (old != null) {
            trans.remove(old);
            trans.addToBackStack(null);
        }
        
        // The count comes from the selection at the moment the alert is built, not from the task's
        // total. The singular string is used as it is; only the plural string gets {count}
        // replaced.
        int totalContacts = mContacts.getSelectedContacts().size();
        
        String description = null;
        if (totalContacts == 1) {
            description = getResources().getString(
                R.string.settings_device_contacts_backup_complete_single);
        } else {
            description = getResources().getString(
                R.string.settings_device_contacts_backup_complete_plural);
            description = description.replace(NUMBER_OF_CONTACTS_FORMAT, "" + totalContacts);
        }
        
        // Dismissing the completion alert leaves the activity through onBackPressed on the UI
        // thread.
        ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(
            ConnectAlertDialogTypes.AlertComplete,
            description, new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback() {
                @Override
                public void onAlertDismissed() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onBackPressed();
                        }
                    });
                }
            });
        
        alert.show(trans, ConnectAlertDialogFragment.FRAG_TAG);
        // executePendingTransactions applies the show and any removal immediately instead of on a
        // later pass of the main loop.
        manager.executePendingTransactions();
        
        // The backup event is tagged only while the data-sharing flag is on.
        if (LocalyticsConstants.isDataSharingOn) {
            tagLocalyticsContactsBackupEvent(totalContacts);
        }
    }
    
    /**
     * To tag Contacts backup event in localytics
     * 
     * @param totalContacts
     *            Number of contacts that were backed up.
     */
    private void tagLocalyticsContactsBackupEvent(final int totalContacts) {
        // The event records a bucket label from getNoOfContactsBucket rather than the exact count,
        // under a single attribute key.
        Map<String, String> contactsEventMap = new HashMap<String, String>();
        String contactsBackupBucket = LocalyticsConstants.getNoOfContactsBucket(totalContacts);
        contactsEventMap.put("# of Contacts Archived", contactsBackupBucket);
        Localytics.tagEvent("Contact Backup", contactsEventMap);
    }
    
    /**
     * We canceled contact backup, alert the user.
     */
    private void complainAboutContactCancel() {
        FragmentManager manager = getFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();
        Fragment old = manager.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
        if (old != null) {
            trans.remove(old);
            trans.addToBackStack(null);
        }
        
        // Shown after a cancel reaches a failure callback. Dismissing it leaves the activity, just
        // as after completion.
        String description = getResources().getString(
            R.string.settings_device_contacts_backup_cancel);
        
        ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(
            ConnectAlertDialogTypes.AlertWarn,
            description, new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback() {
                @Override
                public void onAlertDismissed() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onBackPressed();
                        }
                    });
                }
            });
        
        alert.show(trans, ConnectAlertDialogFragment.FRAG_TAG);
        manager.executePendingTransactions();
    }
    
    /**
     * We're ready to upload the file, kick the process off. Check if there's room on the device.
     */
    private void doUploadFile() {
        // Checks the device's free space before any directory is created or any byte is uploaded.
        Device mDevice = mWearableSdk.getCurrentDevice();
        
        long fileSize = mVcfFile.length();
        
        // A negative free-space value skips the check and goes on to the upload. Otherwise free
        // space equal to or below the file size aborts: 4096 bytes free for a 4096-byte file
        // aborts, while 4097 proceeds. On abort the local VCF is deleted because nothing will
        // upload it.
        long freeSpace = mDevice.getFreeSpace();
        if ((freeSpace >= 0) && (freeSpace <= fileSize)) {
            mVcfFile.delete();
            hideProgressDialog();
            complainAboutFreeSpace(fileSize);
        } else {
            createContactsDirectory();
        }
    }
    
    /**
     * When uploading contacts we first need to create a directory on the drive to save the files
     * to.
     */
    private void createContactsDirectory() {
        Device currentDevice = mWearableSdk.getCurrentDevice();
        // The folder name is a resource string with a leading slash. doUploadVCFFile builds its
        // destination from the same string, so both point at the same folder.
        String dirName = "/" + getString(R.string.settings_device_contacts_contacts);
        
        // The outcome comes back through createDirectorySuccessful or createDirectoryFailed, and
        // both continue with doUploadVCFFile.
        CreateDirectoryTask createTask = new CreateDirectoryTask(this, dirName);
        createTask.execute(currentDevice);
    }
    
    @Override
    public void createDirectorySuccessful(final String path) {
        // Unlike the other callbacks, this one starts the upload directly rather than posting it
        // to the UI thread.
        doUploadVCFFile();
    }
    
    @Override
    public void createDirectoryFailed(final boolean wasCardException, final String path) {
        // the directory may already exist, so try the upload anyway
        doUploadVCFFile();
    }
    
    /**
     * Upload the VCF file into the contacts directory on the device.
     */
    private void doUploadVCFFile() {
        // Uploads mVcfFile from its absolute path into the contacts folder, with a destination
        // ending in a slash. The handle is kept in mUploadTask so the progress dialog's cancel can
        // reach it.
        Device currentDevice = mWearableSdk.getCurrentDevice();
        String filePath = mVcfFile.getAbsolutePath();
        String destPath = "/" + getString(R.string.settings_device_contacts_contacts) + "/";
        mUploadTask = new UploadTask(this, filePath, destPath, true);
        mUploadTask.execute(currentDevice);
    }
    
    @Override
    public void uploadSuccess(final String localFileName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On success the local file is deleted, the manager records the last backup date,
                // the dialog closes and the completion alert appears.
                mVcfFile.delete();
                mContacts.saveLastBackupDate();
                hideProgressDialog();
                complainBackupComplete();
            }
        });
        
    }
    
    @Override
    public void uploadFailed(final boolean wasCardException, final String localFileName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The local file is deleted whatever the reason. A cancel takes precedence;
                // otherwise a card exception shows the card alert and any other failure shows the
                // generic backup error.
                mVcfFile.delete();
                hideProgressDialog();
                if (mCanceled) {
                    complainAboutContactCancel();
                } else {
                    if (wasCardException) {
                        complainAboutCardError();
                    } else {
                        complainAboutContactBackupError();
                    }
                }
            }
        });
        
    }
    
    @Override
    public void uploadFailedDiskFull(final String localFileName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                
                // The length is read before deleting, because File.length returns 0 once the file
                // is gone and the alert needs the size.
                long fileSize = mVcfFile.length();
                
                mVcfFile.delete();
                hideProgressDialog();
                complainAboutFreeSpace(fileSize);
            }
        });
    }
    
    @Override
    public void uploadUpdate(final long totalSent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The percentage is bytes sent over the VCF length as a double, times 100,
                // truncated: 512 of 2048 bytes gives 25.
                if (mProgressDialog != null) {
                    int progress = (int) (((double) totalSent / mVcfFile.length()) * 100.0);
                    mProgressDialog.setProgress(progress);
                }
            }
        });
    }
    
    /**
     * Display a space full alert.
     */
    private void complainAboutFreeSpace(final long fileSize) {
        FragmentManager manager = getFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();
        Fragment old = manager.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
        if (old != null) {
            trans.remove(old);
            trans.addToBackStack(null);
        }
        
        // {device-type} is replaced by the drive type string, and {device-free} by
        // WearableSDK.formatSize of the file size passed in.
        String description = getResources().getString(
            R.string.settings_device_contacts_backup_space);
        description = description.replace(DEVICE_TYPE_FORMAT, ConnectUIFactory.getDriveTypeString());
        description = description.replace(DEVICE_FREE_FORMAT,
            WearableSDK.formatSize(fileSize));
        
        // This alert has no callback, so dismissing it keeps the activity open.
        ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(
            ConnectAlertDialogTypes.AlertWarn,
            description);
        
        alert.show(trans, ConnectAlertDialogFragment.FRAG_TAG);
        manager.executePendingTransactions();
    }
    
    /**
     * Display an alert explaining that the backup failed.
     */
    private void complainAboutContactBackupError() {
        FragmentManager manager = getFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();
        Fragment old = manager.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
        if (old != null) {
            trans.remove(old);
            trans.addToBackStack(null);
        }
        
        // The generic error alert has no callback either, so the user stays on the list and can
        // try again.
        String description = getResources().getString(
            R.string.settings_device_contacts_backup_error);
        
        ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(
            ConnectAlertDialogTypes.AlertWarn,
            description);
        
        alert.show(trans, ConnectAlertDialogFragment.FRAG_TAG);
        manager.executePendingTransactions();
    }
    
    /**
     * Just put up a card error so the user knows about it.
     */
    private void complainAboutCardError() {
        FragmentManager manager = getFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();
        Fragment old = manager.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
        if (old != null) {
            trans.remove(old);
            trans.addToBackStack(null);
        }
        
        // Let's check if the SD card is read only
        String message = getResources().getString(R.string.device_sd_card_error);
        // Starts from the generic SD card message. It switches to the read-only text only when the
        // current device, its settings and at least one card exist and card 0 reports read-only.
        Device device = WearableSDK.getInstance().getCurrentDevice();
        if (device != null && device.getDeviceSettings() != null &&
                device.getDeviceSettings().getNumberOfCards() > 0) {
            // 0 is our SD card index
            if (device.getDeviceSettings().getCard(0).isReadOnly()) {
                message = getResources().getString(R.string.device_sd_card_read_only_error);
            }
        }
        
        // The dismiss callback is empty, so the activity stays open after a card error.
        ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(
            ConnectAlertDialogTypes.AlertWarn, message,
            new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback() {
                @Override
                public void onAlertDismissed() {
                }
            });
        
        alert.show(trans, ConnectAlertDialogFragment.FRAG_TAG);
        manager.executePendingTransactions();
    }
    
    /**
     * Display an alert explaining that the contacts failed to load.
     */
    private void complainAboutContactFetch() {
        
        FragmentManager manager = getFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();
        Fragment old = manager.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
        if (old != null) {
            trans.remove(old);
            trans.addToBackStack(null);
        }
        
        // Shown when contacts cannot be loaded. Its dismissal leaves the activity, because the
        // list would be empty.
        String description = getResources().getString(
            R.string.settings_device_contacts_backup_load_error);
        
        ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(
            ConnectAlertDialogTypes.AlertWarn,
            description, new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback() {
                @Override
                public void onAlertDismissed() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onBackPressed();
                        }
                    });
                }
            });
        
        alert.show(trans, ConnectAlertDialogFragment.FRAG_TAG);
        manager.executePendingTransactions();
    }
    
    /*************/
    
    private static class HeaderViewHolder {
        /**
         * Caches the header text view, so a recycled header row is updated without another
         * findViewById.
         */
        public TextView mHeaderText = null;
    }

    /*************/
    
    private static class ContactViewHolder {
        /**
         * Caches the views of a contact row. getView sets mContactName to the display name and
         * makes mCheckImage visible only for selected contacts.
         */
        public LinearLayout mContainerLayout = null;
        
        public TextView mContactName = null;
        
        public ImageView mCheckImage = null;
    }

    /*************/
    
    /**
     * Container for our contacts so we can make things easier on ourselves.
     */
    private class ContactListAdapter extends BaseAdapter {
        /**
         * Lock to try and make this minorly thread safe.
         */
        private final Object CONTACT_LIST_LOCK = new Object();
        
        /**
         * Inflater so we can inflate our view for the list.
         */
        private LayoutInflater inflater = null;
        
        /**
         * Parent activity for use in communicating back.
         */
        private ConnectContactBackupActivity mParent = null;
        
        /**
         * Our contacts, grouped by header.
         */
        private Map<String, ArrayList<Contact>> mContacts = null;
        
        /**
         * Headers in our list.
         */
        private ArrayList<String> mSortedHeaders = null;

        /**
         * Constructor. Get the parent and the inflater.
         * 
         * @param parent
         *            Activity to report changes to.
         * @param inflater
         *            Inflates views.
         */
        public ContactListAdapter(final ConnectContactBackupActivity parent,
            final LayoutInflater inflater) {
            // mParent is kept so notifyDataSetChanged can call back into updateBackupButton on the
            // activity.
            super();
            
            this.inflater = inflater;
            mParent = parent;
        }

        /**
         * Set the contact data and notify the list.
         * 
         * @param sortedHeaders
         *            Our sorted map keys so we can go through the map in order.
         * @param contacts
         *            Contact data to set.
         */
        @SuppressLint("NewApi")
        public void setContactData(final ArrayList<String> sortedHeaders,
            final Map<String, ArrayList<Contact>> contacts) {
            // Both references are swapped under the lock that getCount and getItem also take, so
            // neither sees the new map paired with the old header list.
            synchronized (CONTACT_LIST_LOCK) {
                mContacts = contacts;
                mSortedHeaders = sortedHeaders;
            }
            notifyDataSetChanged();
            
        }
        
        /**
         * Notify dataset has changed and update the backup button.
         */
        @Override
        public void notifyDataSetChanged() {
            // Every refresh, whether from setContactData, a row tap or select/deselect all, also
            // reruns updateBackupButton.
            super.notifyDataSetChanged();
            mParent.updateBackupButton();
        }

        /**
         * Override get count to reflect total group and item size.
         * 
         * @return Returns the total count of groups and items.
         */
        @Override
        @SuppressLint("UseSparseArrays")
        public int getCount() {
            // Counts one row per map key plus the size of each group; with no data yet it returns
            // 0. With A holding 2 contacts and B holding 1, the count is 2 + 3 = 5.
            synchronized (CONTACT_LIST_LOCK) {
                if (mContacts == null) {
                    return 0;
                }
                
                int total = 0;
                for (String header : mContacts.keySet()) {
                    total++;
                    
                    ArrayList<Contact> contactGroup = mContacts.get(header);
                    total += contactGroup.size();
                }
                
                return total;
            }
        }

        /**
         * Overload our getItem so we can return the correct header or contact item for a view.
         * 
         * @return Returns the header String or the Contact at the position, or null.
         */
        @Override
        public Object getItem(final int position) {
            synchronized (CONTACT_LIST_LOCK) {
                // Returns null when there is no data or the position is out of range, and getView
                // then returns convertView unchanged. Java monitors are reentrant, so calling
                // getCount while holding the lock does not block.
                if ((mContacts == null) || (position < 0) || (position >= getCount())) {
                    return null;
                }
                
                // Walks the headers in sorted order, using up one position per header and one per
                // contact. With A(2) and B(1), position 3 drops to 2 past A; group size 2 ≤ 2
                // subtracts to 0, so header B is returned. Position 4 reaches B at 1, drops to 0,
                // and since 1 > 0 returns B's first contact.
                int widgetIndex = position;
                String firstLetter = null;
                Iterator<String> iter = mSortedHeaders.iterator();
                while (iter.hasNext()) {
                    firstLetter = iter.next();
                    if (widgetIndex == 0) {
                        return firstLetter;
                    }
                    widgetIndex--;
                    
                    ArrayList<Contact> contactGroup = mContacts.get(firstLetter);
                    if ((contactGroup == null) || (contactGroup.size() <= widgetIndex)) {
                        widgetIndex -= contactGroup.size();
                    } else {
                        for (Contact contact : contactGroup) {
                            if (widgetIndex == 0) {
                                return contact;
                            }
                            widgetIndex--;
                        }
                    }
                }
            }
            
            return null;
        }

        /**
         * Item ids are not used.
         * 
         * @return Always returns 0.
         */
        @Override
        public long getItemId(final int position) {
            // Ids are not used; rows are found by position through getItem.
            return 0;
        }
        
        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // Headers and contacts share the default single view type, so convertView may be
            // either kind. Its tag is checked, and a fresh view is inflated when it holds the
            // other holder type.
            Object tmpMediaItem = getItem(position);
            
            if (tmpMediaItem == null) {
                return convertView;
            }
            
            View viewToReturn = convertView;
            
            if (tmpMediaItem instanceof String) // Header, only the title value
            {
                // A header row shows only the header string, set on the cached text view after
                // reuse or inflation.
                final String firstLetter = (String) tmpMediaItem;
                HeaderViewHolder holder = null;
                if (viewToReturn == null) {
                    holder = new HeaderViewHolder();
                    viewToReturn = inflater.inflate(R.layout.wfd_contact_backup_header_item,
                        parent, false);
                    
                    holder.mHeaderText = (TextView) viewToReturn
                        .findViewById(R.id.contact_headerItem_name);
                    holder.mHeaderText.setTypeface(ConnectUIFactory.getBoldTypeface());
                    
                    viewToReturn.setTag(holder);
                } else if (viewToReturn.getTag() instanceof HeaderViewHolder) {
                    holder = (HeaderViewHolder) viewToReturn.getTag();
                } else {
                    holder = new HeaderViewHolder();
                    viewToReturn = inflater.inflate(R.layout.wfd_contact_backup_header_item,
                        parent, false);
                    
                    holder.mHeaderText = (TextView) viewToReturn
                        .findViewById(R.id.contact_headerItem_name);
                    holder.mHeaderText.setTypeface(ConnectUIFactory.getBoldTypeface());
                    
                    viewToReturn.setTag(holder);
                }
                
                holder.mHeaderText.setText(firstLetter);
            }
            
            else // Contact, only the name value
            {
                // A contact row shows the display name, and the check mark reflects the contact's
                // current selected flag every time the row is bound.
                final Contact contact = (Contact) tmpMediaItem;
                ContactViewHolder holder = null;
                
                if (viewToReturn == null) {
                    holder = new ContactViewHolder();
                    viewToReturn = inflater.inflate(R.layout.wfd_contact_backup_list_item, parent,
                        false);
                    holder.mContainerLayout = (LinearLayout) viewToReturn
                        .findViewById(R.id.contact_list_itemContainer);
                    
                    holder.mContactName = (TextView) viewToReturn
                        .findViewById(R.id.contact_listItem_name);
                    holder.mContactName.setTypeface(ConnectUIFactory.getRegularTypeface());
                    
                    holder.mCheckImage = (ImageView) viewToReturn
                        .findViewById(R.id.contact_check_icon);
                    
                    viewToReturn.setTag(holder);
                } else if (viewToReturn.getTag() instanceof ContactViewHolder) {
                    holder = (ContactViewHolder) viewToReturn.getTag();
                } else {
                    holder = new ContactViewHolder();
                    viewToReturn = inflater.inflate(R.layout.wfd_contact_backup_list_item, parent,
                        false);
                    
                    holder.mContainerLayout = (LinearLayout) viewToReturn
                        .findViewById(R.id.contact_list_itemContainer);
                    
                    holder.mContactName = (TextView) viewToReturn
                        .findViewById(R.id.contact_listItem_name);
                    holder.mContactName.setTypeface(ConnectUIFactory.getRegularTypeface());
                    
                    holder.mCheckImage = (ImageView) viewToReturn
                        .findViewById(R.id.contact_check_icon);
                    
                    viewToReturn.setTag(holder);
                }
                
                holder.mContactName.setText(contact.getDisplayName());
                
                // check mark only for selected contacts
                holder.mCheckImage.setVisibility(contact.isSelected() ? View.VISIBLE
                    : View.INVISIBLE);
            }
            
            return viewToReturn;
            
        }
    }

    /*************/
    
    private class ActionBarSpinnerAdapter extends ArrayAdapter<String> {
        private LayoutInflater mInflater = null;
        
        /**
         * The description built by updateBackupButton, such as the selected-count text. It is
         * shown on the closed spinner whichever option is selected.
         */
        private String mTitle = "";
        
        /**
         * Passed to each dropdown row's click listener, so a tap reaches
         * onActionBarNavMenuItemClicked.
         */
        private ConnectContactBackupActivity mParent = null;
        
        public ActionBarSpinnerAdapter(final ConnectContactBackupActivity parent,
            final LayoutInflater inflater, final String[] options, final String title) {
            // Resource 0 is passed because getView inflates its own layout. getDropDownView relies
            // on the resource that updateBackupButton sets through setDropDownViewResource.
            super(parent, 0, options);
            mTitle = title;
            mParent = parent;
            mInflater = inflater;
        }
        
        @SuppressLint("InflateParams")
        @Override
        public View getView(final int index, View view, final ViewGroup parent) {
            // A new view is inflated only when none is recycled. The index is ignored, so the
            // closed spinner acts as a label showing mTitle.
            if (view == null) {
                view = mInflater.inflate(R.layout.wfd_actionbar_spinner_item, null);
            }
            ((TextView) view.findViewById(android.R.id.text1)).setText(mTitle);
            ((TextView) view.findViewById(android.R.id.text1)).setTypeface(ConnectUIFactory
                .getRegularTypeface());
            
            return view;
        }
        
        @Override
        public long getItemId(final int index) {
            // Ids start at 1 for the first option; nothing in this class reads them.
            return index + 1;
        }
        
        @Override
        public View getDropDownView(final int position, final View convertView,
            final ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);
            ((TextView) view.findViewById(android.R.id.text1)).setTypeface(ConnectUIFactory
                .getRegularTypeface());
            // Each dropdown row gets its own listener carrying its position, so taps go straight
            // to onActionBarNavMenuItemClicked. No item-selected listener is set on the spinner in
            // this class.
            view.setOnClickListener(new ActionBarItemClickListener(mParent, position, parent));
            return view;
        }
        
        /**
         * Simple inner class to handle deciding what to do on the view on menu item click.
         * 
         */
        private class ActionBarItemClickListener implements View.OnClickListener {
            
            /**
             * Holds the dropdown's parent ViewGroup; its root view receives the synthetic back key
             * events.
             */
            private View mView;
            
            /**
             * The option's position in the actions array, interpreted by
             * onActionBarNavMenuItemClicked according to the current selection case.
             */
            private int mPosition;
            
            private ConnectContactBackupActivity mParent = null;
            
            public ActionBarItemClickListener(final ConnectContactBackupActivity parent,
                final int position, final ViewGroup view) {
                mView = view;
                mPosition = position;
                mParent = parent;
            }
            
            @Override
            public void onClick(final View view) {
                // Applies the select or deselect action before closing the dropdown, so the list
                // refresh and spinner rebuild happen first.
                mParent.onActionBarNavMenuItemClicked(mPosition);
                
                /*The following "hack" is used to clear the ActionBar menu once the user has
                selected an option present in it. Without this, the menu is still visible on the
                screen for any further interaction with the user.*/
                View decore = mView.getRootView();
                decore.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                decore.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
        }
    }
}
