/*
 * Installs, starts, stops and removes a separate DICOM receiver process. It does this by writing a
 * start script into the configured receiver directory, rendered from a bundled text template for
 * the current OS and start mode, and optionally copying that script into a per-user startup
 * folder. Whether the receiver runs is read through a DicomReceiverStatusManager that checks a
 * lock on the receiver directory. Stopping sends a "Quit" datagram to the port the receiver
 * recorded in its status file. All paths are derived in init() and shared by every method, so
 * after a program directory change the old installation is stopped and removed first and only then
 * is init() run again. refresh() chains stop, uninstall, install and start, and gives up at the
 * first step that fails.
 */
package de.norraren.ikr.diana.dicom.receiver;

import de.norraren.ikr.base.util.ResourceHandler;
import de.norraren.ikr.base.util.SystemInfo;
import de.norraren.ikr.diana.core.DIANA;
import de.norraren.ikr.diana.core.config.DIANAConfig;
import de.norraren.ikr.diana.core.config.DIANAConfigFactory;
import de.norraren.ikr.diana.core.config.ProgramDirectoryEvent;
import de.norraren.ikr.diana.core.config.ProgramDirectoryListener;
import de.norraren.ikr.diana.core.util.DirectoryFunctions;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.SystemUtils;

/** Class for controlling a separate DIANA DICOM reception process, regardless
 * of whether it is run natively or java-based.
 */
public class DicomReceiverController implements ProgramDirectoryListener {
    
    private static final Logger LOG = Logger.getLogger(DicomReceiverController.class.getName());
    
    /**
     * Poll interval in milliseconds for waitForReceiver; together with STATUS_TIMEOUT it gives
     * 7500 / 500 = 15 polls, about 7.5 seconds of waiting at most.
     */
    private static final int STATUS_REFRESH = 500;
    private static final int STATUS_TIMEOUT = 7_500;
    
    private final DIANAConfig config;
    /**
     * Read from the configuration in init() and replaced there on every program directory change;
     * when it is null, startScript is null too and nothing can be installed.
     */
    private File dicomReceiverDirectory;
    private File startScript;
    /**
     * Null when no writeable startup folder is found, which is always the case outside Windows
     * because findAutostartDir collects no candidates there.
     */
    private File autostartScript;
    private DicomReceiverStatusManager statusManager;
    /**
     * Selects the template, the placeholders filled into it, and whether an autostart copy is
     * written at all.
     */
    private final boolean isNativeDiana;
    
    public DicomReceiverController() {
        this.config = DIANAConfigFactory.getInstance().getConfig();
        this.isNativeDiana = SystemInfo.getJavaStartMode().equals(SystemInfo.JavaStartMode.Native);
        init();
        // Registered so that a change of program directory stops, uninstalls and re-derives the
        // receiver paths.
        config.addProgramDirectoryListener(this);
        
        // Only a non-native process tells the receiver to quit when the JVM exits; a native
        // process leaves it running.
        if (!isNativeDiana) {
            Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
        }
    }
    
    /**
     * Derives all paths and a fresh status manager, then reconciles an existing script with the
     * current start mode. A script written for the other mode triggers refresh(), which rebuilds
     * it for this mode. A non-native script under a non-native process is rewritten so its java
     * and jar paths match the running JVM. A native script under a native process is left as it
     * is.
     */
    private void init() {
        this.dicomReceiverDirectory = config.getDicomReceiverDirectory();
        this.startScript = getStartScript(dicomReceiverDirectory);
        this.autostartScript = getStartScript(findAutostartDir());
        this.statusManager = new DicomReceiverStatusManager(dicomReceiverDirectory);
        
        if (isInstalled()) {
            if (isInstalledNatively()) {
                if (!isNativeDiana) {
                    LOG.log(Level.INFO, "DicomReceiver installation mismatch: native DicomReceiver installation vs. non-native DIANA process.");
                    refresh();
                }
            } else {
                if (!isNativeDiana) {
                    installStartScript(false);
                } else {
                    LOG.log(Level.INFO, "DicomReceiver installation mismatch: non-native DicomReceiver installation vs. native DIANA process.");
                    refresh();
                }
            }
        }
    }
    
    // ==========================================================
    // Listeners
    // ==========================================================
    
    @Override
    public void programDirectoryChanged(ProgramDirectoryEvent e) {
        // Stop and uninstall must run before init() because they still act on the old paths held
        // in the fields; init() then switches every field to the new directory and only rebuilds
        // if it finds a script there.
        LOG.log(Level.INFO, "Program directory changed for DicomReceiver.");
        
        if (isRunning()) {
            LOG.log(Level.INFO, "Stopping DicomReceiver...");
            stop();
        }
        
        if (isInstalled()) {
            LOG.log(Level.INFO, "Uninstalling DicomReceiver...");
            uninstall();
        }
        
        LOG.log(Level.INFO, "Re-initializing controller for DicomReceiver...");
        init();
    }
    
