/*
 * Base controller for the CDMAM 3.4 reading view, which shows one cropped and rotated region of
 * the image frames per choice beside a grid of scheme fields. A subclass calls displayChoice to
 * switch choices. That call builds the scheme grid on its first use, moves the highlight to the
 * choice's field, crops the shared frameset to the choice's ROI and fills the labels. Field icons,
 * borders and backgrounds are bound to the field properties, so they change with the model without
 * further calls. The button handlers and enhanceSchemeFieldPane do nothing here and are hooks for
 * subclasses.
 */
package de.norraren.ikr.diana.gui.randomizer;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageFrameset;
import de.norraren.ikr.base.gui.FxBaseController;
import de.norraren.ikr.base.gui.elements.FramesetView;
import de.norraren.ikr.base.gui.elements.FramesetViewInputHandlerStandard;
import de.norraren.ikr.base.util.image.WindowedImage;
import de.norraren.ikr.diana.core.model.Cdmam34PartialScheme;
import de.norraren.ikr.diana.core.model.Cdmam34PartialScheme.Part;
import de.norraren.ikr.diana.core.model.Cdmam34PartialScheme.Part.Field;
import de.norraren.ikr.diana.dicom.hierarchy.RandomizerDicomRoot.Patient.Study.Series.Image;
import de.norraren.ikr.diana.dicom.hierarchy.RandomizerDicomRoot.RoiName;
import de.norraren.ikr.diana.gui.elements.DianaIconFactory;
import de.norraren.ikr.diana.gui.util.FxUtil;

import java.awt.Shape;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableObjectValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import jiconfont.icons.font_awesome.FontAwesome;

public abstract class FXMLRandomizerCDMAM34Controller implements Initializable, FxBaseController {

	private final Image image;
	/**
	 * Frames are read once in the constructor and cropped again for each displayed choice.
	 */
	private final DicomImageFrameset frameset;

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
	private FramesetView<WindowedImage> roiFsv;
	@FXML
	private Button buttonCancel;
	@FXML
	private Button buttonInvisible;
	@FXML
	private HBox hBoxSchemes;
	@FXML
	protected BorderPane borderPane4AFC;
	@FXML
	protected VBox vboxBottom;
	@FXML
	protected HBox hBoxReadingOps;

	public FXMLRandomizerCDMAM34Controller(Image image) throws IOException {
		// A null image is rejected here, before getDicomImage would be called on it.
		this.image = Objects.requireNonNull(image, "image must not be null");
		this.frameset = image.getDicomImage().getFrames();
	}

