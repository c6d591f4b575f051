/*
 * Presents FileEntry items from a device browser as grid cells or list rows, optionally grouped
 * under section headers. Sorting, search filtering, header generation and header counting all work
 * on mSearchItems when it is set and on mItems otherwise, so a search result is sorted and grouped
 * the same way as the full list. Headers and their counts both re-derive each item's key from the
 * sort option held in currentSort, and getCountForHeader caches its answers per position in
 * sectionCache. Each row builder reuses a recycled view through a holder kept in its tag, then
 * resets every badge, check mark and duration label on each bind so that no state carries over
 * from the item the view showed before.
 */
package com.valtalix.connect.ui.devicebrowser.files;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.valtalix.connect.R;
import com.valtalix.connect.data.type.ConnectDeviceBrowserLayoutMode;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.devicebrowser.AbstractConnectBrowsingAdapter;
import com.valtalix.connect.ui.devicebrowser.photos.PhotoSortOptions;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.ThumbnailScaleType;
import com.lorberia.sdk.impl.WearableSDK;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FilesAdapter extends AbstractConnectBrowsingAdapter<FileEntry> {
	/**
	 * Set once by the constructor; when false, generateHeaders returns an empty list and
	 * getCountForHeader counts nothing, so every count is 0.
	 */
	private boolean mUseHeaders = false;
	
	public FilesAdapter(Activity activity, List<FileEntry> objects, int sort,
			ConnectDeviceBrowserLayoutMode mode, boolean useHeader, boolean isLocal, String filter) {
		super(activity, objects, sort, mode, isLocal, filter);
		
		mUseHeaders = useHeader;
	}

	@Override
	protected List<String> generateHeaders() {
		// Header labels keep first-seen order, and the contains checks drop duplicates. They only
		// line up with contiguous groups when the list is sorted by the same key.
		ArrayList<String> result = new ArrayList<String>();
		
		if(mUseHeaders) {
	        // The ordinal in currentSort picks the option, so it must stay within
	        // PhotoSortOptions.values() or this indexing throws.
	        final PhotoSortOptions sort = PhotoSortOptions.values()[currentSort];
	        
	        List<FileEntry> items = mSearchItems != null ? mSearchItems : mItems;
	        
	        for(FileEntry file : items) {
	            switch(sort) {
	            case ADDED_ASC:
	            case ADDED_DES:
	                String name = "Unknown";
	                
	                // Any failure to format the date, whatever its cause, leaves the label as
	                // "Unknown" and still produces a header for the item.
	                try {
	                    name = defaultFormatter.format(file.getCreationDate());
	                } catch(Exception e) {
	                    // Default to Unknown
	                }
	                
	                if(!result.contains(name)) {
	                    result.add(name);
	                }
	                break;
	            case OPENED:
	                String name3 = "Unknown";
	                
	                try {
	                    name3 = defaultFormatter.format(file.getLastModifiedDate());
	                } catch(Exception e) {
	                    // Default to Unknown
	                }
	                
	                if(!result.contains(name3)) {
	                    result.add(name3);
	                }
	                break;
	            case TYPE:
	                // Null and empty content types share the "Unknown" header, so both land in one
	                // group.
	                String name2 = file.getContentType();
	                
	                if(name2 == null || name2.length() == 0) {
	                    name2 = "Unknown";
	                }
	                
	                if(!result.contains(name2)) {
	                    result.add(name2);
	                }
	                
	                break;
	                
	            case ALBUMS:
	                // There is only one album option
	                if(!result.contains("Unknown")) {
	                    // Every item falls under this single "Unknown" header, even though
	                    // sortItems orders "Collection" items apart from the rest.
	                    result.add("Unknown");
	                }
	                
	                break;
	            default:
	                // No headers
	            
	            }
	        }
		}
		
		return result;
	}
	
	@Override
	protected ArrayList<FileEntry> filterItemsForSearch() {
		// Matches a case-insensitive substring of display name plus extension. For example, filter
		// " PNG " finds "photo" + ".png" because the concatenation becomes "photo.png" and the
		// filter becomes "png".
		ArrayList<FileEntry> results = new ArrayList<FileEntry>();
        
        for(FileEntry fx : mItems) {
            String displayName = fx.getDisplayName() + fx.getExtension();
            
            displayName = displayName.toLowerCase();
            // The field itself is overwritten with its lowercased, trimmed form, so the stored
            // filter is normalised as a side effect. An empty filter after trimming matches every
            // item, because contains("") is true.
            mSearchFilter = mSearchFilter.toLowerCase();
            mSearchFilter = mSearchFilter.trim();
            
            if(displayName.contains(mSearchFilter)) {
                results.add(fx);
            }
        }
        
        return results;
	}

	@Override
	protected void sortItems(int sort) {
		// The order comes from currentSort, not from the sort argument. The list is sorted in
		// place, and Collections.sort is stable, so items that compare equal (including every pair
		// under the default branch) keep their current order.
		final PhotoSortOptions sortVal = PhotoSortOptions.values()[currentSort];
		
		List<FileEntry> items = mSearchItems != null ? mSearchItems : mItems;
		
		Collections.sort(items, new Comparator<FileEntry>() {
			@Override
			public int compare(FileEntry lhs, FileEntry rhs) {
				
				switch(sortVal) {
					case ADDED_ASC:
					case ADDED_DES:
					{
						Date date1 = lhs.getCreationDate();
						Date date2 = rhs.getCreationDate();
						
						int bothDirectory = 0;
						
						// Directories go before files in both date directions. Only pairs of the
						// same kind are ordered by creation date, reversed for ADDED_DES.
						if(lhs.isDirectory() && !rhs.isDirectory())
							bothDirectory = -1;
						else if(!lhs.isDirectory() && rhs.isDirectory())
							bothDirectory = 1;
						else
							bothDirectory = sortVal == PhotoSortOptions.ADDED_ASC ? date1.compareTo(date2) : date2.compareTo(date1);
							
						return bothDirectory;
					}
					case TITLE_ASC:
					case TITLE_DES:
					{
						String filename1 = lhs.getDisplayName();
						String filename2 = rhs.getDisplayName();
						
						int bothDirectory = 0;
						
						// Unlike the other sorts, directories move to the end for TITLE_DES.
						if(lhs.isDirectory() && !rhs.isDirectory())
							bothDirectory = sortVal == PhotoSortOptions.TITLE_ASC ? -1 : 1;
						else if(!lhs.isDirectory() && rhs.isDirectory())
							bothDirectory = sortVal == PhotoSortOptions.TITLE_ASC ? 1 : -1;
						else if(lhs.isDirectory() && lhs.getContentLength() != -1  && rhs.getContentLength() == -1)
							bothDirectory = sortVal == PhotoSortOptions.TITLE_ASC ? 1 : -1;
						else if(rhs.isDirectory() && rhs.getContentLength() != -1  && lhs.getContentLength() == -1)
							bothDirectory = sortVal == PhotoSortOptions.TITLE_ASC ? -1 : 1;
						else
							bothDirectory = sortVal == PhotoSortOptions.TITLE_ASC ? filename1.compareToIgnoreCase(filename2) : filename2.compareToIgnoreCase(filename1);
							
						return bothDirectory;
					}
					case SIZE_ASC:
					case SIZE_DES:
					{
						// Boxing to Long allows compareTo. Directories still come first for both
						// directions, and only items of the same kind compare by size.
						Long size1 = lhs.getContentLength();
						Long size2 = rhs.getContentLength();
						
						int bothDirectory = 0;
						
						if(lhs.isDirectory() && !rhs.isDirectory())
							bothDirectory = -1;
						else if(!lhs.isDirectory() && rhs.isDirectory())
							bothDirectory = 1;
						else
							bothDirectory = sortVal == PhotoSortOptions.SIZE_ASC ? size1.compareTo(size2) : size2.compareTo(size1);
						
						return bothDirectory;
					}
					case ALBUMS:
					{
						// Each item collapses to one of two keys. "Collection" sorts before
						// "Unknown" because 'C' precedes 'U', so collection items lead the list.
						String album1 = lhs.getContentType().equals("Collection") ? "Collection" : "Unknown";
						String album2 = rhs.getContentType().equals("Collection") ? "Collection" : "Unknown";
						
						return album1.compareTo(album2);
					}
					case TYPE:
					{
						String type1 = lhs.getContentType();
						String type2 = rhs.getContentType();
						
						int bothDirectory = 0;
						
						if(lhs.isDirectory() && !rhs.isDirectory())
							bothDirectory = -1;
						else if(!lhs.isDirectory() && rhs.isDirectory())
							bothDirectory = 1;
						else
							bothDirectory = type1.compareTo(type2);
						
						return bothDirectory;
					}
					case OPENED:
					{
						Date date1 = lhs.getLastModifiedDate();
						Date date2 = rhs.getLastModifiedDate();
						
						// This option is ascending only and does not separate directories from
						// files.
						return date1.compareTo(date2);
					}
				}
				
				return 0;
			}
	    });
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
        FileHeaderViewHolder holder;
        
        // The header layout is inflated only when no recycled view is offered. Later calls reuse
        // the holder stored in the tag and just replace the text.
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.video_browser_grid_header, parent, false);
            holder = new FileHeaderViewHolder();
            holder.textView = (TextView)convertView.findViewById(R.id.txt_video_header_text); 
            convertView.setTag(holder);
        }
        else {
            holder = (FileHeaderViewHolder)convertView.getTag();
        }
        
        holder.textView.setText(getHeaderItem(position));
        
        return convertView;
	}

	@Override
	protected View getGridView(int position, View convertView, ViewGroup parent) {
        FileViewHolder folderHolder;
        
        if(convertView == null) {
        	folderHolder = new FileViewHolder();
            convertView = mInflater.inflate(R.layout.wfd_files_grid_item, parent, false);
            
            // Cells are square, each a third of the parent's width. For example, a 1080-pixel-wide
            // parent gives 360×360 cells.
            int size = parent.getWidth() / 3;
            
            // Without a measured width, fall back to list mode
            if(size == 0) {
            	// The mode is chosen only when the cell is inflated, so a recycled cell keeps the
            	// mode it got then. A width of 0 here (parent not yet measured) also produces a
            	// 0×0 layout.
            	folderHolder.mode = ConnectDeviceBrowserLayoutMode.LIST;
            }
            else {
            	folderHolder.mode = ConnectDeviceBrowserLayoutMode.GRID;
            }
            
            convertView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            // The inflated root is cast straight to ViewSwitcher, so the grid item layout must
            // have one as its root. Child 0 shows the media thumbnail and child 1 shows the icon.
            folderHolder.switcher = (ViewSwitcher)convertView;
            
            folderHolder.fileThumbnailView = (ImageView)convertView.findViewById(R.id.img_files_grid_item_thumb);
            folderHolder.fileThumbnailNewView = convertView.findViewById(R.id.new_bar2);
			folderHolder.fileThumbnailCheckedView = (ImageView)convertView.findViewById(R.id.img_files_grid_item_check_thumb2);
            folderHolder.fileIconView = (ImageView)convertView.findViewById(R.id.img_files_grid_view_file_icon);
            folderHolder.fileNameView = (TextView)convertView.findViewById(R.id.txt_files_grid_view_file_name_text);

            folderHolder.fileNameViewForMediaFile = (TextView)convertView.findViewById(R.id.filename_textview);
            folderHolder.fileIconNewView = convertView.findViewById(R.id.new_bar);
			folderHolder.fileCheckedView = (ImageView)convertView.findViewById(R.id.img_files_grid_item_check_thumb);
			folderHolder.fileDurationView = (TextView)convertView.findViewById(R.id.file_duration_view);
            folderHolder.fileNameView.setTypeface(ConnectUIFactory.getRegularTypeface());
            folderHolder.fileDurationView.setTypeface(ConnectUIFactory.getRegularTypeface());

            folderHolder.fileNameViewForMediaFile.setTypeface(ConnectUIFactory.getRegularTypeface());

            convertView.setTag(folderHolder);
        }
        else {
        	folderHolder = (FileViewHolder)convertView.getTag();
        }
        
        // Now set the file name and icon
        FileEntry fx = getItem(position);
        
        boolean hasThumbnail = false;
        // Both "new" badges are hidden first, because a recycled cell may still show them. They
        // are turned on again further down only for new local files.
        folderHolder.fileThumbnailNewView.setVisibility(View.GONE);
        folderHolder.fileIconNewView.setVisibility(View.GONE);
        // Use the display name, or the extension if there is none
        String name = fx.getDisplayName();
        
        // The grid falls back to the extension when there is no display name, while the list row
        // always shows both joined together.
        if(name == null || name.length() == 0)
            name = fx.getExtension();
        
        folderHolder.fileNameView.setText(name);
        folderHolder.fileNameViewForMediaFile.setText(name);
        
        if(fx.isDirectory()) {
            folderHolder.fileIconView.setScaleType(ScaleType.FIT_CENTER);
            folderHolder.fileIconView.setImageResource(R.drawable.wfd_folder_grid);
            folderHolder.switcher.setDisplayedChild(1);
            hasThumbnail = true;
        }
        else {
            // Let's try to see if we have a thumbnail. Use the thumbnail if possible, default icon otherwise.
        	Bitmap b = fx.getThumbnail(192, 192, ThumbnailScaleType.TST_CenterCrop);
        	
        	if(b == null) 
        	{
        		folderHolder.switcher.setDisplayedChild(1);
        		folderHolder.fileIconView.setScaleType(ScaleType.FIT_CENTER);
        		folderHolder.fileIconView.setImageResource(ConnectUIFactory.getResourceForFileType(fx));
        	}
        	//showing image thumbnail for images, video and audio files
        	else if(fx.isImage() || fx.isSupportedAudio() || fx.isSupportedVideo())
        	{
        		// Media files show the bitmap on the thumbnail side (child 0). The bitmap also
        		// goes into the icon view, so both sides of the switcher hold it.
        		folderHolder.fileIconView.setScaleType(ScaleType.CENTER_CROP);
        		folderHolder.fileThumbnailView.setScaleType(ScaleType.CENTER_CROP);
        		folderHolder.fileIconView.setImageBitmap(b);
        		folderHolder.fileThumbnailView.setImageBitmap(b);
        		folderHolder.switcher.setDisplayedChild(0);
        		hasThumbnail = true;
        	}
			else
			{
				// Any other file type that has a thumbnail shows it in the icon view on child 1.
				folderHolder.fileIconView.setScaleType(ScaleType.CENTER_CROP);
				folderHolder.fileIconView.setImageBitmap(b);
				folderHolder.switcher.setDisplayedChild(1);
				hasThumbnail = true;
			}
        }
        
        // Only local browsing asks the local file manager whether the file is new. Remote entries
        // never show the badge.
        if(isLocal && WearableSDK.getInstance().getLocalFileManager().isNewLocalFile(fx)){
            folderHolder.fileIconNewView.setVisibility(View.VISIBLE);
            folderHolder.fileThumbnailNewView.setVisibility(View.VISIBLE);
        }
                
        // Both check views are set in either branch, so the grid layout's two check marks stay in
        // step whichever switcher side is showing.
        if(isItemChecked(position)) {
            folderHolder.fileCheckedView.setVisibility(View.VISIBLE);
            folderHolder.fileThumbnailCheckedView.setVisibility(View.VISIBLE);
        }
        else {
        	folderHolder.fileCheckedView.setVisibility(View.GONE);
        	folderHolder.fileThumbnailCheckedView.setVisibility(View.GONE);
        }
        // Let's see if the file is a video and show its duration.
		if(fx.isSupportedVideo() && hasThumbnail) {
			long duration = fx.getVideoDuration();
			// Convert the duration to a readable value. If 0, then we'll hide this value.
			if(duration > 0) {
				// Find the seconds, minutes, and hours
				int seconds = (int) (duration / 1000) % 60; 
				// Example: 3,725,000 ms gives 3725 % 60 = 5 seconds, 62 % 60 = 2 minutes and 1
				// hour, so the label is "1:02:05". 45,000 ms gives "0:45".
				int minutes = (int) ((duration / (1000*60)) % 60);
				// Because of the % 24, hours wrap after a day. For example, 90,000,000 ms (25
				// hours) displays as "1:00:00".
				int hours   = (int) ((duration / (1000*60*60)) % 24);
				
				String displayTime = "";
				
				if(hours > 0) 
				{
					// Locale.US keeps the digits ASCII whatever the device locale is.
					displayTime = String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
				}
				else if(minutes > 0)
				{
					displayTime = String.format(Locale.US, "%d:%02d", minutes, seconds);
				}
				else {
					displayTime = String.format(Locale.US, "0:%02d", seconds);
				}
				
				folderHolder.fileDurationView.setText(displayTime);
				folderHolder.fileDurationView.setVisibility(View.VISIBLE);
			}
			else {
				// A duration of 0 or less hides the label instead of showing "0:00".
				folderHolder.fileDurationView.setVisibility(View.GONE);
			}
		}
		else {
			folderHolder.fileDurationView.setVisibility(View.GONE);
		}

        return convertView;
	}

	@Override
	protected View getListView(int position, View convertView, ViewGroup parent) {
        FileViewHolder fileHolder;
        
        if(convertView == null) {
            // List rows have no ViewSwitcher or thumbnail-side views, so those holder fields stay
            // null for list holders and getListView never touches them.
            convertView = mInflater.inflate(R.layout.wfd_files_list_item, parent, false);
            
            fileHolder = new FileViewHolder();
            fileHolder.fileIconView = (ImageView)convertView.findViewById(R.id.img_files_list_item_file_icon);
            fileHolder.fileCheckedView = (ImageView)convertView.findViewById(R.id.img_files_list_item_check_icon);
            fileHolder.fileNameView = (TextView)convertView.findViewById(R.id.txt_files_list_item_file_name_text);
            fileHolder.fileInfoView = (TextView)convertView.findViewById(R.id.txt_files_list_item_file_info_text);
            fileHolder.fileIconNewView = convertView.findViewById(R.id.new_bar_list);

			fileHolder.fileDurationView = (TextView)convertView.findViewById(R.id.file_duration_view);
            fileHolder.fileNameView.setTypeface(ConnectUIFactory.getRegularTypeface());
            fileHolder.fileInfoView.setTypeface(ConnectUIFactory.getRegularTypeface());
			fileHolder.fileDurationView.setTypeface(ConnectUIFactory.getRegularTypeface());
			fileHolder.mode = ConnectDeviceBrowserLayoutMode.LIST;
			
            convertView.setTag(fileHolder);
        }
        else {
            fileHolder = (FileViewHolder)convertView.getTag();
        }
        
        // Now set the file name and icon
        FileEntry fileEntry = getItem(position);
        boolean hasThumbnail = false;
        // A null display name or extension would show up here as the text "null", because Java
        // string concatenation converts null that way.
        fileHolder.fileNameView.setText(fileEntry.getDisplayName() + fileEntry.getExtension());
        fileHolder.fileIconNewView.setVisibility(View.GONE);
        if(fileEntry.isDirectory()) {
        	// Padding is reset on every bind because the icon branch below sets 50-pixel padding,
        	// and a recycled row would otherwise keep it.
        	fileHolder.fileIconView.setPaddingRelative(0, 0, 0, 0);
            fileHolder.fileIconView.setImageResource(R.drawable.wfd_folder_list);
            fileHolder.fileIconView.setScaleType(ScaleType.CENTER);
            fileHolder.fileInfoView.setVisibility(View.GONE);
            hasThumbnail = true;
        }
        else {
        	// Let's try to see if we have a thumbnail. Use the thumbnail if possible, default icon otherwise.
        	Bitmap b = fileEntry.getThumbnail(192, 192, ThumbnailScaleType.TST_CenterCrop);
        	
        	// A thumbnail that is only the default music image is treated like having no
        	// thumbnail, so the padded type icon appears instead.
        	if(b != null && !fileEntry.isUsingDefaultMusicImage()) {
        		fileHolder.fileIconView.setScaleType(ScaleType.CENTER_CROP);
        		fileHolder.fileIconView.setPaddingRelative(0, 0, 0, 0);
        		fileHolder.fileIconView.setImageBitmap(b);
        		hasThumbnail = true;
        	}
        	else {
        		fileHolder.fileIconView.setScaleType(ScaleType.FIT_CENTER);
        		fileHolder.fileIconView.setPaddingRelative(50, 50, 50, 50);
        		fileHolder.fileIconView.setImageResource(ConnectUIFactory.getResourceForFileType(fileEntry));
        	}
            fileHolder.fileInfoView.setVisibility(View.VISIBLE);
            // The size line appears only for files. Directories hide it, so a recycled row that
            // showed a file size must have it hidden again.
            fileHolder.fileInfoView.setText(WearableSDK.formatSize(fileEntry.getContentLength()));
        }
        // This uses the same local-only "new" check as the grid, but there is only one badge view
        // in the list row.
        if(isLocal && WearableSDK.getInstance().getLocalFileManager().isNewLocalFile(fileEntry)){
            fileHolder.fileIconNewView.setVisibility(View.VISIBLE);
        }
                
        if(isItemChecked(position)) {
            fileHolder.fileCheckedView.setVisibility(View.VISIBLE);
        }
        else {
        	fileHolder.fileCheckedView.setVisibility(View.GONE);
        }
        // Let's see if the file is a video and show its duration.
		if(hasThumbnail && fileEntry.isSupportedVideo()) {
			// Same conversion as in the grid. For example, 125,000 ms becomes "2:05".
			long duration = fileEntry.getVideoDuration();
			// Convert the duration to a readable value. If 0, then we'll hide this value.
			if(duration > 0) {
				// Find the seconds, minutes, and hours
				int seconds = (int) (duration / 1000) % 60; 
				int minutes = (int) ((duration / (1000*60)) % 60);
				int hours   = (int) ((duration / (1000*60*60)) % 24);
				
				String displayTime = "";
				
				if(hours > 0) 
				{
					displayTime = String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
				}
				else if(minutes > 0)
				{
					displayTime = String.format(Locale.US, "%d:%02d", minutes, seconds);
				}
				else {
					displayTime = String.format(Locale.US, "0:%02d", seconds);
				}
				
				fileHolder.fileDurationView.setText(displayTime);
				fileHolder.fileDurationView.setVisibility(View.VISIBLE);
			}
			else {
				fileHolder.fileDurationView.setVisibility(View.GONE);
			}
		}
		else {
			fileHolder.fileDurationView.setVisibility(View.GONE);
		}
        return convertView;
	}

	@Override
	public int getCountForHeader(int position) {
		 // We need to figure out what the header is for this position, and count how many times it
        //  appears in the main list.
		int hashValue = sectionCache.get(position, -1);
		int count = 0;
		
		// If it is cached, then we'll skip the search
		if(hashValue < 0) {
			// Each item's key is rebuilt exactly as generateHeaders builds it and compared with
			// this position's header label. The count is linear in the item count per uncached
			// position.
			String currHeader = getHeaderItem(position);
			
			if(mUseHeaders) {
			    final PhotoSortOptions sort = PhotoSortOptions.values()[currentSort];
			    List<FileEntry> items = mSearchItems != null ? mSearchItems : mItems;
	
			    for(FileEntry file : items) {
			        switch(sort) {
			        case ADDED_ASC:
			        case ADDED_DES:
			            String name = "Unknown";
			            try {
			                name = defaultFormatter.format(file.getCreationDate());
			            } catch(Exception e) {
			                // Default to unknown
			            }
			            
			            // The name check never fails, since both the default and a formatted date
			            // are non-null here. The equals call is made on currHeader, so
			            // getHeaderItem must not return null.
			            if(name != null && currHeader.equals(name))
			                count++;
			            break;
			        case OPENED:
			            String name3 = "Unknown";
	
			            try {
			                name3 = defaultFormatter.format(file.getLastModifiedDate());
			            } catch(Exception e) {
			                // Default to unknown
			            }
	
			            if(name3 != null && currHeader.equals(name3))
			                count++;
	
			            break;
			        case TYPE:
			            String name2 = file.getContentType();
	
			            if(name2 == null || name2.length() == 0) {
			                name2 = "Unknown";
			            }
	
			            if(currHeader.equals(name2))
			                count++;
	
			            break;
	
			        case ALBUMS:
			            // There is only one album option
			            if(currHeader.equals("Unknown"))
			                count++;
	
			            break;
			        default:
			            // No headers
			        
			        }
			    }
			}
			
			// Store in cache
			sectionCache.put(position, count);
		}
		else {
			count = hashValue;
		}
		
		return count;
	}

	@Override
	public int getNumHeaders() {
		// The count comes from mHeaders, a base-class field, rather than from a fresh call to
		// generateHeaders.
		return mHeaders.size();
	}
	
	protected static class FileHeaderViewHolder {
        public TextView textView;
    }

    // ViewHolder for file items
    protected static class FileViewHolder extends ViewHolder {
        /**
         * One holder type serves both layouts. The grid fills every field, and the list fills only
         * the name, info, icon, check, "new" badge and duration views.
         */
        public TextView fileNameView;
        /**
         * A second name label in the grid cell, set to the same text as fileNameView.
         */
        public TextView fileNameViewForMediaFile;
        public TextView fileDurationView;
        public ImageView fileThumbnailView;
        public ImageView fileIconView;
        public ImageView fileCheckedView;
        public TextView fileInfoView;

        // Switches between the media thumbnail and the icon view
        public ViewSwitcher switcher;

        /**
         * These "new" badge views and the checked view below belong to the grid's thumbnail side
         * and are kept in step with their icon-side counterparts.
         */
        public View fileThumbnailNewView;
        public View fileIconNewView;
        public ImageView fileThumbnailCheckedView;
    }
}
