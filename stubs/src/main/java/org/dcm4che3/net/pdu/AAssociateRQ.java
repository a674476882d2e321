// Stands in for org.dcm4che3.net.pdu.AAssociateRQ of dcm4che3: the A-ASSOCIATE-RQ PDU (type 01,
// DICOM PS3.8 section 9.3.2) with the proposed presentation contexts.
package org.dcm4che3.net.pdu;

import java.io.IOException;

public class AAssociateRQ extends AssociatePDU {

    public static final int TYPE = 0x01;

    public AAssociateRQ() {
    }

    @Override
    protected int pcItemType() {
        return 0x20;
    }

    public boolean containsPresentationContextFor(String as) {
        for (PresentationContext pc : pcs) {
            if (as.equals(pc.getAbstractSyntax())) {
                return true;
            }
        }
        return false;
    }

    public boolean containsPresentationContextFor(String as, String ts) {
        for (PresentationContext pc : pcs) {
            if (as.equals(pc.getAbstractSyntax()) && pc.containsTransferSyntax(ts)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The library's request leaves encoding and parsing to the association's PDU encoder and
     * decoder, but this stub does both itself.
     */
    public byte[] encode() throws IOException {
        return encode(TYPE);
    }

    public static AAssociateRQ parse(byte[] body) throws IOException {
        AAssociateRQ rq = new AAssociateRQ();
        rq.decode(body);
        return rq;
    }
}
