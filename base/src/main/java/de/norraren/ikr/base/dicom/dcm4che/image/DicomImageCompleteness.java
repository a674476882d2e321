/*
 * Status of whether all of an image's slices are present, with a formatter for slice-count labels.
 */
package de.norraren.ikr.base.dicom.dcm4che.image;

public enum DicomImageCompleteness {
    
    COMPLETE, INCOMPLETE, UNKNOWN;
    
    /**
     * COMPLETE shows only the slice count, e.g. "12"; INCOMPLETE adds the target count, "12 (20)";
     * UNKNOWN gives "12 (?)".
     */
    public static String toCompletenessString(DicomImageSize size) {
        switch (size.getCompleteness()) {
            case COMPLETE:
                return String.format("%d", size.getSliceCount());
            case INCOMPLETE:
                return String.format("%d (%d)", size.getSliceCount(),
                        size.getTargetSliceCount());
            default:
                return String.format("%d (?)", size.getSliceCount());
        }
    }
    
}
