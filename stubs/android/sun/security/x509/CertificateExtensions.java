/*
 * Stand-in for io.github.muntashirakon:sun-security-android, which no registry here serves: only the
 * members that top.ralravex.script.js.adb.AdbConnectionManager calls to build its self-signed
 * certificate. The ASN.1 and signing work is handed on to Bouncy Castle (bcprov, bcpkix).
 */
package android.sun.security.x509;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** The extensions of a certificate, by name, in the order they were set. */
public class CertificateExtensions {

    final Map<String, Extension> map = new LinkedHashMap<>();

    public void set(String name, Object obj) throws IOException {
        if (!(obj instanceof Extension)) {
            throw new IOException("not a certificate extension: " + name);
        }
        map.put(name, (Extension) obj);
    }
}
