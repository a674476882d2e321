/*
 * Compares image C against two earlier images, A and B, by mean pixel values inside two equal-size
 * rectangles, and reduces the four means to one measure. analyze() takes this module's own image
 * as C, picks B among earlier results of the B module and A among results earlier than B, and asks
 * for a shared reference point when sizes differ. ControllerAnalyze lets the user move the two C
 * rectangles; Data shifts them onto A and B through the reference points, and DataAnalyze
 * recomputes the means on every change. A finished run stores a CSV, the C rectangles and a JPEG,
 * and showResults() and exportResult() rebuild a DataShow from them.
 */
package de.norraren.ikr.diana.image.analyzermodule.din686814;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImage;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImagePixels;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageRegistry;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageSize;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomObject;
import de.norraren.ikr.base.gui.elements.FramesetView;
import de.norraren.ikr.base.gui.elements.FramesetViewInputHandlerStandard;
import de.norraren.ikr.base.gui.elements.RectangleRoi;
import de.norraren.ikr.base.util.PointRO;
import de.norraren.ikr.base.util.RectangleRO;
import de.norraren.ikr.base.util.ShapeUtils;
import de.norraren.ikr.base.util.image.WindowedImage;
import de.norraren.ikr.diana.core.model.AnalysisInterval;
import de.norraren.ikr.diana.core.model.CsvDataStructure;
import de.norraren.ikr.diana.core.model.DicomDataObject;
import de.norraren.ikr.diana.core.model.ExcelWorkbook;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.gui.elements.DianaIconFactory;
import de.norraren.ikr.diana.gui.elements.ImageToolCommandBase;
import de.norraren.ikr.diana.gui.elements.ImageToolPosition;
import de.norraren.ikr.diana.gui.main.FXMLImageController;
import de.norraren.ikr.diana.gui.main.FXMLMainController;
import de.norraren.ikr.diana.gui.manager.DianaGuiManager;
import de.norraren.ikr.diana.gui.manager.DianaGuiManagerFactory;
import de.norraren.ikr.diana.gui.util.Dialogs;
import de.norraren.ikr.diana.gui.util.FxUtil;
import de.norraren.ikr.diana.image.analyzermodule.AnalyzerModule;
import de.norraren.ikr.diana.image.analyzermodule.NextActionAnalyze;
import de.norraren.ikr.diana.image.analyzermodule.NextActionShow;

import java.awt.Rectangle;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WritableDoubleValue;
import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.stage.WindowEvent;

import jiconfont.icons.font_awesome.FontAwesome;

/**
 * Only the means in A and C enter the measure; B only displays its shifted rectangles for visual
 * checking.
 */
public class AmJaehrlMamAbklingCDIN14 extends AnalyzerModule {

    /**
     * Used for both the width and the height of each default rectangle.
     */
    private static final double DEFAULT_ROI_SIZE = 10.0; // mm

    /**
     * Shared view for both modes. It binds the A and B overlays to the shifted rectangles in data
     * and the labels to its values. The subclasses differ only in how the C overlays roiC1 and
     * roiC2 relate to data: the analyze view drives data from them, and the show view drives them
     * from data.
     */
    private static abstract class Controller<N, D extends Data> extends AnalyzerModule.BaseController<N> {

        /**
         * The model this view reads from. The FXML-annotated fields below are injected by the
         * loading in setRightNode, so they are usable only from initialize() on.
         */
        private final D data;
        @FXML
        private FramesetView<WindowedImage> framesetViewImageA;
        @FXML
        private Label labelImageA;
        @FXML
        private FramesetView<WindowedImage> framesetViewImageB;
        @FXML
        private Label labelImageB;
        @FXML
        private Label labelMeasure;
        @FXML
        private Label labelMpvRoiA1;
        @FXML
        private Label labelMpvRoiA2;
        @FXML
        private Label labelMpvRoiC1;
        @FXML
        private Label labelMpvRoiC2;

        /**
         * Overlays on image A and image B. Their geometry always follows data through
         * bindGeometry, so the user cannot move them directly.
         */
        private final RectangleRoi roiA1;

        private final RectangleRoi roiA2;

        private final RectangleRoi roiB1;

        private final RectangleRoi roiB2;

        /**
         * Overlays on image C in the main frameset view, protected so that each subclass can
         * decide the direction of binding.
         */
        protected final RectangleRoi roiC1;

        protected final RectangleRoi roiC2;

        /**
         * All six overlays are created empty here. Geometry and labels are attached in
         * initialize() and customize().
         */
        Controller(Result result, D data) {
            super(result);
            this.data = data;
            this.roiA1 = new RectangleRoi();
            this.roiA2 = new RectangleRoi();
            this.roiB1 = new RectangleRoi();
            this.roiB2 = new RectangleRoi();
            this.roiC1 = new RectangleRoi();
            this.roiC2 = new RectangleRoi();
        }

        /**
         * setRightNode must run first, because it fills the FXML fields used by every later line.
         */
        @Override
        protected void initialize() throws IOException {
            setRightNode("FXMLAmJaehrlMamAbklingCDIN14");
            // The input handlers are set up before framesets are assigned, so a view becomes
            // visible with its handler already in place.
            commonFsvInit(this.framesetViewImageA);
            commonFsvInit(this.framesetViewImageB);

            DicomObject imageA = this.data.getDicomObjectA();
            DicomObject imageB = this.data.getDicomObjectB();

            // A missing image leaves its view without a frameset, which the visibility binding in
            // commonFsvInit then hides.
            if (imageA != null) {
                this.framesetViewImageA.setFrameset(imageA.getFrames());
            }
            if (imageB != null) {
                this.framesetViewImageB.setFrameset(imageB.getFrames());
            }

            // These bindings make the A and B overlays track data's shifted rectangles, so moving
            // a C rectangle moves its A and B counterparts at once.
            this.roiA1.bindGeometry(this.data.roiA1Property());
            this.roiA2.bindGeometry(this.data.roiA2Property());
            this.roiB1.bindGeometry(this.data.roiB1Property());
            this.roiB2.bindGeometry(this.data.roiB2Property());
            this.roiC1.setLabel("HK");
            this.roiC2.setLabel("BG");
            this.framesetViewImageA.getOverlays().addAll(this.roiA1, this.roiA2);
            this.framesetViewImageB.getOverlays().addAll(this.roiB1, this.roiB2);
            // getFramesetView() is the base class's view that shows image C.
            getFramesetView().getOverlays().addAll(this.roiC1, this.roiC2);

            // The titles update when the DicomObject property changes, and fall back to a fixed
            // text while no object is set.
            this.labelImageA.textProperty().bind(Bindings.createStringBinding(() -> {
                DicomObject obj = this.data.getDicomObjectA();
                return (obj != null) ? obj.getDicomObjectTitle(true) : "Unbekannt";
            }, this.data.dicomObjectAProperty()));
            this.labelImageB.textProperty().bind(Bindings.createStringBinding(() -> {
                DicomObject obj = this.data.getDicomObjectB();
                return (obj != null) ? obj.getDicomObjectTitle(true) : "Unbekannt";
            }, this.data.dicomObjectBProperty()));
            // The measure is shown with 3 as the precision argument. The means use FxUtil's
            // default formatting, which is named for finite values.
            this.labelMeasure.textProperty().bind(FxUtil.finiteString(this.data.measureProperty(), 3));
            this.labelMpvRoiA1.textProperty().bind(FxUtil.finiteString(this.data.mpvRoiA1Property()));
            this.labelMpvRoiA2.textProperty().bind(FxUtil.finiteString(this.data.mpvRoiA2Property()));
            this.labelMpvRoiC1.textProperty().bind(FxUtil.finiteString(this.data.mpvRoiC1Property()));
            this.labelMpvRoiC2.textProperty().bind(FxUtil.finiteString(this.data.mpvRoiC2Property()));
        }

