/*
 * Builds, for each ROI kind, a JavaFX string binding that formats the ROI's geometry in pixels,
 * and also in millimetres when a converter is given, then appends pixel-value statistics from the
 * view's current frame. apply picks a branch by the ROI's runtime type. Each binding depends on
 * the ROI's coordinate properties, its being-modified flag, and the view's frameset and frame
 * index, so the text is recomputed whenever any of them changes. Every branch calls
 * getPixelStatsFor, which returns a single space when it has no statistics to show.
 */
package de.norraren.ikr.base.gui.elements;

import de.norraren.ikr.base.util.ShapeUtils;
import de.norraren.ikr.base.util.image.ImagePixelStatistics;
import de.norraren.ikr.base.util.image.ImagePixels;
import de.norraren.ikr.base.util.image.PixelImageStack;

import java.awt.Shape;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableStringValue;
import javafx.collections.ObservableList;
import javafx.scene.image.Image;

/**
 * Creates an {@link ObservableStringValue} for an {@link InteractiveShapeRoi}
 * that displays width, height, area, etc sensibly for different ROI types,
 * adhering to optionally set image geometry and pixel data of a {@link FramesetView}.
 * 
 */
public class FramesetViewRoiStatsGenerator implements Function<InteractiveShapeRoi, ObservableStringValue> {

	/**
	 * Converts pixel measures to millimetres separately per axis, so pixels need not be square.
	 */
	public static interface GeometryConverter {

		public double convPixelXToMM(double pixelX);

		public double convPixelYToMM(double pixelY);

		/**
		 * Treats the conversion as a linear scale and multiplies the area by the size of one pixel
		 * on each axis, e.g. 0.5 mm by 0.25 mm pixels turn an area of 100 into 100*0.5*0.25 = 12.5
		 * mm². A non-finite area or pixel size gives NaN.
		 */
		public default double convPixelAreaToMM2(double pixelArea) {
			if (!Double.isFinite(pixelArea))
				return Double.NaN;
			final double pixelXmm = convPixelXToMM(1);
			final double pixelYmm = convPixelYToMM(1);
			if (!Double.isFinite(pixelXmm) || !Double.isFinite(pixelYmm))
				return Double.NaN;
			return pixelArea * pixelXmm * pixelYmm;
		}
	}

	private static final Logger LOG = Logger.getLogger(FramesetViewRoiStatsGenerator.class.getName());

	private final FramesetView framesetView;

	/**
	 * When null, all millimetre values are left out of the text; the one-argument constructor sets
	 * this.
	 */
	private final GeometryConverter geometryConverter;

	public FramesetViewRoiStatsGenerator(FramesetView framesetView, GeometryConverter geometryConverter) {
		this.framesetView = framesetView;
		this.geometryConverter = geometryConverter;
	}

	public FramesetViewRoiStatsGenerator(FramesetView framesetView) {
		this(framesetView, null);
	}

