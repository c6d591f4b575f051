/*
 * Provides the analytics vocabulary and helpers for the app: screen names, event names, per-event
 * attribute keys and allowed attribute values, grouped in nested classes. It also holds static
 * usage counters and elapsed-time timers, and functions that turn raw numbers into fixed range
 * labels. Every timer class follows the same call order: initializeTimer zeroes the total and
 * starts, startTimer records a wall-clock start, and stopTimer adds the elapsed milliseconds once
 * per start. All state lives in static fields, so it is shared process-wide. engage forwards to
 * Apptentive, and setCustomDimension writes three Localytics custom dimension slots.
 */
package com.valtalix.connect.localytics;

import android.app.Activity;
import com.lorberia.sdk.impl.Log;

import com.apptentive.android.sdk.Apptentive;
import com.localytics.android.Localytics;

import java.util.ArrayList;
import java.util.List;

public class LocalyticsConstants 
{
	private static boolean bFirstRun=true;
	public static boolean isAppLaunchEventTagged = false;
	
	public static boolean isDataSharingOn = false;
	public static int iSession = 0;
	
	public static List<String> custom_dimensions = new ArrayList<String>();
	
	/**
	 * Media kind codes, each distinct, running from 1 to 4.
	 */
	public static int PHOTO 	= 1;
	public static int MUSIC 	= 2;
	public static int VIDEO 	= 3;
	public static int OTHER 	= 4;
	

	
	// CUSTOM DIMENSIONS
	public static String IS_DRIVE_CONNECTED_TO_INTERNET = "No";
	
	// ================== MESSAGING API ===========
	
	public static boolean engage(Activity activity, String tag_name) {
		// Passes the tag straight to Apptentive and returns its boolean result unchanged; no local
		// state is read or written.
		return Apptentive.engage(activity, tag_name);
	}
	
	// ================== MESSAGING API ===========
	
	public class SCREEN_NAME
	{
		/**
		 * Reports use these string values, not the field names. Renaming a field leaves reported
		 * screen names as they are, but editing a value changes what is reported.
		 */
		public static final String WALKTHROUGH 					= "Walkthrough";
		public static final String SPLASH_SCREEN 				= "Splash Screen";
		public static final String DEVICE_PICKER 				= "Device Picker";
		public static final String GETTING_STARTED 				= "Getting Started";
		public static final String HOME_SCREEN 					= "Home Screen";
		public static final String CONTACTS_BACKUP 				= "Contacts - Backup";
		public static final String CONTACTS_RESTORE 			= "Contacts - Restore";
		public static final String GALLERY_BACKUP_SCREEN 		= "Gallery Backup Screen";			
		public static final String INTERNET_CONNECTION_SCREEN 	= "Internet Connection Screen";
		
		public static final String SET_PASSWORD_TO_DRIVE 		= "Set Password to Drive";
		public static final String TIPS_AND_TRICKS 				= "Tips & Tricks";
		public static final String HELP 						= "Help";
		
		public static final String MESSAGE_CENTER 				= "Message Center";
		public static final String MORE_INFO 					= "More Info";
		public static final String ONLINE_SUPPORT 				= "Online Support";
		
		public static final String VIDEO_PLAYER 				= "Video Player";
		public static final String PHOTO_VIEWER 				= "Photo Viewer";
		public static final String CONNECT_TO_WIFI_NETWORK 		= "Connect To Wi-Fi Network";
		public static final String OTHER_NETWORK 				= "Other Network";	
		
		public static final String SETTINGS 					= "Settings";
		public static final String POWER_SAVER_TIMER 			= "Power Saver Timer";
		public static final String CHANGE_DRIVE_NAME 			= "Change Drive Name";
		
		public static final String ABOUT 						= "About";
		
		public static final String LEGAL 						= "Legal";
		public static final String LICENSE 						= "License";
		public static final String PRIVACY_POLICY 				= "Privacy Policy";
		
		public static final String CAST_PICTURE 				= "Cast Picture";
		public static final String CAST_VIDEO 					= "Cast Video";
		
