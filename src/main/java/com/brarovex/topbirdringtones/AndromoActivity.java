/*
 * Base activity that the dashboard and the screens extend; every hook defaults to off or empty,
 * and subclasses override the ones they use. onCreate calls the setContentView() hook first. If
 * isToolbarEnabled is true, it then takes R.id.toolbar as the action bar and shows the up arrow
 * only when isParentReachable is true. onPostCreate always calls onToolbarSwatchReady(-1, -1).
 * Pressing up starts the first name from getParentClassNamesArray with CLEAR_TOP and finishes this
 * activity.
 */
package com.brarovex.topbirdringtones;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base of the dashboard and the screens: sets the content through the setContentView() hook,
 * takes the layout's toolbar as the action bar and navigates up to the parent activity.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /**
     * Tells whether the parent named by an activity's getParentClassNamesArray() exists.
     */
    public static class ParentChecker {
        /**
         * Returns true only for an AndromoActivity whose first parent name loads through
         * Class.forName. themeName is never read. Any other activity, a null or empty array, or a
         * class that is not found gives false.
         */
        public boolean check(Activity activity, String themeName) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            if (parents == null || parents.length == 0) {
                return false;
            }
            try {
                Class.forName(parents[0]);
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hook runs before findViewById; without a layout set, the toolbar lookup finds
        // nothing.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar keeps the window's default action bar.
            if (toolbar != null) {
                setActionBar(toolbar);
                getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass has inflated its views by now; there is no palette swatch to give.
        onToolbarSwatchReady(-1, -1);
    }

    /** Sets the content view; called from onCreate. */
    protected void setContentView() {
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected void setToolbarTitle(int stringResId) {
        setTitle(stringResId);
    }

    /** -1 as swatchColor means no swatch; -1 as themeColor means the toolbar theme's colour. */
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
    }

    /**
     * inflater and addDefaultItems are not read; the framework's result for menu is returned.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // This is reached only when isParentReachable is true. A subclass that returns true
            // there must return at least one name here, since entry 0 is read.
            Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            // CLEAR_TOP reuses a parent already on the task and removes the activities above it;
            // finish then closes this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The default empty array makes ParentChecker report false.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }
}
