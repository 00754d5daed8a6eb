/*
 * Stand-in for io.github.muntashirakon:libadb-android, which no registry here serves: a small ADB
 * client written from its callers. It speaks the ADB message protocol over TCP: CNXN, AUTH with the
 * caller's RSA key (signed token, then the public key for the device to allow), STLS (TLS 1.3 with
 * the caller's certificate, as wireless debugging asks), OPEN, OKAY, WRTE and CLSE. Pairing by code
 * is not written (see AbsAdbConnectionManager.pair).
 */
package io.github.muntashirakon.adb;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/** One connection to an ADB daemon and the streams opened on it. */
public class AdbConnection implements Closeable {

    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, STLS = 0x534c5453, OPEN = 0x4e45504f,
            OKAY = 0x59414b4f, WRTE = 0x45545257, CLSE = 0x45534c43;
    private static final int VERSION = 0x01000001, STLS_VERSION = 0x01000000;
    private static final int AUTH_TOKEN = 1, AUTH_SIGNATURE = 2, AUTH_RSAPUBLICKEY = 3;
    /** DER prefix of a SHA-1 DigestInfo: the daemon checks the token as if it were a SHA-1 digest. */
    private static final byte[] SHA1_DIGEST_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03,
            0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};
    private static final String ALIAS = "adbkey";

    private final String host;
    private final int port;
    private final Socket socket;
    private final PrivateKey privateKey;
    private final Certificate certificate;
    private final String deviceName;
    private final int maxData;
    private final Object writeLock = new Object();
    private final Map<Integer, AdbStream> streams = new ConcurrentHashMap<>();
    private final AtomicInteger lastLocalId = new AtomicInteger();
    private volatile InputStream in;
    private volatile OutputStream out;
    private volatile int peerMaxData = 4096;
    private volatile boolean established, closed, sentSignature, sentPublicKey, tls;
    private volatile Exception failure;

    AdbConnection(String host, int port, PrivateKey privateKey, Certificate certificate, String deviceName,
                  int maxData, long timeoutMs) throws IOException {
        this.host = host;
        this.port = port;
        this.privateKey = privateKey;
        this.certificate = certificate;
        this.deviceName = deviceName;
        this.maxData = maxData;
        socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), (int) Math.min(Integer.MAX_VALUE, timeoutMs));
            socket.setTcpNoDelay(true);
            in = socket.getInputStream();
            out = socket.getOutputStream();
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    /** Sends CNXN, starts the reader and waits for the daemon's CNXN; false when the wait ran out. */
    boolean connect(long timeoutMs) throws IOException, InterruptedException, AdbPairingRequiredException {
        send(CNXN, VERSION, maxData, "host::\0".getBytes(StandardCharsets.UTF_8));
        Thread reader = new Thread(this::readLoop, "adb-connection " + host + ":" + port);
        reader.setDaemon(true);
        reader.start();
        long deadline = System.currentTimeMillis() + Math.min(timeoutMs, Long.MAX_VALUE / 2);
        synchronized (this) {
            long left;
            while (!established && !closed && (left = deadline - System.currentTimeMillis()) > 0) {
                wait(left);
            }
        }
        if (established) return true;
        Exception e = failure;
        if (e != null && tls) {
            throw new AdbPairingRequiredException("The daemon refused this key over TLS; pair it first", e);
        }
        if (e instanceof IOException) throw (IOException) e;
        if (e != null) throw new IOException("ADB connection failed: " + e, e);
        return false;
    }

    public boolean isConnected() {
        return established && !closed && !socket.isClosed();
    }

    /** Opens a stream to a service and waits for the daemon to accept it. */
    public AdbStream open(String destination) throws IOException, InterruptedException {
        int localId = lastLocalId.incrementAndGet();
        AdbStream stream = new AdbStream(this, localId);
        streams.put(localId, stream);
        send(OPEN, localId, 0, (destination + "\0").getBytes(StandardCharsets.UTF_8));
        if (!stream.awaitOpen()) {
            streams.remove(localId);
            throw new IOException("Stream open actively rejected by remote peer: " + destination);
        }
        return stream;
    }

    /** The body of the connection's reader thread, which connect() starts: answers the daemon. */
    public void readLoop() {
        try {
            DataInputStream din = null;
            InputStream current = null;
            while (!closed) {
                if (current != in) {
                    current = in;
                    din = new DataInputStream(current);
                }
                byte[] header = new byte[24];
                din.readFully(header);
                ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int command = h.getInt(), arg0 = h.getInt(), arg1 = h.getInt(), length = h.getInt();
                h.getInt(); // checksum: not needed from version 0x01000001 daemons
                if (h.getInt() != ~command || length < 0 || length > 16 * 1024 * 1024) {
                    throw new IOException("bad ADB packet header");
                }
                byte[] data = new byte[length];
                din.readFully(data);
                handle(command, arg0, arg1, data);
            }
        } catch (Exception e) {
            if (!closed) failure = e;
        } finally {
            shutdown();
        }
    }

    private void handle(int command, int arg0, int arg1, byte[] data) throws IOException, GeneralSecurityException {
        AdbStream stream;
        switch (command) {
            case CNXN:
                synchronized (this) {
                    peerMaxData = arg1;
                    established = true;
                    notifyAll();
                }
                break;
            case STLS:
                send(STLS, STLS_VERSION, 0, new byte[0]);
                startTls();
                break;
            case AUTH:
                if (arg0 != AUTH_TOKEN || tls) break;
                if (!sentSignature) {
                    sentSignature = true;
                    send(AUTH, AUTH_SIGNATURE, 0, signToken(data));
                } else if (!sentPublicKey) {
                    // The signature was not known to the daemon: offer the key for the user to allow.
                    sentPublicKey = true;
                    send(AUTH, AUTH_RSAPUBLICKEY, 0, publicKeyPayload());
                }
                break;
            case OKAY:
                stream = streams.get(arg1);
                if (stream != null) stream.onOkay(arg0);
                break;
            case WRTE:
                stream = streams.get(arg1);
                if (stream != null) {
                    stream.onData(data);
                    send(OKAY, arg1, arg0, new byte[0]);
                } else {
                    send(CLSE, 0, arg0, new byte[0]);
                }
                break;
            case CLSE:
                stream = streams.remove(arg1);
                if (stream != null) stream.onRemoteClose();
                break;
            default:
                break;
        }
    }

    private byte[] signToken(byte[] token) throws GeneralSecurityException {
        Signature rsa = Signature.getInstance("NONEwithRSA");
        rsa.initSign(privateKey);
        rsa.update(SHA1_DIGEST_INFO);
        rsa.update(token);
        return rsa.sign();
    }

    /** The key in the daemon's own format (word count, n0inv, n, R^2 mod n, e; little-endian), Base64, name. */
    private byte[] publicKeyPayload() {
        RSAPublicKey key = (RSAPublicKey) certificate.getPublicKey();
        BigInteger n = key.getModulus();
        int words = (n.bitLength() + 31) / 32;
        BigInteger r32 = BigInteger.ONE.shiftLeft(32);
        ByteBuffer b = ByteBuffer.allocate(12 + words * 8).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(words);
        b.putInt(r32.subtract(n.mod(r32).modInverse(r32)).intValue());
        b.put(littleEndian(n, words * 4));
        b.put(littleEndian(BigInteger.ONE.shiftLeft(words * 64).mod(n), words * 4));
        b.putInt(key.getPublicExponent().intValue());
        String text = Base64.getEncoder().encodeToString(b.array()) + " " + deviceName + "\0";
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] littleEndian(BigInteger v, int size) {
        byte[] be = v.toByteArray();
        byte[] le = new byte[size];
        for (int i = 0; i < size && i < be.length; i++) {
            le[i] = be[be.length - 1 - i];
        }
        return le;
    }

    /** Wireless debugging: TLS 1.3 on the same socket, this client showing the caller's certificate. */
    private void startTls() throws IOException, GeneralSecurityException {
        tls = true;
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate.getEncoded()));
        X509KeyManager keys = new X509KeyManager() {
            public String[] getClientAliases(String keyType, Principal[] issuers) { return new String[]{ALIAS}; }
            public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket s) { return ALIAS; }
            public String[] getServerAliases(String keyType, Principal[] issuers) { return null; }
            public String chooseServerAlias(String keyType, Principal[] issuers, Socket s) { return null; }
            public X509Certificate[] getCertificateChain(String alias) { return new X509Certificate[]{cert}; }
            public PrivateKey getPrivateKey(String alias) { return privateKey; }
        };
        // The daemon's certificate is self-made and unknown in advance; the pairing is what it checks.
        X509TrustManager anyDaemon = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext context = SSLContext.getInstance("TLSv1.3");
        context.init(new KeyManager[]{keys}, new TrustManager[]{anyDaemon}, null);
        SSLSocket ssl = (SSLSocket) context.getSocketFactory().createSocket(socket, host, port, true);
        ssl.setUseClientMode(true);
        ssl.startHandshake();
        synchronized (writeLock) {
            out = ssl.getOutputStream();
        }
        in = ssl.getInputStream();
    }

    int maxPayload() {
        return Math.max(1, Math.min(maxData, peerMaxData));
    }

    void forget(int localId) {
        streams.remove(localId);
    }

    boolean isClosed() {
        return closed;
    }

    void send(int command, int arg0, int arg1, byte[] data) throws IOException {
        int sum = 0;
        for (byte x : data) sum += x & 0xff;
        ByteBuffer h = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        h.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~command);
        synchronized (writeLock) {
            if (closed) throw new IOException("ADB connection closed");
            out.write(h.array());
            out.write(data);
            out.flush();
        }
    }

    private void shutdown() {
        synchronized (this) {
            closed = true;
            notifyAll();
        }
        for (AdbStream stream : streams.values()) {
            stream.onRemoteClose();
        }
        streams.clear();
        try {
            socket.close();
        } catch (IOException ignore) {
        }
    }

    @Override
    public void close() {
        shutdown();
    }
}
