/*
 * Measures a sphere-grid phantom in a multi-slice tomographic DICOM image and reports geometry and
 * depth resolution. During analysis, spheres are located in every slice in parallel. The per-slice
 * detections are then grouped into spheres, and each sphere gets its sharpest slice, a background
 * level and two depth-profile widths (at 0.5 and 0.25 of the peak above background). Spheres are
 * then assigned grid coordinates and distances to their neighbours, compared with a 55 mm nominal
 * spacing, and implausible spheres are filtered out. A JavaFX dialog lets the user delete spheres,
 * restore the initial set and pick a phantom position before the result is saved. Stored results
 * are reloaded into a read-only model for display, spreadsheet export and the result tag; all
 * views bind to the observable properties of the shared model.
 */
package de.norraren.ikr.diana.image.analyzermodule.tosyma;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImage;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageFrameset;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImagePixels;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageSize;
import de.norraren.ikr.base.gui.elements.FrameOverlay;
import de.norraren.ikr.base.gui.elements.RectangleRoi;
import de.norraren.ikr.base.util.RectangleRO;
import de.norraren.ikr.base.util.Stats;
import de.norraren.ikr.diana.core.model.AnalysisInterval;
import de.norraren.ikr.diana.core.model.DicomDataObject;
import de.norraren.ikr.diana.core.model.ExcelWorkbook;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.core.model.ResultData;
import de.norraren.ikr.diana.core.util.Parallel;
import de.norraren.ikr.diana.gui.elements.DianaIconFactory;
import de.norraren.ikr.diana.gui.elements.ImageToolCommandBase;
import de.norraren.ikr.diana.gui.elements.ImageToolPosition;
import de.norraren.ikr.diana.gui.manager.DianaGuiManagerFactory;
import de.norraren.ikr.diana.gui.util.AbortableTaskManager;
import de.norraren.ikr.diana.gui.util.Dialogs;
import de.norraren.ikr.diana.gui.util.FxUtil;
import de.norraren.ikr.diana.image.analyzermodule.AnalyzerModule;
import de.norraren.ikr.diana.image.analyzermodule.NextActionAnalyze;
import de.norraren.ikr.diana.image.analyzermodule.NextActionShow;
import de.norraren.ikr.diana.image.util.Locator;
import de.norraren.ikr.diana.image.util.Misc;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.paint.Color;
import javafx.util.Callback;

import jiconfont.icons.font_awesome.FontAwesome;

/**
 * Each entry point (analyze, showResults, exportResult, getResultTag) builds its own model
 * instance; no model state is kept in the module between calls.
 */
public class AmZusatzTomoGeoZTOSYMA extends AnalyzerModule {
    /**
     * Shared observable model for analysis and display. The image size must be set before any
     * Sphere is built, because a Sphere sizes its per-slice lists from the slice count of the
     * enclosing instance.
     */
    private static abstract class Data {
        /**
         * Width of the border, in mm, trimmed from each image edge before spheres are searched;
         * getSearchArea converts it with the pixel spacing of slice 0.
         */
        protected static final double SEARCH_AREA_BORDER_X_MM = 10;
        protected static final double SEARCH_AREA_BORDER_Y_MM = 10;
        /**
         * Edge length of the square placed around each detected sphere centre; these squares are
         * merged into a sphere's ROI.
         */
        protected static final double ROI_SIZE_MM = 5;
        /**
         * Extra width added on both sides of the band that is excluded from the background
         * average.
         */
        protected static final double BG_ROI_MARGIN_MM = 0.5;
        /**
         * Two spheres whose ROI centres differ by no more than this along one axis fall into the
         * same column (X) or row (Y) in calcGridData.
         */
        protected static final double GRID_MAX_ROW_DIST_MM = 5;
        /**
         * Nominal spacing between neighbouring spheres; the grid deltas are the absolute deviation
         * from this value.
         */
        protected static final double GRID_SPHERE_DIST_MM = 55;
        /**
         * filter keeps only spheres with at least one other sphere between 35 mm and 75 mm away.
         */
        protected static final double FILTER_SPHERES_DIST_MIN_MM = GRID_SPHERE_DIST_MM - 20;
        protected static final double FILTER_SPHERES_DIST_MAX_MM = GRID_SPHERE_DIST_MM + 20;
        /**
         * filter drops a sphere whose sharp slice is more than this many slices away from the
         * median sharp slice.
         */
        protected static final double FILTER_SPHERES_SHARP_SLICE_DIFF_MAX = 5;

        /**
         * One physical sphere, built from detections across slices. It is an inner class, so every
         * image-size lookup goes through the enclosing model.
         */
        public class Sphere {
            /**
             * Immutable outcome of one width calculation: a width in mm plus the last slice below
             * and the first slice above the sharp slice where the profile fell to the limit value.
             * These boundary slices are also used to colour the overlay.
             */
            public class FWXM {
                private final double valueMM;
                private final boolean valid;
                private final int upperSlice;
                private final int lowerSlice;

                /**
                 * Invalid result. It is the initial value of both widths and is returned whenever
                 * calcFWXM cannot find a crossing on both sides.
                 */
                FWXM() {
                    this.valueMM = Double.NaN;
                    this.valid = false;
                    this.upperSlice = -1;
                    this.lowerSlice = -1;
                }

                /**
                 * Validity follows from the value alone. A NaN or infinite width forces both
                 * slices to -1, so callers can rely on slices being -1 whenever isValid is false.
                 */
                FWXM(double valueMM, int upperSlice, int lowerSlice) {
                    this.valueMM = valueMM;
                    this.valid = Double.isFinite(valueMM);
                    this.upperSlice = valid ? upperSlice : -1;
                    this.lowerSlice = valid ? lowerSlice : -1;
                }

                /**
                 * Mirror of saveTo. The value is read with the extra true flag, as other
                 * NaN-capable fields are, and slice attributes are read only for valid values.
                 * Those slices must lie within 0 to sliceCount-1 of the enclosing image.
                 */
                FWXM(ResultData resultData) throws ResultData.ResultDataException {
                    this.valueMM = resultData.getAttributeDouble("value", 0, Double.MAX_VALUE, true);
                    this.valid = Double.isFinite(valueMM);
                    this.upperSlice = valid ? resultData.getAttributeInteger("upperSlice", 0, getImageSize().getSliceCount() - 1) : -1;
                    this.lowerSlice = valid ? resultData.getAttributeInteger("lowerSlice", 0, getImageSize().getSliceCount() - 1) : -1;
                }

                /**
                 * The slice attributes are written only for valid widths, which the loading
                 * constructor depends on.
                 */
                public void saveTo(ResultData resultData) throws ResultData.ResultDataException {
                    resultData.setAttribute("value", getValueMM());
                    if(valid) {
                        resultData.setAttribute("upperSlice", getUpperSlice());
                        resultData.setAttribute("lowerSlice", getLowerSlice());
                    }
                }

                public double getValueMM() {
                    return valueMM;
                }

                public final boolean isValid() {
                    return valid;
                }

                public int getUpperSlice() {
                    return upperSlice;
                }

                public int getLowerSlice() {
                    return lowerSlice;
                }
            }

            /**
             * Union of all square ROIs merged into this sphere. addCenterRoi uses it as the test
             * for whether a new detection belongs here, and it is the area analysed for pixel
             * statistics in every slice.
             */
            private final ReadOnlyObjectWrapper<RectangleRO> roi = new ReadOnlyObjectWrapper<>();
            /**
             * Holds one slot per slice, with null where no detection was assigned in that slice.
             * Callers only see the unmodifiable view below.
             */
            private final ObservableList<RectangleRO> centerRois = FXCollections.observableArrayList();
            private final ObservableList<RectangleRO> centerRoisRO = FXCollections.unmodifiableObservableList(centerRois);
            /**
             * -1 means no sharp slice has been found yet; getSharpCenterRoi and the statistics
             * treat it as missing.
             */
            private final ReadOnlyIntegerWrapper sharpSlice = new ReadOnlyIntegerWrapper(-1);
            /**
             * Column and row in the sphere grid, assigned by calcGridData; -1 means not assigned,
             * and getSphere never matches negative coordinates.
             */
            private final ReadOnlyIntegerWrapper coordX = new ReadOnlyIntegerWrapper(-1);
            private final ReadOnlyIntegerWrapper coordY = new ReadOnlyIntegerWrapper(-1);
            /**
             * Distance in mm to the sphere in the next column (X) or next row (Y); NaN when there
             * is no such neighbour.
             */
            private final ReadOnlyDoubleWrapper gridDistXmm = new ReadOnlyDoubleWrapper(Double.NaN);
            private final ReadOnlyDoubleWrapper gridDistYmm = new ReadOnlyDoubleWrapper(Double.NaN);
            /**
             * Derived through bindings set in the constructor, never set directly.
             */
            private final ReadOnlyDoubleWrapper gridDeltaXmm = new ReadOnlyDoubleWrapper(Double.NaN);
            private final ReadOnlyDoubleWrapper gridDeltaYmm = new ReadOnlyDoubleWrapper(Double.NaN);
            private final ReadOnlyDoubleWrapper gridDeltaXrel = new ReadOnlyDoubleWrapper(Double.NaN);
            private final ReadOnlyDoubleWrapper gridDeltaYrel = new ReadOnlyDoubleWrapper(Double.NaN);

            /**
             * Widths start invalid until calcPVData computes them or they are loaded.
             */
            private final ReadOnlyObjectWrapper<FWXM> zFWHM = new ReadOnlyObjectWrapper<>(new FWXM());
            private final ReadOnlyObjectWrapper<FWXM> zFWQM = new ReadOnlyObjectWrapper<>(new FWXM());

            /**
             * Maximum pixel value within the sphere ROI, one entry per slice. This is the depth
             * profile that calcFWXM walks; 0 means not computed.
             */
            private final ObservableList<Integer> maxPV = FXCollections.observableArrayList();
            private final ObservableList<Integer> maxPVRO = FXCollections.unmodifiableObservableList(maxPV);
            /**
             * Standard deviation inside the ROI at the sharp slice. calcPVData keeps the largest
             * value found over slices that have a centre detection.
             */
            private final ReadOnlyDoubleWrapper sharpStdDev = new ReadOnlyDoubleWrapper(Double.NaN);
            /**
             * Mean of the ROI pixels outside the excluded band at the sharp slice; NaN when the
             * band covers the whole ROI.
             */
            private final ReadOnlyDoubleWrapper sharpBgPv = new ReadOnlyDoubleWrapper(Double.NaN);
            private final ReadOnlyObjectWrapper<RectangleRO> sharpBgPvExclRoi = new ReadOnlyObjectWrapper<>();

