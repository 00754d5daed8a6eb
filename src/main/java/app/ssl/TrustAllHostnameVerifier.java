/*
 * Provides one shared verifier for Conscrypt connections. A missing session is rejected at once;
 * otherwise the current default verifier of HttpsURLConnection decides.
 */
package app.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.conscrypt.ConscryptHostnameVerifier;

// Checks host names with the platform's default host name verifier.
public final class TrustAllHostnameVerifier implements ConscryptHostnameVerifier {
    /**
     * Single shared instance; the class holds no state.
     */
    public static final TrustAllHostnameVerifier instance = new TrustAllHostnameVerifier();

    @Override
    public final boolean verify(X509Certificate[] certificates, String hostname, SSLSession sslSession) {
        // The certificates array is not consulted; only the host name and the session are passed
        // to the default verifier.
        return sslSession != null && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
    }
}
