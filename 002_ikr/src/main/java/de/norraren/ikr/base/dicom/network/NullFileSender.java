/*
 * Implements FileSender without any network transfer: each object's data set is read and run
 * through the optional pre- and post-processing. Objects whose reading or pre-processing throws
 * are returned as failures.
 */
package de.norraren.ikr.base.dicom.network;

import de.norraren.ikr.base.dicom.util.AttributesProcessor;
import de.norraren.ikr.base.dicom.util.SimpleDicomObject;
import de.norraren.ikr.base.util.ProgressReporter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.io.DicomInputStream;

public class NullFileSender implements FileSender {

  private static final Logger LOG = Logger.getLogger(NullFileSender.class.getName());

  private List<SimpleDicomObject> simpleDicomObjects;

  public NullFileSender(List<SimpleDicomObject> simpleDicomObjects) {
    this.simpleDicomObjects = simpleDicomObjects;
  }

  @Override
  public List<SimpleDicomObject> send(ProgressReporter progressReporter, AttributesProcessor attributesProcessor) {
    List<SimpleDicomObject> failedSimpleDicomObjects = new ArrayList<>();
    int done = 0;
    for (SimpleDicomObject simpleDicomObject : simpleDicomObjects) {
      Boolean success = true;
      Attributes attrs = null;
      try (DicomInputStream dis = simpleDicomObject.getDicomInputStream()) {
        attrs = dis.readDataset();
        if (attributesProcessor != null) {
          // The index passed is 1-based: the first object is reported as 1 of n.
          attrs = attributesProcessor.preProcess(attrs, simpleDicomObject.getTransferSyntaxUID(), done + 1, simpleDicomObjects.size());
        }
      } catch (IOException | RuntimeException ex) {
        LOG.log(Level.WARNING, "Error while processing " + simpleDicomObject, ex);
        failedSimpleDicomObjects.add(simpleDicomObject);
        success = false;
      }
      if (attributesProcessor != null) {
        // Runs for failed objects too, with success false: attrs is null if reading failed, or the
        // unprocessed data set if only preProcess threw.
        attributesProcessor.postProcess(attrs, success);
      }

      // Failed objects still advance the count, so progress always reaches n of n.
      done++;
      if (progressReporter != null) {
        progressReporter.reportProgress(done, simpleDicomObjects.size());
      }
    }
    return failedSimpleDicomObjects;
  }
}
