/*
 * Exposes floating dialogs and toasts to scripts by forwarding calls to the shared FloatService
 * instance, and each entry point quietly does nothing when that service is absent. Toasts are
 * posted to the main looper and check for the service only when the posted task runs. confirm is
 * the one blocking call. It builds the dialog on the UI thread, waits for it, and hands a
 * FloatDialog to a script callback on a fresh thread. It then blocks until a button press or a
 * true return from the callback opens a shared latch.
 */
package top.ralravex.script.js.floatDialogs;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Scriptable;

import top.ralravex.script.R;
import top.ralravex.script.service.FloatService;

public class FloatDialogs {
    private final Context context;
    /**
     * Stays null with the context-only constructor, in which case confirm throws instead of
     * running its callback.
     */
    private Scriptable scope; // 用于执行 Callable 类型的 callback

    public FloatDialogs(Context context, Scriptable scope) {
        this.context = context;
        this.scope = scope;
    }

    public FloatDialogs(Context context) {
        this.context = context;
    }

    /**
     * 显示悬浮基础对话框
     *
     * @param text 消息
     */
    public void show(String text) {
        FloatService floatService = FloatService.floatService;
        if (floatService == null) {
            return;
        }
        floatService.dialog(text);
    }

    /**
     * 显示悬浮带标题的对话框
     *
     * @param title 标题
     * @param text  消息
     */
    public void show(String title, String text) {
        FloatService floatService = FloatService.floatService;
        if (floatService == null) {
            return;
        }
        floatService.dialog(title, text);
    }

    /**
     * 显示悬浮基础吐丝
     *
     * @param text 消息
     */
    public void toast(String text) {
        // Posting lets scripts call this from any thread; the toast itself is shown later, on the
        // UI thread.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> showToastText(text));
    }

