package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the obfuscated support-library menu-item helper the app was built against, g,
 * with the members the screens call: b(MenuItem) expands the item's action view (the refresh
 * spinner) and a(MenuItem) collapses it.
 */
public final class g {

    private g() {
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