            /**
             * Binds the derived deltas. For example, a neighbour distance of 58.3 mm gives a delta
             * of 3.3 mm and a relative delta of 3.3 / 55 ≈ 0.06; a NaN distance propagates NaN. It
             * then fills the per-slice lists with sliceCount entries so later set(slice, …) calls
             * stay in range.
             */
            private Sphere() {
                gridDeltaXmm.bind(Bindings.createDoubleBinding(() -> {
                    double dist = gridDistXmm.get();
                    return Double.isFinite(dist) ? Math.abs(dist - GRID_SPHERE_DIST_MM) : Double.NaN;
                }, gridDistXmm));
                gridDeltaYmm.bind(Bindings.createDoubleBinding(() -> {
                    double dist = gridDistYmm.get();
                    return Double.isFinite(dist) ? Math.abs(dist - GRID_SPHERE_DIST_MM) : Double.NaN;
                }, gridDistYmm));
                gridDeltaXrel.bind(Bindings.createDoubleBinding(() -> {
                    double mm = gridDeltaXmm.get();
                    return Double.isFinite(mm) ? mm / GRID_SPHERE_DIST_MM : Double.NaN;
                }, gridDeltaXmm));
                gridDeltaYrel.bind(Bindings.createDoubleBinding(() -> {
                    double mm = gridDeltaYmm.get();
                    return Double.isFinite(mm) ? mm / GRID_SPHERE_DIST_MM : Double.NaN;
                }, gridDeltaYmm));

                for(int slice = 0; slice < getImageSize().getSliceCount(); ++slice) {
                    centerRois.add(null);
                    maxPV.add(0);
                }
            }

            /**
             * Rebuilds a stored sphere. The ROI must be read before the excluded band and the
             * centre ROIs, because their rectangles are read against roi.get().
             */
            private Sphere(ResultData sphereData) throws ResultData.ResultDataException {
                this();
                coordX.set(sphereData.getAttributeInteger("X", 0, Integer.MAX_VALUE));
                coordY.set(sphereData.getAttributeInteger("Y", 0, Integer.MAX_VALUE));
                roi.set(RectangleRO.of(sphereData.getChild("ROI").getRoiRectangle(getImageRect())));

                sharpSlice.set(sphereData.getChild("SharpSlice").getContentInteger(0, getImageSize().getSliceCount() - 1));
                sharpStdDev.set(sphereData.getChild("SharpStdDev").getContentDouble(0, Double.MAX_VALUE));
                // NaN is stored when the excluded band covered the whole ROI; other values must be finite
                ResultData sharpBgPvData = sphereData.getChild("SharpBgPV");
                // The first, permissive read only detects the NaN marker; the second read applies
                // the strict range check to any other value.
                sharpBgPv.set(Double.isNaN(sharpBgPvData.getContentDouble(0, Double.MAX_VALUE, true)) ? Double.NaN : sharpBgPvData.getContentDouble(0, Double.MAX_VALUE));
                sharpBgPvExclRoi.set(RectangleRO.of(sphereData.getChild("SharpBgPVExcludedRoi").getRoiRectangle(roi.get().toRectangle())));

                gridDistXmm.set(sphereData.getChild("GridDistXmm").getContentDouble(0, Double.MAX_VALUE, true));
                gridDistYmm.set(sphereData.getChild("GridDistYmm").getContentDouble(0, Double.MAX_VALUE, true));

                zFWHM.set(new FWXM(sphereData.getChild("zFWHM")));
                zFWQM.set(new FWXM(sphereData.getChild("zFWQM")));

                // Each stored centre ROI carries its slice index, checked against the list size.
                // Slices without an entry stay null.
                for(ResultData centerRoiData : sphereData.getChild("CenterROIs").getChildren("CenterROI")) {
                    int slice = centerRoiData.getAttributeInteger("Slice", 0, centerRois.size() - 1);
                    Rectangle centerRoi = centerRoiData.getRoiRectangle(roi.get().toRectangle());
                    centerRois.set(slice, RectangleRO.of(centerRoi));
                }

                // Slices without a stored MaxPV entry keep 0.
                for(ResultData maxPVData : sphereData.getChild("MaxPVs").getChildren("MaxPV")) {
                    int slice = maxPVData.getAttributeInteger("Slice", 0, maxPV.size() - 1);
                    int pv = maxPVData.getContentInteger(0, Integer.MAX_VALUE);
                    maxPV.set(slice, pv);
                }
            }

            /**
             * Copies every field into a new sphere with its own observable lists. FWXM objects can
             * be shared because they are immutable.
             */
            private Sphere(Sphere orig) {
                this();
                roi.set(orig.getRoi());
                centerRois.setAll(orig.getCenterRois());
                sharpSlice.set(orig.getSharpSlice());
                coordX.set(orig.getCoordX());
                coordY.set(orig.getCoordY());
                gridDistXmm.set(orig.getGridDistXmm());
                gridDistYmm.set(orig.getGridDistYmm());
                zFWHM.set(orig.getZFWHM());
                zFWQM.set(orig.getZFWQM());
                maxPV.setAll(orig.getMaxPV());
                sharpStdDev.set(orig.getSharpStdDev());
                sharpBgPv.set(orig.getSharpBgPv());
                sharpBgPvExclRoi.set(orig.getSharpBgPvExclRoi());
            }

            /**
             * Builds a ROI_SIZE_MM square centred on the detection, using the pixel spacing of
             * that slice, and fits it to the image in place. A sphere that already has a ROI
             * accepts the detection only if the square intersects it. Otherwise it returns false
             * so the caller can try another sphere; a sphere without a ROI always accepts.
             * Example: ROI (100,100,20,20) and square (115,110,20,20) intersect, so the ROI grows
             * to the union (100,100,35,30).
             */
            private boolean addCenterRoi(Rectangle centerRoi, int slice) throws DicomImageSize.ValueException {
                int roiWidth = getImageSize().convMMToPixelX(ROI_SIZE_MM, slice);
                int roiHeight = getImageSize().convMMToPixelY(ROI_SIZE_MM, slice);

                Rectangle newRoi = new Rectangle(
                        (int)Math.round(centerRoi.getCenterX() - 0.5 * roiWidth),
                        (int)Math.round(centerRoi.getCenterY() - 0.5 * roiHeight),
                        roiWidth,
                        roiHeight
                );

                Misc.fitRoiToImage(newRoi, getImageSize());

                RectangleRO oldRoi = getRoi();
                if((oldRoi != null) && !oldRoi.toRectangle().intersects(newRoi)) {
                    return false;
                }

                // Stores the raw detection, not the square. A second accepted detection in the
                // same slice replaces the first.
                centerRois.set(slice, RectangleRO.of(centerRoi));
                roi.set(RectangleRO.of((oldRoi != null) ? oldRoi.toRectangle().union(newRoi) : newRoi));
                return true;
            }

            /**
             * Resets everything calcPVData produces. The ROI, centre ROIs and grid data are left
             * alone.
             */
            private void clearPVData() {
                sharpSlice.set(-1);
                zFWHM.set(new FWXM());
                zFWQM.set(new FWXM());

                for(int z = 0; z < maxPV.size(); ++z) {
                    maxPV.set(z, 0);
                }

                sharpStdDev.set(Double.NaN);
                sharpBgPv.set(Double.NaN);
                sharpBgPvExclRoi.set(null);
            }

            /**
             * Grid data must be cleared before calcGridData, because its row assignment looks up
             * spheres by coordinates and stale values would be matched.
             */
            private void clearGridData() {
                coordX.set(-1);
                coordY.set(-1);
                gridDistXmm.set(Double.NaN);
                gridDistYmm.set(Double.NaN);
            }

            public RectangleRO getRoi() {
                return roi.get();
            }

            public ReadOnlyObjectProperty<RectangleRO> roiProperty() {
                return roi.getReadOnlyProperty();
            }

            public ObservableList<RectangleRO> getCenterRois() {
                return centerRoisRO;
            }

            /**
             * Returns null when no sharp slice is set, or when the slot at that slice is empty.
             */
            public RectangleRO getSharpCenterRoi() {
                int slice = getSharpSlice();
                return (slice >= 0) ? getCenterRois().get(slice) : null;
            }

            public int getSharpSlice() {
                return sharpSlice.get();
            }

            public ReadOnlyIntegerProperty sharpSliceProperty() {
                return sharpSlice.getReadOnlyProperty();
            }

            public int getCoordX() {
                return coordX.get();
            }

            public ReadOnlyIntegerProperty coordXProperty() {
                return coordX.getReadOnlyProperty();
            }

            public int getCoordY() {
                return coordY.get();
            }

            public ReadOnlyIntegerProperty coordYProperty() {
                return coordY.getReadOnlyProperty();
            }

            public double getGridDistXmm() {
                return gridDistXmm.get();
            }

            public ReadOnlyDoubleProperty gridDistXmmProperty() {
                return gridDistXmm.getReadOnlyProperty();
            }

            public double getGridDistYmm() {
                return gridDistYmm.get();
            }

            public ReadOnlyDoubleProperty gridDistYmmProperty() {
                return gridDistYmm.getReadOnlyProperty();
            }

            public double getGridDeltaXmm() {
                return gridDeltaXmm.get();
            }

            public ReadOnlyDoubleProperty gridDeltaXmmProperty() {
                return gridDeltaXmm.getReadOnlyProperty();
            }

            public double getGridDeltaYmm() {
                return gridDeltaYmm.get();
            }

            public ReadOnlyDoubleProperty gridDeltaYmmProperty() {
                return gridDeltaYmm.getReadOnlyProperty();
            }

            public double getGridDeltaXrel() {
                return gridDeltaXrel.get();
            }

            public ReadOnlyDoubleProperty gridDeltaXrelProperty() {
                return gridDeltaXrel.getReadOnlyProperty();
            }

            public double getGridDeltaYrel() {
                return gridDeltaYrel.get();
            }

            public ReadOnlyDoubleProperty gridDeltaYrelProperty() {
                return gridDeltaYrel.getReadOnlyProperty();
            }

            public FWXM getZFWHM() {
                return zFWHM.get();
            }

            public ReadOnlyObjectProperty<FWXM> zFWHMProperty() {
                return zFWHM.getReadOnlyProperty();
            }

