/*
 * Measures three rectangular ROIs on one frame of a DICOM image and computes an SDNR value from
 * them. The ROIs are one Al ROI and two PMMA ROIs placed at the same pixel distance on either side
 * of it, along a horizontal or vertical axis. In analyze mode, DataAnalyze starts from the newest
 * earlier result or from centred defaults. It re-measures mean and standard deviation whenever a
 * ROI or the frame changes, and ControllerAnalyze lets the user move the ROIs and pick thickness
 * and orientation. Only when the controller ends with a null next action are the CSV data and the
 * ROIs stored. In show mode, DataShow reads those files back, and ControllerShow displays them
 * read-only.
 */
package de.norraren.ikr.diana.image.analyzermodule.tomoqsp2022;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImage;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageFrameset;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImagePixels;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageSize;
import de.norraren.ikr.base.gui.elements.RectangleRoi;
import de.norraren.ikr.base.util.RectangleRO;
import de.norraren.ikr.base.util.ShapeUtils;
import de.norraren.ikr.diana.core.model.AnalysisInterval;
import de.norraren.ikr.diana.core.model.CsvDataStructure;
import de.norraren.ikr.diana.core.model.DicomDataObject;
import de.norraren.ikr.diana.core.model.ExcelWorkbook;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.gui.elements.DianaIconFactory;
import de.norraren.ikr.diana.gui.elements.ImageToolCommandBase;
import de.norraren.ikr.diana.gui.elements.ImageToolPosition;
import de.norraren.ikr.diana.gui.main.FXMLImageController;
import de.norraren.ikr.diana.gui.util.FxUtil;
import de.norraren.ikr.diana.image.analyzermodule.AnalyzerModule;
import de.norraren.ikr.diana.image.analyzermodule.NextActionAnalyze;
import de.norraren.ikr.diana.image.analyzermodule.NextActionShow;
import de.norraren.ikr.diana.image.util.Misc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.IntPredicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WritableDoubleValue;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;

import jiconfont.icons.font_awesome.FontAwesome;

/**
 * Analyzer: Jährl. Tomo SDNR (QS-P 2022)
 */
public class AmJaehrlTomoSDNRQSP22 extends AnalyzerModule {
    
    /**
     * Both sizes are in millimetres and are converted to pixels in initDefaultRois. There the
     * distance is added to the ROI side length, so the converted distance becomes the gap between
     * neighbouring ROI edges.
     */
    private static final double
            DEFAULT_ROI_SIZE = 10.0, // mm (side length)
            DEFAULT_ROI_DISTANCE = 10.0 + 10.0; // mm
    
    /**
     * Builds the UI shared by both modes: the right-hand panel, the result labels and the three
     * ROI overlays. The data object sits in a wrapper, and replacing it rebinds every label and
     * ROI through updateBindings.
     */
    private static abstract class Controller<N, D extends Data> extends BaseController<N> {
        
        /**
         * A listener added in initialize runs updateBindings on every replacement, so the UI
         * always reflects the data currently held here.
         */
        protected final ReadOnlyObjectWrapper<D> data;
        
        @FXML protected ComboBox<Thickness> comboBoxThickness;
        @FXML private Label labelRoiOrientation;
        @FXML protected HBox hBoxRoiOrientation;
        @FXML protected ToggleGroup toggleGroupRoiOrientation;
        @FXML protected ToggleButton toggleButtonRoiOrientationHorizontal;
        @FXML protected ToggleButton toggleButtonRoiOrientationVertical;
        @FXML private Label labelImageFrame;
        @FXML private Label labelSDNR;
        @FXML private Label labelMpvAl;
        @FXML private Label labelSdAl;
        @FXML private Label labelMpvPMMA1;
        @FXML private Label labelSdPMMA1;
        @FXML private Label labelMpvPMMA2;
        @FXML private Label labelSdPMMA2;
        @FXML protected Label labelInfo;
        
        /**
         * The ROIs are created empty in the constructor; labels are set and the ROIs are added to
         * the frameset view in initialize. The PMMA geometries are driven from the data by
         * syncValue in updateBindings.
         */
        protected final RectangleRoi
                roiAl,
                roiPMMA1,
                roiPMMA2;
        
        /**
         * The wrapper is seeded with the given data, but no bindings exist until initialize calls
         * updateBindings for that first value.
         */
        Controller(Result result, D data) {
            super(result);
            this.data = new ReadOnlyObjectWrapper<>(data);
            // initialize rois
            this.roiAl = new RectangleRoi();
            this.roiPMMA1 = new RectangleRoi();
            this.roiPMMA2 = new RectangleRoi();
        }
        
        @Override
        protected void initialize() throws IOException {
            setRightNode("FXMLAmJaehrlTomoSDNRQSP22");
            comboBoxThickness.getItems().addAll(Thickness.values());
            // The label and the layout space of the orientation row follow the visibility of its
            // HBox, so ControllerShow hides the whole row by hiding the HBox alone.
            labelRoiOrientation.visibleProperty().bind(hBoxRoiOrientation.visibleProperty());
            labelRoiOrientation.managedProperty().bind(hBoxRoiOrientation.visibleProperty());
            hBoxRoiOrientation.managedProperty().bind(hBoxRoiOrientation.visibleProperty());
            // bind infolabel
            labelInfo.managedProperty().bind(labelInfo.visibleProperty());
            // fix roi orientation selection
            toggleGroupRoiOrientation.selectedToggleProperty().addListener((obsVal, oldVal, newVal) -> {
                // avoid deselection
                if (newVal == null && oldVal != null) {
                    // Clicking the selected button of a ToggleGroup clears the selection.
                    // Reselecting the old toggle keeps exactly one of horizontal or vertical
                    // selected, so the vertical button's selected state, which ControllerAnalyze
                    // binds into the data, always means one of the two orientations.
                    toggleGroupRoiOrientation.selectToggle(oldVal);
                }
            });
            // set roi labels and add rois to viewer
            roiAl.setLabel("Al");
            roiPMMA1.setLabel("PMMA 1");
            roiPMMA2.setLabel("PMMA 2");
            // The overlays are added once for the controller's lifetime; later data changes only
            // show or hide them through setHidden.
            getFramesetView().getOverlays().addAll(roiAl, roiPMMA1, roiPMMA2);
            // add data update listener
            data.addListener((obsVal, oldVal, newVal) -> updateBindings(obsVal, oldVal, newVal));
            // The wrapper listener fires only on later replacements, so this call with a null old
            // value wires up the first data object by hand.
            updateBindings(null, null, getData());
        }
        
