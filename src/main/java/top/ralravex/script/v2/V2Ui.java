/*
 * Keeps per-page state in Session objects and routes every read and write of page data through
 * them. One session is current at a time in a static AtomicReference, and the overloads that take
 * no session act on it. Writes update session.data under the session's lock and mirror the value
 * into the host's form values under its remembered field name. They then copy the data into the
 * host script scope and ask the host to patch the nodes that read the changed keys. Reads prefer a
 * non-null form draft value over committed data.
 */
package top.ralravex.script.v2;

import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * V2 document operations backed by the live render tree.
 */
public final class V2Ui {
    /**
     * Holds the session that the session-less calls act on; it is null before any attach and after
     * the current session detaches.
     */
    private static final AtomicReference<Session> CURRENT = new AtomicReference<>();

    private V2Ui() {
    }

    /**
     * Make the session current.
     */
    public static void activate(Session session) {
        // A null session is ignored, so activate never clears the current slot; only detach does.
        if (session != null) CURRENT.set(session);
    }

    /**
     * Return a copy of the node with the data value stored under its id applied.
     */
    public static JsonObject apply(JsonObject node, JsonObject data) {
        if (node == null) return null;
        String id = V2Style.str(node, "id");
        // A node without an id, or whose id has no entry in data, is returned as the same instance
        // rather than a copy.
        if (id.isEmpty() || data == null || !data.has(id)) return node;
        JsonElement value = data.get(id);
        // Null values and arrays leave the node alone; only primitives and objects change it.
        if (value == null || value.isJsonNull() || value.isJsonArray()) return node;
        // Copies before writing, so the node passed in stays unchanged.
        node = node.deepCopy();
        if (value.isJsonPrimitive()) {
            // A primitive goes to src for image types, to value for input-like types, and to both
            // text and value for any other type. For example, data {"title":"Hi"} on a node with
            // id title and an unlisted type sets both text and value to "Hi".
            switch (V2Widgets.canonical(V2Style.str(node, "type"))) {
                case "avatar":
                case "image":
                    node.add("src", value);
                    break;
                case "input":
                case "textarea":
                case "slider":
                case "rate":
                case "tabs":
                case "progress":
                case "select":
                case "checkbox":
                case "radio":
                case "switch":
                case "search":
                case "selector":
                case "imageUploader":
                case "steps":
                case "collapse":
                case "sideBar":
                case "segmented":
                case "pageIndicator":
                case "progressCircle":
                case "menu":
                case "datetime":
                case "date":
                case "time":
                case "stepper":
                case "picker":
                    node.add("value", value);
                    break;
                default:
                    node.add("text", value);
                    node.add("value", value);
                    break;
            }
        } else if (value.isJsonObject()) {
            // An object acts as a field patch: each key overwrites the node's field, except type,
            // id, children and item, which stay as rendered.
            JsonObject patch = value.getAsJsonObject();
            for (String key : patch.keySet()) {
                if (!"type".equals(key) && !"id".equals(key)
                        && !"children".equals(key) && !"item".equals(key)) {
                    node.add(key, patch.get(key));
                }
            }
        }
        return node;
    }

    /**
     * Create a session and make it current.
     */
    public static Session attach(String pageId) {
        Session session = new Session(pageId);
        // Replaces whatever session was current without detaching it.
        CURRENT.set(session);
        return session;
    }

    /** Resolve the data path used by one item control. */
    public static String bindPath(JsonObject node) {
        // An explicit bind wins; otherwise the node's id is the path, and with neither the result
        // is empty.
        String bind = V2Style.str(node, "bind");
        return bind.isEmpty() ? V2Style.str(node, "id") : bind;
    }

    /**
     * Unlike attach, leaves the current session unchanged.
     */
    public static Session create(String pageId) {
        return new Session(pageId);
    }

    public static Session current() {
        return CURRENT.get();
    }

