/*
 * A settings row that pairs an on/off checkbox with two password fields (entry and confirmation),
 * a name label and a footer. onBindView finds each view in the bound row, applies the shared
 * regular typeface and keeps the live views in fields. mSwitchEnabled holds the checked state
 * across rebinds. The checkbox listener, setSecurity and binding all write it and then call
 * updateViewForSwitch, which shows or hides both password fields and the footer together. On each
 * rebind, typed text and focus are copied from the previous views into the new ones, so a list
 * rebind does not drop input. getPassword and getPasswordConfirm read the current fields directly.
 */
package com.valtalix.connect.ui.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;

public class ConnectPasswordPreference extends Preference {

    /**
     * Last known text of the first password field. It is refreshed from the old view at rebind and
     * written into the new one.
     */
    private CharSequence mPasswordText = null;
    private CharSequence mPasswordConfirmText = null;
    /**
     * Name stored by setName so that a value set before the row is bound is applied in onBindView.
     */
    private CharSequence mNameText = null;
    private TextView mFooterView = null;
    private EditText mPasswordView = null;
    private EditText mPasswordConfirmView = null;
    private TextView mNameView = null;
    private CheckBox mSwitchView = null;
    /**
     * Checked state of the security checkbox, kept here because the checkbox view can be a new
     * object on every bind.
     */
    private boolean mSwitchEnabled = false;
    /**
     * Placeholder in the header's layout text that is swapped for the drive type string from
     * ConnectUIFactory. If the tag is absent, the header text is left as it is.
     */
    private static final String DEVICE_FORMAT_TAG = "{device-type}";

