/*
 * Reads and writes key-value pairs in Preferences DataStores for script code. Each instance is
 * bound to one database name, and the store for that name is opened through openDb before any read
 * or write. Each store is kept in a static map shared by all instances. Every getter and setter
 * blocks the calling thread until the store answers. Failures are turned into fallback values
 * instead of exceptions.
 */
package top.ralravex.script.func;

import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.rxjava3.RxPreferenceDataStoreBuilder;
import androidx.datastore.rxjava3.RxDataStore;

import android.util.Log;

import io.reactivex.rxjava3.core.Single;

import ui.listener.EventHandlerAdapter;

import java.util.HashMap;

/**
 * 脚本层 KV 存储。
 *
 * 主库 "ralravexScript"；重要库 "ralravexScript:important"。
 */
public final class ScriptDb {

    /**
     * Sentinel returned in place of a failed write result; putBoolean detects failure by reference
     * comparison with it.
     */
    public final EmptyValues emptyValue = new EmptyValues();

    /**
     * Process-wide cache keyed by database name. Each name therefore gets a single DataStore no
     * matter how many ScriptDb objects exist, which DataStore requires for a given file.
     */
    public static final HashMap<String, RxDataStore<Preferences>> databases = new HashMap<>();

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

    /**
     * Both constructors open the name that later lookups use, so databases.get(dbName) finds a
     * store. An empty extra maps to "ralravexScript", which is exactly the dbName of the
     * one-argument constructor. The check and the insert happen under the map's lock, so
     * concurrent callers build at most one store per name.
     */
    public final synchronized RxDataStore<Preferences> openDb(android.content.Context context, String extra) {
        String dbName = extra.isEmpty() ? getDefaultDb() : extra;
        synchronized (databases) {
            if (databases.get(dbName) == null) {
                RxDataStore<Preferences> store = new RxPreferenceDataStoreBuilder(context, dbName).build();
                databases.put(dbName, store);
            }
            return databases.get(dbName);
        }
    }

    public String getString(String key) {
        android.util.Log.d("debug", "获取内容：".concat(key));
        // Takes only the first snapshot of the data flow, so the read reflects the current
        // contents and then completes.
        Single<Preferences> q = databases.get(dbName).data().firstOrError();

        Single<Object> o = q.map(new PrefValueGetter(key, 0));

        // 订阅后阻塞等待读取结果; a missing key fails the map and reads as null
        String r = (String) o.onErrorComplete().blockingGet();
        android.util.Log.d("debug", "内容是：" + r);
        return r;
    }

    /**
     * Any failure of the lookup yields "" instead of null.
     */
    public String getStringOrEmpty(String key) {
        Single<Preferences> q = databases.get(dbName).data().firstOrError();
        Single<Object> o = q.map(new PrefValueGetter(key, 2));
        return (String) o.onErrorReturnItem("").blockingGet();
    }

    /**
     * Any read failure, including a failed lookup in the getter, reads as false.
     */
    public Boolean getBoolean(String key) {
        Single<Preferences> q = databases.get(dbName).data().firstOrError();
        return (Boolean) q.map(new PrefValueGetter(key, 1)).onErrorReturnItem(Boolean.FALSE).blockingGet();
    }

    /**
     * Returns true when the update produced new preferences. If the write fails, onErrorReturnItem
     * substitutes emptyValue, and the identity check turns that into false.
     */
    public Boolean putBoolean(String key, boolean value) {
        Single<Preferences> o = databases.get(dbName).updateDataAsync(
                new PrefValueSetter(0, key, value)
        );

        EmptyValues d2 = emptyValue;
        return o.onErrorReturnItem(d2).blockingGet() != d2;
    }

    /**
     * Any read failure reads as 0.
     */
    public Long getLong(String key) {
        Single<Preferences> q = databases.get(dbName).data().firstOrError();

        return (Long) q.map(new PrefValueGetter(key, 3)).onErrorReturnItem(0L).blockingGet();
    }

    /**
     * Blocks until the write finishes; a failed write is swallowed and leaves no trace for the
     * caller.
     */
    public void putLong(String key, long data) {
        Single<Preferences> o = databases.get(dbName).updateDataAsync(
                new LongPrefSetter(key, data)
        );

        o.onErrorReturnItem(emptyValue).blockingGet();
    }

    /**
     * The EventHandlerAdapter instance is passed as the update function for the store. As with
     * putLong, errors are absorbed and the call returns only after the update completes.
     */
    public void putString(String key, String data) {
        Log.d("debug", "put:string:string:" + key + ":" + data);
        Single<Preferences> o = databases.get(dbName).updateDataAsync(
                new EventHandlerAdapter(key, data)
        );

        o.onErrorReturnItem(emptyValue).blockingGet();
    }
}
