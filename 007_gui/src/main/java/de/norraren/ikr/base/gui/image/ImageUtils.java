/*
 * Static helpers that write BufferedImages to JPEG or PNG files through ImageIO, rescale images
 * bilinearly, and redraw an image into a new pixel type. Both savers obtain a writer from
 * getImageWriterForFormat and let FileSystemHelper prepare the target file under the given
 * overwrite policy. They then write through a FileImageOutputStream and dispose the writer in a
 * finally block, whether or not writing succeeds.
 */
package de.norraren.ikr.base.gui.image;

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

public class ImageUtils {
	private static final Logger LOG = Logger.getLogger(ImageUtils.class.getName());
	
	public static void saveAsJpeg(final BufferedImage image, final float quality, final File file, final FileSystemHelper.OverwritePolicy overwritePolicy) throws IOException {
		final ImageWriter writer = ImageUtils.getImageWriterForFormat("jpeg");
		try {
			final ImageWriteParam param = writer.getDefaultWriteParam();
			// This check runs before the file is prepared, so an unsuitable writer leaves the
			// target file untouched.
			if (!param.canWriteCompressed()) {
				throw new IOException("got image writer which does not support compression");
			}
			// A quality of NaN keeps the writer's default compression. Any other value switches to
			// explicit mode with that quality, which ImageWriteParam requires to be between 0 and
			// 1.
			if (!Float.isNaN(quality)) {
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				param.setCompressionQuality(quality);
			}
			
			FileSystemHelper.prepareOutputFile(file, overwritePolicy);
			try (final ImageOutputStream ios = new FileImageOutputStream(file)) {
				writer.setOutput(ios);
				writer.write(null, new IIOImage(image, null, null), param);
			}
		} finally {
			writer.dispose();
		}
	}
	
	public static void saveAsPng(final BufferedImage image, final File file, final FileSystemHelper.OverwritePolicy overwritePolicy) throws IOException {
		final ImageWriter writer = ImageUtils.getImageWriterForFormat("png");
		//FIXME: configure writer? -> dpi
		
		try {
			FileSystemHelper.prepareOutputFile(file, overwritePolicy);
			try (final ImageOutputStream ios = new FileImageOutputStream(file)) {
				writer.setOutput(ios);
				writer.write(image);
			}
		} finally {
			writer.dispose();
		}
	}
	
	/**
	 * If width and height are both null, the same instance is returned, not a copy. If both are
	 * given, each axis is scaled independently: 200x100 to 100x100 uses factors 0.5 and 1.0. If
	 * only one is given, the aspect ratio is kept: width 100 on 200x100 gives factor 0.5 for both
	 * axes, so the result is 100x50.
	 */
	public static BufferedImage scaleTo(final BufferedImage original, final Integer width, final Integer height) {
		if ((width == null) && (height == null)) {
			return original;
		} else if ((width != null) && (height != null)) {
			final double scaleX = ((double) width) / original.getWidth();
			final double scaleY = ((double) height) / original.getHeight();
			return ImageUtils.scaleBy(original, scaleX, scaleY);
		} else {
			final double scale;
			if (width == null) {
				scale = ((double) height) / original.getHeight();
			} else {
				scale = ((double) width) / original.getWidth();
			}
			return ImageUtils.scaleBy(original, scale, scale);
		}
	}
	
	public static BufferedImage scaleBy(final BufferedImage original, final double scale) {
		return ImageUtils.scaleBy(original, scale, scale);
	}
	
	public static BufferedImage scaleBy(final BufferedImage original, final double scaleX, final double scaleY) {
        final AffineTransform scaleTransform = AffineTransform.getScaleInstance(scaleX, scaleY);
        final AffineTransformOp bilinearScaleOp = new AffineTransformOp(scaleTransform, AffineTransformOp.TYPE_BILINEAR);
        // Passing null as the destination lets AffineTransformOp create a compatible result image.
        return bilinearScaleOp.filter(original, null);
    }
	
	/**
	 * Draws the original onto a new image of the requested type and the same size. Transparent
	 * source pixels are filled with bgColor, and the Graphics is disposed even if drawing throws.
	 */
	public static BufferedImage convertImageType(final BufferedImage original, final int imageType, final Color bgColor) {
		final BufferedImage dest = new BufferedImage(original.getWidth(), original.getHeight(), imageType);
		Graphics2D destGraphics = null;
		try {
			destGraphics = dest.createGraphics();
			destGraphics.drawImage(original, 0, 0, bgColor, null);
		} finally {
			if (destGraphics != null) {
				destGraphics.dispose();
			}
		}
		return dest;
	}
	
	/**
	 * Returns the first writer the registry iterator yields without throwing and logs each
	 * failure. It throws IOException if no writer is obtained, so callers never receive null.
	 */
	private static ImageWriter getImageWriterForFormat(final String format) throws IOException {
		final Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName(format);
        ImageWriter writer = null;
        while ((writer == null) && iter.hasNext()) {
        	try {
				writer = iter.next();
			} catch (final RuntimeException | Error ex) {
				ImageUtils.LOG.log(Level.WARNING, "error while trying to get a " + format + " image writer", ex);
			}
        }
        if (writer == null) {
        	throw new IOException("failed to get " + format + " image writer");
        }
        return writer;
	}
}
