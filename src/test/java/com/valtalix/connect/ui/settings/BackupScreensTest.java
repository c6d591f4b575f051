/*
 * Drives the gallery auto-backup screens under Robolectric against a drive connected through
 * DriveTestSupport. A temporary phone folder is served as the media store and a temporary card
 * folder holds the drive's storage. Each test opens the backup screen and waits until it has set a
 * target folder and default options. It then works the switch, choice buttons or dialogs and polls
 * the auto-backup manager and the copied files until the expected state arrives. The screen's
 * choices are static fields, and the drive, media folder and open activities are process-wide, so
 * setup resets them and teardown stops any running backup before the drive is left.
 */
package com.valtalix.connect.ui.settings;

import static com.valtalix.connect.DriveTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorberia.sdk.IAutoBackupManager;
import com.lorberia.sdk.data.AutoBackupState;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.impl.WearableSDK;
import com.valtalix.connect.DriveTestSupport;
import com.valtalix.connect.ConnectApplication;
import com.valtalix.connect.R;
import com.valtalix.connect.ui.ConnectUIFactory;
import com.valtalix.connect.ui.settings.downloads.ConnectSelectDestinationActivity;
import com.valtalix.stubs.MediaStoreProvider;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Gallery auto backup: the backup screen, its dialogs, the destination picker and the battery receivers. */
@RunWith(RobolectricTestRunner.class)
public class BackupScreensTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every controller opened through open() is kept here so teardown can destroy the screens; a
     * test that destroys one itself must also remove it from this list.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private StandInDrive drive;
    private File card;
    private File camera;
    private Application app;

    @Before
    public void connectDrive() throws Exception {
        app = DriveTestSupport.grantedApp();
        ConnectUIFactory.setEULAAccepted();
        // Each test starts at 80 of 100 and discharging, so battery checks let a backup run until
        // a test lowers the level.
        battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
        DriveTestSupport.noRestart(app);
        // The screen's choices are static fields: back to the app's defaults.
        ConnectDeviceBackupActivity.mEnablePhotoBackup = true;
        ConnectDeviceBackupActivity.mEnableVideoBackup = false;
        ConnectApplication.disableBackup = false;

        // Three camera files: photos of 3000 and 5000 bytes and a 70000-byte video. The photo and
        // video counts asserted below follow from this set plus whatever a test adds.
        File phone = folder.newFolder("phone");
        camera = new File(phone, "DCIM/Camera");
        write(new File(camera, "IMG_0001.jpg"), 3000);
        write(new File(camera, "IMG_0002.png"), 5000);
        write(new File(camera, "VID_0001.mp4"), 70000);
        MediaStoreProvider.setFolder(phone);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");

        // Backup output is checked by reading files under this card folder directly, not through
        // the drive's API.
        card = folder.newFolder("card");
        drive = DriveTestSupport.connectDrive(card);
    }

    @After
    public void stopDrive() {
        // Screens are destroyed first, then a run still in progress is stopped, so the drive is
        // not left while a backup is still copying to it.
        DriveTestSupport.destroy(screens);
        Device device = WearableSDK.getInstance().getCurrentDevice();
        if (device != null && device.getAutoBackupManager().getBackupState() == AutoBackupState.ABS_Running) {
            device.getAutoBackupManager().stopBackup(null);
        }
        DriveTestSupport.leave(drive);
        MediaStoreProvider.setFolder(null);
    }

    // ---- helpers ----

    private void battery(int level, int status) {
        // Sticky, so the last battery state is handed at once to any receiver registered later,
        // including a screen opened after this call; level over scale gives the percentage, e.g.
        // 80 of 100.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    /**
     * Fills the file with bytes that depend on both position and size, so files of different sizes
     * differ in content; for size 3000, byte 0 is (byte) 3000, which wraps to -72. Parent folders
     * are created first because DCIM/Camera and the card paths do not exist yet.
     */
    private static void write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 31 + size);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    /**
     * Looks up the current device on every call, so it follows whichever device the SDK holds at
     * that moment.
     */
    private IAutoBackupManager mgr() {
        return WearableSDK.getInstance().getCurrentDevice().getAutoBackupManager();
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume; idling the main looper for
        // 100 ms then lets work posted during startup run before the test inspects the screen.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return screen;
    }

    /** The backup screen, once it has set the default target and the default choice (photos only). */
    private ConnectDeviceBackupActivity backupScreen() throws InterruptedException {
        ConnectDeviceBackupActivity screen = open(ConnectDeviceBackupActivity.class,
                new Intent(app, ConnectDeviceBackupActivity.class)).get();
        // Waits for three signs that the defaults are in place: the manager has a target path, the
        // options flag is set, and the default Gallery Backup folder exists on the card.
        runUntil(() -> mgr().getTargetPath() != null && ConnectUIFactory.isBackupOptionsSet()
                && new File(card, "Gallery Backup").isDirectory());
        return screen;
    }

    private static ListView list(Activity screen) {
        // The list creates row views only when laid out, so measuring and laying it out at 1080 by
        // 4000 pixels makes its rows children that findViewById and getChildAt can reach.
        ListView list = screen.findViewById(android.R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static RadioGroup choices(Activity screen) {
        RadioGroup group = list(screen).findViewById(R.id.backup_radio_group);
        assertNotNull(group);
        return group;
    }

    private static CheckBox backupSwitch(Activity screen) {
        CheckBox box = list(screen).findViewById(R.id.rightSwitch);
        assertNotNull(box);
        return box;
    }

    /** The latest showing dialog that holds the given view. */
    private Dialog dialogWith(int viewId) throws InterruptedException {
        // Checks for the view id, not just any showing dialog, so an earlier dialog still reported
        // as the latest is not taken for the awaited one.
        runUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(viewId) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    private void waitForCompletion(Activity screen) throws InterruptedException {
        // Both the manager state and the screen's status text must read complete, so the test also
        // waits for the screen to catch up with the run.
        runUntil(() -> mgr().getBackupState() == AutoBackupState.ABS_Complete
                && app.getString(R.string.backup_status_complete).contentEquals(
                        ((TextView) screen.findViewById(R.id.leftSummary)).getText()));
    }

    private File photos() {
        return new File(card, "Gallery Backup/Photos");
    }

    private File videos() {
        return new File(card, "Gallery Backup/Videos");
    }

    // ---- jobs ----

    @Test
    public void turningBackupOnWithAllCopiesPhotosAndVideosAndShowsTheCounts() throws Exception {
        // A long video keeps the run going while the status dialog shows the counts.
        try (RandomAccessFile big = new RandomAccessFile(new File(camera, "VID_0002.mp4"), "rw")) {
            // 150L << 20 is 157,286,400 bytes (150 MiB); setLength gives the file that size
            // without writing its content.
            big.setLength(150L << 20);
        }
        ConnectDeviceBackupActivity screen = backupScreen();
        // A fresh screen starts on photos only, the default reset in connectDrive.
        assertEquals(R.id.photo_backup, choices(screen).getCheckedRadioButtonId());
        choices(screen).check(R.id.all_backup);
        // The choice reaches the manager and the static field asynchronously, so both are awaited
        // before switching on.
        runUntil(() -> mgr().getOptionIncludeVideos() && ConnectDeviceBackupActivity.mEnableVideoBackup);

        backupSwitch(screen).performClick();
        // After choosing photos and videos, switching on asks for confirmation before auto sync is
        // enabled; the photos-only tests below reach completion without awaiting this dialog.
        Dialog confirm = dialogWith(R.id.backupConfirmDialog_OKButton);
        confirm.findViewById(R.id.backupConfirmDialog_OKButton).performClick();
        assertTrue(mgr().isAutoSyncEnabled());

        Dialog status = dialogWith(R.id.photo_count);
        TextView photoCount = status.findViewById(R.id.photo_count);
        TextView videoCount = status.findViewById(R.id.video_count);
        assertEquals(View.VISIBLE, status.findViewById(R.id.video_layout).getVisibility());
        // Each count ends in "/2 files": two camera photos, and two videos once VID_0002 is added.
        runUntil(() -> photoCount.getText().toString().endsWith("/2 files")
                && videoCount.getText().toString().endsWith("/2 files"));
        waitForCompletion(screen);

        assertEquals(2, mgr().getLastCompletedPhotos());
        assertEquals(2, mgr().getLastCompletedVideos());
        // The full 150 MiB length shows the long video was copied whole.
        assertEquals(150L << 20, new File(videos(), "VID_0002.mp4").length());
        assertTrue(new File(photos(), "IMG_0001.jpg").isFile());
        assertTrue(new File(photos(), "IMG_0002.png").isFile());
        assertEquals(70000, new File(videos(), "VID_0001.mp4").length());
    }

    @Test
    public void photosAndVideosIntoAFolderAlreadyHoldingPhotosPutsTheVideoInItsVideosFolder() throws Exception {
        // An earlier "Photos" run into PhoneBackup left its Photos folder.
        write(new File(card, "PhoneBackup/Photos/IMG_0001.jpg"), 3000);
        ConnectDeviceBackupActivity screen = backupScreen();
        // The manager is pointed at /PhoneBackup after the screen has set its default, so the run
        // writes into the folder that already holds Photos and the video is expected under
        // PhoneBackup/Videos.
        mgr().updateTargetPath("/PhoneBackup", "Videos", "Photos", null);
        choices(screen).check(R.id.all_backup);
        runUntil(() -> ConnectDeviceBackupActivity.mEnableVideoBackup);

        backupSwitch(screen).performClick();
        dialogWith(R.id.backupConfirmDialog_OKButton).findViewById(R.id.backupConfirmDialog_OKButton).performClick();
        waitForCompletion(screen);
        assertEquals(70000, new File(card, "PhoneBackup/Videos/VID_0001.mp4").length());
        // Only VID_0001 exists in this test, so one video completed.
        assertEquals(1, mgr().getLastCompletedVideos());
    }

    @Test
    public void aBackupFolderOfLoosePhotosIsOrganisedAndTheBackupRuns() throws Exception {
        write(new File(card, "Gallery Backup/old.jpg"), 3000);
        ConnectDeviceBackupActivity screen = backupScreen();
        backupSwitch(screen).performClick();
        waitForCompletion(screen);
        // Three entries: the loose old.jpg moved into Photos plus the two camera photos.
        assertEquals(3, photos().list().length);
        assertTrue(new File(photos(), "old.jpg").isFile());
    }

    @Test
    public void anInterruptedOrganiseIsResumedOnceAndTheBackupRuns() throws Exception {
        // An organise stopped after moving the old folder, renamed, into the new one (state 3).
        write(new File(card, "Gallery Backup/Gallery Backup_5/old.jpg"), 3000);
        // The organise state and both folder names are saved before the screen opens, so the
        // screen finds an unfinished organise at startup and resumes it.
        ConnectUIFactory.setOrganizeState(3);
        ConnectUIFactory.setLastGalleryBkpFolder("/Gallery Backup");
        ConnectUIFactory.setLastTempBkpFolder("Gallery Backup_5");
        ConnectDeviceBackupActivity screen = backupScreen();
        backupSwitch(screen).performClick();
        waitForCompletion(screen);
        // Same outcome as an organise from scratch: old.jpg sits in Photos beside the two camera
        // photos.
        assertEquals(3, photos().list().length);
        assertTrue(new File(photos(), "old.jpg").isFile());
    }

    @Test
    public void photosOnlyLeavesTheVideosOut() throws Exception {
        ConnectDeviceBackupActivity screen = backupScreen();
        assertEquals(R.id.photo_backup, choices(screen).getCheckedRadioButtonId());
        backupSwitch(screen).performClick();
        waitForCompletion(screen);

        assertTrue(mgr().isAutoSyncEnabled());
        // Only the two camera photos are copied; the video is left out and the video counter stays
        // 0.
        assertEquals(2, photos().list().length);
        assertFalse(new File(videos(), "VID_0001.mp4").exists());
        assertEquals(0, mgr().getLastCompletedVideos());
    }

    @Test
    public void aNewPhotoIsCopiedOnTheNextRunAndNothingTwice() throws Exception {
        ConnectDeviceBackupActivity screen = backupScreen();
        backupSwitch(screen).performClick();
        waitForCompletion(screen);
        // Kept to show that the second run does not write IMG_0001 again.
        long copied = new File(photos(), "IMG_0001.jpg").lastModified();
        // Waits past one second so a rewrite of IMG_0001 would change its lastModified even where
        // file times have whole-second precision.
        Thread.sleep(1100);

        // A new photo appears, then the screen's ok button starts another run that should copy
        // just that photo.
        write(new File(camera, "IMG_0003.jpg"), 4000);
        ((android.widget.Button) screen.findViewById(R.id.ok_button)).performClick();
        runUntil(() -> new File(photos(), "IMG_0003.jpg").length() == 4000
                && mgr().getBackupState() == AutoBackupState.ABS_Complete);

        // The last run counts only IMG_0003; the folder holds the two earlier photos plus the new
        // one.
        assertEquals(1, mgr().getLastCompletedPhotos());
        assertEquals(copied, new File(photos(), "IMG_0001.jpg").lastModified());
        assertEquals(3, photos().list().length);
    }

    @Test
    public void theBackupFolderIsChosenOnTheDrive() throws Exception {
        new File(card, "Holiday").mkdirs();
        ConnectDeviceBackupActivity screen = backupScreen();
        // Drops activities started while the screen opened, so the next started one is the picker
        // opened by the row click.
        shadowOf(app).clearNextStartedActivities();
        ListView rows = list(screen);
        // Finds the destination row by its preference title; getChildAt(i) matches position i
        // because list() laid every row out from the top.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object item = rows.getAdapter().getItem(i);
            if (item instanceof Preference
                    && app.getString(R.string.settings_device_backup_dest_title).contentEquals(((Preference) item).getTitle())) {
                rows.performItemClick(rows.getChildAt(i), i, rows.getItemIdAtPosition(i));
            }
        }
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ConnectSelectDestinationActivity.class.getName(), started.getComponent().getClassName());
        // The picker is expected to be started with destination type 3.
        assertEquals(3, started.getIntExtra(ConnectSelectDestinationActivity.DEST_TYPE, 0));

        // The drive browser, where the app starts, records the folder it shows; the picker opens there.
        ConnectApplication.currentDirPath = "/";
        ConnectSelectDestinationActivity picker = open(ConnectSelectDestinationActivity.class, started).get();
        AdapterView<?> grid = picker.findViewById(R.id.grid_file_browser_files_grid);
        // A one-element array lets the polling lambda record the position, since a lambda cannot
        // assign a local variable.
        final int[] holiday = { -1 };
        // Polls because the picker fills its grid asynchronously; the adapter may still be null at
        // first.
        runUntil(() -> {
            for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
                Object item = grid.getAdapter().getItem(i);
                if (item instanceof FileEntry && "Holiday".equals(((FileEntry) item).getDisplayName())) {
                    holiday[0] = i;
                }
            }
            return holiday[0] >= 0;
        });
        grid.performItemClick(null, holiday[0], grid.getItemIdAtPosition(holiday[0]));
        // The folder's listing replaces the grid's fragment; on a phone that commit runs before the next frame, whose
        // menu preparation reads the new fragment's list (here the paused frames are always due first).
        picker.getFragmentManager().executePendingTransactions();
        Button ok = picker.findViewById(R.id.ok_button);
        // Once the folder's listing is shown, the ok button's label is the backup_to text followed
        // by the folder name, here backup_to + "Holiday".
        runUntil(() -> ok.getText().toString().equals(app.getString(R.string.backup_to) + "Holiday"));
        ok.performClick();
        runUntil(() -> picker.isFinishing());
        // Confirming stores the chosen folder in the manager as a path from the drive's root.
        assertEquals("/Holiday", mgr().getTargetPath());

        // The result comes back cancelled and with no data, yet the screen lists Holiday, so the
        // screen takes the folder from the manager rather than from the result.
        shadowOf(screen).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertTrue(DriveTestSupport.allText(list(screen)).contains("Holiday"));
    }

    @Test
    public void aLowBatteryWithoutChargerStopsARunningBackup() throws Exception {
        try (RandomAccessFile big = new RandomAccessFile(new File(camera, "IMG_big.jpg"), "rw")) {
            // 600L << 20 is 629,145,600 bytes, so the run is still copying this file when the
            // battery drops.
            big.setLength(600L << 20);
        }
        ActivityController<ConnectDeviceBackupActivity> controller = open(ConnectDeviceBackupActivity.class,
                new Intent(app, ConnectDeviceBackupActivity.class));
        // Unlike backupScreen(), this does not wait for the default folder on the card; a target
        // path and the options flag are enough to switch on.
        runUntil(() -> mgr().getTargetPath() != null && ConnectUIFactory.isBackupOptionsSet());
        backupSwitch(controller.get()).performClick();
        runUntil(() -> mgr().getBackupState() == AutoBackupState.ABS_Running);

        // The screen's battery receiver (AbstractConnectActivity).
        battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING);
        runUntil(() -> mgr().getBackupState() == AutoBackupState.ABS_Stopped);
        // Closed here and removed from screens so teardown does not destroy it a second time, and
        // so no screen is left to react to the next broadcast.
        controller.pause().stop().destroy();
        screens.remove(controller);

        // With no screen open, PowerConnectionReceiver on unplugging reads the current battery state.
        mgr().startBackup();
        // The manager is started directly, with no screen open, and must be running before the
        // unplug arrives.
        runUntil(() -> mgr().getBackupState() == AutoBackupState.ABS_Running);
        // Robolectric does not register the manifest's receivers: deliver the broadcast as the system would, to the
        // receiver the manifest names for it.
        Intent unplugged = new Intent(Intent.ACTION_POWER_DISCONNECTED).setPackage(app.getPackageName());
        // setPackage limits the query to this app, so exactly one receiver is expected; its class
        // is then built by reflection and called the way the system would call it.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(unplugged, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getDeclaredConstructor().newInstance())
                .onReceive(app, unplugged);
        runUntil(() -> mgr().getBackupState() == AutoBackupState.ABS_Stopped);
        // The big photo was only partly copied when the run stopped.
        assertTrue(new File(photos(), "IMG_big.jpg").length() < (600L << 20));
    }

    // ---- a running backup: pause, resume, stop, the status dialog's item counts ----

    /** The backup screen with auto backup turned on (photos only) and eight long photos keeping the run going. */
    private ConnectDeviceBackupActivity runningBackup() throws Exception {
        // Eight files of 60 MiB (62,914,560 bytes each) plus the two small camera photos make ten
        // photos, enough that the run is still going when the test acts.
        for (int i = 0; i < 8; i++) {
            try (RandomAccessFile big = new RandomAccessFile(new File(camera, "IMG_big" + i + ".jpg"), "rw")) {
                big.setLength(60L << 20);
            }
        }
        ConnectDeviceBackupActivity screen = backupScreen();
        backupSwitch(screen).performClick();
        runUntil(() -> mgr().getBackupState() == AutoBackupState.ABS_Running);
        return screen;
    }

    private static String status(Activity screen) {
        return ((TextView) screen.findViewById(R.id.leftSummary)).getText().toString();
    }

    @Test
    public void theScreensButtonPausesAndResumesARunningBackup() throws Exception {
        ConnectDeviceBackupActivity screen = runningBackup();
        // The right button pauses a running backup; both the paused state and the paused label are
        // awaited.
        screen.findViewById(R.id.rightButton).performClick();
        runUntil(() -> mgr().getBackupState() == AutoBackupState.ABS_Paused
                && app.getString(R.string.backup_status_paused).equals(status(screen)));
        int copied = photos().list().length;
        // Fewer than all ten photos are in Photos, so the run stopped partway.
        assertTrue(copied < 10);
        // Half a second later the count is unchanged, so a paused run copies nothing more.
        Thread.sleep(500);
        assertEquals(copied, photos().list().length);

        screen.findViewById(R.id.rightButton).performClick();
        // A second press resumes the run: more files appear and the label leaves paused.
        runUntil(() -> photos().list().length > copied);
        assertFalse(app.getString(R.string.backup_status_paused).equals(status(screen)));
    }

    @Test
    public void theStatusDialogCountsTheItemsAndCancelStopsTheRun() throws Exception {
        ConnectDeviceBackupActivity screen = runningBackup();
        // Tapping the status area opens the dialog with the per-item counts.
        screen.findViewById(R.id.statusLayout).performClick();
        Dialog dialog = dialogWith(R.id.photo_count);
        // The per-item list: ten photos, no videos; the count moves on as items are copied.
        TextView photoCount = dialog.findViewById(R.id.photo_count);
        // The count text must end in "/10 " plus the files string, fixing the total at ten; the
        // check against a "0/" prefix waits until at least one item is counted as done.
        String files = "/10 " + app.getString(R.string.files);
        runUntil(() -> photoCount.getText().toString().endsWith(files) && !photoCount.getText().toString().startsWith("0/"));
        // Photos only, so the dialog hides the video row.
        assertEquals(View.GONE, dialog.findViewById(R.id.video_layout).getVisibility());

        // The dialog's cancel button stops the run as well as dismissing the dialog.
        dialog.findViewById(R.id.backupConfirmDialog_CancelButton).performClick();
        runUntil(() -> mgr().getBackupState() == AutoBackupState.ABS_Stopped
                && app.getString(R.string.backup_status_stopped).equals(status(screen)));
        assertFalse(dialog.isShowing());
        // The run stopped before all ten photos were copied.
        assertTrue(photos().list().length < 10);
    }

    @Test
    public void theSwitchTurnsAutoBackupOff() throws Exception {
        ConnectDeviceBackupActivity screen = backupScreen();
        backupSwitch(screen).performClick();
        waitForCompletion(screen);
        // After the run completes, the switch stays checked.
        assertTrue(backupSwitch(screen).isChecked());

        // Pressing the switch again turns auto sync off, with no confirmation dialog awaited.
        backupSwitch(screen).performClick();
        runUntil(() -> !mgr().isAutoSyncEnabled());
        assertFalse(backupSwitch(screen).isChecked());
        // Idles another half second to check that nothing posted afterwards turns auto sync back
        // on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(mgr().isAutoSyncEnabled());
    }
}
