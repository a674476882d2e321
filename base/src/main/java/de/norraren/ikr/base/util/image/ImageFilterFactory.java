package de.norraren.ikr.base.util.image;

/**
 * Provides factory methods to create extended {@link ImageFilter} instances.
 */
public class ImageFilterFactory {

    /**
     * Utility methods for use with two-dimensional kernels.
     * Kernel width and height must be odd positive integers
     * so that the central value can be taken as the origin.
     */
    public static class Kernel {

        /**
         * Lambda expression for calculating a two-dimensional real-valued kernel.
         */
        public interface Calculator {

            /**
             * Calculates the value for a single kernel location.
             * 
             * @param relX relative x coordinate (starting from central origin)
             * @param relY relative y coordinate (starting from central origin)
             */
            double get(int relX, int relY);

        }

        /**
         * Calculates kernel values using a custom algorithm.
         * 
         * @param width number of kernel values in horizontal direction (odd, positive)
         * @param height number of kernel values in vertical direction (odd, positive)
         * @param calculator calculator lambda producing kernel values based on indices
         * @return kernel 
         */
        public static double[][] calculate(int width, int height, Calculator calculator) {
            // validate parameters
            if (width < 1 || width % 2 != 1) {
                // Calculated kernels are limited to odd sizes, so the kernel has a centre cell.
                throw new IllegalArgumentException("kernel width must be an odd natural number");
            }
            if (height < 1 || height % 2 != 1) {
                throw new IllegalArgumentException("kernel height must be an odd natural number");
            }
            // get kernel bounds
            int ldx = (width - 1) / 2;
            int ldy = (height - 1) / 2;
            // create kernel matrix and fill with values using the calculator
            double[][] kernel = new double[width][height];
            for (int relX = -ldx; relX <= ldx; relX++) {
                for (int relY = -ldy; relY <= ldy; relY++) {
                    // The relative coordinate is shifted to an array index. For a width of 3, relX
                    // values -1..1 map to indices 0..2.
                    int kernelX = ldx + relX;
                    int kernelY = ldy + relY;
                    kernel[kernelX][kernelY] = calculator.get(relX, relY);
                }
            }
            // return the populated kernel
            return kernel;
        }

        /**
         * Normalizes a two-dimensional real-valued kernel.
         * 
         * The result kernel is created by multiplying every value in the source kernel
         * with the reciprocal of the sum of all values.
         * The values in the source kernel are left unchanged.
         * 
         * @param unnormalizedKernel source kernel to be normalized
         * @return normalized copy of source kernel
         */
        public static double[][] normalize(double[][] unnormalizedKernel) {
            // A copy is returned, so the source kernel can still be reused afterwards.
            if (!PixelUtils.isRectangularMatrix(unnormalizedKernel)) {
                throw new IllegalArgumentException("kernel matrix must be rectangular");
            }
            // get kernel size
            int kernelWidth = unnormalizedKernel.length;
            int kernelHeight = unnormalizedKernel[0].length;
            // calculate sum of all kernel values
            double valueSum = 0;
            for (int x = 0; x < kernelWidth; x++) {
                for (int y = 0; y < kernelHeight; y++) {
                    valueSum += unnormalizedKernel[x][y];
                }
            }
            // create normalized kernel matrix
            double[][] kernel = new double[kernelWidth][kernelHeight];
            for (int x = 0; x < kernelWidth; x++) {
                for (int y = 0; y < kernelHeight; y++) {
                    // If the values sum to 0, this division gives infinite or NaN entries.
                    kernel[x][y] = unnormalizedKernel[x][y] / valueSum;
                }
            }
            // done
            return kernel;
        }

        /**
         * Applies the kernel to a pixel value matrix.
         * 
         * The kernel and pixel value matrices must have the same size.
         * 
         * @param kernel kernel matrix
         * @param pixels pixel value matrix
         * @return sum of value-wise products
         */
        public static double apply(double[][] kernel, int[][] pixels) {
            return apply(kernel, pixels, false);
        }

