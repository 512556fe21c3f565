// Stand-in for a name no served support library has: hands on to MenuItemCompat.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    private g() {
    }

    /** Expands the item's action view (the refresh item's progress spinner). */
    public static boolean b(MenuItem item) {
        return MenuItemCompat.expandActionView(item);
    }

    /** Collapses the item's action view. */
    public static boolean a(MenuItem item) {
        return MenuItemCompat.collapseActionView(item);
    }
}
