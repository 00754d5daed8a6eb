package app.task;

import app.net.RequestOptions;
import app.net.ResultCallback;

import java.util.HashMap;

public class TaskConfig {
    public String path;
    public String title;
    public String tag;
    /**
     * Both indices default to -1 until the config sets them.
     */
    public int startIndex = -1;
    public int endIndex = -1;
    public boolean keepAlive;
    public HashMap headers;
    public boolean verbose;
    public RequestOptions sink;
    public ResultCallback listener;
}
