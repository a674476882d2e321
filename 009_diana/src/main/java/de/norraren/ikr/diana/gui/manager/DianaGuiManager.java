/*
 * Builds and tracks every window and main-window tab of the DIANA GUI, on top of the mainStage
 * inherited from GuiManager. switchToLogin and switchToMain swap the root stage, and the main
 * branch records the FXMLMainController that later tab operations go through. Settings, info and
 * log windows are kept one at a time in Stage fields that are cleared when they close, while
 * image, analyzer-module and randomizer windows block in showAndWait until the user closes them.
 * Module tabs are built from FXML, wired to the main controller and added to its tab pane, with
 * the viewer guarded by the viewerActive flag. The enable/disable and openNeighbour helpers
 * forward to tab controllers, so the matching open method must have succeeded first.
 */
package de.norraren.ikr.diana.gui.manager;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomObject;
import de.norraren.ikr.base.gui.FxBaseController;
import de.norraren.ikr.base.gui.GuiManager;
import de.norraren.ikr.diana.core.DIANA;
import de.norraren.ikr.diana.core.config.DIANAConfig;
import de.norraren.ikr.diana.core.model.DicomDataObject;
import de.norraren.ikr.diana.core.model.ResultData;
import de.norraren.ikr.diana.core.model.ViewerDatabaseEntry;
import de.norraren.ikr.diana.core.model.deidentifier.Patients;
import de.norraren.ikr.diana.dicom.hierarchy.RandomizerDicomRoot;
import de.norraren.ikr.diana.gui.analyzer.FXMLAnalyzerController;
import de.norraren.ikr.diana.gui.deidentifier.FXMLDeidentifierController;
import de.norraren.ikr.diana.gui.elements.DianaIconFactory;
import de.norraren.ikr.diana.gui.main.FXMLAnalyzerModuleWithoutImageController;
import de.norraren.ikr.diana.gui.main.FXMLDicomHeaderController;
import de.norraren.ikr.diana.gui.main.FXMLImageController;
import de.norraren.ikr.diana.gui.main.FXMLLogfilesController;
import de.norraren.ikr.diana.gui.main.FXMLMainController;
import de.norraren.ikr.diana.gui.mammocontrol.FXMLMammoControlController;
import de.norraren.ikr.diana.gui.randomizer.FXMLRandomizer4AFCReadingController;
import de.norraren.ikr.diana.gui.randomizer.FXMLRandomizer4AFCShowingController;
import de.norraren.ikr.diana.gui.randomizer.FXMLRandomizerCDMAM34ReadingController;
import de.norraren.ikr.diana.gui.randomizer.FXMLRandomizerCDMAM34ShowingController;
import de.norraren.ikr.diana.gui.randomizer.FXMLRandomizerController;
import de.norraren.ikr.diana.gui.randomizer.FXMLRandomizerPreparationController;
import de.norraren.ikr.diana.gui.randomizer.FXMLRandomizerTORMAMReadingController;
import de.norraren.ikr.diana.gui.randomizer.FXMLRandomizerTORMAMShowingController;
import de.norraren.ikr.diana.gui.util.Dialogs;
import de.norraren.ikr.diana.gui.viewer.FXMLViewerController;
import de.norraren.ikr.diana.gui.viewer.FXMLViewerSettingsController;
import de.norraren.ikr.diana.image.analyzermodule.AnalyzerModule;
import de.norraren.ikr.diana.image.analyzermodule.NextActionShow;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Tab;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import jiconfont.icons.font_awesome.FontAwesome;

public class DianaGuiManager extends GuiManager {

	private static final Logger LOG = Logger.getLogger(DianaGuiManager.class.getName());

	private final DIANAConfig config;
	private final DianaIconFactory iconNodeFactory;

	/**
	 * Tracks whether a viewer tab is in the main window, and is also the lock for openViewer and
	 * closeViewer. Outside code sees it only through the read-only view from viewerActiveProperty.
	 */
	private final ReadOnlyBooleanWrapper viewerActive;

	// windows
	private Stage programDirectoryStage;
	/**
	 * Each auxiliary stage field is non-null while its window is open. The matching open method
	 * reuses it and the close method clears it, so the next open builds a new stage.
	 */
	private Stage updateInfoStage;
	private Stage dicomSettingsStage;
	private Stage viewerSettingsStage;
	private Stage logfilesStage;
	private Stage systemRequirementsStage;

