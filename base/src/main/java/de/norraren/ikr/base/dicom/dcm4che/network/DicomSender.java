/*
 * Collects DICOM files and sends them to a remote application entity with C-STORE over a single
 * association. `scan` reads each new file's SOP class, SOP instance and transfer syntax UIDs into
 * the `dicomObjects` map, and `send` turns those UIDs into proposed presentation contexts,
 * connects, and stores each file in turn. `scan` must run first, since `send` only transmits what
 * the map already holds, and repeated scans add only files not yet present. `send` picks a
 * transfer syntax per file from what the peer accepted, decompressing when it has to. It releases
 * the association and stops its executors before returning.
 */
package de.norraren.ikr.base.dicom.dcm4che.network;

import de.norraren.ikr.base.dicom.dcm4che.util.DicomFileSeeker;
import de.norraren.ikr.base.util.ProgressReporter;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.imageio.codec.Decompressor;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.DataWriterAdapter;
import org.dcm4che3.net.Device;
import org.dcm4che3.net.DimseRSP;
import org.dcm4che3.net.IncompatibleConnectionException;
import org.dcm4che3.net.Priority;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;

public class DicomSender {

    /**
     * Holds the three UIDs read from a file's meta information, so `send` can build presentation
     * contexts and C-STORE requests without reopening the header.
     */
    private class UIDs {

        public final String cuid;
        public final String iuid;
        public final String tuid;

        UIDs(String cuid, String iuid, String tuid) {
            this.cuid = cuid;
            this.iuid = iuid;
            this.tuid = tuid;
        }

        /**
         * Used only in log messages, so that each processed file shows its class, instance and
         * transfer syntax.
         */
        @Override
        public String toString() {
            StringBuilder output = new StringBuilder();
            output.append("MediaStorageSOPClassUID: ").append(cuid).
                    append(", ").append("MediaStorageSOPInstanceUID: ").
                    append(iuid).append(", ").append("TransferSyntaxUID: ").
                    append(tuid);
            return output.toString();
        }
    }

    private static final Logger LOG = Logger.getLogger(DicomSender.class.
            getName());

    /**
     * Keyed by file, so a file is scanned and later sent at most once per instance. Being a
     * `HashMap`, files are sent in no defined order.
     */
    private final Map<File, UIDs> dicomObjects = new HashMap<>();

    /**
     * Files already in the map are skipped without being reread. A file that fails here is logged
     * and left out, so a later scan can try it again.
     */
    public void scan(List<File> scanFiles) {
        List<File> dicomFiles = DicomFileSeeker.searchImages(scanFiles);
        for (File dicomFile : dicomFiles) {
            if (!dicomObjects.containsKey(dicomFile)) {
                try (DicomInputStream dis = new DicomInputStream(dicomFile)) {
                    // Only the UIDs are needed here, so bulk data such as pixel data is not
                    // loaded.
                    dis.setIncludeBulkData(DicomInputStream.IncludeBulkData.NO);
                    Attributes fmi = dis.readFileMetaInformation();

                    // Files without usable meta information are still accepted. The dataset is
                    // read and its meta information is derived from the dataset and the transfer
                    // syntax the stream detected.
                    if (fmi == null
                            || !fmi.containsValue(Tag.MediaStorageSOPClassUID)
                            || !fmi.containsValue(Tag.MediaStorageSOPInstanceUID)
                            || !fmi.containsValue(Tag.TransferSyntaxUID)) {
                        Attributes attrs = dis.readDataset();
                        fmi = attrs.createFileMetaInformation(dis.getTransferSyntax());
                    }

                    String cuid = fmi.getString(Tag.MediaStorageSOPClassUID);
                    String iuid = fmi.getString(Tag.MediaStorageSOPInstanceUID);
                    String tuid = fmi.getString(Tag.TransferSyntaxUID);

                    // Derived meta information may still lack a UID, and such files are logged and
                    // not added.
                    if (cuid != null && iuid != null && tuid != null) {
                        LOG.log(Level.INFO, "adding DICOM file: {0}", dicomFile);
                        dicomObjects.put(dicomFile, new UIDs(cuid, iuid, tuid));
                    } else {
                        LOG.log(Level.WARNING,
                                "failed to add DICOM file due to missing uids: {0}",
                                dicomFile);
                    }
                } catch (IOException | RuntimeException ex) {
                    LOG.log(Level.WARNING,
                            "error while trying to add DICOM file: " + dicomFile,
                            ex);
                }
            }
        }
    }

