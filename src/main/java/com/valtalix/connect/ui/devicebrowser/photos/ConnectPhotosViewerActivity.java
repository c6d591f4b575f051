/*
 * Shows a swipeable pager of photos from a FileEntryCollection and lets the user send the current
 * photo to a discovered Fling player or Cast device. onCreate fills the shared collection from the
 * static photos field or the COLLECTION extra before the adapter is created, and starts Fling
 * discovery and Cast route discovery, which fill the static device list in CastHelper. Each page
 * change, and each onResume, calls prefetchNeededImages. It picks the entries near the current
 * page that lack a screen-sized thumbnail on a background thread, then starts a
 * DeviceThumbnailTask whose callback finds the page view by its position tag and fills it in.
 * onPause, onBackPressed, onDestroy and starting the slideshow each cancel the running task, and
 * onDestroy also stops discovery.
 */
package com.valtalix.connect.ui.devicebrowser.photos;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.media.MediaRouter;
import android.util.DisplayMetrics;
import com.lorberia.sdk.impl.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazon.whisperplay.fling.media.controller.DiscoveryController;
import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.localytics.android.Localytics;
import com.valtalix.connect.R;
import com.valtalix.connect.cast.CastHelper;
import com.valtalix.connect.cast.CastHomeActivity;
import com.valtalix.connect.localytics.LocalyticsConstants;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.devicebrowser.AbstractConnectItemActivity;
import com.valtalix.connect.ui.devicebrowser.files.FileEntryCollection;
import com.valtalix.connect.ui.devicebrowser.photos.slideshow.ConnectPhotoSlideShowActivity;
import com.valtalix.connect.ui.widget.AmazonPromoDialogFragment;
import com.valtalix.connect.ui.widget.AmazonTVDialogFragment;
import com.valtalix.connect.ui.widget.ConnectBadFoldernameDialogFragment;
import com.valtalix.connect.ui.widget.ConnectPinchToZoomImageView;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.ThumbnailScaleType;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.tasks.DeviceThumbnailTask;
import com.lorberia.sdk.tasks.IThumbnailHandler;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Subclass of AbstractConnectItemActivity whose overrides supply the photo-specific string
 * resources and the current item index used by the base class's share, download, delete and rename
 * flows.
 */
public class ConnectPhotosViewerActivity extends AbstractConnectItemActivity {

	/**
	 * Extra key under which a caller can pass the collection as a Parcelable; when present it
	 * replaces whatever is in the static photos field.
	 */
	public static final String COLLECTION = "com.valtalix.connect.COLLECTION";

	/**
	 * Static handoff of the collection from the launching screen; onCreate copies it into the
	 * inherited collection field.
	 */
	public static FileEntryCollection photos = null;

	private FrameLayout mRootLayout = null;
	private ViewPager mPhotosViewPager = null;
	private PhotosViewerViewPagerAdapter mPhotosViewPagerAdapter = null;
	/**
	 * Records whether music controls were visible when full screen was entered, so leaving full
	 * screen shows them again only in that case.
	 */
	private boolean restoreMusicControls = false;
	private Button mActionBarButton = null;
	/**
	 * Toggled by the photo click handler only on KitKat and later; older releases enter a
	 * system-UI full screen and never toggle back here.
	 */
	private boolean mFullScreen = false;
	private DeviceThumbnailTask mThumbnailTask;
	private int mWidth;
	private int mHeight;
	/**
	 * Set by itemsThatNeedImages and read on the UI thread when the task is built and when a
	 * thumbnail arrives; true means the current photo has no thumbnail at all yet, so a 192x192
	 * centre-crop pass runs first.
	 */
	private boolean doSmallThumbs = false;
	/**
	 * Position the last prefetch was started for; -1 means none, which forces the next
	 * prefetchNeededImages call to run.
	 */
	private int mLastRootPos = -1;
	private Button mDevicesButton = null;
	private DiscoveryController mDiscoveryController = null;
	private String TAG = ConnectPhotosViewerActivity.class.getSimpleName();
	
