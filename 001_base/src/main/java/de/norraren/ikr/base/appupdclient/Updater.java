package de.norraren.ikr.base.appupdclient;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.norraren.ikr.base.appupdentities.UpdateReply;
import de.norraren.ikr.base.appupdentities.UpdateRequest;
import de.norraren.ikr.base.util.Config;
import de.norraren.ikr.base.util.ProgramVersion;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.concurrent.Task;

import org.apache.commons.lang3.SystemUtils;
import org.apache.hc.client5.http.ClientProtocolException;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;

/**
 * The {@code Updater} class can be used to fetch program updates from an update
 * server and install the downloaded update.
 *
 */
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

    /**
     * Creates a new updater. The {@code config} object must not be {@code null}
     * and the configuration contained in the object must be valid.
     *
     * @param config The configuration used by the updater.
     */
    public Updater(Config config) {
        this.config = Objects.requireNonNull(config, "config must not be null");

        updateServiceUrl = Objects.requireNonNull(config.getUpdateUrl(), "updateServiceUrl must not be null");
        appName = Objects.requireNonNull(config.getAppName(), "appName must not be null");
        appVersion = Objects.requireNonNull(config.getAppVersionNumber(), "appVersion must not be null");
        os = Objects.requireNonNull(getOS(), "os must not be null");
    }

    /**
     * Checks whether the updater mechanism is enabled or not. The updater
     * mechanism is disabled if the {@code updaterUrl} in the {@code confg}
     * object is not set.
     *
     * @return True or false depending on whether the updater mechanism is
     * enabled or not.
     */
    public static boolean isUpdaterEnabled(Config config) {
        if (config != null) {
            String url = config.getUpdateUrl();
            if (url != null && !url.isEmpty()) {
                LOG.log(Level.INFO, "The updater mechanism is enabled.");
                return true;
            }
        }

        LOG.log(Level.INFO, "The updater mechanism is not enabled.");
        return false;
    }

    /**
     * Sets the handler which is called on updater errors.
     *
     * @param value The error handler. May be {@code null}.
     */
    public void setOnError(UpdaterErrorHandler value) {
        onError = value;
    }

    /**
     * Fetches information on the available update from the update service. If
     * fetching of the information fails an exception is thrown. If the
     * availability information is present, it can be checked by calling
     * {@code isUpdateAvailable()}.
     *
     * @throws IOException If reading the data from the update service fails or
     * invalid data is returned by the service.
     */
    public void fetchUpdateInfo() throws IOException {

        String jsonResponse = null;
        availableVersion = null;
        downloadUrl = null;

        LOG.log(Level.INFO, "Fetching client update information...");

        UpdateRequest updateRequest = new UpdateRequest();
        updateRequest.setAppName(appName);
        updateRequest.setOs(os);

        ObjectMapper objectMapper = new ObjectMapper();
        String jsonRequest = objectMapper.writeValueAsString(updateRequest);

        try (final CloseableHttpClient httpclient = HttpClients.createDefault()) {
            final HttpPost httpPost = new HttpPost(updateServiceUrl);

            final HttpEntity entity = new StringEntity(jsonRequest, ContentType.APPLICATION_JSON);

            httpPost.setEntity(entity);

            jsonResponse = httpclient.execute(httpPost, response -> {
                if (response.getCode() == HttpStatus.SC_OK) {
                    return response.getEntity() != null ? EntityUtils
                            .toString(response.getEntity()) : "";
                } else {
                    throw new ClientProtocolException("Http request failure");
                }
            });
        }

        UpdateReply updateReply = objectMapper.readValue(jsonResponse, UpdateReply.class);

        availableVersion = ProgramVersion.valueOf(updateReply.getVersionNumber());
        downloadUrl = updateReply.getDownloadUrl();

        if (availableVersion == null || downloadUrl == null || downloadUrl.isEmpty()) {
            throw new IOException("Failed to retrieve update information.");
        }

        LOG.log(Level.INFO, "Successfully retrieved client update information.");
    }

    /**
     * Checks whether an update is available or not. This method requires that
     * the availability information has been fetched successfully before. So,
     * you should make sure that {@code fetchUpdateInfo()} has been called
     * successfully before calling this method.
     *
     * @return True or false depending on whether an update is available or not.
     */
    public boolean isUpdateAvailable() {

        if (availableVersion == null || downloadUrl == null || downloadUrl.isEmpty()) {
            throw new IllegalStateException(
                    "fetchUpdateInfo() must be called and succeed prior to calling isUpdateAvailable()");
        }

        LOG.log(Level.INFO, "Local version: {0}, Available version: {1}", new Object[]{
            appVersion, availableVersion
        });

        return availableVersion.isNewerThan(appVersion);
    }

    /**
     * Prepares a {@code Task} to download the available program update and
     * install it afterwards. The caller must call the {@code start()} method on
     * the returned {@code Task} object to start updating in the background. If
     * downloading the update fails, or the task is cancelled by the caller, or
     * starting the update installation fails, the registered error handler (see
     * {@code setOnError()}) is called. If the update download succeeds the
     * update is installed and the program terminates. This method requires that
     * the availability information has been fetched successfully before. So,
     * you should make sure that {@code fetchUpdateInfo()} has been called
     * successfully before calling this method.
     *
     * @return A {@code Task} to be started by the caller to load and install
     * the update in the background.
     */
    public Task<Object> prepareUpdateTask() {

        Path updateFile;

        if (availableVersion == null || downloadUrl == null || downloadUrl.isEmpty()) {
            throw new IllegalStateException(
                    "fetchUpdateInfo() must be called and succeed prior to calling loadAndInstallUpdate()");
        }

        if (SystemUtils.IS_OS_MAC_OSX) {
            String[] subStrings = URI.create(downloadUrl).getPath().split("/");
            String fileName = subStrings[subStrings.length - 1];
            updateFile = Paths.get(config
                    .getUserDownloadFolder().toAbsolutePath().toString(), fileName);
        } else {
            updateFile = config.getTempUpdateFile();
        }

        Task<Object> task = new DownloadTask(downloadUrl, updateFile);
        task.setOnRunning(event -> {
            LOG.log(Level.INFO, "Download task started...");
        });
        task.setOnCancelled(event -> {
            LOG.log(Level.WARNING, "Download task cancelled.");
            fireOnError(null);
        });
        task.setOnFailed(event -> {
            LOG.log(Level.WARNING, "Download task failed.", task.getException());
            fireOnError(task.getException());
        });
        task.setOnSucceeded(event -> {
            LOG.log(Level.INFO, "Download task succeeded.");
            try {
                LOG.log(Level.INFO, "Installing update...");
                String installer = updateFile.toAbsolutePath().toString();
                if (SystemUtils.IS_OS_MAC_OSX) {
                    Runtime.getRuntime().exec(new String[]{
                        "/usr/bin/open", installer
                    });
                } else {
                    Runtime.getRuntime().exec(new String[]{
                        "cmd", "/c", "start", "/MIN", "\"Update\"", "cmd", "/c",
                        "\"timeout /t 1 /nobreak & " + installer.replaceAll(" ", "^ ") + "\""
                    });
                }
                LOG.log(Level.INFO, "Successfully started to install update. Exiting...");
                Platform.exit();
                System.exit(0);
            } catch (IOException | RuntimeException ex) {
                LOG.log(Level.WARNING, "Starting to install update failed.", ex);
                fireOnError(ex);
            }
        });

        return task;
    }

    /**
     * Gets the OS string needed by the update service.
     *
     * @return {@code MAC} or {@code WIN} depending on the current operation
     * system, or {@code null} if the operation system is neither MacOS nor
     * Windows.
     */
    private String getOS() {

        if (SystemUtils.IS_OS_MAC_OSX) {
            return "MAC";
        } else if (SystemUtils.IS_OS_WINDOWS) {
            return "WIN";
        } else {
            return null;
        }
    }

    /**
     * Calls the error handler in case of an error.
     *
     * @param throwable The exception to be reported to the caller.
     */
    private void fireOnError(Throwable throwable) {

        if (onError != null) {
            onError.handleUpdaterError(throwable);
        }
    }
}
