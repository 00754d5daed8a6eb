/*
 * Tracks the FloatService binding for a ServiceHolder. On connect it unwraps the local binder and
 * stores the service obtained for the activity. On disconnect it binds again, using the connection
 * kept in the holder, so the link is restored without the caller acting.
 */
package ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import top.ralravex.script.service.FloatService;

import app.state.ServiceHolder;

public final class FloatServiceConnection implements ServiceConnection {
    public final ServiceHolder service;
    public final Activity activity;

    public FloatServiceConnection(ServiceHolder serviceHolder, Activity context) {
        this.service = serviceHolder;
        this.activity = context;
    }

    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The cast only holds for a same-process binding that returns FloatService's LocalBinder.
        FloatService.LocalBinder localBinder = (FloatService.LocalBinder) service;
        // Overwrites any service the holder kept from an earlier connection.
        this.service.floatService = localBinder.getService(this.activity);
    }

    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName name) {
        // floatConnection must hold a FloatServiceConnection, or the cast below throws
        // ClassCastException.
        Log.d("debug", "重新绑定FloatService服务");
        // Rebinds with the connection stored in the holder. With BIND_AUTO_CREATE the
        // service is created again.
        this.activity.bindService(new Intent(this.activity, FloatService.class), (FloatServiceConnection) this.service.floatConnection, Context.BIND_AUTO_CREATE);
    }
}
