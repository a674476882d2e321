package de.norraren.ikr.base.gui.image;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritablePixelFormat;

/**
 * Utility for creating {@link WindowedImageData} data from {@link BufferedImage}.
 */
public class WindowedImageCreator {
	/**
	 * Logger.
	 */
	private static final Logger LOG = Logger.getLogger(WindowedImageCreator.class.getName());

	/**
	 * Cached {@link #getIndexedGrayPixelFormat()}.
	 */
	private static volatile PixelFormat<ByteBuffer> PIXEL_FORMAT_INDEXED_GRAY;

	/**
	 * Applies the given window to the given image and creates new image data reflecting the window.
	 * The resulting data object does not keep a reference to the given image.
	 *
	 * @param image            Original image.
	 * @param windowCenter     Window center.
	 * @param windowWidth      Window width.
	 * @param convertIfNecessary If set to {@code true}, non-natively supported image types will be converted to be
	 *                         supported. Otherwise, an exception is thrown for unsupported image types.
	 * @throws IllegalArgumentException When the image format is not supported and conversion is disabled, or scanline of
	 *                                  the image's raster has an unsupported sample model or ({@code null})
	 */
	public static WindowedImageData<BufferedImage> applyWindow(BufferedImage image, float windowCenter, float windowWidth, boolean convertIfNecessary) {
		return createData(image, windowCenter, windowWidth, convertIfNecessary, false);
	}

	/**
	 * Uses the given image as prewindowed image data. Only indexed lookup table
	 * and integer-packed formats are supported directly.
	 * @param image Prewindowed image.
	 * @param windowCenter     Window center.
	 * @param windowWidth      Window width.
	 * @param convertIfNecessary If set to {@code true}, non-natively supported image types will be converted to be
	 *                         supported. Otherwise, an exception is thrown for unsupported image types.
	 * @throws IllegalArgumentException When the image format is not supported and conversion is disabled, or scanline of
	 *                                  the image's raster has an unsupported sample model or ({@code null})
	 */
	public static WindowedImageData<BufferedImage> usePrewindowed(BufferedImage image, float windowCenter, float windowWidth, boolean convertIfNecessary) {
		return createData(image, windowCenter, windowWidth, convertIfNecessary, true);
	}

	/**
	 * Creates the image data object from the given image.
	 * Image types other than ARGB and byte indexed are not allowed and
	 * will throw an exception, unless conversion on the fly is enabled.
	 * @param image Original image.
	 * @param windowCenter Window center (not applied for prewindowed data).
	 * @param windowWidth Window width (not applied for prewindowed data).
	 * @param convertIfNecessary If set to {@code true}, non-natively supported image types will be converted to be
	 *                           supported. Otherwise, an exception is thrown for unsupported image types.
	 * @param isPrewindowed If set, the image data is used as is and the image is kept in the data object.
	 *
	 * @throws IllegalArgumentException When the image format is not supported and conversion is disabled, or scanline of
	 *                                  the image's raster has an unsupported sample model ({@code null})
	 */
	private static WindowedImageData<BufferedImage> createData(BufferedImage image, float windowCenter, float windowWidth, boolean convertIfNecessary, boolean isPrewindowed) throws IllegalArgumentException {
		// Only INT_ARGB and BYTE_INDEXED are handled directly. Every other type goes through
		// conversion or is rejected.
		switch (image.getType()) {
			case BufferedImage.TYPE_INT_ARGB: {
				final WritablePixelFormat intArgbInstance = PixelFormat.getIntArgbInstance();
				// The cast relies on INT_ARGB rasters being backed by a DataBufferInt.
				final DataBufferInt dataBuffer = (DataBufferInt)image.getRaster().getDataBuffer();
				int[] pixeldata = dataBuffer.getData();
				int offset = dataBuffer.getOffset();
				int scanlineStride = getScanlineStride(image.getRaster().getSampleModel());
				// Windowing writes into a new array, so the source buffer is never modified.
				// Prewindowed data shares the buffer and keeps the image.
				if (!isPrewindowed) {
					byte[] lut = getByteLUT(windowCenter, windowWidth);
					// Same length as the whole buffer, so the offset and scanline stride stay
					// valid for the copy.
					int[] windowed = new int[pixeldata.length];
					for (int i = 0; i < pixeldata.length; i++) {
						final int argb = pixeldata[i];
						// Alpha is passed through. Red, green and blue are each mapped through the
						// same LUT.
						final int alpha = (argb >> 24) & 0xff;
						final int red   = lut[(argb >> 16) & 0xff] & 0xff;
						final int green = lut[(argb >>  8) & 0xff] & 0xff;
						final int blue  = lut[ argb        & 0xff] & 0xff;

						// The channels occupy separate bytes, so adding them gives the same result
						// as OR-ing them.
						windowed[i] = (alpha << 24) + (red << 16) + (green << 8) + blue;
					}
					pixeldata = windowed;
				}
				return new WindowedImageData.Int<>(
						isPrewindowed ? image : null, image.getWidth(), image.getHeight(),
						windowCenter, windowWidth, intArgbInstance, pixeldata, offset,
						scanlineStride
				);
			}
			case BufferedImage.TYPE_BYTE_INDEXED: {
				final PixelFormat<ByteBuffer> pixelformat = getIndexedGrayPixelFormat();
				final DataBufferByte dataBuffer=(DataBufferByte)image.getRaster().getDataBuffer();
				byte[] pixeldata = dataBuffer.getData();
				int offset = dataBuffer.getOffset();
				int scanlineStride = getScanlineStride(image.getRaster().getSampleModel());
				if (!isPrewindowed) {
					byte[] lut = getByteLUT(windowCenter, windowWidth);
					byte[] windowed = new byte[pixeldata.length];
					for (int i = 0; i < pixeldata.length; i++) {
						// Java bytes are signed: index 0xC8 reads as -56 and must become 200 to
						// index the LUT. The image's own palette is ignored, and indices are shown
						// through the gray format, so index i displays gray level i.
						windowed[i] = lut[Byte.toUnsignedInt(pixeldata[i])];
					}
					pixeldata = windowed;
				}
				return new WindowedImageData.Byte<>(
						isPrewindowed ? image : null, image.getWidth(), image.getHeight(),
						windowCenter, windowWidth, pixelformat, pixeldata, offset,
						scanlineStride
				);
			}
			default:
				if (convertIfNecessary) {
					LOG.log(Level.INFO, "converting image of type #{0} to argb", image.getType());
					// The conversion draws into a new ARGB image of the same size, and that image
					// is then windowed.
					BufferedImage converted = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
					Graphics2D g2d = converted.createGraphics();
					g2d.drawImage(image, 0, 0, null);
					g2d.dispose();
					return createData(converted, windowCenter, windowWidth, false, isPrewindowed); //avoid eternal loop if 'TYPE_INT_ARGB' is not supported for whatever reason
				} else {
					throw new IllegalArgumentException("image type (#" + image.getType() + ") is not directly supported and image conversion is disabled");
				}
		}
	}

