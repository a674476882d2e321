/*
 * Toggle button for a selectable tool; after the stateful wiring it adds the rule that disabling
 * the button clears its selection.
 */
package de.norraren.ikr.diana.gui.elements;

import de.norraren.ikr.diana.gui.main.FXMLImageController;

import javafx.scene.Node;
import javafx.scene.input.KeyCode;

public class ImageToolSelectableButton<C extends FXMLImageController<?>> extends ImageToolStatefulButton<C>
        implements ImageToolTypeSelectable<C> {

    public ImageToolSelectableButton(ImageToolSelectableBase<C> tool, String name, Node icon, String tooltip,
            KeyCode... keyCodes) {
        super(tool, name, icon, tooltip, keyCodes);

        // Must run after the super constructor has linked the selection, so that clearing it here
        // also reaches the tool.
        ImageToolGuiHelper.initSelectableAction(tool, this);
    }
}
