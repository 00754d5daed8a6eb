/*
 * Turns a menu icon name into a Drawable. A few built-in names map to app drawables. Any other
 * non-empty name goes to the v2 icon library at size 18, and a null context or empty name gives
 * null.
 */
package top.ralravex.script.service;

import android.content.Context;
import android.graphics.drawable.Drawable;

import top.ralravex.script.v2.V2Drawables;
import top.ralravex.script.R;

/** 悬浮菜单图标：内置名 + v2 图标库 */
final class FloatMenuIcons {

    private FloatMenuIcons() {
    }

    /**
     * Name matching ignores case and surrounding spaces, so " Play " maps to the run drawable.
     * Several names share one drawable, and 0 means the name is not built in.
     */
    public static int builtinRes(String name) {
        if (name == null || name.isEmpty()) {
            return 0;
        }
        switch (name.trim().toLowerCase()) {
            case "run":
            case "start":
            case "play":
                return R.drawable.ic_float_run;
            case "stop":
            case "close":
                return R.drawable.ic_float_stop;
            case "hide":
                return R.drawable.ic_float_hide;
            default:
                return 0;
        }
    }

    public static Drawable load(Context context, String icon) {
        if (context == null) {
            return null;
        }
        int builtin = builtinRes(icon);
        if (builtin != 0) {
            return context.getDrawable(builtin);
        }
        if (icon != null && !icon.isEmpty()) {
            return V2Drawables.load(context, icon, 18);
        }
        return null;
    }
}
