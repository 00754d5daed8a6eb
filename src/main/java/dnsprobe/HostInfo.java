package dnsprobe;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The device's own address, as reported beside a DNS result.
 */
public final class HostInfo {

    private HostInfo() {
    }

    /**
     * The first IPv4 address of an interface that is up and not loopback, else the loopback
     * address; "" when the interfaces cannot be read.
     */
    public static String getLocalHost() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
            return InetAddress.getLoopbackAddress().getHostAddress();
        } catch (Exception e) {
            return "";
        }
    }
}
