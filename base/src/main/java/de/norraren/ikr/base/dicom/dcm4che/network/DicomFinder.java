/*
 * Queries a DICOM peer with Study Root C-FIND, one request per accession number over a single
 * association, and writes the found accession-to-StudyInstanceUID pairs to a semicolon-separated
 * file. find builds a local device and application entity, connects, sends each query without
 * waiting, and lets an anonymous response handler fill the shared map field as pending responses
 * arrive. After the loop, the finally block waits for outstanding responses (while the association
 * is still usable) before releasing it, so the map is complete before saveStudyInstanceUIDs writes
 * it. The map is cleared at the start of every find call, so it only holds the latest call's
 * results.
 */
package de.norraren.ikr.base.dicom.dcm4che.network;

import de.norraren.ikr.base.util.ProgressReporter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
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
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;

public class DicomFinder {

    private static final Logger LOG = Logger.getLogger(DicomFinder.class.getName());
    /**
     * Accession number to StudyInstanceUID results, filled by the response handler and read after
     * the association is released; a repeated accession number keeps the last UID received.
     */
    private final HashMap<String, String> map = new HashMap<>();

    public DicomFinder() { }

    /**
     * Looks up StudyInstanceUIDs for accession numbers via C-FIND and writes them to a csv file
     *
     * @param callingAET          the Application Entity Title of the sender
     * @param calledAET           the Application Entity Title of the receiver
     * @param calledHostname      the hostname of the receiver
     * @param calledPort          the port of the receiver
     * @param accessionnumbers     the accessionsnumbers the get StudyInstanceUIDs for
     * @param outputFile          the target csv file for StudyInstanceUIDs
     * @param progressReporter    progress reporter that is updated as requests are sent
     * @throws IOException
     * @throws IncompatibleConnectionException                   in case the Association-Request failed due to incompatible
     *                                                           connection.
     * @throws GeneralSecurityException                          in case an association could not be negotiated due to
     *                                                           security settings
     * @throws java.lang.InterruptedException                    if the operation was interrupted.
     */
    public void find(final String callingAET,
                       final String calledAET,
                       final String calledHostname,
                       final int calledPort,
                       ArrayList<String> accessionnumbers,
                       File outputFile,
                       final ProgressReporter progressReporter)
            throws IOException, InterruptedException, IncompatibleConnectionException, GeneralSecurityException {

        // Drops the previous call's results, because the same instance and map are reused across
        // calls.
        map.clear();
        int done = 0;
        if (progressReporter != null) {
            progressReporter.reportProgress(done, accessionnumbers.size());
        }

        LOG.log(Level.INFO, "Preparing to establish DICOM association (callingAET: {0}, calledAET: {1}, calledHostname: {2}, calledPort: {3}, destinationAET: {4})",
                new Object[]{callingAET, calledAET, calledHostname, calledPort});

        // The calling Device must own both the Connection and the ApplicationEntity before connect
        // can be called on the AE.
        final Device callingDevice = new Device("findscu");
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

        // Explicit VR Little Endian is offered first and Implicit VR Little Endian as the
        // fallback, both in presentation context 1.
        final String[] syntax = new String[]{
                UID.ExplicitVRLittleEndian, UID.ImplicitVRLittleEndian
        };

        assocRq.addPresentationContext(new PresentationContext(1, UID.StudyRootQueryRetrieveInformationModelFIND, syntax));

        ExecutorService executorService = null;
        ScheduledExecutorService scheduledExecutorService = null;
        Association assoc = null;

        try {

            LOG.log(Level.INFO, "Establishing DICOM association...");
            // The device needs executors to run the association's reading and timers; they are
            // created inside try, so the finally block shuts them down even when connect fails.
            executorService = Executors.newSingleThreadExecutor();
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
            callingDevice.setExecutor(executorService);
            callingDevice.setScheduledExecutor(scheduledExecutorService);

            assoc = callingAE.connect(callingConn, calledConn, assocRq);
            final String cuid = UID.StudyRootQueryRetrieveInformationModelFIND;

            LOG.log(Level.INFO, "Starting C-FIND Process for {0} Accessionnumbers ...", accessionnumbers.size());
            for (String accessionnumber : accessionnumbers) {

                LOG.log(Level.INFO, "Requesting C-FIND for Accessionnumber {0}", accessionnumber);

                // Checked before each request: if the peer released or aborted the association,
                // the remaining accession numbers are skipped without an exception, and only the
                // answers received so far are saved.
                if (!assoc.isReadyForDataTransfer()) {
                    LOG.log(Level.WARNING, "DICOM association is not ready for data transfer. Aborting.");
                    break;
                }

                Attributes keys = new Attributes();
                // STUDY level, with Accession Number as the matching key and empty Study Instance
                // UID and Number of Study Related Series as return keys that the SCP fills in for
                // each match.
                keys.setString(Tag.QueryRetrieveLevel, VR.CS, "STUDY");

                String[] values = {accessionnumber};
                // Looks up the standard dictionary VR for Accession Number (SH); a standard tag
                // has no private creator, so that argument is null.
                VR vr = ElementDictionary.vrOf(Tag.AccessionNumber, keys.getPrivateCreator(Tag.AccessionNumber));
                keys.setString(Tag.AccessionNumber, vr, values);
                keys.setString(Tag.StudyInstanceUID, VR.UI, "");
                keys.setString(Tag.NumberOfStudyRelatedSeries, VR.IS, "");

                // One handler with its own message ID for each request. Responses to all
                // queries end up in map.
                DimseRSPHandler rspHandler = new DimseRSPHandler(assoc.nextMessageID()) {
                    @Override
                    public void onDimseRSP(Association as, Attributes cmd, Attributes data) {
                        super.onDimseRSP(as, cmd, data);
                        // A missing Status becomes -1, which is not pending; matches only come in
                        // pending responses, and the final Success response carries no dataset.
                        int status = cmd.getInt(Tag.Status, -1);
                        if (Status.isPending(status)) {
                            // StudyInstanceUID gefunden
                            // NumberOfStudyRelatedSeries(0020, 1206) bei StudyRootQueryRetrieveInformationModelFIND
                            Integer series = data.getInt(Tag.NumberOfStudyRelatedSeries, 0);
                            // A response without a series count defaults to 0 and is skipped; for
                            // example, a match reporting 3 series is stored and one reporting 0 is
                            // not.
                            if (series > 0) {
                                LOG.log(Level.INFO, "Found StudyInstaceUID {0} for Accessionnumber {1}", new Object[]{data.getString(Tag.StudyInstanceUID),
                                        data.getString(Tag.AccessionNumber)});
                                map.put(data.getString(Tag.AccessionNumber), data.getString(Tag.StudyInstanceUID));
                            }
                        }
                    }
                };

                // Sends the query with priority 0 and returns at once; answers arrive later
                // through rspHandler, so progress counts requests sent, not studies found.
                assoc.cfind(cuid, 0, keys, null, rspHandler);

                if (progressReporter != null) {
                    done++;
                    progressReporter.reportProgress(done, accessionnumbers.size());
                }

            }

        } finally {
            // Waiting for outstanding responses before release keeps late answers in the map; when
            // the association is no longer ready, both steps are skipped.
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

        // saveStudyInstanceUIDs opens the file in append mode, so the old file is deleted first to
        // leave only this run's pairs.
        outputFile.delete();
        saveStudyInstanceUIDs(outputFile, map);

    }

    /**
     * Appends one line per map entry, as accession;studyUID, in UTF-8 and in unspecified HashMap
     * order. A null file writes nothing; an empty map still creates the file if it is missing.
     */
    public void saveStudyInstanceUIDs(File file, HashMap<String, String> map) throws IOException {
        if (file != null) {
            try (BufferedWriter writer =
                         new BufferedWriter(new OutputStreamWriter(
                                 new FileOutputStream(file, true), StandardCharsets.UTF_8))) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    writer.append(entry.getKey() + ";" + entry.getValue() + "\n");
                }
                writer.flush();
            }
        }
    }
}
