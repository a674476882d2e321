package de.norraren.ikr.base.gui.image;

public class ImageFilterFactory {
	public static class Kernel {
		public static interface Calculator {
			/**
			 * relX and relY are offsets from the kernel centre, so a 3x3 kernel is asked for -1..1
			 * in each direction.
			 */
			public double get(final int relX, final int relY);
		}
		
		public static double[][] calculate(final int windowWidth, final int windowHeight, final Kernel.Calculator calculator) {
			if ((windowWidth < 1) || ((windowWidth % 2) != 1)) {
				throw new IllegalArgumentException("kernel width must be an odd natural number");
			}
			if ((windowHeight < 1) || ((windowHeight % 2) != 1)) {
				throw new IllegalArgumentException("kernel height must be an odd natural number");
			}
			final int Dx = (windowWidth - 1) / 2;
			final int Dy = (windowHeight - 1) / 2;
			double[][] kernel = new double[windowWidth][windowHeight];
			//iterate through window pixels from left to right, top to bottom
			for (int relX = -Dx ; relX <= Dx ; relX++) {
				for (int relY = -Dy ; relY <= Dy ; relY++) {
					//calculate values for center-relative points, store them at window-relative positions
					final int kx = Dx + relX;
					final int ky = Dy + relY;
					kernel[kx][ky] = calculator.get(relX, relY);
				}
			}
			return kernel;
		}
		
		/**
		 * Scales the entries so they sum to 1, which keeps mean brightness. A raw sum of 0 makes
		 * the entries non-finite.
		 */
		public static double[][] normalize(final /* do not modify */ double[][] rawKernel) {
			if (!PixelUtils.isRectangularMatrix(rawKernel)) {
				throw new IllegalArgumentException("kernel matrix must be rectangular");
			}
			final int width = rawKernel.length;
			final int height = rawKernel[0].length;
			
			//calculate sum of all pixels
			double sum = 0;
			for (int x = 0 ; x < width ; x++) {
				for (int y = 0 ; y < height ; y++) {
					sum += rawKernel[x][y];
				}
			}
			
			//divide each value by sum
			final double[][] normalKernel = new double[width][height];
			//iterate through kernel pixels from left to right, top to bottom
			for (int x = 0 ; x < width ; x++) {
				for (int y = 0 ; y < height ; y++) {
					normalKernel[x][y] = rawKernel[x][y] / sum;
				}
			}
			return normalKernel;
		}
		
		public static double apply(final /* do not modify */ double[][] kernel, final /* do not modify */ int[][] pixels) {
			return Kernel.apply(kernel, pixels, false);
		}
		
		/**
		 * With omitChecks the caller must guarantee rectangular matrices of equal size.
		 */
		public static double apply(final /* do not modify */ double[][] kernel, final /* do not modify */ int[][] pixels, final boolean omitChecks) {
			if (!omitChecks) {
				if (!PixelUtils.isRectangularMatrix(kernel)) {
					throw new IllegalArgumentException("kernel matrix must be rectangular");
				}
				if (!PixelUtils.isRectangularMatrix(pixels)) {
					throw new IllegalArgumentException("pixel matrix must be rectangular");
				}
				if ((kernel.length != pixels.length) || (kernel[0].length != pixels[0].length)) {
					throw new IllegalArgumentException("kernel and pixel matrices must be of identical size");
				}
			}
			
			//sum of element-wise products of kernel and pixels
			double result = 0;
			for (int x = 0; x < kernel.length; x++) {
				for (int y = 0; y < kernel[0].length; y++) {
					result += (kernel[x][y] * pixels[x][y]);
				}
			}
			return result;
		}
	}
	
	public static ImageFilter applyKernel(final double[][] kernel) {
		if (!PixelUtils.isRectangularMatrix(kernel)) {
			throw new IllegalArgumentException("kernel matrix must be rectangular");
		}
		// The kernel dimensions become the window dimensions, so even-sized kernels are rejected
		// by the ImageFilter constructor.
		return new ImageFilter(kernel.length, kernel[0].length) {
			protected int filterWindow(final /* do not modify */ int[][] window) {
				//apply kernel, rounding output value
				return (int) Math.round(Kernel.apply(kernel, window, true));
			}
		};
	}
	
	/**
	 * Pixels strictly above the threshold become 1. Pixels equal to it become 0.
	 */
	public static ImageFilter binarizeByAbsolute(final int intensityThreshold) {
		return new ImageFilter(1, 1) {
			protected int filterWindow(final /* do not modify */ int[][] window) {
				return (window[0][0] > intensityThreshold) ? 1 : 0;
			}
		};
	}
	
