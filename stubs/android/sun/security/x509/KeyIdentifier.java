/*
 * Stand-in for io.github.muntashirakon:sun-security-android, which no registry here serves: only the
 * members that top.ralravex.script.js.adb.AdbConnectionManager calls to build its self-signed
 * certificate. The ASN.1 and signing work is handed on to Bouncy Castle (bcprov, bcpkix).
 */
package android.sun.security.x509;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.digests.SHA1Digest;

import java.io.IOException;
import java.security.PublicKey;

/** A key identifier: the SHA-1 of the public key's bit string (RFC 5280 4.2.1.2, method 1). */
public class KeyIdentifier {

    private final byte[] octets;

    public KeyIdentifier(PublicKey pubKey) throws IOException {
        byte[] key;
        try {
            key = SubjectPublicKeyInfo.getInstance(pubKey.getEncoded()).getPublicKeyData().getBytes();
        } catch (RuntimeException e) {
            throw new IOException("cannot read public key", e);
        }
        SHA1Digest sha1 = new SHA1Digest();
        sha1.update(key, 0, key.length);
        octets = new byte[sha1.getDigestSize()];
        sha1.doFinal(octets, 0);
    }

    public byte[] getIdentifier() {
        return octets.clone();
    }
}
