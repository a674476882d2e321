/*
 * Runs a noise-spectrum analysis on a DICOM frameset and replays stored results, in two modes that
 * share one observable data model. In analyze(), a DataAnalyze is built from the image, a chooser
 * controller runs first, then default frame and ROI are located and ControllerAnalyze lets the
 * user edit the ROI and slice. Each change to roi, slice or konvfkt reruns CalcNPS in updateCalc()
 * and refills every output property at once. On confirmation with valid data, the CSV, frequency
 * files, ROIs, PNGs and konvfkt are written. showResults(), exportResult() and getResultTag()
 * rebuild a read-only DataShow from those files, so the keys and file IDs in DataAnalyze.saveTo
 * and DataShow.loadFrom must stay in step.
 */
package de.norraren.ikr.diana.image.analyzermodule.din6868100;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImage;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageFrameset;
import de.norraren.ikr.base.gui.elements.RectangleRoi;
import de.norraren.ikr.base.util.FileSystemHelper;
import de.norraren.ikr.base.util.RectangleRO;
import de.norraren.ikr.base.util.image.ImageUtils;
import de.norraren.ikr.diana.core.model.CsvDataStructure;
import de.norraren.ikr.diana.core.model.ExcelWorkbook;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.gui.util.Dialogs;
import de.norraren.ikr.diana.gui.util.FxUtil;
import de.norraren.ikr.diana.image.analyzermodule.NextActionAnalyze;
import de.norraren.ikr.diana.image.analyzermodule.NextActionShow;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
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
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;

/**
 * Supplies the analyzer ID, display name and result IDs, plus the analyze, show, export and tag
 * entry points; the nested Controller and Data classes hold the UI wiring and the values.
 */
public class AmZusatzMamDQENPSDIN100 extends AaZusatzMamDQEDIN100 {
    
    /**
     * Shared UI for both modes: N is the next-action type, D the data model. initialize() only
     * binds read-only views of D, and each subclass adds its mode-specific wiring in customize().
     */
    private abstract static class Controller<N, D extends Data> extends DQEBaseController<N> {
        
        /**
         * Set once in the constructor; every binding made in initialize() reads from this object.
         */
        protected final D data;
        
        // fx:id
        @FXML protected ComboBox<DoseLevel> comboBoxDoseLevel;
        @FXML private Label labelNpsIndexIso, labelNpsIndexPbw, labelNpsIndexSbw, labelMeanPV, labelNyquist,
                            labelPixelSize, labelAutoRoiModified, labelFoundFrame;
        @FXML private LineChart<Double, Double> lineChartNPS1d;
        @FXML private NumberAxis numberAxisNPS1dX;
        @FXML private NumberAxis numberAxisNPS1dY;
        @FXML private ToggleGroup toggleGroupDiagramData;
        @FXML private ToggleButton toggleButtonDiagramDataIso, toggleButtonDiagramDataPbw,
                                   toggleButtonDiagramDataSbw, toggleButtonDiagramSmooth, toggleButtonDiagramNormalize;
        @FXML private ImageView imageViewNPS2dLin, imageViewNPS2dLog;
        
        /**
         * Three overlays: the user ROI (yellow), the automatically found ROI (red) and the
         * detected frame (blue). They are created in the constructor so they already exist when
         * initialize() binds them and adds them to the frameset view.
         */
        protected final RectangleRoi roiRoi, roiAutoRoi, roiFrame;
        
        Controller(Result result, D data) {
            super(result);
            this.data = data;
            roiRoi = new RectangleRoi();
            roiAutoRoi = new RectangleRoi();
            roiFrame = new RectangleRoi();
        }
        
