package de.norraren.ikr.xpipe.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norraren.ikr.base.net.CertificateStore;
import de.norraren.ikr.xpipe.entities.Notification;
import de.norraren.ikr.xpipe.entities.Study;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.dcm4che3.data.Attributes;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import standin.ctp.CtpImportServer;

/**
 * The job of the Start button: find, change and send, with each destination type of the shipped
 * preferences.xml.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class DicomFindProcessSendWorkflowTest {

    /**
     * The expected messages are built from this bundle, so the asserts follow its texts rather
     * than fixed wording.
     */
    private static final ResourceBundle TL = ResourceBundle.getBundle("translations/xpipeclient-lib");

    @TempDir
    File tmp;

    @BeforeAll
    static void setUp() {
        TestData.startFxHeadless();
        // as the client does at start: the stand-in's certificate is pinned for localhost
        CertificateStore.getInstance().addCertificates("localhost",
                XPipeClient.class.getResourceAsStream("/certificate/localhost.crt"));
    }

    /**
     * Writes one image per patient id as IMG0001, IMG0002 and so on, with instance UIDs ending in
     * .1, .2 and so on. The failed-files test relies on those UIDs. Names keep four digits only up
     * to nine ids; a tenth would be IMG00010.
     */
    private File source(String... patientIds) throws Exception {
        File dir = new File(tmp, "source");
        dir.mkdirs();
        for (int i = 0; i < patientIds.length; i++) {
            TestData.write(new File(dir, "IMG000" + (i + 1)),
                    TestData.image(TestData.MG_FOR_PRESENTATION, "1.2.826.0.1.3680043.10.999.1.1." + (i + 1), patientIds[i]));
        }
        return dir;
    }

    /**
     * Creates a named subfolder of the temp dir; the result of mkdirs is ignored, so a folder that
     * already exists is simply reused.
     */
    private File dir(String name) {
        File dir = new File(tmp, name);
        dir.mkdirs();
        return dir;
    }

    /**
     * Runs the job as the Start button does, with unit U01 and the shipped patient-id list.
     */
    private String run(File source, PreferencesMap prefs, File failed, int retries, File tagExtract,
            String senderName, String senderEmail) throws Exception {
        // The workflow posts its progress texts to this queue, and drain joins them into one
        // string for the asserts.
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        DicomFindProcessSendWorkflow workflow = new DicomFindProcessSendWorkflow(source, dir("temp"), failed,
                retries, tagExtract, prefs, TestData.csv("/config/patientids.csv"), "U01", "Radiologie Nord",
                senderName, senderEmail, new HashSet<>(Arrays.asList("radiologie@example.org")), "Bitte befunden",
                "Musterhersteller", queue);
        // run is called directly on the test thread, so the job has finished before get and the
        // queue is drained.
        workflow.run();
        workflow.get();
        return TestData.drain(queue);
    }

    @Test
    void dicomDestinationSendsChangedAttributesOfTheFilesInTheDicomdir() throws Exception {
        // Skipped rather than failed when the dcmtk tools are not on the PATH.
        Assumptions.assumeTrue(TestData.onPath("storescp") && TestData.onPath("dcmmkdir"), "dcmtk missing");
        File source = source("PAT001", "PAT002");
        // dcmmkdir writes a DICOMDIR listing only IMG0001 and IMG0002. A nonzero exit fails the
        // test with the tool's output as the message.
        Process mkdir = new ProcessBuilder("dcmmkdir", "--invent", "IMG0001", "IMG0002")
                .directory(source).redirectErrorStream(true).start();
        assertEquals(0, mkdir.waitFor(), new String(mkdir.getInputStream().readAllBytes()));
        // a file that only the DICOMDIR leaves out, so a directory scan would send three
        TestData.write(new File(source, "EXTRA"), TestData.image(TestData.MG_FOR_PRESENTATION, "1.2.826.0.1.3680043.10.999.1.1.9", "PAT003"));

        File received = dir("received");
        // storescp listens on a free port and writes each object it receives into "received". Its
        // output goes to a log file, so an unread pipe cannot block it.
        int port = TestData.freePort();
        Process storescp = new ProcessBuilder("storescp", "--aetitle", "STORESCP", "-od", received.getPath(), String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(new File(tmp, "storescp.log")).start();
        try {
            // Waits until storescp accepts connections; otherwise the workflow's first association
            // could be refused.
            TestData.awaitPort(port);
            PreferencesMap prefs = TestData.preferences("PACS (DICOM)", "Pseudonymisieren");
            // Overrides the preset's port with the one storescp listens on.
            prefs.put("port", String.valueOf(port));

            String messages = run(source, prefs, null, 0, null, "", "");

            // Two files found and two of two sent show that EXTRA was not picked up, because only
            // the DICOMDIR entries count.
            assertTrue(messages.contains("2 " + TL.getString("foundFiles")), messages);
            assertTrue(messages.contains(TL.getString("sendFiles") + ": 2/2"), messages);
        } finally {
            // storescp is stopped, with up to five seconds to exit, before its files are read
            // below.
            storescp.destroy();
            storescp.waitFor(5, TimeUnit.SECONDS);
        }
        Set<String> patientIds = Arrays.stream(received.listFiles())
                .map(f -> {
                    try {
                        return TestData.read(f).getString(0x00100020);
                    } catch (Exception ex) {
                        throw new IllegalStateException(ex);
                    }
                }).collect(Collectors.toSet());
        // Both received files carry pseudonyms from the list, so the attributes were changed
        // before sending.
        assertEquals(Set.of("PSEUDO-0001", "PSEUDO-0002"), patientIds);
    }

    @Test
    void ctpDestinationUploadsTheChangedFilesThenTheNotification() throws Exception {
        File source = source("PAT001", "PAT002");
        File tagExtract = new File(tmp, "tagextract.csv");
        // Port 0 lets the server pick a free port, which is read back with getPort. Another test
        // changes only the password to make uploads fail.
        CtpImportServer server = new CtpImportServer(0, "xpipe", "geheim", dir("ctp"));
        server.start();
        try {
            PreferencesMap prefs = TestData.preferences("Teleradiologie (CTP HTTP)", "Pseudonymisieren");
            prefs.put("url", "https://localhost:" + server.getPort() + "/import");

            String messages = run(source, prefs, null, 0, tagExtract, "Dr. Muster", "muster@example.org");

            assertTrue(messages.contains(TL.getString("sendFiles") + ": 2/2"), messages);
            // A sender name and address are given here, so the notification is sent after the
            // uploads and its success is reported.
            assertTrue(messages.contains(TL.getString("sendingEmail") + " " + TL.getString("success")), messages);
            List<Object> notifications = server.getNotifications();
            assertEquals(1, notifications.size());
            Notification notification = (Notification) notifications.get(0);
            assertEquals("muster@example.org", notification.getSenderEmail());
            assertEquals(Set.of("radiologie@example.org"), notification.getReceiverEmailSet());
            assertEquals(Set.of("PSEUDO-0001", "PSEUDO-0002"),
                    notification.getStudySet().stream().map(Study::getPatientID).collect(Collectors.toSet()));
        } finally {
            server.stop();
        }
        // Only the .dcm files in the server's folder are counted. Each must be pseudonymised and
        // carry the institution name passed to the job.
        File[] stored = new File(tmp, "ctp").listFiles((d, name) -> name.endsWith(".dcm"));
        assertEquals(2, stored.length);
        for (File file : stored) {
            Attributes attrs = TestData.read(file);
            assertTrue(attrs.getString(0x00100020).startsWith("PSEUDO-"), file.getName());
            assertEquals("Radiologie Nord", attrs.getString(0x00080080));
        }
        // The tag extract holds one line per sent file, and the first line contains a quoted
        // pseudonym.
        List<String> lines = Files.readAllLines(tagExtract.toPath(), StandardCharsets.UTF_8);
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).contains("\"PSEUDO-000"), lines.get(0));
    }

    @Test
    void filesThatStillFailAfterTheRetriesAreCopiedUnderTheirInstanceUid() throws Exception {
        File source = source("PAT001", "PAT002");
        File failed = dir("failed");
        // Same user but password "anderes", so every upload is refused.
        CtpImportServer server = new CtpImportServer(0, "xpipe", "anderes", dir("ctp"));
        server.start();
        try {
            PreferencesMap prefs = TestData.preferences("Teleradiologie (CTP HTTP)", "Original");
            prefs.put("url", "https://localhost:" + server.getPort() + "/import");

            // One retry is allowed: the failing pass is followed by a single automatic retry
            // before the job gives up at 0/2.
            String messages = run(source, prefs, failed, 1, null, "", "");

            assertTrue(messages.contains(String.format(TL.getString("autoRetry"), 1)), messages);
            assertTrue(messages.contains(TL.getString("sendFiles") + ": 0/2"), messages);
        } finally {
            server.stop();
        }
        // Files that still fail are copied into "failed" under their instance UID plus .dcm, not
        // under their source names IMG0001 and IMG0002.
        Set<String> names = Set.of(failed.list());
        assertEquals(Set.of("1.2.826.0.1.3680043.10.999.1.1.1.dcm", "1.2.826.0.1.3680043.10.999.1.1.2.dcm"), names);
    }

    @Test
    void nullDestinationSendsNothingAndCountsEveryFileAsSent() throws Exception {
        File source = source("PAT001", "PAT002");
        PreferencesMap prefs = TestData.preferences("Kein Versand (NULL)", "Original");

        String messages = run(source, prefs, null, 0, null, "", "");

        // Both files count as sent even though nothing received them, and the job still ends with
        // the completed message.
        assertTrue(messages.contains(TL.getString("sendFiles") + ": 2/2"), messages);
        assertTrue(messages.contains(TL.getString("transferCompleted")), messages);
    }
}
