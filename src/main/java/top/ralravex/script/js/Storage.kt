/*
 * Gives scripts a key-value store over a DataStore of Preferences opened through ScriptDb, and
 * makes every read and write synchronous by blocking on the Rx result. A write runs a transform
 * through updateDataAsync and counts as failed when the result is the prefError sentinel, which
 * stands in for any error. On success it copies the value into the SharedPreferences from
 * PrefsHolder when canCreateStorage is set. A read takes the first snapshot from data() and maps
 * it, falling back to a fixed default on error. Rhino objects, maps and collections are turned
 * into JSON text on the way in, and getObj and getArray parse that text back, which needs a Rhino
 * Context.
 */
package top.ralravex.script.js

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import com.google.gson.Gson
import androidx.datastore.rxjava3.RxDataStore
import io.reactivex.rxjava3.core.Single
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import org.mozilla.javascript.Function
import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.NativeJSON
import org.mozilla.javascript.NativeJavaObject
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.Undefined
import top.ralravex.script.func.PrefValueSetter
import top.ralravex.script.func.ScriptDb
import app.util.PrefsHolder

class Storage {
    // Returned in place of the preferences when a DataStore update fails
    protected var prefError: Preferences = emptyPreferences()
    /**
     * Set by each constructor; create swaps it for the handle of the named database.
     */
    protected lateinit var dataStore: RxDataStore<Preferences>
    protected lateinit var context: Context
    /**
     * True for stores made by either constructor; create sets it false on the stores it returns,
     * which turns off both the SharedPreferences mirror and further create calls.
     */
    protected var canCreateStorage: Boolean = true
    /**
     * The Boolean constructor leaves this null, which makes getObj and getArray return fresh empty
     * objects without reading.
     */
    protected var ctx: org.mozilla.javascript.Context? = null

    constructor(context: Context, ctx: org.mozilla.javascript.Context?) {
        this.context = context
        this.ctx = ctx
        val scriptDb = ScriptDb(context)
        dataStore = scriptDb.openDb(context, "")
    }

    fun put(key: String?, value: String?): Boolean {
        // onErrorReturnItem swaps any failure for prefError, and the identity test (!==) tells
        // that sentinel apart from a real result, so the mirror is written only after DataStore
        // accepted the change.
        if (dataStore.updateDataAsync(StorageFunction(key, value, 0)).onErrorReturnItem(prefError).blockingGet() !== prefError) {
            if (canCreateStorage) {
                (PrefsHolder.holderOf(context).prefs as SharedPreferences).edit()
                    .putString(key, value).apply()
            }
            return true
        }
        return false
    }

    /**
     * Opens the database named by ScriptDb.getImportantDb and leaves ctx null.
     */
    constructor(context: Context, useImportantDb: Boolean) {
        this.context = context
        val scriptDb = ScriptDb(context)
        dataStore = scriptDb.openDb(context, scriptDb.getImportantDb())
    }

    fun put(key: String?, value: Any?): Boolean {
        // Branch order decides the stored form: Scriptable is tested before Map and Collection, so
        // a value that is both goes through putObj, while a Function skips that branch and falls
        // to the later ones.
        return when (value) {
            is CharSequence, is Char -> put(key, value.toString())
            is Scriptable if (value !is Function) -> putObj(key, value)
            is Map<*, *>, is Collection<*> -> putObjJson(key, jsonStringify(value))
            // null and JavaScript undefined are both stored as an empty string through the String
            // overload.
            null, is Undefined -> put(key, "")
            is Boolean -> put(key, if (value) "true" else "false")
            is Number -> {
                val d = value.toDouble()
                // Whole finite numbers drop the fraction, so 3.0 gives "3". 2.5 fails the
                // round-trip test and gives "2.5", NaN gives "NaN", and 1e20 saturates toLong at
                // Long.MAX_VALUE, compares unequal and gives "1.0E20".
                if (!java.lang.Double.isInfinite(d) && !java.lang.Double.isNaN(d) && d == value.toLong().toDouble()) {
                    put(key, value.toLong().toString())
                } else {
                    put(key, d.toString())
                }
            }
            else -> put(key, value.toString())
        }
    }

