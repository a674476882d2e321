package de.norraren.ikr.base.util.image;

import de.norraren.ikr.base.util.FileSystemHelper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Image-related utility methods.
 */
public class ImageUtils {

    private static final Logger LOG = Logger.getLogger(ImageUtils.class.getName());

    /**
     * Saves the given image in JPEG format to the given file.
     * 
     * <b>Quality Levels:</b> <i>quality</i> is a float between 0.0 (min) and 1.0 (max)
     * and is specific to the JPEG encoder implementation.
     * <i>qualitiy</i> is ignored if it is NaN.
     * 
     * @param image image to be saved
     * @param quality quality level, or <code>Float.NaN</code>
     * @param file new image file
     * @param overwritePolicy overwrite strategy if file exists
     * @throws IOException on error
     */
    public static void saveAsJpeg(BufferedImage image, float quality, File file, FileSystemHelper.OverwritePolicy overwritePolicy) throws IOException {
        // The compression check comes first because setCompressionQuality() is only valid on a
        // writer that supports compression.
        ImageWriter writer = getImageWriterForFormat("jpeg");
        try {
            ImageWriteParam param = writer.getDefaultWriteParam();
            if (!param.canWriteCompressed()) {
                throw new IOException("got image writer which does not support compression");
            }
            // With NaN, the writer keeps its default compression mode and quality.
            if (!Float.isNaN(quality)) {
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionQuality(quality);
            }
            // The overwrite policy is applied before the file is opened for writing. If it throws,
            // nothing is written.
            FileSystemHelper.prepareOutputFile(file, overwritePolicy);
            // The stream is closed even if write() throws; the IOException then propagates to the
            // caller.
            try (ImageOutputStream ios = new FileImageOutputStream(file)) {
                writer.setOutput(ios);
                writer.write(null, new IIOImage(image, null, null), param);
            }
        } finally {
            writer.dispose();
        }
    }

    public static void saveAsPng(BufferedImage image, File file, FileSystemHelper.OverwritePolicy overwritePolicy) throws IOException {
        // There are no write parameters for PNG, so the writer's defaults apply.
        ImageWriter writer = getImageWriterForFormat("png");
        try {
            FileSystemHelper.prepareOutputFile(file, overwritePolicy);
            try (ImageOutputStream ios = new FileImageOutputStream(file)) {
                writer.setOutput(ios);
                writer.write(image);
            }
        } finally {
            writer.dispose();
        }
    }

    /**
     * Resizes the given image to the given size using a bilinear interpolation.
     * If only one of the two dimensions is given, the aspect ratio is kept.
     * If both are specified, the width and height ratios may not be equal.
     * Specifying neither of the two dimensions results in a no-operation.
     * 
     * @param original original image
     * @param width desired target width (leave <i>null</i> for auto-calculation)
     * @param height desired target height (leave <i>null</i> for auto-calculation)
     * @return scaled image, or the original if no scale was specified
     */
    public static BufferedImage scaleTo(BufferedImage original, Integer width, Integer height) {
        if (width == null && height == null) {
            // if nothing is specified, do nothing
            return original;
        } else if (width != null && height != null) {
            // if both dimensions are specified, scale both and return
            double scaleX = (double)width / (double)original.getWidth();
            // Casting before dividing avoids integer division; for example, 200 / 400 would give 0
            // instead of 0.5.
            double scaleY = (double)height / (double)original.getHeight();
            return scaleBy(original, scaleX, scaleY);
        } else {
            // calculate scale
            double scale;
            // With one dimension given, both axes use the same factor. For example, 400 x 200 with
            // width 200 gives 0.5, so the result is 200 x 100.
            if (width == null) {
                // height is specified
                scale = (double)height / (double)original.getHeight();
            } else {
                // width is specified
                scale = (double)width / (double)original.getWidth();
            }
            // scale and return
            return scaleBy(original, scale, scale);
        }
    }

    /**
     * Resizes a clone of the image by the given factor using a bilinear interpolation.
     * The original is not modified.
     * 
     * @param original original image
     * @param scale factor by which the image is scaled
     * @return scaled image
     */
    public static BufferedImage scaleBy(BufferedImage original, double scale) {
        return scaleBy(original, scale, scale);
    }

    /**
     * Resizes a clone of the image by the given factors using a bilinear interpolation.
     * The original is not modified.
     * 
     * @param original original image
     * @param scaleX scale factor by which the image is scaled in X direction
     * @param scaleY scale factor by which the image is scaled in Y direction
     * @return scaled image
     */
    public static BufferedImage scaleBy(BufferedImage original, double scaleX, double scaleY) {
        AffineTransform scaleTransform = AffineTransform.getScaleInstance(scaleX, scaleY);
        AffineTransformOp bilinearScaleOp = new AffineTransformOp(scaleTransform, AffineTransformOp.TYPE_BILINEAR);
        // A null destination makes AffineTransformOp create a new image, so the original stays
        // unchanged.
        return bilinearScaleOp.filter(original, null);
    }

    /**
     * Converts a buffered image to another image type.
     * Parts of the image which are unsupported by the target image type are filled
     * with the background color.
     * 
     * @param original source image
     * @param imageType target image type
     * @param bgColor background color, or <code>null</code> for no background
     * @return converted image
     */
    public static BufferedImage convertImageType(BufferedImage original, int imageType, Color bgColor) {
        // The new image has the same size as the original; only the pixel type changes.
        BufferedImage dest = new BufferedImage(original.getWidth(), original.getHeight(), imageType);
        Graphics2D destGraphics = null;
        try {
            destGraphics = dest.createGraphics();
            // Transparent source pixels are drawn in bgColor. With null, no background is filled.
            destGraphics.drawImage(original, 0, 0, bgColor, null);
        } finally {
            if (destGraphics != null) {
                // Disposing in finally releases the graphics context even if drawImage() throws.
                destGraphics.dispose();
            }
        }
        return dest;
    }

    private static ImageWriter getImageWriterForFormat(String suffix) throws IOException {
        Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName(suffix);
        ImageWriter writer = null;
        // Providers can fail while being created. Each failure is logged and the next writer is
        // tried, and an IOException is thrown only when none is left.
        while (writer == null && iter.hasNext()) {
            try {
                writer = iter.next();
            } catch (Error | RuntimeException ex) {
                LOG.log(Level.WARNING, "error while trying to get a " + suffix + " image writer", ex);
            }
        }
        if (writer == null) {
            throw new IOException("failed to get " + suffix + " image writer");
        }
        return writer;
    }

}
