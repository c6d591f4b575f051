/*
 * Drives gallery backup from the phone to the connected device's storage through the SDK's
 * auto-backup manager, with a settings fragment for the on/off switch, the photo/video choice and
 * the destination. Starting a backup, from the OK button or the fragment's switch, goes through
 * checkGalleryBackupfolder. That method checks the battery, lists the target folder, sorts
 * existing files into photo and video subfolders through a chain of asynchronous file tasks, and
 * only then calls doBackup to start a one-time backup and show the status dialog. Each step of the
 * chain saves a step number (1 to 5, 100 when done) through ConnectUIFactory, so an interrupted
 * run can pick up where it stopped. Manager state changes arrive through autoBackupStateUpdated
 * and flow into update(), which redraws the OK button, status line, progress bar, status dialog
 * and preferences. Options, paths, dialogs and counters sit in static fields that the nested
 * fragment also reads and writes.
 */
package com.valtalix.connect.ui.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import com.lorberia.sdk.impl.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.localytics.android.Localytics;
import com.valtalix.connect.AbstractConnectActivity;
import com.valtalix.connect.ConnectApplication;
import com.valtalix.connect.R;
import com.valtalix.connect.localytics.LocalyticsConstants;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.settings.downloads.ConnectSelectDestinationActivity;
import com.valtalix.connect.ui.widget.ConnectAlertDialogFragment;
import com.valtalix.connect.ui.widget.ConnectAlertDialogTypes;
import com.valtalix.connect.ui.widget.ConnectBackupConfirmDialogFragment;
import com.valtalix.connect.ui.widget.ConnectBackupDialogFragment;
import com.valtalix.connect.ui.widget.ConnectHeaderCenterPreference;
import com.valtalix.connect.ui.widget.ConnectPreference;
import com.valtalix.connect.ui.widget.ConnectProgressDialogFragment;
import com.valtalix.connect.ui.widget.ConnectRadioPreference;
import com.valtalix.connect.ui.widget.ConnectSwitchPreference;
import com.valtalix.connect.ui.widget.ConnectTransparentProgressDialogFragment;
import com.valtalix.connect.video.VideoView;
import com.lorberia.sdk.IAutoBackupCompleteHandler;
import com.lorberia.sdk.IAutoBackupItemStatus;
import com.lorberia.sdk.IAutoBackupItemStatusHandler;
import com.lorberia.sdk.IAutoBackupManager;
import com.lorberia.sdk.IAutoBackupStateChangedHandler;
import com.lorberia.sdk.data.AutoBackupState;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.tasks.CreateDirectoryTask;
import com.lorberia.sdk.tasks.FileListTask;
import com.lorberia.sdk.tasks.ICreateDirectoryTaskHandler;
import com.lorberia.sdk.tasks.IFileListTaskHandler;
import com.lorberia.sdk.tasks.IMoveRenameTaskHandler;
import com.lorberia.sdk.tasks.MoveRenameTask;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Implements the state-changed handler so onResume can register the activity with the manager and
 * onPause can remove it. Implements IAutobackupEventListener so the nested fragment's onAttach can
 * capture the activity and route its switch-on flow into callForAutoBackup.
 */
