/*
 * A test screen in the device browser that shows a sample notification for each button. Every
 * button click first dismisses whatever notification is held in currentNotification, then asks
 * ConnectNotificationFactory for a new one and shows it. The clear button only dismisses.
 * Listeners handed to the factory dismiss through the same field, so this fragment keeps at most
 * one of its notifications on screen at a time.
 */
package com.valtalix.connect.ui.devicebrowser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectNotification;
import com.valtalix.connect.ui.ConnectNotificationFactory;

/**
 * Fragment for Testing Notifications
 */
public class ConnectNotificationsFragment extends AbstractConnectDeviceBrowserFragment {
	public static final String	FRAG_TAG		= "fragment-" + ConnectNotificationsFragment.class.getName();
	/**
	 * The one notification this fragment last showed. Every handler dismisses it and sets it to
	 * null before replacing it, so a quick second press never leaves an earlier notification
	 * behind.
	 */
	private ConnectNotification currentNotification;


	public ConnectNotificationsFragment() {
	}

	public static ConnectNotificationsFragment newInstance() {
		return new ConnectNotificationsFragment();
	}

	@Override
	public String getFragmentTag() {
		return FRAG_TAG;
	}

	/**
	 * Left empty, so choosing a sort option has no effect on this screen.
	 */
	@Override
	public void sortOptionSelected(int menuItemId) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.device_browser_notifications_fragment, container, false);
		((Button)v.findViewById(R.id.btn_notifications_card_inserted)).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (currentNotification != null) {
					currentNotification.dismiss();
					currentNotification = null;
				}
				// The listener reads currentNotification when a button is pressed. By then the
				// field holds the object that this assignment stores.
				currentNotification = ConnectNotificationFactory.createCardInserted(getActivity(), new ConnectNotificationFactory.NotificationListener() {

					@Override
					public void buttonPressed(int btnId) {
						// Cancel and View both dismiss the notification and clear the field. View
						// also shows a long toast first. Any other button id is ignored.
						if (btnId == R.id.btn_notification_cancel) {
							currentNotification.dismiss();
							currentNotification = null;
						} else if (btnId == R.id.btn_notification_view) {
							Toast.makeText(getActivity(), "View Notificiation", Toast.LENGTH_LONG).show();
							currentNotification.dismiss();
							currentNotification = null;
						}
						
					}});
				// The show arguments differ across the buttons: only drive-connected passes 2000,
				// and only drive-not-connected passes true as its first value.
				currentNotification.show(false, 0, true);
				
			}});
		((Button)v.findViewById(R.id.btn_notifications_drive_connected)).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (currentNotification != null) {
					currentNotification.dismiss();
					currentNotification = null;
				}
				// A null listener means no button presses are handled here. The field still keeps
				// the notification, so the next click or clear dismisses it.
				currentNotification = ConnectNotificationFactory.createDriveConnected(getActivity(), null);
				currentNotification.show(false, 2000, true);
			}});
		((Button)v.findViewById(R.id.btn_notifications_drive_not_connected)).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (currentNotification != null) {
					currentNotification.dismiss();
					currentNotification = null;
				}
				currentNotification = ConnectNotificationFactory.createDriveNotConnected(getActivity(), new ConnectNotificationFactory.NotificationListener(){

					@Override
					public void buttonPressed(int btnId) {
						// Refresh only shows a short toast and leaves the notification up. Only
						// cancel removes it.
						if (btnId == R.id.btn_notification_refresh) {
							Toast.makeText(getActivity(), "Refresh Notification", Toast.LENGTH_SHORT).show();
						} else if (btnId == R.id.btn_notification_cancel) {
							currentNotification.dismiss();
							currentNotification = null;
						}
						
					}});
				currentNotification.show(true, 0, true);
			}});
		((Button)v.findViewById(R.id.btn_notifications_new_items)).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (currentNotification != null) {
					currentNotification.dismiss();
					currentNotification = null;
				}
				currentNotification = ConnectNotificationFactory.createNewDownloads(getActivity(), 3, null);
				currentNotification.show(false, 0, true);
			}});
		((Button)v.findViewById(R.id.btn_notifications_clear_notification)).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The null check lets clear be pressed with nothing showing, without calling
				// dismiss on null.
				if (currentNotification != null) {
					currentNotification.dismiss();
					currentNotification = null;
				}				
			}});
		return v;
	}
}
