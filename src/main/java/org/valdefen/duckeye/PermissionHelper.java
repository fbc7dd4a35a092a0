/*
 * Two permission checks. The first reports whether every permission in a list is currently
 * granted. The second reports whether the app's own package declares that it requests a given
 * permission. The second check reads this through PackageManager.
 */
package org.valdefen.duckeye;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.core.content.ContextCompat;

import kotlin.collections.ArraysKt;

public final class PermissionHelper {
  /**
   * An empty array returns true.
   */
  public static boolean hasAllPermissions(Context context, String[] permissions) {
    int index = 0;

    int next;
    for(int count = permissions.length; index < count; index = next) {
      String perm = permissions[index];
      next = index + 1;

      // Zero is PERMISSION_GRANTED, so the first permission not granted ends the loop with false.
      if (ContextCompat.checkSelfPermission(context, perm) != 0) {
        return false;
      }
    }

    return true;
  }

  public static boolean hasRequestedPermission(Context context, String permission) {
    String[] requestedPermissions;
    try {
      PackageManager packageManager = context.getPackageManager();
      PackageInfo packageInfo;

      // From API 33 the PackageInfoFlags overload is used; older versions take the int flag.
      if (Build.VERSION.SDK_INT >= 33) {
        packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS));
      } else {
        packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
      }

      if (packageInfo != null) {
        requestedPermissions = packageInfo.requestedPermissions;
      } else {
        requestedPermissions = null;
      }
    } catch (Exception e) {
      // Any failure, such as the package not being found, counts as not requested.
      requestedPermissions = null;
    }

    // The requested permissions may be null or empty; both mean the
    // permission is not requested.
    if (requestedPermissions != null && requestedPermissions.length != 0) {
      // The match is an exact string comparison against the declared names.
      List<String> permissions = ArraysKt.asList(Arrays.copyOf(requestedPermissions, requestedPermissions.length));
      return new ArrayList<>(permissions).contains(permission);
    } else {
      return false;
    }
  }
}