        @Override
        protected void initialize() throws IOException {
            setRightNode("FXMLAmZusatzMamDQENPSDIN100");
            
            comboBoxDoseLevel.getItems().addAll(DoseLevel.values());
            
            // Passing null selects the isotropic index, because npsIndexProperty falls through to
            // npsIndexIso for any axis other than PBW or SBW.
            labelNpsIndexIso.textProperty().bind(FxUtil.finiteString(data.npsIndexProperty(null), 6));
            labelNpsIndexPbw.textProperty().bind(FxUtil.finiteString(data.npsIndexProperty( Axis.PBW), 6));
            labelNpsIndexSbw.textProperty().bind(FxUtil.finiteString(data.npsIndexProperty( Axis.SBW), 6));
            labelMeanPV.textProperty().bind(FxUtil.finiteString(data.meanPVProperty(), "%.2f µGy"));
            labelNyquist.textProperty().bind(FxUtil.finiteString(data.nyqFreqProperty(), "%.2f Lp/mm"));
            labelPixelSize.textProperty().bind(FxUtil.finiteString(data.pixelSizeProperty(), "%.3f mm"));
            labelAutoRoiModified.textProperty().bind(FxUtil.boolString(data.autoRoiModifiedProperty(), "verändert", "übernommen"));
            labelFoundFrame.textProperty().bind(FxUtil.boolString(data.foundFrameProperty(), "detektiert", "nicht detektiert"));
            
            // The auto ROI and frame overlays follow the data geometry and are hidden while their
            // property is null, so no stale rectangle remains after a value is cleared.
            roiAutoRoi.bindGeometry(data.autoRoiProperty());
            roiFrame.bindGeometry(data.frameProperty());
            roiAutoRoi.hiddenProperty().bind(Bindings.isNull(data.autoRoiProperty()));
            roiFrame.hiddenProperty().bind(Bindings.isNull(data.frameProperty()));
            roiRoi.setStrokeColor(Color.YELLOW);
            roiAutoRoi.setStrokeColor(Color.RED);
            roiFrame.setStrokeColor(Color.BLUE);
            getFramesetView().getOverlays().addAll(roiRoi, roiAutoRoi, roiFrame);
            
            // ensure diagram data button is selected 
            toggleGroupDiagramData.selectedToggleProperty().addListener(
                    (ChangeListener<Toggle>) (obsVal, oldVal, newVal) -> {
                // A toggle group lets the user deselect the active button, which leaves no
                // selection. Reselecting the Iso button keeps one diagram source chosen, matching
                // getSelectedDiagramAxis, which also treats no PBW or SBW selection as isotropic.
                if (newVal == null) toggleButtonDiagramDataIso.setSelected(true);
            });
            
            // one single binding for the shown diagram bound to the display variables AND data properties
            final Data dataCapture = data;
            // A single binding rebuilds the whole series whenever any of the six stored lists,
            // meanPV or one of the three toggle states changes. The lists returned by getNPS are
            // unmodifiable wrappers, but they forward the change events from setAll on the
            // underlying lists, so they work as dependencies. meanPV is included because the
            // normalized branch reads it through getNNPS.
            lineChartNPS1d.dataProperty().bind(Bindings.createObjectBinding(() -> {
                Axis axis = getSelectedDiagramAxis();
                boolean smooth = toggleButtonDiagramSmooth.isSelected(), normalize = toggleButtonDiagramNormalize.isSelected();
                List<FreqData1d> fds = normalize ? dataCapture.getNNPS(axis, smooth) : dataCapture.getNPS(axis, smooth);
                ObservableList<XYChart.Data<Double, Double>> points = FXCollections.observableArrayList();
                for (FreqData1d fd : fds) {
                    // filter out raw isotropic freq. 0 values
                    if (axis == null && !smooth && fd.f == 0) continue;
                    points.add(new XYChart.Data<>(fd.f, fd.d));
                }
                XYChart.Series<Double, Double> series = new XYChart.Series<>(points);
                ObservableList<XYChart.Series<Double, Double>> chartData = FXCollections.observableArrayList();
                chartData.add(series);
                return chartData;
            }, new Observable[] {
                data.getNPS(Axis.PBW, false), data.getNPS(Axis.SBW, false), data.getNPS(null, false),
                data.getNPS(Axis.PBW, true), data.getNPS(Axis.SBW, true), data.getNPS(null, true),
                data.meanPVProperty(), toggleGroupDiagramData.selectedToggleProperty(),
                toggleButtonDiagramSmooth.selectedProperty(), toggleButtonDiagramNormalize.selectedProperty()
            }));
            // The title follows the same three toggles. Normalize on, SBW selected and smooth on
            // gives "NNPS senkrecht zur Brustwandseite (geglättet)"; all toggles off with Iso
            // selected gives "NPS isotrop".
            lineChartNPS1d.titleProperty().bind(Bindings.createStringBinding(() -> {
                Axis axis = getSelectedDiagramAxis();
                boolean smooth = toggleButtonDiagramSmooth.isSelected(), normalize = toggleButtonDiagramNormalize.isSelected();
                return (normalize ? "NNPS" : "NPS") + " "
                        + (axis == Axis.PBW ? "parallel zur Brustwandseite" : axis == Axis.SBW ? "senkrecht zur Brustwandseite" : "isotrop")
                        + (smooth ? " (geglättet)" : "");
            }, new Observable[] {
                toggleGroupDiagramData.selectedToggleProperty(), toggleButtonDiagramSmooth.selectedProperty(),
                toggleButtonDiagramNormalize.selectedProperty()
            }));
            // The y-axis unit switches with the normalize toggle, so the label matches whichever
            // list the chart binding chose.
            numberAxisNPS1dY.labelProperty().bind(Bindings.when(toggleButtonDiagramNormalize.selectedProperty())
                                            .then("NNPS(u) / mm²")
                                            .otherwise("NPS(u) / (µGy mm)²"));
                    
            // false selects the linear image and true the logarithmic one, the same convention as
            // nps2dImgProperty and getNPS2dImg.
            imageViewNPS2dLin.imageProperty().bind(data.nps2dImgProperty(false));
            imageViewNPS2dLog.imageProperty().bind(data.nps2dImgProperty(true));
            // hide the linear image view when no image is present
            BooleanBinding nps2dLinImageExists = imageViewNPS2dLin.imageProperty().isNotNull();
            imageViewNPS2dLin.visibleProperty().bind(nps2dLinImageExists);
            imageViewNPS2dLin.managedProperty().bind(nps2dLinImageExists);
            
            // Receives the konvfkt value present at this moment, not the property, so this call
            // does not track later replacements of konvfkt.
            addToolShowKonvfkt(data.getKonvfkt());
        }
        
        /**
         * PBW and SBW map to their Axis; anything else, including no selection, maps to null,
         * which every Data accessor treats as isotropic.
         */
        private Axis getSelectedDiagramAxis() {
            return toggleButtonDiagramDataPbw.isSelected() ? Axis.PBW : 
                    (toggleButtonDiagramDataSbw.isSelected() ? Axis.SBW : null);
        }
    }
    
    /**
     * Editable mode: the user moves and resizes the ROI and scrolls frames, and each change flows
     * into DataAnalyze, which recalculates.
     */
    private static class ControllerAnalyze extends Controller<NextActionAnalyze, DataAnalyze> {
        
