package de.norraren.ikr.base.dicom.network;

import de.norraren.ikr.base.dicom.util.AttributesProcessor;
import de.norraren.ikr.base.dicom.util.SimpleDicomObject;
import de.norraren.ikr.base.net.HttpClientFactory;
import de.norraren.ikr.base.util.ProgressReporter;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.net.IncompatibleConnectionException;

/**
 * Sending DICOM files using the CTP HTTP service.
 */
public class CtpHttpFileSender implements FileSender {

  /**
   * Logger for this class.
   */
  private static final Logger LOG = Logger.getLogger(CtpHttpFileSender.class.getName());

  /**
   * List of SimpleDicomObjects to be sent.
   */
  private List<SimpleDicomObject> simpleDicomObjects;

  /**
   * CTP HTTP URL.
   */
  private final String url;

  /**
   * Username for CTP HTTP.
   */
  private final String username;

  /**
   * Password for CTP HTTP.
   */
  private final String password;

  /**
   * HTTP client for sending requests.
   */
  private HttpClient httpClient;

  /**
   * Instantiates a new ctp http file sender.
   *
   * @param simpleDicomObjects List of SimpleDicomObjects to be sent
   * @param url                CTP HTTP URL
   * @param username           [Optional] Username for CTP HTTP
   * @param password           [Optional] Password for CTP HTTP
   * @param pinning            Use certificate pinning
   */
  public CtpHttpFileSender(List<SimpleDicomObject> simpleDicomObjects, String url, String username, String password, boolean pinning) {
    // The list is kept as passed in, not copied, so changes the caller makes to it before send are
    // picked up.
    this.simpleDicomObjects = simpleDicomObjects;
    this.url = url;
    // Null credentials become empty strings, so an Authorization header is always sent; with both
    // empty it encodes just ":".
    this.username = (username != null) ? username : "";
    this.password = (password != null) ? password : "";
    // Stays null when client creation throws below; that failure is only logged, not rethrown.
    this.httpClient = null;

    try {
      if (!pinning) {
        this.httpClient = HttpClientFactory.createDefaultClient();
      } else {
        // Extract host from URL for pinning
        String host = URI.create(url).getHost();
        // The pinning client is bound to the host part of the URL. URI.create throws
        // IllegalArgumentException for a malformed URL, which this catch does not cover.
        this.httpClient = HttpClientFactory.createPinningClient(host);
      }
    } catch (KeyManagementException | NoSuchAlgorithmException | IOException e) {
      LOG.log(Level.SEVERE, "HttpClient initialisation failed", e);
    }
  }

