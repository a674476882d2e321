package de.norraren.ikr.base.appupdclient;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.norraren.ikr.base.appupdentities.AnnouncementReply;
import de.norraren.ikr.base.appupdentities.AnnouncementRequest;
import de.norraren.ikr.base.appupdentities.UpdateReplyV2;
import de.norraren.ikr.base.appupdentities.UpdateRequest;
import de.norraren.ikr.base.net.HttpClientFactory;
import de.norraren.ikr.base.util.Config;
import de.norraren.ikr.base.util.ProgramVersion;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.concurrent.Task;

import org.apache.commons.lang3.SystemUtils;

/**
 * Check for software updates and install them once available. If an update is
 * available, the version of the update and whether the update is mandatory
 * (i.e. installUntil date has passed) can be retrieved.
 * 
 * Example usage of Updater:
 * <pre>
 * {@code
 * Updater updater = new Updater(...);
 * updater.setOnError(...);
 * try {
 *     updater.fetchUpdateInfo();
 * } catch (IOException ex2) { ... }
 *
 * if (updater.isUpdateAvailable()) {
 *    boolean isUpdateMandatory = updater.isUpdateMandatory();
 *    ProgramVersion version = updater.getAvailableVersion();
 *    Task<Object> task = updater.prepareUpdateTask();
 *    Thread th = new Thread(task);
 *    th.start();
 * }
 * }
 * </pre>
 * 
 */
public class Updater {
    
    private static final Logger LOG = Logger.getLogger(Updater.class.getName());

    // Configuration
    private final Config config;

    // State
    private final String updateServiceUrl;
    private final String announcementServiceUrl;
    private final String appName;
    private final ProgramVersion appVersion;
    private final String os;
    private ProgramVersion availableVersion;
    private String downloadUrl;
    private UpdaterErrorHandler onError;
    private LocalDate installUntilDate;
    
    /** Creates a new Updater. */
    public Updater(Config config) {
        this.config = Objects.requireNonNull(config, "config must not be null");
        this.updateServiceUrl = Objects.requireNonNull(config.getUpdateUrl(), "updateServiceUrl must not be null");
        this.announcementServiceUrl = Objects.requireNonNull(config.getAnnouncementUrl(), "announcementServiceUrl must not be null");
        this.appName = Objects.requireNonNull(config.getAppName(), "appName must not be null");
        this.appVersion = Objects.requireNonNull(config.getAppVersionNumber(), "appVersion must not be null");
        this.os = Objects.requireNonNull(getOS(), "os must not be null");
    }

    /**
     * Returns whether the AppUpdClient is enabled based on the provided app configuration.
     * The updater is considered enabled if the given Config object is not null
     * and has a non-empty update URL.
     */
    public static boolean isUpdaterEnabled(Config config) {
        if (config != null) {
            String url = config.getUpdateUrl();
            if (url != null && !url.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public void setOnError(UpdaterErrorHandler value) {
        this.onError = value;
    }
    
    /**
     * Sends an update request to the repository server and retrieves update information
     * (version number, download URL, and optional 'installUntil' date). The result of
     * the update request is used to determine whether an update is available and/or mandatory.
     * 
     * @throws IOException If an I/O error occurs during the update check.
     */
    public void fetchUpdateInfo() throws IOException {

        String jsonResponse = null;
        this.availableVersion = null;
        this.downloadUrl = null;
        this.installUntilDate = null;

        LOG.log(Level.INFO, "Fetching client update information...");
        UpdateRequest updateRequest = new UpdateRequest();
        updateRequest.setAppName(this.appName);
        updateRequest.setOs(this.os);

        ObjectMapper objectMapper = new ObjectMapper();
        String jsonRequest = objectMapper.writeValueAsString(updateRequest);

        try {
            HttpClient httpClient = HttpClientFactory.createDefaultClient();
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(this.updateServiceUrl))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(jsonRequest))
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() != 200) {
                throw new IOException("HTTP request failed with status code: " + response.statusCode());
            }

            jsonResponse = response.body();

            UpdateReplyV2 updateReply = objectMapper.readValue(jsonResponse, UpdateReplyV2.class);

            if (updateReply.getVersionNumber() == null || updateReply.getVersionNumber().isEmpty()) {
                throw new IOException("Update reply does not contain a version number.");
            }
            this.availableVersion = ProgramVersion.valueOf(updateReply.getVersionNumber());

            if (updateReply.getDownloadUrl() == null || updateReply.getDownloadUrl().isEmpty()) {
                throw new IOException("Update reply does not contain a download URL.");
            }
            this.downloadUrl = updateReply.getDownloadUrl();

            String installUntilStr = updateReply.getInstallUntil();
            if (installUntilStr != null && !installUntilStr.isBlank()) {
                try {
                    this.installUntilDate = LocalDate.parse(installUntilStr);
                } catch (DateTimeParseException ex) {
                    LOG.log(Level.WARNING, "Invalid installUntil format in update reply: {0}", installUntilStr);
                    this.installUntilDate = null;
                }
            } else {
                this.installUntilDate = null;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Update check was interrupted", e);
        }
    }
    
    /**
     * Retrieves an announcement from the update/announcement service.
     * 
     * @return The announcement message, or null if the request failed or was interrupted.
     * @throws IOException If an I/O error occurs during the announcement check.
     */
    public String fetchAnnouncement() throws IOException {
        String jsonResponse = null;

        LOG.log(Level.INFO, "Fetching client announcement...");
        AnnouncementRequest announcementRequest = new AnnouncementRequest();
        announcementRequest.setAppName(this.appName);
        announcementRequest.setOs(this.os);

        ObjectMapper objectMapper = new ObjectMapper();
        String jsonRequest = objectMapper.writeValueAsString(announcementRequest);

        try {
            HttpClient httpClient = HttpClientFactory.createDefaultClient();
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(this.announcementServiceUrl))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(jsonRequest))
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() == 200) {
                jsonResponse = response.body();
                AnnouncementReply announcementReply = objectMapper.readValue(jsonResponse, AnnouncementReply.class);
                return announcementReply.getMessage();
            } else {
                LOG.log(Level.WARNING, "Announcement request failed with status code: {0}", response.statusCode());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOG.log(Level.WARNING, "Announcement request was interrupted.", e);
        }

