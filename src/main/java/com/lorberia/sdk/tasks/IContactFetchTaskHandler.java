/*
 * Callbacks for a contact fetch: progress against the total, then the count fetched or failure.
 */
package com.lorberia.sdk.tasks;

/**
 * Outcome of a ContactFetchTask, called on the main thread.
 */
public interface IContactFetchTaskHandler {

	void contactFetchProgress(int current, int total);

	void contactFetchSuccessful(int totalContacts);

	void contactFetchFailed();
}
