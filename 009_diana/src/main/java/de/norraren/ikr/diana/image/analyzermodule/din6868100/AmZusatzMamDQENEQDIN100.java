/*
 * Computes DQE and NEQ curves and indices for an image from an existing NPS result of the same
 * image and a chosen MTF result of the same day. It also lets the user review or enter the photon
 * fluence and dose inputs in a JavaFX dialog, and it stores, reloads and exports the outcome.
 * analyze() builds a DataAnalyze, whose constructor prefills inputs from DICOM metadata and a
 * conversion-point result, and whose listeners rerun the calculation whenever an input changes;
 * ControllerAnalyze binds the form fields to those properties. When the dialog ends with no next
 * action and the data is valid, the values are written to a CSV plus four frequency files.
 * showResults, exportResult and getResultTag instead rebuild a DataShow from those files, and
 * ControllerShow displays it read-only.
 */
package de.norraren.ikr.diana.image.analyzermodule.din6868100;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImage;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageMetadata;
import de.norraren.ikr.diana.core.model.CsvDataStructure;
import de.norraren.ikr.diana.core.model.ExcelWorkbook;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.gui.main.FXMLAnalyzerModuleWithoutImageController;
import de.norraren.ikr.diana.gui.util.Dialogs;
import de.norraren.ikr.diana.gui.util.FxUtil;
import de.norraren.ikr.diana.image.analyzermodule.NextActionAnalyze;
import de.norraren.ikr.diana.image.analyzermodule.NextActionShow;

import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.binding.Bindings;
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
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.util.Callback;

import org.apache.commons.math3.fitting.PolynomialCurveFitter;
import org.apache.commons.math3.fitting.WeightedObservedPoints;

public class AmZusatzMamDQENEQDIN100 extends AaZusatzMamDQEDIN100 {

    /**
     * Records how the current phi value was obtained. The constant name is what saveTo writes and
     * DataShow.loadFrom reads back with valueOf, so renaming a constant makes stored results fail
     * to load. toString supplies the label shown in the dialog.
     */
    public static enum PhiSource {

        TABULATED("exakter Tabellenwert"),
        INTERPOLATED("inter-/extrapolierter Wert"),
        MANUAL("Nutzereingabe");

        private final String text;

        PhiSource(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

    }

    /**
     * Common dialog logic for both modes: binds labels, charts and view buttons to the Data model
     * D, while subclasses decide in customize() whether the inputs are editable and where their
     * values flow. N is the next-action type handed to the base controller.
     */
    private static abstract class Controller<N extends Object, D extends Data> extends FXMLAnalyzerModuleWithoutImageController<N> {

        /**
         * Model shared with the owning analyzer; this class only reads it, and the subclasses bind
         * its writable properties where they exist.
         */
        protected final D data;

        @FXML
        protected ComboBox<Result> comboBoxMTFImage;

        @FXML
        protected ComboBox<String> comboBoxAF;

        @FXML
        protected TextField textFieldSpg;

        @FXML
        protected TextField textFieldPhi;

        @FXML
        private Label labelPhiSource;

        @FXML
        private Label labelDoseLevel;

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
        private Label labelDqeIndexPbw;

        @FXML
        private Label labelDqeIndexSbw;

        @FXML
        private Label labelNeqIndexPbw;

        @FXML
        private Label labelNeqIndexSbw;

        @FXML
        private LineChart<Double, Double> lineChartDQE;

        @FXML
        private NumberAxis numberAxisDQEx;

        @FXML
        private NumberAxis numberAxisDQEy;

        @FXML
        private LineChart<Double, Double> lineChartNEQ;

        @FXML
        private NumberAxis numberAxisNEQx;

        @FXML
        private NumberAxis numberAxisNEQy;

        @FXML
        private ToggleGroup toggleGroupDiagramData;

        @FXML
        private ToggleButton toggleButtonDiagramDataPbw;

        @FXML
        private ToggleButton toggleButtonDiagramDataSbw;

        @FXML
        protected Button buttonShowMTF;

        @FXML
        protected Button buttonShowNPS;

        @FXML
        protected Button buttonAbort;

        @FXML
        protected Button buttonContinue;

