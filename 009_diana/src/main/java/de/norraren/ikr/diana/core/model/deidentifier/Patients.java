/*
 * Keeps an observable JavaFX model of the DICOM images held by a DicomImageRegistry, grouped into
 * patients, their studies and their images, and tracks for each image whether a pseudonymized copy
 * exists on disk and whether it was sent. The registry pushes its initial list, additions and
 * removals through the listener methods. Each image is filed under the patient matched by
 * PatientID and the study matched by StudyInstanceUID, and either is created when missing.
 * Protocol, pseudonym, study origin and the per-image flags are restored from a ResultData status
 * tree when the models are built, and writeStatus writes them back after changes, but only once
 * the initial list is in. Flags set on a patient or study fan out to the images, and each image
 * change recomputes the study and patient totals upward; pseudonymized files live under
 * root/protocol/pseudonym/study-date-time/UID.dcm.
 */
package de.norraren.ikr.diana.core.model.deidentifier;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImage;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageMetadata.StringField;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageRegistry;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageThumbnail;
import de.norraren.ikr.diana.core.config.DIANAConfig;
import de.norraren.ikr.diana.core.config.DIANAConfigFactory;
import de.norraren.ikr.diana.core.model.ResultData;

import java.io.File;
import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyListProperty;
import javafx.beans.property.ReadOnlyListWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.SetChangeListener;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Acts as the registry's listener. Patient, Study and Image are non-static inner classes, so each
 * one reaches the shared registry, the protocol list, the status tree and writeStatus of the
 * Patients object that created it.
 */
public class Patients implements DicomImageRegistry.Listener {

    // Liste der unterstützten DICOM Modalities
    public static final String[] SUPPORTED_MODALITIES = {
        "MG",
        "CR",
        "DX",
        "OT",
        "MR",
        "CT"
    };

    private static final Logger LOG = Logger.getLogger(Patients.class.getName());

    /**
     * May be null when the factory holds no config; determineOutputDir then returns null, so no
     * output paths are built and the orphan scan is skipped.
     */
    private final DIANAConfig config;
    /**
     * Kept in arrival order; a patient enters when its first image arrives and leaves when its
     * last study is removed.
     */
    private final ReadOnlyListWrapper<Patient> patients;
    /**
     * Built from the list passed to the constructor; saved patient settings look up their protocol
     * by name here, and every patient offers this list as its choices.
     */
    private final ReadOnlyListWrapper<PseudonymizationProtocol> protocols;
    /**
     * The node named Patients inside the status tree. Model constructors read saved values from
     * it, and writeStatus clears and rebuilds its children.
     */
    private final ResultData statusData;
    private final File statusFile;
    private final DicomImageRegistry dicomImageRegistry;

    /**
     * False while the initial images are filed, so the many property changes caused by restoring
     * saved values do not each rewrite the status file.
     */
    private boolean isInitialized;

    // Konstruktor
    public Patients (
        List<PseudonymizationProtocol> protocols,
        File statusFile,
        DicomImageRegistry dicomImageRegistry
    ) throws ResultData.ResultDataException {
        this.config = DIANAConfigFactory.getInstance().getConfig();
        this.patients = new ReadOnlyListWrapper<>(FXCollections.observableArrayList());
        this.protocols = new ReadOnlyListWrapper<>(
            FXCollections.observableArrayList(protocols)
        );
        this.statusFile = statusFile;
        this.dicomImageRegistry = dicomImageRegistry;
        this.isInitialized = false;
        // An existing status file is loaded and the code descends to DeidentifierStatus/Patients;
        // otherwise a fresh tree with that path is built under a root named Diana. Either way
        // statusData ends up on an equivalent node, so later reads and writes need no special
        // case, and a ResultDataException from reading propagates to the caller.
        if (statusFile.exists()) {
            ResultData rootData = new ResultData(statusFile);
            this.statusData = rootData.getChild("DeidentifierStatus").getChild("Patients");
        }
        else {
            ResultData rootData = new ResultData("Diana");
            this.statusData = rootData.addChild("DeidentifierStatus").addChild("Patients");
        }
    }

    // Ersatzfunktion für String, um verbotene Zeichen in Dateinamen zu entfernen
    private static String cleanFilename (String raw) {
        // Replaces each character other than ASCII letters, digits, dot and hyphen with one
        // underscore, so the length is kept; for example "P 01/x" becomes "P_01_x". Dots survive,
        // so UID-based names such as 1.2.3 stay unchanged.
        return raw.replaceAll("[^a-zA-Z0-9.-]", "_");
    }

    // Java Bean Property "Patients"
    public List<Patient> getPatients () {
        // The read-only view shows later additions and removals but offers callers no way to
        // change the list.
        return patients.getReadOnlyProperty();
    }
    private Patient createPatient (DicomImage dicomImage) throws IOException {
        // The Patient constructor has already restored saved settings and registered with the
        // registry before the patient enters the list.
        Patient patient = new Patient(dicomImage);
        patients.add(patient);
        return patient;
    }
    private void removePatient (Patient patient) {
        // The listener on the registry's protected ID set is removed as well, so a removed patient
        // no longer reacts to changes in that set.
        patients.remove(patient);
        dicomImageRegistry.getProtectedPatIds().removeListener(patient.protectedPatIdsListener);
    }
    public ReadOnlyListProperty<Patient> patientsProperty () {
        return patients.getReadOnlyProperty();
    }

    // Java Bean Property "Pseudonymization Protocols"
    public List<PseudonymizationProtocol> getProtocols () {
        return protocols.getReadOnlyProperty();
    }
    public ReadOnlyListProperty<PseudonymizationProtocol> protocolsProperty () {
        return protocols.getReadOnlyProperty();
    }

    // Nach DicomImage Instanz passendes Image Model finden
    public Patient.Study.Image getImage (DicomImage dicomImage) {
        // Walks from patient to study to image by PatientID, StudyInstanceUID and image UID; a
        // miss at any level returns null.
        Patient patient = findPatient(dicomImage);
        if (patient != null) {
            Patient.Study study = patient.findStudy(dicomImage);
            if (study != null) {
                return study.findImage(dicomImage);
            }
        }
        return null;
    }

    // Ausgabe-Verzeichnis für pseudonymisierte Bilder bestimmen (root)
    public File determineOutputDir () {
        // Root below which protocol, pseudonym and study folders are placed. Null without a
        // config, which turns off path building in all determineOutputDir methods and the orphan
        // scan.
        if (config != null) {
            return config.getDeidentifierOutputDirectory();
        }
        else {
            return null;
        }
    }

    // Methoden der DicomImageRegistry.Listener Schnittstelle zum Erhalt von Änderungen an der DICOM-Bild-Liste