        ControllerAnalyze(Result result, DataAnalyze data) {
            super(result, data);
        }
        
        @Override
        protected void customize() throws Exception {
            initNextActionAnalyze(this, data.validProperty(), null);
            
            // The combo box is given the model's dose level before the binding is made. Binding
            // first would copy the combo's empty selection into doseLevel, making it null, which
            // turns valid false and breaks getDoseLevel().name() when saving.
            comboBoxDoseLevel.getSelectionModel().select(data.getDoseLevel());
            data.doseLevelProperty().bind(comboBoxDoseLevel.getSelectionModel().selectedItemProperty());
            
            // The editable ROI starts at the auto ROI before data.roi is bound to it, so the first
            // value pushed into roi is the auto ROI and autoRoiModified starts false. Later edits
            // reach data.roi only through stableGeometryProperty.
            roiRoi.setGeometry(data.getAutoRoi());
            roiRoi.setSelectable(true);
            roiRoi.setMoveable(true);
            roiRoi.setResizeable(true);
            // Deletion is disabled because updateCalc calculates nothing while roi is null, which
            // would leave only NaN values and empty lists.
            roiRoi.setDeletable(false);
            data.roiProperty().bind(roiRoi.stableGeometryProperty());

            // 1 based slice number in data (0 based frame number in frameset)
            // single direction binding (slice is display only)
            data.sliceProperty().bind(getFramesetView().frameIndexProperty().add(1));
            
            // Adds a reset tool for the editable ROI, makes it the selected ROI in the frameset
            // view and activates the ROI edit tool, so the user can drag and resize it at once.
            addToolRoiReset(roiRoi);
            getFramesetView().setSelectedRoi(roiRoi);
            setActiveTool("__ROI_EDIT__");
        }
    }
    
    /**
     * Read-only replay of stored results: the dose level, ROI and slice all come from a DataShow
     * and are only displayed.
     */
    private static class ControllerShow extends Controller<NextActionShow, DataShow> {
        
        ControllerShow(Result result, DataShow data) {
            super(result, data);
        }
        
        @Override
        protected void customize() throws Exception {
            initNextActionShow(this);
            
            // The combo box is disabled and follows the model through a listener. The explicit
            // select afterwards is needed because the listener fires only on later changes, not
            // for the value loaded in the constructor.
            comboBoxDoseLevel.setDisable(true);
            data.doseLevelProperty().addListener(
                    (ChangeListener<DoseLevel>) (obsVal, oldVal, newVal) -> comboBoxDoseLevel.getSelectionModel().select(newVal));
            comboBoxDoseLevel.getSelectionModel().select(data.getDoseLevel());
            
            // Shows the stored user ROI and hides the overlay when none was loaded.
            roiRoi.bindGeometry(data.roiProperty());
            roiRoi.hiddenProperty().bind(Bindings.isNull(data.roiProperty()));
            // Stack scrolling is turned off so the view stays on the stored slice that the
            // target-frame binding below enforces.
            getFramesetViewInputHandler().setScrollStackPermitted(false);
            
            // 1 based slice number in data (0 based frame number in frameset)
            // single direction binding (slice is display only)
            getFramesetView().targetFrameIndexProperty().bind(data.sliceProperty().subtract(1));
        }
    }
    
    /**
     * Common model for both modes: every field is a read-only wrapper exposed as a read-only
     * property, and the subclasses write the protected wrappers directly. autoRoiModified, nyqFreq
     * and valid are always derived by bindings and never set.
     */
    protected abstract static class Data extends DQEData {
        
        private final ReadOnlyObjectWrapper<Result> result;
        
        protected final ReadOnlyLongWrapper resultTimestamp;
        /**
         * All three rectangles start as null and stay null until detection, ROI editing or loading
         * supplies them.
         */
        protected final ReadOnlyObjectWrapper<RectangleRO> roi, autoRoi, frame;
        private final ReadOnlyBooleanWrapper autoRoiModified;
        protected final ReadOnlyBooleanWrapper foundFrame;
        protected final ReadOnlyObjectWrapper<DoseLevel> doseLevel;
        protected final ReadOnlyObjectWrapper<Konvfkt> konvfkt;
        protected final ReadOnlyIntegerWrapper slice;
        protected final ReadOnlyDoubleWrapper pixelSize;
        private final ReadOnlyDoubleWrapper nyqFreq;
        /**
         * Each index and meanPV is NaN whenever no calculation result is present; valid treats a
         * non-finite value as missing.
         */
        protected final ReadOnlyDoubleWrapper npsIndexPbw, npsIndexSbw, npsIndexIso, meanPV;
        /**
         * Writable lists that subclasses fill with setAll; outside code only ever gets the
         * unmodifiable views below through getNPS.
         */
        protected final ObservableList<FreqData1d> nps1dPbw, nps1dSbw, nps1dIso, nps1dPbwSmooth, nps1dSbwSmooth, nps1dIsoSmooth;
        private final ObservableList<FreqData1d> nps1dPbwRO, nps1dSbwRO, nps1dIsoRO, nps1dPbwSmoothRO, nps1dSbwSmoothRO, nps1dIsoSmoothRO;
        protected final ReadOnlyObjectWrapper<Image> nps2dImgLin, nps2dImgLog;
        private final ReadOnlyBooleanWrapper valid;
        
