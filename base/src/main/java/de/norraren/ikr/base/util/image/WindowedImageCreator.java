package de.norraren.ikr.base.util.image;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritablePixelFormat;

/**
 * Builds WindowedImageData from a BufferedImage. Only TYPE_INT_ARGB and TYPE_BYTE_GRAY rasters are
 * read directly; other types are drawn into ARGB first or rejected.
 */
public class WindowedImageCreator
{

    private static final Logger LOG = Logger.getLogger(WindowedImageCreator.class.getName());

    /**
     * volatile is needed for the double-checked locking below, so that other threads see a fully
     * built format.
     */
    private static volatile PixelFormat<ByteBuffer> PIXEL_FORMAT_INDEXED_GRAY; // lazy initialization

    /**
     * Creates windowed image data for the specified image using the specified center and width, raising the pixels at
     * or above centerOfLuminance + widthOfLuminance/2f to maximum brightness and lowering all pixels at or below
     * centerOfLuminance - widthOfLuminance/2f to minimum brightness.
     * <p>
     * If {@code convertIfNecessary} is true, then the image type will be converted to
     * {@link BufferedImage#TYPE_INT_ARGB} (if needed), otherwise an {@link IllegalArgumentException} is thrown
     * instead of the type conversion.
     *
     * @param image
     *            image to window
     * @param centerOfLuminance
     *            center of luminance to use for windowing
     * @param widthOfLuminance
     *            width of luminance to use for windowing
     * @param convertIfNecessary
     *            if true conversion is attempted in case of an unsupported image type
     * @return windowed image data
     */
    public static WindowedImageData<BufferedImage> applyWindow(BufferedImage image, float centerOfLuminance,
                                                               float widthOfLuminance, boolean convertIfNecessary)
    {
        return createData(image, centerOfLuminance, widthOfLuminance, convertIfNecessary, false);
    }

    /**
     * Creates image data for the specified already windowed image, recording the specified center and width as its
     * windowing settings. The pixel data is used as is.
     * <p>
     * If {@code convertIfNecessary} is true, then the image type will be converted to
     * {@link BufferedImage#TYPE_INT_ARGB} (if needed), otherwise an {@link IllegalArgumentException} is thrown
     * instead of the type conversion.
     *
     * @param image
     *            prewindowed image
     * @param centerOfLuminance
     *            center of luminance the image was windowed with
     * @param widthOfLuminance
     *            width of luminance the image was windowed with
     * @param convertIfNecessary
     *            if true conversion is attempted in case of an unsupported image type
     * @return windowed image data
     */
    public static WindowedImageData<BufferedImage> usePrewindowed(BufferedImage image, float centerOfLuminance,
                                                                  float widthOfLuminance, boolean convertIfNecessary)
    {
        return createData(image, centerOfLuminance, widthOfLuminance, convertIfNecessary, true);
    }

