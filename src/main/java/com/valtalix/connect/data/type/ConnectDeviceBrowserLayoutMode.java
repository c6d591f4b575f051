/*
 * Names the two device browser layouts, grid or list, plus a three-column grid count.
 */
package com.valtalix.connect.data.type;

public enum ConnectDeviceBrowserLayoutMode {
	GRID,
	LIST;
	
	public static final int GRID_COLUMNS=3;
}
