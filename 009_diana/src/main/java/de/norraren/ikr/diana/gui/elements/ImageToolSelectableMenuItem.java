/*
 * Radio menu item for a selectable tool; after the stateful wiring it clears the selection when
 * the item becomes disabled.
 */
package de.norraren.ikr.diana.gui.elements;

import de.norraren.ikr.diana.gui.main.FXMLImageController;

import javafx.scene.Node;
import javafx.scene.input.KeyCode;

public class ImageToolSelectableMenuItem<C extends FXMLImageController<?>> extends ImageToolStatefulMenuItem<C>
        implements ImageToolTypeSelectable<C> {

    public ImageToolSelectableMenuItem(ImageToolSelectableBase<C> tool, String name, Node icon, KeyCode... keyCodes) {
        super(tool, name, icon, keyCodes);

        // Depends on the selection link made by the super constructor.
        ImageToolGuiHelper.initSelectableAction(tool, this);
    }
}
