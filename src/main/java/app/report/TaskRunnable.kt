/*
 * Runs one deferred action picked by an integer kind code against an untyped payload, so a single
 * Runnable type can be posted for many unrelated jobs. Each branch casts the payload to the one
 * type it expects, then calls into it. Kind 0 is the only branch with real logic: it parses a
 * cached event log file into codes with key/value maps, deletes the file, and then reports each
 * event to the observer. Most other kinds forward to one UI, editor or service call. Any code not
 * listed, including negative ones, falls through to the account-view update.
 */
package app.report

import app.account.AccountFragment
import app.logs.EventLogFiles
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AutoCompleteTextView
import androidx.core.app.ActivityCompat
import androidx.emoji2.text.EmojiCompat
import com.google.android.material.carousel.CarouselLayoutManager
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import com.tencent.cos.xml.CosTrackSonarService
import helpers.ServiceHelper
import io.github.muntashirakon.adb.AdbConnection
import io.github.rosemoe.sora.lang.diagnostic.DiagnosticRegion
import io.github.rosemoe.sora.widget.CodeEditor
import io.github.rosemoe.sora.widget.EditorStyleDelegate
import io.github.rosemoe.sora.widget.component.EditorAutoCompletion
import io.github.rosemoe.sora.widget.component.EditorDiagnosticTooltipWindow
import io.github.rosemoe.sora.widget.component.Magnifier
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.util.concurrent.atomic.AtomicReference
import top.ralravex.script.MyApplication
import top.ralravex.script.service.FloatService
import top.ralravex.script.service.HttpServerService
import top.ralravex.script.service.MediaProjectionService
import top.ralravex.script.ui.editor.FileEditorActivity

/**
 * The caller must pair payload with a matching taskKind, because a mismatch throws
 * ClassCastException only when run() executes, not at construction.
 */
class TaskRunnable(@JvmField val payload: Any, @JvmField val taskKind: Int) : Runnable {

