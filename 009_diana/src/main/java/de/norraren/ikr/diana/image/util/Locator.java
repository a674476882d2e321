/*
 * Locates rectangular objects in one slice of a DICOM image. It runs a four-stage filter pipeline
 * over the slice's pixel matrix, then flood-fills each remaining foreground region to get its
 * bounding rectangle. Each LocateRectangle subclass supplies the stages, an acceptance test in
 * pixels or millimetres, and a score; locateAllRectangles returns every accepted candidate and
 * locateRectangle the lowest-scoring one. locateSDNRArea chains configurations: a direct area
 * search first, then a test-tray search whose rectangle becomes the search area for an ROI that is
 * widened into the area. The configurations are inner classes, so the instance methods create them
 * while the static methods only use them.
 */
package de.norraren.ikr.diana.image.util;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageFrameset;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImagePixels;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageSize;
import de.norraren.ikr.base.util.image.ImageFilterFactory;
import de.norraren.ikr.base.util.image.ImagePixels;
import de.norraren.ikr.base.util.image.PixelUtils;
import de.norraren.ikr.diana.gui.util.Dialogs;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.image.ImageView;

public class Locator {
	
	private static final Logger LOG = Logger.getLogger(Locator.class.getName());
	
	/**
	 * Holds one search's inputs and its filter steps, which locateAllRectangles calls in the order
	 * smoothing, edge detection, binarization, noise reduction, each overwriting the matrix.
	 * Subclasses override a step with another filter, or with an empty body to skip it. As a
	 * Comparator it orders rectangles by objDelta, lowest first.
	 */
	public abstract class LocateRectangle implements Comparator<Rectangle> {
		private final ImagePixels imagePixels;
		private final DicomImageSize imageSize;
		private final int slice;
		private final Rectangle searchArea;
		
		public LocateRectangle(ImagePixels imagePixels, DicomImageSize imageSize, int slice, Rectangle searchArea) {
			this.imagePixels = imagePixels;
			this.imageSize = imageSize;
			this.slice = slice;
			this.searchArea = searchArea;
		}
		
		public LocateRectangle(ImagePixels imagePixels, DicomImageSize imageSize, int slice) {
			this.imagePixels = imagePixels;
			this.imageSize = imageSize;
			this.slice = slice;
			// Without an explicit area the whole slice is searched.
			this.searchArea = new Rectangle(0, 0, imageSize.getPixelCountX(), imageSize.getPixelCountY());
		}
		
		public ImagePixels getImagePixels() {
			return imagePixels;
		}
		
		public DicomImageSize getImageSize() {
			return imageSize;
		}
		
		public int getSlice() {
			return slice;
		}
		
		public Rectangle getSearchArea() {
			return searchArea;
		}
		
		public void initialSmoothing(int[][] pixels) {
			ImageFilterFactory.gaussianBlur(2.0, 11, 11).filterInPlace(pixels);
		}
		
		public void edgeDetection(int[][] pixels) {
			ImageFilterFactory.sobel2d().filterInPlace(pixels);
		}
		
		public void binarization(int[][] pixels) {
			ImageFilterFactory.binarizeByMedian(5.0).filterInPlace(pixels);
		}
		
		public void noiseReduction(int[][] pixels) {
			ImageFilterFactory.median(9, 9).filterInPlace(pixels);
		}
		
		public abstract boolean objValid(Rectangle obj);
		
		public abstract double objDelta(Rectangle obj);
		
		/**
		 * Only the scores are compared, so different rectangles with equal scores compare as 0;
		 * locateRectangle then keeps the one found first.
		 */
		@Override
		public int compare(Rectangle obj1, Rectangle obj2) {
			final double delta1 = objDelta(obj1);
			final double delta2 = objDelta(obj2);
			if (delta1 < delta2) {
				return -1;
			} else if (delta1 > delta2) {
				return 1;
			} else {
				return 0;
			}
		}
	}
	
	public class LocateTestTrayConf extends LocateRectangle {
		public final static double minSize = 60; // mm
		public final static double maxSize = 105; // mm
		public final static double minLengthQuotient = 0.9;
		public final static double maxLengthQuotient = 1.1;
		
