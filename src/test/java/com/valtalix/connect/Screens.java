/*
 * Keeps a stack of ActivityControllers for one task, so a test can open screens one over another
 * and come back down with results handed over the way Android hands them. next() waits for the app
 * to start a screen for a result and checks its class. open() stops the current top and builds the
 * new screen on top of it. back() unwinds the finished screens on top until an unfinished one
 * shows. Static helpers move the looper, search a view tree for shown text, and tap an entry in
 * the file grid. close() tears down whatever is left and has to be called when a test ends.
 */
package com.valtalix.connect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.lorberia.sdk.data.FileEntry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The app's screens in one task, run as Android runs them: each new one over the last, results handed back on the way down. */
public final class Screens {

    /**
     * The first element is the bottom screen and the last element is the one shown.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /** The next screen the app starts, waiting for its timers and the drive. */
    public Intent next(Class<? extends Activity> expected) throws Exception {
        // A one-element array lets the lambda keep the intent between polls. Once an intent is
        // found, the condition short-circuits and takes no more intents.
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        DriveTestSupport.runUntil(() -> found[0] != null
                || (found[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null);
        assertEquals(expected.getName(), found[0].intent.getComponent().getClassName());
        return found[0].intent;
    }

    /** Opens the screen over the last one, which is paused and stopped (and gone if it finished); one that finishes in onCreate goes no further. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T open(Intent intent) throws Exception {
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
            // The old top is paused and stopped before the new screen is created. It stays on the
            // stack for back() unless it has already finished.
            top.pause().stop();
            if (top.get().isFinishing()) {
                stack.remove(top);
                top.destroy();
            }
        }
        // The class comes from the intent's component, so the intent has to be explicit, as
        // intents from next() are.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        // A screen that finishes in onCreate is only created, yet it still goes on the stack, so
        // that back() can unwind it and pass its result down.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        stack.add(controller);
        idle();
        return controller.get();
    }

    /** Closes the finished screens on top, each handing its result to the one below, which comes back; returns the screen shown. */
    public Activity back() {
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        // Unwinding stops at the first screen that is not finishing, and the bottom screen is
        // never removed.
        while (top.get().isFinishing() && stack.size() > 1) {
            stack.remove(top);
            top.pause().stop().destroy();
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            // restart comes before the result and resume comes after it, the same order in which
            // Android calls onRestart, onActivityResult and onResume.
            below.restart();
            int result = shadowOf(top.get()).getResultCode();
            // A RESULT_CANCELED result is not handed down; any other code is passed to the screen
            // below together with the finished screen's intent and result data.
            if (result != Activity.RESULT_CANCELED) {
                shadowOf(below.get()).receiveResult(top.getIntent(), result, shadowOf(top.get()).getResultIntent());
            }
            // As Android does, a screen that finished on its result is not resumed.
            if (!below.get().isFinishing()) {
                below.resume();
            }
            idle();
            // The screen just revealed is checked in turn, so a chain of screens that finish on
            // their results unwinds in a single call.
            top = below;
        }
        return top.get();
    }

    /** The app from its launcher to the drive's browser. */
    public Activity startToBrowser() throws Exception {
        open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), ConnectLaunchActivity.class));
        // next() asserts that the launch screen's next screen is the browser, so this fails
        // whenever the launch route ends anywhere else.
        return open(next(com.valtalix.connect.ui.devicebrowser.ConnectDeviceBrowserActivity.class));
    }

    /** Ends every screen still open. */
    public void close() {
        for (ActivityController<? extends Activity> screen : stack) {
            try {
                // Each remaining screen gets the rest of its lifecycle. A failure on one screen
                // does not stop the others from closing.
                screen.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // finished by the app itself
            }
        }
        stack.clear();
    }

    public static void idle() {
        // Moves the main looper's clock by 100 ms, running whatever the app posted for that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Whether a shown text view under view holds text. */
    public static boolean showsText(View view, String text) {
        // Only shown views match. The search is depth-first and stops at the first TextView whose
        // text contains the given text.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps the listed file or folder of that name (name with extension) once the listing shows it. */
    public static void tap(Activity screen, String name) throws Exception {
        GridView grid = screen.findViewById(R.id.grid_file_browser_files_grid);
        // The listing loads from the drive in the background, so the tap waits until the adapter
        // lists the name.
        DriveTestSupport.runUntil(() -> position(grid, name) >= 0);
        int at = position(grid, name);
        // Passes the position and the adapter's id for it, so the grid's item listener gets the
        // same arguments as from a real tap, though with no item view.
        grid.performItemClick(null, at, grid.getAdapter().getItemId(at));
        idle();
    }

    public static int position(GridView grid, String name) {
        // A grid with no adapter yet reads as not listed (-1), so runUntil keeps waiting instead
        // of failing.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            FileEntry entry = (FileEntry) grid.getAdapter().getItem(i);
            // The given name must equal the display name and the extension joined exactly as the
            // entry returns them.
            if (name.equals(entry.getDisplayName() + entry.getExtension())) {
                return i;
            }
        }
        return -1;
    }
}
