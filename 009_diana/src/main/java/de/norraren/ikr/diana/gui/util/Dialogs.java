/*
 * Builds and shows modal JavaFX alerts and dialogs for errors, information, warnings,
 * confirmations, choices, decisions and text prompts, returning the user's answer. Each public
 * method wraps its dialog code in a Callable passed to show, which runs it directly on the JavaFX
 * application thread or, from any other thread, queues it with Platform.runLater and blocks until
 * it returns. If building or showing the dialog throws, show logs a warning and returns the
 * method's default (null, false or -1). makeAlert and init give each dialog its title, header,
 * minimum height and an owner window, falling back to the GUI manager's root window when none is
 * passed.
 */
package de.norraren.ikr.diana.gui.util;

import de.norraren.ikr.base.gui.elements.MultiTextInputDialog;
import de.norraren.ikr.diana.gui.manager.DianaGuiManager;
import de.norraren.ikr.diana.gui.manager.DianaGuiManagerFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import javafx.util.Pair;
import javafx.util.StringConverter;

/**
 * Modal dialogs of DIANA. Every method may be called from any thread: off the JavaFX application
 * thread the dialog is shown on it and the caller waits until the dialog is closed.
 */
public class Dialogs {

	private static final Logger LOG = Logger.getLogger(Dialogs.class.getName());

	/**
	 * A text field of a text prompt: label (may be null), initial value (may be null), a regular
	 * expression every input must match while typing and one the text must match for OK.
	 */
	public static class TextPrompt {

		private final String label;
		private final String initialValue;
		/**
		 * Checked against the whole text an edit would produce; an edit whose result fails is
		 * rejected, so the field never holds non-matching text.
		 */
		private final Pattern inputPattern;
		/**
		 * Checked against the current text; while any prompt fails it, OK stays disabled.
		 */
		private final Pattern validPattern;

		private TextPrompt(String label, String initialValue, String inputRegex, String validRegex) {
			this.label = label;
			this.initialValue = initialValue;
			// Compiled once here, so a malformed regex throws PatternSyntaxException when the
			// prompt is built rather than while typing.
			this.inputPattern = inputRegex != null ? Pattern.compile(inputRegex) : null;
			this.validPattern = validRegex != null ? Pattern.compile(validRegex) : null;
		}

		public static TextPrompt of(String label, String initialValue, String inputRegex, String validRegex) {
			return new TextPrompt(label, initialValue, inputRegex, validRegex);
		}

		private boolean isInput(String text) {
			// matches() requires the whole text to match, e.g. input regex \d{0,3} accepts "12"
			// but rejects "1234"; without a pattern every input is accepted.
			return inputPattern == null || inputPattern.matcher(text).matches();
		}

		private boolean isValid(String text) {
			// Null text is validated as the empty string, so a valid regex such as .+ keeps OK
			// disabled for an empty field.
			return validPattern == null || validPattern.matcher(text != null ? text : "").matches();
		}
	}

	public static void showError(String title, String message) {
		showError(title, message, null, null);
	}

	public static void showError(String title, String message, Throwable throwable) {
		showError(title, message, throwable, null);
	}

	public static void showError(String title, String message, Window owner) {
		showError(title, message, null, owner);
	}

	/**
	 * Without a throwable a plain error is shown; with one, its full stack trace goes into a
	 * read-only, non-wrapping text area the user can expand below the message.
	 */
	public static void showError(String title, String message, Throwable throwable, Window owner) {
		show(() -> {
			Alert alert = makeAlert(Alert.AlertType.ERROR, title, null, message, owner);
			if (throwable != null) {
				StringWriter sw = new StringWriter();
				throwable.printStackTrace(new PrintWriter(sw));
				TextArea textArea = new TextArea(sw.toString());
				textArea.setEditable(false);
				textArea.setWrapText(false);
				textArea.setPrefRowCount(15);
				alert.getDialogPane().setExpandableContent(new VBox(new Label("Details:"), textArea));
			}
			alert.showAndWait();
			// The null return only satisfies the Callable passed to show.
			return null;
		}, null);
	}

	public static void showInfo(String title, String message) {
		show(() -> {
			// No owner is passed, so init falls back to the root window.
			makeAlert(Alert.AlertType.INFORMATION, title, null, message, null).showAndWait();
			return null;
		}, null);
	}

	public static void showInfo(String title, Node content) {
		showInfo(title, content, null);
	}

