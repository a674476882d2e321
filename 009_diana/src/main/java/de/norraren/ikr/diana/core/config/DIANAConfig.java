package de.norraren.ikr.diana.core.config;

import de.norraren.ikr.base.util.config.Config;
import de.norraren.ikr.base.util.config.ConfigProperties;
import de.norraren.ikr.base.util.ProgramVersion;
import de.norraren.ikr.diana.core.model.DianaModule;
import de.norraren.ikr.diana.image.analyzermodule.AnalyzerModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.SystemUtils;

public class DIANAConfig extends Config {

	private static final Logger LOG = Logger.getLogger(DIANAConfig.class.getName());

	private static final ArrayList<ProgramDirectoryListener> LISTENERS = new ArrayList<>();

	private File programDirectory = null;
	private ConfigProperties programDirectoryProperties;

	private final File defaultWindowsProgramDirectory;

	private final File defaultMacProgramDirectory;

	private String importDirectory = null;
	private final int defaultDicomImageStorePeriod;
	private final int defaultViewerMaxErgebnisanzahl;
	private final long defaultViewerMaxCacheSize;
	private final Integer extLinkReceiverPort;

	private final String server;
	private final boolean serverSSL;
	private final String database;
	private final String interfacePath;
	private final String uploadPath;
	private final String downloadPath;
	private final String formPath;
	private final String ticketPath;
	private final String mammoControlInterfaceBackends;

	private final String activeDianaModules;
	private final String activeAnalyzerModules;
	private final int onlineVerificationMaxInterval;
	private final int onlineVerificationWarnRemaining;

	private final Boolean autologin;
	private final String user;
	private final String password;

	private final int defaultDicomReceiverPort;
	private final String defaultDicomReceiverAetitle;

	private final Integer thumbnailSize;

	private final String mainclass;

	/**
	 * Erzeuge und initialisiere Konfiguration.
	 */
	public DIANAConfig(final Properties configProperties) {
		super(configProperties);
		defaultWindowsProgramDirectory = new File(configProperties.getProperty("defaultWindowsProgramDirectory"));
		defaultMacProgramDirectory = new File(configProperties.getProperty("defaultMacProgramDirectory"));
		// These keys must be present and numeric, otherwise construction fails with
		// NumberFormatException.
		defaultDicomImageStorePeriod = Integer.valueOf(configProperties.getProperty("defaultDicomImageStorePeriod"));
		defaultViewerMaxErgebnisanzahl = Integer.valueOf(configProperties.getProperty("defaultViewerMaxErgebnisanzahl"));
		defaultViewerMaxCacheSize = Long.valueOf(configProperties.getProperty("defaultViewerMaxCacheSize"));

		// programDirectory and importDirectory are per-user values from userProperties, not from
		// the packaged configProperties.
		String programDirectoryPath = userProperties.getProperty("programDirectory");
		if (programDirectoryPath != null) {
			programDirectory = new File(programDirectoryPath);
			// programDirectory is assigned first because the properties file path is derived from
			// it.
			programDirectoryProperties = new ConfigProperties(getProgramDirectoryPropertiesFile());
		} else {
			programDirectory = null;
			programDirectoryProperties = null;
		}
		importDirectory = userProperties.getProperty("importDirectory");
		extLinkReceiverPort = Integer.valueOf(configProperties.getProperty("extLinkReceiverPort"));

		server = configProperties.getProperty("server");
		// SSL stays on unless the value is exactly "false" in any case. A missing key or a value
		// such as "no" means true.
		serverSSL = !configProperties.getProperty("serverSSL", "true").equalsIgnoreCase("false");
		database = configProperties.getProperty("database");
		interfacePath = configProperties.getProperty("interfacePath");
		uploadPath = configProperties.getProperty("uploadPath");
		downloadPath = configProperties.getProperty("downloadPath");
		formPath = configProperties.getProperty("formPath");
		ticketPath = configProperties.getProperty("ticketPath");
		mammoControlInterfaceBackends = configProperties.getProperty("mammoControlInterfaceBackends");

		// "*" is the default and activates every module.
		activeDianaModules = configProperties.getProperty("activeDianaModules", "*");
		activeAnalyzerModules = configProperties.getProperty("activeAnalyzerModules", "*");
		onlineVerificationMaxInterval = Integer.valueOf(configProperties.getProperty("onlineVerificationMaxInterval"));
		onlineVerificationWarnRemaining = Integer.valueOf(configProperties.getProperty("onlineVerificationWarnRemaining"));

		autologin = Boolean.valueOf(configProperties.getProperty("autologin"));
		user = configProperties.getProperty("user");
		password = configProperties.getProperty("password");

		defaultDicomReceiverPort = Integer.valueOf(configProperties.getProperty("defaultDicomReceiverPort"));
		defaultDicomReceiverAetitle = configProperties.getProperty("defaultDicomReceiverAetitle");

		thumbnailSize = Integer.valueOf(configProperties.getProperty("thumbnailSize"));

		mainclass = configProperties.getProperty("mainclass");
	}