    // Initiale Bilder eintragen
    @Override
    public void handleInitialDicomImages (List<DicomImage> dicomImages) {
        // Every initial image is filed first, so the model holds all images that still have a
        // source before the scan below decides which pseudonymized files are orphaned.
        LOG.log(Level.INFO, "Initializing with {0} images...", dicomImages.size());
        for (DicomImage dicomImage : dicomImages) {
            handleAddedDicomImage(dicomImage);
        }
        LOG.log(Level.INFO, "Initialization completed.");
        // From here on writeStatus persists; changes made while the initial images were filed were
        // not written.
        isInitialized = true;

        // Verwaiste Bilddaten löschen
        LOG.log(Level.INFO, "Checking for orphaned pseudonymized images...");
        File deidentifierOutputDir = determineOutputDir();
        if (deidentifierOutputDir != null) {
            // Expects three folder levels below the root, protocol, pseudonym and study, matching
            // the paths built by the determineOutputDir methods. A null listing, as File.listFiles
            // returns for a missing or unreadable folder, skips that branch.
            File[] protocolOutputDirs = deidentifierOutputDir.listFiles(File::isDirectory);
            if (protocolOutputDirs != null) {
                for (File protocolOutputDir : protocolOutputDirs) {
                    File[] pseudonymOutputDirs = protocolOutputDir.listFiles(File::isDirectory);
                    if (pseudonymOutputDirs != null) {
                        for (File pseudonymOutputDir : pseudonymOutputDirs) {
                            File[] studyOutputDirs = pseudonymOutputDir.listFiles(File::isDirectory);
                            if (studyOutputDirs != null) {
                                for (File studyOutputDir : studyOutputDirs) {
                                    // Only plain files whose names are digits and dots followed by
                                    // .dcm are considered, the form determinePseudonymizedFiles
                                    // produces from SOP Instance UIDs; any other file is left
                                    // alone.
                                    File[] imageOutputFiles = studyOutputDir.listFiles(file
                                        -> file.isFile() && file.getName().matches("^[0-9.]+\\.dcm$")
                                    );
                                    if (imageOutputFiles != null) {
                                        for (File imageOutputFile : imageOutputFiles) {
                                            // The name without .dcm serves as the UID for the
                                            // registry lookup; for example 1.2.3.dcm gives 1.2.3.
                                            String sopInstanceUID = imageOutputFile.getName().replace(".dcm", "");
                                            DicomImage dicomImage = dicomImageRegistry.getDicomImage(sopInstanceUID);
                                            Patient.Study.Image image = (dicomImage != null) ? getImage(dicomImage) : null;
                                            Patient.Study.Image.PseudonymizedImage pseudonymizedImage =
                                                (image != null)
                                                    ? image.getPseudonymizedImage()
                                                : null;
                                            // A file counts as orphaned when its source image is
                                            // missing from the registry or from the model, or when
                                            // the model image holds no PseudonymizedImage, which
                                            // exists only after the image was marked pseudonymized
                                            // and its file list could be built.
                                            if (pseudonymizedImage == null) {
                                                LOG.log(Level.INFO, "Deleting orphaned pseudonymized image file {0}",
                                                    imageOutputFile.getAbsolutePath());
                                                imageOutputFile.delete();
                                            }
                                        }
                                    }
                                    // File.delete removes a directory only when it is empty, so
                                    // this succeeds, and logs, only after every file inside was
                                    // deleted; folders still holding files remain.
                                    if (studyOutputDir.delete()) {
                                        LOG.log(Level.INFO, "Deleted empty study output dir {0}",
                                            studyOutputDir.getAbsolutePath());
                                    }
                                }
                            }
                            // Same empty-only deletion one level up, after all of its study
                            // folders were handled.
                            if (pseudonymOutputDir.delete()) {
                                LOG.log(Level.INFO, "Deleted empty pseudonym output dir {0}",
                                    pseudonymOutputDir.getAbsolutePath());
                            }
                        }
                    }
                    if (protocolOutputDir.delete()) {
                        LOG.log(Level.INFO, "Deleted empty protocol output dir {0}",
                            protocolOutputDir.getAbsolutePath());
                    }
                }
            }
        }

        // Statusdatei schreiben
        writeStatus();
    }

    // Neue Bilder eintragen
    @Override
    public void handleAddedDicomImage (DicomImage dicomImage) {
        // Finds or creates the patient by PatientID, then the study by StudyInstanceUID, then adds
        // the image. An image without PatientID never matches an existing patient, so each such
        // image gets a new patient of its own. An IOException from building a model is logged and
        // the image stays out of the model.
        try {
            LOG.log(Level.INFO, "Adding image {0}...", dicomImage);
            Patient patient = findPatient(dicomImage);
            if (patient == null) {
                patient = createPatient(dicomImage);
            }
            Patient.Study study = patient.findStudy(dicomImage);
            if (study == null) {
                study = patient.createStudy(dicomImage);
            }
            // createImage also recomputes the study and patient totals so they include the new
            // image.
            study.createImage(dicomImage);
        }
        catch (IOException ex) {
            LOG.log(Level.WARNING, "An error occured while trying to add image " + dicomImage, ex);
        }
    }

    // Bilder löschen
    @Override
    public void handleRemovedDicomImage (DicomImage dicomImage) {
        LOG.log(Level.INFO, "Removing image {0}...", dicomImage);
        // Does nothing when the image is not in the model. Otherwise the pseudonymized files are
        // deleted first, while the image is still linked to its study and patient for locating the
        // output folders. Then the image is removed, and a study left empty and a patient left
        // with no studies are removed too.
        Patient.Study.Image image = getImage(dicomImage);
        if (image != null) {
            Patient.Study study = image.getStudy();
            Patient patient = study.getPatient();
            image.deletePseudonymizedFiles();
            study.removeImage(image);
            if (study.getImages().isEmpty()) {
                patient.removeStudy(study);
                if (patient.getStudies().isEmpty()) {
                    removePatient(patient);
                }
            }
        }
    }

    // Alle pseudonymisierten Bilddateien mit ihrer Internen Datenstruktur abgleichen
    // und bei Bedarf verwaiste Einträge zurücksetzen
    public void verifyPseudonymized () {
        // Each image marked pseudonymized whose files are missing is reset to false; the listener
        // on that flag then clears sent, removes leftover files and writes the status.
        for (Patient patient : getPatients()) {
            patient.verifyPseudonymized();
        }
    }

    // Statusdatei fortschreiben
    private synchronized void writeStatus () {
        // Wenn Patienten komplett angelegt, Statusdatei schreiben
        if (isInitialized) {
            // Synchronized, so concurrent calls cannot interleave clearing and rebuilding the
            // shared node. The whole patient list is rebuilt from the model on each call. A
            // Patient node gets PatientId and, when set, the protocol and pseudonym; a Study node
            // gets StudyId and origin; an Image node gets its UID and the Sent and Pseudonymized
            // flags. These are the attribute names the model constructors read back.
            try {
                // Alle Patienten-Nodesbahandeln
                statusData.removeAllChildren();
                for (Patient patient : getPatients()) {
                    String patientId = patient.getId();
                    // Patients with a null or empty ID are not saved, and with no such ID their
                    // constructor finds no saved node anyway.
                    if (patientId != null && !patientId.isEmpty()) {
                        ResultData patientData = statusData.addChild("Patient");
                        patientData.setAttribute("PatientId", patientId);
                        PseudonymizationProtocol protocol = patient.getPseudonymizationProtocol();
                        // A protocol whose isNull returns true is not saved, so the patient has no
                        // protocol attribute and its pseudonym is not restored later.
                        if (protocol != null && !protocol.isNull()) {
                            patientData.setAttribute("PseudonymizationProtocol", protocol.toString());
                        }
                        String pseudonymId = patient.getPseudonymId();
                        if (pseudonymId != null) {
                            patientData.setAttribute("PseudonymId", pseudonymId);
                        }

                        // Alle Studien-Nodesbahandeln
                        for (Patient.Study study : patient.getStudies()) {
                            String studyId = study.getId();
                            // Studies with an empty ID are skipped together with all of their
                            // images.
                            if (studyId != null && !studyId.isEmpty()) {
                                ResultData studyData = patientData.addChild("Study");
                                studyData.setAttribute("StudyId", studyId);
                                StudyOrigin origin = study.getOrigin();
                                if (origin != null) {
                                    studyData.setAttribute("StudyOrigin", origin.toString());
                                }

                                // Alle Bilder behandeln
                                for (Patient.Study.Image image : study.getImages()) {
                                    ResultData imageData = studyData.addChild("Image");
                                    imageData.setAttribute("ImageUID", image.getDicomImage().getImageId().getUID());
                                    imageData.setAttribute("Sent", image.getSent());
                                    imageData.setAttribute("Pseudonymized", image.getPseudonymized());
                                }
                            }
                        }
                    }
                }

                // Tree in Statusdatei schreiben
                statusData.saveTo(statusFile);
            } catch (ResultData.ResultDataException ex) {
                // A failed write is only logged; the model keeps its values and the next change
                // writes the whole tree again.
                LOG.log(Level.WARNING, "An error occured while trying to update the Deidentifier status file "
                    + statusFile.getAbsolutePath(), ex);
            }
        }
    }

