/*
 * Opens the application's FXML windows and keeps one stage reference per window, so a window that
 * is still showing is not opened again. Each load method builds an FXMLLoader for its resource and
 * passes it to openStage. openStage calls prepareStage, which loads the scene and sets owner,
 * modality, icons, optional minimum size and title. prepareStage then hands the stage, the config
 * and this manager to any controller implementing FxBaseController. Modal windows take mainStage
 * as owner, so they have an owner only if the main window was loaded first. Closing the main
 * window ends the whole process.
 */
package de.norraren.ikr.base.gui;

import de.norraren.ikr.base.gui.update.FXMLUpdateController;
import de.norraren.ikr.base.util.config.Config;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class GuiManager {

    private static final Logger LOG = Logger.getLogger(GuiManager.class.getName());
    
    /**
     * Shared with subclasses, and the owner of every modal window prepared later.
     */
    protected Stage mainStage;
    
    private final Config config;
    private Stage termsOfUseStage;
    private Stage updateStage;
    private Stage aboutStage;
    
    public GuiManager(Config config) {
        this.config = config;
    }
    
    public void loadUpdateGui(Task<Object> task) {
        // A new stage is built only when none exists yet or the last one was closed; a window that
        // is still showing is left as it is.
        if(updateStage == null || !updateStage.isShowing()) {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/FXMLUpdate.fxml"));
            updateStage = openStage(fxmlLoader, true, null, null, null);

            // The controller exists only after openStage has loaded the FXML; start then hands it
            // the task.
            FXMLUpdateController controller = (FXMLUpdateController)fxmlLoader.getController();
            controller.start(task);
        }
    }
    
    public void loadTermsOfUseGui() {
        if(termsOfUseStage == null || !termsOfUseStage.isShowing()) {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/FXMLTermsOfUse.fxml"));
            // Minimum sizes come from config as text; toSize turns empty values into null so that
            // no minimum is set, and non-numeric text throws NumberFormatException.
            Integer MinWidth = toSize(config.getTermsOfUseWindowMinWidth());
            Integer MinHeight = toSize(config.getTermsOfUseWindowMinHeight());
            termsOfUseStage = openStage(fxmlLoader, true, MinWidth, MinHeight, null);
        }
    }
    
    public void loadAboutGui() {
        if(aboutStage == null || !aboutStage.isShowing()) {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/FXMLAbout.fxml"));
            // Fixed minimum size of 550 by 500.
            aboutStage = openStage(fxmlLoader, true, 550, 500, null);
        }
    }
    
    public void loadMainGui() {
        if(mainStage == null || !mainStage.isShowing()) {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/FXMLMain.fxml"));
            Integer MinWidth = toSize(config.getMainWindowMinWidth());
            Integer MinHeight = toSize(config.getMainWindowMinHeight());
            mainStage = openStage(fxmlLoader, false, MinWidth, MinHeight, null);
            // Closing the main window stops the JavaFX platform and then ends the JVM with status
            // 0, even while other windows are open.
            mainStage.setOnCloseRequest(event -> {Platform.exit(); System.exit(0);});
        }
    }
    
    public Boolean isMainGuiShowing() {
        return mainStage != null && mainStage.isShowing();
    }

    /**
     * Config gives the window sizes as text, "" when unset; null then sets no minimum.
     */
    private static Integer toSize(String value) {
        // Whitespace is trimmed only for parsing, so " 800 " gives 800, while a value of only
        // spaces is not treated as unset.
        return value == null || value.isEmpty() ? null : Integer.valueOf(value.trim());
    }

    private Image loadIcon(String path) throws IOException {
        // try-with-resources closes the icon stream once the Image constructor has read it.
        try (InputStream in = getClass().getResourceAsStream(path)) {
            return new Image(in);
        }
    }

    /**
     * Returns null after logging at SEVERE when the FXML or an icon fails to load, so callers get
     * no stage in that case.
     */
    protected Stage openStage(FXMLLoader fxmlLoader, Boolean modal, Integer MinWidth, Integer MinHeight, String stageTitle) {
        try {
            Stage stage = prepareStage(fxmlLoader, modal, MinWidth, MinHeight, stageTitle);
            stage.show();
            
            // Toggle always-on-top to bring the new window to the front
            stage.setAlwaysOnTop(true);
            stage.setAlwaysOnTop(false);
            return stage;
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
            return null;
        }
    }

    protected Stage prepareStage(FXMLLoader fxmlLoader, Boolean modal, Integer MinWidth, Integer MinHeight, String stageTitle) throws IOException {
        // load creates the controller, so it must run before the getController call below.
        Parent root = fxmlLoader.load();
        Scene scene = new Scene(root);
        Stage stage = new Stage();
        
        // Modal windows block input to all application windows and are owned by the main stage;
        // others get no owner.
        stage.initOwner(modal ? this.mainStage : null);
        stage.initModality(modal ? Modality.APPLICATION_MODAL : Modality.NONE);
        stage.setScene(scene);

        // Four icon sizes let the platform choose the best fit for each place it shows the icon.
        stage.getIcons().add(loadIcon("/images/icon16.png"));
        stage.getIcons().add(loadIcon("/images/icon32.png"));
        stage.getIcons().add(loadIcon("/images/icon48.png"));
        stage.getIcons().add(loadIcon("/images/icon256.png"));
        if(MinWidth != null) {
            stage.setMinWidth(MinWidth);
        }
        if(MinHeight != null) {
            stage.setMinHeight(MinHeight);
        }
        if(stageTitle != null) {
            stage.setTitle(stageTitle);
        }
        
        // Controllers receive their stage before it is shown, since openStage calls show
        // afterwards; controllers not implementing FxBaseController are not initialized.
        Object controller = fxmlLoader.getController();
        if(controller instanceof FxBaseController) {
            ((FxBaseController)controller).init(stage, config, this);
        }
        
        return stage;
    }
}
