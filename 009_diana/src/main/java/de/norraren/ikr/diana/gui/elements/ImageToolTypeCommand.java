/*
 * Tool widget that runs a command through an action handler.
 */
package de.norraren.ikr.diana.gui.elements;

import de.norraren.ikr.diana.gui.main.FXMLImageController;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

public interface ImageToolTypeCommand<C extends FXMLImageController> extends ImageTool<C> {

    /**
     * ImageToolGuiHelper sets a handler here that executes the tool.
     */
    void setOnAction(EventHandler<ActionEvent> actionHandler);
}
