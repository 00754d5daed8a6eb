package top.ralravex.script.service;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

/**
 * The notification listener that NotificationBridge turns on and off (component enabled state).
 * Once the user has granted notification access, each posted or removed notification is handed
 * to the listener that the script set, as package, title and text.
 */
public class NotificationService extends NotificationListenerService {
    private static final String TAG = "NotificationService";

    public interface OnNotificationReceived {
        void onNotification(String packageName, String title, String text);

        void onNotificationRemoved(String packageName, String title, String text);
    }

    private static volatile OnNotificationReceived onNotificationReceived;

    public static void setOnNotificationReceived(OnNotificationReceived listener) {
        onNotificationReceived = listener;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        OnNotificationReceived listener = onNotificationReceived;
        if (listener == null || sbn == null) {
            return;
        }
        try {
            listener.onNotification(sbn.getPackageName(), extra(sbn, Notification.EXTRA_TITLE), extra(sbn, Notification.EXTRA_TEXT));
        } catch (Exception e) {
            Log.w(TAG, "通知回调失败：" + e.getMessage());
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        OnNotificationReceived listener = onNotificationReceived;
        if (listener == null || sbn == null) {
            return;
        }
        try {
            listener.onNotificationRemoved(sbn.getPackageName(), extra(sbn, Notification.EXTRA_TITLE), extra(sbn, Notification.EXTRA_TEXT));
        } catch (Exception e) {
            Log.w(TAG, "通知移除回调失败：" + e.getMessage());
        }
    }

    private static String extra(StatusBarNotification sbn, String key) {
        Notification notification = sbn.getNotification();
        Bundle extras = notification == null ? null : notification.extras;
        CharSequence value = extras == null ? null : extras.getCharSequence(key);
        return value == null ? "" : value.toString();
    }
}
