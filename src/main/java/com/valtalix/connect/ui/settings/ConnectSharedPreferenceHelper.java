/*
 * Wraps the app's default SharedPreferences in one lazily created, process-wide instance and reads
 * the photo slideshow settings from it, turning stored strings into ints. getInstance must get a
 * non-null context on the first call, which creates the instance; later calls return that instance
 * and ignore their argument. Each getter looks its key up through a string resource and falls back
 * to a fixed default when the stored text is missing or not a number.
 */
package com.valtalix.connect.ui.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.valtalix.connect.R;

/**
 * Local cache and convenience methods around the application's default
 * SharedPreferences that are commonly accessed.
 */
public class ConnectSharedPreferenceHelper {
    private static final Object INSTANCE_LOCK = new Object();
    private static ConnectSharedPreferenceHelper INSTANCE = null;
    
    private Resources mResources = null;
    private SharedPreferences mSharedPreferences = null;
    
    /**
     * The caller passes the application context, so the static instance never keeps a reference to
     * an activity or service.
     */
    private ConnectSharedPreferenceHelper(Context applicationContext) {
        //to be used from any context, pull out and use the applicationContext
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        mResources = applicationContext.getResources();
    }
    
    public static final ConnectSharedPreferenceHelper getInstance(Context context) {
        // The lock makes the null check and the creation one step, so two threads calling at once
        // cannot build two instances.
        synchronized(INSTANCE_LOCK) {
            if(INSTANCE == null) {
                // A null context only fails while no instance exists; once one is built,
                // getInstance(null) returns it without error.
                if(context == null) {
                    throw new RuntimeException("Error creating ConnectSharedPreferenceHelper instance.  Supplied context was null.");
                }
                INSTANCE = new ConnectSharedPreferenceHelper(context.getApplicationContext());
            }           
            return INSTANCE;
        }
    }
    
    public SharedPreferences getSharedPreferences() {
        return mSharedPreferences;
    }
    
    public int getPhotosSlideshowTransitionType() {
        // The preference is stored as text, so it is parsed here: a stored "3" gives 3, and a
        // missing key gives "0" and so 0.
        String prefValue = mSharedPreferences.getString(mResources.getString(R.string.settings_photoViewerSlideshow_transition_prefKey), "0");
        int retval = 0;
        try {
            // On text that is not an int, such as "" or "abc", the exception is swallowed and
            // retval keeps its initial 0.
            retval = Integer.parseInt(prefValue);
        } catch (NumberFormatException e) {
            //ignore
        }
        return retval;
    }
    
    public int getPhotosSlideshowTransitionTiming() {
        // The default string and the fallback both give 2000: a stored "1500" gives 1500, while a
        // missing or unparsable value gives 2000.
        String prefValue = mSharedPreferences.getString(mResources.getString(R.string.settings_photoViewerSlideshow_transitionTiming_prefKey), "2000");
        int retval = 2000;
        try {
            retval = Integer.parseInt(prefValue);
        } catch (NumberFormatException e) {
            //ignore
        }
        return retval;
    }
}
