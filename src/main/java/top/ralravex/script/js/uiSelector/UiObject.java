package top.ralravex.script.js.uiSelector;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * One on-screen node found through a UiSelector.
 */
public class UiObject {
    private final AccessibilityNodeInfo node;

    public UiObject(AccessibilityNodeInfo node) {
        this.node = node;
    }

    public AccessibilityNodeInfo getAccessibilityNodeInfo() {
        return node;
    }

    public Rect bounds() {
        Rect rect = new Rect();
        node.getBoundsInScreen(rect);
        return rect;
    }

    /** Frames the node on screen for secs seconds; blocks until the frame is gone. */
    public boolean highlight(double secs) {
        return UiObjectHighlighter.highlight(bounds(), secs, 2, UiObjectHighlighter.getDefaultColor());
    }
}
