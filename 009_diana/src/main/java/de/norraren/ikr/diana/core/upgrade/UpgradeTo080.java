package de.norraren.ikr.diana.core.upgrade;

import de.norraren.ikr.base.util.ProgramVersion;
import de.norraren.ikr.diana.core.config.DIANAConfig;
import de.norraren.ikr.diana.core.config.DIANAConfigFactory;
import de.norraren.ikr.diana.core.util.DirectoryFunctions;
import de.norraren.ikr.diana.dicom.receiver.DicomReceiverController;
import de.norraren.ikr.diana.dicom.receiver.DicomReceiverControllerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.SystemUtils;

/**
 * Upgrader module upgrading an existing DIANA program to version 8.0.
 */
public class UpgradeTo080 implements UpgraderModule {

    /**
     * Logger for this class.
     */
    private static final Logger LOG = Logger.getLogger(UpgradeTo080.class.getName());

    @Override
    public ProgramVersion getTargetVersion() {
        return ProgramVersion.valueOf(8, 0);
    }

    /**
     * Order matters: the receiver step reads its settings from Analyzer/DicomReceiver, and
     * upgradeAnalyzer may then delete the whole Analyzer directory, including that folder.
     */
    @Override
    public void upgrade(File programDirectory) {
        upgradeDicomReceiver(programDirectory);
        upgradeAnalyzer(programDirectory);
        upgradeViewer(programDirectory);
    }

    private void upgradeDicomReceiver(File programDirectory) {

        LOG.log(Level.INFO, "Upgrading DicomReceiver to 8.0...");

        // First, get old DicomReceiver directory
        File analyzerDir = new File(programDirectory, "Analyzer");
        // If no old autostart script is found, or none can be deleted, the new receiver is neither
        // installed nor started.
        File oldDicomReceiverDir = new File(analyzerDir, "DicomReceiver");

        // Next, stop existing DicomReceiver and copy all existing settings for later re-usage
        stopOldDicomReceiverAndPreserveSettings(oldDicomReceiverDir);

        // Before installing a new DicomReceiver, we need to make sure that the old autostart scripts
        // are not fired any more
        if (removeOldDicomReceiverAutostart(oldDicomReceiverDir)) {

            // Finally, actually install and start the new DicomReceiver service
            installAndStartNewDicomReceiver();
        }

        LOG.log(Level.INFO, "Finished upgrading DicomReceiver to 8.0...");
    }

