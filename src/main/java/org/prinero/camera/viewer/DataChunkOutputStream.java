package org.prinero.camera.viewer;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes big-endian MP4 fields and counts the bytes written since the last clearCount. */
public class DataChunkOutputStream extends FilterOutputStream {

    private long count = 0;

    public DataChunkOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        count++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        count += len;
    }

    /** Four ASCII characters of an atom type. */
    public void writeType(String s) throws IOException {
        write(s.getBytes("ISO-8859-1"), 0, 4);
    }

    /** 32-bit unsigned big-endian. */
    public void writeUIntB(long v) throws IOException {
        write(new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v}, 0, 4);
    }

    /** 16-bit unsigned big-endian. */
    public void writeUShortB(int v) throws IOException {
        write(new byte[] {(byte) (v >>> 8), (byte) v}, 0, 2);
    }

    public void writeShort(int v) throws IOException {
        writeUShortB(v);
    }

    /** 64-bit big-endian. */
    public void writeLong(long v) throws IOException {
        writeUIntB(v >>> 32);
        writeUIntB(v);
    }

    public long size() {
        return count;
    }

    public void clearCount() {
        count = 0;
    }
}
