/*
 * Guides a user through rating a multi-slice image and shows or exports the stored result. The
 * user first picks the sharp slice by scrolling. When the subclass asks for it, the user then
 * adjusts a region of interest (ROI) on that slice, where mean pixel value, standard deviation and
 * signal-to-noise ratio are measured. The user then visually judges the slices about 5 mm below
 * and above it. All values live as JavaFX properties in a Data object, so the view labels update
 * as values change. DataAnalyze derives its values live from the image, while DataShow reloads
 * them from the "std" CSV result file. ControllerAnalyze walks a state machine on each "continue",
 * and analyze() saves the JPEG stack, CSV data and ROI only when that dialog returns no next
 * action.
 */
package de.norraren.ikr.diana.image.analyzermodule.shared;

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
import de.norraren.ikr.diana.core.model.UserType;
import de.norraren.ikr.diana.gui.util.Dialogs;
import de.norraren.ikr.diana.gui.util.FxUtil;
import de.norraren.ikr.diana.image.analyzermodule.AnalyzerModule;
import de.norraren.ikr.diana.image.analyzermodule.NextActionAnalyze;
import de.norraren.ikr.diana.image.analyzermodule.NextActionShow;
import de.norraren.ikr.diana.network.interfacemc.MammoControlInterfaceException;
import de.norraren.ikr.diana.network.interfacemc.MammoControlInterfaceFactory;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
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
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.WindowEvent;

/**
 * Subclasses decide only whether the ROI measurement is part of the check (needsRoi) and which
 * export id a result gets; the analysis flow, storage format and display are shared here.
 */
public abstract class AaTomoSharpSlice extends AnalyzerModule {

    /**
     * Holds the measured values as read-only JavaFX properties, so controllers can bind labels to
     * them. Subclasses write to the wrappers directly, either by deriving values from the image or
     * by loading them from a stored result.
     */
    private static abstract class Data {
        /**
         * These German keys name the CSV rows. DataAnalyze.saveTo writes them and
         * DataShow.loadFrom reads them, so changing one breaks the loading of results that were
         * already stored.
         */
        protected static final String ID_SLICE_SHARP    = "Scharfe Schicht";
        protected static final String ID_SLICE_BELOW    = "Untere Grenzschicht";
        protected static final String ID_BELOW_OKAY     = "Untere Grenzschicht okay";
        protected static final String ID_SLICE_ABOVE    = "Obere Grenzschicht";
        protected static final String ID_ABOVE_OKAY     = "Obere Grenzschicht okay";
        protected static final String ID_MEANPIXELVALUE = "Mittlerer Pixelwert";
        protected static final String ID_STDDEVIATION   = "Standardabweichung";
        protected static final String ID_SNR            = "Signal-Rausch-Verhältnis";

        /**
         * Fixed at construction. The measurement getters check it, so their callers must test
         * getNeedsRoi() first, as both saveTo methods do.
         */
        protected final ReadOnlyBooleanWrapper needsRoi;
        /**
         * Slice numbers are 1-based (frame index + 1), and -1 means "not set". The has* methods
         * test for >= 0.
         */
        protected final ReadOnlyIntegerWrapper sharpSlice;
        protected final ReadOnlyIntegerWrapper belowSlice;
        /**
         * A null Boolean means the slice was never judged. This can happen when the slice does not
         * exist or when the result came from a CSV row holding "n/a".
         */
        protected final ReadOnlyObjectWrapper<Boolean> belowSliceOkay;
        protected final ReadOnlyIntegerWrapper aboveSlice;
        protected final ReadOnlyObjectWrapper<Boolean> aboveSliceOkay;
        /**
         * Stays NaN until DataAnalyze.updateMpvSd measures a ROI on the sharp slice, and falls
         * back to NaN when it cannot.
         */
        protected final ReadOnlyDoubleWrapper mpv;
        protected final ReadOnlyDoubleWrapper sd;
        protected final ReadOnlyDoubleWrapper snr;
        protected final ReadOnlyObjectWrapper<RectangleRO> roi;

        /**
         * Starts every value as unset (-1, null or NaN), so a fresh object reports no slices, no
         * judgements and no measurements.
         */
        Data(boolean needsRoi) {
            this.needsRoi = new ReadOnlyBooleanWrapper(needsRoi);
            this.sharpSlice = new ReadOnlyIntegerWrapper(-1);
            this.belowSlice = new ReadOnlyIntegerWrapper(-1);
            this.belowSliceOkay = new ReadOnlyObjectWrapper<>(null);
            this.aboveSlice = new ReadOnlyIntegerWrapper(-1);
            this.aboveSliceOkay = new ReadOnlyObjectWrapper<>(null);
            this.mpv = new ReadOnlyDoubleWrapper(Double.NaN);
            this.sd = new ReadOnlyDoubleWrapper(Double.NaN);
            this.snr = new ReadOnlyDoubleWrapper(Double.NaN);
            this.roi = new ReadOnlyObjectWrapper<>(null);
        }

