/*
 * Turns a list of photo and collection FileEntry items into a sectioned grid or list for the
 * device browser. sortItems orders mItems by the PhotoSortOptions value, generateHeaders walks the
 * sorted items to build section labels, and getCountForHeader rescans mItems to count the items
 * under one label, caching counts in sectionCache. getGridView and getListView recycle rows
 * through PhotoViewHolder and flip a ViewSwitcher between a single-photo child and a collection
 * child. Header labels and counts must use the same label rules, or sections and their counts
 * would not line up.
 */
package com.valtalix.connect.ui.devicebrowser.photos;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.valtalix.connect.R;
import com.valtalix.connect.data.type.ConnectDeviceBrowserLayoutMode;
import com.valtalix.connect.ui.devicebrowser.AbstractConnectBrowsingAdapter;
import com.valtalix.connect.ui.devicebrowser.files.FileEntryCollection;
import com.lorberia.sdk.data.FileEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PhotosAdapter extends AbstractConnectBrowsingAdapter<FileEntry>{

	
	/**
	 * Holds the views of one recycled grid or list cell. The grid path fills only the thumbnail
	 * and collection fields, so the title, info and name fields stay null for grid cells.
	 */
	protected static class PhotoViewHolder extends AbstractConnectBrowsingAdapter.ViewHolder {
		/**
		 * The inflated root itself: child 0 is the single-photo layout and child 1 is the
		 * collection layout.
		 */
		public ViewSwitcher switcher;
		public TextView titleTextView;
		public TextView infoTextView;
		
		public ImageView thumbImageView;

		
		/**
		 * Used only when the switcher shows child 1, the collection layout.
		 */
		public ImageView collectionThumbImageView;
		public TextView collectionNameTextView;
		public TextView collectionInfoTextView;
		public TextView collectionOverlayTextView;
	}


	 protected static class PhotoHeaderViewHolder{
		 public TextView textView;
	 }

	public PhotosAdapter(Activity context,
			List<FileEntry> items, int currentSort,
			ConnectDeviceBrowserLayoutMode layoutMode, boolean local) {
		// The base always starts with the title-ascending ordinal here, whatever currentSort is
		// passed in.
		super(context, items, PhotoSortOptions.TITLE_ASC.ordinal(), layoutMode,
				local, null);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Labels are added in first-seen order and de-duplicated with contains, so on sorted items
	 * each label appears once, in display order. Title and size sorts hit the default case and
	 * yield no headers.
	 */
	@Override
	protected List<String> generateHeaders() {
		ArrayList<String> result = new ArrayList<String>();
		PhotoSortOptions sort = PhotoSortOptions.values()[currentSort];

		for (FileEntry i : mItems) {
			switch (sort) {
			case ADDED_ASC:
			case ADDED_DES: {
				// A failed format, such as a missing date, leaves the label as "Unknown", grouping
				// those items in one section.
				String date = "Unknown";
				try {
					date = defaultFormatter.format(i.getCreationDate());
				} catch (Exception e) {
				}
				if (!result.contains(date))
					result.add(date);
				break;
			}
			case OPENED: {
				String date = "Unknown";
				try {
					date = defaultFormatter.format(i.getLastModifiedDate());
				} catch (Exception e) {
				}
				if (!result.contains(date))
					result.add(date);
				break;
			}
			case TYPE: {
				String type = i.getContentType();
				// A null or empty content type is grouped under "Unknown", matching the count
				// logic below.
				if (type == null || type.length() == 0) {
					type = "Unknown";
				}
				if (!result.contains(type)) {
					result.add(type);
				}
				break;
			}
				
			case ALBUMS: {
				// Plain photos are not albums, so they all share the "Unknown" label.
				String name = "Unknown";
				if (i.getContentType().equals("Collection")) {
					name = i.getDisplayName();
				}
				if (!result.contains(name)) {
					result.add(name);
				}
				break;
			}
			default:
				break;
			}
		}

		return result;
	}

	
	 @Override
	    protected void sortItems(int sort) {
			// ALBUMS sorts by album header, then display name ascending. OPENED and TYPE only sort ascending.
			final PhotoSortOptions sortOption = PhotoSortOptions.values()[sort];

		Collections.sort(mItems, new Comparator<FileEntry>() {

				@Override
				public int compare(FileEntry arg0, FileEntry arg1) {
					int result = 0;

					switch (sortOption) {
					// Non-collections compare as "Unknown", so plain photos land among albums by
					// that string, e.g. "Beach" < "Unknown" < "Zoo". Ties, including all plain
					// photos, fall back to display name.
					case ALBUMS: {
						String album0 = arg0.getContentType().equals("Collection") ? arg0.getDisplayName() : "Unknown";
						String album1 = arg1.getContentType().equals("Collection") ? arg1.getDisplayName() : "Unknown";
						result = album0.compareTo(album1);
						if (result == 0) {
							result = arg0.getDisplayName().compareTo(
									arg1.getDisplayName());
						}
						break;
					}
					case TITLE_ASC:
					case TITLE_DES:
						if (sortOption == PhotoSortOptions.TITLE_DES) {
							result = arg1.getDisplayName().compareTo(
									arg0.getDisplayName());
						} else {
							result = arg0.getDisplayName().compareTo(
									arg1.getDisplayName());
						}
						break;
					case SIZE_ASC:
					case SIZE_DES:
						Long first = Long.valueOf(0);
						Long second = Long.valueOf(0);

						// Both lengths are compared as Long objects, so a descending sort just
						// swaps the operands.
						first = arg0.getContentLength();
						second = arg1.getContentLength();

						if (sortOption == PhotoSortOptions.SIZE_ASC) {
							result = first.compareTo(second);
						} else {
							result = second.compareTo(first);
						}

						break;
					case OPENED:
						result = arg0.getLastModifiedDate().compareTo(
								arg1.getLastModifiedDate());
						break;
					case TYPE:
						result = arg0.getContentType().compareTo(arg1.getContentType());
						break;
					case ADDED_ASC:
					case ADDED_DES:
						if (sortOption == PhotoSortOptions.ADDED_ASC) {
							result = arg0.getCreationDate().compareTo(
									arg1.getCreationDate());
						} else {
							result = arg1.getCreationDate().compareTo(
									arg0.getCreationDate());
						}
						break;
					default:
						break;
					}

					return result;
				}
			});

	}
	 
	@Override
	protected ArrayList<FileEntry> filterItemsForSearch() {
		return null;
	}

	@Override
	public View getHeaderView(int position, View view, ViewGroup parent) {
		PhotoHeaderViewHolder holder;
        // Only a freshly inflated header finds its TextView; a recycled one gets the holder back
        // from its tag.
        if (view == null) {
            view = mInflater.inflate(R.layout.video_browser_grid_header,
                    parent, false);

            holder = new PhotoHeaderViewHolder();
            holder.textView = (TextView) view.findViewById(R.id.txt_video_header_text);
            view.setTag(holder);

        } else {
        	holder = (PhotoHeaderViewHolder) view.getTag();
        }

        holder.textView.setText(getHeaderItem(position));

        return view;
	}



	@Override
	protected View getGridView(int position, View view, ViewGroup parent) {
		PhotoViewHolder holder;
		if (view == null){
			view = mInflater.inflate(R.layout.photos_grid_item,parent,false);

			// three square cells per row
			int width = parent.getWidth() / 3;
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width,width);
			view.setLayoutParams(lp);
			
			holder = new PhotoViewHolder();
			holder.switcher = (ViewSwitcher) view;
			holder.thumbImageView = (ImageView) view.findViewById(R.id.img_photo_grid_item_thumb);
			holder.collectionThumbImageView = (ImageView) view.findViewById(R.id.img_photo_collection_grid_view_top_image);
			holder.collectionOverlayTextView = (TextView) view.findViewById(R.id.txt_photo_collection_grid_view_image_number_overlay_text);
			
			view.setTag(holder);
		}else{
			holder = (PhotoViewHolder) view.getTag();
		}
		
		FileEntry item = getItem(position);
		
		// Items typed "Collection" must be FileEntryCollection instances, or the cast below throws
		// ClassCastException.
		if (item.getContentType().equals("Collection")){

			FileEntryCollection collection = (FileEntryCollection) item;
			holder.switcher.setDisplayedChild(1);
			// The overlay shows how many files the collection holds, e.g. "7".
			holder.collectionOverlayTextView.setText(String.valueOf(collection.getFiles().size()));
		}else{
			// Switching back to child 0 matters because a recycled cell may last have shown a
			// collection.
			holder.switcher.setDisplayedChild(0);
		}
		
		
		return view;
	}


	@Override
	protected View getListView(int position, View view, ViewGroup parent) {
		PhotoViewHolder holder;
		if (view == null){
			view = mInflater.inflate(R.layout.photos_list_item,parent,false);
			holder = new PhotoViewHolder();
			
			holder.switcher = (ViewSwitcher) view;
			holder.titleTextView = (TextView) view.findViewById(R.id.txt_photo_list_item_title);
			holder.infoTextView = (TextView) view.findViewById(R.id.txt_photo_list_item_date);
			holder.thumbImageView = (ImageView) view.findViewById(R.id.img_photo_list_item_thumb);
			holder.collectionThumbImageView = (ImageView) view.findViewById(R.id.img_photo_collection_list_view_top_image);
			holder.collectionOverlayTextView = (TextView) view.findViewById(R.id.txt_photo_collection_list_view_image_number_overlay_text);
			holder.collectionNameTextView = (TextView) view.findViewById(R.id.txt_photo_collection_list_view_name_text);
			holder.collectionInfoTextView = (TextView) view.findViewById(R.id.txt_photo_collection_list_view_image_number_text);
			view.setTag(holder);
		}else{
			holder = (PhotoViewHolder)view.getTag();
		}
		
		FileEntry item = getItem(position);
		if (item.getContentType().equals("Collection")){
			FileEntryCollection collection = (FileEntryCollection)item;
			holder.switcher.setDisplayedChild(1);
			holder.collectionOverlayTextView.setText(String.valueOf(collection.getFiles().size()));
			holder.collectionNameTextView.setText(collection.getDisplayName());
			// Builds the count caption, e.g. 12 files gives "12 Photos".
			holder.collectionInfoTextView.setText(String.format("%d Photos", collection.getFiles().size()));
		}else{
			holder.switcher.setDisplayedChild(0);
			holder.titleTextView.setText(item.getDisplayName());
			// Unlike the header code, this format call is not wrapped in a try, so a single photo
			// needs a creation date the formatter accepts.
			holder.infoTextView.setText(defaultFormatter.format(item.getCreationDate()));
		}
		
		return view;
		
	}
	


	 @Override
	    public int getCountForHeader(int position) {
	        int count = -1;
	        // A value of -1 marks a position whose count has not been computed yet. A cached count
	        // is returned without rescanning, so it reflects mItems as they were when first
	        // counted.
	        count = sectionCache.get(position, -1);

	        if(count < 0) {
	            count = 0;

	            // The label for this position is compared against each item's label, which is
	            // derived exactly as in generateHeaders.
	            String header = getHeaderItem(position);

	            PhotoSortOptions sortOption = PhotoSortOptions.values()[currentSort];

	            for (FileEntry i : mItems) {
	                switch (sortOption) {
	                case ADDED_ASC:
	                case ADDED_DES:
	                    String date = "Unknown";
	                    try {
	                        date = defaultFormatter.format(i.getCreationDate());
	                    } catch (Exception e) {
	                    }
	                    // For example, with header "Unknown", every item whose creation date fails
	                    // to format is counted here.
	                    if (date != null && header.equals(date)) {
	                        count++;
	                    }
	                    break;
	                case OPENED:
	                    String modifiedDate = "Unknown";
	                    try {
	                        modifiedDate = defaultFormatter.format(i
	                                .getLastModifiedDate());
	                    } catch (Exception e) {
	                    }

	                    if (modifiedDate != null && header.equals(modifiedDate)) {
	                        count++;
	                    }

	                    break;
	                case TYPE:
	                    String type = i.getContentType();
	                    if (type == null || type.length() == 0) {
	                        type = "Unknown";
	                    }
	                    if (type != null && header.equals(type)) {
	                        count++;
	                    }
	                	break;
					
	                case ALBUMS:
	                	String album = "Unknown";
	                	if (i.getContentType().equals("Collection")){
	                		album = i.getDisplayName();
	                	}
	                	if (header.equals(album)){
	                		count++;
	                	}
	                	break;
	                // Title and size sorts have no sections, so 0 is returned at once and not
	                // cached.
	                default:
	                    return 0;
	                }
	            }

	            sectionCache.put(position, count);
	        }
	        
	        return count;
	    }


	@Override
	public int getNumHeaders() {
		// Reports the header list held by the base class rather than calling generateHeaders
		// again.
		return mHeaders.size();
	}

}
