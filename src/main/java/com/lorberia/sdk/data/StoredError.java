/*
 * Parses a JSON error object into fixed text fields and tracks whether the error is still
 * unacknowledged. The fields are set once in the constructor. Only the new flag and the
 * acknowledge action change after that. applyError clears the flag under the object's lock and
 * then runs the action outside it. Because the flag never turns back on, the action runs at most
 * once per instance.
 */
package com.lorberia.sdk.data;

import org.json.JSONObject;

/**
 * The last firmware error recorded by the drive, from the "lastError" object of the settings
 * snapshot.
 */
public class StoredError {

	/**
	 * Stays false for a null or empty object; all other fields then keep these defaults.
	 */
	private boolean _hasError 			= false;
	private boolean _new 				= false;
	private String _description 		= "";
	private String _file 				= "";
	private String _address 			= "";
	private String _programCounter 		= "";
	private String _date 				= "";
	private int _line 					= 0;
	private String _version 			= "";
	private Runnable _acknowledgeAction = null;

	/**
	 * Reads "description", "file", "address", "pc", "date", "line", "version" and "new". A null
	 * or empty object means no error; missing text fields read as empty strings.
	 */
	public StoredError(JSONObject json) {
		// For an empty object, hasError() is false, both string methods return "", and getters
		// return the defaults above.
		if(json == null || json.length() == 0)
			return;

		_hasError = true;
		// A missing "new" reads as false, so such an error counts as already acknowledged.
		_new = json.optBoolean("new", false);
		_description = optString(json, "description");
		_file = optString(json, "file");
		_address = optString(json, "address");
		_programCounter = optString(json, "pc");
		_date = optString(json, "date");
		_line = json.optInt("line", 0);
		_version = optString(json, "version");
	}

	/**
	 * Set by the SDK: run by applyError() to acknowledge the error on the drive. It is called on
	 * the caller's thread (the UI thread), so it must not do network work itself.
	 */
	public void setAcknowledgeAction(Runnable action) {
		_acknowledgeAction = action;
	}

	public boolean hasError() {
		return _hasError;
	}

	/**
	 * The error has not been acknowledged yet.
	 */
	public synchronized boolean hasNewError() {
		return _hasError && _new;
	}

	/**
	 * Acknowledges the error: it is no longer new, here and (through the SDK) on the drive.
	 */
	public void applyError() {
		Runnable action;
		// The action is taken inside the lock but run after it, so a slow action never blocks
		// hasNewError.
		synchronized(this) {
			// A second call, or a call on an acknowledged error, does nothing and does not run the
			// action.
			if(!_new)
				return;
			_new = false;
			action = _acknowledgeAction;
		}

		if(action != null)
			action.run();
	}

	public String getDescription() {
		return _description;
	}

	public String getFile() {
		return _file;
	}

	public String getAddress() {
		return _address;
	}

	public String getProgramCounter() {
		return _programCounter;
	}

	public String getDateString() {
		return _date;
	}

	public int getLine() {
		return _line;
	}

	public String getVersion() {
		return _version;
	}

	/**
	 * One line: description and source location.
	 */
	public String summaryString() {
		if(!_hasError)
			return "";

		return _description + " (" + _file + ":" + _line + ")";
	}

	/**
	 * Every field, for a crash report.
	 */
	public String extendedString() {
		if(!_hasError)
			return "";

		return "Description: " + _description
				+ ", File: " + _file
				+ ", Line: " + _line
				+ ", Address: " + _address
				+ ", PC: " + _programCounter
				+ ", Date: " + _date
				+ ", Version: " + _version;
	}

	private static String optString(JSONObject json, String key) {
		// isNull is true both for a missing key and for a JSON null, so both read as an empty
		// string.
		return json.isNull(key) ? "" : json.optString(key, "");
	}
}
