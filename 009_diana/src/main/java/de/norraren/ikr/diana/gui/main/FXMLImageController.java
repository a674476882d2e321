package de.norraren.ikr.diana.gui.main;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageMetadata;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageSize;
import de.norraren.ikr.base.dicom.dcm4che.image.DicomObject;
import de.norraren.ikr.base.gui.FxBaseController;
import de.norraren.ikr.base.gui.GuiManager;
import de.norraren.ikr.base.gui.elements.FramesetView;
import de.norraren.ikr.base.gui.elements.FramesetViewInputHandlerStandard;
import de.norraren.ikr.base.gui.elements.FramesetViewRoiStatsGenerator;
import de.norraren.ikr.base.util.config.Config;
import de.norraren.ikr.base.util.image.ImageFile;
import de.norraren.ikr.base.util.image.ImageFileFormat;
import de.norraren.ikr.base.util.image.WindowedImage;
import de.norraren.ikr.diana.core.model.AnodeFilter;
import de.norraren.ikr.diana.gui.elements.DianaIconFactory;
import de.norraren.ikr.diana.gui.elements.ImageTool;
import de.norraren.ikr.diana.gui.elements.ImageToolFactory;
import de.norraren.ikr.diana.gui.elements.ImageToolPosition;
import de.norraren.ikr.diana.gui.elements.ImageToolTypeMenuButton;
import de.norraren.ikr.diana.gui.elements.ImageToolTypeSelectable;
import de.norraren.ikr.diana.gui.manager.DianaGuiManager;
import de.norraren.ikr.diana.gui.util.FxUtil;
import de.norraren.ikr.diana.image.analyzermodule.NextActionShow;

import java.io.IOException;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.effect.DropShadow;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import jiconfont.icons.font_awesome.FontAwesome;

//** MVC Controller for a new image display window.
/// Window parameters and additional nodes should be configured in the subclass's `initialize(...)`
/// @param N Class for the `nextAction` property of the image display window (use anything if unused)
public class FXMLImageController<N> implements Initializable, FxBaseController
{	//* Default class logger.
	private static final Logger LOG = Logger.getLogger(FXMLImageController.class.getName());

	//* Dicom object to display images of.
	private final ObjectProperty<DicomObject> dicomObject;

	/// Title displayed for the image window.
	/// If empty, the title will be set automatically depending on the DicomObject.
	private final StringProperty windowTitle;

	/// Optional additional image info to be bound to the corresponding label.
	private final StringProperty additionalImageInfo;

	private final BooleanProperty showBackgroundColor;
	private final BooleanProperty showImageInfo;

	private final Semaphore initialize;

	private FramesetViewInputHandlerStandard framesetViewInputHandler;

	private ToggleGroup toolGroup;
	private ImageToolTypeSelectable defaultTool;

	/// Next action specific to the kind of window associated with this controller.
	private N nextAction;

	@FXML private BorderPane borderPaneMain;
	@FXML private FramesetView<WindowedImage> framesetViewImage;
	@FXML private ToolBar toolBarToolsTop;
	@FXML private HBox hBoxToolsBottom;
	@FXML private StackPane stackPaneImageInfo;
	@FXML private Rectangle rectangleImageViewportOuter;
	@FXML private Rectangle rectangleImageViewportInner;
	@FXML private Label labelImageCreationInfo;
	@FXML private Label labelImageDisplayInfo;
	@FXML private Label labelImageAdditionalInfo;
	@FXML private Label labelImageRoiInfo;

	//* Create new instance with a DicomObject.
	/// @param dicomObject Dicom object to display images of.
	public FXMLImageController(DicomObject dicomObject)
	{
		this.dicomObject = new SimpleObjectProperty<>(dicomObject);
		windowTitle = new SimpleStringProperty("");
		additionalImageInfo = new SimpleStringProperty("");

		showBackgroundColor = new SimpleBooleanProperty(true);
		showImageInfo = new SimpleBooleanProperty(true);

		// A single permit backs the one-time guard in initialize.
		initialize = new Semaphore(1);
	}

	//* Create new instance.
	/// The instance will be completely empty initially!
	protected FXMLImageController() { this((DicomObject) null); }

	/**
	 * getWindow() must already return a window, so this can only be called after the scene is
	 * attached to a stage.
	 */
	public static void initNextActionShow(FXMLImageController<NextActionShow> controller)
	{
		// An event filter runs before the key handler on borderPaneMain. The event is not
		// consumed, so the arrow keys still reach later handlers. Up/left and right/down map to
		// previous and next.
		controller.getWindow().addEventFilter(KeyEvent.KEY_PRESSED, (event) -> {
			NextActionShow nextAction = null;
			switch (event.getCode()) {
				case UP:
				case LEFT:
					nextAction = NextActionShow.SHOW_PREV;
					break;
				case RIGHT:
				case DOWN:
					nextAction = NextActionShow.SHOW_NEXT;
					break;
				default:
					break;
			}
			if (nextAction != null)
				controller.hideWithNextAction(nextAction);
		});
	}

