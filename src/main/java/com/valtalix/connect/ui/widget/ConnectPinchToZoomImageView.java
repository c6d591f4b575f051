/*
 * Keeps one Matrix as the whole image transform, plus a zoom factor measured against the fitted
 * size. fitImage rebuilds the matrix from scratch as a centred fit and resets the zoom to 1.
 * Pinches, double taps and drags then only post scales and translations onto that matrix, and each
 * change ends in keepImageInView, which shifts the image so that it is centred or leaves no gap.
 * Touch events go to a ScaleGestureDetector and then a GestureDetector. canScrollHorizontally
 * reports the image's edges, so a parent pager swipes only once the image is at its edge.
 */
package com.valtalix.connect.ui.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that shows its image fitted and centred, zoomed by pinching (up to setMaxZoom times
 * the fitted size) or by a double tap, and moved by dragging while zoomed. A single tap is a
 * click. Inside a ViewPager it gives horizontal drags to the pager unless the zoomed image can
 * still move that way.
 */
public class ConnectPinchToZoomImageView extends ImageView {
	private static final float DEFAULT_MAX_ZOOM = 3.0f;
	/**
	 * A double tap zooms to this, or to the maximum when that is lower.
	 */
	private static final float DOUBLE_TAP_ZOOM = 2.5f;

	/**
	 * The current image transform. fitImage builds it, zoomBy and moveBy edit it in place, and it
	 * is set on the view after every change.
	 */
	private Matrix mMatrix;
	private float mMaxZoom = DEFAULT_MAX_ZOOM;
	/**
	 * 1 is the fitted size.
	 */
	private float mZoom = 1.0f;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public ConnectPinchToZoomImageView(Context context) {
		super(context);
		initialize(context);
	}