        /**
         * Writes one key/value row per value, with blank rows between the groups. Missing entries
         * become null cells rather than the -1 or NaN markers. The ROI rows are written only when
         * needsRoi is true, because the getters would throw otherwise.
         */
        public void saveTo(ExcelWorkbook.Sheet sheet) {
            sheet.addRow("SHARP_SLICE", getSharpSlice());
            sheet.addRow();
            boolean hasBelowSlice = hasBelowSlice();
            sheet.addRow("HAS_SLICE_BELOW", hasBelowSlice);
            sheet.addRow("SLICE_BELOW", hasBelowSlice ? getBelowSlice() : null);
            // The judgement is exported only when its slice exists and a judgement was recorded.
            // For example, below slice 5 with okay == false exports false, while a missing below
            // slice exports null.
            sheet.addRow("SLICE_BELOW_OKAY", hasBelowSlice && hasBelowSliceOkay() ? getBelowSliceOkay() : null);
            sheet.addRow();
            boolean hasAboveSlice = hasAboveSlice();
            sheet.addRow("HAS_SLICE_ABOVE", hasAboveSlice);
            sheet.addRow("SLICE_ABOVE", hasAboveSlice ? getAboveSlice() : null);
            sheet.addRow("SLICE_ABOVE_OKAY", hasAboveSlice && hasAboveSliceOkay() ? getAboveSliceOkay() : null);
            sheet.addRow();
            boolean hasRoi = getNeedsRoi();
            sheet.addRow("HAS_ROI", hasRoi);
            sheet.addRow("MPV", hasRoi ? getMPV() : null);
            sheet.addRow("SD", hasRoi ? getSD() : null);
            sheet.addRow("SNR", hasRoi ? getSNR() : null);
        }

        public boolean getNeedsRoi()                { return needsRoi.get(); }
        public ReadOnlyBooleanProperty needsRoiProperty() { return needsRoi.getReadOnlyProperty(); }

        public int getSharpSlice()                  { return sharpSlice.get(); }
        public boolean hasSharpSlice()              { return getSharpSlice() >= 0; }
        public ReadOnlyIntegerProperty sharpSliceProperty() { return sharpSlice.getReadOnlyProperty(); }

        public int getBelowSlice()                  { return belowSlice.get(); }
        public boolean hasBelowSlice()              { return getBelowSlice() >= 0; }
        public ReadOnlyIntegerProperty belowSliceProperty() { return belowSlice.getReadOnlyProperty(); }

        public Boolean getBelowSliceOkay()          { return belowSliceOkay.get(); }
        public boolean hasBelowSliceOkay()          { return getBelowSliceOkay() != null; }
        public ReadOnlyObjectProperty<Boolean> belowSliceOkayProperty() { return belowSliceOkay.getReadOnlyProperty(); }

        public int getAboveSlice()                  { return aboveSlice.get(); }
        public boolean hasAboveSlice()              { return getAboveSlice() >= 0; }
        public ReadOnlyIntegerProperty aboveSliceProperty() { return aboveSlice.getReadOnlyProperty(); }

        public Boolean getAboveSliceOkay()          { return aboveSliceOkay.get(); }
        public boolean hasAboveSliceOkay()          { return getAboveSliceOkay() != null; }
        public ReadOnlyObjectProperty<Boolean> aboveSliceOkayProperty() { return aboveSliceOkay.getReadOnlyProperty(); }

        /**
         * These guard clauses make a missing measurement fail loudly instead of returning NaN,
         * which would look like a real but failed measurement.
         */
        public double getMPV() {
            if (!getNeedsRoi()) throw new IllegalStateException("cannot get MPV value from data with needsRoi set to false");
            return mpv.get();
        }
        public ReadOnlyDoubleProperty mpvProperty() {
            if (!getNeedsRoi()) throw new IllegalStateException("cannot get MPV property from data with needsRoi set to false");
            return mpv.getReadOnlyProperty();
        }

        public double getSD() {
            if (!getNeedsRoi()) throw new IllegalStateException("cannot get SD value from data with needsRoi set to false");
            return sd.get();
        }
        public ReadOnlyDoubleProperty sdProperty() {
            if (!getNeedsRoi()) throw new IllegalStateException("cannot get SD property from data with needsRoi set to false");
            return sd.getReadOnlyProperty();
        }

        public double getSNR() {
            if (!getNeedsRoi()) throw new IllegalStateException("cannot get SNR value from data with needsRoi set to false");
            return snr.get();
        }
        public ReadOnlyDoubleProperty snrProperty() {
            if (!getNeedsRoi()) throw new IllegalStateException("cannot get SNR property from data with needsRoi set to false");
            return snr.getReadOnlyProperty();
        }

        public RectangleRO getROI() {
            if (!getNeedsRoi()) throw new IllegalStateException("cannot get ROI from data with needsRoi set to false");
            return roi.get();
        }
        public ReadOnlyObjectProperty<RectangleRO> roiProperty() {
            if (!getNeedsRoi()) throw new IllegalStateException("cannot get ROI property from data with needsRoi set to false");
            return roi.getReadOnlyProperty();
        }
    }

    /**
     * Derives the limit slices and the ROI statistics from the image through bindings and
     * listeners. Setting the sharp slice (and, with a ROI, its geometry) is therefore enough to
     * refresh every dependent value.
     */
    private static class DataAnalyze extends Data {

