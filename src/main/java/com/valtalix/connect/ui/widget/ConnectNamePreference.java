/*
 * Preference row with an editable device name field (R.id.settings_device_name) and a header, both
 * in the regular typeface. Because a row may be bound to a fresh view, onBindView first copies the
 * text and focus from the previously bound EditText, then moves them onto the new one. getName
 * reads the live field, and setName stores text for later binds and writes it into the current
 * field.
 */
package com.valtalix.connect.ui.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;

public class ConnectNamePreference extends Preference {

    /**
     * Last known name, either given to setName or copied from the old field at rebind time.
     */
    private CharSequence mNameText = null;
    private EditText mNameTextView = null;

    public ConnectNamePreference(final Context context) {
        super(context);
    }

    public ConnectNamePreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ConnectNamePreference(final Context context, final AttributeSet attrs,
                                 final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onBindView(final View view) {
        super.onBindView(view);

        TextView titleView = (TextView) view.findViewById(R.id.settings_device_name_header);

        if (titleView != null) {
            titleView.setTypeface(ConnectUIFactory.getRegularTypeface());
        }

        // Carry the typed text and focus over from the previously bound view.
        boolean focus = false;
        // Must run before mNameTextView is replaced, or the old typed text and focus would be
        // lost.
        if (mNameTextView != null) {
            mNameText = mNameTextView.getText();
            focus = mNameTextView.hasFocus();
        }

        EditText inputView = (EditText) view.findViewById(R.id.settings_device_name);
        if (inputView != null) {
            inputView.setTypeface(ConnectUIFactory.getRegularTypeface());
            mNameTextView = inputView;

            if (mNameText != null) {
                inputView.setText(mNameText);
                // Places the cursor after the text, e.g. "Den" gives a selection at position 3.
                mNameTextView.setSelection(mNameTextView.getText().length());
            }

            if (focus) {
                mNameTextView.requestFocus();
            }
        }

        view.setBackgroundColor(getContext().getResources().getColor(
                R.color.wfd_background));
    }

    /**
     * Before the first bind this returns null, even if setName was called.
     */
    public CharSequence getName() {
        return mNameTextView != null ? mNameTextView.getText() : null;
    }

    /**
     * The text is kept even when no field is bound, so the next bind shows it.
     */
    public void setName(CharSequence text) {
        mNameText = text;
        if (mNameTextView != null) {
            mNameTextView.setText(text);
            mNameTextView.setSelection(mNameTextView.getText().length());
        }
    }
}
