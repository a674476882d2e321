/*
 * Lets a user prepare a phantom image for evaluation by clicking reference points, from which the
 * code derives ROIs and phantom settings and stores them on the image. initImageWindow adds the
 * tools, loads the DICOM image and binds an overlay list and the info labels to the image's
 * properties, so stored points and ROIs are redrawn as they change. Each PreparationTool subclass
 * defines its reference point ids and ROI geometry. On selection it asks for a comment, resets the
 * image and switches the view to point selection. Each accepted click fills the next unset id in
 * order, and the last one triggers makeRois and then setImageProperties.
 */
package de.norraren.ikr.diana.gui.randomizer;

import de.norraren.ikr.base.gui.elements.FrameOverlay;
import de.norraren.ikr.base.gui.elements.FramesetViewInputHandlerStandard;
import de.norraren.ikr.base.gui.elements.PointRoi;
import de.norraren.ikr.base.gui.elements.ShapeRoi;
import de.norraren.ikr.diana.core.model.Cdmam34PartialScheme;
import de.norraren.ikr.diana.core.model.ResultData;
import de.norraren.ikr.diana.dicom.hierarchy.RandomizerDicomRoot;
import de.norraren.ikr.diana.gui.elements.DianaIconFactory;
import de.norraren.ikr.diana.gui.elements.ImageToolCommandBase;
import de.norraren.ikr.diana.gui.elements.ImageToolSelectableBase;
import de.norraren.ikr.diana.gui.main.FXMLImageController;
import de.norraren.ikr.diana.gui.util.Dialogs;

import java.awt.Point;
import java.io.IOException;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ListBinding;
import javafx.beans.value.ObservableStringValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.paint.Color;

import jiconfont.icons.font_awesome.FontAwesome;

public class FXMLRandomizerPreparationController extends FXMLImageController<Void> {

    /**
     * Shared state of this window: the tools write reference points, ROIs and phantom properties
     * into it, and the overlay and label bindings read them back.
     */
    private final RandomizerDicomRoot.Patient.Study.Series.Image image;
    /**
     * When true, no preparation tools are added, even for an unprepared image.
     */
    private final boolean showOnly;

    @FXML
    private Label labelPhantomName;

    @FXML
    private Label labelPhantomLayout;

    @FXML
    private Label labelReadoutMode;

    @FXML
    private Label labelImageComment;

    @FXML
    private Label labelCodeVersion;

    @FXML
    private Label labelSharpFrame;

    public FXMLRandomizerPreparationController(RandomizerDicomRoot.Patient.Study.Series.Image image, boolean showOnly) {
        this.image = image;
        this.showOnly = showOnly;
    }

