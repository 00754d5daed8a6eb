// Stand-in for MiniDNS's minidns-android21 module (org.minidns:minidns-android21), which no registry
// here serves: finds the DNS servers of the device's networks through ConnectivityManager's
// LinkProperties, those of the active network first.
package org.minidns.dnsserverlookup.android21;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.minidns.dnsserverlookup.AbstractDnsServerLookupMechanism;
import org.minidns.dnsserverlookup.AndroidUsingExec;

public class AndroidUsingLinkProperties extends AbstractDnsServerLookupMechanism {

    private final ConnectivityManager connectivityManager;

    public AndroidUsingLinkProperties(Context context) {
        // Asked before the exec and reflection mechanisms.
        super(AndroidUsingLinkProperties.class.getSimpleName(), AndroidUsingExec.PRIORITY - 1);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public boolean isAvailable() {
        return connectivityManager != null && Build.VERSION.SDK_INT >= 21;
    }

    @Override
    public List<String> getDnsServerAddresses() {
        List<String> servers = new ArrayList<>();
        if (connectivityManager == null) {
            return servers;
        }
        Network active = Build.VERSION.SDK_INT >= 23 ? connectivityManager.getActiveNetwork() : null;
        if (active != null) {
            addServers(connectivityManager.getLinkProperties(active), servers);
        }
        for (Network network : connectivityManager.getAllNetworks()) {
            if (!network.equals(active)) {
                addServers(connectivityManager.getLinkProperties(network), servers);
            }
        }
        return servers.isEmpty() ? null : servers;
    }

    private static void addServers(LinkProperties properties, List<String> servers) {
        if (properties == null) {
            return;
        }
        for (InetAddress address : properties.getDnsServers()) {
            String host = address.getHostAddress();
            if (!servers.contains(host)) {
                servers.add(host);
            }
        }
    }
}
