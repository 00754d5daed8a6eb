/*
 * Stand-in for io.github.muntashirakon:sun-security-android, which no registry here serves: only the
 * members that top.ralravex.script.js.adb.AdbConnectionManager calls to build its self-signed
 * certificate. The ASN.1 and signing work is handed on to Bouncy Castle (bcprov, bcpkix).
 */
package android.sun.security.x509;

/** The signature algorithm field of a certificate. */
public class CertificateAlgorithmId {

    final AlgorithmId algId;

    public CertificateAlgorithmId(AlgorithmId algId) {
        this.algId = algId;
    }
}
