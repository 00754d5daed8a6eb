package traceroute;

import command.CommandStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Probes one hop of a traceroute with "ping -t hop" (ping6 for IPv6): a reply from the target ends
 * the route, a "time to live exceeded" (ping6: "time exceeded") names the router at this hop,
 * silence is "*".
 */
public final class TracerouteProbe {
    private static final Pattern FROM = Pattern.compile("[Ff]rom\\s+([0-9A-Fa-f.:]+)");

    public final String targetIp;
    public final int hop;
    public boolean running;
    public String command;
    public int probeCount = 3;
    public TraceNode nodeResult;

    public TracerouteProbe(String targetIp, int hop) {
        this.targetIp = targetIp;
        this.hop = hop;
    }

    /** Runs command without a shell and returns its standard output and error. */
    public String execute(String command) throws IOException, InterruptedException {
        Process process = Runtime.getRuntime().exec(command);
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
             BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line).append('\n');
            }
            while ((line = err.readLine()) != null) {
                out.append(line).append('\n');
            }
            process.waitFor();
        } finally {
            process.destroy();
        }
        return out.toString();
    }

    /** Reads the ping output of one probe. */
    public ProbeResult parseResult(String output) {
        String lower = output.toLowerCase();
        Matcher from = FROM.matcher(output);
        if (lower.contains("time to live exceeded") || lower.contains("ttl exceeded") || lower.contains("time exceeded")) {
            String router = from.find() ? stripColon(from.group(1)) : "*";
            return new ProbeResult(router, false, "*".equals(router) ? CommandStatus.CMD_STATUS_FAILED : CommandStatus.CMD_STATUS_SUCCESSFUL);
        }
        if (lower.contains("bytes from")) {
            String router = from.find() ? stripColon(from.group(1)) : targetIp;
            return new ProbeResult(router, true, CommandStatus.CMD_STATUS_SUCCESSFUL);
        }
        return new ProbeResult("*", false, CommandStatus.CMD_STATUS_FAILED);
    }

    private static String stripColon(String address) {
        return address.endsWith(":") ? address.substring(0, address.length() - 1) : address;
    }
}
