/*
 * Wraps a platform CollectionInfo and reads its counts and selection mode. The two item counts go
 * through CollectionInfoHelper only on API 35 and above; below that they return -1.
 */
package accessibility;

import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo;

public final class CollectionInfoCompat {

  public final AccessibilityNodeInfo.CollectionInfo info;

  public CollectionInfoCompat(AccessibilityNodeInfo.CollectionInfo info) {
    this.info = info;
  }

  public int getColumnCount() {
    return info.getColumnCount();
  }

  /**
   * Below API 35 the helper is never called, so the getters it wraps are not touched on older
   * platforms.
   */
  public int getImportantForAccessibilityItemCount() {
    return Build.VERSION.SDK_INT >= 35 ? CollectionInfoHelper.getImportantForAccessibilityItemCount(info) : -1;
  }

  public int getItemCount() {
    return Build.VERSION.SDK_INT >= 35 ? CollectionInfoHelper.getItemCount(info) : -1;
  }

  public int getRowCount() {
    return info.getRowCount();
  }

  public int getSelectionMode() {
    return info.getSelectionMode();
  }

}
