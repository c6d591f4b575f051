/*
 * Wraps every setContentView in a frame built on first use, whose panel, scrim and left-edge strip
 * form a drawer shown and hidden through visibility. mDrawerOpen is the single flag that the menu,
 * home button, Back key and search checks read. The root flag and title from updateActionBar are
 * kept so the home icon and title can be restored after search. Search mode swaps a lazily created
 * EditText into the action bar as a custom view, and mSettingSearchText keeps text set from code
 * from reaching the handler.
 */
package com.valtalix.connect;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.valtalix.connect.ui.ConnectNavigationFragment;
import com.valtalix.connect.ui.ConnectUIFactory;

/**
 * Base of the screens with the navigation drawer. The subclass's content is put into a frame
 * whose drawer, on the left, holds ConnectNavigationFragment; the drawer opens from the
 * action-bar toggle (at the root) or a drag from the left edge, and closes on Back, a tap beside
 * it, or when it has started the activity a menu entry asked for.
 *
 * The action bar shows the drive name at the root and the folder name below it (then the home
 * button goes up one level). In search mode a text field replaces the title and every change of
 * its text goes to the ISearchFilterChangedHandler given to doSearch.
 */
public abstract class AbstractConnectNavDrawerActivity extends AbstractConnectActivity
		implements ConnectNavigationFragment.NavigationActivityRequestCallback {

	/**
	 * Receives the search text each time it changes, and "" when the search ends.
	 */
	public static interface ISearchFilterChangedHandler {
		public void searchFilterChanged(String filter);
	}

	/**
	 * These come from app_nav_drawer and stay null until ensureDrawerFrame runs; openDrawer and
	 * closeDrawer do nothing before then.
	 */
	private ViewGroup mContentFrame = null;
	private View mDrawerPanel = null;
	private View mDrawerScrim = null;
	/**
	 * Kept in step with the panel's visibility, because every open and close goes through
	 * openDrawer and closeDrawer.
	 */
	private boolean mDrawerOpen = false;

	/**
	 * Last values given to updateActionBar, so applyHomeButton and endSearch can restore the icon
	 * and title; a screen starts at the root with no title.
	 */
	private boolean mAtRoot = true;
	private String mTitle = null;

	private boolean mInSearchMode = false;
	/**
	 * Outlives the hidden field, so doSearch reopens with this text; endSearch resets it to "".
	 */
	private String mSearchFilter = "";
	private ISearchFilterChangedHandler mSearchHandler = null;
	/**
	 * Created on the first doSearch that finds an action bar, and reused by later searches.
	 */
	private EditText mSearchField = null;
	/**
	 * True while the field's text is set from code, so that change is not reported as typing.
	 */
	private boolean mSettingSearchText = false;

	/*
	 * The content is set into the drawer frame. The frame is installed on the first call, so a
	 * subclass can still request window features (e.g. no title) before it sets its content.
	 */
	@Override
	public void setContentView(int layoutResID) {
		// Replacing the frame's children lets a later setContentView swap the content while
		// keeping the drawer and its fragment.
		ensureDrawerFrame();
		mContentFrame.removeAllViews();
		getLayoutInflater().inflate(layoutResID, mContentFrame, true);
	}

	@Override
	public void setContentView(View view) {
		// With no params given, the view fills the frame.
		setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		ensureDrawerFrame();
		mContentFrame.removeAllViews();
		mContentFrame.addView(view, params);
	}

	private void ensureDrawerFrame() {
		// Only the first call builds the frame.
		if (mContentFrame != null) {
			return;
		}
		// Goes to super so the drawer layout becomes the window content, instead of recursing into
		// this class's override.
		super.setContentView(R.layout.app_nav_drawer);
		mContentFrame = (ViewGroup) findViewById(R.id.app_nav_drawer_content);
		mDrawerPanel = findViewById(R.id.app_nav_drawer_panel);
		mDrawerScrim = findViewById(R.id.app_nav_drawer_scrim);
		// A tap on the scrim beside the open panel closes the drawer.
		mDrawerScrim.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDrawer();
			}
		});
		findViewById(R.id.app_nav_drawer_edge).setOnTouchListener(new EdgeDragListener());

		// After a configuration change the fragment manager brings the drawer fragment back
		// itself.
		FragmentManager fm = getFragmentManager();
		// Adding only when no fragment holds the tag keeps a second copy out of the panel.
		if (fm.findFragmentByTag(ConnectNavigationFragment.FRAG_TAG) == null) {
			fm.beginTransaction()
					.add(R.id.app_nav_drawer_panel, ConnectNavigationFragment.newInstance(), ConnectNavigationFragment.FRAG_TAG)
					.commit();
		}
		// Sets the drawer or up icon as soon as the frame exists, using the current mAtRoot.
		applyHomeButton();
	}

	/**
	 * Opens the drawer when a touch that starts at the left edge moves right past the touch slop.
	 */
	private class EdgeDragListener implements View.OnTouchListener {
		/**
		 * Raw X of the last down event, in screen coordinates, so the strip's own position does
		 * not matter.
		 */
		private float downX = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					downX = event.getRawX();
					break;
				case MotionEvent.ACTION_MOVE:
					// With a touch slop of 16 px, a finger moving from 5 to 25 px opens the
					// drawer, and a leftward move never does. Once open, mDrawerOpen stops further
					// moves from calling openDrawer again.
					if (!mDrawerOpen && event.getRawX() - downX > ViewConfiguration.get(v.getContext()).getScaledTouchSlop()) {
						openDrawer();
					}
					break;
				default:
					break;
			}
			// Consuming the down event keeps the following moves coming to this listener.
			return true;
		}
	}

	public boolean isDrawerOpen() {
		return mDrawerOpen;
	}

	protected void openDrawer() {
		// Returns early before the frame exists or when already open, so the callbacks run once
		// per real change.
		if (mDrawerPanel == null || mDrawerOpen) {
			return;
		}
		mDrawerOpen = true;
		// Hides the search field's soft keyboard, if one is up.
		hideKeyboard();
		mDrawerScrim.setVisibility(View.VISIBLE);
		mDrawerPanel.setVisibility(View.VISIBLE);
		// Makes the screen rebuild its menu, which can consult isDrawerOpen and shouldShowSearch.
		invalidateOptionsMenu();
		onDrawerOpened();
	}

	protected void closeDrawer() {
		if (mDrawerPanel == null || !mDrawerOpen) {
			return;
		}
		mDrawerOpen = false;
		mDrawerPanel.setVisibility(View.GONE);
		mDrawerScrim.setVisibility(View.GONE);
		invalidateOptionsMenu();
		onDrawerClosed();
	}

	/**
	 * Called once the drawer is open; the drive status rings slide in. Subclasses call super.
	 */
	protected void onDrawerOpened() {
		// Skipped while the fragment has no views yet, for example on a drag right after creation.
		ConnectNavigationFragment nav = getNavigationFragment();
		if (nav != null) {
			nav.animateDeviceStatusIconsIn();
		}
	}

	/**
	 * Called once the drawer is closed; the status rings are put back for the next opening.
	 * Subclasses call super.
	 */
	protected void onDrawerClosed() {
		ConnectNavigationFragment nav = getNavigationFragment();
		if (nav != null) {
			nav.animateDeviceStatusIconsOut();
		}
	}

	private ConnectNavigationFragment getNavigationFragment() {
		ConnectNavigationFragment nav = (ConnectNavigationFragment) getFragmentManager()
				.findFragmentByTag(ConnectNavigationFragment.FRAG_TAG);
		// Its views exist only once the fragment has been created into the drawer.
		return (nav != null && nav.getView() != null) ? nav : null;
	}

	/**
	 * A drawer menu entry asks for a screen: close the drawer and start it.
	 */
	@Override
	public void onActivityRequested(Intent intent) {
		// Closing first runs onDrawerClosed, which resets the status icons before the new screen
		// starts.
		closeDrawer();
		startActivity(intent);
	}

	/**
	 * Sets the title: the drive name at the root, the folder name below it. Below the root the
	 * home button goes up one level (Back); at the root it toggles the drawer.
	 */
	public void updateActionBar(boolean atRoot, String title) {
		// Stored even without an action bar, so the home button and the end of search still use it
		// later.
		mAtRoot = atRoot;
		mTitle = title;
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(title);
			// In search mode the title text is updated but stays hidden behind the search field.
			actionBar.setDisplayShowTitleEnabled(!mInSearchMode);
			applyHomeButton();
		}
	}

	private void applyHomeButton() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			// Home is always enabled and shown with an indicator; only the icon changes between
			// the root and deeper levels.
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			// 0 puts back the theme's up arrow.
			actionBar.setHomeAsUpIndicator(mAtRoot ? R.drawable.app_ic_drawer : 0);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button's meaning depends on state, checked in this order: close an open drawer,
		// else leave search, else open the drawer at the root, else go back one level.
		if (item.getItemId() == android.R.id.home) {
			if (mDrawerOpen) {
				closeDrawer();
			} else if (mInSearchMode) {
				endSearch();
				// Reapplies the stored title and home icon once the search field is gone.
				updateActionBar(mAtRoot, mTitle);
			} else if (mAtRoot) {
				openDrawer();
			} else {
				// Going through onBackPressed lets subclasses that override Back handle the step
				// up.
				onBackPressed();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/*
	 * Back closes an open drawer first. Subclasses that handle Back themselves still get this
	 * through the key event.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// While the drawer is open, both the down and the up of Back are consumed and only the up
		// closes it. One press therefore closes the drawer and does not also go back.
		if (mDrawerOpen && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				closeDrawer();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onBackPressed() {
		// Covers calls that reach onBackPressed directly rather than through the key event.
		if (mDrawerOpen) {
			closeDrawer();
			return;
		}
		super.onBackPressed();
	}

	// ---------------------------------------------------------------------------------------------
	// Search mode
	// ---------------------------------------------------------------------------------------------

	/**
	 * Starts search mode: a text field in the action bar, whose text goes to the handler as the
	 * user types.
	 */
	public void doSearch(ISearchFilterChangedHandler handler) {
		// The watcher reads mSearchHandler each time, so a later doSearch replaces the handler for
		// the same field.
		mSearchHandler = handler;
		mInSearchMode = true;

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			if (mSearchField == null) {
				// The action bar's themed context styles the field to match the bar.
				mSearchField = new EditText(actionBar.getThemedContext());
				mSearchField.setSingleLine(true);
				mSearchField.setHint(R.string.app_search_hint);
				mSearchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
				mSearchField.setTypeface(ConnectUIFactory.getRegularTypeface());
				mSearchField.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// Skips text set from code through setSearchFieldText, so only typing is
						// reported.
						if (mSettingSearchText) {
							return;
						}
						// Each change reports the whole text: typing "ab" sends "a", then "ab".
						mSearchFilter = s.toString();
						if (mSearchHandler != null) {
							mSearchHandler.searchFilterChanged(mSearchFilter);
						}
					}
				});
			}
			// Restores the kept filter without reporting it again.
			setSearchFieldText(mSearchFilter);
			actionBar.setCustomView(mSearchField, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			// The custom view stands in for the title until endSearch.
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			// Focus plus an implicit keyboard request let the user type at once.
			mSearchField.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.showSoftInput(mSearchField, InputMethodManager.SHOW_IMPLICIT);
			}
		}
		// Lets the screen swap in its search menu.
		invalidateOptionsMenu();
	}

	/**
	 * Ends search mode: the handler gets "" (show everything) and the title comes back.
	 */
	public void endSearch() {
		// Returns early when not searching, so the handler is not told "" twice.
		if (!mInSearchMode) {
			return;
		}
		mInSearchMode = false;
		// Detaching the handler first, together with mSettingSearchText, means it hears "" once,
		// from the explicit call below, and not also from the watcher.
		ISearchFilterChangedHandler handler = mSearchHandler;
		mSearchHandler = null;
		mSearchFilter = "";
		setSearchFieldText("");
		if (handler != null) {
			handler.searchFilterChanged("");
		}

		hideKeyboard();
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			// Puts back the title kept from the last updateActionBar.
			actionBar.setTitle(mTitle);
		}
		invalidateOptionsMenu();
	}

	public boolean isInSearchMode() {
		return mInSearchMode;
	}

	/**
	 * True while the search field is up and the drawer closed: the screen shows its search menu
	 * instead of its normal one.
	 */
	public boolean shouldShowSearch() {
		return mInSearchMode && !mDrawerOpen;
	}

	/**
	 * Sets the filter without reporting it (e.g. "" when the listing moves to another folder).
	 */
	public void setSearchFilter(String filter) {
		// null is stored as "", so getSearchFilter never returns null.
		mSearchFilter = (filter == null) ? "" : filter;
		setSearchFieldText(mSearchFilter);
	}

	public String getSearchFilter() {
		return mSearchFilter;
	}

	private void setSearchFieldText(String text) {
		// Skipping equal text avoids moving the cursor and a needless change event.
		if (mSearchField != null && !mSearchField.getText().toString().equals(text)) {
			// The flag brackets setText because the watcher fires inside that call; the cursor
			// then goes to the end, at 3 for "abc".
			mSettingSearchText = true;
			mSearchField.setText(text);
			mSearchField.setSelection(text.length());
			mSettingSearchText = false;
		}
	}

	private void hideKeyboard() {
		// There is nothing to hide before the search field exists; its window token names the
		// window to hide the keyboard from.
		if (mSearchField != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);
			}
		}
	}
}
