package com.valtalix.connect.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public abstract class PermissionUtil {

    /**
     * True only when every entry is PERMISSION_GRANTED. An empty array, as delivered when the
     * request is interrupted, yields false.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // An empty array means the request was interrupted, so nothing was granted.
        if (grantResults.length < 1) {
            return false;
        }
        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Below M always true, since permissions are granted at install. On M and later it stops at
     * the first permission not granted, and an empty list yields true.
     */
    public static boolean hasSelfPermission(Activity currentAct, String[] permissionsList) {
        boolean permPrereqSatisfied = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String str : permissionsList) {
                // checkSelfPermission exists only from API 23, so the SDK check keeps older
                // devices from calling it.
                permPrereqSatisfied = currentAct.checkSelfPermission(str) == PackageManager.PERMISSION_GRANTED;

                // if we get to a member of the list that is not granted, then return false since we don't have all prereqs
                if (permPrereqSatisfied == false) {
                    break;
                }
            }
        }
        else {
            // if < Marshmallow, then we have the prereqs since the user granted them under Settings
            permPrereqSatisfied = true;
        }

        return permPrereqSatisfied;
    }

    public static boolean hasSelfPermission(Activity currentAct, String perm) {
        boolean retval = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retval = currentAct.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
        }
        else {
            // if < Marshmallow, then we have the prereqs since the user granted them under Settings
            retval = true;
        }

        return retval;
    }


}
