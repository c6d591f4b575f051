/*
 * Drives the connection from a device picker to a chosen device. It picks AP or home-network mode,
 * then either connects at once or asks a subclass to show a password dialog. A retained, headless
 * fragment records the device under operation, so onResume can restore the SDK's current device
 * after the activity is recreated. Results arrive through connectionStatusChanged or through
 * per-device completion handlers. Each path removes the transparent progress dialog if one is
 * shown, then launches the device browser on success, or clears the transaction or shows a
 * bad-password alert on failure.
 */
package com.valtalix.connect.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import com.lorberia.sdk.impl.Log;
import android.widget.Toast;

import com.valtalix.connect.R;
import com.valtalix.connect.data.type.ConnectDeviceConnectionMode;
import com.valtalix.connect.ui.widget.ConnectAlertDialogFragment;
import com.valtalix.connect.ui.widget.ConnectAlertDialogTypes;
import com.valtalix.connect.ui.widget.ConnectProgressDialogFragment;
import com.valtalix.connect.ui.widget.ConnectTransparentProgressDialogFragment;
import com.valtalix.connect.util.WearableSDKHelper;
import com.lorberia.sdk.IConnectionNotificationHandler;
import com.lorberia.sdk.IDeviceConnectionCompleteHandler;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.SecurityModel;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.tasks.ISettingsTaskHandler;