        /**
         * Captures the image size and frames once; the bindings and listeners below keep using
         * them for as long as this object lives.
         */
        DataAnalyze(DicomImage dicomImage, boolean needsRoi) throws IOException {
            super(needsRoi);
            DicomImageSize imageSize = dicomImage.getImageSize();
            DicomImageFrameset imageFrames = dicomImage.getFrames();
            // Walks downward from the sharp slice and adds each newly reached slice's thickness
            // until at least 5 has been gathered (the instructions call this about 5 mm). With 1.0
            // thick slices and sharp slice 10, it returns slice 5. Because the binding depends
            // only on sharpSlice, it is recomputed each time the sharp slice changes.
            belowSlice.bind(Bindings.createIntegerBinding(() -> {
                int sharpSlice = getSharpSlice();
                if (sharpSlice >= 0) {
                    try {
                        int belowSlice = sharpSlice;
                        double distance = 0d;
                        // Stops at slice 1. For example, sharp slice 3 with 1.0 thick slices
                        // reaches slice 1 with a distance of only 2, and the method falls through
                        // to -1.
                        while (distance < 5d && belowSlice > 1) {
                            --belowSlice;
                            distance += imageSize.getSliceThickness(belowSlice-1);
                        }
                        // Reaching slice 1 without gathering enough distance leaves no valid below
                        // slice, so -1 is returned and the BELOW step is later skipped.
                        if (distance >= 5d) return belowSlice;
                    } catch (DicomImageSize.ValueException ex) {
                        LOG.log(Level.WARNING, "caught exception while trying to calculate belowSlice", ex);
                    }
                }
                return -1;
            }, sharpSlice));
            // Walks upward, but adds the thickness of the current slice before moving on. With 1.0
            // thick slices, sharp slice 10 and 20 slices, it gathers 5 after five steps and
            // returns slice 15. It returns -1 when the last slice is reached first.
            aboveSlice.bind(Bindings.createIntegerBinding(() -> {
                int sharpSlice = getSharpSlice();
                if (sharpSlice >= 0) {
                    try {
                        int aboveSlice = sharpSlice;
                        double distance = 0d;
                        while (distance < 5d && aboveSlice < imageSize.getSliceCount()) {
                            distance += imageSize.getSliceThickness(aboveSlice-1);
                            ++aboveSlice;
                        }
                        // A sharp slice too close to the top of the stack yields -1, and the ABOVE
                        // step is then skipped.
                        if (distance >= 5d) return aboveSlice;
                    } catch (DicomImageSize.ValueException ex) {
                        LOG.log(Level.WARNING, "caught exception while trying to calculate aboveSlice", ex);
                    }
                }
                return -1;
            }, sharpSlice));
            // The measurement wiring exists only when a ROI is used. Without it, mpv, sd and snr
            // stay NaN and are never read.
            if (needsRoi) {
                // Both the ROI geometry and the sharp slice decide which pixels are measured, so a
                // change to either of them triggers a new measurement.
                roi.addListener((observable, oldValue, newValue) -> updateMpvSd(imageFrames));
                sharpSlice.addListener((observable, oldValue, newValue) -> updateMpvSd(imageFrames));
                // SNR is derived, not stored, in this class. For example, mpv 400 and sd 20 give
                // 20. A zero or non-finite SD gives NaN instead of infinity or an error.
                snr.bind(Bindings.createDoubleBinding(() -> {
                    double mpv = getMPV();
                    double sd = getSD();
                    if (Double.isFinite(mpv) && Double.isFinite(sd) && sd > 0d) {
                        return mpv / sd;
                    } else {
                        return Double.NaN;
                    }
                }, mpv, sd));
            }
        }

        /**
         * Writes the values as a CSV result file. Missing slices and missing judgements become
         * "n/a" and booleans become "ja" or "nein", which is the exact form DataShow.loadFrom
         * parses back. When needsRoi is true, the ROI geometry is saved as a separate ROI result.
         * A failed CSV write is raised as an IOException, so the caller does not treat the result
         * as stored.
         */
        public void saveTo(Result result) throws IOException {
            CsvDataStructure csvData = new CsvDataStructure();
            csvData.addRow(ID_SLICE_SHARP, getSharpSlice());
            if (hasBelowSlice()) {
                csvData.addRow(ID_SLICE_BELOW, getBelowSlice());
                // A slice that exists but was never judged is still written as "n/a", which loads
                // back as a null judgement.
                csvData.addRow(ID_BELOW_OKAY, hasBelowSliceOkay() ? (getBelowSliceOkay() ? "ja" : "nein") : "n/a");
            } else {
                csvData.addRow(ID_SLICE_BELOW, "n/a");
                csvData.addRow(ID_BELOW_OKAY, "n/a");
            }
            if (hasAboveSlice()) {
                csvData.addRow(ID_SLICE_ABOVE, getAboveSlice());
                csvData.addRow(ID_ABOVE_OKAY, hasAboveSliceOkay() ? (getAboveSliceOkay() ? "ja" : "nein") : "n/a");
            } else {
                csvData.addRow(ID_SLICE_ABOVE, "n/a");
                csvData.addRow(ID_ABOVE_OKAY, "n/a");
            }
            if (getNeedsRoi()) {
                csvData.addRow(ID_MEANPIXELVALUE,getMPV());
                csvData.addRow(ID_STDDEVIATION,  getSD());
                csvData.addRow(ID_SNR,           getSNR());
            }
            // The "std" id matches getPossibleResultIds, and DataShow reads the same ("std",
            // "data") file.
            Result.ResultFile resultFile = result.getResultFile("std", "data");
            boolean success = csvData.storeAsCSV(resultFile);
            if (!success)
                throw new IOException("failed to store data in "+resultFile);
            if (getNeedsRoi())
                saveRoiResult(result, getROI());
        }

