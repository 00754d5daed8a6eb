/*
 * Defines accessibility actions as immutable values that pair an action id with a platform
 * AccessibilityAction, an optional command provider and an optional CommandArguments subtype for
 * the action's arguments. The static initializer builds the whole catalogue once, at class load,
 * and keeps a handful of the actions as public constants. For actions newer than the running SDK
 * it passes null, and the five-argument constructor then builds an AccessibilityAction from the
 * resource id. Equality, hashing, getId and getLabel all go through that platform action. toString
 * asks the androidx action with the same id for a readable name.
 */
package accessibility;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityViewCommand;

import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction;

import androidx.core.view.accessibility.AccessibilityViewCommand.CommandArguments;

public final class AccessibilityActionCompat {
  public static final AccessibilityActionCompat FOCUS =
      new AccessibilityActionCompat(AccessibilityNodeInfo.ACTION_FOCUS);
  public static final AccessibilityActionCompat CLEAR_FOCUS =
      new AccessibilityActionCompat(AccessibilityNodeInfo.ACTION_CLEAR_FOCUS);
  public static final AccessibilityActionCompat CLICK;
  public static final AccessibilityActionCompat SCROLL_FORWARD;
  public static final AccessibilityActionCompat SCROLL_BACKWARD;
  public static final AccessibilityActionCompat EXPAND;
  public static final AccessibilityActionCompat COLLAPSE;
  public static final AccessibilityActionCompat DISMISS;
  public static final AccessibilityActionCompat SCROLL_UP;
  public static final AccessibilityActionCompat SCROLL_DOWN;

  /**
   * The raw id passed in. For the id-only constructors it is also the id given to the built
   * AccessibilityAction, and toString uses it to look up the action's name.
   */
  public final int actionId;
  public final AccessibilityViewCommand provider;
  /**
   * Never null after construction: it holds either the object passed in or an AccessibilityAction
   * built from actionId and label. It is typed as Object, but getId and getLabel cast it to
   * AccessibilityAction, so passing any other type makes them throw ClassCastException.
   */
  public final Object platformAction;
  /**
   * The CommandArguments subtype expected for this action's arguments, or null when the action
   * takes none; for example, ACTION_SET_TEXT names SetTextArguments.
   */
  public final Class<? extends CommandArguments> actionArgumentClass;

