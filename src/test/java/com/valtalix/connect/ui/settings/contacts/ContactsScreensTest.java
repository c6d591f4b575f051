/*
 * Drives the device settings screen under Robolectric, against a contacts provider and a drive
 * rooted in a temporary folder, through contact backup, contact restore and a denied contacts
 * permission. Each screen is opened through open, which records its controller so stopDrive can
 * destroy it. The settings list is laid out at a fixed size so its rows exist as child views, and
 * helpers find rows by title or text and click them as a user would. Screens that a tap starts are
 * caught from the shadow application's queue of started intents and then opened by hand. The
 * permission tests feed a denied answer back to the settings screen and inspect the review dialog
 * fragment, also after the screen is recreated.
 */
package com.valtalix.connect.ui.settings.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.valtalix.connect.DriveTestSupport.runUntil;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.preference.Preference;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorberia.sdk.contacts.ContactManager;
import com.valtalix.connect.DriveTestSupport;
import com.valtalix.connect.R;
import com.valtalix.connect.permissions.ConnectPermReviewDialogFragment;
import com.valtalix.connect.ui.settings.ConnectDeviceSettingsActivity;
import com.valtalix.connect.ui.widget.ConnectAlertDialogFragment;
import com.valtalix.connect.ui.widget.ConnectProgressDialogFragment;
import com.valtalix.stubs.ContactsProvider;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Contacts backup and restore from the settings list, and the contacts permission being denied. */
@RunWith(RobolectricTestRunner.class)
public class ContactsScreensTest {

    /**
     * A fresh directory for each test; its card subfolder is the drive's root, so files the app
     * writes can be read back and backups can be planted directly.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every controller built by open, kept so the After method can destroy them all even when a
     * test fails partway.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private StandInDrive drive;
    private File card;
    private Application app;

    @Before
    public void connectDrive() throws Exception {
        app = DriveTestSupport.phone();
        DriveTestSupport.noRestart(app);
        // Registers ContactsProvider under the contacts authority, so the app, addPhoneContact and
        // phoneNames all read and write the same provider.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);

        card = folder.newFolder("card");
        drive = DriveTestSupport.connectDrive(card);
    }

    @After
    public void stopDrive() {
        DriveTestSupport.destroy(screens);
        DriveTestSupport.leave(drive);
    }

    // ---- helpers ----


    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume; idling the main looper for
        // 100 ms then runs the tasks that startup posted within that window.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return screen;
    }

    /**
     * Robolectric gives these lists no real window layout, so measuring exactly 1080 by 4000 and
     * laying out makes the ListView create child views for the rows that fit; a row lower than
     * 4000 pixels gets no child view.
     */
    private static ListView layOut(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static ListView settingsList(Activity screen) {
        return layOut(screen.findViewById(android.R.id.list));
    }

    /** Taps the settings row with this title, as the user does. */
    private void tapRow(Activity screen, int titleRes) {
        String title = app.getString(titleRes);
        ListView list = settingsList(screen);
        // Walks adapter positions and matches Preference titles; the child index is the position
        // minus the first visible position, which is the view performItemClick is given.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && title.contentEquals(((Preference) item).getTitle())) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The text the settings row with this title shows. */
    private String rowText(Activity screen, int titleRes) {
        String title = app.getString(titleRes);
        ListView list = settingsList(screen);
        // Only rows that have child views are searched; a match needs the title followed by a
        // newline, so the returned text is the title plus the row's summary lines.
        for (int i = 0; i < list.getChildCount(); i++) {
            String text = DriveTestSupport.allText(list.getChildAt(i));
            if (text.startsWith(title + "\n")) {
                return text;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Taps the row of a list whose views show this text. */
    private static void tapListRow(ListView list, String text) {
        layOut(list);
        // Substring match, so the first laid-out row whose text contains the given text wins; its
        // adapter position is the first visible position plus the child index.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (DriveTestSupport.allText(list.getChildAt(i)).contains(text)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private String alertText() throws InterruptedException {
        // Waits until the newest dialog is showing and has the alert message view, then returns
        // that message.
        runUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.alertDialog_message) != null;
        });
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertDialog_message)).getText().toString();
    }

