/*
 * Reports whether any of a set of runtime permissions is still ungranted. It keeps the application
 * context, so holding a checker does not hold on to an activity.
 */
package com.quavatra.base.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Checks runtime permissions.
 */
public class PermissionChecker {

    private final Context context;

    public PermissionChecker(Context context) {
        this.context = context.getApplicationContext();
    }

    /** True when any of the permissions is not granted yet. */
    public boolean needsPermissions(String... permissions) {
        // Before API 23 permissions are granted at install, so there is never anything to ask for.
        if (Build.VERSION.SDK_INT < 23) {
            return false;
        }
        // Returns at the first ungranted permission; an empty list gives false.
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }
}
