package com.valtalix.connect.permissions;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import com.lorberia.sdk.impl.Log;

import com.valtalix.connect.ConnectApplication;
import com.valtalix.connect.R;

/**
 * Headless fragment that checks READ_CONTACTS and WRITE_CONTACTS for its host Activity. It reports
 * through ContactsPermissionCallback and passes the backup/restore flag back unchanged.
 */
public class ContactsPermissionCheckFragment extends Fragment {
    public interface ContactsPermissionCallback {
        void onContactsPermissionGranted(boolean isBackupRestore);
        void onContactsPermissionDenied(boolean isBackupRestore);
    }

    public static final String TAG = "ContactsPermChkFragment";

    /**
     * Distinct from MainPermissionsCheckFragment's 1001. Results with any other code go to super.
     */
    private static final int REQUEST_CONTACTS_PERMISSION = 1002;

    /**
     * Static, so every instance shares it, and it holds the flag from the latest
     * checkContactsPermission call. The permission result does not carry this flag, so it is kept
     * here.
     */
    private static boolean isBackup;

    public static ContactsPermissionCheckFragment newInstance() {
        return new ContactsPermissionCheckFragment();
    }

    private String[] permissionsList = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, and onAttach rebinds mCallback to the new
        // Activity.
        setRetainInstance(true);
    }

    // save reference to the permission callback
    private ContactsPermissionCallback mCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement ContactsPermissionCallback; attaching to any other Activity
        // throws.
        if (!(activity instanceof ContactsPermissionCallback)) {
            throw new IllegalArgumentException("activity must extend BaseActivity and implement ContactsPermissionCallback");
        }
        mCallback = (ContactsPermissionCallback)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    /**
     * Below M hasSelfPermission always returns true, so the request branch runs only on M and
     * later with a permission missing.
     */
    public void checkContactsPermission(boolean isBackupRestore) {
        isBackup = isBackupRestore;
        boolean permPrereqSatisfied = PermissionUtil.hasSelfPermission(getActivity(), permissionsList);
        if (permPrereqSatisfied) {
            ConnectApplication.mContactsPermDeniedCount = 0;

            // call the callback
            mCallback.onContactsPermissionGranted(isBackupRestore);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissionsList, REQUEST_CONTACTS_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, final String[] permissions, int[] grantResults) {
        if (reqCode == REQUEST_CONTACTS_PERMISSION) {
            if (PermissionUtil.verifyPermissions(grantResults)) {
                // A nonzero denied count, which this class never raises, suppresses the granted
                // callback. The count is reset to 0 either way.
                if (ConnectApplication.mContactsPermDeniedCount == 0) {
                    // we got the contacts permissions, so call the callback
                    mCallback.onContactsPermissionGranted(isBackup);
                }

                // reset permission-denied count, since the permissions were granted
                ConnectApplication.mContactsPermDeniedCount = 0;
            }
            else {
                Log.i(TAG, "Contacts read/write permission was NOT granted.");
                permissionDenied();
            }
        }
        else {
            super.onRequestPermissionsResult(reqCode, permissions, grantResults);
        }
    }

    /**
     * Three outcomes: a dialog pointing to Settings, a granted report if both are now held, or a
     * denied report with no retry.
     */
    @TargetApi(23)
    private void permissionDenied() {

        // If user deny the permission and select checkbox,
        // we should NOT show the system permission dialog anymore if we request permission.
        // We need to prompt our own alert box and tell user to allow permission in Settings
        if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)
                && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CONTACTS)
                && !PermissionUtil.hasSelfPermission(getActivity(), permissionsList)) {

            // permission prereq not satisfied so show the review dialog
            String message = getResources().getString(R.string.perm_review_contect_settings);
            ConnectPermReviewDialogFragment alert = ConnectPermReviewDialogFragment.newInstance(message, new ConnectPermReviewDialogFragment.ConnectPermReviewDialogFragmentCallback() {
                @Override
                public void onReview() {
                    // Take user to Settings for this app.
                    // If user grant this permission, then the app will run again
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                    intent.setData(uri);
                    // Request code 100 is not handled here. Denied is reported right after
                    // Settings opens, and a grant made there is seen only by a later check.
                    startActivityForResult(intent, 100);

                    mCallback.onContactsPermissionDenied(isBackup);
                }

                @Override
                public void onCancel() {
                    mCallback.onContactsPermissionDenied(isBackup);
                }
            });
            // Shares its tag with the dialogs shown by MainPermissionsCheckFragment.
            alert.show(getFragmentManager().beginTransaction(), ConnectPermReviewDialogFragment.FRAG_TAG);
        }
        else if (PermissionUtil.hasSelfPermission(getActivity(), permissionsList)){
            // we got the contacts prereqs, so call the callback
            mCallback.onContactsPermissionGranted(isBackup);
        }
        else {
            mCallback.onContactsPermissionDenied(isBackup);
        }
    }
}
