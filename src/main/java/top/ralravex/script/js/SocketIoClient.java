/*
 * Exposes Socket.IO clients to Rhino scripts. An object built with the public constructor works as
 * a factory: each getInstance call builds a separate client through the private constructor,
 * records it in this object's list and returns it, and closeAll later removes listeners from each
 * recorded client and disconnects it. Each client holds one Socket and the Rhino scope that event
 * handlers and ack functions are called in. invokeOnCallback and invokeOffCallback call a script
 * function with at most the first event argument inside a freshly entered Context. A client must
 * be connected before emit sends anything.
 */
package top.ralravex.script.js;

import android.util.Log;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

public class SocketIoClient {
        /**
         * Stays null on the factory object and when the URL fails to parse; most methods check for
         * null and then do nothing.
         */
        private Socket mSocket;
        private Scriptable scope; // 保存作用域引用
        private Context ctx;//上下文保存
        private static final String TAG = "SocketIOClient";

        /**
         * Belongs to this object only, so closeAll reaches just the clients made through this
         * object's getInstance calls; each client's own list stays empty.
         */
        private final ArrayList<SocketIoClient> sockets = new ArrayList<>();

        /**
         * Creates no socket, so connect, emit and on called on this object do nothing; only
         * getInstance and closeAll are useful here.
         */
        public SocketIoClient(android.content.Context androidCtx, Context ctx, Scriptable scope){
          this.scope = scope;
          this.ctx = ctx;
        }

        /**
         * 只传入socket.io的URL（如"ws://xxx.xxx.xxx."
         */
        public SocketIoClient getInstance(String url){
            // Defaults to auto reconnect on and a 5000 ms timeout.
            SocketIoClient socketIO = new SocketIoClient(url, ctx, scope,true, 5000);
            sockets.add(socketIO);
            return socketIO;
        }

        /**
         * 传入socket.io的URL（如"ws://xxx.xxx.xxx."和是否自动重连
         */
        public SocketIoClient getInstance(String url, boolean isAutoReconnect){
           SocketIoClient socketIO = new SocketIoClient(url, ctx, scope,isAutoReconnect, 5000);
            sockets.add(socketIO);
            return socketIO;
        }

        /**
         * 设置是否自动重连
         */
        public void setReconnect(boolean isReconnect){
            // Has no effect on a client whose URL failed to parse.
            if(this.mSocket != null){
                mSocket.io().reconnection(isReconnect);
            }
        }

        /**
         * 传入socket.io的URL（如"ws://xxx.xxx.xxx."和是否自动重连和超时时间
         */
        public SocketIoClient getInstance(String url, boolean isAutoReconnect,int timeout_millis){
            SocketIoClient socketIO =  new SocketIoClient(url, ctx,scope,isAutoReconnect, timeout_millis);
             sockets.add(socketIO);
            return socketIO;
        }

        /**
         * A bad URL is only logged, leaving mSocket null so later calls become no-ops instead of
         * throwing.
         */
        private SocketIoClient(String ip, Context ctx, Scriptable scope,boolean isAutoReconnect,int timeout_millis) {
            try {
                this.scope = scope;
                this.ctx = ctx;
                // 创建连接选项
                IO.Options opts = new IO.Options();
                opts.reconnection = true;
                opts.timeout = (long) 20000;
                // These later assignments replace the two defaults above, so the arguments decide
                // the result, e.g. reconnection true and timeout 5000 ms from the one-argument
                // getInstance.
                opts.reconnection = isAutoReconnect;
                opts.timeout = timeout_millis;

                // 使用 IO.socket 创建 Socket 实例
                mSocket = IO.socket(ip, opts);
            } catch (URISyntaxException e) {
             Log.e(TAG, "Socket URI syntax error", e);
            }
        }

        /**
         * 发射事件
         *
         * @param action  事件名称
         * @param message 消息字符串
         */
        public void emit(String action, String message) {
            // Nothing is queued: a message sent before the connection is up is dropped with only a
            // warning, so scripts must connect and wait for isConnected first.
            if (isConnected()) {
                mSocket.emit(action, message);
            } else {
                Log.w(TAG, "Socket not connected. Cannot emit.");
            }
        }

