/*
 * Tool widget that is shown as a menu button with its own list of items.
 */
package de.norraren.ikr.diana.gui.elements;

import de.norraren.ikr.diana.gui.main.FXMLImageController;

import javafx.collections.ObservableList;
import javafx.scene.control.MenuItem;

public interface ImageToolTypeMenuButton<C extends FXMLImageController> extends ImageTool<C>, ImageToolPosition {

    ObservableList<MenuItem> getItems();
}
