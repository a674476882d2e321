package de.norraren.ikr.base.dicom.network;

import de.norraren.ikr.base.dicom.util.AttributesProcessor;
import de.norraren.ikr.base.dicom.util.SimpleDicomObject;
import de.norraren.ikr.base.util.ProgressReporter;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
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
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.DataWriterAdapter;
import org.dcm4che3.net.IncompatibleConnectionException;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;

/**
 * DICOM C-STORE file sender implementation.
 */
public class DicomFileSender implements FileSender {

   private static final Logger LOG = Logger.getLogger(DicomFileSender.class.getName());

   private List<SimpleDicomObject> simpleDicomObjects;
   private String calledHostname;
   private int calledPort;
   private String calledAET;
   private String callingAET;
   /**
    * Unboxed only when the transfer syntax has to change. A null value there throws
    * NullPointerException, and the per-object catch records that as a failure.
    */
   private Boolean decompressIfNecessary;

   /**
    * Construct a new DICOM C-STORE file sender for sending DICOM objects.
    *
    * @param simpleDicomObjects The objects to be sent.
    * @param calledHostname The remote network's hostname of the receiver.
    * @param calledPort The remote network's port of the receiver.
    * @param calledAET The remote network's AET (application entity title) of the receiver.
    * @param callingAET The local AET for the current application.
    * @param decompressIfNecessary The attempt to decompress compressed files if the receiving side does not accept the compression.
    * @param progressReporter A progress reporter object. May be null if not needed.
    */
   public DicomFileSender(List<SimpleDicomObject> simpleDicomObjects, String calledHostname, int calledPort, String calledAET, String callingAET, Boolean decompressIfNecessary, ProgressReporter progressReporter) {
      this.simpleDicomObjects = simpleDicomObjects;
     this.calledHostname = calledHostname;
     this.calledPort = calledPort;
     this.calledAET = calledAET;
     this.callingAET = callingAET;
     this.decompressIfNecessary = decompressIfNecessary;
   }

