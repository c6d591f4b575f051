/*
 * Hosts a swipeable pager of five music pages (artists, albums, songs, playlists and genres) with
 * a page indicator bound to it. The pager adapter records each fragment it instantiates by
 * position in a SparseArray, so sortOptionSelected can forward a sort choice to the visible page.
 * Only the first page fragment each adapter creates is built with the layout animation on; the
 * rest are built with it off.
 */
package com.valtalix.connect.ui.devicebrowser.music;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valtalix.connect.R;
import com.valtalix.connect.ui.devicebrowser.AbstractConnectDeviceBrowserFragment;
import com.valtalix.connect.ui.devicebrowser.music.albums.ConnectMusicAlbumsFragment;
import com.valtalix.connect.ui.devicebrowser.music.artists.ConnectMusicArtistFragment;
import com.valtalix.connect.ui.devicebrowser.music.genres.ConnectMusicGenreFragment;
import com.valtalix.connect.ui.devicebrowser.music.playlist.ConnectMusicPlaylistFragment;
import com.valtalix.connect.ui.devicebrowser.music.songs.ConnectMusicSongsFragment;
import com.viewpagerindicator.PageIndicator;

public class ConnectDeviceBrowserMusicFragment extends AbstractConnectDeviceBrowserFragment {
	
	public static final String LOG_TAG = ConnectDeviceBrowserMusicFragment.class.getSimpleName();
	/**
	 * The tag is built from the fully qualified class name.
	 */
	public static final String FRAG_TAG = "fragment-" + ConnectDeviceBrowserMusicFragment.class.getName();
	
	
	private ViewPager mMusicViewPager = null;
	private PageIndicator mMusicViewPagerIndicator = null;
	private MusicFragmentPagerAdapter mMusicViewPagerAdapter = null;
	
	public static final ConnectDeviceBrowserMusicFragment newInstance() {

		final ConnectDeviceBrowserMusicFragment retval = new ConnectDeviceBrowserMusicFragment();

		return retval;
	}
	
	@Override
	public String getFragmentTag() {
		return FRAG_TAG;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View retval = inflater.inflate(R.layout.device_browser_music_fragment, container, false);
		mMusicViewPager = (ViewPager)retval.findViewById(R.id.deviceBrowser_music_viewPager);
		mMusicViewPagerIndicator = (PageIndicator)retval.findViewById(R.id.deviceBrowser_music_viewPagerIndicator);
		// The child fragment manager makes the pages nested fragments owned by this fragment.
		mMusicViewPagerAdapter = new MusicFragmentPagerAdapter(getChildFragmentManager());
		mMusicViewPager.setAdapter(mMusicViewPagerAdapter);
		mMusicViewPagerIndicator.setViewPager(mMusicViewPager);
		
		return retval;
	}
	
	@Override
	public void sortOptionSelected(int sortOption) {
		// Depends on the visible page having been recorded by instantiateItem, and on every page
		// being an AbstractConnectMusicFragment.
		AbstractConnectMusicFragment<?> fragment = (AbstractConnectMusicFragment<?>)mMusicViewPagerAdapter.getCurrentFragmentAtIndex(mMusicViewPager.getCurrentItem());
		fragment.sortOptionSelected(sortOption);
	}

	private class MusicFragmentPagerAdapter extends FragmentPagerAdapter {
		
		/**
		 * Page titles and getCount both come from this array, giving five pages; getItem maps
		 * positions 0 to 3 explicitly and sends every other position to genres.
		 */
		private final String[] TITLES_ARRAY = { "Artists", "Albums", "Songs", "Playlists", "Genres" };
		/**
		 * A one-shot flag that shouldAnimate uses up on the first call.
		 */
		private boolean animate = true;
		
		private SparseArray<Fragment> fragments;
		
		public MusicFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
			fragments = new SparseArray<Fragment>();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES_ARRAY[position];
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			
			if (position == 0) {
				fragment = ConnectMusicArtistFragment.newInstance(shouldAnimate());
			} else if (position == 1) {
				fragment =  ConnectMusicAlbumsFragment.newInstance(shouldAnimate());
			} else if (position == 2) {
				fragment =  ConnectMusicSongsFragment.newInstance(shouldAnimate());
			} else if (position == 3) {
				fragment =  ConnectMusicPlaylistFragment.newInstance(shouldAnimate());
			} else {
				fragment =  ConnectMusicGenreFragment.newInstance(shouldAnimate());
			}
			
			return fragment;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass returns either a fragment the FragmentManager already holds or a new
			// one from getItem, so recording it here covers both cases, while getItem sees only
			// new ones.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			fragments.put(position, fragment);
			return fragment;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The entry is removed before the page is torn down, so the array keeps only live
			// pages.
			fragments.delete(position);
			super.destroyItem(container, position, object);
		}

		@Override
		public int getCount() {
			return TITLES_ARRAY.length;
		}
		
		public Fragment getCurrentFragmentAtIndex(int position) {
			return fragments.get(position);
		}
		
		private boolean shouldAnimate() {
			// Example: the first getItem call receives true and every later call receives false.
			boolean shouldAnimate = animate;
			animate = false;
			return shouldAnimate;
		}
	}

}
