/*
 * Platform VideoView whose measuring ignores the clip's own size, so the view always fills the box
 * its layout offers.
 */
package com.valtalix.connect.video;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The platform's VideoView, used for the short looping clips of the backup screens. Unlike the
 * platform view it does not keep the clip's aspect ratio: the clip is stretched over the whole
 * space the layout gives it, the same box as the placeholder image it replaces once prepared.
 */
public class VideoView extends android.widget.VideoView {

	public VideoView(Context context) {
		super(context);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With a default of 0, getDefaultSize takes the spec's size for EXACTLY and AT_MOST and
		// gives 0 only for UNSPECIFIED, so the video never drives the layout.
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
				getDefaultSize(0, heightMeasureSpec));
	}
}
