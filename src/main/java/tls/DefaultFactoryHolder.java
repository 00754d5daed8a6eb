package tls;

/**
 * Returns the factory held statically in DefaultSocketAdapterHolder, shared by every caller.
 */
public final class DefaultFactoryHolder {
    public final SocketAdapterFactory getFactory() {
        return DefaultSocketAdapterHolder.factory;
    }
}
