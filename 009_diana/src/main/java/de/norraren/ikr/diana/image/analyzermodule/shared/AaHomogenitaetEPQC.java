/*
 * Measures how uniform an image is by laying a grid of fixed-size rectangular ROIs over each
 * slice, recording each ROI's mean pixel value and standard deviation, and grading every ROI
 * against a reference value. In analysis mode, `analyze` builds a coarse and a fine `DataAnalyze`
 * grid from the DICOM pixels and shows them in a `Controller`. The grids are saved as result files
 * only when the controller returns no next action. `showResults` and `exportResult` rebuild the
 * same grids as `DataShow` from those files. Both the controller and the export classify ROIs with
 * `Data.getCategorizedRois` into normal, warning and error groups, which the controller turns into
 * coloured overlays per slice and the export turns into per-slice counts.
 */
package de.norraren.ikr.diana.image.analyzermodule.shared;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImage;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageFrameset;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImagePixels;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageSize;
import de.norraren.ikr.base.gui.elements.CombinedRoi;
import de.norraren.ikr.base.gui.elements.FrameOverlay;
import de.norraren.ikr.base.gui.elements.RectangleRoi;
import de.norraren.ikr.base.util.ListTools;
import de.norraren.ikr.base.util.RectangleRO;
import de.norraren.ikr.diana.core.model.CsvDataStructure;
import de.norraren.ikr.diana.core.model.ExcelWorkbook;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.core.util.Parallel;
import de.norraren.ikr.diana.gui.manager.DianaGuiManagerFactory;
import de.norraren.ikr.diana.gui.util.AbortableTaskManager;
import de.norraren.ikr.diana.image.analyzermodule.AnalyzerModule;
import de.norraren.ikr.diana.image.analyzermodule.NextActionAnalyze;
import de.norraren.ikr.diana.image.analyzermodule.NextActionShow;

import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.paint.Color;

/**
 * This analyzer module implements an automatic homogeneity analysis.
 * <p>
 * The basic functionality of the module is that it divides the slices into fixed-size grid ROIs and then analyzes the
 * mean pixel value (MPV) and standard deviation (SD) in each ROI. From these values, the signal-to-noise ratio (SNR)
 * and the variance of each ROI can be derived. With this information, the analysis results can be shown in different
 * ways to assess different properties of an image.
 */
public abstract class AaHomogenitaetEPQC extends AnalyzerModule {

    /**
     * GUI controller shared by the analyze and show paths; `N` is the next-action type it returns
     * and `D` the grid data flavour it displays.
     */
    private static abstract class Controller<N, D extends Data> extends BaseController<N> {

        /**
         * Holds exactly one grid per mesh size; each `Analysis` looks up its grid through
         * `getMeshSize()`.
         */
        protected final Map<MeshSize, D> gridData;
        /**
         * Filled once in `initialize` with the finished overlays for each analysis, so switching
         * modes only swaps lists and does not recompute anything.
         */
        protected final Map<Analysis, List<FrameOverlay>> rois;
        /**
         * The live list handed to the frameset view; `setDisplayedRois` replaces its content and
         * the view draws whatever it holds.
         */
        protected final ObservableList<FrameOverlay> displayedRois;

        @FXML private ToggleGroup toggleGroupAnalysisMode;

        @FXML private RadioButton radioButtonModeGlobalMpv;
        @FXML private RadioButton radioButtonModeGlobalSnr;
        @FXML private RadioButton radioButtonModeLocalVariance;

        Controller(Result result, D coarseGridData, D fineGridData) {
            super(result);
            gridData = new HashMap<>();
            gridData.put(MeshSize.COARSE, coarseGridData);
            gridData.put(MeshSize.FINE, fineGridData);
            rois = new HashMap<>();
            displayedRois = FXCollections.observableArrayList();
        }

        /**
         * Builds a controller whose only difference from the show variant is that `customize`
         * calls `initNextActionAnalyze`.
         */
        public static Controller<NextActionAnalyze, DataAnalyze> getAnalyzeController(
                Result result, DataAnalyze coarseGridData, DataAnalyze fineGridData
        ) {
            return new Controller<NextActionAnalyze, DataAnalyze>(result, coarseGridData, fineGridData) {
                @Override
                protected void customize() {
                    initNextActionAnalyze(this);
                }
            };
        }

        /**
         * Builds a controller whose only difference from the analyze variant is that `customize`
         * calls `initNextActionShow`.
         */
        public static Controller<NextActionShow, DataShow> getShowController(
                Result result, DataShow coarseGridData, DataShow fineGridData
        ) {
            return new Controller<NextActionShow, DataShow>(result, coarseGridData, fineGridData) {
                @Override
                protected void customize() {
                    initNextActionShow(this);
                }
            };
        }