		public static final String DRIVE_NOT_CONNECTED 			= "Drive Not Connected";			
		public static final String TRANSFER_UPLOAD 				= "Transfer - Upload";
		public static final String TRANSFER_DOWNLOAD 			= "Transfer - Download";
		public static final String SELECT_FILES 				= "Select Files";		
		public static final String MY_DOWNLOADS 				= "My Downloads";		
		public static final String MUSIC_PLAYER 				= "Music Player";
		public static final String SELECT_MUSIC 				= "Select Music";  
		public static final String SELECT_PHOTOS 				= "Select Photos";
		public static final String SELECT_VIDEOS 				= "Select Videos";
		
	}
	
	public class EVENT_NAME
	{
		/**
		 * Event names. Most have a nested class of the same name below that holds the attribute
		 * keys sent with that event.
		 */
		public static final String DEVICE_SETTINGS 					= "Device Settings";
		public static final String APP_LAUNCH 						= "App Launch";
		public static final String SESSION_SUMMARY 					= "Session Summary";
		public static final String APP_ERROR 						= "App Error";
		public static final String TRANSFER_SUMMARY 				= "Transfer Summary";
		public static final String VIDEO_INFO 						= "Video Info";
		public static final String CONTACT_BACKUP 					= "Contact Backup";
		public static final String CONTACT_RESTORE 					= "Contact Restore";
		public static final String DRIVE_CONNECTION_SUMMARY 		= "Drive Connection Summary";
	}
	
	// ============= DEVICE SETTINGS ============
	public class DEVICE_SETTINGS
	{
		public class ATTRIBUTE_NAME
		{
			/**
			 * Attribute keys sent with the Device Settings event.
			 */
			public static final String AUTO_BACKUP 							= "Auto-Backup";
			public static final String INTERNET_WIFI 						= "Internet - WiFi";
			public static final String POWER_SAVER_TIME_MIN 				= "Power Saver Time [min]";
			public static final String WIFI_SECURITY						= "WiFi Security";
		}
	}

	//========== Session Summary
	public class SESSION_SUMMARY
	{
		public class ATTRIBUTE_NAME
		{
			/**
			 * Attribute keys for the Session Summary event: three view or play counts and three
			 * time-spent values labelled in seconds.
			 */
			public static final String NO_OF_PHOTOS_VIEWED 					= "# Photos Viewed";
			public static final String NO_OF_MUSIC_PLAYED 					= "# Music Played";
			public static final String NO_OF_DOCUMENTS_VIEWED 				= "# Documents Viewed";
			public static final String NO_OF_VIDEOS_PLAYED 					= "# of Videos Played";
			
			
			public static final String PHOTO_TIME_SPENT_SEC 				= "Photo Time Spent [sec]";
			public static final String MUSIC_TIME_SPENT_SEC 				= "Music Time Spent [sec]";
			public static final String VIDEO_TIME_SPENT_SEC 				= "Video Time Spent [sec]";
			
		}
	}
	
	//========== Transfer Summary
	public class TRANSFER_SUMMARY
	{
		public class ATTRIBUTE_NAME
		{
			/**
			 * Attribute keys for the Transfer Summary event. FILE_ORIGIN and FILE_DESTINATION take
			 * values from TRANSFER_SUMMARY_ORIGIN_DESTINATION_VALUE, and TRANSFER_TYPE takes
			 * values from TRANSFER_SUMMARY_TYPE_VALUE.
			 */
			public static final String NO_OF_FILES_TRANSFERRED 				= "# of Files Transferred";
			public static final String NO_OF_PHOTOS_TRANSFERRED 			= "# of Photos Transferred";
			public static final String NO_OF_MUSIC_TRANSFERRED 				= "# of Music Transferred";
			public static final String NO_OF_DOCUMENTS_TRANSFERRED 			= "# of Documents Transferred";
			public static final String NO_OF_VIDEOS_TRANSFERRED 			= "# of Videos Transferred ";
			public static final String TOTAL_TRANSFER_SIZE_GB 				= "Total Transfer Size [GB]";
			
			public static final String FILE_ORIGIN 							= "File Origin";
			public static final String FILE_DESTINATION 					= "File Destination";
			public static final String TRANSFER_TYPE 						= "Transfer Type";
		}
	}
	
	public class DRIVE_CONNECTION_SUMMARY
	{
		public class ATTRIBUTE_NAME
		{
			/**
			 * Drive memory attributes. The total and used figures are in GB and the last is a
			 * percentage, matching the labels from getDriveTotalMemoryBucket, getUsedMemoryBucket
			 * and getPercentage.
			 */
			public static final String DRIVE_MEMORY_TOTAL_GB 				= "Drive Memory Total [GB]";
			public static final String DRIVE_MEMORY_USED_GB 				= "Drive Memory Used [GB]";
			public static final String DRIVE_MEMORY_USED_PERCENTAGE 		= "Drive Memory Used [%]";
			
		}
	}
	
