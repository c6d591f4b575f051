/*
 * Shows an About settings screen: the activity hosts one preference fragment under a custom action
 * bar, and the fragment fills preference summaries from the app's package info and from the
 * current device's settings, removing rows whose values are not available. All device data is read
 * once in the fragment's onCreate, so the rows show the device state at the moment the screen was
 * built. Click listeners on the privacy, legal, license and send-log rows open a web page, a
 * copied document, a license activity or an email chooser. Localytics sessions are opened only
 * while LocalyticsConstants.isDataSharingOn is set.
 */
package com.valtalix.connect.ui.settings;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.StrictMode;
import android.preference.Preference;
import com.lorberia.sdk.impl.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.localytics.android.Localytics;
import com.valtalix.connect.AbstractConnectActivity;
import com.valtalix.connect.ConnectFileProvider;
import com.valtalix.connect.R;
import com.valtalix.connect.localytics.LocalyticsConstants;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.devicebrowser.files.RealStoragePathLibrary;
import com.valtalix.connect.ui.widget.ConnectAlertDialogFragment;
import com.valtalix.connect.ui.widget.ConnectAlertDialogTypes;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.CardInfo;
import com.lorberia.sdk.data.CardStatus;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.HomeNetworkStatus;
import com.lorberia.sdk.impl.WearableSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Activity that builds its own action bar and leaves all About content to the nested fragment,
 * which it adds at most once.
 */
public class ConnectAboutActivity extends AbstractConnectActivity 
{
	/**
	 * Taken from the layout so that its id can serve as the container id in the fragment
	 * transaction below.
	 */
	private ViewGroup mAboutSettingsFragmentContainer = null;
	private static int aboutClickCount = 0;
	
