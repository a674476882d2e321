package de.norraren.ikr.base.dicom.network;

import de.norraren.ikr.base.util.ProgressReporter;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;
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
import org.dcm4che3.net.Priority;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;

/**
 * DICOM C-FIND implementation.
 *
 */
public class DicomFinder {

   private static final Logger LOG = Logger.getLogger(DicomFinder.class.getName());

  /**
   * Search the DICOM network endpoint for studies matching the given identifiers.
   *
   * The DICOM network connection is implicitly stopped after completing the search job.
   *
   * @param callingAET     The local AET for the current application.
   * @param calledAET      The remote network's AET (application entity title) of the receiver.
   * @param calledHostname The remote network's hostname of the receiver.
   * @param calledPort     The remote network's port of the receiver.
   * @param identifiers    A list of identifiers of studies to search for.
   * @param searchTag      The tag to search for. E.g. Tag.AccessionNumber
   * @param progressReporter A progress reporter object. May be null if not needed.
   *
   * @return A HashMap of the tag and StudyInstanceUIDs.
   *
   * @throws IOException Failed to open the DICOM association.
   * @throws GeneralSecurityException
   * @throws InterruptedException
   * @throws IncompatibleConnectionException
   */
    public HashMap<String, String> find(String callingAET, String calledAET, String calledHostname, int calledPort, List<String> identifiers, int searchTag, ProgressReporter progressReporter) throws IOException, InterruptedException, IncompatibleConnectionException, GeneralSecurityException {
        // A batch size of 1 sends one C-FIND per identifier.
        return find(callingAET, calledAET, calledHostname, calledPort, identifiers, searchTag, progressReporter, 1);

    }

