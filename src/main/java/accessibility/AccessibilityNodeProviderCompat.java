/*
 * Base accessibility node provider whose methods return null or false by default, for subclasses
 * to override, and which exposes a platform AccessibilityNodeProvider either supplied by the
 * caller or adapted from itself.
 */
package accessibility;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeProvider;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public class AccessibilityNodeProviderCompat {

  public final AccessibilityNodeProvider provider;

  /**
   * Wraps this object in a NodeProviderAdapter, so platform calls on provider are routed back into
   * this object's overridable methods.
   */
  public AccessibilityNodeProviderCompat() {
    provider = new NodeProviderAdapter(this);
  }

  public AccessibilityNodeProviderCompat(AccessibilityNodeProvider provider) {
    this.provider = provider;
  }

  public AccessibilityNodeInfoCompat createAccessibilityNodeInfo(int virtualViewId) {
    return null;
  }

  public boolean performAction(int virtualViewId, int action, Bundle arguments) {
    return false;
  }

  public AccessibilityNodeInfoCompat findFocusNode(int focus) {
    return null;
  }

  public Object getProvider() {
    return provider;
  }
}
