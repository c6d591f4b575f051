/*
 * Landing screen of the device browser, showing one status tile each for photos, videos, songs,
 * files and the SD card. onCreateView inflates the layout, finds the tiles and their count labels,
 * fills the labels with random numbers from 0 to 999 and wires clicks: the first four tiles raise
 * the base class's navigation requests and the SD card tile only shows a toast. After the first
 * layout pass a listener starts a staggered entry animation on the tiles. Sorting is not
 * supported, so the sort callback does nothing.
 */
package com.valtalix.connect.ui.devicebrowser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import com.valtalix.connect.R;
import com.valtalix.connect.ui.Rotate3dAnimation;
import com.valtalix.connect.ui.RotateZ3dAnimation;

import java.util.Random;

public class ConnectDeviceBrowserLandingFragment extends AbstractConnectDeviceBrowserFragment {
	/**
	 * The tag is built from the activity class name, not from this fragment's class.
	 */
	public static final String FRAG_TAG = "fragment-" + ConnectDeviceBrowserActivity.class.getName();
	/**
	 * Each tile animation runs this long, in milliseconds.
	 */
	private static final long ANIMATION_DURATION = 500L;
	/**
	 * Delay added per tile: photos start at 0 ms, videos at 100, songs at 200, files at 300 and
	 * the SD card at 400, so the last tile finishes at 400 + 500 = 900 ms.
	 */
	private static final long ANIMATION_OFFSET = 100L;
	
	private View mPhotoStatusContainer = null;
	private View mVideoStatusContainer = null;
	private View mSongStatusContainer = null;
	private View mFileStatusContainer = null;
	private View mSdCardStatusContainer = null;
	private TextView mPhotoStatusNumItems = null;
	private TextView mVideoStatusNumItems = null;
	private TextView mSongStatusNumItems = null;
	private TextView mFileStatusNumItems = null;
	private TextView mSdCardStatusNumItems = null;

	/**
	 * Create a new instance of this fragment
	 */
	public static final ConnectDeviceBrowserLandingFragment newInstance() {
		// No arguments bundle is set; the fragment needs no input to build its view.
		ConnectDeviceBrowserLandingFragment retval = new ConnectDeviceBrowserLandingFragment();
		return retval;
	}