	//========== APP_LAUNCH
	public class APP_LAUNCH
	{
		public class ATTRIBUTE_NAME
		{
			/**
			 * SOURCE takes a value from APP_LAUNCH_SOURCE_VALUE. The remaining keys pair GB, count
			 * and percentage figures for the gallery, internal memory and SD card.
			 */
			public static final String SOURCE 									= "Source";					
			public static final String GALLERY_SIZE_GB 							= "Gallery Size [GB]";
			public static final String NO_OF_GALLERY_PHOTOS 					= "# of Gallery Photos";
			public static final String NO_OF_GALLERY_VIDEOS 					= "# of Gallery Videos";

			public static final String PHONE_INTERNAL_MEMORY_TOTAL_GB 			= "Phone Internal Memory Total [GB]";
			public static final String PHONE_INTERNAL_MEMORY_USED_GB 			= "Phone Internal Memory Used [GB]";
			public static final String PHONE_INTERNAL_MEMORY_USED_PERCENTAGE 	= "Phone Internal Memory Used [%]";
			
			public static final String PHONE_SD_CARD_MEMORY_TOTAL_GB 			= "Phone SD Card Memory Total [GB]";
			public static final String PHONE_SD_CARD_MEMORY_USED_GB 			= "Phone SD Card Memory Used [GB]";
			public static final String PHONE_SD_CARD_MEMORY_USED_PERCENTAGE		= "Phone SD Card Memory Used [%]";

		}
	}
	
	//========== CONTACT_BACKUP
	public class CONTACT_BACKUP
	{
		public class ATTRIBUTE_NAME
		{
			/**
			 * Single attribute key for the Contact Backup event, fitting the labels produced by
			 * getNoOfContactsBucket.
			 */
			public static final String NO_OF_CONTACTS_ARCHIVED 				= "# of Contacts Archived";					
		}
	}
	
	//========== CONTACT_RESTORE
	public class CONTACT_RESTORE
	{
		public class ATTRIBUTE_NAME
		{
			/**
			 * Single attribute key for the Contact Restore event.
			 */
			public static final String NO_OF_CONTACTS_RESTORED 				= "# of Contacts Restored";					
		}
	}
	
	//========== VIDEO INFO
	public class VIDEO_INFO
	{
		public class ATTRIBUTE_NAME
		{
			/**
			 * Attribute keys for the Video Info event: file and codec details, plus two keys that
			 * mark whether a subtitle or an audio track change occurred.
			 */
			public static final String FILE_EXTENSION 						= "File Extension";
			public static final String VIDEO_PLAYER 						= "Video Player";
			public static final String VIDEO_CODEC_NAME 					= "Video_Codec_Name";
			public static final String AUDIO_CODEC_NAME 					= "Audio_Codec_Name";
			public static final String AUDIO_CODEC_PROFILE 					= "Audio_Codec_Profile";
			
			public static final String SUBTITLE_USED 						= "Subtitle Used";
			public static final String AUDIO_TRACK_CHANGED 					= "Audio Track Changed";
			
		}
	}
	
	//========== APP_ERROR
	public class APP_ERROR
	{
		public class ATTRIBUTE_NAME
		{
			/**
			 * Single attribute key for the App Error event.
			 */
			public static final String TYPE_OF_ERROR 						= "Type of Error";					
		}
	}
	
	public class APP_LAUNCH_SOURCE_VALUE
	{
		/**
		 * Allowed values for the APP_LAUNCH SOURCE attribute.
		 */
		public static final String DIRECT 								= "Direct";	
		public static final String LOCAL_NOTIFICATION 					= "Local Notification";
		public static final String PUSH_NOTIFICATION 					= "Push Notification";
		public static final String OPEN_IN 								= "Open In";
	}
	public class TRANSFER_SUMMARY_TYPE_VALUE
	{
		/**
		 * Allowed values for the TRANSFER_SUMMARY TRANSFER_TYPE attribute.
		 */
		public static final String UPLOAD 								= "Upload";	
		public static final String DOWNLOAD 							= "Download";
		public static final String AUTO_SYNC 							= "Auto Sync";	
		public static final String MANUAL_SYNC 							= "Manual Sync";	
	}
	
