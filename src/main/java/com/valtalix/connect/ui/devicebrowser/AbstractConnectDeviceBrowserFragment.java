/*
 * Base fragment for the device browser screens that passes navigation and options-menu requests up
 * to the host activity. onAttach keeps the activity as a callback only when it implements the
 * matching interface, and onDetach clears both references. Subclasses call the notify methods,
 * which do nothing while no callback is set. Each callback field has its own lock, so clearing it
 * and invoking it cannot interleave.
 */
package com.valtalix.connect.ui.devicebrowser;

import android.app.Activity;
import android.app.Fragment;

public abstract class AbstractConnectDeviceBrowserFragment extends Fragment {
	public interface ConnectDeviceBrowserNavigationCallback {
		void onRequestHomeNavigation();
		void onRequestPhotosNavigation();
		void onRequestVideosNavigation();
		void onRequestMusicNavigation();
		void onRequestFilesNavigation();
	}
	
	/**
	 * Guards mDeviceBrowserNavigationCallback between onDetach and the navigation notify methods.
	 */
	private Object DEVICE_BROWSER_NAVIGATION_CALLBACK_LOCK = new Object();
	private ConnectDeviceBrowserNavigationCallback mDeviceBrowserNavigationCallback = null;
	
	public interface ConnectDeviceBrowserActionBarMenuCallback {
		void onRequestInvalidateOptionsMenu();
	}
	
	/**
	 * Guards mDeviceBrowserActionBarMenuCallback between onDetach and
	 * notifyOnRequestInvalidateMenuOptions.
	 */
	private Object DEVICE_BROWSER_ACTIONBAR_MENU_CALLBACK_LOCK = new Object();
	private ConnectDeviceBrowserActionBarMenuCallback mDeviceBrowserActionBarMenuCallback = null;

	public abstract String getFragmentTag();
	public abstract void sortOptionSelected(int position);
	
	// Override this method in implementations to add functionality to the onBackPressed callback
	protected boolean onBackPressed() {
		// Returning false means the fragment did not handle the back press.
		return false;
	}
	/**
	 * Public entry so the host can ask the fragment to handle back; returns whatever the override
	 * reports.
	 */
	public boolean goBack() {
		return onBackPressed();
	}
	
	/* Keeps the host Activity as navigation and action bar menu callback
	 * when it implements the matching interface */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof ConnectDeviceBrowserNavigationCallback) {
			mDeviceBrowserNavigationCallback = (ConnectDeviceBrowserNavigationCallback) activity;
		}
		if (activity instanceof ConnectDeviceBrowserActionBarMenuCallback) {
			mDeviceBrowserActionBarMenuCallback = (ConnectDeviceBrowserActionBarMenuCallback) activity;
		}
	}
	
	// Removes the references to the host Activity
	@Override
	public void onDetach() {
		// Clearing under the lock means a notify call either finishes with the old callback first
		// or sees null afterwards.
		synchronized (DEVICE_BROWSER_NAVIGATION_CALLBACK_LOCK) {
			mDeviceBrowserNavigationCallback = null;
		}
		synchronized (DEVICE_BROWSER_ACTIONBAR_MENU_CALLBACK_LOCK) {
			mDeviceBrowserActionBarMenuCallback = null;
		}
		super.onDetach();
	}
	
	/**
	 * Each notify method checks and calls while holding the lock, so the callback cannot be
	 * cleared between the null check and the call.
	 */
	protected void notifyOnRequestHomeNavigation() {
		synchronized (DEVICE_BROWSER_NAVIGATION_CALLBACK_LOCK) {
			if (mDeviceBrowserNavigationCallback != null) {
				mDeviceBrowserNavigationCallback.onRequestHomeNavigation();
			}
		}
	}
	protected void notifyOnRequestPhotosNavigation() {
		synchronized (DEVICE_BROWSER_NAVIGATION_CALLBACK_LOCK) {
			if (mDeviceBrowserNavigationCallback != null) {
				mDeviceBrowserNavigationCallback.onRequestPhotosNavigation();
			}
		}
	}
	protected void notifyOnRequestVideosNavigation() {
		synchronized (DEVICE_BROWSER_NAVIGATION_CALLBACK_LOCK) {
			if (mDeviceBrowserNavigationCallback != null) {
				mDeviceBrowserNavigationCallback.onRequestVideosNavigation();
			}
		}
	}
	
	protected void notifyOnRequestMusicNavigation() {
		synchronized (DEVICE_BROWSER_NAVIGATION_CALLBACK_LOCK) {
			if (mDeviceBrowserNavigationCallback != null) {
				mDeviceBrowserNavigationCallback.onRequestMusicNavigation();
			}
		}
	}
	
	protected void notifyOnRequestFilesNavigation() {
		synchronized (DEVICE_BROWSER_NAVIGATION_CALLBACK_LOCK) {
			if (mDeviceBrowserNavigationCallback != null) {
				mDeviceBrowserNavigationCallback.onRequestFilesNavigation();
			}
		}
	}

	/**
	 * Uses the menu lock, separate from the navigation lock, so the two kinds of request never
	 * block each other.
	 */
	protected void notifyOnRequestInvalidateMenuOptions() {
		synchronized (DEVICE_BROWSER_ACTIONBAR_MENU_CALLBACK_LOCK) {
			if (mDeviceBrowserActionBarMenuCallback != null) {
				mDeviceBrowserActionBarMenuCallback.onRequestInvalidateOptionsMenu();
			}
		}
	}
}
