package de.norraren.ikr.diana.gui.main;

import de.norraren.ikr.base.gui.FxBaseController;
import de.norraren.ikr.base.gui.GuiManager;
import de.norraren.ikr.base.util.config.Config;
import de.norraren.ikr.diana.core.model.Result;
import de.norraren.ikr.diana.gui.elements.DianaIconFactory;
import de.norraren.ikr.diana.gui.manager.DianaGuiManagerFactory;
import de.norraren.ikr.diana.gui.util.Dialogs;
import de.norraren.ikr.diana.gui.util.FxUtil;
import de.norraren.ikr.diana.image.analyzermodule.NextActionAnalyze;
import de.norraren.ikr.diana.image.analyzermodule.NextActionShow;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.input.KeyEvent;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import jiconfont.icons.font_awesome.FontAwesome;

/**
 * An abstract base class for controllers of analyzer module windows that work on a {@link Result} without displaying
 * an image.
 *
 * <p>
 * The window may be given a FX {@link Window} object as owner. In that case it is opened window modal on top of the
 * owner window.
 *
 * <p>
 * This class contains a number of static initializer methods to help implement the continue/cancel logic of a module.
 *
 * @param <N> The type of next action.
 */
public abstract class FXMLAnalyzerModuleWithoutImageController<N> implements FxBaseController {

	private static final DianaIconFactory ICON_FACTORY = DianaIconFactory.getInstance();

	private final String fxmlFileBasename;
	private final StringProperty windowTitle;
	private final Result result;
	private final Window owner;

	private Window window;
	private N nextAction;

	/**
	 * Creates a new controller with the given title and owner.
	 *
	 * @param fxmlFileBasename Basename of the fxml, e.g. "FXMLMyModuleWindow".
	 * @param windowTitle      The initial window title string.
	 * @param result           The dataset the module will work on.
	 * @param owner            The owner window or {@code null}.
	 */
	public FXMLAnalyzerModuleWithoutImageController(String fxmlFileBasename, String windowTitle, Result result, Window owner) {
		this.fxmlFileBasename = fxmlFileBasename;
		this.windowTitle = new SimpleStringProperty(windowTitle);
		this.result = result;
		this.owner = owner;
	}

	/**
	 * Creates a new controller with the given title and without owner.
	 *
	 * @param fxmlFileBasename Basename of the fxml, e.g. "FXMLMyModuleWindow".
	 * @param windowTitle      The initial window title string.
	 * @param result           The dataset the module will work on.
	 */
	public FXMLAnalyzerModuleWithoutImageController(String fxmlFileBasename, String windowTitle, Result result) {
		this(fxmlFileBasename, windowTitle, result, null);
	}

