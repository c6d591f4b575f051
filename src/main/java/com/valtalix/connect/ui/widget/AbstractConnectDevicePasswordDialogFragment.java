/*
 * Shows a password prompt for joining a device or a home network and reports the outcome to the
 * hosting activity through ConnectDevicePasswordDialogFragmentCallbacks. The header comes from
 * mHomeNetwork when it is set, or else from the SDK's current device. onAttach takes the activity
 * as the listener and onDetach clears it under PASSWORD_CALLBACK_LOCK, so each notify helper
 * checks for null inside that same lock. Subclasses decide what a valid password looks like and
 * which connection mode is reported. The OK and Cancel handlers set wasDialogExplictlyDismissed
 * before dismissing, so onDismiss does not send a second, cancel, notification.
 */
package com.valtalix.connect.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.valtalix.connect.R;
import com.valtalix.connect.data.type.ConnectDeviceConnectionMode;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.lorberia.sdk.data.APModeDevice;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.HomeNetworkInfo;
import com.lorberia.sdk.data.HomeNetworkSignalStrength;
import com.lorberia.sdk.data.WiFiSecurityModel;
import com.lorberia.sdk.impl.WearableSDK;

public abstract class AbstractConnectDevicePasswordDialogFragment
    extends DialogFragment
{
    
    /**
     * Limit on OK presses, checked against mNumPasswordAttempts, after which an invalid password
     * ends the dialog; it applies only when no home network is set.
     */
    private static final int NUM_PASSWORD_ATTEMPTS = 3;
    
    public static final String FRAG_TAG = "fragment-" + AbstractConnectDevicePasswordDialogFragment.class.getSimpleName();

    /**
     * When non-null, the dialog describes this network; when null, it uses the SDK's current
     * device instead. It must be set before onCreateDialog runs, because that method reads it once
     * to fill the header.
     */
    protected HomeNetworkInfo mHomeNetwork = null;
    
    /**
     * Guards mPasswordCallback so that onDetach cannot clear it between a notify helper's null
     * check and its call.
     */
    private Object PASSWORD_CALLBACK_LOCK = new Object();
    private ConnectDevicePasswordDialogFragmentCallbacks mPasswordCallback = null;
    
    /**
     * Incremented on every OK press, valid or not, and only zeroed in the constructor.
     */
    private int mNumPasswordAttempts = 0;
    
    // Use this field to track if the fragment was dismissed explicitly or implicitly, so
    // we know if a dialog-cancel callback should be executed.
    private boolean wasDialogExplictlyDismissed = false; 

    private EditText mPassword = null;
    private TextView mErrorMessage = null;
    private Button mCancelButton = null;
    private Button mOkButton = null;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; the
     * attempt count starts at zero here.
     */
    public AbstractConnectDevicePasswordDialogFragment() {
        super();
        mNumPasswordAttempts = 0;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only an activity that implements the callbacks interface becomes the listener; otherwise
        // the null checks in the notify helpers drop every notification.
        if (activity instanceof ConnectDevicePasswordDialogFragmentCallbacks) {
            mPasswordCallback = (ConnectDevicePasswordDialogFragmentCallbacks) activity;
        }
    }

    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.wfd_ui_device_password_dialog, null);
        
        Dialog retval = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog);
        // The no-title feature is requested before setContentView, because Android rejects feature
        // requests made after content is added; the title text appears in the layout's own title
        // view instead.
        retval.requestWindowFeature(DialogFragment.STYLE_NO_TITLE);
        retval.setContentView(view);
        
        if (mHomeNetwork != null) {
            ((TextView)view.findViewById(R.id.devicePasswordDialog_title)).setTypeface(ConnectUIFactory.getRegularTypeface());
            ((TextView)view.findViewById(R.id.devicePasswordDialog_title)).setText(mHomeNetwork.getName());
            retval.setTitle(mHomeNetwork.getName());

            // The signal enum maps to labels as follows: High shows excellent, Medium shows good,
            // and any other known level shows fair. Unknown hides both the signal label and its
            // value.
            HomeNetworkSignalStrength level = mHomeNetwork.getSignalStrength();
            if (level == HomeNetworkSignalStrength.HNS_Unknown) {
                view.findViewById(R.id.devicePasswordDialog_signal_label).setVisibility(View.GONE);
                view.findViewById(R.id.devicePasswordDialog_signal_value).setVisibility(View.GONE);
            } else {
                if (level == HomeNetworkSignalStrength.HNS_High) {
                    ((TextView)view.findViewById(R.id.devicePasswordDialog_signal_value)).setText(getResources().getString(R.string.devicePicker_signal_excellent));
                } else if (level == HomeNetworkSignalStrength.HNS_Medium) {
                    ((TextView)view.findViewById(R.id.devicePasswordDialog_signal_value)).setText(getResources().getString(R.string.devicePicker_signal_good));
                } else {
                    ((TextView)view.findViewById(R.id.devicePasswordDialog_signal_value)).setText(getResources().getString(R.string.devicePicker_signal_fair));
                }
                ((TextView)view.findViewById(R.id.devicePasswordDialog_signal_value)).setTypeface(ConnectUIFactory.getBoldTypeface());
            }
            
            // Only WEP replaces the security text; other security models keep the layout's default
            // text.
            if (mHomeNetwork.getSecurity() == WiFiSecurityModel.WFS_WEP) {
                ((TextView)view.findViewById(R.id.devicePasswordDialog_security_type)).setText(R.string.devicePicker_security_wep);
            }
            
        } else {
            // With no home network, the header describes the SDK's current device; if there is
            // none, the layout's defaults stay in place.
            Device device = WearableSDK.getInstance().getCurrentDevice();
            if (device != null) {
                ((TextView)view.findViewById(R.id.devicePasswordDialog_title)).setTypeface(ConnectUIFactory.getRegularTypeface());
                ((TextView)view.findViewById(R.id.devicePasswordDialog_title)).setText(device.getName());
                retval.setTitle(device.getName());
                
                APModeDevice ap = device.getAPModeDevice();
                // Signal and security rows are shown only for an AP-mode device, and only when the
                // subclass is not connecting over the home network.
                if (ap != null && getConnectionMode() != ConnectDeviceConnectionMode.HOME_NETWORK) {
                    int level = ap.getLevel();
                    // Thresholds: above -60 shows excellent, above -70 good, above -85 fair,
                    // anything else poor. For example, -65 fails the first test and passes the
                    // second, so it shows good.
                    if (level > -60) {
                        ((TextView)view.findViewById(R.id.devicePasswordDialog_signal_value)).setText(getResources().getString(R.string.devicePicker_signal_excellent));
                    } else if (level > -70) {
                        ((TextView)view.findViewById(R.id.devicePasswordDialog_signal_value)).setText(getResources().getString(R.string.devicePicker_signal_good));
                    } else if (level > -85) {
                        ((TextView)view.findViewById(R.id.devicePasswordDialog_signal_value)).setText(getResources().getString(R.string.devicePicker_signal_fair));
                    } else {
                        ((TextView)view.findViewById(R.id.devicePasswordDialog_signal_value)).setText(getResources().getString(R.string.devicePicker_signal_poor));
                    }
                    ((TextView)view.findViewById(R.id.devicePasswordDialog_signal_value)).setTypeface(ConnectUIFactory.getBoldTypeface());
                } else {
                    ((TextView)view.findViewById(R.id.devicePasswordDialog_signal_label)).setVisibility(View.GONE);
                    ((TextView)view.findViewById(R.id.devicePasswordDialog_signal_value)).setVisibility(View.GONE);
                    
                    ((TextView)view.findViewById(R.id.devicePasswordDialog_security_label)).setVisibility(View.GONE);
                    ((TextView)view.findViewById(R.id.devicePasswordDialog_security_type)).setVisibility(View.GONE);
                }
            }
        }
        
        ((TextView)view.findViewById(R.id.devicePasswordDialog_password_label)).setTypeface(ConnectUIFactory.getRegularTypeface());
        ((TextView)view.findViewById(R.id.devicePasswordDialog_errorMessage)).setTypeface(ConnectUIFactory.getRegularTypeface());
        
        ((TextView)view.findViewById(R.id.devicePasswordDialog_signal_label)).setTypeface(ConnectUIFactory.getRegularTypeface());
        ((TextView)view.findViewById(R.id.devicePasswordDialog_signal_value)).setTypeface(ConnectUIFactory.getBoldTypeface());
        
        ((TextView)view.findViewById(R.id.devicePasswordDialog_security_label)).setTypeface(ConnectUIFactory.getRegularTypeface());
        ((TextView)view.findViewById(R.id.devicePasswordDialog_security_type)).setTypeface(ConnectUIFactory.getBoldTypeface());
        
        mPassword = ((EditText)view.findViewById(R.id.devicePasswordDialog_password));
        // The field starts masked; the checkbox handler below toggles between this exact input
        // type and the visible-password type.
        mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mPassword.setTypeface(ConnectUIFactory.getRegularTypeface());

        mErrorMessage = ((TextView)view.findViewById(R.id.devicePasswordDialog_errorMessage));

        ((CheckedTextView)view.findViewById(R.id.devicePasswordDialog_check)).setTypeface(ConnectUIFactory.getRegularTypeface());
        ((CheckedTextView)view.findViewById(R.id.devicePasswordDialog_check)).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckedTextView check = (CheckedTextView)view.findViewById(R.id.devicePasswordDialog_check);
                    EditText input = mPassword;
                    // The handler compares against the exact masked combination, so any other
                    // input type counts as visible and is switched back to masked.
                    if (input.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        // Puts the cursor back at the end of the text after the input type
                        // changes.
                        input.setSelection(input.getText().length());
                        
                        check.setChecked(true);
                        check.setSelected(true);
                    } else {
                        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        input.setSelection(input.getText().length());
                        
                        check.setChecked(false);
                        check.setSelected(false);
                    }
                }
            }
        );
        
        mCancelButton = ((Button)view.findViewById(R.id.devicePasswordDialog_cancelButton));
        mCancelButton.setTypeface(ConnectUIFactory.getRegularTypeface());
        mCancelButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set before dismiss() so the resulting onDismiss skips its own cancel
                    // notification, and the listener hears cancel once.
                    wasDialogExplictlyDismissed = true;
                    notifyOnPasswordDialogCancel();
                    dismiss();
                }
            }
        );
        
        mOkButton = ((Button)view.findViewById(R.id.devicePasswordDialog_okButton));
        mOkButton.setTypeface(ConnectUIFactory.getBoldTypeface());
        mOkButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String password = mPassword.getText().toString();
                    // Counts before the format check, so the press that succeeds is counted too.
                    mNumPasswordAttempts++;
                    // The format check belongs to the subclass; a valid password is reported with
                    // the subclass's connection mode and then closes the dialog.
                    if (isValidPasswordFormat(password)) {
                        // Notify the callback executor
                        wasDialogExplictlyDismissed = true;
                        notifyOnPasswordSubmit(getConnectionMode(), password);
                        dismiss();
                    } else {
                        // With no home network, the third invalid press (the count reaches 3)
                        // reports too many attempts and closes the dialog, while presses 1 and 2
                        // only reveal the error text. With a home network set, retries are
                        // unlimited.
                        if (mNumPasswordAttempts >= NUM_PASSWORD_ATTEMPTS &&
                            mHomeNetwork == null) {
                            wasDialogExplictlyDismissed = true;
                            notifyOnTooManyPasswordAttempts();
                            dismiss();
                            return;
                        }
                        // The error label is made visible here and is never hidden again while the
                        // dialog is open.
                        mErrorMessage.setVisibility(View.VISIBLE);
                    }
                }
            }
        );
        
        return retval;
    }

    
    @Override
    public void onDetach() {
        // Because clearing happens under the lock, a notify helper that already holds it finishes
        // its call first, and any later notification finds null and is dropped.
        synchronized (PASSWORD_CALLBACK_LOCK) {
            mPasswordCallback = null;
        }
        super.onDetach();
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        // A dismissal started by neither OK nor Cancel, such as the back key, is reported as a
        // cancel.
        if (!wasDialogExplictlyDismissed) {
            notifyOnPasswordDialogCancel();
        }
        super.onDismiss(dialog);
    }
    
    
    /*
     * Notified of the outcome of the password dialog.
     */
    public interface ConnectDevicePasswordDialogFragmentCallbacks {
        /**
         * Receives the subclass's connection mode and the raw typed text once the format check
         * passes.
         */
        public void onPasswordDialogSubmit(ConnectDeviceConnectionMode connectionMode, String password);
        /**
         * Called from Cancel, or from any dismissal that neither button started.
         */
        public void onPasswordDialogCancel();
        /**
         * Called when the attempt limit is reached while no home network is set.
         */
        public void onTooManyPasswordAttempts();
    }

    
    /**
     * Like the other two notify helpers, this holds the lock for the whole listener call, so
     * onDetach waits until the listener returns.
     */
    private void notifyOnPasswordSubmit(final ConnectDeviceConnectionMode connectionMode, final String password) {
        synchronized (PASSWORD_CALLBACK_LOCK) {
            if (mPasswordCallback != null) {
                mPasswordCallback.onPasswordDialogSubmit(connectionMode, password);
            }
        }
    }


    private void notifyOnPasswordDialogCancel() {
        synchronized (PASSWORD_CALLBACK_LOCK) {
            if (mPasswordCallback != null) {
                mPasswordCallback.onPasswordDialogCancel();
            }
        }
    }


    private void notifyOnTooManyPasswordAttempts() {
        synchronized (PASSWORD_CALLBACK_LOCK) {
            if (mPasswordCallback != null) {
                mPasswordCallback.onTooManyPasswordAttempts();
            }
        }
    }
    
    
    /**
     * Returning false counts toward the attempt limit and shows the error label.
     */
    protected abstract boolean isValidPasswordFormat(String password);
    
    
    /**
     * Read on submit, and also while building the dialog, where HOME_NETWORK hides the device's
     * signal and security rows.
     */
    protected abstract ConnectDeviceConnectionMode getConnectionMode();
}