        /**
         * Loads the layout named FXMLAmZusatzMamDQENEQDIN100 with the title DQE-/NEQ-Analyse; data
         * must not be null because initialize() binds to it at once.
         */
        Controller(final Result result, final D data) {
            super("FXMLAmZusatzMamDQENEQDIN100", "DQE-/NEQ-Analyse", result);

            this.data = data;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void initialize() throws IOException, DQEException {
            // Cells show a result as its image date and time in day.month.year
            // hours:minutes:seconds form. Empty or null cells clear both text and graphic because
            // cells are reused for other items.
            final Callback<ListView<Result>, ListCell<Result>> comboBoxMTFCellFactory = listView -> new ListCell<Result>() {
                @Override
                protected void updateItem(final Result item, final boolean empty) {
                    super.updateItem(item, empty);
                    if ((item != null) && !empty) {
                        setText(item.getImageDateTime().format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss")));
                    } else {
                        setText(null);
                        setGraphic(null);
                    }
                }
            };
            comboBoxMTFImage.setCellFactory(comboBoxMTFCellFactory);
            // The same factory also builds the button cell, so the closed combo box shows the
            // selection in the same format as the list.
            comboBoxMTFImage.setButtonCell(comboBoxMTFCellFactory.call(null));

            // The tabulated anode/filter names come first. The extra entry Sonstige stands for
            // manual phi input, and ControllerAnalyze maps it to a null anode filter.
            comboBoxAF.getItems().addAll(Conf.dqePhiAf);
            comboBoxAF.getItems().add("Sonstige");

            // The tube voltage field is visible only while an anode/filter is set, because only
            // then does the voltage take part in choosing phi.
            textFieldSpg.visibleProperty().bind(Bindings.isNotNull(data.anodeFilterProperty()));

            labelPhiSource.textProperty().bind(FxUtil.nonNullString(data.phiSourceProperty()));
            labelDoseLevel.textProperty().bind(FxUtil.nonNullString(data.doseLevelProperty()));

            labelKD.textProperty().bind(FxUtil.finiteString(data.kdProperty()));

            // DQE indices are shown with 3 decimals and NEQ indices with 0, as passed to
            // finiteString.
            labelDqeIndexPbw.textProperty().bind(FxUtil.finiteString(data.dqeIndexProperty(Axis.PBW), 3));
            labelDqeIndexSbw.textProperty().bind(FxUtil.finiteString(data.dqeIndexProperty(Axis.SBW), 3));

            labelNeqIndexPbw.textProperty().bind(FxUtil.finiteString(data.neqIndexProperty(Axis.PBW), 0));
            labelNeqIndexSbw.textProperty().bind(FxUtil.finiteString(data.neqIndexProperty(Axis.SBW), 0));

            // A ToggleGroup lets the user deselect the active button by clicking it again. This
            // listener then reselects PBW, so one chart axis stays chosen.
            toggleGroupDiagramData.selectedToggleProperty().addListener(
                    (final ObservableValue<? extends Toggle> obsVal, final Toggle oldVal, final Toggle newVal) -> {
                        if (newVal == null) {
                            toggleButtonDiagramDataPbw.setSelected(true);
                        }
                    });

            // Each chart reads its curves through a per-axis getter. getDQE and getNEQ return the
            // same read-only list views on every call, and DataAnalyze refills those lists when it
            // recalculates.
            initDiagram(lineChartDQE, "DQE", data::getDQE);
            initDiagram(lineChartNEQ, "NEQ", data::getNEQ);

            // Each view button stays disabled until its source result is known.
            buttonShowMTF.disableProperty().bind(Bindings.isNull(data.mtfResultProperty()));
            buttonShowNPS.disableProperty().bind(Bindings.isNull(data.npsResultProperty()));

            // Managed follows visible, so buttons hidden in show mode take no layout space.
            buttonAbort.managedProperty().bind(buttonAbort.visibleProperty());
            buttonContinue.managedProperty().bind(buttonContinue.visibleProperty());
        }

        /**
         * Binds a chart's data and title to the selected axis. The data binding depends on both
         * axis lists and on the toggle. It is rebuilt when a recalculation refills a list or when
         * the user switches the axis, and each time it produces a fresh single-series list.
         */
        private void initDiagram(final LineChart<Double, Double> chart, final String name, final Function<Axis, ObservableList<FreqData1d>> source) {
            chart.dataProperty().bind(
                    Bindings.createObjectBinding(
                            () -> {
                                final Axis axis = getSelectedDiagramAxis();
                                // With no axis selected, the chart receives one empty series.
                                final List<FreqData1d> fds = (axis != null) ? source.apply(axis) : new ArrayList<>();
                                final ObservableList<XYChart.Data<Double, Double>> points = FXCollections.observableArrayList();
                                for (final FreqData1d fd : fds) {
                                    // Points with a NaN or infinite frequency or value are dropped
                                    // rather than plotted.
                                    if (Double.isFinite(fd.f) && Double.isFinite(fd.d)) {
                                        points.add(new XYChart.Data<>(fd.f, fd.d));
                                    }
                                }
                                final XYChart.Series<Double, Double> series = new XYChart.Series<>(points);
                                final ObservableList<XYChart.Series<Double, Double>> chartData = FXCollections.observableArrayList();
                                chartData.add(series);
                                return chartData;
                            },
                            source.apply(Axis.PBW),
                            source.apply(Axis.SBW),
                            toggleGroupDiagramData.selectedToggleProperty()));
            // The title appends the axis description, for example "DQE parallel zur
            // Brustwandseite" for PBW; with no selection it is just the name.
            chart.titleProperty().bind(
                    Bindings.createStringBinding(
                            () -> {
                                final Axis axis = getSelectedDiagramAxis();
                                return name + (
                                        (axis == Axis.PBW) ? " parallel zur Brustwandseite" : (
                                                (axis == Axis.SBW) ? " senkrecht zur Brustwandseite" : ""
                                        )
                                );
                            },
                            toggleGroupDiagramData.selectedToggleProperty()));
        }

        /**
         * Returns PBW or SBW from the toggle buttons, or null if neither is selected, a state the
         * listener in initialize() normally undoes.
         */
        private Axis getSelectedDiagramAxis() {
            return toggleButtonDiagramDataPbw.isSelected() ? Axis.PBW : (
                    toggleButtonDiagramDataSbw.isSelected() ? Axis.SBW : null
            );
        }

        /**
         * Opens the MTF analyzer's result view for the MTF result used here; the view is started
         * on a new thread instead of on the thread that handles this event.
         */
        @FXML
        private void handleButtonShowMTFAction(final ActionEvent event) {
            final Result result = data.getMTFResult();
            if (result != null) {
                new Thread() {
                    @Override
                    public void run() {
                        // A positive stored timestamp is passed to the timestamped overload.
                        // Otherwise, such as with the -1 set when no calculation succeeded, the
                        // overload without a timestamp is used.
                        final long timestamp = data.getMTFTimestamp();
                        if (timestamp > 0) {
                            new AmZusatzMamDQEMTFDIN100().startShowResults(result, timestamp);
                        } else {
                            new AmZusatzMamDQEMTFDIN100().startShowResults(result);
                        }
                    }
                }.start();
            }
        }

        /**
         * Same pattern as the MTF handler, using the NPS result and the NPS timestamp.
         */
        @FXML
        private void handleButtonShowNPSAction(final ActionEvent event) {
            final Result result = data.getNPSResult();
            if (result != null) {
                new Thread() {
                    @Override
                    public void run() {
                        final long timestamp = data.getNPSTimestamp();
                        if (timestamp > 0) {
                            new AmZusatzMamDQENPSDIN100().startShowResults(result, timestamp);
                        } else {
                            new AmZusatzMamDQENPSDIN100().startShowResults(result);
                        }
                    }
                }.start();
            }
        }

    }

    /**
     * Editing variant: the user picks one of the MTF results of the day and may change the fluence
     * and dose inputs.
     */
    private static class ControllerAnalyze extends Controller<NextActionAnalyze, DataAnalyze> {

        /**
         * Candidate MTF results for the combo box, in the order analyze() found them.
         */
        private final Result[] mtfResults;

        ControllerAnalyze(final Result result, final DataAnalyze data, final Result[] mtfResults) {
            super(result, data);

            this.mtfResults = mtfResults;
        }

        @Override
        protected void customize() throws Exception {
            // validProperty is passed as the condition for the continue button.
            initNextActionAnalyze(this, buttonContinue, data.validProperty(), null, buttonAbort);

            // Selecting the first entry before the binding gives mtfResult a value at once.
            // Through the mtfResult listener in DataAnalyze, this triggers the first full
            // calculation.
            comboBoxMTFImage.getItems().addAll(mtfResults);
            comboBoxMTFImage.getSelectionModel().selectFirst();
            // After this bind, setMTFResult on the data must not be called, because JavaFX rejects
            // set on a bound property; the same applies to the anode filter and spg below.
            data.mtfResultProperty().bind(comboBoxMTFImage.getSelectionModel().selectedItemProperty());
            // Preselects the anode/filter found in the metadata, or Sonstige when none matched,
            // before the binding below replaces the data value with the combo box selection.
            comboBoxAF.getSelectionModel().select((data.getAnodeFilter() != null) ? data.getAnodeFilter() : "Sonstige");
            // Sonstige maps to null, which makes updatePhi switch to MANUAL and makes the phi
            // field editable.
            data.anodeFilterProperty().bind(Bindings.createStringBinding(
                    () -> {
                        final String af = comboBoxAF.getSelectionModel().getSelectedItem();
                        return "Sonstige".equals(af) ? null : af;
                    },
                    comboBoxAF.getSelectionModel().selectedItemProperty()));
            // The field starts with the voltage read from the metadata. The bound spg is -1 while
            // Sonstige is selected or the field is empty: with an anode/filter set, the text 28
            // gives 28, and cleared text gives -1.
            final TextFormatter<Integer> spgFormatter = FxUtil.initIntegerField(textFieldSpg, data.getSpg());
            data.spgProperty().bind(Bindings.createIntegerBinding(
                    () -> {
                        final Integer spg = spgFormatter.getValue();
                        return ((data.getAnodeFilter() != null) && (spg != null)) ? spg.intValue() : -1;
                    },
                    spgFormatter.valueProperty(),
                    data.anodeFilterProperty()));
            // Phi is synchronised in one direction at a time. With an anode/filter, the model's
            // tabulated or interpolated phi is pushed into the field; without one, the user's
            // input is pushed into the model. The getAnodeFilter checks keep the two listeners
            // from feeding each other.
            final TextFormatter<Double> phiFormatter = FxUtil.initDoubleField(textFieldPhi);
            data.phiProperty().addListener((final ObservableValue<? extends Number> obsVal, final Number oldVal, final Number newVal) -> {
                if (data.getAnodeFilter() != null) {
                    phiFormatter.setValue(newVal.doubleValue());
                }
            });
            phiFormatter.valueProperty().addListener((final ObservableValue<? extends Double> obsVal, final Double oldVal, final Double newVal) -> {
                if (data.getAnodeFilter() == null) {
                    data.setPhi(newVal.doubleValue());
                }
            });
            // Initial sync in the same direction as the listeners, which fire only on later
            // changes.
            if (data.getAnodeFilter() != null) {
                phiFormatter.setValue(data.getPhi());
            } else {
                data.setPhi(phiFormatter.getValue());
            }
            // Phi can be typed only in manual mode.
            textFieldPhi.editableProperty().bind(Bindings.isNull(data.anodeFilterProperty()));
            // The remaining inputs bind to the writable properties that DataAnalyze exposes; each
            // change reaches kD and then updateCalc.
            FxUtil.bindDoubleField(textFieldKE, data.keProperty());
            FxUtil.bindDoubleField(textFieldFOA, data.foaProperty());
            FxUtil.bindDoubleField(textFieldODA, data.odaProperty());
            FxUtil.bindDoubleField(textFieldSGF, data.sgfProperty());
        }

    }

    /**
     * Read-only variant for a stored result: the action buttons are hidden, the inputs are
     * disabled or non-editable, and the fields are bound one-way to the loaded values.
     */
    private static class ControllerShow extends Controller<NextActionShow, DataShow> {

        ControllerShow(final Result result, final DataShow data) {
            super(result, data);
        }

        @Override
        protected void customize() throws Exception {
            initNextActionShow(this);

            buttonAbort.setVisible(false);
            buttonContinue.setVisible(false);

            comboBoxMTFImage.setDisable(true);
            comboBoxAF.setDisable(true);
            textFieldSpg.setEditable(false);
            textFieldPhi.setEditable(false);
            textFieldKE.setEditable(false);
            textFieldFOA.setEditable(false);
            textFieldODA.setEditable(false);
            textFieldSGF.setEditable(false);

            // Only the MTF result referenced by the stored data is listed; when it is null, the
            // box stays empty.
            final Result mtfResult = data.getMTFResult();
            if (mtfResult != null) {
                comboBoxMTFImage.getItems().add(mtfResult);
                comboBoxMTFImage.getSelectionModel().select(mtfResult);
            }
            // Unlike in the analyze variant, no binding follows, so this only displays the stored
            // anode/filter.
            comboBoxAF.getSelectionModel().select((data.getAnodeFilter() != null) ? data.getAnodeFilter() : "Sonstige");
            // Manual results store -1 as the voltage; how that is displayed is left to
            // nonNegativeString.
            textFieldSpg.textProperty().bind(FxUtil.nonNegativeString(data.spgProperty()));
            textFieldPhi.textProperty().bind(FxUtil.finiteString(data.phiProperty()));
            textFieldKE.textProperty().bind(FxUtil.finiteString(data.keProperty()));
            textFieldFOA.textProperty().bind(FxUtil.finiteString(data.foaProperty()));
            textFieldODA.textProperty().bind(FxUtil.finiteString(data.odaProperty()));
            textFieldSGF.textProperty().bind(FxUtil.finiteString(data.sgfProperty()));
        }

    }

    /**
     * Observable model shared by both dialogs. Fields are read-only wrappers, so views get
     * read-only properties. DataAnalyze exposes some of them as writable, and both subclasses fill
     * them directly. kD, nyqFreq and valid are derived by bindings only.
     */
    protected static abstract class Data extends AaZusatzMamDQEDIN100.DQEData {

        /**
         * The result this analysis belongs to; set once in the constructor.
         */
        private final ReadOnlyObjectWrapper<Result> result;
        /**
         * Creation time in epoch milliseconds, set by DataAnalyze or loaded by DataShow.
         */
        protected final ReadOnlyLongWrapper resultTimestamp;

        protected final ReadOnlyObjectWrapper<Result> mtfResult;
        protected final ReadOnlyObjectWrapper<Result> npsResult;

        protected final ReadOnlyObjectWrapper<PhiSource> phiSource;
        protected final ReadOnlyStringWrapper af;
        protected final ReadOnlyIntegerWrapper spg;
        protected final ReadOnlyDoubleWrapper phi;
        protected final ReadOnlyDoubleWrapper kE;
        protected final ReadOnlyDoubleWrapper foa;
        protected final ReadOnlyDoubleWrapper oda;
        protected final ReadOnlyDoubleWrapper sgf;
        /**
         * Bound to CalcKonvpkt.calcKD of kE, foa, oda and sgf, so it is never set directly.
         */
        private final ReadOnlyDoubleWrapper kD;
        protected final ReadOnlyDoubleWrapper pixelSize;
        /**
         * Bound to calcNyqFreq of pixelSize.
         */
        private final ReadOnlyDoubleWrapper nyqFreq;
        protected final ReadOnlyObjectWrapper<DoseLevel> doseLevel;

        /**
         * Image UID of the chosen MTF result. In DataAnalyze it follows mtfResult; in DataShow it
         * is loaded and used to find that result again.
         */
        protected final ReadOnlyStringWrapper mtfImageId;
        /**
         * Timestamps taken from the calculation for the MTF and NPS data it used; -1 when no
         * calculation succeeded.
         */
        protected final ReadOnlyLongWrapper mtfTimestamp;
        protected final ReadOnlyLongWrapper npsTimestamp;

        protected final ReadOnlyDoubleWrapper dqeIndexPbw;
        protected final ReadOnlyDoubleWrapper dqeIndexSbw;
        protected final ReadOnlyDoubleWrapper neqIndexPbw;
        protected final ReadOnlyDoubleWrapper neqIndexSbw;
        /**
         * Backing lists written by the subclasses. The RO views below are what getDQE and getNEQ
         * hand out, so callers cannot change them, while list changes still notify the charts.
         */
        protected final ObservableList<FreqData1d> dqePbw;
        protected final ObservableList<FreqData1d> dqeSbw;
        protected final ObservableList<FreqData1d> neqPbw;
        protected final ObservableList<FreqData1d> neqSbw;
        private final ObservableList<FreqData1d> dqePbwRO;
        private final ObservableList<FreqData1d> dqeSbwRO;
        private final ObservableList<FreqData1d> neqPbwRO;
        private final ObservableList<FreqData1d> neqSbwRO;

        /**
         * True only when every input and output checked below is present and in range; the
         * continue button and analyze() depend on it.
         */
        private final ReadOnlyBooleanWrapper valid;

        Data(final Result result) {
            this.result = new ReadOnlyObjectWrapper<>(result);
            resultTimestamp = new ReadOnlyLongWrapper();

            mtfResult = new ReadOnlyObjectWrapper<>();
            npsResult = new ReadOnlyObjectWrapper<>();

            phiSource = new ReadOnlyObjectWrapper<>();
            af = new ReadOnlyStringWrapper();
            spg = new ReadOnlyIntegerWrapper();
            phi = new ReadOnlyDoubleWrapper();
            kE = new ReadOnlyDoubleWrapper();
            foa = new ReadOnlyDoubleWrapper();
            oda = new ReadOnlyDoubleWrapper();
            sgf = new ReadOnlyDoubleWrapper();
            kD = new ReadOnlyDoubleWrapper();
            pixelSize = new ReadOnlyDoubleWrapper();
            nyqFreq = new ReadOnlyDoubleWrapper();
            doseLevel = new ReadOnlyObjectWrapper<>();

            mtfImageId = new ReadOnlyStringWrapper();
            mtfTimestamp = new ReadOnlyLongWrapper();
            npsTimestamp = new ReadOnlyLongWrapper();

            dqeIndexPbw = new ReadOnlyDoubleWrapper();
            dqeIndexSbw = new ReadOnlyDoubleWrapper();
            neqIndexPbw = new ReadOnlyDoubleWrapper();
            neqIndexSbw = new ReadOnlyDoubleWrapper();
            dqePbw = FXCollections.observableArrayList();
            dqeSbw = FXCollections.observableArrayList();
            neqPbw = FXCollections.observableArrayList();
            neqSbw = FXCollections.observableArrayList();
            dqePbwRO = FXCollections.unmodifiableObservableList(dqePbw);
            dqeSbwRO = FXCollections.unmodifiableObservableList(dqeSbw);
            neqPbwRO = FXCollections.unmodifiableObservableList(neqPbw);
            neqSbwRO = FXCollections.unmodifiableObservableList(neqSbw);

            valid = new ReadOnlyBooleanWrapper();

            // kD recomputes whenever one of its four inputs changes. For example, a new entrance
            // dose changes kD, which DataAnalyze observes in order to rerun updateCalc.
            kD.bind(Bindings.createDoubleBinding(
                    () -> CalcKonvpkt.calcKD(getKE(), getFOA(), getODA(), getSGF()),
                    kE, foa, oda, sgf));
            nyqFreq.bind(Bindings.createDoubleBinding(
                    () -> calcNyqFreq(getPixelSize()),
                    pixelSize));
            // foa and oda only need to be finite; every other number must be finite and positive.
            // After a failed calculation, the -1 timestamps, NaN indices and empty lists each make
            // this false.
            valid.bind(Bindings.isNotNull(mtfResult)
                    .and(Bindings.isNotNull(phiSource))
                    .and(FxUtil.isFinitePositive(phi))
                    .and(FxUtil.isFinitePositive(kE))
                    .and(FxUtil.isFinite(foa))
                    .and(FxUtil.isFinite(oda))
                    .and(FxUtil.isFinitePositive(sgf))
                    .and(FxUtil.isFinitePositive(kD))
                    .and(Bindings.isNotNull(doseLevel))
                    .and(Bindings.isNotEmpty(mtfImageId))
                    .and(FxUtil.isPositive(mtfTimestamp))
                    .and(FxUtil.isPositive(npsTimestamp))
                    .and(FxUtil.isFinitePositive(dqeIndexPbw))
                    .and(FxUtil.isFinitePositive(dqeIndexSbw))
                    .and(FxUtil.isFinitePositive(neqIndexPbw))
                    .and(FxUtil.isFinitePositive(neqIndexSbw))
                    .and(Bindings.isNotEmpty(dqePbw))
                    .and(Bindings.isNotEmpty(dqeSbw))
                    .and(Bindings.isNotEmpty(neqPbw))
                    .and(Bindings.isNotEmpty(neqSbw)));
        }

        /**
         * Writes one label/value row per field, then for each axis the count and the frequency,
         * DQE and NEQ arrays as single rows. Dose level and phi source must be non-null, as they
         * are in a loaded result, because name() is called on them. The frequency row comes from
         * the DQE list alone, and the NEQ row is written against those same frequencies.
         */
        public void saveTo(final ExcelWorkbook.Sheet sheet) {
            sheet.addRow("RESULT_TIMESTAMP", getResultTimestamp());
            sheet.addRow("DOSE_LEVEL", getDoseLevel().name());
            sheet.addRow("PIXEL_SIZE", getPixelSize());
            sheet.addRow("NYQUIST_FREQUENCY", getNyqFreq());
            sheet.addRow("PHI_SOURCE", getPhiSource().name());
            // Anode/filter and voltage only apply to tabulated or interpolated phi, so manual
            // results get empty cells and the row layout stays fixed.
            final boolean isPhiAuto = (getPhiSource() != PhiSource.MANUAL);
            sheet.addRow("ANODE_FILTER", isPhiAuto ? getAnodeFilter() : "");
            if (isPhiAuto) {
                sheet.addRow("TUBE_VOLTAGE", getSpg());
            } else {
                sheet.addRow("TUBE_VOLTAGE", "");
            }
            sheet.addRow("SPECIFIC_PHOTON_FLUENCE", getPhi());
            sheet.addRow("ENTRANCE_DOSE", getKE());
            sheet.addRow("FOCUS_OBJECT_DISTANCE", getFOA());
            sheet.addRow("OBJECT_DETECTOR_DISTANCE", getODA());
            sheet.addRow("ATTENUATION_FACTOR", getSGF());
            sheet.addRow("DETECTOR_DOSE", getKD());
            sheet.addRow("MTF_IMAGE_UID", getMTFImageId());
            sheet.addRow("MTF_RESULT_TIMESTAMP", getMTFTimestamp());
            sheet.addRow("NPS_RESULT_TIMESTAMP", getNPSTimestamp());
            sheet.addRow("PBW_DQE_INDEX", getDQEIndex(Axis.PBW));
            sheet.addRow("SBW_DQE_INDEX", getDQEIndex(Axis.SBW));
            sheet.addRow("PBW_NEQ_INDEX", getNEQIndex(Axis.PBW));
            sheet.addRow("SBW_NEQ_INDEX", getNEQIndex(Axis.SBW));
            // Blank rows separate the scalar block from the PBW block and the PBW block from the
            // SBW block; none follows SBW, the last block.
            sheet.addRow();
            for (final Axis axis : new Axis[] {Axis.PBW, Axis.SBW}) {
                final String prefix = axis.name();
                final List<FreqData1d> dqeData = getDQE(axis);
                final List<FreqData1d> neqData = getNEQ(axis);
                sheet.addRow(prefix + "_VALUES_COUNT", dqeData.size());
                sheet.addRow(prefix + "_VALUES_FREQ", FreqData1d.mkFreqArray(dqeData));
                sheet.addRow(prefix + "_VALUES_DQE", FreqData1d.mkDataArray(dqeData));
                sheet.addRow(prefix + "_VALUES_NEQ", FreqData1d.mkDataArray(neqData));
                if (axis != Axis.SBW) {
                    sheet.addRow();
                }
            }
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

        public Result getMTFResult() {
            return mtfResult.get();
        }

        public ReadOnlyObjectProperty<Result> mtfResultProperty() {
            return mtfResult.getReadOnlyProperty();
        }

        public Result getNPSResult() {
            return npsResult.get();
        }

        public ReadOnlyObjectProperty<Result> npsResultProperty() {
            return npsResult.getReadOnlyProperty();
        }

        public PhiSource getPhiSource() {
            return phiSource.get();
        }

        public ReadOnlyObjectProperty<PhiSource> phiSourceProperty() {
            return phiSource.getReadOnlyProperty();
        }

        public String getAnodeFilter() {
            return af.get();
        }

        public ReadOnlyStringProperty anodeFilterProperty() {
            return af.getReadOnlyProperty();
        }

        public int getSpg() {
            return spg.get();
        }

        public ReadOnlyIntegerProperty spgProperty() {
            return spg.getReadOnlyProperty();
        }

        public double getPhi() {
            return phi.get();
        }

        public ReadOnlyDoubleProperty phiProperty() {
            return phi.getReadOnlyProperty();
        }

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

        public DoseLevel getDoseLevel() {
            return doseLevel.get();
        }

        public ReadOnlyObjectProperty<DoseLevel> doseLevelProperty() {
            return doseLevel.getReadOnlyProperty();
        }

        public String getMTFImageId() {
            return mtfImageId.get();
        }

        public ReadOnlyStringProperty mtfImageIdProperty() {
            return mtfImageId.getReadOnlyProperty();
        }

        public long getMTFTimestamp() {
            return mtfTimestamp.get();
        }

        public ReadOnlyLongProperty mtfTimestampProperty() {
            return mtfTimestamp.getReadOnlyProperty();
        }

        public long getNPSTimestamp() {
            return npsTimestamp.get();
        }

        public ReadOnlyLongProperty npsTimestampProperty() {
            return npsTimestamp.getReadOnlyProperty();
        }

        /**
         * Each per-axis accessor accepts only PBW or SBW; any other value, including null, throws
         * IllegalArgumentException.
         */
        public double getDQEIndex(final Axis axis) {
            if (axis == Axis.PBW) {
                return dqeIndexPbw.get();
            }
            if (axis == Axis.SBW) {
                return dqeIndexSbw.get();
            }
            throw new IllegalArgumentException("unknown axis " + axis);
        }

        public ReadOnlyDoubleProperty dqeIndexProperty(final Axis axis) {
            if (axis == Axis.PBW) {
                return dqeIndexPbw.getReadOnlyProperty();
            }
            if (axis == Axis.SBW) {
                return dqeIndexSbw.getReadOnlyProperty();
            }
            throw new IllegalArgumentException("unknown axis " + axis);
        }

        public double getNEQIndex(final Axis axis) {
            if (axis == Axis.PBW) {
                return neqIndexPbw.get();
            }
            if (axis == Axis.SBW) {
                return neqIndexSbw.get();
            }
            throw new IllegalArgumentException("unknown axis " + axis);
        }

        public ReadOnlyDoubleProperty neqIndexProperty(final Axis axis) {
            if (axis == Axis.PBW) {
                return neqIndexPbw.getReadOnlyProperty();
            }
            if (axis == Axis.SBW) {
                return neqIndexSbw.getReadOnlyProperty();
            }
            throw new IllegalArgumentException("unknown axis " + axis);
        }

        /**
         * Returns the unmodifiable view, the same instance on every call, so bindings made on it
         * stay valid across recalculations.
         */
        public ObservableList<FreqData1d> getDQE(final Axis axis) {
            if (axis == Axis.PBW) {
                return dqePbwRO;
            }
            if (axis == Axis.SBW) {
                return dqeSbwRO;
            }
            throw new IllegalArgumentException("unknown axis " + axis);
        }

        public ObservableList<FreqData1d> getNEQ(final Axis axis) {
            if (axis == Axis.PBW) {
                return neqPbwRO;
            }
            if (axis == Axis.SBW) {
                return neqSbwRO;
            }
            throw new IllegalArgumentException("unknown axis " + axis);
        }

        public boolean isValid() {
            return valid.get();
        }

        public ReadOnlyBooleanProperty validProperty() {
            return valid.getReadOnlyProperty();
        }

    }

    /**
     * Model for a new analysis: it prefills inputs, reruns CalcDQE on each relevant change and
     * writes the result files. Implementing CalcDQEIf lets CalcDQE read its inputs from this
     * object.
     */
    protected static class DataAnalyze extends Data implements CalcDQEIf {

        /**
         * The order of steps matters. Listeners are registered before the anode/filter, voltage
         * and conversion-point values are set, so those assignments recompute phi, kD and the
         * calculation. updateCalc runs once early with no MTF result chosen, which leaves the
         * outputs empty.
         */
        DataAnalyze(final Result result, final Result npsResult) throws IOException, DQEException {
            super(result);

            // The NPS result's stored data supplies the pixel size; if that result cannot be
            // loaded, the constructor throws and the analysis stops.
            final AmZusatzMamDQENPSDIN100.Data npsData = new AmZusatzMamDQENPSDIN100.DataShow(npsResult);

            resultTimestamp.set(Instant.now().toEpochMilli());
            this.npsResult.set(npsResult);
            pixelSize.set(npsData.getPixelSize());
            // A change to either input re-derives phi; while af is null, updatePhi only marks the
            // source MANUAL and leaves phi to the user.
            af.addListener((final ObservableValue<? extends String> obsVal, final String oldVal, final String newVal) -> updatePhi());
            spg.addListener((final ObservableValue<? extends Number> obsVal, final Number oldVal, final Number newVal) -> updatePhi());
            // With af still null, this sets phiSource to MANUAL, so phiSource is non-null from the
            // start.
            updatePhi();
            mtfResult.addListener((final ObservableValue<? extends Result> obsVal, final Result oldVal, final Result newVal) -> updateCalc());
            this.npsResult.addListener((final ObservableValue<? extends Result> obsVal, final Result oldVal, final Result newVal) -> updateCalc());
            phi.addListener((final ObservableValue<? extends Number> obsVal, final Number oldVal, final Number newVal) -> updateCalc());
            // kD is a binding, and this change listener is what makes a new entrance dose,
            // distance or attenuation factor rerun the calculation.
            kdProperty().addListener((final ObservableValue<? extends Number> obsVal, final Number oldVal, final Number newVal) -> updateCalc());
            updateCalc();

            // Follows the selected MTF result; null while none is chosen, which keeps valid false.
            mtfImageId.bind(Bindings.createStringBinding(
                    () -> {
                        final Result r = getMTFResult();
                        return (r != null) ? r.getImageUID() : null;
                    },
                    mtfResult));

            // Looks for the first table row whose patterns all match the image metadata. Row i
            // holds one regex per configured field j, and row i's anode/filter becomes the preset.
            // With two fields, row i matches only if both values match; the first mismatch moves
            // on to the next row. No match leaves af null and phi manual.
            final DicomImageMetadata metadata = result.getMetadata();
            for (int i = 0; i < Conf.dqePhiDicomVal.length; i++) {
                boolean match = true;
                for (int j = 0; j < Conf.dqePhiDicomFld.length; j++) {
                    String value = "";
                    final DicomImageMetadata.Field field = Conf.dqePhiDicomFld[j];
                    // String fields are read as one string, and multi-valued fields are joined
                    // with +, so a pattern must be written against that joined form.
                    if (field instanceof DicomImageMetadata.StringField) {
                        value = metadata.getStringOrEmpty((DicomImageMetadata.StringField)field);
                    } else if (field instanceof DicomImageMetadata.StringsField) {
                        value = metadata.getStringsOrEmpty((DicomImageMetadata.StringsField)field, "+");
                    }
                    if (!value.matches(Conf.dqePhiDicomVal[i][j])) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    setAnodeFilter(Conf.dqePhiAf[i]);
                    break;
                }
            }

            try {
                // KVP is rounded to a whole number, for example 27.6 becomes 28. If the value is
                // absent, unboxing the null Double throws, and the catch keeps spg unchanged.
                setSpg((int)Math.round(metadata.get2dOr3dDoubleOrNull(DicomImageMetadata.DoubleField.KVP)));
            } catch (final RuntimeException ex) {
                // tube voltage not available, left unset
            }

            try {
                // Takes KE, FOA, ODA and SGF from a conversion-point result of the same image when
                // one is found. Any failure here is ignored, so the fields keep their previous
                // values for the user to fill in.
                final Result konvfktResult = result.findOneResultForSameMidAndDate(result.getImageUID(), new AmZusatzMamDQEKonvDIN100());
                if (konvfktResult != null) {
                    final AmZusatzMamDQEKonvDIN100.Data konvpktData = new AmZusatzMamDQEKonvDIN100.DataShow(konvfktResult);
                    setKE(konvpktData.getKE());
                    setFOA(konvpktData.getFOA());
                    setODA(konvpktData.getODA());
                    setSGF(konvpktData.getSGF());
                }
            } catch (DQEException | IOException | RuntimeException ex) {
                // conversion point data is optional
            }
        }

        /**
         * Stores the scalars as a key/value CSV under the id std and each curve under its own id.
         * Version 15 must match what DataShow.loadFrom checks, and key changes need both sides
         * changed together. AnodeFilter and KiloVoltage are left out for manual phi, mirroring
         * loadFrom. Phi source and dose level are dereferenced, so the data must be valid.
         */
        public void saveTo(final Result result) throws IOException {
            final CsvDataStructure csv = new CsvDataStructure();

            csv.addRow("ResultVersion", 15);
            csv.addRow("ResultTimestamp", getResultTimestamp());
            csv.addRow("MTFImgId", getMTFImageId());
            csv.addRow("PhiSource", getPhiSource().name());
            if (getPhiSource() != PhiSource.MANUAL) {
                csv.addRow("AnodeFilter", getAnodeFilter());
                csv.addRow("KiloVoltage", getSpg());
            }
            csv.addRow("PhiPerMyGy", getPhi());
            csv.addRow("EntranceDose", getKE());
            csv.addRow("FocObjDist", getFOA());
            csv.addRow("ObjDetDist", getODA());
            csv.addRow("AttenFactor", getSGF());
            csv.addRow("PixelSize", getPixelSize());
            csv.addRow("DoseLevel", getDoseLevel().name());
            csv.addRow("MTFTimestamp", getMTFTimestamp());
            csv.addRow("NPSTimestamp", getNPSTimestamp());
            csv.addRow("DqeIndexPbw", getDQEIndex(Axis.PBW));
            csv.addRow("DqeIndexSbw", getDQEIndex(Axis.SBW));
            csv.addRow("NeqIndexPbw", getNEQIndex(Axis.PBW));
            csv.addRow("NeqIndexSbw", getNEQIndex(Axis.SBW));
            final Result.ResultFile resultFile = result.getResultFile("std", "data");
            // A failed CSV write throws before any curve file is written.
            final boolean success = csv.storeAsCSV(resultFile);
            if (!success) {
                throw new IOException("failed to store data in " + resultFile);
            }

            saveFreqResult(getDQE(Axis.PBW), result, "pbw_DQE");
            saveFreqResult(getDQE(Axis.SBW), result, "sbw_DQE");
            saveFreqResult(getNEQ(Axis.PBW), result, "pbw_NEQ");
            saveFreqResult(getNEQ(Axis.SBW), result, "sbw_NEQ");
        }

        public void setMTFResult(final Result mtfResult) {
            this.mtfResult.set(mtfResult);
        }

        /**
         * Returns the writable wrapper so ControllerAnalyze can bind it; the read-only view used
         * elsewhere is backed by this same object.
         */
        @Override
        public ObjectProperty<Result> mtfResultProperty() {
            return mtfResult;
        }

        public void setAnodeFilter(final String af) {
            this.af.set(af);
        }

        @Override
        public StringProperty anodeFilterProperty() {
            return af;
        }

        public void setSpg(final int spg) {
            this.spg.set(spg);
        }

        @Override
        public IntegerProperty spgProperty() {
            return spg;
        }

        public void setPhi(final double phi) {
            this.phi.set(phi);
        }

        public void setKE(final double kE) {
            this.kE.set(kE);
        }

        @Override
        public DoubleProperty keProperty() {
            return kE;
        }

        public void setFOA(final double foa) {
            this.foa.set(foa);
        }

        @Override
        public DoubleProperty foaProperty() {
            return foa;
        }

        public void setODA(final double oda) {
            this.oda.set(oda);
        }

        @Override
        public DoubleProperty odaProperty() {
            return oda;
        }

        public void setSGF(final double sgf) {
            this.sgf.set(sgf);
        }

        @Override
        public DoubleProperty sgfProperty() {
            return sgf;
        }

        /**
         * Derives phi from the table for the selected anode/filter and the voltage. An exact
         * voltage entry gives TABULATED. Otherwise, the first entry past index 0 that lies above
         * the voltage, or else the last entry, is paired with its predecessor. The straight line
         * through those two points is evaluated at the voltage, giving INTERPOLATED, so voltages
         * outside the table are extrapolated from the outer pair.
         */
        private void updatePhi() {
            final String af = getAnodeFilter();
            if (af != null) {
                final int afSelIdx = Arrays.asList(Conf.dqePhiAf).indexOf(af);
                // The af string must be one of the table names; any other value throws a
                // RuntimeException.
                if (afSelIdx < 0) {
                    throw new RuntimeException("unsupported anode/filter: " + af);
                }
                final int spg = getSpg();
                final int[] afSpg = Conf.dqePhiSpg[afSelIdx];
                final double[] afPhi = Conf.dqePhiVal[afSelIdx];
                // With voltages 25, 28 and 30, 28 is exact at i = 1. 26 stops at i = 1 and uses 25
                // and 28. 20 also stops at i = 1 and extrapolates from 25 and 28. 35 reaches the
                // last index and extrapolates from 28 and 30.
                for (int i = 0; i < afSpg.length; i++) {
                    if (spg == afSpg[i]) {
                        phiSource.set(PhiSource.TABULATED);
                        setPhi(afPhi[i]);
                        break;
                    } else if ((i > 0) && ((spg < afSpg[i]) || (i == (afSpg.length - 1)))) {
                        // linear inter-/extrapolation between neighbouring table entries
                        phiSource.set(PhiSource.INTERPOLATED);
                        final WeightedObservedPoints points = new WeightedObservedPoints();
                        points.add(afSpg[i - 1], afPhi[i - 1]);
                        points.add(afSpg[i], afPhi[i]);
                        // A degree-1 fit through two points is the line through them, with
                        // params[0] the intercept and params[1] the slope. For example, points
                        // (25, 10) and (28, 16) give -40 and 2, so 26 yields -40 + 2 * 26 = 12.
                        final PolynomialCurveFitter fitter = PolynomialCurveFitter.create(1);
                        final double[] params = fitter.fit(points.toList());
                        setPhi(params[0] + (params[1] * spg));
                        break;
                    }
                }
            } else {
                // Without an anode/filter, phi is left as typed and only its source changes.
                phiSource.set(PhiSource.MANUAL);
            }
        }

        /**
         * Runs the full calculation only when both source results are set and phi and kD are
         * positive, then copies the outputs into the properties and lists. Otherwise, or if
         * CalcDQE throws, every output is reset, so valid turns false.
         */
        private void updateCalc() {
            CalcDQE calc = null;
            if ((getMTFResult() != null) && (getNPSResult() != null)
                    && (getPhi() > 0) && (getKD() > 0)) {
                try {
                    // CalcDQE reads its inputs back through CalcDQEIf from this object, and it is
                    // built only once the checks above pass.
                    calc = new CalcDQE(this);
                } catch (DQEException | IOException | RuntimeException ex) {
                    // The error is always shown to the user; exceptions other than DQEException
                    // are also logged as warnings.
                    Dialogs.showError("Fehler", "DQE/NEQ konnte nicht berechnet werden.", ex);
                    if (!(ex instanceof DQEException)) {
                        LOG.log(Level.WARNING, "failed to update calc", ex);
                    }
                }
            }

            // The reset uses -1 timestamps, NaN indices and empty lists, which are exactly the
            // values the valid binding rejects.
            doseLevel.set((calc != null) ? calc.doseLevel : null);
            mtfTimestamp.set((calc != null) ? calc.mtfTimestamp : -1);
            npsTimestamp.set((calc != null) ? calc.npsTimestamp : -1);
            dqeIndexPbw.set((calc != null) ? calc.dqeIndexPbw : Double.NaN);
            dqeIndexSbw.set((calc != null) ? calc.dqeIndexSbw : Double.NaN);
            neqIndexPbw.set((calc != null) ? calc.neqIndexPbw : Double.NaN);
            neqIndexSbw.set((calc != null) ? calc.neqIndexSbw : Double.NaN);
            // setAll replaces the content of the same list instances, so the chart bindings and
            // the read-only views keep working.
            dqePbw.setAll((calc != null) ? calc.dqePbw : new FreqData1d[0]);
            dqeSbw.setAll((calc != null) ? calc.dqeSbw : new FreqData1d[0]);
            neqPbw.setAll((calc != null) ? calc.neqPbw : new FreqData1d[0]);
            neqSbw.setAll((calc != null) ? calc.neqSbw : new FreqData1d[0]);
        }

    }

    /**
     * Model rebuilt from stored result files for showing, exporting and tagging; it registers no
     * listeners, so its values do not change after loading.
     */
    protected static class DataShow extends Data {

        DataShow(final Result result) throws IOException, DQEException {
            super(result);

            loadFrom(result);
        }

        /**
         * Fails on a result whose version is not 15. The MTF result is looked up among same-day
         * results of the stored MTF image and narrowed to the stored timestamp; the NPS result is
         * looked up among results of this result's own image. The keys must match those written by
         * DataAnalyze.saveTo. kD and nyqFreq follow from their bindings once their inputs are set.
         */
        private void loadFrom(final Result result) throws IOException, DQEException {
            assureValidResultVersion(result, 15);

            final CsvDataStructure csvData = new CsvDataStructure();
            final Result.ResultFile resultFile = result.getResultFile("std", "data");
            csvData.loadFromCSV(resultFile);
            resultTimestamp.set(csvData.getAsLong("ResultTimestamp"));
            mtfImageId.set(csvData.getAsString("MTFImgId"));
            mtfTimestamp.set(csvData.getAsLong("MTFTimestamp"));
            npsTimestamp.set(csvData.getAsLong("NPSTimestamp"));
            mtfResult.set(AaZusatzMamDQEDIN100.filterResultsForTimestamp(
                    mtfTimestamp.get(),
                    result.findResultsForSameMidAndDate(getMTFImageId(), new AmZusatzMamDQEMTFDIN100())));
            npsResult.set(AaZusatzMamDQEDIN100.filterResultsForTimestamp(
                    npsTimestamp.get(),
                    result.findResultsForSameMidAndDate(getResult().getImageUID(), new AmZusatzMamDQENPSDIN100())));
            // valueOf throws if the stored name is not a PhiSource constant.
            phiSource.set(PhiSource.valueOf(csvData.getAsString("PhiSource")));
            if (getPhiSource() != PhiSource.MANUAL) {
                af.set(csvData.getAsString("AnodeFilter"));
                spg.set(csvData.getAsInt("KiloVoltage"));
            } else {
                // Manual results carry no anode/filter or voltage; -1 matches what the analyze
                // dialog binds in that case.
                af.set(null);
                spg.set(-1);
            }
            phi.set(csvData.getAsDouble("PhiPerMyGy"));
            kE.set(csvData.getAsDouble("EntranceDose"));
            foa.set(csvData.getAsDouble("FocObjDist"));
            oda.set(csvData.getAsDouble("ObjDetDist"));
            sgf.set(csvData.getAsDouble("AttenFactor"));
            pixelSize.set(csvData.getAsDouble("PixelSize"));
            doseLevel.set(DoseLevel.valueOf(csvData.getAsString("DoseLevel")));
            dqeIndexPbw.set(csvData.getAsDouble("DqeIndexPbw"));
            dqeIndexSbw.set(csvData.getAsDouble("DqeIndexSbw"));
            neqIndexPbw.set(csvData.getAsDouble("NeqIndexPbw"));
            neqIndexSbw.set(csvData.getAsDouble("NeqIndexSbw"));
            dqePbw.setAll(readFreqData(result, "pbw_DQE"));
            dqeSbw.setAll(readFreqData(result, "sbw_DQE"));
            neqPbw.setAll(readFreqData(result, "pbw_NEQ"));
            neqSbw.setAll(readFreqData(result, "sbw_NEQ"));
        }

    }

    /**
     * Used by updateCalc for failures other than DQEException.
     */
    private static final Logger LOG = Logger.getLogger(AmZusatzMamDQENEQDIN100.class.getName());

    @Override
    public String getAnalyzerID() {
        return "am_dqe_dqe";
    }

    @Override
    public String getAnalyzerName() {
        return "Zusatz Mammo DQE DQE+NEQ (DIN 6868-100)";
    }

    /**
     * Ids of the files that saveTo(Result) writes, std for the scalar CSV and one per curve; they
     * must stay in step with saveTo and loadFrom.
     */
    @Override
    public ArrayList<String> getPossibleResultIds() {
        final ArrayList<String> resultIds = new ArrayList<>();
        resultIds.add("std");
        resultIds.add("pbw_DQE");
        resultIds.add("sbw_DQE");
        resultIds.add("pbw_NEQ");
        resultIds.add("sbw_NEQ");
        return resultIds;
    }

    /**
     * Loads the stored result and shows it read-only; loading errors are thrown before any dialog
     * opens.
     */
    @Override
    public NextActionShow showResults() throws Exception {
        final Result result = getResult();
        final DataShow data = new DataShow(result);
        final ControllerShow controller = new ControllerShow(result, data);
        return controller.showAndReturnNextAction();
    }

    /**
     * Checks the image, requires an NPS result for the same image and at least one same-day MTF
     * result (searched with no image id), then runs the editing dialog. A null next action means
     * the user confirmed, and only then is the data saved; an invalid state is turned into a
     * DQEException. Any non-null action returns without saving.
     */
    @Override
    protected NextActionAnalyze analyze() throws Exception {
        final DicomImage image = getDDO().getDicomImage();
        assureValidImg(image);

        final Result result = getResult();
        final Result npsResult = result.findOneResultForSameMidAndDate(result.getImageUID(), new AmZusatzMamDQENPSDIN100());
        if (npsResult == null) {
            throw new DQEException("Die DQE- und NEQ-Berechnung erfordert genau einen existierenden NPS-Ergebnisdatensatz desselben Bildes.");
        }
        final Result[] mtfResults = result.findResultsForSameMidAndDate(null, new AmZusatzMamDQEMTFDIN100());
        if (mtfResults.length == 0) {
            throw new DQEException("Die DQE- und NEQ-Berechnung erfordert mindestens einen existierenden MTF-Ergebnisdatensatz eines Bildes vom selben Tag.");
        }

        final DataAnalyze data = new DataAnalyze(result, npsResult);
        final ControllerAnalyze controller = new ControllerAnalyze(result, data, mtfResults);
        controller.show();
        final NextActionAnalyze nextAction = controller.getNextAction();
        if (nextAction == null) {
            if (data.isValid()) {
                data.saveTo(result);
            } else {
                throw new DQEException("DQE/NEQ konnte nicht berechnet werden.");
            }
        }
        return nextAction;
    }

    /**
     * Reads the stored files again through a fresh DataShow rather than reusing a dialog model,
     * and returns the sheet name.
     */
    @Override
    public String exportResult(final Result result, final ExcelWorkbook.Sheet sheet) throws IOException, DQEException {
        final Data data = new DataShow(result);
        data.saveTo(sheet);
        return "ZM_DQENEQ_DIN100";
    }

    @Override
    public boolean hasResultTag() {
        return true;
    }

    /**
     * The tag is the stored dose level: toString for display, name() otherwise, or null if none is
     * set.
     */
    @Override
    public String getResultTag(final Result result, final boolean humanReadable) throws IOException, DQEException {
        final Data data = new DataShow(result);
        final DoseLevel doseLevel = data.getDoseLevel();
        return (doseLevel != null) ? (humanReadable ? doseLevel.toString() : doseLevel.name()) : null;
    }

}
