/*
 * Answers two permission questions for the app. isDeclared reads the package's requested
 * permissions, using the flags object API from API 33, and reports whether the given name is among
 * them. It returns false when the lookup fails or the list is empty. allGranted checks each
 * permission against the current grants, stops at the first one missing, and returns true for an
 * empty array.
 */
package in.evvivia.nuvioive;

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
    /** Whether the app's manifest requests the given permission. */
    public static boolean isDeclared(Context context, String permission) {
        String[] requestedPermissions;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo;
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
            requestedPermissions = null;
        }
        if (requestedPermissions != null && requestedPermissions.length != 0) {
            List declared = ArraysKt.asList(Arrays.copyOf(requestedPermissions, requestedPermissions.length));
            if (new ArrayList<>(declared).contains(permission)) {
                return true;
            }
        }
        return false;
    }

    public static boolean allGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
