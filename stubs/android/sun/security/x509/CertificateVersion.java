/*
 * Stand-in for io.github.muntashirakon:sun-security-android, which no registry here serves: only the
 * members that top.ralravex.script.js.adb.AdbConnectionManager calls to build its self-signed
 * certificate. The ASN.1 and signing work is handed on to Bouncy Castle (bcprov, bcpkix).
 */
package android.sun.security.x509;

/** The version field of a certificate; X509CertImpl writes version 3 certificates. */
public class CertificateVersion {

    public static final int V3 = 2;

    final int version;

    public CertificateVersion(int version) {
        this.version = version;
    }
}
