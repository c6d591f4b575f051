/*
 * Draws a circular gauge by rebuilding a four-layer background drawable on every draw. The layers
 * are an outer disc, the remaining and used arcs of the inner ring, and a centre disc that is
 * painted or cleared. Setters only store values and do not invalidate, so a change shows on the
 * next redraw. Layer padding nests, so each layer is inset by the padding of the layers below it,
 * which forms the ring widths.
 */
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

public class RingView extends View {

    /**
     * 0.5 applies only to a view that never gets a percentage attribute or setPercentage call.
     */
    private static final float DEFAULT_PERCENTAGE = 0.5f;

    private static final int DEFAULT_USED_COLOR = Color.rgb(128, 0, 0);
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

    /**
     * Without a centreColor attribute the centre is cleared to transparent instead of filled.
     */
    private boolean wasCenterColorSet = false;
    /**
     * initialize sets this to true, so the remaining arc is painted unless remainingColor is 0.
     */
    private boolean wasRemainingColorSet = false;

    public RingView(Context context) {
        super(context);
        // In the layout editor initialize is skipped and onDraw draws nothing, so resources and
        // attributes are not needed there.
        if (!isInEditMode()) {
            initialize(context, null);
        }
    }

    public RingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            initialize(context, attrs);
        }
    }

    public RingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            initialize(context, attrs);
        }
    }

    private void initialize(Context context, AttributeSet attrs) {
        // A software layer lets the CLEAR transfer modes below erase pixels inside this view's own
        // layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        remainingColor = getResources().getColor(R.color.wfd_menu_ring_empty);

        // Default outer ring width is 0, so the outer disc is fully covered by the layers above it
        // unless outerRingSize is set.
        outerRingSize = 0;
        wasRemainingColorSet = true;

        // Parse attributes from the XML layout for above view and set values to the top-level ones
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RingView);
            for (int i = 0; i < typedArray.getIndexCount(); i++) {
                int attr = typedArray.getIndex(i);

                switch (attr) {
                    case R.styleable.RingView_centerColor:
                        setCenterColor(typedArray.getColor(attr, DEFAULT_CENTER_COLOR));
                        wasCenterColorSet = true;
                        break;
                    case R.styleable.RingView_outerRingColor:
                        setOuterRingColor(typedArray.getColor(attr, DEFAULT_OUTER_RING_COLOR));
                        break;
                    case R.styleable.RingView_outerRingSize:
                        setOuterRingSize((int) typedArray.getDimension(attr, DEFAULT_OUTER_RING_SIZE));
                        break;
                    case R.styleable.RingView_percentage:
                        // Assigned directly, so the XML value is not clamped and the used colour
                        // is not picked from thresholds.
                        percentage = typedArray.getFloat(attr, DEFAULT_PERCENTAGE);
                        break;
                    case R.styleable.RingView_remainingColor:
                        setRemainingColor(typedArray.getColor(attr, DEFAULT_REMAINING_COLOR));
                        wasRemainingColorSet = true;
                        break;
                    case R.styleable.RingView_ringSize:
                        setRingSize((int) typedArray.getDimension(attr, DEFAULT_RING_SIZE));
                        break;
                    case R.styleable.RingView_usedColor:
                        setUsedColor(typedArray.getColor(attr, DEFAULT_USED_COLOR));
                        break;
                }
            }
            typedArray.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!isInEditMode()) {
            // Each draw allocates a fresh LayerDrawable from the current fields.
            setBackgroundDrawable(generateBackgroundDrawable());
        }
    }

    public float getPercentage() {
        return percentage;
    }

    public void setPercentage(float percentage) {
        // The stored value is clamped to 0..1, but the colour thresholds below test the raw
        // argument.
        if(percentage < 0) {
            this.percentage = 0;
        }
        else
        if(percentage > 1) {
            this.percentage = 1;
        }
        else {
            this.percentage = percentage;
        }
        // Thresholds: 0.9 picks high, 0.5 picks medium and 0.1 picks low. A negative value stores
        // 0 and picks low; 1.5 stores 1 and picks high.
        if(percentage >= .85) {
            setUsedColor(this.getResources().getColor(R.color.wfd_menu_ring_high));
        }
        else
        if(percentage >= .25) {
            setUsedColor(this.getResources().getColor(R.color.wfd_menu_ring_med));
        }
        else {
            setUsedColor(this.getResources().getColor(R.color.wfd_menu_ring_low));
        }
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

    private Drawable generateBackgroundDrawable() {
        /* These elements compose the complete background drawable, so
         * then selectively enable/disable parts of it based on properties
         * of the RingView
         */
        Drawable[] layers = new Drawable[4];

        /* The overall outer ring */
        ShapeDrawable outerRing;
        outerRing = new ShapeDrawable(new ArcShape(0f, 360f));
        outerRing.getPaint().setColor(outerRingColor);
        // This padding insets every later layer by outerRingSize, leaving a band of outerRingColor
        // around the edge.
        outerRing.setPadding(outerRingSize, outerRingSize, outerRingSize, outerRingSize);
        layers[0] = outerRing;

        /* The used percentage of the inner ring */
        ShapeDrawable usedArc;
        // Starts at the top (-90°) and sweeps counter-clockwise by percentage of the circle. At
        // 0.25 it covers 90°, from the top round to the left side.
        usedArc = new ShapeDrawable(new ArcShape(-90f, -360f * percentage));
        usedArc.getPaint().setColor(usedColor);
        // Padding on this layer insets only the centre layer, so the visible ring is ringSize
        // wide.
        usedArc.setPadding(ringSize, ringSize, ringSize, ringSize);
        layers[2] = usedArc;

        /* The unused percentage of the inner ring */
        ShapeDrawable remainingArc;
        // Sweeps clockwise from the top for the rest of the circle, so at 0.25 it covers 270° and
        // meets the used arc on the left. It has no padding, so it shares the used arc's bounds.
        remainingArc = new ShapeDrawable(new ArcShape(-90f, (1 - percentage) * 360f));
        if(wasRemainingColorSet && remainingColor != 0) {
            remainingArc.getPaint().setColor(remainingColor);
        }
        else {
            // With no usable colour, this arc erases what is beneath it instead of painting.
            remainingArc.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        layers[1] = remainingArc;

        /* Clear out the center */
        ShapeDrawable centerRing;
        centerRing = new ShapeDrawable(new ArcShape(0f, 360f));
        Paint centerRingPaint = centerRing.getPaint();
        // Resets the transfer mode so the fill-colour path starts from normal drawing.
        centerRingPaint.setXfermode(null);
        if(wasCenterColorSet) {
            centerRingPaint.setColor(centerColor);
        }
        else {
            // CLEAR erases the middle of everything drawn beneath it, turning the stacked discs
            // into a ring.
            centerRingPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        centerRingPaint.set(centerRingPaint);
        layers[3] = centerRing;

        LayerDrawable retval = new LayerDrawable(layers);
        return retval;
    }

}
