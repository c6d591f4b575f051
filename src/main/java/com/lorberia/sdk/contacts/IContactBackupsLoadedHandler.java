/*
 * Implemented by the Context passed to ContactManager; it is called even after a failed listing.
 */
package com.lorberia.sdk.contacts;

/**
 * Told by a ContactManager once it has listed the backups on the drive. Called on the main thread.
 */
public interface IContactBackupsLoadedHandler {

	void contactBackupsLoaded();
}