	//* Generic initialization method called after all @FXML-annotated fields have been filled.
	/// Only the first call has any effect.
	///
	/// When overwriting this method, `super.initialize(...)` should only be called in the
	/// beginning.
	@Override
	public void initialize(URL url, ResourceBundle rb)
	{
		// One permit is acquired here and never released, so only the first call runs the setup.
		// This matters because loadFxmlNode passes this controller to FXMLLoader, and loading an
		// FXML file calls initialize again on an Initializable controller.
		if (!initialize.tryAcquire()) {
			// return if initialize is called a second time
			return;
		}

		try {
			// set up input handling
			framesetViewInputHandler = new FramesetViewInputHandlerStandard(framesetViewImage);
			framesetViewImage.setInputHandler(framesetViewInputHandler);

			// set up ROI geometry conversion
			framesetViewImage.setRoiStatsGenerator(
				new FramesetViewRoiStatsGenerator(
					framesetViewImage,
					new FramesetViewRoiStatsGenerator.GeometryConverter()
					{
						@Override
						public double convPixelXToMM(double pixelCount)
						{
							try {
								DicomObject dicom = dicomObject.get();
								if (dicom == null)
									return Double.NaN;
								// The pixel count is rounded to an int. The current frame index is
								// passed so that calibration may differ per slice. Null objects
								// and conversion failures both return NaN rather than throwing
								// into the ROI statistics.
								return dicom.getImageSize().convPixelXToMM(
									(int) Math.round(pixelCount),
									framesetViewImage.getFrameIndex()
								);
							} catch (DicomImageSize.ValueException | RuntimeException e) {
								LOG.log(Level.WARNING, "geometry converter failed to convPixelXToMM for " + pixelCount, e);
								return Double.NaN;
							}
						}

						@Override
						public double convPixelYToMM(double pixelCount)
						{
							try {
								DicomObject dicom = dicomObject.get();
								if (dicom == null)
									return Double.NaN;
								return dicom.getImageSize().convPixelYToMM(
									(int) Math.round(pixelCount),
									framesetViewImage.getFrameIndex()
								);
							} catch (DicomImageSize.ValueException | RuntimeException e) {
								LOG.log(Level.WARNING, "geometry converter failed to convPixelYToMM for " + pixelCount, e);
								return Double.NaN;
							}
						}
					}
				)
			);

			// set up background color
			framesetViewImage.backgroundProperty().bind(
				Bindings.when(showBackgroundColor)
				.then(FramesetView.createColorBackground(IMAGE_BACKGROUND_COLOR))
				.otherwise(Background.EMPTY)
			);

			// set up tools
			toolGroup = new ToggleGroup();
			// A toggle group reports null when the selected toggle is clicked again or deselected.
			// The previous tool is then selected again unless it is disabled. Only a disabled or
			// non-ImageTool previous toggle falls back to the default tool.
			toolGroup.selectedToggleProperty().addListener((obsVal, oldVal, newVal) -> {
				if (newVal == null) {
					if (oldVal instanceof ImageTool) {
						ImageTool oldTool = (ImageTool) oldVal;
						if (!oldTool.disabledProperty().get()) {
							// keep old tool selected if it was not disabled and another one is
							// not explicitly selected
							toolGroup.selectToggle(oldVal);
							// The selectToggle call above re-fires this listener with a non-null
							// value. Returning here avoids also selecting the default tool.
							return;
						}
					}

					// select a new tool if the previously selected tool has been disabled or
					// cannot be restored
					if (hasDefaultTool())
						activateDefaultTool();
				} else if (newVal instanceof Node)
					((Node) newVal).requestFocus();
			});

			// The margin is applied only while the bottom box has children, so an empty box takes
			// no space.
			hBoxToolsBottom.getChildren().addListener((ListChangeListener.Change<?> change) -> {
				BorderPane.setMargin(
					hBoxToolsBottom,
					change.getList().isEmpty() ? Insets.EMPTY : new Insets(2, 5, 2, 5)
				);
			});

			// set up image info
			stackPaneImageInfo.visibleProperty().bind(showImageInfo);
			// The outer rectangle keeps the aspect ratio of the scroll content. Example: content
			// of 2000 x 1000 with an outer width of 100 gives a height of 50. A content width of 0
			// yields 0 instead of dividing by zero.
			rectangleImageViewportOuter.heightProperty().bind(
				Bindings.createDoubleBinding(() -> {
					Bounds contentBounds = framesetViewImage.getScrollContentBounds();
					return contentBounds.getWidth() > 0d
					       ? (contentBounds.getHeight() / contentBounds.getWidth() * rectangleImageViewportOuter.getWidth())
					       : 0d;
				},
				framesetViewImage.scrollContentBoundsProperty(),
				rectangleImageViewportOuter.widthProperty()
				)
			);
			// The inner rectangle slides within the outer one, with the scroll value read as a 0
			// to 1 fraction. Example: outer width 100, inner width 25 and value 0.5 give x = 37.5.
			rectangleImageViewportInner.xProperty().bind(
				Bindings.createDoubleBinding(() -> framesetViewImage.getScrollHvalue() * (rectangleImageViewportOuter.getWidth() - rectangleImageViewportInner.getWidth()),
				                             framesetViewImage.scrollHvalueProperty(),
				                             rectangleImageViewportOuter.widthProperty(),
				                             rectangleImageViewportInner.widthProperty()
				                             )
			);
			rectangleImageViewportInner.yProperty().bind(
				Bindings.createDoubleBinding(() -> framesetViewImage.getScrollVvalue() * (rectangleImageViewportOuter.getHeight() - rectangleImageViewportInner.getHeight()),
				                             framesetViewImage.scrollVvalueProperty(),
				                             rectangleImageViewportOuter.heightProperty(),
				                             rectangleImageViewportInner.heightProperty()
				                             )
			);
			// The inner width is the visible share of the content. Example: a viewport of 500 over
			// content of 2000, with an outer width of 100, gives 25. A content width of 0 yields
			// 0.
			rectangleImageViewportInner.widthProperty().bind(
				Bindings.createDoubleBinding(() -> {
					Bounds contentBounds = framesetViewImage.getScrollContentBounds();
					Bounds viewportBounds = framesetViewImage.getScrollViewportBounds();
					return contentBounds.getWidth() > 0d
					       ? (viewportBounds.getWidth() / contentBounds.getWidth() * rectangleImageViewportOuter.getWidth())
					       : 0d;
				},
				framesetViewImage.scrollContentBoundsProperty(),
				framesetViewImage.scrollViewportBoundsProperty(),
				rectangleImageViewportOuter.widthProperty()
				)
			);
			rectangleImageViewportInner.heightProperty().bind(
				Bindings.createDoubleBinding(() -> {
					Bounds contentBounds = framesetViewImage.getScrollContentBounds();
					Bounds viewportBounds = framesetViewImage.getScrollViewportBounds();
					return contentBounds.getHeight() > 0d
					       ? (viewportBounds.getHeight() / contentBounds.getHeight() *  rectangleImageViewportOuter.getHeight())
					       : 0d;
				},
				framesetViewImage.scrollContentBoundsProperty(),
				framesetViewImage.scrollViewportBoundsProperty(),
				rectangleImageViewportOuter.heightProperty()
				)
			);

			DropShadow shadow = new DropShadow();
			shadow.setColor(IMAGE_BACKGROUND_COLOR);
			shadow.setRadius(IMAGE_OVERLAY_SHADOW_RADIUS);
			shadow.setSpread(IMAGE_OVERLAY_SHADOW_SPREAD);

			for (Rectangle rect : new Rectangle[]{rectangleImageViewportOuter, rectangleImageViewportInner}) {
				rect.setStroke(IMAGE_OVERLAY_COLOR);
				rect.setEffect(shadow);
			}
			for (Label label : new Label[]{labelImageCreationInfo, labelImageDisplayInfo, labelImageAdditionalInfo, labelImageRoiInfo}) {
				label.setTextFill(IMAGE_OVERLAY_COLOR);
				label.setEffect(shadow);
			}

			// bind additional image info to its label
			FxUtil.uiBind(labelImageAdditionalInfo.textProperty(), additionalImageInfo);

			// bind selected ROI stats to its label
			FxUtil.uiBind(labelImageRoiInfo.textProperty(), framesetViewImage.selectedRoiStatsProperty());

			// bind the main image frameset
			framesetViewImage.framesetProperty().bind(
				Bindings.createObjectBinding(() -> {
					// A null object, a null or empty frame list, and an IOException or
					// RuntimeException all end at the null return below. That clears the frameset
					// and unbinds the info labels. A failure is only logged and is never rethrown.
					// This runs again every time dicomObject changes.
					DicomObject dicom = dicomObject.get();

					if (dicom != null) {
						try {
							ObservableList<WindowedImage> frameset = dicom.getFrames();
							if (frameset != null && !frameset.isEmpty()) {
								// The labels are bound only after a non-empty frameset has been
								// obtained, so bindImageInfoData can rely on frameset.size() being
								// at least 1.
								bindImageInfoData(dicom, frameset);
								return frameset;
							}
						} catch (IOException | RuntimeException e) {
							LOG.log(Level.WARNING, "Failed to display DICOM image " + dicom, e);
						}
					}

					unbindImageInfoData();
					return null;
				},
				dicomObject
				)
			);

			// Only the first matching tool acts: enabled, sensitive to the key, and in getTools
			// order (top toolbar, bottom box, each menu button followed by its items). Later tools
			// bound to the same key are not reached.
			borderPaneMain.addEventHandler(KeyEvent.KEY_PRESSED, (event) -> {
				// pass key events through to the first enabled tool that is sensitive to it
				{
					for (ImageTool tool : getTools()) {
						if (tool.isSensitiveTo(event.getCode()) && !tool.disabledProperty().get()) {
							tool.action();
							event.consume();
							return;
						}
					}
				}
			});

			// Subclass tools are added here. The toggle group and the key handler must already
			// exist at this point, because addTool registers selectable tools with toolGroup.
			initImageWindow();

			// activate the default tool if available and no tool is active yet
			if (hasDefaultTool() && !hasActiveTool())
				activateDefaultTool();
		}
		catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	//* DianaView initialization actions that need a Stage instance.
	@Override
	public void init(Stage stage, Config config, GuiManager guiManager)
	{
		// bind window title
		stage.titleProperty().bind(windowTitle);

		// do not show the main image display before a window was created and the last image
		// finished loading
		framesetViewImage.setVisible(false);

		// This runs on every showing of the stage. A saved bounds larger than 200 x 200 is reused.
		// Otherwise the stage is fitted to the screen. MAXIMIZED starts as true, so the first
		// window of a session opens maximized.
		stage.addEventHandler(WindowEvent.WINDOW_SHOWING, (WindowEvent event) -> {
			// set position of the new window
			Rectangle2D pos = POSITION;
			if (pos != null && pos.getWidth() > 200 && pos.getHeight() > 200) {
				stage.setX(pos.getMinX());
				stage.setY(pos.getMinY());
				stage.setWidth(pos.getWidth());
				stage.setHeight(pos.getHeight());
			} else {
				DianaGuiManager.fitStageToScreenSize(stage);
			}

			// maximize if the previous window had been so
			if (MAXIMIZED)
				stage.setMaximized(true);

			stage.xProperty().addListener((obsVal, oldVal, newVal) -> updateSavedPosition(stage));
			stage.yProperty().addListener((obsVal, oldVal, newVal) -> updateSavedPosition(stage));
			stage.widthProperty().addListener((obsVal, oldVal, newVal) -> updateSavedPosition(stage));
			stage.heightProperty().addListener((obsVal, oldVal, newVal) -> updateSavedPosition(stage));
			stage.maximizedProperty().addListener((obsVal, oldVal, newVal) -> updateSavedPosition(stage));

			// initialize the image view
			Platform.runLater(() -> {
				framesetViewImage.scaleToOptimum();
				Platform.runLater(() -> framesetViewImage.setVisible(true));
			});
		});
	}

	//* Save the current position of the Stage for future new image windows.
	private void updateSavedPosition(final Stage stage)
	{
		// POSITION and MAXIMIZED are static, so every image window of the session shares them and
		// the last change wins. The bounds are stored only when the window is not maximized and
		// intersects at least one screen. This way a maximized or off-screen window does not
		// overwrite the restore position.
		Rectangle2D position = new Rectangle2D(
			stage.getX(), stage.getY(),
			stage.getWidth(), stage.getHeight()
		);
		boolean maximized = stage.isMaximized();

		boolean visible = !Screen.getScreensForRectangle(position).isEmpty();

		MAXIMIZED = maximized;
		if (visible && !maximized)
			POSITION = position;
	}

	//* Configure the specific image window associated with this controller.
	/// This method will be called in `initialize(URL, ResourceBundle)` if no exceptions occured
	/// so far.
	///
	/// A call to this super method should only be made if this method is overwritten.
	protected void initImageWindow()
		throws Exception
	{
		// Subclasses overriding this without calling super get no standard tools.
		addStandardTools();
	}

	//# Tools

	//** Initialize and add tools that are used/recognized by image windows.
	protected void addStandardTools()
	{
		// image tools
		ImageToolFactory itf = new ImageToolFactory(this);

		// add pan tool
		addTool(itf.pan().asButton("[1, Alt]",
			ICON_FACTORY.getFxIconNode(FontAwesome.ARROWS),
			"Verschieben",
			KeyCode.DIGIT1, KeyCode.NUMPAD1
		));

		// add zoom tools
		{
			ImageToolTypeMenuButton scaleMenu;

			addTool(
				scaleMenu = itf.scale().asMenuButton("[2, Strg]",
					ICON_FACTORY.getFxIconNode(FontAwesome.SEARCH),
					"Zoom",
					KeyCode.DIGIT2, KeyCode.NUMPAD2
				)
			);
			addTool(
				itf.scaleOptimum().asMenuItem("Gesamtes Bild [Z]",
					ICON_FACTORY.getFxIconNode(FontAwesome.EXPAND),
					KeyCode.Z
				),
				scaleMenu
			);
			// This item is given the same Z key as the item above. With the key handler's
			// first-match rule, Z reaches whichever of the two comes first and is enabled.
			addTool(
				itf.scale1To1().asMenuItem("Pixeltreue Darstellung [Z]",
					ICON_FACTORY.getFxTextNode("1:1"),
					KeyCode.Z
				),
				scaleMenu
			);
		}

		// add scroll tool
		addTool(itf.scrollStack().asButton("[3, Shift]",
			ICON_FACTORY.getFxCombinedNode(FontAwesome.BARS, FontAwesome.ARROWS_V),
			"Schichtauswahl",
			KeyCode.DIGIT3, KeyCode.NUMPAD3
		));

		// add window level tools
		{
			ImageToolTypeMenuButton wlMenu;

			addTool(
				wlMenu = itf.windowLevelMouse().asMenuButton("[4]",
					ICON_FACTORY.getFxIconNode(FontAwesome.ADJUST),
					"Fensterung",
					KeyCode.DIGIT4, KeyCode.NUMPAD4
				)
			);
			addTool(
				itf.windowLevelAuto().asMenuItem("Standard-Fensterung [F]",
					ICON_FACTORY.getFxIconNode(FontAwesome.UNDO),
					KeyCode.F
				),
				wlMenu
			);
			addTool(
				itf.windowLevelInput().asMenuItem("Fensterwerte eingeben",
					ICON_FACTORY.getFxIconNode(FontAwesome.KEYBOARD_O)
				),
				wlMenu
			);
		}

		// add ROI editing tools
		{
			ImageToolTypeMenuButton roiMenu;

			addTool(
				roiMenu = itf.roiEdit().asMenuButton("[5]",
					ICON_FACTORY.getFxIconNode(FontAwesome.OBJECT_UNGROUP),
					"Messungen",
					KeyCode.DIGIT5, KeyCode.NUMPAD5
				)
			);
			addTool(
				itf.roiAddLine("A").asMenuItem("Abstand [A]",
					ICON_FACTORY.getFxIconNode(FontAwesome.ARROWS_H),
					KeyCode.A
				),
				roiMenu
			);
			addTool(
				itf.roiAddPoint("P").asMenuItem("Punkt [P]",
					ICON_FACTORY.getFxIconNode(FontAwesome.MAP_MARKER),
					KeyCode.P
				),
				roiMenu
			);
			addTool(
				itf.roiAddRectangle("R").asMenuItem("Rechteck [R]",
					ICON_FACTORY.getFxIconNode(FontAwesome.SQUARE_O),
					KeyCode.R
				),
				roiMenu
			);
			addTool(
				itf.roiAddCircle("K").asMenuItem("Kreis [K]",
					ICON_FACTORY.getFxIconNode(FontAwesome.CIRCLE_O),
					KeyCode.K
				),
				roiMenu
			);
			addTool(
				itf.roiAddPolygon("Y").asMenuItem("Polygon [Y]",
					ICON_FACTORY.getFxIconNode(FontAwesome.MAP_O),
					KeyCode.Y
				),
				roiMenu
			);
			addToolSeparator(roiMenu);
			addTool(
				itf.roiDelete().asMenuItem("Entfernen [Entf]",
					ICON_FACTORY.getFxIconNode(FontAwesome.TRASH),
					KeyCode.DELETE
				),
				roiMenu
			);
		}

		// add visibility tools
		addToolSeparator();
		addTool(
			itf.viewRois().asButton("[M]",
				ICON_FACTORY.getFxCombinedNode(FontAwesome.EYE, FontAwesome.OBJECT_UNGROUP),
				"Messungen anzeigen",
				KeyCode.M
			)
		);
		addTool(
			itf.viewBackgroundColor().asButton("[G]",
				ICON_FACTORY.getFxCombinedNode(FontAwesome.EYE, FontAwesome.PAINT_BRUSH),
				"Hintergrund anzeigen",
				KeyCode.G
			)
		);
		addTool(
			itf.viewImageInfo().asButton("[I]",
				ICON_FACTORY.getFxCombinedNode(FontAwesome.EYE, FontAwesome.INFO),
				"Bildinformationen anzeigen",
				KeyCode.I
			)
		);

		// add miscellaneous tools
		addToolSeparator();
		addTool(
			itf.showDicomHeader().asButton("[H]",
				ICON_FACTORY.getFxIconNode(FontAwesome.HEADER),
				"DICOM-Header anzeigen",
				KeyCode.H
			)
		);
		addTool(
			itf.showHelp().asButton("[F1]",
				ICON_FACTORY.getFxIconNode(FontAwesome.QUESTION_CIRCLE_O),
				"Hilfe anzeigen",
				KeyCode.F1
			)
		);
	}

	//** Shown dicom object.
	public DicomObject getDicomObject() { return dicomObject.get(); }

	//** Shown dicom object.
	public void setDicomObject(DicomObject dicomObject) { this.dicomObject.set(dicomObject); }

	//** Shown dicom object.
	public ObjectProperty<DicomObject> dicomObjectProperty() { return dicomObject; }


	//** Title displayed for the image window.
	/// If empty, the title will be set automatically depending on the DicomObject.
	public String getWindowTitle() { return windowTitle.get(); }

	//** Title displayed for the image window.
	/// If empty, the title will be set automatically depending on the DicomObject.
	public void setWindowTitle(String windowTitle) { this.windowTitle.set(windowTitle); }

	//** Title displayed for the image window.
	/// If empty, the title will be set automatically depending on the DicomObject.
	public StringProperty windowTitleProperty() { return windowTitle; }


	//** Optional additional image info.
	public String getAdditionalImageInfo() { return additionalImageInfo.get(); }

	//** Optional additional image info.
	public void setAdditionalImageInfo(String additionalImageInfo) { this.additionalImageInfo.set(additionalImageInfo); }

	//** Optional additional image info.
	public StringProperty additionalImageInfoProperty() { return additionalImageInfo; }


	//** Show image background that usually appears black if the image is dark.
	public boolean isShowBackgroundColor() { return showBackgroundColor.get(); }

	//** Show image background that usually appears black if the image is dark.
	public void setShowBackgroundColor(boolean showBackgroundColor) { this.showBackgroundColor.set(showBackgroundColor); }

	//** Show image background that usually appears black if the image is dark.
	public BooleanProperty showBackgroundColorProperty() { return showBackgroundColor; }


	//** Show text info over the image.
	public boolean isShowImageInfo() { return showImageInfo.get(); }

	//** Show text info over the image.
	public void setShowImageInfo(boolean showImageInfo) { this.showImageInfo.set(showImageInfo); }

	//** Show text info over the image.
	public BooleanProperty showImageInfoProperty() { return showImageInfo; }


	/**
	 * This returns null before FXML injection and while the view is not yet in a scene attached to
	 * a window.
	 */
	public Window getWindow()
	{
		if (framesetViewImage != null) {
			Scene scene = framesetViewImage.getScene();
			if (scene != null)
				return scene.getWindow();
		}
		return null;
	}

	//** FramesetView instance.
	/// This can be used to add additional "input handlers" that determine how mouse and e.g.
	/// scrolling action events are processed.
	public FramesetView<WindowedImage> getFramesetView()
	{
		return framesetViewImage;
	}

	//** Standard / basic input handler.
	/// User input should be processed through replaceable `FramesetViewInputHandler`s that
	/// determine how it is translated into "FramesetView actions", such as zooming and
	/// windowing.
	/// This input handler is a default implementation variant of standard behavior.
	public FramesetViewInputHandlerStandard getFramesetViewInputHandler()
	{
		return framesetViewInputHandler;
	}

	//** Return List of tools available on the dynamic toolbars.
	/// You might consider using getTool(String toolId) instead to access specific tools.
	protected List<ImageTool> getTools()
	{
		// Only menu buttons that are ImageTools contribute their items, and only one menu level
		// deep.
		List<Node> nodes = new ArrayList<>();
		nodes.addAll(toolBarToolsTop.getItems());
		nodes.addAll(hBoxToolsBottom.getChildren());

		List<ImageTool> tools = new ArrayList<>();
		for (Node node : nodes) {
			if (node instanceof ImageTool) {
				tools.add((ImageTool) node);
				if (node instanceof MenuButton) {
					MenuButton menuButton = (MenuButton) node;
					for (MenuItem item : menuButton.getItems()) {
						if (item instanceof ImageTool)
							tools.add((ImageTool) item);
					}
				}
			}
		}
		return tools;
	}

	//** Return tool with matching id or null if no such tool exists.
	protected ImageTool getTool(String toolId)
	{
		if (toolId == null)
			return null;

		List<Node> toolNodes = new ArrayList<>();
		toolNodes.addAll(toolBarToolsTop.getItems());
		toolNodes.addAll(hBoxToolsBottom.getChildren());

		// Ids are matched in the same order as getTools, and the first match is returned.
		for (Node node : toolNodes) {
			// check for tools directly in the toolbars
			if (node instanceof ImageTool) {
				ImageTool nodeTool = (ImageTool) node;
				if (toolId.equals(nodeTool.getToolId()))
					return nodeTool;

				// check for tools in menu items
				if (node instanceof MenuButton) {
					MenuButton menuButton = (MenuButton) node;
					for (MenuItem item : menuButton.getItems()) {
						if (item instanceof ImageTool) {
							ImageTool itemTool = (ImageTool) item;
							if (toolId.equals(itemTool.getToolId()))
								return itemTool;
						}
					}
				}
			}
		}

		return null;
	}

	//** Add tool to toolbar and register it selectable if applicable.
	/// Note that if you use a subtype of `ImageToolTypeSelectable` here, the first added
	/// selectable tool will automatically be registered as "default tool", too.
	/// @return true if the tool was successfully added, false if a tool with the same id already
	///              exists or the id of the tool is null.
	protected boolean addTool(ImageTool tool, ImageToolPosition position, int index)
	{
		// A null tool, a null id, or an id already present returns false. A position/type mismatch
		// also returns false: Main positions need a Node, and menu buttons need a MenuItem. A
		// selectable tool is added to toolGroup, so this must run after initialize has created the
		// group.
		if (tool != null) {
			String toolId = tool.getToolId();
			if (toolId != null && getTool(toolId) == null) {
				boolean added = false;

				if (position instanceof ImageToolPosition.Main && tool instanceof Node) {
					List<Node> toolList = null;
					if (position == ImageToolPosition.Main.TOP) {
						toolList = toolBarToolsTop.getItems();
					} else if (position == ImageToolPosition.Main.BOTTOM) {
						toolList = hBoxToolsBottom.getChildren();
					}

					if (toolList != null) {
						addAtIndex(toolList, (Node) tool, index);
						added = true;
					}
				}
				if (position instanceof ImageToolTypeMenuButton && tool instanceof MenuItem) {
					addAtIndex(((ImageToolTypeMenuButton) position).getItems(), (MenuItem) tool, index);
					added = true;
				}

				if (added) {
					// set the first tool that is added as the default tool
					if (tool instanceof ImageToolTypeSelectable) {
						ImageToolTypeSelectable selectableTool = (ImageToolTypeSelectable) tool;

						// add the tool to the toggle group
						selectableTool.setToggleGroup(toolGroup);

						// Only the first selectable tool that was actually added becomes the
						// default. Later ones never replace it here.
						if (!hasDefaultTool())
							setDefaultTool(selectableTool);
					}

					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A negative index appends. A non-negative index beyond the list size makes List.add throw
	 * IndexOutOfBoundsException.
	 */
	private <T> void addAtIndex(List<T> list, T item, int index)
	{
		if (index < 0)
			list.add(item);
		else
			list.add(index, item);
	}

	protected boolean addTool(ImageTool tool, ImageToolPosition position)
	{
		return addTool(tool, position, -1);
	}

	//** Add tool to top bar and register it selectable if applicable.
	protected boolean addTool(ImageTool tool)
	{
		return addTool(tool, ImageToolPosition.Main.TOP);
	}

	//** Remove a tool from toolbar, deregister it if applicable and return whether anything
	/// changed.
	protected boolean removeTool(ImageTool tool)
	{
		// deregister as selectable if/when removing
		if (tool instanceof ImageToolTypeSelectable) {
			// The default tool is the fallback of the selection listener, so removing it is
			// refused.
			if (defaultTool == tool)
				throw new UnsupportedOperationException("refusing to remove default tool");

			((Toggle) tool).setSelected(false);
		}

		// check if a Node entry in the toolbar is the tool
		if (tool instanceof Node) {
			Node toolNode = (Node) tool;
			// The bottom box is searched only when the node was not found in the top toolbar.
			if (toolBarToolsTop.getItems().remove(toolNode) || hBoxToolsBottom.getChildren().remove(toolNode))
				return true;
		}

		// check if a MenuItem entry in a MenuButton within the toolbar is the tool
		if (tool instanceof MenuItem) {
			MenuItem toolItem = (MenuItem) tool;

			List<Node> nodes = new ArrayList<>();
			nodes.addAll(toolBarToolsTop.getItems());
			nodes.addAll(hBoxToolsBottom.getChildren());
			// Only menu buttons placed directly in the toolbars are searched. A null tool or an
			// unknown id falls through to false.
			for (Node node : nodes) {
				if (node instanceof ImageToolTypeMenuButton
				    && ((ImageToolTypeMenuButton) node).getItems().remove(toolItem))
					return true;
			}
		}

		// nothing removed
		return false;
	}

	//** Remove a tool from any toolbar, deregister it if applicable and return whether anything
	/// changed.
	protected boolean removeTool(String toolId)
	{
		return removeTool(getTool(toolId));
	}

	//** Tool that is selected as long as no other tool is selected and the previous tool cannot
	/// be restored.
	protected ImageToolTypeSelectable getDefaultTool()
	{
		return defaultTool;
	}

	//** Change the tool that is selected when no other tool is selected.
	/// Be sure to add the tool prior to calling this method, do not add the tool as selectable
	/// after calling this method!
	/// Be sure that you have actually added the tool elsewhere or you will not be able to change
	/// the tool!
	protected void setDefaultTool(ImageToolTypeSelectable defaultTool)
	{
		this.defaultTool = defaultTool;
	}

	//** Whether this controller has a tool set as default already.
	protected boolean hasDefaultTool()
	{
		return defaultTool != null;
	}

	//** Next action when hiding the image window this controller belongs to.
	public N getNextAction() { return nextAction; }
	protected void setNextAction(N nextAction) { this.nextAction = nextAction; }

	//** Set nextAction and close the image window on the UI thread.
	protected void hideWithNextAction(N nextAction)
	{
		setNextAction(nextAction);
		// nextAction is set before the hide is queued, so anything reacting to the hide can read
		// it. getWindow() must still be non-null when the runnable executes.
		FxUtil.uiRun(() -> getWindow().hide());
	}

	protected void addToolSeparator(ImageToolPosition position)
	{
		// Positions other than TOP, BOTTOM or a menu button are silently ignored.
		if (position == ImageToolPosition.Main.TOP)
			toolBarToolsTop.getItems().add(new Separator(Orientation.VERTICAL));
		else if (position == ImageToolPosition.Main.BOTTOM)
			hBoxToolsBottom.getChildren().add(new Separator(Orientation.VERTICAL));
		else if (position instanceof ImageToolTypeMenuButton)
			((ImageToolTypeMenuButton) position).getItems().add(new SeparatorMenuItem());
	}

	protected void addToolSeparator()
	{
		addToolSeparator(ImageToolPosition.Main.TOP);
	}

	//** Select the default tool.
	public void activateDefaultTool()
	{
		// toolGroup exists only after initialize. Callers in this class check hasDefaultTool
		// first.
		toolGroup.selectToggle(defaultTool);
	}

	//** Return the currently active tool or null if no tool is active.
	protected ImageToolTypeSelectable getActiveTool()
	{
		Toggle activeToggle = toolGroup.getSelectedToggle();
		if (activeToggle instanceof ImageToolTypeSelectable)
			return (ImageToolTypeSelectable) activeToggle;
		else
			return null;
	}

	//** Return whether a tool is currently active.
	protected boolean hasActiveTool()
	{
		return getActiveTool() != null;
	}

	//** Activate (select) a tool that is not disabled.
	/// @return true if the action was successful, otherwise false.
	public boolean setActiveTool(String toolId)
	{
		ImageTool tool = getTool(toolId);
		// Disabled tools and non-selectable tools are refused. An unknown id yields null, which
		// also fails the instanceof test.
		if (tool instanceof ImageToolTypeSelectable && !tool.disabledProperty().get()) {
			((Toggle) tool).setSelected(true);
			return true;
		}
		return false;
	}

	//** Fire an action tool that is not disabled.
	/// @return true if the action was successful, otherwise false.
	public boolean fireTool(String toolId)
	{
		ImageTool tool = getTool(toolId);
		// Unlike setActiveTool, this accepts any enabled tool, selectable or not.
		if (tool != null && !tool.disabledProperty().get()) {
			tool.action();
			return true;
		}
		return false;
	}

	protected void setRightNode(Node node, boolean wrapInScrollPane)
	{
		// A null node always clears the right side directly, even when wrapping was requested.
		if (wrapInScrollPane && node != null) {
			ScrollPane scrollPane = new ScrollPane(node);
			scrollPane.setFitToHeight(true);
			scrollPane.setPadding(new Insets(5));
			scrollPane.getStyleClass().setAll("edge-to-edge");
			scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
			borderPaneMain.setRight(scrollPane);
		} else {
			borderPaneMain.setRight(node);
		}
	}

	protected void setRightNode(Node node)
	{
		setRightNode(node, true);
	}

	protected void setRightNode(String fxmlFileBasename, boolean wrapInScrollPane) throws IOException
	{
		setRightNode(loadFxmlNode(fxmlFileBasename), wrapInScrollPane);
	}

	protected void setRightNode(String fxmlFileBasename) throws IOException
	{
		setRightNode(fxmlFileBasename, true);
	}

	protected Node loadFxmlNode(String fxmlFileBasename)
		throws IOException
	{
		// Example: the basename "side" resolves to "/fxml/side.fxml" from the classpath root.
		// Because this controller is reused, fx:id fields in that file are injected into this
		// instance.
		String fxmlPath = "/fxml/" + fxmlFileBasename + ".fxml";

		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(fxmlPath));
		fxmlLoader.setController(this);
		return fxmlLoader.load();
	}

	private void bindImageInfoData(DicomObject dicom, ObservableList<WindowedImage> frameset)
		throws IOException
	{
		DicomImageMetadata metadata = dicom.getMetadata();

		// The title follows the zoom. Example: scale 1.5 renders as " [150 %]" after the object
		// title.
		StringExpression windowTitle = Bindings.concat(dicom.getDicomObjectTitle(false));
		windowTitle = windowTitle.concat(
			Bindings.concat(
				" [",
				framesetViewImage.scaleProperty().multiply(100).asString("%.0f %%"),
				"]"
			)
		);
		FxUtil.uiBind(windowTitleProperty(), windowTitle);

		StringExpression creationInfo = Bindings.concat(
			metadata.getStringOrEmpty(DicomImageMetadata.StringField.PatientName)
		);

		// get additional content
		String studyDescription = metadata.getStringOrEmpty(DicomImageMetadata.StringField.StudyDescription);
		if (!studyDescription.isEmpty())
			creationInfo = creationInfo.concat("\n").concat(studyDescription);

		String seriesDescription = metadata.getStringOrEmpty(DicomImageMetadata.StringField.SeriesDescription);
		if (!seriesDescription.isEmpty())
			creationInfo = creationInfo.concat("\n").concat(seriesDescription);

		// get creation date and time
		LocalDateTime dateTime = metadata.getImageDateTime();
		if (dateTime != null)
			creationInfo = creationInfo.concat(dateTime.format(DateTimeFormatter.ofPattern("\ndd.MM.yyyy HH:mm:ss")));

		// get acquisition parameters
		List<String> acquisition = new ArrayList<>();
		// The anode and filter entry is always added. Example line: kvp 28, exposure 63.5 and
		// thickness 45 give "28.0 kV | 63.5 mAs | 45 mm" after it. String.format uses the default
		// locale, so the decimal separator may be a comma.
		acquisition.add(AnodeFilter.extractAnodeAndFilterMaterial(metadata));

		Double kvp = metadata.get2dOr3dDoubleOrNull(DicomImageMetadata.DoubleField.KVP);
		if (kvp != null)
			acquisition.add(String.format("%.1f kV", kvp));

		Double exp = metadata.getExposureOrNull();
		if (exp != null)
			acquisition.add(String.format("%.1f mAs", exp));

		Double bpt = metadata.get2dOr3dDoubleOrNull(DicomImageMetadata.DoubleField.BodyPartThickness);
		if (bpt != null)
			acquisition.add(String.format("%.0f mm", bpt));

		if (!acquisition.isEmpty())
			creationInfo = creationInfo.concat(Bindings.concat("\n", String.join(" | ", acquisition)));

		// get image size / number of pixels
		DicomImageSize imageSize = dicom.getImageSize();
		if (imageSize != null) {
			int widthPix = imageSize.getPixelCountX();
			int heightPix = imageSize.getPixelCountY();

			creationInfo = creationInfo.concat(
				"\n" + widthPix + " x " + heightPix + " Pixel"
			).concat(
				Bindings.createStringBinding(() -> {
					try {
						// image size with calibration
						int slice = framesetViewImage.getFrameIndex();
						// Recomputed on every frame change because calibration depends on the
						// slice. Non-finite results or failures drop the mm part and leave only
						// the pixel size.
						double widthMM = imageSize.convPixelXToMM(widthPix, slice);
						double heightMM = imageSize.convPixelYToMM(heightPix, slice);

						if (!Double.isFinite(widthMM) || !Double.isFinite(heightMM))
							return "";

						return String.format(
							" | %.0f mm x %.0f mm",
							widthMM, heightMM
						);
					} catch (DicomImageSize.ValueException | RuntimeException e) {
						return "";
					}
				},
				framesetViewImage.frameIndexProperty())
			);
		}

		// get extension (file format) if an image file is loaded
		ImageFileFormat imageFileFormat = null;
		// Only framesets that are ImageFile instances report a format. All others show
		// "Unbekannter Dateityp".
		if (frameset instanceof ImageFile)
			imageFileFormat = ((ImageFile) frameset).getImageFileFormat();
		creationInfo = creationInfo.concat("\n" + ((imageFileFormat != null) ? imageFileFormat : "Unbekannter Dateityp"));

		FxUtil.uiBind(labelImageCreationInfo.textProperty(), creationInfo);

		StringExpression displayInfo = Bindings.concat(
			"Zoom ",
			framesetViewImage.scaleProperty().multiply(100).asString("%.0f %%")
		);
		int frameCount = frameset.size();
		// -1 marks an unknown target count, so any frame count differs from it.
		int targetFrameCount = (imageSize != null) ?
			imageSize.getTargetSliceCount() :
			-1;
		// The slice line is shown for several frames, or when the count differs from the target.
		// Example: 40 frames with a target of 50 show "Schicht 3 / 40 (50)" on the third frame. A
		// single frame with no image size shows "Schicht 1 / 1 (?)". The frame index is 0-based,
		// hence the +1.
		if (frameCount > 1 || frameCount != targetFrameCount) {
			displayInfo = displayInfo.concat(
				Bindings.concat(
					"\nSchicht ",
					framesetViewImage.frameIndexProperty().add(1),
					" / ",
					frameCount,
					frameCount != targetFrameCount ? " (" + ((targetFrameCount > 0) ? targetFrameCount : "?") + ")" : ""
				)
			);
		}
		// add window level info
		displayInfo = displayInfo.concat(
			Bindings.createStringBinding(() -> {
				WindowedImage image = framesetViewImage.getCurrentImage();
				// Width comes first, then center, both rounded to whole numbers. With no current
				// image the line is left out.
				return (image != null)
				       ? String.format(
						"\nWindow/Level %.0f / %.0f",
						image.getWindowWidth(), image.getWindowCenter()
					)
				       : "";
			},
			           framesetViewImage.currentImageProperty()
			)
		);
		// add mouse position
		displayInfo = displayInfo.concat(
			Bindings.concat(
				"\nMausposition ",
				Bindings.createStringBinding(() -> {
					double x = framesetViewImage.getMousePositionX();
					double y = framesetViewImage.getMousePositionY();
					// A NaN coordinate, for example when the mouse is outside the image, is shown
					// as "-".
					return (!Double.isNaN(x) && !Double.isNaN(y))
					       ? String.format("%.0f, %.0f", x, y)
					       : "-";
				},
				           framesetViewImage.mousePositionXProperty(),
				           framesetViewImage.mousePositionYProperty()
				)
			)
		);
		FxUtil.uiBind(labelImageDisplayInfo.textProperty(), displayInfo);
	}

	/**
	 * Only the three bindings made in bindImageInfoData are released. The additional info and ROI
	 * label bindings made in initialize stay.
	 */
	private void unbindImageInfoData()
	{
		FxUtil.uiUnbind(windowTitleProperty());
		FxUtil.uiUnbind(labelImageCreationInfo.textProperty());
		FxUtil.uiUnbind(labelImageDisplayInfo.textProperty());
	}

	//* Icon factory.
	private static final DianaIconFactory ICON_FACTORY = DianaIconFactory.getInstance();

	//* Image background color.
	private static final Color IMAGE_BACKGROUND_COLOR = Color.BLACK;
	//* Color of image info overlay.
	private static final Color IMAGE_OVERLAY_COLOR = Color.WHITE;
	//* Standard radius of shadows shown around image info text.
	private static final double IMAGE_OVERLAY_SHADOW_RADIUS = 3d;
	//* Standard spread of shadows shown around image info text.
	private static final double IMAGE_OVERLAY_SHADOW_SPREAD = 0.75d;

	// the following static variables define general settings derived from user interaction for
	// the current session

	//* Saved position of the last image window that was moved/resized by the user.
	private static Rectangle2D POSITION = null;

	//* Saved maximized state of the last image window that changed it.
	private static boolean MAXIMIZED = true;
}
