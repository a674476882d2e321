/*
 * Saves PNGs through ImageUtils.saveAsPng under two overwrite policies. ALWAYS creates a missing
 * parent folder and replaces whatever the target holds. EMPTY writes when the target is missing or
 * has no bytes; a non-empty target makes it throw FileAlreadyExistsException and leaves the
 * content as it was.
 */
package de.norraren.ikr.base.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.norraren.ikr.base.util.FileSystemHelper.OverwritePolicy;
import de.norraren.ikr.base.util.image.ImageUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Images (thumbnails with EMPTY, analysis result images with ALWAYS) are saved through
 * ImageUtils, which applies the overwrite policy before writing.
 */
class FileSystemHelperTest {

    @TempDir
    File dir;

    /**
     * Four wide and three high, so reading width or height back shows that a real PNG of this
     * image was written.
     */
    private final BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);

    @Test
    void alwaysReplacesAndCreatesParentDirectory() throws IOException {
        // The results folder does not exist yet; saving must create it.
        File file = new File(dir, "results/2d_linNPS.png");
        ImageUtils.saveAsPng(image, file, OverwritePolicy.ALWAYS);
        assertEquals(4, ImageIO.read(file).getWidth());

        // Replaces the PNG with text, so decoding the file again only succeeds if ALWAYS rewrote
        // it.
        Files.writeString(file.toPath(), "old content");
        ImageUtils.saveAsPng(image, file, OverwritePolicy.ALWAYS);
        assertEquals(3, ImageIO.read(file).getHeight());
    }

    @Test
    void emptyReplacesOnlyEmptyFiles() throws IOException {
        File empty = new File(dir, "thumb-empty.png");
        Files.createFile(empty.toPath());
        ImageUtils.saveAsPng(image, empty, OverwritePolicy.EMPTY);
        assertEquals(4, ImageIO.read(empty).getWidth());

        File nonEmpty = new File(dir, "thumb-kept.png");
        Files.writeString(nonEmpty.toPath(), "kept");
        // The non-empty file is refused, and the next line checks that its bytes are unchanged.
        assertThrows(FileAlreadyExistsException.class,
                () -> ImageUtils.saveAsPng(image, nonEmpty, OverwritePolicy.EMPTY));
        assertArrayEquals("kept".getBytes(), Files.readAllBytes(nonEmpty.toPath()));

        File missing = new File(dir, "thumb-new.png");
        ImageUtils.saveAsPng(image, missing, OverwritePolicy.EMPTY);
        assertEquals(4, ImageIO.read(missing).getWidth());
    }

}
