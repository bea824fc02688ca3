// Stand-in for TedPermission 1.x, which no registry serves here (see README.md).
package com.gun0912.tedpermission;

import java.util.ArrayList;

/**
 * Stand-in for TedPermission 1.x's listener (the served 3.x takes a List): told whether every asked
 * permission is granted, or which are denied.
 */
public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