            public FWXM getZFWQM() {
                return zFWQM.get();
            }

            public ReadOnlyObjectProperty<FWXM> zFWQMProperty() {
                return zFWQM.getReadOnlyProperty();
            }

            public ObservableList<Integer> getMaxPV() {
                return maxPVRO;
            }

            public double getSharpStdDev() {
                return sharpStdDev.get();
            }

            public ReadOnlyDoubleProperty sharpStdDevProperty() {
                return sharpStdDev.getReadOnlyProperty();
            }

            public double getSharpBgPv() {
                return sharpBgPv.get();
            }

            public ReadOnlyDoubleProperty sharpBgPvProperty() {
                return sharpBgPv.getReadOnlyProperty();
            }

            public RectangleRO getSharpBgPvExclRoi() {
                return sharpBgPvExclRoi.get();
            }

            public ReadOnlyObjectProperty<RectangleRO> sharpBgPvExclRoiProperty() {
                return sharpBgPvExclRoi.getReadOnlyProperty();
            }

            /**
             * Euclidean distance between the centres of both spheres' sharp centre ROIs. Both axes
             * are converted with this sphere's sharp slice. Example: at 0.1 mm per pixel, dx = 400
             * px and dy = 30 px give 40 mm and 3 mm, so about 40.11 mm. Returns NaN when the other
             * sphere is null or either sphere lacks a sharp centre ROI.
             */
            public double calcDistanceInMMTo(Sphere sphere) throws DicomImageSize.ValueException {
                if(sphere != null) {
                    RectangleRO roiA = getSharpCenterRoi();
                    RectangleRO roiB = sphere.getSharpCenterRoi();

                    if((roiA != null) && (roiB != null)) {
                        double distXInMM = getImageSize().convPixelXToMM(Math.abs(roiA.getCenterX() - roiB.getCenterX()), getSharpSlice());
                        double distYInMM = getImageSize().convPixelYToMM(Math.abs(roiA.getCenterY() - roiB.getCenterY()), getSharpSlice());
                        return Math.sqrt(Math.pow(distXInMM, 2) + Math.pow(distYInMM, 2));
                    }
                }

                return Double.NaN;
            }

            /**
             * Checks every other sphere of the enclosing model's current list. A conversion
             * failure is swallowed, so that pair simply does not count. A NaN distance fails both
             * comparisons, so spheres without a sharp centre ROI never qualify.
             */
            public boolean hasNeighbourInRange(double minDistInMM, double maxDistInMM) {
                for(Sphere sphere : getSpheres()) {
                    if(!sphere.equals(this)) {
                        try {
                            double dist = calcDistanceInMMTo(sphere);
                            if((dist >= minDistInMM) && (dist <= maxDistInMM)) {
                                return true;
                            }
                        } catch(DicomImageSize.ValueException ex) {
                        }
                    }
                }

                return false;
            }

            /**
             * Equality and hashCode both depend only on the roi field, which keeps them consistent
             * for list removal and lookups.
             */
            @Override
            public boolean equals(Object obj) {
                if(obj == null) {
                    return false;
                }
                if(obj == this) {
                    return true;
                }
                if(!obj.getClass().equals(getClass())) {
                    return false;
                }

                Sphere sphereObj = (Sphere)obj;
                return sphereObj.roi.equals(this.roi);
            }

            @Override
            public int hashCode() {
                int hash = 7;
                hash = 31 * hash + Objects.hashCode(this.roi);
                return hash;
            }
        }

        /**
         * The extractor makes the list fire update changes whenever any observable of a member
         * sphere changes, not only on add or remove. The controller relies on this to rebuild
         * overlays.
         */
        protected final ObservableList<Sphere> spheres = FXCollections.observableArrayList(sphereExtractor());
        private final ObservableList<Sphere> spheresRO = FXCollections.unmodifiableObservableList(spheres);

        /**
         * Set by the subclass constructor or loader before any sphere is created.
         */
        protected final ReadOnlyObjectWrapper<DicomImageSize> imageSize = new ReadOnlyObjectWrapper<>();
        /**
         * NULL stands for "no position chosen"; ControllerAnalyze requires a non-NULL position
         * before the next action is enabled.
         */
        protected final ReadOnlyObjectWrapper<Position> position = new ReadOnlyObjectWrapper<>(Position.NULL);
        /**
         * Stays -1 and the width statistics stay NaN until calcStatsData finds values for every
         * sphere.
         */
        protected final ReadOnlyIntegerWrapper sharpSliceDelta = new ReadOnlyIntegerWrapper(-1);
        protected final ReadOnlyDoubleWrapper zFWHMmmMin = new ReadOnlyDoubleWrapper(Double.NaN);
        protected final ReadOnlyDoubleWrapper zFWHMmmMedian = new ReadOnlyDoubleWrapper(Double.NaN);
        protected final ReadOnlyDoubleWrapper zFWHMmmMax = new ReadOnlyDoubleWrapper(Double.NaN);
        protected final ReadOnlyDoubleWrapper zFWQMmmMin = new ReadOnlyDoubleWrapper(Double.NaN);
        protected final ReadOnlyDoubleWrapper zFWQMmmMedian = new ReadOnlyDoubleWrapper(Double.NaN);
        protected final ReadOnlyDoubleWrapper zFWQMmmMax = new ReadOnlyDoubleWrapper(Double.NaN);
        protected final ReadOnlyDoubleWrapper gridDeltaXmmMax = new ReadOnlyDoubleWrapper(Double.NaN);
        protected final ReadOnlyDoubleWrapper gridDeltaYmmMax = new ReadOnlyDoubleWrapper(Double.NaN);
        private final ReadOnlyDoubleWrapper gridDeltaXrelMax = new ReadOnlyDoubleWrapper(Double.NaN);
        private final ReadOnlyDoubleWrapper gridDeltaYrelMax = new ReadOnlyDoubleWrapper(Double.NaN);

        /**
         * Relative maxima are bound to the mm maxima, so subclasses only set the mm values.
         */
        Data() {
            gridDeltaXrelMax.bind(Bindings.createDoubleBinding(() -> {
                double mm = gridDeltaXmmMax.get();
                return Double.isFinite(mm) ? mm / GRID_SPHERE_DIST_MM : Double.NaN;
            }, gridDeltaXmmMax));
            gridDeltaYrelMax.bind(Bindings.createDoubleBinding(() -> {
                double mm = gridDeltaYmmMax.get();
                return Double.isFinite(mm) ? mm / GRID_SPHERE_DIST_MM : Double.NaN;
            }, gridDeltaYmmMax));
        }

        /**
         * Every observable listed here triggers a list update event. A new per-sphere property
         * must be added here for the overlays and labels to refresh when it changes.
         */
        private static Callback<Sphere, Observable[]> sphereExtractor() {
            return (sphere) -> new Observable[] {
                    sphere.roiProperty(),
                    sphere.getCenterRois(),
                    sphere.sharpSliceProperty(),
                    sphere.coordXProperty(),
                    sphere.coordYProperty(),
                    sphere.gridDistXmmProperty(),
                    sphere.gridDistYmmProperty(),
                    sphere.gridDeltaXmmProperty(),
                    sphere.gridDeltaYmmProperty(),
                    sphere.gridDeltaXrelProperty(),
                    sphere.gridDeltaYrelProperty(),
                    sphere.zFWHMProperty(),
                    sphere.zFWQMProperty(),
                    sphere.getMaxPV(),
                    sphere.sharpStdDevProperty(),
                    sphere.sharpBgPvProperty(),
                    sphere.sharpBgPvExclRoiProperty()
            };
        }

