package de.norraren.ikr.base.util.image;

/**
 * ImageFrameset allows a null format, so callers must handle null.
 */
public interface ImageFile {

    /**
     * Returns the image file format, if known.
     */
    ImageFileFormat getImageFileFormat();

}
