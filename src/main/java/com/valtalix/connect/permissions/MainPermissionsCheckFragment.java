/*
 * Checks that the host activity holds location plus external storage read and write permissions,
 * and reports the result through MainPermissionsCallback, which the activity must implement.
 * checkMainPermissions reports a grant at once, or asks the system, whose answer comes back in
 * onRequestPermissionsResult. On a denial, a process-wide counter in ConnectApplication is
 * incremented and permissionDenied picks what to do next: offer a re-request dialog after the
 * first denial, send the user to the app's settings when the system will no longer prompt, or
 * report the current state. The fragment is retained, and its callback is re-bound on every
 * attach.
 */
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

public class MainPermissionsCheckFragment extends Fragment {
    public interface MainPermissionsCallback {
        void onMainPermissionsGranted();
        void onMainPermissionsDenied();
    }

    public static final String TAG = "WiFiPermCheckFragment";

    /**
     * Marks this fragment's own request. Results with any other code go to the superclass.
     */
    private static final int REQUEST_MAIN_PERMISSIONS = 1001;

    public static MainPermissionsCheckFragment newInstance() {
        return new MainPermissionsCheckFragment();
    }

    /**
     * All three entries must be granted before the permissions count as held.
     */
    private String[] permissionsList = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    // save reference to the permission callback
    private MainPermissionsCallback mCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing here ensures that mCallback is non-null whenever the fragment is attached.
        if (!(activity instanceof MainPermissionsCallback)) {
            throw new IllegalArgumentException("activity must extend BaseActivity and implement MainPermissionsCallback");
        }
        mCallback = (MainPermissionsCallback)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The retained fragment outlives its activity, so the reference is dropped here and
        // rebound in the next onAttach.
        mCallback = null;
    }

    public void checkMainPermissions() {
        boolean hasPermissions = PermissionUtil.hasSelfPermission(getActivity(), permissionsList);

        // Resetting the counter means a later denial is treated as a first denial again.
        if (hasPermissions == true) {
            ConnectApplication.mMainPermsDeniedCount = 0;

            mCallback.onMainPermissionsGranted();
        }
        else {
            // Below API 23 hasSelfPermission returns true, so this request path only runs on API
            // 23 or higher.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissionsList, REQUEST_MAIN_PERMISSIONS);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, final String[] permissions, int[] grantResults) {
        if (reqCode == REQUEST_MAIN_PERMISSIONS) {
            if (PermissionUtil.verifyPermissions(grantResults)) {
                // A grant is reported only if no denial has been counted since the last reset.
                // Example: deny once (count 1), then grant through the review dialog's re-request.
                // The count is 1, so no grant callback fires here, and the count is then set back
                // to 0.
                if (ConnectApplication.mMainPermsDeniedCount == 0) {
                    // we got the main permissions, so call the callback
                    mCallback.onMainPermissionsGranted();
                }

                // reset permission-denied count, since the permissions were granted
                ConnectApplication.mMainPermsDeniedCount = 0;
            }
            else {
                Log.i(TAG, "LOCATION permission was NOT granted.");

                // permissionDenied reads this count to offer the re-request dialog only when the
                // count is exactly 1.
                ConnectApplication.mMainPermsDeniedCount++;

                permissionDenied();
            }
        }
        else {
            super.onRequestPermissionsResult(reqCode, permissions, grantResults);
        }
    }

    /**
     * Reached only from a denied result on API 23 or higher, which is why the annotation allows
     * shouldShowRequestPermissionRationale.
     */
    @TargetApi(23)
    private void permissionDenied() {
        boolean permPrereqSatisfied = false;

        // give the user another chance to grant permission (only the first time around)
        if ((ConnectApplication.mMainPermsDeniedCount == 1) &&
                (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) ||
                shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {

            // permission prereq not satisfied so show the review dialog
            String message1 = getResources().getString(R.string.perm_review_location_storage);
            // Review asks again with the same request code, so the answer comes back through
            // onRequestPermissionsResult. A second denial raises the count to 2, and this branch
            // is then skipped.
            ConnectPermReviewDialogFragment alert = ConnectPermReviewDialogFragment.newInstance(message1, new ConnectPermReviewDialogFragment.ConnectPermReviewDialogFragmentCallback() {
                @Override
                public void onReview() {
                    requestPermissions(permissionsList, REQUEST_MAIN_PERMISSIONS);
                }

                @Override
                public void onCancel() {
                    mCallback.onMainPermissionsDenied();
                }
            });
            // The dialog uses its own fixed tag, the same one the contacts check uses.
            alert.show(getFragmentManager().beginTransaction(), ConnectPermReviewDialogFragment.FRAG_TAG);

        }

        // If user deny the permission and select checkbox,
        // we should NOT show the system permission dialog anymore if we request permission.
        // We need to prompt our own alert box and tell user to allow permission in Settings
        else if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) &&
                !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) &&
                !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)&&
                !PermissionUtil.hasSelfPermission(getActivity(), permissionsList)) {

            // permission prereq not satisfied so show the review dialog
            String message1 = getResources().getString(R.string.perm_review_settings);
            // This branch applies when none of the three permissions still shows a rationale and
            // they are not all held. Review opens this app's system details page.
            ConnectPermReviewDialogFragment alert = ConnectPermReviewDialogFragment.newInstance(message1, new ConnectPermReviewDialogFragment.ConnectPermReviewDialogFragmentCallback() {
                @Override
                public void onReview() {
                    // Take user to Settings for this app.
                    // If user grant this permission, then the app will run again
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                    intent.setData(uri);
                    startActivityForResult(intent, 100);

                    // Denied is reported straight after the settings screen is launched, without
                    // waiting for anything the user changes there.
                    mCallback.onMainPermissionsDenied();
                }

                @Override
                public void onCancel() {
                    mCallback.onMainPermissionsDenied();
                }
            });
            alert.show(getFragmentManager().beginTransaction(), ConnectPermReviewDialogFragment.FRAG_TAG);
        }
        else {
            // Fallback, for example a second denial while some permission still shows a rationale.
            // It reports whatever the current grants say.
            permPrereqSatisfied = PermissionUtil.hasSelfPermission(getActivity(), permissionsList);

            if (permPrereqSatisfied){
                // we got the main permission prereqs, so call the callback
                mCallback.onMainPermissionsGranted();
            }
            else {
                mCallback.onMainPermissionsDenied();
            }
        }
    }
}
