/*
 * Deferred call taking one float: kind 0 sets the opacity of the float page named by target, and
 * any other kind sets the label size of the BottomNavigationView held in target.
 */
package top.ralravex.script.v2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public final class TabRunnable implements Runnable {
    public final int kind; public final Object target; public final float value;

    public TabRunnable(Object target, float value, int kind) { this.kind = kind; this.target = target; this.value = value; }

    @Override public final void run() {
        switch (kind) { case 0: FloatPageManager.setOpacityOnMain((String) target, value); break; default: V2TabBar.applyLabelSize((BottomNavigationView) target, value); break; }
    }
}
