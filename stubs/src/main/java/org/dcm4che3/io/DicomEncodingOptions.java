// Stands in for dcm4che3's org.dcm4che3.io.DicomEncodingOptions: how sequences and items are encoded
// by DicomOutputStream. DEFAULT: no group lengths, undefined lengths for sequences and items.
package org.dcm4che3.io;

public class DicomEncodingOptions {

    public static final DicomEncodingOptions DEFAULT = new DicomEncodingOptions(true, false, true, false);

    public final boolean undefSequenceLength;
    public final boolean undefEmptySequenceLength;
    public final boolean undefItemLength;
    public final boolean undefEmptyItemLength;

    public DicomEncodingOptions(boolean undefSequenceLength, boolean undefEmptySequenceLength,
            boolean undefItemLength, boolean undefEmptyItemLength) {
        this.undefSequenceLength = undefSequenceLength;
        this.undefEmptySequenceLength = undefEmptySequenceLength;
        this.undefItemLength = undefItemLength;
        this.undefEmptyItemLength = undefEmptyItemLength;
    }
}
