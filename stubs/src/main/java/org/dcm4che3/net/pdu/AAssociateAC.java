// Stands in for org.dcm4che3.net.pdu.AAssociateAC of dcm4che3: the A-ASSOCIATE-AC PDU (type 02,
// DICOM PS3.8 section 9.3.3) with the result of each proposed presentation context.
package org.dcm4che3.net.pdu;

import java.io.IOException;

public class AAssociateAC extends AssociatePDU {

    public static final int TYPE = 0x02;

    public AAssociateAC() {
    }

    @Override
    protected int pcItemType() {
        return 0x21;
    }

    public byte[] encode() throws IOException {
        return encode(TYPE);
    }

    public static AAssociateAC parse(byte[] body) throws IOException {
        AAssociateAC ac = new AAssociateAC();
        ac.decode(body);
        return ac;
    }
}
