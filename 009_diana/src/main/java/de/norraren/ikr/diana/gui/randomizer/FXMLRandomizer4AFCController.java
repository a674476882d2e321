/*
 * Runs a four-alternative choice screen. Each of four FramesetView panes, keyed UL, UR, LL and LR,
 * shows the part of one DICOM frameset cut out by an ROI shape. initialize collects the FXML views
 * into roiViews and ties their frame index, zoom and scroll position together so they move as one.
 * It also keeps a status label in step with the upper-left view. Subclasses call displayChoice to
 * load the four sections for a ChoiceAFC, showSharpFrame to jump to the image's sharp slice, and
 * close to hide the window. The two button handlers are empty here for subclasses to override.
 */
package de.norraren.ikr.diana.gui.randomizer;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageFrameset;
import de.norraren.ikr.base.gui.FxBaseController;
import de.norraren.ikr.base.gui.elements.FramesetView;
import de.norraren.ikr.base.gui.elements.FramesetViewInputHandlerStandard;
import de.norraren.ikr.base.util.image.WindowedImage;
import de.norraren.ikr.diana.dicom.hierarchy.RandomizerDicomRoot;
import de.norraren.ikr.diana.gui.elements.DianaIconFactory;
import de.norraren.ikr.diana.gui.util.FxUtil;

import java.awt.Shape;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import jiconfont.icons.font_awesome.FontAwesome;

public abstract class FXMLRandomizer4AFCController implements Initializable, FxBaseController {

	/**
	 * Transparent border put on every view at the start of displayChoice, so marks from the
	 * previous choice never carry over.
	 */
	private static final Border EMPTY_BORDER = new Border(
			new BorderStroke(Color.TRANSPARENT, BorderStrokeStyle.NONE, CornerRadii.EMPTY, BorderStroke.MEDIUM));
	/**
	 * Result marks: solid green is a signal that was chosen, dashed green a signal that was
	 * missed, and solid red a background that was chosen; an unchosen background keeps
	 * EMPTY_BORDER.
	 */
	private static final Border SIGNAL_CHOSEN_BORDER = new Border(
			new BorderStroke(Color.LIGHTGREEN, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderStroke.MEDIUM));
	private static final Border SIGNAL_UNCHOSEN_BORDER = new Border(
			new BorderStroke(Color.LIGHTGREEN, BorderStrokeStyle.DASHED, CornerRadii.EMPTY, BorderStroke.MEDIUM));
	private static final Border BG_CHOSEN_BORDER = new Border(
			new BorderStroke(Color.RED, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderStroke.MEDIUM));

	@FXML
	private Label labelTitle;

	@FXML
	private Label labelInfo;

	@FXML
	private Label labelCurrentChoice;

	@FXML
	private Label labelResult;
	
	@FXML
	private Label labelViewInfo;

	@FXML
	private FramesetView<WindowedImage> ulFsv, urFsv, llFsv, lrFsv;

	@FXML
	private Button buttonCancel;
	
	@FXML
	private Button buttonInvisible;

	/**
	 * Position key to view; filled in initialize, so it is null before FXML loading completes.
	 */
	protected Map<String, FramesetView<WindowedImage>> roiViews;

	@FXML
	protected GridPane imageGrid;

	@FXML
	protected VBox vboxBottom;
	
	@FXML
	protected HBox hBoxReadingOps;
	
	

	private final RandomizerDicomRoot.Patient.Study.Series.Image image;
	/**
	 * Loaded once in the constructor; every view shows sections cut from this same frameset.
	 */
	private final DicomImageFrameset frameset;

	public FXMLRandomizer4AFCController(RandomizerDicomRoot.Patient.Study.Series.Image image) throws IOException {
		this.image = Objects.requireNonNull(image, "image must not be null");
		this.frameset = image.getDicomImage().getFrames();
	}

