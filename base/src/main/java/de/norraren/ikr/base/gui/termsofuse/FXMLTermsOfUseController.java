/*
 * Fills a terms-of-use window with localized title, body text and button labels, plus icons tinted
 * in the configured main color. init must be called after FXML injection, because it writes to the
 * injected controls, and it stores the stage, config and GUI manager that the handlers later use.
 * If the main window is already showing, the title gets an "already accepted" suffix and the
 * accept button is removed, so only closing remains. Accepting sends a close request to the stage
 * and asks the GUI manager to load the main GUI.
 */
package de.norraren.ikr.base.gui.termsofuse;

import de.norraren.ikr.base.gui.FxBaseController;
import de.norraren.ikr.base.gui.GuiManager;
import de.norraren.ikr.base.gui.IconFactory;
import de.norraren.ikr.base.util.config.Config;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import jiconfont.icons.font_awesome.FontAwesome;

/**
 * FXML controller class
 *
 */
public class FXMLTermsOfUseController implements Initializable, FxBaseController {

    private Color color;
    private Config config;
    private GuiManager guiManager;
    private IconFactory iconNodeFactory;
    private Stage stage;

    @FXML
    private Label labelTermsOfUseTitle;
    @FXML
    private TextArea textAreaTermsOfUseText;
    @FXML
    private ButtonBar buttonBar;
    @FXML
    private Button buttonClose;
    @FXML
    private Button buttonAccept;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }

    @Override
    public void init(Stage stage, Config config, GuiManager guiManager) {

        this.stage = stage;
        this.config = config;
        this.guiManager = guiManager;

        // Opaque color parsed from the configured web color string (for example "#336699"). It
        // must be set before initGraphics, which uses it for every icon.
        color = Color.web(config.getMainColor(), 1.0);

        initText();
        initGraphics();

        // remove accept button if user has already accepted to protect from double opening the main gui
        if (guiManager.isMainGuiShowing()) {
            buttonBar.getButtons().remove(buttonAccept);
        }
    }

    private void initText() {

        ResourceBundle tl = ResourceBundle.getBundle("translations/base-gui-lib");
        ResourceBundle tli = ResourceBundle.getBundle("translations/individual");

        // The stage title is set before the suffix is appended, so only the label shows the
        // "already accepted" note.
        String title = config.getAppName() + " " + tl.getString("labelTermsOfUseTitle");
        stage.setTitle(title);

        if (guiManager.isMainGuiShowing()) {
            title = title + " (" + tl.getString("titleAlreadyAccepted") + ")";
        }

        labelTermsOfUseTitle.setText(title);
        // The terms text comes from the application-specific bundle, while titles and button
        // labels come from the shared library bundle.
        textAreaTermsOfUseText.setText(tli.getString("textAreaTermsOfUseText"));

        buttonClose.setText(tl.getString("buttonClose"));
        buttonAccept.setText(tl.getString("buttonAccept"));

    }

    private void initGraphics() {

        iconNodeFactory = IconFactory.getInstance();

        labelTermsOfUseTitle.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.FILE_TEXT_O, 32, color));

        buttonClose.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.TIMES, color));
        buttonAccept.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.CHECK, color));
    }

    @FXML
    private void handleCloseAction(ActionEvent event) {
        // A close request is fired instead of calling close, so any close-request handler on the
        // stage runs as if the user closed the window. runLater defers it until the current event
        // has been handled.
        Platform.runLater(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
    }

    @FXML
    private void handleAcceptAction(ActionEvent event) {
        Platform.runLater(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        // This runs right away, before the deferred close request fires.
        guiManager.loadMainGui();
    }
}