    public static void detach(Session session) {
        // Clears the slot only if it still holds this session, so detaching a stale session after
        // another page attached keeps the newer one current.
        if (session != null) CURRENT.compareAndSet(session, null);
    }

    public static JsonObject dataOf(Session session) {
        // A null session yields a fresh empty object, so writes to it are lost; otherwise the live
        // data object itself is returned.
        return session == null ? new JsonObject() : session.data;
    }

    /**
     * Write every non-null value of the current form snapshot into page data.
     */
    public static void flushForm(Session session) {
        if (session == null || session.host == null) return;
        JsonObject values = session.host.formValues();
        // Only non-null form values are copied, so a value emptied to JSON null in the form keeps
        // its old entry in data.
        if (values == null || values.size() == 0) return;
        synchronized (session) {
            for (String name : values.keySet()) {
                JsonElement value = values.get(name);
                if (value != null && !value.isJsonNull()) session.data.add(name, value);
            }
        }
        // The scope is synced after the lock is released; no document patch is requested here.
        syncScope(session);
    }

    /** Find the array bound to an item control. */
    public static JsonArray itemsOf(JsonObject node, JsonObject form, JsonObject ui) {
        String path = bindPath(node);
        if (path.isEmpty()) return new JsonArray();
        // A plain path is looked up in the form first; a dotted path skips the form and is
        // resolved in ui by V2Expr.getPath.
        JsonElement value = form != null && path.indexOf('.') < 0 && form.has(path)
                ? form.get(path) : null;
        if (value == null || value.isJsonNull()) value = V2Expr.getPath(ui, path);
        // Accepts either an array or an object holding an items array, so {"items":[1,2]} yields
        // [1,2]; anything else yields a new empty array, never null.
        if (value != null && value.isJsonArray()) return value.getAsJsonArray();
        if (value != null && value.isJsonObject() && value.getAsJsonObject().get("items") != null
                && value.getAsJsonObject().get("items").isJsonArray()) {
            return value.getAsJsonObject().getAsJsonArray("items");
        }
        return new JsonArray();
    }

    public static String normalizeId(String id) {
        if (id == null) return "";
        String t = id.trim();
        // Trims, strips one leading # and trims again, so " #name " becomes "name"; null becomes
        // empty.
        return t.startsWith("#") ? t.substring(1).trim() : t;
    }

    /** Patch the rendered document for the supplied top-level fields. */
    private static void refresh(Session session, java.util.Set<String> fields) {
        // Without a host nothing is patched, but the data change still stands.
        if (session != null && session.host != null) session.host.patch(fields);
    }

    /**
     * Remember the form field name used for a node id.
     */
    public static void rememberId(Session session, String id, String value) {
        if (session == null) return;
        String key = id == null ? "" : id.trim();
        String name = value == null ? "" : value.trim();
        if (name.isEmpty() && key.isEmpty()) return;
        // Each side fills in the other when blank, so rememberId(s, "email", "") maps email to
        // email.
        if (name.isEmpty()) name = key;
        if (key.isEmpty()) key = name;
        session.idNames.put(key, name);
        // When id and name differ, the name is also mapped to itself so that lookups by form name
        // resolve as well.
        if (!key.equals(name)) session.idNames.put(name, name);
    }

    /** Create a nested session under a parent session. */
    public static Session spawn(Session parent, String pageId) {
        // The nested session is not made current and is not added to the parent's children map
        // here.
        Session session = new Session(pageId);
        session.parent = parent;
        session.nested = true;
        return session;
    }

    /**
     * Copy the page data into the host's script scope.
     */
    public static void syncScope(Session session) {
        if (session == null || session.host == null || session.host.scope() == null) return;
        JsonObject scope = session.host.scope();
        JsonObject root;
        synchronized (session) {
            // The deep copy is taken under the lock, so the scope never shares objects with
            // session.data and later writes do not show through.
            root = session.data.deepCopy();
        }
        scope.add("data", root);
        for (String key : root.keySet()) {
            // All data also lands under data, and each top-level key is exposed directly unless it
            // is params or storage, which keep the scope's own values.
            if (!SCOPE_RESERVED.contains(key)) scope.add(key, root.get(key));
        }
    }

