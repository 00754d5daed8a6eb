/*
 * Stand-in for io.github.muntashirakon:sun-security-android, which no registry here serves: only the
 * members that top.ralravex.script.js.adb.AdbConnectionManager calls to build its self-signed
 * certificate. The ASN.1 and signing work is handed on to Bouncy Castle (bcprov, bcpkix).
 */
package android.sun.security.x509;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * An X.509 v3 certificate built from an X509CertInfo. Until sign() runs it has no encoding; after
 * it, it answers as the platform's own X.509 certificate parsed from the signed DER.
 */
public class X509CertImpl extends Certificate {

    private final X509CertInfo info;
    private Certificate signed;

    public X509CertImpl(X509CertInfo info) {
        super("X.509");
        this.info = info;
    }

    public void sign(PrivateKey key, String algorithm) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(
                info.field(X509CertInfo.ISSUER, CertificateIssuerName.class).name.name,
                info.field(X509CertInfo.SERIAL_NUMBER, CertificateSerialNumber.class).serial,
                info.field(X509CertInfo.VALIDITY, CertificateValidity.class).notBefore,
                info.field(X509CertInfo.VALIDITY, CertificateValidity.class).notAfter,
                info.field(X509CertInfo.SUBJECT, CertificateSubjectName.class).name.name,
                SubjectPublicKeyInfo.getInstance(info.field(X509CertInfo.KEY, CertificateX509Key.class).key.getEncoded()));
        byte[] der;
        try {
            for (Extension ext : info.field(X509CertInfo.EXTENSIONS, CertificateExtensions.class).map.values()) {
                builder.addExtension(ext.id, false, ext.value);
            }
            der = builder.build(new JcaContentSignerBuilder(algorithm).build(key)).getEncoded();
        } catch (IllegalArgumentException e) {
            throw new NoSuchAlgorithmException("unknown signature algorithm: " + algorithm);
        } catch (OperatorCreationException e) {
            throw new InvalidKeyException("cannot sign with " + algorithm, e);
        } catch (IOException e) {
            throw new CertificateEncodingException(e.getMessage());
        }
        signed = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    private Certificate signed() throws CertificateEncodingException {
        if (signed == null) {
            throw new CertificateEncodingException("certificate not signed");
        }
        return signed;
    }

    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        return signed().getEncoded();
    }

    @Override
    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException {
        signed().verify(key);
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        signed().verify(key, sigProvider);
    }

    @Override
    public PublicKey getPublicKey() {
        return signed != null ? signed.getPublicKey() : null;
    }

    @Override
    public String toString() {
        return signed != null ? signed.toString() : "X509CertImpl (unsigned)";
    }
}
