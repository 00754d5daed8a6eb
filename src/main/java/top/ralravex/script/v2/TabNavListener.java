/*
 * Handles a bottom navigation selection by passing the bar and the chosen item to
 * V2TabBar.toastOverlay.
 */
package top.ralravex.script.v2;

import android.view.MenuItem;
import android.widget.FrameLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

public final class TabNavListener implements NavigationBarView.OnItemSelectedListener {
    public final FrameLayout bar;

    public TabNavListener(FrameLayout bar) { this.bar = bar; }

    @Override public boolean onNavigationItemSelected(MenuItem item) {
        // The bar must really be a BottomNavigationView or this cast fails; returning true lets
        // the navigation view show the item as selected.
        V2TabBar.toastOverlay((BottomNavigationView) bar, item);
        return true;
    }
}
