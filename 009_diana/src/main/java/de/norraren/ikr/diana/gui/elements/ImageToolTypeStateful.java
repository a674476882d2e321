/*
 * Tool widget that is also a Toggle, so it has a selection state.
 */
package de.norraren.ikr.diana.gui.elements;

import de.norraren.ikr.diana.gui.main.FXMLImageController;

import javafx.scene.control.Toggle;

public interface ImageToolTypeStateful<C extends FXMLImageController> extends ImageTool<C>, Toggle {

}