        @Override
        protected void initialize() throws IOException, ExecutionException {
            // set up our custom GUI
            setRightNode("FXMLAaHomogenitaetEPQC");
            enableArtifactMode();

            // create ROIs with nice visualization

            final int sliceCount = getDicomObject().getImageSize().getSliceCount();
            // Each analysis reports one step after categorizing and one step per slice after
            // building that slice's overlays, hence (slices + 1) per analysis; with 20 slices and
            // three analyses that is 63 steps.
            final int stepCount = (sliceCount + 1) * Analysis.values().length;
            AbortableTaskManager.run("Anzeige vorbereiten", "Bereite Analyseergebnisse zur Anzeige vor...",
                    DianaGuiManagerFactory.getInstance().getGuiManager().getRootWindow(),
                    new AbortableTaskManager.AbortableStepTask<Void>(stepCount) {
                @Override
                protected Void call() throws ExecutionException, InterruptedException {

                    for (final Analysis analysis : Analysis.values()) {
                        // COARSE grid for both global analyses, FINE grid for LOCAL_VAR.
                        D data = gridData.get(analysis.getMeshSize());
                        // Two cut points give three categories: for a tolerance of 0.15 the
                        // warning cut is 0.15 × 0.9 = 0.135, so relative deviations below 0.135
                        // are normal, 0.135 up to 0.15 warning, and 0.15 or more error.
                        List<Double> cutPoints = Arrays.asList(analysis.getTolerance() * WARNING_LEVEL,
                                analysis.getTolerance());
                        List<List<List<Data.GridRoi>>> analysisRois = data.getCategorizedRois(analysis, cutPoints);
                        stepDone();

                        // Slices are turned into overlays in parallel; each call reads only its
                        // own slice's lists and builds a new result list, and the per-slice lists
                        // are flattened in slice order afterwards.
                        List<FrameOverlay> overlays = Parallel.mapIntRangeToObj(0, analysisRois.size(), slice -> {
                            List<List<Data.GridRoi>> sliceRois = analysisRois.get(slice);
                            List<FrameOverlay> combinedRois = new ArrayList<>();
                            for (int cat = 0; cat < sliceRois.size(); cat++) {
                                // Category 0 maps to a null colour, so normal ROIs get no overlay
                                // and only warning (yellow) and error (red) areas are painted.
                                Color catColor = ROI_COLORS.get(cat);
                                if (catColor == null) {
                                    continue;
                                }
                                List<Data.GridRoi> catRois = sliceRois.get(cat);
                                // A category's ROIs are packed into combined overlays of at most
                                // 500 rectangles each; 1,234 red ROIs on one slice become three
                                // overlays of 500, 500 and 234.
                                for (List<Data.GridRoi> chunk: ListTools.splitIntoChunks(catRois, ROI_CHUNK_SIZE)) {
                                    // The overlap-free area is used so the shifted last row and
                                    // column do not paint pixels twice where they overlap their
                                    // neighbours.
                                    List<RectangleRO> rects = chunk.stream()
                                            .map(roi -> roi.getAreaWithoutOverlap())
                                            .collect(Collectors.toList());
                                    CombinedRoi combinedRoi = new CombinedRoi(rects);
                                    // The lambda captures this slice's index, so the overlay is
                                    // drawn only on that frame.
                                    combinedRoi.setAppearsOnFrame(idx -> idx == slice);
                                    combinedRoi.setStrokeColor(null);
                                    combinedRoi.setFillColor(catColor);
                                    combinedRois.add(combinedRoi);
                                }
                            }
                            stepDone();
                            return combinedRois;
                        }).flatMap(combinedRois -> combinedRois.stream()).collect(Collectors.toList());

                        // A turquoise outline of the whole analysed area is added after the
                        // per-slice overlays.
                        RectangleRoi gridAreaFrame = new RectangleRoi(data.getGridArea().toRectangle());
                        gridAreaFrame.setStrokeColor(Color.TURQUOISE);
                        overlays.add(gridAreaFrame);

                        rois.put(analysis, overlays);
                    }
                    return null;
                }
            });

            // Registers the shared list once; later mode changes only change its content.
            getFramesetView().getIncludedOverlays().add(displayedRois);
            toggleGroupAnalysisMode.selectedToggleProperty().addListener((obsVal, oldVal, newVal) -> setDisplayedRois());

            // Called once directly so the mode selected when the view opens is shown before the
            // user touches the toggles.
            setDisplayedRois();
        }

        /**
         * Replaces the shown overlays inside a paused GUI update so the view does not redraw for
         * each single removal and addition.
         */
        private void setDisplayedRois() {
            List<FrameOverlay> roisToDisplay = getRoisToDisplay();
            getFramesetView().runWithPausedGuiUpdate(() -> {
                displayedRois.clear();
                // A null list, when no radio button is selected, leaves the overlay list empty.
                if (roisToDisplay != null) {
                    displayedRois.addAll(roisToDisplay);
                }
            });
        }

        /**
         * Maps the selected radio button to its analysis; returns null when none of the three
         * buttons is selected.
         */
        private List<FrameOverlay> getRoisToDisplay() {
            Toggle selected = toggleGroupAnalysisMode.getSelectedToggle();
            if (radioButtonModeGlobalMpv.equals(selected)) {
                return rois.get(Analysis.GLOBAL_MPV);
            } else if (radioButtonModeGlobalSnr.equals(selected)) {
                return rois.get(Analysis.GLOBAL_SNR);
            } else if (radioButtonModeLocalVariance.equals(selected)) {
                return rois.get(Analysis.LOCAL_VAR);
            }
            return null;
        }

    }

    @SuppressWarnings("ProtectedInnerClass")
    private static abstract class Data {

        protected final ReadOnlyObjectWrapper<RectangleRO> gridArea;
        protected final ReadOnlyIntegerWrapper roiWidth;
        protected final ReadOnlyIntegerWrapper roiHeight;