    private fun jsonStringify(o: Any?): String {
        val u = unwrapJs(o)
        // null or undefined become an empty object, so putObj(key, null) stores "{}".
        if (u == null || u === Undefined.instance) return "{}"
        if (u is CharSequence) {
            val s = u.toString().trim()
            // Text that starts with a brace or bracket is kept as JSON without checking; other
            // text is trimmed and quoted, so " abc " is stored as the JSON string "abc".
            return if (s.startsWith("{") || s.startsWith("[")) s else GSON.toJson(s)
        }
        if (u is Scriptable && u !is Function) {
            // Prefers the stored context, then the one bound to this thread; only when neither
            // exists is a new one entered, and exit in finally keeps enter and exit paired even if
            // stringify throws.
            var cx = this.ctx
            if (cx == null) cx = org.mozilla.javascript.Context.getCurrentContext()
            if (cx == null) {
                cx = org.mozilla.javascript.Context.enter()
                try {
                    val s = NativeJSON.stringify(cx, u.parentScope, u, null, null)
                    return s.toString()
                } finally {
                    org.mozilla.javascript.Context.exit()
                }
            }
            return NativeJSON.stringify(cx, u.parentScope, u, null, null).toString()
        }
        if (u is Map<*, *> || u is Collection<*>) {
            return GSON.toJson(u)
        }
        return GSON.toJson(u)
    }

    private fun parseJsonValue(key: String?, defaultJson: String): Any? {
        var cx = this.ctx
        // Without a Rhino context nothing is read: getArray gets an empty array and getObj gets an
        // empty object.
        if (cx == null) return if ("[]" == defaultJson) NativeArray(0) else NativeObject()
        var s = dataStore.data().firstOrError()
            .map(StorageDispatch(key, 2))
            .onErrorReturnItem("").blockingGet() as String?
        if (s == null || s.trim().isEmpty()) s = defaultJson
        Log.d("debug", "获取 JSON：$key -> $s")
        // Parses into a new standard-objects scope, with DispatchCallable(1) passed as the
        // reviver.
        return NativeJSON.parse(cx, cx!!.initStandardObjects(), s, DispatchCallable(1))
    }

    private fun putObjJson(key: String?, json: String): Boolean {
        // Uses the same sentinel check as put, but writes through StorageFunction with the final
        // argument 1 instead of 0.
        if (dataStore.updateDataAsync(StorageFunction(key, json, 1)).onErrorReturnItem(prefError).blockingGet() !== prefError) {
            if (canCreateStorage) {
                (PrefsHolder.holderOf(context).prefs as SharedPreferences).edit()
                    .putString(key, json).apply()
            }
            return true
        }
        return false
    }

    fun clear(): Boolean {
        try {
            // There is no onErrorReturnItem here, so a failed update throws from blockingGet and
            // the catch returns false before the mirror is touched.
            dataStore.updateDataAsync(StorageLookup()).blockingGet()
            // This clears every entry of that SharedPreferences, not only the keys written through
            // this store.
            if (canCreateStorage) (PrefsHolder.holderOf(context).prefs as SharedPreferences).edit().clear().apply()
            return true
        } catch (err: Exception) {
            Log.e("error", "clear storage错误")
            return false
        }
    }

    fun contains(key: String?): Boolean {
        return try {
            // Mapping errors become false; the catch covers failures outside the Rx chain, such as
            // the Boolean cast.
            val result = dataStore.data().firstOrError()
                .map(StorageDispatch(key, 0))
                .onErrorReturnItem(false).blockingGet() as Boolean
            result
        } catch (err: Exception) {
            Log.d("debug", "检查contains时出错：" + err.message)
            false
        }
    }

    @Throws(Exception::class)
    fun create(key: String?): Storage {
        if (!canCreateStorage) throw Exception("当前对象不支持使用此方法")
        // Asking for the default database returns this same store, which keeps its mirror and its
        // create rights.
        if (key == ScriptDb.getDefaultDb()) return this
        val scriptDb = ScriptDb(context)
        // The handle opened by this constructor call is replaced at once by the one for key.
        val storage2 = Storage(context, ctx)
        storage2.dataStore = scriptDb.openDb(context, key)
        storage2.canCreateStorage = false
        return storage2
    }

