/*
 * Static helpers for the UI, most of them reading and writing flags, counters and paths in one
 * private preferences file reached through the application singleton. Most getters wrap the read
 * in try/catch and fall back to a fixed value, and every setter writes one key and commits
 * synchronously. The downloads-folder methods resolve a folder on external storage and remember
 * its path, and the free-space and share-cache methods work on whatever folder that resolution
 * yields. Other helpers restart the process, load asset typefaces, restyle menu titles, pick a
 * file-type icon, and delete files through MediaStore.
 */
package com.valtalix.connect.ui;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.Layout.Alignment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.text.style.RelativeSizeSpan;
import android.view.MenuItem;

import com.valtalix.connect.ConnectApplication;
import com.valtalix.connect.R;
import com.valtalix.connect.data.type.ConnectDeviceBrowserLayoutMode;
import com.valtalix.connect.localytics.LocalyticsConstants;
import com.valtalix.connect.ui.devicebrowser.photos.PhotoSortOptions;
import com.valtalix.connect.ui.widget.WXDTypefaceSpan;
import com.lorberia.sdk.data.FileEntry;

import java.io.File;
import java.util.Locale;

/**
 * General factory and store for UI related things.
 */
public class ConnectUIFactory {
	
	/**
	 * Name of the single preferences file that every getter and setter here shares, so all keys
	 * live in one namespace and must not collide.
	 */
	private static final String PREFS_NAME = "ConnectPrefs";
	