    public boolean isInstalled() {
        // Installed means only that the start script file exists; the rest of the directory is not
        // checked.
        return startScript != null && startScript.exists();
    }
    
    private boolean isInstalledNatively() {
        if (startScript != null && startScript.exists()) {
            try {
                final List<String> lines = Files.readAllLines(startScript.toPath());
                // A script counts as native only if some line ends with this marker; a read error
                // is logged and treated as not native.
                return lines.stream().anyMatch((line) -> (line != null && line.endsWith("DicomReceiverStartMode: Native")));
            } catch (IOException ex) {
                LOG.log(Level.WARNING, "Failed to analyse start script to check for native installation.", ex);
            }
        }
        
        return false;
    }
    
    public boolean isRunning() {
        try {
            // Any I/O or runtime failure during the lock check is reported as not running, so
            // polling callers such as waitForReceiver never see an exception.
            return statusManager.isRunning();
        } catch (IOException | RuntimeException ex) {
            return false;
        }
    }
    
    public boolean hasAutostart() {
        // An autostart copy counts only while the start script itself also exists.
        return isInstalled() && autostartScript != null && autostartScript.exists();
    }
    
    public void install() {
        LOG.info("Installing DicomReceiver...");
        if (dicomReceiverDirectory != null && startScript != null) {
            // Leftovers are removed first, which deletes the whole receiver directory, including
            // any status file, before it is created again.
            if (dicomReceiverDirectory.exists() || (autostartScript != null && autostartScript.exists())) {
                LOG.log(Level.INFO, "Found parts of an existing DicomReceiver installation.");
                uninstall();
            }

            // The result of mkdirs is not checked; if the directory is still missing, writing the
            // script fails inside installStartScript, which logs it and leaves isInstalled()
            // false.
            dicomReceiverDirectory.mkdirs();
            if (SystemUtils.IS_OS_WINDOWS) {
                // Allow all users full access to this folder
                try {
                    Runtime.getRuntime().exec("cmd /c \" cacls " + dicomReceiverDirectory + " /e /g Jeder:f \"");
                } catch (IOException ex) {
                    LOG.log(Level.WARNING, ex.getMessage(), ex);
                }
            }
            // Passing true lets a fresh install create the autostart copy even when none exists
            // yet.
            installStartScript(true);
        } else {
            LOG.log(Level.WARNING, "Cannot install DicomReceiver due to missing configuration values.");
        }
    }
    