        /**
         * Applies the kernel to a pixel value matrix, optionally without checking the parameters.
         * 
         * @see #apply(double[][], int[][])
         */
        public static double apply(double[][] kernel, int[][] pixels, boolean fast) {
            // validate parameters
            if (!fast) {
                // With fast set to true, the size checks are skipped. Callers must then guarantee
                // that both matrices have the same dimensions, or indexing fails or ignores cells.
                if (!PixelUtils.isRectangularMatrix(kernel)) {
                    throw new IllegalArgumentException("kernel matrix must be rectangular");
                }
                if (!PixelUtils.isRectangularMatrix(pixels)) {
                    throw new IllegalArgumentException("pixel matrix must be rectangular");
                }
                if (kernel.length != pixels.length || kernel[0].length != pixels[0].length) {
                    throw new IllegalArgumentException("kernel and pixel matrices must be of identical size");
                }
            }
            // apply kernel to pixel values
            double result = 0;
            for (int x = 0; x < kernel.length; x++) {
                for (int y = 0; y < kernel[0].length; y++) {
                    result += kernel[x][y] * pixels[x][y];
                }
            }
            // return the sum of products
            return result;
        }
    }

    /**
     * Creates an image filter which applies the given kernel to every window position
     * and replaces the central value with the product.
     * This is meant to be used with ready-made kernels like Gaussian blur algorithms.
     * 
     * @param kernel kernel matrix
     * @return image filter
     */
    public static ImageFilter applyKernel(double[][] kernel) {
        // validate parameters
        if (!PixelUtils.isRectangularMatrix(kernel)) {
            throw new IllegalArgumentException("kernel matrix must be rectangular");
        }
        // create filter
        return new ImageFilter(kernel.length, kernel[0].length) {
            // The window size is taken from the kernel dimensions, so the pixel window always
            // matches the kernel. That match is why the fast apply is used here. Even dimensions
            // are rejected by the ImageFilter constructor.
            @Override
            protected int filterWindow(int[][] pixels) {
                // The weighted sum is rounded to the nearest integer; for example, 12.5 becomes
                // 13.
                return (int)Math.round(Kernel.apply(kernel, pixels, true));
            }
        };
    }

    /**
     * Returns an image binarizing filter which compares every pixel value to a reference value.
     * 
     * @param reference reference value
     * @return as described
     */
    public static ImageFilter binarizeByAbsolute(int reference) {
        // A 1 x 1 window makes pixels[0][0] the pixel itself. The output is 1 only for values
        // strictly above the reference.
        return new ImageFilter(1, 1) {
            @Override
            protected int filterWindow(int[][] pixels) {
                return pixels[0][0] > reference ? 1 : 0;
            }
        };
    }

    /**
     * Returns an image binarizing filter which compares every pixel value to a specified fraction
     * of the matrix' maximum value.
     * 
     * @param fraction value between 0 and 1
     * @return as described
     */
    public static ImageFilter binarizeByMaximum(double fraction) {
        return new ImageFilter(1, 1) {
            // The reference is recomputed per matrix in prepareForMatrix() and kept in this
            // instance. Concurrent filter() calls on different matrices would therefore share it.
            // For example, a fraction of 0.5 with a maximum of 255 gives round(127.5) = 128, and
            // only values above 128 become 1.
            private int reference;
            @Override
            protected void prepareForMatrix(int[][] pixels) {
                // get max
                int max = PixelUtils.maxPV(pixels);
                // calculate reference
                reference = (int)Math.round(fraction * max);
            }
            @Override
            protected int filterWindow(int[][] pixels) {
                return pixels[0][0] > reference ? 1 : 0;
            }
        };
    }

    /**
     * Returns an image binarizing filter which compares every pixel value to a specified fraction
     * of the matrix' median pixel value.
     * 
     * If the median is 0, the minimum of the non-zero values is used instead.
     * 
     * @param fraction value between 0 and 1
     * @return as described
     */
    public static ImageFilter binarizeByMedian(double fraction) {
        return new ImageFilter(1, 1) {
            // The reference is stored per instance and recomputed for each matrix. For example, a
            // fraction of 0.8 with a median of 100 gives a reference of 80.
            private int reference;
            @Override
            protected void prepareForMatrix(int[][] pixels) {
                // get median
                double median = PixelUtils.medianPV(pixels);
                // if median is 0, get minimum of non-zero values instead
                if (median == 0) {
                    // Without this fallback, a median of 0 gives a reference of 0. Every positive
                    // pixel would then count as above the threshold.
                    median = PixelUtils.minPV(pixels, true);
                }
                // calculate reference
                reference = (int)Math.round(fraction * median);
            }
            @Override
            protected int filterWindow(int[][] pixels) {
                return pixels[0][0] > reference ? 1 : 0;
            }
        };
    }