		public LocateTestTrayConf(ImagePixels imagePixels, DicomImageSize imageSize, int slice) {
			super(imagePixels, imageSize, slice);
		}
		
		/**
		 * Accepts near-square objects whose width and height each lie between 60 and 105 mm. The
		 * quotient uses pixel counts, not millimetres. A zero height yields an infinite or NaN
		 * quotient, which fails the range checks.
		 */
		@Override
		public boolean objValid(Rectangle obj) {
			try {
				final double objWidth = getImageSize().convPixelXToMM(obj.width, getSlice());
				final double objHeight = getImageSize().convPixelYToMM(obj.height, getSlice());
				final double lengthQuotient = ((double) obj.width) / ((double) obj.height);
				return objWidth >= minSize && objWidth <= maxSize
						&& objHeight >= minSize && objHeight <= maxSize
						&& lengthQuotient >= minLengthQuotient && lengthQuotient <= maxLengthQuotient;
			} catch (DicomImageSize.ValueException ex) {
				LOG.log(Level.WARNING, "Could not calculate millimeter size of object.", ex);
				return false;
			}
		}

		/**
		 * Distance from a perfect square: 100 by 95 pixels gives a quotient of 1.0526 and a score
		 * of about 0.053, so the squarest tray wins.
		 */
		@Override
		public double objDelta(Rectangle obj) {
			final double lengthQuotient = ((double) obj.width) / ((double) obj.height);
			final double targetValue = 1;
			return Math.abs(lengthQuotient - targetValue);
		}
	}
	
	public class LocateSDNRAreaConf extends LocateRectangle {
		public final static double minSize = 30; // mm
		public final static double maxSize = 60; // mm
		public final static double minLengthQuotient = 1.7;
		public final static double maxLengthQuotient = 2.3;
		
		private final Predicate<Rectangle> validator;
		
		public LocateSDNRAreaConf(ImagePixels imagePixels, DicomImageSize imageSize, int slice, Predicate<Rectangle> validator) {
			super(imagePixels, imageSize, slice);
			this.validator = validator;
		}
		
		/**
		 * The area search uses a 5 by 5 variance filter in place of Sobel edges.
		 */
		@Override
		public void edgeDetection(int[][] pixels) {
			ImageFilterFactory.variance(5, 5).filterInPlace(pixels);
		}
		
		@Override
		public boolean objValid(Rectangle obj) {
			try {
				final double objSize = Math.max(
						getImageSize().convPixelXToMM(obj.width, getSlice()),
						getImageSize().convPixelYToMM(obj.height, getSlice())
				);
				final double lengthQuotient;
				if (getImageSize().getPixelCountX() > getImageSize().getPixelCountY()) {
					lengthQuotient = ((double) obj.width) / ((double) obj.height);
				} else {
					lengthQuotient = ((double) obj.height) / ((double) obj.width);
				}
				return objSize >= minSize && objSize <= maxSize
						&& lengthQuotient >= minLengthQuotient && lengthQuotient <= maxLengthQuotient
						&& validator.test(obj);
			} catch (DicomImageSize.ValueException ex) {
				LOG.log(Level.WARNING, "Could not calculate millimeter size of object.", ex);
				return false;
			}
		}

		/**
		 * Pixel area as score, so the smallest valid candidate is chosen.
		 */
		@Override
		public double objDelta(Rectangle obj) {
			return obj.width * obj.height;
		}
	}
	
	/**
	 * Looks for a square ROI of 20 to 30 mm per side; locateSDNRArea passes the test tray as
	 * search area. The ROI is only accepted if it can be doubled into an area that stays inside
	 * the search area and passes the validator.
	 */
	public class LocateSDNRRoiConf extends LocateRectangle {
		public final static double minSize = 20; // mm
		public final static double maxSize = 30; // mm
		public final static double minLengthQuotient = 0.9;
		public final static double maxLengthQuotient = 1.1;
		
		private final Predicate<Rectangle> validator;
		
		public LocateSDNRRoiConf(ImagePixels imagePixels, DicomImageSize imageSize, int slice, Rectangle searchArea, Predicate<Rectangle> validator) {
			super(imagePixels, imageSize, slice, searchArea);
			this.validator = validator;
		}
		
