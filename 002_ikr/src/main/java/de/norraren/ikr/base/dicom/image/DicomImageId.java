/*
 * Immutable identifier that pairs a DicomImageLevel with a UID, validating the UID and comparing
 * by both parts.
 */
package de.norraren.ikr.base.dicom.image;

import java.io.IOException;
import java.util.Objects;

import org.dcm4che3.data.Attributes;

public class DicomImageId {

    /**
     * The UID must be at least two dot-separated digit groups; "1.2.3" matches, while "123" and
     * "1..2" do not.
     */
    private static final String UID_RE = "^([0-9]+\\.)+[0-9]+$";

    private final DicomImageLevel level;
    private final String uid;

    public DicomImageId(DicomImageLevel level, String uid) {
        this.level = Objects.requireNonNull(level, "level must not be null");
        this.uid = Objects.requireNonNull(uid, "uid must not be null");

        // An invalid UID is rejected at construction, so every instance holds a well-formed one.
        if (!this.uid.matches(UID_RE)) {
            throw new IllegalArgumentException("invalid uid");
        }
    }

    public static DicomImageId of(DicomImageLevel level, String uid) {
        return new DicomImageId(level, uid);
    }

    /**
     * The level comes from the attributes and the UID from that level's tag. A missing level, or a
     * missing or malformed UID, becomes an IOException instead of IllegalArgumentException.
     */
    public static DicomImageId of(Attributes attrs) throws IOException {
        DicomImageLevel level = DicomImageLevel.of(attrs);
        if (level != null) {
            String uid = attrs.getString(level.getUidTag());
            if (uid != null && uid.matches(UID_RE)) {
                return new DicomImageId(level, uid);
            }
        }

        throw new IOException("cannot determine imageId");
    }

    public DicomImageLevel getLevel() {
        return level;
    }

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

        } else if (obj instanceof DicomImageId) {
            DicomImageId that = (DicomImageId) obj;

            // Two ids are equal only when both the level and the UID match, and hashCode combines
            // the same two fields.
            return Objects.equals(getLevel(), that.getLevel())
                    && Objects.equals(getUID(), that.getUID());

        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 53 * hash + Objects.hashCode(this.level);
        hash = 53 * hash + Objects.hashCode(this.uid);
        return hash;
    }
}