    public void send(String callingAET, String calledAET, String calledHostname,
            int calledPort, ProgressReporter progressReporter)
            throws IOException, InterruptedException,
            IncompatibleConnectionException, GeneralSecurityException {

        LOG.log(Level.INFO,
                "Preparing to establish DICOM association (callingAET: {0}, calledAET: {1}, calledHostname: {2}, calledPort: {3})",
                new Object[]{callingAET, calledAET, calledHostname, calledPort});

        Connection callingHost = new Connection();
        ApplicationEntity callingAE = new ApplicationEntity(callingAET);
        // A fresh device with its own executors is built for every call, so nothing from one
        // `send` is reused by the next.
        Device callingDevice = new Device("storescu");

        callingDevice.addConnection(callingHost);
        callingDevice.addApplicationEntity(callingAE);

        Connection calledHost = new Connection();
        calledHost.setHostname(calledHostname);
        calledHost.setPort(calledPort);

        AAssociateRQ assocRq = new AAssociateRQ();
        assocRq.setCalledAET(calledAET);
        // The verification context takes ID 1. Presentation context IDs must be odd, which is why
        // the later contexts use count * 2 + 1.
        assocRq.addPresentationContext(new PresentationContext(1, UID.Verification, new String[]{UID.ImplicitVRLittleEndian}));

        // For each distinct class and transfer syntax pair one context is proposed. The first file
        // of a class also adds Explicit and Implicit VR Little Endian fallbacks, leaving out
        // whichever one equals its own syntax. For example, a first JPEG file of some class adds
        // Explicit as ID 3, Implicit as ID 5 and JPEG as ID 7. A second file of that class in JPEG
        // 2000 adds only a JPEG 2000 context, ID 9. A third in Explicit VR finds its pair already
        // present and adds nothing.
        for (UIDs uids : dicomObjects.values()) {
            if (!assocRq.containsPresentationContextFor(uids.cuid, uids.tuid)) {
                if (!assocRq.containsPresentationContextFor(uids.cuid)) {
                    if (!uids.tuid.equals(UID.ExplicitVRLittleEndian)) {
                        assocRq.addPresentationContext(
                                new PresentationContext(
                                        assocRq.getNumberOfPresentationContexts() * 2 + 1,
                                        uids.cuid,
                                        new String[]{UID.ExplicitVRLittleEndian}));
                    }
                    if (!uids.tuid.equals(UID.ImplicitVRLittleEndian)) {
                        assocRq.addPresentationContext(
                                new PresentationContext(
                                        assocRq.getNumberOfPresentationContexts() * 2 + 1,
                                        uids.cuid,
                                        new String[]{UID.ImplicitVRLittleEndian}));
                    }
                }
                assocRq.addPresentationContext(
                        new PresentationContext(
                                assocRq.getNumberOfPresentationContexts() * 2 + 1,
                                uids.cuid,
                                new String[]{uids.tuid}));
            }
        }

        ExecutorService executorService = null;
        ScheduledExecutorService scheduledExecutorService = null;
        Association assoc = null;

        try {
            LOG.log(Level.INFO,
                    "Trying to establish DICOM association...");

            executorService = Executors.newSingleThreadExecutor();
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
            callingDevice.setExecutor(executorService);
            callingDevice.setScheduledExecutor(scheduledExecutorService);
            // Connects using the single-thread executors set just above. If this throws, the
            // finally block still shuts them down.
            assoc = callingAE.connect(callingHost, calledHost, assocRq);

            LOG.log(Level.INFO,
                    "Trying to transmit {0} DICOM objects...",
                    dicomObjects.size());
            int done = 0;
            if (progressReporter != null) {
                progressReporter.reportProgress(done, dicomObjects.size());
            }
            // Files are never removed during this loop, so they stay in the map after sending.
            for (Iterator<Map.Entry<File, UIDs>> iterator = dicomObjects.entrySet().iterator();
                    iterator.hasNext();) {
                Map.Entry<File, UIDs> dicomObject = iterator.next();
                File file = dicomObject.getKey();
                UIDs uids = dicomObject.getValue();

                LOG.log(Level.INFO,
                        "Processing {0} ({1})", new Object[]{file, uids});

                // Once the association is no longer usable, all remaining files are abandoned
                // rather than attempted one by one.
                if (!assoc.isReadyForDataTransfer()) {
                    LOG.log(Level.WARNING,
                            "DICOM association is not ready for data transfer. Aborting.");
                    break;
                }

                try (DicomInputStream dis = new DicomInputStream(file)) {
                    // Bulk data is kept as references into the file rather than read into memory
                    // while the dataset is parsed.
                    dis.setIncludeBulkData(DicomInputStream.IncludeBulkData.URI);
                    Attributes attrs = dis.readDataset();

                    // Empty means the peer rejected every context proposed for this SOP class.
                    Set<String> availtuids = assoc.getTransferSyntaxesFor(uids.cuid);
                    if (availtuids.isEmpty()) {
                        LOG.log(Level.WARNING,
                                "Receiving side does not accept {0} (skipping)",
                                file);

                        continue;
                    }

                    String seltuid = null;
                    // Prefers the file's own transfer syntax, then Explicit, then Implicit VR
                    // Little Endian. For example, if a JPEG file's class was accepted only with
                    // Explicit VR, `seltuid` becomes Explicit VR.
                    for (String tuid : new String[]{uids.tuid,
                        UID.ExplicitVRLittleEndian,
                        UID.ImplicitVRLittleEndian}) {
                        if (availtuids.contains(tuid)) {
                            seltuid = tuid;
                            break;
                        }
                    }
                    if (seltuid == null) {
                        LOG.log(Level.WARNING,
                                "Failed to negotiate transfer syntax for {0} (skipping)",
                                file);
                        continue;
                    }
                    // Only encapsulated pixel data needs converting when the chosen syntax differs
                    // from the file's. Native pixel data is re-encoded by the writer with the
                    // selected syntax.
                    if (!seltuid.equals(uids.tuid)
                            && attrs.getValue(Tag.PixelData) instanceof Fragments) {
                        LOG.log(Level.INFO,
                                "Decompressing {0}", file);
                        boolean success = Decompressor.decompress(attrs,
                                uids.tuid);
                        if (!success) {
                            LOG.log(Level.WARNING,
                                    "Failed to decompress {0} (skipping)",
                                    file);
                            continue;
                        }
                    }

                    LOG.log(Level.FINE, "Sending {0}", file);

                    // Sends the dataset encoded in `seltuid` rather than in the syntax the file
                    // was stored in.
                    DimseRSP rsp = assoc.cstore(uids.cuid, uids.iuid,
                            Priority.NORMAL, new DataWriterAdapter(attrs),
                            seltuid);
                    // Reads responses until a final one arrives, skipping pending statuses. A
                    // missing Status element yields -1, which is not pending and not 0, so it is
                    // logged as an error.
                    while (rsp.next()) {
                        Attributes rspAttr = rsp.getCommand();
                        if (rspAttr == null) {
                            LOG.log(Level.WARNING,
                                    "Failed to read response while trying to send {0}",
                                    file);
                            break;
                        }

                        int status = rspAttr.getInt(Tag.Status, -1);
                        if (Status.isPending(status)) {
                            continue;
                        }

                        // Status 0 is success. Any other final status, including warnings, is
                        // logged with the full response command.
                        if (status == 0) {
                            LOG.log(Level.INFO,
                                    "Successfully sent {0}", file);
                        } else {
                            LOG.log(Level.WARNING,
                                    "Error while trying to send {0}: {1}",
                                    new Object[]{file, rspAttr});
                        }
                        break;
                    }
                } catch (InterruptedException ex) {
                    throw ex;
                } catch (IOException | RuntimeException ex) {
                    LOG.log(Level.WARNING,
                            "Error while processing " + file,
                            ex);
                }

                // skipped files are not counted as progress
                if (progressReporter != null) {
                    // `done` only advances when a reporter exists, as it is used for nothing else.
                    done++;
                    progressReporter.reportProgress(done, dicomObjects.size());
                }
            }
        } finally {
            // `shutdown` refuses new tasks but lets queued ones finish, so the association's
            // release below can still use the executors.
            if (executorService != null) {
                executorService.shutdown();
            }
            if (scheduledExecutorService != null) {
                scheduledExecutorService.shutdown();
            }

            try {
                if (assoc != null) {
                    // A release is only requested while the association is still established.
                    // Waiting for the socket to close happens in every case, so the call returns
                    // only after the connection is down.
                    if (assoc.isReadyForDataTransfer()) {
                        assoc.release();
                    }
                    assoc.waitForSocketClose();
                }
            } catch (IOException | InterruptedException | RuntimeException ex) {
                LOG.log(Level.WARNING,
                        "Error while trying to close the DICOM association.",
                        ex);
            }
        }
    }
}
