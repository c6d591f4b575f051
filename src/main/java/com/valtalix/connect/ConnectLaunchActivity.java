/*
 * Serves as the launch screen that decides where the user goes next: the EULA screen on a fresh
 * install, a disconnect or file-browser path for intents carrying flag "2", or a share flow for
 * files sent from other apps. On a normal launch, onResume waits briefly and then either connects
 * straight to a device whose access point the phone is already on, or registers for device-list
 * and connection callbacks and starts a decision timer. deviceListChanged can shorten or cancel
 * that timer. deviceTimerFired picks the help screen, the device picker, the Wi-Fi launch screen
 * or a connection attempt. Connection attempts go through switchToDevice, which may open a
 * password dialog, and end in connectionStatusChanged or a completion handler that opens the
 * device browser or falls back to the picker. mDeviceTimer, mDevices, mProgressFragment,
 * mSharedUris and the SDK's current device are the state these paths share.
 */
package com.valtalix.connect;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.MediaStore;
import com.lorberia.sdk.impl.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.localytics.android.Localytics;
import com.valtalix.connect.data.type.ConnectDeviceConnectionMode;
import com.valtalix.connect.localytics.LocalyticsConstants;
import com.valtalix.connect.ui.ConnectDevicePickerActivity;
import com.valtalix.connect.ui.ConnectNotConnectedHelpActivity;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.devicebrowser.ConnectDeviceBrowserActivity;
import com.valtalix.connect.ui.devicebrowser.files.RealStoragePathLibrary;
import com.valtalix.connect.ui.settings.downloads.ConnectMyDownloadsActivity;
import com.valtalix.connect.ui.settings.downloads.ConnectSelectDestinationActivity;
import com.valtalix.connect.ui.widget.AbstractConnectDevicePasswordDialogFragment;
import com.valtalix.connect.ui.widget.ConnectAlertDialogFragment;
import com.valtalix.connect.ui.widget.ConnectAlertDialogTypes;
import com.valtalix.connect.ui.widget.ConnectCopyToMyDownloadsDialogFragment;
import com.valtalix.connect.ui.widget.ConnectDeviceApPasswordDialogFragment;
import com.valtalix.connect.ui.widget.ConnectDeviceHomeNetworkPasswordDialogFragment;
import com.valtalix.connect.ui.widget.ConnectProgressDialogFragment;
import com.valtalix.connect.ui.widget.ConnectTransparentProgressDialogFragment;
import com.valtalix.connect.util.WearableSDKHelper;
import com.lorberia.sdk.IDeviceConnectionCompleteHandler;
import com.lorberia.sdk.IDeviceFilter;
import com.lorberia.sdk.IDeviceNotificationHandler;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.IWearableSDK;
import com.lorberia.sdk.data.APModeDevice;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.SecurityModel;
import com.lorberia.sdk.data.SmartDeviceList;
import com.lorberia.sdk.data.WiFiSecurityModel;
import com.lorberia.sdk.impl.WearableSDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectLaunchActivity extends AbstractConnectActivity implements IDeviceNotificationHandler, AbstractConnectDevicePasswordDialogFragment.ConnectDevicePasswordDialogFragmentCallbacks {
	
	/**
	 * Used only for the delayed device-list-handler removal posted in onPause. onResume clears all
	 * its pending callbacks, so that removal cannot run after the handler has been registered
	 * again.
	 */
	private final Handler mHandler = new Handler();
	private static final String TAG = ConnectLaunchActivity.class.getSimpleName();
	/**
	 * Milliseconds a normal launch waits for devices before deviceTimerFired decides: 10 s.
	 */
	private static final int DEVICE_WAIT_TIME = 10000;
	/**
	 * One second: the shortened timer after exactly one configured device appears, and, doubled to
	 * 2000 ms, the decision timer for walkthrough launches.
	 */
	private static final int DEVICE_EXTEND_TIME = 1000;
	/**
	 * 500 ms: the delay before onResume registers its handlers, and before onPause drops the
	 * device list handler.
	 */
	private static final int DEVICE_SEARCH_DELAY = 500;
	/**
	 * Intent extra key that marks a launch coming from the walkthrough.
	 */
	public static final String FROM_WALKTHROUGH = "FromWalkThrough";
	/**
	 * When true, onResume starts its search after 1 ms instead of 500 ms and schedules the
	 * decision for 2000 ms instead of 10000 ms.
	 */
	private boolean fromWalkThrough =false;
	/**
	 * Static so the static startProgressAnimation can reach it. It is assigned in onCreate, so
	 * that method must only be called after onCreate has run.
	 */
	private static Animation rotate;
	/**
	 * The spinner view, kept static for the same reason as rotate. It starts invisible, onResume
	 * shows it, and an AP connection attempt hides it.
	 */
	private static View progressView; 
	/**
	 * Runs the startup checks in a fixed order: layout and hidden spinner first, then the EULA
	 * gate, which finishes and returns early, then first-launch bookkeeping, then the flag "2"
	 * path, then the share intents. The device search itself is started later, in onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);                 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
                
		setContentView(R.layout.wfd_launch_activity);
		rotate = AnimationUtils.loadAnimation(this, R.anim.launch_rotate);
		progressView=findViewById(R.id.launchActivity_animation);
		progressView.setVisibility(View.INVISIBLE);

		//get the current version code
		int versionCode = 0;
    	// If the package lookup fails, versionCode stays 0, and that 0 is what a first launch
    	// records.
    	try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(),0).versionCode;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
    	// A saved version code of 0 together with an unaccepted EULA is treated as a fresh
    	// install. This activity then hands off to the EULA screen and returns before any other
    	// setup runs.
    	int savedVersionCode=ConnectUIFactory.getSavedVersionCode();
			
		// EULA not yet accepted on a fresh install
		if(savedVersionCode==0 && !ConnectUIFactory.isEULAAccepted()){
			Intent eulaLaunchIntent = new Intent(this, ConnectEULALaunchActivity.class);
			startActivity(eulaLaunchIntent);
			finish();
			return;
		}
		
		// On the first launch, the current version is recorded as already having its new-feature
		// notice shown, and the red mark is cleared.
		if(ConnectUIFactory.isFirstLaunch()){
			Log.d(TAG, "onCreate: ########writing version code to shared preferences");
			
			ConnectUIFactory.setNewFeatureShown(versionCode);
			ConnectUIFactory.setShowNewRedMark(false);
			
		}
		
		
		// Flag "2", compared without regard to case. If no device is current, the phone's current
		// Wi-Fi access point is checked for being a device. Otherwise, or if it is not one, the
		// device browser opens with flag "100".
		String mMsgFlag = getIntent().getStringExtra("flag");
	    if((mMsgFlag != null)&& (mMsgFlag.equalsIgnoreCase("2"))){
	    		if(WearableSDK.getInstance().getCurrentDevice()==null){
					
					//ap mode device chk
					final IWearableSDK sdk = WearableSDK.getInstance();
					
					// Builds an AP-mode device from the live Wi-Fi connection: the SSID without
					// quotes, the BSSID in upper case (null if absent), the RSSI and no security.
					// The SDK's Device then classifies it.
					WifiManager mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		              WifiInfo info = mWifiManager.getConnectionInfo();
		              if (info != null) {
		            	  String SSID = info.getSSID();
		            	  // Android wraps UTF-8 SSIDs in double quotes, so the string "\"MyCam\""
		            	  // becomes "MyCam" here before it is used as a device name.
		            	  if (SSID.startsWith("\"")){
		            		  SSID = SSID.substring(1,  SSID.length() - 1);
		            	  }
		            	  String BSSID = (info.getBSSID() != null) ? info.getBSSID().toUpperCase(Locale.US) : null;
		            	  int signalLvl = info.getRssi();
		            	  WiFiSecurityModel securityModel = WiFiSecurityModel.WFS_None;
		            	  
		            	  APModeDevice apModeDevice = new APModeDevice(SSID, BSSID, signalLvl, securityModel);
		            	  Device device = new Device(apModeDevice, false);
		            	  
		            	  // Only WFDV2 or WMD devices count. For any other network, the code falls
		            	  // through to open the file browser.
		            	  if((device != null && device.isWFDV2Device()) || (device.isWMDDevice())){
		            		  
		            		  sdk.setCurrentDevice(device);
		            		  
		            		  
		            		  Handler handler = new Handler();
		  					
		  			// The disconnect is posted 1 ms later so it runs after onCreate has returned.
		  			// doDisconnect ends by calling finish().
		  			handler.postDelayed(new Runnable() {
		  						@Override
		  						public void run() {
		  							doDisconnect(sdk);
		  						}
		  					}, 1);
		            		  
		            		  
		            		  
		            		  // Returning here skips both the file-browser launch and the
		            		  // share-intent handling below.
		            		  return;
		            	  }
		            	  
		            	  
		            	  
				}
					}
	    		
	    		// The device browser is told through flag "100" that it was opened from this path.
	    		Intent launchFileBrowserIntent = new Intent(this, ConnectDeviceBrowserActivity.class);
				launchFileBrowserIntent.putExtra("flag","100");
				startActivity(launchFileBrowserIntent);
				finish();
			}
	 
		// Share intents are handled only when the intent has no data URI.
		if ((getIntent().getData() == null )&& (WearableSDK.getInstance() != null)) {
			if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
				
				// A single shared file. With a connected device, it is queued for upload to the
				// device. Without one, the user is offered a copy into My Downloads.
				if(getIntent().getExtras().containsKey(Intent.EXTRA_STREAM)){
				Uri mStream = (Uri)getIntent().getExtras().get(Intent.EXTRA_STREAM);
				
				 String filepath = null;
				Device mdevice = WearableSDK.getInstance().getCurrentDevice();
				if (mdevice != null && mdevice.isConnected()) {
				try {
				        String selectedImagePath = getRealPathFromURI(this, mStream);
				        if (selectedImagePath.startsWith("file://")) {
				            Uri uri = Uri.parse(selectedImagePath);
				            selectedImagePath = uri.getPath();
				        }
				        filepath = selectedImagePath;

				} catch (Exception e) {
				    // Any failure of the media-store lookup falls back to the URI's own path
				    // component.
				    filepath = mStream.getPath();
				}
				// Files inside the app's own data directory are never queued for upload.
				if (!isAppPrivatePath(filepath)) {
				FileEntry fe=toFileEntry(filepath);
				ArrayList<FileEntry> fList= new ArrayList<FileEntry>();
				fList.add(fe);
				// The entry list is handed to the destination screen through a static field, not
				// through the intent.
				ConnectSelectDestinationActivity.entriesToTransfer=fList;
				if(LocalyticsConstants.isDataSharingOn){
					tagLocalyticsAppLaunchEvent("Open In");
				}
				// This opens the browser in upload mode and finishes this activity.
				launchDeviceBrowserForFileUpload();
				}
				}else{
					// The URI is kept until the copy dialog's callback copies it into downloads.
					mSharedUris = new ArrayList<Uri>();
					mSharedUris.add(mStream);
					// This also sets the flag that stops onResume from starting a device search.
					launchCopyToMyDownloadsDialog();
				}
				
				
					
					 
				}
			} 	else if (Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())
					&& getIntent().getExtras().containsKey(Intent.EXTRA_STREAM)) {
				// Multiple shared files. Each URI is resolved the same way as a single share, and
				// private paths are skipped, so fList can be shorter than mSharedUris.
				mSharedUris = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				if (mSharedUris != null) {
					Device mdevice = WearableSDK.getInstance().getCurrentDevice();
					if (mdevice != null && mdevice.isConnected()) {
						ArrayList<FileEntry> fList= new ArrayList<FileEntry>();
						for(Uri uri:mSharedUris){
							String filepath = null;
			try {
			        String selectedImagePath = getRealPathFromURI(this, uri);
			        if (selectedImagePath.startsWith("file://")) {
			            Uri selectedImageUri = Uri.parse(selectedImagePath);
			            selectedImagePath = selectedImageUri.getPath();
			        }
			        filepath = selectedImagePath;

			} catch (Exception e) {
			    filepath = uri.getPath();
			}
			if (isAppPrivatePath(filepath)) {
				continue;
			}
			FileEntry fe=toFileEntry(filepath);
			
			
			fList.add(fe);
						}
						ConnectSelectDestinationActivity.entriesToTransfer=fList;
						if(LocalyticsConstants.isDataSharingOn){
							tagLocalyticsAppLaunchEvent("Open In");
						}
						launchDeviceBrowserForFileUpload();
						 
					}else{
					// mSharedUris already holds the shared URIs, so the dialog callback can copy
					// all of them.
					launchCopyToMyDownloadsDialog();
					}
				}
			}
		}
		if(getIntent().hasExtra(FROM_WALKTHROUGH)){
		}
	}
	
	/**
	 * Shows a toast that names the device being left, then drops the current device, the
	 * connection-killed handler and the device's Wi-Fi network. It always finishes the activity,
	 * even when nothing was connected.
	 */
	private void doDisconnect(IWearableSDK sdk) {
		
		// Acts when a device object is current or when the connectivity proxy still reports a
		// device network, because either one can remain without the other.
		if(sdk.getCurrentDevice() != null || sdk.getConnectivityProxy().isConnectedToDevice()) {
			String buttonText = getResources().getString(R.string.wifiServiceDisconnect);
			try {
				Device disDevice = sdk.getCurrentDevice();
				
				String disDevName = null;
				if(disDevice != null) {
					disDevName = disDevice.getName();
				} else {
					// With no device object, the name comes from the current SSID, with its quotes
					// removed.
					disDevName = getCurrentSsid();
					if (disDevName.startsWith("\"")) {
						disDevName = disDevName.substring(1, disDevName.length() - 1);
				    }
				}
				// The toast reads the wifiServiceDisconnect string, a space, then the name. An
				// empty or null name, or any exception while reading it, such as a null SSID,
				// gives " Connect" appended instead.
				if ((disDevName != null) && (disDevName.length() != 0)) {
					buttonText += " ";
					buttonText += disDevName;
				} else {
					buttonText += " Connect";
				}
			} catch (Exception e) {
				buttonText += " Connect";
			}
		      Toast tphnToast = Toast.makeText(getApplication().getApplicationContext(), buttonText, Toast.LENGTH_LONG);
		      tphnToast.show();
	
		    sdk.setCurrentDevice(null);
	        sdk.setConnectionKilledHandler(null);
	        
	      	        
	        // The first attempt restores the Wi-Fi the phone used before. Only if that fails is
	        // the device's network disabled.
	        boolean revertsuccess = sdk.getConnectivityProxy().revertWifi();
	        if (revertsuccess != true){
	        	sdk.getConnectivityProxy().disableCurrentDeviceNetwork();
	        } 
	        
	      }
		
		finish();
	}
	
	/**
	 * Builds the "App Launch" analytics event from a source label, internal and SD-card storage
	 * buckets, and bucketed gallery photo and video counts. If StatFs rejects the internal path,
	 * the method returns and no event is sent.
	 */
	private void tagLocalyticsAppLaunchEvent(String from){
		
		Map<String, String> values = new HashMap<String, String>();
		values.put("Source", from);
		
		// Calculating phone memory starts
		RealStoragePathLibrary realPath = new RealStoragePathLibrary(this);
		String inbuilt = realPath.getInbuiltStoragePath();
		StatFs statfs;
		
		try{
			// Uses the built-in storage path when one is known, and falls back to the data
			// directory otherwise.
			if(inbuilt!=null) {
				statfs=new StatFs(inbuilt);	
			} else {
				statfs=new StatFs(Environment.getDataDirectory().getPath());
			}
		} catch (IllegalArgumentException e){
			return;
		}
		
		long totalMemoryPhone_Bytes = 0, usedMemoryPhone_Bytes = 0, availableMemoryPhone_Bytes = 0;
		
		// Before API 18, only the int getters exist, so both factors are widened to long before
		// multiplying. For example, 4096 × 8,000,000 blocks = 32,768,000,000 bytes, which would
		// overflow an int.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			totalMemoryPhone_Bytes = ((long)statfs.getBlockSize()*(long)statfs.getBlockCount());
			availableMemoryPhone_Bytes = ((long)statfs.getBlockSize()*(long)statfs.getAvailableBlocks());
			usedMemoryPhone_Bytes = totalMemoryPhone_Bytes - availableMemoryPhone_Bytes;
		}else{
			totalMemoryPhone_Bytes = (statfs.getBlockSizeLong()*statfs.getBlockCountLong());
			availableMemoryPhone_Bytes = (statfs.getBlockSizeLong()*statfs.getAvailableBlocksLong());
			usedMemoryPhone_Bytes = totalMemoryPhone_Bytes - availableMemoryPhone_Bytes;
		}
		
		// mb holds 1024³ = 1,073,741,824, so dividing by it gives GiB. For example, 32,768,000,000
		// bytes gives about 30.5.
		float mb = 1024*1024*1024, totalMemoryPhone_GB, usedMemoryPhone_GB;
		totalMemoryPhone_GB = totalMemoryPhone_Bytes/mb;
		usedMemoryPhone_GB = usedMemoryPhone_Bytes/mb;
		

		// The int cast truncates: 12.2 of 30.5 gives 40.0, which becomes 40. A total of 0 gives
		// NaN, which casts to 0.
		int usedMemoryPhonePercentage = (int) ((usedMemoryPhone_GB/totalMemoryPhone_GB)*100);
		
		// Raw sizes and percentages are turned into bucket strings by LocalyticsConstants before
		// they go into the event.
		String Phone_Total_Bucket = LocalyticsConstants.getTotalMemoryBucket(totalMemoryPhone_GB);
		String Phone_Used_Bucket = LocalyticsConstants.getUsedMemoryBucket(usedMemoryPhone_GB);
		String Used_Percentage_Bucket = LocalyticsConstants.getPercentage(usedMemoryPhonePercentage);

		values.put("Phone Internal Memory Total [GB]", Phone_Total_Bucket);
		values.put("Phone Internal Memory Used [GB]", Phone_Used_Bucket);
		values.put("Phone Internal Memory Used [%]", Used_Percentage_Bucket);
		
		Log.e("SDIN", "totalMemoryPhoneBucket"+Phone_Total_Bucket);
		Log.e("SDIN", "usedMemoryPhoneBucket"+Phone_Used_Bucket);
		Log.e("SDIN", "usedMemoryPhonePercentage"+usedMemoryPhonePercentage);

			// Calculating phone memory ends 
			
			
		// Calculating external SD CARD Memory starts
		long totalMemorySDCard_Bytes = 0, usedMemorySDCard_Bytes = 0, availableMemorySDCard_Bytes = 0;
		mb = 1024*1024*1024;
		float totalMemorySDCard_GB, usedMemorySDCard_GB;
		int usedMemorySDCardPercentage;
		// Without an SD path, all three SD keys are set to "NA", so the event has the same keys
		// either way.
		String microSD = realPath.getMicroSDStoragePath();
		if(microSD != null){
                    statfs = new StatFs(microSD);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        totalMemorySDCard_Bytes = ((long)statfs.getBlockSize()*(long)statfs.getBlockCount());
                        availableMemorySDCard_Bytes = ((long)statfs.getBlockSize()*(long)statfs.getAvailableBlocks());
                        usedMemorySDCard_Bytes = totalMemorySDCard_Bytes - availableMemorySDCard_Bytes;
                    }else{
                        totalMemorySDCard_Bytes = (statfs.getBlockSizeLong()*statfs.getBlockCountLong());
                        availableMemorySDCard_Bytes = (statfs.getBlockSizeLong()*statfs.getAvailableBlocksLong());
                        usedMemorySDCard_Bytes = totalMemorySDCard_Bytes - availableMemorySDCard_Bytes;
                    }

                    totalMemorySDCard_GB = totalMemorySDCard_Bytes/mb;
                    usedMemorySDCard_GB = usedMemorySDCard_Bytes/mb;

                    // The SD-card percentage is truncated in the same way as the internal one.
                    usedMemorySDCardPercentage = (int) ((usedMemorySDCard_GB/totalMemorySDCard_GB)*100);


                    String SD_Total_Bucket = LocalyticsConstants.getTotalMemoryBucket(totalMemorySDCard_GB);
                    String SD_Used_Bucket = LocalyticsConstants.getUsedMemoryBucket(usedMemorySDCard_GB);
                    String Used_SDPercentage_Bucket = LocalyticsConstants.getPercentage(usedMemorySDCardPercentage);

                    values.put("Phone SD Card Memory Total [GB]", SD_Total_Bucket);
                    values.put("Phone SD Card Memory Used [GB]", SD_Used_Bucket);
                    values.put("Phone SD Card Memory Used [%]", Used_SDPercentage_Bucket);

                    Log.e("SDIN", "totalMemorySDCardBucket = "+ SD_Total_Bucket);
                    Log.e("SDIN", "usedMemorySDCardBucket = "+ SD_Used_Bucket);
                    Log.e("SDIN", "usedMemorySDCardPercentage = "+ usedMemorySDCardPercentage);
		} else {
                    values.put("Phone SD Card Memory Total [GB]", "NA");
                    values.put("Phone SD Card Memory Used [GB]", "NA");
                    values.put("Phone SD Card Memory Used [%]", "NA");
        }
		// Calculating External SD CARD Memory ends
		
		int NoOfPhotos = calculateTotalNoOfPhotosLocal();
		// Both counts are bucketed with the same helper before being added to the event.
		int NoOfVideos = calculateTotalNoOfVideosLocal();
		String NoOfPhotosBucket = LocalyticsConstants.getNoOfFilesBucket(NoOfPhotos);
		String NoOfVideosBucket = LocalyticsConstants.getNoOfFilesBucket(NoOfVideos);
		values.put("# of Gallery Photos", NoOfPhotosBucket);
		values.put("# of Gallery Videos", NoOfVideosBucket);
		
		Log.e("SDIN", "noOfPhotosBucket = "+NoOfPhotosBucket);
		Log.e("SDIN", "noOfVideosBucket = "+NoOfVideosBucket);
		
		//Send localytics event
		Localytics.tagEvent("App Launch",values);
	}
	
	/**
	 * Counts photos as the number of rows in the external images table, with no filter. The DATA
	 * projection only keeps the query narrow.
	 */
	private int calculateTotalNoOfPhotosLocal(){
		   ContentResolver cr =  getContentResolver();
		     Uri uri  =  MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		     String[] projection  =  new String[]{ MediaStore.Images.Media.DATA};
		     String selection  =  null;
		     String[] selectionArgs  =  null;
		     String sortOrder  =  null;

		     Cursor mCursor = cr.query( uri , projection , selection , selectionArgs, sortOrder);
		     
		     int noOfPhotos = mCursor.getCount();
		     Log.e("SDIN", "tagLocalyticsLocalSummary noOfPhotos = " + noOfPhotos);
		     
		     return noOfPhotos;
	}

	/**
	 * Counts rows in the external video table. The Images DATA constant names the same _data
	 * column, since both come from MediaColumns.
	 */
	private int calculateTotalNoOfVideosLocal(){
		   ContentResolver cr =  getContentResolver();
		     Uri uri  =  MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		     String[] projection  =  new String[]{ MediaStore.Images.Media.DATA};
		     String selection  =  null;
		     String[] selectionArgs  =  null;
		     String sortOrder  =  null;

		     Cursor mCursor = cr.query( uri , projection , selection , selectionArgs, sortOrder);
		     
		     int noOfVideos = mCursor.getCount();
		     Log.e("SDIN", "tagLocalyticsLocalSummary noOfVideos = " + noOfVideos);
		     
		     return noOfVideos;
	}
	
	/**
	 * The sum(size) aggregate in the projection makes the provider return one row. After
	 * moveToFirst, column 0 holds the total byte size of all external images.
	 */
	private long calculateTotalSizeOfPhotosLocal(){
		   ContentResolver cr =  getContentResolver();
		     Uri uri  =  MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		     String[] projection  =  new String[]{ "sum(" + MediaStore.Images.Media.SIZE + ")"};
		     String selection  =  null;
		     String[] selectionArgs  =  null;
		     String sortOrder  =  null;

		     Cursor mCursor = cr.query( uri , projection , selection , selectionArgs, sortOrder);
		     
		     mCursor.moveToFirst();
		     int PhotosSize = mCursor.getInt(0);
		     Log.e("SDIN", "tagLocalyticsLocalSummary PhotosSize = " + PhotosSize);
		     
		     return PhotosSize;
	}
	
	/**
	 * Same aggregate as the photo version, but over the external video table.
	 */
	private long calculateTotalSizeOfVideosLocal(){
		   ContentResolver cr =  getContentResolver();
		     Uri uri  =  MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		     String[] projection  =  new String[]{ "sum(" + MediaStore.Video.Media.SIZE + ")"};
		     String selection  =  null;
		     String[] selectionArgs  =  null;
		     String sortOrder  =  null;

		     Cursor mCursor = cr.query( uri , projection , selection , selectionArgs, sortOrder);
		     
		     mCursor.moveToFirst();
		     
		     int VideosSize = mCursor.getInt(0);
		     Log.e("SDIN", "tagLocalyticsLocalSummary VideosSize = " + VideosSize);
		     
		     return VideosSize;
	}

	/**
	 * Shows the copy-to-My-Downloads dialog for mSharedUris and replaces any earlier instance with
	 * the same tag. Its callback copies every shared URI into downloads, opens My Downloads and
	 * finishes.
	 */
	private void launchCopyToMyDownloadsDialog() {
		// Because onCreate calls this before onResume runs, setting the flag here stops onResume
		// from starting the device search while the dialog is up.
		launchCopyToMyDownloadsDialog = true;
		FragmentManager fm = getFragmentManager();
		FragmentTransaction xact = fm.beginTransaction();
		Fragment oldFrag = fm.findFragmentByTag(ConnectCopyToMyDownloadsDialogFragment.FRAG_TAG);
		if(oldFrag != null) {
			xact.remove(oldFrag);
			xact.addToBackStack(null);
		}
		
		ConnectCopyToMyDownloadsDialogFragment alert = ConnectCopyToMyDownloadsDialogFragment.newInstance(new ConnectCopyToMyDownloadsDialogFragment.ConnectCopyToMyDownloadsDialogFragmentCallback() {
			
			@Override
			public void onDisconnectDevice() {
				// Each URI is copied in turn. putFileInDownloads skips those that cannot be
				// resolved, do not exist, or are private.
				for (Uri uri : mSharedUris) {
					putFileInDownloads(uri);
				}
				Intent launchMyDownloadsIntent = new Intent(ConnectLaunchActivity.this, ConnectMyDownloadsActivity.class);
				startActivity(launchMyDownloadsIntent);
				finish();
			}
		});
		alert.show(xact, ConnectCopyToMyDownloadsDialogFragment.FRAG_TAG);
		// Runs the show transaction at once, so the dialog is attached before onCreate returns.
		fm.executePendingTransactions();
	}
	
	/**
	 * Maps a path's extension to a MIME type, with two additions: "m4a" falls back to audio/m4a
	 * only when the platform map has no type, and "m4v" always becomes video/mp4. For example,
	 * "/sdcard/a.m4v" gives "video/mp4", and a path with no extension gives null.
	 */
	private String getMimeType(String url){
		  String type = null;
		  String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		  if (extension != null) {
			  // The platform map is keyed by lower-case extensions, so the extension is lowercased
			  // with a fixed locale before the lookup.
			  extension = extension.toLowerCase(Locale.US);
		      MimeTypeMap mime = MimeTypeMap.getSingleton();
		      type = mime.getMimeTypeFromExtension(extension);
		      
		      // because MimeTypeMap doesn't recognize certain extensions
		     
		      if ((type == null) && (extension.equals("m4a"))) {
		    	  type = "audio/m4a";
		      }
		      
		      if (extension.equals("m4v")) {
		    	  type = "video/mp4";
		      }
		      
		  }
		  return type;
		}
	
	/**
	 * Wraps a local path as a FileEntry under the "__LOCAL__" marker. Both the modified date and
	 * the creation date are taken from lastModified, because java.io.File exposes no creation
	 * time. For a missing file, File reports 0 for both the time and the length.
	 */
	public FileEntry toFileEntry(String filePathIn) {
		File f = new File(filePathIn);
		String url = f.getAbsolutePath();
		FileEntry fe = new FileEntry();
		fe.setFullUrl("__LOCAL__", url, false, true);
		fe.setLastModifiedDate(f.lastModified());
		fe.setCreationDate(f.lastModified());
		fe.setContentLength(f.length());
		fe.setContentType(getMimeType(url));
		return fe;
		}   
	
	/**
	 * Reads the _data column of the first row for a content URI. A null cursor, a missing column
	 * or an empty result makes it throw, and both share paths catch that and fall back to
	 * uri.getPath(). The cursor is always closed in finally.
	 */
	public  String getRealPathFromURI(Context context, Uri contentUri) {
	    Cursor cursor = null;
	    try { 
	        String[] proj = { MediaStore.Images.Media.DATA };
	        cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
	        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
	        cursor.moveToFirst();
	        return cursor.getString(column_index);
	    } finally {
	        if (cursor != null) {
	            cursor.close();
	        }
	    }
	}
	
	 /**
	  * Non-null while a launch decision is still pending. Cancelling or firing sets it to null,
	  * and deviceTimerFired and deviceListChanged ignore events once it is null.
	  */
	 private Timer mDeviceTimer;

	/**
	 * The "connecting" dialog. While it is non-null, back presses are ignored, and each connection
	 * outcome removes it and nulls it.
	 */
	private ConnectTransparentProgressDialogFragment mProgressFragment;
	
	/**
	 * Timer tasks run on the timer's own thread, so this forwards to the UI thread before
	 * deviceTimerFired starts activities or touches fragments.
	 */
	private class DeviceTimerTask extends TimerTask {
		
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					deviceTimerFired();
				}
			});
		}
	}
	
	@Override
	public void onBackPressed() {
		
		// Back is swallowed while a connection attempt is showing its progress dialog.
		if(mProgressFragment == null) {
			super.onBackPressed();
		}

	}

	/**
	 * Returns the raw SSID, possibly in quotes, only when the Wi-Fi network is connected. It
	 * returns null otherwise or if any step throws.
	 */
	private String getCurrentSsid() {
		String ssid = null;
		try {
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			  NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			  if (networkInfo.isConnected()) {
				  final WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
				  final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
				  if (connectionInfo != null) {
					  ssid = connectionInfo.getSSID();
				  }
			  }
		}catch (Exception e) {
			//ignore
		}		
		  return ssid;
		}

	/**
	 * Set when the copy dialog is shown, so that onResume skips the device search.
	 */
	private boolean launchCopyToMyDownloadsDialog=false;
	 /**
	  * Shared URIs kept for the copy dialog's callback. It is null when nothing was shared.
	  */
	 private ArrayList<Uri> mSharedUris = null;
	 
	    /**
	     * Like getRealPathFromURI, but it returns null instead of throwing when the _data column
	     * is absent (index -1) or the cursor has no rows.
	     */
	    private String getFilePathFromContentUri(Uri selectedUri) {
	        String filePath;
	        String[] filePathColumn = { MediaStore.MediaColumns.DATA };

	        Cursor cursor = getContentResolver().query(selectedUri, filePathColumn, null, null, null);
	        try {
	            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	            if (columnIndex < 0 || !cursor.moveToFirst()) {
	                return null;
	            }
	            filePath = cursor.getString(columnIndex);
	        } finally {
	            cursor.close();
	        }
	        return filePath;
	    }
	/**
	 * Copies one shared file into the app's downloads directory. Images, supported videos and
	 * audio go into their own subfolders, and other files go into the root. Content URIs that
	 * resolve to no path, missing files and app-private files are skipped.
	 */
	private void putFileInDownloads(Uri data) {
		if (data !=  null) {
			if (data.getScheme().equals("content")) {
				
				// A content URI is first turned into a file path. If no path can be found, the
				// file is dropped.
				String path = getFilePathFromContentUri(data);
				if (path == null) {
					return;
				}
				data = Uri.fromFile(new File(path));
				
			}
			File sourceDoc = new File(data.getPath());
			FileEntry f=toFileEntry(data.getPath());
			if (sourceDoc.exists() && !isAppPrivatePath(sourceDoc.getPath())) {
				File destDoc = ConnectUIFactory.getDownloadsDirectory();
				
				String destDocPath = destDoc.getAbsolutePath();
				// Makes sure exactly one separator comes before the subfolder. For example,
				// "/x/Downloads" becomes "/x/Downloads/" and then "/x/Downloads/<photos
				// folder>/a.jpg".
				if (!destDocPath.endsWith("/")) {
					destDocPath += "/";
				}
				if (f.isImage()){
 	           	destDocPath += this.getString( R.string.downloads_folder_photos ) + "/";
 	           }
				
				else if (f.isSupportedVideo())  {
					destDocPath += this.getString( R.string.downloads_folder_videos)  + "/";
 	           }
				else if (f.isAudio()){
 	           	destDocPath += this.getString( R.string.downloads_folder_music) + "/";
 	           }
				
				File file = new File(destDocPath);
				// Creates the target folder, and any missing parents, before the copy.
				file.mkdirs();
				
				
				
				destDocPath += sourceDoc.getName();
				
				
				File destFile = new File(destDocPath);
				// Skips the copy when the source already is the destination, because opening a
				// FileOutputStream on it would truncate the source before it is read.
				if (!sourceDoc.getAbsolutePath().equals(destFile.getAbsolutePath())) {
					try {
						copy(sourceDoc, destFile);
					} catch (IOException e) {
						// ignore failure
					}
				}
				// Once the copy step has run, the destination path is announced to the SDK's local
				// file manager.
				mWearableSdk.getLocalFileManager().addNewLocalFile(destFile);

			}
		}
	}


	/**
	 * Reports whether a path lies in the app's data directory, comparing canonical paths so ".",
	 * ".." and links are resolved first. For example, "<dataDir>/../<pkg>/f" resolves inside and
	 * returns true, while "<dataDir>2/f" does not match, because the separator is added to the
	 * prefix.
	 */
	private boolean isAppPrivatePath(String path) {
		// A null path is not treated as private.
		if (path == null) {
			return false;
		}
		try {
			String canonical = new File(path).getCanonicalPath();
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			// A path that cannot be resolved counts as private, so callers skip it.
			return true;
		}
	}

	/**
	 * Streams src into dst in 16 KiB chunks. FileOutputStream creates dst, or truncates it if it
	 * already exists.
	 */
	private void copy(File src, File dst) throws IOException {
	    InputStream in = new FileInputStream(src);
	    OutputStream out = new FileOutputStream(dst);

	    // Transfer bytes from in to out
	    byte[] buf = new byte[1024*16];
	    int len;
	    // FileInputStream.read returns at least 1 byte until end of file, where it returns -1, so
	    // the > 0 test ends the loop at end of file.
	    while ((len = in.read(buf)) > 0) {
	        out.write(buf, 0, len);
	    }
	    in.close();
	    out.close();
	}
	/**
	 * Cancels leftover delayed work, then, if the SDK is available, starts the delayed device
	 * search unless flag "2" or the copy dialog applies. It also shows the spinner and tags
	 * analytics.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Drops onPause's pending removal of the device list handler, so that removal cannot undo
		// the registration made below.
		mHandler.removeCallbacksAndMessages(null);
		if(mWearableSdk != null) {
			

			// The intent is read again, because onCreate's flag "2" path posts or starts its own
			// hand-off.
			String mMsgFlag2 = getIntent().getStringExtra("flag");

		    // With flag "2" onCreate has disconnected or opened the browser and finished, so no
		    // search is started and the animation is not shown.
		    if((mMsgFlag2 != null)&& (mMsgFlag2.equalsIgnoreCase("2"))){
		    	return;
		    }
			
		    if (!launchCopyToMyDownloadsDialog) {
		    	Handler handler = new Handler();
			
			// Runs after 500 ms, or after 1 ms for walkthrough launches. If the phone is already
			// on a device's access point, it connects to that device and returns. Otherwise it
			// registers for callbacks and starts the decision timer.
			handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// if already connected to a device's access point, connect to it directly
							if((mWearableSdk != null)&& (mWearableSdk.getConnectivityProxy().isConnectedToDevice())){
								WifiManager mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					              WifiInfo info = mWifiManager.getConnectionInfo();
					              if (info != null) {
					            	  String SSID = info.getSSID();
					            	  if (SSID.startsWith("\"")){
					            		  SSID = SSID.substring(1,  SSID.length() - 1);
					            	  }	            	 
					            	  
					            	  // Builds the device from the live connection, as onCreate
					            	  // does, and only accepts WFDV2 or WMD devices.
					            	  APModeDevice apModeDevice = new APModeDevice(SSID, info.getBSSID().toUpperCase(Locale.US), info.getRssi(), WiFiSecurityModel.WFS_None);
					            	  Device device = new Device(apModeDevice, false);
					            	  
					            	  if((device != null && device.isWFDV2Device()) || (device.isWMDDevice())){
					            		  // Making the device current before connecting is
					            		  // required, because makeApConnectionToCurrentDevice
					            		  // reads the current device.
					            		  mWearableSdk.setCurrentDevice(device);
					            		  makeApConnectionToCurrentDevice(null);
					            		  return;			            		  
					            	  }
					            	  
					            	  
					            	  
									}
							}
							
							
							// Registers for connectionStatusChanged and deviceListChanged
							// callbacks. onPause removes them again.
							mWearableSdk.getConnectivityProxy().addHandler(ConnectLaunchActivity.this);
							mWearableSdk.getConnectivityProxy().addDeviceListHandler(ConnectLaunchActivity.this);
							mDeviceTimer = new Timer();
							
							// The decision timer fires after 2000 ms for walkthrough launches, and
							// after 10000 ms otherwise.
							if(fromWalkThrough){
								mDeviceTimer.schedule(new DeviceTimerTask(), 2*DEVICE_EXTEND_TIME);
							}else {
								mDeviceTimer.schedule(new DeviceTimerTask(), DEVICE_WAIT_TIME);
							}
						}
					}, fromWalkThrough ? 1:DEVICE_SEARCH_DELAY);
		    }
			// Shown without rotation here. startProgressAnimation adds the rotation.
			findViewById(R.id.launchActivity_animation).setVisibility(View.VISIBLE);
			
			// Tag the "App Launch" event only once, on a direct launch of the app
			if(LocalyticsConstants.isDataSharingOn && !LocalyticsConstants.isAppLaunchEventTagged){
				 // The static flag limits the "Direct" launch event to once while the flag stays
				 // set, even though onResume runs again on every resume.
				 tagLocalyticsAppLaunchEvent("Direct");
				 LocalyticsConstants.isAppLaunchEventTagged = true; // this identifies that localytics "App Launch" event has been tagged , so no further it will be tagged for that session.
			}
                        
			//localytics
			if(LocalyticsConstants.isDataSharingOn){
			// Opens the analytics session, tags the splash screen and uploads, each time the
			// activity resumes while data sharing is on.
			Localytics.openSession();
			Localytics.tagScreen("Splash Screen");
			Localytics.upload();
			}
		}
	}
	
	/**
	 * Shows the spinner and starts its rotation. It needs onCreate to have assigned both static
	 * fields.
	 */
	public static void startProgressAnimation() {
		progressView.setVisibility(View.VISIBLE);
		progressView.setAnimation(rotate);
	}
	
	/**
	 * Cancels the pending decision so nothing fires while paused, and removes the connection
	 * handler at once. The device list handler is removed 500 ms later through mHandler.
	 */
	@Override
	protected void onPause() {
		if(mDeviceTimer != null) {
			mDeviceTimer.cancel();
			// cancel discards the scheduled task, and purge removes the cancelled task from the
			// timer's queue.
			mDeviceTimer.purge();
			mDeviceTimer = null;
		}
		
		if(mWearableSdk != null) {
			// The delayed removal of the device list handler is cancelled by onResume if the
			// activity comes back within 500 ms.
			mWearableSdk.getConnectivityProxy().removeHandler(this);
			// the device list handler is removed after a short delay
			mHandler.postDelayed(new Runnable(){
				@Override
				public void run() {

		              mWearableSdk.getConnectivityProxy().removeDeviceListHandler(ConnectLaunchActivity.this);
					
				}
			}, DEVICE_SEARCH_DELAY);
		}
		super.onPause();
	}
	
	/**
	 * The last device list that reported a change. It stays null until one arrives.
	 */
	private SmartDeviceList mDevices;
	
	/**
	 * Returns the WFDV2 or WMD devices from mDevices. It returns an empty list instead of null
	 * when no list has arrived or the SDK returns null.
	 */
	private List<Device> getCurrentDevices() {
		List<Device> wfdDevices = null;
		if(mDevices == null) {
			wfdDevices = new ArrayList<Device>();
		} else {
			wfdDevices = mDevices.getDeviceResults(false, new IDeviceFilter() {
				
				@Override
				public boolean allowDevice(Device device) {
					boolean allow = (device.isWFDV2Device()|| device.isWMDDevice());
					return allow;
				}
			});
			if(wfdDevices == null) {
				wfdDevices = new ArrayList<Device>();
			}
		}
		return wfdDevices;
	}
	
			
	
	/**
	 * First, if the phone is on a device network but no device is current, adopts that network as
	 * the device and connects over AP mode. Otherwise it reacts to list changes: exactly one
	 * configured device shortens the wait to 1 s, and several devices while off Wi-Fi go straight
	 * to the picker.
	 */
	@Override
	public void deviceListChanged(SmartDeviceList smartDeviceList) {
		
			// Check for already connected and setCurrentDevice case
		if(mWearableSdk.getConnectivityProxy().isConnectedToDevice()) {
			// Only a missing current device triggers adoption, so an already chosen device is not
			// replaced.
			if(mWearableSdk.getCurrentDevice() == null) {
				WifiManager mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	              WifiInfo info = mWifiManager.getConnectionInfo();
	              if (info != null) {
	            	  String SSID = info.getSSID();
	            	  if (SSID.startsWith("\"")){
	            		  SSID = SSID.substring(1,  SSID.length() - 1);
	            	  }
	            	  	            	  
	            	  APModeDevice apModeDevice = new APModeDevice(SSID, info.getBSSID().toUpperCase(Locale.US), info.getRssi(), WiFiSecurityModel.WFS_None);
	            	  Device device = new Device(apModeDevice, false);
	            	  
	            	  if((device != null && device.isWFDV2Device()) || (device.isWMDDevice())){
	            		  
	            		// remove the delay timer
	                      if(mDeviceTimer != null) {
	                              // The pending decision is cancelled, because connecting here
	                              // replaces it.
	                              mDeviceTimer.cancel();
	                              mDeviceTimer.purge();
	                              mDeviceTimer = null;
	                      }  
	            		  
	            		  mWearableSdk.setCurrentDevice(device);
	            		  makeApConnectionToCurrentDevice(null);
	            		  return;			            		  
	            	  }
	              
	              
				}
			}
	}
		
		
		// Lists that report no change are ignored, so mDevices keeps the last changed list.
		if(smartDeviceList.hasChanged()) {
			mDevices = smartDeviceList;
			List<Device> devices = getCurrentDevices();
			if(devices.size() == 1) {
				Device device = devices.get(0);
				// A single device that already has settings restarts the timer at 1 s, so the
				// decision comes sooner than the 10 s wait. This only happens while a decision is
				// still pending.
				if((device.getDeviceSettings() != null) && 
						(mDeviceTimer != null)) {
					mDeviceTimer.cancel();
					mDeviceTimer.purge();
					mDeviceTimer = new Timer();
					mDeviceTimer.schedule(new DeviceTimerTask(), DEVICE_EXTEND_TIME);
					
				}
			} else if ((devices.size() > 1 ) && 
					!(isWiFiConnected()) &&
					(mDeviceTimer != null)) {
				// Several devices while off Wi-Fi end the wait at once. With zero devices, nothing
				// happens here and the timer decides.
				mDeviceTimer.cancel();
				mDeviceTimer.purge();
				mDeviceTimer = null;
				
				switchToDevicePicker();
			}
		}
	}
	
	/**
	 * Reports whether the phone's Wi-Fi network is connected.
	 */
	private boolean isWiFiConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return mWifi.isConnected();
	}
	
	/**
	 * Makes the launch decision once. No devices opens the help screen. Several devices while off
	 * Wi-Fi opens the picker. Otherwise only the first device is considered.
	 */
	protected void deviceTimerFired() {
		if(mDeviceTimer != null) {
			// Clearing the timer first marks the decision as made, so later list changes leave it
			// alone.
			mDeviceTimer = null;
			List<Device> devices = getCurrentDevices();
			if(devices.size() == 0) {
				switchToNoDevices();
			} 
			else
			{
				if(devices.size()>1 && !(isWiFiConnected()) )
				{ 
// several devices found and not on WiFi: show the device picker
					switchToDevicePicker();
					return;
				} 
				else 
				{
// a single device found, or connected to WiFi: use the first device
					
					Device device = devices.get(0);
					
					 // When Wi-Fi is connected and at least one device is known, this branch
					 // always leads to switchToWiFiLaunch. Off Wi-Fi, a device with settings or an
					 // existing connection is connected at once.
					 if(!((device.getDeviceSettings() != null) || device.isConnected()) || isWiFiConnected() ) 
					 {
						// AP mode only device while not on WiFi connects directly, else go to the WiFi Launch screen
						if(!device.isHomeNetworkSupported() && !(isWiFiConnected()) && device.isApModeSupported()){
							// Off Wi-Fi, a device with neither settings nor a connection is
							// connected only if it is AP-only. For example, an AP-only device
							// connects over AP mode, while a home-network-capable one goes to the
							// Wi-Fi launch screen.
							switchToDevice(device);
						}
						else
						{
							switchToWiFiLaunch();
						}
					}
					else
					{
						switchToDevice(device);
					}
				}
			}
		}
	}
	
	
	
	/**
	 * If the SDK still has a current device, this opens the browser instead of the picker. Callers
	 * that want the picker clear the current device first.
	 */
	private void switchToDevicePicker() {
		
		final IWearableSDK sdk = WearableSDK.getInstance();
		
		if(sdk.getCurrentDevice() != null){
			launchDeviceBrowser();
		}
		
		else{
		mWearableSdk.setCurrentDevice(null);		
		Intent launchIntent = new Intent(this, ConnectDevicePickerActivity.class);
		// Flag "1" tells the picker it was opened from this launch flow.
		launchIntent.putExtra("flag","1");
		startActivity(launchIntent);
		finish();
		}
	}
	/**
	 * Clears any current device and opens the Wi-Fi launch screen with flag "1".
	 */
	private void switchToWiFiLaunch() {
		mWearableSdk.setCurrentDevice(null);
		Intent launchIntent = new Intent(this, ConnectWiFiLaunchActivity.class);
		launchIntent.putExtra("flag","1");
		startActivity(launchIntent);
		finish();
	}
	

	/**
	 * Clears any current device and shows the not-connected help screen.
	 */
	private void switchToNoDevices() {
		mWearableSdk.setCurrentDevice(null);
		Intent launchIntent = new Intent(this, ConnectNotConnectedHelpActivity.class);
		startActivity(launchIntent);
		finish();
	}
	
	/**
	 * Passes the entries through the same static field the share path uses, passes the destination
	 * type as an extra, and finishes after starting the destination screen with request code 2.
	 */
	private void launchSelectDestination(int dialogType,ArrayList<FileEntry> itemsLeftToProcess) {
		
		ConnectSelectDestinationActivity.entriesToTransfer = itemsLeftToProcess;
		
		Intent selectDest = new Intent(this, ConnectSelectDestinationActivity.class);
		selectDest.putExtra(ConnectSelectDestinationActivity.DEST_TYPE, dialogType);
		startActivityForResult(selectDest, 2);
		finish();
	}
	
	/**
	 * Opens the device browser with no extras and finishes.
	 */
	private void launchDeviceBrowser() {
		 Intent launchFileAllIntent = new Intent(this, ConnectDeviceBrowserActivity.class);
		 
		startActivity(launchFileAllIntent);
		finish();
	}

	/**
	 * The static upload flag is set before the browser starts, so the browser sees an upload
	 * coming from another app.
	 */
	private void launchDeviceBrowserForFileUpload() {
		Intent launchFileAllIntent = new Intent(this, ConnectDeviceBrowserActivity.class);
		ConnectDeviceBrowserActivity.isFileUploadFromOtherApps =true;
		 startActivity(launchFileAllIntent);
		 finish();
	}
	
	/**
	 * Handles a connection outcome for the SDK's current device. A network connection is followed
	 * by a device-level connect whose result opens the browser or the picker. A failure clears the
	 * device and either reports a bad password or opens the picker.
	 */
	@Override
	public void connectionStatusChanged( final boolean isConnectedToDevice,
			final boolean isTimeout,final boolean isAuthError) {
		// The device is captured before any branch clears the SDK's current device, so
		// complainAboutBadPassword can still name it.
		final Device device = WearableSDK.getInstance().getCurrentDevice();
		if(device != null) {
			if(isConnectedToDevice) {
			   runOnUiThread(new Runnable() {
                   @Override
                   public void run() {
  
                       // The device-level connect runs on the UI thread. Its callbacks post back
                       // to the UI thread themselves.
                       device.connect(false, new IDeviceConnectionCompleteHandler() {
							@Override
							public void connectionSuccess() {
								// Both branches open the browser. The dialog branch also removes
								// the progress dialog and clears mProgressFragment.
								if(mProgressFragment != null) {
									runOnUiThread(new Runnable() {
	                                       @Override
	                                       public void run() {
	                                    	   launchDeviceBrowser();  
	   										
	   		                                   
	                                           if(mProgressFragment != null) {
	   			                                   FragmentManager fm = getFragmentManager();
	   			                                   FragmentTransaction xact = fm.beginTransaction();
	   			                                   xact.remove(mProgressFragment);
	   			                                   xact.commit();
	   			                                   mProgressFragment = null;
	   			                                }
	                                       }
	                                   });}
								else {
									runOnUiThread(new Runnable() {
	                                       @Override
	                                       public void run() {
	                                    	   launchDeviceBrowser();   
	   										
	   			                               
	                                       }
	                                   });}
									}								
							
							
							@Override
							public void connectionFailed() {
								// Removes the dialog, clears the device so switchToDevicePicker
								// opens the picker, and then opens it.
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										if(mProgressFragment != null) {
											FragmentManager fm = getFragmentManager();
											FragmentTransaction xact = fm.beginTransaction();
											xact.remove(mProgressFragment);
											xact.commit();
											mProgressFragment = null;
										}
										mWearableSdk.setCurrentDevice(null);
										switchToDevicePicker();
									}
								});
								
							}
							
							
						});
                   }
               });
			}
			else {
				
				// Cleared first, so the later switchToDevicePicker shows the picker rather than
				// the browser.
				mWearableSdk.setCurrentDevice(null);
				if (isAuthError) {
					// An authentication failure clears the cached AP password.
					device.saveCachedPasswordForAPMode(null);
				}
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(mProgressFragment != null) {
							FragmentManager fm = getFragmentManager();
							FragmentTransaction xact = fm.beginTransaction();
							xact.remove(mProgressFragment);
							xact.commit();
							mProgressFragment = null;
						}
						// A bad password shows an alert whose dismissal opens the picker. Other
						// failures open the picker directly.
						if (isAuthError) {
							complainAboutBadPassword(device);
						} else {
						switchToDevicePicker();
					}
				}});
			}
		}
	}
	/**
	 * Makes the device current, then connects over the home network if it supports one, and over
	 * AP mode otherwise. When a password is required, a dialog opens first. Its submit callback
	 * retries with the password, and its cancel callback returns to the picker.
	 */
	private void switchToDevice(Device device){
		mWearableSdk.setCurrentDevice(device);
		if(device.isHomeNetworkSupported()){
			if (!WearableSDKHelper.isPasswordRequiredForHomeNetworkDevice(device)) {
				makeHomeNetworkConnectionToCurrentDevice(null);
			} else {
				showPasswordDialog(false);
			}
		}else { // AP Mode path
			if (!WearableSDKHelper.isPasswordRequiredForApDevice(device)) {
				makeApConnectionToCurrentDevice(null);
			} else {
				showPasswordDialog(true);
			}
		}
	}
	
	/**
	 * Runs on the UI thread. If the device's MAC is already connected, it reports success at once
	 * through connectionStatusChanged. Otherwise it replaces the spinner with a "connecting"
	 * dialog and asks the connectivity proxy to join the device's network.
	 */
	protected void makeApConnectionToCurrentDevice(final String pwd) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				Device currentDevice = mWearableSdk.getCurrentDevice();
				if(currentDevice != null) {
					if(mWearableSdk.getConnectivityProxy().isConnectedToDevice(currentDevice.getMAC())) {
						connectionStatusChanged(true,false,false);
					} else {
						FragmentManager fm = getFragmentManager();
						FragmentTransaction xact = fm.beginTransaction();
						// An old dialog with the same tag is removed in its own committed
						// transaction before a fresh transaction shows the new one.
						Fragment oldFrag = fm.findFragmentByTag(ConnectProgressDialogFragment.FRAG_TAG);
						if(oldFrag != null) {
							xact.remove(oldFrag);
							xact.commit();
							xact = fm.beginTransaction();
						}
						
		                // The launch spinner is stopped and removed so only the connecting dialog
		                // is visible.
		                findViewById(R.id.launchActivity_animation).setAnimation(null);
						findViewById(R.id.launchActivity_animation).setVisibility(View.GONE);
		                       
		                // The dialog text is the device name and the devicePicker_connecting
		                // string, on separate lines.
		                mProgressFragment = ConnectTransparentProgressDialogFragment.newInstance(currentDevice.getName() + "\n" + getResources().getString(R.string.devicePicker_connecting));
		                // The dialog is only shown while the activity is not finishing.
		                if(ConnectLaunchActivity.this != null
		    				&& !isFinishing()) {
		                mProgressFragment.show(xact, ConnectProgressDialogFragment.FRAG_TAG);}
		                fm.executePendingTransactions();
						
						// Only a supplied password is cached. With null, whatever is already
						// cached is left as it is.
						if (pwd != null) {
							currentDevice.saveCachedPasswordForAPMode(pwd);
						}
						// Marks the device so the phone's earlier Wi-Fi is restored when it
						// disconnects.
						currentDevice.setRevertWiFiOnDisconnect();
						mWearableSdk.getConnectivityProxy().selectDevice(
								currentDevice,pwd);
						mWearableSdk.getConnectivityProxy().connect(true);
					}
				}
			}
		});
		
	}
	
	/**
	 * With a password, checks it against the device's security model first, and a mismatch clears
	 * the device and shows the bad-password alert. Otherwise it connects over the home network and
	 * opens the browser on success, or clears the device and opens the picker on failure.
	 */
	protected void makeHomeNetworkConnectionToCurrentDevice(final String password){
		final Device currentDevice = mWearableSdk.getCurrentDevice();
		if (password != null && !currentDevice
				.getDeviceSettings()
				.getSecurity()
				.isHomeNetworkSecurityCorrectForDevice(
						currentDevice.getName(), password)) {
			mWearableSdk.setCurrentDevice(null);
			complainAboutBadPassword(currentDevice);
		} else if(currentDevice != null) {
			currentDevice.connect(true, new IDeviceConnectionCompleteHandler() {
				
				@Override
				public void connectionSuccess() {
					// A password is stored only after it has connected successfully, keyed by the
					// device name and MAC.
					if(password  != null) {
						ISettingsManager settings = currentDevice.getDeviceSettings();
						if(settings != null) {
							SecurityModel sm = settings.getSecurity();
							if(sm != null) {
								String name = currentDevice.getName();
								String serial = currentDevice.getMAC();
								sm.setHomeNetworkSecurityForDevice(name,serial, password);
							}
						}
					}
					launchDeviceBrowser();
				}
				
				@Override
				public void connectionFailed() {
					mWearableSdk.setCurrentDevice(null);
					switchToDevicePicker();
				
				}
			});
		}
	}	
