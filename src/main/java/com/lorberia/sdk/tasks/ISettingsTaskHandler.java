/*
 * Callbacks that receive a settings manager when a settings task succeeds, or a failure notice.
 */
package com.lorberia.sdk.tasks;

import com.lorberia.sdk.ISettingsManager;

public interface ISettingsTaskHandler {
	void settingsSuccessful(ISettingsManager settingsMgr);
	void settingsFailed();
}
