/*
 * Finds ADB wireless-debugging services over DNS-SD with Android's NsdManager and passes each
 * resolved host and port to a Listener. Each instance runs one discovery for its service type
 * between start and stop. Resolution goes through one static queue shared by every instance, so at
 * most one resolveService call is outstanding in the process. A found service becomes a Pending
 * entry; pumpResolve claims the next live entry and posts its resolve to the main thread.
 * finishResolve then frees the slot and either requeues the entry at the front for a delayed retry
 * or pumps the next one. Each Pending carries its owner's running flag, so after stop, queued
 * entries are dropped and late callbacks are ignored.
 */
package top.ralravex.script.js.adb;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 订阅 {@code _adb-tls-*._tcp}，解析为实际监听地址。
 */
final class AdbLocalMdns {

    /** 无线配对 */
    static final String SERVICE_TYPE_TLS_PAIRING = "_adb-tls-pairing._tcp";
    /** 无线调试主连接 TLS */
    static final String SERVICE_TYPE_TLS_CONNECT = "_adb-tls-connect._tcp";

    private static final String TAG = "AdbLocalMdns";

    public interface Listener {
        void onEndpoint(InetAddress host, int port);
    }
    private final String serviceType;
    private final Listener listener;
    private final NsdManager nsdManager;
    /**
     * This same object is stored in every Pending this instance creates, and discardPending
     * matches entries by it. Its compareAndSet calls make start and stop each take effect once per
     * cycle.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Non-null only while a discovery started by this instance may be active. stop takes it to
     * unregister the discovery.
     */
    private NsdManager.DiscoveryListener discoveryListener;
    private static final long RESOLVE_RETRY_DELAY_MS = 80L;
    /**
     * attempts starts at 0 and a retry is allowed while it is below this limit, so one service is
     * resolved at most 4 times: the first try plus 3 retries.
     */
    private static final int MAX_RESOLVE_ATTEMPTS = 3;
    /**
     * Guards PENDING, resolving and each entry's attempts counter, across all instances.
     */
    private static final Object RESOLVE_LOCK = new Object();
    private static final ArrayDeque<Pending> PENDING = new ArrayDeque<>();
    /**
     * The entry whose resolve is in flight. While this is non-null, pumpResolve starts nothing
     * else.
     */
    private static Pending resolving;
    /**
     * Every resolveService call and every delayed retry pump is posted to the main looper.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Holds everything needed to resolve one found service without the AdbLocalMdns instance. The
     * running reference links it to its owner.
     */
    public static final class Pending {
        final NsdManager nsdManager;
        final NsdServiceInfo serviceInfo;
        final AtomicBoolean running;
        final Listener listener;
        final String serviceType;
        int attempts;

        public Pending(NsdManager nsd, NsdServiceInfo info, AtomicBoolean running,
                Listener listener, String type) {
            this.nsdManager = nsd;
            this.serviceInfo = info;
            this.running = running;
            this.listener = listener;
            this.serviceType = type;
        }
    }
    public AdbLocalMdns(Context context, String serviceType, Listener listener) {
        this.nsdManager = (NsdManager) context.getApplicationContext()
                .getSystemService(Context.NSD_SERVICE);
        this.serviceType = Objects.requireNonNull(serviceType);
        this.listener = Objects.requireNonNull(listener);
    }

    public void start() {
        // Does nothing when the device has no NSD service or discovery is already running.
        if (nsdManager == null || !running.compareAndSet(false, true)) {
            return;
        }
        discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.w(TAG, "start failed type=" + serviceType + " code=" + errorCode);
                // Clears the flag so that a later start can try again.
                running.set(false);
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
                Log.d(TAG, "started " + serviceType);
            }

            @Override
            public void onStopDiscoveryFailed(String type, int errorCode) {
                Log.w(TAG, "stop failed type=" + type + " code=" + errorCode);
            }

            @Override
            public void onDiscoveryStopped(String type) {
                Log.d(TAG, "stopped " + type);
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                // Callbacks that arrive after stop are dropped here.
                if (!running.get() || serviceInfo == null || nsdManager == null) {
                    return;
                }
                // Rejects services of the other ADB TLS type.
                if (!matchesServiceType(serviceInfo.getServiceType())) {
                    Log.d(TAG, "skip type=" + serviceInfo.getServiceType()
                            + " want=" + serviceType);
                    return;
                }
                enqueueResolve(serviceInfo);
            }

