package top.ralravex.script.js.socket;

import android.util.Log;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * The JS WebSocket constructor: new WebSocket(url) connects at once; onopen, onmessage(event.data),
 * onerror(event.message) and onclose(event.code, event.reason) are called on the socket's thread;
 * send(text) and close([code[, reason]]) act on it; readyState is 0 connecting, 1 open, 2 closing,
 * 3 closed.
 */
public class WebSocket extends ScriptableObject {
    private static final String TAG = "WebSocket";
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .pingInterval(30, TimeUnit.SECONDS)
            .build();

    private okhttp3.WebSocket socket;
    private String url = "";
    private volatile int readyState;
    private Object onopen, onmessage, onerror, onclose;

    public WebSocket() {
    }

    @Override
    public String getClassName() {
        return "WebSocket";
    }

    public void jsConstructor(String url) {
        this.url = url;
        this.readyState = 0;
        socket = CLIENT.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            @Override
            public void onOpen(okhttp3.WebSocket webSocket, Response response) {
                readyState = 1;
                dispatch(onopen, null, null);
            }

            @Override
            public void onMessage(okhttp3.WebSocket webSocket, String text) {
                dispatch(onmessage, "data", text);
            }

            @Override
            public void onMessage(okhttp3.WebSocket webSocket, ByteString bytes) {
                dispatch(onmessage, "data", bytes.utf8());
            }

            @Override
            public void onClosing(okhttp3.WebSocket webSocket, int code, String reason) {
                readyState = 2;
                webSocket.close(code, reason);
            }

            @Override
            public void onClosed(okhttp3.WebSocket webSocket, int code, String reason) {
                readyState = 3;
                dispatchClose(code, reason);
            }

            @Override
            public void onFailure(okhttp3.WebSocket webSocket, Throwable t, Response response) {
                readyState = 3;
                dispatch(onerror, "message", String.valueOf(t.getMessage()));
                dispatchClose(1006, String.valueOf(t.getMessage()));
            }
        });
    }

    public boolean jsFunction_send(String text) {
        return socket != null && socket.send(text);
    }

    public void jsFunction_close(Object code, Object reason) {
        if (socket == null || readyState >= 2) {
            return;
        }
        readyState = 2;
        int c = Undefined.isUndefined(code) || code == null ? 1000 : (int) Context.toNumber(code);
        String r = Undefined.isUndefined(reason) || reason == null ? "" : Context.toString(reason);
        socket.close(c, r);
    }

    public int jsGet_readyState() {
        return readyState;
    }

    public String jsGet_url() {
        return url;
    }

    public Object jsGet_onopen() { return onopen; }
    public void jsSet_onopen(Object f) { onopen = f; }
    public Object jsGet_onmessage() { return onmessage; }
    public void jsSet_onmessage(Object f) { onmessage = f; }
    public Object jsGet_onerror() { return onerror; }
    public void jsSet_onerror(Object f) { onerror = f; }
    public Object jsGet_onclose() { return onclose; }
    public void jsSet_onclose(Object f) { onclose = f; }

    private void dispatchClose(int code, String reason) {
        call(onclose, event -> {
            event.put("code", event, code);
            event.put("reason", event, reason);
        });
    }

    private void dispatch(Object handler, String key, Object value) {
        call(handler, event -> {
            if (key != null) {
                event.put(key, event, value);
            }
        });
    }

    private interface EventFiller {
        void fill(NativeObject event);
    }

    private void call(Object handler, EventFiller filler) {
        if (!(handler instanceof Function)) {
            return;
        }
        Function fn = (Function) handler;
        Scriptable scope = ScriptableObject.getTopLevelScope(this);
        try {
            ContextFactory.getGlobal().call(cx -> {
                NativeObject event = new NativeObject();
                event.setParentScope(scope);
                event.setPrototype(ScriptableObject.getObjectPrototype(scope));
                event.put("target", event, this);
                filler.fill(event);
                return fn.call(cx, scope, this, new Object[]{event});
            });
        } catch (Exception e) {
            Log.w(TAG, "WebSocket 回调失败：" + e.getMessage());
        }
    }
}
