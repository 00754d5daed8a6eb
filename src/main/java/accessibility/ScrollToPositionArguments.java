package accessibility;

import app.util.ErrorListener;

/**
 * Argument type for the scroll-to-position accessibility action, passed as its class.
 */
public abstract class ScrollToPositionArguments extends ErrorListener {}
