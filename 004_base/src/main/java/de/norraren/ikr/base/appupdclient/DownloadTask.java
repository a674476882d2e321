/*
 * Downloads one file by HTTP GET as a JavaFX background task and writes the response body to a
 * target path. ConnectionReader does the writing and reports progress back through reportProgress,
 * which feeds the task's progress properties. A status other than 200, or a file that ends up with
 * zero bytes, makes call() throw, so the task ends in the failed state; otherwise it returns null.
 */
package de.norraren.ikr.base.appupdclient;

import de.norraren.ikr.base.net.ConnectionReader;
import de.norraren.ikr.base.util.ProgressReporter;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Task;

public class DownloadTask extends Task<Object> implements ProgressReporter {
    private static final Logger LOG = Logger.getLogger(DownloadTask.class.getName());
    protected String downloadUrl;
    protected Path tempUpdateFile;

    public DownloadTask(String downloadUrl, Path tempUpdateFile) {
        this.downloadUrl = downloadUrl;
        this.tempUpdateFile = tempUpdateFile;
    }

    @Override
    protected Object call() throws Exception {
        LOG.log(Level.INFO, "Downloading file ...");
        // Resets the progress before any bytes arrive.
        updateProgress(0, 0);

        HttpClient client = HttpClient.newBuilder().build();
        HttpRequest request = HttpRequest.newBuilder().uri(URI.create(downloadUrl)).GET().build();
        HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() == 200) {
            try (InputStream inputStream = response.body()) {
                // A missing content-length header gives -1 as the total. A header of "1048576"
                // gives 1048576.
                long contentLength = response.headers().firstValue("content-length").map(Long::parseLong).orElse(-1L);
                ConnectionReader cr = new ConnectionReader();
                cr.readFile(tempUpdateFile, inputStream, (int)contentLength, this);
            }
        } else {
            // The unread body is closed so the connection is released before the failure is
            // thrown.
            response.body().close();
            throw new Exception("Http request failed with status code: " + response.statusCode());
        }

        // An empty download is deleted and reported as a failure, so no zero-byte file is left at
        // the target path.
        if (Files.exists(tempUpdateFile) && Files.size(tempUpdateFile) == 0) {
            Files.delete(tempUpdateFile);
            throw new Exception("Downloaded file has 0 Bytes and is deleted.");
        }

        return null;
    }

    @Override
    public void reportProgress(int progress, int total) {
        updateProgress(progress, total);
    }
}
