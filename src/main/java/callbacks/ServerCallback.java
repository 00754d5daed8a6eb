package callbacks;

/**
 * The owner of the plain TCP SocketServer, handed in through SocketServer.setCallback. The
 * server reports nothing through it yet, so it declares no method.
 */
public interface ServerCallback {
}
