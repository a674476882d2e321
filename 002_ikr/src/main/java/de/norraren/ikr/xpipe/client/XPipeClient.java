/*
 * Starts the client: it turns off JavaFX LCD text rendering, exits with an error dialog when no
 * preferences map is loaded, sets up the network proxy, and then opens one window through the GUI
 * manager. In a native start with the updater enabled, it checks for updates first and shows the
 * update window if one exists. Otherwise it shows the terms-of-use or main window, as configured.
 */
package de.norraren.ikr.xpipe.client;

import de.norraren.ikr.base.appupdclient.Updater;
import de.norraren.ikr.base.net.ProxyInitializer;
import de.norraren.ikr.base.util.SystemInfo;

import java.io.IOException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.control.Alert;

public class XPipeClient {

    private static final Logger LOG = Logger.getLogger(XPipeClient.class.getName());

    private final XPipeConfig config;
    private final XPipeGuiManager guiManager;
    private final ResourceBundle translations;

    public XPipeClient() {
        config = XPipeConfig.getInstance();
        guiManager = XPipeGuiManager.getInstance();
        translations = config.getTranslations();
    }

    public void startup() {
        System.setProperty("prism.lcdtext", "false");

        // A null map means the configuration failed to load; reportFailureAndExit ends the
        // process, so nothing below runs in that case.
        if (config.getPreferencesMap() == null) {
            reportFailureAndExit(translations.getString("labelErrorLoadingConfiguration"), translations.getString("labelErrorLoadingConfigurationContent"));
        }

        initNetwork();

        if (SystemInfo.JavaStartMode.Native.equals(SystemInfo.getJavaStartMode()) && Updater.isUpdaterEnabled(config)) {
            try {
                Updater updater = new Updater(config);
                updater.fetchUpdateInfo();

                if (updater.isUpdateAvailable()) {
                    // Registered before the task is prepared and handed to the GUI, so an error
                    // the updater reports ends the app through the same dialog.
                    updater.setOnError((error) -> {
                        reportFailureAndExit(translations.getString("labelErrorLoadingUpdate"), translations.getString("labelErrorLoadingUpdateContent"));
                    });

                    guiManager.loadUpdateGui(updater.prepareUpdateTask());
                } else {
                    if (config.getShowTermsOfUseWindow()) {
                        guiManager.loadTermsOfUseGui();
                    } else {
                        guiManager.loadMainGui();
                    }
                }
            } catch (IOException | RuntimeException ex) {
                LOG.log(Level.WARNING, "An error occured while checking for updates.", ex);
                reportFailureAndExit(translations.getString("labelErrorCheckingUpdate"), translations.getString("labelErrorCheckingUpdateContent"));
            }
        } else {
            if (config.getShowTermsOfUseWindow()) {
                guiManager.loadTermsOfUseGui();
            } else {
                guiManager.loadMainGui();
            }
        }
    }

    private void initNetwork() {
        LOG.log(Level.INFO, "Initializing Network...");
        ProxyInitializer proxyInitializer = new ProxyInitializer();

        // System settings win when both flags are set; with neither, proxying is explicitly
        // switched off.
        if (config.getUseSystemProxySettings()) {
            proxyInitializer.setProxyFromSystemSettings();
        } else if (config.getUseIndividualProxySettings()) {
            proxyInitializer.setIndividualProxy(config.getHttpProxyHost(), config.getHttpProxyPort(), config.getHttpsProxyHost(), config.getHttpsProxyPort());
        } else {
            proxyInitializer.setNoProxy();
        }
    }

    private void reportFailureAndExit(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(title + "!");
        // The translated content is a format string that takes the app website as its argument,
        // followed by the closing notice.
        alert.setContentText(String.format(content, config.getAppWebsite()) + " " + translations.getString("labelClosingApp"));

        alert.showAndWait();
        Platform.exit();
        // Platform.exit only stops the JavaFX toolkit, so System.exit is needed to end the JVM;
        // status 0 is used even here.
        System.exit(0);
    }

}
