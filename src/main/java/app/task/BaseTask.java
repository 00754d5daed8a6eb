package app.task;

import app.event.AbstractSocket;
import app.net.RequestOptions;
import app.net.ResultCallback;
import app.segment.Segment;

import java.util.HashMap;

/**
 * Settings are fixed when the task is built from a TaskConfig. Only started, name and state change
 * afterwards.
 */
public abstract class BaseTask extends AbstractSocket {
    public final HashMap headers;
    public final boolean keepAlive;
    public final ResultCallback listener;
    public final String path;
    public boolean started;
    public String name;
    /**
     * StateRunnable reads and sets this field. States 0 and 3 allow a start, states 1 and 2 allow
     * a stop, and a stop leaves the state at 3.
     */
    public int state;
    public final RequestOptions sink;
    public final String title;
    public final String tag;
    public final boolean verbose;

    public abstract void process(Segment[] segments);

    public abstract void start();

    public abstract void stop();
    public final int startIndex;

    /**
     * The headers map is taken by reference, so later changes to the config's map are seen here.
     */
    public BaseTask(TaskConfig config) {
        this.path = config.path;
        this.title = config.title;
        this.startIndex = config.startIndex;
        this.keepAlive = config.keepAlive;
        this.headers = config.headers;
        this.tag = config.tag;
        this.verbose = config.verbose;
        this.sink = config.sink;
        this.listener = config.listener;
    }

}
