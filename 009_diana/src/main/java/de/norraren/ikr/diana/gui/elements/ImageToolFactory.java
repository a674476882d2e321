package de.norraren.ikr.diana.gui.elements;

import de.norraren.ikr.base.gui.elements.CircleRoi;
import de.norraren.ikr.base.gui.elements.FramesetView;
import de.norraren.ikr.base.gui.elements.FramesetViewInputHandlerStandard;
import de.norraren.ikr.base.gui.elements.GeometricRoi;
import de.norraren.ikr.base.gui.elements.InteractiveShapeRoi;
import de.norraren.ikr.base.gui.elements.LineRoi;
import de.norraren.ikr.base.gui.elements.PointRoi;
import de.norraren.ikr.base.gui.elements.PolygonRoi;
import de.norraren.ikr.base.gui.elements.RectangleRoi;
import de.norraren.ikr.base.util.GeometryRO;
import de.norraren.ikr.base.util.image.WindowableImage;
import de.norraren.ikr.base.util.image.WindowedImage;
import de.norraren.ikr.diana.gui.main.FXMLImageController;
import de.norraren.ikr.diana.gui.main.FXMLImageToolsHelpController;
import de.norraren.ikr.diana.gui.manager.DianaGuiManagerFactory;
import de.norraren.ikr.diana.gui.util.Dialogs;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.value.ChangeListener;
import javafx.scene.image.Image;
import javafx.stage.Window;

/**
 * Factory class for creating the standard image tools used by {@link FXMLImageController}, e.g. for the toolbar buttons in the default view.
 */
public class ImageToolFactory{
	/**
	 * Tool IDs used to look tools up, e.g. ID_ROI_EDIT is passed to setActiveTool when a new ROI
	 * is finished.
	 */
	public final static String ID_PAN = "__PAN__";
	public final static String ID_SCROLL_STACK = "__SCROLL_STACK__";
	public final static String ID_GOTO_FRAME = "__GOTO_FRAME__";
	public final static String ID_SCALE = "__SCALE__";
	public final static String ID_SCALE_OPTIMUM = "__SCALE_OPTIMUM__";
	public final static String ID_SCALE_1TO1 = "__SCALE_1TO1__";
	public final static String ID_WINDOW_LEVEL_MOUSE = "__WINDOW_LEVEL_MOUSE__";
	public final static String ID_WINDOW_LEVEL_AUTO = "__WINDOW_LEVEL_AUTO__";
	public final static String ID_WINDOW_LEVEL_INPUT = "__WINDOW_LEVEL_INPUT__";
	public final static String ID_ROI_EDIT = "__ROI_EDIT__";
	public final static String ID_ROI_ADD_RECTANGLE = "__ROI_ADD_RECTANGLE__";
	public final static String ID_ROI_ADD_CIRCLE = "__ROI_ADD_CIRCLE__";
	public final static String ID_ROI_ADD_POLYGON = "__ROI_ADD_POLYGON__";
	public final static String ID_ROI_ADD_LINE = "__ROI_ADD_LINE__";
	public final static String ID_ROI_ADD_POINT = "__ROI_ADD_POINT__";
	public final static String ID_ROI_DELETE = "__ROI_DELETE__";
	public final static String ID_VIEW = "__VIEW__";
	public final static String ID_VIEW_ROIS = "__VIEW_ROIS__";
	public final static String ID_VIEW_BACKGROUND_COLOR = "__VIEW_BACKGROUND_COLOR__";
	public final static String ID_VIEW_IMAGE_INFO = "__VIEW_IMAGE_INFO__";
	public final static String ID_SHOW_DICOM_HEADER = "__SHOW_DICOM_HEADER__";
	public final static String ID_SHOW_HELP = "__SHOW_HELP__";
	public final static String ID_ROI_RESET = "__ROI_RESET__";

	/**
	 * Every tool created by this factory works on this controller.
	 */
	private final FXMLImageController controller;

	/**
	 * Constructor, also called by {@link #of(FXMLImageController)}
	 *
	 * @param controller the controller that uses the created tools
	 */
	public ImageToolFactory(FXMLImageController controller){
		this.controller = controller;
	}

	/**
	 * Shorthand for the constructor. A new factory is returned on each call.
	 */
	public static ImageToolFactory of(FXMLImageController controller){
		return new ImageToolFactory(controller);
	}

