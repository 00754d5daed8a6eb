/*
 * Abstract CommandArguments subtype that marks the arguments of the set-selection text action.
 */
package accessibility;

import androidx.core.view.accessibility.AccessibilityViewCommand.CommandArguments;

public abstract class SetSelectionArguments extends CommandArguments {}