    @Override
    protected void initImageWindow() throws IOException {
        setRightNode("FXMLRandomizerPreparation");
        
        addStandardTools();
        
        // Preparation tools are added only for an unprepared image in edit mode. The discard tool
        // below therefore first becomes enabled once a preparation is completed in this window.
        if(!image.isPrepared() && !showOnly) {
            addTool(new PreparationToolL2().asButton("Phantom L2", null, null));
            addTool(new PreparationToolCIRS20().asButton("Phantom CIRS20", null, null));
            addTool(new PreparationToolTORMAM().asButton("Phantom TORMAM", null, null));
            addTool(new PreparationToolCDMAM34().asButton("Phantom CDMAM3.4", null, null));
            addTool(new ImageToolCommandBase<FXMLRandomizerPreparationController>("REMOVE_PREP", this) {
                {
                    // Instance initializer of the anonymous tool: it stays disabled while the
                    // image is not prepared.
                    disableProperty().bind(image.preparedProperty().not());
                }
                
                @Override
                public void execute() {
                    // Once the preparation is cleared, the disable bindings of the preparation
                    // tools release them again.
                    image.reset();
                }

            }.asButton("Vorbereitungen verwerfen", DianaIconFactory.getInstance().getFxCombinedNode(FontAwesome.OBJECT_UNGROUP, FontAwesome.TRASH), null));
        }

        // The DICOM object is set before the frameset view is positioned on a frame.
        setDicomObject(image.getDicomImage());
        
        if(image.isPrepared()) {
            // The stored sharp frame is 1-based (user input 1..frame count), while the view index
            // is 0-based, so sharp frame 3 shows index 2.
            getFramesetView().setTargetFrameIndex(image.getSharpFrame() - 1);
        }
        
        // Bound to both the reference point and ROI properties, so the overlay list is recomputed
        // from scratch whenever either is invalidated.
        getFramesetView().getIncludedOverlays().add(new ListBinding<FrameOverlay>() {
            
            {
                bind(image.refPointsProperty(), image.roisProperty());
            }

            @Override
            protected ObservableList<FrameOverlay> computeValue() {
                ObservableList<FrameOverlay> overlays = FXCollections.observableArrayList();
                
                // Each reference point is drawn as a point marker labelled with its id, e.g.
                // "upper" or "UR_D010".
                for(Map.Entry<String, Point> pointEntry : image.getRefPoints().entrySet()) {
                    Point point = pointEntry.getValue();
                    String id = pointEntry.getKey();
                    PointRoi proi = new PointRoi(point);
                    proi.setLabel(id);
                    overlays.add(proi);
                }
                
                for(Map.Entry<RandomizerDicomRoot.RoiName, ResultData.Roi> roiEntry : image.getRois().entrySet()) {
                    ResultData.Roi roiData = roiEntry.getValue();
                    RandomizerDicomRoot.RoiName roiName = roiEntry.getKey();
                    
                    // Colour is chosen by ROI type, and any other type falls back to pink. The
                    // "cdmam" ROIs built by the CDMAM3.4 tool are therefore drawn pink.
                    Color color = Color.PINK;
                    if("mass".equals(roiName.getType())) {
                        color = Color.RED;
                    } else if("calc".equals(roiName.getType())) {
                        color = Color.GREEN;
                    } else if("fiber".equals(roiName.getType())) {
                        color = Color.BLUE;
                    } else if("bg".equals(roiName.getType())) {
                        color = Color.YELLOW;
                    }
                    
                    ShapeRoi roi = ShapeRoi.of(roiData);
                    // ROIs that ShapeRoi.of cannot turn into a shape (null) are not drawn but stay
                    // in the image's map.
                    if(roi != null) {
                        roi.setStrokeColor(color);
                        roi.setLabel(roiName.getId());
                        overlays.add(roi);
                    }
                }
                
                return FXCollections.unmodifiableObservableList(overlays);
            }
            
        });
        
        // Each label shows its value only while the image is prepared and is empty otherwise. The
        // numeric code version and sharp frame are turned into strings first.
        labelPhantomName.textProperty().bind(bindIfPrepared(image.phantomNameProperty()));
        labelPhantomLayout.textProperty().bind(bindIfPrepared(image.phantomLayoutProperty()));
        labelReadoutMode.textProperty().bind(bindIfPrepared(image.readoutModeProperty()));
        labelImageComment.textProperty().bind(bindIfPrepared(image.imageCommentProperty()));
        labelCodeVersion.textProperty().bind(bindIfPrepared(image.codeVersionProperty().asString()));
        labelSharpFrame.textProperty().bind(bindIfPrepared(image.sharpFrameProperty().asString()));
    }
    
    /**
     * Switches between the given value and the empty string as the prepared flag changes.
     */
    private ObservableStringValue bindIfPrepared(ObservableStringValue value) {
        return Bindings.when(image.preparedProperty()).then(value).otherwise("");
    }
    
