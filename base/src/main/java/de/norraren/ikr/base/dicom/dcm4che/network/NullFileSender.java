/*
 * Walks the given DICOM objects as if sending them, but transmits nothing: each file's dataset is
 * read, passed through the optional AttributesProcessor's preProcess and postProcess, and counted
 * for progress. Objects whose reading or preprocessing throws are returned as failures.
 */
package de.norraren.ikr.base.dicom.dcm4che.network;

import de.norraren.ikr.base.dicom.dcm4che.util.AttributesProcessor;
import de.norraren.ikr.base.dicom.dcm4che.util.SimpleDicomObject;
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
    public List<SimpleDicomObject> send(ProgressReporter progressReporter,
                                 AttributesProcessor attributesProcessor) {

        List<SimpleDicomObject> failedSimpleDicomObjects = new ArrayList<>();

        int done = 0;

        for (SimpleDicomObject simpleDicomObject : simpleDicomObjects) {

            Boolean success = true;
            Attributes attrs = null;

            try (DicomInputStream dis = new DicomInputStream(simpleDicomObject.getDicomFile())) {

                // Bulk data such as pixel data is referenced by URI instead of being loaded into
                // memory.
                dis.setIncludeBulkData(DicomInputStream.IncludeBulkData.URI);
                attrs = dis.readDataset();

                if (attributesProcessor != null) {
                    // The position is 1-based: the third of five objects is passed as 3 and 5.
                    attrs = attributesProcessor.preProcess(attrs, simpleDicomObject.getTransferSyntaxUID(), done + 1, simpleDicomObjects.size());
                }

            } catch (IOException | RuntimeException ex) {
                LOG.log(Level.WARNING, "Error while processing " + simpleDicomObject, ex);
                failedSimpleDicomObjects.add(simpleDicomObject);
                success = false;
            }

            // Runs for every object; attrs is still null if the file could not be read, and
            // success is false on any failure.
            if (attributesProcessor != null) {
                attributesProcessor.postProcess(attrs, success);
            }

            // Failed objects count as well, so progress always reaches the list size.
            done++;
            if (progressReporter != null) {
                progressReporter.reportProgress(done, simpleDicomObjects.size());
            }

        }

        return failedSimpleDicomObjects;

    }

}
