/*
 * Imports contacts from a VCF file on a background thread and reports the outcome to a handler.
 * doInBackground hands the file to the first ContactManager, with this task as the progress
 * handler. On success it copies the manager's total, restored and skipped counts into fields.
 * onPostExecute then passes those counts to the handler on the UI thread. Unlike the backup task,
 * progress here includes the phase, and the report methods do not check for cancellation.
 */
package com.lorberia.sdk.tasks;

import android.content.Context;
import android.os.AsyncTask;
import com.lorberia.sdk.impl.Log;

import com.lorberia.sdk.contacts.ContactManager;
import com.lorberia.sdk.contacts.IContactProgressHandler;

import java.io.File;

public final class ContactRestoreTask 
	extends AsyncTask<ContactManager, Void, Boolean> 
	implements IContactProgressHandler {

	private IContactRestoreTaskHandler _handler 	= null;
	private File _vcfFile 							= null;
	private Context _context 						= null;
	private int _totalItems							= 0;	
	private int _skippedItems						= 0;
	private int _restoredItems						= 0;
	
	public ContactRestoreTask(IContactRestoreTaskHandler handler, Context context, File vcfFile) {
		
		if(handler == null)
			throw new IllegalArgumentException("handler");
		if(context == null)
			throw new IllegalArgumentException("context");
		if(vcfFile == null)
			throw new IllegalArgumentException("vcfFile");
		
		_vcfFile = vcfFile;
		_handler = handler;		
		_context = context;		
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		if(result) {
			fireSuccess();
		}
		else {
			fireFail();
		}
	}
	
	private synchronized void fireSuccess() {		
		if(_handler != null) {
			_handler.contactRestoreSuccessful(_totalItems, _restoredItems, _skippedItems);
		}
	}
	
	private synchronized void fireFail() {
		if(_handler != null) {
			_handler.contactRestoreFailed();
		}
	}
	
	@Override
	protected Boolean doInBackground(ContactManager... params) {
		
		// Only the first manager passed to execute is used, and at least one is required.
		ContactManager mgr = params[0];
		
		
		boolean result = mgr.doContactRestore(_context, _vcfFile, this);		
		
		Log.e("WearableSDK", "Contact Restore Result: " + result);
		// The counts are read only after a successful restore, so after a failure they stay at
		// zero.
		if(result) {
			_totalItems 	= mgr.getRestoredTotal();
			_restoredItems 	= mgr.getRestoredRestored();
			_skippedItems 	= mgr.getRestoredSkipped();
			
			
			Log.e("WearableSDK", "Contact Restore Total: " + _totalItems);
			Log.e("WearableSDK", "Contact Restore Restored: " + _restoredItems);
			Log.e("WearableSDK", "Contact Restore Skipped: " + _skippedItems);
		}		
		
		return result;
	}

	@Override
	public void reportContactProgress(int phase, int completed, int total) {		
		if(_handler != null) {
			// The phase is forwarded unchanged along with the completed and total counts.
			_handler.contactRestoreProgress(phase, completed, total);
		}		
	}

	@Override
	public boolean shouldContinue() {
		// Returns false once the task is cancelled, so the restore can stop early.
		return !isCancelled();
	}
}
