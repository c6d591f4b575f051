/*
 * Receives the item list requested through getCurrentItemStatus, which has no return value.
 */
package com.lorberia.sdk;

import java.util.List;

public interface IAutoBackupItemStatusHandler {
	void autoBackupItemStatusComplete(List<IAutoBackupItemStatus> itemList);
}