    /**
     * Writes the rendered template as the start script; for a native process with autostart
     * enabled it writes the same text to the autostart path, and in every other case deletes any
     * autostart copy. A failure before or while writing the start script deletes both scripts,
     * whereas a failure on the autostart copy deletes only that copy.
     */
    private void installStartScript(boolean retryAutostart) {
        LOG.info("(Re-)Installing DicomReceiver start script...");
        if (dicomReceiverDirectory != null && startScript != null) {
            try {
                // Install start script
                final String template = ResourceHandler.loadTxt("/receiver/DICOMReceiverStartTemplate"
                        + (SystemUtils.IS_OS_MAC_OSX ? "Mac" : "Windows")
                        + (isNativeDiana ? "Native" : "")
                        + ".txt");

                // The template name is built from OS and mode, with every OS other than macOS
                // using the Windows one, e.g. /receiver/DICOMReceiverStartTemplateWindows.txt for
                // non-native on Windows or ...MacNative.txt for native on macOS; a missing or
                // empty template becomes an IOException so the cleanup below runs.
                if (template == null || template.isEmpty())  {
                    throw new IOException("Cannot find proper DicomReceiver start script template.");
                }

                final String script;
                if (isNativeDiana) {
                    // Determine relevant paths
                    final File dianaJarFile = new File(DIANA.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                    // Walks up from the jar file three times: for a jar at /A/B/C/x.jar the base
                    // directory is /A, under which the receiver executable is resolved.
                    final File dianaBaseDir = dianaJarFile.getParentFile().getParentFile().getParentFile();

                    final File dicomReceiverFile;
                    if (SystemUtils.IS_OS_MAC_OSX) {
                        // With application name X this gives /A/MacOS/X DicomReceiver; on Windows
                        // the branch below gives /A/X DicomReceiver.exe.
                        dicomReceiverFile = new File(dianaBaseDir, "MacOS/" + config.getAppName()+ " DicomReceiver");
                    } else {
                        dicomReceiverFile = new File(dianaBaseDir, "" + config.getAppName() + " DicomReceiver.exe");
                    }

                    // Fill in the template with paths
                    script = template.replace("{nativePath}", dicomReceiverFile.getAbsolutePath());
                } else {
                    // Determine paths of java executable and dicom receiver
                    // jar file
                    final File javaHomeDir = new File(System.getProperty("java.home"));
                    final File javaBinDir = new File(javaHomeDir, "bin");
                    // javaw is used outside macOS so that no console window opens for the
                    // receiver.
                    final File javaBinFile = new File(javaBinDir, SystemUtils.IS_OS_MAC_OSX ? "java" : "javaw");
                    // The receiver is launched from whichever jar holds the configured main class,
                    // found through its code source; a class that cannot be loaded ends in the
                    // cleanup below.
                    final Class mainClass = getClass().getClassLoader().loadClass(config.getMainclass());
                    final File mainJarFile = new File(mainClass.getProtectionDomain().getCodeSource().getLocation().toURI());

                    // Fill in the template with paths
                    script = template
                            .replace("{javaPath}", javaBinFile.getAbsolutePath())
                            .replace("{jarPath}", mainJarFile.getAbsolutePath());
                }

                // Write the script
                Files.write(startScript.toPath(), Arrays.asList(script));

                // Set script execution mode on UNIX systems
                if (SystemUtils.IS_OS_MAC_OSX) {
                    // Only macOS gets the execute bit, and the chmod process is started without
                    // waiting for it to finish.
                    Runtime.getRuntime().exec(new String[]{"chmod", "+x", startScript.getAbsolutePath()});
                }
                
                // (Re-)Install autostart script only for native DIANA
                if (isNativeDiana) {
                    // The autostart copy is written only for a native process with autostart
                    // enabled in the configuration.
                    if (config.getDicomReceiverAutostart()) {
                        if (autostartScript != null) {
                            // An existing copy is always rewritten; a missing one is created only
                            // when retryAutostart is true, as when called from install().
                            if (autostartScript.exists() || retryAutostart) {
                                try {
                                    Files.write(autostartScript.toPath(), Arrays.asList(script));

                                    // Set script execution mode on UNIX systems
                                    if (SystemUtils.IS_OS_MAC_OSX) {
                                        Runtime.getRuntime().exec(new String[]{"chmod", "+x", autostartScript.getAbsolutePath()});
                                    }
                                } catch (IOException | RuntimeException ex) {
                                    LOG.log(Level.WARNING, "Failed to create or install DicomReceiver autostart script.", ex);
                                    // Only the autostart copy is removed here; the start script
                                    // already written stays, so the installation itself still
                                    // counts as present.
                                    if (autostartScript.exists()) {
                                        final boolean deleted = autostartScript.delete();
                                        LOG.log(Level.INFO, "{0} existing DicomReceiver autostart script {1}", new Object[]{deleted ? "Successfully removed" : "Failed to remove", autostartScript.getAbsolutePath()});
                                    }
                                }
                            } else {
                                LOG.log(Level.INFO, "Not trying to create DicomReceiver autostart script as it does not exist yet and retryAutostart is set to false.");
                            }
                        } else {
                            LOG.log(Level.INFO, "Cannot create DicomReceiver autostart script as its path is undefined.");
                        }
                    } else {
                        LOG.log(Level.INFO, "DicomReceiver autostart is disabled in configuration.");
                        // With autostart switched off, a copy left from earlier is removed so the
                        // receiver no longer starts at login.
                        if (autostartScript != null && autostartScript.exists()) {
                            final boolean deleted = autostartScript.delete();
                            LOG.log(Level.INFO, "{0} existing DicomReceiver autostart script {1}", new Object[]{deleted ? "Successfully removed" : "Failed to remove", autostartScript.getAbsolutePath()});
                        }
                    }
                } else {
                    LOG.log(Level.INFO, "Not trying to create DicomReceiver autostart script for non-native process.");
                    
                    // A non-native process never keeps an autostart copy, so any existing one is
                    // removed.
                    if (autostartScript != null && autostartScript.exists()) {
                        final boolean deleted = autostartScript.delete();
                        LOG.log(Level.INFO, "{0} existing DicomReceiver autostart script {1}", new Object[]{deleted ? "Successfully removed" : "Failed to remove", autostartScript.getAbsolutePath()});
                    }
                }
            } catch (IOException | URISyntaxException | ClassNotFoundException | RuntimeException ex) {
                LOG.log(Level.WARNING, "Failed to create or install DicomReceiver start script.", ex);
                // Removing the start script on failure keeps isInstalled() from reporting a
                // half-built installation.
                if (startScript.exists()) {
                    final boolean deleted = startScript.delete();
                    LOG.log(Level.INFO, "{0} existing DicomReceiver start script {1}", new Object[]{deleted ? "Successfully removed" : "Failed to remove", startScript.getAbsolutePath()});
                }
                if (autostartScript != null && autostartScript.exists()) {
                    final boolean deleted = autostartScript.delete();
                    LOG.log(Level.INFO, "{0} existing DicomReceiver autostart script {1}", new Object[]{deleted ? "Successfully removed" : "Failed to remove", autostartScript.getAbsolutePath()});
                }
            }
        } else {
            LOG.log(Level.WARNING, "Cannot install DicomReceiver start script due to missing configuration values.");
        }
    }
    
    /**
     * Removes the autostart copy and then the whole receiver directory, which also holds the start
     * script; failures are only logged, so callers check isInstalled() afterwards, as refresh()
     * does.
     */
    public void uninstall() {
        LOG.info("Uninstalling DicomReceiver...");
        // Delete (optional) autostart script
        if (autostartScript != null && autostartScript.exists()) {
            LOG.log(Level.INFO, "Deleting DicomReceiver autostart script...");
            // The boolean from delete is ignored; the exists() check below decides whether to
            // warn.
            autostartScript.delete();
            
            if (autostartScript.exists()) {
                LOG.log(Level.WARNING, "Failed to delete DicomReceiver autostart script.");
            }
        } else {
            LOG.log(Level.INFO, "DicomReceiver autostart script not found.");
        }

        // Delete DICOM receiver base directory
        if (dicomReceiverDirectory != null && dicomReceiverDirectory.exists()) {
            LOG.log(Level.INFO, "Deleting DicomReceiver directory...");
            DirectoryFunctions.delete(dicomReceiverDirectory);
            
            if (dicomReceiverDirectory.exists()) {
                LOG.log(Level.WARNING, "Failed to delete DicomReceiver directory.");
            }
        } else {
            LOG.log(Level.INFO, "DicomReceiver directory not found.");
        }
    }
    
    public void start() {
        LOG.info("Starting DicomReceiver...");
        
        // The script is launched without waiting for it to end; the poll below runs even when
        // nothing was launched, and then lasts the full timeout.
        if (isInstalled()) {
            if (SystemUtils.IS_OS_MAC_OSX) {
                try {
                    Runtime.getRuntime().exec(new String[]{startScript.getAbsolutePath()});
                } catch (IOException ex) {
                    LOG.log(Level.WARNING, ex.getMessage(), ex);
                }
            } else {
                try {
                    // The path is quoted because the script name contains a space, e.g. "X
                    // DicomReceiver.bat".
                    Runtime.getRuntime().exec("cmd /c \"" + startScript.getAbsolutePath() + "\"");
                } catch (IOException ex) {
                    LOG.log(Level.WARNING, ex.getMessage(), ex);
                }
            }
        } else {
            LOG.warning("DicomReceiver is not installed.");
        }
        
        // Wait until the receiver reports to be running
        waitForReceiver(true);
    }
    
    public void stop() {
        LOG.info("Stopping DicomReceiver...");
        
        try {
            // Get status information
            final DicomReceiverStatusManager.Status status = statusManager.getStatus();
            
            if (status != null) {
                // The plain text Quit goes out as one UDP datagram to the recorded port; no reply
                // is read, so success is judged only by the wait below.
                final byte[] buffer = "Quit".getBytes();
                final DatagramPacket packet = new DatagramPacket(buffer, buffer.length, InetAddress.getByName("localhost"), status.getPort());
                try (final DatagramSocket socket = new DatagramSocket()) {
                    socket.send(packet);
                }
            }
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "An error occured while trying to stop DICOM receiver.", ex);
        }
        
        // Wait until the receiver reports to be stopped
        waitForReceiver(false);
    }
    
