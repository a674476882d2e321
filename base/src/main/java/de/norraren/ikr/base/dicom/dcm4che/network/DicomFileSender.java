/*
 * Sends DICOM files to a remote node with C-STORE over a single dcm4che association. send() first
 * offers a presentation context for Verification and, for each SOP class, the files' own transfer
 * syntaxes plus uncompressed little-endian fallbacks. It then connects and, per file, reads the
 * dataset and applies the optional AttributesProcessor. Next it picks the first accepted syntax in
 * the order native, explicit, implicit, decompresses when needed and allowed, stores the object
 * and waits for its final status. Failed objects are collected and returned, and the per-call
 * executors and the association are released in the finally block.
 */
package de.norraren.ikr.base.dicom.dcm4che.network;

import de.norraren.ikr.base.dicom.dcm4che.util.AttributesProcessor;
import de.norraren.ikr.base.dicom.dcm4che.util.SimpleDicomObject;
import de.norraren.ikr.base.util.ProgressReporter;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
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
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;

public class DicomFileSender implements FileSender
{

  private static final Logger LOG = Logger.getLogger(DicomFileSender.class.getName());

  private List<SimpleDicomObject> simpleDicomObjects;
  private String calledHostname;
  private int calledPort;
  private String calledAET;
  private String callingAET;
  private Boolean decompressIfNecessary;

  public DicomFileSender(List<SimpleDicomObject> simpleDicomObjects,
      String calledHostname, int calledPort, String calledAET,
      String callingAET, Boolean decompressIfNecessary,
      ProgressReporter progressReporter)
  {
    this.simpleDicomObjects = simpleDicomObjects;
    this.calledHostname = calledHostname;
    this.calledPort = calledPort;
    this.calledAET = calledAET;
    this.callingAET = callingAET;
    this.decompressIfNecessary = decompressIfNecessary;
  }

