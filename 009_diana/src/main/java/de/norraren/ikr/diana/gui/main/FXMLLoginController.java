/*
 * Runs the start screen where the user signs in, starts without a login, or enters offline mode.
 * initialize fetches the shared MammoControlInterface and config and caches whether the interface
 * supports login. That flag decides what is shown: without login support the credential grid is
 * hidden and the login button becomes a plain start button. With autologin, the stored credentials
 * are filled in and the login button is fired after one second. The offline button appears only
 * when login is supported and offline mode is enabled in the config. Both login paths end in the
 * GUI manager switching to the main view.
 */
package de.norraren.ikr.diana.gui.main;

import de.norraren.ikr.base.util.SystemInfo;
import de.norraren.ikr.diana.core.DIANA;
import de.norraren.ikr.diana.core.config.DIANAConfig;
import de.norraren.ikr.diana.core.config.DIANAConfigFactory;
import de.norraren.ikr.diana.gui.elements.DianaIconFactory;
import de.norraren.ikr.diana.gui.manager.DianaGuiManager;
import de.norraren.ikr.diana.gui.manager.DianaGuiManagerFactory;
import de.norraren.ikr.diana.gui.util.Dialogs;
import de.norraren.ikr.diana.network.interfacemc.MammoControlInterface;
import de.norraren.ikr.diana.network.interfacemc.MammoControlInterfaceException;
import de.norraren.ikr.diana.network.interfacemc.MammoControlInterfaceFactory;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.util.Duration;

import jiconfont.icons.font_awesome.FontAwesome;

public class FXMLLoginController implements Initializable {

    private static final Logger LOG = Logger.getLogger(FXMLLoginController.class.getName());

    private MammoControlInterface mammoControlInterface;
    private DIANAConfig config;
    private DianaIconFactory iconNodeFactory;

    /**
     * Cached once in initialize; it drives both what the screen shows and which branch
     * handleButtonLogin takes.
     */
    private boolean supportsLogin;

    @FXML
    private GridPane gridPaneUserPassword;
    @FXML
    private TextField textFieldUser;
    @FXML
    private PasswordField passwordFieldPassword;
    @FXML
    private Button loginButton;
    @FXML
    private Button cancelButton;
    @FXML
    private HBox hBoxOffline;
    @FXML
    private Button offlineButton;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // These are fetched here, after FXML injection, and every handler below relies on them
        // being set.
        mammoControlInterface = MammoControlInterfaceFactory.getInstance().getMammoControlInterface();
        config = DIANAConfigFactory.getInstance().getConfig();
        supportsLogin = mammoControlInterface.supportsLogin();
        initIcons();
        // Binds managed to visible, so a hidden credential grid or offline button also gives up
        // its layout space.
        initManaged();

        if (supportsLogin) {
            if (config.getAutologin()) {
                textFieldUser.setText(config.getUser());
                passwordFieldPassword.setText(config.getPassword());
                // trigger the login after a short delay
                Timeline timeline = new Timeline(new KeyFrame(Duration.millis(1000), event -> {
                    loginButton.fire();
                }));
                timeline.play();
            }
        } else {
            gridPaneUserPassword.setVisible(false);
            // The button then leads straight to the main view through the else branch of
            // handleButtonLogin.
            loginButton.setText("Start");
        }

        // hBoxOffline follows this through the bindings in initManaged, so only the button's
        // visibility is set here.
        boolean offlineEnabled = supportsLogin && config.isOfflineModeEnabled();
        offlineButton.setVisible(offlineEnabled);
    }

    private void initIcons() {
        iconNodeFactory = DianaIconFactory.getInstance();
        cancelButton.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.POWER_OFF));
        loginButton.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.SIGN_IN));
        offlineButton.setGraphic(iconNodeFactory.getFxStackedNode(FontAwesome.WIFI, FontAwesome.TIMES));
    }

    private void initManaged() {
        gridPaneUserPassword.managedProperty().bind(gridPaneUserPassword.visibleProperty());
        offlineButton.managedProperty().bind(offlineButton.visibleProperty());
        // The container mirrors the offline button, so hiding the button hides the whole offline
        // row.
        hBoxOffline.visibleProperty().bind(offlineButton.visibleProperty());
        hBoxOffline.managedProperty().bind(offlineButton.visibleProperty());
    }

    @FXML
    private void handleButtonOffline(ActionEvent event) {
        try {
            // Offline mode signs in with null user and password; a false result is turned into an
            // exception so both failure kinds reach the same dialog.
            boolean result = mammoControlInterface.login(null, null);
            if (!result) {
                throw new MammoControlInterfaceException("login failed in offline mode");
            }
            LOG.log(Level.INFO, "offline mode login successful");
            DianaGuiManager guiManager = DianaGuiManagerFactory.getInstance().getGuiManager();
            guiManager.switchToMain();
        } catch (MammoControlInterfaceException | RuntimeException ex) {
            LOG.log(Level.SEVERE, "offline mode login failed", ex);
            // The dialog's owner is the login window, taken from the scene of the user field.
            Dialogs.showError("DIANA-Start fehlgeschlagen",
                "DIANA konnte nicht im Offline-Modus gestartet werden.",
                textFieldUser.getScene().getWindow());
        }
    }

    @FXML
    private void handleButtonCancel(ActionEvent event) {
        DIANA.exitDiana();
    }

    @FXML
    private void handleButtonLogin(ActionEvent event) {

        if (supportsLogin) {

            String user = textFieldUser.getText();
            String password = passwordFieldPassword.getText();

            // If either field is null or empty the click is ignored without any message.
            if (
                user != null &&
                password != null &&
                !user.isEmpty() &&
                !password.isEmpty()
            ) {
                try {
                    boolean result = mammoControlInterface.login(user, password);
                    if (result) {
                        LOG.log(Level.INFO, "Login successfull.");
                        // The audit entry records the action "login", the app name and version,
                        // and "true" or "false" for whether Java was started through Webstart.
                        mammoControlInterface.audit(
                            "login",
                            config.getAppName(),
                                config.getAppVersion(),
                                String.valueOf(SystemInfo.JavaStartMode.Webstart.equals(SystemInfo.getJavaStartMode()))
                        );
                        DianaGuiManager guiManager = DianaGuiManagerFactory.getInstance().getGuiManager();
                        guiManager.switchToMain();
                    } else {
                        LOG.log(Level.INFO, "Login failed.");
                        Dialogs.showError("DIANA Anmeldung fehlgeschlagen",
                                "Bitte prüfen Sie die Eingabe Ihres Benutzernamen und Passworts.",
                                textFieldUser.getScene().getWindow());
                        // The typed values are kept and focus moves to the password field for a
                        // retry.
                        passwordFieldPassword.requestFocus();
                    }
                } catch (MammoControlInterfaceException ex) {
                    LOG.log(Level.SEVERE, "Login failed due to exception", ex);
                    Dialogs.showError("DIANA Anmeldung fehlgeschlagen",
                            "Der Anmeldeserver ist nicht verfügbar.",
                            textFieldUser.getScene().getWindow());
                }
            }

        } else {
            DianaGuiManager guiManager = DianaGuiManagerFactory.getInstance().getGuiManager();
            guiManager.switchToMain();
        }

    }

}
