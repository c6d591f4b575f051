/*
 * Checks how the slideshow settings follow stored preferences: a duration saved under the timing
 * key shows as selected in the second setting group, and the transition group, with nothing stored
 * for it, falls back to Fade.
 */
package com.valtalix.connect.ui.devicebrowser.photos.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.valtalix.connect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SlideShowSettingsTest {

    @Test
    public void marksTheStoredDurationAndDefaultsTheTransitionToFade() {
        Context ctx = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the stored duration is in place before
        // getSlideShowSettings reads the default preferences.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString(ctx.getString(R.string.settings_photoViewerSlideshow_transitionTiming_prefKey), "10 seconds")
                .commit();

        SlideShowSettings.SlideShowSettingType[] types = SlideShowSettings.getSlideShowSettings(ctx);
        assertEquals("Transition", types[0].getName());
        // With no transition stored, the fifth transition option (index 4) is selected; of the
        // five durations, index 3 is expected to match the stored "10 seconds".
        assertTrue(types[0].getSettings().get(4).isSelected());
        assertEquals(5, types[1].getSettings().size());
        assertTrue(types[1].getSettings().get(3).isSelected());
        assertEquals("Fade", SlideShowSettings.getSelectedAnimationType(ctx));
        assertEquals("10 seconds", SlideShowSettings.getSelectedDuration(ctx));
    }
}
