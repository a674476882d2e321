/*
 * Lets a user choose the sharp slice of a multi-slice image and place a rectangular region on it,
 * then measures mean pixel value, standard deviation and their ratio inside that region. analyze()
 * builds a DataAnalyze and a ControllerAnalyze; the controller binds the displayed frame and the
 * ROI overlay into the data, and each change recomputes the statistics. When the controller yields
 * no next action, the frames are saved as a JPEG stack and the values are written to the CSV
 * result "std"/"data" along with the ROI. showResults() and exportResult() read that CSV back
 * through DataShow, for display or as spreadsheet rows.
 */
package de.norraren.ikr.diana.image.analyzermodule.tomoqsp2022;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImage;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageFrameset;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImagePixels;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageSize;
import de.norraren.ikr.base.gui.elements.RectangleRoi;
import de.norraren.ikr.base.util.RectangleRO;
import de.norraren.ikr.base.util.ShapeUtils;
import de.norraren.ikr.diana.core.model.CsvDataStructure;
import de.norraren.ikr.diana.core.model.DicomDataObject;
import de.norraren.ikr.diana.core.model.ExcelWorkbook;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.gui.util.FxUtil;
import de.norraren.ikr.diana.image.analyzermodule.AnalyzerModule;
import de.norraren.ikr.diana.image.analyzermodule.NextActionAnalyze;
import de.norraren.ikr.diana.image.analyzermodule.NextActionShow;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public abstract class AaMonTomoBAQSP22 extends AnalyzerModule {
    
    private static final Logger LOG = Logger.getLogger(AaMonTomoBAQSP22.class.getName());
    
    /**
     * Default ROI size in millimetres, converted to pixels per image in makeDefaultRoi; if the
     * conversion fails, 150 x 150 pixels is used instead.
     */
    private static final double ROI_WIDTH_MM = 15.0;
    private static final double ROI_HEIGHT_MM = 15.0;
    
    /**
     * "std" is also the result id under which DataAnalyze.saveTo writes and DataShow.loadFrom
     * reads the CSV file, so the two must stay equal.
     */
    @Override
    public ArrayList<String> getPossibleResultIds() {
        ArrayList<String> resultIds = new ArrayList<>();
        resultIds.add("std");
        return resultIds;
    }
    
    /**
     * Only images with more than one slice are accepted, since the module picks one slice out of
     * several.
     */
    @Override
    public boolean isSuitableFor(DicomDataObject ddo) {
        return (ddo.getDicomImage().getImageSize().getSliceCount() > 1);
    }
    
    @Override
    protected NextActionShow showResults() throws Exception {
        Result result = getResult();
        DataShow data = new DataShow(result);
        ControllerShow controller = new ControllerShow(result, data);
        return controller.showAndReturnNextAction();
    }
    
    @Override
    protected NextActionAnalyze analyze() throws Exception {
        DicomImage image = getDDO().getDicomImage();
        DataAnalyze data = new DataAnalyze(image);
        ControllerAnalyze controller = new ControllerAnalyze(getResult(), data);
        controller.show();
        NextActionAnalyze nextAction = controller.getNextAction();
        // Results are stored only when the controller ends without a next action; any other action
        // is returned without saving. The JPEG stack is written before the measured values and the
        // ROI.
        if (nextAction == null) {
            saveJpegStackResultWithProgress(image.getFrames());
            data.saveTo(getResult());
        }
        return nextAction;
    }
    
    @Override
    public String exportResult(Result result, ExcelWorkbook.Sheet sheet) throws IOException {
        DataShow data = new DataShow(result);
        data.saveTo(sheet);
        return getExportId(result);
    }
    
    public abstract String getExportId(Result result);
    
    /**
     * Shared base of both controllers: it loads the right-hand pane and binds its four value
     * labels to the Data properties, so they follow every change in the data without explicit
     * refreshes.
     */
    private static abstract class Controller<N, D extends Data> extends BaseController<N> {
        
        protected final D data;
        
        @FXML
        private Label labelSharpSlice;
        @FXML
        private Label labelRoiMPV;
        @FXML
        private Label labelRoiSD;
        @FXML
        private Label labelRoiSNR;
        @FXML
        protected Label labelInfo;
        @FXML
        protected VBox vBoxDescription;
        
        /**
         * One overlay per controller: the analyze controller lets the user edit it and pushes its
         * geometry into the data, while the show controller only mirrors the stored geometry.
         */
        protected final RectangleRoi roi;
        
        Controller(Result result, D data) {
            super(result);
            this.data = data;
            this.roi = new RectangleRoi();
        }
        
        @Override
        protected void initialize() throws IOException {
            setRightNode("FXMLAaMonTomoBAQSP22");
            // Binding managed to visible makes a hidden label or box take no layout space, which
            // both subclasses rely on when they hide labelInfo or vBoxDescription.
            labelInfo.managedProperty().bind(labelInfo.visibleProperty());
            vBoxDescription.managedProperty().bind(vBoxDescription.visibleProperty());
            // Until a value is measured or loaded, sharpSlice holds -1 and the doubles hold NaN,
            // so these formatters receive those start values first.
            labelSharpSlice.textProperty().bind(FxUtil.nonNegativeString(data.sharpSliceProperty()));
            labelRoiMPV.textProperty().bind(FxUtil.finiteString(data.mpvProperty()));
            labelRoiSD.textProperty().bind(FxUtil.finiteString(data.sdProperty()));
            labelRoiSNR.textProperty().bind(FxUtil.finiteString(data.snrProperty()));
        }
        
    }
    
    private static class ControllerAnalyze extends Controller<NextActionAnalyze, DataAnalyze> {
        
        /**
         * Feeds the continue action; it starts false and only the frame-index listener below sets
         * it to true.
         */
        private final BooleanProperty enableContinue = new SimpleBooleanProperty(false);
        
        ControllerAnalyze(Result result, DataAnalyze data) throws IOException {
            super(result, data);
        }
        
        @Override
        protected void customize() throws Exception {
            initNextActionAnalyze(this, enableContinue, null);
            // Continue stays disabled until the displayed frame has changed at least once; the
            // flag is never reset afterwards.
            getFramesetView().frameIndexProperty().addListener((obsVal, oldVal, newVal) -> enableContinue.set(true));
            labelInfo.setVisible(false);
            // The viewer index is 0-based, the stored slice 1-based: frame 0 gives slice 1. Each
            // change also triggers updateMpvSd through the listener in DataAnalyze.
            data.sharpSliceProperty().bind(getFramesetView().frameIndexProperty().add(1));
            // The default geometry is put on the overlay before the data is bound to it; binding
            // first would replace the data's default ROI with whatever geometry the new overlay
            // starts with.
            roi.setGeometry(data.getROI());
            data.roiProperty().bind(roi.geometryProperty());
            roi.setSelectable(true);
            roi.setMoveable(true);
            roi.setResizeable(true);
            // The region can be moved and resized but not removed, so the user always has one
            // region to measure.
            roi.setDeletable(false);
            addToolRoiReset(roi);
            getFramesetView().getOverlays().add(roi);
            getFramesetView().setSelectedRoi(roi);
            setActiveTool("__ROI_EDIT__");
        }
        
    }
    
    private static class ControllerShow extends Controller<NextActionShow, DataShow> {
        
        private static final String INFO_SHARP_SLICE = "Dies ist die scharfe Schicht.";
        
        ControllerShow(Result result, DataShow data) {
            super(result, data);
        }
        
        @Override
        protected void customize() {
            initNextActionShow(this);
            // The pane's standard description is hidden in the results view; with the managed
            // binding it also frees its layout space.
            vBoxDescription.setVisible(false); /* hide standard text in fxml */
            // True when the displayed 0-based frame is the stored slice minus one, e.g. stored
            // slice 5 matches frame index 4; the info text is shown only then.
            BooleanBinding isSharpSlice = Bindings.equal(getFramesetView().frameIndexProperty(), data.sharpSliceProperty().subtract(1));
            labelInfo.textProperty().bind(Bindings.when(isSharpSlice).then(INFO_SHARP_SLICE).otherwise(""));
            roi.bindGeometry(data.roiProperty());
            // The overlay is drawn only on the frame of the sharp slice; the predicate is rebuilt
            // whenever sharpSlice changes.
            roi.appearsOnFrameProperty().bind(Bindings.createObjectBinding(() -> (frame) -> (frame==data.getSharpSlice()-1), data.sharpSliceProperty()));
            getFramesetView().getOverlays().add(roi);
            // Opens the viewer directly on the stored sharp slice, converted to a 0-based frame
            // index.
            getFramesetView().setTargetFrameIndex(data.getSharpSlice()-1);
        }
        
    }
    
    /**
     * Holds the values shared by analysis and display: sharpSlice is 1-based and starts at -1,
     * mpv, sd and snr start as NaN, and roi starts as null.
     */
    private static abstract class Data {
        
        /**
         * Row keys of the stored CSV, used by DataAnalyze.saveTo for writing and by
         * DataShow.loadFrom for reading; changing one breaks loading of files written with the
         * previous key.
         */
        protected static final String ID_SLICE_SHARP = "Scharfe Schicht";
        protected static final String ID_MEANPIXELVALUE = "Mittlerer Pixelwert";
        protected static final String ID_STDDEVIATION = "Standardabweichung";
        protected static final String ID_SNR = "Signal-Rausch-Verhältnis";
        
        protected final ReadOnlyIntegerWrapper sharpSlice = new ReadOnlyIntegerWrapper(-1);
        protected final ReadOnlyDoubleWrapper mpv = new ReadOnlyDoubleWrapper(Double.NaN);
        protected final ReadOnlyDoubleWrapper sd = new ReadOnlyDoubleWrapper(Double.NaN);
        protected final ReadOnlyDoubleWrapper snr = new ReadOnlyDoubleWrapper(Double.NaN);
        protected final ReadOnlyObjectWrapper<RectangleRO> roi = new ReadOnlyObjectWrapper(null);
        
        Data() {}
        
        /**
         * Spreadsheet export uses its own short row keys, separate from the CSV keys above.
         */
        public void saveTo(ExcelWorkbook.Sheet sheet) {
            sheet.addRow("SHARP_SLICE", getSharpSlice());
            sheet.addRow("MPV", getMPV());
            sheet.addRow("SD", getSD());
            sheet.addRow("SNR", getSNR());
        }
        
        public int getSharpSlice() {
            return sharpSlice.get();
        }
        
        public ReadOnlyIntegerProperty sharpSliceProperty() {
            return sharpSlice.getReadOnlyProperty();
        }
        
        public double getMPV() {
            return mpv.get();
        }
        
        public ReadOnlyDoubleProperty mpvProperty() {
            return mpv.getReadOnlyProperty();
        }
        
        public double getSD() {
            return sd.get();
        }
        
        public ReadOnlyDoubleProperty sdProperty() {
            return sd.getReadOnlyProperty();
        }
        
        public double getSNR() {
            return snr.get();
        }
        
        public ReadOnlyDoubleProperty snrProperty() {
            return snr.getReadOnlyProperty();
        }
        
        public RectangleRO getROI() {
            return roi.get();
        }
        
        public ReadOnlyObjectProperty<RectangleRO> roiProperty() {
            return roi.getReadOnlyProperty();
        }
        
    }
    
    private static class DataAnalyze extends Data {
        
        /**
         * The two listeners are registered before the default ROI is set, so setROI at the end
         * already runs updateMpvSd; sharpSlice is still -1 then, so mpv and sd stay NaN.
         */
        DataAnalyze(DicomImage dicomImage) throws IOException {
            DicomImageFrameset imageFrames = dicomImage.getFrames();
            roi.addListener((obsVal, oldVal, newVal) -> updateMpvSd(imageFrames));
            sharpSlice.addListener((obsVal, oldVal, newVal) -> updateMpvSd(imageFrames));
            // snr follows mpv and sd: mpv 500 and sd 20 give 25. It is NaN when either input is
            // not finite or sd is zero or negative, which keeps a division by zero out of the
            // result.
            snr.bind(Bindings.createDoubleBinding(
                () -> {
                    double mpv = getMPV();
                    double sd = getSD();
                    if (Double.isFinite(mpv) && Double.isFinite(sd) && sd > 0.0) {
                        return (mpv / sd);
                    } else {
                        return Double.NaN;
                    }
                },
                mpv, sd
            ));
            setROI(makeDefaultRoi(dicomImage.getImageSize()));
        }
        
        /**
         * The CSV is written first and an unsuccessful store stops with IOException before the ROI
         * result is saved.
         */
        public void saveTo(Result result) throws IOException {
            CsvDataStructure csvData = new CsvDataStructure();
            csvData.addRow(ID_SLICE_SHARP, getSharpSlice());
            csvData.addRow(ID_MEANPIXELVALUE, getMPV());
            csvData.addRow(ID_STDDEVIATION, getSD());
            csvData.addRow(ID_SNR, getSNR());
            Result.ResultFile resultFile = result.getResultFile("std", "data");
            boolean success = csvData.storeAsCSV(resultFile);
            if (!success) throw new IOException("failed to store data in " + resultFile);
            saveRoiResult(result, getROI());
        }
        
        public void setSharpSlice(int sharpSlice) {
            this.sharpSlice.set(sharpSlice);
        }
        
        /**
         * Overrides return the writable property so ControllerAnalyze can bind it; the base class
         * hands out read-only views only.
         */
        @Override
        public IntegerProperty sharpSliceProperty() {
            return sharpSlice;
        }
        
        public void setROI(RectangleRO roi) {
            this.roi.set(roi);
        }
        
        @Override
        public ObjectProperty<RectangleRO> roiProperty() {
            return roi;
        }
        
        /**
         * Converts the millimetre size to pixels, caps it at 80% of the image and centres it.
         * Example: 1000 x 800 pixels with a 150-pixel conversion gives 150 x 150 at x = round(850
         * / 2) = 425, y = 325; a 100 x 100 image caps it at 80 x 80, placed at 10, 10.
         */
        private RectangleRO makeDefaultRoi(DicomImageSize imageSize) {
            int roiWidth;
            int roiHeight;
            try {
                roiWidth = imageSize.convMMToPixelX(ROI_WIDTH_MM, 0);
                roiHeight = imageSize.convMMToPixelY(ROI_HEIGHT_MM, 0);
            } catch (DicomImageSize.ValueException ex) {
                LOG.log(Level.WARNING, "error while calculating default roi dimensions", ex);
                roiWidth = 150;
                roiHeight = 150;
            }
            int maxWidth = (int) Math.round(0.8 * imageSize.getPixelCountX());
            int maxHeight = (int) Math.round(0.8 * imageSize.getPixelCountY());
            Rectangle roi = new Rectangle();
            roi.width = Math.min(roiWidth, maxWidth);
            roi.height = Math.min(roiHeight, maxHeight);
            roi.x = (int) Math.round((imageSize.getPixelCountX() - roi.getWidth()) / 2.0);
            roi.y = (int) Math.round((imageSize.getPixelCountY() - roi.getHeight()) / 2.0);
            return RectangleRO.of(roi);
        }
        
        /**
         * Measures only when a ROI exists, a slice has been chosen (sharpSlice above 0) and the
         * rectangle is not empty; the 1-based slice is read as frame sharpSlice - 1.
         */
        private void updateMpvSd(DicomImageFrameset frameset) {
            try {
                RectangleRO roi = getROI();
                int sharpSlice = getSharpSlice();
                if ((roi != null) && (sharpSlice > 0) && (!ShapeUtils.isEmpty(roi.toRectangle()))) {
                    DicomImagePixels.Statistics stats = frameset.getPixels(sharpSlice-1).getStatistics(roi.toRectangle());
                    mpv.set(stats.getMeanPV());
                    sd.set(stats.getSD());
                    // Returning here skips the NaN reset below, which is reached on any unmet
                    // condition and on any IOException or RuntimeException after it is logged.
                    return;
                } 
            } catch (IOException | RuntimeException ex) {
                LOG.log(Level.WARNING, "error while updating roi measurement data", ex);
            }
            mpv.set(Double.NaN);
            sd.set(Double.NaN);
        }
        
    }
    
    private static class DataShow extends Data {
        
        /**
         * Filled once from the stored CSV and ROI result; nothing recomputes the values
         * afterwards.
         */
        DataShow(Result result) throws IOException {
            loadFrom(result);
        }
        
        private void loadFrom(Result result) throws IOException {
            CsvDataStructure csvData = new CsvDataStructure();
            Result.ResultFile resultFile = result.getResultFile("std", "data");
            csvData.loadFromCSV(resultFile);
            sharpSlice.set(csvData.getAsInt(ID_SLICE_SHARP));
            mpv.set(csvData.getAsDouble(ID_MEANPIXELVALUE));
            sd.set(csvData.getAsDouble(ID_STDDEVIATION));
            snr.set(csvData.getAsDouble(ID_SNR));
            // Takes the first ROI of the loaded list, which analyze stored as a single ROI.
            roi.set(loadRoiResult(result).get(0));
        }
        
    }
    
}
