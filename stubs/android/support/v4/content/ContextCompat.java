/* Stand-in for the Android support library's ContextCompat (not served by Maven Central): the permission
 * check and foreground-service start the app calls, handed on to the framework's Context methods. */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Context helpers.
 */
public final class ContextCompat {

    private ContextCompat() {
    }

    /**
     * Tells whether the app holds a permission.
     *
     * @param context any context of the app
     * @param permission the permission name
     * @return {@code PackageManager.PERMISSION_GRANTED} or {@code PackageManager.PERMISSION_DENIED}
     */
    public static int checkSelfPermission(Context context, String permission) {
        // Needs Android 6, unlike the support library, which also answers on older versions.
        return context.checkSelfPermission(permission);
    }

    /**
     * Starts a service that will put itself in the foreground; before Android 8 (where that
     * call does not exist) the service is started the ordinary way.
     *
     * @param context the starting context
     * @param intent names the service and carries its request
     */
    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
