/*
 * Lists the phone's downloaded files in one directory as FileEntry items and keeps a set of files
 * marked as new. addNewLocalFile adds a mark, the count and checks read the marks, and
 * clearNewLocalFiles drops them. Count changes go to the registered handlers.
 */
package com.lorberia.sdk;

import com.lorberia.sdk.data.FileEntry;

import java.io.File;
import java.util.ArrayList;

/**
 * The phone's own files (My Downloads) and the files added to them since the user last looked.
 */
public interface ILocalFileManager {
	ArrayList<FileEntry> getLocalFiles(FileEntry dir);
	void addNewLocalFile(File file);
	boolean isNewLocalFile(FileEntry file);
	boolean hasNewLocalFiles();
	int numberOfNewLocalFiles();
	void clearNewLocalFiles();
	void addChangedHandler(ILocalFileChangedHandler handler);
	void removeChangedHandler(ILocalFileChangedHandler handler);
}
