/*
 * Records, for a chosen rectangular region of a DICOM frameset, four entered values (kE, foa, oda,
 * sgf) plus the mean and standard deviation of the pixel values, and derives kD from the four
 * entered values. analyze builds a DataAnalyze, lets CalcKonvpkt place a default frame and ROI,
 * and shows an editable ControllerAnalyze. It writes the CSV, the ROI set and a JPEG stack only
 * when the dialog returns no next action. showResults and exportResult rebuild a DataShow from
 * that CSV, so the keys and version written by DataAnalyze.saveTo must match those read by
 * DataShow.loadFrom. Data holds the JavaFX properties that both sides and the controllers share.
 */
package de.norraren.ikr.diana.image.analyzermodule.din6868100;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImage;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageFrameset;
import de.norraren.ikr.base.gui.elements.RectangleRoi;
import de.norraren.ikr.base.util.RectangleRO;
import de.norraren.ikr.diana.core.model.CsvDataStructure;
import de.norraren.ikr.diana.core.model.ExcelWorkbook;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.gui.util.FxUtil;
import de.norraren.ikr.diana.image.analyzermodule.NextActionAnalyze;
import de.norraren.ikr.diana.image.analyzermodule.NextActionShow;

import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.ReadOnlyLongProperty;
import javafx.beans.property.ReadOnlyLongWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;
import javafx.stage.WindowEvent;

public class AmZusatzMamDQEKonvDIN100 extends AaZusatzMamDQEDIN100 {
    
    // SPEZIALISIERUNG

    @Override
    public String getAnalyzerID() {
        return "am_dqe_konvpkt";
    }

    @Override
    public String getAnalyzerName() {
        return "Zusatz Mammo DQE Konversionsfunktion (DIN 6868-100)";
    }
    
    @Override
    public ArrayList<String> getPossibleResultIds() {
        // Only "std" is produced; it is the same id passed to getResultFile in both
        // DataAnalyze.saveTo and DataShow.loadFrom.
        ArrayList<String> resultIds = new ArrayList<>();
        resultIds.add("std");
        return resultIds;
    }
    
    @Override
    public NextActionShow showResults() throws Exception {
        Result result = getResult();
        // The DataShow constructor loads the stored CSV and ROIs at once, so this can fail with
        // IOException or DQEException before any window is built.
        DataShow data = new DataShow(result);
        ControllerShow controller = new ControllerShow(result, data);
        return controller.showAndReturnNextAction();
    }
    
    @Override
    protected NextActionAnalyze analyze() throws Exception {
        DicomImage image = getDDO().getDicomImage();
        assureValidImg(image);
        Result result = getResult();
        DataAnalyze data = new DataAnalyze(image, result);
        // The frame search runs before the ROI search; both write into data through the
        // DefaultFrameIf and DefaultRoiIf setters, so the controller created next can seed its
        // editable ROI from getAutoRoi.
        CalcKonvpkt.findDefaultFrame(data);
        CalcKonvpkt.findDefaultRoi(data);
        ControllerAnalyze controller = new ControllerAnalyze(result, data);
        controller.show();
        NextActionAnalyze nextAction = controller.getNextAction();
        // A null next action means the analysis was accepted; any other action is returned
        // unchanged and nothing is persisted for this image.
        if (nextAction == null) {
            data.saveTo(result);
            // The JPEG stack is written only after data.saveTo succeeded; a failed CSV store
            // throws first and skips it.
            saveJpegStackResultWithProgress(image.getFrames());
        }
        return nextAction;
    }

    
    // EXPORT
    
    @Override
    public String exportResult(Result result, ExcelWorkbook.Sheet sheet) throws IOException, DQEException {
        // Export rebuilds the values from the stored CSV rather than from live properties, so kD
        // and autoRoiModified come from the bindings evaluated on the reloaded inputs.
        DataShow data = new DataShow(result);
        data.saveTo(sheet);
        return "ZM_DQEKONV_DIN100";
    }

    
    // CONTROLLER & KOMPONENTEN
    
    private static final Logger LOG = Logger.getLogger(AmZusatzMamDQEKonvDIN100.class.getName());

    /**
     * Shared property model. The getters expose read-only views, while subclasses write the
     * protected wrappers directly; kD, autoRoiModified and valid are bound in the constructor and
     * must never be set.
     */
    protected static abstract class Data extends AaZusatzMamDQEDIN100.DQEData {
        // Result
        private final ReadOnlyObjectWrapper<Result> result;