        /**
         * Syncing from the old data's PMMA properties is stopped before the new sync starts, so a
         * ROI is never driven by two data objects. A null new value unbinds every label, shows
         * "---" and hides all three ROIs.
         */
        protected void updateBindings(ObservableValue<? extends D> obsVal, D oldVal, D newVal) {
            if (oldVal != null) {
                FxUtil.stopSyncValue(oldVal.roiPMMA1Property(), roiPMMA1::setGeometry);
                FxUtil.stopSyncValue(oldVal.roiPMMA2Property(), roiPMMA2::setGeometry);
            }
            if (newVal != null) {
                // With a single-frame image the maximum frame index is 0, and the frame label then
                // shows "---" instead of the stored frame number.
                labelImageFrame.textProperty().bind(Bindings.when(getFramesetView().maximumFrameIndexProperty().greaterThan(0)).then(newVal.imageFrameProperty().asString()).otherwise("---"));
                labelSDNR.textProperty().bind(FxUtil.finiteString(newVal.sdnrProperty()));
                labelMpvAl.textProperty().bind(FxUtil.finiteString(newVal.mpvAlProperty()));
                labelSdAl.textProperty().bind(FxUtil.finiteString(newVal.sdAlProperty()));
                labelMpvPMMA1.textProperty().bind(FxUtil.finiteString(newVal.mpvPMMA1Property()));
                labelSdPMMA1.textProperty().bind(FxUtil.finiteString(newVal.sdPMMA1Property()));
                labelMpvPMMA2.textProperty().bind(FxUtil.finiteString(newVal.mpvPMMA2Property()));
                labelSdPMMA2.textProperty().bind(FxUtil.finiteString(newVal.sdPMMA2Property()));
                // synchronize PMMA roi geometries with data
                FxUtil.syncValue(newVal.roiPMMA1Property(), roiPMMA1::setGeometry);
                FxUtil.syncValue(newVal.roiPMMA2Property(), roiPMMA2::setGeometry);
                // ROIs become visible only once a data object is present.
                roiAl.setHidden(false);
                roiPMMA1.setHidden(false);
                roiPMMA2.setHidden(false);
            } else {
                // Each text property is unbound before setText, because JavaFX throws when a bound
                // property is set directly.
                labelImageFrame.textProperty().unbind();
                labelSDNR.textProperty().unbind();
                labelMpvAl.textProperty().unbind();
                labelSdAl.textProperty().unbind();
                labelMpvPMMA1.textProperty().unbind();
                labelSdPMMA1.textProperty().unbind();
                labelMpvPMMA2.textProperty().unbind();
                labelSdPMMA2.textProperty().unbind();
                labelImageFrame.setText("---");
                labelSDNR.setText("---");
                labelMpvAl.setText("---");
                labelSdAl.setText("---");
                labelMpvPMMA1.setText("---");
                labelSdPMMA1.setText("---");
                labelMpvPMMA2.setText("---");
                labelSdPMMA2.setText("---");
                roiAl.setHidden(true);
                roiPMMA1.setHidden(true);
                roiPMMA2.setHidden(true);
            }
        }
        
        public D getData() {
            return data.get();
        }
        
        public ReadOnlyObjectProperty<D> dataProperty() {
            return data.getReadOnlyProperty();
        }
        
    }
    
    /**
     * Editable mode. The Al ROI can be moved and resized. The PMMA ROIs can only be dragged along
     * the orientation axis, and dragging them changes the shared distance instead of their own
     * geometry. Thickness, orientation, Al geometry and frame flow from the controls into
     * DataAnalyze through bindings.
     */
    private static class ControllerAnalyze extends Controller<NextActionAnalyze, DataAnalyze> {
        
        private static final DianaIconFactory ICON_FACTORY = DianaIconFactory.getInstance();
        
        ControllerAnalyze(Result result, DataAnalyze data) {
            super(result, data);
        }
        
