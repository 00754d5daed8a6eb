package top.ralravex.script.func

import b0.g_2
import f3.f_2
import i3.e_2

class LongPrefSetter(
    @JvmField val name: String,
    @JvmField val value: Long
) : e_2 {

    /**
     * prefs must be a g_2, or the cast throws. value is stored under a Long key named name.
     */
    override fun apply(prefs: Any): Any? = f_2.b((prefs as g_2).toMutablePreferences().also { pref ->
        pref.b(b0.e_2<Long>(name), value)
    })
}
