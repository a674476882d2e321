/*
 * Shows a finished readout for review only. The reading controls are removed and the given choice
 * is shown with its result. Clicking any scheme field that has a recorded choice shows that choice
 * instead.
 */
package de.norraren.ikr.diana.gui.randomizer;

import de.norraren.ikr.base.gui.GuiManager;
import de.norraren.ikr.base.util.config.Config;
import de.norraren.ikr.diana.core.model.Cdmam34PartialScheme.Part.Field;
import de.norraren.ikr.diana.dicom.hierarchy.RandomizerDicomRoot.Patient.Study.Series.Image;
import de.norraren.ikr.diana.dicom.hierarchy.RandomizerDicomRoot.Patient.Study.Series.Image.Readout.ChoiceCDMAM34;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

public class FXMLRandomizerCDMAM34ShowingController extends FXMLRandomizerCDMAM34Controller {

	private final ChoiceCDMAM34 firstChoice;
	private final Map<String, ChoiceCDMAM34> allChoices;

	public FXMLRandomizerCDMAM34ShowingController(ChoiceCDMAM34 choice) throws IOException {
		super(choice.getReadout().getImage());
		this.firstChoice = Objects.requireNonNull(choice, "choice must not be null");
		this.allChoices = new HashMap<>();
		initAllChoices();
	}

	private void initAllChoices() {
		// Non-CDMAM34 choices are skipped. Keys are signal ids, which enhanceSchemeFieldPane looks
		// up by field id, and a repeated id keeps the last choice.
		for (Image.Readout.Choice choice : firstChoice.getReadout().getChoices()) {
			if (choice instanceof Image.Readout.ChoiceCDMAM34) {
				allChoices.put(choice.getSignal().getId(), (Image.Readout.ChoiceCDMAM34) choice);
			}
		}
	}

	@Override
	public void init(Stage stage, Config config, GuiManager guiManager) {

		// Removes the answer controls, so the review cannot change the readout.
		vboxBottom.getChildren().remove(hBoxReadingOps);
		borderPane4AFC.setTop(null);
		borderPane4AFC.setRight(null);
		borderPane4AFC.setBottom(null);
		borderPane4AFC.setLeft(null);

		displayChoice(firstChoice, true);
		showSharpFrame();

	}

	@Override
	protected void enhanceSchemeFieldPane(Field field, GridPane fieldPane) {

		final ChoiceCDMAM34 fieldChoice = allChoices.get(field.getId());
		// Fields without a recorded choice get no click handler.
		if (fieldChoice != null) {
			fieldPane.setOnMouseClicked(event -> {
				displayChoice(fieldChoice, true);
				showSharpFrame();
			});
		}

	}

}