    /**
     * Common flow for all phantoms. Subclasses give the phantom name and the reference point ids
     * in click order, and implement makeRois and setImageProperties. Index 0 is the first clicked
     * point, and the subclasses use it as their origin.
     */
    private abstract class PreparationTool extends ImageToolSelectableBase<FXMLRandomizerPreparationController> {
        
        private final String phantomName;
        
        private final String[] refPointIds;
        
        private PreparationTool(String phantomName, String... refPointIds) {
            super("PREP_" + phantomName, FXMLRandomizerPreparationController.this);
            this.phantomName = phantomName;
            // Cloned so the tool keeps its own copy of the click order.
            this.refPointIds = refPointIds.clone();
            
            // Disabled while the image is prepared, so a second preparation needs the discard tool
            // first.
            disableProperty().bind(image.preparedProperty());
        }
        
        @Override
        public void selected() {
            // The optional comment may be empty, or up to 100 letters, digits, spaces and . , _ +
            // % -. Cancelling (null) returns to the default tool without touching the image.
            String comment = Dialogs.promptForText(phantomName + "-Auswertung vorbereiten", "Bitte Bildkommentar eingeben (optional):", null, getWindow(), Dialogs.TextPrompt.of(null, "", "^[A-Za-z0-9 .,_+%-]{0,100}$", "^[A-Za-z0-9 .,_+%-]{0,100}$"), null, true);
            if(comment == null) {
                activateDefaultTool();
                return;
            }
            
            // Reset before writing, so points or ROIs left from an earlier attempt do not mix with
            // this one.
            image.reset();
            image.setImageComment(comment);
            
            getFramesetViewInputHandler().setFlavour(new FramesetViewInputHandlerStandard.Flavour.SelectPoint(point -> {
                
                // The sharp frame is fixed only with the first point, i.e. while point 0 is unset.
                // A single-frame image always gets frame 1, and a stack prompts with the current
                // frame (1-based) as default.
                if(getRefPoint(0) == null) {
                    if(getFramesetView().getFrameset().size() != 1) {
                        String sharpFrame = Dialogs.promptForText(phantomName + "-Auswertung vorbereiten", "Bitte scharfe Schicht eingeben:", null, getWindow(), Dialogs.TextPrompt.of(null, Integer.toString(getFramesetView().getFrameIndex() + 1), "^[0-9]*$", "^[1-9][0-9]*$"), null, true);
                        // Cancelling discards this click. Point 0 stays unset, so the next click
                        // asks again.
                        if(sharpFrame == null) {
                            return;
                        }

                        try {
                            int frame = Integer.valueOf(sharpFrame);
                            // Range check against the frame count: with 5 frames, input 6 is
                            // rejected and the click is dropped.
                            if(frame < 1 || frame > getFramesetView().getFrameset().size()) {
                                Dialogs.showError("Ungültige Eingabe", "Die eingegebene scharfe Schicht existiert nicht. Die Eingabe und der Punkt wurden nicht gespeichert.", getWindow());
                                return;
                            }
                            
                            image.setSharpFrame(frame);
                        } catch(NumberFormatException ex) {
                            Dialogs.showError("Ungültige Eingabe", "Bei der Angabe der scharfen Schicht sind nur natürliche Zahlen zulässig. Die Eingabe und der Punkt wurden nicht gespeichert.", getWindow());
                            return;
                        }
                    } else {
                        image.setSharpFrame(1);
                    }
                }
                
                // Null once all ids are set, so further clicks store nothing.
                String thisId = getNextUnsetRefPointId();
                if(thisId != null) {
                    setRefPoint(thisId, point);

                    String nextId = getNextUnsetRefPointId();
                    // Only when the last id was just filled are the ROIs derived and the phantom
                    // properties written, in that order, because makeRois reads the finished set
                    // of reference points.
                    if(nextId == null) {
                        makeRois();
                        setImageProperties();
                    }
                }
                
            }));
        }
        
        @Override
        public void deselected() {
            // Leaving the tool mid-way discards the partial points and comment. A completed
            // preparation is kept.
            if(!image.isPrepared()) {
                image.reset();
            }
        }
        
