/*
 * Stand-in for io.github.muntashirakon:sun-security-android, which no registry here serves: only the
 * members that top.ralravex.script.js.adb.AdbConnectionManager calls to build its self-signed
 * certificate. The ASN.1 and signing work is handed on to Bouncy Castle (bcprov, bcpkix).
 */
package android.sun.security.x509;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

import java.util.Date;

/** The private key usage period extension: notBefore [0] and notAfter [1] as GeneralizedTime. */
public class PrivateKeyUsageExtension extends Extension {

    public static final String NAME = "PrivateKeyUsage";

    public PrivateKeyUsageExtension(Date notBefore, Date notAfter) {
        super(org.bouncycastle.asn1.x509.Extension.privateKeyUsagePeriod, new DERSequence(new ASN1Encodable[]{
                new DERTaggedObject(false, 0, new DERGeneralizedTime(notBefore)),
                new DERTaggedObject(false, 1, new DERGeneralizedTime(notAfter))}));
    }
}
