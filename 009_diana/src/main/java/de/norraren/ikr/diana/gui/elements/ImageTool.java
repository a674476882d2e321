/*
 * Shared contract for the GUI forms of an image tool: its id, its controller, its disabled state,
 * the keys it reacts to and its action.
 */
package de.norraren.ikr.diana.gui.elements;

import de.norraren.ikr.diana.gui.main.FXMLImageController;

import javafx.beans.binding.BooleanExpression;
import javafx.scene.input.KeyCode;

public interface ImageTool<C extends FXMLImageController> {
	String getToolId();

	C getController();

	BooleanExpression disabledProperty();

	boolean isSensitiveTo(KeyCode keyCode);

	void action();
}
