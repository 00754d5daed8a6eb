/*
 * Abstract CommandArguments subtype that marks the arguments of the set-text accessibility action.
 */
package accessibility;

import androidx.core.view.accessibility.AccessibilityViewCommand.CommandArguments;

public abstract class SetTextArguments extends CommandArguments {}
