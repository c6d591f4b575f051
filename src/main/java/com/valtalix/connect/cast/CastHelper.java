package com.valtalix.connect.cast;

import android.support.v7.media.MediaRouter;
import android.widget.ArrayAdapter;

import com.amazon.whisperplay.fling.media.controller.DiscoveryController;
import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;
import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;
import com.google.android.gms.cast.CastDevice;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.lorberia.sdk.data.FileEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Static state shared by the cast screens. mDeviceList mixes Amazon RemoteMediaPlayer and
 * Chromecast CastDevice objects, so every reader checks the type with instanceof.
 */
public class CastHelper {
    // Main List of devices, including Chromecast devices and Amazon Devices
    public static Set<Object> mDeviceList = new HashSet<Object>();
    // Current device
    public static Object mCurrentDevice;
    // Selected device
    public static Object mDeviceSelected;
    // Amazon controller
    public static DiscoveryController mController;
    // Chromecast cast manager
    public static VideoCastManager mCastManager;
    public static ArrayAdapter<String> mPickerAdapter;
    // media router for chromecast
    public static MediaRouter mMediaRouter;
    // file entry for current media
    public static FileEntry mFileEntry;
    // check if casting is in progress
    public static boolean isCastingInProgress = false;
    // flag to determine if casting is triggered from list view page
    public static boolean backToLsView = false;
    // Casting Technology listener
    public static CustomMediaPlayer.StatusListener mListener;
    // flag to maintain if amazon TV alert shown or not
    public static AtomicBoolean mAmazonTvAlertShown = new AtomicBoolean(false);

    // method to check duplicate chromecast and Amazon devices
    public static boolean isDuplicateDevice(Object device) {
        // A player matches another player by name, and a Chromecast matches another by device ID.
        // A player never matches a Chromecast. The loop reads from a copy of the set.
        List<Object> list = new ArrayList(CastHelper.mDeviceList);
        for (int i = 0; i < CastHelper.mDeviceList.size(); i++) {
            if (device instanceof RemoteMediaPlayer
                    && list.get(i) instanceof RemoteMediaPlayer) {
                if (((RemoteMediaPlayer) device).getName().equals(
                        ((RemoteMediaPlayer) list.get(i)).getName())) {
                    return true;
                }
            } else if (device instanceof CastDevice
                    && list.get(i) instanceof CastDevice) {
                if (((CastDevice) device).getDeviceId().equals(
                        ((CastDevice) list.get(i)).getDeviceId())) {
                    return true;
                }
            }

        }

        return false;
    }

    // method to check if an amazon TV is among the known devices
    public static boolean isAmazonTv() {
        // True as soon as any RemoteMediaPlayer is in the list, whether or not it is connected.
        List<Object> list = new ArrayList(CastHelper.mDeviceList);

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) instanceof RemoteMediaPlayer) {
                return true;
            }
        }

        return false;
    }


}