  @Override
  public List<SimpleDicomObject> send(ProgressReporter progressReporter,
      AttributesProcessor attributesProcessor) throws IOException,
      InterruptedException, IncompatibleConnectionException,
      GeneralSecurityException
  {
    final List<SimpleDicomObject> failedSimpleDicomObjects = new ArrayList<>();

    LOG.log(Level.INFO, "Preparing to establish DICOM association "
        + "(callingAET: {0}, calledAET: {1}, calledHostname: {2}, calledPort: {3})",
        new Object[]
        {
          callingAET, calledAET, calledHostname, calledPort
    });

    final Connection callingHost = new Connection();
    final ApplicationEntity callingAE = new ApplicationEntity(callingAET);
    final Device callingDevice = new Device("storescu");
    callingDevice.addConnection(callingHost);
    callingDevice.addApplicationEntity(callingAE);

    final Connection calledHost = new Connection();
    calledHost.setHostname(calledHostname);
    calledHost.setPort(calledPort);

    final AAssociateRQ assocRq = new AAssociateRQ();
    assocRq.setCalledAET(calledAET);
    // Presentation context IDs must be odd; 1 is used for Verification, and the loop below
    // continues with 3, 5 and so on.
    assocRq.addPresentationContext(new PresentationContext(1,
        UID.Verification, UID.ImplicitVRLittleEndian));

    // offer the native transfer syntax plus uncompressed fallbacks for each SOP class
    for (SimpleDicomObject simpleDicomObject : simpleDicomObjects)
    {
      final String sopc = simpleDicomObject.getSOPClassUID();
      final String ts = simpleDicomObject.getTransferSyntaxUID();
      // An exact SOP class and syntax pair already offered adds nothing, so duplicates in the list
      // are harmless.
      if (!assocRq.containsPresentationContextFor(sopc, ts))
      {
        // Fallbacks are added only for the first syntax seen for a SOP class. For example, a class
        // first seen in a compressed syntax gets explicit (ID 3), implicit (ID 5) and the native
        // syntax (ID 7). A second file of that class in another syntax adds only its own context.
        if (!assocRq.containsPresentationContextFor(sopc))
        {
          if (!ts.equals(UID.ExplicitVRLittleEndian))
          {
            // getNumberOfPresentationContexts() * 2 + 1 yields the next free odd ID, since every
            // context added so far took the previous one.
            assocRq.addPresentationContext(new PresentationContext(assocRq.getNumberOfPresentationContexts() * 2 + 1,
                sopc, UID.ExplicitVRLittleEndian));
          }

          if (!ts.equals(UID.ImplicitVRLittleEndian))
          {
            assocRq.addPresentationContext(new PresentationContext(assocRq.getNumberOfPresentationContexts() * 2 + 1,
                sopc, UID.ImplicitVRLittleEndian));
          }
        }
        assocRq.addPresentationContext(new PresentationContext(assocRq.getNumberOfPresentationContexts() * 2 + 1,
            sopc, ts));
      }
    }
    ExecutorService executorService = null;
    ScheduledExecutorService scheduledExecutorService = null;
    Association assoc = null;
    try
    {
      LOG.log(Level.INFO, "Trying to establish DICOM association...");
      // Executors are created per call and shut down in the finally block; the device needs both
      // before connect().
      executorService = Executors.newSingleThreadExecutor();
      scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
      callingDevice.setExecutor(executorService);
      callingDevice.setScheduledExecutor(scheduledExecutorService);
      // If the association cannot be established the exception propagates to the caller, no object
      // is reported as failed, and the finally block still runs.
      assoc = callingAE.connect(callingHost, calledHost, assocRq);

      LOG.log(Level.INFO, "Trying to transmit {0} DICOM objects...", simpleDicomObjects.size());
      int done = 0;
      if (progressReporter != null)
      {
        // An initial report of 0 of the total is sent before any object is processed.
        progressReporter.reportProgress(done, simpleDicomObjects.size());
      }

      for (SimpleDicomObject simpleDicomObject : simpleDicomObjects)
      {
        Boolean success = true;
        Attributes attrs = null;
        final File file = simpleDicomObject.getDicomFile();
        final String sopc = simpleDicomObject.getSOPClassUID();
        final String sopi = simpleDicomObject.getSOPInstanceUID();
        final String ts = simpleDicomObject.getTransferSyntaxUID();

        LOG.log(Level.INFO, "Processing {0}", simpleDicomObject);

        // If the association drops part way, the remaining objects are not tried and are added to
        // the returned list.
        if (!assoc.isReadyForDataTransfer())
        {
          LOG.log(Level.WARNING, "DICOM association is not ready for data transfer. Aborting.");
          // done equals the index of the current object, so for ten objects with the drop at the
          // fourth, objects four to ten are returned as failed. postProcess is not called for
          // them.
          failedSimpleDicomObjects.addAll(simpleDicomObjects.subList(done, simpleDicomObjects.size()));
          return failedSimpleDicomObjects;
        }

        try (DicomInputStream dis = new DicomInputStream(file))
        {
          dis.setIncludeBulkData(DicomInputStream.IncludeBulkData.URI);
          attrs = dis.readDataset();

          if (attributesProcessor != null)
          {
            // The processor sees the file's original transfer syntax, not the one negotiated
            // below.
            attrs = attributesProcessor.preProcess(attrs, ts, done + 1, simpleDicomObjects.size());
          }

          // An empty set means the peer rejected every context offered for this SOP class.
          final Set<String> availtuids = assoc.getTransferSyntaxesFor(sopc);
          if (!availtuids.isEmpty())
          {
            String seltuid = null;

            for (String tuid : new String[]
            {
              ts, UID.ExplicitVRLittleEndian, UID.ImplicitVRLittleEndian
            })
            {
              if (availtuids.contains(tuid))
              {
                seltuid = tuid;
                break;
              }
            }

            if (seltuid == null)
            {
              LOG.log(Level.WARNING, "Failed to negotiate transfer syntax for {0} (skipping)", file);
              failedSimpleDicomObjects.add(simpleDicomObject);
              success = false;
            }
            else
            {
              // For compressed pixel data a different syntax can only be reached by decompressing.
              // Without that option the object fails.
              if (attrs != null && !seltuid.equals(ts) && attrs.getValue(Tag.PixelData) instanceof Fragments)
              {
                if (decompressIfNecessary)
                {
                  LOG.log(Level.INFO, "Decompressing {0}", file);
                  
                  // On success attrs are then sent with the selected syntax; on failure the object
                  // is skipped as failed.
                  final boolean decompsuccess = Decompressor.decompress(attrs, ts);
                  if (!decompsuccess)
                  {
                    LOG.log(Level.WARNING, "Failed to decompress {0} (skipping)", file);
                    failedSimpleDicomObjects.add(simpleDicomObject);
                    success = false;
                  }
                }
                else
                {
                  LOG.log(Level.WARNING, "Failed to negotiate transfer syntax for {0} (skipping)", file);
                  failedSimpleDicomObjects.add(simpleDicomObject);
                  success = false;
                }
              }
              
              if (success)
              {
                // A null dataset, as returned by a processor that drops the object, is counted as
                // failed without being sent.
                if (attrs != null)
                {
                  LOG.log(Level.FINE, "Sending {0}", file);
                  // Priority 0 with DataWriterAdapter writes the dataset in the selected transfer
                  // syntax.
                  final DimseRSP rsp = assoc.cstore(sopc,
                      sopi,
                      0,
                      new DataWriterAdapter(attrs),
                      seltuid);

                  // skip pending responses until the final status arrives
                  while (rsp.next())
                  {
                    final Attributes rspAttr = rsp.getCommand();
                    if (rspAttr != null)
                    {
                      // A missing status reads as -1, which is neither pending nor 0 and so counts
                      // as a failure; any other non-zero final status, warnings included, also
                      // fails the object.
                      final int status = rspAttr.getInt(Tag.Status, -1);

                      if (!Status.isPending(status))
                      {
                        if (status != 0)
                        {
                          LOG.log(Level.WARNING, "Error while trying to send {0}: {1}", new Object[]
                          {
                            file, rspAttr
                          });
                          failedSimpleDicomObjects.add(simpleDicomObject);
                          success = false;
                        }
                        else
                        {
                          LOG.log(Level.INFO, "Successfully sent {0}", file);
                        }

                        break;
                      }
                    }
                    else
                    {
                      LOG.log(Level.WARNING, "Failed to read response while trying to send {0}", file);
                      failedSimpleDicomObjects.add(simpleDicomObject);
                      success = false;
                      break;
                    }
                  }
                }
                else
                {
                  failedSimpleDicomObjects.add(simpleDicomObject);
                  success = false;
                }
              }
            }
          }
          else
          {
            LOG.log(Level.WARNING, "Receiving side does not accept {0} (skipping)", file);
            failedSimpleDicomObjects.add(simpleDicomObject);

            success = false;
          }
        }
        catch (InterruptedException ex)
        {
          // Interruption aborts the whole send without calling postProcess for this object; the
          // finally block still shuts down the executors and closes the association.
          throw ex;
        }
        catch (IOException | RuntimeException ex)
        {
          // Read, decompression and store errors fail only this object and the loop continues.
          LOG.log(Level.WARNING, "Error while processing " + file, ex);
          failedSimpleDicomObjects.add(simpleDicomObject);
          success = false;
        }

        if (attributesProcessor != null)
        {
          // Called for every object that got this far, with the attributes as processed (possibly
          // null) and the outcome.
          attributesProcessor.postProcess(attrs, success);
        }

        done++;
        if (progressReporter != null)
        {
          progressReporter.reportProgress(done, simpleDicomObjects.size());
        }
      }
      return failedSimpleDicomObjects;
    }
    finally
    {
      if (executorService != null)
      {
        executorService.shutdown();
      }

      if (scheduledExecutorService != null)
      {
        scheduledExecutorService.shutdown();
      }

      try
      {
        if (assoc != null)
        {
          // Release is attempted only while the association is still usable; waitForSocketClose
          // follows in either case.
          if (assoc.isReadyForDataTransfer())
          {
            assoc.release();
          }

          assoc.waitForSocketClose();
        }
      }
      catch (IOException | InterruptedException | RuntimeException ex)
      {
        // Errors while closing are only logged, so they neither replace the returned list nor hide
        // an exception already thrown.
        LOG.log(Level.WARNING, "Error while trying to close the DICOM association.", ex);
      }
    }
  }
}
