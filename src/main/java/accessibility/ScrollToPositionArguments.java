package accessibility;

import androidx.core.view.accessibility.AccessibilityViewCommand.CommandArguments;

/**
 * Abstract CommandArguments subtype that marks the arguments of the scroll-to-position action.
 */
public abstract class ScrollToPositionArguments extends CommandArguments {}