   /**
    * Send the files passed before in the constructor to the DICOM network endpoint.
    *
    * The DICOM network connection is implicitly stopped after completing the send job.
    *
    * @param progressReporter A progress reporter object. May be null if not needed.
    * @param attributesProcessor An attributes processor used before and after transferring the objects. May be null if not needed.
    *
    * @return A list of failed DICOM transfers.
    *
    * @throws IOException Failed to open a file or the DICOM association.
    * @throws GeneralSecurityException
    * @throws InterruptedException
    * @throws IncompatibleConnectionException
    */
   @Override
   public
   List<SimpleDicomObject> send(ProgressReporter progressReporter, AttributesProcessor attributesProcessor) throws IOException, InterruptedException, IncompatibleConnectionException, GeneralSecurityException {

      List<SimpleDicomObject> failedSimpleDicomObjects = new ArrayList<>();
      Attributes attrs;

     LOG.log(Level.INFO, "Preparing to establish DICOM association (callingAET: {0}, calledAET: {1}, calledHostname: {2}, calledPort: {3})",
             new Object[]{callingAET, calledAET, calledHostname, calledPort});

     var callingHost = new Connection();
     var callingAE = new ApplicationEntity(callingAET);
     var callingDevice = new org.dcm4che3.net.Device("storescu");
     callingDevice.addConnection(callingHost);
     callingDevice.addApplicationEntity(callingAE);

     var calledHost = new Connection();
     calledHost.setHostname(calledHostname);
     calledHost.setPort(calledPort);

     var assocRq = new AAssociateRQ();
     assocRq.setCalledAET(calledAET);
     // Presentation context 1 is always Verification with implicit VR little endian.
     assocRq.addPresentationContext(new PresentationContext(1, UID.Verification, UID.ImplicitVRLittleEndian));

     // Add all required presentation contexts
     for (SimpleDicomObject simpleDicomObject : simpleDicomObjects) {
        var sopc = simpleDicomObject.getSOPClassUID();
        var ts = simpleDicomObject.getTransferSyntaxUID();
        if (!assocRq.containsPresentationContextFor(sopc, ts)) {
           // The first object of a SOP class also proposes both uncompressed little endian
           // syntaxes as fallbacks. For a first object with a compressed syntax this gives IDs 3
           // (explicit), 5 (implicit) and 7 (its own syntax).
           if (!assocRq.containsPresentationContextFor(sopc)) {
              // Add a new entry for accepting both implicit and explicit VR little endian
              if (!ts.equals(UID.ExplicitVRLittleEndian))
                 assocRq.addPresentationContext(
                    new PresentationContext(assocRq.getNumberOfPresentationContexts()*2+1,
                                            sopc,
                                            UID.ExplicitVRLittleEndian));
              if (!ts.equals(UID.ImplicitVRLittleEndian))
                 assocRq.addPresentationContext(
                    new PresentationContext(assocRq.getNumberOfPresentationContexts()*2+1,
                                            sopc,
                                            UID.ImplicitVRLittleEndian));
           }
           assocRq.addPresentationContext(
              new PresentationContext(assocRq.getNumberOfPresentationContexts()*2+1, sopc, ts));
        }
     }

     // Null until created, so the finally block only shuts down or closes what actually exists.
     var executorService = (ExecutorService) null;
     var scheduledExecutorService = (ScheduledExecutorService) null;
     Association assoc = null;
     try {

        // Open DICOM association
        LOG.log(Level.INFO, "Trying to establish DICOM association...");
        // The device needs both executors set before connect can run the association.
        executorService = Executors.newSingleThreadExecutor();
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        callingDevice.setExecutor(executorService);
        callingDevice.setScheduledExecutor(scheduledExecutorService);
        assoc = callingAE.connect(callingHost, calledHost, assocRq);

        LOG.log(Level.INFO, "Trying to transmit {0} DICOM objects...", simpleDicomObjects.size());

        int done = 0;
        if (progressReporter != null) {
           progressReporter.reportProgress(done, simpleDicomObjects.size());
        }

        for (SimpleDicomObject simpleDicomObject : simpleDicomObjects) {

           Boolean success = true;
           attrs = null;
           var file = simpleDicomObject.getDicomFile();
           var sopc = simpleDicomObject.getSOPClassUID();
           var sopi = simpleDicomObject.getSOPInstanceUID();
           var ts = simpleDicomObject.getTransferSyntaxUID();

           LOG.log(Level.INFO, "Processing {0}", simpleDicomObject);

           // Leaves the loop for all remaining objects, not only the current one.
           if (!assoc.isReadyForDataTransfer()) {
              LOG.log(Level.WARNING, "DICOM association is not ready for data transfer. Aborting.");
              failedSimpleDicomObjects.addAll(simpleDicomObjects.subList(done, simpleDicomObjects.size()));
              break;
           }

           try (
             var dis = simpleDicomObject.getDicomInputStream()
            ) {
              // Read metadata
              attrs = dis.readDataset();

              // Pre-processing attributes (e.g. anonymization)
              if (attributesProcessor != null) {
                 // The position passed is 1-based, out of the total number of objects.
                 attrs = attributesProcessor.preProcess(attrs, ts, done+1, simpleDicomObjects.size());
              }

              // Negotiate transfer syntax
              var availtuids = assoc.getTransferSyntaxesFor(sopc);
              if (!availtuids.isEmpty()) {
                 var seltuid = (String) null;
                 // Preference order: the file's own syntax first, so no conversion is needed, then
                 // explicit and then implicit VR little endian.
                 for (String tuid : new String[] {ts, UID.ExplicitVRLittleEndian, UID.ImplicitVRLittleEndian}) {
                    if (availtuids.contains(tuid)) {
                       seltuid = tuid;
                       break;
                    }
                 }
                 if (seltuid == null) {
                    LOG.log(Level.WARNING, "Failed to negotiate transfer syntax for {0} (skipping)", file);
                    failedSimpleDicomObjects.add(simpleDicomObject);
                    success = false;
                 } else {
                    // A different selected syntax is always one of the uncompressed fallbacks, so
                    // compressed pixel data must be decompressed before sending.
                    if (attrs != null && !seltuid.equals(ts) && attrs.getValue(Tag.PixelData) instanceof Fragments) {
                       // Requested transfer syntax was not accepted. Uncompressing necessary.
                       if (decompressIfNecessary) {
                          LOG.log(Level.INFO, "Decompressing {0}", file);
                          var decompsuccess = Decompressor.decompress(attrs, ts);
                          if (!decompsuccess) {
                             LOG.log(Level.WARNING, "Failed to decompress {0} (skipping)", file);
                             failedSimpleDicomObjects.add(simpleDicomObject);
                             success = false;
                          }
                       } else {
                          LOG.log(Level.WARNING, "Failed to negotiate transfer syntax for {0} (skipping)", file);
                          failedSimpleDicomObjects.add(simpleDicomObject);
                          success = false;
                       }
                    }

                    // Actual file sending
                    if (success) {
                       // Pre-processing may return null to suppress sending. The object then
                       // counts as failed.
                       if (attrs != null) {
                          LOG.log(Level.FINE, "Sending {0}", file);
                          // Sends the in-memory, pre-processed attributes encoded in the
                          // negotiated syntax. Priority 0 is the DICOM medium priority.
                          var rsp = assoc.cstore(sopc, sopi, 0, new DataWriterAdapter(attrs), seltuid);
                          // Pending responses are skipped. The loop ends at the first final
                          // response, at a missing response, or when no further response arrives.
                          for (;;) {
                             if (!rsp.next()) {
                                break;
                             }
                             var rspAttr = rsp.getCommand();
                             if (rspAttr == null) {
                                LOG.log(Level.WARNING, "Failed to read response while trying to send {0}", file);
                                failedSimpleDicomObjects.add(simpleDicomObject);
                                success = false;
                                break;
                             }
                             // A missing Status reads as -1, which is neither pending nor 0, so
                             // the object counts as failed.
                             var status = rspAttr.getInt(Tag.Status, -1);
                             if (!Status.isPending(status)) {
                                // Status 0 is DICOM Success. Every other final status is treated
                                // as failure.
                                if (status == 0) {
                                   LOG.log(Level.INFO, "Successfully sent {0}", file);
                                } else {
                                   LOG.log(Level.WARNING, "Error while trying to send {0}: {1}", new Object[]{file, rspAttr});
                                   failedSimpleDicomObjects.add(simpleDicomObject);
                                   success = false;
                                }
                                break;
                             }
                          }
                       } else {
                          failedSimpleDicomObjects.add(simpleDicomObject);
                          success = false;
                       }
                    }
                 }
              } else {
                 LOG.log(Level.WARNING, "Receiving side does not accept {0} (skipping)", file);
                 failedSimpleDicomObjects.add(simpleDicomObject);
                 success = false;
              }

           } catch (InterruptedException ex) {
              throw ex;
           } catch (IOException | RuntimeException ex) {
              LOG.log(Level.WARNING, "Error while processing " + file, ex);
              failedSimpleDicomObjects.add(simpleDicomObject);
              success = false;
           }

            // Post-processing attributes (e.g. anonymization)
           if (attributesProcessor != null) {
              // Called for every object that reached this point, including failed ones, with attrs
              // possibly null.
              attributesProcessor.postProcess(attrs, success);
           }

           // Progress report
           done += 1;
           if (progressReporter != null) {
              progressReporter.reportProgress(done, simpleDicomObjects.size());
           }

        }

        return failedSimpleDicomObjects;

     } finally {
        if (executorService != null) {
           executorService.shutdown();
        }
        if (scheduledExecutorService != null) {
           scheduledExecutorService.shutdown();
        }
        // Release is only attempted while the association is still usable, but the socket close is
        // awaited in either case.
        try {
           if (assoc != null) {
              if (assoc.isReadyForDataTransfer()) {
                 assoc.release();
              }
              assoc.waitForSocketClose();
           }
        } catch (IOException | InterruptedException | RuntimeException ex) {
           // Close errors are only logged, so they never replace the returned list or an exception
           // already in flight.
           LOG.log(Level.WARNING, "Error while trying to close the DICOM association.", ex);
        }
     }

  }

}
