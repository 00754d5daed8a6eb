package accessibility;

import app.util.ErrorListener;

/**
 * Argument type for the set-selection accessibility action, passed as its class.
 */
public abstract class SetSelectionArguments extends ErrorListener {}