	/**
	 * Select tool for panning the image in the view's viewport.
	 *
	 * @return the ImageTool for panning the image
	 */
	public ImageToolSelectableBase pan(){
		return new ImageToolSelectableBase<FXMLImageController<?>>(ImageToolFactory.ID_PAN, controller){
			@Override
			public void selected(){
				getController().getFramesetViewInputHandler().setFlavour(FramesetViewInputHandlerStandard.Flavour.Simple.PAN);
			}
		};
	}

	/**
	 * Select tool for scrolling the slices (frames) of the image stack.
	 *
	 * @return the ImageTool for scroll the image stack
	 */
	public ImageToolSelectableBase scrollStack(){
		return new ImageToolSelectableBase<FXMLImageController<?>>(ImageToolFactory.ID_SCROLL_STACK, controller){
			{
				BooleanBinding scrollStackNotPermitted = getController().getFramesetViewInputHandler().scrollStackPermittedProperty().not();
				// True while the frameset holds 0 or 1 frames, so the tool is disabled for empty
				// and single-frame sets.
				BooleanBinding singleSlice = Bindings.size(getController().getFramesetView().framesetProperty()).greaterThan(1).not();

				disableProperty().bind(scrollStackNotPermitted.or(singleSlice));
			}

			@Override
			public void selected(){
				getController().getFramesetViewInputHandler().setFlavour(FramesetViewInputHandlerStandard.Flavour.Simple.SCROLL_STACK);
			}
		};
	}

	/**
	 * Command that shows a dialog for selection of the slice (frame) which will be view.
	 *
	 * @return the ImageTool for selecting the frame
	 */
	public ImageToolCommandBase gotoFrame(){
		return new ImageToolCommandBase<FXMLImageController<?>>(ImageToolFactory.ID_GOTO_FRAME, controller){
			{
				BooleanBinding scrollStackNotPermitted = getController().getFramesetViewInputHandler().scrollStackPermittedProperty().not();
				BooleanBinding singleSlice = Bindings.size(getController().getFramesetView().framesetProperty()).greaterThan(1).not();

				disableProperty().bind(scrollStackNotPermitted.or(singleSlice));
			}


			@Override
			public void execute(){
				FramesetView framesetView = getController().getFramesetView();
				Window ownerWindow = framesetView.getScene().getWindow();

				// Permission is checked again at execution time, not only through the disable
				// binding.
				if (getController().getFramesetViewInputHandler().isScrollStackPermitted()){
					try{
						// The prompt starts with the current frame as a 1-based number, e.g. frame
						// index 0 is shown as "1".
						String frameValue = Dialogs.promptForText("Schicht eingeben", "Bitte gewünschte Schicht eingeben:", null, ownerWindow,
								Dialogs.TextPrompt.of(null, String.valueOf(framesetView.getFrameIndex() + 1), "^[0-9]*$", "^[1-9][0-9]*$") , null, true);

						if (frameValue != null){
							// The input is 1-based and the frame index is 0-based, e.g. "3"
							// becomes index 2. A digit string too long for an int throws
							// NumberFormatException and ends in the error dialog below.
							int newIndex = Integer.valueOf(frameValue) - 1;
							int maxFrameIndex = framesetView.getMaximumFrameIndex();

							// Valid indices run from 0 to maxFrameIndex inclusive. The message
							// shows them 1-based, e.g. maxFrameIndex 9 gives "1 bis 10".
							if (newIndex < 0 || newIndex > maxFrameIndex){
								Dialogs.showError("Ungültige Eingabe", "Die Schicht muss im Bereich von 1 bis " + (maxFrameIndex + 1) + " liegen.", ownerWindow);
							} else {
								boolean success = framesetView.setTargetFrameIndex(newIndex);

								if (!success) Dialogs.showError("Fehler", "Die gewünschte Schicht " + (newIndex + 1) + " kann nicht angezeigt werden.");
							}
						}
					} catch (NumberFormatException ex){
						Dialogs.showError("Ungültige Eingabe", "Es dürfen nur Zahlen eingegeben werden.", ownerWindow);
					}
				} else {
					Dialogs.showError("Nicht zulässig", "Die angezeigte Schicht darf momentan nicht verändert werden.", ownerWindow);
				}
			}
		};
	}