	// tab controllers
	private FXMLMainController mainController;
	/**
	 * Set by the tab-opening methods and read by the enable/disable and openNeighbour forwarders;
	 * these stay null until their tab has been loaded.
	 */
	private FXMLAnalyzerController analyzerController;
	private FXMLMammoControlController mammoControlController;
	private FXMLViewerController viewerController;
	private FXMLDeidentifierController deidentifierController;
	private FXMLRandomizerController randomizerController;

	// tabs
	private Tab mammoControlTab;
	/**
	 * Each open method creates a new Tab and overwrites these fields, so later calls such as
	 * loadMammoControlUrl act on the most recently opened tab.
	 */
	private Tab analyzerTab;
	private Tab viewerTab;
	private Tab deidentifierTab;
	private Tab randomizerTab;

	public DianaGuiManager(DIANAConfig config) {
		super(config);
		this.config = config;
		this.iconNodeFactory = DianaIconFactory.getInstance();
		this.viewerActive = new ReadOnlyBooleanWrapper(false);
	}

	/**
	 * Sets the size of the stage according to the visual bounds of the primary screen,
	 * leaving a margin on each side.
	 */
	public static void fitStageToScreenSize(Stage stage) {
		Screen screen = Screen.getPrimary();
		Rectangle2D bounds = screen.getVisualBounds();

		stage.setX(bounds.getMinX() + 50);
		stage.setY(bounds.getMinY() + 50);
		stage.setWidth(bounds.getWidth() - 100);
		stage.setHeight(bounds.getHeight() - 100);
	}

	/**
	 * Closes any current root stage and resets the viewer flag, because the viewer tab goes away
	 * with that window. It then opens the login window as the new root, where closing the window
	 * exits the whole application.
	 */
	public void switchToLogin() {
		if (this.mainStage != null) {
			this.mainStage.close();
			this.viewerActive.set(false);
		}

		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/FXMLLogin.fxml"));
		this.mainStage = this.openStage(fxmlLoader, false, null, null, "DIANA Anmeldung");
		this.mainStage.setOnCloseRequest(event -> {
			DIANA.exitDiana();
		});

		this.mainStage.setResizable(false);
	}

	public void switchToMain() {
		this.switchToMain(false);
	}

	/**
	 * When recursive is false and the configured program directory is not valid, only the
	 * program-directory window is shown. Its close request then calls this method again with
	 * recursive=true. On that second pass a valid directory opens the main window, and one still
	 * invalid falls back to login, so the directory dialog is offered only once per switch.
	 */
	public void switchToMain(boolean recursive) {
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/FXMLMain.fxml"));

		if (this.mainStage != null) {
			this.mainStage.close();
			this.viewerActive.set(false);
		}

		if (!recursive && !this.config.isAValidProgrammDirectory(this.config.getProgramDirectory())) {
			Stage stage = this.openProgramDirectory();
			// Replaces the close handler set in openProgramDirectory. The field is cleared here
			// directly, so the next openProgramDirectory builds a fresh stage.
			stage.setOnCloseRequest(event -> {
				this.programDirectoryStage = null;
				switchToMain(true);
			});
		} else if (this.config.isAValidProgrammDirectory(this.config.getProgramDirectory())) {
			this.mainStage = this.openStage(fxmlLoader, false, null, null, "DIANA");
			// The controller must be captured right after the stage is built, because the close
			// handler below and closeViewer both use this field.
			this.mainController = (FXMLMainController) fxmlLoader.getController();
			this.mainStage.setOnCloseRequest(event -> {
				if (this.mainController != null) {
					// Lets the main controller veto the exit. If close(EXIT, true) returns false,
					// consuming the event keeps the window open.
					if (!this.mainController.close(FXMLMainController.CLOSE_MODE.EXIT, true)) {
						event.consume();
					}
				} else {
					DIANA.exitDiana();
				}
			});
			fitStageToScreenSize(this.mainStage);
		} else {
			this.switchToLogin();
		}
	}

	/**
	 * Unlike the switch methods, this also nulls mainStage, so getRootScene and getRootWindow
	 * return null afterwards.
	 */
	public void closeRootStage() {
		if (this.mainStage != null) {
			this.mainStage.close();
			this.viewerActive.set(false);
			this.mainStage = null;
		}
	}

	public Scene getRootScene() {
		return this.mainStage != null ? this.mainStage.getScene() : null;
	}

