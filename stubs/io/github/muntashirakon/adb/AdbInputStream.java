/*
 * Stand-in for io.github.muntashirakon:libadb-android, which no registry here serves: the members
 * that top.ralravex.script.js.adb calls. See AdbConnection for the protocol it speaks.
 */
package io.github.muntashirakon.adb;

import java.io.IOException;
import java.io.InputStream;

/** What the daemon writes to a stream. Closing it closes the stream, which wakes a blocked read. */
public class AdbInputStream extends InputStream {

    private final AdbStream stream;

    AdbInputStream(AdbStream stream) {
        this.stream = stream;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int n = read(one, 0, 1);
        return n < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (off < 0 || len < 0 || len > b.length - off) throw new IndexOutOfBoundsException();
        return stream.read(b, off, len);
    }

    @Override
    public int available() {
        return stream.available();
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }
}