        protected abstract void makeRois();
        
        protected abstract void setImageProperties();
        
        protected int getNumberOfRefPoints() {
            return refPointIds.length;
        }
        
        protected String getRefPointId(int idx) {
            return refPointIds[idx];
        }
        
        protected Point getRefPoint(String id) {
            return image.getRefPoints().get(id);
        }
        
        protected Point getRefPoint(int idx) {
            return getRefPoint(getRefPointId(idx));
        }
        
        protected void setRefPoint(String id, Point refPoint) {
            image.getRefPoints().put(id, refPoint);
        }
        
        protected void setRefPoint(int idx, Point refPoint) {
            setRefPoint(getRefPointId(idx), refPoint);
        }
        
        /**
         * Scans in click order and returns the first index without a stored point, or -1 when
         * every id has one.
         */
        protected int getNextUnsetRefPointIdx() {
            for(int idx = 0; idx < refPointIds.length; idx++) {
                if(getRefPoint(idx) == null) {
                    return idx;
                }
            }
            
            return -1;
        }
        
        protected String getNextUnsetRefPointId() {
            int idx = getNextUnsetRefPointIdx();
            return (idx >= 0) ? getRefPointId(idx) : null;
        }
        
    }
    
    /**
     * L2 uses two clicked points, "upper" and "lower". Their vertical pixel distance is the unit
     * u, and every ROI offset and size is given in u relative to "upper".
     */
    private class PreparationToolL2 extends PreparationTool {

        private PreparationToolL2() {
            super("L2", "upper", "lower");
        }

        @Override
        protected void setImageProperties() {
            image.setPhantomLayout("STD R");
            image.setReadoutMode("4+1AFC 4ROI");
            image.setCodeVersion(1);
            image.setPhantomName("L2");
        }

        @Override
        protected void makeRois() {
            // With upper at y=100 and lower at y=1100 (u = 1000 px), ROIs are 105 px squares and
            // the background step is 63 px.
            double roiSize = 0.105;
            
            double bgStep = 0.063;
            
            // Offsets are ROI centres. Mass A in that example is centred 56 px left of and 140 px
            // below "upper".
            makeRoi("mass", "A", roiSize, -0.0562, 0.140);
            makeRoi("mass", "B", roiSize, -0.0548, 0.223);
            makeRoi("mass", "C", roiSize, -0.0543, 0.304);
            makeRoi("mass", "D", roiSize, -0.0538, 0.384);
            makeRoi("mass", "E", roiSize, -0.0532, 0.463);
            makeRoi("mass", "F", roiSize, -0.0528, 0.539);
            makeRoi("mass", "G", roiSize, -0.0536, 0.613);
            makeRoi("mass", "H", roiSize, -0.0543, 0.687);
            makeRoi("mass", "I", roiSize, -0.0554, 0.759);
            makeRoi("mass", "J", roiSize, -0.0561, 0.829);
            
            makeRoi("calc", "A", roiSize, -0.235, 0.743);
            makeRoi("calc", "B", roiSize, -0.235, 0.623);
            makeRoi("calc", "C", roiSize, -0.235, 0.501);
            makeRoi("calc", "D", roiSize, -0.235, 0.382);
            makeRoi("calc", "E", roiSize, -0.228, 0.284);
            
            // Twelve background squares in one column, with the centre y rising by bgStep each. L
            // sits at 0.161 + 11·0.063 = 0.854 u.
            String[] id = new String[] { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L" };
            for(int i = 0; i <= 11; i++) {
                makeRoi("bg", id[i], roiSize, -0.147, 0.161 + bgStep * i);
            }
            
            // A second background column of three squares, M to O, further left.
            id = new String[] { "M", "N", "O" };
            for(int i = 0; i <= 2; i++) {
                makeRoi("bg", id[i], roiSize, -0.369, 0.426 + bgStep * i);
            }
        }
        
        /**
         * Shifts the centre offset by half the size to get the rectangle's top-left corner. Mass A
         * with u = 1000 gives x offset round(-108.7) = -109 and y offset round(87.5) = 88.
         */
        private void makeRoi(String type, String id, double roiSize, double deltaX, double deltaY) {
            int roiSizePx = uToPx(roiSize);
            int roiX = getRefPoint(0).x + uToPx(deltaX - 0.5 * roiSize);
            int roiY = getRefPoint(0).y + uToPx(deltaY - 0.5 * roiSize);

            ResultData.Roi roi = new ResultData.Roi.Rectangle(roiX, roiY, roiSizePx, roiSizePx);
            image.getRois().put(RandomizerDicomRoot.RoiName.of(type, id), roi);
        }
        
        /**
         * The unit is recomputed on each call from the stored points. If both points share a y,
         * every size and offset becomes 0. If "lower" lies above "upper", the offsets flip
         * direction.
         */
        private int uToPx(double u) {
            int uPx = getRefPoint(1).y - getRefPoint(0).y;
            return (int) Math.round(u * uPx);
        }
        
    }
    