	@Override
	public ObservableStringValue apply(InteractiveShapeRoi roi) {
		if (roi instanceof RectangleRoi) {
			final RectangleRoi rect = (RectangleRoi) roi;
			// Listing the frameset and frame index as dependencies makes the pixel statistics
			// follow frame changes, not only ROI edits.
			return Bindings.createStringBinding(() -> {
				final int widthPix = rect.getWidth();
				final int heightPix = rect.getHeight();
				final double areaPix = rect.getArea();
				if (geometryConverter != null) {
					final double widthMM = geometryConverter.convPixelXToMM(widthPix);
					final double heightMM = geometryConverter.convPixelYToMM(heightPix);
					final double areaMM2 = geometryConverter.convPixelAreaToMM2(areaPix);
					return String.format("x %d, y %d, width %d (%.2f mm), height %d (%.2f mm), area %.0f (%.2f mm²)\n",
							rect.getX(), rect.getY(), widthPix, widthMM, heightPix, heightMM, areaPix, areaMM2)
							+ getPixelStatsFor(roi);
				}
				else {
					return String.format("x %d, y %d, width %d, height %d, area %.0f\n", rect.getX(), rect.getY(),
							widthPix, heightPix, areaPix) + getPixelStatsFor(roi);
				}
			}, rect.xProperty(), rect.yProperty(), rect.widthProperty(), rect.heightProperty(),
					roi.isBeingModifiedProperty(), framesetView.framesetProperty(), framesetView.frameIndexProperty());
		}
		else if (roi instanceof CircleRoi) {
			final CircleRoi circle = (CircleRoi) roi;
			return Bindings.createStringBinding(() -> {
				final int radiusPix = circle.getRadius();
				final double areaPix = circle.getArea();
				if (geometryConverter != null) {
					final double radiusMMx = geometryConverter.convPixelXToMM(radiusPix);
					final double radiusMMy = geometryConverter.convPixelYToMM(radiusPix);
					final double areaMM2 = geometryConverter.convPixelAreaToMM2(areaPix);

					// If the axes scale differently, both radius values are shown, e.g. radius 10
					// with 0.5 and 0.25 mm pixels gives "5.00 mm / 2.50 mm".
					if (radiusMMx != radiusMMy) {
						return String.format("cx %d, cy %d, radius %d (%.2f mm / %.2f mm), area %.0f (%.2f mm²)\n",
								circle.getCenterX(), circle.getCenterY(), radiusPix, radiusMMx, radiusMMy, areaPix,
								areaMM2) + getPixelStatsFor(roi);
					}
					else {
						return String.format("cx %d, cy %d, radius %d (%.2f mm), area %.0f (%.2f mm²)\n",
								circle.getCenterX(), circle.getCenterY(), radiusPix, radiusMMx, areaPix, areaMM2)
								+ getPixelStatsFor(roi);
					}
				}
				else {
					return String.format("cx %d, cy %d, radius %d, area %.0f\n", circle.getCenterX(), circle.getCenterY(),
							radiusPix, areaPix) + getPixelStatsFor(roi);
				}
			}, circle.centerXProperty(), circle.centerYProperty(), circle.radiusProperty(), roi.isBeingModifiedProperty(),
					framesetView.framesetProperty(), framesetView.frameIndexProperty());
		}
		else if (roi instanceof PolygonRoi) {
			final PolygonRoi polygon = (PolygonRoi) roi;
			// The vertex list itself is a dependency, so adding or removing vertices invalidates
			// the text.
			return Bindings.createStringBinding(() -> {
				final double areaPix = polygon.getArea();
				if (geometryConverter != null) {
					final double areaMM2 = geometryConverter.convPixelAreaToMM2(areaPix);
					return String.format("vertices %d, area %.0f (%.2f mm²)\n", polygon.getVertices().size(), areaPix,
							areaMM2) + getPixelStatsFor(roi);
				}
				else {
					return String.format("vertices %d, area %.0f\n", polygon.getVertices().size(), areaPix)
							+ getPixelStatsFor(roi);
				}
			}, polygon.getVertices(), roi.isBeingModifiedProperty(), framesetView.framesetProperty(),
					framesetView.frameIndexProperty());
		}
		else if (roi instanceof LineRoi) {
			final LineRoi line = (LineRoi) roi;
			return Bindings.createStringBinding(() -> {
				final int deltaXPix = line.getDeltaX();
				final int deltaYPix = line.getDeltaY();
				final double lengthPix = LineRoi.calcLength(deltaXPix, deltaYPix);
				if (geometryConverter != null) {
					final double deltaXmm = geometryConverter.convPixelXToMM(deltaXPix);
					final double deltaYmm = geometryConverter.convPixelYToMM(deltaYPix);
					// The length is computed from the converted deltas rather than by converting
					// the pixel length, which keeps it correct for non-square pixels. For example,
					// deltas 3 and 4 with 0.5 and 1 mm pixels become 1.5 and 4 mm, giving about
					// 4.27 mm.
					final double lengthMM = LineRoi.calcLength(deltaXmm, deltaYmm);
					return String.format(
							"x1 %d, y1 %d, x2 %d, y2 %d, length %.0f (%.2f mm), angle %.2f°\n", line.getStartX(),
							line.getStartY(), line.getEndX(), line.getEndY(), lengthPix, lengthMM, line.getVisualAngleDeg())
							+ getPixelStatsFor(roi);
				}
				else {
					return String.format("x1 %d, y1 %d, x2 %d, y2 %d, length %.0f, angle %.2f°\n", line.getStartX(),
							line.getStartY(), line.getEndX(), line.getEndY(), lengthPix, line.getVisualAngleDeg())
							+ getPixelStatsFor(roi);
				}
			}, line.startXProperty(), line.startYProperty(), line.endXProperty(), line.endYProperty(),
					roi.isBeingModifiedProperty(), framesetView.framesetProperty(), framesetView.frameIndexProperty());
		}
		else if (roi instanceof PointRoi) {
			final PointRoi point = (PointRoi) roi;
			return Bindings.createStringBinding(() -> {
				return String.format("x %d, y %d\n", point.getX(), point.getY()) + getPixelStatsFor(roi);
			}, point.xProperty(), point.yProperty(), roi.isBeingModifiedProperty(), framesetView.framesetProperty(),
					framesetView.frameIndexProperty());
		}
		// Any other ROI type gets no binding, so callers must handle null.
		return null;
	}

	/**
	 * Returns one text line of pixel values for the ROI. A single space stands for "nothing to
	 * show", so the caller's concatenation always has text after the newline.
	 */
	private String getPixelStatsFor(InteractiveShapeRoi roi) {
		// Skips the statistics while the ROI is being dragged. Because the modified flag is a
		// binding dependency, the statistics appear once the edit ends.
		if (roi.isBeingModified())
			return " ";

		try {
			final ObservableList<Image> frameset = framesetView.getFrameset();
			// Only a PixelImageStack frameset gives access to raw pixel data; plain images yield
			// no statistics.
			if (!(frameset instanceof PixelImageStack)) {
				return " ";
			}
			final ImagePixels pixels = ((PixelImageStack) frameset).getPixels(framesetView.getFrameIndex());
			if (pixels == null)
				return " ";

			// Area-like ROIs get mean, min, max, standard deviation and SNR over the pixels inside
			// their shape.
			if (roi instanceof RectangleRoi || roi instanceof CircleRoi || roi instanceof PolygonRoi) {
				final Shape shape = roi.getShape();
				// An empty shape, such as a zero-size rectangle, is skipped before statistics are
				// computed.
				if (shape == null || ShapeUtils.isEmpty(shape)) {
					return " ";
				}
				final ImagePixelStatistics stats = pixels.getStatistics(shape);
				if (stats == null)
					return " ";

				return String.format("PV mean %.2f, min %d, max %d, sd %.2f, snr %.2f", stats.getMeanPV(),
						stats.getMinPV(), stats.getMaxPV(), stats.getSD(), stats.getSNR());
			}

			else if (roi instanceof PointRoi) {
				final PointRoi point = (PointRoi) roi;
				// A point reports the single pixel value at its coordinates.
				return String.format("PV %d", pixels.get(point.getX(), point.getY()));
			}
		}
		catch (Exception ex) {
			// Any failure, such as a point outside the frame, is logged and the method falls
			// through to the blank result, so the binding still yields text.
			LOG.log(Level.WARNING, "failed to calculate pixel stats for ROI " + roi, ex);
		}

		// LineRoi and any other type fall through to here, since no pixel statistics are computed
		// for them.
		return " ";
	}

}
