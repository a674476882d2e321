/*
 * Checks a program directory against the running application's name and version and migrates it by
 * running the upgrade modules in order. The constructor registers with the configuration, so each
 * change to a non-null program directory triggers a check; upgrade() does the same for the
 * currently configured directory. The check reads the app name and version stored with the
 * directory, stamps them when missing, rejects foreign, newer, too old or unreadable directories,
 * and otherwise applies every module whose target lies above the stored version and not above the
 * running one. Each rejection or failure shows an error dialog and unsets the program directory,
 * while a missing running name or version ends the application.
 */
package de.norraren.ikr.diana.core.upgrade;

import de.norraren.ikr.base.util.ProgramVersion;
import de.norraren.ikr.diana.core.DIANA;
import de.norraren.ikr.diana.core.config.DIANAConfig;
import de.norraren.ikr.diana.core.config.DIANAConfigFactory;
import de.norraren.ikr.diana.core.config.ProgramDirectoryEvent;
import de.norraren.ikr.diana.core.config.ProgramDirectoryListener;
import de.norraren.ikr.diana.dicom.receiver.DicomReceiverControllerFactory;
import de.norraren.ikr.diana.gui.util.Dialogs;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Upgrader implements ProgramDirectoryListener {

    /**
     * Order matters: the loop applies modules in array order and advances the interim version
     * after each, so entries must be sorted by ascending target; a module placed after a higher
     * target would be skipped as already passed.
     */
    private static final UpgraderModule[] MODULES = new UpgraderModule[] {
        new UpgradeTo080(),
        new UpgradeTo082(),
        new UpgradeTo120()
    };

    private static final Logger LOG = Logger.getLogger(Upgrader.class.getName());

    /**
     * Static, yet reassigned by every constructor call, so all instances share the configuration
     * fetched last.
     */
    private static DIANAConfig config;

    public Upgrader() {
        config = DIANAConfigFactory.getInstance().getConfig();
        // From here on each directory change runs the check without further calls; upgrade()
        // serves to check the directory that is already configured.
        config.addProgramDirectoryListener(this);
    }

    @Override
    public void programDirectoryChanged(ProgramDirectoryEvent event) {

        File programDirectory = event.getNewProgramDirectory();

        // A null new directory is only logged, so no check runs without a directory.
        if(programDirectory != null) {
            LOG.log(Level.INFO, "Program directory changed. Checking for upgrade.");
            upgrade(programDirectory);
        }
        else {
            LOG.log(Level.INFO, "Program directory changed to null. Ignoring.");
        }
    }

    /**
     * Does nothing, and logs nothing, when no program directory is configured.
     */
    public void upgrade() {
        File programDirectory = config.getProgramDirectory();
        if(programDirectory != null) {
            upgrade(programDirectory);
        }
    }

    private void upgrade(final File programDirectory) {

        LOG.log(Level.INFO, "Checking for upgrades for program directory {0}...", programDirectory);

        // A missing path or a plain file at the path fails this test and the directory is
        // rejected.
        if(programDirectory.isDirectory()) {

            final String runningAppName = config.getAppName();
            // The null test below covers both a missing app name and a version for which valueOf
            // returns null.
            final ProgramVersion runningVersion = ProgramVersion.valueOf(config.getAppVersion());

            if(runningAppName != null && runningVersion != null) {

                // Without the properties file the directory counts as new: no modules run and the
                // running name and version are simply stamped.
                if(config.programDirectoryPropertiesFileExists()) {

                    // check app name

                    String storedAppName = config.getProgramDirectoryAppName();

                    // A stored name that differs from the running one blocks the directory; a
                    // missing stored name is taken over from the running app so that later checks
                    // can compare.
                    if(storedAppName != null) {

                        if(!storedAppName.equals(runningAppName)) {
                            LOG.log(Level.SEVERE, "Program directory belongs to app \"{0}\" (instead of \"{1}\").", new Object[] { storedAppName, runningAppName });
                            Dialogs.showError("Fehler", "Das Programmverzeichnis\n" + programDirectory + "\n" +
                                    "kann von " + runningAppName + " nicht verwendet werden, weil es durch " + storedAppName + " angelegt oder verändert wurde.\n\n" +
                                    "Bitte wählen Sie ein anderes Programmverzeichnis.");
                            config.unsetProgramDirectory();
                            return;
                        }

                        LOG.log(Level.INFO, "Program directory app name and program app name both are {0}.", new Object[] { storedAppName });
                    }
                    else {
                        LOG.log(Level.INFO, "Program directory does not belong to any specific app name. Saving current app name ({0}).", runningAppName);

                        try {
                            config.setProgramDirectoryAppName(runningAppName);
                        }
                        catch(IOException | RuntimeException ex) {
                            LOG.log(Level.SEVERE, "Failed to save program directory app name {0} for {1}", new Object[] { runningAppName, programDirectory });
                            Dialogs.showError("Fehler", "Der aktuelle Programmname " + runningAppName + " konnte für das Programmverzeichnisses\n" + programDirectory + "\n" +
                                    "nicht gespeichert werden.\n\n" +
                                    "Bitte lösen Sie das Problem oder " +
                                    "wählen Sie ein anderes Programmverzeichnis.");
                            config.unsetProgramDirectory();
                            return;
                        }
                    }

                    // check version

                    ProgramVersion storedVersion = config.getProgramDirectoryVersion();

                    // Four cases follow: equal versions need nothing, a newer stored version is
                    // rejected, a stored version older than 7.0 is rejected, and anything else is
                    // upgraded.
                    if(storedVersion != null) {

                        if(storedVersion.equals(runningVersion)) {
                            LOG.log(Level.INFO, "Program directory version and program version both are {0}. No upgrade needed.", new Object[] { storedVersion });
                        }
                        else if(storedVersion.isNewerThan(runningVersion)) {
                            LOG.log(Level.SEVERE, "Program directory version ({0}) is newer than program version ({1}).", new Object[] { storedVersion, runningVersion });
                            Dialogs.showError("Fehler", "Das Programmverzeichnis\n" + programDirectory + "\n" +
                                    "kann von der aktuell laufenden DIANA-Version (" + runningVersion + ") nicht verwendet werden, weil es von einer neueren DIANA-Version (" + storedVersion + ") angelegt oder verändert wurde.\n\n" +
                                    "Bitte wählen Sie ein anderes Programmverzeichnis.");
                            config.unsetProgramDirectory();
                        }
                        else {

                            // The bound is exclusive: a stored 7.0 itself passes and is upgraded.
                            ProgramVersion minimumStoredVersion = ProgramVersion.valueOf(7, 0);

                            if(storedVersion.isOlderThan(minimumStoredVersion)) {

                                LOG.log(Level.SEVERE, "Program directory version ({0}) is too old for program version ({1}). (Oldest supported version is {2}.)", new Object[] { storedVersion, runningVersion, minimumStoredVersion });

                                Dialogs.showError("Fehler", "Das Programmverzeichnis\n" + programDirectory + "\n" +
                                        "kann von der aktuell laufenden DIANA-Version (" + runningVersion + ") nicht verwendet werden, weil es zu alt ist (angelegt oder zuletzt verändert durch DIANA-Version " + storedVersion + ", letzte unterstützte Version: " + minimumStoredVersion + ").\n\n" +
                                        "Bitte wählen Sie ein anderes Programmverzeichnis.");
                                config.unsetProgramDirectory();
                            }
                            else {
                                // apply upgrades

                                try {
                                    LOG.log(Level.INFO, "Upgrading program directory {0} from version {1} to version {2}...", new Object[] { programDirectory, storedVersion, runningVersion });

                                    // Tracks how far the directory has been migrated within this
                                    // run, starting at the stored version.
                                    ProgramVersion interimVersion = storedVersion;

                                    for(UpgraderModule module : MODULES) {

                                        ProgramVersion targetVersion = module.getTargetVersion();

                                        // A module runs only if its target is above the interim
                                        // version and not above the running version. E.g. stored
                                        // 10.0, running 12.0: UpgradeTo120 runs, since 12.0 is
                                        // above 10.0 and equals the running version; with running
                                        // 11.0 it would be skipped as newer. A null target is
                                        // always skipped.
                                        if(targetVersion != null &&
                                                interimVersion.isOlderThan(targetVersion) &&
                                                !targetVersion.isNewerThan(runningVersion)) {

                                            LOG.log(Level.INFO, "Applying upgrade to version {0}...", targetVersion);

                                            module.upgrade(programDirectory);

                                            LOG.log(Level.INFO, "Finished upgrade to version {0}...", targetVersion);

                                            // Recording each target right after its module means a
                                            // later failure leaves the directory at the last
                                            // completed step, so a later check starts from there
                                            // instead of rerunning earlier modules.
                                            config.setProgramDirectoryVersion(targetVersion);

                                            interimVersion = targetVersion;
                                        }
                                    }

                                    LOG.log(Level.INFO, "Upgrading DICOM receiver...");
                                    // The DICOM receiver is refreshed after the modules and before
                                    // the final stamp, on every upgrade path, even when no module
                                    // matched.
                                    DicomReceiverControllerFactory.getInstance().getDicomReceiverController().refresh();

                                    // Stamps the running version even when it lies above the last
                                    // module target, e.g. stored 12.0 and running 12.1 with no
                                    // matching module still end at 12.1.
                                    config.setProgramDirectoryVersion(runningVersion);

                                    LOG.log(Level.INFO, "Successfully upgraded program directory {0} from version {1} to version {2}.", new Object[] { programDirectory, storedVersion, runningVersion });
                                }
                                catch(IOException | RuntimeException ex) {
                                    // module.upgrade declares no checked exception, so an
                                    // IOException here comes from the calls that declare one, such
                                    // as the config setters.
                                    LOG.log(Level.SEVERE, "Failed to upgrade program directory from version " + storedVersion + " to version " + runningVersion + ".", ex);
                                    Dialogs.showError("Fehler", "Das Programmverzeichnis\n" + programDirectory + "\n" +
                                            "konnte nicht erfolgreich von DIANA-Version " + storedVersion + " auf die aktuelle Version " + runningVersion + " aktualisiert werden.\n\n" +
                                            "Bitte wählen Sie ein anderes Programmverzeichnis.");
                                    config.unsetProgramDirectory();
                                }
                            }
                        }
                    }
                    else {
                        // A properties file without a readable version is not guessed at; the
                        // directory is rejected.
                        LOG.log(Level.SEVERE, "Program directory version is null.");
                        Dialogs.showError("Fehler", "Der Versionsstand des Programmverzeichnisses\n" + programDirectory + "\n" +
                                "konnte nicht ermittelt werden.\n\n" +
                                "Bitte wählen Sie ein anderes Programmverzeichnis.");
                        config.unsetProgramDirectory();
                    }
                }
                else {
                    LOG.log(Level.INFO, "No properties file found. Seems to be a newly created program directory. No upgrades applied. Saving current app name and version ({0} {1}).", new Object[] { runningAppName, runningVersion });

                    try {
                        // The name is written before the version; if the version write fails the
                        // name may already be stored, and the directory is unset anyway.
                        config.setProgramDirectoryAppName(runningAppName);
                        config.setProgramDirectoryVersion(runningVersion);
                    }
                    catch(IOException | RuntimeException ex) {
                        LOG.log(Level.SEVERE, "Failed to save program directory app name and/or version ({0} {1}) for {2}", new Object[] { runningAppName, runningVersion, programDirectory });
                        Dialogs.showError("Fehler", "Der aktuelle Versionsstand " + runningAppName + " " + runningVersion + " des Programmverzeichnisses\n" + programDirectory + "\n" +
                                "konnte nicht gespeichert werden.\n\n" +
                                "Bitte lösen Sie das Problem oder " +
                                "wählen Sie ein anderes Programmverzeichnis.");

                        config.unsetProgramDirectory();
                    }
                }
            }
            else {
                LOG.log(Level.SEVERE, "Program app name ({0}) and/or version ({1}) are null.", new Object[] { runningAppName, runningVersion });
                Dialogs.showError("Fehler", "Die aktuell laufende DIANA-Version konnte nicht ermittelt werden.\n" +
                        "Bitte wenden Sie sich an die MammoControl-DIANA-Entwickler.");
                // Without a running name or version no directory can be judged, so the application
                // is ended instead of only unsetting the directory.
                DIANA.exitDiana();
            }
        }
        else {
            LOG.log(Level.SEVERE, "Program directory is not a directory.");
            Dialogs.showError("Fehler", "Das Programmverzeichnis\n" + programDirectory + "\n" +
                    "existiert nicht oder ist kein Verzeichnis.\n\n" +
                    "Bitte erzeugen Sie das Verzeichnis oder wählen Sie ein anderes Programmverzeichnis.");

            config.unsetProgramDirectory();
        }
    }
}
