package de.norraren.ikr.base.dicom.dcm4che.network;

import de.norraren.ikr.base.util.ProgressReporter;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.Device;
import org.dcm4che3.net.DimseRSPHandler;
import org.dcm4che3.net.IncompatibleConnectionException;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;

/**
 * Asks a remote archive to send whole studies to destinationAET, using one Study Root C-MOVE per
 * StudyInstanceUID over a single association.
 */
public class DicomMover {

    private static final Logger LOG = Logger.getLogger(DicomMover.class.getName());

    public DicomMover() { }

    /**
     * Requests a C-MOVE of studies to a destination
     *
     * @param callingAET          the Application Entity Title of the sender
     * @param calledAET           the Application Entity Title of the receiver
     * @param calledHostname      the hostname of the receiver
     * @param calledPort          the port of the receiver
     * @param destinationAET      the Application Entity Title of the destination (may equal callingAET)
     * @param studyInstanceUIDs   the StudyInstanceUIDs to move
     * @param progressReporter    progress reporter that is updated as requests are sent
     * @throws IOException
     * @throws IncompatibleConnectionException                   in case the Association-Request failed due to incompatible
     *                                                           connection.
     * @throws GeneralSecurityException                          in case an association could not be negotiated due to
     *                                                           security settings
     * @throws java.lang.InterruptedException                    if the operation was interrupted.
     */
    public void move(final String callingAET,
                       final String calledAET,
                       final String calledHostname,
                       final int calledPort,
                       final String destinationAET,
                       ArrayList<String> studyInstanceUIDs,
                       final ProgressReporter progressReporter)
            throws IOException, InterruptedException, IncompatibleConnectionException, GeneralSecurityException {

        // Reports 0 of n before connecting, so the total is known even if the association fails.
        int done = 0;
        if (progressReporter != null) {
            progressReporter.reportProgress(done, studyInstanceUIDs.size());
        }

        LOG.log(Level.INFO, "Preparing to establish DICOM association (callingAET: {0}, calledAET: {1}, calledHostname: {2}, calledPort: {3}, destinationAET: {4})",
                new Object[]{callingAET, calledAET, calledHostname, calledPort, destinationAET});

        final Device callingDevice = new Device("movescu");
        final Connection callingConn = new Connection();
        callingDevice.addConnection(callingConn);

        final ApplicationEntity callingAE = new ApplicationEntity(callingAET);
        callingDevice.addApplicationEntity(callingAE);
        callingAE.addConnection(callingConn);

        AAssociateRQ assocRq = new AAssociateRQ();
        assocRq.setCalledAET(calledAET);

        final Connection calledConn = new Connection();
        calledConn.setHostname(calledHostname);
        calledConn.setPort(calledPort);

        // Three uncompressed transfer syntaxes, with implicit VR little endian offered first.
        final String[] syntax = new String[]{
                UID.ImplicitVRLittleEndian,
                UID.ExplicitVRLittleEndian,
                UID.ExplicitVRBigEndian,
        };

        // The only context (ID 1, odd as required). Only the MOVE model is negotiated, so this
        // association cannot run queries.
        assocRq.addPresentationContext(new PresentationContext(1, UID.StudyRootQueryRetrieveInformationModelMOVE, syntax));

        ExecutorService executorService = null;
        ScheduledExecutorService scheduledExecutorService = null;
        Association assoc = null;

        try {

            LOG.log(Level.INFO, "Establishing DICOM association...");
            executorService = Executors.newSingleThreadExecutor();
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
            callingDevice.setExecutor(executorService);
            callingDevice.setScheduledExecutor(scheduledExecutorService);

            // Blocks until the peer accepts or rejects. On failure the finally block only shuts
            // down the executors.
            assoc = callingAE.connect(callingConn, calledConn, assocRq);
            final String cuid = UID.StudyRootQueryRetrieveInformationModelMOVE;

            LOG.log(Level.INFO, "Starting C-MOVE Process for {0} StudyInstanceUIDs...", studyInstanceUIDs.size());
            for (String studyInstanceUID : studyInstanceUIDs) {

                LOG.log(Level.INFO, "Requesting C-MOVE for StudyInstanceUID {0}", studyInstanceUID);

                // Stops the loop once the peer has released or aborted the association.
                if (!assoc.isReadyForDataTransfer()) {
                    LOG.log(Level.WARNING, "DICOM association is not ready for data transfer. Aborting.");
                    break;
                }

                Attributes keys = new Attributes();
                // STUDY level with the StudyInstanceUID as the only key, so the whole study is
                // moved.
                keys.setString(Tag.QueryRetrieveLevel, VR.CS, "STUDY");

                String[] values = {studyInstanceUID};
                // For this public tag the dictionary gives its standard VR, UI.
                VR vr = ElementDictionary.vrOf(Tag.StudyInstanceUID, keys.getPrivateCreator(Tag.StudyInstanceUID));
                keys.setString(Tag.StudyInstanceUID, vr, values);

                // One handler with its own message ID for each request. It only delegates to the
                // base class, so status and sub-operation counts in the responses are not read.
                DimseRSPHandler rspHandler = new DimseRSPHandler(assoc.nextMessageID()) {
                    @Override
                    public void onDimseRSP(Association assoc, Attributes cmd, Attributes data) {
                        super.onDimseRSP(assoc, cmd, data);
                    }
                };

                // The archive sends the objects over its own association to destinationAET, which
                // it must know. The call returns after the request is sent.
                assoc.cmove(cuid, 0, keys, null, destinationAET, rspHandler);

                // Counts requests sent. The transfers themselves may still be running.
                if (progressReporter != null) {
                    done++;
                    progressReporter.reportProgress(done, studyInstanceUIDs.size());
                }

            }

        } finally {
            // Waits until the archive has answered every C-MOVE before releasing.
            if (assoc != null && assoc.isReadyForDataTransfer()) {
                assoc.waitForOutstandingRSP();
                assoc.release();
            }
            if (executorService != null) {
                executorService.shutdown();
            }
            if (scheduledExecutorService != null) {
                scheduledExecutorService.shutdown();
            }
        }
    }

}