    // Liefert Root Node für Patienten-Daten
    private ResultData getPatientsStatusData () {
        // Gives the inner models the shared Patients node to search for their saved entries.
        return statusData;
    }

    // Nach DICOM Bild passenden Patienten finden (null, falls nicht vorhanden)
    private Patient findPatient (DicomImage dicomImage) {
        // Linear search by exact PatientID; null when the image lacks the field, so such images
        // never join an existing patient.
        String patientId = dicomImage.getMetadata().getStringOrNull(StringField.PatientID);
        if (patientId != null) {
            for (Patient patient : getPatients()) {
                if (patient.getId().equals(patientId)) {
                    return patient;
                }
            }
        }
        return null;
    }

    // Patienten-Klasse
    public class Patient {

        // Identifizierende Patientendaten
        private final ReadOnlyStringWrapper id;
        private final ReadOnlyStringWrapper name;
        private final ReadOnlyStringWrapper birthDate;

        // Pseudonymisierungs-Daten
        private final BooleanProperty isProtected;
        /**
         * Choosing a protocol rebinds the protocol-driven properties below and clears the
         * pseudonym, the study origins and the image flags.
         */
        private final ObjectProperty<PseudonymizationProtocol> pseudonymizationProtocol;
        private final StringProperty pseudonymId;
        /**
         * Derived from the studies by updatePseudonymized; only read-only views are handed out,
         * and setPseudonymized fans out to the images instead of setting this.
         */
        private final ReadOnlyBooleanWrapper pseudonymized;
        /**
         * True when any study is at least partly pseudonymized, which includes fully pseudonymized
         * studies.
         */
        private final ReadOnlyBooleanWrapper partlyPseudonymized;
        private final ReadOnlyBooleanWrapper sent;
        private final ReadOnlyBooleanWrapper partlySent;

        // Liste von Studien-Models
        private final ReadOnlyListWrapper<Study> studies;

        // Vom Protokoll gebundene Eigenschaften
        private final ReadOnlyBooleanWrapper hasUserDefinedPseudonymIds;
        /**
         * Bound to the ID list of the current protocol, so it stays empty until a protocol is set.
         */
        private final ReadOnlyListWrapper<String> pseudonymIdChoices;
        private final ReadOnlyStringWrapper pseudonymizationProtocolTooltip;
        private final ReadOnlyObjectWrapper<Function<String, String>> pseudonymIdDisplayMapper;

        // Studienursprungs-Optionen
        private final ReadOnlyListWrapper<StudyOrigin> studyOriginChoices;

        // Listener auf die geschützten Patienten-IDs der Registry
        private final SetChangeListener<String> protectedPatIdsListener;

        // Konstruktor
        public Patient (DicomImage dicomImage) throws IOException {
            // Creates every property first, then attaches listeners, then fills the identity
            // fields and finally restores saved settings. Restored values therefore pass through
            // the same listeners as later user changes.
            this.id = new ReadOnlyStringWrapper();
            this.name = new ReadOnlyStringWrapper();
            this.birthDate = new ReadOnlyStringWrapper();
            this.isProtected = new SimpleBooleanProperty();
            this.pseudonymizationProtocol = new SimpleObjectProperty<>(null);
            this.pseudonymId = new SimpleStringProperty();
            this.pseudonymized = new ReadOnlyBooleanWrapper(false);
            this.partlyPseudonymized = new ReadOnlyBooleanWrapper(false);
            this.sent = new ReadOnlyBooleanWrapper(false);
            this.partlySent = new ReadOnlyBooleanWrapper(false);
            this.studies = new ReadOnlyListWrapper<>(FXCollections.observableArrayList());

            this.hasUserDefinedPseudonymIds = new ReadOnlyBooleanWrapper(false);
            this.pseudonymIdChoices = new ReadOnlyListWrapper<>(FXCollections.observableArrayList());
            this.pseudonymizationProtocolTooltip = new ReadOnlyStringWrapper(null);
            this.pseudonymIdDisplayMapper = new ReadOnlyObjectWrapper<>(Function.identity());

            this.studyOriginChoices = new ReadOnlyListWrapper<>(FXCollections.observableArrayList());

            // Listener für Einverständnis und Protokolländerungen
            this.isProtected.addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
                if (newValue) {
                    // Mirrors the consent flag into the registry's protected ID set.
                    dicomImageRegistry.addProtectedPatId(id.getValue());
                }
                else {
                    dicomImageRegistry.removeProtectedPatId(id.getValue());
                }
            });
            // Reads the flag back whenever that set changes, whoever changed it. A property
            // notifies only on a real change, so setting a value it already holds ends the round
            // trip between these two listeners.
            this.protectedPatIdsListener = change -> {
                isProtected.set(dicomImageRegistry.isProtectedPatId(id.getValue()));
            };
            // Registered here and removed in removePatient.
            dicomImageRegistry.getProtectedPatIds().addListener(protectedPatIdsListener);
            this.pseudonymizationProtocol.addListener((ChangeListener<PseudonymizationProtocol>) (
                observable, oldValue, newValue
            ) -> {
                // Bindungen verwalten
                if (newValue != null) {
                    // Binding makes these properties follow the new protocol, and binding again
                    // replaces the previous binding. A null protocol unbinds them, which leaves
                    // their last values in place.
                    hasUserDefinedPseudonymIds.bind(newValue.hasUserDefinedIdsProperty());
                    pseudonymIdChoices.bind(newValue.idsProperty());
                    pseudonymizationProtocolTooltip.bind(newValue.tooltipProperty());
                    pseudonymIdDisplayMapper.bind(newValue.pseudonymIdDisplayMapperProperty());
                    studyOriginChoices.bind(newValue.studyOriginsProperty());
                }
                else {
                    hasUserDefinedPseudonymIds.unbind();
                    pseudonymIdChoices.unbind();
                    pseudonymizationProtocolTooltip.unbind();
                    pseudonymIdDisplayMapper.unbind();
                    studyOriginChoices.unbind();
                }

                // Folgehandlungen
                if (newValue != null && !newValue.isNull()) {
                    // Choosing a protocol that does not report isNull marks the patient protected,
                    // which also adds its ID to the registry set; other choices leave the flag as
                    // it is.
                    setProtected(true);
                }
                // The old pseudonym and origins are cleared and every image flag is reset. Any
                // image still marked pseudonymized thereby deletes its files through its own
                // listener.
                setPseudonymId(null);
                for (Study study : getStudies()) {
                    study.setOrigin(null);
                }
                setPseudonymized(false);
                setSent(false);

                // Statusdatei fortschreiben
                writeStatus();
            });
            this.pseudonymId.addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
                // Any pseudonym change, including clearing it, resets the flags of all images;
                // files for the new pseudonym belong in a different folder.
                setPseudonymized(false);
                setSent(false);

