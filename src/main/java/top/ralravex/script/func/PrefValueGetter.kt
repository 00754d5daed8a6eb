package top.ralravex.script.func

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import io.reactivex.rxjava3.functions.Function

class PrefValueGetter(
    @JvmField val key: String,
    @JvmField val type: Int
) : Function<Preferences, Any> {
    override fun apply(prefs: Preferences): Any {
        val snapshot = prefs
        // Types 0 and 2 both read a String key and type 1 reads a Boolean key. Any other type reads a
        // Long key named key. A missing value throws, which the Rx chain turns into its error.
        return when (type) {
            0 -> snapshot.get(stringPreferencesKey(key))
            1 -> snapshot.get(booleanPreferencesKey(key))
            2 -> snapshot.get(stringPreferencesKey(key))
            else -> snapshot.get(longPreferencesKey(key))
        }!!
    }
}
