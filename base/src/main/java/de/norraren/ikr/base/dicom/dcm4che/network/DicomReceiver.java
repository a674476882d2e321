/*
 * Runs a DICOM storage listener that answers C-ECHO and C-STORE requests and files each received
 * object under a path derived from its own attributes. The constructor wires a device, one
 * application entity and one connection to a service registry; listen then ensures the temporary
 * directory exists, creates the thread pools and binds the port, and shutdown stops the pools and
 * unbinds. Each C-STORE is first written to a locked temporary file named after its SOP Instance
 * UID. It is then read back to compute the destination, and either moved there or handled against
 * the existing file as the configured DuplicateHandling says.
 */
package de.norraren.ikr.base.dicom.dcm4che.network;

import de.norraren.ikr.base.dicom.dcm4che.attributes.AttrsUtils;
import de.norraren.ikr.base.dicom.dcm4che.util.DicomFilePathPattern;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.Device;
import org.dcm4che3.net.PDVInputStream;
import org.dcm4che3.net.TransferCapability;
import org.dcm4che3.net.pdu.PresentationContext;
import org.dcm4che3.net.service.BasicCEchoSCP;
import org.dcm4che3.net.service.BasicCStoreSCP;
import org.dcm4che3.net.service.DicomServiceRegistry;

/**
 * Listens for DICOM Storage-SCU connections and stores all received DICOM objects to disk.
 * <p>
 * {@link #listen()} method is non-blocking.
 */
public class DicomReceiver {