	@Override
	protected void initLocalStorage(final String appName) {
		File homefolder = new File(System.getProperty("user.home"));
		// If the home folder is not a directory, localStorageFolder is left as it was.
		if(homefolder.isDirectory()) {
			localStorageFolder = new File(homefolder, "." + appName);
			if (!localStorageFolder.exists()) {
				/* ggf. aeltere .DIANA umbenennen */
				File legacyLocalStorageFolder = new File(homefolder, ".DIANA");
				// A ".DIANA" folder is renamed only when the new folder is absent. The rename
				// result is not checked, so mkdirs runs if the folder still does not exist.
				if (legacyLocalStorageFolder.isDirectory())
					legacyLocalStorageFolder.renameTo(localStorageFolder);

				if (!localStorageFolder.exists())
					localStorageFolder.mkdirs();
			}
		}
	}

	/** Fuege einen ProgramDirectoryListener hinzu. */
	public synchronized void addProgramDirectoryListener(final ProgramDirectoryListener listener) {
		// The list is static and shared by all instances. A listener is kept at most once.
		if (!LISTENERS.contains(listener))
			LISTENERS.add(listener);
	}

	/** Entferne einen ProgramDirectoryListener. */
	public synchronized void removeProgramDirectoryListener(final ProgramDirectoryListener listener) {
		LISTENERS.remove(listener);
	}

	/**
	 * Informiere Listener ueber Aenderung des Programm-Verzeichnis.
	 *
	 * @see ProgramDirectoryListener#programDirectoryChanged(de.norraren.ikr.diana.core.config.ProgramDirectoryEvent)
	 */
	private synchronized void fireProgramFolderChanged(final ProgramDirectoryEvent event) {
		LOG.log(Level.INFO, "Program directory changed from {0} to {1}. Notifying listeners."
						, new Object[] { event.getOldProgramDirectory(), event.getNewProgramDirectory() });
		// Listeners run synchronously, in registration order, while this instance's lock is held.
		for (ProgramDirectoryListener listener : LISTENERS) {
			listener.programDirectoryChanged(event);
		}
	}

	/**
	 * Liest die aktuelle Version des programDirectory
	 * aus den Programmdirectory-Einstellungen aus und gibt
	 * diese als {@link ProgramVersion} zurueck.
	 */
	public ProgramVersion getProgramDirectoryVersion() {
		// Returns null when the key is missing or empty, or when no program directory is set.
		final String versionString = readSettingStringOrDflt("version", null);
		if(versionString == null || versionString.isEmpty())
			return null;
		return ProgramVersion.valueOf(versionString);
	}

	/**
	 * Speichert die uebergebene Version
	 * in den programDirectory-Einstellungen.
	 */
	public void setProgramDirectoryVersion(final ProgramVersion version) throws IOException {
		// version must not be null. The setting is persisted immediately and throws IOException if
		// no program directory is set.
		storeSetting("version", version.toString());
	}

	/**
	 * Speichert die uebergebene Version
	 * in den programDirectory-Einstellungen.
	 */
	public void setProgramDirectoryVersion(final int major, final int minor) throws IOException {
		setProgramDirectoryVersion(ProgramVersion.valueOf(major, minor));
	}

	/**
	 * Liest den appname
	 * aus den Programmdirectory-Einstellungen aus.
	 */
	public String getProgramDirectoryAppName() {
		return readSettingStringOrDflt("appname", null);
	}

	/**
	 * Speichert den uebergebenen appname
	 * in den programDirectory-Einstellungen.
	 */
	public void setProgramDirectoryAppName(final String appName) throws IOException {
		storeSetting("appname", appName);
	}

	/**
	 * Default-Programmverzeichnis abhängig vom Betriebssystem zurückliefern.
	 * @return {@link File}-Objekt des default-Programmverzeichnisses.
	 */
	public File getProgramDirectoryDefault(){
		// Only macOS selects the Mac default. Every other OS, Linux included, gets the Windows
		// default.
		final Boolean isMac = SystemUtils.IS_OS_MAC_OSX;
		if(isMac)
			return defaultMacProgramDirectory;
		else
			return defaultWindowsProgramDirectory;
	}

