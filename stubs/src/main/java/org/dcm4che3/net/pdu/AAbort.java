// Stands in for org.dcm4che3.net.pdu.AAbort of dcm4che3: the A-ABORT PDU (type 07, DICOM PS3.8
// section 9.3.8), thrown where a peer's abort ends an operation.
package org.dcm4che3.net.pdu;

import java.io.IOException;

public class AAbort extends IOException {

    private static final long serialVersionUID = 1L;

    public static final int TYPE = 0x07;
    public static final int UL_SERVICE_USER = 0;

    private final int source;
    private final int reason;

    public AAbort(int source, int reason) {
        super("A-ABORT[source: " + source + ", reason: " + reason + "]");
        this.source = source;
        this.reason = reason;
    }

    public byte[] encode() {
        return new byte[]{TYPE, 0, 0, 0, 0, 4, 0, 0, (byte) source, (byte) reason};
    }
}