		@Override
		public boolean objValid(Rectangle obj) {
			try {
				final double objWidth = getImageSize().convPixelXToMM(obj.width, getSlice());
				final double objHeight = getImageSize().convPixelYToMM(obj.height, getSlice());
				final double lengthQuotient = ((double) obj.width) / ((double) obj.height);
				final Rectangle sdnrArea = makeSDNRAreaFromRoi(obj);
				return objWidth >= minSize && objWidth <= maxSize
						&& objHeight >= minSize && objHeight <= maxSize
						&& lengthQuotient >= minLengthQuotient && lengthQuotient <= maxLengthQuotient
						&& sdnrArea != null && validator.test(sdnrArea);
			} catch (DicomImageSize.ValueException ex) {
				LOG.log(Level.WARNING, "Could not calculate millimeter size of object.", ex);
				return false;
			}
		}

		@Override
		public double objDelta(Rectangle obj) {
			return obj.width * obj.height;
		}
		
		/**
		 * Doubles the ROI along the image's longer axis (horizontal when the image is square),
		 * growing towards the search area's centre. An ROI before the centre is extended forward;
		 * otherwise it is also shifted back by its own size. With a centre at x 100, x 50 width 20
		 * gives x 50 width 40, and x 120 width 20 gives x 100 width 40.
		 */
		public Rectangle makeSDNRAreaFromRoi(Rectangle roi) {
			final Rectangle area = new Rectangle(roi);
			if (getImageSize().getPixelCountY() > getImageSize().getPixelCountX()) {
				if (roi.getCenterY() < getSearchArea().getCenterY()) {
					area.height = 2*area.height;
				} else {
					area.y -= area.height;
					area.height = 2*area.height;
				}
			} else {
				if (roi.getCenterX() < getSearchArea().getCenterX()) {
					area.width = 2*area.width;
				} else {
					area.x -= area.width;
					area.width = 2*area.width;
				}
			}
			// getMaxX is x plus width, so an area ending exactly on the search area's edge still
			// fits; anything beyond gives null.
			if (area.getMinX() < getSearchArea().getMinX() || area.getMinY() < getSearchArea().getMinY() || area.getMaxX() > getSearchArea().getMaxX() || area.getMaxY() > getSearchArea().getMaxY()) {
				return null;
			} else {
				return area;
			}
		}
	}
	
	/**
	 * The step wedge search skips smoothing and noise reduction, uses an 11 by 11 variance filter
	 * and binarizes at the 0.95 quantile.
	 */
	public class LocateStepWedgeConf extends LocateRectangle {
		public final static double minLengthQuotient = 3.25;
		public final static double maxLengthQuotient = 4.0;
		public final static double minAreaFraction = 0.1;
		public final static double maxAreaFraction = 0.25;
		
		public LocateStepWedgeConf(ImagePixels imagePixels, DicomImageSize imageSize, int slice) {
			super(imagePixels, imageSize, slice);
		}

		@Override
		public void initialSmoothing(int[][] pixels) {
		}
		
		@Override
		public void edgeDetection(int[][] pixels) {
			ImageFilterFactory.variance(11, 11).filterInPlace(pixels);
		}
		
		@Override
		public void binarization(int[][] pixels) {
			ImageFilterFactory.binarizeByQuantile(0.95).filterInPlace(pixels);
		}
		
		@Override
		public void noiseReduction(int[][] pixels) {
		}
		
		@Override
		public boolean objValid(Rectangle obj) {
			if (obj.width != 0 && obj.height != 0) {
				final double lengthQuotient;
				if (getImageSize().getPixelCountX() > getImageSize().getPixelCountY()) {
					lengthQuotient = ((double) obj.width) / ((double) obj.height);
				} else {
					lengthQuotient = ((double) obj.height) / ((double) obj.width);
				}
				final int imgArea = getImageSize().getPixelCountX() * getImageSize().getPixelCountY();
				final int objArea = obj.width * obj.height;
				final double areaFraction = ((double) objArea) / ((double) imgArea);
				return lengthQuotient >= minLengthQuotient && lengthQuotient <= maxLengthQuotient
						&& areaFraction >= minAreaFraction && areaFraction <= maxAreaFraction;
			} else {
				return false;
			}
		}