        // Auto ROI / Frame
        protected final ReadOnlyLongWrapper resultTimestamp;
        /**
         * roi is the region the statistics use; autoRoi is the default proposal and frame the
         * detected frame, and all three may be null.
         */
        protected final ReadOnlyObjectWrapper<RectangleRO> roi;
        protected final ReadOnlyObjectWrapper<RectangleRO> autoRoi;
        /**
         * Derived only: true whenever roi and autoRoi are not equal, so it reports whether the
         * user moved or resized the default ROI.
         */
        private final ReadOnlyBooleanWrapper autoRoiModified;
        protected final ReadOnlyObjectWrapper<RectangleRO> frame;
        protected final ReadOnlyBooleanWrapper foundFrame;

        // daten
        protected final ReadOnlyDoubleWrapper kE;
        protected final ReadOnlyDoubleWrapper foa;
        protected final ReadOnlyDoubleWrapper oda;
        protected final ReadOnlyDoubleWrapper sgf;
        private final ReadOnlyDoubleWrapper kD;
        /**
         * One-based frame number: ControllerAnalyze binds it to frame index + 1 and ControllerShow
         * maps it back with − 1; it starts at 1.
         */
        protected final ReadOnlyIntegerWrapper slice;
        /**
         * mpv and sd start as NaN, meaning no statistics yet; updateCalc resets them to NaN when
         * no ROI exists or the calculation fails.
         */
        protected final ReadOnlyDoubleWrapper mpv;
        protected final ReadOnlyDoubleWrapper sd;
        private final ReadOnlyBooleanWrapper valid;

        Data(Result result) {
            this.result = new ReadOnlyObjectWrapper<>(result);

            resultTimestamp = new ReadOnlyLongWrapper();
            roi = new ReadOnlyObjectWrapper<>();
            autoRoi = new ReadOnlyObjectWrapper<>();
            autoRoiModified = new ReadOnlyBooleanWrapper();
            frame = new ReadOnlyObjectWrapper<>();
            foundFrame = new ReadOnlyBooleanWrapper(false);
            kE = new ReadOnlyDoubleWrapper();
            foa = new ReadOnlyDoubleWrapper();
            oda = new ReadOnlyDoubleWrapper();
            sgf = new ReadOnlyDoubleWrapper();
            this.kD = new ReadOnlyDoubleWrapper();
            slice = new ReadOnlyIntegerWrapper(1);
            mpv = new ReadOnlyDoubleWrapper(Double.NaN);
            sd = new ReadOnlyDoubleWrapper(Double.NaN);
            valid = new ReadOnlyBooleanWrapper(false);

            // With both rectangles null the binding counts them as equal, so a missing auto ROI
            // with no user ROI reads as not modified.
            autoRoiModified.bind(Bindings.equal(roi, autoRoi).not());
            // Recomputed whenever kE, foa, oda or sgf changes; mpv and sd are not dependencies and
            // do not affect kD.
            this.kD.bind(Bindings.createDoubleBinding(() -> CalcKonvpkt.calcKD(getKE(), getFOA(), getODA(), getSGF()), kE, foa, oda, sgf));
            // The seven checks are joined with and, so valid holds only while all of them hold at
            // once. ControllerAnalyze passes this property to initNextActionAnalyze, so these
            // conditions control whether the analysis can be accepted.
            valid.bind(FxUtil.isFinitePositive(kE).and(FxUtil.isFinite(foa)).and(FxUtil.isFinite(oda)).and(FxUtil.isFinitePositive(sgf)).and(FxUtil.isFinitePositive(this.kD)).and(FxUtil.isFinite(mpv)).and(FxUtil.isFinite(sd)));
        }
        
