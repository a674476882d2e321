/*
 * Checks an update service for a newer build of the running application and, if one is found,
 * downloads and launches its installer. The constructor takes the service URL, app name and
 * version from Config and detects the OS. fetchUpdateInfo posts the app name and OS as JSON and
 * stores the returned version and download URL. isUpdateAvailable and prepareUpdateTask need that
 * stored state and throw IllegalStateException without it. The task from prepareUpdateTask is a
 * DownloadTask; on success it starts the installer and exits the JVM, and on cancellation or
 * failure it passes the error to the optional handler.
 */
package de.norraren.ikr.base.appupdclient;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.norraren.ikr.base.appupdentities.UpdateReply;
import de.norraren.ikr.base.appupdentities.UpdateRequest;
import de.norraren.ikr.base.util.Config;
import de.norraren.ikr.base.util.ProgramVersion;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.concurrent.Task;

import org.apache.commons.lang3.SystemUtils;

public class Updater {
    private static final Logger LOG = Logger.getLogger(Updater.class.getName());

    private final Config config;
    private final String updateServiceUrl;
    private final String appName;
    private final ProgramVersion appVersion;
    private final String os;
    private ProgramVersion availableVersion;
    private String downloadUrl;
    private UpdaterErrorHandler onError;

    public Updater(Config config){
        this.config = Objects.requireNonNull(config, "config must not be null");
        this.updateServiceUrl = Objects.requireNonNull(config.getUpdateUrl(), "updateServiceUrl must not be null");
        this.appName = Objects.requireNonNull(config.getAppName(), "appName must not be null");
        this.appVersion = Objects.requireNonNull(config.getAppVersionNumber(), "appVersion must not be null");
        // getOS returns null for anything other than macOS or Windows, so construction fails with
        // a NullPointerException on other systems.
        this.os = Objects.requireNonNull(getOS(), "os must not be null");
    }

    /**
     * Lets callers test the config before constructing, since the constructor throws on a null
     * URL. Returns false for a null config and for a null or empty URL.
     */
    public static boolean isUpdaterEnabled(Config config){
        if(config != null && config.getUpdateUrl() != null && !config.getUpdateUrl().isEmpty()){
            LOG.log(Level.INFO, "The updater mechanism is enabled.");
            return true;
        } else {
            LOG.log(Level.INFO, "The updater mechanism is not enabled.");
            return false;
        }
    }

    public void setOnError(UpdaterErrorHandler value) {
        onError = value;
    }

    /**
     * fetches update information from the provided url via HTTP POST
     * @throws IOException
     */
    public void fetchUpdateInfo() throws IOException {
        String jsonResponse = null;
        // Clears earlier results first, so after a failed fetch the guards in isUpdateAvailable
        // and prepareUpdateTask throw instead of using stale data.
        availableVersion = null;
        downloadUrl = null;

        LOG.log(Level.INFO, "Fetching client update information...");

        // construct the required client update data to sent it in the update request
        UpdateRequest updateRequest = new UpdateRequest();
        updateRequest.setAppName(appName);
        updateRequest.setOs(os);
        ObjectMapper objectMapper = new ObjectMapper();
        String jsonRequest = objectMapper.writeValueAsString(updateRequest);

        try {
            // execute the HTTP POST update request
            HttpClient httpClient = HttpClient.newBuilder().build();
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(updateServiceUrl))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(jsonRequest))
                    .build();
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // Any status other than 200 aborts before the body is parsed.
            if (response.statusCode() != 200) {
                throw new IOException("HTTP request failed with status code: " + response.statusCode());
            }
            jsonResponse = response.body();

            // extract update information from requests response
            UpdateReply updateReply = objectMapper.readValue(jsonResponse, UpdateReply.class);
            availableVersion = ProgramVersion.valueOf(updateReply.getVersionNumber());
            downloadUrl = updateReply.getDownloadUrl();

            // A reply without a version or a download URL counts as a failed fetch, although the
            // fields were already assigned.
            if (availableVersion == null || downloadUrl == null || downloadUrl.isEmpty()) {
                throw new IOException ("Failed to retrieve update information.");
            }

