/*
 * Controller for the update window. `init` fills the stage title and labels from the config and
 * the translation bundle. `start` shows the logo, ties the progress bar to a task's progress and
 * runs that task on a new thread.
 */
package de.norraren.ikr.base.gui.update;

import de.norraren.ikr.base.gui.FxBaseController;
import de.norraren.ikr.base.gui.GuiManager;
import de.norraren.ikr.base.util.Config;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

public class FXMLUpdateController implements Initializable, FxBaseController {

    private Stage stage;
    private Config config;

    @FXML
    private Label labelTitle;
    @FXML
    private Label labelSubTitle;
    @FXML
    private Label labelStatus;
    @FXML
    private Label labelFooter;
    @FXML
    private ImageView imageIcon;
    @FXML
    private ProgressBar progressBar;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    @Override
    public void init(Stage stage, Config config, GuiManager guiManager) {
        this.stage = stage;
        this.config = config;

        initText();
    }

    private void initText() {
        ResourceBundle translations = ResourceBundle.getBundle("de.norraren.ikr.base.gui.translations.translations");

        // The stage title and the main label get the same text: app name, a space, the translated
        // update title.
        stage.setTitle(config.getAppName() + " " + translations.getString("labelUpdateTitle"));

        labelTitle.setText(config.getAppName() + " " + translations.getString("labelUpdateTitle"));
        labelSubTitle.setText(config.getAppSubtitle());
        labelStatus.setText(translations.getString("labelStatus"));
        // With manufacturer "M", the footer reads "© M".
        labelFooter.setText("© " + config.getAppManufacturer());
    }

    /**
     * After binding, the progress bar can no longer be set directly. A `Task` can run only once,
     * so each call needs a fresh task.
     */
    public void start(Task<Object> task, Image logo) {
        imageIcon.setImage(logo);
        progressBar.progressProperty().bind(task.progressProperty());
        
        // The task runs off the FX thread; `Task` delivers its progress updates back on the FX
        // thread.
        new Thread(task).start();
    }
}