        /**
         * Order matters. The orientation toggle and the Al geometry are set from the data before
         * the data properties are bound to the toggle and the ROI. Otherwise the bindings would
         * overwrite the data with the panel's defaults, and the initial values captured for the
         * reset tool would be lost.
         */
        @Override
        protected void customize() throws Exception {
            // configure next action buttons
            initNextActionAnalyze(this, getData().validProperty(), null);
            
            // hide info label
            labelInfo.setVisible(false);
            
            selectRoiOrientationToggle(getData().isRoiOrientationVertical());
            
            RectangleRO initialRoiAl = getData().getRoiAl();
            
            // initialize rois
            roiAl.setGeometry(initialRoiAl);
            // The PMMA ROIs are not resizeable because updatePMMARois always copies the Al width
            // and height onto them.
            for (RectangleRoi roi : new RectangleRoi[] {roiAl, roiPMMA1, roiPMMA2}) {
                roi.setSelectable(true);
                roi.setMoveable(true);
                roi.setResizeable(roi == roiAl); // only the Al roi is resizeable
                roi.setDeletable(false); // Deleting rois is not allowed
            }
            
            // add roi position listeners
            roiPMMA1.xProperty().addListener((obsVal, oldVal, newVal) -> roiXListener(roiPMMA1));
            roiPMMA1.yProperty().addListener((obsVal, oldVal, newVal) -> roiYListener(roiPMMA1));
            roiPMMA2.xProperty().addListener((obsVal, oldVal, newVal) -> roiXListener(roiPMMA2));
            roiPMMA2.yProperty().addListener((obsVal, oldVal, newVal) -> roiYListener(roiPMMA2));
            
            // add data bindings
            getData().roiAlProperty().bind(roiAl.geometryProperty());
            // Thickness in the data stays null, and the data therefore invalid, until the combo
            // box holds a value.
            getData().thicknessProperty().bind(comboBoxThickness.valueProperty());
            getData().roiOrientationVerticalProperty().bind(toggleButtonRoiOrientationVertical.selectedProperty());
            // The view's frame index is 0-based and the data's frame is 1-based, so index 0
            // becomes frame 1. A frame change makes DataAnalyze re-measure all three ROIs.
            getData().imageFrameProperty().bind(getFramesetView().frameIndexProperty().add(1));
            
            // The reset tool exists only when an initial Al geometry was found, either from an
            // earlier result or from the defaults.
            if (initialRoiAl != null) {
                // add tool with button for resetting rois to initial state
                int initialRoiDistance = getData().getRoiDistance();
                boolean initialRoiOrientationVertical = getData().isRoiOrientationVertical();
                addTool(new ImageToolCommandBase<FXMLImageController<?>>("RESET_ROIS", this) {

                    {
                        // The button is disabled while the Al geometry, the distance and the
                        // orientation all still equal their captured values. Any one difference
                        // enables it.
                        disableProperty()
                                .bind(Bindings.equal(roiAl.geometryProperty(), initialRoiAl)
                                        .and(Bindings.equal(getData().roiDistanceProperty(), initialRoiDistance))
                                        .and(Bindings.createBooleanBinding(
                                                () -> getData().isRoiOrientationVertical() == initialRoiOrientationVertical,
                                                getData().roiOrientationVerticalProperty())));
                    }

                    @Override
                    public void execute() {
                        // Each of the three steps triggers updatePMMARois. The orientation is
                        // restored through the toggle, and the binding from the toggle carries it
                        // into the data.
                        roiAl.setGeometry(initialRoiAl);
                        getData().setRoiDistance(initialRoiDistance);
                        selectRoiOrientationToggle(initialRoiOrientationVertical);
                    }
                }.asButton("Standard-ROIs wiederherstellen", ICON_FACTORY.getFxCombinedNode(FontAwesome.OBJECT_UNGROUP, FontAwesome.UNDO), null), ImageToolPosition.Main.BOTTOM, 0);
            }
            
            // set default selection to al roi
            getFramesetView().setSelectedRoi(roiAl);
            // set default active tool to roi editor
            setActiveTool("__ROI_EDIT__");
        }
        
        /**
         * Only the toggle is changed here. The data follows through the binding set up in
         * customize, and the deselection guard in initialize keeps one button selected.
         */
        private void selectRoiOrientationToggle(boolean vertical) {
            toggleGroupRoiOrientation.selectToggle(vertical ? toggleButtonRoiOrientationVertical : toggleButtonRoiOrientationHorizontal);
        }
        
        /**
         * In horizontal mode PMMA1 lies to the left of the Al ROI and PMMA2 to the right. Example:
         * Al x=100 and PMMA2 dragged to x=150 gives distance 50, after which updatePMMARois places
         * PMMA1 at x=50. Dragging a PMMA ROI past the Al ROI gives a negative distance, which
         * swaps the two PMMA sides. In vertical mode the x coordinate is forced back to the Al
         * column.
         */
        private void roiXListener(RectangleRoi src) {
            if (!getData().isRoiOrientationVertical()) {
                // change distance
                getData().setRoiDistance(src == roiPMMA1 ? roiAl.getX() - src.getX() : src.getX() - roiAl.getX());
            }else{
                // reset horizontal position
                src.setX(roiAl.getX());
            }
        }
        
        /**
         * Mirror of roiXListener for the vertical axis, where PMMA1 lies above the Al ROI (smaller
         * y) and PMMA2 below it. In horizontal mode the y coordinate is pinned to the Al row.
         */
        private void roiYListener(RectangleRoi src) {
            if (getData().isRoiOrientationVertical()) {
                getData().setRoiDistance(src == roiPMMA1 ? roiAl.getY() - src.getY() : src.getY() - roiAl.getY());
            }else{
                // reset vertical position
                src.setY(roiAl.getY());
            }
            
        }

    }
    
    /**
     * Read-only mode for a stored result. The controls are disabled or hidden, the ROIs appear
     * only on the analyzed frame, and an info text marks that frame.
     */
    private static class ControllerShow extends Controller<NextActionShow, DataShow> {
        
        private static final String INFO_ANALYZED_FRAME = "Dies ist die analysierte Projektion.";
        
        /**
         * True while the viewer shows the 0-based index that matches the stored 1-based frame; it
         * is bound in updateBindings.
         */
        private final BooleanProperty isAnalyzedFrame;
        
        ControllerShow(Result result, DataShow data) {
            super(result, data);
            this.isAnalyzedFrame = new SimpleBooleanProperty(false);
        }
        
        /**
         * The stored frame is 1-based while the viewer expects a 0-based index, so a stored frame
         * 3 opens the viewer at index 2.
         */
        @Override
        protected void customize() {
            initNextActionShow(this);
            // disable combo box and roi orientation
            comboBoxThickness.setDisable(true);
            hBoxRoiOrientation.setVisible(false);
            // bind info label
            labelInfo.textProperty().bind(Bindings.when(isAnalyzedFrame.and(getFramesetView().maximumFrameIndexProperty().greaterThan(0))).then(INFO_ANALYZED_FRAME).otherwise(""));
            // set default frame
            getFramesetView().setTargetFrameIndex(data.get().getImageFrame() - 1);
        }

