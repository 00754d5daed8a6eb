/*
 * Stand-in for io.github.muntashirakon:sun-security-android, which no registry here serves: only the
 * members that top.ralravex.script.js.adb.AdbConnectionManager calls to build its self-signed
 * certificate. The ASN.1 and signing work is handed on to Bouncy Castle (bcprov, bcpkix).
 */
package android.sun.security.x509;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/** One non-critical certificate extension: its OID and its ASN.1 value. */
abstract class Extension {

    final ASN1ObjectIdentifier id;
    final ASN1Encodable value;

    Extension(ASN1ObjectIdentifier id, ASN1Encodable value) {
        this.id = id;
        this.value = value;
    }
}