	/**
	 * Finishes initialization of the given controller by registering key listeners to be notified when the user
	 * requests the next/previous dataset/result to be displayed.
	 *
	 * @param controller The controller to complete intitialization for.
	 */
	public static void initNextActionShow(FXMLAnalyzerModuleWithoutImageController<NextActionShow> controller) {
		// Call only after init, because window is null until then. The filter does not consume the
		// event: arrow keys still reach the focused control and every other key passes unchanged.
		// Up/Left means previous and Down/Right means next.
		controller.window.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			NextActionShow nextAction = null;
			switch (event.getCode()) {
				case UP:
				case LEFT:
					nextAction = NextActionShow.SHOW_PREV;
					break;
				case DOWN:
				case RIGHT:
					nextAction = NextActionShow.SHOW_NEXT;
					break;
			}
			if (nextAction != null) {
				controller.hideWithNextAction(nextAction);
			}
		});
	}

	/**
	 * Finishes initialization of the given controller by defining the buttons used to continue or abort the analysis.
	 * The passed buttons must exist but are not added by this method to the module window. Their graphics are
	 * replaced by default icons.
	 *
	 * @param controller             The controller to complete intitialization for.
	 * @param buttonContinue         The button used to continue the analysis.
	 * @param enableContinue         Enables the continue button, or {@code null} to keep it always enabled.
	 * @param onContinue             Handler that is called when the user requested to continue. If this returns
	 *                               {@code true}, the analysis is continued, else not.
	 * @param buttonAbort            The button used to abort the analysis.
	 * @param enableAbort            Enables the abort button, or {@code null} to keep it always enabled.
	 * @param onAbort                A supplier that is called when the user requested to abort the analysis. Aborting
	 *                               is canceled if {@code null} is returned, else the returned next action will be
	 *                               passed to the calling code.
	 */
	public static void initNextActionAnalyze(
		FXMLAnalyzerModuleWithoutImageController<NextActionAnalyze> controller,
		Button buttonContinue,
		ObservableBooleanValue enableContinue,
		BooleanSupplier onContinue,
		Button buttonAbort,
		ObservableBooleanValue enableAbort,
		Supplier<NextActionAnalyze> onAbort
	) {
		// Enter fires the default button and Escape fires the cancel button, so both keys follow
		// the same paths as clicks.
		buttonContinue.setDefaultButton(true);
		buttonAbort.setCancelButton(true);
		buttonContinue.setGraphic(ICON_FACTORY.getFxIconNode(FontAwesome.ANGLE_DOUBLE_RIGHT));
		buttonAbort.setGraphic(ICON_FACTORY.getFxIconNode(FontAwesome.TIMES));
		if (enableContinue != null) {
			// Once disableProperty is bound, setting it directly throws. Enabling can then only
			// change through the observable.
			buttonContinue.disableProperty().bind(Bindings.not(enableContinue));
		}
		if (enableAbort != null) {
			buttonAbort.disableProperty().bind(Bindings.not(enableAbort));
		}
		buttonContinue.setOnAction(event -> {
			// Continue hides the window without touching the next action. It stays null unless
			// something else set it. A false from onContinue keeps the window open.
			if ((enableContinue == null || enableContinue.get()) && (onContinue == null || onContinue.getAsBoolean())) {
				FxUtil.uiRun(() -> controller.window.hide());
			}
		});
		// Abort fires a close request instead of hiding the window. The button and the window's
		// own close control then share the filter below.
		buttonAbort.setOnAction(event -> FxUtil.uiRun(
			() -> controller.window.fireEvent(new WindowEvent(controller.window, WindowEvent.WINDOW_CLOSE_REQUEST))
		));
		// Being a filter, this runs before close-request handlers. Consuming the event cancels the
		// close, and returning without consuming lets the window close.
		controller.window.addEventFilter(WindowEvent.WINDOW_CLOSE_REQUEST, event -> {
			if (enableAbort == null || enableAbort.get()) {
				// Call user provided abort method or ask the user if all subsequent analyses should be aborted
				Supplier<NextActionAnalyze> handler = (onAbort != null ? onAbort : defaultOnAbortAnalyzeHandler());
				NextActionAnalyze nextAction = handler.get();
				if (nextAction != null) {
					// The next action must be stored before the window closes, so that code
					// reading it after show returns sees it.
					controller.setNextAction(nextAction);
					return;
				}
			}
			// Cancel window close request if the abort handler returned null or if aborting is disabled
			event.consume();
		});
	}

	/**
	 * Finishes initialization of the given controller by defining the buttons used to continue or abort the analysis.
	 * The abort button is always enabled and uses the default abort handler.
	 *
	 * @param controller     The controller to complete intitialization for.
	 * @param buttonContinue The button used to continue the analysis.
	 * @param enableContinue Enables the continue button, or {@code null} to keep it always enabled.
	 * @param onContinue     Handler that is called when the user requested to continue.
	 * @param buttonAbort    The button used to abort the analysis.
	 */
	public static void initNextActionAnalyze(
		FXMLAnalyzerModuleWithoutImageController<NextActionAnalyze> controller,
		Button buttonContinue,
		ObservableBooleanValue enableContinue,
		BooleanSupplier onContinue,
		Button buttonAbort
	) {
		initNextActionAnalyze(controller, buttonContinue, enableContinue, onContinue, buttonAbort, null, null);
	}

	/**
	 * Finishes initialization of the given controller by defining the buttons used to continue or abort the analysis.
	 * Both buttons are always enabled and the default abort handler is used.
	 *
	 * @param controller     The controller to complete intitialization for.
	 * @param buttonContinue The button used to continue the analysis.
	 * @param buttonAbort    The button used to abort the analysis.
	 */
	public static void initNextActionAnalyze(
		FXMLAnalyzerModuleWithoutImageController<NextActionAnalyze> controller,
		Button buttonContinue,
		Button buttonAbort
	) {
		initNextActionAnalyze(controller, buttonContinue, null, null, buttonAbort);
	}

	/**
	 * The order of the choice array must match the switch. Index 0 ("do not abort") and any other
	 * returned value give null, which cancels the close.
	 */
	private static Supplier<NextActionAnalyze> defaultOnAbortAnalyzeHandler() {
		return () -> {
			String title = "Abbruch der Analyse";
			String message = "Möchten Sie nur die aktuelle Analyse oder auch alle folgenden Analysen abbrechen?";
			ButtonType[] choices = new ButtonType[]{
				new ButtonType("Nicht abbrechen"),
				new ButtonType("Alle Analysen abbrechen"),
				new ButtonType("Aktuelle Analyse abbrechen"),
			};
			int decision = Dialogs.askForDecision(title, message, null, choices, null);

			switch (decision) {
				case 1: return NextActionAnalyze.ABORT_ALL;
				case 2: return NextActionAnalyze.ABORT_THIS;
				default: return null;
			}
		};
	}

	/**
	 * See {@link Stage#titleProperty}.
	 */
	public String getWindowTitle() {
		return windowTitle.get();
	}

	/**
	 * See {@link Stage#titleProperty}.
	 */
	public void setWindowTitle(String windowTitle) {
		this.windowTitle.set(windowTitle);
	}

	/**
	 * See {@link Stage#titleProperty}.
	 */
	public StringProperty windowTitleProperty() {
		return windowTitle;
	}

	/**
	 * Returns the {@link Result} this module works on.
	 */
	public Result getResult() {
		return result;
	}

	/**
	 * Returns the window this module is bound to. This will return {@code null} before {@link #init} has been called
	 * on the module.
	 */
	public Window getWindow() {
		return window;
	}

	/**
	 * The next action of the user or {@code null} if no action has been chosen yet.
	 *
	 * @return The next action or {@code null}.
	 */
	public N getNextAction() {
		return nextAction;
	}

	/**
	 * Use to set the next action desired by the user.
	 * @param nextAction
	 */
	protected void setNextAction(N nextAction) {
		this.nextAction = nextAction;
	}

	/**
	 * Binds the window title, sets the owner if one was given and calls {@link #initialize} and {@link #customize}.
	 */
	@Override
	public void init(Stage stage, Config config, GuiManager guiManager) {
		// The window is stored first because the static init helpers and hideWithNextAction
		// dereference it.
		window = stage;
		// Because the title is bound, stage.setTitle throws from now on. Change the title through
		// windowTitle.
		stage.titleProperty().bind(windowTitle);

		// Set owner and modality if an owner is set
		if (owner != null) {
			// JavaFX allows owner and modality to be set only before the stage is first shown.
			// This must happen here in init.
			stage.initOwner(owner);
			stage.initModality(Modality.WINDOW_MODAL);
		}

		// Initialize UI specific stuff
		try {
			// Checked exceptions from subclasses are wrapped in a RuntimeException, while runtime
			// exceptions pass through unchanged.
			initialize();
			customize();
			// Both handlers run on every WINDOW_SHOWN, and the cursor is reset to the default
			// after the subclass hook.
			stage.addEventHandler(WindowEvent.WINDOW_SHOWN, event -> onWindowShown(event));
			stage.addEventHandler(WindowEvent.WINDOW_SHOWN, event -> FxUtil.setCursor(Cursor.DEFAULT));
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Called by {@link #init}.
	 *
	 * <p>
	 * Use the method to initialize the view. Use the class's constructor for non-graphic-related initialization stuff.
	 */
	protected abstract void initialize() throws Exception;

	/**
	 * Called by {@link #init} after {@link #initialize}.
	 *
	 * <p>
	 * Use the method to customize the UI.
	 */
	protected abstract void customize() throws Exception;

	/**
	 * Method called when the FX {@link WindowEvent#WINDOW_SHOWN} event is fired.
	 */
	protected void onWindowShown(WindowEvent event) {
	}

	/**
	 * Opens the module window via the GUI manager. The call is run on the FX UI thread and blocks until it is done.
	 *
	 * @throws Exception
	 * @throws RuntimeException
	 */
	public void show() throws Exception, RuntimeException {
		// This blocks the calling thread until the GUI manager call has returned on the FX thread.
		// Do not call it from the FX thread if uiRunBlocking would wait on itself.
		FxUtil.uiRunBlocking(() -> {
			DianaGuiManagerFactory.getInstance().getGuiManager().openAnalyzerModuleWithoutImage(this, fxmlFileBasename);
			return null;
		});
	}

	/**
	 * Calls {@link #show} and returns the {@link #getNextAction next action} set by this window.
	 */
	public N showAndReturnNextAction() throws Exception, RuntimeException {
		show();
		// This returns whatever next action is set when show returns, or null if none was chosen.
		return getNextAction();
	}

	/**
	 * Sets the chosen next action, then hides the window.
	 */
	protected void hideWithNextAction(N nextAction) {
		setNextAction(nextAction);
		// The next action is set synchronously, before the hide is queued, so it is visible as
		// soon as the window is hidden.
		FxUtil.uiRun(() -> window.hide());
	}
}
