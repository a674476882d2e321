/*
 * Builds a live text summary for an interactive region of interest on a frameset view. `apply`
 * picks the ROI subtype and returns a JavaFX string binding that recomputes when the ROI geometry,
 * its being-modified flag, the view's frameset or its frame index change. Each summary has a
 * geometry line, with millimetre values added only when a `GeometryConverter` is present.
 * `getPixelStatsFor` then appends pixel-value statistics read from the current frame, but only
 * when the frameset is a `PixelImageStack`.
 */
package de.norraren.ikr.base.gui.elements;

import de.norraren.ikr.base.gui.geometry.ShapeUtils;
import de.norraren.ikr.base.gui.image.ImagePixelStatistics;
import de.norraren.ikr.base.gui.image.ImagePixels;
import de.norraren.ikr.base.gui.image.PixelImageStack;

import java.awt.Shape;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableStringValue;
import javafx.collections.ObservableList;

public class FramesetViewRoiStatsGenerator implements Function<InteractiveShapeRoi<?,?,?,?>, ObservableStringValue> {

    /**
     * Pixel-to-millimetre conversion, kept separate per axis so that pixels with different x and y
     * spacing are handled.
     */
    public static interface GeometryConverter {
        double convPixelXToMM(double pixelX);
        double convPixelYToMM(double pixelY);

        /**
         * Converts an area by multiplying the pixel count by the millimetre length of one pixel on
         * each axis. For example, 200 pixels at 0.5 mm by 0.25 mm gives 25 mm². It returns NaN if
         * the count or either one-pixel length is not finite.
         */
        default double convPixelAreaToMM2(final double pixelCount) {
            if (Double.isFinite(pixelCount)) {
                final double pixelXmm = this.convPixelXToMM(1.0);
                final double pixelYmm = this.convPixelYToMM(1.0);
                if (Double.isFinite(pixelXmm) && Double.isFinite(pixelYmm)) return pixelCount * pixelXmm * pixelYmm;
            }
            return Double.NaN;
        }
    }

    private static final Logger LOG = Logger.getLogger(FramesetViewRoiStatsGenerator.class.getName());

    private final FramesetView<?> framesetView;
    /**
     * May be null, in which case every summary leaves out the millimetre values.
     */
    private final GeometryConverter geometryConverter;

    public FramesetViewRoiStatsGenerator(final FramesetView<?> framesetView, final GeometryConverter geometryConverter) {
        this.framesetView = framesetView;
        this.geometryConverter = geometryConverter;
    }

    /**
     * Builds a generator whose summaries show pixel units only.
     */
    public FramesetViewRoiStatsGenerator(final FramesetView<?> framesetView) {
        this(framesetView, null);
    }

