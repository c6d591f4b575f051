/*
 * Holds a named, ordered list of gallery items, plus an album-level selected flag kept apart from
 * the flags on each item. Items are appended after a null check and found by path with a linear
 * scan. They are counted or gathered by their own selection state, and the album's thumbnail is
 * its first item's.
 */
package com.valtalix.connect.ui.gallery;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class ConnectGalleryAlbum {
	private String _name;
	private boolean _selected = false;
	private ArrayList<ConnectGalleryItem> _items = new ArrayList<ConnectGalleryItem>();
	
	public ConnectGalleryAlbum(String name) {
		super();
		
		_name = name;
	}

	public void addItemToGallery(ConnectGalleryItem item) {
		if (item == null) {
			throw new IllegalArgumentException("item");
		}
		
		_items.add(item);
	}
	
	/**
	 * Returns a fresh list, so changing it does not change the album, whereas getItems hands out
	 * the live list.
	 */
	public ArrayList<ConnectGalleryItem> selectedItems() {
		ArrayList<ConnectGalleryItem> results = new ArrayList<ConnectGalleryItem>();
		
		for (ConnectGalleryItem galleryItem : _items) {
			if (galleryItem.isSelected()) {
				results.add(galleryItem);
			}
		}
		
		return results;
	}
	
	public ArrayList<ConnectGalleryItem> getItems() {
		return _items;
	}
	
	/**
	 * Returns the first item whose path equals the argument, or null when no item matches.
	 */
	public ConnectGalleryItem findSingleItem(String path) {
		for (ConnectGalleryItem item : _items) {
			if (item.getPath().equals(path)) {
				return item;
			}
		}
		
		return null;
	}
	
	public int getNumberOfItems() {
		return _items.size();
	}
	
	public String getName() {
		return _name;
	}
	
	public boolean hasImage() {
		return ( getNumberOfItems() != 0 );
	}
	
	public Bitmap getThumbnail() {
		if (hasImage() == false) {
			return null;
		}
		
		// just return the thumb of the first image
		ConnectGalleryItem galleryItem = _items.get(0);
		
		return galleryItem.getThumbnail();
	}
	
	public boolean isSelected() {
		return _selected;
	}
	
	/**
	 * Changes only the album's own flag and leaves every item's state as it was, unlike selectAll.
	 */
	public void select() {
		_selected = true;
	}
	
	public void deselect() {
		_selected = false;
	}

	public int numberOfItemsSelected() {
		int result = 0;
		
		for (ConnectGalleryItem galleryItem : _items) {
			if (galleryItem.isSelected()) {
				result++;
			}
		}
		
		return result;
	}

	public void selectAll() {
		for (ConnectGalleryItem galleryItem : _items) {
			galleryItem.select();
		}
	}

	public void deselectAll() {
		for (ConnectGalleryItem galleryItem : _items) {
			galleryItem.deselect();
		}
	}
}
