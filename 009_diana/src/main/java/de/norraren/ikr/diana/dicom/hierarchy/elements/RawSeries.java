/*
 * Leaf container of the tree: one series, keyed by SeriesInstanceUID, holding image wrappers made
 * by the subclass. Unlike the levels above, it does not forward images any further. addDicomImage
 * creates a wrapper only when no image with the same DicomImageId is listed, and removeDicomImage
 * drops the matching wrapper. RawStudy reads getImages() after each removal to decide whether to
 * discard the series.
 */
package de.norraren.ikr.diana.dicom.hierarchy.elements;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImage;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageId;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageMetadata;

import java.util.List;
import java.util.Objects;

import javafx.beans.property.ReadOnlyListProperty;
import javafx.beans.property.ReadOnlyListWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;

public abstract class RawSeries<STUDY extends RawStudy, IMAGE extends RawImage> {

    private final ReadOnlyObjectWrapper<STUDY> study;
    private final ReadOnlyStringWrapper id;
    private final ReadOnlyListWrapper<IMAGE> images;

    protected RawSeries(STUDY study, DicomImage dicomImage) {
        this.study = new ReadOnlyObjectWrapper<>(study);
        // A null SeriesInstanceUID makes requireNonNull throw NullPointerException, so a
        // constructed series always has an id.
        this.id = new ReadOnlyStringWrapper(Objects.requireNonNull(dicomImage.getMetadata().getStringOrNull(DicomImageMetadata.StringField.SeriesInstanceUID)));
        this.images = new ReadOnlyListWrapper<>(FXCollections.observableArrayList());
    }

    public STUDY getStudy() {
        return study.getValue();
    }

    public ReadOnlyObjectProperty<STUDY> studyProperty() {
        return study.getReadOnlyProperty();
    }

    public String getId() {
        return id.getValue();
    }

    public ReadOnlyStringProperty idProperty() {
        return id.getReadOnlyProperty();
    }

    /**
     * Compares the given DicomImageId with each wrapper's id in list order; the first match wins,
     * and a null id returns null.
     */
    public IMAGE getImage(DicomImageId imageId) {
        if (imageId != null) {
            for (IMAGE image : getImages()) {
                if (imageId.equals(image.getId())) {
                    return image;
                }
            }
        }
        return null;
    }

    public IMAGE getImage(DicomImage dicomImage) {
        return getImage(dicomImage.getImageId());
    }

    public List<IMAGE> getImages() {
        return images.getReadOnlyProperty().getValue();
    }

    public ReadOnlyListProperty<IMAGE> imagesProperty() {
        return images.getReadOnlyProperty();
    }

    protected abstract IMAGE createImage(DicomImage dicomImage);

    protected void addDicomImage(DicomImage dicomImage) {
        IMAGE image = getImage(dicomImage);
        // An image whose id is already listed is skipped, so adding the same image twice yields
        // one entry.
        if (image == null) {
            image = createImage(dicomImage);
            images.add(image);
        }
    }

    protected void removeDicomImage(DicomImage dicomImage) {
        IMAGE image = getImage(dicomImage);
        if (image != null) {
            // An image that is not in this series is ignored without error.
            images.remove(image);
        }
    }

    @Override
    public String toString() {
        return getClass().getName() + "[" + getId() + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (!obj.getClass().equals(this.getClass())) {
            return false;
        }
        final RawSeries that = (RawSeries) obj;
        return this.getId().equals(that.getId());
    }

    @Override
    public int hashCode() {
        // Same id-only scheme as the other levels, with seed 5 and multiplier 53: a hashCode of 10
        // gives 53*5+10 = 275.
        int hash = 5;
        hash = 53 * hash + Objects.hashCode(this.getId());
        return hash;
    }
}
