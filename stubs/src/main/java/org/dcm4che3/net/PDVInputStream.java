// Stands in for org.dcm4che3.net.PDVInputStream of dcm4che3: the data set of a received DIMSE
// request, read straight from the P-DATA-TF PDUs of the association as they arrive (so large
// objects are streamed, not buffered).
package org.dcm4che3.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PDVInputStream extends InputStream {

    private final Association as;

    PDVInputStream(Association as) {
        this.as = as;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        int n;
        while ((n = read(b, 0, 1)) == 0) {
            // empty fragment
        }
        return n < 0 ? -1 : b[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int n;
        while ((n = as.readPDVData(b, off, len)) == 0) {
            // empty fragment
        }
        return n;
    }

    /** Copies the rest of the data set, byte for byte in the negotiated transfer syntax, to out. */
    public void copyTo(OutputStream out) throws IOException {
        byte[] buf = new byte[16384];
        int n;
        while ((n = read(buf, 0, buf.length)) > 0) {
            out.write(buf, 0, n);
        }
    }

    /** Reads and drops the rest of the data set. */
    public void skipAll() throws IOException {
        byte[] buf = new byte[16384];
        while (read(buf, 0, buf.length) > 0) {
            // drop
        }
    }
}
