package top.ralravex.script.js;

import org.mozilla.javascript.Callable;

import io.socket.emitter.Emitter;

/**
 * 按 kind 分发：kind=0 走 {@link SocketIoClient#invokeOffCallback}，
 * 其他走 {@link SocketIoClient#invokeOnCallback}。
 */
public final class SocketIoCallback implements Emitter.Listener {
    public final int kind;
    public final SocketIoClient client;
    public final Callable callable;

    public SocketIoCallback(SocketIoClient client, Callable callable, int kind) {
        this.kind = kind;
        this.client = client;
        this.callable = callable;
    }

    @Override
    public final void call(Object[] args) {
        switch (kind) {
            case 0:
                SocketIoClient.invokeOffCallback(client, callable, args);
                return;
            case 1:
            default:
                SocketIoClient.invokeOnCallback(client, callable, args);
                return;
        }
    }
}
