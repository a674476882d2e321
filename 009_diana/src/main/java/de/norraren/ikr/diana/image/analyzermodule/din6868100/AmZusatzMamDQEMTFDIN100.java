/*
 * Runs an MTF analysis of a mammography DICOM image along two axes, PBW and SBW, and can later
 * show or export the stored result. analyze() builds a DataAnalyze from the image and opens a
 * chain of dialogs: a Konvfkt chooser, a frame editor, then one edge editor per axis. Any non-null
 * next action from a dialog ends the chain. DataAnalyze recalculates the pixel size and each
 * axis's MTF whenever konvfkt, FOA, ODA, slice or an axis ROI changes, and the dialogs feed those
 * properties through bound ROIs and fields. Once both axes are valid, saveTo writes CSV, ROI and
 * frequency files into the Result, and DataShow reads the same files back for showResults and
 * exportResult.
 */
package de.norraren.ikr.diana.image.analyzermodule.din6868100;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImage;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageFrameset;
import de.norraren.ikr.base.gui.elements.RectangleRoi;
import de.norraren.ikr.base.util.RectangleRO;
import de.norraren.ikr.diana.core.model.CsvDataStructure;
import de.norraren.ikr.diana.core.model.ExcelWorkbook;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.gui.util.Dialogs;
import de.norraren.ikr.diana.gui.util.FxUtil;
import de.norraren.ikr.diana.image.analyzermodule.NextActionAnalyze;
import de.norraren.ikr.diana.image.analyzermodule.NextActionShow;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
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
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.paint.Color;

/**
 * The analyzer itself. It uses inherited helpers such as getResult, getDDO, assureValidImg and
 * saveJpegStackResultWithProgress. The nested Data classes hold the model, and the nested
 * controllers present it in one dialog per step.
 */
public class AmZusatzMamDQEMTFDIN100 extends AaZusatzMamDQEDIN100 {

    /**
     * Dialog for the frame step. The user edits FOA and ODA and moves the blue frame ROI. The
     * green ROI shows the automatically found frame and cannot be edited.
     */
    private static class ControllerFrameAnalyze
            extends DQEBaseController<NextActionAnalyze>
    {

        /**
         * The same DataAnalyze instance is passed on to the later edge steps, so values set here
         * carry over to them.
         */
        protected final DataAnalyze data;

        @FXML protected TextField textFieldFOA;
        @FXML protected TextField textFieldODA;
        @FXML private Label labelAutoFrameModified;
        @FXML private Label labelFoundFrame;

        /**
         * roiFrame is the editable frame and is not bound. roiAutoFrame is bound to data.autoFrame
         * and only displays it.
         */
        protected final RectangleRoi roiFrame;
        protected final RectangleRoi roiAutoFrame;


        ControllerFrameAnalyze(Result result, DataAnalyze data) {
            super(result);

            this.data = data;

            this.roiFrame = new RectangleRoi();
            this.roiAutoFrame = new RectangleRoi();
        }


        @Override
        protected void initialize() throws IOException {
            initNextActionAnalyze(this);

            setRightNode("FXMLAmZusatzMamDQEMTFDIN100Frame");

            // The fields write straight into DataAnalyze's foa and oda properties, which carry
            // listeners that call updateCalc. Typing a value therefore recalculates pixel size and
            // both axes.
            FxUtil.bindDoubleField(textFieldFOA, data.foaProperty());
            FxUtil.bindDoubleField(textFieldODA, data.odaProperty());
            labelAutoFrameModified.textProperty().bind(FxUtil.boolString(data.autoFrameModifiedProperty(),
                    "verändert", "übernommen"));
            labelFoundFrame.textProperty().bind(FxUtil.boolString(data.foundFrameProperty(),
                    "detektiert", "nicht detektiert"));

            roiAutoFrame.bindGeometry(data.autoFrameProperty());
            // Hides the green frame while autoFrame is null, for example when findDefaultFrame has
            // set none.
            roiAutoFrame.hiddenProperty().bind(Bindings.isNull(data.autoFrameProperty()));

            roiFrame.setStrokeColor(Color.BLUE);
            roiAutoFrame.setStrokeColor(Color.GREEN);
            // Copies the auto frame once instead of binding it, so the user can move the ROI
            // freely. This relies on analyze() calling CalcMTF.findDefaultFrame before this dialog
            // is created.
            roiFrame.setGeometry(data.getAutoFrame());
            roiFrame.setSelectable(true);
            roiFrame.setMoveable(true);
            roiFrame.setResizeable(true);
            roiFrame.setDeletable(false);
            // From here on data.frame follows the edited ROI, and autoFrameModified compares it
            // with autoFrame. The frame has no recalculation listener; each axis reads it through
            // AxisData.getFrame when that axis is calculated.
            data.frameProperty().bind(roiFrame.stableGeometryProperty());

            // Slices are 1-based and frame indices 0-based, so frame index 0 gives slice 1. Each
            // scroll changes slice, which fires updateCalc through the listener in DataAnalyze.
            data.sliceProperty().bind(getFramesetView().frameIndexProperty().add(1));

            addToolShowKonvfkt(data.getKonvfkt());
            addToolRoiReset(roiFrame);

            // Both overlays must be added before roiFrame can be selected. Selecting it and
            // activating the ROI edit tool lets the user drag the frame without picking a tool
            // first.
            getFramesetView().getOverlays().addAll(roiFrame, roiAutoFrame);
            getFramesetView().setSelectedRoi(roiFrame);
            setActiveTool("__ROI_EDIT__");
        }


        /**
         * Nothing to customize, because all setup of this dialog happens in initialize().
         */
        @Override
        protected void customize() {}

    }

