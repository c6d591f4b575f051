/*
 * Builds the two slideshow setting groups, transition type and slide duration, and keeps them in
 * static fields so callers share one copy per process. Each group is created on first request from
 * string resources. Its entry whose text equals the value stored in default shared preferences is
 * marked selected, or the fade or five-second entry when nothing is stored. The settings screen
 * reads the groups through getSlideShowSettings and writes choices through
 * SlideShowSettingType.setSelectedSetting. getSelectedAnimationType and getSelectedDuration return
 * the stored choice as display text.
 */
package com.valtalix.connect.ui.devicebrowser.photos.slideshow;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valtalix.connect.R;

import java.util.ArrayList;
import java.util.List;

public class SlideShowSettings {

	/**
	 * Returns a new array on each call but the same two group objects, animation first; this order
	 * sets the header order on screen.
	 */
	public static SlideShowSettingType[] getSlideShowSettings(Context ctx) {
		if (animationType == null) {
			animationType = getAnimationSettings(ctx);
		}
		if (slideDuration == null) {
			slideDuration = getSlideDurationSettings(ctx);
		}
		return new SlideShowSettingType[] { animationType , slideDuration};			
	}
	
	public static SlideShowSettingType getAnimationSettings(Context ctx) {
		if (animationType == null) {
			// The field is set before getSelectedAnimationType runs because that method calls back
			// into getAnimationSettings; with the field already non-null, the nested call returns
			// this partly built group instead of recursing again.
			animationType = new SlideShowSettingType(ctx, ctx.getString(R.string.settings_photoViewerSlideshow_transition_title), ctx.getString(R.string.settings_photoViewerSlideshow_transition_prefKey));
			String selected = getSelectedAnimationType(ctx);
			String flipFromLeft = ctx.getString(R.string.slideshow_settings_transition_type_flip_from_left); 
			// Each entry keeps its displayed text as name and its resource id as id, and starts
			// selected when that text equals the stored or default value.
			animationType.getSettings().add(new SlideShowSetting(flipFromLeft, R.string.slideshow_settings_transition_type_flip_from_left, flipFromLeft.equals(selected)));
			String flipFromRight = ctx.getString(R.string.slideshow_settings_transition_type_flip_from_right); 
			animationType.getSettings().add(new SlideShowSetting(flipFromRight, R.string.slideshow_settings_transition_type_flip_from_right, flipFromRight.equals(selected)));
			String slideFromLeft = ctx.getString(R.string.slideshow_settings_transition_type_slide_from_left); 
			animationType.getSettings().add(new SlideShowSetting(slideFromLeft, R.string.slideshow_settings_transition_type_slide_from_left, slideFromLeft.equals(selected)));
			String slideFromRight = ctx.getString(R.string.slideshow_settings_transition_type_slide_from_right); 
			animationType.getSettings().add(new SlideShowSetting(slideFromRight, R.string.slideshow_settings_transition_type_slide_from_right, slideFromRight.equals(selected)));
			String fade = ctx.getString(R.string.slideshow_settings_transition_type_fade); 
			animationType.getSettings().add(new SlideShowSetting(fade, R.string.slideshow_settings_transition_type_fade, fade.equals(selected)));
		}
		return animationType;
	}
	
