package tls;

/**
 * Returns the factory held in a static field of ReflectiveSocketAdapter, shared by every caller.
 */
public final class PlayProviderHolder {
    public final SocketAdapterFactory getPlayProviderFactory() {
        return ReflectiveSocketAdapter.playProviderFactory;
    }
}
