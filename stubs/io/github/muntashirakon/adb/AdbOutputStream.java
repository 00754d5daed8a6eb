/*
 * Stand-in for io.github.muntashirakon:libadb-android, which no registry here serves: the members
 * that top.ralravex.script.js.adb calls. See AdbConnection for the protocol it speaks.
 */
package io.github.muntashirakon.adb;

import java.io.IOException;
import java.io.OutputStream;

/**
 * What is written to a stream; every write is sent at once, so flush() has nothing to do. The ADB
 * protocol has no half-close, so close() only flushes: the stream stays open for reading.
 */
public class AdbOutputStream extends OutputStream {

    private final AdbStream stream;

    AdbOutputStream(AdbStream stream) {
        this.stream = stream;
    }

    @Override
    public void write(int b) throws IOException {
        stream.write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (off < 0 || len < 0 || len > b.length - off) throw new IndexOutOfBoundsException();
        stream.write(b, off, len);
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
        flush();
    }
}
