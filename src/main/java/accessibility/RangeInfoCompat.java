/*
 * Wraps a platform RangeInfo and forwards its type and its min, max and current values without
 * conversion.
 */
package accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

public final class RangeInfoCompat {

  public final AccessibilityNodeInfo.RangeInfo info;

  public RangeInfoCompat(AccessibilityNodeInfo.RangeInfo info) {
    this.info = info;
  }

  public int getType() {
    return info.getType();
  }

  public float getMin() {
    return info.getMin();
  }

  public float getMax() {
    return info.getMax();
  }

  public float getCurrent() {
    return info.getCurrent();
  }

}
