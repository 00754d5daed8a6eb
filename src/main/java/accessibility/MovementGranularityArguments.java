package accessibility;

import app.util.ErrorListener;

/**
 * Argument type for the movement-granularity next and previous actions.
 */
public abstract class MovementGranularityArguments extends ErrorListener {}