	@Override
	public void initialize(URL url, ResourceBundle rb) {

		final DianaIconFactory iconNodeFactory = DianaIconFactory.getInstance();

		buttonCancel.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.TIMES));
		buttonInvisible.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.EYE_SLASH));

		roiFsv.setInputHandler(new FramesetViewInputHandlerStandard(roiFsv));
		roiFsv.setAutoScaleDown(true);

		// Shows three lines: the time, then the phantom name and layout, then the image comment.
		FxUtil.uiBind(labelInfo.textProperty(), Bindings.concat(
				image.timeProperty(), "\n",
				image.phantomNameProperty(), " ", image.phantomLayoutProperty(), "\n",
				image.imageCommentProperty()
		));

		// Slice count, frame index and scale all feed the view info label, so each one refreshes
		// it when it changes.
		roiFsv.framesetProperty().addListener((ListChangeListener.Change<? extends WindowedImage> change) -> updateViewInfo(roiFsv));
		roiFsv.frameIndexProperty().addListener((observable, oldValue, newValue) -> updateViewInfo(roiFsv));
		roiFsv.scaleProperty().addListener((observable, oldValue, newValue) -> updateViewInfo(roiFsv));
		// Fills the label once now, because no listener has fired yet.
		updateViewInfo(roiFsv);

	}

	/**
	 * Joins the parts with commas, and the slice part appears only for multi-frame sets. Example:
	 * index 2 of 5 frames, W/L 4000/2000 and scale 0.5 give "Schicht 3 / 5, Fensterung (W/L): 4000
	 * / 2000, Skalierung: 50 %".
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
		parts.add(String.format("Skalierung: %.0f %%", framesetView.getScale() * 100.0));
		FxUtil.uiRun(() -> labelViewInfo.setText(String.join(", ", parts)));
	}

	/**
	 * Hides the window that holds the view, so the view must already be in a shown scene.
	 */
	protected void close() {
		roiFsv.getScene().getWindow().hide();
	}

	/**
	 * The choice must have a scheme field, or a NullPointerException is thrown. With no signal, or
	 * with a signal that has no ROI in the image, the view is cleared and an error text is shown.
	 * With showResult false, the result label is emptied so the reader sees no outcome.
	 */
	protected void displayChoice(Image.Readout.ChoiceCDMAM34 choice, boolean showResult) {

		final Field field = choice.getSchemeField();
		if (field == null) throw new NullPointerException("cannot display choice without scheme field");
		// Only the first call builds the grid, and later calls reuse it.
		displayScheme(field.getPart().getScheme());

		// Clears every field in the scheme first, so only the current field stays highlighted.
		for (Part part : field.getPart().getScheme().getParts()) {
			for (Field f : part.getFields()) {
				f.setHighlighted(false);
			}
		}
		field.setHighlighted(true);

		final RoiName roiName = choice.getSignal();
		if (roiName != null) {
			Shape roi = image.getRois().get(roiName);
			if (roi != null) {
				// The rotation is set together with the new frameset, so the crop appears in the
				// orientation the choice recorded.
				roiFsv.setRotate(choice.getRotation());
				roiFsv.setFrameset(frameset.getSection(roi, Color.BLACK));
				labelCurrentChoice.setText(String.format("%s mm / %s µm", field.getDiameterString(), field.getThicknessString()));
				if (showResult) {
					final Cdmam34PartialScheme.DiscoveryStatus discovered = field.getDiscoveryStatus();
					final Cdmam34PartialScheme.VisibilityStatus visible = field.getVisibilityStatus();
					final int rotation = choice.getRotation();
					final Cdmam34PartialScheme.FieldOrientation chosen = choice.getChosen();
					final Cdmam34PartialScheme.FieldOrientation phantomOrientation = field.getOrientation();
					// Turns the phantom orientation by the choice's rotation to get the
					// orientation the reader actually saw.
					final Cdmam34PartialScheme.FieldOrientation displayedOrientation	= phantomOrientation.rotate(rotation);
					// The reader's chosen orientation appears only for a MISS, where it differs
					// from the displayed one.
					final String chosenText = discovered == Cdmam34PartialScheme.DiscoveryStatus.MISS
							? "Auswahl: " + chosen.toString() + ", " : "";
					labelResult.setText(String.format(
							"Visuelle Auswertung: %s / Status: %s\n%sAnzeige: %s, Phantom: %s, Rotation: %d° (im UZS)",
							discovered.toString(), visible.toString(), chosenText,
							displayedOrientation.toString(), phantomOrientation.toString(), rotation
					));
				} else {
					labelResult.setText("");
				}
			} else {
				// ROI name given but not found: rotation is reset and the view is emptied.
				roiFsv.setRotate(0.0);
				roiFsv.setFrameset(null);
				labelCurrentChoice.setText("Fehler (ROI nicht gefunden)");
				labelResult.setText("");
			}
		} else {
			// No ROI named at all: the view is cleared in the same way as above.
			roiFsv.setRotate(0.0);
			roiFsv.setFrameset(null);
			labelCurrentChoice.setText("Fehler (keine ROI spezifiziert)");
			labelResult.setText("");
		}

	}

	protected void showSharpFrame() {
		// The sharp frame number is 1-based, so sharp frame 3 selects index 2.
		roiFsv.setTargetFrameIndex(image.getSharpFrame() - 1);
	}

	/**
	 * Returns at once if hBoxSchemes already has children. A later call with a different scheme
	 * therefore does not replace the grid.
	 */
	private synchronized void displayScheme(Cdmam34PartialScheme scheme) {

		if (!hBoxSchemes.getChildren().isEmpty()) return;

		final Font boldFont = Font.font(Font.getDefault().getFamily(), FontWeight.BOLD, Font.getDefault().getSize());
		final Border borderRegular = new Border(new BorderStroke(
				Color.GRAY, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderStroke.THIN
		));
		final Border borderHighlighted = new Border(new BorderStroke(
				Color.GRAY, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderStroke.MEDIUM
		));
		final Background backgroundThreshold = new Background(new BackgroundFill(
				Color.YELLOW, CornerRadii.EMPTY, Insets.EMPTY
		));

		hBoxSchemes.setBorder(borderRegular);

		// Each part gets its own grid. Row 0 holds the title, row 1 the diameter headers, column 0
		// the thickness headers, and field (x, y) sits at column x+1, row y+2. Example: with 4
		// diameters the title spans 5 columns, and field (2, 1) lands at column 3, row 3.
		for (Part part : scheme.getParts()) {

			final GridPane partPane = new GridPane();
			final Label label = new Label(part.getPartName());
			label.setFont(boldFont);
			GridPane.setHalignment(label, HPos.CENTER);
			partPane.add(label, 0, 0, part.getDiameters().length + 1, 1);

			for (int x = 0; x < part.getDiameters().length; ++x) {
				final Label label1 = new Label(part.getDiameterString(x));
				label1.setFont(boldFont);
				GridPane.setHalignment(label1, HPos.CENTER);
				partPane.add(label1, x + 1, 1);
			}
			for (int y = 0; y < part.getThicknesses().length; ++y) {
				final Label label1 = new Label(part.getThicknessString(y));
				label1.setFont(boldFont);
				GridPane.setMargin(label1, new Insets(0, 3, 0, 0));
				partPane.add(label1, 0, y + 2);
			}

			for (int x = 0; x < part.getDiameters().length; ++x) {
				for (int y = 0; y < part.getThicknesses().length; ++y) {
					final Field field = part.getField(x, y);
					// A missing field leaves its cell empty.
					if (field != null) {
						final GridPane fieldPane = new GridPane();
						// A 40x40 cell split into four equal quarters, which hold the two status
						// icons.
						fieldPane.setPrefSize(40, 40);
						final ColumnConstraints col1 = new ColumnConstraints();
						final ColumnConstraints col2 = new ColumnConstraints();
						col1.setPercentWidth(50);
						col2.setPercentWidth(50);
						final RowConstraints row1 = new RowConstraints();
						final RowConstraints row2 = new RowConstraints();
						row1.setPercentHeight(50);
						row2.setPercentHeight(50);
						fieldPane.getColumnConstraints().addAll(col1, col2);
						fieldPane.getRowConstraints().addAll(row1, row2);
						// The border thickens while the field is highlighted.
						fieldPane.borderProperty().bind(
								Bindings.when(field.highlightedProperty())
										.then(borderHighlighted).otherwise(borderRegular)
						);
						// Yellow marks the field that is currently the part's threshold field.
						fieldPane.backgroundProperty().bind(
								Bindings.when(Bindings.equal(part.thresholdFieldProperty(), field))
										.then(backgroundThreshold).otherwise((Background) null)
						);
						final Label labelDiscovered = new Label();
						ObservableObjectValue<Cdmam34PartialScheme.DiscoveryStatus> discovered = field.discoveryStatusProperty();
						// HIT shows an eye, MISS or UNDETECTABLE shows a crossed eye, and any
						// other status shows nothing.
						BooleanExpression isHit = Bindings.equal(discovered, Cdmam34PartialScheme.DiscoveryStatus.HIT);
						BooleanExpression isFail = Bindings.or(
								Bindings.equal(discovered, Cdmam34PartialScheme.DiscoveryStatus.MISS),
								Bindings.equal(discovered, Cdmam34PartialScheme.DiscoveryStatus.UNDETECTABLE)
						);
						// Each field gets new icon nodes, because a JavaFX node can have only one
						// parent.
						labelDiscovered.graphicProperty().bind(
								Bindings.when((ObservableBooleanValue) isHit)
										.then(mkIconHit())
										.otherwise(Bindings.when((ObservableBooleanValue) isFail)
												.then(mkIconFail())
												.otherwise((Node) null)
										));
						final Label labelVisible = new Label();
						ObservableObjectValue<Cdmam34PartialScheme.VisibilityStatus> visible = field.visibilityStatusProperty();
						// A check icon appears only while the status is VISIBLE.
						BooleanExpression isVisible = Bindings.equal(visible, Cdmam34PartialScheme.VisibilityStatus.VISIBLE);
						labelVisible.graphicProperty().bind(
								Bindings.when((ObservableBooleanValue) isVisible).then(mkIconVisible()).otherwise((Node) null)
						);
						GridPane.setValignment(labelDiscovered, VPos.BOTTOM);
						GridPane.setHalignment(labelDiscovered, HPos.RIGHT);
						GridPane.setValignment(labelVisible, VPos.TOP);
						GridPane.setHalignment(labelVisible, HPos.LEFT);
						// The discovery icon sits bottom-right in the upper-left quarter and the
						// visibility icon top-left in the lower-right quarter, so both lie near
						// the center.
						fieldPane.add(labelDiscovered, 0, 0);
						fieldPane.add(labelVisible, 1, 1);
						// Subclasses can add to each cell before it is placed in the part grid.
						enhanceSchemeFieldPane(field, fieldPane);
						partPane.add(fieldPane, x + 1, y + 2);
					}
				}
			}

			HBox.setMargin(partPane, new Insets(10));
			hBoxSchemes.getChildren().add(partPane);

		}

	}

	private Node mkIconHit() {
		return DianaIconFactory.getInstance().getFxIconNode(FontAwesome.EYE, 16);
	}

	private Node mkIconFail() {
		return DianaIconFactory.getInstance().getFxIconNode(FontAwesome.EYE_SLASH, 16);
	}

	private Node mkIconVisible() {
		return DianaIconFactory.getInstance().getFxIconNode(FontAwesome.CHECK, 16);
	}

	protected void enhanceSchemeFieldPane(Field field, GridPane fieldPane) {
	}

	/**
	 * Methods bound by FXML; these base versions ignore the event.
	 */
	@FXML
	protected void handleButtonCancelAction(ActionEvent event) {
	}

	@FXML
	protected void handleButtonInvisibleAction(ActionEvent event) {
	}

	@FXML
	protected void handleButtonChoiceNAction(ActionEvent event) {
	}

	@FXML
	protected void handleButtonChoiceEAction(ActionEvent event) {
	}

	@FXML
	protected void handleButtonChoiceSAction(ActionEvent event) {
	}

	@FXML
	protected void handleButtonChoiceWAction(ActionEvent event) {
	}

}