        /**
         * The overrides below narrow the return types to writable properties. This lets the
         * analysis controller bind the ROI property and set the values, while DataShow exposes
         * only read-only views.
         */
        public void setSharpSlice(int sharpSlice)           { this.sharpSlice.set(sharpSlice); }
        @Override public IntegerProperty sharpSliceProperty() { return sharpSlice; }

        public void setBelowSliceOkay(Boolean belowSliceOkay) { this.belowSliceOkay.set(belowSliceOkay); }
        @Override public ObjectProperty<Boolean> belowSliceOkayProperty() { return belowSliceOkay; }

        public void setAboveSliceOkay(Boolean aboveSliceOkay) { this.aboveSliceOkay.set(aboveSliceOkay); }
        @Override public ObjectProperty<Boolean> aboveSliceOkayProperty() { return aboveSliceOkay; }

        /**
         * Fails when no ROI is used, so a ROI can never enter data whose statistics are not wired
         * up.
         */
        public void setROI(RectangleRO roi) {
            if (!getNeedsRoi()) throw new IllegalStateException("cannot set ROI on data with needsRoi set to false");
            this.roi.set(roi);
        }
        @Override public ObjectProperty<RectangleRO> roiProperty() {
            if (!getNeedsRoi()) throw new IllegalStateException("cannot get ROI property from data with needsRoi set to false");
            return roi;
        }

        /**
         * Measures the ROI on the sharp slice's frame (slice - 1) and stores the mean and SD. A
         * missing ROI, an unset sharp slice, an empty rectangle or any I/O or runtime failure
         * resets both values to NaN, which the SNR binding then turns into NaN as well.
         */
        private void updateMpvSd(DicomImageFrameset frameset) {
            try {
                RectangleRO roi = getROI();
                int sharpSlice = getSharpSlice();
                // The > 0 test, not >= 0, also excludes slice 0. Slice numbers come from frame
                // index + 1, so real slices start at 1.
                if (roi != null && sharpSlice > 0 && !ShapeUtils.isEmpty(roi.toRectangle())) {
                    DicomImagePixels.Statistics stats = frameset
                            .getPixels(sharpSlice-1)
                            .getStatistics(roi.toRectangle());
                    mpv.set(stats.getMeanPV());
                    sd.set(stats.getSD());
                    return;
                }
            } catch (IOException | RuntimeException ex) {
                LOG.log(Level.WARNING, "error while updating ROI measurement data", ex);
            }
            mpv.set(Double.NaN);
            sd.set(Double.NaN);
        }
    }

    /**
     * Read-only snapshot of a stored result, used for showing and exporting results. It has no
     * bindings, so nothing is recomputed from the image.
     */
    private static class DataShow extends Data {

        DataShow(Result result, boolean needsRoi) throws IOException {
            super(needsRoi);
            loadFrom(result);
        }

        /**
         * Parses the rows written by DataAnalyze.saveTo. "n/a" maps back to -1 or null, "ja" maps
         * to true and any other judgement text to false. When needsRoi is true, the first stored
         * ROI result becomes the ROI, which ControllerShow later draws on the sharp slice.
         */
        private void loadFrom(Result result) throws IOException {
            CsvDataStructure csvData = new CsvDataStructure();
            Result.ResultFile resultFile = result.getResultFile("std", "data");
            csvData.loadFromCSV(resultFile);
            sharpSlice.set(csvData.getAsInt(ID_SLICE_SHARP));
            // The string test must come first, because "n/a" is not a number and could not be read
            // with getAsInt.
            belowSlice.set("n/a".equals(csvData.getAsString(ID_SLICE_BELOW)) ? -1 : csvData.getAsInt(ID_SLICE_BELOW));
            belowSliceOkay.set("n/a".equals(csvData.getAsString(ID_BELOW_OKAY)) ? null : "ja".equals(csvData.getAsString(ID_BELOW_OKAY)));
            aboveSlice.set("n/a".equals(csvData.getAsString(ID_SLICE_ABOVE)) ? -1 : csvData.getAsInt(ID_SLICE_ABOVE));
            aboveSliceOkay.set("n/a".equals(csvData.getAsString(ID_ABOVE_OKAY)) ? null : "ja".equals(csvData.getAsString(ID_ABOVE_OKAY)));
            if (getNeedsRoi()) {
                mpv.set(csvData.getAsDouble(ID_MEANPIXELVALUE));
                sd.set( csvData.getAsDouble(ID_STDDEVIATION));
                snr.set(csvData.getAsDouble(ID_SNR));
                // Calls get(0), so a result with a ROI must contain at least one stored ROI.
                roi.set(loadRoiResult(result).get(0));
            }
        }
    }

    /**
     * Shared JavaFX controller for both modes. It binds the labels in the right-hand pane to the
     * Data properties; subclasses decide which panes are visible and how frames and the ROI are
     * handled.
     */
    private static abstract class Controller<N,D extends Data> extends BaseController<N> {

