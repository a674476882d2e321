/*
 * Contract for FXML controllers that GuiManager initializes with their stage, the config and
 * itself.
 */
package de.norraren.ikr.base.gui;

import de.norraren.ikr.base.util.config.Config;

import javafx.stage.Stage;

public interface FxBaseController {

    void init(Stage primaryStage, Config config, GuiManager guiManager);
    
}