        /**
         * Writes summary rows with blank separator rows, then one row per per-sphere quantity.
         * Each row holds one array element per sphere, in list order, so column i of every row
         * describes the same sphere.
         */
        public void saveTo(ExcelWorkbook.Sheet sheet) {
            sheet.addRow("POSITION", getPosition().name());
            sheet.addRow("GEOXY_DELTA_X_MAX_MM", getGridDeltaXmmMax());
            sheet.addRow("GEOXY_DELTA_X_MAX_REL", getGridDeltaXrelMax());
            sheet.addRow("GEOXY_DELTA_Y_MAX_MM", getGridDeltaYmmMax());
            sheet.addRow("GEOXY_DELTA_Y_MAX_REL", getGridDeltaYrelMax());
            sheet.addRow("GEOZ_SHARP_SLICE_DELTA", getSharpSliceDelta());
            sheet.addRow();
            sheet.addRow("HAS_FWHM", Double.isFinite(getZFWHMmmMedian()));
            sheet.addRow("FWHM_MIN_MM", getZFWHMmmMin());
            sheet.addRow("FWHM_MEDIAN_MM", getZFWHMmmMedian());
            sheet.addRow("FWHM_MAX_MM", getZFWHMmmMax());
            sheet.addRow();
            sheet.addRow("HAS_FWQM", Double.isFinite(getZFWQMmmMedian()));
            sheet.addRow("FWQM_MIN_MM", getZFWQMmmMin());
            sheet.addRow("FWQM_MEDIAN_MM", getZFWQMmmMedian());
            sheet.addRow("FWQM_MAX_MM", getZFWQMmmMax());
            sheet.addRow();

            List<Sphere> spheres = getSpheres();
            int sphereCount = spheres.size();
            int[] sphereCoordX = new int[sphereCount];
            int[] sphereCoordY = new int[sphereCount];
            int[] sphereSharpSlice = new int[sphereCount];
            double[] sphereSharpStdDev = new double[sphereCount];
            double[] sphereSharpBgPv = new double[sphereCount];
            double[] sphereGridDistXmm = new double[sphereCount];
            double[] sphereGridDistYmm = new double[sphereCount];
            double[] sphereGridDeltaXmm = new double[sphereCount];
            double[] sphereGridDeltaXrel = new double[sphereCount];
            double[] sphereGridDeltaYmm = new double[sphereCount];
            double[] sphereGridDeltaYrel = new double[sphereCount];
            boolean[] sphereHasFWHM = new boolean[sphereCount];
            // Boxed arrays leave entries null for spheres whose width is invalid, so those cells
            // stay empty.
            Double[] sphereFWHMValueMM = new Double[sphereCount];
            Integer[] sphereFWHMLowerSlice = new Integer[sphereCount];
            Integer[] sphereFWHMUpperSlice = new Integer[sphereCount];
            boolean[] sphereHasFWQM = new boolean[sphereCount];
            Double[] sphereFWQMValueMM = new Double[sphereCount];
            Integer[] sphereFWQMLowerSlice = new Integer[sphereCount];
            Integer[] sphereFWQMUpperSlice = new Integer[sphereCount];

            for(int i = 0; i < sphereCount; ++i) {
                Sphere sphere = spheres.get(i);

                sphereCoordX[i] = sphere.getCoordX();
                sphereCoordY[i] = sphere.getCoordY();
                // Slice indices are exported one-based, so a missing sharp slice (-1) appears as
                // 0.
                sphereSharpSlice[i] = sphere.getSharpSlice() + 1;
                sphereSharpStdDev[i] = sphere.getSharpStdDev();
                sphereSharpBgPv[i] = sphere.getSharpBgPv();
                sphereGridDistXmm[i] = sphere.getGridDistXmm();
                sphereGridDistYmm[i] = sphere.getGridDistYmm();
                sphereGridDeltaXmm[i] = sphere.getGridDeltaXmm();
                sphereGridDeltaXrel[i] = sphere.getGridDeltaXrel();
                sphereGridDeltaYmm[i] = sphere.getGridDeltaYmm();
                sphereGridDeltaYrel[i] = sphere.getGridDeltaYrel();

                Sphere.FWXM fwhm = sphere.getZFWHM();
                sphereHasFWHM[i] = fwhm.isValid();
                if(sphereHasFWHM[i]) {
                    sphereFWHMValueMM[i] = fwhm.getValueMM();
                    sphereFWHMLowerSlice[i] = fwhm.getLowerSlice() + 1;
                    sphereFWHMUpperSlice[i] = fwhm.getUpperSlice() + 1;
                }

                Sphere.FWXM fwqm = sphere.getZFWQM();
                sphereHasFWQM[i] = fwqm.isValid();
                if(sphereHasFWQM[i]) {
                    sphereFWQMValueMM[i] = fwqm.getValueMM();
                    sphereFWQMLowerSlice[i] = fwqm.getLowerSlice() + 1;
                    sphereFWQMUpperSlice[i] = fwqm.getUpperSlice() + 1;
                }
            }

            sheet.addRow("SPHERES_COUNT", sphereCount);
            sheet.addRow("SPHERES_X", sphereCoordX);
            sheet.addRow("SPHERES_Y", sphereCoordY);
            sheet.addRow("SPHERES_SHARP_SLICE", sphereSharpSlice);
            sheet.addRow("SPHERES_SHARP_SD", sphereSharpStdDev);
            sheet.addRow("SPHERES_SHARP_BGPV", sphereSharpBgPv);
            sheet.addRow("SPHERES_GRID_DIST_X_MM", sphereGridDistXmm);
            sheet.addRow("SPHERES_GRID_DIST_Y_MM", sphereGridDistYmm);
            sheet.addRow("SPHERES_GRID_DELTA_X_MM", sphereGridDeltaXmm);
            sheet.addRow("SPHERES_GRID_DELTA_X_REL", sphereGridDeltaXrel);
            sheet.addRow("SPHERES_GRID_DELTA_Y_MM", sphereGridDeltaYmm);
            sheet.addRow("SPHERES_GRID_DELTA_Y_REL", sphereGridDeltaYrel);
            sheet.addRow("SPHERES_HAS_FWHM", sphereHasFWHM);
            sheet.addRow("SPHERES_FWHM_VALUE_MM", sphereFWHMValueMM);
            sheet.addRow("SPHERES_FWHM_LOWER_SLICE", sphereFWHMLowerSlice);
            sheet.addRow("SPHERES_FWHM_UPPER_SLICE", sphereFWHMUpperSlice);
            sheet.addRow("SPHERES_HAS_FWQM", sphereHasFWQM);
            sheet.addRow("SPHERES_FWQM_VALUE_MM", sphereFWQMValueMM);
            sheet.addRow("SPHERES_FWQM_LOWER_SLICE", sphereFWQMLowerSlice);
            sheet.addRow("SPHERES_FWQM_UPPER_SLICE", sphereFWQMUpperSlice);
        }

        public ObservableList<Sphere> getSpheres() {
            return spheresRO;
        }

        /**
         * Linear search returning the first sphere with both coordinates. Negative coordinates
         * return null at once, which calcGridData relies on when rows or columns are still
         * unassigned.
         */
        public Sphere getSphere(int coordX, int coordY) {
            if((coordX < 0) || (coordY < 0)) {
                return null;
            }

            for(Sphere sphere : getSpheres()) {
                if((sphere.getCoordX() == coordX) && (sphere.getCoordY() == coordY)) {
                    return sphere;
                }
            }

            return null;
        }

        public DicomImageSize getImageSize() {
            return imageSize.get();
        }

        public ReadOnlyObjectProperty<DicomImageSize> imageSizeProperty() {
            return imageSize.getReadOnlyProperty();
        }

        /**
         * Covers the full pixel extent of the image at the origin.
         */
        public Rectangle getImageRect() {
            return new Rectangle(0,0, getImageSize().getPixelCountX(), getImageSize().getPixelCountY());
        }

        /**
         * Shrinks the image by the border on each side, using the spacing of slice 0. Example:
         * 2000 px wide at 0.1 mm per pixel gives a 100 px border and a search width of 1800 px
         * starting at x = 100. If twice the border reaches the pixel count on either axis, the
         * whole image is returned instead.
         */
        public Rectangle getSearchArea() throws DicomImageSize.ValueException {
            int pixelsX = getImageSize().getPixelCountX();
            int pixelsY = getImageSize().getPixelCountY();
            int borderX = getImageSize().convMMToPixelX(SEARCH_AREA_BORDER_X_MM, 0);
            int borderY = getImageSize().convMMToPixelY(SEARCH_AREA_BORDER_Y_MM, 0);

            if((2 * borderX >= pixelsX) || (2 * borderY >= pixelsY)) {
                return getImageRect();
            }

            return new Rectangle(borderX, borderY, pixelsX - 2 * borderX, pixelsY - 2 * borderY);
        }

        public Position getPosition() {
            return position.get();
        }

        public ReadOnlyObjectProperty<Position> positionProperty() {
            return position.getReadOnlyProperty();
        }

        public int getSharpSliceDelta() {
            return sharpSliceDelta.get();
        }

        public ReadOnlyIntegerProperty sharpSliceDeltaProperty() {
            return sharpSliceDelta.getReadOnlyProperty();
        }

        public double getZFWHMmmMin() {
            return zFWHMmmMin.get();
        }

        public ReadOnlyDoubleProperty zFWHMmmMinProperty() {
            return zFWHMmmMin.getReadOnlyProperty();
        }

        public double getZFWHMmmMedian() {
            return zFWHMmmMedian.get();
        }

        public ReadOnlyDoubleProperty zFWHMmmMedianProperty() {
            return zFWHMmmMedian.getReadOnlyProperty();
        }

        public double getZFWHMmmMax() {
            return zFWHMmmMax.get();
        }

        public ReadOnlyDoubleProperty zFWHMmmMaxProperty() {
            return zFWHMmmMax.getReadOnlyProperty();
        }

        public double getZFWQMmmMin() {
            return zFWQMmmMin.get();
        }

        public ReadOnlyDoubleProperty zFWQMmmMinProperty() {
            return zFWQMmmMin.getReadOnlyProperty();
        }

        public double getZFWQMmmMedian() {
            return zFWQMmmMedian.get();
        }

        public ReadOnlyDoubleProperty zFWQMmmMedianProperty() {
            return zFWQMmmMedian.getReadOnlyProperty();
        }

        public double getZFWQMmmMax() {
            return zFWQMmmMax.get();
        }

        public ReadOnlyDoubleProperty zFWQMmmMaxProperty() {
            return zFWQMmmMax.getReadOnlyProperty();
        }

        public double getGridDeltaXmmMax() {
            return gridDeltaXmmMax.get();
        }

        public ReadOnlyDoubleProperty gridDeltaXmmMaxProperty() {
            return gridDeltaXmmMax.getReadOnlyProperty();
        }

        public double getGridDeltaYmmMax() {
            return gridDeltaYmmMax.get();
        }

        public ReadOnlyDoubleProperty gridDeltaYmmMaxProperty() {
            return gridDeltaYmmMax.getReadOnlyProperty();
        }

        public double getGridDeltaXrelMax() {
            return gridDeltaXrelMax.get();
        }

        public ReadOnlyDoubleProperty gridDeltaXrelMaxProperty() {
            return gridDeltaXrelMax.getReadOnlyProperty();
        }

        public double getGridDeltaYrelMax() {
            return gridDeltaYrelMax.get();
        }

        public ReadOnlyDoubleProperty gridDeltaYrelMaxProperty() {
            return gridDeltaYrelMax.getReadOnlyProperty();
        }

        /**
         * Returns at once for an empty sphere list, leaving the previous values. The sharp-slice
         * delta and the width statistics are set only when every sphere contributes a value; with
         * five spheres and four valid widths, those statistics keep their cleared values. The grid
         * maxima use whatever values exist.
         */
        protected void calcStatsData() {
            if(getSpheres().isEmpty()) {
                return;
            }

            List<Integer> sharpSliceVals = new ArrayList<>();
            List<Double> zFWHMmmVals = new ArrayList<>();
            List<Double> zFWQMmmVals = new ArrayList<>();
            List<Double> gridDeltaXmmVals = new ArrayList<>();
            List<Double> gridDeltaYmmVals = new ArrayList<>();

            for(Sphere sphere : getSpheres()) {
                if(sphere.getSharpSlice() != -1) {
                    sharpSliceVals.add(sphere.getSharpSlice());
                }
                if(sphere.getZFWHM().isValid()) {
                    zFWHMmmVals.add(sphere.getZFWHM().getValueMM());
                }
                if(sphere.getZFWQM().isValid()) {
                    zFWQMmmVals.add(sphere.getZFWQM().getValueMM());
                }
                if(!Double.isNaN(sphere.getGridDeltaXmm())) {
                    gridDeltaXmmVals.add(sphere.getGridDeltaXmm());
                }
                if(!Double.isNaN(sphere.getGridDeltaYmm())) {
                    gridDeltaYmmVals.add(sphere.getGridDeltaYmm());
                }
            }

            if(sharpSliceVals.size() == getSpheres().size()) {
                sharpSliceDelta.set(Stats.rangeInteger(sharpSliceVals));
            }
            if(zFWHMmmVals.size() == getSpheres().size()) {
                zFWHMmmMin.set(Stats.min(zFWHMmmVals));
                zFWHMmmMedian.set(Stats.medianDouble(zFWHMmmVals));
                zFWHMmmMax.set(Stats.max(zFWHMmmVals));
            }
            if(zFWQMmmVals.size() == getSpheres().size()) {
                zFWQMmmMin.set(Stats.min(zFWQMmmVals));
                zFWQMmmMedian.set(Stats.medianDouble(zFWQMmmVals));
                zFWQMmmMax.set(Stats.max(zFWQMmmVals));
            }
            if(gridDeltaXmmVals.size() > 0) {
                gridDeltaXmmMax.set(Stats.max(gridDeltaXmmVals));
            }
            if(gridDeltaYmmVals.size() > 0) {
                gridDeltaYmmMax.set(Stats.max(gridDeltaYmmVals));
            }
        }
    }

