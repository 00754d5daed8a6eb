/*
 * Runs a caller-ordered list of network probes against one DiagRequest on the calling thread,
 * blocking on DNS queries, child ping processes and an HTTPS request, and reports each one through
 * a DiagListener. The first call switches minidns, process-wide, to finding DNS servers through
 * Android link properties, and keeps the application context in a static field. Probes pass data
 * through the request: a successful DNS probe stores the resolved IPv4 address that PING and
 * TRACEROUTE need, so DNS must come earlier in the list unless the caller has already set the IP.
 * Expected errors become failed DiagResults instead of propagating.
 */
package app.evrovia;

import org.minidns.DnsClient;
import org.minidns.dnsmessage.Question;
import org.minidns.dnsname.DnsName;
import org.minidns.dnsserverlookup.AndroidUsingExec;
import org.minidns.dnsserverlookup.AndroidUsingReflection;
import org.minidns.dnsserverlookup.UnixUsingEtcResolvConf;
import org.minidns.hla.DnssecResolverApi;
import org.minidns.hla.ResolverResult;
import org.minidns.iterative.ReliableDnsClient;
import org.minidns.record.CNAME;
import org.minidns.record.Record;

import command.CommandStatus;

import org.minidns.dnsserverlookup.android21.AndroidUsingLinkProperties;
import dnsprobe.DnsResult;
import dnsprobe.HostInfo;

import httpprobe.HttpProbeResult;

import pingprobe.PingResult;

import traceroute.ProbeResult;
import traceroute.TraceNode;
import traceroute.TracerouteProbe;
import traceroute.TracerouteResult;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * All members are static.
 */
public abstract class NetDiagnoser {
    /**
     * Application context saved by the first diagnose call; it is null before that and is not
     * replaced by later calls.
     */
    public static Context appContext;

