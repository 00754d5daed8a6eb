/*
 * Subclasses OkHttp's Android socket adapter, handing the given SSL socket class to its
 * constructor.
 */
package tls;

public final class AndroidSocketAdapter
    extends okhttp3.internal.platform.android.AndroidSocketAdapter {
    public static final int DEFAULT_LEVEL = 0;

    public AndroidSocketAdapter(Class sslSocketClass) throws NoSuchMethodException {
        super(sslSocketClass);
    }
}