        /**
         * Gives each side view its own input handler whose flavour follows the main view's
         * handler, so switching tool flavour on the main view switches it on A and B as well.
         */
        private void commonFsvInit(FramesetView<WindowedImage> fsv) {
            FramesetViewInputHandlerStandard inputHandler = new FramesetViewInputHandlerStandard(fsv);
            inputHandler.flavourProperty().bind(getFramesetViewInputHandler().flavourProperty());
            fsv.setInputHandler(inputHandler);
            // An unmanaged node takes no layout space, so a hidden view leaves no gap.
            fsv.managedProperty().bind(fsv.visibleProperty());
            // The view is visible only while its frameset is non-empty, so an image that is
            // missing or has no frames hides the whole view.
            fsv.visibleProperty().bind(Bindings.isNotEmpty(fsv.framesetProperty()));
        }

        @Override
        protected void onWindowShown(WindowEvent event) {
            // Scaling is deferred with runLater so that it runs after the current window-shown
            // handling. Views without a frameset are skipped.
            Platform.runLater(() -> {
                if (framesetViewImageA.getFrameset() != null) {
                    framesetViewImageA.scaleToOptimum();
                }
                if (framesetViewImageB.getFrameset() != null) {
                    framesetViewImageB.scaleToOptimum();
                }
            });
        }

        public D getData() {
            return this.data;
        }

    }

    /**
     * Edit view for a new analysis. The user moves and resizes the two C rectangles, and data
     * follows them.
     */
    private static class ControllerAnalyze extends Controller<NextActionAnalyze, DataAnalyze> {

        private static final DianaIconFactory ICON_FACTORY = DianaIconFactory.getInstance();

        ControllerAnalyze(Result result, DataAnalyze data) {
            super(result, data);
        }

        /**
         * Preconditions: data already holds both C rectangles and they are of equal size.
         * analyze() sets them through makeDefaultRoi, which gives both the same width and height.
         */
        @Override
        protected void customize() throws Exception {
            // The base class receives the valid flag, which becomes true only once every value in
            // data is present and finite.
            initNextActionAnalyze(this, getData().validProperty(), null);

            RectangleRO initialRoiC1 = Objects.requireNonNull(getData().getRoiC1(), "roiC1 must not be null");
            RectangleRO initialRoiC2 = Objects.requireNonNull(getData().getRoiC2(), "roiC2 must not be null");
            // Equal sizes matter because the bidirectional bindings below copy roiC2's width and
            // height onto roiC1 when they are made. With equal sizes that copy changes nothing.
            if (initialRoiC1.getWidth() != initialRoiC2.getWidth() || initialRoiC1.getHeight() != initialRoiC2.getHeight()) {
                throw new IllegalArgumentException("roiC1 and roiC2 must be of equal size");
            }

            // The overlays take the starting geometry before data is bound to them, so data keeps
            // the same rectangles and only follows later edits.
            this.roiC1.setGeometry(initialRoiC1);
            this.roiC2.setGeometry(initialRoiC2);

            // Both rectangles can be edited but never deleted, because data and the valid flag
            // need two non-null rectangles.
            for (RectangleRoi roi : new RectangleRoi[] { this.roiC1, this.roiC2 }) {
                roi.setSelectable(true);
                roi.setMoveable(true);
                roi.setResizeable(true);
                roi.setDeletable(false);
            }

            // Resizing either rectangle resizes the other, which keeps the two areas that are
            // averaged the same size.
            Bindings.bindBidirectional(roiC1.widthProperty(), roiC2.widthProperty());
            Bindings.bindBidirectional(roiC1.heightProperty(), roiC2.heightProperty());

            // From here on data's C rectangles are driven by the overlays. This is possible only
            // because DataAnalyze exposes them as writable properties.
            getData().roiC1Property().bind(this.roiC1.geometryProperty());
            getData().roiC2Property().bind(this.roiC2.geometryProperty());

            // The reset tool restores both starting rectangles captured above.
            addTool(new ImageToolCommandBase<FXMLImageController<?>>("RESET_ROIS", this) {
                {
                    // The button is disabled while both rectangles equal their starting geometry,
                    // compared with RectangleRO equality.
                    this.disableProperty().bind(Bindings.equal(roiC1.geometryProperty(), initialRoiC1).and(Bindings.equal(roiC2.geometryProperty(), initialRoiC2)));
                }

                @Override
                public void execute() {
                    roiC1.setGeometry(initialRoiC1);
                    roiC2.setGeometry(initialRoiC2);
                }

            }.asButton("Standard-ROIs wiederherstellen", ICON_FACTORY.getFxCombinedNode(FontAwesome.OBJECT_UNGROUP, FontAwesome.UNDO), null), ImageToolPosition.Main.BOTTOM, 0);

            // The view opens with the first rectangle selected and the rectangle editing tool
            // active, so the user can drag at once.
            getFramesetView().setSelectedRoi(this.roiC1);
            setActiveTool("__ROI_EDIT__");
        }

    }

    /**
     * Read-only view of a stored result. Its C overlays follow the rectangles loaded into
     * DataShow.
     */
    private static class ControllerShow extends Controller<NextActionShow, DataShow> {

        ControllerShow(Result result, DataShow data) {
            super(result, data);
        }

        @Override
        protected void customize() {
            initNextActionShow(this);

            // This is the reverse of the analyze view's binding, so data stays the source of the
            // geometry here.
            this.roiC1.bindGeometry(this.getData().roiC1Property());
            this.roiC2.bindGeometry(this.getData().roiC2Property());
        }
    }

    /**
     * Model shared by both modes. Means and reference points are raw inputs, the A and B
     * rectangles are derived from the C rectangles, and measure and valid are derived bindings.
     * Subclasses fill the protected inputs.
     */
    private static abstract class Data {