        /**
         * Export rows include DETECTOR_DOSE and AUTO_ROI_MODIFIED, which the CSV does not store;
         * both are taken from the bindings after loading.
         */
        public void saveTo(ExcelWorkbook.Sheet sheet) {
            sheet.addRow("RESULT_TIMESTAMP", getResultTimestamp());
            sheet.addRow("FOUND_FRAME", isFoundFrame());
            sheet.addRow("AUTO_ROI_MODIFIED", isAutoRoiModified());
            sheet.addRow("SLICE", getSlice());
            sheet.addRow("ENTRANCE_DOSE", getKE());
            sheet.addRow("FOCUS_OBJECT_DISTANCE", getFOA());
            sheet.addRow("OBJECT_DETECTOR_DISTANCE", getODA());
            sheet.addRow("ATTENUATION_FACTOR", getSGF());
            sheet.addRow("DETECTOR_DOSE", getKD());
            sheet.addRow("MEAN_PV", getMPV());
            sheet.addRow("STDDEV_PV", getSD());            
        }
        
        // ListCell
        
        public String getListEntry() {
            // Only the time of day of the image is shown, and the three numbers are rounded to two
            // decimals using the default locale's decimal separator.
            return String.format("%s: K_E = %.2f µGy; K_D = %.2f µGy; PV = %.2f", getResult().getImageDateTime().format(DateTimeFormatter.ofPattern("HH:mm:ss")), getKE(), getKD(), getMPV());
        }
        
        // Result
        
        public Result getResult() {
            return result.get();
        }

        public ReadOnlyObjectProperty<Result> resultProperty() {
            return result.getReadOnlyProperty();
        }
        
        public long getResultTimestamp() {
            return resultTimestamp.get();
        }

        public ReadOnlyLongProperty resultTimestampProperty() {
            return resultTimestamp.getReadOnlyProperty();
        }

        public RectangleRO getRoi() {
            return roi.get();
        }

        public ReadOnlyObjectProperty<RectangleRO> roiProperty() {
            return roi.getReadOnlyProperty();
        }

        public RectangleRO getAutoRoi() {
            return autoRoi.get();
        }

        public ReadOnlyObjectProperty<RectangleRO> autoRoiProperty() {
            return autoRoi.getReadOnlyProperty();
        }

        public boolean isAutoRoiModified() {
            return autoRoiModified.get();
        }

        public ReadOnlyBooleanProperty autoRoiModifiedProperty() {
            return autoRoiModified.getReadOnlyProperty();
        }

        public RectangleRO getFrame() {
            return frame.get();
        }

        public ReadOnlyObjectProperty<RectangleRO> frameProperty() {
            return frame.getReadOnlyProperty();
        }

        public boolean isFoundFrame() {
            return foundFrame.get();
        }

        public ReadOnlyBooleanProperty foundFrameProperty() {
            return foundFrame.getReadOnlyProperty();
        }

        // Daten

        public double getKE() {
            return kE.get();
        }

        public ReadOnlyDoubleProperty keProperty() {
            return kE.getReadOnlyProperty();
        }

        public double getFOA() {
            return foa.get();
        }

        public ReadOnlyDoubleProperty foaProperty() {
            return foa.getReadOnlyProperty();
        }

        public double getODA() {
            return oda.get();
        }

        public ReadOnlyDoubleProperty odaProperty() {
            return oda.getReadOnlyProperty();
        }

        public double getSGF() {
            return sgf.get();
        }

        public ReadOnlyDoubleProperty sgfProperty() {
            return sgf.getReadOnlyProperty();
        }

        public double getKD() {
            return kD.get();
        }

        public ReadOnlyDoubleProperty kdProperty() {
            return kD.getReadOnlyProperty();
        }

        public int getSlice() {
            return slice.get();
        }

        public ReadOnlyIntegerProperty sliceProperty() {
            return slice.getReadOnlyProperty();
        }

        public boolean isValid() {
            return valid.get();
        }

        public ReadOnlyBooleanProperty validProperty() {
            return valid.getReadOnlyProperty();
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

    }

    protected static class DataAnalyze extends Data implements DefaultFrameIf, DefaultRoiIf, CalcKonvpktIf {
        private final DicomImageFrameset dicomFrameset;