	/**
	 * Kept so mCastConsumer.onApplicationConnected can load the same media once a Cast connection
	 * completes.
	 */
	private MediaInfo mSelectedMedia;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wfd_photos_viewer_activity);
		
		// Cast button, shown by setCastButton only while CastHelper.mDeviceList has entries.
		mDevicesButton = (Button) findViewById(R.id.devices_available);
		
		mDevicesButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				castPicture();
			}
		});

		DisplayMetrics outMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		mWidth  = outMetrics.widthPixels;
		// Target size for full thumbnails is the screen width by a 16:9 height; for a
		// 1080-pixel-wide screen, 1080 * 9 / 16 gives 607 after integer division.
		mHeight = (mWidth * 9) / 16;

		// The custom action bar view carries the back button, which also shows the current file
		// name as its text.
		ViewGroup group = (ViewGroup) getLayoutInflater().inflate(R.layout.wfd_actionbar_left_right_title_custom_view, null);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(group);
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.wfd_actionbar_background)));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			actionBar.setElevation(0);
		}

		mActionBarButton = (Button) group.findViewById(R.id.btn_action_bar_back);
		mActionBarButton.setTypeface(ConnectUIFactory.getRegularTypeface());
		mActionBarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mActionBarButton.setBackground(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

		TextView txt = (TextView) group.findViewById(R.id.txt_action_bar_right_title);
		txt.setTypeface(ConnectUIFactory.getRegularTypeface());
		txt.setText(R.string.emptyContentDescription);

		// args is only read when photos is non-null, so a caller that supplies a collection must
		// also supply the INDEX extra in the intent's extras.
		Bundle args = getIntent().getExtras();
		if (getIntent().hasExtra(COLLECTION)) {
			photos = getIntent().getParcelableExtra(COLLECTION);
		}
		
		int index = 0;
		// The collection arrives through the static field set by the caller, or the COLLECTION extra above. When it is null, the
		// pager opens at index 0 and the title stays empty.
		if (photos != null) {
			collection = photos;
			index = args.getInt("om.sandisk.connect.ui.devicebrowser.photos.INDEX");
			// The index must lie within the collection's file list, or get throws.
			FileEntry file = collection.getFiles().get(index);
			mActionBarButton.setText(file.getDisplayName() + file.getExtension());
		}

		mRootLayout = (FrameLayout) findViewById(R.id.root_photos_layout);

		// setCurrentItem runs before the page-change listener is attached, so the starting page
		// does not trigger onPageSelected; its prefetch comes from onResume instead.
		mPhotosViewPager = (ViewPager) findViewById(R.id.photosViewer_viewPager);
		mPhotosViewPagerAdapter = new PhotosViewerViewPagerAdapter(this);
		mPhotosViewPager.setAdapter(mPhotosViewPagerAdapter);
		mPhotosViewPager.setCurrentItem(index);
		// Three pages on each side of the current one stay alive, so a thumbnail arriving for a
		// nearby entry can still find its view by tag.
		mPhotosViewPager.setOffscreenPageLimit(3);
		mPhotosViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				FileEntry  file = 	collection.getFiles().get(position);
				mActionBarButton.setText(file.getDisplayName() + file.getExtension());
				prefetchNeededImages(position);
				
				CastHelper.mFileEntry = file;
				fling(CastHelper.mCurrentDevice, file.getFullUrl(false, true), file.getDisplayName() + file.getExtension());
				
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		
        // The promo dialog appears on each launch until its dismiss callback records it as shown.
        if (!ConnectUIFactory.isAmazonPhotoPromoShown()) {
        	AmazonPromoDialogFragment alert = AmazonPromoDialogFragment.newInstance(new AmazonPromoDialogFragment.AmazonPromoDialogFragmentCallback () {

				@Override
				public void onDismiss() {
					ConnectUIFactory.setAmazonPhotoPromoShown();
				}
        		
        	});
        	alert.show(getFragmentManager().beginTransaction(),
        			ConnectBadFoldernameDialogFragment.FRAG_TAG);
        }
        
    	// Counts a viewer launch and starts the summary timer that onStop stops.
    	LocalyticsConstants.PHOTOS_SUMMARY_VALUE.NO_OF_PHOTOS_VIEWED_RAW ++;
    	LocalyticsConstants.PHOTOS_SUMMARY_VALUE.startTimer();
    	
    	// The controller is also kept in mDiscoveryController so onDestroy can stop it; mDiscovery
    	// receives found and lost players.
    	CastHelper.mController = new DiscoveryController(this);
    	mDiscoveryController = CastHelper.mController;
    	CastHelper.mController.start("amzn.thin.pl", mDiscovery);
		// Cast manager and media router are stored in CastHelper statics so other screens use the
		// same instances; mCastCallback is removed in onDestroy.
		CastHelper.mCastManager = VideoCastManager.initialize(this, "CC1AD845", CastHelper.class, null);
    	CastHelper.mCastManager.enableFeatures(31);
    	CastHelper.mMediaRouter = MediaRouter.getInstance(this);
    	CastHelper.mMediaRouter.addCallback(CastHelper.mCastManager.getMediaRouteSelector(), mCastCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
    	
    	// The picker adapter receives a copy of the device list as it stands now, so later
    	// discoveries do not appear in it.
    	CastHelper.mPickerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, new ArrayList(CastHelper.mDeviceList));
	}

	/**
	 * Returns the entries that still need a full-size thumbnail, starting with the current page
	 * and widening outward one step at a time. If the current photo has neither a full nor a
	 * 192x192 thumbnail, only it is returned and doSmallThumbs is set. mLastRootPos must be a
	 * valid index into the collection.
	 */
	private ArrayList<FileEntry> itemsThatNeedImages() {
		// found counts positions already examined, starting with the current one, so the walk
		// stops once every item of a short collection has been seen.
		int found = 1;
		int offset = 1;
		ArrayList<FileEntry> results = new ArrayList<FileEntry>();
		List<FileEntry> currentItems = new ArrayList<FileEntry>();
		if (collection != null) {
			currentItems.addAll(collection.getFiles());
			// The current photo is tested first so it is fetched before any neighbour.
			FileEntry current = currentItems.get(mLastRootPos);
			if (!current.hasThumbnail(mWidth, mHeight)) {
				results.add(current);
				// Returning early with doSmallThumbs set makes the task fetch a small centre-crop
				// preview of just this photo; the thumbnail callback then restarts the prefetch
				// for full sizes.
				if (!current.hasThumbnail(192, 192)) {
					doSmallThumbs = true;
					return(results);
				}
			}
			doSmallThumbs = false;
			// Each step checks one position to the right, then one to the left, for at most 10
			// steps. With 5 photos and the current one at 0, steps 1 to 4 visit positions 1 to 4,
			// found reaches 5 and step 5 breaks out.
			do {
				if (found == currentItems.size()) {
					break;
				}
				// Positions outside the list are skipped without counting, so found only counts
				// real items.
				int right = mLastRootPos + offset;
				int left = mLastRootPos - offset;
				if (right < currentItems.size()) {
					FileEntry rightItem = currentItems.get(right);
					if (!rightItem.hasThumbnail(mWidth, mHeight)) {
						results.add(rightItem);
					}
					found++;
				}
				if (left >= 0) {
					FileEntry leftItem = currentItems.get(left);
					if (!leftItem.hasThumbnail(mWidth, mHeight)) {
						results.add(leftItem);
					}
					found++;
				}
				offset++;      			

			} while (offset <= 10);
		}
		return(results);
	}

	private void prefetchNeededImages (final int rootPos) {
		// Run this as an async. task.
		if (mLastRootPos != rootPos) {
			// Runs only when the position changed, so repeated calls for the same page do not
			// restart the fetch. Any task for the old position is cancelled first.
			mLastRootPos = rootPos;
			if (mThumbnailTask != null) {
				mThumbnailTask.cancel(true);
				mThumbnailTask = null;
			}

			// The candidate list is built off the UI thread; the task itself is created and
			// started back on the UI thread.
			Thread prefetchThread = new Thread(new Runnable() {
				@Override
				public void run() {
					final ArrayList<FileEntry> itemsToFetch = itemsThatNeedImages();
					runOnUiThread(new Runnable() {
						@Override
						public  void run() {
							// The handler receives each fetched entry and draws it into its page
							// if that page's view still exists.
							mThumbnailTask = new DeviceThumbnailTask(new IThumbnailHandler() {
								@Override
								public Bitmap getDefaultMusicImage() {
									return(null);
								}

								@Override
								public void thumbnailLoaded(final FileEntry entry) {
									// Pages are tagged with their position as an Integer, so the
									// entry's index in the collection finds its view with
									// findViewWithTag.
									int index = collection.getFiles().indexOf(entry);
									final ConnectPinchToZoomImageView imageView = (ConnectPinchToZoomImageView)mPhotosViewPager.findViewWithTag(index);
									if (imageView != null) {
										// The loading bar lives in the same frame as the image
										// view, so it is found through the view's parent.
										final android.widget.FrameLayout parent = (FrameLayout) imageView.getParent();
										final android.widget.ProgressBar mainPhotoLoadingBar = (ProgressBar)parent.findViewById(R.id.mainPhotoLoadingBar);
										Log.e("SDIN","parent = " + parent);
										if (imageView != null) {
											runOnUiThread(new Runnable() {

												@Override
												public void run() {
													mainPhotoLoadingBar.setVisibility(View.GONE);

													// Local files are decoded straight from disk at
													// reduced size; other entries use the thumbnail the
													// task just stored, falling back to the 192x192 crop
													// below.
													Bitmap image = null;
													if (entry.isLocal()) {
														image = decodeFile(entry.getFullUrl(false, false));
													}
													else {
														image = entry.getThumbnail(mWidth, mHeight, ThumbnailScaleType.TST_Scale);
													}
													Log.e("SDIN","image mWidth, mHeight = " + mWidth + " x " + mHeight);
													if (image != null) {
														
														imageView.setMaxZoom(6.f);
														imageView.setEnabled(true);
														imageView.setAnimation(null);

														imageView.clearColorFilter();
														// MATRIX scale type hands positioning to the
														// pinch-to-zoom view.
														imageView.setScaleType(ImageView.ScaleType.MATRIX);
														imageView.setImageBitmap(image);
													}
													else {
														image = entry.getThumbnail(192, 192, ThumbnailScaleType.TST_CenterCrop);
														Log.e("SDIN","image 192, 192 = " + image);
														if (image != null) {
															
															imageView.setMaxZoom(6.f);
															imageView.setEnabled(true);
															imageView.setAnimation(null);
															
															imageView.clearColorFilter();
															imageView.setScaleType(ImageView.ScaleType.MATRIX);
															imageView.setImageBitmap(image);
														}
													}
												}
											});	
										}
										
										
										// check if we need to do this again.
										if (doSmallThumbs) {
											// Clearing mLastRootPos makes the next call pass its
											// position check, so a second pass fetches full-size
											// thumbnails for the same page and its neighbours.
											// This second pass is started only when the page view
											// was found.
											mLastRootPos = -1;
											// launch this again
											runOnUiThread(new Runnable() {

												@Override
												public void run() {
													prefetchNeededImages(rootPos);
												}

											});
										}
									}
								}

								@Override
								public void thumbnailTaskCancelComplete() {
								}
							}, (doSmallThumbs ? ThumbnailScaleType.TST_CenterCrop : ThumbnailScaleType.TST_Scale), 
							false, (doSmallThumbs ? 192 : mWidth), (doSmallThumbs ? 192 : mHeight));
							// Task size and scale type follow doSmallThumbs, which the background
							// thread has already set by the time this runs: 192x192 centre crop
							// for the preview pass, otherwise mWidth by mHeight scaled.
							mThumbnailTask.setEntries(itemsToFetch);
							// isLocal comes from the base class; local browsing passes a null
							// device, otherwise the SDK's current device is used.
							if (isLocal()) {
								mThumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Device) null);
							} else {
								mThumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, WearableSDK.getInstance().getCurrentDevice());
							}
						}	

					});	

				}});
			prefetchThread.start();
		}
	}

	/**
	 * Decodes a local image file at a power-of-two reduction so that its larger side is close to,
	 * but not below, the screen width.
	 */
	private Bitmap decodeFile(String path){//you can provide file path here
		Bitmap b = null;
		int IMAGE_MAX_SIZE = mWidth;
		int scale = 1;
		final BitmapFactory.Options o = new BitmapFactory.Options();
		// First pass reads only the image bounds, without allocating pixels.
		o.inJustDecodeBounds = true;

		try {
			FileInputStream fis = new FileInputStream(path);
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}


		// The exponent is the number of halvings needed to bring the larger side down to the
		// limit, rounded up. For a 4000x3000 image on a 1080-pixel-wide screen,
		// log(1080/4000)/log(0.5) is about 1.89, ceil gives 2 and scale is 4, decoding about
		// 1000x750.
		if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
			scale = (int)Math.pow(2, (int) Math.ceil(Math.log(IMAGE_MAX_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
		}

		//Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		// inSampleSize 4 keeps every fourth pixel in each direction; a file that could not be
		// opened leaves the bounds at zero, so scale stays 1.
		o2.inSampleSize = scale;

		try {
			// A missing file throws FileNotFoundException here, which the IOException handler
			// catches, so null is returned and callers fall back to the small thumbnail.
			FileInputStream fis = new FileInputStream(path);
			b = BitmapFactory.decodeStream(fis, null, o2);
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return b;
	}

	@Override
	public void onStart() {
		super.onStart();
		LocalyticsConstants.engage(this, "photo_browser_opened");
	}

	@Override
	protected void onStop() {
		super.onStop();
		LocalyticsConstants.engage(this, "photo_browser_closed");
		// Stops the viewing timer that onCreate started.
		LocalyticsConstants.PHOTOS_SUMMARY_VALUE.stopTimer();
	}
	
	@Override
	protected void onResume() {
		// onPause cancelled the thumbnail task, so mLastRootPos is reset and a prefetch always
		// starts for the current page.
		mLastRootPos = -1;
		prefetchNeededImages(mPhotosViewPager.getCurrentItem());
		super.onResume();
		setCastButton();
		// Below KitKat music controls are always hidden here, matching the photo click handler,
		// which also hides them on those releases.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			musicHandler.hideMusicControls();
		}
		
		if (LocalyticsConstants.isDataSharingOn) {
			Localytics.openSession();
			Localytics.tagScreen("Photo Viewer");
			Localytics.upload();
		}
	}
	
	/**
	 * The thumbnail task is cancelled here so no callbacks update pages while paused; onResume
	 * starts a fresh one.
	 */
	@Override
	protected void onPause() {
		if (mThumbnailTask != null) {
			mThumbnailTask.cancel(true);
			mThumbnailTask = null;
		}
		super.onPause();
	} 

	@Override
	protected void onDestroy() {
		if (mThumbnailTask != null) {
			mThumbnailTask.cancel(true);
			mThumbnailTask = null;
		}
		// Stops the discovery started in onCreate and drops this screen's media-router callback.
		if (mDiscoveryController != null) {
			mDiscoveryController.stop();
			mDiscoveryController = null;
		}
		if (CastHelper.mMediaRouter != null) {
			CastHelper.mMediaRouter.removeCallback(mCastCallback);
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Cancels any thumbnail fetch before leaving so its callbacks do not run against a closing
		// screen.
		if (mThumbnailTask != null) {
			mThumbnailTask.cancel(true);
			mThumbnailTask = null;
		}
		super.onBackPressed();
	}

	@Override
	protected void actionComplete(boolean remove, String newName) {
		if (newName != null) {
			FileEntry file = collection.getFiles().get(getCurrentItemIndex());
			// The split is at the last dot: "a.b.png" becomes name "a.b" and extension ".png", and
			// "notes" becomes "notes" with an empty extension.
			int index = newName.lastIndexOf('.');
			if (index == -1) {
				file.setDisplayName(newName);
				file.setExtension("");
			} else {
				file.setDisplayName(newName.substring(0, index));
				file.setExtension(newName.substring(index));
			}
			mActionBarButton.setText(file.getDisplayName() + file.getExtension());
		} else if (remove) {
			FileEntry file = collection.getFiles().get(getCurrentItemIndex());
			collection.getFiles().remove(file);
			// Deleting the only photo closes the viewer.
			if (collection.getFiles().size() == 0) {
				onBackPressed();
			} else {
				// When the removed item was the last page, the adapter is notified and the pager
				// then moves to the new last page.
				if (collection.getFiles().size() == getCurrentItemIndex()) {
					mPhotosViewPagerAdapter.notifyDataSetChanged();
					mPhotosViewPager.setCurrentItem(collection.getFiles().size()-1);
				} else {
					mPhotosViewPagerAdapter.notifyDataSetChanged();
					// The next photo takes the removed one's page, and its name the title.
					file = collection.getFiles().get(getCurrentItemIndex());
					mActionBarButton.setText(file.getDisplayName() + file.getExtension());
				}
			}
		}
	}

	@Override
	protected int getCurrentItemIndex() {
		// The pager position is also the index into collection.getFiles(), which the base class
		// and actionComplete rely on.
		return mPhotosViewPager.getCurrentItem();
	}

	@Override
	protected int getShareErrorStringResource() {
		return R.string.device_share_photo_error;
	}

	/**
	 * Each resource method below gives the plural string when folders is true and the single
	 * string otherwise.
	 */
	@Override
	protected int getDownloadSpaceErrorStringResource(boolean folders) {
		if(folders) {
		  return R.string.device_download_space_photo_error_plural;
		} else {
		  return R.string.device_download_space_photo_error_single;
		}
	}

	@Override
	protected int getDownloadShareSpaceErrorStringResource(boolean folders) {
		if(folders) {
		  return R.string.device_share_space_photo_error_plural;
		} else {
		  return R.string.device_share_space_photo_error_single;
		}
	}

	@Override
	protected int getDownloadProgressStringResource(boolean folders) {
		if(folders) {
			return R.string.device_download_progress_photo_plural;
		} else {
			return R.string.device_download_progress_photo_single;
		}
	}

	@Override
	protected int getDownloadFailedStringResource(boolean folders) {
		if(folders) {
			return R.string.device_download_photo_error_plural;
		} else {
			return R.string.device_download_photo_error_single;
		}
	}

	@Override
	protected int getDownloadCompleteStringResource(boolean folders) {
		if(folders) {
			return R.string.device_download_complete_photo_plural;
		} else {
			return R.string.device_download_complete_photo_single;
		}
	}

	@Override
	protected int getDownloadCompleteCheckStringResource(boolean folders) {
		if(folders) {
			return R.string.device_download_delete_photo_plural;
		} else {
			return R.string.device_download_delete_photo_single;
		}
	}

	@Override
	protected int getDeleteProgressStringResource(boolean folders) {
		if(folders) {			
			return R.string.device_delete_progress_photo_plural;
		} else {
			return R.string.device_delete_progress_photo_single;
		}
	}

	@Override
	protected int getDeleteFailedStringResources(boolean folders) {
		if(folders) {
			return R.string.device_delete_photo_error_plural;
		} else {
			return R.string.device_delete_photo_error_single;
		}
	}

	@Override
	protected int getCopySpaceErrorStringResource(boolean folders) {
		if(folders) {
			return R.string.device_copy_space_photo_error_plural;
		} else {
			return R.string.device_copy_space_photo_error_single;
		}
	}

	@Override
	protected  int getUploadSpaceErrorStringResource(boolean folders) {
		if(folders) {
			return R.string.device_upload_space_photo_error_plural;
		} else {
			return R.string.device_upload_space_photo_error_single;
		}
	}

	@Override
	protected int getRenameProgressStringResource() {
		return R.string.device_rename_photo_progress;
	}

	@Override
	protected int getRenameFailedStringResource() {
		return R.string.device_rename_photo_error;
	}

	@Override
	protected int getDeleteMessageStringResource(boolean folders) {
		if(folders){
			return R.string.device_delete_message_photo_plural;
		}else{
			return R.string.device_delete_message_photo_single;
		}
	}

	/**
	 * 
	 * PhotosViewerViewPagerAdapter
	 *
	 */
	private class PhotosViewerViewPagerAdapter extends PagerAdapter {

		LayoutInflater mInflater = null;
		Context mContext = null;

		public PhotosViewerViewPagerAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			mContext = context;
		}

		@Override
		public int getCount() {
			// With no collection the pager reports one page, which instantiateItem returns as null
			// without adding a view.
			return  (collection != null ? collection.getFiles().size() : 1);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(final ViewGroup container, final int position) {

			View convertView = mInflater.inflate(R.layout.wfd_photo_adapter, container, false);
			final ConnectPinchToZoomImageView photoView = (ConnectPinchToZoomImageView) convertView.findViewById(R.id.connectImageView);
			final ProgressBar mainPhotoLoadingBar = (ProgressBar) convertView.findViewById(R.id.mainPhotoLoadingBar);
			mainPhotoLoadingBar.getIndeterminateDrawable().setColorFilter(ConnectPhotosViewerActivity.this.getResources().getColor(R.color.wfd_main_photo_loading), PorterDuff.Mode.SRC_IN);
			final ImageView loadingImageView = (ImageView) convertView.findViewById(R.id.loadingImageView);

			// The position tag is what thumbnailLoaded uses to find this page later.
			photoView.setTag(position);
			photoView.setMaxZoom(6.f);
			photoView.setEnabled(true);
			// Tapping a photo toggles full screen on KitKat and later, hiding the action bar and
			// cast button and turning backgrounds black, then restoring them. Older releases only
			// enter system-UI full screen.
			photoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					View decorView = getWindow().getDecorView();

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						if (!mFullScreen) {
							ConnectPhotosViewerActivity.this.getActionBar().hide();
							mDevicesButton.setVisibility(View.GONE);
							decorView.setBackgroundColor(Color.BLACK);
							mRootLayout.setBackgroundColor(Color.BLACK);
							mPhotosViewPager.setBackgroundColor(Color.BLACK);
							photoView.resetImageToNormalSize();
							// Visibility is captured before hiding, so leaving full screen
							// restores music controls only if they were shown.
							restoreMusicControls = musicHandler.isShowingMusicControls();
							musicHandler.hideMusicControls();
						} else {    
							ConnectPhotosViewerActivity.this.getActionBar().show(); 
							// Showing the action bar again also re-evaluates the cast button,
							// which was hidden on entry.
							setCastButton();
							decorView.setBackgroundColor(getResources().getColor(R.color.wfd_photos_background));
							mRootLayout.setBackgroundColor(getResources().getColor(R.color.wfd_photos_background));
							mPhotosViewPager.setBackgroundColor(getResources().getColor(R.color.wfd_photos_background));
							photoView.resetImageToNormalSize();
							if (ConnectPhotosViewerActivity.this.restoreMusicControls) {
								musicHandler.showMusicControls();
							}
						}

						mFullScreen = !mFullScreen;
					}
					else {
						decorView.setBackgroundColor(getResources().getColor(R.color.wfd_photos_background));
						// These flags hide the status and navigation bars and lay content out
						// behind them.
						decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						photoView.resetImageToNormalSize();
						musicHandler.hideMusicControls();
					}

				}

			});

			FileEntry file = null;
			if (collection != null) {
				file = collection.getFiles().get(position);
			}

			if (file == null) {
				convertView =null;

			} else {
				Bitmap image = null;
				// Local files decode at once; remote entries show a screen-sized thumbnail only if
				// one is already available.
				if (file.isLocal()) {
					image = decodeFile(file.getFullUrl(false, false));
				}
				else {
					image = file.getThumbnail(mWidth, mHeight, ThumbnailScaleType.TST_Scale);
				}
				if (image != null) {
					// Meaning its available now so load it.
					mainPhotoLoadingBar.setVisibility(View.GONE);
					photoView.setImageBitmap(image);
					// The view-photo analytics event is recorded only when a full image was ready
					// at page creation.
					if (mContext instanceof ConnectPhotosViewerActivity) {
						LocalyticsConstants.engage((Activity)mContext, "photo_browser_view_photo");
					}
				}
				else {
					// Without a full image, a cached 192x192 crop is shown under a visible loading
					// bar; with neither, a rotating placeholder animates until the task delivers a
					// thumbnail.
					image = file.getThumbnail(192, 192, ThumbnailScaleType.TST_CenterCrop);
					if (image != null) {
						mainPhotoLoadingBar.setVisibility(View.VISIBLE);
						photoView.setImageBitmap(image);
					}
					else {
						Animation myRotation = AnimationUtils.loadAnimation(container.getContext(), R.anim.launch_rotate);
						loadingImageView.setAnimation(myRotation);
					}

				}
				((ViewPager) container).addView(convertView);
			}
			return convertView;
		}

		@Override
		public void startUpdate(ViewGroup container) {
			super.startUpdate(container);

		}

		/**
		 * Removing the page view matches the view object returned from instantiateItem.
		 */
		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}

		@Override
		public int getItemPosition(Object object) {
			// Pages are made again when the collection changes (an item deleted or moved away).
			return POSITION_NONE;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflating the menu also re-evaluates the cast button, so each invalidateOptionsMenu call
		// from discovery refreshes it.
		getMenuInflater().inflate(R.menu.wfd_photos_viewer_menu, menu);
		
		setCastButton();
		return true;
	}
	
	public void setCastButton() {
		// Posted to the UI thread so it can be called from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The icon reflects the connection: a Fling or Cast icon when a device is current,
				// otherwise one of two idle icons depending on CastHelper.isAmazonTv.
				if (CastHelper.mDeviceList.size() > 0) {
					mDevicesButton.setVisibility(View.VISIBLE);
					if (CastHelper.mCurrentDevice != null) {
						if (CastHelper.mCurrentDevice instanceof RemoteMediaPlayer) {
							mDevicesButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_whisperplay_default_blue_light_24dp, 0, 0, 0);
						} else {
							mDevicesButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cast_icon, 0, 0, 0);
						}
					} else if (CastHelper.isAmazonTv()){
						mDevicesButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_whisperplay_default_light_24dp, 0, 0, 0);
					} else {
						mDevicesButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cast_icon_off, 0, 0, 0);
					}
				} else {
					mDevicesButton.setVisibility(View.GONE);
				}
				
			}
			
		});
	}

	@Override 
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Applies the app font to the slideshow item each time the menu is prepared.
		final MenuItem slideshowMenu = menu.findItem(R.id.menu_photosViewer_slideshow);
		ConnectUIFactory.applyFontToMenuItem(slideshowMenu);

		return true;
	}

	
	
    /**
     * Fling discovery listener that keeps CastHelper.mDeviceList up to date and refreshes the
     * menu, and with it the cast button, on the UI thread.
     */
    private DiscoveryController.IDiscoveryListener mDiscovery = new DiscoveryController.IDiscoveryListener() {
        @Override
        public void playerDiscovered(final RemoteMediaPlayer device) {
            // A known or duplicate player is removed and added again, so the list holds the latest
            // instance rather than two copies.
            if(CastHelper.mDeviceList.contains(device) || CastHelper.isDuplicateDevice(device)) {
            	CastHelper.mDeviceList.remove(device);
                Log.i(TAG, "Updating Device:" + device.getName());
            } else {
                Log.i(TAG, "Adding Device:" + device.getName());
            }
            CastHelper.mDeviceList.add(device);
            // The first discovered device may trigger the one-time device alert.
            showCastDeviceAlert();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    invalidateOptionsMenu();
                }
            });
        }

        @Override
        public void playerLost(final RemoteMediaPlayer device) {
            if(CastHelper.mDeviceList.contains(device) || CastHelper.isDuplicateDevice(device)) {
                Log.i(TAG, "Removing Device:" + device.getName());
                // If the lost player is the current device, its status listener is detached and
                // the current device cleared, but only when a listener is registered.
                if (device.equals(CastHelper.mCurrentDevice)) {
                	if (CastHelper.mListener != null) {
                        device.removeStatusListener(CastHelper.mListener);
                        CastHelper.mCurrentDevice = null;
                		
                	}
                }
                CastHelper.mDeviceList.remove(device);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        invalidateOptionsMenu();
                    }
                });
            }   
        }

        @Override
        public void discoveryFailure() {
            Log.e(TAG, "Discovery Failure");
        }       
    };


	/**
	 * Logs a failed Fling command with its cause.
	 */
	private void handleFailure(Throwable tr, String msg, final boolean reconnect) {
        Log.e(TAG, msg, tr);
        tr.getMessage();
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
        	
        });

    }

    /**
     * Sends a photo URL to the target device, then records the target as current whatever its
     * type. A Fling player receives the URL directly; for a Cast device the media is built here
     * and loaded at once if already connected.
     */
    public void fling(Object target, String selectedItem, String title) {

		if (target instanceof RemoteMediaPlayer) {
		    
			RemoteMediaPlayer currentDevice = (RemoteMediaPlayer) target;
			initializeFling(currentDevice);
			// setMediaSource runs asynchronously, and ErrorResultHandler logs its outcome.
			currentDevice.setMediaSource(selectedItem, title, true, false).getAsync(
					new ErrorResultHandler("setMediaSource", "Error attempting to Play:", true));  
		} else if (target instanceof CastDevice) {
			// The photo is described as a buffered image/jpeg stream with the title as metadata.
			MediaInfo.Builder builder = new MediaInfo.Builder(selectedItem);

			builder.setContentType("image/jpeg");
			builder.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED);
			MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
			movieMetadata.putString(MediaMetadata.KEY_TITLE, title);
			builder.setMetadata(movieMetadata);

			mSelectedMedia = builder.build();
			try {
				// When the manager is already connected to this device, the photo loads
				// immediately with autoplay from position 0.
				if(CastHelper.mCurrentDevice != null && CastHelper.mCurrentDevice.equals(target) && CastHelper.mCastManager.isConnected()) {
					CastHelper.mCastManager.loadMedia(mSelectedMedia, true, 0);
				} else if(CastHelper.mCurrentDevice != null && CastHelper.mCurrentDevice.equals(target) && !CastHelper.mCastManager.isConnected()){
					// Otherwise the manager is given CastHelper.mCurrentDevice through setDevice,
					// and mCastConsumer.onApplicationConnected loads mSelectedMedia once the
					// connection completes.
					CastHelper.mCastManager.setDevice((CastDevice) CastHelper.mCurrentDevice);
				} else {
					CastHelper.mCastManager.setDevice((CastDevice) CastHelper.mCurrentDevice);
				}
			} catch (Exception e) {
			}
		}
		CastHelper.mCurrentDevice = target;
    }

    /**
     * Marks the Fling player as current before media is sent to it.
     */
    private void initializeFling(RemoteMediaPlayer target) {
        Log.i(TAG, "initializeFling - target: " + target.toString());
        CastHelper.mCurrentDevice = target;
    }
	
	/**
	 * Listener for a Fling command's future: logs success or passes the failure to handleFailure.
	 */
	private class ErrorResultHandler implements RemoteMediaPlayer.FutureListener<Void> {

        private String mCommand;
        private String mMsg;
        private boolean mExtend;

        ErrorResultHandler(String command, String msg) {
            this(command, msg, false);
        }

        ErrorResultHandler(String command, String msg, boolean extend) {
            mCommand = command;
            mMsg = msg;
            mExtend = extend;
        }

        @Override
        public void futureIsNow(Future<Void> result) {
            try {
                // get rethrows a failure; an ExecutionException is unwrapped so the log shows the
                // command's own cause.
                result.get();
                Log.i(TAG, mCommand + ": successful");
            } catch (ExecutionException e) {
                handleFailure(e.getCause(), mMsg, mExtend);
            } catch (Exception e) {
                handleFailure(e, mMsg, mExtend);
            }
        }
    }
	
	
    
    /**
	 * 
	 * Loading the alert once for the application.
	 *
	 */
	private void showCastDeviceAlert() {
		// A shared atomic flag keeps the alert from appearing again once it has been shown or
		// dismissed.
		if (!CastHelper.mAmazonTvAlertShown.get()) {
			final AmazonTVDialogFragment alert = AmazonTVDialogFragment.newInstance(new AmazonTVDialogFragment.AmazonTVDialogFragmentCallback () {
				@Override
				public void onDismiss() {
					CastHelper.mAmazonTvAlertShown.set(true);
				}

			});

			// The dialog is created on the calling thread, which may be a discovery callback, but
			// shown on the UI thread; a failure to show is only printed.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						alert.show(getFragmentManager().beginTransaction(), AmazonTVDialogFragment.FRAG_TAG);
						CastHelper.mAmazonTvAlertShown.set(true);
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			});

		}
	}
    
	  /**
	   * Opens CastHomeActivity for the current photo; unless a Fling player is current, it first
	   * registers the route callback and Cast consumer so Cast connections report back here.
	   */
	  private void castPicture() {
		  
		  	boolean noStart = false;
		  	
			if (CastHelper.mCurrentDevice == null || !(CastHelper.mCurrentDevice instanceof RemoteMediaPlayer)) {
				noStart = false;
				CastHelper.mMediaRouter = MediaRouter.getInstance(this);
				CastHelper.mMediaRouter.addCallback(CastHelper.mCastManager.getMediaRouteSelector(), mCastCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
				CastHelper.mCastManager.addVideoCastConsumer(mCastConsumer);
			}

			if (!noStart) {
				setCastButton();
				// The photo to cast is handed over through CastHelper.mFileEntry, with the
				// "picture" extra set.
				FileEntry file = 	collection.getFiles().get(getCurrentItemIndex());
				CastHelper.mFileEntry = file;
				Intent intent = new Intent(this, CastHomeActivity.class);
				intent.putExtra("picture", true);
				startActivity(intent);
			} else {
				setCastButton();
			}
			
			if (LocalyticsConstants.isDataSharingOn) {
				Localytics.openSession();
				Localytics.tagScreen("Cast Picture");
				Localytics.upload();
			}

	}
	  
		/**
		 * Cast connection callbacks: once the receiver application connects, the media built by
		 * fling is loaded, and status changes refresh the menu.
		 */
		public VideoCastConsumerImpl mCastConsumer = new VideoCastConsumerImpl() {
			
			@Override
			public void onConnected() {
				Log.e(TAG,"chromecast connected");
			}
			
			@Override
			public void onApplicationStatusChanged(String appStatus) {
			}
			
			@Override
			public void onApplicationDisconnected(int errorCode) {

				invalidateOptionsMenu();
			}
			
			@Override
			public boolean onApplicationConnectionFailed(int errorCode) {
				// Returning true reports the connection failure as handled.
				return true;
			}
			
			@Override
			public void onApplicationConnected(ApplicationMetadata appMetadata,
					String sessionId, boolean wasLaunched) {
				try {
					CastHelper.mCastManager.loadMedia(mSelectedMedia, true, 0);
				} catch (Exception e) {
				}
				invalidateOptionsMenu();
			}
			
			@Override
			public void onFailed(int resourceId, int statusCode) {
			}
			
			@Override
			public void onRemoteMediaPlayerStatusUpdated() {
				invalidateOptionsMenu();
			}
			
			@Override
			public void onRemoteMediaPlayerMetadataUpdated() {
			}
		};


	/**
	 * Keeps CastHelper.mDeviceList in step with Cast routes found by the media router, using the
	 * same replace-on-duplicate rule as Fling discovery.
	 */
	private MediaRouter.Callback mCastCallback = new MediaRouter.Callback() {

			@Override
			public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
				// The Cast device is read from the route's extras bundle.
				CastDevice device = CastDevice.getFromBundle(route.getExtras());

				if(CastHelper.mDeviceList.contains(device) || CastHelper.isDuplicateDevice(device)) {
					CastHelper.mDeviceList.remove(device);
					Log.i(TAG, "Updating Device:" + device.getFriendlyName());
				} else {
					Log.i(TAG, "Adding Device:" + device.getFriendlyName());
				}
				CastHelper.mDeviceList.add(device);
				showCastDeviceAlert();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						invalidateOptionsMenu();
					}
				});
				
			}

			@Override
			public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
				CastDevice device = CastDevice.getFromBundle(route.getExtras());
				if(CastHelper.mDeviceList.contains(device) || CastHelper.isDuplicateDevice(device)) {
					Log.i(TAG, "Removing Device:" + device.getFriendlyName());
					// Removing the current Cast device clears the current device so the cast
					// button returns to its idle icon.
					if (device.equals(CastHelper.mCurrentDevice)) {
						CastHelper.mCurrentDevice = null;
					}
					CastHelper.mDeviceList.remove(device);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							invalidateOptionsMenu();
						}
					});
				}            
				
			}

		};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval;

		switch (item.getItemId()) {
			case R.id.menu_photosViewer_slideshow: {
				// The thumbnail task is cancelled before starting the slideshow so it stops
				// fetching for this screen.
				if (mThumbnailTask != null) {
					mThumbnailTask.cancel(true);
					mThumbnailTask = null;
				}
	
				Intent intent = new Intent(ConnectPhotosViewerActivity.this, ConnectPhotoSlideShowActivity.class);
				if (collection != null) {
					// The slideshow receives the collection through its static field and the
					// current position through the INDEX extra, the same pattern this screen uses
					// on entry.
					ConnectPhotoSlideShowActivity.collection = collection;
					intent.putExtra("om.sandisk.connect.ui.devicebrowser.photos.INDEX", mPhotosViewPager.getCurrentItem());
				}
				startActivity(intent);
				// Replaces the default activity transition with a fade.
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				retval = true;
				break;
			}
			default:
				retval = super.onOptionsItemSelected(item);
				break;
		}

		return retval;
	}
}
