package ui;

import app.dispatch.DispatchRunnable;
import app.report.BackgroundTask;

import top.ralravex.script.service.interfaces.UiCallback;

/**
 * The UiCallback that SocketServiceConnection registers with SocketServerService. The server
 * calls it from its own thread, so both reports are posted to the activity's UI thread: an error
 * turns the remote switch off and shows the message (BackgroundTask 3), a start shows the
 * connection address (DispatchRunnable 6).
 */
public final class SocketUiCallback implements UiCallback {
    public final SocketServiceConnection owner;

    public SocketUiCallback(SocketServiceConnection owner) {
        this.owner = owner;
    }

    @Override
    public void showError(String msg) {
        owner.activity.runOnUiThread(new BackgroundTask(this, owner.activity, msg));
    }

    @Override
    public void success(String ip) {
        owner.activity.runOnUiThread(new DispatchRunnable(6, owner.activity, ip));
    }
}