        private GridRoi[][][] rois; // first dim is ROI column, second dim is ROI row, third dim is slice
        /**
         * Per-slice average of the finite ROI mean values, filled by `calcMeanValues`.
         */
        private double[] sliceMpv;
        /**
         * Per-slice average of the finite ROI SNR values, filled by `calcMeanValues`.
         */
        private double[] sliceMeanSnr;


        Data() {
            gridArea = new ReadOnlyObjectWrapper<>();
            roiWidth = new ReadOnlyIntegerWrapper();
            roiHeight = new ReadOnlyIntegerWrapper();
        }

        /**
         * Writes grid geometry and the per-slice means to an export sheet, each row name prefixed
         * by the caller's mesh name; slice numbers are written 1-based.
         */
        public void saveTo(ExcelWorkbook.Sheet sheet, String prefix) {
            sheet.addRow(prefix + "_GRID_AREA_X", getGridX());
            sheet.addRow(prefix + "_GRID_AREA_Y", getGridY());
            sheet.addRow(prefix + "_GRID_AREA_WIDTH", getGridWidth());
            sheet.addRow(prefix + "_GRID_AREA_HEIGHT", getGridHeight());
            sheet.addRow(prefix + "_GRID_ROI_COUNT_X", getRoiCountX());
            sheet.addRow(prefix + "_GRID_ROI_COUNT_Y", getRoiCountY());
            sheet.addRow(prefix + "_GRID_ROI_WIDTH", getRoiWidth());
            sheet.addRow(prefix + "_GRID_ROI_HEIGHT", getRoiHeight());

            sheet.addRow();
            final int sliceCount = getSliceCount();
            int[] sliceNumber = new int[sliceCount];
            double[] sliceMpv = new double[sliceCount];
            double[] sliceMeanSnr = new double[sliceCount];
            for (int i = 0; i < sliceCount; i++) {
                sliceNumber[i] = i + 1;
                sliceMpv[i] = getMpvInSlice(i);
                sliceMeanSnr[i] = getMeanSnrInSlice(i);
            }
            sheet.addRow(prefix + "_GRID_SLICES_COUNT", sliceCount);
            sheet.addRow(prefix + "_GRID_SLICES_NUMBER", sliceNumber);
            sheet.addRow(prefix + "_GRID_SLICES_MPV", sliceMpv);
            sheet.addRow(prefix + "_GRID_SLICES_MEAN_SNR", sliceMeanSnr);
        }

        /**
         * Column and row counts are rounded up so the grid covers the whole area: a width of 105
         * with ROIs of 10 gives 10 full columns plus one more, 11 in total. ROI width and height
         * must be above zero for the divisions.
         */
        protected final void initRois(int sliceCount) {
            // prepare grid ROI array
            int roiCountX = getGridWidth() / getRoiWidth() + ((getGridWidth() % getRoiWidth()) > 0 ? 1 : 0);
            int roiCountY = getGridHeight() / getRoiHeight() + ((getGridHeight() % getRoiHeight()) > 0 ? 1 : 0);
            rois = new GridRoi[roiCountX][roiCountY][sliceCount];

            // place ROIs
            for (int roiZ = 0; roiZ < getRoiCountZ(); roiZ++) {
                for (int roiY = 0; roiY < getRoiCountY(); roiY++) {
                    for (int roiX = 0; roiX < getRoiCountX(); roiX++) {
                        rois[roiX][roiY][roiZ] = makeRoiForPosition(roiX, roiY, roiZ);
                    }
                }
            }
        }

        /**
         * ROIs are placed on a regular raster; one that would run past the grid's right or bottom
         * edge is shifted back so it ends at that edge and keeps full size. With a grid width of
         * 105 and ROI width 10, column 10 would start at 100, is moved to 95, and overlaps column
         * 9 by 5 pixels.
         */
        private GridRoi makeRoiForPosition(int roiX, int roiY, int roiZ) {
            int x = roiX * getRoiWidth();
            int y = roiY * getRoiHeight();
            int width = getRoiWidth();
            int height = getRoiHeight();
            if (x + width > getGridWidth()) {
                x = getGridWidth() - width;
            }
            if (y + height > getGridHeight()) {
                y = getGridHeight() - height;
            }
            // Positions are computed relative to the grid and only then offset to image
            // coordinates.
            x += getGridX();
            y += getGridY();
            return new GridRoi(x, y, width, height, roiX, roiY, roiZ);
        }

        /**
         * Any ROI whose mpv or sd is still NaN or not finite makes this throw, so a grid with a
         * single missing or unusable ROI is rejected as a whole.
         */
        protected final void calcMeanValues() throws IOException {
            for (GridRoi roi : getAllRois()) {
                if (!roi.hasBeenInitialized()) {
                    throw new IOException("ROI " + roi.getRoiX() + "," + roi.getRoiY() + "," + roi.getRoiZ()
                            + " has not been initialized");
                }
            }

            sliceMpv = new double[getRoiCountZ()];
            sliceMeanSnr = new double[getRoiCountZ()];
            for (int roiZ = 0; roiZ < getRoiCountZ(); roiZ++) {
                double mpvSum = 0;
                double snrSum = 0;
                int mpvCount = 0;
                int snrCount = 0;
                // Non-finite values are left out of the averages; an infinite SNR from a zero SD
                // therefore does not count toward the slice mean.
                for (GridRoi roi : getAllRoisInSlice(roiZ)) {
                    double mpv = roi.getMpv();
                    if (Double.isFinite(mpv)) {
                        mpvSum += mpv;
                        mpvCount++;
                    }
                    double snr = roi.getSnr();
                    if (Double.isFinite(snr)) {
                        snrSum += snr;
                        snrCount++;
                    }
                }
                // If no ROI in the slice had a finite value, 0.0 / 0 makes the slice mean NaN.
                sliceMpv[roiZ] = mpvSum / mpvCount;
                sliceMeanSnr[roiZ] = snrSum / snrCount;
            }
        }

