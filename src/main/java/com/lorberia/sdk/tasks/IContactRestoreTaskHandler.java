/*
 * Callbacks for a contact restore: two-phase progress, then the counts of contacts restored and
 * skipped, or a bare failure notice.
 */
package com.lorberia.sdk.tasks;

/**
 * Outcome of a ContactRestoreTask. Progress comes from the worker thread, the result on the main
 * thread.
 */
public interface IContactRestoreTaskHandler {

	/** phase 1 = reading the phone's contacts, phase 2 = restoring the VCF's contacts. */
	void contactRestoreProgress(int phase, int completed, int total);

	/** total contacts in the VCF, restored into the phone, skipped as already there. */
	void contactRestoreSuccessful(int total, int restored, int skipped);

	void contactRestoreFailed();
}