	@Override
	public void initialize(URL url, ResourceBundle rb) {

		// Initialize dictionary of ROI views
		roiViews = new HashMap<>();
		// These keys must match the position strings used when alternatives are created and looked
		// up with getAlternative.
		roiViews.put("UL", ulFsv);
		roiViews.put("UR", urFsv);
		roiViews.put("LL", llFsv);
		roiViews.put("LR", lrFsv);

		// Initialize buttons
		DianaIconFactory iconNodeFactory = DianaIconFactory.getInstance();
		buttonCancel.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.TIMES));
		buttonInvisible.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.EYE_SLASH)); 

		// Style and configure image grid
		imageGrid.setBackground(new Background(new BackgroundFill(Color.BLACK, CornerRadii.EMPTY, Insets.EMPTY)));

		// Bind all views to the same frame index, zoom level and pan position
		FxUtil.bindBidirectional(ulFsv.targetFrameIndexProperty(), urFsv.targetFrameIndexProperty(), llFsv.targetFrameIndexProperty(), lrFsv.targetFrameIndexProperty());
		FxUtil.bindBidirectional(ulFsv.targetScaleProperty(), urFsv.targetScaleProperty(), llFsv.targetScaleProperty(), lrFsv.targetScaleProperty());
		FxUtil.bindBidirectional(ulFsv.scrollHvalueProperty(), urFsv.scrollHvalueProperty(), llFsv.scrollHvalueProperty(), lrFsv.scrollHvalueProperty());
		FxUtil.bindBidirectional(ulFsv.scrollVvalueProperty(), urFsv.scrollVvalueProperty(), llFsv.scrollVvalueProperty(), lrFsv.scrollVvalueProperty());

		// Configure frameset views
		for (FramesetView<WindowedImage> roiView : roiViews.values()) {

			// Set border and input handler
			roiView.setImageBorder(EMPTY_BORDER);
			// With this flavour the standard handler ignores primary-button clicks; the reading
			// subclass uses primary double-clicks to record a choice.
			roiView.setInputHandler(new FramesetViewInputHandlerStandard(roiView, FramesetViewInputHandlerStandard.Flavour.Simple.IGNORE_PRIMARY_BUTTON_CLICK));

			roiView.setAutoScaleDown(true);
			roiView.setBackgroundColor(Color.BLACK);
		}

		// Set header info
		FxUtil.uiBind(labelInfo.textProperty(), Bindings.concat(
				image.timeProperty(),
				"\n",
				image.phantomNameProperty(),
				" ",
				image.phantomLayoutProperty(),
				"\n",
				image.imageCommentProperty()));
		
		// Update view info label on any change in view properties
		ulFsv.framesetProperty().addListener((ListChangeListener.Change<? extends WindowedImage> p) -> updateViewInfo(ulFsv));
		// Only the upper-left view is watched, because the bindings above keep its frame index and
		// scale equal to those of the other three.
		ulFsv.frameIndexProperty().addListener((observable, oldValue, newValue) -> updateViewInfo(ulFsv));
		ulFsv.scaleProperty().addListener((observable, oldValue, newValue) -> updateViewInfo(ulFsv));		
		
		// Fills the label once up front, since the listeners only fire on later changes.
		updateViewInfo(ulFsv);
		
	}

	/**
	 * Builds a comma-joined status line from the view's state. The slice part appears only with
	 * more than one frame and is shown 1-based. Scale is shown as a percentage, so frame index 4
	 * of 10 at scale 0.5 gives "Schicht 5 / 10, Fensterung (W/L): …, Skalierung: 50 %". The text
	 * is set through uiRun.
	 */
	private void updateViewInfo(FramesetView<WindowedImage> framesetView) {
		
		List<String> parts = new ArrayList<>();
		
		ObservableList<WindowedImage> frameset = framesetView.getFrameset();
		if (frameset != null) {
			int frameCount = frameset.size();
			
			if (frameCount > 1) {
				parts.add(String.format("Schicht %d / %d", framesetView.getFrameIndex()+1, frameCount));
			}
		}
		
		final WindowedImage windowedImage = framesetView.getCurrentImage();
		if (windowedImage != null) {
			parts.add(String.format("Fensterung (W/L): %.0f / %.0f", windowedImage.getWindowWidth(), windowedImage.getWindowCenter()));
		}
		
		parts.add(String.format("Skalierung: %.0f %%", framesetView.getScale() * 100));
		
		FxUtil.uiRun(() -> labelViewInfo.setText(String.join(", ", parts)));
	}
	
	protected void close() {
		imageGrid.getScene().getWindow().hide();
	}

	/**
	 * For each position, clears the border and then shows the frameset section under that
	 * alternative's ROI shape, with black passed as the fill colour. A missing alternative, ROI
	 * name or shape empties the view instead. With showResult, borders mark the signal and the
	 * chosen ROI. The choice must have a signal, because its name or type is read for the label.
	 */
	protected void displayChoice(RandomizerDicomRoot.Patient.Study.Series.Image.Readout.ChoiceAFC choice, boolean showResult) {

		RandomizerDicomRoot.RoiName signalRoiName = choice.getSignal();
		RandomizerDicomRoot.RoiName chosenRoiName = choice.getChosen();

		for (Map.Entry<String, FramesetView<WindowedImage>> roiViewEntry : roiViews.entrySet()) {
			final String displayPosition = roiViewEntry.getKey();
			FramesetView<WindowedImage>roiView = roiViewEntry.getValue();

			roiView.setImageBorder(EMPTY_BORDER);

			// Get ROI for this position
			RandomizerDicomRoot.Patient.Study.Series.Image.Readout.ChoiceAFC.Alternative alternative = choice.getAlternative(displayPosition);
			if (alternative != null) {
				RandomizerDicomRoot.RoiName roiName = alternative.getRoiName();
				if (roiName != null) {
					// Looks up the shape by ROI name in the image's own ROI map.
					Shape roi = image.getRois().get(roiName);
					if (roi != null) {
						roiView.setFrameset(frameset.getSection(roi, Color.BLACK));

						// If showing result, record if this is the chosen ROI and the signal ROI
						if (showResult) {
							boolean isSignal = roiName.equals(signalRoiName);
							boolean isChosen = roiName.equals(chosenRoiName);
							// Set border depending on signal/background and chosen/unchosen
							if (isSignal) {
								if (isChosen) {
									roiView.setImageBorder(SIGNAL_CHOSEN_BORDER);
								} else {
									roiView.setImageBorder(SIGNAL_UNCHOSEN_BORDER);
								}
							} else {
								if (isChosen) {
									roiView.setImageBorder(BG_CHOSEN_BORDER);
								}
							}
						}
					} else {
						roiView.setFrameset(null);
					}
				} else {
					roiView.setFrameset(null);
				}
			} else {
				roiView.setFrameset(null);
			}
		}
		// Before the result is shown, only the signal's type is given, so the reader learns what
		// kind of structure to look for but not which one it is.
		labelCurrentChoice.setText(showResult ? "Struktur: " + signalRoiName.getName() : "Strukturtyp: " + signalRoiName.getType());
		labelResult.setText(showResult ? "Ergebnis: " + choice.getResult() : "");
	}

	protected void showSharpFrame() {
		// The sharp frame number is treated as 1-based, so 3 becomes index 2. Setting it on one
		// view moves all four through the bindings.
		ulFsv.setTargetFrameIndex(image.getSharpFrame() - 1);
	}

	@FXML
	protected void handleButtonCancelAction(ActionEvent event) {
	}

	@FXML
	protected void handleButtonInvisibleAction(ActionEvent event) {
	}
}
