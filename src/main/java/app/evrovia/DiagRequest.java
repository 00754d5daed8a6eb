/*
 * Mutable input shared by the probes of one diagnose call: the caller sets host, diagnose sets
 * networkAvailable, and a successful DNS probe sets the ip that PING and TRACEROUTE read.
 */
package app.evrovia;

public final class DiagRequest {
    public String host;
    public String ip;
    public boolean networkAvailable;

    public String getHost() {
        return host;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip){
        this.ip = ip;
    }

    public void setNetworkAvailable(boolean networkAvailable) {
        this.networkAvailable = networkAvailable;
    }
}