    /**
     * Returns an image binarizing filter which compares every pixel value to the value
     * at the given quantile.
     * 
     * @param quantile quantile in the matrix' histogram (between 0 and 1)
     * @return as described
     */
    public static ImageFilter binarizeByQuantile(double quantile) {
        return new ImageFilter(1, 1) {
            // The threshold is a pixel value, not a fraction. Pixels equal to it become 0.
            private int threshold;
            @Override
            protected void prepareForMatrix(int[][] pixels) {
                threshold = PixelUtils.quantilePV(pixels, quantile);
            }
            @Override
            protected int filterWindow(int[][] pixels) {
                return pixels[0][0] > threshold ? 1 : 0;
            }
        };
    }

    /**
     * Returns a Gaussian blur filter with the given standard deviation and window size.
     * The parameters must satisfy the following conditions:
     * 
     * <li><code>standardDeviation > 0</code></li>
     * <li><code>windowWidth > 0 && windowWidth % 2 == 1</code></li>
     * <li><code>windowHeight > 0 && windowHeight % 2 == 1</code></li>
     * 
     * @param standardDeviation standard deviation of the Gaussian distribution
     * @param windowWidth width of the filter window in pixels (nonnegative, odd)
     * @param windowHeight height of the filter window in pixels (nonnegative, odd)
     * @return as described
     */
    public static ImageFilter gaussianBlur(double standardDeviation, int windowWidth, int windowHeight) {
        // generate Gaussian blur kernel
        double[][] kernel = Kernel.normalize(Kernel.calculate(windowWidth, windowHeight, (relX, relY) -> {
            // The leading factor cancels out in normalize(), so only the relative weights matter.
            // For sigma = 1 on 3 x 3, the weights are 1 at the centre, 0.607 at the edges and
            // 0.368 at the corners. The sum is about 4.90, so the normalized centre weight is
            // about 0.204.
            double sigma = standardDeviation;
            return (1 / (2 * Math.PI * Math.pow(sigma, 2)))
                    * Math.exp((-1 * (Math.pow(relX, 2) + Math.pow(relY, 2))) / (2 * Math.pow(sigma, 2)));
        }));
        // create image filter
        return applyKernel(kernel);
    }

    /**
     * Returns an image filter which replaces every pixel values with the median value
     * of its neighborhood.
     * 
     * @param windowWidth width of the filter window in pixels (nonnegative, odd)
     * @param windowHeight height of the filter window in pixels (nonnegative, odd)
     * @return as described
     */
    public static ImageFilter median(int windowWidth, int windowHeight) {
        return new ImageFilter(windowWidth, windowHeight) {
            @Override
            protected int filterWindow(int[][] pixels) {
                // For windows with an even number of values, the median may be fractional and is
                // rounded here.
                return (int)Math.round(PixelUtils.medianPV(pixels));
            }
        };
    }

    /**
     * Returns a Sobel operator filter.
     * The Sobel operator produces a two-dimensional gradient image.
     * 
     * @return as described
     */
    public static ImageFilter sobel2d() {
        // create Sobel filter
        return new ImageFilter(3, 3) {
            // Indexing is [x][y], so this kernel differences along y and KERNEL_Y differences
            // along x. The magnitude below is the same either way. Both kernels sum to 0, which is
            // why they are used without normalize().
            private final double[][] KERNEL_X = {{-1, 0, 1}, {-2, 0, 2}, {-1, 0, 1}};
            private final double[][] KERNEL_Y = {{-1, -2, -1}, {0, 0, 0}, {1, 2, 1}};
            @Override
            protected int filterWindow(int[][] pixels) {
                double resultX = Kernel.apply(KERNEL_X, pixels, true);
                double resultY = Kernel.apply(KERNEL_Y, pixels, true);
                // The gradient magnitude is the square root of the sum of squares. For example, a
                // window whose x = 0 column is 0 and whose x = 2 column is 10 gives 0 and 40, so
                // the result is 40. A flat window gives 0.
                return (int)Math.round(Math.sqrt(Math.pow(resultX, 2) + Math.pow(resultY, 2)));
            }
        };
    }

    /**
     * Returns an image filter which replaces every pixel value with the vairance value
     * of its neighborhood.
     * 
     * @param windowWidth width of the filter window in pixels (nonnegative, odd)
     * @param windowHeight height of the filter window in pixels (nonnegative, odd)
     * @return as described
     */
    public static ImageFilter variance(int windowWidth, int windowHeight) {
        return new ImageFilter(windowWidth, windowHeight) {
            @Override
            protected int filterWindow(int[][] pixels) {
                // The variance is in squared pixel units and rounded to int.
                return (int)Math.round(PixelUtils.variancePV(pixels));
            }
        };
    }

}
