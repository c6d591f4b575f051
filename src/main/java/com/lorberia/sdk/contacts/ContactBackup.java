/*
 * Wraps a drive FileEntry that must not be null and formats its modification time for display.
 */
package com.lorberia.sdk.contacts;

import com.lorberia.sdk.data.FileEntry;

import java.text.DateFormat;

/**
 * One VCF backup in the contacts folder on the drive.
 */
public class ContactBackup {

	private final FileEntry _fileEntry;

	public ContactBackup(FileEntry fileEntry) {
		if(fileEntry == null)
			throw new IllegalArgumentException("fileEntry");

		_fileEntry = fileEntry;
	}

	public FileEntry getFileEntry() {
		return _fileEntry;
	}

	/**
	 * When the backup reached the drive, as a short date and time.
	 */
	public String getShortDate() {
		// A new formatter is made on each call in the default locale, so the text follows the
		// phone's current locale.
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(_fileEntry.getLastModifiedDate());
	}
}
