/*
 * Lets the user pick one contact backup from a list, downloads its VCF file into the app cache,
 * then restores the contacts from that file with a background restore task, showing one progress
 * dialog across both stages. The restore button calls restoreSelectedContacts, which starts a
 * DownloadTask. Its downloadSuccess callback counts the vCard entries and starts a
 * ContactRestoreTask, whose callbacks report progress and end with a completion, cancel or error
 * alert. Each task callback moves to the UI thread with runOnUiThread before it reads or changes
 * the shared selection, cancel flag, file, count, task and dialog fields. The list adapter reads
 * mSelectedBackup to draw check marks and calls updateRestoreButton whenever its data is
 * refreshed.
 */
package com.valtalix.connect.ui.settings.contacts;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.localytics.android.Localytics;
import com.valtalix.connect.AbstractConnectActivity;
import com.valtalix.connect.R;
import com.valtalix.connect.localytics.LocalyticsConstants;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.widget.ConnectAlertDialogFragment;
import com.valtalix.connect.ui.widget.ConnectAlertDialogTypes;
import com.valtalix.connect.ui.widget.ConnectProgressDialogFragment;
import com.lorberia.sdk.contacts.ContactBackup;
import com.lorberia.sdk.contacts.ContactManager;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.tasks.ContactRestoreTask;
import com.lorberia.sdk.tasks.DownloadTask;
import com.lorberia.sdk.tasks.IContactRestoreTaskHandler;
import com.lorberia.sdk.tasks.IDownloadTaskHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements both task handler interfaces, so the download and restore tasks report back to this
 * activity, and every callback is forwarded to the UI thread.
 */
public class ConnectContactRestoreActivity extends AbstractConnectActivity implements IDownloadTaskHandler, IContactRestoreTaskHandler {

	/**
	 * Intent extra key for the parcelable ContactManager; onCreate reads it without a null check,
	 * so the launching intent must carry it.
	 */
	public static final String CONTACT_MANAGER_DATA = "CONTACT_MANAGER_DATA";
	/**
	 * Placeholder in the completion strings, replaced with the restored or skipped count.
	 */
	private static final String NUMBER_OF_CONTACTS_FORMAT = "{count}";
	/**
	 * Placeholder in the list row string, replaced with the backup's short date.
	 */
	public static final String BACKUP_ITEM_FORMAT = "{backup-date}";
	/**
	 * Placeholder in the low-space string, replaced with the formatted size of the backup file.
	 */
	private static final String DEVICE_FREE_FORMAT = "{device-free}";
	
	private LinearLayout mBackupsContainer = null;
	private ListView mBackupListView = null;
	private Button mRestoreButton = null;
	private BackupListAdapter mBackupAdapter = null;
	private ContactManager mContacts = null;
	/**
	 * The single chosen backup, compared by reference; null keeps the restore button disabled.
	 */
	private ContactBackup mSelectedBackup = null;
	/**
	 * Set when the user cancels the progress dialog and reset at the start of each restore; the
	 * callbacks read it to show the cancel alert instead of the error alert.
	 */
	private boolean mCanceled = false;
	/**
	 * Local path of the downloaded backup, set in restoreSelectedContacts and read once the
	 * download succeeds.
	 */
	private File mVcfFile = null;
	/**
	 * Count of BEGIN:VCARD lines in mVcfFile, used as the divisor for phase 2 progress; zero makes
	 * progress stay at 0.
	 */
	private int mContactsToRestore = 0;
	
