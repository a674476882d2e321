/*
 * Walks a Patients model once at construction, collecting images to pseudonymize and building a
 * tree of warnings. Patients are skipped if their protocol is missing, unknown, or their pseudonym
 * is empty or invalid. Studies are skipped for unsupported modality, or for a missing or invalid
 * origin when the protocol needs one. Every not-yet-pseudonymized image of a remaining study is
 * collected. A second pass flags pseudonyms shared by differing patients before cleanTree() runs
 * on the root.
 */
package de.norraren.ikr.diana.core.util;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageCompleteness;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageSize;
import de.norraren.ikr.diana.core.model.deidentifier.Patients;
import de.norraren.ikr.diana.core.model.deidentifier.Patients.Patient;
import de.norraren.ikr.diana.core.model.deidentifier.PseudonymizationProtocol;
import de.norraren.ikr.diana.core.model.deidentifier.StudyOrigin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.control.TreeItem;

/**
 * Validates the Patient model for limitations in the de-identification service.
 */
public class ValidateDeidentifierPatients {

	/**
	 * Filled only by validate(); images already marked pseudonymized are never added.
	 */
	private final List<Patients.Patient.Study.Image> imagesToPseudonymize = new ArrayList<>();
	/**
	 * Root of the warning tree; createNode and createLeaf add children beneath it.
	 */
	private final Warning warnings = new Warning();

	/**
	 * All work happens here, so both results are fixed once the object exists.
	 */
	public ValidateDeidentifierPatients(Patients patients) {
		validate(patients);
	}

	public List<Patients.Patient.Study.Image> getImagesToPseudonymized() {
		return Collections.unmodifiableList(imagesToPseudonymize);
	}

	public TreeItem<String> getWarnings() {
		return warnings;
	}

	public boolean hasWarnings() {
		return !warnings.isEmpty();
	}

