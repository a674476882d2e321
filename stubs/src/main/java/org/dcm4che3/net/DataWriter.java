// Stands in for org.dcm4che3.net.DataWriter of dcm4che3: writes the data set of a DIMSE request in
// the negotiated transfer syntax into the P-DATA stream of an association.
package org.dcm4che3.net;

import java.io.IOException;
import java.io.OutputStream;

public interface DataWriter {

    void writeTo(OutputStream out, String tsuid) throws IOException;
}