        Data(Result result) {
            // not null
            this.result = new ReadOnlyObjectWrapper<>(result);
            this.resultTimestamp = new ReadOnlyLongWrapper();
            // nullable
            this.roi = new ReadOnlyObjectWrapper<>();
            this.autoRoi = new ReadOnlyObjectWrapper<>();
            this.frame = new ReadOnlyObjectWrapper<>();
            this.autoRoiModified = new ReadOnlyBooleanWrapper(false);
            this.foundFrame = new ReadOnlyBooleanWrapper(false);
            this.doseLevel = new ReadOnlyObjectWrapper<>();
            this.konvfkt = new ReadOnlyObjectWrapper<>();
            // Slices are 1 based, so 1 is the first frame.
            this.slice = new ReadOnlyIntegerWrapper(1);
            this.pixelSize = new ReadOnlyDoubleWrapper(Double.NaN);
            // not saved, deduced from pixel size
            this.nyqFreq = new ReadOnlyDoubleWrapper(Double.NaN);
            // might be NaN
            this.npsIndexPbw = new ReadOnlyDoubleWrapper();
            this.npsIndexSbw = new ReadOnlyDoubleWrapper();
            this.npsIndexIso = new ReadOnlyDoubleWrapper();
            // might be NaN
            this.meanPV = new ReadOnlyDoubleWrapper();
            
            // non-null
            // data
            this.nps1dPbw = FXCollections.observableArrayList();
            this.nps1dSbw = FXCollections.observableArrayList();
            this.nps1dIso = FXCollections.observableArrayList();
            this.nps1dPbwSmooth = FXCollections.observableArrayList();
            this.nps1dSbwSmooth = FXCollections.observableArrayList();
            this.nps1dIsoSmooth = FXCollections.observableArrayList();
            this.nps1dPbwRO = FXCollections.unmodifiableObservableList(nps1dPbw);
            this.nps1dSbwRO = FXCollections.unmodifiableObservableList(nps1dSbw);
            this.nps1dIsoRO = FXCollections.unmodifiableObservableList(nps1dIso);
            this.nps1dPbwSmoothRO = FXCollections.unmodifiableObservableList(nps1dPbwSmooth);
            this.nps1dSbwSmoothRO = FXCollections.unmodifiableObservableList(nps1dSbwSmooth);
            this.nps1dIsoSmoothRO = FXCollections.unmodifiableObservableList(nps1dIsoSmooth);
            
            // nullable
            // values are null if no valid data is present
            this.nps2dImgLin = new ReadOnlyObjectWrapper<>();
            this.nps2dImgLog = new ReadOnlyObjectWrapper<>();
            
            this.valid = new ReadOnlyBooleanWrapper(false);
            
            // Compares the two rectangles with equals, so an ROI moved away and back to the same
            // geometry counts as unchanged again; if both are null the result is false.
            this.autoRoiModified.bind(Bindings.equal(roi, autoRoi).not());
            // Recomputed on every pixelSize change, so a NaN pixel size after a failed calculation
            // feeds NaN into calcNyqFreq as well.
            nyqFreq.bind(Bindings.createDoubleBinding(
                    () -> calcNyqFreq(getPixelSize()), new Observable[] { pixelSize }));
            // Valid only when a dose level is set, all three indices and meanPV are finite, all
            // six curves are non-empty and the log image exists. The linear image is deliberately
            // not required.
            valid.bind(Bindings.isNotNull(doseLevel)
                    .and(FxUtil.isFinite(npsIndexPbw)).and(FxUtil.isFinite(npsIndexSbw))
                    .and(FxUtil.isFinite(npsIndexIso)).and(FxUtil.isFinite(meanPV))
                    .and(Bindings.isNotEmpty(nps1dPbw)).and(Bindings.isNotEmpty(nps1dSbw))
                    .and(Bindings.isNotEmpty(nps1dIso)).and(Bindings.isNotEmpty(nps1dPbwSmooth))
                    .and(Bindings.isNotEmpty(nps1dSbwSmooth)).and(Bindings.isNotEmpty(nps1dIsoSmooth))
                    .and(Bindings.isNotNull(nps2dImgLog)));
        }
        
        /**
         * Writes a fixed row layout to an export sheet. getDoseLevel() must be non-null or name()
         * throws, and the three normalized indices throw IllegalStateException unless meanPV is
         * finite and positive.
         */
        public void saveTo(ExcelWorkbook.Sheet sheet) {
            sheet.addRow("RESULT_TIMESTAMP", getResultTimestamp());
            sheet.addRow("DOSE_LEVEL", new String[] { getDoseLevel().name() });
            sheet.addRow("FOUND_FRAME", isFoundFrame());
            sheet.addRow("AUTO_ROI_MODIFIED", isAutoRoiModified());
            sheet.addRow("SLICE", getSlice());   // 1 based
            sheet.addRow("PIXEL_SIZE", getPixelSize());
            sheet.addRow("NYQUIST_FREQUENCY", getNyqFreq());
            sheet.addRow("MEAN_PV", getMeanPV());
            sheet.addRow("PBW_NPS_INDEX", getNPSIndex(Axis.PBW, false));
            sheet.addRow("SBW_NPS_INDEX", getNPSIndex(Axis.SBW, false));
            sheet.addRow("ISO_NPS_INDEX", getNPSIndex(null   , false));
            sheet.addRow("PBW_NNPS_INDEX", getNPSIndex(Axis.PBW, true));
            sheet.addRow("SBW_NNPS_INDEX", getNPSIndex(Axis.SBW, true));
            sheet.addRow("ISO_NNPS_INDEX", getNPSIndex(null   , true));
            sheet.addRow();
            getKonvfkt().saveTo(sheet);
            sheet.addRow();
            // The loops write six blocks in the order PBW raw, PBW smooth, SBW raw, SBW smooth,
            // ISO raw, ISO smooth, with null standing for ISO. Row keys are built from the parts,
            // for example "SBW_SMOOTH_VALUES_FREQ", and a blank row separates the blocks but is
            // not added after the last one.
            for (Axis axis : new Axis[] { Axis.PBW, Axis.SBW, null }) {
                for (boolean smooth : new boolean[] { false, true }) {
                    String prefix = axis != null ? axis.name() : "ISO";
                    String type = smooth ? "SMOOTH" : "RAW";
                    List<FreqData1d> npsData = getNPS(axis, smooth);
                    List<FreqData1d> nnpsData = getNNPS(axis, smooth);
                    sheet.addRow(prefix + "_" + type + "_VALUES_COUNT", npsData.size());
                    sheet.addRow(prefix + "_" + type + "_VALUES_FREQ", FreqData1d.mkFreqArray(npsData));
                    sheet.addRow(prefix + "_" + type + "_VALUES_NPS", FreqData1d.mkDataArray(npsData));
                    sheet.addRow(prefix + "_" + type + "_VALUES_NNPS", FreqData1d.mkDataArray(nnpsData));
                    if (!(axis == null && smooth)) sheet.addRow();
                }
            }
        }
        
