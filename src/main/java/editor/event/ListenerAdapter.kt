/*
 * Routes callbacks from the editor, a navigation bar, an activity result, ViewModel creation and a
 * log viewer to the single target object. Each method casts target to the type it expects, so
 * invoking a callback that does not match the target fails with a ClassCastException, for create
 * only once its result is used. onReceive also switches on kind, which fixes the event and target
 * types for that subscription. All state lives in target; the adapter holds only target and kind.
 */
package editor.event

import android.view.MenuItem
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import app.account.AccountFragment
import app.account.HomeFragment
import com.google.android.material.navigation.NavigationBarView
import app.panel.LogScrollRunnable
import app.panel.ProgressListener
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.report.BackgroundTask
import app.util.ActivityUtils
import io.github.rosemoe.sora.text.ComposingText
import io.github.rosemoe.sora.event.EventManager
import io.github.rosemoe.sora.widget.CodeEditor
import io.github.rosemoe.sora.widget.component.EditorBuiltinComponent
import io.github.rosemoe.sora.event.ContentChangeEvent
import io.github.rosemoe.sora.event.CreateContextMenuEvent
import io.github.rosemoe.sora.event.EditorFocusChangeEvent
import io.github.rosemoe.sora.event.Event
import io.github.rosemoe.sora.event.EventReceiver
import io.github.rosemoe.sora.event.ScrollEvent
import io.github.rosemoe.sora.event.Unsubscribe
import io.github.rosemoe.sora.widget.base.EditorPopupWindow
import io.github.rosemoe.sora.widget.component.EditorContextMenuCreator
import top.ralravex.script.MainActivity
import top.ralravex.script.R
import top.ralravex.script.ui.editor.FileEditorActivity
import top.ralravex.script.ui.home.LogActivity
import top.ralravex.script.ui.home.activity.MembershipPackPayActivity
import java.util.Collections
import java.util.Locale
import kotlin.math.abs

