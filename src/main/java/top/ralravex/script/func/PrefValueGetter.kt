package top.ralravex.script.func

import b0.g_2
import app.ssl.k
import i3.e_2

class PrefValueGetter(
    @JvmField val key: String,
    @JvmField val type: Int
) : e_2 {
    override fun apply(prefs: Any): Any? {
        val snapshot = prefs as g_2
        // Types 0 and 2 both read the k.n key and type 1 reads the k.c key. Any other type reads a
        // Long key named key.
        return when (type) {
            0 -> snapshot.get(k.n(key))
            1 -> snapshot.get(k.c(key))
            2 -> snapshot.get(k.n(key))
            else -> snapshot.get(b0.e_2<Long>(key))
        }
    }
}
