/*
 * Computes a signal-difference-to-noise ratio from two square ROIs, labelled Al and PMMA, on the
 * first frame of a single-slice DICOM image, and stores, shows and exports the result. analyze()
 * finds a rectangular area through the Locator, or uses a centred default area, and hands it to a
 * DataAnalyze. DataAnalyze splits the area into two ROIs and measures mean and standard deviation
 * in each. ControllerAnalyze lets the user edit the area, while JavaFX bindings keep the ROIs and
 * values up to date. The result is saved under "std", and also under "auto" when detection
 * succeeded; showResults(), exportResult() and getResultTag() read it back through DataShow.
 */
package de.norraren.ikr.diana.image.analyzermodule.shared;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImage;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageFrameset;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImagePixels;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageSize;
import de.norraren.ikr.base.gui.elements.GeometricRoi;
import de.norraren.ikr.base.gui.elements.RectangleRoi;
import de.norraren.ikr.base.util.RectangleRO;
import de.norraren.ikr.base.util.ShapeUtils;
import de.norraren.ikr.diana.core.model.CsvDataStructure;
import de.norraren.ikr.diana.core.model.DicomDataObject;
import de.norraren.ikr.diana.core.model.ExcelWorkbook;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.core.model.UserType;
import de.norraren.ikr.diana.gui.util.Dialogs;
import de.norraren.ikr.diana.gui.util.FxUtil;
import de.norraren.ikr.diana.image.analyzermodule.AnalyzerModule;
import de.norraren.ikr.diana.image.analyzermodule.NextActionAnalyze;
import de.norraren.ikr.diana.image.analyzermodule.NextActionShow;
import de.norraren.ikr.diana.image.util.Locator;
import de.norraren.ikr.diana.network.interfacemc.MammoControlInterfaceException;
import de.norraren.ikr.diana.network.interfacemc.MammoControlInterfaceFactory;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WritableDoubleValue;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.stage.WindowEvent;

/**
 * Base for SDNR analyzer modules; each subclass supplies the selectable PMMA thicknesses and an
 * export id. The "std" result holds the user's accepted analysis and "auto" holds the
 * automatically detected one.
 */
public abstract class AaSDNR extends AnalyzerModule {

    /* ROI sizes */

    private static final int ROI_SIZE_REGULAR = 200;
    /**
     * Edge length in pixels of each square measurement ROI. The small size is used when either
     * pixel spacing is above the spacing cutoff or either pixel count is below the count cutoff
     * (see getRoiSize).
     */
    private static final int ROI_SIZE_SMALL = 180;
    private static final double ROI_SIZE_PIXEL_SIZE_CUTOFF = 0.09;
    private static final int ROI_SIZE_PIXEL_COUNT_CUTOFF = 600;

    /* Prefill area values */

    private static final double DEFAULT_AREA_BREADTH = 21;
    /**
     * Breadth and length in millimetres of the default area used when detection fails, converted
     * to pixels in makeDefaultArea; the border is kept in pixels on every side.
     */
    private static final double DEFAULT_AREA_LENGTH = 42;
    private static final int DEFAULT_AREA_MINIMUM_BORDER = 10;

    /**
     * Shared view logic for both dialogs. N is the next-action type the dialog returns and D is
     * the data it displays. The three overlay ROIs are owned here and are only bound to, or copied
     * from, the data's geometry properties.
     */
    @SuppressWarnings("unchecked")
    private static abstract class Controller<N, D extends Data> extends AnalyzerModule.BaseController<N> {
        /* View members */
        
        @FXML
        private Label labelThickness;
        /**
         * Controls whose visibility also drives the visibility and layout space of their labels
         * (see initialize).
         */
        @FXML
        protected ComboBox<Thickness> comboBoxThickness;
        @FXML
        private Label labelToggleAlPMMA;
        @FXML
        protected CheckBox checkBoxToggleAlPMMA;
        @FXML
        private Label labelDisplaySelection;
        @FXML
        protected CheckBox checkBoxToggleAuto;
        @FXML
        private Label labelSDNR;
        @FXML
        private Label labelMpvAl;
        @FXML
        private Label labelSdAl;
        @FXML
        private Label labelMpvPMMA;
        @FXML
        private Label labelSdPMMA;
        @FXML
        protected Label labelInfoAuto;

        /* ROI members */
        
        protected final RectangleRoi roiArea;
        /**
         * Overlays for the whole area and for the two derived measurement ROIs; all three are
         * added to the frameset view in initialize.
         */
        protected final RectangleRoi roiAl;
        protected final RectangleRoi roiPMMA;

        /* Object members */
        
        private final Thickness[] thicknessValues;
        /**
         * Currently displayed data. ControllerAnalyze keeps it fixed, while ControllerShow binds
         * it so it switches between user and automatic data.
         */
        protected final ReadOnlyObjectWrapper<D> data;

        /**
         * 
         * @param thicknessValues may be null; in case the class has no thickness at all
         */
        Controller(Result result, D data, Thickness[] thicknessValues) {
            // Only stores state; every binding is made later in initialize and customize, once the
            // injected view members exist.
            super(result);
            this.data = new ReadOnlyObjectWrapper<>(data);
            this.thicknessValues = thicknessValues;
            this.roiArea =  new RectangleRoi();
            this.roiAl = new RectangleRoi();
            this.roiPMMA = new RectangleRoi();
        }

