package de.norraren.ikr.base.gui.update;

import de.norraren.ikr.base.gui.FxBaseController;
import de.norraren.ikr.base.gui.GuiManager;
import de.norraren.ikr.base.util.config.Config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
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

/**
 * FXML Controller class
 *
 */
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
        initIcon();
    }

    private void initText() {

        ResourceBundle tl = ResourceBundle.getBundle("translations/base-gui-lib");
        ResourceBundle tli = ResourceBundle.getBundle("translations/individual");

        stage.setTitle(config.getAppName() + " " + tl.getString("labelUpdateTitle"));

        labelTitle.setText(config.getAppName() + " " + tl.getString("labelUpdateTitle"));
        labelSubTitle.setText(tli.getString("labelSubtitle"));
        labelStatus.setText(tl.getString("labelStatus"));
        labelFooter.setText("\u00a9 " + config.getAppManufacturer());
    }

    private void initIcon() {

        // Try-with-resources closes the stream once the Image has been built from it.
        try (InputStream in = this.getClass().getResourceAsStream("/images/icon256.png")) {
            imageIcon.setImage(new Image(in));
        } catch (IOException e) {
            // Wrapped unchecked because init declares no checked exceptions.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * runs the update task in background
     */
    public void start(Task<Object> task) {

        // The bar follows the task's progress, which JavaFX publishes on the FX thread, so the
        // worker never touches the control directly.
        progressBar.progressProperty().bind(task.progressProperty());
        // The task runs on its own thread so the FX thread stays free to repaint the window.
        new Thread(task).start();
    }
}
