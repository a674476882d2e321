/*
 * Tests C-FIND through DicomFinder and C-MOVE through DicomMover against one Orthanc server that
 * is shared by the whole class. The setup builds two single-image studies with their own study and
 * series UIDs and their own accession numbers. It writes an Orthanc configuration whose modality
 * entry points AE DIANA at the receiver port, starts Orthanc and pushes both files with storescu.
 * The find test expects one "accession;study UID" line for each matching accession number. The
 * move test runs a DicomReceiver on the receiver port as the C-MOVE destination.
 */
package de.norraren.ikr.base.dicom.dcm4che.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norraren.ikr.base.dicom.dcm4che.DcmtkFiles;
import de.norraren.ikr.base.dicom.dcm4che.util.DicomFilePathPattern;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.dcm4che3.data.Tag;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * DicomFinder (C-FIND) and DicomMover (C-MOVE) against Orthanc holding two studies; the C-MOVE
 * destination is a running DicomReceiver.
 */
@Timeout(120)
class DicomQueryRetrieveTest {

    private static final String STUDY1 = "1.2.826.0.1.3680043.9.9999.1";
    private static final String STUDY2 = "1.2.826.0.1.3680043.9.9999.2";

    /**
     * Static, so the folder exists for the BeforeAll method and stays shared by all tests until
     * AfterAll.
     */
    @TempDir
    static File dir;
    private static Process orthanc;
    private static int orthancPort;
    /**
     * Chosen before the configuration is written: Orthanc sends C-MOVE results to the address that
     * its modality entry lists for DIANA.
     */
    private static int receiverPort;

    @BeforeAll
    static void startOrthancWithTwoStudies() throws Exception {
        DcmtkFiles.assumeDcmtk();
        DicomPeers.assumePrograms("Orthanc", "storescu");
        File first = DcmtkFiles.image(dir, "first.dcm", STUDY1 + ".1.1", 1, "MONOCHROME2");
        // Writes accession number ACC001 into the file in place; -nb leaves no backup file beside
        // it.
        DcmtkFiles.run(dir, "dcmodify", "-nb", "-i", "(0008,0050)=ACC001", first.getPath());
        File second = DcmtkFiles.image(dir, "second.dcm", STUDY2 + ".1.1", 1, "MONOCHROME2");
        // The second image gets study UID STUDY2 and series STUDY2.1, so Orthanc holds it as a
        // separate study; its SOP Instance UID STUDY2.1.1 becomes the file name checked after the
        // move.
        DcmtkFiles.run(dir, "dcmodify", "-nb", "-i", "(0008,0050)=ACC002", "-m", "(0020,000d)=" + STUDY2,
                "-m", "(0020,000e)=" + STUDY2 + ".1", second.getPath());

        orthancPort = DicomPeers.freePort();
        receiverPort = DicomPeers.freePort();
        File storage = new File(dir, "orthanc");
        File config = new File(dir, "orthanc.json");
        // DicomCheckCalledAet false lets Orthanc accept associations whatever called AE title is
        // used, and the HTTP port is a further free port that the tests never use.
        Files.writeString(config.toPath(), "{ \"Name\": \"TEST\", \"StorageDirectory\": \"" + storage + "\","
                + " \"IndexDirectory\": \"" + storage + "\", \"Plugins\": [],"
                + " \"HttpPort\": " + DicomPeers.freePort() + ", \"RemoteAccessAllowed\": false,"
                + " \"DicomAet\": \"ORTHANC\", \"DicomPort\": " + orthancPort + ", \"DicomCheckCalledAet\": false,"
                + " \"DicomModalities\": { \"diana\": [ \"DIANA\", \"127.0.0.1\", " + receiverPort + " ] } }",
                StandardCharsets.UTF_8);
        orthanc = DicomPeers.start(new File(dir, "orthanc.log"), orthancPort, "Orthanc", config.getPath());
        // Both studies must be stored before any test runs; a non-zero storescu exit fails the
        // setup.
        assertEquals(0, DicomPeers.run(new File(dir, "storescu.log"), "storescu", "-aet", "DIANA", "-aec", "ORTHANC",
                "127.0.0.1", Integer.toString(orthancPort), first.getPath(), second.getPath()));
    }

    @AfterAll
    static void stopOrthanc() throws Exception {
        DicomPeers.stop(orthanc);
    }

    @Test
    void findWritesStudyInstanceUidsOfMatchingAccessionNumbers() throws Exception {
        File csv = new File(dir, "studies.csv");
        // NOMATCH matches no study and must produce no line.
        new DicomFinder().find("DIANA", "ORTHANC", "127.0.0.1", orthancPort,
                new ArrayList<>(List.of("ACC001", "ACC002", "NOMATCH")), csv, null);
        // Compared as a set, so the order of lines in the CSV does not matter.
        assertEquals(Set.of("ACC001;" + STUDY1, "ACC002;" + STUDY2),
                new TreeSet<>(Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8)));
    }

    @Test
    void moveSendsStudyToRunningReceiver() throws Exception {
        File imageDir = new File(dir, "images");
        // Files go to imageDir/<StudyDate>/<SOP Instance UID>-orig.dcm; acceptAll takes any SOP
        // class and syntax Orthanc offers.
        DicomReceiver receiver = new DicomReceiver("DIANA", "127.0.0.1", receiverPort,
                DicomFilePathPattern.of(imageDir).add(Tag.StudyDate).add(File.separator).add(Tag.SOPInstanceUID)
                        .add("-orig.dcm"),
                DicomReceiver.DuplicateHandling.DISCARD, new File(dir, "temp"), TransferCapabilities.acceptAll());
        receiver.listen();
        try {
            // The destination AE DIANA must equal the AE in Orthanc's modality entry, or Orthanc
            // cannot resolve where to send.
            new DicomMover().move("DIANA", "ORTHANC", "127.0.0.1", orthancPort, "DIANA",
                    new ArrayList<>(List.of(STUDY2)), null);
        } finally {
            // Stopped in finally so the receiver's port and threads are released even when the
            // move throws.
            receiver.shutdown();
        }
        assertTrue(new File(imageDir, "20240131/" + STUDY2 + ".1.1-orig.dcm").isFile());
        // Only the requested study arrives: the date folder holds exactly one file.
        assertEquals(1, new File(imageDir, "20240131").list().length);
    }
}