	/**
	 * Extracts the correct scanline stride for the given sample model
	 * (currently supported sample model classes: {@link ComponentSampleModel},
	 * {@link MultiPixelPackedSampleModel}, {@link SinglePixelPackedSampleModel}).
	 * @param sampleModel Raster sample model.
	 * @return Scanline stride.
	 * @throws IllegalArgumentException When sample model is ({@code null}) or not supported
	 */
	private static int getScanlineStride(SampleModel sampleModel) {
		// Every supported model reports the stride in data-buffer elements, which is the unit used
		// for the offset.
		if (sampleModel instanceof ComponentSampleModel) {
			return ((ComponentSampleModel) sampleModel).getScanlineStride();
		} else if (sampleModel instanceof MultiPixelPackedSampleModel) {
			return ((MultiPixelPackedSampleModel) sampleModel).getScanlineStride();
		} else if (sampleModel instanceof SinglePixelPackedSampleModel) {
			return ((SinglePixelPackedSampleModel) sampleModel).getScanlineStride();
		} else {
			throw new IllegalArgumentException(
					"sample model " + ((sampleModel != null) ? sampleModel.getClass() : "NULL") +
							" is not supported, cannot extract scanline stride"
			);
		}
	}

	/**
	 * Gets (linear) look-up table for applying windowing as explained in
	 * {@link #applyWindow(BufferedImage, float, float, boolean)}, returning an array with 256 values
	 * for all possible byte (0-255) gray values which transforms them to the new intensity
	 * value after applying windowing.
	 * @param windowCenter Window center (intensity value being displayed in the center
	 *                     of the intensity range).
	 * @param windowWidth Window width (size of the intensity range which is window and
	 *                    containing the intensities which are linearly mapped between
	 *                    the gray values 0 and 255).
	 * @return LUT.
	 */
	private static byte[] getByteLUT(float windowCenter, float windowWidth) {
		//value mapping: "finalInt(ich) = (( ich - (wCenter - 0.5*wWidth) ) / wWidth) * 255"
		int windowMin = (int) Math.round(windowCenter - 0.5 * windowWidth);
		int windowMax = (int) Math.round(windowCenter + 0.5 * windowWidth);
		byte[] lut = new byte[256];
		// Example: center 128 and width 256 give min 0 and max 256. Value 0 maps to 0, 128 maps to
		// round(127.5) = 128, and 255 maps to round(254.004) = 254. No value reaches the white
		// branch.
		for (int i = 0; i < lut.length; i++) {
			// The division below is reached only when min < i < max, so max - min is at least 2
			// there and never zero.
			if (i <= windowMin) {
				lut[i] = 0x00; //black
			} else if (i >= windowMax) {
				lut[i] = (byte) 0xFF; //white
			} else {
				// The ratio lies strictly between 0 and 1. Values above 127 are stored as negative
				// bytes, which readers mask with 0xff.
				lut[i] = (byte) Math.round(255 * ((double) (i - windowMin) / (windowMax - windowMin)));
			}
		}
		return lut;
	}

	/**
	 * Gets the (lazily created) indexed grayscale pixel format.
	 * @return Pixel format.
	 */
	private static PixelFormat<ByteBuffer> getIndexedGrayPixelFormat() {
		// This is double-checked locking. The volatile field ensures other threads see a fully
		// built format. The local copy avoids reading the field a second time.
		PixelFormat<ByteBuffer> pixelFormat = PIXEL_FORMAT_INDEXED_GRAY;
		if (pixelFormat == null) {
			synchronized (WindowedImageCreator.class) {
				if ((pixelFormat = PIXEL_FORMAT_INDEXED_GRAY) == null) {
					int[] lut = new int[256];
					for (int i = 0; i < lut.length; i++) {
						// Each entry is opaque gray: alpha 255 and red = green = blue = i.
						lut[i] = (0xFF << 24) | (i << 16) | (i << 8) | i;
					}
					pixelFormat = PixelFormat.createByteIndexedInstance(lut);
					// Published only after the LUT and format are complete.
					PIXEL_FORMAT_INDEXED_GRAY = pixelFormat;
				}
			}
		}
		return pixelFormat;
	}
}
