/*
 * Measures the mean pixel value and the standard deviation inside one rectangular ROI on the first
 * frame of a single-slice image, then stores, shows and exports these two values. analyze()
 * restores the last saved ROI, or centers a default one if that ROI does not fit the image. It
 * feeds the ROI into a DataAnalyze, whose listener recomputes the statistics on every ROI change.
 * ControllerAnalyze then displays the ROI, editable only if the subclass allows it. On completion,
 * analyze() saves a JPEG, a CSV with both values, the ROI result and the ROI for the next run.
 * showResults() and exportResult() rebuild the values from that CSV and ROI result through
 * DataShow.
 */
package de.norraren.ikr.diana.image.analyzermodule.pas1054;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImage;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImagePixels;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageSize;
import de.norraren.ikr.base.gui.elements.RectangleRoi;
import de.norraren.ikr.base.util.RectangleRO;
import de.norraren.ikr.diana.core.model.CsvDataStructure;
import de.norraren.ikr.diana.core.model.DicomDataObject;
import de.norraren.ikr.diana.core.model.ExcelWorkbook;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.gui.util.FxUtil;
import de.norraren.ikr.diana.image.analyzermodule.AnalyzerModule;
import de.norraren.ikr.diana.image.analyzermodule.NextActionAnalyze;
import de.norraren.ikr.diana.image.analyzermodule.NextActionShow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Label;

public abstract class AaMonMamBAPAS extends AnalyzerModule {

    /**
     * Common view setup for both modes. It owns one RectangleRoi overlay and binds two labels to
     * the data's values, and each subclass decides in customize() how that overlay is tied to the
     * data's ROI.
     */
    private static abstract class Controller<N, D extends Data> extends BaseController<N> {

        /**
         * A new overlay is created for each controller, and it gets its geometry only in the
         * subclass's customize().
         */
        protected final RectangleRoi roi;
        protected final D data;

        @FXML
        private Label labelMpv;
        @FXML
        private Label labelSd;

        Controller(Result result, D data) {
            super(result);
            this.data = data;
            this.roi = new RectangleRoi();
        }

        @Override
        protected void initialize() throws IOException {
            // use right part of window for control elements
            setRightNode("FXMLAaMonMamBAPAS");

            // show ROI on image
            getFramesetView().getOverlays().add(roi);
            
            // show measured values
            labelMpv.textProperty().bind(FxUtil.finiteString(data.mpvProperty()));
            // The labels are bound rather than set, so each recomputation that a ROI change
            // triggers in DataAnalyze appears in the text without further calls.
            labelSd.textProperty().bind(FxUtil.finiteString(data.sdProperty()));
        }
    }

    /**
     * Analysis controller. It always starts the overlay at the ROI already set on the data, and
     * when modifiableRoi is true it writes the user's changes back into the data.
     */
    private static class ControllerAnalyze extends Controller<NextActionAnalyze, DataAnalyze> {

        private final boolean modifiableRoi;
        
        ControllerAnalyze(Result result, DataAnalyze data, boolean modifiableRoi) {
            super(result, data);
            this.modifiableRoi = modifiableRoi;
        }

        @Override
        protected void customize() throws Exception {
            // add control elements for performing analysis
            initNextActionAnalyze(this);

            // update ROI with stored ROI
            roi.setGeometry(data.getRoi());

            // When this branch is skipped, the overlay only displays the geometry, and the
            // statistics computed when analyze() called setRoi are the ones that get saved.
            if (modifiableRoi) {
                // make ROI editable
                roi.setSelectable(true);
                roi.setMoveable(true);
                roi.setResizeable(true);
                // The ROI may be moved and resized but not deleted. A null ROI makes DataAnalyze
                // reset both values to NaN, and DataShow later rejects a null ROI when loading.
                roi.setDeletable(false);

                // update stored ROI with changes from user
                data.roiProperty().bind(roi.geometryProperty());

                // add button for resetting the ROI
                addToolRoiReset(roi);
                // show tools which are associated with ROIs
                getFramesetView().setSelectedRoi(roi);
                // set tool to ROI_EDIT so that ROI can be edited when it is drawn
                setActiveTool("__ROI_EDIT__");
            }
        }
    }

    /**
     * Display controller, whose overlay follows the ROI property of the loaded data instead of
     * being editable.
     */
    private static class ControllerShow extends Controller<NextActionShow, DataShow> {

        ControllerShow(Result result, DataShow data) {
            super(result, data);
        }

        @Override
        protected void customize() {
            // add control elements for displaying existing result
            initNextActionShow(this);

            // bind ROI to geometry from data
            roi.bindGeometry(data.roiProperty());
        }
    }

    /**
     * Holds the two measured values and the ROI as observable properties. The values start as NaN
     * and the ROI starts as null until a subclass fills them.
     */
    private static abstract class Data {

        protected final ReadOnlyDoubleWrapper mpv = new ReadOnlyDoubleWrapper(Double.NaN);
        protected final ReadOnlyDoubleWrapper sd = new ReadOnlyDoubleWrapper(Double.NaN);
        protected final ReadOnlyObjectWrapper<RectangleRO> roi = new ReadOnlyObjectWrapper<>(null);