    /**
     * Shared edge view for one axis. It shows the result labels, the frame and auto frame
     * read-only, the axis ROI and auto ROI, and an MTF chart. Subclasses decide in customize()
     * whether the yellow axis ROI can be edited or only displays stored data.
     */
    private static abstract class ControllerEdge<N, D extends Data.AxisData>
            extends DQEBaseController<N>
    {

        protected final D data;

        @FXML private Label labelEdgeAngle;
        @FXML private Label labelValueCount;
        @FXML private Label labelMtfIndex;
        @FXML private Label labelU50;
        @FXML private Label labelNyquist;
        @FXML private Label labelPixelSize;
        @FXML private Label labelFOA;
        @FXML private Label labelODA;
        @FXML private Label labelAxis;
        @FXML private Label labelAutoRoiModified;
        @FXML private Label labelFoundEdge;
        @FXML private Label labelAutoFrameModified;
        @FXML private Label labelFoundFrame;
        @FXML private LineChart<Double, Double> lineChartMTF;
        @FXML private ToggleButton toggleButtonDiagramSmooth;

        protected final RectangleRoi roiRoi;
        protected final RectangleRoi roiAutoRoi;
        protected final RectangleRoi roiFrame;
        protected final RectangleRoi roiAutoFrame;


        ControllerEdge(Result result, D data) {
            super(result);

            this.data = data;

            this.roiRoi = new RectangleRoi();
            this.roiAutoRoi = new RectangleRoi();
            this.roiFrame = new RectangleRoi();
            this.roiAutoFrame = new RectangleRoi();
        }


        @Override
        protected void initialize() throws IOException {
            setRightNode("FXMLAmZusatzMamDQEMTFDIN100Edge");

            // Before a calculation succeeds, and after a failed one, these values are NaN;
            // finiteString decides how such values are shown.
            labelEdgeAngle.textProperty().bind(FxUtil.finiteString(data.edgeAngleProperty(), "%.2f°"));
            // Bindings.size on the unsmoothed read-only list updates the count each time setCalc
            // or loadFrom replaces the list content.
            labelValueCount.textProperty().bind(FxUtil.nonNegativeString(Bindings.size(data.getMTF(false))));
            labelMtfIndex.textProperty().bind(FxUtil.finiteString(data.mtfIndexProperty(), 3));
            labelU50.textProperty().bind(FxUtil.finiteString(data.u50Property(), "%.2f Lp/mm"));
            labelNyquist.textProperty().bind(FxUtil.finiteString(data.getCommonData().nyqFreqProperty(), "%.2f Lp/mm"));
            labelPixelSize.textProperty().bind(FxUtil.finiteString(data.getCommonData().pixelSizeProperty(), "%.3f mm"));
            labelFOA.textProperty().bind(FxUtil.finiteString(data.getCommonData().foaProperty(), "%.1f cm"));
            labelODA.textProperty().bind(FxUtil.finiteString(data.getCommonData().odaProperty(), "%.1f cm"));
            // The axis never changes after construction, but the binding still lists axisProperty
            // so the text is computed through the same binding path.
            labelAxis.textProperty().bind(Bindings.createStringBinding(() -> {
                Axis axis = data.getAxis();
                return (axis == Axis.PBW) ? "parallel zur Brustwandseite" :
                       (axis == Axis.SBW) ? "senkrecht zur Brustwandseite" :
                       "---";
            }, data.axisProperty()));
            labelAutoRoiModified.textProperty().bind(FxUtil.boolString(data.autoRoiModifiedProperty(),
                    "verändert", "übernommen"));
            labelFoundEdge.textProperty().bind(FxUtil.boolString(data.foundEdgeProperty(),
                    "detektiert", "nicht detektiert"));
            labelAutoFrameModified.textProperty().bind(FxUtil.boolString(data.getCommonData().autoFrameModifiedProperty(),
                    "verändert", "übernommen"));
            labelFoundFrame.textProperty().bind(FxUtil.boolString(data.getCommonData().foundFrameProperty(),
                    "detektiert", "nicht detektiert"));

            roiAutoRoi.bindGeometry(data.autoRoiProperty());
            roiFrame.bindGeometry(data.getCommonData().frameProperty());
            roiAutoFrame.bindGeometry(data.getCommonData().autoFrameProperty());

            // Each overlay is hidden while its rectangle is null, so a missing auto ROI or frame
            // draws nothing.
            roiAutoRoi.hiddenProperty().bind(Bindings.isNull(data.autoRoiProperty()));
            roiFrame.hiddenProperty().bind(Bindings.isNull(data.getCommonData().frameProperty()));
            roiAutoFrame.hiddenProperty().bind(Bindings.isNull(data.getCommonData().autoFrameProperty()));

            roiRoi.setStrokeColor(Color.YELLOW);
            roiAutoRoi.setStrokeColor(Color.RED);
            roiFrame.setStrokeColor(Color.BLUE);
            roiAutoFrame.setStrokeColor(Color.GREEN);

            getFramesetView().getOverlays().addAll(roiRoi,roiAutoRoi, roiFrame,roiAutoFrame);

            // Scrolling is switched off and the view is locked to the slice chosen in the frame
            // step. Slice 3, for example, maps to frame index 2.
            getFramesetViewInputHandler().setScrollStackPermitted(false);
            getFramesetView().targetFrameIndexProperty().bind(data.getCommonData().sliceProperty().subtract(1));

            // The chart is rebuilt from scratch whenever either MTF list, the Nyquist frequency or
            // the smooth toggle changes. Both lists are dependencies, so the chart also refreshes
            // when the list not currently shown changes. The second series is a vertical line from
            // (nyq, 0) to (nyq, 1) that marks the Nyquist frequency.
            lineChartMTF.dataProperty().bind(Bindings.createObjectBinding(() -> {
                boolean smooth = toggleButtonDiagramSmooth.isSelected();
                List<FreqData1d> fds = data.getMTF(smooth);
                ObservableList<XYChart.Data<Double, Double>> points = FXCollections.observableArrayList();
                for (FreqData1d fd : fds)
                    points.add(new XYChart.Data<>(fd.f, fd.d));
                XYChart.Series<Double, Double> series = new XYChart.Series<>(points);
                ObservableList<XYChart.Data<Double, Double>> nyqPoints = FXCollections.observableArrayList();
                nyqPoints.add(new XYChart.Data<>(data.getCommonData().getNyqFreq(), 0.0));
                nyqPoints.add(new XYChart.Data<>(data.getCommonData().getNyqFreq(), 1.0));
                XYChart.Series<Double, Double> nyqSeries = new XYChart.Series<>(nyqPoints);
                ObservableList<XYChart.Series<Double, Double>> chartData = FXCollections.observableArrayList();
                chartData.add(series);
                chartData.add(nyqSeries);

                return chartData;
            }, data.getMTF(false), data.getMTF(true), data.getCommonData().nyqFreqProperty(),
                    toggleButtonDiagramSmooth.selectedProperty()));
            // The title follows the axis and adds " (geglättet)" while the smoothed curve is
            // shown.
            lineChartMTF.titleProperty().bind(Bindings.createStringBinding(() -> {
                Axis axis = data.getAxis();
                boolean smooth = toggleButtonDiagramSmooth.isSelected();

                return "MTF " + ((axis == Axis.PBW) ? "parallel zur Brustwandseite" :
                                 (axis == Axis.SBW) ? "senkrecht zur Brustwandseite" :
                                 "???") +
                       (smooth ? " (geglättet)" : "");
            }, data.axisProperty(), toggleButtonDiagramSmooth.selectedProperty()));

            addToolShowKonvfkt(data.getCommonData().getKonvfkt());
        }

    }