		@Override
		public double objDelta(Rectangle obj) {
			return obj.width * obj.height;
		}
	}
	
	/**
	 * Finds small blobs of 0.5 to 2.5 mm on each side within the given area, with no initial
	 * smoothing and a smaller 5 by 5 median.
	 */
	public class LocateSpheresConf extends LocateRectangle {
		public final static double minSize = 0.5; // mm
		public final static double maxSize = 2.5; // mm
		
		public LocateSpheresConf(ImagePixels imagePixels, DicomImageSize imageSize, int slice, Rectangle searchArea) {
			super(imagePixels, imageSize, slice, searchArea);
		}

		@Override
		public void initialSmoothing(int[][] pixels) {
		}
		
		@Override
		public void noiseReduction(int[][] pixels) {
			ImageFilterFactory.median(5, 5).filterInPlace(pixels);
		}
		
		@Override
		public boolean objValid(Rectangle obj) {
			try {
				final double width = getImageSize().convPixelXToMM(obj.width, getSlice());
				final double height = getImageSize().convPixelYToMM(obj.height, getSlice());
				return width >= minSize && width <= maxSize && height >= minSize && height <= maxSize;
			} catch (DicomImageSize.ValueException ex) {
				LOG.log(Level.WARNING, "Could not calculate millimeter size of object.", ex);
				return false;
			}
		}
		
		@Override
		public double objDelta(Rectangle obj) {
			return 0;
		}
	}
	
	/**
	 * Filters the matrix returned by get() in place. The scan runs column by column, x outer and y
	 * inner, over the search area. Each surviving foreground pixel starts a flood fill that zeroes
	 * its whole region, rejected or not, so later scan positions skip regions already measured.
	 * Returns an empty list if nothing passes.
	 */
	public static List<Rectangle> locateAllRectangles(LocateRectangle conf) {
		final int[][] pixels = conf.getImagePixels().get();
		
		conf.initialSmoothing(pixels);
		
		conf.edgeDetection(pixels);

		conf.binarization(pixels);
		
		conf.noiseReduction(pixels);

		final Rectangle searchArea = conf.getSearchArea();
		final List<Rectangle> objects = new ArrayList<>();
		for (int x = searchArea.x; x < searchArea.getMaxX(); x++) {
			for (int y = searchArea.y; y < searchArea.getMaxY(); y++) {
				// pixels is indexed [x][y], column first.
				if (pixels[x][y] > 0) {
					final Rectangle obj = getConvexHullOfObject(pixels, searchArea, new Point(x, y));
					if (obj != null && conf.objValid(obj)) {
						objects.add(obj);
					}
				}
			}
		}
		
		return objects;
	}
	
	/**
	 * Shows a matrix in an info dialog, scaled to 1000 pixels high with its aspect ratio kept.
	 */
	private static void displayPixels(int[][] pixels, String title) {
		final ImageView iv = new ImageView(PixelUtils.makeImageFromPixelMatrix(pixels));
		iv.setPreserveRatio(true);
		iv.setFitHeight(1000);
		Dialogs.showInfo(title, iv);
	}
	
	/**
	 * Linear minimum over the candidates: null when none is valid, and on ties the first found in
	 * scan order wins.
	 */
	public static Rectangle locateRectangle(LocateRectangle conf) {
		Rectangle bestObj = null;
		for (Rectangle obj : locateAllRectangles(conf)) {
			if (bestObj == null || conf.compare(obj, bestObj) < 0) {
				bestObj = obj;
			}
		}
		return bestObj;
	}
	
