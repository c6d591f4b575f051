package com.lorberia.sdk.contacts;

/**
 * Progress of a ContactManager job, called on the job's worker thread.
 */
public interface IContactProgressHandler {

	/**
	 * phase 1 = reading (the phone's contacts, or writing the VCF), phase 2 = restoring into the
	 * phone; count of total items done in that phase.
	 */
	void reportContactProgress(int phase, int count, int total);

	/** False once the job should stop (its task was cancelled). */
	boolean shouldContinue();
}
