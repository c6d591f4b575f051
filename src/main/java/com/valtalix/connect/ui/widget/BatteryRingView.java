package com.valtalix.connect.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.util.AttributeSet;
import android.view.View;

import com.valtalix.connect.R;

/**
 * Ring drawn as a layered background rather than in onDraw: outer ring, remaining arc, used arc,
 * then center disc on top.
 */
public class BatteryRingView 
    extends View 
{
    
    private static final float DEFAULT_PERCENTAGE = 0.5f;
    
    private static final int DEFAULT_USED_COLOR = Color.rgb(128,0,0);
    private static final int DEFAULT_REMAINING_COLOR = Color.WHITE;
    private static final int DEFAULT_CENTER_COLOR = Color.BLACK;
    private static final int DEFAULT_RING_SIZE = 10;
    
    private static final int DEFAULT_OUTER_RING_COLOR = Color.YELLOW;
    private static final int DEFAULT_OUTER_RING_SIZE = 0;

    private float percentage = DEFAULT_PERCENTAGE;
    private int usedColor = DEFAULT_USED_COLOR;
    private int remainingColor = DEFAULT_REMAINING_COLOR;
    private int centerColor = DEFAULT_CENTER_COLOR;
    private int ringSize = DEFAULT_RING_SIZE;
    
    private int outerRingColor = DEFAULT_OUTER_RING_COLOR;
    private int outerRingSize = DEFAULT_OUTER_RING_SIZE;

    private boolean wasCenterColorSet = false;
    private boolean wasRemainingColorSet = false;
    
    public BatteryRingView(Context context) {
        super(context);
        // In edit mode initialize is skipped, so the fields keep their defaults and onDraw never
        // sets a background.
        if (!isInEditMode()) {
            initialize(context, null);
        }
    }
    

    public BatteryRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            initialize(context, attrs);
        }
    }
    

    public BatteryRingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            initialize(context, attrs);
        }
    }
    
    
    private void initialize(Context context, AttributeSet attrs) {
        // The CLEAR transfer modes in generateBackgroundDrawable are drawn through this software
        // layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // The remaining color always comes from the resource and is marked as set. The CLEAR
        // branch for the remaining arc therefore runs only when the color is 0, such as a
        // transparent remainingColor attribute.
        this.remainingColor = getResources().getColor(R.color.wfd_menu_ring_empty);
        this.outerRingSize = DEFAULT_OUTER_RING_SIZE;
        this.wasRemainingColorSet = true;
        if (attrs != null) {
            int i = 0;
            // Only attributes present in the XML are visited; absent ones keep the values assigned
            // above.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RingView);
            for (i = 0 ; i < a.getIndexCount(); i++) {
                int attr = a.getIndex(i);
                switch (attr) {
                case R.styleable.RingView_outerRingColor:
                    setOuterRingColor(a.getColor(attr, DEFAULT_OUTER_RING_COLOR));
                    break;
                case R.styleable.RingView_outerRingSize:
                    // Dimensions are truncated to whole pixels by the int cast.
                    setOuterRingSize((int)a.getDimension(attr, DEFAULT_OUTER_RING_SIZE));
                    break;
                case R.styleable.RingView_percentage:
                    // Stored directly, bypassing setPercentage.
                    percentage = a.getFloat(attr, DEFAULT_PERCENTAGE);
                    break;
                case R.styleable.RingView_usedColor:
                    setUsedColor(a.getColor(attr, DEFAULT_USED_COLOR));
                    break;
                case R.styleable.RingView_remainingColor:
                    setRemainingColor(a.getColor(attr, DEFAULT_REMAINING_COLOR));
                    wasRemainingColorSet = true;
                    break;
                case R.styleable.RingView_centerColor:
                    setCenterColor(a.getColor(attr, DEFAULT_CENTER_COLOR));
                    wasCenterColorSet = true;
                    break;
                case R.styleable.RingView_ringSize:
                    setRingSize((int)a.getDimension(attr, DEFAULT_RING_SIZE));
                    break;
                default:
                    break;
                }
            }
            a.recycle();
        }
    }
    

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isInEditMode()) {
            // OnDraw does not render because the background of 
            // this View is not null. Instead we'll dynamically change the background
            setBackgroundDrawable(generateBackgroundDrawable());
        }
    }
    
    
    // Begin set and get methods */

    public float getPercentage() {
        return percentage;
    }


    public void setPercentage(float percentage) {
        this.percentage = percentage;
    }


    public int getUsedColor() {
        return usedColor;
    }


    public void setUsedColor(int usedColor) {
        this.usedColor = usedColor;
    }


    public int getRemainingColor() {
        return remainingColor;
    }


    public void setRemainingColor(int remainingColor) {
        this.remainingColor = remainingColor;
    }


    public int getCenterColor() {
        return centerColor;
    }


    public void setCenterColor(int centerColor) {
        this.centerColor = centerColor;
    }


    public int getRingSize() {
        return ringSize;
    }


    public void setRingSize(int ringSize) {
        this.ringSize = ringSize;
    }

    
    public int getOuterRingSize() {
        return outerRingSize;
    }


    public void setOuterRingSize(int outerRingSize) {
        this.outerRingSize = outerRingSize;
    }


    public int getOuterRingColor() {
        return outerRingColor;
    }


    public void setOuterRingColor(int outerRingColor) {
        this.outerRingColor = outerRingColor;
    }


    // End set and get methods */

    
    private Drawable generateBackgroundDrawable() {
        /** Example: percentage = 0.65
        Center       -----------------------------------------------------------
        Inner arc    \                                 360 * (1.00 - 0.65) = 126
        Outer arc         \                         360 *  0.65 = 234 but since it's used color it's 234 * -1 = -234
            Thus, if percentage = .65 then the inner arc should be 1 - .65 = 35% of 360 or 126 degrees. The outer arc is 65%*360 or 234 degrees but since it's the used color
            then the degrees need to be flipped
        */
        
        // Outer ring (draw first so everything else draws over it)
        ShapeDrawable outerRing = new ShapeDrawable (new ArcShape(0f, 360f));
        outerRing.getPaint().setColor(this.outerRingColor);
        outerRing.setPadding(this.outerRingSize, this.outerRingSize, this.outerRingSize, this.outerRingSize);
        
        // Outer (Percentage) arc
        ShapeDrawable usedArc = new ShapeDrawable(new ArcShape(-90, -360.0f * this.percentage));
        // Starts at -90 and sweeps a negative angle. With percentage 0
        // this sweep is 0 degrees and the remaining arc covers the full 360.
        usedArc.getPaint().setColor(this.usedColor);
        usedArc.setPadding(this.ringSize, this.ringSize, this.ringSize, this.ringSize);
        
        // Inner (Remaining) arc
        ShapeDrawable remainingArc = new ShapeDrawable(new ArcShape(-90, 360.0f * (1f - this.percentage)));
        // A color of 0 is fully transparent and is treated like an unset color, so the arc is
        // cleared instead.
        if (this.wasRemainingColorSet && this.remainingColor != 0) {
            remainingArc.getPaint().setColor(this.remainingColor);
        } else {
            // The color for the inner object is set to TRANSPARENT. 
            // Do this by adding a PortDuffXfer. Unlinke ADD and BLEND modes, 
            // CLEAR mode will not render anything if there's no shape to render upon.
            remainingArc.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }

        // Center cirle
        ShapeDrawable centerRing = new ShapeDrawable(new ArcShape(0, 360)); 
        Paint centerRingPaint = centerRing.getPaint();
        // ** Set the center ring paint xfermode to NULL! If this is not set then the background object
        // will erase anything in its path, including any previous pixel data (even data that was
        // drawn before this one).
        centerRingPaint.setXfermode(null);
        // Only the centerColor XML attribute sets this flag. Calling setCenterColor from code
        // alone leaves the center cleared.
        if (this.wasCenterColorSet) {
            centerRingPaint.setColor(this.centerColor);
        } else {
            // See "Inner (Remaining) arc" for explanation
            centerRingPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR)); 
        }
        centerRingPaint.set(centerRingPaint);
        
        // Later layers draw over earlier ones, so the center disc covers the middle of both arcs
        // and the used arc overlaps the remaining arc.
        Drawable[] layers = new Drawable[4];
        layers[0] = outerRing;
        layers[1] = remainingArc;
        layers[2] = usedArc;
        layers[3] = centerRing;
        
        LayerDrawable retval = new LayerDrawable(layers);
        return retval;
    }
}
