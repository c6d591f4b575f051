/*
 * Preference row whose header TextView (R.id.header) gets the regular typeface, a text and the
 * wfd_background color. The text is taken from android:title in the XML constructors or from
 * setTitle. onBindView reapplies the stored text to each newly bound view and keeps a reference to
 * it, which lets setTitle change the header while it is shown.
 */
package com.valtalix.connect.ui.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;

public class ConnectHeaderPreference extends Preference {

    /**
     * Null after the context-only constructor; the layout's default header text is then left
     * unchanged.
     */
    private CharSequence mHeaderText = null;
    private TextView mHeaderView = null;

    public ConnectHeaderPreference(final Context context) {
        super(context);
    }

    public ConnectHeaderPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Resolves the title resource id to a string here rather than at bind time.
        int titleResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "title", 0);
        mHeaderText = getContext().getResources().getString(titleResId);

    }

    public ConnectHeaderPreference(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
        int titleResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "title", 0);
        mHeaderText = getContext().getResources().getString(titleResId);
    }

    @Override
    protected void onBindView(final View view) {
        super.onBindView(view);

        // Kept so setTitle can reach the view; set to null again when the bound layout lacks
        // R.id.header.
        mHeaderView = (TextView) view.findViewById(R.id.header);
        if (mHeaderView != null) {
            mHeaderView.setTypeface(ConnectUIFactory.getRegularTypeface());

            if (mHeaderText != null) {
                mHeaderView.setText(mHeaderText);
            }
        }

        view.setBackgroundColor(getContext().getResources().getColor(
                R.color.wfd_background));
    }

    @Override
    public void setTitle(final CharSequence text) {
        // Later binds pick up this text from the field; the bound view, if any, is updated now.
        mHeaderText = text;
        if (mHeaderView != null) {
            mHeaderView.setText(text);
        }
    }
}
