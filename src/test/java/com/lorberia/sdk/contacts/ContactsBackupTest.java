/*
 * Tests contact backup and restore end to end. Contacts are inserted into a ContactsProvider
 * registered for the contacts authority, fetched and written to a vCard by the SDK tasks, and
 * uploaded to a StandInDrive card folder with DriveClient. They are then listed back through a
 * ContactManager, downloaded from the entry's URL and restored into a newly registered, empty
 * provider. Every ContactManager handed between screens goes through a Parcel round trip, so its
 * contacts and backup listing must survive parcelling. Task outcomes land in volatile fields of
 * Screen, and waitFor drains the main looper until they appear.
 */
package com.lorberia.sdk.contacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcel;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.lorberia.sdk.IDeviceFilter;
import com.lorberia.sdk.IDeviceNotificationHandler;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.SmartDeviceList;
import com.lorberia.sdk.impl.ConnectivityProxy;
import com.lorberia.sdk.impl.DriveClient;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.tasks.ContactBackupTask;
import com.lorberia.sdk.tasks.ContactFetchTask;
import com.lorberia.sdk.tasks.ContactRestoreTask;
import com.lorberia.sdk.tasks.IContactBackupTaskHandler;
import com.lorberia.sdk.tasks.IContactFetchTaskHandler;
import com.lorberia.sdk.tasks.IContactRestoreTaskHandler;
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
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Contacts backup and restore, called as ConnectDeviceSettingsActivity, ConnectContactBackupActivity and
 * ConnectContactRestoreActivity call them, against the stand-in drive and the stand-in contacts provider.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsBackupTest {

    /**
     * Card folder for backups; ContactManager is given the same name, so the upload and the
     * listing meet in one place.
     */
    private static final String FOLDER = "Contacts";
    /**
     * In the order phoneNames returns them, sorted by display name, because the restore check
     * compares the whole list for equality.
     */
    private static final List<String> NAMES = Arrays.asList("Ada Lovelace", "Charles Babbage", "Grace Hopper");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInDrive drive;
    private File card;
    private Context context;

    @Before
    public void setUp() throws Exception {
        card = folder.newFolder("card");
        drive = StandInDrive.start(card, 0);
        System.setProperty(ConnectivityProxy.DRIVES_PROPERTY, "127.0.0.1:" + drive.port());
        context = RuntimeEnvironment.getApplication();
        // init must come before discover, which registers its handler on the SDK's
        // ConnectivityProxy.
        WearableSDK.getInstance().init(RuntimeEnvironment.getApplication(), 0);
        WearableSDK.getInstance().setCurrentDevice(discover());

        // Registering a new provider for the contacts authority gives an empty store for the
        // inserts below.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        addPhoneContact("Ada", "Lovelace", "+44 20 7946 0001", "ada@example.org");
        // The second contact has no email, so the vCard also covers a contact without one.
        addPhoneContact("Charles", "Babbage", "+44 20 7946 0002", null);
        addPhoneContact("Grace", "Hopper", "+1 202 555 0103", "grace@example.org");
    }

    @After
    public void tearDown() {
        WearableSDK.getInstance().setCurrentDevice(null);
        drive.stop();
        System.clearProperty(ConnectivityProxy.DRIVES_PROPERTY);
    }

    @Test
    public void backsUpThreeContactsToTheDriveAndRestoresThemOnAnotherPhone() throws Exception {
        // openSettings waits until the backup listing has loaded; on a new drive it is empty.
        ContactManager settings = openSettings();
        assertTrue(settings.getSupportsContacts());
        assertFalse(settings.hasAtLeastOneBackup());
        assertNull(settings.getLastBackupInfo());

        // ConnectContactBackupActivity: fetch, back up the selection, upload, save the date.
        ContactManager contacts = passToActivity(settings);
        // One Screen collects the fetch, backup and restore outcomes for the whole test.
        Screen screen = new Screen();
        new ContactFetchTask(screen, context).execute(contacts);
        waitFor(() -> screen.fetched != null);
        assertEquals(3, (int) screen.fetched);
        // The fetched contacts are keyed as the initials A, C and G, and all three are selected
        // after the fetch.
        assertEquals(Arrays.asList("A", "C", "G"), contacts.getContactKeys());
        assertEquals(3, contacts.getSelectedContacts().size());

        // The task writes the selection to a local vCard and reports the file; the upload is done
        // separately below.
        new ContactBackupTask(screen, context, contacts.getSelectedContacts()).execute(contacts);
        waitFor(() -> screen.backupFile != null);
        assertTrue(screen.backupFile.isFile());
        upload(screen.backupFile);
        // Saving the date is what lets the next settings screen report last-backup info.
        contacts.saveLastBackupDate();

        // Exactly one file is on the card, and each name appears as an FN line ending in CRLF.
        File[] onDrive = new File(card, FOLDER).listFiles();
        assertEquals(1, onDrive.length);
        String vcf = new String(Files.readAllBytes(onDrive[0].toPath()), StandardCharsets.UTF_8);
        for (String name : NAMES) {
            assertTrue(vcf.contains("FN:" + name + "\r\n"));
        }

        // Back in settings: the backup is listed; ConnectContactRestoreActivity downloads and restores it.
        settings = openSettings();
        assertTrue(settings.hasAtLeastOneBackup());
        assertNotNull(settings.getLastBackupInfo());
        ContactManager restoring = passToActivity(settings);
        ContactBackup backup = restoring.getContactBackups().get(0);
        // The entry's display name plus its extension rebuilds the file name on the card.
        assertEquals(onDrive[0].getName(), backup.getFileEntry().getDisplayName() + backup.getFileEntry().getExtension());
        File local = new File(context.getCacheDir(), "restore.vcf");
        // Downloads through the entry's URL into the app cache, so the restore task reads a local
        // file.
        try (InputStream in = new URL(backup.getFileEntry().getFullUrl(false, true)).openStream()) {
            Files.copy(in, local.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        // Registering the provider again empties the contact store before the restore.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        assertEquals(new ArrayList<String>(), phoneNames());
        new ContactRestoreTask(screen, context, local).execute(restoring);
        waitFor(() -> screen.restored != null);
        // The array is total, restored and skipped: all 3 restored, none skipped.
        assertArrayEquals(new int[] { 3, 3, 0 }, screen.restored);
        assertEquals(NAMES, phoneNames());
        assertTrue(phoneNumbers().contains("+1 202 555 0103"));

        // Restoring the same backup again skips the contacts already there.
        screen.restored = null;
        new ContactRestoreTask(screen, context, local).execute(restoring);
        waitFor(() -> screen.restored != null);
        // 3 total, 0 restored, 3 skipped.
        assertArrayEquals(new int[] { 3, 0, 3 }, screen.restored);
    }

    @Test
    public void cancellingABackupLeavesNoVcf() throws Exception {
        ContactManager contacts = passToActivity(openSettings());
        final Screen screen = new Screen();
        new ContactFetchTask(screen, context).execute(contacts);
        waitFor(() -> screen.fetched != null);

        // The user cancels the progress dialog once the first contact is written.
        final ContactBackupTask[] task = new ContactBackupTask[1];
        // The anonymous Screen reaches the task through the one-slot array, because the task does
        // not exist yet when the Screen is built; cancel(true) is called from inside the task's
        // own progress report.
        task[0] = new ContactBackupTask(new Screen() {
            @Override
            public void contactBackupProgress(int count, int total) {
                task[0].cancel(true);
            }
        }, context, contacts.getSelectedContacts());
        task[0].execute(contacts);
        // Waits on the task status, which ends as FINISHED whether the task completed or was
        // cancelled.
        waitFor(() -> task[0].getStatus() == AsyncTask.Status.FINISHED);

        // No .vcf remains in the cache directory after the cancel, so the partial file is gone.
        assertEquals(0, context.getCacheDir().listFiles((dir, name) -> name.endsWith(".vcf")).length);
    }

    /** What the contacts screens are told. */
    private static class Screen implements IContactFetchTaskHandler, IContactBackupTaskHandler, IContactRestoreTaskHandler {
        /**
         * volatile because the tasks set these from their callbacks while the test thread polls
         * them; null means no outcome yet.
         */
        volatile Integer fetched;
        volatile File backupFile;
        volatile int[] restored;

        @Override
        public void contactFetchProgress(int current, int total) {
        }

        @Override
        public void contactFetchSuccessful(int totalContacts) {
            fetched = totalContacts;
        }

        @Override
        public void contactFetchFailed() {
            // -1 marks failure so the wait ends and the count assertion fails instead of timing
            // out.
            fetched = -1;
        }

        @Override
        public void contactBackupProgress(int count, int total) {
        }

        @Override
        public void contactBackupSuccessful(int total, File vcfFile) {
            backupFile = vcfFile;
        }

        @Override
        public void contactBackupFailed() {
            // A placeholder file marks failure; it ends the wait, and the isFile check then fails.
            backupFile = new File("failed");
        }

        @Override
        public void contactRestoreProgress(int phase, int completed, int total) {
        }

        @Override
        public void contactRestoreSuccessful(int total, int restoredCount, int skipped) {
            restored = new int[] { total, restoredCount, skipped };
        }

        @Override
        public void contactRestoreFailed() {
            // An empty array ends the wait, and the array asserts then fail.
            restored = new int[0];
        }
    }

    /** ConnectDeviceSettingsActivity: a new manager, told when the backups on the drive are listed. */
    private ContactManager openSettings() throws InterruptedException {
        // ContactManager needs a Context that is also an IContactBackupsLoadedHandler.
        // SettingsScreen wraps the app context to be both, and loaded flips once the manager has
        // listed the backups on the drive.
        final boolean[] loaded = new boolean[1];
        class SettingsScreen extends ContextWrapper implements IContactBackupsLoadedHandler {
            SettingsScreen() {
                super(context);
            }

            @Override
            public void contactBackupsLoaded() {
                loaded[0] = true;
            }
        }
        ContactManager contacts = new ContactManager(new SettingsScreen(), FOLDER);
        waitFor(() -> loaded[0]);
        return contacts;
    }

    /** putExtra("CONTACT_MANAGER_DATA", manager) and getParcelable on the other side. */
    private static ContactManager passToActivity(ContactManager contacts) {
        Parcel parcel = Parcel.obtain();
        // The parcel is written, rewound to position 0 and read back through CREATOR; without the
        // rewind, the read would start after the written data.
        contacts.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ContactManager copy = ContactManager.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /** The activity's CreateDirectoryTask and UploadTask to "/Contacts/", done here with DriveClient. */
    private void upload(File vcf) throws Exception {
        String address = WearableSDK.getInstance().getCurrentDevice().getAddress();
        // The folder is created first, then the vCard is PUT under its own file name inside it.
        DriveClient.post(address, "/card/" + FOLDER + "?op=mkdir");
        HttpURLConnection put = DriveClient.open("PUT", address, "/card/" + FOLDER + "/" + vcf.getName());
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            Files.copy(vcf.toPath(), out);
        }
        // DriveClient.check is given the PUT connection after the body is sent, before the
        // connection is released.
        DriveClient.check(put);
        put.disconnect();
    }

    private void addPhoneContact(String given, String family, String phone, String email) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // The raw contact comes first; each data row refers to its id through back-reference 0,
        // the index of this insert in the batch.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_NAME, null).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.GIVEN_NAME, given).withValue(StructuredName.FAMILY_NAME, family).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, phone).withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        if (email != null) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                    .withValue(Email.ADDRESS, email).withValue(Email.TYPE, Email.TYPE_HOME).build());
        }
        // The raw contact and its data rows are applied as one batch.
        context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    private List<String> phoneNames() {
        return column(Contacts.CONTENT_URI, Contacts.DISPLAY_NAME, null, null);
    }

    private List<String> phoneNumbers() {
        // Only data rows whose MIME type marks them as phone numbers.
        return column(Data.CONTENT_URI, Phone.NUMBER, Data.MIMETYPE + " = ?", new String[] { Phone.CONTENT_ITEM_TYPE });
    }

    private List<String> column(android.net.Uri uri, String column, String selection, String[] args) {
        List<String> values = new ArrayList<>();
        // The column is also the sort order, giving a stable order to compare; try-with-resources
        // closes the cursor.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] { column }, selection, args, column)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        return values;
    }

    /**
     * Polls for up to 15000 ms, idling the main looper each pass so callbacks posted there run,
     * and sleeping 20 ms in between.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Waits for a device list whose hasChanged() is false, removes the handler, and returns the
     * first device; only one drive address is configured.
     */
    private Device discover() throws InterruptedException {
        final SmartDeviceList[] stable = new SmartDeviceList[1];
        IDeviceNotificationHandler handler = new IDeviceNotificationHandler() {
            @Override
            public void deviceListChanged(SmartDeviceList list) {
                if (list != null && !list.hasChanged()) {
                    stable[0] = list;
                }
            }
        };
        WearableSDK.getInstance().getConnectivityProxy().addDeviceListHandler(handler);
        waitFor(() -> stable[0] != null);
        WearableSDK.getInstance().getConnectivityProxy().removeDeviceListHandler(handler);
        return stable[0].getDeviceResults(false, new IDeviceFilter() {
            @Override
            public boolean allowDevice(Device device) {
                return true;
            }
        }).get(0);
    }
}