	public static void showInfo(String title, Node content, Window owner) {
		show(() -> {
			Alert alert = makeAlert(Alert.AlertType.INFORMATION, title, null, null, owner);
			// The node replaces the alert's text content; the alert is resizable so large content
			// can be enlarged.
			alert.getDialogPane().setContent(content);
			alert.setResizable(true);
			alert.showAndWait();
			return null;
		}, null);
	}

	public static void showWarning(String title, String message) {
		showWarning(title, message, null);
	}

	public static void showWarning(String title, String message, Window owner) {
		show(() -> {
			makeAlert(Alert.AlertType.WARNING, title, null, message, owner).showAndWait();
			return null;
		}, null);
	}

	public static boolean askForConfirmation(String title, String message) {
		return askForConfirmation(title, message, null);
	}

	public static boolean askForConfirmation(String title, String message, Window owner) {
		return show(() -> {
			Alert alert = makeAlert(Alert.AlertType.CONFIRMATION, title, null, message, owner);
			// Only the OK button counts as confirmation; Cancel, closing the window or a failure
			// caught in show all give false.
			return alert.showAndWait().filter(ButtonType.OK::equals).isPresent();
		}, false);
	}

	public static boolean askForConfirmation(String title, Node content) {
		return show(() -> {
			Alert alert = makeAlert(Alert.AlertType.CONFIRMATION, title, null, null, null);
			alert.getDialogPane().setContent(content);
			alert.setResizable(true);
			return alert.showAndWait().filter(ButtonType.OK::equals).isPresent();
		}, false);
	}

	/**
	 * @return the chosen item, or null if the dialog was cancelled
	 */
	public static <T> T askForChoice(String title, String message, String header, Window owner, T defaultChoice, List<T> choices) {
		return askForChoice(title, message, header, owner, defaultChoice, choices, null);
	}

	/**
	 * @param label text shown for an item (null: its toString())
	 * @return the chosen item, or null if the dialog was cancelled
	 */
	public static <T> T askForChoice(String title, String message, String header, Window owner, T defaultChoice, List<T> choices, Function<T, String> label) {
		return show(() -> {
			Dialog<T> dialog = new Dialog<>();
			init(dialog, title, header, owner);
			ComboBox<T> comboBox = new ComboBox<>();
			comboBox.getItems().setAll(choices);
			comboBox.setMaxWidth(Double.MAX_VALUE);
			if (label != null) {
				comboBox.setConverter(new StringConverter<T>() {
					@Override
					public String toString(T item) {
						// A null item, such as an empty combo box value, renders as empty text
						// instead of reaching the label function.
						return item != null ? label.apply(item) : "";
					}

					@Override
					public T fromString(String string) {
						// The combo box is not editable, so typed strings never need converting
						// back.
						return null;
					}
				});
			}
			// A non-null default is selected as given; otherwise the first choice is preselected,
			// and an empty list leaves the value null.
			if (defaultChoice != null) {
				comboBox.setValue(defaultChoice);
			} else if (!choices.isEmpty()) {
				comboBox.setValue(choices.get(0));
			}
			Label messageLabel = new Label(message);
			messageLabel.setWrapText(true);
			VBox box = new VBox(10, messageLabel, comboBox);
			dialog.getDialogPane().setContent(box);
			dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
			// OK is disabled while nothing is selected, so OK never yields a null result.
			dialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(comboBox.valueProperty().isNull());
			// Every other button maps to null, which showAndWait reports as an empty Optional and
			// orElse turns back into null.
			dialog.setResultConverter(bt -> ButtonType.OK.equals(bt) ? comboBox.getValue() : null);
			return dialog.showAndWait().orElse(null);
		}, null);
	}

	/**
	 * @return index of the pressed button in buttons, or -1 if the dialog was closed otherwise
	 */
	public static int askForDecision(String title, String message, String header, ButtonType[] buttons, Window owner) {
		return show(() -> {
			Alert alert = makeAlert(Alert.AlertType.CONFIRMATION, title, header, message, owner);
			// setAll replaces the alert's default buttons with exactly the given ones.
			alert.getButtonTypes().setAll(buttons);
			Optional<ButtonType> pressed = alert.showAndWait();
			// indexOf compares with equals, so pressing the third button gives 2; no result gives
			// -1.
			return pressed.isPresent() ? Arrays.asList(buttons).indexOf(pressed.get()) : -1;
		}, -1);
	}

