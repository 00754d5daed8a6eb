package tls;

import okhttp3.internal.platform.android.AndroidSocketAdapter;
import okhttp3.internal.platform.android.DeferredSocketAdapter;

/**
 * Returns the factory held in a static field of OkHttp's AndroidSocketAdapter, shared by every caller.
 */
public final class PlayProviderHolder {
    public final DeferredSocketAdapter.Factory getPlayProviderFactory() {
        return AndroidSocketAdapter.Companion.getPlayProviderFactory();
    }
}
