package top.ralravex.script.js.uiSelector;

import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.google.android.accessibility.selecttospeak.SelectToSpeakService;

import org.mozilla.javascript.Scriptable;

import java.util.ArrayList;
import java.util.List;

/**
 * The script's UiSelector(): where on-screen nodes are searched, through the app's accessibility
 * service. In desktop mode every window on screen is searched, otherwise only the active one.
 */
public class UiSelector {
    private final boolean desktopMode;
    private final Scriptable scope;

    public UiSelector(boolean desktopMode, Scriptable scope) {
        this.desktopMode = desktopMode;
        this.scope = scope;
    }

    /** Root nodes to search; empty while the accessibility service is off. */
    public List<AccessibilityNodeInfo> roots() {
        List<AccessibilityNodeInfo> roots = new ArrayList<>();
        SelectToSpeakService service = SelectToSpeakService.b;
        if (service == null) {
            return roots;
        }
        if (desktopMode) {
            for (AccessibilityWindowInfo window : service.getWindows()) {
                AccessibilityNodeInfo root = window.getRoot();
                if (root != null) {
                    roots.add(root);
                }
            }
        }
        if (roots.isEmpty()) {
            AccessibilityNodeInfo root = service.getRootInActiveWindow();
            if (root != null) {
                roots.add(root);
            }
        }
        return roots;
    }
}