	public class TRANSFER_SUMMARY_ORIGIN_DESTINATION_VALUE
	{
		/**
		 * Allowed values for FILE_ORIGIN and FILE_DESTINATION.
		 */
		public static final String PHONE								= "Phone";
		public static final String DRIVE 								= "Drive";
	}
	
	
	public static void initializeCustomDimensions()
	{
		// Fills all three custom dimension slots with defaults in one call, so no slot is left
		// unset before real values are known.
		setCustomDimension("NO", "NA", "NO");
	}
	
	public static void setCustomDimension(String isDeviceConnected, String firmwareVersion, String isSideLinkActive)
	{
		// The slot is fixed by argument position: 0 holds the connected flag, 1 the firmware
		// version and 2 the side-link flag. Swapping arguments at a call site stores values in the
		// wrong slots.
		Localytics.setCustomDimension(0, isDeviceConnected);
		Localytics.setCustomDimension(1, firmwareVersion);
		Localytics.setCustomDimension(2, isSideLinkActive);
	}
	
	public static class PHOTOS_SUMMARY_VALUE
	{
		/**
		 * Raw count of photos viewed, held as a plain int and updated by callers.
		 */
		public static int NO_OF_PHOTOS_VIEWED_RAW 				= 0;
		/**
		 * Wall-clock time in milliseconds at the most recent startTimer call.
		 */
		public static long TIME_SPENT_START 					= 0;
		/**
		 * Total milliseconds added up over every start/stop pair since the last initializeTimer.
		 */
		public static long TIME_SPENT 							= 0;
		
		/**
		 * Guards stopTimer so that each start adds its interval only once.
		 */
		static boolean isTimerStarted 							= false;
		
		public static void startTimer()
		{
			Log.e("", "startTimer");
			// Calling startTimer again before stopTimer moves the start time forward, so the
			// earlier part of the running interval is never added.
			isTimerStarted = true;
			TIME_SPENT_START = System.currentTimeMillis();
		}
		
		public static void stopTimer()
		{
			// Example: TIME_SPENT is 2000, the start is at 1000 and stop comes at 4500, so
			// TIME_SPENT becomes 2000 + 3500 = 5500. A second stop without a new start takes the
			// else branch and leaves the total unchanged.
			if(isTimerStarted)
			{
				Log.e("", "stopTimer");
				
				Log.e("", "stopTimer Before TIME_SPENT = " + TIME_SPENT);
				TIME_SPENT = TIME_SPENT + (System.currentTimeMillis() - TIME_SPENT_START);
				Log.e("", "stopTimer After TIME_SPENT = " + TIME_SPENT);
				
				isTimerStarted = false;
			}
			else
			{
				Log.e("", "stopTimer already called");
			}
		}
		
		public static void initializeTimer()
		{
			// Zeroing first and then starting discards both the old total and any interval still
			// running.
			TIME_SPENT = 0;
			startTimer();
		}
	}
	
	public static class DOCUMENTS_SUMMARY_VALUE
	{
		/**
		 * Counter only; document viewing has no timer here.
		 */
		public static int NO_OF_DOCUMENTS_VIEWED_RAW 			= 0;
	}
	
	public static class MUSIC_SUMMARY_VALUE
	{
		/**
		 * Same counter and timer pattern as the photo class. Its static fields are separate, so
		 * music timing runs independently of photo and video timing.
		 */
		public static int NO_OF_MUSIC_PLAYED_RAW 				= 0;
		public static long TIME_SPENT_START 					= 0;
		public static long TIME_SPENT 							= 0;
		
		static boolean isTimerStarted 							= false;
		
		public static void startTimer()
		{
			Log.e("", "startTimer");
			isTimerStarted = true;
			TIME_SPENT_START = System.currentTimeMillis();
		}
		
		public static void stopTimer()
		{
			if(isTimerStarted)
			{
				Log.e("", "stopTimer");
				
				Log.e("", "stopTimer Before TIME_SPENT = " + TIME_SPENT);
				// Adds elapsed milliseconds. Example: a start at 10000 and a stop at 12500 add
				// 2500 to the total.
				TIME_SPENT = TIME_SPENT + (System.currentTimeMillis() - TIME_SPENT_START);
				Log.e("", "stopTimer After TIME_SPENT = " + TIME_SPENT);
				
				isTimerStarted = false;
			}
			else
			{
				Log.e("", "stopTimer already called");
			}
		}
		
