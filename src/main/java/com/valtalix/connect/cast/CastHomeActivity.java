/*
 * Lists cast targets and casts the file in CastHelper.mFileEntry to the one the user taps. Targets
 * are Chromecast devices and Amazon Fling players, both kept in CastHelper's shared static state.
 * onCreate puts a "This Device" row first whenever a device is current; tapping it stops or
 * disconnects that device. Tapping any other row either hands a video off to VideoCastActivity or
 * casts a picture through castPicture and fling. An Amazon player is attached via
 * ConnectionUpdateTask, which chains UpdateSessionTask. A Chromecast is attached via the
 * media-router callback and mCastConsumer, which loads the prepared MediaInfo once the receiver
 * application connects. CastHelper.mFileEntry must be non-null before onCreate runs.
 */
package com.valtalix.connect.cast;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.media.MediaRouter;
import android.util.DisplayMetrics;
import com.lorberia.sdk.impl.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.localytics.android.Localytics;
import com.valtalix.connect.R;
import com.valtalix.connect.localytics.LocalyticsConstants;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.devicebrowser.videos.VideoCastActivity;
import com.lorberia.sdk.data.FileEntry;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class CastHomeActivity extends ListActivity {

    /**
     * Built by fling for a Chromecast and kept so that onApplicationConnected can load it when the
     * connection completes later.
     */
    private MediaInfo mSelectedMedia;
    private Button mActionBarButton;
    private static final String TAG = "CastHomeActivity";


    /*
    * route call back of chromecast*/
    private MediaRouter.Callback mCastCallback = new MediaRouter.Callback() {

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) {
            // A device already known, by equality or by a matching device id via
            // isDuplicateDevice, is removed and re-added so the set holds the latest CastDevice
            // object. The options menu is then rebuilt on the UI thread so the cast menu reflects
            // the list.
            CastDevice device = CastDevice.getFromBundle(info.getExtras());
            if (CastHelper.mDeviceList.contains(device)
                    || CastHelper.isDuplicateDevice(device)) {
                CastHelper.mDeviceList.remove(device);
                Log.i(TAG, "Updating Device:" + device.getFriendlyName());
            } else {
                Log.i(TAG, "Adding Device:" + device.getFriendlyName());
            }

            CastHelper.mDeviceList.add(device);

            runOnUiThread(new Runnable() {
                public void run() {
                    invalidateOptionsMenu();
                }
            });
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo info) {
            // Only known devices are removed. If the removed device is the current one, the
            // current device is cleared so no later cast targets it.
            CastDevice device = CastDevice.getFromBundle(info.getExtras());
            if (CastHelper.mDeviceList.contains(device)
                    || CastHelper.isDuplicateDevice(device)) {
                Log.i(TAG, "Removing Device:" + device.getFriendlyName());
                if (device.equals(CastHelper.mCurrentDevice)) {
                    CastHelper.mCurrentDevice = null;
                }
                CastHelper.mDeviceList.remove(device);

                runOnUiThread(new Runnable() {
                    public void run() {
                        invalidateOptionsMenu();
                    }
                });
            }
        }
    };

    public VideoCastConsumerImpl mCastConsumer = new VideoCastConsumerImpl() {
        @Override
        public void onFailed(int resourceId, int statusCode) {


        }

        @Override
        public void onConnected() {
            Log.e(TAG, "chromecast connected");
        }

        @Override
        public boolean onApplicationConnectionFailed(int errorCode) {
            // Failure and success both detach the consumer, so it reacts only to the connection
            // attempt that castPicture started.
            releaseCastConsumer();
            return true;
        }

        @Override
        public void onApplicationConnected(ApplicationMetadata appMetadata, String applicationStatus,
                                           boolean wasLaunched) {
            try {
                // Loads the MediaInfo that fling prepared, autoplaying from position 0. Any
                // exception is ignored, and the consumer is still detached so a later reconnect
                // does not reload the picture.
                CastHelper.mCastManager.loadMedia(mSelectedMedia, true, 0);
            } catch (Exception e) {

            }
            releaseCastConsumer();
            invalidateOptionsMenu();
        }

        @Override
        public void onApplicationDisconnected(int errorCode) {
            invalidateOptionsMenu();
        }

        @Override
        public void onRemoteMediaPlayerStatusUpdated() {
            invalidateOptionsMenu();
        }

        @Override
        public void onApplicationStatusChanged(String status) {

        }

        @Override
        public void onRemoteMediaPlayerMetadataUpdated() {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wfd_cast_home_activity);

        TextView textView = (TextView) findViewById(R.id.castingStatusTextView);
        textView.setTypeface(ConnectUIFactory.getRegularTypeface());

        // With a current device, row 0 is "This Device" and device rows are shifted down by one.
        // The click handler applies the same offset when mapping a row back to the set.
        ArrayList<String> devicesNames = new ArrayList<String>();


        if (CastHelper.mCurrentDevice != null) {
            devicesNames.add("This Device");
        }

        for (int i = 0; i < CastHelper.mDeviceList.size(); i++) {
            // Rows follow the HashSet's iteration order, copied into a list. The click handler
            // copies the set again, so a row maps to the same device only while the set is
            // unchanged in between.
            Object thisDevice = new ArrayList(CastHelper.mDeviceList).get(i);
            if (thisDevice instanceof RemoteMediaPlayer) {
                devicesNames.add(((RemoteMediaPlayer) thisDevice).getName());
            } else {
                devicesNames.add(((CastDevice) thisDevice).getFriendlyName());
            }
        }

        ArrayAdapter<String> deviceListAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_activated_1, devicesNames);

        setListAdapter(deviceListAdapter);
        ListView deviceList = getListView();

        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Example: a current device plus three known devices gives four rows. Row 0 stops
                // casting, and row 2 maps to set element 1.
                if (CastHelper.mCurrentDevice != null && position == 0) {
                    if (CastHelper.mCurrentDevice != null) {
                        if (CastHelper.mCurrentDevice instanceof RemoteMediaPlayer) {
                            ((RemoteMediaPlayer) CastHelper.mCurrentDevice).stop().getAsync(
                                    new ErrorResultHandler("doStop", "Error Stopping"));
                            // connectionUpdate blocks until doInBackground returns; a null target
                            // yields 1. The task's onPostExecute also clears the current device
                            // and refreshes the menu once this handler returns.
                            int result = connectionUpdate(null);
                            if (result == 1) {
                                CastHelper.mCurrentDevice = null;
                            }
                        } else {
                            // A Chromecast is disconnected through the shared cast manager instead
                            // of a player stop.
                            CastHelper.mCastManager.disconnect();
                            CastHelper.mCurrentDevice = null;
                        }
                    }

                    CastHomeActivity.this.finish();

                } else {
                    // Subtracts the "This Device" row when it is shown.
                    Object device = new ArrayList<Object>(CastHelper.mDeviceList).get(CastHelper.mCurrentDevice != null
                            ? position - 1 : position);
                    // Picture casts go to castPicture for both device kinds. For video, an Amazon
                    // device is marked as selected and no device stays current, so VideoCastActivity
                    // connects the selected one, while a Chromecast becomes the current device.
                    if(CastHomeActivity.this.getIntent().getBooleanExtra("picture", false)){
                        castPicture(device);
                    }else if (device instanceof RemoteMediaPlayer) {
                        CastHelper.mDeviceSelected = device;
                        CastHelper.mCurrentDevice = null;
                        castVideo();
                    } else {
                        CastHelper.mCurrentDevice = device;
                        castVideo();
                    }

                }

            }
        });

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(
                R.layout.wfd_actionbar_left_right_title_custom_view, null);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionBarLayout);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
                R.color.wfd_actionbar_background)));

        // setElevation exists only from API 21, so older releases keep the default shadow.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            actionBar.setElevation(0f);
        }

        // set font for back button
        mActionBarButton = (Button) actionBarLayout.findViewById(R.id.btn_action_bar_back);
        mActionBarButton.setTypeface(ConnectUIFactory.getRegularTypeface());
        mActionBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        mActionBarButton.setBackground(new ColorDrawable(getResources().getColor(
                android.R.color.transparent)));

        // Set font for title
        TextView mActionBarTitle = (TextView) actionBarLayout
                .findViewById(R.id.txt_action_bar_right_title);
        mActionBarTitle.setTypeface(ConnectUIFactory.getRegularTypeface());
        mActionBarTitle.setText(R.string.emptyContentDescription);

        // Labels the back button with the file name plus extension; a null CastHelper.mFileEntry
        // throws here.
        mActionBarButton.setText(CastHelper.mFileEntry.getDisplayName() + CastHelper.mFileEntry.getExtension());

    }


    @Override
    protected void onDestroy() {
        // mMediaRouter is static and set by castPicture. Removing this activity's callback keeps
        // the shared router from holding and invoking a destroyed activity.
        if (CastHelper.mMediaRouter != null) {
            CastHelper.mMediaRouter.removeCallback(mCastCallback);
        }
        super.onDestroy();
    }

    /**
     * Posts the removal to the main looper, so it runs on the UI thread even when a cast callback
     * arrives on another thread.
     */
    private void releaseCastConsumer() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                CastHelper.mCastManager.removeVideoCastConsumer(mCastConsumer);
            }
        });
    }

    /**
     * The "startplay" extra tells VideoCastActivity to begin playback. This activity then
     * finishes, so back navigation skips the picker.
     */
    private void castVideo() {
        Log.e(TAG, "video mFileEntry = " + CastHelper.mFileEntry);
        Intent play = new Intent(CastHomeActivity.this, VideoCastActivity.class);
        play.putExtra("startplay", true);
        startActivity(play);
        finish();
    }

    /**
     * Runs ConnectionUpdateTask and blocks on get() for doInBackground's value: 0 when a target
     * was set and 1 for a null target. An interrupted or failed task returns 2 instead, and that
     * value never reaches onPostExecute.
     */
    public int connectionUpdate(Object o) {
        int result = -1;
        try {
            result = new ConnectionUpdateTask().execute(o).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            result = 2;
        } catch (ExecutionException e) {
            e.printStackTrace();
            result = 2;
        }

        return result;
    }


    /**
     * For an Amazon player, the result comes from connectionUpdate, which makes it current in the
     * background. For a Chromecast, the device becomes current at once, route discovery is
     * requested, and mCastConsumer is registered so the later connection can load the media.
     * Casting proceeds only on 0, analytics are tagged when data sharing is on, and the picker
     * then closes.
     */
    private void castPicture(Object device) {
        int result = -1;

        if (device instanceof RemoteMediaPlayer) {
            result = connectionUpdate(device);
        } else {
            CastHelper.mCurrentDevice = device;
            result = 0;
            CastHelper.mMediaRouter = MediaRouter.getInstance(CastHomeActivity.this);
            CastHelper.mMediaRouter.addCallback(CastHelper.mCastManager.getMediaRouteSelector(),
                    mCastCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
            CastHelper.mCastManager.addVideoCastConsumer(mCastConsumer);
        }

        // The Chromecast branch always sets 0. The Amazon branch reaches 0 only when the
        // background task ran and stored the target.
        if (result == 0) {
            FileEntry fileEntry = CastHelper.mFileEntry;
            fling(device, fileEntry.getFullUrl(false, true), fileEntry.getDisplayName() + fileEntry.getExtension());
        }

        if (LocalyticsConstants.isDataSharingOn) {
            Localytics.openSession();
            Localytics.tagScreen("Cast Picture");
            Localytics.upload();
        }

        onBackPressed();
        finish();
    }

    /**
     * Amazon players receive the URL directly, and failures are toasted with the exception text
     * appended. For a Chromecast, a buffered image/jpeg MediaInfo carrying the title is stored in
     * mSelectedMedia. It is loaded now only if that device is current and already connected.
     * Otherwise setDevice starts a connection, and onApplicationConnected loads it later. The
     * device becomes current in every case.
     */
    public void fling(Object device, String url, final String title) {

        if (device instanceof RemoteMediaPlayer) {
            RemoteMediaPlayer rm = (RemoteMediaPlayer) device;
            initializeFling(rm);
            rm.setMediaSource(url, title, true, false).getAsync(
                    new ErrorResultHandler("setMediaSource", "Error attempting to Play:", true));
        } else if (device instanceof CastDevice) {
            MediaInfo.Builder mediaInfoBuilder = new MediaInfo.Builder(
                    url);
            mediaInfoBuilder.setContentType("image/jpeg");
            mediaInfoBuilder.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED);
            MediaMetadata mm = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            mm.putString(MediaMetadata.KEY_TITLE, title);
            mediaInfoBuilder.setMetadata(mm);

            mSelectedMedia = mediaInfoBuilder.build();

            try {
                if (CastHelper.mCurrentDevice != null
                        && CastHelper.mCurrentDevice.equals(device) && CastHelper.mCastManager.isConnected()) {
                    CastHelper.mCastManager.loadMedia(mSelectedMedia, true, 0);
                    // The media is already loaded, so the consumer is detached to keep
                    // onApplicationConnected from loading it a second time.
                    CastHelper.mCastManager.removeVideoCastConsumer(mCastConsumer);

                } else if (CastHelper.mCurrentDevice != null
                        && CastHelper.mCurrentDevice.equals(device) && !CastHelper.mCastManager.isConnected()) {
                    // This branch and the next both call setDevice on the current device, whatever
                    // device was passed in.
                    CastHelper.mCastManager.setDevice((CastDevice) CastHelper.mCurrentDevice);
                } else {
                    CastHelper.mCastManager.setDevice((CastDevice) CastHelper.mCurrentDevice);
                }
            } catch (Exception e) {

            }

        }
        CastHelper.mCurrentDevice = device;


    }

    private void initializeFling(RemoteMediaPlayer device) {
        Log.i(TAG, "initializeFling - target: " + device.toString());
        CastHelper.mCurrentDevice = device;
    }

    /**
     * Logs on the calling thread and toasts on the UI thread. The exception message is appended to
     * the text only when extend is true.
     */
    private void handleFailure(Throwable t, final String msg, boolean extend) {
        Log.e(TAG, msg, t);
        final boolean extendMsg = extend;
        final String exceptionMessage = t.getMessage();
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(CastHomeActivity.this, msg + (extendMsg ? exceptionMessage : ""), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Passed to Fling calls, it reports the outcome of each remote command. The command name is
     * used only in the success log; the message and extend flag go to handleFailure.
     */
    private class ErrorResultHandler implements RemoteMediaPlayer.FutureListener<Void> {

        private String mCommand;

        private String mMsg;

        private boolean mExtend;

        ErrorResultHandler(String command, String msg) {
            this(command, msg, false);
        }


        ErrorResultHandler(String command, String msg, boolean extend) {
            mCommand = command;
            mMsg = msg;
            mExtend = extend;
        }

        @Override
        public void futureIsNow(Future<Void> result) {

            try {
                // The future is already complete when futureIsNow runs. get() returns normally on
                // success, and ExecutionException is unwrapped to its cause so the toast shows the
                // real error.
                result.get();
                Log.i(TAG, mCommand + ": successful");
            } catch (ExecutionException e) {
                handleFailure(e.getCause(), mMsg, mExtend);
            } catch (Exception e) {
                handleFailure(e, mMsg, mExtend);
            }
        }
    }

    /**
     * Fetches the player's status off the UI thread. The player becomes current only when a status
     * arrives, so a failed query leaves mCurrentDevice as it was.
     */
    private class UpdateSessionTask extends AsyncTask<RemoteMediaPlayer, Void, MediaPlayerStatus> {
        RemoteMediaPlayer target = null;
        @Override
        protected MediaPlayerStatus doInBackground(RemoteMediaPlayer...remoteMediaPlayers) {
            target = remoteMediaPlayers[0];
            int tid = android.os.Process.myTid();
            if( target != null ) {
                Log.i(TAG, "["+tid+"]UpdateSessionTask:found match: "+target.getName());
            } else{
                Log.i(TAG, "["+tid+"]UpdateSessionTask target is null");
            }
            MediaPlayerStatus mps = null;
            try {
                Log.i(TAG, "["+tid+"]UpdateSessionTask:getStatus");
                mps = target.getStatus().get();
            } catch (InterruptedException e) {
                Log.e(TAG, "["+tid+"]InterruptedException msg="+e);
                // Clearing target together with the null status makes onPostExecute take the "skip
                // rejoin" path.
                target = null;
            } catch (ExecutionException e) {
                Log.e(TAG, "["+tid+"]ExecutionException msg="+e);
                target = null;
            }
            return mps;
        }

        @Override
        protected void onPostExecute(MediaPlayerStatus mediaPlayerStatus) {
            if( mediaPlayerStatus != null ){
                CastHelper.mCurrentDevice = target;
                if( CastHelper.mCurrentDevice != null ) {
                    Log.i(TAG, "[main]UpdateSessionTask:onPostExecute:set current device:" + CastHelper.mCurrentDevice.toString());
                }else{
                    Log.i(TAG, "[main]UpdateSessionTask:onPostExecute:set current device is null");
                }
            }else{
                Log.i(TAG, "[main]UpdateSessionTask:onPostExecute:skip rejoin");
            }
        }
    }

    /**
     * Stores a non-null target as the current device and reports 0, or reports 1 for a null
     * target. castPicture passes only RemoteMediaPlayer objects, which onPostExecute relies on
     * when it casts.
     */
    private class ConnectionUpdateTask extends AsyncTask<Object, Void, Integer> {

        @Override
        protected Integer doInBackground(Object... remoteMediaPlayers) {
            int tid = android.os.Process.myTid();
            int result = 0;
            if( remoteMediaPlayers[0] != null ) {
                Object target = remoteMediaPlayers[0];
                Log.i(TAG, "["+tid+"]ConnectionUpdateTask:addStatusListener:target="+target);
                CastHelper.mCurrentDevice = target;
                Log.i(TAG, "["+tid+"]ConnectionUpdateTask:set current device:currentDevice="+target);
            }else {
                // no target means disconnection
                result = 1;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            switch (result) {
                case 0:
                    Log.i(TAG, "[main]ConnectionUpdateTask:onPostExecute: connection");
                    // A new connection is checked by querying the player's status through
                    // UpdateSessionTask.
                    new UpdateSessionTask().execute( (RemoteMediaPlayer)CastHelper.mCurrentDevice );
                    break;

                case 1:
                    Log.i(TAG, "[main]ConnectionUpdateTask:onPostExecute: disconnection");
                    // A disconnection clears the current device and rebuilds the menu on the UI
                    // thread.
                    CastHelper.mCurrentDevice = null;
                    CastHomeActivity.this.invalidateOptionsMenu();
                    break;

                case 2:
                    Log.i(TAG, "[main]ConnectionUpdateTask:onPostExecute: error handle");
                    break;

            }
        }

    }




}
