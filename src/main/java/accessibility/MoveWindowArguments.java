/*
 * Abstract CommandArguments subtype that marks the arguments of the move-window accessibility
 * action.
 */
package accessibility;

import androidx.core.view.accessibility.AccessibilityViewCommand.CommandArguments;

public abstract class MoveWindowArguments extends CommandArguments {}
