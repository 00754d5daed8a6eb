package top.ralravex.script.func;

import D1.w_2;

import ui.listener.CallbackAction;

import android.util.Log;

import i3.e_2;

import ui.listener.EventHandlerAdapter;

import java.util.HashMap;

/**
 * 脚本层 KV 存储。
 *
 * 主库 "ralravexScript"；重要库 "ralravexScript:important"。
 */
public final class ScriptDb {

    public final EmptyValues emptyValue = new EmptyValues();

    /**
     * Static, so every ScriptDb naming the same database shares one opened store.
     */
    public static final HashMap<String, d0.c_2> databases = new HashMap<>();

    /**
     * Name used by every read and write. With the extra constructor it includes the suffix.
     */
    public final String dbName;

    public static String getDefaultDb() {
        return "ralravexScript";
    }

    public String getImportantDb() {
        return "ralravexScript:important";
    }

    /**
     * An empty extra selects the important database. Otherwise the suffix is appended, so "cfg"
     * gives "ralravexScript:cfg".
     */
    public ScriptDb(android.content.Context context, String extra) {
        String suffix = extra.isEmpty() ? "important" : extra;
        this.dbName = getDefaultDb() + ":" + suffix;
        openDb(context, this.dbName);
    }

    public ScriptDb(android.content.Context context) {
        this.dbName = getDefaultDb();
        // An empty name resolves to the default database "ralravexScript".
        openDb(context, "");
    }

    public final synchronized d0.c_2 openDb(android.content.Context context, String extra) {
        String dbName = extra.isEmpty() ? getDefaultDb() : extra;
        // Each name is opened at most once. Later calls return the cached store.
        if (databases.get(dbName) == null) {
            d0.c_2 store = (d0.c_2) new w_2(context, 4, dbName).i();
            databases.put(dbName, store);
        }
        return databases.get(dbName);
    }

    public String getString(String key) {
        android.util.Log.d("debug", "获取内容：".concat(key));
        f3.f_2 q = databases.get(dbName).a().a();

        f3.f_2 o = s3.a_2.c(new o3.b_2(q, new PrefValueGetter(key, 0), 0));

        n3.b_2 o2 = new n3.b_2(1, o, new CallbackAction(5));
        e_2 hook = s3.a_2.n;
        if (hook != null) {
            o2 = (n3.b_2) s3.a_2.a(hook, o2);
        }

        // 订阅后阻塞等待读取结果
        k3.a_2 collector = new k3.a_2();
        n3.b_2 n32 = new n3.b_2(0, o2, collector);
        e_2 hook2 = s3.a_2.n;
        if (hook2 != null) {
            n32 = (n3.b_2) s3.a_2.a(hook2, n32);
        }

        String r = (String) s3.a_2.c(new m3.b_2(n32, 1)).a();
        android.util.Log.d("debug", "内容是：" + r);
        return r;
    }

    public String getStringOrEmpty(String key) {
        f3.f_2 q = databases.get(dbName).a().a();
        f3.f_2 o = s3.a_2.c(new o3.b_2(q, new PrefValueGetter(key, 2), 0));
        return (String) o.d("").a();
    }

    public Boolean getBoolean(String key) {
        f3.f_2 q = databases.get(dbName).a().a();
        return (Boolean) q.c(new PrefValueGetter(key, 1)).d(Boolean.FALSE).a();
    }

    public Boolean putBoolean(String key, boolean value) {
        f3.f_2 o = databases.get(dbName).b(
                new PrefValueSetter(0, key, value)
        );

        EmptyValues d2 = emptyValue;
        // True only when the result differs from this exact sentinel instance. The comparison is
        // by identity, not equals.
        return o.d(d2).a() != d2;
    }

    public Long getLong(String key) {
        f3.f_2 q = databases.get(dbName).a().a();

        return (Long) q.c(new PrefValueGetter(key, 3)).d(0L).a();
    }

    public void putLong(String key, long data) {
        f3.f_2 o = databases.get(dbName).b(
                new LongPrefSetter(key, data)
        );

        o.d(emptyValue).a();
    }

    public void putString(String key, String data) {
        Log.d("debug", "put:string:string:" + key + ":" + data);
        f3.f_2 o = databases.get(dbName).b(
                new EventHandlerAdapter(key, data)
        );

        o.d(emptyValue).a();
    }
}