        /**
         * Loads the right-hand panel first so the injected labels and controls exist before they
         * are bound. Each label's visible and managed state, and each control's managed state,
         * follows the control's visible state, so hiding a control also removes its label and
         * frees its layout space.
         */
        @Override
        protected void initialize() throws IOException {
            setRightNode("FXMLAaSDNR");
            
            /* Controller initialization */
            
            labelThickness.visibleProperty().bind(comboBoxThickness.visibleProperty());
            labelThickness.managedProperty().bind(comboBoxThickness.visibleProperty());
            comboBoxThickness.managedProperty().bind(comboBoxThickness.visibleProperty());
            if(thicknessValues != null) {
                comboBoxThickness.getItems().addAll(thicknessValues);
            }
            labelToggleAlPMMA.visibleProperty().bind(checkBoxToggleAlPMMA.visibleProperty());
            labelToggleAlPMMA.managedProperty().bind(checkBoxToggleAlPMMA.visibleProperty());
            checkBoxToggleAlPMMA.managedProperty().bind(checkBoxToggleAlPMMA.visibleProperty());
            labelDisplaySelection.visibleProperty().bind(checkBoxToggleAuto.visibleProperty());
            labelDisplaySelection.managedProperty().bind(checkBoxToggleAuto.visibleProperty());
            checkBoxToggleAuto.managedProperty().bind(checkBoxToggleAuto.visibleProperty());
            
            /* ROI initialization */
            
            roiAl.setLabel("Al");
            roiPMMA.setLabel("PMMA");

            // The overlays must be on the view before updateBindings binds their geometry and
            // hidden state to the current data.
            this.getFramesetView().getOverlays().addAll(roiArea, roiAl, roiPMMA);
            updateBindings(null, null, getData());
        }

        /**
         * Binds the result labels and both measurement overlays to newVal. FxUtil.finiteString is
         * used for every value because the measurements are NaN until both ROIs exist. With null,
         * every label is unbound and shows "---" and both ROIs are hidden. An overlay hides itself
         * whenever its ROI property in the data is null.
         */
        protected void updateBindings(ObservableValue<? extends D> obsVal, D oldVal, D newVal) {
            if(newVal != null) {
                labelSDNR.textProperty().bind(FxUtil.finiteString(newVal.sdnrProperty()));
                labelMpvAl.textProperty().bind(FxUtil.finiteString(newVal.mpvAlProperty()));
                labelSdAl.textProperty().bind(FxUtil.finiteString(newVal.sdAlProperty()));
                labelMpvPMMA.textProperty().bind(FxUtil.finiteString(newVal.mpvPMMAProperty()));
                labelSdPMMA.textProperty().bind(FxUtil.finiteString(newVal.sdPMMAProperty()));
                roiAl.bindGeometry(newVal.roiAlProperty());
                roiPMMA.bindGeometry(newVal.roiPMMAProperty());
                roiAl.hiddenProperty().bind(Bindings.isNull(newVal.roiAlProperty()));
                roiPMMA.hiddenProperty().bind(Bindings.isNull(newVal.roiPMMAProperty()));
            } else {
                // Unbinding must come before setText and setHidden, because JavaFX rejects setting
                // a bound property.
                labelSDNR.textProperty().unbind();
                labelMpvAl.textProperty().unbind();
                labelSdAl.textProperty().unbind();
                labelMpvPMMA.textProperty().unbind();
                labelSdPMMA.textProperty().unbind();
                labelSDNR.setText("---");
                labelMpvAl.setText("---");
                labelSdAl.setText("---");
                labelMpvPMMA.setText("---");
                labelSdPMMA.setText("---");
                roiAl.unbindGeometry();
                roiPMMA.unbindGeometry();
                roiAl.hiddenProperty().unbind();
                roiPMMA.hiddenProperty().unbind();
                roiAl.setHidden(true);
                roiPMMA.setHidden(true);
            }
        }
        
        /**
         * Both accessors read the wrapper, so they follow the binding that ControllerShow
         * installs.
         */
        public D getData() {
            return data.get();
        }

        public ReadOnlyObjectProperty<D> dataProperty() {
            return data.getReadOnlyProperty();
        }
    }

    /**
     * Editing dialog. The user moves or resizes the area, picks a thickness and may swap Al and
     * PMMA; the data follows every change through bindings. autoSuccess tells whether the Locator
     * found the area.
     */
    private static class ControllerAnalyze extends Controller<NextActionAnalyze, DataAnalyze> {

        private final boolean autoSuccess;
        /**
         * Area at dialog start, either detected or default; the reset tool and the snap-back
         * listener return to it.
         */
        private RectangleRO initialGeometry;

        ControllerAnalyze(Result result, DataAnalyze data, Thickness[] thicknessValues, boolean autoSuccess) {
            super(result, data, thicknessValues);
            this.autoSuccess = autoSuccess;
        }

        /**
         * Proceeding is tied to the data's valid property. The geometry is set before the data's
         * area is bound to it, so the bound value starts as the initial area. From then on the
         * flow is one-way: overlay, combo box and check box drive the data's area, thickness and
         * swap flag.
         */
        @Override
        protected void customize() throws Exception {
            initNextActionAnalyze(this, getData().validProperty(), null);
            labelInfoAuto.setText("Die automatische Analyse war " + (autoSuccess ? "" : "nicht ") + "erfolgreich.");
            comboBoxThickness.setVisible(getData().needsThickness());
            checkBoxToggleAuto.setVisible(false);
            initialGeometry = getData().getRoiArea();
            roiArea.setGeometry(initialGeometry);
            roiArea.setSelectable(true);
            roiArea.setMoveable(true);
            roiArea.setResizeable(true);
            roiArea.setDeletable(false);
            getData().roiAreaProperty().bind(roiArea.geometryProperty());
            getData().thicknessProperty().bind(comboBoxThickness.valueProperty());
            getData().swapAlPMMAProperty().bind(checkBoxToggleAlPMMA.selectedProperty());
            addToolRoiReset((GeometricRoi)roiArea,initialGeometry);
            // Only when the initial area already produced both ROIs: once a drag or resize ends
            // and either ROI is hidden, meaning the new area was invalid or too small, the area
            // snaps back to the initial geometry. The dialog therefore cannot be left with an area
            // that yields no ROIs.
            if(!roiAl.isHidden() && !roiPMMA.isHidden()) {
                roiArea.isBeingModifiedProperty().addListener((obsVal, oldVal, newVal) -> {
                    if(!newVal && (roiAl.isHidden()||roiPMMA.isHidden())) {                    
                        roiArea.setGeometry(initialGeometry);
                    }
                });
            }

            // Selecting the area and activating the edit tool lets the user drag it at once
            // without picking it first.
            getFramesetView().setSelectedRoi(roiArea);
            setActiveTool("__ROI_EDIT__");
        }