        public Result getResult() { return result.get(); }
        public ReadOnlyObjectProperty<Result> resultProperty() { return result.getReadOnlyProperty(); }
        
        public long getResultTimestamp() { return resultTimestamp.get(); }
        public ReadOnlyLongProperty resultTimestampProperty() { return resultTimestamp.getReadOnlyProperty(); }
        
        public RectangleRO getRoi() { return roi.get(); }
        public ReadOnlyObjectProperty<RectangleRO> roiProperty() { return roi.getReadOnlyProperty(); }
        
        public RectangleRO getAutoRoi() { return autoRoi.get(); }
        public ReadOnlyObjectProperty<RectangleRO> autoRoiProperty() { return autoRoi.getReadOnlyProperty(); }
        
        // frame position relative to the physical frameset
        public RectangleRO getFrame() { return frame.get(); }
        public ReadOnlyObjectProperty<RectangleRO> frameProperty() { return frame.getReadOnlyProperty(); }
        
        public boolean isAutoRoiModified() { return autoRoiModified.get(); };
        public ReadOnlyBooleanProperty autoRoiModifiedProperty() { return autoRoiModified.getReadOnlyProperty(); }
        
        public boolean isFoundFrame() { return foundFrame.get(); }
        public ReadOnlyBooleanProperty foundFrameProperty() { return foundFrame.getReadOnlyProperty(); }
        
        public DoseLevel getDoseLevel() { return doseLevel.get(); }
        public ReadOnlyObjectProperty<DoseLevel> doseLevelProperty() { return doseLevel.getReadOnlyProperty(); }
        
        public Konvfkt getKonvfkt() { return konvfkt.get(); }
        public ReadOnlyObjectProperty<Konvfkt> konvfktProperty() { return konvfkt.getReadOnlyProperty(); }
        
        /**
         * 1 based slice number.
         */
        public int getSlice() { return slice.get(); }
        public ReadOnlyIntegerProperty sliceProperty() { return slice.getReadOnlyProperty(); }
        
        public double getPixelSize() { return pixelSize.get(); }
        public ReadOnlyDoubleProperty pixelSizeProperty() { return pixelSize.getReadOnlyProperty(); }
        
        /**
         * not stored, deduced from pixel size
         */
        public double getNyqFreq() { return nyqFreq.get(); }
        public ReadOnlyDoubleProperty nyqFreqProperty() { return nyqFreq.getReadOnlyProperty(); }
        
        /**
         * Selects the index by axis, with null or any other value meaning isotropic. With
         * normalized set, it rejects a meanPV that is NaN, infinite, zero or negative before
         * handing the value to CalcNPS.normalizeNPS.
         */
        public double getNPSIndex(Axis axis, boolean normalized) {
            double index = (axis == Axis.PBW ? npsIndexPbw : (axis == Axis.SBW ? npsIndexSbw : npsIndexIso)).get();
            if (normalized) {
                double meanPV = getMeanPV();
                if (!(Double.isFinite(meanPV) && meanPV > 0)) {
                    throw new IllegalStateException("cannot calculate normalized indices without valid meanPV value");
                }
                index = CalcNPS.normalizeNPS(index, meanPV);
            }
            return index;
        }
        public ReadOnlyDoubleProperty npsIndexProperty(Axis axis) {
            return (axis == Axis.PBW ? npsIndexPbw : (axis == Axis.SBW ? npsIndexSbw : npsIndexIso)).getReadOnlyProperty();
        }
        
        /**
         * Mean PV in µGy.
         */
        public double getMeanPV() { return meanPV.get(); }
        public ReadOnlyDoubleProperty meanPVProperty() { return meanPV.getReadOnlyProperty(); }
        
        /**
         * Returns the unmodifiable view, so callers such as the chart binding can listen to the
         * list but cannot change it; the same null-means-isotropic rule applies.
         */
        public ObservableList<FreqData1d> getNPS(Axis axis, boolean smoothed) {
            return smoothed ? (axis == Axis.PBW ? nps1dPbwSmoothRO : (axis == Axis.SBW ? nps1dSbwSmoothRO : nps1dIsoSmoothRO))
                            : (axis == Axis.PBW ? nps1dPbwRO : (axis == Axis.SBW ? nps1dSbwRO : nps1dIsoRO));
        }
        
