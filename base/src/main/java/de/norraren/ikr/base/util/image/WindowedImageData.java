/*
 * Holds ready-to-write pixels with their size and window center and width, and copies them into a
 * JavaFX PixelWriter. The private constructor limits subclasses to the nested Byte and Int, which
 * differ only in the element type of the buffer. Buffers are kept by reference, not copied, so
 * later changes to the caller's array show up on the next write. The source is null for data that
 * WindowedImageCreator windowed itself.
 */
package de.norraren.ikr.base.util.image;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelWriter;

public abstract class WindowedImageData<T>
{

    private final T source;
    private final int imageWidth;
    private final int imageHeight;
    private final float windowCenter;
    private final float windowWidth;

    /**
     * One byte per pixel, decoded through pixelformat, such as the indexed gray palette the
     * creator builds.
     */
    public static class Byte<T> extends WindowedImageData<T>
    {
        private final PixelFormat<ByteBuffer> pixelformat;
        private final byte[] pixeldata;
        private final int offset;
        private final int scanlineStride;

        public Byte(T source, int imageWidth, int imageHeight, float windowCenter, float windowWidth, PixelFormat<ByteBuffer> pixelformat, byte[] pixeldata, int offset, int scanlineStride)
        {
            super(source, imageWidth, imageHeight, windowCenter, windowWidth);
            this.pixelformat = pixelformat;
            this.pixeldata = pixeldata;
            this.offset = offset;
            this.scanlineStride = scanlineStride;
        }

        @Override
        public void write(PixelWriter writer)
        {
            // Pixel x, y is read at offset + y * scanlineStride + x; with width 3, stride 4 and
            // offset 0, row 1 starts at index 4.
            writer.setPixels(0, 0, getImageWidth(), getImageHeight(), pixelformat, pixeldata, offset, scanlineStride);
        }
    }

    /**
     * One packed int per pixel; the creator supplies ARGB data.
     */
    public static class Int<T> extends WindowedImageData<T>
    {
        private final PixelFormat<IntBuffer> pixelformat;
        private final int[] pixeldata;
        private final int offset;
        private final int scanlineStride;

        public Int(T source, int imageWidth, int imageHeight, float windowCenter, float windowWidth, PixelFormat<IntBuffer> pixelformat, int[] pixeldata, int offset, int scanlineStride)
        {
            super(source, imageWidth, imageHeight, windowCenter, windowWidth);
            this.pixelformat = pixelformat;
            this.pixeldata = pixeldata;
            this.offset = offset;
            this.scanlineStride = scanlineStride;
        }

        @Override
        public void write(PixelWriter writer)
        {
            // Same layout as Byte, but offset and stride count ints rather than bytes.
            writer.setPixels(0, 0, getImageWidth(), getImageHeight(), pixelformat, pixeldata, offset, scanlineStride);
        }
    }

    private WindowedImageData(T source, int imageWidth, int imageHeight, float windowCenter, float windowWidth)
    {
        this.source = source;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.windowCenter = windowCenter;
        this.windowWidth = windowWidth;
    }

    public T getSource()
    {
        return source;
    }

    public int getImageWidth()
    {
        return imageWidth;
    }

    public int getImageHeight()
    {
        return imageHeight;
    }

    public float getWindowCenter()
    {
        return windowCenter;
    }

    public float getWindowWidth()
    {
        return windowWidth;
    }

    /**
     * Writes at 0, 0 over the full width and height, so the writer's image must be at least that
     * large.
     */
    public abstract void write(PixelWriter writer);

}
