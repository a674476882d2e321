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
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.net.IncompatibleConnectionException;

/**
 * CTP HTTP file sender implementation.
 */
public class CtpHttpFileSender implements FileSender {

   private static final Logger LOG = Logger.getLogger(CtpHttpFileSender.class.getName());

   private List<SimpleDicomObject> simpleDicomObjects;
   private final String url;
   private final String username;
   private final String password;

   /**
    * Stays null when creating the pinning client fails, because the constructor logs that error
    * instead of throwing.
    */
   private HttpClient httpClient;

   /**
    * Construct a new CTP HTTP file sender for sending files over HTTP.
    *
    * @param simpleDicomObjects The objects to be sent.
    * @param url The URL to be called.
    * @param username The username for HTTP Basic Auth.
    * @param password The password for HTTP Basic Auth.
    */
   public CtpHttpFileSender(List<SimpleDicomObject> simpleDicomObjects, String url, String username, String password) {
      this.simpleDicomObjects = simpleDicomObjects;
      this.url = url;
      // Null credentials become empty strings, so the Basic header is built from ":" rather than
      // from the text "null".
      this.username = username != null ? username : "";
      this.password = password != null ? password : "";
      this.httpClient = null;
      // The client is pinned to the host part of the URL. A malformed URL makes URI.create throw
      // IllegalArgumentException, which is not caught here.
      var host = URI.create(url).getHost();
      try {
         this.httpClient = HttpClientFactory.createPinningClient(host);
      } catch (KeyManagementException | NoSuchAlgorithmException | IOException e) {
         LOG.log(Level.SEVERE, "HttpClient initialisation failed", e);
      }
   }

   /**
    * Send the files passed before in the constructor to the CTP endpoint via HTTP.
    *
    * @param progressReporter A progress reporter object. May be null if not needed.
    * @param attributesProcessor An attributes processor used before and after transferring the objects. May be null if not needed.
    *
    * @return A list of failed DICOM transfers.
    *
    * @throws IOException Failed to open a file or the HTTP connection.
    * @throws GeneralSecurityException
    * @throws InterruptedException
    * @throws IncompatibleConnectionException
    */
   @Override
   public
   List<SimpleDicomObject> send(ProgressReporter progressReporter, AttributesProcessor attributesProcessor) throws IOException, InterruptedException, IncompatibleConnectionException, GeneralSecurityException {

      List<SimpleDicomObject> failedSimpleDicomObjects = new ArrayList<>();
      Attributes attrs;

      int done = 0;

      // Each object is read, pre-processed, sent and post-processed on its own, so one failure
      // does not stop the rest.
      for (SimpleDicomObject simpleDicomObject : simpleDicomObjects) {
         Boolean success = true;
         attrs = null;
         var fileToSend = simpleDicomObject.getDicomFile();
         Path tempFile = null;
         try (
            var dis = simpleDicomObject.getDicomInputStream()
         ) {
            // Read DICOM object
            attrs = dis.readDataset();
            // Read file meta information
            var fmi = dis.readFileMetaInformation();
            // File meta information is rebuilt from the dataset when it is absent or lacks any of
            // the three UIDs. Its transfer syntax then comes from the input stream.
            if (   fmi == null
                || !fmi.containsValue(Tag.MediaStorageSOPClassUID)
                || !fmi.containsValue(Tag.MediaStorageSOPInstanceUID)
                || !fmi.containsValue(Tag.TransferSyntaxUID)
            ) {
               // Re-create missing file meta information
               fmi = attrs.createFileMetaInformation(dis.getTransferSyntax());
            }
            var tuid = fmi.getString(Tag.TransferSyntaxUID);
            if (attributesProcessor != null) {
                // Pre-processing attributes (e.g. anonymization)
                attrs = attributesProcessor.preProcess(attrs, tuid, done + 1, simpleDicomObjects.size());
                if (attrs != null) {
                   tempFile = Files.createTempFile("ctp", ".dcm");
                   fileToSend = tempFile;
                   try (var dos = new DicomOutputStream(tempFile.toFile())) {
                      dos.writeDataset(attrs.createFileMetaInformation(tuid), attrs);
                   }
                }
            }
         } catch (IOException ex) {
            // Unreadable object, recorded as failed below
            LOG.log(Level.SEVERE, null, ex);
            attrs = null;
         }

         // Actual file sending
         if (attrs != null) {
            try {
               success = sendFileOverCtpHttp(fileToSend);
               if (!success) {
                  failedSimpleDicomObjects.add(simpleDicomObject);
               }
            } catch (Exception ex) {
               // Catch all exceptions and continue with next file
               LOG.log(Level.SEVERE, null, ex);
               failedSimpleDicomObjects.add(simpleDicomObject);
               success = false;
            } finally {
               if (tempFile != null) {
                  Files.deleteIfExists(tempFile);
               }
            }
         } else {
            // No attributes left after reading or pre-processing
            failedSimpleDicomObjects.add(simpleDicomObject);
            success = false;
         }

         // Post-processing attributes (e.g. anonymization)
         if (attributesProcessor != null) {
            // Runs for every object, including failed ones. attrs is null when reading failed or
            // pre-processing returned null.
            attributesProcessor.postProcess(attrs, success);
         }

         // Progress report
         done++;
         if (progressReporter != null) {
            progressReporter.reportProgress(done, simpleDicomObjects.size());
         }
      }

      return failedSimpleDicomObjects;
   }

   private Boolean sendFileOverCtpHttp(Path file) throws IOException, InterruptedException {
      // Create the authorization header
      var auth = username + ":" + password;
      // getBytes uses the platform default charset. For example "a:b" encodes to "YTpi", and empty
      // credentials (":") encode to "Og==".
      var encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes());
      var authHeader = "Basic " + encodedAuth;

      // Create the HTTP request
      var requestBuilder = HttpRequest.newBuilder()
               .uri(URI.create(url))
               .header("Authorization", authHeader)
               .header("Content-Type", "application/x-mirc"); // CTP specific Content Type

      var request = requestBuilder
               .POST(HttpRequest.BodyPublishers.ofFile(file))
               .build();

      if (httpClient == null) {
         throw new IOException("HttpClient initialisation failed");
      }

      // Send the request and get the response
      var response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

      // Process based on HTTP status code
      switch (response.statusCode()) {
         // 401 and 403 become IOExceptions, which the loop in send records as a failed object. Any
         // other status falls through to the body check.
         case 401:
            LOG.log(Level.SEVERE, "authorization failed");
            throw new IOException("authorization failed");
         case 403:
            LOG.log(Level.SEVERE, "access denied");
            throw new IOException("access denied");
      }

      // True only for a body of exactly "OK". Other statuses, such as 500, do not throw here.
      return response.body().equals("OK");
   }
}
