package dnsprobe;

/**
 * One DNS lookup: A addresses and CNAME targets joined with ",", the raw response text, the local
 * address, the time taken in ms and the last A address as ip (null without one).
 */
public final class DnsResult {
    public String addresses;
    public String cnames;
    public String queryResult;
    public String localHost;
    public long elapsedTime;
    public String ip;

    @Override
    public String toString() {
        return "DnsResult{ip=" + ip + ", addresses=" + addresses + ", cnames=" + cnames + ", localHost=" + localHost
                + ", elapsedTime=" + elapsedTime + "}";
    }
}
