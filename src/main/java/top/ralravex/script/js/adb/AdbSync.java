/*
 * Copies files to and from the device over the adb sync service, on a stream opened through the
 * connection manager. Each packet is a four-character ASCII id, a four-byte little-endian length,
 * and that many payload bytes. push sends SEND, DATA chunks and DONE carrying the modification
 * time, then reads one OKAY or FAIL status. pull sends RECV and writes incoming DATA packets to
 * the local file until DONE or FAIL. Both end by sending QUIT, and try-with-resources closes the
 * stream.
 */
package top.ralravex.script.js.adb;

import io.github.muntashirakon.adb.AbsAdbConnectionManager;
import io.github.muntashirakon.adb.AdbInputStream;
import io.github.muntashirakon.adb.AdbOutputStream;
import io.github.muntashirakon.adb.AdbStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * ADB {@code sync:} 服务：4 字节命令 + 小端长度前缀。
 */
final class AdbSync {

    /**
     * The largest payload in one DATA packet. The read buffer has this size, so no chunk can be
     * larger.
     */
    private static final int SYNC_DATA_MAX = 65536;

    private AdbSync() {
    }

    /**
     * 将本地文件推到设备。
     * @param mode 文件权限位，如 0644
     */
    public static void push(AbsAdbConnectionManager adb, File local, String remotePath, int mode)
            throws IOException, InterruptedException {
        // SEND 请求字段为「远端路径,模式」（十进制）。
        String req = remotePath + "," + mode;
        // The mode goes out in decimal. For example, remote path /sdcard/a.txt with mode 0644
        // (octal, 420) gives "/sdcard/a.txt,420".
        try (AdbStream stream = adb.openStream("sync:")) {
            AdbOutputStream os = stream.openOutputStream();
            AdbInputStream is = stream.openInputStream();
            writePacket(os, "SEND", req.getBytes(StandardCharsets.UTF_8));
            try (FileInputStream fis = new FileInputStream(local)) {
                byte[] buf = new byte[SYNC_DATA_MAX];
                int n;
                // The loop ends at end of file. An empty local file sends SEND and then DONE with
                // no DATA packets.
                while ((n = fis.read(buf)) > 0) {
                    writePacket(os, "DATA", buf, 0, n);
                }
            }
            // Milliseconds become whole seconds, cut down to int. For example, 12,345 ms gives 12.
            long mtime = local.lastModified() / 1000;
            writePacket(os, "DONE", intLe((int) mtime));
            // Flushes before blocking on the status read, so every buffered packet reaches the
            // device.
            os.flush();
            readStatus(is, "push");
            writePacket(os, "QUIT", new byte[0]);
            os.flush();
        }
    }

    /**
     * 从设备拉取文件到本地。
     */
    public static void pull(AbsAdbConnectionManager adb, String remotePath, File local)
            throws IOException, InterruptedException {
        File parent = local.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        try (AdbStream stream = adb.openStream("sync:")) {
            AdbOutputStream os = stream.openOutputStream();
            AdbInputStream is = stream.openInputStream();
            writePacket(os, "RECV", remotePath.getBytes(StandardCharsets.UTF_8));
            os.flush();
            // The local file is created or truncated before any response arrives. A FAIL from the
            // device leaves it in place, possibly holding partial data.
            try (FileOutputStream fos = new FileOutputStream(local)) {
                while (true) {
                    byte[] id = readExact(is, 4);
                    String idStr = new String(id, StandardCharsets.UTF_8);
                    // Every response has a length field. For DONE no payload is read after it, so
                    // the loop simply stops.
                    int n = readIntLe(is);
                    if ("DATA".equals(idStr)) {
                        fos.write(readExact(is, n));
                    } else if ("DONE".equals(idStr)) {
                        break;
                    } else if ("FAIL".equals(idStr)) {
                        byte[] msg = readExact(is, n);
                        throw new IOException("pull failed: " + new String(msg, StandardCharsets.UTF_8));
                    } else {
                        throw new IOException("unexpected sync response: " + idStr);
                    }
                }
            }
            writePacket(os, "QUIT", new byte[0]);
            os.flush();
        }
    }

    private static void writePacket(OutputStream out, String id, byte[] data) throws IOException {
        writePacket(out, id, data, 0, data.length);
    }

    private static void writePacket(OutputStream out, String id, byte[] data, int off, int len)
            throws IOException {
        // Assumes a four-character ASCII id, so the header is exactly 8 bytes.
        out.write(id.getBytes(StandardCharsets.UTF_8));
        out.write(intLe(len));
        if (len > 0) {
            out.write(data, off, len);
        }
    }

    private static byte[] intLe(int v) {
        // Encodes little-endian. For example, 5 becomes the bytes 05 00 00 00.
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
    }

    private static int readIntLe(InputStream in) throws IOException {
        byte[] b = readExact(in, 4);
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /**
     * Loops over short reads until len bytes have arrived. A len of 0 returns an empty array
     * without reading.
     */
    private static byte[] readExact(InputStream in, int len) throws IOException {
        byte[] buf = new byte[len];
        int off = 0;
        while (off < len) {
            int r = in.read(buf, off, len - off);
            if (r < 0) {
                throw new IOException("unexpected EOF in sync stream");
            }
            off += r;
        }
        return buf;
    }

    private static void readStatus(InputStream in, String op) throws IOException {
        byte[] id = readExact(in, 4);
        String idStr = new String(id, StandardCharsets.UTF_8);
        int n = readIntLe(in);
        // The status payload is always read in full, so the stream stays aligned for the QUIT that
        // follows.
        byte[] msg = n > 0 ? readExact(in, n) : new byte[0];
        if ("FAIL".equals(idStr)) {
            throw new IOException(op + " failed: " + new String(msg, StandardCharsets.UTF_8));
        }
        if (!"OKAY".equals(idStr)) {
            throw new IOException(op + " unexpected status: " + idStr);
        }
    }
}
