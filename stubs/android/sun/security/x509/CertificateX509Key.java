/*
 * Stand-in for io.github.muntashirakon:sun-security-android, which no registry here serves: only the
 * members that top.ralravex.script.js.adb.AdbConnectionManager calls to build its self-signed
 * certificate. The ASN.1 and signing work is handed on to Bouncy Castle (bcprov, bcpkix).
 */
package android.sun.security.x509;

import java.security.PublicKey;

/** The subject public key field of a certificate. */
public class CertificateX509Key {

    final PublicKey key;

    public CertificateX509Key(PublicKey key) {
        this.key = key;
    }
}
