/*
 * Abstract CommandArguments subtype that marks the arguments of the next and previous
 * movement-granularity actions.
 */
package accessibility;

import androidx.core.view.accessibility.AccessibilityViewCommand.CommandArguments;

public abstract class MovementGranularityArguments extends CommandArguments {}
