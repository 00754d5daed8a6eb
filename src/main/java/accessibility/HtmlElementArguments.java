package accessibility;

import app.util.ErrorListener;

/**
 * Argument type for the next and previous HTML element actions.
 */
public abstract class HtmlElementArguments extends ErrorListener {}