	/**
	 * Select tool for scaling the image by pressing and dragging the mouse inside the view.
	 *
	 * @return the ImageTool for scaling the image in the view
	 */
	public ImageToolSelectableBase scale(){
		return new ImageToolSelectableBase<FXMLImageController<?>>(ImageToolFactory.ID_SCALE, controller){
			@Override
			public void selected(){
				getController().getFramesetViewInputHandler().setFlavour(FramesetViewInputHandlerStandard.Flavour.Simple.SCALE);
			}
		};
	}

	/**
	 * Command that scales the image to current optimum scale (i.e. the maximum scale where the image fits in the viewport).
	 *
	 * @return the ImageTool for rescaling the image
	 */
	public ImageToolCommandBase scaleOptimum(){
		return new ImageToolCommandBase<FXMLImageController<?>>(ImageToolFactory.ID_SCALE_OPTIMUM, controller){
			{
				// Bindings.equal on two number values compares exactly. Any difference between the
				// current and the optimum scale enables the command.
				BooleanBinding isOptimumScale = Bindings.equal(getController().getFramesetView().scaleProperty(), getController().getFramesetView().optimumScaleProperty());
				disableProperty().bind(isOptimumScale);
			}

			@Override
			public void execute(){
				getController().getFramesetView().scaleToOptimum();
			}
		};
	}

	/**
	 * Command that scales the image to the scale where each pixel of the image corresponds to one pixel on the screen,
	 * i.e. the image is shown 1:1.
	 *
	 * @return the ImageTool for rescaling the image
	 */
	public ImageToolCommandBase scale1To1(){
		return new ImageToolCommandBase<FXMLImageController<?>>(ImageToolFactory.ID_SCALE_1TO1, controller){
			{
				// Enabled at every scale other than exactly 1.
				BooleanBinding isScale1To1 = Bindings.equal(getController().getFramesetView().scaleProperty(), 1);
				disableProperty().bind(isScale1To1);
			}

			@Override
			public void execute(){
				getController().getFramesetView().setTargetScale(1.0);
			}
		};
	}

	/**
	 * Select tool for changing the windowing (window width and center) by pressing and dragging the mouse inside the view.
	 *
	 * @return the ImageTool for changing the windowing of the image in the view
	 */
	public ImageToolSelectableBase windowLevelMouse(){
		return new ImageToolSelectableBase<FXMLImageController<?>>(ImageToolFactory.ID_WINDOW_LEVEL_MOUSE, controller){
			{
				// Recomputed whenever the current image changes. The tool is disabled unless that
				// image is a WindowedImage.
				BooleanBinding isWindowableImage = Bindings.createBooleanBinding(() -> getController().getFramesetView().getCurrentImage() instanceof WindowedImage,
						getController().getFramesetView().currentImageProperty());

				this.disableProperty().bind(isWindowableImage.not());
			}

			@Override
			public void selected(){
				getController().getFramesetViewInputHandler().setFlavour(FramesetViewInputHandlerStandard.Flavour.Simple.WINDOW_LEVEL);
			}
		};
	}

	/**
	 * Command for windowing the image automatically so that its whole pixel value range will be visible.
	 *
	 * @return the ImageTool for changing the windowing of the image
	 */
	public ImageToolCommandBase windowLevelAuto(){
		return new ImageToolCommandBase<FXMLImageController<?>>(ImageToolFactory.ID_WINDOW_LEVEL_AUTO, controller){
			{
				BooleanBinding isWindowableImage = Bindings.createBooleanBinding(() -> getController().getFramesetView().getCurrentImage() instanceof WindowedImage,
						getController().getFramesetView().currentImageProperty());

				this.disableProperty().bind(isWindowableImage.not());
			}

			@Override
			public void execute(){
				Image image = getController().getFramesetView().getCurrentImage();
				WindowedImage windowedImage = image instanceof WindowedImage ? (WindowedImage) image : null;
				WindowableImage windowableImage = windowedImage != null ? windowedImage.getWindowableImage() : null;

				// The disable binding only checks the image type. The windowable image can still
				// be null here, in which case an error dialog is shown instead.
				if (windowableImage != null){
					windowableImage.activateAutoWindow();
				} else {
					Dialogs.showError("Nicht möglich", "Das momentan angezeigte Bild unterstützt keine Fensterung.", getController().getFramesetView().getScene().getWindow());
				}
			}
		};
	}

