/*
 * Builds and runs the DIANA main window. initialize pulls the shared config, GUI manager and
 * MammoControl interface from their factories, registers this controller for remote logout events,
 * and creates the task and progress managers plus the DICOM image registry. It then opens feature
 * modules according to which modules are active and which user type is logged in. A directory
 * watcher turns file events in the images directory into registry update tasks. Every exit path
 * goes through close, which runs the close listeners, shuts down tasks and logs out before
 * switching windows on the FX thread.
 */
package de.norraren.ikr.diana.gui.main;

import de.norraren.ikr.base.dicom.dcm4che.image.DicomImageRegistry;
import de.norraren.ikr.base.util.FileSystemHelper;
import de.norraren.ikr.diana.core.DIANA;
import de.norraren.ikr.diana.core.config.DIANAConfig;
import de.norraren.ikr.diana.core.config.DIANAConfigFactory;
import de.norraren.ikr.diana.core.directorywatcher.DirectoryWatcher;
import de.norraren.ikr.diana.core.model.DianaModule;
import de.norraren.ikr.diana.core.model.UserType;
import de.norraren.ikr.diana.dicom.receiver.DicomReceiverController;
import de.norraren.ikr.diana.dicom.receiver.DicomReceiverControllerFactory;
import de.norraren.ikr.diana.gui.elements.DianaIconFactory;
import de.norraren.ikr.diana.gui.manager.DianaGuiManager;
import de.norraren.ikr.diana.gui.manager.DianaGuiManagerFactory;
import de.norraren.ikr.diana.gui.manager.ProgressBarManager;
import de.norraren.ikr.diana.gui.manager.TaskManager;
import de.norraren.ikr.diana.gui.util.AbortableTaskManager;
import de.norraren.ikr.diana.gui.util.Dialogs;
import de.norraren.ikr.diana.gui.util.FxUtil;
import de.norraren.ikr.diana.gui.util.Tooltip;
import de.norraren.ikr.diana.network.interfacemc.LogoutEventListener;
import de.norraren.ikr.diana.network.interfacemc.MammoControlInterface;
import de.norraren.ikr.diana.network.interfacemc.MammoControlInterfaceException;
import de.norraren.ikr.diana.network.interfacemc.MammoControlInterfaceFactory;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.HBox;

import jiconfont.icons.font_awesome.FontAwesome;

/**
 * Acts as FXML controller for the main window and as logout listener for the MammoControl
 * interface; other GUI parts receive it from the manager's open calls and use it to add tabs and
 * close listeners.
 */
public class FXMLMainController implements Initializable, LogoutEventListener {

	/**
	 * Selects what close does once teardown is finished: EXIT calls DIANA.exitDiana, LOGOUT
	 * returns to the login screen, HIDE only closes the root stage.
	 */
	public enum CLOSE_MODE {
		EXIT, LOGOUT, HIDE
	}

	/**
	 * Callback run synchronously by close, before tasks are shut down and before the MammoControl
	 * logout.
	 */
	public interface CloseListener {
		void closing();
	}

	private static final Logger LOG = Logger.getLogger(FXMLMainController.class.getName());

	/**
	 * The offline-mode state the menu currently shows; it drives the menu text and can fall behind
	 * the config if the config changes elsewhere, which the toggle handler checks for.
	 */
	private final BooleanProperty menuStateOfflineMode = new SimpleBooleanProperty(false);
	private DIANAConfig config;
	private TaskManager taskManager;
	private DianaGuiManager guiManager;
	private DicomImageRegistry dicomImageRegistry;
	private ProgressBarManager progressBarManager;
	private MammoControlInterface mammoControlInterface;
	private DicomReceiverController dicomReceiverController;
	private DianaIconFactory iconNodeFactory;
	/**
	 * Created in initialize, so addCloseListener and close must only be called after initialize
	 * has run.
	 */
	private List<CloseListener> closeListeners;