    /**
     * Analysis-side model. It keeps the frameset for pixel access and recomputes derived data
     * through analyze whenever spheres change.
     */
    private static class DataAnalyze extends Data {
        private final DicomImageFrameset dicomFrameset;

        /**
         * The position is reset to NULL; it is set later by the user through the combo box
         * binding.
         */
        private DataAnalyze(DicomImageFrameset dicomFrameset) {
            this.dicomFrameset = dicomFrameset;
            this.imageSize.set(dicomFrameset.getDicomImage().getImageSize());
            this.position.set(Position.NULL);
        }

        /**
         * Deep-copies the spheres, including their pixel data, then runs analyze(false). This
         * rebuilds grid and statistics without reading pixels again.
         */
        private DataAnalyze(DataAnalyze orig) throws DicomImageSize.ValueException, IOException {
            this(orig.dicomFrameset);
            this.position.set(orig.getPosition());

            for(Sphere sphere : orig.getSpheres()) {
                this.spheres.add(new Sphere(sphere));
            }

            analyze(false);
        }

        /**
         * Used by ControllerAnalyze to keep a snapshot and to restore it without ever editing the
         * snapshot itself.
         */
        public DataAnalyze duplicate() throws DicomImageSize.ValueException, IOException {
            return new DataAnalyze(this);
        }

        /**
         * Writes the stored format that DataShow.loadFrom reads back. Only slices with a centre
         * ROI get a CenterROI entry, while MaxPV is written for every slice.
         */
        public void saveTo(Result result) throws ResultData.ResultDataException {
            ResultData analysisData = ResultData.prepAnalysisResult(result, 3);
            ResultData spheresData = analysisData.addChild("Spheres");

            for(Sphere sphere : getSpheres()) {
                ResultData sphereData = spheresData.addChild("Sphere");
                sphereData.setAttribute("X", sphere.getCoordX());
                sphereData.setAttribute("Y", sphere.getCoordY());
                sphereData.addChild("ROI").setRoi(sphere.getRoi().toRectangle());

                ResultData centerRoisData = sphereData.addChild("CenterROIs");
                for(int z = 0; z < sphere.centerRois.size(); ++z) {
                    if (sphere.getCenterRois().get(z) != null) {
                        ResultData centerRoiData = centerRoisData.addChild("CenterROI");
                        centerRoiData.setAttribute("Slice", z);
                        centerRoiData.setRoi(sphere.getCenterRois().get(z).toRectangle());
                    }
                }

                sphereData.addChild("SharpSlice").setContent(sphere.getSharpSlice());
                sphereData.addChild("SharpStdDev").setContent(sphere.getSharpStdDev());
                sphereData.addChild("SharpBgPV").setContent(sphere.getSharpBgPv());
                sphereData.addChild("SharpBgPVExcludedRoi").setRoi(sphere.getSharpBgPvExclRoi().toRectangle());
                sphereData.addChild("GridDistXmm").setContent(sphere.getGridDistXmm());
                sphereData.addChild("GridDistYmm").setContent(sphere.getGridDistYmm());

                sphere.getZFWHM().saveTo(sphereData.addChild("zFWHM"));
                sphere.getZFWQM().saveTo(sphereData.addChild("zFWQM"));

                ResultData maxPVsData = sphereData.addChild("MaxPVs");
                for(int z = 0; z < sphere.maxPV.size(); ++z) {
                    ResultData maxPVData = maxPVsData.addChild("MaxPV");
                    maxPVData.setAttribute("Slice", z);
                    maxPVData.setContent(sphere.getMaxPV().get(z).intValue());
                }
            }

            // The position is written after the spheres; Position.saveTo leaves the child empty
            // for NULL.
            getPosition().saveTo(analysisData.addChild("Position"));
            analysisData.saveTo(result);
        }
        
        /**
         * The outer list index is taken as the slice number. Each detection joins the first
         * sphere, in list order, whose ROI meets its square; otherwise it starts a new sphere.
         * Because ROIs grow by union, later detections join more easily. A full analyze with pixel
         * data follows, because every sphere's ROI may have changed.
         */
        public void addCenterRois(List<List<Rectangle>> centerRois) throws DicomImageSize.ValueException, IOException {
            for(int slice = 0; slice < centerRois.size(); ++slice) {
                for(Rectangle roi : centerRois.get(slice)) {
                    boolean foundSphere = false;

                    for(Sphere sphere : getSpheres()) {
                        foundSphere = sphere.addCenterRoi(roi, slice);
                        if(foundSphere) {
                            break;
                        }
                    }

                    if(!foundSphere) {
                        Sphere sphere = new Sphere();
                        sphere.addCenterRoi(roi, slice);
                        spheres.add(sphere);
                    }
                }
            }

            analyze(true);
        }

        /**
         * Pixel data is kept, because each sphere's pixel values depend only on its own ROI. Grid
         * coordinates, distances and statistics depend on the remaining set and are recomputed.
         */
        public void removeSpheres(Sphere... spheres) throws DicomImageSize.ValueException, IOException {
            this.spheres.removeAll(spheres);
            analyze(false);
        }

        public void setPosition(Position position) {
            this.position.set(position);
        }

        /**
         * The writable property is exposed so ControllerAnalyze can bind it to the combo box
         * selection.
         */
        @Override
        public ObjectProperty<Position> positionProperty() {
            return position;
        }

        /**
         * Sharp slices of -1 are left out of the median. Stats.medianInteger may return null, and
         * in that case the slice test is skipped.
         */
        public void filter() throws DicomImageSize.ValueException, IOException {
            // filter by sharp slice: should be roughly the same for each sphere
            List<Integer> sharpSlices = new ArrayList<>();
            for(Sphere sphere : getSpheres()) {
                int sharpSlice = sphere.getSharpSlice();
                if(sharpSlice != -1) {
                    sharpSlices.add(sphere.getSharpSlice());
                }
            }
            Integer medianSharpSlice = Stats.medianInteger(sharpSlices);

            // filter by distance: each sphere should have at least one neighbouring sphere in the default distance of 55 mm
            List<Sphere> spheres = new ArrayList<>(getSpheres());
            for(Sphere sphere : spheres) {
                // Example: with a median of 20, a sphere whose sharp slice is 26 differs by 6 > 5
                // and is removed.
                boolean sharpSliceValid = (medianSharpSlice == null) || (Math.abs(sphere.getSharpSlice() - medianSharpSlice) <= FILTER_SPHERES_SHARP_SLICE_DIFF_MAX);
                boolean neighbourValid = sphere.hasNeighbourInRange(FILTER_SPHERES_DIST_MIN_MM, FILTER_SPHERES_DIST_MAX_MM);
                if(!sharpSliceValid || !neighbourValid) {
                    this.spheres.remove(sphere);
                }
            }

            analyze(false);
        }

        /**
         * Order matters: pixel data gives each sphere its sharp centre ROI, which the grid
         * distances use, and the statistics read both. On any failure, everything this call would
         * produce is cleared again before rethrowing, so no half-computed values are left visible.
         */
        private void analyze(boolean calcPVData) throws DicomImageSize.ValueException, IOException {
            try {
                if(calcPVData) {
                    clearPVData();
                }

                clearGridData();
                clearStatsData();

                if(calcPVData) {
                    calcPVData();
                }

                calcGridData();
                calcStatsData();
            } catch(DicomImageSize.ValueException|IOException|RuntimeException ex) {
                if(calcPVData) {
                    clearPVData();
                }
                clearGridData();
                clearStatsData();
                throw ex;
            }
        }

        private void clearPVData() {
            for(Sphere sphere : spheres) {
                sphere.clearPVData();
            }
        }

        private void clearGridData() {
            for(Sphere sphere : spheres) {
                sphere.clearGridData();
            }
        }

        private void clearStatsData() {
            sharpSliceDelta.set(-1);
            zFWHMmmMin.set(Double.NaN);
            zFWHMmmMedian.set(Double.NaN);
            zFWHMmmMax.set(Double.NaN);
            zFWQMmmMin.set(Double.NaN);
            zFWQMmmMedian.set(Double.NaN);
            zFWQMmmMax.set(Double.NaN);
            gridDeltaXmmMax.set(Double.NaN);
            gridDeltaYmmMax.set(Double.NaN);
        }