	/**
	 * Command that shows a dialog that allows to enter the values for the widow width and window level values in order to windows to image.
	 *
	 * @return the ImageTool for changing the windowing of the image
	 */
	public ImageToolCommandBase windowLevelInput(){
		return new ImageToolCommandBase<FXMLImageController<?>>(ImageToolFactory.ID_WINDOW_LEVEL_INPUT, controller){
			{
				BooleanBinding isWindowableImage = Bindings.createBooleanBinding(() -> getController().getFramesetView().getCurrentImage() instanceof WindowedImage,
						getController().getFramesetView().currentImageProperty());

				this.disableProperty().bind(isWindowableImage.not());
			}

			@Override
			public void execute(){
				Image image = getController().getFramesetView().getCurrentImage();
				WindowedImage windowedImage = image instanceof WindowedImage ? (WindowedImage) image : null;
				WindowableImage windowableImage = windowedImage != null ? windowedImage.getWindowableImage() : null;
				Window ownerWindow = getController().getFramesetView().getScene().getWindow();

				if (windowedImage != null && windowableImage != null){
					try{
						List<String> windowValues = Dialogs.promptForText("Fensterung", "Bitte die gewünschten Werte für die Fensterung eingeben:",
								null, ownerWindow, Arrays.asList(
									Dialogs.TextPrompt.of("Fensterbreite:", initValue(windowedImage.getWindowWidth()), "^[0-9]*$", "^[1-9][0-9]*$"),
									Dialogs.TextPrompt.of("Fensterlage:", initValue(windowedImage.getWindowCenter()), "^[0-9]*$", "^[0-9]+$")) ,
								null, true
						);

						// A null result ends the command without changing the windowing.
						if (windowValues == null) return;

						// Text that Float.valueOf cannot parse throws NumberFormatException, which
						// is caught below.
						float windowWidth = Float.valueOf(windowValues.get(0));
						float windowCenter = Float.valueOf(windowValues.get(1));

						// Only a zero width is rejected. A center of 0 is accepted.
						if (windowWidth == 0){
							Dialogs.showError("Ungültige Eingabe", "Die Fensterbreite darf nicht Null sein.", ownerWindow);
						} else {
							// setWindow takes the center first and the width second. The prompt
							// lists width first, so index 0 is the width and index 1 the center.
							windowableImage.setWindow(windowCenter, windowWidth);
						}
					} catch (NumberFormatException ex){
						Dialogs.showError("Ungültige Eingabe", "Es sind nur Zahlen als Fensterwerte zulässig.", ownerWindow);
					}
				} else {
					Dialogs.showError("Nicht möglich", "Das momentan angezeigte Bild unterstützt keine Fensterung.", ownerWindow);
				}
			}

			// Finite values are rounded to whole numbers for the initial field text, e.g. 399.6
			// gives "400". NaN and infinite values give null, so no initial value is set.
			private String initValue(float oldValue){
				return Float.isFinite(oldValue) ? String.format("%.0f", oldValue) : null;
			}
		};
	}

	/**
	 * Select tool for editing (selecting, moving, resizing, editing) ROIs (regions of interest) in the view.
	 *
	 * @return the ImageTool for editing ROIs in the view
	 */
	public ImageToolSelectableBase roiEdit(){
		return new ImageToolSelectableBase<FXMLImageController<?>>(ImageToolFactory.ID_ROI_EDIT, controller){
			@Override
			public void selected(){
				getController().getFramesetViewInputHandler().setFlavour(FramesetViewInputHandlerStandard.Flavour.Simple.EDIT_ROI);
			}

			@Override
			public void deselected(){
				// Leaving the edit tool clears the ROI selection.
				getController().getFramesetView().setSelectedRoi(null);
			}
		};
	}

	/**
	 * Select tool for adding rectangle ROIs in the view.
	 *
	 * @param namePrefix the prefix used in naming of added ROIs (e.g. prefix "ROI" results in ROIs named "ROI1", "ROI2", etc; may be {@code null} for no naming)
	 * @return the ImageTool for adding rectangle ROIs in the view
	 */
	public ImageToolSelectableBase<FXMLImageController<?>> roiAddRectangle(String namePrefix){
		return roiAdd(ImageToolFactory.ID_ROI_ADD_RECTANGLE, RectangleRoi::new, namePrefix);
	}

