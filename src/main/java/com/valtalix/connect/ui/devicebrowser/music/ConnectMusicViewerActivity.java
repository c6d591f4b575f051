/*
 * Photo viewer screen that shows a layout and an options menu. Each of its five menu items only
 * shows a short toast and reports the event as handled; every other item id goes to the base
 * class.
 */
package com.valtalix.connect.ui.devicebrowser.music;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.valtalix.connect.AbstractConnectActivity;
import com.valtalix.connect.R;

public class ConnectMusicViewerActivity extends AbstractConnectActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wmd_photos_viewer_activity);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.wmd_photos_viewer_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = false;

        switch (item.getItemId()) {
        case R.id.menu_photosViewer_slideshow:
            Toast.makeText(this, "Slideshow: Not Implemented", Toast.LENGTH_SHORT).show();
            // Setting true tells the framework this selection is consumed.
            retval = true;
            break;
        case R.id.menu_photosViewer_download:
            Toast.makeText(this, "Save: Not Implemented", Toast.LENGTH_SHORT).show();
            retval = true;
            break;
        case R.id.menu_photosViewer_share:
            Toast.makeText(this, "Share: Not Implemented", Toast.LENGTH_SHORT).show();
            retval = true;
            break;
        case R.id.menu_photosViewer_delete:
            Toast.makeText(this, "Delete: Not Implemented", Toast.LENGTH_SHORT).show();
            retval = true;
            break;
        case R.id.menu_photosViewer_move:
            Toast.makeText(this, "Move: Not Implemented", Toast.LENGTH_SHORT).show();
            retval = true;
            break;
        default:
            // Ids outside this menu, such as the home item, take whatever result the base activity
            // gives.
            retval = super.onOptionsItemSelected(item);
        }

        return retval;
    }

}