public class ConnectDeviceBackupActivity extends AbstractConnectActivity
        implements IAutoBackupStateChangedHandler, IAutobackupEventListener {
    /**
     * A fraction of full charge, compared with level/scale in isBatteryLow. With level 19 and
     * scale 100 the ratio is 0.19, below 0.2, so the device counts as low unless it is charging or
     * full.
     */
    public static final float BACKUP_BATTERY_LEVEL = 0.2F;
    /**
     * Modes for the right-hand status button, read by updateButton: 0 hides it, 1 shows the pause
     * icon and 2 shows the refresh icon. update() picks PAUSE for Prepare and Running and REFRESH
     * for Paused.
     */
    public static final int BUTTON_HIDDEN = 0;
    public static final int BUTTON_PAUSE = 1;
    public static final int BUTTON_REFRESH = 2;
    /**
     * Token swapped out of the running-status string resources: {count} gets completed items plus
     * one, and {total} below gets the total item count.
     */
    private static final String COUNT_FORMAT_TAG = "{count}";

    /**
     * Modes for the progress bar, read by updateProgress: HIDDEN makes the bar invisible and
     * VISIBLE shows it with mProgress as its value.
     */
    public static final int PROGRESS_HIDDEN = 0;
    public static final int PROGRESS_VISIBLE = 1;
    private static final String TOTAL_FORMAT_TAG = "{total}";

    /**
     * Counters the organize callbacks add to. Each entry from a listing adds one, either at once
     * when it is skipped or later in its move callback, and the finish step runs when the counter
     * reaches the entry count.
     */
    private static int moveCount = 0;
    private static int videoMoveCount = 0;

    /**
     * Static so the nested fragment's own showBackupConfirmDialog can assign and dismiss the same
     * field as the activity.
     */
    private static ConnectBackupConfirmDialogFragment mConfirmDialog;
    /**
     * The live backup status dialog, created by showBackupStatusDialog. Text reaches it through
     * updateBackupStatusText and item counts through updateBackupStatus; it is cast back to
     * ConnectBackupDialogFragment whenever it has to be dismissed.
     */
    private static IBackupStatusDialog mBackupStatusDialog;
    private static Uri mVideoUri;
    /**
     * Looping backup animation. loopVideo and onResume start it, and showBackupStatusDialog stops
     * it while the dialog covers the screen.
     */
    private static VideoView mVideoView;
    /**
     * Folder names read from string resources in onCreate. path is the default target whenever the
     * manager has no target path; photo_path and video_path are the subfolder names that listings
     * are matched against and that move destinations are built from.
     */
    private static String path;
    private static String photo_path;
    private static String video_path;
    /**
     * Per-call tallies for updateBackupStatus. They are filled from one item-status list, pushed
     * to the dialog and then set back to zero.
     */
    private static int no_images, no_images_completed, no_videos, no_videos_completed;
    /**
     * The fields from here to mProgressStatus hold what update() last asked for. updateUI turns
     * them into view changes, so they must be set before updateUI runs.
     */
    private int mButtonStatus = BUTTON_HIDDEN;
    private ImageButton mRightButton = null;
    private int mProgress = 0;
    private ProgressBar mProgressBar = null;
    private int mProgressStatus = PROGRESS_HIDDEN;
    private ViewGroup mBackupSettingsFragmentContainer = null;
    private ConnectBackupFragment mBackupFragment = null;
    private static final String TAG = ConnectDeviceBackupActivity.class.getSimpleName();
    private Button mOkButton = null;
    /**
     * Last style drawn on the OK button: -1 before the first call, 1 for the start style and 0 for
     * the cancel style. Starting at -1 makes the first updateOKButton call always draw.
     */
    private int mLastButtonState = -1;
    /**
     * Whether the destination may be changed. update() sets it, and the fragment's
     * updatePreferences uses it to enable or grey out the destination preference.
     */
    private boolean mAllowChanges = true;
    private CharSequence mLeftText = null;
    private TextView mLeftView = null;
    private CharSequence mRightSummaryText = null;
    private TextView mRightSummaryView = null;
    /**
     * The organize progress dialog that is showing, or null. dismissProgress and doBackup remove
     * it and clear the field, and dismissProgress starts a backup only when this was non-null, so
     * one dialog leads to at most one doBackup from that path.
     */
    ConnectTransparentProgressDialogFragment mProgressFragment = null;
    /**
     * Guards the tally loop in updateBackupStatus while a status list is being counted.
     */
    private static final Object lock = new Object();

    /**
     * Current backup options. They are public static so the fragment's radio handlers can write
     * them after the manager accepts new options; the OK button, the confirm dialogs and the
     * status dialog read them.
     */
    public static boolean mEnablePhotoBackup = true;
    public static boolean mEnableVideoBackup = false;
    /**
     * Set by the listing in checkGalleryBackupfolder when the target folder already holds a photo
     * or video subfolder; they decide between the restructure and the sort path.
     */
    private static boolean photoFolder = false;
    private static boolean videoFolder = false;


    /**
     * Builds the screen, prepares the backup target on the device and wires the status area, pause
     * button, fragment, action bar and OK button. Everything after the device check needs a
     * connected device.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wfd_device_settings_backup_activity);

        mLeftView = (TextView) findViewById(R.id.leftSummary);
        mRightSummaryView = (TextView) findViewById(R.id.rightSummary);
        mRightButton = (ImageButton) findViewById(R.id.rightButton);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        mLeftView.setTypeface(ConnectUIFactory.getRegularTypeface());
        mRightSummaryView.setTypeface(ConnectUIFactory.getRegularTypeface());

        RelativeLayout statusLayout = (RelativeLayout) findViewById(R.id.statusLayout);
        // Looked up before loopVideo, which plays into this view.
        mVideoView = (VideoView) findViewById(R.id.backup_video);

        loopVideo();
        // The default folder names are read before the device check, so they are set even when the
        // method returns early.
        path = getString(R.string.backup_default_path);
        photo_path = getString(R.string.photo_backup_default_path);
        video_path = getString(R.string.video_backup_default_path);

        // With no device the method returns here, so no listeners, fragment, action bar or OK
        // button are set up; onResume and onPause make the same check.
        if (WearableSDK.getInstance().getCurrentDevice() == null) {
            return;
        }
        final IAutoBackupManager mgr = WearableSDK.getInstance().getCurrentDevice()
                .getAutoBackupManager();
        // A tap on the status area reopens the status dialog, but only while the manager is
        // preparing or running.
        statusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mgr != null && (mgr.getBackupState() == AutoBackupState.ABS_Running
                        || mgr.getBackupState() == AutoBackupState.ABS_Prepare)) {
                    showBackupStatusDialog(mEnablePhotoBackup, mEnableVideoBackup);
                }
            }
        });
        // Toggles the transfer: Running or Prepare pauses it, Paused resumes it, and any other
        // state does nothing. updateButton only shows this button in those three states.
        mRightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                IAutoBackupManager backupManager = WearableSDK.getInstance().getCurrentDevice()
                        .getAutoBackupManager();
                if (backupManager.getBackupState() == AutoBackupState.ABS_Running ||
                        backupManager.getBackupState() == AutoBackupState.ABS_Prepare) {
                    backupManager.pauseBackup(null);
                } else if (backupManager.getBackupState() == AutoBackupState.ABS_Paused) {

                    backupManager.resumeBackup();
                }
            }
        });

        // Target setup is skipped while a backup is running, so the folders of a live transfer are
        // left alone.
        mAllowChanges = true;
        if (mgr.getBackupState() != AutoBackupState.ABS_Running) {
            // No target yet: the default path is sent together with the photo and video subfolder
            // names, and only after the manager reports success is the folder created on the
            // device.
            if (mgr.getTargetPath() == null) {
                mgr.updateTargetPath(path,video_path,photo_path, new IAutoBackupCompleteHandler() {
                    @Override
                    public void autoBackupOperationComplete(boolean success)
                    {
                        if(success)
                        {
                            // The directory task is created and started on the UI thread from
                            // inside the manager's completion handler; its success and failure
                            // handlers do nothing.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    CreateDirectoryTask task = new CreateDirectoryTask(new ICreateDirectoryTaskHandler() {
                                        @Override
                                        public void createDirectorySuccessful(String newDirPath) {

                                        }

                                        @Override
                                        public void createDirectoryFailed(boolean cardRemoved, String newDirPath) {

                                        }
                                    }, path);
                                    task.execute(WearableSDK.getInstance().getCurrentDevice());

                                }
                            });
                        }
                    }
                });
            }
            else
            {
                // A target already exists: its folder is created again, with the result ignored,
                // and the same target is sent back with the current subfolder names from the
                // string resources.
                final String targetPath = mgr.getTargetPath();
                CreateDirectoryTask task = new CreateDirectoryTask(new ICreateDirectoryTaskHandler() {
                    @Override
                    public void createDirectorySuccessful(String newDirPath) {

                    }

                    @Override
                    public void createDirectoryFailed(boolean cardRemoved, String newDirPath) {

                    }
                }, targetPath);
                task.execute(WearableSDK.getInstance().getCurrentDevice());

                mgr.updateTargetPath(targetPath,video_path,photo_path, new IAutoBackupCompleteHandler() {
                    @Override
                    public void autoBackupOperationComplete(boolean success)
                    {

                    }
                });

            }
            // With automatic backup on, the screen sorts the target folder straight away but
            // passes false, so no backup is started.
            if (mgr.isAutoSyncEnabled()) {
                checkGalleryBackupfolder(false);
            }
        }
        //Show the settings ActionBar

        mBackupSettingsFragmentContainer = (ViewGroup) findViewById(R.id.activity_content);
        // The fragment is looked up by tag first so that a recreated activity reuses the one the
        // FragmentManager restored instead of adding a second one.
        FragmentManager fm = getFragmentManager();
        mBackupFragment = (ConnectBackupFragment) fm.findFragmentByTag(ConnectBackupFragment.FRAG_TAG);
        if (mBackupFragment == null) {
            mBackupFragment = new ConnectBackupFragment();
            fm.beginTransaction()
                    .add(mBackupSettingsFragmentContainer.getId(), mBackupFragment, ConnectBackupFragment.FRAG_TAG)
                    .disallowAddToBackStack().commit();
        }

        // Creates the custom action bar view
        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(
                R.layout.wfd_actionbar_left_right_title_custom_view, null);
        // The home icon and title are turned off and the inflated layout is used as the whole bar.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionBarLayout);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
                R.color.wfd_actionbar_background)));

        // ActionBar.setElevation only exists from Lollipop on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0);
        }

        Button backButton = (Button) actionBarLayout.findViewById(R.id.btn_action_bar_back);
        backButton.setTypeface(ConnectUIFactory.getRegularTypeface());
        backButton.setText(R.string.settings_device_galleryBackup_title);
        // Leaves the screen with the same slide animation as onBackPressed.
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.right_slide_in_left, R.anim.right_slide_out_left);
            }
        });

        backButton.setBackground(new ColorDrawable(getResources().getColor(
                android.R.color.transparent)));

        TextView rightText = (TextView) actionBarLayout
                .findViewById(R.id.txt_action_bar_right_title);
        rightText.setTypeface(ConnectUIFactory.getRegularTypeface());
        rightText.setText(R.string.emptyContentDescription);

        // The layout may have no OK button, so everything that wires it is guarded by this null
        // check.
        mOkButton = (Button) findViewById(R.id.ok_button);
        if (mOkButton != null) {

            mOkButton.setTypeface(ConnectUIFactory.getBoldTypeface());
            mOkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final IAutoBackupManager manager = mWearableSdk
                            .getCurrentDevice().getAutoBackupManager();
                    // The button's meaning comes from its text: updateOKButton sets the cancel
                    // text for busy states, so a match stops the backup and blocks further
                    // automatic runs, while any other text starts one.
                    if (mOkButton.getText().toString()
                            .equals(getText(R.string.settings_device_backup_cancel_button_text))) {

                        manager.stopBackup(null);
                        ConnectApplication.disableBackup = true;
                    } else {
                        ConnectApplication.disableBackup = false;

                        // A manual backup needs a destination; without one the user only gets an
                        // alert.
                        if (manager.getTargetPath() == null) {
                            complainAboutNoDestBackupNow();
                        } else {

                            // The chosen options are sent first. Only on success does the flow go
                            // on: with videos included a confirm dialog appears, whose OK runs
                            // checkGalleryBackupfolder(true); with photos only the check runs
                            // directly.
                            manager.updateBackupOptions(mEnablePhotoBackup, mEnableVideoBackup,
                                    new IAutoBackupCompleteHandler() {
                                        @Override
                                        public void autoBackupOperationComplete(boolean success) {
                                            if (success) {

                                                if (mEnableVideoBackup) {
                                                    showBackupConfirmDialog(mEnablePhotoBackup);
                                                } else {
                                                    checkGalleryBackupfolder(true);
                                                }
                                            }

                                        }
                                    });
                        }
                    }
                }
            });
        }
    }

    /**
     * Reads the sticky battery broadcast; registerReceiver with a null receiver returns the last
     * broadcast without registering anything. Status FULL counts as charging. Example: level 15,
     * scale 100, discharging gives 0.15, which is below 0.2, so the result is true.
     */
    private boolean isBatteryLow() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = registerReceiver(null, ifilter);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        float batteryPct = level / (float) scale;

        Log.i(TAG, "Battery percentage : " + batteryPct);

        return !isCharging && !(batteryPct >= BACKUP_BATTERY_LEVEL);
    }

    /**
     * Shows a warning alert for low battery. An older alert with the same tag is removed in the
     * same transaction, and executePendingTransactions makes the new alert appear at once.
     */
    private void complainAboutLowBattery() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction xact = fm.beginTransaction();
        Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
        if (oldFrag != null) {
            xact.remove(oldFrag);
            xact.addToBackStack(null);
        }

        String message = getResources().getString(R.string.low_battery_message);
        ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertWarn, message);
        alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
        fm.executePendingTransactions();
    }

    /**
     * Entry point for sorting the target folder and, when doBackup is true, starting a backup
     * afterwards. A low battery stops the whole flow with an alert. Otherwise the target folder is
     * listed: with neither subfolder present it goes to organizeBackupNew, and with at least one
     * present it goes to organizeBackup.
     */
    private void checkGalleryBackupfolder(final boolean doBackup)
    {
        if(isBatteryLow())
        {
            complainAboutLowBattery();
        }
        else
        {
            /*** Show progress dialog ***/
            IAutoBackupManager mgr = WearableSDK.getInstance().getCurrentDevice()
                    .getAutoBackupManager();
            // The progress dialog is only shown while no backup is running or preparing. An older
            // dialog with the same tag is removed and committed in its own transaction before the
            // new one is shown.
            if (mgr != null && mgr.getBackupState() != AutoBackupState.ABS_Running &&
                    mgr.getBackupState() != AutoBackupState.ABS_Prepare) {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction xact = fm.beginTransaction();
                Fragment oldFrag = fm.findFragmentByTag(ConnectProgressDialogFragment.FRAG_TAG);
                if (oldFrag != null) {
                    xact.remove(oldFrag);
                    xact.commit();
                    xact = fm.beginTransaction();
                }

                mProgressFragment = ConnectTransparentProgressDialogFragment
                        .newInstance(getString(R.string.organize_gallery_bkp));
                mProgressFragment.show(xact, ConnectProgressDialogFragment.FRAG_TAG);

                fm.executePendingTransactions();
            }


            // The manager's target wins; the default resource path is used only when none is set.
            final String folderPath = mgr.getTargetPath() == null ? path : mgr.getTargetPath();

            // Both flags are cleared before the listing, so values from an earlier run cannot
            // steer this one.
            photoFolder = false;
            videoFolder = false;
            new FileListTask(new IFileListTaskHandler() {
                @Override
                public void fileListSuccessful(List<FileEntry> entries, boolean done) {

                    // An empty target folder needs no sorting, so it is marked done (100). With
                    // doBackup the backup starts at once; otherwise dismissProgress just closes
                    // the dialog.
                    if (entries.size() == 0) {
                        ConnectUIFactory.setOrganizeState(100);

                        if (doBackup) {
                            Log.e(TAG,"dobackup() called from 40");
                            doBackup();
                        } else {
                            dismissProgress(doBackup);
                        }
                    } else {
                        // Only direct children's display names are matched, so a subfolder deeper
                        // down does not count.
                        for (int i = 0; i < entries.size(); i++) {
                            if (entries.get(i).getDisplayName().equals(photo_path)) {
                                photoFolder = true;
                            } else if (entries.get(i).getDisplayName().equals(video_path)) {
                                videoFolder = true;
                            }
                        }

                        Log.e("checkGalleryBackup", "photoFolder :" + photoFolder + ", videoFolder : " + videoFolder);
                        // Neither subfolder means the folder still holds files directly, and
                        // organizeBackupNew moves them into a new layout. If one or both already
                        // exist, both are created, with results ignored, and organizeBackup sorts
                        // the loose files.
                        if(!photoFolder && !videoFolder) {
                            organizeBackupNew(doBackup);
                        }
                        else
                        {
                            //Create PHOTOS and VIDEOS folders
                            CreateDirectoryTask photo_task = new CreateDirectoryTask(new ICreateDirectoryTaskHandler() {
                                @Override
                                public void createDirectorySuccessful(String newDirPath) {

                                }

                                @Override
                                public void createDirectoryFailed(boolean cardRemoved, String newDirPath) {

                                }
                            }, folderPath + "/" + photo_path);

                            photo_task.execute(WearableSDK.getInstance().getCurrentDevice());


                            CreateDirectoryTask video_task = new CreateDirectoryTask(new ICreateDirectoryTaskHandler() {
                                @Override
                                public void createDirectorySuccessful(String newDirPath) {
                                }

                                @Override
                                public void createDirectoryFailed(boolean cardRemoved, String newDirPath) {

                                }
                            }, folderPath + "/" + video_path);

                            video_task.execute(WearableSDK.getInstance().getCurrentDevice());

                            // organizeBackup starts right after both directory tasks are launched,
                            // without waiting for their callbacks.
                            organizeBackup(doBackup);
                        }
                    }
                }

                @Override
                public void fileListCachedEntries(List<FileEntry> entries, boolean done) {

                }


                @Override
                public void fileListFailed(boolean done) {
                    // On a listing failure dismissProgress runs; if the progress dialog was
                    // showing and doBackup is true, the backup still starts from there.
                    dismissProgress(doBackup);
                }


            }, folderPath, false, false).execute(WearableSDK.getInstance().getCurrentDevice());
        }
    }

    /**
     * Sorts the files directly inside the target folder: images go into the photo subfolder,
     * videos into the video subfolder, and every other entry is only counted. When every entry has
     * been counted the progress dialog goes and either moveVideos or doBackup follows. Because the
     * state is set to 100 here first, the moveVideos branch is taken only if the stored state has
     * changed before the last count.
     */
    private void organizeBackup(final boolean doBackup)
    {
        ConnectUIFactory.setOrganizeState(100);
        IAutoBackupManager mgr = WearableSDK.getInstance().getCurrentDevice()
                .getAutoBackupManager();
        String folderPath=null;

        Device device = WearableSDK.getInstance().getCurrentDevice();

        // Without a device the UI factory's restart is called and nothing is listed.
        if (device == null) {
            ConnectUIFactory.restart();
            return;
        }

        // A FileEntry built from the device name and the folder path. Its getPath() is both the
        // listing path and the prefix of every move destination.
        final FileEntry file = new FileEntry();

        folderPath = mgr.getTargetPath() == null ? path : mgr.getTargetPath();

        file.setFullUrl(device.getHardwareManager().getDeviceName(), folderPath, false, false);

        /*** First list all the files inside the gallery backup folder ***/
        new FileListTask(new IFileListTaskHandler() {
            @Override
            public void fileListSuccessful(final List<FileEntry> entries, boolean done) {
                // An empty folder has nothing to sort, so dismissProgress closes the dialog and,
                // when one was showing and doBackup is true, starts the backup.
                if(entries.size()==0)
                {
                    dismissProgress(doBackup);
                }
                else
                {
                    // A fresh progress dialog replaces any older one under the same tag before the
                    // moves begin.
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction xact = fm.beginTransaction();
                    Fragment oldFrag = fm.findFragmentByTag(ConnectProgressDialogFragment.FRAG_TAG);
                    if (oldFrag != null) {
                        xact.remove(oldFrag);
                        xact.commit();
                        xact = fm.beginTransaction();
                    }

                    mProgressFragment = ConnectTransparentProgressDialogFragment
                            .newInstance(getString(R.string.organize_gallery_bkp));
                    mProgressFragment.show(xact, ConnectProgressDialogFragment.FRAG_TAG);

                    fm.executePendingTransactions();

                    // Reset before the loop; from here on each skipped entry and each move
                    // callback adds one.
                    moveCount=0;
                    Log.e("Filelist", "fileListSuccessful");

                        for (int i = 0; i < entries.size(); i++)
                        {
                            String folder = null;

                            // An image maps to photo_path and a video to video_path; for anything
                            // else, the subfolders themselves included, folder stays null and the
                            // entry is only counted.
                            if (entries.get(i).isImage())
                                folder = photo_path;
                            else if(entries.get(i).isVideo())
                                folder = video_path;

                            if(!entries.get(i).isVideo() && !entries.get(i).isImage())
                            {
                                moveCount++;

                                // The finish step runs once every entry is counted, whether
                                // by a skipped file here or by a move callback.
                                if(moveCount==entries.size())
                                {
                                    if(mProgressFragment !=null) {
                                        FragmentTransaction xact1 = fm.beginTransaction();
                                        xact1.remove(mProgressFragment);
                                        xact1.commit();
                                        mProgressFragment = null;
                                    }
                                    if(ConnectUIFactory.getOrganizeState()!=100)
                                    {
                                        moveVideos(doBackup);
                                    }
                                    else
                                    {
                                        if(doBackup)
                                        {
                                            Log.e(TAG, "dobackup() called from 10");
                                            doBackup();
                                        }
                                    }
                                }
                            }
                            else {
                                // Moves the entry (the true flag) into "<target
                                // path>/<subfolder>/". Example: with three entries, two images and
                                // the video folder, the folder counts 1 at once and each image
                                // callback adds one until the count reaches 3.
                                MoveRenameTask task = new MoveRenameTask(new IMoveRenameTaskHandler() {
                                    @Override
                                    public void moveRenameSuccessful(FileEntry original, boolean moveOperation) {


                                        Log.e("Move success",original+","+moveOperation);
                                        moveCount++;

                                        Log.e("Gallerybkp success", moveCount + " out of " + entries.size());

                                        // On success the finish step also needs the progress
                                        // dialog still set, so if another callback already cleared
                                        // it, nothing more happens here.
                                        if (moveCount == entries.size() && mProgressFragment != null) {
                                            FragmentManager fm = getFragmentManager();
                                            FragmentTransaction xact = fm.beginTransaction();
                                            xact.remove(mProgressFragment);
                                            xact.commit();
                                            mProgressFragment = null;

                                            if(ConnectUIFactory.getOrganizeState()!=100)
                                            {
                                                moveVideos(doBackup);
                                            }
                                            else
                                            {
                                                if(doBackup)
                                                {
                                                    Log.e(TAG, "dobackup() called from 1");
                                                    doBackup();
                                                }
                                            }
                                        }
                                    }


                                    @Override
                                    public void moveRenameFailed(boolean cardError, FileEntry original, boolean moveOperation) {


                                        Log.e("Move failed",original+","+moveOperation);
                                        moveCount++;

                                        Log.e("Gallerybkp failed", moveCount + " out of " + entries.size());

                                        // A failed move counts like a finished one, so one bad
                                        // file never stops the count from reaching the total; the
                                        // dialog is removed only when it is still set.
                                        if (moveCount == entries.size()) {

                                            if (mProgressFragment != null) {
                                                FragmentManager fm = getFragmentManager();
                                                FragmentTransaction xact = fm.beginTransaction();
                                                xact.remove(mProgressFragment);
                                                xact.commit();
                                                mProgressFragment = null;
                                            }

                                            if(ConnectUIFactory.getOrganizeState()!=100)
                                            {
                                                moveVideos(doBackup);
                                            }
                                            else
                                            {
                                                if(doBackup)
                                                {
                                                    Log.e(TAG, "dobackup() called from 2");
                                                    doBackup();
                                                }
                                            }
                                        }
                                    }
                                }, entries.get(i), file.getPath() + "/" + folder+"/", true);

                                task.execute(mWearableSdk.getCurrentDevice());
                            }
                        }
                }
            }

            @Override
            public void fileListCachedEntries(List<FileEntry> entries, boolean done) {

            }

            @Override
            public void fileListFailed(boolean done) {
                dismissProgress(doBackup);
            }
        }, file.getPath(), false, false).execute(WearableSDK.getInstance().getCurrentDevice());
    }

    /**
     * Restructures a target folder that holds files directly: it renames the folder to a temporary
     * name, creates a new empty folder under the original name, moves the renamed folder inside,
     * renames it to the photo subfolder, creates the video subfolder and lets moveVideos pull the
     * videos out. Each step saves its number after it succeeds, so an interrupted run can resume.
     */
    private void organizeBackupNew(final boolean doBackup) {
        IAutoBackupManager mgr = WearableSDK.getInstance().getCurrentDevice()
                .getAutoBackupManager();

        Device device = WearableSDK.getInstance().getCurrentDevice();

        if (device == null) {
            ConnectUIFactory.restart();
            return;
        }

        String galleryBackupPath = null;
        /*** User selected backup folder ***/
        galleryBackupPath = mgr.getTargetPath() == null ? path : mgr.getTargetPath();

        // The parent of the backup folder, everything before the last slash. Example:
        // "/card/Backup" gives "/card". The path needs at least one slash.
        final String baseFolderPath = galleryBackupPath.substring(0, galleryBackupPath.lastIndexOf("/"));
        Log.e("baseFolderPath", baseFolderPath);

        /*** Check state and resume an interrupted organization ***/
        int organizeState = ConnectUIFactory.getOrganizeState();
        // State 100 means the sorting already finished, so only the dialog is closed, and that
        // starts the backup if one is wanted and the dialog was showing.
        if (100 == organizeState) {
            dismissProgress(doBackup);
            return;
        } else if (1 == organizeState) {
            if (ConnectUIFactory.getLastGalleryBkpFolder() != null && galleryBackupPath.equals(ConnectUIFactory.getLastGalleryBkpFolder())
                    && ConnectUIFactory.getLastTempBkpFolder() != null) {
                createGalleryBackupFolder(doBackup, galleryBackupPath, ConnectUIFactory.getLastTempBkpFolder(), baseFolderPath);
                return;
            }
        } else if (2 == organizeState) {
            if (ConnectUIFactory.getLastGalleryBkpFolder() != null && galleryBackupPath.equals(ConnectUIFactory.getLastGalleryBkpFolder())
                    && ConnectUIFactory.getLastTempBkpFolder() != null) {
                moveTempFolderToBackupFolder(doBackup, galleryBackupPath, ConnectUIFactory.getLastTempBkpFolder(), baseFolderPath);
                return;
            }
        } else if (3 == organizeState) {
            if (ConnectUIFactory.getLastGalleryBkpFolder() != null && galleryBackupPath.equals(ConnectUIFactory.getLastGalleryBkpFolder())
                    && ConnectUIFactory.getLastTempBkpFolder() != null) {
                renameTempToPhoto(doBackup, galleryBackupPath, ConnectUIFactory.getLastTempBkpFolder());
                return;
            }
        } else if (4 == organizeState) {
            if (ConnectUIFactory.getLastGalleryBkpFolder() != null && galleryBackupPath.equals(ConnectUIFactory.getLastGalleryBkpFolder())
                    && ConnectUIFactory.getLastTempBkpFolder() != null) {
                createVideoFolder(doBackup, galleryBackupPath);
                return;
            }
        } else if (5 == organizeState) {
            if (ConnectUIFactory.getLastGalleryBkpFolder() != null && galleryBackupPath.equals(ConnectUIFactory.getLastGalleryBkpFolder())
                    && ConnectUIFactory.getLastTempBkpFolder() != null) {
                moveVideos(doBackup);
                return;
            }
        }

        // The listing below runs only when none of the resume branches above ran.
        final String backupFolderPath = galleryBackupPath;

        // Lists the parent folder so the backup folder itself can be found by full path and
        // renamed.
        new FileListTask(new IFileListTaskHandler() {
            @Override
            public void fileListSuccessful(List<FileEntry> entries, boolean done) {

                // An empty parent means there is nothing to restructure; the backup starts at once
                // if requested, and doBackup also removes any progress dialog.
                if (entries.size() == 0) {
                    if (doBackup) {
                        Log.e(TAG, "dobackup() called from 30");
                        doBackup();
                    }
                } else {
                    /*** Show progress dialog ***/
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction xact = fm.beginTransaction();
                    Fragment oldFrag = fm.findFragmentByTag(ConnectProgressDialogFragment.FRAG_TAG);
                    if (oldFrag != null) {
                        xact.remove(oldFrag);
                        xact.commit();
                        xact = fm.beginTransaction();
                    }

                    mProgressFragment = ConnectTransparentProgressDialogFragment
                            .newInstance(getString(R.string.organize_gallery_bkp));
                    mProgressFragment.show(xact, ConnectProgressDialogFragment.FRAG_TAG);

                    fm.executePendingTransactions();

                    moveCount = 0;
                    Log.e(TAG, "organizeBackupNew : fileListSuccessful before renaming" +
                            " backup folder success");


                    /*** get the gallery backup folder from the list ***/
                    FileEntry gallerybackupfolder = new FileEntry();
                    // The entry whose path equals the backup folder is chosen; if none matches,
                    // the rename receives the empty FileEntry created above.
                    for (int i = 0; i < entries.size(); i++) {
                        if(entries.get(i).getPath().equals(backupFolderPath)) {
                            gallerybackupfolder = entries.get(i);
                            break;
                        }
                    }

                    /*** rename  the gallery backup folder to a temp folder ***/
                    Random r = new Random();
                    // The temporary name is the folder's last path component plus "_" and a number
                    // from 0 to 9998. Example: "/card/Backup" may become "Backup_4821", in the
                    // same parent.
                    final String tempBackupFolderName = backupFolderPath.substring(backupFolderPath.lastIndexOf("/")+1) + "_" +r.nextInt(9999);
                    // The false flag makes this a rename in place rather than a move into another
                    // folder.
                    MoveRenameTask renameGalleryBackupFolderTask = new MoveRenameTask(new IMoveRenameTaskHandler() {
                        @Override
                        public void moveRenameSuccessful(FileEntry fileEntry, boolean isMove) {

                            Log.e(TAG, "organizeBackupNew : rename the gallery backup folder to a temp folder success");
                            // The gallery folder, temp name and state 1 are saved only after the
                            // rename succeeds. A resumed run then always refers to a folder that exists.
                            ConnectUIFactory.setLastGalleryBkpFolder(backupFolderPath);
                            ConnectUIFactory.setLastTempBkpFolder(tempBackupFolderName);
                            ConnectUIFactory.setOrganizeState(1);
                            createGalleryBackupFolder(doBackup, backupFolderPath, tempBackupFolderName, baseFolderPath);
                        }

                        @Override
                        public void moveRenameFailed(boolean cardIssue, FileEntry fileEntry, boolean isMove) {

                            Log.e(TAG, "organizeBackupNew : rename the gallery backup folder to a temp folder fail");
                            // Any failure in the chain passes false, so a broken restructure never
                            // goes on to start a backup.
                            dismissProgress(false);
                        }
                    }, gallerybackupfolder, tempBackupFolderName, false);

                    renameGalleryBackupFolderTask.execute(mWearableSdk.getCurrentDevice());
                }
            }

            @Override
            public void fileListCachedEntries(List<FileEntry> entries, boolean done) {

            }

            @Override
            public void fileListFailed(boolean done) {
                Log.e(TAG, "organizeBackupNew : fileListSuccessful " +
                        "before renaming backup folder fail");
                dismissProgress(false);
            }
        }, baseFolderPath, false, false).execute(WearableSDK.getInstance().getCurrentDevice());
    }

    /**
     * Creates a new, empty folder at the original backup path, now free since its old contents
     * carry the temporary name. On success it saves state 2 and continues; on failure it closes
     * the dialog without a backup.
     */
    private void createGalleryBackupFolder(final boolean doBackup, final String galleryBackupPath, final String tempBackupFolderName, final String baseFolderPath) {
        /*** Create a new gallery backup folder ***/
        CreateDirectoryTask backupFolderCreateTask = new CreateDirectoryTask(new ICreateDirectoryTaskHandler() {
            @Override
            public void createDirectorySuccessful(String newDirPath) {

                Log.e(TAG, "organizeBackupNew : New Gallery backup folder create success");
                ConnectUIFactory.setOrganizeState(2);
                moveTempFolderToBackupFolder(doBackup, galleryBackupPath, tempBackupFolderName, baseFolderPath);
            }

            @Override
            public void createDirectoryFailed(boolean cardRemoved, String newDirPath) {

                Log.e(TAG, "organizeBackupNew : New Gallery backup folder create fail");
                dismissProgress(false);
            }
        }, galleryBackupPath);
        backupFolderCreateTask.execute(mWearableSdk.getCurrentDevice());
    }

    /**
     * Lists the parent folder to find the temporary folder by display name, then moves it into the
     * new backup folder. Success saves state 3 and continues with the rename; either failure
     * closes the dialog without a backup.
     */
    private void moveTempFolderToBackupFolder(final boolean doBackup, final String galleryBackupPath, final String tempBackupFolderName, String baseFolderPath) {
        new FileListTask(new IFileListTaskHandler() {
            @Override
            public void fileListSuccessful(List<FileEntry> entries, boolean done) {

                /*** Get the temp folder from the list ***/
                FileEntry tempBackupFolder = new FileEntry();
                for (int i = 0; i < entries.size(); i++) {
                    Log.e(TAG, "Files inside Gallery backuop folder " + entries.get(i).getDisplayName());
                    if (entries.get(i).getDisplayName().equals(tempBackupFolderName)) {
                        tempBackupFolder = entries.get(i);
                        break;
                    }
                }

                // If no entry matched, the FileEntry created before the loop is logged and moved.
                Log.e(TAG, "Full url of temp backup folder : " + tempBackupFolder.getFullUrl(false, false));

                /*** Move the temp folder into the gallery backup folder ***/
                MoveRenameTask moveTempBackfolderTask = new MoveRenameTask(new IMoveRenameTaskHandler() {
                    @Override
                    public void moveRenameSuccessful(FileEntry fileEntry, boolean isMove) {

                        Log.e(TAG, "organizeBackupNew : move temp backup folder to the original backup folder success");
                        ConnectUIFactory.setOrganizeState(3);
                        renameTempToPhoto(doBackup, galleryBackupPath, tempBackupFolderName);
                    }

                    @Override
                    public void moveRenameFailed(boolean cardIssue, FileEntry fileEntry, boolean isMove) {
                        Log.e(TAG, "organizeBackupNew : move temp backup folder to the original backup folder fail");
                        dismissProgress(false);

                    }
                }, tempBackupFolder, galleryBackupPath + "/", true);
                // The destination ends in a slash, so the temporary folder lands inside the new
                // backup folder under its own name.
                moveTempBackfolderTask.execute(mWearableSdk.getCurrentDevice());
            }

            @Override
            public void fileListCachedEntries(List<FileEntry> entries, boolean done) {

            }

            @Override
            public void fileListFailed(boolean done) {
                dismissProgress(false);
            }
        }, baseFolderPath, false, false).execute(WearableSDK.getInstance().getCurrentDevice());
    }

    /**
     * Lists the new backup folder, which now holds the temporary folder, and renames that folder
     * to the photo subfolder name. Success saves state 4 and goes on to the video folder.
     */
    private void renameTempToPhoto(final boolean doBackup, final String galleryBackupPath, final String tempBackupFolderName) {
        new FileListTask(new IFileListTaskHandler() {
            @Override
            public void fileListSuccessful(List<FileEntry> entries, boolean done) {

                /*** Get the temp folder from the list ***/
                FileEntry insideTempFolder = new FileEntry();
                for (int i = 0; i < entries.size(); i++) {
                    if (entries.get(i).getDisplayName().equals(tempBackupFolderName)) {
                        insideTempFolder = entries.get(i);
                        break;
                    }
                }

                /*** Rename the temp folder to the photos folder ***/
                MoveRenameTask renameTempToPhotosTask = new MoveRenameTask(new IMoveRenameTaskHandler() {
                    @Override
                    public void moveRenameSuccessful(FileEntry fileEntry, boolean isMove) {

                        Log.e(TAG, "organizeBackupNew : rename temp backup folder as photos folder success");
                        ConnectUIFactory.setOrganizeState(4);
                        createVideoFolder(doBackup, galleryBackupPath);
                    }

                    @Override
                    public void moveRenameFailed(boolean cardIssue, FileEntry fileEntry, boolean isMove) {
                        // Failure here logs and closes the progress dialog. The organize state
                        // stays at 3.
                        Log.e(TAG, "organizeBackupNew : rename temp backup folder as photos folder fail");
                        dismissProgress(false);

                    }
                }, insideTempFolder, photo_path, false);

                // The false flag renames in place, so the folder keeps its position and only its
                // name changes to photo_path.
                renameTempToPhotosTask.execute(mWearableSdk.getCurrentDevice());
            }

            @Override
            public void fileListCachedEntries(List<FileEntry> entries, boolean done) {

            }

            @Override
            public void fileListFailed(boolean done) {
                dismissProgress(false);
            }
        }, galleryBackupPath, false, false).execute(WearableSDK.getInstance().getCurrentDevice());
    }

    /**
     * Creates "<backup path>/<video_path>". Success saves state 5; on failure, for example if the
     * folder is already there, moveVideos still runs but the saved state stays at 4.
     */
    private void createVideoFolder(final boolean doBackup, final String galleryBackupPath) {

        CreateDirectoryTask video_task = new CreateDirectoryTask(new ICreateDirectoryTaskHandler() {
            @Override
            public void createDirectorySuccessful(String newDirPath) {

                Log.e(TAG, "organizeBackupNew : Create Video folder success");
                ConnectUIFactory.setOrganizeState(5);
                moveVideos(doBackup);
            }

            @Override
            public void createDirectoryFailed(boolean cardRemoved, String newDirPath) {

                Log.e(TAG, "organizeBackupNew : Create Video folder fail");
                moveVideos(doBackup);
            }
        }, galleryBackupPath + "/" + video_path);

        video_task.execute(WearableSDK.getInstance().getCurrentDevice());
    }

    /**
     * Lists the photo subfolder, which after a restructure holds every old file, and moves each
     * video into the video subfolder. Non-video entries are counted at once. When the count
     * reaches the entry total, the state becomes 100 and dismissProgress runs, which may start the
     * backup.
     */
    private void moveVideos(final boolean doBackup) {
        IAutoBackupManager mgr = WearableSDK.getInstance().getCurrentDevice()
                .getAutoBackupManager();
        String backupPath = null;

        Device device = WearableSDK.getInstance().getCurrentDevice();

        if (device == null) {
            ConnectUIFactory.restart();
            return;
        }

        /*** User selected backup folder ***/
        backupPath = mgr.getTargetPath() == null ? path : mgr.getTargetPath();
        // The target path is copied into a final local so the move callbacks can build
        // destinations from it.
        final String galleryBackupPath = backupPath;

        new FileListTask(new IFileListTaskHandler() {
            @Override
            public void fileListSuccessful(final List<FileEntry> entries, boolean done) {

                Log.e(TAG, "moveVideos : File list before moving videos success");
                /*** Move all the videos to videos folder ***/
                if (entries.size() == 0) {
                    // An empty photo folder only closes the dialog; the saved state is not set to
                    // 100 on this path.
                    dismissProgress(doBackup);
                } else {
                    /*** Show progress dialog ***/
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction xact = fm.beginTransaction();
                    Fragment oldFrag = fm.findFragmentByTag(ConnectProgressDialogFragment.FRAG_TAG);
                    if (oldFrag != null) {
                        xact.remove(oldFrag);
                        xact.commit();
                        xact = fm.beginTransaction();
                    }

                    mProgressFragment = ConnectTransparentProgressDialogFragment
                            .newInstance(getString(R.string.organize_gallery_bkp));
                    mProgressFragment.show(xact, ConnectProgressDialogFragment.FRAG_TAG);

                    fm.executePendingTransactions();

                    // Reset before the loop. Example: entries a.jpg, b.jpg and c.mp4 make the
                    // count 2 during the loop, and the video's callback brings it to 3, which
                    // triggers the finish.
                    videoMoveCount = 0;

                    for (int i = 0; i < entries.size(); i++) {
                        String folder = null;

                        if (entries.get(i).isImage())
                            folder = photo_path;
                        else if (entries.get(i).isVideo())
                            folder = video_path;

                        // Only videos are moved; the folder worked out above is always video_path
                        // on this branch.
                        if (entries.get(i).isVideo()) {
                            MoveRenameTask task = new MoveRenameTask(new IMoveRenameTaskHandler() {
                                @Override
                                public void moveRenameSuccessful(FileEntry original, boolean moveOperation) {
                                    videoMoveCount++;

                                    Log.e(TAG, "moveVideos(): success for " + original.getDisplayName() + " processing " + videoMoveCount +
                                            " out of " + entries.size());

                                    // The finish step runs once every entry is counted, whether
                                    // by a move callback or by a skipped entry.
                                    if (videoMoveCount == entries.size()) {
                                        ConnectUIFactory.setOrganizeState(100);
                                        dismissProgress(doBackup);
                                    }
                                }


                                @Override
                                public void moveRenameFailed(boolean cardError, FileEntry original, boolean moveOperation) {

                                    Log.e("Move failed", original + "," + moveOperation);
                                    videoMoveCount++;

                                    Log.e(TAG, "moveVideos(): failed for " + original.getDisplayName() + " processing " + videoMoveCount +
                                            " out of " + entries.size());

                                    if (videoMoveCount == entries.size()) {
                                        ConnectUIFactory.setOrganizeState(100);
                                        dismissProgress(doBackup);
                                    }
                                }
                            }, entries.get(i), galleryBackupPath + "/" + folder + "/", true);

                            task.execute(mWearableSdk.getCurrentDevice());
                        } else {
                            // When no entry is a video, the count reaches the total inside this
                            // loop and the finish runs at once, without waiting for any callback.
                            videoMoveCount++;

                            if (videoMoveCount == entries.size()) {
                                ConnectUIFactory.setOrganizeState(100);
                                dismissProgress(doBackup);
                            }
                        }
                    }
                }
            }

            @Override
            public void fileListCachedEntries(List<FileEntry> entries, boolean done) {

            }

            @Override
            public void fileListFailed(boolean done) {
                // A listing failure logs and closes the progress dialog. The organize state is left
                // as it is.
                Log.e(TAG, "moveVideos : File list before moving videos fail");
                dismissProgress(doBackup);
            }
        }, backupPath + "/" + photo_path, false, false).execute(WearableSDK.getInstance().getCurrentDevice());

    }

    /**
     * Closes the organize progress dialog and, only if one was showing and doBackup is true,
     * starts the backup. A second call finds the field null and does nothing, so one dialog can
     * start at most one backup this way.
     */
    private void dismissProgress(boolean doBackup) {
        if (mProgressFragment != null) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction xact = fm.beginTransaction();
            xact.remove(mProgressFragment);
            xact.commit();
            mProgressFragment = null;

            if (doBackup) {
                Log.e(TAG,"dobackup() called from 20");
                doBackup();
            }
        }
    }

    /**
     * Starts one backup run and shows the status dialog. It also removes the progress dialog,
     * because some callers reach it while that dialog is still showing.
     */
    private void doBackup() {
        Log.e(TAG, "dobackup() called");
        if (mProgressFragment != null) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction xact = fm.beginTransaction();
            xact.remove(mProgressFragment);
            xact.commit();
            mProgressFragment = null;
        }

        final IAutoBackupManager manager = mWearableSdk
                .getCurrentDevice().getAutoBackupManager();
        // startBackupOnce runs a single pass whatever the automatic setting; the manager's state
        // callbacks then drive update().
        manager.startBackupOnce();

        showBackupStatusDialog(mEnablePhotoBackup, mEnableVideoBackup);
    }

    /**
     * Asks for confirmation before a backup that includes videos. OK closes the dialog and runs
     * checkGalleryBackupfolder(true); Cancel only closes it.
     */
    private void showBackupConfirmDialog(final boolean show_photos) {

        mConfirmDialog = ConnectBackupConfirmDialogFragment.newInstance(
                new ConnectBackupConfirmDialogFragment.ConnectBackupConfirmDialogFragmentCallback() {

                    @Override
                    public void onOK() {

                        mConfirmDialog.dismiss();
                        IAutoBackupManager manager = mWearableSdk
                                .getCurrentDevice().getAutoBackupManager();
                        checkGalleryBackupfolder(true);
                    }

                    @Override
                    public void onCancel() {

                        mConfirmDialog.dismiss();
                    }
                }, show_photos);
        // Shown on the UI thread because callers reach this from manager completion handlers; any
        // exception from show is caught and printed so the screen keeps running.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mConfirmDialog.show(getFragmentManager().beginTransaction(),
                            ConnectBackupConfirmDialogFragment.FRAG_TAG);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Replaces any existing status dialog with a new one for the chosen media types. Hide closes
     * it, refreshes the screen and restarts the animation. Cancel blocks further automatic runs,
     * stops the backup and restarts the animation.
     */
    private void showBackupStatusDialog(final boolean backupPhotos, final boolean backupVideos) {
        final IAutoBackupManager manager = mWearableSdk
                .getCurrentDevice().getAutoBackupManager();
        // A dismiss of an older dialog that fails is logged and skipped, so the new dialog is
        // still created.
        if (mBackupStatusDialog != null) {
            try {
                ((ConnectBackupDialogFragment) mBackupStatusDialog).dismiss();
            } catch (Exception e) {
                Log.e(TAG, "showBackupStatusDialog: exception : " + e.getMessage());
            }
        }
        mBackupStatusDialog = ConnectBackupDialogFragment.newInstance(
                new ConnectBackupDialogFragment.ConnectBackupDialogFragmentCallback() {

                    @Override
                    public void onHide() {
                        ((ConnectBackupDialogFragment) mBackupStatusDialog).dismiss();
                        update();
                        loopVideo();

                    }

                    @Override
                    public void onCancel() {

                        ConnectApplication.disableBackup = true;
                        manager.stopBackup(null);

                        loopVideo();
                    }
                }, backupPhotos,
                backupVideos);
        // The animation is stopped once the dialog is shown; both callbacks above start it again
        // through loopVideo.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ((ConnectBackupDialogFragment) mBackupStatusDialog).show(
                            getFragmentManager().beginTransaction(),
                            ConnectBackupDialogFragment.FRAG_TAG);
                    mVideoView.stopPlayback();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Preference screen with the automatic-backup switch, the photo/video/both radio group and the
     * destination entry. It reads and writes the activity's static option fields and reaches the
     * activity through the captured listener and a cast of getActivity().
     */
    public static class ConnectBackupFragment extends AbstractConnectSettingsFragment 
    {
        public final static String FRAG_TAG = "fragment-" + ConnectBackupFragment.class.getName();
        /**
         * Set in onAttach only when the host activity implements the interface; organizeBackup
         * calls through it.
         */
        private IAutobackupEventListener listener;

        private ConnectHeaderCenterPreference mHintPref = null;
        private ConnectSwitchPreference mSwitchPref = null;
        private ConnectRadioPreference mBackupSwitchPref = null;
        private ConnectPreference mDestPref = null;
        private ConnectTransparentProgressDialogFragment mProgressFragment;

        @Override
        public void onAttach(Activity activity) {

            super.onAttach(activity);

            // Captures the host so switching backup on can hand the sort-and-backup flow to the
            // activity.
            if (activity instanceof IAutobackupEventListener) {
                listener = (IAutobackupEventListener) activity;
            }
        }
        
        @Override
        public boolean overrideAnimations() {
            return false;
        }
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.wfd_settings_backup);
            mHintPref = (ConnectHeaderCenterPreference) findPreference(getString(R.string.settings_device_backup_header_prefKey));
            mSwitchPref = (ConnectSwitchPreference) findPreference(getString(R.string.settings_device_backup_enable_prefKey));
            mBackupSwitchPref = (ConnectRadioPreference) findPreference(getString(R.string.settings_photo_backup_enable_prefKey));
            mDestPref = (ConnectPreference) findPreference(getString(R.string.settings_device_backup_dest_prefKey));

            // finish() does not stop this method, so it returns right after.
            Device currentDevice = WearableSDK.getInstance().getCurrentDevice();
            if (currentDevice == null) {
                getActivity().finish();
                return;
            }

            final IAutoBackupManager mgr = currentDevice.getAutoBackupManager();
            final ConnectDeviceBackupActivity activity = ((ConnectDeviceBackupActivity) getActivity());

            // The switch starts in the manager's automatic-sync state.
            if(mgr.isAutoSyncEnabled())
            {
                mSwitchPref.setSwitchChecked(true);
            }
            else
            {
                mSwitchPref.setSwitchChecked(false);
            }

            // Each radio choice sends its media combination to the manager, and only a reported
            // success updates the static flags. On failure updateBackupOption reloads the options
            // from the manager, which puts the radio back.
            mBackupSwitchPref.setHandler(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.photo_backup) {
                        mgr.updateBackupOptions(true, false, new IAutoBackupCompleteHandler() {
                            @Override
                            public void autoBackupOperationComplete(boolean success) {

                                if (success) {
                                    mEnablePhotoBackup = true;
                                    mEnableVideoBackup = false;
                                } else {
                                    updateBackupOption();
                                }
                            }
                        });
                    } else if (checkedId == R.id.video_backup) {
                        mgr.updateBackupOptions(false, true, new IAutoBackupCompleteHandler() {
                            @Override
                            public void autoBackupOperationComplete(boolean success) {

                                if (success) {
                                    mEnablePhotoBackup = false;
                                    mEnableVideoBackup = true;
                                } else {
                                    updateBackupOption();
                                }
                            }
                        });
                    } else if (checkedId == R.id.all_backup) {
                        mgr.updateBackupOptions(true, true, new IAutoBackupCompleteHandler() {
                            @Override
                            public void autoBackupOperationComplete(boolean success) {

                                if (success) {
                                    mEnablePhotoBackup = true;
                                    mEnableVideoBackup = true;
                                } else {

                                    updateBackupOption();
                                }
                            }
                        });
                    }

                }
            });

            // Sets the starting radio choice, either from the manager or by pushing the
            // photos-only default the first time.
            updateBackupOption();

            mSwitchPref.setSwitchHandler(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    // Turning the switch off is always allowed; turning it on needs a destination.
                    // Without one the switch is forced back off and an alert explains why.
                    if (!checked || (mgr.getTargetPath() != null)) {
                        if (!checked) {
                            // If the manager cannot disable automatic backup, the switch goes back
                            // on to match.
                            mgr.disableAutoBackup(new IAutoBackupCompleteHandler() {
                                @Override
                                public void autoBackupOperationComplete(boolean success) {
                                    if (!success) {
                                        mSwitchPref.setSwitchChecked(true);
                                    }
                                }
                            });
                        } else {
                            // Switching on is two steps: the options are sent first, then
                            // automatic backup is enabled with the target and the subfolder names
                            // from the string resources. A failure at either step turns the switch
                            // back off.
                            mgr.updateBackupOptions(mEnablePhotoBackup, mEnableVideoBackup, new IAutoBackupCompleteHandler() {
                                @Override
                                public void autoBackupOperationComplete(boolean success) {
                                    if (success) {
                                        mgr.enableAutoBackup(mgr.getTargetPath(),getString(R.string.video_backup_default_path),getString(R.string.photo_backup_default_path), new IAutoBackupCompleteHandler() {
                                            @Override
                                            public void autoBackupOperationComplete(boolean success) {
                                                if (!success) {
                                                    mSwitchPref.setSwitchChecked(false);
                                                } else {

                                                    ConnectApplication.disableBackup = false;

                                                    // After enabling, a video selection asks for
                                                    // confirmation first; otherwise the activity sorts
                                                    // the folder and starts a backup through the
                                                    // listener.
                                                    if (mEnableVideoBackup) {
                                                        showBackupConfirmDialog(mEnablePhotoBackup);
                                                    } else {
                                                        organizeBackup();
                                                    }
                                                }
                                            }
                                        });
                                    } else {
                                        mSwitchPref.setSwitchChecked(false);
                                    }
                                }
                            });


                        }
                    } else {
                        mSwitchPref.setSwitchChecked(false);
                        activity.complainAboutNoDest();
                    }
                }
            });

            mDestPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The destination may only change while automatic backup is off or the manager
                    // is Complete, Stopped or in Error; otherwise an alert shows instead of the
                    // picker.
                    if (mgr.isEnabled() &&
                            mgr.getBackupState() != AutoBackupState.ABS_Complete &&
                            mgr.getBackupState() != AutoBackupState.ABS_Stopped &&
                            mgr.getBackupState() != AutoBackupState.ABS_Error) {
                        activity.complainAboutRunning();
                    } else {
                        Intent selectIntent = new Intent(getActivity(), ConnectSelectDestinationActivity.class);
                        selectIntent.putExtra(ConnectSelectDestinationActivity.DEST_TYPE, ConnectSelectDestinationActivity.DEST_BACKUP);
                        // Started through the activity so its onActivityResult refreshes the
                        // destination summary when the picker returns.
                        activity.startActivityForResult(selectIntent, 2);
                    }
                    return true;
                }
            });

            updatePreferences();
        }

        /**
         * Hands off to the activity's callForAutoBackup, which runs
         * checkGalleryBackupfolder(true).
         */
        private void organizeBackup() {
            listener.callForAutoBackup();
        }

        /**
         * Fragment version of the video confirmation: OK sorts and backs up through the activity,
         * while Cancel also turns the switch back off.
         */
        private void showBackupConfirmDialog(final boolean show_photos) {
            final IAutoBackupManager manager = mWearableSdk
                    .getCurrentDevice().getAutoBackupManager();
            mConfirmDialog = ConnectBackupConfirmDialogFragment.newInstance(
                    new ConnectBackupConfirmDialogFragment.ConnectBackupConfirmDialogFragmentCallback() {

                        @Override
                        public void onOK() {

                            mConfirmDialog.dismiss();
                            organizeBackup();
                        }

                        @Override
                        public void onCancel() {

                            mConfirmDialog.dismiss();
                            mSwitchPref.setSwitchChecked(false);
                        }
                    }, show_photos);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mConfirmDialog.show(getFragmentManager().beginTransaction(),
                                ConnectBackupConfirmDialogFragment.FRAG_TAG);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Once the UI factory records that options were set, the flags and radio come from the
         * manager; a state with neither photos nor videos leaves the radio unchanged. The first
         * time, photos-only is pushed, and the callback selects it and sets the flag whatever
         * success it reports.
         */
        private void updateBackupOption() {
            final IAutoBackupManager mgr = WearableSDK.getInstance().getCurrentDevice()
                    .getAutoBackupManager();

            if(ConnectUIFactory.isBackupOptionsSet()) {
                mEnablePhotoBackup = mgr.getOptionIncludePhotos();
                mEnableVideoBackup = mgr.getOptionIncludeVideos();
                // 1 = photos only, 2 = videos only, 3 = both
                if(mEnablePhotoBackup && !mEnableVideoBackup)
                {
                    mBackupSwitchPref.setChecked(1);
                }
                else if(!mEnablePhotoBackup && mEnableVideoBackup)
                {
                    mBackupSwitchPref.setChecked(2);
                }
                else if(mEnablePhotoBackup && mEnableVideoBackup)
                {
                    mBackupSwitchPref.setChecked(3);
                }
            }
            else
            {
                mEnablePhotoBackup = true;
                mEnableVideoBackup = false;

                mgr.updateBackupOptions(mEnablePhotoBackup, mEnableVideoBackup, new IAutoBackupCompleteHandler() {
                    @Override
                    public void autoBackupOperationComplete(boolean success) {
                        mBackupSwitchPref.setChecked(1);
                        ConnectUIFactory.setBackupOption(true);
                    }
                });


            }
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        /// Remove all leading path components except the last one
        private String lastPathComponent(String path) {
            // Returns the part after the last slash. Examples: null gives "", "/card/Backup" gives
            // "Backup", "Backup" stays the same, and "/card/Backup/" stays the same because
            // nothing follows its last slash.
            if (path == null)
                path = "";
            else {
                int index = path.lastIndexOf('/');
                if (index != -1) {
                    if (index + 1 < path.length()) {
                        path = path.substring(path.lastIndexOf('/') + 1);
                    }
                }
            }
            return path;
        }

        /**
         * Shows the destination's last folder name as the summary and enables the entry according
         * to the activity's mAllowChanges. A detached fragment, where getActivity() is null, is
         * skipped.
         */
        public void updatePreferences() {
            IAutoBackupManager mgr = WearableSDK.getInstance().getCurrentDevice()
                    .getAutoBackupManager();
            ConnectDeviceBackupActivity activity = (ConnectDeviceBackupActivity) getActivity();
            if (activity != null) {
                String path = mgr.getTargetPath();
                mDestPref.setSummary(lastPathComponent(path));
                mDestPref.setEnabled(activity.mAllowChanges);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
            // Changes the list that the preference base view contains: a custom divider 2 px high,
            // a vertical scrollbar and no padding.
            View view = super.onCreateView(inflater, container, savedInstanceState);

            // Get the list view and change the divider
            final ListView list = (ListView) view.findViewById(android.R.id.list);
            list.setDivider(getResources().getDrawable(R.drawable.wfd_perference_separator));
            list.setDividerHeight(2);
            list.setVerticalScrollBarEnabled(true);

            // Force padding
            list.setPadding(0, 0, 0, 0);

            return view;
        }
    }

    @Override
    public void onStart() {

        super.onStart();

    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    /**
     * Restarts the looping animation on every resume, then, with a device connected, registers for
     * state changes, refreshes the screen and reopens the status dialog if a backup is running.
     */
    @Override
    public void onResume() {
        super.onResume();

        mVideoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/"
                + R.raw.backup_video));
        mVideoView.requestFocus();
        mVideoView.start();
        // The prepared listener loops playback and hides the placeholder view that covers the
        // video until it is ready.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            public void onPrepared(MediaPlayer mp) {

                mp.setLooping(true);
                findViewById(R.id.placeholder).setVisibility(View.GONE);
            }
        });
        if (WearableSDK.getInstance().getCurrentDevice() == null) {
            return;
        }
        IAutoBackupManager mgr = WearableSDK.getInstance().getCurrentDevice()
                .getAutoBackupManager();
        // Paired with the removal in onPause, so state callbacks only arrive while the screen is
        // in front.
        mgr.addBackupStateChangedHandler(this);

        update();
        // The screen is tagged for analytics only when data sharing is on.
        if (LocalyticsConstants.isDataSharingOn) {
            Localytics.openSession();
            Localytics.tagScreen("Gallery Backup Screen");
            Localytics.upload();
        }

        if (mgr.getBackupState() == AutoBackupState.ABS_Running) {

            showBackupStatusDialog(mEnablePhotoBackup, mEnableVideoBackup);
        }

    }

    /**
     * Unregisters the state handler added in onResume; with no device connected nothing was
     * registered, so the method returns early.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (WearableSDK.getInstance().getCurrentDevice() == null) {
            return;
        }
        IAutoBackupManager mgr = WearableSDK.getInstance().getCurrentDevice()
                .getAutoBackupManager();
        mgr.removeBackupStateChangedHandler(this);

    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.right_slide_in_left, R.anim.right_slide_out_left);
    }

    /**
     * The request code is not checked; any returning activity, the destination picker included,
     * refreshes the fragment's destination summary.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mBackupFragment.updatePreferences();
    }

    /**
     * Manager callbacks may arrive off the UI thread, so the refresh is posted there because
     * update() touches views.
     */
    @Override
    public void autoBackupStateUpdated(IAutoBackupManager backupManager) {
        runOnUiThread(new Runnable() {
            public void run() {
                update();
            }
        });
    }

    @Override
    public void autoBackupProgressChanged(int completedItems, int totalItems) {
        // An item finished: the status dialog's per-item counts move on.
        updateBackupStatus();
    }

    /**
     * Per-item detail is not shown on this screen.
     */
    @Override
    public void autoBackupDetailedProgressChanged(String name, float percent, long totalTime) {
    }

    /**
     * One-line status form: sends the text to the status dialog and clears the right-hand text,
     * button and progress bar.
     */
    public void update(String leftText) {
        updateBackupStatusText(leftText);
        mLeftText = leftText;
        mRightSummaryText = null;
        mButtonStatus = BUTTON_HIDDEN;
        mProgressStatus = PROGRESS_HIDDEN;
        mProgress = 0;
        updateUI();
    }

    /**
     * Full status form: text for the dialog and the left line, optional right text, button mode,
     * progress mode and a progress value from 0 to 100.
     */
    public void update(String leftText, String rightText,
            int rightButtonVisiblity, int progressBarVisibility, int progressBarProgress) {
        updateBackupStatusText(leftText);
        mLeftText = leftText;
        mRightSummaryText = rightText;
        mButtonStatus = rightButtonVisiblity;
        mProgressStatus = progressBarVisibility;
        mProgress = progressBarProgress;
        updateUI();
    }

    /**
     * Redraws the button, both text views and the progress bar from the fields the update
     * overloads just set.
     */
    private void updateUI() {
        updateButton();
        updateText();
        updateProgress();
    }

    /**
     * A mode other than the three constants leaves the button as it was.
     */
    private void updateButton() {
        if (mRightButton != null) {
            if (mButtonStatus == BUTTON_HIDDEN) {
                mRightButton.setVisibility(View.INVISIBLE);
            } else if (mButtonStatus == BUTTON_PAUSE) {
                mRightButton.setImageResource(R.drawable.wfd_pause_icon);
                mRightButton.setVisibility(View.VISIBLE);
            } else if (mButtonStatus == BUTTON_REFRESH) {
                mRightButton.setImageResource(R.drawable.wfd_refresh_icon);
                mRightButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A null text hides its view with GONE, which frees its space in the layout.
     */
    private void updateText() {
        if (mRightSummaryView != null) {
            if (mRightSummaryText == null) {
                mRightSummaryView.setVisibility(View.GONE);
            } else {
                mRightSummaryView.setText(mRightSummaryText);
                mRightSummaryView.setVisibility(View.VISIBLE);
            }
        }

        if (mLeftView != null) {
            if (mLeftText == null) {
                mLeftView.setVisibility(View.GONE);
            } else {
                mLeftView.setText(mLeftText);
                mLeftView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Posted to the UI thread, so the fields are read when the runnable runs; a later update
     * before then wins.
     */
    private void updateProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressBar != null) {
                    if (mProgressStatus == PROGRESS_HIDDEN) {
                        mProgressBar.setVisibility(View.INVISIBLE);
                    } else if (mProgressStatus == PROGRESS_VISIBLE) {
                        mProgressBar.setProgress(mProgress);
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Called by the fragment after its switch is turned on and, for video backups, confirmed.
     */
    @Override
    public void callForAutoBackup() {
        checkGalleryBackupfolder(true);
    }

    /**
     * Sends one transfer summary event to analytics. The file counts and the size are turned into
     * bucket labels by LocalyticsConstants, and music and documents are always "NA".
     */
    private void tagLocalyticsTransferEvent(String type, String origin, String destination,
            int noPhotos, int noVideos,
            long totalSize) {

        int noFiles = noPhotos + noVideos;
        // Bytes to gigabytes with a divisor of 1073741824, which still fits in an int. Example:
        // 536870912 bytes gives 0.5.
        float totalGb = (float) totalSize / (1024 * 1024 * 1024);

        String totalTransferSize = LocalyticsConstants.getSizeBucketGB(totalGb);
        String noOfFiles = LocalyticsConstants.getNoOfFilesBucket(noFiles);
        String noOfPhotos = LocalyticsConstants.getNoOfFilesBucket(noPhotos);
        String noOfVideos = LocalyticsConstants.getNoOfFilesBucket(noVideos);
        String noOfMusic = "NA";
        String noOfDocuments = "NA";

        Map<String, String> values = new HashMap<String, String>();
        values.put("Transfer Type", type);
        values.put("Total Transfer Size [GB]", totalTransferSize);
        values.put("# of Files Transferred", noOfFiles);
        values.put("# of Photos Transferred", noOfPhotos);
        values.put("# of Videos Transferred ", noOfVideos);
        values.put("# of Music Transferred", noOfMusic);
        values.put("# of Documents Transferred", noOfDocuments);
        values.put("File Origin", origin);
        values.put("File Destination", destination);

        Localytics.tagEvent("Transfer Summary", values);
    }

    /**
     * Decides by the extension after the last dot, lowercased with the US locale. Examples:
     * "IMG.JPG" gives "jpg" and true, "clip.mp4" gives false, and ".png" gives false because a dot
     * at index 0 leaves the extension empty.
     */
    public boolean isSupportedImage(String filename) {

        String ext = "";
        int i = filename.lastIndexOf('.');
        if (i > 0) {
            ext = filename.substring(i + 1);
            ext = ext.toLowerCase(Locale.US);
        }

        // The checks use endsWith rather than equals, so an extension such as "xjpg" also matches.
        return (ext.endsWith("jpg") || ext.endsWith("jpeg") ||
                ext.endsWith("png") || ext.endsWith("gif") ||
                ext.endsWith("bmp") || ext.endsWith("webp"));
    }

    /**
     * Fetches the manager's item list and counts images and everything else, taken as videos, by
     * source extension. Items in progress count as completed. Example: three jpg items, two done
     * and one in progress, plus two mp4 items not yet started, send 3 of 3 photos and 0 of 2
     * videos to the dialog.
     */
    private void updateBackupStatus()
    {
        // The tallies are zero except between the counting loop and the reset below, so a new
        // query is only issued when no other count is in progress.
        if (no_images == 0) {
            IAutoBackupManager mgr = WearableSDK.getInstance().getCurrentDevice()
                    .getAutoBackupManager();
            no_images = 0;
            no_videos = 0;
            no_images_completed = 0;
            no_videos_completed = 0;

            mgr.getCurrentItemStatus(new IAutoBackupItemStatusHandler() {
                @Override
                public void autoBackupItemStatusComplete(List<IAutoBackupItemStatus> itemList) {

                    // A null list changes nothing: the dialog is not updated and the tallies stay
                    // at zero.
                    if (itemList!= null)
                    {
                        Log.e(TAG, "updateBackupStatus : List of total items :" + itemList.size());
                        synchronized (lock)
                        {

                            for (int i = 0; i < itemList.size(); i++) {
                                IAutoBackupItemStatus currentNode = itemList.get(i);

                                if (!isSupportedImage(currentNode.getSource())) {
                                    no_videos++;
                                    if (currentNode.isCompleted())
                                        no_videos_completed++;
                                    else if (currentNode.isInProgress())
                                        no_videos_completed++;
                                }
                                else {
                                    no_images++;

                                    if (currentNode.isCompleted())
                                        no_images_completed++;
                                    else if (currentNode.isInProgress())
                                        no_images_completed++;
                                }
                            }
                        Log.e(TAG,"updateBackupStatus() : no_images :"+no_images +
                                " no_videos :" + no_videos +
                                " no_images_completed :" + no_images_completed +
                                " no_videos_completed :" + no_videos_completed);

                        if (mBackupStatusDialog != null)
                            mBackupStatusDialog.updateStatusDialog(no_images_completed, no_images,
                                    no_videos_completed, no_videos);
                        // The reset lets the next call pass the zero check and count from a fresh
                        // list.
                        no_images = 0;
                        no_videos = 0;
                        no_images_completed = 0;
                        no_videos_completed = 0;
                    }
                    }

                }
            });
        }
    }

    /**
     * Forwards status text to the status dialog on the UI thread; with no dialog yet, the text is
     * dropped.
     */
    private void updateBackupStatusText(final String message)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (mBackupStatusDialog!=null)
                    mBackupStatusDialog.updateStatus(message);
            }
        });
    }

    /**
     * Main refresh after any state change. It sets mAllowChanges, styles the OK button, refreshes
     * the fragment's destination entry and then writes the status text, button and progress for
     * the current state. With no device it does nothing.
     */
    private void update() {
        if (WearableSDK.getInstance().getCurrentDevice() == null)
            return;
        final IAutoBackupManager mgr = WearableSDK.getInstance().getCurrentDevice()
                .getAutoBackupManager();
        // Changes are allowed when automatic backup is off or the last run is Complete; the
        // Stopped and Error cases below also allow them.
        mAllowChanges = !mgr.isEnabled()
                || mgr.getBackupState() == AutoBackupState.ABS_Complete;
        // Idle states (Disabled, Stopped, Paused, Complete, both no-space states, Error) get the
        // start style; busy states get the cancel style, which the OK handler reads as "stop".
        switch (mgr.getBackupState()) {
            case ABS_Disabled:
                updateOKButton(true);
                break;
            case ABS_Stopping:
                updateOKButton(false);
                break;
            case ABS_Stopped:
                mAllowChanges = true;
                updateOKButton(true);
                break;
            case ABS_Prepare:
                updateOKButton(false);
                break;
            case ABS_Running:
                updateOKButton(false);
                break;
            case ABS_Pausing:
                updateOKButton(false);
                break;
            case ABS_Paused:
                updateOKButton(true);
                break;
            case ABS_SDKPaused:
                updateOKButton(false);
                break;
            case ABS_Waiting:
                updateOKButton(false);
                break;
            case ABS_BatteryPaused:
                updateOKButton(false);
                break;
            case ABS_Complete:
                updateOKButton(true);
                break;
            case ABS_NoSpace:
                updateOKButton(true);
                break;
            case ABS_NoSpaceAndroid:
                updateOKButton(true);
                break;
            case ABS_Error:
                mAllowChanges = true;
                updateOKButton(true);
                break;
            case ABS_Finishing:
                updateOKButton(false);
                break;
            default:
                break;
        }
        if (mBackupFragment != null) {
            // update preferences
            mBackupFragment.updatePreferences();
        }
        // Chooses what the status area shows. States that only need a message go through the
        // one-line update, and states with progress go through the five-argument form.
        switch (mgr.getBackupState()) {
            case ABS_Disabled:
                update(getString(R.string.backup_status_disabled));
                break;
            case ABS_Stopping:
                update(getString(R.string.backup_status_stopping));
                break;
            case ABS_Stopped:
                update(getString(R.string.backup_status_stopped));
                break;
            case ABS_Prepare:
                update(getString(R.string.backup_status_preparing), null, BUTTON_PAUSE,
                        PROGRESS_HIDDEN, 0);

                break;
            case ABS_Running: {
                updateBackupStatus();
                // Singular or plural wording depends on whether the total is exactly 1. Example: 4
                // of 10 done gives a status of item 5 of 10 and progress (4/10)*100 = 40. With
                // both counts zero, 0.0/0.0 is NaN and the int cast gives 0.
                String main = mgr.getTotalItems() == 1 ? getString(R.string.backup_status_running_single) :
                        getString(R.string.backup_status_running_plural);
                String status = getString(R.string.backup_status_running_status);
                main = main.replace(COUNT_FORMAT_TAG, "" + mgr.getTotalItems());
                status = status.replace(COUNT_FORMAT_TAG, "" + (mgr.getCompletedItems() + 1));
                status = status.replace(TOTAL_FORMAT_TAG, "" + (mgr.getTotalItems()));
                int progress = (int) (((double) (mgr.getCompletedItems()) / (double) mgr
                        .getTotalItems()) * 100);
                update(main, status, BUTTON_PAUSE, PROGRESS_VISIBLE, progress);
                break;
            }

            case ABS_Pausing:
                update(getString(R.string.backup_status_pausing));
                break;

            // Paused shows the refresh button so the user can resume; the item counter and
            // progress appear only when the total is known, that is, not zero.
            case ABS_Paused: {
                updateBackupStatus();
                String main = getString(R.string.backup_status_paused);
                if (mgr.getTotalItems() != 0) {
                    String status = getString(R.string.backup_status_running_status);

                    status = status.replace(COUNT_FORMAT_TAG, "" + (mgr.getCompletedItems() + 1));
                    status = status.replace(TOTAL_FORMAT_TAG, "" + (mgr.getTotalItems()));
                    int progress = (int) (((double) (mgr.getCompletedItems()) / (double) mgr
                            .getTotalItems()) * 100);
                    update(main, status, BUTTON_REFRESH, PROGRESS_VISIBLE, progress);
                } else {
                    update(main, null, BUTTON_REFRESH, PROGRESS_HIDDEN, 0);
                }

                break;
            }
            // The SDK's own pause shows the waiting text with no button, because the user cannot
            // resume it from here.
            case ABS_SDKPaused: {
                updateBackupStatus();
                String main = getString(R.string.backup_status_waiting);
                if (mgr.getTotalItems() != 0) {
                    String status = getString(R.string.backup_status_running_status);

                    status = status.replace(COUNT_FORMAT_TAG, "" + (mgr.getCompletedItems() + 1));
                    status = status.replace(TOTAL_FORMAT_TAG, "" + (mgr.getTotalItems()));
                    int progress = (int) (((double) (mgr.getCompletedItems()) / (double) mgr
                            .getTotalItems()) * 100);
                    update(main, status, BUTTON_HIDDEN, PROGRESS_VISIBLE, progress);
                } else {
                    update(main, null, BUTTON_HIDDEN, PROGRESS_HIDDEN, 0);
                }

                break;
            }
            case ABS_Waiting:
                update(getString(R.string.backup_status_waiting));
                break;

            // A battery pause shows no button either; the dialog's counts are refreshed only when
            // there are items.
            case ABS_BatteryPaused: {
                String main = getString(R.string.backup_status_battery);
                if (mgr.getTotalItems() != 0) {
                    String status = getString(R.string.backup_status_running_status);

                    status = status.replace(COUNT_FORMAT_TAG, "" + (mgr.getCompletedItems() + 1));
                    status = status.replace(TOTAL_FORMAT_TAG, "" + (mgr.getTotalItems()));
                    int progress = (int) (((double) (mgr.getCompletedItems()) / (double) mgr
                            .getTotalItems()) * 100);
                    update(main, status, BUTTON_HIDDEN, PROGRESS_VISIBLE, progress);
                    updateBackupStatus();
                } else {
                    update(main, null, BUTTON_HIDDEN, PROGRESS_HIDDEN, 0);
                }

                break;
            }
            // On completion further automatic runs are blocked, the status dialog closes and an
            // engagement event is logged. The transfer summary and the last backup time are
            // recorded only when data sharing is on.
            case ABS_Complete:
                ConnectApplication.disableBackup = true;
                if(mBackupStatusDialog != null)
                    ((ConnectBackupDialogFragment)mBackupStatusDialog).dismiss();
                update(getString(R.string.backup_status_complete));

                LocalyticsConstants.engage(this, "backup_completed");
                if(LocalyticsConstants.isDataSharingOn) {
                    tagLocalyticsTransferEvent(mgr.isAutoSyncEnabled() ? "Auto Sync" : "Manual Sync",
                            "Phone", "Drive", mgr.getLastCompletedPhotos(),
                            mgr.getLastCompletedVideos(), mgr.getLastCompletedSize());

                    ConnectUIFactory.setLastGalleryBkpTime(mgr.getLastCompletedTime().getTime());
                    updateBackupStatus();
                }
                break;
            case ABS_NoSpace:
                update(getString(R.string.backup_status_no_space));
                break;
            case ABS_NoSpaceAndroid:
                update(getString(R.string.backup_status_no_space));
                break;
            case ABS_Error:
                // Each error sub-state maps to its own message; any value not listed leaves the
                // status area as it was.
                switch (mgr.getBackupErrorState()) {
                    case ABES_NoCard:
                        update(getString(R.string.backup_status_error_no_card));
                        break;
                    case ABES_NoDevice:
                        update(getString(R.string.backup_status_error_no_device));
                        break;
                    case ABES_None:
                        update(getString(R.string.backup_status_error_none));
                        break;
                    case ABES_NoTargetPath:
                        update(getString(R.string.backup_status_error_no_target));
                        break;
                    case ABES_TargetPathReadError:
                        update(getString(R.string.backup_status_error_target_read));
                        break;
                    case ABES_TransferCardNoSpace:
                        update(getString(R.string.backup_status_error_transfer_no_space));
                        break;
                    case ABES_TransferCardNotMounted:
                        update(getString(R.string.backup_status_error_transfer_no_mount));
                        break;
                    case ABES_TransferCardReadOnly:
                        update(getString(R.string.backup_status_error_transfer_readonly));
                        break;
                    case ABES_TransferError:
                        update(getString(R.string.backup_status_error_transfer_error));
                        break;
                    case ABES_TransferNoCard:
                        update(getString(R.string.backup_status_error_transfer_no_card));
                        break;
                    case ABES_TransferWrongCard:
                        update(getString(R.string.backup_status_error_transfer_wrong_card));
                        break;
                    case ABES_DeviceStateChanged:
                        update(getString(R.string.backup_status_error_transfer_wrong_device));
                        break;
                    default:
                        break;

                }
                break;
            case ABS_Finishing:
                update(getString(R.string.backup_status_finishing));
                break;
            default:
                break;

        }

    }

    /**
     * Redraws only when the requested style differs from mLastButtonState, so repeated state
     * callbacks do not reset the button. The button stays enabled in both styles; only colour and
     * text change.
     */
    private void updateOKButton(boolean enabled) {
        if ((enabled && mLastButtonState != 1) || (!enabled && mLastButtonState != 0)) {
            if (enabled) {
                mLastButtonState = 1;
                mOkButton.setBackgroundColor(getResources().getColor(
                        R.color.wfd_ok_button_background));

                mOkButton.setEnabled(true);
                mOkButton.setText(R.string.settings_device_backup_button_text);
            } else {
                mLastButtonState = 0;
                mOkButton.setBackgroundColor(getResources().getColor(
                        R.color.wfd_ok_button_background_disabled));

                mOkButton.setEnabled(true);
                mOkButton.setText(R.string.settings_device_backup_cancel_button_text);
            }
        }
    }

    /**
     * Alert shown when the fragment's switch is turned on with no destination. It replaces any
     * alert with the same tag and is shown at once.
     */
    private void complainAboutNoDest() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction xact = fm.beginTransaction();
        Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
        if (oldFrag != null) {
            xact.remove(oldFrag);
            xact.addToBackStack(null);
        }

        String message = getResources().getString(R.string.backup_error_no_dest);
        ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertWarn,
                message,
                new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback() {
                    @Override
                    public void onAlertDismissed() {

                    }
                });
        alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
        fm.executePendingTransactions();
    }

    /**
     * Same alert pattern, used when the OK button starts a backup with no destination; the message
     * comes from a different string.
     */
    private void complainAboutNoDestBackupNow() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction xact = fm.beginTransaction();
        Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
        if (oldFrag != null) {
            xact.remove(oldFrag);
            xact.addToBackStack(null);
        }

        String message = getResources().getString(R.string.backup_error_no_dest_now);
        ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertWarn,
                message,
                new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback() {
                    @Override
                    public void onAlertDismissed() {

                    }
                });
        alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
        fm.executePendingTransactions();
    }

    /**
     * Same alert pattern, used when the destination is tapped while a backup is active.
     */
    private void complainAboutRunning() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction xact = fm.beginTransaction();
        Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
        if (oldFrag != null) {
            xact.remove(oldFrag);
            xact.addToBackStack(null);
        }

        String message = getResources().getString(R.string.backup_error_running);
        ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertWarn,
                message,
                new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback() {
                    @Override
                    public void onAlertDismissed() {

                    }
                });
        alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
        fm.executePendingTransactions();
    }

    /**
     * Plays the bundled raw video in the view from its android.resource URI and, once prepared,
     * loops it and hides the placeholder. The URI is kept in the static mVideoUri field.
     */
    private void loopVideo() {
        mVideoUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.backup_video);

        mVideoView.setVideoURI(mVideoUri);
        mVideoView.requestFocus();
        mVideoView.start();

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
                findViewById(R.id.placeholder).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Contract for the status dialog: updateStatus takes the current state text, and
     * updateStatusDialog takes counts in the order completed photos, photos, completed videos,
     * videos, as updateBackupStatus passes them.
     */
    public interface IBackupStatusDialog{
        void updateStatus(String status);
        void updateStatusDialog(int photosCompleted, int photos, int videosCompleted, int videos);
    }
}
