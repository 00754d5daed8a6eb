/*
 * Platform AccessibilityNodeProvider that holds one AccessibilityNodeProviderCompat and delegates
 * node creation, focus lookup and actions to it. A null result stays null, and a non-null result
 * is unwrapped to its AccessibilityNodeInfo. Adding extra data does nothing with the provider's
 * results, and text search returns null.
 */
package accessibility;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import java.util.List;

/**
 * Forwards platform provider calls to the compat provider, unwrapping AccessibilityNodeInfoCompat results to
 * their platform info.
 */
public final class NodeProviderAdapter extends AccessibilityNodeProvider {

  /**
   * The compat provider that receives every forwarded call. The no-argument
   * AccessibilityNodeProviderCompat constructor passes itself here, so each side references the
   * other.
   */
  public final AccessibilityNodeProviderCompat compatProvider;

  public NodeProviderAdapter(final AccessibilityNodeProviderCompat compat) {
    this.compatProvider = compat;
  }

  @Override
  public final AccessibilityNodeInfo createAccessibilityNodeInfo(final int virtualViewId) {
    AccessibilityNodeInfoCompat compatInfo = compatProvider.createAccessibilityNodeInfo(virtualViewId);
    // A null node from the compat provider is returned as null instead of being unwrapped, which
    // is how "no such virtual view" reaches the platform.
    return compatInfo == null ? null : compatInfo.unwrap();
  }

  @Override
  public final void addExtraDataToAccessibilityNodeInfo(
      int virtualViewId, AccessibilityNodeInfo info, String extraDataKey, Bundle arguments) {
    compatProvider.getClass();
  }

  @Override
  public final List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(
      String text, int virtualViewId) {
    // Returns null whatever the text or virtual view id is, so text searches through this provider
    // find no virtual nodes.
    compatProvider.getClass();
    return null;
  }

  @Override
  public final AccessibilityNodeInfo findFocus(int focus) {
    AccessibilityNodeInfoCompat compatInfo = compatProvider.findFocusNode(focus);
    // Same null handling as node creation: the compat provider's default findFocusNode returns
    // null, which reports that no virtual view has the requested focus.
    return compatInfo == null ? null : compatInfo.unwrap();
  }

  @Override
  public final boolean performAction(int virtualViewId, int action, Bundle arguments) {
    // The action id and arguments are passed through unchanged; the base compat provider returns
    // false, meaning the action was not handled.
    return compatProvider.performAction(virtualViewId, action, arguments);
  }
}
