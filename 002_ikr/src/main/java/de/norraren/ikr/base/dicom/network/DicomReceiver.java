/*
 * Runs a DICOM storage and verification listener that writes each received object to disk. The
 * constructor wires a device, one AE and one connection with the given transfer capabilities, and
 * registers C-ECHO and the inner C-STORE handler. listen then creates the temp directory and
 * thread pools and binds the port, and shutdown stops the pools and unbinds. Each C-STORE is
 * written to tempDir under its instance UID, its attributes pick the final path, and
 * duplicateHandling decides what happens when that path exists.
 */
package de.norraren.ikr.base.dicom.network;

import de.norraren.ikr.base.dicom.attributes.AttrsUtils;
import de.norraren.ikr.base.dicom.util.DicomFilePathPattern;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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

public class DicomReceiver {

  /**
   * Policy for a received object whose resolved destination file already exists: drop it, replace
   * the file, or replace only when the new file has more bytes.
   */
  public static enum DuplicateHandling {
    DISCARD, OVERWRITE, OVERWRITE_IF_BIGGER
  };

  private static final Logger LOG = Logger.getLogger(DicomReceiver.class.getName());

  private final DicomFilePathPattern filePathPattern;
  private final DuplicateHandling duplicateHandling;
  private final Path tempDir;

  private final Device device;
  private final ApplicationEntity ae;
  private final Connection conn;

  /**
   * Set by listen and read by shutdown; both stay null until listen runs, which shutdown checks
   * for.
   */
  private ExecutorService executorService;
  private ScheduledExecutorService scheduledExecutorService;

  public DicomReceiver(String aet, String hostname, int port,
      DicomFilePathPattern filePathPattern, DuplicateHandling duplicateHandling, Path tempDir,
      List<TransferCapability> transferCapabilities) {

    // transferCapabilities must not be null; its entries are joined one per line only for this log
    // message.
    LOG.log(Level.INFO, "Configuring DicomReceiver (aet: {0}, hostname: {1}, port: {2}, filePathPattern: {3}, duplicateHandling: {4}, tempDir: {5}, transferCapabilities: [{6}])",
        new Object[]{aet, hostname, port, filePathPattern, duplicateHandling, tempDir, transferCapabilities.stream().map(tc -> tc.toString()).collect(Collectors.joining("\n", "\n", "\n"))});

    this.filePathPattern = Objects.requireNonNull(filePathPattern, "filePathPattern must not be null");
    this.duplicateHandling = Objects.requireNonNull(duplicateHandling, "duplicateHandling must not be null");
    this.tempDir = Objects.requireNonNull(tempDir, "tempDir must not be null");

    device = new Device("storescp");
    ae = new ApplicationEntity(aet);
    conn = new Connection();

    conn.setHostname(hostname);
    conn.setPort(port);

    DicomServiceRegistry serviceRegistry = new DicomServiceRegistry();
    serviceRegistry.addDicomService(new BasicCEchoSCP());
    // One registry serves both services and becomes the device's handler for every incoming
    // request.
    serviceRegistry.addDicomService(new CStoreSCP());

    device.setDimseRQHandler(serviceRegistry);

    for (TransferCapability transferCapability : transferCapabilities) {
      ae.addTransferCapability(transferCapability);
    }

    device.addConnection(conn);
    device.addApplicationEntity(ae);
    ae.setAssociationAcceptor(true);
    ae.addConnection(conn);
  }

  public void listen() throws IOException, GeneralSecurityException {
    LOG.log(Level.INFO, "Starting to listen...");
    // A failure to create tempDir is only logged; listening still starts, and stores then fail
    // when writing there.
    if (!Files.exists(tempDir)) {
      try {
        Files.createDirectories(tempDir);
      } catch (IOException e) {
        LOG.log(Level.SEVERE, null, e);
      }
    }

    // A cached pool grows with the number of concurrent associations; both executors must be set
    // before bindConnections.
    executorService = Executors.newCachedThreadPool();
    scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
    device.setScheduledExecutor(scheduledExecutorService);
    device.setExecutor(executorService);
    device.bindConnections();
  }