        /**
         * These strings are the row keys written by DataAnalyze.saveTo(Result) and read back by
         * DataShow.loadFrom. Changing one means earlier stored CSV files no longer supply that
         * value.
         */
        protected static final String ID_UID_IMAGE_A = "UID Bild A";

        protected static final String ID_UID_IMAGE_B = "UID Bild B";

        protected static final String ID_REF_POINT_A_X = "Referenzpunkt Bild A X";

        protected static final String ID_REF_POINT_A_Y = "Referenzpunkt Bild A Y";

        protected static final String ID_REF_POINT_B_X = "Referenzpunkt Bild B X";

        protected static final String ID_REF_POINT_B_Y = "Referenzpunkt Bild B Y";

        protected static final String ID_REF_POINT_C_X = "Referenzpunkt Bild C X";

        protected static final String ID_REF_POINT_C_Y = "Referenzpunkt Bild C Y";

        protected static final String ID_MPV_ROI_A_1 = "Mittlerer Pixelwert Bild A ROI 1";

        protected static final String ID_MPV_ROI_A_2 = "Mittlerer Pixelwert Bild A ROI 2";

        protected static final String ID_MPV_ROI_C_1 = "Mittlerer Pixelwert Bild C ROI 1";

        protected static final String ID_MPV_ROI_C_2 = "Mittlerer Pixelwert Bild C ROI 2";

        /**
         * The UIDs are kept apart from the DicomObjects because DataShow restores them from the
         * CSV even when the image cannot be found again.
         */
        protected final ReadOnlyStringWrapper uidImageA = new ReadOnlyStringWrapper(null);

        protected final ReadOnlyStringWrapper uidImageB = new ReadOnlyStringWrapper(null);

        protected final ReadOnlyObjectWrapper<DicomObject> dicomObjectA = new ReadOnlyObjectWrapper<>(null);

        protected final ReadOnlyObjectWrapper<DicomObject> dicomObjectB = new ReadOnlyObjectWrapper<>(null);

        /**
         * The means start as NaN, so measure stays NaN and valid stays false until all four have
         * been computed or loaded.
         */
        protected final ReadOnlyDoubleWrapper mpvRoiA1 = new ReadOnlyDoubleWrapper(Double.NaN);

        protected final ReadOnlyDoubleWrapper mpvRoiA2 = new ReadOnlyDoubleWrapper(Double.NaN);

        protected final ReadOnlyDoubleWrapper mpvRoiC1 = new ReadOnlyDoubleWrapper(Double.NaN);

        protected final ReadOnlyDoubleWrapper mpvRoiC2 = new ReadOnlyDoubleWrapper(Double.NaN);

        /**
         * Private and bound in the constructor, so it can only be read.
         */
        private final ReadOnlyDoubleWrapper measure = new ReadOnlyDoubleWrapper(Double.NaN);

        /**
         * A pixel position on each image that the user names as the same detector location.
         * Rectangles are shifted between images by the difference of these points.
         */
        protected final ReadOnlyObjectWrapper<PointRO> refPointA = new ReadOnlyObjectWrapper<>(null);

        protected final ReadOnlyObjectWrapper<PointRO> refPointB = new ReadOnlyObjectWrapper<>(null);

        protected final ReadOnlyObjectWrapper<PointRO> refPointC = new ReadOnlyObjectWrapper<>(null);

        /**
         * Bound in the constructor to shifted copies of roiC1 and roiC2. They are null while the
         * matching C rectangle is null.
         */
        private final ReadOnlyObjectWrapper<RectangleRO> roiA1 = new ReadOnlyObjectWrapper<>(null);

        private final ReadOnlyObjectWrapper<RectangleRO> roiA2 = new ReadOnlyObjectWrapper<>(null);

        private final ReadOnlyObjectWrapper<RectangleRO> roiB1 = new ReadOnlyObjectWrapper<>(null);

        private final ReadOnlyObjectWrapper<RectangleRO> roiB2 = new ReadOnlyObjectWrapper<>(null);

        /**
         * These are the only rectangles that are set directly. They are stored with the result and
         * drive the derived A and B rectangles.
         */
        protected final ReadOnlyObjectWrapper<RectangleRO> roiC1 = new ReadOnlyObjectWrapper<>(null);

        protected final ReadOnlyObjectWrapper<RectangleRO> roiC2 = new ReadOnlyObjectWrapper<>(null);

        /**
         * True only when both UIDs are non-empty, all five numbers are finite, and every point and
         * rectangle is non-null.
         */
        private final ReadOnlyBooleanWrapper valid = new ReadOnlyBooleanWrapper(false);

        Data() {
            // The measure is the net difference between rectangle 1 and rectangle 2 in A, minus
            // the same difference in C, relative to the average of the two rectangle-2 means.
            // Example: A1=110, A2=100, C1=104, C2=100 gives |10 - 4| / (0.5 * 200) = 0.06.
            this.measure.bind(Bindings.createDoubleBinding(() -> {
                double mpvRoiA1 = getMpvRoiA1();
                double mpvRoiA2 = getMpvRoiA2();
                double mpvRoiC1 = getMpvRoiC1();
                double mpvRoiC2 = getMpvRoiC2();
                // If any mean is NaN or infinite the result is NaN. When A2 + C2 is 0 the division
                // gives an infinite or NaN value, which valid also rejects.
                if (Double.isFinite(mpvRoiA1) && Double.isFinite(mpvRoiA2) && Double.isFinite(mpvRoiC1) && Double.isFinite(mpvRoiC2)) {
                    return Math.abs((mpvRoiA1 - mpvRoiA2 - (mpvRoiC1 - mpvRoiC2)) / (0.5 * (mpvRoiA2 + mpvRoiC2)));
                }
                return Double.NaN;
            }, this.mpvRoiA1, this.mpvRoiA2, this.mpvRoiC1, this.mpvRoiC2));

            // A rectangles are shifted from C by the C-to-A reference points, and B rectangles by
            // the C-to-B points. The width and height stay the same.
            this.roiA1.bind(translatedRoiBinding(this.roiC1, this.refPointC, this.refPointA));
            this.roiA2.bind(translatedRoiBinding(this.roiC2, this.refPointC, this.refPointA));
            this.roiB1.bind(translatedRoiBinding(this.roiC1, this.refPointC, this.refPointB));
            this.roiB2.bind(translatedRoiBinding(this.roiC2, this.refPointC, this.refPointB));

            // Every input is part of this flag, so the analyze view can proceed only with a
            // complete data set.
            this.valid.bind(FxUtil.isNonEmpty(this.uidImageA).and(FxUtil.isNonEmpty(this.uidImageB)).and(FxUtil.isFinite(this.mpvRoiA1)).and(FxUtil.isFinite(this.mpvRoiA2)).and(FxUtil.isFinite(this.mpvRoiC1)).
                and(FxUtil.isFinite(this.mpvRoiC2)).and(FxUtil.isFinite(this.measure)).and(Bindings.isNotNull(this.refPointA)).and(Bindings.isNotNull(this.refPointB)).
                and(Bindings.isNotNull(this.refPointC)).and(Bindings.isNotNull(this.roiA1)).and(Bindings.isNotNull(this.roiA2)).and(Bindings.isNotNull(this.roiB1)).
                and(Bindings.isNotNull(this.roiB2)).and(Bindings.isNotNull(this.roiC1)).and(Bindings.isNotNull(this.roiC2)));
        }

