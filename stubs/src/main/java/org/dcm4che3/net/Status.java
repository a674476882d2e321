// Stands in for org.dcm4che3.net.Status of dcm4che3: DIMSE status codes (DICOM PS3.7 annex C).
package org.dcm4che3.net;

public class Status {

    public static final int Success = 0x0000;
    public static final int Pending = 0xFF00;
    public static final int ProcessingFailure = 0x0110;
    public static final int NoSuchSOPclass = 0x0118;
    public static final int UnrecognizedOperation = 0x0211;

    private Status() {
    }

    /** 0xFF00 and 0xFF01: more responses follow. */
    public static boolean isPending(int status) {
        return (status & 0xFF00) == Pending;
    }
}