    /**
     * CIRS20 uses calc C as origin and calc A as the second point, with the vertical distance
     * between them as the unit. Calc C therefore sits at (0, 0), and calc A at deltaY 1.000 lands
     * on the second clicked point's y.
     */
    private class PreparationToolCIRS20 extends PreparationTool {

        private PreparationToolCIRS20() {
            super("CIRS20", "calcC", "calcA");
        }

        @Override
        protected void setImageProperties() {
            image.setPhantomLayout("STD R");
            image.setReadoutMode("4+1AFC 4ROI");
            image.setCodeVersion(1);
            image.setPhantomName("CIRS20");
        }

        @Override
        protected void makeRois() {
            double roiRadius = 0.111;
            
            makeRoi("mass", "A", roiRadius, -1.075, 0.876);
            makeRoi("mass", "B", roiRadius, -1.297, 0.528);
            makeRoi("mass", "C", roiRadius, -1.419, 0.164);
            makeRoi("mass", "D", roiRadius, -1.426, -0.610);
            makeRoi("mass", "E", roiRadius, -1.308, -0.988);
            makeRoi("mass", "F", roiRadius, -1.087, -1.332);
            
            makeRoi("calc", "A", roiRadius,  0.007,  1.000);
            makeRoi("calc", "B", roiRadius, -0.021,  0.504);
            makeRoi("calc", "C", roiRadius,  0.000,  0.000);
            makeRoi("calc", "D", roiRadius, -0.014, -0.504);
            makeRoi("calc", "E", roiRadius,  0.002, -0.972);
            makeRoi("calc", "F", roiRadius,  0.005, -1.485);
            
            makeRoi("fiber", "A", roiRadius, -0.472,  0.520);
            makeRoi("fiber", "B", roiRadius, -0.969,  0.270);
            makeRoi("fiber", "C", roiRadius, -0.483,  0.005);
            makeRoi("fiber", "D", roiRadius, -0.978, -0.245);
            makeRoi("fiber", "E", roiRadius, -0.495, -0.477);
            makeRoi("fiber", "F", roiRadius, -0.978, -0.736);
            makeRoi("fiber", "G", roiRadius, -0.509, -0.968);
            
            String[] id = new String[] { "A", "B", "C", "D", "E", "F" };
            for(int i = 0; i <= 5; i++) {
                // Each background row holds six circles with x from -0.8 to 0.2 in steps of 0.2,
                // while y shifts by 0.1 per step. Here the last one, F, is at (0.2, -2.1).
                makeRoi("bg", id[i], roiRadius, -0.800 + 0.200 * i, -1.600 - 0.100 * i);
            }
            
            id = new String[] { "G", "H", "I", "J", "K", "L" };
            for(int i = 0; i <= 5; i++) {
                makeRoi("bg", id[i], roiRadius, -0.800 + 0.200 * i, -1.440 - 0.100 * i);
            }
            
            id = new String[] { "M", "N", "O", "P", "Q", "R" };
            for(int i = 0; i <= 5; i++) {
                makeRoi("bg", id[i], roiRadius, -0.800 + 0.200 * i, 0.980 + 0.100 * i);
            }
            
            id = new String[] { "S", "T", "U", "V", "W", "X" };
            for(int i = 0; i <= 5; i++) {
                makeRoi("bg", id[i], roiRadius, -0.800 + 0.200 * i, 1.140 + 0.100 * i);
            }
        }
        
