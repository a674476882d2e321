/*
 * Marks a tool widget that is shown as a menu item.
 */
package de.norraren.ikr.diana.gui.elements;

import de.norraren.ikr.diana.gui.main.FXMLImageController;

public interface ImageToolTypeMenuItem<C extends FXMLImageController> extends ImageTool<C> {
}