        protected final D data;

        Controller(Result result, D data) {
            super(result);
            this.data = data;
            // The overlay exists only when a ROI is used. Otherwise roi is null, and the
            // subclasses touch it only behind a getNeedsRoi() check.
            this.roi = data.getNeedsRoi() ? new RectangleRoi() : null;
        }

        @FXML protected VBox vBoxDescription;
        @FXML protected Label labelDescription;
        @FXML protected VBox vBoxVisual;
        @FXML protected RadioButton radioButtonVisualOkay;
        @FXML protected RadioButton radioButtonVisualNotOkay;
        @FXML private Label labelSharpSlice;
        @FXML private Label labelBelowSlice;
        @FXML private Label labelBelowSliceOkay;
        @FXML private Label labelAboveSlice;
        @FXML private Label labelAboveSliceOkay;
        @FXML private GridPane gridPaneRoi;
        @FXML private Label labelRoiMPV;
        @FXML private Label labelRoiSD;
        @FXML private Label labelRoiSNR;
        @FXML protected Label labelInfo;

        protected final RectangleRoi roi;

        @Override
        protected void initialize() throws IOException {
            // Loads the right-hand view first, because the @FXML fields used below are filled in
            // from it.
            setRightNode("FXMLAaTomoSharpSlice");
            // Binding managed to visible makes a hidden pane also give up its layout space instead
            // of leaving a gap.
            vBoxDescription.managedProperty().bind(vBoxDescription.visibleProperty());
            vBoxVisual.managedProperty().bind(vBoxVisual.visibleProperty());
            gridPaneRoi.managedProperty().bind(gridPaneRoi.visibleProperty());
            labelInfo.managedProperty().bind(labelInfo.visibleProperty());
            // The FxUtil helpers turn the raw markers (-1, null, NaN) into display text, so the
            // labels stay correct while values are still unset.
            labelSharpSlice.textProperty().bind(FxUtil.nonNegativeString(data.sharpSliceProperty()));
            labelBelowSlice.textProperty().bind(FxUtil.nonNegativeString(data.belowSliceProperty()));
            labelBelowSliceOkay.textProperty().bind(FxUtil.yesNoString(data.belowSliceOkayProperty()));
            labelAboveSlice.textProperty().bind(FxUtil.nonNegativeString(data.aboveSliceProperty()));
            labelAboveSliceOkay.textProperty().bind(FxUtil.yesNoString(data.aboveSliceOkayProperty()));

            // The measurement properties are bound only when needsRoi is true, since their getters
            // would throw otherwise. Without a ROI the grid is hidden instead.
            if (data.getNeedsRoi()) {
                labelRoiMPV.textProperty().bind(FxUtil.finiteString(data.mpvProperty()));
                labelRoiSD.textProperty().bind(FxUtil.finiteString(data.sdProperty()));
                labelRoiSNR.textProperty().bind(FxUtil.finiteString(data.snrProperty()));
            } else {
                gridPaneRoi.setVisible(false);
            }
        }
    }

    /**
     * Interactive analysis. Each press of "continue" calls nextStep, which finishes the current
     * step, chooses the next state and prepares the view for it.
     */
    private static class ControllerAnalyze extends Controller<NextActionAnalyze, DataAnalyze> {

        private static final String INSTRUCTION_SHARP_SLICE =
                "Bitte wählen Sie durch Drehen des Mausrades die Schicht, in der die "
                + "Strukturen im Testeinsatz des Prüfkörpers scharf abgebildet sind.\n\n"
                + "Dann wählen Sie \"Fortfahren\".";
        private static final String INSTRUCTION_ROI =
                "Bitte kontrollieren Sie nun, ob sich die ROI zur Ermittlung der "
                + "Messwerte an der richtigen Stelle befindet.\n\n"
                + "Mit Hilfe der Maus können Sie bei Bedarf die Größe und die Position "
                + "der ROI anpassen.\n\n"
                + "Dann wählen Sie \"Fortfahren\".";
        private static final String INSTRUCTION_BELOW_SLICE =
                "In der nun angezeigten Schicht des Bildes, die sich etwa 5 mm unterhalb "
                + "der zuvor ausgewählten scharfen Schicht befindet, dürfen bei klinischer "
                + "Fensterung die Strukturen des Testeinsatzes nicht sichtbar sein.\n\n"
                + "Bitte prüfen Sie visuell, ob diese Anforderung erfüllt ist oder nicht, "
                + "und wählen Sie das entsprechende Feld aus.\n\n"
                + "Dann wählen Sie \"Fortfahren\".";
        private static final String INSTRUCTION_ABOVE_SLICE =
                "In der nun angezeigten Schicht des Bildes, die sich etwa 5 mm oberhalb "
                + "der zuvor ausgewählten scharfen Schicht befindet, dürfen bei klinischer "
                + "Fensterung die Strukturen des Testeinsatzes nicht sichtbar sein.\n\n"
                + "Bitte prüfen Sie visuell, ob diese Anforderung erfüllt ist oder nicht, "
                + "und wählen Sie das entsprechende Feld aus.\n\n"
                + "Dann wählen Sie \"Fortfahren\".";

