/*
 * A headless fragment, retained across configuration changes, that an activity uses to check
 * runtime permissions, request one permission at a time and open the app's details settings
 * screen. getInstance finds or adds it under a fixed tag. requestPermission stores the callback
 * and starts the request, and onRequestPermissionsResult reduces the answer to one boolean and
 * delivers it on the UI thread. Below API 23, checks report granted and requests call back true at
 * once. Only one callback slot exists, so a newer request replaces the callback of an earlier one
 * still pending.
 */
package jp.co.telrolia.vroom.controller;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.util.Arrays;

public class PermissionFragment extends Fragment {

    private static final String TAG = "PermissionFragment";
    /**
     * Fixed tag under which the fragment is added, so repeated getInstance calls on one activity
     * find the same instance.
     */
    private static final String FRAGMENT_TAG = "vvr_" + TAG;
    private static final int REQUEST_APPLICATION_DETAILS_SETTINGS = 1;
    /**
     * Results carrying any other request code skip the callback and go only to the superclass.
     */
    private static final int PERMISSION_REQUEST_STATE = 1000;
    /**
     * Set by each requestPermission call and read when the result arrives.
     */
    private PermissionCallback mResultCallback = null;

    /**
     * Returns the attached fragment if one exists; otherwise creates and adds one, returning null
     * if that fails.
     */
    public static PermissionFragment getInstance(Activity parentActivity) {

        PermissionFragment fragment = (PermissionFragment) parentActivity.getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            try {
                Log.i(TAG, "Creating PermissionFragment");
                fragment = new PermissionFragment();
                final Bundle args = new Bundle();
                fragment.setArguments(args);
                final FragmentTransaction transaction = parentActivity.getFragmentManager().beginTransaction();
                transaction.add(fragment, FRAGMENT_TAG);
                transaction.commitAllowingStateLoss();
                // On the main thread the add runs now, so the fragment comes back attached; on
                // another thread it attaches once the main thread runs the add.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    parentActivity.getFragmentManager().executePendingTransactions();
                }
            } catch (final Throwable ex) {
                // Any failure during creation yields null, so callers must check the result before
                // use.
                Log.e(TAG, "Unable to launch PermissionFragment:" + ex.getMessage(), ex);
                fragment = null;
            }
        }

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and the pending callback with it, when the activity is recreated,
        // so a result arriving after rotation still reaches mResultCallback.
        setRetainInstance(true);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_STATE) {
            Log.d(TAG, "onRequestPermissionResult: [permission:" + Arrays.toString(permissions) + "grantResults(" + grantResults.length + "):" + Arrays.toString(grantResults) + "]");
            boolean result = false;
            // Only a single granted entry counts as true. Any other result shape reports false; an
            // interrupted request has empty arrays and reports false for a null permission.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                result = true;
            }
            // Empty arrays give a null permission alongside a false result.
            final String permission = permissions.length > 0 ? permissions[0] : null;
            if (mResultCallback != null) {
                final boolean finalResult = result;
                // runOnUiThread runs the callback at once when already on the main thread and
                // posts it otherwise.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mResultCallback.onRequestPermissionResult(permission,finalResult);
                    }
                });
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Below API 23 permissions are granted at install, so the method returns true without asking;
     * from 23 it returns false unless checkSelfPermission reports PERMISSION_GRANTED.
     */
    public boolean checkPermission(final String permission) {
        boolean state = true;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            Log.d(TAG, "Checking permission:" + permission);
            if (getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                state = false;
            }
        }

        return state;
    }

    @SuppressLint("NewApi")
    @Override
    public boolean shouldShowRequestPermissionRationale(final String permission) {
        boolean state = false;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            state = super.shouldShowRequestPermissionRationale(permission);
        }
        return state;
    }

    public void requestPermission(final String permission, final PermissionCallback callback) {
        // Stored before the request so the result handler can find it.
        mResultCallback = callback;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            String[] permissions = new String[1];
            permissions[0] = permission;
            requestPermissions(permissions, PERMISSION_REQUEST_STATE);
        } else {
            if (mResultCallback != null) {
                // Below API 23 the callback runs synchronously on the caller's thread, not posted
                // to the UI thread.
                mResultCallback.onRequestPermissionResult(permission, true);
            }
        }
    }

    public void openSettings() {
        // Does nothing below API 23. The inner check repeats this test and satisfies the NewApi
        // lint.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            getActivity().runOnUiThread(
                    new Runnable() {
                        @SuppressLint("NewApi")
                        @Override
                        public void run() {
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // A "package:" URI with this app's package name makes the settings
                                // screen open on this app's own details page.
                                Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Receives the requested permission, or null for an interrupted request, and whether it was
     * granted.
     */
    public interface PermissionCallback {
        void onRequestPermissionResult(String permission, boolean state);
    }
}
