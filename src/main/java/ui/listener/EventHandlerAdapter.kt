/*
 * Adapts two untyped values, target and argument, to several callback roles. These are: page-task
 * completion, hover tracking for the editor's diagnostic tooltip, a preferences update step,
 * bottom-navigation tab switching, a dismiss handler, a Rhino script runner and an auto-completion
 * hider. Each override casts target and argument to the types its own callback needs. An instance
 * therefore works only in the role it was built for, and any other callback on it fails with a
 * ClassCastException. Only the hover handling keeps state between calls.
 */
package ui.listener

import android.util.Log
import android.view.MenuItem
import android.view.MotionEvent
import android.widget.CompoundButton
import androidx.lifecycle.Lifecycle
import app.callbacks.DismissListener
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.fragment.app.FragmentTransaction
import com.google.android.material.navigation.NavigationBarView
import io.github.rosemoe.sora.event.Event
import io.github.rosemoe.sora.event.EventManager
import io.github.rosemoe.sora.event.EventReceiver
import io.github.rosemoe.sora.event.HoverEvent
import io.github.rosemoe.sora.event.Unsubscribe
import io.github.rosemoe.sora.text.CharPosition
import io.github.rosemoe.sora.text.Indexer
import io.github.rosemoe.sora.widget.component.EditorAutoCompletion
import io.github.rosemoe.sora.widget.component.EditorDiagnosticTooltipWindow
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Function
import org.mozilla.javascript.Context
import org.mozilla.javascript.ContextAction
import org.mozilla.javascript.Script
import org.mozilla.javascript.ScriptRuntime
import org.mozilla.javascript.ScriptableObject
import script.ScriptFunction
import app.report.TaskRunnable
import top.ralravex.script.MainActivity
import top.ralravex.script.R
import top.ralravex.script.ScriptActivity
import top.ralravex.script.project.Project
import top.ralravex.script.project.json.RalravexScriptJsonBottomMenu
import top.ralravex.script.v2.PageFragment
import kotlin.math.abs