        /**
         * Calls the base method first so that labels and PMMA syncing are rebound, then adds the
         * show-only bindings. A null value undoes exactly those bindings.
         */
        @Override
        protected void updateBindings(ObservableValue<? extends DataShow> obsVal, DataShow oldVal, DataShow newVal) {
            super.updateBindings(obsVal, oldVal, newVal);
            if (newVal != null) {
                // Rebuilt whenever the stored frame changes. For a stored frame 3, the predicate
                // accepts only frame index 2, so all three ROIs are drawn on that frame alone.
                ObjectBinding<IntPredicate> appearsOnFrame = Bindings.createObjectBinding(
                        () -> (frame -> frame == newVal.getImageFrame() - 1),
                        newVal.imageFrameProperty());
                roiAl.bindGeometry(newVal.roiAlProperty());
                roiAl.appearsOnFrameProperty().bind(appearsOnFrame);
                roiPMMA1.appearsOnFrameProperty().bind(appearsOnFrame);
                roiPMMA2.appearsOnFrameProperty().bind(appearsOnFrame);
                // The combo box is disabled in customize and only mirrors the stored thickness
                // here.
                comboBoxThickness.valueProperty().bind(newVal.thicknessProperty());
                isAnalyzedFrame.bind(Bindings.equal(getFramesetView().frameIndexProperty(), newVal.imageFrameProperty().subtract(1)));
            } else {
                roiAl.unbindGeometry();
                roiAl.appearsOnFrameProperty().unbind();
                roiPMMA1.appearsOnFrameProperty().unbind();
                roiPMMA2.appearsOnFrameProperty().unbind();
                comboBoxThickness.valueProperty().unbind();
                isAnalyzedFrame.unbind();
            }
        }
        
    }
    
    /**
     * Holds one measurement set as JavaFX properties: the frame, mean and SD for each ROI, the
     * three ROI geometries and the thickness. SDNR and validity are bindings over these and are
     * never set directly.
     */
    private static abstract class Data {
        
        /**
         * Row keys of the stored CSV. DataShow reads with the same keys, so changing a key makes
         * previously stored results unreadable.
         */
        protected static final String
                ID_THICKNESS = "Dicke",
                ID_IMAGE_FRAME = "Frame",
                ID_MPV_AL = "Mittlerer Pixelwert Al",
                ID_SD_AL = "Standardabweichung Al",
                ID_MPV_PMMA1 = "Mittlerer Pixelwert PMMA 1",
                ID_SD_PMMA1 = "Standardabweichung PMMA 1",
                ID_MPV_PMMA2 = "Mittlerer Pixelwert PMMA 2",
                ID_SD_PMMA2 = "Standardabweichung PMMA 2";
        
        /**
         * 1-based frame number and starts at 1; views and pixel access subtract 1.
         */
        protected final ReadOnlyIntegerWrapper
                imageFrame;
        /**
         * NaN marks a value that has not been measured.
         */
        protected final ReadOnlyDoubleWrapper
                mpvAl,
                sdAl,
                mpvPMMA1,
                sdPMMA1,
                mpvPMMA2,
                sdPMMA2,
                sdnr;
        protected final ReadOnlyObjectWrapper<RectangleRO>
                roiAl,
                roiPMMA1,
                roiPMMA2;
        protected final ReadOnlyObjectWrapper<Thickness> thickness;

        protected final ReadOnlyBooleanWrapper valid;
        
        /**
         * With all measurements starting as NaN, sdnr stays NaN and valid stays false until every
         * ROI has been measured successfully.
         */
        Data() {
            this.imageFrame = new ReadOnlyIntegerWrapper(1);
            this.mpvAl = new ReadOnlyDoubleWrapper(Double.NaN);
            this.sdAl = new ReadOnlyDoubleWrapper(Double.NaN);
            this.mpvPMMA1 = new ReadOnlyDoubleWrapper(Double.NaN);
            this.sdPMMA1 = new ReadOnlyDoubleWrapper(Double.NaN);
            this.mpvPMMA2 = new ReadOnlyDoubleWrapper(Double.NaN);
            this.sdPMMA2 = new ReadOnlyDoubleWrapper(Double.NaN);
            this.sdnr = new ReadOnlyDoubleWrapper(Double.NaN);
            this.roiAl = new ReadOnlyObjectWrapper<>(null);
            this.roiPMMA1 = new ReadOnlyObjectWrapper<>(null);
            this.roiPMMA2 = new ReadOnlyObjectWrapper<>(null);
            this.thickness = new ReadOnlyObjectWrapper<>(null);
            this.valid = new ReadOnlyBooleanWrapper(false);
            // compute sdnr from the roi measurements
            sdnr.bind(Bindings.createDoubleBinding(() -> {
                double _mpvAl = getMpvAl();
                double _sdAl = getSdAl();
                double _mpvPMMA1 = getMpvPMMA1();
                double _sdPMMA1 = getSdPMMA1();
                double _mpvPMMA2 = getMpvPMMA2();
                double _sdPMMA2 = getSdPMMA2();
                // Any non-finite input gives NaN. If both SDs are zero, Java division yields
                // Infinity when the means differ and NaN when they are equal.
                if (Double.isFinite(_mpvAl) && Double.isFinite(_sdAl) && Double.isFinite(_mpvPMMA1) && Double.isFinite(_sdPMMA1) && Double.isFinite(_mpvPMMA2) && Double.isFinite(_sdPMMA2)) {
                    final double _mpvPMMA = 0.5 * (_mpvPMMA1 + _mpvPMMA2);
                    final double _sdPMMA = 0.5 * (_sdPMMA1 + _sdPMMA2);
                    return Math.abs(_mpvPMMA - _mpvAl) / Math.sqrt((Math.pow(_sdPMMA, 2) + Math.pow(_sdAl, 2)) / 2.0);
                } else {
                    return Double.NaN;
                }
            }, mpvAl, sdAl, mpvPMMA1, sdPMMA1, mpvPMMA2, sdPMMA2));
            // add data requirements
            valid.bind(FxUtil.isPositive(imageFrame)
                    .and(FxUtil.isFinite(mpvAl))
                    .and(FxUtil.isFinite(sdAl))
                    .and(FxUtil.isFinite(mpvPMMA1))
                    .and(FxUtil.isFinite(sdPMMA1))
                    .and(FxUtil.isFinite(mpvPMMA2))
                    .and(FxUtil.isFinite(sdPMMA2))
                    .and(FxUtil.isFinite(sdnr))
                    .and(Bindings.isNotNull(roiAl))
                    .and(Bindings.isNotNull(roiPMMA1))
                    .and(Bindings.isNotNull(roiPMMA2))
                    .and(Bindings.isNotNull(thickness)));
        }
        
