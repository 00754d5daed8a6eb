/*
 * Stand-in for io.github.muntashirakon:libadb-android, which no registry here serves: the members
 * that top.ralravex.script.js.adb calls. Connecting, authenticating with the caller's RSA key and
 * opening streams work (see AdbConnection); pairing by code (SPAKE2 inside TLS) is not written and
 * always fails with an IOException.
 */
package io.github.muntashirakon.adb;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/** Holds one connection to an ADB daemon, made with the key, certificate and name of a subclass. */
public abstract class AbsAdbConnectionManager {

    private final Object lock = new Object();
    private AdbConnection connection;
    private String hostAddress = "127.0.0.1";
    private int api = 1;
    private long timeoutMs = Long.MAX_VALUE;

    protected abstract PrivateKey getPrivateKey();

    protected abstract Certificate getCertificate();

    protected abstract String getDeviceName();

    public void setHostAddress(String hostAddress) {
        this.hostAddress = Objects.requireNonNull(hostAddress);
    }

    public String getHostAddress() {
        return hostAddress;
    }

    /** The SDK level of the daemon's device; from 28 on, larger packets are offered. */
    public void setApi(int api) {
        this.api = api;
    }

    /** How long connect() waits for the socket and for the daemon's CNXN. */
    public void setTimeout(long timeout, TimeUnit unit) {
        this.timeoutMs = unit.toMillis(timeout);
    }

    public boolean isConnected() {
        synchronized (lock) {
            return connection != null && connection.isConnected();
        }
    }

    /**
     * Connects and authenticates. Returns false when already connected or when the daemon did not
     * accept the connection in time (for example while its "allow USB debugging" prompt is open).
     */
    public boolean connect(String host, int port) throws IOException, InterruptedException,
            AdbPairingRequiredException {
        synchronized (lock) {
            if (connection != null) {
                if (connection.isConnected()) return false;
                connection.close();
                connection = null;
            }
            AdbConnection c = new AdbConnection(Objects.requireNonNull(host), port, getPrivateKey(),
                    getCertificate(), getDeviceName(), api >= 28 ? 1024 * 1024 : 4096, timeoutMs);
            boolean ok = false;
            try {
                ok = c.connect(timeoutMs);
            } finally {
                if (ok) {
                    connection = c;
                } else {
                    c.close();
                }
            }
            return ok;
        }
    }

    public void disconnect() throws IOException {
        synchronized (lock) {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        }
    }

    /** Opens a service on the daemon, such as "exec:ls" or "sync:". */
    public AdbStream openStream(String destination) throws IOException, InterruptedException {
        AdbConnection c;
        synchronized (lock) {
            c = connection;
        }
        if (c == null || !c.isConnected()) {
            throw new IOException("Not connected to ADB.");
        }
        return c.open(destination);
    }

    /** Pairing by code needs SPAKE2 inside TLS, which this stand-in does not carry. */
    public boolean pair(String host, int port, String pairingCode) throws IOException {
        throw new IOException("Pairing with a code (" + host + ":" + port + ") is not supported by this ADB"
                + " client; connect to a daemon started with 'adb tcpip <port>' and allow the key on the device");
    }
}