	public Window getRootWindow() {
		Scene scene = this.getRootScene();
		return scene != null ? scene.getWindow() : null;
	}

	public FXMLMainController getMainController() {
		return this.mainController;
	}

	/**
	 * Only the first call builds the stage; while it is open, later calls return the same instance
	 * without reloading the FXML. Closing it through its close button runs closeUpdateInfo, which
	 * clears the field.
	 */
	public Stage openUpdateInfo() {
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/FXMLUpdateInfo.fxml"));
		if (this.updateInfoStage == null) {
			this.updateInfoStage = this.openStage(fxmlLoader, true, null, null, "Update Info");
			this.updateInfoStage.setOnCloseRequest(event -> {
				closeUpdateInfo();
			});
		}
		return this.updateInfoStage;
	}

	/**
	 * The field is cleared at once while the close request runs later on the FX thread. When that
	 * request reaches the handler, the null check stops a second close.
	 */
	public void closeUpdateInfo() {
		if (this.updateInfoStage != null) {
			this.closeStage(this.updateInfoStage);
			this.updateInfoStage = null;
		}
	}

	/**
	 * Same single-instance pattern as openUpdateInfo. switchToMain may swap in its own close
	 * handler for this stage.
	 */
	public Stage openProgramDirectory() {
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/FXMLProgramDirectory.fxml"));
		if (this.programDirectoryStage == null) {
			this.programDirectoryStage = this.openStage(fxmlLoader, false, null, null, "Programmverzeichnis");
			this.programDirectoryStage.setOnCloseRequest(event -> {
				closeProgramDirectory();
			});
		}
		return this.programDirectoryStage;
	}

	public void closeProgramDirectory() {
		if (this.programDirectoryStage != null) {
			this.closeStage(this.programDirectoryStage);
			this.programDirectoryStage = null;
		}
	}

	/**
	 * Synchronized with closeDicomSettings so that the null check and the assignment of
	 * dicomSettingsStage cannot interleave between threads using these two methods.
	 */
	public synchronized Stage openDicomSettings() {
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/FXMLDicomSettings.fxml"));
		if (this.dicomSettingsStage == null) {
			this.dicomSettingsStage = this.openStage(fxmlLoader, true, null, null, "DICOM");
			this.dicomSettingsStage.setOnCloseRequest(event -> {
				closeDicomSettings();
			});
		}
		return this.dicomSettingsStage;
	}

	public synchronized void closeDicomSettings() {
		if (this.dicomSettingsStage != null) {
			this.closeStage(this.dicomSettingsStage);
			this.dicomSettingsStage = null;
		}
	}

	public Stage openViewerSettings() {
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/FXMLViewerSettings.fxml"));
		if (this.viewerSettingsStage == null) {
			this.viewerSettingsStage = this.openStage(fxmlLoader, true, null, null, "Viewer");
			FXMLViewerSettingsController controller = fxmlLoader.getController();
			this.viewerSettingsStage.setOnCloseRequest(event -> {
				closeViewerSettings();
			});
		}
		return this.viewerSettingsStage;
	}

	public void closeViewerSettings() {
		if (this.viewerSettingsStage != null) {
			this.closeStage(this.viewerSettingsStage);
			this.viewerSettingsStage = null;
		}
	}

	/**
	 * The logfiles controller is wired to the given main controller only when the stage is first
	 * built. An open window keeps its original wiring.
	 */
	public Stage openLogfiles(FXMLMainController mainController) {
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/FXMLLogfiles.fxml"));
		if (this.logfilesStage == null) {
			this.logfilesStage = this.openStage(fxmlLoader, true, null, null, "Logdateien");
			FXMLLogfilesController controller = fxmlLoader.getController();
			controller.initWithMainController(mainController);
			this.logfilesStage.setOnCloseRequest(event -> {
				closeLogfiles();
			});
		}
		return this.logfilesStage;
	}

	public void closeLogfiles() {
		if (this.logfilesStage != null) {
			this.closeStage(this.logfilesStage);
			this.logfilesStage = null;
		}
	}

	/**
	 * The caller supplies the controller, so the FXML must not declare its own. showAndWait blocks
	 * until the window closes, and load failures reach the caller as exceptions.
	 */
	public void openAnalyzerModule(AnalyzerModule.BaseController controller) throws Exception, RuntimeException {
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/FXMLImage.fxml"));
		fxmlLoader.setController(controller);
		Stage stage = prepareStage(fxmlLoader, false, null, null, null);
		stage.showAndWait();
	}

