/*
 * Keeps the banner's content in its own FrameLayout, which show adds to the activity's content
 * view and dismiss removes. show cancels any pending timer and out animation, attaches the
 * container, sets up tap handling and starts the in animator. dismiss cancels the in animator and
 * removes the container, either at once or when the out animation ends. The showing and animated
 * flags link the two, so a show during a fade-out keeps the banner on screen.
 */
package com.valtalix.connect.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * An in-screen banner laid over the top of the activity's content (below the action bar). The
 * content comes from a layout; ConnectNotificationFactory builds each kind and hooks its buttons
 * and animators.
 *
 * show(sticky, durationMs, animate): a duration above 0 dismisses the banner after that many
 * milliseconds, 0 keeps it until dismiss() is called. A banner that is not sticky is also
 * dismissed by a tap on it; a sticky one only goes through its buttons or dismiss().
 */
public class ConnectNotification {

	private final Activity activity;
	private final FrameLayout container;
	/**
	 * Made with the constructing thread's looper, so the timed dismiss runs on that thread. The
	 * banner is therefore built on the UI thread.
	 */
	private final Handler handler = new Handler();
	private Animator inAnimator = null;
	private Animator outAnimator = null;
	private boolean showing = false;
	private boolean animated = false;

	private final Runnable dismissRunnable = new Runnable() {
		@Override
		public void run() {
			dismiss();
		}
	};

	public ConnectNotification(Activity activity) {
		this.activity = activity;
		// The same container is reused for every show, so listeners and content set on it stay
		// across shows.
		this.container = new FrameLayout(activity);
	}

	/**
	 * Inflates the banner's layout. Views are looked up with findViewById afterwards.
	 */
	public void setContentView(int layoutResId) {
		// Earlier content is removed first, so calling this again replaces the layout instead of
		// stacking it.
		container.removeAllViews();
		LayoutInflater.from(activity).inflate(layoutResId, container, true);
	}

	public View findViewById(int id) {
		return container.findViewById(id);
	}

	public void setInAnimator(Animator animator) {
		inAnimator = animator;
	}

	public void setOutAnimator(Animator animator) {
		outAnimator = animator;
	}

	public void show(boolean sticky, long durationMs, boolean animate) {
		if (activity.isFinishing()) {
			return;
		}
		ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
		if (root == null) {
			return;
		}

		// A new show restarts the timer and stops a running fade-out. Without this, an earlier
		// timer or fade-out could remove the new banner.
		handler.removeCallbacks(dismissRunnable);
		if (outAnimator != null) {
			outAnimator.cancel();
		}
		// Added only when not already attached, so repeated shows never add the container twice.
		if (container.getParent() == null) {
			root.addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		}
		// Keeps the banner above views added to the content after it.
		container.bringToFront();
		container.setVisibility(View.VISIBLE);

		if (sticky) {
			// A sticky banner still takes the touches on it, so they do not reach the screen
			// below.
			container.setOnClickListener(null);
			container.setClickable(true);
		} else {
			container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}

		showing = true;
		// Remembered so that dismiss plays the out animation only for a banner shown animated.
		animated = animate;
		if (animate && inAnimator != null) {
			inAnimator.start();
		}
		// A duration of 0 or less sets no timer. For example, show(false, 3000, true) fades in and
		// dismisses itself after 3 s unless it is tapped first.
		if (durationMs > 0) {
			handler.postDelayed(dismissRunnable, durationMs);
		}
	}

	/**
	 * Removes the banner, after its out animation when it was shown animated. Calling it again, or
	 * on a banner that is not shown, does nothing.
	 */
	public void dismiss() {
		// Removing the timer first also stops a pending timed dismiss after a manual one.
		handler.removeCallbacks(dismissRunnable);
		if (!showing) {
			return;
		}
		showing = false;

		if (inAnimator != null) {
			inAnimator.cancel();
		}
		if (animated && outAnimator != null) {
			// A new listener is added on each animated dismiss and removes itself when the
			// animation ends, so listeners do not pile up on the shared out animator.
			outAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					animation.removeListener(this);
					// Shown again while fading out: keep it.
					if (!showing) {
						// When show ran during the fade-out, showing is true again and the
						// container stays attached.
						removeFromScreen();
					}
				}
			});
			outAnimator.start();
		} else {
			removeFromScreen();
		}
	}

	private void removeFromScreen() {
		ViewGroup parent = (ViewGroup) container.getParent();
		if (parent != null) {
			parent.removeView(container);
		}
	}
}
