package app.state;

import android.content.ServiceConnection;
import android.widget.CompoundButton;

import top.ralravex.script.service.FloatService;
import top.ralravex.script.service.SocketServerService;

/**
 * The services an activity has bound and the connections it binds them with; one instance per
 * activity, shared by its FloatServiceConnection and SocketServiceConnection.
 */
public final class ServiceHolder {
    /** Set when FloatService connects. */
    public FloatService floatService;
    /** The connection that binds FloatService, kept so unbinding and rebinding use the same one. */
    public ServiceConnection floatConnection;
    /** Set while the PC-debug socket service is connected, null after it disconnects. */
    public SocketServerService socketService;
    /** The remote-debug switch, turned off when the socket server reports an error. */
    public CompoundButton toggle;
}
