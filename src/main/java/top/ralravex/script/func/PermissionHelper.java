/*
 * Static helpers for Android runtime permissions and special settings pages. Grants are checked
 * with ActivityCompat, and requestPermissions stores a "permission_requested_" flag per permission
 * in ScriptDb. shouldRequestPermissions and shouldRequestBluetoothPermission read that flag to
 * tell a permission asked before, with no rationale to show, from one never asked, so they only
 * return true after requestPermissions has run. The accessibility helpers share the static
 * appContext and lastRebindTime: ensureAccessibilityEnabled stores a context and calls
 * rebindAccessibilityService, which allows at most one rebind per 3 seconds. Activity-result
 * requests are posted to the UI thread through DispatchRunnable with a launcher taken from
 * PermissionActivity.
 */
package top.ralravex.script.func;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.ActivityCompat;

import app.callbacks.PermissionActivity;
import app.dispatch.DispatchRunnable;

import com.google.android.accessibility.selecttospeak.SelectToSpeakService;

import java.util.ArrayList;
import java.util.List;

import top.ralravex.script.MyApplication;

public abstract class PermissionHelper {
    /**
     * Set to "screenCapture" by requestScreenCapture just before the capture intent is posted;
     * nothing in this class reads it.
     */
    public static String pendingAction;
    /**
     * Application context saved by ensureAccessibilityEnabled and used as its fallback when it is
     * called with null.
     */
    public static Context appContext;
    /**
     * Uptime in milliseconds of the last rebind attempt; rebindAccessibilityService ignores calls
     * within 3000 ms of it. It starts at 0, so the first call is throttled only if uptime is under
     * 3 s.
     */
    public static long lastRebindTime;
    public static Intent projectionIntent;

    public static int getBluetoothPermissionRequestCode() {
        return 12801;
    }

    /**
     * Reads the "isAccessibilityQuick" flag, opening a new ScriptDb on each call.
     */
    public static boolean isAccessibilityQuickOn(Context context) {
        ScriptDb db = new ScriptDb(context);
        return db.getBoolean("isAccessibilityQuick");
    }

    /**
     * Checks whether this package's SelectToSpeakService appears in the secure setting of enabled
     * accessibility services. The setting is a colon-separated list of flattened component names
     * such as "pkg/.Svc:other/.Svc", compared case-insensitively. A null or empty setting gives
     * false. A true result only shows the service is switched on in settings.
     */
    public static boolean isAccessibilityServiceEnabled(Context context) {
        String info = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (TextUtils.isEmpty(info)) return false;
        ComponentName cn = new ComponentName(context, SelectToSpeakService.class);
        String target = cn.flattenToString();
        for (String s : info.split(":")) {
            if (s.equalsIgnoreCase(target)) return true;
        }
        return false;
    }

