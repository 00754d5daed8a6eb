package pingprobe;

/**
 * The output of one ping run against ip, with the time it took in ms.
 */
public final class PingResult {
    public final String output;
    public final String host;
    public final String ip;
    public long elapsedTime;

    public PingResult(String output, String host, String ip) {
        this.output = output;
        this.host = host;
        this.ip = ip;
    }

    @Override
    public String toString() {
        return output;
    }
}