    /** Read a field from the current form draft or from committed data. */
    public static JsonElement getData(String path) {
        return getData(current(), path);
    }

    public static JsonElement getData(Session session, String path) {
        String key = normalizeId(path);
        if (session == null || key.isEmpty()) return JsonNull.INSTANCE;
        synchronized (session) {
            if (session.host != null) {
                JsonObject draft = session.host.formValues();
                if (draft != null) {
                    // The remembered form name is tried before the key itself; for example, with
                    // id email mapped to name mail, the draft's mail value wins over data.email.
                    JsonElement value = draftOf(draft, session.idNames.get(key));
                    if (value != null) return value;
                    value = draftOf(draft, key);
                    if (value != null) return value;
                }
            }
            // Falls back to committed data; a missing key yields JsonNull, never null.
            return session.data.has(key) ? session.data.get(key) : JsonNull.INSTANCE;
        }
    }

    /** Merge a JSON object into page data and update live controls. */
    public static void mergeData(JsonObject data) {
        mergeData(current(), data);
    }

    public static void mergeData(Session session, JsonObject data) {
        if (session == null || data == null) return;
        synchronized (session) {
            for (String key : data.keySet()) {
                JsonElement value = data.get(key);
                // Dotted keys are set as nested paths in data and reach the form only if that
                // exact dotted key has a remembered name; plain keys replace the top-level field
                // and also go to the form, and empty keys are skipped.
                if (key.indexOf('.') >= 0) {
                    V2Expr.setPath(session.data, key, value);
                    if (session.idNames.containsKey(key)) writeForm(session, key, value);
                } else if (!key.isEmpty()) {
                    writeField(session, key, value);
                }
            }
        }
        syncScope(session);
        // The patch receives the keys as given, dotted ones included.
        refresh(session, new HashSet<String>(data.keySet()));
    }

    /** Store one field and refresh only nodes that read it. */
    public static void setData(String path, JsonElement value) {
        setData(current(), path, value);
    }

    public static void setData(Session session, String path, JsonElement value) {
        String key = normalizeId(path);
        if (session == null || key.isEmpty()) return;
        synchronized (session) {
            writeField(session, key, value);
        }
        syncScope(session);
        // Patches only the nodes that read this one key.
        refresh(session, single(key));
    }

    /** Store one field and update its form value; the document is patched only on request. */
    public static void writeLive(String path, JsonElement value) {
        writeLive(path, value, false);
    }

    public static void writeLive(String path, JsonElement value, boolean refreshNow) {
        writeLive(current(), path, value, refreshNow);
    }

    public static void writeLive(Session session, String path, JsonElement value) {
        writeLive(session, path, value, false);
    }

    public static void writeLive(Session session, String path, JsonElement value, boolean refreshNow) {
        String key = normalizeId(path);
        if (session == null || key.isEmpty()) return;
        synchronized (session) {
            // Data and form are written as in setData, but the document is patched only when
            // refreshNow is true.
            session.data.add(key, value == null ? JsonNull.INSTANCE : value);
            if (session.host != null && value != null && !value.isJsonNull()) {
                String name = session.idNames.get(key);
                if (name == null || name.isEmpty()) name = key;
                // An object carrying a value key puts only that inner value in the form, so
                // {"value":3,"max":5} writes 3, while data keeps the whole object.
                JsonElement patchValue = value.isJsonObject() && value.getAsJsonObject().has("value")
                        ? value.getAsJsonObject().get("value") : value;
                session.host.formValues().add(name, patchValue);
            }
        }
        syncScope(session);
        if (refreshNow) refresh(session, single(key));
    }

    /**
     * Append bound array data and refresh only affected nodes.
     */
    public static void appendData(String path, JsonElement value) {
        appendData(current(), path, value);
    }

