package accessibility;

import app.util.ErrorListener;

/**
 * Argument type for the set-text accessibility action, passed as its class.
 */
public abstract class SetTextArguments extends ErrorListener {}