        /**
         * Moves the source rectangle by the offset from the source reference point to the
         * destination point. Example: x=500 with reference x=1000 on C and 900 on A gives 500 -
         * 1000 + 900 = 400 on A. The binding depends on all three values, so it recomputes when
         * any of them changes.
         */
        private static ObjectBinding<RectangleRO> translatedRoiBinding(ObservableValue<RectangleRO> obsSrcRoi, ObservableValue<PointRO> obsRefPointSrc, ObservableValue<PointRO> obsRefPointDst) {
            return Bindings.createObjectBinding(() -> {
                RectangleRO srcRoi = obsSrcRoi.getValue();
                // Without both reference points the source rectangle is returned unchanged,
                // unshifted. That is also the case before findRefPoints has run.
                if (srcRoi != null) {
                    PointRO refPointSrc = obsRefPointSrc.getValue();
                    PointRO refPointDst = obsRefPointDst.getValue();
                    if (refPointSrc != null && refPointDst != null) {
                        return new RectangleRO(
                            srcRoi.getX() - refPointSrc.getX() + refPointDst.getX(),
                            srcRoi.getY() - refPointSrc.getY() + refPointDst.getY(),
                            srcRoi.getWidth(),
                            srcRoi.getHeight());
                    }
                }
                // A null source rectangle yields null.
                return srcRoi;
            }, obsSrcRoi, obsRefPointSrc, obsRefPointDst);
        }

        /**
         * Writes the measure, the four means and both UIDs as export rows. The reference points
         * and rectangles are not exported.
         */
        public void saveTo(ExcelWorkbook.Sheet sheet) {
            sheet.addRow("MEASURE", getMeasure());
            sheet.addRow("MPV_IMAGE_A_ROI_1", getMpvRoiA1());
            sheet.addRow("MPV_IMAGE_A_ROI_2", getMpvRoiA2());
            sheet.addRow("MPV_IMAGE_C_ROI_1", getMpvRoiC1());
            sheet.addRow("MPV_IMAGE_C_ROI_2", getMpvRoiC2());
            sheet.addRow("IMAGE_A_UID", getUidImageA());
            sheet.addRow("IMAGE_B_UID", getUidImageB());
        }

        public String getUidImageA() {
            return this.uidImageA.get();
        }

        public ReadOnlyStringProperty uidImageAProperty() {
            return this.uidImageA.getReadOnlyProperty();
        }

        public String getUidImageB() {
            return this.uidImageB.get();
        }

        public ReadOnlyStringProperty uidImageBProperty() {
            return this.uidImageB.getReadOnlyProperty();
        }

        public DicomObject getDicomObjectA() {
            return this.dicomObjectA.get();
        }

        public ReadOnlyObjectProperty<DicomObject> dicomObjectAProperty() {
            return this.dicomObjectA.getReadOnlyProperty();
        }

        public DicomObject getDicomObjectB() {
            return this.dicomObjectB.get();
        }

        public ReadOnlyObjectProperty<DicomObject> dicomObjectBProperty() {
            return this.dicomObjectB.getReadOnlyProperty();
        }

        public double getMpvRoiA1() {
            return this.mpvRoiA1.get();
        }

        public ReadOnlyDoubleProperty mpvRoiA1Property() {
            return this.mpvRoiA1.getReadOnlyProperty();
        }

        public double getMpvRoiA2() {
            return this.mpvRoiA2.get();
        }

        public ReadOnlyDoubleProperty mpvRoiA2Property() {
            return this.mpvRoiA2.getReadOnlyProperty();
        }

        public double getMpvRoiC1() {
            return this.mpvRoiC1.get();
        }

        public ReadOnlyDoubleProperty mpvRoiC1Property() {
            return this.mpvRoiC1.getReadOnlyProperty();
        }

        public double getMpvRoiC2() {
            return this.mpvRoiC2.get();
        }

        public ReadOnlyDoubleProperty mpvRoiC2Property() {
            return this.mpvRoiC2.getReadOnlyProperty();
        }

        public double getMeasure() {
            return this.measure.get();
        }

        public ReadOnlyDoubleProperty measureProperty() {
            return this.measure.getReadOnlyProperty();
        }

        public PointRO getRefPointA() {
            return this.refPointA.get();
        }

        public ReadOnlyObjectProperty<PointRO> refPointAProperty() {
            return this.refPointA.getReadOnlyProperty();
        }

        public PointRO getRefPointB() {
            return this.refPointB.get();
        }

        public ReadOnlyObjectProperty<PointRO> refPointBProperty() {
            return this.refPointB.getReadOnlyProperty();
        }

        public PointRO getRefPointC() {
            return this.refPointC.get();
        }

        public ReadOnlyObjectProperty<PointRO> refPointCProperty() {
            return this.refPointC.getReadOnlyProperty();
        }

        public RectangleRO getRoiA1() {
            return this.roiA1.get();
        }

        public final ReadOnlyObjectProperty<RectangleRO> roiA1Property() {
            return this.roiA1.getReadOnlyProperty();
        }

        public RectangleRO getRoiA2() {
            return this.roiA2.get();
        }

        public final ReadOnlyObjectProperty<RectangleRO> roiA2Property() {
            return this.roiA2.getReadOnlyProperty();
        }

        public RectangleRO getRoiB1() {
            return this.roiB1.get();
        }

        public final ReadOnlyObjectProperty<RectangleRO> roiB1Property() {
            return this.roiB1.getReadOnlyProperty();
        }

        public RectangleRO getRoiB2() {
            return this.roiB2.get();
        }

        public final ReadOnlyObjectProperty<RectangleRO> roiB2Property() {
            return this.roiB2.getReadOnlyProperty();
        }

        public RectangleRO getRoiC1() {
            return this.roiC1.get();
        }

        public ReadOnlyObjectProperty<RectangleRO> roiC1Property() {
            return this.roiC1.getReadOnlyProperty();
        }

        public RectangleRO getRoiC2() {
            return this.roiC2.get();
        }

