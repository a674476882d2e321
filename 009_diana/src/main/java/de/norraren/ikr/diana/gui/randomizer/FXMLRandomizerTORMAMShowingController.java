/*
 * Shows one recorded TORMAM choice read-only. It takes the image from the choice's readout, hides
 * the reading controls, then shows the choice's structure with its saved parts filled in, at the
 * sharp frame. No click handlers are attached, and the button handlers stay the base's empty ones.
 */
package de.norraren.ikr.diana.gui.randomizer;

import de.norraren.ikr.base.gui.GuiManager;
import de.norraren.ikr.base.util.config.Config;
import de.norraren.ikr.diana.dicom.hierarchy.RandomizerDicomRoot.Patient.Study.Series.Image.Readout.ChoiceTORMAM;

import java.io.IOException;
import java.util.Objects;

import javafx.stage.Stage;

public class FXMLRandomizerTORMAMShowingController extends FXMLRandomizerTORMAMController {

    private final ChoiceTORMAM choice;

    public FXMLRandomizerTORMAMShowingController(ChoiceTORMAM choice) throws IOException {
        super(choice.getReadout().getImage());
        this.choice = Objects.requireNonNull(choice, "choice must not be null");
    }
    
    @Override
    public void init(Stage stage, Config config, GuiManager guiManager) {
        // Dropping the reading controls leaves only the rest of the bottom bar visible.
        vboxBottom.getChildren().remove(hBoxReadingOps);
        displayChoice(choice);
        showSharpFrame();
    }

}
