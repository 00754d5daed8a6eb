/*
 * Reloads open pages when project files they depend on change, batching bursts of changes behind a
 * short debounce. Each client registers through attach, which keeps only a weak reference and
 * makes sure one local broadcast receiver is registered on the application context. Each non-reset
 * file-change broadcast adds a normalized path to a pending set and restarts a timer on the main
 * looper. When the timer fires, flush drains the set and reloads every resumed client whose
 * watched files match a changed path. Before clearing the loader cache and applying the reload, it
 * validates the page and all included components; failures are logged and queued to the console as
 * errors.
 */
package top.ralravex.script.v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import top.ralravex.script.project.Project;
import top.ralravex.script.project.json.RalravexScriptJson;
import top.ralravex.script.service.ConsoleCode;
import top.ralravex.script.service.QueueService;

/** 项目文件变更时，重新加载引用了这些文件的已打开页面（带防抖）。 */
public final class V2LiveReload {
    /**
     * Quiet period in milliseconds: each new change cancels and reposts FLUSH, so a burst of
     * changes collapses into one flush.
     */
    private static final long DEBOUNCE_MS = 280L;

    /**
     * Weak references let a page that never detaches still be collected; copy-on-write iteration
     * gives flush a snapshot, so attach or detach called during a reload does not disturb the
     * loop.
     */
    private static final List<WeakReference<Client>> CLIENTS = new CopyOnWriteArrayList<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Written only by the broadcast callback and read by flush, both on the main looper; keeps
     * insertion order and collapses duplicate paths.
     */
    private static final Set<String> PENDING = new LinkedHashSet<>();
    /**
     * The one registered receiver and the context it was registered on, kept so it can be
     * unregistered if a different application context shows up.
     */
    private static BroadcastReceiver receiver;
    private static Context appContext;
    /**
     * A single shared Runnable so removeCallbacks can cancel the previously posted flush.
     */
    private static final Runnable FLUSH = () -> flush();

    /**
     * What a page exposes to live reload: context, page id, resumed state, its UI session tree for
     * included components, and applyLiveReload, which returns false when the reload failed.
     */
    public interface Client {
        Context context();
        String pageId();
        boolean isPageResumed();
        V2Ui.Session session();
        String paramsJson();
        boolean applyLiveReload();
    }

    private V2LiveReload() {}

    public static void attach(Client client) {
        if (client == null) return;
        // Detaching first keeps a client that attaches twice from being listed twice.
        detach(client);
        CLIENTS.add(new WeakReference<>(client));
        ensureReceiver(client.context());
    }

    public static void detach(Client client) {
        // Also drops references whose client was already collected.
        CLIENTS.removeIf(ref -> {
            Client c = ref.get();
            return c == null || c == client;
        });
    }

    /**
     * Changes at 0, 100 and 200 ms flush once, at about 480 ms.
     */
    private static void onProjectFileChanged(String kind, String path) {
        if ("reset".equals(kind)) return;
        String norm = normalizePath(path);
        if (norm.isEmpty()) return;
        PENDING.add(norm);
        MAIN.removeCallbacks(FLUSH);
        MAIN.postDelayed(FLUSH, DEBOUNCE_MS);
    }

    static void flush() {
        // Copy then clear, so paths arriving during the reloads go into a fresh batch.
        Set<String> changed = new LinkedHashSet<>(PENDING);
        PENDING.clear();
        pruneClients();
        for (WeakReference<Client> ref : CLIENTS) {
            Client c = ref.get();
            // A paused page is not reloaded for this batch, and the batch is not kept for it.
            if (c == null || !c.isPageResumed()) continue;
            Set<String> files = watchedFiles(c.context(), c.pageId(), c.session());
            for (String path : changed) {
                if (touches(path, files)) {
                    reloadClient(c);
                    // One matching path is enough; the break stops a page from reloading once per
                    // changed file.
                    break;
                }
            }
        }
    }

    public static String normalizePath(String path) {
        if (path == null) return "";
        // Example: " .\a\b/ " becomes "./a/b/", then "a/b/", then "a/b"; null gives "".
        String norm = path.replace('\\', '/').trim();
        while (norm.startsWith("./")) norm = norm.substring(2);
        while (norm.startsWith("/")) norm = norm.substring(1);
        while (norm.endsWith("/")) norm = norm.substring(0, norm.length() - 1);
        return norm;
    }

