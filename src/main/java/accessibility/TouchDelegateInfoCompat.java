/*
 * Wraps a platform TouchDelegateInfo. Its region count is read only on API 29 and above; 0 is
 * reported otherwise.
 */
package accessibility;

import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo;

public final class TouchDelegateInfoCompat {

  public final AccessibilityNodeInfo.TouchDelegateInfo info;

  public TouchDelegateInfoCompat(AccessibilityNodeInfo.TouchDelegateInfo info) {
    this.info = info;
  }

  public int getRegionCount() {
    return Build.VERSION.SDK_INT >= 29 ? info.getRegionCount() : 0;
  }
}