	/**
	 * fxmlFileBasename picks /fxml/<basename>.fxml. For example, "FXMLFoo" loads
	 * /fxml/FXMLFoo.fxml.
	 */
	public void openAnalyzerModuleWithoutImage(FXMLAnalyzerModuleWithoutImageController controller, String fxmlFileBasename) throws Exception, RuntimeException {
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/" + fxmlFileBasename + ".fxml"));
		fxmlLoader.setController(controller);
		Stage stage = prepareStage(fxmlLoader, false, null, null, null);
		stage.showAndWait();
	}

	/**
	 * Blocks until the preparation window closes and then returns that closed stage. On a load or
	 * runtime error it logs the failure, shows an error dialog owned by the main stage and returns
	 * null.
	 */
	public Stage openRandomizerPreparation(RandomizerDicomRoot.Patient.Study.Series.Image image, boolean showOnly) {
		try {
			FXMLRandomizerPreparationController controller = new FXMLRandomizerPreparationController(image, showOnly);
			FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/FXMLImage.fxml"));
			fxmlLoader.setController(controller);
			Stage stage = prepareStage(fxmlLoader, false, null, null, "DICOM-Bild " + image.getId());
			stage.showAndWait();
			return stage;
		} catch (IOException | RuntimeException ex) {
			LOG.log(Level.WARNING, "Failed to prepare DICOM image " + image.getDicomImage(), ex);
			Dialogs.showError("Fehler", "Fehler bei der Vorbereitung des Bildes " + image.getDicomImage(), ex, this.mainStage);
		}

		return null;
	}

	/**
	 * Shared by the six public randomizer methods, which catch the exceptions thrown here. Each
	 * reading/showing pair uses the same FXML and title and differs only in the controller:
	 * reading controllers take an image, showing controllers take a stored choice.
	 */
	private Stage openRandomizerReadout(FxBaseController controller, String fxmlBasename, String stageTitle) throws IOException {
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/" + fxmlBasename + ".fxml"));
		fxmlLoader.setController(controller);
		Stage stage = prepareStage(fxmlLoader, true, null, null, stageTitle);
		stage.showAndWait();
		return stage;
	}

	/**
	 * Opens the 4-AFC view to record a readout for the image; the overload below shows a choice
	 * that already exists.
	 */
	public void openRandomizer4AFC(RandomizerDicomRoot.Patient.Study.Series.Image image) {
		try {
			this.openRandomizerReadout(new FXMLRandomizer4AFCReadingController(image), "FXMLRandomizer4AFC", "4-AFC-Auswertung");
		} catch (IOException | RuntimeException ex) {
			LOG.log(Level.SEVERE, "Failed to open Randomizer4AFC window for image (reading controller).", ex);
			Dialogs.showError("Fehler", "Fehler beim Öffnen der 4-AFC-Darstellung (zur Auswertung)", ex, this.mainStage);
		}
	}

	public void openRandomizer4AFC(RandomizerDicomRoot.Patient.Study.Series.Image.Readout.ChoiceAFC choice) {
		try {
			this.openRandomizerReadout(new FXMLRandomizer4AFCShowingController(choice), "FXMLRandomizer4AFC", "4-AFC-Auswertung");
		} catch (IOException | RuntimeException ex) {
			LOG.log(Level.SEVERE, "Failed to open Randomizer4AFC window for choice (showing controller).", ex);
			Dialogs.showError("Fehler", "Fehler beim Öffnen der 4-AFC-Darstellung (zur Anzeige)", ex, this.mainStage);
		}
	}

	/**
	 * Opens the TORMAM view to record a readout for the image; the overload below shows a stored
	 * ChoiceTORMAM.
	 */
	public void openRandomizerTORMAM(RandomizerDicomRoot.Patient.Study.Series.Image image) {
		try {
			this.openRandomizerReadout(new FXMLRandomizerTORMAMReadingController(image), "FXMLRandomizerTORMAM", "TORMAM-Auswertung");
		} catch (IOException | RuntimeException ex) {
			LOG.log(Level.SEVERE, "Failed to open RandomizerTORMAM window for choice (reading controller).", ex);
			Dialogs.showError("Fehler", "Fehler beim Öffnen der TORMAM-Darstellung (zur Auswertung)", ex, this.mainStage);
		}
	}