        /**
         * When detection failed, the dialog shows a warning that the ROI must be placed by hand.
         * It is posted through runLater so it opens after the window is showing and can use it as
         * owner.
         */
        @Override
        protected void onWindowShown(WindowEvent event) {
            if(!autoSuccess) {
                Platform.runLater(()
                        -> Dialogs.showWarning(
                                "ROI-Detektion fehlgeschlagen",
                                "Die automatische Bildanalyse war nicht erfolgreich.\n"
                                + "Sie m\u00fcssen die ROI im Bild manuell an die richtige Stelle verschieben.",
                                getWindow()));
            }
        }
    }

    /**
     * Read-only dialog for stored results. When the automatic result differs from the user's, a
     * check box switches the display between the two.
     */
    private static class ControllerShow extends Controller<NextActionShow, DataShow> {

        private final DataShow userData;
        private final DataShow autoData;

        ControllerShow(Result result, DataShow userData, DataShow autoData, Thickness[] thicknessValues) {
            super(result, userData, thicknessValues);
            this.userData = userData;
            this.autoData = autoData;
        }

        /**
         * The thickness combo box only displays a value, so it is disabled and later bound in
         * updateBindings. The toggle is visible only when automatic data exists and differs from
         * the user data. The listener is added before data is bound, so every switch of the toggle
         * re-runs updateBindings. The toggle is cleared first so the binding starts on userData,
         * the same value the constructor stored.
         */
        @Override
        protected void customize() {
            initNextActionShow(this);

            comboBoxThickness.setDisable(true);
            checkBoxToggleAlPMMA.setVisible(false);
            checkBoxToggleAuto.setVisible(false);
            checkBoxToggleAuto.setSelected(false);
            if (autoData != null) {
                if (autoData.equals(userData)) {
                    labelInfoAuto.setText("Die automatische Analyse wurde unver\u00e4ndert \u00fcbernommen.");
                } else {
                    labelInfoAuto.setText("Die automatische Analyse wurde nicht \u00fcbernommen.");
                    checkBoxToggleAuto.setVisible(true);
                }
            } else {
                labelInfoAuto.setText("Die automatische Analyse war nicht erfolgreich.");
            }
            data.addListener((obsVal, oldVal, newVal) -> updateBindings(obsVal, oldVal, newVal));
            data.bind(Bindings.createObjectBinding(() -> checkBoxToggleAuto.isSelected() ? autoData : userData, checkBoxToggleAuto.selectedProperty()));
        }

        /**
         * Adds the area overlay and the thickness combo box, which ControllerAnalyze drives the
         * other way, from the control into the data. Here both follow the shown dataset. With
         * null, both are unbound and hidden.
         */
        @Override
        protected void updateBindings(ObservableValue<? extends DataShow> obsVal, DataShow oldVal, DataShow newVal) {
            super.updateBindings(obsVal, oldVal, newVal);
            if (newVal != null) {
                roiArea.bindGeometry(newVal.roiAreaProperty());
                roiArea.setHidden(false);
                comboBoxThickness.visibleProperty().bind(newVal.needsThicknessProperty());
                comboBoxThickness.valueProperty().bind(newVal.thicknessProperty());
            } else {
                roiArea.unbindGeometry();
                roiArea.setHidden(true);
                comboBoxThickness.visibleProperty().unbind();
                comboBoxThickness.valueProperty().unbind();
                comboBoxThickness.setVisible(false);
            }
        }

        /**
         * Picks a warning: automatic analysis failed, or the user changed the automatic ROI, or
         * nothing when both datasets are equal. The warning appears only when the interface
         * factory reports UserType.UID. Interface or runtime errors are logged and do not stop the
         * dialog.
         */
        @Override
        protected void onWindowShown(WindowEvent event) {
            final String warningMessage
                    = autoData == null
                    ? "Die automatische Analyse war nicht erfolgreich, die ROI wurde durch den Benutzer gew\u00e4hlt."
                    : !autoData.equals(userData)
                    ? "Die automatisch gelegte ROI wurde w\u00e4hrend der Analyse durch den Benutzer ver\u00e4ndert."
                    : null;
            if (warningMessage != null) {
                try {
                    if (UserType.UID.equals(MammoControlInterfaceFactory.getInstance().getMammoControlInterface().getUserType())) {
                        Platform.runLater(() -> Dialogs.showWarning("Automatische Analyse", warningMessage, getWindow()));
                    }
                } catch (MammoControlInterfaceException | RuntimeException ex) {
                    LOG.log(Level.SEVERE, "Error while trying to display warning about modified ROI.", ex);
                }
            }
        }
    }

    /**
     * Measurement state shared by both dialogs. The four measured values and the three ROIs are
     * properties, while sdnr and valid are bindings derived from them, so they never go stale.
     * Values start as NaN and the ROIs start as null, so a fresh instance is invalid.
     */
    private static abstract class Data {

        /* Data IDs */

        protected final static String ID_THICKNESS = "Dicke";
        /**
         * Row keys of the stored CSV file. saveTo and loadFrom must use the same keys, or stored
         * results can no longer be read.
         */
        protected final static String ID_MPV_AL = "Mittlerer Pixelwert Al";
        protected final static String ID_SD_AL = "Standardabweichung Al";
        protected final static String ID_MPV_PMMA = "Mittlerer Pixelwert PMMA";
        protected final static String ID_SD_PMMA = "Standardabweichung PMMA";

        /* Data members */