    override fun run() {
        when (taskKind) {
            0 -> {
                val observer = payload as EventReporter
                // events and parameters are parallel lists: index i of one belongs to index i of
                // the other, which the reporting loop at the end relies on.
                val events = ArrayList<String>()
                val parameters = ArrayList<Map<String, String>>()
                val context = observer.context
                // With no context nothing is read, so the loop below reports nothing.
                if (context != null) {
                    val eventFile = File(context.externalCacheDir.toString() + File.separator + EventLogFiles.fileName)
                    var reader: BufferedReader? = null
                    try {
                        reader = BufferedReader(InputStreamReader(FileInputStream(eventFile)))
                        // Each event starts with an "Event code: " line followed by "key: value" lines
                        var eventCode = ""
                        // A fresh map is started at each new code, so each stored event keeps its
                        // own parameters.
                        var eventParams = HashMap<String, String>()
                        var ss: List<String>
                        while (true) {
                            val line = reader.readLine() ?: break
                            // Example: the lines "Event code: A", "x: 1", "Event code: B" store A
                            // with {x=1} when B is reached; substring(12) drops the 12-character
                            // prefix.
                            if (line.startsWith("Event code: ")) {
                                // The empty check skips storing before the first code, so any
                                // key/value lines that come before it stay in the map and end up
                                // attached to the first event.
                                if (eventCode.isNotEmpty()) {
                                    events.add(eventCode)
                                    parameters.add(eventParams)
                                    eventParams = HashMap()
                                }
                                eventCode = line.substring(12)
                            } else if (line.contains(": ")) {
                                // limit = 2 keeps later separators in the value, so "msg: a: b"
                                // gives key "msg" and value "a: b"; a repeated key overwrites the
                                // earlier value.
                                ss = line.split(": ", limit = 2)
                                eventParams[ss[0]] = ss[1]
                            }
                        }
                        // The last event has no following code line to flush it, so it is stored
                        // here.
                        if (eventCode.isNotEmpty()) {
                            events.add(eventCode)
                            parameters.add(eventParams)
                        }
                    } catch (ex: IOException) {
                        Log.e("FileUtils", "Error reading event from file", ex)
                    } finally {
                        try {
                            reader?.close()
                        } catch (ex: IOException) {
                            Log.e("FileUtils", "Error closing BufferedReader", ex)
                        }
                        // The file is deleted even after a read error, so a later run does not
                        // read the same lines again; a failed delete is only logged.
                        if (eventFile.exists() && !eventFile.delete()) {
                            Log.e("FileUtils", "Error deleting file")
                        }
                    }
                }
                // Reporting happens only after the file has been closed and deleted.
                for (i in events.indices) {
                    observer.reportEvent(events[i], parameters[i])
                }
            }
            1 -> {
                val activity = payload as Activity
                // A finishing activity is left alone rather than recreated.
                if (!activity.isFinishing) {
                    val sdkInt = Build.VERSION.SDK_INT
                    if (sdkInt >= Build.VERSION_CODES.P) {
                        activity.recreate()
                    } else {
                        // Below P, ActivityCompat relaunches through the activity thread, falling
                        // back to a plain recreate.
                        ActivityCompat.recreate(activity)
                    }
                }
            }
            2 -> (payload as CarouselLayoutManager).requestLayout()
            3 -> (payload as EditorAutoCompletion).requireCompletion()
            4 -> (payload as CodeEditor).requestLayout()
            5 -> {
                // The copied lambda only read the delegate's editor reference and used nothing of it.
                payload as EditorStyleDelegate
            }
            6 -> (payload as EditorAutoCompletion).run {
                // The loading mark is shown only while a completion request is still running.
                if (isCompletionInProgress) {
                    setLoading(true)
                }
            }
            7 -> (payload as EditorDiagnosticTooltipWindow).run {
                // The window follows the diagnostics under the cursor: it closes when there are
                // none there and opens again when there are.
                val found = ArrayList<DiagnosticRegion>()
                // If the editor has no diagnostics, found stays empty and any showing window is
                // dismissed.
                editor.diagnostics?.queryInRegion(found, editor.cursor.left, editor.cursor.right)
                if (found.isEmpty()) {
                    if (isShowing) dismiss()
                } else if (!isShowing && isEnabled) {
                    show()
                }
            }
            8 -> (payload as Magnifier).updateDisplay()
            9 -> (payload as View).run {
                context.getSystemService(InputMethodManager::class.java).showSoftInput(
                    this,
                    InputMethodManager.SHOW_IMPLICIT
                )
            }
            10 -> {
                // The time picker's dial is library-internal; a new layout pass places its
                // children again.
                (payload as View).requestLayout()
            }
            11 -> {
                (payload as CosTrackSonarService).periodicSonar()
            }
            12 -> {
                val action = payload as AtomicReference<Runnable?>
                // The stored action runs at most once, because the reference is cleared after it
                // runs and a second pass finds null.
                val runnable = action.get()
                if (runnable != null) {
                    runnable.run()
                    action.set(null)
                }
            }
            13 -> ServiceHelper.execute(payload as ServiceHelper)
            14 -> (payload as MyApplication).run {
                // When counter is zero or below, the media projection and HTTP server services are
                // both stopped.
                if (this.counter <= 0) {
                    Log.d("debug", "界面已全部退出，停止图色和节点查看器")
                    stopService(Intent(this, MediaProjectionService::class.java))
                    stopService(Intent(this, HttpServerService::class.java))
                }
            }
            15 -> {
                // EmojiCompat loads the font's metadata through the config's loader and tells the
                // config's registered callbacks whether it loaded or failed.
                EmojiCompat.init(payload as EmojiCompat.Config)
            }
            16 -> (payload as SideSheetBehavior<*>).run {
                // A settle that has stopped ends in the last stable state.
                if (state == SideSheetBehavior.STATE_SETTLING) {
                    state = lastStableState
                }
            }
            17 -> (payload as TextInputLayout).setEndIconActivated(true)
            18 -> (payload as TextInputLayout).run {
                // The end icon follows whether the dropdown popup is showing.
                setEndIconActivated((editText as AutoCompleteTextView).isPopupShowing)
            }
            // The !! throws if the layout has no edit text attached.
            19 -> (payload as TextInputLayout).editText!!.requestLayout()
            20 -> (payload as AdbConnection).readLoop()
            // An empty reference or a missing float service makes this a no-op.
            21 -> (payload as AtomicReference<*>).get()?.let { view ->
                FloatService.floatService?.removeDialog(view as View)
            }
            22 -> FloatService.floatService.let { fs ->
                if (fs != null && fs.isV2FloatMenuEnabled && fs.floatMenu() != null) {
                    (payload as Runnable).run()
                }
            }
            23 -> (payload as FileEditorActivity).saveFile()
            else -> (payload as AccountFragment).updateAccountView()
        }
    }
}