        /**
         * Drives the enabled state of the "continue" action. During the visual checks it is bound
         * to the radio buttons, and at other times it is set directly.
         */
        private final BooleanProperty enableContinue;

        private State state;

        /**
         * Steps in the order they run. ROI, BELOW and ABOVE are skipped when they do not apply,
         * and END marks completion.
         */
        private enum State {
            INIT,
            SHARP,
            ROI,
            BELOW,
            ABOVE,
            END
        }

        ControllerAnalyze(Result result, DataAnalyze data) {
            super(result, data);
            this.enableContinue = new SimpleBooleanProperty(false);
            this.state = State.INIT;
        }

        @Override
        protected void customize() throws Exception {
            // Registers nextStep as the handler that is run when the user continues, with
            // enableContinue gating it.
            initNextActionAnalyze(this, enableContinue, this::nextStep);

            vBoxVisual.setVisible(false);
            labelInfo.setVisible(false);
            // The first call only moves INIT to SHARP and prepares the sharp-slice prompt.
            nextStep();
        }

        /**
         * Returns true only when the state reached END. Any runtime failure aborts the module with
         * ABORT_THIS and returns false, so a failed step never leaves the dialog half-configured.
         */
        private boolean nextStep() {
            try {
                // The first switch handles the step the user just finished and chooses the next
                // state. The second switch configures the view for the state that was chosen.
                switch (state) {
                    case INIT:
                        state = State.SHARP;
                        break;
                    case SHARP:
                        // Setting the sharp slice triggers the recomputation of the limit slices
                        // and, with a ROI, of the statistics, so the has* checks below already see
                        // the new values.
                        data.setSharpSlice(getFramesetView().getFrameIndex()+1);
                        // Scrolling is locked once the sharp slice is fixed. From then on, frames
                        // change only through setTargetFrameIndex in this controller.
                        getFramesetViewInputHandler().setScrollStackPermitted(false);
                        // Picks the first step that applies. For example, without a ROI and with a
                        // below slice of -1 but a valid above slice, the flow goes straight to
                        // ABOVE.
                        state = data.getNeedsRoi()
                                ? State.ROI
                                : (data.hasBelowSlice()
                                    ? State.BELOW
                                    : (data.hasAboveSlice()
                                        ? State.ABOVE
                                        : State.END));
                        break;
                    case ROI:
                        removeRoi();
                        state = data.hasBelowSlice()
                                ? State.BELOW
                                : (data.hasAboveSlice()
                                    ? State.ABOVE
                                    : State.END);
                        break;
                    case BELOW:
                        // A null input keeps the state at BELOW, and the second switch resets the
                        // radio buttons for another try.
                        data.setBelowSliceOkay(getVisualInput());
                        state = data.hasBelowSliceOkay()
                                ? (data.hasAboveSlice()
                                    ? State.ABOVE
                                    : State.END)
                                : State.BELOW;
                        break;
                    case ABOVE:
                        data.setAboveSliceOkay(getVisualInput());
                        state = data.hasAboveSliceOkay()
                                ? State.END
                                : State.ABOVE;
                        break;
                }
                switch (state) {
                    case SHARP:
                        enableContinue.set(false);
                        // Continue stays disabled until the user scrolls at least once. SHARP is
                        // entered only once, from INIT, so this listener is added once.
                        getFramesetView().frameIndexProperty().addListener((observable, oldValue, newValue) -> {
                            // The listener stays attached after this step. The guard matters
                            // because during BELOW and ABOVE enableContinue is bound, and setting
                            // a bound property throws.
                            if (state == State.SHARP) // make sure that we are actually in the sharp slice handling state
                            enableContinue.set(true);
                        });
                        labelDescription.setText(INSTRUCTION_SHARP_SLICE);
                        break;
                    case ROI:
                        displayRoi();
                        labelDescription.setText(INSTRUCTION_ROI);
                        break;
                    case BELOW:
                        // The limit slices are 1-based, so 1 is subtracted to get the frame index.
                        // A failed jump aborts the analysis through the catch below.
                        if (!getFramesetView().setTargetFrameIndex(data.getBelowSlice()-1))
                            throw new RuntimeException("failed to display below slice "+data.getBelowSlice());
                        initVisualInput();
                        labelDescription.setText(INSTRUCTION_BELOW_SLICE);
                        break;
                    case ABOVE:
                        if (!getFramesetView().setTargetFrameIndex(data.getAboveSlice()-1))
                            throw new RuntimeException("failed to display above slice "+data.getAboveSlice());
                        initVisualInput();
                        labelDescription.setText(INSTRUCTION_ABOVE_SLICE);
                        break;
                }
                return state == State.END;
            } catch (RuntimeException ex) {
                LOG.log(Level.WARNING, "an exception occured while proceeding with the analysis", ex);
                hideWithNextAction(NextActionAnalyze.ABORT_THIS);
                return false;
            }
        }

        /**
         * Clears both radio buttons on every visual step, so the ABOVE check never inherits the
         * choice made for BELOW. Continue becomes enabled as soon as either button is selected.
         */
        private void initVisualInput() {
            vBoxVisual.setVisible(true);
            radioButtonVisualOkay.setSelected(false);
            radioButtonVisualNotOkay.setSelected(false);
            // Unbinding first is needed because bind would otherwise replace an existing binding
            // only implicitly. After SHARP and ROI the property is still unbound, and this call
            // has no effect then.
            enableContinue.unbind();
            enableContinue.bind(Bindings.or(radioButtonVisualOkay.selectedProperty(),radioButtonVisualNotOkay.selectedProperty()));
        }

