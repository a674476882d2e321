/*
 * Uploads a list of DICOM files one by one by HTTP POST with Basic authentication to a configured
 * URL. The TLS 1.3 client trusts only the certificates that CertificateStore holds for the URL's
 * host. If the constructor can't build that client, the field stays null and every upload fails.
 * send reads each file's dataset, lets an optional AttributesProcessor rewrite it into a temporary
 * file, posts the file, calls postProcess with the outcome, reports progress and returns the
 * objects that failed.
 */
package de.norraren.ikr.base.dicom.network;

import de.norraren.ikr.base.dicom.util.AttributesProcessor;
import de.norraren.ikr.base.dicom.util.SimpleDicomObject;
import de.norraren.ikr.base.net.CertificatePinningTrustManager;
import de.norraren.ikr.base.net.CertificateStore;
import de.norraren.ikr.base.util.ProgressReporter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.net.IncompatibleConnectionException;

/**
 * CtpHttpFileSender takes a list of dicom objects and sends them over the CTP HTTP interface.
 *
 */
public class CtpHttpFileSender implements FileSender {
    private static final Logger LOG = Logger.getLogger(CtpHttpFileSender.class.getName());
    private List<SimpleDicomObject> simpleDicomObjects;
    private final String url;
    private final String username;
    private final String password;
    /**
     * When true, each body is gzip-compressed in memory and sent with a Content-Encoding header.
     */
    private final Boolean gzip;
    private HttpClient httpClient;

    /**
     * creates a new CtpHttpFileSender instance.
     * @param simpleDicomObjects list of SimpleDicomObjects
     * @param url url of the destination
     * @param username username for server authorization
     * @param password password for server authorization
     * @param gzip true if files shall send gzipped
     */
    public CtpHttpFileSender(List<SimpleDicomObject> simpleDicomObjects, String url, String username, String password, boolean gzip){
        this.simpleDicomObjects = simpleDicomObjects;
        this.url = url;
        // Null credentials become empty strings, so the Basic header is then built from ":" alone.
        this.username = (username != null) ? username : "";
        this.password = (password != null) ? password : "";
        this.gzip = gzip;
        this.httpClient = null;

        try {
            String host = URI.create(url).getHost();
            // Pinning uses only the URL's host. With no stored certificates the IOException below
            // is caught and the client stays null.
            ArrayList<Certificate> certificates = CertificateStore.getInstance().getCertificates(host);
            if (certificates == null || certificates.isEmpty())
                throw new IOException("No certificates found for host: " + host);

            TrustManager[] trustManagers = new TrustManager[] {new CertificatePinningTrustManager(certificates)};

            SSLContext sslContext = SSLContext.getInstance("TLSv1.3");
            // No key managers are passed, so no client certificate is offered.
            sslContext.init(null, trustManagers, new SecureRandom());

            this.httpClient = HttpClient.newBuilder().sslContext(sslContext).build();
        } catch (NoSuchAlgorithmException | KeyManagementException | IOException e) {
            // Creation errors are only logged; the constructor does not throw.
            LOG.log(Level.SEVERE, "HttpClient creation failed", e);
        }
    }

