package app.auth;

/**
 * The signed-in account as the login and register replies give it; AppUtils2.saveAccountInfo
 * stores it. membershipExpiresAt is in epoch seconds, 0 when there is none.
 */
public class AccountInfo {
    public final String jwt;
    public final String email;
    public final long userId;
    public final String name;
    public final long membershipExpiresAt;
    public final String activationCode;

    public AccountInfo(String jwt, String email, long userId, String name, long membershipExpiresAt, String activationCode) {
        this.jwt = jwt;
        this.email = email;
        this.userId = userId;
        this.name = name;
        this.membershipExpiresAt = membershipExpiresAt;
        this.activationCode = activationCode;
    }
}
