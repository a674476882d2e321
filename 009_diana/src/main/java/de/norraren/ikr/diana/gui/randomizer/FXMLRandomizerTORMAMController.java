/*
 * Base JavaFX controller for a TORMAM readout screen that shows one structure (ROI) of an image at
 * a time, cut out of the image's frameset, beside a panel of clickable shapes for that structure
 * type. initialize builds choicesPanes (type to panel) and choicesShapes (type to part name to
 * shape) from the FXML-injected nodes, using the type strings "fiber", "mass" and "calc" that
 * displayChoice later looks up with RoiName.getType. Subclasses call displayChoice to load a
 * choice and showSharpFrame to jump to a frame. A shape's fill is its selection state: black means
 * selected, transparent means not.
 */
package de.norraren.ikr.diana.gui.randomizer;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageFrameset;
import de.norraren.ikr.base.gui.FxBaseController;
import de.norraren.ikr.base.gui.elements.FramesetView;
import de.norraren.ikr.base.gui.elements.FramesetViewInputHandlerStandard;
import de.norraren.ikr.base.util.image.WindowedImage;
import de.norraren.ikr.diana.dicom.hierarchy.RandomizerDicomRoot.Patient.Study.Series.Image;
import de.norraren.ikr.diana.dicom.hierarchy.RandomizerDicomRoot.RoiName;
import de.norraren.ikr.diana.gui.elements.DianaIconFactory;
import de.norraren.ikr.diana.gui.util.FxUtil;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;

import jiconfont.icons.font_awesome.FontAwesome;

public abstract class FXMLRandomizerTORMAMController implements Initializable, FxBaseController {

    /**
     * Image whose ROIs, sharp frame and info properties drive the view; checked non-null in the
     * constructor.
     */
    private final Image image;
    /**
     * Full frameset, read once in the constructor; displayChoice cuts each ROI's section from it.
     */
    private final DicomImageFrameset frameset;

    /**
     * Maps a ROI type to the panel holding that type's shapes; null until initialize runs.
     */
    private Map<String, StackPane> choicesPanes;
    
    @FXML
    private Label labelTitle;
    
    @FXML
    private Label labelInfo;
    
    @FXML
    private Label labelCurrentChoice;
    
    @FXML
    private Label labelViewInfo;
    
    @FXML
    private FramesetView<WindowedImage> roiFsv;
    
    @FXML
    private StackPane stackPaneChoices;
    
    @FXML
    private StackPane stackPaneFiber;
    
    @FXML
    private StackPane stackPaneMasses;
    
    @FXML
    private StackPane stackPaneCalc;
    
    @FXML
    private Rectangle rectangleFiberHorizontal;
    
    @FXML
    private Rectangle rectangleFiberVertical;
    
    @FXML
    private Rectangle rectangleFiberLeft;
    
    @FXML
    private Rectangle rectangleFiberRight;
    
    @FXML
    private Circle circleMassLeft;
    
    @FXML
    private Circle circleMassRight;
    
    @FXML
    private Circle circleMassLower;
    
    @FXML
    private Circle circleCalc;
    
    @FXML
    private Button buttonCancel;
    
    @FXML
    private Button buttonContinue;
    
    /**
     * Two-level map from ROI type to part name to shape. The part names are the strings stored in
     * a choice's visible parts, so renaming a key changes what readouts record and what
     * displayChoice can show.
     */
    protected Map<String, Map<String, Shape>> choicesShapes;

    @FXML
    protected VBox vboxBottom;

