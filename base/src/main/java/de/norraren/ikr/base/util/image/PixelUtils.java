package de.norraren.ikr.base.util.image;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;

// simple pixel data statistics and conversion helpers for pixel matrices
public class PixelUtils
{

    /**
     * The outer array holds columns, indexed as matrix[x][y]. Rectangular means no column is null
     * and every column has the length of column 0.
     */
    public static boolean isRectangularMatrix(int[][] matrix)
    {
        if (matrix == null || matrix.length == 0 || matrix[0] == null) return false; // matrix must not be null and at least provide one 1D array

        // Starts at 1 because column 0 is the reference length.
        for (int x = 1; x < matrix.length; x++) // check column lengths
        {
            if (matrix[x] == null || matrix[x].length != matrix[0].length) return false;
        }

        // all checks have passed
        return true;
    }

    public static boolean isRectangularMatrix(double[][] matrix)
    {
        if (matrix == null || matrix.length == 0 || matrix[0] == null) return false; // matrix must not be null and at least provide one 1D array

        for (int x = 1; x < matrix.length; x++) // check column lengths
        {
            if (matrix[x] == null || matrix[x].length != matrix[0].length) return false;
        }

        // all checks have passed
        return true;
    }

    /** Returns the minimal pixel value of a pixel matrix, i.e. the darkest pixel. */
    public static int minPV(int[][] matrix)
    {
        return minPV(matrix, false);
    }

    /** Returns the minimal pixel value of a pixel matrix, i.e. the darkest pixel. */
    public static int minPV(int[][] matrix, boolean positiveOnly)
    {
        if (!isRectangularMatrix(matrix))
            throw new IllegalArgumentException("pixel matrix must be rectangular");
        if (matrix.length < 1 || matrix[0].length < 1)
            throw new IllegalArgumentException("pixel matrix must not be empty");

        // If positiveOnly is set and no value is above zero, Integer.MAX_VALUE is returned
        // unchanged.
        int minPV = Integer.MAX_VALUE;
        for (int[] col : matrix)
        {
            for (int pv : col)
            {
                // With positiveOnly, zero and negative values are skipped.
                if (pv < minPV && (pv > 0 || !positiveOnly)) minPV = pv;
            }
        }

        return minPV;
    }

    /** Returns the minimal pixel value of a pixel matrix, i.e. the darkest pixel. */
    public static double minPV(double[][] matrix)
    {
        return minPV(matrix, false);
    }

    /** Returns the minimal pixel value of a pixel matrix, i.e. the darkest pixel. */
    public static double minPV(double[][] matrix, boolean positiveOnly)
    {
        if (!isRectangularMatrix(matrix))
            throw new IllegalArgumentException("pixel matrix must be rectangular");
        if (matrix.length < 1 || matrix[0].length < 1)
            throw new IllegalArgumentException("pixel matrix must not be empty");

        // If positiveOnly is set and no value is above zero, Double.MAX_VALUE is returned
        // unchanged.
        double minPV = Double.MAX_VALUE;
        for (double[] col : matrix)
        {
            for (double pv : col)
            {
                if (pv < minPV && (pv > 0 || !positiveOnly)) minPV = pv;
            }
        }

        return minPV;
    }

    /** Returns the maximal pixel value of a pixel matrix, i.e. the brightest pixel. */
    public static int maxPV(int[][] matrix)
    {
        if (!isRectangularMatrix(matrix))
            throw new IllegalArgumentException("pixel matrix must be rectangular");
        if (matrix.length < 1 || matrix[0].length < 1)
            throw new IllegalArgumentException("pixel matrix must not be empty");

        int maxPV = Integer.MIN_VALUE;
        for (int[] col : matrix)
        {
            for (int pv : col)
            {
                if (pv > maxPV) maxPV = pv;
            }
        }

        return maxPV;
    }

    /** Returns the maximal pixel value of a pixel matrix, i.e. the brightest pixel. */
    public static double maxPV(double[][] matrix)
    {
        if (!isRectangularMatrix(matrix))
            throw new IllegalArgumentException("pixel matrix must be rectangular");
        if (matrix.length < 1 || matrix[0].length < 1)
            throw new IllegalArgumentException("pixel matrix must not be empty");

        // Uses -Double.MAX_VALUE because Double.MIN_VALUE is the smallest positive double and
        // would hide all-negative matrices.
        double maxPV = -Double.MAX_VALUE;
        for (double[] col : matrix)
        {
            for (double pv : col)
            {
                if (pv > maxPV) maxPV = pv;
            }
        }

        return maxPV;
    }