public abstract class AbstractConnectDevicePickerActivity extends Activity implements
        ISettingsTaskHandler, IConnectionNotificationHandler {

    // Retained state fragment.
    // Use a state fragment to cover the life-cycle events of the underlying
    // Activity so we can, in turn, rebuild our model.
    public static final class DevicePickerConnectionStateFragment extends Fragment {
        /**
         * The tag is built from the class name, so the lookup in onCreate finds the instance added
         * earlier rather than adding a second one.
         */
        public static final String FRAG_TAG = "stateFragment-" +
                DevicePickerConnectionStateFragment.class.getName();

        /**
         * Guards deviceBeingOperatedUpon so that the getter and setter, called from different
         * threads, see a consistent reference.
         */
        private Object DEVICE_LOCK = new Object();
        /**
         * Null when no connection transaction is open. startConnectionTransaction sets it;
         * clearConnectionTransaction and endConnectionTransaction reset it to null.
         */
        private Device deviceBeingOperatedUpon = null;

        // NOT TO BE USED: Default constructor required by Android
        // Use newInstance(), below, to instantiate
        public DevicePickerConnectionStateFragment() {
            // Retaining the instance keeps this fragment, and its recorded device, alive when the
            // activity is destroyed and recreated for a configuration change.
            setRetainInstance(true);
        }

        public static final DevicePickerConnectionStateFragment newInstance() {
            DevicePickerConnectionStateFragment retval = new DevicePickerConnectionStateFragment();
            return retval;
        }

        public Device getDeviceBeingOperatedUpon() {
            synchronized (DEVICE_LOCK) {
                return deviceBeingOperatedUpon;
            }
        }

        public void setDeviceBeingOperatedUpon(Device device) {
            synchronized (DEVICE_LOCK) {
                deviceBeingOperatedUpon = device;
            }
        }
    }

    /**
     * Thrown when a connection to a device cannot be started.
     */
    protected static class ConnectConnectToDeviceException extends Exception {
        private static final long serialVersionUID = 1L;

        public ConnectConnectToDeviceException(String message, Throwable throwable) {
            super(message, throwable);
        }

        public ConnectConnectToDeviceException(String message) {
            super(message);
        }

        public ConnectConnectToDeviceException(Throwable throwable) {
            super(throwable);
        }
    }

    protected Handler mHandler = new Handler();
    /**
     * Assigned in onCreate before any other method here uses it. The start, clear, end and recover
     * transaction methods all dereference it.
     */
    private DevicePickerConnectionStateFragment mConnectionStateFragment = null;

    // Android Lifecycle "onCreate"
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An existing retained fragment is looked up first, and a new one is added only when none
        // exists, so after rotation the earlier device record survives.
        final FragmentManager fragmentManager = getFragmentManager();
        mConnectionStateFragment = (AbstractConnectDevicePickerActivity.DevicePickerConnectionStateFragment) fragmentManager
                .findFragmentByTag(AbstractConnectDevicePickerActivity.DevicePickerConnectionStateFragment.FRAG_TAG);
        if (mConnectionStateFragment == null) {
            mConnectionStateFragment = AbstractConnectDevicePickerActivity.DevicePickerConnectionStateFragment
                    .newInstance();
            // disallowAddToBackStack keeps the Back button from popping the state fragment.
            fragmentManager.beginTransaction()
                    .add(mConnectionStateFragment,
                            AbstractConnectDevicePickerActivity.DevicePickerConnectionStateFragment.FRAG_TAG)
                    .disallowAddToBackStack().commit();
        }
    }

    // Android Lifecycle "onResume"
    @Override
    protected void onResume() {
        super.onResume();
        // The SDK's current device is restored from the retained record before this activity
        // re-registers for connectivity callbacks.
        recoverConnectionTransaction();
        // Paired with the removal in onPause, so connectivity callbacks reach this activity only
        // between onResume and onPause.
        WearableSDK.getInstance().getConnectivityProxy().addHandler(this);
    }

    // Android Lifecycle "onPause"
    @Override
    protected void onPause() {
        WearableSDK.getInstance().getConnectivityProxy().removeHandler(this);
        super.onPause();
    }

    // Android Lifecycle "onBackPressed" (Back Button)
    @Override
    public void onBackPressed() {
        // Back button gobbled during connection attempts.
        if (mProgressFragment == null) {
            // Back is honored only when no progress dialog is recorded; while a connection attempt
            // shows its dialog, the press is ignored.
            super.onBackPressed();
        }
    }

    /*
     * Part of IConnectionNotificationHandler -- for receiving network
     * connectivity callbacks
     * 
     * (non-Javadoc)
     * @see
     * com.lorberia.sdk.IConnectionNotificationHandler#connectionStatusChanged
     * (boolean, boolean, boolean)
     */
    @Override
    public void connectionStatusChanged(boolean isConnectedToDevice, boolean isTimeout,
            boolean isAuthError) {
        // The device comes from the SDK's current device, not from a parameter; when none is set,
        // the callback does nothing.
        final Device device = WearableSDK.getInstance().getCurrentDevice();
        if (device != null) {
            if (isConnectedToDevice) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each completion callback posts its UI work through runOnUiThread again,
                        // so fragment and activity changes happen on the UI thread whichever
                        // thread invokes the handler.
                        device.connect(false, new IDeviceConnectionCompleteHandler() {
                            @Override
                            public void connectionSuccess() {
                                if (mProgressFragment != null) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The browser is launched first, then the dialog is
                                            // removed. mProgressFragment is checked again here
                                            // because it may have been cleared between the outer
                                            // check and this runnable running.
                                            launchDeviceBrowser();
                                            if (mProgressFragment != null) {
                                                FragmentManager fm = getFragmentManager();
                                                FragmentTransaction xact = fm.beginTransaction();
                                                xact.remove(mProgressFragment);
                                                xact.commit();
                                                mProgressFragment = null;
                                            }
                                        }
                                    });
                                } else { // no progress dialog is showing
                                    // With no progress dialog showing, only the browser launch is
                                    // needed.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            launchDeviceBrowser();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void connectionFailed() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mProgressFragment != null) {
                                            FragmentManager fm = getFragmentManager();
                                            FragmentTransaction xact = fm.beginTransaction();
                                            xact.remove(mProgressFragment);
                                            // commitAllowingStateLoss lets the removal go through
                                            // even after the activity state has been saved, where
                                            // a plain commit would throw IllegalStateException.
                                            xact.commitAllowingStateLoss();
                                            mProgressFragment = null;
                                        }
                                    }
                                });
                                // Drops the recorded device and the SDK's current device. This
                                // call runs at once on the callback's thread, not inside the
                                // posted runnable.
                                clearConnectionTransaction();
                            }
                        });
                    }
                });
            } else {
                // cached password is forgotten if credentials fail.
                if (isAuthError)
                    device.saveCachedPasswordForAPMode(null);

                // Not connected: an auth error has already wiped the cached AP password, so the
                // rejected password is not kept. The dialog is removed, and only auth errors also
                // get the bad-password alert; timeouts and other failures just dismiss it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mProgressFragment != null) {
                            FragmentManager fm = getFragmentManager();
                            FragmentTransaction xact = fm.beginTransaction();
                            xact.remove(mProgressFragment);
                            xact.commit();
                            mProgressFragment = null;
                        }

                        if (isAuthError) {
                            // complainAboutBadPassword itself clears the transaction and the
                            // cached password again.
                            complainAboutBadPassword(device);
                        }
                    }
                });
                clearConnectionTransaction();
            }
        }
    }

    // ISettingsTaskHandler requires this method.
    // (non-Javadoc)
    // @see
    // com.lorberia.sdk.tasks.ISettingsTaskHandler#settingsSuccessful(com.lorberia.sdk.ISettingsManager)
    @Override
    public void settingsSuccessful(ISettingsManager settingsMgr) {
        // Both settings outcomes refresh the picker the same way, so a failed settings task still
        // updates the list.
        postChangeToDevicePickerAdapter();
    }

    // ISettingsTaskHandler requires this method.
    @Override
    public void settingsFailed() {
        postChangeToDevicePickerAdapter();
    }

    protected abstract void postChangeToDevicePickerAdapter();

    /**
     * Shown by connectToApDevice when the AP needs a password; in that case connectToApDevice
     * returns false.
     */
    protected abstract void showApPasswordDialog();

    protected abstract void showHomeNetworkPasswordDialog();

    /**
     * Initiates connection sequence with requested device.
     * Will perform different sequence checks based on connection mode
     * 
     * @param device
     * @return boolean based on if connection attempt is considered "complete".
     *         True if complete.
     * @throws ConnectConnectToDeviceException
     */
    protected boolean connectToDevice(Device device) throws ConnectConnectToDeviceException {
        // Null is rejected before the mode lookup, which would otherwise receive a null device.
        if (device == null)
            throw new ConnectConnectToDeviceException(
                    "Error: Cannot connect to unknown (null) device");

        // The helper's default mode for the device is handed to the two-argument overload, which
        // does the validation and dispatch.
        ConnectDeviceConnectionMode connectionMode = WearableSDKHelper
                .getDefaultDeviceConectionMode(device);
        return connectToDevice(device, connectionMode);
    }

    /**
     * Initiates connection sequence with requested device.
     * Will perform different sequence checks based on connection mode
     * 
     * @param device
     * @param connectionMode (AP, HOME_NETWORK or DEFAULT)
     * @return boolean based on if connection attempt is considered "complete".
     *         True if complete.
     * @throws ConnectConnectToDeviceException
     */
    protected boolean connectToDevice(Device device, ConnectDeviceConnectionMode connectionMode)
            throws ConnectConnectToDeviceException {
        if (device == null)
            throw new ConnectConnectToDeviceException(
                    "Error: Cannot connect to unknown (null) device");

        ConnectDeviceConnectionMode adjustedConnectionMode = connectionMode;
        // A null mode is treated as DEFAULT, so connectToDevice(d, null) behaves like
        // connectToDevice(d, DEFAULT).
        if (adjustedConnectionMode == null) {
            adjustedConnectionMode = ConnectDeviceConnectionMode.DEFAULT;
        }

        // DEFAULT is resolved once through the helper and never again; if the helper still returns
        // DEFAULT, the dispatch below ends in the exception.
        if (ConnectDeviceConnectionMode.DEFAULT.equals(adjustedConnectionMode)) {
            // resolve the default to the device's preferred mode
            adjustedConnectionMode = WearableSDKHelper.getDefaultDeviceConectionMode(device);
        }
        // Logs both the requested and the resolved mode, for example "[DEFAULT] adjusted [AP]".
        Log.d("wearable-sdk", "inital mode [" + connectionMode + "] adjusted ["
                + adjustedConnectionMode + "]");

        boolean result = false;
        // A mode is used only if the device also supports it. For example, HOME_NETWORK on a
        // device without home-network support is not retried as AP; it throws.
        if (ConnectDeviceConnectionMode.HOME_NETWORK.equals(adjustedConnectionMode)
                && WearableSDKHelper.doesDeviceSupportHomeNetworkConnectionMode(device)) {
            result = connectToHomeNetworkDevice(device);
        } else if (ConnectDeviceConnectionMode.AP.equals(adjustedConnectionMode)
                && WearableSDKHelper.doesDeviceSupportApConnectionMode(device)) {
            result = connectToApDevice(device);
        } else {
            throw new ConnectConnectToDeviceException("Error: Unidentified connection scenario ["
                    + device.getName() + "]");
        }
        // True means the connection was kicked off without user input; false means a password
        // dialog was shown instead.
        return result;
    }

    private boolean connectToApDevice(Device device) throws ConnectConnectToDeviceException {
        boolean result = false;
        // The transaction starts before either branch, so the device is recorded and set as the
        // SDK's current device even when only the dialog is shown. makeApConnectionToCurrentDevice
        // reads that current device.
        startConnectionTransaction(device);
        if (!WearableSDKHelper.isPasswordRequiredForApDevice(device)) // unsecured
        {
            // A null password means nothing is cached and null is passed to selectDevice.
            makeApConnectionToCurrentDevice(null);
            result = true;
        } else {
            showApPasswordDialog();
        }
        return result;
    }

    private boolean connectToHomeNetworkDevice(Device device)
            throws ConnectConnectToDeviceException {
        boolean result = false;
        // Same order as the AP path: the device is recorded first, because
        // makeHomeNetworkConnectionToCurrentDevice reads the SDK's current device.
        startConnectionTransaction(device);
        if (!WearableSDKHelper.isPasswordRequiredForHomeNetworkDevice(device)) {
            makeHomeNetworkConnectionToCurrentDevice(null);
            result = true;
        } else {
            showHomeNetworkPasswordDialog();
        }

        return result;
    }

    // ------------------------------------------
    // Methods interfacing with DevicePicker UI.
    // ------------------------------------------
    /**
     * Kick off connection sequence with user's selected SmartDevice
     * 
     * @param password
     */
    protected void makeApConnectionToCurrentDevice(final String password) {
        // Works on the SDK's current device, set earlier by startConnectionTransaction; without
        // one, nothing happens.
        Device device = WearableSDK.getInstance().getCurrentDevice();
        if (device != null) {
            // If we're connected, just re-run connection task
            if (WearableSDK.getInstance().getConnectivityProxy()
                    .isConnectedToDevice(device.getMAC())) {
                // Already connected: the status-callback path is reused, which runs
                // device.connect(false, ...) and launches the browser on success, without showing
                // a new dialog.
                connectionStatusChanged(true, false, false);
            } else {
                FragmentManager fm = getFragmentManager();

                // Any earlier progress dialog is removed first, so mProgressFragment only ever
                // tracks the latest one.
                if (mProgressFragment != null) {
                    FragmentTransaction xact = fm.beginTransaction();
                    xact.remove(mProgressFragment);
                    xact.commit();
                    mProgressFragment = null;
                }

                FragmentTransaction xact = fm.beginTransaction();
                // The label is the device name and the connecting text on two lines.
                mProgressFragment = ConnectTransparentProgressDialogFragment
                        .newInstance(device.getName()
                                + "\n"
                                + getResources().getString(R.string.devicePicker_connecting));
                mProgressFragment.show(xact, ConnectProgressDialogFragment.FRAG_TAG);

                if (password != null) {
                    // The password is cached before connecting; an auth failure reported to
                    // connectionStatusChanged clears it again.
                    device.saveCachedPasswordForAPMode(password);
                }

                device.setRevertWiFiOnDisconnect();
                WearableSDK.getInstance().getConnectivityProxy().selectDevice(device, password);
                // The revert flag and the device/password selection are set on the proxy before
                // connect(true) is called.
                WearableSDK.getInstance().getConnectivityProxy().connect(true);
            }
        }
    }

    /**
     * Kick off connection sequence with user's selected SmartDevice
     * 
     * @param password
     */
    protected void makeHomeNetworkConnectionToCurrentDevice(final String password) {
        // Declared final so the anonymous completion handler can use it.
        final Device currentDevice = WearableSDK.getInstance().getCurrentDevice();

        if (currentDevice != null) {
            // Reject a password that doesn't match the device's stored home
            // network security.
            boolean validatePassword = true;
            // A null password skips this check. A non-null one must match the stored home-network
            // security for this device's name; otherwise the alert is shown and no connection is
            // tried.
            if (password != null
                    && !currentDevice.getDeviceSettings().getSecurity()
                            .isHomeNetworkSecurityCorrectForDevice(currentDevice.getName(),
                                    password)) {
                // complainAboutBadPassword also clears the transaction, so the SDK's current
                // device is null afterwards.
                complainAboutBadPassword(currentDevice);
                validatePassword = false;
            }

            if (validatePassword) {
                // A toast is the only progress feedback on this path. No progress fragment is
                // created, so Back stays enabled during the attempt.
                Toast.makeText(this,
                        getResources().getString(R.string.settings_device_picker_please_wait),
                        Toast.LENGTH_SHORT).show();
                if (currentDevice != null) {
                    currentDevice.connect(true, new IDeviceConnectionCompleteHandler() {
                        @Override
                        public void connectionSuccess() {
                            // On success, a supplied password is stored for this device, keyed by
                            // its name as SSID and its MAC as serial. Each level is null-checked,
                            // so missing settings or security simply skip storing.
                            if (password != null) {
                                ISettingsManager settings = currentDevice.getDeviceSettings();
                                if (settings != null) {
                                    SecurityModel sec = settings.getSecurity();
                                    if (sec != null) {
                                        String ssid = currentDevice.getName();
                                        String serial = currentDevice.getMAC();
                                        sec.setHomeNetworkSecurityForDevice(ssid, serial, password);
                                    }
                                }
                            }
                            // The browser launches whether or not a password was supplied.
                            launchDeviceBrowser();
                        }

                        @Override
                        public void connectionFailed() {
                            // A supplied password that failed gets the bad-password alert, which
                            // also clears the transaction; with no password, the transaction is
                            // cleared silently.
                            if (password != null) {
                                complainAboutBadPassword(currentDevice);
                            } else {
                                clearConnectionTransaction();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Alerts user that her entry was incorrect
     * 
     * @param device
     */
    public void complainAboutBadPassword(final Device device) {
        // An alert already showing under the same tag is removed in its own committed transaction,
        // then a fresh transaction is begun, so the new alert does not stack on the old one.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction xact = fm.beginTransaction();
        Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
        if (oldFrag != null) {
            xact.remove(oldFrag);
            xact.commit();
            xact = fm.beginTransaction();
        }

        // Clearing drops the recorded device and the SDK's current device, so the attempt is over
        // by the time the alert appears.
        clearConnectionTransaction();

        // The cached AP password is wiped even on the home-network path, so no rejected password
        // stays cached.
        device.saveCachedPasswordForAPMode(null);
        String message = getResources().getString(R.string.devicePicker_password_bad);
        // The {drive-name} placeholder in the resource string is replaced by the device name; for
        // a device named Kitchen, "...{drive-name}..." becomes "...Kitchen...".
        message = message.replace("{drive-name}", device.getName());
        ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(
                ConnectAlertDialogTypes.AlertWarn, message,
                new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback() {
                    @Override
                    public void onAlertDismissed() {
                        // Nothing to do at the moment
                    }
                });

        alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
        // Runs the show transaction at once, so a following findFragmentByTag already sees this
        // alert.
        fm.executePendingTransactions();
    }

    // Record of the current connection transaction so it can be recovered during
    // typical Android Activity life-cycle events.

    /**
     * Connection record bookkeeping
     * 
     * @param device being connected to
     */
    public void startConnectionTransaction(Device device) {
        // The device is recorded in the retained fragment as well as set on the SDK, so
        // recoverConnectionTransaction can put it back after the activity is recreated.
        mConnectionStateFragment.setDeviceBeingOperatedUpon(device);
        WearableSDK.getInstance().setCurrentDevice(device);
    }

    /**
     * Connection record bookkeeping
     */
    public void clearConnectionTransaction() {
        // Both copies are cleared: the recovery record and the SDK's current device.
        mConnectionStateFragment.setDeviceBeingOperatedUpon(null);
        WearableSDK.getInstance().setCurrentDevice(null);
    }

    /**
     * Connection record bookkeeping
     */
    public void endConnectionTransaction() {
        // Unlike clearConnectionTransaction, this keeps the SDK's current device and drops only
        // the recovery record. The next onResume therefore sets the current device to null.
        mConnectionStateFragment.setDeviceBeingOperatedUpon(null);
    }

    /**
     * Connection record bookkeeping
     */
    private void recoverConnectionTransaction() {
        // Runs on every onResume; with no record, it sets the SDK's current device to null.
        WearableSDK.getInstance().setCurrentDevice(
                mConnectionStateFragment.getDeviceBeingOperatedUpon());
    }

    /**
     * Launch the device browser screen (HOME)
     */
    protected abstract void launchDeviceBrowser();

    // progress bar
    private ConnectTransparentProgressDialogFragment mProgressFragment;
}
