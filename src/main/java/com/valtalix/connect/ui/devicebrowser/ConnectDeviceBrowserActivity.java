/*
 * Runs the device browser home screen. An action-bar list spinner picks a section (home, photos,
 * videos, music, files or notifications), and doNavigate swaps the matching fragment into the
 * content container, reusing any instance it finds by tag. Cast discovery for two receiver kinds
 * is started in onResume and stopped in onPause, and both feed the static lists and fields of
 * CastHelper, which also drive the mini "now casting" bar. File-browsing calls from child
 * fragments are forwarded to whichever section fragment is currently shown. When data sharing is
 * on, phone storage, media counts, drive settings and session counters are bucketed into
 * Localytics events, next to the first-run, privacy, opt-in and disconnect prompts.
 */
package com.valtalix.connect.ui.devicebrowser;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.v7.media.MediaRouter;
import com.lorberia.sdk.impl.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.whisperplay.fling.media.controller.DiscoveryController;
import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.cast.CastDevice;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.localytics.android.Localytics;
import com.valtalix.connect.AbstractConnectNavDrawerActivity;
import com.valtalix.connect.ConnectApplication;
import com.valtalix.connect.ConnectOptinActivity;
import com.valtalix.connect.R;
import com.valtalix.connect.cast.CastHelper;
import com.valtalix.connect.localytics.LocalyticsConstants;
import com.valtalix.connect.ui.ConnectFirstRunActivity;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.devicebrowser.files.ConnectDeviceBrowserFilesFragment;
import com.valtalix.connect.ui.devicebrowser.files.RealStoragePathLibrary;
import com.valtalix.connect.ui.devicebrowser.files.gallery.ConnectSelectGalleryActivity;
import com.valtalix.connect.ui.devicebrowser.music.ConnectDeviceBrowserMusicFragment;
import com.valtalix.connect.ui.devicebrowser.music.songs.ConnectMusicSongDetailActivity;
import com.valtalix.connect.ui.devicebrowser.photos.ConnectDeviceBrowserPhotosFragment;
import com.valtalix.connect.ui.devicebrowser.videos.ConnectDeviceBrowserVideosFragment;
import com.valtalix.connect.ui.devicebrowser.videos.VideoCastActivity;
import com.valtalix.connect.ui.settings.ConnectInternetActivity;
import com.valtalix.connect.ui.settings.downloads.AbstractFileSystemBrowsingFragment;
import com.valtalix.connect.ui.settings.downloads.ConnectSelectDestinationActivity;
import com.valtalix.connect.ui.widget.AmazonTVDialogFragment;
import com.valtalix.connect.ui.widget.ConnectDisconnectDialogFragment;
import com.valtalix.connect.ui.widget.ConnectPrivacyDialogFragment;
import com.lorberia.sdk.IAutoBackupManager;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.IWearableSDK;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.ThumbnailScaleType;
import com.lorberia.sdk.impl.WearableSDK;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the callbacks that section fragments use to ask for navigation or a menu refresh, the
 * action-bar list navigation listener, and the file-browsing listener. It handles the first two
 * itself and passes file-browsing calls to the current section fragment.
 */
