/*
 * Drives the developer screens under Robolectric. The test builds UIDevActivity and clicks its
 * three buttons. It then builds the file browser and the animation activity from the intents those
 * buttons started, so each screen opens as the launcher would open it. run() moves the main looper
 * forward in 16 ms steps so that posted work and animations progress. The drive-list system
 * property is blanked for each test and cleared afterwards.
 */
package com.valtalix.connect.dev.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorberia.sdk.impl.ConnectivityProxy;
import com.valtalix.connect.DriveTestSupport;
import com.valtalix.connect.R;
import com.valtalix.connect.ui.widget.ConnectProgressDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

/** The developer screens: UIDevActivity's buttons, the local file browser and the animation test. */
@RunWith(RobolectricTestRunner.class)
public class UIDevScreensTest {

    private Application app;

    @Before
    public void setUp() {
        app = DriveTestSupport.phone();
        // No drive: these screens need none.
        System.setProperty(ConnectivityProxy.DRIVES_PROPERTY, "");
    }

    @After
    public void tearDown() {
        // Clearing the property, rather than leaving it blank, stops the empty drive list set here
        // from reaching later test classes in the same JVM.
        System.clearProperty(ConnectivityProxy.DRIVES_PROPERTY);
    }

    /** Lets the clock move on frame by frame, as a phone draws. */
    private static void run(long ms) {
        // Whole 16 ms frames are stepped until at least ms has passed, so the time rounds up. For
        // example, run(100) idles 7 frames (t = 0, 16, …, 96), 112 ms in all, and run(300) idles
        // 19 frames, 304 ms.
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void theDeveloperScreensOpenAndTheirButtonsWork() {
        UIDevActivity dev = Robolectric.buildActivity(UIDevActivity.class).setup().get();
        dev.findViewById(R.id.uiDev_dialog_progress).performClick();
        // Idling lets posted work, such as a pending fragment commit, run before findFragmentByTag
        // looks for the dialog.
        run(100);
        assertNotNull(dev.getFragmentManager().findFragmentByTag(ConnectProgressDialogFragment.FRAG_TAG));

        dev.findViewById(R.id.uidev_files_button).performClick();
        // getNextStartedActivity removes the intent it returns from the queue, so each button's
        // intent is read straight after its own click and the two are never mixed up.
        Intent files = shadowOf(dev).getNextStartedActivity();
        assertEquals(UIDevFileBrowserActivity.class.getName(), files.getComponent().getClassName());
        dev.findViewById(R.id.uidev_animation_button).performClick();
        Intent animation = shadowOf(dev).getNextStartedActivity();
        assertEquals(UIDevAnimationTestActivity.class.getName(), animation.getComponent().getClassName());

        // The file browser lists the phone's root; a folder tapped opens its own listing.
        UIDevFileBrowserActivity browser = Robolectric.buildActivity(UIDevFileBrowserActivity.class, files).setup().get();
        assertEquals("/", ((TextView) browser.findViewById(R.id.fileBrowser_currentPath)).getText().toString());
        ListView list = browser.findViewById(R.id.fileBrowser_listView);
        // The scan assumes the root holds at least one folder; if it holds none, the index runs
        // past the adapter's items and getItem throws instead of an assertion failing.
        int folder = 0;
        while (!((File) list.getAdapter().getItem(folder)).isDirectory()) {
            folder++;
        }
        // The File is read before the click so its absolute path can later be compared with the
        // path header the browser shows; performItemClick gets only the position, with a null view
        // and id 0.
        File opened = (File) list.getAdapter().getItem(folder);
        list.performItemClick(null, folder, 0);
        run(100);
        assertEquals(opened.getAbsolutePath(),
                ((TextView) browser.findViewById(R.id.fileBrowser_currentPath)).getText().toString());

        // The animation test turns its square in from 90 degrees over a second.
        UIDevAnimationTestActivity anim = Robolectric.buildActivity(UIDevAnimationTestActivity.class, animation).setup().get();
        View square = anim.findViewById(R.id.ui_dev_animation_referenceView);
        anim.findViewById(R.id.ui_dev_animation_animateIt).performClick();
        // About 300 ms into the one-second turn, the angle must lie strictly between the starting
        // 90 and the final 0. The angle is passed as the assertion message so a failure shows its
        // value.
        run(300);
        assertTrue(String.valueOf(square.getRotationY()), square.getRotationY() > 0 && square.getRotationY() < 90);
        // A further second takes the animation past its end, so the rotation must have settled at
        // 0 to within 0.01.
        run(1000);
        assertEquals(0f, square.getRotationY(), 0.01f);
    }
}
