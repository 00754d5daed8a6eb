/*
 * Stand-in for io.github.muntashirakon:sun-security-android, which no registry here serves: only the
 * members that top.ralravex.script.js.adb.AdbConnectionManager calls to build its self-signed
 * certificate. The ASN.1 and signing work is handed on to Bouncy Castle (bcprov, bcpkix).
 */
package android.sun.security.x509;

import java.io.IOException;

/** A distinguished name given in RFC 4514 form, such as "CN=name". */
public class X500Name {

    final org.bouncycastle.asn1.x500.X500Name name;

    public X500Name(String dname) throws IOException {
        try {
            name = new org.bouncycastle.asn1.x500.X500Name(dname);
        } catch (RuntimeException e) {
            throw new IOException("bad distinguished name: " + dname, e);
        }
    }
}
