/*
 * Brings a program directory to version 12.0 in three fixed steps: it empties the Log
 * subdirectory, removes the native installation entry from the configuration, and alters the
 * viewer results database. The steps run in that order from upgrade, which Upgrader calls when the
 * directory's interim version is older than 12.0 and the running version is not older. Missing log
 * files and database errors are logged rather than thrown, so they do not stop the later steps or
 * the version record that Upgrader writes afterwards.
 */
package de.norraren.ikr.diana.core.upgrade;

import de.norraren.ikr.base.util.ProgramVersion;
import de.norraren.ikr.diana.core.config.DIANAConfig;
import de.norraren.ikr.diana.core.config.DIANAConfigFactory;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradeTo120 implements UpgraderModule {

    private static final Logger LOG = Logger.getLogger(UpgradeTo120.class.getName());

    @Override
    public ProgramVersion getTargetVersion() {
        return ProgramVersion.valueOf(12, 0);
    }

    @Override
    public void upgrade(final File programDirectory) {
        cleanLogfiles(programDirectory);
        removeNativeInstallationPathFromConfig();
        updateViewerResultsDatabaseColumns();
    }

    private void cleanLogfiles(final File programDirectory) {

        LOG.log(Level.INFO, "Cleaning up log files...");

        // Only the Log subdirectory of the given program directory is touched; the directory
        // itself is kept.
        File logDir = new File(programDirectory, "Log");

        if(logDir.exists()) {
            if(logDir.isDirectory()) {
                // listFiles yields null when the contents cannot be read, which is reported as a
                // warning below rather than treated as empty.
                File[] logFiles = logDir.listFiles();
                if(logFiles != null) {
                    if(logFiles.length > 0) {
                        int deletedFiles = 0;
                        for(File logFile : logFiles) {
                            // Only regular files are deleted; subdirectories and other entries are
                            // left in place, logged and not counted, so the log directory is not
                            // emptied recursively.
                            if(logFile.isFile()) {
                                if(logFile.delete()) {
                                    deletedFiles++;
                                }
                                else {
                                    LOG.log(Level.WARNING, "failed to delete log file {0}", logFile);
                                }
                            }
                            else {
                                LOG.log(Level.WARNING, "found irregular file {0} in log dir", logFile);
                            }
                        }
                        // The count holds only successful deletions, e.g. five entries with one
                        // subdirectory and one undeletable file give 3.
                        LOG.log(Level.INFO, "deleted {0} log files from {1}", new Object[] { deletedFiles, logDir });
                    }
                    else {
                        LOG.log(Level.INFO, "log dir {0} does not contain any files", logDir);
                    }
                }
                else {
                    LOG.log(Level.WARNING, "failed to read contents of log dir {0}", logDir);
                }
            }
            else {
                LOG.log(Level.WARNING, "log dir {0} is not a directory", logDir);
            }
        }
        else {
            LOG.log(Level.INFO, "log dir {0} does not exist", logDir);
        }
    }

    /**
     * Nothing is caught here, so an exception from the configuration leaves upgrade, and Upgrader
     * then treats the whole upgrade as failed.
     */
    private void removeNativeInstallationPathFromConfig() {
        DIANAConfig config = DIANAConfigFactory.getInstance().getConfig();
        config.removeNativeInstallation();
    }

    private void updateViewerResultsDatabaseColumns() {

        LOG.log(Level.INFO, "Trying to update columns in the viewer results database...");

        DIANAConfig config = DIANAConfigFactory.getInstance().getConfig();
        File dbFile = config.getViewerResultsDatabaseFile();

        // A null file means the configuration cannot name the database; an absent file just means
        // there is nothing to migrate.
        if(dbFile != null) {

            if(dbFile.isFile()) {

                try {

                    LOG.log(Level.INFO, "updating database {0}", dbFile);

                    String dbUrl = config.getViewerResultsDatabaseUrl();
                    // Both statements share one connection, closed by try-with-resources whether
                    // or not they succeed; the drop is only attempted once the rename has
                    // succeeded.
                    try(Connection con = DriverManager.getConnection(dbUrl); Statement stmt = con.createStatement()) {
                        stmt.execute("ALTER TABLE diana_ergebnisse RENAME COLUMN `SOPInstanceUID` TO `ImageUID`");
                        stmt.execute("ALTER TABLE diana_ergebnisse DROP COLUMN `systemtyp`");
                    }

                    LOG.log(Level.INFO, "successfully updated database {0}", dbFile);

                }
                catch(SQLException | RuntimeException ex) {

                    LOG.log(Level.WARNING, "failed to update database " + dbFile, ex);

                    // The delete result only decides which message is logged; the exception is
                    // never rethrown, so Upgrader still records 12.0 either way.
                    boolean dbFileDeleted = dbFile.delete();

                    if(dbFileDeleted) {
                        // programm wird eine neue DB anlegen und entsprechend alle Spalten korrekt anlegen
                        LOG.log(Level.INFO, "successfully removed outdated database {0}, it will be recreated...", dbFile);
                    }
                    else {
                        LOG.log(Level.WARNING, "failed to remove outdated database {0}", dbFile);
                    }
                }
            }
            else {
                LOG.log(Level.INFO, "viewer results database {0} does not exist", dbFile);
            }
        }
        else {
            LOG.log(Level.WARNING, "cannot determine viewer results database file");
        }
    }
}
