/*
 * Runs one of three background jobs chosen by kind, with its inputs held in an owner and five
 * untyped slots. Kind 0 runs a script's confirm callback for a floating dialog, and kind 1
 * forwards a streamed POST to Http. Any other kind downloads the packager APK for HomeFragment and
 * reports the outcome on the UI thread. Each slot is cast to the type its case expects, so the
 * constructor call must place values in the order that case unpacks them.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import app.account.HomeFragment;
import app.account.ProgressCallback;
import app.util.DbExecutor;
import top.ralravex.script.js.EngineDialogRunnable;
import top.ralravex.script.js.Http;
import top.ralravex.script.js.floatDialogs.FloatDialog;
import top.ralravex.script.project.Project;
import top.ralravex.script.project.json.RalravexScriptJson;
import top.ralravex.script.service.FloatService;

public final class PackagerDownloadRunnable implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                // Slots for kind 0: first is the dialog, second the callback, third the reference
                // to the dialog's view, fourth the result flag and fifth the latch.
                runConfirmCallback((FloatDialog) this.first, (Callable) this.second, (AtomicReference<View>) this.third, (AtomicBoolean) this.fourth, (CountDownLatch) this.fifth);
                return;
            // The url and body sit in first and third, and the two callbacks in second and fifth,
            // as the Http constructor places them.
            case 1:
                ((Http) this.owner)._postStreamHeaders((String) this.first, (String) this.third, (Map<String, String>) this.fourth, (Callable) this.second, (Callable) this.fifth);
                return;
            default:
                File file = (File) this.first;
                Context context = (Context) this.second;
                AlertDialog appDialog = (AlertDialog) this.third;
                ProgressBar progressBar = (ProgressBar) this.fourth;
                TextView textView = (TextView) this.fifth;
                SimpleDateFormat simpleDateFormat = HomeFragment.dateFormat;
                HomeFragment homeFragment = (HomeFragment) this.owner;
                // This is only a null check: a null owner throws NullPointerException before any
                // download starts.
                homeFragment.getClass();
                boolean z = false;
                try {
                    // Any existing file is removed first, so a leftover from an earlier run cannot
                    // pass the size check below.
                    if (file.exists()) {
                        file.delete();
                    }
                    // The download URL comes from the project info when there is one; otherwise a
                    // fixed fallback address is used.
                    RalravexScriptJson projectInfo = Project.info(context);
                    DbExecutor.download(projectInfo != null ? projectInfo.getPackagerApkUrl() : "https://downloads.example/assets/apk/packager-app-release.apk", file, new ProgressCallback(homeFragment, appDialog, progressBar, textView, context));
                    // a download smaller than this is treated as failed
                    if (file.isFile() && file.length() >= 50000) {
                        // For example, a 49,999-byte file leaves the flag false, while a file of
                        // 50,000 bytes or more sets it.
                        z = true;
                    }
                } catch (IOException ignored) {
                }
                Activity activity = homeFragment.getActivity();
                // When the fragment has no activity, the outcome is not reported.
                if (activity != null) {
                    activity.runOnUiThread(new EngineDialogRunnable(homeFragment, appDialog, z, context, file));
                    return;
                }
                return;
        }
    }

    /**
     * The confirm callback of FloatDialogs.confirm, run on its own thread: the JS callback gets the
     * dialog, in the top-level scope it was defined in; a true result closes the dialog and counts
     * as the confirm. Errors are only logged, and the dialog then waits for a button.
     */
    private static void runConfirmCallback(FloatDialog dialog, Callable callback, AtomicReference<View> dialogViewRef,
                                           AtomicBoolean result, CountDownLatch latch) {
        try {
            // enter binds a Rhino context to this thread; the exit in finally pairs with it even
            // when the callback throws.
            org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
            try {
                Scriptable scope = ScriptableObject.getTopLevelScope((Scriptable) callback);
                Object[] args = {org.mozilla.javascript.Context.javaToJS(dialog, scope)};
                Object retval = callback.call(cx, scope, scope, args);
                if (retval instanceof Boolean && (Boolean) retval) {
                    // The view is removed on the main thread, and the view and the service are
                    // checked there when the removal runs, since either may be gone by then.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        FloatService floatService = FloatService.floatService;
                        if (dialogViewRef.get() != null && floatService != null) {
                            floatService.removeDialog(dialogViewRef.get());
                        }
                    });
                    // Only the first recorded confirm sets the flag and counts down; if the result
                    // is already true, nothing more is released.
                    if (!result.get()) {
                        result.set(true);
                        latch.countDown();
                    }
                }
            } finally {
                org.mozilla.javascript.Context.exit();
            }
        } catch (Exception e) {
            Log.e("FloatDialogs", "Error in confirm callback", e);
        }
    }

    /**
     * General constructor: the arguments fill owner and then first through fifth, in order.
     */
    public PackagerDownloadRunnable(Object obj, Object obj2, Object obj3, Object obj4, Object obj5, Object obj6, int kind) {
        this.kind = kind;
        this.owner = obj;
        this.first = obj2;
        this.second = obj3;
        this.third = obj4;
        this.fourth = obj5;
        this.fifth = obj6;
    }

    /**
     * Constructor for kind 1; it places each argument in the slot that case 1 reads it from.
     */
    public PackagerDownloadRunnable(Http http, String url, String body, Map headers, Callable callback, Callable errorCallback) {
        this.kind = 1;
        this.owner = http;
        this.first = url;
        this.third = body;
        this.fourth = headers;
        this.second = callback;
        this.fifth = errorCallback;
    }
}
