package com.google.android.accessibility.selecttospeak;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import top.ralravex.script.func.PermissionHelper;
import top.ralravex.script.js.Events;

/**
 * The app's own accessibility service. While connected, {@link #b} is the running instance (the
 * node finder, gestures and the accessibility overlays use it), {@link #d} the package and
 * {@link #c} the activity in the foreground. Every accessibility event and, while a script
 * observes keys, every key event goes on to the script events.
 */
public class SelectToSpeakService extends AccessibilityService {

    /** The connected instance, null while the service is not connected. */
    public static SelectToSpeakService b;
    /** Class name of the activity in the foreground. */
    public static String c = "";
    /** Package in the foreground. */
    public static String d = "";

    private static volatile boolean connected;

    /** True while the service is connected to the system. */
    public static boolean c() {
        return connected && b != null;
    }

    /**
     * Connected and able to read the active window's nodes. A service that the system still lists
     * as enabled but that no longer gets a node tree counts as dead.
     */
    public static boolean isServiceAlive() {
        SelectToSpeakService service = b;
        if (!c()) {
            return false;
        }
        try {
            AccessibilityNodeInfo root = service.getRootInActiveWindow();
            return root != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Quick mode reads only the nodes that matter for accessibility and gets every event without
     * delay; normal mode also reports the views that are not important for accessibility, so the
     * node tree is complete. With apply false only the info is prepared for the next connect.
     */
    public void a(boolean quick, boolean apply) {
        AccessibilityServiceInfo info = getServiceInfo();
        if (info == null) {
            return;
        }
        if (quick) {
            info.flags &= ~AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
            info.notificationTimeout = 0;
        } else {
            info.flags |= AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
            info.notificationTimeout = 100;
        }
        if (apply) {
            setServiceInfo(info);
        }
        Log.d("debug", "无障碍模式：" + (quick ? "快速" : "普通"));
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        b = this;
        connected = true;
        a(PermissionHelper.isAccessibilityQuickOn(this), true);
        Log.d("debug", "无障碍服务已连接");
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) {
            return;
        }
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && event.getPackageName() != null) {
            d = event.getPackageName().toString();
            // Dialogs, toasts and menus change the window too; only a real activity becomes the
            // current activity.
            if (event.getClassName() != null) {
                String className = event.getClassName().toString();
                try {
                    getPackageManager().getActivityInfo(new ComponentName(d, className), 0);
                    c = className;
                } catch (PackageManager.NameNotFoundException ignored) {
                    // not an activity
                }
            }
        }
        Events.dispatchAccessibility(event);
    }

    /** Key events are observed only; they always reach the app in the foreground. */
    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        Events.dispatchKey(event);
        return false;
    }

    @Override
    public void onInterrupt() {
        Log.d("debug", "无障碍服务被打断");
    }

    @Override
    public boolean onUnbind(android.content.Intent intent) {
        connected = false;
        b = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        connected = false;
        if (b == this) {
            b = null;
        }
        super.onDestroy();
    }
}
