package app.credential;

/**
 * Hands the CLS reporter the current temporary key; asked again before every send, so a renewed
 * key takes effect at once.
 */
public interface CredentialProvider {
    String getSecretId();

    String getSecretKey();

    String getSecurityToken();
}