public class ConnectDeviceBrowserActivity extends AbstractConnectNavDrawerActivity implements AbstractConnectDeviceBrowserFragment.ConnectDeviceBrowserNavigationCallback,
        ActionBar.OnNavigationListener, AbstractConnectDeviceBrowserFragment.ConnectDeviceBrowserActionBarMenuCallback, AbstractFileSystemBrowsingFragment.FileBrowsingListener<FileEntry>  {
    

    private static final String TOTAL_FORMAT_TAG = "{total}";
    private static final String COUNT_FORMAT_TAG = "{count}";
    /**
     * Placeholder inside R.string.cast_playing_on. onResume replaces it with the name of the
     * device that is casting.
     */
    private static final String TV_NAME_FORMAT = "{tv-name}";
    /**
     * The three placeholders below are replaced by setFileCount inside R.string.wfd_file_count.
     * For example, 12 entries of which 5 are folders give the values 12, 5 and 7.
     */
    private static final String TOTAL_COUNT_FORMAT = "{totalCount}";
    private static final String TOTAL_FOLDERS_COUNT_FORMAT = "{totalFolders}";
    private static final String TOTAL_FILES_COUNT_FORMAT = "{totalFiles}";

    /**
     * Static, so it outlives any one instance of this activity. onResume checks it, opens the
     * upload destination picker, and then resets it to false so the picker opens only once per
     * request.
     */
    public static boolean isFileUploadFromOtherApps = false;
    /**
     * When set, the next onResume opens the song detail screen and clears the flag, so one request
     * gives one launch.
     */
    public static boolean isMusicNotification = false;

    private FrameLayout mainLayout;
    private FragmentManager mFragmentManager = null;
    private ActionBar mActionBar = null;
    /**
     * Headless fragment that keeps its instance across configuration changes. onCreate adds it
     * only when none is found by its tag.
     */
    private ConnectDeviceBrowserStateFragment mStateFragment = null;
    /**
     * Maps spinner positions to section types and back. Both the spinner and every navigation
     * request go through it.
     */
    private AbstractDeviceBrowserSpinnerAdapter mActionBarNavigationAdapter = null;
    private ViewGroup mDeviceBrowserContentContainer = null;
    private LinearLayout mBackupLayout = null;
    private TextView mFileCountTextView = null;
    private LinearLayout mFileCountLayout = null;
    private TextView mBackupStatusTextView = null;
    private TextView mBackupProgressTextView = null;
    private ImageButton mBackupButton = null;
    private ProgressBar mBackupProgressBar = null;
    private ImageButton uploadBtn = null;
    /**
     * Set to true by showCloseAppToast and set back to false by mBackButtonRunnable.
     */
    private boolean isBackButtonPressedTwice = false;
    /**
     * Created together with the activity, so posted runnables run on the main thread. onDestroy
     * removes mBackButtonRunnable from it.
     */
    private Handler mBackButtonHandler = new Handler();

    private final Runnable mBackButtonRunnable = new Runnable() {
        @Override
        public void run() {
            isBackButtonPressedTwice = false;
        }
    };

    private View menuLayout;
    /**
     * Milliseconds the internet prompt stays visible before it hides itself: 10000 ms is 10
     * seconds.
     */
    private int snackbar_interval = 10000;
    private String TAG = ConnectDeviceBrowserActivity.class.getSimpleName();
    /**
     * Listens for fling-capable players and keeps CastHelper.mDeviceList current, while this
     * activity is between onResume and onPause.
     */
    private DiscoveryController.IDiscoveryListener mDiscovery = new DiscoveryController.IDiscoveryListener() {
        @Override
        public void playerDiscovered(RemoteMediaPlayer device) {
            // A player that is already listed, or that CastHelper reports as a duplicate, is first
            // removed (the first entry equal to it) and then added again. The list ends up holding
            // the newest object for that player, placed at the end.
            if (!CastHelper.mDeviceList.contains(device) && !CastHelper.isDuplicateDevice(device)) {
                Log.i(TAG, "Adding Device:" + device.getName());
            } else {
                CastHelper.mDeviceList.remove(device);
                Log.i(TAG, "Updating Device:" + device.getName());
            }

            CastHelper.mDeviceList.add(device);
            // Called on every discovery. showCastDeviceAlert itself checks a shared flag, so the
            // alert appears only while that flag is unset.
            showCastDeviceAlert();
        }

        @Override
        public void playerLost(RemoteMediaPlayer device) {
            // Acts only on players that are listed or count as duplicates. Anything else is
            // ignored.
            if (CastHelper.mDeviceList.contains(device) || CastHelper.isDuplicateDevice(device)) {
                Log.i(TAG, "Removing Device:" + device.getName());

                // When the lost player is the one in use, its status listener is detached before
                // the current device is cleared. Both steps are skipped if no listener is
                // registered.
                if (device.equals(CastHelper.mCurrentDevice)) {
                    if(CastHelper.mListener != null) {
                        device.removeStatusListener(CastHelper.mListener);
                        CastHelper.mCurrentDevice = null;
                    }
                }

                CastHelper.mDeviceList.remove(device);
            }
        }

        @Override
        public void discoveryFailure() {
            Log.e(TAG, "Discovery Failure");
        }
    };

    private View castingMiniView;
    /**
     * Does the same bookkeeping as mDiscovery, for Cast routes reported by MediaRouter. The
     * CastDevice is read from the route's extras bundle.
     */
    private MediaRouter.Callback mCastCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            CastDevice device = CastDevice.getFromBundle(route.getExtras());

            // Routes that carry no Cast device bundle give null here and are not added to the
            // list.
            if (device != null) {
                if (!CastHelper.mDeviceList.contains(device) && !CastHelper.isDuplicateDevice(device)) {
                    Log.i(TAG, "Adding Device:" + device.getFriendlyName());
                } else {
                    CastHelper.mDeviceList.remove(device);
                    Log.i(TAG, "Updating Device:" + device.getFriendlyName());
                }
                CastHelper.mDeviceList.add(device);
                showCastDeviceAlert();
            }
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            CastDevice device = CastDevice.getFromBundle(route.getExtras());

            if (CastHelper.mDeviceList.contains(device) || CastHelper.isDuplicateDevice(device)) {
                Log.i(TAG, "Removing Device:" + device.getFriendlyName());

                // Unlike the fling listener, the current device is also cleared when the removed
                // device only counts as a duplicate, and no status listener is detached here.
                if (device.equals(CastHelper.mCurrentDevice)|| CastHelper.isDuplicateDevice(device)) {
                    if(CastHelper.mListener != null) {
                        CastHelper.mCurrentDevice = null;
                    }
                }

                CastHelper.mDeviceList.remove(device);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wfd_device_browser_activity);
        // A one-shot restart request from the application. onResume repeats the same check, so a
        // request raised while this activity is alive is also handled.
        if (ConnectApplication.shouldRestart) {
            ConnectApplication.shouldRestart = false;
            ConnectUIFactory.restart();
        }

        // One-shot prompt offering internet setup. The flag is cleared first so the prompt shows
        // once, and tapping yes hides it and opens ConnectInternetActivity.
        if (ConnectApplication.askForInternet) {
            ConnectApplication.askForInternet = false;
            final View internet_snakbar = findViewById(R.id.internet_snak_bar);
            internet_snakbar.setVisibility(View.VISIBLE);
            TextView snacTv = (TextView) findViewById(R.id.snackbar_text);
            snacTv.setTypeface(ConnectUIFactory.getRegularTypeface());
            Button internet_yes = (Button) findViewById(R.id.internet_yes);
            internet_yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    internet_snakbar.setVisibility(View.GONE);
                    Intent launchInternetIntent = new Intent(ConnectDeviceBrowserActivity.this, ConnectInternetActivity.class);
                    startActivity(launchInternetIntent);
                }
            });
            // Hides the prompt after snackbar_interval. If the user already tapped yes, the view
            // is already gone and hiding it again changes nothing.
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    internet_snakbar.setVisibility(View.GONE);
                }
            };
            handler.postDelayed(runnable,snackbar_interval);
        }
        mFileCountLayout = (LinearLayout) findViewById(R.id.fileCountLayout);
        mFileCountTextView = (TextView) this.findViewById(R.id.fileCountTextView);
        mFileCountTextView.setTypeface(ConnectUIFactory.getRegularTypeface());
        mFragmentManager = this.getFragmentManager();
        mActionBar = getActionBar();

        // After a configuration change the retained state fragment is still registered under its
        // tag. Looking it up first stops a second copy from being added.
        mStateFragment = (ConnectDeviceBrowserStateFragment) mFragmentManager.findFragmentByTag(ConnectDeviceBrowserStateFragment.FRAG_TAG);

        if (mStateFragment == null) {
            mStateFragment = new ConnectDeviceBrowserStateFragment();
            // commit is asynchronous, so the fragment is attached on a later pass of the main
            // thread, not inside this call.
            mFragmentManager.beginTransaction().add(mStateFragment, ConnectDeviceBrowserStateFragment.FRAG_TAG).disallowAddToBackStack().commit();
        }

        mDeviceBrowserContentContainer = (ViewGroup)findViewById(R.id.activity_content);
        uploadBtn = (ImageButton) findViewById(R.id.uploadBtn);
        uploadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalyticsConstants.engage(ConnectDeviceBrowserActivity.this, "plus_button_clicked");
                switchToGallery();
            }
        });
        // FILES is the starting section. With no current device the adapter has no items, so
        // getPositionForSectionType returns 0.
        DeviceBrowserSectionType sectionType = DeviceBrowserSectionType.FILES;
        mActionBarNavigationAdapter = new WMDDeviceBrowserSpinnerAdapter(getLayoutInflater());
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        mActionBar.setListNavigationCallbacks(mActionBarNavigationAdapter, this);
        mActionBar.setSelectedNavigationItem(mActionBarNavigationAdapter.getPositionForSectionType(sectionType));
        // Puts the files fragment into the content area directly during creation, in addition to
        // selecting its spinner entry.
        doNavigate(sectionType);

        // Tapping the mini casting bar opens the full cast controller screen. onResume decides
        // whether the bar is visible.
        castingMiniView = findViewById(R.id.casting_mini);
        castingMiniView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent musicIntent = new Intent(ConnectDeviceBrowserActivity.this, VideoCastActivity.class);
                startActivity(musicIntent);
            }
        });
        // Runs before any menu is built, so the overflow menu uses the changed menu-key setting.
        makeActionOverflowMenuShown();
        // On first launch the privacy popup is marked as shown so it is not raised later. The
        // coach-mark dialog is shown and the first-run activity is then started over this screen.
        if (ConnectUIFactory.isFirstLaunch()) {
            ConnectUIFactory.setPrivacyUpdatePopupShown(true);
            showCoachMark();
            launchFirstRunActivity();

        } else {
            // Launches whose intent carries the extra "flag" equal to "100" open the disconnect
            // dialog. With data sharing on, they also tag an App Launch event whose source is
            // "Local Notification".
            String value = getIntent().getStringExtra("flag");
            if (value != null && value.equals("100")) {
                launchDisconnectDeviceDialog();
                if (LocalyticsConstants.isDataSharingOn) {
                    tagLocalyticsAppLaunchEvent("Local Notification");
                }

            }
            if (!ConnectUIFactory.isPrivacyUpdatePopupShown()) {
                showPrivacyUpdatePopup();
            }
        }
        // The stored count is read before it is incremented, so the opt-in screen appears only on
        // the creation that reads exactly 2. Later creations read 3 or more and skip it.
        int launchCount = ConnectUIFactory.getHomescreenLaunchCount();
        if(launchCount == 2 ) {
            showDataSharingScreen();
        }
        launchCount ++ ;
        ConnectUIFactory.setHomescreenLaunchCount(launchCount);
        if (LocalyticsConstants.isDataSharingOn) {
            tagLocalyticsDeviceEvents();
            Localytics.registerPush("YOUR_PUSH_SENDER_ID");
        }

        // The whole chain is null-checked because the device, its settings and its last error may
        // each be missing. A report is sent only when the error is also flagged as new.
        if (mWearableSdk != null) {
            Device device = mWearableSdk.getCurrentDevice();
            if (device != null
                    && device.getDeviceSettings() != null
                    && device.getDeviceSettings().getLastError() != null
                    && device.getDeviceSettings().getLastError().hasError()
                    && device.getDeviceSettings().getLastError().hasNewError()) {
                // Sent to Crashlytics as a non-fatal exception whose message joins the firmware
                // version, date string, description, summary and extended text.
                Crashlytics.logException(
                    new Exception("Firmware Version " + device.getDeviceSettings().getLastError().getVersion() +
                        device.getDeviceSettings().getLastError().getDateString() +
                        " Description: " + device.getDeviceSettings().getLastError().getDescription() +
                        " Summary: " + device.getDeviceSettings().getLastError().summaryString() +
                        "Extended error: " + device.getDeviceSettings().getLastError().extendedString()));
                // Called right after the report. hasNewError gates the report, so this call
                // follows every report sent.
                device.getDeviceSettings().getLastError().applyError();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (LocalyticsConstants.isDataSharingOn) {
            // Forwards the new intent to Localytics only while data sharing is on, matching the
            // other Localytics calls here.
            Localytics.onNewIntent(this, intent);
        }
    }

    /**
     * Shows the privacy dialog. Any dialog already registered under the same tag is removed in the
     * same transaction, so at most one copy is shown.
     */
    private void showPrivacyUpdatePopup() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction xact = fm.beginTransaction();
        Fragment oldFrag = fm.findFragmentByTag(ConnectPrivacyDialogFragment.FRAG_TAG);

        if(oldFrag != null) {
            xact.remove(oldFrag);
            xact.addToBackStack(null);
        }
        ConnectPrivacyDialogFragment alert = ConnectPrivacyDialogFragment.newInstance();
        // show commits the transaction that was passed in, including the pending remove of the old
        // copy.
        alert.show(xact, ConnectPrivacyDialogFragment.FRAG_TAG);
        // Recorded at once, so later onCreate calls skip the popup even if this dialog is
        // dismissed without action.
        ConnectUIFactory.setPrivacyUpdatePopupShown(true);
        // Runs the committed transaction now instead of on a later main-thread pass, so the dialog
        // fragment is in place when this method returns.
        fm.executePendingTransactions();

    }

    /**
     * Builds the App Launch event from the launch source, internal and SD-card storage buckets,
     * and gallery photo and video counts. Raw numbers are turned into bucket strings by
     * LocalyticsConstants before they are sent.
     */
    private void tagLocalyticsAppLaunchEvent(String s) {
        Map<String, String> values = new HashMap<String, String>();
        values.put("Source", s);
        RealStoragePathLibrary realPath = new RealStoragePathLibrary(this);
        String internalStoragePath = realPath.getInbuiltStoragePath();
        float totalMemoryPhone_GB;
        float usedMemoryPhone_GB;
        StatFs stat;
        // Falls back to the data directory when no inbuilt storage path is found, so stat always
        // gets a path.
        if (internalStoragePath != null) {
            stat = new StatFs(internalStoragePath);
        } else {
            stat = new StatFs(Environment.getDataDirectory().getPath());
        }
        long totalMemoryPhone_Bytes;
        long availableMemoryPhone_Bytes;
        long usedMemoryPhone_Bytes;

        // Below API 18 only the int getters exist. Each factor is cast to long before multiplying
        // so large volumes do not overflow int. For example, 4096-byte blocks × 3,906,250 blocks =
        // 16,000,000,000 bytes.
        if (Build.VERSION.SDK_INT < 18) {
            totalMemoryPhone_Bytes = (long) stat.getBlockSize() * (long) stat.getBlockCount();
            availableMemoryPhone_Bytes = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
            usedMemoryPhone_Bytes = totalMemoryPhone_Bytes - availableMemoryPhone_Bytes;
        } else {
            totalMemoryPhone_Bytes = stat.getBlockSizeLong() * stat.getBlockCountLong();
            availableMemoryPhone_Bytes = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
            usedMemoryPhone_Bytes = totalMemoryPhone_Bytes - availableMemoryPhone_Bytes;
        }

        // Dividing by 1073741824 (2^30) gives binary gigabytes. 16,000,000,000 bytes is about
        // 14.90 GB, and if 11,904,000,000 bytes are used that is about 11.09 GB.
        totalMemoryPhone_GB = totalMemoryPhone_Bytes / 1073741824.0f;
        usedMemoryPhone_GB = usedMemoryPhone_Bytes / 1073741824.0f;
        // The int cast truncates: 11.09 / 14.90 × 100 ≈ 74.4 becomes 74.
        int usedMemoryPhonePercentage = (int) ((usedMemoryPhone_GB / totalMemoryPhone_GB) * 100);

        String totalMemoryPhoneBucket = LocalyticsConstants.getTotalMemoryBucket(totalMemoryPhone_GB);
        String usedMemoryPhoneBucket = LocalyticsConstants.getUsedMemoryBucket(usedMemoryPhone_GB);
        String usedMemoryPhonePercentageBucket = LocalyticsConstants.getPercentage(usedMemoryPhonePercentage);
        values.put("Phone Internal Memory Total [GB]", totalMemoryPhoneBucket);
        values.put("Phone Internal Memory Used [GB]", usedMemoryPhoneBucket);
        values.put("Phone Internal Memory Used [%]", usedMemoryPhonePercentageBucket);

        Log.e("SDIN","totalMemoryPhoneBucket" + totalMemoryPhoneBucket);
        Log.e("SDIN","usedMemoryPhoneBucket" + usedMemoryPhoneBucket);
        Log.e("SDIN","usedMemoryPhonePercentage" + usedMemoryPhonePercentage);

        // With no SD card path the three SD keys are still sent, with the value "NA", so the event
        // always carries the same key set.
        String microSDPath = realPath.getMicroSDStoragePath();
        if (microSDPath != null) {

            float totalMemorySDCard_GB;
            float usedMemorySDCard_GB;
            stat = new StatFs(microSDPath);
            long totalMemorySDCard_Bytes;
            long availableMemorySDCard_Bytes;
            long usedMemorySDCard_Bytes;

            // Same API-level split and long arithmetic as for internal storage, applied to the SD
            // card volume.
            if (Build.VERSION.SDK_INT < 18) {
                totalMemorySDCard_Bytes = (long) stat.getBlockSize() * (long) stat.getBlockCount();
                availableMemorySDCard_Bytes = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
                usedMemorySDCard_Bytes = totalMemorySDCard_Bytes - availableMemorySDCard_Bytes;
            } else {
                totalMemorySDCard_Bytes = stat.getBlockSizeLong() * stat.getBlockCountLong();
                availableMemorySDCard_Bytes = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
                usedMemorySDCard_Bytes = totalMemorySDCard_Bytes - availableMemorySDCard_Bytes;
            }
            totalMemorySDCard_GB = totalMemorySDCard_Bytes / 1073741824.0f;
            usedMemorySDCard_GB = usedMemorySDCard_Bytes / 1073741824.0f;
            int usedMemorySDCardPercentage = (int) ((usedMemorySDCard_GB / totalMemorySDCard_GB) * 100);

            String totalMemorySDCardBucket = LocalyticsConstants.getTotalMemoryBucket(totalMemorySDCard_GB);
            String usedMemorySDCardBucket = LocalyticsConstants.getUsedMemoryBucket(usedMemorySDCard_GB);
            String usedMemorySDCardPercentageBucket = LocalyticsConstants.getPercentage(usedMemorySDCardPercentage);
            values.put("Phone SD Card Memory Total [GB]", totalMemorySDCardBucket);
            values.put("Phone SD Card Memory Used [GB]", usedMemorySDCardBucket);
            values.put("Phone SD Card Memory Used [%]", usedMemorySDCardPercentageBucket);
            Log.e("SDIN","totalMemorySDCardBucket = " + totalMemorySDCardBucket);
            Log.e("SDIN","usedMemorySDCardBucket = " + usedMemorySDCardBucket);
            Log.e("SDIN","usedMemorySDCardPercentage = " + usedMemorySDCardPercentage);

        } else {
            values.put("Phone SD Card Memory Total [GB]", "NA");
            values.put("Phone SD Card Memory Used [GB]", "NA");
            values.put("Phone SD Card Memory Used [%]", "NA");
        }
        // Counts come from MediaStore rows, so they reflect what the media scanner has indexed and
        // not a scan of the file system.
        int noOfPhotos = calculateTotalNoOfPhotosLocal();
        int noOfVideos = calculateTotalNoOfVideosLocal();
        String noOfPhotosBucket = LocalyticsConstants.getNoOfFilesBucket(noOfPhotos);
        String noOfVideosBucket = LocalyticsConstants.getNoOfFilesBucket(noOfVideos);
        values.put("# of Gallery Photos", noOfPhotosBucket);
        values.put("# of Gallery Videos", noOfVideosBucket);
        Log.e("SDIN","noOfPhotosBucket = " + noOfPhotosBucket);
        Log.e("SDIN","noOfVideosBucket = " + noOfVideosBucket);

        Localytics.tagEvent("App Launch", values);
    }

    /**
     * Queries every image row on external storage. With no selection the cursor's row count is the
     * number of indexed photos, and only the DATA column is fetched to keep the rows small.
     */
    private int calculateTotalNoOfPhotosLocal() {
        ContentResolver cr = getContentResolver();
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Images.Media.DATA};
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;

        Cursor mCursor = cr.query(uri, projection, selection, selectionArgs, sortOrder);
        int noOfPhotos = mCursor.getCount();
        Log.e("SDIN", "tagLocalyticsLocalSummary noOfPhotos = " + noOfPhotos);
        return noOfPhotos;
    }

    /**
     * Same approach as calculateTotalNoOfPhotosLocal, counting indexed video rows instead.
     */
    private int calculateTotalNoOfVideosLocal() {
        ContentResolver cr = getContentResolver();
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Video.Media.DATA};
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;

        Cursor mCursor = cr.query(uri, projection, selection, selectionArgs, sortOrder);
        int noOfVideos = mCursor.getCount();
        Log.e("SDIN", "tagLocalyticsLocalSummary noOfVideos = " + noOfVideos);
        return noOfVideos;
    }

    /**
     * Builds the Session Summary event from counters held statically in LocalyticsConstants.
     * onDestroy calls it when data sharing is on.
     */
    private void tagLocalyticsSessionSummaryEvent() {

        Map<String, String> values = new HashMap<String, String>();
        int noOfVideos = LocalyticsConstants.VIDEOS_SUMMARY_VALUE.NO_OF_VIDEOS_PLAYED_RAW;
        int noOfPhotos = LocalyticsConstants.PHOTOS_SUMMARY_VALUE.NO_OF_PHOTOS_VIEWED_RAW;
        int noOfMusic = LocalyticsConstants.MUSIC_SUMMARY_VALUE.NO_OF_MUSIC_PLAYED_RAW;
        int noOfDocuments = LocalyticsConstants.DOCUMENTS_SUMMARY_VALUE.NO_OF_DOCUMENTS_VIEWED_RAW;
        String noOfVideosBucket = LocalyticsConstants.getNoOfFilesViewedBucket(noOfVideos);
        String noOfPhotosBucket = LocalyticsConstants.getNoOfFilesViewedBucket(noOfPhotos);
        String noOfMusicBucket = LocalyticsConstants.getNoOfFilesViewedBucket(noOfMusic);
        String noOfDocumentsBucket = LocalyticsConstants.getNoOfFilesViewedBucket(noOfDocuments);
        // Times are stored in milliseconds. Integer division truncates to whole seconds, so
        // 125,700 ms becomes 125 s before bucketing.
        long videosTimeSpent = LocalyticsConstants.VIDEOS_SUMMARY_VALUE.TIME_SPENT / 1000L;
        long photosTimeSpent = LocalyticsConstants.PHOTOS_SUMMARY_VALUE.TIME_SPENT / 1000L;
        long musicTimeSpent = LocalyticsConstants.MUSIC_SUMMARY_VALUE.TIME_SPENT / 1000L;
        String videosTimeSpentBucket = LocalyticsConstants.getTimeBucket(videosTimeSpent);
        String photosTimeSpentBucket = LocalyticsConstants.getTimeBucket(photosTimeSpent);
        String musicTimeSpentBucket = LocalyticsConstants.getTimeBucket(musicTimeSpent);

        values.put("# of Videos Played", noOfVideosBucket);
        values.put("Video Time Spent [sec]", videosTimeSpentBucket);
        values.put("# Photos Viewed", noOfPhotosBucket);
        values.put("Photo Time Spent [sec]", photosTimeSpentBucket);
        values.put("# Music Played", noOfMusicBucket);
        values.put("Music Time Spent [sec]", musicTimeSpentBucket);
        values.put("# Documents Viewed", noOfDocumentsBucket);

        // These log lines print the raw counts and seconds, not the bucket strings that are sent.
        Log.e("SDIN", "noOfVideosBucket = " + noOfVideos);
        Log.e("SDIN", "videosTimeSpentBucket = " + videosTimeSpent);
        Log.e("SDIN", "noOfPhotosBucket = " + noOfPhotos);
        Log.e("SDIN", "photosTimeSpentBucket = " + photosTimeSpent);
        Log.e("SDIN", "noOfMusicBucket = " + noOfMusic);
        Log.e("SDIN", "musicTimeSpentBucket = " + musicTimeSpent);
        Log.e("SDIN", "noOfDocumentsBucket = " + noOfDocuments);

        Localytics.tagEvent("Session Summary", values);
    }

    /**
     * Sends up to two events for the current device: Drive Connection Summary, when storage card 0
     * exists, and Device Settings, whenever settings are available. onCreate calls it when data
     * sharing is on.
     */
    public void tagLocalyticsDeviceEvents() {
        if (mWearableSdk != null) {
            Device device = mWearableSdk.getCurrentDevice();
            if (device != null) {
                ISettingsManager settings = device.getDeviceSettings();

                if (settings != null) {
                    String isSideLinkActive;
                    // The value reported as "Internet - WiFi" is "NO" while the connectivity proxy
                    // says it is connected to the device, and "YES" otherwise.
                    if (mWearableSdk.getConnectivityProxy().isConnectedToDevice()) {
                        isSideLinkActive = "NO";
                    } else {
                        isSideLinkActive = "YES";
                    }

                    String isDeviceConnected = "YES";
                    String firmwareVersion = settings.getVersionName();

                    // Sets the Localytics custom dimensions before any event is tagged below, so
                    // both events carry them.
                    LocalyticsConstants.setCustomDimension(isDeviceConnected, firmwareVersion, isSideLinkActive);
                    if (settings.getCard(0) != null) {
                        long totalMemory = settings.getCard(0).getTotal();
                        long usedMemory = settings.getCard(0).getUsed();
                        float totalMemoryGB = totalMemory / 1073741824.0f;
                        float usedMemoryGB = usedMemory / 1073741824.0f;
                        // Math.round rounds to the nearest percent, unlike the truncating cast
                        // used for phone storage. For example, 8 GB used of 32 GB gives 25.
                        int usedMemoryPercent = Math.round((usedMemoryGB / totalMemoryGB) * 100);
                        Log.e("SDIN", "totalMemory = " + totalMemoryGB);
                        Log.e("SDIN", "usedMemory = " + usedMemoryGB);
                        Log.e("SDIN", "usedMemoryPercent = " + usedMemoryPercent);

                        String totalMemoryBucket = LocalyticsConstants.getDriveTotalMemoryBucket(totalMemoryGB);
                        String usedMemoryBucket = LocalyticsConstants.getUsedMemoryBucket(usedMemoryGB);
                        String usedPercentageBucket = LocalyticsConstants.getPercentage(usedMemoryPercent);
                        Log.e("SDIN", "totalMemory = " + totalMemoryGB);
                        Log.e("SDIN", "usedMemory = " + usedMemoryGB);
                        Log.e("SDIN", "totalMemoryBucket = " + totalMemoryBucket);
                        Log.e("SDIN", "usedMemoryBucket = " + usedMemoryBucket);
                        Log.e("SDIN", "usedMemoryPercent = " + usedPercentageBucket);

                        Map<String, String> values = new HashMap<String, String>();
                        values.put("Drive Memory Total [GB]", totalMemoryBucket);
                        values.put("Drive Memory Used [GB]", usedMemoryBucket);
                        values.put("Drive Memory Used [%]", "" + usedPercentageBucket);

                        Localytics.tagEvent("Drive Connection Summary", values);
                    }
                    int timeout = settings.getTimeout();
                    String timeoutBucket;
                    // A timeout of 0 is reported as "00". Any other value is sent as its plain
                    // decimal string, e.g. 15 becomes "15".
                    if (timeout == 0) {
                        timeoutBucket = "00";
                    } else {
                        timeoutBucket = "" + timeout;
                    }

                    String security = settings.getSecurity().getWiFiSecurityName();
                    // The comparison ignores case, so any spelling of "None" is reported as "NO",
                    // and every other security name as "YES".
                    if (security.equalsIgnoreCase("None")) {
                        security = "NO";
                    } else {
                        security = "YES";
                    }

                    Map<String, String> values = new HashMap<String, String>();
                    values.put("Internet - WiFi", isSideLinkActive);
                    values.put("WiFi Security", security);
                    values.put("Power Saver Time [min]", timeoutBucket);

                    IAutoBackupManager mgr = device.getAutoBackupManager();
                    String autoBackup = "OFF";
                    // Reports ON only when a backup manager exists and auto sync is enabled. A
                    // missing manager reports OFF.
                    if (mgr != null && mgr.isAutoSyncEnabled()) {
                        autoBackup = "ON";
                    }
                    values.put("Auto-Backup", autoBackup);

                    Localytics.tagEvent("Device Settings", values);
                }
            }
        }
    }

    /**
     * Public so that section fragments can hide the count bar when it does not apply.
     */
    public void hideFileCount() {
        mFileCountLayout.setVisibility(View.GONE);
    }

    /**
     * The file count is derived as totalCount minus folderCount. The caller must pass a total that
     * includes the folders, or the file figure will be wrong.
     */
    public void setFileCount(int totalCount, int folderCount) {
        mFileCountLayout.setVisibility(View.VISIBLE);
        int fileCount = totalCount - folderCount;
        String title = this.getString(R.string.wfd_file_count);
        title = title.replace(TOTAL_COUNT_FORMAT, ""+totalCount);
        title = title.replace(TOTAL_FOLDERS_COUNT_FORMAT, ""+folderCount);
        title = title.replace(TOTAL_FILES_COUNT_FORMAT, ""+fileCount);

        mFileCountTextView.setText(title);
    }

    public void launchFirstRunActivity() {
        Intent firstRunIntent = new Intent(this, ConnectFirstRunActivity.class);
        startActivity(firstRunIntent);
    }

    /**
     * Shows the coach-mark overlay as a dialog with no title and a transparent window background.
     * Tapping the overlay or touching outside it dismisses it.
     */
    public void showCoachMark() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.wfd_coach_marks);
        TextView tv1 = (TextView) dialog.getWindow().findViewById(R.id.coachText1);
        TextView tv2 = (TextView) dialog.getWindow().findViewById(R.id.coachText2);
        TextView tv3 = (TextView) dialog.getWindow().findViewById(R.id.coachText3);
        TextView tv4 = (TextView) dialog.getWindow().findViewById(R.id.coachText4);
        tv1.setTypeface(ConnectUIFactory.getRegularTypeface());
        tv2.setTypeface(ConnectUIFactory.getRegularTypeface());
        tv3.setTypeface(ConnectUIFactory.getRegularTypeface());
        tv4.setTypeface(ConnectUIFactory.getRegularTypeface());
        dialog.setCanceledOnTouchOutside(true);
        View masterView = dialog.findViewById(R.id.coach_mark_master_view);
        // The 0.6 alpha lets the screen behind show through the coach marks.
        masterView.setAlpha(0.6f);
        masterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
        // The window is set to full screen after show, so it covers the whole screen once it is
        // displayed.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
    }

    /**
     * Uses the same remove-then-show pattern as showPrivacyUpdatePopup. Confirming in the dialog
     * calls disconnectDeviceAndExitApp.
     */
    private void launchDisconnectDeviceDialog() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction xact = fm.beginTransaction();
        Fragment oldFrag = fm.findFragmentByTag(ConnectDisconnectDialogFragment.FRAG_TAG);

        if(oldFrag != null) {
            xact.remove(oldFrag);
            xact.addToBackStack(null);
        }

        ConnectDisconnectDialogFragment alert = ConnectDisconnectDialogFragment.newInstance(new ConnectDisconnectDialogFragment.ConnectDisconnectDeviceDialogFragmentCallback() {
            @Override
            public void onDisconnectDevice() {
                disconnectDeviceAndExitApp();
            }
        });

        alert.show(xact, ConnectDisconnectDialogFragment.FRAG_TAG);

        fm.executePendingTransactions();

    }

    /**
     * Does nothing unless a device is current or the connectivity proxy reports a connection.
     * Otherwise it builds the toast, detaches the SDK from the device, restores Wi-Fi and finishes
     * this activity.
     */
    private void disconnectDeviceAndExitApp() {
        String message;
        IWearableSDK sdk = WearableSDK.getInstance();
        if( sdk.getCurrentDevice() != null || sdk.getConnectivityProxy().isConnectedToDevice()) {
            // Default to a generic message in case there's an Exception or we're unable to extract the device name.
            message = getResources().getString(R.string.wifiServiceDisconnect);

            // Attempt to construct the message with the appropriate device name.
            try {
                Device d = sdk.getCurrentDevice();
                String name;

                if (d != null) {
                    name = d.getName();
                } else {
                    // With no Device object, the name falls back to the connected Wi-Fi SSID. If
                    // that is null, startsWith throws and the catch below appends " Connect".
                    name = getCurrentSsid();
                    // Android returns the SSID wrapped in double quotes when it can be decoded as
                    // text. The first and last characters are dropped, so "\"Home\"" becomes
                    // "Home".
                    if (name.startsWith("\"")) {
                        name = name.substring(1, name.length() - 1);
                    }
                }

                if (name == null || name.length() == 0) {
                    message += " Connect";
                } else {
                    message += " " + name;
                }
            } catch (Exception e) {
                message += " Connect";
            }

            // Uses the application context so the toast can outlive this activity, which finishes
            // a few lines later.
            Toast tx = Toast.makeText(
                    (ConnectDeviceBrowserActivity.this.getApplication().getApplicationContext()),
                    message, Toast.LENGTH_LONG);
            tx.show();

            // The current device and the connection-killed handler are cleared before Wi-Fi is
            // changed.
            sdk.setCurrentDevice(null);
            sdk.setConnectionKilledHandler(null);
            // If the proxy cannot restore the previous Wi-Fi setup, it disables the device's
            // network instead.
            if (!sdk.getConnectivityProxy().revertWifi()) {
                sdk.getConnectivityProxy().disableCurrentDeviceNetwork();
            }

            finish();
        }
    }

    /**
     * Returns the SSID of the connected Wi-Fi network, as WifiInfo gives it. Returns null when
     * Wi-Fi is not connected, when no connection info exists, or when any step throws, because the
     * exception is swallowed.
     */
    private String getCurrentSsid() {
        String ssid = null;

        try {
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (networkInfo.isConnected()) {
                WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
                WifiInfo connectionInfo = wifiManager.getConnectionInfo();

                if (connectionInfo != null) {
                    ssid = connectionInfo.getSSID();
                }
            }
        } catch (Exception x) {

        }

        return ssid;
    }

    /**
     * Public so that section fragments can show or hide the upload button. The null check allows
     * calls before onCreate has looked the button up.
     */
    public void showOrHideUploadBtn(boolean isShow) {
        if(uploadBtn != null) {
            if(isShow) {
                uploadBtn.setVisibility(View.VISIBLE);
            } else {
                uploadBtn.setVisibility(View.GONE);
            }
        }
    }

    private void switchToGallery() {
        Intent galleryIntent = new Intent(this, ConnectSelectGalleryActivity.class);
        startActivity(galleryIntent);
    }

    /**
     * Uses reflection to set ViewConfiguration's private static sHasPermanentMenuKey to false, so
     * the action bar believes there is no menu key and shows the overflow button. If the field is
     * missing or inaccessible, the exception is swallowed and nothing changes.
     */
    private void makeActionOverflowMenuShown() {
        //devices with hardware menu button (e.g. Samsung Note) don't show action overflow menu
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                // The field is static, so the config instance passed here is ignored by
                // reflection, and the change applies to the whole process.
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Sends an engagement event on every start, next to those sent on focus and on resume.
        LocalyticsConstants.engage(this, "homescreen_opened");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Only gaining focus is reported. Losing focus sends nothing.
            LocalyticsConstants.engage(this, "homescreen_focused");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (ConnectApplication.shouldRestart) {
            ConnectApplication.shouldRestart = false;
            ConnectUIFactory.restart();
        }

        LocalyticsConstants.engage(this, "homescreen_onresume");
        // An upload shared from another app opens the destination picker with request code 2.
        // onActivityResult then refreshes the files list.
        if (isFileUploadFromOtherApps) {
            launchSelectDestination(ConnectSelectDestinationActivity.DEST_UPLOAD);
            isFileUploadFromOtherApps = false;
        }
        // Reads the current device without checking mWearableSdk for null, which onCreate does
        // check.
        Device device = mWearableSdk.getCurrentDevice();
        if(device != null) {
            if (device.hasNewFirmwareWaitingForUpdate()) {
                showFirmwareUpdateWaitingForUpdate();

            }
        }

        // Each resume opens a Localytics session, tags the home screen and starts an upload, all
        // only while data sharing is on.
        if(LocalyticsConstants.isDataSharingOn) {
            Localytics.openSession();
            Localytics.tagScreen("Home Screen");
            Localytics.upload();
        }
        final String SAMPLE_RECEIVER_APP = "amzn.thin.pl";
        // A new DiscoveryController is created and started on every resume. onPause stops
        // whichever one CastHelper then holds.
        CastHelper.mController = new DiscoveryController(this);
        CastHelper.mController.start(SAMPLE_RECEIVER_APP, mDiscovery);

        CastHelper.mCastManager = VideoCastManager.initialize(this, "CC1AD845", CastHelper.class, null);
        CastHelper.mCastManager.enableFeatures(31);

        // The MediaRouter callback asks for active discovery while registered. onPause removes it,
        // so Cast discovery runs only while this screen is in the foreground.
        CastHelper.mMediaRouter = MediaRouter.getInstance(this);
        CastHelper.mMediaRouter.addCallback(CastHelper.mCastManager.getMediaRouteSelector(),
                mCastCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);

        // The picker adapter gets a copy of the device list as it is now. Devices found later do
        // not appear in it until the next resume builds a new one.
        CastHelper.mPickerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, new ArrayList(CastHelper.mDeviceList));

        // While casting, the mini bar shows the file name with its extension, the target device's
        // name and a thumbnail, and the music controls are hidden.
        if(CastHelper.isCastingInProgress) {
            TextView playingFileName = (TextView) findViewById(R.id.filenameTextView);
            playingFileName.setText(CastHelper.mFileEntry.getDisplayName() + CastHelper.mFileEntry.getExtension());
            playingFileName.setTypeface(ConnectUIFactory.getRegularTypeface());
            TextView playingDeviceName = (TextView) findViewById(R.id.castingHintTextView);
            // The current device is either a fling RemoteMediaPlayer or a CastDevice, and each
            // type gives its display name through a different getter.
            String castingDeviceName = CastHelper.mCurrentDevice instanceof RemoteMediaPlayer? ((RemoteMediaPlayer)CastHelper.mCurrentDevice).getName() : ((CastDevice)CastHelper.mCurrentDevice).getFriendlyName();
            playingDeviceName.setText(getString(R.string.cast_playing_on).replace(TV_NAME_FORMAT, castingDeviceName));
            playingDeviceName.setTypeface(ConnectUIFactory.getRegularTypeface());
            castingMiniView.setVisibility(View.VISIBLE);

            ImageView playingVideoThumb = (ImageView) findViewById(R.id.thumb);
            // The thumbnail is decoded on a background thread and set on the view afterwards, so
            // onResume does not wait for it.
            new ThumbnailLoader(playingVideoThumb).execute(CastHelper.mFileEntry);

            if(musicHandler != null) {
                musicHandler.hideMusicControls();
            }
        } else {
            castingMiniView.setVisibility(View.GONE);
        }

        if(isMusicNotification) {
            // Opens the song detail screen once for a pending music notification, then clears the
            // flag.
            startActivity(new Intent(this, ConnectMusicSongDetailActivity.class));
            isMusicNotification = false;
        }
    }

    /**
     * Shows the TV alert while the shared flag is unset. Discovery callbacks may call this off the
     * main thread, so the dialog is posted to the UI thread.
     */
    private void showCastDeviceAlert() {
        if (!CastHelper.mAmazonTvAlertShown.get()) {
            final AmazonTVDialogFragment alert = AmazonTVDialogFragment.newInstance(new AmazonTVDialogFragment.AmazonTVDialogFragmentCallback() {
                @Override
                public void onDismiss() {
                    CastHelper.mAmazonTvAlertShown.set(true);
                }
            });

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        alert.show(getFragmentManager().beginTransaction(), AmazonTVDialogFragment.FRAG_TAG);
                        // The flag is set once show returns without throwing, and again when the
                        // dialog is dismissed. After that, later discoveries do not raise the
                        // alert again.
                        CastHelper.mAmazonTvAlertShown.set(true);
                    } catch (Exception e) {
                        // If show throws, for example because the activity state is already saved,
                        // the stack trace is printed and the flag stays unset, so a later
                        // discovery can try again.
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    private void launchSelectDestination(int type) {
        Intent selectIntent = new Intent(this, ConnectSelectDestinationActivity.class);
        selectIntent.putExtra(ConnectSelectDestinationActivity.DEST_TYPE, type);
        // Request code 2 is what onActivityResult checks before refreshing the files fragment.
        startActivityForResult(selectIntent, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The destination picker (request 2) has run a transfer on the drive: list the folder again.
        if (requestCode == 2) {
            forceRefresh();
        }
    }

    @Override
    public void onPause() {
        // Stops fling discovery and removes the MediaRouter callback, pairing with the
        // registration in onResume so neither runs while this screen is paused.
        super.onPause();
        if (CastHelper.mController != null) {
            CastHelper.mController.stop();
        }
        if (CastHelper.mMediaRouter != null) {
            CastHelper.mMediaRouter.removeCallback(mCastCallback);
        }
    }

    /**
     * Shows the exit hint and marks that back was pressed.
     */
    private void showCloseAppToast() {
        isBackButtonPressedTwice = true;
        Toast.makeText(this, "Please press back again to exit the app", Toast.LENGTH_SHORT).show();
    }

    /**
     * Stops music before the device is released. The current device is cleared in the SDK before
     * its monitoring is ended, using the reference taken first.
     */
    private void disconnectDevice() {
        stopMusic();
        Device device = mWearableSdk.getCurrentDevice();

        mWearableSdk.setCurrentDevice(null);

        if( device != null ) {
            device.endDeviceMonitoring();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes any pending reset of the back-press flag so it cannot run after the activity is
        // gone.
        if (mBackButtonHandler != null) {
            mBackButtonHandler.removeCallbacks(mBackButtonRunnable);
        }

        if(LocalyticsConstants.isDataSharingOn) {
            // The session summary is tagged before the device check, so it is sent even when no
            // device is connected.
            tagLocalyticsSessionSummaryEvent();
            Device device = WearableSDK.getInstance().getCurrentDevice();
            if (device == null) {
                return;
            }

            IAutoBackupManager mgr = WearableSDK.getInstance().getCurrentDevice().getAutoBackupManager();
            // -1 stands for "no completion time known".
            Long lastCompletedTime = -1L;
            if (mgr.getLastCompletedTime() != null) {
                lastCompletedTime = mgr.getLastCompletedTime().getTime();
            }

            // Reports a transfer when the last backup finished after the stored time, or when no
            // time is known. For example, stored 1000 and completed 2000 is reported and 2000 is
            // stored, and the next destroy that sees 2000 again skips it.
            if (ConnectUIFactory.getLastGalleryBkpTime() < lastCompletedTime || lastCompletedTime == -1){

                // The transfer type comes from whether auto sync is enabled now, not from how the
                // last backup was started.
                String type = mgr.isAutoSyncEnabled() ? "Auto Sync" : "Manual Sync" ;
                tagLocalyticsTransferEvent(type, "Phone", "Drive", mgr.getLastCompletedPhotos(), mgr.getLastCompletedVideos(), mgr.getLastCompletedSize());
                ConnectUIFactory.setLastGalleryBkpTime(lastCompletedTime);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The current section fragment gets the first chance to handle back, for example to move
        // up a folder level.
        AbstractConnectDeviceBrowserFragment currentFragment = this.getCurrentFragment();
        boolean wasBackPressHandled =
                currentFragment != null
                        && currentFragment.onBackPressed();

        if (!wasBackPressHandled) {
            Device device = WearableSDK.getInstance().getCurrentDevice();
            // With no device connected, back falls through to the default behaviour and leaves the
            // activity.
            if (device == null) {
                super.onBackPressed();
            } else if (device.isWMDDevice()) {
                // findOrCreateHomeFragment returns a new instance when none is registered. That
                // instance never equals the current fragment, so back selects HOME in the spinner.
                if (currentFragment != this.findOrCreateHomeFragment()) {
                    getActionBar().setSelectedNavigationItem(mActionBarNavigationAdapter.getPositionForSectionType(DeviceBrowserSectionType.HOME));
                } else {
                    super.onBackPressed();
                }
            } else {
                // Devices that are not WMD treat FILES as the base section. Back from any other
                // section returns to FILES, and back from FILES leaves the activity.
                if (currentFragment != this.findOrCreateFilesFragment()) {
                    getActionBar().setSelectedNavigationItem(mActionBarNavigationAdapter.getPositionForSectionType(DeviceBrowserSectionType.FILES));
                } else {
                    super.onBackPressed();
                }
            }
        }
    }
    /**
     * Builds the Transfer Summary event. For example, 150 photos and 30 videos give a file total
     * of 180, and 2147483648 bytes gives a size of 2.0 GB before bucketing. Music and document
     * counts are always "NA".
     */
    private void tagLocalyticsTransferEvent(String type, String origin, String destination, int noOfPhotos, int noOfVideos, long totalTransferSize) {
        int totalFiles = noOfPhotos + noOfVideos;
        float totalSizeGB = totalTransferSize / 1073741824.0f;

        String totalSizeBucket = LocalyticsConstants.getSizeBucketGB(totalSizeGB);
        String totalFilesBucket = LocalyticsConstants.getNoOfFilesBucket(totalFiles);
        String noOfPhotosBucket = LocalyticsConstants.getNoOfFilesBucket(noOfPhotos);
        String noOfVideosBucket = LocalyticsConstants.getNoOfFilesBucket(noOfVideos);
        String noOfMusicBucket = "NA";
        String noOfDocumentsBucket = "NA";

        Map<String, String> values = new HashMap<String, String>();
        values.put("Transfer Type", type);
        values.put("Total Transfer Size [GB]", totalSizeBucket);
        values.put("# of Files Transferred", totalFilesBucket);
        values.put("# of Photos Transferred", noOfPhotosBucket);
        values.put("# of Videos Transferred ", noOfVideosBucket);
        values.put("# of Music Transferred", noOfMusicBucket);
        values.put("# of Documents Transferred", noOfDocumentsBucket);
        values.put("File Origin", origin);
        values.put("File Destination", destination);
        Localytics.tagEvent("Transfer Summary", values);
    }

    private void showDataSharingScreen() {
        Intent optinIntent = new Intent(this, ConnectOptinActivity.class);
        startActivity(optinIntent);
    }

    private AbstractConnectDeviceBrowserFragment getCurrentFragment() {
        // The section shown in the content area. Back handling and the file-browsing callbacks are
        // routed to it.
        return (AbstractConnectDeviceBrowserFragment) mFragmentManager.findFragmentById(R.id.activity_content);    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // Maps the chosen spinner position back to its section and shows that fragment. Returning
        // true tells the action bar the selection was handled.
        DeviceBroswerSpinnerData spinnerData = mActionBarNavigationAdapter.getItem(itemPosition);

        DeviceBrowserSectionType section = spinnerData.sectionType;
        this.doNavigate(section);
        return true;
    }
    //--------------------------------------------------------------

    //ConnectDeviceBrowserNavigationCallback Implementation
    //--------------------------------------------------------------
    @Override
    public void onRequestHomeNavigation() {
        // Navigation requests from fragments change the spinner selection instead of calling
        // doNavigate directly. The selection listener then swaps the fragment, so the spinner
        // label and the content stay in step.
        mActionBar.setSelectedNavigationItem(mActionBarNavigationAdapter.getPositionForSectionType(DeviceBrowserSectionType.HOME));
    }

    @Override
    public void onRequestPhotosNavigation() {

        int position = mActionBarNavigationAdapter.getPositionForSectionType(DeviceBrowserSectionType.PHOTOS);
        mActionBar.setSelectedNavigationItem(position);
    }

    @Override
    public void onRequestVideosNavigation() {

        int position = mActionBarNavigationAdapter.getPositionForSectionType(DeviceBrowserSectionType.VIDEOS);
        mActionBar.setSelectedNavigationItem(position);
    }

    @Override
    public void onRequestMusicNavigation() {
        mActionBar.setSelectedNavigationItem(mActionBarNavigationAdapter.getPositionForSectionType(DeviceBrowserSectionType.MUSIC));
    }

    @Override
    public void onRequestFilesNavigation() {
        mActionBar.setSelectedNavigationItem(mActionBarNavigationAdapter.getPositionForSectionType(DeviceBrowserSectionType.FILES));
    }

    @Override
    public void onRequestInvalidateOptionsMenu() {
        // Rebuilds the options menu so a fragment's menu state is shown.
        this.invalidateOptionsMenu();

    }
    //--------------------------------------------------------------

    private void doNavigate(DeviceBrowserSectionType section) {
        AbstractConnectDeviceBrowserFragment newFrag;
        // NOTIFICATIONS and any value not listed fall through to the notifications fragment, so
        // newFrag is always assigned.
        switch (section) {
            case HOME:
                newFrag = this.findOrCreateHomeFragment();
                break;
            case PHOTOS:
                newFrag = this.findOrCreatePhotosFragment();
                break;
            case VIDEOS:
                newFrag = this.findOrCreateVideosFragment();
                break;
            case MUSIC:
                newFrag = this.findOrCreateMusicFragment();
                break;
            case FILES:
                newFrag = this.findOrCreateFilesFragment();
                break;
            case NOTIFICATIONS:
            default:
                newFrag = this.findOrCreateNotificationsFragment();
                break;
        }

        // Replacing under the fragment's own tag lets the findOrCreate methods find it later.
        // Leaving it off the back stack means back presses go through onBackPressed instead of
        // undoing the swap.
        mFragmentManager
                .beginTransaction()
                .replace(R.id.activity_content, newFrag, newFrag.getFragmentTag())
                .disallowAddToBackStack()
                .commit();
    }

    /**
     * Only the files fragment can be refreshed. If it is not registered under its tag, nothing
     * happens.
     */
    @Override
    protected void forceRefresh() {
        ConnectDeviceBrowserFilesFragment frag = (ConnectDeviceBrowserFilesFragment)mFragmentManager.findFragmentByTag(ConnectDeviceBrowserFilesFragment.FRAG_TAG);
        if (frag != null) {
            frag.forceRefresh();
        }
    }

    //Fragment find or create methods
    //----------------------------------------------------------
    private ConnectDeviceBrowserLandingFragment findOrCreateHomeFragment() {
        // Returns the registered instance if there is one. Otherwise it returns a new instance
        // that stays unattached until doNavigate commits it, and the same holds for the other
        // findOrCreate methods below.
        ConnectDeviceBrowserLandingFragment retval =
                (ConnectDeviceBrowserLandingFragment)mFragmentManager.findFragmentByTag(ConnectDeviceBrowserLandingFragment.FRAG_TAG);
        if (retval == null) {
            retval = ConnectDeviceBrowserLandingFragment.newInstance();
        }

        return retval;
    }

    private ConnectDeviceBrowserPhotosFragment findOrCreatePhotosFragment() {
        ConnectDeviceBrowserPhotosFragment retval =
                (ConnectDeviceBrowserPhotosFragment)mFragmentManager.findFragmentByTag(ConnectDeviceBrowserPhotosFragment.FRAG_TAG);
        if (retval == null) {
            retval = ConnectDeviceBrowserPhotosFragment.newInstance();
        }

        return retval;
    }

    private ConnectDeviceBrowserVideosFragment findOrCreateVideosFragment() {
        ConnectDeviceBrowserVideosFragment retval =
                (ConnectDeviceBrowserVideosFragment)mFragmentManager.findFragmentByTag(ConnectDeviceBrowserVideosFragment.FRAG_TAG);
        if (retval == null) {
            retval = ConnectDeviceBrowserVideosFragment.newInstance();
        }

        return retval;
    }

    private ConnectDeviceBrowserMusicFragment findOrCreateMusicFragment() {
        ConnectDeviceBrowserMusicFragment retval =
                (ConnectDeviceBrowserMusicFragment)mFragmentManager.findFragmentByTag(ConnectDeviceBrowserMusicFragment.FRAG_TAG);
        if (retval == null) {
            retval = ConnectDeviceBrowserMusicFragment.newInstance();
        }

        return retval;
    }

    private ConnectDeviceBrowserFilesFragment findOrCreateFilesFragment() {
        ConnectDeviceBrowserFilesFragment retval =
                (ConnectDeviceBrowserFilesFragment)mFragmentManager.findFragmentByTag(ConnectDeviceBrowserFilesFragment.FRAG_TAG);
        if (retval == null) {
            // The files section is created with both flags false, unlike other users of this
            // fragment type that may pass other values.
            retval = ConnectDeviceBrowserFilesFragment.newInstance(false, false);
        }

        return retval;
    }

    private ConnectNotificationsFragment findOrCreateNotificationsFragment() {
        ConnectNotificationsFragment retval =
                (ConnectNotificationsFragment)mFragmentManager.findFragmentByTag(ConnectNotificationsFragment.FRAG_TAG);
        if (retval == null) {
            retval = ConnectNotificationsFragment.newInstance();
        }

        return retval;
    }
    //----------------------------------------------------------

    //FileBrowsingListener implementation
    //----------------------------------------------------------
    @Override
    public void onRequestDirectoryChange(FileEntry directory) {
        // Forwards the request to the current section fragment when it implements the listener.
        // Otherwise the request is dropped.
        AbstractConnectDeviceBrowserFragment current = getCurrentFragment();
        if (current instanceof AbstractFileSystemBrowsingFragment.FileBrowsingListener) {
            ((AbstractFileSystemBrowsingFragment.FileBrowsingListener)current).onRequestDirectoryChange(directory);
        }
    }

    @Override
    public void onRequestAccessFile(FileEntry file) {
        // Forwarded in the same way as onRequestDirectoryChange, to the current section fragment
        // if it implements the listener.
        AbstractConnectDeviceBrowserFragment current = getCurrentFragment();
        if (current instanceof AbstractFileSystemBrowsingFragment.FileBrowsingListener) {
            ((AbstractFileSystemBrowsingFragment.FileBrowsingListener)current).onRequestAccessFile(file);
        }
    }
    //----------------------------------------------------------

    private class ThumbnailLoader extends AsyncTask<FileEntry, Void, Bitmap> {

        /**
         * The view that receives the decoded thumbnail. onResume passes the mini casting bar's
         * image view.
         */
        private ImageView playingVideoThumb;

        ThumbnailLoader(ImageView imageView) {
            playingVideoThumb = imageView;
        }

        @Override
        protected Bitmap doInBackground(FileEntry... params) {
            FileEntry fileEntry = params[0];
            // Requests a 300 × 169 thumbnail, about 16:9, scaled with TST_Scale. Only the first
            // argument is used.
            Bitmap bitmap = fileEntry.getThumbnail(300,169, ThumbnailScaleType.TST_Scale);

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // Runs on the main thread after doInBackground. A null bitmap clears the image.
            playingVideoThumb.setImageBitmap(bitmap);
        }
    }

    /**
     * Carries no UI and no fields of its own. Its retained instance is what lets onCreate tell a
     * fresh start from a recreation.
     */
    public static final class ConnectDeviceBrowserStateFragment extends Fragment {
        public static final String FRAG_TAG = "stateFragment-" + ConnectDeviceBrowserStateFragment.class.getName();

        public ConnectDeviceBrowserStateFragment() {
            super();
            // Retaining the instance keeps this fragment alive across configuration changes while
            // the activity is recreated.
            this.setRetainInstance(true);
        }
    }

    private class WMDDeviceBrowserSpinnerAdapter extends AbstractDeviceBrowserSpinnerAdapter {

        /**
         * Picks the spinner sections from the current device: a WFD device gets files and
         * notifications only, any other device gets all six. With no device the list stays null
         * and the spinner is empty.
         */
        protected WMDDeviceBrowserSpinnerAdapter(LayoutInflater inflater) {
            super(inflater);
            Device device = WearableSDK.getInstance().getCurrentDevice();
            if (device != null) {
                if (device.isWFDDevice()) {
                    navigationItems = new DeviceBroswerSpinnerData[] {
                            DeviceBroswerSpinnerData.AB_SPINNER_FILES,
                            DeviceBroswerSpinnerData.AB_SPINNER_NOTIFICATIONS,
                    };
                } else {
                    navigationItems = new DeviceBroswerSpinnerData[] {
                            DeviceBroswerSpinnerData.AB_SPINNER_HOME,
                            DeviceBroswerSpinnerData.AB_SPINNER_PHOTOS,
                            DeviceBroswerSpinnerData.AB_SPINNER_VIDEOS,
                            DeviceBroswerSpinnerData.AB_SPINNER_MUSIC,
                            DeviceBroswerSpinnerData.AB_SPINNER_FILES,
                            DeviceBroswerSpinnerData.AB_SPINNER_NOTIFICATIONS,
                    };
                }
            }


            // The section-to-position map can only be built here, after navigationItems is set,
            // because the base constructor runs before the array exists.
            super.buildSectionHash();
        }

    }
    private abstract class AbstractDeviceBrowserSpinnerAdapter extends BaseAdapter {

        protected DeviceBroswerSpinnerData[] navigationItems = null;
        private LayoutInflater inflater = null;
        /**
         * Gives the spinner position of each section. buildSectionHash fills it, and a section
         * absent from navigationItems has no entry.
         */
        private HashMap<DeviceBrowserSectionType, Integer> positionByTypeHash = new HashMap<DeviceBrowserSectionType, Integer>();

        protected AbstractDeviceBrowserSpinnerAdapter(LayoutInflater inflater) {
            super();
            this.inflater = inflater;
        }

        protected void buildSectionHash() {
            // Cleared first so a rebuild drops sections from an earlier item array. If a section
            // appears twice, the later position wins.
            positionByTypeHash.clear();
            if (navigationItems != null) {
                for (int i = 0; i < navigationItems.length; ++i) {
                    positionByTypeHash.put(navigationItems[i].sectionType, i);
                }
            }
        }

        /**
         * A null section gives 0. A section that is not listed, or whose position is out of range,
         * also falls back to 0. For example, PHOTOS on a WFD device maps to 0, which is the FILES
         * entry.
         */
        public int getPositionForSectionType(DeviceBrowserSectionType section) {
            int retval = 0;
            if (section != null) {

                retval = -1;
                if (positionByTypeHash != null && positionByTypeHash.containsKey(section)) {
                    retval = this.positionByTypeHash.get(section).intValue();
                }

                if (retval < 0 || retval >= this.getCount()) {
                    retval = 0;
                }
            }

            return retval;
        }

        @Override
        public int getCount() {
            int retval = (navigationItems == null) ? 0 : navigationItems.length;

            return retval;
        }

        @Override
        public DeviceBroswerSpinnerData getItem(int position) {
            DeviceBroswerSpinnerData retval = null;
            // Out-of-range positions give null instead of throwing.
            if (position >= 0 && position < this.getCount()) {
                retval = navigationItems[position];
            }

            return retval;
        }

        @Override
        public long getItemId(int position) {

            // Every item reports id 0. Callers work with positions, not ids.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call without reusing convertView, and binds only the
            // section text.
            View retval = inflater.inflate(R.layout.actionbar_device_browser_spinner_item, parent, false);
            DeviceBroswerSpinnerData data = this.getItem(position);

            ((TextView)retval.findViewById(R.id.actionBar_deviceBrowser_spinnerItem_sectionText))
                    .setText(ConnectDeviceBrowserActivity.this.getString(data.displayTextResId));

            return retval;
        }
    }

    /**
     * Immutable in practice: each constant below is built once by newInstance and only read
     * afterwards.
     */
    private static class DeviceBroswerSpinnerData {
        /**
         * Every entry uses the same drawable, and the spinner row binds only the text.
         */
        public static final DeviceBroswerSpinnerData AB_SPINNER_HOME =
                newInstance(DeviceBrowserSectionType.HOME, R.string.global_homeDisplayText, R.drawable.ic_launcher);
        public static final DeviceBroswerSpinnerData AB_SPINNER_PHOTOS =
                newInstance(DeviceBrowserSectionType.PHOTOS, R.string.global_photosDisplayText, R.drawable.ic_launcher);
        public static final DeviceBroswerSpinnerData AB_SPINNER_VIDEOS =
                newInstance(DeviceBrowserSectionType.VIDEOS, R.string.global_videosDisplayText, R.drawable.ic_launcher);
        public static final DeviceBroswerSpinnerData AB_SPINNER_MUSIC =
                newInstance(DeviceBrowserSectionType.MUSIC, R.string.global_musicDisplayText, R.drawable.ic_launcher);
        public static final DeviceBroswerSpinnerData AB_SPINNER_FILES =
                newInstance(DeviceBrowserSectionType.FILES, R.string.global_filesDisplayText, R.drawable.ic_launcher);
        public static final DeviceBroswerSpinnerData AB_SPINNER_NOTIFICATIONS =
                newInstance(DeviceBrowserSectionType.NOTIFICATIONS, R.string.global_notificationsDisplayText, R.drawable.ic_launcher);

        public DeviceBrowserSectionType sectionType = null;
        public int displayTextResId = -1;
        public int displayImageResId = -1;

        /**
         * Static factory used by the constants above. It fills all three public fields on a new
         * instance.
         */
        public static DeviceBroswerSpinnerData newInstance(DeviceBrowserSectionType sectionType, int displayTextResId, int displayImageResId) {
            DeviceBroswerSpinnerData retval = new DeviceBroswerSpinnerData();
            retval.sectionType = sectionType;
            retval.displayTextResId = displayTextResId;
            retval.displayImageResId = displayImageResId;

            return retval;
        }
    }

    /**
     * Declaration order does not set the spinner order. The adapter's arrays set it, and
     * getPositionForSectionType translates between the two.
     */
    private enum DeviceBrowserSectionType {
        HOME,
        PHOTOS,
        VIDEOS,
        MUSIC,
        FILES,
        NOTIFICATIONS
    }
}
