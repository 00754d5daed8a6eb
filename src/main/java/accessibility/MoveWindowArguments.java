package accessibility;

import app.util.ErrorListener;

/**
 * Argument type for the move-window accessibility action, passed as its class.
 */
public abstract class MoveWindowArguments extends ErrorListener {}