	// Flood-fills the object containing src (clearing its pixels) and returns its bounding rectangle
	private static Rectangle getConvexHullOfObject(int[][] pixels, Rectangle searchArea, Point src) {
		// Coordinates are kept as shorts, so the matrix must stay below 32768 in each direction.
		Stack<short[]> pixelStack = new Stack<>();
		Rectangle hull = null;
		
		final int pixelValue = pixels[src.x][src.y];
		
		// A zero start gives a null hull and an empty stack; the scan only calls this for positive
		// pixels.
		if (pixelValue != 0) {
			// The hull starts at zero size, so its width and height end as max minus min: a region
			// spanning x 3 to 5 yields x 3 and width 2, and a single pixel gives 0 by 0.
			hull = new Rectangle(src);
			pixelStack.push(new short[] { (short) src.x, (short) src.y });
		}
		
		while (!pixelStack.empty()) {
			final short[] coord = pixelStack.pop();
			final short x = coord[0];
			final short y = coord[1];
			
			// Zeroing on pop prevents endless revisits; a pixel pushed twice is handled again,
			// which only repeats the bounds check.
			pixels[x][y] = 0;
			
			if (x < hull.x) {
				hull.width += hull.x - x;
				hull.x = x;
			}
			
			if (y < hull.y) {
				hull.height += hull.y - y;
				hull.y = y;
			}
			
			if (x > hull.x + hull.width) {
				hull.width += x - (hull.x + hull.width);
			}
			
			if (y > hull.y + hull.height) {
				hull.height += y - (hull.y + hull.height);
			}
			
			// Growth is four-connected, limited to the search area and to pixels equal to the
			// start value.
			if (x-1 >= searchArea.getMinX() && pixels[x-1][y] == pixelValue) {
				pixelStack.push(new short[] { (short) (x-1), y });
			}

			if (x+1 < searchArea.getMaxX() && pixels[x+1][y] == pixelValue) {
				pixelStack.push(new short[] { (short) (x+1), y });
			}
			
			if (y-1 >= searchArea.getMinY() && pixels[x][y-1] == pixelValue) {
				pixelStack.push(new short[] { x, (short) (y-1) });
			}
			
			if (y+1 < searchArea.getMaxY() && pixels[x][y+1] == pixelValue) {
				pixelStack.push(new short[] { x, (short) (y+1) });
			}
		}
		
		pixelStack = null;
		
		return hull;
	}

	/**
	 * Returns null when no tray passes.
	 */
	public Rectangle locateTestTray(DicomImageFrameset dicomFrameset, int slice) throws IOException {
		return locateRectangle(new LocateTestTrayConf(
			dicomFrameset.getPixels(slice),
			dicomFrameset.getDicomImage().getImageSize(),
			slice
		));
	}
	
	/**
	 * Falls back to the test tray only when the direct search finds nothing; if the tray or the
	 * ROI is not found, the result stays null.
	 */
	public Rectangle locateSDNRArea(DicomImageFrameset dicomFrameset, int slice, Predicate<Rectangle> validator) throws IOException {
		final DicomImagePixels imagePixels = dicomFrameset.getPixels(slice);
		final DicomImageSize imageSize = dicomFrameset.getDicomImage().getImageSize();
		Rectangle area = locateRectangle(new LocateSDNRAreaConf(imagePixels, imageSize, slice, validator));
		if (area == null) {
			final Rectangle testTray = locateTestTray(dicomFrameset, slice);
			if (testTray != null) {
				final LocateSDNRRoiConf locateRoiConf = new LocateSDNRRoiConf(imagePixels, imageSize, slice, testTray, validator);
				final Rectangle roi = locateRectangle(locateRoiConf);
				if (roi != null) {
					// The ROI already passed objValid, which requires this conversion to be
					// non-null, so area is set here.
					area = locateRoiConf.makeSDNRAreaFromRoi(roi);
				}
			}
		}
		return area;
	}
	
	public Rectangle locateStepWedge(DicomImageFrameset dicomFrameset, int slice) throws IOException {
		return locateRectangle(new LocateStepWedgeConf(
			dicomFrameset.getPixels(slice),
			dicomFrameset.getDicomImage().getImageSize(),
			slice
		));
	}

	/**
	 * Returns every sphere-sized region inside searchArea, or an empty list.
	 */
	public List<Rectangle> locateAllSpheres(DicomImageFrameset dicomFrameset, int slice, Rectangle searchArea) throws IOException {
		return locateAllRectangles(new LocateSpheresConf(
			dicomFrameset.getPixels(slice),
			dicomFrameset.getDicomImage().getImageSize(),
			slice,
			searchArea
		));
	}
}