        DataAnalyze(DicomImage dicomImage, Result result) throws IOException {
            super(result);

            this.dicomFrameset = dicomImage.getFrames();

            // The epoch-millisecond time the analysis was opened; it is what the CSV stores as
            // ResultTimestamp.
            this.resultTimestamp.set(Instant.now().toEpochMilli());
            // Set before the listeners below are attached, so this assignment does not trigger a
            // calculation.
            this.slice.set(1);

            // Any ROI or slice change reruns updateCalc. Slice is later bound to the viewer's
            // frame index, so scrolling through frames also recalculates mpv and sd.
            roi.addListener((ObservableValue<? extends RectangleRO> obsVal, RectangleRO oldVal, RectangleRO newVal) -> updateCalc());
            slice.addListener((obsVal, oldVal, newVal) -> updateCalc());

            // defaults übernehmen, falls möglich
            Result defaultsResult = result.findNewestResultForSameMidAndDate(null, new AmZusatzMamDQEKonvDIN100());
            if (defaultsResult != null) {
                // If the earlier result cannot be loaded, the constructor throws before any set
                // runs, so the three values stay at their 0.0 start values.
                try {
                    DataShow defaults = new DataShow(defaultsResult);
                    foa.set(defaults.getFOA());
                    oda.set(defaults.getODA());
                    sgf.set(defaults.getSGF());
                } catch (IOException | DQEException | RuntimeException ex) {
                    // ignorieren
                }
            }
        }

        public void saveTo(Result result) throws IOException {
            CsvDataStructure csv = new CsvDataStructure();
            // Version 16 must match the check in DataShow.loadFrom; both must change together
            // whenever keys are added, renamed or removed.
            csv.addRow("ResultVersion", 16);
            csv.addRow("ResultTimestamp", getResultTimestamp());
            csv.addRow("FoundFrame", isFoundFrame());
            csv.addRow("EntranceDose", getKE());
            csv.addRow("FocObjDist", getFOA());
            csv.addRow("ObjDetDist", getODA());
            csv.addRow("AttenFactor", getSGF());
            csv.addRow("Slice", getSlice());
            csv.addRow("MeanPV", getMPV());
            csv.addRow("StdDev", getSD());

            Result.ResultFile resultFile = result.getResultFile("std", "data");
            // storeAsCSV reports failure by its return value; turning that into an IOException
            // stops analyze before the JPEG stack is written.
            boolean success = csv.storeAsCSV(resultFile);

            if (!success) {
                throw new IOException("failed to store data in " + resultFile);
            }

            // The order roi, autoRoi, frame must match indexes 0, 1 and 2 read back in
            // DataShow.loadFrom.
            saveRoiResult(result, getRoi(), getAutoRoi(), getFrame());
        }

        // DefaultFrameIf

        @Override
        public DicomImageFrameset getDicomFrameset() {
            return dicomFrameset;
        }

        // DefaultRoiIf

        public void setRoi(RectangleRO roi) {
            this.roi.set(roi);
        }

        @Override
        public ObjectProperty<RectangleRO> roiProperty() {
            // The wrapper is itself a writable ObjectProperty, so the cast succeeds and gives the
            // interface and ControllerAnalyze write and bind access.
            return (ObjectProperty<RectangleRO>) roi;
        }

        @Override
        public void setAutoRoi(RectangleRO autoRoi) {
            this.autoRoi.set(autoRoi);
        }

        @Override
        public ObjectProperty<RectangleRO> autoRoiProperty() {
            return (ObjectProperty<RectangleRO>) autoRoi;
        }

        // DefaultFrameIf

        public void setFrame(RectangleRO frame) {
            this.frame.set(frame);
        }

        @Override
        public ObjectProperty<RectangleRO> frameProperty() {
            return (ObjectProperty<RectangleRO>) frame;
        }

        @Override
        public void setAutoFrame(RectangleRO frame) {
            // Auto frame and frame share one property here; no separate user-edited frame exists.
            setFrame(frame);
        }

        @Override
        public void setFoundFrame(boolean foundFrame) {
            this.foundFrame.set(foundFrame);
        }

        @Override
        public BooleanProperty foundFrameProperty() {
            return (BooleanProperty) foundFrame;
        }

        // Daten

        public void setKE(double kE) {
            this.kE.set(kE);
        }

        @Override
        public DoubleProperty keProperty() {
            return (DoubleProperty) kE;
        }

        public void setFOA(double foa) {
            this.foa.set(foa);
        }

        @Override
        public DoubleProperty foaProperty() {
            return (DoubleProperty) foa;
        }

        public void setODA(double oda) {
            this.oda.set(oda);
        }

        @Override
        public DoubleProperty odaProperty() {
            return (DoubleProperty) oda;
        }

        public void setSGF(double sgf) {
            this.sgf.set(sgf);
        }

        @Override
        public DoubleProperty sgfProperty() {
            return (DoubleProperty) sgf;
        }

