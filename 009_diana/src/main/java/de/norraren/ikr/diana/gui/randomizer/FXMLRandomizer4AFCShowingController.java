/*
 * Shows one recorded choice without taking answers. It reuses the base layout, removes the row of
 * reading controls, and displays the choice with its result borders at the image's sharp frame.
 */
package de.norraren.ikr.diana.gui.randomizer;

import de.norraren.ikr.base.gui.GuiManager;
import de.norraren.ikr.base.util.config.Config;
import de.norraren.ikr.diana.dicom.hierarchy.RandomizerDicomRoot;

import java.io.IOException;
import java.util.Objects;

import javafx.stage.Stage;

public class FXMLRandomizer4AFCShowingController extends FXMLRandomizer4AFCController {

	private final RandomizerDicomRoot.Patient.Study.Series.Image.Readout.ChoiceAFC choice;

	public FXMLRandomizer4AFCShowingController(RandomizerDicomRoot.Patient.Study.Series.Image.Readout.ChoiceAFC choice) throws IOException {
		super(choice.getReadout().getImage());

		this.choice = Objects.requireNonNull(choice, "choice must not be null");
	}

	@Override
	public void init(Stage stage, Config config, GuiManager guiManager) {
		// Removing this row hides the reading buttons, so no answer can be entered in this view.
		vboxBottom.getChildren().remove(hBoxReadingOps);
		
		displayChoice(choice, true);
		showSharpFrame();
	}
}