	/**
	 * Erhalte Default-Port des DICOM-Receivers.
	 *
	 * Den konfigurierten Port des DICOM-Receivers erhalten sie {@link #getDicomReceiverPort()}.
	 *
	 * @return default-Port fuer den DICOM-Receiver
	 */
	public int getDicomReceiverPortDefault() {
		return defaultDicomReceiverPort;
	}

	/**
	 * Erhalte konfigurierten Port des DICOM-Receivers.
	 *
	 * @return konfigurierter Port oder default-Port, falls nicht vorhanden
	 * @see #getDicomReceiverPortDefault()
	 */
	public int getDicomReceiverPort() {
		// The default is used when the key is missing, the value is not an integer, or no program
		// directory is set.
		return readSettingIntOrDflt("dicom.receiver.port", getDicomReceiverPortDefault());
	}

	/**
	 * Konfiguriere Port des DICOM-Receivers.
	 *
	 * @see #getDicomReceiverPort()
	 */
	public void setDicomReceiverPort(final int port) throws IOException {
		storeSetting("dicom.receiver.port", port);
	}

	/**
	 * Erhalte Default-AE-Title des DICOM-Receivers.
	 *
	 * Den konfigurierten AE-Title des DICOM-Receivers erhalten sie
	 * {@link #getDicomReceiverAetitle()}.
	 *
	 * @return default-AE-Title fuer den DICOM-Receiver
	 */
	public String getDicomReceiverAetitleDefault() {
		return defaultDicomReceiverAetitle;
	}

	/**
	 * Erhalte konfigurierten AE-Title des DICOM-Receivers.
	 *
	 * @return konfigurierten AE-Title oder Default-AE-Title, falls nicht vorhanden
	 */
	public String getDicomReceiverAetitle() {
		return readSettingStringOrDflt("dicom.receiver.aetitle", getDicomReceiverAetitleDefault());
	}

	/**
	 * Konfiguriere AE-Title des DICOM-Receivers.
	 *
	 * @param aetitle AE-Title des DICOM-Receivers
	 */
	public void setDicomReceiverAetitle(final String aetitle) throws java.io.IOException {
		storeSetting("dicom.receiver.aetitle", aetitle);
	}

	/**
	 * Gibt zurück, ob der DICOM-Receiver beim Start der DIANA autom. starten soll.
	 *
	 * @return true, der DICOM-Receiver soll beim Start der DIANA autom. starten, sonst false
	 */
	public boolean getDicomReceiverAutostart(){
		// Defaults to true, and any stored value other than "true" in any case reads as false.
		return readSettingBoolOrDflt("dicom.receiver.autostart", true);
	}

	/**
	 * Speichert, ob der DICOM-Receiver beim nächsten Start der DIANA starten soll.
	 *
	 * @param autostart gibt an, ob der DICOM-Receiver beim nächsten Start starten soll [true: ja, false: nein]
	 */
	public void setDicomReceiverAutostart(final boolean autostart) throws IOException {
		storeSetting("dicom.receiver.autostart", autostart);
	}

	/**
	 * Default-Zeitraum, in dem Bilder aufbewahrt werden sollen.
	 * @return Zeitraum, in dem Bilder aufbewahrt werden.
	 */
	public int getDicomImageStorePeriodDefault() {
		return defaultDicomImageStorePeriod;
	}

	/**
	 * Nutzer-gewaehlter Zeitraum, in dem Bilder aufbewahrt werden sollen.
	 * @return Zeitraum, in dem Bilder aufbewahrt werden.
	 */
	public int getDicomImageStorePeriod() {
		return readSettingIntOrDflt("dicom.image.storeperiod", getDicomImageStorePeriodDefault());
	}

	/** Konfiguriert den Zeitraum, fuer den Bilder aufbewahrt werden sollen. */
	public void setDicomImageStorePeriod(int period) throws IOException{
			storeSetting("dicom.image.storeperiod", period);
	}

	/**
	 * Prueft, ob der Offline-Modus aktiviert ist.
	 * Dies bezieht neben der expliziten Einstellung durch den Nutzer auch
	 * das Ablaufen der online-Verifizierung ein. Falls die online-Verifizierung
	 * ausgelaufen ist, der Offline-Modus aber auf true gesetzt ist, wird
	 * dieser nun auf false gesetzt.
	 *
	 * @return true, falls Diana im offline-Modus ausfuehrbar sein soll, sonst false
	 */
	public boolean isOfflineModeEnabled() {
		// The remaining time is read before any reset. The return value therefore uses these two
		// readings even if disabling below fails.
		final boolean enabled = readSettingBoolOrDflt("offline.enabled", false);
		final boolean verified = getRemainingOnlineVerification() > 0;
		if(enabled && !verified) {
			try {
				// Expired but still flagged: clear the flag and write an expired stamp. A failure
				// is only logged, and the caller still gets false.
				setOfflineModeEnabled(false);
			} catch (IOException | RuntimeException ex) {
				LOG.log(Level.WARNING, "online verification has expired, but failed to disable offline mode", ex);
			}
		}
		return enabled && verified;
	}

