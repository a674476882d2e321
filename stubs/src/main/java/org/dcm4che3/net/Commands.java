// Part of the stand-in for dcm4che3's org.dcm4che3.net (DIMSE messages): builds the command sets
// of C-ECHO, C-STORE, C-FIND and C-MOVE (DICOM PS3.7 section 9) and encodes/decodes them in
// Implicit VR Little Endian, as PS3.7 6.3.1 prescribes for every command set.
package org.dcm4che3.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.VR;

public class Commands {

    public static final int COMMAND_GROUP_LENGTH = 0x00000000;
    public static final int AFFECTED_SOP_CLASS_UID = 0x00000002;
    public static final int COMMAND_FIELD = 0x00000100;
    public static final int MESSAGE_ID = 0x00000110;
    public static final int MESSAGE_ID_BEING_RESPONDED_TO = 0x00000120;
    public static final int MOVE_DESTINATION = 0x00000600;
    public static final int PRIORITY = 0x00000700;
    public static final int COMMAND_DATA_SET_TYPE = 0x00000800;
    public static final int STATUS = 0x00000900;
    public static final int ERROR_COMMENT = 0x00000902;
    public static final int AFFECTED_SOP_INSTANCE_UID = 0x00001000;

    public static final int C_STORE_RQ = 0x0001;
    public static final int C_FIND_RQ = 0x0020;
    public static final int C_MOVE_RQ = 0x0021;
    public static final int C_ECHO_RQ = 0x0030;
    public static final int RSP = 0x8000;

    public static final int NO_DATASET = 0x0101;
    public static final int WITH_DATASET = 0x0000;

    /** VRs of the command elements (group 0000, PS3.7 annex E); elements not listed are skipped. */
    private static final Map<Integer, VR> VRS = new TreeMap<>();

    static {
        VRS.put(0x00000002, VR.UI); // Affected SOP Class UID
        VRS.put(0x00000003, VR.UI); // Requested SOP Class UID
        VRS.put(0x00000100, VR.US); // Command Field
        VRS.put(0x00000110, VR.US); // Message ID
        VRS.put(0x00000120, VR.US); // Message ID Being Responded To
        VRS.put(0x00000600, VR.AE); // Move Destination
        VRS.put(0x00000700, VR.US); // Priority
        VRS.put(0x00000800, VR.US); // Command Data Set Type
        VRS.put(0x00000900, VR.US); // Status
        VRS.put(0x00000901, VR.AT); // Offending Element
        VRS.put(0x00000902, VR.LO); // Error Comment
        VRS.put(0x00000903, VR.US); // Error ID
        VRS.put(0x00001000, VR.UI); // Affected SOP Instance UID
        VRS.put(0x00001001, VR.UI); // Requested SOP Instance UID
        VRS.put(0x00001002, VR.US); // Event Type ID
        VRS.put(0x00001005, VR.AT); // Attribute Identifier List
        VRS.put(0x00001008, VR.US); // Action Type ID
        VRS.put(0x00001020, VR.US); // Number of Remaining Sub-operations
        VRS.put(0x00001021, VR.US); // Number of Completed Sub-operations
        VRS.put(0x00001022, VR.US); // Number of Failed Sub-operations
        VRS.put(0x00001023, VR.US); // Number of Warning Sub-operations
        VRS.put(0x00001030, VR.AE); // Move Originator Application Entity Title
        VRS.put(0x00001031, VR.US); // Move Originator Message ID
    }

    private Commands() {
    }

    public static Attributes mkRQ(int cmdField, String cuid, int msgId, int priority, boolean withDataset) {
        Attributes cmd = new Attributes();
        cmd.setString(AFFECTED_SOP_CLASS_UID, VR.UI, cuid);
        cmd.setInt(COMMAND_FIELD, VR.US, cmdField);
        cmd.setInt(MESSAGE_ID, VR.US, msgId);
        if (cmdField != C_ECHO_RQ) {
            cmd.setInt(PRIORITY, VR.US, priority);
        }
        cmd.setInt(COMMAND_DATA_SET_TYPE, VR.US, withDataset ? WITH_DATASET : NO_DATASET);
        return cmd;
    }