        public RectangleRO getGridArea() {
            return gridArea.get();
        }

        public int getGridX() {
            return getGridArea().getX();
        }

        public int getGridY() {
            return getGridArea().getY();
        }

        public int getGridWidth() {
            return getGridArea().getWidth();
        }

        public int getGridHeight() {
            return getGridArea().getHeight();
        }

        public ReadOnlyObjectProperty<RectangleRO> gridAreaProperty() {
            return gridArea.getReadOnlyProperty();
        }

        public int getRoiWidth() {
            return roiWidth.get();
        }

        public ReadOnlyIntegerProperty roiWidthProperty() {
            return roiWidth.getReadOnlyProperty();
        }

        public int getRoiHeight() {
            return roiHeight.get();
        }

        public ReadOnlyIntegerProperty roiHeightProperty() {
            return roiHeight.getReadOnlyProperty();
        }

        public GridRoi getRoi(int roiX, int roiY, int roiZ) {
            return rois[roiX][roiY][roiZ];
        }

        /**
         * Product of the three array dimensions, for example 24 × 24 × 20 = 11,520 ROIs.
         */
        public int getRoiCount() {
            return getRoiCountX() * getRoiCountY() * getRoiCountZ();
        }

        public int getRoiCountX() {
            return rois.length;
        }

        /**
         * The length checks return 0 for an empty grid instead of indexing a missing first
         * element.
         */
        public int getRoiCountY() {
            return rois.length > 0 ? rois[0].length : 0;
        }

        public int getRoiCountZ() {
            return rois.length > 0 ? rois[0].length > 0 ? rois[0][0].length : 0 : 0;
        }

        public int getSliceCount() {
            return getRoiCountZ();
        }

        /**
         * Flattens with x varying fastest, then y, then slice: with 3 columns and 2 rows, ROI
         * (1,1,1) lands at 1 + 1·3 + 1·6 = 10. `saveTo(Result, …)` writes ROIs in this order.
         */
        public GridRoi[] getAllRois() {
            GridRoi[] allRois = new GridRoi[getRoiCountX() * getRoiCountY() * getRoiCountZ()];
            for (int roiZ = 0; roiZ < getRoiCountZ(); roiZ++) {
                for (int roiY = 0; roiY < getRoiCountY(); roiY++) {
                    for (int roiX = 0; roiX < getRoiCountX(); roiX++) {
                        allRois[roiX + (roiY*getRoiCountX()) + (roiZ*getRoiCountY()*getRoiCountX())]
                                = getRoi(roiX, roiY, roiZ);
                    }
                }
            }
            return allRois;
        }

        /**
         * Same x-fastest order as `getAllRois`, restricted to one slice, so index = x + y ×
         * columns.
         */
        public GridRoi[] getAllRoisInSlice(int slice) {
            GridRoi[] roisInSlice = new GridRoi[getRoiCountX() * getRoiCountY()];
            for (int roiY = 0; roiY < getRoiCountY(); roiY++) {
                for (int roiX = 0; roiX < getRoiCountX(); roiX++) {
                    roisInSlice[roiX + (roiY * getRoiCountX())] = getRoi(roiX, roiY, slice);
                }
            }
            return roisInSlice;
        }

        public double getMpvInSlice(int slice) {
            return sliceMpv[slice];
        }

        public double getMeanSnrInSlice(int slice) {
            return sliceMeanSnr[slice];
        }

        /**
         * Returns, per slice, one list per category (cut points + 1 lists), each ROI placed in the
         * first category whose cut point its relative deviation from the reference is below. The
         * global modes compare against the slice's mean value or mean SNR; LOCAL_VAR compares each
         * ROI's variance against the mean variance of its neighbours.
         */
        public List<List<List<GridRoi>>> getCategorizedRois(Analysis analysis, List<Double> cutPoints) {
            List<List<List<GridRoi>>> imageRois = new ArrayList<>();
            for (int slice = 0; slice < getSliceCount(); slice++) {
                // initialize list of rois for this slice
                List<List<GridRoi>> sliceRois = new ArrayList<>();
                for (int cat = 0; cat <= cutPoints.size(); cat++) {
                    sliceRois.add(new ArrayList<>());
                }
                // For the global modes the reference is fixed for the whole slice; LOCAL_VAR
                // overwrites it for every ROI below.
                double refValue = Double.NaN;
                switch (analysis) {
                    case GLOBAL_MPV:
                        refValue = getMpvInSlice(slice);
                        break;
                    case GLOBAL_SNR:
                        refValue = getMeanSnrInSlice(slice);
                        break;
                }
                for (GridRoi roi : getAllRoisInSlice(slice)) {
                    double roiValue = Double.NaN;
                    switch (analysis) {
                        case GLOBAL_MPV:
                            roiValue = roi.getMpv();
                            break;
                        case GLOBAL_SNR:
                            roiValue = roi.getSnr();
                            break;
                        case LOCAL_VAR:
                            roiValue = roi.getVar();
                            refValue = roi.getLocalMeanVar();
                            break;
                    }
                    // A NaN reference or ROI value, such as a slice mean with no finite ROIs,
                    // aborts the whole categorization with a RuntimeException.
                    if (Double.isNaN(refValue) || Double.isNaN(roiValue)) {
                        throw new RuntimeException("refValue and/or roiValue have not been set: " + analysis
                                + " / pos: " + roi.getRoiX() + "," + roi.getRoiY() + "," + roi.getRoiZ()
                                + " / refValue: " + refValue + " / roiValue: " + roiValue);
                    }
                    double delta;
                    // Relative deviation: a reference of 200 and a ROI value of 229 give |29 /
                    // 200| = 0.145, which falls into the warning category for cut points 0.135 and
                    // 0.15.
                    if (refValue != 0) {
                        delta = Math.abs((roiValue - refValue) / refValue);
                    } else {
                        // With a zero reference, an equal value counts as no deviation and any
                        // other value gets the largest double, which always lands in the last
                        // category.
                        delta = (roiValue == refValue) ? 0 : Double.MAX_VALUE;
                    }
                    for (int cat = 0; cat <= cutPoints.size(); cat++) {
                        // The last category takes every ROI not below any cut point, including
                        // deltas of MAX_VALUE, infinity or NaN.
                        if (cat == cutPoints.size() || delta < cutPoints.get(cat)) {
                            sliceRois.get(cat).add(roi);
                            break;
                        }
                    }
                }
                imageRois.add(sliceRois);
            }
            return imageRois;
        }

