package databinding;

import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;

/** Views of layout main_layout (ScriptActivity): its root, the drawer, the two setting areas and the toolbar part. */
public final class MainLayoutBinding {
    public final FrameLayout rootView;
    public final DrawerLayout drawerLayout;
    public final LinearLayout imageSetting;
    public final RelativeLayout buttonSetting;
    public final ToolbarLayoutBinding toolbarLayout;

    public MainLayoutBinding(FrameLayout rootView, DrawerLayout drawerLayout, LinearLayout imageSetting,
                             RelativeLayout buttonSetting, ToolbarLayoutBinding toolbarLayout) {
        this.rootView = rootView;
        this.drawerLayout = drawerLayout;
        this.imageSetting = imageSetting;
        this.buttonSetting = buttonSetting;
        this.toolbarLayout = toolbarLayout;
    }

    public FrameLayout getRoot() {
        return rootView;
    }
}
