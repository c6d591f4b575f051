/*
 * Adapts a cursor of MediaStore video rows into grid cells. Each cell shows a thumbnail, the name,
 * a formatted duration and a badge when the file lies under the micro SD path, and checked items
 * are kept as a set of file paths. The constructor resolves the micro SD path once through
 * RealStoragePathLibrary. newView inflates a cell whose root is a ViewSwitcher and caches its
 * children in a ViewHolder tag. bindView resets the switcher and fills the cell from the cursor's
 * current row. The check methods move the constructor's cursor, read the DATA column, update the
 * set and redraw through notifyDataSetChanged.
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
import java.util.Locale;

public class VideosCursorAdapter extends AbstractCursorAdapter {
    private boolean isScrolling = false;
    HashSet<String> checkedItems = new HashSet<String>();
    private Cursor mCursor = null;
    private Context mContext = null;
    private LayoutInflater mInflater;
    /**
     * Prefix compared against each video's path in bindView. When it is null, the SD badge is
     * hidden on every cell.
     */
    String microSDPath = null;

    public VideosCursorAdapter(Context context, Cursor c) {
        super(context, c);
        mContext = context;
        mCursor = c;
        mInflater = LayoutInflater.from(context);

        // Resolved once here, so cells bound later use the path found at construction.
        RealStoragePathLibrary realPath = new RealStoragePathLibrary(context);
        microSDPath = realPath.getMicroSDStoragePath();
    }

    static private class ViewHolder {
        public TextView fileNameView;
        public ImageView fileIconView;
        public TextView fileInfoView;
        public View fileIconNewView;
        public ImageView fileCheckedView;
        public ViewSwitcher switcher;
        public ImageView fileThumbnailView;
        public View fileThumbnailNewView;
        public ImageView fileThumbnailCheckedView;
        public TextView fileDurationView;
        public ImageView sdCardImageView;
    }

    /**
     * The root of the grid layout is cast to ViewSwitcher, so that layout must have one at its
     * root. The cell is then cached in a ViewHolder, and the name and duration views get the
     * regular typeface.
     */
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View convertView = mInflater.inflate(R.layout.wfd_photos_grid_item, parent,
                false);

        final VideosCursorAdapter.ViewHolder fileHolder = new VideosCursorAdapter.ViewHolder();
        fileHolder.switcher = (ViewSwitcher) convertView;
        fileHolder.fileThumbnailView = (ImageView) convertView.findViewById(R.id.img_files_grid_item_thumb);
        fileHolder.fileThumbnailNewView = convertView.findViewById(R.id.new_bar2);
        fileHolder.fileThumbnailCheckedView = (ImageView) convertView.findViewById(R.id.img_files_grid_item_check_thumb2);
        fileHolder.sdCardImageView = (ImageView) convertView.findViewById(R.id.img_sd_card);

        fileHolder.fileIconView = (ImageView) convertView.findViewById(R.id.img_files_grid_view_file_icon);
        fileHolder.fileNameView = (TextView) convertView.findViewById(R.id.txt_files_grid_view_file_name_text);
        fileHolder.fileIconNewView = convertView.findViewById(R.id.new_bar);
        fileHolder.fileCheckedView = (ImageView) convertView.findViewById(R.id.img_files_grid_item_check_thumb);
        fileHolder.fileDurationView = (TextView) convertView.findViewById(R.id.file_duration_view);
        fileHolder.fileNameView.setTypeface(ConnectUIFactory
                .getRegularTypeface());
        fileHolder.fileDurationView.setTypeface(ConnectUIFactory
                .getRegularTypeface());

        // bindView casts this tag back to ViewHolder, so each view it binds must have come from
        // newView.
        convertView.setTag(fileHolder);

        return convertView;
    }

    public void bindView(View convertView, Context context, Cursor cursor) {
        VideosCursorAdapter.ViewHolder fileHolder = (VideosCursorAdapter.ViewHolder)convertView.getTag();
        // Returns to the first child on every bind, so a recycled cell does not keep whichever
        // child its previous row left displayed.
        fileHolder.switcher.setDisplayedChild(0);

        // The cursor must carry BUCKET_DISPLAY_NAME, _ID, DATA, DISPLAY_NAME and DURATION, and
        // each is looked up by name on every bind.
        int column_bucket_path = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
        int column_id = cursor.getColumnIndex(MediaStore.Video.Media._ID);
        int column_image_filepath = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
        int column_name = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
        int column_duration = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);

        String bucketPath = cursor.getString(column_bucket_path);
        String name = cursor.getString(column_name);
        int id = cursor.getInt(column_id);
        String path = cursor.getString(column_image_filepath);
        long duration = cursor.getLong(column_duration);

        // A zero or negative duration hides the label. Otherwise the milliseconds are split into
        // fields: 3725000 gives seconds 3725 % 60 = 5, minutes 62 % 60 = 2 and hours 1, shown as
        // 1:02:05. 90000 gives 1:30, and 45000 gives 0:45. Hours are taken modulo 24, so 25 hours
        // shows as 1.
        if (duration > 0) {
            int hours, minutes, seconds;

            seconds = (int)(duration / 1000) % 60;
            minutes = (int)((duration / (60 * 1000)) % 60);
            hours = (int)((duration / (60 * 60 * 1000)) % 24);

            String durationStr;

            // Locale.US keeps ASCII digits whatever the device locale. Minutes are padded to two
            // digits only when hours lead.
            if (hours > 0) {
                durationStr = String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
            } else if (minutes > 0) {
                durationStr = String.format(Locale.US, "%d:%02d", minutes, seconds);
            } else {
                durationStr = String.format(Locale.US, "0:%02d", seconds);
            }

            fileHolder.fileDurationView.setText(durationStr);
            fileHolder.fileDurationView.setVisibility(View.VISIBLE);
        } else {
            fileHolder.fileDurationView.setVisibility(View.GONE);
        }

        // A plain prefix match, e.g. with microSDPath /storage/abcd the path
        // /storage/abcd/Movies/a.mp4 gets the badge.
        if (microSDPath != null && path.startsWith(microSDPath)) {
            fileHolder.sdCardImageView.setVisibility(View.VISIBLE);
        } else {
            fileHolder.sdCardImageView.setVisibility(View.GONE);
        }

        // The row ID is appended to the external video content URI, e.g. ID 57 ends in /57.
        // Picasso loads from that URI, scales to 200x200 and center-crops.
        Uri videoURI = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                Integer.toString(id));

        Picasso.with(context)
                .load(videoURI)
                .resize(200, 200)
                .centerCrop()
                .into(fileHolder.fileThumbnailView);

        // Set in both branches because a recycled cell may still show the previous row's check
        // mark.
        if (checkedItems.contains(path)) {
            fileHolder.fileCheckedView.setVisibility(View.VISIBLE);
        } else {
            fileHolder.fileCheckedView.setVisibility(View.GONE);
        }

        fileHolder.fileNameView.setText(name);
    }

    /**
     * Queries the video thumbnails table for MINI_KIND rows whose VIDEO_ID equals fileId. It
     * returns the DATA path of the first row, or null when no row matches. The finally block
     * closes the cursor even when reading throws.
     */
    String getThumbnailPathForLocalFile(long fileId) {
        Cursor thumbCursor = null;
        String thumbPath = null;

        try {
            thumbCursor = mContext.getContentResolver().query(
                    MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                    null,
                    MediaStore.Video.Thumbnails.VIDEO_ID + " = " + fileId + " AND " +
                            MediaStore.Video.Thumbnails.KIND + " = " + MediaStore.Video.Thumbnails.MINI_KIND,
                    null,
                    null
            );

            if (thumbCursor.moveToFirst()) {
                int thumbColumn = thumbCursor.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA);

                thumbPath = thumbCursor.getString(thumbColumn);
            }
        } finally {
            if (thumbCursor != null) {
                thumbCursor.close();
            }
        }

        return thumbPath;
    }

    public void beginScroll() {
        isScrolling = true;
    }

    public void endScroll() {
        // Clears the flag and redraws the visible cells.
        isScrolling = false;
        notifyDataSetChanged();
    }

    public int getNumCheckedItems() {
        return checkedItems.size();
    }

    public HashSet<String> getCheckedItems() {
        // Returns the live set rather than a copy, so edits made through it skip
        // notifyDataSetChanged.
        return checkedItems;
    }

    public void clearCheckedItems() {
        checkedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Reads the path at position from the constructor cursor, then adds or removes it. Removing an
     * absent path changes nothing. Afterwards the cells are redrawn.
     */
    public void setItemChecked(int position, boolean isChecked) {
        mCursor.moveToPosition(position);
        int fileIndex = mCursor.getColumnIndex(MediaStore.Video.Media.DATA);
        String fileName = mCursor.getString(fileIndex);
        if (isChecked) {
            checkedItems.add(fileName);
        } else {
            checkedItems.remove(fileName);
        }

        notifyDataSetChanged();
    }

    /**
     * Uses the same lookup as setItemChecked and leaves the cursor at position.
     */
    public boolean isItemChecked(int position) {
        mCursor.moveToPosition(position);
        int fileIndex = mCursor.getColumnIndex(MediaStore.Video.Media.DATA);
        String fileName = mCursor.getString(fileIndex);
        return checkedItems.contains(fileName);
    }
}