        /**
         * The row keys differ from the CSV IDs. SDNR is written here but not to the CSV, because
         * loading recomputes it from the stored measurements.
         */
        public void saveTo(ExcelWorkbook.Sheet sheet) {
            sheet.addRow("THICKNESS", getThickness().name());
            sheet.addRow("IMAGE_FRAME", getImageFrame());
            sheet.addRow("SDNR", getSDNR());
            sheet.addRow("MPV_AL", getMpvAl());
            sheet.addRow("SD_AL", getSdAl());
            sheet.addRow("MPV_PMMA1", getMpvPMMA1());
            sheet.addRow("SD_PMMA1", getSdPMMA1());
            sheet.addRow("MPV_PMMA2", getMpvPMMA2());
            sheet.addRow("SD_PMMA2", getSdPMMA2());
        }
        
        public int getImageFrame() {
            return imageFrame.get();
        }
        
        public ReadOnlyIntegerProperty imageFrameProperty() {
            return imageFrame.getReadOnlyProperty();
        }
        
        public double getMpvAl() {
            return mpvAl.get();
        }
        
        public ReadOnlyDoubleProperty mpvAlProperty() {
            return mpvAl.getReadOnlyProperty();
        }
        
        public double getSdAl() {
            return sdAl.get();
        }
        
        public ReadOnlyDoubleProperty sdAlProperty() {
            return sdAl.getReadOnlyProperty();
        }
        
        public double getMpvPMMA1() {
            return mpvPMMA1.get();
        }
        
        public ReadOnlyDoubleProperty mpvPMMA1Property() {
            return mpvPMMA1.getReadOnlyProperty();
        }
        
        public double getSdPMMA1() {
            return sdPMMA1.get();
        }
        
        public ReadOnlyDoubleProperty sdPMMA1Property() {
            return sdPMMA1.getReadOnlyProperty();
        }
        
        public double getMpvPMMA2() {
            return mpvPMMA2.get();
        }
        
        public ReadOnlyDoubleProperty mpvPMMA2Property() {
            return mpvPMMA2.getReadOnlyProperty();
        }
        
        public double getSdPMMA2() {
            return sdPMMA2.get();
        }
        
        public ReadOnlyDoubleProperty sdPMMA2Property() {
            return sdPMMA2.getReadOnlyProperty();
        }
        
        public double getSDNR() {
            return sdnr.get();
        }
        
        public ReadOnlyDoubleProperty sdnrProperty() {
            return sdnr.getReadOnlyProperty();
        }
        
        public RectangleRO getRoiAl() {
            return roiAl.get();
        }
        
        public ReadOnlyObjectProperty<RectangleRO> roiAlProperty() {
            return roiAl.getReadOnlyProperty();
        }
        
        public RectangleRO getRoiPMMA1() {
            return roiPMMA1.get();
        }
        
        public ReadOnlyObjectProperty<RectangleRO> roiPMMA1Property() {
            return roiPMMA1.getReadOnlyProperty();
        }
        
        public RectangleRO getRoiPMMA2() {
            return roiPMMA2.get();
        }
        
        public ReadOnlyObjectProperty<RectangleRO> roiPMMA2Property() {
            return roiPMMA2.getReadOnlyProperty();
        }
        
        public Thickness getThickness() {
            return thickness.get();
        }
        
        public ReadOnlyObjectProperty<Thickness> thicknessProperty() {
            return thickness.getReadOnlyProperty();
        }
        
        public boolean isValid() {
            return valid.get();
        }
        
        public ReadOnlyBooleanProperty validProperty() {
            return valid.getReadOnlyProperty();
        }
        
        /**
         * Compares every stored value except sdnr and valid, which are derived from the compared
         * ones. Boxed Double.equals treats NaN as equal to NaN, so two unmeasured data objects
         * compare equal, while 0.0 and -0.0 do not.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            } else if (obj instanceof Data) {
                Data that = (Data) obj;
                return Objects.equals(this.imageFrame.get(), that.imageFrame.get())
                        && Objects.equals(this.mpvAl.get(), that.mpvAl.get())
                        && Objects.equals(this.sdAl.get(), that.sdAl.get())
                        && Objects.equals(this.mpvPMMA1.get(), that.mpvPMMA1.get())
                        && Objects.equals(this.sdPMMA1.get(), that.sdPMMA1.get())
                        && Objects.equals(this.mpvPMMA2.get(), that.mpvPMMA2.get())
                        && Objects.equals(this.sdPMMA2.get(), that.sdPMMA2.get())
                        && Objects.equals(roiAl.get(), that.roiAl.get())
                        && Objects.equals(roiPMMA1.get(), that.roiPMMA1.get())
                        && Objects.equals(roiPMMA2.get(), that.roiPMMA2.get())
                        && Objects.equals(this.thickness.get(), that.thickness.get());
            } else {
                return false;
            }
        }
        
        @Override
        public int hashCode() {
            // Uses the same fields as equals, so objects that are equal have equal hashes.
            int hash = 7;
            hash = 59 * hash + Objects.hashCode(this.imageFrame.get());
            hash = 59 * hash + Objects.hashCode(this.mpvAl.get());
            hash = 59 * hash + Objects.hashCode(this.sdAl.get());
            hash = 59 * hash + Objects.hashCode(this.mpvPMMA1.get());
            hash = 59 * hash + Objects.hashCode(this.sdPMMA1.get());
            hash = 59 * hash + Objects.hashCode(this.mpvPMMA2.get());
            hash = 59 * hash + Objects.hashCode(this.sdPMMA2.get());
            hash = 59 * hash + Objects.hashCode(this.roiAl.get());
            hash = 59 * hash + Objects.hashCode(this.roiPMMA1.get());
            hash = 59 * hash + Objects.hashCode(this.roiPMMA2.get());
            hash = 59 * hash + Objects.hashCode(this.thickness.get());
            return hash;
        }
        
    }
    
    /**
     * Analyze-time data. Its listeners rebuild the PMMA ROIs from the Al ROI, distance and
     * orientation. They also re-read pixel statistics whenever a ROI or the frame changes, so the
     * measurements always match the current geometry.
     */
    private static class DataAnalyze extends Data {
        
