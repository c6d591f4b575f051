/*
 * Runs ContactManager.fetchContacts on a worker thread while acting as its progress listener. The
 * manager's reports become publishProgress calls, and its continue checks follow the task's cancel
 * flag. A non-negative count means success.
 */
package com.lorberia.sdk.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lorberia.sdk.contacts.ContactManager;
import com.lorberia.sdk.contacts.IContactProgressHandler;

/**
 * Reads the phone's contacts into the given ContactManager on a worker thread and reports the
 * outcome through the handler.
 */
public final class ContactFetchTask 
	extends AsyncTask<ContactManager, Integer, Integer> 
	implements IContactProgressHandler {

	private IContactFetchTaskHandler _handler 	= null;
	private Context _context 					= null;

	public ContactFetchTask(IContactFetchTaskHandler handler, Context context) {
		if(handler == null)
			throw new IllegalArgumentException("handler");
		if(context == null)
			throw new IllegalArgumentException("context");

		_handler = handler;
		_context = context;
	}

	@Override
	protected Integer doInBackground(ContactManager... params) {
		// Only the first manager is used, and an empty argument list throws.
		return params[0].fetchContacts(_context, this);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// values holds exactly the count and total passed by reportContactProgress, in that order.
		_handler.contactFetchProgress(values[0], values[1]);
	}

	@Override
	protected void onPostExecute(Integer result) {
		// Zero contacts still counts as success; only a negative result is a failure.
		if(result >= 0) {
			_handler.contactFetchSuccessful(result);
		}
		else {
			_handler.contactFetchFailed();
		}
	}

	@Override
	public void reportContactProgress(int phase, int count, int total) {
		// The phase is dropped, so the handler only sees count and total.
		publishProgress(count, total);
	}

	@Override
	public boolean shouldContinue() {
		// Cancelling the task makes the manager's next check return false, so it can stop early.
		return !isCancelled();
	}
}
