// Stands in for dcm4che3's org.dcm4che3.imageio.codec.TransferSyntaxType: the kind of pixel data
// encoding a transfer syntax UID stands for.
package org.dcm4che3.imageio.codec;

public enum TransferSyntaxType {
    NATIVE, JPEG_BASELINE, JPEG_EXTENDED, JPEG_LOSSLESS, JPEG_LS, JPEG_2000, RLE, MPEG;

    /** The type of a transfer syntax; UIDs that name no known encapsulated syntax count as native. */
    public static TransferSyntaxType forUID(String uid) {
        if (uid == null) {
            return NATIVE;
        }
        switch (uid) {
            case "1.2.840.10008.1.2.4.50":
                return JPEG_BASELINE;
            case "1.2.840.10008.1.2.4.51":
                return JPEG_EXTENDED;
            case "1.2.840.10008.1.2.4.57":
            case "1.2.840.10008.1.2.4.70":
                return JPEG_LOSSLESS;
            case "1.2.840.10008.1.2.4.80":
            case "1.2.840.10008.1.2.4.81":
                return JPEG_LS;
            case "1.2.840.10008.1.2.4.90":
            case "1.2.840.10008.1.2.4.91":
            case "1.2.840.10008.1.2.4.92":
            case "1.2.840.10008.1.2.4.93":
                return JPEG_2000;
            case "1.2.840.10008.1.2.5":
                return RLE;
            default:
                return uid.startsWith("1.2.840.10008.1.2.4.") ? MPEG : NATIVE;
        }
    }

    public boolean isPixeldataEncapsulated() {
        return this != NATIVE;
    }
}
