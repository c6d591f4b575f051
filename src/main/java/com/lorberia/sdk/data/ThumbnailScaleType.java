/*
 * A plain two-value enum with no fields or methods.
 */
package com.lorberia.sdk.data;

/**
 * How a thumbnail is fitted to the requested size: cropped to fill it, or scaled to fit inside it.
 */
public enum ThumbnailScaleType {
	TST_CenterCrop,
	TST_Scale
}