    fun exist(key: String): Boolean {
        // False when the read falls back to prefError. Only the stringPreferencesKey form is checked, which is
        // the form used for string and JSON writes, so names stored as Int, Boolean or Double
        // report false here.
        val snap = dataStore.data().firstOrError().onErrorReturnItem(prefError).blockingGet() as Preferences?
        return snap != null && snap !== prefError && snap.contains(stringPreferencesKey(key))
    }

    fun get(key: String?): String? {
        Log.d("debug", "获取内容：$key")
        // A read error gives an empty string; RxJava also signals a null mapper result as an
        // error, so that case ends the same way.
        val s = dataStore.data().firstOrError()
            .map(StorageDispatch(key, 3))
            .onErrorReturnItem("").blockingGet() as String?
        Log.d("debug", "内容是：$s")
        return s
    }

    fun getArray(key: String?): Any? {
        return parseJsonValue(key, "[]")
    }

    fun getBoolean(key: String?): Boolean {
        Log.d("debug", "获取布尔值：$key")
        return dataStore.data().firstOrError()
            .map(StorageDispatch(key, 6))
            .onErrorReturnItem(false).blockingGet() as Boolean
    }

    fun getDouble(key: String?): Double {
        return dataStore.data().firstOrError()
            .map(StorageDispatch(key, 7))
            .onErrorReturnItem(0.0).blockingGet() as Double
    }

    fun getInteger(key: String?): Int {
        // As with the other typed getters, a read error gives the type's zero value, here 0.
        return dataStore.data().firstOrError()
            .map(StorageDispatch(key, 1))
            .onErrorReturnItem(0).blockingGet() as Int
    }

    fun getObj(key: String?): Any? {
        return parseJsonValue(key, "{}")
    }

    fun getString(key: String?): String? {
        return dataStore.data().firstOrError()
            .map(StorageDispatch(key, 4))
            .onErrorReturnItem("").blockingGet() as String?
    }

    fun putArray(key: String?, value: Scriptable?): Boolean {
        // Arrays take the same path as objects, because NativeJSON stringifies both.
        return putObj(key, value)
    }

    fun putBoolean(key: String?, value: Boolean): Boolean {
        // Booleans go through PrefValueSetter with the first argument 1 and are mirrored with
        // putBoolean.
        if (dataStore.updateDataAsync(PrefValueSetter(1, key, value)).onErrorReturnItem(prefError).blockingGet() !== prefError) {
            if (canCreateStorage) {
                (PrefsHolder.holderOf(context).prefs as SharedPreferences).edit()
                    .putBoolean(key, value).apply()
            }
            return true
        }
        return false
    }

    fun putDouble(key: String, value: Double): Boolean {
        val prefResult = dataStore
            .updateDataAsync {
                val p = (it as Preferences).toMutablePreferences()
                p[doublePreferencesKey(key)] = value
                Single.just(p)
            }
            .onErrorReturnItem(prefError)
        val ok = prefResult.blockingGet() !== prefError
        // This mirror is written only after the result is checked and is kept as a Float.
        if (ok && canCreateStorage) {
            (PrefsHolder.holderOf(context).prefs as SharedPreferences).edit().putFloat(key, value.toFloat()).apply()
        }
        return ok
    }

    fun putInteger(key: String?, value: Int?): Boolean {
        // Integers are written through EventContextAction and mirrored with putInt.
        if (dataStore.updateDataAsync(EventContextAction(key, value)).onErrorReturnItem(prefError).blockingGet() !== prefError) {
            if (canCreateStorage) {
                (PrefsHolder.holderOf(context).prefs as SharedPreferences).edit()
                    .putInt(key, value!!).apply()
            }
            return true
        }
        return false
    }

    fun putObj(key: String?, value: Scriptable?): Boolean {
        return putObjJson(key, jsonStringify(value))
    }

    fun remove(key: String?): Boolean {
        try {
            // StorageDispatch(key, 5) is cast to the update-transform type; a failure throws from
            // blockingGet, so the mirror removal runs only after DataStore succeeded.
            val snap = dataStore.updateDataAsync(StorageDispatch(key, 5) as io.reactivex.rxjava3.functions.Function<Preferences, Single<Preferences>>).blockingGet()

            if (canCreateStorage) {
                (PrefsHolder.holderOf(context).prefs as SharedPreferences).edit().remove(key).apply()
            }
            return true
        } catch (err: Exception) {
            Log.e("error", "删除storage错误：" + key)
            return false
        }
    }