        @SuppressWarnings("ProtectedInnerClass")
        public class GridRoi extends RectangleRO {

            private final int roiX, roiY, roiZ;
            /**
             * Stays NaN until the analysis or the loader assigns it, which is what
             * `hasBeenInitialized` checks.
             */
            private double mpv = Double.NaN;
            private double sd = Double.NaN;

            private GridRoi(int x, int y, int width, int height, int roiX, int roiY, int roiZ) {
                super(x, y, width, height);
                this.roiX = roiX;
                this.roiY = roiY;
                this.roiZ = roiZ;
            }

            public int getRoiX() {
                return roiX;
            }

            public int getRoiY() {
                return roiY;
            }

            public int getRoiZ() {
                return roiZ;
            }

            public double getMpv() {
                return mpv;
            }

            public double getSd() {
                return sd;
            }

            /**
             * Signal-to-noise ratio as mpv / sd. It is NaN if either value is not finite, positive
             * infinity for a non-zero mean with zero SD, and 0 when the mean is 0 even if the SD
             * is also 0. For example, mpv 300 and sd 12 give 25.
             */
            public double getSnr() {
                if (!Double.isFinite(mpv) || !Double.isFinite(sd)) {
                    return Double.NaN;
                } else if (mpv != 0) {
                    return (sd != 0) ? (mpv / sd) : Double.POSITIVE_INFINITY;
                } else {
                    return 0;
                }
            }

            public double getVar() {
                return Math.pow(sd, 2);
            }

            /**
             * Averages `getVar` over the up to eight neighbours in the same slice. It throws when
             * there are no neighbours, which happens only in a one-by-one grid.
             */
            public double getLocalMeanVar() {
                double varSum = 0;
                GridRoi[] neighbours = getNeighbours();
                if (neighbours.length == 0) {
                    throw new NullPointerException("no neighbour ROIs found");
                }
                for (GridRoi neighbour : neighbours) {
                    varSum += neighbour.getVar();
                }
                return varSum / neighbours.length;
            }

            /**
             * Scans the 3×3 block around this ROI within its own slice, skipping itself and
             * positions outside the grid: a corner ROI gets 3 neighbours, an edge ROI 5, an inner
             * ROI 8.
             */
            public GridRoi[] getNeighbours() {
                ArrayList<GridRoi> neighbours = new ArrayList<>();
                for (int y = roiY - 1; y <= roiY + 1; y++) {
                    if (y < 0 || y >= getRoiCountY()) {
                        continue;
                    }
                    for (int x = roiX - 1; x <= roiX + 1; x++) {
                        if (x < 0 || x >= getRoiCountX()) {
                            continue;
                        }
                        if (x == roiX && y == roiY) {
                            continue;
                        }
                        neighbours.add(getRoi(x, y, roiZ));
                    }
                }
                return neighbours.toArray(new GridRoi[neighbours.size()]);
            }

            /**
             * For the last column and row, whose rectangle was shifted back in
             * `makeRoiForPosition`, returns only the part not covered by the previous ROI. With a
             * grid width of 105 and ROI width 10, column 10 becomes x = 100, width 5 instead of x
             * = 95, width 10.
             */
            public RectangleRO getAreaWithoutOverlap() {
                Rectangle area = toRectangle();
                // check if we need to adjust the size because of overlapping grid elements
                if (roiX + 1 == getRoiCountX()) {
                    area.x = roiX * getRoiWidth();
                    area.width = getGridWidth() - area.x;
                    area.x += getGridX();
                }
                if (roiY + 1 == getRoiCountY()) {
                    area.y = roiY * getRoiHeight();
                    area.height = getGridHeight() - area.y;
                    area.y += getGridY();
                }
                return RectangleRO.of(area);
            }

            private boolean hasBeenInitialized() {
                return Double.isFinite(mpv) && Double.isFinite(sd);
            }

        }

    }

    @SuppressWarnings("ProtectedInnerClass")
    private static class DataAnalyze extends Data {