        /**
         * Applies the same meanPV check as getNPSIndex and then returns what CalcNPS.normalizeNPS
         * builds from the selected stored list. The result is a plain List, not one of the
         * observable fields.
         */
        public List<FreqData1d> getNNPS(Axis axis, boolean smoothed) {
            double meanPV = getMeanPV();
            if (!(Double.isFinite(meanPV) && meanPV > 0)) {
                throw new IllegalStateException("cannot calculate normalized data without valid meanPV value");
            }
            return CalcNPS.normalizeNPS(getNPS(axis, smoothed), meanPV);
        }
        
        public Image getNPS2dImg(boolean logarithmized) {
            return (logarithmized ? nps2dImgLog : nps2dImgLin).get();
        }
        public ReadOnlyObjectProperty<Image> nps2dImgProperty(boolean logarithmized) {
            return (logarithmized ? nps2dImgLog : nps2dImgLin).getReadOnlyProperty();
        }
        
        public boolean isValid() {
            return valid.get();
        }
        public ReadOnlyBooleanProperty validProperty() {
            return valid.getReadOnlyProperty();
        }
    }
    
    /**
     * Live model for analyze mode: it holds the source frameset and recalculates every output
     * whenever the inputs roi, slice or konvfkt change. Its overrides return the writable
     * properties, which lets ControllerAnalyze bind roi and doseLevel and lets the frame and ROI
     * detection set values.
     */
    protected static class DataAnalyze extends Data implements DefaultFrameIf, DefaultRoiIf, CalcNPSIf, KonvfktIf {
        
        private final DicomImageFrameset dicomFrameset;
        
        DataAnalyze(DicomImage dicomImage, Result result) throws IOException {
            super(result);
            this.dicomFrameset = dicomImage.getFrames();
            
            // Stamps the result with the construction time in epoch milliseconds; saveTo later
            // writes this value as ResultTimestamp.
            resultTimestamp.set(Instant.now().toEpochMilli());
            slice.set(1);   // 1 based
            
            // Only roi, slice and konvfkt trigger updateCalc; a dose level change does not
            // recalculate anything. pixelSize needs no listener because updateCalc writes it each
            // time.
            roi.addListener((ChangeListener<RectangleRO>) (obsVal, oldVal, newVal) -> updateCalc());
            slice.addListener((obsVal, oldVal, newVal) -> updateCalc());
            // on konvfkt null...konvfkt set update calc will be called with null value
            konvfkt.addListener((ChangeListener<Konvfkt>) (obsVal, oldVal, newVal) -> updateCalc());
            // pixelSize is automatically updated by updateCalc()
        }
        
        /**
         * The version written here must equal the one DataShow.loadFrom checks, and each CSV key
         * must match a key read there. autoRoiModified is not stored because it is derived again
         * from the stored roi and autoRoi.
         */
        public void saveTo(Result result) throws IOException {
            CsvDataStructure csv = new CsvDataStructure();
            csv.addRow("ResultVersion", 16);
            csv.addRow("ResultTimestamp", getResultTimestamp());
            csv.addRow("FoundFrame", isFoundFrame());
            csv.addRow(new String[] { "DoseLevel", getDoseLevel().name() });
            csv.addRow("Slice", getSlice());
            csv.addRow("PixelSize", getPixelSize());
            csv.addRow("NPSIndexPbw", getNPSIndex( Axis.PBW, false));
            csv.addRow("NPSIndexSbw", getNPSIndex( Axis.SBW, false));
            csv.addRow("NPSIndexIso", getNPSIndex(null   , false));
            csv.addRow("MeanPV", getMeanPV());
            
            // Uses the "std" ID, one of the IDs listed by getPossibleResultIds. storeAsCSV reports
            // failure by returning false, which is turned into an IOException so analyze() stops
            // before writing the remaining files.
            Result.ResultFile resultFile = result.getResultFile("std", "data");
            boolean success = csv.storeAsCSV(resultFile);
            if (!success) throw new IOException("failed to store data in " + resultFile);
            
            // The six file IDs must match those read in DataShow.loadFrom and listed in
            // getPossibleResultIds.
            saveFreqResult(getNPS(Axis.PBW, false), result, "pbw_rawNPS");
            saveFreqResult(getNPS(Axis.SBW, false), result, "sbw_rawNPS");
            saveFreqResult(getNPS(null   , false), result, "iso_rawNPS");
            saveFreqResult(getNPS(Axis.PBW, true ), result, "pbw_smoothNPS");
            saveFreqResult(getNPS(Axis.SBW, true ), result, "sbw_smoothNPS");
            saveFreqResult(getNPS(null   , true ), result, "iso_smoothNPS");
            saveRoiResult(result, getRoi(), getAutoRoi(), getFrame());
            
            // The linear PNG is optional and written only when present. The log PNG is written
            // unconditionally, which relies on valid being checked first, since valid requires a
            // log image.
            if (getNPS2dImg(false) != null) {
                ImageUtils.saveAsPng(SwingFXUtils.fromFXImage(getNPS2dImg(false), null), result.getResultFile("2d_linNPS", "png"), FileSystemHelper.OverwritePolicy.ALWAYS);
            }
            ImageUtils.saveAsPng(SwingFXUtils.fromFXImage(getNPS2dImg(true), null), result.getResultFile("2d_logNPS", "png"), FileSystemHelper.OverwritePolicy.ALWAYS);
            getKonvfkt().saveToFile(getResult());
        }
        