    /**
     * Edge dialog during analysis. The axis ROI starts at the auto ROI and can be edited. Every
     * stable change updates data.roi, and the roi listener in DataAnalyze.AxisData recalculates
     * this axis only.
     */
    private static class ControllerEdgeAnalyze
            extends ControllerEdge<NextActionAnalyze, DataAnalyze.AxisData>
    {

        ControllerEdgeAnalyze(Result result, DataAnalyze.AxisData data) {
            super(result, data);
        }


        @Override
        protected void customize() throws Exception {
            // Passes the axis's validProperty, which stays false until angle, MTF index, u50 and
            // both MTF lists are present.
            initNextActionAnalyze(this, data.validProperty(), null);
            // Copies the auto ROI once before binding, so roi starts equal to autoRoi and
            // autoRoiModified reads false until the user changes the ROI. This relies on analyze()
            // calling CalcMTF.findDefaultRoi first.
            roiRoi.setGeometry(data.getAutoRoi());
            roiRoi.setSelectable(true);
            roiRoi.setMoveable(true);
            roiRoi.setResizeable(true);
            roiRoi.setDeletable(false);
            data.roiProperty().bind(roiRoi.stableGeometryProperty());

            addToolRoiReset(roiRoi);
            getFramesetView().setSelectedRoi(roiRoi);
            setActiveTool("__ROI_EDIT__");
        }

    }

    /**
     * Read-only edge dialog for a stored result. The yellow ROI is bound to the loaded ROI and
     * cannot be moved.
     */
    private static class ControllerEdgeShow
            extends ControllerEdge<NextActionShow, DataShow.AxisData>
    {

        ControllerEdgeShow(Result result, DataShow.AxisData data) {
            super(result, data);
        }


        @Override
        protected void customize() throws Exception {
            initNextActionShow(this);
            roiRoi.bindGeometry(data.roiProperty());
            roiRoi.hiddenProperty().bind(Bindings.isNull(data.roiProperty()));
        }

    }

