/*
 * Keeps the older method name isPermissionDenied, which returns the same answer as
 * needsPermissions.
 */
package com.quavatra.base.permission;

import android.content.Context;

/**
 * Older name of PermissionChecker.
 */
public class PermissionHelper extends PermissionChecker {

    public PermissionHelper(Context context) {
        super(context);
    }

    public boolean isPermissionDenied(String... permissions) {
        return needsPermissions(permissions);
    }
}