        public ReadOnlyObjectProperty<RectangleRO> roiC2Property() {
            return this.roiC2.getReadOnlyProperty();
        }

        public boolean isValid() {
            return this.valid.get();
        }

        public ReadOnlyBooleanProperty validProperty() {
            return this.valid.getReadOnlyProperty();
        }

        /**
         * Equality compares the raw inputs and all six rectangles. The DicomObjects, measure and
         * valid are left out, because measure and valid follow from the compared values.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            } else if (obj instanceof Data) {
                Data that = (Data)obj;
                // The means are boxed by Objects.equals, and Double.equals treats NaN as equal to
                // NaN, so two data sets that both lack a mean can still compare equal.
                return Objects.equals(this.uidImageA.get(), that.uidImageA.get()) &&
                    Objects.equals(this.uidImageB.get(), that.uidImageB.get()) &&
                    Objects.equals(this.mpvRoiA1.get(), that.mpvRoiA1.get()) &&
                    Objects.equals(this.mpvRoiA2.get(), that.mpvRoiA2.get()) &&
                    Objects.equals(this.mpvRoiC1.get(), that.mpvRoiC1.get()) &&
                    Objects.equals(this.mpvRoiC2.get(), that.mpvRoiC2.get()) &&
                    Objects.equals(this.refPointA.get(), that.refPointA.get()) &&
                    Objects.equals(this.refPointB.get(), that.refPointB.get()) &&
                    Objects.equals(this.refPointC.get(), that.refPointC.get()) &&
                    Objects.equals(this.roiA1.get(), that.roiA1.get()) &&
                    Objects.equals(this.roiA2.get(), that.roiA2.get()) &&
                    Objects.equals(this.roiB1.get(), that.roiB1.get()) &&
                    Objects.equals(this.roiB2.get(), that.roiB2.get()) &&
                    Objects.equals(this.roiC1.get(), that.roiC1.get()) &&
                    Objects.equals(this.roiC2.get(), that.roiC2.get());
            }
            return false;
        }

        /**
         * Uses the same fields as equals, folded with multiplier 59 from the seed 7, so equal
         * objects hash alike.
         */
        @Override
        public int hashCode() {
            int hash = 7;
            hash = 59 * hash + Objects.hashCode(this.uidImageA.get());
            hash = 59 * hash + Objects.hashCode(this.uidImageB.get());
            hash = 59 * hash + Objects.hashCode(this.mpvRoiA1.get());
            hash = 59 * hash + Objects.hashCode(this.mpvRoiA2.get());
            hash = 59 * hash + Objects.hashCode(this.mpvRoiC1.get());
            hash = 59 * hash + Objects.hashCode(this.mpvRoiC2.get());
            hash = 59 * hash + Objects.hashCode(this.refPointA.get());
            hash = 59 * hash + Objects.hashCode(this.refPointB.get());
            hash = 59 * hash + Objects.hashCode(this.refPointC.get());
            hash = 59 * hash + Objects.hashCode(this.roiA1.get());
            hash = 59 * hash + Objects.hashCode(this.roiA2.get());
            hash = 59 * hash + Objects.hashCode(this.roiB1.get());
            hash = 59 * hash + Objects.hashCode(this.roiB2.get());
            hash = 59 * hash + Objects.hashCode(this.roiC1.get());
            hash = 59 * hash + Objects.hashCode(this.roiC2.get());
            return hash;
        }
    }

    /**
     * Data for a new analysis. It is built from the three chosen images and computes the means
     * live from their pixels whenever a rectangle changes.
     */
    private static class DataAnalyze extends Data {

        /**
         * A null image leaves its UID, pixels and bounds null, and every mean on that image then
         * stays NaN.
         */
        DataAnalyze(DicomImage dicomImageA, DicomImage dicomImageB, DicomImage dicomImageC) throws IOException {
            this.dicomObjectA.set(dicomImageA);
            this.dicomObjectB.set(dicomImageB);
            this.uidImageA.set((dicomImageA != null) ? dicomImageA.getImageId().getUID() : null);
            this.uidImageB.set((dicomImageB != null) ? dicomImageB.getImageId().getUID() : null);

            // Only frame 0 is read, which matches isSuitableFor accepting only single-slice
            // images. The pixels and bounds are captured once for the listeners below.
            DicomImagePixels pixelsImageA = (dicomImageA != null) ? dicomImageA.getFrames().getPixels(0) : null;
            DicomImagePixels pixelsImageC = (dicomImageC != null) ? dicomImageC.getFrames().getPixels(0) : null;

            // No bounds or pixels are taken for B, because no mean is computed on image B.
            Rectangle boundsImageA = (dicomImageA != null) ? dicomImageA.getImageSize().getBounds() : null;
            Rectangle boundsImageC = (dicomImageC != null) ? dicomImageC.getImageSize().getBounds() : null;

            // The A listeners watch the derived rectangles, so they fire whenever a C rectangle or
            // a reference point changes. Listeners run only on change, so the first means appear
            // when analyze() sets the C rectangles after the reference points.
            roiA1Property().addListener((obs, oldRoi, newRoi) -> roiMpvUpdater(pixelsImageA, boundsImageA, newRoi, this.mpvRoiA1));
            roiA2Property().addListener((obs, oldRoi, newRoi) -> roiMpvUpdater(pixelsImageA, boundsImageA, newRoi, this.mpvRoiA2));
            // The C listeners watch the directly set rectangles and measure on image C itself.
            this.roiC1.addListener((obs, oldRoi, newRoi) -> roiMpvUpdater(pixelsImageC, boundsImageC, newRoi, this.mpvRoiC1));
            this.roiC2.addListener((obs, oldRoi, newRoi) -> roiMpvUpdater(pixelsImageC, boundsImageC, newRoi, this.mpvRoiC2));
        }

        /**
         * Writes the mean pixel value of the rectangle into mpv, or NaN when there are no pixels
         * or bounds, no rectangle, or a rectangle not fully inside the image. A rectangle moved
         * partly off the image therefore makes valid false instead of averaging a clipped area.
         */
        private void roiMpvUpdater(DicomImagePixels imagePixels, Rectangle imageBounds, RectangleRO roi, WritableDoubleValue mpv) {
            try {
                if (imagePixels != null && imageBounds != null && roi != null && ShapeUtils.contains(imageBounds, roi.toRectangle())) {
                    DicomImagePixels.Statistics stats = imagePixels.getStatistics(roi.toRectangle());
                    mpv.set(stats.getMeanPV());
                    return;
                }
            } catch (ArithmeticException | IllegalArgumentException ex) {
                // A failing statistics call is logged and, by falling through, also leaves the
                // mean as NaN.
                LOG.log(Level.WARNING, "error while updating measurements due to changed roi", ex);
            }
            mpv.set(Double.NaN);
        }

