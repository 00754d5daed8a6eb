package app.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * View lookups and window tinting shared by the activities.
 */
public final class ViewFinder {

    private ViewFinder() {}

    /** The first view with this id below parent's direct children (parent itself excluded). */
    public static View findChild(int id, View parent) {
        if (!(parent instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) parent;
        for (int i = 0; i < group.getChildCount(); i++) {
            View found = group.getChildAt(i).findViewById(id);
            if (found != null) return found;
        }
        return null;
    }

    /** Paints the decor's status-bar background view, which keeps the colour where the window draws it itself. */
    public static void tintStatusBar(Window window, int color) {
        if (window == null) return;
        View bar = window.getDecorView().findViewById(android.R.id.statusBarBackground);
        if (bar != null) bar.setBackgroundColor(color);
    }
}