        Data() {

        }

        /**
         * Writes the rows under the short names MPV and SD, which differ from the German labels
         * that DataAnalyze uses in the CSV.
         */
        public void saveTo(ExcelWorkbook.Sheet sheet) {
            sheet.addRow("MPV", getMpv());
            sheet.addRow("SD", getSd());
        }

        public double getMpv() {
            return mpv.get();
        }

        public ReadOnlyDoubleProperty mpvProperty() {
            return mpv.getReadOnlyProperty();
        }

        public double getSd() {
            return sd.get();
        }

        public ReadOnlyDoubleProperty sdProperty() {
            return sd.getReadOnlyProperty();
        }

        public RectangleRO getRoi() {
            return roi.get();
        }

        public ReadOnlyObjectProperty<RectangleRO> roiProperty() {
            return roi.getReadOnlyProperty();
        }

        /**
         * The doubles are boxed and compared with Objects.equals, which uses Double.equals, so two
         * NaN values count as equal while 0.0 and -0.0 do not. The ROIs are compared with their
         * own equals.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj instanceof Data) {
                Data that = (Data) obj;
                return Objects.equals(this.mpv.get(), that.mpv.get())
                        && Objects.equals(this.sd.get(), that.sd.get())
                        && Objects.equals(this.roi.get(), that.roi.get());
            } else {
                return false;
            }
        }

        /**
         * Hashes the same three values that equals compares, so objects that are equal get equal
         * hashes.
         */
        @Override
        public int hashCode() {
            int hash = 7;
            hash = 59 * hash + Objects.hashCode(this.mpv.get());
            hash = 59 * hash + Objects.hashCode(this.sd.get());
            hash = 59 * hash + Objects.hashCode(this.roi.get());
            return hash;
        }

    }

    /**
     * Data whose values are computed from the image pixels each time its ROI property changes.
     */
    private static class DataAnalyze extends Data {

        DataAnalyze(DicomImage dicomImage) throws IOException {
            // Only frame 0 is read, and every later ROI is measured on these same pixels.
            DicomImagePixels imagePixels = dicomImage.getFrames().getPixels(0);

            // calculate statistics depending on ROI
            roi.addListener((ObservableValue<? extends RectangleRO> observable, RectangleRO oldValue, RectangleRO newValue) -> {
                // The listener runs on each change of the ROI, whether that change comes from
                // setRoi or from the binding to the on-screen overlay.
                try {
                    if (newValue != null) {
                        DicomImagePixels.Statistics stats = imagePixels.getStatistics(newValue.toRectangle());
                        mpv.set(stats.getMeanPV());
                        sd.set(stats.getSD());
                        return;
                    }
                } catch (ArithmeticException | IllegalArgumentException ex) {
                    LOG.log(Level.WARNING, "error while updating measurements due to changed ROI", ex);
                }
                // This line is reached for a null ROI, or after getStatistics threw one of the two
                // caught exceptions, which is logged. Values from the previous ROI therefore never
                // remain in place.
                mpv.set(Double.NaN);
                sd.set(Double.NaN);
            });
        }

        /**
         * Store data in given result.
         *
         * @param result the result.
         * @throws java.io.IOException if saving fails
         */
        public void saveTo(Result result) throws IOException {

            // The row keys must match the labels that DataShow.loadFrom reads back with
            // getAsDouble.
            CsvDataStructure csvData = new CsvDataStructure();
            csvData.addRow("Mittlerer Pixelwert", getMpv());
            csvData.addRow("Standardabweichung", getSd());
            // The CSV goes under result id std with the name data, which is the same file DataShow
            // opens.
            Result.ResultFile resultFile = result.getResultFile("std", "data");
            boolean success = csvData.storeAsCSV(resultFile);
            if (!success) {
                throw new IOException("failed to store data in " + resultFile);
            }
            // The ROI is stored separately as a ROI result, and DataShow requires that result to
            // contain exactly one non-null entry.
            AaMonMamBAPAS.saveRoiResult(result, this.getRoi());
        }

        /**
         * Changing the ROI fires the listener, so the single call in analyze() computes the first
         * MPV and SD before the view opens.
         */
        public void setRoi(RectangleRO roi) {
            this.roi.set(roi);
        }

        /**
         * Exposes the writable property so that ControllerAnalyze can bind it to the geometry of
         * the overlay.
         */
        @Override
        public ObjectProperty<RectangleRO> roiProperty() {
            return this.roi;
        }

    }

    /**
     * Data loaded from a stored result.
     */
    private static class DataShow extends Data {

        /**
         * Loads everything in the constructor, so a DataShow either holds both values and one ROI
         * or is never created.
         */
        DataShow(Result result) throws IOException {
            loadFrom(result);
        }

