/*
 * Android service that runs a WebSocket server on the device's local IP, port 8088, for a remote
 * debugging client. onStartCommand stops any running server and starts a new one; onStart clears
 * the log queue, sets the static running flag, reports the address to the UI callback and starts a
 * loop that forwards QueueService logs to every connected client. Each incoming JSON message is
 * decoded and dispatched by status to stop scripts, run a script, or write, clear or delete
 * project files, and is answered with a JSON reply. File changes are announced to the app with a
 * local broadcast.
 */
package top.ralravex.script.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import executor.BackgroundExecutor;
import top.ralravex.script.MainActivity;
import top.ralravex.script.MyApplication;
import top.ralravex.script.func.ScriptRunner;
import top.ralravex.script.func.ScriptUtils;
import top.ralravex.script.js.Engines;
import top.ralravex.script.project.Project;
import top.ralravex.script.service.interfaces.UiCallback;
import top.ralravex.script.service.struct.SocketServer;

public class SocketServerService extends Service {

    private final IBinder binder = new LocalBinder();
    private int startMode;
    private boolean allowRebind;
    /**
     * Set only by LocalBinder.registerCallback; until then it is null and the instance
     * notifyProjectFileChanged sends nothing.
     */
    private Context context;
    /**
     * Static and shared with the send loop, which keeps running only while this is true.
     */
    private static boolean isRunning = false;
    /**
     * Synchronized because the server's callback threads add and remove clients while the send
     * loop broadcasts to them.
     */
    private final Set<WebSocket> clients = Collections.synchronizedSet(new HashSet<>());
    private static WebSocketServer webSocketServer;
    private UiCallback uiCallback;
    /**
     * Filled from ScriptUtils.getLocalIp() on each start, used for binding and reported through
     * success().
     */
    private String ip = "";
    private final int port = 8088;
    /**
     * Local broadcast sent after project files change; EXTRA_KIND holds one of the KIND_ values
     * and EXTRA_PATH the client-given path.
     */
    public static final String ACTION_PROJECT_FILE_CHANGED = "top.ralravex.script.PROJECT_FILE_CHANGED";
    public static final String EXTRA_KIND = "kind";
    public static final String EXTRA_PATH = "path";
    public static final String KIND_WRITE = "write";
    public static final String KIND_RESET = "reset";
    public static final String KIND_DELETE = "delete";

    private void notifyProjectFileChanged(String kind, String path) {
        notifyProjectFileChanged(context, kind, path);
    }

    /**
     * Null kind or path become empty strings so receivers always find both extras; the application
     * context is used when available, else the given one.
     */
    public static void notifyProjectFileChanged(Context context, String kind, String path) {
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        Intent intent = new Intent(ACTION_PROJECT_FILE_CHANGED);
        intent.putExtra(EXTRA_KIND, kind == null ? "" : kind);
        intent.putExtra(EXTRA_PATH, path == null ? "" : path);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    public class LocalBinder extends Binder {
        public SocketServerService getService() {
            return SocketServerService.this;
        }

        /**
         * Stores the UI callback that receives start success or error, and the context later used
         * for project updates and script engines.
         */
        public void registerCallback(UiCallback callback, Context context) {
            uiCallback = callback;
            SocketServerService.this.context = context;
            Log.d("debug", "设置了uiCallback");
        }
    }

    /**
     * Reports a failure to the UI, if a callback is registered, then shuts the server down.
     */
    public void error(String msg) {
        Log.d("debug", "启动失败了，原因：" + msg);
        if (uiCallback != null) {
            Log.d("debug", "弹窗开始");
            uiCallback.showError(msg);
        }
        stop();
    }

    public void success(String ip) {
        Log.d("debug", "启动成功了");
        if (uiCallback != null) {
            uiCallback.success(ip);
        }
    }

    @Override
    public void onCreate() {
        Log.d("debug", "onCreate");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("debug", "onBind");
        return binder;
    }


    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("debug", "onUnbind");
        return allowRebind;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d("debug", "onRebind");
    }


