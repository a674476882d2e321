// Stands in for the part of dcm4che3's org.dcm4che3.net.pdu package that both A-ASSOCIATE-RQ and
// A-ASSOCIATE-AC share: AE titles, application context, presentation context items and the user
// information (maximum PDU length, implementation class UID and version name), with their
// encoding and decoding after DICOM PS3.8 section 9.3.
package org.dcm4che3.net.pdu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dcm4che3.data.Implementation;

public abstract class AssociatePDU {

    /**
     * Every PDU this stub encodes carries this fixed application context name, and decode drops
     * the received one; dcm4che3 keeps the application context as a property with a getter and
     * setter.
     */
    public static final String APPLICATION_CONTEXT = "1.2.840.10008.3.1.1.1";
    public static final int DEFAULT_MAX_PDU_LENGTH = 16384;

    private String calledAET;
    private String callingAET;
    private int maxPDULength = DEFAULT_MAX_PDU_LENGTH;
    private String implClassUID = Implementation.getClassUID();
    private String implVersionName = Implementation.getVersionName();
    protected final List<PresentationContext> pcs = new ArrayList<>();

    public String getCalledAET() {
        return calledAET;
    }

    public void setCalledAET(String calledAET) {
        this.calledAET = calledAET;
    }

    public String getCallingAET() {
        return callingAET;
    }

    public void setCallingAET(String callingAET) {
        this.callingAET = callingAET;
    }

    /** 0 means unlimited. */
    public int getMaxPDULength() {
        return maxPDULength;
    }

    public void addPresentationContext(PresentationContext pc) {
        pcs.add(pc);
    }

    public List<PresentationContext> getPresentationContexts() {
        return Collections.unmodifiableList(pcs);
    }

    public int getNumberOfPresentationContexts() {
        return pcs.size();
    }

    public PresentationContext getPresentationContext(int pcid) {
        for (PresentationContext pc : pcs) {
            if (pc.getPCID() == pcid) {
                return pc;
            }
        }
        return null;
    }

    /** Item type of the presentation context items: 0x20 in the RQ, 0x21 in the AC. */
    protected abstract int pcItemType();

    /** The whole PDU (type, reserved byte, length and body). */
    public byte[] encode(int pduType) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(0);
        body.write(1); // protocol version 1
        body.write(0);
        body.write(0);
        body.write(aet(calledAET));
        body.write(aet(callingAET));
        body.write(new byte[32]);
        item(body, 0x10, ascii(APPLICATION_CONTEXT));
        for (PresentationContext pc : pcs) {
            if (pc.getPCID() < 1 || pc.getPCID() > 255) {
                throw new IOException("Presentation context ID out of range (1..255): " + pc.getPCID());
            }
            ByteArrayOutputStream pcItem = new ByteArrayOutputStream();
            pcItem.write(pc.getPCID());
            pcItem.write(0);
            pcItem.write(pcItemType() == 0x21 ? pc.getResult() : 0);
            pcItem.write(0);
            if (pcItemType() == 0x20) {
                item(pcItem, 0x30, ascii(pc.getAbstractSyntax()));
            }
            for (String ts : pc.getTransferSyntaxes()) {
                item(pcItem, 0x40, ascii(ts));
            }
            item(body, pcItemType(), pcItem.toByteArray());
        }
        // Only these three user information sub-items are written; dcm4che3 also encodes role
        // selection, asynchronous operations window, extended negotiation and user identity items
        // when they are set.
        ByteArrayOutputStream userInfo = new ByteArrayOutputStream();
        item(userInfo, 0x51, ByteBuffer.allocate(4).putInt(maxPDULength).array());
        item(userInfo, 0x52, ascii(implClassUID));
        item(userInfo, 0x55, ascii(implVersionName));
        item(body, 0x50, userInfo.toByteArray());