    /**
     * Each binding lists its dependencies explicitly. `isBeingModifiedProperty` is included so
     * that the pixel statistics, suppressed while dragging, reappear once the drag ends. The
     * frameset and frame index are included so the statistics follow frame changes. Returns null
     * for ROI types not handled below, so callers must handle a null result.
     */
    @Override
    public ObservableStringValue apply(final InteractiveShapeRoi<?,?,?,?> roi) {

        if (roi instanceof final RectangleRoi rect) {

            // Width and height are converted with their own axis converter, while the area uses
            // the combined area conversion.
            return Bindings.createStringBinding(() -> {
                    final int widthPix = rect.getWidth();
                    final int heightPix = rect.getHeight();
                    final double areaPix = rect.getArea();
                    if (this.geometryConverter != null) {
                        final double widthMM = this.geometryConverter.convPixelXToMM(widthPix);
                        final double heightMM = this.geometryConverter.convPixelYToMM(heightPix);
                        final double areaMM2 = this.geometryConverter.convPixelAreaToMM2(areaPix);
                        // The area is a double and is printed with %.0f. The pixel statistics are
                        // appended after the newline, giving a second text line.
                        return String.format("x %d, y %d, width %d (%.2f mm), height %d (%.2f mm), area %.0f (%.2f mm\u00B2)\n",
                            rect.getX(),
                            rect.getY(),
                            widthPix,
                            widthMM,
                            heightPix,
                            heightMM,
                            areaPix,
                            areaMM2) + this.getPixelStatsFor(roi);
                    } else {
                        return String.format("x %d, y %d, width %d, height %d, area %.0f\n",
                            rect.getX(),
                            rect.getY(),
                            widthPix,
                            heightPix,
                            areaPix) + this.getPixelStatsFor(roi);
                    }
                },
                rect.xProperty(),
                rect.yProperty(),
                rect.widthProperty(),
                rect.heightProperty(),
                roi.isBeingModifiedProperty(),
                this.framesetView.framesetProperty(),
                this.framesetView.frameIndexProperty()
            );

        } else if (roi instanceof final CircleRoi circle) {

            // The single pixel radius is converted once per axis, because the two axes may have
            // different scales.
            return Bindings.createStringBinding(() -> {
                    final int radiusPix = circle.getRadius();
                    final double areaPix = circle.getArea();
                    if (this.geometryConverter != null) {
                        final double radiusMMx = this.geometryConverter.convPixelXToMM(radiusPix);
                        final double radiusMMy = this.geometryConverter.convPixelYToMM(radiusPix);
                        final double areaMM2 = this.geometryConverter.convPixelAreaToMM2(areaPix);
                        // When the two axis conversions differ, both are shown. For example, a
                        // radius of 10 pixels at 0.5 mm by 0.25 mm prints "5.00 mm / 2.50 mm".
                        // Equal values print once.
                        if (radiusMMx != radiusMMy) {
                            return String.format("cx %d, cy %d, radius %d (%.2f mm / %.2f mm), area %.0f (%.2f mm\u00B2)\n",
                                circle.getCenterX(),
                                circle.getCenterY(),
                                radiusPix,
                                radiusMMx,
                                radiusMMy,
                                areaPix,
                                areaMM2) + this.getPixelStatsFor(roi);
                        } else {
                            return String.format("cx %d, cy %d, radius %d (%.2f mm), area %.0f (%.2f mm\u00B2)\n",
                                circle.getCenterX(),
                                circle.getCenterY(),
                                radiusPix,
                                radiusMMx,
                                areaPix,
                                areaMM2) + this.getPixelStatsFor(roi);
                        }
                    } else {
                        return String.format("cx %d, cy %d, radius %d, area %.0f\n",
                            circle.getCenterX(),
                            circle.getCenterY(),
                            radiusPix,
                            areaPix) + this.getPixelStatsFor(roi);
                    }
                },
                circle.centerXProperty(),
                circle.centerYProperty(),
                circle.radiusProperty(),
                roi.isBeingModifiedProperty(),
                this.framesetView.framesetProperty(),
                this.framesetView.frameIndexProperty()
            );

        } else if (roi instanceof final PolygonRoi polygon) {

            // The vertex list is itself passed as a dependency, so any change to the list
            // recomputes the text.
            return Bindings.createStringBinding(() -> {
                    final double areaPix = polygon.getArea();
                    if (this.geometryConverter != null) {
                        final double areaMM2 = this.geometryConverter.convPixelAreaToMM2(areaPix);
                        // Polygons report only the vertex count and area, since they have no
                        // single width or radius.
                        return String.format("vertices %d, area %.0f (%.2f mm\u00B2)\n",
                            polygon.getVertices().size(),
                            areaPix,
                            areaMM2) + this.getPixelStatsFor(roi);
                    } else {
                        return String.format("vertices %d, area %.0f\n",
                            polygon.getVertices().size(),
                            areaPix) + this.getPixelStatsFor(roi);
                    }
                },
                polygon.getVertices(),
                roi.isBeingModifiedProperty(),
                this.framesetView.framesetProperty(),
                this.framesetView.frameIndexProperty()
            );

        } else if (roi instanceof final LineRoi line) {

            // The length is shown in pixels, and in millimetres when a converter is set. The angle
            // comes from `getVisualAngleDeg` and is never converted.
            return Bindings.createStringBinding(() -> {
                    final int deltaXPix = line.getDeltaX();
                    final int deltaYPix = line.getDeltaY();
                    final double lengthPix = LineRoi.calcLength(deltaXPix, deltaYPix);
                    if (this.geometryConverter != null) {
                        final double deltaXmm = this.geometryConverter.convPixelXToMM(deltaXPix);
                        final double deltaYmm = this.geometryConverter.convPixelYToMM(deltaYPix);
                        // The deltas are converted per axis before `calcLength` is applied, so
                        // each axis scale acts on its own component rather than scaling the pixel
                        // length by a single factor.
                        final double lengthMM = LineRoi.calcLength(deltaXmm, deltaYmm);
                        return String.format("x1 %d, y1 %d, x2 %d, y2 %d, length %.0f (%.2f mm), angle %.2f\u00B0\n",
                            line.getStartX(),
                            line.getStartY(),
                            line.getEndX(),
                            line.getEndY(),
                            lengthPix,
                            lengthMM,
                            line.getVisualAngleDeg()) + this.getPixelStatsFor(roi);
                    } else {
                        return String.format("x1 %d, y1 %d, x2 %d, y2 %d, length %.0f, angle %.2f\u00B0\n",
                            line.getStartX(),
                            line.getStartY(),
                            line.getEndX(),
                            line.getEndY(),
                            lengthPix,
                            line.getVisualAngleDeg()) + this.getPixelStatsFor(roi);
                    }
                },
                line.startXProperty(),
                line.startYProperty(),
                line.endXProperty(),
                line.endYProperty(),
                roi.isBeingModifiedProperty(),
                this.framesetView.framesetProperty(),
                this.framesetView.frameIndexProperty()
            );

        } else if (roi instanceof final PointRoi point) {

            // Points have no size, so no millimetre values are produced. Only the coordinates and
            // the pixel value are shown.
            return Bindings.createStringBinding(() -> {
                    return String.format("x %d, y %d\n",
                        point.getX(),
                        point.getY()) + this.getPixelStatsFor(roi);
                },
                point.xProperty(),
                point.yProperty(),
                roi.isBeingModifiedProperty(),
                this.framesetView.framesetProperty(),
                this.framesetView.frameIndexProperty()
            );

        } else {
            // Any other ROI subtype yields no binding at all.
            return null;
        }

    }

