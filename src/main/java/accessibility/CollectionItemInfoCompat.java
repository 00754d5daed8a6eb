/*
 * Wraps a platform CollectionItemInfo, giving its row and column position and span. The row and
 * column titles are read only on API 33 and above, and are null otherwise.
 */
package accessibility;

import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo.CollectionItemInfo;

public final class CollectionItemInfoCompat {
  public final CollectionItemInfo info;

  public CollectionItemInfoCompat(CollectionItemInfo info) {
    this.info = info;
  }

  /**
   * Reorders the arguments for the platform factory and always passes false as its fifth argument.
   * Example: obtain(true, 2, 1, 0, 1) calls CollectionItemInfo.obtain(2, 1, 0, 1, false, true).
   */
  public static CollectionItemInfoCompat obtain(
      boolean selected, int rowIndex, int rowSpan, int columnIndex, int columnSpan) {
    return new CollectionItemInfoCompat(
        CollectionItemInfo.obtain(rowIndex, rowSpan, columnIndex, columnSpan, false, selected));
  }

  public int getColumnIndex() {
    return info.getColumnIndex();
  }

  public int getColumnSpan() {
    return info.getColumnSpan();
  }

  /**
   * Below API 33 the platform title is not read and null is returned, so callers must handle null
   * even when the item has a title.
   */
  public String getColumnTitle() {
    if (Build.VERSION.SDK_INT >= 33) {
      return info.getColumnTitle();
    }
    return null;
  }

  public int getRowIndex() {
    return info.getRowIndex();
  }

  public int getRowSpan() {
    return info.getRowSpan();
  }

  public String getRowTitle() {
    if (Build.VERSION.SDK_INT >= 33) {
      return info.getRowTitle();
    }
    return null;
  }

}
