/*
 * Runs a reading session. The constructor checks the readout mode and phantom, gathers all of that
 * phantom's signal ROI names, shuffles them once and starts a readout. init asks for an optional
 * comment, installs double-click handlers on the four views and opens the first trial. Each trial
 * puts one signal ROI and three random background ROIs at shuffled positions. A double-click or
 * the invisible button records the answer and its duration, shows the result for two seconds and
 * then moves on. A semaphore admits one answer per trial; when the signals run out, the readout is
 * marked completed and the window closes.
 */
package de.norraren.ikr.diana.gui.randomizer;

import de.norraren.ikr.base.gui.GuiManager;
import de.norraren.ikr.base.gui.elements.FramesetView;
import de.norraren.ikr.base.util.config.Config;
import de.norraren.ikr.base.util.image.WindowedImage;
import de.norraren.ikr.diana.dicom.hierarchy.RandomizerDicomRoot;
import de.norraren.ikr.diana.gui.manager.DianaGuiManagerFactory;
import de.norraren.ikr.diana.gui.util.Dialogs;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import javafx.animation.PauseTransition;
import javafx.animation.Transition;
import javafx.event.ActionEvent;
import javafx.scene.input.MouseButton;
import javafx.stage.Stage;
import javafx.util.Duration;

public class FXMLRandomizer4AFCReadingController extends FXMLRandomizer4AFCController {

	/**
	 * Signal ROI names per phantom, grouped by type and flattened in the constructor: L2 gives 10
	 * + 5 = 15 trials and CIRS20 gives 6 + 6 + 7 = 19.
	 */
	private static final Map<String, List<List<RandomizerDicomRoot.RoiName>>> SIGNAL_ROI_NAMES;
	/**
	 * Background names per phantom, 15 for L2 and 24 for CIRS20. After the previous trial's ROIs
	 * are removed, at least 3 must remain for each trial.
	 */
	private static final Map<String, List<RandomizerDicomRoot.RoiName>> BG_ROI_NAMES;

