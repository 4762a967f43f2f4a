package com.fenralor.Reynmen;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, the toolbar (the action bar) and the up navigation to the
 * screen's parent.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // getActionBar() is null when the theme has no action bar; the up arrow and hiding are
        // then skipped.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The up arrow shows only when the screen says a parent can be reached.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Up navigation: back to the first parent screen that exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Uses the first parent class name that loads; names that fail to load are skipped.
            Class<?> parent = NavigationHelper.findParent(getParentClassNamesArray());
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP brings back an existing parent instance and closes the screens above
                // it, so no second copy is stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // This screen leaves the back stack as well.
                finish();
                return true;
            }
        }
        // Other items, and home with no loadable parent, go to the framework.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates the options menu once the screen has added its own items.
     *
     * @param addCommonItems whether the items shared by all screens are to be added: this app has none
     * @return true to show the menu
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Called when the toolbar's colours are known. Screens that tint their views with them override it.
     */
    protected void onToolbarSwatchReady(int primaryTextColor, int secondaryTextColor) {
    }

    /**
     * Called when the ad slot of the screen can be filled.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * @return the class names of the screens above this one
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Tells whether a screen has a parent to go up to.
     */
    public static class NavigationHelper {

        /**
         * @param activity the screen
         * @param style    the navigation style of the screen
         * @return true if one of the screen's parent classes exists
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            // The result depends only on the parent class names; style does not change it.
            return findParent(activity.getParentClassNamesArray()) != null;
        }

        static Class<?> findParent(String[] classNames) {
            if (classNames != null) {
                for (String className : classNames) {
                    try {
                        // Returns at the first name that loads, so the array order is the order of
                        // preference.
                        return Class.forName(className);
                    } catch (ClassNotFoundException e) {
                        // Try the next one
                    }
                }
            }
            // Null for a null or empty array, or when no name loads.
            return null;
        }
    }
}
