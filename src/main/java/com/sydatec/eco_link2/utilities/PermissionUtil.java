/*
 * Sorts a runtime permission into one of four states and reports it through a
 * PermissionAskListener callback, checking in order: granted, rationale to show, first request
 * (remembered in Preferences), otherwise disabled. It also turns a permission name into its
 * display label.
 */
package com.sydatec.eco_link2.utilities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.sydatec.eco_link2.models.Preferences;

/**
 * Tells the caller, through one of four callbacks, where a runtime permission stands: granted,
 * never asked, denied before (rationale can be shown) or denied for good.
 */
public class PermissionUtil {

    public interface PermissionAskListener {
        void onPermissionAsk();

        void onPermissionPreviouslyDenied();

        void onPermissionDisabled();

        void onPermissionGranted();
    }

    public static void checkPermission(Activity activity, String permission, PermissionAskListener listener) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            listener.onPermissionGranted();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            listener.onPermissionPreviouslyDenied();
        } else if (Preferences.isFirstTimeAskingPermission(activity, permission)) {
            // The flag is cleared before the callback, so a later check after a refusal without
            // rationale falls through to onPermissionDisabled.
            Preferences.firstTimeAskingPermission(activity, permission, false);
            listener.onPermissionAsk();
        } else {
            listener.onPermissionDisabled();
        }
    }

    public static String getPermissionLabel(String permission, PackageManager packageManager) {
        try {
            return packageManager.getPermissionInfo(permission, 0).loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown permission is shown by its raw name.
            return permission;
        }
    }
}
