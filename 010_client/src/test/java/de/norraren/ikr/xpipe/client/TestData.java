/*
 * Test helpers that build a small DICOM image in memory, write it to a file with file meta
 * information and read it back, and load preferences and CSV maps from classpath resources. They
 * also start the JavaFX toolkit without a display. startFxHeadless has to run before anything that
 * needs the toolkit, because its Monocle properties only count when Platform.startup runs. Other
 * helpers pick a free local port, poll until something accepts connections on it, join the text
 * queued by a run, and look up programs on PATH.
 */
package de.norraren.ikr.xpipe.client;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import javafx.application.Platform;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;

/**
 * DICOM files, preferences and the headless JavaFX toolkit for the tests of the client.
 */
final class TestData {

    static final String MG_FOR_PRESENTATION = "1.2.840.10008.5.1.4.1.1.1.2";
    static final String SECONDARY_CAPTURE = "1.2.840.10008.5.1.4.1.1.7";
    /**
     * Transfer syntax UID passed to createFileMetaInformation in write, so every file written here
     * declares the same encoding.
     */
    static final String EXPLICIT_VR_LE = "1.2.840.10008.1.2.1";

    private TestData() {
    }

    /**
     * The workflow is a javafx Task, whose progress updates need a running toolkit.
     */
    static void startFxHeadless() {
        // The toolkit reads these properties when it starts, so they must be set before
        // Platform.startup is called.
        System.setProperty("glass.platform", "Monocle");
        System.setProperty("monocle.platform", "Headless");
        System.setProperty("prism.order", "sw");
        try {
            // The startup runnable is empty because only a running toolkit is needed. A second
            // startup throws IllegalStateException, which is caught so every test class can call
            // this.
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyRunning) {
            // started by another test class
        }
    }

    static PreferencesMap preferences(String destination, String convertoption) throws Exception {
        PreferencesMap map = new PreferencesMap(TestData.class.getResourceAsStream("/config/preferences.xml"));
        // The destination and convert option go to loadConfig under these two keys after the
        // classpath preferences are read.
        map.loadConfig("destination", destination);
        map.loadConfig("convertoption", convertoption);
        return map;
    }

    static CsvMap csv(String resource) throws IOException {
        // The resource is split on semicolons, and loadHashMap runs before the map is handed out.
        CsvMap map = new CsvMap(TestData.class.getResourceAsStream(resource), ";");
        map.loadHashMap();
        return map;
    }

    /**
     * A small mammography-like image (4x4, 16 bit) with a private tag, in Explicit VR Little Endian.
     */
    static Attributes image(String sopClassUid, String sopInstanceUid, String patientId) {
        Attributes a = new Attributes();
        a.setString(0x00080016, VR.UI, sopClassUid);
        a.setString(0x00080018, VR.UI, sopInstanceUid);
        a.setString(0x00080020, VR.DA, "20240102");
        a.setString(0x00080030, VR.TM, "101500");
        a.setString(0x00080050, VR.SH, "ACC1");
        a.setString(0x00080060, VR.CS, "MG");
        a.setString(0x00080080, VR.LO, "Klinik");
        a.setString(0x00081010, VR.SH, "STATION1");
        a.setString(0x00090010, VR.LO, "TEST CREATOR");
        a.setString(0x00091010, VR.LO, "private value");
        a.setString(0x00100010, VR.PN, "Muster^Erika");
        a.setString(0x00100020, VR.LO, patientId);
        a.setString(0x00100030, VR.DA, "19600101");
        a.setString(0x0020000D, VR.UI, "1.2.826.0.1.3680043.10.999.1");
        a.setString(0x0020000E, VR.UI, "1.2.826.0.1.3680043.10.999.1.1");
        a.setString(0x00200010, VR.SH, "1");
        a.setString(0x00200011, VR.IS, "1");
        a.setString(0x00200013, VR.IS, sopInstanceUid.substring(sopInstanceUid.lastIndexOf('.') + 1));
        a.setInt(0x00280002, VR.US, 1);
        a.setString(0x00280004, VR.CS, "MONOCHROME2");
        a.setInt(0x00280010, VR.US, 4);
        a.setInt(0x00280011, VR.US, 4);
        a.setInt(0x00280100, VR.US, 16);
        a.setInt(0x00280101, VR.US, 12);
        a.setInt(0x00280102, VR.US, 11);
        a.setInt(0x00280103, VR.US, 0);
        // There are 16 pixels of 2 bytes each, 32 in total. Only the low byte of each
        // little-endian pair is set, so pixel k gets k*16: 0, 16, …, 240, which is well inside 12
        // stored bits.
        byte[] pixels = new byte[32];
        for (int i = 0; i < pixels.length; i += 2) {
            pixels[i] = (byte) (i * 8);
        }
        a.setBytes(0x7FE00010, VR.OW, pixels);
        return a;
    }

    static File write(File file, Attributes attrs) throws IOException {
        try (DicomOutputStream dos = new DicomOutputStream(file)) {
            // The file meta information is built from the dataset with the fixed transfer syntax,
            // and closing the stream finishes the file.
            dos.writeDataset(attrs.createFileMetaInformation(EXPLICIT_VR_LE), attrs);
        }
        return file;
    }

    static Attributes read(File file) throws IOException {
        try (DicomInputStream dis = new DicomInputStream(file)) {
            return dis.readDataset();
        }
    }

    static String drain(BlockingQueue<String> queue) {
        List<String> list = new ArrayList<>();
        // drainTo takes only what is queued now and does not wait, so an empty queue gives "".
        queue.drainTo(list);
        return String.join("", list);
    }

    static int freePort() throws IOException {
        // Port 0 lets the system choose a free port, which is read and then released when the
        // socket closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void awaitPort(int port) throws InterruptedException {
        // Up to 100 attempts are made, each with a 200 ms connect timeout and a 100 ms pause after
        // a failure. Refused connections fail fast, so that takes about 10 s, or up to 30 s if
        // every connect times out.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("localhost", port), 200);
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("nothing listens on port " + port);
    }

    static boolean onPath(String program) {
        // The program counts as found in the first PATH directory where a file of that name can be
        // executed.
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            if (new File(dir, program).canExecute()) {
                return true;
            }
        }
        return false;
    }
}
