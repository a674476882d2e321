/*
 * Sends DICOM files to dcmtk's storescp, started on a free local port with AE title RECV, and
 * checks both what arrives and what the senders report. DicomFileSender.send returns the objects
 * that the peer did not accept. With its decompress flag off, the JPEG Lossless object comes back
 * because storescp accepts uncompressed syntaxes only; with the flag on, nothing comes back.
 * DicomSender, used as scan then send, decompresses without being asked. Further tests cover a
 * peer that aborts mid-association and a peer that accepts only the other little-endian syntax.
 * Every test stops its storescp in a finally block, so a failed assertion does not leave the
 * process running.
 */
package de.norraren.ikr.base.dicom.dcm4che.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.norraren.ikr.base.dicom.dcm4che.DcmtkFiles;
import de.norraren.ikr.base.dicom.dcm4che.attributes.AttrsUtils;
import de.norraren.ikr.base.dicom.dcm4che.util.DicomFileSeeker;
import de.norraren.ikr.base.dicom.dcm4che.util.SimpleDicomObject;

import java.io.File;
import java.util.List;

import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * DicomFileSender and DicomSender against dcmtk's storescp, which accepts uncompressed transfer
 * syntaxes only: a JPEG Lossless object is refused unless it is decompressed.
 */
class DicomFileSenderTest {

    @Test
    @Timeout(120)
    void sendsFilesReturnsRefusedOnesAndDecompressesOnRequest(@TempDir File dir) throws Exception {
        // Skips the test unless both dcmtk and storescp are present.
        DcmtkFiles.assumeDcmtk();
        DicomPeers.assumePrograms("storescp");
        File plain = DcmtkFiles.image(dir, "plain.dcm", "1.2.3.1", 1, "MONOCHROME2");
        File source = DcmtkFiles.image(dir, "source.dcm", "1.2.3.2", 1, "MONOCHROME2");
        File jpeg = new File(dir, "jpeg.dcm");
        DcmtkFiles.run(dir, "dcmcjpeg", "+e1", source.getPath(), jpeg.getPath());
        List<SimpleDicomObject> objects = DicomFileSeeker.searchDicom(List.of(plain, jpeg), true, false);
        // The refused object is picked out by its file, so the comparison with send's result does
        // not rely on search order.
        SimpleDicomObject jpegObject = objects.stream()
                .filter(o -> o.getDicomFile().equals(jpeg)).findFirst().orElseThrow();

        File received = new File(dir, "received");
        received.mkdirs();
        int port = DicomPeers.freePort();
        // start returns only once the port accepts connections; otherwise it stops the process and
        // throws.
        Process storescp = DicomPeers.start(new File(dir, "storescp.log"), port,
                "storescp", "-aet", "RECV", "-od", received.getPath(), Integer.toString(port));
        try {
            // Decompress off: only the JPEG object is returned, and only the plain one arrives,
            // hence exactly one received file.
            assertEquals(List.of(jpegObject), new DicomFileSender(objects, "127.0.0.1", port, "RECV", "DIANA", false, null)
                    .send(null, null));
            assertEquals(1, received.list().length);

            // Decompress on: nothing is refused; the JPEG object arrives re-encoded as explicit VR
            // little endian.
            assertEquals(List.of(), new DicomFileSender(objects, "127.0.0.1", port, "RECV", "DIANA", true, null)
                    .send(null, null));
            assertDecompressed(received, "1.2.3.2");

            // DicomSender decompresses whenever the peer does not take the file's own syntax
            for (File f : received.listFiles()) {
                // Empties the folder so the next assertion sees only what DicomSender delivers.
                f.delete();
            }
            DicomSender sender = new DicomSender();
            // scan must come before send; it collects the objects that send transmits.
            sender.scan(List.of(jpeg));
            sender.send("DIANA", "RECV", "127.0.0.1", port, null);
            assertDecompressed(received, "1.2.3.2");
        } finally {
            DicomPeers.stop(storescp);
        }
    }

    @Test
    @Timeout(60)
    void peerAbortingFailsTheObjectAndStopsWithoutHanging(@TempDir File dir) throws Exception {
        DcmtkFiles.assumeDcmtk();
        DicomPeers.assumePrograms("storescp");
        List<SimpleDicomObject> objects = DicomFileSeeker.searchDicom(List.of(
                DcmtkFiles.image(dir, "a.dcm", "1.2.3.1", 1, "MONOCHROME2"),
                DcmtkFiles.image(dir, "b.dcm", "1.2.3.2", 1, "MONOCHROME2")), true, false);
        int port = DicomPeers.freePort();
        // --abort-during makes storescp abort the association while an object is being stored.
        Process storescp = DicomPeers.start(new File(dir, "storescp.log"), port,
                "storescp", "--abort-during", "-aet", "RECV", "-od", dir.getPath(), Integer.toString(port));
        try {
            // the first object fails; the rest is not tried once the association is gone, and fails too
            assertEquals(objects, new DicomFileSender(objects, "127.0.0.1", port, "RECV", "DIANA",
                    false, null).send(null, null));
        } finally {
            DicomPeers.stop(storescp);
        }
    }

    @Test
    @Timeout(60)
    void uncompressedFileIsSentInTheOtherLittleEndianSyntax(@TempDir File dir) throws Exception {
        DcmtkFiles.assumeDcmtk();
        DicomPeers.assumePrograms("storescp");
        File plain = DcmtkFiles.image(dir, "plain.dcm", "1.2.3.1", 1, "MONOCHROME2");
        File received = new File(dir, "received");
        received.mkdirs();
        int port = DicomPeers.freePort();
        // the file is explicit VR little endian, the peer takes implicit VR little endian only
        Process storescp = DicomPeers.start(new File(dir, "storescp.log"), port,
                "storescp", "+xi", "-aet", "RECV", "-od", received.getPath(), Integer.toString(port));
        try {
            DicomSender sender = new DicomSender();
            sender.scan(List.of(plain));
            sender.send("DIANA", "RECV", "127.0.0.1", port, null);
            // One file arrives, so DicomSender converted between the two little-endian syntaxes
            // rather than refusing the object.
            assertEquals(1, received.list().length);

            // DicomFileSender without decompression must also get the explicit VR file accepted by
            // this peer.
            assertEquals(List.of(), new DicomFileSender(DicomFileSeeker.searchDicom(List.of(plain), true, false),
                    "127.0.0.1", port, "RECV", "DIANA", false, null).send(null, null));
        } finally {
            DicomPeers.stop(storescp);
        }
    }

    private static void assertDecompressed(File received, String iuid) throws Exception {
        // storescp file names end in "." plus the SOP Instance UID; exactly one must match, and
        // its meta header must name explicit VR little endian.
        File[] files = received.listFiles((d, name) -> name.endsWith("." + iuid));
        assertEquals(1, files.length);
        assertEquals(UID.ExplicitVRLittleEndian,
                AttrsUtils.loadFileMetaInformation(files[0]).getString(Tag.TransferSyntaxUID));
    }
}
