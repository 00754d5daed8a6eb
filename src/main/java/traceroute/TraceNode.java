package traceroute;

import java.util.ArrayList;
import java.util.List;

/**
 * One hop of a traceroute towards targetIp: the router that answered at this TTL ("*" when none
 * did) and the probes sent to it.
 */
public final class TraceNode {
    public final String targetIp;
    public int hop;
    public boolean finalRoute;
    public String routeIp = "*";
    public List<ProbeResult> singleNodeList = new ArrayList<>();

    public TraceNode(String targetIp) {
        this.targetIp = targetIp;
    }

    /**
     * Takes the probes of this hop: the first router that answered becomes the route, and the hop
     * is final when any probe reached the target.
     */
    public void setSingleNodeList(List<ProbeResult> probes) {
        singleNodeList = probes;
        for (ProbeResult probe : probes) {
            if ("*".equals(routeIp) && !"*".equals(probe.routeIp)) {
                routeIp = probe.routeIp;
            }
            if (probe.finalRoute) {
                finalRoute = true;
            }
        }
    }

    public String getRouteIp() {
        return routeIp;
    }

    @Override
    public String toString() {
        return hop + " " + routeIp + " " + singleNodeList;
    }
}
