/*
 * Binds rows of a MediaStore image cursor to photo grid cells. newView inflates a cell and caches
 * its child views in a holder. bindView reads the row's id, path and display name, loads a 200 by
 * 200 center-cropped thumbnail with Picasso from the image's content URI, badges photos stored
 * under the microSD path, and shows a check mark for selected rows. Selection is kept as a set of
 * file paths rather than positions. To look up a row's path, setItemChecked and isItemChecked move
 * the cursor given at construction.
 */
package com.valtalix.connect.ui.devicebrowser.files.gallery;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.devicebrowser.files.RealStoragePathLibrary;
import com.squareup.picasso.Picasso;

import java.util.HashSet;

public class GalleryCursorAdapter extends AbstractCursorAdapter {

  private boolean isScrolling = false;
  /**
   * Holds the DATA column paths of checked photos; bindView, getNumCheckedItems and the check
   * methods all read this one set.
   */
  HashSet<String> checkedItems = new HashSet<String>();
  /**
   * The cursor given to the constructor, which setItemChecked and isItemChecked move to reach a
   * row by position.
   */
  private Cursor mCursor = null;

  private Picasso picasso = null;
  private LayoutInflater mInflater;

  /**
   * Path prefix of the microSD card; when it is null, no cell shows the SD card badge.
   */
  String microSDPath = null;

  public GalleryCursorAdapter(Context context, Cursor c) {
    super(context, c);

    mCursor = c;

    mInflater = LayoutInflater.from(context);

    // The path is resolved once here and reused for every bind.
    RealStoragePathLibrary realPath = new RealStoragePathLibrary(context);
    microSDPath = realPath.getMicroSDStoragePath();
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    View retView =  mInflater.inflate(R.layout.wfd_photos_grid_item, parent, false);

    ViewHolder holder = new ViewHolder();
    
    holder.switcher = (ViewSwitcher) retView;
    holder.fileThumbnailView = (ImageView) retView.findViewById(R.id.img_files_grid_item_thumb);
    holder.fileThumbnailNewView = retView.findViewById(R.id.new_bar2);
    holder.fileThumbnailCheckedView = (ImageView) retView.findViewById(R.id.img_files_grid_item_check_thumb2);
    holder.sdCardImageView = (ImageView) retView.findViewById(R.id.img_sd_card);
    holder.fileIconView = (ImageView) retView.findViewById(R.id.img_files_grid_view_file_icon);
    holder.fileNameView = (TextView) retView.findViewById(R.id.txt_files_grid_view_file_name_text);
    holder.fileIconNewView = retView.findViewById(R.id.new_bar);
    holder.fileCheckedView = (ImageView) retView.findViewById(R.id.img_files_grid_item_check_thumb);
    holder.fileDurationView = (TextView) retView.findViewById(R.id.file_duration_view);

    // sets typefaces
    holder.fileNameView.setTypeface(ConnectUIFactory.getRegularTypeface());
    holder.fileDurationView.setTypeface(ConnectUIFactory.getRegularTypeface());

    retView.setTag(holder);
    
    return retView;
  }

  @Override
  public void bindView(final View retView, Context context, Cursor cursor) {
    ViewHolder holder = (ViewHolder) retView.getTag();

    // A recycled cell may have been left on another switcher child, so each bind resets it to the
    // thumbnail layout.
    holder.switcher.setDisplayedChild(0);
    //    ----------------------------------------------------------------------------------------------------
    //    Look up indexes of data that will be required
    //    ----------------------------------------------------------------------------------------------------
    int bucketDisplayNameColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
    // Columns are looked up by name on each bind rather than assumed to sit at fixed positions.
    int thumbnailIDColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
    int thumbnailDATAColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
    int fileNameColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
    int fileOrientationIndex = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);

