/*
 * Enumerates the formats an ImageFile can report, each carrying a fixed display label.
 */
package de.norraren.ikr.base.util.image;

/**
 * Potential file formats for <code>ImageFile</code> implementations.
 */
public enum ImageFileFormat {

    DICOM("DICOM-Datei"),
    JPEG("JPEG-Datei"),
    JPEGSTACK("JPEG-Stack");

    private final String description;

    private ImageFileFormat(String description) {
        this.description = description;
    }

    /**
     * Returns the label rather than the constant name, so user-facing listings show it.
     */
    @Override
    public String toString() {
        return description;
    }

}