        // DefaultFrameIf
        @Override
        public DicomImageFrameset getDicomFrameset() { return dicomFrameset; }
        
        // DefaultRoiIf
        public void setRoi(RectangleRO roi) { this.roi.set(roi); }
        /**
         * Overrides the read-only accessor with the writable property. Because ControllerAnalyze
         * is typed to DataAnalyze, its data.roiProperty() call resolves here, which is what makes
         * the bind on roi possible.
         */
        @Override
        public ObjectProperty<RectangleRO> roiProperty() { return roi; }
        
        @Override
        public void setAutoRoi(RectangleRO autoRoi) { this.autoRoi.set(autoRoi); }
        @Override
        public ObjectProperty<RectangleRO> autoRoiProperty() { return autoRoi; }
        
        public void setFrame(RectangleRO frame) { this.frame.set(frame); }
        @Override
        public ObjectProperty<RectangleRO> frameProperty() { return frame; }
        
        @Override
        public void setAutoFrame(RectangleRO autoFrame) { setFrame(autoFrame); }
        
        @Override
        public void setFoundFrame(boolean foundFrame) { this.foundFrame.set(foundFrame); }
        @Override
        public BooleanProperty foundFrameProperty() { return foundFrame; }
        
        public void setDoseLevel(DoseLevel doseLevel) { this.doseLevel.set(doseLevel); }
        @Override
        public ObjectProperty<DoseLevel> doseLevelProperty() { return doseLevel; }
        
        // KonvfktIf
        @Override
        public void setKonvfkt(Konvfkt konvfkt) { this.konvfkt.set(konvfkt != null ? konvfkt.clone() : null); }
        @Override
        public ObjectProperty<Konvfkt> konvfktProperty() { return konvfkt; }
        
        public void setSlice(int slice) { this.slice.set(slice); }
        @Override
        public IntegerProperty sliceProperty() { return slice; }
        
        /**
         * A calculation is attempted only when both roi and konvfkt are set. pixelSize is read for
         * the current slice before CalcNPS is built. On a DQEException, IOException or runtime
         * failure, an error dialog is shown, only non-DQE exceptions are logged, and calc stays
         * null. Every output is then overwritten from the same calc, or cleared to NaN, empty
         * lists and null images, so the outputs never mix values from two runs, and valid and the
         * chart update from these setter calls.
         */
        private void updateCalc() {
            CalcNPS calc = null;
            if (getRoi() != null && getKonvfkt() != null) {
                try {
                    pixelSize.set(readPixelSize(getDicomFrameset().getDicomImage().getImageSize(), getSlice()));
                    calc = new CalcNPS(this);
                } catch (DQEException | IOException | RuntimeException ex) {
                    Dialogs.showError("Fehler", "NPS konnte nicht berechnet werden.", ex);
                    if (!(ex instanceof DQEException)) LOG.log(Level.WARNING, "failed to update calc", ex);
                }
            }
            if (calc == null) {
                pixelSize.set(Double.NaN);
            }
            npsIndexPbw .set(calc != null ? calc.npsIndexPbw : Double.NaN);
            npsIndexSbw .set(calc != null ? calc.npsIndexSbw : Double.NaN);
            npsIndexIso.set(calc != null ? calc.npsIndexIso : Double.NaN);
            meanPV  .set(calc != null ? calc.meanPV  : Double.NaN);
            nps1dPbw.setAll(calc != null ? calc.NPS1dPbw : new FreqData1d[]{});
            nps1dSbw.setAll(calc != null ? calc.NPS1dSbw : new FreqData1d[]{});
            nps1dIso.setAll(calc != null ? calc.NPS1dIso : new FreqData1d[]{});
            nps1dPbwSmooth.setAll(calc != null ? calc.NPS1dSmoothPbw : new FreqData1d[]{});
            nps1dSbwSmooth.setAll(calc != null ? calc.NPS1dSmoothSbw : new FreqData1d[]{});
            nps1dIsoSmooth.setAll(calc != null ? calc.NPS1dSmoothIso : new FreqData1d[]{});
            nps2dImgLin .set(calc != null ? calc.NPS2dImgLin : null);
            nps2dImgLog .set(calc != null ? calc.NPS2dImgLog : null);
        }
    }

    /**
     * Model for showing, exporting and tagging stored results: everything is loaded once in the
     * constructor and has no listeners, so the values never change afterwards.
     */
    protected static class DataShow extends Data {
        
        DataShow(Result result) throws IOException, DQEException {
            super(result);
            loadFrom(result);
        }
        
