package traceroute;

import command.CommandStatus;

/**
 * One probe of one hop: the router that answered ("*" for none), whether it was the target itself
 * and the delay in ms.
 */
public final class ProbeResult {
    public final String routeIp;
    public final boolean finalRoute;
    public final CommandStatus status;
    public int delay;

    public ProbeResult(String routeIp, boolean finalRoute, CommandStatus status) {
        this.routeIp = routeIp;
        this.finalRoute = finalRoute;
        this.status = status;
    }

    public CommandStatus getStatus() {
        return status;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    @Override
    public String toString() {
        return routeIp + (status == CommandStatus.CMD_STATUS_SUCCESSFUL ? " " + delay + "ms" : "");
    }
}
