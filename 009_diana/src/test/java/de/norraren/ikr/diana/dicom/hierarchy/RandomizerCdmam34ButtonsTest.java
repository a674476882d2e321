/*
 * Loads the CDMAM 3.4 reading FXML with Answers as its controller, shows it, turns the #roiFsv
 * view by 90° and clicks the centre of each side node of #borderPane4AFC with a Robot. The order
 * of the clicks, top, right, bottom, left, maps to the handlers N, E, S, W, so the expected record
 * is "NESW"; a click taken by the turned view drops its letter. All scene work runs on the FX
 * thread through onFx.
 */
package de.norraren.ikr.diana.dicom.hierarchy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.norraren.ikr.diana.gui.manager.ImageStoreTasksTest;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The CDMAM 3.4 reading window (headless JavaFX): with the ROI view turned by 90° (a field of
 * rotation 90 or 270) a click on each of the four side buttons reaches that button.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class RandomizerCdmam34ButtonsTest {

    @Test
    void sideButtonsTakeClicksOverTheRotatedView() throws Exception {
        ImageStoreTasksTest.startFxHeadless();
        Answers answers = new Answers();
        BorderPane sides = onFx(() -> {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/FXMLRandomizerCDMAM34.fxml"));
            // The controller must be set before load, because FXMLLoader resolves the onAction
            // handlers against it; Answers therefore offers every handler the FXML names, even the
            // ones it ignores.
            loader.setController(answers);
            Parent root = loader.load();
            Stage stage = new Stage();
            // narrower than high, as beside the scheme grid: turned, the view reaches over "Links" and "Rechts"
            stage.setScene(new Scene(root, 400, 700));
            stage.show();
            // Turned only after show, so the view already has its laid-out size when it is rotated
            // over the side buttons.
            root.lookup("#roiFsv").setRotate(90.0);
            return (BorderPane) root.lookup("#borderPane4AFC");
        });
        try {
            for (Node button : new Node[] {sides.getTop(), sides.getRight(), sides.getBottom(), sides.getLeft()}) {
                onFx(() -> {
                    // The centre of the layout bounds is converted to screen coordinates, because
                    // the Robot moves in screen space.
                    Point2D centre = button.localToScreen(button.getLayoutBounds().getCenterX(), button.getLayoutBounds().getCenterY());
                    Robot robot = new Robot();
                    robot.mouseMove(centre);
                    robot.mouseClick(MouseButton.PRIMARY);
                    return null;
                });
                // The empty task queues behind the click's events, so it completes only after they
                // are handled and before the next button is clicked.
                onFx(() -> null);
            }
            assertEquals("NESW", onFx(() -> answers.chosen.toString()));
        } finally {
            // The stage is hidden even after a failed assertion, so the FX thread does not keep a
            // stray window for later tests.
            onFx(() -> {
                sides.getScene().getWindow().hide();
                return null;
            });
        }
    }

    /** Stands in for the reading controller: notes each side chosen. */
    public static class Answers {
        /**
         * Filled on the FX thread by the handlers and read there too, via onFx.
         */
        final StringBuilder chosen = new StringBuilder();

        public void handleButtonChoiceNAction() { chosen.append('N'); }
        public void handleButtonChoiceEAction() { chosen.append('E'); }
        public void handleButtonChoiceSAction() { chosen.append('S'); }
        public void handleButtonChoiceWAction() { chosen.append('W'); }
        public void handleButtonInvisibleAction() { }
        public void handleButtonCancelAction() { }
    }

    /**
     * Runs code on the FX thread and waits up to 20 s; a failure inside comes back as an
     * ExecutionException, and a hang as a TimeoutException.
     */
    private static <T> T onFx(Callable<T> code) throws Exception {
        FutureTask<T> task = new FutureTask<>(code);
        Platform.runLater(task);
        return task.get(20, TimeUnit.SECONDS);
    }
}
