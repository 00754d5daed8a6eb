package httpprobe;

import java.util.List;
import java.util.Map;

/**
 * One HEAD request to https://host: the status code, the time to the response headers in ms and
 * the headers.
 */
public final class HttpProbeResult {
    public String host;
    public String url;
    public int responseCode;
    public long rtt;
    public Map<String, List<String>> headers;

    @Override
    public String toString() {
        return "HttpProbeResult{url=" + url + ", responseCode=" + responseCode + ", rtt=" + rtt + "}";
    }
}
