/* Stand-in for the Android support library's ActivityCompat (not served by Maven Central): the two
 * runtime-permission helpers the app calls, handed straight on to the framework's Activity methods. */
package android.support.v4.app;

import android.app.Activity;

/**
 * Runtime-permission helpers for activities.
 */
public final class ActivityCompat {

    private ActivityCompat() {
    }

    /**
     * Tells whether the app should explain why it needs a permission before asking for it.
     *
     * @param activity the asking activity
     * @param permission the permission name, e.g. {@code Manifest.permission.WRITE_EXTERNAL_STORAGE}
     * @return true when a rationale should be shown
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * Asks the user for permissions; the answer comes back in
     * {@link Activity#onRequestPermissionsResult(int, String[], int[])}.
     *
     * @param activity the asking activity
     * @param permissions the permissions wanted
     * @param requestCode the code handed back with the result
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Unlike the support library, this has no path for Android versions before 6.
        activity.requestPermissions(permissions, requestCode);
    }
}
