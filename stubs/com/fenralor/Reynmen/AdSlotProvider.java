/* Stand-in for the ads service's slot settings (its SDK is not part of this build): fixed placement and
 * id values, and the application's own label as the title used in "listening to <app>". */
package com.fenralor.Reynmen;

import android.content.Context;

/**
 * Ad placement and statistics settings.
 */
public final class AdSlotProvider {

    private AdSlotProvider() {
    }

    /**
     * @param context any context of the app
     * @return the ad placement; always 0 as no ad is shown
     */
    public static int getPlacement(Context context) {
        return 0;
    }

    /**
     * @param context any context of the app
     * @return the default statistics id; always 0
     */
    public static int getDefaultId(Context context) {
        return 0;
    }

    /**
     * Gives the title shared in "listening to ..." texts.
     *
     * @param context any context of the app
     * @param statsId the statistics id (not used)
     * @return the application's label
     */
    public static String getTitle(Context context, int statsId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
