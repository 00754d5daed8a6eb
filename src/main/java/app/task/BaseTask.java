/*
 * Abstract base for a task that emits events through the socket.io Emitter. The constructor copies
 * settings from a TaskConfig, and subclasses supply start, stop and process. StateRunnable drives
 * the state field, calling start when state is 0 or 3 and stop when it is 1 or 2.
 */
package app.task;

import io.socket.emitter.Emitter;
import io.socket.engineio.parser.Packet;

import okhttp3.Call;
import okhttp3.WebSocket;

import java.util.HashMap;

public abstract class BaseTask extends Emitter {
    public final HashMap headers;
    public final boolean keepAlive;
    public final Call.Factory listener;
    public final String path;
    public boolean started;
    public String name;
    /**
     * Starts at 0. StateRunnable sets it to 1 before start and to 3 after stop.
     */
    public int state;
    public final WebSocket.Factory sink;
    public final String title;
    public final String tag;
    public final boolean verbose;

    public abstract void process(Packet[] segments);

    public abstract void start();

    public abstract void stop();
    public final int startIndex;

    /**
     * Copies every TaskConfig field except endIndex. The headers field refers to the same map
     * object as the config.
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
