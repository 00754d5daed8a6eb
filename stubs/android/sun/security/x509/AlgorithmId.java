/*
 * Stand-in for io.github.muntashirakon:sun-security-android, which no registry here serves: only the
 * members that top.ralravex.script.js.adb.AdbConnectionManager calls to build its self-signed
 * certificate. The ASN.1 and signing work is handed on to Bouncy Castle (bcprov, bcpkix).
 */
package android.sun.security.x509;

import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

import java.security.NoSuchAlgorithmException;

/**
 * A signature algorithm known by its JCA name, such as SHA256withRSA. X509CertImpl.sign() signs
 * with the algorithm it is given, whatever the info's ALGORITHM_ID says.
 */
public class AlgorithmId {

    final String name;

    private AlgorithmId(String name) {
        this.name = name;
    }

    public static AlgorithmId get(String algname) throws NoSuchAlgorithmException {
        try {
            new DefaultSignatureAlgorithmIdentifierFinder().find(algname);
            return new AlgorithmId(algname);
        } catch (IllegalArgumentException e) {
            throw new NoSuchAlgorithmException("unknown signature algorithm: " + algname);
        }
    }
}