        /**
         * Circles are stored by centre and radius, so unlike L2 no half-size shift is needed.
         */
        private void makeRoi(String type, String id, double roiRadius, double deltaX, double deltaY) {
            int roiRadiusPx = uToPx(roiRadius);
            int roiCenterX = getRefPoint(0).x + uToPx(deltaX);
            int roiCenterY = getRefPoint(0).y + uToPx(deltaY);

            ResultData.Roi roi = new ResultData.Roi.Circle(roiCenterX, roiCenterY, roiRadiusPx);
            image.getRois().put(RandomizerDicomRoot.RoiName.of(type, id), roi);
        }
        
        private int uToPx(double u) {
            int uPx = getRefPoint(1).y - getRefPoint(0).y;
            return (int) Math.round(u * uPx);
        }
        
    }
    
    /**
     * TORMAM scales x and y separately: x by the horizontal and y by the vertical pixel distance
     * from leftCorner to lowerCorner, both measured from leftCorner.
     */
    private class PreparationToolTORMAM extends PreparationTool {

        private PreparationToolTORMAM() {
            super("TORMAM", "leftCorner", "lowerCorner");
        }

        @Override
        protected void setImageProperties() {
            image.setPhantomLayout("STD R");
            image.setReadoutMode("TORMAM");
            image.setCodeVersion(1);
            image.setPhantomName("TORMAM");
        }

        @Override
        protected void makeRois() {
            // With leftCorner at (100, 200) and lowerCorner at (900, 1000), fiber radius is 72 px
            // and fiber 1 is centred at (100+679, 200+693).
            double fiberRadius = 0.09;
            
            makeRoi("fiber", "1", fiberRadius, 0.849, 0.866);
            makeRoi("fiber", "2", fiberRadius, 0.620, 0.773);
            makeRoi("fiber", "3", fiberRadius, 0.450, 0.629);
            makeRoi("fiber", "4", fiberRadius, 0.300, 0.482);
            makeRoi("fiber", "5", fiberRadius, 0.198, 0.312);
            makeRoi("fiber", "6", fiberRadius, 0.150, 0.128);
            
            double calcRadius = 0.05;
            
            makeRoi("calc", "1", calcRadius, 0.870, 0.670);
            makeRoi("calc", "2", calcRadius, 0.717, 0.614);
            makeRoi("calc", "3", calcRadius, 0.578, 0.510);
            makeRoi("calc", "4", calcRadius, 0.476, 0.396);
            makeRoi("calc", "5", calcRadius, 0.392, 0.266);
            makeRoi("calc", "6", calcRadius, 0.341, 0.118);
            
            double massRadius = 0.077;
            
            makeRoi("mass", "1", massRadius, 0.880, 0.484);
            makeRoi("mass", "2", massRadius, 0.720, 0.390);
            makeRoi("mass", "3", massRadius, 0.598, 0.255);
            makeRoi("mass", "4", massRadius, 0.538, 0.093);
            makeRoi("mass", "5", massRadius, 0.875, 0.258);
            makeRoi("mass", "6", massRadius, 0.764, 0.091);
        }
        