    /**
     * 显示悬浮长吐丝
     *
     * @param text 消息
     */
    public void toastLong(String text) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> showLongToastText(text));
    }

    /**
     * 关闭全部悬浮框
     */
    public void closeAll() {
        FloatService floatService = FloatService.floatService;
        if (floatService == null) {
            return;
        }
        floatService.closeAllDialogs();
    }

    /**
     * 显示确认对话框
     *
     * @param title            标题
     * @param message          内容
     * @param positiveText     确认按钮文字
     * @param negativeText     取消按钮文字
     * @param positiveCallback 回调，接收 FloatDialog，返回 true 时关闭对话框并视为确认
     * @return 是否确认
     */
    public boolean confirm(String title, String message, String positiveText,
                           String negativeText, Callable positiveCallback) throws InterruptedException {
        FloatService floatService = FloatService.floatService;
        if (floatService == null) {
            return false;
        }

        if (scope == null) {
            throw new IllegalStateException("FloatDialogs must be initialized with scope to use confirm method");
        }

        // latch opens on the first of these events: either button is pressed, the callback returns
        // true, or createConfirmView finds no service. result records the answer, and any later
        // countDown on the opened latch has no effect.
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicBoolean result = new AtomicBoolean(false);
        final AtomicReference<View> dialogViewRef = new AtomicReference<>();
        final AtomicReference<TextView> contentTextViewRef = new AtomicReference<>();

        // 在 UI 线程创建对话框
        final CountDownLatch viewCreated = new CountDownLatch(1);
        // viewCreated is a separate latch for view creation, and the finally block releases it
        // even if building the view throws. The caller must not be the main thread, because it
        // waits for a task queued on the main looper.
        new android.os.Handler(android.os.Looper.getMainLooper())
                .post(() -> {
                    try {
                        createConfirmView(latch, title, message, positiveText,
                                negativeText, result, dialogViewRef, contentTextViewRef);
                    } finally {
                        viewCreated.countDown();
                    }
                });

        // 等待视图创建完成
        viewCreated.await();

        // 创建 FloatDialog 实例用于 JS 交互
        FloatDialog floatDialog = new FloatDialog(contentTextViewRef.get(), dialogViewRef.get());

        // 在后台线程中异步执行 JavaScript 回调
        new Thread(() -> invokeConfirmCallback(floatDialog, positiveCallback, dialogViewRef, result, latch)).start();

        // 等待用户响应
        latch.await();

        // The caller has blocked twice before this point: once until the view existed, then on
        // latch. If no service was found, the view references are null and the FloatDialog's
        // setContent does nothing. The callback runs on its own thread, so the script can update
        // the dialog while this thread waits.
        return result.get();
    }

    /**
     * 创建确认对话框视图
     */
    private static void createConfirmView(CountDownLatch latch, String title,
                                          String message, String positiveText, String negativeText,
                                          AtomicBoolean result, AtomicReference<View> dialogViewRef,
                                          AtomicReference<TextView> contentTextViewRef) {
        FloatService floatService = FloatService.floatService;
        if (floatService == null) {
            Log.w("FloatDialogs", "confirm skipped: FloatService is null");
            // Counting down here lets confirm return false instead of waiting on a dialog that was
            // never shown.
            latch.countDown();
            return;
        }
        View dialogView = floatService
                .createConfirmDialog(title, message, positiveText, negativeText,
                        () -> acceptAndCount(result, latch),
                        () -> cancelAndCount(result, latch));

        dialogViewRef.set(dialogView);
        // 获取内容TextView用于动态更新
        TextView contentTextView = dialogView.findViewById(R.id.process_name);
        // The text view with id process_name in the confirm layout is the one that
        // FloatDialog.setContent rewrites.
        contentTextViewRef.set(contentTextView);
    }

    // 接受按钮处理
    private static void acceptAndCount(AtomicBoolean result, CountDownLatch latch) {
        result.set(true);
        latch.countDown();
    }

    // 取消按钮处理
    private static void cancelAndCount(AtomicBoolean result, CountDownLatch latch) {
        result.set(false);
        latch.countDown();
    }

    /**
     * 在后台线程执行确认回调
     */
    private void invokeConfirmCallback(FloatDialog dialog, Callable callback,
                                       AtomicReference<View> dialogViewRef, AtomicBoolean result, CountDownLatch latch) {
        try {
            // Rhino contexts are bound to the current thread, so this new thread must enter its
            // own context before calling the function and exit it in the finally block.
            org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
            try {
                Object[] args = new Object[1];
                args[0] = org.mozilla.javascript.Context.javaToJS(dialog, scope);

                // 在 JS 引擎中执行回调
                Object retval = callback.call(cx, scope, scope, args);

                // 根据回调返回值决定是否关闭对话框
                if (retval != null && retval instanceof Boolean && (Boolean) retval) {
                    new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> removeDialogView(dialogViewRef));
                    if (!result.get()) {
                        result.set(true);
                        latch.countDown();
                    }
                }
            } finally {
                org.mozilla.javascript.Context.exit();
            }
        } catch (Exception e) {
            // An exception from the script is only logged; the latch stays closed, so confirm
            // keeps waiting for a button.
            Log.e("FloatDialogs", "Error in confirm callback", e);
        }
    }

    /**
     * 移除确认对话框
     */
    private static void removeDialogView(AtomicReference<View> dialogViewRef) {
        if (dialogViewRef.get() != null) {
            FloatService floatService = FloatService.floatService;
            if (floatService == null) {
                return;
            }
            floatService.removeDialog(dialogViewRef.get());
        }
    }

    /**
     * 设置悬浮窗是否可点击
     */
    public void setFloatWindowClickable(boolean clickable) {
        FloatService floatService = FloatService.floatService;
        if (floatService == null) {
            return;
        }
        floatService.setClickable(clickable);
    }

    /**
     * 设置悬浮窗是否可见
     */
    public void setFloatWindowVisible(boolean visible) {
        FloatService floatService = FloatService.floatService;
        if (floatService == null) {
            return;
        }
        floatService.setFloatWindowVisible(visible);
    }

    /**
     * 显示短吐丝
     */
    private static void showToastText(String text) {
        FloatService floatService = FloatService.floatService;
        if (floatService == null) {
            Log.w("FloatDialogs", "toast skipped: FloatService is null, text=" + text);
            return;
        }
        floatService.shortToast(text);
    }

    /**
     * 显示长吐丝
     */
    private static void showLongToastText(String text) {
        FloatService floatService = FloatService.floatService;
        if (floatService == null) {
            Log.w("FloatDialogs", "toastLong skipped: FloatService is null, text=" + text);
            return;
        }
        floatService.longToast(text);
    }
}
