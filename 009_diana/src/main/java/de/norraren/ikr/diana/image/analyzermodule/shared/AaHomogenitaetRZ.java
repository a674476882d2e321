/*
 * Flags regions of a single-slice image whose mean pixel value or signal-to-noise ratio differs
 * from that of their neighbours by more than a preset percentage. It shows those regions as an
 * overlay and stores them in a result. In analysis, DataAnalyze computes the flagged rectangles
 * from the first frame and ControllerAnalyze displays them. The rectangles and an image file are
 * saved only when the controller returns no next action. For display and export, DataShow reloads
 * the rectangles from a stored result, and both paths feed the same read-only list to the overlay
 * through Controller.
 */
package de.norraren.ikr.diana.image.analyzermodule.shared;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImage;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImagePixels;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageSize;
import de.norraren.ikr.base.gui.elements.CombinedRoi;
import de.norraren.ikr.base.util.RectangleRO;
import de.norraren.ikr.diana.core.model.DicomDataObject;
import de.norraren.ikr.diana.core.model.ExcelWorkbook;
import de.norraren.ikr.diana.core.model.FileType;
import de.norraren.ikr.diana.core.model.Presets;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.image.analyzermodule.AnalyzerModule;
import de.norraren.ikr.diana.image.analyzermodule.NextActionAnalyze;
import de.norraren.ikr.diana.image.analyzermodule.NextActionShow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public abstract class AaHomogenitaetRZ extends AnalyzerModule {

    /**
     * Holds the flagged rectangles: subclasses fill the mutable list, while getSuspiciousRois
     * hands out a read-only view that controllers can observe but not alter.
     */
    private abstract static class Data {

        protected final ObservableList<RectangleRO> suspiciousRois = FXCollections.observableArrayList();
        private final ObservableList<RectangleRO> suspiciousRoisRO = FXCollections.unmodifiableObservableList(suspiciousRois);

        Data() {

        }

        /**
         * Writes only the number of flagged rectangles, not their coordinates.
         */
        public void saveTo(final ExcelWorkbook.Sheet sheet) {
            sheet.addRow("SUSPICIOUS_ROI_COUNT", suspiciousRois.size());
        }

        public ObservableList<RectangleRO> getSuspiciousRois() {
            return suspiciousRoisRO;
        }

        /**
         * Two Data objects are equal when their rectangle lists hold equal elements in the same
         * order, whichever subclass each belongs to.
         */
        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj instanceof Data) {
                final Data that = (Data) obj;
                return Objects.equals(this.suspiciousRois, that.suspiciousRois);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            int hash = 5;
            hash = 41 * hash + Objects.hashCode(this.suspiciousRois);
            return hash;
        }

    }

    private static class DataShow extends Data {

        DataShow(final Result result) throws IOException {
            loadFrom(result);
        }

        /**
         * A result without stored ROIs leaves the list empty, which matches DataAnalyze.saveTo
         * skipping the write when nothing was flagged.
         */
        private void loadFrom(final Result result) throws IOException {
            if (hasRoiResult(result)) {
                suspiciousRois.addAll(loadRoiResult(result));
            }
        }

    }

    private static class DataAnalyze extends Data {

        DataAnalyze(final DicomImage dicomImage, final Presets presets) throws IOException {
            analyze(dicomImage, presets);
        }

        /**
         * Tiles the area inside the borders with ROIs that overlap by half their size and measures
         * each one. It then flags every ROI whose mean or SNR differs from the average of its grid
         * neighbours by more than flagLevel percent of that average.
         */
        private void analyze(final DicomImage dicomImage, final Presets presets) throws IOException {
            final int borderTop = presets.getHomogenBorderTop();
            final int borderRight = presets.getHomogenBorderRight();
            final int borderBottom = presets.getHomogenBorderBottom();
            final int borderLeft = presets.getHomogenBorderLeft();
            final float flagLevel = presets.getHomogenFlagLevel();
            final float halfRoiSizeMM = presets.getHomogenGridsize();

            final DicomImageSize imageSize = dicomImage.getImageSize();
            // The preset is a half size, so the converted pixel value is doubled; a non-positive
            // result falls back to 100 pixels.
            int roiWidth = 2 * imageSize.convMMToPixelXOrDefault(halfRoiSizeMM, 0, 50);
            if (roiWidth <= 0) {
                roiWidth = 100;
            }

            int roiHeight = 2 * imageSize.convMMToPixelYOrDefault(halfRoiSizeMM, 0, 50);
            if (roiHeight <= 0) {
                roiHeight = 100;
            }

            final int analyzeAreaWidth = imageSize.getPixelCountX() - borderRight - borderLeft;
            final int analyzeAreaHeight = imageSize.getPixelCountY() - borderTop - borderBottom;
            // The grid step is half an ROI, and the quantities are last indices rather than
            // counts. Example: width 512 with no borders and roiWidth 100 gives 512/50-1 = 9 and
            // keeps it, so there are ten columns. Width 500 also gives 9, but since (9+1)*50 = 500
            // >= 499 it drops to 8, so there are nine columns.
            int xRoiQuantity = (analyzeAreaWidth / (roiWidth / 2)) - 1;
            int yRoiQuantity = (analyzeAreaHeight / (roiHeight / 2)) - 1;

            if (((xRoiQuantity + 1) * (roiWidth / 2)) >= (analyzeAreaWidth - 1)) {
                xRoiQuantity--;
            }
            if (((yRoiQuantity + 1) * (roiHeight / 2)) >= (analyzeAreaHeight - 1)) {
                yRoiQuantity--;
            }

            // Only the first frame is measured.
            final DicomImagePixels pixels = dicomImage.getFrames().getPixels(0);

            // Arrays are sized quantity + 1 because the quantities are last indices.
            final int[][] xRoiPosition = new int[xRoiQuantity + 1][yRoiQuantity + 1];
            final int[][] yRoiPosition = new int[xRoiQuantity + 1][yRoiQuantity + 1];
            final double[][] meanPixelValue = new double[xRoiQuantity + 1][yRoiQuantity + 1];
            final double[][] signalToNoise = new double[xRoiQuantity + 1][yRoiQuantity + 1];

            // calculate needed data for each roi
            for (int x = 0; x <= xRoiQuantity; x++) {
                for (int y = 0; y <= yRoiQuantity; y++) {
                    xRoiPosition[x][y] = borderLeft + (roiWidth / 2) * x;
                    // An ROI that would reach the right edge of the area is pulled back so it ends
                    // one pixel short of it. With width 500 and roiWidth 100, column 8 moves from
                    // 400 to 399.
                    if ((xRoiPosition[x][y] + roiWidth) >= (analyzeAreaWidth + borderLeft)) {
                        xRoiPosition[x][y] = (analyzeAreaWidth + borderLeft) - 1 - roiWidth;
                    }
                    yRoiPosition[x][y] = borderTop + (roiHeight / 2) * y;
                    // Same clamping vertically against the bottom edge of the area.
                    if ((yRoiPosition[x][y] + roiHeight) >= (analyzeAreaHeight + borderTop)) {
                        yRoiPosition[x][y] = (analyzeAreaHeight + borderTop) - 1 - roiHeight;
                    }

                    final DicomImagePixels.Statistics stats = pixels.getStatistics(xRoiPosition[x][y], yRoiPosition[x][y], roiWidth,
                                                            roiHeight);
                    meanPixelValue[x][y] = stats.getMeanPV();
                    signalToNoise[x][y] = stats.getSNR();
                }
            }

            // calculate the averages of the neighbouring rois, so that each roi has one average for meanPV and for SNR
            for (int x = 0; x <= xRoiQuantity; x++) {
                for (int y = 0; y <= yRoiQuantity; y++) {
                    double avgMpv = 0;
                    double avgSnr = 0;
                    int count = 0;
                    // Neighbours outside the grid are skipped and the ROI itself is excluded.
                    // Corner ROIs therefore average 3 neighbours, edge ROIs 5 and inner ROIs 8.
                    for (int dx = -1; dx <= 1; dx++) {
                        for (int dy = -1; dy <= 1; dy++) {
                            if (dx == 0 && dy == 0) {
                                continue;
                            }
                            final int nx = x + dx;
                            final int ny = y + dy;
                            if (nx >= 0 && nx <= xRoiQuantity && ny >= 0 && ny <= yRoiQuantity) {
                                avgMpv += meanPixelValue[nx][ny];
                                avgSnr += signalToNoise[nx][ny];
                                count++;
                            }
                        }
                    }
                    avgMpv /= count;
                    avgSnr /= count;

                    // flagLevel is a percentage of the neighbour average: an average of 200 with
                    // flagLevel 10 allows a difference of 20, so a mean of 225 is flagged.
                    final double allowedDiffToAvgMpv = avgMpv / 100.0 * flagLevel;
                    final double allowedDiffToAvgSnr = avgSnr / 100.0 * flagLevel;

                    final double diffToAvgMpv = Math.abs(meanPixelValue[x][y] - avgMpv);
                    final double diffToAvgSnr = Math.abs(signalToNoise[x][y] - avgSnr);

                    // A departure in either measure alone is enough to flag the ROI.
                    if ((diffToAvgMpv > allowedDiffToAvgMpv) || (diffToAvgSnr > allowedDiffToAvgSnr)) {
                        suspiciousRois.add(new RectangleRO(xRoiPosition[x][y], yRoiPosition[x][y], roiWidth, roiHeight));
                    }
                }
            }

        }

        /**
         * Nothing is written when no ROI was flagged; DataShow then finds no stored ROIs and shows
         * an empty list.
         */
        public void saveTo(final Result result) throws IOException {
            if (!suspiciousRois.isEmpty()) {
                AaHomogenitaetRZ.saveRoiResult(result, suspiciousRois);
            }
        }

    }

    /**
     * Base for both modes, holding the data and the overlay that displays its rectangles.
     */
    private abstract static class Controller<N, D extends Data> extends BaseController<N> {

        protected final D data;
        protected final CombinedRoi combinedRoi;

        Controller(final Result result, final D data) {
            super(result);
            this.data = data;
            this.combinedRoi = new CombinedRoi();
        }

        @Override
        protected void initialize() throws IOException {
            // bindContent keeps the overlay elements in step with the data's list, including any
            // later changes to it.
            Bindings.bindContent(combinedRoi.getElements(), data.getSuspiciousRois());
            getFramesetView().getOverlays().add(combinedRoi);
            enableArtifactMode();
        }

    }

    private static class ControllerShow extends Controller<NextActionShow, DataShow> {

        ControllerShow(final Result result, final DataShow data) {
            super(result, data);
        }

        @Override
        protected void customize() throws Exception {
            initNextActionShow(this);
        }

    }

    private static class ControllerAnalyze extends Controller<NextActionAnalyze, DataAnalyze> {

        ControllerAnalyze(final Result result, final DataAnalyze data) {
            super(result, data);
        }

        @Override
        protected void customize() throws Exception {
            initNextActionAnalyze(this);
            // Only the analyze view gets the right-hand panel named here.
            setRightNode("FXMLAaHomogenitaetRZ");
        }

    }

    @Override
    public ArrayList<String> getPossibleResultIds() {
        final ArrayList<String> resultIds = new ArrayList<>();
        resultIds.add("std");
        return resultIds;
    }

    /**
     * Accepts only single-slice images; analysis reads only frame 0.
     */
    @Override
    public boolean isSuitableFor(final DicomDataObject ddo) {
        return (ddo.getDicomImage().getImageSize().getSliceCount() == 1);
    }

    @Override
    protected NextActionShow showResults() throws Exception {
        final Result result = getResult();
        final DataShow data = new DataShow(result);
        final ControllerShow controller = new ControllerShow(result, data);
        return controller.showAndReturnNextAction();
    }

    /**
     * The ROIs are computed before the window opens, so the window shows the finished result.
     */
    @Override
    protected NextActionAnalyze analyze() throws Exception {
        final Presets presets = getPresetsAndWarnAboutDefaults();
        final DicomImage dicomImage = this.getDDO().getDicomImage();
        final DataAnalyze data = new DataAnalyze(dicomImage, presets);
        final ControllerAnalyze controller = new ControllerAnalyze(getResult(), data);
        controller.show();
        final NextActionAnalyze nextAction = controller.getNextAction();

        // A null next action is the only case in which results are saved: the ROIs first, then the
        // image in the preset file type. Any other next action leaves the result unsaved.
        if (nextAction == null) {
            data.saveTo(getResult());

            final FileType fileType = presets.getHomogenFileType();
            if (FileType.DICOM.equals(fileType)) {
                this.saveOriginalDicomResultWithProgress();
            } else if (FileType.JPG.equals(fileType)) {
                this.saveJpegResult(dicomImage.getFrames(true));
            } else {
                // A null or unrecognised file type throws after the ROIs have already been written
                // to the result.
                throw new RuntimeException("cannot save image due to unknown file type: " + (fileType != null ? fileType : "NULL"));
            }
        }

        return nextAction;
    }

    @Override
    public String exportResult(final Result result, final ExcelWorkbook.Sheet sheet) throws IOException {
        // Export reloads the rectangles from the stored result instead of recomputing them, and
        // writes only their count.
        final DataShow data = new DataShow(result);
        data.saveTo(sheet);
        return getExportId(result);
    }

    /**
     * Subclasses supply the identifier returned by exportResult.
     */
    public abstract String getExportId(final Result result);
}
