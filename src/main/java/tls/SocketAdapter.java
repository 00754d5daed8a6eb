/*
 * Contract for TLS socket adapters: check support and socket match, configure TLS for a hostname,
 * and read the selected protocol.
 */
package tls;

import java.io.IOException;
import java.util.List;

import javax.net.ssl.SSLSocket;

public interface SocketAdapter {
    void configureTls(SSLSocket socket, String hostname, List list) throws IOException, NoSuchMethodException;

    String getSelectedProtocol(SSLSocket socket) throws NoSuchMethodException;

    boolean isSupported();

    boolean matchesSocket(SSLSocket socket);
}