    private static void ensureReceiver(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        if (app == null) app = context;
        // Compared by identity: the same application context means the receiver is already in
        // place.
        if (receiver != null && appContext == app) return;
        if (receiver != null && appContext != null) {
            try {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(receiver);
            } catch (Exception ignored) {}
        }
        appContext = app;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent == null) return;
                // A missing path normalizes to "" and is dropped in onProjectFileChanged.
                onProjectFileChanged(
                    intent.getStringExtra("kind"),
                    intent.getStringExtra("path")
                );
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(
            receiver,
            new IntentFilter("top.ralravex.script.PROJECT_FILE_CHANGED")
        );
    }

    private static void pruneClients() {
        ArrayList<WeakReference<Client>> dead = new ArrayList<>();
        for (WeakReference<Client> ref : CLIENTS) {
            if (ref.get() == null) dead.add(ref);
        }
        CLIENTS.removeAll(dead);
    }

    private static void reloadClient(Client client) {
        Context ctx = client.context();
        if (ctx == null) return;
        V2PageLoader.Fail fail;
        // The page and then every included component are validated before anything changes; on the
        // first failure it is reported and the open page is left as it is.
        fail = V2PageLoader.validate(ctx, client.pageId());
        if (fail == null) fail = validateIncluded(ctx, client.session());
        if (fail != null) {
            report(ctx, fail);
            return;
        }
        // Cleared only after validation passes and just before applyLiveReload, so the reload does
        // not reuse cached page data.
        V2PageLoader.clearCache();
        try {
            if (!client.applyLiveReload()) {
                report(ctx, V2PageLoader.Fail.of("", 0, 0, "页面重新加载失败"));
            }
        } catch (Exception e) {
            report(ctx, V2PageLoader.Fail.android(e));
        }
    }

    /**
     * Logs the failure text and stack trace, then queues it to the console with ERROR code.
     */
    private static void report(Context ctx, V2PageLoader.Fail fail) {
        if (fail == null) return;
        Log.d("debug", "v2 live reload fail: " + fail.display());
        if (fail.cause != null) {
            Log.d("debug", "v2 live reload: " + Log.getStackTraceString(fail.cause));
        }
        QueueService.queueOffer(ctx, ConsoleCode.ERROR, fail.toQueueMap());
    }

    /**
     * Depth-first over child sessions; returns the first failing component, or null if all pass.
     */
    private static V2PageLoader.Fail validateIncluded(Context ctx, V2Ui.Session session) {
        if (session == null) return null;
        for (V2Ui.Session child : session.children.values()) {
            V2PageLoader.Fail fail = V2PageLoader.validateComponent(ctx, child.pageId);
            if (fail != null) return fail;
            fail = validateIncluded(ctx, child);
            if (fail != null) return fail;
        }
        return null;
    }

    public static boolean touches(String path, Set<String> files) {
        String norm = normalizePath(path);
        if (norm.isEmpty() || files == null || files.isEmpty()) return false;
        String lower = norm.toLowerCase(Locale.ROOT);
        for (String file : files) {
            String known = normalizePath(file);
            if (known.isEmpty()) continue;
            // Exact match first, then case-insensitive: "Pages/Home/page.json" matches
            // "pages/home/page.json". An empty path or empty set never matches.
            if (norm.equals(known) || lower.equals(known.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    public static Set<String> watchedFiles(Context ctx, String pageId, V2Ui.Session session) {
        LinkedHashSet<String> files = new LinkedHashSet<>();
        collectFiles(ctx, pageId, false, session, files);
        return files;
    }

    /**
     * The top-level id resolves as a page (page.json), children as components (component.json);
     * each adds its JSON and sibling script, e.g. "pages/home" yields "pages/home/page.json" and
     * "pages/home/page.js".
     */
    private static void collectFiles(Context ctx, String pageId, boolean component, V2Ui.Session session, Set<String> files) {
        RalravexScriptJson project = Project.info(ctx);
        if (project != null && pageId != null && !pageId.isEmpty()) {
            if (component) {
                String json = V2Page.componentFileOf(project.resolveComponentFile(pageId));
                files.add(json);
                files.add(V2Page.siblingJs(json));
            } else {
                String json = V2Page.jsonFileOf(project.resolvePageFile(pageId));
                files.add(json);
                files.add(V2Page.siblingJs(json));
            }
        }
        if (session != null) {
            V2PageRenderer.Host host = session.host;
            if (host != null && host.page() != null) {
                // Also watches the host page's own script path, which can differ from the sibling
                // script when the JSON sets one; an empty value is skipped later by touches.
                files.add(session.host.page().getJs());
            }
        }
        if (session == null) return;
        for (V2Ui.Session child : session.children.values()) {
            collectFiles(ctx, child.pageId, true, child, files);
        }
    }
}
