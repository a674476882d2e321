/*
 * Pseudonymizes a freshly written mammogram through the Patients model of a DicomImageRegistry,
 * once for each profile, and checks the written output attribute by attribute. It then builds a
 * second Patients over the same status file to show that the protocol, pseudonym and pseudonymized
 * flag come back. A second test calls Anonymizer.anonymize directly on a text file. Both tests
 * share one program directory, which is set once before any test runs. The source file is built in
 * memory by writeMammogram, so every expected value in the assertions can be traced to that
 * helper.
 */
package de.norraren.ikr.diana.dicom.anonymizer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norraren.ikr.base.dicom.dcm4che.attributes.AttrsUtils;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImage;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageRegistry;
import de.norraren.ikr.diana.core.config.DIANAConfigFactory;
import de.norraren.ikr.diana.core.model.deidentifier.Patients;
import de.norraren.ikr.diana.core.model.deidentifier.PseudonymizationProtocol;
import de.norraren.ikr.diana.core.model.deidentifier.PseudonymizationProtocolFactory;
import de.norraren.ikr.diana.core.model.deidentifier.StudyOrigin;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * A mammogram pseudonymized through the de-identifier model with the Intervallkarzinome profile
 * (birth date turned into PatientAge) and with TOSYMA, which stands for the profiles that take no
 * branch of their own (/anonymize/Profile&lt;name&gt;.xml); afterwards the de-identifier status
 * file is read back. A failed anonymization leaves neither output nor working files.
 */
class PseudonymizationProfilesTest {

    /**
     * Four 16-bit little-endian pixel values (1, 2, 3, 4) for a 2 x 2 image: 2 rows x 2 columns x
     * 2 bytes gives the 8 bytes; the output must carry them unchanged.
     */
    private static final byte[] PIXELS = {1, 0, 2, 0, 3, 0, 4, 0};
    /**
     * Raw group/element tag numbers, used both to plant values in writeMammogram and to read them
     * back from the output.
     */
    private static final int STUDY_DESCRIPTION = 0x00081030;
    private static final int PATIENT_SEX = 0x00100040;
    private static final int OTHER_PATIENT_IDS = 0x00101000;
    private static final int CLINICAL_TRIAL_PROTOCOL_NAME = 0x00120021;
    private static final int PATIENT_IDENTITY_REMOVED = 0x00120062;
    private static final int DEIDENTIFICATION_METHOD = 0x00120063;

    /**
     * Runs once before every test in the class; setProgramDirectory must report success, or later
     * output paths would have no base.
     */
    @BeforeAll
    static void createHome() {
        // DIANA keeps its settings below user.home (the build points it at the target folder) and
        // the de-identifier output below the program directory the user chooses.
        File home = new File(System.getProperty("user.home"));
        home.mkdirs();
        assertTrue(DIANAConfigFactory.getInstance().getConfig().setProgramDirectory(new File(home, "DIANA")));
    }

