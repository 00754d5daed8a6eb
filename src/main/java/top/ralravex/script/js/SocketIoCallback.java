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

    /**
     * The socket's off(event, listener) removes listeners equal to the one given, so a wrapper of
     * the same client and script function matches the one that on() registered.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof SocketIoCallback && ((SocketIoCallback) o).client == client
                && ((SocketIoCallback) o).callable == callable;
    }

    @Override
    public int hashCode() {
        return java.lang.System.identityHashCode(client) * 31 + java.lang.System.identityHashCode(callable);
    }
}
