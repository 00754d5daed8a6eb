/*
 * Stand-in for io.github.muntashirakon:sun-security-android, which no registry here serves: only the
 * members that top.ralravex.script.js.adb.AdbConnectionManager calls to build its self-signed
 * certificate. The ASN.1 and signing work is handed on to Bouncy Castle (bcprov, bcpkix).
 */
package android.sun.security.x509;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

/** The to-be-signed fields of a certificate, set one by one under the names below. */
public class X509CertInfo {

    public static final String VERSION = "version";
    public static final String SERIAL_NUMBER = "serialNumber";
    public static final String ALGORITHM_ID = "algorithmID";
    public static final String ISSUER = "issuer";
    public static final String VALIDITY = "validity";
    public static final String SUBJECT = "subject";
    public static final String KEY = "key";
    public static final String EXTENSIONS = "extensions";

    private final Map<String, Object> fields = new HashMap<>();

    public void set(String name, Object val) throws CertificateException, IOException {
        if (val == null) {
            throw new CertificateException("null value for " + name);
        }
        fields.put(name, val);
    }

    <T> T field(String name, Class<T> type) throws CertificateException {
        Object v = fields.get(name);
        if (!type.isInstance(v)) {
            throw new CertificateException("certificate field " + name + " is missing or of the wrong type");
        }
        return type.cast(v);
    }
}