    /**
     * Returns a single space whenever no statistics can be shown. That covers a drag in progress,
     * a frameset that is not a `PixelImageStack`, a frame with no pixels, an empty or null shape,
     * null statistics, ROI types other than area shapes and points (lines included), and any
     * exception.
     */
    private String getPixelStatsFor(final InteractiveShapeRoi<?,?,?,?> roi) {
        if (roi.isBeingModified()) return " "; // do not try to update values while dragging on ROIs
        try {
            // The frameset and frame index are read at call time. The binding dependencies on both
            // are what trigger the re-read.
            final ObservableList<?> frameset = this.framesetView.getFrameset();
            if (!(frameset instanceof final PixelImageStack pixelStack)) return " ";
            // Fetches the pixels of the frame currently shown by the view.
            final ImagePixels pixels = pixelStack.getPixels(this.framesetView.getFrameIndex());
            if (pixels == null) return " ";
            // Only area-forming ROIs go through shape statistics.
            if (roi instanceof RectangleRoi || roi instanceof CircleRoi || roi instanceof PolygonRoi) {
                final Shape shape = roi.getShape();
                // An empty shape is skipped, so statistics are not requested over no pixels.
                if (shape != null && !ShapeUtils.isEmpty(shape)) {
                    final ImagePixelStatistics stats = pixels.getStatistics(shape);
                    if (stats != null) {
                        // The mean, SD and SNR are formatted as decimals and min and max as
                        // integers, matching the types the statistics getters return.
                        return String.format("PV mean %.2f, min %d, max %d, sd %.2f, snr %.2f",
                            stats.getMeanPV(),
                            stats.getMinPV(),
                            stats.getMaxPV(),
                            stats.getSD(),
                            stats.getSNR());
                    }
                }
                return " ";
            } else if (roi instanceof final PointRoi point) {
                // A point reads the single pixel value at its own coordinates.
                return String.format("PV %d", pixels.get(point.getX(), point.getY()));
            } else {
                return " ";
            }
        } catch (final Exception ex) {
            // This runs inside a binding computation, so the failure is logged at WARNING and
            // swallowed. The geometry text is still shown and the exception does not escape the
            // binding.
            LOG.log(Level.WARNING, "failed to calculate pixel stats for ROI " + roi, ex);
            return " ";
        }
    }

}