	@Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.wfd_about_activity);
        mAboutSettingsFragmentContainer = (ViewGroup) findViewById(R.id.activity_content);
        
        FragmentManager fm=getFragmentManager();
        // On recreation, such as after a rotation, the framework restores the earlier fragment
        // under this tag, so the lookup keeps a second copy from being stacked into the same
        // container.
        ConnectAboutFragment conSettFragment=(ConnectAboutFragment)fm.findFragmentByTag(ConnectAboutFragment.FRAG_TAG);
    	if( conSettFragment == null)
    	{
    		FragmentTransaction ft=fm.beginTransaction();
    		ft.add(mAboutSettingsFragmentContainer.getId(), new ConnectAboutFragment(), ConnectAboutFragment.FRAG_TAG).disallowAddToBackStack().commit();        		
    		
    	}
        
        // Inflated with a null parent because it becomes the action bar's custom view rather than
        // part of the content layout.
        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.wfd_actionbar_left_right_title_custom_view,
                null);
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionBarLayout);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.wfd_actionbar_background)));
		// ActionBar.setElevation exists only from Lollipop on, and a zero elevation drops the
		// bar's shadow so it blends into the screen below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { 
		    actionBar.setElevation(0); 
		}
		
        Button backButton = (Button) actionBarLayout.findViewById(R.id.btn_action_bar_back);
        backButton.setTypeface(ConnectUIFactory.getRegularTypeface());
        backButton.setText(R.string.menu_about);
        // The labelled back button only finishes this activity, returning to whatever started it.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        backButton.setBackground(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        TextView rightText = (TextView) actionBarLayout.findViewById(R.id.txt_action_bar_right_title);
        rightText.setTypeface(ConnectUIFactory.getRegularTypeface());

        rightText.setText(R.string.emptyContentDescription);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume opens a session, tags the About screen and uploads, and does so only when
        // data sharing is on.
        if(LocalyticsConstants.isDataSharingOn){
	    	Localytics.openSession();
	    	Localytics.tagScreen("About");
	    	Localytics.upload();
        }
    }

    @Override
	public void onStart() {
		super.onStart();
		// Sent on every start; unlike the session calls, nothing here checks isDataSharingOn
		// before it.
		LocalyticsConstants.engage(this, "about_screen_opened");
	}
	
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns -1 at end of stream, writing only the count
	 * actually read, so a short final chunk is not padded.
	 */
	private static void copyFile(InputStream in, OutputStream out) throws IOException {
		  byte[] buffer = new byte[1024];
		  int read;
		  while((read = in.read(buffer)) != -1){
			  out.write(buffer, 0, read);
		  }
		}
	
	/**
	 * Preference fragment whose rows come from R.xml.wfd_settings_about and are filled or removed
	 * in onCreate, before the list view is styled in onCreateView.
	 */
	public static class ConnectAboutFragment extends AbstractConnectSettingsFragment {
		
		/**
		 * Tokens expected inside the version string resources; onCreate replaces them with "name
		 * (Build code)" text.
		 */
		private static final String SOFTWARE_VERSION_BUILD_VAR = "{software-build-string}";
		private static final String FIRMWARE_VERSION_BUILD_VAR = "{firmware-build-string}";
		
		/**
		 * Built from the class name so the activity can find a restored instance and avoid adding
		 * another.
		 */
		public final static String FRAG_TAG =
				"fragment-" + ConnectAboutFragment.class.getName();
		
		@Override
		public boolean overrideAnimations() {
			return false;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.wfd_settings_about);
			// When there is no current device, deviceSettings stays null, the firmware line is
			// skipped, and the MAC and IP rows are removed.
			Device device = mWearableSdk.getCurrentDevice();
			
			ISettingsManager deviceSettings = null;
			if (device != null) {
				deviceSettings = device.getDeviceSettings();
			}
			
			// Sets the phone App version.
			String version = null;
			String versionCode = null;
			// If the package lookup fails, both values stay null and the summary reads "null
			// (Build null)" instead of failing.
			try {
				PackageInfo pInfo = getActivity().getPackageManager()
						.getPackageInfo(getActivity().getPackageName(), 0);
				version = pInfo.versionName;
				versionCode = Integer.toString(pInfo.versionCode);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			String appVersionString = 
					version + " (Build " + versionCode + ")";
			
			String versionStr = 
					getResources().getString(R.string.settings_about_softwareVersion_summary);
			// For example, versionName 2.1 and versionCode 45 turn the token into "2.1 (Build
			// 45)".
			versionStr = versionStr.replace(SOFTWARE_VERSION_BUILD_VAR, appVersionString);

			//Sets the device firmware version
			if (device != null && deviceSettings != null) {
				String fwVersionStr =
						getResources().getString(R.string.settings_about_softwareVersion_firmware);
			    
			    String fwVersion =
			            		deviceSettings.getVersionName() + " (Build " +
				            	deviceSettings.getVersionCode() + ")";
			    versionStr += "\n\n" + fwVersionStr.replace(ConnectAboutFragment.FIRMWARE_VERSION_BUILD_VAR, fwVersion);
			}
			
			findPreference(
					getResources().getString(
							R.string.settings_about_softwareVersion_prefKey)).setSummary(versionStr);

			// The footer row stays in the list but its summary is emptied.
			findPreference(
					getString(
							R.string.settings_about_footer_prefKey)).setSummary("");
			
			findPreference(getString(R.string.settings_about_privacyPolicy_prefKey)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				public boolean onPreferenceClick(Preference preference) {

					if(LocalyticsConstants.isDataSharingOn){
						Localytics.openSession();
						Localytics.tagScreen("Privacy Policy");
						Localytics.upload();
					}
					// The message is shown only when the URL check fails and the active network is
					// not mobile, so on a mobile network the browser is opened even if the check
					// failed.
					if(!isURLReachable("https://www.vendor.example/about/legal/privacy") && !isMobileNWConnected())
					{
						complainNoInternet();
					}else{
						Intent onlineSupportIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://www.vendor.example/about/privacy-policy/"));
						startActivity(onlineSupportIntent);
					}
					
					return true;
				}
			});

			findPreference(getString(R.string.settings_about_legal_prefKey)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				public boolean onPreferenceClick(Preference preference) {
					
					if(LocalyticsConstants.isDataSharingOn){
						Localytics.openSession();
						Localytics.tagScreen("Legal");
						Localytics.upload();
					}		
					
					String fileDirectory;
					RealStoragePathLibrary realStorage = new RealStoragePathLibrary(getActivity());

					// From KitKat on, the app-specific directory on built-in storage is tried
					// first and then the one on the microSD card; older versions try the plain
					// storage paths in the same order.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					
						fileDirectory = realStorage.getInbuiltStorageAppSpecificDirectoryPath();
						
						if  (fileDirectory == null) {
							fileDirectory = realStorage.getMicroSDStorageAppSpecificDirectoryPath();
						}
					} 
					else {

						fileDirectory = realStorage.getInbuiltStoragePath();
						
						if (fileDirectory == null) {

							fileDirectory = realStorage.getMicroSDStoragePath();
						}
					}

					// If no storage path was found, the system data directory is used as the last
					// choice.
					if (fileDirectory == null) {
						fileDirectory = Environment.getDataDirectory().getAbsolutePath();
					}

					try {
						// FileOutputStream overwrites any earlier copy, so every click writes a
						// fresh file from the assets; if the copy fails the error is printed and
						// the open attempt below still runs.
						copyFile(getActivity().getAssets().open("EULA.docx"), new FileOutputStream(new File(fileDirectory, "EULA.docx")));
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Any exception while building or starting the view intent, including no app
					// being able to handle the type, shows the viewer-not-found toast.
					try {
						File file = new File(fileDirectory, "EULA.docx");
						Uri path = Uri.fromFile(file);
						Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
						pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						pdfIntent.setDataAndType(path, "application/msword");
						startActivity(pdfIntent);
					} catch (Exception e) {
						Toast.makeText(getActivity(), getResources().getString(R.string.word_viewer_not_found), Toast.LENGTH_LONG).show();
					}

					return true;
				}
			});
			
			findPreference(getString(R.string.settings_about_license_prefKey)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				public boolean onPreferenceClick(Preference preference) {
					if(LocalyticsConstants.isDataSharingOn){
						Localytics.openSession();
						Localytics.tagScreen("License");
						Localytics.upload();
					}
					
					// Opens the license screen and replaces the default transition with the
					// right-slide animations.
					Intent licenseActivityIntent = new Intent(getActivity(), ConnectLicenseActivity.class);
					startActivity(licenseActivityIntent);
					getActivity().overridePendingTransition(R.anim.right_slide_in_right, R.anim.right_slide_out_right);
					return true;
				}
			});

			
			String macAddress = null;
			String ipAddress = null;
			
			// MAC and IP are read only from the device settings; the IP also needs a home network
			// status, and each row is removed when its value is null.
			if (deviceSettings != null) {
				macAddress = deviceSettings.getMACAddress();
				HomeNetworkStatus hnStatus = deviceSettings.getHomeNetworkStatus();
				if (hnStatus != null) {
					ipAddress = hnStatus.getIP();
				}
			}
			if (macAddress != null) {
				findPreference(getString(R.string.settings_about_macAddress_prefKey)).setSummary(macAddress);
			} else {
				this.getPreferenceScreen().removePreference(
						findPreference(getString(R.string.settings_about_macAddress_prefKey)));
			}
			
			if (ipAddress != null) {
				findPreference(getString(R.string.settings_about_ipAddress_prefKey)).setSummary(ipAddress);
			} else {
				this.getPreferenceScreen().removePreference(
						findPreference(getString(R.string.settings_about_ipAddress_prefKey)));
			}
			
			// Drive and client rows read the device through the WearableSDK singleton; -1 marks a
			// value as unknown and leads to the row's removal below.
			Device deviceInstance = WearableSDK.getInstance().getCurrentDevice();
			int driveCapacityInGB = -1;
			float driveUsed = -1;
			String driveUsedSuffix = " MB";
			
			// Only the first card is read, and only while its status is CS_Mounted; otherwise both
			// drive values stay at -1.
			if (deviceInstance != null && deviceInstance.getDeviceSettings() != null
					&& deviceInstance.getDeviceSettings().getNumberOfCards() > 0) {
				CardInfo card = deviceInstance.getDeviceSettings().getCard(0);
				if (card.getStatus() == CardStatus.CS_Mounted) {
					// The total is bucketed by whole multiples of 10000000000 and mapped to a size
					// label, e.g. a total of 31,000,000,000 gives 3 and shows 32.
					int capacityInGB = (int)(card.getTotal() / 10000000000l);
					
					if (capacityInGB == 1) {
						driveCapacityInGB = 16;
					}  
					else if (capacityInGB == 3){
						driveCapacityInGB = 32;
					} 
					else if (capacityInGB == 6) {
						driveCapacityInGB = 64;
					} 
					else if (capacityInGB == 12) {
						driveCapacityInGB = 128;
					} 
					else if (capacityInGB == 19) {
						driveCapacityInGB = 200;
					} 
					else if (capacityInGB == 25) {
						driveCapacityInGB = 256;
					}
					else if (capacityInGB == 50 || capacityInGB == 51) {
						driveCapacityInGB = 512;
					}
					else {
						// Totals that match no bucket are divided by 1000000000 instead, e.g.
						// 8,000,000,000 gives 8.
						driveCapacityInGB = (int)(card.getTotal() / 1000000000l);
					}
					
					// The used amount is first divided by 1024*1024; above 1024 it is divided
					// again and labelled GB, e.g. 3,221,225,472 gives 3072, then 3.0 GB.
					driveUsed = card.getUsed() / (1024*1024);
					if (driveUsed > 1024) {
						driveUsed = driveUsed / 1024;
						driveUsedSuffix = " GB";
					}
				}
			}
			
			if (driveCapacityInGB != -1) {
				findPreference(getString(R.string.settings_about_driveCapacity_prefKey))
					.setSummary(String.valueOf(driveCapacityInGB) + " GB");
			} else {
				this.getPreferenceScreen().removePreference(
						findPreference(getString(R.string.settings_about_driveCapacity_prefKey)));				
			}
			
			if (driveUsed != -1) {
				findPreference(getString(R.string.settings_about_driveUsed_prefKey))
					.setSummary(String.format("%.02f", driveUsed) + driveUsedSuffix);
			} else {
				this.getPreferenceScreen().removePreference(
						findPreference(getString(R.string.settings_about_driveUsed_prefKey)));				
			}
			
			// The connected-client count is shown only when the device is not reached through the
			// home network and reports a count above -1; otherwise the row is removed.
			if (deviceInstance != null && deviceInstance.isConnectedViaHomeNetwork() == false &&
					deviceInstance.getDeviceSettings() != null &&
					deviceInstance.getDeviceSettings().getConnectedClients() > -1) {
				findPreference(getString(R.string.settings_about_noofDevices_prefKey))
					.setSummary(String.valueOf(deviceInstance.getDeviceSettings().getConnectedClients()));
			} else {
				this.getPreferenceScreen().removePreference(
						findPreference(getString(R.string.settings_about_noofDevices_prefKey)));
			}
			
			// The debug row is always removed when the resource defines it; the null check keeps
			// removePreference from being passed a missing row.
			Preference pref = findPreference(getString(R.string.settings_about_debug_prefKey));
			if(pref != null)
			{
				this.getPreferenceScreen().removePreference(pref);
			}
			// This row is found by a literal key rather than a string resource, and its listener
			// only delegates to sendLogs.
			Preference preference = findPreference("send_log_prefKey");
			preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	            public boolean onPreferenceClick(Preference arg0) {
	            	sendLogs();			       
	                return true;
	            }
	        });
		}
		
		/**
		 * Returns true only when a request to the given URL completes with HTTP 200; no active
		 * connected network, any other response code, or any exception leaves it false.
		 */
		private boolean isURLReachable(String urlStr){
			
			boolean status=false;
			
		    // The short toast tells the user to wait, since the request below blocks the thread it
		    // runs on for up to the two timeouts.
		    Toast.makeText(getActivity(), this.getResources().getString(R.string.progress_message_please_wait), Toast.LENGTH_SHORT).show();
		    
		    // Permitting everything on this thread's StrictMode policy lets the blocking network
		    // call below run on the UI thread of the click handler without StrictMode rejecting
		    // it.
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			  
		    ConnectivityManager cm = (ConnectivityManager)getActivity().getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
		    // With no active connected network, no request is made and false is returned.
		    if (netInfo != null && netInfo.isConnected()) {
		    	try {
		            URL url = new URL(urlStr); 
		            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
		            // The connect and read phases are bounded, at 5000 ms each.
		            urlc.setConnectTimeout(5000);
		            urlc.setReadTimeout(5000);
		            urlc.connect();
		            if (urlc.getResponseCode() == 200) {
		                Log.wtf("Connection", "Success !");
		                status = true;
		            } 
		            else {
		                status= false;
		            }
		        } catch (MalformedURLException e1) {
		        } catch (IOException e) {
		        }
		    }
			return status;
		}	
		
		/**
		 * True whenever the active network's type is TYPE_MOBILE; its connected state is not
		 * checked.
		 */
		private boolean isMobileNWConnected(){
			boolean networkMobile = false;
			ConnectivityManager connectivityManager;
						
			connectivityManager  =
	    		    (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			
			NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
	    	    if (netInfo != null) {
		    		if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE)
		    		     networkMobile = true;
	       }
			return networkMobile;
		}
		
		private void complainNoInternet() {
			
			// The removal of any earlier alert and the showing of the new one share one
			// transaction, so at most one dialog with this tag is left.
			FragmentManager mFragmentManager =  getFragmentManager();
			FragmentTransaction mFragmentTransaction =  mFragmentManager.beginTransaction();
			
			Fragment oldFragment =
					mFragmentManager.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);

			
			if (oldFragment != null) {
				// Remove any previous alert dialog fragment from transaction
				mFragmentTransaction.remove(oldFragment);
				mFragmentTransaction.addToBackStack(null);
			}
			String message =  this.getResources().getString( R.string.no_internet);
			 		               
			// Create and show the alert dialog
			ConnectAlertDialogFragment openAlertDialog =ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertWarn, message);
			// show commits the transaction itself, and executePendingTransactions then runs it at
			// once instead of on a later pass.
			openAlertDialog.show(mFragmentTransaction,ConnectAlertDialogFragment.FRAG_TAG);

			// Execute fragment transactions.
			mFragmentManager.executePendingTransactions();
		}
		/**
		 * Builds a mailto SENDTO intent with subject and body, attaches the debug log file and
		 * opens a chooser that leaves out this app's own package.
		 */
		private void sendLogs() {
			
			Intent emailIntent = new Intent(
					android.content.Intent.ACTION_SENDTO, Uri.fromParts(
							"mailto", "developer@vendor.example", null));
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Connect Logs");
			
			emailIntent.putExtra(Intent.EXTRA_TEXT, "Please describe the issue by editing this");
			File root = android.os.Environment.getExternalStorageDirectory();
			File file = new File(root, "Connect_debug_log.txt");
			// When the log file is missing or unreadable, the method returns without any intent or
			// message.
			if (!file.exists() || !file.canRead()) {
			    return;
			}

			// The file is exposed as a content URI under this provider authority; the chooser step
			// grants read access to each candidate app.
			Uri uri = ConnectFileProvider.getUriForFile(getActivity(), "com.valtalix.connect.fileprovider", file);
			
			emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
			
			emailIntent = generateCustomChooserIntent(emailIntent, uri, new String[] { "com.valtalix.connect" }, true);

			startActivity(emailIntent);
		}
		/**
		 * Builds a chooser listing every activity that handles the prototype, except activities in
		 * forbidden packages, sorted by their labels; the share flag picks only the chooser title.
		 */
		private Intent generateCustomChooserIntent(Intent prototype, Uri fileUri, String[] forbiddenChoices,
        		boolean share) 
        {
                List<Intent> targetedShareIntents = new ArrayList<Intent>();
                List<HashMap<String, String>> intentMetaInfo = new ArrayList<HashMap<String, String>>();
                Intent chooserIntent;
                Intent dummy = new Intent(prototype.getAction());
                dummy.setType(prototype.getType());
                List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(prototype, 0);
                // When no activity resolves, or every one is filtered out, control falls through
                // to a plain chooser over the unchanged prototype.
                if (!resInfo.isEmpty()) {
                        for (ResolveInfo resolveInfo : resInfo) {
                                // Entries without activity info or from a forbidden package are
                                // skipped before any permission is granted.
                                if (resolveInfo.activityInfo == null
                                                || Arrays.asList(forbiddenChoices).contains(resolveInfo.activityInfo.packageName))
                                        continue;
                                HashMap<String, String> info = new HashMap<String, String>();
                                info.put("packageName", resolveInfo.activityInfo.packageName);
                                // Read access to the file URI is granted per package, so only the
                                // listed apps can open the attachment.
                                getActivity().grantUriPermission(resolveInfo.activityInfo.packageName, fileUri,
                                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                info.put("className", resolveInfo.activityInfo.name);
                                
                                String simpleName = String.valueOf(resolveInfo.activityInfo.loadLabel(getActivity()
                                                .getPackageManager()));
                                info.put("simpleName", simpleName);
                                intentMetaInfo.add(info);
                        }
                        if (!intentMetaInfo.isEmpty()) {
                                // sorting for nice readability
                        	Collections.sort(intentMetaInfo, new Comparator<HashMap<String, String>>() {
                                @Override
                                public int compare(HashMap<String, String> map, HashMap<String, String> map2) {
                                        // Sorting by label gives a stable alphabetical order; the
                                        // last entry after sorting becomes the chooser's main
                                        // target.
                                        return map.get("simpleName").compareTo(map2.get("simpleName"));
                                }
                        });
                                // create the custom intent list
                                for (HashMap<String, String> metaInfo : intentMetaInfo) {
                                        // Each clone keeps the prototype's action, extras and data
                                        // but is pinned to one activity by package and class name.
                                        Intent targetedShareIntent = (Intent) prototype.clone();
                                        targetedShareIntent.setPackage(metaInfo.get("packageName"));
                                        targetedShareIntent.setClassName(metaInfo.get("packageName"), metaInfo.get("className"));
                                        targetedShareIntents.add(targetedShareIntent);
                                }
                                // The last intent is removed from the list to serve as the
                                // chooser's own target, so it is not offered twice among the
                                // initial intents.
                                if (share)
                                	chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1),
                                                this.getString(R.string.device_share_title));
                                else
                                	chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1),
                                                this.getString(R.string.device_open_title));
                                // The remaining targeted intents are passed as extra initial
                                // choices shown alongside the main target.
                                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
                                return chooserIntent;
                        }
                }
                // The fallback chooser wraps the prototype directly, so the system lists every
                // handler, and nothing is excluded or granted.
                if (share)
                	chooserIntent = Intent.createChooser(prototype, this.getString(R.string.device_share_title));
                else
                	chooserIntent = Intent.createChooser(prototype, this.getString(R.string.device_open_title));
                return chooserIntent;
        }
		
		/**
	     * Sets the list divider to 2 pixels and removes scroll bar and padding.
	     *
	     * @param inflater - Layout inflater
	     * @param container - View group container
	     * @param savedInstanceState - Bundle of variable saved instance state
	     * @return Inflated view for the fragment
	     */
		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    	View view = super.onCreateView(inflater,container,savedInstanceState);
	    	final ListView listView = (ListView) view.findViewById(android.R.id.list);
			listView.setDivider(getResources().getDrawable(R.drawable.wfd_perference_separator));
			listView.setDividerHeight(2);
			listView.setVerticalScrollBarEnabled(false);
			listView.setPadding(0, 0, 0, 0);
			// With footer dividers off and a transparent overscroll footer, no separator or tint
			// shows below the last row when the list is pulled past its end.
			listView.setFooterDividersEnabled(false);
			listView.setOverscrollFooter(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
			return view;
	    }
	}
}
