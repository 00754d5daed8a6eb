package tls;

/**
 * Returns the factory held statically in OptionalSocketAdapterHolder, shared by every caller.
 */
public final class OptionalFactoryHolder {
    public final SocketAdapterFactory getFactory() {
        return OptionalSocketAdapterHolder.factory;
    }
}