    /**
     * Besides stopping the server, drops undelivered log messages and forgets all clients.
     */
    @Override
    public void onDestroy() {
        stop();
        QueueService.clear();
        if (!clients.isEmpty()) {
            clients.clear();
        }
        Log.d("debug", "SocketServerService onDestroy");
    }

    public static boolean isRunningState() {
        return isRunning;
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first; the separator on
     * the prefix keeps "/s/ab" from counting as inside "/s/a". Example: base "/s/a" and file
     * "/s/a/../b" give "/s/b", which is rejected. Any IOException counts as outside.
     */
    private static boolean isInsideDir(String base, File file) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.equals(basePath) || filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
    public static void markRunning() {
        isRunning = true;
    }

    public static boolean isRunning() {
        Log.d("debug", "isRunning:" + isRunning);
        return isRunning;
    }

    /**
     * Clearing isRunning ends the send loop: its next empty poll sleeps 50 ms and the loop
     * condition then fails.
     */
    public void stop() {
        Log.d("debug", "socketServerService stop");
        if (webSocketServer != null) {
            try {
                webSocketServer.stop();
            } catch (Exception e) {
                error(e.getMessage());
            }
        }
        isRunning = false;
        webSocketServer = null;
    }

    /**
     * Static nested class that reaches the service's clients, context and ip through owner.
     */
    static class SocketWebSocketServer extends WebSocketServer {
        final SocketServerService owner;

        public SocketWebSocketServer(SocketServerService owner, InetSocketAddress inetSocketAddress) {
            super(inetSocketAddress);
            this.owner = owner;
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            owner.clients.add(conn);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            owner.clients.remove(conn);
            Log.d("debug", "socket断开");
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            Log.d("debug", "数据来了哦：" + message);
            Gson gson = new Gson();
            // SocketServer here is the imported struct class, not the TCP server class of this
            // package, because a single-type import shadows a same-package type.
            SocketServer socketServer = gson.fromJson(message, SocketServer.class);
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
            MyApplication application = (MyApplication) owner.getApplication();
            // Status 0 and 1 are only accepted while MainActivity is the current activity; file
            // statuses are handled from any screen.
            boolean isInApp = MainActivity.class.equals(application.getCurrentActivityClass());
            boolean isStartOrStop = socketServer.getStatus() == 0 || socketServer.getStatus() == 1;
            if (isStartOrStop && !isInApp) {
                SocketServer e = new SocketServer(0, socketServer.getKey(), 0, 0, "请在DeekeScript App主界面调试");
                conn.send(gson.toJson(e));
                return;
            }
            boolean isStart = false;
            String text = "";
            if (socketServer.getStatus() == 0) {
                ScriptRunner.stopScripts(true);
                text = sdf.format(new Date()) + "     停止成功";
            } else if (socketServer.getStatus() == 1) {
                // Refuses to start while FloatService reports a running script.
                if (FloatService.isRunning == 1) {
                    SocketServer e = new SocketServer(1, socketServer.getKey(), 0, 1, "执行中，请先停止程序");
                    conn.send(gson.toJson(e));
                    return;
                }
                Log.d("debug", "执行中··");
                text = sdf.format(new Date()) + "     ------开始运行-------";
                //开启脚本
                if (FloatService.floatService == null) {
                    SocketServer e = new SocketServer(1, socketServer.getKey(), 0, 1, "请开启悬浮窗权限");
                    conn.send(gson.toJson(e));
                    return;
                }
                // The script starts later on the main thread, after the reply below has been sent
                // with its run flag set to 1.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> runScript(socketServer));
                isStart = true;
            } else if (socketServer.getStatus() == 1001) {
                String isTypeText = socketServer.getIsDir() ? "文件夹" : "文件";

                try {
                    // On IOException the text reports the failure and the project update steps are
                    // skipped.
                    ScriptUtils.writeFile(socketServer.getIsDir(), socketServer.getFile(), socketServer.getBody());
                    ScriptUtils.setProjectLastUpdateTime(owner.context);
                    Project.clear();
                    owner.notifyProjectFileChanged(KIND_WRITE, socketServer.getFile());
                    text = sdf.format(new Date()) + "     " + isTypeText + " " + socketServer.getFile() + " 接收成功并更新成功";
                } catch (IOException e) {
                    text = sdf.format(new Date()) + "     " + isTypeText + " " + socketServer.getFile() + " 接收成功，更新失败，原因：" + e.getMessage();
                }
            } else if (socketServer.getStatus() == 1002) {
                Log.d("debug", "清空所有文件");
                // Text stays empty, so the reply for this status carries an empty message.
                ScriptUtils.cleanStorage(socketServer.getBody());
                ScriptUtils.setProjectLastUpdateTime(owner.context);
                Project.clear();
                owner.notifyProjectFileChanged(KIND_RESET, "");
            } else if (socketServer.getStatus() == 1003) {
                String path = ScriptUtils.getStorageDir();
                Log.d("debug", "即将清空所有文件" + socketServer.getFile());
                // The client path is appended directly to the storage dir; isInsideDir rejects
                // results such as "/../x" that escape it, while the storage dir itself passes.
                File target = new File(path + socketServer.getFile());
                if (isInsideDir(path, target)) {
                    ScriptUtils.deleteExcept(target,null);
                    ScriptUtils.setProjectLastUpdateTime(owner.context);
                    Project.clear();
                    owner.notifyProjectFileChanged(KIND_DELETE, socketServer.getFile());
                } else {
                    Log.d("debug", "路径不在项目目录内：" + socketServer.getFile());
                }
            }
            // Every branch that did not return ends here, including unknown statuses, which get a
            // reply with empty text.
            SocketServer e = new SocketServer(0, socketServer.getKey(), 0, isStart ? 1 : 0, text);
            conn.send(gson.toJson(e));
            Log.d("debug", "发送数据");
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            owner.clients.remove(conn);
            Log.d("debug", "socket错误了：" + ex.getMessage());
            // Java-WebSocket names the connection for an error of one client (a bad frame, an
            // exception in onMessage); only a server error (conn null) stops the server.
            if (conn == null) {
                owner.error("服务开启失败：" + ex.getMessage());
            }
        }


        /**
         * Called by the library once the server is listening.
         */
        @Override
        public void onStart() {
            Log.d("debug", "socket开始启动，清理队列里面的内容");
            QueueService.clear();
            markRunning();
            owner.success(owner.ip);
            // The send loop runs on a background thread so this callback can return.
            BackgroundExecutor.execute(() -> runSendLoop());
        }

        void runScript(SocketServer socketServer) {
            FloatService.floatService.startScript();
            Engines engines = new Engines(owner.context);
            engines.executeScriptStr(socketServer.getFile(),socketServer.getBody());
        }

        void runSendLoop() {
            // Polls without blocking; an empty queue sleeps 50 ms, and continue jumps to the while
            // check, so stop() ends the loop even when idle. Interruption ends it at once.
            do {
                String msg = QueueService.getQueue().poll();
                if (msg == null) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(50);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    continue;
                }
                Log.d("debug", "发送日志：" + msg);
                // Each log line is wrapped with the key "unique" and sent to every connected
                // client.
                SocketServer socketServer = new SocketServer(0, "unique", 0, 1, msg);
                broadcast(new Gson().toJson(socketServer), owner.clients);
            } while (isRunningState());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        getApplicationContext();
        ip = ScriptUtils.getLocalIp();
        // A restart stops the old server before binding a new one; setReuseAddr lets the port be
        // bound again right after close.
        if (isRunning()) {
            stop();
        }
        Log.d("debug", "开发模式socket状态:" + isRunning() + ":" + webSocketServer);
        webSocketServer = new SocketWebSocketServer(this, new InetSocketAddress(ip, port));
        webSocketServer.setReuseAddr(true);
        // start() returns immediately; the outcome arrives later through onStart or onError.
        webSocketServer.start();
        return startMode;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        //释放资源
        if (webSocketServer != null && isRunning()) {
            try {
                webSocketServer.stop();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

}
