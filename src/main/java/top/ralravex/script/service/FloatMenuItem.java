/*
 * Holds one menu entry, filled from JSON or by scripts, whose visible flag and show mode decide
 * whether it appears in the current script state.
 */
package top.ralravex.script.service;

import org.mozilla.javascript.Callable;

/** 悬浮菜单项 */
public class FloatMenuItem {

    public String id = "";
    public String icon = "";
    public String label = "";
    /** JSON 中配置的回调函数名 */
    public String onTapName = "";
    /** 运行时绑定的回调 */
    public Callable onTap;
    /** always | running | idle */
    public String show = "always";
    public String background = "";
    public boolean visible = true;

    /**
     * A hidden item never matches. Mode matching ignores case and surrounding spaces, and null,
     * empty or unknown modes act as always, so " Running " matches only while a script runs.
     */
    public boolean matchShow(boolean scriptRunning) {
        if (!visible) {
            return false;
        }
        String mode = show == null ? "always" : show.trim().toLowerCase();
        if (mode.isEmpty() || "always".equals(mode)) {
            return true;
        }
        if ("running".equals(mode)) {
            return scriptRunning;
        }
        if ("idle".equals(mode)) {
            return !scriptRunning;
        }
        return true;
    }
}
