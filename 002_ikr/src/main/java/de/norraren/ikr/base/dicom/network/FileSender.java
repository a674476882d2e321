/*
 * Declares one operation, send, which takes an optional progress reporter and attributes processor
 * and returns a list of SimpleDicomObject; in NullFileSender that list holds the objects that
 * failed, empty when all succeed.
 */
package de.norraren.ikr.base.dicom.network;

import de.norraren.ikr.base.dicom.util.AttributesProcessor;
import de.norraren.ikr.base.dicom.util.SimpleDicomObject;
import de.norraren.ikr.base.util.ProgressReporter;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.dcm4che3.net.IncompatibleConnectionException;

public interface FileSender {

  List<SimpleDicomObject> send(ProgressReporter progressReporter, AttributesProcessor attributesProcessor)
  throws IOException, InterruptedException, IncompatibleConnectionException, GeneralSecurityException,
      KeyManagementException, NoSuchAlgorithmException, IOException;
}
