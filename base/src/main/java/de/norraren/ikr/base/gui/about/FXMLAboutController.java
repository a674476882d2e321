/*
 * Fills an about dialog from the application Config and closes it on request. init stores the
 * config and derives the accent color from the config's main color. It then sets the translated
 * texts, the icons and the third-party library list, in that order. The texts come from the
 * "translations/base-gui-lib" bundle. The window title is reached through labelTitle's scene, so
 * init must run only after the loaded view sits in a scene whose window is a Stage.
 */
package de.norraren.ikr.base.gui.about;

import de.norraren.ikr.base.gui.FxBaseController;
import de.norraren.ikr.base.gui.GuiManager;
import de.norraren.ikr.base.gui.IconFactory;
import de.norraren.ikr.base.util.ResourceHandler;
import de.norraren.ikr.base.util.config.Config;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TextArea;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import jiconfont.icons.font_awesome.FontAwesome;

public class FXMLAboutController implements Initializable, FxBaseController {
    
    private Config config;
    private Color color;
    private IconFactory iconNodeFactory;
    
    @FXML
    private Label labelTitle;
    @FXML
    private Tab tabTitleInfo;
    @FXML
    private Tab tabTitleLibs;
    @FXML
    private Label labelInfo;
    @FXML
    private TextArea textAreaLibrarys;
    @FXML
    private Button buttonClose;
    
    
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }
    
    @Override
    public void init(Stage stage, Config config, GuiManager guiManager) {
        this.config = config;
        // The color must exist before initGraphics runs, because both icons are tinted with it;
        // the alpha of 1 makes it fully opaque.
        color = Color.web(config.getMainColor(), 1);
        initText();
        initGraphics();
        initLibTxt(); 
    }
    
    private void initText() {
        ResourceBundle translation = ResourceBundle.getBundle("translations/base-gui-lib");
        // getScene() is null until the view is placed in a scene, so calling init earlier fails
        // here.
        Stage stage = (Stage) labelTitle.getScene().getWindow();
        stage.setTitle(translation.getString("labelAboutTitle") + " " + config.getAppName());
        labelTitle.setText(translation.getString("labelAboutTitle") + " " + config.getAppName());
        tabTitleInfo.setText(translation.getString("tabTitleInfo"));
        tabTitleLibs.setText(translation.getString("tabTitleLibs"));
        labelInfo.setText(config.getAppName() + " "
                + translation.getString("labelInfoVersion") + " " + config.getAppVersion() + "\n"
                + "\u00a9 " + config.getAppManufacturer() + "\n"
                + translation.getString("labelInfoContactDevelopment") + ": \n"
                + config.getAppAuthor() + "\n" 
                + config.getAppAuthorEmail());
        buttonClose.setText(translation.getString("buttonClose"));
    }
    
    private void initGraphics() {
        iconNodeFactory = IconFactory.getInstance();
        labelTitle.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.QUESTION_CIRCLE_O, Integer.valueOf(32), color));
        buttonClose.setGraphic(iconNodeFactory.getFxIconNode(FontAwesome.TIMES, color));
    }
    
    private void initLibTxt() {
        String txt = ResourceHandler.loadTxt("/THIRD-PARTY.txt");
        textAreaLibrarys.appendText(txt);
        // The scroll reset is deferred to a later pulse so it applies after the appended text has
        // been laid out. Double.MIN_VALUE is the smallest positive double, which leaves the view
        // at the top.
        Platform.runLater(() -> textAreaLibrarys.setScrollTop(Double.MIN_VALUE));
    }
    
    @FXML
    private void handleCloseAction(ActionEvent event) {
        Stage stage = (Stage)buttonClose.getScene().getWindow();
        // Firing WINDOW_CLOSE_REQUEST routes the close through the stage's close-request handling,
        // as the window's own close button would, instead of hiding the stage directly.
        Platform.runLater(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));    
    }
}
