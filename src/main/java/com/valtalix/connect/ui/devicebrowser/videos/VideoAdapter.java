/*
 * Adapts a list of FileEntry items into grid or list cells with section headers for the video
 * browser, ordering them with PhotoSortOptions. sortItems orders mItems with a comparator chosen
 * from the sort option. generateHeaders derives the distinct section labels from the same items
 * for the current sort, and getCountForHeader counts the items under each label, caching each
 * count in sectionCache. Cells and headers are inflated once and then recycled through view
 * holders stored in each view's tag. A ViewSwitcher in every cell shows child 1 for collection
 * entries and child 0 for single files.
 */
package com.valtalix.connect.ui.devicebrowser.videos;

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
import com.valtalix.connect.ui.devicebrowser.photos.PhotoSortOptions;
import com.lorberia.sdk.data.FileEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class VideoAdapter extends AbstractConnectBrowsingAdapter<FileEntry> {
    
    /**
     * Holder kept in a cell's tag so that recycled cells skip findViewById. The grid path fills
     * only switcher, thumbImageView, collectionThumbImageView and collectionOverlayTextView. The
     * title, info and collection name and info fields are set only by getListView and stay null
     * for grid cells.
     */
    protected static class VideoViewHolder extends ViewHolder {
        public ImageView thumbImageView;
        public TextView titleTextView;
        public TextView infoTextView;
        public ViewSwitcher switcher;
        
        // collection views
        public ImageView collectionThumbImageView;
        public TextView collectionNameTextView;
        public TextView collectionInfoTextView;        
        public TextView collectionOverlayTextView;
    }
    
    /**
     * Holder for a section header view, kept in the header's tag by getHeaderView.
     */
    protected static class VideoHeaderViewHolder {
        public TextView textView;
    }

    public VideoAdapter(Activity context, List<FileEntry> arrayList, int startSizeAsc, ConnectDeviceBrowserLayoutMode startMode, boolean isLocal) {
        // The base class always receives TITLE_ASC's ordinal as the starting sort, so items first
        // come ordered by display name ascending, and it receives null as its last argument.
        super(context, arrayList, PhotoSortOptions.TITLE_ASC.ordinal(), startMode, isLocal, null);       
       
    }
    
    @Override
    protected List<String> generateHeaders() {
        // Labels are collected in the order their first item appears in mItems, and contains skips
        // duplicates. The cost therefore grows with the number of items times the number of
        // labels.
        ArrayList<String> outputArray = new ArrayList<String>();
        
        // currentSort holds an ordinal of PhotoSortOptions, and an out-of-range value throws
        // ArrayIndexOutOfBoundsException here.
        PhotoSortOptions sort = PhotoSortOptions.values()[this.currentSort];
        
        for(FileEntry file : this.mItems) {
            
            switch(sort) {
            // Size and title sorts add no labels, so for them the returned list is empty.
            case SIZE_ASC:
            case SIZE_DES:
                break;
            case ADDED_ASC:
            case ADDED_DES: {
                String dateStr = "Unknown";
                // If formatting throws, the label stays Unknown, so every such item shares one
                // Unknown section.
                try {
                    dateStr = defaultFormatter.format(file.getCreationDate());
                } catch (Exception e) {
                }
                if (!outputArray.contains(dateStr)) {
                    outputArray.add(dateStr);
                }
                break;
            }
            case OPENED: {
                String dateString = "Unknown";
                try {
                    dateString = defaultFormatter.format(file.getLastModifiedDate());
                } catch (Exception e) {               
                }
                if (!outputArray.contains(dateString)) {
                    outputArray.add(dateString);
                }
                break;
            }
            case TYPE: {
                String type = file.getContentType();
                if (type == null || type.length() == 0) {
                    type = "Unknown";
                }
                if (!outputArray.contains(type)) {
                    outputArray.add(type);
                }
                break;                    
            }
            // Collections are grouped under their own display name and every other entry under
            // Unknown. This key must match the one used in sortItems and getCountForHeader, or
            // counts and order will not line up with the labels.
            case ALBUMS:
                String albumName = "Unknown";
                if (file.getContentType().equals("Collection")) {
                    albumName = file.getDisplayName();
                }
                if (!outputArray.contains(albumName)) {
                    outputArray.add(albumName);
                }
                break;
            case TITLE_ASC:
            case TITLE_DES:
                break;
            }
        }
        
        return outputArray;
    }
    
    @Override
    protected ArrayList<FileEntry> filterItemsForSearch() {
        return null;
    }
    
    @Override
    protected void sortItems(int sortInt) {
        
        // The option is looked up once and captured by the comparator. Collections.sort is stable,
        // so items that compare equal keep their previous relative order.
        final PhotoSortOptions sort = PhotoSortOptions.values()[sortInt];
                
        Collections.sort(mItems, new Comparator<FileEntry>() {

            @Override
            public int compare(FileEntry item1, FileEntry item2) {
                switch (sort) {
                case ADDED_ASC:
                case ADDED_DES: {
                    // Both dates must be non-null, because compareTo on null throws and nothing in
                    // this comparator catches it.
                    Date date1 = item1.getCreationDate();
                    Date date2 = item2.getCreationDate();
                    // Descending order comes from swapping the operands, not from negating the
                    // result.
                    if (sort  == PhotoSortOptions.ADDED_ASC) {
                        return date1.compareTo(date2);
                    }
                    return date2.compareTo(date1);
                }
                case OPENED: {
                    Date date1 = item1.getLastModifiedDate();
                    Date date2 = item2.getLastModifiedDate();
                    // This option compares last-modified dates with the earliest first.
                    return date1.compareTo(date2);
                }
                case SIZE_ASC:
                case SIZE_DES: {
                    // Boxed longs compare numerically. For example, 500 against 2000 gives a
                    // negative result under SIZE_ASC and a positive one under SIZE_DES.
                    Long val1 = item1.getContentLength();
                    Long val2 = item2.getContentLength();
                    if (sort == PhotoSortOptions.SIZE_ASC) {
                        return val1.compareTo(val2);
                    }
                    return val2.compareTo(val1);
                }
                case TYPE: {
                    String type1 = item1.getContentType();
                    String type2 = item2.getContentType();
                    return type1.compareTo(type2);
                }
                // ALBUMS sorts by album header, then display name ascending.
                case ALBUMS: {
                    String album1 = item1.getContentType().equals("Collection") ? item1.getDisplayName() : "Unknown";
                    String album2 = item2.getContentType().equals("Collection") ? item2.getDisplayName() : "Unknown";
                    // A collection named Zoo and a plain file compare as Zoo against Unknown. Z
                    // sorts after U, so the file comes first.
                    int result = album1.compareTo(album2);
                    return result != 0 ? result : item1.getDisplayName().compareTo(item2.getDisplayName());
                }
                case TITLE_ASC:
                case TITLE_DES: {
                    if (sort == PhotoSortOptions.TITLE_DES) {
                        return item2.getDisplayName().compareTo(item1.getDisplayName());
                    }
                    return item1.getDisplayName().compareTo(item2.getDisplayName());
                }
                }
                // Reached only when the switch matches no case, and it treats both items as equal.
                return 0;
            }           
        });
    }
    
    @Override
    public View getHeaderView(int pos, View convertView, ViewGroup parent) {
        VideoHeaderViewHolder headerHolder;
        // A null convertView means there is nothing to recycle, so the header layout is inflated
        // and a holder is attached. Otherwise the stored holder is reused.
        if (convertView == null) {
            //inflate the layout
            convertView = mInflater.inflate(R.layout.video_browser_grid_header, parent, false);
            headerHolder = new VideoHeaderViewHolder();
            headerHolder.textView = (TextView) convertView.findViewById(R.id.txt_video_header_text);
                        
            convertView.setTag(headerHolder);
        }
        else {
            headerHolder = (VideoHeaderViewHolder) convertView.getTag();
        }
        
        // The text is set on every call because a recycled header may still show another section's
        // label.
        headerHolder.textView.setText(this.getHeaderItem(pos));
        return convertView;
    }
    
    @Override
    protected View getGridView(int pos, View convertView, ViewGroup parent) {
        VideoViewHolder photoHolder;
        if (convertView == null) {
            //inflate the layout
            convertView = mInflater.inflate(R.layout.videos_grid_item, parent, false);
            
            // square cells, three per row
            ViewGroup.LayoutParams gridViewLayoutParams = new ViewGroup.LayoutParams(
                    parent.getWidth() / 3,
                    parent.getWidth() / 3);
            // With a parent 1080 pixels wide, each cell is 360 by 360. The size is set only when a
            // cell is first inflated, so a recycled cell keeps its earlier size.
            convertView.setLayoutParams(gridViewLayoutParams);
            
            photoHolder = new VideoViewHolder();
            
            // The inflated root itself must be a ViewSwitcher, or this cast throws
            // ClassCastException.
            photoHolder.switcher = (ViewSwitcher) convertView;
            
            photoHolder.thumbImageView = (ImageView) convertView.findViewById(R.id.img_video_grid_item_thumb);
            photoHolder.collectionThumbImageView = (ImageView) convertView.findViewById(R.id.img_video_collection_grid_view_top_image);
            photoHolder.collectionOverlayTextView = (TextView) convertView.findViewById(R.id.txt_video_collection_grid_view_image_number_overlay_text);
            convertView.setTag(photoHolder);
        }
        else {
            photoHolder = (VideoViewHolder) convertView.getTag();
        }

        FileEntry item = this.getItem(pos);
        // A content type of exactly Collection is taken to mean the item is a FileEntryCollection,
        // and the cast throws for any other class.
        if (item.getContentType().equals("Collection")) {
            FileEntryCollection collection = (FileEntryCollection)item;
            
            // The child is chosen on every bind because a recycled cell may last have shown the
            // other kind of entry.
            photoHolder.switcher.setDisplayedChild(1);
            // The overlay shows the collection's file count, for example 12 for a collection
            // holding 12 entries.
            photoHolder.collectionOverlayTextView.setText(String.valueOf(collection.getFiles().size()));
        }
        else {
            photoHolder.switcher.setDisplayedChild(0);
        }
        
        return convertView;
    }

    @Override
    protected View getListView(int pos, View convertView, ViewGroup parent) {
        VideoViewHolder photoHolder;
        if (convertView == null) {
            //inflate the layout
            convertView = mInflater.inflate(R.layout.videos_list_item, parent, false);
            
            photoHolder = new VideoViewHolder();
            
            // As in the grid path, the root of the list item layout must be a ViewSwitcher.
            photoHolder.switcher = (ViewSwitcher) convertView;
            photoHolder.titleTextView = (TextView) convertView.findViewById(R.id.txt_video_list_item_title);
            photoHolder.infoTextView = (TextView) convertView.findViewById(R.id.txt_video_list_item_info);
            photoHolder.thumbImageView = (ImageView) convertView.findViewById(R.id.img_video_list_item_thumb);
            photoHolder.collectionThumbImageView = (ImageView) convertView.findViewById(R.id.img_video_collection_list_view_top_image);
            photoHolder.collectionOverlayTextView = (TextView) convertView.findViewById(R.id.txt_video_collection_list_view_image_number_overlay_text);
            photoHolder.collectionNameTextView = (TextView) convertView.findViewById(R.id.txt_video_collection_list_view_name_text);
            photoHolder.collectionInfoTextView = (TextView) convertView.findViewById(R.id.txt_video_collection_list_view_image_number_text);
            
            convertView.setTag(photoHolder);
        }
        else {
            photoHolder = (VideoViewHolder) convertView.getTag();
        }

        FileEntry item = this.getItem(pos);
        if (item.getContentType().equals("Collection")) {
            FileEntryCollection collection = (FileEntryCollection)item;
            
            photoHolder.switcher.setDisplayedChild(1);
            photoHolder.collectionOverlayTextView.setText(String.valueOf(collection.getFiles().size()));
            photoHolder.collectionNameTextView.setText(collection.getDisplayName());
            // Collections show their file count both in the overlay and on the info line.
            photoHolder.collectionInfoTextView.setText(String.format("%d Photos", collection.getFiles().size()));
        }
        else {
            photoHolder.switcher.setDisplayedChild(0);
            photoHolder.titleTextView.setText(item.getDisplayName());
            // Single files show their display name and their creation date formatted by
            // defaultFormatter.
            photoHolder.infoTextView.setText(defaultFormatter.format(item.getCreationDate()));
        }
        
        return convertView;
    }


    @Override
    public int getCountForHeader(int header) {
        
        // sectionCache returns -1 for a header that has not been counted yet. Any stored count,
        // including 0, is therefore returned without rescanning.
        int count = this.sectionCache.get(header,-1);
        
        if (count >= 0) {
            return count;
        }
        
        count = 0;
        
        // For items whose creation dates format as A, A and B, the headers are A and B, and header
        // 0 counts 2.
        String currentHeader = this.getHeaderItem(header);
        
        PhotoSortOptions sort = PhotoSortOptions.values()[this.currentSort];
        
        for(FileEntry file : this.mItems) {
            
            switch(sort) {
            case SIZE_ASC:
            case SIZE_DES:
                // Size and title sorts return 0 from inside the loop before anything is cached.
                // With no items the loop never runs, and 0 is cached instead.
                return 0;
            case ADDED_ASC:
            case ADDED_DES: {
                String dateStr = "Unknown";
                try {
                    dateStr = defaultFormatter.format(file.getCreationDate());
                } catch (Exception e) {
                }
                if (dateStr != null && currentHeader.equals(dateStr)) {
                    count++;
                }
                break;
            }
            case OPENED: {
                String dateString = "Unknown";
                try {
                    dateString = defaultFormatter.format(file.getLastModifiedDate());
                } catch (Exception e) {               
                }
                if (dateString != null && currentHeader.equals(dateString)) {
                    count++;
                }
                break;
            }
            case TYPE: {
                String type = file.getContentType();
                if (type == null || type.length() == 0) {
                    type = "Unknown";
                }
                if (type != null && currentHeader.equals(type)) {
                    count++;
                }
                break;                    
            }
            case ALBUMS:
                // Uses the same album key as generateHeaders so that each count matches its label.
                String albumName = "Unknown";
                if (file.getContentType().equals("Collection")) {
                    albumName = file.getDisplayName();
                }
                if (currentHeader.equals(albumName)) {
                    count++;
                }
                break;
            case TITLE_ASC:
            case TITLE_DES:
                return 0;
            }
        }
        
        // The cache is keyed by header index only, so a stored count stays tied to that index
        // until sectionCache is reset.
        this.sectionCache.put(header,count);
        return count;
    }

    @Override
    public int getNumHeaders() {
        return this.mHeaders.size();
    }
}
