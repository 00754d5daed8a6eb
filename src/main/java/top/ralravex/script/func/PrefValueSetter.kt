package top.ralravex.script.func

import b0.g_2
import f3.f_2
import app.ssl.k
import i3.e_2
import top.ralravex.script.js.Storage

class PrefValueSetter(
    @JvmField val mode: Int,
    @JvmField val key: String,
    @JvmField val value: Boolean
) : e_2 {

    /**
     * Mode 0 sets value under k.c(key) on toMutablePreferences() of prefs. Every other mode goes
     * through Storage.putBooleanFrom.
     */
    override fun apply(prefs: Any): Any? = when (mode) {
        0 -> f_2.b((prefs as g_2).toMutablePreferences().also { pref ->
            pref.b(k.c(key), value)
        })
        else -> Storage.putBooleanFrom(key, value, prefs as g_2)
    }
}
