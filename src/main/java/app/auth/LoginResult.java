package app.auth;

/**
 * Login outcome. AuthApi.login fills user only when ok is true.
 */
public final class LoginResult extends StatusResult {
    public final UserInfo user;

    public LoginResult(boolean ok, String msg, UserInfo user) {
        super(msg, ok);
        this.user = user;
    }
}
