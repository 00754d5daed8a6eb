/*
 * Static calls to newer platform methods, kept in one class so that callers reach them only after
 * their own SDK checks. The velocity setter swallows linkage failures instead.
 */
package accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.widget.NestedScrollView;

public abstract class CollectionInfoHelper {

  public static int getImportantForAccessibilityItemCount(AccessibilityNodeInfo.CollectionInfo info) {
    return info.getImportantForAccessibilityItemCount();
  }

  public static int getItemCount(AccessibilityNodeInfo.CollectionInfo info) {
    return info.getItemCount();
  }

  /**
   * NoSuchMethodError is a LinkageError, so a platform without setFrameContentVelocity ends this
   * call with no effect instead of an exception.
   */
  public static void setFrameContentVelocity(NestedScrollView nestedScrollView, float pixelsPerSecond) {
    try {
      nestedScrollView.setFrameContentVelocity(pixelsPerSecond);
    } catch (LinkageError e) {
      // method missing on this platform version; ignored
    }
  }
}