    /**
     * Model shared by the analyze and show paths. Public accessors return read-only views, and
     * subclasses write through the protected wrappers. Both AxisData objects are made through
     * makeAxisData inside this constructor, before any subclass field has been assigned, so axis
     * constructors must not rely on subclass state.
     */
    protected static abstract class Data
            extends DQEData
    {

        private final ReadOnlyObjectWrapper<Result> result;
        protected final ReadOnlyLongWrapper resultTimestamp;
        protected final ReadOnlyObjectWrapper<RectangleRO> frame;
        protected final ReadOnlyObjectWrapper<RectangleRO> autoFrame;
        private final ReadOnlyBooleanWrapper autoFrameModified;
        protected final ReadOnlyBooleanWrapper foundFrame;
        protected final ReadOnlyObjectWrapper<Konvfkt> konvfkt;
        protected final ReadOnlyDoubleWrapper foa;
        protected final ReadOnlyDoubleWrapper oda;
        protected final ReadOnlyIntegerWrapper slice;
        protected final ReadOnlyDoubleWrapper pixelSize;
        private final ReadOnlyDoubleWrapper nyqFreq;
        private final ReadOnlyObjectWrapper<AxisData> pbw;
        private final ReadOnlyObjectWrapper<AxisData> sbw;
        private final ReadOnlyBooleanWrapper valid;


        /**
         * Per-axis state: ROI and auto ROI, the edge flag and the computed edge angle, MTF index,
         * u50 and raw and smoothed MTF curves. It is an inner class, so each axis reaches the
         * shared values of its Data through getCommonData().
         */
        protected abstract class AxisData {

            private final ReadOnlyObjectWrapper<Axis> axis;
            protected final ReadOnlyObjectWrapper<RectangleRO> roi;
            protected final ReadOnlyObjectWrapper<RectangleRO> autoRoi;
            private final ReadOnlyBooleanWrapper autoRoiModified;
            protected final ReadOnlyBooleanWrapper foundEdge;
            protected final ReadOnlyDoubleWrapper edgeAngle;
            protected final ReadOnlyDoubleWrapper mtfIndex;
            protected final ReadOnlyDoubleWrapper u50;
            /**
             * The mutable lists are filled only by subclasses. Outside code gets the unmodifiable
             * views below, which reflect every later setAll.
             */
            protected final ObservableList<FreqData1d> mtf;
            protected final ObservableList<FreqData1d> mtfSmooth;
            private final ObservableList<FreqData1d> mtfRO;
            private final ObservableList<FreqData1d> mtfSmoothRO;
            private final ReadOnlyBooleanWrapper valid;


            AxisData(Axis axis) {
                this.axis = new ReadOnlyObjectWrapper<>(axis);
                this.roi = new ReadOnlyObjectWrapper<>();
                this.autoRoi = new ReadOnlyObjectWrapper<>();
                this.autoRoiModified = new ReadOnlyBooleanWrapper(false);
                this.foundEdge = new ReadOnlyBooleanWrapper(false);
                this.edgeAngle = new ReadOnlyDoubleWrapper(Double.NaN);
                this.mtfIndex = new ReadOnlyDoubleWrapper(Double.NaN);
                this.u50 = new ReadOnlyDoubleWrapper(Double.NaN);
                this.mtf = FXCollections.observableArrayList();
                this.mtfSmooth = FXCollections.observableArrayList();
                this.mtfRO = FXCollections.unmodifiableObservableList(mtf);
                this.mtfSmoothRO = FXCollections.unmodifiableObservableList(mtfSmooth);
                this.valid = new ReadOnlyBooleanWrapper(false);

                {
                    // Bindings.equal compares the rectangles with equals. When both are null, the
                    // flag is false.
                    autoRoiModified.bind(Bindings.equal(roi, autoRoi).not());
                    // An axis is valid only when all three numbers are finite and both MTF lists
                    // are non-empty. Because setCalc(null) sets NaN and empty lists, a cleared or
                    // failed calculation always makes the axis invalid.
                    valid.bind(FxUtil.isFinite(edgeAngle).and(FxUtil.isFinite(mtfIndex)).and(FxUtil.isFinite(u50))
                                        .and(Bindings.isNotEmpty(mtf)).and(Bindings.isNotEmpty(mtfSmooth)));
                }
            }


            /**
             * Row names are prefixed with the enum name, for example PBW_EDGE_ANGLE or
             * PBW_RAW_VALUES_COUNT. A blank row follows the scalar block and the raw block, but
             * not the smooth block; Data.saveTo(sheet) adds the blank row between the two axes.
             */
            public void saveTo(ExcelWorkbook.Sheet sheet) {
                String axis = getAxis().name();
                sheet.addRow(axis+"_FOUND_EDGE", isFoundEdge());
                sheet.addRow(axis+"_AUTO_ROI_MODIFIED", isAutoRoiModified());
                sheet.addRow(axis+"_EDGE_ANGLE", getEdgeAngle());
                sheet.addRow(axis+"_MTF_INDEX", getMTFIndex());
                sheet.addRow(axis+"_MTF_U50", getU50());

                sheet.addRow();

                for (boolean smooth : new boolean[] { false, true }) {
                    String type = (smooth) ? "SMOOTH" : "RAW";
                    List<FreqData1d> mtfData = getMTF(smooth);

                    sheet.addRow(axis+"_"+type+"_VALUES_COUNT", mtfData.size());
                    sheet.addRow(axis+"_"+type+"_VALUES_FREQ", FreqData1d.mkFreqArray(mtfData));
                    sheet.addRow(axis+"_"+type+"_VALUES_MTF", FreqData1d.mkDataArray(mtfData));
                    if (!smooth) sheet.addRow();
                }
            }


            /**
             * Returns the enclosing Data instance that owns this axis.
             */
            public Data getCommonData() {
                return Data.this;
            }

            public Axis getAxis() {
                return axis.get();
            }

            public ReadOnlyObjectProperty axisProperty() {
                return axis.getReadOnlyProperty();
            }

            /**
             * Lower-cases with Locale.ENGLISH, so the result-file id built from it does not change
             * with the default locale.
             */
            public String getAxisName() {
                return getAxis().toString().toLowerCase(Locale.ENGLISH);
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

            public boolean isFoundEdge() {
                return foundEdge.get();
            }

            public ReadOnlyBooleanProperty foundEdgeProperty() {
                return foundEdge.getReadOnlyProperty();
            }

            public double getEdgeAngle() {
                return edgeAngle.get();
            }

            public ReadOnlyDoubleProperty edgeAngleProperty() {
                return edgeAngle.getReadOnlyProperty();
            }

            public double getMTFIndex() {
                return mtfIndex.get();
            }

            public ReadOnlyDoubleProperty mtfIndexProperty() {
                return mtfIndex.getReadOnlyProperty();
            }

            public double getU50() {
                return u50.get();
            }

            public ReadOnlyDoubleProperty u50Property() {
                return u50.getReadOnlyProperty();
            }

            /**
             * Returns the same view instance on every call, so listeners and bindings attached to
             * it stay valid across recalculations.
             */
            public ObservableList<FreqData1d> getMTF(boolean smoothed) {
                return (smoothed) ? mtfSmoothRO : mtfRO;
            }

            public boolean isValid() {
                return valid.get();
            }

            public ReadOnlyBooleanProperty validProperty() {
                return valid.getReadOnlyProperty();
            }

        }


        /**
         * Slice starts at 1. Pixel size and Nyquist frequency start as NaN, and FOA and ODA start
         * at 0.0.
         */
        Data(Result result) {
            this.result = new ReadOnlyObjectWrapper<>(result);
            this.resultTimestamp = new ReadOnlyLongWrapper();
            this.frame = new ReadOnlyObjectWrapper<>();
            this.autoFrame = new ReadOnlyObjectWrapper<>();
            this.autoFrameModified = new ReadOnlyBooleanWrapper(false);
            this.foundFrame = new ReadOnlyBooleanWrapper(false);
            this.konvfkt = new ReadOnlyObjectWrapper<>();
            this.foa = new ReadOnlyDoubleWrapper();
            this.oda = new ReadOnlyDoubleWrapper();
            this.slice = new ReadOnlyIntegerWrapper(1);
            this.pixelSize = new ReadOnlyDoubleWrapper(Double.NaN);
            this.nyqFreq = new ReadOnlyDoubleWrapper(Double.NaN);
            // makeAxisData is virtual, so DataAnalyze or DataShow decides the concrete axis type.
            // The valid binding below reads pbw and sbw, so they must exist before it runs.
            this.pbw = new ReadOnlyObjectWrapper<>(makeAxisData(Axis.PBW));
            this.sbw = new ReadOnlyObjectWrapper<>(makeAxisData(Axis.SBW));
            this.valid = new ReadOnlyBooleanWrapper(false);

            {
                autoFrameModified.bind(Bindings.equal(frame, autoFrame).not());
                // The Nyquist frequency is never stored. It is always derived from pixelSize,
                // including for loaded results.
                nyqFreq.bind(Bindings.createDoubleBinding(() -> calcNyqFreq(getPixelSize()), pixelSize));
                // Overall validity needs finite FOA and ODA and both axes valid; a default FOA of
                // 0.0 counts as finite.
                valid.bind(FxUtil.isFinite(foa).and(FxUtil.isFinite(oda)).and(pbw.get().validProperty())
                                    .and(sbw.get().validProperty()));
            }
        }


        protected abstract AxisData makeAxisData(Axis axis);

        /**
         * Writes general rows, then the Konvfkt block, then PBW and SBW, with blank rows between
         * the blocks. getKonvfkt() must be non-null here.
         */
        public void saveTo(ExcelWorkbook.Sheet sheet) {
            sheet.addRow("RESULT_TIMESTAMP", getResultTimestamp());
            sheet.addRow("FOUND_FRAME", isFoundFrame());
            sheet.addRow("AUTO_FRAME_MODIFIED", isAutoFrameModified());
            sheet.addRow("SLICE", getSlice());
            sheet.addRow("PIXEL_SIZE", getPixelSize());
            sheet.addRow("NYQUIST_FREQUENCY", getNyqFreq());
            sheet.addRow("FOCUS_OBJECT_DISTANCE", getFOA());
            sheet.addRow("OBJECT_DETECTOR_DISTANCE", getODA());
            sheet.addRow();
            getKonvfkt().saveTo(sheet);
            sheet.addRow();
            getAxisData(Axis.PBW).saveTo(sheet);
            sheet.addRow();
            getAxisData(Axis.SBW).saveTo(sheet);
        }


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

        public RectangleRO getFrame() {
            return frame.get();
        }

        public ReadOnlyObjectProperty<RectangleRO> frameProperty() {
            return frame.getReadOnlyProperty();
        }

        public RectangleRO getAutoFrame() {
            return autoFrame.get();
        }

        public ReadOnlyObjectProperty<RectangleRO> autoFrameProperty() {
            return autoFrame.getReadOnlyProperty();
        }

        public boolean isAutoFrameModified() {
            return autoFrameModified.get();
        }

        public ReadOnlyBooleanProperty autoFrameModifiedProperty() {
            return autoFrameModified.getReadOnlyProperty();
        }

        public boolean isFoundFrame() {
            return foundFrame.get();
        }

        public ReadOnlyBooleanProperty foundFrameProperty() {
            return foundFrame.getReadOnlyProperty();
        }

        public Konvfkt getKonvfkt() {
            return konvfkt.get();
        }

        public ReadOnlyObjectProperty<Konvfkt> konvfktProperty() {
            return konvfkt.getReadOnlyProperty();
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

        public int getSlice() {
            return slice.get();
        }

        public ReadOnlyIntegerProperty sliceProperty() {
            return slice.getReadOnlyProperty();
        }

        public double getPixelSize() {
            return pixelSize.get();
        }

        public ReadOnlyDoubleProperty pixelSizeProperty() {
            return pixelSize.getReadOnlyProperty();
        }

        public double getNyqFreq() {
            return nyqFreq.get();
        }

        public ReadOnlyDoubleProperty nyqFreqProperty() {
            return nyqFreq.getReadOnlyProperty();
        }

        /**
         * Any Axis constant other than PBW and SBW throws IllegalArgumentException.
         */
        protected AxisData getAxisData(Axis axis) {
            switch (axis) {
                case PBW: return pbw.get();
                case SBW: return sbw.get();
                default: throw new IllegalArgumentException();
            }
        }

        public boolean isValid() {
            return valid.get();
        }

        public ReadOnlyBooleanProperty validProperty() {
            return valid.getReadOnlyProperty();
        }

    }

    /**
     * Live model for a new analysis. It reads the image and recalculates whenever its inputs
     * change. The interfaces let KonvfktGui and CalcMTF write the Konvfkt and the default frame
     * into it.
     */
    protected static class DataAnalyze
            extends Data
            implements DefaultFrameIf, KonvfktIf
    {

        private final DicomImageFrameset dicomFrameset;


        /**
         * The order matters. dicomFrameset must be set before the first updateCalc reads the image
         * size. The listeners are registered before FOA and ODA are loaded, so those loaded
         * defaults also trigger a recalculation. At this point konvfkt is still null, so both axes
         * stay cleared.
         */
        DataAnalyze(DicomImage dicomImage, Result result) throws IOException {
            super(result);

            this.dicomFrameset = dicomImage.getFrames();
            // The timestamp records when this analysis object was built and is saved with the
            // result.
            this.resultTimestamp.set(Instant.now().toEpochMilli());
            this.slice.set(1);

            this.konvfkt.addListener((obsVal, oldVal, newVal) -> updateCalc());
            this.foa.addListener((obsVal, oldVal, newVal) -> updateCalc());
            this.oda.addListener((obsVal, oldVal, newVal) -> updateCalc());
            this.slice.addListener((obsVal, oldVal, newVal) -> updateCalc());

            updateCalc();

            // Takes FOA and ODA from the newest AmZusatzMamDQEKonvDIN100 result found by
            // findNewestResultForSameMidAndDate. Any failure to find or read it is swallowed, and
            // FOA and ODA then stay at 0.0. Each successful set fires updateCalc.
            Result defaultsResult = getResult()
                                            .findNewestResultForSameMidAndDate(null,
                                                    new AmZusatzMamDQEKonvDIN100());
            if (defaultsResult != null) {
                try {
                    AmZusatzMamDQEKonvDIN100.DataShow defaults = new AmZusatzMamDQEKonvDIN100.DataShow(defaultsResult);
                    this.foa.set(defaults.getFOA());
                    this.oda.set(defaults.getODA());
                } catch (IOException | DQEException | RuntimeException e) {
                    /* ignore */
                }
            }
        }


        @Override
        protected AxisData makeAxisData(Axis axis) {
            return new AxisData(axis);
        }

        @Override
        public AxisData getAxisData(Axis axis) {
            return (AxisData) super.getAxisData(axis);
        }

        /**
         * Writes the general CSV, the frame ROIs, the Konvfkt and both axes into the result.
         * ResultVersion 16 must match the assureValidResultVersion check in DataShow.loadFrom, so
         * change both together. A false return from storeAsCSV becomes an IOException.
         */
        public void saveTo(Result result)
                throws IOException
        {
            CsvDataStructure csv = new CsvDataStructure();
            csv.addRow("ResultVersion", 16);
            csv.addRow("ResultTimestamp", getResultTimestamp());
            csv.addRow("FoundFrame", isFoundFrame());
            csv.addRow("FocObjDist", getFOA());
            csv.addRow("ObjDetDist", getODA());
            csv.addRow("Slice", getSlice());
            csv.addRow("PixelSize", getPixelSize());

            Result.ResultFile resultFile = result.getResultFile("std", "data");
            boolean success = csv.storeAsCSV(resultFile);
            if (!success) throw new IOException("failed to store data in "+resultFile);

            saveRoiResult(result, getFrame(), getAutoFrame());

            getKonvfkt().saveToFile(result);

            getAxisData(Axis.PBW).saveTo(result);
            getAxisData(Axis.SBW).saveTo(result);
        }


        @Override
        public DicomImageFrameset getDicomFrameset() {
            return dicomFrameset;
        }

        public void setFrame(RectangleRO frame) {
            this.frame.set(frame);
        }

        /**
         * Returns the writable property, which ControllerFrameAnalyze binds to its ROI.
         */
        @Override
        public ObjectProperty<RectangleRO> frameProperty() {
            return frame;
        }

        @Override
        public void setAutoFrame(RectangleRO autoFrame) {
            this.autoFrame.set(autoFrame);
        }

        @Override
        public ObjectProperty<RectangleRO> autoFrameProperty() {
            return autoFrame;
        }

        @Override
        public void setFoundFrame(boolean foundFrame) {
            this.foundFrame.set(foundFrame);
        }

        @Override
        public BooleanProperty foundFrameProperty() {
            return foundFrame;
        }

        @Override
        public void setKonvfkt(Konvfkt konvfkt) {
            // Stores konvfkt.clone() rather than the caller's instance; null clears the value.
            // Either change fires updateCalc through the listener set in the constructor.
            this.konvfkt.set((konvfkt != null) ? konvfkt.clone() : null);
        }

        @Override
        public ObjectProperty<Konvfkt> konvfktProperty() {
            return konvfkt;
        }

        public void setFOA(double foa) {
            this.foa.set(foa);
        }

        @Override
        public DoubleProperty foaProperty() {
            return foa;
        }

        public void setODA(double oda) {
            this.oda.set(oda);
        }

        @Override
        public DoubleProperty odaProperty() {
            return oda;
        }

        public void setSlice(int slice) {
            this.slice.set(slice);
        }

        @Override
        public IntegerProperty sliceProperty() {
            return slice;
        }


        /**
         * Resets pixel size and both axes to NaN and empty lists, which makes the axes and the
         * whole data invalid.
         */
        private void clearCalc() {
            pixelSize.set(Double.NaN);
            getAxisData(Axis.PBW).setCalc(null);
            getAxisData(Axis.SBW).setCalc(null);
        }

        /**
         * Clears first, so a failure part-way leaves no stale values. Pixel size is read from the
         * image size and the current slice, and both axes are then recalculated. Each axis catches
         * its own CalcMTF errors, so this catch handles mainly failures in readPixelSize or in
         * reading the image. DQEExceptions are shown without logging; other exceptions are also
         * logged.
         */
        private void updateCalc() {
            clearCalc();

            try {
                pixelSize.set(readPixelSize(getDicomFrameset().getDicomImage().getImageSize(), getSlice()));
                getAxisData(Axis.PBW).updateCalc();
                getAxisData(Axis.SBW).updateCalc();
            } catch (DQEException | RuntimeException ex) {
                Dialogs.showError("Fehler", "MTF konnte nicht berechnet werden.", ex);
                if (!(ex instanceof DQEException)) {
                    LOG.log(Level.WARNING, "failed to update calc", ex);
                }
                clearCalc();
            }
        }


        /**
         * Axis model for analysis. It implements CalcMTFIf by delegating the shared inputs to the
         * enclosing DataAnalyze, so a calculation always sees the current Konvfkt, pixel size,
         * frame, slice, FOA and ODA.
         */
        protected class AxisData
                extends Data.AxisData
                implements CalcMTFIf
        {

            AxisData(Axis axis) {
                super(axis);

                // A ROI change recalculates only this axis. The constructor call runs while roi is
                // still null, so it just sets the cleared values.
                roi.addListener((obsVal, oldVal, newVal) -> updateCalc());

                updateCalc();
            }


            /**
             * Writes this axis's CSV, ROIs and the raw and smoothed curves. For an axis named pbw,
             * this produces the ids pbw, pbw_rawMTF and pbw_smoothMTF. DataShow.AxisData.loadFrom
             * reads the same ids and keys back, so keep them in step.
             */
            private void saveTo(Result result)
                    throws IOException
            {
                CsvDataStructure csv = new CsvDataStructure();
                csv.addRow("FoundEdge", isFoundEdge());
                csv.addRow("EdgeAngle", getEdgeAngle());
                csv.addRow("MTFIndex", getMTFIndex());
                csv.addRow("MTFu50", getU50());

                Result.ResultFile resultFile = result.getResultFile(getAxisName(), "data");
                boolean success = csv.storeAsCSV(resultFile);
                if (!success) throw new IOException("failed to store data in "+resultFile);

                saveRoiResult(result, getAxisName(), getRoi(), getAutoRoi());
                saveFreqResult(getMTF(false), result, getAxisName()+"_rawMTF");
                saveFreqResult(getMTF(true), result, getAxisName()+"_smoothMTF");
            }


            public void setRoi(RectangleRO roi) {
                this.roi.set(roi);
            }

            @Override
            public ObjectProperty<RectangleRO> roiProperty() {
                return roi;
            }

            @Override
            public void setAutoRoi(RectangleRO autoRoi) {
                this.autoRoi.set(autoRoi);
            }

            @Override
            public ObjectProperty<RectangleRO> autoRoiProperty() {
                return autoRoi;
            }

            @Override
            public void setFoundEdge(boolean foundEdge) {
                this.foundEdge.set(foundEdge);
            }

            @Override
            public BooleanProperty foundEdgeProperty() {
                return foundEdge;
            }

            @Override
            public DicomImageFrameset getDicomFrameset() {
                return DataAnalyze.this.getDicomFrameset();
            }

            @Override
            public Konvfkt getKonvfkt() {
                return getCommonData().getKonvfkt();
            }

            @Override
            public double getPixelSize() {
                return getCommonData().getPixelSize();
            }

            @Override
            public double getNyqFreq() {
                return getCommonData().getNyqFreq();
            }

            @Override
            public double getFOA() {
                return getCommonData().getFOA();
            }

            @Override
            public double getODA() {
                return getCommonData().getODA();
            }

            @Override
            public RectangleRO getFrame() {
                return getCommonData().getFrame();
            }

            @Override
            public Result getResult() {
                return getCommonData().getResult();
            }

            @Override
            public int getSlice() {
                return getCommonData().getSlice();
            }


            /**
             * A null calc sets NaN and empty lists, so validity falls to false. setAll replaces
             * each list's content in a single change.
             */
            private void setCalc(CalcMTF calc) {
                edgeAngle.set((calc != null) ? calc.edgeAngle : Double.NaN);
                mtfIndex.set((calc != null) ? calc.mtfIndex : Double.NaN);
                u50.set((calc != null) ? calc.u50 : Double.NaN);
                mtf.setAll((calc != null) ? calc.MTF : new FreqData1d[0]);
                mtfSmooth.setAll((calc != null) ? calc.smoothMTF : new FreqData1d[0]);
            }

            /**
             * A calculation is attempted only when both a ROI and a Konvfkt are set; otherwise the
             * axis is cleared. On failure an error dialog is shown, non-DQE exceptions are logged,
             * and calc stays null, so the axis is cleared as well.
             */
            private void updateCalc() {
                CalcMTF calc = null;

                if ((getRoi() != null) && (getKonvfkt() != null)) {
                    try {
                        calc = new CalcMTF(this);
                    } catch (DQEException | IOException | RuntimeException ex) {
                        Dialogs.showError("Fehler", "MTF konnte nicht berechnet werden.", ex);
                        if (!(ex instanceof DQEException)) {
                            LOG.log(Level.WARNING, "failed to update calc", ex);
                        }
                    }
                }

                setCalc(calc);
            }

        }

    }

    /**
     * Read-only model loaded from a stored result. No listeners are registered, so nothing is
     * recalculated except the Nyquist frequency, which the Data binding derives from the loaded
     * pixel size.
     */
    protected static class DataShow
            extends Data
    {

        protected class AxisData
                extends Data.AxisData
        {

            AxisData(Axis axis) {
                super(axis);
            }


            /**
             * Reads the keys written by DataAnalyze.AxisData.saveTo. The ROI list is expected as
             * [roi, autoRoi], the order in which saveRoiResult received them.
             */
            private void loadFrom(Result result) throws IOException, DQEException {
                CsvDataStructure csvData = new CsvDataStructure();
                Result.ResultFile resultFile = result.getResultFile(getAxisName(), "data");

                csvData.loadFromCSV(resultFile);
                foundEdge.set(csvData.getAsBoolean("FoundEdge"));
                edgeAngle.set(csvData.getAsDouble("EdgeAngle"));
                mtfIndex.set(csvData.getAsDouble("MTFIndex"));
                u50.set(csvData.getAsDouble("MTFu50"));

                List<RectangleRO> rois = loadRoiResult(result, getAxisName());
                roi.set(rois.get(0));
                autoRoi.set(rois.get(1));

                mtf.setAll(readFreqData(result, getAxisName()+"_rawMTF"));
                mtfSmooth.setAll(readFreqData(result, getAxisName()+"_smoothMTF"));
            }

        }

        /**
         * The super constructor has already created both AxisData objects through makeAxisData, so
         * loadFrom can fill them.
         */
        DataShow(Result result) throws IOException, DQEException {
            super(result);

            loadFrom(result);
        }


        @Override
        protected AxisData makeAxisData(Axis axis) {
            return new AxisData(axis);
        }

        @Override
        public AxisData getAxisData(Axis axis) {
            return (AxisData) super.getAxisData(axis);
        }

        /**
         * Checks the result version before reading any file, so results of another version fail
         * with an exception instead of being misread. The frame list is read as [frame,
         * autoFrame], matching the saveRoiResult call in DataAnalyze.saveTo.
         */
        private void loadFrom(Result result)
                throws IOException, DQEException
        {
            assureValidResultVersion(result, 16);

            CsvDataStructure csvData = new CsvDataStructure();
            Result.ResultFile resultFile = result.getResultFile("std", "data");

            csvData.loadFromCSV(resultFile);
            resultTimestamp.set(csvData.getAsLong("ResultTimestamp"));
            foundFrame.set(csvData.getAsBoolean("FoundFrame"));
            foa.set(csvData.getAsDouble("FocObjDist"));
            oda.set(csvData.getAsDouble("ObjDetDist"));
            slice.set(csvData.getAsInt("Slice"));
            pixelSize.set(csvData.getAsDouble("PixelSize"));

            List<RectangleRO> rois = loadRoiResult(result);
            frame.set(rois.get(0));
            autoFrame.set(rois.get(1));

            konvfkt.set(new Konvfkt(result));

            getAxisData(Axis.PBW).loadFrom(result);
            getAxisData(Axis.SBW).loadFrom(result);
        }

    }


    private static final Logger LOG = Logger.getLogger(AmZusatzMamDQEMTFDIN100.class.getName());


    @Override
    public String getAnalyzerID() {
        return "am_dqe_mtf";
    }

    @Override
    public String getAnalyzerName() {
        return "Zusatz Mammo DQE MTF (DIN 6868-100)";
    }


    /**
     * std is the id of the general CSV. The per-axis ids are built from getAxisName() plus the
     * suffixes _rawMTF and _smoothMTF in the saveTo methods, so renaming any of them requires
     * changing this list too.
     */
    @Override
    public ArrayList<String> getPossibleResultIds() {
        ArrayList<String> resultIds = new ArrayList<>();
        resultIds.add("std");
        resultIds.add("konvfkt");
        resultIds.add("pbw");
        resultIds.add("sbw");
        resultIds.add("pbw_rawMTF");
        resultIds.add("sbw_rawMTF");
        resultIds.add("pbw_smoothMTF");
        resultIds.add("sbw_smoothMTF");
        return resultIds;
    }


    /**
     * Loads the result once and shows one read-only edge dialog per Axis value, in enum order. The
     * first non-null next action is returned at once; otherwise null is returned after every axis
     * has been shown.
     */
    @Override
    public NextActionShow showResults() throws Exception {
        Result result = getResult();
        DataShow data = new DataShow(result);
        for (Axis axis : Axis.values()) {
            ControllerEdgeShow controller = new ControllerEdgeShow(result, data.getAxisData(axis));
            NextActionShow nextAction = controller.showAndReturnNextAction();
            if (nextAction != null) return nextAction;
        }
        return null;
    }

    /**
     * Steps run in a fixed order: Konvfkt choice, frame, then each axis. A non-null next action
     * from any dialog is returned at once, and nothing is saved in that case.
     */
    @Override
    protected NextActionAnalyze analyze() throws Exception {
        DicomImage image = getDDO().getDicomImage();
        assureValidImg(image);

        Result result = getResult();
        DataAnalyze data = new DataAnalyze(image, result);
        NextActionAnalyze nextAction;

        // The Konvfkt is chosen first, because an axis calculation needs a non-null Konvfkt.
        nextAction = new KonvfktGui.ControllerChoose(result, data).showAndReturnNextAction();
        if (nextAction != null) return nextAction;

        // Sets the auto frame before the frame dialog, whose initialize() copies it into the
        // editable ROI.
        CalcMTF.findDefaultFrame(data);
        nextAction = new ControllerFrameAnalyze(result, data).showAndReturnNextAction();
        if (nextAction != null) return nextAction;

        for (Axis axis : Axis.values()) {
            // The same pattern per axis: the auto ROI is found first so the edge dialog can start
            // from it.
            CalcMTF.findDefaultRoi(data.getAxisData(axis));
            nextAction = new ControllerEdgeAnalyze(result, data.getAxisData(axis)).showAndReturnNextAction();
            if (nextAction != null) return nextAction;
            // An axis that is still invalid after its dialog aborts the analysis with a
            // DQEException naming the axis, before anything is saved.
            if (!data.getAxisData(axis).isValid()) {
                throw new DQEException("Kann für die gewählte ROI keine MTF "+
                                       ((axis == Axis.PBW) ? "parallel zur Brustwandseite " :
                                        (axis == Axis.SBW) ? "senkrecht zur Brustwandseite " :
                                        "")+"berechnen.");
            }
        }

        // Saving happens only after both axes passed the validity check. The JPEG stack is written
        // after the data.
        data.saveTo(result);
        saveJpegStackResultWithProgress(image.getFrames());

        return null;
    }


    /**
     * Loads the stored result through DataShow, writes its rows into the sheet, and returns the
     * fixed tag ZM_DQEMTF_DIN100 to the caller.
     */
    @Override
    public String exportResult(Result result, ExcelWorkbook.Sheet sheet)
            throws IOException, DQEException
    {
        DataShow data = new DataShow(result);
        data.saveTo(sheet);

        return "ZM_DQEMTF_DIN100";
    }

}