	@FXML
	private MenuBar menuBar;
	@FXML
	private MenuItem menuItemLogout;
	@FXML
	private MenuItem menuItemExit;
	@FXML
	private MenuItem menuItemProgramDirectory;
	@FXML
	private MenuItem menuItemDicomSettings;
	@FXML
	private MenuItem menuItemViewerSettings;
	@FXML
	private SeparatorMenuItem menuSeparatorEnableFeatures;
	@FXML
	private MenuItem menuItemEnableViewer;
	@FXML
	private MenuItem menuItemEnableOfflineMode;
	@FXML
	private MenuItem menuItemInfo;
	@FXML
	private MenuItem menuItemLogfiles;
	@FXML
	private MenuItem menuItemSystemRequirements;
	@FXML
	private TabPane tabPane;
	@FXML
	private HBox progressBoxArea;
	@FXML
	private Label labelCurrentUser;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// The list is created first because initDirectoryWatcher registers a close listener
		// further down.
		closeListeners = new ArrayList<>();
		config = DIANAConfigFactory.getInstance().getConfig();
		guiManager = DianaGuiManagerFactory.getInstance().getGuiManager();
		mammoControlInterface = MammoControlInterfaceFactory.getInstance().getMammoControlInterface();
		mammoControlInterface.addLogoutEventListener(this);
		// progressBoxArea is injected by FXML before initialize runs, so the progress manager can
		// draw into it here.
		progressBarManager = new ProgressBarManager(progressBoxArea);
		taskManager = new TaskManager(progressBarManager);
		iconNodeFactory = DianaIconFactory.getInstance();
		// The registry and taskManager must exist before initDirectoryWatcher, whose event
		// listener uses both.
		dicomImageRegistry = new DicomImageRegistry(config.getProtectedPatIdsFile());
		taskManager.startCommonDeleteOldDicomImagesTask(dicomImageRegistry);

		// On platforms with a system-wide menu bar, the menus move there instead of staying in the
		// window.
		menuBar.useSystemMenuBarProperty().set(true);