            LOG.log(Level.INFO, "Successfully retrieved client update information.");
        } catch (InterruptedException e) {
            // Rethrowing as IOException lets callers handle a single exception type. The restored
            // flag keeps the interruption visible to the calling thread.
            Thread.currentThread().interrupt();  // Restore the interrupted status
            throw new IOException("Update check was interrupted", e);
        }
    }
    public boolean isUpdateAvailable(){
        if(availableVersion != null && downloadUrl != null && !downloadUrl.isEmpty()){
            LOG.log(Level.INFO, "Local version: {0}, Available version: {1}", new Object[] {appVersion, availableVersion});
            // Returns true only when the server's version is newer than the local one; an equal
            // version gives false.
            return availableVersion.isNewerThan(appVersion);
        } else {
            throw new IllegalStateException("fetchUpdateInfo() must be called and succeed prior to calling isUpdateAvailable()");
        }
    }

    public Task<Object> prepareUpdateTask() {
        if(availableVersion != null && downloadUrl != null && !downloadUrl.isEmpty()){
            Path updateFile;
            // On macOS the file is saved in the user's download folder under the last segment of
            // the URL path; a path "/files/App-2.1.dmg" gives "App-2.1.dmg". Other systems use the
            // temp update file from Config.
            if (SystemUtils.IS_OS_MAC_OSX) {
                String[] subStrings = URI.create(downloadUrl).getPath().split("/");
                String fileName = subStrings[subStrings.length-1];
                updateFile = Paths.get(config.getUserDownloadFolder().toAbsolutePath().toString(), fileName);
            } else {
                updateFile = config.getTempUpdateFile();
            }

            Task<Object> task = new DownloadTask(downloadUrl, updateFile);

            task.setOnRunning((event) -> {
                LOG.log(Level.INFO, "Download task started...");
            });

            task.setOnCancelled((event) -> {
                LOG.log(Level.WARNING, "Download task cancelled.");
                // A cancellation is reported with a null throwable, so handlers must accept null.
                fireOnError(null);
            });

            task.setOnFailed((event) -> {
                LOG.log(Level.WARNING, "Download task failed.", task.getException());
                fireOnError(task.getException());
            });

            // JavaFX runs these handlers on the application thread after the task has finished.
            task.setOnSucceeded((event) -> {
                LOG.log(Level.INFO, "Download task succeeded.");
                try {
                    LOG.log(Level.INFO, "Installing update...");
                    String installer = updateFile.toAbsolutePath().toString();
                    if (SystemUtils.IS_OS_MAC_OSX) {
                        Runtime.getRuntime().exec(new String[] {"/usr/bin/open", installer});
                    } else {
                        Runtime.getRuntime().exec(new String[] {"cmd", "/c", "start", "/MIN", "\"Update\"", "cmd", "/c", "\"timeout /t 1 /nobreak & " + installer.replaceAll(" ", "^ ") + "\""});
                    }
                    LOG.log(Level.INFO, "Successfully started to install update. Exiting...");
                    // Both the JavaFX runtime and the JVM are shut down once the installer has
                    // been launched.
                    Platform.exit();
                    System.exit(0);
                } catch (IOException | RuntimeException ex) {
                    LOG.log(Level.WARNING, "Starting to install update failed.", ex);
                    fireOnError(ex);
                }
            });

            return task;
        } else {
            throw new IllegalStateException("fetchUpdateInfo() must be called and succeed prior to calling loadAndInstallUpdate()");
        }
    }

    /**
     * These codes are sent as the os field of the update request.
     */
    private String getOS() {
        if (SystemUtils.IS_OS_MAC_OSX)
            return "MAC";
        else if (SystemUtils.IS_OS_WINDOWS)
            return "WIN";
        else
            return null;
    }

    /**
     * Without a registered handler, errors end here and are only logged by the callers.
     */
    private void fireOnError(Throwable throwable) {
        if(onError != null){
            onError.handleUpdaterError(throwable);
        }
    }
}