class EventHandlerAdapter(@JvmField val target: Any?, @JvmField val argument: Any?) : ScriptFunction,
    EventManager.NoUnsubscribeReceiver<HoverEvent>, Function<Preferences, Single<Preferences>>, NavigationBarView.OnItemSelectedListener, DismissListener, ContextAction<Any?>, EventReceiver<Event> {
    /**
     * Completes the page task before running the follow-up Runnable.
     */
    override fun onComplete() {
        (target as PageTask).complete()
        (argument as Runnable).run()
    }

    /** Last pointer position that the hover handling recorded. */
    private var lastPointer = Pair(0f, 0f)

    /** Text position under the pointer, read by the posted hover task; null when off the text. */
    @JvmField
    var hoverPosition: CharPosition? = null

    private fun recordPointer(event: HoverEvent) {
        lastPointer = Pair(event.x, event.y)
    }

    /** True while the pointer rests on the tooltip window itself. */
    private fun pointerOverPopup(pop: EditorDiagnosticTooltipWindow): Boolean {
        return pop.isShowing && pop.popup.contentView?.isHovered == true
    }

    /**
     * Debounces hover: each relevant move cancels the pending task and posts it again with a delay
     * of 1000. The task therefore runs only once the pointer settles, and it reads hoverPosition
     * at that time. Nothing happens outside mouse mode.
     */
    override fun onEvent(event: HoverEvent?) {
        event as HoverEvent
        val pop: EditorDiagnosticTooltipWindow = target as EditorDiagnosticTooltipWindow
        if (pop.editor.isInMouseMode) {
            val task = argument as TaskRunnable
            when (event.causingEvent.action) {
                MotionEvent.ACTION_HOVER_MOVE -> {
                    if (!pointerOverPopup(pop)) {
                        if (pop.editor.isScreenPointOnText(event.x, event.y)) {
                            // Small moves are ignored. With the last point at (100, 100), a move
                            // to (115, 110) keeps the old position, while (125, 100) passes the 20
                            // threshold and reschedules.
                            if (abs(event.x - lastPointer.first) > 20 || abs(event.y - lastPointer.second) > 20) {
                                recordPointer(event)
                                // line in the high 32 bits, column in the low 32 bits
                                val l = pop.editor.getPointPositionOnScreen(event.x, event.y)
                                hoverPosition = (pop.editor.text.indexer as Indexer).getCharPosition((l shr 32).toInt(), l.toInt())
                                pop.editor.removeCallbacks(task); pop.editor.postDelayedInLifecycle(task, 1000)
                            }
                        } else {
                            // Leaving the text still reschedules, so the task later runs with a
                            // null position.
                            hoverPosition = null
                            pop.editor.removeCallbacks(task); pop.editor.postDelayedInLifecycle(task, 1000)
                        }
                    }
                }

                MotionEvent.ACTION_HOVER_ENTER -> {
                    // Entering cancels any pending run and starts tracking from the entry point.
                    pop.editor.removeCallbacks(task)
                    hoverPosition = null
                    lastPointer = Pair(0f, 0f)
                    recordPointer(event)
                }

                MotionEvent.ACTION_HOVER_EXIT -> {
                    hoverPosition = null
                    // While the pointer is on the tooltip, exit posts no task and keeps the last
                    // point.
                    if (!pointerOverPopup(pop)) {
                        pop.editor.removeCallbacks(task); pop.editor.postDelayedInLifecycle(task, 1000)
                        recordPointer(event)
                    }
                }
            }
        }
    }

    /**
     * Copies the preferences, sets the string key named by target to argument, and returns the
     * copy in a Single. The input is left unchanged.
     */
    override fun apply(input: Preferences): Single<Preferences> {
        val value = input.toMutablePreferences()
        val key = stringPreferencesKey(target as String)
        value.set(key, argument as String)
        return Single.just(value)
    }

    /**
     * The menu item id is the index of its entry in the argument list. Ids outside the list, the
     * tab already shown, or a missing fragment manager change nothing. Always returns true.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onNavigationItemSelected(menu: MenuItem): Boolean {
        val SCRIPT = ScriptActivity.DEFAULT_TAB
        val activity: ScriptActivity = target as ScriptActivity
        val id = menu.itemId
        if (id >= 0 && id < (argument as List<RalravexScriptJsonBottomMenu?>).size) {
            val bottomMenuList = argument
            Log.d("debug", "select" + id + ":" + bottomMenuList[id]!!.type + ":" + activity.fragmentId)
            if (activity.fragmentId != id &&
                activity.fragmentManager != null && id >= 0 && id < bottomMenuList.size) {
                val fom = activity.fragmentManager!!
                // 寻找tag=ScriptActivity.tabTag(activity.fragmentId)的fragment
                var currentFragment = fom.findFragmentByTag(ScriptActivity.tabTag(activity.fragmentId))
                // Falls back to whatever fragment is in the container when no fragment carries the
                // current tab's tag.
                if (currentFragment == null) {
                    currentFragment = fom.findFragmentById(R.id.fragment_container)
                }
                // 寻找tag=ScriptActivity.tabTag(id)的fragment
                var nextFragment = fom.findFragmentByTag(ScriptActivity.tabTag(id))
                val fragmentTransaction: FragmentTransaction = fom.beginTransaction()
                fragmentTransaction.setReorderingAllowed(true)
                // The same fragment is never both hidden and shown. The hidden tab is capped at
                // STARTED so only the shown tab is resumed.
                if (currentFragment != null && currentFragment !== nextFragment) {
                    fragmentTransaction.hide(currentFragment)
                    fragmentTransaction.setMaxLifecycle(currentFragment, Lifecycle.State.STARTED)
                }
                if (nextFragment != null) {
                    fragmentTransaction.show(nextFragment)
                } else {
                    // 没找到则新建PageFragment
                    nextFragment = run {
                        val simpleJson = Project.info(activity)
                        val bottomMenu = bottomMenuList[id]
                        // A null entry or an empty page falls back to the project's home page,
                        // when project info is available.
                        var url: String = if (bottomMenu == null) "" else bottomMenu.page
                        if (url.isEmpty() && null != simpleJson) {
                            url = simpleJson.resolveHomePage()
                        }
                        PageFragment.newInstance(url)
                    }
                    if (nextFragment == null) return true
                    fragmentTransaction.add(
                        R.id.fragment_container,
                        nextFragment,
                        ScriptActivity.tabTag(id)
                    )
                }
                fragmentTransaction.setMaxLifecycle(nextFragment, Lifecycle.State.RESUMED)
                // Updated before the commit, so the next selection compares against the new tab.
                activity.fragmentId = id
                activity.commitTransaction(fragmentTransaction)
            }
        }
        return true
    }

    /**
     * Checks the button again and clears the activity's pending action.
     */
    override fun onDismiss() {
        (target as CompoundButton).isChecked = true
        (argument as MainActivity).pendingAction = null
    }

    @Suppress("UNCHECKED_CAST")
    override fun run(context: Context): Any? {
        // Runs the script with the given arguments as its "arguments" array, as OptRuntime.main does.
        val global = ScriptRuntime.getGlobal(context)
        // The string arguments are copied into a JavaScript array and defined as non-enumerable,
        // so they do not appear when the global object's properties are enumerated.
        global.defineProperty("arguments", context.newArray(global, arrayOf<Any?>(*(target as Array<String>))), ScriptableObject.DONTENUM)
        (argument as Script).exec(context, global)
        return null
    }

    /**
     * Hides the completion window for every event when no predicate is given, otherwise only for
     * events the predicate accepts.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onReceive(event: Event, type: Unsubscribe) {
        val s = target as EditorAutoCompletion
        val predicate = argument as ((Event?) -> Boolean)?
        if (predicate == null || predicate(event)) {
            s.hide()
        }
    }
}