        private void makeRoi(String type, String id, double roiRadius, double deltaX, double deltaY) {
            // The radius uses the horizontal scale only, so a non-square corner spacing still
            // gives circles.
            int roiRadiusPx = xToPx(roiRadius);
            int roiCenterX = getRefPoint(0).x + xToPx(deltaX);
            int roiCenterY = getRefPoint(0).y + yToPx(deltaY);

            ResultData.Roi roi = new ResultData.Roi.Circle(roiCenterX, roiCenterY, roiRadiusPx);
            image.getRois().put(RandomizerDicomRoot.RoiName.of(type, id), roi);
        }
        
        private int xToPx(double x) {
            int xPx = getRefPoint(1).x - getRefPoint(0).x;
            return (int) Math.round(x * xPx);
        }
        
        private int yToPx(double y) {
            int yPx = getRefPoint(1).y - getRefPoint(0).y;
            return (int) Math.round(y * yPx);
        }
        
    }
    
    /**
     * CDMAM3.4 uses four corner points for each of four parts (D010, D025, D050, D100). The click
     * order runs through the upper corners from D010 to D100, then the lower corners from D100
     * back to D010.
     */
    private class PreparationToolCDMAM34 extends PreparationTool {

        private PreparationToolCDMAM34() {
            super("CDMAM3.4", "UR_D010", "UL_D010", "UR_D025", "UL_D025", "UR_D050", "UL_D050", "UR_D100", "UL_D100", "LL_D100", "LR_D100", "LL_D050", "LR_D050", "LL_D025", "LR_D025", "LL_D010", "LR_D010");
        }

        @Override
        protected void setImageProperties() {
            image.setPhantomLayout("STD R");
            image.setReadoutMode("4+1AFC CDMAM3.4");
            image.setCodeVersion(1);
            image.setPhantomName("CDMAM3.4");
        }

        @Override
        protected void makeRois() {
            // Asks for the pixel overlap between neighbouring ROIs, defaulting to 10. Cancelling
            // or leaving it empty gives an overlap of 0.
            String overlapStr = Dialogs.promptForText("CDMAM3.4-Auswertung vorbereiten", "Bitte gewünschten ROI-Overlap eingeben (in Pixeln):", null, getWindow(), Dialogs.TextPrompt.of(null, "10", "^[0-9]*$", "^[0-9]+$"), null, false);
            int overlap = (overlapStr != null && !overlapStr.isEmpty()) ? Integer.valueOf(overlapStr) : 0;
            
            Cdmam34PartialScheme scheme = new Cdmam34PartialScheme(overlap);
            
            // ROIs are gathered in a new map and then set on the image in one step, replacing its
            // previous ROI map.
            ObservableMap<RandomizerDicomRoot.RoiName, ResultData.Roi> rois = FXCollections.observableHashMap();
            
            for(Cdmam34PartialScheme.Part part : scheme.getParts()) {
                String partId = part.getPartId();
                
                // Point ids are built as corner prefix plus part id, so they match the ids in the
                // constructor only when the scheme's part ids are D010, D025, D050 and D100.
                Point refPointUR = getRefPoint("UR_" + partId);
                Point refPointUL = getRefPoint("UL_" + partId);
                Point refPointLL = getRefPoint("LL_" + partId);
                Point refPointLR = getRefPoint("LR_" + partId);
                
                part.setRefPoints(refPointUR, refPointUL, refPointLL, refPointLR);
                
                for(Cdmam34PartialScheme.Part.Field field : part.getFields()) {
                    // Each field of the scheme becomes a polygon ROI of type "cdmam", keyed by the
                    // field's own id.
                    ResultData.Roi roi = new ResultData.Roi.Polygon(field.getVertices());
                    rois.put(RandomizerDicomRoot.RoiName.of("cdmam", field.getId()), roi);
                }
            }
            
            image.setRois(rois);
        }
        
    }
    
}