	public void openRandomizerTORMAM(RandomizerDicomRoot.Patient.Study.Series.Image.Readout.ChoiceTORMAM choice) {
		try {
			this.openRandomizerReadout(new FXMLRandomizerTORMAMShowingController(choice), "FXMLRandomizerTORMAM", "TORMAM-Auswertung");
		} catch (IOException | RuntimeException ex) {
			LOG.log(Level.SEVERE, "Failed to open RandomizerTORMAM window for choice (showing controller).", ex);
			Dialogs.showError("Fehler", "Fehler beim Öffnen der TORMAM-Darstellung (zur Anzeige)", ex, this.mainStage);
		}
	}

	/**
	 * Opens the CDMAM 3.4 view to record a readout for the image; the overload below shows a
	 * stored ChoiceCDMAM34.
	 */
	public void openRandomizerCDMAM34(RandomizerDicomRoot.Patient.Study.Series.Image image) {
		try {
			this.openRandomizerReadout(new FXMLRandomizerCDMAM34ReadingController(image), "FXMLRandomizerCDMAM34", "CDMAM-3.4-Auswertung");
		} catch (IOException | RuntimeException ex) {
			LOG.log(Level.SEVERE, "Failed to open RandomizerCDMAM34 window for image (reading controller).", ex);
			Dialogs.showError("Fehler", "Fehler beim Öffnen der CDMAM-3.4-Darstellung (zur Auswertung)", ex, this.mainStage);
		}
	}

	public void openRandomizerCDMAM34(RandomizerDicomRoot.Patient.Study.Series.Image.Readout.ChoiceCDMAM34 choice) {
		try {
			this.openRandomizerReadout(new FXMLRandomizerCDMAM34ShowingController(choice), "FXMLRandomizerCDMAM34", "CDMAM-3.4-Auswertung");
		} catch (IOException | RuntimeException ex) {
			LOG.log(Level.SEVERE, "Failed to open RandomizerCDMAM34 window for choice (showing controller).", ex);
			Dialogs.showError("Fehler", "Fehler beim Öffnen der CDMAM-3.4-Darstellung (zur Anzeige)", ex, this.mainStage);
		}
	}

	/**
	 * Same single-instance pattern as openUpdateInfo, cleared by closeSystemRequirements.
	 */
	public Stage openSystemRequirements() {
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/FXMLSystemRequirements.fxml"));
		if (this.systemRequirementsStage == null) {
			this.systemRequirementsStage = this.openStage(fxmlLoader, true, null, null, "Systemanforderungen");
			this.systemRequirementsStage.setOnCloseRequest(event -> {
				closeSystemRequirements();
			});
		}
		return this.systemRequirementsStage;
	}

	public void closeSystemRequirements() {
		if (this.systemRequirementsStage != null) {
			this.closeStage(this.systemRequirementsStage);
			this.systemRequirementsStage = null;
		}
	}

	/**
	 * Opens a new header window on every call, with no single-instance tracking. The controller is
	 * filled only after the stage exists. On failure it shows an error dialog and returns null.
	 */
	public Stage openDicomHeader(DicomObject dicom) {
		try {
			FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/FXMLDicomHeader.fxml"));
			Stage stage = this.openStage(fxmlLoader, false, null, null, "DICOM-Header");
			FXMLDicomHeaderController controller = fxmlLoader.getController();
			controller.displayDicomHeader(dicom);
			return stage;
		} catch (IOException | RuntimeException ex) {
			LOG.log(Level.WARNING, "Failed to open DICOM object " + dicom, ex);
			Dialogs.showError("Fehler", "Fehler beim Anzeigen des DICOM-Headers " + dicom, ex, this.mainStage);
			return null;
		}
	}

	public Stage openDicomHeader(DicomObject dicomA, DicomObject dicomB) {
		return this.openDicomHeader(dicomA, dicomB, false);
	}