        public void setSlice(int slice) {
            this.slice.set(slice);
        }

        @Override
        public IntegerProperty sliceProperty() {
            return (IntegerProperty) slice;
        }

        private void updateCalc() {
            // calc stays null when no ROI is set or the calculation throws, and both cases publish
            // NaN below. For example, while the ROI is null, mpv and sd read NaN.
            CalcKonvpkt calc = null;
            if (getRoi() != null) {
                try {
                    // CalcKonvpkt receives this object and reads the current ROI and slice from
                    // it, so the listeners must see the new value already stored.
                    calc = new CalcKonvpkt(this);
                } catch (IOException | RuntimeException ex) {
                    LOG.log(Level.WARNING, "failed to update calc", ex);
                }
            }

            mpv.set(calc != null ? calc.meanPV : Double.NaN);
            sd.set(calc != null ? calc.stdDev : Double.NaN);
        }

    }

    protected static class DataShow extends Data {

        DataShow(Result result) throws IOException, DQEException {
            super(result);
            loadFrom(result);
        }

        private void loadFrom(Result result) throws IOException, DQEException {
            // Results with another version are rejected before any key is read, so a missing or
            // renamed key from an older layout is not reached.
            assureValidResultVersion(result, 16);

            CsvDataStructure csvData = new CsvDataStructure();
            Result.ResultFile resultFile = result.getResultFile("std", "data");
            csvData.loadFromCSV(resultFile);

            resultTimestamp.set(csvData.getAsLong("ResultTimestamp"));
            foundFrame.set(csvData.getAsBoolean("FoundFrame"));
            kE.set(csvData.getAsDouble("EntranceDose"));
            foa.set(csvData.getAsDouble("FocObjDist"));
            oda.set(csvData.getAsDouble("ObjDetDist"));
            sgf.set(csvData.getAsDouble("AttenFactor"));
            slice.set(csvData.getAsInt("Slice"));
            mpv.set(csvData.getAsDouble("MeanPV"));
            sd.set(csvData.getAsDouble("StdDev"));

            // The list is taken in the saved order roi, autoRoi, frame; the controllers hide each
            // overlay whose rectangle is null.
            List<RectangleRO> rois = loadRoiResult(result);
            roi.set(rois.get(0));
            autoRoi.set(rois.get(1));
            frame.set(rois.get(2));
        }

    }

    /**
     * Common base for the editing and read-only dialogs. N is the next-action type returned, and D
     * is the Data subclass whose properties the controls and overlays bind to.
     */
    private abstract static class Controller<N, D extends AmZusatzMamDQEKonvDIN100.Data> extends AaZusatzMamDQEDIN100.DQEBaseController<N> {

        protected final D data;

        // Controls
        @FXML
        protected TextField textFieldKE;
        @FXML
        protected TextField textFieldFOA;
        @FXML
        protected TextField textFieldODA;
        @FXML
        protected TextField textFieldSGF;
        @FXML
        private Label labelKD;
        @FXML
        private Label labelMPV;
        @FXML
        private Label labelSD;
        @FXML
        private Label labelAutoRoiModified;
        @FXML
        private Label labelFoundFrame;

        // Overlays
        protected final RectangleRoi roiRoi;
        protected final RectangleRoi roiAutoRoi;
        protected final RectangleRoi roiFrame;

        Controller(Result result, D data) {
            super(result);
            this.data = data;

            this.roiRoi = new RectangleRoi();
            this.roiAutoRoi = new RectangleRoi();
            this.roiFrame = new RectangleRoi();
        }

