/*
 * Shows alert, input and confirm dialogs for script code running on a worker thread, and blocks
 * that thread until the user responds. Each public method creates a one-count CountDownLatch,
 * posts a builder to the main looper through a Handler, and then awaits the latch. The static
 * builders and button helpers run on the main thread and count the latch down from button or
 * cancel listeners. Results cross threads through a shared StringBuilder for input and an
 * AtomicBoolean for confirm, written before countDown so the waiting thread sees them once await
 * returns. Callers must not be on the main thread, which would block before the posted dialog
 * could run.
 */
package top.ralravex.script.js;

import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Scriptable;

import top.ralravex.script.R;

public class Dialogs {

    /**
     * Every builder uses this to inflate views and create dialogs, and confirm passes scope to its
     * callback.
     */
    protected Context context;
    protected Scriptable scope;

    /**
     * Delegates with an empty prefill, so the input box starts blank.
     */
    public String input(String title) throws InterruptedException {
        // 执行input显示对话框
        return input(title, "");
    }

    public void show(String title, String msg) throws InterruptedException {
        // 执行弹窗显示对话框
        // Released by whichever close path fires first. A second countDown at zero has no effect.
        CountDownLatch c = new CountDownLatch(1);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new DispatchRunnable(this, title, msg, c, 2));
        // Returns only once something counts c down, and the posted runnable holds the only other
        // reference to the latch.
        c.await();
    }

    /**
     * Dialog with a title, a message and an OK button, where both OK and cancel (back press or
     * outside tap) release the latch, so the waiting thread resumes on either path.
     */
    static void buildMessage(Dialogs dialogs, String title, String msg, CountDownLatch c) {
        // 执行对话框逻辑
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(dialogs.context, 0);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton("确定",
                (dialog, which) -> c.countDown());
        builder.setOnCancelListener(dialog -> c.countDown());
        builder.show();
    }

    public String input(String title, Object prefill) throws InterruptedException {
        // 执行input显示对话框
        CountDownLatch c = new CountDownLatch(1);
        // Stays empty unless OK is pressed and the field is found, so a cancel and an empty entry
        // both return an empty string.
        StringBuilder stringBuilder = new StringBuilder();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> buildInput(this, prefill, title, c, stringBuilder));
        c.await();
        return stringBuilder.toString();
    }

    public void show(String title) throws InterruptedException {
        // 执行弹窗显示对话框
        CountDownLatch c = new CountDownLatch(1);
        Log.d("debug", "执行弹窗");
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> buildShow(this, title, c));
        // 阻塞调用线程，直到主线程上的对话框被关闭
        c.await();
        Log.d("debug", "执行弹窗完成");
    }

    public Dialogs(Context context, Scriptable scope) {
        this.context = context;
        this.scope = scope;
    }

    /**
     * Stores false before counting down, so the waiting confirm thread reads it after await.
     */
    static void setFalseAndCountDown(AtomicBoolean result, CountDownLatch c, DialogInterface dialogInterface, int which) {
        // 设置返回值为false并释放等待的线程
        result.set(false);
        c.countDown();
    }

    static void buildShow(Dialogs dialogs, String title, CountDownLatch c) {
        // 构建带标题的弹窗
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(dialogs.context, 0);
        builder.setTitle(title);
        builder.setPositiveButton("确定",
                (dialog, which) -> c.countDown());
        builder.setOnCancelListener(dialog -> c.countDown());
        builder.show();
    }


    /**
     * Unlike the other builders, no OnCancelListener is set, so only the two buttons release the
     * latch.
     */
    static void buildConfirm(Dialogs dialogs, String title, String msg, AtomicBoolean result, CountDownLatch c) {
        // 构建确认框
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(dialogs.context, 0);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton("确定",
                (dialog, which) -> markConfirmed(result, c, dialog, which));
        builder.setNegativeButton("取消",
                (dialog, which) -> setFalseAndCountDown(result, c, dialog, which));
        // Back press and outside taps do nothing, so the user must pick a button and result is
        // always set by a button handler.
        builder.setCancelable(false);
        builder.show();
    }

    static void buildInput(Dialogs dialogs, Object prefill, String title, CountDownLatch c, StringBuilder stringBuilder) {
        // 构建输入框
        //构建弹窗主窗
        View view = LayoutInflater.from(dialogs.context).inflate(R.layout.js_input_layout, null);

        TextView textView = view.findViewById(R.id.js_input_text);
        // prefill may be any object but must be non-null, since toString is called on it here on
        // the main thread.
        textView.setText(prefill.toString());

        // 执行对话框逻辑
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(dialogs.context, 0);
        builder.setView(view);
        builder.setTitle(title);
        builder.setPositiveButton("确定",
                (dialog, which) -> readInputValue(c, stringBuilder, dialog, which));
        builder.setNegativeButton("取消",
                (dialog, which) -> logCancelled(c, dialog, which));
        builder.setOnCancelListener(dialog -> c.countDown());

        // Keeps the shown dialog so focusInput can look up the field later.
        AlertDialog appDialog = builder.show();

        //延迟让输入框获取焦点
        Handler handler = new Handler(Looper.getMainLooper());
        // The 100 ms delay lets the dialog lay out before focus is requested, and focusInput skips
        // a field that is missing or not shown.
        handler.postDelayed(() -> focusInput(appDialog), 100);
    }

    public void confirm(String title, String msg, Callable callback) throws InterruptedException {
        // 构建确认框
        CountDownLatch c = new CountDownLatch(1);
        AtomicBoolean result = new AtomicBoolean(false);
        Log.d("debug", "执行弹窗");
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> buildConfirm(this, title, msg, result, c));
        c.await();
        // Runs on the calling script thread after the dialog closes, passing the Boolean choice as
        // the single argument with a null this.
        callback.call(org.mozilla.javascript.Context.getCurrentContext(), scope, null, new Object[]{result.get()});
        Log.d("debug", "执行弹窗完成");

    }

    static void readInputValue(CountDownLatch c, StringBuilder stringBuilder, DialogInterface dialogInterface, int which) {
        AlertDialog appDialog = (AlertDialog) dialogInterface;
        // This is the same id as the view filled in buildInput, now read back as the user's edited
        // text.
        EditText editText = (EditText) appDialog.findViewById(R.id.js_input_text);
        // If the view is missing, the latch is still released, so input returns an empty string
        // instead of waiting forever.
        if (editText == null) {
            c.countDown();
            return;
        }
        stringBuilder.append(editText.getText().toString());
        Log.d("debug", "获取到了值：" + editText.getText().toString());

        c.countDown();
    }

    private static void focusInput(AlertDialog dialog) {
        EditText editText = (EditText) dialog.findViewById(R.id.js_input_text);
        if (editText != null && editText.isShown()) {
            Log.d("debug", "获取焦点");
            editText.requestFocus();
        }
    }

    /**
     * The cancel button adds nothing to the buffer, so input returns an empty string.
     */
    static void logCancelled(CountDownLatch c, DialogInterface dialogInterface, int which) {
        Log.d("debug", "取消了");
        c.countDown();
    }

    static void markConfirmed(AtomicBoolean result, CountDownLatch c, DialogInterface dialogInterface, int which) {
        result.set(true);
        c.countDown();
    }

}