	static {

		// Fill static maps with the signal and background ROI names per phantom

		SIGNAL_ROI_NAMES = new HashMap<>();
		BG_ROI_NAMES = new HashMap<>();

		SIGNAL_ROI_NAMES.put("L2", Arrays.asList(
				RandomizerDicomRoot.RoiName.listOf("mass", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J"),
				RandomizerDicomRoot.RoiName.listOf("calc", "A", "B", "C", "D", "E")));
		BG_ROI_NAMES.put("L2", RandomizerDicomRoot.RoiName.listOf("bg", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O"));
		
		SIGNAL_ROI_NAMES.put("CIRS20", Arrays.asList(
				RandomizerDicomRoot.RoiName.listOf("mass", "A", "B", "C", "D", "E", "F"),
				RandomizerDicomRoot.RoiName.listOf("calc", "A", "B", "C", "D", "E", "F"),
				RandomizerDicomRoot.RoiName.listOf("fiber", "A", "B", "C", "D", "E", "F", "G")));
		BG_ROI_NAMES.put("CIRS20", RandomizerDicomRoot.RoiName.listOf("bg", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X"));
	}

	private final List<RandomizerDicomRoot.RoiName> backgroundRois;
	private final List<RandomizerDicomRoot.RoiName> signalRois;
	/**
	 * Walks the shuffled signal list, so each signal ROI is shown once per session.
	 */
	private final ListIterator<RandomizerDicomRoot.RoiName> signalRoisIterator;
	/**
	 * Starts with no permit, so no answer is accepted until nextChoice has shown a trial and
	 * released one.
	 */
	private final Semaphore transitionLock;
	private final RandomizerDicomRoot.Patient.Study.Series.Image.Readout readout;

	private RandomizerDicomRoot.Patient.Study.Series.Image.Readout.ChoiceAFC currentChoice;
	private long displayBeginTimestamp;
	/**
	 * Kept so that cancelling can stop the pause before its scheduled nextChoice runs on a closed
	 * window.
	 */
	private Transition pendingPause;

	public FXMLRandomizer4AFCReadingController(RandomizerDicomRoot.Patient.Study.Series.Image image) throws IOException {
		super(image);

		String readoutMode = image.getReadoutMode();
		// Only this exact mode string is accepted; null or any other value throws.
		if (!"4+1AFC 4ROI".equals(readoutMode)) {
			throw new RuntimeException("Unsupported readout mode: " + (readoutMode != null ? readoutMode : "NULL"));
		}

		String phantomName = image.getPhantomName();
		// A null phantom name also fails here, since neither map has a null key.
		if (!SIGNAL_ROI_NAMES.containsKey(phantomName) || !BG_ROI_NAMES.containsKey(phantomName)) {
			throw new RuntimeException("Unsupported phantom: " + (phantomName != null ? phantomName : "NULL"));
		}

		// Copied so each trial can filter and shuffle without touching the shared static list.
		this.backgroundRois = new ArrayList<>(BG_ROI_NAMES.get(phantomName));
		this.signalRois = new ArrayList<>();

		for (List<RandomizerDicomRoot.RoiName> roiList : SIGNAL_ROI_NAMES.get(phantomName)) {
			this.signalRois.addAll(roiList);
		}

		// Shuffle the order of the signal ROIs
		Collections.shuffle(this.signalRois);

		this.signalRoisIterator = this.signalRois.listIterator();
		this.transitionLock = new Semaphore(0);
		this.readout = image.createReadout(LocalDateTime.now());
	}

	@Override
	public void init(Stage stage, Config config, GuiManager guiManager) {

		// Optional comment limited to at most 100 letters, digits, spaces and the characters
		// .,_+%-.
		String readoutComment = Dialogs.promptForText(
				"Kommentar",
				"Bitte Kommentar für die Auswertung eingeben (optional):",
				null,
				DianaGuiManagerFactory.getInstance().getGuiManager().getRootWindow(),
				Dialogs.TextPrompt.of(null, null, "^[A-Za-z0-9 .,_+%-]{0,100}$", "^[A-Za-z0-9 .,_+%-]{0,100}$"),
				null,
				false);

		readout.setComment(readoutComment);

		// Install handler for ROI choice by double-click on mouse
		for (Map.Entry<String, FramesetView<WindowedImage>> roiViewPos : roiViews.entrySet()) {
			FramesetView<WindowedImage> roiView = roiViewPos.getValue();
			final String roiPos = roiViewPos.getKey();

			// Only a primary-button double-click counts. The position key captured from the map
			// entry says which alternative was picked.
			roiView.setOnMouseClicked(event -> {
				if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
					saveChoice(roiPos);
				}
			});
		}

		// Opens the first trial, which also releases the first permit.
		nextChoice();
	}

	@Override
	protected void handleButtonCancelAction(ActionEvent event) {
		if (pendingPause != null) {
			pendingPause.stop();
		}
		close();
	}
	
	@Override
	protected void handleButtonInvisibleAction(ActionEvent event) {
		// A null position records the signal as invisible, with no ROI set as chosen.
		saveChoice(null);
	}	

	/**
	 * tryAcquire takes the single permit, so only the first answer in a trial is processed;
	 * further clicks during the result pause are ignored until nextChoice releases a new permit.
	 * Any RuntimeException gives the permit back, so the same trial can be answered again.
	 */
	private void saveChoice(String chosenPosition) {

		if ((currentChoice != null) && transitionLock.tryAcquire()) {

			try {
				// Taken before the count prompt, so time spent in that dialog is not part of the
				// recorded duration.
				long displayEndTimestamp = System.currentTimeMillis();

				// A null position means the signal was rated invisible, so no ROI is set as chosen
				if (chosenPosition != null) {

					// If a calc signal, prompt the user to input the number of visible elements
					if ("calc".equals(currentChoice.getSignal().getType())) {
						try {
							String visiblePartsString = Dialogs.promptForText("Anzahl",
									"Bitte Anzahl der sichtbaren Kalkpunkte eingeben (1-6):",
									null,
									imageGrid.getScene().getWindow(),
									Dialogs.TextPrompt.of(null, null, "^[1-6]?$", "^[1-6]$"),
									null,
									true);

							// A null answer is turned into a NullPointerException so the catch
							// below shows the cancel warning rather than the invalid-input error.
							if (visiblePartsString == null) {
								throw new NullPointerException();
							}
							// Non-numeric text throws NumberFormatException, a RuntimeException,
							// which leads to the error dialog.
							int visibleParts = Integer.valueOf(visiblePartsString);
							if (visibleParts < 1 || visibleParts > 6) {
								throw new RuntimeException();
							}

							// Set count of visible parts in this calc image
							currentChoice.setVisibleParts(visibleParts);
						}
						catch (RuntimeException ex) {							
							if (ex instanceof NullPointerException) {
								Dialogs.showWarning(
										"Abbruch",
										"Die ROI-Auswahl wurde nicht gespeichert. Bitte treffen Sie erneut eine Auswahl.",										
										imageGrid.getScene().getWindow());
								
							}
							else {
								Dialogs.showError(
										"Ungültige Eingabe",
										"Der eingegebene Wert ist ungültig. Es sind nur natürliche Zahlen im Bereich von 1 bis 6 zulässig.\n\n" +
												"Die ROI-Auswahl wurde nicht gespeichert. Bitte treffen Sie erneut eine Auswahl.",										
										imageGrid.getScene().getWindow());
								
							}
							
							// Re-throw so the outer handler frees the lock and the choice can be made again
							throw ex;
						}
					}

					// Get a suitable alternative and set as the user's choice
					RandomizerDicomRoot.Patient.Study.Series.Image.Readout.ChoiceAFC.Alternative chosenAlternative = currentChoice.getAlternative(chosenPosition);
					// A position with no alternative leaves the choice without a chosen ROI.
					if (chosenAlternative != null) {
						currentChoice.setChosen(chosenAlternative.getRoiName());
					}
				}

				// Add duration
				currentChoice.setDuration(displayEndTimestamp - displayBeginTimestamp);

				// Show results
				displayChoice(currentChoice, true);

				// Install pause transition before next trial begins
				Transition pauseTrans = new PauseTransition(Duration.seconds(2));
				// The next trial starts only when the pause ends; nextChoice then releases the
				// permit again.
				pauseTrans.setOnFinished(event -> nextChoice());
				pendingPause = pauseTrans;
				pauseTrans.play();
			}
			catch (RuntimeException ex) {
				// Free lock again so the choice can be made again.
				//
				// On success the lock stays acquired until nextChoice releases it for the next trial.
				transitionLock.release();
			}
		}
	}

	/**
	 * Builds and shows the next trial. Background ROIs used as alternatives in the previous trial
	 * are removed first, so with L2's 15 backgrounds at most 3 are dropped and 3 of the remaining
	 * 12 or more are drawn. The signal and the three backgrounds are then shuffled and placed in
	 * the order UL, UR, LL, LR.
	 */
	private void nextChoice() {

		if (signalRoisIterator.hasNext()) {

			// Compile list of ROIs for this choice: Make a random selection of 1 signal ROI and 3 background ROIs
			RandomizerDicomRoot.RoiName signal = signalRoisIterator.next();
			List<RandomizerDicomRoot.RoiName> bgs = new ArrayList<>(this.backgroundRois);
			if (currentChoice != null) {
				bgs.removeAll(currentChoice.getAlternatives().stream()
						.map(alternative -> alternative.getRoiName())
						.collect(Collectors.toCollection(ArrayList::new)));
			}
			Collections.shuffle(bgs);

			List<RandomizerDicomRoot.RoiName> alternatives = new ArrayList<>();
			alternatives.add(signal);
			alternatives.addAll(bgs.subList(0, 3));
			// Shuffled so the signal lands at a random position.
			Collections.shuffle(alternatives);

			// Create a new, empty ChoiceAFC record in the current readout
			this.currentChoice = (RandomizerDicomRoot.Patient.Study.Series.Image.Readout.ChoiceAFC) readout.createNextChoice();

			// Derive initial alternatives
			this.currentChoice.createAlternative(alternatives.get(0), "UL");
			this.currentChoice.createAlternative(alternatives.get(1), "UR");
			this.currentChoice.createAlternative(alternatives.get(2), "LL");
			this.currentChoice.createAlternative(alternatives.get(3), "LR");

			// Update display and reset time
			displayChoice(this.currentChoice, false);

			showSharpFrame();

			// Timing starts only after the trial is on screen.
			displayBeginTimestamp = System.currentTimeMillis();
			transitionLock.release();
		}
		else {
			// Reached only after every signal has been shown; cancelling closes the window without
			// marking the readout completed.
			readout.setCompleted(true);
			close();
		}
	}
}
