/*
 * Middle level between patient and series: one study, keyed by StudyInstanceUID, with an
 * observable list of series. addDicomImage routes an image to the series named by its
 * SeriesInstanceUID, having the subclass create that series first if needed. removeDicomImage
 * removes the image there and drops the series when its image list becomes empty. RawPatient
 * checks getSeries() after each removal, which is how empty levels are pruned upward.
 */
package de.norraren.ikr.diana.dicom.hierarchy.elements;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImage;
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

public abstract class RawStudy<PATIENT extends RawPatient, SERIES extends RawSeries> {

    private final ReadOnlyObjectWrapper<PATIENT> patient;
    private final ReadOnlyStringWrapper id;
    private final ReadOnlyListWrapper<SERIES> series;

    protected RawStudy(PATIENT patient, DicomImage dicomImage) {
        this.patient = new ReadOnlyObjectWrapper<>(patient);
        // The study id comes from the image that caused this study to be created; a null
        // StudyInstanceUID throws NullPointerException.
        this.id = new ReadOnlyStringWrapper(Objects.requireNonNull(dicomImage.getMetadata().getStringOrNull(DicomImageMetadata.StringField.StudyInstanceUID)));
        this.series = new ReadOnlyListWrapper<>(FXCollections.observableArrayList());
    }

    public PATIENT getPatient() {
        return patient.getValue();
    }

    public ReadOnlyObjectProperty<PATIENT> patientProperty() {
        return patient.getReadOnlyProperty();
    }

    public String getId() {
        return id.getValue();
    }

    public ReadOnlyStringProperty idProperty() {
        return id.getReadOnlyProperty();
    }

    /**
     * Linear search by SeriesInstanceUID; a null or unmatched id returns null, which addDicomImage
     * takes as the cue to create a series.
     */
    public SERIES getSeries(String seriesId) {
        if (seriesId != null) {
            for (SERIES serie : getSeries()) {
                if (seriesId.equals(serie.getId())) {
                    return serie;
                }
            }
        }
        return null;
    }

    public SERIES getSeries(DicomImage dicomImage) {
        return getSeries(dicomImage.getMetadata().getStringOrNull(DicomImageMetadata.StringField.SeriesInstanceUID));
    }

    public List<SERIES> getSeries() {
        return series.getReadOnlyProperty().getValue();
    }

    public ReadOnlyListProperty<SERIES> seriesProperty() {
        return series.getReadOnlyProperty();
    }

    protected abstract SERIES createSeries(DicomImage dicomImage);

    protected void addDicomImage(DicomImage dicomImage) {
        SERIES serie = getSeries(dicomImage);
        if (serie == null) {
            serie = createSeries(dicomImage);
            // The series joins the list before its first image is added, so observers of
            // seriesProperty see it while it is still empty.
            series.add(serie);
        }
        serie.addDicomImage(dicomImage);
    }

    protected void removeDicomImage(DicomImage dicomImage) {
        SERIES serie = getSeries(dicomImage);
        if (serie != null) {
            serie.removeDicomImage(dicomImage);
            // Checking after the delegated removal makes pruning cascade: a series with one image
            // loses it, becomes empty and is removed, and RawPatient may then remove this study
            // too.
            if (serie.getImages().isEmpty()) {
                series.remove(serie);
            }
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
        // Only the exact same class can be equal; a subclass instance with the same id is not.
        if (!obj.getClass().equals(this.getClass())) {
            return false;
        }
        final RawStudy that = (RawStudy) obj;
        return this.getId().equals(that.getId());
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // For example, an id hash of 10 gives 67*7+10 = 479.
        hash = 67 * hash + Objects.hashCode(this.getId());
        return hash;
    }
}
