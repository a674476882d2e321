package de.norraren.ikr.base.gui.image;

import de.norraren.ikr.base.util.FileSystemHelper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageOutputStream;

public class ImageUtils {
	/**
	 * Logger.
	 */
	private static final Logger LOG = Logger.getLogger(ImageUtils.class.getName());

	/**
	 * Writes image to JPEG file. The given quality range is 0.0f for a highly compressed image
	 * with lowest quality and 1.0f for a low compressed image with best quality. One may use
	 * {@link Float#NaN} for the quality to tell the {@code javax.imageio.ImageWriter} to use its
	 * default setting.
	 * @param image Image being written.
	 * @param quality Quality level between 0.0 and 1.0 for compression (1.0 for low compression, best
	 *                quality), or {@code Float.NaN} for default settings
	 * @param file Target file.
	 * @param overwritePolicy Overwrite policy, see {@link FileSystemHelper#prepareOutputFile(Path, FileSystemHelper.OverwritePolicy)}.
	 * @throws IOException When a JPEG writer cannot be found, writing the file fails
	 *                     or the selected {@code javax.imageio.ImageWriter} does not support compression,
	 *                     or when the target file is not ready.
	 */
	public static void saveAsJpeg(BufferedImage image, float quality, Path file, FileSystemHelper.OverwritePolicy overwritePolicy) throws IOException {
		ImageWriter writer = getImageWriterForFormat("jpeg");
		try {
			ImageWriteParam param = writer.getDefaultWriteParam();
			// Checked before the output file is prepared, so an unsuitable writer fails without
			// touching the target.
			if (!param.canWriteCompressed()) {
				throw new IOException("got image writer which does not support compression");
			}

			if (!Float.isNaN(quality)) {
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				// ImageWriteParam rejects qualities outside 0.0 to 1.0 with an
				// IllegalArgumentException.
				param.setCompressionQuality(quality);
			}

			// initialize output stream (and file)
			FileSystemHelper.prepareOutputFile(file, overwritePolicy);
			// try-with-resources closes the stream even when writing fails.
			try (final ImageOutputStream ios = new FileImageOutputStream(file.toFile())) {

				// write image using writer
				writer.setOutput(ios);
				writer.write(null, new IIOImage(image, null, null), param);
			}
		} finally {
			writer.dispose();
		}
	}

	/**
	 * Writes image to PNG file.
	 * @param image Image.
	 * @param file Target file.
	 * @param overwritePolicy Overwrite policy, see {@link FileSystemHelper#prepareOutputFile(Path, FileSystemHelper.OverwritePolicy)}.
	 * @throws IOException When a PNG image writer cannot be found, default writing fails
	 *                     or the target file is not ready.
	 */
	public static void saveAsPng(BufferedImage image, Path file, FileSystemHelper.OverwritePolicy overwritePolicy) throws IOException {
		ImageWriter writer = getImageWriterForFormat("png");
		try {
			// initialize output stream (and file)
			FileSystemHelper.prepareOutputFile(file, overwritePolicy);
			try(final ImageOutputStream ios=new FileImageOutputStream(file.toFile())) {
				// write image using writer
				writer.setOutput(ios);
				writer.write(image);
			}
		} finally {
			writer.dispose();
		}
	}

	/**
	 * Scales the given image to given size by applying a bilinear scaling transformation.
	 * One of the width or height may have {@code null}, in that case the image is scaled by
	 * a constant factor on both axes, using the given size for computing the scale factor.
	 * If width and height are both {@code null}, the original image is returned.
	 * @param original Image to be scaled.
	 * @param width Target width (or {@code null} for computing width from height).
	 * @param height Target height (or {@code null} for computing height from width).
	 * @return Scaled image (or simply the {@code original} image if no scaling was requested).
	 */
	public static BufferedImage scaleTo(BufferedImage original, Integer width, Integer height) {
		// Returns the same instance, not a copy.
		if (width == null && height == null) {
			return original;
		} else if (width != null && height != null) {
			// The axes are scaled independently, so the aspect ratio can change: 200x100 to
			// 100x100 gives scaleX 0.5 and scaleY 1.0.
			double scaleX = (double) width / original.getWidth();
			double scaleY = (double) height / original.getHeight();
			return scaleBy(original, scaleX, scaleY);
		} else {
			// With only one side given, one factor is used for both axes: 200x100 with width 100
			// gives 0.5, so the result is 100x50.
			double scale;
			if (width == null) {
				scale = (double) height / original.getHeight();
			} else {
				scale = (double) width / original.getWidth();
			}
			return scaleBy(original, scale, scale);
		}
	}

	/**
	 * Scales the given image using the given scale factor on X and Y axis by applying
	 * a bilinear scaling transformation.
	 * @param original Image to be scaled.
	 * @param scale Scale factor.
	 * @return Scaled image.
	 */
	public static BufferedImage scaleBy(BufferedImage original, double scale) {
		return scaleBy(original, scale, scale);
	}

	/**
	 * Scales the given image using the given scale factor on X and Y axis by applying
	 * a bilinear scaling transformation.
	 * @param original Image to be scaled.
	 * @param scaleX Scale factor for X axis.
	 * @param scaleY Scale factor for Y axis.
	 * @return Scaled image.
	 */
	public static BufferedImage scaleBy(BufferedImage original, double scaleX, double scaleY) {
		AffineTransform scaleTransform = AffineTransform.getScaleInstance(scaleX, scaleY);
		AffineTransformOp bilinearScaleOp = new AffineTransformOp(scaleTransform, AffineTransformOp.TYPE_BILINEAR);
		// A null destination makes the op allocate a new compatible image. The original is left
		// unchanged.
		return bilinearScaleOp.filter(original, null);
	}

	/**
	 * Redraws the image into a new image of the given type, the same size. Transparent source
	 * pixels are painted in bgColor.
	 */
	public static BufferedImage convertImageType(BufferedImage original, int imageType, Color bgColor) {
		BufferedImage dest = new BufferedImage(original.getWidth(), original.getHeight(), imageType);
		Graphics2D destGraphics = null;
		try {
			destGraphics = dest.createGraphics();
			destGraphics.drawImage(original, 0, 0, bgColor, null);
		} finally {
			// Disposed in finally, so the graphics context is released even when drawing throws.
			if (destGraphics != null) {
				destGraphics.dispose();
			}
		}
		return dest;
	}

	private static ImageWriter getImageWriterForFormat(String format) throws IOException {
		Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName(format);
		ImageWriter writer = null;
		// A broken provider can throw from next(). The error is logged and the next writer is
		// tried.
		while (writer == null && iter.hasNext()) {
			try {
				writer = iter.next();
			} catch (RuntimeException | Error ex) {
				LOG.log(Level.WARNING, "error while trying to get a " + format + " image writer", ex);
			}
		}
		if (writer == null) {
			throw new IOException("failed to get " + format + " image writer");
		}
		return writer;
	}
}
