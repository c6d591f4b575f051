/*
 * Starts or stops the current wearable device's automatic backup whenever the power connection
 * changes. onReceive gets the current device from the WearableSDK singleton and reads the sticky
 * battery state. A low, discharging battery sends it to stopBackup. Otherwise, if auto-sync is on
 * and the app-wide ConnectApplication.disableBackup flag is false, it goes to startBackup. Each
 * helper checks the manager's backup state first, so a stop or start is issued only from states
 * where it applies.
 */
package com.valtalix.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import com.lorberia.sdk.impl.Log;

import com.lorberia.sdk.IAutoBackupCompleteHandler;
import com.lorberia.sdk.IAutoBackupManager;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.impl.WearableSDK;

public class PowerConnectionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {

        Log.e("PowerConnectionReceiver", "Received PowerConnection changed");

        Device device = WearableSDK.getInstance().getCurrentDevice();
        if ((device != null) && (device.getAutoBackupManager() != null)) {
            IAutoBackupManager irm = device.getAutoBackupManager();

            // Low battery wins over the sync settings.
            // Power broadcasts carry no battery extras: read the current (sticky) battery state.
            if (isBatteryLow(context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)))) {
                stopBackup(irm);
            } else if(irm.isAutoSyncEnabled() && !ConnectApplication.disableBackup){
               startBackup(irm);
            }
        }
    }

    /**
     * Low means neither charging nor full and level/scale under 0.2. For example, level 15 and
     * scale 100 while discharging gives 0.15, so the result is true. Missing level and scale
     * extras both default to -1, giving 1.0, which is not low.
     */
    private boolean isBatteryLow(Intent intent) {
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL,-1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE,-1);
        float batteryPercentage = (float)level / scale;
        // The negated >= test makes a NaN ratio (level 0, scale 0) count as low, because NaN fails
        // every comparison.
        return (!isCharging && !(batteryPercentage >= 0.2F));

    }
    /**
     * A stop is requested only while the backup is running, waiting or preparing; other states
     * leave it alone. The completion callback only logs and ignores the success flag.
     */
    private void stopBackup(final IAutoBackupManager irm) {
        switch(irm.getBackupState())
        {
            case ABS_Running:
            case ABS_Waiting:
            case ABS_Prepare:

                irm.stopBackup(new IAutoBackupCompleteHandler() {
                    @Override
                    public void autoBackupOperationComplete(boolean success) {
                        Log.e("PowerConnectionReceiver", "Backup stopped due to low battery");
                    }
                });
                break;
            default:
                break;
        }

    }

    /**
     * Already running, paused and pausing states are left untouched; every other state calls
     * startBackup.
     */
    private void startBackup(final IAutoBackupManager irm) {
        switch(irm.getBackupState())
        {
            case ABS_Running:
            case ABS_Paused:
            case ABS_Pausing:
                break;
            default:
                irm.startBackup();
                return;
        }
    }


}
