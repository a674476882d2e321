/*
 * Keeps the receiver's port and AE title in status.properties inside the receiver directory and
 * judges whether the receiver runs by whether that directory is locked. writeStatus records the
 * two values, and getStatus reads them back only while the lock is held. The controller uses the
 * returned port to send its stop datagram.
 */
package de.norraren.ikr.diana.dicom.receiver;

import de.norraren.ikr.base.util.config.ConfigProperties;
import de.norraren.ikr.diana.core.config.DIANAConfigFactory;
import de.norraren.ikr.diana.core.util.FileLockFunctions;

import java.io.File;
import java.io.IOException;

/**
 * Class for managing status information about the running dicom receiver
 */
public class DicomReceiverStatusManager {
    private final File receiverDir;
    private final File statusFile;
    
    /**
     * Non-static inner class with a private constructor, so instances come only from getStatus.
     */
    public class Status {
        private final int port;
        private final String aetitle;
        
        private Status(int port, String aetitle) {
            this.port = port;
            this.aetitle = aetitle;
        }

        public int getPort() {
            return port;
        }

        public String getAETitle() {
            return aetitle;
        }
    }
    
    public DicomReceiverStatusManager() {
        this(DIANAConfigFactory.getInstance().getConfig().getDicomReceiverDirectory());
    }
    
    public DicomReceiverStatusManager(File receiverDir) {
        this.receiverDir = receiverDir;
        this.statusFile = new File(receiverDir, "status.properties");
    }
    
    /**
     * A null directory is reported as not running without touching the file system.
     */
    public boolean isRunning() throws IOException {
        // Running as long as a file lock for the receiver
        // status manager can be found for the DICOM receiver
        // directory
        return receiverDir != null && FileLockFunctions.isLockedDir(receiverDir);
    }
    
    public void writeStatus(int port, String aetitle) throws IOException {
        final ConfigProperties statusProps = new ConfigProperties(statusFile);
        statusProps.setProperty("PORT", String.valueOf(port));
        statusProps.setProperty("AETITLE", aetitle);
        statusProps.saveProperties();
    }
    
    /**
     * Returns null when not running. For example, PORT=104 yields port 104, while a missing key or
     * a value such as 10a4 raises IOException instead of returning a partial status.
     */
    public Status getStatus() throws IOException {
        if (!isRunning()) return null;
        
        final ConfigProperties statusProps = new ConfigProperties(statusFile);
        final String port = statusProps.getProperty("PORT");
        final String aetitle = statusProps.getProperty("AETITLE");
        
        if (port != null && aetitle != null)  {
            try {
                return new Status(Integer.valueOf(port), aetitle);
            } catch (NumberFormatException ex) {
                throw new IOException("Status file " + statusFile.getAbsolutePath() + " contains invalid port specification (not an integer).", ex);
            }
        } else {
            throw new IOException("Status file " + statusFile.getAbsolutePath() + " contains invalid port or aetitle specifications (NULL).");
        }
    }
}
