package top.ralravex.script.service.struct;

/**
 * One JSON message of the PC debug WebSocket (SocketServerService), in both directions. The PC
 * sends status (0 stop, 1 run, 1001 write, 1002 clean, 1003 delete), key, file, body and isDir;
 * the app answers with status, the same key, code, running (1 when a script was started or the
 * message is a console line) and text.
 */
public class SocketServer {
    private int status;
    private String key;
    private String file;
    private String body;
    private boolean isDir;
    private int code;
    private int running;
    private String text;

    public SocketServer(int status, String key, int code, int running, String text) {
        this.status = status;
        this.key = key;
        this.code = code;
        this.running = running;
        this.text = text;
    }

    public int getStatus() {
        return status;
    }

    public String getKey() {
        return key;
    }

    public String getFile() {
        return file;
    }

    public String getBody() {
        return body;
    }

    public boolean getIsDir() {
        return isDir;
    }
}