class ListenerAdapter(@JvmField val target: Any, private val kind: Int) : EventReceiver<Event>, EventManager.NoUnsubscribeReceiver<CreateContextMenuEvent>,
  ViewModelProvider.Factory, NavigationBarView.OnItemSelectedListener, ProgressListener, ActivityResultCallback<ActivityResult> {

  override fun onActivityResult(o: ActivityResult) {
    val result = o as ActivityResult?
    val activity = target as MembershipPackPayActivity?

    // 结果码为 RESULT_OK 时返回成功并关闭页面
    if (result!!.resultCode == -1) {
      // RESULT_OK is passed back to whatever launched this activity before it closes; any other
      // result code leaves the activity open.
      activity!!.setResult(-1)
      activity.finish()
    }
  }

  // A factory that hands out the one instance it was built with.
  @Suppress("UNCHECKED_CAST")
  override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
    // modelClass and extras are ignored, so every requested class gets target; the unchecked cast
    // cannot fail here, and a mismatch surfaces where the caller uses the result.
    return target as T
  }

  /**
   * Returning true lets the navigation bar mark the item selected; returning false keeps its
   * highlight where it was.
   */
  override fun onNavigationItemSelected(item: MenuItem): Boolean {
    val mainActivity = target as MainActivity?
    val currentItemId = mainActivity!!.selectedItemId
    val itemId = item.itemId

    if (currentItemId != itemId) {
      if (item.itemId == R.id.menu_home) {
        mainActivity.selectedItemId = R.id.menu_home

        val manager = mainActivity.mainFragmentManager
        val fragmentTransaction = manager.beginTransaction()
        fragmentTransaction.setReorderingAllowed(true)
        fragmentTransaction.replace(R.id.content_main, HomeFragment::class.java, null)
        fragmentTransaction.commit()
      } else if (item.itemId == R.id.menu_auto_task) {
        ActivityUtils.launchAutoTask(mainActivity)
        // The auto task opens its own screen instead of a fragment, so false keeps the bar on the
        // current item.
        return false
      } else if (item.itemId == R.id.menu_account) {
        mainActivity.selectedItemId = R.id.menu_account

        val manager = mainActivity.supportFragmentManager
        val fragmentTransaction = manager.beginTransaction()
        fragmentTransaction.setReorderingAllowed(true)
        fragmentTransaction.replace(R.id.content_main, AccountFragment::class.java, null)
        fragmentTransaction.commit()
      }

      // Reached for home, account and any other unmatched id; an unmatched id returns true without
      // swapping fragments or changing selectedItemId.
      mainActivity.onPageChanged()
      return true
    }
    return false
  }

  override fun onEvent(event: CreateContextMenuEvent) {
    // Builds the creator's default menu into the event's context menu, with its header title.
    (target as EditorContextMenuCreator).onCreateContextMenu(event)
  }

  // 按 kind 把事件分派给 target
  override fun onReceive(event: Event, result: Unsubscribe) {
    // Pairing a kind with the wrong event or target type throws ClassCastException at these casts.
    when (kind) {
      0 -> (target as EditorContextMenuCreator).onCreateContextMenu(event as CreateContextMenuEvent)
      2 -> {
        // 文本插入或删除后同步调整记录的范围
        val change = event as ContentChangeEvent
        val range = target as ComposingText
        val action = change.action
        // Any action other than these two leaves the range as it is.
        if (action == 2) {
          range.shiftOnInsert(change.changeStart.index, change.changeEnd.index)
        } else if (action == 3) {
          // Example with range [5,10]. Deleting [7,12] gives [5,7]. Deleting [3,7] gives [3,6].
          // Deleting [2,12] gives the empty [2,2]. A deletion wholly after the range leaves it
          // unchanged.
          range.shiftOnDelete(change.changeStart.index, change.changeEnd.index)
        }
      }

      3 -> {
        // 该接收者不处理此事件
      }

      4 -> {
        val e = event as EditorFocusChangeEvent
        val s = target as EditorPopupWindow
        // Gaining focus does nothing here; this receiver never shows the popup again.
        if (!e.isGainFocus) {
          s.dismiss()
        }
      }

      5 -> {
        val window = target as EditorPopupWindow
        val e = event as ScrollEvent
        // Only a built-in component has an enabled state; any other window counts as enabled.
        if ((window as? EditorBuiltinComponent)?.isEnabled == false) {
          // unsubscribe removes this receiver, so a disabled component stops getting scroll
          // events.
          result.unsubscribe()
        } else {
          val type = e.cause
          // Dismisses only for causes 2 to 5, with feature 4 set, a move over 80 on either axis,
          // and the window showing. Otherwise it re-applies its position if feature 1 is set.
          if (type != 2 && type != 3 && type != 4 && type != 5 || !window.isFeatureEnabled(4) || abs(e.endX - e.startX) <= 80 && abs(e.endY - e.startY) <= 80 || !window.isShowing) {
            if (window.isFeatureEnabled(1)) {
              window.setSize(window.width, window.height)
            }
          } else {
            // Example: a cause-3 scroll from (0,0) to (30,95) moves 95 on y, over 80, so a showing
            // window with feature 4 set is dismissed; from (0,0) to (80,80) it is kept.
            window.dismiss()
          }
        }
      }

      else -> {
        // Any other kind debounces auto-save: the pending task is removed and re-posted, so a
        // burst of events runs autoSaveTask once, 1000 ms after the last; nothing is scheduled
        // while isLoading.
        val activity = target as FileEditorActivity?
        if (!activity!!.isLoading) {
          val handler = activity.handler
          handler.removeCallbacks(activity.autoSaveTask)
          handler.postDelayed(activity.autoSaveTask, 1000L)
        }
      }
    }
  }

  // The results of a layout's line-breaking subtasks: sorted, then applied on the editor's thread.
  // (sora keeps its TaskMonitor.Callback type to its layouts, so this is called directly.)
  @Suppress("UNCHECKED_CAST")
  fun onCompleted(os: Array<Any?>, i: Int) {
    val editor = target as CodeEditor
    val list = ArrayList<Comparable<Any>>()
    for (o in os) {
      list.add(o as Comparable<Any>)
    }
    // Sorted by the results' natural order. A non-comparable element throws first.
    Collections.sort(list)
    editor.postInLifecycle(BackgroundTask(1, editor.layout, editor, list))
  }

  override fun updatePageIndicator(fraction: Float, fromUser: Boolean) {
    val activity = target as LogActivity
    val total = activity.total
    // Maps fraction onto 0..total-1, e.g. total 101 and fraction 0.5 give round(50.0) = 50, shown
    // as "51 / 101"; a total of 0 or 1 always gives 0.
    var lineNumber = if (total <= 1) 0 else Math.round(fraction * (total - 1))
    activity.positionText.text = String.format(Locale.CHINESE, "%,d / %,d", lineNumber + 1, activity.total)
    val max = activity.total
    // With total 101, lineNumber 100 counts as bottom, e.g. at fraction 1.0; a total of 0 never
    // does.
    val atBottom = max > 0 && lineNumber >= max - 1
    // Programmatic updates can only turn following off, and only when the view is no longer at the
    // bottom.
    if (!fromUser) {
      if (!atBottom && activity.followSwitch.isChecked) {
        activity.followSwitch.isChecked = false
      }
    } else if (atBottom) {
      // Dragging to the bottom first turns following on; doing so again while it is on calls
      // reload.
      if (!activity.followSwitch.isChecked) {
        activity.followSwitch.isChecked = true
      } else {
        activity.reload()
      }
    } else {
      // Dragging elsewhere stops following and starts a scroll task for that line; incrementAndGet
      // gives each jump a higher id than any before.
      activity.followSwitch.isChecked = false
      val page = lineNumber
      val id = activity.requestId.incrementAndGet()
      LogActivity.executor.execute(LogScrollRunnable(activity, page, id, 0))
    }
  }

}
