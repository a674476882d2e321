/*
 * Downloads one file over HTTP GET as a JavaFX background task and writes it to a local path,
 * reporting byte progress as it goes. call() sends the request, checks the status and hands the
 * body stream to readFile, which copies it in 4096-byte chunks. readFile reports progress through
 * the task's own reportProgress. A non-200 status or an empty result file fails the task by
 * throwing.
 */
package de.norraren.ikr.base.appupdclient;

import de.norraren.ikr.base.net.HttpClientFactory;
import de.norraren.ikr.base.util.ProgressReporter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Task;

/**
 * Retrieves (downloads) a file for the specified software update endpoint.
 * 
 */
public class DownloadTask extends Task<Object> implements ProgressReporter {

    private static final Logger LOG = Logger.getLogger(DownloadTask.class.getName());

    protected String downloadUrl;
    protected Path tempUpdateFile;

    /**
     * Creates a new {@link DownloadTask}.
     * 
     * @param downloadUrl The URL to download the file from
     * @param tempUpdateFile The path of the local file
     */
    public DownloadTask(String downloadUrl, Path tempUpdateFile) {
        super();
        this.downloadUrl = downloadUrl;
        this.tempUpdateFile = tempUpdateFile;
    }

    @Override
    protected Object call() throws Exception {

        LOG.log(Level.INFO, "Downloading file ...");
        updateProgress(0, 0);

        HttpClient httpClient = HttpClientFactory.createDefaultClient();
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(this.downloadUrl))
                .GET()
                .build();

        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());

        // Only status 200 leads to writing the file; any other status closes the unread body and
        // throws, so the task ends in the failed state.
        if (response.statusCode() == 200) {
            try (InputStream inputStream = response.body()) {
                // Without a content-length header the expected size becomes -1; readFile then
                // reports after every chunk with a total of -1.
                long contentLength = response.headers().firstValue("content-length")
                        .map(Long::parseLong)
                        .orElse(-1L);
                readFile(this.tempUpdateFile, inputStream, (int) contentLength, this);
            }

            // If the file exists but has a size of 0 bytes, delete it
            // and throw an Exception
            if (Files.exists(this.tempUpdateFile) && Files.size(this.tempUpdateFile) == 0) {
                Files.delete(this.tempUpdateFile);
                throw new Exception("Downloaded file has 0 Bytes and is deleted.");
            }
        } else {
            response.body().close();
            throw new Exception("Http request failed with status code: " + response.statusCode());
        }

        // Task<Object> carries no result here; success is signalled only by the task reaching the
        // succeeded state.
        return null;
    }

    @Override
    public void reportProgress(int progress, int total) {
        // Routes readFile's progress calls to Task.updateProgress, so readFile only depends on the
        // ProgressReporter interface.
        this.updateProgress(progress, total);
    }

    private void readFile(Path targetFile, InputStream input, int expectedFileSize, ProgressReporter progressReporter)
            throws FileNotFoundException, IOException {

        // TRUNCATE_EXISTING means an older file at the same path is overwritten rather than
        // appended to.
        try (OutputStream output = Files.newOutputStream(targetFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING)) {
            int downloadedSize = 0;
            int lastReportedDownloadedSize = 0;
            int count;
            byte tmp_buffer[] = new byte[4096];
            while ((count = input.read(tmp_buffer)) > 0) {
                output.write(tmp_buffer, 0, count);
                output.flush();

                if (progressReporter != null) {
                    downloadedSize += count;
                    // Report progress once at least 0.1% of the expected size has been downloaded since the last report.
                    if (expectedFileSize / (downloadedSize - lastReportedDownloadedSize) <= 1000) {
                        progressReporter.reportProgress(downloadedSize, expectedFileSize);
                        lastReportedDownloadedSize = downloadedSize;
                    }
                }
            }
        }
        input.close();
    }
}