    @Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) 
	{	
		final View retval = inflater.inflate(R.layout.device_browser_landing_fragment, container, false);
		
		// The container fields are assigned below before any layout pass, so they are set by the
		// time this runs. The listener removes itself after the first layout pass.
		retval.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed first so later layout passes, such as after a rotation or content
				// change, do not replay the animations.
				retval.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				// Each tile gets its own set that fades it in from transparent while it rotates;
				// false means each child keeps its own interpolator instead of sharing the set's.
				AnimationSet set = new AnimationSet(false);
				AlphaAnimation alpha = new AlphaAnimation(0, 1);
				alpha.setDuration(ANIMATION_DURATION);
				
				// Tile sizes are read here because getWidth and getHeight return real values only
				// after layout has run.
				RotateZ3dAnimation rotateZ = new RotateZ3dAnimation(90, 0, mVideoStatusContainer.getWidth() / 2, mVideoStatusContainer.getHeight(), 
						0, false, container);
				rotateZ.setDuration(ANIMATION_DURATION);
				// Tension 2.0 makes the rotation pass its end point slightly before settling.
				rotateZ.setInterpolator(new OvershootInterpolator(2.0f));
				
				set.addAnimation(alpha);
				set.addAnimation(rotateZ);
				
				// The photo tile has no start offset, so it animates first.
				mPhotoStatusContainer.startAnimation(set);
				
				set = new AnimationSet(false);
				alpha = new AlphaAnimation(0, 1);
				alpha.setDuration(ANIMATION_DURATION);
				
				// The video tile uses the plain 3D rotation rather than the Z variant used for the
				// other four.
				Rotate3dAnimation rotate = new Rotate3dAnimation(90, 0, 0, 0, 0, false);
				rotate.setDuration(ANIMATION_DURATION);
				rotate.setInterpolator(new OvershootInterpolator(2.0f));
				
				set.addAnimation(alpha);
				set.addAnimation(rotate);
				
				set.setStartOffset(ANIMATION_OFFSET);
				
				mVideoStatusContainer.startAnimation(set);
				
				set = new AnimationSet(false);
				alpha = new AlphaAnimation(0, 1);
				alpha.setDuration(ANIMATION_DURATION);
				
				rotateZ = new RotateZ3dAnimation(90, 0, mVideoStatusContainer.getWidth() / 2, 0.0f, 
						2.0f, false, container);
				rotateZ.setDuration(ANIMATION_DURATION);
				rotateZ.setInterpolator(new OvershootInterpolator(2.0f));
				
				set.addAnimation(alpha);
				set.addAnimation(rotateZ);
				
				set.setStartOffset(ANIMATION_OFFSET * 2);
				
				mSongStatusContainer.startAnimation(set);
				
				set = new AnimationSet(false);
				alpha = new AlphaAnimation(0, 1);
				alpha.setDuration(ANIMATION_DURATION);
				
				rotateZ = new RotateZ3dAnimation(90, 0, mVideoStatusContainer.getWidth() / 2, 0.0f, 
						0, false, container);
				rotateZ.setInterpolator(new OvershootInterpolator(2.0f));
				rotateZ.setDuration(ANIMATION_DURATION);
				
				set.addAnimation(alpha);
				set.addAnimation(rotateZ);
				
				set.setStartOffset(ANIMATION_OFFSET * 3);
				
				mFileStatusContainer.startAnimation(set);
				
				set = new AnimationSet(false);
				alpha = new AlphaAnimation(0, 1);
				alpha.setDuration(ANIMATION_DURATION);
				
				// The SD card tile starts from -90 instead of 90, so it rotates in from the
				// opposite side of the other tiles.
				rotateZ = new RotateZ3dAnimation(-90, 0, mSdCardStatusContainer.getWidth() / 2, 0.0f, 
						0, false, container);
				rotateZ.setInterpolator(new OvershootInterpolator(2.0f));
				rotateZ.setDuration(ANIMATION_DURATION);
				
				set.addAnimation(alpha);
				set.addAnimation(rotateZ);
				
				set.setStartOffset(ANIMATION_OFFSET * 4);
				
				mSdCardStatusContainer.startAnimation(set);
			}
		});
		
		// Status containers
		mPhotoStatusContainer = retval.findViewById(R.id.deviceLanding_photoStatus_container);
		mVideoStatusContainer = retval.findViewById(R.id.deviceLanding_videoStatus_container);
		mSongStatusContainer = retval.findViewById(R.id.deviceLanding_songStatus_container);
		mFileStatusContainer = retval.findViewById(R.id.deviceLanding_fileStatus_container);
		mSdCardStatusContainer = retval.findViewById(R.id.deviceLanding_sdCardStatus_container);
		
		// Number of items labels
		mPhotoStatusNumItems = (TextView)retval.findViewById(R.id.deviceLanding_photoStatus_numItems);
		mVideoStatusNumItems = (TextView)retval.findViewById(R.id.deviceLanding_videoStatus_numItems);
		mSongStatusNumItems = (TextView)retval.findViewById(R.id.deviceLanding_songStatus_numItems);
		mFileStatusNumItems = (TextView)retval.findViewById(R.id.deviceLanding_fileStatus_numItems);
		mSdCardStatusNumItems = (TextView)retval.findViewById(R.id.deviceLanding_sdCardStatus_numItems);
		
		// Each label gets an independent nextInt(1000) draw, so every count is between 0 and 999
		// and changes each time the view is created.
		Random rando = new Random();
		mPhotoStatusNumItems.setText(Integer.toString(rando.nextInt(1000)));
		mVideoStatusNumItems.setText(Integer.toString(rando.nextInt(1000)));
		mSongStatusNumItems.setText(Integer.toString(rando.nextInt(1000)));
		mFileStatusNumItems.setText(Integer.toString(rando.nextInt(1000)));
		mSdCardStatusNumItems.setText(Integer.toString(rando.nextInt(1000)));
		
		// Each of these four clicks only asks the host activity to navigate; nothing happens if
		// the activity does not implement the navigation callback.
		mPhotoStatusContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyOnRequestPhotosNavigation();
			}
		});
		
		mVideoStatusContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyOnRequestVideosNavigation();
			}
		});
		
		mSongStatusContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyOnRequestMusicNavigation();
			}
		});
		
		mFileStatusContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyOnRequestFilesNavigation();
			}
		});
		
		mSdCardStatusContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The SD card tile has no navigation request; clicking it shows a short toast.
				Toast.makeText(getActivity(), "Clicked SD Card", Toast.LENGTH_SHORT).show();
			}
		});
		
		return retval;
	}
    
    @Override
    public void sortOptionSelected(int position) {
    	// Functionality not needed
    }
    
    @Override
    public String getFragmentTag() {
    	return FRAG_TAG;
    }
}
