package accessibility;

import app.util.ErrorListener;

/**
 * Argument type for the set-progress accessibility action, passed as its class.
 */
public abstract class SetProgressArguments extends ErrorListener {}
