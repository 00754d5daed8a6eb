/*
 * Reacts to touch-exploration changes from AccessibilityManager by changing whether an
 * autocomplete controller's target view is important for accessibility. It reaches the controller
 * through the owner's target field, and acts only when the controller has a text view and
 * DbExecutor reports that view as not editable. Equality and hashing follow the owner, so two
 * listeners built for the same owner are interchangeable.
 */
package accessibility;

import view.ViewTagStore;

import android.view.accessibility.AccessibilityManager;
import android.widget.AutoCompleteTextView;

import editor.event.ListenerAdapter;

import dropdown.AutoCompleteController;

import app.util.DbExecutor;

import java.util.WeakHashMap;

public final class TouchExplorationListener implements AccessibilityManager.TouchExplorationStateChangeListener {
  /**
   * Its target field must hold an AutoCompleteController, or onTouchExplorationStateChanged throws
   * ClassCastException on the cast.
   */
  public final ListenerAdapter owner;

  public TouchExplorationListener(ListenerAdapter owner) {
    this.owner = owner;
  }

  /**
   * Compares only the owners, so a fresh listener for the same owner equals one created earlier;
   * hashCode uses the owner as well, keeping the two consistent.
   */
  @Override
  public final boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof TouchExplorationListener)) return false;
    TouchExplorationListener listener = (TouchExplorationListener) other;
    return this.owner.equals(listener.owner);
  }

  @Override
  public final int hashCode() {
    return this.owner.hashCode();
  }

  @Override
  public final void onTouchExplorationStateChanged(final boolean enabled) {
    AutoCompleteController controller = (AutoCompleteController) this.owner.target;
    AutoCompleteTextView autoCompleteTextView = controller.autoCompleteTextView;
    // Nothing changes when the controller has no text view or when that view counts as editable.
    if (autoCompleteTextView != null && !DbExecutor.isEditable(autoCompleteTextView)) {
      // not important for accessibility while touch exploration is on
      int mode = 1;
      // 1 and 2 are View.IMPORTANT_FOR_ACCESSIBILITY_YES and IMPORTANT_FOR_ACCESSIBILITY_NO,
      // applied to targetView and not to the text view that was checked.
      if (enabled) mode = 2;
      WeakHashMap tagMap = ViewTagStore.tagMap;
      controller.targetView.setImportantForAccessibility(mode);
    }
  }
}