            // Loss is ignored, so an entry already queued for this service is still resolved.
            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
            }
        };
        try {
            nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        } catch (Exception e) {
            Log.w(TAG, "discoverServices", e);
            // A synchronous failure leaves the instance stopped, so a later start can retry.
            running.set(false);
            discoveryListener = null;
        }
    }

    public void stop() {
        // Only the call that switches the flag from true to false goes on to tear down.
        if (!running.compareAndSet(true, false)) {
            return;
        }
        // Removes this owner's queued entries. An entry already resolving is not removed, but it
        // sees the cleared flag and frees the slot without retrying.
        discardPending(running);
        NsdManager.DiscoveryListener l = discoveryListener;
        discoveryListener = null;
        if (l != null && nsdManager != null) {
            try {
                nsdManager.stopServiceDiscovery(l);
            } catch (Exception e) {
                Log.w(TAG, "stopServiceDiscovery", e);
            }
        }
    }

    /** 串行排队解析，同一服务不重复入队 */
    private void enqueueResolve(NsdServiceInfo serviceInfo) {
        // The duplicate check and the enqueue happen under one lock. The pump runs outside the
        // lock because it takes the lock itself.
        Pending pending = new Pending(nsdManager, serviceInfo, running, listener, serviceType);
        synchronized (RESOLVE_LOCK) {
            if (isQueued(pending)) {
                return;
            }
            PENDING.addLast(pending);
        }
        pumpResolve();
    }
    /**
     * Accepts a missing type and any type that has neither ADB marker. Otherwise both markers must
     * agree: wanting "_adb-tls-connect._tcp" and finding "_adb-tls-pairing._tcp." gives
     * wantConnect true and foundConnect false, so the service is rejected.
     */
    private boolean matchesServiceType(String found) {
        if (found == null || found.isEmpty()) {
            return true;
        }
        boolean wantConnect = serviceType.contains("adb-tls-connect");
        boolean wantPairing = serviceType.contains("adb-tls-pairing");
        boolean foundConnect = found.contains("adb-tls-connect");
        boolean foundPairing = found.contains("adb-tls-pairing");
        if (!foundConnect && !foundPairing) {
            return true;
        }
        return wantConnect == foundConnect && wantPairing == foundPairing;
    }

    /**
     * The caller must hold RESOLVE_LOCK. Both the in-flight entry and the waiting entries count as
     * already queued.
     */
    private static boolean isQueued(Pending pending) {
        if (same(resolving, pending)) {
            return true;
        }
        for (Pending item : PENDING) {
            if (same(item, pending)) {
                return true;
            }
        }
        return false;
    }

    private static boolean same(Pending a, Pending b) {
        // Only a live entry can match. An entry left behind by a stopped owner therefore never
        // blocks a new one with the same type and service name. Two null names compare equal.
        return a != null && b != null && a.running.get()
                && a.serviceType.equals(b.serviceType)
                && Objects.equals(serviceName(a.serviceInfo), serviceName(b.serviceInfo));
    }

    private static String serviceName(NsdServiceInfo info) {
        return info == null ? null : info.getServiceName();
    }

    /**
     * Matches by identity of the running flag, so only entries created by that one instance are
     * removed.
     */
    private static void discardPending(AtomicBoolean runner) {
        synchronized (RESOLVE_LOCK) {
            Iterator<Pending> it = PENDING.iterator();
            while (it.hasNext()) {
                if (it.next().running == runner) {
                    it.remove();
                }
            }
        }
    }

    /**
     * The caller holds RESOLVE_LOCK. Entries whose owner has stopped are discarded as it goes.
     */
    private static Pending pollActive() {
        Pending pending;
        while ((pending = PENDING.pollFirst()) != null) {
            if (pending.running.get()) {
                return pending;
            }
        }
        return null;
    }

    public static void resumeResolve() {
        pumpResolve();
    }

    private static void pumpResolve() {
        Pending pending;
        // The slot is claimed under the lock so that only one caller can start a resolve. The post
        // happens after the lock is released.
        synchronized (RESOLVE_LOCK) {
            if (resolving != null) {
                return;
            }
            pending = pollActive();
            if (pending == null) {
                return;
            }
            resolving = pending;
        }
        MAIN.post(() -> beginResolve(pending));
    }

    private static void beginResolve(Pending pending) {
        // The owner stopped after the post was queued, so the slot is freed without a retry.
        if (!pending.running.get()) {
            finishResolve(pending, false);
            return;
        }
        try {
            pending.nsdManager.resolveService(pending.serviceInfo, new NsdManager.ResolveListener() {
                @Override
                public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                    Log.d(TAG, "resolve failed code=" + errorCode
                            + " name=" + (serviceInfo != null ? serviceInfo.getServiceName()
                            : nameOf(pending.serviceInfo))
                            + " attempt=" + pending.attempts);
                    // Only the two "busy resolver" codes are retried, and only under the attempt
                    // limit while the owner still runs. Any other code drops the entry.
                    boolean retry = (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE
                            || errorCode == NsdManager.FAILURE_MAX_LIMIT)
                            && pending.attempts < MAX_RESOLVE_ATTEMPTS && pending.running.get();
                    finishPending(pending, retry);
                }

                @Override
                public void onServiceResolved(NsdServiceInfo resolved) {
                    try {
                        // Returning here still runs the finally block, so every outcome frees the
                        // slot.
                        if (!pending.running.get() || resolved == null) {
                            return;
                        }
                        InetAddress host = resolved.getHost();
                        int port = resolved.getPort();
                        // Skips results without a host or with a port outside the valid TCP range
                        // 1 to 65535.
                        if (host == null || port < 1 || port > 65535) {
                            return;
                        }
                        Log.d(TAG, "resolved " + pending.serviceType + " "
                                + host.getHostAddress() + ":" + port);
                        pending.listener.onEndpoint(host, port);
                    } catch (Exception e) {
                        Log.w(TAG, "onServiceResolved", e);
                    } finally {
                        finishPending(pending, false);
                    }
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "resolveService", e);
            // A synchronous throw from resolveService counts as retryable whatever its cause,
            // within the same limit.
            finishResolve(pending, pending.attempts < MAX_RESOLVE_ATTEMPTS && pending.running.get());
        }
    }

    public static String nameOf(NsdServiceInfo info) {
        return serviceName(info);
    }

    private static void finishResolve(Pending pending, boolean retry) {
        synchronized (RESOLVE_LOCK) {
            // Clears the slot only if this entry holds it, so a late finish cannot release another
            // entry's resolve.
            if (resolving == pending) {
                resolving = null;
            }
            if (retry) {
                pending.attempts++;
                // addFirst makes the retried entry the next one taken. The pump is delayed by
                // RESOLVE_RETRY_DELAY_MS through PumpResolveTask instead of running now.
                PENDING.addFirst(pending);
            }
        }
        if (retry) {
            MAIN.postDelayed(new PumpResolveTask(), RESOLVE_RETRY_DELAY_MS);
        } else {
            pumpResolve();
        }
    }

    public static void finishPending(Pending pending, boolean retry) {
        finishResolve(pending, retry);
    }
}
