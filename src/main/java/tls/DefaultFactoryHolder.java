package tls;

import okhttp3.internal.platform.android.ConscryptSocketAdapter;
import okhttp3.internal.platform.android.DeferredSocketAdapter;

/**
 * Returns the factory held statically in ConscryptSocketAdapter, shared by every caller.
 */
public final class DefaultFactoryHolder {
    public final DeferredSocketAdapter.Factory getFactory() {
        return ConscryptSocketAdapter.Companion.getFactory();
    }
}