        return null;
    }

    /**
     * Returns whether an update is available, i.e. the fetched version number is newer
     * than the currently installed version number.
     * @return True if an update is available or false otherwise
     */
    public boolean isUpdateAvailable() {
        if(this.availableVersion == null || this.downloadUrl == null || this.downloadUrl.isEmpty()) {
            throw new IllegalStateException("fetchUpdateInfo() must be called and succeed prior to calling isUpdateAvailable()");
        }

        LOG.log(Level.INFO, "Local version: {0}, Available version: {1}", new Object[]{appVersion, availableVersion});
        return this.availableVersion.isNewerThan(this.appVersion);
    }

    /**
     * Returns whether the available update is mandatory based on the installUntil date.
     * An update is considered mandatory if the current local date is equal to or after
     * the installUntil date. If no installUntil date is present, the update is considered optional.
     * @return True if the update is mandatory, false otherwise.
     */
    public boolean isUpdateMandatory() {
        if (this.installUntilDate == null) {
            return false; // No date means no mandatory update
        }
        LocalDate today = LocalDate.now();
        return !today.isBefore(this.installUntilDate);
    }

    /**
     * Returns the available (i.e., fetched) version number.
     * @return The currently available version number
     */
    public ProgramVersion getAvailableVersion() {
        return this.availableVersion;
    }

    /**
     * Returns the 'install until' date for the available update, if specified.
     * @return The install until date or null if not specified
     */
    public LocalDate getInstallUntilDate() {
        return this.installUntilDate;
    }
    
    /**
     * Creates (i.e., prepares) a {@link DownloadTask} to retrieve the update file from
     * the remote endpoint and return the task. The wrapping program may directly execute
     * or monitor the task execution (e.g., status, progress) and report any reasonable
     * information to the user. If the download has been successful, the update file is
     * started and the application exits through Platform.exit() and System.exit().
     * Any exception thrown during the execution phase is reported through
     * the {@link UpdaterErrorHandler} (if registered).
     * Returns the task, which can be used to monitor the status of the download.
     */
    public Task<Object> prepareUpdateTask() {
        if(this.availableVersion == null || this.downloadUrl == null || this.downloadUrl.isEmpty()) {
            throw new IllegalStateException("fetchUpdateInfo() must be called and succeed prior to calling loadAndInstallUpdate()");
        }

        Path updateFile;
        if (SystemUtils.IS_OS_MAC_OSX) {
            String[] subStrings = URI.create(this.downloadUrl).getPath().split("/");
            String fileName = subStrings[subStrings.length - 1];
            updateFile = Paths.get(config.getUserDownloadFolder().toAbsolutePath().toString(), fileName);
        } else {
            updateFile = config.getTempUpdateFile();
        }

        Task<Object> task = new DownloadTask(this.downloadUrl, updateFile);

        task.setOnRunning(event -> LOG.log(Level.INFO, "Download task started..."));

        task.setOnCancelled(event -> {
            LOG.log(Level.WARNING, "Download task cancelled.");
            this.fireOnError(null);
        });

        task.setOnFailed(event -> {
            LOG.log(Level.WARNING, "Download task failed.", task.getException());
            this.fireOnError(task.getException());
        });

        task.setOnSucceeded(event -> {
            LOG.log(Level.INFO, "Download task succeeded.");

            try {
                LOG.log(Level.INFO, "Installing update...");

                String installer = updateFile.toAbsolutePath().toString();
                if (SystemUtils.IS_OS_MAC_OSX) {
                    Runtime.getRuntime().exec(new String[] { "/usr/bin/open", installer });
                } else {
                    // Sleep to ensure that current app is fully closed before installer is executed
                    Runtime.getRuntime().exec(new String[] { "cmd", "/c", "start", "/MIN", "\"Update\"", "cmd", "/c", "\"timeout /t 1 /nobreak & " + installer.replaceAll(" ", "^ ") + "\"" });
                }

                LOG.log(Level.INFO, "Successfully started to install update. Exiting...");
                Platform.exit();
                System.exit(0);
            } catch (IOException | RuntimeException ex) {
                LOG.log(Level.WARNING, "Starting to install update failed.", ex);
                this.fireOnError(ex);
            }
        });

        return task;
    }
    
    /** Converts SystemUtils to AppUpdClient OS platform */
    private String getOS() {
        if (SystemUtils.IS_OS_MAC_OSX) {
            return "MAC";
        } else if (SystemUtils.IS_OS_WINDOWS) {
            return "WIN";
        }
        return null;
    }

    private void fireOnError(Throwable throwable) {
        if (this.onError != null) {
            this.onError.handleUpdaterError(throwable);
        }
    }
}