        protected final ReadOnlyBooleanWrapper needsThickness;
        /**
         * mpv is the mean pixel value and sd the standard deviation inside an ROI, as filled in by
         * roiMpvSdUpdater or loadFrom.
         */
        protected final ReadOnlyDoubleWrapper mpvAl;
        protected final ReadOnlyDoubleWrapper sdAl;
        protected final ReadOnlyDoubleWrapper mpvPMMA;
        protected final ReadOnlyDoubleWrapper sdPMMA;
        protected final ReadOnlyDoubleWrapper sdnr;
        protected final ReadOnlyObjectWrapper<RectangleRO> roiArea; // may be null
        protected final ReadOnlyObjectWrapper<RectangleRO> roiAl;
        protected final ReadOnlyObjectWrapper<RectangleRO> roiPMMA;
        protected final ReadOnlyObjectWrapper<Thickness> thickness;
        protected final ReadOnlyBooleanWrapper valid;

        Data(boolean needsThickness) {
            this.needsThickness = new ReadOnlyBooleanWrapper(needsThickness);
            mpvAl = new ReadOnlyDoubleWrapper(Double.NaN);
            sdAl = new ReadOnlyDoubleWrapper(Double.NaN);
            mpvPMMA = new ReadOnlyDoubleWrapper(Double.NaN);
            sdPMMA = new ReadOnlyDoubleWrapper(Double.NaN);
            sdnr = new ReadOnlyDoubleWrapper(Double.NaN);
            roiArea = new ReadOnlyObjectWrapper<>(null);
            roiAl = new ReadOnlyObjectWrapper<>(null);
            roiPMMA = new ReadOnlyObjectWrapper<>(null);
            thickness = new ReadOnlyObjectWrapper<>(null);
            valid = new ReadOnlyBooleanWrapper(false);

            // SDNR = |mpvPMMA - mpvAl| / sqrt((sdPMMA² + sdAl²) / 2). Example: means 100 and 140
            // with deviations 6 and 8 give 40 / sqrt(50) ≈ 5.66. If any input is not finite, the
            // result is NaN.
            sdnr.bind(Bindings.createDoubleBinding(() -> {
                final double mpvAl = getMpvAl();
                final double sdAl = getSdAl();
                final double mpvPMMA = getMpvPMMA();
                final double sdPMMA = getSdPMMA();
                if (Double.isFinite(mpvAl) && Double.isFinite(sdAl) && Double.isFinite(mpvPMMA) && Double.isFinite(sdPMMA)) {
                    return Math.abs(mpvPMMA - mpvAl) / Math.sqrt((Math.pow(sdPMMA, 2) + Math.pow(sdAl, 2)) / 2);
                } else {
                    return Double.NaN;
                }
            }, mpvAl, sdAl, mpvPMMA, sdPMMA));

            // Valid only when all values are finite, all three ROIs exist and a thickness is set
            // exactly when one is needed. If no thickness is needed, a set thickness also makes
            // the data invalid. The same rule lets the locator callback in analyze pass while
            // needsThickness is still false.
            valid.bind(FxUtil.isFinite(mpvAl)
                    .and(FxUtil.isFinite(sdAl))
                    .and(FxUtil.isFinite(mpvPMMA))
                    .and(FxUtil.isFinite(sdPMMA))
                    .and(FxUtil.isFinite(sdnr))
                    .and(Bindings.isNotNull(roiArea))
                    .and(Bindings.isNotNull(roiAl))
                    .and(Bindings.isNotNull(roiPMMA))
                    .and(Bindings.equal(Bindings.isNotNull(thickness), this.needsThickness)));
        }

        /**
         * Writes five rows named after the prefix, such as "USER_SDNR". Unlike the CSV file, these
         * rows include the derived SDNR.
         */
        public void saveTo(ExcelWorkbook.Sheet sheet, String prefix) {
            sheet.addRow(prefix + "_SDNR", getSDNR());
            sheet.addRow(prefix + "_MPV_AL", getMpvAl());
            sheet.addRow(prefix + "_SD_AL", getSdAl());
            sheet.addRow(prefix + "_MPV_PMMA", getMpvPMMA());
            sheet.addRow(prefix + "_SD_PMMA", getSdPMMA());
        }

        public boolean needsThickness() {
            return needsThickness.get();
        }