    /** The response command to rq, without data set, with the given status. */
    public static Attributes mkRSP(Attributes rq, int status) {
        Attributes rsp = new Attributes();
        int cmdField = rq.getInt(COMMAND_FIELD, 0);
        String cuid = rq.getString(AFFECTED_SOP_CLASS_UID);
        if (cuid != null) {
            rsp.setString(AFFECTED_SOP_CLASS_UID, VR.UI, cuid);
        }
        rsp.setInt(COMMAND_FIELD, VR.US, cmdField | RSP);
        rsp.setInt(MESSAGE_ID_BEING_RESPONDED_TO, VR.US, rq.getInt(MESSAGE_ID, 0));
        rsp.setInt(COMMAND_DATA_SET_TYPE, VR.US, NO_DATASET);
        rsp.setInt(STATUS, VR.US, status);
        String iuid = rq.getString(AFFECTED_SOP_INSTANCE_UID);
        if (iuid != null) {
            rsp.setString(AFFECTED_SOP_INSTANCE_UID, VR.UI, iuid);
        }
        return rsp;
    }

    public static boolean hasDataset(Attributes cmd) {
        return cmd.getInt(COMMAND_DATA_SET_TYPE, NO_DATASET) != NO_DATASET;
    }

    public static boolean isRSP(Attributes cmd) {
        return (cmd.getInt(COMMAND_FIELD, 0) & RSP) != 0;
    }

    /** Implicit VR Little Endian with a leading Command Group Length. */
    public static byte[] encode(Attributes cmd) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Only tags in VRS are written, so any other element set on cmd is silently left out of
        // the encoded command; dcm4che3 itself writes every element of the command set.
        for (Map.Entry<Integer, VR> e : VRS.entrySet()) {
            int tag = e.getKey();
            if (!cmd.contains(tag)) {
                continue;
            }
            VR vr = e.getValue();
            byte[] value;
            if (vr == VR.US || vr == VR.AT) {
                int[] ints = cmd.getInts(tag);
                ByteBuffer bb = ByteBuffer.allocate((ints == null ? 0 : ints.length) * (vr == VR.US ? 2 : 4))
                        .order(ByteOrder.LITTLE_ENDIAN);
                if (ints != null) {
                    for (int i : ints) {
                        if (vr == VR.US) {
                            bb.putShort((short) i);
                        } else {
                            bb.putShort((short) (i >>> 16)).putShort((short) i);
                        }
                    }
                }
                value = bb.array();
            } else {
                String s = cmd.getString(tag);
                value = (s == null ? "" : s).getBytes(StandardCharsets.US_ASCII);
                if ((value.length & 1) != 0) {
                    byte[] padded = java.util.Arrays.copyOf(value, value.length + 1);
                    padded[value.length] = (byte) (vr == VR.UI ? 0 : ' ');
                    value = padded;
                }
            }
            writeElement(body, tag, value);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeElement(out, COMMAND_GROUP_LENGTH,
                ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(body.size()).array());
        out.write(body.toByteArray(), 0, body.size());
        return out.toByteArray();
    }

    private static void writeElement(ByteArrayOutputStream out, int tag, byte[] value) {
        ByteBuffer header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        header.putShort((short) (tag >>> 16)).putShort((short) tag).putInt(value.length);
        out.write(header.array(), 0, 8);
        out.write(value, 0, value.length);
    }

    public static Attributes decode(byte[] b) throws IOException {
        Attributes cmd = new Attributes();
        ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        try {
            while (bb.remaining() >= 8) {
                int tag = ((bb.getShort() & 0xFFFF) << 16) | (bb.getShort() & 0xFFFF);
                int len = bb.getInt();
                if (len < 0 || len > bb.remaining()) {
                    throw new IOException("Malformed DIMSE command: element length " + len);
                }
                byte[] value = new byte[len];
                bb.get(value);
                VR vr = VRS.get(tag);
                // Elements with a tag missing from VRS are consumed and dropped, so the returned
                // command lacks them, whereas dcm4che3 keeps every decoded command element.
                if (vr == null) {
                    continue;
                }
                ByteBuffer vb = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
                if (vr == VR.US) {
                    int[] ints = new int[len / 2];
                    for (int i = 0; i < ints.length; i++) {
                        ints[i] = vb.getShort() & 0xFFFF;
                    }
                    cmd.setInt(tag, vr, ints);
                } else if (vr == VR.AT) {
                    int[] ints = new int[len / 4];
                    for (int i = 0; i < ints.length; i++) {
                        ints[i] = ((vb.getShort() & 0xFFFF) << 16) | (vb.getShort() & 0xFFFF);
                    }
                    cmd.setInt(tag, vr, ints);
                } else {
                    String s = new String(value, StandardCharsets.US_ASCII).replace("\0", "").trim();
                    cmd.setString(tag, vr, s);
                }
            }
        } catch (RuntimeException e) {
            throw new IOException("Malformed DIMSE command", e);
        }
        return cmd;
    }
}