		public static void initializeTimer()
		{
			TIME_SPENT = 0;
			startTimer();
		}
	}
	
	public static class VIDEOS_SUMMARY_VALUE
	{
		/**
		 * Video counter and timer, with their own independent static fields.
		 */
		public static int NO_OF_VIDEOS_PLAYED_RAW 				= 0;
		public static long TIME_SPENT_START 					= 0;
		public static long TIME_SPENT 							= 0;
		
		static boolean isTimerStarted 							= false;
		
		public static void startTimer()
		{
			Log.e("", "startTimer");
			isTimerStarted = true;
			TIME_SPENT_START = System.currentTimeMillis();
		}
		
		public static void stopTimer()
		{
			if(isTimerStarted)
			{
				Log.e("", "stopTimer");
				
				Log.e("", "stopTimer Before TIME_SPENT = " + TIME_SPENT);
				// Same accumulation rule as the other timers: the total grows by now minus the
				// last start, once per start.
				TIME_SPENT = TIME_SPENT + (System.currentTimeMillis() - TIME_SPENT_START);
				Log.e("", "stopTimer After TIME_SPENT = " + TIME_SPENT);
				
				isTimerStarted = false;
			}
			else
			{
				Log.e("", "stopTimer already called");
			}
		}
		
		public static void initializeTimer()
		{
			TIME_SPENT = 0;
			startTimer();
		}
	}
	
	public static class TIME_SPENT_ON_PHOTO_VIEWER_VALUE
	{

		/**
		 * Timer without a counter; its state is separate from PHOTOS_SUMMARY_VALUE, even though
		 * both time photo activity.
		 */
		public static long TIME_SPENT_START 					= 0;
		public static long TIME_SPENT 							= 0;
		
		static boolean isTimerStarted 							= false;
		
		public static void startTimer()
		{
			Log.e("", "startTimer");
			isTimerStarted = true;
			TIME_SPENT_START = System.currentTimeMillis();
		}
		
		public static void stopTimer()
		{
			if(isTimerStarted)
			{
				Log.e("", "stopTimer");
				
				Log.e("", "stopTimer Before TIME_SPENT = " + TIME_SPENT);
				// Adds only when a start is pending. A stop with no start before it leaves
				// TIME_SPENT unchanged.
				TIME_SPENT = TIME_SPENT + (System.currentTimeMillis() - TIME_SPENT_START);
				Log.e("", "stopTimer After TIME_SPENT = " + TIME_SPENT);
				
				isTimerStarted = false;
			}
			else
			{
				Log.e("", "stopTimer already called");
			}
		}
		
		public static void initializeTimer()
		{
			TIME_SPENT = 0;
			startTimer();
		}
	}
	
	public static class TIME_SPENT_ON_MUSIC_PLAYER_VALUE
	{
		/**
		 * Music player timer, with the same start/stop/initialize rules and its own static state.
		 */
		public static long TIME_SPENT_START 					= 0;
		public static long TIME_SPENT 							= 0;
		
		static boolean isTimerStarted 							= false;
		
		public static void startTimer()
		{
			Log.e("", "startTimer");
			isTimerStarted = true;
			TIME_SPENT_START = System.currentTimeMillis();
		}
		
		public static void stopTimer()
		{
			if(isTimerStarted)
			{
				Log.e("", "stopTimer");
				
				Log.e("", "stopTimer Before TIME_SPENT = " + TIME_SPENT);
				// Example: total 0, start at 500, stop at 1700 gives a total of 1200.
				TIME_SPENT = TIME_SPENT + (System.currentTimeMillis() - TIME_SPENT_START);
				Log.e("", "stopTimer After TIME_SPENT = " + TIME_SPENT);
				
				isTimerStarted = false;
			}
			else
			{
				Log.e("", "stopTimer already called");
			}
		}
		
		public static void initializeTimer()
		{
			TIME_SPENT = 0;
			startTimer();
		}
	}
	
	public static class TIME_SPENT_ON_VIDEO_PLAYER_VALUE
	{
		/**
		 * Video player timer, with the same pattern and its own static state.
		 */
		public static long TIME_SPENT_START 					= 0;
		public static long TIME_SPENT 							= 0;
		