                // Statusdatei fortschreiben
                writeStatus();
            });

            // Patienten-Daten setzen
            this.id.set(dicomImage.getMetadata().getStringOrEmpty(StringField.PatientID));
            this.name.set(dicomImage.getMetadata().getStringOrEmpty(StringField.PatientName));
            this.birthDate.set(dicomImage.getMetadata().getStringOrEmpty(StringField.PatientBirthDate));
            // Read from the registry after the listener exists; setting true only re-adds an ID
            // that is already in the set.
            this.isProtected.setValue(dicomImageRegistry.isProtectedPatId(id.getValue()));

            // Dynamische Eigenschaften aus Tree laden
            try {
                ResultData patientData = getPatientStatusData();
                if (patientData != null && patientData.hasAttribute("PseudonymizationProtocol")) {
                    // The protocol name is read against a pattern of 1 to 32 ASCII letters or
                    // digits. A name missing from the protocol list yields a dummy protocol of
                    // that name from the factory, and errors from reading are logged below.
                    String protocolName = patientData.getAttributeString("PseudonymizationProtocol", "[A-Za-z0-9]{1,32}");
                    PseudonymizationProtocol protocol = PseudonymizationProtocol.findByName(protocols, protocolName);
                    if (protocol == null) {
                        protocol = PseudonymizationProtocolFactory.createDummy(protocolName);
                    }
                    // Runs the protocol listener: it binds, may set protected and clears the
                    // pseudonym. No study exists yet, so no image flags change, and before
                    // initialization writeStatus writes nothing.
                    this.pseudonymizationProtocol.set(protocol);
                    // Restored after the protocol because setting the protocol clears it; a
                    // pseudonym is only read when a protocol was saved.
                    if (patientData.hasAttribute("PseudonymId")) {
                        this.pseudonymId.set(patientData.getAttributeString("PseudonymId"));
                    }
                }
            } 
            catch (ResultData.ResultDataException ex) {
                LOG.log(Level.WARNING, "Error while trying to read patient status data.", ex);
            }
        }

        // Besitzer zurückliefern
        public Patients getPatients () {
            return Patients.this;
        }

        // Java Bean Property "Identifizierende Patientendaten"
        public String getId () {
            return id.getValue();
        }
        public ReadOnlyStringProperty idProperty () {
            return id.getReadOnlyProperty();
        }
        public String getName () {
            return name.getValue();
        }
        public ReadOnlyStringProperty nameProperty () {
            return name.getReadOnlyProperty();
        }
        public String getBirthDate () {
            return birthDate.getValue();
        }
        public ReadOnlyStringProperty birthDateProperty () {
            return birthDate.getReadOnlyProperty();
        }

        // Java Bean Property "Einverständnis"
        public boolean getProtected () {
            return isProtected.getValue();
        }
        public void setProtected (boolean isProtected) {
            this.isProtected.setValue(isProtected);
        }
        public BooleanProperty protectedProperty () {
            return isProtected;
        }

        // Java Bean Property "PseudonymizationProtocol"
        public PseudonymizationProtocol getPseudonymizationProtocol () {
            return pseudonymizationProtocol.getValue();
        }
        public void setPseudonymizationProtocol (PseudonymizationProtocol pseudonymizationProtocol) {
            this.pseudonymizationProtocol.setValue(pseudonymizationProtocol);
        }
        public ObjectProperty<PseudonymizationProtocol> pseudonymizationProtocolProperty () {
            return pseudonymizationProtocol;
        }

        // Java Bean Property "PseudonymId"
        public String getPseudonymId () {
            return pseudonymId.getValue();
        }
        public void setPseudonymId (String pseudonymId) {
            this.pseudonymId.setValue(pseudonymId);
        }
        public StringProperty pseudonymIdProperty () {
            return pseudonymId;
        }

        // Java Bean Property "Pseudonymisierung"
        // Wenn gesetzt, wird es auf alle Models in untergeordneten Strukturen angewendet

        // "Fertig" (setzen und prüfen)
        public boolean getPseudonymized () {
            return pseudonymized.getValue();
        }
        public void setPseudonymized (boolean pseudonymized) {
            // The patient's own flag is not set here; the value goes to every image through the
            // studies, and the image listeners recompute the totals upward. With no studies
            // nothing changes.
            for (Study study : getStudies()) {
                study.setPseudonymized(pseudonymized);
            }
        }
        public void verifyPseudonymized () {
            for (Study study : getStudies()) {
                study.verifyPseudonymized();
            }
        }
        public ReadOnlyBooleanProperty pseudonymizedProperty () {
            return pseudonymized.getReadOnlyProperty();
        }

        // Wahr, wenn Untermodelle unterschiedliche Eigenschaftswerte haben
        public boolean getPartlyPseudonymized () {
            return partlyPseudonymized.getValue();
        }
        public ReadOnlyBooleanProperty partlyPseudonymizedProperty () {
            return partlyPseudonymized.getReadOnlyProperty();
        }

        // Java Bean Property "Gesendet"
        // Wenn gesetzt, wird es auf alle Models in untergeordneten Strukturen angewendet

        // "Gesendet" (setzen)
        public boolean getSent () {
            return sent.getValue();
        }
        public void setSent (boolean sent) {
            // Fans out like setPseudonymized; the patient's sent flag follows from its images.
            for (Study study : getStudies()) {
                study.setSent(sent);
            }
        }
        public ReadOnlyBooleanProperty sentProperty () {
            return sent.getReadOnlyProperty();
        }

        // Wahr, wenn Untermodelle unterschiedliche Eigenschaftswerte haben
        public boolean getPartlySent () {
            return partlySent.getValue();
        }
        public ReadOnlyBooleanProperty partlySentProperty () {
            return partlySent.getReadOnlyProperty();
        }

        // Java Bean Property "Studies"
        public List<Study> getStudies () {
            return studies.getReadOnlyProperty().getValue();
        }
        private Study createStudy (DicomImage dicomImage) throws IOException {
            // Totals are recomputed after the add; a new study without images counts as not
            // pseudonymized and not sent, which clears the patient's fully flags until the image
            // is added.
            Study study = new Study(dicomImage);
            studies.add(study);
            updatePseudonymized();
            updateSent();
            return study;
        }
        private void removeStudy (Study study) {
            studies.remove(study);
            updatePseudonymized();
            updateSent();
        }
        public ReadOnlyListProperty<Study> studiesProperty () {
            return studies.getReadOnlyProperty();
        }

        // Java Bean Property "Pseudonymisierungs-Protokolle"
        public List<PseudonymizationProtocol> getPseudonymizationProtocolChoices () {
            // Every patient offers the same protocol list held by its Patients object.
            return protocols.getReadOnlyProperty();
        }
        public ReadOnlyListProperty<PseudonymizationProtocol> pseudonymizationProtocolChoicesProperty () {
            return protocols.getReadOnlyProperty();
        }

        // Java Bean Property "Benutzerdefinierte Pseudonyme"
        public boolean hasUserDefindPseudonymIds () {
            return hasUserDefinedPseudonymIds.get();
        }
        public ReadOnlyBooleanProperty userDefinedPseudonymIdsProperty () {
            return hasUserDefinedPseudonymIds.getReadOnlyProperty();
        }

        // Java Bean Property "Pseudonym IDs"
        public List<String> getPseudonymIdChoices () {
            return pseudonymIdChoices.getReadOnlyProperty();
        }
        public ReadOnlyListProperty<String> pseudonymIdChoicesProperty () {
            return pseudonymIdChoices.getReadOnlyProperty();
        }

        // Java Bean Property "Pseudonymisierungs-Protokoll-Tooltip"
        public ReadOnlyStringProperty pseudonymizationProtocolTooltipProperty () {
            return pseudonymizationProtocolTooltip.getReadOnlyProperty();
        }

        // Java Bean Property "Pseudonym-ID Anzeige-Mapping"
        public ReadOnlyObjectProperty<Function<String, String>> pseudonymIdDisplayMapperProperty () {
            return pseudonymIdDisplayMapper.getReadOnlyProperty();
        }

        // Ausgabeverzeichnis des Patienten für pseudonymisierte Bilder (Protokoll/Pseudonym-ID)
        public File determineOutputDir () {
            // Gives root/protocolName/pseudonymId with both names run through cleanFilename, or
            // null when the root is null or the protocol name or pseudonym is missing or empty;
            // for example protocol A1 and pseudonym "P 01" give root/A1/P_01.
            File patientsOutputDir = Patients.this.determineOutputDir();
            PseudonymizationProtocol protocol = getPseudonymizationProtocol();
            String protocolName = (protocol != null) ? protocol.getName() : null;
            String pseudonymId = getPseudonymId();
            if (patientsOutputDir != null &&
                protocolName != null && !protocolName.isEmpty() &&
                pseudonymId != null && !pseudonymId.isEmpty()
            ) {
                File protocolOutputDir = new File(patientsOutputDir, cleanFilename(protocolName));
                return new File(protocolOutputDir, cleanFilename(pseudonymId));
            }
            else {
                return null;
            }
        }

        // Patienten-Daten löschen
        public void delete (boolean force) throws IOException {
            // Iterates over a copy, so a change to the study list while files are deleted does not
            // disturb the loop. Only the source image files are deleted through each image; the
            // models stay in their lists.
            List<Study> studiesToDelete = new ArrayList<>(studies);
            for (Study study : studiesToDelete) {
                study.delete(force);
            }
            LOG.log(Level.INFO, "Patient {0} gelöscht", id);
        }

        // Holt ResultData-Objekt für den aktuellen Patienten aus dem Status-Baum
        private ResultData getPatientStatusData () throws ResultData.ResultDataException {
            // Finds the Patient child whose PatientId attribute equals this ID; without a usable
            // ID there is nothing to match and null is returned.
            ResultData patientsData = getPatientsStatusData();
            String patientId = getId();
            if (patientsData != null && patientId != null && !patientId.isEmpty()) {
                return patientsData.getChildOrNull("Patient", "PatientId", patientId);
            }
            else {
                return null;
            }
        }

        // Nach DICOM Bild passende Studie finden (null, falls nicht vorhanden)
        private Study findStudy (DicomImage dicomImage) {
            // Linear search by exact StudyInstanceUID among this patient's studies; null when the
            // image lacks the field.
            String studyId = dicomImage.getMetadata().getStringOrNull(StringField.StudyInstanceUID);
            if (studyId != null) {
                for (Study study : getStudies()) {
                    if (study.getId().equals(studyId)) {
                        return study;
                    }
                }
            }
            return null;
        }

        // Status "pseudonymized" aus allen Studien aktualisieren
        private void updatePseudonymized () {
            // partly is true when any study reports partly; fully is true only when every study is
            // fully pseudonymized. Both stay false with no studies. For example, studies that are
            // fully done and not done at all give partly true and fully false.
            boolean partly = false;
            boolean fully = false;
            List<Study> studies = getStudies();
            if (!studies.isEmpty()) {
                fully = true;
                for (Study study : studies) {
                    if (study.getPartlyPseudonymized()) {
                        partly = true;
                    }
                    if (!study.getPseudonymized()) {
                        fully = false;
                    }
                }
            }
            this.partlyPseudonymized.setValue(partly);
            this.pseudonymized.setValue(fully);
        }

        // Status "sent" aus allen Studien aktualisieren
        private void updateSent () {
            // Same rule as updatePseudonymized, applied to the sent flags of the studies.
            boolean partly = false;
            boolean fully = false;
            List<Study> studies = getStudies();
            if (!studies.isEmpty()) {
                fully = true;
                for (Study study : studies) {
                    if (study.getPartlySent()) {
                        partly = true;
                    }
                    if (!study.getSent()) {
                        fully = false;
                    }
                }
            }
            this.partlySent.setValue(partly);
            this.sent.setValue(fully);
        }

        // Etikette
        @Override
        public String toString() {
            // Missing fields are shown as question marks or N. N.; for example name N, birth date
            // B and ID 42 give "N (* B, ID: 42)". Empty strings are shown as they are.
            String id = (getId() != null) ? getId() : "???";
            String name = (getName() != null) ? getName() : "N. N.";
            String birthDate = (getBirthDate() != null) ? getBirthDate() : "??.??.????";
            return name + " (* " + birthDate + ", ID: " + id + ")";
        }

        // Equals()
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (this == obj) {
                return (true);
            }
            if (!obj.getClass().equals(getClass())) {
                return (false);
            }
            Patient that = (Patient) obj;
            return this.id.equals(that.id);
        }

        // HashCode
        @Override
        public int hashCode () {
            int hash = 7;
            hash = 19 * hash + (this.id != null ? this.id.hashCode() : 0);
            return hash;
        }

        // Studien-Klasse
        public class Study {

            // Identifizierende Studiendaten
            private final ReadOnlyStringWrapper id;
            private final ReadOnlyStringWrapper date;
            private final ReadOnlyStringWrapper time;
            private final ReadOnlyStringWrapper description;
            private final ReadOnlyStringWrapper modality;

            // Pseudonymisierungs-Daten
            private final ObjectProperty<StudyOrigin> origin;
            /**
             * These four are derived from the images by updatePseudonymized and updateSent;
             * outside code only sees read-only views.
             */
            private final ReadOnlyBooleanWrapper pseudonymized;
            private final ReadOnlyBooleanWrapper partlyPseudonymized;
            private final ReadOnlyBooleanWrapper sent;
            private final ReadOnlyBooleanWrapper partlySent;

            // Liste von Bild-Models
            private final ReadOnlyListWrapper<Image> images;

            // Konstruktor
            private Study (DicomImage dicomImage) throws IOException {
                this.id = new ReadOnlyStringWrapper();
                this.date = new ReadOnlyStringWrapper();
                this.time = new ReadOnlyStringWrapper();
                this.description = new ReadOnlyStringWrapper();
                this.modality = new ReadOnlyStringWrapper();
                this.origin = new SimpleObjectProperty<>(null);
                this.pseudonymized = new ReadOnlyBooleanWrapper(false);
                this.partlyPseudonymized = new ReadOnlyBooleanWrapper(false);
                this.sent = new ReadOnlyBooleanWrapper(false);
                this.partlySent = new ReadOnlyBooleanWrapper(false);
                // A synchronized observable list, so each single list operation on the images is
                // serialized across threads.
                this.images = new ReadOnlyListWrapper<>(FXCollections.synchronizedObservableList(FXCollections.observableArrayList()));

                // Listener für neue Studienursprünge
                this.origin.addListener((ChangeListener<StudyOrigin>) (observable, oldValue, newValue) -> {
                    // Any origin change resets both flags on every image of this study. During
                    // construction the study has no images yet, so restoring a saved origin below
                    // resets nothing.
                    setPseudonymized(false);
                    setSent(false);

                    // Statusdatei fortschreiben
                    writeStatus();
                });

                // Studiendaten setzen
                this.id.set(dicomImage.getMetadata().getStringOrEmpty(StringField.StudyInstanceUID));
                // Date and time are formatted once as dd.MM.yyyy and HH:mm:ss strings;
                // determineOutputDir and toString rely on these forms.
                this.date.set(dicomImage.getMetadata().getStudyDateTime().format(DateTimeFormatter.ofPattern("dd.MM.yyyy")));
                this.time.set(dicomImage.getMetadata().getStudyDateTime().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
                this.description.set(dicomImage.getMetadata().getStringOrEmpty(StringField.StudyDescription));
                this.modality.set(dicomImage.getMetadata().getStringOrEmpty(StringField.Modality));

                // Dynamische Eigenschaften aus Tree laden
                try {
                    // Needs the ID set above, because the study node is found by StudyId under
                    // this patient's node. StudyOrigin.valueFor turns the saved text back into an
                    // origin.
                    ResultData studyData = getStudyStatusData();
                    if (studyData != null) {
                        if (studyData.hasAttribute("StudyOrigin")) {
                            this.origin.set(StudyOrigin.valueFor(studyData.getAttributeString("StudyOrigin")));
                        }
                    }
                } 
                catch (ResultData.ResultDataException ex) {
                    LOG.log(Level.WARNING, "Error while trying to read study status data.", ex);
                }
            }

            // Besitzer zurückliefern
            public Patient getPatient () {
                return Patient.this;
            }

            // Java Bean Property "Identifizierende Studiendaten"
            public String getId () {
                return id.getValue();
            }
            public ReadOnlyStringProperty idProperty () {
                return id.getReadOnlyProperty();
            }
            public String getDate () {
                return date.getValue();
            }
            public ReadOnlyStringProperty dateProperty () {
                return date.getReadOnlyProperty();
            }
            public String getTime () {
                return time.getValue();
            }
            public ReadOnlyStringProperty timeProperty () {
                return time.getReadOnlyProperty();
            }
            public String getDescription () {
                return description.getValue();
            }
            public ReadOnlyStringProperty descriptionProperty () {
                return description.getReadOnlyProperty();
            }
            public String getModality () {
                return modality.getValue();
            }
            public ReadOnlyStringProperty modalityProperty () {
                return modality.getReadOnlyProperty();
            }

            // Java Bean Property "Origin"
            public StudyOrigin getOrigin () {
                return origin.getValue();
            }
            public void setOrigin (StudyOrigin origin) {
                this.origin.setValue(origin);
            }
            public ObjectProperty<StudyOrigin> originProperty () {
                return origin;
            }

            // Java Bean Property "Pseudonymisierung"
            // Wenn gesetzt, wird es auf alle Models in untergeordneten Strukturen angewendet

            // "Fertig" (setzen und prüfen)
            public boolean getPseudonymized () {
                return pseudonymized.getValue();
            }
            /**
             * The value goes to each image; the study's own flags change only through
             * updatePseudonymized once the image listeners run.
             */
            public void setPseudonymized (boolean pseudonymized) {
                for (Image image : getImages()) {
                    image.setPseudonymized(pseudonymized);
                }
            }
            public void verifyPseudonymized () {
                for (Image image : getImages()) {
                    image.verifyPseudonymized();
                }
            }
            public ReadOnlyBooleanProperty pseudonymizedProperty () {
                return pseudonymized.getReadOnlyProperty();
            }

            // Wahr, wenn Untermodelle unterschiedliche Eigenschaftswerte haben
            public boolean getPartlyPseudonymized () {
                return partlyPseudonymized.getValue();
            }
            public ReadOnlyBooleanProperty partlyPseudonymizedProperty () {
                return partlyPseudonymized.getReadOnlyProperty();
            }

            // Java Bean Property "Gesendet"
            // Wenn gesetzt, wird es auf alle Models in untergeordneten Strukturen angewendet

            // "Gesendet" (setzen)
            public boolean getSent () {
                return sent.getValue();
            }
            public void setSent (boolean sent) {
                for (Image image : getImages()) {
                    image.setSent(sent);
                }
            }
            public ReadOnlyBooleanProperty sentProperty () {
                return sent.getReadOnlyProperty();
            }

            // Wahr, wenn Untermodelle unterschiedliche Eigenschaftswerte haben
            public boolean getPartlySent () {
                return partlySent.getValue();
            }
            public ReadOnlyBooleanProperty partlySentProperty () {
                return partlySent.getReadOnlyProperty();
            }

            // Java Bean Property "Images"
            public List<Image> getImages () {
                return images.getReadOnlyProperty();
            }
            /**
             * The Image constructor may already have restored flags; recomputing after the add
             * counts the new image in the study and patient totals.
             */
            private Image createImage (DicomImage dicomImage) throws IOException {
                Image image = new Image(dicomImage);
                images.add(image);
                updatePseudonymized();
                updateSent();
                return image;
            }
            private void removeImage (Image image) {
                images.remove(image);
                updatePseudonymized();
                updateSent();
            }
            public ReadOnlyListProperty<Image> imagesProperty () {
                return images.getReadOnlyProperty();
            }
    
            // Java Bean Property "Study Origins"
            public List<StudyOrigin> getOriginChoices () {
                // The origins offered come from the patient's protocol binding, so all studies of
                // a patient share one list.
                return studyOriginChoices.getReadOnlyProperty();
            }
            public ReadOnlyListProperty<StudyOrigin> originChoicesProperty () {
                return studyOriginChoices.getReadOnlyProperty();
            }

            // Ausgabeverzeichnis der Studie für pseudonymisierte Bilder
            public File determineOutputDir () {
                // Adds a folder named after date and time: DD.MM.YYYY and hh:mm:ss become
                // "DD-MM-YYYY hh-mm-ss", and cleanFilename turns the space into an underscore,
                // giving patientDir/DD-MM-YYYY_hh-mm-ss. Null when the patient folder is null or
                // either string is missing or empty.
                File patientOutputDir = Patient.this.determineOutputDir();
                String studyDate = getDate();
                String studyTime = getTime();
                if (patientOutputDir != null &&
                    studyDate != null && !studyDate.isEmpty() &&
                    studyTime != null && !studyTime.isEmpty()
                ) {
                    String studyDateTime = studyDate.replace(".", "-") + " " + studyTime.replace(":", "-");
                    return new File(patientOutputDir, cleanFilename(studyDateTime));
                }
                else {
                    return null;
                }
            }

            // Studien-Daten löschen
            public void delete (boolean force) throws IOException {
                // Iterates over a copy, like Patient.delete, and deletes only the source files of
                // each image.
                List<Image> imagesToDelete = new ArrayList<>(images);
                for (Image image : imagesToDelete) {
                    image.delete(force);
                }
                LOG.log(Level.INFO, "Studie {0} gelöscht", id);
            }

            // Holt ResultData-Objekt für die aktuelle Studie aus dem Status-Baum
            private ResultData getStudyStatusData () throws ResultData.ResultDataException {
                ResultData patientData = getPatientStatusData();
                String studyId = getId();
                if (patientData != null && studyId != null && !studyId.isEmpty()) {
                    return patientData.getChildOrNull("Study", "StudyId", studyId);
                }
                else {
                    return null;
                }
            }

            // Nach DICOM Bild passendes Image finden (null, falls nicht vorhanden)
            private Image findImage (DicomImage dicomImage) {
                // Matches by the UID from getImageId rather than by comparing DicomImage objects;
                // null when the given image has no UID.
                String imageUID = dicomImage.getImageId().getUID();
                if (imageUID != null) {
                    for (Image image : getImages()) {
                        if (imageUID.equals(image.getDicomImage().getImageId().getUID())) {
                            return image;
                        }
                    }
                }
                return null;
            }

            // Status "pseudonymized" aus allen Bildern aktualisieren
            private void updatePseudonymized () {
                // partly means at least one image is pseudonymized and fully means every image is,
                // so partly is also true when fully is. For example, 3 images with 2 done give
                // partly true and fully false, and all 3 done give both true; an empty study gives
                // both false. The patient totals are then recomputed from all studies.
                boolean partly = false;
                boolean fully = false;
                List<Image> images = getImages();
                if (!images.isEmpty()) {
                    fully = true;
                    for (Image image : images) {
                        if (image.getPseudonymized()) {
                            partly = true;
                        }
                        else {
                            fully = false;
                        }
                    }
                }
                this.partlyPseudonymized.setValue(partly);
                this.pseudonymized.setValue(fully);

                // Derived properties update
                Patient.this.updatePseudonymized();
            }

            // Status "sent" aus allen Bildern aktualisieren
            private void updateSent () {
                // Same counting as updatePseudonymized, applied to the sent flags, and likewise
                // followed by recomputing the patient's sent totals.
                boolean partly = false;
                boolean fully = false;
                List<Image> images = getImages();
                if (!images.isEmpty()) {
                    fully = true;
                    for (Image image : images) {
                        if (image.getSent()) {
                            partly = true;
                        }
                        else {
                            fully = false;
                        }
                    }
                }
                this.partlySent.setValue(partly);
                this.sent.setValue(fully);

                // Derived properties update
                Patient.this.updateSent();
            }

            // Prüft, ob die Modalität der Studie unterstützt wird
            public boolean isSupportedModality() {
                // Exact, case-sensitive match of the study's Modality against
                // SUPPORTED_MODALITIES; an empty or null modality is not supported.
                return ArrayUtils.contains(SUPPORTED_MODALITIES, getModality());
            }
            // Etikette
            @Override
            public String toString() {
                // For example modality M, description D and ID 1.2.3 give "M, D (DD.MM.YYYY
                // hh:mm:ss, ID: 1.2.3)", with question marks for any null field.
                String id = (getId() != null) ? getId() : "???";
                String date = (getDate() != null) ? getDate() : "??.??.????";
                String time = (getTime() != null) ? getTime() : "??:??:??";
                String description = (getDescription() != null) ? getDescription() : "???";
                String modality = (getModality() != null) ? getModality() : "??";
                return modality + ", " + description + " (" + date + " " + time + ", ID: " + id + ")";
            }

            // Equals()
            @Override
            public boolean equals(Object obj) {
                if (obj == null) {
                    return false;
                }
                if (this == obj) {
                    return (true);
                }
                if (!obj.getClass().equals(getClass())) {
                    return (false);
                }
                Study that = (Study) obj;
                return this.id.equals(that.id);
            }
            
            // HashCode
            @Override
            public int hashCode() {
                int hash = 5;
                hash = 67 * hash + (this.id != null ? this.id.hashCode() : 0);
                return hash;
            }

            // Bild-Klasse
            public class Image {

                // Identifizierende Daten
                private final ReadOnlyObjectWrapper<DicomImage> dicomImage;
                private final ReadOnlyObjectWrapper<DicomImageThumbnail> thumbnail;

                // Pseudonymisierungs-Daten
                private final ReadOnlyBooleanWrapper pseudonymized;
                private final ReadOnlyBooleanWrapper sent;
                /**
                 * Null while the image is not marked pseudonymized or when no file list could be
                 * built; the orphan scan treats a null here as a file without owner.
                 */
                private PseudonymizedImage pseudonymizedImage;   // Wird von pseudonymized Property gesetzt

                // Konstruktor
                private Image (DicomImage dicomImage) throws IOException {
                    // Listeners are attached before the source image and the saved flags are set.
                    // A restored Pseudonymized value of true therefore passes through the listener
                    // and is kept only when every expected file is on disk.
                    this.dicomImage = new ReadOnlyObjectWrapper<>();
                    this.thumbnail = new ReadOnlyObjectWrapper<>();
                    this.pseudonymized = new ReadOnlyBooleanWrapper(false);
                    this.sent = new ReadOnlyBooleanWrapper(false);
                    this.pseudonymizedImage = null;

                    // pseudonymized Listener
                    this.pseudonymized.addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
                        // The boxed newValue is checked for null, and a null is set back to false.
                        if (newValue != null) {
                            if (newValue) {
                                // Um das pseudonymisierte Bild zu erzeugen, Files auflisten
                                if (pseudonymizedImage == null) {
                                    // The file list is built once and kept; it reflects the
                                    // protocol, pseudonym and study folder in effect at that
                                    // moment.
                                    try {
                                        List<File> pseudonymizedFiles = determinePseudonymizedFiles();
                                        if (pseudonymizedFiles != null) {
                                            pseudonymizedImage = new PseudonymizedImage(pseudonymizedFiles);
                                        }
                                    } catch (IOException ex) {
                                        LOG.log(Level.WARNING, "Cannot create pseudonymized image object.", ex);
                                    }
                                }
                                // Bild "fertig" setzen, wenn komplett erstellt
                                if (pseudonymizedImage != null && pseudonymizedImage.exists()) {
                                    // Every expected file exists, so the study recomputes its
                                    // totals, which then recomputes the patient's.
                                    updatePseudonymized();
                                }
                                // Sonst zu "nicht fertig" zurücksetzen
                                else {
                                    // Resetting to false re-enters this listener on the false
                                    // branch, which clears sent and removes any partial files.
                                    this.pseudonymized.setValue(false);
                                }
                            }
                            else {
                                // Unmarking also clears sent, deletes existing pseudonymized files
                                // and drops the file list, so a later mark builds the paths anew.
                                setSent(false);
                                deletePseudonymizedFiles();
                                pseudonymizedImage = null;
                                updatePseudonymized();
                            }
                            // Each change handled here is persisted, subject to the initialization
                            // check in writeStatus.
                            writeStatus();
                        }
                        else {
                            this.pseudonymized.setValue(false);
                        }
                    });

                    // sent Listener
                    this.sent.addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
                        // Recomputes the study and patient sent totals and persists them, just as
                        // the pseudonymized listener does.
                        if (newValue != null) {
                            updateSent();
                            writeStatus();
                        }
                        else {
                            this.sent.setValue(false);
                        }
                    });

                    // DicomImage setzen
                    this.dicomImage.set(dicomImage);

                    // DicomImageThumbnail setzen
                    this.thumbnail.set(dicomImage.getThumbnail());

                    // Dynamische Eigenschaften aus Tree laden
                    try {
                        // Pseudonymized is restored before Sent, and its listener may already
                        // reset it when files are missing. ResultDataException and
                        // IllegalArgumentException are both logged, and any flag not yet restored
                        // keeps its value of false.
                        ResultData imageData = getImageStatusData();
                        if (imageData != null) {
                            if (imageData.hasAttribute("Pseudonymized")) {
                                this.pseudonymized.set(imageData.getAttributeBoolean("Pseudonymized"));
                            }
                            if (imageData.hasAttribute("Sent")) {
                                this.sent.set(imageData.getAttributeBoolean("Sent"));
                            }
                        }
                    } 
                    catch (ResultData.ResultDataException | IllegalArgumentException ex) {
                        LOG.log(Level.WARNING, "Error while trying to read image status data.", ex);
                    }
                }

                // Besitzer zurückliefern
                public Study getStudy () {
                    return Study.this;
                }

                // Java Bean Property "dicomImage"
                public DicomImage getDicomImage () {
                    return dicomImage.getValue();
                }
                public ReadOnlyObjectProperty<DicomImage> dicomImageProperty () {
                    return dicomImage.getReadOnlyProperty();
                }

                // Java Bean Property "thumbnail"
                public DicomImageThumbnail getThumbnail() {
                    return thumbnail.getValue();
                }
                public ReadOnlyObjectProperty<DicomImageThumbnail> thumbnailProperty() {
                    return thumbnail.getReadOnlyProperty();
                }

                // Java Bean Property "Pseudonymisierung"

                // "Fertig" (setzen und prüfen)
                public boolean getPseudonymized() {
                    return pseudonymized.getValue();
                }
                public void setPseudonymized(boolean pseudonymized) {
                    this.pseudonymized.setValue(pseudonymized);
                }
                /**
                 * Only images marked pseudonymized are checked, against the file list stored when
                 * they were marked; the paths are not recomputed.
                 */
                public void verifyPseudonymized () {
                    if (getPseudonymized() &&
                        (
                            pseudonymizedImage == null ||
                            !pseudonymizedImage.exists()
                        )
                    ) {
                        LOG.log(Level.INFO, "A pseudonymized file for {0} has vanished, updating status...",
                            getDicomImage());
                        setPseudonymized(false);
                    }
                }
                public ReadOnlyBooleanProperty pseudonymizedProperty() {
                    return pseudonymized.getReadOnlyProperty();
                }

                // Java Bean Property "Gesendet"

                // "Gesendet" (setzen)
                public boolean getSent() {
                    return sent.getValue();
                }
                public void setSent(boolean sent) {
                    this.sent.setValue(sent);
                }
                public ReadOnlyBooleanProperty sentProperty() {
                    return sent.getReadOnlyProperty();
                }

                // Dem Bild zugeordnetes PseudonymizedImage-Objekt
                public PseudonymizedImage getPseudonymizedImage () {
                    return pseudonymizedImage;
                }

                // Bestimmt die zugehörigen pseudonymisierten Dateien für ein Bild
                public List<File> determinePseudonymizedFiles () {
                    // Maps each attribute set of the source image to studyDir/cleanedUID.dcm, so
                    // UID 1.2.3 gives 1.2.3.dcm. Null when there is no study folder, and also when
                    // a UID is empty, two sets give the same file, or reading a UID throws, so a
                    // partial list is never returned.
                    File studyOutputDir = Study.this.determineOutputDir();
                    if (studyOutputDir != null) {
                        List<File> pseudonymizedFiles = new ArrayList<>();
                        DicomImage dicomImage = getDicomImage();
                        for (int i = 0; i < dicomImage.getFileCount(); i++) {
                            try {
                                String fileName = cleanFilename(dicomImage.getSOPInstanceUID(i));
                                if (!fileName.isEmpty()) {
                                    File pseudonymizedFile = new File(studyOutputDir, fileName + ".dcm");
                                    if (!pseudonymizedFiles.contains(pseudonymizedFile)) {
                                        pseudonymizedFiles.add(pseudonymizedFile);
                                    }
                                    else {
                                        LOG.log(Level.WARNING, "got duplicate pseudonymized file from {0}: {1}",
                                            new Object[] {dicomImage, pseudonymizedFile});
                                        return null;
                                    }
                                }
                                else {
                                    LOG.log(Level.WARNING, "got empty SOP Instance UID from attribute set no. {0} of {1}",
                                        new Object[] {i, dicomImage});
                                    return null;
                                }
                            }
                            catch (RuntimeException ex) {
                                LOG.log(Level.WARNING, "failed to determine pseudonymized file for attribute set no. "
                                    + i + " of " + dicomImage, ex);
                                return null;
                            }
                        }
                        return pseudonymizedFiles;
                    }
                    else {
                        return null;
                    }
                }

                // Bild-Daten löschen
                public void delete (boolean force) throws IOException {
                    // Deletes the source image files via DicomImage.deleteFiles, passing force
                    // through; pseudonymized copies and model entries are left as they are.
                    DicomImage dicomImage = getDicomImage();
                    if (dicomImage != null) {
                        dicomImage.deleteFiles(force);
                    }
                    LOG.log(Level.INFO, "Image {0} gelöscht", dicomImage);
                }

                // Pseudonymisierte Bild-Daten löschen
                private void deletePseudonymizedFiles() {
                    // Runs only when a file list exists and at least one of its files is present.
                    // After deleting, the study, pseudonym and protocol folders are removed
                    // bottom-up, each only when empty, stopping at the first one that is not; the
                    // study folder comes from the current protocol and pseudonym.
                    if (pseudonymizedImage != null && pseudonymizedImage.existsAnyFile()) {
                        LOG.log(Level.INFO, "Lösche pseudonymisiertes Bild {0}", pseudonymizedImage.getDicomImage());
                        pseudonymizedImage.delete();

                        // Leere Ordner löschen
                        File studyDir = pseudonymizedImage.getImage().getStudy().determineOutputDir();
                        if (studyDir != null && studyDir.isDirectory() && studyDir.listFiles().length == 0) {
                            studyDir.delete();
                            File pseudonymDir = studyDir.getParentFile();
                            if (pseudonymDir.isDirectory() && pseudonymDir.listFiles().length == 0) {
                                pseudonymDir.delete();
                                File protocolDir = pseudonymDir.getParentFile();
                                if (protocolDir.isDirectory() && protocolDir.listFiles().length == 0) {
                                    protocolDir.delete();
                                }
                            }
                        }
                    }
                }

                // Holt ResultData-Objekt für das aktuelle Bild aus dem Status-Baum
                private ResultData getImageStatusData () throws ResultData.ResultDataException {
                    // Looks for the Image node by the ImageUID attribute that writeStatus saves;
                    // if none matches, the same UID is tried against a SOPInstanceUID attribute.
                    ResultData studyData = getStudyStatusData();
                    if (studyData != null) {
                        // Erst nach ImageUID suchen
                        ResultData imageData = studyData.getChildOrNull(
                            "Image", "ImageUID", getDicomImage().getImageId().getUID()
                        );
                        if (imageData == null) {
                            // Fallback, wenn ImageUID nicht vorhanden
                            imageData = studyData.getChildOrNull(
                                "Image", "SOPInstanceUID", getDicomImage().getImageId().getUID()
                            );
                        }
                        return imageData;
                    }
                    else {
                        return null;
                    }
                }

                // Etikette
                @Override
                public String toString () {
                    String dicomImageString = dicomImage.getValue().toString();
                    return "Patients.Patient.Study.Image[" + dicomImageString + "]";
                }

                // Equals()
                @Override
                public boolean equals (Object obj) {
                    if (obj == null) {
                        return false;
                    }
                    if (this == obj) {
                        return (true);
                    }
                    if (!obj.getClass().equals(getClass())) {
                        return (false);
                    }
                    Image that = (Image) obj;
                    return this.dicomImage.equals(that.dicomImage);
                }
    
                // HashCode
                @Override
                public int hashCode () {
                    int hash = 5;
                    hash = 67 * hash + (this.dicomImage != null ? this.dicomImage.hashCode() : 0);
                    return hash;
                }

                // Pseudonymisiertes Bild-Objekt
                public class PseudonymizedImage {

                    private final ReadOnlyObjectWrapper<DicomImage> dicomImage;

                    private PseudonymizedImage (List<File> imageFiles) throws IOException {
                        // Wraps the expected file paths in a new DicomImage; an IOException from
                        // that propagates to the pseudonymized listener, which logs it and keeps
                        // the field null.
                        this.dicomImage = new ReadOnlyObjectWrapper<>(new DicomImage(imageFiles));
                    }

                    // Besitzer zurückliefern
                    public Image getImage () {
                        return Image.this;
                    }

                    // Java Bean Property "dicomImage"
                    public DicomImage getDicomImage () {
                        return dicomImage.getValue();
                    }
                    public ReadOnlyObjectProperty<DicomImage> dicomImageProperty () {
                        return dicomImage.getReadOnlyProperty();
                    }

                    // Prüft, ob alle Dateien existieren
                    public boolean exists () {
                        // An empty file list counts as not existing; otherwise every file must be
                        // present.
                        List<File> imageFiles = getDicomImage().getFiles();
                        if (imageFiles.isEmpty()) {
                            return false;
                        }
                        for (File file : imageFiles) {
                            if (!file.exists()) {
                                return false;
                            }
                        }
                        return true;
                    }

                    // Prüft, ob mindestens eine Datei existiert
                    public boolean existsAnyFile () {
                        // True as soon as one file is present; false for an empty list.
                        List<File> imageFiles = getDicomImage().getFiles();
                        for (File file : imageFiles) {
                            if (file.exists()) {
                                return true;
                            }
                        }
                        return false;
                    }

                    // Löscht alle existierenden Dateien
                    public boolean delete () {
                        // Files already gone are skipped. The result is false for an empty list or
                        // when any existing file could not be deleted; each failure is logged and
                        // the remaining files are still tried.
                        List<File> imageFiles = getDicomImage().getFiles();
                        if (imageFiles.isEmpty()) {
                            return false;
                        }
                        boolean success = true;
                        for (File file : imageFiles) {
                            if (file.exists() && !file.delete()) {
                                LOG.log(Level.WARNING, "failed to delete {0}", file);
                                success = false;
                            }
                        }
                        return success;
                    }
                }
            }
        }
    }
}
