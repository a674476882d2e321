/*
 * Starts the interactive mode. The constructor keeps JavaFX from exiting when windows close, sets
 * up logging, applies the proxy choice from the config, registers a bundled certificate for each
 * host named by the main and update URLs, and obtains the GUI manager. start() first locks the
 * local storage folder and exits with a dialog if that fails. With the lock held, an enabled
 * updater either shows the update view or leads to startGui(). startGui() runs the slow setup
 * steps on a background thread that reports progress to the preloader, and the change of the ready
 * flag moves the GUI to the main or login view.
 */
package de.norraren.ikr.diana.core;

import de.norraren.ikr.base.appupd.client.Updater;
import de.norraren.ikr.base.net.CertificateStore;
import de.norraren.ikr.base.net.ProxyInitializer;
import de.norraren.ikr.diana.core.config.DIANAConfigFactory;
import de.norraren.ikr.diana.core.logging.DianaLog;
import de.norraren.ikr.diana.core.logging.SystemInfoLog;
import de.norraren.ikr.diana.core.upgrade.Upgrader;
import de.norraren.ikr.diana.dicom.receiver.DicomReceiverControllerFactory;
import de.norraren.ikr.diana.gui.manager.DianaGuiManager;
import de.norraren.ikr.diana.gui.manager.DianaGuiManagerFactory;
import de.norraren.ikr.diana.gui.util.Dialogs;
import de.norraren.ikr.diana.network.interfacemc.MammoControlInterface;
import de.norraren.ikr.diana.network.interfacemc.MammoControlInterfaceException;
import de.norraren.ikr.diana.network.interfacemc.MammoControlInterfaceFactory;

import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.application.Preloader;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.stage.Stage;

/**
 * Start DIANA in GUI mode.
 *
 */
public class StartDianaGui extends DianaStarter {

	private static final Logger LOG = Logger.getLogger(StartDianaGui.class.getName());

	/**
	 * Obtained in the constructor so start() can show the update view, and fetched again by the
	 * background task before the view switch.
	 */
	private DianaGuiManager guiManager;
	/**
	 * Written on the background thread and read on the JavaFX thread only after ready has turned
	 * true.
	 */
	private MammoControlInterface mammoControlInterface;
	/**
	 * Set to true once by the background task; the listener added in startGui() reacts to that
	 * change.
	 */
	BooleanProperty ready = new SimpleBooleanProperty(false);

	/**
	 * Constructor. Initializes the program.
	 */
	public StartDianaGui(DIANA diana) {
		super(diana);

		// Closing the last window no longer ends the application, so the update view and error
		// dialogs can close on their own; shutdown is left to explicit calls such as
		// DIANA.exitDiana().
		Platform.setImplicitExit(false);
		DianaLog.initialize(config.getAppName());
		SystemInfoLog.logSystemInfo();

		LOG.log(Level.INFO, "Starting {0}", config.getAppName());
		LOG.log(Level.INFO, "Running GUI mode");

		initNetwork();

		guiManager = DianaGuiManagerFactory.getInstance().getGuiManager();
	}

	/**
	 * Initializes the network.
	 */
	private void initNetwork() {
		// Update the network proxy settings
		LOG.log(Level.INFO, "Initializing Network...");
		ProxyInitializer pi = new ProxyInitializer();
		// System settings win over individual settings; with both flags false no proxy is used.
		if (config.getUseSystemProxySettings()) {
			pi.setProxyFromSystemSettings();
		} else {
			if (config.getUseIndividualProxySettings()) {
				pi.setIndividualProxy(config.getHttpProxyHost(),
									  config.getHttpProxyPort(),
									  config.getHttpsProxyHost(),
									  config.getHttpsProxyPort());
			} else {
				pi.setNoProxy();
			}
		}

		// Register the bundled certificates (resource /certificate/<host>.crt) of the configured
		// hosts, which ConnectionInitializer pins for HTTPS.
		CertificateStore certificateStore = CertificateStore.getInstance();
		Set<String> hosts = new HashSet<>();
		// A null URL, or one whose URI has no host, is skipped; hosts.add returns false for a host
		// already seen, so two URLs on the same host register its certificate once. A malformed
		// URL makes URI.create throw, which ends the constructor.
		for (String url : new String[]{config.getMammoControlMainUrl(), config.getUpdateUrl()}) {
			String host = (url != null) ? URI.create(url).getHost() : null;
			if (host != null && hosts.add(host)) {
				certificateStore.addCertificates(host, getClass().getResourceAsStream("/certificate/" + host + ".crt"));
			}
		}
	}

