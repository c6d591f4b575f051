/*
 * Callbacks for a contact backup: a running count against the total while contacts are written,
 * then the VCF file on success, or failure.
 */
package com.lorberia.sdk.tasks;

import java.io.File;

/**
 * Outcome of a ContactBackupTask. Progress comes from the worker thread, the result on the main
 * thread.
 */
public interface IContactBackupTaskHandler {

	void contactBackupProgress(int count, int total);

	/** vcfFile is the local VCF holding the total contacts written. */
	void contactBackupSuccessful(int total, File vcfFile);

	void contactBackupFailed();
}
