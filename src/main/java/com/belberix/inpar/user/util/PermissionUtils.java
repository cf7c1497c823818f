/*
 * Builds a permission request and answers at once when every permission is already held. Otherwise
 * it parks the request in the static sInstance and starts PermissionActivity, which asks the
 * system, hands the results back and then clears sInstance. Calls go in the order permission,
 * callback, request, and callback is optional. Only one request is pending at a time: a second
 * request started before the first is answered replaces sInstance, so only the later one receives
 * a result.
 */
package com.belberix.inpar.user.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.belberix.inpar.user.MyApplication;

/**
 * Runtime permissions without an Activity from the caller:
 * PermissionUtils.permission(...).callback(...).request(). The system dialog is shown by the
 * transparent PermissionActivity below, whose onRequestPermissionsResult reports to the callback.
 */
public class PermissionUtils {
    /**
     * The activity makes a single request, so one code is enough; the result handler does not
     * check it.
     */
    private static final int REQUEST_CODE = 1;
    // The request being shown; PermissionActivity reads it.
    private static PermissionUtils sInstance;

    private String[] mPermissions;
    private SimpleCallback mSimpleCallback;

    private PermissionUtils(String... permissions) {
        mPermissions = permissions;
    }

    // 是否已获取全部权限
    public static boolean isGranted(String... permissions) {
        // Checks against the application context, so no Activity is needed; an empty permission
        // list counts as granted.
        Context context = MyApplication.getMyAppContext();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static PermissionUtils permission(String... permissions) {
        return new PermissionUtils(permissions);
    }

    public PermissionUtils callback(SimpleCallback callback) {
        mSimpleCallback = callback;
        return this;
    }

    public void request() {
        if (isGranted(mPermissions)) {
            // In this case the callback runs synchronously, before request() returns.
            if (mSimpleCallback != null) mSimpleCallback.onGranted();
            return;
        }
        sInstance = this;
        Context context = MyApplication.getMyAppContext();
        Intent intent = new Intent(context, PermissionActivity.class);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void onRequestPermissionsResult(int[] grantResults) {
        // An empty result array, which Android delivers when the request is interrupted, counts as
        // denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (mSimpleCallback != null) {
            if (granted) {
                mSimpleCallback.onGranted();
            } else {
                mSimpleCallback.onDenied();
            }
        }
    }

    public interface SimpleCallback {
        void onGranted();

        void onDenied();
    }

    /**
     * Transparent activity that asks for sInstance's permissions and finishes on the answer.
     * Declared in the manifest with a translucent theme.
     */
    public static class PermissionActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // With no pending request there is nothing to ask, so the activity closes at once.
            if (sInstance == null) {
                finish();
                return;
            }
            ActivityCompat.requestPermissions(this, sInstance.mPermissions, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (sInstance != null) {
                sInstance.onRequestPermissionsResult(grantResults);
                // Cleared after reporting, so a later start of the activity does not ask again for
                // a request that has been answered.
                sInstance = null;
            }
            finish();
        }
    }
}