    /**
     * sends all dicom objects and provides the progress. after preprocessing (if any) the dicom files will be send.
     * @param progressReporter
     * @param attributesProcessor
     * @return returns a list of dicom objects that failed to be send
     * @throws IOException
     */
    @Override
    public List<SimpleDicomObject> send(ProgressReporter progressReporter, AttributesProcessor attributesProcessor) throws IOException, InterruptedException, IncompatibleConnectionException, GeneralSecurityException {
        List<SimpleDicomObject> failedSimpleDicomObjects = new ArrayList<>();
        Attributes attrs;
        Boolean success;
        int done = 0;

        // One object failing does not stop the loop; it is collected and the loop moves on.
        for (SimpleDicomObject simpleDicomObject : simpleDicomObjects) {
            success = Boolean.TRUE;
            attrs = null;
            String tuid;
            Path fileToSend = simpleDicomObject.getDicomFile();
            Path tempFile = null;
            try (DicomInputStream dis = new DicomInputStream(Files.newInputStream(simpleDicomObject.getDicomFile(), StandardOpenOption.READ))) {
                // Bulk data such as pixel data is kept as URI references instead of being read
                // into memory.
                dis.setIncludeBulkData(DicomInputStream.IncludeBulkData.URI);
                attrs = dis.readDataset();

                Attributes fmi = dis.readFileMetaInformation();
                // If the file meta information lacks any of the three UIDs, it is rebuilt from the
                // dataset and the stream's transfer syntax, so tuid comes from one source or the
                // other.
                if (fmi == null
                        || !fmi.containsValue(Tag.MediaStorageSOPClassUID)
                        || !fmi.containsValue(Tag.MediaStorageSOPInstanceUID)
                        || !fmi.containsValue(Tag.TransferSyntaxUID)) {
                    fmi = attrs.createFileMetaInformation(dis.getTransferSyntax());
                }
                tuid = fmi.getString(Tag.TransferSyntaxUID);

                if (attributesProcessor != null) {
                    // The processor gets a 1-based position and the total; the third of five
                    // objects gives 3 and 5. A null return sets attrs to null, so the object is
                    // marked failed and nothing is sent.
                    attrs = attributesProcessor.preProcess(attrs, tuid, done + 1, simpleDicomObjects.size());
                    if (attrs != null) {
                        // The processed dataset is written to a temporary file with new file meta
                        // information for the same transfer syntax, and that file is sent in place
                        // of the original.
                        tempFile = Files.createTempFile("ctp", ".dcm");
                        fileToSend = tempFile;
                        try (DicomOutputStream dos = new DicomOutputStream(tempFile.toFile())) {
                            dos.writeDataset(attrs.createFileMetaInformation(tuid), attrs);
                        }
                    }
                }
            } catch (IOException ex) {
                // A read or write error sets attrs to null, which marks the object failed below.
                LOG.log(Level.SEVERE, null, ex);
                attrs = null;
            }

            if (attrs != null){
                try {
                    // A false result means the server answered without "OK", so the object counts
                    // as failed.
                    if (!sendFileOverCtpHttp(fileToSend)) {
                        failedSimpleDicomObjects.add(simpleDicomObject);
                        success = Boolean.FALSE;
                    }
                } catch (Exception ex) {
                    LOG.log(Level.SEVERE, null, ex);
                    failedSimpleDicomObjects.add(simpleDicomObject);
                    success = Boolean.FALSE;
                } finally {
                    // The temporary file is removed whether the upload succeeded or failed.
                    if (tempFile != null)
                        Files.deleteIfExists(tempFile);
                }
            } else {
                failedSimpleDicomObjects.add(simpleDicomObject);
                success = Boolean.FALSE;
            }

            // postProcess runs for failures too and may receive null attributes.
            if (attributesProcessor != null)
                attributesProcessor.postProcess(attrs, success);

            // Failed objects count toward progress as well; after two of five objects the report
            // is 2 of 5.
            done++;
            if(progressReporter != null){
                progressReporter.reportProgress(done, simpleDicomObjects.size());
            }
        }

        return failedSimpleDicomObjects;
    }

    /**
     * sends DICOM file over CTP HTTP interface
     *
     * @param file the dicom file
     * @return true on success
     * @throws IOException
     * @throws InterruptedException
     */
    private Boolean sendFileOverCtpHttp(Path file) throws IOException, InterruptedException {
        // Basic authentication: "user:pass" is Base64-encoded and prefixed with "Basic ".
        String auth = username + ":" + password;
        String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes());
        String authHeader = "Basic " + encodedAuth;

        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Authorization", authHeader)
                .header("Content-Type", "application/x-mirc");

        if (gzip)
            requestBuilder.header("Content-Encoding", "gzip");

        HttpRequest request = requestBuilder
                .POST(HttpRequest.BodyPublishers.ofInputStream(() -> {
                    try {
                        InputStream inputStream = Files.newInputStream(file, StandardOpenOption.READ);
                        if (!gzip)
                            return inputStream;
                        // compress the file content for the gzip content encoding
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        try (InputStream in = inputStream; GZIPOutputStream gzipOut = new GZIPOutputStream(buffer)) {
                            in.transferTo(gzipOut);
                        }
                        return new ByteArrayInputStream(buffer.toByteArray());
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }))
                .build();

        // The null check comes after the request is built, so a missing client shows up only here,
        // once per file.
        if (httpClient == null)
            throw new IOException("HttpClient creation failed");

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        // 401 and 403 throw with a specific message. Any other status counts as success only when
        // the body is exactly "OK".
        switch(response.statusCode()) {
            case 401:
                LOG.log(Level.SEVERE, "authorization failed");
                throw new IOException("authorization failed");
            case 403:
                LOG.log(Level.SEVERE, "access denied");
                throw new IOException("access denied");
            default:
                return (response.body().equals("OK"));
        }
    }
}
