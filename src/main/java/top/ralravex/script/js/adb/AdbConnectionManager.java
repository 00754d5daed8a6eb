package top.ralravex.script.js.adb;

import android.content.Context;
import android.os.Build;
import android.sun.security.x509.AlgorithmId;
import android.sun.security.x509.CertificateAlgorithmId;
import android.sun.security.x509.CertificateExtensions;
import android.sun.security.x509.CertificateIssuerName;
import android.sun.security.x509.CertificateSerialNumber;
import android.sun.security.x509.CertificateSubjectName;
import android.sun.security.x509.CertificateValidity;
import android.sun.security.x509.CertificateVersion;
import android.sun.security.x509.CertificateX509Key;
import android.sun.security.x509.KeyIdentifier;
import android.sun.security.x509.PrivateKeyUsageExtension;
import android.sun.security.x509.SubjectKeyIdentifierExtension;
import android.sun.security.x509.X500Name;
import android.sun.security.x509.X509CertImpl;
import android.sun.security.x509.X509CertInfo;
import android.util.Log;

import io.github.muntashirakon.adb.AbsAdbConnectionManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;
import java.util.Random;

/**
 * 自签 ADB 公钥证书与私钥，持久化到 {@code files/adb/adbkey.*}。
 */
final class AdbConnectionManager extends AbsAdbConnectionManager {

    private static final String TAG = "AdbConnectionManager";
    private static final String KEY_DIR = "adb";
    private static final String PRIVATE_KEY_FILE = "adbkey.pk8";
    private static final String CERT_FILE = "adbkey.crt";

    /** 设备名，同时用作证书 CN */
    private static final String DEVICE_NAME = "RalravexScript";

    /**
     * Volatile so that the double-checked locking in get never hands out a half-constructed
     * instance to another thread.
     */
    private static volatile AdbConnectionManager instance;

    /**
     * Application context, which lives as long as the process, so the static singleton holds no
     * shorter-lived context.
     */
    private final Context appContext;
    /**
     * Set by the constructor before get returns. These are null only after clearKeys nulled them
     * and its regeneration then failed.
     */
    private PrivateKey privateKey;
    private Certificate certificate;

    private AdbConnectionManager(Context context) throws IOException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException, SignatureException, CertificateException {
        this.appContext = context.getApplicationContext();
        // Runs before key loading, so the base class already knows the platform API level and the
        // loopback host when it reads the key.
        setApi(Build.VERSION.SDK_INT);
        setHostAddress("127.0.0.1");
        loadOrCreateKey();
    }

    /**
     * Double-checked lazy singleton. If key loading or generation throws, instance stays null and
     * the next call tries again from scratch.
     */
    public static AdbConnectionManager get(Context context) throws IOException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException, SignatureException, CertificateException {
        // Reads the volatile field once into a local, so the common already-created path takes no
        // lock.
        AdbConnectionManager local = instance;
        if (local != null) {
            return local;
        }
        synchronized (AdbConnectionManager.class) {
            if (instance == null) {
                instance = new AdbConnectionManager(context.getApplicationContext());
            }
            return instance;
        }
    }