    /**
     * Rebuilds the installation for the current mode and paths while keeping its prior state: it
     * stops the receiver if running, uninstalls if installed, reinstalls if either was the case,
     * and restarts if it was running. Each step is verified and the first failing one returns
     * false; with nothing installed or running it changes nothing and returns true.
     */
    public boolean refresh() {
        LOG.log(Level.INFO, "Refreshing DicomReceiver installation.");
        
        final boolean wasRunning = isRunning();
        if (wasRunning) {
            LOG.log(Level.INFO, "Stopping DicomReceiver...");
            stop();
            
            if (isRunning()) {
                LOG.log(Level.WARNING, "Failed to stop DicomReceiver. Aborting DicomReceiver refresh.");
                return false;
            }
        }
        
        final boolean wasInstalled = isInstalled();
        if (wasInstalled) {
            LOG.log(Level.INFO, "Uninstalling DicomReceiver...");
            uninstall();
            
            if (isInstalled()) {
                LOG.log(Level.WARNING, "Failed to uninstall DicomReceiver. Aborting DicomReceiver refresh.");
                return false;
            }
        }
        
        // A receiver that was running without a start script is reinstalled too, so that it can be
        // restarted.
        if (wasInstalled || wasRunning) {
            LOG.log(Level.INFO, "Reinstalling DicomReceiver...");
            install();
                    
            if (!isInstalled()) {
                LOG.log(Level.WARNING, "Failed to reinstall DicomReceiver. Aborting DicomReceiver upgrade.");
                return false;
            }
        }
        
        if (wasRunning) {
            LOG.log(Level.INFO, "Restarting DicomReceiver...");
            start();
            
            if (!isRunning()) {
                LOG.log(Level.WARNING, "Failed to restart new DicomReceiver. Aborting DicomReceiver upgrade.");
                return false;
            }
        }
        
        LOG.log(Level.INFO, "Successfully refreshed DicomReceiver installation.");
        return true;
    }
    