		// initMenus binds separator visibility and menu texts before initOfflineMode and
		// initViewer set the visibility of the items those bindings read.
		initIcons();
		initMenus();
		initOfflineMode();
		initUserDisplay();
		initAnalyzer();
		initDeidentifier();
		initRandomizer();
		initDirectoryWatcher();
		initDicomReceiverController();
		initViewer();
		initMammoControl();
	}

	/**
	 * If the images directory is undefined, no watcher is created, so file changes never start
	 * registry update tasks for this session.
	 */
	private void initDirectoryWatcher() {
		File dicomReceiverImagesDir = config.getImagesDirectory();
		if (dicomReceiverImagesDir == null) {
			LOG.log(Level.WARNING, "Cannot initialize DirectoryWatcher due to undefined images directory.");
			return;
		}
		if (!dicomReceiverImagesDir.exists()) {
			dicomReceiverImagesDir.mkdirs();
		}
		LOG.log(Level.INFO, "Initializing DirectoryWatcher for directory {0}", dicomReceiverImagesDir.getAbsolutePath());
		DirectoryWatcher watcher = new DirectoryWatcher(dicomReceiverImagesDir);
		// Each watcher event starts its own registry update task, which shows up in the task
		// manager's progress area.
		watcher.addDirectoryWatcherListener(
				(event) -> taskManager.startCommonUpdateDicomImageRegistry(dicomImageRegistry, event));
		watcher.addDirectoryWatcherInterruptor(taskManager);
		// watch only the images directory and its direct subdirectories, and only original DICOM files
		watcher.setFilter((File f) -> {
			if (f.isDirectory()) {
				File imagesDir = watcher.getRootFile();
				return f.equals(imagesDir) || (f.getParentFile() != null && f.getParentFile().equals(imagesDir));
			}
			return f.getName().endsWith("-orig.dcm");
		});
		// Registered as a close listener so the watcher stops before close shuts down tasks and no
		// new update task can start during shutdown.
		addCloseListener(() -> watcher.stop());
		watcher.start();
	}

	private void initIcons() {
		labelCurrentUser.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.USER_O));
		menuItemLogout.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.SIGN_OUT));
		menuItemExit.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.POWER_OFF));
		menuItemProgramDirectory.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.FOLDER_OPEN_O));
		menuItemDicomSettings.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.DOWNLOAD));
		menuItemViewerSettings.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.EYE));
		menuItemEnableViewer.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.EYE));
		// The offline item gets a stacked icon (WIFI with TIMES) instead of a single glyph.
		menuItemEnableOfflineMode.setGraphic(iconNodeFactory.getFxStackedNode(FontAwesome.WIFI, FontAwesome.TIMES));
		menuItemInfo.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.QUESTION_CIRCLE_O));
		menuItemLogfiles.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.PENCIL_SQUARE_O));
		menuItemSystemRequirements.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.CHECK));
	}

	private void initMenus() {
		// These properties are bound, so setting them directly afterwards would throw; change the
		// bound sources instead.
		menuItemViewerSettings.visibleProperty().bind(guiManager.viewerActiveProperty());
		// The separator shows whenever at least one of the two enable items is visible, so it
		// disappears when both are hidden by initOfflineMode and initViewer.
		menuSeparatorEnableFeatures.visibleProperty()
				.bind(Bindings.or(menuItemEnableViewer.visibleProperty(), menuItemEnableOfflineMode.visibleProperty()));
		menuItemEnableViewer.textProperty()
				.bind(Bindings.when(guiManager.viewerActiveProperty()).then("Viewer deaktivieren")
						.otherwise("Viewer aktivieren"));
		menuItemEnableOfflineMode.textProperty().bind(Bindings.when(menuStateOfflineMode)
				.then("Offline-Modus deaktivieren").otherwise("Offline-Modus aktivieren"));
	}

	private void initOfflineMode() {
		// If the user type cannot be fetched it stays null; null counts as neither UID nor LOCAL,
		// which hides the menu item and triggers the disable branch below.
		UserType userType = null;
		try {
			userType = mammoControlInterface.getUserType();
		} catch (MammoControlInterfaceException | RuntimeException ex) {
			LOG.log(Level.WARNING, "failed to determine user type", ex);
		}
		menuItemEnableOfflineMode.setVisible(UserType.UID.equals(userType));
		menuStateOfflineMode.set(config.isOfflineModeEnabled());

		// The expiry warning appears only for LOCAL sessions on an interface that supports login,
		// and only once fewer seconds remain than the configured warning threshold.
		if (UserType.LOCAL.equals(userType) && mammoControlInterface.supportsLogin()) {
			long secs = config.getRemainingOnlineVerification();
			if (secs < config.getOnlineVerificationWarnRemaining()) {
				if (secs > 0) {
					String period = "";
					// Picks the largest whole unit: 90000 s gives 1 day, 7200 s gives 2 hours, 150
					// s gives 2 minutes, and 59 s is shown as 59 seconds; zero or less shows the
					// expiry message instead.
					long days = secs / 86400;
					if (days >= 1) {
						period = "etwa " + days + " Tag(e)";
					} else {
						long hours = secs / 3600;
						if (hours >= 1) {
							period = "etwa " + hours + " Stunde(n)";
						} else {
							long mins = secs / 60;
							if (mins >= 1) {
								period = "etwa " + mins + " Minute(n)";
							} else {
								period = secs + " Sekunde(n)";
							}
						}
					}
					Dialogs.showWarning("Offline-Modus", "Die Freischaltung des Offline-Modus gilt nur noch " + period
							+ ".\n\nSollten Sie sich während dieses Zeitraums nicht mindestens einmal bei bestehender Netzwerkverbindung in die DIANA einloggen, steht Ihnen der Offline-Modus anschließend nicht mehr zur Verfügung.");
				} else {
					Dialogs.showWarning("Offline-Modus",
							"Die Freischaltung des Offline-Modus ist abgelaufen.\n\nSie müssen sich nach dieser Sitzung mindestens einmal bei bestehender Netzwerkverbindung in die DIANA einloggen, um den Offline-Modus wieder zu aktivieren.");
				}
			}
		}

		// Any user that is neither UID nor LOCAL, including an unknown user type, turns off an
		// enabled offline mode in the config and is told why.
		if (!UserType.UID.equals(userType) && !UserType.LOCAL.equals(userType) && config.isOfflineModeEnabled()) {
			try {
				config.setOfflineModeEnabled(false);
				Dialogs.showWarning("Offline-Modus",
						"Die Freischaltung des Offline-Modus wurde deaktiviert, weil Sie sich mit einer Benutzerkennung angemeldet haben, die nicht zu einem Mitarbeiter des Referenzzentrums gehört. Der Offline-Modus steht nur dem Referenzzentrum zur Verfügung.\n\nUm den Offline-Modus wieder freizuschalten, melden Sie sich bitte bei vorhandener Netzwerkverbindung (!) mit einer Benutzerkennung des Referenzzentrums an und reaktivieren dann die Freischaltung über das Menü \"Einstellungen\".\n\n");
			} catch (IOException | RuntimeException ex) {
				LOG.log(Level.WARNING, "failed to disable offline mode (due to a non-admin user being logged in)", ex);
			}
		}
		// LOCAL sessions skip the refresh.
		if (!UserType.LOCAL.equals(userType)) {
			config.refreshOfflineModeEnabled();
		}
	}

	private void initUserDisplay() {
		// A failure in getUsername or getUserType skips both the label text and the tooltip,
		// leaving the label as the FXML defines it.
		try {
			String username = mammoControlInterface.getUsername();
			UserType usertype = mammoControlInterface.getUserType();
			boolean offline = UserType.LOCAL.equals(usertype);
			String database = config.getDatabase();
			String server = config.getServer();
			boolean ssl = config.getServerSSL();

			StringBuilder tooltip = new StringBuilder();
			tooltip.append("Benutzername: ").append((username != null && !username.isEmpty()) ? username : "<unbekannt>").append("\n");
			tooltip.append("Benutzertyp: ").append((usertype != null) ? usertype.toString() : "<unbekannt>").append("\n");
			tooltip.append("Betriebsart: ").append((offline) ? "Offline" : "Online").append("\n");
			if (!offline) {
				tooltip.append("Datenbank: ").append((database != null && !database.isEmpty()) ? database : "<unbekannt>").append("\n");
				tooltip.append("Server: ").append((server != null && !server.isEmpty()) ? server : "<unbekannt>").append("\n");
				tooltip.append("SSL: ").append((ssl) ? "ja" : "nein");
			}

			StringBuilder text = new StringBuilder();
			// Example: user demo online with database mc_test gives "demo [TEST]". An empty
			// database name also counts as test, but a null one does not. Offline gives "demo
			// [OFFLINE]" and leaves the database, server and SSL lines out of the tooltip.
			text.append((username != null && !username.isEmpty()) ? username : "<???>");
			text.append((offline) ? " [OFFLINE]" : "");
			text.append((!offline && (database != null && (database.isEmpty() || database.endsWith("_test")))) ? " [TEST]" : "");
			
			labelCurrentUser.setText(text.toString());
			labelCurrentUser.setTooltip(new Tooltip(tooltip.toString()));
		} catch (MammoControlInterfaceException ex) {
			LOG.log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * Opens the Analyzer only if the module is active and the user is UID, SID or LOCAL; an error
	 * fetching the user type leaves it closed.
	 */
	private void initAnalyzer() {
		boolean openAnalyzer = false;
		if (config.isActiveDianaModule(DianaModule.Analyzer)) {
			UserType userType = null;
			try {
				userType = mammoControlInterface.getUserType();
			} catch (MammoControlInterfaceException ex) {
				LOG.log(Level.SEVERE, null, ex);
			}
			openAnalyzer = UserType.UID.equals(userType) || UserType.SID.equals(userType) || UserType.LOCAL.equals(userType);
		}
		if (openAnalyzer) {
			guiManager.openAnalyzer(this);
		}
	}

	private void initViewer() {
		initViewer(false);
	}

	/**
	 * Only UID users are offered the viewer. It opens on its own only when its local data
	 * directory already exists, or when forceEnabled is set by enableViewer; the menu item is
	 * shown exactly when the viewer is offered.
	 */
	private void initViewer(boolean forceEnabled) {
		boolean offerViewer = false;
		boolean openViewer = false;
		if (config.isActiveDianaModule(DianaModule.Viewer)) {
			UserType userType = null;
			try {
				userType = mammoControlInterface.getUserType();
			} catch (MammoControlInterfaceException ex) {
				LOG.log(Level.SEVERE, null, ex);
			}
			offerViewer = (UserType.UID.equals(userType));
			if (offerViewer) {
				File dbDir = config.getViewerSubDirectory();
				openViewer = forceEnabled || (dbDir != null && dbDir.exists());
			}
		}
		if (openViewer) {
			guiManager.openViewer(this);
		}
		menuItemEnableViewer.setVisible(offerViewer);
	}

	/**
	 * Opens the Deidentifier for UID and UTSE users when the module is active.
	 */
	private void initDeidentifier() {
		boolean openDeidentifier = false;
		if (config.isActiveDianaModule(DianaModule.Deidentifier)) {
			UserType userType = null;
			try {
				userType = mammoControlInterface.getUserType();
			} catch (MammoControlInterfaceException ex) {
				LOG.log(Level.SEVERE, null, ex);
			}
			openDeidentifier = UserType.UID.equals(userType) || UserType.UTSE.equals(userType);
		}
		if (openDeidentifier) {
			guiManager.openDeidentifier(this);
		}
	}

	/**
	 * Opens the Randomizer for UID and LOCAL users when the module is active.
	 */
	private void initRandomizer() {
		boolean openRandomizer = false;
		if (config.isActiveDianaModule(DianaModule.Randomizer)) {
			UserType userType = null;
			try {
				userType = mammoControlInterface.getUserType();
			} catch (MammoControlInterfaceException ex) {
				LOG.log(Level.SEVERE, null, ex);
			}
			openRandomizer = UserType.UID.equals(userType) || UserType.LOCAL.equals(userType);
		}
		if (openRandomizer) {
			guiManager.openRandomizer(this);
		}
	}

	/**
	 * Opens the MammoControl web module for UID, UTSE and SID users when the Web module is active.
	 */
	private void initMammoControl() {
		boolean openMammoControl = false;
		if (config.isActiveDianaModule(DianaModule.Web)) {
			UserType userType = null;
			try {
				userType = mammoControlInterface.getUserType();
			} catch (MammoControlInterfaceException ex) {
				LOG.log(Level.SEVERE, null, ex);
			}
			openMammoControl = UserType.UID.equals(userType) || UserType.UTSE.equals(userType) || UserType.SID.equals(userType);
		}
		if (openMammoControl) {
			guiManager.openMammoControl(this);
		}
	}

	/**
	 * An installed receiver is started only if it is not running yet; without an installed
	 * receiver, the DICOM settings are opened through runLater, so they appear after the current
	 * FX event, and with it initialize, has finished.
	 */
	private void initDicomReceiverController() {
		dicomReceiverController = DicomReceiverControllerFactory.getInstance().getDicomReceiverController();
		if (dicomReceiverController.isInstalled()) {
			if (!dicomReceiverController.isRunning()) {
				dicomReceiverController.start();
			}
		} else {
			Platform.runLater(() -> guiManager.openDicomSettings());
		}
	}

	public TaskManager getTaskManager() {
		return taskManager;
	}

	public DicomImageRegistry getDicomImageRegistry() {
		return dicomImageRegistry;
	}

	// inserts the tab so that the tabs stay sorted by title
	public void addToTabPane(Tab tab) {
		// Finds the first tab whose title sorts after the new one. Example: existing "Analyzer",
		// "Viewer" and new "Randomizer" give idx 1. Equal titles do not break the loop, so a
		// duplicate goes after the existing one. Comparison is case-sensitive, so uppercase titles
		// sort before lowercase ones.
		int idx = 0;
		String newTitle = emptyIfNull(tab.getText());
		for (Tab existingTab : tabPane.getTabs()) {
			if (newTitle.compareTo(emptyIfNull(existingTab.getText())) < 0) {
				break;
			}
			idx++;
		}
		tabPane.getTabs().add(idx, tab);
	}

	public void removeFromTabPane(Tab tab) {
		// Removes every occurrence of the tab and does nothing if it is not in the pane.
		tabPane.getTabs().removeAll(tab);
	}

	@FXML
	private void handleMenuItemLogoutAction(ActionEvent event) {
		close(CLOSE_MODE.LOGOUT, true);
	}

	@FXML
	private void handleMenuItemExitAction(ActionEvent event) {
		close(CLOSE_MODE.EXIT, true);
	}

	@FXML
	private void handleMenuItemProgramDirectoryAction(ActionEvent event) {
		File programDirectory = config.getProgramDirectory();
		boolean confirmed = Dialogs.askForConfirmation("Programmverzeichnis",
				"Das aktuelle Programmverzeichnis ist:\n"
						+ ((programDirectory != null) ? programDirectory.getAbsolutePath() : "(nicht gesetzt)")
						+ "\n\nZum Ändern des Programmverzeichnisses wird die aktuelle DIANA-Sitzung beendet. Es ist dann ein erneuter Login notwendig. Hierbei werden ggf. auch alle im Hintergrund laufenden Prozesse abgebrochen (z. B. das Senden von Analyseergebnissen).\n\nMöchten Sie das Programmverzeichnis wirklich jetzt ändern?");
		if (confirmed) {
			LOG.log(Level.INFO, "User requests to change the program directory.");
			Dialogs.showInfo("Programmverzeichnis",
					"Die aktuelle DIANA-Sitzung wird nun beendet.\n\nBitte melden Sie sich gleich erneut an. Anschließend können Sie das neue Programmverzeichnis festlegen.");
			close(CLOSE_MODE.LOGOUT, false);
			config.unsetProgramDirectory();
		}
	}

	@FXML
	private void handleMenuItemDicomSettingsAction(ActionEvent event) {
		guiManager.openDicomSettings();
	}

	@FXML
	private void handleMenuItemViewerSettingsAction(ActionEvent event) {
		guiManager.openViewerSettings();
	}

	@FXML
	private void handleMenuItemEnableViewerAction(ActionEvent event) {
		if (guiManager.isViewerActive()) {
			disableViewer();
		} else {
			enableViewer();
		}
	}

	@FXML
	private void handleMenuItemEnableOfflineModeAction(ActionEvent event) {
		// If the menu and the config disagree, only the menu is corrected and nothing is toggled.
		// After a confirmed change, the menu is read back from the config, so a failed write shows
		// the real state.
		if (menuItemEnableOfflineMode.isVisible()) {
			boolean menuEnabled = menuStateOfflineMode.get();
			boolean modeEnabled = config.isOfflineModeEnabled();
			if (menuEnabled != modeEnabled) {
				Dialogs.showWarning("Offline-Modus",
						"Der Offline-Modus wurde zwischenzeitlich bereits " + (modeEnabled ? "aktiviert" : "deaktiviert")
								+ ".\n\nDer Menü-Eintrag wird nun entsprechend aktualisiert.");
				menuStateOfflineMode.set(modeEnabled);
				return;
			}
			boolean enable = !modeEnabled;
			boolean confirmed = (enable) ? Dialogs.askForConfirmation("Offline-Modus aktivieren",
					"Nach der Aktivierung kann im Login-Fenster dieser DIANA-Instanz ohne Eingabe einer Benutzerkennung der Offline-Modus gestartet werden.\n\nMöchten Sie den Offline-Modus wirklich jetzt aktivieren?")
					: Dialogs.askForConfirmation("Offline-Modus deaktivieren",
							"Nach der Deaktivierung ist im Login-Fenster dieser DIANA-Instanz nur noch ein Online-Login möglich.\n\nDer Offline-Modus kann dann nur bei bestehender Netzwerkverbindung und mit einer Benutzerkennung des Referenzzentrums reaktiviert werden.\n\nMöchten Sie den Offline-Modus wirklich jetzt deaktivieren?");
			if (confirmed) {
				try {
					config.setOfflineModeEnabled(enable);
				} catch (IOException | RuntimeException ex) {
					LOG.log(Level.WARNING, "failed to " + (enable ? "enable" : "disable") + " offline mode", ex);
				}
				menuStateOfflineMode.set(config.isOfflineModeEnabled());
			}
		}
	}

	@FXML
	private void handleMenuItemAboutAction(ActionEvent event) {
		guiManager.loadAboutGui();
	}

	@FXML
	private void handleMenuItemLogfilesAction(ActionEvent event) {
		guiManager.openLogfiles(this);
	}

	@FXML
	private void handleMenuItemSystemRequirementsAction(ActionEvent event) {
		guiManager.openSystemRequirements();
	}

	@Override
	public void handleLogout() {
		LOG.log(Level.INFO, "Received logout event");
		close(CLOSE_MODE.LOGOUT, false);
	}

	/**
	 * Listeners run in insertion order during close.
	 */
	public void addCloseListener(CloseListener listener) {
		closeListeners.add(listener);
	}

	public void removeCloseListener(CloseListener listener) {
		closeListeners.remove(listener);
	}

	/**
	 * Returns false only when the user declines the confirmation; otherwise teardown always runs
	 * and true is returned. The controller unregisters itself before logout so that a logout event
	 * raised by logout() no longer reaches handleLogout. A failed logout is logged but does not
	 * stop closing. The final window switch is queued on the FX thread.
	 */
	public boolean close(CLOSE_MODE closeMode, boolean askForConfirmation) {
		if (askForConfirmation && taskManager.areForegroundTasksRunning()) {
			String title;
			String message;
			if (closeMode == CLOSE_MODE.EXIT) {
				title = "DIANA beenden";
				message = "Beim Beenden von DIANA werden alle im Hintergrund laufenden Prozesse abgebrochen (z. B. das Senden von Analyseergebnissen). Soll DIANA trotzdem beendet werden?";
			} else {
				title = "Abmeldung";
				message = "Beim Abmelden werden alle im Hintergrund laufenden Prozesse abgebrochen (z. B. das Senden von Analyseergebnissen). Möchten Sie sich trotzdem abmelden?";
			}
			boolean confirmed = Dialogs.askForConfirmation(title, message);
			if (!confirmed) {
				return false;
			}
		}
		LOG.log(Level.INFO, "Preparing to close main window (mode: {0})...", closeMode);
		LOG.log(Level.INFO, "Calling close listeners...");
		for (CloseListener listener : closeListeners) {
			listener.closing();
		}
		LOG.log(Level.INFO, "Shutting down tasks...");
		taskManager.shutdownAll();
		LOG.log(Level.INFO, "MammoControlInterface logout...");
		mammoControlInterface.removeLogoutEventListener(this);
		try {
			mammoControlInterface.logout();
		} catch (MammoControlInterfaceException ex) {
			LOG.log(Level.SEVERE, null, ex);
		}
		LOG.log(Level.INFO, "Finished preparations. Closing main window...");
		Platform.runLater(() -> {
			switch (closeMode) {
			case EXIT:
				DIANA.exitDiana();
				break;
			case LOGOUT:
				guiManager.switchToLogin();
				break;
			case HIDE:
				guiManager.closeRootStage();
				break;
			default:
				break;
			}
		});
		return true;
	}

	public void enableViewer() {
		enableViewer(true);
	}

	/**
	 * When ask is false the dialog is skipped; disableViewer uses this to reopen the viewer after
	 * a failed disable. initViewer(true) runs on the FX thread while this call waits for it to
	 * finish.
	 */
	private void enableViewer(boolean ask) {
		boolean confirmed = !ask || Dialogs.askForConfirmation("DIANA Viewer aktivieren",
				"Beim Aktivieren des DIANA Viewers werden Analyseergebnisse aller Mammographieeinheiten aus dem Zuständigkeitsbereich des Referenzzentrums vom MammoControl-Server geladen und auf dem lokalen System dauerhaft gespeichert.\n\nDies kann unerwünscht sein, zum Beispiel wenn das lokale System nicht unter der Kontrolle des Referenzzentrums steht.\n\nMöchten Sie den DIANA Viewer wirklich jetzt aktivieren?");
		if (confirmed) {
			try {
				FxUtil.uiRunBlocking(() -> {
					initViewer(true);
				});
			} catch (InterruptedException | ExecutionException | RuntimeException ex) {
				LOG.log(Level.WARNING, "failed to enable DIANA viewer", ex);
				Dialogs.showError("DIANA Viewer aktivieren", "Das Aktivieren des DIANA Viewers ist fehlgeschlagen.", ex);
			}
		}
	}

	/**
	 * Refuses while viewer tasks are running. Otherwise, once confirmed, an abortable step task
	 * closes the viewer on the FX thread and then deletes its data directory. The parent server
	 * and viewer directories are deleted only if they are left empty, and stepDone marks progress
	 * after each step. If anything fails, the viewer is reopened through a forced initViewer. If
	 * the data directory is unknown or missing, only an error is shown and the viewer stays open.
	 */
	public void disableViewer() {
		if (taskManager.areViewerTasksRunning()) {
			Dialogs.showError("DIANA Viewer deaktivieren",
					"Der DIANA Viewer kann momentan nicht deaktiviert werden, weil Prozesse aktiv sind, die ihn betreffen.\n\nBitte beenden Sie diese Prozesse bzw. warten Sie deren Beendigung ab und versuchen es dann erneut.");
			return;
		}
		boolean confirmed = Dialogs.askForConfirmation("DIANA Viewer deaktivieren",
				"Beim Deaktivieren des DIANA Viewers werden alle vom MammoControl-Server heruntergeladenen Analyseergebnisse vom lokalen System gelöscht.\n\nMöchten Sie den DIANA Viewer wirklich jetzt deaktivieren?");
		if (confirmed) {
			File dbDir = config.getViewerSubDirectory();
			if (dbDir != null && dbDir.exists()) {
				try {
					AbortableTaskManager.run("DIANA Viewer deaktivieren", "Beende DIANA Viewer und lösche Dateien...",
							guiManager.getRootWindow(), new AbortableTaskManager.AbortableStepTask<Void>() {
								@Override
								protected Void call() throws Exception {
									FxUtil.uiRunBlocking(() -> {
										guiManager.closeViewer();
									});
									stepDone();
									// The callback reports progress for each step of the recursive
									// delete.
									FileSystemHelper.deleteIfExists(dbDir, true, () -> stepDone());
									// remove the parent directories as well if nothing else is left in them
									File serverDir = dbDir.getParentFile();
									if (serverDir != null) {
										FileSystemHelper.deleteIfEmptyDirectory(serverDir);
										stepDone();
										File viewerDir = serverDir.getParentFile();
										if (viewerDir != null) {
											FileSystemHelper.deleteIfEmptyDirectory(viewerDir);
											stepDone();
										}
									}
									return null;
								}
							});
					Dialogs.showInfo("DIANA Viewer deaktivieren",
							"Der DIANA Viewer wurde erfolgreich deaktiviert. Alle heruntergeladenen Analyseergebnisse wurden gelöscht.");
				} catch (ExecutionException | RuntimeException ex) {
					LOG.log(Level.WARNING, "failed to disable DIANA viewer", ex);
					Dialogs.showError("DIANA Viewer deaktivieren",
							"Das Deaktivieren des DIANA Viewers war nicht erfolgreich oder wurde unterbrochen.\n\nDer DIANA Viewer wird wieder geöffnet.");
					enableViewer(false);
				}
			} else {
				LOG.log(Level.WARNING,
						"cannot disable DIANA viewer due to unknown or non-existent viewer directory ({0})", dbDir);
				Dialogs.showError("DIANA Viewer deaktivieren",
						"Der DIANA Viewer kann nicht deaktiviert werden, weil das Viewer-Verzeichnis (" + dbDir
								+ ") unbekannt ist oder nicht existiert.");
			}
		}
	}

	/**
	 * Lets addToTabPane compare tabs with null titles, which then sort before every non-empty
	 * title.
	 */
	private String emptyIfNull(String input) {
		return (input != null) ? input : "";
	}
}