        /**
         * Analyzes a dicom image with the given parameters.
         *
         * @param dicomImage the dicom image to analyze
         * @param gridArea  the (x,y,width,height) grid of ROIs to define the analyzed region
         * @param roiWidth the width of a single ROI
         * @param roiHeight the height of a single ROI
         * @param monitor the monitor to use for this analysis, set to {@code null} if no monitoring should be performed
         */
        DataAnalyze(DicomImage dicomImage, RectangleRO gridArea, int roiWidth, int roiHeight,
                    AbortableTaskManager.AbortableStepTask monitor)
                throws IOException, ExecutionException, InterruptedException {
            // init parameters
            this.gridArea.set(gridArea);
            // Geometry must be set before `initRois`, which reads grid and ROI size to lay out the
            // array.
            this.roiWidth.set(roiWidth);
            this.roiHeight.set(roiHeight);
            initRois(dicomImage.getImageSize().getSliceCount());
            // run analysis
            analyze(dicomImage, monitor);
            calcMeanValues();
            if (monitor != null) {
                // Together with one step per slice in `analyze`, this final step makes slices + 1
                // steps, the count the calling task in `analyze()` is created with.
                monitor.stepDone();
            }
        }


        private void analyze(DicomImage dicomImage, AbortableTaskManager.AbortableStepTask monitor) throws IOException, ExecutionException, InterruptedException {
            // iterate over all slices and ROIs
            DicomImageFrameset dicomFrames = dicomImage.getFrames();
            // Slices run in parallel; each call writes only to ROIs of its own slice, so no ROI is
            // touched by two calls.
            Parallel.processIntRange(0, dicomImage.getImageSize().getSliceCount(), slice -> {
                try {
                    DicomImagePixels pixels = dicomFrames.getPixels(slice);
                    for (GridRoi roi : getAllRoisInSlice(slice)) {
                        // Statistics are taken over the full ROI rectangle, including the
                        // overlapping part of shifted edge ROIs.
                        DicomImagePixels.Statistics stats = pixels.getStatistics(roi.toRectangle());
                        roi.mpv = stats.getMeanPV();
                        roi.sd = stats.getSD();
                    }
                    if (monitor != null) {
                        monitor.stepDone();
                    }
                } catch (IOException ex) {
                    // The lambda cannot throw checked exceptions, so an IOException leaves wrapped
                    // in a RuntimeException.
                    throw new RuntimeException(ex);
                }
            });
        }

        /**
         * Writes two result files under the given id: a CSV named "data" with the grid geometry
         * and slice count, and a semicolon-separated "gridrois" file with one line per ROI, which
         * `DataShow.loadFrom` reads back.
         */
        public void saveTo(Result result, String resultId) throws IOException {
            // store global information
            CsvDataStructure gridCsv = new CsvDataStructure();
            gridCsv.addRow("GridAreaX", getGridX());
            gridCsv.addRow("GridAreaY", getGridY());
            gridCsv.addRow("GridAreaWidth", getGridWidth());
            gridCsv.addRow("GridAreaHeight", getGridHeight());
            gridCsv.addRow("RoiWidth", getRoiWidth());
            gridCsv.addRow("RoiHeight", getRoiHeight());
            gridCsv.addRow("SliceCount", getRoiCountZ());
            // write file
            Result.ResultFile resultFile = result.getResultFile(resultId, "data");
            // A false return from `storeAsCSV` is turned into an IOException so the caller's save
            // fails instead of continuing.
            boolean success = gridCsv.storeAsCSV(resultFile);
            if (!success) {
                throw new IOException("failed to store grid data in " + resultFile);
            }

            // store ROIs
            File roisFile = result.getResultFile(resultId, "gridrois");
            try (BufferedWriter roisWriter = new BufferedWriter(new FileWriter(roisFile))) {
                roisWriter.write("roiX;roiY;roiZ;mpv;sd");
                roisWriter.newLine();
                for (GridRoi roi : getAllRois()) {
                    // Values are written with two decimals and a null locale, meaning no
                    // localization is applied, so the decimal separator is a dot that does not
                    // clash with the semicolons and that `Double.valueOf` parses on reload.
                    // Reloaded values are therefore rounded and may differ slightly from the
                    // analysed ones.
                    roisWriter.write(roi.getRoiX()
                            + ";" + roi.getRoiY()
                            + ";" + roi.getRoiZ()
                            + ";" + String.format((Locale) null, "%.2f", roi.getMpv()) // save with 2 decimal places
                            + ";" + String.format((Locale) null, "%.2f", roi.getSd()));
                    roisWriter.newLine();
                }
            }
        }

    }

    @SuppressWarnings("ProtectedInnerClass")
    private static class DataShow extends Data {

        /**
         * Loads the ROI grid with mean values from the stored result files.
         *
         * @param result  the result object containing the stored data
         * @param resultId the result id for which results are to be shown
         * @throws java.io.IOException if the required data is not given
         */
        DataShow(Result result, String resultId) throws IOException {
            // load stored data
            loadFrom(result, resultId);

            // calculate derived values
            calcMeanValues();
        }