    /**
     * Search the DICOM network endpoint for studies matching the given identifiers.
     * This method uses a batchSize to reduce the number of requests to the remote network's PACS.
     * Will split the identifiers in chunks of batchSize.
     *
     * The DICOM network connection is implicitly stopped after completing the search job.
     *
     * @param callingAET     The local AET for the current application.
     * @param calledAET      The remote network's AET (application entity title) of the receiver.
     * @param calledHostname The remote network's hostname of the receiver.
     * @param calledPort     The remote network's port of the receiver.
     * @param identifiers    A list of identifiers of studies to search for.
     * @param searchTag      The tag to search for. E.g. Tag.AccessionNumber
     * @param progressReporter A progress reporter object. May be null if not needed.
     * @param batchSize The number of identifiers to query at once. If 0 all identifiers will be queried at once.
     *
     * @return A HashMap of the tag and StudyInstanceUIDs.
     *
     * @throws IOException Failed to open the DICOM association.
     * @throws GeneralSecurityException
     * @throws InterruptedException
     * @throws IncompatibleConnectionException
     */
    public HashMap<String, String> find(String callingAET, String calledAET, String calledHostname, int calledPort, List<String> identifiers, int searchTag, ProgressReporter progressReporter, int batchSize) throws IOException, InterruptedException, IncompatibleConnectionException, GeneralSecurityException {
        // Keyed by the searchTag value as returned by the remote side. A later match with the same
        // key overwrites the earlier StudyInstanceUID.
        HashMap<String, String> map = new HashMap<>();

        int done = 0;
        if (progressReporter != null) {
            progressReporter.reportProgress(done, identifiers.size());
        }
        LOG.log(Level.INFO, "Preparing to establish DICOM association (callingAET: {0}, calledAET: {1}, calledHostname: {2}, calledPort: {3})",
                new Object[]{callingAET, calledAET, calledHostname, calledPort});

        var callingDevice = new Device("findscu");
        var callingConn = new Connection();
        callingDevice.addConnection(callingConn);

        var callingAE = new ApplicationEntity(callingAET);
        callingDevice.addApplicationEntity(callingAE);
        // The AE must carry its own connection for connect to use callingConn.
        callingAE.addConnection(callingConn);

        var assocRq = new AAssociateRQ();
        assocRq.setCalledAET(calledAET);

        var calledConn = new Connection();
        calledConn.setHostname(calledHostname);
        calledConn.setPort(calledPort);

        var syntax = new String[]{UID.ExplicitVRLittleEndian, UID.ImplicitVRLittleEndian};

        // A single context proposing both little endian syntaxes. The remote side picks one.
        assocRq.addPresentationContext(new PresentationContext(1, UID.StudyRootQueryRetrieveInformationModelFind, syntax));

        var executorService = (ExecutorService) null;
        var scheduledExecutorService = (ScheduledExecutorService) null;
        var assoc = (Association) null;

        try {
            LOG.log(Level.INFO, "Establishing DICOM association...");
            executorService = Executors.newSingleThreadExecutor();
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
            callingDevice.setExecutor(executorService);
            callingDevice.setScheduledExecutor(scheduledExecutorService);
            assoc = callingAE.connect(callingConn, calledConn, assocRq);

            LOG.log(Level.INFO, "Starting C-FIND Process. identifiers={0}, batchSize={1}", new Object[]{identifiers.size(), batchSize});

            if (!assoc.isReadyForDataTransfer()) {
                LOG.log(Level.WARNING, "DICOM association is not ready for data transfer. Aborting.");
            } else {
                if (!identifiers.isEmpty()) {
                    // A non-positive batch size queries all identifiers at once
                    int step = batchSize > 0 ? batchSize : identifiers.size();
                    for (int i = 0; i < identifiers.size(); i += step) {
                        int end = Math.min(i + step, identifiers.size());
                        List<String> chunk = identifiers.subList(i, end);

                        // Set the filter on the supplied search tag
                        Attributes keys = new Attributes();
                        // STUDY level matches the Study Root information model used for the
                        // context.
                        keys.setString(Tag.QueryRetrieveLevel, VR.CS, "STUDY");
                        String[] values = chunk.toArray(new String[0]);

                        // The VR comes from the standard dictionary for the tag. All values of the
                        // chunk go into one multi-valued element.
                        VR vr = ElementDictionary.vrOf(searchTag, keys.getPrivateCreator(searchTag));
                        keys.setString(searchTag, vr, values);

                        // Request the StudyInstanceUID as return key unless it is the search tag itself
                        if (searchTag != Tag.StudyInstanceUID) {
                            vr = ElementDictionary.vrOf(Tag.StudyInstanceUID, keys.getPrivateCreator(Tag.StudyInstanceUID));
                            keys.setString(Tag.StudyInstanceUID, vr, "");
                        }
                        vr = ElementDictionary.vrOf(Tag.NumberOfStudyRelatedSeries, keys.getPrivateCreator(Tag.NumberOfStudyRelatedSeries));
                        // Requested so the handler can drop studies without series.
                        keys.setString(Tag.NumberOfStudyRelatedSeries, vr, "");

                        // One handler with its own message ID for each request. It collects the
                        // matches of all batches into map.
                        var rspHandler = new DimseRSPHandler(assoc.nextMessageID()) {
                            @Override
                            public void onDimseRSP(Association as, Attributes cmd, Attributes data) {
                                // The superclass call is kept before the status check on every response.
                                super.onDimseRSP(as, cmd, data);
                                int status = cmd.getInt(Tag.Status, -1);
                                // Only pending responses carry a matching identifier. The final response ends
                                // the query without data.
                                if (Status.isPending(status)) {
                                    // Studies reporting zero related series, or none at all, are not added to
                                    // the map.
                                    var series = data.getInt(Tag.NumberOfStudyRelatedSeries, 0);
                                    if (series > 0) {
                                        LOG.log(Level.INFO, "Found StudyInstaceUID {0}", new Object[]{data.getString(Tag.StudyInstanceUID)});
                                        map.put(data.getString(searchTag), data.getString(Tag.StudyInstanceUID));
                                    }
                                }
                            }
                        };

                        // Responses arrive at rspHandler asynchronously, so progress here counts
                        // requests sent, not requests answered.
                        assoc.cfind(UID.StudyRootQueryRetrieveInformationModelFind, Priority.NORMAL, keys, null, rspHandler);

                        // Report progress
                        if (progressReporter != null) {
                           done += chunk.size();
                           progressReporter.reportProgress(done, identifiers.size());
                        }
                    }
                }
            }
        } finally {
            // Waiting for outstanding responses before release ensures map holds every match
            // before it is returned.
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
        // Empty when there are no identifiers or the association was not ready for data transfer.
        return map;
    }

}