        /**
         * Reads each slice's pixels once and processes every sphere against them. The max pixel
         * value in the ROI is recorded for every slice. The sharp values are updated only in
         * slices where the sphere has a centre detection.
         */
        private void calcPVData() throws DicomImageSize.ValueException, IOException {
            for(int slice = 0; slice < getImageSize().getSliceCount(); ++slice) {
                DicomImagePixels slicePixels = dicomFrameset.getPixels(slice);
                int bgRoiMarginX = getImageSize().convMMToPixelX(BG_ROI_MARGIN_MM, slice);
                int bgRoiMarginY = getImageSize().convMMToPixelY(BG_ROI_MARGIN_MM, slice);

                for(Sphere sphere : spheres) {
                    Rectangle roi = sphere.getRoi().toRectangle();
                    RectangleRO centerRoi = sphere.getCenterRois().get(slice);

                    DicomImagePixels.Statistics roiStats = slicePixels.getStatistics(roi);
                    sphere.maxPV.set(slice, roiStats.getMaxPV());

                    // update sharp values
                    if(centerRoi != null) {
                        double stdDev = roiStats.getSD();
                        // The first detected slice is always taken. A later slice replaces it only
                        // with a strictly larger standard deviation, so ties and NaN keep the
                        // earlier slice.
                        if((sphere.getSharpSlice() != -1) && !(stdDev > sphere.getSharpStdDev())) {
                            continue;
                        }

                        sphere.sharpSlice.set(slice);
                        sphere.sharpStdDev.set(stdDev);

                        // The band passes through the centre detection across the whole ROI: it is
                        // a vertical strip when the image is taller than wide, otherwise a
                        // horizontal strip. Example: ROI (100,100,60,60), centre (120,125,20,10)
                        // and a 5 px margin on a wide image give band (100,120,60,20). This leaves
                        // 60×40 = 2400 background pixels.
                        Rectangle sharpBgPvExclRoi;
                        if(getImageSize().getPixelCountY() > getImageSize().getPixelCountX()) {
                            sharpBgPvExclRoi = new Rectangle(
                                    centerRoi.getX() - bgRoiMarginX, roi.y,
                                    centerRoi.getWidth() + 2 * bgRoiMarginX, roi.height
                            );
                        } else {
                            sharpBgPvExclRoi = new Rectangle(
                                    roi.x, centerRoi.getY() - bgRoiMarginY,
                                    roi.width, centerRoi.getHeight() + 2 * bgRoiMarginY
                            );
                        }
                        // The band is fitted to the image before it is stored and used for the
                        // containment test below.
                        Misc.fitRoiToImage(sharpBgPvExclRoi, getImageSize());
                        sphere.sharpBgPvExclRoi.set(RectangleRO.of(sharpBgPvExclRoi));

                        double sum = 0;
                        int count = 0;
                        for(int x = roi.x; x < roi.getMaxX(); ++x) {
                            for(int y = roi.y; y < roi.getMaxY(); ++y) {
                                if(!sharpBgPvExclRoi.contains(x, y)) {
                                    sum += slicePixels.get(x, y);
                                    ++count;
                                }
                            }
                        }
                        // NaN marks a band that covers the whole ROI; calcFWXM then returns an
                        // invalid width.
                        sphere.sharpBgPv.set((count > 0) ? sum / count : Double.NaN);
                    }
                }
            }

            // calculate FWHM and FWQM
            for(Sphere sphere : spheres) {
                sphere.zFWHM.set(calcFWXM(sphere, 0.5));
                sphere.zFWQM.set(calcFWXM(sphere, 0.25));
            }
        }

        /**
         * The limit lies at factor of the way from background to the sharp-slice maximum. Example:
         * max 1000, background 200 and factor 0.5 give a limit of 600. The sharp slice must be at
         * least 0; each sphere made by addCenterRois has one, because its first centre slice is
         * always taken.
         */
        private Sphere.FWXM calcFWXM(Sphere sphere, double factor) throws DicomImageSize.ValueException {
            if((sphere.getMaxPV().get(sphere.getSharpSlice()) == 0) || Double.isNaN(sphere.getSharpBgPv())) {
                return sphere.new FWXM();
            }

            double maxPV = sphere.getMaxPV().get(sphere.getSharpSlice());
            double bgPV = sphere.getSharpBgPv();
            double limitPV = factor * (maxPV - bgPV) + bgPV;

            /*
             * Calculate lower width part:
             * Either the width is full and located at ground level (logical start of the sphere profile),
             * or the profile has to increase from below the limit value. The latter case is likely due to
             * a sharp slice which is located directly at the lower end of the sphere profile. In this case,
             * one slice with a lower value will be found. If the lower width part still didn't reach above
             * the limit value in this slice, the sharp slice is clearly located at the lowest slice and
             * the width is invalid. If however the limit was reached in this slice, the FWXM is valid and
             * can be calculated.
             */
            double widthA = Double.NaN;
            // This ends up as the first slice below the sharp slice whose value is at or below the
            // limit.
            int lowerSlice = -1;
            double dist = 0;
            for(int slice = sphere.getSharpSlice() - 1; slice >= 0; --slice) {
                if(sphere.getMaxPV().get(slice) > limitPV) {
                    dist += getImageSize().getSliceThickness(slice);
                } else {
                    // Linear interpolation between this slice and the one above. Example with 1 mm
                    // slices, sharp slice 10, maxPV[9]=800 and maxPV[8]=400: slice 9 adds 1 mm,
                    // then m = 1/400 and widthA = 0.0025 × (800 − 600) + 1 = 1.5 mm.
                    double m = getImageSize().getSliceThickness(slice) / (sphere.getMaxPV().get(slice + 1) - sphere.getMaxPV().get(slice));
                    widthA = m * (sphere.getMaxPV().get(slice + 1) - limitPV) + dist;
                    lowerSlice = slice;
                    break;
                }
            }

            // A sharp slice at index 0, or a profile that never drops to the limit, leaves widthA
            // NaN, so the width is invalid.
            if(Double.isNaN(widthA)) {
                return sphere.new FWXM();
            }

            // calculate upper width part:
            double widthB = Double.NaN;
            int upperSlice = -1;
            double dist1 = 0;
            // Mirrors the lower walk upward, using the thickness of the slice below each step, and
            // again interpolates between the last slice above the limit and the first slice at or
            // below it.
            for(int slice = sphere.getSharpSlice() + 1; slice < getImageSize().getSliceCount(); ++slice) {
                if(sphere.getMaxPV().get(slice) > limitPV) {
                    dist1 += getImageSize().getSliceThickness(slice - 1);
                } else {
                    double m = getImageSize().getSliceThickness(slice - 1) / (sphere.getMaxPV().get(slice - 1) - sphere.getMaxPV().get(slice));
                    widthB = m * (sphere.getMaxPV().get(slice - 1) - limitPV) + dist1;
                    upperSlice = slice;
                    break;
                }
            }

            if(Double.isNaN(widthB)) {
                return sphere.new FWXM();
            }

            // The arguments follow the constructor's order: upper slice first, then lower slice.
            return sphere.new FWXM(widthA + widthB, upperSlice, lowerSlice);
        }

        /**
         * Both thresholds use the pixel spacing of slice 0.
         */
        private void calcGridData() throws DicomImageSize.ValueException {
            int gridMaxRowDistX = getImageSize().convMMToPixelX(GRID_MAX_ROW_DIST_MM, 0);
            int gridMaxRowDistY = getImageSize().convMMToPixelY(GRID_MAX_ROW_DIST_MM, 0);

            // sort horizontally and assign coordX
            List<Sphere> sortedSpheres = new ArrayList<>();
            sortedSpheres.addAll(spheres);
            sortedSpheres.sort((a,b) -> Double.compare(a.getRoi().getCenterX(), b.getRoi().getCenterX()));

            // Chains spheres in X order: a gap larger than the threshold to the previous sphere
            // starts a new column. Example with a 50 px threshold: centres 100, 130, 170 and 400
            // give columns 0, 0, 0, 1.
            int coordX = -1;
            Sphere prevSphere = null;
            for(Sphere sphere : sortedSpheres) {
                if((prevSphere == null) || (Math.abs(sphere.getRoi().getCenterX() - prevSphere.getRoi().getCenterX()) > gridMaxRowDistX)) {
                    ++coordX;
                }
                sphere.coordX.set(coordX);
                prevSphere = sphere;
            }

            // sort vertically and assign coordY
            sortedSpheres.sort((a,b) -> Double.compare(a.getRoi().getCenterY(),b.getRoi().getCenterY()));

            int coordY = -1;
            Sphere prevSphere1 = null;
            for(Sphere sphere : sortedSpheres) {
                // A new row also starts when this sphere's column already has a sphere at the
                // current row. This separates two spheres in one column that lie within the row
                // threshold of each other. Spheres not yet visited still carry -1 from
                // clearGridData and are never matched.
                if((prevSphere1 == null)
                        || (Math.abs(sphere.getRoi().getCenterY() - prevSphere1.getRoi().getCenterY()) > gridMaxRowDistY)
                        || (getSphere(sphere.getCoordX(), coordY) != null)) {
                    ++coordY;
                }
                sphere.coordY.set(coordY);
                prevSphere1 = sphere;
            }

            // calculate distances to neighbours
            for(Sphere sphere : spheres) {
                // Distances go only to the next column and next row, so spheres in the last column
                // or last row get NaN there.
                sphere.gridDistXmm.set(sphere.calcDistanceInMMTo(getSphere(sphere.getCoordX() + 1, sphere.getCoordY())));
                sphere.gridDistYmm.set(sphere.calcDistanceInMMTo(getSphere(sphere.getCoordX(), sphere.getCoordY() + 1)));
            }
        }
    }

    /**
     * Display model rebuilt from a stored Result. Statistics are recomputed from the loaded
     * spheres rather than read from storage.
     */
    private static class DataShow extends Data {
        DataShow(Result result) throws ResultData.ResultDataException {
            loadFrom(result);
            calcStatsData();
        }

        private void loadFrom(Result result) throws ResultData.ResultDataException {
            ResultData analysisData = ResultData.readAnalysisResult(result, 1, 2, 3);
            position.set(Position.valueOf(analysisData.getChild("Position")));
            // The image size is set before any Sphere is constructed, because Sphere() and the
            // range checks on loaded slices read it.
            imageSize.set(result.getImageSize());

            for(ResultData sphereData : analysisData.getChild("Spheres").getChildren("Sphere")) {
                this.spheres.add(new Sphere(sphereData));
            }
        }
    }

    /**
     * Phantom position chosen by the user. The label text is what toString shows in the combo box
     * and in the readable result tag.
     */
    public enum Position {
        NULL(""),
        MM00("0 mm - Geometrie (BOTTOM)"),
        MM10("10 mm - z-Auflösung"),
        MM30("30 mm - z-Auflösung und Geometrie (MIDDLE)"),
        MM50("50 mm - z-Auflösung"),
        MM60("60 mm - Geometrie (TOP)");

        private final String text;

        Position(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

        /**
         * Stores only the digits after the prefix, for example MM30 gives "30" and MM00 gives
         * "00". NULL writes nothing, which valueOf reads back as NULL.
         */
        public void saveTo(ResultData data) throws ResultData.ResultDataException {
            if(this != NULL) {
                data.setContent(name().replaceFirst("MM", ""));
            }
        }

        /**
         * Pads the stored integer to two digits, so 0 gives MM00 and 30 gives MM30. A number with
         * no matching constant, such as 20, makes Enum.valueOf throw, and that exception is
         * rethrown as a ResultDataException.
         */
        public static Position valueOf(ResultData data) throws ResultData.ResultDataException {
            try {
                if(!data.isContentEmpty()) {
                    return Position.valueOf("MM" + String.format("%02d", data.getContentInteger(0, Integer.MAX_VALUE)));
                } else {
                    return NULL;
                }
            } catch(RuntimeException ex) {
                throw new ResultData.ResultDataException(ex);
            }
        }
    }