        /**
         * The geometry CSV must be read first, because `initRois` needs grid area, ROI size and
         * slice count before any ROI line can be placed.
         */
        private void loadFrom(Result result, String resultId) throws IOException {
            // load general information
            CsvDataStructure gridCsv = new CsvDataStructure();
            Result.ResultFile resultFile = result.getResultFile(resultId, "data");
            gridCsv.loadFromCSV(resultFile);
            gridArea.set(new RectangleRO(gridCsv.getAsInt("GridAreaX"),
                    gridCsv.getAsInt("GridAreaY"), gridCsv.getAsInt("GridAreaWidth"),
                    gridCsv.getAsInt("GridAreaHeight")));
            roiWidth.set(gridCsv.getAsInt("RoiWidth"));
            roiHeight.set(gridCsv.getAsInt("RoiHeight"));
            initRois(gridCsv.getAsInt("SliceCount"));

            // load ROIs
            File roisFile = result.getResultFile(resultId, "gridrois");
            try {
                try (BufferedReader roisReader = new BufferedReader(new FileReader(roisFile))) {
                    // The first line is read and discarded as the header before the loop reads
                    // data lines.
                    String line = roisReader.readLine(); // skip first line (header)
                    while ((line = roisReader.readLine()) != null) {
                        String[] fields = line.split(";");
                        // Each data line must hold exactly x, y, slice, mpv and sd; any other
                        // field count fails the load.
                        if (fields.length != 5) {
                            throw new IOException("ROI data line does not consist of exactly five fields.");
                        }
                        // The stored indices address the freshly built grid; ROIs without a line
                        // keep NaN and make the following `calcMeanValues` throw.
                        GridRoi roi = getRoi(Integer.valueOf(fields[0]), Integer.valueOf(fields[1]),
                                Integer.valueOf(fields[2]));
                        roi.mpv = Double.valueOf(fields[3]);
                        roi.sd = Double.valueOf(fields[4]);
                    }
                }
            } catch (NumberFormatException ex) {
                // Parse errors are turned into IOException so callers handle all bad-file cases
                // the same way.
                throw new IOException("ROI data field cannot be converted to integer or double.");
            }
        }

    }

    /**
     * ROI edge length in millimetres per grid: 2 mm for FINE and 10 mm for COARSE, converted to
     * pixels through the image's pixel spacing.
     */
    public enum MeshSize {
        FINE(2),
        COARSE(10);
        private final double roiSizeInMM;
        MeshSize(double roiSizeInMM) {
            this.roiSizeInMM = roiSizeInMM;
        }
        public double getRoiSizeInMM() {
            return roiSizeInMM;
        }
        public int getRoiWidth(DicomImageSize imageSize) throws DicomImageSize.ValueException {
            return imageSize.convMMToPixelX(roiSizeInMM, 0);
        }
        public int getRoiHeight(DicomImageSize imageSize) throws DicomImageSize.ValueException {
            return imageSize.convMMToPixelY(roiSizeInMM, 0);
        }
    }

    /**
     * Binds each analysis to the grid it runs on and to its error tolerance as a relative
     * deviation; the warning limit is 90% of it, so 0.135 and 0.15 for the global modes and 0.27
     * and 0.3 for LOCAL_VAR.
     */
    public enum Analysis {
        GLOBAL_MPV(MeshSize.COARSE, 0.15),
        GLOBAL_SNR(MeshSize.COARSE, 0.15),
        LOCAL_VAR(MeshSize.FINE, 0.3);

        private final MeshSize meshSize;
        private final double tolerance;

        Analysis(MeshSize meshSize, double tolerance) {
            this.meshSize = meshSize;
            this.tolerance = tolerance;
        }

        public MeshSize getMeshSize() {
            return meshSize;
        }

        public double getTolerance() {
            return tolerance;
        }
    };


    /**
     * Indexed by category: normal ROIs are not drawn, warning ROIs are yellow and error ROIs red,
     * both at half opacity.
     */
    private static final List<Color> ROI_COLORS = Arrays.asList(null,
            Color.YELLOW.deriveColor(0, 1, 1, 0.5),
            Color.RED.deriveColor(0, 1, 1, 0.5));
    /**
     * Fraction of an analysis's tolerance at which the warning category starts.
     */
    private static final double WARNING_LEVEL = 0.9;
    /**
     * Upper bound on rectangles packed into one combined overlay in the controller.
     */
    private static final int ROI_CHUNK_SIZE = 500;


    @Override
    public ArrayList<String> getPossibleResultIds() {
        ArrayList<String> resultIds = new ArrayList<>();
        resultIds.add("std");
        resultIds.add("coarsegrid");
        resultIds.add("finegrid");
        return resultIds;
    }