    /** The settings list once the backups on the drive are listed (the restore row no longer loading). */
    private ActivityController<ConnectDeviceSettingsActivity> openSettings() throws InterruptedException {
        ActivityController<ConnectDeviceSettingsActivity> settings =
                open(ConnectDeviceSettingsActivity.class, new Intent(app, ConnectDeviceSettingsActivity.class));
        // While the backups on the drive are still being listed, the restore row shows the loading
        // string; waiting for it to go means the listing has finished.
        String loading = app.getString(R.string.settings_device_contacts_loading);
        runUntil(() -> !rowText(settings.get(), R.string.settings_device_contacts_restore_title).contains(loading));
        // Drops intents started while the screen opened, so a test's next getNextStartedActivity
        // sees only what its own tap started.
        shadowOf(app).clearNextStartedActivities();
        return settings;
    }

    private void addPhoneContact(String given, String family, String phone) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Raw contact with a null account; the two data inserts below back-reference result 0,
        // this insert, for their RAW_CONTACT_ID, so the name and the phone attach to it.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_NAME, null).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.GIVEN_NAME, given).withValue(StructuredName.FAMILY_NAME, family).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, phone).withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        // The three operations go to the provider as one batch, so the back-references resolve
        // within it.
        app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    private List<String> phoneNames() {
        List<String> names = new ArrayList<>();
        // Display names sorted by DISPLAY_NAME, which is the order the restore test expects.
        try (Cursor cursor = app.getContentResolver().query(Contacts.CONTENT_URI,
                new String[] { Contacts.DISPLAY_NAME }, null, null, Contacts.DISPLAY_NAME)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }

    private void grantContacts() {
        // Both read and write are granted; without them, tapping backup starts a permission
        // request, as the permission tests show.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    // ---- jobs ----

    @Test
    public void backingUpTwoOfThreeContactsPutsThemOnTheDriveAndShowsTheDate() throws Exception {
        grantContacts();
        addPhoneContact("Ada", "Lovelace", "+44 20 7946 0001");
        addPhoneContact("Charles", "Babbage", "+44 20 7946 0002");
        addPhoneContact("Grace", "Hopper", "+1 202 555 0103");

        ActivityController<ConnectDeviceSettingsActivity> settings = openSettings();
        tapRow(settings.get(), R.string.settings_device_contacts_backup_title);
        // The backup tap starts the backup screen, carrying a ContactManager as a parcelable
        // extra.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(ConnectContactBackupActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getExtras().getParcelable(ConnectContactBackupActivity.CONTACT_MANAGER_DATA) instanceof ContactManager);
        // Settings is paused and stopped as if covered by the backup screen, and is started and
        // resumed again once the backup is done.
        settings.pause().stop();

        Activity backup = open(ConnectContactBackupActivity.class, started).get();
        ListView contacts = backup.findViewById(R.id.backup_listView);
        runUntil(() -> contacts.getAdapter().getCount() == 6);  // three headers, three contacts
        // All contacts begin selected and this tap deselects one: the count of 2 and the file's
        // lack of that name below both depend on it.
        tapListRow(contacts, "Charles Babbage");
        View button = backup.findViewById(R.id.backup_button);
        assertTrue(button.isEnabled());
        button.performClick();
        // The plural message with {count} replaced by 2, the contacts left selected.
        assertEquals(app.getString(R.string.settings_device_contacts_backup_complete_plural).replace("{count}", "2"),
                alertText());

        // Backups go into a folder named by the contacts string under the drive root; exactly one
        // .vcf file must be there.
        File[] onDrive = new File(card, app.getString(R.string.settings_device_contacts_contacts)).listFiles();
        assertNotNull(onDrive);
        assertEquals(1, onDrive.length);
        assertTrue(onDrive[0].getName().endsWith(".vcf"));
        String vcf = new String(Files.readAllBytes(onDrive[0].toPath()), StandardCharsets.UTF_8);
        // Each FN line must end with CRLF, the line ending vCard uses.
        assertTrue(vcf, vcf.contains("FN:Ada Lovelace\r\n"));
        assertTrue(vcf, vcf.contains("FN:Grace Hopper\r\n"));
        assertFalse(vcf, vcf.contains("Charles"));

        // Back in settings: the backup row shows today's date.
        settings.start().resume();
        // Today's date in the default locale's medium format; the row text is polled because it
        // updates after the screen resumes.
        String today = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date());
        runUntil(() -> rowText(settings.get(), R.string.settings_device_contacts_backup_title).contains(today));
        // The whole lastBackup template, with {last-backup} replaced by the date, must appear in
        // the row.
        assertTrue(rowText(settings.get(), R.string.settings_device_contacts_backup_title)
                .contains(app.getString(R.string.settings_device_contacts_lastBackup).replace("{last-backup}", today)));
    }

    @Test
    public void restoringABackupAddsBothContactsCountingUpToTwo() throws Exception {
        grantContacts();
        // mkdirs must create the folder, since the drive root starts empty; the file written next
        // holds two vCard 3.0 entries.
        File contactsFolder = new File(card, app.getString(R.string.settings_device_contacts_contacts));
        assertTrue(contactsFolder.mkdirs());
        Files.write(new File(contactsFolder, "contacts_2026-12-01_10-00-00.vcf").toPath(), (
                "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ada Lovelace\r\nN:Lovelace;Ada;;;\r\nTEL;TYPE=CELL:+44 20 7946 0001\r\nEND:VCARD\r\n"
                + "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Grace Hopper\r\nN:Hopper;Grace;;;\r\nTEL;TYPE=CELL:+1 202 555 0103\r\nEND:VCARD\r\n")
                .getBytes(StandardCharsets.UTF_8));
        // No contacts on the phone before the restore, so both names in the final check come from
        // the file.
        assertEquals(new ArrayList<String>(), phoneNames());

        ActivityController<ConnectDeviceSettingsActivity> settings = openSettings();
        tapRow(settings.get(), R.string.settings_device_contacts_restore_title);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(ConnectContactRestoreActivity.class.getName(), started.getComponent().getClassName());
        settings.pause().stop();

        Activity restore = open(ConnectContactRestoreActivity.class, started).get();
        ListView backups = restore.findViewById(R.id.restore_listView);
        // The single planted file is the only backup listed.
        assertEquals(1, backups.getAdapter().getCount());
        View button = restore.findViewById(R.id.restore_button);
        // The restore button stays disabled until a backup is selected.
        assertFalse(button.isEnabled());
        // With {backup-date} replaced by nothing, only the fixed part of the row label remains, so
        // the match holds whatever date the row shows.
        tapListRow(backups, app.getString(R.string.settings_device_contacts_restore_item).replace("{backup-date}", ""));
        assertTrue(button.isEnabled());
        button.performClick();
        // Runs the fragment transaction the click committed, so the progress dialog can be found
        // by its tag.
        restore.getFragmentManager().executePendingTransactions();

        // The progress dialog, watched one main-thread step at a time while it restores.
        DialogFragment progress = (DialogFragment) restore.getFragmentManager()
                .findFragmentByTag(ConnectProgressDialogFragment.FRAG_TAG);
        assertNotNull(progress);
        ProgressBar bar = progress.getDialog().findViewById(R.id.progressDialog_bar);
        TextView message = progress.getDialog().findViewById(R.id.uiProgressDialog_inProgessMessage);
        String restoring = app.getString(R.string.settings_device_contacts_restore_progress);
        List<Integer> steps = new ArrayList<>();
        String complete = app.getString(R.string.settings_device_contacts_restore_complete_plural).replace("{count}", "2");
        // Wall-clock limit of 20 seconds; the loop ends as soon as the completion alert fragment
        // appears.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && restore.getFragmentManager()
                .findFragmentByTag(ConnectAlertDialogFragment.FRAG_TAG) == null) {
            // One main-thread task at a time, so each progress report the worker posts is seen.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            } else {
                // The app's timers move with the clock; the worker's reports wait for the next round.
                ShadowSystemClock.advanceBy(Duration.ofMillis(10));
                Thread.sleep(10);
            }
            // A progress value is recorded only while the restoring message is shown, and only
            // when it differs from the last recorded one, so repeats collapse into one step.
            if (restoring.contentEquals(message.getText())
                    && (steps.isEmpty() || steps.get(steps.size() - 1) != bar.getProgress())) {
                steps.add(bar.getProgress());
            }
        }
        assertEquals(complete, alertText());
        // Two contacts give steps of 0, then 50 after the first, then 100 after the second.
        assertEquals(Arrays.asList(0, 50, 100), steps);
        // Both restored names, in DISPLAY_NAME order.
        assertEquals(Arrays.asList("Ada Lovelace", "Grace Hopper"), phoneNames());
    }

    @Test
    public void denyingTheContactsPermissionShowsTheReviewDialog() throws Exception {
        // No grantContacts here, so tapping backup has to ask for the permissions.
        ActivityController<ConnectDeviceSettingsActivity> settings = openSettings();
        Dialog dialog = reviewAfterDenyingContacts(settings);

        // Cancel must close the dialog and start no other screen.
        dialog.findViewById(R.id.permission_dialog_cancelButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theReviewDialogStillOpensTheAppsSettingsAfterTheScreenTurns() throws Exception {
        ActivityController<ConnectDeviceSettingsActivity> settings = openSettings();
        reviewAfterDenyingContacts(settings);
        // After recreate, settings.get() is the rebuilt activity, and the review fragment must
        // still be found there by its tag.
        turn(settings);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        Dialog dialog = reviewDialog(settings);
        dialog.findViewById(R.id.permission_dialog_reviewButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        // The review button opens the system's details screen for this app.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
    }

    /** A turn of the screen, with its retained fragments kept as on a phone. */
    private static void turn(ActivityController<?> screen) {
        try {
            // The catch is limited by the assertion: only a NullPointerException raised from
            // windowFocusChanged, one frame down, is tolerated, and any other still fails the
            // test.
            screen.recreate();
        } catch (NullPointerException noWindowRoot) {
            // Robolectric finds no window root to focus for this app's rebuilt screen, which is
            // already resumed by then.
            assertEquals("windowFocusChanged", noWindowRoot.getStackTrace()[1].getMethodName());
        }
    }

    /** Taps contacts backup and answers the system's permission request "deny"; returns the review dialog. */
    private Dialog reviewAfterDenyingContacts(ActivityController<ConnectDeviceSettingsActivity> settings) throws Exception {
        tapRow(settings.get(), R.string.settings_device_contacts_backup_title);
        Intent request = shadowOf(app).getNextStartedActivity();
        assertNotNull(request);
        // The request must name exactly read and write contacts, in that order.
        String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS), Arrays.asList(asked));
        // Hands the request back to the settings screen as answered, with both permissions denied.
        shadowOf(settings.get()).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED }));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Dialog dialog = reviewDialog(settings);
        // A denial alone starts nothing; only the review button opens the app's settings.
        assertNull(shadowOf(app).getNextStartedActivity());
        return dialog;
    }

    /** The review dialog, shown with its message. */
    private Dialog reviewDialog(ActivityController<ConnectDeviceSettingsActivity> settings) {
        DialogFragment review = (DialogFragment) settings.get().getFragmentManager()
                .findFragmentByTag(ConnectPermReviewDialogFragment.FRAG_TAG);
        assertNotNull(review);
        Dialog dialog = review.getDialog();
        assertTrue(dialog.isShowing());
        // The dialog must show the perm_review_contect_settings text in its
        // fileExistsDialog_message view.
        assertEquals(app.getString(R.string.perm_review_contect_settings),
                ((TextView) dialog.findViewById(R.id.fileExistsDialog_message)).getText().toString());
        return dialog;
    }
}
