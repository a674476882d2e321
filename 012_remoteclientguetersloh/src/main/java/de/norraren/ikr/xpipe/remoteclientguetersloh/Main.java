/*
 * Configures and starts a JavaFX desktop client. The constructor, which JavaFX's launch runs
 * before start, fills the shared XPipeConfig singleton from bundled properties, a logo, a
 * third-party notice text, translations and a preferences XML. It then registers bundled
 * certificate bundles with the CertificateStore singleton and hands the config, the main FXML
 * loader and four icons to the XPipeGuiManager singleton. start then creates an XPipeClient and
 * calls startup, so the client runs after these shared singletons have been set up.
 */
package de.norraren.ikr.xpipe.remoteclientguetersloh;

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

/**
 * Main class of the XPipeClient application. Startup logic. Application specific initialization.
 */
public class Main extends Application {

    //use Java logger
    private static final Logger LOG = Logger.getLogger(Main.class.getName());

    /**
     * Application.launch creates this object through this public no-argument constructor, so it
     * must stay parameterless; all of this setup runs before start.
     */
    public Main() {
        //get config instance
        XPipeConfig config = XPipeConfig.getInstance();

        //load properties
        Properties configProperties = ResourceHandler.loadProperties(getClass()
                .getResourceAsStream("/de/norraren/ikr/xpipe/remoteclientguetersloh/config/config.properties"));

        //set properties
        config.init(configProperties);

        //set logo
        config.setLogo(new Image(getClass().getResourceAsStream("/de/norraren/ikr/xpipe/remoteclientguetersloh/images/logo.png")));

        //set 3rd party libs
        config.setThirdPartyLibs(ResourceHandler.loadTxt(getClass().getResourceAsStream("/THIRD-PARTY.txt")));

        //set translations
        ResourceBundle translations = ResourceBundle.getBundle("de.norraren.ikr.xpipe.remoteclientguetersloh.translations.translations");
        // getBundle picks the bundle for the JVM default locale; the two getString calls below
        // throw MissingResourceException if a key is absent, which aborts construction.
        config.setTranslations(translations);

        //set txts using translations
        config.setAppSubtitle(translations.getString("labelSubtitle"));
        config.setTermsOfUseText(translations.getString("textAreaTermsOfUseText"));

        // set preferences map
        InputStream preferencesFile = getClass().getResourceAsStream("/de/norraren/ikr/xpipe/remoteclientguetersloh/config/preferences.xml");
        // If the preferences XML cannot be read or parsed, the error is only logged and startup
        // continues without a preferences map set on the config.
        try {
            PreferencesMap preferencesMap = new PreferencesMap(preferencesFile);
            config.setPreferencesMap(preferencesMap);
        } catch (ParserConfigurationException | SAXException | IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }

        //register the bundled server certificates
        CertificateStore certificateStore = CertificateStore.getInstance();
        // Each bundle file gets its own call, and all three are registered under the same host
        // name.
        certificateStore.addCertificates("xpipe.hospital.example", getClass().getResourceAsStream("/de/norraren/ikr/xpipe/remoteclientguetersloh/certificate/xpipe.klinikum-guetersloh.de-20240219-20250318.p7b"));

        certificateStore.addCertificates("xpipe.hospital.example", getClass().getResourceAsStream("/de/norraren/ikr/xpipe/remoteclientguetersloh/certificate/xpipe.klinikum-guetersloh.de-20241009-20251011.p7b"));

        certificateStore.addCertificates("xpipe.hospital.example", getClass().getResourceAsStream("/de/norraren/ikr/xpipe/remoteclientguetersloh/certificate/xpipe.klinikum-guetersloh.de-20251028-20261028.p7b"));
        
        //initialize
        FXMLLoader mainGuiFxmlLoader = new FXMLLoader(getClass().getResource("/de/norraren/ikr/xpipe/remoteclientguetersloh/fxml/FXMLMain.fxml"));
        // Four icon sizes are loaded here and passed to the GUI manager below.
        Image icon16 = new Image(getClass().getResourceAsStream("/de/norraren/ikr/xpipe/remoteclientguetersloh/images/icon16.png"));
        Image icon32 = new Image(getClass().getResourceAsStream("/de/norraren/ikr/xpipe/remoteclientguetersloh/images/icon32.png"));
        Image icon48 = new Image(getClass().getResourceAsStream("/de/norraren/ikr/xpipe/remoteclientguetersloh/images/icon48.png"));
        Image icon256 = new Image(getClass().getResourceAsStream("/de/norraren/ikr/xpipe/remoteclientguetersloh/images/icon256.png"));

        XPipeGuiManager guiManager = XPipeGuiManager.getInstance();

        // This call must come after all the config steps above, since it receives the populated
        // config.
        guiManager.init(config, mainGuiFxmlLoader, icon16, icon32, icon48, icon256);
    }

    /**
     * @param args
     * the command line arguments
     */
    public static void main(String[] args) {
        // launch constructs Main, then calls start on the JavaFX application thread, and returns
        // only when the application exits.
        launch(args);
    }

    @Override
    public void start(Stage stage) throws Exception {
        //create and start the xpipe client
        XPipeClient xPipeClient = new XPipeClient();
        // Because this runs after the constructor, the client starts with the config, the
        // certificates and the GUI manager already initialized.
        xPipeClient.startup();
    }
}