        byte[] b = body.toByteArray();
        ByteBuffer pdu = ByteBuffer.allocate(6 + b.length);
        pdu.put((byte) pduType).put((byte) 0).putInt(b.length).put(b);
        return pdu.array();
    }

    /** Reads the body of an A-ASSOCIATE-RQ/AC PDU (everything after the 6 byte PDU header). */
    protected void decode(byte[] body) throws IOException {
        try {
            ByteBuffer bb = ByteBuffer.wrap(body);
            bb.position(4);
            calledAET = readAET(bb);
            callingAET = readAET(bb);
            bb.position(bb.position() + 32);
            implClassUID = null;
            implVersionName = null;
            maxPDULength = 0;
            while (bb.remaining() >= 4) {
                int type = bb.get() & 0xFF;
                bb.get();
                int len = bb.getShort() & 0xFFFF;
                ByteBuffer value = slice(bb, len);
                switch (type) {
                    case 0x20:
                    case 0x21:
                        pcs.add(decodePC(type, value));
                        break;
                    case 0x50:
                        decodeUserInfo(value);
                        break;
                    default: // application context and unknown items
                        break;
                }
            }
        } catch (RuntimeException e) {
            throw new IOException("Malformed A-ASSOCIATE PDU", e);
        }
    }

    private static PresentationContext decodePC(int type, ByteBuffer bb) {
        int pcid = bb.get() & 0xFF;
        bb.get();
        int result = bb.get() & 0xFF;
        bb.get();
        String as = null;
        List<String> tss = new ArrayList<>();
        while (bb.remaining() >= 4) {
            int subType = bb.get() & 0xFF;
            bb.get();
            int len = bb.getShort() & 0xFFFF;
            String value = string(slice(bb, len));
            if (subType == 0x30) {
                as = value;
            } else if (subType == 0x40) {
                tss.add(value);
            }
        }
        return new PresentationContext(pcid, type == 0x20 ? PresentationContext.ACCEPTANCE : result, as,
                tss.toArray(new String[0]));
    }

    /**
     * Sub-items other than these three, such as role selection, extended negotiation and user
     * identity, are skipped here, whereas dcm4che3 decodes them.
     */
    private void decodeUserInfo(ByteBuffer bb) {
        while (bb.remaining() >= 4) {
            int subType = bb.get() & 0xFF;
            bb.get();
            int len = bb.getShort() & 0xFFFF;
            ByteBuffer value = slice(bb, len);
            switch (subType) {
                case 0x51:
                    maxPDULength = value.getInt();
                    break;
                case 0x52:
                    implClassUID = string(value);
                    break;
                case 0x55:
                    implVersionName = string(value);
                    break;
                default:
                    break;
            }
        }
    }

    private static ByteBuffer slice(ByteBuffer bb, int len) {
        ByteBuffer value = bb.slice();
        value.limit(len);
        bb.position(bb.position() + len);
        return value;
    }

    private static String string(ByteBuffer bb) {
        byte[] b = new byte[bb.remaining()];
        bb.get(b);
        return new String(b, StandardCharsets.US_ASCII).replace("\0", "").trim();
    }

    private static String readAET(ByteBuffer bb) {
        byte[] b = new byte[16];
        bb.get(b);
        return new String(b, StandardCharsets.US_ASCII).trim();
    }

    private static byte[] aet(String aet) {
        byte[] b = new byte[16];
        java.util.Arrays.fill(b, (byte) ' ');
        byte[] s = ascii(aet == null ? "" : aet);
        System.arraycopy(s, 0, b, 0, Math.min(16, s.length));
        return b;
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static void item(ByteArrayOutputStream out, int type, byte[] value) {
        out.write(type);
        out.write(0);
        out.write(value.length >> 8);
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append("[called: ").append(calledAET)
                .append(", calling: ").append(callingAET).append(", maxPDULength: ").append(maxPDULength)
                .append(", implClassUID: ").append(implClassUID).append(", implVersionName: ").append(implVersionName);
        for (PresentationContext pc : pcs) {
            sb.append("\n  ").append(pc);
        }
        return sb.append(']').toString();
    }
}
