package top.ralravex.script.v2;

import a2.i_2;

import android.view.MenuItem;
import android.widget.FrameLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public final class TabNavListener implements i_2, a2.h_2, I0.i_2 {
    public final FrameLayout bar;

    public TabNavListener(FrameLayout bar) { this.bar = bar; }

    /**
     * bar is declared as FrameLayout but cast here, so only a BottomNavigationView may be passed.
     */
    @Override public boolean b(MenuItem item) {
        return V2TabBar.onOverlayItemClick((BottomNavigationView) bar, item);
    }
}
