/*
 * Radio menu item that stands for a stateful tool. Identity, controller and action are passed on
 * to the tool, and key checks use the codes it is built with. A menu item is not a Node, so it
 * supplies its own disabledProperty taken from its disable flag. The constructor binds that flag
 * to the tool.
 */
package de.norraren.ikr.diana.gui.elements;

import de.norraren.ikr.diana.gui.main.FXMLImageController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.binding.BooleanExpression;
import javafx.scene.Node;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.input.KeyCode;

public class ImageToolStatefulMenuItem<C extends FXMLImageController<?>> extends RadioMenuItem
        implements ImageToolTypeStateful<C>, ImageToolTypeMenuItem<C> {

    private final ImageToolStatefulBase<C> tool;
    private final List<KeyCode> keyCodes;

    public ImageToolStatefulMenuItem(ImageToolStatefulBase<C> tool, String name, Node icon, KeyCode... keyCodes) {
        this.tool = tool;
        this.keyCodes = new ArrayList<>(Arrays.asList(keyCodes));

        // Menu items get no tooltip or minimum height, unlike the buttons.
        ImageToolGuiHelper.initMenuItem(tool, this, name, icon);
        ImageToolGuiHelper.initStatefulAction(tool, this);
    }

    @Override
    public String getToolId() {
        return tool.getToolId();
    }

    @Override
    public C getController() {
        return tool.getController();
    }

    @Override
    public BooleanExpression disabledProperty() {
        // Returns the item's own disable flag. initMenuItem has bound it to the tool, so the
        // tool's disabled state comes back to it through this binding.
        return disableProperty();
    }

    @Override
    public boolean isSensitiveTo(KeyCode keyCode) {
        return keyCodes.contains(keyCode);
    }

    @Override
    public void action() {
        tool.action();
    }
}
