/*
 * Adapts a cursor of MediaStore audio rows into list rows that show the file name, the formatted
 * size and the album art, and keeps a set of checked items keyed by each row's file path. newView
 * inflates a row and caches its child views in a ViewHolder stored as the view's tag. bindView
 * reads that tag back and fills the row from the cursor's current position. setItemChecked and
 * isItemChecked move the constructor's cursor to a row index, read its DATA column, and then
 * change or query the set. Each change to the set calls notifyDataSetChanged so that bound rows
 * redraw their check marks.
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

import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.squareup.picasso.Picasso;
import com.lorberia.sdk.impl.WearableSDK;

import java.util.HashSet;

public class MusicListCursorAdapter extends AbstractCursorAdapter {
    private boolean isScrolling = false;
    /**
     * Paths from the DATA column of checked rows. Because it is a set, checking the same path
     * twice keeps one entry, and rows that share a path are checked together.
     */
    HashSet<String> checkedItems = new HashSet<String>();
    /**
     * The cursor given to the constructor. The check methods move it by row index, so its position
     * changes after they run.
     */
    private Cursor mCursor = null;
    private Context mContext = null;
    private LayoutInflater mInflater;

    public MusicListCursorAdapter(Context context, Cursor c) {
        super(context, c);
        mContext = context;
        mCursor = c;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Holds child views that newView looks up once, so each later bindView on that row reuses them
     * without searching the layout again.
     */
    static private class ViewHolder {
        public TextView fileNameView;
        public ImageView fileIconView;
        public TextView fileInfoView;
        public View fileIconNewView;
        public ImageView fileCheckedView;
        public ImageView fileThumbnailView;
        public View fileThumbnailNewView;
        public ImageView fileThumbnailCheckedView;
        public TextView fileDurationView;
    }

    /**
     * Inflates the row layout without attaching it to parent, finds its child views once, applies
     * the regular typeface and hides the duration view, which bindView never touches.
     */
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View convertView = mInflater.inflate(R.layout.wfd_files_list_item, parent,
                false);

        final MusicListCursorAdapter.ViewHolder fileHolder = new MusicListCursorAdapter.ViewHolder();
        fileHolder.fileIconView = (ImageView) convertView.findViewById(R.id.img_files_list_item_file_icon);
        fileHolder.fileCheckedView = (ImageView) convertView.findViewById(R.id.img_files_list_item_check_icon);
        fileHolder.fileNameView = (TextView) convertView.findViewById(R.id.txt_files_list_item_file_name_text);
        fileHolder.fileInfoView = (TextView) convertView.findViewById(R.id.txt_files_list_item_file_info_text);
        fileHolder.fileIconNewView = convertView.findViewById(R.id.new_bar_list);
        fileHolder.fileDurationView = (TextView) convertView.findViewById(R.id.file_duration_view);
        fileHolder.fileNameView.setTypeface(ConnectUIFactory
                .getRegularTypeface());
        fileHolder.fileInfoView.setTypeface(ConnectUIFactory
                .getRegularTypeface());
        fileHolder.fileDurationView.setTypeface(ConnectUIFactory.getRegularTypeface());
        fileHolder.fileDurationView.setVisibility(View.GONE);

        // bindView casts this tag back to ViewHolder, so every view it receives must have come
        // from newView.
        convertView.setTag(fileHolder);

        return convertView;
    }

    /**
     * Column indexes are looked up by name on every call, so the cursor must carry DATA,
     * DISPLAY_NAME, ALBUM_ID and SIZE, as well as _ID and DURATION.
     */
    public void bindView(View convertView, Context context, Cursor cursor) {
        MusicListCursorAdapter.ViewHolder fileHolder = (MusicListCursorAdapter.ViewHolder) convertView.getTag();

        int column_id = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
        int column_album_filepath = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
        int column_name = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
        int column_duration = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
        int column_albumID_path = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
        int column_filesize = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);

        String path = cursor.getString(column_album_filepath);
        String name = cursor.getString(column_name);
        int id = cursor.getInt(column_id);
        int albumID = cursor.getInt(column_albumID_path);
        long duration = cursor.getLong(column_duration);
        long fileSize = cursor.getLong(column_filesize);
        String sizeString = WearableSDK.formatSizeMB(fileSize, true);

        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
        Uri thumbUri = ContentUris.withAppendedId(sArtworkUri, albumID);

        // Picasso shows the music placeholder until the art loads, then scales it to 256x256 with
        // a center crop. A new request on the same ImageView replaces any earlier one, so a
        // recycled row shows this row's art.
        Picasso.with(context)
                .load(thumbUri)
                .placeholder(R.drawable.wxd_music_icon_padding)
                .resize(256, 256)
                .centerCrop()
                .into(fileHolder.fileIconView);

        // Both branches set visibility because a recycled row may still show the previous row's
        // check mark.
        if (checkedItems.contains(path)) {
            fileHolder.fileCheckedView.setVisibility(View.VISIBLE);
        } else {
            fileHolder.fileCheckedView.setVisibility(View.GONE);
        }

        fileHolder.fileNameView.setText(name);
        fileHolder.fileNameView.setVisibility(View.VISIBLE);
        fileHolder.fileIconNewView.setVisibility(View.GONE);
        fileHolder.fileInfoView.setText(sizeString);
    }

    public void beginScroll() {
        isScrolling = true;
    }

    /**
     * Clears the flag and redraws the visible rows.
     */
    public void endScroll() {
        isScrolling = false;
        notifyDataSetChanged();
    }

    public int getNumCheckedItems() {
        return checkedItems.size();
    }

    /**
     * Returns the live set rather than a copy, so changes made through it do not trigger
     * notifyDataSetChanged.
     */
    public HashSet<String> getCheckedItems() {
        return checkedItems;
    }

    public void clearCheckedItems() {
        checkedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Reads the path at position from the constructor cursor, then adds or removes it. Removing an
     * absent path does nothing. The rows are redrawn afterwards.
     */
    public void setItemChecked(int position, boolean isChecked) {
        mCursor.moveToPosition(position);
        int fileIndex = mCursor.getColumnIndex(MediaStore.Audio.Media.DATA);
        String fileName = mCursor.getString(fileIndex);
        if (isChecked) {
            checkedItems.add(fileName);
        } else {
            checkedItems.remove(fileName);
        }

        notifyDataSetChanged();
    }

    /**
     * Same lookup as setItemChecked, and it also leaves the cursor at position.
     */
    public boolean isItemChecked(int position) {
        mCursor.moveToPosition(position);
        int fileIndex = mCursor.getColumnIndex(MediaStore.Audio.Media.DATA);
        String fileName = mCursor.getString(fileIndex);
        return checkedItems.contains(fileName);
    }
}
