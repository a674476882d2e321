// Stands in for org.dcm4che3.net.DataWriterAdapter of dcm4che3: a DataWriter for an Attributes
// data set, encoded in the negotiated transfer syntax (bulk data references are streamed by
// DicomOutputStream).
package org.dcm4che3.net;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.io.DicomOutputStream;

public class DataWriterAdapter implements DataWriter {

    private final Attributes data;

    public DataWriterAdapter(Attributes data) {
        this.data = data;
    }

    @Override
    public void writeTo(OutputStream out, String tsuid) throws IOException {
        // The P-DATA stream stays open: the association writes the last fragment itself.
        OutputStream keepOpen = new FilterOutputStream(out) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                flush();
            }
        };
        try (DicomOutputStream dos = new DicomOutputStream(keepOpen, tsuid)) {
            dos.writeDataset(null, data);
        }
    }
}
