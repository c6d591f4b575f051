/*
 * A settings row that styles the standard preference title and moves the summary into a custom
 * text view from the row layout. onBindView applies typeface, padding, color and size to the title
 * and binds the optional arrow image. It takes mRightSummaryView from R.id.rightSummary, or from
 * R.id.centerSummary when the former is missing. Summary text, light color, arrow visibility and
 * background color are kept in fields, so setters called before binding take effect at the next
 * bind, while setters called after binding also update the live views. setSummary leaves the
 * built-in summary empty whenever a custom summary view is bound.
 */
package com.valtalix.connect.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;

import java.util.Locale;

public class ConnectPreference extends Preference {
    
    private CharSequence mRightSummaryText = null;
    private TextView mRightSummaryView = null;
    /**
     * Whether the summary uses the lighter text color. It is reapplied on each bind.
     */
    private boolean mLightSummary = false;
    private ImageView mRightArrow = null;
    private boolean mHideArrow = false;
    /**
     * A value of -1 means no override. Passing opaque white, whose int value is -1, therefore also
     * selects the default background.
     */
    private int mBackgroundColor = -1;
 
    public ConnectPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public ConnectPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public ConnectPreference(Context context) {
        super(context);
    }
    
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView titleView = (TextView) view.findViewById(android.R.id.title);
        if(titleView != null) {
            titleView.setTypeface(ConnectUIFactory.getRegularTypeface());
            // Density comes from system resources. At density 2.0, 20 * 2 + 0.5 = 40.5 truncates
            // to 40 pixels, and the added 0.5 rounds to the nearest pixel.
            final float scale = Resources.getSystem().getDisplayMetrics().density;
            // 20dp converted to pixels
            int dpAsPixels = (int) (20 * scale + 0.5f);
            // Only left padding is set. Top, right and bottom padding are reset to zero.
            titleView.setPadding(dpAsPixels, 0, 0, 0);
            // A disabled row gets the light color and loses its arrow. hideArrow leaves mHideArrow
            // set, so the arrow stays hidden after re-enabling until showArrow is called.
            if(this.isEnabled()) {
                titleView.setTextColor(getContext().getResources().getColor(R.color.wfd_setting_text));
            } else {
                titleView.setTextColor(getContext().getResources().getColor(R.color.wfd_setting_light_text));
                hideArrow();
            }
            // COMPLEX_UNIT_PX is used because getDimension already returns pixels.
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getContext().getResources().getDimension(R.dimen.setting_text_size));
        }
        // The layout may have no arrow. updateArrow then does nothing, and the stored flag waits
        // for a later bind.
        mRightArrow = (ImageView) view.findViewById(R.id.rightArrow);
        updateArrow();
        TextView summaryView = (TextView) view.findViewById(R.id.rightSummary);
        if(summaryView != null) {
            summaryView.setTypeface(ConnectUIFactory.getRegularTypeface());
            mRightSummaryView = summaryView;
            // Japanese and Russian use the smaller text size
            if(Locale.getDefault().equals(Locale.JAPAN) || Locale.getDefault().getLanguage().equals("ru")) {
                mRightSummaryView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getContext().getResources().getDimension(R.dimen.setting_text_size_small));
            } else {
                mRightSummaryView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getContext().getResources().getDimension(R.dimen.setting_text_size));
            }
            // The built-in summary view is hidden only when custom text has been set, so a row
            // with no summary keeps the standard view.
            if(mRightSummaryText != null) {
                summaryView.setText(mRightSummaryText);
                TextView oldSummaryView = (TextView) view.findViewById(android.R.id.summary);
                oldSummaryView.setVisibility(View.GONE);
            }
        } else {
            TextView centerSummaryView = (TextView) view.findViewById(R.id.centerSummary);
            if(centerSummaryView != null) {
                centerSummaryView.setTypeface(ConnectUIFactory.getRegularTypeface());
                mRightSummaryView = centerSummaryView;
                if(mRightSummaryText != null) {
                    centerSummaryView.setText(mRightSummaryText);
                    TextView oldSummaryView = (TextView) view.findViewById(android.R.id.summary);
                    if(oldSummaryView != null) {
                        oldSummaryView.setVisibility(View.GONE);
                    }
                }   
            }
        }
        // The light color is reapplied because mRightSummaryView may be a newly bound view that
        // has lost the earlier color.
        if(mRightSummaryView != null && mLightSummary == true) {
            mRightSummaryView.setTextColor(getContext().getResources().getColor(R.color.wfd_setting_light_text));
        }
        // An explicitly set background color overrides the default one
        if(mBackgroundColor != -1) {
            view.setBackgroundColor(mBackgroundColor);
        } else {
            // Without an override, rows whose layout has a centered summary get wfd_background and
            // all other rows get wfd_setting_background.
            TextView centerSummaryView = (TextView) view.findViewById(R.id.centerSummary);
            if(centerSummaryView != null) {
                view.setBackgroundColor(getContext().getResources().getColor(R.color.wfd_background));    
            } else {
                view.setBackgroundColor(getContext().getResources().getColor(R.color.wfd_setting_background));
            }
        }
    }
    
    /**
     * Only stored. The color shows at the next bind.
     */
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }
    
    public void hideArrow() {
        mHideArrow = true;
        updateArrow();   
    }
    
    public void showArrow() {
        mHideArrow = false;
        updateArrow();   
    }
    
    private void updateArrow() {
        if(mRightArrow != null) {
            if(mHideArrow == true) {
                mRightArrow.setVisibility(View.GONE);
            } else {
                mRightArrow.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Delegates to setSummary so the text is stored and placed first, then records the color
     * choice and recolors any bound summary view.
     */
    public void setSummary(CharSequence summary, boolean light) {
        setSummary(summary);
        mLightSummary = light;
        if(mRightSummaryView != null) {
            if(light == true) {
                mRightSummaryView.setTextColor(getContext().getResources().getColor(R.color.wfd_setting_light_text));
            } else {
                mRightSummaryView.setTextColor(getContext().getResources().getColor(R.color.wfd_setting_text));
            }
        }
    }
    
    @Override
    public void setSummary(CharSequence summary) {
        mRightSummaryText = summary;
        if(mRightSummaryView != null) {
            super.setSummary("");
            mRightSummaryView.setText(summary);
        } else {
            super.setSummary(summary);
        }
    }
}