        public ReadOnlyBooleanProperty needsThicknessProperty() {
            return needsThickness.getReadOnlyProperty();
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

        public double getMpvPMMA() {
            return mpvPMMA.get();
        }

        public ReadOnlyDoubleProperty mpvPMMAProperty() {
            return mpvPMMA.getReadOnlyProperty();
        }

        public double getSdPMMA() {
            return sdPMMA.get();
        }

        public ReadOnlyDoubleProperty sdPMMAProperty() {
            return sdPMMA.getReadOnlyProperty();
        }

        public double getSDNR() {
            return sdnr.get();
        }

        public ReadOnlyDoubleProperty sdnrProperty() {
            return sdnr.getReadOnlyProperty();
        }

        public RectangleRO getRoiArea() {
            return roiArea.get();
        }

        public ReadOnlyObjectProperty<RectangleRO> roiAreaProperty() {
            return roiArea.getReadOnlyProperty();
        }

        public RectangleRO getRoiAl() {
            return roiAl.get();
        }

        public ReadOnlyObjectProperty<RectangleRO> roiAlProperty() {
            return roiAl.getReadOnlyProperty();
        }

        public RectangleRO getRoiPMMA() {
            return roiPMMA.get();
        }

        public ReadOnlyObjectProperty<RectangleRO> roiPMMAProperty() {
            return roiPMMA.getReadOnlyProperty();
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
         * Stricter than isValid: the two means must lie more than twice the sum of both deviations
         * apart. Example: means 100 and 140 with deviations 6 and 8 give 100 + 28 < 140, so true.
         * The Locator callback in analyze uses this to accept or reject a candidate area.
         */
        public boolean hasPlausibleData() {
            if (!isValid()) {
                return false;
            }
            final double mpvAl = getMpvAl();
            final double sdAl = getSdAl();
            final double mpvPMMA = getMpvPMMA();
            final double sdPMMA = getSdPMMA();
            if (Double.isFinite(mpvAl) && Double.isFinite(sdAl) && Double.isFinite(mpvPMMA) && Double.isFinite(sdPMMA)) {
                /* Check if there is a significant distance between the measured values. */
                final double min = Math.min(mpvAl, mpvPMMA);
                final double max = Math.max(mpvAl, mpvPMMA);
                final double dist = 2.0 * (sdAl + sdPMMA);
                return min + dist < max;
            } else {
                return false; // Data is invalid.
            }
        }

        /**
         * Compares the measured values, the three ROIs and the thickness; sdnr, needsThickness and
         * the swap flag are left out. Boxed Double.equals treats two NaN values as equal, so two
         * unmeasured datasets compare equal. ControllerShow and exportResult use this to decide
         * whether the user kept the automatic result.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj instanceof Data) {
                final Data that = (Data) obj;
                return Objects.equals(this.mpvAl.get(), that.mpvAl.get())
                        && Objects.equals(this.sdAl.get(), that.sdAl.get())
                        && Objects.equals(this.mpvPMMA.get(), that.mpvPMMA.get())
                        && Objects.equals(this.sdPMMA.get(), that.sdPMMA.get())
                        && Objects.equals(this.roiArea.get(), that.roiArea.get())
                        && Objects.equals(this.roiAl.get(), that.roiAl.get())
                        && Objects.equals(this.roiPMMA.get(), that.roiPMMA.get())
                        && Objects.equals(this.thickness.get(), that.thickness.get());
            } else {
                return false;
            }
        }

        /**
         * Hashes the same fields that equals compares, so equal datasets have equal hashes.
         */
        @Override
        public int hashCode() {
            int hash = 7;
            hash = 59 * hash + Objects.hashCode(this.mpvAl.get());
            hash = 59 * hash + Objects.hashCode(this.sdAl.get());
            hash = 59 * hash + Objects.hashCode(this.mpvPMMA.get());
            hash = 59 * hash + Objects.hashCode(this.sdPMMA.get());
            hash = 59 * hash + Objects.hashCode(this.roiArea.get());
            hash = 59 * hash + Objects.hashCode(this.roiAl.get());
            hash = 59 * hash + Objects.hashCode(this.roiPMMA.get());
            hash = 59 * hash + Objects.hashCode(this.thickness.get());
            return hash;
        }
    }

    /**
     * Live analysis data. Each area change recomputes both ROIs from the first frame's pixels, and
     * each ROI change recomputes its statistics, which then update sdnr and valid through the
     * bindings in Data.
     */
    private static class DataAnalyze extends Data {

        /* Data members */

        private final BooleanProperty swapAlPMMA;
        /**
         * ROI edge length fixed per image by getRoiSize; both isValidArea and the split below
         * depend on it.
         */
        private final int roiSize;

        /**
         * All statistics use the pixels of frame 0. Listeners are registered while the area is
         * still null, so nothing is measured until the first setArea.
         */
        DataAnalyze(DicomImageFrameset dicomFrameset, boolean needsThickness) throws IOException {
            super(needsThickness);
            this.swapAlPMMA = new SimpleBooleanProperty(false);
            this.roiSize = getRoiSize(dicomFrameset.getDicomImage().getImageSize());
            final DicomImagePixels imagePixels = dicomFrameset.getPixels(0);
            // On each new area, the area is split into halves along its longer side and a square
            // ROI of at most roiSize is centred in each half. The half with the lower SNR becomes
            // Al. Example with roiSize 200 and area x=100, y=50, 500 by 220: the landscape split
            // gives halves of width 250, roiA = (125, 60, 200, 200) and roiB = (375, 60, 200,
            // 200). A null or too-small area, an empty ROI or a statistics error falls through and
            // clears both ROIs.
            roiArea.addListener((obsVal, oldVal, newVal) -> {
                try {
                    if (newVal != null && isValidArea(newVal)) {
                        Rectangle area = newVal.toRectangle();
                        Rectangle roiA = new Rectangle(area);
                        Dimension roiOffset = new Dimension(0, 0);
                        /*
                         * (1) Adjust the ROI size and extent (l=d*1/2) to a linear arrangement,
                         *     which fits exactly in the total area l=2d
                         * 
                         * A | roiA
                         * B |      roiB 
                         *               |
                         *
                         * orientation: portrait
                         *
                         * requires: area.height > area.width
                         *
                         */
                        if (area.height > area.width) {
                            // Portrait: the upper half becomes roiA, and roiB is shifted down by
                            // the half height.
                            roiA.height = (int) (roiA.height * 0.5);
                            roiOffset.height = roiA.height;
                        } else {
                            /*
                             *
                             * AB | roiA
                             *    |    roiB
                             *
                             * orientation: landscape
                             *
                             * requires: area.width >= area.height
                             *
                             */
                            roiA.width = (int) (roiA.width * 0.5);
                            roiOffset.width = roiA.width;
                        }
                        /*
                         * (2) Center the ROI within its half of the area and limit it to the ROI size
                         */
                        roiA.x = (int) (roiA.x + 0.5 * Math.max(0, roiA.width - roiSize));
                        // Each half is centred in whichever dimension is larger than roiSize, and
                        // the size is then capped at roiSize in both dimensions.
                        roiA.y = (int) (roiA.y + 0.5 * Math.max(0, roiA.height - roiSize));
                        roiA.setSize(Math.min(roiSize, roiA.width), Math.min(roiSize, roiA.height));
                        Rectangle roiB = new Rectangle(roiA);
                        roiB.x += roiOffset.width;
                        roiB.y += roiOffset.height;
                        
                        if(!ShapeUtils.isEmpty(roiA) && !ShapeUtils.isEmpty(roiB)) {
                            final double snrA = imagePixels.getStatistics(roiA).getSNR();
                            final double snrB = imagePixels.getStatistics(roiB).getSNR();
                            // The ROIs are bound rather than set, so toggling swapAlPMMA later
                            // exchanges them without recomputing statistics; the value listeners
                            // then re-measure each ROI.
                            final RectangleRO roiAl = RectangleRO.of(snrA < snrB ? roiA : roiB);
                            final RectangleRO roiPMMA = RectangleRO.of(snrA < snrB ? roiB : roiA);
                            
                            this.roiAl.bind(Bindings.when(swapAlPMMAProperty()).then(roiPMMA).otherwise(roiAl));
                            this.roiPMMA.bind(Bindings.when(swapAlPMMAProperty()).then(roiAl).otherwise(roiPMMA));
                            return;
                        }
                    }
                } catch (ArithmeticException | IllegalArgumentException ex) {
                    LOG.log(Level.WARNING, "error while updating ROIs due to changed area", ex);
                }
                // Must be unbound before being set to null, because a bound property rejects set.
                // Clearing them makes roiMpvSdUpdater reset all values to NaN, so sdnr and valid
                // follow.
                this.roiAl.unbind();
                this.roiPMMA.unbind();
                    this.roiAl.set(null);
                    this.roiPMMA.set(null);
                
            });
            // Each ROI has its own updater writing to its own pair of values.
            roiAl.addListener((obsVal, oldVal, newVal) -> roiMpvSdUpdater(imagePixels, newVal, mpvAl, sdAl));
            roiPMMA.addListener((obsVal, oldVal, newVal) -> roiMpvSdUpdater(imagePixels, newVal, mpvPMMA, sdPMMA));
        }

        /**
         * Writes the mean and standard deviation of roi on the given pixels into mpv and sd. A
         * null ROI or a statistics error leaves both as NaN.
         */
        private void roiMpvSdUpdater(DicomImagePixels imagePixels, RectangleRO roi, WritableDoubleValue mpv, WritableDoubleValue sd) {
            try {
                if(roi != null) {
                    final DicomImagePixels.Statistics stats = imagePixels.getStatistics(roi.toRectangle());
                    mpv.set(stats.getMeanPV());
                    sd.set(stats.getSD());
                    return;
                }
            } catch (ArithmeticException | IllegalArgumentException ex) {
                LOG.log(Level.WARNING, "error while updating measurements due to changed roi", ex);
            }
            mpv.set(Double.NaN);
            sd.set(Double.NaN);
        }

        /**
         * Stores the thickness name (only when needed), the four measured values as CSV rows, and
         * the three ROIs. SDNR is not stored, because DataShow recomputes it from the four values.
         * getThickness() must be non-null whenever a thickness is needed, which the valid binding
         * enforces in the dialog.
         */
        public void saveTo(Result result, String resultId) throws IOException {
            final CsvDataStructure csvData = new CsvDataStructure();
            if (needsThickness()) {
                csvData.addRow(new String[]{ID_THICKNESS, getThickness().name()});
            }
            csvData.addRow(ID_MPV_AL, getMpvAl());
            csvData.addRow(ID_SD_AL, getSdAl());
            csvData.addRow(ID_MPV_PMMA, getMpvPMMA());
            csvData.addRow(ID_SD_PMMA, getSdPMMA());
            final Result.ResultFile resultFile = result.getResultFile(resultId, "data");
            final boolean success = csvData.storeAsCSV(resultFile);
            if (!success) {
                throw new IOException("failed to store data in " + resultFile);
            }
            // The ROIs are stored in the order area, Al, PMMA; loadFrom reads them back by that
            // position.
            saveRoiResult(result, resultId, getRoiArea(), getRoiAl(), getRoiPMMA());
        }

        public boolean isSwapAlPMMA() {
            return swapAlPMMA.get();
        }

        public void setSwapAlPMMA(boolean swapAlPMMA) {
            this.swapAlPMMA.set(swapAlPMMA);
        }

        public BooleanProperty swapAlPMMAProperty() {
            return swapAlPMMA;
        }

        /**
         * Must be called only while the area is not bound, that is before ControllerAnalyze binds
         * it in customize; JavaFX rejects set on a bound property.
         */
        public void setArea(RectangleRO area) {
            roiArea.set(area);
        }

        /**
         * The wrapper is a writable ObjectProperty, and this override exposes it so that
         * ControllerAnalyze can bind the area to the overlay geometry.
         */
        @Override
        public ObjectProperty<RectangleRO> roiAreaProperty() {
            return (ObjectProperty<RectangleRO>) roiArea;
        }

        public void setNeedsThickness(boolean needsThickness) {
            this.needsThickness.set(needsThickness);
        }

        public void setThickness(AaSDNR.Thickness thickness) {
            this.thickness.set(thickness);
        }

        @Override
        public ObjectProperty<AaSDNR.Thickness> thicknessProperty() {
            return (ObjectProperty<AaSDNR.Thickness>) thickness;
        }

        /**
         * An area is usable if one side holds two ROIs and the other side holds one. Example with
         * roiSize 200: 420 by 210 passes, while 390 by 390 fails because neither side reaches 400.
         */
        public boolean isValidArea(RectangleRO area) {
            return (area.getWidth() >= 2 * roiSize) && (area.getHeight() >= roiSize)
                    || (area.getHeight() >= 2 * roiSize) && (area.getWidth() >= roiSize);
        }
    }

    /**
     * Read-only data rebuilt from a stored result. Only the raw properties are set, so sdnr and
     * valid are derived exactly as during analysis.
     */
    private static class DataShow extends Data {

        /**
         * Loading is done here, so an unreadable result fails at construction with an IOException.
         */
        DataShow(Result result, String resultId, boolean needsThickness) throws IOException {
            super(needsThickness);
            loadFrom(result, resultId);
        }

        /**
         * Loads the stored measurements and the three ROIs of the given result.
         *
         * @throws IOException if the ROIs are missing or incomplete
         */
        private void loadFrom(Result result, String resultId) throws IOException {
            // The thickness row is read only when the module needs one. Thickness.valueOf throws
            // IllegalArgumentException for a name that matches no constant.
            final CsvDataStructure csvData = new CsvDataStructure();
            final Result.ResultFile resultFile = result.getResultFile(resultId, "data");
            csvData.loadFromCSV(resultFile);
            if (needsThickness()) {
                thickness.set(Thickness.valueOf(csvData.getAsString(ID_THICKNESS)));
            }
            mpvAl.set(csvData.getAsDouble(ID_MPV_AL));
            sdAl.set(csvData.getAsDouble(ID_SD_AL));
            mpvPMMA.set(csvData.getAsDouble(ID_MPV_PMMA));
            sdPMMA.set(csvData.getAsDouble(ID_SD_PMMA));
            // Exactly three ROIs must be stored, all non-null, in the order written by
            // DataAnalyze.saveTo; anything else is rejected with an IOException.
            List<RectangleRO> rois = loadRoiResult(result, resultId);
            if (rois.size() == 3) {
                roiArea.set(rois.get(0));
                roiAl.set(rois.get(1));
                roiPMMA.set(rois.get(2));
                if (roiArea.get() == null || roiAl.get() == null || roiPMMA.get() == null) {
                    throw new IOException("ROIs in SDNR dataset must not be null.");
                }
            } else {
                throw new IOException("invalid number of ROIs in dataset (expected three but got " + rois.size() + ")");
            }
        }
    }

    /**
     * PMMA thicknesses a subclass can offer. name() is what is stored in CSV files, exports and
     * plain result tags, so renaming a constant breaks reading stored results; toString() supplies
     * the combo box text.
     */
    public enum Thickness {
        MM20("20 mm PMMA"),
        MM30("30 mm PMMA"),
        MM40("40 mm PMMA"),
        MM46("46 mm PMMA"),
        MM50("50 mm PMMA"),
        MM60("60 mm PMMA"),
        MM70("70 mm PMMA");

        private final String text;

        private Thickness(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /* Logging */

    private static final Logger LOG = Logger.getLogger(AaSDNR.class.getName());

    /**
     * Determine the ROI size based on the pixel size and the pixel count.
     * @param imageSize the image size as determined by DICOM tags
     * @return the ROI size to use to compute to overall SDNR
     */
    private static int getRoiSize(DicomImageSize imageSize) {
        // Checks pixel spacing first and then pixel count, on either axis, and returns the small
        // size if either is past its cutoff. If the spacing cannot be read, the pixel counts are
        // not checked and the regular size is used.
        try {
            if (imageSize.getPixelSpacingX(0) > ROI_SIZE_PIXEL_SIZE_CUTOFF
             || imageSize.getPixelSpacingY(0) > ROI_SIZE_PIXEL_SIZE_CUTOFF) {
                return ROI_SIZE_SMALL;
            }
            if (imageSize.getPixelCountX() < ROI_SIZE_PIXEL_COUNT_CUTOFF
             || imageSize.getPixelCountY() < ROI_SIZE_PIXEL_COUNT_CUTOFF) {
                return ROI_SIZE_SMALL;
            }
        } catch(DicomImageSize.ValueException ex) {
            LOG.log(Level.WARNING, "An error occured while trying to determine the pixel size. Using default ROI size.", ex);
        }
        return ROI_SIZE_REGULAR;
    }

    /**
     * Builds a centred fallback area that isValidArea accepts, unless the image is too small for
     * it. The long side follows the image's longer axis, which holds whenever pixelCountY >
     * pixelCountX in the portrait branch.
     */
    private static RectangleRO makeDefaultArea(DicomImageSize imageSize) {
        final Rectangle area = new Rectangle();
        // Adding the border on both sides makes each side exceed the ROI needs: with roiSize 200
        // the breadth is 220 and the length 440, enough for two 200 ROIs.
        final int minimumAreaBreadth = getRoiSize(imageSize) + 2 * DEFAULT_AREA_MINIMUM_BORDER;
        final int minimumAreaLength = 2 * minimumAreaBreadth;
        // Example, portrait image of 2000 by 2500 pixels whose millimetre conversions give 210 and
        // 420 pixels: width = max(210, 220) = 220 and height = max(420, 440) = 440.
        if (imageSize.getPixelCountY() > imageSize.getPixelCountX()) {
            area.width = Math.max(imageSize.convMMToPixelXOrDefault(DEFAULT_AREA_BREADTH, 0, 0), minimumAreaBreadth);
            area.height = Math.max(imageSize.convMMToPixelYOrDefault(DEFAULT_AREA_LENGTH, 0, 0), minimumAreaLength);
        } else {
            area.width = Math.max(imageSize.convMMToPixelXOrDefault(DEFAULT_AREA_LENGTH, 0, 0), minimumAreaLength);
            area.height = Math.max(imageSize.convMMToPixelYOrDefault(DEFAULT_AREA_BREADTH, 0, 0), minimumAreaBreadth);
        }
        // Clamps to the image minus the border on both sides; on a small image this can make the
        // area smaller than isValidArea needs.
        area.width = Math.min(area.width, imageSize.getPixelCountX() - 2 * DEFAULT_AREA_MINIMUM_BORDER);
        area.height = Math.min(area.height, imageSize.getPixelCountY() - 2 * DEFAULT_AREA_MINIMUM_BORDER);
        // Centres the area; for the example above x = (2000 - 220) / 2 = 890 and y = (2500 - 440)
        // / 2 = 1030.
        area.x = (imageSize.getPixelCountX() - area.width) / 2;
        area.y = (imageSize.getPixelCountY() - area.height) / 2;
        return RectangleRO.of(area);
    }
    
    /* Main analysis routines */

    @Override
    public ArrayList<String> getPossibleResultIds() {
        // "std" holds the user's accepted analysis; "auto" holds the unedited automatic one and
        // exists only when detection succeeded.
        ArrayList<String> resultIds = new ArrayList<>();
        resultIds.add("std");
        resultIds.add("auto");
        return resultIds;
    }

    /**
     * Only single-slice images can be analysed.
     */
    @Override
    public boolean isSuitableFor(DicomDataObject ddo) {
        return ddo.getDicomImage().getImageSize().getSliceCount() == 1;
    }

    /**
     * Returns the thickness choices for the combo box; null or empty means the module needs no
     * thickness.
     */
    protected abstract Thickness[] getThicknessValues();

    /**
     * True exactly when the subclass offers at least one thickness; this also controls CSV rows,
     * exports and result tags.
     */
    protected boolean needsThickness() {
        Thickness[] thicknessValues = getThicknessValues();
        return thicknessValues != null && thicknessValues.length > 0;
    }

    /**
     * Whether an "auto" data file exists tells the dialog whether automatic detection succeeded.
     */
    @Override
    protected NextActionShow showResults() throws Exception {
        Result result = getResult();
        DataShow userData = new DataShow(result, "std", needsThickness());
        DataShow autoData = null;
        if (result.getResultFile("auto", "data").exists()) {
            autoData = new DataShow(result, "auto", needsThickness());
        }
        ControllerShow controller = new ControllerShow(result, userData, autoData, getThicknessValues());
        return controller.showAndReturnNextAction();
    }

    @Override
    protected NextActionAnalyze analyze() throws Exception {
        final DicomImage dicomImage = getDDO().getDicomImage();
        final DicomImageFrameset dicomFrameset = dicomImage.getFrames();
        // Created with needsThickness false, so during location valid, and thus hasPlausibleData,
        // does not depend on the thickness, which the user has not picked yet.
        DataAnalyze data = new DataAnalyze(dicomFrameset, false);
        // The callback sets each candidate area and reports whether it yields plausible data. The
        // synchronized block keeps a candidate's set-and-check pair from interleaving with another
        // call on the same data.
        final Rectangle detectedArea = new Locator().locateSDNRArea(dicomFrameset, 0, roi -> {
            synchronized (data) {
                data.setArea(RectangleRO.of(roi));
                return data.hasPlausibleData();
            }
        });
        // Switched on only after location; from here on valid also requires a thickness, which the
        // user picks in the dialog.
        data.setNeedsThickness(needsThickness());
        // Setting the area here, before the controller binds it, computes the ROIs and values the
        // dialog starts with.
        data.setArea((detectedArea != null) ? RectangleRO.of(detectedArea) : makeDefaultArea(getDDO().getDicomImage().getImageSize()));
        // The last argument records whether detection succeeded.
        final ControllerAnalyze controller = new ControllerAnalyze(getResult(), data, getThicknessValues(), detectedArea != null);
        controller.show();
        final NextActionAnalyze nextAction = controller.getNextAction();
        // A null next action is taken as acceptance, and only then are the image and data saved;
        // any other action is returned without saving.
        if (nextAction == null) {
            saveJpegResult(dicomImage.getFrames());
            data.saveTo(getResult(), "std");
            // The automatic result is rebuilt from the unedited detected area with no swap, and
            // takes the user's thickness. A later equals check therefore shows only changes to the
            // area, to the swap and to the measurements they produce.
            if (detectedArea != null) {
                DataAnalyze autoData = new DataAnalyze(dicomFrameset, needsThickness());
                autoData.setArea(RectangleRO.of(detectedArea));
                autoData.setThickness(data.getThickness());
                autoData.saveTo(getResult(), "auto");
            }
        }
        return nextAction;
    }

    /**
     * Writes the thickness if needed, a row with the automatic-analysis state (UNCHANGED, CHANGED
     * or UNSUCCESSFUL, the last when no "auto" file exists), a blank row, the user's values with
     * prefix USER and, if present, the automatic values with prefix AUTO.
     */
    @Override
    public String exportResult(Result result, ExcelWorkbook.Sheet sheet) throws IOException {
        DataShow userData = new DataShow(result, "std", needsThickness());
        DataShow autoData = null;
        if (result.getResultFile("auto", "data").exists()) {
            autoData = new DataShow(result, "auto", needsThickness());
        }

        if (needsThickness()) {
            sheet.addRow("THICKNESS", new String[]{userData.getThickness().name()});
        }

        // Equality is judged by Data.equals, so a changed area or swap gives CHANGED, while
        // identical measurements and ROIs give UNCHANGED.
        sheet.addRow("AUTOMATIC_ANALYSIS", new String[]{autoData != null ? (autoData.equals(userData) ? "UNCHANGED" : "CHANGED") : "UNSUCCESSFUL"});
        sheet.addRow();
        userData.saveTo(sheet, "USER");

        if (autoData != null) {
            sheet.addRow();
            autoData.saveTo(sheet, "AUTO");
        }

        return getExportId(result);
    }

    /**
     * Identifier the caller receives back from exportResult for this module's result.
     */
    public abstract String getExportId(Result result);

    /**
     * Only modules that need a thickness tag their results, and the tag is that thickness.
     */
    @Override
    public boolean hasResultTag() {
        return needsThickness();
    }

    /**
     * Loads the "std" result and returns its thickness as display text when humanReadable,
     * otherwise as the constant name, or null when no thickness is set.
     */
    @Override
    public String getResultTag(Result result, boolean humanReadable) throws IOException {
        if (hasResultTag()) {
            final DataShow data = new DataShow(result, "std", needsThickness());
            final Thickness thickness = data.getThickness();
            return (thickness != null) ? (humanReadable ? thickness.toString() : thickness.name()) : null;
        } else {
            return null;
        }
    }
}