	private ContactRestoreTask mRestoreTask = null;
	private DownloadTask mDownloadTask = null;
	private ConnectProgressDialogFragment mProgressDialog = null;
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.wfd_contact_restore_activity);
		
		// The same ContactManager supplies the backup list here and is later handed to the restore
		// task.
		mContacts = (ContactManager)getIntent().getExtras().getParcelable(CONTACT_MANAGER_DATA);
		
		mBackupsContainer = (LinearLayout)this.findViewById(R.id.restore_listViewContainer);
		
		mBackupListView = (ListView)this.findViewById(R.id.restore_listView);
		mBackupAdapter = new BackupListAdapter(this, getLayoutInflater());
		mBackupListView.setAdapter(mBackupAdapter);
		
		mBackupAdapter.setBackupData(mContacts.getContactBackups());
		
		mBackupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ContactBackup backup = mBackupAdapter.getItem(position);
				if( backup != null ) {
					// Tapping the selected row again clears the selection, and tapping another row
					// replaces it; notifyDataSetChanged then redraws the check icons and, through
					// the adapter override, the button state.
					if( mSelectedBackup == backup ) {
						mSelectedBackup = null;
					}
					else {
						mSelectedBackup = backup;
					}
					mBackupAdapter.notifyDataSetChanged();
				}
			}
			
		});
		
		mRestoreButton = (Button)this.findViewById(R.id.restore_button);
		if( mRestoreButton != null ) {
			mRestoreButton.setTypeface(ConnectUIFactory.getBoldTypeface());
			mRestoreButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					restoreSelectedContacts();				
				}
				
			});
		}
		// Needed here because the setBackupData call above ran before mRestoreButton was assigned,
		// so its button update did nothing.
		updateRestoreButton();
		
		ViewGroup actionBarLayout = (ViewGroup)getLayoutInflater().inflate(R.layout.wfd_actionbar_left_right_title_custom_view, null);
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionBarLayout);
		actionBar.setBackgroundDrawable(new ColorDrawable( getResources().getColor(R.color.wfd_actionbar_background) ));
		
		// setElevation exists only from API 21; zero elevation removes the action bar shadow.
		if (Build.VERSION.SDK_INT >= 21) {
		    actionBar.setElevation(0);
		} 		
		
		Button backButton = (Button)actionBarLayout.findViewById(R.id.btn_action_bar_back);
		backButton.setTypeface( ConnectUIFactory.getRegularTypeface() );
		backButton.setText(R.string.settings_device_contacts_restore_title);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The action bar back button and the system back key both finish with the same
				// slide animation.
				finish();
				overridePendingTransition(R.anim.right_slide_in_left, R.anim.right_slide_out_left);
			}
			
		});
		backButton.setBackground(new ColorDrawable(this.getResources().getColor( android.R.color.transparent)));
		
		TextView rightText = (TextView)actionBarLayout.findViewById(R.id.txt_action_bar_right_title);
		rightText.setTypeface(ConnectUIFactory.getRegularTypeface() );
		rightText.setText(R.string.emptyContentDescription);
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.right_slide_in_left, R.anim.right_slide_out_left);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Session, screen tag and upload happen only while the data-sharing flag is on.
		if (LocalyticsConstants.isDataSharingOn) {
			Localytics.openSession();
			Localytics.tagScreen("Contacts - Restore");
			Localytics.upload();
	
		}
	}
	
	/**
	 * Enabled and coloured only while a backup is selected; a null button, as during the first
	 * adapter refresh in onCreate, is skipped.
	 */
	public void updateRestoreButton() {
		if( mRestoreButton != null )
		{
			if( mSelectedBackup != null )
			{
				mRestoreButton.setEnabled(true);
				mRestoreButton.setBackgroundColor(getResources().getColor(R.color.wfd_ok_button_background));
			}
			else {
				mRestoreButton.setEnabled(false);
				mRestoreButton.setBackgroundColor(getResources().getColor(R.color.wfd_ok_button_background_disabled));
			}
			
		}
	}
	
	/**
	 * Removes any progress dialog already shown under the same tag in the same transaction, then
	 * shows a new one starting at 0.
	 */
	private void showProgressDialog() {
		FragmentManager fm = this.getFragmentManager();
        FragmentTransaction xact = fm.beginTransaction();
        Fragment oldFrag = fm.findFragmentByTag(ConnectProgressDialogFragment.FRAG_TAG);

        if( oldFrag != null ) {
            xact.remove(oldFrag);
            xact.addToBackStack(null);
        }

        mProgressDialog = ConnectProgressDialogFragment.newInstance(getResources().getString(R.string.settings_device_contacts_restore_download), new ConnectProgressDialogFragment.ConnectProgressDialogFragmentCallback() {
			@Override
			public void onAlertCanceled() {
				// Cleared first so that later progress callbacks, which check for null, stop
				// updating a dismissed dialog.
				mProgressDialog = null;
				// Cancelling the dialog sets the flag and cancels the restore task and any
				// download in flight.
				mCanceled = true;
				if( mRestoreTask != null ) {
					mRestoreTask.cancel(true);
				}
				if( mDownloadTask != null ) {
					mDownloadTask.cancel(true);
				}
			}
        });
        mProgressDialog.setProgress(0);
        mProgressDialog.show(xact, ConnectProgressDialogFragment.FRAG_TAG);
	}
	
	/**
	 * Dismisses and forgets the progress dialog but leaves mCanceled as it is, so the callbacks
	 * can still pick the cancel alert after calling this.
	 */
	private void hideProgressDialog() {
		if( mProgressDialog != null ) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		mRestoreTask = null;
		mRestoreTask = null;
	}
	
	/**
	 * Expects mSelectedBackup to be non-null, which holds because the button is enabled only while
	 * a backup is selected.
	 */
	private void restoreSelectedContacts() {
		mCanceled = false;
		
		showProgressDialog();
		
		File outputDir = this.getCacheDir();
		String path = outputDir.getAbsolutePath();
		// A trailing slash is added only if missing, then the display name and extension are
		// appended with no separator between them, so the extension string is used exactly as
		// returned.
		if( !path.endsWith("/") )
		{
			path = path + "/";
		}
		path = path + mSelectedBackup.getFileEntry().getDisplayName();
		path = path + mSelectedBackup.getFileEntry().getExtension();
		
		mVcfFile = new File(path);
		// The download gets the local target path, the entry's full URL, its remote path, its
		// last-modified time in milliseconds and its expected length.
		mDownloadTask = new DownloadTask(this, path, mSelectedBackup.getFileEntry().getFullUrl(false, true), mSelectedBackup.getFileEntry().getPath(), mSelectedBackup.getFileEntry().getLastModifiedDate().getTime(), mSelectedBackup.getFileEntry().getContentLength());
		// Free space is checked before anything runs; on failure the dialog closes, an alert shows
		// the backup size and no download starts.
		if( !mDownloadTask.hasEnoughSpace() ) {
			hideProgressDialog();
			
			complainAboutFreeSpace(mSelectedBackup.getFileEntry().getContentLength());
		
			mDownloadTask = null;
		}
		else {
			// The task runs against the current device taken from mWearableSdk, a field from the
			// base activity.
			Device device = mWearableSdk.getCurrentDevice();
			mDownloadTask.execute(device);
			
			if( mProgressDialog != null ) {
				mProgressDialog.setProgress(0);
			}
		}
	}

	@Override
	public void downloadSuccess(String localPath) {
		runOnUiThread( new Runnable() {

			@Override
			public void run() {
				mDownloadTask = null;
				
				if( mCanceled ) {
					hideProgressDialog();
					complainAboutContactCancel();
				}
				else {
					// The count has to exist before the restore task starts, because phase 2
					// progress divides by it.
					determineNumberOfContactsInVCF();
					
					// The restore task is given the downloaded file and is executed with the
					// ContactManager taken from the intent.
					mRestoreTask = new ContactRestoreTask(ConnectContactRestoreActivity.this, ConnectContactRestoreActivity.this, mVcfFile);
					mRestoreTask.execute(mContacts);
					
					if( mProgressDialog != null ) {
						mProgressDialog.setProgressMessage(getResources().getString(R.string.settings_device_contacts_restore_progress));
						mProgressDialog.setProgress(0);
					}
				}
			}
			
		});
	}
	
	/**
	 * Counts only lines exactly equal to BEGIN:VCARD, so a file holding three vCards gives 3; on a
	 * read error the count stays at whatever was reached before the error.
	 */
	private void determineNumberOfContactsInVCF() {
		mContactsToRestore = 0;
		
		try {
			BufferedReader br = new BufferedReader(new FileReader(mVcfFile));
			String line;

			while ((line = br.readLine()) != null) {
				if( line.equals("BEGIN:VCARD") ) {
					mContactsToRestore++;
				}
			}
			br.close();
		}
		catch(IOException e) {
			
		}
	}

	@Override
	public void downloadFailed(String localPath) {
		runOnUiThread( new Runnable() {

			@Override
			public void run() {
				mDownloadTask = null;
				
				hideProgressDialog();
				
				if( mCanceled ) {
					complainAboutContactCancel();
				}
				else {
					complainAboutContactRestoreError();
				}
			}
			
		});
	}

	@Override
	public void downloadUpdate(long bytes) {
		runOnUiThread( new Runnable() {

			@Override
			public void run() {
				if( mProgressDialog != null ) {
					// Bytes received over the backup's expected length as a percentage, for
					// example 512 of 2048 bytes gives 25.
					int progress = (int)((double)bytes/mSelectedBackup.getFileEntry().getContentLength() * 100);
					mProgressDialog.setProgress(progress);
				}
			}
			
		});
	}
	
	@Override
	public void contactRestoreProgress( final int phase, final int completed, final int total) {
		runOnUiThread( new Runnable() {

			@Override
			public void run() {
				if( mProgressDialog != null ) {
					// Without a total or a contact count from the VCF, no progress can be computed.
					if( ( total != 0 ) && ( mContactsToRestore != 0 ) )
					{
						// Phase 2 uses the vCard count instead of total, so 30 completed of 120
						// counted contacts gives 25; other phases give completed over total, so 10
						// of 40 also gives 25.
						if( phase == 2 ) {
							// Phase 2 is measured against the number of contacts counted in the VCF.
							int progress = (int)((double)(completed)/mContactsToRestore * 100);
							mProgressDialog.setProgress(progress);
						}
						else {
							int progress = (int)((double)(completed)/total * 100);
							mProgressDialog.setProgress(progress);
						}
					}
					else {
						mProgressDialog.setProgress(0);
					}
				}
			}
			
		});
	}

	@Override
	public void contactRestoreSuccessful(int total, final int restored, final int skipped) {
		runOnUiThread( new Runnable() {

			@Override
			public void run() {
				hideProgressDialog();
				
				complainRestoreComplete(restored, skipped);
			}
			
		});
	}

	@Override
	public void contactRestoreFailed() {
		runOnUiThread( new Runnable() {

			@Override
			public void run() {
				hideProgressDialog();
				
				if( mCanceled ) {
					complainAboutContactCancel();
				}
				else {
					complainAboutContactRestoreError();
				}
			}
			
		});
	}
	
	/**
	 * Uses the singular text when exactly one contact was restored and otherwise the plural text
	 * with the count; a skipped line follows a CRLF only when skipped is above 0. For example, 5
	 * restored and 2 skipped gives the plural text with 5, then the plural skipped text with 2.
	 */
	private void complainRestoreComplete(int completed, int skipped) {
		FragmentManager fm = this.getFragmentManager();
        FragmentTransaction xact = fm.beginTransaction();
        Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);

        if( oldFrag != null ) {
            xact.remove(oldFrag);
            xact.addToBackStack(null);
        }

        String message = null;
        if( completed == 1 ) {
        	message = getResources().getString(R.string.settings_device_contacts_restore_complete_single);
        }
        else {
        	message = getResources().getString(R.string.settings_device_contacts_restore_complete_plural);
        	message = message.replace(NUMBER_OF_CONTACTS_FORMAT, ""+completed);
        }
        
        if( skipped > 0 ) {
        	if( skipped == 1 ) {
        		message = message + "\r\n";
        		message = message + getResources().getString(R.string.settings_device_contacts_restore_complete_skipped_single);
        	}
        	else {
        		message = message + "\r\n";
        		message = message + getResources().getString(R.string.settings_device_contacts_restore_complete_skipped_plural);
            	// The replace runs over the whole message, but the restored count was already
            	// filled in, so only the skipped placeholder is left to replace.
            	message = message.replace(NUMBER_OF_CONTACTS_FORMAT, ""+skipped);
        	}
        }
        
        ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertComplete, message, new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback() {
			@Override
			public void onAlertDismissed() {
				// Dismissing the summary leaves the activity through onBackPressed, with the same
				// exit animation.
				runOnUiThread(new Runnable() {
		               
	                @Override
	                public void run() {
	                	ConnectContactRestoreActivity.this.onBackPressed();
	                }
	            });
				
			}
        });
        
        alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
        // Commits the dialog transaction at once, so a later lookup by FRAG_TAG finds this alert
        // and removes it.
        fm.executePendingTransactions();
        if (LocalyticsConstants.isDataSharingOn) {
        	tagLocalyticsContactsRestoreEvent(completed);
        }
	}
     
    /**
     * Reports a bucket from getNoOfContactsBucket rather than the exact number of restored
     * contacts.
     */
    private void tagLocalyticsContactsRestoreEvent(int completed) {
		    Map <String,String> values = new HashMap<String,String>();
		    String contactsBucket = LocalyticsConstants.getNoOfContactsBucket(completed);
		    values.put("# of Contacts Restored", contactsBucket);
		    Localytics.tagEvent("Contact Restore",values);
	    
		}
	
	
	/**
	 * Like the summary alert, dismissing this warning closes the activity.
	 */
	private void complainAboutContactCancel() {
		FragmentManager fm = this.getFragmentManager();
        FragmentTransaction xact = fm.beginTransaction();
        Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);

        if( oldFrag != null ) {
            xact.remove(oldFrag);
            xact.addToBackStack(null);
        }
        
        String message = getResources().getString(R.string.settings_device_contacts_restore_cancel);
        ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertWarn, message, new ConnectAlertDialogFragment.ConnectAlertDialogFragmentCallback() {
			@Override
			public void onAlertDismissed() {
				runOnUiThread(new Runnable() {
		               
	                @Override
	                public void run() {
	                	ConnectContactRestoreActivity.this.onBackPressed();
	                }
	            });
			}
        });
        
        alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
        fm.executePendingTransactions();
	}
	
	/**
	 * This alert has no dismiss callback, so the activity stays open and another backup can be
	 * chosen.
	 */
	private void complainAboutContactRestoreError() {
		FragmentManager fm = this.getFragmentManager();
        FragmentTransaction xact = fm.beginTransaction();
        Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);

        if( oldFrag != null ) {
            xact.remove(oldFrag);
            xact.addToBackStack(null);
        }
        
        String message = getResources().getString(R.string.settings_device_contacts_restore_error);
        ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertWarn, message);

        alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
        fm.executePendingTransactions();
	}
	
	/**
	 * The size shown is the backup file's content length, formatted by formatSize.
	 */
	private void complainAboutFreeSpace(long contentLength) {
		FragmentManager fm = this.getFragmentManager();
        FragmentTransaction xact = fm.beginTransaction();
        Fragment oldFrag = fm.findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG);

        if( oldFrag != null ) {
            xact.remove(oldFrag);
            xact.addToBackStack(null);
        }
        
        String message = getResources().getString(R.string.settings_device_contacts_restore_space);
        message = message.replace(DEVICE_FREE_FORMAT, WearableSDK.formatSize(contentLength));
        
        ConnectAlertDialogFragment alert = ConnectAlertDialogFragment.newInstance(ConnectAlertDialogTypes.AlertWarn, message);

        alert.show(xact, ConnectAlertDialogFragment.FRAG_TAG);
        fm.executePendingTransactions();
	}

	/**
	 * Stored as the row view's tag so that a recycled row reuses its child views instead of
	 * finding them again.
	 */
	private static class ContactViewHolder {
		public LinearLayout mLayout = null;
		public TextView mBackupName = null;
		public ImageView mCheckIcon = null;
	}
	
	/**
	 * Adapter over the backup list; CONTACT_LIST_LOCK guards swapping and reading mBackups.
	 */
	private class BackupListAdapter extends BaseAdapter {
		private final Object CONTACT_LIST_LOCK = new Object();
		private LayoutInflater inflater = null;
		private ConnectContactRestoreActivity mParent = null;
		private ArrayList<ContactBackup> mBackups = null;

		public BackupListAdapter(ConnectContactRestoreActivity parent, LayoutInflater inflater) {
            this.inflater = inflater;
            this.mParent = parent;
        }
		
		public void setBackupData(ArrayList<ContactBackup> backups) {
			synchronized(CONTACT_LIST_LOCK) {
				mBackups = backups;
			}
			notifyDataSetChanged();
		}
		
		/**
		 * Every refresh also updates the restore button, so the button state follows the
		 * selection.
		 */
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			mParent.updateRestoreButton();
		}

		@Override
		public int getCount() {
			synchronized(CONTACT_LIST_LOCK) {
				return (mBackups == null) ? 0 : mBackups.size();
			}
		}

		@Override
		public ContactBackup getItem(int index) {
			synchronized(CONTACT_LIST_LOCK) {
				// Returns null when there is no list or the index is out of range, and onItemClick
				// and getView both check for that; calling getCount here takes the same lock
				// again, which Java monitors allow.
				return ( ( mBackups != null ) && ( index >= 0 ) && ( index < getCount() ) ) ? mBackups.get(index) : null;
			}
		}

		@Override
		public long getItemId(int position) {
			// Every row gets id 0, so rows are identified only by position.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ContactBackup backup = getItem(position);

	        if (backup != null) {

	        	ContactViewHolder holder;
	            if (convertView == null) {
	                holder = new ContactViewHolder();
	                convertView = inflater.inflate(R.layout.wfd_contact_restore_list_item, parent, false);
	                holder.mLayout = (LinearLayout)convertView.findViewById(R.id.contact_list_itemContainer);
	                holder.mBackupName = (TextView)convertView.findViewById(R.id.contact_listItem_name);
	            	holder.mBackupName.setTypeface( ConnectUIFactory.getRegularTypeface() ); 
	                holder.mCheckIcon = (ImageView)convertView.findViewById(R.id.contact_check_icon);

	                convertView.setTag(holder);
	            } else {
	                holder = (ContactViewHolder)convertView.getTag();
	            }

	            String message = mParent.getResources().getString(R.string.settings_device_contacts_restore_item);
	            message = message.replace(BACKUP_ITEM_FORMAT, backup.getShortDate());
	            
                holder.mBackupName.setText(message);
                // The check icon shows only on the row whose backup is the same object as
                // mSelectedBackup; INVISIBLE keeps its space, so row text does not shift when the
                // selection changes.
                holder.mCheckIcon.setVisibility( ( backup == mParent.mSelectedBackup ) ? View.VISIBLE : View.INVISIBLE );
	        }
	        return convertView;		
		}
		
	}
}
