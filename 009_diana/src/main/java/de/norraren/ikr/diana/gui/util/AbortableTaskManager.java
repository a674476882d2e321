package de.norraren.ikr.diana.gui.util;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Runs a task in the background while a modal dialog shows its progress; the dialog lets the user
 * abort the task.
 */
public class AbortableTaskManager {

	/**
	 * A task made of steps. Each {@link #stepDone()} counts a step and ends the task once it has
	 * been aborted.
	 */
	public static abstract class AbortableStepTask<V> extends Task<V> {

		private long steps = 0;

		@Override
		protected abstract V call() throws Exception;

		/**
		 * Counts a finished step.
		 *
		 * @throws CancellationException if the task has been aborted
		 */
		protected void stepDone() {
			steps++;
			updateMessage(steps + " Schritt(e) erledigt");
			if (isCancelled()) {
				throw new CancellationException("aborted");
			}
		}
	}

	/**
	 * Runs the task and waits until it has ended. Called on the JavaFX application thread, the
	 * dialog keeps the user interface responsive meanwhile.
	 *
	 * @return the result of the task
	 * @throws ExecutionException if the task failed or was aborted
	 */
	public static <V> V run(String title, String message, Window owner, AbortableStepTask<V> task) throws ExecutionException {
		Thread thread = new Thread(task, "AbortableTask " + title);
		thread.setDaemon(true);
		FxUtil.uiRunBlockingWithoutExceptions(() -> {
			Alert alert = new Alert(Alert.AlertType.NONE);
			alert.setTitle(title);
			alert.setHeaderText(null);
			if (owner != null && owner.isShowing()) {
				alert.initOwner(owner);
			}
			ProgressBar progressBar = new ProgressBar(-1);
			progressBar.setMaxWidth(Double.MAX_VALUE);
			Label stepLabel = new Label();
			stepLabel.textProperty().bind(task.messageProperty());
			alert.getDialogPane().setContent(new VBox(10, new Label(message), progressBar, stepLabel));
			alert.getButtonTypes().setAll(ButtonType.CANCEL);
			task.stateProperty().addListener((obs, oldState, newState) -> {
				if (newState == Worker.State.SUCCEEDED || newState == Worker.State.FAILED || newState == Worker.State.CANCELLED) {
					alert.setResult(ButtonType.OK);
					alert.close();
				}
			});
			thread.start();
			alert.showAndWait().filter(ButtonType.CANCEL::equals).ifPresent(bt -> task.cancel(true));
		});
		try {
			return task.get();
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			throw new ExecutionException(ex);
		} catch (CancellationException ex) {
			throw new ExecutionException("aborted", ex);
		}
	}
}
