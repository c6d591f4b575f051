package com.valtalix.connect.ui.devicebrowser.files.gallery;

import android.content.Context;
import android.database.Cursor;
import android.widget.CursorAdapter;

import java.util.HashSet;

public abstract class AbstractCursorAdapter extends CursorAdapter {

    /**
     * @param context The context
     * @param c The cursor from which to get the data.
     */
    public AbstractCursorAdapter(Context context, Cursor c) {
        // Flags 0 leave out auto-requery and content-observer registration, so new data reaches
        // the adapter only when the caller supplies a new cursor.
        super(context, c, 0);
    }

    /**
     * Call when the scrolling starts to indicate to the adapter that
     * any heavy work in bindView should be stopped.
     * Call endScroll to undo this action.
     */
    public abstract void beginScroll();

    /**
     * Undo the action taken from beginScroll.  This may have the side effect
     * of changing data in the CursorAdapter so the caller must regard this as
     * a call to notifyDataSetChanged.  The caller is expected to follow this
     * up with a call to CursorAdapter.notifyDataSetChanged.
     */
    public abstract void endScroll();

    public abstract void setItemChecked(int position, boolean isChecked);

    public abstract boolean isItemChecked(int position);

    public abstract int getNumCheckedItems();

    public abstract void clearCheckedItems();

    public abstract HashSet<String> getCheckedItems();

}
