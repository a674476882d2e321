/*
 * Controller for the terms-of-use window. `init` stores the stage, config and GUI manager, then
 * fills in the texts and icons. Its behaviour depends on whether the main GUI is already showing.
 * If it is, the title gets an extra translated note and the accept button is taken out of the bar.
 * Otherwise, accepting closes this window and asks the GUI manager to load the main GUI.
 */
package de.norraren.ikr.base.gui.termsofuse;

import de.norraren.ikr.base.gui.FxBaseController;
import de.norraren.ikr.base.gui.GuiManager;
import de.norraren.ikr.base.gui.IconFactory;
import de.norraren.ikr.base.util.Config;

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

import org.controlsfx.glyphfont.FontAwesome;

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

    /**
     * Must run after FXML injection, because the helpers write to the injected controls. The three
     * fields are assigned first because `initText` and `initGraphics` read them.
     */
    @Override
    public void init(Stage stage, Config config, GuiManager guiManager) {
        this.stage = stage;
        this.config = config;
        this.guiManager = guiManager;
        // Alpha 1.0 makes every icon drawn below fully opaque in the configured main colour.
        color = Color.web(config.getMainColor(), 1.f);

        initText();
        initGraphics();

        // Only the accept button is removed; the field still references it, so the text and
        // graphic set on it earlier stay harmless.
        if (guiManager.isMainGuiShowing()) {
            buttonBar.getButtons().remove(buttonAccept);
        }
    }

    private void initText() {
        ResourceBundle translations = ResourceBundle.getBundle("de.norraren.ikr.base.gui.translations.translations");

        // The stage title never gets the suffix; only the label does. For app name "A", the stage
        // reads "A <title>" and the label reads "A <title> (<already accepted>)".
        String title = config.getAppName() + " " + translations.getString("labelTermsOfUseTitle");
        stage.setTitle(title);

        if (guiManager.isMainGuiShowing()) {
            title += " (" + translations.getString("titleAlreadyAccepted") + ")";
        }
        this.labelTermsOfUseTitle.setText(title);

        this.textAreaTermsOfUseText.setText(config.getTermsOfUseText());

        this.buttonClose.setText(translations.getString("buttonClose"));
        this.buttonAccept.setText(translations.getString("buttonAccept"));
    }

    private void initGraphics() {
        iconNodeFactory = IconFactory.getInstance();

        // The title icon is 32 in size; the button icons use the factory's default size.
        labelTermsOfUseTitle.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.Glyph.FILE_TEXT, 32, color));
        
        buttonClose.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.Glyph.TIMES, color));
        buttonAccept.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.Glyph.CHECK, color));
    }

    @FXML
    private void handleCloseAction(ActionEvent event) {
        // `runLater` queues the close request behind the current event handling, so any
        // close-request handlers run as if the user had closed the window.
        Platform.runLater(() -> {
            stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
        });
    }

    @FXML
    private void handleAcceptAction(ActionEvent event) {
        Platform.runLater(() -> {
            stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
        });

        // This runs right away on the calling thread, before the queued close request fires.
        guiManager.loadMainGui();
    }
}
