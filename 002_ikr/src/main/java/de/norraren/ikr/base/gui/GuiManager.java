package de.norraren.ikr.base.gui;

import de.norraren.ikr.base.gui.update.FXMLUpdateController;
import de.norraren.ikr.base.util.Config;

import java.io.IOException;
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

/**
 * Manages GUI instantiation and opening of GUI elements
 */
public class GuiManager {
    private static final Logger LOG = Logger.getLogger(GuiManager.class.getName());

    /**
     * Mainstage reference
     */
    protected Stage mainStage;
    /**
     * Configuration object
     */
    private Config config;
    /**
     * Reference to termsOfUse Stage
     */
    private Stage termsOfUseStage;
    /**
     * Reference to update Stage
     */
    private Stage updateStage;
    /**
     * Reference to about stage
     */
    private Stage aboutStage;
    /**
     * FXMLLoader object for main GUI initialization
     */
    private FXMLLoader mainGuiFxmlLoader;
    /**
     * Icon of 16x16 pixel size
     */
    private Image icon16;
    /**
     * Icon of 32x32 pixel size
     */
    private Image icon32;
    /**
     * Icon of 48x48 pixel size
     */
    private Image icon48;
    /**
     * Icon of 256x256 pixel size
     */
    private Image icon256;

    /**
     * Method to initialize the GUI Manager class
     *
     * @param config         Config object reference
     * @param mainGuiFxmlLoader    FXMLLoader object for main GUI
     * @param icon16         Icon of 16x16 pixel size
     * @param icon32         Icon of 32x32 pixel size
     * @param icon48         Icon of 48x48 pixel size
     * @param icon256        Icon of 256x256 pixel size
     */
    public void init(Config config, FXMLLoader mainGuiFxmlLoader, Image icon16, Image icon32, Image icon48, Image icon256) {
        this.config = config;
        this.mainGuiFxmlLoader = mainGuiFxmlLoader;
        this.icon16 = icon16;
        this.icon32 = icon32;
        this.icon48 = icon48;
        this.icon256 = icon256;
    }

    /**
     * Method for starting the update window
     *
     * @param task Task Object for the controller to bind on
     */
    public void loadUpdateGui(Task<Object> task) {
        // Opens a new window only when none is showing. Otherwise the given task is not passed to
        // any controller.
        if (updateStage == null || !updateStage.isShowing()) {
            FXMLLoader fxmlLoader = new FXMLLoader(GuiManager.class.getResource("/de/norraren/ikr/base/gui/fxml/FXMLUpdate.fxml"));
            updateStage = openStage(fxmlLoader, true, null, null, null);

            FXMLUpdateController controller = fxmlLoader.getController();
            // The controller exists only after the loader has loaded the FXML, which openStage
            // does.
            controller.start(task, icon256);
        }

    }

    /**
     * Method for loading & starting of the terms of use window
     */
    public void loadTermsOfUseGui() {
        if (termsOfUseStage == null || !termsOfUseStage.isShowing()) {
            // Minimum sizes come from the configuration; null leaves them unset.
            Integer MinWidth = config.getTermsOfUseWindowMinWidth();
            Integer MinHeight = config.getTermsOfUseWindowMinHeight();
            FXMLLoader fxmlLoader = new FXMLLoader(GuiManager.class.getResource("/de/norraren/ikr/base/gui/fxml/FXMLTermsOfUse.fxml"));
            termsOfUseStage = openStage(fxmlLoader, true, MinWidth, MinHeight, null);
        }
    }

    /**
     * Method for loading & starting of the about window
     */
    public void loadAboutGui() {
        if (aboutStage == null || !aboutStage.isShowing()) {
            FXMLLoader fxmlLoader = new FXMLLoader(GuiManager.class.getResource("/de/norraren/ikr/base/gui/fxml/FXMLAbout.fxml"));
            // The about window has a fixed minimum size of 550 x 500.
            aboutStage = openStage(fxmlLoader, true, 550, 500, null);
        }
    }