	/**
	 * Aktiviert oder deaktiviert den Offline-Modus.
	 *
	 * @param enabled true, um den Offline-Modus zu aktivieren, sonst false
	 */
	public void setOfflineModeEnabled(boolean enabled) throws IOException {
		if(enabled) {
			// The fresh stamp is written before the flag. If no program directory is set,
			// storeSetting then throws, but the lock file is already renewed.
			updateOnlineVerification();
			storeSetting("offline.enabled", enabled);
		} else {
			// Disabling always writes an expired stamp first, then removes the key instead of
			// storing false.
			disableOnlineVerification();
			removeSetting("offline.enabled");
		}
	}

	/**
	 * Aktualisiert den Offline-Modus sowie
	 * Online-Verifizierungszeitpunkt, falls
	 * der entsprechende Modus eingeschaltet ist.
	 */
	public void refreshOfflineModeEnabled() {
		// If the mode is not enabled, a new expired stamp is written even when
		// isOfflineModeEnabled just wrote one.
		if(isOfflineModeEnabled())
			updateOnlineVerification();
		else
			disableOnlineVerification();
	}

	/**
	 * Ermittel das von dem Programm verwendete Verzeichnis als {@link java.io.File}-Objekt
	 * bzw. NULL, falls ein solches nicht konfiguriert ist.
	 *
	 * @return Konfiguriertes Programmverzeichnis
	 * @see #setProgramDirectory(java.io.File)
	 */
	public File getProgramDirectory() {
		return programDirectory;
	}

	/**
	 * Setze das von dem Programm zu verwendende Verzeichnis.
	 *
	 * Das Verzeichnis wird ggf. angelegt. Alle Listener werden durch ein
	 * ProgramDirectoryEvent ueber die Aenderung informiert.
	 *
	 * @param newProgramDirectory Neues Programmverzeichnis
	 * @return true bei Erfolg, false bei einem Fehler
	 */
	public boolean setProgramDirectory(final File newProgramDirectory) {
		// An invalid directory leaves the state untouched and fires no event.
		if(isAValidProgrammDirectory(newProgramDirectory)) {
			setOrUnsetProgramDirectory(newProgramDirectory);
			return true;
		} else
			return false;
	}

	/**
	 * Entferne das von dem Programm zu verwendende Verzeichnis.
	 */
	public void unsetProgramDirectory() {
		setOrUnsetProgramDirectory(null);
	}

	/**
	 * Setze oder entferne Programmverzeichnis.
	 */
	private void setOrUnsetProgramDirectory(final File newProgramDirectory) {
		final File oldProgramDirectory = programDirectory;
		// The field must change before getProgramDirectoryPropertiesFile, which builds its path
		// from programDirectory.
		programDirectory = newProgramDirectory;
		if (newProgramDirectory != null) {
			programDirectoryProperties = new ConfigProperties(getProgramDirectoryPropertiesFile());
			userProperties.setProperty("programDirectory", newProgramDirectory.getAbsolutePath());
		} else {
			programDirectoryProperties = null;
			userProperties.remove("programDirectory");
		}
		// User settings are saved before listeners run, so listeners see the persisted state. The
		// old and new directory in the event may each be null.
		userProperties.saveProperties();

		fireProgramFolderChanged(new ProgramDirectoryEvent(this, oldProgramDirectory, newProgramDirectory));
	}

	/**
	 * Checke, ob param. File ein gueltiges Programmverzeichnis darstellt.
	 *
	 * = lege das Verzeichnis ggf. an.
	 */
	public boolean isAValidProgrammDirectory(final File directory) {
		if (directory != null) {
			// This check creates the directory as a side effect. If mkdirs fails, or the path is a
			// regular file, isDirectory decides and false is returned.
			if (!directory.exists())
				directory.mkdirs();
			if (directory.isDirectory())
				return true;
		}
		return false;
	}