    /**
     * 无障碍已开启但服务未连接时尝试重绑；在非主线程上最多等待 4 秒服务连接。
     */
    public static boolean ensureAccessibilityEnabled(Context context) {
        // Returns true at once when SelectToSpeakService.c() is already true, and no context is
        // needed in that case.
        if (SelectToSpeakService.c()) return true;
        // Prefers the argument's application context. With null it falls back to the appContext
        // saved by an earlier call, and returns false if none was ever saved.
        Context ctx = context != null ? context.getApplicationContext() : appContext;
        if (ctx == null) return false;
        // If the service is not switched on in settings, a rebind cannot help, so false is
        // returned and settings are left unchanged.
        if (!isAccessibilityServiceEnabled(ctx)) return false;
        appContext = ctx;
        rebindAccessibilityService(ctx);
        // On the main thread this returns false right after starting the rebind. The rebind
        // finishes through a 600 ms delayed post to this same looper, so blocking here would hold
        // that post back.
        if (Looper.myLooper() == Looper.getMainLooper()) return false;
        // Polls every 200 ms for at most 4000 ms of uptime, which is about 20 sleeps, and stops
        // early once SelectToSpeakService.c() turns true.
        long deadline = SystemClock.uptimeMillis() + 4000L;
        while (!SelectToSpeakService.c() && SystemClock.uptimeMillis() < deadline) {
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return SelectToSpeakService.c();
    }

    public static boolean shouldRequestBluetoothPermission(PermissionActivity activity) {
        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime permissions only from Android 12 (S),
        // so older devices return false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false;
        String connectPerm = Manifest.permission.BLUETOOTH_CONNECT;
        String scanPerm = Manifest.permission.BLUETOOTH_SCAN;
        boolean needConnect = ActivityCompat.checkSelfPermission(activity, connectPerm) != PackageManager.PERMISSION_GRANTED;
        boolean needScan = ActivityCompat.checkSelfPermission(activity, scanPerm) != PackageManager.PERMISSION_GRANTED;
        if (!needConnect && !needScan) return false;
        // The history flag is the one requestPermissions writes. Without it, a false rationale
        // result cannot be told apart from a permission that was never requested.
        ScriptDb db = new ScriptDb(activity);
        boolean connectReq = db.getBoolean("permission_requested_" + connectPerm);
        boolean scanReq = db.getBoolean("permission_requested_" + scanPerm);
        boolean connectPd = ActivityCompat.shouldShowRequestPermissionRationale(activity, connectPerm);
        boolean scanPd = ActivityCompat.shouldShowRequestPermissionRationale(activity, scanPerm);
        // A permission counts only if it is missing, was requested before through
        // requestPermissions, and shouldShowRequestPermissionRationale(...) is false for it.
        boolean shouldConn = needConnect && connectReq && !connectPd;
        boolean shouldScan = needScan && scanReq && !scanPd;
        // Either permission qualifying is enough. For example, CONNECT granted and SCAN denied,
        // requested before and with no rationale, gives true.
        return shouldConn || shouldScan;
    }

    /**
     * A missing PowerManager, or any exception from the call, counts as not ignored; the exception
     * is logged.
     */
    public static boolean isBatteryOptimizationIgnored(Context context) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm == null) return false;
            return pm.isIgnoringBatteryOptimizations(context.getPackageName());
        } catch (Exception e) {
            Log.w("Permission", "isIgnoringBatteryOptimizations: " + e.getMessage());
            return false;
        }
    }

    /**
     * Picks read permissions by API level: media images and video on 13 and up,
     * READ_EXTERNAL_STORAGE on 10 to 12, and also WRITE_EXTERNAL_STORAGE below 10. On 13 and up
     * this set is smaller than the one requestStoragePermission asks for.
     */
    public static boolean hasStoragePermission(PermissionActivity activity) {
        List<String> permissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
            permissions.add(Manifest.permission.READ_MEDIA_VIDEO);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // The result comes from shouldRequestPermissions, not from a plain grant check. All
        // granted gives false, and so does a denied permission that was never requested.
        return shouldRequestPermissions(activity, permissions.toArray(new String[0]));
    }

    /**
     * 检查指定权限的请求情况
     *
     * @param permissions 需要检查的权限数组
     *
     * @return boolean 全部已授予时返回 false
     */
    public static boolean shouldRequestPermissions(PermissionActivity activity, String[] permissions) {
        // Returns true only if some permission is still denied, shouldShowRequestPermissionRationale(...) is false for it, and
        // it was requested before. An empty array returns false.
        boolean needRequest = false;

        // 第一步：检查是否有未授予的权限
        for (String permission : permissions) {
            // This first pass only finds out whether any permission is missing, stopping at the
            // first one.
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                needRequest = true;
                break;  // 发现未授予的权限，立即跳出循环
            }
        }

        // 如果全部已授予，直接返回 false
        if (!needRequest) return false;

        // 第二步：检查权限请求历史记录
        ScriptDb activity1 = new ScriptDb(activity);
        // The second pass checks each permission again on its own. It skips a granted permission,
        // one that still has a rationale to show, and one with no stored request flag.
        for (String permission : permissions) {
            // 返回 true 的条件包括：
            // 1. 权限未授予
            // 2. 之前已请求过该权限（permission_requested_xxx 存在）
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) &&
                    activity1.getBoolean("permission_requested_"+permission)) {
                return true;  // 发现符合条件的权限，立即返回true
            }
        }
        // Reached when each missing permission either still has a rationale or was never
        // requested, for example on first launch.
        return false;
    }

    /**
     * 打开无障碍设置页面
     */
    public static void openAccessibilitySettings(Context context) {
        Log.d("debug", "openFloatWindow");
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        // Started without FLAG_ACTIVITY_NEW_TASK; Android refuses such a start from a non-Activity
        // context.
        context.startActivity(intent);
    }

    /**
     * 打开悬浮窗权限设置页面
     */
    public static void openOverlayPermissionSettings(Context context) {
        // The "package:" URI makes the overlay settings page open for this app.
        Intent intent = new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName())
        );
        context.startActivity(intent);
    }

    /**
     * Open the system settings page for ignoring battery optimizations (started with FLAG_ACTIVITY_NEW_TASK).
     * Falls back to the app details settings page if it cannot be opened.
     */
    public static void openBatteryOptimizationSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.w("Permission", "openIgnoreBatteryOptimizationSettings: " + e.getMessage());
            // The fallback does not start the page directly; it posts the start to the main
            // thread.
            openAppDetailsSettings(context);
        }
    }

    public static void openAllFilesAccessSettings(PermissionActivity activity) {
        try {
            // First tries the per-app all-files page for this package. Any exception, such as no
            // activity handling the intent, leads to the general all-files list, whose start has
            // no catch.
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (Exception e) {
            // 如果上面的Intent不可用，尝试打开通用设置页面
            Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
            activity.startActivity(intent);
        }
    }

    /** Open the application details settings page (system settings) for the current app. */
    public static void openAppDetailsSettings(Context context) {
        // Uses the Activity found from the context when there is one, otherwise the application
        // context.
        Activity runningActivity = ScriptContexts.findActivity(context);
        Context activityContext = runningActivity != null ? runningActivity : context.getApplicationContext();

        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activityContext.getPackageName(), null));
        // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        if (!(activityContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The start is wrapped in a DispatchRunnable and run on the main thread. It uses the
        // activity's runOnUiThread when an activity exists, otherwise a post to the main looper,
        // so any thread may call this.
        Runnable startSettings = new DispatchRunnable(15, activityContext, intent);
        if (runningActivity != null) {
            runningActivity.runOnUiThread(startSettings);
        } else {
            new Handler(Looper.getMainLooper()).post(startSettings);
        }
    }

    /**
     * 无障碍已开启但服务未连接时，先从 enabled_accessibility_services 中摘掉本服务，
     * 600ms 后用原值执行 SettingsRunnable（3 秒内最多执行一次）。
     */
    public static void rebindAccessibilityService(Context context) {
        // Does nothing when SelectToSpeakService.c() is already true or when the service is not
        // switched on in settings.
        if (SelectToSpeakService.c()) return;
        if (!isAccessibilityServiceEnabled(context)) return;
        long now = SystemClock.uptimeMillis();
        // Throttle: with attempts at 10000 ms and 11500 ms, the second returns here. The time is
        // stored before the settings write, so a failed write still blocks retries for 3 s.
        if (now - lastRebindTime < 3000L) return;
        lastRebindTime = now;

        ComponentName cn = new ComponentName(context, SelectToSpeakService.class);
        String myComp = cn.flattenToString();
        String info = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // Reads the setting again to rebuild it; an empty value leaves nothing to remove.
        if (TextUtils.isEmpty(info)) return;

        // Rebuilds the colon list without this service and without empty entries. For example,
        // "a/.A:me/.Svc::b/.B" becomes "a/.A:b/.B".
        StringBuilder others = new StringBuilder();
        for (String s : info.split(":")) {
            if (s.isEmpty() || s.equalsIgnoreCase(myComp)) continue;
            if (others.length() > 0) others.append(':');
            others.append(s);
        }

        // Writing a secure setting needs WRITE_SECURE_SETTINGS; without it the SecurityException
        // is logged and nothing is posted. On success the original value goes to SettingsRunnable,
        // which runs on the main looper 600 ms later.
        try {
            Settings.Secure.putString(context.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, others.toString());
            Log.d("debug", "无障碍服务未连接，先摘掉开关");
            new Handler(Looper.getMainLooper()).postDelayed(new SettingsRunnable(context, 1, info), 600L);
        } catch (SecurityException e) {
            Log.e("debug", "重新绑定无障碍失败，缺少 WRITE_SECURE_SETTINGS：" + e.getMessage());
        }
    }

    /**
     * On Android 11 and up, all-files access means no request is made. Otherwise the permissions
     * for the API level are passed to requestPermissions.
     */
    public static void requestStoragePermission(PermissionActivity activity) {
        List<String> permissions = new ArrayList<String>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ (API 33+)
            if (Environment.isExternalStorageManager()) {
                // 已拥有管理所有文件权限，无需申请普通权限
                return;
            }
            permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
            permissions.add(Manifest.permission.READ_MEDIA_VIDEO);
            permissions.add(Manifest.permission.READ_MEDIA_AUDIO);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ (API 30+)
            if (Environment.isExternalStorageManager()) {
                // 已拥有管理所有文件权限，无需申请普通权限
                return;
            }
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10 (API 29)
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            // Android 9及以下 (API 28-)
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        requestPermissions(activity, permissions.toArray(new String[0]));
    }

    /**
     * 批量申请权限
     *
     * @param permissions 需要申请的权限数组
     *
     */
    public static void requestPermissions(PermissionActivity activity, String[] permissions) {
        // 遍历检查哪些权限尚未授予
        for (String permission : permissions) {
            // At the first missing permission, every entry of the array, granted ones included, is
            // flagged as requested, and the whole array is launched once. Entries after it are not
            // checked.
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                // 记录所有本次请求的权限状态（无论最终是否授予）
                ScriptDb activity1 = new ScriptDb(activity);
                for (String p : permissions) {
                    // 标记本次请求过的所有权限（permission_requested_xxx=true）
                    activity1.putBoolean("permission_requested_" + p, true);
                }

                // 通过 ActivityResultLauncher 发起权限请求
                ActivityResultLauncher permissionLauncher = activity.getPermissionLauncher();
                if (permissionLauncher == null) {
                    Log.e("Permission", "PermissionLauncher 未初始化，请确保在 Activity onCreate 中已注册");
                    return;
                }
                // The launch is posted to the UI thread with the full array. Results go to the
                // callback the launcher was registered with.
                activity.runOnUiThread(new DispatchRunnable(14, permissionLauncher, permissions));
                return;
            }
        }
        // Reached only when every permission is granted, which includes an empty array.
        Log.d("Permission", "所有权限已授予");
    }

    // 申请录屏权限
    public static void requestScreenCapture(PermissionActivity activity) {
        // No request is made while the application already holds a MediaProjection.
        MyApplication myApplication = (MyApplication) activity.getApplication();
        if (myApplication.getMediaProjection() != null) {
            return;
        }
        ActivityResultLauncher launcher = activity.getLauncher();
        if (launcher == null) {
            Log.e("Permission", "screenCapture: ActivityResultLauncher 未注册");
            return;
        }

        MediaProjectionManager projectionManager =
                (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent captureIntent = projectionManager.createScreenCaptureIntent();

        // Set before the launch is posted, so the value is in place when the launch runs.
        pendingAction = "screenCapture";
        activity.runOnUiThread(new DispatchRunnable(13, launcher, captureIntent));
    }
}