        /**
         * Stores the CSV under the result id "std" and then the two C rectangles. The A and B
         * rectangles are not stored, because DataShow rebuilds them from the reference points and
         * C rectangles.
         */
        public void saveTo(Result result) throws IOException {
            String uidImageA = getUidImageA();
            String uidImageB = getUidImageB();
            PointRO refPointA = getRefPointA();
            PointRO refPointB = getRefPointB();
            PointRO refPointC = getRefPointC();

            CsvDataStructure csvData = new CsvDataStructure();
            // A null UID is written as an empty string, which DataShow.loadFrom turns back into
            // null.
            csvData.addRow(ID_UID_IMAGE_A, (uidImageA != null) ? uidImageA : "");
            csvData.addRow(ID_UID_IMAGE_B, (uidImageB != null) ? uidImageB : "");
            csvData.addRow(ID_MPV_ROI_A_1, getMpvRoiA1());
            csvData.addRow(ID_MPV_ROI_A_2, getMpvRoiA2());
            csvData.addRow(ID_MPV_ROI_C_1, getMpvRoiC1());
            csvData.addRow(ID_MPV_ROI_C_2, getMpvRoiC2());
            // A missing reference point is written as 0, so it reloads as a point at the origin.
            csvData.addRow(ID_REF_POINT_A_X, (refPointA != null) ? refPointA.getX() : 0);
            csvData.addRow(ID_REF_POINT_A_Y, (refPointA != null) ? refPointA.getY() : 0);
            csvData.addRow(ID_REF_POINT_B_X, (refPointB != null) ? refPointB.getX() : 0);
            csvData.addRow(ID_REF_POINT_B_Y, (refPointB != null) ? refPointB.getY() : 0);
            csvData.addRow(ID_REF_POINT_C_X, (refPointC != null) ? refPointC.getX() : 0);
            csvData.addRow(ID_REF_POINT_C_Y, (refPointC != null) ? refPointC.getY() : 0);

            Result.ResultFile resultFile = result.getResultFile("std", "data");
            boolean success = csvData.storeAsCSV(resultFile);
            // A failed CSV write aborts with an exception before the rectangles are saved, so no
            // rectangle file is written without its CSV.
            if (!success) {
                throw new IOException("failed to store data in " + resultFile);
            }

            // The two rectangles are saved in the order C1, C2, the order that DataShow.loadFrom
            // reads them back in.
            saveRoiResult(result, getRoiC1(), getRoiC2());
        }

        public void setRefPointA(PointRO refPointA) {
            this.refPointA.set(refPointA);
        }

        /**
         * The points and C rectangles are exposed as writable properties here, through covariant
         * returns, so the analyze view can bind data to its overlays. The base class exposes them
         * read-only.
         */
        @Override
        public ObjectProperty<PointRO> refPointAProperty() {
            return this.refPointA;
        }

        public void setRefPointB(PointRO refPointB) {
            this.refPointB.set(refPointB);
        }

        @Override
        public ObjectProperty<PointRO> refPointBProperty() {
            return this.refPointB;
        }

        public void setRefPointC(PointRO refPointC) {
            this.refPointC.set(refPointC);
        }

        @Override
        public ObjectProperty<PointRO> refPointCProperty() {
            return this.refPointC;
        }

        public void setRoiC1(RectangleRO roiC1) {
            this.roiC1.set(roiC1);
        }

        @Override
        public ObjectProperty<RectangleRO> roiC1Property() {
            return this.roiC1;
        }

        public void setRoiC2(RectangleRO roiC2) {
            this.roiC2.set(roiC2);
        }

        @Override
        public ObjectProperty<RectangleRO> roiC2Property() {
            return this.roiC2;
        }

    }

    /**
     * Data rebuilt from a stored result. Means and points come from the CSV rather than from
     * pixels, so no listeners recompute them, while measure and valid are still derived by the
     * base bindings.
     */
    private static class DataShow extends Data {

        /**
         * A missing or invalid stored result makes construction fail with an IOException.
         */
        DataShow(Result result) throws IOException {
            loadFrom(result);
        }

        /**
         * Reads the "std" CSV, resolves each UID to its image through the A and B modules' results
         * for the same mid and date, and then loads the two stored rectangles.
         */
        private void loadFrom(Result result) throws IOException {
            CsvDataStructure csvData = new CsvDataStructure();
            Result.ResultFile resultFile = result.getResultFile("std", "data");
            csvData.loadFromCSV(resultFile);

            // An empty stored UID means none was present at saving time and becomes null again, so
            // no image lookup is attempted.
            String uidA = csvData.getAsString(ID_UID_IMAGE_A);
            if (uidA != null && uidA.isEmpty()) {
                uidA = null;
            }
            this.uidImageA.set(uidA);
            // The image is found through the A module's results, so the stored UID must belong to
            // an image that module analyzed.
            this.dicomObjectA.set((uidA != null) ? result.findOneResultForSameMidAndDate(uidA, new AmJaehrlMamAbklingADIN14()) : null);

            String uidB = csvData.getAsString(ID_UID_IMAGE_B);
            if (uidB != null && uidB.isEmpty()) {
                uidB = null;
            }
            this.uidImageB.set(uidB);
            this.dicomObjectB.set((uidB != null) ? result.findOneResultForSameMidAndDate(uidB, new AmJaehrlMamAbklingBDIN14()) : null);

            // Means are taken as stored, so the shown measure is computed from the saved values
            // and not from the current pixels.
            this.mpvRoiA1.set(csvData.getAsDouble(ID_MPV_ROI_A_1));
            this.mpvRoiA2.set(csvData.getAsDouble(ID_MPV_ROI_A_2));
            this.mpvRoiC1.set(csvData.getAsDouble(ID_MPV_ROI_C_1));
            this.mpvRoiC2.set(csvData.getAsDouble(ID_MPV_ROI_C_2));

            // Points are always created here, so the derived A and B rectangles are always
            // shifted. A point saved as missing comes back as the origin.
            this.refPointA.set(new PointRO(csvData.getAsInt(ID_REF_POINT_A_X), csvData.getAsInt(ID_REF_POINT_A_Y)));
            this.refPointB.set(new PointRO(csvData.getAsInt(ID_REF_POINT_B_X), csvData.getAsInt(ID_REF_POINT_B_Y)));
            this.refPointC.set(new PointRO(csvData.getAsInt(ID_REF_POINT_C_X), csvData.getAsInt(ID_REF_POINT_C_Y)));

            // Exactly two rectangles must be stored, in the order C1, C2. Any other count, or a
            // null entry, is rejected as an IOException.
            List<RectangleRO> rois = loadRoiResult(result);
            if (rois.size() == 2) {
                this.roiC1.set(rois.get(0));
                this.roiC2.set(rois.get(1));
                if (roiC1.get() == null || roiC2.get() == null) {
                    throw new IOException("rois in dataset must not be null");
                }
            } else {
                throw new IOException("invalid number of rois in dataset (expected two but got " + rois.size() + ")");
            }
        }

    }

