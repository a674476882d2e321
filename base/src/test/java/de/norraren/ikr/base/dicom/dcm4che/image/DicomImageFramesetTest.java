/*
 * Checks that DicomImage frames, read through the frameset, give back the stored values that
 * DcmtkFiles wrote, and that windowed 8-bit renderings match dcm2pnm to within one gray level.
 * Each test builds its images with dcmtk in a fresh temporary folder, after the dcmtk assumption
 * has run. The thumbnail test starts JavaFX headless and replaces the thumbnail cache file with
 * bytes that are no image. It then expects the thumbnail to be rebuilt from the DICOM file and its
 * change to be reported on the FX application thread. Both pixel helpers walk the whole
 * DcmtkFiles.ROWS by DcmtkFiles.COLUMNS grid.
 */
package de.norraren.ikr.base.dicom.dcm4che.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norraren.ikr.base.dicom.dcm4che.DcmtkFiles;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.image.Image;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Frames of DICOM images as the viewer and the analyses read them: the raster holds the stored
 * values, the 8-bit frame follows the window (compared with dcmtk's dcm2pnm).
 */
@Timeout(120)
class DicomImageFramesetTest {

    /**
     * An instance field, so JUnit gives every test method its own empty folder.
     */
    @TempDir
    File dir;

    @BeforeEach
    void needsDcmtk() {
        // Runs before every test; when the assumption fails, JUnit aborts the test as skipped
        // instead of failing it.
        DcmtkFiles.assumeDcmtk();
    }

    @Test
    void singleFrameUncompressedAndJpegLossless() throws IOException {
        File explicitLE = DcmtkFiles.image(dir, "mg.dcm", "1.2.826.0.1.3680043.9.9999.1.1.1", 1, "MONOCHROME2");
        File jpegLossless = new File(dir, "mg-jpeg.dcm");
        // The JPEG Lossless copy must decode to exactly the same stored values as its uncompressed
        // source.
        DcmtkFiles.run(dir, "dcmcjpeg", "+e1", explicitLE.getPath(), jpegLossless.getPath());
        assertStoredValues(new DicomImage(jpegLossless).getFrames(), 0);

        DicomImageFrameset frames = new DicomImage(explicitLE).getFrames();
        assertEquals(1, frames.size());
        assertStoredValues(frames, 0);
        // The same two window values go to dcm2pnm, so the reader and dcmtk render with one
        // window.
        frames.setWindow(1500, 1000);
        assertRendering(frames.getBufferedImage(0), DcmtkFiles.dcm2pnm(explicitLE, 1, 1500, 1000));
    }

    @Test
    void multiFrameWithWindowPerFrameAndMonochrome1() throws IOException {
        // Three MONOCHROME1 frames; the checks use the last frame, index 2, so reading frame 0 or
        // its window would fail them.
        File file = DcmtkFiles.image(dir, "bto.dcm", "1.2.826.0.1.3680043.9.9999.1.1.2", 3, "MONOCHROME1");
        DicomImageFrameset frames = new DicomImage(file).getFrames();
        assertEquals(3, frames.size());
        assertStoredValues(frames, 2);
        // no window set: the frame's own VOI window from the per-frame functional groups is used
        assertRendering(frames.getBufferedImage(2), DcmtkFiles.dcm2pnm(file, 3, 2000, 1000));
    }

    @Test
    void thumbnailFromCorruptCacheFileIsRebuiltAndReportedOnTheFxThread() throws Exception {
        // These properties only take effect if they are set before the platform starts: headless
        // Monocle with software rendering, so no display is needed.
        System.setProperty("glass.platform", "Monocle");
        System.setProperty("monocle.platform", "Headless");
        System.setProperty("prism.order", "sw");
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyRunning) {
            // started by another test class
        }
        DicomImage image = new DicomImage(DcmtkFiles.image(dir, "th.dcm", "1.2.826.0.1.3680043.9.9999.1.1.3", 1, "MONOCHROME2"));
        // Overwrites the cache file that the thumbnail would otherwise load with five bytes that
        // are no readable JPEG, forcing a rebuild.
        Files.write(image.getAdditionalFile("-thumb.jpg").toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3});

        CompletableFuture<Boolean> onFxThread = new CompletableFuture<>();
        DicomImageThumbnail thumbnail = image.getThumbnail();
        // The listener is added before get() so the change that get() sets off cannot be missed;
        // it records which thread delivered it.
        thumbnail.addListener((observable, oldImage, newImage) -> onFxThread.complete(Platform.isFxApplicationThread()));
        // Starts the build; the image returned here may still be the unfinished one and is not
        // checked.
        thumbnail.get();

        // Waits up to 60 of the class's 120 seconds for the listener.
        assertTrue(onFxThread.get(60, TimeUnit.SECONDS), "change reported on the FX thread");
        Image built = thumbnail.get();
        assertFalse(built.isError(), "thumbnail built from the DICOM image, not the corrupt file");
        // Only an image rebuilt from the DICOM data reaches this height; the corrupt file would
        // give an error image.
        assertEquals(100, built.getHeight());
    }

    /**
     * Compares every pixel of the given frame with DcmtkFiles.storedValue for the same frame, so
     * raw values are checked before any window is applied.
     */
    private static void assertStoredValues(DicomImageFrameset frames, int frame) throws IOException {
        DicomImagePixels pixels = frames.getPixels(frame);
        for (int y = 0; y < DcmtkFiles.ROWS; y++) {
            for (int x = 0; x < DcmtkFiles.COLUMNS; x++) {
                assertEquals(DcmtkFiles.storedValue(x, y, frame), pixels.get(x, y), "pixel " + x + "," + y);
            }
        }
    }

    /**
     * The reference is row-major: pixel (x, y) sits at index y * COLUMNS + x, so with 64 columns
     * pixel (3, 2) is entry 131; each gray value may differ by one.
     */
    private static void assertRendering(BufferedImage image, int[] reference) {
        assertEquals(BufferedImage.TYPE_BYTE_GRAY, image.getType());
        for (int y = 0; y < DcmtkFiles.ROWS; y++) {
            for (int x = 0; x < DcmtkFiles.COLUMNS; x++) {
                // dcm2pnm and the reader may round values on the edge of a gray level differently
                assertEquals(reference[y * DcmtkFiles.COLUMNS + x], image.getRaster().getSample(x, y, 0), 1,
                        "gray value " + x + "," + y);
            }
        }
    }
}
