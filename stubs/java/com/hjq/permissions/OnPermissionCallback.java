// Stand-in for the XXPermissions library (com.hjq.permissions): result callback of a permission request.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    /** @param all true when every requested permission is granted */
    void onGranted(List<String> permissions, boolean all);

    /** @param never true when a denied permission can no longer be asked for (user chose "don't ask again") */
    default void onDenied(List<String> permissions, boolean never) {}
}