		static boolean isTimerStarted 							= false;
		
		public static void startTimer()
		{
			Log.e("", "startTimer");
			isTimerStarted = true;
			TIME_SPENT_START = System.currentTimeMillis();
		}
		
		public static void stopTimer()
		{
			if(isTimerStarted)
			{
				Log.e("", "stopTimer");
				
				Log.e("", "stopTimer Before TIME_SPENT = " + TIME_SPENT);
				// Accumulates milliseconds, not seconds, because the difference comes straight
				// from System.currentTimeMillis.
				TIME_SPENT = TIME_SPENT + (System.currentTimeMillis() - TIME_SPENT_START);
				Log.e("", "stopTimer After TIME_SPENT = " + TIME_SPENT);
				
				isTimerStarted = false;
			}
			else
			{
				Log.e("", "stopTimer already called");
			}
		}
		
		public static void initializeTimer()
		{
			TIME_SPENT = 0;
			startTimer();
		}
	}
	
	// ================= FUNCTIONS ===============
	
	public static String getDriveTotalMemoryBucket(float x)
	{
		// Returns the upper bound of the GB range containing x. Examples: 8 gives "008", 20.5
		// gives "032", and 300 gives "128", because everything above 64 collapses to one label.
		// Negative input matches no branch and returns the empty string.
		String str 											= "";
		
		if(x >= 0 && x <=8)
			str 											= "008";
		else if(x > 8 && x <= 16)
			str 											= "016";
		else if(x > 16 && x <= 32)
			str 											= "032";
		else if(x > 32 && x <= 64)
			str 											= "064";
		else if(x > 64)
			str 											= "128";
		
		return str;
	}
	
	public static String getTotalMemoryBucket(float x)
	{
		String str 											= "";
		
		// Same boundaries as getDriveTotalMemoryBucket, but the label shows both ends. 64 gives
		// "032 - 064", and any value above 64, even 500, gives "064 - 128"; negative input returns
		// "".
		if(x >= 0 && x <=8)
			str 											= "000 - 008";
		else if(x > 8 && x <= 16)
			str 											= "008 - 016";
		else if(x > 16 && x <= 32)
			str 											= "016 - 032";
		else if(x > 32 && x <= 64)
			str 											= "032 - 064";
		else if(x > 64)
			str 											= "064 - 128";
		
		return str;
	}
	
	
	public static String getUsedMemoryBucket(float x)
	{
		String str 											= "";
		
		// The second branch has no lower bound, so any negative value also lands in "<= 001".
		// Example: -3 gives "<= 001". Steps are 5 wide up to 60, then 15 and 25 wide.
		if(x == 0)
			str 											= "000";
		else if(x <= 1)
			str 											= "<= 001";
		else if(x > 1 && x <=5)
			str 											= "001 - 005";
		else if(x > 5 && x <=10)
			str 											= "005 - 010";
		else if(x > 10 && x <=15)
			str 											= "010 - 015";
		else if(x > 15 && x <=20)
			str 											= "015 - 020";
		else if(x > 20 && x <=25)
			str 											= "020 - 025";
		else if(x > 25 && x <=30)
			str 											= "025 - 030";
		else if(x > 30 && x <=35)
			str 											= "030 - 035";
		else if(x > 35 && x <=40)
			str 											= "035 - 040";
		else if(x > 40 && x <=45)
			str 											= "040 - 045";
		else if(x > 45 && x <=50)
			str 											= "045 - 050";
		else if(x > 50 && x <=55)
			str 											= "050 - 055";
		else if(x > 55 && x <=60)
			str 											= "055 - 060";
		else if(x > 60 && x <=75)
			str 											= "060 - 075";
		else if(x > 75 && x <=100)
			str 											= "075 - 100";
		else if(x > 100)
			str 											= "100+";
		
		return str;
	}	
	
	
	public static String getSizeBucketGB(float x)
	{
		String str 											= "";
		
		// x is a float widened to double for these comparisons with decimal literals. 0.1f is
		// slightly above the double 0.1, so it lands in "0.1 - 0.2" rather than "0.0 - 0.1".
		// Negative input returns "".
		if(x == 0)
			str 											= "0.0";
		else if(x > 0 && x <= 0.1)
			str 											= "0.0 - 0.1";
		else if(x > 0.1 && x <= 0.2)
			str 											= "0.1 - 0.2";
		else if(x > 0.2 && x <= 0.3)
			str 											= "0.2 - 0.3";
		else if(x > 0.3 && x <= 0.4)
			str 											= "0.3 - 0.4";
		else if(x > 0.4 && x <= 0.5)
			str 											= "0.4 - 0.5";
		else if(x > 0.5 && x <= 0.6)
			str 											= "0.5 - 0.6";
		else if(x > 0.6 && x <= 0.7)
			str 											= "0.6 - 0.7";
		else if(x > 0.7 && x <= 0.8)
			str 											= "0.7 - 0.8";
		else if(x > 0.8 && x <= 0.9)
			str 											= "0.8 -0.9";
		else if(x > 0.9 && x <= 1)
			str 											= "0.9 - 1.0";
		else if(x > 1 && x <= 1.5)
			str 											= "1.0 - 1.5";
		else if(x > 1.5 && x <= 2.0)
			str 											= "1.5 - 2.0";
		else if(x > 2.0 && x <= 2.5)
			str 											= "2.0 - 2.5";
		else if(x > 2.5 && x <= 3.0)
			str 											= "2.5 - 3.0";
		else if(x > 3.0 && x <= 3.5)
			str 											= "3.0 - 3.5";
		else if(x > 3.5 && x <= 4.0)
			str 											= "3.5 - 4.0";
		else if(x > 4.0 && x <= 4.5)
			str 											= "4.0 - 4.5";
		else if(x > 4.5 && x <= 5.0)
			str 											= "4.5 - 5.0";
		else if(x > 5)
			str 											= "5.0+";
		
		return str;
	}	
	
	