  /**
   * Sends all SimpleDicomObjects using the given ProgressReporter as feedback for the GUI.
   * Returns a List of failed SimpleDicomObjects, which is empty if no transmission errors occurred.
   *
   * @param progressReporter Used for progress feedback
   * @param attributesProcessor Processes attributes before storage
   * @return List of failed SimpleDicomObjects, empty if no transmission errors occurred
   * @throws IOException if the file cannot be accessed
   * @throws InterruptedException
   * @throws IncompatibleConnectionException
   * @throws GeneralSecurityException
   */
  @Override
  public List<SimpleDicomObject> send(ProgressReporter progressReporter, AttributesProcessor attributesProcessor) throws IOException, InterruptedException, IncompatibleConnectionException, GeneralSecurityException {
    // Collects every object that could not be sent; the caller gets it back and can retry just
    // those.
    List<SimpleDicomObject> failedSimpleDicomObjects = new ArrayList<>();
    Boolean success;
    int done = 0;

    for (SimpleDicomObject simpleDicomObject : simpleDicomObjects) {
      // Reset for each object so one failure does not mark the following ones.
      success = true;
      Attributes attrs = null;
      Path fileToSend = simpleDicomObject.getDicomFile();
      Path tempFile = null;

      // The stream is closed before the upload, which reads the file again from its path, or the
      // processed attributes written to a temp file. An IOException while reading adds the object
      // to the failed list.
      try (DicomInputStream dis = simpleDicomObject.getDicomInputStream()) {
        attrs = dis.readDataset();

        // If the meta header is missing or incomplete, create it from the dataset and the stream's transfer syntax
        Attributes fmi = dis.readFileMetaInformation();
        if ((fmi == null) || (!fmi.containsValue(Tag.MediaStorageSOPClassUID) || (!fmi.containsValue(Tag.MediaStorageSOPInstanceUID)) || (!fmi.containsValue(Tag.TransferSyntaxUID)))) {
          // Rebuilt from the dataset and the stream's transfer syntax, so tuid is never taken from
          // an incomplete header.
          fmi = attrs.createFileMetaInformation(dis.getTransferSyntax());
        }
        String tuid = fmi.getString(Tag.TransferSyntaxUID);

        if (attributesProcessor != null) {
          // The index is 1-based: the first object is reported as 1 of size.
          attrs = attributesProcessor.preProcess(attrs, tuid, (done + 1), simpleDicomObjects.size());
          if (attrs != null) {
            tempFile = Files.createTempFile("ctp", ".dcm");
            fileToSend = tempFile;
            try (DicomOutputStream dos = new DicomOutputStream(tempFile.toFile())) {
              dos.writeDataset(attrs.createFileMetaInformation(tuid), attrs);
            }
          }
        }
      } catch (IOException ex) {
        LOG.log(Level.SEVERE, null, ex);
        attrs = null;
      }

      // attrs is null here when reading failed or the dataset or preProcess returned null; the
      // object then counts as failed without any upload.
      if (attrs != null) {
        try {
          // An exception or a reply other than "OK" marks the object as failed.
          if (!sendFileOverCtpHttp(fileToSend)) {
            failedSimpleDicomObjects.add(simpleDicomObject);
            success = false;
          }
        } catch (Exception ex) {
          LOG.log(Level.SEVERE, null, ex);
          failedSimpleDicomObjects.add(simpleDicomObject);
          success = false;
        } finally {
          if (tempFile != null) {
            Files.deleteIfExists(tempFile);
          }
        }
      } else {
        failedSimpleDicomObjects.add(simpleDicomObject);
        success = false;
      }

      if (attributesProcessor != null) {
        // Called for every object, failed ones included, and attrs may be null.
        attributesProcessor.postProcess(attrs, success);
      }

      done++;
      if (progressReporter != null) {
        // Reported after each object whether or not it succeeded, as done out of total.
        progressReporter.reportProgress(done, simpleDicomObjects.size());
      }
    }

    return failedSimpleDicomObjects;
  }

  /**
   * Sends the specified DICOM file to the CTP HTTP endpoint.
   * 
   * @param file The DICOM file to send
   * @return true if the server answered with "OK"
   * @throws IOException if the file cannot be read or the HTTP request fails
   * @throws InterruptedException if the request is interrupted
   */
  private Boolean sendFileOverCtpHttp(Path file) throws IOException, InterruptedException {
    // Encode authentication credentials (can be empty)
    String auth = username + ":" + password;
    // getBytes uses the platform default charset, so non-ASCII credentials encode according to
    // that setting.
    String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes());
    String authHeader = "Basic " + encodedAuth;

    // Build the HTTP request
    HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .header("Authorization", authHeader)
            .header("Content-Type", "application/x-mirc");

    HttpRequest request = requestBuilder.POST(HttpRequest.BodyPublishers.ofFile(file)).build();

    if (httpClient == null) {
      throw new IOException("HttpClient initialisation failed");
    }

    // Send request and get response
    HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

    // Log and handle common error cases
    switch (response.statusCode()) {
      // 401 and 403 throw, so the caller records the object as failed. Every other status falls
      // through to the body check.
      case 401:
        LOG.log(Level.SEVERE, "authorization failed");
        throw new IOException("authorization failed");
      case 403:
        LOG.log(Level.SEVERE, "access denied");
        throw new IOException("access denied");
      default:
        // Exact match only: a body such as "OK" followed by a newline gives false.
        return response.body().equals("OK");
    }
  }
}