    /**
     * Used by DataAnalyze.roiMpvUpdater. It is declared after the nested classes but is
     * initialized together with the class, before any instance exists.
     */
    private static final Logger LOG = Logger.getLogger(AmJaehrlMamAbklingCDIN14.class.getName());

    @Override
    public String getAnalyzerID() {
        return "am_jaehrlich_din686814_abkling_c";
    }

    @Override
    public String getAnalyzerName() {
        return "Jährl. Mammo Abklingeffekte Bild C (DIN 6868-14)";
    }

    @Override
    public AnalysisInterval getInterval() {
        return AnalysisInterval.Yearly;
    }

    @Override
    public ArrayList<String> getPossibleResultIds() {
        ArrayList<String> resultIds = new ArrayList<>();
        resultIds.add("std");
        return resultIds;
    }

    /**
     * Only images with exactly one slice are accepted, matching the frame-0-only pixel reading.
     */
    @Override
    public boolean isSuitableFor(DicomDataObject ddo) {
        return ddo.getDicomImage().getImageSize().getSliceCount() == 1;
    }

    /**
     * Rebuilds the stored data and shows it read-only. Loading errors propagate as exceptions.
     */
    @Override
    protected NextActionShow showResults() throws Exception {
        Result result = getResult();
        DataShow data = new DataShow(result);
        ControllerShow controller = new ControllerShow(result, data);
        return controller.showAndReturnNextAction();
    }

    /**
     * The order of steps matters: B is chosen relative to C, then A relative to B, so that A is
     * earlier than B and B is earlier than C. The reference points are set before the rectangles
     * so that the first rectangle change already gives shifted A rectangles and means on A.
     */
    @Override
    protected NextActionAnalyze analyze() throws Exception {
        // This module's own image is image C.
        DicomImage imageC = getDDO().getDicomImage();
        DicomImage imageB = chooseImageB(imageC);
        if (imageB == null) {
            return NextActionAnalyze.ABORT_THIS;
        }
        // Either cancelled choice aborts without saving anything.
        DicomImage imageA = chooseImageA(imageB);
        if (imageA == null) {
            return NextActionAnalyze.ABORT_THIS;
        }

        // Image B's pixels are not used for means. It is passed only for display and its UID.
        DataAnalyze data = new DataAnalyze(imageA, imageB, imageC);
        if (!findRefPoints(data)) {
            return NextActionAnalyze.ABORT_THIS;
        }

        // The two default rectangles sit to the left and to the right of the image centre, and
        // both have the same size.
        data.setRoiC1(makeDefaultRoi(getDDO().getDicomImage().getImageSize(), -1.0));
        data.setRoiC2(makeDefaultRoi(getDDO().getDicomImage().getImageSize(), 1.0));

        // show() returns after the user has finished with the window. The next action then tells
        // how it ended.
        ControllerAnalyze controller = new ControllerAnalyze(getResult(), data);
        controller.show();

        // Results are stored only when the next action is null. Any other action returns without
        // saving the JPEG or the data.
        NextActionAnalyze nextAction = controller.getNextAction();
        if (nextAction == null) {
            saveJpegResult(imageC.getFrames());
            data.saveTo(getResult());
        }

        return nextAction;
    }

    /**
     * Rebuilds the stored data, writes its export rows, and returns the fixed sheet identifier.
     */
    @Override
    public String exportResult(Result result, ExcelWorkbook.Sheet sheet) throws IOException {
        DataShow data = new DataShow(result);
        data.saveTo(sheet);
        return "JM_ABKLINGC_DIN14";
    }

    /**
     * Sets one reference point per image that the user declares to be the same detector position.
     * Returns false, without setting any point, when a needed choice is cancelled. Requires data
     * to hold images A and B.
     */
    private boolean findRefPoints(DataAnalyze data) {
        DicomImageSize sizeA = data.getDicomObjectA().getImageSize();
        DicomImageSize sizeB = data.getDicomObjectB().getImageSize();
        DicomImageSize sizeC = getDDO().getDicomImage().getImageSize();

        // When all three widths match, every x reference stays 0 and no question is asked, and the
        // same holds for the heights. Equal offsets cancel in the shift, so the rectangles keep
        // their coordinates.
        int refAX = 0;
        int refBX = 0;
        int refCX = 0;

        int widthA = sizeA.getPixelCountX();
        int widthB = sizeB.getPixelCountX();
        int widthC = sizeC.getPixelCountX();

        // A is compared with C and B is compared with C, so any mismatch among the three triggers
        // the question.
        if (widthA != widthC || widthB != widthC) {
            int decision = Dialogs.askForDecision("Horizontale Bildausrichtung",
                "Die drei Bilder haben nicht alle dieselbe Breite:\n\nBild A: " + widthA + " Pixel (Initiales Bild)\nBild "
                + "B: " + widthB + " Pixel (Bild mit Hochkontrastobjekt)\nBild C: " + widthC + " Pixel (Bild mit Abklingeffekt)\n\nBitte wählen Sie aus, welche der folgenden horizontalen Positionen in"
                + " allen drei Bildern an identischer Stelle auf dem Detektor liegt.",
                null, new ButtonType[] {
                new ButtonType("Linker Rand"),
                new ButtonType("Bildmitte"),
                new ButtonType("Rechter Rand")
            }, null);
            // The three buttons map to the first column, the middle column and the last column of
            // each image. Example: widths 1800, 2000 and 2000 with the middle choice give x = 900,
            // 1000 and 1000.
            switch (decision) {
                case 0: // Linker Rand
                    refAX = 0;
                    refBX = 0;
                    refCX = 0;
                break;
                case 1: // Bildmitte
                    refAX = widthA / 2;
                    refBX = widthB / 2;
                    refCX = widthC / 2;
                break;
                case 2: // Rechter Rand
                    refAX = widthA - 1;
                    refBX = widthB - 1;
                    refCX = widthC - 1;
                break;
                // Any other return value from the dialog counts as cancellation.
                default:
                    return false;
            }
        }

        int refAY = 0;
        int refBY = 0;
        int refCY = 0;

        int heightA = sizeA.getPixelCountY();
        int heightB = sizeB.getPixelCountY();
        int heightC = sizeC.getPixelCountY();

        // Same scheme as the widths, applied to rows. A cancelled choice here discards the x
        // values already chosen.
        if (heightA != heightC || heightB != heightC) {
            int decision = Dialogs.askForDecision("Vertikale Bildausrichtung",
                "Die drei Bilder haben nicht alle dieselbe Höhe:\n\nBild A: " + heightA + " Pixel (Initiales Bild)\nBild B: "
                + heightB + " Pixel (Bild mit Hochkontrastobjekt)\nBild C: " + heightC + " Pixel (Bild mit Abklingeffekt)\n\nBitte wählen Sie aus, welche der folgenden vertikalen Positionen in"
                + " allen drei Bildern an identischer Stelle auf dem Detektor liegt.",
                null, new ButtonType[] {
                new ButtonType("Oberer Rand"),
                new ButtonType("Bildmitte"),
                new ButtonType("Unterer Rand")
            }, null);
            switch (decision) {
                case 0: // Oberer Rand
                    refAY = 0;
                    refBY = 0;
                    refCY = 0;
                break;
                case 1: // Bildmitte
                    refAY = heightA / 2;
                    refBY = heightB / 2;
                    refCY = heightC / 2;
                break;
                case 2: // Unterer Rand
                    refAY = heightA - 1;
                    refBY = heightB - 1;
                    refCY = heightC - 1;
                break;
                default:
                    return false;
            }
        }

        // The points are set only after both questions have been answered, so data never holds a
        // half-chosen set.
        data.setRefPointA(new PointRO(refAX, refAY));
        data.setRefPointB(new PointRO(refBX, refBY));
        data.setRefPointC(new PointRO(refCX, refCY));

        return true;
    }