        /**
         * Offset in pixels between the Al origin and each PMMA origin along the chosen axis.
         */
        private final IntegerProperty roiDistance;
        private final BooleanProperty roiOrientationVertical;
        
        /**
         * A change of the Al ROI rebuilds both PMMA ROIs, and setting those fires their own
         * listeners below, which re-measure them. One Al edit therefore updates all six
         * measurements.
         */
        DataAnalyze(DicomImage dicomImage) throws IOException {
            this.roiDistance = new SimpleIntegerProperty();
            this.roiOrientationVertical = new SimpleBooleanProperty();
            // add roi position listener
            roiAl.addListener((obsVal, oldVal, newVal) -> updatePMMARois());
            roiDistance.addListener((obsVal, oldVal, newVal) -> updatePMMARois());
            roiOrientationVertical.addListener((obsVal, oldVal, newVal) -> updatePMMARois());
            // get frameset
            DicomImageFrameset dicomFrameset = dicomImage.getFrames();
            // add mpv/sd updater
            imageFrame.addListener((obsVal, oldVal, newVal) -> roiMpvSdUpdater(dicomFrameset));
            roiAl.addListener((obsVal, oldVal, newVal) -> roiMpvSdUpdater(dicomFrameset, newVal, mpvAl, sdAl));
            roiPMMA1.addListener((obsVal, oldVal, newVal) -> roiMpvSdUpdater(dicomFrameset, newVal, mpvPMMA1, sdPMMA1));
            roiPMMA2.addListener((obsVal, oldVal, newVal) -> roiMpvSdUpdater(dicomFrameset, newVal, mpvPMMA2, sdPMMA2));
        }
        
        /**
         * Example: Al (100,200,40,40) with distance 60 gives PMMA1 (40,200) and PMMA2 (160,200)
         * horizontally, or (100,140) and (100,260) vertically, all 40x40. A missing Al ROI or a
         * runtime error clears both PMMA ROIs, which also invalidates the data.
         */
        private void updatePMMARois() {
            try {
                RectangleRO _roiAl = getRoiAl();
                if (_roiAl != null) {
                    int _dist = getRoiDistance();
                    if (isRoiOrientationVertical()) {
                        this.roiPMMA1.set(new RectangleRO(_roiAl.getX(), _roiAl.getY() - _dist, _roiAl.getWidth(), _roiAl.getHeight()));
                        this.roiPMMA2.set(new RectangleRO(_roiAl.getX(), _roiAl.getY() + _dist, _roiAl.getWidth(), _roiAl.getHeight()));
                    } else {
                        this.roiPMMA1.set(new RectangleRO(_roiAl.getX() - _dist, _roiAl.getY(), _roiAl.getWidth(), _roiAl.getHeight()));
                        this.roiPMMA2.set(new RectangleRO(_roiAl.getX() + _dist, _roiAl.getY(), _roiAl.getWidth(), _roiAl.getHeight()));
                    }
                    return;
                }
            } catch (RuntimeException ex) {
                LOG.log(Level.WARNING, "error while updating PMMA rois", ex);
            }
            // reset rois if the Al roi is missing or an error occurs
            roiPMMA1.set(null);
            roiPMMA2.set(null);
        }
        
        /**
         * Re-measures all three ROIs on the current frame with their current geometry.
         */
        private void roiMpvSdUpdater(DicomImageFrameset dicomFrameset) {
            roiMpvSdUpdater(dicomFrameset, roiAl.get(), mpvAl, sdAl);
            roiMpvSdUpdater(dicomFrameset, roiPMMA1.get(), mpvPMMA1, sdPMMA1);
            roiMpvSdUpdater(dicomFrameset, roiPMMA2.get(), mpvPMMA2, sdPMMA2);
        }
        
        /**
         * Measures only a ROI lying fully inside the image bounds, reading pixels of the 0-based
         * frame. A null or outside ROI, or an IOException or RuntimeException while reading, sets
         * both values to NaN, and that NaN carries through to sdnr and valid.
         */
        private void roiMpvSdUpdater(DicomImageFrameset dicomFrameset, RectangleRO roi, WritableDoubleValue mpv, WritableDoubleValue sd) {
            try {
                if (roi != null && ShapeUtils.contains(dicomFrameset.getDicomImage().getImageSize().getBounds(), roi.toRectangle())) {
                    DicomImagePixels.Statistics stats = dicomFrameset.getPixels(getImageFrame() - 1).getStatistics(roi.toRectangle());
                    mpv.set(stats.getMeanPV());
                    sd.set(stats.getSD());
                    return;
                }
            } catch (IOException | RuntimeException ex) {
                LOG.log(Level.WARNING, "error while updating measurements due to changed ROI", ex);
            }
            // reset values if error occurs or parameters are invalid
            mpv.set(Double.NaN);
            sd.set(Double.NaN);
        }
        
        /**
         * Writes the CSV first and throws if storing fails, so the ROIs are saved only after the
         * data. They are saved in the order Al, PMMA1, PMMA2, which DataShow.loadFrom depends on.
         */
        public void saveTo(Result result) throws IOException {
            // store results
            CsvDataStructure csvData = new CsvDataStructure();
            csvData.addRow(ID_THICKNESS, getThickness().name());
            csvData.addRow(ID_IMAGE_FRAME, getImageFrame());
            csvData.addRow(ID_MPV_AL, getMpvAl());
            csvData.addRow(ID_SD_AL, getSdAl());
            csvData.addRow(ID_MPV_PMMA1, getMpvPMMA1());
            csvData.addRow(ID_SD_PMMA1, getSdPMMA1());
            csvData.addRow(ID_MPV_PMMA2, getMpvPMMA2());
            csvData.addRow(ID_SD_PMMA2, getSdPMMA2());
            final Result.ResultFile resultFile = result.getResultFile("std", "data");
            boolean success = csvData.storeAsCSV(resultFile);
            if (!success) {
                throw new IOException("failed to store data in " + resultFile);
            }
            saveRoiResult(result, getRoiAl(), getRoiPMMA1(), getRoiPMMA2());
        }
        
