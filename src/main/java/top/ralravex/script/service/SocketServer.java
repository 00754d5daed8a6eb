/*
 * Runs a plain TCP server on ScriptUtils.getSocketPort() with a backlog of one, serving clients
 * one after another: it reads one line, logs it and answers "success". run() blocks in
 * createSocket until stop() clears isRunning and closes the static socket; the blocked accept then
 * throws, the inner catch logs it, and the loop sees the flag and exits.
 */
package top.ralravex.script.service;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import callbacks.ServerCallback;
import top.ralravex.script.func.ScriptUtils;

public class SocketServer implements Runnable {
    protected boolean isRunning = true;
    /**
     * Static, so stop() on any instance closes whichever socket was opened last.
     */
    public static ServerSocket serverSocket;
    protected Context context;
    protected ServerCallback callback;

    public SocketServer(Context context) {
        this.context = context;
    }

    public void setCallback(ServerCallback callback) {
    }

    public void createSocket() {
        // try-with-resources closes the socket however the loop ends.
        try (ServerSocket serverSocket1 = new ServerSocket(ScriptUtils.getSocketPort(), 1)) {
            serverSocket = serverSocket1;
            Log.d("debug", "socket是否关闭了：" + serverSocket.isClosed());
            Log.d("debug", "socket服务端地址：" + serverSocket.getInetAddress());
            // Interruption of the running thread is also checked, but only between connections.
            while (!Thread.currentThread().isInterrupted()) {
                if (!isRunning) {
                    Log.d("debug", "服务停止");
                    serverSocket1.close();
                    break;
                } else {
                    Log.d("debug", "等待客户端连接");
                    // Each accepted socket is fully handled and closed before the next accept.
                    try (Socket socket = serverSocket.accept()) {
                        OutputStream stream = socket.getOutputStream();
                        InputStream ins = socket.getInputStream();
                        //请求体
                        BufferedReader br = new BufferedReader(new InputStreamReader(ins));
                        String msg = null;
                        // Only the first line is read; anything after it is ignored.
                        if ((msg = br.readLine()) != null) {
                            Log.d("debug", msg);
                        }
                        // Half-closes the input side before the reply is written.
                        socket.shutdownInput();
                        //响应信息
                        OutputStreamWriter osw = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
                        BufferedWriter bw = new BufferedWriter(osw);
                        bw.write("success");
                        bw.newLine();
                        bw.flush();
                        bw.close();
                        stream.close();
                        socket.close();
                    } catch (Exception e) {
                        Log.d("debug", e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            Log.d("debug", "serverSocket开启异常");
            Log.d("debug", e.getMessage());
        }
    }

    @Override
    public void run() {
        createSocket();
    }

    public void stop() {
        // The flag is cleared first so the loop exits once close() wakes the pending accept.
        isRunning = false;
        try {
            serverSocket.close();
            Log.d("debug", "socketServer关闭了");
        } catch (IOException e) {
            Log.d("debug", e.getMessage());
        }
    }
}
