/*
 * Checks header loading, the XML round trip and frame splitting on one three-frame object, which
 * createMultiframe writes into a per-test temp dir before each test. Expected values come from
 * what DcmtkFiles put into the object: the patient name, NumberOfFrames 3, the UID passed in, the
 * per-frame windows and storedValue for each pixel. Without dcmtk, every test is skipped in the
 * setup.
 */
package de.norraren.ikr.base.dicom.dcm4che.attributes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.norraren.ikr.base.dicom.dcm4che.DcmtkFiles;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImage;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImagePixels;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * DICOM headers as DIANA keeps them: loading attributes and file meta information, the XML copy of a
 * header stored with analysis results, and splitting a multi-frame object into one file per frame.
 */
@Timeout(120)
class DicomAttributesTest {

    /**
     * Instance UID of the test object; the file meta information must carry it as
     * MediaStorageSOPInstanceUID.
     */
    private static final String UID_MF = "1.2.826.0.1.3680043.9.9999.1.1.3";

    /**
     * Not static, so each test gets a fresh directory and its own copy of the object.
     */
    @TempDir
    File dir;

    private File multiframe;

    @BeforeEach
    void createMultiframe() throws IOException {
        DcmtkFiles.assumeDcmtk();
        // Three frames make DcmtkFiles add NumberOfFrames, the functional groups and the per-frame
        // windows.
        multiframe = DcmtkFiles.image(dir, "bto.dcm", UID_MF, 3, "MONOCHROME2");
    }

    @Test
    void loadsHeaderWithoutPixelDataAndFileMetaInformation() throws IOException {
        Attributes attrs = AttrsUtils.loadAttributes(multiframe);
        // The name contains a non-ASCII letter, so this also checks that the header's Latin-1
        // character set is decoded.
        assertEquals("M\u00fcller^Jane", attrs.getString(Tag.PatientName));
        assertEquals(3, attrs.getInt(Tag.NumberOfFrames, 0));
        assertFalse(attrs.contains(Tag.PixelData));

        Attributes fmi = AttrsUtils.loadFileMetaInformation(multiframe);
        // The transfer syntax is read from the file meta information, not from the dataset above.
        assertEquals(UID.ExplicitVRLittleEndian, fmi.getString(Tag.TransferSyntaxUID));
        assertEquals(UID_MF, fmi.getString(Tag.MediaStorageSOPInstanceUID));
    }

    @Test
    void xmlRoundTripKeepsValuesAndSequences() throws Exception {
        Attributes attrs = AttrsUtils.loadAttributes(multiframe);
        File xml = new File(dir, "header.xml");
        DicomXmlConverter.convToXml(attrs, xml);
        assertSameValues(attrs, DicomXmlConverter.convToAttributes(xml));
    }

    /**
     * Compares recursively: the same tags in the same order and the same VR per tag. For sequences
     * it checks the same item count and compares each item the same way; otherwise it checks equal
     * string values, with the tag in hex as the failure message. For this object it descends into
     * the shared item and into each of the three per-frame items.
     */
    private static void assertSameValues(Attributes expected, Attributes actual) {
        assertArrayEquals(expected.tags(), actual.tags());
        for (int tag : expected.tags()) {
            assertEquals(expected.getVR(tag), actual.getVR(tag));
            Sequence seq = expected.getSequence(tag);
            if (seq != null) {
                assertEquals(seq.size(), actual.getSequence(tag).size());
                for (int i = 0; i < seq.size(); i++) {
                    assertSameValues(seq.get(i), actual.getSequence(tag).get(i));
                }
            } else {
                assertArrayEquals(expected.getStrings(tag), actual.getStrings(tag), Integer.toHexString(tag));
            }
        }
    }

    @Test
    void splitFramesReadBackEqual() throws IOException {
        // Each frame goes to frame_<idx>.dcm in the temp dir; the test expects one file per frame,
        // in frame order.
        List<File> frameFiles = MultiframePixelData.split(multiframe,
                (file, idx) -> new File(dir, "frame_" + idx + ".dcm"), true);
        assertEquals(3, frameFiles.size());
        for (int frame = 0; frame < 3; frame++) {
            DicomImage image = new DicomImage(frameFiles.get(frame));
            assertEquals(1, image.getFrames().size());
            // the frame's window from the per-frame functional groups is kept
            assertEquals(1000 + 500 * frame, image.getAttributes(0).getInt(Tag.WindowCenter, 0));
            DicomImagePixels pixels = image.getFrames().getPixels(0);
            for (int y = 0; y < DcmtkFiles.ROWS; y++) {
                for (int x = 0; x < DcmtkFiles.COLUMNS; x++) {
                    // Frame f of the source must reach split file f unchanged; for pixel (1, 2) of
                    // frame 1 that is 559.
                    assertEquals(DcmtkFiles.storedValue(x, y, frame), pixels.get(x, y));
                }
            }
        }
    }
}
