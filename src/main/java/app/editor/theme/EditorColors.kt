/*
 * Holds a color scheme for code editors as an int-keyed map of color values and pushes changes to
 * the editors attached to it. The companion keeps a process-wide default instance. Construction
 * fills keys 1 to 66 through setColor. attachEditor registers an editor weakly and fires a
 * ColorSchemeEvent so it repaints. Each later setColor that changes a value dispatches the same
 * event to every live editor and drops references whose editor has been collected.
 */
package app.editor.theme

import android.util.SparseIntArray
import editor.event.ColorSchemeEvent
import io.github.rosemoe.sora.widget.CodeEditor
import java.lang.ref.WeakReference

class EditorColors {
    @JvmField
    val colorMap = SparseIntArray()

    /**
     * Weak references keep registration from holding a discarded editor in memory; stale entries
     * are pruned inside setColor.
     */
    @JvmField
    val editors = ArrayList<WeakReference<CodeEditor>>()

    companion object {
        // Replacing INSTANCE does not move editors attached to the old instance; they stay
        // registered with it.
        @JvmField
        var INSTANCE: EditorColors = EditorColors()

        @JvmStatic
        fun getDefault(): EditorColors {
            return INSTANCE
        }

        // 传入 null 时换成新的默认配色
        @JvmStatic
        fun setDefault(colors: EditorColors?) {
            INSTANCE = colors ?: EditorColors()
        }
    }

    init {
        // Initialize default colors
        for (type in 1..66) {
            // colorMap is still empty, so color starts at 0. Keys with no case (32 to 34 and 61)
            // and keys set to 0 stay absent from the map because setColor skips a value equal to
            // the current lookup, yet reads still yield 0.
            var color: Int = colorMap[type]
            when (type) {
                1, 3 -> color = -286331154
                2, 45 -> color = -11513776
                4, 17, 19, 20, 63 -> color = -1
                5, 64 -> color = -13421773
                6, 52 -> color = 759124405
                7 -> color = -581734914
                8 -> color = -11309570
                9 -> color = 268435456
                10, 42, 43, 50, 58 -> color = -16777216
                11 -> color = -2565928
                12 -> color = -14210774
                13, 18, 30, 57 -> color = 0
                14 -> color = -2236963
                15, 38 -> color = -6710887
                16, 39 -> color = -587202560
                21 -> color = -14575885
                22 -> color = -5723992
                23 -> color = -16750890
                24 -> color = -16744320
                25 -> color = -11243910
                26, 28, 59 -> color = -16537100
                27 -> color = -2080517
                29 -> color = -256
                31 -> color = -288568116
                35 -> color = -1426128896
                36 -> color = -1426067200
                37 -> color = 1711341329
                40 -> color = -12627531
                41, 49 -> color = 486539264
                44, 51 -> color = -1118482
                46 -> color = 1725816285
                47 -> color = -1428300323
                48 -> color = -3355444
                53, 60, 65 -> color = -65794
                54 -> color = -12434878
                55 -> color = -10395295
                56 -> color = -12409355
                62 -> color = -1728053248
                66 -> color = -7829368
                else -> {}
            }
            setColor(type, color)
        }
    }

    /**
     * A repeated attach returns early without another event; a new editor gets one
     * ColorSchemeEvent and a render-node refresh so it shows the current scheme at once.
     */
    fun attachEditor(editor: CodeEditor) {
        for (reference in this.editors) {
            if (reference.get() === editor) {
                return
            }
        }
        editors.add(WeakReference(editor))
        val event = ColorSchemeEvent(editor)
        editor.dispatchEvent(event)
        editor.renderContext.invalidateRenderNodes()
        editor.invalidate()
    }

    fun setColor(key: Int, color: Int) {
        // The comparison uses get, which yields 0 for a missing key, so setting 0 on an absent key
        // stores nothing and notifies no editor.
        if (colorMap[key] == color) {
            return
        }
        colorMap.put(key, color)
        val iter = this.editors.iterator()
        while (iter.hasNext()) {
            val reference: WeakReference<CodeEditor> = iter.next()
            val editor: CodeEditor? = reference.get()
            // Collected editors are removed through the iterator, because removing from the list
            // directly inside this loop would throw ConcurrentModificationException.
            if (editor == null) {
                iter.remove()
                continue
            }
            val event = ColorSchemeEvent(editor)
            editor.dispatchEvent(event)
            editor.renderContext.invalidateRenderNodes()
            editor.invalidate()
        }
    }
}