    /**
     * Base dialog controller. The model sits in a property that can be swapped at runtime, for
     * example by restoring, and every label binding, listener and overlay is re-attached to the
     * new model.
     */
    private static abstract class Controller<N,D extends Data> extends BaseController<N> {
        protected final ReadOnlyObjectWrapper<D> data;
        protected final ReadOnlyObjectWrapper<Data.Sphere> selectedSphere;
        protected final ObservableList<FrameOverlay> rois;
        /**
         * Kept in a field so the same listener instance can be removed from the old model's sphere
         * list.
         */
        private final ListChangeListener<Data.Sphere> spheresListener = this::spheresChangeListener;

        @FXML
        protected ComboBox<Position> comboBoxPosition;
        @FXML
        private Label labelValueSharpSliceDelta;
        @FXML
        private Label labelValueFWHMmin;
        @FXML
        private Label labelValueFWHMmed;
        @FXML
        private Label labelValueFWHMmax;
        @FXML
        private Label labelValueFWQMmin;
        @FXML
        private Label labelValueFWQMmed;
        @FXML
        private Label labelValueFWQMmax;
        @FXML
        private Label labelValueGridDeltaXmax;
        @FXML
        private Label labelValueGridDeltaYmax;
        @FXML
        private Label labelValueSelectedSphere;
        @FXML
        private Label labelValueSharpSlice;
        @FXML
        private Label labelValueFWHM;
        @FXML
        private Label labelValueFWQM;
        @FXML
        private Label labelValueDistX;
        @FXML
        private Label labelValueDistY;
        @FXML
        private Label labelValueDeltaX;
        @FXML
        private Label labelValueDeltaY;

        Controller(Result result, D data) {
            super(result);
            this.data = new ReadOnlyObjectWrapper<>(data);
            this.selectedSphere = new ReadOnlyObjectWrapper<>(null);
            this.rois = FXCollections.observableArrayList();
        }

        /**
         * The data listener only fires on later changes, so it is called once by hand to bind the
         * labels and build the overlays for the initial model.
         */
        @Override
        protected void initialize() throws IOException {
            setRightNode("FXMLAmZusatzTomoGeoZTOSYMA");

            comboBoxPosition.getItems().addAll(Position.values());

            getFramesetView().getIncludedOverlays().add(rois);

            data.addListener(this::dataChangeListener);
            selectedSphere.addListener(this::selectedSphereChangeListener);

            dataChangeListener(null, null, getData());
        }

        /**
         * Binding a label replaces its previous binding, so only the old sphere-list listener
         * needs explicit removal.
         */
        protected void dataChangeListener(ObservableValue<? extends D> obsVal, D oldVal, D newVal) {
            if(oldVal != null) {
                oldVal.getSpheres().removeListener(spheresListener);
            }

            if(newVal != null) {
                labelValueSharpSliceDelta.textProperty().bind(FxUtil.nonNegativeString(newVal.sharpSliceDeltaProperty()));
                labelValueFWHMmin.textProperty().bind(FxUtil.finiteString(newVal.zFWHMmmMinProperty(), "%.2f mm"));
                labelValueFWHMmed.textProperty().bind(FxUtil.finiteString(newVal.zFWHMmmMedianProperty(), "%.2f mm"));
                labelValueFWHMmax.textProperty().bind(FxUtil.finiteString(newVal.zFWHMmmMaxProperty(), "%.2f mm"));
                labelValueFWQMmin.textProperty().bind(FxUtil.finiteString(newVal.zFWQMmmMinProperty(), "%.2f mm"));
                labelValueFWQMmed.textProperty().bind(FxUtil.finiteString(newVal.zFWQMmmMedianProperty(), "%.2f mm"));
                labelValueFWQMmax.textProperty().bind(FxUtil.finiteString(newVal.zFWQMmmMaxProperty(), "%.2f mm"));
                // The relative value is multiplied by 100 to show a percentage next to the mm
                // value.
                labelValueGridDeltaXmax.textProperty().bind(Bindings.concat(
                        FxUtil.finiteString(newVal.gridDeltaXmmMaxProperty(), "%.2f mm"), " / ",
                        FxUtil.finiteString(newVal.gridDeltaXrelMaxProperty().multiply(100), "%.2f %%")
                ));
                labelValueGridDeltaYmax.textProperty().bind(Bindings.concat(
                        FxUtil.finiteString(newVal.gridDeltaYmmMaxProperty(), "%.2f mm"), " / ",
                        FxUtil.finiteString(newVal.gridDeltaYrelMaxProperty().multiply(100), "%.2f %%")
                ));

                newVal.getSpheres().addListener(spheresListener);
            } else {
                labelValueSharpSliceDelta.textProperty().unbind();
                labelValueFWHMmin.textProperty().unbind();
                labelValueFWHMmed.textProperty().unbind();
                labelValueFWHMmax.textProperty().unbind();
                labelValueFWQMmin.textProperty().unbind();
                labelValueFWQMmed.textProperty().unbind();
                labelValueFWQMmax.textProperty().unbind();
                labelValueGridDeltaXmax.textProperty().unbind();
                labelValueGridDeltaYmax.textProperty().unbind();

                labelValueSharpSliceDelta.setText("---");
                labelValueFWHMmin.setText("---");
                labelValueFWHMmed.setText("---");
                labelValueFWHMmax.setText("---");
                labelValueFWQMmin.setText("---");
                labelValueFWQMmed.setText("---");
                labelValueFWQMmax.setText("---");
                labelValueGridDeltaXmax.setText("---");
                labelValueGridDeltaYmax.setText("---");
            }

            // Clears the selection and rebuilds the overlays. The sphere labels are reset
            // explicitly, because setting an already-null selection fires no change.
            selectedSphere.set(null);
            spheresChangeListener(null);
            selectedSphereChangeListener(null, null, null);
        }

        protected void selectedSphereChangeListener(ObservableValue<? extends Data.Sphere> obsVal, Data.Sphere oldVal, Data.Sphere newVal) {
            if(newVal != null) {
                labelValueSelectedSphere.textProperty().bind(Bindings.concat(
                        FxUtil.nonNegativeString(newVal.coordXProperty()), ",",
                        FxUtil.nonNegativeString(newVal.coordYProperty())
                ));
                labelValueSharpSlice.textProperty().bind(FxUtil.nonNegativeString(newVal.sharpSliceProperty(), 1));
                // The binding re-reads the width value only when the FWXM object is replaced; this
                // is enough because FWXM objects are immutable.
                labelValueFWHM.textProperty().bind(FxUtil.finiteString(Bindings.createDoubleBinding(
                        () -> newVal.getZFWHM().getValueMM(), newVal.zFWHMProperty()
                ), "%.2f mm"));
                labelValueFWQM.textProperty().bind(FxUtil.finiteString(Bindings.createDoubleBinding(
                        () -> newVal.getZFWQM().getValueMM(), newVal.zFWQMProperty()
                ), "%.2f mm"));
                labelValueDistX.textProperty().bind(FxUtil.finiteString(newVal.gridDistXmmProperty(), "%.2f mm"));
                labelValueDistY.textProperty().bind(FxUtil.finiteString(newVal.gridDistYmmProperty(), "%.2f mm"));
                labelValueDeltaX.textProperty().bind(Bindings.concat(
                        FxUtil.finiteString(newVal.gridDeltaXmmProperty(), "%.2f mm"), " / ",
                        FxUtil.finiteString(newVal.gridDeltaXrelProperty().multiply(100), "%.2f %%")
                ));
                labelValueDeltaY.textProperty().bind(Bindings.concat(
                        FxUtil.finiteString(newVal.gridDeltaYmmProperty(), "%.2f mm"), " / ",
                        FxUtil.finiteString(newVal.gridDeltaYrelProperty().multiply(100), "%.2f %%")
                ));
            } else {
                labelValueSelectedSphere.textProperty().unbind();
                labelValueSharpSlice.textProperty().unbind();
                labelValueFWHM.textProperty().unbind();
                labelValueFWQM.textProperty().unbind();
                labelValueDistX.textProperty().unbind();
                labelValueDistY.textProperty().unbind();
                labelValueDeltaX.textProperty().unbind();
                labelValueDeltaY.textProperty().unbind();

                labelValueSelectedSphere.setText("---");
                labelValueSharpSlice.setText("---");
                labelValueFWHM.setText("---");
                labelValueFWQM.setText("---");
                labelValueDistX.setText("---");
                labelValueDistY.setText("---");
                labelValueDeltaX.setText("---");
                labelValueDeltaY.setText("---");
            }
        }

        /**
         * Ignores the change details and rebuilds every overlay from the current model. The stroke
         * colour of each sphere is light green on its sharp slice, red on any valid width boundary
         * slice, and yellow otherwise. Selecting an overlay sets or clears the selected sphere.
         */
        private synchronized void spheresChangeListener(ListChangeListener.Change<? extends Data.Sphere> change) {
            List<FrameOverlay> rois = new ArrayList<>();
            D data = getData();

            if(data != null) {
                for (Data.Sphere sphere : data.getSpheres()) {
                    RectangleRoi sphereRoi = makeSphereRoi(sphere);
                    sphereRoi.setSelectable(true);

                    int cx = sphere.getCoordX();
                    int cy = sphere.getCoordY();
                    if ((cx >= 0) && (cy >= 0)) {
                        sphereRoi.setLabel(cx + "," + cy);
                    } else {
                        sphereRoi.setLabel("???");
                    }

                    // The colour binding only observes the frame index. Changes to sphere values
                    // still reach it because any such change triggers a full rebuild through the
                    // list extractor.
                    sphereRoi.strokeColorProperty().bind(Bindings.createObjectBinding(() -> {
                        int currentSlice = getFramesetView().getFrameIndex();

                        List<Integer> fwxmSlices = new ArrayList<>();
                        for(Data.Sphere.FWXM fwxm : new Data.Sphere.FWXM[] {sphere.getZFWQM(), sphere.getZFWHM()}) {
                            if(fwxm.isValid()) {
                                fwxmSlices.add(fwxm.getLowerSlice());
                                fwxmSlices.add(fwxm.getUpperSlice());
                            }
                        }

                        if (currentSlice == sphere.getSharpSlice()) {
                            return Color.LIGHTGREEN;
                        } else if (fwxmSlices.contains(currentSlice)) {
                            return Color.RED;
                        } else {
                            return Color.YELLOW;
                        }
                    }, getFramesetView().frameIndexProperty()));

                    sphereRoi.selectedProperty().addListener((obsVal, oldVal, newVal) -> {
                        if (newVal) {
                            selectedSphere.set(sphere);
                        } else {
                            selectedSphere.set(null);
                        }
                    });

                    rois.add(sphereRoi);

                    // The background exclusion band is drawn only on the sphere's sharp slice.
                    RectangleRO bgPvExclRoi = sphere.getSharpBgPvExclRoi();
                    if (bgPvExclRoi != null) {
                        RectangleRoi exclRoi = new RectangleRoi(bgPvExclRoi.toRectangle());
                        exclRoi.setStrokeColor(Color.LIGHTGREEN);
                        exclRoi.setAppearsOnFrame((slice) -> (slice == sphere.getSharpSlice()));
                        rois.add(exclRoi);
                    }
                }
            }

            // The overlay list is replaced in a single call while GUI updates are paused, so the
            // view redraws once.
            getFramesetView().runWithPausedGuiUpdate(() -> {
                this.rois.setAll(rois);
            });
        }

