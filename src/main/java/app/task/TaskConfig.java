/*
 * Mutable settings that the BaseTask constructor copies into its fields.
 */
package app.task;

import okhttp3.Call;
import okhttp3.WebSocket;

import java.util.HashMap;

public class TaskConfig {
    public String path;
    public String title;
    public String tag;
    /**
     * Both indices default to -1, and BaseTask copies only startIndex.
     */
    public int startIndex = -1;
    public int endIndex = -1;
    public boolean keepAlive;
    public HashMap headers;
    public boolean verbose;
    public WebSocket.Factory sink;
    public Call.Factory listener;
}
