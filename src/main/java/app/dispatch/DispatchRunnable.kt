/*
 * Bundles many small deferred actions into one Runnable whose integer kind picks what to do with
 * an untyped target and argument, so callers can post it to a handler, an executor or
 * runOnUiThread. Each branch casts target and argument to the types that branch expects, so a
 * mismatched pair fails with ClassCastException only when the runnable runs. Several branches are
 * halves of a round trip: kinds 16 and 24 and the fallback branch do their work on the current
 * thread and then post a follow-up to the UI thread. For example, the fallback fetches the account
 * and posts kind 23 with the result. UI branches check isFinishing or isAdded before touching
 * views, since the host may be gone by the time the post runs.
 */
package app.dispatch

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.text.Editable
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.res.ResourcesCompat
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedDispatcher

import com.google.android.material.checkbox.MaterialCheckBox

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.android.HandlerDispatcher


import auth.ApiResponse
import app.auth.AuthApi
import app.auth.DismissClickListener2
import app.auth.DismissFlagListener
import app.auth.PackageListResult
import app.auth.StatusResult
import app.auth.TaskRunnable
import app.account.AccountFragment
import app.membership.PackageLoadTask
import app.panel.SearchTextWatcher
import app.report.BackgroundTask
import app.util.ActivityUtils
import app.util3.AppUtils
import app.util3.AppUtils2

import androidx.appcompat.app.AlertDialog

import java.io.File
import java.io.IOException

import androidx.fragment.app.strictmode.Violation

import listeners.LayoutCallback

import executor.BackgroundExecutor

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import session.DialogState

import tasks.ShowErrorRunnable

import top.ralravex.script.MainActivity
import top.ralravex.script.func.ScriptUtils
import top.ralravex.script.js.floatDialogs.FloatDialog
import top.ralravex.script.js.floatWindow.FloatWindow
import top.ralravex.script.service.FloatMenuItem
import top.ralravex.script.service.FloatService
import top.ralravex.script.ui.home.LogActivity
import top.ralravex.script.ui.home.activity.MembershipPackPayActivity
import top.ralravex.script.ui.home.activity.MembershipPayCashierActivity
import top.ralravex.script.R

/**
 * Runs one of several deferred UI or background actions, chosen by [kind],
 * on [target] with [argument].
 */
