/*
 * Abstract CommandArguments subtype that marks the arguments of the set-progress action.
 */
package accessibility;

import androidx.core.view.accessibility.AccessibilityViewCommand.CommandArguments;

public abstract class SetProgressArguments extends CommandArguments {}
