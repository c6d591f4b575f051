/*
 * Every Contact shares one LongSparseArray with its ContactManager and keeps it keyed by contact
 * id, so the flag and that shared selection change together.
 */
package com.lorberia.sdk.contacts;

import android.util.LongSparseArray;

/**
 * One contact on the phone, as listed for the backup. Selecting it adds it to its manager's
 * selected contacts.
 */
public class Contact {

	private final long _id;
	private final String _displayName;
	private final LongSparseArray<Contact> _selection;
	private boolean _selected 					= false;

	Contact(long id, String displayName, LongSparseArray<Contact> selection) {
		_id = id;
		// A null name becomes empty, so ContactManager files the contact under "#".
		_displayName = (displayName == null) ? "" : displayName;
		_selection = selection;
	}

	long getId() {
		return _id;
	}

	public String getDisplayName() {
		return _displayName;
	}

	public boolean isSelected() {
		return _selected;
	}

	public void setSelected(boolean selected) {
		_selected = selected;
		if(selected) {
			// Putting an id twice only replaces its entry; removing an absent id changes nothing.
			_selection.put(_id, this);
		}
		else {
			_selection.remove(_id);
		}
	}
}
