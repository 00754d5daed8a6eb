package top.ralravex.script.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import executor.BackgroundExecutor;
import top.ralravex.script.R;

/**
 * The scripts' foreground service, driven by ForegroundServiceBridge: it keeps the process in the
 * foreground with a notification whose title and text the script sets, and runs the callbacks
 * that scripts registered each time it is started.
 */
public class RalravexScriptServerService extends Service {
    private static final String TAG = "RalravexScriptServer";
    private static final String CHANNEL_ID = "ralravex_script_server";
    private static final int NOTIFICATION_ID = 71002;

    public interface RegisterFunc {
        void run();
    }

    private static final List<RegisterFunc> listeners = new CopyOnWriteArrayList<>();
    private static volatile String title = "";
    private static volatile String content = "";
    private static volatile RalravexScriptServerService instance;

    public static void setContent(String title, String content) {
        RalravexScriptServerService.title = title == null ? "" : title;
        RalravexScriptServerService.content = content == null ? "" : content;
        RalravexScriptServerService service = instance;
        if (service != null) {
            NotificationManager manager = service.getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.notify(NOTIFICATION_ID, service.buildNotification());
            }
        }
    }

    public static void registerListener(RegisterFunc func) {
        if (func != null) {
            listeners.add(func);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification());
        for (RegisterFunc func : listeners) {
            // Script callbacks run off the main thread, each in its own Rhino context.
            BackgroundExecutor.execute(() -> runListener(func));
        }
        return START_NOT_STICKY;
    }

    private static void runListener(RegisterFunc func) {
        try {
            func.run();
        } catch (Exception e) {
            Log.w(TAG, "前台服务回调失败：" + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        instance = null;
        listeners.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification buildNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(R.string.script_service_channel), NotificationManager.IMPORTANCE_LOW));
            }
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(R.drawable.logo)
                .setContentTitle(title.isEmpty() ? getString(R.string.app_name) : title)
                .setContentText(content)
                .setOngoing(true)
                .build();
    }
}