        public int getRoiDistance() {
            return roiDistance.get();
        }
        
        public void setRoiDistance(int roiDistance) {
            this.roiDistance.set(roiDistance);
        }
        
        /**
         * Exposed writable so the controller can set it from PMMA drags and compare it in the
         * reset tool's binding.
         */
        public IntegerProperty roiDistanceProperty() {
            return roiDistance;
        }
        
        public boolean isRoiOrientationVertical() {
            return roiOrientationVertical.get();
        }
        
        public void setRoiOrientationVertical(boolean roiOrientationVertical) {
            this.roiOrientationVertical.set(roiOrientationVertical);
        }
        
        public BooleanProperty roiOrientationVerticalProperty() {
            return roiOrientationVertical;
        }
        
        //<editor-fold defaultstate="collapsed" desc="binding setters/getters">
        public void setImageFrame(int imageFrame) {
            this.imageFrame.set(imageFrame);
        }
        
        /**
         * The wrapper is itself a writable property, so this override hands out the wrapper so the
         * controller can bind the frame to the viewer.
         */
        @Override
        public IntegerProperty imageFrameProperty() {
            return (IntegerProperty) imageFrame;
        }
        
        public void setRoiAl(RectangleRO roiAl) {
            this.roiAl.set(roiAl);
        }
        
        /**
         * Writable for the same reason as imageFrameProperty: ControllerAnalyze binds it to the Al
         * ROI geometry.
         */
        @Override
        public ObjectProperty<RectangleRO> roiAlProperty() {
            return (ObjectProperty<RectangleRO>) roiAl;
        }
        
        public void setThickness(Thickness thickness) {
            this.thickness.set(thickness);
        }

        /**
         * Writable so ControllerAnalyze can bind it to the combo box value.
         */
        @Override
        public ObjectProperty<Thickness> thicknessProperty() {
            return (ObjectProperty<Thickness>) thickness;
        }
        //</editor-fold>
        
    }
    
    /**
     * Show-time data filled once from a stored result. Its plain properties are never bound, so
     * only sdnr and valid change, and only as bindings over the loaded values.
     */
    private static class DataShow extends Data {
        
        DataShow(Result result) throws IOException {
            loadFrom(result);
        }
        
        /**
         * Reads values by the Data IDs. An unknown thickness name makes Thickness.valueOf throw
         * IllegalArgumentException. The ROI list must hold exactly three non-null entries, in the
         * order DataAnalyze.saveTo wrote them; otherwise an IOException is thrown.
         */
        private void loadFrom(Result result) throws IOException {
            CsvDataStructure csvData = new CsvDataStructure();
            final Result.ResultFile resultFile = result.getResultFile("std", "data");
            csvData.loadFromCSV(resultFile);
            thickness.set(Thickness.valueOf(csvData.getAsString(ID_THICKNESS)));
            imageFrame.set(csvData.getAsInt(ID_IMAGE_FRAME));
            mpvAl.set(csvData.getAsDouble(ID_MPV_AL));
            sdAl.set(csvData.getAsDouble(ID_SD_AL));
            mpvPMMA1.set(csvData.getAsDouble(ID_MPV_PMMA1));
            sdPMMA1.set(csvData.getAsDouble(ID_SD_PMMA1));
            mpvPMMA2.set(csvData.getAsDouble(ID_MPV_PMMA2));
            sdPMMA2.set(csvData.getAsDouble(ID_SD_PMMA2));
            // load rois
            final List<RectangleRO> rois = loadRoiResult(result);
            if (rois.size() == 3) {
                roiAl.set(rois.get(0));
                roiPMMA1.set(rois.get(1));
                roiPMMA2.set(rois.get(2));
                if (roiAl.get() == null || roiPMMA1.get() == null || roiPMMA2.get() == null) {
                    throw new IOException("ROIs in SDNR dataset must not be null.");
                }
            } else {
                throw new IOException("invalid number of ROIs in dataset (expected three but got " + rois.size() + ")");
            }
        }
        
    }
    
    /**
     * name() is what the CSV, the export sheet and the non-readable result tag store, so renaming
     * a constant breaks reading older results. toString supplies the combo box text and the
     * human-readable tag.
     */
    public static enum Thickness {

        //<editor-fold defaultstate="collapsed" desc="PMMA-Platten unterschiedlicher Dicke">
        MM20("20 mm PMMA"),
        MM30("30 mm PMMA"),
        MM40("40 mm PMMA"),
        MM46("46 mm PMMA"),
        MM50("50 mm PMMA"),
        MM60("60 mm PMMA"),
        MM70("70 mm PMMA");
        //</editor-fold>
        private final String text;

        private Thickness(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

    }
    
    private static final Logger LOG = Logger.getLogger(AmJaehrlTomoSDNRQSP22.class.getName());
    
    /**
     * Identifier returned to the module framework; stored results are presumably located through
     * it, so it should stay stable.
     */
    @Override
    public String getAnalyzerID() {
        return "am_jaehrlich_tomoqsp2022_sdnr";
    }
    
    @Override
    public String getAnalyzerName() {
        return "Jährl. Tomo SDNR (QS-P 2022)";
    }
    
    @Override
    public AnalysisInterval getInterval() {
        return AnalysisInterval.Yearly;
    }
    
    /**
     * "std" is the only result id and is also the id passed to getResultFile when saving and
     * loading.
     */
    @Override
    public ArrayList<String> getPossibleResultIds() {
        final ArrayList<String> resultIds = new ArrayList<>();
        resultIds.add("std");
        return resultIds;
    }
    
    /**
     * Accepts every data object; no check is made here.
     */
    @Override
    public boolean isSuitableFor(DicomDataObject ddo) {
        return true;
    }
    