	public static SlideShowSettingType getSlideDurationSettings(Context ctx) {
		if (slideDuration == null) {
			// Same order as the transition group: the field is assigned first so the call back in
			// from getSelectedDuration finds it.
			slideDuration = new SlideShowSettingType(ctx, ctx.getString(R.string.settings_photoViewerSlideshow_transitionTiming_title), ctx.getString(R.string.settings_photoViewerSlideshow_transitionTiming_prefKey));
			// With nothing stored this is the five-seconds text, so the third entry starts
			// selected.
			String selected = getSelectedDuration(ctx);
			String twoSeconds = ctx.getString(R.string.slideshow_settings_transition_time_2_seconds); 
			slideDuration.getSettings().add(new SlideShowSetting(twoSeconds, R.string.slideshow_settings_transition_time_2_seconds, twoSeconds.equals(selected)));
			String threeSeconds = ctx.getString(R.string.slideshow_settings_transition_time_3_seconds); 
			slideDuration.getSettings().add(new SlideShowSetting(threeSeconds, R.string.slideshow_settings_transition_time_3_seconds, threeSeconds.equals(selected)));
			String fiveSeconds = ctx.getString(R.string.slideshow_settings_transition_time_5_seconds); 
			slideDuration.getSettings().add(new SlideShowSetting(fiveSeconds, R.string.slideshow_settings_transition_time_5_seconds, fiveSeconds.equals(selected)));
			String tenSeconds = ctx.getString(R.string.slideshow_settings_transition_time_10_seconds); 
			slideDuration.getSettings().add(new SlideShowSetting(tenSeconds, R.string.slideshow_settings_transition_time_10_seconds, tenSeconds.equals(selected)));
			String twentySeconds = ctx.getString(R.string.slideshow_settings_transition_time_20_seconds); 
			slideDuration.getSettings().add(new SlideShowSetting(twentySeconds, R.string.slideshow_settings_transition_time_20_seconds, twentySeconds.equals(selected)));
		}
		return slideDuration;
	}
	
	/**
	 * Process-wide caches filled on first use; they hold the selection flags the settings grid
	 * displays.
	 */
	private static SlideShowSettingType animationType;
	private static SlideShowSettingType slideDuration;
	
	public static class SlideShowSettingType {
		
		public SlideShowSettingType(Context ctx, String name, String key) {
			this.name = name;
			this.key = key;
			this.settings = new ArrayList<SlideShowSetting>();
		}
		
		/**
		 * Commits synchronously, then flags only the entries whose name equals newSetting's name;
		 * groups other than this one are not touched.
		 */
		public void setSelectedSetting(Context ctx, SlideShowSetting newSetting) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
			// The stored value is the entry's display text, which is what the group builders
			// compare against.
			pref.edit().putString(key, newSetting.getName()).commit();
			for (SlideShowSetting setting : settings) {
				setting.setSelected(setting.getName().equals(newSetting.getName()));
			}
		}
		
		public String getSelectedSetting(Context ctx) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
			// Null when this key was never written, and callers substitute their own default.
			return pref.getString(key, null);
		}
		
		public String getName() { return name; }
		public String getKey() { return key; }
		public List<SlideShowSetting> getSettings() { return settings; }
		
		private String name;
		private String key;
		private ArrayList<SlideShowSetting> settings;
	}
	
	/**
	 * One selectable entry; selected is mutable so the cached instance reflects the latest choice.
	 */
	public static class SlideShowSetting {
		
		public SlideShowSetting(String name, int id, boolean selected) {
			this.name = name;
			this.id = id;
			this.selected = selected;
		}
		
		public String getName() { return name; }
		public int getId() { return id; }
		public boolean isSelected() { return selected; }
		public void setSelected(boolean selected) { this.selected = selected; }
		
		private String name;
		private int id;
		private boolean selected;
	}
	
	/**
	 * May build the cached transition group as a side effect, and falls back to the fade text when
	 * no transition has been stored.
	 */
	public static String getSelectedAnimationType(Context ctx) {
		
		String selectedAnimationType = getAnimationSettings(ctx).getSelectedSetting(ctx);
		if (selectedAnimationType == null) {
			selectedAnimationType = ctx.getString(R.string.slideshow_settings_transition_type_fade);
		}
		return selectedAnimationType;
	}
	
	/**
	 * May build the cached duration group as a side effect, and falls back to the five-seconds
	 * text when no duration has been stored.
	 */
	public static String getSelectedDuration(Context ctx) {
		String selectedDuration = getSlideDurationSettings(ctx).getSelectedSetting(ctx);
		if (selectedDuration == null) {
			selectedDuration = ctx.getString(R.string.slideshow_settings_transition_time_5_seconds);
		}
		return selectedDuration;
	}
	
}