    /** Returns the arithmetic mean of a pixel matrix' pixel values. */
    public static double meanPV(int[][] matrix)
    {
        if (!isRectangularMatrix(matrix))
            throw new IllegalArgumentException("pixel matrix must be rectangular");
        if (matrix.length < 1 || matrix[0].length < 1)
            throw new IllegalArgumentException("pixel matrix must not be empty");

        // The sum is a double so that adding many int pixels cannot overflow int.
        double mean = 0, sum = 0;
        for (int[] col : matrix)
        {
            for (int pv : col)
            {
                sum += pv;
            }
        }

        // The pixel count is width times height, which holds only because the matrix was checked
        // to be rectangular.
        mean = sum / (matrix.length * matrix[0].length);
        return mean;
    }

    /** Returns the median of a pixel matrix' pixel values. */
    public static double medianPV(int[][] matrix)
    {
        if (!isRectangularMatrix(matrix))
            throw new IllegalArgumentException("pixel matrix must be rectangular");
        if (matrix.length < 1 || matrix[0].length < 1)
            throw new IllegalArgumentException("pixel matrix must not be empty");

        int[] pixels = new int[matrix.length * matrix[0].length];

        // flatten pixel data
        int i = 0;
        for (int[] col : matrix)
        {
            for (int pv : col)
            {
                pixels[i++] = pv;
            }
        }
        // Sorts a flattened copy, so the input matrix keeps its order. Example: {1,3,5,7} gives a
        // median of 0.5 * (3 + 5) = 4.
        Arrays.sort(pixels);

        // return either the single middle value or the mean of the two middle values
        if (pixels.length % 2 == 1)
            return pixels[(pixels.length - 1)/2];
        else
            return 0.5 * (pixels[pixels.length/2] + pixels[pixels.length/2 - 1]);
    }

    /**
     * Returns an approximate quantile function for a pixel matrix' pixel values. Beware that the function's input
     * {@code p} must be in [0,1].
     */
    public static int quantilePV(int[][] matrix, double p)
    {
        if (!isRectangularMatrix(matrix))
            throw new IllegalArgumentException("pixel matrix must be rectangular");
        if (matrix.length < 1 || matrix[0].length < 1)
            throw new IllegalArgumentException("pixel matrix must not be empty");

        int[] pixels = new int[matrix.length * matrix[0].length];

        // flatten pixel data
        int i = 0;
        for (int[] col : matrix)
        {
            for (int pv : col)
            {
                pixels[i++] = pv;
            }
        }
        Arrays.sort(pixels);

        // this direct integer approximation of the quantile function is crude but fast
        int idx = (int) Math.ceil(p * pixels.length);
        // Clamps to a valid index, also for p outside [0,1]. Example with 10 pixels: p = 0.25
        // gives ceil(2.5) = 3, so pixels[3]; p = 1 gives 10, clamped to 9.
        idx = Math.max(Math.min(idx, pixels.length - 1), 0);
        return pixels[idx];
    }

    /** Returns the variance of a pixel matrix' pixel values. */
    public static double variancePV(int[][] matrix)
    {
        if (!isRectangularMatrix(matrix))
            throw new IllegalArgumentException("pixel matrix must be rectangular");
        if (matrix.length < 1 || matrix[0].length < 1)
            throw new IllegalArgumentException("pixel matrix must not be empty");

        // This is the population variance: it divides by N, not N - 1.
        double varPV = 0, mpv = meanPV(matrix);
        for (int[] col : matrix)
        {
            for (int pv : col)
            {
                varPV += Math.pow(pv - mpv, 2d);
            }
        }

        return varPV / (matrix.length * matrix[0].length);
    }

    /** Rotates the given matrix by 90° counter clockwise (ccw). */
    public static int[][] rotateCCW(int[][] matrix)
    {
        return rotate(matrix, true);
    }