	public static String getNoOfVideosBucket(int x)
	{
		String str 										= "";
		// Integer ranges with inclusive ends, so every non-negative int matches exactly one
		// branch. Example: 37 gives "021 - 050". Negative counts return "".
		if(x == 0)
			str 										= "000";
		else if(x >= 1 && x <= 5)
			str 										= "001 - 005";
		else if(x >= 6 && x <= 10)
			str 										= "006 - 010";
		else if(x >= 11 && x <= 20)
			str 										= "011 - 020";
		else if(x >= 21 && x <= 50)
			str 										= "021 - 050";
		else if(x >= 51 && x <= 100)
			str 										= "051 - 100";
		else if(x > 100)
			str 										= "100+";
			
		return str;
	}
	
	public static String getNoOfDocumentsBucket(int x)
	{
		String str 										= "";
		// Uses the same ranges and labels as getNoOfVideosBucket. Example: 100 gives "051 - 100"
		// and 101 gives "100+".
		if(x == 0)
			str 										= "000";
		else if(x >= 1 && x <= 5)
			str 										= "001 - 005";
		else if(x >= 6 && x <= 10)
			str 										= "006 - 010";
		else if(x >= 11 && x <= 20)
			str 										= "011 - 020";
		else if(x >= 21 && x <= 50)
			str 										= "021 - 050";
		else if(x >= 51 && x <= 100)
			str 										= "051 - 100";
		else if(x > 100)
			str 										= "100+";
			
		return str;
	}
	
	public static String getNoOfFilesBucket(int x)
	{
		String str 										= "";
		// Labels are zero-padded to four digits, so they order numerically when compared as
		// strings. A single file gets its own label: 1 gives "0001", while 150 gives "0101 -
		// 0150".
		if(x == 0)
			str 										= "0000";
		else if(x == 1)
			str 										= "0001";
		else if(x >= 2 && x <= 5)
			str 										= "0002 - 0005";
		else if(x >= 6 && x <= 10)
			str 										= "0006 - 0010";
		else if(x >= 11 && x <= 15)
			str 										= "0011 - 0015";
		else if(x >= 16 && x <= 20)
			str 										= "0016 - 0020";
		else if(x >= 21 && x <= 25)
			str 										= "0021 - 0025";
		else if(x >= 26 && x <= 50)
			str 										= "0026 - 0050";
		else if(x >= 51 && x <= 75)
			str 										= "0051 - 0075";
		else if(x >= 76 && x <= 100)
			str 										= "0076 - 0100";
		else if(x >= 101 && x <= 150)
			str 										= "0101 - 0150";
		else if(x >= 151 && x <= 200)
			str 										= "0151 - 0200";
		else if(x >= 201 && x <= 500)
			str 										= "0201 - 0500";
		else if(x >= 501 && x <= 1000)
			str 										= "0501 - 1000";
		else if(x >= 1001 && x <= 2000)
			str 										= "1001 - 2000";
		else if(x >= 2001 && x <= 3000)
			str 										= "2001 - 3000";
		else if(x >= 3001 && x <= 5000)
			str 										= "3001 - 5000";
		else if(x > 5000)
			str 										= "5000+";
			
		return str;
	}