  static {
    new AccessibilityActionCompat(AccessibilityNodeInfo.ACTION_SELECT);
    new AccessibilityActionCompat(AccessibilityNodeInfo.ACTION_CLEAR_SELECTION);
    CLICK = new AccessibilityActionCompat(AccessibilityNodeInfo.ACTION_CLICK);
    new AccessibilityActionCompat(AccessibilityNodeInfo.ACTION_LONG_CLICK);
    new AccessibilityActionCompat(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS);
    new AccessibilityActionCompat(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS);
    new AccessibilityActionCompat(
        AccessibilityNodeInfo.ACTION_NEXT_AT_MOVEMENT_GRANULARITY,
        MovementGranularityArguments.class);
    new AccessibilityActionCompat(
        AccessibilityNodeInfo.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY,
        MovementGranularityArguments.class);
    new AccessibilityActionCompat(
        AccessibilityNodeInfo.ACTION_NEXT_HTML_ELEMENT, HtmlElementArguments.class);
    new AccessibilityActionCompat(
        AccessibilityNodeInfo.ACTION_PREVIOUS_HTML_ELEMENT, HtmlElementArguments.class);
    SCROLL_FORWARD = new AccessibilityActionCompat(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
    SCROLL_BACKWARD = new AccessibilityActionCompat(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
    new AccessibilityActionCompat(AccessibilityNodeInfo.ACTION_COPY);
    new AccessibilityActionCompat(AccessibilityNodeInfo.ACTION_PASTE);
    new AccessibilityActionCompat(AccessibilityNodeInfo.ACTION_CUT);
    new AccessibilityActionCompat(
        AccessibilityNodeInfo.ACTION_SET_SELECTION, SetSelectionArguments.class);
    EXPAND = new AccessibilityActionCompat(AccessibilityNodeInfo.ACTION_EXPAND);
    COLLAPSE = new AccessibilityActionCompat(AccessibilityNodeInfo.ACTION_COLLAPSE);
    DISMISS = new AccessibilityActionCompat(AccessibilityNodeInfo.ACTION_DISMISS);
    new AccessibilityActionCompat(AccessibilityNodeInfo.ACTION_SET_TEXT, SetTextArguments.class);
    // Read once so that each version-gated entry below can choose either the platform constant or
    // null. Example on API 29: PAGE_UP (needs 29) and SHOW_TOOLTIP (needs 28) get their platform
    // constants. PRESS_AND_HOLD (needs 30) gets null, so it is rebuilt from
    // android.R.id.accessibilityActionPressAndHold with no label.
    int sdkInt = Build.VERSION.SDK_INT;
    new AccessibilityActionCompat(
        AccessibilityAction.ACTION_SHOW_ON_SCREEN,
        android.R.id.accessibilityActionShowOnScreen,
        null,
        null,
        null);
    new AccessibilityActionCompat(
        AccessibilityAction.ACTION_SCROLL_TO_POSITION,
        android.R.id.accessibilityActionScrollToPosition,
        null,
        null,
        ScrollToPositionArguments.class);
    SCROLL_UP =
        new AccessibilityActionCompat(
            AccessibilityAction.ACTION_SCROLL_UP,
            android.R.id.accessibilityActionScrollUp,
            null,
            null,
            null);
    new AccessibilityActionCompat(
        AccessibilityAction.ACTION_SCROLL_LEFT,
        android.R.id.accessibilityActionScrollLeft,
        null,
        null,
        null);
    SCROLL_DOWN =
        new AccessibilityActionCompat(
            AccessibilityAction.ACTION_SCROLL_DOWN,
            android.R.id.accessibilityActionScrollDown,
            null,
            null,
            null);
    new AccessibilityActionCompat(
        AccessibilityAction.ACTION_SCROLL_RIGHT,
        android.R.id.accessibilityActionScrollRight,
        null,
        null,
        null);
    AccessibilityAction action = null;
    new AccessibilityActionCompat(
        sdkInt >= 29 ? AccessibilityAction.ACTION_PAGE_UP : null,
        android.R.id.accessibilityActionPageUp,
        null,
        null,
        null);
    new AccessibilityActionCompat(
        sdkInt >= 29 ? AccessibilityAction.ACTION_PAGE_DOWN : null,
        android.R.id.accessibilityActionPageDown,
        null,
        null,
        null);
    new AccessibilityActionCompat(
        sdkInt >= 29 ? AccessibilityAction.ACTION_PAGE_LEFT : null,
        android.R.id.accessibilityActionPageLeft,
        null,
        null,
        null);
    new AccessibilityActionCompat(
        sdkInt >= 29 ? AccessibilityAction.ACTION_PAGE_RIGHT : null,
        android.R.id.accessibilityActionPageRight,
        null,
        null,
        null);
    new AccessibilityActionCompat(
        AccessibilityAction.ACTION_CONTEXT_CLICK,
        android.R.id.accessibilityActionContextClick,
        null,
        null,
        null);
    new AccessibilityActionCompat(
        AccessibilityAction.ACTION_SET_PROGRESS,
        android.R.id.accessibilityActionSetProgress,
        null,
        null,
        SetProgressArguments.class);
    new AccessibilityActionCompat(
        AccessibilityAction.ACTION_MOVE_WINDOW,
        android.R.id.accessibilityActionMoveWindow,
        null,
        null,
        MoveWindowArguments.class);
    new AccessibilityActionCompat(
        sdkInt >= 28 ? AccessibilityAction.ACTION_SHOW_TOOLTIP : null,
        android.R.id.accessibilityActionShowTooltip,
        null,
        null,
        null);
    new AccessibilityActionCompat(
        sdkInt >= 28 ? AccessibilityAction.ACTION_HIDE_TOOLTIP : null,
        android.R.id.accessibilityActionHideTooltip,
        null,
        null,
        null);
    new AccessibilityActionCompat(
        sdkInt >= 30 ? AccessibilityAction.ACTION_PRESS_AND_HOLD : null,
        android.R.id.accessibilityActionPressAndHold,
        null,
        null,
        null);
    new AccessibilityActionCompat(
        sdkInt >= 30 ? AccessibilityAction.ACTION_IME_ENTER : null,
        android.R.id.accessibilityActionImeEnter,
        null,
        null,
        null);
    new AccessibilityActionCompat(
        sdkInt >= 32 ? AccessibilityAction.ACTION_DRAG_START : null,
        android.R.id.accessibilityActionDragStart,
        null,
        null,
        null);
    new AccessibilityActionCompat(
        sdkInt >= 32 ? AccessibilityAction.ACTION_DRAG_DROP : null,
        android.R.id.accessibilityActionDragDrop,
        null,
        null,
        null);
    new AccessibilityActionCompat(
        sdkInt >= 32 ? AccessibilityAction.ACTION_DRAG_CANCEL : null,
        android.R.id.accessibilityActionDragCancel,
        null,
        null,
        null);
    new AccessibilityActionCompat(
        sdkInt >= 33 ? AccessibilityAction.ACTION_SHOW_TEXT_SUGGESTIONS : null,
        android.R.id.accessibilityActionShowTextSuggestions,
        null,
        null,
        null);
    // From API 34 the platform constant is used; earlier, action is null, so one is
    // built from the id.
    new AccessibilityActionCompat(
        sdkInt >= 34 ? AccessibilityAction.ACTION_SCROLL_IN_DIRECTION : action,
        android.R.id.accessibilityActionScrollInDirection,
        null,
        null,
        null);
  }

  /**
   * Passes a null platform action, so the constructor builds one from actionId with no label and
   * no argument class; this is how the older integer constants such as ACTION_CLICK are wrapped.
   */
  public AccessibilityActionCompat(final int actionId) {
    this(null, actionId, null, null, null);
  }

  public AccessibilityActionCompat(
      final int actionId, Class<? extends CommandArguments> actionArgumentClass) {
    this(null, actionId, null, null, actionArgumentClass);
  }

  /**
   * label is used only when platformAction is null. When an object is supplied, label is ignored,
   * and actionId is stored beside it without being checked against that object's own id.
   */
  public AccessibilityActionCompat(
      final Object platformAction,
      final int actionId,
      final String label,
      final AccessibilityViewCommand provider,
      final Class<? extends CommandArguments> actionArgumentClass) {
    this.actionId = actionId;
    this.provider = provider;
    if (platformAction == null) {
      this.platformAction = new AccessibilityAction(actionId, label);
    } else {
      this.platformAction = platformAction;
    }
    this.actionArgumentClass = actionArgumentClass;
  }

  /**
   * Only platformAction decides equality, so two instances with the same platform action but
   * different providers or argument classes compare equal. hashCode uses the same field, so the
   * two stay consistent in hash-based collections.
   */
  @Override
  public final boolean equals(Object o) {
    if (o == null) {
      return false;
    }
    if (!(o instanceof AccessibilityActionCompat)) {
      return false;
    }
    AccessibilityActionCompat other = (AccessibilityActionCompat) o;
    return platformAction == null
        ? other.platformAction == null
        : platformAction.equals(other.platformAction);
  }

  /**
   * Reads the id from the platform action, not from actionId; the two differ only when the
   * constructor was given a platform object that carries another id.
   */
  public int getId() {
    return ((AccessibilityAction) platformAction).getId();
  }

  public CharSequence getLabel() {
    return ((AccessibilityAction) platformAction).getLabel();
  }

  @Override
  public final int hashCode() {
    return platformAction != null ? platformAction.hashCode() : 0;
  }

  /**
   * Takes the name that the androidx AccessibilityActionCompat gives this actionId and strips the
   * prefix of that string by its length. This assumes the androidx text begins with exactly
   * "AccessibilityActionCompat: ".
   */
  @Override
  public final String toString() {
    String action =
        new AccessibilityNodeInfoCompat.AccessibilityActionCompat(actionId, null)
            .toString().substring("AccessibilityActionCompat: ".length());
    // An id that androidx cannot name falls back to this action's label when there is one; with no
    // label, the text stays ACTION_UNKNOWN.
    if (action.equals("ACTION_UNKNOWN") && getLabel() != null) {
      action = getLabel().toString();
    }
    return "AccessibilityActionCompat: " + action;
  }
}
