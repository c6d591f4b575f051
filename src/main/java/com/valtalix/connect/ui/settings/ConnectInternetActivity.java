/*
 * Drives the screen where a user picks a home WiFi network for the current device. It loads the
 * device's saved networks, starts a network scan, and merges both into one list shown by the inner
 * adapter. Tapping a saved network asks whether to forget it; tapping any other network adds it,
 * asking for a password first unless the network is open, and then connects the device to it.
 * Shared state is the saved list, the network waiting for a password, and the progress dialog,
 * which blocks the back button while it is set. Failed list loads and scans retry after 2000 ms
 * through one handler, whose callbacks are cleared on pause, on back and before adding. Add,
 * connect and remove results move to the UI thread through runOnUiThread before they touch
 * fragments or the list.
 */
package com.valtalix.connect.ui.settings;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import com.lorberia.sdk.impl.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.localytics.android.Localytics;
import com.valtalix.connect.AbstractConnectActivity;
import com.valtalix.connect.R;
import com.valtalix.connect.data.type.ConnectDeviceConnectionMode;
import com.valtalix.connect.localytics.LocalyticsConstants;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.widget.AbstractConnectDevicePasswordDialogFragment;
import com.valtalix.connect.ui.widget.ConnectAlertDialogFragment;
import com.valtalix.connect.ui.widget.ConnectAlertDialogTypes;
import com.valtalix.connect.ui.widget.ConnectDeviceApPasswordDialogFragment;
import com.valtalix.connect.ui.widget.ConnectHomeNetworkAddedDialogFragment;
import com.valtalix.connect.ui.widget.ConnectQuestionDialogFragment;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.HomeNetworkInfo;
import com.lorberia.sdk.data.WiFiSecurityModel;
import com.lorberia.sdk.settings.IHomeNetworkAddHandler;
import com.lorberia.sdk.settings.IHomeNetworkChangedHandler;
import com.lorberia.sdk.settings.IHomeNetworkConnectHandler;
import com.lorberia.sdk.settings.IHomeNetworkListHandler;
import com.lorberia.sdk.settings.IHomeNetworkRemoveHandler;
import com.lorberia.sdk.settings.IHomeNetworkScanHandler;

import java.util.ArrayList;
import java.util.List;

/*
 * This is the controller for the WiFi Internet page.  It displays a form with available home
 * networks to choose from, and provides password fields should a user add a network that requires a
 * password
 */