	private void validate(Patients patients) {

		Map<PseudonymizationProtocol, Map<String, Map<Patients.Patient, Warning>>> pseudonymsInUse = new HashMap<>();

		for (Patient patient : patients.getPatients()) {

			Warning patientWarning = warnings.createNode("Patient: " + patient.toString());

			PseudonymizationProtocol protocol = patient.getPseudonymizationProtocol();
			// A patient without a protocol is skipped without any warning leaf.
			if (protocol == null || protocol.isNull()) {
				continue;
			}
			if (!patients.getProtocols().contains(protocol)) {
				patientWarning.createLeaf("Das angegebene Pseudonymisierungsprotokoll ist nicht gültig.\nDie Aufnahmen des "
						+ "Patienten werden nicht pseudonymisiert.");
				continue;
			}

			String pseudonymId = patient.getPseudonymId();
			if (pseudonymId == null || pseudonymId.isEmpty()) {
				patientWarning.createLeaf("Es wurde kein Pseudonym angegeben.\nDie Aufnahmen des Patienten werden nicht "
						+ "pseudonymisiert.");
				continue;
			}
			if (!protocol.isValidId(pseudonymId)) {
				patientWarning.createLeaf("Das angegebene Pseudonym ist nicht gültig.\nDie Aufnahmen des Patienten werden nicht "
						+ "pseudonymisiert.");
				continue;
			}
			// The nested map runs protocol to pseudonym to patient to that patient's warning node,
			// so duplicate reports can later go onto each patient's own node.
			if (!pseudonymsInUse.containsKey(protocol)) {
				pseudonymsInUse.put(protocol, new HashMap<>());
			}
			if (!pseudonymsInUse.get(protocol).containsKey(pseudonymId)) {
				pseudonymsInUse.get(protocol).put(pseudonymId, new HashMap<>());
			}
			// Registration happens before the study checks, so a patient counts for duplicate
			// detection even if none of its studies is usable.
			pseudonymsInUse.get(protocol).get(pseudonymId).put(patient, patientWarning);

			for (Patients.Patient.Study study : patient.getStudies()) {
				Warning studyWarning = patientWarning.createNode("Studie: " + study.toString());
				if (!study.isSupportedModality()) {
					String modality = study.getModality();
					studyWarning.createLeaf("Die Modalität " + (modality != null ? modality : "<NULL>") + " wird nicht unterstützt.\n"
							+ "Die Aufnahmen der Studie werden nicht pseudonymisiert.");
					continue;
				}
				if (protocol.needsStudyOrigin()) {
					StudyOrigin studyOrigin = study.getOrigin();
					if (studyOrigin == null) {
						studyWarning.createLeaf("Es wurde keine Herkunft angegeben.\nDie Aufnahmen der Studie werden nicht "
								+ "pseudonymisiert.");
						continue;
					}
					if (!protocol.containsStudyOrigin(studyOrigin)) {
						studyWarning.createLeaf("Die angegebene Herkunft ist nicht gültig.\nDie Aufnahmen der Studie werden nicht "
								+ "pseudonymisiert.");
						continue;
					}
				}

				for (Patients.Patient.Study.Image image : study.getImages()) {
					Warning imageWarning = studyWarning.createNode("Aufnahme: " + image.toString());
					if (!image.getPseudonymized()) {
						DicomImageSize imageSize = image.getDicomImage().getImageSize();
						// Any completeness other than COMPLETE or INCOMPLETE gets the "cannot be
						// determined" message. In either case the image is still collected, so the
						// warning only informs.
						if (imageSize.getCompleteness() != DicomImageCompleteness.COMPLETE) {
							if (imageSize.getCompleteness() == DicomImageCompleteness.INCOMPLETE) {
								imageWarning.createLeaf("Die Schichten des Bildes liegen nicht vollständig vor ("
										+ imageSize.getSliceCount()
										+ " von "
										+ imageSize.getTargetSliceCount()
										+ " Schichten vorhanden).");
							} else {
								imageWarning.createLeaf("Es kann nicht festgestellt werden, ob die Schichten des Bildes "
										+ "vollständig vorliegen (" + imageSize.getSliceCount() + " Schichten vorhanden)."
									);
							}
						}

						imagesToPseudonymize.add(image);

					}
				}
			}
		}

		// This second pass runs only after all patients are registered, so pseudonyms shared
		// within one protocol can be compared.
		for (PseudonymizationProtocol protocol : pseudonymsInUse.keySet()) {
			for (String pseudonymId : pseudonymsInUse.get(protocol).keySet()) {
				List<Patient> pseudonymPatients = new ArrayList<>(pseudonymsInUse.get(protocol).get(pseudonymId).keySet());
				// Several patients on one pseudonym only warn when name or birth date differ from
				// the first. For example, two entries with equal name and birth date are treated
				// as one person.
				if (pseudonymPatients.size() > 1) {
					boolean multiplePatients = false;
					List<String> patientStrings = new ArrayList<>();
					Patient firstPatient = pseudonymPatients.get(0);
					for (Patient patient : pseudonymPatients) {
						if (!patient.getName().equals(firstPatient.getName()) || !patient.getBirthDate().equals(firstPatient.getBirthDate())) {
							multiplePatients = true;
						}
						String patientString = patient.toString();
						// Equal toString texts are listed once, so the count in the message is of
						// distinct texts.
						if (!patientStrings.contains(patientString)) {
							patientStrings.add(patientString);
						}
					}
					if (multiplePatients) {
						String message = "Das Pseudonym " + pseudonymId + " für das Pseudonymisierungsprotokoll " + protocol.toString() + 
								" wurde für " + patientStrings.size() + " Patienten gewählt:\n" + String.join("\n", patientStrings);
						for (Patient patient : pseudonymPatients) {
							// The message goes to every patient sharing the pseudonym, including
							// those matching the first.
							Warning patientWarning = pseudonymsInUse.get(protocol).get(pseudonymId).get(patient);
							patientWarning.createLeaf(message);
						}
					}
				}
			}
		}

		// Called after both passes, so leaves from both passes are already in the tree.
		warnings.cleanTree();

	}

}
