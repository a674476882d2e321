package de.norraren.ikr.base.gui.image;

import java.util.stream.IntStream;

/**
 * Computes each output pixel from an odd-sized window centred on it. Matrices are indexed [x][y].
 */
public abstract class ImageFilter {
	private final int windowWidth;
	private final int windowHeight;
	
	protected ImageFilter(final int windowWidth, final int windowHeight) throws IllegalArgumentException {
		// Odd sizes give a single centre pixel. For example, width 5 reaches 2 columns on each
		// side.
		if ((windowWidth < 1) || ((windowWidth % 2) != 1)) {
			throw new IllegalArgumentException("window width must be an odd natural number");
		}
		
		if ((windowHeight < 1) || ((windowHeight % 2) != 1)) {
			throw new IllegalArgumentException("window height must be an odd natural number");
		}
		
		this.windowWidth = windowWidth;
		this.windowHeight = windowHeight;
	}
	
	protected ImageFilter(final int windowSize) throws IllegalArgumentException {
		if ((windowSize < 1) || ((windowSize % 2) != 1)) {
			throw new IllegalArgumentException("window size must be an odd natural number");
		}
		
		this.windowWidth = windowSize;
		this.windowHeight = windowSize;
	}
	
	public int getWindowWidth() {
		return this.windowWidth;
	}
	
	public int getWindowHeight() {
		return this.windowHeight;
	}
	
	/**
	 * Called once per filter() call, before any window is built, so whole-matrix values such as
	 * thresholds can be derived here.
	 */
	protected void prepareForMatrix(final /* do not modify */ int[][] matrix) {};
	
	/**
	 * Called concurrently from several threads, each with its own window array, so it must not
	 * write shared state.
	 */
	protected abstract int filterWindow(final /* do not modify */ int[][] window);
	
	public int[][] filter(final /* do not modify */ int[][] matrix) throws IllegalArgumentException {
		if (!PixelUtils.isRectangularMatrix(matrix)) {
			throw new IllegalArgumentException("pixel matrix must be rectangular");
		}
		final int matrixWidth = matrix.length;
		final int matrixHeight = matrix[0].length;
		if ((matrixWidth < this.windowWidth) || (matrixHeight < this.windowHeight)) {
			throw new IllegalArgumentException("pixel matrix is smaller (" + matrixWidth + " x " + matrixHeight + ") than window size (" + this.windowWidth + " x " + this.windowHeight + ")");
		}
		
		//init filter for this matrix
		this.prepareForMatrix(matrix);
		
		//init result matrix
		final int[][] result = new int[matrixWidth][matrixHeight];
		
		//iterate through matrix pixels from left to right, top to bottom
		final int Dx = (this.windowWidth - 1) / 2;
		final int Dy = (this.windowHeight - 1) / 2;
		// Columns run in parallel. Each task owns its window buffer and writes only its own result
		// column.
		IntStream.range(0, matrixWidth).parallel().forEach((cx) -> {
			final int[][] window = new int[this.windowWidth][this.windowHeight];
			for (int cy = 0 ; cy < matrixHeight ; cy++) {
				//build window
				for (int dx = -Dx ; dx <= Dx ; dx++) {
					for (int dy = -Dy ; dy <= Dy ; dy++) {
						final int wx = Dx + dx;
						final int wy = Dy + dy;
						
						//calculate center-relative point position for conversion from window-relative coordinates (wx, wy) to matrix-relative ones (mx, my)
						//FIXME: pad image in preparation step (also makes window screen display easier)
						int mx = cx + dx;
						int my = cy + dy;
						// "border effect"
						// using ...º e | 1 | e ...º e 1 | 2 | e ...º e | 3 | e ...
						// instead of ...0 0 | 1 | 0 0... 0 0 | 2 | 0 0... 0 0 | 3 | 0 0...
						// removes the artificial borders at the transitions
						if (mx < 0) {
							// Mirror without repeating the edge pixel: -1 -> 0 and -2 -> 1. With
							// width 4, 4 -> 3 and 5 -> 2. One reflection is enough because the
							// size check above keeps the reach inside the matrix.
							mx = -mx - 1;
						}
						if (mx >= matrixWidth) {
							mx = matrixWidth - 1 - (mx - matrixWidth);
						}
						if (my < 0) {
							my = -my - 1;
						}
						if (my >= matrixHeight) {
							my = matrixHeight - 1 - (my - matrixHeight);
						}
						
						//copy pixel value to window
						window[wx][wy] = matrix[mx][my];
					}
				}
				
				//filter window
				result[cx][cy] = this.filterWindow(window);
			}
		});
		return result;
	}
	
	public void filterInPlace(/* will be modified */ final int[][] matrix) throws IllegalArgumentException {
		// Filter into a new matrix first, because writing in place would feed already filtered
		// values into later windows.
		final int[][] result = this.filter(matrix);
		for (int x = 0 ; x < matrix.length ; x++) {
			System.arraycopy(result[x], 0, matrix[x], 0, matrix[x].length);
		}
	}
}
