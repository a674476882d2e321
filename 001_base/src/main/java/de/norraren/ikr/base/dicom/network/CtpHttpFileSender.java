package de.norraren.ikr.base.dicom.network;

import de.norraren.ikr.base.dicom.util.AttributesProcessor;
import de.norraren.ikr.base.dicom.util.SimpleDicomObject;
import de.norraren.ikr.base.net.ConnectionManagerFactory;
import de.norraren.ikr.base.util.ProgressReporter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hc.client5.http.ClientProtocolException;
import org.apache.hc.client5.http.auth.AuthCache;
import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.Credentials;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.GzipCompressingEntity;
import org.apache.hc.client5.http.impl.auth.BasicAuthCache;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.auth.BasicScheme;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.io.HttpClientConnectionManager;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.InputStreamEntity;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.net.IncompatibleConnectionException;

/**
 * Sends files from a list of {@code SimpleDicomObjects} to a CTP HTTP server
 * using a {@code httpsClient} to the supplied hostname. The Url of the target
 * server, username and password have to be supplied as well. The optional
 * gzipping can be enabled by a boolean flag.
 *
 */
public class CtpHttpFileSender implements FileSender {

    private static final Logger LOG = Logger.getLogger(CtpHttpFileSender.class.getName());

    private List<SimpleDicomObject> simpleDicomObjects;
    private final String url;
    private final String username;
    private final String password;
    private final Boolean gzip;

    /**
     * Creates a new {@code CtpHttpFileSender}, which uploads files over HTTPS
     * with support for Basic Authentication.
     *
     * @param simpleDicomObjects The list to be uploaded
     * @param url The URL of the server to upload to
     * @param username The username for basic auth
     * @param password The password for basic auth
     * @param gzip Whether gzip-compression should be used
     */
    public CtpHttpFileSender(List<SimpleDicomObject> simpleDicomObjects, String url,
            String username, String password, boolean gzip) {

        this.simpleDicomObjects = simpleDicomObjects;
        this.url = url;
        this.username = username != null ? username : "";
        this.password = password != null ? password : "";
        this.gzip = gzip;
    }

    /**
     * Uploads each contained file to the specified server. The optional
     * {@code attributesProcessor} is called with the DICOM dataset of each file
     * before and after uploading. Can be called several times with different
     * lists of files and attribute processors.
     *
     * @param progressReporter The progress reporter which is called to indicate
     * progress of the send and {@code preProcess()} calls. May be
     * {@code null}.
     * @param attributesProcessor The optional attribute processor which is
     * called for each DICOM dataset. May be {@code null}.
     * @return list of {@code SimpleDicomObject} that failed to send
     * @throws java.io.IOException if an I/O error occurs while reading the file
     * @throws InterruptedException if the current thread is interrupted
     * @throws IncompatibleConnectionException
     * @throws java.security.GeneralSecurityException
     */
    @Override
    public List<SimpleDicomObject> send(ProgressReporter progressReporter,
            AttributesProcessor attributesProcessor)
            throws IOException, InterruptedException, IncompatibleConnectionException,
            GeneralSecurityException {

        List<SimpleDicomObject> failedSimpleDicomObjects = new ArrayList<>();
        int done = 0;

        for (SimpleDicomObject simpleDicomObject : simpleDicomObjects) {

            Boolean success = true;

            Attributes attrs = null;
            Path fileToSend = simpleDicomObject.getDicomFile();
            Path tempFile = null;

            try (DicomInputStream dis = new DicomInputStream(Files.newInputStream(simpleDicomObject.getDicomFile(),
                    StandardOpenOption.READ))) {

                dis.setIncludeBulkData(DicomInputStream.IncludeBulkData.URI);

                attrs = dis.readDataset();
                Attributes fmi = dis.readFileMetaInformation();

                if (fmi == null || !(fmi.containsValue(Tag.MediaStorageSOPClassUID)
                        && fmi.containsValue(Tag.MediaStorageSOPInstanceUID)
                        && fmi.containsValue(Tag.TransferSyntaxUID))) {

                    fmi = attrs.createFileMetaInformation(dis.getTransferSyntax());
                }

                String tuid = fmi.getString(Tag.TransferSyntaxUID);

                if (attributesProcessor != null)
                {
                    attrs = attributesProcessor.preProcess(attrs, tuid, done + 1, simpleDicomObjects.size());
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

            if (attrs != null) {
                try {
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
                attributesProcessor.postProcess(attrs, success);
            }

            done++;
            if (progressReporter != null) {
                progressReporter.reportProgress(done, simpleDicomObjects.size());
            }
        }

        return failedSimpleDicomObjects;
    }

    /**
     * Uploads a file to a server and returns whether the response body equals
     * the expected string {@code OK}.
     *
     * @param file The file to be uploaded
     * @return {@code true}:upload okay, {@code false}:upload failed
     * @throws KeyManagementException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.io.IOException
     */
    private Boolean sendFileOverCtpHttp(Path file) throws KeyManagementException, NoSuchAlgorithmException, IOException {

        HttpClientConnectionManager connectionManager = ConnectionManagerFactory
                .buildCertificatePinningConnectionManager(url);

        URI uri = URI.create(url);
        HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());
        Credentials credentials = new UsernamePasswordCredentials(username, password.toCharArray());
        BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
        credsProvider.setCredentials(new AuthScope(targetHost), credentials);

        BasicScheme basicScheme = new BasicScheme();
        basicScheme.initPreemptive(credentials);

        AuthCache authCache = new BasicAuthCache();
        authCache.put(targetHost, basicScheme);

        // Add AuthCache to the execution context
        final HttpClientContext context = HttpClientContext.create();
        context.setCredentialsProvider(credsProvider);
        context.setAuthCache(authCache);

        try (final CloseableHttpClient httpclient = HttpClients
                .custom()
                .setConnectionManager(connectionManager)
                .build();
                final InputStream inputStream = Files.newInputStream(file, StandardOpenOption.READ)) {
            final HttpPost httpPost = new HttpPost(url);

            final HttpEntity entity = new InputStreamEntity(inputStream, Files.size(file), ContentType
                    .create("application/x-mirc"));

            if (gzip) {
                // Use GZIP compression
                final HttpEntity zipEntity = new GzipCompressingEntity(entity);
                httpPost.setEntity(zipEntity);
            } else {
                httpPost.setEntity(entity);
            }

            String responseString = httpclient.execute(httpPost, context, response -> {

                switch (response.getCode()) {
                // handle authentication failure
                    case 401:
                        LOG.log(Level.SEVERE, "authorization failed");
                        throw new ClientProtocolException("authorization failed");
                    case 403:
                        LOG.log(Level.SEVERE, "access denied");
                        throw new ClientProtocolException("access denied");
                    default:
                        return response.getEntity() != null ? EntityUtils
                                .toString(response.getEntity()) : "";
                }
            });

            return responseString.equals("OK");
        }
    }
}