    public ConnectPasswordPreference(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public ConnectPasswordPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConnectPasswordPreference(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView titleView = (TextView) view.findViewById(R.id.settings_device_password_header);
        if(titleView != null) {
            titleView.setTypeface(ConnectUIFactory.getRegularTypeface());
            titleView.setText(titleView.getText().toString().replace(DEVICE_FORMAT_TAG, ConnectUIFactory.getDriveTypeString()));
        }
        mNameView = (TextView) view.findViewById(R.id.settings_device_password_name);
        
        if(mNameView != null) {
            mNameView.setTypeface(ConnectUIFactory.getRegularTypeface());
            if(mNameText != null) {
                mNameView.setText(mNameText);
            }
        }
        TextView securityView = (TextView) view.findViewById(R.id.settings_device_password_security);
        if(securityView != null) {
            securityView.setTypeface(ConnectUIFactory.getRegularTypeface());
        }
        mSwitchView = (CheckBox) view.findViewById(R.id.securitySwitch);
        if(mSwitchView != null) {
            // The saved state is restored before the new listener is attached, so this call does
            // not route through the listener set below.
            mSwitchView.setChecked(mSwitchEnabled);
            mSwitchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mSwitchEnabled = isChecked;
                    updateViewForSwitch();
                }});
            // Applies the visibility for the current state once, since the listener only runs on
            // later changes.
            updateViewForSwitch();
        }
        // Carry text and focus over from the previously bound views
        boolean focus = false;
        // This must run before mPasswordView is replaced by the new field below. Otherwise the
        // previous view's text and focus could no longer be read.
        if(mPasswordView != null) {
            mPasswordText = mPasswordView.getText();
            if(mPasswordView.hasFocus()) {
                focus = true;
            }
        }
        EditText passView = (EditText) view.findViewById(R.id.settings_device_password1);
        if(passView != null) {
            passView.setTypeface(ConnectUIFactory.getRegularTypeface());
            mPasswordView = passView;
            if(mPasswordText != null) {
                mPasswordView.setText(mPasswordText);
                // Places the cursor after the restored text. For example, restoring six characters
                // puts the cursor at index 6.
                mPasswordView.setSelection(mPasswordView.getText().length());
            }
            if(focus == true) {
                mPasswordView.requestFocus();
            }
        }
        // Reset so that focus held by the first field is not carried onto the confirm field.
        focus = false;
        if(mPasswordConfirmView != null) {
            mPasswordConfirmText = mPasswordConfirmView.getText();
            if(mPasswordConfirmView.hasFocus()) {
                focus = true;
            }
        }
        passView = (EditText) view.findViewById(R.id.settings_device_password2);
        if(passView != null) {
            passView.setTypeface(ConnectUIFactory.getRegularTypeface());
            mPasswordConfirmView = passView;
            if(mPasswordConfirmText != null) {
                mPasswordConfirmView.setText(mPasswordConfirmText);
                mPasswordConfirmView.setSelection(mPasswordConfirmView.getText().length());
            }
            if(focus == true) {
                mPasswordConfirmView.requestFocus();
            }
        }
        mFooterView = (TextView) view.findViewById(R.id.settings_device_password_footer);
        if(mFooterView != null) {
            mFooterView.setTypeface(ConnectUIFactory.getRegularTypeface());
        }
        view.setBackgroundColor(getContext().getResources().getColor(R.color.wfd_background));

        // When checked, all three views are made visible and the first password field takes focus,
        // both by request and as if touched. Because this runs after the carry-over above, the
        // first field ends up focused even if the confirm field had focus before.
        if(mSwitchView.isChecked() == true) {
            if(mPasswordView != null) {
                mPasswordView.setVisibility(View.VISIBLE);
                mPasswordView.requestFocus();
                mPasswordView.requestFocusFromTouch();
            }
            if(mPasswordConfirmView != null) {
                mPasswordConfirmView.setVisibility(View.VISIBLE);
            }
            if(mFooterView != null) {
                mFooterView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Brings the checkbox, both password fields and the footer in line with mSwitchEnabled. Each
     * view is null-checked, so calling this before the first bind only leaves the flag for
     * onBindView. INVISIBLE keeps the hidden views' space, so the row height does not change when
     * toggled.
     */
    private void updateViewForSwitch() {
        if(mSwitchEnabled == true) {
            if(mSwitchView != null) {
                // When reached from the checkbox listener, the value already matches, so this does
                // not trigger another change callback.
                mSwitchView.setChecked(true);
            }
            if(mPasswordView != null) {
                mPasswordView.setVisibility(View.VISIBLE);
            }
            if(mPasswordConfirmView != null) {
                mPasswordConfirmView.setVisibility(View.VISIBLE);
            }
            if(mFooterView != null) {
                mFooterView.setVisibility(View.VISIBLE);
            }
        } else {
            if(mSwitchView != null) {
                mSwitchView.setChecked(false);
            }
            if(mPasswordView != null) {
                mPasswordView.setVisibility(View.INVISIBLE);
            }
            if(mPasswordConfirmView != null) {
                mPasswordConfirmView.setVisibility(View.INVISIBLE);
            }
            if(mFooterView != null) {
                mFooterView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Returns the live text of the bound field, or null before any bind. Text held only in
     * mPasswordText is not consulted.
     */
    public CharSequence getPassword() {
        CharSequence retval = null;
        if(mPasswordView != null) {
            retval = mPasswordView.getText();
        }
        return retval;
    }

    public CharSequence getPasswordConfirm() {
        CharSequence retval = null;
        if(mPasswordConfirmView != null) {
            retval = mPasswordConfirmView.getText();
        }
        return retval;
    }

    public boolean getSecurity() {
        return mSwitchEnabled;
    }

    /**
     * Can be called before binding. The flag is then applied when onBindView restores the
     * checkbox.
     */
    public void setSecurity(boolean security) {
        mSwitchEnabled = security;
        updateViewForSwitch();
    }

    /**
     * Stored for later binds and also pushed to the name view if one is already bound.
     */
    public void setName(CharSequence text) {
        mNameText = text;
        if(mNameView != null) {
            mNameView.setText(text);
        }
    }
}
