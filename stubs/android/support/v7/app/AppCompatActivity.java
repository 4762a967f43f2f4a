/* Stand-in for the Android support library's AppCompatActivity (not served by Maven Central): a plain
 * framework Activity that keeps only the support library's hook for retaining state across a
 * configuration change. */
package android.support.v7.app;

import android.app.Activity;

/**
 * Base activity of the app's screens.
 */
public class AppCompatActivity extends Activity {

    /**
     * Override to hand an object to the next instance of this activity after a configuration change.
     *
     * @return the object to retain; null here
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * Retains what {@link #onRetainCustomNonConfigurationInstance()} returns.
     *
     * @return the object to retain, or null
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Returned as is; the support class wraps it.
        return onRetainCustomNonConfigurationInstance();
    }
}
