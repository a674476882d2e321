/*
 * Shows one row per running task in a shared HBox: an icon label beside a progress bar with its
 * caption. getProgressBar builds a row and returns the bar, which callers then use as the handle
 * for setProgressBarIcon, setProgressBarText and removeProgressBar. Three maps keyed by that bar
 * find the row and its labels. They are guarded by the progressBoxes monitor, while every
 * scene-graph change is posted to the JavaFX application thread with Platform.runLater, so callers
 * may use any thread.
 */
package de.norraren.ikr.diana.gui.manager;

import de.norraren.ikr.diana.gui.elements.DianaIconFactory;

import java.util.HashMap;

import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import jiconfont.IconCode;

public class ProgressBarManager {

    private final HBox progressBoxArea;
    /**
     * Also serves as the lock for all three maps, which are always updated together.
     */
    private final HashMap<ProgressBar, HBox> progressBoxes;
    private final HashMap<ProgressBar, Label> progressIconLabels;
    private final HashMap<ProgressBar, Label> progressTextLabels;

    public ProgressBarManager(HBox progressBoxArea) {

        this.progressBoxArea = progressBoxArea;

        progressBoxes = new HashMap<>();
        progressIconLabels = new HashMap<>();
        progressTextLabels = new HashMap<>();
    }

    public ProgressBar getProgressBar(String name, IconCode iconCode) {

        HBox progressBox = new HBox();
        progressBox.setSpacing(8);
        progressBox.alignmentProperty().setValue(Pos.CENTER);

        VBox vBox = new VBox();

        Label iconLabel = new Label();
        DianaIconFactory iconNodeFactory = DianaIconFactory.getInstance();
        iconLabel.setGraphic(iconNodeFactory.getFxIconNode(iconCode, 32));

        ProgressBar progressBar = new ProgressBar();
        progressBar.setPrefWidth(200);

        Label progressLabel = new Label(name);

        vBox.getChildren().addAll(progressBar, progressLabel);
        progressBox.getChildren().addAll(iconLabel, vBox);

        // The bar is registered before the row is shown, so setters called right after this method
        // already find its labels.
        synchronized (progressBoxes) {
            progressBoxes.put(progressBar, progressBox);
            progressIconLabels.put(progressBar, iconLabel);
            progressTextLabels.put(progressBar, progressLabel);
        }
        
        // The row appears later on the FX thread; runLater tasks run in posting order, so setter
        // updates queued after this call apply after the row is added.
        Platform.runLater(() -> progressBoxArea.getChildren().add(progressBox));
        
        return progressBar;
    }

    public void removeProgressBar(ProgressBar progressBar) {

        HBox progressBox;
        synchronized (progressBoxes) {
            progressBox = progressBoxes.get(progressBar);
        }

        // Removal runs in two 100 ms steps on the FX thread: first a fade to transparent, then a
        // width collapse, and only then the row leaves the area.
        Platform.runLater(() -> {
            FadeTransition fadeTransition = new FadeTransition(Duration.millis(100), progressBox);
            fadeTransition.setFromValue(1.0);
            fadeTransition.setToValue(0.0);
            fadeTransition.play();

            // after fading out, collapse the box width and then remove it
            fadeTransition.setOnFinished(e -> {
                Timeline timeline = new Timeline();
                // Min, pref and max width are pinned to the current width at time zero and all
                // three animated to 0, so neighbouring rows slide into the gap; changing pref
                // alone would let the min width hold the row open.
                timeline.getKeyFrames().addAll(new KeyFrame(Duration.ZERO, new KeyValue(progressBox.minWidthProperty(), progressBox.getWidth()), new KeyValue(progressBox.prefWidthProperty(), progressBox.getWidth()), new KeyValue(progressBox.maxWidthProperty(), progressBox.getWidth())), new KeyFrame(Duration.millis(100), new KeyValue(progressBox.minWidthProperty(), 0), new KeyValue(progressBox.prefWidthProperty(), 0), new KeyValue(progressBox.maxWidthProperty(), 0)));
                timeline.play();

                // Map entries are dropped only after both animations end, about 200 ms later, so
                // setters called during the fade still reach the labels.
                timeline.setOnFinished(e2 -> {
                    progressBoxArea.getChildren().remove(progressBox);
                    synchronized (progressBoxes) {
                        progressBoxes.remove(progressBar);
                        progressIconLabels.remove(progressBar);
                        progressTextLabels.remove(progressBar);
                    }
                });
            });
        });
    }

    public void setProgressBarIcon(ProgressBar progressBar, IconCode iconCode) {
        
        Platform.runLater(() -> {
            DianaIconFactory iconNodeFactory = DianaIconFactory.getInstance();
            Label iconLabel;
            synchronized (progressBoxes) {
                iconLabel = progressIconLabels.get(progressBar);
            }
            // Null when the bar was never registered here or is already removed; the update then
            // does nothing.
            if (iconLabel != null) {
                iconLabel.setGraphic(iconNodeFactory.getFxIconNode(iconCode, 32));
            }
        });
    }

    public void setProgressBarText(ProgressBar progressBar, String text) {
        
        Platform.runLater(() -> {
            Label textLabel;
            synchronized (progressBoxes) {
                textLabel = progressTextLabels.get(progressBar);
            }
            // Same rule as for the icon: text for an unknown or removed bar is ignored.
            if (textLabel != null) {
                textLabel.setText(text);
            }
        });
    }
}
