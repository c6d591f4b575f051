package com.lorberia.sdk.data;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Fits bitmaps to thumbnail sizes.
 */
public final class ImageUtils {

	private ImageUtils() {
	}

	/**
	 * Like processImage, and recycles the source when a new bitmap is returned.
	 */
	public static Bitmap processAndRecycleImage(Bitmap source, ThumbnailScaleType scaleType, int width, int height) {
		Bitmap result = processImage(source, scaleType, width, height);
		if(source != null && result != source && !source.isRecycled())
			source.recycle();
		return result;
	}

	/**
	 * Returns the source fitted to width x height, leaving the source alone. TST_CenterCrop scales
	 * it to cover the size and crops the centre, giving exactly width x height; TST_Scale scales it
	 * to fit inside the size, keeping the aspect ratio. Returns the source itself when it already
	 * has the wanted size, or when the source or size is unusable.
	 */
	public static Bitmap processImage(Bitmap source, ThumbnailScaleType scaleType, int width, int height) {
		if(source == null || source.isRecycled() || width <= 0 || height <= 0)
			return source;

		int srcWidth = source.getWidth();
		int srcHeight = source.getHeight();
		if(srcWidth <= 0 || srcHeight <= 0)
			return source;

		if(scaleType == ThumbnailScaleType.TST_Scale) {
			float scale = Math.min((float) width / srcWidth, (float) height / srcHeight);
			int newWidth = Math.max(1, Math.round(srcWidth * scale));
			int newHeight = Math.max(1, Math.round(srcHeight * scale));
			if(newWidth == srcWidth && newHeight == srcHeight)
				return source;
			return Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
		}

		if(srcWidth == width && srcHeight == height)
			return source;

		// The part of the source with the target's aspect ratio, centred.
		float scale = Math.max((float) width / srcWidth, (float) height / srcHeight);
		int cropWidth = Math.min(srcWidth, Math.round(width / scale));
		int cropHeight = Math.min(srcHeight, Math.round(height / scale));
		int left = (srcWidth - cropWidth) / 2;
		int top = (srcHeight - cropHeight) / 2;

		Bitmap.Config config = source.getConfig();
		if(config == null || config == Bitmap.Config.HARDWARE)
			config = Bitmap.Config.ARGB_8888;
		Bitmap result = Bitmap.createBitmap(width, height, config);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(source,
				new Rect(left, top, left + cropWidth, top + cropHeight),
				new Rect(0, 0, width, height),
				new Paint(Paint.FILTER_BITMAP_FLAG));
		return result;
	}
}
