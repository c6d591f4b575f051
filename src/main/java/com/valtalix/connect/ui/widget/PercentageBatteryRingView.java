/*
 * Shows a battery ring with a status icon inside it. The ring fill comes from a percentage, and
 * the icon comes from a static battery state shared by all instances. setPercentage is the only
 * place the icon, blink animation and ring colour are refreshed. Changes to the NA flag or to the
 * shared state appear only on the next setPercentage call.
 */
package com.valtalix.connect.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valtalix.connect.R;
import com.lorberia.sdk.data.BatteryState;

public class PercentageBatteryRingView extends FrameLayout {

    private static final float DEFAULT_PERCENTAGE = 0;
    /**
     * Static and public, so one value drives every instance; it must be assigned before
     * setPercentage for the icon to match it.
     */
    public static BatteryState mBatteryState;
    private float mPercentage = 0;
    private BatteryRingView mRingView = null;
    private ImageView mBatteryStatusImageView = null;
    /**
     * Only stored by setNA; setPercentage reads it, so call setNA first.
     */
    private boolean mIsNA = false;
    private Animation mBlinkAnimation;


    public PercentageBatteryRingView(Context context) {
        super(context);
        //Animation setup
        mBlinkAnimation = AnimationUtils.loadAnimation(context, R.anim.blink);
        initialize(context, null);
    }

    public PercentageBatteryRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBlinkAnimation = AnimationUtils.loadAnimation(context, R.anim.blink);
        initialize(context, attrs);
    }

    public PercentageBatteryRingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mBlinkAnimation = AnimationUtils.loadAnimation(context, R.anim.blink);
        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attrs) {
        // Inflate the layout resource that defines children views
        inflate(context, R.layout.wfd_ui_widget_battery_percentage_ring_view, this);

        // Fetch references to children views
        mRingView = (BatteryRingView) findViewById(R.id.ui_widget_percentageRingView_ring);
        mBatteryStatusImageView = (ImageView)findViewById(R.id.ui_widget_percentageRingView_gaugeImage);

        // Parse attributes from the XML layout for above view and set values to the top-level ones
        if (attrs != null) {
            // Reads the PercentageRingView styleable, the same attribute set the text ring variant
            // uses.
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

        mBlinkAnimation = AnimationUtils.loadAnimation(context, R.anim.blink);

    }

    public float getPercentage() {
        return mPercentage;
    }

    public void setPercentage(float percentage) {
        mPercentage = percentage;
        mRingView.setPercentage(percentage);

        // In NA mode the icon and its animation are left untouched; only the ring turns the low
        // colour.
        if(mIsNA) {
            mRingView.setRemainingColor(this.getResources().getColor(R.color.wfd_menu_ring_low));
        }
        else {
            // Stops any earlier blink, so only a Critical state keeps blinking after this call.
            mBatteryStatusImageView.clearAnimation(); //Reset to blank animation
            // A null state, or one not listed below, keeps whatever image the view already had.
            if(mBatteryState == BatteryState.BS_Charged) {
                mBatteryStatusImageView.setImageResource(R.drawable.battery_full);
            } else if(mBatteryState == BatteryState.BS_Charging) {
                mBatteryStatusImageView.setImageResource(R.drawable.battery_charging);
            } else if(mBatteryState == BatteryState.BS_High){
                mBatteryStatusImageView.setImageResource(R.drawable.battery_full);
            }
            else if(mBatteryState == BatteryState.BS_Medium){
                mBatteryStatusImageView.setImageResource(R.drawable.battery_half);
            }
            else if(mBatteryState == BatteryState.BS_Low){
                mBatteryStatusImageView.setImageResource(R.drawable.battery_low);
            }
            else if(mBatteryState == BatteryState.BS_Critical){
                mBatteryStatusImageView.setImageResource(R.drawable.battery_low);
                if (mBlinkAnimation != null) {
                    mBatteryStatusImageView.startAnimation(mBlinkAnimation);
                }
            }

            mRingView.setRemainingColor(this.getResources().getColor(R.color.wfd_menu_ring_empty));
        }
    }

    public void setNA(boolean isNA) {
        mIsNA = isNA;
    }
}