        /**
         * Maps the radio buttons to a judgement: true for okay, false for not okay, and null when
         * neither is selected.
         */
        private Boolean getVisualInput() {
            if (radioButtonVisualOkay.isSelected())
                return true;
            if (radioButtonVisualNotOkay.isSelected())
                return false;
            return null;
        }

        /**
         * Shows the stored ROI as an editable overlay on the sharp slice. A stored ROI that does
         * not fit fully inside the image is replaced by a centred default first.
         */
        private void displayRoi() {
            DicomImageSize imageSize = getResult().getImageSize();
            Rectangle bounds = new Rectangle(imageSize.getPixelCountX(), imageSize.getPixelCountY());
            // The bounds start at 0,0 and have the image's pixel size, so a ROI stored for a
            // larger image, or one that reaches outside this image, fails the test.
            if (!bounds.contains(data.getROI().toRectangle()))
                data.setROI(makeDefaultRoi(imageSize, data.getSharpSlice()-1));
            roi.setGeometry(data.getROI());
            // The data ROI is set before it is bound, because a bound property cannot be set. From
            // then on every drag or resize flows into the data and triggers a new measurement.
            data.roiProperty().bind(roi.geometryProperty());
            roi.setSelectable(true);
            roi.setMoveable(true);
            roi.setResizeable(true);
            roi.setDeletable(false);
            addToolRoiReset(roi);
            getFramesetView().getOverlays().add(roi);
            getFramesetView().setSelectedRoi(roi);
            setActiveTool("__ROI_EDIT__");
        }

        /**
         * Unbinding keeps the last edited geometry in the data. After that the overlay and its
         * reset tool are removed, and the default tool comes back.
         */
        private void removeRoi() {
            data.roiProperty().unbind();
            removeTool("__ROI_RESET__");
            getFramesetView().getOverlays().remove(roi);
            this.activateDefaultTool();
        }
    }

    /**
     * Read-only display of a stored result. A label names the sharp, below or above slice whenever
     * that frame is shown, and the ROI is drawn only on the sharp slice.
     */
    private static class ControllerShow extends Controller<NextActionShow, DataShow> {

        private static final String INFO_SHARP_SLICE = "Dies ist die scharfe Schicht.";
        private static final String INFO_BELOW_SLICE = "Dies ist die untere Grenzschicht.";
        private static final String INFO_ABOVE_SLICE = "Dies ist die obere Grenzschicht.";

        ControllerShow(Result result, DataShow data) {
            super(result, data);
        }

        @Override
        protected void customize() {
            initNextActionShow(this);

            vBoxDescription.setVisible(false);
            vBoxVisual.setVisible(false);

            // Each binding compares the shown frame index with a 1-based slice number minus 1. An
            // unset slice (-1) becomes -2, so it never matches a frame.
            BooleanBinding isSharpSlice = Bindings.equal(
                    getFramesetView().frameIndexProperty(),
                    data.sharpSliceProperty().subtract(1)
            );

            BooleanBinding isBelowSlice = Bindings.equal(
                    getFramesetView().frameIndexProperty(),
                    data.belowSliceProperty().subtract(1)
            );

            BooleanBinding isAboveSlice = Bindings.equal(
                    getFramesetView().frameIndexProperty(),
                    data.aboveSliceProperty().subtract(1)
            );

            // The checks run in a fixed order of precedence: sharp, then below, then above. On all
            // other frames the info text is empty.
            labelInfo.textProperty().bind(
                    Bindings.when(isSharpSlice).then(INFO_SHARP_SLICE)
                    .otherwise(Bindings.when(isBelowSlice).then(INFO_BELOW_SLICE)
                    .otherwise(Bindings.when(isAboveSlice).then(INFO_ABOVE_SLICE).otherwise("")))
            );

            if (data.getNeedsRoi()) {
                roi.bindGeometry(data.roiProperty());
                // Rebuilds the per-frame test whenever the sharp slice changes, so the ROI overlay
                // appears only on frame sharpSlice - 1.
                roi.appearsOnFrameProperty().bind(Bindings.createObjectBinding(() -> (frame) -> frame == (data.getSharpSlice()-1), data.sharpSliceProperty()));
                getFramesetView().getOverlays().add(roi);
            }

            // Opens the stored result on the sharp slice, which is also the frame where the ROI
            // appears.
            getFramesetView().setTargetFrameIndex(data.getSharpSlice()-1);
        }

