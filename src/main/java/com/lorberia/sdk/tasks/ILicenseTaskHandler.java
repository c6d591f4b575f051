/*
 * Callbacks delivering the combined licence text, or a failure with no detail.
 */
package com.lorberia.sdk.tasks;

/**
 * Outcome of a LicenseTask; called on the main thread.
 */
public interface ILicenseTaskHandler {

	/**
	 * license is the drive's licence text followed by the app's.
	 */
	void licenseSuccess(String license);

	void licenseFailed();
}