    /**
     * Any malformed stored result surfaces as an exception from the DataShow constructor before a
     * controller is built.
     */
    @Override
    protected NextActionShow showResults() throws Exception {
        final Result result = getResult();
        final DataShow data = new DataShow(result);
        ControllerShow controller = new ControllerShow(result, data);
        return controller.showAndReturnNextAction();
    }
    
    /**
     * Previous ROIs are tried first and the defaults are used only when they fail. Results are
     * written only when getNextAction returns null, and the JPEG stack is saved before the data.
     */
    @Override
    protected NextActionAnalyze analyze() throws Exception {
        final DicomImage image = getDDO().getDicomImage();
        final DataAnalyze data = new DataAnalyze(image);
        // find and load previous results
        if (!loadPrevRois(data)) {
            // find initial geometry of the ROI if no results could be found
            initDefaultRois(data);
        }
        ControllerAnalyze controller = new ControllerAnalyze(getResult(), data);
        controller.show();
        NextActionAnalyze nextAction = controller.getNextAction();
        if (nextAction == null) {
            saveJpegStackResultWithProgress(image.getFrames());
            data.saveTo(getResult());
        }
        return nextAction;
    }
    
    /**
     * Reloads the stored result rather than using live data and returns the fixed identifier for
     * the written sheet.
     */
    @Override
    public String exportResult(Result result, ExcelWorkbook.Sheet sheet) throws IOException {
        DataShow data = new DataShow(result);
        data.saveTo(sheet);
        return "JT_SDNR_QSP22";
    }
    
    @Override
    public boolean hasResultTag() {
        return true;
    }
    
    /**
     * DataShow either loads a thickness or throws, so the null branch guards only against a
     * missing value. The tag is the display text when humanReadable is set and the constant name
     * otherwise.
     */
    @Override
    public String getResultTag(Result result, boolean humanReadable) throws IOException {
        DataShow data = new DataShow(result);
        Thickness thickness = data.getThickness();
        return thickness != null ? (humanReadable ? thickness.toString() : thickness.name()) : null;
    }
    
    /**
     * Centres a 10 mm square Al ROI and lines the PMMA ROIs up along the shorter image side.
     * Example: a 2000x1000 image where 10 mm converts to 100 px and 20 mm to 200 px. The Al ROI is
     * 100x100 at (950,450), the orientation is vertical, and the distance is 100+200=300, giving
     * PMMA ROIs at y=150 and y=750. The values 100 and 200 are passed as the conversion defaults.
     */
    private void initDefaultRois(DataAnalyze data) {
        final DicomImageSize imageSize = getDDO().getDicomImage().getImageSize();
        final java.awt.Rectangle roiAl = new java.awt.Rectangle();
        roiAl.width = imageSize.convMMToPixelXOrDefault(DEFAULT_ROI_SIZE, 0, (int) Math.round(100.0));
        roiAl.height = imageSize.convMMToPixelYOrDefault(DEFAULT_ROI_SIZE, 0, (int) Math.round(100.0));
        roiAl.x = (imageSize.getPixelCountX() - roiAl.width) / 2;
        roiAl.y = (imageSize.getPixelCountY() - roiAl.height) / 2;
        final boolean vertical = imageSize.getPixelCountX() > imageSize.getPixelCountY();
        final int dist = vertical
                ? roiAl.height + imageSize.convMMToPixelYOrDefault(DEFAULT_ROI_DISTANCE, 0, (int) Math.round(200.0))
                : roiAl.width + imageSize.convMMToPixelXOrDefault(DEFAULT_ROI_DISTANCE, 0, (int) Math.round(200.0));
        data.setRoiAl(RectangleRO.of(roiAl));
        data.setRoiOrientationVertical(vertical);
        data.setRoiDistance(dist);
    }
    
    /**
     * Reuses the layout of the newest result for the same mid and date. Only the Al ROI is
     * refitted to the current image; orientation and distance come from the unfitted earlier ROIs.
     * Returns false, so analyze falls back to the defaults, when no result exists, loading fails
     * or any check below fails.
     */
    private boolean loadPrevRois(DataAnalyze data) {
        // find newest result for the same mid and date
        final Result prevResult = getResult().findNewestResultForSameMidAndDate(null, this);
        if (prevResult != null) {
            try {
                DataShow prevData = new DataShow(prevResult);
                final RectangleRO prevRoiAl = prevData.getRoiAl();
                final RectangleRO prevRoiPMMA1 = prevData.getRoiPMMA1();
                final RectangleRO prevRoiPMMA2 = prevData.getRoiPMMA2();
                if (prevRoiAl == null || prevRoiPMMA1 == null || prevRoiPMMA2 == null) {
                    return false;
                }
                // adjust ROI size and position to match validity bounds
                final RectangleRO roiAl = Misc.fitRoiToImage(prevRoiAl, getDDO().getDicomImage().getImageSize());
                // The fitted Al ROI must be larger than 50 pixels in each dimension to be reused.
                if (roiAl != null && roiAl.getWidth() > 50 && roiAl.getHeight() > 50) {
                    // determine orientation
                    final boolean vertical = prevRoiAl.getX() == prevRoiPMMA1.getX() && prevRoiAl.getX() == prevRoiPMMA2.getX();
                    final boolean horizontal = prevRoiAl.getY() == prevRoiPMMA1.getY() && prevRoiAl.getY() == prevRoiPMMA2.getY();
                    if (vertical != horizontal) {
                        // determine distances
                        final int dist1 = vertical ? prevRoiAl.getY() - prevRoiPMMA1.getY() : prevRoiAl.getX() - prevRoiPMMA1.getX();
                        final int dist2 = vertical ? prevRoiPMMA2.getY() - prevRoiAl.getY() : prevRoiPMMA2.getX() - prevRoiAl.getX();
                        // set data
                        if (dist1 == dist2) { // distances must be equal
                            data.setRoiAl(roiAl);
                            data.setRoiOrientationVertical(vertical);
                            data.setRoiDistance(dist1);
                            return true;
                        }
                    }
                }
            } catch (IOException | RuntimeException ex) {
                LOG.log(Level.WARNING, "failed to load previous analysis data from " + prevResult, ex);
                return false;
            }
        }
        return false;
    }
    
}
