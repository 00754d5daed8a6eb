package top.ralravex.script.func

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Function
import top.ralravex.script.js.Storage

class PrefValueSetter(
    @JvmField val mode: Int,
    @JvmField val key: String?,
    @JvmField val value: Boolean
) : Function<Preferences, Single<Preferences>> {

    /**
     * Mode 0 sets value under a Boolean key on toMutablePreferences() of prefs. Every other mode goes
     * through Storage.putBooleanFrom.
     */
    override fun apply(prefs: Preferences): Single<Preferences> = when (mode) {
        0 -> Single.just<Preferences>(prefs.toMutablePreferences().also { pref ->
            pref.set(booleanPreferencesKey(key!!), value)
        })
        else -> Storage.putBooleanFrom(key!!, value, prefs)
    }
}
