/*
 * Entry point of a JavaFX client that configures shared singletons before any window exists. The
 * constructor fills the XPipeConfig instance with properties, logo, third-party text,
 * translations, terms text and preferences. It then registers server certificates, prepares the
 * main FXML loader and four icon sizes, and hands all of it to XPipeGuiManager. JavaFX builds Main
 * through launch and only then calls start, so this setup is complete before start creates the
 * XPipeClient and calls startup.
 */
package de.norraren.ikr.xpipe.remoteclientukm;

import de.norraren.ikr.base.net.CertificateStore;
import de.norraren.ikr.base.util.ResourceHandler;
import de.norraren.ikr.xpipe.client.PreferencesMap;
import de.norraren.ikr.xpipe.client.XPipeClient;
import de.norraren.ikr.xpipe.client.XPipeConfig;
import de.norraren.ikr.xpipe.client.XPipeGuiManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class Main extends Application {

    private static final Logger LOG = Logger.getLogger(Main.class.getName());

    public Main() {
        XPipeConfig config = XPipeConfig.getInstance();
        // Properties are read from the classpath and passed to init before any setter runs, so
        // later setters work on an initialised config.
        Properties configProperties = ResourceHandler.loadProperties(this.getClass().getResourceAsStream("/de/norraren/ikr/xpipe/remoteclientukm/config/config.properties"));
        config.init(configProperties);
        config.setLogo(new Image(this.getClass().getResourceAsStream("/de/norraren/ikr/xpipe/remoteclientukm/images/logo.png")));
        config.setThirdPartyLibs(ResourceHandler.loadTxt(this.getClass().getResourceAsStream("/THIRD-PARTY.txt")));

        // ResourceBundle picks the bundle for the default locale. The keys read below must exist
        // in it, or getString throws MissingResourceException and construction fails.
        ResourceBundle translations = ResourceBundle.getBundle("de.norraren.ikr.xpipe.remoteclientukm.translations.translations");
        config.setTranslations(translations);

        config.setAppSubtitle(translations.getString("labelSubtitle"));

        config.setTermsOfUseText(translations.getString("textAreaTermsOfUseText"));

        InputStream preferencesFile = this.getClass().getResourceAsStream("/de/norraren/ikr/xpipe/remoteclientukm/config/preferences.xml");
        // A parse or read failure is only logged. No preferences map is set here, and startup
        // carries on.
        try {
            PreferencesMap preferencesMap = new PreferencesMap(preferencesFile);
            config.setPreferencesMap(preferencesMap);
        } catch (ParserConfigurationException | SAXException | IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }

        // All three bundles are registered under the same host key, so that key ends up with the
        // certificates from each file.
        CertificateStore certificateStore = CertificateStore.getInstance();
        certificateStore.addCertificates("pipe-server.example", this.getClass().getResourceAsStream("/de/norraren/ikr/xpipe/remoteclientukm/certificate/pipe-server.example-20241217-20251218.p7b"));
        certificateStore.addCertificates("pipe-server.example", this.getClass().getResourceAsStream("/de/norraren/ikr/xpipe/remoteclientukm/certificate/pipe-server.example-20250604-20260604.p7b"));
        certificateStore.addCertificates("pipe-server.example", this.getClass().getResourceAsStream("/de/norraren/ikr/xpipe/remoteclientukm/certificate/pipe-server.example-20251121-20261121.p7b"));

        // The loader is only created here; it is handed to the GUI manager unloaded.
        FXMLLoader mainGuiFxmlLoader = new FXMLLoader(this.getClass().getResource("/de/norraren/ikr/xpipe/remoteclientukm/fxml/FXMLMain.fxml"));

        Image icon16 = new Image(this.getClass().getResourceAsStream("/de/norraren/ikr/xpipe/remoteclientukm/images/icon16.png"));
        Image icon32 = new Image(this.getClass().getResourceAsStream("/de/norraren/ikr/xpipe/remoteclientukm/images/icon32.png"));
        Image icon48 = new Image(this.getClass().getResourceAsStream("/de/norraren/ikr/xpipe/remoteclientukm/images/icon48.png"));
        Image icon256 = new Image(this.getClass().getResourceAsStream("/de/norraren/ikr/xpipe/remoteclientukm/images/icon256.png"));

        XPipeGuiManager guiManager = XPipeGuiManager.getInstance();
        // This runs last, so the manager receives the config after every setter above has been
        // applied.
        guiManager.init(config, mainGuiFxmlLoader, icon16, icon32, icon48, icon256);

    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // launch constructs Main and then calls start.
        launch(args);
    }

    @Override
    public void start(Stage stage) throws Exception {
        // The stage JavaFX supplies is not used here; the client is started on its own.
        XPipeClient xPipeClient = new XPipeClient();
        xPipeClient.startup();
    }

}
