package ui.listener

import android.util.Log
import android.view.MenuItem
import android.view.MotionEvent
import android.widget.CompoundButton
import androidx.lifecycle.Lifecycle
import app.callbacks.DismissListener
import editor.event.EditorEvent
import editor.event.TouchEvent
import editor.event.TouchListener
import editor.event.UpdateListener
import editor.event.UpdateType
import editor.text.LineIndexer
import editor.widget.CompletionPopupWindow
import editor.widget.CompletionSession
import functions.Transform
import keys.PreferenceKeys
import navigation.NavigationItemListener
import org.mozilla.javascript.Context
import org.mozilla.javascript.ContextAction
import org.mozilla.javascript.Script
import org.mozilla.javascript.optimizer.OptRuntime
import prefs.PreferencesSnapshot
import reactive.SingleValue
import script.ScriptFunction
import app.report.TaskRunnable
import top.ralravex.script.MainActivity
import top.ralravex.script.R
import top.ralravex.script.ScriptActivity
import top.ralravex.script.project.Project
import top.ralravex.script.project.json.RalravexScriptJsonBottomMenu
import top.ralravex.script.v2.PageFragment
import kotlin.math.abs

/**
 * Each callback casts target and argument to its own types, so an instance works only for the
 * callback it was built for; other types throw ClassCastException.
 */
class EventHandlerAdapter(@JvmField val target: Any?, @JvmField val argument: Any?) : ScriptFunction,
    TouchListener, Transform, NavigationItemListener, DismissListener, ContextAction, UpdateListener {
    override fun onComplete() {
        (target as PageTask).complete()
        (argument as androidx.fragment.app.j_2).run()
    }

    override fun onTouch(event: EditorEvent?) {
        event as TouchEvent
        val pop: CompletionPopupWindow = target as CompletionPopupWindow
        // Hover events are ignored unless hover is active in the editor.
        if (pop.editor.isHoverActive()) {
            val task = argument as TaskRunnable
            when (event.causingEvent.action) {
                MotionEvent.ACTION_HOVER_MOVE -> {
                    // While the pointer is over the popup, moves neither update the position nor
                    // post the task.
                    if (!pop.pointerOverPopup) {
                        if (pop.editor.isInsideText(event.x, event.y)) {
                            // Moves of 20 or less on both axes from the last recorded pointer are
                            // ignored.
                            if (abs(event.x - pop.lastPointer.first) > 20 || abs(event.y - pop.lastPointer.second) > 20) {
                                CompletionPopupWindow.recordPointer(pop, event)
                                // line in the high 32 bits, column in the low 32 bits
                                val l = pop.editor.getPackedPosition(event.x, event.y)
                                pop.hoverPosition = (pop.editor.text.indexer as LineIndexer).getCharPosition((l shr 32).toInt(), l.toInt())
                                CompletionPopupWindow.postRunnable(pop, task)
                            }
                        } else {
                            // Leaving the text area clears the position and still posts the task.
                            pop.hoverPosition = null
                            CompletionPopupWindow.postRunnable(pop, task)
                        }
                    }
                }

                MotionEvent.ACTION_HOVER_ENTER -> {
                    // Entering drops any task still queued from before.
                    pop.editor.removeCallbacks(task)
                    pop.resetState()
                    CompletionPopupWindow.recordPointer(pop, event)
                }

                MotionEvent.ACTION_HOVER_EXIT -> {
                    pop.hoverPosition = null
                    if (!pop.pointerOverPopup) {
                        CompletionPopupWindow.postRunnable(pop, task)
                        CompletionPopupWindow.recordPointer(pop, event)
                    }
                }
            }
        }
    }

    override fun apply(input: Any?): Any {
        val value = (input as PreferencesSnapshot).toMutablePreferences()
        val key = PreferenceKeys.stringKey(target as String)
        value.put(key, argument as String)
        return SingleValue.of(value)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onNavigationItemSelected(menu: MenuItem): Boolean {
        val SCRIPT = ScriptActivity.DEFAULT_TAB
        val activity: ScriptActivity = target as ScriptActivity
        val id = menu.itemId
        // Item ids are used as indexes into the bottom-menu list; ids outside it change nothing,
        // and the event still counts as handled.
        if (id >= 0 && id < (argument as List<RalravexScriptJsonBottomMenu?>).size) {
            val bottomMenuList = argument
            Log.d("debug", "select" + id + ":" + bottomMenuList[id]!!.type + ":" + activity.fragmentId)
            // Selecting the tab already shown does nothing.
            if (activity.fragmentId != id &&
                activity.fragmentManager != null && id >= 0 && id < bottomMenuList.size) {
                val fom = activity.fragmentManager!!
                // 寻找tag=ScriptActivity.tabTag(activity.fragmentId)的fragment
                var currentFragment = fom.findFragmentByTag(ScriptActivity.tabTag(activity.fragmentId))
                if (currentFragment == null) {
                    // Without a tagged fragment, whatever sits in the main frame counts as the
                    // current one.
                    currentFragment = fom.findFragmentById(R.id.main_frameLayout)
                }
                // 寻找tag=ScriptActivity.tabTag(id)的fragment
                var nextFragment = fom.findFragmentByTag(ScriptActivity.tabTag(id))
                val fragmentTransaction = androidx.fragment.app.a_2(fom)
                fragmentTransaction.q = true
                // The current fragment is handled with STARTED only when it differs from the next
                // one.
                if (currentFragment != null && currentFragment !== nextFragment) {
                    fragmentTransaction.h(currentFragment)
                    fragmentTransaction.i(currentFragment, Lifecycle.State.STARTED)
                }
                if (nextFragment != null) {
                    fragmentTransaction.j(nextFragment)
                } else {
                    // 没找到则新建PageFragment
                    nextFragment = run {
                        val simpleJson = Project.info(activity)
                        val bottomMenu = bottomMenuList[id]
                        var url: String = if (bottomMenu == null) "" else bottomMenu.page
                        // An entry without a page falls back to the project's home page.
                        if (url.isEmpty() && null != simpleJson) {
                            url = simpleJson.resolveHomePage()
                        }
                        PageFragment.newInstance(url)
                    }
                    if (nextFragment == null) return true
                    fragmentTransaction.f(
                        R.id.main_frameLayout,
                        nextFragment,
                        ScriptActivity.tabTag(id),
                        1
                    )
                }
                fragmentTransaction.i(nextFragment, Lifecycle.State.RESUMED)
                // The selected index is stored before the transaction is committed.
                activity.fragmentId = id
                activity.commitTransaction(fragmentTransaction)
            }
        }
        return true
    }

    override fun onDismiss() {
        (target as CompoundButton).isChecked = true
        (argument as MainActivity).pendingAction = null
    }

    @Suppress("UNCHECKED_CAST")
    override fun run(context: Context): Any? {
        return OptRuntime.b(target as Array<String>, argument as Script, context)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onUpdate(event: EditorEvent?, type: UpdateType?) {
        val s = target as CompletionSession
        val predicate = argument as ((EditorEvent?) -> Boolean)?
        if (predicate == null || predicate(event)) {
            s.close()
        }
    }
}
