/*
 * Runs a local HTTP server on port 8080 as a foreground service, with an ongoing notification that
 * shows the device's local address and a stop button. onCreate registers a receiver for a
 * package-scoped stop action, reads the local IP, posts the notification and then starts the
 * server; an IOException during that setup stops the service again. The notification's button
 * sends the stop broadcast back to that receiver, which calls stopSelf, and onDestroy unregisters
 * the receiver and stops the server. Removing the app's task also stops the service.
 */
package top.ralravex.script.service;

import androidx.core.app.NotificationCompat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import Messages.ErrorFormatter;
import android.util.Log;

import java.io.IOException;

import top.ralravex.script.R;
import top.ralravex.script.func.ScriptUtils;
import top.ralravex.script.service.http.MyHttpService;
import foreground.ForegroundCompat;

public class HttpServerService extends Service {

    private static final int NOTIFICATION_ID = 1; // Static ID for the notification
    private static final String CHANNEL_ID = "HttpServerService";
    /**
     * Prefixed with the package name, so the stop action is distinct for each installed package.
     */
    private static final String ACTION_SUFFIX = ".service.STOP_HTTP_SERVER_SERVICE";
    private final int port = 8080;
    /**
     * Stays empty until onCreate fills it, and it must be filled before getNotification builds the
     * address text.
     */
    private String ip = "";
    private MyHttpService httpServer;
    private BroadcastReceiver stopServiceReceiver;

    public HttpServerService() {
    }

    private void createNotificationChannel() {

        // Low importance posts the channel's notifications without sound.
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "节点查看器",
                importance
        );
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    private Notification getNotification() {
// Intent to stop the service
        Intent stopIntent = new Intent(getStopServiceAction());
        // Makes the broadcast explicit to this app, so it can reach the receiver that is
        // registered as not exported.
        stopIntent.setPackage(getPackageName());

// 根据Android版本选择合适的PendingIntent标志
        PendingIntent stopPendingIntent;
        // From Android 12 a PendingIntent must declare its mutability. The fixed request code 1001
        // together with FLAG_UPDATE_CURRENT means repeated calls reuse one PendingIntent rather
        // than adding new ones.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            stopPendingIntent = PendingIntent.getBroadcast(
                    this,
                    1001, // Unique request code
                    stopIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE // Use IMMUTABLE
            );
        } else {
            stopPendingIntent = PendingIntent.getBroadcast(
                    this,
                    1001, // Unique request code
                    stopIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
        }

// Create the action
        NotificationCompat.Action stopAction = new NotificationCompat.Action.Builder(
                android.R.drawable.ic_menu_close_clear_cancel,
                "停止服务",
                stopPendingIntent
        ).build();

        String text = "http://" + ip + ":8080";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);

        builder.setContentTitle("节点查看器");
        builder.setContentText(text);
        builder.setSmallIcon(R.drawable.ic_server);
        // Minus one is the low priority level, which matches the channel's low importance on
        // devices that ignore channels.
        builder.setPriority(-1);
        builder.setCategory(Notification.CATEGORY_SERVICE);
        // Ongoing notifications can't be swiped away, so the stop action or removing the task is
        // how the user ends the service.
        builder.setOngoing(true);
        builder.addAction(stopAction);
        return builder.build();

    }

    private String getStopServiceAction() {
        return getPackageName() + ACTION_SUFFIX;
    }

    private void registerStopServiceReceiver() {
        stopServiceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String expectedAction = getStopServiceAction();
                String receivedAction = intent.getAction();
                Log.d(CHANNEL_ID, "收到广播，期望Action: " + expectedAction + ", 实际Action: " + receivedAction);
                // Only the exact stop action stops the service, and any other action is just
                // logged.
                if (expectedAction.equals(receivedAction)) {
                    Log.d(CHANNEL_ID, "收到停止服务的广播，准备停止服务");
                    stopSelf();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(getStopServiceAction());

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) { // API 33
            // On API 33+ the receiver must be registered as exported or not exported.
            registerReceiver(stopServiceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Below Android 13 only senders that hold the app's signature permission get through.
            registerReceiver(stopServiceReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        Log.d(CHANNEL_ID, "BroadcastReceiver已注册，Action: " + getStopServiceAction());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so clients can only start this service, not bind to it.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before the step that can fail, so the stopSelf in the catch still leads to
        // onDestroy, which finds a receiver to unregister.
        registerStopServiceReceiver();
        // Read before the notification is built because the notification text includes this
        // address.
        ip = ScriptUtils.getLocalIp();
        try {
            createNotificationChannel();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                ForegroundCompat.startForeground(this, getNotification());
            } else {
                startForeground(NOTIFICATION_ID, getNotification());
            }
            // The server starts only after the service is in the foreground, and a failing start
            // jumps to the catch.
            httpServer = new MyHttpService(port, getApplicationContext());
            httpServer.start();
            Log.d("debug", "Http服务开启了，地址是：" + ip + ":" + port);
        } catch (IOException e) {
            Log.e("debug", "Http服务开启失败，原因是： " + e.getMessage());
            // Left null so onDestroy does not try to stop a server that never started.
            httpServer = null;
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (stopServiceReceiver != null) {
            // A failed unregister is logged and not rethrown, so the server below is still
            // stopped.
            try {
                unregisterReceiver(stopServiceReceiver);
            } catch (Exception e) {
                ErrorFormatter.logError(e, new StringBuilder("取消注册BroadcastReceiver失败："), CHANNEL_ID);
            }
            // Cleared so that a later call does not unregister the receiver twice.
            stopServiceReceiver = null;
        }

        if (httpServer != null) {
            httpServer.stop();
            Log.d("HTTP Server", "Server stopped");
            httpServer = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("debug", "执行startCommand");
        // Not sticky: if the system kills the service, it is not recreated.
        return START_NOT_STICKY;
    }


    // 当用户从侧边栏关闭应用（划掉卡片）时，会来到这里
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("debug", "应用退出，停止节点查看器");
        // Stopping here leads to onDestroy, which unregisters the receiver and shuts the server
        // down.
        super.stopSelf();
        super.onTaskRemoved(rootIntent);
    }

}