	/**
	 * @return the entered text, or null if the dialog was cancelled
	 */
	public static String promptForText(String title, String message, String header, Window owner, TextPrompt prompt, Node graphic, boolean cancellable) {
		List<String> values = promptForText(title, message, header, owner, Arrays.asList(prompt), graphic, cancellable);
		// Unwraps the first, and only, entered text.
		return values != null ? values.get(0) : null;
	}

	/**
	 * @return the entered texts in the order of the prompts, or null if the dialog was cancelled
	 */
	public static List<String> promptForText(String title, String message, String header, Window owner, List<TextPrompt> prompts, Node graphic, boolean cancellable) {
		return show(() -> {
			List<Pair<String, String>> fields = new ArrayList<>();
			for (TextPrompt prompt : prompts) {
				// Null initial values become empty strings; the label is passed as it is, null
				// included.
				fields.add(new Pair<>(prompt.label, prompt.initialValue != null ? prompt.initialValue : ""));
			}
			MultiTextInputDialog dialog = new MultiTextInputDialog(fields);
			init(dialog, title, header, owner);
			dialog.setContentText(message);
			dialog.setGraphic(graphic);
			if (!cancellable) {
				// Removing Cancel leaves the user no button that cancels the dialog.
				dialog.getDialogPane().getButtonTypes().remove(ButtonType.CANCEL);
			}
			// Starts from a constant false and ORs in one invalid-flag per prompt below, so OK is
			// disabled while any field fails its valid regex; with no valid regexes it stays
			// enabled.
			BooleanBinding invalid = Bindings.createBooleanBinding(() -> false);
			for (int i = 0; i < prompts.size(); i++) {
				TextPrompt prompt = prompts.get(i);
				// Editor i belongs to prompt i because the fields were built in prompt order.
				TextField field = dialog.getEditor(i);
				// Returning null rejects the edit; getControlNewText is the full text after it,
				// e.g. typing "a" into "12" under \d* is refused.
				field.setTextFormatter(new TextFormatter<String>(change -> prompt.isInput(change.getControlNewText()) ? change : null));
				// Each binding depends on its field's textProperty, so it recomputes on every
				// edit.
				invalid = invalid.or(Bindings.createBooleanBinding(() -> !prompt.isValid(field.getText()), field.textProperty()));
			}
			// Bound rather than set, so OK re-enables as soon as every text becomes valid.
			dialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(invalid);
			return dialog.showAndWait().orElse(null);
		}, null);
	}

	/**
	 * A null message leaves the alert without content text; callers passing null set their own
	 * content node.
	 */
	private static Alert makeAlert(Alert.AlertType type, String title, String header, String message, Window owner) {
		Alert alert = new Alert(type);
		init(alert, title, header, owner);
		alert.setContentText(message);
		return alert;
	}

	private static void init(Dialog<?> dialog, String title, String header, Window owner) {
		dialog.setTitle(title);
		dialog.setHeaderText(header);
		// Keeps the pane from shrinking below its preferred height, so multi-line text is not
		// truncated.
		dialog.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		Window ownerWindow = owner != null ? owner : getRootWindow();
		// An owner is set only when that window is currently showing; otherwise the dialog stays
		// unowned.
		if (ownerWindow != null && ownerWindow.isShowing()) {
			dialog.initOwner(ownerWindow);
		}
	}

	private static Window getRootWindow() {
		try {
			DianaGuiManager guiManager = DianaGuiManagerFactory.getInstance().getGuiManager();
			return guiManager != null ? guiManager.getRootWindow() : null;
		} catch (RuntimeException ex) {
			return null;
		}
	}

	/**
	 * Runs the dialog code on the JavaFX application thread and waits for it.
	 */
	private static <T> T show(Callable<T> dialogCode, T dflt) {
		try {
			// On the FX thread the code runs inline; showAndWait there runs a nested event loop,
			// so the interface keeps responding.
			if (Platform.isFxApplicationThread()) {
				return dialogCode.call();
			}
			// The FutureTask carries the result or exception back; get blocks the caller until the
			// dialog code has finished on the FX thread.
			FutureTask<T> task = new FutureTask<>(dialogCode);
			Platform.runLater(task);
			return task.get();
		} catch (Exception ex) {
			// The interrupt flag is restored so the caller can still see the interruption.
			if (ex instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			// Exceptions from get and exceptions thrown by the dialog code itself all end here,
			// turning into the default value.
			LOG.log(Level.WARNING, "Failed to show dialog", ex);
			return dflt;
		}
	}
}
