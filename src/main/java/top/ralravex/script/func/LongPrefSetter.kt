/*
 * Used as an RxJava function: it takes a Preferences snapshot and emits a mutable copy with one
 * Long entry written under name. The snapshot passed in is left unmodified.
 */
package top.ralravex.script.func

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.longPreferencesKey
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Function

class LongPrefSetter(
    @JvmField val name: String,
    @JvmField val value: Long
) : Function<Preferences, Single<Preferences>> {

    /**
     * value is stored under a Long key named name.
     */
    override fun apply(prefs: Preferences): Single<Preferences> = Single.just<Preferences>(prefs.toMutablePreferences().also { pref ->
        pref.set(longPreferencesKey(name), value)
    })
}