    /** Rotates the given matrix by 90° clockwise (cw). */
    public static int[][] rotateCW(int[][] matrix)
    {
        return rotate(matrix, false);
    }

    /** Rotates the given matrix by 90° clockwise (cw) or counter clockwise (ccw). */
    private static int[][] rotate(int[][] matrix, boolean ccw)
    {
        if (!isRectangularMatrix(matrix))
            throw new IllegalArgumentException("pixel matrix must be rectangular");
        if (matrix.length < 1 || matrix[0].length < 1)
            throw new IllegalArgumentException("pixel matrix must not be empty");

        // The width is the column count and the height is the column length. Rotation swaps the
        // two, so a 2x3 matrix becomes 3x2.
        int origWidth = matrix.length;
        int origHeight = matrix[0].length;
        int rotWidth = origHeight;
        int rotHeight = origWidth;
        int[][] rotated = new int[rotWidth][rotHeight];

        for (int x = 0; x < rotWidth; x++)
        {
            for (int y = 0; y < rotHeight; y++)
            {
                // Counter clockwise: rotated column x holds element x of each original column,
                // read from the last column to the first. Clockwise reads the first column to the
                // last, taking element rotWidth - x - 1.
                if (ccw) rotated[x][y] = matrix[rotHeight - y - 1][x];
                else rotated[x][y] = matrix[y][rotWidth - x - 1];
            }
        }

        return rotated;
    }

    /**
     * Stretches the value range linearly so that the minimum becomes black and the maximum white,
     * then writes it through a 256-entry gray palette.
     */
    public static WritableImage makeImageFromPixelMatrix(int[][] matrix)
    {
        if (!isRectangularMatrix(matrix)) throw new IllegalArgumentException("pixel matrix must be rectangular");
        final int width = matrix.length;
        final int height = matrix[0].length;
        final int minPV = minPV(matrix);
        final int maxPV = maxPV(matrix);

        // One palette index per pixel, stored row by row at x + y * width, which makes the
        // scanline stride equal to width.
        byte[] pixels = new byte[width * height];
        for (int x = 0; x < width; x++)
        {
            for (int y = 0; y < height; y++)
            {
                // Example: min 100, max 300, value 200 gives round(127.5) = 128. The cast stores
                // 128..255 as negative bytes with the same bit pattern as the index.
                pixels[x + y * width] = (byte) Math.round(255d * ((double) (matrix[x][y] - minPV) / (maxPV - minPV)));
            }
        }

        int[] lut = new int[256];
        for (int i = 0; i < lut.length; i++)
        {
            // Palette entry i is opaque gray with r = g = b = i. For example, i = 128 gives
            // 0xFF808080.
            lut[i] = 255 << 24 | i << 16 | i << 8 | i;
        }

        PixelFormat<ByteBuffer> pixelFormat = PixelFormat.createByteIndexedInstance(lut);

        WritableImage image = new WritableImage(width, height);
        image.getPixelWriter().setPixels(0, 0, width, height, pixelFormat, pixels, 0, width);

        return image;
    }

    public static WritableImage makeImageFromPixelMatrix(double[][] matrix)
    {
        if (!isRectangularMatrix(matrix)) throw new IllegalArgumentException("pixel matrix must be rectangular");
        final int width = matrix.length;
        final int height = matrix[0].length;
        final double minPV = minPV(matrix);
        final double maxPV = maxPV(matrix);

        byte[] pixels = new byte[width * height];
        for (int x = 0; x < width; x++)
        {
            for (int y = 0; y < height; y++)
            {
                // Same linear stretch as for int matrices, done without an int-to-double cast
                // because the values are already double.
                pixels[x + y * width] = (byte) Math.round(255d * ((matrix[x][y] - minPV) / (maxPV - minPV)));
            }
        }

        int[] lut = new int[256];
        for (int i = 0; i < lut.length; i++)
        {
            lut[i] = 255 << 24 | i << 16 | i << 8 | i;
        }

        PixelFormat<ByteBuffer> pixelFormat = PixelFormat.createByteIndexedInstance(lut);

        WritableImage image = new WritableImage(width, height);
        image.getPixelWriter().setPixels(0, 0, width, height, pixelFormat, pixels, 0, width);

        return image;
    }

}
