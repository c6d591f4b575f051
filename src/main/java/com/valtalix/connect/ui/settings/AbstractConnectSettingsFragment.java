/*
 * Base preference fragment that gets the shared wearable SDK on creation, reports whether a
 * current device and its settings exist, and swaps fragment transitions for horizontal slides
 * sized to the display. A lock guards a single in-flight SDK task and its progress dialog:
 * setCurrentSdkTask refuses a second task, and clearCurrentSdkTask frees the slot and dismisses
 * the dialog.
 */
package com.valtalix.connect.ui.settings;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import com.lorberia.sdk.impl.Log;

import com.valtalix.connect.R;
import com.lorberia.sdk.IWearableSDK;
import com.lorberia.sdk.impl.WearableSDK;

public abstract class AbstractConnectSettingsFragment extends PreferenceFragment {

	protected IWearableSDK mWearableSdk = null;
	// -- a object and the sdkTask for managing
	// receiving preference values from the devices
	// so we only have one inflight like a lock
	private Object TASK_LOCK = new Object();
	private AsyncTask<?, ?, ?> currentSdkTask = null;
	private ProgressDialog progressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The device checks below dereference mWearableSdk, so they must only run after onCreate.
		mWearableSdk = WearableSDK.getInstance();
	}

	protected boolean isCurrentDeviceSet() {
		return mWearableSdk.getCurrentDevice() != null;
	}

	protected boolean areCurrentDeviceSettingsAvailable() {
		// Short-circuiting means getDeviceSettings is called only when a current device exists.
		return isCurrentDeviceSet() && mWearableSdk.getCurrentDevice().getDeviceSettings() != null;
	}

	/**
	 * hook for subclasses to set the current device preference values to the
	 * corresponding preferences
	 */
	protected void updatePreferencesWithDeviceSettings() {

	}

	/**
	 * Returns false and changes nothing while a task is held; on success any earlier dialog is
	 * dismissed before the new one is kept.
	 */
	private boolean setCurrentSdkTask(AsyncTask<?, ?, ?> newSdkTask, ProgressDialog newProgressDialog) {
		synchronized (TASK_LOCK) {
			if (currentSdkTask != null)
				return false;

			currentSdkTask = newSdkTask;

			// close whatever dialog we had
			if (progressDialog != null)
				progressDialog.dismiss();

			progressDialog = newProgressDialog;
			return true;
		}
	}

	@SuppressWarnings("unused")
	private void clearCurrentSdkTask() {
		synchronized (TASK_LOCK) {
			if (currentSdkTask != null) {
			}

			currentSdkTask = null;

			// close whatever dialog is showing
			if (progressDialog != null)
				progressDialog.dismiss();

			progressDialog = null;
		}
	}

	@SuppressLint("NewApi")
	@Override
	public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {

		Log.d("animation", "in onCreateAnimator() ");

		Animator anim = null;

		// A nextAnim of 0 means no animation resource was requested, so the default animator is
		// used.
		if (nextAnim != 0 && overrideAnimations()) {

			try {
				// get the context
				Activity act;
				// getActivity can be null here; the failing call
				// below then falls back to the default animator
				act = getActivity();
				if (act == null)
					Log.d("animation", "  > to super");
				Point szPoint = new Point();

				// From API 17 getRealSize includes system decorations in the size; older versions
				// only offer getSize.
				if (Build.VERSION.SDK_INT >= 17) {
					act.getWindowManager().getDefaultDisplay().getRealSize(szPoint);
				} else {
					act.getWindowManager().getDefaultDisplay().getSize(szPoint);
				}

				switch (nextAnim) {
				case R.animator.slide_in_left:
					// For a display 1080 pixels wide, x goes from -1080 to 0, so the view enters
					// from just off the left edge.
					anim = ObjectAnimator.ofFloat(getView(), "x", new float[] { -szPoint.x, 0 });
					break;
				case R.animator.slide_in_right:
					anim = ObjectAnimator.ofFloat(getView(), "x", new float[] { (szPoint.x), 0 });
					break;
				case R.animator.slide_out_left:
					anim = ObjectAnimator.ofFloat(getView(), "x", new float[] { 0, -szPoint.x });
					break;
				case R.animator.slide_out_right:
					anim = ObjectAnimator.ofFloat(getView(), "x", new float[] { 0, (szPoint.x) });
					break;
				default:
					Log.d("animation", "  > to super");
					anim = super.onCreateAnimator(transit, enter, nextAnim);
					break;
				}

			} catch (Exception e) {
				Log.d("animation", "we got an exception", e);
				anim = super.onCreateAnimator(transit, enter, nextAnim);
			}

		} else {
			Log.d("animation", "  > to super");
			anim = super.onCreateAnimator(transit, enter, nextAnim);
		}

		return anim;
	}


	/**
	 * Subclasses return true to replace the four slide resources with display-sized slides.
	 */
	public abstract boolean overrideAnimations();

}
