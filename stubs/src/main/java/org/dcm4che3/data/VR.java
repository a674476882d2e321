// Stands in for dcm4che3's org.dcm4che3.data.VR: the DICOM value representations (PS3.5 6.2) with the
// properties the project and the stubs/ readers/writers need.
package org.dcm4che3.data;

public enum VR {
    AE(true, false, 0, ' '), AS(true, false, 0, ' '), AT(false, false, 2, 0), CS(true, false, 0, ' '),
    DA(true, false, 0, ' '), DS(true, false, 0, ' '), DT(true, false, 0, ' '), FD(false, false, 8, 0),
    FL(false, false, 4, 0), IS(true, false, 0, ' '), LO(true, false, 0, ' '), LT(true, false, 0, ' '),
    OB(false, true, 1, 0), OD(false, true, 8, 0), OF(false, true, 4, 0), OL(false, true, 4, 0),
    OV(false, true, 8, 0), OW(false, true, 2, 0), PN(true, false, 0, ' '), SH(true, false, 0, ' '),
    SL(false, false, 4, 0), SQ(false, true, 0, 0), SS(false, false, 2, 0), ST(true, false, 0, ' '),
    SV(false, true, 8, 0), TM(true, false, 0, ' '), UC(true, true, 0, ' '), UI(true, false, 0, 0),
    UL(false, false, 4, 0), UN(false, true, 1, 0), UR(true, true, 0, ' '), US(false, false, 2, 0),
    UT(true, true, 0, ' '), UV(false, true, 8, 0);

    private final boolean stringType;
    private final boolean longHeader;
    private final int valueSize;
    private final int paddingByte;

    VR(boolean stringType, boolean longHeader, int valueSize, int paddingByte) {
        this.stringType = stringType;
        this.longHeader = longHeader;
        this.valueSize = valueSize;
        this.paddingByte = paddingByte;
    }

    public boolean isStringType() {
        return stringType;
    }

    /** Explicit VR header with 2 reserved bytes and a 4-byte length. */
    public int headerLength() {
        return longHeader ? 12 : 8;
    }

    /** Bytes per binary value (0 for strings and sequences); the unit of byte swapping. */
    public int numEndianBytes() {
        return this == AT ? 2 : valueSize;
    }

    int valueSize() {
        return valueSize;
    }

    public int paddingByte() {
        return paddingByte;
    }

    /** VR of the 2-character code, or null if the code is no VR. */
    public static VR valueOf(int code) {
        char c1 = (char) ((code >> 8) & 0xFF);
        char c2 = (char) (code & 0xFF);
        if (c1 < 'A' || c1 > 'Z' || c2 < 'A' || c2 > 'Z') {
            return null;
        }
        try {
            return valueOf(new String(new char[] {c1, c2}));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    public int code() {
        String s = name();
        return (s.charAt(0) << 8) | s.charAt(1);
    }

    /** True for text values that hold a single value (no backslash splitting). */
    boolean isSingleValueText() {
        return this == LT || this == ST || this == UT || this == UR;
    }
}
