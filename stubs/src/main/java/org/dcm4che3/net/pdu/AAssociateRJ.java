// Stands in for org.dcm4che3.net.pdu.AAssociateRJ of dcm4che3: the A-ASSOCIATE-RJ PDU (type 03,
// DICOM PS3.8 section 9.3.4), thrown by ApplicationEntity.connect when the peer rejects.
package org.dcm4che3.net.pdu;

import java.io.IOException;

public class AAssociateRJ extends IOException {

    private static final long serialVersionUID = 1L;

    public static final int TYPE = 0x03;
    public static final int RESULT_REJECTED_PERMANENT = 1;
    public static final int SOURCE_SERVICE_USER = 1;
    public static final int REASON_NO_REASON_GIVEN = 1;
    public static final int REASON_CALLED_AET_NOT_RECOGNIZED = 7;

    /**
     * Result, source and reason are stored without getters here, while dcm4che3's AAssociateRJ
     * offers getResult(), getSource() and getReason().
     */
    private final int result;
    private final int source;
    private final int reason;

    public AAssociateRJ(int result, int source, int reason) {
        super("A-ASSOCIATE-RJ[result: " + result + ", source: " + source + ", reason: " + reason + "]");
        this.result = result;
        this.source = source;
        this.reason = reason;
    }

    public byte[] encode() {
        return new byte[]{TYPE, 0, 0, 0, 0, 4, 0, (byte) result, (byte) source, (byte) reason};
    }
}
