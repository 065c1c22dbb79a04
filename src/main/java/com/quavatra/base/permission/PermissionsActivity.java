/*
 * Runs as a short screen started for a result. request packs the permissions and the refusal
 * message into the intent. onCreate finishes at once when nothing is missing, or else asks the
 * system. onRequestPermissionsResult turns the answers into the result code. The caller reads that
 * code in its own onActivityResult, under the request code it passed.
 */
package com.quavatra.base.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Asks for runtime permissions and answers the caller's onActivityResult with the request code
 * it gave: resultCode PackageManager.PERMISSION_GRANTED (0) when all were granted, else
 * PERMISSION_DENIED (-1).
 */
public class PermissionsActivity extends Activity {

    private static final String EXTRA_PERMISSIONS = "permissions";
    private static final String EXTRA_MESSAGE = "message";

    /** message: shown when a permission is refused (may be null). */
    public static void request(Activity activity, int requestCode, String message, String... permissions) {
        Intent intent = new Intent(activity, PermissionsActivity.class);
        // The varargs array travels as a String[] extra, and onCreate reads it back with
        // getStringArrayExtra.
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        intent.putExtra(EXTRA_MESSAGE, message);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * This static overload takes an Activity. The instance call requestPermissions(permissions, 1)
     * in onCreate is a different method: it resolves to the platform's Activity.requestPermissions
     * because its argument types differ.
     */
    public static void requestPermissions(Activity activity, int requestCode, String message, String... permissions) {
        request(activity, requestCode, message, permissions);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        // A missing extra, or permissions that are all granted, reports granted without showing
        // any dialog.
        if (permissions == null || !new PermissionChecker(this).needsPermissions(permissions)) {
            setResult(PackageManager.PERMISSION_GRANTED);
            finish();
        } else if (savedInstanceState == null && Build.VERSION.SDK_INT >= 23) {
            // Request code 1 is internal to this screen; the caller's own code travels through
            // startActivityForResult.
            requestPermissions(permissions, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, which the platform gives when the request is interrupted, counts
        // as denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        String message = getIntent().getStringExtra(EXTRA_MESSAGE);
        if (!granted && message != null) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
        // The result is 0 or -1. Callers must compare it with these PackageManager constants and
        // not with RESULT_OK, which is also -1.
        setResult(granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        finish();
    }
}