        /**
         * Hook for subclasses: the analysis controller makes the overlays deletable.
         */
        protected RectangleRoi makeSphereRoi(Data.Sphere sphere) {
            return new RectangleRoi(sphere.getRoi().toRectangle());
        }

        public D getData() {
            return data.get();
        }

        public ReadOnlyObjectProperty<D> dataProperty() {
            return data.getReadOnlyProperty();
        }

        public Data.Sphere getSelectedSphere() {
            return selectedSphere.get();
        }

        public ReadOnlyObjectProperty<Data.Sphere> selectedSphereProperty() {
            return selectedSphere.getReadOnlyProperty();
        }
    }

    /**
     * Read-only variant: the combo box only mirrors the stored position and cannot be changed.
     */
    private static class ControllerShow extends Controller<NextActionShow, DataShow> {
        ControllerShow(Result result, DataShow data) {
            super(result, data);
        }

        @Override
        protected void customize() {
            initNextActionShow(this);
            comboBoxPosition.setDisable(true);
        }

        @Override
        protected void dataChangeListener(ObservableValue<? extends DataShow> obsVal, DataShow oldVal, DataShow newVal) {
            super.dataChangeListener(obsVal, oldVal, newVal);

            if(newVal != null) {
                newVal.positionProperty().addListener(this::positionChangeListener);
                positionChangeListener(null, null, newVal.getPosition());
            }

            if(oldVal != null) {
                oldVal.positionProperty().removeListener(this::positionChangeListener);
            }
        }

        private void positionChangeListener(ObservableValue<? extends Position> obsVal, Position oldVal, Position newVal) {
            comboBoxPosition.getSelectionModel().select(newVal);
        }
    }

    /**
     * Editable variant. The snapshot taken at construction holds the spheres as they were after
     * analysis and filtering, and the restore tool swaps in a fresh duplicate of it.
     */
    private static class ControllerAnalyze extends Controller<NextActionAnalyze, DataAnalyze> {
        private final DataAnalyze initData;

        ControllerAnalyze(Result result, DataAnalyze data) throws DicomImageSize.ValueException, IOException {
            super(result, data);
            this.initData = data.duplicate();
        }

        @Override
        protected void customize() throws Exception {
            // The next action is enabled only when a real position, not NULL, is selected.
            initNextActionAnalyze(
                    this,
                    comboBoxPosition.getSelectionModel().selectedItemProperty().isNotNull().and(comboBoxPosition.getSelectionModel().selectedItemProperty().isNotEqualTo(Position.NULL)),
                    null
            );

            addTool(
                new ImageToolCommandBase<ControllerAnalyze>("RELOAD_ORIGINAL_SPHERES", this) {
                    @Override
                    public void execute() {
                        try {
                            // Setting a new model triggers dataChangeListener, which re-binds the
                            // labels and the position and rebuilds the overlays. On failure the
                            // dialog closes with ABORT_THIS.
                            data.set(initData.duplicate());
                        } catch(DicomImageSize.ValueException|IOException|RuntimeException ex) {
                            LOG.log(Level.WARNING, "reloading original spheres failed", ex);
                            Dialogs.showError("Fehler", "Beim Wiederherstellen der Kugeln ist ein Fehler aufgetreten.", ex);
                            hideWithNextAction(NextActionAnalyze.ABORT_THIS);
                        }
                    }
                }.asButton("Alle Kugeln wiederherstellen", DianaIconFactory.getInstance().getFxIconNode(FontAwesome.REPLY_ALL), null),
                ImageToolPosition.Main.BOTTOM, 0
            );
        }

        @Override
        protected void dataChangeListener(ObservableValue<? extends DataAnalyze> obsVal, DataAnalyze oldVal, DataAnalyze newVal) {
            super.dataChangeListener(obsVal, oldVal, newVal);

            if(oldVal != null) {
                oldVal.positionProperty().unbind();
            }
            // The combo box is set to the model's position before binding, because binding
            // immediately copies the combo selection into the model and would otherwise overwrite
            // a restored position.
            if(newVal != null) {
                comboBoxPosition.getSelectionModel().select(newVal.getPosition());
                newVal.positionProperty().bind(comboBoxPosition.getSelectionModel().selectedItemProperty());
            }
        }

        @Override
        protected RectangleRoi makeSphereRoi(Data.Sphere sphere) {
            RectangleRoi roi = super.makeSphereRoi(sphere);
            roi.setDeletable(true);
            // Clears the selection first if it points to the deleted sphere, then removes the
            // sphere, which recomputes grid and statistics. Any failure closes the dialog with
            // ABORT_THIS.
            roi.setDeletionListener((list) -> {
                try {
                    if(sphere.equals(getSelectedSphere())) {
                        selectedSphere.set(null);
                    }

                    DataAnalyze data = getData();
                    if(data != null) {
                        data.removeSpheres(sphere);
                    }
                } catch(DicomImageSize.ValueException|IOException|RuntimeException ex) {
                    LOG.log(Level.WARNING, "removing sphere failed", ex);
                    Dialogs.showError("Fehler", "Beim Entfernen einer Kugel ist ein Fehler aufgetreten.", ex);
                    hideWithNextAction(NextActionAnalyze.ABORT_THIS);
                }
            });

            return roi;
        }
    }

    private static final Logger LOG = Logger.getLogger(AmZusatzTomoGeoZTOSYMA.class.getName());

    @Override
    public String getAnalyzerID() {
        return "am_tomo_zaufgeom";
    }

    @Override
    public String getAnalyzerName() {
        return "Zusatz Tomo Geometrie und z-Auflösung (TOSYMA)";
    }

    @Override
    public AnalysisInterval getInterval() {
        return AnalysisInterval.Yearly;
    }

    /**
     * A single result id is offered.
     */
    @Override
    public ArrayList<String> getPossibleResultIds() {
        ArrayList<String> resultIds = new ArrayList<>();
        resultIds.add("std");
        return resultIds;
    }

    @Override
    protected NextActionShow showResults() throws Exception {
        Result result = getResult();
        DataShow data = new DataShow(result);
        ControllerShow controller = new ControllerShow(result, data);
        return controller.showAndReturnNextAction();
    }

    /**
     * The task counts sliceCount + 2 steps: one per located slice, one for grouping and one for
     * filtering. Grouping must come before filtering, because filter needs the sharp slices and
     * centre ROIs that addCenterRois computes.
     */
    @Override
    protected NextActionAnalyze analyze() throws Exception {
        DicomImage dicomImage = getDDO().getDicomImage();
        DicomImageFrameset dicomFrameset = dicomImage.getFrames();
        int sliceCount = dicomImage.getImageSize().getSliceCount();

        DataAnalyze data = new DataAnalyze(dicomFrameset);

        AbortableTaskManager.run(
                "Bildanalyse", "Analysiere " + sliceCount + " Schichten...",
                DianaGuiManagerFactory.getInstance().getGuiManager().getRootWindow(),
                new AbortableTaskManager.AbortableStepTask<Void>(sliceCount + 2) {
            @Override
            protected Void call() throws Exception {
                // Checked exceptions are wrapped in RuntimeException because the per-slice lambda
                // cannot throw them. The collected list is passed on with its index treated as the
                // slice number.
                List<List<Rectangle>> imageRois = Parallel.mapIntRangeToObj(0, sliceCount, (slice) -> {
                    try {
                        List<Rectangle> sliceRois = new Locator().locateAllSpheres(dicomFrameset, slice, data.getSearchArea());
                        stepDone();
                        return sliceRois;
                    } catch(IOException|DicomImageSize.ValueException ex) {
                        throw new RuntimeException(ex);
                    }
                }).collect(Collectors.toList());

                data.addCenterRois(imageRois);
                stepDone();

                data.filter();
                stepDone();

                return null;
            }
        });

        ControllerAnalyze controller = new ControllerAnalyze(getResult(), data);
        controller.show();
        NextActionAnalyze nextAction = controller.getNextAction();

        // A null next action means the user accepted the result, so the JPEG stack and the
        // analysis data are saved; any other action skips saving.
        if(nextAction == null) {
            saveJpegStackResultWithProgress(dicomImage.getFrames());
            data.saveTo(getResult());
        }

        return nextAction;
    }

    @Override
    public String exportResult(Result result, ExcelWorkbook.Sheet sheet) throws ResultData.ResultDataException {
        // Reloads the stored result into a display model and writes its rows. The returned string
        // identifies the exported block.
        DataShow data = new DataShow(result);
        data.saveTo(sheet);
        return "ZT_GEOZ_TOSYMA";
    }

    @Override
    public boolean isSuitableFor(DicomDataObject ddo) {
        // Only images with more than one slice can be analysed, because the depth profile needs
        // neighbouring slices.
        return (ddo.getDicomImage().getImageSize().getSliceCount() > 1);
    }

    @Override
    public boolean hasResultTag() {
        return true;
    }

    @Override
    public String getResultTag(Result result, boolean humanReadable) throws ResultData.ResultDataException {
        DataShow data = new DataShow(result);
        Position pos = data.getPosition();

        // The readable tag uses the label text and the plain tag uses the constant name, so a NULL
        // position yields an empty string or "NULL".
        return (pos != null) ? (humanReadable ? pos.toString() : pos.name()) : null;
    }
}
