/*
 * Checks and requests the location permissions that GPS tracking needs, asking at most once until
 * the flag is reset. LocationManagerWrapper resets it when it stops listening.
 */
package nl.jalnedex.core.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionsManager {
    /**
     * The result of the request arrives in the activity's onRequestPermissionsResult with this
     * code.
     */
    public final static int PERMISSIONS_REQUEST_CODE = 202;
    private static String[] gpsTrackingPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Static, so the ask-once rule is shared across the whole process.
     */
    private static boolean mHasAskedForPermissions = false;

    public static boolean hasGPSPermissions(Context context) {
        // Both fine and coarse location must be granted.
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    public static void requestGPSPermissions(Activity activity) {
        if (!mHasAskedForPermissions) {
            mHasAskedForPermissions = true;
            ActivityCompat.requestPermissions(activity, gpsTrackingPermissions, PERMISSIONS_REQUEST_CODE);
        }
    }

    public static void resetAskingForPermissions() {
        mHasAskedForPermissions = false;
    }
}
