/*
 * Tests whether an SSL socket is supported and returns an adapter matched to it.
 */
package tls;

import javax.net.ssl.SSLSocket;

public interface SocketAdapterFactory {
    boolean isSupported(SSLSocket sslSocket);

    SocketAdapter matchSocket(SSLSocket sslSocket) throws NoSuchMethodException;
}
