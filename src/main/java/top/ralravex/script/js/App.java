/*
 * Exposes Android actions to scripts through one Context: starting activities and services,
 * opening URLs and settings pages, reading package info, and posting notifications. notifyInput
 * blocks its thread until a quick-reply notification is answered, cancelled or times out. All
 * notifyInput calls share static state guarded by INPUT_LOCK: a generation counter, a result slot
 * and the latch of the newest call. completeNotifyInput fills the slot and releases that latch.
 * Every input notification uses id 71001, so a newer call replaces the notification of an older
 * one.
 */
package top.ralravex.script.js;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Scriptable;

import top.ralravex.script.MyApplication;
import top.ralravex.script.R;
import top.ralravex.script.func.ScriptContexts;

public class App {

    /**
     * Every instance method acts through this context. notifyInput prefers its application context
     * when one exists.
     */
    protected Context context;

    public App(Context context) {
        this.context = context;
    }

    public void startActivity(Intent intent) {
        this.context.startActivity(intent);
    }

    public ComponentName startService(Intent intent) {
        return this.context.startService(intent);
    }

    public void sendBroadcast(Intent intent) {
        this.context.sendBroadcast(intent);
    }

    /**
     * 返回项目
     */
    public void backApp() {
        // 1. 找出当前升起的 Activity（如果有）
        Activity activity = ScriptContexts.findActivity(context);
        // The target is chosen in order: the Activity found from the context, then the class
        // recorded by the application, then the package's launcher intent. If all three fail, the
        // method logs and returns without starting anything.
        Intent intent;
        if (activity != null) {
            // 前台有 Activity，复制它的类直接拉回
            intent = new Intent(this.context, activity.getClass());
        } else {
            // 2. 后台情况：用应用记录的当前 Activity
            MyApplication myApp = ScriptContexts.getScriptApplication(context);
            Class<?> cls = myApp != null ? myApp.getCurrentActivityClass() : null;
            if (cls != null) {
                intent = new Intent(this.context, cls);
            } else {
                // 3. 兜底：搜不到，就用主 LauncherActivity
                intent = this.context.getPackageManager().getLaunchIntentForPackage(this.context.getPackageName());
                if (intent == null) {
                    Log.e("App", "backApp: 无法解析返回 Activity");
                    return;
                }
            }
        }

        // 4. 如果是从非 Activity(Service/Broadcast 等)环境发起，需要 NEW_TASK
        if (!(this.context instanceof Activity)) {
            // Starting an Activity from a Service or receiver context needs NEW_TASK. SINGLE_TOP
            // with CLEAR_TOP brings an existing instance forward instead of stacking a new copy.
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
            );
        } else {
            // 如果本来就是在 Activity 里，直接复用
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
            );
        }

        this.context.startActivity(intent);
    }

    /**
     * 在通知栏直接弹出输入框并阻塞当前线程，直到用户在通知中输入或取消。
     *
     * @param title 通知标题
     * @param text  通知正文（提示文字）
     * @return 用户输入的文本；取消时为空字符串
     */
    public String notifyInput(String title, String text) throws InterruptedException {
        // A timeout of 0 means wait with no limit.
        return notifyInput(title, text, "输入内容", 0L, null);
    }

    /**
     * 同 {@link #notifyInput(String, String)}，可指定 {@code hint} 作为通知快捷回复的输入框提示。
     */
    public String notifyInput(String title, String text, String hint) throws InterruptedException {
        return notifyInput(title, text, hint, 0L, null);
    }

    /**
     * 同上，额外接受 {@code afterPosted} 回调：通知已发出后调用。
     */
    public String notifyInput(String title, String text, String hint, Callable afterPosted) throws InterruptedException {
        return notifyInput(title, text, hint, 0L, afterPosted);
    }

    /**
     * 推送通知输入框，{@code timeoutMillis} &gt; 0 时超时后撤下通知并返回空字符串；
     * 不大于 0 时无时限等待。{@code afterPosted} 可选，通知已发出后回调。
     */
    public String notifyInput(final String title, final String text, final String hint, long timeoutMillis, Callable afterPosted) throws InterruptedException {
        // The application context is used for the notification and its PendingIntents. The wrapped
        // context is the fallback when getApplicationContext returns null.
        final Context ctx = this.context.getApplicationContext() != null ? this.context.getApplicationContext() : this.context;
        final CountDownLatch latch;
        final int myGen;
        // Bumping the generation under the lock marks every older waiter as superseded. Resetting
        // the result to null separates "no answer yet" from a cancel, which stores "". Only the
        // latch stored here can be released by completeNotifyInput.
        synchronized (INPUT_LOCK) {
            myGen = ++inputGeneration;
            inputResult.set(null);
            latch = new CountDownLatch(1);
            inputLatch = latch;
        }
        // Stays true for an untimed wait, because await() returns only once the latch opens.
        boolean completed = true;
        try {
            // The notification is posted before afterPosted runs, and both happen on the calling
            // thread before it blocks. An exception from either goes to the RuntimeException
            // handler below.
            postInputNotification(ctx, title, text, hint);
            if (afterPosted != null) {
                callAfterPosted(afterPosted);
            }
            if (timeoutMillis <= 0) {
                latch.await();
            } else {
                completed = latch.await(timeoutMillis, TimeUnit.MILLISECONDS);
            }
            // The latch slot is cleared only if it is still ours, so a newer call's registration
            // survives.
            synchronized (INPUT_LOCK) {
                if (inputLatch == latch) {
                    inputLatch = null;
                }
                // A superseded call returns "" and leaves notification 71001 alone, because it now
                // shows the newer call's prompt.
                if (inputGeneration != myGen) {
                    return "";
                }
                // getAndSet consumes the answer, so it cannot leak into a later read. If the wait
                // timed out, or no result was ever stored, the value is null or completed is
                // false. Example: a 5000 ms timeout with no reply gives completed=false, so the
                // notification is removed and "" is returned.
                String value = inputResult.getAndSet("");
                if (!completed || value == null) {
                    // 超时或没有结果时移除本轮通知
                    cancelInputNotification(ctx);
                    return "";
                }
                return value;
            }
        } catch (InterruptedException e) {
            // On interrupt the notification is removed only if this call is still the newest one.
            // The InterruptedException is then rethrown to the script.
            synchronized (INPUT_LOCK) {
                // Only remove the notification if no newer call has taken over the shared id.
                if (inputGeneration == myGen) {
                    cancelInputNotification(ctx);
                }
            }
            throw e;
        } catch (RuntimeException e) {
            // 通知发出失败或回调出错时，清理本轮的 inputLatch
            cancelInputNotification(ctx);
            synchronized (INPUT_LOCK) {
                if (inputLatch == latch) {
                    inputLatch = null;
                }
            }
            throw e;
        }
    }

    private static final String INPUT_CHANNEL_ID = "ralravex_notify_input";
    private static final Object INPUT_LOCK = new Object();
    /**
     * null means no answer has arrived for the current generation. "" means a cancel, or a value
     * that was already consumed.
     */
    private static final AtomicReference<String> inputResult = new AtomicReference<>();
    /** 代际标记：每次 {@link #notifyInput} 调用递增，用于判断结果是否仍属于本次调用。 */
    private static int inputGeneration;
    /**
     * Holds the latch of the newest waiting call, or null after that call has finished.
     */
    private static CountDownLatch inputLatch;

    /**
     * Stores the answer and releases whichever call registered last. A null text becomes "", so a
     * cancel still counts as completed. If nobody is waiting, the value stays in the slot until
     * the next notifyInput resets it to null.
     */
    public static void completeNotifyInput(String text) {
        CountDownLatch latch;
        synchronized (INPUT_LOCK) {
            inputResult.set(text == null ? "" : text);
            latch = inputLatch;
        }
        if (latch != null) {
            latch.countDown();
        }
    }

    /**
     * 发出带快捷回复输入框的通知，回复或取消时触发 {@link NotifyInputReceiver} 广播。
     * 回复用的 PendingIntent 在 API 31+ 需为 {@code FLAG_MUTABLE}，系统才能填入输入结果。
     * 关闭系统生成的智能回复，让用户必须手动输入。
     */
    private static void postInputNotification(Context ctx, String title, String text, String hint) {
        // The channel is created on every post. Creating a channel whose id already exists does
        // not add a second channel.
        NotificationManager notificationManager = ctx.getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            NotificationChannel ch = new NotificationChannel(
                    INPUT_CHANNEL_ID,
                    "输入通知",
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("在通知栏直接回复，不离开当前页面");
            notificationManager.createNotificationChannel(ch);
        }

        // The reply PendingIntent must be mutable on API 31+ so the system can attach the typed
        // text. The cancel intent carries no input, so it stays immutable.
        int piFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        Intent replyIntent = new Intent(ctx, NotifyInputReceiver.class);
        replyIntent.setAction("top.ralravex.script.action.NOTIFY_INPUT_SUBMIT");
        // Fixed request codes with FLAG_UPDATE_CURRENT mean each post reuses and refreshes the
        // same two PendingIntents instead of creating new ones.
        PendingIntent replyPI = PendingIntent.getBroadcast(ctx, 71011, replyIntent, piFlags);

        Intent cancelIntent = new Intent(ctx, NotifyInputReceiver.class);
        cancelIntent.setAction("top.ralravex.script.action.NOTIFY_INPUT_CANCEL");
        PendingIntent cancelPI = PendingIntent.getBroadcast(ctx, 71012, cancelIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // A null or empty hint falls back to the default label, the same one the shorter overloads
        // pass.
        String hintText = hint != null && !hint.isEmpty() ? hint : "输入内容";
        HashSet<String> allowedDataTypes = new HashSet<>();
        Bundle extras = new Bundle();
        // The reply text is stored under NotifyInputReceiver.EXTRA_TEXT in the reply broadcast.
        RemoteInput remoteInput = new RemoteInput.Builder(NotifyInputReceiver.EXTRA_TEXT).setLabel(hintText).addExtras(extras).build();

        // 带输入框的“输入”按钮
        NotificationCompat.Action.Builder replyBuilder = new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_edit, "输入", replyPI);
        replyBuilder.addRemoteInput(remoteInput);
        // 不允许系统生成智能回复
        replyBuilder.setAllowGeneratedReplies(false);
        NotificationCompat.Action submitAction = replyBuilder.build();

        NotificationCompat.Action cancelAction = new NotificationCompat.Action.Builder(
                android.R.drawable.ic_menu_close_clear_cancel, "取消", cancelPI).build();

        NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx, INPUT_CHANNEL_ID);
        nb.setSmallIcon(R.drawable.logo);
        nb.setContentTitle(title == null ? "" : title);
        nb.setContentText(text == null ? "" : text);
        // 长文本样式，正文完整显示
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(text == null ? "" : text);
        nb.setStyle(bigTextStyle);
        nb.setPriority(Notification.PRIORITY_HIGH);
        nb.setCategory(Notification.CATEGORY_MESSAGE);
        nb.setVisibility(Notification.VISIBILITY_PUBLIC);
        // 点击后不自动消失、只提醒一次；用户划走通知时由 deleteIntent 发出取消广播
        nb.setAutoCancel(false);
        nb.setOnlyAlertOnce(true);
        // The cancel PendingIntent doubles as the delete intent, so swiping the notification away
        // sends the same cancel broadcast as the button.
        nb.setDeleteIntent(cancelPI);
        nb.addAction(submitAction);
        nb.addAction(cancelAction);
        Notification notification = nb.build();

        NotificationManagerCompat nmc = NotificationManagerCompat.from(ctx);
        // These checks run after the notification is built and throw instead of posting.
        // notifyInput's handler then clears the latch, so the caller does not block forever.
        if (!nmc.areNotificationsEnabled()) {
            throw new SecurityException("系统已关闭本应用通知");
        }
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("没有通知权限(POST_NOTIFICATIONS)");
        }
        // A fixed id means a repeated post replaces the earlier input notification rather than
        // adding one.
        nmc.notify(71001, notification);
    }

    private static void cancelInputNotification(Context ctx) {
        // The null tag matches the untagged notify call above.
        NotificationManagerCompat.from(ctx).cancel(null, 71001);
    }

    /**
     * 按包名启动应用
     */
    public void launch(String url) {
        Log.d("debug", "即将打开界面：" + url);
        // The launch intent is null when the package is missing or has no launcher activity. In
        // that case the method does nothing beyond logging.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(url);
        Log.d("debug", "即将打开界面：" + intent);
        if (intent != null) {
            startActivity(intent);
        }
    }

    public void gotoIntent(String url) {
        // The intent carries only the parsed URI and NEW_TASK, with no action or package, so the
        // system resolves it from the data alone.
        Intent intent = new Intent();
        intent.setData(Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * 打开页面
     */
    public void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK is added only outside an Activity, where starting without it would fail.
        if (!(this.context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);
    }

    /**
     * 给定页面，指定包
     */
    public void openUrl(String url, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setPackage(packageName);
        if (!(this.context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            // If the named package cannot handle the URL, the method retries without a package.
            // That retry can still throw ActivityNotFoundException when no app handles the URL.
            startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            openUrl(url);
        }
    }

    /**
     * 应用是否已安装
     */
    public boolean isAppInstalled(String appPackageName) {
        // Any NameNotFoundException reads as "not installed". That includes packages the system
        // hides from this app under package visibility rules.
        try {
            // 尝试获取包信息，若安装会成功返回
            context.getPackageManager().getPackageInfo(appPackageName, 0);
            return true;
        } catch (NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 包名
     */
    public String currentPackageName() {
        return context.getPackageName();
    }

    /**
     * 版本号
     */
    public int currentVersionCode() throws NameNotFoundException {
        // This throws NameNotFoundException only in the unusual case that the app cannot look
        // itself up.
        return this.packageInfo(this.currentPackageName()).versionCode;
    }

    /**
     * 版本名
     */
    public String currentVersionName() throws NameNotFoundException {
        return this.packageInfo(this.currentPackageName()).versionName;
    }

    /**
     * 打开指定包名的应用详情设置页面
     */
    public void openAppSetting(String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The settings screen identifies the app through a "package:" scheme URI. NEW_TASK is
        // added even when the context is an Activity.
        Uri uri = Uri.parse("package:" + packageName);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void notifySuccess(String title, String text) {
        try {
            // The permission is checked only on API 33+, where posting needs it at runtime.
            // Without it the call logs a warning and posts nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    Log.w("App", "notifySuccess: 未授予通知权限(POST_NOTIFICATIONS)，请到应用设置中开启");
                    return;
                }
            }
            String channelId = "deal_success_id";
            CharSequence channelName = "deal_success_name";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;/*通道的重要程度*/
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
            // A fixed request code with FLAG_UPDATE_CURRENT keeps a single content PendingIntent
            // and refreshes its target on each call.
            int requestCode = 1234;
            Intent notificationIntent;
            // Tapping the notification opens the current Activity's class when the context is an
            // Activity, and the launcher entry otherwise.
            if (context instanceof Activity) {
                notificationIntent = new Intent(context, ((Activity) context).getClass());
            } else {
                notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (notificationIntent == null) {
                    Log.e("App", "notifySuccess: 无法获取启动 Intent");
                    return;
                }
            }
            notificationIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
            );
            PendingIntent contentIntent = PendingIntent.getActivity(
                    context, requestCode, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new Notification.Builder(context, channelId)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(R.drawable.logo)
                    .setContentIntent(contentIntent)
                    .build();
            // The fixed id 1 makes each success notification replace the previous one. It does not
            // clash with the input notification's id 71001.
            int notificationId = 1/*Notification通知的唯一ID*/;
            NotificationManagerCompat.from(context).notify(notificationId, notification);
        } catch (Exception e) {
            Log.e("App", "notifySuccess 失败", e);
        }

    }

    /**
     * 获取APP的包信息
     */
    public PackageInfo packageInfo(String url) throws NameNotFoundException {
        // Flags 0 requests the basic PackageInfo, which still includes versionCode and
        // versionName.
        return context.getPackageManager().getPackageInfo(url, 0);
    }

    /**
     * 获取指定应用的版本号
     */
    public int getAppVersionCode(String packageName) throws NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
    }

    /**
     * 获取指定应用的版本名
     */
    public String getAppVersionName(String packageName) throws NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
    }

    /** 通知已发出后同步调用回调；当前线程未进入 Rhino Context 时临时进入并在结束后退出。 */
    private static void callAfterPosted(Callable afterPosted) {
        // A Rhino Context is bound per thread. If the calling thread has none, one is entered and
        // then exited in finally, so the thread is not left holding a context.
        org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.getCurrentContext();
        boolean exitWhenDone = false;
        if (cx == null) {
            cx = org.mozilla.javascript.Context.enter();
            exitWhenDone = true;
        }
        try {
            // The callback runs in the scope where the function was defined, which serves as both
            // scope and this. A Callable that is not Scriptable gets a null scope. It is called
            // with no arguments, and anything it throws propagates to notifyInput.
            Scriptable scope = afterPosted instanceof Scriptable
                    ? ((Scriptable) afterPosted).getParentScope() : null;
            afterPosted.call(cx, scope, scope, new Object[0]);
        } finally {
            if (exitWhenDone) {
                org.mozilla.javascript.Context.exit();
            }
        }
    }

}
