/*
 * Routes endpoints from AdbLocalMdns to the AdbClient: selector 0 adds a pairing device, and any
 * other value adds a connect device.
 */
package top.ralravex.script.js.adb;

import java.net.InetAddress;

public final class ClientEndpointListener implements AdbLocalMdns.Listener {
    public final int selector;
    public final AdbClient client;

    public ClientEndpointListener(AdbClient client, int selector) {
        this.selector = selector;
        this.client = client;
    }

    @Override
    public final void onEndpoint(InetAddress host, int port) {
        switch (selector) {
            case 0:
                client.addPairingDevice(host, port);
                break;
            default:
                client.addConnectDevice(host, port);
                break;
        }
    }
}
