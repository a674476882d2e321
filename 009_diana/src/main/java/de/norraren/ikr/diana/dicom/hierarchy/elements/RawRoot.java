/*
 * Holds the top of the tree: an observable list of patients and the public methods that add or
 * remove a DICOM image. Each call finds the patient by the image's PatientID, has the subclass
 * create it when absent, and forwards the image down through study and series.
 */
package de.norraren.ikr.diana.dicom.hierarchy.elements;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImage;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageMetadata;

import java.util.List;

import javafx.beans.property.ReadOnlyListProperty;
import javafx.beans.property.ReadOnlyListWrapper;
import javafx.collections.FXCollections;

public abstract class RawRoot<PATIENT extends RawPatient> {

    private final ReadOnlyListWrapper<PATIENT> patients;

    protected RawRoot() {
        this.patients = new ReadOnlyListWrapper<>(FXCollections.observableArrayList());
    }

    public PATIENT getPatient(String patientId) {
        if (patientId != null) {
            for (PATIENT patient : getPatients()) {
                if (patientId.equals(patient.getId())) {
                    return patient;
                }
            }
        }
        return null;
    }

    public PATIENT getPatient(DicomImage dicomImage) {
        return getPatient(dicomImage.getMetadata().getStringOrNull(DicomImageMetadata.StringField.PatientID));
    }

    public List<PATIENT> getPatients() {
        return patients.getReadOnlyProperty().getValue();
    }

    public ReadOnlyListProperty<PATIENT> patientsProperty() {
        return patients.getReadOnlyProperty();
    }

    protected abstract PATIENT createPatient(DicomImage dicomImage);

    /**
     * Lookup comes before creation, so repeated images of one patient reuse the same patient
     * object.
     */
    public void addDicomImage(DicomImage dicomImage) {
        PATIENT patient = getPatient(dicomImage);
        if (patient == null) {
            patient = createPatient(dicomImage);
            patients.add(patient);
        }
        patient.addDicomImage(dicomImage);
    }

    public void removeDicomImage(DicomImage dicomImage) {
        PATIENT patient = getPatient(dicomImage);
        if (patient != null) {
            patient.removeDicomImage(dicomImage);
            // Removal cascades upward: when an image leaves the last series of the last study, the
            // patient becomes empty and is dropped here.
            if (patient.getStudies().isEmpty()) {
                patients.remove(patient);
            }
        }
    }
}
