/*
 * Drives a device's own adb daemon over Android wireless debugging. It pairs with a code,
 * connects, finds pairing and connect ports through mDNS, and runs shell, sync, install and raw
 * service streams. One process-wide instance owns a lazily created connection manager and keeps
 * the last good host, port and connect timeout in SharedPreferences. Connect requests go through a
 * list of candidate local IPv4 hosts, and each try ends with a shell echo probe before anything is
 * saved. Discovery results come in through the two add*Device methods into lists that share one
 * monitor with the connect sequence. Almost every public call reports its outcome as an ordered
 * map with an "ok" flag rather than throwing.
 */
package top.ralravex.script.js.adb;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import io.github.muntashirakon.adb.AbsAdbConnectionManager;
import io.github.muntashirakon.adb.AdbOutputStream;
import io.github.muntashirakon.adb.AdbPairingRequiredException;
import io.github.muntashirakon.adb.AdbStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 基于无线调试的 Adb 引擎：配对、连接、mDNS 发现以及 shell / 文件 / 服务操作。
 */
public final class AdbClient {
    /**
     * Milliseconds given to the manager's setTimeout before each connect; getTimeouts reports this
     * one value for both connect and socket.
     */
    public static final int DEFAULT_CONNECT_TIMEOUT = 10000;
    public static final String DEFAULT_HOST = "127.0.0.1";
    /**
     * Name of the private SharedPreferences file that holds the host, port and connectTimeout keys
     * below.
     */
    private static final String PREFS = "ralravex_adb_engine";
    private static final String KEY_HOST = "host";
    private static final String KEY_PORT = "port";
    private static final String KEY_CONNECT_TIMEOUT = "connectTimeout";
    /**
     * Read cap for exec and shell output: 8 * 1024 * 1024 = 8,388,608 bytes. Output past this is
     * simply not read.
     */
    public static final int DEFAULT_MAX_SERVICE_BYTES = 8 * 1024 * 1024;
    /**
     * 60 seconds, the discovery wait used when a caller passes a non-positive pairing timeout.
     */
    public static final long DEFAULT_PAIR_WITH_CODE_TIMEOUT_MS = 60000L;
    /**
     * Wall-clock limit for every readLimited call made by shell, exec and service reads,
     * regardless of the size cap.
     */
    public static final int DEFAULT_SHELL_READ_TIMEOUT_MS = 15000;
    private static final String TAG = "AdbClient";

    /**
     * Volatile so the unsynchronized fast path in get() sees a fully constructed instance.
     */
    private static volatile AdbClient instance;

    /**
     * Double-checked lazy singleton. Only the first caller's context matters, and it is reduced to
     * the application context so no Activity is retained; later context arguments are ignored.
     */
    public static AdbClient get(Context context) {
        AdbClient local = instance;
        if (local != null) return local;
        synchronized (AdbClient.class) {
            if (instance == null) {
                instance = new AdbClient(context.getApplicationContext());
            }
            return instance;
        }
    }

    private final Context appContext;
    private final SharedPreferences prefs;
    /**
     * Single monitor for manager creation, the whole connect sequence, both discovery lists and
     * the mDNS fields. Java monitors are reentrant, so code holding it may call manager(), shell()
     * or disconnect(), which take it again.
     */
    private final Object lock = new Object();

    /**
     * Null until manager() first runs; status() reports identityReady from this field, so it stays
     * false until some call needs the manager.
     */
    private AdbConnectionManager manager;

    /**
     * Last host and port saved after a probed connect or a pair attempt; a port of 0 means no
     * connect port has been saved yet.
     */
    private String host;
    private int port;

    private long connectTimeoutMs;
    /**
     * Endpoints seen by mDNS, one map each with name, host, port and serviceType; read and written
     * only under lock.
     */
    private final List<Map<String, Object>> pairDevices = new ArrayList<>();
    private final List<Map<String, Object>> connectDevices = new ArrayList<>();
    /**
     * One of STOPPED, STARTING or STARTED; atomic so discoveryState can read it without holding
     * lock.
     */
    private final AtomicReference<String> discoveryStatus = new AtomicReference<String>("STOPPED");

    /**
     * Both fields are non-null exactly while discovery runs; startDiscovery and stopDiscovery set
     * and clear them together.
     */
    private AdbLocalMdns pairingMdns;
    private AdbLocalMdns connectMdns;

    private AdbClient(Context ctx) {
        appContext = ctx;
        prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        host = prefs.getString(KEY_HOST, DEFAULT_HOST);
        port = prefs.getInt(KEY_PORT, 0);
        connectTimeoutMs = prefs.getInt(KEY_CONNECT_TIMEOUT, DEFAULT_CONNECT_TIMEOUT);
    }

    // ---------------------------------------------------------------- status / 引擎

    public void requireSupported() throws IOException {
        // Guard used at the top of connect, pair and discovery entry points so that pre-Android 11
        // devices get a plain IOException.
        if (!isSupported()) {
            throw new IOException("Wireless Debugging / Adb 引擎需要 Android 11 及以上");
        }
    }

    public boolean isSupported() {
        // API level 30 is Android 11, the first release with wireless debugging.
        return Build.VERSION.SDK_INT >= 30;
    }

    public boolean isConnected() {
        // Any exception from the manager is reported as not connected, so callers can poll this
        // freely.
        try {
            return manager != null && manager.isConnected();
        } catch (Exception ignore) {
            return false;
        }
    }

    // ---------------------------------------------------------------- lifecycle

    public Map<String, Object> ensureIdentity() {
        // Forces the manager into existence and reports its SHA-256 fingerprint plus key and
        // certificate paths; any failure in creating it becomes a fail map.
        try {
            AdbConnectionManager m = manager();
            Map<String, Object> data = ok("identity");
            data.put("fingerprintSha256", m.fingerprintSha256());
            data.put("privateKeyPath", m.privateKeyPath());
            data.put("certificatePath", m.certificatePath());
            return data;
        } catch (Exception e) {
            return fail("ensureIdentity failed: " + e.getMessage(), e);
        }
    }

    /**
     * 只断开连接，不删公私钥/证书。
     * 需要清除身份请用 {@link #clearIdentity()}。
     */
    public boolean disconnect() {
        // Always returns true; a failing manager disconnect is only logged. Taking lock makes it
        // wait for any connect in progress.
        synchronized (lock) {
            try {
                if (manager != null) {
                    manager.disconnect();
                }
            } catch (Exception e) {
                Log.w(TAG, "disconnect", e);
            }
            return true;
        }
    }

