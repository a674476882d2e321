/*
 * Analyzes a single-slice step-wedge image. It finds or guesses an outer rectangle around the
 * wedge and splits it into 16 cells. Fifteen of those cells become the ordered measurement steps,
 * each holding a mean pixel value, a standard deviation and a ROI. In non-PAS mode it also derives
 * four differences between neighboring steps. The analyze path saves an "auto" and a "std" result,
 * and the show and export paths reload both and compare them. Data flows from the outer ROI to
 * StepRois, then through property listeners in DataAnalyze into the labels and overlays bound by
 * the controllers.
 */
package de.norraren.ikr.diana.image.analyzermodule.shared;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImage;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageFrameset;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImagePixels;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageSize;
import de.norraren.ikr.base.gui.elements.RectangleRoi;
import de.norraren.ikr.base.util.RectangleRO;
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

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.stage.WindowEvent;

/**
 * Subclasses supply the mode through isModePAS and the export id through getExportId, and the
 * shared analyze, show and export logic below uses both. The mode must be the same when a result
 * is saved and when it is reloaded, because step order and CSV row names depend on it.
 */
public abstract class AaDynamik extends AnalyzerModule {

    /**
     * Shared JavaFX controller that binds the name and value labels and fifteen overlay rectangles
     * to one Data instance. The data is held in a ReadOnlyObjectWrapper so ControllerShow can
     * later bind it to a check box, swapping the displayed data set.
     */
    private static abstract class Controller<N, D extends Data> extends BaseController<N> {
            
        protected final ReadOnlyObjectWrapper<D> data;
        
        /**
         * The FXML lists are read by position: the delta lists need at least DELTA_COUNT entries
         * and the field lists at least STEP_COUNT, otherwise updateBindings throws
         * IndexOutOfBoundsException.
         */
        @FXML private List<Label> labelsNameDelta;
        @FXML private List<Label> labelsValueDelta;
        
        @FXML private List<Label> labelsNameField;
        @FXML private List<Label> labelsValueFieldMPV;
        @FXML private List<Label> labelsValueFieldSD;
        
        @FXML private Label labelDisplaySelection;
        @FXML protected CheckBox checkBoxToggleAuto;
        @FXML protected Label labelInfoAuto;
        
        /**
         * One overlay per display position i, not per data index; which data index it shows comes
         * from getStepIndex(i) on each rebinding.
         */
        private final RectangleRoi[] fieldRois;
        
        Controller(Result result, D data) {
            super(result);
            this.data = new ReadOnlyObjectWrapper<>(data);
            this.fieldRois = new RectangleRoi[Data.STEP_COUNT];
        }
        
        @Override
        protected void initialize() throws IOException {
            // Must run before the lines below, which dereference the @FXML label and check box
            // fields.
            setRightNode("FXMLAaDynamik");
            
            // The selection label and the check box follow the check box's visibility and also
            // give up their layout space when hidden, so a subclass only has to call
            // setVisible(false) on the check box to collapse both.
            labelDisplaySelection.visibleProperty().bind(checkBoxToggleAuto.visibleProperty());
            labelDisplaySelection.managedProperty().bind(checkBoxToggleAuto.visibleProperty());
            checkBoxToggleAuto.managedProperty().bind(checkBoxToggleAuto.visibleProperty());
            
            // Overlays are created hidden-capable with placeholder labels and get their geometry
            // only once updateBindings binds them to a data set.
            for(int i = 0; i < Data.STEP_COUNT; ++i) {
                fieldRois[i] = new RectangleRoi();
                fieldRois[i].setLabel("# "+i);
                getFramesetView().getOverlays().add(fieldRois[i]);
            }
            
            // Initial binding to the constructor's data; ControllerShow later adds a listener so
            // every switch of the data property calls this again.
            updateBindings(null, null, getData());
        } 
        
