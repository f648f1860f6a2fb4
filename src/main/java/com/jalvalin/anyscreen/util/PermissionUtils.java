/*
 * Checks for and requests the permission to draw overlay windows. requestDrawOverlaysPermission's
 * result comes back to the activity under the given request code.
 */
package com.jalvalin.anyscreen.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

public class PermissionUtils {

    /**
     * Overlay windows need no grant below API 23.
     */
    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    /**
     * Opens the system's overlay permission screen for this package.
     */
    public static void requestDrawOverlaysPermission(Activity activity, int requestCode) {
        // The package URI opens this app's own entry rather than the list of all apps.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, requestCode);
    }
}