	/**
	 * Select tool for adding circle ROIs in the view.
	 *
	 * @param namePrefix the prefix used in naming of added ROIs (e.g. prefix "ROI" results in ROIs named "ROI1", "ROI2", etc; may be {@code null} for no naming)
	 * @return the ImageTool for adding circle ROIs in the view
	 */
	public ImageToolSelectableBase<FXMLImageController<?>> roiAddCircle(String namePrefix){
		return roiAdd(ImageToolFactory.ID_ROI_ADD_CIRCLE, CircleRoi::new, namePrefix);
	}

	/**
	 * Select tool for adding polygon ROIs in the view.
	 *
	 * @param namePrefix the prefix used in naming of added ROIs (e.g. prefix "ROI" results in ROIs named "ROI1", "ROI2", etc; may be {@code null} for no naming)
	 * @return the ImageTool for adding polygon ROIs in the view
	 */
	public ImageToolSelectableBase<FXMLImageController<?>> roiAddPolygon(String namePrefix){
		return roiAdd(ImageToolFactory.ID_ROI_ADD_POLYGON, PolygonRoi::new, namePrefix);
	}

	/**
	 * Select tool for adding linear ROIs in the view.
	 *
	 * @param namePrefix the prefix used in naming of added ROIs (e.g. prefix "ROI" results in ROIs named "ROI1", "ROI2", etc; may be {@code null} for no naming)
	 * @return the ImageTool for adding linear ROIs in the view
	 */
	public ImageToolSelectableBase<FXMLImageController<?>> roiAddLine(String namePrefix){
		return roiAdd(ImageToolFactory.ID_ROI_ADD_LINE, LineRoi::new, namePrefix);
	}

	/**
	 * Select tool for adding point ROIs in the view.
	 *
	 * @param namePrefix the prefix used in naming of added ROIs (e.g. prefix "ROI" results in ROIs named "ROI1", "ROI2", etc; may be {@code null} for no naming)
	 * @return the ImageTool for adding point ROIs in the view
	 */
	public ImageToolSelectableBase<FXMLImageController<?>> roiAddPoint(String namePrefix){
		return roiAdd(ImageToolFactory.ID_ROI_ADD_POINT, PointRoi::new, namePrefix);
	}

	/**
	 * Internal method for creating a select tool for adding an ROI in the view.
	 *
	 * @param toolName the tool name (should be unique for this tool)
	 * @param roiSupplier the lambda function for creating a new ROI of the desired type
	 * @param namePrefix the prefix used in naming of added ROIs (e.g. prefix "ROI" results in ROIs named "ROI1", "ROI2", etc; may be {@code null} for no naming)
	 * @param <T> the type of the ROI which should be added
	 * @param <U> the type of the mouse handler for generating the ROI
	 * @return the ImageTool for adding the specified ROI in the view
	 */
	private <T extends InteractiveShapeRoi, U extends InteractiveShapeRoi.MouseHandler> ImageToolSelectableBase<FXMLImageController<?>> roiAdd(String toolName, Supplier<InteractiveShapeRoi<T, U, ?, ?>> roiSupplier,  String namePrefix){
		return new ImageToolSelectableBase<FXMLImageController<?>>(toolName, controller){
			// Counts per tool instance, starting at 1. It is incremented when a ROI is created,
			// before the user finishes or cancels it. A cancelled ROI therefore still uses up its
			// number: if "ROI1" is cancelled, the next ROI is "ROI2". Without a prefix the counter
			// never advances.
			private int nameCounter = 1;

			@Override
			public void selected(){
				// Overlays are switched on so that the ROI being drawn is visible.
				getController().getFramesetView().setOverlaysVisible(true);
				// A new ROI is built for each ROI the input handler starts. The initial position
				// and bounds are not used here.
				getController().getFramesetViewInputHandler().setFlavour(new FramesetViewInputHandlerStandard.Flavour.NewRoi((initPos, bounds) -> {
						InteractiveShapeRoi<T, U, ?, ?> roi = roiSupplier.get();
						roi.setSelectable(true);
						roi.setMoveable(true);
						roi.setResizeable(true);
						roi.setDeletable(true);

						// The listener removes itself first, so its handling runs at most once per
						// ROI.
						roi.setMouseListener((mouseHandler, wasCancelled) -> {
							roi.unsetMouseListener();

							if (!wasCancelled){
								// On completion the controller switches to the edit tool. If it
								// has no tool with that ID, the selection is cleared and the
								// default tool takes over instead.
								boolean hasRoiEditTool = getController().setActiveTool(ImageToolFactory.ID_ROI_EDIT);

								if (!hasRoiEditTool){
									getController().getFramesetView().setSelectedRoi(null);
									getController().activateDefaultTool();
								}

								return true;
							} else {
								// A cancelled ROI is taken out of the overlays again, undoing the
								// add below.
								getController().getFramesetView().getOverlays().remove(roi);
								return false;
							}
						});

						if (namePrefix != null) roi.setLabel(namePrefix + nameCounter++);

						// The ROI is added to the overlays before it is selected, so the selected
						// ROI is always one already shown.
						getController().getFramesetView().getOverlays().add(roi);
						getController().getFramesetView().setSelectedRoi(roi);

						return roi;
				}));
			}
		};

	}