class DispatchRunnable(
    val kind: Int,
    val target: Any,
    val argument: Any?,
) : Runnable {

    /**
     * Runs on whatever thread the runnable was posted to; the only thread switches are the
     * explicit runOnUiThread posts in kinds 16, 24 and the fallback.
     */
    override fun run() {
        when (kind) {
            0 -> (target as ResourcesCompat.FontCallback).onFontRetrieved(argument as Typeface)

            // resumeUndispatched resumes the continuation directly on the current thread instead
            // of dispatching again through the handler dispatcher, which avoids a second post when
            // this runnable is already executing on that dispatcher's looper.
            1 -> with(target as CancellableContinuation<Unit>) { (argument as HandlerDispatcher).resumeUndispatched(Unit) }

            // From ON_CREATE on, the dispatcher also serves the activity's platform back callbacks (API 33+).
            2 -> (target as ComponentActivity).lifecycle.addObserver(LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_CREATE) (argument as OnBackPressedDispatcher).setOnBackInvokedDispatcher(target.onBackInvokedDispatcher) })

            3 -> {
                val activity = target as MainActivity
                // Everything is skipped once the activity is finishing; on failure the auth
                // handler's return value is ignored and the account state is refreshed either way.
                if (!activity.isFinishing) {
                    val result = argument as StatusResult
                    if (!result.success) {
                        DialogState.handleAuthFailure(activity.applicationContext, activity, result.message)
                        activity.refreshAccountState()
                    }
                }
            }

            // Marks the check box checked, then passes null to setTextOrHide for the given label.
            4 -> {
                (target as MaterialCheckBox).isChecked = true
                AppUtils.setTextOrHide(argument as TextView, null)
            }

            5 -> {
                val context = target as Activity
                val releaseNotes = argument as String?
                if (!DialogState.updateDialogShowing && !context.isFinishing) {
                    DialogState.updateDialogShowing = true
                    val title = context.getString(R.string.update_notice_title)
                    // TextUtils.isEmpty treats null and "" alike, so a null or empty release note
                    // falls back to the default update message.
                    val message = if (TextUtils.isEmpty(releaseNotes)) {
                        context.getString(R.string.update_notice_message)
                    } else {
                        releaseNotes
                    }
                    val builder = MaterialAlertDialogBuilder(context, 0)
                    builder.setTitle(title)
                    builder.setMessage(message)
                    builder.setCancelable(false)
                    builder.setPositiveButton(
                        android.R.string.ok,
                        DismissClickListener2(0),
                    )
                    // The dismiss listener is a DismissFlagListener, attached before show so every
                    // way of closing the dialog reaches it.
                    builder.setOnDismissListener(DismissFlagListener())
                    with(builder) { show() }
                }
            }

            6 -> {
                val activity = target as MainActivity
                val address = argument as String
                // Shows the address from argument in a plain informational dialog with a single
                // confirm button and no other action.
                with(MaterialAlertDialogBuilder(activity, 0)) {
                    setMessage("连接地址：$address")
                    setTitle("温馨提示")
                    setPositiveButton("知道了", DismissClickListener2(1))
                    show()
                }
            }

            // Same try/finally shape as kind 10, but with the roles swapped: here argument is the
            // work and target is the step that runs after it.
            7 -> {
                val runnable = argument as Runnable
                // The serial queue's advance step (its scheduleNext) is passed in as a Runnable.
                val monitor = target as Runnable
                // The advance step sits in finally, so the queue advances even when the runnable throws.
                // The exception still propagates afterwards.
                try {
                    runnable.run()
                } finally {
                    monitor.run()
                }
            }

            8 -> {
                val violation = argument as Violation
                // Logs under the fragment strict-mode tag with the fragment name taken from
                // target, then rethrows the violation, so the thread running this runnable
                // crashes.
                Log.e(
                    "FragmentStrictMode",
                    "Policy violation with PENALTY_DEATH in " + target as String,
                    violation,
                )
                throw violation
            }

            // Hands the string argument to the float dialog as its new content.
            9 -> (target as FloatDialog).setContent(argument as String)

            // Here target is the work and argument the follow-up; the follow-up runs in finally,
            // so it runs even when the work throws, and the exception then propagates.
            10 -> {
                val runnable = target as Runnable
                val monitor = argument as Runnable
                try {
                    runnable.run()
                } finally {
                    monitor.run()
                }
            }

            // Reads the menu from the static FloatService.floatService, so that instance has to be
            // set before this kind runs; target is the key string passed to updateItem.
            11 -> FloatService.floatService.floatMenu().updateItem(target as String, argument as FloatMenuItem)

            // The list cast is unchecked, so a list holding other element types only fails later
            // when an element is used.
            12 -> (target as FloatWindow).applyRuntimeMenus(argument as List<FloatMenuItem>)

            13 -> {
                val launcher = target as ActivityResultLauncher<Intent>
                val intent = argument as Intent
                // Launch failures, such as an IllegalStateException from a launcher that is not
                // registered, are logged and swallowed rather than crashing the caller.
                try {
                    launcher.launch(intent)
                } catch (exception: Exception) {
                    Log.e("Permission", "screenCapture launch 失败: ${exception.message}", exception)
                }
            }

            14 -> {
                val launcher = target as ActivityResultLauncher<Array<String?>>
                val permissions = argument as Array<String?>
                try {
                    // Same catch-and-log handling as kind 13, for a multi-permission request
                    // launcher.
                    launcher.launch(permissions)
                } catch (exception: Exception) {
                    Log.e("Permission", "requestPermissions launch 失败: ${exception.message}", exception)
                }
            }

            15 -> {
                val context = target as Context
                val intent = argument as Intent
                try {
                    // ActivityNotFoundException and other start failures are logged and swallowed,
                    // so a device without the settings screen simply does nothing.
                    context.startActivity(intent)
                } catch (exception: Exception) {
                    Log.e("Permission", "openPermissionSettings 失败: ${exception.message}", exception)
                }
            }

            16 -> {
                // Copies the bundled example project into app storage, then reports back on the UI thread.
                val activity = target as Activity
                var copyFailure: Exception? = null
                var targetDirectory: File?
                try {
                    // getExternalFilesDir returns null when shared storage is unavailable, so the
                    // copy falls back to a folder of the same name under internal filesDir.
                    targetDirectory = activity.getExternalFilesDir("ralravexScript-example")
                        ?: File(activity.filesDir, "ralravexScript-example")
                } catch (exception: Exception) {
                    targetDirectory = null
                    copyFailure = exception
                }
                if (targetDirectory != null) {
                    try {
                        // The final isDirectory check covers mkdirs returning false because the
                        // directory appeared in the meantime; the copy only stops with an
                        // IOException when it still is not a directory.
                        if (!targetDirectory.exists() && !targetDirectory.mkdirs() && !targetDirectory.isDirectory) {
                            throw IOException("无法创建示例目录: ${targetDirectory.absolutePath}")
                        }
                        ActivityUtils.copyExampleAssets(activity.assets, targetDirectory)
                    } catch (exception: Exception) {
                        copyFailure = exception
                    }
                }

                if (copyFailure != null) {
                    Log.e("ExampleProjectLauncher", "sync demo failed", copyFailure)
                }
                // The result is posted whether or not copying failed; TaskRunnable kind 3 gets the
                // optional progress dialog, the failure (null on success) and the directory (null
                // when none could be resolved).
                activity.runOnUiThread(
                    TaskRunnable(3, activity, argument as AlertDialog?, copyFailure, targetDirectory),
                )
            }

            17 -> {
                val watcher = target as SearchTextWatcher
                // Trimmed, so "  timeout " filters on "timeout"; an empty or all-space box gives
                // an empty filter.
                val keyword = (argument as Editable).toString().trim()
                val logActivity = watcher.host as LogActivity
                // The filter is stored before reload so the reload reads the new keyword.
                logActivity.filter = keyword
                logActivity.reload()
            }

            18 -> {
                val activity = target as MembershipPackPayActivity
                if (!activity.isFinishing) {
                    val result = argument as StatusResult
                    val success = result.success
                    // Three outcomes: a failure the auth handler claims (returns true) finishes
                    // the screen; success with an active membership shows a toast, sets RESULT_OK
                    // and finishes; anything else, including success while the membership check is
                    // still false, refreshes login state, shows the progress bar and reloads
                    // packages on the background executor through PackageLoadTask kind 2.
                    if (!success && DialogState.handleAuthFailure(activity.applicationContext, activity, result.message)) {
                        activity.finish()
                    } else if (success && AppUtils2.isMembershipActive(activity.applicationContext)) {
                        Toast.makeText(activity, 2131886275, 0).show()
                        activity.setResult(Activity.RESULT_OK)
                        activity.finish()
                    } else {
                        activity.refreshLoginState()
                        activity.progressBar.visibility = View.VISIBLE
                        activity.emptyText.visibility = View.GONE
                        BackgroundExecutor.execute(PackageLoadTask(activity, 2))
                    }
                }
            }

            19 -> {
                val activity = target as MembershipPackPayActivity
                // The progress bar is hidden first, even when the activity is finishing, so a late
                // result never leaves it spinning.
                activity.progressBar.visibility = View.GONE
                if (!activity.isFinishing) {
                    val result = argument as PackageListResult
                    if (!result.success) {
                        activity.emptyText.visibility = View.VISIBLE
                        val errorMessage = result.message
                        // A null or empty server message falls back to the pack_list_failed
                        // string.
                        val message = if (TextUtils.isEmpty(errorMessage)) {
                            activity.getString(R.string.pack_list_failed)
                        } else {
                            errorMessage
                        }
                        activity.emptyText.text = message
                        // On failure the adapter is emptied, and submit state is recomputed from the
                        // empty selection.
                        activity.packageAdapter.setItems(ArrayList<Any>())
                        activity.updateSubmitState()
                    } else {
                        val serverPackages = result.items
                        // Success with zero packages shows the pack_list_empty text, distinct from
                        // the failure text.
                        if (serverPackages.isEmpty()) {
                            activity.emptyText.visibility = View.VISIBLE
                            activity.emptyText.setText(R.string.pack_list_empty)
                            activity.packageAdapter.setItems(ArrayList<Any>())
                            activity.updateSubmitState()
                        } else {
                            activity.emptyText.visibility = View.GONE
                            activity.packageAdapter.setItems(serverPackages)
                            activity.updateSubmitState()
                            // A search is scheduled only when there are items to search.
                            activity.scheduleSearch()
                        }
                    }
                }
            }

            20 -> {
                val activity = target as MembershipPayCashierActivity
                if (!activity.isFinishing) {
                    val result = argument as StatusResult
                    // Same three-way decision as kind 18, with -1 being Activity.RESULT_OK; the
                    // fall-through only updates the buttons and does not reload anything.
                    if (!result.success && DialogState.handleAuthFailure(activity.applicationContext, activity, result.message)) {
                        activity.finish()
                    } else if (result.success && AppUtils2.isMembershipActive(activity.applicationContext)) {
                        Toast.makeText(activity, 2131886275, 0).show()
                        activity.setResult(-1)
                        activity.finish()
                    } else {
                        activity.updateButtons()
                    }
                }
            }

            21 -> {
                // Delegates the failed-order handling to the activity's static helper with the API
                // response.
                MembershipPayCashierActivity.onAppOrderFailed(
                    target as MembershipPayCashierActivity,
                    argument as ApiResponse,
                )
            }

            22 -> {
                target as AccountFragment
                val imageView = argument as ImageView
                // A view not yet measured reports zero width or height; the center crop then waits
                // for a global layout pass via LayoutCallback kind 4, and is skipped entirely if
                // the tree observer is no longer alive.
                if (imageView.getWidth() > 0 && imageView.getHeight() > 0) {
                    AccountFragment.applyCenterCrop(imageView)
                } else {
                    val observer = imageView.getViewTreeObserver()
                    if (observer.isAlive) {
                        observer.addOnGlobalLayoutListener(LayoutCallback(imageView, 4))
                    }
                }
            }

            23 -> {
                val fragment = target as AccountFragment
                // isAdded guards against the fragment being detached between the background fetch
                // and this UI post; on failure the auth handler runs first, and the account view
                // is refreshed on both outcomes.
                if (fragment.isAdded()) {
                    val result = argument as StatusResult
                    if (!result.success) {
                        DialogState.handleAuthFailure(fragment, result.message)
                    }
                    fragment.updateAccountView()
                }
            }

            24 -> {
                val progressDialog = argument as AlertDialog
                val fragment = target as AccountFragment
                try {
                    val scriptsDir = File(ScriptUtils.getStorageDir())
                    // A missing directory, or one that can't be listed, counts as cleared with
                    // nothing deleted, so the result still reaches the UI.
                    var clearedBytes = 0
                    if (scriptsDir.exists() && scriptsDir.isDirectory) {
                        val children = scriptsDir.listFiles()
                        if (children != null) {
                            for (child in children) {
                                // clearedBytes adds up the value deleteRecursively returns for
                                // each top-level child.
                                clearedBytes += AccountFragment.deleteRecursively(child)
                                AccountFragment.getTotalSize(child)
                            }
                        }
                    }
                    val preferences = fragment.requireContext()
                        .getSharedPreferences("ralravex_project", Context.MODE_PRIVATE)
                    // Removes last_update_time from the ralravex_project preferences after the
                    // delete; apply writes in the background without blocking this thread.
                    preferences.edit().remove("last_update_time").apply()
                    // getActivity is null once the fragment is detached, and then nothing is
                    // posted and this branch leaves the dialog untouched.
                    fragment.getActivity()?.runOnUiThread(
                        ShowErrorRunnable(fragment, progressDialog, clearedBytes, 5),
                    )
                } catch (exception: Exception) {
                    // Any exception, including the IllegalStateException requireContext throws for
                    // a detached fragment, posts BackgroundTask kind 9 with that exception instead
                    // of the success runnable.
                    fragment.getActivity()?.runOnUiThread(
                        BackgroundTask(9, fragment, progressDialog, exception),
                    )
                }
            }

            else -> {
                // Catch-all for every kind outside 0 to 24, negatives included; fetchAccount runs
                // on the thread executing this runnable, and its result goes to a new kind 23
                // runnable on the UI thread.
                val fragment = target as AccountFragment
                val completion = AuthApi.fetchAccount(argument as Context)
                fragment.getActivity()?.runOnUiThread(
                    DispatchRunnable(23, fragment, completion),
                )
            }
        }
    }
}
