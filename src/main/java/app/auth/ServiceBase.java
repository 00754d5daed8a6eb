package app.auth;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the account server's requests to another base address when the system property
 * "ralravex.service.base" names one (for example http://127.0.0.1:8790 for the stand-in in
 * stubs/ on this machine). Without it every request goes to https://service.example unchanged.
 */
public final class ServiceBase implements Interceptor {
    public static final String DEFAULT_BASE = "https://service.example";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String base = System.getProperty("ralravex.service.base");
        String url = request.url().toString();
        if (base != null && !base.isEmpty() && url.startsWith(DEFAULT_BASE + "/")) {
            request = request.newBuilder().url(base + url.substring(DEFAULT_BASE.length())).build();
        }
        return chain.proceed(request);
    }
}