    @Override
    protected NextActionAnalyze analyze() throws Exception { // here's where the real work is done
        // calc PV ROI data
        final DicomImage dicomImage = getDDO().getDicomImage();
        final DicomImageSize imageSize = dicomImage.getImageSize();

        // init grid area
        RectangleRO gridArea = new RectangleRO(getBorderLeft(), getBorderTop(),
                imageSize.getPixelCountX() - getBorderLeft() - getBorderRight(),
                imageSize.getPixelCountY() - getBorderTop() - getBorderBottom());

        final int sliceCount = imageSize.getSliceCount();
        // Coarse and fine analyses run as two separate blocking tasks, one after the other; each
        // reports slices + 1 steps to match `DataAnalyze`'s constructor.
        DataAnalyze coarseGridData = AbortableTaskManager.run("Bildanalyse",
                "Analysiere " + sliceCount + " Schichten mit grobem Raster...",
                DianaGuiManagerFactory.getInstance().getGuiManager().getRootWindow(),
                new AbortableTaskManager.AbortableStepTask<DataAnalyze>(sliceCount + 1) {
            @Override
            protected DataAnalyze call() throws Exception {
                return new DataAnalyze(dicomImage, gridArea, MeshSize.COARSE.getRoiWidth(imageSize),
                        MeshSize.COARSE.getRoiHeight(imageSize), this);
            }
        });
        DataAnalyze fineGridData = AbortableTaskManager.run("Bildanalyse",
                "Analysiere " + sliceCount + " Schichten mit feinem Raster...",
                DianaGuiManagerFactory.getInstance().getGuiManager().getRootWindow(),
                new AbortableTaskManager.AbortableStepTask<DataAnalyze>(sliceCount + 1) {
            @Override
            protected DataAnalyze call() throws Exception {
                return new DataAnalyze(dicomImage, gridArea, MeshSize.FINE.getRoiWidth(imageSize),
                        MeshSize.FINE.getRoiHeight(imageSize), this);
            }
        });

        // show GUI and get next action
        Controller<NextActionAnalyze, DataAnalyze> controller
                = Controller.getAnalyzeController(getResult(), coarseGridData, fineGridData);
        controller.show();
        NextActionAnalyze nextAction = controller.getNextAction();

        // store results
        if (nextAction == null) {
            // JPEG stack first, then the coarse and fine grids under the ids listed in
            // `getPossibleResultIds`.
            saveJpegStackResultWithProgress(dicomImage.getFrames(true));
            coarseGridData.saveTo(getResult(), "coarsegrid");
            fineGridData.saveTo(getResult(), "finegrid");
        }

        return nextAction;
    }

    @Override
    protected NextActionShow showResults() throws Exception {
        Result result = getResult();
        DataShow coarseGridData = new DataShow(result, "coarsegrid");
        DataShow fineGridData = new DataShow(result, "finegrid");
        return Controller.getShowController(result, coarseGridData, fineGridData).showAndReturnNextAction();
    }

    /**
     * Border widths in pixels, subtracted from the image size to form the grid area.
     */
    protected abstract int getBorderLeft();
    protected abstract int getBorderRight();
    protected abstract int getBorderTop();
    protected abstract int getBorderBottom();

    /**
     * Writes both grids' geometry and slice means, then for each analysis its limits and the
     * per-slice counts of normal, warning and error ROIs, and returns the subclass's export id.
     */
    @Override
    public String exportResult(Result result, ExcelWorkbook.Sheet sheet) throws IOException {
        // init data
        Map<MeshSize, Data> gridData = new HashMap<>();
        gridData.put(MeshSize.COARSE, new DataShow(result, "coarsegrid"));
        gridData.put(MeshSize.FINE, new DataShow(result, "finegrid"));

        // write general mesh data
        for (MeshSize meshSize: MeshSize.values()) {
            // Row names are prefixed with the enum name, for example COARSE_GRID_AREA_X.
            gridData.get(meshSize).saveTo(sheet, meshSize.name());
            sheet.addRow();
        }

        // write analysis-specific data
        for (Analysis analysis: Analysis.values()) {
            // write analysis parameters
            MeshSize meshSize = analysis.getMeshSize();
            double errorDeviation = analysis.getTolerance();
            double warningDeviation = errorDeviation * WARNING_LEVEL;
            sheet.addRow(analysis.name() + "_MESH_SIZE", meshSize.toString());
            sheet.addRow(analysis.name() + "_WARNING_DEVIATION", warningDeviation);
            sheet.addRow(analysis.name() + "_ERROR_DEVIATION", errorDeviation);
            sheet.addRow();

            // write structured results
            Data data = gridData.get(meshSize);
            // Uses the same cut points as the controller, so exported counts match the coloured
            // overlays.
            List<Double> cutPoints = Arrays.asList(warningDeviation, errorDeviation);
            List<List<List<Data.GridRoi>>> analysisRois = data.getCategorizedRois(analysis, cutPoints);
            final int sliceCount = analysisRois.size();
            int[] sliceNumber = new int[sliceCount];
            int[] sliceRoiCountNormal = new int[sliceCount];
            int[] sliceRoiCountWarning = new int[sliceCount];
            int[] sliceRoiCountError = new int[sliceCount];
            for (int i = 0; i < sliceCount; i++) {
                List<List<Data.GridRoi>> sliceRois = analysisRois.get(i);
                sliceNumber[i] = 1 + i;
                // Two cut points always yield exactly three lists per slice, so indices 0, 1 and 2
                // are normal, warning and error.
                sliceRoiCountNormal[i] = sliceRois.get(0).size();
                sliceRoiCountWarning[i] = sliceRois.get(1).size();
                sliceRoiCountError[i] = sliceRois.get(2).size();
            }
            sheet.addRow(analysis.name() + "_SLICES_COUNT", sliceCount);
            sheet.addRow(analysis.name() + "_SLICES_NUMBER", sliceNumber);
            sheet.addRow(analysis.name() + "_SLICES_ROI_COUNT_NORMAL", sliceRoiCountNormal);
            sheet.addRow(analysis.name() + "_SLICES_ROI_COUNT_WARNING", sliceRoiCountWarning);
            sheet.addRow(analysis.name() + "_SLICES_ROI_COUNT_ERROR", sliceRoiCountError);
            sheet.addRow();
        }

        return getExportId(result);
    }

    public abstract String getExportId(Result result);

}
