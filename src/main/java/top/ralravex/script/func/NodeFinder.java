package top.ralravex.script.func;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import top.ralravex.script.js.uiSelector.UiObject;
import top.ralravex.script.js.uiSelector.UiSelector;

/**
 * Walks the accessibility node tree: findNodes lists every node under the selector's roots (the
 * floating ball's capture dumps them), buildNodeTree gives the tree as nested maps (the node
 * info that ScriptUtils.getNodeInfos serves).
 */
public class NodeFinder {
    private UiSelector uiSelector;

    public void setUiSelector(UiSelector uiSelector) {
        this.uiSelector = uiSelector;
    }

    public ArrayList<UiObject> findNodes() {
        ArrayList<UiObject> result = new ArrayList<>();
        if (uiSelector == null) {
            return result;
        }
        for (AccessibilityNodeInfo root : uiSelector.roots()) {
            collect(root, result);
        }
        return result;
    }

    private static void collect(AccessibilityNodeInfo node, List<UiObject> out) {
        if (node == null) {
            return;
        }
        out.add(new UiObject(node));
        for (int i = 0; i < node.getChildCount(); i++) {
            collect(node.getChild(i), out);
        }
    }

    /**
     * The tree below node (null: the roots of every window on screen) as maps, down to maxDepth
     * levels when that is given; depth is the level of node, 1 for the roots.
     */
    public static ArrayList<HashMap<String, Object>> buildNodeTree(Integer maxDepth, AccessibilityNodeInfo node, int depth) {
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        if (node == null) {
            for (AccessibilityNodeInfo root : new UiSelector(true, null).roots()) {
                list.add(toMap(root, maxDepth, depth));
            }
            return list;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child != null) {
                list.add(toMap(child, maxDepth, depth));
            }
        }
        return list;
    }

    private static HashMap<String, Object> toMap(AccessibilityNodeInfo node, Integer maxDepth, int depth) {
        HashMap<String, Object> map = new HashMap<>();
        Rect rect = new Rect();
        node.getBoundsInScreen(rect);
        map.put("className", str(node.getClassName()));
        map.put("packageName", str(node.getPackageName()));
        map.put("text", str(node.getText()));
        map.put("desc", str(node.getContentDescription()));
        map.put("id", str(node.getViewIdResourceName()));
        map.put("bounds", new int[]{rect.left, rect.top, rect.right, rect.bottom});
        map.put("clickable", node.isClickable());
        map.put("scrollable", node.isScrollable());
        map.put("checked", node.isChecked());
        map.put("selected", node.isSelected());
        map.put("enabled", node.isEnabled());
        map.put("depth", depth);
        if (maxDepth == null || depth < maxDepth) {
            map.put("children", buildNodeTree(maxDepth, node, depth + 1));
        }
        return map;
    }

    private static String str(CharSequence value) {
        return value == null ? "" : value.toString();
    }
}
