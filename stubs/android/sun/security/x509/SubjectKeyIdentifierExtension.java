/*
 * Stand-in for io.github.muntashirakon:sun-security-android, which no registry here serves: only the
 * members that top.ralravex.script.js.adb.AdbConnectionManager calls to build its self-signed
 * certificate. The ASN.1 and signing work is handed on to Bouncy Castle (bcprov, bcpkix).
 */
package android.sun.security.x509;

import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;

/** The subject key identifier extension (RFC 5280 4.2.1.2). */
public class SubjectKeyIdentifierExtension extends Extension {

    public static final String NAME = "SubjectKeyIdentifier";

    public SubjectKeyIdentifierExtension(byte[] keyId) {
        super(org.bouncycastle.asn1.x509.Extension.subjectKeyIdentifier, new SubjectKeyIdentifier(keyId));
    }
}
