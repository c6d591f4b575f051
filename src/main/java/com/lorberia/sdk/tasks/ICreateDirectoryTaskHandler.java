package com.lorberia.sdk.tasks;

/**
 * Outcome of a CreateDirectoryTask, on the main thread.
 */
public interface ICreateDirectoryTaskHandler {

	/** path is the folder that was created. */
	void createDirectorySuccessful(String path);

	/** Also called when the folder already exists (cardError false). */
	void createDirectoryFailed(boolean cardError, String path);
}