	/**
	 * pseudonymizationMode only changes the two column titles: original and pseudonymized image
	 * instead of A and B.
	 */
	public Stage openDicomHeader(DicomObject dicomA, DicomObject dicomB, boolean pseudonymizationMode) {
		try {
			String titleA = pseudonymizationMode ? "Originalbild" : "Bild A";
			String titleB = pseudonymizationMode ? "Pseudonymisiertes Bild" : "Bild B";

			FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/FXMLDicomHeader.fxml"));
			Stage stage = this.openStage(fxmlLoader, false, null, null, "DICOM-Header");
			FXMLDicomHeaderController controller = fxmlLoader.getController();
			controller.displayDicomHeader(dicomA, dicomB, titleA, titleB);
			return stage;
		} catch (IOException | RuntimeException ex) {
			LOG.log(Level.WARNING, "Failed to open DICOM object " + dicomA + " or " + dicomB, ex);
			Dialogs.showError("Fehler", "Fehler beim Anzeigen des DICOM-Headers " + dicomA + " oder " + dicomB, ex, this.mainStage);
			return null;
		}
	}

	/**
	 * Order matters here: the controller is attached before the stage is prepared,
	 * initNextActionShow runs before the blocking showAndWait, and the next action is read only
	 * after the window has closed. Under JavaFX rules, showAndWait has to run on the FX
	 * application thread.
	 */
	public NextActionShow openDicomImage(DicomObject dicomObject) throws Exception {
		FXMLImageController<NextActionShow> controller = new FXMLImageController<>(dicomObject);
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/FXMLImage.fxml"));
		fxmlLoader.setController(controller);
		Stage stage = prepareStage(fxmlLoader, false, null, null, null);
		FXMLImageController.initNextActionShow(controller);
		stage.showAndWait();
		return controller.getNextAction();
	}

	public void openMammoControl(FXMLMainController mainController) {
		// The tab and its icon are created before loading. The tab is added to the pane only after
		// the FXML loads and the controller has been initialised, so a failure leaves it out of
		// the window.
		this.mammoControlTab = new Tab("Web");
		this.mammoControlTab.setGraphic(this.iconNodeFactory.getFxIconNode(FontAwesome.GLOBE));

		try {
			FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/FXMLMammoControl.fxml"));
			this.mammoControlTab.setContent((Node) fxmlLoader.load());
			this.mammoControlController = fxmlLoader.getController();
			this.mammoControlController.initWithMainController(mainController);

			mainController.addToTabPane(this.mammoControlTab);
		} catch (IOException | RuntimeException ex) {
			LOG.log(Level.SEVERE, "Failed to open mammocontrol tab.", ex);
			Dialogs.showError("Fehler", "Fehler beim Öffnen von MammoControl", ex, this.mainStage);
		}
	}

	/**
	 * Requires a successful openMammoControl. The tab must be in a tab pane, because JavaFX's
	 * getTabPane returns null otherwise.
	 */
	public void loadMammoControlUrl(String url) {
		this.mammoControlController.loadUrl(url);
		this.mammoControlTab.getTabPane().getSelectionModel().select(this.mammoControlTab);
	}

	public void openAnalyzer(FXMLMainController mainController) {
		this.analyzerTab = new Tab("Analyzer");
		this.analyzerTab.setGraphic(this.iconNodeFactory.getFxIconNode(FontAwesome.WRENCH));

		try {
			FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/FXMLAnalyzer.fxml"));
			this.analyzerTab.setContent((Node) fxmlLoader.load());
			this.analyzerController = fxmlLoader.getController();
			this.analyzerController.initWithMainController(mainController);

			mainController.addToTabPane(this.analyzerTab);
		} catch (IOException | RuntimeException ex) {
			LOG.log(Level.SEVERE, "Failed to open analyzer tab.", ex);
			Dialogs.showError("Fehler", "Fehler beim Öffnen von DIANA Analyzer", ex, this.mainStage);
		}
	}

	public void openViewer(FXMLMainController mainController) {
		// The check and the add run under the viewerActive lock, so at most one viewer tab is
		// added while the flag is set. The flag becomes true only after the tab is in the pane.
		synchronized (this.viewerActive) {
			if (!this.isViewerActive()) {
				this.viewerTab = new Tab("Viewer");
				this.viewerTab.setGraphic(this.iconNodeFactory.getFxIconNode(FontAwesome.EYE));

				try {
					FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/FXMLViewer.fxml"));
					this.viewerTab.setContent((Node) fxmlLoader.load());
					this.viewerController = fxmlLoader.getController();
					this.viewerController.initWithMainController(mainController);

					mainController.addToTabPane(this.viewerTab);
					this.viewerActive.set(true);
				} catch (IOException | RuntimeException ex) {
					// Any failure after the tab was created leaves the flag false, so a later call
					// can try again.
					this.viewerActive.set(false);
					LOG.log(Level.SEVERE, "Failed to open viewer tab.", ex);
					Dialogs.showError("Fehler", "Fehler beim Öffnen von DIANA Viewer", ex, this.mainStage);
				}
			}
		}
	}