/**
 * Removes any earlier password dialog, then shows the AP or home-network variant under the same
 * tag, so the next lookup finds only one of them.
 */
private void showPasswordDialog(boolean isAPMode) {
		FragmentManager fm = getFragmentManager();
		Fragment oldFrag = fm.findFragmentByTag(AbstractConnectDevicePasswordDialogFragment.FRAG_TAG);
		if(oldFrag != null) {
			fm.beginTransaction().remove(oldFrag).commit();
		}
		
		if(isAPMode) {
			AbstractConnectDevicePasswordDialogFragment fragment = ConnectDeviceApPasswordDialogFragment.newInstance();
			fragment.show(fm, AbstractConnectDevicePasswordDialogFragment.FRAG_TAG);
		} else {
			AbstractConnectDevicePasswordDialogFragment fragment = ConnectDeviceHomeNetworkPasswordDialogFragment.newInstance();
			fragment.show(fm, AbstractConnectDevicePasswordDialogFragment.FRAG_TAG);
		}
		
		
	}

	/**
	 * HOME_NETWORK goes to the home-network path. Every other mode is treated as AP mode.
	 */
	@Override
	public void onPasswordDialogSubmit(ConnectDeviceConnectionMode connectionMode,
			String password) {
		switch(connectionMode) {
			case HOME_NETWORK:
				makeHomeNetworkConnectionToCurrentDevice(password);
				break;
				default:
					makeApConnectionToCurrentDevice(password);
					break;
		}
	}
	
	/**
	 * Clears the device so that switchToDevicePicker opens the picker rather than the browser.
	 */
	@Override
	public void onTooManyPasswordAttempts() {
		mWearableSdk.setCurrentDevice(null);
		switchToDevicePicker();
	}
	
	/**
	 * Cancelling works like too many attempts: the device is cleared and the picker opens.
	 */
	@Override
	public void onPasswordDialogCancel() {
		mWearableSdk.setCurrentDevice(null);                
		switchToDevicePicker();
	}
	
	
	/**
	 * Shows a warning that names the device, replacing any earlier alert with the same tag.
	 * Dismissing it opens the picker, or the browser if a device is still current.
	 */
	public void complainAboutBadPassword(Device device) {
	
		FragmentManager fm = getFragmentManager();
		FragmentTransaction xact = fm.beginTransaction();
		Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
		if(oldFrag != null) {
			xact.remove(oldFrag);
			xact.commit();
			xact = fm.beginTransaction();
		}
		
		String message = getResources().getString(R.string.devicePicker_password_bad);
		// The resource text carries a "{drive-name}" placeholder, which is replaced with the
		// device's name.
		message = message.replace("{drive-name}",device.getName());
		ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertWarn, 
				message, new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback() {
			
			@Override
			public void onAlertDismissed() {
				switchToDevicePicker();
			}
		});
		alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}


}