	public ConnectPinchToZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public ConnectPinchToZoomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize(context);
	}

	private void initialize(Context context) {
		mMatrix = new Matrix();
		// The MATRIX scale type makes the view draw with the image matrix as given; other scale
		// types would override setImageMatrix.
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		mGestureDetector = new GestureDetector(context, new GestureListener());
		// At construction the view has no size yet, so this only resets the matrix. The real fit
		// comes in onSizeChanged.
		fitImage();
	}

	/**
	 * The largest zoom, as a multiple of the fitted size. A current zoom above it is brought down.
	 */
	public void setMaxZoom(float maxZoom) {
		// Values below 1 become 1, so the fitted size is always an allowed zoom.
		mMaxZoom = Math.max(1.0f, maxZoom);
		if (mZoom > mMaxZoom) {
			// Scales by max/zoom about the view centre. For example, zoom 3 with a new maximum of
			// 2 scales by 2/3 and ends at exactly 2.
			zoomBy(mMaxZoom / mZoom, getWidth() / 2f, getHeight() / 2f);
		}
	}

	/**
	 * Back to the fitted, centred image.
	 */
	public void resetImageToNormalSize() {
		fitImage();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// The ImageView constructor can set an image before this class has initialised.
		if (mMatrix != null) {
			fitImage();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new size makes the old fit wrong, so any zoom is dropped and the image is fitted
		// again.
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getDrawable() == null) {
			// Without an image, or while disabled, the base class handles the touch and nothing
			// zooms.
			return super.onTouchEvent(event);
		}
		if (event.getPointerCount() > 1) {
			// A second finger makes a pinch: the pager may not take the move as a swipe.
			disallowParentIntercept();
		}
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		// Always consumes the event, so both detectors see the whole gesture from its down event
		// on.
		return true;
	}

	/**
	 * Used by ViewPager: true while the zoomed image has more to show in that direction (negative:
	 * its left part, positive: its right part).
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {
		// At the fitted size the pager always gets the swipe.
		if (mZoom <= 1.0f) {
			return false;
		}
		RectF bounds = getImageBounds();
		if (bounds == null) {
			return false;
		}
		if (direction < 0) {
			// Half a pixel of tolerance: an edge that sits at the limit, give or take float
			// rounding, counts as reached.
			return bounds.left < -0.5f;
		}
		return bounds.right > getWidth() + 0.5f;
	}

	private void fitImage() {
		mZoom = 1.0f;
		mMatrix.reset();
		Drawable drawable = getDrawable();
		// Padding is subtracted, so the fit uses only the content area.
		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		// A drawable without an intrinsic size, or a view not yet measured, leaves the identity
		// matrix.
		if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
				&& viewWidth > 0 && viewHeight > 0) {
			RectF source = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			RectF target = new RectF(0, 0, viewWidth, viewHeight);
			// CENTER scales evenly so that the whole image fits, then centres it. For example, a
			// 2000×1000 image in a 1000×1000 area is scaled by 0.5 to 1000×500 and moved down 250.
			mMatrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER);
		}
		setImageMatrix(mMatrix);
	}

	/**
	 * Where the image is drawn, in view pixels; null without an image.
	 */
	private RectF getImageBounds() {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return null;
		}
		// Mapping the intrinsic rectangle through the current matrix gives the drawn position.
		RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		mMatrix.mapRect(bounds);
		return bounds;
	}

	/**
	 * Zooms by factor about (focusX, focusY), kept between the fitted size and the maximum.
	 */
	private void zoomBy(float factor, float focusX, float focusY) {
		// Clamps the resulting zoom, then recomputes the factor actually applied. For example,
		// zoom 2.8, maximum 3 and pinch factor 1.2 give 3.36, clamped to 3, so the matrix scales
		// by 3/2.8 ≈ 1.07.
		float zoom = Math.max(1.0f, Math.min(mZoom * factor, mMaxZoom));
		factor = zoom / mZoom;
		mZoom = zoom;
		mMatrix.postScale(factor, factor, focusX, focusY);
		// Scaling about a focus point can uncover an edge, so the position is corrected after
		// every zoom.
		keepImageInView();
	}

	private void moveBy(float dx, float dy) {
		mMatrix.postTranslate(dx, dy);
		keepImageInView();
	}

	/**
	 * A side smaller than the view is centred; a larger one may not leave a gap at either edge.
	 */
	private void keepImageInView() {
		RectF bounds = getImageBounds();
		if (bounds != null) {
			// The horizontal and vertical corrections are computed separately and applied as one
			// translation.
			mMatrix.postTranslate(correction(bounds.left, bounds.right, getPaddingLeft(), getWidth() - getPaddingRight()),
					correction(bounds.top, bounds.bottom, getPaddingTop(), getHeight() - getPaddingBottom()));
		}
		setImageMatrix(mMatrix);
	}

	private static float correction(float start, float end, float viewStart, float viewEnd) {
		float size = end - start;
		float viewSize = viewEnd - viewStart;
		if (size <= viewSize) {
			// Centres the image. For example, an image 500 wide starting at 100, in a view from 0
			// to 1000, needs 0 + 250 − 100 = 150.
			return viewStart + (viewSize - size) / 2 - start;
		}
		// Larger than the view: a gap at the start is closed first (start 20 with view start 0
		// gives −20), otherwise a gap at the end; with no gap there is no move.
		if (start > viewStart) {
			return viewStart - start;
		}
		if (end < viewEnd) {
			return viewEnd - end;
		}
		return 0;
	}

	private void disallowParentIntercept() {
		ViewParent parent = getParent();
		if (parent != null) {
			// Keeps the parent, such as a ViewPager, from taking the rest of this gesture.
			parent.requestDisallowInterceptTouchEvent(true);
		}
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// A pinch belongs to the image, not to the pager.
			disallowParentIntercept();
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
			return true;
		}
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Only a confirmed single tap counts as a click, not the first tap of a double tap, so
			// a double tap does not also click.
			return performClick();
		}

		/**
		 * Zooms in at the tapped point, or back to the fitted size when zoomed.
		 */
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (mZoom > 1.0f) {
				// Any zoom above 1 goes straight back to the fitted, centred image, not one step
				// out.
				fitImage();
			} else {
				// From zoom 1 the factor is the target zoom itself: a maximum of 2 gives 2, and
				// the default maximum of 3 gives 2.5.
				zoomBy(Math.min(DOUBLE_TAP_ZOOM, mMaxZoom), e.getX(), e.getY());
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Drags are ignored during a pinch and at the fitted size. GestureDetector gives
			// distances as previous minus current position, so they are negated to follow the
			// finger.
			if (mZoom > 1.0f && !mScaleDetector.isInProgress()) {
				moveBy(-distanceX, -distanceY);
			}
			return true;
		}
	}
}
