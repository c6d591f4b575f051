package com.valtalix.connect.video.thumbnails;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import com.lorberia.sdk.impl.Log;
import android.util.SparseIntArray;

import com.valtalix.connect.ui.devicebrowser.videos.ConnectVideoViewerActivity;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.ImageUtils;
import com.lorberia.sdk.data.ThumbnailScaleType;
import com.lorberia.sdk.data.VideoMetadataTag;
import com.lorberia.sdk.tasks.IDeviceThumbnailVideoOverride;

/**
 * Fills video metadata tags with a thumbnail frame. It does nothing while a video is playing or
 * after cancellation.
 */
public class ConnectThumbnailVideoOverride implements IDeviceThumbnailVideoOverride  {
	/**
	 * Shared by all instances. It is true only while a fetch is in progress and is cleared in the
	 * finally block.
	 */
	public static boolean isRunning = false;
	/**
	 * Volatile so a cancel from another thread is seen between frame attempts. Nothing here resets
	 * it, so every later fetch returns null.
	 */
	private volatile boolean isCancelled =  false; 

	/**
	 * The thumbpoint is in milliseconds. Returns null when no frame is found; otherwise the frame
	 * is center-cropped to exactly the requested size.
	 */
	private static Bitmap imageAtThumbPoint( ConnectFFMPEGMediaMetadataRetriever mff , long thumbpoint, int thumbnailWidth, int thumbnailHeight ) {
		//convert milliseconds to microseconds for use in getFrameAtTime
		Bitmap imageAtThumbPoint = mff.getFrameAtTime(thumbpoint * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
		//if the frame we pulled differs from the thumbnail size we want we need to resize it
		if (imageAtThumbPoint != null && (imageAtThumbPoint.getWidth() != thumbnailWidth || imageAtThumbPoint.getHeight() != thumbnailHeight)) {
			//perform a crop
			imageAtThumbPoint = ImageUtils.processAndRecycleImage(imageAtThumbPoint, ThumbnailScaleType.TST_CenterCrop, thumbnailWidth, thumbnailHeight);
		}
		
		return imageAtThumbPoint;
	}
	
	/**
	 * Rotation is in degrees from metadata. Null, empty, zero or unparsable values return the
	 * bitmap unchanged.
	 */
	private static Bitmap rotateImageIfNeeded( Bitmap bmp, String rotate) {
		if (rotate != null && !rotate.isEmpty()) {
			try {  
				//image is rotated in its metadata
				int iRotate = Integer.parseInt(rotate);
				
				if (iRotate != 0) {
					//render the image to the correct orientation
					Matrix m = new Matrix();
					//rotation is in degrees
					m.postRotate(iRotate);
				
					bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
				}
			} 
			catch(Exception e) {
				//leave it how it is
			} 		
		}
		
		return bmp;
	}
	
	@Override
	public void cancelVideoThumbnail() {
		isCancelled = true;
	}
	
	@Override
	public VideoMetadataTag fetchVideoThumbnailFor(String path,
			ThumbnailScaleType tst, int thumbnailWidth, int thumbnailHeight, FileEntry mediaFile) {
		// Returning here, before isRunning is set, keeps the flag false when no fetch happens.
		if (isCancelled || ConnectVideoViewerActivity.isPlayingVideo)
			return null;
		else
			isRunning = true;
				
		ConnectFFMPEGMediaMetadataRetriever metadataRetriever = null;

		VideoMetadataTag vmd = null;
		
		try {
			//get a retriever so we can pull the things we want.
			metadataRetriever = new ConnectFFMPEGMediaMetadataRetriever();
			metadataRetriever.setDataSource(path);
				
			String durVal = metadataRetriever.extractMetadata("duration");
			String bitrateVal = metadataRetriever.extractMetadata("bitrate");
			String rotate = metadataRetriever.extractMetadata("rotate");
			long bitrate = 0;
			long duration = 0;
	
			// A non-numeric value throws here; the catch below turns that into a null result.
			if (bitrateVal != null)
				bitrate = Long.parseLong(bitrateVal);
			
			if (durVal != null)
				duration = Long.parseLong(durVal);
				
			//if the file header gave no bit rate, estimate it from the file size and the duration
			if (duration != 0 && bitrate == 0)	{
				// Duration is in milliseconds, so scale by 1000 to get bits per second. For example,
				// 10,000,000 bytes over 20,000 ms gives 4,000,000.
				bitrate = mediaFile.getContentLength() * 8000L / duration;
			}
	
			//Tag this video file with the metadata we've found
			vmd = new VideoMetadataTag(mediaFile.getPath(), bitrate, duration);
			
			//get a bitmap as the image for this thumbnail
			//the idea is to get a bitmap which has more than 50 colors, which we do by calculating unique colors in the image.
			//We check at 10% and 50% of the movie and otherwise fall back to a frame near the start.
			//We check % of movie by dividing duration by a value.
			//If cancelled along the way, no tag is returned.
			if (!isCancelled) {
				// This is the 10% point; a 60,000 ms video is sampled at 6,000 ms.
				long thumbpoint = duration / 10;
				Bitmap imageAtThumbPoint = imageAtThumbPoint(metadataRetriever , thumbpoint, thumbnailWidth, thumbnailHeight );

				//no frame at all: keep the tag without an image
				if (imageAtThumbPoint != null) {
					// Frames with 50 or fewer distinct colors out of the 625 sampled pixels are
					// rejected.
					if (uniqueColorCount(imageAtThumbPoint) > 50) {
						if (imageAtThumbPoint != null) {
							//render the image to the correct orientation
							imageAtThumbPoint = rotateImageIfNeeded(imageAtThumbPoint,rotate);
							vmd.setImage(imageAtThumbPoint);
						}
					}
					else {
						if (imageAtThumbPoint != null)
							imageAtThumbPoint.recycle();
						
						//try at 50%
						if (!isCancelled) {
							thumbpoint = duration/2;
							imageAtThumbPoint = imageAtThumbPoint(metadataRetriever , thumbpoint, thumbnailWidth, thumbnailHeight );
							
							if (uniqueColorCount(imageAtThumbPoint) > 50) {
								if (imageAtThumbPoint != null) {
									//render the image to the correct orientation
									imageAtThumbPoint = rotateImageIfNeeded(imageAtThumbPoint,rotate);
									vmd.setImage(imageAtThumbPoint);
								}
							}
							else {
								if (imageAtThumbPoint != null)
									imageAtThumbPoint.recycle();
								
								//try at the 50 millisecond mark
								if (!isCancelled) {
									// This is the last fallback, so any frame is accepted without
									// a color check.
									imageAtThumbPoint = imageAtThumbPoint(metadataRetriever , 50L, thumbnailWidth, thumbnailHeight );
									if (imageAtThumbPoint != null) {
										//render the image to the correct orientation
										imageAtThumbPoint = rotateImageIfNeeded(imageAtThumbPoint,rotate);
										vmd.setImage(imageAtThumbPoint);
									}
								}
								else
									vmd = null;
							}
						}
						else
							vmd = null;
					}
				}
			}
			else
				vmd = null;
		}
		catch (Exception e) {
			// Errors as well as Exceptions are caught, so failures give a null tag instead of
			// propagating.
			vmd = null;
			Log.e("WearableSDK", "ConnectThumbnailVideoOverride::fetchVideoThumbnailFor() - Exception performing video thumbnail." + e);
		}
		catch (Error e) {
			vmd = null;
			Log.e("WearableSDK", "ConnectThumbnailVideoOverride::fetchVideoThumbnailFor() - Exception performing video thumbnail." + e);
		}
		finally {
			try {
				if (metadataRetriever != null)
					metadataRetriever.release();
				
				isRunning = false;
			}
			catch (Exception e) {
				vmd = null;
				Log.e("WearableSDK", "ConnectThumbnailVideoOverride::fetchVideoThumbnailFor() - Exception performing static load on video thumbnail." + e);
			}
			catch (Error e) {
				vmd = null;
				Log.e("WearableSDK", "ConnectThumbnailVideoOverride::fetchVideoThumbnailFor() - Exception performing static load on video thumbnail." + e);
			}
		}
		return vmd;
	}
	
	/**
	 * Counts distinct ARGB values after center-cropping to 25x25, giving at most 625. A null
	 * bitmap gives 0.
	 */
	private static int uniqueColorCount(Bitmap imageAtThumbPoint) {
		if (imageAtThumbPoint != null) {
			int edgeDim = 25; 
			//first we scale the bitmap down to 25 x 25 (625 pixels)
			imageAtThumbPoint = ImageUtils.processImage(imageAtThumbPoint, ThumbnailScaleType.TST_CenterCrop, edgeDim, edgeDim);
			
			//count all distinct pixel values
			
			SparseIntArray uniqueColors = new SparseIntArray();
			
			int[] pixels = new int[imageAtThumbPoint.getWidth() * imageAtThumbPoint.getHeight()];
			
			imageAtThumbPoint.getPixels(pixels, 0, imageAtThumbPoint.getWidth(), 0, 0, imageAtThumbPoint.getWidth(), imageAtThumbPoint.getHeight());

			for( int pixel: pixels) {
				int pixCount = uniqueColors.get(pixel, 0);
				
				++pixCount;
				
				uniqueColors.put(pixel, pixCount);
			}
			
			return uniqueColors.size();
		}
		
		return 0;
	}
}
