/*
 * Preference row that shows a header text in the layout's R.id.header view, using the app's
 * regular typeface and the wfd_background color. The text comes from android:title in the XML
 * constructors or from setTitle. It is kept in mHeaderText so each onBindView can reapply it, and
 * the bound TextView is remembered so setTitle can update a row already on screen.
 */
package com.valtalix.connect.ui.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;

public class ConnectHeaderCenterPreference extends Preference {

    /**
     * Stays null with the context-only constructor until setTitle is called, in which case the
     * header keeps the layout's own text.
     */
    private CharSequence mHeaderText = null;
    private TextView mHeaderView = null;

    public ConnectHeaderCenterPreference(final Context context) {
        super(context);
    }

    public ConnectHeaderCenterPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // The android:title attribute is read as a resource id and resolved at once, so the text
        // is ready before the first bind.
        int titleResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "title", 0);
        mHeaderText = getContext().getResources().getString(titleResId);

    }

    public ConnectHeaderCenterPreference(final Context context, final AttributeSet attrs,
                                   final int defStyle) {
        super(context, attrs, defStyle);
        int titleResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "title", 0);
        mHeaderText = getContext().getResources().getString(titleResId);
    }

    @Override
    protected void onBindView(final View view) {
        super.onBindView(view);

        // Refreshed on every bind so setTitle always targets the latest view; it becomes null if
        // the layout has no header view.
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
        // Stored for later binds and, if a view is already bound, shown immediately.
        mHeaderText = text;
        if (mHeaderView != null) {
            mHeaderView.setText(text);
        }
    }
}
