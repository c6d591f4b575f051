/*
 * An Animation that builds a 3D matrix with a Camera on every frame. It turns the camera about the
 * axis given by rotate, while the depth moves toward or away from depthZ, then shifts the result
 * so the turn happens about the pivot. Subclasses can override rotate to turn about another axis.
 */
package com.valtalix.connect.ui;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view around its vertical (Y) axis in 3D, from fromDegrees to toDegrees, about the
 * pivot (centerX, centerY) given in the view's own pixels. The view is also pushed depthZ away
 * from the viewer: at the start when reverse is false (it comes forward while turning), at the
 * end when reverse is true (it goes back while turning).
 */
public class Rotate3dAnimation extends Animation {
	private final float mFromDegrees;
	private final float mToDegrees;
	private final float mCenterX;
	private final float mCenterY;
	private final float mDepthZ;
	private final boolean mReverse;
	/**
	 * Made in initialize, so each animated view gets its own camera.
	 */
	private Camera mCamera;

	public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY,
			float depthZ, boolean reverse) {
		mFromDegrees = fromDegrees;
		mToDegrees = toDegrees;
		mCenterX = centerX;
		mCenterY = centerY;
		mDepthZ = depthZ;
		mReverse = reverse;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		mCamera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Linear in the interpolated time. For example, from 0 to 90 at time 0.5 gives 45 degrees.
		float degrees = mFromDegrees + ((mToDegrees - mFromDegrees) * interpolatedTime);
		Matrix matrix = t.getMatrix();

		mCamera.save();
		// The depth shrinks to 0 while turning in, or grows to depthZ while turning out.
		if (mReverse) {
			// With depthZ 300 at time 0.25, this gives a depth of 75 here and 225 in the other
			// branch.
			mCamera.translate(0.0f, 0.0f, mDepthZ * interpolatedTime);
		} else {
			mCamera.translate(0.0f, 0.0f, mDepthZ * (1.0f - interpolatedTime));
		}
		rotate(mCamera, degrees);
		mCamera.getMatrix(matrix);
		// save and restore around the changes keep the camera at rest between frames, so the
		// translation and turn do not build up.
		mCamera.restore();

		// The camera turns about the origin, so the pivot is moved there and back.
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}

	/**
	 * Turns the camera about this animation's axis: the vertical (Y) one here.
	 */
	protected void rotate(Camera camera, float degrees) {
		camera.rotateY(degrees);
	}
}