    /**
     * Method for loading & starting of the main application window
     */
    public void loadMainGui() {
        if (mainStage == null || !mainStage.isShowing()) {
            Integer MinWidth = config.getMainWindowMinWidth();
            Integer MinHeight = config.getMainWindowMinHeight();
            mainStage = openStage(mainGuiFxmlLoader, false, MinWidth, MinHeight, null);
            // Closing the main window ends the whole application, including any other open windows
            // and threads.
            mainStage.setOnCloseRequest(e -> {
                Platform.exit();
                System.exit(0);
            });
        }
    }

    /**
     * Method to find out if the main application window is currently
     * visible on the screen
     *
     * @return true, when the main stage currently displayed, otherwise false
     */
    public Boolean isMainGuiShowing() {
        return (mainStage != null && mainStage.isShowing()) ? true : false;
    }

    /**
     * Method to open a new Stage object for a given FXML file
     *
     * @param fxmlLoader   FXMLLoader object containing the fxml file
     * @param modal        Boolean indicating whether the stage should be
     *                     modal or not (true, if yes)
     * @param MinWidth     Minimum width of the window. Optional: Set null
     *                     to disable
     * @param MinHeight    Minimum height of the window. Optional: Set null
     *                     to disable
     * @param stageTitle   Title of the stage object
     * @return newly instantiated stage opened on the screen
     */
    protected Stage openStage(FXMLLoader fxmlLoader, Boolean modal,
            Integer MinWidth, Integer MinHeight, String stageTitle) {
        try {
            Stage stage = prepareStage(fxmlLoader, modal, MinWidth, MinHeight, stageTitle);
            stage.show();
            // Toggling always-on-top after showing brings the new window to the front without
            // keeping it above other windows.
            stage.setAlwaysOnTop(true);
            stage.setAlwaysOnTop(false);
            return stage;
        } catch (IOException ex) {
            // A failed load is only logged, and the caller receives null.
            LOG.log(Level.SEVERE, null, ex);
        }

        return null;
    }

    /**
     * Method to instantiate a new Stage object for a given FXML file.
     * The window will not be displayed after instantiation
     *
     * @param fxmlLoader   FXMLLoader object containing the fxml file
     * @param modal        Boolean indicating whether the stage should be
     *                     modal or not (true, if yes)
     * @param MinWidth     Minimum width of the window. Optional: Set null
     *                     to disable
     * @param MinHeight    Minimum height of the window. Optional: Set null
     *                     to disable
     * @param stageTitle   Title of the stage object
     * @return The prepared stage element
     * @throws IOException if the fxml file cannot be loaded
     */
    protected Stage prepareStage(FXMLLoader fxmlLoader, Boolean modal,
            Integer MinWidth, Integer MinHeight, String stageTitle) throws IOException {
        Parent root = (Parent) fxmlLoader.load();
        Scene scene = new Scene(root);
        Stage stage = new Stage();
        // Owner and modality must be set before the stage is first shown. A modal stage blocks
        // every other window of the application and is owned by the main stage, if one has been
        // opened.
        stage.initOwner(modal ? mainStage : null);
        stage.initModality(modal ? Modality.APPLICATION_MODAL : Modality.NONE);
        stage.setScene(scene);
        // Supplying all four sizes lets the platform pick the best fit for each place the icon
        // appears.
        stage.getIcons().add(icon16);
        stage.getIcons().add(icon32);
        stage.getIcons().add(icon48);
        stage.getIcons().add(icon256);
        
        if (MinWidth != null) {
        	stage.setMinWidth(MinWidth);
        }
        
        if (MinHeight != null) {
        	stage.setMinHeight(MinHeight);
        }

        if (stageTitle != null) {
            stage.setTitle(stageTitle);
        }

        // Runs after the stage is fully set up, so the controller receives a configured stage.
        // Controllers not implementing FxBaseController get no stage, config or manager.
        Object controller = fxmlLoader.getController();

        if (controller instanceof FxBaseController) {
            ((FxBaseController) controller).init(stage, config, this);
        }

        return stage;
    }

}
