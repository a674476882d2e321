/*
 * Classifies whether an image has all its expected slices and formats the slice count for that
 * state.
 */
package de.norraren.ikr.base.dicom.image;

public enum DicomImageCompleteness {

    COMPLETE,
    INCOMPLETE,
    UNKNOWN;
    
    /**
     * Example: 8 of 10 slices gives "8 (10)" when INCOMPLETE and "8 (?)" when UNKNOWN.
     */
    public static String toCompletenessString(DicomImageSize size) {
        switch (size.getCompleteness()) {
            case COMPLETE:
                return String.format("%d", size.getSliceCount());
            case INCOMPLETE:
                return String.format("%d (%d)", size.getSliceCount(), size.getTargetSliceCount());
            default:
                return String.format("%d (?)", size.getSliceCount());
        }
    }
    
}
