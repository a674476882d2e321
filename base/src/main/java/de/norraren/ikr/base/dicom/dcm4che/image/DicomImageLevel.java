package de.norraren.ikr.base.dicom.dcm4che.image;

import java.io.IOException;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

/**
 * The DICOM image level, reflecting the level of the (meta-)data of the image
 * (SOP, Series, ...).
 */
public enum DicomImageLevel
{

    /** Single-file images and single-frame images of multi-frame images. */
    SOP(false, Tag.SOPInstanceUID),

    /** Multi-frame image instances. */
    SERIES(true, Tag.SeriesInstanceUID);
    
    /**
     * True only for SERIES, which is identified by SeriesInstanceUID; SOP images use
     * SOPInstanceUID instead.
     */
    private final boolean multiFile;
    private final int uidTag;
    
    
    DicomImageLevel(boolean multiFile, int uidTag) {
        this.multiFile = multiFile;
        this.uidTag = uidTag;
    }

    
    /** Returns true if this image level corresponds to a multi-file image. */
    public boolean isMultiFile() {
        return multiFile;
    }

    
    /** The uid tag for this image level. */
    public int getUidTag() {
        return uidTag;
    }
    
    
    /** 
     * Determines the image level of the corresponding DICOM image (throws an
     * IOException if the image does not contain a SOPClassUID).
     */
    public static DicomImageLevel of(Attributes attrs) throws IOException {
        
        String sopClassUID = attrs.getString(Tag.SOPClassUID);
        // A null or empty SOPClassUID throws; every other value yields a level, never null.
        if (sopClassUID == null || sopClassUID.isEmpty()) {
            throw new IOException("cannot get SOPClassUID");
        }

        // Only the two listed storage classes map to SERIES; every other class, known or not,
        // falls back to SOP.
        switch (sopClassUID) {
            case "1.2.840.10008.5.1.4.1.1.4": // MR image storage
            case "1.2.840.10008.5.1.4.1.1.2": // CT image storage
                return SERIES;
            default:
                return SOP;
        }
    }
}