    /**
     * Each requested probe runs in list order: onStart is called, then onSuccess or onFail, and
     * the result is added to the list later passed to onFinish. A duplicate type runs again and
     * adds another result. A null ctx throws on the first call; on later calls it only makes the
     * availability check fail, so every probe reports the network as unavailable.
     */
    public static void diagnose(Context ctx, DiagRequest request, ArrayList<DiagType> request_type_list, DiagListener listener) {
        // The class lock makes the one-time minidns setup happen once, even if two first calls
        // race.
        synchronized (NetDiagnoser.class) {
            if (appContext == null) {
                appContext = ctx.getApplicationContext();
                // These changes to DnsClient's static lookup list affect every minidns client in
                // the process: the exec, reflection and resolv.conf mechanisms are removed, and
                // server discovery through the saved context's link properties is added.
                DnsClient.removeDNSServerLookupMechanism(AndroidUsingExec.INSTANCE);
                DnsClient.removeDNSServerLookupMechanism(AndroidUsingReflection.INSTANCE);
                DnsClient.removeDNSServerLookupMechanism(UnixUsingEtcResolvConf.INSTANCE);
                DnsClient.addDnsServerLookupMechanism(new AndroidUsingLinkProperties(appContext));
            }
        }
        // The network counts as available only when there is an active network whose transports
        // include Wi-Fi, cellular, Ethernet or Bluetooth. Any exception, such as a
        // SecurityException when network-state permission is missing, leaves it false.
        boolean isNetworkAvailable = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork != null){
                NetworkCapabilities nc = cm.getNetworkCapabilities(activeNetwork);
                if (nc != null &&
                        (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                                nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH))) {
                    isNetworkAvailable = true;
                } else {
                    isNetworkAvailable = false;
                }
            } else {
                isNetworkAvailable = false;
            }
        } catch (Exception ignore) {
        }
        // Stored once before the loop, so every probe of this call sees the same value; each probe
        // fails fast with "Network is not available" when it is false.
        request.setNetworkAvailable(isNetworkAvailable);
        List<DiagResult> results = new ArrayList<>();
        for (int i = 0; i < request_type_list.size(); i++) {
            DiagType type = request_type_list.get(i);
            // onStart fires before the switch, so it comes before the probe's blocking work.
            listener.onStart(type);
            DiagResult result = null;
            switch (type) {
                case DNS:
                    if (!request.networkAvailable) {
                        result = new DiagResult(DiagType.DNS, new Exception("Network is not available"));
                        break;
                    }
                    // Created outside the try so that its ip can be copied into the request after
                    // the catch.
                    DnsResult dnsResult = new DnsResult();
                    try {
                        long startTime = System.currentTimeMillis();
                        // DnssecResolverApi.INSTANCE is shared process-wide, so disabling its
                        // hardcoded fallback servers here also applies to other code that uses it;
                        // lookups then rely on the servers found by the mechanism added above.
                        DnssecResolverApi defaultResolver = DnssecResolverApi.INSTANCE;
                        final ReliableDnsClient dnssecClient = defaultResolver.getDnssecClient();
                        dnssecClient.setUseHardcodedDnsServers(false);
                        // Only A (IPv4) records are asked for, so a host with only AAAA records
                        // fails with the no-A-record error below. A null host throws
                        // NullPointerException here, which the catch turns into a failed DNS
                        // result.
                        Question dnsQuestion = new Question(DnsName.from(request.getHost().toString()), Record.TYPE.A);
                        ResolverResult<?> answer = defaultResolver.resolve(dnsQuestion);
                        // The raw answer section holds records as received, so the CNAME chain
                        // appears alongside the final A records.
                        List rawAnswer = answer.getRawAnswer().answerSection;
                        List<String> collect = new ArrayList<>();
                        ArrayList cnames = new ArrayList();
                        /**
                         * 把dnsResponse拆包为DNS Record
                         * 从DNS Record中取出A和CNAME
                         * 获取当前时间为endTIme
                         * endTime-startTime=总的域名解析时间 rtt
                         * 取最后一个A为主要dns解析结果
                         * */
                        for (Record<?> dnsRecord : (List<Record<?>>) rawAnswer) {
                            // Records of any other type are skipped.
                            Record.TYPE recordType = dnsRecord.type;
                            if (recordType == Record.TYPE.A) {
                                collect.add(dnsRecord.getPayload().toString());
                            } else if (recordType == Record.TYPE.CNAME) {
                                // CNAME targets are kept in ACE form, so internationalized names
                                // appear as punycode.
                                cnames.add(((CNAME) dnsRecord.getPayload()).target.ace);
                            }
                        }
                        dnsResult.addresses = String.join(",", collect);
                        dnsResult.cnames = String.join(",", cnames);
                        dnsResult.queryResult = answer.getDnsQueryResult().response.toString();
                        // endTime is taken before the local host lookup, so elapsedTime covers
                        // only the query and the record parsing.
                        long endTime = System.currentTimeMillis();
                        dnsResult.localHost = HostInfo.getLocalHost();
                        dnsResult.elapsedTime = endTime - startTime;
                        // The last A record becomes the IP. With no A record, the lookup fails.
                        if (collect.size() > 0) {
                            dnsResult.ip = collect.get(collect.size() - 1);
                        } else {
                            throw new Exception("no A record for " + request.getHost());
                        }
                        result = new DiagResult(type, (Object) dnsResult);
                    } catch (Exception ex) {
                        // Every exception, including the missing-A-record one, ends up here and
                        // leaves request.ip as it was.
                        result = new DiagResult(DiagType.DNS, (Exception) ex);
                    }
                    // Only a success writes the resolved address into the request; after a
                    // failure, any IP the caller set earlier is still used by later probes.
                    if (result.success) {
                        request.setIp(dnsResult.ip);
                        break;
                    }
                    break;
                case PING:
                    if (!request.networkAvailable) {
                        result = new DiagResult(DiagType.PING, new Exception("Network is not available"));
                        break;
                    } else {
                        // isEmpty treats null and "" alike, so without an IP no process is
                        // started.
                        if (TextUtils.isEmpty(request.getIp())) {
                            result = new DiagResult(DiagType.PING, new Exception("request ip is null"));
                            break;
                        } else {
                            long preDate = System.currentTimeMillis();
                            // Ten 56-byte echo requests 0.2 s apart take about 1.8 s of sending,
                            // plus the wait for the last reply; 0.2 s is the smallest interval
                            // iputils ping allows a non-root user.
                            double interval = 0.2;
                            int length = 56;
                            int count = 10;
                            Process process = null;
                            BufferedReader bufferedReader = null;
                            StringBuilder sb = new StringBuilder();
                            String ip = request.getIp();
                            String ping = "ping";
                            // An address containing a colon is taken as IPv6 and sent to ping6.
                            if (ip != null && request.getIp().contains(":")) {
                                ping = "ping6";
                            }
                            String ipCommand = String.format(Locale.US, "%s -n -i %f -s %d -c %d %s", new Object[]{ping, Double.valueOf(interval), Integer.valueOf(length), Integer.valueOf(count), request.getIp()});
                            try {
                                // exec(String) splits the command on whitespace and starts ping
                                // directly, without a shell.
                                process = Runtime.getRuntime().exec(ipCommand);
                                if (process == null) {
                                    result = new DiagResult(DiagType.PING, new Exception("ping process is null"));
                                    break;
                                }
                                // Stdout is read to its end before stderr is read. Stdout lines
                                // keep their newlines, while stderr lines are appended with none,
                                // so error text follows the normal output run together.
                                bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                                BufferedReader br_err = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                                while (true) {
                                    String readLine = bufferedReader.readLine();
                                    String line = readLine;
                                    if (readLine == null) {
                                        break;
                                    }
                                    sb.append(line);
                                    sb.append("\n");
                                }
                                while (true) {
                                    String readLine2 = br_err.readLine();
                                    String line_err = readLine2;
                                    if (readLine2 == null) {
                                        break;
                                    }
                                    sb.append(line_err);
                                }
                                bufferedReader.close();
                                br_err.close();
                                // The exit status is not read, so a run that loses every packet
                                // still gives a successful result; PingResult receives the raw
                                // text to interpret.
                                process.waitFor();
                            } catch (Exception e) {
                                // A command that can't run (no ping binary, say) is a failed probe.
                                result = new DiagResult(DiagType.PING, e);
                                // The finally block still runs before this break leaves the
                                // switch.
                                break;
                            } finally {
                                // Release the reader and the ping process; cleanup failures are ignored
                                try {
                                    if (bufferedReader != null) {
                                        bufferedReader.close();
                                    }
                                    if (process != null) {
                                        process.destroy();
                                    }
                                } catch (Exception e4) {
                                }
                            }
                            // elapsedTime spans from before exec to after cleanup, so it includes
                            // process start-up and the full send schedule.
                            PingResult pingResult2 = new PingResult(sb.toString(), request.getHost(), request.getIp());
                            pingResult2.elapsedTime = System.currentTimeMillis() - preDate;
                            result = new DiagResult(DiagType.PING, (Object) pingResult2);
                            break;
                        }
                    }
                case TRACEROUTE:
                    if (!request.networkAvailable) {
                        result = new DiagResult(DiagType.TRACEROUTE, new Exception("Network is not available"));
                        break;
                    } else {
                        if (TextUtils.isEmpty(request.getIp())) {
                            result = new DiagResult(DiagType.TRACEROUTE, new Exception("request ip is null"));
                            break;
                        } else {
                            long preDate2 = System.currentTimeMillis();
                            long id = Thread.currentThread().getId();
                            Thread.currentThread().getName();
                            List<TraceNode> tracerouteNodeResults = new ArrayList<>();
                            // Counts consecutive hops whose route IP is "*"; any hop with an
                            // address resets it.
                            int blackNum = 0;
                            long currentTime = System.currentTimeMillis();
                            long elapsedRealtime = SystemClock.elapsedRealtime();
                            // Current TTL, starting at 1.
                            int index = 1;
                            // Set by the first probe command that can't run or is interrupted; it
                            // ends the whole trace and replaces the collected hops with a failed
                            // result.
                            IOException failure = null;
                            // Probe hop by hop: stop at the final route, after 10 silent hops in a row, or after 32 hops
                            while (true) {
                                TraceNode tracerouteNodeResult = null;
                                // After hop 32 is handled, index 33 ends the loop.
                                if (index > 32) {
                                    break;
                                }
                                String ip = request.getIp();
                                // Each hop gets its own probe object. running stays true unless
                                // the probe's own code clears it, which cuts the loop below short.
                                TracerouteProbe mTracerouteProbe = new TracerouteProbe(ip, index);
                                mTracerouteProbe.running = true;
                                mTracerouteProbe.command = String.format("%s -c 1 -W 1 -t %d %s", new Object[]{ip.contains(":") ? "ping6" : "ping", Integer.valueOf(index), ip});
                                List<ProbeResult> probeResultList = new ArrayList<>();
                                // Sends up to probeCount single-packet probes for this hop,
                                // stopping early if running is cleared.
                                for (int k = 0; mTracerouteProbe.running && k < mTracerouteProbe.probeCount; k++) {
                                    // elapsedMs stays 0, so delay is the whole command time,
                                    // process start-up included: a command taking 35 ms gives a
                                    // delay of 35.
                                    float elapsedMs = 0.0f;
                                    try {
                                        long startTime2 = SystemClock.elapsedRealtime();
                                        String probeResponse = mTracerouteProbe.execute(mTracerouteProbe.command);
                                        // elapsedRealtime is monotonic, so clock changes during a
                                        // probe don't distort the delay.
                                        int elapsedTime = (int) (SystemClock.elapsedRealtime() - startTime2);
                                        float f = ((float) elapsedTime) - elapsedMs;
                                        int delay = (int) f;
                                        float tmpElapsed = elapsedMs;
                                        String.format("[traceroute delay]:%d [COMMAND_ELAPSED_TIME]:%f [tmpElapsed]%f", new Object[]{Integer.valueOf(elapsedTime), Float.valueOf(elapsedMs), Float.valueOf(tmpElapsed)});
                                        ProbeResult probeResult = mTracerouteProbe.parseResult(probeResponse);
                                        // Only a successful reply from an intermediate router gets
                                        // the measured delay; a final-route result keeps the delay
                                        // that parseResult produced.
                                        if (!probeResult.finalRoute && probeResult.getStatus() == CommandStatus.CMD_STATUS_SUCCESSFUL) {
                                            probeResult.setDelay(delay);
                                        }
                                        // Failed and timed-out results are kept too, so each hop
                                        // lists every attempt.
                                        probeResultList.add(probeResult);
                                    } catch (IOException e5) {
                                        // The probe command can't run, so no hop can be traced.
                                        failure = e5;
                                        break;
                                    } catch (InterruptedException e6) {
                                        String.format("traceroute[%d]: %s occur error: %s", new Object[]{Integer.valueOf(k), mTracerouteProbe.command, e6.getMessage()});
                                        // Re-sets the interrupt flag so callers still see the
                                        // interruption, and wraps it as an InterruptedIOException
                                        // so it is handled like an I/O failure.
                                        Thread.currentThread().interrupt();
                                        failure = new InterruptedIOException(e6.getMessage());
                                        failure.initCause(e6);
                                        break;
                                    }
                                }
                                // The break above left only this hop's probe loop; this one leaves
                                // the hop loop.
                                if (failure != null) {
                                    break;
                                }
                                // The node starts non-final with route "*". The checks below read
                                // finalRoute and routeIp after setSingleNodeList, so only that
                                // call can mark a hop as answered or final. If it does neither,
                                // the trace ends after hop 10 through the silent-hop limit.
                                TraceNode tracerouteNodeResult2 = new TraceNode(ip);
                                tracerouteNodeResult2.hop = index;
                                tracerouteNodeResult2.finalRoute = false;
                                tracerouteNodeResult2.routeIp = "*";
                                tracerouteNodeResult2.setSingleNodeList(probeResultList);
                                mTracerouteProbe.nodeResult = tracerouteNodeResult2;
                                // A probe whose running flag was cleared yields no node: the hop
                                // is skipped, nothing is recorded, and blackNum is left as it was.
                                if (mTracerouteProbe.running) {
                                    tracerouteNodeResult = tracerouteNodeResult2;
                                }
                                Object[] objArr = new Object[2];
                                objArr[0] = Long.valueOf(id);
                                objArr[1] = tracerouteNodeResult == null ? "null" : tracerouteNodeResult.toString();
                                String.format("[thread]:%d, [trace node]:%s", objArr);
                                if (tracerouteNodeResult == null) {
                                    index++;
                                } else {
                                    tracerouteNodeResults.add(tracerouteNodeResult);
                                    if (tracerouteNodeResult.finalRoute) {
                                        break;
                                    }
                                    // TextUtils.equals is null-safe, so a null route IP counts as
                                    // an answered hop and resets the count.
                                    if (TextUtils.equals("*", tracerouteNodeResult.getRouteIp())) {
                                        blackNum++;
                                    } else {
                                        blackNum = 0;
                                    }
                                    // Example: if hops 4 through 13 are all "*", blackNum reaches
                                    // 10 at hop 13, which ends the trace with those ten hops still
                                    // recorded.
                                    if (blackNum == 10) {
                                        break;
                                    }
                                    index++;
                                }
                            }
                            TracerouteResult tracerouteResult = new TracerouteResult();
                            tracerouteResult.targetIp = request.getIp();
                            // Wall-clock time in whole seconds, taken before the first hop.
                            tracerouteResult.timestamp = currentTime / 1000;
                            // Marked successful here; a failure is signalled instead by the
                            // DiagResult chosen below.
                            tracerouteResult.status = CommandStatus.CMD_STATUS_SUCCESSFUL;
                            tracerouteResult.host = request.getHost();
                            tracerouteResult.elapsedTime = System.currentTimeMillis() - preDate2;
                            tracerouteResult.tracerouteNodeResults = new ArrayList();
                            tracerouteResult.getTracerouteNodeResults().addAll(tracerouteNodeResults);
                            // When there is a failure, the hops gathered so far are dropped and
                            // only the exception is reported.
                            result = failure != null ? new DiagResult(DiagType.TRACEROUTE, failure)
                                    : new DiagResult(DiagType.TRACEROUTE, (Object) tracerouteResult);
                            break;
                        }
                    }
                case HTTP:
                    if (!request.networkAvailable) {
                        result = new DiagResult(DiagType.HTTP, new Exception("Network is not available"));
                        break;
                    } else {
                        // Only the host is needed, so HTTP can run without a prior DNS probe; the
                        // connection resolves the name itself.
                        if (TextUtils.isEmpty(request.getHost())) {
                            result = new DiagResult(DiagType.HTTP, new Exception("request host is null"));
                            break;
                        } else {
                            HttpProbeResult httpProbeResult = new HttpProbeResult();
                            httpProbeResult.host = request.getHost();
                            HttpURLConnection urlConnection = null;
                            try {
                                URL url = new URL("https://" + request.getHost());
                                httpProbeResult.url = url.toString();
                                urlConnection = (HttpURLConnection) url.openConnection();
                                // The two 15 s limits apply separately to connecting and to
                                // reading, so a stalled server can take about 30 s in total.
                                urlConnection.setConnectTimeout(15000);
                                urlConnection.setReadTimeout(15000);
                                // HEAD fetches the status and headers without a body.
                                urlConnection.setRequestMethod("HEAD");
                                // rtt covers connecting (name lookup, TCP and TLS handshakes) plus
                                // waiting for the status line.
                                long connectTime = System.currentTimeMillis();
                                urlConnection.connect();
                                // Any status, 404 or 500 included, counts as success; only
                                // exceptions such as timeouts, TLS errors or an unknown host fail
                                // the probe.
                                int responseCode = urlConnection.getResponseCode();
                                long rtt = System.currentTimeMillis() - connectTime;
                                httpProbeResult.responseCode = responseCode;
                                httpProbeResult.rtt = rtt;
                                // Headers are read before the disconnect in the finally block
                                // closes the connection.
                                httpProbeResult.headers = urlConnection.getHeaderFields();
                                result = new DiagResult(DiagType.HTTP, (Object) httpProbeResult);
                                break;
                            } catch (Exception e9) {
                                result = new DiagResult(DiagType.HTTP, (Exception) e9);
                                break;
                            } finally {
                                if (urlConnection != null) {
                                    urlConnection.disconnect();
                                }
                            }
                        }
                    }
            }
            // Every branch above assigns result before breaking, so it is non-null here.
            if (result.success) {
                listener.onSuccess(result);
            } else {
                listener.onFail(result);
            }
            results.add(result);
            // onFinish fires after the last entry's callbacks, with all results in list order; an
            // empty list never reaches it.
            if (i == request_type_list.size() - 1) {
                listener.onFinish(results);
            }
        }
    }

    /**
     * Returns null until the first diagnose call.
     */
    public static Context getAppContext() {
        return appContext;
    }
}
