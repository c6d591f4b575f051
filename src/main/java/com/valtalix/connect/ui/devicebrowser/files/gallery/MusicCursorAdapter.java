/*
 * Binds rows of a MediaStore audio cursor to music grid cells. Each bind reads the track's id,
 * path, display name and album id. It then shows the album art through Picasso with a music icon
 * as placeholder, and shows a check mark when the path is selected. As in the photo adapter,
 * selection is a set of DATA paths, and setItemChecked and isItemChecked move the
 * construction-time cursor to read a row's path.
 */
package com.valtalix.connect.ui.devicebrowser.files.gallery;

import android.content.ContentUris;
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
import com.squareup.picasso.Picasso;

import java.util.HashSet;

public class MusicCursorAdapter extends AbstractCursorAdapter {

  private boolean isScrolling = false;
  /**
   * Paths of checked tracks from the DATA column, shared by bindView and the selection methods.
   */
  HashSet<String> checkedItems = new HashSet<String>();
  /**
   * The cursor given to the constructor, which setItemChecked and isItemChecked reposition.
   */
  private Cursor mCursor = null;
  private Context mContext = null;

  private LayoutInflater mInflater;
 
  public MusicCursorAdapter(Context context, Cursor c) {
    super(context, c);

    mContext = context;
    mCursor = c;

    mInflater = LayoutInflater.from(context);

  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    View retView =  mInflater.inflate(R.layout.wfd_music_grid_item, parent, false);

    ViewHolder holder = new ViewHolder();
    
    holder.switcher = (ViewSwitcher) retView;
    holder.fileThumbnailView = (ImageView) retView.findViewById(R.id.img_files_grid_item_thumb);
    holder.fileThumbnailNewView = retView.findViewById(R.id.new_bar2);
    holder.fileThumbnailCheckedView = (ImageView) retView.findViewById(R.id.img_files_grid_item_check_thumb2);
    holder.fileIconView = (ImageView) retView.findViewById(R.id.img_files_grid_view_file_icon);
    holder.fileNameView = (TextView) retView.findViewById(R.id.file_name_view);
    holder.fileIconNewView = retView.findViewById(R.id.new_bar);
    holder.fileCheckedView = (ImageView) retView.findViewById(R.id.img_files_grid_item_check_thumb);

    // sets typefaces
    holder.fileNameView.setTypeface(ConnectUIFactory.getRegularTypeface());
    // The name label is made visible here and again on each bind.
    holder.fileNameView.setVisibility(View.VISIBLE);

    retView.setTag(holder);
    
    return retView;
  }

  @Override
  public void bindView(final View retView, Context context, Cursor cursor) {
    ViewHolder holder = (ViewHolder) retView.getTag();

    // Resets a recycled cell to the thumbnail layout before binding.
    holder.switcher.setDisplayedChild(0);
    //    ----------------------------------------------------------------------------------------------------
    //    look up column indexes for music files
    //    ----------------------------------------------------------------------------------------------------
    int tempIDColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
    int tempDATAColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
    int tempTITLEColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
    cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
    int tempALBUMIDColumnindex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);

    //    ----------------------------------------------------------------------------------------------------
    //    Read Intermediate data from the cursor
    //    ----------------------------------------------------------------------------------------------------
    
    int IDTemp = cursor.getInt(tempIDColumnIndex);
    // The path is the selection key, the display name is the label, and the album id picks the
    // artwork.
    String DATATemp = cursor.getString(tempDATAColumnIndex);
    String TITLETemp = cursor.getString(tempTITLEColumnIndex);
    int ALBUMIDTemp = cursor.getInt(tempALBUMIDColumnindex);

    // display thumbnail image
    Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
    // Album art is addressed by album id: album 7 becomes the albumart URI followed by /7, so all
    // tracks of one album load the same image.
    Uri thumbUri = ContentUris.withAppendedId(sArtworkUri, ALBUMIDTemp);
    // The placeholder icon shows while the artwork loads, and the image is cropped to fill 256 by
    // 256.
    Picasso.with(context).load(thumbUri).placeholder(R.drawable.wxd_music_icon_padding).resize(256, 256).centerCrop().into(holder.fileThumbnailView);
    
    // if this file is checked, show the check mark.
    if ( checkedItems.contains(DATATemp) ) {
      // Visibility is set in both branches so a recycled cell does not keep a check mark.
      holder.fileCheckedView.setVisibility(View.VISIBLE);
    } else {
      holder.fileCheckedView.setVisibility(View.GONE);
    }
    holder.fileNameView.setText(TITLETemp);
    holder.fileNameView.setVisibility(View.VISIBLE);
  }

  @Override
  public void beginScroll() {
    isScrolling = true;
  }

  @Override
  public void endScroll() {
    isScrolling = false;
    // Rebinds the visible cells after scrolling stops.
    notifyDataSetChanged();
  }
  @Override
  public int getNumCheckedItems() {
    return checkedItems.size();
  }
  @Override
  public HashSet<String> getCheckedItems() {
    // Returns the live set rather than a copy, so changes made by the caller show up in the check
    // marks.
    return checkedItems;
  }
  @Override
  public void clearCheckedItems() {
    checkedItems.clear();
    notifyDataSetChanged();
  }
  @Override
  public void setItemChecked(int position, boolean isChecked) {
    // Looks up the row's path by position, then adds or removes it; a duplicate add or an absent
    // path leaves the set unchanged.
    mCursor.moveToPosition(position);
    int DataColumn = mCursor.getColumnIndex(MediaStore.Audio.Media.DATA);
    String DataString = mCursor.getString(DataColumn);
    if (isChecked) {
      checkedItems.add(DataString);
    } else {
      checkedItems.remove(DataString);
    }
    notifyDataSetChanged();
  }
  @Override
  public boolean isItemChecked(int position) {
    // Answers by path, so a track stays checked whatever its row position.
    mCursor.moveToPosition(position);
    int DataColumn = mCursor.getColumnIndex(MediaStore.Audio.Media.DATA);
    String DataString = mCursor.getString(DataColumn);
    return checkedItems.contains(DataString);
  }

  /**
   * Child views of one music cell, cached as the cell's tag by newView and read back in bindView.
   */
  private static class ViewHolder {
    // for thumbnail
    public ViewSwitcher switcher;
    public View fileThumbnailNewView;
    public ImageView fileThumbnailView;
    public ImageView fileThumbnailCheckedView;

    // for grid icon
    public ImageView fileIconView;
    public View fileIconNewView;
    public TextView fileNameView;

    // for all
    public ImageView fileCheckedView;
    public TextView fileInfoView;
    public TextView fileDurationView;  // for video
  }
}