        /**
         * Has the ChangeListener signature so it can serve as the data listener. A null value
         * unbinds everything, shows "---" and hides all overlays. Otherwise position i is bound to
         * data index getStepIndex(i); in DIN mode position 14 maps to index 0 and shows the
         * "Offset" label.
         */
        protected void updateBindings(ObservableValue<? extends D> obsVal, D oldVal, D newVal) {
            if(newVal == null) {
                for(int i = 0; i < Data.DELTA_COUNT; ++i) {
                    labelsValueDelta.get(i).textProperty().unbind();
                    labelsValueDelta.get(i).setText("---");
                }
                for(int i = 0; i < Data.STEP_COUNT; ++i) {
                    labelsValueFieldMPV.get(i).textProperty().unbind();
                    labelsValueFieldSD.get(i).textProperty().unbind();
                    labelsNameField.get(i).setText("Feld "+i);
                    labelsValueFieldMPV.get(i).setText("---");
                    labelsValueFieldSD.get(i).setText("---");
                    fieldRois[i].setLabel("# "+i);
                    fieldRois[i].unbindGeometry();
                    fieldRois[i].hiddenProperty().unbind();
                    fieldRois[i].setHidden(true);
                }
            } else {
                // Deltas are shown only when the data set is not in PAS mode; deltaProperty is
                // 1-based, hence i+1 for list position i.
                if(newVal.hasDelta()) {
                    for(int i = 0; i < Data.DELTA_COUNT; ++i) {
                        labelsValueDelta.get(i).textProperty().bind(FxUtil.finiteString(newVal.deltaProperty(i+1)));
                    }
                } else {
                    for(int i = 0; i < Data.DELTA_COUNT; ++i) {
                        labelsValueDelta.get(i).textProperty().unbind();
                        labelsValueDelta.get(i).setText("---");
                    }
                }
                
                // Calling bind on a JavaFX property that is already bound replaces the old
                // binding, so switching data sets needs no explicit unbind here.
                for(int i = 0; i < Data.STEP_COUNT; ++i) {
                    int idx = newVal.getStepIndex(i);
                    labelsNameField.get(i).setText(newVal.getStepLabel(i));
                    labelsValueFieldMPV.get(i).textProperty().bind(FxUtil.finiteString(newVal.mpvProperty(idx)));
                    labelsValueFieldSD.get(i).textProperty().bind(FxUtil.finiteString(newVal.sdProperty(idx)));
                    fieldRois[i].setLabel(newVal.getShortStepLabel(i));
                    fieldRois[i].bindGeometry(newVal.roiProperty(idx));
                    // The overlay stays hidden while the step's ROI property holds null, for
                    // example after a failed step-ROI update in DataAnalyze.
                    fieldRois[i].hiddenProperty().bind(Bindings.isNull(newVal.roiProperty(idx)));
                }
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
     * Analysis controller that lets the user move and resize the outer ROI. Its geometry is bound
     * into DataAnalyze, so every edit recomputes the step ROIs and measurements shown by the base
     * class.
     */
    private static class ControllerAnalyze extends Controller<NextActionAnalyze, DataAnalyze> {
        
        private final RectangleRoi outerRoi = new RectangleRoi();
        private final boolean autoSuccess;
        
        ControllerAnalyze(Result result, DataAnalyze data, boolean autoSuccess) {
            super(result, data);
            this.autoSuccess = autoSuccess;
        }

        @Override
        protected void customize() throws Exception {
            initNextActionAnalyze(this);
            // The info text reports whether automatic detection found the wedge; the auto/user
            // toggle makes no sense during analysis and is hidden, which also collapses its label
            // through the bindings in initialize.
            labelInfoAuto.setText("Die automatische Analyse war "+(autoSuccess ? "" : "nicht ")+"erfolgreich.");
            checkBoxToggleAuto.setVisible(false);
            
            getFramesetView().getOverlays().add(outerRoi);
            outerRoi.setGeometry(getData().getOuterRoi());
            outerRoi.setSelectable(true);
            outerRoi.setMoveable(true);
            outerRoi.setResizeable(true);
            outerRoi.setDeletable(false);
            // From here on, each drag or resize of the overlay sets DataAnalyze.outerRoi, whose
            // listener rebuilds all fifteen step ROIs.
            getData().outerRoiProperty().bind(outerRoi.geometryProperty());
            addToolRoiReset(outerRoi);
            // The outer ROI starts selected with the ROI editing tool active, so the user can
            // adjust it immediately.
            getFramesetView().setSelectedRoi(outerRoi);
            setActiveTool("__ROI_EDIT__");
        }

        @Override
        protected void onWindowShown(WindowEvent event) {
            // Only a failed detection produces a warning; runLater queues the dialog on the FX
            // thread instead of opening it inside the window-shown event handling.
            if(!autoSuccess) {
                Platform.runLater(() -> Dialogs.showWarning(
                    "ROI-Detektion fehlgeschlagen", 
                    "Die automatische Bildanalyse war nicht erfolgreich.\n"
                    + "Sie müssen die ROI im Bild manuell an die richtige Stelle verschieben.",
                    getWindow()));
            }
        }

        
    }
    
    /**
     * Result viewer that shows the stored user data by default and, when the stored automatic data
     * differs, offers a check box to display the automatic data instead.
     */
    private static class ControllerShow extends Controller<NextActionShow, DataShow> {
        
        private final DataShow userData, autoData;
        private final boolean autoInfoAvailable;
        
        ControllerShow(Result result, DataShow userData, DataShow autoData, boolean autoInfoAvailable) {
            super(result, userData);
            this.userData = userData;
            this.autoData = autoData;
            this.autoInfoAvailable = autoInfoAvailable;
        }

        @Override
        protected void customize() throws Exception {
            initNextActionShow(this);
            checkBoxToggleAuto.setVisible(false); //toggle is shown conditionally below
            checkBoxToggleAuto.setSelected(false);
            // Three cases: no auto file means no information, an auto file that yielded no data
            // means detection failed, and loaded auto data is either identical to the user data or
            // differs, in which case the check box is shown.
            if(autoInfoAvailable) {
                if(autoData != null) {
                    if(autoData.equals(userData)) {
                        labelInfoAuto.setText("Die automatische Analyse wurde unverändert übernommen.");
                    } else {
                        labelInfoAuto.setText("Die automatische Analyse wurde nicht übernommen.");
                        checkBoxToggleAuto.setVisible(true);
                    }
                } else {
                    labelInfoAuto.setText("Die automatische Analyse war nicht erfolgreich.");
                }
            } else {
                labelInfoAuto.setText("Es liegen keine Informationen über die automatische Analyse vor.");
            }
            
            // The listener is added before the binding so any value change the binding causes
            // reaches updateBindings; raw ChangeListener plus casts are used to fit the listener
            // to the property's wildcard type. With the box unselected the binding yields
            // userData, the same object already held, so no rebinding happens at first.
            data.addListener((ChangeListener)(obsVal, oldVal, newVal) -> updateBindings(obsVal, (DataShow)oldVal, (DataShow)newVal));
            // Selecting the box switches to autoData; the box is only made visible when autoData
            // is non-null and differs, so the UI cannot select a null data set.
            data.bind(Bindings.createObjectBinding(
                () -> checkBoxToggleAuto.isSelected() ? autoData : userData,
                checkBoxToggleAuto.selectedProperty()
            ));
                                            
        }

        @Override
        protected void onWindowShown(WindowEvent event) {
            // A warning is chosen only when auto information exists and either detection failed or
            // the user changed the automatic result; an unchanged result or missing auto
            // information yields null and no dialog.
            String warningMessage = autoInfoAvailable && autoData == null ? 
                "Die automatische Analyse war nicht erfolgreich, die ROI wurde durch den Benutzer gewählt." :
                (autoInfoAvailable && autoData != null && !autoData.equals(userData)) ? 
                "Die automatisch gelegte ROI wurde während der Analyse durch den Benutzer verändert." :
                null; //no warning
            if(warningMessage != null) {
                try {
                    // The dialog appears only for the UserType.UID user type; failures while
                    // querying the interface are logged instead of thrown, so the viewer still
                    // opens.
                    if(UserType.UID.equals(MammoControlInterfaceFactory.getInstance().getMammoControlInterface().getUserType())) {
                        Platform.runLater(() -> Dialogs.showWarning("Automatische Analyse", warningMessage, getWindow()));
                    }
                } catch(MammoControlInterfaceException | RuntimeException ex) {
                    LOG.log(Level.SEVERE, "Error while trying to display warning about modified ROI.", ex);
                }
            }
        }
    }

    /**
     * Holds fifteen steps of mean pixel value, standard deviation and ROI as observable properties
     * indexed by data index, plus four delta properties bound to pairs of those values. Display
     * position i maps to a data index through the mode-specific tables; in both modes data index 0
     * is the one labelled "Offset".
     */
    private static abstract class Data {
        
        public static final int STEP_COUNT = 15;
        public static final int DELTA_COUNT = 4;
        
        /**
         * Display position to data index. Example: position 0 reads index 1 ("Stufe 0") and
         * position 14 reads index 0 ("Offset"); in DIN mode data index k at or above 1 is labelled
         * "Stufe k-1".
         */
        private static final int[] STEP_INDICES_DIN = new int[] {
             1,  2,  3,  4,  5,  6, 7,  8,  9, 10, 11, 12, 13, 14, 0
        };
        /**
         * Identity mapping: position 0 is index 0 ("Offset") and index k is labelled "Stufe k".
         */
        private static final int[] STEP_INDICES_PAS = new int[] {
            0,  1,  2,  3,  4,  5, 6,  7,  8,  9, 10, 11, 12, 13, 14
        };
        private static final String[] STEP_LABELS_DIN = new String[] {
            "Stufe 0", "Stufe 1", "Stufe 2", "Stufe 3", "Stufe 4", "Stufe 5", 
            "Stufe 6", "Stufe 7", "Stufe 8", "Stufe 9", "Stufe 10", 
            "Stufe 11", "Stufe 12", "Stufe 13", "Offset"
        };
        private static final String[] STEP_LABELS_PAS = new String[] {
            "Offset", "Stufe 1", "Stufe 2", "Stufe 3", "Stufe 4", "Stufe 5", 
            "Stufe 6", "Stufe 7", "Stufe 8", "Stufe 9", "Stufe 10", 
            "Stufe 11", "Stufe 12", "Stufe 13", "Stufe 14"
        }; 
        private static final String[] STEP_SHORT_LABELS_DIN = new String[] {
            "S0", "S1", "S2", "S3", "S4", "S5", "S6", "S7", 
            "S8", "S9", "S10", "S11", "S12", "S13", "Off"
        };
        private static final String[] STEP_SHORT_LABELS_PAS = new String[] {
            "Off", "S1", "S2", "S3", "S4", "S5", "S6", "S7",
            "S8", "S9", "S10", "S11", "S12", "S13", "S14"
        }; 
        /**
         * Pairs of data indices, minuend first, for deltas 1 to 4: index 1 minus 2, 2 minus 3, 13
         * minus 14, and 14 minus the offset index 0.
         */
        private static final int[][] DELTA_STEPS = new int[][] {
            { 1,  2}, { 2,  3}, 
            {13, 14}, {14,  0}
        };

        /**
         * Index by data index, never by display position; subclasses fill them, and until then
         * they hold NaN or null.
         */
        protected final List<ReadOnlyDoubleWrapper> mpv;
        protected final List<ReadOnlyDoubleWrapper> sd;
        protected final List<ReadOnlyObjectWrapper<RectangleRO>> roi;
        private final List<ReadOnlyDoubleWrapper> delta;
        private final boolean modePAS;
        
        /**
         * All values start unknown (NaN, null) and each delta is a live binding, so subclasses
         * only set mpv, sd and roi.
         */
        Data(boolean modePAS) {
            this.modePAS = modePAS;
            this.mpv = new ArrayList<>(Data.STEP_COUNT);
            this.sd = new ArrayList<>(Data.STEP_COUNT);
            this.roi = new ArrayList<>(Data.STEP_COUNT);
            for(int i = 0; i < Data.STEP_COUNT; ++i) {
                mpv.add(new ReadOnlyDoubleWrapper(Double.NaN));
                sd.add(new ReadOnlyDoubleWrapper(Double.NaN));
                roi.add(new ReadOnlyObjectWrapper<>(null));
            }
            this.delta = new ArrayList<>(Data.DELTA_COUNT);
            for(int i = 0; i < Data.DELTA_COUNT; ++i) {
                final int stepIdxA = Data.DELTA_STEPS[i][0]; //minuend
                final int stepIdxB = Data.DELTA_STEPS[i][1]; //subtrahend
                ReadOnlyDoubleWrapper d = new ReadOnlyDoubleWrapper(Double.NaN);
                // Recomputed whenever either source value changes; any non-finite operand yields
                // NaN. Example: mpv[1] = 1200 and mpv[2] = 1000 give delta 1 = 200.
                d.bind(Bindings.createDoubleBinding(() -> {
                    double mpvA = getMPV(stepIdxA);
                    double mpvB = getMPV(stepIdxB);
                    if(Double.isFinite(mpvA) && Double.isFinite(mpvB)) {
                        return mpvA - mpvB;
                    } else {
                        return Double.NaN;
                    }
                }, mpv.get(stepIdxA), mpv.get(stepIdxB)));
                delta.add(d);
            }
        }
        
        /**
         * Writes one row per value in display order; row keys are the prefix plus the label in
         * upper case with spaces replaced by underscores, e.g. "USER_STUFE_10_MPV" or
         * "USER_OFFSET_SD". Delta rows come first in non-PAS mode, then an argument-less addRow
         * call.
         */
        public void saveTo(ExcelWorkbook.Sheet sheet, String prefix) {
            if(hasDelta()) {
                for(int idx = 1; idx <= Data.DELTA_COUNT; ++idx) {
                    sheet.addRow(prefix+"_DELTA_"+idx, getDelta(idx));
                }
                sheet.addRow();
            }
            for(int i = 0; i < Data.STEP_COUNT; ++i) {
                final int idx = getStepIndex(i);
                final String label = getStepLabel(i).toUpperCase().replace(" ", "_");
                sheet.addRow(prefix+"_"+label+"_MPV", getMPV(idx));
                sheet.addRow(prefix+"_"+label+"_SD", getSD(idx));
            }
        }
        
        /**
         * These accessors take a data index (0 to 14), checked by checkStep; callers holding a
         * display position must translate it with getStepIndex first.
         */
        public double getMPV(int idx) {
            checkStep(idx);
            return mpv.get(idx).get();
        }
        
        public ReadOnlyDoubleProperty mpvProperty(int idx) {
            checkStep(idx);
            return mpv.get(idx).getReadOnlyProperty();
        }
        
        public double getSD(int idx) {
            checkStep(idx);
            return sd.get(idx).get();
        }

        public ReadOnlyDoubleProperty sdProperty(int idx) {
            checkStep(idx);
            return sd.get(idx).getReadOnlyProperty();
        }
        
        public RectangleRO getROI(int idx) {
            checkStep(idx);
            return roi.get(idx).get();
        }
        
        public ReadOnlyObjectProperty<RectangleRO> roiProperty(int idx) {
            checkStep(idx);
            return roi.get(idx).getReadOnlyProperty();
        }
        
        /**
         * Deltas exist exactly when the set is not in PAS mode; getDelta and deltaProperty throw
         * IllegalStateException otherwise.
         */
        public boolean hasDelta() {
            return !modePAS;
        }
        
        /**
         * Get the difference between the values of the two neighboring fields starting in cranial 
         * direction from field 0.
         * <br><br>
         * Example: for idx == 1 the delta is (STEP1 - STEP2)
         * @param idx the index of the delta (== number of the "cranial" field)
         * @return the delta value
         * @throws IllegalStateException if the specified dataset does not contain delta values 
         *      because the PAS mode was selected
         * @throws IndexOutOfBoundsException if the requested field is out of bounds
         */
        public double getDelta(int idx) {
            // Delta indices are 1-based, so list slot idx-1 holds delta idx.
            checkDelta(idx);
            return delta.get(idx-1).get();
        }
        
        public ReadOnlyDoubleProperty deltaProperty(int idx) {
            checkDelta(idx);
            return delta.get(idx-1).getReadOnlyProperty();
        }
        
        /**
         * Takes a display position with no range check; values outside 0..14 throw
         * ArrayIndexOutOfBoundsException from the array access.
         */
        public int getStepIndex(int i) {
            return (modePAS ? Data.STEP_INDICES_PAS : Data.STEP_INDICES_DIN)[i];
        }
        
        public String getStepLabel(int i) {
            return (modePAS ? Data.STEP_LABELS_PAS : Data.STEP_LABELS_DIN)[i];
        }
        
        public String getShortStepLabel(int i) {
            return (modePAS ? Data.STEP_SHORT_LABELS_PAS : Data.STEP_SHORT_LABELS_DIN)[i];
        }
        
        /**
         * Guards the list accesses so an out-of-range index fails with a message naming the valid
         * range.
         */
        private void checkStep(int idx) throws IndexOutOfBoundsException {
            if(idx < 0 || idx >= Data.STEP_COUNT) throw new IndexOutOfBoundsException(
                "illegal step index "+idx+" (must be in range [0,"+(Data.STEP_COUNT-1)+"])");
        }
        
        private void checkDelta(int idx) throws IllegalStateException, IndexOutOfBoundsException {
            if(modePAS) throw new IllegalStateException("delta values are not available in PAS mode");
            if(idx < 1 || idx > Data.DELTA_COUNT) throw new IndexOutOfBoundsException(
                "illegal delta index "+idx+" (must be in range [1,"+Data.DELTA_COUNT+"])");
        }
        
        /**
         * Compares boxed values with Objects.equals, so Double.equals treats NaN as equal to NaN
         * and two sets of unmeasured steps compare equal. Deltas are not compared because they
         * follow from the mean values; the mode is.
         */
        @Override
        public boolean equals(Object obj) {
            if(obj == this) return true;
            if(obj instanceof Data) {
                Data that = (Data)obj;
                for(int i = 0; i < Data.STEP_COUNT; ++i) {
                    if(!Objects.equals(this.mpv.get(i).get(), that.mpv.get(i).get())
                    || !Objects.equals(this.sd.get(i).get(), that.sd.get(i).get())
                    || !Objects.equals(this.roi.get(i).get(), that.roi.get(i).get())) return false;
                }
                return this.modePAS == that.modePAS;
            } else return false;
        }

        /**
         * Hashes exactly the values equals compares, with boxed doubles, so equal instances hash
         * alike.
         */
        @Override
        public int hashCode() {
            int hash = 3;
            for(int i = 0; i < Data.STEP_COUNT; ++i) {
                hash = 89 * hash + Objects.hashCode(this.mpv.get(i).get());
                hash = 89 * hash + Objects.hashCode(this.sd.get(i).get());
                hash = 89 * hash + Objects.hashCode(this.roi.get(i).get());
            }
            hash = 89 * hash + Objects.hashCode(this.modePAS);
            return hash;
        }
        
    }
    
    /**
     * Splits an outer rectangle into a 2 by 8 grid of 16 cells, measures the central part of each,
     * and from the contrast at both ends picks the orientation of the wedge and which fifteen
     * cells become steps. Grid indices (0..15) used by getSNR differ from the step indices (0..14)
     * used by getStepRoi.
     */
    private static class StepRois {
        
        // OPTIMIZE_SCALE can be reduced if a more aggressive optimization of 
        // the outerRoi-size is desired (e.g. if the detected outerRoi is to large)
        private static final double OPTIMIZE_SCALE = 0.95;
        /**
         * A factor of 1.0 keeps that axis unchanged when only the other axis is shrunk.
         */
        private static final double OPTIMIZE_NO_SCALE = 1.0;
        
        private final boolean horizontal;
        private final double[] mpvs;
        private final double[] sds;
        private final Rectangle[] stepRois;
        
        StepRois(RectangleRO outerRoi, DicomImagePixels pixels) {
            // Wider than tall counts as horizontal; a square outer ROI is treated as vertical.
            this.horizontal = outerRoi.getWidth() > outerRoi.getHeight();
            // Integer division; e.g. an 800 by 200 outer ROI gives 100 by 100 cells, and any
            // remainder pixels at the far edges belong to no cell.
            final int stepWidth = outerRoi.getWidth() / (horizontal ? 8 : 2);
            final int stepHeight = outerRoi.getHeight() / (horizontal ? 2 : 8);

            Point[] centers = new Point[16];

            // Horizontal cells run column by column from left to right, upper cell before lower,
            // so cells 2x and 2x+1 share column x. Vertical cells run row by row from the bottom
            // up, left before right. In both layouts cells 0 and 1 form one end and 14 and 15 the
            // other.
            if(horizontal) {
                int i = 0;
                for(int x = 0; x <= 7; ++x) {
                    for(int y = 0; y < 2; ++y) {
                        centers[i++] = new Point(
                            outerRoi.getX() + x*stepWidth + stepWidth/2,
                            outerRoi.getY() + y*stepHeight + stepHeight/2
                        );
                    }
                }
            } else {
                int i = 0;
                for(int y = 7; y >= 0; --y) {
                    for(int x = 0; x < 2; ++x) {
                        centers[i++] = new Point(
                            outerRoi.getX() + x*stepWidth + stepWidth/2,
                            outerRoi.getY() + y*stepHeight + stepHeight/2
                        );
                    }
                }
            }

            // Each measurement rectangle is half the cell's width and height, centred in the cell;
            // a 100 by 100 cell centred at (50, 50) yields the rectangle (25, 25, 50, 50).
            Rectangle[] rois = new Rectangle[16];
            mpvs = new double[16];
            sds  = new double[16];
            for(int i = 0; i < rois.length; ++i) {
                rois[i] = new Rectangle(
                    centers[i].x - stepWidth/4,
                    centers[i].y - stepHeight/4,
                    stepWidth/2, stepHeight/2
                );
                DicomImagePixels.Statistics stats = pixels.getStatistics(rois[i]);
                mpvs[i] = stats.getMeanPV();
                sds[i]  = stats.getSD();
            }

            // Average absolute difference between each of the first two cells and its neighbor
            // along the wedge, and likewise at the far end; the end with the larger contrast
            // decides the orientation.
            double diff0to2   = Math.abs(mpvs[0] - mpvs[2]);
            double diff1to3   = Math.abs(mpvs[1] - mpvs[3]);
            double leftLowerMeanValue   = (diff0to2 + diff1to3) / 2;

            double diff14to12 = Math.abs(mpvs[12] - mpvs[14]);
            double diff15to13 = Math.abs(mpvs[13] - mpvs[15]);
            double rightUpperMeanValue  = (diff14to12 + diff15to13) / 2;

            // Example: an average of 40 at the cells-0/1 end and 300 at the cells-14/15 end makes
            // mirrored true and selects the head-position branch.
            boolean mirrored = leftLowerMeanValue < rightUpperMeanValue;

            stepRois = new Rectangle[Data.STEP_COUNT];
            // Each branch leaves exactly one of the 16 cells unused. Here, with diff0to2 larger,
            // the offset is cell 1, steps 1 to 7 are cells 2, 4, ..., 14 and steps 8 to 14 are
            // cells 15, 13, ..., 3, so cell 0 is skipped.
            if(!mirrored) { //foot position
                if(diff0to2 > diff1to3) { //left lower (or left upper) corner marked
                    stepRois[0] = rois[1]; //start: offset
                    for(int i = 0; i < 7; ++i) stepRois[i+1]   = rois[2+2*i]; //go up on the left side
                    for(int i = 7; i < 14; ++i) stepRois[i+1]  = rois[15-2*(i-7)]; //go down on the right side
                } else { //right lower (or right upper) corner marked
                    // Offset is cell 0, steps 1 to 7 are cells 3, 5, ..., 15 and steps 8 to 14 are
                    // cells 14, 12, ..., 2; cell 1 is skipped.
                    stepRois[0] = rois[0]; //start: offset
                    for(int i = 0; i < 7; ++i) stepRois[i+1]   = rois[3+2*i]; //go up on the left side
                    for(int i = 7; i < 14; ++i) stepRois[i+1]  = rois[14-2*(i-7)]; //go down on the right side
                }
            } else { //head position
                if(diff14to12 > diff15to13) { //left lower (or left upper) corner marked
                    // Offset is cell 15, steps 1 to 7 are cells 12, 10, ..., 0 and steps 8 to 14
                    // are cells 1, 3, ..., 13; cell 14 is skipped.
                    stepRois[0] = rois[15]; //start: offset
                    for(int i = 0; i < 7; ++i) stepRois[i+1]   = rois[12-2*i]; //go up on the left side
                    for(int i = 7; i < 14; ++i) stepRois[i+1]  = rois[1+2*(i-7)]; //go down on the right side
                } else { //right lower (or right upper) corner marked
                    // Offset is cell 14, steps 1 to 7 are cells 13, 11, ..., 1 and steps 8 to 14
                    // are cells 0, 2, ..., 12; cell 15 is skipped.
                    stepRois[0] = rois[14]; //start: offset
                    for(int i = 0; i < 7; ++i) stepRois[i+1]   = rois[13-2*i]; //go up on the left side
                    for(int i = 7; i < 14; ++i) stepRois[i+1]  = rois[0+2*(i-7)]; //go down on the right side
                }
            }
            
        }
        
        /**
         * Tries shrinking each of the four sides once by OPTIMIZE_SCALE while the opposite side
         * stays fixed, keeping a shrink only if the signal-to-noise ratio of both grid cells along
         * that side does not drop. Each pass rebuilds the grid from the current, possibly already
         * shrunk, rectangle, so accepted shrinks accumulate.
         */
        public static RectangleRO optimizeOuterRoi(RectangleRO originalOuterRoi, DicomImagePixels pixels) {
            
            RectangleRO outerRoi = originalOuterRoi;
            
            /*
            * Test all "relevant" corners of the outerRoi: The corner containing the zero-step and 
            * the offset is always irrelevant and due to the complex analysis and the unpredictable
            * effects of optimization of this corner relevant ROIs might get to small. 
            * Note: "Relevant" means that there is only one corner which needs to be optimized and all other corners already represent exactly the needed size
            */
            for(int i = 0; i <= 3; ++i) {
                StepRois oldStepRois = new StepRois(outerRoi, pixels);
                switch(i) {
                    case 0:
                        // Pass 0 moves in the side holding cells 0 and 1: in horizontal layout the
                        // left edge (resizing toward the lower right keeps the right edge), in
                        // vertical layout the bottom edge. Example: width 800 becomes 760 and x
                        // grows by 40.
                        RectangleRO newRoi = oldStepRois.isHorizontal() ? 
                            resizeRectangleLowerRight(outerRoi, OPTIMIZE_SCALE, OPTIMIZE_NO_SCALE) :
                            resizeRectangleUpperLeft(outerRoi, OPTIMIZE_NO_SCALE, OPTIMIZE_SCALE);
                        StepRois newStepRois = new StepRois(newRoi, pixels);
                        if(newStepRois.getSNR(0) >= oldStepRois.getSNR(0) 
                        && newStepRois.getSNR(1) >= oldStepRois.getSNR(1)) outerRoi = newRoi;
                        break;
                    case 1:
                        // Pass 1 moves in the side holding cells 14 and 15: the right edge when
                        // horizontal, the top edge when vertical.
                        newRoi = oldStepRois.isHorizontal() ? 
                            resizeRectangleUpperLeft(outerRoi, OPTIMIZE_SCALE, OPTIMIZE_NO_SCALE) :
                            resizeRectangleLowerRight(outerRoi, OPTIMIZE_NO_SCALE, OPTIMIZE_SCALE);
                        newStepRois = new StepRois(newRoi, pixels);
                        if(newStepRois.getSNR(14) >= oldStepRois.getSNR(14) 
                        && newStepRois.getSNR(15) >= oldStepRois.getSNR(15)) outerRoi = newRoi;
                        break;
                    case 2:
                        // Pass 2 moves in the side holding cells 0 and 14, the top row when
                        // horizontal and the left column when vertical.
                        newRoi = oldStepRois.isHorizontal() ? 
                            resizeRectangleLowerRight(outerRoi, OPTIMIZE_NO_SCALE, OPTIMIZE_SCALE) :
                            resizeRectangleLowerRight(outerRoi, OPTIMIZE_SCALE, OPTIMIZE_NO_SCALE);
                        newStepRois = new StepRois(newRoi, pixels);
                        if(newStepRois.getSNR(0) >= oldStepRois.getSNR(0) 
                        && newStepRois.getSNR(14) >= oldStepRois.getSNR(14)) outerRoi = newRoi;
                        break;
                    case 3:
                        // Pass 3 moves in the side holding cells 1 and 15, the bottom row when
                        // horizontal and the right column when vertical.
                        newRoi = oldStepRois.isHorizontal() ? 
                            resizeRectangleUpperLeft(outerRoi, OPTIMIZE_NO_SCALE, OPTIMIZE_SCALE) :
                            resizeRectangleUpperLeft(outerRoi, OPTIMIZE_SCALE, OPTIMIZE_NO_SCALE);
                        newStepRois = new StepRois(newRoi, pixels);
                        // A zero standard deviation makes getSNR Infinity or NaN; any comparison
                        // with NaN is false, so such a shrink is rejected.
                        if(newStepRois.getSNR(1) >= oldStepRois.getSNR(1) 
                        && newStepRois.getSNR(15) >= oldStepRois.getSNR(15)) outerRoi = newRoi;
                        break;
                }
            }
            
            return outerRoi;
        }
        
        /**
         * Keeps x and y, so the right and bottom edges move; sizes are rounded to the nearest
         * pixel.
         */
        private static RectangleRO resizeRectangleUpperLeft(RectangleRO bounds, double scaleX, double scaleY) {
            int newWidth = (int)Math.round(scaleX * bounds.getWidth());
            int newHeight = (int)Math.round(scaleY * bounds.getHeight());
            return new RectangleRO(bounds.getX(), bounds.getY(), 
                newWidth, newHeight);
        }
        
        /**
         * Keeps the lower-right corner fixed by shifting the origin by the amount the size shrank,
         * so the left and top edges move.
         */
        private static RectangleRO resizeRectangleLowerRight(RectangleRO bounds, double scaleX, double scaleY) {
            int newWidth = (int)Math.round(scaleX * bounds.getWidth());
            int newHeight = (int)Math.round(scaleY * bounds.getHeight());
            int newX = bounds.getX() + bounds.getWidth() - newWidth;
            int newY = bounds.getY() + bounds.getHeight() - newHeight;
            return new RectangleRO(newX, newY, 
                newWidth, newHeight);
        }
        
        /**
         * i is a step (data) index 0 to 14.
         */
        public RectangleRO getStepRoi(int i) {
            return RectangleRO.of(stepRois[i]);
        }
        
        private boolean isHorizontal() {
            return horizontal;
        }
        
        /**
         * i is a grid cell index 0 to 15, not a step index.
         */
        private double getSNR(int i) {
            return mpvs[i] / sds[i];
        }
        
    }

    /**
     * Live measurement data for the analysis dialog. Setting the outer ROI rebuilds the fifteen
     * step ROIs, each step ROI change re-measures its mean and standard deviation, and those feed
     * the delta bindings, so one setOuterRoi call updates everything.
     */
    private static class DataAnalyze extends Data {

        private final ObjectProperty<RectangleRO> outerRoi = new SimpleObjectProperty<>(null);
        
        DataAnalyze(DicomImagePixels imagePixels, boolean modePAS) throws IOException {
            super(modePAS);
            // A null outer ROI, or a RuntimeException while building the grid, clears all step
            // ROIs, which in turn sets every measurement to NaN through the step listeners.
            outerRoi.addListener((ChangeListener)(obsVal, oldVal, newVal) -> {
                try {
                    if(newVal != null) {
                        StepRois stepRois = new StepRois((RectangleRO)newVal, imagePixels);
                        for(int i = 0; i < Data.STEP_COUNT; ++i) roi.get(i).set(stepRois.getStepRoi(i));
                        return;
                    }
                } catch(RuntimeException ex) {
                    LOG.log(Level.WARNING, "error while updating step ROIs due to changed outerRoi", ex);
                }
                for(int i = 0; i < Data.STEP_COUNT; ++i) roi.get(i).set(null);
            });
            // Registered in the constructor, before any outer ROI is set, so the first setOuterRoi
            // call already produces measurements.
            for(int i = 0; i < Data.STEP_COUNT; ++i) roi.get(i).addListener(stepRoiListener(i, imagePixels));
        }
        
        private ChangeListener<? super RectangleRO> stepRoiListener(final int i, final DicomImagePixels pixels) {
            return (obsVal, oldVal, newVal) -> {
                try {
                    if(newVal != null) {
                        // Only ArithmeticException and IllegalArgumentException from the
                        // statistics are caught and turn into NaN; other exceptions propagate to
                        // whoever changed the ROI.
                        DicomImagePixels.Statistics stats = pixels.getStatistics(newVal.toRectangle());
                        mpv.get(i).set(stats.getMeanPV());
                        sd.get(i).set(stats.getSD());
                        return;
                    }
                } catch(ArithmeticException | IllegalArgumentException ex) {
                    LOG.log(Level.WARNING, "error while updating measurements due to changed ROI no. "+i, ex);
                }
                mpv.get(i).set(Double.NaN);
                sd.get(i).set(Double.NaN);
            };
        }

        /**
         * Writes one CSV row pair per step with row names built from the step label, and the ROIs
         * in display order. DataShow.loadFrom rebuilds the same names and order, so both must
         * change together, and both need the same mode.
         */
        public void saveTo(Result result, String resultId) throws IOException {
            CsvDataStructure csvData = new CsvDataStructure();
            RectangleRO[] rois = new RectangleRO[STEP_COUNT];
            for(int i = 0; i < Data.STEP_COUNT; ++i) {
                final int idx = getStepIndex(i);
                final String label = getStepLabel(i);
                csvData.addRow("Mittlerer Pixelwert "+label, getMPV(idx));
                csvData.addRow("Standardabweichung "+label, getSD(idx));
                rois[i] = getROI(idx);
            }
            // If the CSV cannot be stored, an IOException is thrown before the ROIs are saved.
            final Result.ResultFile resultFile = result.getResultFile(resultId, "data");
            final boolean success = csvData.storeAsCSV(resultFile);
            if(!success) throw new IOException ("failed to store data in "+resultFile);
            
            saveRoiResult(result, resultId, rois);
            
        }
        
        public RectangleRO getOuterRoi() {
            return outerRoi.get();
        }
        
        public void setOuterRoi(RectangleRO outerRoi) {
            this.outerRoi.set(outerRoi);
        }
        
        public ObjectProperty<RectangleRO> outerRoiProperty() {
            return outerRoi;
        }   
        
        /**
         * Adds the outer ROI to the base comparison, so two analyses with equal step values but
         * different outer rectangles differ.
         */
        @Override
        public boolean equals(Object obj) {
            if(obj == this) return true;
            if(obj instanceof DataAnalyze) {
                DataAnalyze that = (DataAnalyze)obj;
                return super.equals(that) && Objects.equals(this.outerRoi.get(), that.outerRoi.get());
            } else return false;
        }

        @Override
        public int hashCode() {
            int hash = 5;
            hash = 29 * hash + super.hashCode();
            hash = 29 * hash + Objects.hashCode(this.outerRoi.get());
            return hash;
        }
        
    }
    
    /**
     * Read-only data reconstructed from a stored result; values are set once while loading, and
     * nothing recomputes them afterwards apart from the delta bindings.
     */
    private static class DataShow extends Data {
        
        DataShow(Result result, String resultId, boolean modePAS) throws IOException {
            super(modePAS);
            loadFrom(result, resultId);
        }
        
        private void loadFrom(Result result, String resultId) throws IOException {
            CsvDataStructure csvData = new CsvDataStructure();
            final Result.ResultFile resultFile = result.getResultFile(resultId, "data");
            csvData.loadFromCSV(resultFile);
            List<RectangleRO> rois = loadRoiResult(result, resultId);
            // The stored ROI list must hold exactly one non-null ROI per step; list position i is
            // a display position and is mapped to its data index below, mirroring
            // DataAnalyze.saveTo.
            if(rois.size() != STEP_COUNT) throw new IOException(
                "invalid number of ROIs in dataset (expected "+STEP_COUNT
                +" but got "+rois.size()+")");
            for(int i = 0; i < STEP_COUNT; ++i) {
                RectangleRO r = rois.get(i);
                if(r == null) throw new IOException("ROI number "+i+" is NULL");
                final int idx = getStepIndex(i);
                final String label = getStepLabel(i);
                mpv.get(idx).set(csvData.getAsDouble("Mittlerer Pixelwert "+label));
                sd.get(idx).set(csvData.getAsDouble("Standardabweichung "+label));
                roi.get(idx).set(r);
            }
        }
        
    }
    
    private static final Logger LOG = Logger.getLogger(AaDynamik.class.getName());
    
    /**
     * "std" holds the user-confirmed result and "auto" the unedited automatic result or an empty
     * marker file.
     */
    @Override
    public ArrayList<String> getPossibleResultIds() {
        ArrayList<String> resultIds = new ArrayList<>();
        resultIds.add("std");
        resultIds.add("auto");
        return resultIds;
    }

    @Override
    public boolean isSuitableFor(DicomDataObject ddo) {
        // Only images with exactly one slice can be analyzed.
        return ddo.getDicomImage().getImageSize().getSliceCount() == 1;
    }
    
    protected abstract boolean isModePAS();
    
    @Override
    protected NextActionShow showResults() throws Exception {
        
        Result result = getResult();
        
        DataShow userData = new DataShow(result, "std", isModePAS());
        
        // A missing auto file means no information; an empty one, created by analyze after a
        // failed detection, means the automatic analysis failed and autoData stays null.
        DataShow autoData = null;
        final Result.ResultFile autoDataFile = result.getResultFile("auto", "data");
        final boolean autoInfoAvailable = autoDataFile.exists();
        if(autoInfoAvailable && !autoDataFile.isEmptyFile()) {
            autoData = new DataShow(result, "auto", isModePAS());
        }
        
        ControllerShow controller = new ControllerShow(result, userData, autoData, autoInfoAvailable);
        
        return controller.showAndReturnNextAction();
        
    }

    @Override
    protected NextActionAnalyze analyze() throws Exception {
        
        final DicomImage dicomImage = getDDO().getDicomImage();
        final DicomImageSize imageSize = dicomImage.getImageSize();
        final DicomImageFrameset imageFrames = dicomImage.getFrames();
        final DicomImagePixels imagePixels = imageFrames.getPixels(0);
        
        // Locates the wedge on frame 0; a null result counts as a failed detection.
        Rectangle roi = new Locator().locateStepWedge(imageFrames, 0);
        boolean autoSuccess = roi != null;
        if(autoSuccess) {
            // The optimized rectangle must lie fully inside the image, otherwise the detection is
            // treated as failed and the fallback below is used.
            roi = StepRois.optimizeOuterRoi(RectangleRO.of(roi), imagePixels).toRectangle();
            Rectangle imageBounds = 
                    new Rectangle(0, 0, imageSize.getPixelCountX(), imageSize.getPixelCountY());
            if(!imageBounds.contains(roi)) {
                autoSuccess = false;
            }
        }
        if(!autoSuccess) {
            // Fallback: a centred rectangle spanning 70% of the longer image axis and 25% of the
            // shorter; a square image takes the second branch. Example: 3000 by 2000 pixels gives
            // 2100 by 500 at (450, 750).
            if(imageSize.getPixelCountX() > imageSize.getPixelCountY()) {
                roi = new Rectangle(0, 0, 
                    (int)Math.round(0.70*imageSize.getPixelCountX()), 
                    (int)Math.round(0.25*imageSize.getPixelCountY())
                );
            } else {
                roi = new Rectangle(0, 0, 
                    (int)Math.round(0.25*imageSize.getPixelCountX()), 
                    (int)Math.round(0.70*imageSize.getPixelCountY())
                );
            }
            roi.x = (int)Math.round(0.5*(imageSize.getPixelCountX()-roi.width));
            roi.y = (int)Math.round(0.5*(imageSize.getPixelCountY()-roi.height));
        }
        
        // Setting the outer ROI fires the DataAnalyze listeners, so the measurements exist before
        // the auto result is saved.
        DataAnalyze data = new DataAnalyze(imagePixels, isModePAS());
        data.setOuterRoi(RectangleRO.of(roi));
        
        if(autoSuccess) {
            // Auto-generated data is always saved, so that the user can later see how the automatic
            // analysis performed.
            data.saveTo(getResult(), "auto");
        } else {
            // Create an empty file
            getResult().getResultFile("auto", "data").createNewFile();
        }
        
        // The user edits the outer ROI in this dialog, so the data differs from the saved auto
        // result if the ROI was moved.
        ControllerAnalyze controller = new ControllerAnalyze(getResult(), data, autoSuccess);
        controller.show();
        
        NextActionAnalyze nextAction = controller.getNextAction();
        
        // A null next action is the only case in which the image and the "std" result are written;
        // any other action returns without saving user data.
        if(nextAction == null) {
            saveJpegResult(dicomImage.getFrames()); // this is saved without a resultId
            data.saveTo(getResult(), "std");
        }
            
        return nextAction;
        
    }

    /**
     * Writes an overall status (UNCHANGED, CHANGED, UNSUCCESSFUL or NO_INFO_AVAILABLE) using the
     * same auto-file rules as showResults, then the user data with prefix USER and, if present,
     * the auto data with prefix AUTO.
     */
    @Override
    public String exportResult(Result result, ExcelWorkbook.Sheet sheet) throws IOException {
        DataShow userData = new DataShow(result, "std", isModePAS());
        DataShow autoData = null;
        final Result.ResultFile autoDataFile = result.getResultFile("auto", "data");
        final boolean autoInfoAvailable = autoDataFile.exists();
        if(autoInfoAvailable && !autoDataFile.isEmptyFile()) {
            autoData = new DataShow(result, "auto", isModePAS());
        }
        sheet.addRow("AUTOMATIC_ANALYSIS", new String[] {
            autoInfoAvailable ? 
                (autoData != null ? (autoData.equals(userData) ? "UNCHANGED" : "CHANGED") : "UNSUCCESSFUL") :
                "NO_INFO_AVAILABLE"});
        sheet.addRow();
        userData.saveTo(sheet, "USER");
        if(autoData != null) {
            sheet.addRow();
            autoData.saveTo(sheet, "AUTO");
        }
        return getExportId(result);
    }
    
    /**
     * The returned id is what exportResult hands back to its caller for the given result.
     */
    public abstract String getExportId(Result result);

}