	/**
	 * Ermittel File-Objekt zur Properties-Datei des Programmverzeichnis
	 *
	 * @return Properties-Datei des Programmverzeichnis bzw. NULL, falls ein solches nicht konfiguriert ist.
	 */
	public File getProgramDirectoryPropertiesFile() {
		return programDirectory != null ? new File(programDirectory, "settings.properties") : null;
	}

	/**
	 * Prüfe, ob die Properties-Datei des Programmverzeichnis existiert.
	 *
	 * @return ob Properties-Datei existiert
	 */
	public boolean programDirectoryPropertiesFileExists() {
		final File file = getProgramDirectoryPropertiesFile();
		return file != null && file.exists();
	}

	public File getImportDirectory() {
		// An empty stored path counts as unset.
		return importDirectory != null && !importDirectory.isEmpty() ? new File(importDirectory) : null;
	}

	public void setImportDirectory(final File importDirectory) {
		if (importDirectory != null) {
			this.importDirectory = importDirectory.getAbsolutePath();
			userProperties.setProperty("importDirectory", importDirectory.getAbsolutePath());
		} else {
			this.importDirectory = null;
			userProperties.remove("importDirectory");
		}
		userProperties.saveProperties();
	}

	/**
	 * Ermittle ein gueltiges, vorhandenes Importverzeichnis als {@link File}-Objekt.
	 *
	 * Existiert das festgelegte Importverzeichnis nicht, wird der naechste
	 * existierende uebergeordnete Ordner verwendet.
	 *
	 * @return das ermittelte Importverzeichnis bzw. NULL
	 */
	public File getValidImportDirectory() {
		File dir = getImportDirectory();
		// Walks up to the nearest existing ancestor: if /a/b/c is missing but /a exists, /a is
		// returned. Null if no ancestor exists.
		while (dir != null && !dir.isDirectory())
			dir = dir.getParentFile();
		if (dir != null) {
			try {
				// The result is discarded. The call only decides whether the path can be resolved,
				// and on IOException null is returned.
				dir.getCanonicalPath();
			} catch (IOException ex) {
				dir = null;
			}
		}
		return dir;
	}