	/**
	 * Start Diana.
	 */
	@Override
	public void start(Stage stage) {
		// The lock keeps a second instance off the same storage folder. A missing folder is
		// created first, and a failed creation or lock error also lands in the else branch.
		if (acquireLock(DIANAConfigFactory.getInstance().getConfig().getLocalStorageFolder())) {
			// check for updates
			if (Updater.isUpdaterEnabled(config)) {
				try {
					Updater updater = new Updater(config);
					// An IOException here, for example with the server unreachable, is handled by
					// the catch below rather than shown as a failure.
					updater.fetchUpdateInfo();
					if (updater.isUpdateAvailable()) {
						// Registered before the update task is prepared, so a failed update shows
						// the dialog and exits instead of leaving the update view open.
						updater.setOnError((t) -> {
							Dialogs.showError("Fehler beim Laden eines Updates",
									"Ein erforderliches Update konnte nicht geladen werden. "
									+ "Bitte versuchen Sie es später erneut, oder besuchen "
									+ "Sie die Webseite " + config.getMammoControlMainUrl()
									+ " um die aktuelle Version manuell zu laden.\n\n"
									+ "Die Anwendung wird geschlossen.");
							DIANA.exitDiana();
						});
						// startGui() is not called on this path.
						guiManager.loadUpdateGui(updater.prepareUpdateTask());
					} else {
						startGui();
					}
				} catch (IOException | RuntimeException ex) {
					LOG.log(Level.WARNING, "An error occured while checking for updates.", ex);
					// In offline mode a failed check only informs the user and starts anyway;
					// otherwise the application exits.
					if (config.isOfflineModeEnabled()) {
						LOG.log(Level.INFO, "offline mode is enabled, proceeding anyway");
						Dialogs.showInfo("Fehler beim Prüfen auf Updates",
										 "Es kann momentan nicht geprüft werden, ob dies "
										 + "die aktuelle DIANA-Version ist, weil keine Verbindung "
										 + "zum Update-Server hergestellt werden konnte.");
						startGui();
					} else {
						LOG.log(Level.INFO, "offline mode is disabled, exiting");
						Dialogs.showError("Fehler beim Prüfen auf Updates",
										  "Die Verbindung zum Update-Server konnte nicht hergestellt "
										  + "werden. Bitte prüfen Sie Ihre Internetverbindung und "
										  + "versuchen Sie es erneut, oder besuchen Sie die Webseite "
										  + config.getMammoControlMainUrl()
										  + " um die aktuelle Version manuell zu laden.\n\n"
										  + "Die Anwendung wird geschlossen.");
						DIANA.exitDiana();
					}
				}
			} else {
				startGui();
			}
		} else {
			LOG.log(Level.INFO, "DIANA seems to be already running. Exiting.");
			Dialogs.showInfo("DIANA-Start fehlgeschlagen",
					"DIANA konnte nicht gestartet werden, da bereits eine "
					+ "DIANA Instanz ausgeführt wird oder weil beim Start "
					+ "ein anderer Fehler aufgetreten ist.");
			DIANA.exitDiana();
		}
	}

	/**
	 * Start the GUI in a background thread.
	 */
	private void startGui() {
		// Create the task
		Task task = new Task<Void>() {

			@Override
			protected Void call() throws Exception {
				// step++ is a post-increment, so the five notifications report 0/4, 1/4, 2/4, 3/4
				// and 4/4, which is 0.0 to 1.0 in quarter steps.
				int step = 0;
				int maxSteps = 4;

				notifyPreloader(new Preloader.ProgressNotification((double) step++ / maxSteps));
				mammoControlInterface = MammoControlInterfaceFactory.getInstance().getMammoControlInterface();

				notifyPreloader(new Preloader.ProgressNotification((double) step++ / maxSteps));
				Upgrader upgrader = new Upgrader();
				upgrader.upgrade();

				notifyPreloader(new Preloader.ProgressNotification((double) step++ / maxSteps));
				// Called only to have the controller created during startup; the returned value is
				// not kept.
				DicomReceiverControllerFactory.getInstance().getDicomReceiverController();

				notifyPreloader(new Preloader.ProgressNotification((double) step++ / maxSteps));
				guiManager = DianaGuiManagerFactory.getInstance().getGuiManager();

				notifyPreloader(new Preloader.ProgressNotification((double) step++ / maxSteps));
				// The listener runs on this background thread, which is why it hands the view
				// switch to Platform.runLater.
				ready.setValue(Boolean.TRUE);

				notifyPreloader(new Preloader.StateChangeNotification(Preloader.StateChangeNotification.Type.BEFORE_START));
				return null;
			}
		};

		// A failure in the task is reported and ends the application.
		task.setOnFailed(e -> {
			// An exception thrown in call() puts the task into the failed state, and JavaFX runs
			// this handler on the application thread.
			LOG.log(Level.SEVERE, "An error occured while starting the GUI.", task.getException());
			Dialogs.showError("DIANA-Start fehlgeschlagen",
					"DIANA konnte nicht gestartet werden.\n\n"
					+ "Die Anwendung wird geschlossen.");
			DIANA.exitDiana();
		});

		// wait for task completion
		ready.addListener((ObservableValue<? extends Boolean> observable,
						   Boolean oldValue,
						   Boolean newValue) -> {
			// The listener is added before the thread starts, so the change to true cannot happen
			// unseen.
			if (Boolean.TRUE.equals(newValue)) {
				Platform.runLater(() -> {
					try {
						// If the login check throws, the login view is shown as the fallback.
						if (mammoControlInterface.isLoggedIn()) {
							guiManager.switchToMain();
						} else {
							guiManager.switchToLogin();
						}
					} catch (MammoControlInterfaceException ex) {
						LOG.log(Level.SEVERE, null, ex);
						guiManager.switchToLogin();
					}
				});
			}
		});

		// Start the task in a background thread
		new Thread(task).start();
	}

}