    @ParameterizedTest
    @ValueSource(strings = {"Intervallkarzinome", "TOSYMA"})
    void pseudonymizesByProfileAndKeepsStatus(String profile, @TempDir Path dir) throws Exception {
        // The two profiles differ only in a few expectations (age, study description, serial
        // number), so one flag drives those branches.
        boolean intervall = profile.equals("Intervallkarzinome");
        PseudonymizationProtocol protocol = intervall
                ? PseudonymizationProtocolFactory.createIntervallkarzinome(List.of("IK-0815"))
                : PseudonymizationProtocolFactory.createTOSYMA(List.of("TO-0815"));
        // nanoTime keeps the pseudonym and the UIDs of each run distinct, since the program
        // directory under user.home outlives single runs.
        String pseudonym = profile + "-" + System.nanoTime();
        File source = writeMammogram(dir.resolve("mg.dcm").toFile(), "1.2.826.0.1.3680043.9.7433." + System.nanoTime());
        DicomImageRegistry registry = new DicomImageRegistry();
        registry.addDicomFile(source);
        // The registry is filled and closed for initialization before Patients is built from it.
        registry.initializationCompleted();
        DicomImage dicomImage = registry.getDicomImage(source);
        File statusFile = dir.resolve("status.xml").toFile();

        // A single source file yields exactly one patient with one study and one image, which is
        // why every get(0) below is safe.
        Patients patients = new Patients(List.of(protocol), statusFile, registry);
        registry.addListener(patients);
        Patients.Patient patient = patients.getPatients().get(0);
        patient.setPseudonymizationProtocol(protocol);
        patient.setPseudonymId(pseudonym);
        Patients.Patient.Study study = patient.getStudies().get(0);
        // Only protocols that ask for an origin get one; for Intervallkarzinome the SCREENING
        // origin is what later shows up as the StudyDescription "Screening-Aufnahme".
        if (protocol.needsStudyOrigin()) {
            study.setOrigin(StudyOrigin.SCREENING);
        }
        Patients.Patient.Study.Image image = study.getImages().get(0);
        protocol.pseudonymize(image);
        // The pseudonymized flag is set apart from the pseudonymize call, and it is this flag that
        // the reread status file must return.
        image.setPseudonymized(true);

        File output = image.determinePseudonymizedFiles().get(0);
        Attributes out;
        try (DicomInputStream dis = new DicomInputStream(output)) {
            out = dis.readDataset();
        }
        assertEquals(pseudonym, out.getString(Tag.PatientID));
        assertEquals(profile, out.getString(CLINICAL_TRIAL_PROTOCOL_NAME));
        // PatientName must stay present but empty, unlike the attributes below, which must be gone
        // altogether.
        assertTrue(out.contains(Tag.PatientName) && out.getString(Tag.PatientName) == null, "PatientName emptied");
        assertFalse(out.contains(Tag.InstitutionName) || out.contains(Tag.OperatorsName)
                || out.contains(OTHER_PATIENT_IDS) || out.contains(0x00091001), "identifying and private attributes removed");
        assertEquals("YES", out.getString(PATIENT_IDENTITY_REMOVED));
        assertEquals(protocol.tooltipProperty().get(), out.getString(DEIDENTIFICATION_METHOD));
        // The instance UID is compared with the value the registry holds for the source, so the
        // output keeps the original SOPInstanceUID.
        assertEquals(dicomImage.getSOPInstanceUID(0), out.getString(Tag.SOPInstanceUID));
        assertEquals("20240102", out.getString(Tag.StudyDate));
        assertNull(out.getString(Tag.PatientBirthDate));
        // The age is derived from birth date 19650314 and study date 20240102: 2024 - 1965 = 59,
        // less one because 14 March had not yet come, giving "058Y".
        assertEquals(intervall ? "058Y" : null, out.getString(Tag.PatientAge));
        assertEquals(intervall ? "Screening-Aufnahme" : null, out.getString(STUDY_DESCRIPTION));
        // TOSYMA keeps the device serial number written by writeMammogram; Intervallkarzinome
        // drops it.
        assertEquals(intervall ? null : "SN-4711", out.getString(Tag.DeviceSerialNumber));
        assertArrayEquals(PIXELS, out.getBytes(Tag.PixelData));
        // The transfer syntax is read from the file meta information, not from the dataset.
        assertEquals(UID.ExplicitVRLittleEndian, AttrsUtils.loadFileMetaInformation(output).getString(Tag.TransferSyntaxUID));

        // The status file brings back protocol, pseudonym and the pseudonymized flag.
        registry.removeListener(patients);
        // The status file now exists, so this instance starts from the saved state instead of from
        // defaults.
        Patients reread = new Patients(List.of(protocol), statusFile, registry);
        registry.addListener(reread);
        Patients.Patient rereadPatient = reread.getPatients().get(0);
        assertEquals(protocol, rereadPatient.getPseudonymizationProtocol());
        assertEquals(pseudonym, rereadPatient.getPseudonymId());
        assertTrue(rereadPatient.getStudies().get(0).getImages().get(0).getPseudonymized());
        // Rereading the status must not remove the pseudonymized output.
        assertTrue(output.isFile());
    }