        private void loadFrom(Result result) throws IOException, DQEException {
            // Rejects any result whose stored version is not 16, the value DataAnalyze.saveTo
            // writes.
            assureValidResultVersion(result, 16);
            
            CsvDataStructure csvData = new CsvDataStructure();
            Result.ResultFile resultFile = result.getResultFile("std", "data");
            csvData.loadFromCSV(resultFile);
            
            // Keys mirror DataAnalyze.saveTo. DoseLevel.valueOf throws IllegalArgumentException
            // for a stored name that is not a constant of the enum.
            resultTimestamp.set(csvData.getAsLong("ResultTimestamp"));
            foundFrame.set(csvData.getAsBoolean("FoundFrame"));
            doseLevel.set(DoseLevel.valueOf(csvData.getAsString("DoseLevel")));
            slice.set(csvData.getAsInt("Slice"));
            pixelSize.set(csvData.getAsDouble("PixelSize"));
            npsIndexPbw .set(csvData.getAsDouble("NPSIndexPbw"));
            npsIndexSbw .set(csvData.getAsDouble("NPSIndexSbw"));
            npsIndexIso.set(csvData.getAsDouble("NPSIndexIso"));
            meanPV  .set(csvData.getAsDouble("MeanPV"));
            
            nps1dPbw.setAll(readFreqData(result, "pbw_rawNPS"));
            nps1dSbw.setAll(readFreqData(result, "sbw_rawNPS"));
            nps1dIso.setAll(readFreqData(result, "iso_rawNPS"));
            nps1dPbwSmooth.setAll(readFreqData(result, "pbw_smoothNPS"));
            nps1dSbwSmooth.setAll(readFreqData(result, "sbw_smoothNPS"));
            nps1dIsoSmooth.setAll(readFreqData(result, "iso_smoothNPS"));
            
            // The list is read by position as roi, autoRoi and frame, the same order in which
            // saveTo passes them to saveRoiResult.
            List<RectangleRO> rois = loadRoiResult(result);
            roi.set(rois.get(0));
            autoRoi.set(rois.get(1));
            frame.set(rois.get(2));
            
            // Builds a file URL from the absolute path. The log image file is always expected,
            // while the linear one is loaded only if its file exists and is otherwise left null,
            // which hides its view.
            nps2dImgLog.set(new Image("file:///" + result.getResultFile("2d_logNPS", "png").getAbsolutePath()));
            File nps2dImgLinFile = result.getResultFile("2d_linNPS", "png");
            nps2dImgLin.set(nps2dImgLinFile.exists() ? new Image("file:///" + nps2dImgLinFile.getAbsolutePath()) : null);
            
            // The Konvfkt is rebuilt from the same result that holds the other files.
            konvfkt.set(new Konvfkt(result));
        }
    }
    
    private static final Logger LOG = Logger.getLogger(AmZusatzMamDQENPSDIN100.class.getName());

    @Override
    public String getAnalyzerID() {
        // Fixed analyzer ID string.
        return "am_dqe_nps";
    }

    @Override
    public String getAnalyzerName() {
        return "Zusatz Mammo DQE NPS (DIN 6868-100)";
    }

    /**
     * Builds a new list on each call, containing "std", "konvfkt", the six curve IDs and the two
     * PNG IDs used when saving.
     */
    @Override
    public ArrayList<String> getPossibleResultIds() {
        ArrayList<String> resultIds = new ArrayList<>();
        resultIds.add("std");
        resultIds.add("konvfkt");
        resultIds.add("pbw_rawNPS");
        resultIds.add("sbw_rawNPS");
        resultIds.add("iso_rawNPS");
        resultIds.add("pbw_smoothNPS");
        resultIds.add("sbw_smoothNPS");
        resultIds.add("iso_smoothNPS");
        resultIds.add("2d_linNPS");
        resultIds.add("2d_logNPS");
        return resultIds;
    }
    
    /**
     * Loads the stored data first, so a missing file or wrong version throws before any window
     * opens, then shows the read-only controller and returns its chosen action.
     */
    @Override
    public NextActionShow showResults() throws Exception {
        Result result = getResult();
        DataShow data = new DataShow(result);
        ControllerShow controller = new ControllerShow(result, data);
        return controller.showAndReturnNextAction();
    }
    
    /**
     * A null next action from the chooser means continue with the analysis; any other action is
     * returned unchanged and nothing is saved. The frame is located before the ROI and the dose
     * level is preset to REF before the controller opens, so the combo box and overlays start from
     * those values. Results are saved only when the editor also ends with a null action, and an
     * invalid data set raises a DQEException instead of being written.
     */
    @Override
    protected NextActionAnalyze analyze() throws Exception {
        DicomImage image = getDDO().getDicomImage();
        assureValidImg(image);
        Result result = getResult();
            
        DataAnalyze data = new DataAnalyze(image, result);
        NextActionAnalyze nextAction = new KonvfktGui.ControllerChoose(result, data).showAndReturnNextAction();
        if (nextAction == null) {
            CalcNPS.findDefaultFrame(data);    // also sets autoFrame property
            CalcNPS.findDefaultRoi(data);      // also sets autoRoi property
            
            data.setDoseLevel(DoseLevel.REF);
            
            ControllerAnalyze controller = new ControllerAnalyze(result, data);
            controller.show();
            nextAction = controller.getNextAction();
            if (nextAction == null) {
                if (!data.isValid()) {
                    throw new DQEException("Kann für die gewählte ROI kein NPS berechnen.");
                }
                data.saveTo(result);
                saveJpegStackResultWithProgress(image.getFrames());
            }
        }
        return nextAction;
    }
    
    /**
     * Reloads the stored result into a DataShow, writes it to the sheet and returns a fixed
     * identifier string; loading and normalization failures propagate to the caller.
     */
    @Override
    public String exportResult(Result result, ExcelWorkbook.Sheet sheet) throws IOException, DQEException {
        DataShow data = new DataShow(result);
        data.saveTo(sheet);
        return "ZM_DQENPS_DIN100";
    }
    
    @Override
    public boolean hasResultTag() {
        return true;
    }
    
    /**
     * Loads the full DataShow, images included, just to read the dose level, and returns either
     * its display text or its enum name depending on humanReadable.
     */
    @Override
    public String getResultTag(Result result, boolean humanReadable) throws IOException, DQEException {
        DataShow data = new DataShow(result);
        DoseLevel doseLevel = data.getDoseLevel();
        return (doseLevel != null ? (humanReadable ? doseLevel.toString() : doseLevel.name()) : null);
    }
}