	/**
	 * Resolved on each call through the application singleton, so these helpers can run without a
	 * caller-supplied Context.
	 */
	private static SharedPreferences getSharedPreferences(){
		return ConnectApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns true when the key has never been written, and also when the read throws, because
	 * result starts as true.
	 */
	public static boolean isFirstLaunch(){

		boolean result = true; 
		try{
			result = getSharedPreferences().getBoolean("firstLaunch", true);
		}catch(Exception e){
		}
		return result;

	}
	
	/**
	 * commit() writes synchronously and returns only after the value is stored, so a read right
	 * after this sees false.
	 */
	public static void setFirstLaunchComplete(){
		SharedPreferences settings = getSharedPreferences();
		Editor editor = settings.edit();
		editor.putBoolean("firstLaunch", false);
		//Commit the edits!
		editor.commit();
	}
	/**
	 * Key absent or read failure both give false, so the promo counts as not yet shown.
	 */
	public static boolean isAmazonVideoPromoShown(){

		boolean result = false; 
		try{
			result = getSharedPreferences().getBoolean("amazonvideopromo", false);
		}catch(Exception e){
		}
		return result;

	}
	
	public static void setAmazonVideoPromoShown(){
		SharedPreferences settings = getSharedPreferences();
		Editor editor = settings.edit();
		editor.putBoolean("amazonvideopromo", true);
		//Commit the edits!
		editor.commit();
	}
	public static boolean isAmazonPhotoPromoShown(){

		boolean result = false; 
		try{
			result = getSharedPreferences().getBoolean("amazonphotopromo", false);
		}catch(Exception e){
		}
		return result;

	}
	
	public static void setAmazonPhotoPromoShown(){
		SharedPreferences settings = getSharedPreferences();
		Editor editor = settings.edit();
		editor.putBoolean("amazonphotopromo", true);
		//Commit the edits!
		editor.commit();
	}
	/**
	 * Returns 0 when no backup time has been stored or when the read fails.
	 */
	public static long getLastGalleryBkpTime(){
		long time = 0;
		try{
			 time = getSharedPreferences().getLong("lastGalleryBackupTime", 0);
		}catch(Exception e){
		}
		return time;
	}
	
	public static void setLastGalleryBkpTime(long time){
		SharedPreferences settings = getSharedPreferences();
		Editor editor = settings.edit();
		editor.putLong("lastGalleryBackupTime", time);
		//Commit the edits!
		editor.commit();
	}
	public static int getSelectGallleryLaunchCount(){

		int count = 0; 
		try{
			count = getSharedPreferences().getInt("selectGalleryLaunchCount", 0);
		}catch(Exception e){
		}
		return count;

	}
	
	public static void setSelectGallleryLaunchCount(int count){
		SharedPreferences settings = getSharedPreferences();
		Editor editor = settings.edit();
		editor.putInt("selectGalleryLaunchCount", count);
		//Commit the edits!
		editor.commit();
	}

	/**
	 * An absent key gives 1, but a failing read gives 0, because the local default and the
	 * preference default differ.
	 */
	public static int getHomescreenLaunchCount(){

		int count = 0; 
		try{
			count = getSharedPreferences().getInt("homescreenLaunchCount", 1);
		}catch(Exception e){
		}
		return count;

	}
	
	public static void setHomescreenLaunchCount(int count){
		SharedPreferences settings = getSharedPreferences();
		Editor editor = settings.edit();
		editor.putInt("homescreenLaunchCount", count);
		//Commit the edits!
		editor.commit();
	}

	public static int getSelectDestinationLaunchCount(){

		int count = 0; 
		try{
			count = getSharedPreferences().getInt("selectDestinationLaunchCount", 0);
		}catch(Exception e){
		}
		return count;

	}
	
	public static void setSelectDestinationLaunchCount(int count){
		SharedPreferences settings = getSharedPreferences();
		Editor editor = settings.edit();
		editor.putInt("selectDestinationLaunchCount", count);
		//Commit the edits!
		editor.commit();
	}

	/**
	 * Fixed literal, not loaded from resources, unlike the long form below, which comes from
	 * string resources and so follows the device language.
	 */
	public static String getDriveTypeString(){
		return "Flash Drive";
	}
	public static String getDriveTypeStringLong(){
		return ConnectApplication.getInstance().getResources().getString(R.string.flash_drive_long);
	}
	
	/**
	 * Reads only the stored preference; the in-memory flag written by setCollectUsageData is not
	 * consulted here.
	 */
	public static boolean shouldCollectUsageData(){
		
		boolean result = false; 
		try{
			result = getSharedPreferences().getBoolean("isDataSharingOn", false);
		}catch(Exception e){
		}
		return result;

	}

	/**
	 * Updates the shared static flag first so code checking it sees the change at once, then
	 * persists the value for later launches.
	 */
	public static void setCollectUsageData(boolean collect){
		LocalyticsConstants.isDataSharingOn = collect;
		SharedPreferences settings = getSharedPreferences();
		Editor editor = settings.edit();
		editor.putBoolean("isDataSharingOn", collect);
		//Commit the edits!
		editor.commit();
	}
	

	/**
	 * The stored int is an enum ordinal used as an index into values(); reordering or removing
	 * constants changes what saved values mean.
	 */
	public static ConnectDeviceBrowserLayoutMode getFilesLayoutMode(){
		try{
			SharedPreferences settings = getSharedPreferences();
	        // With no saved value index 1 is used; an index outside values() throws, is caught,
	        // and yields LIST.
	        return ConnectDeviceBrowserLayoutMode.values()[settings.getInt("LayoutMode", 1)];
		}
		catch(Exception e)
		{
			return ConnectDeviceBrowserLayoutMode.LIST;
		}
	}
	
	/**
	 * Stores the ordinal, which getFilesLayoutMode turns back into a constant by index.
	 */
	public static void setFilesLayoutMode(ConnectDeviceBrowserLayoutMode mode){
		SharedPreferences settings = getSharedPreferences();
		Editor editor = settings.edit();
		editor.putInt("LayoutMode", mode.ordinal());
		//Commit the edits!
		editor.commit();
	}

	/**
	 * @return free space on downloads directory
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static long getFreeSpaceInDownloads(){
		// Resolving the folder may create it and store its path as a side effect.
		File path = getDownloadsDirectory();
		StatFs stat = new StatFs(path.getPath());
		// Newer API levels report available bytes directly; older ones multiply block count by
		// block size, casting to long first so the product cannot overflow int, e.g. 2,000,000
		// blocks of 4096 bytes is 8,192,000,000, above the int maximum of 2,147,483,647.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
			return stat.getAvailableBytes();
		}else{
			/* Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 */
			return (long)stat.getFreeBlocks()*stat.getBlockSize();
		}
	}
	/**
	 * @return File to my folder on SD Card
	 */
	public static File getDownloadsDirectory(){
		// The stored path is read first; when it is missing, unreadable or equal to the
		// "/dev/null" marker, the default folder is resolved again.
		String result = null;
		try {
			result = getSharedPreferences().getString("DownloadsFolder", null);
		}catch(Exception e){
		}
		// The marker comes from initMyDownloadsDirectory when the default folder could not be
		// created, so each call retries creating it.
		if (result == null || "/dev/null".equals(result)) {
			File myDirectory = new File(Environment.getExternalStorageDirectory(), "Connect Downloads");
			result = initMyDownloadsDirectory(myDirectory);
		}
		File downloadsFolder = new File(result);
		// mkdirs creates any missing parents of a stored path, e.g. a custom folder whose parent
		// was removed; its result is not checked, so the returned File may still not exist.
		if (downloadsFolder.exists() == false){
			downloadsFolder.mkdirs();
		}
		return downloadsFolder;
	}
	/**
	 * @param directory
	 * @return full path to the my downloads folder
	 */
	private static String initMyDownloadsDirectory(File directory){
		// Resolves the default folder and records it in preferences only when it exists or was
		// just created.
		String retval;
		if (directory.exists()){ 	// Directory exists
			retval = directory.getAbsolutePath();
		}else{						// We have yet to create the directory and record its location
			// mkdir creates only the last path element, so this fails when the external storage
			// root itself is unavailable.
			if ( directory.mkdir() ){	// Created successfully
				retval = directory.getAbsolutePath();
			}else{
				// When the folder cannot be created, this path is returned without being stored, so
				// later calls retry the default folder.
				return "/dev/null";
			}
		}
		//Save directory in preferences
		SharedPreferences settings = getSharedPreferences();
		// Storing the path means later getDownloadsDirectory calls skip this method and use the
		// saved value.
		Editor editor = settings.edit();
		editor.putString("DownloadsFolder", retval);
		//Commit the edits!
		editor.commit();
		return retval;
	}
	/**
	 *  Deletes the share cache directory inside the downloads folder. The deletion only succeeds if the directory is empty.
	 */
	public static void clearShareCache(){
		// Resolving the folder here may itself create and store the default folder when none is
		// saved.
		File oldDir = getDownloadsDirectory();
		if ( oldDir != null )
		{
		    String downloadsPath = oldDir.getAbsolutePath();
		    // Ensures exactly one separator before the cache name, so "<dir>" and "<dir>/" both
		    // become "<dir>/__sharecache__/".
		    if ( downloadsPath.endsWith("/") == false)
		    {
		    	downloadsPath += "/";
		    }
		    downloadsPath += "__sharecache__/";
		    File dp = new File(downloadsPath);
		    if ( dp.exists() )
		    {
		    	// The delete result is not checked; a non-empty cache folder is left in place
		    	// without any signal to the caller.
		    	dp.delete();
		    }
		}
		
	}
	
	/**
	 * @param directory
	 * @param createFlag
	 * @return true if we were able to create (or already exisits) the new download directory 
	 */
	public static boolean setDownloadsDirectory(File directory, boolean createFlag){
		// Starts as true, so when the directory is missing and createFlag is false the path is
		// still saved and true is returned.
		boolean result = true;
		
		// Creation is attempted only when asked; mkdir does not create missing parents, so a path
		// under a missing parent fails here.
		if ( (directory.exists() == false) && (createFlag) ){	// Directory doesn't exist...we should try to create it
			if ( directory.mkdir() == false ){					// If we created it successfully, don't execute the code below
				result = false;
			}
		}
		if (result){	// If we haven't failed out yet, save the directory name to preferences
			
			// Must run before the new path is written, because clearShareCache locates the cache
			// through the currently stored folder; after the write it would target the new folder
			// instead.
			clearShareCache(); // Delete the share cache from the old directory when changing folders
			
			SharedPreferences settings = getSharedPreferences();
			Editor editor = settings.edit();
			editor.putString("DownloadsFolder", directory.getAbsolutePath());
			//Commit the edits!
			editor.commit();
		}
		return result;
	}
	/**
	 * Unlike the layout mode getter there is no try/catch, so a stored ordinal outside values()
	 * throws to the caller; with no saved value TITLE_ASC is used.
	 */
	public static PhotoSortOptions getFileSortMode(){
		SharedPreferences settings = getSharedPreferences();
        return PhotoSortOptions.values()[settings.getInt("FileSortMode", PhotoSortOptions.TITLE_ASC.ordinal())];
	}
	
	public static void setFileSortMode(PhotoSortOptions mode){
		SharedPreferences settings = getSharedPreferences();
		Editor editor = settings.edit();
		editor.putInt("FileSortMode", mode.ordinal());
		//Commit the edits!
		editor.commit();
	}


	/**
	 * @return true if we are using WMD. False otherwise.
	 */
	public static boolean isWMD() { // if its not wfd, its wmd
		
		// An absent key gives false, meaning WFD, while a failing read leaves the initial true,
		// meaning WMD.
		boolean result = true;
		try{
			result = getSharedPreferences().getBoolean("wmd", false);
		}catch(Exception e){
		}
		
		return result;
	}

	/**
	 * @return true if we are using WFD. False otherwise. Reverse/opposite of isWMD.
	 */
	public static boolean isWFD() { // if its not wmd, its wfd
		return !isWMD();
	}

	/**
	 * The value is committed synchronously before restart(), because the process exits there and
	 * an unwritten change would be lost.
	 */
	public static void setWMDScheme(){
		// Write the new value to prefs
		SharedPreferences settings = getSharedPreferences();
		Editor editor = settings.edit();
		editor.putBoolean("wmd", true);
		//Commit the edits!
		editor.commit();

		// Restart the app
		restart();
	}
	
	/**
	 * Same order as setWMDScheme: persist first, then restart so the next process reads the new
	 * scheme.
	 */
	public static void setWFDScheme(){
		// Write the new value to prefs
		SharedPreferences settings = getSharedPreferences();
		Editor editor = settings.edit();
		editor.putBoolean("wmd", false);
		//Commit the edits!
		editor.commit();
		
		// Restart the app
		restart();
	}
	
	/**
	 * Schedules the app's launch activity to open shortly after the process is killed; if any
	 * lookup returns null or a step throws, nothing is scheduled and the process keeps running.
	 */
	public static void restart(){
		try {
			Context context = ConnectApplication.getInstance().getApplicationContext();
			if (context != null) {
				PackageManager pm = context.getPackageManager();
				if (pm != null) {
					Intent mStartActivity = pm.getLaunchIntentForPackage(context.getPackageName());
					if (mStartActivity != null) {
						// CLEAR_TOP removes activities above the launch activity if it is already
						// on the stack.
						mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						int mPendingIntentId = 223344;
						// FLAG_CANCEL_CURRENT replaces any pending intent left with the same
						// request code, so only the newest restart request fires.
						PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
						AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
						// RTC alarm set 100 ms after the current wall-clock time, which leaves
						// time for the exit below before it fires.
						mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
						// Terminates the process immediately; code after a successful restart()
						// call does not run.
						System.exit(0);
					}
				}
			}
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Each call loads the font from assets again and returns a new Typeface; on failure the
	 * platform default is returned.
	 */
	public static Typeface getRegularTypeface(){
		Typeface result;
		try {
			result = Typeface.createFromAsset(ConnectApplication.getInstance().getAssets(), "PT_Sans_Web_Regular.ttf");
		}catch(Exception e){
			result = Typeface.DEFAULT;
		}
		return result;
	}

	public static Typeface getBoldTypeface(){
		Typeface result;
		try {
			result = Typeface.createFromAsset(ConnectApplication.getInstance().getAssets(), "PT_Sans_Web_Bold.ttf");
		}catch(Exception e){
			result = Typeface.DEFAULT_BOLD;
		}
		return result;
	}
	
	/**
	 * The fallback is the plain default, not an italic style, so a missing asset shows upright
	 * text.
	 */
	public static Typeface getItalicTypeface(){
		Typeface result;
		try{
			result = Typeface.createFromAsset(ConnectApplication.getInstance().getAssets(), "PT_Sans_Web_Italic.ttf");
		}catch(Exception e){
			result = Typeface.DEFAULT;
		}
		return result;
	}
	
	public static Typeface getBoldItalicTypeface(){
		Typeface result;
		try{
			result = Typeface.createFromAsset(ConnectApplication.getInstance().getAssets(), "PT_Sans_Web_BoldItalic.ttf");
		}catch(Exception e){
			result = Typeface.DEFAULT;
		}
		return result;
	}

	/**
	 * Spans cover the whole title; EXCLUSIVE_INCLUSIVE lets text later appended at the end take
	 * the same font.
	 */
	public static void applyFontToMenuItem(MenuItem menuItem) {
		if ( menuItem != null )
		{
	        CharSequence menuTitle = menuItem.getTitle();
	        SpannableString newTitle = new SpannableString(menuTitle);
	    	// Flags of 0 give the alignment span the default exclusive-inclusive behaviour.
	    	newTitle.setSpan(new AlignmentSpan.Standard(Alignment.ALIGN_CENTER), 0, newTitle.length(), 0);
	    	newTitle.setSpan(new WXDTypefaceSpan(), 0, newTitle.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
	        menuItem.setTitle(newTitle);
		}
        
    }
	public static void applyHeaderFontToMenuItem(MenuItem menuItem) {
		if ( menuItem != null )
		{
			CharSequence menuTitle = menuItem.getTitle();
			// Uppercasing uses the device locale, so the header text follows that language's
			// casing rules.
			SpannableString newTitle = new SpannableString(menuTitle.toString().toUpperCase(Locale.getDefault()));
	    	newTitle.setSpan(new AlignmentSpan.Standard(Alignment.ALIGN_NORMAL), 0, newTitle.length(), 0);
	    	newTitle.setSpan(new WXDTypefaceSpan(), 0, newTitle.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			// Halves the text size relative to the surrounding size, for the whole title.
			newTitle.setSpan(new RelativeSizeSpan(.5f), 0, newTitle.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			menuItem.setTitle(newTitle);
		}
        
    }
	public static int getResourceForFileType(FileEntry file){
		// Uppercased with Locale.US so every check below is case-insensitive regardless of device
		// language, e.g. "pdf" becomes "PDF".
		String extension = file.getExtension().toUpperCase(Locale.US);
		// Order matters: PDF wins first, then FileEntry's video, audio and image checks, and only
		// then plain extension suffixes; endsWith also matches longer extensions such as "XPDF".
		if ( extension.endsWith("PDF")){
			return R.drawable.wxd_pdf_icon;
		}else if ( file.isSupportedVideo() ){
			return R.drawable.wxd_video_icon;
		} else if ( (file.isSupportedAudio()) || (extension.endsWith("WAV")) ) {
			return R.drawable.wxd_music_icon;
		} else if (file.isImage()) {
			return R.drawable.wxd_image_icon;
		} else if (extension.endsWith("TXT") || extension.endsWith("RTF")){
			return R.drawable.wxd_text_icon;
		} else if (extension.endsWith("DOC") || extension.endsWith("DOCX")){
			return R.drawable.wxd_word_icon;
		} else if (extension.endsWith("PPT") || extension.endsWith("PPTX")){
			return R.drawable.wxd_ppt_icon;
		} else if (extension.endsWith("XLS") || extension.endsWith("XLSX")){
			return R.drawable.wxd_excel_icon;
		} else if (extension.endsWith("KEYNOTE")){
			return R.drawable.wxd_keynote_icon;
		} else if (extension.endsWith("XML")){
			return R.drawable.wxd_xml_icon;
		} else if (extension.endsWith("VCF")){
			return R.drawable.wxd_vcf_icon;
		} else if (extension.endsWith("ZIP")){
			return R.drawable.wxd_zip_icon;
		} else {  
			return R.drawable.wxd_doc_icon;
		}
	}
	/**
	 * @param myFileName String containing the full path of the file to delete
	 * @return true if the file has been successfully deleted through the media content provider
	 */
	public static boolean deleteViaContentProvider(Context context_,String myFileName) {
		// Returns true only when the provider reports at least one deleted row; any Throwable is
		// swallowed and yields false.
		boolean deleteSuccess = false;
		Uri myFileUri = getMyFileUriFromFullName(context_,myFileName);
		if (myFileUri != null) {
			try {
				ContentResolver mContentResolver = context_.getContentResolver();
		    	// Set the media type of the entry to 1 before deleting it.
				ContentValues valuesFile = new ContentValues();
				// The entry is updated before deletion, so the delete runs on a row whose media
				// type has been changed to 1.
				valuesFile.put(MediaStore.Files.FileColumns.MEDIA_TYPE, 1);
				mContentResolver.update(myFileUri, valuesFile, null, null);
				// The URI may point at a row just inserted by the lookup, so a file unknown to
				// MediaStore is first registered and then deleted.
				if(mContentResolver.delete(myFileUri, null, null) > 0) deleteSuccess = true;
			} catch (Throwable ex) {
			}
		}
		return deleteSuccess;
	}

	
	/**
	 * Finds the MediaStore row whose DATA column equals the full path and returns its item URI,
	 * inserting a row when none exists; returns null on a mismatch or any Throwable.
	 */
	private static Uri getMyFileUriFromFullName(Context context_,String fullFileName_) {
		Uri myFileUri = null;
		Cursor mCursor;
		try {
			ContentResolver mContentResolver = context_.getContentResolver();
			if (mContentResolver != null) {
				// Starts as the collection URI; when the query returns no cursor, this collection
				// URI is what the method returns.
				myFileUri = MediaStore.Files.getContentUri("external");
				String[] mProjection = {MediaStore.Files.FileColumns._ID,MediaStore.Files.FileColumns.DATA };
		        String mWhere = MediaStore.Files.FileColumns.DATA + " = ? ";
		        String[] mSelectionParams = {fullFileName_};
				// Sorting by _ID means the first row is the one with the lowest id when several
				// rows share the path.
				mCursor = mContentResolver.query(
					    myFileUri,        // Use the default content URI for the provider.
					    mProjection,          // Return the id and data columns
					    mWhere,              // Select by the file path.
					    mSelectionParams,                 // The full file name to match.
					    MediaStore.Files.FileColumns._ID);                  // Sort by id.
				if (mCursor != null) {
					try {
						if (mCursor.getCount() > 0) {
							mCursor.moveToFirst();
							int colDataIndex = mCursor.getColumnIndex( MediaStore.Files.FileColumns.DATA );
							String testFullName =  mCursor.getString(colDataIndex);
							// Re-checks the path from the row, so only an exact string match
							// produces an item URI.
							if (testFullName.equals(fullFileName_)){
								int colIdIndex = mCursor.getColumnIndex( MediaStore.Files.FileColumns._ID );
								long id = mCursor.getLong(colIdIndex);
								myFileUri = MediaStore.Files.getContentUri("external", id);
							} else {
								myFileUri = null;
							}
						} else {
							// MediaProvider does not have the filename present so we insert it.
					    	ContentValues values = new ContentValues();
							values.put(MediaStore.Files.FileColumns.DATA, fullFileName_);
							myFileUri = MediaStore.Files.getContentUri("external");
							// insert returns the URI of the new row, or null if the provider does
							// not create one.
							myFileUri = mContentResolver.insert(myFileUri, values);
						}
					} catch (Throwable ex1) {
						myFileUri = null;
					} finally{
						// Closed in finally so the cursor is released on success, mismatch and
						// failure alike.
						mCursor.close();
					}
				}
			}
		} catch (Throwable ex) {
			myFileUri = null;
		}
		return myFileUri;
	}
	
	/**
	 * An absent key gives false, but a failing read leaves true, so coach marks are then treated
	 * as shown.
	 */
	public static boolean isCoachMarksShown(){

		boolean result = true; 
		try{
			 result = getSharedPreferences().getBoolean("isCoachMarksShown", false);
		}catch(Exception e){
		}
		return result;

	}
	
	public static void setCoachMarksShown(boolean isCoachMarksShown){
		SharedPreferences settings = getSharedPreferences();
		Editor editor = settings.edit();
		editor.putBoolean("isCoachMarksShown", isCoachMarksShown);
		//Commit the edits!
		editor.commit();
	}
	public static boolean isInternetBenefitScreenShown(){

		boolean result = false; 
		try{
			 result = getSharedPreferences().getBoolean("isInternetBenefitScreenShown", false);
		}catch(Exception e){
		}
		return result;

	}
	
	public static void setInternetBenefitScreenShown(boolean set){
		SharedPreferences settings = getSharedPreferences();
		Editor editor = settings.edit();
		editor.putBoolean("isInternetBenefitScreenShown", set);
		//Commit the edits!
		editor.commit();
	}
	
	/**
	 * Compares the saved version code with the current one; with no saved value 0 is used.
	 */
	public static boolean isNewFeatureShown(int currentVersionCode){

		boolean result = false;

		try{
			// Compare the saved version code with the current one
			int versionCode = getSharedPreferences().getInt("currentVersion", 0);
			// True once the saved code reaches the current one, e.g. saved 12 with current 12
			// gives true, saved 11 with current 12 gives false.
			if (versionCode >= currentVersionCode){
				// already shown for this version code
				result = true;
			}	
		}catch(Exception e){
		}
		return result;
	}
	
	/**
	 * No try/catch here, so a failing read propagates to the caller instead of returning 0.
	 */
	public static int getSavedVersionCode(){
		return getSharedPreferences().getInt("currentVersion", 0);
	}
	
	public static void setNewFeatureShown(int currentVersionCode){
		SharedPreferences settings = getSharedPreferences();
		Editor editor = settings.edit();
		editor.putInt("currentVersion", currentVersionCode);
		//Commit the edits!
		editor.commit();
	}
	
	/**
	 * Read without try/catch, unlike most getters, so exceptions reach the caller.
	 */
	public static boolean isPrivacyUpdatePopupShown(){
		return getSharedPreferences().getBoolean("isPrivacyUpdatePopupShown", false);
	}
	
	public static void setPrivacyUpdatePopupShown(boolean isPrivacyUpdatePopupShown){
		SharedPreferences settings = getSharedPreferences();
		Editor editor = settings.edit();
		editor.putBoolean("isPrivacyUpdatePopupShown", isPrivacyUpdatePopupShown);
		//Commit the edits!
		editor.commit();
	}
	
	
	/**
	 * Also unguarded; false until setEULAAccepted has been committed.
	 */
	public static boolean isEULAAccepted(){
		return getSharedPreferences().getBoolean("eulaAccepted", false);
	}
	
	public static void setEULAAccepted(){
		SharedPreferences settings = getSharedPreferences();
		Editor editor = settings.edit();
		editor.putBoolean("eulaAccepted", true);
		//Commit the edits!
		editor.commit();
	}
	/**
	 * An absent key gives true so the mark shows until cleared, while a failing read gives false.
	 */
	public static boolean shouldShowNewRedMark(){

		boolean result = false; 
		try{
			result = getSharedPreferences().getBoolean("shouldShowNewRedMark", true);
		}catch(Exception e){
		}
		return result;

	}

	public static void setShowNewRedMark(boolean set){
		SharedPreferences settings = getSharedPreferences();
		Editor editor = settings.edit();
		editor.putBoolean("shouldShowNewRedMark", set);
		//Commit the edits!
		editor.commit();
	}
	
	public static boolean isBackupOptionsSet(){
		
		boolean result = false; 
		try{
			result = getSharedPreferences().getBoolean("backupOption", false);
		}catch(Exception e){
		}
		return result;

	}
	
	public static void setBackupOption(boolean set){
		SharedPreferences settings = getSharedPreferences();
		Editor editor = settings.edit();
		editor.putBoolean("backupOption", set);
		//Commit the edits!
		editor.commit();
	}
	/**
	 * Raw int state with 0 both when unset and when the read fails; the meaning of each value is
	 * decided by callers.
	 */
	public static int getOrganizeState(){
		
		int state = 0; 
		try{
			state = getSharedPreferences().getInt("organizeState", 0);
		}catch(Exception e){
		}
		return state;

	}
	
	public static void setOrganizeState(int set){
		SharedPreferences settings = getSharedPreferences();
		Editor editor = settings.edit();
		editor.putInt("organizeState", set);
		//Commit the edits!
		editor.commit();
	}
	
	/**
	 * Returns null when no folder has been stored or the read fails, so callers must handle null.
	 */
	public static String getLastGalleryBkpFolder(){
		String s = null;
		try {
			s = getSharedPreferences().getString("lastBackupFolder", null);
		}catch(Exception e){
		}
		return s;
	}
	
	public static void setLastGalleryBkpFolder(String s){
		SharedPreferences settings = getSharedPreferences();
		Editor editor = settings.edit();
		editor.putString("lastBackupFolder", s);
		//Commit the edits!
		editor.commit();
	}
	
	public static String getLastTempBkpFolder(){
		String s = null;
		try {
			s = getSharedPreferences().getString("lastTmpBackupFolder", null);
		}catch(Exception e){
		}
		return s;
	}
	
	public static void setLastTempBkpFolder(String s){
		SharedPreferences settings = getSharedPreferences();
		Editor editor = settings.edit();
		editor.putString("lastTmpBackupFolder", s);
		//Commit the edits!
		editor.commit();
	}
}