    /**
     * Sleeps before each check, so it always waits at least 500 ms and at most 15 polls. An
     * interrupt sets the counter to Integer.MAX_VALUE to end the loop at once, and the timeout
     * warning then follows if the target state was still not reached.
     */
    private void waitForReceiver(boolean running) {
        int statusCounter = 0;
        final int maxCount = STATUS_TIMEOUT / STATUS_REFRESH;
        
        do {
            try {
                Thread.sleep(STATUS_REFRESH);
                statusCounter++;
            } catch (InterruptedException ex) {
                LOG.log(Level.WARNING, ex.getMessage(), ex);
                statusCounter = Integer.MAX_VALUE;
            }
        } while (statusCounter < maxCount && isRunning() != running);
        
        if (statusCounter >= maxCount && isRunning() != running) {
            LOG.log(Level.WARNING, "waitForReceiver({0}) Timeout [statusCounter={1}]", new Object[]{running, statusCounter});
        }
    }
    
    /**
     * The start script and its autostart copy share this name and differ only in folder.
     */
    private File getStartScript(File dir) {
        return getStartScript(dir, config.getAppName() + " DicomReceiver");
    }
    
    private File getStartScript(File dir, String basename) {
        if (dir != null) {
            // With application name X this gives X DicomReceiver.bat on Windows and X
            // DicomReceiver elsewhere; a null folder yields null.
            final String name = SystemUtils.IS_OS_WINDOWS ? basename + ".bat" : basename;
            return new File(dir, name);
        }
        return null;
    }
    
    private File findAutostartDir() {
        // Look for system-specific and writeable folders
        final List<File> candidates = new ArrayList<>();
        final String userHome = SystemUtils.USER_HOME;
        
        // Windows XP tries two Start Menu paths under the user home; newer Windows tries the
        // roaming Startup folder under both user.home and USERPROFILE.
        if (SystemUtils.IS_OS_WINDOWS_XP) {
	    // Windows XP
            if (userHome != null) {
                candidates.add(new File(userHome, "Startmenü\\Programme\\Autostart\\"));
                candidates.add(new File(userHome, "Start Menu\\Programs\\Startup\\"));
            }
	} else if (SystemUtils.IS_OS_WINDOWS) {
	    // Windows 7+
	    if (userHome != null) candidates.add(new File(userHome, "AppData\\Roaming\\Microsoft\\Windows\\Start Menu\\Programs\\Startup\\"));
	    final String userProfile = System.getenv("USERPROFILE");
	    if (userProfile != null) candidates.add(new File(userProfile, "AppData\\Roaming\\Microsoft\\Windows\\Start Menu\\Programs\\Startup\\"));
	}
        
        // Return first writeable folder
        for (File candidate : candidates) {
            if (isWriteableDir(candidate)) {
                return candidate;
            }
        }
        
        return null;
    }
    
    private Boolean isWriteableDir(File dir) {
        if (dir != null && dir.exists() && dir.isDirectory()) {
            final File test = new File(dir, "test");
            // Writeability is probed by creating and removing a subdirectory named test; if an
            // entry named test already exists, mkdir fails and the folder counts as not writeable.
            return test.mkdir() && test.delete();
        }
        
        return false;
    }
    
}
