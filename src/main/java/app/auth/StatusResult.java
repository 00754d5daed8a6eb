/*
 * Immutable pair of a success flag and message text returned by auth calls.
 */
package app.auth;

public class StatusResult {
    public final boolean success;
    public final String message;

    public StatusResult(String message, boolean success) {
        this.success = success;
        this.message = message;
    }
}
