// Part of the stand-in for dcm4che3's org.dcm4che3.data package: byte order helpers used by the
// stubs/ readers and writers.
package org.dcm4che3.data;

public final class ByteUtils {

    private ByteUtils() {
    }

    /** Reverses the byte order of every unit of n bytes in b[off, off+len). */
    public static void swap(byte[] b, int off, int len, int n) {
        if (n < 2) {
            return;
        }
        for (int i = off; i + n <= off + len; i += n) {
            for (int j = 0; j < n / 2; j++) {
                byte t = b[i + j];
                b[i + j] = b[i + n - 1 - j];
                b[i + n - 1 - j] = t;
            }
        }
    }
}