    /**
     * Stops an old DicomReceiver instance and preserves all existing settings.
     *
     * @param oldDicomReceiverDir Directory containing the old DicomReceiver installation
     */
    private void stopOldDicomReceiverAndPreserveSettings(File oldDicomReceiverDir) {

        LOG.log(Level.INFO, "Trying to stop old DicomReceiver and to preserve existing settings...");

        // Properties file containing the old DicomReceiver configuration
        File oldDicomReceiverPropsFile = new File(oldDicomReceiverDir, "settings.properties");

        // If the properties file exists
        if (oldDicomReceiverPropsFile.exists()) {

            // Closed in the finally block, also when loading the file or stopping the receiver
            // fails.
            FileInputStream fis = null;

            try {

                LOG.log(Level.INFO, "Preserving existing DicomReceiver settings...");

                Properties properties = new Properties();
                fis = new FileInputStream(oldDicomReceiverPropsFile);

                // Get old DicomReceiver settings
                properties.load(fis);

                // Current DIANA configuration will be used as a proxy to access old receiver settings
                DIANAConfig config = DIANAConfigFactory.getInstance().getConfig();

                // Default receiver values -> In case we cannot get previous values from the properties file
                String aetitle = properties.getProperty("NODEAETITLE", config.getDicomReceiverAetitleDefault());
                int port = config.getDicomReceiverPortDefault();
                int period = config.getDicomImageStorePeriodDefault();

                // If NODEPORT cannot be parsed, NODESTOREPERIOD is never read and both keep their
                // defaults. If only the period is bad, the parsed port is kept.
                try {
                    // Try to get existing port and image store period number from properties file
                    port = Integer.valueOf(
                            properties.getProperty("NODEPORT", String.valueOf(config.getDicomReceiverPortDefault())));
                    period = Integer.valueOf(properties
                            .getProperty("NODESTOREPERIOD", String.valueOf(config.getDicomImageStorePeriodDefault())));
                } catch (NumberFormatException numberEx) {
                    // In case we fail, just keep default values
                }

                // Save correct values to the new DicomReceiver configuration
                if (port >= 0 && port <= 65535) { // Only if port number is valid
                    // An out-of-range port leaves the configured port as it was.
                    config.setDicomReceiverPort(port);
                }

                // An empty NODEAETITLE keeps the currently configured AE title.
                if (!aetitle.isEmpty()) { // Only if aetitle string is not empty
                    config.setDicomReceiverAetitle(aetitle);
                }

                // Image store period -> Minimum period must be 2 weeks (= 14 days)
                config.setDicomImageStorePeriod(period > 14 ? period : 14);

                // After setting configuration new values, old DicomReceiver needs to be shut down
                if (checkReceiverRunning(port)) {

                    LOG.log(Level.INFO, "Stopping old DicomReceiver...");

                    // The old receiver takes its Quit command as a UDP datagram on the same port
                    // it serves, sent to localhost.
                    try {
                        // silently sending the QUIT signal
                        byte[] buffer = "Quit".getBytes();
                        DatagramPacket packet =
                                new DatagramPacket(buffer, buffer.length, InetAddress.getByName("localhost"), port);
                        try (DatagramSocket socket = new DatagramSocket()) {
                            socket.send(packet);
                        }

                        // Wait maximally 7 500ms until the receiver stopped monitoring the status port
                        // check for a stopped receiver every 500 ms
                        final int STATUS_REFRESH = 500;
                        final int STATUS_TIMEOUT = 7500;
                        int statusCounter = 0;
                        // 7500 / 500 = 15 polls, so the wait lasts at most about 7.5 s plus the
                        // time the checks take.
                        int maxCount = STATUS_TIMEOUT / STATUS_REFRESH;
                        do {
                            try {
                                // Wait for a while
                                Thread.sleep(STATUS_REFRESH);
                                statusCounter++;
                            } catch (InterruptedException ex) {
                                // An interrupt ends the wait at once. The counter is forced past
                                // maxCount, so the port is checked once more below.
                                LOG.log(Level.WARNING, "Got interrupted while waiting " +
                                        "for DicomReceiver to terminate.", ex);
                                // Set max count for exiting the loop
                                statusCounter = Integer.MAX_VALUE;
                            }
                        } while (statusCounter < maxCount && checkReceiverRunning(port));
                        // If loop has terminated, but receiver process is still running
                        if (statusCounter >= maxCount && checkReceiverRunning(port)) {
                            LOG.log(Level.WARNING, "Timeout while waiting for DicomReceiver to terminate.");
                        } else {
                            LOG.log(Level.INFO, "Successfully stopped old DicomReceiver...");
                        }
                    } catch (IOException ex) {
                        LOG.log(Level.WARNING, "Error while trying to send QUIT command to DicomReceiver.", ex);
                    }
                } else {
                    LOG.log(Level.INFO, "DicomReceiver not running. None stopped.");
                }
            } catch (IOException | RuntimeException ex) {
                // RuntimeException is caught as well. For example, an IllegalArgumentException
                // from Properties.load on a malformed escape ends this step with a log entry.
                LOG.log(Level.SEVERE, "Error reading from properties file " + oldDicomReceiverPropsFile, ex);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ex) {
                        LOG.log(Level.WARNING, "Error closing properties file " + oldDicomReceiverPropsFile, ex);
                    }
                }
            }

        } else {
            LOG.log(Level.INFO, "No DicomReceiver properties file found. Ignoring.");
        }
    }

    /**
     * Checks whether the old DicomReceiver is running by trying to bind a TCP and a UDP
     * socket to its port.
     * @param port Port for which the existence of an old receiver process will be checked.
     * @return True if the old receiver is currently running at the given port, false otherwise.
     */
    private boolean checkReceiverRunning(int port) {

        ServerSocket ss = null;
        DatagramSocket ds = null;

        // The port counts as occupied when either the TCP or the UDP bind fails, so any program
        // holding it reads as a running receiver. Both probe sockets are closed in finally, so the
        // check does not block the port itself.
        try {
            ss = new ServerSocket(port);
            ss.setReuseAddress(true);
            ds = new DatagramSocket(port);
            ds.setReuseAddress(true);
            return false;
        } catch (IOException e) {
            return true;
        } finally {
            if (ds != null) {
                ds.close();
            }
            if (ss != null) {
                try {
                    ss.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Removes/deactivates the old DicomReceiver autostart scripts
     * in order to avoid re-launching deprecated DicomReceiver services.
     * <p>
     * We search for the corresponding autostart scripts that have been created by any previous version of DIANA's
     * DicomReceiver component
     * <ol>
     * <li>for Windows XP in user's <b>Startmenü</b>\Programme\<b>Autostart</b>\ and
     * Start Menu\Programs\<b>Startup</b>\ directories</li>
     * <li>for Windows Vista/7 in user's AppData\Roaming\Microsoft\Windows\Start Menu\Programs\<b>Startup</b>\ directory
     * </li>
     * <li>for Windows as a fallback to check also for all the root $USERPROFILE as defined by the OS</li>
     * <li>next to the old DicomReceiver</li>
     * </ol>
     *
     * @param dicomReceiverDirectory Directory containing the old DicomReceiver installation
     * @return true if at least one script was found and successfully deleted, otherwise false
     */
    private boolean removeOldDicomReceiverAutostart(File dicomReceiverDirectory) {

        LOG.log(Level.INFO, "Removing old DicomReceiver autostart scripts...");

        // Get autostart script file name
        String startScriptFileName = SystemUtils.IS_OS_MAC_OSX // If we're on Mac OS
                ? "Analyzer_DicomReceiver" // Start script name
                : "Analyzer_DicomReceiver.bat"; // Start script name plus "bat" extension

        // Get current user home using apache utils
        String userHome = SystemUtils.USER_HOME;

        // Start scripts list
        List<File> startScripts = new ArrayList<>();

        // Windows OS: XP
        if (SystemUtils.IS_OS_WINDOWS_XP) {
            // user home is valid?
            if (userHome != null) {
                // check for Start Menu startup script

                // Windows XP: Startmenü\Programme\Autostart
                File checkFile = new File(userHome + File.separator
                        + "Startmenü\\Programme\\Autostart\\" + File.separator
                        + startScriptFileName);

                // Only regular files count. On XP, both the German "Startmenü\Programme\Autostart"
                // and the English "Start Menu\Programs\Startup" folders are checked.
                if (checkFile.isFile()) {
                    startScripts.add(checkFile);
                }

                // Windows XP: Start Menu\Programs\Startup
                checkFile = new File(userHome + File.separator
                        + "Start Menu\\Programs\\Startup\\" + File.separator
                        + startScriptFileName);

                if (checkFile.isFile()) {
                    startScripts.add(checkFile);
                }

            }
        }
        // Windows OS: Vista/7/8
        else if (SystemUtils.IS_OS_WINDOWS) {

            if (userHome != null) {
                File checkFile = new File(userHome + File.separator
                        + "AppData\\Roaming\\Microsoft\\Windows\\Start Menu\\Programs\\Startup\\" + File.separator
                        + startScriptFileName);

                if (checkFile.isFile()) {
                    startScripts.add(checkFile);
                }
            }

            // Also check the alternate user home
            if (System.getenv("USERPROFILE") != null) {
                // When USERPROFILE names the same directory as the user home, the same file is
                // listed twice. The second loop pass then finds it already deleted and logs it as
                // vanished.
                File checkFile = new File(System.getenv("USERPROFILE") + File.separator
                        + "AppData\\Roaming\\Microsoft\\Windows\\Start Menu\\Programs\\Startup\\" + File.separator
                        + startScriptFileName);

                if (checkFile.isFile()) {
                    startScripts.add(checkFile);
                }

            }

        }

        // Check next to old DicomReciever

        File checkFile = new File(dicomReceiverDirectory, startScriptFileName);
        // will be true if script was found
        if (checkFile.isFile()) {
            // The folder next to the old receiver is checked on every OS, including Mac OS X.
            startScripts.add(checkFile);
        }

        // Becomes true once any one script is deleted, and later failures do not reset it.
        boolean found = false;
        // if at least one start script was found, try finding and deleting any existing file
        if (!startScripts.isEmpty()) {
            for (File startScript : startScripts) {
                if (startScript.exists()) {
                    // delete the start script file
                    LOG.log(Level.INFO, "Deleting {0}", startScript);
                    if (startScript.delete()) {
                        // succeded
                        found = true;
                    } else {
                        // failed
                        LOG.log(Level.INFO, "Failed to delete {0}", startScript);
                    }
                } else {
                    // apparently was moved/delete while we checked for other start scripts
                    LOG.log(Level.INFO, "File {0} has vanished.", startScript);
                }
            }
        } else {
            LOG.log(Level.INFO, "No autostart scripts found.");
        }

        return found;
    }

    /**
     * Installs and starts the new DicomReceiver service.
     */
    private void installAndStartNewDicomReceiver() {
        LOG.log(Level.INFO, "Installing and starting new DicomReceiver...");
        // Get new DicomReceiver controller instance and install & start the service
        DicomReceiverController controller =
                DicomReceiverControllerFactory.getInstance().getDicomReceiverController();
        // The service is installed before it is started. Both run only after the old autostart
        // scripts have been removed.
        controller.install();
        controller.start();
    }

    private void upgradeAnalyzer(File programDirectory) {

        LOG.log(Level.INFO, "Upgrading Analyzer to 8.0...");

        // First, get old results directories
        File analyzerDir = new File(programDirectory, "Analyzer");
        File oldImagesDir = new File(analyzerDir, "Images");

        // Next, get new results directories (that will have to be created)
        File newImagesDir = new File(programDirectory, "Images");

        // We must be sure to only delete the analyzer directory when no erros occured
        boolean error = false;

        // If there is an existing image directory from the old Analyzer
        if (oldImagesDir.isDirectory()) {

            // If the new images directory doesn't exist
            if (!newImagesDir.isDirectory()) {

                // Create it...
                LOG.log(Level.INFO, "Creating new images directory {0}...", newImagesDir);
                // A failed mkdirs sets the error flag, so the old images and the Analyzer
                // directory are kept.
                if (!newImagesDir.mkdirs()) {
                    LOG.log(Level.WARNING, "Failed to create new images directory {0}", newImagesDir);
                    error = true;
                }
            }

            // If the new images directory could be created
            if (newImagesDir.isDirectory()) {

                // Find all old date directories with the following pattern
                File[] oldDateDirs = oldImagesDir.listFiles(child ->
                        child.isDirectory() && child.getName().matches("^[0-9]{8}$"));

                // If there are date directories
                if (oldDateDirs != null && oldDateDirs.length > 0) {

                    // Process each date directory
                    for (File oldDateDir : oldDateDirs) {

                        // Date directories have exactly eight digits, e.g. "20180314". Other
                        // folders are not moved.
                        File newDateDir = new File(newImagesDir, oldDateDir.getName());

                        // If corresponding new date directory doesn't exist
                        if (!newDateDir.exists()) {

                            // Create new date directory
                            LOG.log(Level.INFO, "Creating new date directory {0}...", newDateDir);
                            if (!newDateDir.mkdirs()) {

                                // On failure, we must skip to the next date directory
                                LOG.log(Level.WARNING, "Failed to create new date directory {0}", newDateDir);
                                error = true;
                                // Skipping this date leaves its images in place, and the error
                                // flag keeps the Analyzer directory from being deleted.
                                continue;
                            }
                        }

                        // Search for image files
                        File[] oldImageFiles =
                                oldDateDir.listFiles(child -> child.isFile() && child.getName().matches("^[0-9.]+\\.dcm$"));

                        // If there are old image files
                        if (oldImageFiles != null && oldImageFiles.length > 0) {
                            for (File oldImageFile : oldImageFiles) {

                                // Compute name of new location for this image file
                                File newImageFile =
                                        new File(newDateDir, oldImageFile.getName().replaceAll("\\.dcm$", "") + "-orig.dcm");

                                try {

                                    // Actually move the image file
                                    LOG.log(Level.INFO, "Moving image file from {0} to {1}...",
                                            new Object[]{oldImageFile, newImageFile});
                                    // Without a replace option the move fails if the target
                                    // already exists. That counts as an error and keeps the
                                    // Analyzer directory.
                                    Files.move(oldImageFile.toPath(), newImageFile.toPath());
                                } catch (IOException ex) {

                                    // Log the exception and remember the error
                                    LOG.log(Level.WARNING, "Error while moving image file from " + oldImageFile +
                                            " to " + newImageFile, ex);
                                    error = true;
                                }
                            }
                        } else {
                            LOG.log(Level.INFO, "No existing image directories found in {0}", oldDateDir);
                        }
                    }
                } else {
                    LOG.log(Level.INFO, "No existing date directories found in {0}", oldImagesDir);
                }
            }
        } else {
            LOG.log(Level.INFO, "No existing images directory found ({0}).", oldImagesDir);
        }

        // If the analyzer directory still exists
        if (analyzerDir.exists()) {
            // If we encountered NO errors
            if (!error) {
                // Clean up, delete directory
                LOG.log(Level.INFO, "Deleting existing Analyzer directory {0}", analyzerDir);
                // This removes everything still under Analyzer, including the old DicomReceiver
                // folder and any file or folder not matched by the patterns above. Errors from the
                // receiver step do not affect this decision.
                DirectoryFunctions.delete(analyzerDir);
                if (analyzerDir.exists()) {
                    LOG.log(Level.WARNING, "Failed to delete existing Analyzer directory {0}", analyzerDir);
                }
            } else {
                LOG.log(Level.WARNING,
                        "An error occured while moving existing image files. " +
                                "Not deleting existing Analyzer directory {0}", analyzerDir);
            }
        } else {
            LOG.log(Level.INFO, "No existing Analyzer directory found ({0})", analyzerDir);
        }

        LOG.log(Level.INFO, "Finished upgrading Analyzer to 8.0...");
    }

    private void upgradeViewer(File programDirectory) {

        LOG.log(Level.INFO, "Upgrading Viewer to 8.0...");

        // First, get old viewer results directory
        File viewerDir = new File(programDirectory, "Viewer");
        // Old viewer results and the database are deleted, not migrated. A failed delete is only
        // logged.
        File resultsDir = new File(viewerDir, "Results");
        File dbFile = new File(viewerDir, "results.db");

        // If results directory still exists
        if (resultsDir.exists()) {

            LOG.log(Level.INFO, "Deleting viewer results directory {0}", resultsDir);

            // Recursively delete it
            DirectoryFunctions.delete(resultsDir);
            // If directory still exists
            if (resultsDir.exists()) {
                LOG.log(Level.WARNING, "Failed to delete viewer results directory {0}", resultsDir);
            }
        }

        // If database file still exists
        if (dbFile.exists()) {

            LOG.log(Level.INFO, "Deleting viewer results database file {0}", dbFile);

            // Delete database file
            DirectoryFunctions.delete(dbFile);
            // If database file still exists
            if (dbFile.exists()) {
                LOG.log(Level.WARNING, "Failed to delete viewer results database file {0}", dbFile);
            }
        }

        LOG.log(Level.INFO, "Finished upgrading Viewer to 8.0...");
    }
}
