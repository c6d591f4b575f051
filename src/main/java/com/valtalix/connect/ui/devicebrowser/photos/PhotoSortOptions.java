/*
 * Lists the photo sort choices, each with a left title naming the sort and a right title giving
 * its direction. Options with one argument get an empty right title.
 */
package com.valtalix.connect.ui.devicebrowser.photos;

public enum PhotoSortOptions {	
	ALBUMS("Albums"),
	OPENED("Recently Opened"),
	TITLE_ASC("Title", "A to Z"),
	TITLE_DES("Title", "Z to A"),
	ADDED_ASC("Date Added","First to Last"),
	ADDED_DES("Date Added","Last to First"),
	SIZE_ASC("File Size", "Small to Large"),
	SIZE_DES("File Size", "Large to Small"),
	TYPE("File Type");
	
	
	private String leftTitle;
	private String rightTitle;
	
	private PhotoSortOptions(String left) {
		this(left, "");
	}
	
	private PhotoSortOptions(String left, String right) {
		// Null titles become empty strings, so both getters never return null.
		this.leftTitle = left == null ? "" : left;
		this.rightTitle = right == null ? "" : right;
	}
	
	public String getLeftTitle(){
		return leftTitle;
	}
	
	public String getRightTitle(){
		return rightTitle;
	}
}
