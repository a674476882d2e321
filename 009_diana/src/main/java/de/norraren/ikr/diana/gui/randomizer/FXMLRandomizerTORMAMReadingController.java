/*
 * Runs a full TORMAM reading of one image. It checks that both the readout mode and the phantom
 * are TORMAM, queues the ROI names, asks for an optional comment, and then shows the ROIs one by
 * one. On each continue it records the clicked parts and how long the ROI was shown. After the
 * last ROI it marks the readout completed and closes the window.
 */
package de.norraren.ikr.diana.gui.randomizer;

import de.norraren.ikr.base.gui.GuiManager;
import de.norraren.ikr.base.util.config.Config;
import de.norraren.ikr.diana.dicom.hierarchy.RandomizerDicomRoot.Patient.Study.Series.Image;
import de.norraren.ikr.diana.dicom.hierarchy.RandomizerDicomRoot.Patient.Study.Series.Image.Readout;
import de.norraren.ikr.diana.dicom.hierarchy.RandomizerDicomRoot.Patient.Study.Series.Image.Readout.ChoiceTORMAM;
import de.norraren.ikr.diana.dicom.hierarchy.RandomizerDicomRoot.RoiName;
import de.norraren.ikr.diana.gui.manager.DianaGuiManagerFactory;
import de.norraren.ikr.diana.gui.util.Dialogs;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;

import javafx.event.ActionEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.shape.Shape;
import javafx.stage.Stage;

public class FXMLRandomizerTORMAMReadingController extends FXMLRandomizerTORMAMController {

    /**
     * Fixes the order in which ROIs are presented: all fiber entries, then mass, then calc, each
     * list built from its type and six numbers.
     */
    private static final List<List<RoiName>> ROI_NAMES = Arrays.asList(
            RoiName.listOf("fiber", "1", "2", "3", "4", "5", "6"),
            RoiName.listOf("mass", "1", "2", "3", "4", "5", "6"),
            RoiName.listOf("calc", "1", "2", "3", "4", "5", "6")
    );
    
    private final List<RoiName> rois;
    /**
     * A forward-only iterator over rois, so each ROI is shown once and a reading can't step back.
     */
    private final ListIterator<RoiName> roisIterator;
    private final Readout readout;
    
    /**
     * Null until the first nextChoice, so saveChoice does nothing if continue fires before init
     * has run.
     */
    private ChoiceTORMAM currentChoice;
    /**
     * Milliseconds when the current choice was shown; subtracted in saveChoice to get its
     * duration.
     */
    private long displayBeginTimestamp;
    
    public FXMLRandomizerTORMAMReadingController(Image image) throws IOException {
        super(image);
        // A readout mode or phantom other than "TORMAM" throws here, before any readout is created
        // on the image.
        final String readoutMode = image.getReadoutMode();
        if (!"TORMAM".equals(readoutMode)) {
            throw new RuntimeException("Unsupported readout mode: " + (readoutMode != null ? readoutMode : "NULL"));
        }
        final String phantomName = image.getPhantomName();
        if (!"TORMAM".equals(phantomName)) {
            throw new RuntimeException("Unsupported phantom: " + (phantomName != null ? phantomName : "NULL"));
        }
        rois = new ArrayList<>();
        for (List<RoiName> roiList : ROI_NAMES) {
            rois.addAll(roiList);
        }
        roisIterator = rois.listIterator();
        // The readout is created when the controller is built, stamped with the current time.
        readout = image.createReadout(LocalDateTime.now());
    }

    @Override
    public void init(Stage stage, Config config,  GuiManager guiManager) {
        // The comment may be empty or up to 100 characters drawn from letters, digits, space and .
        // , _ + % -.
        final String readoutComment = Dialogs.promptForText(
                "Kommentar",
                "Bitte Kommentar für die Auswertung eingeben (optional):",
                null,
                DianaGuiManagerFactory.getInstance().getGuiManager().getRootWindow(),
                Dialogs.TextPrompt.of(
                        null, null,
                        "^[A-Za-z0-9 .,_+%-]{0,100}$",
                        "^[A-Za-z0-9 .,_+%-]{0,100}$"
                ),
                null,
                false
        );
        readout.setComment(readoutComment);
        for (Map<String, Shape> shapes : choicesShapes.values()) {
            for (Shape shape : shapes.values()) {
                // Only a primary-button click toggles a shape; other buttons leave the selection
                // unchanged.
                shape.setOnMouseClicked(event -> {
                    if (event.getButton() == MouseButton.PRIMARY) {
                        toggleShapeSelected(shape);
                    }
                });
            }
        }
        // The first ROI is shown only after the comment prompt returns.
        nextChoice();
    }

    @Override
    protected void handleButtonCancelAction(ActionEvent event) {
        // Cancel closes without setting completed, so a cancelled readout stays incomplete.
        close();
    }

    @Override
    protected void handleButtonContinueAction(ActionEvent event) {
        saveChoice();
    }

    /**
     * Adds the part names only for the current ROI type's selected shapes, ignoring other types.
     * Duration is end minus begin: shown at 10000 ms and continued at 13500 ms gives 3500.
     */
    private void saveChoice() {
        if (currentChoice != null) {
            final long displayEndTimestamp = System.currentTimeMillis();
            final RoiName roiName =  currentChoice.getSignal();
            if (roiName != null) {
                final String roiType = roiName.getType();
                if (roiType != null) {
                    final Map<String, Shape> shapes = choicesShapes.get(roiType);
                    if (shapes != null) {
                        for (Entry<String, Shape> shapeEntry : shapes.entrySet()) {
                            final String name = shapeEntry.getKey();
                            final Shape shape = shapeEntry.getValue();
                            if (isShapeSelected(shape)) {
                                currentChoice.getVisibleParts().add(name);
                            }
                        }
                    }
                }
            }
            currentChoice.setDuration(displayEndTimestamp - displayBeginTimestamp);
            nextChoice();
        }
    }

    private void nextChoice() {
        if (roisIterator.hasNext()) {
            final RoiName roiName = roisIterator.next();
            // The cast relies on this readout creating TORMAM choices.
            currentChoice = (ChoiceTORMAM) readout.createNextChoice();
            currentChoice.setSignal(roiName);
            displayChoice(currentChoice);
            // Called after displayChoice because that replaces the view's frameset.
            showSharpFrame();
            // Timing starts only after the display is set up, so loading time isn't counted in the
            // duration.
            displayBeginTimestamp = System.currentTimeMillis();
        } else {
            readout.setCompleted(true);
            close();
        }
    }

}