	public void closeViewer() {
		synchronized (this.viewerActive) {
			if (this.isViewerActive()) {
				// Removes the tab through the mainController field set by switchToMain, not
				// through the controller passed to openViewer.
				this.mainController.removeFromTabPane(this.viewerTab);
				this.viewerTab = null;
				this.viewerController = null;
				this.viewerActive.set(false);
			}
		}
	}

	public boolean isViewerActive() {
		return this.viewerActive.get();
	}

	public ReadOnlyBooleanProperty viewerActiveProperty() {
		return this.viewerActive.getReadOnlyProperty();
	}

	/**
	 * Follows the same build order as openAnalyzer. ResultData.ResultDataException is also caught
	 * here as a checked failure from the steps inside the try.
	 */
	public void openDeidentifier(FXMLMainController mainController) {
		this.deidentifierTab = new Tab("De-Identifier");
		this.deidentifierTab.setGraphic(this.iconNodeFactory.getFxIconNode(FontAwesome.USER));

		try {
			FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/FXMLDeidentifier.fxml"));
			this.deidentifierTab.setContent((Node) fxmlLoader.load());
			this.deidentifierController = fxmlLoader.getController();
			this.deidentifierController.initWithMainController(mainController);

			mainController.addToTabPane(this.deidentifierTab);
		} catch (IOException | ResultData.ResultDataException | RuntimeException ex) {
			LOG.log(Level.SEVERE, "Failed to open deidentifier tab.", ex);
			Dialogs.showError("Fehler", "Fehler beim Öffnen von DIANA Deidentifier", ex, this.mainStage);
		}
	}

	/**
	 * Same structure and failure handling as openDeidentifier, for the randomizer tab.
	 */
	public void openRandomizer(FXMLMainController mainController) {
		this.randomizerTab = new Tab("Randomizer");
		this.randomizerTab.setGraphic(this.iconNodeFactory.getFxIconNode(FontAwesome.RANDOM));

		try {
			FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/FXMLRandomizer.fxml"));
			this.randomizerTab.setContent((Node) fxmlLoader.load());
			this.randomizerController = fxmlLoader.getController();
			this.randomizerController.initWithMainController(mainController);

			mainController.addToTabPane(this.randomizerTab);
		} catch (IOException | ResultData.ResultDataException | RuntimeException ex) {
			LOG.log(Level.SEVERE, "Failed to open randomizer tab.", ex);
			Dialogs.showError("Fehler", "Fehler beim Öffnen von DIANA Randomizer", ex, this.mainStage);
		}
	}

	/**
	 * Fires a close request instead of calling close(), so the stage's onCloseRequest handler
	 * still runs. When nothing consumes the event, JavaFX then hides the window. runLater defers
	 * this to the FX thread, so callers on other threads can use it.
	 */
	private void closeStage(Stage stage) {
		Platform.runLater(() -> {
			stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
		});
	}

	/**
	 * These six toggles forward to the tab controllers and need the matching tab to have been
	 * opened, since the fields are null before that. closeViewer nulls viewerController again.
	 */
	public void enableAnalyzerControls() {
		this.analyzerController.disableControls(false);
	}

	public void disableAnalyzerControls() {
		this.analyzerController.disableControls(true);
	}

	public void enableDeidentifierControls() {
		this.deidentifierController.disableControls(false);
	}

	public void disableDeidentifierControls() {
		this.deidentifierController.disableControls(true);
	}

	public void enableViewerControls() {
		this.viewerController.disableControls(false);
	}

	public void disableViewerControls() {
		this.viewerController.disableControls(true);
	}

	/**
	 * The three openNeighbour methods pass the entry and distance unchanged to the controller of
	 * the named tab, which must already be open.
	 */
	public void openNeighbourInAnalyzer(DicomDataObject ddo, int distance) {
		this.analyzerController.openNeighbour(ddo, distance);
	}

	public void openNeighbourInDeidentifier(Patients.Patient.Study.Image image, int distance) {
		this.deidentifierController.openNeighbour(image, distance);
	}

	public void openNeighbourInViewer(ViewerDatabaseEntry vdbEntry, int distance) {
		this.viewerController.openNeighbour(vdbEntry, distance);
	}

}