    @FXML
    protected HBox hBoxReadingOps;
    
    
    /**
     * Throws IOException only to let subclasses and callers share the signature; the image is
     * null-checked before its frames are read.
     */
    public FXMLRandomizerTORMAMController(Image image) throws IOException {
        this.image = Objects.requireNonNull(image, "image must not be null");
        frameset = image.getDicomImage().getFrames();
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        // FXML fields are injected before initialize, so the maps can only be filled here, not in
        // the constructor.
        choicesPanes = new HashMap<>();
        choicesPanes.put("fiber", stackPaneFiber);
        choicesPanes.put("mass", stackPaneMasses);
        choicesPanes.put("calc", stackPaneCalc);
        
        choicesShapes = new HashMap<>();
        choicesShapes.put("fiber", new HashMap<>());
        choicesShapes.get("fiber").put("fiberHorizontal", rectangleFiberHorizontal);
        choicesShapes.get("fiber").put("fiberVertical", rectangleFiberVertical);
        choicesShapes.get("fiber").put("fiberLeft", rectangleFiberLeft);
        choicesShapes.get("fiber").put("fiberRight", rectangleFiberRight);
        choicesShapes.put("mass", new HashMap<>());
        choicesShapes.get("mass").put("massLeft", circleMassLeft);
        choicesShapes.get("mass").put("massRight", circleMassRight);
        choicesShapes.get("mass").put("massLower", circleMassLower);
        choicesShapes.put("calc", new HashMap<>());
        choicesShapes.get("calc").put("calc", circleCalc);
        
        DianaIconFactory iconNodeFactory = DianaIconFactory.getInstance();
        buttonCancel.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.TIMES));
        buttonContinue.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.ANGLE_DOUBLE_RIGHT));

        roiFsv.setInputHandler(new FramesetViewInputHandlerStandard(roiFsv));
        roiFsv.setAutoScaleDown(true);
        
        // The info label follows the image's time, phantom name, layout and comment on three lines
        // and updates when any of those properties change.
        FxUtil.uiBind(labelInfo.textProperty(), Bindings.concat(
                image.timeProperty(), "\n",
                image.phantomNameProperty(), " ",
                image.phantomLayoutProperty(), "\n",
                image.imageCommentProperty()
        ));
        
        // The status line is rebuilt on any frameset change, frame change or zoom change; the
        // direct call afterwards fills it before the first change happens.
        roiFsv.framesetProperty().addListener((ListChangeListener.Change<? extends WindowedImage> change) -> updateViewInfo(roiFsv));
        roiFsv.frameIndexProperty().addListener((ov, oldv, newv) -> updateViewInfo(roiFsv));
        roiFsv.scaleProperty().addListener((ov, oldv, newv) -> updateViewInfo(roiFsv));
        updateViewInfo(roiFsv);
    }
    
    /**
     * Builds the comma-joined status text. With 5 frames at index 2, W/L 400/40 and scale 0.5 it
     * gives "Schicht 3 / 5, Fensterung (W/L): 400 / 40, Skalierung: 50 %". The slice part is left
     * out for zero or one frame or no frameset, and the windowing part when there is no current
     * image.
     */
    private void updateViewInfo(FramesetView<WindowedImage> framesetView) {
        final List<String> parts = new ArrayList<>();
        final ObservableList<WindowedImage> frameset = framesetView.getFrameset();
        if (frameset != null) {
            final int frameCount = frameset.size();
            if (frameCount > 1) {
                parts.add(String.format("Schicht %d / %d", framesetView.getFrameIndex() + 1, frameCount));
            }
        }
        final WindowedImage windowedImage = framesetView.getCurrentImage();
        if (windowedImage != null) {
            parts.add(String.format("Fensterung (W/L): %.0f / %.0f", windowedImage.getWindowWidth(), windowedImage.getWindowCenter()));
        }
        parts.add(String.format("Skalierung: %.0f %%", framesetView.getScale() * 100));
        FxUtil.uiRun(() -> labelViewInfo.setText(String.join(", ", parts)));
    }

    /**
     * Hides the window holding the view; the view must already be attached to a shown scene.
     */
    protected void close() {
        roiFsv.getScene().getWindow().hide();
    }
    
    /**
     * Loads a choice into the view. A missing signal or a signal with no ROI in the image leaves
     * the view with no frameset. The choice panel is emptied first, so only the panel for this
     * ROI's type, if one is mapped, is shown.
     */
    protected void displayChoice(Image.Readout.ChoiceTORMAM choice) {
        stackPaneChoices.getChildren().clear();
        final RoiName roiName = choice.getSignal();
        if (roiName != null) {
            final java.awt.Shape roi = image.getRois().get(roiName);
            if (roi != null) {
                // Shows only the section of the frameset covered by the ROI shape, passing black
                // to getSection.
                roiFsv.setFrameset(frameset.getSection(roi, Color.BLACK));
            } else {
                roiFsv.setFrameset(null);
            }
            final String roiType = roiName.getType();
            if (roiType != null) {
                final StackPane choicePane = choicesPanes.get(roiType);
                if (choicePane != null) {
                    stackPaneChoices.getChildren().add(choicePane);
                }
            }
        } else {
            roiFsv.setFrameset(null);
        }
        // Resets every shape of every type, not just the shown type, so no selection carries over
        // from the previous choice. A shape is selected only if its part name is in the choice's
        // visible parts.
        for (Map<String, Shape> shapes : choicesShapes.values()) {
            for (Entry<String, Shape> shapeEntry : shapes.entrySet()) {
                final String name = shapeEntry.getKey();
                final Shape shape = shapeEntry.getValue();
                setShapeSelected(shape, choice.getVisibleParts().contains(name));
            }
        }
        labelCurrentChoice.setText(roiName != null ? "Struktur: " + roiName.getName() : "<keine Struktur>");
    }

    /**
     * The sharp frame number is treated as 1-based; for example, sharp frame 3 targets view index
     * 2.
     */
    protected void showSharpFrame() {
        roiFsv.setTargetFrameIndex(image.getSharpFrame() - 1);
    }

    /**
     * Empty hook: the reading controller overrides it, and the showing controller leaves it doing
     * nothing.
     */
    @FXML
    protected void handleButtonCancelAction(ActionEvent event) {
    }

    @FXML
    protected void handleButtonContinueAction(ActionEvent event) {
    }

    /**
     * Any fill other than transparent counts as selected, so selection depends only on the fill
     * values set by setShapeSelected.
     */
    protected boolean isShapeSelected(Shape shape) {
        return !Color.TRANSPARENT.equals(shape.getFill());
    }

    protected void setShapeSelected(Shape shape, boolean selected) {
        shape.setFill(selected ? Color.BLACK : Color.TRANSPARENT);
    }

    protected void toggleShapeSelected(Shape shape) {
        setShapeSelected(shape, !isShapeSelected(shape));
    }
    
}