    /** 断开 + 清除身份密钥 */
    public boolean clearIdentity() {
        // Disconnects before clearing keys so no live session keeps using the old identity;
        // returns false only if the manager cannot be created or clearing throws.
        try {
            disconnect();
            manager().clearKeys();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "clearIdentity", e);
            return false;
        }
    }

    /** 断开后用已保存的 host:port 重新连接 */
    public Map<String, Object> reconnect() {
        // The saved values are read before disconnecting. With no saved port (0), connect falls
        // back to this.port, which is also 0, and returns the port missing failure.
        String h = host;
        int p = port;
        disconnect();
        return connect(h, p);
    }

    /** 未连接时用 connectSaved() 尝试恢复连接；返回是否可用 */
    public boolean ensureSavedConnection() {
        // Already connected or unsupported returns the current state at once. With no saved port
        // and the global adb_wifi_enabled setting off there is nothing to try, so it gives up
        // without discovery; otherwise connectSaved may take up to eight seconds of mDNS
        // discovery.
        if (isConnected() || !isSupported()) return isConnected();
        int p = port;
        if (p < 1 && !isWirelessDebuggingEnabled()) return false;
        try {
            Map<String, Object> r = connectSaved();
            return isConnected() || Boolean.TRUE.equals(r.get("ok"));
        } catch (RuntimeException e) {
            Log.w(TAG, "重连失败", e);
            return false;
        }
    }

    /**
     * disconnect() always returns true, so the result depends only on whether connectSaved reports
     * ok.
     */
    public boolean resetConnection() {
        return disconnect() && connectSaved().get("ok") == Boolean.TRUE;
    }

    /**
     * A negative connectMs leaves the timeout unchanged; zero is accepted and stored. Changes
     * apply to the next connectExact call.
     */
    public void setTimeouts(int connectMs, int readMs) {
        if (connectMs >= 0) {
            connectTimeoutMs = connectMs;
            prefs.edit().putInt(KEY_CONNECT_TIMEOUT, (int) connectTimeoutMs).apply();
        }
        /* readMs 未使用；socket 超时与 connect 相同 */
    }

    /**
     * Both keys carry the same connect value because no separate socket timeout exists.
     */
    public Map<String, Object> getTimeouts() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("connectTimeout", connectTimeoutMs);
        m.put("socketTimeout", connectTimeoutMs);
        return m;
    }

    // ---------------------------------------------------------------- connection

    public Map<String, Object> connect(String address, int port) {
        try {
            requireSupported();
            int p = port >= 1 && port <= 65535 ? port : this.port;
            if (p < 1 || p > 65535) {
                return fail("connect port missing; pass port or call setPort first");
            }
            if (isLocalHostArg(address)) {
                return connectOnLocalHosts(null, p);
            }
            return connectExact(resolveHost(address), p);
        } catch (Exception e) {
            return fail("connect failed: " + e.getMessage(), e);
        }
    }

    /**
     * Connects to one host:port and checks the link with a shell probe. Only after the probe
     * passes are the host and port persisted, so the saved pair always comes from a probed connect
     * here. Any exception that is thrown reaches the caller, which turns it into a fail map.
     */
    private Map<String, Object> connectExact(String host, int port) throws AdbPairingRequiredException, IOException, InterruptedException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, CertificateException {
        if (host == null || host.isEmpty() || "null".equalsIgnoreCase(host)) {
            return fail("无效地址");
        }
        AbsAdbConnectionManager m = manager();
        ConnectivityManager cm = appContext.getSystemService(ConnectivityManager.class);
        synchronized (lock) {
            try {
                // Drops any existing session first so the manager's connect starts clean on the
                // new endpoint.
                m.disconnect();
            } catch (Exception ignore) {
            }
            /* 远程主机走 Wi-Fi 网络并绑定进程，loopback 不绑 */
            Network previous = null;
            boolean bound = false;
            if (cm != null && !"127.0.0.1".equals(host) && !"localhost".equalsIgnoreCase(host)) {
                Network wifi = wifiNetwork();
                if (wifi != null) {
                    try {
                        // The previous binding is kept so the finally block can put it back; bound
                        // becomes true only when the bind call itself succeeds.
                        previous = cm.getBoundNetworkForProcess();
                        bound = cm.bindProcessToNetwork(wifi);
                    } catch (Exception e) {
                        Log.w(TAG, "bind wifi", e);
                    }
                }
            }
            try {
                m.setHostAddress(host);
                m.setTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS);
                // An already connected manager also counts as success.
                boolean ok = m.connect(host, port) || m.isConnected();
                if (ok) {
                    /* 连接探针：真实执行 shell 确认可用 */
                    String probe = String.valueOf(shell("echo ralravex-adb-ok").get("all"));
                    if (!probe.contains("ralravex-adb-ok")) {
                        // Called while holding lock; the reentrant monitor lets disconnect take it
                        // again.
                        disconnect();
                        return fail("连接探针失败: " + probe);
                    }
                    // Persisted through setHost and setPort, which also write SharedPreferences.
                    setHost(host);
                    setPort(port);
                    Map<String, Object> okMap = ok("connected");
                    okMap.put("host", host);
                    okMap.put("port", port);
                    okMap.put("probe", probe.trim());
                    return okMap;
                }
                return fail("连接被拒绝或超时");
            } finally {
                // Runs on every exit path, including the probe failure return. previous may be
                // null, which leaves the process unbound as it was before.
                if (bound && cm != null) {
                    try {
                        cm.bindProcessToNetwork(previous);
                    } catch (Exception e) {
                        Log.w(TAG, "restore network", e);
                    }
                }
            }
        }
    }

    /**
     * Tries two stages in order: the saved endpoint, then an eight-second mDNS search for a fresh
     * connect port. A failure map keeps both results so the caller can see why each stage failed.
     */
    public Map<String, Object> connectSaved() {
        try {
            requireSupported();
            if (isConnected()) {
                Map<String, Object> m = ok("already_connected");
                m.put("host", host);
                m.put("port", port);
                return m;
            }
            /* 1) 先试历史端口 */
            Map<String, Object> last = null;
            // Skipped when no port was saved, so a fresh install goes straight to discovery.
            if (port >= 1 && port <= 65535) {
                last = connect(host, port);
                if (Boolean.TRUE.equals(last.get("ok"))) {
                    return last;
                }
            }
            /* 2) 历史端口失效时：自动 mDNS 发现 */
            Map<String, Object> disc = connectByDiscovery(8000);
            if (Boolean.TRUE.equals(disc.get("ok"))) {
                disc.put("rediscovered", Boolean.TRUE);
                if (last != null) disc.put("previousError", last.get("error"));
                return disc;
            }
            Map<String, Object> failMap = fail(
                    "connectSaved 失败：历史端口不可用，自动发现也未找到连接端口。"
                            + "请确认已打开无线调试，然后 Adb.connect(主界面连接端口)；"
                            + "只有撤销授权/清数据后才需要再 pairWithCode");
            // Marks that a new connect port is wanted, not a new pairing, because the saved
            // identity is still present.
            failMap.put("needPair", Boolean.FALSE);
            failMap.put("needConnectPort", Boolean.TRUE);
            failMap.put("host", host);
            failMap.put("port", port);
            if (last != null) failMap.put("savedConnect", last);
            failMap.put("discovery", disc);
            return failMap;
        } catch (Exception e) {
            return fail("connectSaved failed: " + e.getMessage(), e);
        }
    }

    /**
     * 用配对码配对；配对端口与连接端口都通过 mDNS 发现。
     *
     * @param pairTimeoutMs 等待发现的总时长，&lt;=0 时使用默认值
     */
    public Map<String, Object> pairWithCode(String pairingCode, long pairTimeoutMs) {
        // Zero for both ports means both are found by mDNS.
        return pairWithCode(pairingCode, pairTimeoutMs, 0, 0);
    }

    /**
     * @param pairingPort  配对端口；0 表示自动发现
     * @param connectPort  连接端口；0 表示自动发现
     * @param timeoutMs    等待发现的总时长，&lt;=0 时使用默认值
     */
    public Map<String, Object> pairWithCode(String pairingCode, long timeoutMs, int pairingPort, int connectPort) {
        // Order: validate the code, find or take the pairing port, pair on local hosts, restart
        // discovery, then connect to a connect port other than the pairing port. The finally block
        // stops discovery whenever this call started it; the outer catch also stops it after an
        // unexpected exception.
        try {
            requireSupported();
            String code = pairingCode == null ? "" : pairingCode.trim();
            // Codes shorter than four characters after trimming are rejected before any network
            // work.
            if (code.length() < 4) {
                return fail("invalid pairing code");
            }
            // A timeout of 0 or less becomes 60000 ms. The deadline uses nanoTime, so clock
            // changes don't shorten or stretch it.
            long effectiveTimeoutMs = timeoutMs > 0 ? timeoutMs : 60000L;
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(effectiveTimeoutMs);
            // Discovery runs if either port must be discovered; the flag also tells the finally
            // block to stop it.
            boolean autoDiscovery = pairingPort < 1 || connectPort < 1;
            if (autoDiscovery) {
                startDiscovery();
            }
            try {
                Endpoint pair;
                if (pairingPort >= 1 && pairingPort <= 65535) {
                    // A null host means only local addresses are tried, because candidateHosts
                    // adds none for null.
                    pair = new Endpoint(null, pairingPort);
                } else {
                    // Polls the pairing list every 300 ms until the shared deadline.
                    pair = waitLocalEndpoint(true, deadline, 300);
                }
                if (pair == null) {
                    Map<String, Object> failMap = fail("未发现本机配对端口（已等 " + effectiveTimeoutMs + "ms）。"
                            + "请保持「使用配对码配对设备」弹窗不要关；"
                            + "或像 Mac 一样手填：Adb.pairWithCode({code, pairPort, connectPort})");
                    failMap.put("timeoutMs", effectiveTimeoutMs);
                    failMap.put("localOnly", Boolean.TRUE);
                    failMap.put("discovery", discoveryState());
                    return failMap;
                }
                Map<String, Object> pairResult = pairOnLocalHosts(pair.host, pair.port, code);
                if (!Boolean.TRUE.equals(pairResult.get("ok"))) {
                    pairResult.put("pairPort", pair.port);
                    pairResult.put("timeoutMs", effectiveTimeoutMs);
                    pairResult.put("localOnly", Boolean.TRUE);
                    return pairResult;
                }
                // The host that actually paired becomes the preferred host for a caller-supplied
                // connect port.
                String pairedHost = pairResult.get("host") == null ? null : String.valueOf(pairResult.get("host"));
                /* 配对成功后重启发现以获取连接端口，至少再等 8 秒 */
                stopDiscovery();
                // Stopping first makes startDiscovery clear both lists, so connect entries found
                // before pairing are dropped. Its result replaces the flag, so discovery is now
                // stopped in finally even when both ports were given.
                autoDiscovery = startDiscovery();
                long reconnectDeadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(8);
                // The connect phase gets at least eight seconds. With 3 s of the original budget
                // left it ends 8 s from now; with 20 s left it keeps the original deadline.
                long connectDeadline = deadline > reconnectDeadline ? deadline : reconnectDeadline;
                Endpoint conn = null;
                if (connectPort >= 1 && connectPort <= 65535) {
                    conn = new Endpoint(pairedHost, connectPort);
                }
                // The pairing port is passed in so it is never mistaken for a connect port.
                Map<String, Object> connectResult = connectFreshPorts(pair.port, conn, connectDeadline);
                int usedConnectPort = 0;
                Object cp = connectResult.get("port");
                // Stays 0 when the connect result carries no numeric port.
                if (cp instanceof Number) usedConnectPort = ((Number) cp).intValue();
                Map<String, Object> result = new LinkedHashMap<String, Object>();
                // ok follows the connect outcome only; a successful pair with a failed connect
                // still reports false, and the pairing result is kept under "pair".
                result.put("ok", Boolean.TRUE.equals(connectResult.get("ok")));
                result.put("message", Boolean.TRUE.equals(connectResult.get("ok")) ? "paired_and_connected" : "paired_but_connect_failed");
                result.put("error", connectResult.get("error"));
                result.put("host", connectResult.get("host"));
                result.put("pairPort", pair.port);
                result.put("connectPort", usedConnectPort);
                result.put("port", usedConnectPort);
                result.put("timeoutMs", effectiveTimeoutMs);
                result.put("localOnly", Boolean.TRUE);
                result.put("pair", pairResult);
                result.put("connect", connectResult);
                return result;
            } finally {
                if (autoDiscovery) {
                    stopDiscovery();
                }
            }
        } catch (Exception e) {
            stopDiscovery();
            return fail("pairWithCode failed: " + e.getMessage(), e);
        }
    }

    /**
     * Tries the preferred endpoint once, then every 250 ms rereads the discovered connect list and
     * tries each new port. Ports are remembered by number only, so the same port on another host
     * is not retried. The deadline is checked after each pass, so at least one pass runs even when
     * it has already passed.
     */
    private Map<String, Object> connectFreshPorts(int usedPairPort, Endpoint preferred, long deadline) {
        LinkedHashSet<Integer> tried = new LinkedHashSet<Integer>();
        Map<String, Object> lastFailure = null;
        // A preferred port equal to the pairing port is ignored.
        if (preferred != null && preferred.port >= 1 && preferred.port != usedPairPort) {
            tried.add(preferred.port);
            lastFailure = connectOnLocalHosts(preferred.host, preferred.port);
            if (Boolean.TRUE.equals(lastFailure.get("ok"))) {
                return lastFailure;
            }
        }
        while (true) {
            ArrayList<Endpoint> endpoints = new ArrayList<Endpoint>();
            // The list is copied under lock and connects happen outside it, so discovery can keep
            // adding endpoints during slow connects.
            synchronized (lock) {
                for (Map<String, Object> d : connectDevices) {
                    String epHost = d.get("host") == null ? null : String.valueOf(d.get("host"));
                    int epPort = ((Number) d.get("port")).intValue();
                    if (epHost == null || "null".equalsIgnoreCase(epHost)) continue;
                    // Keeps only LAN addresses of this device, as upsert does.
                    if (isLoopbackHost(epHost) || !isCurrentDeviceAddress(epHost)) continue;
                    if (epPort == usedPairPort || epPort < 1) continue;
                    endpoints.add(new Endpoint(epHost, epPort));
                }
            }
            for (Endpoint ep : endpoints) {
                if (!tried.add(ep.port)) continue;
                Map<String, Object> result = connectOnLocalHosts(ep.host, ep.port);
                lastFailure = result;
                if (Boolean.TRUE.equals(result.get("ok"))) {
                    return result;
                }
            }
            if (System.nanoTime() >= deadline) {
                break;
            }
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // The most recent concrete failure is more useful than the generic message below.
        if (lastFailure != null) {
            return lastFailure;
        }
        return fail("配对成功，但没有找到可用的连接端口");
    }

    /**
     * A timeout of 0 or less becomes 8000 ms. Discovery is stopped on return whether this call
     * started it or found it already running.
     */
    public Map<String, Object> connectByDiscovery(long timeoutMs) {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs > 0 ? timeoutMs : 8000);
        startDiscovery();
        try {
            // Takes the first connect endpoint on a local address, checking every 250 ms.
            Endpoint connect = waitLocalEndpoint(false, deadline, 250);
            if (connect == null) {
                Map<String, Object> failMap = fail("未发现本机连接端口（" + (timeoutMs > 0 ? timeoutMs : 8000) + "ms）");
                failMap.put("timeoutMs", timeoutMs > 0 ? timeoutMs : 8000L);
                failMap.put("state", discoveryState());
                return failMap;
            }
            // The discovered host is tried first, then every other local IPv4 on the same port.
            Map<String, Object> connected = connectOnLocalHosts(connect.host, connect.port);
            connected.put("connectPort", connect.port);
            connected.put("timeoutMs", timeoutMs > 0 ? timeoutMs : 8000L);
            return connected;
        } finally {
            stopDiscovery();
        }
    }

    private Map<String, Object> pairOnLocalHosts(String preferredHost, int port, String pairingCode) {
        List<String> tried = candidateHosts(preferredHost);
        List<String> errors = new ArrayList<>();
        for (String host : tried) {
            try {
                Map<String, Object> result = pairExact(host, port, pairingCode);
                if (Boolean.TRUE.equals(result.get("ok"))) {
                    result.put("triedHosts", tried);
                    return result;
                }
                errors.add(host + ": ok=false");
            } catch (Exception e) {
                errors.add(host + ": " + e.getMessage());
                Log.w(TAG, "pair try " + host + ":" + port, e);
            }
        }
        Map<String, Object> f = fail("pair failed on all local hosts: " + errors);
        f.put("triedHosts", tried);
        f.put("port", port);
        return f;
    }

    /** 空地址或回环地址视为本机，由调用方逐个尝试本机地址 */
    private static boolean isLocalHostArg(String address) {
        if (address == null) return true;
        String a = address.trim();
        if (a.isEmpty()) return true;
        return DEFAULT_HOST.equals(a) || "localhost".equalsIgnoreCase(a) || "::1".equals(a);
    }

    /**
     * Records the host even when pairing returns false. The message is always "paired", so callers
     * must check the ok entry, which holds the manager's actual result.
     */
    private Map<String, Object> pairExact(String host, int port, String pairingCode) throws IOException, InvalidKeyException, KeyManagementException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, CertificateException {
        AbsAdbConnectionManager m = manager();
        m.setHostAddress(host);
        boolean ok = m.pair(host, port, pairingCode);
        setHost(host);
        Map<String, Object> data = ok("paired");
        data.put("host", host);
        data.put("port", port);
        data.put("ok", ok);
        return data;
    }

    /**
     * Same loop as pairOnLocalHosts over connectExact. Error texts go through errorText so that
     * null messages still show something readable.
     */
    private Map<String, Object> connectOnLocalHosts(String preferredHost, int port) {
        List<String> tried = candidateHosts(preferredHost);
        List<String> errors = new ArrayList<>();
        for (String host : tried) {
            try {
                Map<String, Object> result = connectExact(host, port);
                if (Boolean.TRUE.equals(result.get("ok"))) {
                    result.put("triedHosts", tried);
                    return result;
                }
                errors.add(host + ": " + errorText(result.get("error")));
            } catch (Exception e) {
                errors.add(host + ": " + errorText(e));
                Log.w(TAG, "connect try " + host + ":" + port, e);
            }
        }
        Map<String, Object> failMap = fail("connect failed on all local hosts: " + errors);
        failMap.put("triedHosts", tried);
        failMap.put("port", port);
        return failMap;
    }

    private List<String> candidateHosts(String preferredHost) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (preferredHost != null) {
            String h = preferredHost.trim();
            int pct = h.indexOf('%');
            if (pct > 0) h = h.substring(0, pct);
            if (!h.isEmpty() && !"0.0.0.0".equals(h) && !"null".equalsIgnoreCase(h) && !h.contains(":")) {
                if (!isLoopbackHost(h)) out.add(h);
            }
        }
        out.addAll(localIpAddresses());
        return new ArrayList<>(out);
    }

    private static boolean isLoopbackHost(String h) {
        if (h == null) return false;
        String a = h.trim();
        int pct = a.indexOf('%');
        if (pct > 0) {
            a = a.substring(0, pct);
        }
        return DEFAULT_HOST.equals(a) || "localhost".equalsIgnoreCase(a) || "::1".equals(a);
    }

    /**
     * connect already turns its own exceptions into fail maps, so this catch only sees runtime
     * exceptions thrown by connect itself.
     */
    public Map<String, Object> tryConnect(String host, int port) {
        try {
            return connect(host, port);
        } catch (Exception e) {
            return fail(e.getMessage() == null ? "tryConnect failed" : e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- pairing / discovery

    /** 用配对码 + 配对端口配对；连接需另行 connect */
    public Map<String, Object> pair(String address, int pairingPort, String pairingCode) {
        // Needs an explicit pairing port; the port is checked before the code. A non-local address
        // is used as given after trimming, with no fallback to other hosts.
        try {
            requireSupported();
            String code = pairingCode == null ? "" : pairingCode.trim();
            if (pairingPort < 1 || pairingPort > 65535) {
                return fail("invalid pairing port");
            }
            if (code.length() < 4) {
                return fail("invalid pairing code");
            }
            if (isLocalHostArg(address)) {
                return pairOnLocalHosts(null, pairingPort, code);
            }
            return pairExact(resolveHost(address), pairingPort, code);
        } catch (Exception e) {
            return fail("pair failed: " + e.getMessage(), e);
        }
    }

    /**
     * Returns false only on unsupported devices. If either mDNS instance exists it returns true
     * without clearing anything, so repeated calls don't lose results. Both instances are created
     * before either is started, under lock.
     */
    public boolean startDiscovery() {
        try {
            requireSupported();
        } catch (Exception e) {
            return false;
        }
        synchronized (lock) {
            if (pairingMdns != null || connectMdns != null) return true;
            pairDevices.clear();
            connectDevices.clear();
            discoveryStatus.set("STARTING");
            // The listener gets this client and 0 for the pairing service type; the connect
            // service below uses 1.
            pairingMdns = new AdbLocalMdns(appContext, "_adb-tls-pairing._tcp", new ClientEndpointListener(this, 0));
            connectMdns = new AdbLocalMdns(appContext, "_adb-tls-connect._tcp", new ClientEndpointListener(this, 1));
            pairingMdns.start();
            connectMdns.start();
            discoveryStatus.set("STARTED");
        }
        return true;
    }

    /**
     * Can be called repeatedly; when nothing runs it only resets the status. The lists are kept,
     * so discoveryState still shows the last results.
     */
    public boolean stopDiscovery() {
        synchronized (lock) {
            if (pairingMdns != null) {
                pairingMdns.stop();
                pairingMdns = null;
            }
            if (connectMdns != null) {
                connectMdns.stop();
                connectMdns = null;
            }
            discoveryStatus.set("STOPPED");
        }
        return true;
    }

    /**
     * running and status are read outside lock; the lists are copied under lock, but the maps
     * inside are shared with upsert, which may update serviceType.
     */
    public Map<String, Object> discoveryState() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("running", pairingMdns != null || connectMdns != null);
        m.put("status", discoveryStatus.get());
        m.put("loading", "STARTING".equals(discoveryStatus.get()));
        synchronized (lock) {
            m.put("pairDevices", new ArrayList<>(pairDevices));
            m.put("connectDevices", new ArrayList<>(connectDevices));
        }
        return m;
    }

    /**
     * Leaves discovery running after it returns. A negative timeout becomes 0, so the loop is
     * skipped and a timeout result with the current state comes back at once; polls are at least
     * 50 ms apart.
     */
    public Map<String, Object> waitDiscovery(boolean pairing, long timeoutMs, long pollMs) {
        startDiscovery();
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(0, timeoutMs));
        while (System.nanoTime() < deadline) {
            Map<String, Object> state = discoveryState();
            Object value = pairing ? state.get("pairDevices") : state.get("connectDevices");
            if (value instanceof List && !((List<?>) value).isEmpty()) {
                Map<String, Object> ok = ok("discovered");
                ok.put("state", state);
                return ok;
            }
            try {
                Thread.sleep(Math.max(50, pollMs));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return fail("interrupted");
            }
        }
        Map<String, Object> timeout = fail("discovery timeout");
        timeout.put("state", discoveryState());
        return timeout;
    }

    /**
     * Entry point for discovered pairing endpoints; a null address or a non-positive port is
     * dropped.
     */
    void addPairingDevice(InetAddress addr, int port) {
        if (addr != null && port > 0) upsert(pairDevices, addr.getHostAddress(), port, "adb-tls-pairing");
    }

    void addConnectDevice(InetAddress addr, int port) {
        if (addr != null && port > 0) upsert(connectDevices, addr.getHostAddress(), port, "adb-tls-connect");
    }

    /**
     * Updates a matching host:port entry in place, or else appends one named like
     * "adb-tls-connect:37123". Addresses that are loopback or not on this device are logged and
     * skipped.
     */
    private void upsert(List<Map<String, Object>> list, String host, int port, String type) {
        /* 只收当前设备的局域网地址 */
        if (isLoopbackHost(host) || !isCurrentDeviceAddress(host)) {
            Log.d(TAG, "ignore non-lan mdns " + host + ":" + port + " type=" + type);
            return;
        }
        synchronized (lock) {
            for (int i = 0; i < list.size(); i++) {
                Map<String, Object> d = list.get(i);
                if (port == ((Number) d.get("port")).intValue() && host.equals(String.valueOf(d.get("host")))) {
                    d.put("serviceType", type);
                    return;
                }
            }
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("name", type + ":" + port);
            d.put("host", host);
            d.put("port", port);
            d.put("serviceType", type);
            list.add(d);
        }
    }

    /**
     * Returns the first matching entry in list order; the loop keeps going but never replaces it.
     * A null host becomes "null", which matches no local address.
     */
    private Endpoint firstLocalEndpoint(boolean pairing) {
        synchronized (lock) {
            Endpoint local = null;
            for (Map<String, Object> d : pairing ? pairDevices : connectDevices) {
                String h = String.valueOf(d.get("host"));
                int p = ((Number) d.get("port")).intValue();
                if (!isLoopbackHost(h) && isCurrentDeviceAddress(h) && local == null) {
                    local = new Endpoint(h, p);
                }
            }
            return local;
        }
    }

    /**
     * Checks once more after the deadline, so an endpoint that arrived during the last sleep is
     * still found. An interrupt returns null with the flag restored.
     */
    private Endpoint waitLocalEndpoint(boolean pairing, long deadline, long pollMs) {
        while (System.nanoTime() < deadline) {
            Endpoint ep = firstLocalEndpoint(pairing);
            if (ep != null) return ep;
            try {
                Thread.sleep(Math.max(50, pollMs));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return firstLocalEndpoint(pairing);
    }

    /**
     * A null host means any local address, since candidateHosts then uses only the local list.
     */
    public static final class Endpoint {
        final String host;
        final int port;
        public Endpoint(String host, int port) { this.host = host; this.port = port; }
    }

    // ---------------------------------------------------------------- shell / push / pull

    public Map<String, Object> screencapToFile(String remotePath) {
        // The path names a file in this process's own file system; missing parent directories are
        // created. The whole PNG is held in memory and is cut off at 8 MiB.
        try {
            byte[] bytes = readExecBytes("screencap -p");
            File out = new File(remotePath);
            File parent = out.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                return fail("cannot create parent: " + parent);
            }
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(bytes);
            }
            Map<String, Object> data = ok("screencap");
            data.put("path", out.getAbsolutePath());
            data.put("size", bytes.length);
            return data;
        } catch (Exception e) {
            return fail("screencap failed: " + e.getMessage(), e);
        }
    }

    /**
     * Raw PNG bytes go under "data" and their count under "bytes".
     */
    public Map<String, Object> screencapBytes() {
        try {
            byte[] bytes = readExecBytes("screencap -p");
            Map<String, Object> data = ok("screencap");
            data.put("bytes", bytes.length);
            data.put("data", bytes);
            return data;
        } catch (Exception e) {
            return fail("screencap failed: " + e.getMessage(), e);
        }
    }

    /**
     * Uses exec: rather than the shell service so output bytes arrive unchanged; an error from
     * closing the input side is ignored.
     */
    private byte[] readExecBytes(String cmd) throws Exception {
        AdbConnectionManager m = requireConnected();
        try (AdbStream stream = m.openStream("exec:" + cmd)) {
            /* binary-safe: close stdin, read raw stdout */
            try {
                stream.openOutputStream().close();
            } catch (Exception ignore) {
            }
            return readLimited(stream.openInputStream(), DEFAULT_MAX_SERVICE_BYTES, DEFAULT_SHELL_READ_TIMEOUT_MS);
        }
    }

    /**
     * Builds a daemon thread named adb-stream-read, so a stuck read does not keep the process
     * alive.
     */
    static Thread newDaemonReadThread(Runnable r) {
        Thread t = new Thread(r, "adb-stream-read");
        t.setDaemon(true);
        return t;
    }

    /** 在后台守护线程中读取流，最多 max 字节，超时则关闭流并抛出 IOException */
    public static byte[] readLimited(InputStream in, int max, long timeoutMs) throws Exception {
        // Each call reads on a new single-thread executor and waits at most the timeout; 0 or less
        // becomes 1 ms. Each read asks for min(8192, bytes left), so max 4096 stops after exactly
        // 4096 bytes. A peer-closed IOException counts as end of stream. On timeout the task is
        // cancelled and the stream closed to unblock the read, and an IOException reports the
        // original timeout. A task failure rethrows its cause.
        long safeTimeout = Math.max(1L, timeoutMs);
        ExecutorService executor = Executors.newSingleThreadExecutor(new ClientThreadFactory());
        try {
            Future<byte[]> f = executor.submit((Callable<byte[]>) () -> {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while (bos.size() < max) {
                    int want = Math.min(buf.length, max - bos.size());
                    try {
                        n = in.read(buf, 0, want);
                        if (n < 0) break;
                    } catch (IOException e) {
                        if (isPeerClosedStream(e)) break;
                        throw e;
                    }
                    bos.write(buf, 0, n);
                }
                return bos.toByteArray();
            });
            try {
                return f.get(safeTimeout, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                f.cancel(true);
                try {
                    in.close();
                } catch (Exception ignore) {
                }
                throw new IOException("adb stream read timeout (" + timeoutMs + "ms)");
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                if (cause instanceof Exception) throw (Exception) cause;
                throw new IOException("adb stream read failed", cause);
            }
        } finally {
            // Runs on every path so the reader thread is interrupted and the executor does not
            // pile up threads.
            executor.shutdownNow();
        }
    }

    /**
     * Matches only these two exact messages, with or without the final period, so other
     * IOExceptions still propagate.
     */
    public static boolean isPeerClosedStream(Throwable e) {
        if (!(e instanceof IOException)) return false;
        String msg = e.getMessage();
        return "Stream closed.".equals(msg) || "Stream closed".equals(msg);
    }

    /**
     * Blank commands fail before any connection check. When an exception has no message, the class
     * name is used, plus the cause message if there is one.
     */
    public Map<String, Object> shell(String command) {
        if (command == null || command.trim().isEmpty()) {
            return fail("empty command");
        }
        try {
            /* exec: 读到 EOF */
            return readShellStream("exec:" + command);
        } catch (Exception e) {
            String msg = e.getMessage();
            if (msg == null || msg.isEmpty()) {
                msg = e.getClass().getSimpleName();
                if (e.getCause() != null && e.getCause().getMessage() != null) {
                    msg += ": " + e.getCause().getMessage();
                }
            }
            return fail("shell failed: " + msg, e);
        }
    }

    /**
     * Closes the input side and reads stdout to end of stream. No exit status is available, so
     * code is always 0 and error empty on success; result and all hold the same UTF-8 text.
     */
    private Map<String, Object> readShellStream(String dest) throws Exception {
        AdbConnectionManager m = requireConnected();
        try (AdbStream stream = m.openStream(dest)) {
            try {
                stream.openOutputStream().close();
            } catch (Exception ignore) {
            }
            byte[] buf = readLimited(stream.openInputStream(), DEFAULT_MAX_SERVICE_BYTES, DEFAULT_SHELL_READ_TIMEOUT_MS);
            String out = new String(buf, StandardCharsets.UTF_8);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("ok", Boolean.TRUE);
            data.put("code", 0);
            data.put("result", out);
            data.put("error", "");
            data.put("all", out);
            data.put("destination", dest);
            return data;
        }
    }

    /**
     * Empty string when the manager cannot be created.
     */
    public String keyFilePath() {
        try {
            return manager().privateKeyPath();
        } catch (Exception ignore) {
            return "";
        }
    }

    /**
     * Requires an existing local file and a live connection. Mode 0644 is octal rw-r--r--; the
     * reported size is the local file length.
     */
    public Map<String, Object> push(String localPath, String remotePath) {
        try {
            File local = new File(localPath);
            if (!local.isFile()) {
                return fail("local file not found: " + localPath);
            }
            AdbConnectionManager m = requireConnected();
            AdbSync.push(m, local, remotePath, 0644);
            Map<String, Object> data = ok("pushed");
            data.put("local", localPath);
            data.put("remote", remotePath);
            data.put("size", local.length());
            return data;
        } catch (Exception e) {
            return fail("push failed: " + e.getMessage(), e);
        }
    }

    /**
     * The reported size is read from the local file after AdbSync.pull.
     */
    public Map<String, Object> pull(String remotePath, String localPath) {
        try {
            File local = new File(localPath);
            AdbConnectionManager m = requireConnected();
            AdbSync.pull(m, remotePath, local);
            Map<String, Object> data = ok("pulled");
            data.put("remote", remotePath);
            data.put("local", localPath);
            data.put("size", local.length());
            return data;
        } catch (Exception e) {
            return fail("pull failed: " + e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- apps

    public Map<String, Object> install(String apkPath, String... options) {
        // Pushes to a unique /data/local/tmp name, runs pm install with the options added unquoted
        // and the path quoted, then removes the temp file whatever the result. Success means the
        // output contains "Success"; a failed push is returned as is.
        try {
            File apk = new File(apkPath);
            if (!apk.isFile()) {
                return fail("apk not found: " + apkPath);
            }
            /* 先 push 到 /data/local/tmp，再 pm install，最后删除临时文件 */
            String remote = "/data/local/tmp/ralravex-install-" + System.nanoTime() + ".apk";
            Map<String, Object> pushed = push(apkPath, remote);
            if (!Boolean.TRUE.equals(pushed.get("ok"))) {
                return pushed;
            }
            StringBuilder cmd = new StringBuilder("pm install");
            if (options != null) {
                for (String opt : options) {
                    if (opt != null && !opt.isEmpty()) {
                        cmd.append(' ').append(opt);
                    }
                }
            }
            cmd.append(' ').append(shellQuote(remote));
            Map<String, Object> out = shell(cmd.toString());
            shell("rm -f " + shellQuote(remote));
            String all = String.valueOf(out.get("all"));
            if (!all.contains("Success")) {
                return fail("install failed: " + all);
            }
            Map<String, Object> ok = ok("installed");
            ok.put("apk", apkPath);
            ok.put("result", all);
            return ok;
        } catch (Exception e) {
            return fail("install failed: " + e.getMessage(), e);
        }
    }

    /**
     * Installs each APK as its own pm install and stops at the first failure, returning that
     * failure map; earlier installs stay installed.
     */
    public Map<String, Object> installMultiple(List<String> apkPaths, String... options) {
        if (apkPaths == null || apkPaths.isEmpty()) {
            return fail("empty apk list");
        }
        Map<String, Object> last = fail("no apk");
        for (String p : apkPaths) {
            last = install(p, options);
            if (!Boolean.TRUE.equals(last.get("ok"))) {
                return last;
            }
        }
        Map<String, Object> ok = ok("installedMultiple");
        ok.put("count", apkPaths.size());
        return ok;
    }

    /**
     * Wraps in single quotes and writes each embedded quote as '\'', so a'b becomes 'a'\''b'.
     */
    public static String shellQuote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /**
     * The package name goes into the command unquoted.
     */
    public Map<String, Object> uninstall(String packageName) {
        return shell("pm uninstall " + packageName);
    }

    public boolean supportsFeature(String feature) {
        if (feature == null || feature.isEmpty() || !isConnected()) return false;
        Map<String, Object> out = shell("echo feature-" + feature);
        return Boolean.TRUE.equals(out.get("ok"));
    }

    /** 占位实现：只在设备上回显转发参数，并提示改用 Adb.service("tcp:…") */
    public Map<String, Object> tcpForward(int localPort, int remotePort) {
        return shell("echo forward:" + localPort + ":" + remotePort + "; echo 'use Adb.service(\"tcp:" + remotePort + "\") for device-side tcp'");
    }

    public List<String> listForwards() {
        return Collections.emptyList();
    }

    public boolean removeForward(int localPort, int remotePort) {
        return true;
    }

    public boolean removeAllForwards() {
        return true;
    }

    /** adb root，之后断开连接 */
    public Map<String, Object> root() {
        // The reply is read up to 4096 bytes, and the session is dropped whatever the result, so
        // the caller must connect again afterwards.
        Map<String, Object> r = service("root:", null, 4096);
        disconnect();
        return r;
    }

    public Map<String, Object> unroot() {
        Map<String, Object> r = service("unroot:", null, 4096);
        disconnect();
        return r;
    }

    /** 断开后重新生成身份密钥 */
    public Map<String, Object> rotateIdentity() {
        // Drops the session, rotates the keys, then reports the new fingerprint and paths through
        // ensureIdentity.
        try {
            disconnect();
            manager().rotateKeys();
            return ensureIdentity();
        } catch (Exception e) {
            return fail("rotateIdentity failed: " + e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- service / file

    public Map<String, Object> service(String destination, String payload, int maxBytes) {
        // Opens any adb destination, writes the UTF-8 payload if it is non-empty, and reads at
        // most maxBytes (at least 1) within 15 s. Unlike shell, the output side is not closed, so
        // the read ends at peer end of stream, at the byte cap or at the timeout.
        if (destination == null || destination.trim().isEmpty()) {
            return fail("empty destination");
        }
        try {
            AdbConnectionManager m = requireConnected();
            try (AdbStream stream = m.openStream(destination)) {
                if (payload != null && !payload.isEmpty()) {
                    AdbOutputStream os = stream.openOutputStream();
                    os.write(payload.getBytes(StandardCharsets.UTF_8));
                    os.flush();
                }
                InputStream in = stream.openInputStream();
                byte[] buf = readLimited(in, Math.max(1, maxBytes), DEFAULT_SHELL_READ_TIMEOUT_MS);
                Map<String, Object> data = ok("service");
                data.put("destination", destination);
                data.put("bytes", buf.length);
                data.put("result", new String(buf, StandardCharsets.UTF_8));
                return data;
            }
        } catch (Exception e) {
            return fail("service failed: " + e.getMessage(), e);
        }
    }

    /**
     * Binary version of service: the payload goes out as raw bytes, and the reply comes back under
     * "data" without decoding.
     */
    public Map<String, Object> serviceBytes(String destination, byte[] payload, int maxBytes) {
        if (destination == null || destination.trim().isEmpty()) {
            return fail("empty destination");
        }
        try {
            AdbConnectionManager m = requireConnected();
            try (AdbStream stream = m.openStream(destination)) {
                if (payload != null && payload.length > 0) {
                    AdbOutputStream os = stream.openOutputStream();
                    os.write(payload);
                    os.flush();
                }
                InputStream in = stream.openInputStream();
                byte[] buf = readLimited(in, Math.max(1, maxBytes), DEFAULT_SHELL_READ_TIMEOUT_MS);
                Map<String, Object> data = ok("serviceBytes");
                data.put("destination", destination);
                data.put("bytes", buf.length);
                data.put("data", buf);
                return data;
            }
        } catch (Exception e) {
            return fail("serviceBytes failed: " + e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- status

    public Map<String, Object> status() {
        // Each call reads live system settings and network state. identityReady only means the
        // manager object exists, and forwards is always an empty list.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("supported", isSupported());
        m.put("connected", isConnected());
        m.put("host", host);
        m.put("port", port);
        m.put("adbEnabled", isAdbEnabled());
        m.put("wirelessDebuggingEnabled", isWirelessDebuggingEnabled());
        m.put("wifiConnected", isWifiConnected());
        m.put("developerOptionsEnabled", isDeveloperOptionsEnabled());
        m.put("sdk", Build.VERSION.SDK_INT);
        m.put("timeouts", getTimeouts());
        m.put("identityReady", manager != null);
        m.put("forwards", Collections.emptyList());
        return m;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * Blank input is ignored. apply() writes the preferences in the background, while the field
     * changes right away.
     */
    public void setHost(String h) {
        if (h != null && !h.trim().isEmpty()) {
            host = h.trim();
            prefs.edit().putString(KEY_HOST, host).apply();
        }
    }

    /**
     * Out-of-range values, including 0, are ignored, so setPort cannot clear a saved port.
     */
    public void setPort(int p) {
        if (p >= 1 && p <= 65535) {
            port = p;
            prefs.edit().putInt(KEY_PORT, p).apply();
        }
    }

    public Context getAppContext() {
        return appContext;
    }

    // ---------------------------------------------------------------- helpers

    private AdbConnectionManager manager() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, CertificateException {
        // Creates the manager once under lock; later calls return the cached instance without
        // locking.
        if (manager == null) {
            synchronized (lock) {
                if (manager == null) {
                    manager = AdbConnectionManager.get(appContext);
                }
            }
        }
        return manager;
    }

    /**
     * The IOException message tells the user to pair and connect; every caller turns it into a
     * fail map.
     */
    private AdbConnectionManager requireConnected() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, CertificateException {
        AdbConnectionManager m = manager();
        if (!m.isConnected()) {
            throw new IOException("Adb 未连接，请先 pair + connect");
        }
        return m;
    }

    /**
     * Trimmed address if non-blank, else the saved host, else 127.0.0.1.
     */
    private String resolveHost(String address) {
        if (address != null && !address.trim().isEmpty()) return address.trim();
        if (host != null && !host.isEmpty()) return host;
        return DEFAULT_HOST;
    }

    public boolean isWirelessDebuggingEnabled() {
        try {
            // Reads the global adb_wifi_enabled setting; only the value 1 counts, and a read error
            // counts as off.
            return Settings.Global.getInt(appContext.getContentResolver(), "adb_wifi_enabled", 0) == 1;
        } catch (Exception ignore) {
            return false;
        }
    }

    public boolean isAdbEnabled() {
        try {
            return Settings.Global.getInt(appContext.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
        } catch (Exception ignore) {
            return false;
        }
    }

    public boolean isDeveloperOptionsEnabled() {
        try {
            return Settings.Global.getInt(appContext.getContentResolver(), "development_settings_enabled", 0) == 1;
        } catch (Exception ignore) {
            return false;
        }
    }

    public boolean isWifiConnected() {
        // Checks only the active default network, unlike wifiNetwork, which also scans the others.
        try {
            ConnectivityManager cm = appContext.getSystemService(ConnectivityManager.class);
            if (cm == null) return false;
            Network network = cm.getActiveNetwork();
            if (network == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        } catch (Exception ignore) {
            return false;
        }
    }

    /** 返回 Wi-Fi 网络：优先当前活动网络，否则任一 Wi-Fi 网络 */
    private Network wifiNetwork() {
        // The result is bound to the process for remote hosts in connectExact; null makes that
        // step do nothing.
        try {
            ConnectivityManager cm = appContext.getSystemService(ConnectivityManager.class);
            if (cm == null) return null;
            Network active = cm.getActiveNetwork();
            NetworkCapabilities caps = active == null ? null : cm.getNetworkCapabilities(active);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return active;
            }
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(network);
                if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return network;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "wifiNetwork", e);
        }
        return null;
    }

    /**
     * Only interfaces that are up and not loopback count, and only IPv4 (anything with ':' is
     * dropped). Results keep enumeration order without duplicates; an exception during enumeration
     * returns what was collected so far.
     */
    public List<String> localIpAddresses() {
        LinkedHashSet<String> ips = new LinkedHashSet<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (addr.isLoopbackAddress()) continue;
                    String ip = addr.getHostAddress();
                    if (ip != null && !ip.contains(":")) ips.add(ip);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "localIpAddresses", e);
        }
        return new ArrayList<>(ips);
    }

    /**
     * 判断地址是否属于当前设备：回环地址、0.0.0.0 或本机任一 IPv4 地址。
     */
    public boolean isCurrentDeviceAddress(String ip) {
        // Interfaces are enumerated again on each call. Upsert and the endpoint filters combine
        // this with isLoopbackHost, which leaves only the device's non-loopback IPv4 addresses.
        if (ip == null) return false;
        String a = ip.trim();
        if (a.isEmpty()) return false;
        int pct = a.indexOf('%');
        if (pct > 0) a = a.substring(0, pct);
        if (DEFAULT_HOST.equals(a) || "localhost".equalsIgnoreCase(a) || "::1".equals(a) || "0.0.0.0".equals(a)) {
            return true;
        }
        for (String local : localIpAddresses()) {
            if (a.equals(local)) return true;
        }
        return false;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the intent starts from the application context. A
     * missing activity or any other start error returns false.
     */
    private boolean startSettings(String action) {
        try {
            Intent intent = new Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "open settings failed: " + action, e);
            return false;
        }
    }

    public boolean openDeveloperOptions() {
        return startSettings("android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
    }

    /** 无线调试页；依次尝试多个 action，最后退回开发者选项 */
    public boolean openWirelessDebuggingSettings() {
        // The first action that starts wins, so the developer options page is tried only when both
        // wireless debugging actions fail.
        String[] actions = new String[]{
                "com.android.settings.WIRELESS_DEBUGGING_SETTINGS",
                "android.settings.WIRELESS_DEBUGGING_SETTINGS",
                "android.settings.APPLICATION_DEVELOPMENT_SETTINGS"
        };
        for (String action : actions) {
            if (startSettings(action)) return true;
        }
        return false;
    }

    /** 取可读错误，避免 "null" / 异常无 message 时 error 无法排查 */
    private static String errorText(Throwable e) {
        // Falls back from the message to the cause class and message, then to the class name. For
        // example an exception with a null message whose cause is SocketTimeoutException("connect
        // timed out") gives "SocketTimeoutException: connect timed out".
        if (e == null) return "未知错误";
        String msg = e.getMessage();
        Throwable cause = e.getCause();
        if (msg == null || msg.isEmpty() || "null".equals(msg)) {
            if (cause != null) {
                String c = cause.getMessage();
                msg = cause.getClass().getSimpleName()
                        + (c != null && !c.isEmpty() ? ": " + c : "");
            }
        }
        if (msg == null || msg.isEmpty() || "null".equals(msg)) {
            msg = e.getClass().getSimpleName();
        }
        return msg;
    }

    /**
     * Used on "error" values taken from result maps; null, blank and the text "null" all become
     * the same unknown-error text.
     */
    private static String errorText(Object o) {
        if (o instanceof Throwable) return errorText((Throwable) o);
        if (o == null) return "未知错误";
        String s = String.valueOf(o).trim();
        if (s.isEmpty() || "null".equals(s)) return "未知错误";
        return s;
    }

    /**
     * Success maps start with ok=TRUE and message; callers add their own keys after these.
     */
    private static Map<String, Object> ok(String message) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("ok", Boolean.TRUE);
        data.put("message", message);
        return data;
    }

    private static Map<String, Object> fail(String message) {
        return fail(message, null);
    }

    /**
     * Logs only when a throwable is given. The empty result and all entries let callers such as
     * the connect probe read "all" without a null check.
     */
    private static Map<String, Object> fail(String message, Throwable e) {
        if (e != null) {
            Log.e(TAG, message, e);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("ok", Boolean.FALSE);
        data.put("error", message);
        data.put("code", -1);
        data.put("result", "");
        data.put("all", "");
        return data;
    }
}
