package de.norraren.ikr.base.util.image;

import java.util.stream.IntStream;

/**
 * A rectangular image filter to be applied on integer pixel matrices.
 */
public abstract class ImageFilter {

    /**
     * Width of the filter window.
     * Must be a nonnegative odd number.
     */
    private final int windowWidth;

    /**
     * Height of the filter window.
     * Must be a nonnegative odd number.
     */
    private final int windowHeight;

    /**
     * Creates a new image filter.
     * 
     * @param windowWidth width of the filter window in pixels (nonnegative, odd)
     * @param windowHeight height of the filter window in pixels (nonnegative, odd)
     * @throws IllegalArgumentException if <i>windowWidth</i> or <i>windowHeight</i> are invalid
     */
    protected ImageFilter(int windowWidth, int windowHeight) throws IllegalArgumentException {
        // Width and height must be at least 1 and odd, so the window has a central pixel. For
        // example, 1, 3 and 5 pass, while 0 and 4 throw.
        if (windowWidth < 1 || windowWidth % 2 != 1) {
            throw new IllegalArgumentException("window width must be an odd natural number");
        }
        if (windowHeight < 1 || windowHeight % 2 != 1) {
            throw new IllegalArgumentException("window height must be an odd natural number");
        }
        this.windowWidth = windowWidth;
        this.windowHeight = windowHeight;
    }

    /**
     * Creates a new image filter.
     * 
     * @param windowSize size of the filter window in pixels (nonnegative, odd)
     * @throws IllegalArgumentException if <i>windowSize</i> is invalid
     */
    protected ImageFilter(int windowSize) throws IllegalArgumentException {
        if (windowSize < 1 || windowSize % 2 != 1) {
            throw new IllegalArgumentException("window size must be an odd natural number");
        }
        this.windowWidth = windowSize;
        this.windowHeight = windowSize;
    }

    /**
     * Gets the filter window width in pixels.
     */
    public int getWindowWidth() {
        return windowWidth;
    }

    /**
     * Gets the filter window height in pixels.
     */
    public int getWindowHeight() {
        return windowHeight;
    }

    /**
     * Filters an image and returns the filtered image.
     * The original image is left unchanged.
     * Pixels outside the image are set using mirroring, i.e. the closest pixel.
     * 
     * @param pixels pixel matrix of the image
     * @return the filtered pixel matrix
     */
    public int[][] filter(int[][] pixels) throws IllegalArgumentException {
        // validate matrix
        if (!PixelUtils.isRectangularMatrix(pixels)) {
            throw new IllegalArgumentException("pixel matrix must be rectangular");
        }
        // get image size
        int imageWidth = pixels.length;
        // The first index is x, so pixels.length is the width and pixels[0].length is the height.
        int imageHeight = pixels[0].length;
        // Mirroring reflects at most half a window past an edge, so this check guarantees that
        // every mirrored index lands inside the image.
        if (imageWidth < windowWidth || imageHeight < windowHeight) {
            throw new IllegalArgumentException("pixel matrix is smaller (" + imageWidth + " x " + imageHeight + ") than window size (" + windowWidth + " x " + windowHeight + ")");
        }
        // allow the filter to pre-calculate parameters for the current matrix
        prepareForMatrix(pixels);
        // create result matrix
        int[][] result = new int[imageWidth][imageHeight];
        // get filter window bounds
        int ldx = (windowWidth - 1) / 2;
        // Half-extents of the window; for example, a width of 5 gives ldx = 2, covering dx =
        // -2..2.
        int ldy = (windowHeight - 1) / 2;
        // apply the filter
        IntStream.range(0, imageWidth).parallel().forEach(cx -> {
            // Columns are filtered in parallel, so filterWindow() runs concurrently. Each task
            // gets its own window buffer, and each task writes only its own result column.
            int[][] filterWindow = new int[windowWidth][windowHeight];
            int cy;
            for (cy = 0; cy < imageHeight; cy++) {
                // fill filter window
                for (int dx = -ldx; dx <= ldx; dx++) {
                    for (int dy = -ldy; dy <= ldy; dy++) {
                        int wx = ldx + dx;
                        int wy = ldy + dy;
                        int ix = cx + dx;
                        int iy = cy + dy;
                        // Edges are mirrored including the edge pixel. For a width of 5, x = -1
                        // reads 0 and x = -2 reads 1; x = 5 reads 4 and x = 6 reads 3.
                        if (ix < 0) {
                            ix = -1 * ix - 1;
                        }
                        if (ix >= imageWidth) {
                            ix = imageWidth - 1 - (ix - imageWidth);
                        }
                        if (iy < 0) {
                            iy = -1 * iy - 1;
                        }
                        if (iy >= imageHeight) {
                            iy = imageHeight - 1 - (iy - imageHeight);
                        }
                        filterWindow[wx][wy] = pixels[ix][iy];
                    }
                }
                // filter
                result[cx][cy] = filterWindow(filterWindow);
            }
        });
        // return result image
        return result;
    }

    /**
     * Filters an image in-place.
     * 
     * The image is first filtered (see <code>filter()</code>) and
     * the result is then copied into the original matrix.
     * 
     * @param pixels pixel matrix of the image
     * @see #filter(int[][])
     */
    public void filterInPlace(int[][] pixels) throws IllegalArgumentException {
        // The filter result goes to a separate matrix first, so every window reads only unfiltered
        // neighbours. Copying the rows back afterwards keeps the caller's array references.
        int[][] result = filter(pixels);
        for (int x = 0; x < pixels.length; x++) {
            System.arraycopy(result[x], 0, pixels[x], 0, pixels[x].length);
        }
    }

    /**
     * Makes preparations for the filtering of the given pixel matrix.
     * This method is called before any filtering is performed.
     * To be overriden by implementations.
     * 
     * @param pixels pixel matrix to be processed
     */
    protected void prepareForMatrix(int[][] pixels) {}

    /**
     * Filters a single pixel window.
     * The method implementation must not modify the values in the pixel window.
     * 
     * @param pixels filter window
     * @return filtered pixel value
     */
    protected abstract int filterWindow(int[][] pixels);

}