    /**
     * Handles each incoming C-STORE; an IOException thrown here stops storing that object before
     * anything is moved.
     */
    private class CStoreSCP extends BasicCStoreSCP {
        @Override
        protected void store(Association as, PresentationContext pc, Attributes rq, PDVInputStream data, Attributes rsp)
                throws IOException {

            // Status 0 is Success; it is set before the work, so a normal return answers with
            // success.
            rsp.setInt(Tag.Status, VR.US, 0);
            String iuid = rq.getString(Tag.AffectedSOPInstanceUID);
            String cuid = rq.getString(Tag.AffectedSOPClassUID);
            String tuid = pc.getTransferSyntax();

            LOG.log(Level.INFO, "Receiving DICOM object {0} (class: {1}, transfer syntax: {2})", new Object[]{iuid, cuid, tuid});

            // Only 1 to 64 digits and dots pass, so the UID cannot bring path separators into the
            // temporary file name.
            if (!iuid.matches("^[0-9.]{1,64}$")) {
                throw new IOException("Received invalid AffectedSOPInstanceUID.");
            }

            // Objects are staged in tempDir under their UID, so two associations sending the same
            // UID at once target the same file; the lock below keeps them apart.
            File tempFile = new File(tempDir, iuid);
            // Append mode leaves existing contents alone until the lock is held; the truncate that
            // follows empties the file.
            try (FileOutputStream fos = new FileOutputStream(tempFile, true)) {
                FileChannel fc = fos.getChannel();
                // tryLock returns at once: null means another program holds the lock and the store
                // fails, while an overlapping lock from this JVM makes tryLock throw
                // OverlappingFileLockException.
                FileLock lock = fc.tryLock();
                if (lock == null) {
                    throw new IOException("Failed to lock temporary file " + tempFile);
                }
                fc.truncate(0);
                // File meta information is always written in Explicit VR Little Endian, while the
                // dataset bytes are copied unchanged in the negotiated transfer syntax that the
                // meta information records as tuid; closing the streams also releases the lock.
                try (DicomOutputStream dos = new DicomOutputStream(fos, UID.ExplicitVRLittleEndian)) {
                    dos.writeFileMetaInformation(as.createFileMetaInformation(iuid, cuid, tuid));
                    data.copyTo(dos);
                }
            }

            // The destination depends on the object's attributes, so the finished temporary file
            // is parsed again to resolve it.
            File destFile = filePathPattern.resolveFor(AttrsUtils.loadAttributes(tempFile));
            if (!destFile.exists()) {
                LOG.log(Level.INFO, "Moving received DICOM object {0} to {1}", new Object[]{iuid, destFile});
                // Parent directories of the resolved path may not exist yet.
                Files.createDirectories(destFile.getParentFile().toPath());
                Files.move(tempFile.toPath(), destFile.toPath());
            } else {
                switch (duplicateHandling) {
                    case DISCARD:
                        LOG.log(Level.INFO, "Destination file {0} already exists. Discarding received DICOM object {1}.", new Object[]{destFile, iuid});
                        tempFile.delete();
                        break;
                    case OVERWRITE:
                        LOG.log(Level.INFO, "Destination file {0} already exists. Overwriting with received DICOM object {1}.", new Object[]{destFile, iuid});
                        Files.move(tempFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        break;
                    // Compares sizes in bytes: a 2048-byte object replaces a 1024-byte file, while
                    // an equal or smaller one is deleted.
                    case OVERWRITE_IF_BIGGER:
                        long tempSize = tempFile.length();
                        long destSize = destFile.length();
                        if (tempSize > destSize) {
                            LOG.log(Level.INFO, "Destination file {0} already exists. Overwriting with received DICOM object {1} as it is bigger than the existing file ({2} > {3}).", new Object[]{destFile, iuid, tempSize, destSize});
                            Files.move(tempFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        } else {
                            LOG.log(Level.INFO, "Destination file {0} already exists. Discarding received DICOM object {1} as it is not bigger than the existing file ({2} <= {3}).", new Object[]{destFile, iuid, tempSize, destSize});
                            tempFile.delete();
                        }
                        break;
                }
            }

        }
    }

    /**
     * Chooses what store does when the resolved destination file already exists.
     */
    public enum DuplicateHandling {
        /**
         * If a file with that name already exists, the received object is discarded.
         */
        DISCARD,
        /**
         * If a file with that name already exists, the existing file is overwritten with the received object.
         */
        OVERWRITE,
        /**
         * If a file with that name already exists and the received object is bigger, the existing file is
         * overwritten with the received object.
         */
        OVERWRITE_IF_BIGGER
    }

    private static final Logger LOG = Logger.getLogger(DicomReceiver.class.getName());

    private final DicomFilePathPattern filePathPattern;
    private final DuplicateHandling duplicateHandling;
    private final File tempDir;

    private final Device device;
    private final ApplicationEntity ae;
    private final Connection conn;

    /**
     * Created by listen and null until then, which is why shutdown checks them.
     */
    private ExecutorService executorService;
    private ScheduledExecutorService scheduledExecutorService;

    /**
     * Only builds and configures the device; nothing listens until listen is called.
     * filePathPattern, duplicateHandling and tempDir must be non-null, and transferCapabilities is
     * streamed for the log line, so a null list fails there.
     */
    public DicomReceiver(String aet,
                         String hostname,
                         int port,
                         DicomFilePathPattern filePathPattern,
                         DuplicateHandling duplicateHandling,
                         File tempDir,
                         List<TransferCapability> transferCapabilities) {

        LOG.log(Level.INFO, "Configuring DicomReceiver (aet: {0}, hostname: {1}, port: {2}, filePathPattern: {3}, duplicateHandling: {4}, tempDir: {5}, transferCapabilities: [{6}])",
                new Object[]{aet, hostname, port, filePathPattern, duplicateHandling,
                        tempDir,
                        transferCapabilities.stream().map(tc -> tc.toString()).collect(Collectors.joining("\n", "\n", "\n")) });

        this.filePathPattern = Objects.requireNonNull(filePathPattern, "filePathPattern must not be null");
        this.duplicateHandling = Objects.requireNonNull(duplicateHandling, "duplicateHandling must not be null");
        this.tempDir = Objects.requireNonNull(tempDir, "tempDir must not be null");

        device = new Device("storescp");
        ae = new ApplicationEntity(aet);
        conn = new Connection();
        conn.setHostname(hostname);
        conn.setPort(port);

        // The registry routes incoming requests: C-ECHO to the basic echo service and C-STORE to
        // CStoreSCP.
        DicomServiceRegistry serviceRegistry = new DicomServiceRegistry();
        serviceRegistry.addDicomService(new BasicCEchoSCP());
        serviceRegistry.addDicomService(new CStoreSCP());

        device.setDimseRQHandler(serviceRegistry);

        // These capabilities decide which SOP classes and transfer syntaxes the AE accepts from
        // callers.
        for (TransferCapability transferCapability : transferCapabilities) {
            ae.addTransferCapability(transferCapability);
        }

        device.addConnection(conn);
        device.addApplicationEntity(ae);
        // Marks the AE as accepting associations, since this device only waits for callers.
        ae.setAssociationAcceptor(true);
        ae.addConnection(conn);

    }

    /**
     * Opens the DICOM listening port.
     */
    public void listen() throws IOException, GeneralSecurityException {

        LOG.log(Level.INFO, "Starting to listen...");

        // The temporary directory must exist before any C-STORE arrives, because store writes
        // there without creating it.
        if (!tempDir.exists() && !tempDir.mkdirs()) {
            throw new IOException("Failed to create directory for temporary files: " + tempDir);
        }

        // A cached pool lets several associations be served at the same time.
        executorService = Executors.newCachedThreadPool();
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

        device.setScheduledExecutor(scheduledExecutorService);
        device.setExecutor(executorService);

        // Opens the listening socket and returns; incoming connections are handled on the executor
        // threads.
        device.bindConnections();

    }

    /**
     * Gracefully shuts the DICOM listening port.
     */
    public void shutdown() {

        LOG.log(Level.INFO, "Shutting down...");

        // shutdown stops new tasks but lets running ones finish, and the connection is unbound
        // afterwards; called before listen, only the unbind happens.
        if (executorService != null) {
            executorService.shutdown();
        }
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdown();
        }
        if (device != null) {
            device.unbindConnections();
        }

    }

}
