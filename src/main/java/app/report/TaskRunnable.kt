package app.report

import app.account.AccountFragment
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Trace
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.google.android.material.carousel.CarouselLayoutManager
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.timepicker.e_2
import com.tencent.cos.xml.CosTrackSonarService
import completion.AutoCompleteHandler
import completion.CompletionLoadingView
import completion.CompletionPopupWindow
import completion.CompletionSession
import io.github.rosemoe.sora.widget.component.Magnifier
import helpers.ServiceHelper
import dropdown.AutoCompleteController
import dropdown.DropdownPresenter
import androidx.emoji2.text.MetadataRepo
import emoji.FontLoader
import events.EventLogFiles
import androidx.core.graphics.TypefaceCompatUtil
import io.github.rosemoe.sora.widget.EditorStyleDelegate
import io.github.muntashirakon.adb.AdbConnection
import io.github.rosemoe.sora.widget.CodeEditor
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.util.concurrent.atomic.AtomicReference
import androidx.core.app.ActivityCompat
import sheet.SideSheetStateTask
import top.ralravex.script.MyApplication
import top.ralravex.script.js.floatDialogs.FloatDialogs
import top.ralravex.script.js.floatWindow.FloatWindow
import top.ralravex.script.service.HttpServerService
import top.ralravex.script.service.MediaProjectionService
import top.ralravex.script.ui.editor.FileEditorActivity
import androidx.core.graphics.TypefaceCompat

/**
 * Runs one action chosen by taskKind. payload must be the type that kind casts to, or a
 * ClassCastException is thrown. Any kind not listed is treated as an AccountFragment.
 */
class TaskRunnable(@JvmField val payload: Any, @JvmField val taskKind: Int) : Runnable {

