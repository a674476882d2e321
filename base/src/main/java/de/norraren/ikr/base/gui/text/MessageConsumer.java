package de.norraren.ikr.base.gui.text;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.TextArea;

/**
 * Consumes messages from a BlockingQueue and appends them to a JavaFX TextArea.
 */
public class MessageConsumer {

  private final BlockingQueue<String> queue;
  private final TextArea textArea;
  private volatile boolean running = false;
  /**
   * Once stop has shut this executor down, a later start throws RejectedExecutionException, so
   * each instance runs only once.
   */
  private final ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor();

  /**
   * Must be positive; scheduleAtFixedRate rejects zero or negative periods.
   */
  private   int  updateIntervalMs            =  500;

  /**
   * Creates a MessageConsumer.
   *
   * @param queue    the source queue to drain messages from
   * @param textArea the TextArea where messages are appended
   */
  public MessageConsumer(BlockingQueue<String> queue, TextArea textArea) {
    this.queue = queue;
    this.textArea = textArea;
  }

  /**
   * Creates a MessageConsumer.
   *
   * @param queue             the source queue to drain messages from
   * @param textArea          the TextArea where messages are appended
   * @param updateIntervalMs  the interval in ms to update the UI
   */
  public MessageConsumer(BlockingQueue<String> queue, TextArea textArea, int updateIntervalMs) {
    this.queue = queue;
    this.textArea = textArea;
    this.updateIntervalMs = updateIntervalMs;
  }


  /**
   * Start periodic draining of messages into the text area.
   */
  public void start() {
    // Repeated start calls are ignored while running.
    if (running) {
      return;
    }
    running = true;

    exec.scheduleAtFixedRate(() -> {
      // Skips a tick that fires after stop has cleared the flag.
      if (!running) {
        return;
      }

      //  Drain all messages currently in the queue
      ArrayList<String> list = new ArrayList<>();
      // Takes whatever is queued right now without blocking; an empty queue ends the tick.
      queue.drainTo(list);
      if (list.isEmpty()) {
        return;
      }

      final StringBuilder sb = new StringBuilder();

      //  Join all non-null messages
      list.forEach(msg -> {
        if (msg != null) {
          sb.append(msg);
        }
      });

      // Messages are joined without separators, so each must carry its own line break.
      final String text = sb.toString();

      //  Update the text area on the FX thread, keeping the caret at the bottom if it was there
      boolean atBottom = textArea.getCaretPosition() == textArea.getLength();
      Platform.runLater(() -> {
        textArea.appendText(text);
        // The caret follows new text only if it was already at the end; otherwise the user's
        // position is kept.
        if (atBottom) {
          textArea.positionCaret(textArea.getLength());
        }
      });
    }, 0, updateIntervalMs, TimeUnit.MILLISECONDS);
  }

  /**
   * Stops the consumer and shuts down the executor immediately.
   */
  public void stop() {
    running = false;
    // Interrupts a running tick. Updates already posted with runLater still run, and messages left
    // in the queue are not appended.
    exec.shutdownNow();
  }
}
