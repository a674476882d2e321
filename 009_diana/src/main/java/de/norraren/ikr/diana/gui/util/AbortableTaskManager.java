package de.norraren.ikr.diana.gui.util;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;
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
	 * A task made of steps. Each {@link #stepDone()} counts a step (from any thread), shows the
	 * progress if the number of steps is known and ends the task once it has been aborted.
	 */
	public static abstract class AbortableStepTask<V> extends Task<V> {

		private final long stepCount;
		private final AtomicLong stepsDone = new AtomicLong();

		/** A task with an unknown number of steps. */
		public AbortableStepTask() {
			this(0);
		}

		/** A task with the given number of steps. */
		public AbortableStepTask(long stepCount) {
			this.stepCount = stepCount;
		}

		/**
		 * Counts a finished step.
		 *
		 * @throws CancellationException if the task has been aborted
		 */
		public void stepDone() {
			long done = stepsDone.incrementAndGet();
			if (stepCount > 0) {
				updateProgress(Math.min(done, stepCount), stepCount);
			}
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
			ProgressBar progressBar = new ProgressBar();
			progressBar.setPrefWidth(300);
			progressBar.setMaxWidth(Double.MAX_VALUE);
			progressBar.progressProperty().bind(task.progressProperty());
			alert.getDialogPane().setContent(new VBox(10, new Label(message), progressBar));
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