	public static String getNoOfContactsBucket(int x)
	{
		String str 										= "";
		// Unlike getNoOfFilesBucket, 1 has no label of its own and falls in "0001 - 0005".
		// Example: 350 contacts gives "0201 - 0500".
		if(x == 0)
			str 										= "0000";
		else if(x >= 1 && x <= 5)
			str 										= "0001 - 0005";
		else if(x >= 6 && x <= 10)
			str 										= "0006 - 0010";
		else if(x >= 11 && x <= 20)
			str 										= "0011 - 0020";
		else if(x >= 21 && x <= 50)
			str 										= "0021 - 0050";
		else if(x >= 51 && x <= 100)
			str 										= "0051 - 0100";
		else if(x >= 101 && x <= 200)
			str 										= "0101 - 0200";
		else if(x >= 201 && x <= 500)
			str 										= "0201 - 0500";
		else if(x >= 501 && x <= 1000)
			str 										= "0501 - 1000";
		else if(x >= 1001 && x <= 2000)
			str 										= "1001 - 2000";
		else if(x >= 2001 && x <= 3000)
			str 										= "2001 - 3000";
		else if(x >= 3001 && x <= 5000)
			str 										= "3001 - 5000";
		else if(x > 5000)
			str 										= "5000+";
			
		return str;
	}

	public static String getNoOfFilesViewedBucket(int x)
	{
		String str 								= "";
		// Three-digit labels. Example: 30 gives "026 - 050". The 51-100 and 101-150 ranges use
		// "to" in place of the dash, so those label strings differ in form from the others.
		if(x == 0)
			str 								= "000";
		else if(x == 1)
			str 								= "001";
		else if(x >= 2 && x <= 10)
			str 								= "002 - 010";
		else if(x >= 11 && x <= 25)
			str 								= "011 - 025";
		else if(x >= 26 && x <= 50)
			str 								= "026 - 050";
		else if(x >= 51 && x <= 100)
			str 								= "051 to 100";
		else if(x >= 101 && x <= 150)
			str 								= "101 to 150";
		else if(x > 150)
			str 								= "150+";
			
		return str;
	}
	
	public static String getTimeBucket(long x)
	{
		String str 								= "";
		// The unit is whatever the caller passes; ranges reach 3600 before the open-ended label.
		// Example: 45 gives "0031 - 0060" and 4000 gives "3600+". Negative input returns "".
		if(x == 0)
			str 								= "0000";
		else if(x >= 1 && x <=30)
			str 								= "0001 - 0030";
		else if(x >= 31 && x <=60)
			str 								= "0031 - 0060";
		else if(x >= 61 && x <=120)
			str 								= "0061 - 0120";
		else if(x >= 121 && x <=180)
			str 								= "0121 - 0180";
		else if(x >= 181 && x <=240)
			str 								= "0181 - 0240";
		else if(x >= 241 && x <=300)
			str 								= "0241 - 0300";
		else if(x >= 301 && x <=600)
			str 								= "0301 - 0600";
		else if(x >= 601 && x <=1200)
			str 								= "0601 - 1200";
		else if(x >= 1201 && x <=1800)
			str 								= "1201 - 1800";
		else if(x >= 1801 && x <=3600)
			str 								= "1801 - 3600";
		else if(x > 3600)
			str 								= "3600+";
			
			
		return str;
	}
	

	public static String getPercentage(int x)
	{
		String str 										= "000";
		// Zero-pads a whole percentage to three digits. Example: 7 gives "007", 42 gives "042" and
		// 100 gives "100". Negative values or values above 100 match no branch and keep the
		// initial "000".
		if(x == 0)
			str 										= "000";
		else if(x >= 1 && x <=9)
			str 										= "00" + x;
		else if(x >= 10 && x <=99)
			str 										= "0" + x;
		else if(x == 100)
			str 										= "100";
			
		return str;
	}
	
}
