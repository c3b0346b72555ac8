// Stand-in for the XXPermissions library (com.hjq.permissions): permission name constants.
package com.hjq.permissions;

public final class Permission {
    private Permission() {}

    /** All-files access; for this app (target SDK 28) it means read + write external storage. */
    public static final String MANAGE_EXTERNAL_STORAGE = "android.permission.MANAGE_EXTERNAL_STORAGE";
    public static final String READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";

    static final String READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
    static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
}
