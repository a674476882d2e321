/*
 * Issues DICOM C-MOVE requests, one per study instance UID, asking a remote peer to send each
 * study to a destination AE title. move builds a throwaway calling device with its own connection,
 * AE and association request, connects once, and sends every request over that single association.
 * Thread pools are created per call and shut down in the finally block. The association is
 * released only after outstanding responses arrive. Progress counts requests sent, not studies
 * actually transferred.
 */
package de.norraren.ikr.base.dicom.network;

import de.norraren.ikr.base.util.ProgressReporter;

import java.io.IOException;
import java.security.GeneralSecurityException;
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
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;

public class DicomMover {

  private static final Logger LOG = Logger.getLogger(DicomMover.class.getName());

  public void move(String callingAET, String calledAET, String calledHostname, int calledPort,
      String destinationAET, List<String> studyInstanceUIDs, ProgressReporter progressReporter)
  throws IOException, InterruptedException, IncompatibleConnectionException, GeneralSecurityException {

    // Progress starts at 0 of n so callers see the total before connecting; studyInstanceUIDs must
    // not be null, since its size is read here.
    int done = 0;
    if (progressReporter != null) {
      progressReporter.reportProgress(done, studyInstanceUIDs.size());
    }

    LOG.log(Level.INFO, "Preparing to establish DICOM association (callingAET: {0}, calledAET: {1}, calledHostname: {2}, calledPort: {3}, destinationAET: {4})",
        new Object[]{callingAET, calledAET, calledHostname, calledPort, destinationAET});

    // create device
    Device callingDevice = new Device("movescu");

    // create calling connection
    Connection callingConn = new Connection();
    callingDevice.addConnection(callingConn);

    // create application entity
    ApplicationEntity callingAE = new ApplicationEntity(callingAET);
    callingDevice.addApplicationEntity(callingAE);
    callingAE.addConnection(callingConn);

    // create association request
    AAssociateRQ assocRq = new AAssociateRQ();
    assocRq.setCalledAET(calledAET);

    // create called connection
    Connection calledConn = new Connection();
    calledConn.setHostname(calledHostname);
    calledConn.setPort(calledPort);

    // add presentation context (Study Root Query/Retrieve MOVE) to association request
    String[] syntax = {UID.ImplicitVRLittleEndian, UID.ExplicitVRLittleEndian, "1.2.840.10008.1.2.2"};
    // Presentation context ID 1 is the only one offered, so every C-MOVE below must use this
    // abstract syntax.
    assocRq.addPresentationContext(
        new PresentationContext(1, "1.2.840.10008.5.1.4.1.2.2.2", syntax));

    ExecutorService executorService = null;
    ScheduledExecutorService scheduledExecutorService = null;
    Association assoc = null;
    try {
      LOG.log(Level.INFO, "Establishing DICOM association...");
      // The executors are attached before connect because the device runs the association's
      // threads and timers on them.
      executorService = Executors.newSingleThreadExecutor();
      scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
      callingDevice.setExecutor(executorService);
      callingDevice.setScheduledExecutor(scheduledExecutorService);

      // establish association
      assoc = callingAE.connect(callingConn, calledConn, assocRq);

      LOG.log(Level.INFO, "Starting C-MOVE Process for {0} StudyInstanceUIDs...", studyInstanceUIDs.size());

      for (String studyInstanceUID : studyInstanceUIDs) {
        LOG.log(Level.INFO, "Requesting C-MOVE for StudyInstanceUID {0}", studyInstanceUID);
        // Checked before each request: if the association closed mid-loop, the remaining UIDs are
        // skipped and the method returns normally, without throwing.
        if (assoc.isReadyForDataTransfer()) {
          Attributes keys = new Attributes();
          keys.setString(Tag.QueryRetrieveLevel, VR.CS, "STUDY");
          String[] values = {studyInstanceUID};
          VR vr = ElementDictionary.vrOf(Tag.StudyInstanceUID, keys.getPrivateCreator(Tag.StudyInstanceUID));
          keys.setString(Tag.StudyInstanceUID, vr, values);

          // One handler with its own message ID for each request
          DimseRSPHandler rspHandler = new DimseRSPHandler(assoc.nextMessageID()) {
            @Override
            public void onDimseRSP(Association assoc, Attributes cmd, Attributes data) {
              super.onDimseRSP(assoc, cmd, data);
            }
          };

          // Priority 0, and null leaves the transfer syntax to the association; cmove returns once
          // the request is sent, so the loop does not wait for each move to finish.
          assoc.cmove("1.2.840.10008.5.1.4.1.2.2.2", 0, keys, null, destinationAET, rspHandler);

          // For example, after the second of five UIDs is requested the reporter gets (2, 5).
          if (progressReporter != null) {
            progressReporter.reportProgress(++done, studyInstanceUIDs.size());
          }
        } else {
          LOG.log(Level.WARNING, "DICOM association is not ready for data transfer. Aborting.");
          return;
        }
      }
    } finally {
      // Waiting for outstanding responses before release lets every queued C-MOVE complete; if the
      // association is already closed, neither step is attempted.
      if ((assoc != null) && assoc.isReadyForDataTransfer()) {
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
