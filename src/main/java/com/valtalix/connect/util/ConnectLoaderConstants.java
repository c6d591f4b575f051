package com.valtalix.connect.util;

/**
 * <br/>
 * <br/>
 * Purpose:<br/>
 * Static class to define loader IDs.  Loaders are unique to a particular LoaderManager (an instance of an activity or fragment.)
 * The variables in this static class cover all of the loaders used in this app.
 * <br/>
 */
public class ConnectLoaderConstants {
	
	/**
	 * Each ID must be unique within one LoaderManager, so a new loader takes the next unused
	 * number after 1005.
	 */
	public static final int LOADER_ID_DEVICE_PICKER = 1000;
	public static final int LOADER_ID_CONTACTS = 1001;
	public static final int LOADER_ID_MY_DOWNLOADS_FILE_BROWSER = 1002;
	public static final int LOADER_ID_MY_DOWNLOADS_SELECT_DIRECTORY = 1003;
	public static final int LOADER_ID_MUSIC_FRAGMENT = 1004;
	public static final int LOADER_ID_MUSIC_DETAIL_ACTIVITY = 1005;
	

}
