/*
 * JavaFX entry point for the client. The constructor loads the bundled config properties, builds
 * XPipeClientConfig and the GuiManager on top of it, loads the translation bundle and registers
 * the bundled certificate. start first aborts if the preferences could not be loaded, then sets up
 * proxy settings and probes connectivity. Only in Native start mode with the updater enabled does
 * it check for an update, choosing between the update GUI and the normal start. Every fatal path
 * goes through reportFailureAndExit, which blocks on an error dialog and then ends the JVM.
 */
package de.norraren.ikr.xpipe.client;

import de.norraren.ikr.base.appupd.client.Updater;
import de.norraren.ikr.base.gui.GuiManager;
import de.norraren.ikr.base.net.CertificateStore;
import de.norraren.ikr.base.net.ConnectionInitializer;
import de.norraren.ikr.base.net.ProxyInitializer;
import de.norraren.ikr.base.util.ResourceHandler;
import de.norraren.ikr.base.util.SystemInfo;

import java.io.IOException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.stage.Stage;

/**
 * xPipe Java client.
 */
public class XPipeClient extends Application
{

  private static final Logger LOG = Logger.getLogger(XPipeClient.class.getName());

  private final XPipeClientConfig config;
  private final GuiManager guiManager;
  private final ResourceBundle tl;

  /**
   * Runs before start, so the final config, GUI manager and translations are ready when start uses
   * them.
   */
  public XPipeClient()
  {
    Properties configProperties = ResourceHandler.loadProperties("/config/config.properties");
    config = new XPipeClientConfig(configProperties);
    guiManager = new GuiManager(config);
    tl = ResourceBundle.getBundle("translations/xpipeclient-lib");

    // The bundled server certificate is pinned for its host; HTTPS connections to other hosts fail.
    CertificateStore.getInstance().addCertificates("localhost", getClass().getResourceAsStream("/certificate/localhost.crt"));
  }

  public static void main(String[] args)
  {
    launch(args);
  }

  @Override
  public void start(Stage stage) throws Exception
  {
    // A null map means the preferences failed to parse or local storage was missing.
    // reportFailureAndExit never returns, because it ends the JVM.
    if (config.getPreferencesMap() == null)
    {
      reportFailureAndExit(tl.getString("labelErrorLoadingConfiguration"),
                           tl.getString("labelErrorLoadingConfigurationContent"));
    }

    // The proxy is configured before any update check, so the update fetch uses the chosen proxy
    // settings.
    initNetwork();

    // The update check happens only when both conditions hold; every other start goes straight to
    // startMain.
    if (SystemInfo.JavaStartMode.Native.equals(SystemInfo.getJavaStartMode())
        && Updater.isUpdaterEnabled(config))
    {
      try
      {
        Updater updater = new Updater(config);
        updater.fetchUpdateInfo();
        if (updater.isUpdateAvailable())
        {
          // The error handler is registered before the update task is handed to the GUI, so a
          // failed update ends the application.
          updater.setOnError((error) -> {
            reportFailureAndExit(tl.getString("labelErrorLoadingUpdate"),
                                 tl.getString("labelErrorLoadingUpdateContent"));
          });
          guiManager.loadUpdateGui(updater.prepareUpdateTask());
        }
        else
        {
          startMain();
        }
      }
      catch (IOException | RuntimeException ex)
      {
        // Any failure while fetching or preparing the update is fatal: it is logged, then the app
        // exits instead of starting without the update.
        LOG.log(Level.WARNING, "An error occured while checking for updates.", ex);
        reportFailureAndExit(tl.getString("labelErrorCheckingUpdate"),
                             tl.getString("labelErrorCheckingUpdateContent"));
      }
    }
    else
    {
      startMain();
    }
  }

  /**
   * Picks a proxy mode by precedence: system settings, then individual hosts and ports, then none.
   * If a website is configured, it tests the connection. On failure it retries without a proxy,
   * and the no-proxy setting stays in effect whether or not that retry succeeds. The result is
   * only logged, so startup continues in every case.
   */
  private void initNetwork()
  {
    LOG.log(Level.INFO, "Initializing Network...");

    Boolean connectionOk = false;

    ProxyInitializer pi = new ProxyInitializer();
    ConnectionInitializer ci = new ConnectionInitializer();

    if (config.getUseSystemProxySettings())
    {
      pi.setProxyFromSystemSettings();
    }
    else if (config.getUseIndividualProxySettings())
    {
      pi.setIndividualProxy(config.getHttpProxyHost(), config.getHttpProxyPort(),
                            config.getHttpsProxyHost(), config.getHttpsProxyPort());
    }
    else
    {
      pi.setNoProxy();
    }

    // Without a website there is nothing to test, and the chosen proxy settings remain unverified.
    if (config.getAppWebsite() != null && !config.getAppWebsite().isEmpty())
    {
      LOG.log(Level.INFO, "Testing network connection...");
      connectionOk = ci.testConnection(config.getAppWebsite());
      if (connectionOk)
      {
        LOG.log(Level.INFO, "Network connection successfull!");
      }
      else
      {
        // Fall back to a direct connection without proxy
        LOG.log(Level.INFO, "Network connection failure!");
        LOG.log(Level.INFO, "Testing direkt connection...");
        pi.setNoProxy();
        connectionOk = ci.testConnection(config.getAppWebsite());
        if (connectionOk)
        {
          LOG.log(Level.INFO, "Network connection successfull!");
        }
        else
        {
          LOG.log(Level.INFO, "Network connection failure!");
        }
      }
    }
  }

  /**
   * When the terms-of-use window is enabled, it is shown instead of the main GUI.
   */
  private void startMain()
  {
    if (config.getShowTermsOfUseWindow())
    {
      guiManager.loadTermsOfUseGui();
    }
    else
    {
      guiManager.loadMainGui();
    }
  }

  /**
   * content is a format string whose placeholder receives the app website, and the closing-app
   * note is appended. showAndWait blocks until the dialog is dismissed, after which the process
   * exits with status 0.
   */
  private void reportFailureAndExit(String title, String content)
  {
    Alert alert = new Alert(Alert.AlertType.ERROR);
    alert.setTitle(title);
    alert.setHeaderText(title + "!");
    alert.setContentText(String.format(content, config.getAppWebsite()) + " " + tl.getString("labelClosingApp"));
    alert.showAndWait();
    Platform.exit();
    System.exit(0);
  }
}