        @Override
        protected void initialize() throws IOException {
            // The @FXML controls bound below are expected to be injected by this call, so it has
            // to come before any binding.
            setRightNode("FXMLAmZusatzMamDQEKonvDIN100");

            labelKD.textProperty().bind(FxUtil.finiteString(data.kdProperty()));
            labelMPV.textProperty().bind(FxUtil.finiteString(data.mpvProperty()));
            labelSD.textProperty().bind(FxUtil.finiteString(data.sdProperty()));
            labelAutoRoiModified.textProperty().bind(FxUtil.boolString(data.autoRoiModifiedProperty(), "verändert", "übernommen"));
            labelFoundFrame.textProperty().bind(FxUtil.boolString(data.foundFrameProperty(), "detektiert", "nicht detektiert"));

            // The auto-ROI and frame overlays always follow the data; roiRoi is wired differently
            // by each subclass in customize.
            roiAutoRoi.bindGeometry(data.autoRoiProperty());
            roiFrame.bindGeometry(data.frameProperty());

            // An overlay is hidden while its rectangle is null, for example when no frame was
            // detected.
            roiAutoRoi.hiddenProperty().bind(Bindings.isNull(data.autoRoiProperty()));
            roiFrame.hiddenProperty().bind(Bindings.isNull(data.frameProperty()));

            // Yellow marks the ROI in use, red the default ROI and blue the detected frame.
            roiRoi.setStrokeColor(Color.YELLOW);
            roiAutoRoi.setStrokeColor(Color.RED);
            roiFrame.setStrokeColor(Color.BLUE);

            getFramesetView().getOverlays().addAll(roiRoi, roiAutoRoi, roiFrame);
        }

    }

    private static class ControllerAnalyze extends Controller<NextActionAnalyze, DataAnalyze> {

        ControllerAnalyze(Result result, DataAnalyze data) {
            super(result, data);
        }

        @Override
        protected void customize() throws Exception {
            // Accepting the analysis is gated by data.valid, so the dialog cannot finish while any
            // input or statistic fails its check.
            initNextActionAnalyze(this, data.validProperty(), null);

            FxUtil.bindDoubleField(textFieldKE, data.keProperty());
            FxUtil.bindDoubleField(textFieldFOA, data.foaProperty());
            FxUtil.bindDoubleField(textFieldODA, data.odaProperty());
            FxUtil.bindDoubleField(textFieldSGF, data.sgfProperty());

            // The overlay is seeded from the auto ROI, and then data.roi follows the overlay
            // rather than the reverse. Once bound, calling setRoi would make JavaFX throw, so the
            // overlay must stay the only source.
            roiRoi.setGeometry(data.getAutoRoi());
            roiRoi.setSelectable(true);
            roiRoi.setMoveable(true);
            roiRoi.setResizeable(true);
            roiRoi.setDeletable(false);
            data.roiProperty().bind(roiRoi.stableGeometryProperty());

            // The frame index starts at 0 and slice at 1; for example, frame index 2 gives slice
            // 3, and that change triggers updateCalc.
            data.sliceProperty().bind(getFramesetView().frameIndexProperty().add(1)); // +1

            // Adds a reset tool for roiRoi, which is the overlay the user edits; it is also
            // selected and made active below.
            addToolRoiReset(roiRoi);

            getFramesetView().setSelectedRoi(roiRoi);
            setActiveTool("__ROI_EDIT__");
        }

        @Override
        protected void onWindowShown(WindowEvent event) {
            // Focus is requested through uiRun after the window appears, so the cursor starts in
            // the kE field.
            FxUtil.uiRun(() -> textFieldKE.requestFocus());
        }
    }

    private static class ControllerShow extends Controller<NextActionShow, DataShow> {

        ControllerShow(Result result, DataShow data) {
            super(result, data);
        }

        @Override
        protected void customize() throws Exception {
            initNextActionShow(this);

            // The fields only display the stored values; their text is bound one-way from the
            // loaded properties.
            textFieldKE.setEditable(false);
            textFieldFOA.setEditable(false);
            textFieldODA.setEditable(false);
            textFieldSGF.setEditable(false);

            textFieldKE.textProperty().bind(FxUtil.finiteString(data.keProperty()));
            textFieldFOA.textProperty().bind(FxUtil.finiteString(data.foaProperty()));
            textFieldODA.textProperty().bind(FxUtil.finiteString(data.odaProperty()));
            textFieldSGF.textProperty().bind(FxUtil.finiteString(data.sgfProperty()));

            // Here the overlay follows the stored ROI, the reverse of ControllerAnalyze, and is
            // hidden when none was saved.
            roiRoi.bindGeometry(data.roiProperty());
            roiRoi.hiddenProperty().bind(Bindings.isNull(data.roiProperty()));

            // Scrolling is disabled and the displayed frame is pinned to the stored slice; for
            // example, slice 3 shows frame index 2.
            getFramesetViewInputHandler().setScrollStackPermitted(false);
            getFramesetView().targetFrameIndexProperty().bind(data.sliceProperty().subtract(1)); // -1
        }

    }

}
