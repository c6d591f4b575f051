/*
 * Registered through ILocalFileManager.addChangedHandler; receives the updated count of new local
 * files.
 */
package com.lorberia.sdk;

public interface ILocalFileChangedHandler {
	void numberOfNewLocalFilesChanged(int newFileCount);
}
