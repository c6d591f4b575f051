/*
 * Exports the given contacts to a VCF file on a background thread and reports the outcome to a
 * handler. doInBackground passes the contacts to the first ContactManager, with this task as the
 * progress handler. The task relays progress to the handler and reports when it has been
 * cancelled. The file and written count are kept in fields that onPostExecute later passes to the
 * handler. If fewer contacts are written than were requested, the backup fails and its file is
 * deleted.
 */
package com.lorberia.sdk.tasks;

import android.content.Context;
import android.os.AsyncTask;
import com.lorberia.sdk.impl.Log;
import android.util.LongSparseArray;

import com.lorberia.sdk.contacts.Contact;
import com.lorberia.sdk.contacts.ContactManager;
import com.lorberia.sdk.contacts.IContactProgressHandler;

import java.io.File;

public final class ContactBackupTask 
	extends AsyncTask<ContactManager, Void, Boolean> 
	implements IContactProgressHandler {
	
	private IContactBackupTaskHandler _handler 	= null;
	private Context _context 					= null;
	private LongSparseArray<Contact> _contacts 	= null;
	private File _vcfFile 						= null;
	private int _backupTotal 					= 0;
	
	public ContactBackupTask(IContactBackupTaskHandler handler, Context context, LongSparseArray<Contact> backupContacts) {
		if(handler == null)
			throw new IllegalArgumentException("handler");
		if(context == null)
			throw new IllegalArgumentException("context");
		if(backupContacts == null)
			throw new IllegalArgumentException("contacts");
		
		_handler = handler;
		_context = context;
		_contacts = backupContacts;
		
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
	
	
	/**
	 * Report Success
	 */
	private synchronized void fireSuccess() {	
		// A cancelled task tells the handler neither success nor failure.
		if(_handler == null || isCancelled()) return;
		
		_handler.contactBackupSuccessful(_backupTotal, _vcfFile);		
	}
	
	
	/**
	 * Report Fail
	 */
	private synchronized void fireFail() {		
		if(_handler == null || isCancelled()) return;
		
		_handler.contactBackupFailed();
	}


	@Override
	protected Boolean doInBackground(ContactManager... params) {	
		// Only the first manager passed to execute is used, and at least one is required.
		ContactManager mgr = params[0];
		String vcfFile = mgr.writeContactsToVCF(_context, _contacts, this);
		// The written count is read even when no file was produced.
		_backupTotal = mgr.getLastBackupTotal();
		if(vcfFile == null) {
			return false;
		}
		
		_vcfFile = new File(vcfFile);
		
		if(isCancelled()) {
			// After a cancel, the file that was just written is removed so that no partial backup
			// remains.
			_vcfFile.delete();
			return false;
		}
		
		Log.e("WearableSDK", "CONTACTS: " + _backupTotal + " vs " + _contacts.size() + " expected");
		
		// An incomplete backup is discarded
		if(_backupTotal < _contacts.size()) {
			_vcfFile.delete();
			return false;
		}
					
		return true;
	}


	@Override
	public void reportContactProgress(int phase, int count, int total) {
		if(_handler != null) {
			// The phase is dropped, so the handler receives only the count and the total.
			_handler.contactBackupProgress(count, total);
		}
	}


	@Override
	public boolean shouldContinue() {
		// Returns false once the task is cancelled, so the manager can stop early.
		return !isCancelled();
	}
}
