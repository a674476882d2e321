/*
 * Checks a remote update service for a newer build of the running app, and can download and launch
 * its installer. A caller first runs fetchUpdateInfo, which posts the app name and OS as JSON and
 * stores the reply's version and download URL in mutable fields. isUpdateAvailable and
 * prepareUpdateTask both refuse to run until those fields hold a version and a non-empty URL. The
 * returned download task, once it succeeds, opens or starts the file and then ends the JavaFX
 * platform and the JVM. Cancellation, download failure and launch failure go to the optional
 * handler set through setOnError.
 */
package de.norraren.ikr.base.appupd.client;

import de.norraren.ikr.base.appupd.entities.UpdateReply;
import de.norraren.ikr.base.appupd.entities.UpdateRequest;
import de.norraren.ikr.base.net.DownloadTask;
import de.norraren.ikr.base.util.config.Config;
import de.norraren.ikr.base.util.ProgramVersion;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.concurrent.Task;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.SystemUtils;

public class Updater {

  private static final Logger LOG = Logger.getLogger(Updater.class.getName());

  private final Config config;
  private final String updateServiceUrl;
  private final String appName;
  private final ProgramVersion appVersion;
  private final String os;

  /**
   * Set only by fetchUpdateInfo; the guards treat the pair as unset unless the version is non-null
   * and the URL is non-empty.
   */
  private ProgramVersion availableVersion;
  private String downloadUrl;

  private UpdaterErrorHandler onError;

  /**
   * Updates the application.
   * 
   * @param config The configuration providing the update URL, the application name and the
   *        application version.
   */
  public Updater(Config config) {
    this.config = Objects.requireNonNull(config, "config must not be null");
    this.updateServiceUrl =
        Objects.requireNonNull(config.getUpdateUrl(), "updateServiceUrl must not be null");
    this.appName = Objects.requireNonNull(config.getAppName(), "appName must not be null");
    this.appVersion =
        Objects.requireNonNull(config.getAppVersionNumber(), "appVersion must not be null");
    // getOS yields null on any system other than macOS or Windows, so constructing an Updater
    // there throws NullPointerException.
    this.os = Objects.requireNonNull(getOS(), "os must not be null");
  }

  /**
   * Updating the client app is only allowed if an update URL is provided.
   * 
   * @param config The configuration.
   * @return true if the mechanism is enabled (and allowed), false otherwise.
   */
  public static boolean isUpdaterEnabled(Config config) {
    // A null config, a missing URL and an empty URL all count as disabled.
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

  public void setOnError(UpdaterErrorHandler value) {
    this.onError = value;
  }

  public void fetchUpdateInfo() throws IOException {
    // Cleared first so a failed fetch cannot leave values from an earlier call that would pass the
    // later state checks.
    availableVersion = null;
    downloadUrl = null;
    try {
      LOG.log(Level.INFO, "Fetching client update information...");

      // Prepare request ...
      UpdateRequest updateRequest = new UpdateRequest();
      updateRequest.setAppName(appName);
      updateRequest.setOs(os);

      // Send request and read reply ...
      Client client = ClientBuilder.newClient();
      try {
        WebTarget webTarget = client.target(updateServiceUrl);
        Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON_TYPE);
        Response response =
            invocationBuilder.post(Entity.entity(updateRequest, MediaType.APPLICATION_JSON_TYPE));
        // The nested finally blocks release the response and then the client, even when reading
        // the reply throws.
        try {
          UpdateReply updateReply = response.readEntity(UpdateReply.class);

          availableVersion = ProgramVersion.valueOf(updateReply.getVersionNumber());
          downloadUrl = updateReply.getDownloadUrl();
        } finally {
          response.close();
        }
      } finally {
        client.close();
      }
    } catch (RuntimeException ex) {
      // Runtime exceptions from the JAX-RS client or the reply handling are wrapped, so callers
      // handle only IOException.
      throw new IOException("An error occured while trying to retrieve update information.", ex);
    }
    // A reply that parsed but lacks a version or a non-empty URL is still treated as a failure.
    if (availableVersion != null && downloadUrl != null && !downloadUrl.isEmpty()) {
      LOG.log(Level.INFO, "Successfully retrieved client update information.");
    } else {
      throw new IOException("Failed to retrieve update information.");
    }
  }

  /**
   * Compares the available version with your version.
   * 
   * @return true if there is an update available, false if your app is up-to-date.
   */
  public boolean isUpdateAvailable() {
    if (availableVersion == null || downloadUrl == null || downloadUrl.isEmpty()) {
      throw new IllegalStateException("fetchUpdateInfo() "
          + "must be called and succeed prior to calling isUpdateAvailable()");
    }
    LOG.log(Level.INFO, "Local version: {0}, Available version: {1}",
        new Object[] {appVersion, availableVersion});
    return availableVersion.isNewerThan(appVersion);
  }

  public Task prepareUpdateTask() {
    if (availableVersion == null || downloadUrl == null || downloadUrl.isEmpty()) {
      throw new IllegalStateException("fetchUpdateInfo() "
          + "must be called and succeed prior to calling loadAndInstallUpdate()");
    }
    File updateFile;
    if (SystemUtils.IS_OS_MAC_OSX) {
      // Keep the file name from the download URL
      String[] subStrings = URI.create(downloadUrl).getPath().split("/");
      // Takes the last path segment; for a URL ending in /files/app-2.dmg?x=1 the path is
      // /files/app-2.dmg, so the name is app-2.dmg, and the query is dropped.
      String fileName = subStrings[subStrings.length - 1];
      updateFile = new File(config.getUserDownloadFolder(), fileName);
    } else {
      updateFile = config.getTempUpdateFile();
    }
    // The task is only built here; the caller must start it.
    Task task = new DownloadTask(downloadUrl, updateFile);
    task.setOnRunning(event -> LOG.log(Level.INFO, "Download task started..."));
    task.setOnCancelled(event -> {
      LOG.log(Level.WARNING, "Download task cancelled.");
      // Cancellation reaches the handler with a null throwable, so handlers must accept null.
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
        // On macOS the file is passed to open; otherwise it is launched through cmd's start, whose
        // empty quoted first argument keeps the quoted path from being read as a window title.
        if (SystemUtils.IS_OS_MAC_OSX) {
          // Open the downloaded file
          Runtime.getRuntime().exec(new String[] {"/usr/bin/open", updateFile.getAbsolutePath()});
        } else {
          // Start the downloaded installer
          Runtime.getRuntime().exec("cmd /c start \"\" \"" + updateFile.getAbsolutePath() + "\"");
        }
        LOG.log(Level.INFO, "Successfully started to install update. Exiting...");
        // The app ends right after launching the installer; exec does not wait for the installer
        // to finish.
        Platform.exit();
        System.exit(0);
      } catch (IOException | RuntimeException ex) {
        // If launching fails, the error goes to the handler and the app keeps running.
        LOG.log(Level.WARNING, "Starting to install update failed.", ex);
        fireOnError(ex);
      }
    });
    return task;
  }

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
   * The handler is optional; without one, errors are only logged.
   */
  private void fireOnError(Throwable throwable) {
    if (onError != null) {
      onError.handleUpdaterError(throwable);
    }
  }

}
