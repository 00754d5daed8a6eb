package tls;

import okhttp3.internal.platform.android.BouncyCastleSocketAdapter;
import okhttp3.internal.platform.android.DeferredSocketAdapter;

/**
 * Returns the factory held statically in BouncyCastleSocketAdapter, shared by every caller.
 */
public final class OptionalFactoryHolder {
    public final DeferredSocketAdapter.Factory getFactory() {
        return BouncyCastleSocketAdapter.Companion.getFactory();
    }
}
