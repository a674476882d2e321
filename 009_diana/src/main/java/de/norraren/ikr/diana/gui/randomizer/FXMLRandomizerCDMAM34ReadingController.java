/*
 * Runs a timed reading session. Fields are taken from a new scheme in the order it yields them,
 * each is shown at a random rotation, and the reader's orientation, or null for invisible, is
 * stored with the viewing time. When the scheme yields no more fields, the readout is marked
 * completed and the window closes two seconds later. A semaphore allows exactly one answer for
 * each field shown.
 */
package de.norraren.ikr.diana.gui.randomizer;

import de.norraren.ikr.base.gui.GuiManager;
import de.norraren.ikr.base.util.config.Config;
import de.norraren.ikr.diana.core.model.Cdmam34PartialScheme;
import de.norraren.ikr.diana.core.model.Cdmam34PartialScheme.FieldOrientation;
import de.norraren.ikr.diana.core.model.Cdmam34PartialScheme.Part.Field;
import de.norraren.ikr.diana.dicom.hierarchy.RandomizerDicomRoot.Patient.Study.Series.Image;
import de.norraren.ikr.diana.dicom.hierarchy.RandomizerDicomRoot.Patient.Study.Series.Image.Readout.ChoiceCDMAM34;
import de.norraren.ikr.diana.dicom.hierarchy.RandomizerDicomRoot.RoiName;
import de.norraren.ikr.diana.gui.manager.DianaGuiManagerFactory;
import de.norraren.ikr.diana.gui.util.Dialogs;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Random;
import java.util.concurrent.Semaphore;

import javafx.animation.PauseTransition;
import javafx.animation.Transition;
import javafx.event.ActionEvent;
import javafx.stage.Stage;
import javafx.util.Duration;

public class FXMLRandomizerCDMAM34ReadingController extends FXMLRandomizerCDMAM34Controller {

	private final Cdmam34PartialScheme scheme;
	private final Random random;
	/**
	 * Starts with no permits. nextChoice releases one per field shown and saveChoice takes it, so
	 * clicks before the first field, or a second click for the same field, are ignored.
	 */
	private final Semaphore transitionLock;
	private final Image.Readout readout;

	private Image.Readout.ChoiceCDMAM34 currentChoice;
	private long displayBeginTimestamp;

	public FXMLRandomizerCDMAM34ReadingController(Image image) throws IOException {

		super(image);

		// Any readout mode or phantom other than CDMAM3.4 is rejected at construction.
		final String readoutMode = image.getReadoutMode();
		if (!"4+1AFC CDMAM3.4".equals(readoutMode))
			throw new RuntimeException("Unsupported readout mode: " + (readoutMode != null ? readoutMode : "NULL"));

		final String phantomName = image.getPhantomName();
		if (!"CDMAM3.4".equals(phantomName))
			throw new RuntimeException("Unsupported phantom: " + (phantomName != null ? phantomName : "NULL"));

		scheme = new Cdmam34PartialScheme();
		random = new Random();
		transitionLock = new Semaphore(0);
		readout = image.createReadout(LocalDateTime.now());

	}

	/**
	 * Asks for an optional comment of up to 100 characters from a limited set, then shows the
	 * first field.
	 */
	public void init(Stage stage, Config config, GuiManager guiManager) {

		// ask for a comment
		final String readoutComment = Dialogs.promptForText(
				"Kommentar", "Bitte Kommentar für die Auswertung eingeben (optional):", null,
				DianaGuiManagerFactory.getInstance().getGuiManager().getRootWindow(),
				Dialogs.TextPrompt.of(null, null, "^[A-Za-z0-9 .,_+%-]{0,100}$",
						"^[A-Za-z0-9 .,_+%-]{0,100}$"),
				null, false
		);
		readout.setComment(readoutComment);

		// start reading scheme!
		nextChoice();

	}

	@Override
	protected void handleButtonCancelAction(ActionEvent event) {
		close();
	}

	@Override
	protected void handleButtonInvisibleAction(ActionEvent event) {
		saveChoice(null);
	}

	@Override
	protected void handleButtonChoiceNAction(ActionEvent event) {
		saveChoice(FieldOrientation.N);
	}

	@Override
	protected void handleButtonChoiceWAction(ActionEvent event) {
		saveChoice(FieldOrientation.W);
	}

	@Override
	protected void handleButtonChoiceSAction(ActionEvent event) {
		saveChoice(FieldOrientation.S);
	}

	@Override
	protected void handleButtonChoiceEAction(ActionEvent event) {
		saveChoice(FieldOrientation.E);
	}

	private void saveChoice(FieldOrientation chosen) {
		// Proceeds only when a choice is on screen and its permit is still free.
		if (currentChoice != null && transitionLock.tryAcquire()) {
			try {
				final long displayEndTimestamp = System.currentTimeMillis();
				currentChoice.setChosen(chosen);
				// Time in milliseconds from the moment the field was shown until the answer.
				currentChoice.setDuration(displayEndTimestamp - displayBeginTimestamp);
				nextChoice();
			} catch (RuntimeException ex) {
				// If moving to the next field fails, the permit is returned so the reader can
				// answer again.
				transitionLock.release();
			}
		}
	}

	private void nextChoice() {

		final Field fieldToRead = scheme.getNextFieldToRead();
		if (fieldToRead != null) {

			currentChoice = (ChoiceCDMAM34) readout.createNextChoice();
			// Only the first choice, number 0, carries the whole scheme.
			if (currentChoice.getNumber() == 0) {
				// first choice: attach the complete scheme
				currentChoice.setScheme(scheme);
			}
			currentChoice.setPhantomPart(fieldToRead.getPart().getPartDef());
			currentChoice.setSignal(RoiName.of("cdmam", fieldToRead.getId()));
			// Example: nextInt(4) gives 0 to 3, which becomes 0, 90, 180 or 270 degrees.
			currentChoice.setRotation(random.nextInt(4) * 90);
			displayChoice(currentChoice, false);
			showSharpFrame();

			// The timer starts after the display has been set up, and only then is the answer
			// permit released.
			displayBeginTimestamp = System.currentTimeMillis();
			transitionLock.release();

		} else {

			// No permit is released here, so the answer buttons stay inert until the window
			// closes.
			readout.setCompleted(true);
			final Transition pauseTrans = new PauseTransition(Duration.seconds(2.0));
			pauseTrans.setOnFinished(event -> close());
			pauseTrans.play();

		}

	}

}
