/*
 * Makes a tile flip about a horizontal axis, reusing everything else from Rotate3dAnimation: only
 * the camera axis differs. Each frame it also redraws the container, when one is given.
 */
package com.valtalix.connect.ui;

import android.graphics.Camera;
import android.view.ViewGroup;
import android.view.animation.Transformation;

/**
 * Flips a tile around a horizontal (X) axis in 3D, from fromDegrees to toDegrees, about the pivot
 * (centerX, centerY) in the tile's own pixels; a pivot on the top edge swings the tile down like a
 * flap. depthZ and reverse push the tile away from the viewer as in Rotate3dAnimation. While
 * turning, the tile's perspective can reach beyond its own bounds over its neighbours, so the
 * container holding the tiles is redrawn on every frame.
 */
public class RotateZ3dAnimation extends Rotate3dAnimation {
	private final ViewGroup mContainer;

	public RotateZ3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY,
			float depthZ, boolean reverse, ViewGroup container) {
		super(fromDegrees, toDegrees, centerX, centerY, depthZ, reverse);
		mContainer = container;
	}

	@Override
	protected void rotate(Camera camera, float degrees) {
		// Turning about X tips the tile toward or away from the viewer, top over bottom, instead
		// of turning it sideways as a Y rotation would.
		camera.rotateX(degrees);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		// A null container is accepted; then no extra redraw happens, and only the tile itself is
		// redrawn.
		if (mContainer != null) {
			mContainer.invalidate();
		}
	}
}