  public void shutdown() {
    LOG.log(Level.INFO, "Shutting down...");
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

  private class CStoreSCP extends BasicCStoreSCP {

    @Override
    protected void store(Association as, PresentationContext pc,
        Attributes rq, PDVInputStream data, Attributes rsp)
    throws IOException {

      // Status is preset to success and never changed later, so a failure shows only as an
      // exception thrown from store.
      rsp.setInt(Tag.Status, VR.US, 0);

      String iuid = rq.getString(Tag.AffectedSOPInstanceUID);
      String cuid = rq.getString(Tag.AffectedSOPClassUID);
      String tuid = pc.getTransferSyntax();

      LOG.log(Level.INFO, "Receiving DICOM object {0} (class: {1}, transfer syntax: {2})",
          new Object[]{iuid, cuid, tuid});

      // Only digits and dots, 1 to 64 characters, so the UID can serve directly as a file name
      // inside tempDir; "1.2.3" passes, "../x" fails.
      if (!iuid.matches("^[0-9.]{1,64}$")) { // prevent path traversal
        throw new IOException("Received invalid AffectedSOPInstanceUID.");
      }

      Path tempFile = Paths.get(tempDir.toAbsolutePath().toString(), iuid);
      // Append mode leaves an existing file intact while opening, so it is emptied by truncate
      // only after the lock is held.
      try (FileOutputStream fos = new FileOutputStream(tempFile.toFile(), true)) {
        FileChannel fc = fos.getChannel();
        // tryLock returns null when another process holds a lock on this file; the lock is
        // released when the stream closes.
        FileLock lock = fc.tryLock();
        if (lock == null) {
          throw new IOException("Failed to lock temporary file " + tempFile);
        }
        fc.truncate(0);

        // The file meta header is written in Explicit VR Little Endian, then the data set bytes
        // are copied unchanged in the negotiated syntax tuid.
        try (DicomOutputStream dos = new DicomOutputStream(fos, UID.ExplicitVRLittleEndian)) {
          dos.writeFileMetaInformation(
              as.createFileMetaInformation(iuid, cuid, tuid));
          data.copyTo(dos);
        }
      }

      // The temp file is closed here, so its attributes can be read back to resolve the
      // destination path.
      Path destFile = filePathPattern.resolveFor(AttrsUtils.loadAttributes(tempFile));

      if (!Files.exists(destFile)) {
        LOG.log(Level.INFO, "Moving received DICOM object {0} to {1}",
            new Object[]{iuid, destFile});
        Files.createDirectories(destFile.getParent());
        Files.move(tempFile, destFile);
      } else {
        switch (duplicateHandling) {
          case DISCARD:
            LOG.log(Level.INFO, "Destination file {0} already exists. Discarding received DICOM object {1}.",
                new Object[]{destFile, iuid});
            Files.delete(tempFile);
            break;
          case OVERWRITE:
            LOG.log(Level.INFO, "Destination file {0} already exists. Overwriting with received DICOM object {1}.",
                new Object[]{destFile, iuid});
            Files.move(tempFile, destFile, StandardCopyOption.REPLACE_EXISTING);
            break;
          case OVERWRITE_IF_BIGGER:
            // Example: 1200 bytes received against 1000 on disk replaces the file; equal sizes
            // count as not bigger, and the received copy is deleted.
            long tempSize = Files.size(tempFile);
            long destSize = Files.size(destFile);
            if (tempSize > destSize) {
              LOG.log(Level.INFO, "Destination file {0} already exists. Overwriting with received DICOM object {1} as it is bigger than the existing file ({2} > {3}).",
                  new Object[]{destFile, iuid, tempSize, destSize});
              Files.move(tempFile, destFile, StandardCopyOption.REPLACE_EXISTING);
            } else {
              LOG.log(Level.INFO, "Destination file {0} already exists. Discarding received DICOM object {1} as it is not bigger than the existing file ({2} <= {3}).",
                  new Object[]{destFile, iuid, tempSize, destSize});
              Files.delete(tempFile);
            }
            break;
          default:
        }
      }
    }
  }
}