    //    ----------------------------------------------------------------------------------------------------
    //    Read Intermediate data from the cursor
    //    ----------------------------------------------------------------------------------------------------
    String strGalleryName = cursor.getString(bucketDisplayNameColumnIndex);
    String strPictureName = cursor.getString(fileNameColumnIndex);
    int mThumbId = cursor.getInt(thumbnailIDColumnIndex);
    String photoPath = cursor.getString(thumbnailDATAColumnIndex);
    String orientationString = cursor.getString(fileOrientationIndex);
    
    // A photo whose path starts with the microSD prefix gets the SD card badge; the badge is set
    // in both branches so recycled cells reset.
    if (microSDPath != null && photoPath.startsWith(microSDPath)) {
      holder.sdCardImageView.setVisibility(View.VISIBLE);
    } else {
      holder.sdCardImageView.setVisibility(View.GONE);
    }
    
    // The thumbnail URI is the external images content URI with the row id appended as a path
    // segment, so id 42 becomes that URI followed by /42.
    Uri imageURI = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, java.lang.Integer.toString(mThumbId));
    // Picasso loads asynchronously into the ImageView, and binding the same view again replaces
    // the earlier request for it.
    Picasso.with(context)
      .load(imageURI)
      .resize(200, 200)
      .centerCrop()
      .into(holder.fileThumbnailView);

    //    ----------------------------------------------------------------------------------------------------
    //    Draw the view
    //    Order:
    //    1. Draw photo thumbnail
    //    2. Draw Check Mark
    //    3. Draw File Name
    //    ----------------------------------------------------------------------------------------------------

    //    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // if this photo is checked, show the check mark.
    //    ////////////////////////////////////////////////////////////////////////////////////////////////////
    if ( checkedItems.contains(photoPath) ) {
      // The check state is found by path, so it follows the photo rather than its row position.
      holder.fileCheckedView.setVisibility(View.VISIBLE);
    } else {
      holder.fileCheckedView.setVisibility(View.GONE);
    }

    holder.fileNameView.setText(strPictureName);
  }

  @Override
  public void beginScroll() {
    isScrolling = true;
  }

  @Override
  public void endScroll() {
    isScrolling = false;
    // Rebinds the visible cells once scrolling stops.
    notifyDataSetChanged();
  }
  
  @Override
  public int getNumCheckedItems() {
    return checkedItems.size();
  }
  @Override
  public HashSet<String> getCheckedItems() {
    // Returns the adapter's own set rather than a copy, so a caller's changes to it alter which
    // cells show a check mark.
    return checkedItems;
  }
  @Override
  public void clearCheckedItems() {
    checkedItems.clear();
    // Notifying rebinds the visible cells so their check marks disappear.
    notifyDataSetChanged();
  }
  @Override
  public void setItemChecked(int position, boolean isChecked) {
    // Moves the cursor to the row and reads its path, which becomes the key in checkedItems in
    // place of the position.
    mCursor.moveToPosition(position);
    int thumbnailDATAColumnIndex = mCursor.getColumnIndex(MediaStore.Images.Media.DATA);
    String photoPath = mCursor.getString(thumbnailDATAColumnIndex);
    if (isChecked) {
      // Adding a path already present, or removing one that is absent, leaves the set unchanged.
      checkedItems.add(photoPath);
    } else {
      checkedItems.remove(photoPath);
    }
    notifyDataSetChanged();
  }
  @Override
  public boolean isItemChecked(int position) {
    mCursor.moveToPosition(position);
    int thumbnailDATAColumnIndex = mCursor.getColumnIndex(MediaStore.Images.Media.DATA);
    String photoPath = mCursor.getString(thumbnailDATAColumnIndex);
    return checkedItems.contains(photoPath);
  }

  /**
   * Child views of one cell, stored as the cell's tag in newView and read back in bindView to
   * avoid repeated lookups.
   */
  private static class ViewHolder {
    // for thumbnails
    public ViewSwitcher switcher;
    public View fileThumbnailNewView;
    public ImageView fileThumbnailView;
    public ImageView fileThumbnailCheckedView;
    public ImageView sdCardImageView;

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
