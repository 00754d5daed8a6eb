/*
 * Stand-in for io.github.muntashirakon:libadb-android, which no registry here serves: the members
 * that top.ralravex.script.js.adb calls. See AdbConnection for the protocol it speaks.
 */
package io.github.muntashirakon.adb;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * One stream to a daemon service. Bytes the daemon writes are queued for openInputStream(); writes to
 * openOutputStream() go out as WRTE packets, each after the daemon's OKAY for the one before.
 */
public class AdbStream implements Closeable {

    private final AdbConnection connection;
    private final int localId;
    private final ArrayDeque<byte[]> received = new ArrayDeque<>();
    private final AdbInputStream input = new AdbInputStream(this);
    private final AdbOutputStream output = new AdbOutputStream(this);
    private int remoteId;
    private byte[] current;
    private int position;
    private boolean writeReady, remoteClosed, closed;

    AdbStream(AdbConnection connection, int localId) {
        this.connection = connection;
        this.localId = localId;
    }

    public AdbInputStream openInputStream() {
        return input;
    }

    public AdbOutputStream openOutputStream() {
        return output;
    }

    public synchronized boolean isClosed() {
        return closed || remoteClosed;
    }

    /** Closes both directions: sends CLSE unless the daemon has closed the stream already. */
    @Override
    public void close() throws IOException {
        boolean sendClose;
        synchronized (this) {
            if (closed) return;
            closed = true;
            sendClose = !remoteClosed && remoteId != 0 && !connection.isClosed();
            notifyAll();
        }
        connection.forget(localId);
        if (sendClose) {
            connection.send(AdbConnection.CLSE, localId, remoteId, new byte[0]);
        }
    }

    /** Waits for the answer to OPEN: true when the daemon accepted it. */
    synchronized boolean awaitOpen() throws InterruptedException {
        while (remoteId == 0 && !remoteClosed && !closed) {
            wait();
        }
        return remoteId != 0 && !remoteClosed;
    }

    synchronized void onOkay(int remoteId) {
        this.remoteId = remoteId;
        writeReady = true;
        notifyAll();
    }

    synchronized void onData(byte[] data) {
        if (data.length > 0 && !closed) received.add(data);
        notifyAll();
    }

    synchronized void onRemoteClose() {
        remoteClosed = true;
        notifyAll();
    }

    /** Blocks until data or the end of the stream; -1 once the daemon closed it and all was read. */
    synchronized int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) return 0;
        while (current == null || position == current.length) {
            if (closed) throw new IOException("Stream closed");
            current = received.poll();
            position = 0;
            if (current != null) break;
            if (remoteClosed) return -1;
            try {
                wait();
            } catch (InterruptedException e) {
                throw new InterruptedIOException("interrupted while reading from " + localId);
            }
        }
        int n = Math.min(len, current.length - position);
        System.arraycopy(current, position, b, off, n);
        position += n;
        return n;
    }

    synchronized int available() {
        int n = current == null ? 0 : current.length - position;
        for (byte[] chunk : received) n += chunk.length;
        return n;
    }

    void write(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = Math.min(len, connection.maxPayload());
            synchronized (this) {
                while (!writeReady && !remoteClosed && !closed) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException("interrupted while writing to " + localId);
                    }
                }
                if (remoteClosed || closed) throw new IOException("Stream closed");
                writeReady = false;
            }
            connection.send(AdbConnection.WRTE, localId, remoteId, Arrays.copyOfRange(b, off, off + n));
            off += n;
            len -= n;
        }
    }
}