    public File keyDir() {
        // Resolves to files/adb. A failed mkdirs is only logged here; writeAll later throws an
        // IOException for the same directory.
        File dir = new File(appContext.getFilesDir(), KEY_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "mkdir failed: " + dir);
        }
        return dir;
    }

    /**
     * Reuses the stored pair only when both files exist. If either is missing, or parsing either
     * file throws, it generates a new pair that overwrites both files.
     */
    private void loadOrCreateKey() throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, SignatureException, CertificateException {
        File pk = new File(keyDir(), PRIVATE_KEY_FILE);
        File crt = new File(keyDir(), CERT_FILE);
        if (pk.isFile() && crt.isFile()) {
            try {
                byte[] keyBytes = readAll(pk);
                KeyFactory kf = KeyFactory.getInstance("RSA");
                // Parses the PKCS#8 DER bytes that generateAndStore wrote through
                // PrivateKey.getEncoded.
                privateKey = kf.generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
                try (FileInputStream fis = new FileInputStream(crt)) {
                    certificate = CertificateFactory.getInstance("X.509").generateCertificate(fis);
                }
                // Both fields were read successfully, so regeneration is skipped.
                return;
            } catch (Exception e) {
                // 坏文件则重建
                Log.w(TAG, "load key failed, regenerating", e);
            }
        }
        generateAndStore();
    }

    private void generateAndStore() throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, SignatureException, CertificateException {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        // Uses a 2048-bit RSA key seeded from a SHA1PRNG SecureRandom.
        gen.initialize(2048, SecureRandom.getInstance("SHA1PRNG"));
        KeyPair kp = gen.generateKeyPair();
        privateKey = kp.getPrivate();

        // 315360000000 ms is 10 × 365 × 86,400,000 ms, so "10 years" here counts 365-day years
        // with no leap days.
        long notAfterMs = System.currentTimeMillis() + 315360000000L; // 10 年
        CertificateExtensions exts = new CertificateExtensions();
        exts.set(SubjectKeyIdentifierExtension.NAME,
                new SubjectKeyIdentifierExtension(new KeyIdentifier(kp.getPublic()).getIdentifier()));
        // The same name serves as subject and issuer below, and the certificate is signed with its
        // own private key, which makes it self-signed.
        X500Name owner = new X500Name("CN=" + DEVICE_NAME);
        Date from = new Date();
        Date to = new Date(notAfterMs);
        exts.set(PrivateKeyUsageExtension.NAME, new PrivateKeyUsageExtension(from, to));
        CertificateValidity validity = new CertificateValidity(from, to);
        X509CertInfo info = new X509CertInfo();
        info.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3));
        // Masking with Integer.MAX_VALUE clears the sign bit, so the serial is never negative. For
        // example, -5 (0xFFFFFFFB) becomes 2147483643.
        info.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber(new Random().nextInt() & Integer.MAX_VALUE));
        // Names the same SHA256withRSA algorithm that sign uses further down.
        AlgorithmId sigAlg = AlgorithmId.get("SHA256withRSA");
        info.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(sigAlg));
        info.set(X509CertInfo.SUBJECT, new CertificateSubjectName(owner));
        info.set(X509CertInfo.KEY, new CertificateX509Key(kp.getPublic()));
        info.set(X509CertInfo.VALIDITY, validity);
        info.set(X509CertInfo.ISSUER, new CertificateIssuerName(owner));
        info.set(X509CertInfo.EXTENSIONS, exts);
        X509CertImpl cert = new X509CertImpl(info);
        cert.sign(privateKey, "SHA256withRSA");
        // The fields hold the new pair before anything is written. If writeAll throws, the
        // exception propagates with the in-memory pair already replaced.
        certificate = cert;

        // The key is written as PKCS#8 DER and the certificate as DER, the formats loadOrCreateKey
        // reads back.
        writeAll(new File(keyDir(), PRIVATE_KEY_FILE), privateKey.getEncoded());
        writeAll(new File(keyDir(), CERT_FILE), certificate.getEncoded());
    }

    /** 重置公钥指纹（删除并重新生成密钥对） */
    public synchronized void rotateKeys() throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, SignatureException, CertificateException {
        // Deleting both files sends loadOrCreateKey down the generate path, giving a new
        // fingerprint. Unlike clearKeys, failures propagate to the caller.
        File pk = new File(keyDir(), PRIVATE_KEY_FILE);
        File crt = new File(keyDir(), CERT_FILE);
        //noinspection ResultOfMethodCallIgnored
        pk.delete();
        //noinspection ResultOfMethodCallIgnored
        crt.delete();
        loadOrCreateKey();
    }

    /**
     * Same rebuild as rotateKeys, but the fields are nulled first and a failure is only logged.
     * After a failure, both getters return null and fingerprintSha256 returns an empty result.
     */
    public synchronized void clearKeys() {
        File pk = new File(keyDir(), PRIVATE_KEY_FILE);
        File crt = new File(keyDir(), CERT_FILE);
        //noinspection ResultOfMethodCallIgnored
        pk.delete();
        //noinspection ResultOfMethodCallIgnored
        crt.delete();
        privateKey = null;
        certificate = null;
        try {
            loadOrCreateKey();
        } catch (Exception e) {
            Log.e(TAG, "recreate keys failed", e);
        }
    }

    public String fingerprintSha256() {
        try {
            // Hashes the certificate's DER encoding. The 32 digest bytes become 64 lowercase hex
            // characters.
            byte[] der = certificate.getEncoded();
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] dig = md.digest(der);
            StringBuilder sb = new StringBuilder();
            for (byte b : dig) {
                // %02x zero-pads and treats a Byte as unsigned, so 0x0a gives "0a" and -1 gives
                // "ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure yields an empty string instead of an exception, including a null
            // certificate after a failed clearKeys.
            return "";
        }
    }

    public String privateKeyPath() {
        return new File(keyDir(), PRIVATE_KEY_FILE).getAbsolutePath();
    }

    public String certificatePath() {
        return new File(keyDir(), CERT_FILE).getAbsolutePath();
    }

    @Override
    public Certificate getCertificate() {
        return certificate;
    }

    @Override
    public String getDeviceName() {
        return DEVICE_NAME;
    }

    @Override
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    private static byte[] readAll(File f) throws IOException {
        // The buffer is sized from the file length. readFully throws if the file ends before that
        // many bytes are read.
        byte[] data = new byte[(int) f.length()];
        try (DataInputStream dis = new DataInputStream(new FileInputStream(f))) {
            dis.readFully(data);
        }
        return data;
    }

    /**
     * Creates missing parent directories, failing with an IOException if that is impossible, then
     * overwrites any existing file.
     */
    private static void writeAll(File f, byte[] data) throws IOException {
        File parent = f.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        try (FileOutputStream fos = new FileOutputStream(f)) {
            fos.write(data);
            fos.flush();
        }
    }
}