        private void loadFrom(Result result) throws IOException {
            CsvDataStructure csvData = new CsvDataStructure();
            Result.ResultFile resultFile = result.getResultFile("std", "data");
            csvData.loadFromCSV(resultFile);

            mpv.set(csvData.getAsDouble("Mittlerer Pixelwert"));
            sd.set(csvData.getAsDouble("Standardabweichung"));
            List<RectangleRO> rois = AaMonMamBAPAS.loadRoiResult(result);
            // Exactly one non-null ROI is accepted; for example, two stored ROIs fail with
            // "expected one but got 2", and a single null entry fails with its own IOException.
            if (rois.size() == 1) {
                roi.set(rois.get(0));
                if (roi.get() == null) {
                    throw new IOException("ROI in dataset must not be null");
                }
            } else {
                throw new IOException("invalid number of ROIs in dataset (expected one but got " + rois.size() + ")");
            }
        }
    }

    private final static Logger LOG = Logger.getLogger(AaMonMamBAPAS.class.getName());

    /**
     * The same constant key goes to loadRoi in analyze() and to saveRoi after a completed
     * analysis.
     */
    private final static String ROI_PROP_ID = "am_monatlich_objecktdicken";

    @Override
    public ArrayList<String> getPossibleResultIds() {
        ArrayList<String> resultIds = new ArrayList<>();
        resultIds.add("std");
        return resultIds;
    }

    @Override
    public boolean isSuitableFor(DicomDataObject ddo) {
        // Only images with exactly one slice qualify, which fits DataAnalyze reading only the
        // first frame.
        return ddo.getDicomImage().getImageSize().getSliceCount() == 1;
    }

    /**
     * Subclasses choose whether the user may move and resize the ROI during analysis.
     */
    protected abstract boolean hasModifiableRoi();

    @Override
    protected NextActionShow showResults() throws Exception {
        // The data is loaded before the controller is built, so a missing or malformed CSV or ROI
        // result fails with an IOException before any view is shown.
        Result result = getResult();
        DataShow data = new DataShow(result);
        ControllerShow controller = new ControllerShow(result, data);
        return controller.showAndReturnNextAction();
    }

    @Override
    protected NextActionAnalyze analyze() throws Exception {

        // load ROI if it exists and fits the image, otherwise center a default ROI in the image
        RectangleRO roi = loadRoi(ROI_PROP_ID);
        DicomImage image = getDDO().getDicomImage();
        DicomImageSize imageSize = image.getImageSize();
        int imgWidth = imageSize.getPixelCountX();
        int imgHeight = imageSize.getPixelCountY();
        // The stored ROI is replaced if it leaves the image or if either side is below 1% or above
        // 90% of the image. For a 2000 x 1500 image, that means a width outside 20 to 1800 or a
        // height outside 15 to 1350 pixels.
        if (roi.getX() < 0
                || roi.getY() < 0
                || roi.getX() + roi.getWidth() > imgWidth
                || roi.getY() + roi.getHeight() > imgHeight
                || roi.getWidth() < 0.01 * imgWidth
                || roi.getHeight() < 0.01 * imgHeight
                || roi.getWidth() > 0.9 * imgWidth
                || roi.getHeight() > 0.9 * imgHeight) {
            // default size is 17mm, but only 90% of image width and height at most
            int roiWidth = Math.min(imageSize.convMMToPixelXOrDefault(17.0, 0, 170), (int) Math.round(0.9 * imgWidth));
            // Each side is 17 mm converted by the image-size helper and then capped at 90% of the
            // image, rounded; for a 100 x 80 image the caps are 90 and 72 pixels.
            int roiHeight = Math.min(imageSize.convMMToPixelYOrDefault(17.0, 0, 170), (int) Math.round(0.9 * imgHeight));
            // Centering rounds half of the leftover space. For example, a 1001-pixel-wide image
            // with a 170-pixel ROI gives round(415.5) = 416.
            int roiX = (int) Math.round(0.5 * (imgWidth - roiWidth));
            int roiY = (int) Math.round(0.5 * (imgHeight - roiHeight));
            roi = new RectangleRO(roiX, roiY, roiWidth, roiHeight);
        }

        // perform analysis
        DataAnalyze data = new DataAnalyze(image);
        data.setRoi(roi);
        ControllerAnalyze controller = new ControllerAnalyze(getResult(), data, hasModifiableRoi());
        controller.show();
        // A null next action marks completion, and only then are the JPEG, the CSV with the ROI
        // result and the ROI for the next run saved, in that order.
        NextActionAnalyze nextAction = controller.getNextAction();
        
        // save results
        if (nextAction == null) {
            // save image
            saveJpegResult(image.getFrames());
            // save archive with data
            data.saveTo(getResult());
            // save ROI for repeated analysis
            saveRoi(ROI_PROP_ID, data.getRoi());
        }
        return nextAction;
    }

    @Override
    public String exportResult(Result result, ExcelWorkbook.Sheet sheet) throws IOException {
        // Export reloads the stored values instead of recomputing them, so it fails under the same
        // conditions as showResults.
        DataShow data = new DataShow(result);
        data.saveTo(sheet);
        return getExportId(result);
    }

    /**
     * exportResult returns this id after adding the MPV and SD rows.
     */
    public abstract String getExportId(Result result);

}