    /**
     * Returns the only candidate B, asks the user to pick when there are several, or shows an
     * error and returns null when there is none. Candidates are results of the B module taken
     * before image C.
     */
    private DicomImage chooseImageB(DicomImage imageC) {
        List<DicomImage> imagesB = findImages(new AmJaehrlMamAbklingBDIN14(), imageC);
        // The list is built anew on each call, and an empty list also results when no image
        // registry is available.
        switch (imagesB.size()) {
            case 0:
                Dialogs.showError("Kein Bild B gefunden", "Es konnte kein geeignetes Bild mit"
                    + " Hochkontrastobjekt (Bild B) gefunden werden.\n\nEin geeignetes Bild muss"
                    + " vom gleichen Gerät stammen und am gleichen Tag (aber zu einem früheren"
                    + " Zeitpunkt) erstellt worden sein wie dieses Bild. Außerdem muss es bereits"
                    + " als Bild B analysiert worden sein.");
                return null;
            case 1:
                return imagesB.get(0);
            // The choice dialog labels each candidate by its title. A cancelled choice is passed
            // on as its return value, presumably null, which analyze() treats as abort.
            default:
                return Dialogs.askForChoice("Bild B auswählen", "Bitte wählen Sie das"
                    + " gewünschte Hochkontrast-Bild (Bild B) aus:", null, null, null, imagesB, (image) -> {
                        return image.getDicomObjectTitle(true);
                    });
        }
    }

    /**
     * Same selection as chooseImageB, but takes results of the A module that are earlier than the
     * chosen B, so the three images are in time order A, B, C.
     */
    private DicomImage chooseImageA(DicomImage imageB) {
        List<DicomImage> imagesA = findImages(new AmJaehrlMamAbklingADIN14(), imageB);
        switch (imagesA.size()) {
            case 0:
                Dialogs.showError("Kein Bild A gefunden", "Es konnte kein geeignetes initiales Bild (Bild A) gefunden werden.\n\n"
                    + "Ein geeignetes Bild muss vom gleichen Gerät stammen und am gleichen Tag (aber zu einem früheren Zeitpunkt)"
                    + " erstellt worden sein wie dieses Bild und das Bild mit Hochkontrast-Objekt (Bild B). Außerdem muss es bereits"
                    + " als Bild A analysiert worden sein.");
                return null;
            case 1:
                return imagesA.get(0);
            default:
                return Dialogs.askForChoice("Bild A auswählen", "Bitte wählen Sie das"
                    + " gewünschte initiale Bild (Bild A) aus:", null, null, null, imagesA, (image) -> {
                        return image.getDicomObjectTitle(true);
                    });
        }
    }

    /**
     * Collects the images of all results of the given module with the same mid and date as this
     * result, keeping only those whose image time is strictly before refImage's.
     */
    private List<DicomImage> findImages(AnalyzerModule analyzer, DicomImage refImage) {
        List<DicomImage> images = new ArrayList<>();
        DicomImageRegistry registry = getDicomImageRegistry();
        // Without a registry no result can be turned into an image, so the list stays empty and
        // the caller reports that no image was found.
        if (registry != null) {
            LocalDateTime refTimestamp = refImage.getMetadata().getImageDateTime();
            // The null first argument is passed on to the result lookup as it stands.
            for (Result result : getResult().findResultsForSameMidAndDate(null, analyzer)) {
                DicomImage image = registry.getDicomImage(result.getImageUID());
                // Results whose image is not in the registry are skipped. An image with the same
                // timestamp as refImage is excluded by the strict isBefore.
                if (image != null && image.getMetadata().getImageDateTime().isBefore(refTimestamp)) {
                    images.add(image);
                }
            }
        }
        return images;
    }

    /**
     * Walks from the GUI manager to the main controller, returning null if either one is absent.
     */
    private DicomImageRegistry getDicomImageRegistry() {
        DianaGuiManager guiManager = DianaGuiManagerFactory.getInstance().getGuiManager();
        if (guiManager != null) {
            FXMLMainController mainController = guiManager.getMainController();
            if (mainController != null) {
                return mainController.getDicomImageRegistry();
            }
        }
        return null;
    }

    /**
     * Builds a DEFAULT_ROI_SIZE square in pixels, centred vertically and shifted horizontally by
     * pm widths from the centre.
     */
    private RectangleRO makeDefaultRoi(DicomImageSize imageSize, double pm) {
        Rectangle roi = new Rectangle();
        // The size in millimetres is converted per axis through the image size, so pixel spacing
        // decides the pixel count. 0 and 100 are passed as the extra arguments of the conversion.
        roi.width = imageSize.convMMToPixelXOrDefault(DEFAULT_ROI_SIZE, 0, (int)Math.round(100.0));
        roi.height = imageSize.convMMToPixelYOrDefault(DEFAULT_ROI_SIZE, 0, (int)Math.round(100.0));
        // Example: a width of 2000 and a rectangle of 100 give a centred x of 950. pm = -1 moves
        // it to 850 and pm = +1 to 1050, so the two rectangles sit one width apart with the centre
        // between them.
        roi.x = (int)Math.round(0.5 * (imageSize.getPixelCountX() - roi.width) + pm * roi.width);
        // y centres the rectangle vertically. Example: a height of 2400 and a rectangle of 100
        // give (2400 - 100) / 2 = 1150.
        roi.y = (int)Math.round(0.5 * (imageSize.getPixelCountY() - roi.height));
        return RectangleRO.of(roi);
    }

}
