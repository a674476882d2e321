/*
 * Identifies a DICOM image by a level and a dot-separated numeric UID, given either directly or
 * read from a dataset. The level comes from the dataset's SOP class, and it picks which UID tag
 * supplies the identifier. Both parts are checked on construction, so every instance holds a
 * non-null level and a well-formed UID. Equality and hashing use exactly these two values.
 */
package de.norraren.ikr.base.dicom.dcm4che.image;

import java.io.IOException;
import java.util.Objects;

import org.dcm4che3.data.Attributes;

/**
 * The DICOM image id (image e.g. SOP, series, ...).
 */
public class DicomImageId
{

    /**
     * Requires two or more digit groups joined by single dots: "1.2.3" passes, while "1", "1..2"
     * and "1.2." fail.
     */
    private static final String UID_RE = "^([0-9]+\\.)+[0-9]+$";
    

    private final DicomImageLevel level;
    private final String uid;


    public DicomImageId(DicomImageLevel level, String uid)
    {
        this.level = Objects.requireNonNull(level, "level must not be null");
        this.uid = Objects.requireNonNull(uid, "uid must not be null");
        if(!this.uid.matches(UID_RE)) {
            throw new IllegalArgumentException("invalid uid");
        }
    }
    

    public static DicomImageId of(DicomImageLevel level, String uid) {
        return new DicomImageId(level, uid);
    }
    
    
    public static DicomImageId of(Attributes attrs) throws IOException {        
        DicomImageLevel level = DicomImageLevel.of(attrs);
        if(level != null) {
            String uid = attrs.getString(level.getUidTag());
            // The UID is checked here first, so a missing or malformed UID surfaces as the
            // IOException below rather than as the constructor's IllegalArgumentException.
            if (uid != null && uid.matches(UID_RE)) {
                return new DicomImageId(level, uid);
            }
        }
        throw new IOException("cannot determine imageId");
    }


    /** The DICOM image level. */
    public DicomImageLevel getLevel() {
        return level;
    }


    /** The DICOM image uid. */
    public String getUID() {
        return uid;
    }


    @Override
    public String toString() {
        return level.toString() + ":" + uid;
    }


    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof DicomImageId) {
            DicomImageId that = (DicomImageId) obj;
            return Objects.equals(this.getLevel(), that.getLevel()) && Objects.equals(this.getUID(), that.getUID());

        }
        return false;
    }


    @Override
    public int hashCode() {
        int hash = 7;
        hash = 53 * hash + Objects.hashCode(this.level);
        hash = 53 * hash + Objects.hashCode(this.uid);
        return hash;
    }
}