        @Override
        protected void onWindowShown(WindowEvent event) {
            // Warns only when a visual check was recorded and failed. Checks that were skipped or
            // never judged (null) do not count as failures.
            if (data != null) {
                boolean aboveSliceNotOkay = (data.hasAboveSliceOkay() && !data.getAboveSliceOkay());
                boolean belowSliceNotOkay =  (data.hasBelowSliceOkay() && !data.getBelowSliceOkay());
                if (aboveSliceNotOkay || belowSliceNotOkay) {
                    try {
                        // The warning is shown only when the user type reported by the control
                        // interface equals UserType.UID. If that lookup fails, the failure is
                        // logged and the window still opens.
                        if (UserType.UID.equals(MammoControlInterfaceFactory.getInstance().getMammoControlInterface().getUserType())) {
                            // Platform.runLater moves the dialog to a later pass of the FX thread,
                            // after the shown-event handling has finished.
                            Platform.runLater(() -> Dialogs.showWarning("Visuelle Prüfung", "Mindestens eine visuelle Prüfung wurde durch den Benutzer als nicht bestanden bewertet.", getWindow()));
                        }
                    } catch (MammoControlInterfaceException | RuntimeException ex) {
                        LOG.log(Level.SEVERE, "error while trying to display warning about failed visual test", ex);
                    }
                }
            }
        }
    }

    /**
     * Builds a centred default ROI of ROI_WIDTH_MM by ROI_HEIGHT_MM, converted to pixels for the
     * given frame index, which callers pass as the sharp slice minus 1. For example, a 2000 x 1500
     * image with a converted size of 150 x 150 gives x = 925 and y = 675.
     */
    private static RectangleRO makeDefaultRoi(DicomImageSize imageSize, int sharpSlice) {
        int roiWidth, roiHeight;
        try {
            roiWidth  = imageSize.convMMToPixelX(ROI_WIDTH_MM,  sharpSlice);
            roiHeight = imageSize.convMMToPixelY(ROI_HEIGHT_MM, sharpSlice);
        } catch (DicomImageSize.ValueException ex) {
            LOG.log(Level.WARNING, "error while calculating default roi dimensions", ex);
            // The fallback size is in pixels and is used when the millimetre conversion fails.
            roiWidth = 100;
            roiHeight = 100;
        }
        Rectangle roi = new Rectangle();
        // The size is clamped to the image, so the centring below never produces a negative
        // origin.
        roi.width = Math.min(roiWidth,  imageSize.getPixelCountX());
        roi.height =Math.min(roiHeight, imageSize.getPixelCountY());
        roi.x = (int)Math.round((imageSize.getPixelCountX()-roi.getWidth())/2d);
        roi.y = (int)Math.round((imageSize.getPixelCountY()-roi.getHeight())/2d);
        return RectangleRO.of(roi);
    }

    private static final Logger LOG = Logger.getLogger(AaTomoSharpSlice.class.getName());
    /**
     * ROI edge lengths in millimetres, which makeDefaultRoi converts to pixels.
     */
    private static final double ROI_WIDTH_MM = 15;
    private static final double ROI_HEIGHT_MM = 15;

    /**
     * "std" is the only result id; both the saving and the loading code use the ("std", "data")
     * file.
     */
    @Override
    public ArrayList<String> getPossibleResultIds() {
        ArrayList<String> resultIds = new ArrayList<>();
        resultIds.add("std");
        return resultIds;
    }

    /**
     * Only images with more than one slice qualify, because the check needs slices below and above
     * a sharp one.
     */
    @Override
    public boolean isSuitableFor(DicomDataObject ddo) {
        return ddo.getDicomImage().getImageSize().getSliceCount() > 1;
    }

    /**
     * Decides, per subclass, whether the ROI step, the ROI statistics and the ROI storage are part
     * of the module.
     */
    protected abstract boolean needsRoi();

    /**
     * Rebuilds the display data from the stored result alone; the image is not measured again.
     */
    @Override
    protected NextActionShow showResults() throws Exception {
        Result result = getResult();
        DataShow data = new DataShow(result, needsRoi());
        ControllerShow controller = new ControllerShow(result, data);
        return controller.showAndReturnNextAction();
    }

    /**
     * Runs the interactive analysis, then stores the results. The controller's next action decides
     * whether anything is saved.
     */
    @Override
    protected NextActionAnalyze analyze() throws Exception {
        DicomImage image = getDDO().getDicomImage();

        DataAnalyze data = new DataAnalyze(image, needsRoi());
        // Starts from the ROI saved under this analyzer's id, the same id that saveRoi writes to
        // below. displayRoi replaces that ROI when it does not fit the image.
        if (needsRoi())
            data.setROI(loadRoi(getAnalyzerID()));
        ControllerAnalyze controller = new ControllerAnalyze(getResult(), data);
        controller.show();

        NextActionAnalyze nextAction = controller.getNextAction();
        // A null next action is the only case in which anything is saved. An abort or any other
        // action returned by the controller leaves no result files behind.
        if (nextAction == null) {
            saveJpegStackResultWithProgress(image.getFrames());
            data.saveTo(getResult());
            // Stores the final ROI under the analyzer id, so the next analysis starts with the
            // position the user last chose.
            if (needsRoi())
                saveRoi(getAnalyzerID(), data.getROI());
        }
        return nextAction;
    }

    /**
     * Reloads the stored result and writes it as key/value rows; the id returned by the subclass
     * labels the export.
     */
    @Override
    public String exportResult(Result result, ExcelWorkbook.Sheet sheet) throws IOException {
        DataShow data = new DataShow(result, needsRoi());
        data.saveTo(sheet);
        return getExportId(result);
    }

    /**
     * Supplied by subclasses to name the exported result.
     */
    public abstract String getExportId(Result result);

}
