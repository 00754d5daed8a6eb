/*
 * Links SocketServerService to MainActivity through a shared ServiceHolder. On connect it stores
 * the service and registers a SocketUiCallback tied to this connection and the activity. On
 * disconnect it sets socketService to null, so code reading socketService must check for null.
 */
package ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import top.ralravex.script.MainActivity;
import top.ralravex.script.service.SocketServerService;

import app.state.ServiceHolder;

public final class SocketServiceConnection implements ServiceConnection {
    public final MainActivity activity;
    public final ServiceHolder service;

    public SocketServiceConnection(ServiceHolder serviceHolder, MainActivity mainActivity) {
        this.service = serviceHolder;
        this.activity = mainActivity;
    }

    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName name, IBinder b) {
        // The cast only holds for a same-process binding that returns SocketServerService's
        // LocalBinder.
        SocketServerService.LocalBinder localBinder = (SocketServerService.LocalBinder) b;
        this.service.socketService = localBinder.getService();
        Log.d("debug", "WebSocket链接到了ScriptActivity");
        // The service is stored before the callback is registered, so it is already set when the
        // callback is added.
        localBinder.registerCallback(new SocketUiCallback(this), this.activity);
    }

    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName name) {
        this.service.socketService = null;
    }
}
