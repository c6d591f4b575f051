/*
 * Robolectric tests of the device browser's Files section, using a drive that serves a temporary
 * card folder. The card holds notes.txt and a Photos folder with beach.txt and an empty Trips
 * folder. Helpers act as a user would: browser() builds the browser and waits for the root
 * listing, tap clicks a row by the text it shows, select and act drive selection mode, and dialog
 * waits for a tagged dialog fragment. Moving between screens is done by hand: follow builds the
 * activity the last screen started for a result, and returnTo hands the result back and resumes
 * the caller, so a test pauses the caller before following. Every controller is recorded so
 * teardown can destroy them all before the drive leaves.
 */
package com.valtalix.connect.ui.devicebrowser.files;

import static com.valtalix.connect.DriveTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorberia.sdk.impl.WearableSDK;
import com.valtalix.connect.ConnectLaunchActivity;
import com.valtalix.connect.DriveTestSupport;
import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.devicebrowser.ConnectDeviceBrowserActivity;
import com.valtalix.connect.ui.devicebrowser.photos.PhotoSortOptions;
import com.valtalix.connect.ui.devicebrowser.transfer.ConnectTransferFileTransferActivity;
import com.valtalix.connect.ui.settings.downloads.ConnectMyDownloadsActivity;
import com.valtalix.connect.ui.settings.downloads.ConnectSelectDestinationActivity;
import com.valtalix.connect.ui.widget.ConnectBadFoldernameDialogFragment;
import com.valtalix.connect.ui.widget.ConnectCreateFolderDialogFragment;
import com.valtalix.connect.ui.widget.ConnectDownloadDialogFragment;
import com.valtalix.connect.ui.widget.ConnectFileExistsDialogFragment;
import com.valtalix.connect.ui.widget.ConnectQuestionDialogFragment;
import com.valtalix.connect.ui.widget.ConnectRenameDialogFragment;
import com.valtalix.connect.ui.widget.ConnectSortDialogFragment;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import drive.StandInDrive;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The device browser's Files: browsing the drive's folders and the actions on a selection. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    /**
     * Each test gets a new card directory, so files created or renamed by one test never reach
     * another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * This records every controller a test builds, in order, so stopDrive can destroy them all,
     * including screens reached through follow.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private StandInDrive drive;
    private File card;
    private Application app;

    @Before
    public void connectDrive() throws Exception {
        // The application is prepared the same way NotificationsTabTest does it, before any drive
        // starts.
        app = DriveTestSupport.returningPhone();
        DriveTestSupport.noRestart(app);
        DriveTestSupport.bindMusic(app);

        // The phone's storage has room for downloads.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        // The card layout is fixed: the root holds Photos and notes.txt, and Photos holds Trips
        // and beach.txt. The expected listings in every test rely on it.
        card = folder.newFolder("card");
        write("notes.txt", "some notes");
        new File(card, "Photos/Trips").mkdirs();
        write("Photos/beach.txt", "sand");
        // The drive is started, named, then made current. The name is what the action bar shows at
        // the card's root.
        drive = DriveTestSupport.startDrive(card);
        drive.set("name", "Kitchen Drive");
        DriveTestSupport.makeCurrent(drive);
    }

    @After
    public void stopDrive() {
        // Screens are destroyed before the drive is left, so no activity is still talking to a
        // drive that is gone.
        DriveTestSupport.destroy(screens);
        DriveTestSupport.leave(drive);
    }

    /**
     * Parent folders are created first, so nested paths such as Photos/song.mp3 work. The text is
     * written as UTF-8 and replaces any file already there.
     */
    private void write(String path, String text) throws Exception {
        File file = new File(card, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * transferInto, download and finish read this controller, so a test must call browser() before
     * using them.
     */
    private ActivityController<ConnectDeviceBrowserActivity> browserScreen;

    private ConnectDeviceBrowserActivity browser() throws Exception {
        // The browser is recorded in screens as soon as it is built, so teardown destroys it even
        // if the wait below fails.
        browserScreen = Robolectric.buildActivity(ConnectDeviceBrowserActivity.class).setup();
        screens.add(browserScreen);
        View root = browserScreen.get().getWindow().getDecorView();
        // The listing loads after setup returns. Waiting for notes.txt means the root is shown
        // before the test acts.
        runUntil(() -> showsText(root, "notes.txt"));
        return browserScreen.get();
    }

    /** Opens the screen the app asked for, as Android does; the screen that asked goes to the background. */
    private <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) throws Exception {
        // This takes the start request the screen recorded, so the next call sees the one after
        // it. The class check makes a test fail here if the app opened a different screen.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The new screen is built with the very intent that was started, so it receives the extras
        // the asking screen put in.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return screen;
    }

    /**
     * A screen the app finished hands its result back to the one that asked, which comes to the front again
     * unless it finished on that result (Android then skips its onResume).
     */
    private static void returnTo(Activity finished, ActivityController<? extends Activity> caller) {
        // The screen must already have finished, or there would be no result to hand back.
        assertTrue(finished.isFinishing());
        ShadowActivity shadow = shadowOf(finished);
        // The caller's onActivityResult receives the finished screen's result code and data,
        // matched to the request by that screen's intent.
        shadowOf(caller.get()).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        // A caller that finished on the result is not resumed, as Android would skip it. Otherwise
        // it comes back to the front.
        if (!caller.get().isFinishing()) {
            caller.resume();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * The search goes depth first. A view that is not VISIBLE is skipped with all its children, so
     * hidden rows never count as shown.
     */
    private static boolean showsText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        // The match uses contains, so "beach" also matches "beach.txt". That is why tests check
        // that the longer name is absent when only the short one should show.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (showsText(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The browser's grid (list or grid layout) of the folder it shows. */
    private static StickyGridHeadersGridView grid(Activity browser) {
        return browser.findViewById(R.id.grid_file_browser_files_grid);
    }

    /**
     * Only direct children of the grid are searched, which means only rows that are laid out. The
     * whole row is returned, not the text view inside it, because the click needs the row.
     */
    private static View rowShowing(ViewGroup grid, String text) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (showsText(grid.getChildAt(i), text)) return grid.getChildAt(i);
        }
        return null;
    }

    /** Taps the row of the listing that shows this name, as the user does. */
    private static void tap(Activity browser, String name) throws Exception {
        // The wait is needed because a row exists only once the adapter has laid it out.
        runUntil(() -> rowShowing(grid(browser), name) != null);
        StickyGridHeadersGridView grid = grid(browser);
        View row = rowShowing(grid, name);
        // The position and id come from the grid itself, so the click reaches the item listener
        // just as a real tap would.
        int position = grid.getPositionForView(row);
        grid.performItemClick(row, position, grid.getItemIdAtPosition(position));
    }

    /**
     * The looper is idled before and after the press, so the screen has done what it last started
     * and has handled the press before the test checks anything.
     */
    private static void back(Activity screen) {
        // A user's press comes frames after what the screen last did.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void browsesFoldersInListAndGridAndLeavesTheDriveOnTwoBacksAtTheRoot() throws Exception {
        // From the app's start: the launcher finds the one drive, connects and opens the browser.
        WearableSDK.getInstance().setCurrentDevice(null);
        // With no current device, the launcher has to find the one drive and connect to it itself
        // before it opens the browser.
        Activity launch = Robolectric.buildActivity(ConnectLaunchActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // peek leaves the started intent in place so getNextStartedActivity can take it on the
        // next line.
        runUntil(() -> shadowOf(launch).peekNextStartedActivity() != null);
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(ConnectDeviceBrowserActivity.class.getName(), next.getComponent().getClassName());
        browserScreen = Robolectric.buildActivity(ConnectDeviceBrowserActivity.class, next).setup();
        screens.add(browserScreen);
        ConnectDeviceBrowserActivity browser = browserScreen.get();
        // Folders are listed before files: Photos comes before notes.txt.
        runUntil(() -> shownNames(browser).equals(Arrays.asList("Photos", "notes.txt")));
        View root = browser.getWindow().getDecorView();
        // The list layout has one column, and the toggle switches the grid to three columns.
        assertEquals(1, grid(browser).getNumColumns());
        assertTrue(shadowOf(browser).clickMenuItem(R.id.menu_device_browser_files_toggle));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(3, grid(browser).getNumColumns());

        tap(browser, "Photos");
        // The grid shows names alone, the list with their extensions.
        runUntil(() -> showsText(root, "beach") && showsText(root, "Trips"));
        // In grid layout names lose their extension, so "beach" shows but "beach.txt" does not.
        assertFalse(showsText(root, "beach.txt"));
        assertEquals("Photos", browser.getActionBar().getTitle().toString());
        assertTrue(shadowOf(browser).clickMenuItem(R.id.menu_device_browser_files_toggle));
        runUntil(() -> showsText(root, "beach.txt"));
        // The listing is inside Photos now, so no root entry such as notes.txt is shown.
        assertFalse(showsText(root, "notes"));

        // The first back goes up from Photos to the root, where the title is the drive's name
        // again.
        back(browser);
        runUntil(() -> showsText(root, "notes.txt"));
        assertEquals("Kitchen Drive", browser.getActionBar().getTitle().toString());
        // At the root, one back alone keeps the browser and the current device. Only the next back
        // clears the device and finishes the browser.
        back(browser);
        assertFalse(browser.isFinishing());
        assertNotNull(WearableSDK.getInstance().getCurrentDevice());
        back(browser);
        assertNull(WearableSDK.getInstance().getCurrentDevice());
        assertTrue(browser.isFinishing());
    }

    /** The names the listing shows, top to bottom. */
    private static List<String> shownNames(Activity browser) {
        // This reads the name view of each laid-out row. Every row must contain
        // txt_files_list_item_file_name_text, or this throws.
        List<String> names = new ArrayList<>();
        StickyGridHeadersGridView grid = grid(browser);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView name = grid.getChildAt(i).findViewById(R.id.txt_files_list_item_file_name_text);
            names.add(name.getText().toString());
        }
        return names;
    }

    private static DialogFragment dialog(Activity screen, String tag) throws Exception {
        // The wait is needed because dialogs are shown through fragment transactions that commit
        // later. The cast fails if the tag belongs to a fragment that is not a dialog.
        runUntil(() -> screen.getFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) screen.getFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void sortsTheListingByTheChosenOrder() throws Exception {
        // alpha.txt is longer than notes.txt. Sorted by name it comes first, and sorted by size
        // ascending it comes last.
        write("alpha.txt", "a much longer text than the notes");
        ConnectDeviceBrowserActivity browser = browser();
        runUntil(() -> shownNames(browser).size() == 3);
        assertEquals(Arrays.asList("Photos", "alpha.txt", "notes.txt"), shownNames(browser));

        assertTrue(shadowOf(browser).clickMenuItem(R.id.menu_device_browser_files_sort));
        dialog(browser, ConnectSortDialogFragment.FRAG_TAG).getDialog()
                .findViewById(R.id.sortDialog_sizeAZButton).performClick();
        runUntil(() -> shownNames(browser).equals(Arrays.asList("Photos", "notes.txt", "alpha.txt")));
        // The chosen order is kept by ConnectUIFactory, not only in the open listing.
        assertEquals(PhotoSortOptions.SIZE_ASC, ConnectUIFactory.getFileSortMode());
    }

    @Test
    public void searchFiltersTheListingUntilBackEndsIt() throws Exception {
        ConnectDeviceBrowserActivity browser = browser();
        // The options menu is built after setup, so the test waits for the search item before
        // clicking it.
        runUntil(() -> shadowOf(browser).getOptionsMenu() != null
                && shadowOf(browser).getOptionsMenu().findItem(R.id.menu_search_search) != null);
        assertTrue(shadowOf(browser).clickMenuItem(R.id.menu_search_search));
        assertTrue(browser.isInSearchMode());
        ((EditText) browser.getActionBar().getCustomView()).setText("NOTE");
        runUntil(() -> shownNames(browser).equals(Arrays.asList("notes.txt")));
        TextView count = browser.findViewById(R.id.fileCountTextView);
        // The actual text is passed as the message, so a failure shows what the counter said.
        assertTrue(count.getText().toString(), count.getText().toString().startsWith("1 items"));

        // While searching, back only leaves search mode and restores the full listing. It neither
        // goes up a folder nor leaves the drive.
        back(browser);
        assertFalse(browser.isInSearchMode());
        runUntil(() -> shownNames(browser).equals(Arrays.asList("Photos", "notes.txt")));
        assertFalse(browser.isFinishing());
    }

    /** Opens the new-folder dialog from the menu and types a name into it. */
    private static DialogFragment newFolder(Activity browser, String name) throws Exception {
        // The dialog is returned so callers can check whether it stayed open after OK.
        assertTrue(shadowOf(browser).clickMenuItem(R.id.menu_select_createFolder));
        DialogFragment ask = dialog(browser, ConnectCreateFolderDialogFragment.FRAG_TAG);
        ((EditText) ask.getDialog().findViewById(R.id.createFolderDialog_folder)).setText(name);
        ask.getDialog().findViewById(R.id.createFolderDialog_okButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ask;
    }

    @Test
    public void createsAFolderAndOpensIt() throws Exception {
        ConnectDeviceBrowserActivity browser = browser();
        newFolder(browser, "Music");
        // After creating the folder the browser opens it, shown by the title. Back then returns to
        // a root listing that includes it.
        runUntil(() -> "Music".equals(String.valueOf(browser.getActionBar().getTitle())));
        assertTrue(new File(card, "Music").isDirectory());
        back(browser);
        runUntil(() -> shownNames(browser).contains("Music"));
    }

    @Test
    public void folderNamesTheDialogRefusesAreNotCreated() throws Exception {
        ConnectDeviceBrowserActivity browser = browser();
        // Each name is refused for a different reason: one differs from the existing Photos only
        // by case, one has a slash, one ends in dots, and one has a colon.
        for (String refused : new String[] {"photos", "a/b", "wait...", "x:y"}) {
            DialogFragment ask = newFolder(browser, refused);
            // A refused name brings up the bad-name dialog on top and leaves the create dialog
            // open.
            assertNotNull(refused, browser.getFragmentManager().findFragmentByTag(ConnectBadFoldernameDialogFragment.FRAG_TAG));
            assertTrue(refused, ask.getDialog().isShowing());
            ((DialogFragment) browser.getFragmentManager().findFragmentByTag(ConnectBadFoldernameDialogFragment.FRAG_TAG)).dismiss();
            ask.getDialog().findViewById(R.id.createFolderDialog_cancelButton).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The card holds only what setup made, plus the .drive entry, which the listing never
        // shows.
        assertEquals(Arrays.asList(".drive", "Photos", "notes.txt"), Arrays.asList(card.list()).stream().sorted().toList());
    }

    /** Enters selection mode from the menu and taps these rows. */
    private static void select(Activity browser, String... names) throws Exception {
        // In selection mode, tapping a row selects it instead of opening it.
        assertTrue(shadowOf(browser).clickMenuItem(R.id.menu_device_browser_files_select));
        for (String name : names) {
            tap(browser, name);
        }
    }

    /** Presses an entry of the selection bar, which must be offered. */
    private static void act(Activity browser, int item) throws Exception {
        Fragment files = browser.getFragmentManager().findFragmentByTag(ConnectFileBrowsingFragment.FRAG_TAG);
        // The action mode is read from the fragment's private mActionMode field, which is the only
        // way to reach its menu.
        Field field = ConnectFileBrowsingFragment.class.getDeclaredField("mActionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(files);
        // The entry must be visible, so an action the bar hides fails the test instead of being
        // run anyway.
        assertTrue(mode.getMenu().findItem(item).isVisible());
        mode.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void press(DialogFragment dialog, int button) {
        // The click is followed by an idle so whatever the button starts has run before the next
        // check.
        dialog.getDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void renamesTheSelectedFile() throws Exception {
        ConnectDeviceBrowserActivity browser = browser();
        select(browser, "notes.txt");
        act(browser, R.id.menu_deviceBrowser_renameItems);
        DialogFragment ask = dialog(browser, ConnectRenameDialogFragment.FRAG_TAG);
        ((EditText) ask.getDialog().findViewById(R.id.renameDialog_name)).setText("diary.txt");
        press(ask, R.id.renameDialog_okButton);
        // After the rename the listing shows the new name in place of the old one.
        runUntil(() -> shownNames(browser).equals(Arrays.asList("Photos", "diary.txt")));
        assertFalse(new File(card, "notes.txt").exists());
        // The content is unchanged, so the file was renamed on the card, not rewritten.
        assertEquals("some notes", Files.readString(new File(card, "diary.txt").toPath()));
    }

    @Test
    public void theRenameDialogStillShowsTheOldNameAfterTheScreenTurns() throws Exception {
        select(browser(), "notes.txt");
        act(browserScreen.get(), R.id.menu_deviceBrowser_renameItems);
        dialog(browserScreen.get(), ConnectRenameDialogFragment.FRAG_TAG);
        Configuration turned = new Configuration(browserScreen.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change recreates the activity, so the dialog is looked up again on the
        // new instance before its label is checked.
        browserScreen.configurationChange(turned);
        TextView label = dialog(browserScreen.get(), ConnectRenameDialogFragment.FRAG_TAG).getDialog()
                .findViewById(R.id.renameDialog_label);
        assertTrue(label.getText().toString(), label.getText().toString().contains("notes.txt"));
    }

    @Test
    public void deletesTheSelectedFileAndFolder() throws Exception {
        ConnectDeviceBrowserActivity browser = browser();
        // Photos is deleted with its contents, leaving only .drive on the card.
        select(browser, "notes.txt", "Photos");
        act(browser, R.id.menu_deviceBrowser_deleteItems);
        press(dialog(browser, ConnectQuestionDialogFragment.FRAG_TAG), R.id.questionDialog_okButton);
        runUntil(() -> shownNames(browser).isEmpty());
        assertEquals(Arrays.asList(".drive"), Arrays.asList(card.list()));
    }

    /** Chooses the drive folder in the destination picker and runs the transfer to its end. */
    private ActivityController<ConnectTransferFileTransferActivity> transferInto(String folder) throws Exception {
        // The browser is paused before following, as Android pauses the screen that starts
        // another. returnTo resumes it later.
        browserScreen.pause();
        ActivityController<ConnectSelectDestinationActivity> destination =
                follow(browserScreen.get(), ConnectSelectDestinationActivity.class);
        // The user takes a moment to find the folder; the browser ends its selection meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The folder is picked by tapping its row in the destination screen's own grid.
        tap(destination.get(), folder);
        // The OK button's label shows the picked folder, which proves the pick registered before
        // it is pressed.
        runUntil(() -> showsText(destination.get().findViewById(R.id.ok_button), folder));
        destination.get().findViewById(R.id.ok_button).performClick();
        // The destination screen is paused before the transfer screen is followed, for the same
        // reason as the browser.
        destination.pause();
        ActivityController<ConnectTransferFileTransferActivity> transfer =
                follow(destination.get(), ConnectTransferFileTransferActivity.class);
        press(dialog(transfer.get(), ConnectDownloadDialogFragment.FRAG_TAG), R.id.downloadDialog_viewButton);
        // Results go back along the chain: from the transfer screen to the destination screen,
        // then to the browser.
        returnTo(transfer.get(), destination);
        returnTo(destination.get(), browserScreen);
        return transfer;
    }

    @Test
    public void movesTheSelectionIntoTheChosenFolder() throws Exception {
        ConnectDeviceBrowserActivity browser = browser();
        select(browser, "notes.txt");
        act(browser, R.id.menu_deviceBrowser_moveItems);
        // After a move the source file is gone and its content exists only in Photos.
        transferInto("Photos");
        assertFalse(new File(card, "notes.txt").exists());
        assertEquals("some notes", Files.readString(new File(card, "Photos/notes.txt").toPath()));
        // "View" on the done dialog opens the folder the file went to.
        runUntil(() -> shownNames(browser).equals(Arrays.asList("Trips", "beach.txt", "notes.txt")));
        assertEquals("Photos", browser.getActionBar().getTitle().toString());
    }

    @Test
    public void copiesTheSelectionIntoTheChosenFolder() throws Exception {
        ConnectDeviceBrowserActivity browser = browser();
        select(browser, "notes.txt");
        act(browser, R.id.menu_deviceBrowser_copyItems);
        transferInto("Photos");
        // After a copy the original stays in place and Photos holds a second file with the same
        // content.
        assertEquals("some notes", Files.readString(new File(card, "notes.txt").toPath()));
        assertEquals("some notes", Files.readString(new File(card, "Photos/notes.txt").toPath()));
        runUntil(() -> shownNames(browser).equals(Arrays.asList("Trips", "beach.txt", "notes.txt")));
    }

    /** Downloads the selected rows to the phone; the transfer screen asks what to do with a file that is there already. */
    private ActivityController<ConnectTransferFileTransferActivity> download(String... names) throws Exception {
        ConnectDeviceBrowserActivity browser = browserScreen.get();
        select(browser, names);
        // Download goes straight to the transfer screen, with no destination screen in between.
        act(browser, R.id.menu_deviceBrowser_downloadItems);
        browserScreen.pause();
        ActivityController<ConnectTransferFileTransferActivity> transfer =
                follow(browser, ConnectTransferFileTransferActivity.class);
        // The transfer screen gets window focus, as a screen shown to the user has.
        transfer.windowFocusChanged(true);
        return transfer;
    }

    /** Closes the download-done dialog with this button and goes back to the browser. */
    private String finish(ActivityController<ConnectTransferFileTransferActivity> transfer, int button) throws Exception {
        DialogFragment done = dialog(transfer.get(), ConnectDownloadDialogFragment.FRAG_TAG);
        // The message is read before the press, because the press dismisses the dialog.
        String message = ((TextView) done.getDialog().findViewById(R.id.downloadDialog_message)).getText().toString();
        press(done, button);
        // The download result goes straight to the browser.
        returnTo(transfer.get(), browserScreen);
        return message;
    }

    @Test
    public void downloadsTheSelectionToThePhoneAndOffersMyDownloads() throws Exception {
        write("Photos/song.mp3", "la la la");
        browser();
        tap(browserScreen.get(), "Photos");
        runUntil(() -> shownNames(browserScreen.get()).contains("song.mp3"));
        ActivityController<ConnectTransferFileTransferActivity> transfer = download("beach.txt", "song.mp3");
        String message = finish(transfer, R.id.downloadDialog_viewButton);
        // The message starts with the count of files, here 2.
        assertTrue(message, message.startsWith("2 "));
        // View on the done dialog starts My Downloads from the transfer screen.
        assertEquals(ConnectMyDownloadsActivity.class.getName(),
                shadowOf(transfer.get()).getNextStartedActivity().getComponent().getClassName());
        File downloads = ConnectUIFactory.getDownloadsDirectory();
        assertEquals("sand", Files.readString(new File(downloads, "beach.txt").toPath()));
        // beach.txt lands at the top of the downloads folder, while song.mp3 is placed under
        // Music.
        assertEquals("la la la", Files.readString(new File(downloads, "Music/song.mp3").toPath()));
        // After returning, the browser still shows the Photos folder it downloaded from.
        assertEquals("Photos", browserScreen.get().getActionBar().getTitle().toString());
    }

    @Test
    public void aFileThatIsOnThePhoneIsReplacedKeptBesideOrSkipped() throws Exception {
        File downloads = ConnectUIFactory.getDownloadsDirectory();
        File there = new File(downloads, "notes.txt");
        // An older notes.txt is put in the downloads folder first, so every round below hits a
        // name that is already taken.
        Files.writeString(there.toPath(), "old");
        browser();

        ActivityController<ConnectTransferFileTransferActivity> transfer = download("notes.txt");
        DialogFragment ask = dialog(transfer.get(), ConnectFileExistsDialogFragment.FRAG_TAG);
        // Back leaves the question up: the transfer waits on its answer.
        ask.getDialog().onBackPressed();
        // Back on the question dialog leaves it showing, so the transfer keeps waiting for an
        // answer.
        assertTrue(ask.getDialog().isShowing());
        press(ask, R.id.fileExistsDialog_skipButton);
        // Skip ends the transfer with the single-skipped message and leaves the old file
        // untouched.
        assertEquals(app.getString(R.string.device_download_single_skipped), finish(transfer, R.id.downloadDialog_okButton));
        assertEquals("old", Files.readString(there.toPath()));

        transfer = download("notes.txt");
        press(dialog(transfer.get(), ConnectFileExistsDialogFragment.FRAG_TAG), R.id.fileExistsDialog_keepbothButton);
        finish(transfer, R.id.downloadDialog_okButton);
        assertEquals("old", Files.readString(there.toPath()));
        // Keep both leaves the old file as it is and saves the new copy as notes(1).txt.
        assertEquals("some notes", Files.readString(new File(downloads, "notes(1).txt").toPath()));

        transfer = download("notes.txt");
        press(dialog(transfer.get(), ConnectFileExistsDialogFragment.FRAG_TAG), R.id.fileExistsDialog_replaceButton);
        finish(transfer, R.id.downloadDialog_okButton);
        // Replace overwrites notes.txt, and afterwards there are still only the two names, with no
        // third copy.
        assertEquals("some notes", Files.readString(there.toPath()));
        assertEquals(Arrays.asList("notes(1).txt", "notes.txt"), Arrays.asList(downloads.list()).stream().sorted().toList());
    }

    @Test
    public void aSkippedFileLeavesTheRestOfTheBatchToFinish() throws Exception {
        File downloads = ConnectUIFactory.getDownloadsDirectory();
        // Only beach.txt already exists in downloads, so shell.txt must still be saved after
        // beach.txt is skipped.
        Files.writeString(new File(downloads, "beach.txt").toPath(), "old");
        write("Photos/shell.txt", "pink");
        browser();
        tap(browserScreen.get(), "Photos");
        runUntil(() -> shownNames(browserScreen.get()).contains("shell.txt"));
        ActivityController<ConnectTransferFileTransferActivity> transfer = download("beach.txt", "shell.txt");
        press(dialog(transfer.get(), ConnectFileExistsDialogFragment.FRAG_TAG), R.id.fileExistsDialog_skipButton);
        // Waiting for the done dialog shows that the batch reached its end after the skip.
        dialog(transfer.get(), ConnectDownloadDialogFragment.FRAG_TAG);
        assertEquals("pink", Files.readString(new File(downloads, "shell.txt").toPath()));
        // Both rows show as done: no progress left on either.
        ListView rows = transfer.get().findViewById(R.id.list_transfer_files_list);
        for (int i = 0; i < 2; i++) {
            // Row views are built straight from the adapter, so the check covers both rows even if
            // one is off screen. A skipped file must not show as failed.
            View row = rows.getAdapter().getView(i, null, rows);
            assertEquals(View.INVISIBLE, row.findViewById(R.id.txt_transfer_file_list_cell_failed_text).getVisibility());
        }
    }

    /** Another app on the phone that views and takes shared text files. */
    private void textApp() throws Exception {
        // A made-up activity is registered in the package manager so the chooser has another app
        // to offer.
        ComponentName viewer = new ComponentName("org.example.notes", "org.example.notes.NotesActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        for (String action : new String[] {Intent.ACTION_VIEW, Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addDataType("text/plain");
            // Only VIEW takes a data scheme, content or http. SEND and SEND_MULTIPLE match on the
            // text/plain type alone.
            if (action.equals(Intent.ACTION_VIEW)) {
                filter.addDataScheme("content");
                filter.addDataScheme("http");
            }
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        }
    }

    /** The intent the chooser the app started hands to the other app. */
    private Intent chosen(Activity screen) throws Exception {
        // The wait is needed because the chooser is started after the tap has been handled.
        runUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        // The chooser wraps the real intent in EXTRA_INTENT, and its package must be the
        // registered app.
        Intent target = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("org.example.notes", target.getPackage());
        return target;
    }

    private String read(Uri uri) throws Exception {
        // The uri is read through the content resolver, as the receiving app would, and the stream
        // is closed on the way out.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void opensAFileInAnotherAppThroughTheFileProvider() throws Exception {
        textApp();
        ConnectDeviceBrowserActivity browser = browser();
        // Outside selection mode, tapping a file opens it through a chooser with a content uri.
        tap(browser, "notes.txt");
        Intent view = chosen(browser);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        // The content comes through the uri rather than a file path, so the provider serves the
        // drive file's text.
        assertEquals("some notes", read(view.getData()));

        // Open on a selection hands the drive's own address of the file.
        select(browser, "notes.txt");
        // Open on a selection passes the drive's own URL, which java.net.URL can fetch directly.
        act(browser, R.id.menu_deviceBrowser_openItems);
        Intent remote = chosen(browser);
        assertEquals("some notes", new String(new URL(remote.getData().toString()).openStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void sharesTheSelectionWithAnotherAppThroughTheFileProvider() throws Exception {
        textApp();
        ConnectDeviceBrowserActivity browser = browser();
        select(browser, "notes.txt");
        act(browser, R.id.menu_deviceBrowser_shareItems);
        Intent send = chosen(browser);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared file travels as EXTRA_STREAM, and its authority names the app's file
        // provider.
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.valtalix.connect.fileprovider", stream.getAuthority());
        assertEquals("some notes", read(stream));
    }
}
