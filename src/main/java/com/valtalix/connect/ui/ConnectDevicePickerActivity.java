/*
 * Shows the drives found by the WearableSDK in a sorted list and starts a connection when the user
 * picks one, in either direct (AP) or sidelink (home network) mode. onCreate reads intent extras
 * to pick the mode; in sidelink mode it shows a progress dialog and posts a 15-second runnable
 * that relaunches the picker in direct mode with the "nosidelink" extra. onResume registers this
 * activity as the device list handler and seeds the adapter; deviceListChanged then caches each
 * finished SmartDeviceList and pushes a list filtered by mode to the adapter, whose getView may
 * auto-connect when exactly one drive is listed. A long click opens a mode dialog; its callbacks
 * and the password dialog callbacks call the base class's connect and transaction methods. onPause
 * unregisters the handler and removes the relaunch runnable, which onResume posts again.
 */
package com.valtalix.connect.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.localytics.android.Localytics;
import com.valtalix.connect.R;
import com.valtalix.connect.data.type.ConnectDeviceConnectionMode;
import com.valtalix.connect.localytics.LocalyticsConstants;
import com.valtalix.connect.ui.devicebrowser.ConnectDeviceBrowserActivity;
import com.valtalix.connect.ui.widget.AbstractConnectDevicePasswordDialogFragment;
import com.valtalix.connect.ui.widget.ConnectDeviceApPasswordDialogFragment;
import com.valtalix.connect.ui.widget.ConnectDeviceConnectModeDialogFragment;
import com.valtalix.connect.ui.widget.ConnectDeviceHomeNetworkPasswordDialogFragment;
import com.valtalix.connect.ui.widget.ConnectProgressDialogFragment;
import com.valtalix.connect.ui.widget.ConnectTransparentProgressDialogFragment;
import com.valtalix.connect.util.WearableSDKHelper;
import com.lorberia.sdk.IDeviceFilter;
import com.lorberia.sdk.IDeviceNotificationHandler;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.APModeDevice;
import com.lorberia.sdk.data.CardInfo;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.SmartDeviceList;
import com.lorberia.sdk.data.WiFiSecurityModel;
import com.lorberia.sdk.impl.WearableSDK;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class ConnectDevicePickerActivity extends AbstractConnectDevicePickerActivity
										 implements AbstractConnectDevicePasswordDialogFragment.ConnectDevicePasswordDialogFragmentCallbacks,
										            ConnectDeviceConnectModeDialogFragment.ConnectDeviceConnectModeDialogFragmentCallbacks,
										            IDeviceNotificationHandler
{
	static private final String LOG_TAG = ConnectDevicePickerActivity.class.getName();
	
	private TextView mStatusTextView = null;
	private ListView mDeviceListView = null;
	/**
	 * Set in onCreate as the opposite of mDirectMode; together with isWiFiConnected it decides
	 * whether the home network list or the AP list is shown.
	 */
	private boolean mSidelinkMode = false;
	private boolean mDirectMode = false;
	/**
	 * Set the first time getView auto-connects in direct mode, so later redraws of the list don't
	 * connect again.
	 */
	private boolean mDirectConnectionStarted = false;
	/**
	 * Shown only in sidelink mode. A non-null value means the dialog is still treated as open;
	 * getView removes it, and the relaunch runnable clears it.
	 */
	private ConnectTransparentProgressDialogFragment mProgressFragment;
	/**
	 * Kept so onResume, onPause and cancelSidelinkRelaunch can remove or repost the same runnable.
	 * It stays null in direct mode and becomes null again once a device is picked.
	 */
	private Runnable mRelaunchRunnable = null;
	
	// -- device list handling
	private SmartDeviceList mDevices = null;
	private DevicePickerAdapter mDevicePickerAdapter = null;
	/**
	 * True only when the timeout runnable relaunched the picker. A non-empty list then opens the
	 * no-sidelink screen, and the direct-mode auto-connect is skipped.
	 */
	private boolean noSidelink = false;
	
	// -- sorting
	static private final ConnectDeviceComparator DEVICE_LIST_COMPARATOR = new ConnectDeviceComparator();
	
	// -- auto-connect when a single drive is found
	private boolean noChangeDrive = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
        // -- if you want to remove title bar 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Comes after requestWindowFeature, because Android requires window features to be
		// requested before any content is set.
		setContentView(R.layout.wfd_device_picker_activity);
        
		// -- set special font for connect logo text
		((TextView)findViewById(R.id.logo_connect_text)).setTypeface(ConnectUIFactory.getItalicTypeface());
		
		final Intent curIntent = getIntent();
		// Defaults to true when the extra is absent. Passing false turns off both single-device
		// auto-connects in getView.
		noChangeDrive = curIntent.getBooleanExtra("no_change_drive", true);
		// -- standard stuff
		LayoutInflater inflater = getLayoutInflater();
        
		mStatusTextView = (TextView)findViewById(R.id.devicePicker_statusText);
        mStatusTextView.setTypeface(ConnectUIFactory.getRegularTypeface());
        
        mDeviceListView = (ListView)findViewById(R.id.devicePicker_listView);        
        // The adapter inflates its rows with the activity's inflater. Its list stays empty until
        // onResume calls setDeviceList.
        mDevicePickerAdapter = new DevicePickerAdapter(inflater);
        mDeviceListView.setAdapter(mDevicePickerAdapter);
       
        mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
			@Override
			public void onItemClick(AdapterView<?> listView, View view, int position,long cellId) 
			{				
				// getItem returns null for a position outside the current list, so a stale click
				// does nothing.
				Device deviceClicked = mDevicePickerAdapter.getItem(position);
				if (deviceClicked != null)
				{
					onClickDevicePickerListItem(deviceClicked);
				}
			}
		});
        
        mDeviceListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
        {
			@Override
			public boolean onItemLongClick(AdapterView<?> listView, View view, int position, long cellId) 
			{
				// Returning false when no device sits at that position tells the ListView the long
				// press was not consumed.
				boolean wasItemConsumed = false;
				
				Device deviceClicked = mDevicePickerAdapter.getItem(position);
				if (deviceClicked != null)
				{
					onLongClickDevicePickerListItem(deviceClicked);
					wasItemConsumed = true;
				}
				
				return wasItemConsumed;
			}
		});
        
        // Check whether we got started in direct or sidelink mode, and go from there
        noSidelink = getIntent().getBooleanExtra("nosidelink", false);
		// Defaults to true, so an intent without "direct" starts direct mode. That includes the
		// relaunch intent, which sets only "nosidelink".
		if ( getIntent().getBooleanExtra("direct", true) )
        {
        	mSidelinkMode = false;
        	mDirectMode = true;

        	// Build initial device list
        	mDeviceListView.setVisibility(View.VISIBLE);
        }
        else
        {
        	// For sidelink, give friendly message and pause before connecting
        	mSidelinkMode = true;
        	mDirectMode = false;

            // Any leftover progress dialog is removed in its own committed transaction before the
            // new one is shown, so at most one fragment carries that tag.
            FragmentManager fm = getFragmentManager();
            FragmentTransaction xact = fm.beginTransaction();
            Fragment oldFrag = fm.findFragmentByTag(ConnectProgressDialogFragment.FRAG_TAG);
            if (oldFrag != null)
            {
            	xact.remove(oldFrag);
            	xact.commit();
            	xact = fm.beginTransaction();
            }
            
            mProgressFragment = ConnectTransparentProgressDialogFragment.newInstance(getString(R.string.scanning_for_stick));
            mProgressFragment.show(xact, ConnectProgressDialogFragment.FRAG_TAG);
            // Runs the pending show now rather than later, so the dialog is added before getView
            // can try to remove it.
            fm.executePendingTransactions();
        	
        	// Build initial device list
        	mDeviceListView.setVisibility(View.VISIBLE);
        	
        	// To be on the safe side, scrap the progress dialog and relaunch the picker
        	// if nothing is found in sidelink mode
        	Runnable myr = new Runnable()
    		{
    			@Override
    			public void run()
    			{
    				// The posted runnable is removed when the picker pauses or a device is
    				// picked, and it acts only while the progress dialog is still considered open.
    				if (mProgressFragment != null)
    				{
    					// Clearing the field first stops getView from also removing the dialog or
    					// auto-connecting while the activity is being replaced.
    					mProgressFragment = null;
    					
    					// Relaunch in direct mode, flagged as having found no sidelink drives
    		            Intent pickerIntent = new Intent(ConnectDevicePickerActivity.this, ConnectDevicePickerActivity.class);
    		            pickerIntent.putExtra("nosidelink", true );
    		            startActivity(pickerIntent);
    		            finish();
    				}
    			}
    		};
    		// 15 * 1000 = 15000 ms, which is 15 seconds. onResume removes this post and posts the
    		// runnable again, so the countdown really starts at resume.
    		mHandler.postDelayed(myr,15*1000);
    		// Kept so the runnable can be removed when the activity pauses or a device is clicked.
    		mRelaunchRunnable = myr;
        	
        }
	} // -- end onCreate

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// If the intent carries a flag and we are already connected to a drive's access point,
		// connect to that drive directly instead of searching for devices.
		boolean weNeedToSearch = true;
		final Intent curIntent = getIntent();
        String intentFlag = curIntent.getStringExtra("flag");
		// The shortcut only applies when the intent has a "flag" extra; its value is never read.
		if( intentFlag != null )
		{
			if( WearableSDK.getInstance().getConnectivityProxy().isConnectedToDevice() )
			{
				// grab our current ssid
				WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
				WifiInfo wi = wm.getConnectionInfo();
				if( wi != null )
				{
					String ssid = wi.getSSID();
					// WifiInfo.getSSID wraps UTF-8 names in double quotes, so "\"MyDrive\"" is
					// trimmed to MyDrive before the Device is built.
					if (ssid.startsWith("\""))
					{
						ssid = ssid.substring(1,ssid.length()-1);
					}
					
					
					// Check if it's a wfd
					Device dx = new Device(new APModeDevice(ssid,	wi.getBSSID().toUpperCase(Locale.US), wi.getRssi(),
                            WiFiSecurityModel.WFS_None), false);
					
					// Only an AP whose Device reports one of these two types counts; any other
					// Wi-Fi connection falls through to a normal search.
					if( dx.isWFDDevice() || dx.isWMDDevice() )
					{
						// We're already connected to a wfd -- make it current and connect to it
						WearableSDK.getInstance().setCurrentDevice(dx);
						// Passes a null password. The device list handler is then not registered,
						// so no list updates arrive during this connection.
						makeApConnectionToCurrentDevice(null);
						weNeedToSearch = false;
					}
				}
			}
		}

		// onPause removed the runnable, so it is posted again with a fresh 15-second delay. After
		// cancelSidelinkRelaunch the field is null and nothing is posted.
		if (mRelaunchRunnable != null)
		{
			mHandler.removeCallbacks(mRelaunchRunnable);
			mHandler.postDelayed(mRelaunchRunnable, 15*1000);
		}

		// -- register for device list change events
		if( weNeedToSearch )
		{
			// onPause removes the handler whether or not it was added here.
			WearableSDK.getInstance().getConnectivityProxy().addDeviceListHandler(this);
		}
		
		// Wire up initial device list adapter
		List<Device> deviceList;
		// The home network list is used only in sidelink mode with Wi-Fi connected. Otherwise even
		// sidelink mode shows the AP-capable list.
		if( isWiFiConnected() && mSidelinkMode ) {
			deviceList = getSideLinkDevices();
		}else{
			deviceList = getDirectDevices();
		}
		// Before the first deviceListChanged, mDevices is null, so this list holds at most the
		// drive whose AP we are connected to.
		mDevicePickerAdapter.setDeviceList(deviceList);
		
		// Analytics run only when the data-sharing flag is on, and are tagged with this screen's
		// name.
		if(LocalyticsConstants.isDataSharingOn )
		{
			Localytics.openSession();
			Localytics.tagScreen("Device Picker");
			Localytics.upload();
		}
	}
	
	/**
	 * Checks the physical Wifi network interface for availability and connectivity and returns the results
	 * 
	 * @return returns true if the Wifi network interface is "connected", otherwise false
	 */
	private boolean isWiFiConnected(){
		ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return mWifi.isConnected();
	}

	@Override
	protected void onPause() 
	{
		// -- remove device list change events
		WearableSDK.getInstance().getConnectivityProxy().removeDeviceListHandler(this);

		// The runnable is only removed, not nulled, so onResume can post it again.
		if (mRelaunchRunnable != null)
		{
			mHandler.removeCallbacks(mRelaunchRunnable);
		}

		super.onPause();
	}

	/**
	 * Removes the timeout and clears the field, so neither the pending post nor a later onResume
	 * can relaunch the picker. It is called before every connection attempt started from the list
	 * or the mode dialog.
	 */
	private void cancelSidelinkRelaunch()
	{
		if (mRelaunchRunnable != null)
		{
			mHandler.removeCallbacks(mRelaunchRunnable);
			mRelaunchRunnable = null;
		}
	}

	// ---------------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------
	
	private void onClickDevicePickerListItem(Device deviceClicked)
	{
		// Cancelling first keeps the 15-second timeout from finishing the activity while a
		// connection is under way.
		cancelSidelinkRelaunch();
    	try
    	{
    		// A normal tap picks the mode from the activity's mode: home network when in sidelink
    		// mode, AP otherwise. A long press lets the user choose.
    		if (mSidelinkMode)
    		{
	    		connectToDevice(deviceClicked,ConnectDeviceConnectionMode.HOME_NETWORK);
    		}
    		else
    		{
    			connectToDevice(deviceClicked,ConnectDeviceConnectionMode.AP);
    		}
    	}
		catch(ConnectConnectToDeviceException cctde)
		{
			// If the connect attempt throws, the transaction is cleared and the exception message
			// is shown as a toast.
			clearConnectionTransaction();
			Toast.makeText(this,cctde.getMessage(),Toast.LENGTH_SHORT).show();
		}
	}
	
	private void onLongClickDevicePickerListItem(Device device)
	{
		// Any mode dialog already showing is removed first, so long-pressing several rows leaves
		// only one dialog.
		FragmentManager fm = getFragmentManager();
        Fragment oldFrag = fm.findFragmentByTag(ConnectDeviceConnectModeDialogFragment.FRAG_TAG);
        if (oldFrag != null)
        {
            FragmentTransaction xact = fm.beginTransaction();
            xact.remove(oldFrag);
            xact.commit();
        }
        
    	ConnectDeviceConnectModeDialogFragment dialogFragment = ConnectDeviceConnectModeDialogFragment.newInstance(device);
       	dialogFragment.show(fm,ConnectDeviceConnectModeDialogFragment.FRAG_TAG);
	}
	
	// ---------------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------

	@Override
	protected void launchDeviceBrowser()
	{
		// Ends the connection transaction before leaving; finish() then removes the picker so Back
		// does not return to it.
		endConnectionTransaction();
		
        Intent deviceBrowserIntent = new Intent(ConnectDevicePickerActivity.this, ConnectDeviceBrowserActivity.class);
        
        startActivity(deviceBrowserIntent);
        finish();
	}

	@Override
	protected void postChangeToDevicePickerAdapter()
	{
		// Posting hands the refresh to mHandler's queue instead of running it on the caller's
		// thread.
		mHandler.post(new Runnable()
		{
			@Override
			public void run() 
			{	
				mDevicePickerAdapter.notifyDataSetChanged();
			}
			
		});
	}
	
	// ---------------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------
	
	private List<Device> getCurrentDevices()
	{
        // Stays null when no SmartDeviceList has arrived yet; the filter keeps only devices for
        // which isWFDV2Device or isWMDDevice is true.
        List<Device> deviceList = null;
        if( mDevices != null )
        {
        	deviceList = mDevices.getDeviceResults(false,new IDeviceFilter()
        	{
				@Override
				public boolean allowDevice(Device device) 
				{
					return device.isWFDV2Device() || device.isWMDDevice();
				}
        		
        	});
        }
        
        // Add the current connection here if we are connected to a device
        if (WearableSDK.getInstance().getConnectivityProxy().isConnectedToDevice())
        {
        	// grab our current ssid
			WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			WifiInfo wi = wm.getConnectionInfo();
			if( wi != null )
			{
				String ssid = wi.getSSID();
				if (ssid.startsWith("\""))
				{
					ssid = ssid.substring(1,ssid.length()-1);
				}
				
				
				// Uppercasing with Locale.US keeps the BSSID's letters unchanged in locales such
				// as Turkish, where the default case rules map i differently.
				Device dx = new Device(new APModeDevice( ssid,	wi.getBSSID().toUpperCase(Locale.US), wi . getRssi(),
														 WiFiSecurityModel.WFS_None), false);
				
				if (dx.isWFDV2Device() || dx.isWMDDevice())
				{
					// The list is created here when mDevices was null, so the current connection
					// can still be listed.
					if (deviceList == null) {
						deviceList = new ArrayList<>();
					}
					
					// Matching is by name. If the list holds "DriveA" and the current SSID is
					// "DriveA", nothing is added; if the SSID is "DriveB", it is added.
					boolean foundIt = false;
					for (Device dxx : deviceList) {
						if( dxx.getName().equals(dx.getName()) ) {
							foundIt = true;
						}
					}
					if( !foundIt ) {
						deviceList.add(dx);
					}
				}
			}
        }

        // Callers may iterate the result without a null check, because an empty list stands in for
        // null.
        return (deviceList == null) ? new ArrayList<Device>() : deviceList;
		
	}
	
	/**
	 * Keeps only the current devices that WearableSDKHelper says support home network mode, in the
	 * order getCurrentDevices returned them.
	 */
	private List<Device> getSideLinkDevices()
	{
        List<Device> sidelinkDevices = new ArrayList<Device>();
        List<Device> deviceList = getCurrentDevices();
        

        for (Device currDevice : deviceList)
        {
        	if (WearableSDKHelper.doesDeviceSupportHomeNetworkConnectionMode(currDevice))
            {
            	sidelinkDevices.add(currDevice);
            }
        }
        
        return sidelinkDevices;
	}
	
	/**
	 * Keeps only the current devices that support AP mode. getView calls this again on each draw
	 * while auto-connect is pending.
	 */
	private List<Device> getDirectDevices()
	{
        List<Device> directDevices = new ArrayList<Device>();
        List<Device> deviceList = getCurrentDevices();
        

        for (Device currDevice : deviceList)
        {
        	if (WearableSDKHelper.doesDeviceSupportApConnectionMode(currDevice))
            {
            	directDevices.add(currDevice);
            }
        }
        
        return directDevices;
	}
	
	
	// ---------------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------
	
	@Override
	public void deviceListChanged(SmartDeviceList smartDeviceList) 
	{		
		// A non-null list is accepted only when hasChanged() is false. A null list resets the
		// status text, and a list with hasChanged() true changes nothing.
		if ((smartDeviceList != null) && (!smartDeviceList.hasChanged()))
		{
			// Save off the most recent smartDeviceList
			mDevices = smartDeviceList;
			
    		List<Device> deviceList;
			// Same mode choice as in onResume, so the list and the status text always agree on
			// which filter is in use.
			if( isWiFiConnected() && mSidelinkMode ) {
    			deviceList = getSideLinkDevices();
    		}else{
    			deviceList = getDirectDevices();
    		}
    			        
	        // Update status text, depending on whether we found any devices and how many we found
	        if (deviceList.size() == 0)
	        {
	        	// An empty result still reaches setDeviceList below, which clears any rows shown
	        	// before.
	        	mStatusTextView.setText(getText(R.string.devicePicker_noDeviceFound));
	        }
	        else
	        {
				// When relaunched after no sidelink drives were found,
				// show the no-sidelink-devices screen
	        	if( noSidelink )
	            {
	            	// Starts the no-sidelink screen on top of the picker each time a non-empty
	            	// list arrives. The status text is not updated on this path.
	            	Intent intent = new Intent(this, ConnectNoSidelinkDevicesActivity.class);
	            	startActivity(intent);
	            }
	        	else
	        	{
		            // One device gives the singular message and two or more give the plural one.
		            if (deviceList.size() == 1)
		            {
		            	mStatusTextView.setText(getText(R.string.devicePicker_singleDeviceFound));
		            }
		            else
		            {
		            	mStatusTextView.setText(getText(R.string.devicePicker_multipleDevicesFound));
		            }
	        	}
	        }

	        // Update data in list
	        mDevicePickerAdapter.setDeviceList(deviceList);
		}
		else if (smartDeviceList == null)
		{
			// Only the status text changes here; the adapter keeps its previous rows.
			mStatusTextView.setText(getText(R.string.devicePicker_noDeviceFound));
		}
		else
		{
			// Keep old info, list still being built
		}
	}

	// ---------------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------
	
	@Override
	protected void showApPasswordDialog() {

		// The base class calls this hook; it only forwards the AP mode to the shared dialog
		// builder.
		showPasswordDialog(ConnectDeviceConnectionMode.AP);
	}

	@Override
	protected void showHomeNetworkPasswordDialog() {
		
		// Forwards the home network mode to the same builder, which picks the matching dialog
		// subclass.
		showPasswordDialog(ConnectDeviceConnectionMode.HOME_NETWORK);
		
	}
	
	private void showPasswordDialog(ConnectDeviceConnectionMode connectionMode)
	{
        FragmentManager fm = getFragmentManager();
        // An old password dialog is removed before a new one is shown, so only one fragment uses
        // the shared tag.
        Fragment oldFrag = fm.findFragmentByTag(AbstractConnectDevicePasswordDialogFragment.FRAG_TAG);
        if (oldFrag != null)
        {
            FragmentTransaction xact = fm.beginTransaction();
            xact.remove(oldFrag);
            xact.commit();
        }
        
		AbstractConnectDevicePasswordDialogFragment passwordDialogFragment = null;
		
		switch ( connectionMode )
		{
			case AP:
				passwordDialogFragment = ConnectDeviceApPasswordDialogFragment.newInstance();
				break;
			case HOME_NETWORK:
				passwordDialogFragment = ConnectDeviceHomeNetworkPasswordDialogFragment.newInstance();		
				break;
			default:
				break;
		}
		
		// Stays null only for a mode other than AP or HOME_NETWORK; the toast then replaces the
		// dialog.
		if (passwordDialogFragment != null)
		{
			passwordDialogFragment.show(fm,AbstractConnectDevicePasswordDialogFragment.FRAG_TAG);	
		}
		else
		{
			Toast.makeText(this,"Unsure which connectonMode we're aiming for...",Toast.LENGTH_SHORT).show();
		}
	}
	
	// --- Implementation of ConnectDeviceConnectModeDialogFragmentCallbacks
	
	@Override
	public void onConnectModeAP(Device device) 
	{
		// The finally block closes the mode dialog whether connectToDevice succeeds or throws.
		cancelSidelinkRelaunch();
		try
		{
			connectToDevice(device,ConnectDeviceConnectionMode.AP);
		}
		catch(ConnectConnectToDeviceException cctde)
		{
			clearConnectionTransaction();
			
			Toast.makeText(this,cctde.getMessage(),Toast.LENGTH_SHORT).show();
		}
		finally
		{
			FragmentManager fm = getFragmentManager();
	        Fragment oldFrag = fm.findFragmentByTag(ConnectDeviceConnectModeDialogFragment.FRAG_TAG);
	        if (oldFrag != null)
	        {
	            FragmentTransaction xact = fm.beginTransaction();
	            xact.remove(oldFrag);
	            xact.commit();
	        }
		}
	}
	
	@Override
	public void onConnectModeHome(Device device) 
	{
		cancelSidelinkRelaunch();
		try
		{
			// Same flow as onConnectModeAP, but requests a home network connection.
			connectToDevice(device,ConnectDeviceConnectionMode.HOME_NETWORK);
		}
		catch(ConnectConnectToDeviceException cctde)
		{
			clearConnectionTransaction();
			
			Toast.makeText(this,cctde.getMessage(),Toast.LENGTH_SHORT).show();			
		}
		finally
		{
			FragmentManager fm = getFragmentManager();
	        Fragment oldFrag = fm.findFragmentByTag(ConnectDeviceConnectModeDialogFragment.FRAG_TAG);
	        if (oldFrag != null)
	        {
	            FragmentTransaction xact = fm.beginTransaction();
	            xact.remove(oldFrag);
	            xact.commit();
	        }
		}
	}
	
	@Override
	public void onConnectModeForget(Device device) 
	{
		// Forgetting drops the device's cached security info and clears the transaction, but
		// starts no connection.
		device.clearAllCachedSecurityInfo();
		clearConnectionTransaction();
		
		FragmentManager fm = getFragmentManager();
        Fragment oldFrag = fm.findFragmentByTag(ConnectDeviceConnectModeDialogFragment.FRAG_TAG);
        if (oldFrag != null)
        {
            FragmentTransaction xact = fm.beginTransaction();
            xact.remove(oldFrag);
            xact.commit();
        }
	}
	
	@Override
	public void onConnectModeCancel(Device device) 
	{
		// Cancel only closes the mode dialog; no connection state is touched.
		FragmentManager fm = getFragmentManager();
        Fragment oldFrag = fm.findFragmentByTag(ConnectDeviceConnectModeDialogFragment.FRAG_TAG);
        if (oldFrag != null)
        {
            FragmentTransaction xact = fm.beginTransaction();
            xact.remove(oldFrag);
            xact.commit();
        }
	}
	
	
	// --- Implementation of ConnectDevicePasswordDialogFragmentCallbacks
	
	@Override
	public void onPasswordDialogSubmit(ConnectDeviceConnectionMode connectionMode, String password) 
	{
		// The submitted password goes to the connect method for the dialog's mode. Any other mode
		// clears the transaction instead.
		switch(connectionMode)
		{
			case AP:
				makeApConnectionToCurrentDevice(password);
				break;
			case HOME_NETWORK:
				makeHomeNetworkConnectionToCurrentDevice(password);
				break;
			default:
				Toast.makeText(this,"Invalid connection mode[" + connectionMode + "]",Toast.LENGTH_SHORT).show();
				clearConnectionTransaction();
				
				break;
		}
	}
	
	@Override
	public void onPasswordDialogCancel() 
	{
		// Cancelling and running out of password attempts both just clear the connection
		// transaction.
		clearConnectionTransaction();
	}
	
	@Override
	public void onTooManyPasswordAttempts()
	{
		clearConnectionTransaction();
	}
	
	// ---------------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------	
	
	// -- ListView Adapter Class
	
	private class DevicePickerAdapter extends BaseAdapter 
	{
		/**
		 * Guards deviceList during replacement, sorting and reads. getItem calls getCount while
		 * already holding this lock, which works because Java monitors are reentrant.
		 */
		private Object SMART_DEVICE_LIST_LOCK = new Object();
		private LayoutInflater inflater = null;
		private List<Device> deviceList = null;
		
		// -- ctor
		public DevicePickerAdapter(LayoutInflater inflater) 
		{
			this.inflater = inflater;
		}
		
		public void setDeviceList(List<Device> deviceList)
		{
			synchronized(SMART_DEVICE_LIST_LOCK)
			{
				// Stores the caller's list itself, and notifyDataSetChanged then sorts that list
				// in place.
				this.deviceList = deviceList;
				notifyDataSetChanged();
			}
		}
		
		@Override
		public void notifyDataSetChanged() 
		{
			synchronized(SMART_DEVICE_LIST_LOCK)
			{
				if ( (deviceList != null) && (deviceList.size() > 0) )
				{
					// The list is sorted again on every refresh, so rows always appear in name
					// order whatever order they were added in.
					Collections.sort(deviceList,DEVICE_LIST_COMPARATOR);
				}
			}

			// The base notification runs outside the lock.
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() 
		{
			synchronized(SMART_DEVICE_LIST_LOCK)
			{
				return (deviceList == null) ? 0 : deviceList.size();
			}
		}

		@Override
		public Device getItem(int position) 
		{
			synchronized(SMART_DEVICE_LIST_LOCK)
			{
				// Out-of-range positions, including any position on an empty list, return null
				// rather than throwing.
				return ( (position >= 0) && (position < getCount() ) ) ? deviceList.get(position) : null;		
			}
		}

		@Override
		public long getItemId(int position) 
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			DevicePickerAdapterViewHolder dpa = null;
			
			// A new row inflates its layout once and caches its child views in a holder stored as
			// the view's tag; a recycled row reads the holder back from the tag.
			if (convertView == null)
			{
				dpa = new DevicePickerAdapterViewHolder();

				convertView = inflater.inflate(R.layout.wfd_device_picker_list_item, parent, false);
				
				dpa.mDeviceIconImageView = (ImageView)convertView.findViewById(R.id.devicePicker_listItem_driveIcon);
				dpa.mDeviceNameTextView = (TextView)convertView.findViewById(R.id.devicePicker_listItem_deviceName);
				dpa.mDeviceStatusTextView = (TextView)convertView.findViewById(R.id.devicePicker_listItem_deviceStatusText);
				dpa.mPasswordProtectedImageView = (ImageView)convertView.findViewById(R.id.devicePicker_listItem_lockIcon);

				// -- apply typefaces in views we have the handle
				dpa.mDeviceNameTextView.setTypeface(ConnectUIFactory.getRegularTypeface());
				dpa.mDeviceStatusTextView.setTypeface(ConnectUIFactory.getRegularTypeface());
				
				convertView.setTag(dpa);
			}
			else
			{
				dpa = (DevicePickerAdapterViewHolder)convertView.getTag();
			}
			
			Device currDevice = getItem(position);
			if (currDevice != null)
			{
				String deviceStatusText = null;
				ISettingsManager deviceSettings = currDevice.getDeviceSettings();

				dpa.mDeviceNameTextView.setText(currDevice.getName());
				
				dpa.mDeviceIconImageView.setVisibility(View.VISIBLE);
				// Three icons: a device reporting both V2 and V1 gets the flash drive icon, V2
				// alone gets the v2 icon, and everything else gets the media drive icon.
				if (currDevice.isWFDV2Device())
				{
					if (currDevice.isWFDV1Device()) { // Really is an old WFD
	                    dpa.mDeviceIconImageView.setImageDrawable(ConnectDevicePickerActivity.this.getResources().getDrawable(R.drawable.wfd_flash_drive_icon));
					}
					else // Assume WFD-v2
					{
	            		dpa.mDeviceIconImageView.setImageDrawable(ConnectDevicePickerActivity.this.getResources().getDrawable(R.drawable.wmd_flash_drive_v2_icon));
					}
				}
				else
				{
					dpa.mDeviceIconImageView.setImageDrawable(ConnectDevicePickerActivity.this.getResources().getDrawable(R.drawable.wfd_media_drive_icon));
				}
				
				
				// The lock icon is made invisible rather than gone, so names line up whether or
				// not a device is protected.
				if (WearableSDKHelper.isDeviceSecurityEnabled(currDevice))
				{
					dpa.mPasswordProtectedImageView.setVisibility(View.VISIBLE);
					dpa.mPasswordProtectedImageView.setImageDrawable(ConnectDevicePickerActivity.this.getResources().getDrawable(R.drawable.wmd_lock_icon));
				}
				else
				{
					dpa.mPasswordProtectedImageView.setVisibility(View.INVISIBLE);
				}
				
				// In direct mode, auto-connect once if exactly one drive was found
				if (mDirectMode && !mDirectConnectionStarted)
				{
					// Auto-connect is driven by drawing: it runs on the first draw in which the
					// fresh direct list, not the adapter's list, has exactly one device.
					List<Device> deviceList = null;
					deviceList = getDirectDevices();
					if (deviceList.size() == 1 && noChangeDrive)
					{
						noChangeDrive = true;
						// Set before connecting so further draws skip this block. When noSidelink
						// is true the flag is still set, but no connection starts.
						mDirectConnectionStarted = true;
						if( !noSidelink )
						{
							onClickDevicePickerListItem(getDirectDevices().get(0));
						}
					}
				}

				
				// With no settings yet, only devices that support home network mode show the
				// no-settings text; the others get no status line.
				if (deviceSettings == null)
				{
					// No settings available yet; only report that for devices supporting home network mode
					if( currDevice.isHomeNetworkSupported() ) {
						final String statusText = getResources().getString(R.string.devicePicker_noSettings);
						deviceStatusText = statusText;
					}
				}
				else
				{
					// Remove the progress wheel if we have data for sidelink mode
					if (mProgressFragment != null)
					{
						// The first row that has settings removes the sidelink progress dialog.
						// Because the field is then null, the single-device check below runs at
						// most once per dialog.
						FragmentManager fm = getFragmentManager();
				        FragmentTransaction xact = fm.beginTransaction();
				            
				        xact.remove(mProgressFragment);
				        xact.commit();
					
						mProgressFragment = null;
					
						// See whether we only found one drive and then auto-launch that one
						if (getSideLinkDevices().size() == 1 && noChangeDrive)
						{				
							noChangeDrive = true;
							// Runs only when exactly one sidelink device remains and noChangeDrive
							// is still true.
							onClickDevicePickerListItem(getSideLinkDevices().get(0));
						}
					}
					// Only card index 0 is shown. A null card shows the no-card text instead of
					// space figures.
					CardInfo ci = deviceSettings.getCard(0);		

					if (ci != null)
					{
						String freeSpace = WearableSDKHelper.convertByteCountToReadableString(ci.getFree());
						String usedSpace = WearableSDKHelper.convertByteCountToReadableString(ci.getUsed());
						
	                    // The string resource is a template: each "{free-space}" and
	                    // "{used-space}" token is replaced by the readable byte counts, and a
	                    // token missing from the template is left out.
	                    final String statusText = 
	                    	getResources().getString(R.string.devicePicker_status).replace("{free-space}",freeSpace)
	                    	.replace("{used-space}", usedSpace);
	                    
	                    deviceStatusText = statusText;
	                    
					}
					else
					{
	                    final String statusText = getResources().getString(R.string.devicePicker_noCard);
	                    
	                    deviceStatusText = statusText;					
					}
				}

				// GONE rather than INVISIBLE, so rows without status text collapse to the name
				// line.
				if (deviceStatusText == null)
				{
					dpa.mDeviceStatusTextView.setVisibility(View.GONE);
				}
				else
				{
					dpa.mDeviceStatusTextView.setVisibility(View.VISIBLE);
					dpa.mDeviceStatusTextView.setText(deviceStatusText);
				}
			}
			else
			{
				// A null device can only come from an out-of-range position; the row shows "N/A"
				// with both icons hidden.
				dpa.mDeviceIconImageView.setVisibility(View.INVISIBLE);
				dpa.mDeviceNameTextView.setText("N/A");
				dpa.mDeviceStatusTextView.setText("N/A");
				dpa.mPasswordProtectedImageView.setVisibility(View.INVISIBLE);
			}
			
			return convertView;
		}
		
	}
	
	/**
	 * Holds the four child views of a row so getView doesn't look them up again when a view is
	 * recycled.
	 */
	private static class DevicePickerAdapterViewHolder
	{
		public ImageView mDeviceIconImageView = null;
		public TextView mDeviceNameTextView = null;
		public TextView mDeviceStatusTextView = null;
		public ImageView mPasswordProtectedImageView = null;
	}
	
	// ---------------------------------------------------------------------------
	// - Device List Sorter
	// ---------------------------------------------------------------------------
	
	private static class ConnectDeviceComparator implements Comparator<Device> 
	{
		Random rx = new Random();
		
		/**
		 * Names are compared with String.compareTo, which is case-sensitive: "Zeta" sorts before
		 * "alpha" because uppercase code points are lower. A null right-hand device or name
		 * returns 1; a null left-hand one returns 0.
		 */
		@Override
		public int compare(Device lhs, Device rhs)
		{
			// Sort by device name
			int result = 1; 
			if (rhs == null)
			{
				result = 1;
			}
			else if (lhs == null)
			{
				result = 0;
			}
			else
			{
				String lhsName = lhs.getName();
				String rhsName = rhs.getName();
				
				if (rhsName == null)
				{
					result = 1;
				}
				else
				{
					if (lhsName == null)
					{
						result = 0;
					}
					else					
					{
						// -- OK, we've guaranteed that we've got non-null name strings for both devices.
						result = lhsName.compareTo(rhsName);
					}
				}
			}
			
			return result;
		}
	}
}
