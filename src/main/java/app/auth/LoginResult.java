/*
 * Status result that also carries the account built on a successful login.
 */
package app.auth;

public final class LoginResult extends StatusResult {
    public final AccountInfo user;

    public LoginResult(boolean ok, String msg, AccountInfo user) {
        super(msg, ok);
        this.user = user;
    }
}