	/**
	 * Erfrage die restliche Zeitdauer, nach der SPAETESTENS
	 * wieder online gearbeitet werden muss.
	 *
	 * @return restliche Zeitdauer fuer online-Verifizierung in Sekunden
	 */
	public long getRemainingOnlineVerification() {
		// Every failure path below ends in 0, which callers treat as expired verification.
		if (localStorageFolder != null) {
			File file = new File(localStorageFolder, "lock");
			if (file.isFile()) {
				try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file))) {
					Object obj = ois.readObject();
					// Only a Long is accepted, matching the boxed long written by
					// writeOnlineVerification.
					if (obj instanceof Long) {
						Long id = (Long) obj;
						// Stored value and interval are both in seconds, clamped so that expired
						// never goes negative. Example: with a 30-day interval (2592000 s), stamp
						// 1000000 and now 1086400, the result is 1000000 + 2592000 - 1086400 =
						// 2505600 seconds, or 29 days.
						return Math.max(id + getOnlineVerificationMaxInterval() - Instant.now().toEpochMilli() / 1000, 0);
					} else
						LOG.log(Level.WARNING, "lock id from " + file + " is not Long but {0}"
								, obj != null ? obj.getClass() : "NULL");
				} catch (IOException | ClassNotFoundException | RuntimeException ex) {
					LOG.log(Level.WARNING, "cannot read or process lock id from " + file, ex);
				}
			} else {
				LOG.log(Level.INFO, "lock id file does not exist");
			}
		} else {
			LOG.log(Level.WARNING, "cannot locate lock id file due to localStorageFolder being null");
		}
		return 0;
	}

	/**
	 * Setze den Zeitstempel der letzten (angenommenen!) Verifizierung
	 * auf den aktuellen Zeitstempel.
	 *
	 * Folge ist, dass die uebrige Zeitdauer bis zum Ablauf wieder voll ist.
	 */
	private void updateOnlineVerification() {
		writeOnlineVerification(Instant.now().toEpochMilli() / 1000);
	}

	/**
	 * Deaktiviere online-Verifizierung.
	 *
	 * Der geschriebene kleine Wert liegt als Zeitstempel weit in der
	 * Vergangenheit, die restliche Zeitdauer ist damit abgelaufen.
	 */
	private void disableOnlineVerification() {
		Random random = new Random();
		// Any value from 0 to 999 counts as seconds since the epoch, so value + interval - now is
		// negative for any current time and realistic interval. The remaining time then reads as
		// 0.
		writeOnlineVerification(random.nextInt(1000));
	}

	/**
	 * Persistiere letzte Verifizierung.
	 *
	 * @param id Zeitstempel der Verifizierung in Sekunden oder beliebige andere ID
	 */
	private void writeOnlineVerification(final long id) {
		if (localStorageFolder != null) {
			final File file = new File(localStorageFolder, "lock");
			// The long is boxed to Long by writeObject, which is the type
			// getRemainingOnlineVerification checks for.
			try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file))) {
				oos.writeObject(id);
			} catch (IOException | RuntimeException ex) {
				LOG.log(Level.WARNING, "cannot write lock id to " + file, ex);
			}
		} else {
			LOG.log(Level.WARNING, "cannot locate lock id file due to localStorageFolder being null");
		}
	}

	public File getDianaModuleDirectory(final DianaModule dianaModule) {
		return programDirectory != null ? new File(programDirectory, dianaModule.name()) : null;
	}

	/**
	 * Erhalte Speicherort des DICOM-Receivers.
	 *
	 * @return DICOM-Receiver Verzeichnis
	 */
	public File getDicomReceiverDirectory() {
		final File programDir = getProgramDirectory();
		return programDir != null ? new File(programDir, "DicomReceiver") : null;
	}

	/**
	 * Erhalte Speicherort der Bild-Archivierung.
	 *
	 * @return Bild-Archivierungs-Verzeichnis
	 */
	public File getImagesDirectory() {
		final File programDir = getProgramDirectory();
		return programDir != null ? new File(programDir, "Images") : null;
	}

  public File getProtectedPatIdsFile() {
    final File imagesDir = getImagesDirectory();
    return imagesDir != null ? new File(imagesDir, "protected-patids.txt") : null;
  }

	public File getDicomReceiverTempDirectory() {
		final File receiverDir = getDicomReceiverDirectory();
		return receiverDir != null ? new File(receiverDir, "Temp") : null;
	}

	public File getAnalyzerResultsDirectory() {
		final File moduleDir = getDianaModuleDirectory(DianaModule.Analyzer);
		return moduleDir != null ? new File(moduleDir, "Results") : null;
	}

	/** Ermittle Verzeichnis aus Server- und Datenbanknamen für den Viewer. */
	public File getViewerSubDirectory() {
		File moduleDir = getDianaModuleDirectory(DianaModule.Viewer);
		final String server = getServer();
		final String database = getDatabase();
		// server must be 1 to 51 characters of lowercase letters, digits, '.' and '-', starting
		// with a letter or digit. database may be empty or 1 to 51 of lowercase letters, digits
		// and '_'. Any other value yields null, so no value can add path separators.
		if (moduleDir == null || server == null || database == null
						|| !server.matches("^[a-z0-9][a-z0-9.-]{0,50}$")
						|| !database.matches("^([a-z0-9][a-z0-9_]{0,50})?$"))
			return null;
		moduleDir = new File(moduleDir, server);
		// An empty database maps to the folder "_null_", e.g. Viewer/srv1/_null_.
		moduleDir = new File(moduleDir, !database.isEmpty() ? database : "_null_");
		return moduleDir;
	}
	
	public File getViewerResultsDirectory() {
		final File moduleDir = getViewerSubDirectory();
		return moduleDir != null ? new File(moduleDir, "Results") : null;
	}
	
	public File getViewerResultsDatabaseFile() {
		final File moduleDir = getViewerSubDirectory();
		return moduleDir != null ? new File(moduleDir, "results.db") : null;
	}

	public String getViewerResultsDatabaseUrl() {
		final File dbFile = getViewerResultsDatabaseFile();
		return dbFile != null ? "jdbc:sqlite:" + dbFile.getAbsolutePath() : null;
	}

	/**
	 * Default-Maximal-Ergebnisanzahl für den Viewer zurückliefern.
	 *
	 * @return default-Maximal-Ergebnisanzahl für den Viewer
	 */
	public int getViewerMaxErgebnisanzahlDefault() {
		return defaultViewerMaxErgebnisanzahl;
	}

	/**
	 * Konfigurierte Maximal-Ergebnisanzahl für den Viewer zurückliefern.
	 *
	 * @return konfigurierte Maximal-Ergebnisanzahl für den Viewer
	 */
	public int getViewerMaxErgebnisanzahl() {
		return readSettingIntOrDflt("viewer.max-ergebnisanzahl", getViewerMaxErgebnisanzahlDefault());
	}

	/**
	 * Maximal-Ergebnisanzahl für den Viewer setzen.
	 *
	 * @param anzahl Maximal-Ergebnisanzahl für den Viewer
	 */
	public void setViewerMaxErgebnisanzahl(final int anzahl) throws IOException {
		storeSetting("viewer.max-ergebnisanzahl", anzahl);
	}

	/**
	 * Default-Maximalgrösse des Viewer-Cache zurückliefern.
	 *
	 * @return default-Maximalgrösse des Viewer-Cache
	 */
	public long getViewerMaxCacheSizeDefault() {
		return defaultViewerMaxCacheSize;
	}


	/**
	 * Konfigurierte Maximalgrösse des Viewer-Cache zurückliefern.
	 *
	 * @return konfigurierte Maximalgrösse des Viewer-Cache
	 */
	public long getViewerMaxCacheSize() {
		return readSettingLongOrDflt("viewer.max-cachesize", getViewerMaxCacheSizeDefault());
	}

	/**
	 * Maximalgrösse des Viewer-Cache setzen.
	 *
	 * @param size	 Maximalgrösse des Viewer-Cache
	 */
	public void setViewerMaxCacheSize(final long size) throws IOException {
		storeSetting("viewer.max-cachesize", size);
	}

	public File getDeidentifierWorkingDirectory() {
		final File moduleDir = getDianaModuleDirectory(DianaModule.Deidentifier);
		return moduleDir != null ? new File(moduleDir, "Temp") : null;
	}

	public File getDeidentifierOutputDirectory() {
		final File moduleDir = getDianaModuleDirectory(DianaModule.Deidentifier);
		return moduleDir != null ? new File(moduleDir, "Pseudonymized") : null;
	}

	public File getLogDirectory() {
		File file;
		if (getProgramDirectory() != null)
			file = new File(getProgramDirectory(), "Log");
		else
			file = new File(localStorageFolder.getAbsolutePath(), "Log");
		return file;
	}

	public int getThumbnailSize() {
		return thumbnailSize;
	}

	public Integer getExtLinkReceiverPort() {
		return extLinkReceiverPort;
	}

	public String getDatabase() {
		return database;
	}

	public String getServer() {
		return server;
	}

	public boolean getServerSSL() {
		return serverSSL;
	}

	public String getMammoControlUrl(String suffix) {
		return (serverSSL ? "https" : "http") + "://" + server + (!database.isEmpty() ? "/" + database : "") + suffix;
	}

	public String getMammoControlMainUrl() {
		return getMammoControlUrl("");
	}

	public String getInterfaceUrl() {
		return getMammoControlUrl(interfacePath);
	}

	public String getUploadUrl() {
		return getMammoControlUrl(uploadPath);
	}

	public String getDownloadUrl() {
		return getMammoControlUrl(downloadPath);
	}

	public String getFormUrl() {
		return getMammoControlUrl(formPath);
	}

	public String getTicketUrl() {
		return getMammoControlUrl(ticketPath);
	}

	public String getMammoControlInterfaceBackends() {
		return mammoControlInterfaceBackends;
	}

	/**
	 * Prüfe, ob das DIANA Modul aktiv ist.
	 *
	 * @param dianaModule DIANA Modul
	 * @return genau dann true, wenn das übergebene DIANA Modul aktiv ist, sonst false
	 */
	public boolean isActiveDianaModule(final DianaModule dianaModule) {
		// A leading "!" turns the "|"-separated list into an exclusion list: "!Viewer|Analyzer"
		// activates all other modules. Without "!", only "*" or listed names are active, e.g.
		// "Viewer|Analyzer".
		if (activeDianaModules.startsWith("!"))
			return !Arrays.asList(activeDianaModules.substring(1).split("\\|")).contains(dianaModule.name());
		else
			return activeDianaModules.equals("*") || Arrays.asList(activeDianaModules.split("\\|")).contains(dianaModule.name());
	}

	/**
	 * Prüfe, ob der übergebene Analyzer aktiv ist.
	 *
	 * @param analyzerModule Analyzer
	 * @return genau dann true, wenn der übergebene Analyzer aktiv ist, sonst false
	 */
	public boolean isActiveAnalyzerModule(final AnalyzerModule analyzerModule) {
		// Only "*" or a "|"-separated list of analyzer IDs is read here. A leading "!" has no
		// special meaning and is compared as part of the ID.
		return activeAnalyzerModules.equals("*") || Arrays.asList(activeAnalyzerModules.split("\\|")).contains(analyzerModule.getAnalyzerID());
	}

	/**
	 * Erhalte maximales Zeitintervall in Sekunden, das im Offline-Modus
	 * bis zur notwendigen neuen Verifizierung vergehen darf.
	 */
	public int getOnlineVerificationMaxInterval() {
		// The config value is in days and is returned in seconds, e.g. 30 gives 2592000. The int
		// product only holds up to 24855 days.
		return onlineVerificationMaxInterval * 24 * 60 * 60;
	}

	public int getOnlineVerificationWarnRemaining() {
		// Same conversion from days to seconds as the maximum interval, e.g. 7 gives 604800.
		return onlineVerificationWarnRemaining * 24 * 60 * 60;
	}

	public Boolean getAutologin() {
		return autologin;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	/** Erhalte alle Log-Dateien zur gegebenen App.
	 * Der Dateiname muss "log" und den App-Namen enthalten und auf ".txt" enden.
	 */
	public File[] getExistingLogFilesByAppName(final String appName) {
		File logDir = getLogDirectory();
		if (logDir != null && logDir.exists()) {
			// An empty appName matches every name that contains "log" and ends with ".txt".
			File[] logFiles = logDir.listFiles((File dir, String name) -> name.contains("log") && name.contains(appName) && name.endsWith(".txt"));
			// listFiles returns null on an I/O error, which yields an empty array.
			if (logFiles == null)
				return new File[0];
		
			// sortiere Log-Dateien absteigend nach Namen
			Arrays.sort(logFiles, (File o1, File o2) -> o2.getName().compareTo(o1.getName()));
			return logFiles;
		} else {
			return new File[0];
		}
	}

	/** Erhalte alle Log-Dateien für beliebige App.
	 * Der Dateiname muss "log" enthalten und auf ".txt" enden.
	 */
	public File[] getExistingLogFiles() {
		return getExistingLogFilesByAppName("");
	}

	/**
	 * Entferne Eintrag für die native Installation aus den Benutzereinstellungen.
	 */
	public void removeNativeInstallation() {
		// Nothing is saved here, so this method does not write the removal to disk.
		userProperties.remove("nativeInstallation");
	}

	/**
	 * A missing key, a missing program directory and an unparsable number all fall back to dflt.
	 */
	private long readSettingLongOrDflt(final String key, final long dflt) {
		try { return readSettingLong(key); } catch (IOException ex) { return dflt; }
	}

	private int readSettingIntOrDflt(final String key, final int dflt) {
		try { return readSettingInt(key); } catch (IOException ex) { return dflt; }
	}

	private boolean readSettingBoolOrDflt(final String key, final boolean dflt) {
		try { return readSettingBool(key); } catch (IOException ex) { return dflt; }
	}

	private String readSettingStringOrDflt(final String key, final String dflt) {
		try { return readSettingString(key); } catch (IOException ex) { return dflt; }
	}

	private long readSettingLong(final String key) throws java.io.IOException {
		try { return Long.valueOf(readSettingString(key)); }
		catch (NumberFormatException ex){ throw new IOException("setting " + key + " does not contain a valid long", ex); }
	}

	private int readSettingInt(final String key) throws java.io.IOException {
		try { return Integer.valueOf(readSettingString(key)); }
		catch (NumberFormatException ex){ throw new IOException("setting " + key + " does not contain a valid integer", ex); }
	}

	private boolean readSettingBool(final String key) throws IOException {
		// Any present value other than "true" in any case yields false, not the default.
		return Boolean.valueOf(readSettingString(key));
	}

	private String readSettingString(final String key) throws java.io.IOException {
		if(programDirectoryProperties != null) {
			final String value = programDirectoryProperties.getProperty(key);
			// A present but empty value is returned as is. Only a missing key throws.
			if(value != null) return value;
			else throw new IOException("setting " + key + " cannot be not found");
		} else {
			throw new IOException("programDirectoryProperties is not set");
		}
	}

	private void storeSetting(final String key, final long value) throws IOException {
		storeSetting(key, String.valueOf(value));
	}

	private void storeSetting(final String key, final int value) throws IOException {
		storeSetting(key, String.valueOf(value));
	}

	private void storeSetting(final String key, final boolean value) throws IOException {
		storeSetting(key, String.valueOf(value));
	}

	private void storeSetting(final String key, final String value) throws java.io.IOException {
		// Every store writes the whole properties file at once.
		if(programDirectoryProperties != null) {
			programDirectoryProperties.setProperty(key, value);
			programDirectoryProperties.saveProperties();
		} else {
			throw new IOException("programDirectoryProperties is not set");
		}
	}

	private void removeSetting(final String key) throws java.io.IOException {
		if(programDirectoryProperties != null) {
			programDirectoryProperties.remove(key);
			programDirectoryProperties.saveProperties();
		} else {
			throw new IOException("programDirectoryProperties is not set");
		}
	}

	public String getMainclass() {
		return mainclass;
	}

}