public class ConnectInternetActivity extends AbstractConnectActivity
									 implements AbstractConnectDevicePasswordDialogFragment.ConnectDevicePasswordDialogFragmentCallbacks {
	/**
	 * Runs the 2000 ms retry runnables for failed list loads and scans;
	 * removeCallbacksAndMessages(null) on it cancels every pending retry at once.
	 */
	final Handler mHandler = new Handler();
    /**
     * UI elements
     */
	private TextView settingsInternetHint1 = null;
	private TextView settingsInternetHint2 = null;
	private TextView settingsInternetHint3 = null;
    private ListView mNetworkListView = null;
    private NetworkListAdapter mNetworkAdapter = null;
    /**
     * Networks the device already has saved, as last reported by requestHomeNetworkList. It stays
     * null until the first successful load, and it is edited locally on add and forget so isSaved
     * changes before the device is asked again.
     */
    private List<HomeNetworkInfo> mSavedNetworks = null;
    /**
     * Secured network held between the tap that opens the password dialog and
     * onPasswordDialogSubmit; addHomeNetworkInternal clears it.
     */
    private HomeNetworkInfo mNetworkBeingAdded = null;
    /**
     * Sentinel names for header rows. Headers are built as HomeNetworkInfo objects carrying one of
     * these names, and both the click listener and getView recognize a header only by comparing
     * the name.
     */
    private String HEADER_SELECT_A_NETWORK = "HEADER_SELECT_A_NETWORK";
    private String HEADER_KNOWN_NETWORKS = "HEADER_KNOWN_NETWORKS";
    private String HEADER_UNKNOWN_NETWORKS = "HEADER_UNKNOWN_NETWORKS";
    
    /**
     * Fragments
     */
    private ConnectHomeNetworkAddedDialogFragment mProgressMessageFragment;
    
	/**
	 * Builds the views and wires the list and action bar. If the device's settings report home
	 * network mode off, it also asks the device to enable it; a refusal or an error shows an alert
	 * whose dismissal leaves the screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// create the view for this activity
		setContentView(R.layout.wfd_internet_activity);
		
		// get the text views for this activity
		settingsInternetHint1 = (TextView)findViewById(R.id.settingsInternetHint1);
		settingsInternetHint2 = (TextView)findViewById(R.id.settingsInternetHint2);
		settingsInternetHint3 = (TextView)findViewById(R.id.settingsInternetHint3);

		mNetworkListView = (ListView)findViewById(R.id.internet_listView);
		
		// fix the fonts
		settingsInternetHint1.setTypeface(ConnectUIFactory.getRegularTypeface());
		settingsInternetHint2.setTypeface(ConnectUIFactory.getRegularTypeface());
		settingsInternetHint3.setTypeface(ConnectUIFactory.getRegularTypeface());
	
		// setup adapter for the list view and set up the selection handler
		mNetworkAdapter = new NetworkListAdapter(this, getLayoutInflater());
		mNetworkListView.setAdapter(mNetworkAdapter);
		// Rows whose item is a header are ignored. The last row has a null item: once scan results
		// exist it opens the 'other' screen, but while the scan is still running it does nothing
		// because hasFoundHomeNetworks is false. Any other row toggles between forget if saved and
		// add otherwise.
		mNetworkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HomeNetworkInfo network = mNetworkAdapter.getItem(position);
				if ( ( network == null )||
					 ( (!network.getName().equals(HEADER_SELECT_A_NETWORK))&&
					   (!network.getName().equals(HEADER_KNOWN_NETWORKS))&&
					   (!network.getName().equals(HEADER_UNKNOWN_NETWORKS)) ) ) {
					// this is a valid network item to click on
					if ( ( network == null )&&
						 ( mNetworkAdapter.hasFoundHomeNetworks() ) ) {
						// this will be the 'other...' network item
						onOtherNetwork();
					}
					else
					if ( network != null ) {
						onNetworkClick(network);
					}
				}
			}
        });
		
		mNetworkListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				mNetworkAdapter.getItem(position);
				return false;
			}
        });
		
		// setup the action bar
		ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(
										R.layout.wfd_actionbar_left_right_title_custom_view,
										null);
		
		// The custom layout replaces the home icon and title, and the back button inside it
		// carries the screen title text.
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionBarLayout);		
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.wfd_actionbar_background)));
		
		// suppress the shadow below the actionbar on 5.0
		if(Build.VERSION.SDK_INT >= 21) {
		    actionBar.setElevation(0.0f);
		}
		
		Button backButton = (Button)actionBarLayout.findViewById(R.id.btn_action_bar_back);
		backButton.setTypeface(ConnectUIFactory.getRegularTypeface());
		backButton.setText(R.string.settings_internet_title);
		// This button finishes the activity directly and bypasses onBackPressed, so the
		// progress-dialog check there does not apply; pending retries are still cleared when
		// onPause runs.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConnectInternetActivity.this.finish();
			}
		});
		backButton.setBackground(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		
		TextView rightText = (TextView)actionBarLayout.findViewById(R.id.txt_action_bar_right_title);
		rightText.setTypeface(ConnectUIFactory.getRegularTypeface());
		rightText.setText(R.string.emptyContentDescription);
		
		Device device = mWearableSdk.getCurrentDevice();
		if ( device != null ) {
			ISettingsManager settings = device.getDeviceSettings();
			// Enabling is requested only when settings exist and report the mode off; with no
			// device or no settings the screen carries on without it.
			if ( ( settings != null )&&(!settings.getHomeNetworkMode() ) ) {
				// enable home network mode
				device.enableHomeNetworkMode(new IHomeNetworkChangedHandler() {
					@Override
					public void homeNetworkChanged(Device device, boolean enabled) {
						// Only a change to disabled is treated as a failure; enabled=true needs no
						// action.
						if (!enabled) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									complainAboutHomeNetworkEnable();	
								}	
							});
						}
					}
					@Override
					public void homeNetworkChangeError(Device device, HomeNetworkChangedErrors code) {
						Log.e("SDIN", "homeNetworkChangeError code = " + code);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								complainAboutHomeNetworkEnable();	
							}
						});
					}
				});
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Both requests are made on every resume, so coming back to the screen refreshes the saved
		// and scanned lists; onPause ends the scan again.
		loadHomeNetworks();
		startHomeNetworkScan();
		
		// report this screen to Localytics
		if ( LocalyticsConstants.isDataSharingOn ) {
			Localytics.openSession();
            Localytics.tagScreen("Internet Connection Screen");
			Localytics.upload();
		}
	}
	
	@Override
	public void onPause() {
		// Ending the scan and dropping pending retries here keeps the 2000 ms retry loops from
		// restarting a load or scan while the screen is not in front.
		stopNetworkScan();
		mHandler.removeCallbacksAndMessages(null);
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		Log.e("SDIN", "mProgressMessageFragment = " + mProgressMessageFragment );
		if ( mProgressMessageFragment != null ) {
			// we are showing the progress dialog, so don't allow back button to work at this point
			showToast( R.string.settings_internet_back_button_hint, Toast.LENGTH_SHORT );
		}
		else {
			// remove the handler callbacks
			mHandler.removeCallbacksAndMessages(null);
			super.onBackPressed();
		}
	}
	
	/*
	 * Load home networks that are already saved in case we need to delete them
	 */
	private void loadHomeNetworks() {
		// On success, mSavedNetworks is replaced by the device's list and the adapter redraws. On
		// an error, the whole request repeats after 2000 ms until it succeeds or the handler is
		// cleared. With no current device, nothing is requested and no retry is scheduled.
		Device device = mWearableSdk.getCurrentDevice();
		if ( device != null ) {
			device.requestHomeNetworkList(new IHomeNetworkListHandler() {
				@Override
				public void homeNetworkListResults(Device device, List<HomeNetworkInfo> networks) {
					mSavedNetworks = networks;
					if ( mNetworkAdapter != null ) {
						mNetworkAdapter.notifyDataSetChanged();
					}
				}

				@Override
				public void homeNetworkListError(Device device, HomeNetworkListErrors code) {
					Log.e("SDIN", "homeNetworkListError code = " + code);	
					
					mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								loadHomeNetworks();	
							}
						},
						2000);
				}
				
			});
		}
	}
	
    /**
     * Membership uses List.contains, so it follows HomeNetworkInfo.equals. Before the first
     * successful load every network counts as unsaved, so a tap adds the network rather than
     * forgetting it.
     */
    public boolean isSaved( HomeNetworkInfo network ) {
    	if ( mSavedNetworks != null ) {
    		return mSavedNetworks.contains(network);
    	}
    	return false;
    }
	
	/**
	 * Scan results rebuild the whole adapter list; scan errors restart the scan after 2000 ms
	 * through mHandler.
	 */
	private void startHomeNetworkScan() {
		Device device = mWearableSdk.getCurrentDevice();
		if ( device != null ) {
			device.beginHomeNetworkScan(new IHomeNetworkScanHandler() {
				@Override
				public void homeNetworkScanResults(Device device, List<HomeNetworkInfo> networks) {
					// Results are applied when the scan found something, or when the adapter has
					// only its final row (a count of 1 means no list yet, or an empty one). An
					// empty result therefore never wipes a filled list: with 4 networks shown the
					// count is 5, and an empty scan is ignored.
					if ( ( ( networks != null )&&
						   ( networks.size() != 0 ) )||
						 ( mNetworkAdapter.getCount() <= 1 ) ) {
						
						// real results...
						ArrayList<HomeNetworkInfo> homeNetworks = new ArrayList<HomeNetworkInfo>();

						// Saved networks come first, under the known header when there is at least
						// one.
						if ( mSavedNetworks != null ) {
							if ( mSavedNetworks.size() > 0 ) {
								HomeNetworkInfo header = new HomeNetworkInfo(HEADER_KNOWN_NETWORKS, null, 0, false, WiFiSecurityModel.WFS_None);
								homeNetworks.add(header);
							}
							homeNetworks.addAll(mSavedNetworks);
						}
						
						// The header over scanned networks reads 'unknown' when saved networks are
						// listed above it and 'select a network' otherwise; an empty scan adds no
						// header.
						if ( networks != null ) {
							// add header to separate networks that have already been saved by the user from networks the device found
							if ( networks.size() > 0 ) {
								if ( ( mSavedNetworks != null )&&( mSavedNetworks.size() > 0 ) ) {
									HomeNetworkInfo header = new HomeNetworkInfo(HEADER_UNKNOWN_NETWORKS, null, 0, false, WiFiSecurityModel.WFS_None);
									homeNetworks.add(header);
								}
								else {
									HomeNetworkInfo header = new HomeNetworkInfo(HEADER_SELECT_A_NETWORK, null, 0, false, WiFiSecurityModel.WFS_None);
									homeNetworks.add(header);
								}
							}
						}
								
						// A scanned network is skipped if its name matches any entry so far,
						// headers included. Example: saved [A] and scanned [A, B] give [known
						// header, A, unknown header, B], and the adapter shows 5 rows counting the
						// final 'other' row.
						for ( HomeNetworkInfo item : networks ) {
							Log.e("SDIN", "HomeNetworkInfo " + item.getName());
							boolean addToList = true;
							for ( HomeNetworkInfo result : homeNetworks ) {
								if ( item.getName().equals(result.getName()) ) {
									addToList = false;
									break;
								}
							}
							if ( addToList ) {
								homeNetworks.add(item);
							}
						}
						// setHomeNetworks swaps the list under the adapter's lock and redraws.
						mNetworkAdapter.setHomeNetworks(homeNetworks);
					}
				}

				@Override
				public void homeNetworkScanError(Device device, HomeNetworkScanErrors code) {
					Log.e("SDIN", "homeNetworkScanError code = " + code);
					
					mHandler.postDelayed(new Runnable() {
							@Override
    						public void run() {
								startHomeNetworkScan();
    						}
						},
						2000);
				}
			});
		}
	}
	
	/**
	 * Called from onPause and before an add; with no current device there is no scan to end.
	 */
	private void stopNetworkScan() {
		Device device = mWearableSdk.getCurrentDevice();
		if ( device != null ) {
			device.endHomeNetworkScan();
		}
	}
	
	/**
	 * Opens the success screen with the connected network's name under the 'wifi-name' extra, then
	 * finishes this activity.
	 */
	private void complainAboutConnectionSuccess(String name) {
		Intent intent = new Intent(this, ConnectInternetSuccessActivity.class);
		intent.putExtra("wifi-name", name);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Shows the enable-error alert; dismissing it calls onBackPressed, which leaves the screen
	 * unless the add progress dialog is showing. Any alert already shown under the same tag is
	 * removed in the same transaction, and executePendingTransactions applies the change at once
	 * instead of on a later pass.
	 */
	private void complainAboutHomeNetworkEnable() {
		FragmentManager fm = getFragmentManager();
	    
		FragmentTransaction xact = fm.beginTransaction();
		Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
		if ( oldFrag != null ) {
			xact.remove(oldFrag);
			xact.addToBackStack(null);
		}

		String message = getResources().getString(R.string.settings_internet_enable_error);
		ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertWarn,
																				  message,
																				  new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback() {
					@Override
					public void onAlertDismissed() {
		    	    	runOnUiThread(new Runnable() {
		    	            @Override
		    	            public void run() {
		    	                onBackPressed();
		    	            }
		    	        });
					}
				});
		alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}

	/**
	 * Uses the same alert pattern for a failed add. Dismissal reloads the saved list, which drops
	 * the network addHomeNetworkInternal put in the local list, and restarts the scan that the add
	 * stopped.
	 */
	private void complainAboutAddError() {
		FragmentManager fm = getFragmentManager();
	    
		FragmentTransaction xact = fm.beginTransaction();
		Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
		if ( oldFrag != null ) {
			xact.remove(oldFrag);
			xact.addToBackStack(null);
		}

		String message = getResources().getString(R.string.settings_internet_add_error);
		ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertWarn,
																				  message,
																				  new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback() {
					@Override
					public void onAlertDismissed() {
		    	    	runOnUiThread(new Runnable() {
		    	            @Override
		    	            public void run() {
		    	                loadHomeNetworks();
		    	                startHomeNetworkScan();	
		    	            }
		    	        });
					}
				});
		alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}

	/**
	 * Uses the same alert pattern for a failed forget; dismissal reloads the saved list from the
	 * device, restoring the network doRemoveHomeNetwork already dropped locally.
	 */
	private void complainAboutRemoveError() {
		FragmentManager fm = getFragmentManager();
	    
		FragmentTransaction xact = fm.beginTransaction();
		Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);
		if ( oldFrag != null ) {
			xact.remove(oldFrag);
			xact.addToBackStack(null);
		}

		String message = getResources().getString(R.string.settings_internet_remove_error);
		ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertWarn,
																				  message,
																				  new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback() {
					@Override
					public void onAlertDismissed() {
		    	    	runOnUiThread(new Runnable() {
		    	            @Override
		    	            public void run() {
		    	            	loadHomeNetworks();	
		    	            }
		    	        });
					}
				});
		alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}
	
	/**
	 * Opens the screen for a network not in the list, with a slide-in transition.
	 */
	private void onOtherNetwork() {
		Intent launchNameActivity = new Intent(this, ConnectInternetOtherActivity.class);
		startActivity(launchNameActivity);
		overridePendingTransition(R.anim.right_slide_in_right, R.anim.right_slide_out_right);
	}
	
	/**
	 * Toggles on saved state: a saved network is offered for forgetting, and any other network is
	 * added.
	 */
	private void onNetworkClick( final HomeNetworkInfo network ) {
		if ( isSaved( network ) ) {
			removeHomeNetwork(network);
		}
		else {
			addHomeNetwork(network);
		}
	}
	
	/**
	 * Asks for confirmation first; only a positive answer reaches doRemoveHomeNetwork, and
	 * dismissing with false does nothing.
	 */
	private void removeHomeNetwork( final HomeNetworkInfo network ) {
		FragmentManager fm = getFragmentManager();
	    
		FragmentTransaction xact = fm.beginTransaction();
		Fragment oldFrag = fm.findFragmentByTag(ConnectQuestionDialogFragment.FRAG_TAG);
		if ( oldFrag!=null ) {
			xact.remove(oldFrag);
			xact.addToBackStack(null);
		}

		String message = getResources().getString(R.string.settings_internet_forget_message);
		String ok = getResources().getString(R.string.settings_internet_forget);
		ConnectQuestionDialogFragment alert = ConnectQuestionDialogFragment.newInstance(getResources().getString(R.string.settings_internet_forget_title),
																					    message,
																				        ok,
																				        new ConnectQuestionDialogFragment.ConnectQuestionDialogFragmentCallback() {
																							@Override
																							public void onAlertDismissed(boolean ok) {
																								if ( ok ) {
																									doRemoveHomeNetwork(network);
																								}
																							}
																						});
		alert.show(xact, ConnectQuestionDialogFragment.FRAG_TAG);
		fm.executePendingTransactions();
	}
	
	/**
	 * Drops the network from the local saved list before the device confirms, then asks the device
	 * to remove it. Success reloads the saved list and restarts the scan, while failure shows the
	 * remove-error alert. With no current device, only the local removal happens.
	 */
	private void doRemoveHomeNetwork( final HomeNetworkInfo network ) {
		showToast( R.string.settings_internet_forgetting_plz_wait, Toast.LENGTH_LONG );
		
		// tell user to be patient
		showToast( R.string.settings_internet_forgetting_plz_wait, Toast.LENGTH_SHORT );
		
		if ( mSavedNetworks != null ) {
			mSavedNetworks.remove(network);
		}
		
		// remove it from the local list of networks so we don't have to re-fetch the list from device
		mNetworkAdapter.notifyDataSetChanged();
		        							
		Device device = mWearableSdk.getCurrentDevice();
		if ( device != null ) {
			device.removeHomeNetwork(network, new IHomeNetworkRemoveHandler() {
				@Override
				public void homeNetworkRemoved(Device device, HomeNetworkInfo network) {
		    	    runOnUiThread(new Runnable() {
			              @Override
						  public void run() {
			                  loadHomeNetworks();	
			                  startHomeNetworkScan();
			              }
		    	    });
				}

				@Override
				public void homeNetworkRemoveError(Device device, HomeNetworkRemoveErrors code) {
					Log.e("SDIN", "homeNetworkRemoveError code = " + code);
					
	    	    	runOnUiThread(new Runnable() {
			              @Override
						  public void run() {
			            	  complainAboutRemoveError();	
			              }
	    	    	});
				}
					
			});
		}
	}
	
	/**
	 * Open networks (security WFS_None) go straight to the add. Any other security model parks the
	 * network in mNetworkBeingAdded and waits for the password dialog.
	 */
	private void addHomeNetwork(HomeNetworkInfo network) {
		if ( network.getSecurity() == WiFiSecurityModel.WFS_None ) {
			// this is an open network to just add it
			addHomeNetworkInternal(network, null);
		}
		else {
			// password protected
			mNetworkBeingAdded = network;
			showPasswordDialog();
		}
	}
	
	/**
	 * Replaces any password dialog already shown under the shared tag with a new one built from
	 * mNetworkBeingAdded, so that field must be set before this call.
	 */
	private void showPasswordDialog() {
		FragmentManager fm = getFragmentManager();
		Fragment oldFrag = fm.findFragmentByTag(AbstractConnectDevicePasswordDialogFragment.FRAG_TAG);
		if ( oldFrag!=null ) {
			fm.beginTransaction().remove(oldFrag).commit();
		}
		
		AbstractConnectDevicePasswordDialogFragment passwordDialogFragment = ConnectDeviceApPasswordDialogFragment.newInstance(mNetworkBeingAdded);
		passwordDialogFragment.show(fm, AbstractConnectDevicePasswordDialogFragment.FRAG_TAG);
	}
	
	/*
	 * ConnectDevicePasswordDialogFragmentCallbacks methods
	 */
	@Override
	public void onPasswordDialogSubmit(ConnectDeviceConnectionMode connectionMode, String networkPassword) {
		// Relies on mNetworkBeingAdded having been set by addHomeNetwork; the connection mode
		// argument is not used here.
		addHomeNetworkInternal(mNetworkBeingAdded, networkPassword);
	}

	@Override
	public void onPasswordDialogCancel() {
		
	}
	
	@Override
	public void onTooManyPasswordAttempts() {
		
	}

	/*
	 * Hide the "adding home network..." progress UI
	 */
	private void hideAddHomeNetworkProgress() {
		// Removal uses commitAllowingStateLoss because this runs after device callbacks, possibly
		// after the activity state was saved, where a plain commit throws. Clearing the field lets
		// the back button work again.
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
        		if ( mProgressMessageFragment != null ) {
        			FragmentManager fm = getFragmentManager();
        			FragmentTransaction xact = fm.beginTransaction();
        			xact.remove(mProgressMessageFragment);
        			xact.commitAllowingStateLoss();

        			mProgressMessageFragment = null;
        		}
            }
        });
	}
	
	/*
	 * Show the "adding home network..." progress UI
	 */
	private void showAddHomeNetworkProgress() {
		// An old dialog under the same tag is removed and committed first, and a fresh transaction
		// is begun because a committed transaction cannot be reused. Setting
		// mProgressMessageFragment here is what makes onBackPressed refuse to leave.
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
        		FragmentManager fm = getFragmentManager();
        		// add the home network added fragment
        		FragmentTransaction xact = fm.beginTransaction();
        		Fragment oldFrag = fm.findFragmentByTag(ConnectHomeNetworkAddedDialogFragment.FRAG_TAG);
        		if ( oldFrag!=null ) {
        			xact.remove(oldFrag);
        			xact.commit();
        			xact = fm.beginTransaction();
        		}
        		mProgressMessageFragment = ConnectHomeNetworkAddedDialogFragment.newInstance(null,
        				 																	 null);
				mProgressMessageFragment.show(xact, ConnectHomeNetworkAddedDialogFragment.FRAG_TAG);
        		fm.executePendingTransactions();
			}
		});
		
	}
	
	/*
	 * Go through the steps to add a home network to the device and connect to it
	 */
	private void addHomeNetworkInternal(final HomeNetworkInfo network, String password) {
		Log.e("SDIN", "addHomeNetworkInternal");
		
		// Order matters here. The network is added to the local saved list and the progress dialog
		// is shown; then monitoring, the connectivity handler, pending retries and the scan are
		// all stopped before the device is told to add the network. Every outcome path restores
		// the connectivity handler and monitoring. With no current device, nothing happens apart
		// from clearing mNetworkBeingAdded.
		final Device device = mWearableSdk.getCurrentDevice();
		// Cleared before the device check, so after any attempt a new tap is needed to pick a
		// secured network again.
		mNetworkBeingAdded = null;
		
		if (device != null) {
			if ( mSavedNetworks != null ) {
				mSavedNetworks.add(network);
			}
			
			// add it to the local list of networks so we don't have to re-fetch the list from device
			mNetworkAdapter.notifyDataSetChanged();
			
			showAddHomeNetworkProgress();
						
			// stop device monitoring, since we are going to disconnect from device
			device.endDeviceMonitoring();
							
			// remove this activity from the WifiDirect connectivity handler events so we can connect to device
			mWearableSdk.getConnectivityProxy().removeHandler(ConnectInternetActivity.this);
			
			// remove the handler callbacks
			mHandler.removeCallbacksAndMessages(null);
			
			// stop network scanning
			stopNetworkScan();
			
			// Success chains into connectToHomeNetwork on the UI thread; the progress dialog
			// closes only after the connect result arrives.
			device.addHomeNetwork(network, password, new IHomeNetworkAddHandler() {
				@Override
				public void homeNetworkAdded(Device d, HomeNetworkInfo network) {
					runOnUiThread(new Runnable() {
			            @Override
			            public void run() {
			            	Log.e("SDIN", "homeNetworkAdded");
			            	// home network was successfully added to device, now connect to it
					        device.connectToHomeNetwork(network,
							                        	new IHomeNetworkConnectHandler() {
								                            @Override
								                            public void homeNetworkConnected(Device d) {
															    runOnUiThread(new Runnable() {
														            @Override
														            public void run() {
																    	Log.e("SDIN", "homeNetworkConnected");
																    	
																    	// hide progress alert
																		hideAddHomeNetworkProgress();
																										
																		// The success screen is launched and this activity
																		// finished before the reloads below, which still run
																		// within this same runnable.
																		complainAboutConnectionSuccess(network.getName());
																										
																		// reload saved networks
														    	    	loadHomeNetworks();
														    	    	
														    	    	// reload found networks
															    	    startHomeNetworkScan();
																		
						        			    	                    mWearableSdk.getConnectivityProxy().addHandler(ConnectInternetActivity.this);
																	    setupDeviceMonitoring();
														            }
															    });
								                            }
								                            
								                            @Override
															public void homeNetworkConnectError(Device d, HomeNetworkConnectErrors code) {
								                            	Log.e("SDIN", "homeNetworkConnectError code = " + code);
								                            	
								                            	runOnUiThread(new Runnable() {
														            @Override
														            public void run() {
														            	// display a toast telling the user about the difficulty
														            	showToast( R.string.settings_internet_error_hint, Toast.LENGTH_LONG );
														            	showToast( R.string.settings_internet_error_hint, Toast.LENGTH_LONG );
														            	
														            	// close progress dialog
														            	hideAddHomeNetworkProgress();
														            	
														            	// reload saved networks
														    	    	loadHomeNetworks();
														    	    	
														    	    	// reload found networks
														    	    	startHomeNetworkScan();
														    	    	
														    	        mWearableSdk.getConnectivityProxy().addHandler(ConnectInternetActivity.this);
																	    setupDeviceMonitoring();
														            }
								                            	});
															}
					                        	});
			                }
					    });
				}

				@Override
				public void homeNetworkAddError(Device device, HomeNetworkAddErrors code) {
					Log.e("SDIN", "homeNetworkAddError code = " + code);
					
					runOnUiThread(new Runnable() {
			            @Override
			            public void run() {
		                	// close progress dialog
							hideAddHomeNetworkProgress();
							// The alert appears after the progress dialog is hidden; dismissing it
							// reloads and rescans, which undoes the local saved-list entry.
							complainAboutAddError();
							
							// start listening for WiFi Direct events again
							mWearableSdk.getConnectivityProxy().addHandler(ConnectInternetActivity.this);
							setupDeviceMonitoring();
			    	    }
					});
				}
			});
		}
	}
	
	private void showToast(int stringId, int duration) {
		Toast.makeText(this, getResources().getString(stringId), duration).show();
	}
	
	/**
	 * Adapter over the merged list built from scan results. It always appends one final row with a
	 * null item, shown as 'scanning' before any list arrives and as 'other' afterwards. The lock
	 * guards list swaps and the reads in getCount, getItem and hasFoundHomeNetworks.
	 */
	private class NetworkListAdapter extends BaseAdapter {
		private final Object HOME_NETWORK_LIST_LOCK = new Object();
		
		/**
		 * Layout inflater to help with creating view instances.
		 */
		private LayoutInflater inflater = null;
		private ConnectInternetActivity mParent = null;
		
		// list of home networks available for adding
		private List<HomeNetworkInfo> mHomeNetworks = null;
		
		/**
		 * Public constructor.
		 */
		public NetworkListAdapter(ConnectInternetActivity parent, LayoutInflater inflater) {
			this.inflater = inflater;
			this.mParent = parent;
		}
		
		/**
		 * Replaces the list reference rather than its contents, so the caller's list becomes the
		 * adapter's own; the redraw happens outside the lock.
		 */
		public void setHomeNetworks( List<HomeNetworkInfo> networks ) {
			synchronized (HOME_NETWORK_LIST_LOCK) {
				mHomeNetworks = networks;
			}
			notifyDataSetChanged();
		}
		
		/**
		 * True once any list has been set, even an empty one, which is what lets the final row act
		 * as 'other'.
		 */
		public boolean hasFoundHomeNetworks() {
			synchronized (HOME_NETWORK_LIST_LOCK) {
				return ( mHomeNetworks != null );
			}
		}
		/*
		 * Get the size of the adapter.
		 */
		@Override
		public int getCount() {
			synchronized (HOME_NETWORK_LIST_LOCK) {
				// Adds one row for the final entry: a null list gives 1, and a list of 3 gives 4.
				return ( mHomeNetworks == null ) ? 1 : mHomeNetworks.size() + 1;
			}
		}

		/*
		 * Get an item in the list.
		 */
		@Override
		public HomeNetworkInfo getItem(int position) {
			HomeNetworkInfo ret = null;
			// Positions 0 to size-1 map onto the list; the last position and any out-of-range
			// position return null. getCount is called while the lock is already held, which works
			// because Java monitors are reentrant. Example: with 3 networks, getItem(3) is null
			// and becomes the final row.
			synchronized (HOME_NETWORK_LIST_LOCK) {
				if ( ( mHomeNetworks != null )&&
					 ( position >= 0 )&&
					 ( position < getCount()-1 ) ) {
					ret = mHomeNetworks.get(position);
				}
			}
			return ret;
		}
 
		/*
		 * Get the id of an item in the list.
		 */
		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the click listener works from positions, not ids.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Views are recycled through the holder stored as the view's tag, so a row may arrive
			// with the icons, padding and alpha left behind by a different kind of row.
			InternetAdapterViewHolder holder;
			if (convertView == null) {
				// create new view holder
				holder = new InternetAdapterViewHolder();

				// inflate the network list item view
				convertView = inflater.inflate(R.layout.wfd_internet_list_item, parent, false);
				holder.mNetworkNameTextView = (TextView) convertView.findViewById(R.id.internet_listItem_name);
				holder.mWifiImageView = (ImageView) convertView.findViewById(R.id.internet_listItem_wifiIcon);
				holder.mLockedImageView = (ImageView)convertView.findViewById(R.id.internet_listItem_lockIcon);
				
				// fix the font
				holder.mNetworkNameTextView.setTypeface(ConnectUIFactory.getRegularTypeface());

				convertView.setTag(holder);
			} else {
				holder = (InternetAdapterViewHolder) convertView.getTag();
			}

			// try to get the network for this position
			HomeNetworkInfo info = getItem(position);
			if ( info != null ) {
				// Header rows get their text from resources, no left padding, both icons hidden
				// and full opacity.
				if ( info.getName().equals(HEADER_SELECT_A_NETWORK) ) {
					// this is a header, which doesn't respond to click
					holder.mNetworkNameTextView.setText(getResources().getString(R.string.settings_internet_select_network));
					holder.mNetworkNameTextView.setPadding(0,
														   holder.mNetworkNameTextView.getPaddingTop(),
														   holder.mNetworkNameTextView.getPaddingRight(),
														   holder.mNetworkNameTextView.getPaddingBottom());

					holder.mWifiImageView.setVisibility(View.INVISIBLE);
					holder.mLockedImageView.setVisibility(View.INVISIBLE);
					convertView.setAlpha(1.0f);
				}
				else
				if ( info.getName().equals(HEADER_KNOWN_NETWORKS) ) {
					// this is a header, which doesn't respond to click
					holder.mNetworkNameTextView.setText(getResources().getString(R.string.settings_internet_known_networks));
					holder.mNetworkNameTextView.setPadding(0,
														   holder.mNetworkNameTextView.getPaddingTop(),
														   holder.mNetworkNameTextView.getPaddingRight(),
														   holder.mNetworkNameTextView.getPaddingBottom());

					holder.mWifiImageView.setVisibility(View.INVISIBLE);
					holder.mLockedImageView.setVisibility(View.INVISIBLE);
					convertView.setAlpha(1.0f);
				}
				else
				if ( info.getName().equals(HEADER_UNKNOWN_NETWORKS) ) {
					// this is a header, which doesn't respond to click
					holder.mNetworkNameTextView.setText(getResources().getString(R.string.settings_internet_unknown_networks));
					holder.mNetworkNameTextView.setPadding(0,
														   holder.mNetworkNameTextView.getPaddingTop(),
														   holder.mNetworkNameTextView.getPaddingRight(),
														   holder.mNetworkNameTextView.getPaddingBottom());

					holder.mWifiImageView.setVisibility(View.INVISIBLE);
					holder.mLockedImageView.setVisibility(View.INVISIBLE);
					convertView.setAlpha(1.0f);
				}
				else {
					// Network rows are drawn at half opacity and indented by 20 pixels to sit
					// under their header.
					convertView.setAlpha(0.5f);
					holder.mNetworkNameTextView.setText(info.getName());
					holder.mNetworkNameTextView.setPadding(20,
														   holder.mNetworkNameTextView.getPaddingTop(),
														   holder.mNetworkNameTextView.getPaddingRight(),
														   holder.mNetworkNameTextView.getPaddingBottom());

					// Set visible first because a recycled header or scanning row may have hidden
					// the icon; HNS_Unknown then hides it again.
					holder.mWifiImageView.setVisibility(View.VISIBLE);
					switch ( info.getSignalStrength() ) {
					case HNS_High:
						holder.mWifiImageView.setImageResource(R.drawable.wfd_wifi);
						break;

					case HNS_Medium:
						holder.mWifiImageView.setImageResource(R.drawable.wfd_wifi_2);
						break;

					case HNS_Low:
						holder.mWifiImageView.setImageResource(R.drawable.wfd_wifi_3);
						break;

					case HNS_Unknown:
						holder.mWifiImageView.setVisibility(View.INVISIBLE);
						break;
					}
					
					if ( info.getSecurity() == WiFiSecurityModel.WFS_None ) {
						// don't show the locked image view, because this is an open network
						holder.mLockedImageView.setVisibility(View.INVISIBLE);
					}
					else {
						holder.mLockedImageView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// The null item is the final row. Until a list is set it reads as scanning with no
				// icons; afterwards it reads as 'other', with the arrow shown in the WiFi icon
				// slot.
				convertView.setAlpha(1.0f);
				
				// this is the 'other...' item
				if ( mHomeNetworks == null ) {
					// still scanning...
					holder.mNetworkNameTextView.setText(R.string.settings_internet_scanning);
					holder.mLockedImageView.setVisibility(View.INVISIBLE);
					holder.mWifiImageView.setVisibility(View.INVISIBLE);
				}
				else {
					holder.mNetworkNameTextView.setText(R.string.settings_internet_other);
					holder.mLockedImageView.setVisibility(View.INVISIBLE);
					holder.mWifiImageView.setImageResource(R.drawable.wfd_right_arrow);
					holder.mWifiImageView.setVisibility(View.VISIBLE);
				}
			}

			return convertView;
		}
	}
	
	/**
	 * Caches a row's three child views so getView skips findViewById on recycled rows; it is
	 * stored as the row's tag.
	 */
	private static class InternetAdapterViewHolder {
		public TextView mNetworkNameTextView = null;
		public ImageView mWifiImageView = null;
		public ImageView mLockedImageView = null;
	}
}
