// Stands in for org.dcm4che3.net.DimseRQHandler of dcm4che3: receives the DIMSE requests of
// associations accepted by a Device (see Device.setDimseRQHandler).
package org.dcm4che3.net;

import java.io.IOException;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.net.pdu.PresentationContext;

public interface DimseRQHandler {

    /**
     * Called on the association's thread; data (null when the request has no data set) delivers
     * the data set bytes as they arrive. The handler sends the response with
     * {@link Association#writeDimseRSP}.
     */
    void onDimseRQ(Association as, PresentationContext pc, Attributes cmd, PDVInputStream data)
            throws IOException;
}