    override fun run() {
        when (taskKind) {
            0 -> {
                val observer = payload as EventReporter
                val events = ArrayList<String>()
                val parameters = ArrayList<Map<String, String>>()
                val context = observer.context
                // With a null context nothing is read, so nothing is reported.
                if (context != null) {
                    val eventFile = File(context.externalCacheDir.toString() + File.separator + EventLogFiles.fileName)
                    var reader: BufferedReader? = null
                    try {
                        reader = BufferedReader(InputStreamReader(FileInputStream(eventFile)))
                        // Each event starts with an "Event code: " line followed by "key: value" lines
                        var eventCode = ""
                        var eventParams = HashMap<String, String>()
                        var ss: List<String>
                        while (true) {
                            val line = reader.readLine() ?: break
                            if (line.startsWith("Event code: ")) {
                                // An event is stored only when the next code line starts it.
                                // Parameter lines before the first code line join the first event.
                                // An empty code after the prefix is dropped, and its parameters
                                // carry into the next event.
                                if (eventCode.isNotEmpty()) {
                                    events.add(eventCode)
                                    parameters.add(eventParams)
                                    eventParams = HashMap()
                                }
                                // 12 is the length of "Event code: ", so "Event code: login" gives
                                // "login".
                                eventCode = line.substring(12)
                            } else if (line.contains(": ")) {
                                // limit = 2 keeps later separators in the value: "msg: a: b" gives
                                // key "msg" and value "a: b". A repeated key keeps its last value.
                                ss = line.split(": ", limit = 2)
                                eventParams[ss[0]] = ss[1]
                            }
                        }
                        // The last event has no following code line, so it is stored here.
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
                        // The file is deleted even after a read error, so its events are read at
                        // most once. Events collected before the error are still reported below.
                        if (eventFile.exists() && !eventFile.delete()) {
                            Log.e("FileUtils", "Error deleting file")
                        }
                    }
                }
                // Reporting runs only after the file is closed and deleted.
                for (i in events.indices) {
                    observer.reportEvent(events[i], parameters[i])
                }
            }
            1 -> {
                val activity = payload as Activity
                // A finishing activity is never recreated.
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
            3 -> (payload as AutoCompleteHandler).refresh()
            4 -> (payload as CodeEditor).requestLayout()
            5 -> {
                // The copied lambda only read the delegate's editor reference and used nothing of it.
                payload as EditorStyleDelegate
            }
            6 -> (payload as CompletionSession).run {
                if (loadingPending) {
                    (layout as CompletionLoadingView).setLoading(true)
                }
            }
            7 -> (payload as CompletionPopupWindow).run {
                val pos = position
                if (popup.isShowing) {
                    // While showing, the window is not updated while hovered. Either way it
                    // updates only when a position is set.
                    if (!popupHovered && pos != null) {
                        editor.diagnostics
                        updateWindow()
                    }
                } else if (pos != null) {
                    editor.diagnostics
                    updateWindow()
                }
            }
            8 -> (payload as Magnifier).updateDisplay()
            9 -> (payload as View).run {
                context.getSystemService(InputMethodManager::class.java).showSoftInput(
                    this,
                    InputMethodManager.SHOW_IMPLICIT
                )
            }
            10 -> (payload as e_2).l()
            11 -> {
                (payload as CosTrackSonarService).periodicSonar()
            }
            12 -> {
                val action = payload as AtomicReference<Runnable?>
                // Cleared only after run returns, so a throwing runnable stays pending.
                val runnable = action.get()
                if (runnable != null) {
                    runnable.run()
                    action.set(null)
                }
            }
            13 -> ServiceHelper.execute(payload as ServiceHelper)
            14 -> (payload as MyApplication).run {
                // Both services stop only once the counter has dropped to zero or below.
                if (this.counter <= 0) {
                    Log.d("debug", "界面已全部退出，停止图色和节点查看器")
                    stopService(Intent(this, MediaProjectionService::class.java))
                    stopService(Intent(this, HttpServerService::class.java))
                }
            }
            15 -> (payload as FontLoader).run {
                // Without a callback there is no one to notify, so no fetch is attempted.
                synchronized(stateLock) {
                    if (mCallback == null) {
                        return@run
                    }
                }
                val loadedTypefacePaint = try {
                    val fontInfo = fetchFontInfo()
                    val resultCode = fontInfo.resultCode
                    if (resultCode == 2) {
                        synchronized(stateLock) {}
                    }
                    // Any non-zero result becomes a failure passed to onFailed.
                    if (resultCode != 0) {
                        throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
                    }
                    val loadedEmojiPaint = try {
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        Trace.beginSection("TypefaceCompat.createFromFontInfo")
                        val emotyPaint = try {
                            TypefaceCompat.createFromFontInfo(
                                context,
                                null,
                                arrayOf(fontInfo),
                                0
                            )
                        } finally {
                            Trace.endSection()
                        }
                        val buffer = TypefaceCompatUtil.mmap(context, null, fontInfo.uri)
                        // A file that cannot be mapped, or a typeface that cannot be built, is
                        // reported as a failure.
                        if (buffer == null || emotyPaint == null) {
                            throw RuntimeException("Unable to open file.")
                        }
                        // create opens its own "EmojiCompat.MetadataRepo.create" trace section.
                        MetadataRepo.create(emotyPaint, buffer)
                    } finally {
                        Trace.endSection()
                    }
                    synchronized(stateLock) {
                        // The callback is read under the lock, so one cleared in the meantime is
                        // not called.
                        mCallback?.onLoaded(loadedEmojiPaint)
                    }
                    // cleanUp runs on both the success and failure paths.
                    cleanUp()
                    return@run
                } catch (t: Throwable) {
                    t
                }
                synchronized(stateLock) {
                    mCallback?.onFailed(loadedTypefacePaint)
                }
                cleanUp()
            }
            16 -> (payload as SideSheetStateTask).run {
                // The flag is cleared on every run, whichever branch follows.
                isScheduled = false
                val sheetBehavior = sideSheet as SideSheetBehavior
                val sheetHelper = sheetBehavior.k
                // Settling continues while the helper reports more movement. Otherwise the target
                // state may be applied directly.
                if (sheetHelper != null && sheetHelper.continueSettling()) {
                    continueSettlingToState(state)
                } else if (sheetBehavior.state == SideSheetBehavior.STATE_SETTLING) {
                    sheetBehavior.setStateInternal(state)
                }
            }
            17 -> (payload as DropdownPresenter).setChecked(true)
            18 -> (payload as AutoCompleteController).run {
                // The popup state is read once, so updateChecked and popupShowing both use the
                // same value.
                val isShowing = autoCompleteView.isPopupShowing
                updateChecked(isShowing)
                popupShowing = isShowing
            }
            19 -> (payload as TextInputLayout).editText!!.requestLayout()
            20 -> (payload as AdbConnection).readLoop()
            21 -> FloatDialogs.removeConfirmDialog(payload as AtomicReference<*>)
            22 -> FloatWindow.runIfMenuReady(payload as Runnable)
            23 -> (payload as FileEditorActivity).saveFile()
            else -> (payload as AccountFragment).updateAccountView()
        }
    }
}