        /**
         * 启动Socket连接
         */
        public void connect() {
            if (mSocket != null && !mSocket.connected()) {
                // The connect runs on the socket's event thread, so this log only means the attempt was queued.
                // The connected guard skips a request while already connected.
                mSocket.connect();
                Log.d(TAG, "Socket connecting...");
            }
        }

       /**
        * 关闭Socket连接
        */
        public void disconnect() {
            if (mSocket != null) {
                // Listeners stay registered after this call unless off is also called, as closeAll
                // does.
                mSocket.disconnect();
                Log.d(TAG, "Socket disconnected.");
            }
        }

        /**
         * 监听器事件
         *
         * @param event    事件名称
         * @param callback 回调函数
         */
        public void on(String event, Callable callback) {
            Log.d("debug","事件名称："+event);
            // id() is null until the connection is established.
            Log.d("debug","socket名称："+(this.mSocket != null ? this.mSocket.id() : null));
            if (mSocket != null) {
                // Each call adds another handler, so registering the same event twice calls both
                // wrappers.
                mSocket.on(event, new SocketIoCallback(this, callback, 1));
            }
        }


        /**
         * 停止倾听
         */
        public void off() {
            if (mSocket != null) {
                // Removes listeners for every event, not just one.
                mSocket.off(); // 移除所有事件监听器
            }
        }


        /**
         * 停止倾听某个事件
         */
        public void off(String event) {
            if (mSocket != null) {
                mSocket.off(event); // 移除特定事件的监听器
            }
        }

        /**
         * 发射事件
         */
        public void emit(String event, String message, Function ackCallback) {
            // This path emits on the socket's event thread and wraps the message in a one-element argument
            // array. The ack runs on the thread that delivers it, in a context entered for the call.
            if (isConnected()) {
                // The ack values arrive as an array that is passed as the argument list, so each
                // value becomes a separate parameter of the script function. Context.enter is
                // needed because the ack fires on a thread with no current Rhino context.
                mSocket.emit(event, new Object[]{message}, (Ack) acknowledgement -> {
                    Context cx = Context.enter();
                    try {
                        ackCallback.call(cx, scope, scope, acknowledgement);
                    } finally {
                        Context.exit();
                    }
                });
            } else {
                Log.w(TAG, "Socket not connected. Cannot emit.");
            }
        }

        /**
         * 检查Socket是否已连接
         */
        public boolean isConnected() {
            return mSocket != null && mSocket.connected();
        }

        /**
         * 调用事件回调
         */
        public static void invokeOnCallback(SocketIoClient instance, Callable callback, Object[] args) {
            Log.d("debug","socket名称2："+instance.mSocket.id());
            // Only args[0] is passed on, so extra event arguments are dropped; with no arguments
            // the function is called with an empty array.
            if (callback != null && args.length > 0) {
                org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
                try {
                    callback.call(cx, instance.scope, instance.scope, new Object[]{args[0]});
                } finally {
                    org.mozilla.javascript.Context.exit();
                }
            }else if (callback != null) {
                org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
                try {
                    callback.call(cx, instance.scope, instance.scope, new Object[]{});
                } finally {
                    org.mozilla.javascript.Context.exit();
                }
            }
        }

        /**
         * 调用离开事件回调
         */
        public static void invokeOffCallback(SocketIoClient instance, Callable callback, Object[] args) {
            // Unlike invokeOnCallback, nothing is called when the event has no arguments.
            if (callback != null && args.length > 0) {
                org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
                try {
                    callback.call(cx, instance.scope, instance.scope, new Object[]{args[0]});
                } finally {
                    org.mozilla.javascript.Context.exit();
                }
            }
        }
       public void off(String event,Callable callback){
          if(this.mSocket != null){
              this.mSocket.off(event,new SocketIoCallback(this, callback, 0));
          }
       }

 public void closeAll(){
        Log.d("debug","socket全部关闭");
        for(SocketIoClient s:sockets){
            // Clients whose URL failed to parse have no socket and are skipped.
            if(s.mSocket == null) continue;
            Log.d("debug","关闭socket："+s.mSocket.id());
            // Listeners are removed before disconnecting.
            s.off();
            s.disconnect();
            Log.d("debug","socket关闭状态："+s.mSocket.connected());
        }
        // Clearing means a second closeAll touches no old client and the list stops holding
        // references to them.
        sockets.clear();
    }



}