    public static void appendData(Session session, String path, JsonElement value) {
        String key = normalizeId(path);
        if (session == null || key.isEmpty()) return;
        synchronized (session) {
            // An array value is appended element by element and any other value as one element.
            // Null or JSON null appends nothing but still turns the field into an array. For
            // example, a list of [1] plus [2,3] becomes [1,2,3].
            JsonArray append = value != null && value.isJsonArray()
                    ? value.getAsJsonArray() : new JsonArray();
            if (value != null && !value.isJsonArray() && !value.isJsonNull()) {
                append.add(value);
            }
            JsonArray next = session.data.has(key) && session.data.get(key).isJsonArray()
                    ? session.data.get(key).getAsJsonArray().deepCopy() : new JsonArray();
            for (JsonElement item : append) next.add(item);
            session.data.add(key, next);
        }
        syncScope(session);
        refresh(session, single(key));
    }

    private static JsonElement draftOf(JsonObject draft, String key) {
        // Treats absent, null and JSON-null draft entries alike as missing, so getData falls
        // through to the next lookup.
        if (draft == null || key == null || key.isEmpty() || !draft.has(key)) return null;
        JsonElement value = draft.get(key);
        return value == null || value.isJsonNull() ? null : value;
    }

    private static java.util.Set<String> single(String key) {
        HashSet<String> set = new HashSet<>(1);
        set.add(key);
        // Unmodifiable, so the callee cannot alter the set it is given.
        return Collections.unmodifiableSet(set);
    }

    private static void writeField(Session session, String key, JsonElement value) {
        // Null is stored as JSON null, so the key stays present in data.
        session.data.add(key, value == null ? JsonNull.INSTANCE : value);
        writeForm(session, key, value);
    }

    private static void writeForm(Session session, String key, JsonElement value) {
        if (session == null || session.host == null || key == null || key.isEmpty()
                || value == null || value.isJsonNull()) return;
        String name = session.idNames.get(key);
        // The remembered name for the id is preferred, falling back to the key itself.
        if (name == null || name.isEmpty()) name = key;
        JsonElement patchValue = value.isJsonObject() && value.getAsJsonObject().has("value")
                ? value.getAsJsonObject().get("value") : value;
        session.host.formValues().add(name, patchValue);
    }

    /** One page document and all state owned by the current page. */
    public static final class Session {
        final String pageId;
        final JsonObject data = new JsonObject();
        /**
         * Maps node ids and form names to the form field name; it is filled by rememberId.
         */
        final Map<String, String> idNames = new HashMap<>();
        final Map<String, View> nodeViews = new HashMap<>();
        /**
         * Child sessions keyed by id, in insertion order; findChild searches them depth first.
         */
        final Map<String, Session> children = new LinkedHashMap<>();
        final V2Patch patch = new V2Patch();
        V2PageRenderer.Host host;
        Session parent;
        V2PageJs pageJs;
        boolean nested;
        boolean appeared;
        boolean floatOverlay;
        String includeId = "";
        String floatId = "";
        JsonObject includeNode;
        final List<V2PageEvents.ScrollBind> scrollBinds = new ArrayList<>();
        View lastTap;

        public Session(String pageId) {
            this.pageId = pageId == null ? "" : pageId;
        }

        public Session findChild(String id) {
            String key = id == null ? "" : id.trim();
            if (key.isEmpty()) return null;
            // Direct children are checked before descending, so a direct child wins over a deeper
            // one with the same id; blank ids return null.
            Session direct = children.get(key);
            if (direct != null) return direct;
            for (Session child : children.values()) {
                Session found = child.findChild(key);
                if (found != null) return found;
            }
            return null;
        }

        public String getFloatId() {
            // Never returns null, even if floatId was set to null.
            return floatId == null ? "" : floatId;
        }

        public boolean isFloatOverlay() {
            return floatOverlay;
        }
    }

    /**
     * Keys that syncScope never copies to the top level of the scope.
     */
    private static final Set<String> SCOPE_RESERVED = java.util.Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("params", "storage")));
}
