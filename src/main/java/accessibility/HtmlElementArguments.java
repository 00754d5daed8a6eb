/*
 * Abstract CommandArguments subtype that marks the arguments of the next and previous HTML element
 * actions.
 */
package accessibility;

import androidx.core.view.accessibility.AccessibilityViewCommand.CommandArguments;

public abstract class HtmlElementArguments extends CommandArguments {}
