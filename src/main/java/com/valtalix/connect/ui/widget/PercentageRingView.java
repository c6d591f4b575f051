/*
 * Wraps a RingView with a percentage label over it. setPercentage updates both the ring and the
 * text. The NA flag, which is only applied on the next setPercentage call, swaps the number for a
 * fixed string in a smaller text size and a low ring colour.
 */
package com.valtalix.connect.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;

public class PercentageRingView extends FrameLayout {

    private static final float DEFAULT_PERCENTAGE = 0;

    private float mPercentage = 0;
    private RingView mRingView = null;
    private TextView mPercentageTextView = null;
    /**
     * Read only by setPercentage; setNA alone changes nothing on screen.
     */
    private boolean mIsNA = false;

    public PercentageRingView(Context context) {
        super(context);
        initialize(context, null);
    }

    public PercentageRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public PercentageRingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attrs) {
        // Inflate the layout resource that defines children views
        inflate(context, R.layout.wfd_ui_widget_percentage_ring_view, this);

        // Fetch references to children views
        mRingView = (RingView) findViewById(R.id.ui_widget_percentageRingView_ring);
        mPercentageTextView = (TextView) findViewById(R.id.ui_widget_percentageRingView_percentageText);
        // Applies the shared regular typeface to the label.
        mPercentageTextView.setTypeface(ConnectUIFactory.getRegularTypeface());

        // Parse attributes from the XML layout for above view and set values to the top-level ones
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PercentageRingView);
            for (int i = 0; i < typedArray.getIndexCount(); i++) {
                int attr = typedArray.getIndex(i);

                switch (attr) {
                    case R.styleable.PercentageRingView_percentage:
                        setPercentage(typedArray.getFloat(attr, DEFAULT_PERCENTAGE));
                        break;
                }
            }
            typedArray.recycle();
        }
    }

    public float getPercentage() {
        return mPercentage;
    }

    public void setPercentage(float percentage) {
        mPercentage = percentage;
        // RingView clamps its own copy to 0..1, but mPercentage and the label keep the raw value.
        mRingView.setPercentage(percentage);

        if(mIsNA) {
            mPercentageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.menu_ring_text_small_size));
            mPercentageTextView.setText(getResources().getString(R.string.ui_widget_percentageRingView_percentNone));
            mRingView.setRemainingColor(this.getResources().getColor(R.color.wfd_menu_ring_low));
        }
        else {
            mPercentageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.menu_ring_percent_size));
            // The fraction is scaled and truncated, not rounded: 0.876 becomes 87 and then gets
            // the percent symbol; 1.2 would show 120.
            mPercentageTextView.setText(Integer.toString((int)(mPercentage * 100)) + getResources().getString(R.string.ui_widget_percentageRingView_percentSymbol));
            mRingView.setRemainingColor(this.getResources().getColor(R.color.wfd_menu_ring_empty));
        }
    }

    public void setNA(boolean isNA) {
        mIsNA = isNA;
    }
}
