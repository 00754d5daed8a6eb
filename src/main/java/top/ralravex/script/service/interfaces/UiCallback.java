package top.ralravex.script.service.interfaces;

/**
 * What SocketServerService reports to the screen that bound it: a failed start, or the address
 * it listens on once started. Both are called from the server's thread.
 */
public interface UiCallback {
    void showError(String msg);

    void success(String ip);
}