    companion object {
        /**
         * A single Gson instance shared by every Storage for values that are not Rhino objects.
         */
        private val GSON: Gson = Gson()

        private fun unwrapJs(o: Any?): Any? {
            // Java objects wrapped for scripts are unwrapped, so the text and Gson branches see
            // the real Java value.
            return if (o is NativeJavaObject) o.unwrap() else o
        }

        // JSON.parse reviver: returns the value argument unchanged
        @JvmStatic
        fun extractSecondArg(
            cx: org.mozilla.javascript.Context?,
            scope: Scriptable?,
            thisObj: Scriptable?,
            args: Array<Any?>
        ): Any? {
            return if (args.size > 1) args[1] else null
        }

        @JvmStatic
        fun clearStore(snap: Preferences): Single<Preferences> {
            // Works on a mutable copy, which becomes the new data once emptied.
            val p = snap.toMutablePreferences()
            p.clear()
            return Single.just(p)
        }

        @JvmStatic
        fun getIntegerFrom(key: String, snap: Preferences): Int? {
            // Returns null when the name has no Int entry.
            return snap.get(intPreferencesKey(key))
        }

        @JvmStatic
        fun containsFrom(key: String, snap: Preferences): Boolean {
            // True when the name is present under any of the four typed keys, whereas exist checks
            // only the string key.
            return (snap.contains(stringPreferencesKey(key))
                    || snap.contains(intPreferencesKey(key))
                    || snap.contains(booleanPreferencesKey(key))
                    || snap.contains(doublePreferencesKey(key)))
        }

        @JvmStatic
        fun getStringFrom(key: String, snap: Preferences): String? {
            return snap.get<String>(stringPreferencesKey(key))
        }

        @JvmStatic
        fun getBooleanFrom(key: String, snap: Preferences): Boolean? {
            return snap.get<Boolean>(booleanPreferencesKey(key))
        }

        @JvmStatic
        fun getDoubleFrom(key: String, snap: Preferences): Double? {
            return snap.get(doublePreferencesKey(key))
        }

        @JvmStatic
        fun getStringValueFrom(key: String, snap: Preferences): String? {
            return snap.get<String>(stringPreferencesKey(key))
        }

        @JvmStatic
        fun getJsonFrom(key: String, snap: Preferences): String? {
            return snap.get<String>(stringPreferencesKey(key))
        }

        @JvmStatic
        fun putStringFrom(key: String, value: String?, snap: Preferences): Single<Preferences> {
            val p = snap.toMutablePreferences()
            // A null value deletes the string entry instead of storing null.
            if (value == null) p.remove(stringPreferencesKey(key)) else p[stringPreferencesKey(key)] = value
            return Single.just(p)
        }

        @JvmStatic
        fun putJsonFrom(key: String, json: String?, snap: Preferences): Single<Preferences> {
            val p = snap.toMutablePreferences()
            if (json == null) p.remove(stringPreferencesKey(key)) else p[stringPreferencesKey(key)] = json
            return Single.just(p)
        }

        @JvmStatic
        fun putBooleanFrom(key: String, value: Boolean, snap: Preferences): Single<Preferences> {
            val p = snap.toMutablePreferences()
            p[booleanPreferencesKey(key)] = value
            return Single.just(p)
        }

        @JvmStatic
        fun putIntegerFrom(key: String, value: Int?, snap: Preferences): Single<Preferences> {
            val p = snap.toMutablePreferences()
            // A null value deletes the Int entry instead of storing null.
            if (value == null) p.remove(intPreferencesKey(key)) else p[intPreferencesKey(key)] = value
            return Single.just(p)
        }

        @JvmStatic
        fun removeFrom(key: String, snap: Preferences): Single<Preferences> {
            val p = snap.toMutablePreferences()
            // Every key form of the name is removed, whatever type it was written with.
            p.remove(stringPreferencesKey(key))
            p.remove(intPreferencesKey(key))
            p.remove(booleanPreferencesKey(key))
            p.remove(doublePreferencesKey(key))
            return Single.just(p)
        }
    }
}
