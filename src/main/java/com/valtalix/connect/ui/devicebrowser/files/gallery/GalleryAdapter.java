/*
 * Feeds a sectioned grid of FileEntry items and groups them under headers built from each file's
 * creation date. generateHeaders produces the distinct date headers in item order.
 * getCountForHeader recounts how many items fall under each header using the same formula, and
 * caches the result per header position. getGridView builds square cells that show either a
 * thumbnail or a file-type icon, plus a check mark and, for videos, a duration label. beginScroll
 * and endScroll toggle a flag that stops thumbnail fetches while the list moves, then rebind the
 * cells once it stops.
 */
package com.valtalix.connect.ui.devicebrowser.files.gallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.valtalix.connect.R;
import com.valtalix.connect.data.type.ConnectDeviceBrowserLayoutMode;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.devicebrowser.AbstractConnectBrowsingAdapter;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.ThumbnailScaleType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GalleryAdapter extends AbstractConnectBrowsingAdapter<FileEntry> {
  
  private static String DATE_FORMAT = "{date}";  // placeholder in the gallery header string that is replaced by the date
  
  /**
   * Read by getGridView on every bind; while it is true, cells show the file-type icon instead of
   * fetching a thumbnail.
   */
  private boolean isScrolling = false;

  public GalleryAdapter(Activity activity, List<FileEntry> items) {
    super(activity, items, 4, ConnectDeviceBrowserLayoutMode.GRID, true, null);
  }

  @Override
  protected List<String> generateHeaders() {
    ArrayList<String> headers = new ArrayList<String>();
    // A header is the localized gallery_header string with its date placeholder filled in, so
    // files whose creation dates format to the same text share one header.
    for (FileEntry file : mItems) {
      String header;
      try {
        // special header
        header = activityRef.get().getString(R.string.gallery_header);
        header = header.replace(DATE_FORMAT,  defaultFormatter.format(file.getCreationDate()));
      } catch (Exception e) {
        // Any failure, such as a missing activity or date, puts the file under this literal label
        // instead of stopping header generation.
        header = "Unknown";
      }
      // Only the first occurrence is kept, so headers appear in the order their dates are first
      // met in mItems; items dated A, A, B, A give the list [A, B].
      if (!headers.contains(header)) {
        headers.add(header);
      }
    }
    return headers;
  }

  @Override
  protected ArrayList<FileEntry> filterItemsForSearch() {
    return null;  // search is not supported
  }

  @Override
  public void startThumbnailing(boolean isLocal) {
    // thumbnails are fetched directly in getGridView
  }

  @Override
  protected void sortItems(int sortMode) {
    // Every sort mode gives the same order: newest creation date first.
    Collections.sort(mItems, new Comparator<FileEntry>(){
      @Override
      public int compare(FileEntry lhs, FileEntry rhs) {
        Date leftDate = lhs.getCreationDate();
        Date rightDate = rhs.getCreationDate();
        // The arguments are swapped relative to an ascending compare, which reverses the order, so
        // a file made later sorts before an earlier one.
        return rightDate.compareTo(leftDate);
      }
    });
  }

  @Override
  public View getHeaderView(int position, View convertView, ViewGroup parent) {
    FileHeaderViewHolder holder;
    // A fresh header view is inflated and its text views are cached in a tag; a recycled view
    // reuses the cached holder instead.
    if (convertView == null) {
      convertView = mInflater.inflate(R.layout.wfd_gallery_grid_header, parent, false);
      holder = new FileHeaderViewHolder();
      holder.addedView = (TextView) convertView.findViewById(R.id.txt_header_text);
      holder.countView = (TextView) convertView.findViewById(R.id.txt_count_text);

      // sets typefaces
      holder.addedView.setTypeface(ConnectUIFactory.getBoldTypeface());
      holder.countView.setTypeface(ConnectUIFactory.getBoldTypeface());

      convertView.setTag(holder);
    } else {
      holder = (FileHeaderViewHolder) convertView.getTag();
    }

    holder.addedView.setText(getHeaderItem(position));
    // The count is turned into text here, because setText with a bare int would treat it as a
    // string resource id.
    holder.countView.setText("" + this.getCountForHeader(position));
    return convertView;
  }

  @Override
  protected View getGridView(int position, View convertView, ViewGroup parent) {
    FileViewHolder fileHolder;
    if (convertView == null) {
      fileHolder = new FileViewHolder();
      convertView = mInflater.inflate(R.layout.wfd_files_grid_item, parent, false);
      // if the parent width is 0 then we have to set the layout mode to LIST
      // otherwise use GRID
      int dimension = parent.getWidth() / 3;
      if (dimension == 0) {
        fileHolder.mode = ConnectDeviceBrowserLayoutMode.LIST;
      } else {
        fileHolder.mode = ConnectDeviceBrowserLayoutMode.GRID;
      }

      // Cells are square and one third of the parent width: a 1080-pixel parent gives 360 by 360,
      // while a width under 3 gives 0 and selects LIST mode above.
      convertView.setLayoutParams(new AbsListView.LayoutParams(dimension, dimension));

      fileHolder.switcher = (ViewSwitcher) convertView;
      fileHolder.fileThumbnailView = (ImageView) convertView.findViewById(R.id.img_files_grid_item_thumb);
      fileHolder.fileThumbnailNewView = convertView.findViewById(R.id.new_bar2);
      fileHolder.fileThumbnailCheckedView = (ImageView) convertView.findViewById(R.id.img_files_grid_item_check_thumb2);

      fileHolder.fileIconView = (ImageView) convertView.findViewById(R.id.img_files_grid_view_file_icon);
      fileHolder.fileNameView = (TextView) convertView.findViewById(R.id.txt_files_grid_view_file_name_text);
      fileHolder.fileIconNewView = convertView.findViewById(R.id.new_bar);
      fileHolder.fileCheckedView = (ImageView) convertView.findViewById(R.id.img_files_grid_item_check_thumb);
      fileHolder.fileDurationView = (TextView) convertView.findViewById(R.id.file_duration_view);

      // sets typefaces
      fileHolder.fileNameView.setTypeface(ConnectUIFactory.getRegularTypeface());
      fileHolder.fileDurationView.setTypeface(ConnectUIFactory.getRegularTypeface());

      convertView.setTag(fileHolder);
    } else {
      fileHolder = (FileViewHolder) convertView.getTag();
    }

    FileEntry file = getItem(position);
    // Both new-item bars are hidden on every bind, so a recycled cell never carries one over.
    fileHolder.fileThumbnailNewView.setVisibility(View.GONE);
    fileHolder.fileIconNewView.setVisibility(View.GONE);
    // name
    String name = file.getDisplayName();
    // A missing or empty display name falls back to the file extension.
    if (name == null || name.length() == 0) {
      name = file.getExtension();
    }
    fileHolder.fileNameView.setText(name);

    // thumbnail
    Bitmap image = null;
    // The 192 by 192 center-cropped thumbnail is requested only when not scrolling; during a
    // scroll image stays null and the icon branch below runs.
    if (!isScrolling) {
      image = file.getThumbnail(192, 192, ThumbnailScaleType.TST_CenterCrop);
    }
    if (image == null) {
      // no thumbnail, just use the extension icon, and show the short name as well
      fileHolder.switcher.setDisplayedChild(1);
      // icon
      fileHolder.fileIconView.setImageResource(ConnectUIFactory.getResourceForFileType(file));
    } else {
      // show square thumbnail in place of icon
      fileHolder.fileIconView.setImageBitmap(image);
      fileHolder.fileThumbnailView.setImageBitmap(image);
      // Child 0 of the switcher is the thumbnail layout and child 1 is the icon layout, matching
      // the indexes used in both branches.
      fileHolder.switcher.setDisplayedChild(0);
    }

    // checkmark
    if (isItemChecked(position)) {
      // Both check views are set in each branch because either switcher child may be the one on
      // screen.
      fileHolder.fileCheckedView.setVisibility(View.VISIBLE);
      fileHolder.fileThumbnailCheckedView.setVisibility(View.VISIBLE);
    } else {
      fileHolder.fileCheckedView.setVisibility(View.GONE);
      fileHolder.fileThumbnailCheckedView.setVisibility(View.GONE);
    }

    // duration
    if (file.isSupportedVideo()) {
      long duration = file.getVideoDuration();
      // A duration of zero or less hides the label rather than showing 0:00.
      if (duration > 0) {
        // Milliseconds are split into clock fields: 3725000 ms gives 1 hour, 2 minutes and 5
        // seconds, shown as 1:02:05, while 125000 ms shows as 2:05 and 45000 ms as 0:45.
        int seconds = (int) (duration / 1000) % 60;
        int minutes = (int) ((duration / 1000 / 60) % 60);
        int hours = (int) ((duration / 1000 / 60 / 60) % 24);
        String durationText;
        if (hours > 0) {
          durationText = String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        } else if (minutes > 0) {
          durationText = String.format(Locale.US, "%d:%02d", minutes, seconds);
        } else {
          durationText = String.format(Locale.US, "0:%02d", seconds);
        }
        fileHolder.fileDurationView.setText(durationText);
        fileHolder.fileDurationView.setVisibility(View.VISIBLE);
      } else {
        fileHolder.fileDurationView.setVisibility(View.GONE);
      }
    } else {
      fileHolder.fileDurationView.setVisibility(View.GONE);
    }

    return convertView;
  }

  /**
   * Returns the given view untouched, so nothing is bound for rows requested in list form.
   */
  @Override
  protected View getListView(int position, View convertView, ViewGroup parent) {
    // not implemented for this display mode
    return convertView;
  }

  @Override
  public int getCountForHeader(int position) {
    // sectionCache maps a header position to its item count, with -1 meaning the count is not yet
    // computed.
    int cacheCount = sectionCache.get(position, -1);
    if (cacheCount < 0) {
      cacheCount = 0;
      String currentHeader = getHeaderItem(position);

      // Counts by rebuilding each item's header with the same formula as generateHeaders; if the
      // two formulas diverge, counts stop matching their headers.
      for (FileEntry file : mItems) {
        String header;
        try {
          // special header
          header = activityRef.get().getString(R.string.gallery_header);
          header = header.replace(DATE_FORMAT,  defaultFormatter.format(file.getCreationDate()));
        } catch (Exception e) {
          header = "Unknown";
        }
        if (header != null) {
          if (currentHeader.equals(header)) {
            cacheCount++;
          }
        }
      }
      sectionCache.put(position, cacheCount);
    }
    return cacheCount;
  }

  @Override
  public int getNumHeaders() {
    return mHeaders.size();
  }

  /**
   * Sets scroll state so that we know we should skip image thumbnails.
   */
  public void beginScroll() {
    isScrolling = true;
  }

  /**
   * Notifies the adapter that the scroll has stopped and refreshes the views.
   */
  public void endScroll() {
    isScrolling = false;
    // Rebinding the visible cells lets getGridView fetch the thumbnails it skipped while
    // isScrolling was true.
    notifyDataSetChanged();
  }

  // View holder
  protected static class FileHeaderViewHolder {
    public TextView addedView;
    public TextView countView;
  }

  // View holder
  protected static class FileViewHolder extends AbstractConnectBrowsingAdapter.ViewHolder {
    // for thumbnails
    public ViewSwitcher switcher;
    public View fileThumbnailNewView;
    public ImageView fileThumbnailView;
    public ImageView fileThumbnailCheckedView;

    // for grid icons
    public ImageView fileIconView;
    public View fileIconNewView;
    public TextView fileNameView;

    // for all
    public ImageView fileCheckedView;
    public TextView fileInfoView;
    public TextView fileDurationView;  // for video
  }
}
