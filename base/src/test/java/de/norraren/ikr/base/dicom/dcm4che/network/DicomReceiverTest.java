/*
 * Runs a DicomReceiver set up like the receiver mode and feeds it with dcmtk's echoscu and
 * storescu. It accepts Verification and MG for presentation in two little-endian syntaxes, stores
 * by a path pattern and discards repeats. The inputs are three distinct images, a second encoding
 * of the first, an image whose SOP Instance UID is not usable as a file name, and one relabelled
 * with a CT SOP class. Afterwards the date folder must hold exactly the three distinct images,
 * with the first copy of the repeat kept, and the temporary folder must be empty.
 */
package de.norraren.ikr.base.dicom.dcm4che.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import de.norraren.ikr.base.dicom.dcm4che.DcmtkFiles;
import de.norraren.ikr.base.dicom.dcm4che.attributes.AttrsUtils;
import de.norraren.ikr.base.dicom.dcm4che.util.DicomFilePathPattern;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.net.TransferCapability;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** DicomReceiver as DIANA's receiver mode (StartDicomReceiver) builds it, fed by dcmtk's SCUs. */
class DicomReceiverTest {

    private static final String CT_IMAGE = "1.2.840.10008.5.1.4.1.1.2";

    @Test
    @Timeout(120)
    void answersEchoStoresByPatternDiscardsRepeatAndRefusesOtherSopClass(@TempDir File dir) throws Exception {
        DcmtkFiles.assumeDcmtk();
        DicomPeers.assumePrograms("echoscu", "storescu");
        File a = DcmtkFiles.image(dir, "a.dcm", "1.2.3.1", 1, "MONOCHROME2");
        File b = DcmtkFiles.image(dir, "b.dcm", "1.2.3.2", 1, "MONOCHROME2");
        File c = DcmtkFiles.image(dir, "c.dcm", "1.2.3.3", 1, "MONOCHROME2");
        // the repeat: the same object in another encoding
        File aAgain = new File(dir, "a-ivr.dcm");
        // dcmconv +ti re-encodes the file as implicit VR little endian with the same SOP Instance
        // UID, so the receiver sees a duplicate.
        DcmtkFiles.run(dir, "dcmconv", "+ti", a.getPath(), aAgain.getPath());
        // a SOP Instance UID that is no file name: refused with a failure status
        File bad = DcmtkFiles.image(dir, "bad.dcm", "1.2.3.4", 1, "MONOCHROME2");
        DcmtkFiles.run(dir, "dcmodify", "-nb", "-m", "(0008,0018)=1.2.3.x", bad.getPath());
        File ct = DcmtkFiles.image(dir, "ct.dcm", "1.2.3.5", 1, "MONOCHROME2");
        // Sets the SOP Class UID to CT Image Storage, for which the receiver offers no capability.
        DcmtkFiles.run(dir, "dcmodify", "-nb", "-m", "(0008,0016)=" + CT_IMAGE,
                ct.getPath());

        File imageDir = new File(dir, "images");
        File tempDir = new File(dir, "temp");
        // as StartDicomReceiver: one SCP capability per supported SOP class with all supported
        // transfer syntaxes, the DicomFilePathPattern of the image directory, DISCARD
        List<TransferCapability> tcs = new ArrayList<>();
        // One SCP capability per SOP class, each with both uncompressed little-endian syntaxes, so
        // the implicit VR repeat is accepted at association level.
        for (String sopclass : new String[]{UID.Verification, DcmtkFiles.MG_FOR_PRESENTATION}) {
            tcs.add(new TransferCapability(null, sopclass, TransferCapability.Role.SCP,
                    new String[]{UID.ExplicitVRLittleEndian, UID.ImplicitVRLittleEndian}));
        }
        DicomFilePathPattern dfpp = DicomFilePathPattern.of(imageDir).add(Tag.StudyDate).add(File.separator)
                .add(Tag.SOPInstanceUID).add("-orig.dcm");
        int port = DicomPeers.freePort();
        DicomReceiver receiver = new DicomReceiver("DIANA", "127.0.0.1", port, dfpp,
                DicomReceiver.DuplicateHandling.DISCARD, tempDir, tcs);
        receiver.listen();
        File log = new File(dir, "scu.log");
        String p = Integer.toString(port);
        try {
            // The echo must succeed through the Verification capability.
            assertEquals(0, DicomPeers.run(log, "echoscu", "-aet", "TESTSCU", "-aec", "DIANA", "127.0.0.1", p));
            // The exit code is not checked, because the object with the unusable UID is meant to
            // get a failure status.
            DicomPeers.run(log, "storescu", "-aet", "TESTSCU", "-aec", "DIANA", "127.0.0.1", p,
                    a.getPath(), b.getPath(), c.getPath(), aAgain.getPath(), bad.getPath());
            // No presentation context matches the CT SOP class, so this storescu run must end with
            // a non-zero code.
            assertNotEquals(0, DicomPeers.run(log, "storescu", "-aet", "TESTSCU", "-aec", "DIANA", "127.0.0.1", p,
                    ct.getPath()));
        } finally {
            receiver.shutdown();
        }

        File day = new File(imageDir, "20240131");
        // Neither the repeat, the refused object nor the CT image adds a name.
        assertEquals(Set.of("1.2.3.1-orig.dcm", "1.2.3.2-orig.dcm", "1.2.3.3-orig.dcm"),
                new TreeSet<>(Arrays.asList(day.list())));
        // DISCARD keeps the first copy (explicit VR) of the repeated object
        assertEquals(UID.ExplicitVRLittleEndian, AttrsUtils.loadFileMetaInformation(new File(day, "1.2.3.1-orig.dcm"))
                .getString(Tag.TransferSyntaxUID));
        // tempDir must exist and be empty after shutdown: no temporary file may be left behind by
        // stored, discarded or refused objects.
        assertArrayEquals(new String[0], tempDir.list());
    }
}
