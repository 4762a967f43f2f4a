/* Stand-in for the ads service's banner (its SDK is not part of this build): loading and showing do
 * nothing, so the ad slot stays empty and no ad is ever shown. */
package com.fenralor.Reynmen;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Banner ad slot that shows no ad.
 */
public final class AdBanner {

    private AdBanner() {
    }

    /**
     * Would load a banner into the slot; does nothing.
     *
     * @param activity the activity owning the slot
     * @param layout the slot
     */
    public static void load(Activity activity, LinearLayout layout) {
    }

    /**
     * Would show the loaded banner in the slot; does nothing.
     *
     * @param activity the activity owning the slot
     * @param layout the slot
     */
    public static void show(Activity activity, LinearLayout layout) {
    }

    /**
     * Would drop the loaded banner; does nothing.
     */
    public static void reset() {
    }
}
