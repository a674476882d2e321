package de.norraren.ikr.base.dicom.dcm4che.network;

import de.norraren.ikr.base.dicom.dcm4che.util.AttributesProcessor;
import de.norraren.ikr.base.dicom.dcm4che.util.SimpleDicomObject;
import de.norraren.ikr.base.util.ProgressReporter;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.dcm4che3.net.IncompatibleConnectionException;

/**
 * Sends a batch of DICOM objects. Objects that fail are returned in the list, and progress is
 * reported as objects are processed.
 */
public interface FileSender {

    /**
     * Sends DICOM objects
     * @param progressReporter the progress reporter that is updated as objects are sent.
     * @param attributesProcessor The AttributesProcessor for this run.
     * @return List of SimpleDicomObjects that failed to send.
     */
    List<SimpleDicomObject> send(ProgressReporter progressReporter,
                                 AttributesProcessor attributesProcessor)
            throws IOException, InterruptedException, IncompatibleConnectionException, GeneralSecurityException, KeyManagementException, NoSuchAlgorithmException;

}
