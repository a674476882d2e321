// Stands in for dcm4che3's org.dcm4che3.data.BulkData: a value left in its file (offset and length)
// when a data set is read with IncludeBulkData.URI; read when it is written or asked for.
package org.dcm4che3.data;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class BulkData {

    private final File file;
    private final long offset;
    private final int length;
    private final boolean bigEndian;

    public BulkData(File file, long offset, int length, boolean bigEndian) {
        this.file = file;
        this.offset = offset;
        this.length = length;
        this.bigEndian = bigEndian;
    }

    public File getFile() {
        return file;
    }

    public long offset() {
        return offset;
    }

    public int length() {
        return length;
    }

    public boolean bigEndian() {
        return bigEndian;
    }

    public String getURI() {
        return file.toURI() + "#offset=" + offset + ",length=" + length;
    }

    /** The bytes as stored in the file (byte order of the file). */
    public byte[] readBytes() throws IOException {
        return readBytes(0, length);
    }

    public byte[] readBytes(long relOffset, int len) throws IOException {
        byte[] b = new byte[len];
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(offset + relOffset);
            raf.readFully(b);
        }
        return b;
    }

    /** Copies the bytes to the stream, swapped to the wanted byte order in units of swapBytes. */
    public void copyTo(OutputStream out, boolean toBigEndian, int swapBytes) throws IOException {
        byte[] buf = new byte[65536];
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(offset);
            long remaining = length;
            while (remaining > 0) {
                int n = (int) Math.min(buf.length, remaining);
                raf.readFully(buf, 0, n);
                if (toBigEndian != bigEndian && swapBytes > 1) {
                    ByteUtils.swap(buf, 0, n, swapBytes);
                }
                out.write(buf, 0, n);
                remaining -= n;
            }
        }
    }

    @Override
    public String toString() {
        return "BulkData[" + getURI() + "]";
    }
}