	public static ImageFilter binarizeByMaximum(final double maximumFactor) {
		return new ImageFilter(1, 1) {
			//cache of absolute intensity threshold for this period
			private int intensityThresholdCache;
			
			protected void prepareForMatrix(final /* do not modify */ int[][] matrix) {
				//determine maximum intensity value (pixel value)
				final int maximum = PixelUtils.maxPV(matrix);
				
				//cache threshold for this period
				this.intensityThresholdCache = (int) Math.round(maximumFactor * maximum);
			}
			protected int filterWindow(final /* do not modify */ int[][] window) {
				return (window[0][0] > this.intensityThresholdCache) ? 1 : 0;
			}
		};
	}
	
	public static ImageFilter binarizeByMedian(final double medianFactor) {
		return new ImageFilter(1, 1) {
			//cache of absolute intensity threshold for this period
			private int intensityThresholdCache;
			
			protected void prepareForMatrix(final /* do not modify */ int[][] matrix) {
				//determine median intensity value (pixel value)
				final double median = PixelUtils.medianPV(matrix);
				
				//FIXME: warn whether other than non-dark pixels are removed
				//FIXME: provide mitigation options: decrease medianFactor, or use minPV instead of medianPV
				//cache threshold for this period
				double ref = median;
				// The median is 0 when at least half the pixels are 0. In that case minPV is used
				// as the reference instead.
				if (ref == 0) {
					ref = PixelUtils.minPV(matrix, true);
				}
				this.intensityThresholdCache = (int) Math.round(medianFactor * ref);
			}
			protected int filterWindow(final /* do not modify */ int[][] window) {
				return (window[0][0] > this.intensityThresholdCache) ? 1 : 0;
			}
		};
	}
	
	public static ImageFilter binarizeByQuantile(final double p) {
		return new ImageFilter(1, 1) {
			//cache of absolute intensity threshold for this period
			private int intensityThresholdCache;
			
			protected void prepareForMatrix(final /* do not modify */ int[][] matrix) {
				//determine quantile value
				final int quantile = PixelUtils.quantilePV(matrix, p);
				
				//cache threshold for this period
				this.intensityThresholdCache = quantile;
			}
			protected int filterWindow(final /* do not modify */ int[][] window) {
				return (window[0][0] > this.intensityThresholdCache) ? 1 : 0;
			}
		};
	}
	
	public static ImageFilter gaussianBlur(final double sigma, final int windowWidth, final int windowHeight) {
		// Normalizing cancels the constant prefactor, so only the exponential shape matters.
		// Example: sigma 1 on 3x3 gives a centre weight of about 0.20.
		return ImageFilterFactory.applyKernel(Kernel.normalize(Kernel.calculate(windowWidth, windowHeight, (relX, relY) -> {
			return (1d / (Math.PI * 2d * Math.pow(sigma, 2))) * Math.exp(-(Math.pow(relX, 2d) + Math.pow(relY, 2d)) / (2d * Math.pow(sigma, 2)));
		})));
	}
	
	public static ImageFilter median(final int windowWidth, final int windowHeight) {
		return new ImageFilter(windowWidth, windowHeight) {
			protected int filterWindow(final /* do not modify */ int[][] window) {
				//FIXME: improve performance by sub-sampling window
				return (int) Math.round(PixelUtils.medianPV(window));
			}
		};
	}
	
	public static ImageFilter sobel2d() {
		return new ImageFilter(3, 3) {
			
			//FIXME: use the transposition operator to reduce code verbosity?
			private final double[][] KERNEL_X = new double[][] {
				new double[] {-1,  0,  1 },
				new double[] {-2,  0,  2 },
				new double[] {-1,  0,  1 }
			};
			private final double[][] KERNEL_Y = new double[][] {
				new double[] {-1, -2, -1 },
				new double[] { 0,  0,  0 },
				new double[] { 1,  2,  1 }
			};
			
			@Override
			protected int filterWindow(final /* do not modify */ int[][] window) {
				// FIXME: correct implementation of sobel-operator
				final double resultX = Kernel.apply(this.KERNEL_X, window, true);
				final double resultY = Kernel.apply(this.KERNEL_Y, window, true);
				
				//FIXME: valuate calculation
				return ((int) Math.round(Math.sqrt(Math.pow(resultX, 2) + Math.pow(resultY, 2))));
			}
		};
	}
	
	public static ImageFilter variance(final int windowWidth, final int windowHeight) {
		return new ImageFilter(windowWidth, windowHeight) {
			protected int filterWindow(final /* do not modify */ int[][] window) {
				// Rounded, so any variance below 0.5 becomes 0.
				return (int) Math.round(PixelUtils.variancePV(window));
			}
		};
	}
}
