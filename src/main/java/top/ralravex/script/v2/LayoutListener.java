/*
 * Runs on every global layout pass of the observed tree, handing the stored container to either a
 * focus check or a tab bar refresh. The field is typed FrameLayout because both NestedScrollView
 * and BottomNavigationView extend it.
 */
package top.ralravex.script.v2;

import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Global layout listener; {@code kind} 0 handles a scroll view, otherwise a bottom navigation bar.
 */
public final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final int kind;
    public final FrameLayout container;

    public LayoutListener(FrameLayout container, int kind) {
        this.kind = kind;
        this.container = container;
    }

    @Override
    public final void onGlobalLayout() {
        switch (kind) {
            case 0: V2Focus.editorVisible(((NestedScrollView) container)); return;
            // Kind 0 needs a NestedScrollView in the field, and every other kind a
            // BottomNavigationView.
            default: V2TabBar.refreshImeVisibility(((BottomNavigationView) container)); return;
        }
    }
}