    @Test
    void failedAnonymizationLeavesNothingBehind(@TempDir Path dir) throws Exception {
        File workingDir = dir.resolve("work").toFile();
        // A plain text file cannot be parsed as DICOM, so anonymize must fail.
        File notDicom = Files.writeString(dir.resolve("notes.txt"), "kein DICOM").toFile();
        // Neither workingDir nor the out folder exists beforehand, so the two assertions below
        // prove that the failing call left nothing it had created.
        File output = dir.resolve("out/result.dcm").toFile();

        assertThrows(Exception.class, () -> Anonymizer.anonymize(workingDir, "TOSYMA", notDicom, output));
        assertFalse(output.exists());
        assertFalse(workingDir.exists());
    }

    private static File writeMammogram(File file, String uidRoot) throws Exception {
        // Every identifying attribute planted here is one that a later assertion expects to be
        // emptied, removed or kept.
        Attributes attrs = new Attributes();
        attrs.setString(Tag.SpecificCharacterSet, VR.CS, "ISO_IR 100");
        attrs.setString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.1.2");
        // Study, series and instance UIDs share one root and differ only in their last component
        // (.1, .2, .3).
        attrs.setString(Tag.SOPInstanceUID, VR.UI, uidRoot + ".3");
        attrs.setString(Tag.StudyDate, VR.DA, "20240102");
        attrs.setString(Tag.StudyTime, VR.TM, "093000");
        attrs.setString(Tag.AcquisitionDate, VR.DA, "20240102");
        attrs.setString(Tag.AcquisitionTime, VR.TM, "093100");
        attrs.setString(Tag.Modality, VR.CS, "MG");
        attrs.setString(Tag.InstitutionName, VR.LO, "Brustzentrum Süd");
        attrs.setString(Tag.OperatorsName, VR.PN, "Müller^Anna");
        attrs.setString(Tag.PatientName, VR.PN, "Mustermann^Erika");
        attrs.setString(Tag.PatientID, VR.LO, "AB12C3D00000012345");
        attrs.setString(Tag.PatientBirthDate, VR.DA, "19650314");
        attrs.setString(PATIENT_SEX, VR.CS, "F");
        attrs.setString(OTHER_PATIENT_IDS, VR.LO, "4711");
        attrs.setString(Tag.DeviceSerialNumber, VR.LO, "SN-4711");
        attrs.setString(Tag.StudyInstanceUID, VR.UI, uidRoot + ".1");
        attrs.setString(Tag.SeriesInstanceUID, VR.UI, uidRoot + ".2");
        attrs.setString(Tag.InstanceNumber, VR.IS, "1");
        // Private creator element that reserves block 0x10 of group 0009 for the private element
        // written next.
        attrs.setString(0x00090010, VR.LO, "VENDOR");
        attrs.setString(0x00091001, VR.LO, "Mustermann");
        attrs.setInt(Tag.SamplesPerPixel, VR.US, 1);
        attrs.setString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
        // Rows, columns and BitsAllocated must agree with the 8 bytes in PIXELS: 2 x 2 x 16 bits.
        attrs.setInt(Tag.Rows, VR.US, 2);
        attrs.setInt(Tag.Columns, VR.US, 2);
        attrs.setInt(Tag.BitsAllocated, VR.US, 16);
        attrs.setInt(Tag.BitsStored, VR.US, 12);
        attrs.setInt(Tag.HighBit, VR.US, 11);
        attrs.setInt(Tag.PixelRepresentation, VR.US, 0);
        attrs.setBytes(Tag.PixelData, VR.OW, PIXELS);
        try (DicomOutputStream dos = new DicomOutputStream(file)) {
            // File meta information with Explicit VR Little Endian is written ahead of the
            // dataset; the output is later checked for the same syntax.
            dos.writeDataset(attrs.createFileMetaInformation(UID.ExplicitVRLittleEndian), attrs);
        }
        return file;
    }
}