	/**
	 * Command for deleting a selected ROI in the view (if any).
	 *
	 * @return the ImageTool for deleting a selected ROI
	 */
	public ImageToolCommandBase roiDelete(){
		return new ImageToolCommandBase<FXMLImageController<?>>(ImageToolFactory.ID_ROI_DELETE, controller){
			{
				// The only dependency is the selected ROI property. The value is recomputed when
				// the selection changes.
				BooleanExpression noDeletableRoiSelected = Bindings.createBooleanBinding(() -> {
					InteractiveShapeRoi roi = getController().getFramesetView().getSelectedRoi();
					return roi == null || !roi.isDeletable();
				}, getController().getFramesetView().selectedRoiProperty());

				disableProperty().bind(noDeletableRoiSelected);
			}

			@Override
			public void execute(){
				InteractiveShapeRoi<?, ?, ?, ?> roi = getController().getFramesetView().getSelectedRoi();
				// Deletion works on the list of all overlays, not on the list that new ROIs are
				// added to.
				if (roi != null) roi.deleteFrom(getController().getFramesetView().getAllOverlays());
			}
		};
	}

	/**
	 * Command for selecting/deselecting all ROIs, background color and image info view in the view.
	 * If any of them is not visible, calling this tool will enable all of them;
	 * otherwise, all of them will be disabled.
	 *
	 * @return the ImageTool for displaying/hiding the ROIs view
	 */
	public ImageToolCommandBase view(){
		return new ImageToolCommandBase<FXMLImageController<?>>(ImageToolFactory.ID_VIEW, controller){
			@Override
			public void execute(){
				// If overlays, background color and image info are all shown, all three are
				// hidden. Otherwise all three are shown, e.g. overlays on and background off turns
				// everything on.
				boolean disable = ImageToolFactory.this.controller.getFramesetView().areOverlaysVisible()
						&& ImageToolFactory.this.controller.isShowBackgroundColor()
						&& ImageToolFactory.this.controller.isShowImageInfo();
				ImageToolFactory.this.controller.getFramesetView().setOverlaysVisible(!disable);
				ImageToolFactory.this.controller.setShowBackgroundColor(!disable);
				ImageToolFactory.this.controller.setShowImageInfo(!disable);
			}
		};
	}