    private static WindowedImageData<BufferedImage> createData(BufferedImage image, float centerOfLuminance,
                                                               float widthOfLuminance, boolean convertIfNecessary, boolean isPrewindowed)
        throws IllegalArgumentException
    {
        switch (image.getType())
        {
            //@formatter:off
            case BufferedImage.TYPE_INT_ARGB:
            {
                final WritablePixelFormat<IntBuffer> pixelformat = PixelFormat.getIntArgbInstance();
                DataBufferInt dataBuffer = (DataBufferInt) image.getRaster().getDataBuffer();
                // This is the raster's backing array. Prewindowed data passes it on as is.
                // Windowing writes into a new array, so the image itself stays unchanged.
                int[] pixeldata = dataBuffer.getData();
                int offset = dataBuffer.getOffset();
                int scanlineStride = getScanlineStride(image.getRaster().getSampleModel());

                if (!isPrewindowed)
                {
                    byte[] lut = getByteLUT(centerOfLuminance, widthOfLuminance);
                    int[] windowed = new int[pixeldata.length];
                    for (int i = 0, r, g, b, a, argb; i < pixeldata.length; i++)
                    {
                        /*
                         * packed int layout:
                         * A: (argb >> 24) & 255
                         * R: (argb >> 16) & 255
                         * G: (argb >>  8) & 255
                         * B: argb & 255
                         */
                        argb = pixeldata[i];
                        a = (argb >> 24) & 255;
                        // All three color channels go through the same window LUT, and alpha is
                        // kept.
                        r = Byte.toUnsignedInt(lut[(argb >> 16) & 255]);
                        g = Byte.toUnsignedInt(lut[(argb >> 8) & 255]);
                        b = Byte.toUnsignedInt(lut[argb & 255]);
                        // Addition acts like OR here because the four byte fields do not overlap.
                        windowed[i] = (a << 24) + (r << 16) + (g << 8) + b;
                    }
                    pixeldata = windowed;
                }
                // The BufferedImage is kept as the source only for prewindowed data, whose pixels
                // still belong to it. Windowed data holds its own copy and gets null.
                return new WindowedImageData.Int<>(isPrewindowed ? image : null, image.getWidth(), image.getHeight(),
                    centerOfLuminance, widthOfLuminance, pixelformat, pixeldata, offset, scanlineStride);
            }
            case BufferedImage.TYPE_BYTE_GRAY:
            {
                final PixelFormat<ByteBuffer> pixelformat = getIndexedGrayPixelFormat();
                final DataBufferByte dataBuffer = (DataBufferByte) image.getRaster().getDataBuffer();
                byte[] pixeldata = dataBuffer.getData();
                final int offset = dataBuffer.getOffset();
                final int scanlineStride = getScanlineStride(image.getRaster().getSampleModel());

                if (!isPrewindowed)
                {
                    final byte[] lut = getByteLUT(centerOfLuminance, widthOfLuminance);
                    byte[] windowed = new byte[pixeldata.length];
                    // Byte.toUnsignedInt is required because Java bytes are signed: gray 200 is
                    // stored as -56 and would otherwise be a negative index.
                    for (int i = 0; i < pixeldata.length; i++) windowed[i] = lut[Byte.toUnsignedInt(pixeldata[i])];
                    pixeldata = windowed;
                }
                return new WindowedImageData.Byte<>(isPrewindowed ? image : null, image.getWidth(), image.getHeight(),
                    centerOfLuminance, widthOfLuminance, pixelformat, pixeldata, offset, scanlineStride);
            }
            //@formatter:on

            default:
                // The converted image is TYPE_INT_ARGB, so the recursive call takes the ARGB
                // branch. Passing false stops any further conversion.
                if (convertIfNecessary)
                {
                    LOG.log(Level.INFO, "converting image of type #{0} to argb", image.getType());
                    BufferedImage converted = new BufferedImage(image.getWidth(), image.getHeight(),
                        BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g2d = converted.createGraphics();
                    g2d.drawImage(image, 0, 0, null);
                    g2d.dispose();
                    return createData(converted, centerOfLuminance, widthOfLuminance, false, isPrewindowed);
                }
                else
                {
                    throw new IllegalArgumentException("image type (#" + image.getType()
                        + ") is not directly supported and image conversion is disabled");
                }
        }
    }

    /**
     * Returns the row length in array elements, used by the PixelWriter to step from one row to
     * the next.
     */
    private static int getScanlineStride(SampleModel sampleModel)
    {
        //@formatter:off
        if (sampleModel instanceof ComponentSampleModel)
            return ((ComponentSampleModel) sampleModel).getScanlineStride();
        else if (sampleModel instanceof MultiPixelPackedSampleModel)
            return ((MultiPixelPackedSampleModel) sampleModel).getScanlineStride();
        else if (sampleModel instanceof SinglePixelPackedSampleModel)
            return ((SinglePixelPackedSampleModel) sampleModel).getScanlineStride();
        else throw new IllegalArgumentException("sample model " + (sampleModel != null ? sampleModel.getClass() : "NULL")
            + " is not supported, cannot extract scanline stride");
        //@formatter:on
    }

    private static byte[] getByteLUT(float centerOfLuminance, float widthOfLuminance)
    {
        // Example: center 128 and width 100 give windowMin 78 and windowMax 178.
        final int windowMin = (int) Math.round(centerOfLuminance - 0.5 * widthOfLuminance);
        final int windowMax = (int) Math.round(centerOfLuminance + 0.5 * widthOfLuminance);
        final byte[] lut = new byte[256];
        for (int i = 0; i < lut.length; i++)
        {
            // The branch order matters. When windowMin >= windowMax, such as with width 0, every
            // value falls into one of the first two branches, which gives a hard threshold. The
            // ramp runs only when windowMax - windowMin >= 2, so it never divides by zero.
            if (i <= windowMin)
            {
                lut[i] = 0;
            }
            else if (i >= windowMax)
            {
                lut[i] = (byte) 255;
            }
            else
            {
                // Example with window 78..178: i = 128 gives round(255 * 50 / 100) = round(127.5)
                // = 128.
                lut[i] = (byte) ((int) Math.round(255d * ((double) (i - windowMin) / (windowMax - windowMin))));
            }
        }
        return lut;
    }

    /**
     * Double-checked locking. Copying into the local pf means the volatile field is read only once
     * on the fast path.
     */
    private static PixelFormat<ByteBuffer> getIndexedGrayPixelFormat()
    {
        PixelFormat<ByteBuffer> pf = PIXEL_FORMAT_INDEXED_GRAY; // lazy initialization
        if (pf == null)
        {
            synchronized (WindowedImageCreator.class)
            {
                pf = PIXEL_FORMAT_INDEXED_GRAY;
                if (pf == null)
                {
                    int lut[] = new int[256];
                    for (int i = 0; i < lut.length; i++)
                    {
                        // Palette entry i is opaque gray with r = g = b = i, so a byte value maps
                        // to that gray level.
                        lut[i] = 255 << 24 | i << 16 | i << 8 | i;
                    }
                    pf = PixelFormat.createByteIndexedInstance(lut);
                    PIXEL_FORMAT_INDEXED_GRAY = pf; // write back
                }
            }
        }
        return pf;
    }

}
