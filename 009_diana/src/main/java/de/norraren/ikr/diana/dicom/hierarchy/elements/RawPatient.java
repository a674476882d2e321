/*
 * Models one patient node of a patient, study, series and image tree built from DICOM images,
 * keyed by PatientID. addDicomImage finds the study matching the image's StudyInstanceUID or has
 * the subclass create one, appends it to the observable study list and passes the image down.
 * removeDicomImage does the reverse and drops a study once it has no series left. The root and the
 * id are set at construction and exposed as read-only JavaFX properties for binding.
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

public abstract class RawPatient<ROOT extends RawRoot, STUDY extends RawStudy> {

    private final ReadOnlyObjectWrapper<ROOT> root;
    private final ReadOnlyStringWrapper id;
    private final ReadOnlyListWrapper<STUDY> studies;

    protected RawPatient(ROOT root, DicomImage dicomImage) {
        this.root = new ReadOnlyObjectWrapper<>(root);
        // The id comes from the image that caused this patient to be created; if that image has no
        // PatientID, requireNonNull throws NullPointerException and no patient is built.
        this.id = new ReadOnlyStringWrapper(Objects.requireNonNull(dicomImage.getMetadata().getStringOrNull(DicomImageMetadata.StringField.PatientID)));
        this.studies = new ReadOnlyListWrapper<>(FXCollections.observableArrayList());
    }

    public ROOT getRoot() {
        return root.getValue();
    }

    public ReadOnlyObjectProperty<ROOT> rootProperty() {
        return root.getReadOnlyProperty();
    }

    public String getId() {
        return id.getValue();
    }

    public ReadOnlyStringProperty idProperty() {
        return id.getReadOnlyProperty();
    }

    /**
     * Linear scan of the study list by id; a null id or no match returns null, which addDicomImage
     * treats as a study not yet present.
     */
    public STUDY getStudy(String studyId) {
        if (studyId != null) {
            for (STUDY study : getStudies()) {
                if (studyId.equals(study.getId())) {
                    return study;
                }
            }
        }
        return null;
    }

    public STUDY getStudy(DicomImage dicomImage) {
        return getStudy(dicomImage.getMetadata().getStringOrNull(DicomImageMetadata.StringField.StudyInstanceUID));
    }

    public List<STUDY> getStudies() {
        return studies.getReadOnlyProperty().getValue();
    }

    public ReadOnlyListProperty<STUDY> studiesProperty() {
        return studies.getReadOnlyProperty();
    }

    protected abstract STUDY createStudy(DicomImage dicomImage);

    protected void addDicomImage(DicomImage dicomImage) {
        STUDY study = getStudy(dicomImage);
        if (study == null) {
            study = createStudy(dicomImage);
            // The new study joins the observable list before it receives the image, so list
            // listeners briefly see it with no series.
            studies.add(study);
        }
        study.addDicomImage(dicomImage);
    }

    protected void removeDicomImage(DicomImage dicomImage) {
        STUDY study = getStudy(dicomImage);
        if (study != null) {
            study.removeDicomImage(dicomImage);
            // A study left without series is pruned here, so removals leave no empty branch under
            // this patient.
            if (study.getSeries().isEmpty()) {
                studies.remove(study);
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
        // Requires the exact same class rather than instanceof, so two different subclasses with
        // the same id are not equal.
        if (!obj.getClass().equals(this.getClass())) {
            return false;
        }
        final RawPatient that = (RawPatient) obj;
        return this.getId().equals(that.getId());
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Uses only the id, like equals; for example, an id whose hashCode is 10 gives 43*3+10 =
        // 139.
        hash = 43 * hash + Objects.hashCode(this.getId());
        return hash;
    }
}
