package de.norraren.ikr.base.gui;

import de.norraren.ikr.base.util.Config;

import javafx.stage.Stage;

/**
 * Controller interface for basic access from outside the controller
 */
public interface FxBaseController {
    /**
     * Method for basic initialization of the controller
     *
     * @param stage    Stage object containing the corresponding stage
     * @param config   Reference to the configuration object
     * @param guiManager Reference to the instantiated GUIManager object
     */
    void init(Stage stage, Config config, GuiManager guiManager);
}
