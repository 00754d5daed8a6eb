package traceroute;

import command.CommandStatus;

import java.util.List;

/**
 * A whole traceroute to targetIp: its hops in order, the start time in epoch seconds and the time
 * taken in ms.
 */
public final class TracerouteResult {
    public String targetIp;
    public String host;
    public long timestamp;
    public long elapsedTime;
    public CommandStatus status;
    public List<TraceNode> tracerouteNodeResults;

    public List<TraceNode> getTracerouteNodeResults() {
        return tracerouteNodeResults;
    }

    @Override
    public String toString() {
        return "TracerouteResult{targetIp=" + targetIp + ", host=" + host + ", hops=" + tracerouteNodeResults + "}";
    }
}
