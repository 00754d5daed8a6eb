package databinding;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

/** Views of layout toolbar_layout: its root and the toolbar. */
public final class ToolbarLayoutBinding {
    public final CoordinatorLayout rootView;
    public final Toolbar toolbar;

    public ToolbarLayoutBinding(CoordinatorLayout rootView, Toolbar toolbar) {
        this.rootView = rootView;
        this.toolbar = toolbar;
    }

    public CoordinatorLayout getRoot() {
        return rootView;
    }
}