	/**
	 * Command for displaying all ROIs with possibility to perform ROI visualisation operation like mouse over and selection in the view.
	 *
	 * @return the ImageTool for displaying the ROIs
	 */
	public ImageToolStatefulBase viewRois(){
		return new ImageToolStatefulBase<FXMLImageController<?>>(ImageToolFactory.ID_VIEW_ROIS, controller){
			{
				BooleanBinding noOverlays = Bindings.isEmpty(getController().getFramesetView().getAllOverlays());
				disableProperty().bind(noOverlays);

				// Whenever the tool becomes disabled, for example when the last overlay is
				// removed, its state is forced back to selected.
				disabledProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
					if ((Boolean) newValue) setSelected(true);
				});

				// Keeps the toggle state in step with overlay visibility when that is changed
				// elsewhere, such as by the view command. The comparison skips setSelected when
				// the state already matches.
				ImageToolFactory.this.controller.getFramesetView().overlaysVisibleProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
					if (isSelected() != (Boolean)newValue) setSelected((Boolean)newValue);
				});

				// The initial state follows the current overlay visibility.
				setSelected(ImageToolFactory.this.controller.getFramesetView().areOverlaysVisible());
			}

			@Override
			public void selected(){
				getController().getFramesetView().setOverlaysVisible(true);
			}

			@Override
			public void deselected(){
				getController().getFramesetView().setOverlaysVisible(false);
			}
		};
	}

	/**
	 * Command for displaying a background color behind the image
	 *
	 * @return the ImageTool for displaying the background color
	 */
	public ImageToolStatefulBase viewBackgroundColor(){
		return new ImageToolStatefulBase<FXMLImageController<?>>(ImageToolFactory.ID_VIEW_BACKGROUND_COLOR, controller){
			{
				// Keeps the toggle state in step with the controller's background color flag.
				// setSelected is only called on a real difference.
				ImageToolFactory.this.controller.showBackgroundColorProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
					if (isSelected() != (Boolean)newValue) setSelected((Boolean)newValue);
				});

				setSelected(ImageToolFactory.this.controller.isShowBackgroundColor());
			}

			@Override
			public void selected(){
				ImageToolFactory.this.controller.setShowBackgroundColor(true);
			}

			@Override
			public void deselected(){
				ImageToolFactory.this.controller.setShowBackgroundColor(false);
			}
		};
	}

	/**
	 * Command for displaying/hiding additional image information (e.g. window values, slice number)
	 *
	 * @return the ImageTool for displaying/hiding the image information
	 */
	public ImageToolStatefulBase viewImageInfo(){
		return new ImageToolStatefulBase<FXMLImageController<?>>(ImageToolFactory.ID_VIEW_IMAGE_INFO, controller){
			{
				// Keeps the toggle state in step with the controller's image info flag.
				// setSelected is only called on a real difference.
				ImageToolFactory.this.controller.showImageInfoProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
					if (isSelected() != (Boolean)newValue) setSelected((Boolean)newValue);
				});

				setSelected(ImageToolFactory.this.controller.isShowImageInfo());
			}

			@Override
			public void selected(){
				ImageToolFactory.this.controller.setShowImageInfo(true);
			}

			@Override
			public void deselected(){
				ImageToolFactory.this.controller.setShowImageInfo(false);
			}
		};
	}

	/**
	 * Command for showing the DICOM header of the displayed DICOM object.
	 *
	 * @return the ImageTool for showing the DICOM header
	 */
	public ImageToolCommandBase showDicomHeader(){
		return new ImageToolCommandBase<FXMLImageController<?>>(ImageToolFactory.ID_SHOW_DICOM_HEADER, controller){
			{
				// Disabled while the controller has no DICOM object, so execute is only reachable
				// with one present.
				BooleanBinding noDicomObject = Bindings.isNull(getController().dicomObjectProperty());

				disableProperty().bind(noDicomObject);
			}

			@Override
			public void execute(){
				DianaGuiManagerFactory.getInstance().getGuiManager().openDicomHeader(getController().getDicomObject());
			}
		};
	}

	/**
	 * Command for showing the help for the image tools.
	 *
	 * @return the ImageTool for showing the help
	 */
	public ImageToolCommandBase showHelp(){
		return new ImageToolCommandBase<FXMLImageController<?>>(ImageToolFactory.ID_SHOW_HELP, controller){
			@Override
			public void execute(){
				FXMLImageToolsHelpController.show(ImageToolFactory.this.controller.getWindow());
			}
		};
	}

	/**
	 * Command for resetting the geometry of a ROI to a saved geometry; disabled while both are equal.
	 *
	 * @return the ImageTool for resetting the ROI
	 */
	public <G extends GeometryRO> ImageToolCommandBase roiReset(GeometricRoi<G> shapeRoi, G savedGeometry){
		return new ImageToolCommandBase<FXMLImageController<?>>(ImageToolFactory.ID_ROI_RESET, controller){
			{
				// Disabled while the current geometry equals the saved one, compared through
				// equals. Executing restores the saved object itself.
				disableProperty().bind(Bindings.equal(shapeRoi.geometryProperty(), savedGeometry));
			}

			@Override
			public void execute(){
				shapeRoi.setGeometry(savedGeometry);
			}
		};
	}
}
